/*
 * Completes a track subscription request. On r == 0, the track named by serverTrackId in the given
 * room is moved in room.videoTracksMap from its server id to its pcId and given the server's peer
 * connection id. It is then started with track.subscribe, and the StatusListener under requestId
 * gets onSuccess. A missing room fails the listener with -1. A nonzero r passes r and the server
 * message, or a default text.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

public final class SubscribeTrackHandler implements Runnable {
    public final JsonResponse request;
    public final MilatroClient client;

    public SubscribeTrackHandler(JsonResponse request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        request.parse();
        try {
            int r = request.getInt("r");
            int requestId = request.getInt("requestId");
            StatusListener listener = StatusListenerRegistry.listeners.get(requestId);
            if (r == 0) {
                String trackId = request.getString("serverTrackId");
                String serverPcId = request.getString("serverPcId");
                String roomId = request.getString("roomId");
                MilatroRoom room = client.rooms.get(roomId);
                if (room == null) {
                    // If the room is gone, the subscription fails.
                    CallbackUtil.sendError(-1, "Failed to subscribe the video track", listener);
                    return;
                }
                MilatroVideoTrack track = room.videoTracksMap.get(trackId);
                // A track id that the room does not hold still leads to onSuccess; only the
                // re-keying and subscribe are skipped.
                if (track != null) {
                    // Re-keyed from the server id to track.pcId, with serverPcId stored, matching
                    // the two removals in RemoveVideoTrackTask.
                    room.videoTracksMap.remove(trackId);
                    track.serverPcId = serverPcId;
                    room.videoTracksMap.put(track.pcId, track);
                    track.subscribe(client.context);
                }
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(
                                    r, request.getStringOrDefault("message", "Failed to subscribe the video track")
                            )
                    );
                }
            }
        } catch (JSONException e) {
            // Here a JSON error only prints the trace, and no listener is called.
            e.printStackTrace();
        }
    }
}
