package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers a call-info payload to the call with this id. A MilatroCall takes precedence, and a
 * MilatroCall2 is looked up only when none exists. Unknown ids and calls without a listener are
 * ignored.
 */
public final class CallInfoTask implements Runnable{
    public final JsonResponse request;
    public final MilatroClient client;

    public CallInfoTask(JsonResponse request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parse();
        try {
            String callId = request.getString("callId");
            JSONObject info = (JSONObject) request.getValue("info");

            MilatroCall call = client.calls.get(callId);
            if (call != null) {
                MilatroCall.MilatroCallListener callListener = call.callListener;
                if (callListener != null) {
                    callListener.onCallInfo(call, info);
                }
            } else {
                MilatroCall2 call2 = client.roomCalls.get(callId);
                if (call2 != null) {
                    MilatroCall2.MilatroCallListener callListener = call2.callListener;
                    if (callListener != null) {
                        callListener.onCallInfo(call2, info);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
