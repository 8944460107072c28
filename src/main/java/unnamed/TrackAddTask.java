/*
 * Handles a track-added event. It builds a MilatroVideoTrack from the event's track object and
 * stores it in the room's track map under the server id. It also links the track to the publishing
 * participant when that participant is known, and notifies the room listener. An event naming a
 * track that the room already holds as a local track with that id is ignored, so that track is not
 * registered a second time.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackAddTask implements Runnable {
    public final JsonResponse event;
    public final MilatroClient client;

    public TrackAddTask(JsonResponse event, MilatroClient client) {
        super();
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        this.event.parse();

        try {
            String roomId = this.event.optString("roomId");
            JSONObject trackObj = (JSONObject) this.event.getValue("track");
            String trackId = trackObj.getString("serverId");
            MilatroRoom room = this.client.rooms.get(roomId);
            if (room == null) {
                return;
            }

            MilatroRoom milatroRoom = this.client.rooms.get(roomId);
            boolean containsLocalTrack = false;
            if (milatroRoom != null) {
                ArrayList<MilatroVideoTrack> tracks = new ArrayList<>(room.videoTracksMap.values());
                if (tracks.size() > 0) {
                    // The scan works on a copy of the map's values and stops at the first track
                    // whose id equals the server id and that reports itself as local.
                    for (int i = 0; i < tracks.size(); ++i) {
                        MilatroVideoTrack track = tracks.get(i);
                        if (track.getId() != null && track.getId().equals(trackId) && track.isLocal()) {
                            containsLocalTrack = true;
                            break;
                        }
                    }
                }

                if (!containsLocalTrack) {
                    MilatroVideoTrack videoTrack = new MilatroVideoTrack();
                    videoTrack.client = this.client;
                    videoTrack.serverTrackId = trackId;
                    // audio, video, screen and userPublish are required and throw when absent.
                    // isPlayer is optional and defaults to false.
                    videoTrack.audio = trackObj.getBoolean("audio");
                    videoTrack.video = trackObj.getBoolean("video");
                    videoTrack.screen = trackObj.getBoolean("screen");
                    videoTrack.isPlayer = trackObj.optBoolean("isPlayer", false);
                    videoTrack.userId = trackObj.getString("userPublish");
                    videoTrack.roomId = roomId;
                    if (videoTrack.isPlayer) {
                        videoTrack.trackType = MilatroVideoTrack.TrackType.PLAYER;
                    }

                    // The screen check runs after the player check, so a track that passes both
                    // ends with type SCREEN.
                    if (videoTrack.isScreenCapture()) {
                        videoTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
                    }

                    room.videoTracksMap.put(trackId, videoTrack);
                    String userId = videoTrack.getUserId();
                    RemoteParticipant owner = milatroRoom.remoteParticipantsMap.get(userId);
                    // A track whose publisher is not in the participant map is still stored in the
                    // room and reported, but it is not attached to any participant.
                    if (owner != null) {
                        owner.tracks.put(videoTrack.getId(), videoTrack);
                    }

                    MilatroRoomListener listener = milatroRoom.listener;
                    if (listener != null) {
                        listener.onVideoTrackAdded(milatroRoom, videoTrack);
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
