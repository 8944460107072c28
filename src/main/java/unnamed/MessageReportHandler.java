package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

/**
 * Handles the server's reply to a message report and reports the outcome to the StatusListener
 * registered under the reply's requestId.
 */
public final class MessageReportHandler implements Runnable {
    public final JsonResponse response;
    public final MilatroClient client;

    public MessageReportHandler(JsonResponse response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public final void run() {
        // Must run before the reads below; getInt throws JSONException when "r" or "requestId" is
        // missing, and the reply is then dropped after printing the trace.
        this.response.parse();

        try {
            int r = this.response.getInt("r");
            int requestId = this.response.getInt("requestId");

            StatusListener listener = StatusListenerRegistry.listeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }

                final Message message = client.pendingMessages.get(requestId);
                if (message != null) {
                    // Sets the stored message to state 2 in the local database, then asks the
                    // server for its conversation so change listeners get an UPDATE event.
                    ChatDatabase.getInstance(client.context).updateMessageState(2, message.getSequence(), message.getConversationId(), client.getUserId(), message.getMsgType().getValue());
                    client.getConversationFromServer(message.getConversationId(), new CallbackListener<Conversation>() {
                        @Override
                        public final void onSuccess(Conversation conversation) {
                            ChangeEventListener changeEventListener = MessageReportHandler.this.client.changeEventListener;
                            if (changeEventListener != null) {
                                changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                            }

                        }
                    });
                    // Removed once the refresh is requested; the callback uses only the
                    // conversation it receives, not this entry.
                    this.client.pendingMessages.remove(requestId);
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(-1, "Failed to send a message report."));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
