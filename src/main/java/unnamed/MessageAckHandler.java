/*
 * Handles the server's acknowledgement of a sent message, matched by requestId. On r == 0 the
 * StatusListener hears of success. If a message is pending under the same id, it gets a new
 * updatedAt, is saved, is reported as an UPDATE change, and its conversation is fetched again from
 * the server. Any other r goes to onError with the server's message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

public final class MessageAckHandler extends MessageHandler {
    @Override
    public final void handle(JsonResponse response, MilatroClient client) {
        response.parse();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            StatusListener listener = StatusListenerRegistry.listeners.get(requestId);
            if(r == 0){
                if(listener != null){
                    listener.onSuccess();
                }
                // The message is left in client.pendingMessages here, unlike in PinMessageHandler,
                // which removes its entry.
                Message msg = client.pendingMessages.get(requestId);
                if(msg != null){
                    msg.updatedAt = System.currentTimeMillis();
                    ChatDatabase.getInstance(client.context).updateMessage(msg);
                    ChangeEventListener changeListener = client.changeEventListener;
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, msg);
                    if (changeListener != null) {
                        changeListener.onChangeEvent(change);
                    }
                    // The change listener is passed even when it is null, together with the
                    // message, for use once the fetch completes.
                    client.getConversationFromServer(msg.getConversationId(), new ConversationFetchCallback(msg, changeListener));
                }
            }else{
                if(listener != null){
                    listener.onError(new MilatroError(
                            r, response.getStringOrDefault("message", "")
                            )
                    );
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            CallbackUtil.sendError(-1, e.getMessage(), StatusListenerRegistry.listeners.get(response.getIntOrDefault("requestId", 0)));
        }
    }
}
