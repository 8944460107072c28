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
    public final RequestMessage response;
    public final MilatroClient client;

    public CallSignalingHandler(RequestMessage requestMessage, MilatroClient milatroClient) {
        this.response = requestMessage;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.response.parse();

        try {
            String callId = this.response.getString("callId");
            int code = this.response.getInt("code");
            String sessionTag = this.response.optString("deviceId", "");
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

            MilatroCall call = (MilatroCall) this.client.D.get(callId);
            // Unknown call ids are ignored once the code is mapped; nothing is stored for them.
            if (call == null) {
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

            call.f_2 = code;
            if (code == 200) {
                call.o = sessionTag;
                if (call.E.m) {
                    call.f_2 = 1000;
                }
                // Answers and candidates are keyed by callId + sessionTag, e.g. "c1" + "devA"
                // gives "c1devA"; the answer is removed only when it parses, so a parse failure
                // leaves it in client.H.
                if (call.n) {
                    // Apply the answer and any candidates that arrived before the call was answered
                    String key = callId + sessionTag;
                    SdpMessage sdpMessage = (SdpMessage) this.client.H.get(key);
                    if (sdpMessage != null) {
                        try {
                            call.E.a(call, new JSONObject(sdpMessage.data));
                            this.client.H.remove(key);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (call.H) {
                        LinkedBlockingQueue remoteCandidateQueue = (LinkedBlockingQueue) this.client.G.get(key);
                        if (remoteCandidateQueue != null) {
                            // Drains the whole queue; a candidate that fails to parse is printed
                            // and skipped so the rest still apply.
                            while (!remoteCandidateQueue.isEmpty()) {
                                SdpMessage candidateMessage = (SdpMessage) remoteCandidateQueue.poll();

                                try {
                                    call.E.a(new JSONObject(candidateMessage.data));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // P2P calls skip the 1-second timer; every answered call starts the 3-second
                    // timer at once, with delay 0.
                    if (!call.isP2P()) {
                        call.I = new Timer();
                        call.J = new com.milatro.call.b(call);
                        call.I.schedule(call.J, 0L, 1000L);
                    }

                    call.P = new JSONArray();
                    call.N = new Timer();
                    call.O = new com.milatro.call.c(call);
                    call.N.schedule(call.O, 0L, 3000L);
                }
            }

            call.s = signalingState;
            MilatroCall.MilatroCallListener listener = call.u;
            if (listener != null) {
                if (!call.isAppToPhoneCall()) {
                    message = "";
                }

                listener.onSignalingStateChange(call, signalingState, reason, sipCallStatusCode, message);
            }

            // Every code of 400 or more, busy codes included, ends the call, after the listener
            // has seen the new state.
            if (code == 486 || code == 603 || code >= 400) {
                call.a(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
