/*
 * Handles the server's reply to a room-call start request by finding the pending MilatroCall2
 * stored under the reply's requestId in client.pendingRoomCalls. On result 0 it records callId and
 * roomToken, starts the call's video, moves the call into client.roomCalls under its callId and
 * reports CALLING. Any other code goes to both the StatusListener registered under that requestId
 * and the call's own listener. The pending entry is removed once handled, so a repeated reply for
 * the same requestId finds nothing and does nothing.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideo;

import org.json.JSONException;

public final class CallStartHandler implements Runnable {
    public final MilatroClient client;
    public final JsonResponse message;

    public CallStartHandler(JsonResponse message, MilatroClient client) {
        this.message = message;
        this.client = client;
    }

    @Override
    public final void run() {
        // The message is parsed on this runnable's thread before any field is read.
        this.message.parse();
        try {
            int resultCode = this.message.getInt("r");
            int requestId = this.message.getInt("requestId");
            // A null lookup means no call is waiting on this requestId, and the reply is then
            // dropped with no listener told.
            MilatroCall2 milatroCall2 = this.client.pendingRoomCalls.get(requestId);
            if (milatroCall2 != null) {
                StatusListener statusListener = StatusListenerRegistry.listeners.get(requestId);
                MilatroCall2.MilatroCallListener callListener = milatroCall2.callListener;
                if (resultCode == 0) {
                    String callId = this.message.getString("callId");
                    // For a call whose status is 487 when the success reply arrives, the
                    // server-side call is ended at once and neither listener hears of it.
                    if (milatroCall2.getCallStatus() == 487) {
                        int endCallRequestId;
                        // The shared counter is bumped under the registry lock so that each
                        // outgoing message gets a request id no other thread holds.
                        synchronized (StatusListenerRegistry.lock) {
                            StatusListenerRegistry.lastRequestId++;
                            endCallRequestId = StatusListenerRegistry.lastRequestId;
                        }
                        JsonResponse endCallMessage = new JsonResponse(MessageType.VIDEO_ROOM_END_CALL);
                        endCallMessage.put("requestId", endCallRequestId);
                        endCallMessage.put("callId", callId);
                        ClientSocketHandler socketHandler = this.client.socketHandler;
                        // Without a socket handler the end-call message is not sent, but the
                        // pending entry is still removed below.
                        if (socketHandler != null) {
                            socketHandler.send(endCallMessage);
                        }
                        this.client.pendingRoomCalls.remove(requestId);
                        return;
                    }
                    this.message.getString("roomId");
                    String roomToken = this.message.getString("roomToken");
                    // callId and roomToken are set before setCalling and startCallVideo, so both
                    // are already on the call when video starts.
                    milatroCall2.callId = callId;
                    milatroCall2.roomToken = roomToken;
                    milatroCall2.setCalling();
                    MilatroVideo.startCallVideo(this.client, milatroCall2);
                    // From here the call is looked up by the server's callId rather than by the
                    // requestId.
                    this.client.roomCalls.put(callId, milatroCall2);
                    if (statusListener != null) {
                        statusListener.onSuccess();
                    }
                    if (callListener != null) {
                        callListener.onSignalingStateChange(milatroCall2, MilatroCall2.SignalingState.CALLING, "Calling", -1, "");
                    }
                } else {
                    if (statusListener != null) {
                        // The same result code and server message, or an empty string if none is
                        // sent, go to both listeners.
                        statusListener.onError(new MilatroError(resultCode, this.message.getStringOrDefault("message", "")));
                    }
                    if (callListener != null) {
                        callListener.onError(milatroCall2, resultCode, this.message.getStringOrDefault("message", ""));
                    }
                }
                // A JSONException thrown before this point skips the removal and leaves the entry
                // pending.
                this.client.pendingRoomCalls.remove(requestId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
