package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes signalling data to a MilatroCall. It is applied at once when the call is ready;
 * otherwise it is passed to client.a with the tag callId + deviceId.
 */
public final class CallSignalingDataTask implements Runnable {
    public final RequestMessage request;
    public final MilatroClient client;

    public CallSignalingDataTask(RequestMessage request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parse();
        try {
            String callId = request.getString("callId");
            // deviceId defaults to empty, in which case the tag is just callId.
            String toUserId = request.getStringOrDefault("deviceId", "");

            MilatroCall call = client.D.get(callId);

            if (call == null) {
                return;
            }

            // Calls with p set ignore all signalling data.
            if (call.p) {
                return;
            }
            String type = request.getString("type");
            String data = request.getString("data");
            SdpMessage sdpMessage = new SdpMessage(type, data);

            // The sender device is recorded only when n is false; when n is true, o is compared
            // against it below.
            if (!call.n) {
                call.o = toUserId;
            }

            boolean isVideo = false;
            // An offer that bundles video switches an audio call to video
            if (call.getCallStatus() == 1000 && !call.isVideoCall() && type.equals("sdp")) {
                JSONObject offer = new JSONObject(data);
                String sdp = offer.getString("sdp");
                // Only the first a=group:BUNDLE line is checked; the scan stops there whether or
                // not it lists video.
                String[] sdpLines = sdp.split("\r\n");
                for (int i = 0; i < sdpLines.length; i++) {
                    String line = sdpLines[i];
                    if (line != null && line.contains("a=group:BUNDLE")) {
                        if (line.contains("video")) {
                            isVideo = true;
                            call.setVideoCall(true);
                        }
                        break;
                    }
                }
            }
            String tag = callId + toUserId;
            int status = call.getCallStatus();
            JSONObject object = new JSONObject(sdpMessage.data);
            // This match ignores case, unlike the exact "sdp" check above, so "SDP" never triggers
            // the video upgrade.
            if (sdpMessage.type.equalsIgnoreCase("sdp")) {
                if (isVideo) {
                    // For the upgrade, G and H are cleared before the description is applied.
                    call.G = false;
                    call.H = false;
                    call.E.a(false, false);
                    call.E.a(call, object);
                } else {
                    if (call.isAppToPhoneCall()) {
                        call.E.a(call, object);
                    } else if (call.isPhoneToAppCall()) {
                        if (status == 200 || status == 1000) {
                            call.E.a(call, object);
                        } else {
                            client.a(tag, sdpMessage);
                        }
                    } else if (call.n) {
                        // Data from a device other than o, or arriving before status 200 or 1000,
                        // is passed to client.a instead.
                        if (status == 200 || status == 1000) {
                            if (call.o != null) {
                                if (call.o.equals(toUserId)) {
                                    call.E.a(call, object);
                                    return;
                                }
                            }
                        }
                        client.a(tag, sdpMessage);
                    } else {
                        if (call.F) {
                            call.E.a(call, object);
                        } else {
                            client.a(tag, sdpMessage);
                        }
                    }
                }
            } else {
                // Non-SDP data is dropped outright at status 1000 and applied only at status 200
                // with both G and H set.
                if (status == 1000) {
                    return;
                }
                if (status == 200 && call.G && call.H) {
                    call.E.a(object);
                } else {
                    client.a(tag, sdpMessage);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
