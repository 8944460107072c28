/*
 * Parses a reply, takes the listener registered under its requestId out of StatusListenerRegistry,
 * and reports success or a MilatroError built from r and message.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

/**
 * Handles a reply that carries only the result of its request: r is 0 on success, else the error
 * code with an optional message. The request's listener is called once and removed.
 */
public final class StatusReplyTask implements Runnable {
    public final JsonResponse response;
    public final MilatroClient client;

    public StatusReplyTask(JsonResponse response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public final void run() {
        response.parse();
        try {
            // r is read before the listener is removed, so a reply without r throws first and
            // leaves the listener registered.
            int r = response.getInt("r");
            StatusListener listener = StatusListenerRegistry.listeners.remove(response.getInt("requestId"));
            // An unknown id, or a second reply for an id already handled, finds no listener and is
            // dropped silently.
            if (listener == null) {
                return;
            }
            if (r == 0) {
                listener.onSuccess();
            } else {
                // A missing message becomes an empty string, so r 5 with no message yields code 5
                // with "".
                listener.onError(new MilatroError(r, response.getStringOrDefault("message", "")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
