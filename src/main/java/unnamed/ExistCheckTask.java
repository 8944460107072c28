/*
 * Answers an existence query. The callback is found by the reply's requestId; on r of 0 it
 * receives the reply's exist flag, and otherwise it receives a MilatroError.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;

public final class ExistCheckTask implements Runnable {

    private final JsonResponse response;
    private final MilatroClient client;

    public ExistCheckTask(JsonResponse response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public final void run() {
        response.parse();
        try {
            // A missing r defaults to -1, so it takes the error path rather than throwing.
            int r = response.getIntOrDefault("r", -1);
            int requestId = response.getInt("requestId");
            CallbackListener callback = client.callbacks.get(requestId);
            if (r == 0) {
                // exist is read even when no callback is registered, so a missing flag still ends
                // run at the catch.
                boolean exist = response.getBoolean("exist");
                if (callback != null) {
                    callback.onSuccess(exist);
                }
            } else if (callback != null) {
                callback.onError(new MilatroError());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
