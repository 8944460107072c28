/*
 * Applies an SDP answer from the server to the peer connection of one local track. The answer text
 * is wrapped as a WebRTC ANSWER description and set as the remote description of the track found
 * by localTrackId in the named room.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public final class RemoteAnswerTask implements Runnable {
    public final JsonResponse event;
    public final MilatroClient client;

    public RemoteAnswerTask(JsonResponse event, MilatroClient client) {
        super();
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        this.event.parse();
        try {
            String localTrackId = this.event.getString("localTrackId");
            String roomId = this.event.getString("roomId");
            // read but not used
            this.event.getString("serverPeerConnectionId");
            JSONObject data = (JSONObject) this.event.getValue("data");
            // getString throws when a key is absent, so the event must carry
            // serverPeerConnectionId and data.type even though neither value is used. The
            // description type is ANSWER whatever data.type says.
            data.getString("type");
            String sdp = data.getString("sdp");
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
            MilatroRoom room = this.client.rooms.get(roomId);
            if (room == null) {
                return;
            }
            MilatroVideoTrack localTrack = room.videoTracksMap.get(localTrackId);
            if (localTrack != null) {
                localTrack.peerConnection.setRemoteDescription(new TrackSdpObserver(localTrack, false), answer);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
