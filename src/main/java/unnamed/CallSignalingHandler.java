package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a SIP-style status code to a known MilatroCall: maps it to a signaling state, notifies
 * the call listener and ends the call on failure codes.
 */
public final class CallSignalingHandler implements Runnable {
    public final JsonResponse response;
    public final MilatroClient client;

    public CallSignalingHandler(JsonResponse requestMessage, MilatroClient milatroClient) {
        this.response = requestMessage;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.response.parse();

        try {
            String callId = this.response.getString("callId");
            int code = this.response.getInt("code");
            String sessionTag = this.response.getStringOrDefault("deviceId", "");
            String message = "";
            MilatroCall.SignalingState signalingState = MilatroCall.SignalingState.CALLING;
            String reason = "";
            // Unlisted codes below 400, such as 181, keep CALLING with empty message and reason;
            // any other code of 400 or more becomes ENDED.
            switch (code) {
                case 100:
                    message = "Trying";
                    reason = "Calling";
                    break;
                case 180:
                    signalingState = MilatroCall.SignalingState.RINGING;
                    message = "Ringing";
                    reason = "Ringing";
                    break;
                case 183:
                    signalingState = MilatroCall.SignalingState.RINGING;
                    message = "Session Progress";
                    reason = "Ringing";
                    break;
                case 200:
                    signalingState = MilatroCall.SignalingState.ANSWERED;
                    message = "OK";
                    reason = "Starting";
                    break;
                case 486:
                case 603:
                    signalingState = MilatroCall.SignalingState.BUSY;
                    message = "Busy Here";
                    reason = "Busy Here";
                    break;
                default:
                    if (code >= 400) {
                        signalingState = MilatroCall.SignalingState.ENDED;
                        message = "";
                        reason = "Ended";
                    }
            }

            MilatroCall call = this.client.calls.get(callId);
            // Unknown call ids are ignored once the code is mapped; nothing is stored for them.
            if (call == null) {
                return;
            }

            // On a called device, an answer or a rejection is that of another device of the same
            // user: this device's call ends.
            if (!call.isCaller && (code == 200 || signalingState == MilatroCall.SignalingState.BUSY)) {
                if (call.callListener != null) {
                    call.callListener.onHandledOnAnotherDevice(call, signalingState, reason);
                }
                call.release(true);
                return;
            }

            // Only app-to-phone calls report the real status code; other calls get -1 and, below,
            // an empty message.
            int sipCallStatusCode = 0;
            if (call.isAppToPhoneCall()) {
                sipCallStatusCode = code;
            } else {
                sipCallStatusCode = -1;
            }

            call.callStatus = code;
            if (code == 200) {
                call.sessionToken = sessionTag;
                if (call.peer.isConnected) {
                    call.callStatus = 1000;
                }
                // Answers and candidates are keyed by callId + sessionTag, e.g. "c1" + "devA"
                // gives "c1devA"; the answer is removed only when it parses, so a parse failure
                // leaves it in client.pendingOffers.
                if (call.isCaller) {
                    // Apply the answer and any candidates that arrived before the call was answered
                    String key = callId + sessionTag;
                    PendingEvent sdpMessage = this.client.pendingOffers.get(key);
                    if (sdpMessage != null) {
                        try {
                            call.peer.handleSignaling(call, new JSONObject(sdpMessage.data));
                            this.client.pendingOffers.remove(key);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (call.canAddCandidates) {
                        LinkedBlockingQueue<PendingEvent> remoteCandidateQueue = this.client.pendingCandidates.get(key);
                        if (remoteCandidateQueue != null) {
                            // Drains the whole queue; a candidate that fails to parse is printed
                            // and skipped so the rest still apply.
                            while (!remoteCandidateQueue.isEmpty()) {
                                PendingEvent candidateMessage = remoteCandidateQueue.poll();

                                try {
                                    call.peer.handleIce(new JSONObject(candidateMessage.data));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // P2P calls skip the 1-second timer; every answered call starts the 3-second
                    // timer at once, with delay 0.
                    if (!call.isP2P()) {
                        call.pollTimer = new Timer();
                        call.pollTimerTask = new com.milatro.call.CallPollTask(call);
                        call.pollTimer.schedule(call.pollTimerTask, 0L, 1000L);
                    }

                    call.statsArr = new JSONArray();
                    call.callStatsTimer = new Timer();
                    call.callStatsTimerTask = new com.milatro.call.CallStatsTask(call);
                    call.callStatsTimer.schedule(call.callStatsTimerTask, 0L, 3000L);
                }
            }

            call.signalingState = signalingState;
            MilatroCall.MilatroCallListener listener = call.callListener;
            if (listener != null) {
                if (!call.isAppToPhoneCall()) {
                    message = "";
                }

                listener.onSignalingStateChange(call, signalingState, reason, sipCallStatusCode, message);
            }

            // Every code of 400 or more, busy codes included, ends the call, after the listener
            // has seen the new state.
            if (code == 486 || code == 603 || code >= 400) {
                call.release(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
