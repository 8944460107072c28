/*
 * Links a conversation fetch to a change listener. When the fetch succeeds, onSuccess wraps the
 * returned conversation in an UPDATE MilatroChange and passes it to the listener given at
 * construction.
 */
package unnamed;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

/**
 * Announces the conversation of an acknowledged message once the server has sent it again.
 */
public final class ConversationFetchCallback extends CallbackListener<Conversation> {
    public final ChangeEventListener listener;

    /**
     * @param message the acknowledged message; the change announced is its conversation's
     */
    public ConversationFetchCallback(Message message, ChangeEventListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Conversation conversation) {
        // A null listener is accepted; the fetched conversation is then not announced.
        if (listener != null) {
            listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
        }
    }
}
