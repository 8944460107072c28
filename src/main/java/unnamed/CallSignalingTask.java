/*
 * Handles a call-progress reply for a room call. The numeric code is turned into a SignalingState
 * and a status text, both are stored on the MilatroCall2 found in client.roomCalls, and the call
 * listener is told. A 200 on a connected room also subscribes the room's remote tracks, each with
 * its own TrackListener and SubscribeCallback. Codes of 400 or more finish by calling
 * call.release(). An id missing from roomCalls is ignored once the code has been mapped.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Maps a response code from the server to a MilatroCall2 signaling state and notifies the call's
 * listener.
 */
public final class CallSignalingTask implements Runnable {
    public final JsonResponse request;
    public final MilatroClient client;

    public CallSignalingTask(JsonResponse request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parse();
        try {
            String callId = request.getString("callId");
            int code = request.getInt("code");
            // These defaults remain for any code that no case names and that is below 400. For
            // example, 101 or 302 gives CALLING with an empty status text.
            MilatroCall2.SignalingState signalingState = MilatroCall2.SignalingState.CALLING;
            String status = "";
            switch (code) {
                case 100:
                    status = "Calling";
                    break;
                case 180:
                case 183:
                    signalingState = MilatroCall2.SignalingState.RINGING;
                    status = "Ringing";
                    break;
                case 200:
                    signalingState = MilatroCall2.SignalingState.ANSWERED;
                    status = "Starting";
                    break;
                case 486:
                case 603:
                    signalingState = MilatroCall2.SignalingState.BUSY;
                    status = MilatroCall2.EndCallCause.USER_BUSY.getValue();
                    break;
                default:
                    // Only unlisted codes reach this branch, so 404 or 500 gives ENDED with the
                    // NORMAL cause, while 486 and 603 were already mapped to BUSY above.
                    if (code >= 400) {
                        signalingState = MilatroCall2.SignalingState.ENDED;
                        status = MilatroCall2.EndCallCause.NORMAL.getValue();
                    }
                    break;
            }
            MilatroCall2 call = client.roomCalls.get(callId);
            if (call != null) {
                // The raw server code is kept alongside the mapped state, so readers of callStatus
                // see 183 rather than RINGING.
                call.callStatus = code;
                call.signalingState = signalingState;
                MilatroCall2.MilatroCallListener listener = call.callListener;
                if (listener != null) {
                    listener.onSignalingStateChange(call, signalingState, status, -1, "");
                }
                // On 200, remote tracks whose isPlayer flag is false are subscribed. Audio is always
                // requested, and video only for video calls.
                if (code == 200) {
                    if (call.roomConnected) {
                        MilatroRoom room = call.room;
                        if (room != null) {
                            // Working on a copy means the removal of local tracks below leaves
                            // room.videoTracksMap itself unchanged.
                            List<MilatroVideoTrack> tracks = new ArrayList<>(room.videoTracksMap.values());
                            if (tracks.size() > 0) {
                                // The walk runs from the end, so remove(i) shifts only entries
                                // that have already been checked.
                                for (int i = tracks.size() - 1; i >= 0; i--) {
                                    if (tracks.get(i).isLocal()) {
                                        tracks.remove(i);
                                    }
                                }
                            }
                            for (int i = 0; i < tracks.size(); i++) {
                                MilatroVideoTrack track = tracks.get(i);
                                if (!track.isPlayer) {
                                    // The call listener is handed to each TrackListener as it is,
                                    // so it may be null.
                                    track.setListener(new TrackListener(call, track, listener));
                                    MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
                                    options.audio(true);
                                    options.video(call.isVideoCall());
                                    room.subscribe(track, options, new SubscribeCallback());
                                }
                            }
                        }
                    }
                }
                // Any code of 400 or more reaches call.release(), busy codes included.
                if (code == 486 || code == 603 || code >= 400) {
                    // The listener has already heard about the ending state by the time the call
                    // is released.
                    call.release();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
