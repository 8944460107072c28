/*
 * Adds a remote ICE candidate to a video track. The reply names a room and a local track id, and
 * its data string is parsed as JSON. The sdpMid, sdpMLineIndex and candidate fields of that JSON
 * build the TrackIceCandidate passed to track.addIceCandidate. An unknown room or track drops the
 * candidate with no report.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;

public final class IceCandidateTask implements Runnable {
    public final JsonResponse request;
    public final MilatroClient client;

    public IceCandidateTask(JsonResponse request, MilatroClient milatroClient) {
        this.request = request;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        request.parse();
        try {
            String trackId = request.getString("localTrackId");
            String data = request.getString("data");
            // The data string is parsed before the room is looked up, so malformed data throws a
            // JSONException even when the room is unknown.
            JSONObject candidateObj = new JSONObject(data);
            String roomId = request.getString("roomId");
            MilatroRoom room = client.rooms.get(roomId);
            if (room == null) {
                return;
            }
            MilatroVideoTrack track = room.videoTracksMap.get(trackId);
            // A track the room no longer holds takes no candidate.
            if (track == null) {
                return;
            }
            track.addIceCandidate(new TrackIceCandidate(
                    candidateObj.getString("sdpMid"),
                    candidateObj.getInt("sdpMLineIndex"),
                    candidateObj.getString("candidate")
            ));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
