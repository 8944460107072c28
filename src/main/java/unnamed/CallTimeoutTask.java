package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;

public final class CallTimeoutTask implements Runnable {

    private final JsonResponse response;
    private final MilatroClient client;

    public CallTimeoutTask(JsonResponse response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public final void run() {
        response.parse();
        try {
            response.getString("roomId");
            String callId = response.getString("callId");
            MilatroCall2 call = client.roomCalls.get(callId);
            // A callId with no known call is ignored.
            if (call == null) {
                return;
            }

            call.l = 487;
            // The state is ENDED before the listener is told, and b() runs only after the
            // notification.
            call.k_2 = MilatroCall2.SignalingState.ENDED;
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, call.k_2, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
            }

            call.b();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
