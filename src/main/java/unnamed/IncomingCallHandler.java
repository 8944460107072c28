package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

/**
 * Builds a MilatroCall2 from an incoming-call push and passes it to the connection listener.
 */
public final class IncomingCallHandler implements Runnable {
    public final JsonResponse response;
    public final MilatroClient client;

    public IncomingCallHandler(JsonResponse requestMessage, MilatroClient milatroClient) {
        this.response = requestMessage;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.response.parse();
        try {
            String callId = this.response.getString("callId");
            // A callId already present in client.roomCalls counts as a repeated push and is dropped.
            if (this.client.roomCalls.get(callId) != null) {
                return;
            }

            // These required reads throw when a field is missing, dropping the whole push; the
            // alias and custom-data fields default to "".
            String fromNumber = this.response.getString("fromNumber");
            String toNumber = this.response.getString("toNumber");
            boolean isVideo = this.response.getBoolean("video");
            String fromAlias = this.response.getStringOrDefault("fromAlias", "");
            String toAlias = this.response.getStringOrDefault("toAlias", "");
            String customDataFromYourServer = this.response.getStringOrDefault("customDataFromYourServer", "");
            this.response.getString("roomId");
            String roomToken = this.response.getString("roomToken");
            MilatroCall2 call = new MilatroCall2(this.client, callId, fromNumber, toNumber);
            call.setVideoCall(isVideo);
            call.fromAlias = fromAlias;
            call.toAlias = toAlias;
            call.roomToken = roomToken;
            call.customDataFromYourServer = customDataFromYourServer;
            MilatroConnectionListener listener = this.client.connectionListener;
            // With no listener set, the new call is not handed anywhere by this handler.
            if (listener != null) {
                listener.onIncomingCall2(call);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
