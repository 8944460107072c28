package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes signalling data to a MilatroCall. It is applied at once when the call is ready;
 * otherwise it is passed to client.addPendingEvent with the tag callId + deviceId.
 */
public final class CallSignalingDataTask implements Runnable {
    public final JsonResponse request;
    public final MilatroClient client;

    public CallSignalingDataTask(JsonResponse request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parse();
        try {
            String callId = request.getString("callId");
            // deviceId defaults to empty, in which case the tag is just callId.
            String deviceId = request.getStringOrDefault("deviceId", "");

            MilatroCall call = client.calls.get(callId);

            if (call == null) {
                return;
            }

            // Ended calls ignore all signalling data.
            if (call.isEnded) {
                return;
            }
            String type = request.getString("type");
            String data = request.getString("data");
            PendingEvent signalingMessage = new PendingEvent(type, data);

            // The sender device is recorded only when isCaller is false; when it is true,
            // sessionToken is compared against it below.
            if (!call.isCaller) {
                call.sessionToken = deviceId;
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
            String tag = callId + deviceId;
            int status = call.getCallStatus();
            JSONObject signalingData = new JSONObject(signalingMessage.data);
            // This match ignores case, unlike the exact "sdp" check above, so "SDP" never triggers
            // the video upgrade.
            if (signalingMessage.type.equalsIgnoreCase("sdp")) {
                if (isVideo) {
                    // For the upgrade, hasLocalDescription and canAddCandidates are cleared before
                    // the description is applied.
                    call.hasLocalDescription = false;
                    call.canAddCandidates = false;
                    call.peer.enableVideo(false, false);
                    call.peer.handleSignaling(call, signalingData);
                } else {
                    if (call.isAppToPhoneCall()) {
                        call.peer.handleSignaling(call, signalingData);
                    } else if (call.isPhoneToAppCall()) {
                        if (status == 200 || status == 1000) {
                            call.peer.handleSignaling(call, signalingData);
                        } else {
                            client.addPendingEvent(tag, signalingMessage);
                        }
                    } else if (call.isCaller) {
                        // Data from a device other than sessionToken, or arriving before status 200 or
                        // 1000, is passed to client.addPendingEvent instead.
                        if (status == 200 || status == 1000) {
                            if (call.sessionToken != null) {
                                if (call.sessionToken.equals(deviceId)) {
                                    call.peer.handleSignaling(call, signalingData);
                                    return;
                                }
                            }
                        }
                        client.addPendingEvent(tag, signalingMessage);
                    } else {
                        if (call.isAnswered) {
                            call.peer.handleSignaling(call, signalingData);
                        } else {
                            client.addPendingEvent(tag, signalingMessage);
                        }
                    }
                }
            } else {
                // Non-SDP data is dropped outright at status 1000 and applied only at status 200
                // with both hasLocalDescription and canAddCandidates set.
                if (status == 1000) {
                    return;
                }
                if (status == 200 && call.hasLocalDescription && call.canAddCandidates) {
                    call.peer.handleIce(signalingData);
                } else {
                    client.addPendingEvent(tag, signalingMessage);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
