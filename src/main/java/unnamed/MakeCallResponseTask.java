package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Handles the server's reply to a make-call request, looked up by its requestId; runs once per
 * reply.
 */
public final class MakeCallResponseTask implements Runnable {

	 public final JsonResponse response;
	    public final MilatroClient client;

	    public MakeCallResponseTask(JsonResponse response, MilatroClient client) {
	        this.response = response;
	        this.client = client;
	    }

	    /* 입력 응답(response)에서 정보를 읽은 후, JSON 형식의 응답을 파싱하여 요청의 결과를 처리하고, 
	    성공 또는 오류에 따라 적절한 작업을 수행합니다. 또한, 호출 상태를 변경하고 필요한 경우 상태 변경을 알리는
	    등 다양한 작업을 수행합니다. 예외가 발생할 경우 StackTrace를 출력하는 예외 처리도 포함되어 있습니다.
	    
	    Reads the make-call response and handles its result.
		 */
	    @Override
	    public final void run() {
	        // Parsed before anything is read; a reply that is not JSON reads as an empty object, so
	        // the missing "r" below throws.
	        this.response.parse();

	        try {
	            int r;
	            // r == 0 means success; any other value is treated as an error code and picked up
	            // by the switch below.
	            r = this.response.getInt("r");
	            final int requestId = this.response.getInt("requestId");
	            // Falls back to "" when the server sends no custom data, so the call's custom data is never set
	            // from a missing key.
	            final String customData = this.response.getStringOrDefault("customDataFromYourServer", "");
	            // Either lookup may be null; the listener and the call are each checked before
	            // use.
	            final MilatroCall call = this.client.callsByRequestId.get(requestId);
	            final StatusListener listener = StatusListenerRegistry.listeners.get(requestId);
	            if (r == 0) {
	                if (listener != null) {
	                    // The listener hears success before callId is read, so a reply missing
	                    // callId has already reported success when the JSONException is thrown.
	                    listener.onSuccess();
	                }
	                final String callId = this.response.getString("callId");
	                
	                /*Status 487 (request terminated): ask the server to stop this call.*/
	            	if(call != null && call.getCallStatus() == 487){
	                    // Takes a fresh id from the shared counter under the lock, so concurrent
	                    // senders never reuse an id.
	                    final int stopRequestId;
	                    synchronized (StatusListenerRegistry.lock) {
	                        stopRequestId = ++StatusListenerRegistry.lastRequestId;
	                    }
	                    final JsonResponse cancel = new JsonResponse(MessageType.CALL_STOP);
	                	cancel.put("requestId", stopRequestId);
	                	cancel.put("callId", callId);
	                	// Without a socketHandler the stop request is not sent, and the method still
	                	// returns.
	                	if (this.client.socketHandler != null) {
	                		this.client.socketHandler.send(cancel);
	                	}
	                	// Returning here skips the end of run(), so the request's entries go here.
	                	this.client.callsByRequestId.remove(requestId);
	                	StatusListenerRegistry.listeners.remove(requestId);
	                	return;
	                }
	                
	                boolean isPeerToPeerCall = this.response.getBoolean("peerToPeerCall");
	                // getString throws if toType is absent; "external" in any letter case marks
	                // the call as app-to-phone.
	                boolean isAppToPhoneCall = this.response.getString("toType").equalsIgnoreCase("external");
	                
	                // iceServers must be a JSON array; any other value throws ClassCastException,
	                // which the JSONException handler does not catch.
	                final JSONArray iceServersArr = (JSONArray) this.response.getValue("iceServers");
	                LinkedList<IceServerConfig> iceServers = new LinkedList<>();
	                for (int i = 0; i < iceServersArr.length(); i++) {
	                    JSONObject iceObj = iceServersArr.getJSONObject(i);
	                    // Each entry needs urls, username and credential; one missing field aborts
	                    // the whole reply.
	                    IceServerConfig iceServer = new IceServerConfig(iceObj.getString("urls"), iceObj.getString("username"), iceObj.getString("credential"));
	                    iceServers.add(iceServer);
	                }

	                if (call != null) {
	                    call.isP2P = isPeerToPeerCall;
	                    call.signalingState = MilatroCall.SignalingState.CALLING;
	                    call.callId = callId;
	                    call.isAppToPhone = isAppToPhoneCall;
	                    call.customDataFromYourServer = customData;
	                    call.startTimeoutTimer();

	                    this.client.calls.put(callId, call);

	                    call.peer = new com.milatro.call.MediaPeer(call, iceServers, new com.milatro.call.MediaPeer.PeerListener() {
	                        @Override
	                        public void onLocalDescription(final SessionDescriptionData session) {
	                            try {
	                                final JSONObject data = new JSONObject();
	                                data.put("sdp", session.sdp);
	                                // Types 1, 3 and 2 map to offer, answer and pranswer; any
	                                // other value leaves "type" out of data.
	                                if (session.type == 1) {
	                                    data.put("type", "offer");
	                                } else if (session.type == 3) {
	                                    data.put("type", "answer");
	                                } else if (session.type == 2) {
	                                    data.put("type", "pranswer");
	                                }

	                                final JsonResponse sdp = new JsonResponse(MessageType.CALL_SDP_CANDIDATE);
	                                sdp.put("callId", callId);
	                                sdp.put("data", data);
	                                synchronized (StatusListenerRegistry.lock) {
	                                    // Every SDP and candidate message takes its own id from
	                                    // the same locked counter.
	                                    sdp.put("requestId", ++StatusListenerRegistry.lastRequestId);
	                                }
	                                sdp.put("type", "sdp");

	                                MakeCallResponseTask.this.client.socketHandler.send(sdp);
	                            } catch (JSONException e) {
	                                e.printStackTrace();
	                            }
	                        }

	                        /*ICE 후보 정보를 JSON 형식으로 변환하여 전송
	                         *이 메서드는 ICE 후보(candidate)를 JSON 형식으로 변환하여 전송하는 작업을 수행합니다. 
	                         *주어진 ICE 후보 정보를 받아와 JSON 객체로 변환한 후, 전송할 데이터를 구성하고 메시지를 생성하여 전송합니다. 
	                         *예외 처리도 포함되어 있습니다.
	                         * Sends a new ICE candidate to the server as a JSON object with the candidate and its parameters.
	                         */
	                        @Override
	                        public void onIceCandidate(IceCandidateData candidate) {
	                            try {
	                                final JSONObject data = new JSONObject();
	                                data.put("sdpMid", candidate.sdpMid);
	                                data.put("sdpMLineIndex", candidate.sdpMLineIndex);
	                                data.put("candidate", candidate.candidate);

	                                JsonResponse iceCandidate = new JsonResponse(MessageType.CALL_SDP_CANDIDATE);
	                                iceCandidate.put("callId", callId);
	                                synchronized (StatusListenerRegistry.lock) {
	                                    iceCandidate.put("requestId", ++StatusListenerRegistry.lastRequestId);
	                                }
	                                iceCandidate.put("type", "candidate");
	                                iceCandidate.put("data", data);

	                                MakeCallResponseTask.this.client.socketHandler.send(iceCandidate);
	                            } catch (JSONException e) {
	                                e.printStackTrace();
	                            }
	                        }
	                        
	                        /*MediaState 및 콜 상태 변화를 감지하고, 이에 따라 Listener를 통해 해당 상태를 알리는 동작을 수행합니다. 
	                         *필요 시 콜 상태 업데이트도 수행합니다.
	                         * Triggers when the media state changes to connected or disconnected.
	                         */
	                        @Override
	                        public void onConnectionStateChange(com.milatro.call.MediaPeer.PeerListener.ConnectionState mediaState) {
	                            if (mediaState == com.milatro.call.MediaPeer.PeerListener.ConnectionState.CONNECTED) {
	                                // The listener is told CONNECTED whatever the call status;
	                                // only callStatus depends on status 200.
	                                if (call.getCallStatus() == 200) {
	                                    call.callStatus = 1000;
	                                }
	                                if (call.callListener != null) {
	                                    call.callListener.onMediaStateChange(call, MilatroCall.MediaState.CONNECTED);
	                                }
	                            }
	                            
	                            // Media states other than CONNECTED and DISCONNECTED are ignored.
	                            if (mediaState == com.milatro.call.MediaPeer.PeerListener.ConnectionState.DISCONNECTED && call.callListener != null) {
	                                call.callListener.onMediaStateChange(call, MilatroCall.MediaState.DISCONNECTED);
	                            }
	                        }

	                        @Override
	                        public void onAddStream(MediaStream remoteStream) {
	                            call.remoteStream = remoteStream;
	                            if (call.callListener != null) {
	                                call.callListener.onRemoteStream(call);
	                            }
	                            // The current mute flag is reapplied each time a remote stream
	                            // arrives, run on the shared executor.
	                            com.milatro.call.MediaPeer.executor.execute(new PeerTask(call.peer, call.isMute()));
	                        }
	                    });

	                    // call.peer must already be assigned here, since onAddStream reads call.peer.
	                    call.peer.start(true);
	                    
	                    StatusListenerRegistry.listeners.remove(requestId);
	                    
	                    //notify the CALLING signaling state
	                    if (call.callListener != null && !call.isAppToPhoneCall()) {
	                        // App-to-phone calls get no CALLING notification at this point.
	                        call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.CALLING, "Calling", 100, "Trying");
	                    }
	                }
	            } else {
	            	//--------------------------- ERR
	                String errorMessage = "Can not make a call.";
	                // Codes outside 1 to 11 keep the generic message.
	                switch (r) {
	                    case 1:
	                        errorMessage = "answer_url is empty.";
	                        break;
	                    case 2:
	                        errorMessage = "answer_url SCCO format is incorrect.";
	                        break;
	                    case 3:
	                        errorMessage = "To type is not internal or external.";
	                        break;
	                    case 4:
	                        errorMessage = "From number not found.";
	                        break;
	                    case 5:
	                        errorMessage = "From number is not your account's answer.";
	                        break;
	                    case 6:
	                        errorMessage = "Sip trunk not found.";
	                        break;
	                    case 7:
	                        errorMessage = "Sip trunk is not linked to your account.";
	                        break;
	                    case 8:
	                        errorMessage = "Your balance is not enough to make a call.";
	                        break;
	                    case 9:
	                        errorMessage = "Can not connect to charging server.";
	                        break;
	                    case 10:
	                        errorMessage = "Pricing table is not configured.";
	                        break;
	                    case 11:
	                        errorMessage = "This call is blocked.";
	                        break;
	                    default:
	                        break;
	                }

	                if (listener != null) {
	                    listener.onError(new MilatroError(r, errorMessage));
	                }

	                if (call != null) {
	                    // Custom data is stored on the call even when the request failed.
	                    call.customDataFromYourServer = customData;
	                    if (call.callListener != null) {
	                        call.callListener.onError(call, r, errorMessage);
	                    }
	                }
	            }
	            // Reached on both success and error paths, but not after the stop request returns
	            // early or after a JSONException.
	            this.client.callsByRequestId.remove(requestId);
	            StatusListenerRegistry.listeners.remove(requestId);
	            
	        } catch (JSONException e) { e.printStackTrace(); 
	        }
	    }
	}
