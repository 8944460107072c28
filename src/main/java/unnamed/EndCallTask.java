/*
 * Handles a server notice that a call has ended. The call is looked up in client.roomCalls by
 * callId and, unless it is BUSY, marked ENDED with status 487, and its listener is told the mapped
 * end cause. The call then leaves its room, if it has one, and is released. A callId that matches
 * no call does nothing, and a JSON error is only printed.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;

public final class EndCallTask implements Runnable {

	 /**
	  * response holds the raw notice, and client gives access to the roomCalls map that run()
	  * reads.
	  */
	 public final JsonResponse response;
	    public final MilatroClient client;

	    public EndCallTask(JsonResponse response, MilatroClient client) {
	        this.response = response;
	        this.client = client;
	    }
	    
	    /*
		*Triggers when the EndCall event is received: marks the call ended, notifies the cause,
		*leaves the room and cleans up the call.
		* */
	    @Override
	    public final void run() {
	        response.parse();
	        try {
	            final String callId = response.getString("callId");
	            final MilatroCall2 call = client.roomCalls.get(callId);
	            // A callId that is not in roomCalls is ignored.
	            if (call != null) {
	                // BUSY calls are not moved to ENDED and get no notification, yet they still go
	                // through the room leave and the call.release() step below.
	                if (call.getState() != MilatroCall2.SignalingState.BUSY) {
	                    // ENDED is set before the listener runs, so the call already reads as
	                    // ended inside the callback.
	                    call.signalingState = MilatroCall2.SignalingState.ENDED;
	                    // Status 487 is set for every non-busy end, whatever the cause.
	                    call.callStatus = 487;
	                    final MilatroCall2.MilatroCallListener callListener = call.callListener;
	                    // A notice without endCallCause is treated as NORMAL.
	                    String endCallCause = response.getStringOrDefault("endCallCause", "NORMAL");
	                    // Matching is exact and case-sensitive; text that matches no case reaches
	                    // the listener unchanged.
	                    String endCallCauseStr = endCallCause;
	                    // Maps the server's cause text to the value of the matching EndCallCause;
	                    // for example, "486 Busy Here" becomes USER_BUSY's value and "487 Request
	                    // Terminated" becomes USER_CANCEL's.
	                    switch (endCallCause) {
	                        case "NORMAL":
	                            endCallCauseStr = MilatroCall2.EndCallCause.NORMAL.getValue();
	                            break;
	                        case "NOT_ENOUGH_MONEY":
	                            endCallCauseStr = MilatroCall2.EndCallCause.NOT_ENOUGH_MONEY.getValue();
	                            break;
	                        case "MAX_CONNECT_TIME":
	                            endCallCauseStr = MilatroCall2.EndCallCause.MAX_CONNECT_TIME.getValue();
	                            break;
	                        case "TIMEOUT_CLOSE_CONNECTION":
	                            endCallCauseStr = MilatroCall2.EndCallCause.TIMEOUT_CLOSE_CONNECTION.getValue();
	                            break;
	                        case "486 Busy Here":
	                            endCallCauseStr = MilatroCall2.EndCallCause.USER_BUSY.getValue();
	                            break;
	                        case "USER_END_CALL":
	                            endCallCauseStr = MilatroCall2.EndCallCause.USER_END_CALL.getValue();
	                            break;
	                        case "487 Request Terminated":
	                            endCallCauseStr = MilatroCall2.EndCallCause.USER_CANCEL.getValue();
	                            break;
	                        case "TIMEOUT_WAIT_SDP_TO_MAKECALL":
	                            endCallCauseStr = MilatroCall2.EndCallCause.TIMEOUT_WAIT_SDP_TO_MAKE_CALL.getValue();
	                            break;
	                        case "CAN_NOT_MAKE_CALL":
	                            endCallCauseStr = MilatroCall2.EndCallCause.CAN_NOT_MAKE_CALL.getValue();
	                            break;
	                        case "480 Temporarily Unavailable":
	                            // Status-line causes must match both the code and the reason text,
	                            // so "480 Temporarily unavailable" matches no case.
	                            endCallCauseStr = MilatroCall2.EndCallCause.USER_TEMPORARILY_UNAVAILABLE.getValue();
	                            break;
	                        case "TIMEOUT_MAKECALL":
	                            endCallCauseStr = MilatroCall2.EndCallCause.TIMEOUT_MAKE_CALL.getValue();
	                            break;
	                        case "TIMEOUT_ANSWER":
	                            endCallCauseStr = MilatroCall2.EndCallCause.TIMEOUT_ANSWER.getValue();
	                            break;
	                        case "DTMF_END":
	                            endCallCauseStr = MilatroCall2.EndCallCause.DTMF_END.getValue();
	                            break;
	                        case "VOICE_MAIL_END":
	                            endCallCauseStr = MilatroCall2.EndCallCause.VOICE_MAIL_END.getValue();
	                            break;
	                        case "USER_MAKE_ANOTHER_CALL":
	                            endCallCauseStr = MilatroCall2.EndCallCause.USER_MAKE_ANOTHER_CALL.getValue();
	                            break;
	                        case "REST_API_STOP":
	                            endCallCauseStr = MilatroCall2.EndCallCause.REST_API_STOP.getValue();
	                            break;
	                        case "MILATRO_CLIENT_DISCONNECTED":
	                            endCallCauseStr = MilatroCall2.EndCallCause.MILATRO_CLIENT_DISCONNECTED.getValue();
	                            break;
	                        case "UNKOWN":
	                            endCallCauseStr = MilatroCall2.EndCallCause.UNKNOWN.getValue();
	                            break;
	                        case "CALL_NOT_EXIST_IN_SERVER":
	                            endCallCauseStr = MilatroCall2.EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue();
	                            break;
	                        default:
	                            break;
	                    }
	                    if (callListener != null) {
	                        // The ENDED notice carries -1 and an empty string as its last two
	                        // arguments, and it is sent only when a listener is set.
	                        callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, endCallCauseStr, -1, "");
	                    }
	                }
	                // A call with no room skips the leave step but is still released.
	                if (call.room != null) {
	                    call.room.leave(true, new RoomLeaveListener());
	                }
	                // release() comes last, after the listener and the room have finished using
	                // the call.
	                call.release();
	            }
	        } catch (JSONException e) {
	            // A JSON error is only printed; if it is thrown before the steps above, the call
	            // is neither notified nor released.
	            e.printStackTrace();
	        }
	    }
	}
