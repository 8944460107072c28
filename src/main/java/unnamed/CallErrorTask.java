/*
 * Handles a server reply about a call. With r of 0 it tells the StatusListener registered under
 * the reply's requestId that the request succeeded. With r of 1 or 2 it finds the live call by
 * callId in the client's call map and reports an error to that call's listener. Any other r, or an
 * unknown call, is dropped with no notice.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class CallErrorTask implements Runnable {

    private final JsonResponse response;
    private final MilatroClient client;

    public CallErrorTask(JsonResponse response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public final void run() {
        response.parse();
        try {
            // A missing field that makes a getter throw JSONException ends run at the catch, which
            // only prints the stack trace.
            int r = response.getInt("r");
            String callId = response.getString("callId");
            int code;
            String message;
            if (r == 0) {
                code = response.getInt("requestId");
                StatusListener listener = StatusListenerRegistry.listeners.get(code);
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (r != 2 && r != 1) {
                    return;
                }

                MilatroCall call = client.calls.get(callId);
                if (call == null) {
                    return;
                }

                if (r == 1) {
                    code = 1;
                    message = "This call does not exist on Milatro server.";
                } else if (r == 2) {
                    code = 2;
                    message = "This call is answered from another device.";
                } else {
                    code = r;
                    message = "";
                }

                if (call.callListener != null) {
                    // The code is negated before it reaches the listener, so r of 2 arrives as -2
                    // with the other-device message.
                    call.callListener.onError(call, -code, message);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
