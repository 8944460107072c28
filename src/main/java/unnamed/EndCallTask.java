package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;

/**
 * Handles the server's end-call event for a call found by callId.
 */
public final class EndCallTask implements Runnable {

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
	            // A missing callId throws here and nothing else runs.
	            final String callId = response.getString("callId");
	            // An unknown callId makes the whole event a no-op.
	            final MilatroCall2 call = client.roomCalls.get(callId);
	            if (call != null) {
	                // BUSY calls are not moved to ENDED and get no notification, yet they still go
	                // through the room leave and the call.release() step below.
	                if (call.getState() != MilatroCall2.SignalingState.BUSY) {
	                    call.signalingState = MilatroCall2.SignalingState.ENDED;
	                    call.callStatus = 487;
	                    // Read once; may be null, in which case the cause is worked out but not
	                    // delivered.
	                    final MilatroCall2.MilatroCallListener callListener = call.callListener;
	                    // An event without endCallCause is treated as "NORMAL".
	                    String endCallCause = response.getStringOrDefault("endCallCause", "NORMAL");
	                    int cause = -1;
	                    // The hash only narrows the branch and equals() confirms the exact text,
	                    // so matching is exact and case-sensitive; text matching no case leaves
	                    // cause at -1.
	                    switch (endCallCause.hashCode()) {
	                        case -1986416409:
	                            if (endCallCause.equals("NORMAL"))
	                                cause = 0;
	                            break;
	                        case -1787141804:
	                            // Only the exact text "UNKOWN" maps to UNKNOWN; "UNKNOWN" matches
	                            // nothing and is passed on as received.
	                            if (endCallCause.equals("UNKOWN"))
	                                cause = 17;
	                            break;
	                        case -1498055305:
	                            if (endCallCause.equals("USER_MAKE_ANOTHER_CALL"))
	                                cause = 14;
	                            break;
	                        case -1377551018:
	                            if (endCallCause.equals("USER_END_CALL"))
	                                cause = 5;
	                            break;
	                        case -1346313536:
	                            if (endCallCause.equals("VOICE_MAIL_END"))
	                                cause = 13;
	                            break;
	                        case -831923139:
	                            if (endCallCause.equals("MAX_CONNECT_TIME"))
	                                cause = 2;
	                            break;
	                        case -410743836:
	                            if (endCallCause.equals("TIMEOUT_WAIT_SDP_TO_MAKECALL"))
	                                cause = 7;
	                            break;
	                        case -399419677:
	                            if (endCallCause.equals("TIMEOUT_CLOSE_CONNECTION"))
	                                cause = 3;
	                            break;
	                        case -289512632:
	                            if (endCallCause.equals("CALL_NOT_EXIST_IN_SERVER"))
	                                cause = 18;
	                            break;
	                        case 181074570:
	                            if (endCallCause.equals("TIMEOUT_MAKECALL"))
	                                cause = 10;
	                            break;
	                        case 368965940:
	                            if (endCallCause.equals("CAN_NOT_MAKE_CALL"))
	                                cause = 8;
	                            break;
	                        case 1070858378:
	                            // Status-line causes must match both the code and the reason text,
	                            // so "480 Temporarily unavailable" would fall through to -1.
	                            if (endCallCause.equals("480 Temporarily Unavailable"))
	                                cause = 9;
	                            break;
	                        case 1452299058:
	                            if (endCallCause.equals("REST_API_STOP"))
	                                cause = 15;
	                            break;
	                        case 1476452705:
	                            if (endCallCause.equals("MILATRO_CLIENT_DISCONNECTED"))
	                                cause = 16;
	                            break;
	                        case 1514122569:
	                            if (endCallCause.equals("486 Busy Here"))
	                                cause = 4;
	                            break;
	                        case 1514708092:
	                            if (endCallCause.equals("TIMEOUT_ANSWER"))
	                                cause = 11;
	                            break;
	                        case 2033347357:
	                            if (endCallCause.equals("NOT_ENOUGH_MONEY"))
	                                cause = 1;
	                            break;
	                        case 2059873701:
	                            if (endCallCause.equals("DTMF_END"))
	                                cause = 12;
	                            break;
	                        case 2103119777:
	                            if (endCallCause.equals("487 Request Terminated"))
	                                cause = 6;
	                            break;
	                        default:
	                            break;
	                    }
	                    // Defaults to the raw server text, so a cause of -1 reaches the listener
	                    // unchanged.
	                    String endCallCauseStr = endCallCause;
	                    switch (cause) {
	                        case 0:
	                            endCallCauseStr = MilatroCall2.EndCallCause.NORMAL.getValue();
	                            break;
	                        case 1:
	                            endCallCauseStr = MilatroCall2.EndCallCause.NOT_ENOUGH_MONEY.getValue();
	                            break;
	                        case 2:
	                            endCallCauseStr = MilatroCall2.EndCallCause.MAX_CONNECT_TIME.getValue();
	                            break;
	                        case 3:
	                            endCallCauseStr = MilatroCall2.EndCallCause.TIMEOUT_CLOSE_CONNECTION.getValue();
	                            break;
	                        case 4:
	                            // The server text and the enum names differ here: 486 maps to
	                            // USER_BUSY, 487 to USER_CANCEL and 480 to
	                            // USER_TEMPORARILY_UNAVAILABLE.
	                            endCallCauseStr = MilatroCall2.EndCallCause.USER_BUSY.getValue();
	                            break;
	                        case 5:
	                            endCallCauseStr = MilatroCall2.EndCallCause.USER_END_CALL.getValue();
	                            break;
	                        case 6:
	                            endCallCauseStr = MilatroCall2.EndCallCause.USER_CANCEL.getValue();
	                            break;
	                        case 7:
	                            endCallCauseStr = MilatroCall2.EndCallCause.TIMEOUT_WAIT_SDP_TO_MAKE_CALL.getValue();
	                            break;
	                        case 8:
	                            endCallCauseStr = MilatroCall2.EndCallCause.CAN_NOT_MAKE_CALL.getValue();
	                            break;
	                        case 9:
	                            endCallCauseStr = MilatroCall2.EndCallCause.USER_TEMPORARILY_UNAVAILABLE.getValue();
	                            break;
	                        case 10:
	                            endCallCauseStr = MilatroCall2.EndCallCause.TIMEOUT_MAKE_CALL.getValue();
	                            break;
	                        case 11:
	                            endCallCauseStr = MilatroCall2.EndCallCause.TIMEOUT_ANSWER.getValue();
	                            break;
	                        case 12:
	                            endCallCauseStr = MilatroCall2.EndCallCause.DTMF_END.getValue();
	                            break;
	                        case 13:
	                            endCallCauseStr = MilatroCall2.EndCallCause.VOICE_MAIL_END.getValue();
	                            break;
	                        case 14:
	                            endCallCauseStr = MilatroCall2.EndCallCause.USER_MAKE_ANOTHER_CALL.getValue();
	                            break;
	                        case 15:
	                            endCallCauseStr = MilatroCall2.EndCallCause.REST_API_STOP.getValue();
	                            break;
	                        case 16:
	                            endCallCauseStr = MilatroCall2.EndCallCause.MILATRO_CLIENT_DISCONNECTED.getValue();
	                            break;
	                        case 17:
	                            endCallCauseStr = MilatroCall2.EndCallCause.UNKNOWN.getValue();
	                            break;
	                        case 18:
	                            endCallCauseStr = MilatroCall2.EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue();
	                            break;
	                        default:
	                            break;
	                    }
	                    if (callListener != null) {
	                        // The listener always gets -1 and an empty reason for an end event.
	                        callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, endCallCauseStr, -1, "");
	                    }
	                }
	                if (call.room != null) {
	                    call.room.leave(true, new RoomLeaveListener());
	                }
	                call.release();
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	    }
	}
