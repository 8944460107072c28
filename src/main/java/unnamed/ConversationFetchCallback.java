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
    public final Message message;
    public final ChangeEventListener listener;

    public ConversationFetchCallback(Message message, ChangeEventListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Conversation conversation) {
        if (listener != null) {
            listener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
        }
    }
}
