package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

/**
 * Delivers the unread-conversation count for a requestId to the listener stored in client.callbacks.
 */
public final class UnreadCountResponseHandler extends MessageHandler {

    @Override
    public final void handle(JsonResponse response, MilatroClient client) {
        response.parse();

        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            CallbackListener<Integer> listener = client.callbacks.get(requestId);
            if (r == 0) {
                // getInt throws if "count" is missing on success, and then the listener gets
                // neither callback.
                int count = response.getInt("count");
                if (listener != null) {
                    listener.onSuccess(count);
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(r, "Failed to get total number of unread conversations."));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
