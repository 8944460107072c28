/*
 * Applies the server's answer to a pin or unpin request. On r == 0 the StatusListener is notified,
 * and the message pending under the same requestId identifies the conversation. That
 * conversation's pinMsgId is set to the message id when isPin is true and cleared to "" when it is
 * false. The conversation is then saved and reported as an UPDATE change.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

public final class PinMessageHandler extends MessageHandler {
    @Override
    public final void handle(JsonResponse response, MilatroClient client) {
        response.parse();
        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            // isPin is read before r is checked, so a reply without it ends in the JSON error path
            // even when r reports a failure.
            boolean isPin = response.getBoolean("isPin");
            StatusListener listener = StatusListenerRegistry.listeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                Message msg = client.pendingMessages.get(requestId);
                if (msg != null) {
                    Conversation conversation =  ChatDatabase.getInstance(client.context).getConversation(msg.getConversationId(), client.getUserId());
                    if(conversation != null){
                        if(isPin){
                            conversation.pinMsgId = msg.getId();
                        }else {
                            conversation.pinMsgId = "";
                        }
                        ChatDatabase.getInstance(client.context).updateConversation(conversation);
                        ChangeEventListener changeListener = client.changeEventListener;
                        if(changeListener != null){
                            changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                        }
                    }
                    // The pending entry is removed only on success and only when it exists. This
                    // also happens when the conversation was not found in the database.
                    client.pendingMessages.remove(requestId);
                }
            } else {
                if (listener != null) {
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
