/*
 * Ends a room call when the server sends this notice. The call is found by callId in the client's
 * room-call map and marked with status 487 and state ENDED. Its listener is told of the change
 * with cause NORMAL, and then the call is released. An unknown callId makes run return with
 * nothing changed.
 */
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
            if (call == null) {
                return;
            }

            call.callStatus = 487;
            // The state is ENDED before the listener is told, and release() runs only after the
            // notification.
            call.signalingState = MilatroCall2.SignalingState.ENDED;
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, call.signalingState, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
            }

            call.release();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
