/*
 * Removes a remote video track when the server announces that it has gone. The serverId in the
 * reply's track object is matched against the ids of the tracks in room.videoTracksMap. The first
 * match is removed from the map and from its participant's track list, reported through
 * onVideoTrackRemoved and then released. An unknown room or id changes nothing.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoveVideoTrackTask implements Runnable {
    public final JsonResponse request;
    public final MilatroClient client;

    public RemoveVideoTrackTask(JsonResponse request, MilatroClient milatroClient) {
        this.request = request;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        request.parse();
        try {
            String roomId = request.getString("roomId");
            JSONObject trackInfo = (JSONObject) request.getValue("track");
            String serverId = trackInfo.getString("serverId");
            MilatroRoom room = client.rooms.get(roomId);
            if (room == null) {
                return;
            }
            MilatroRoom milatroRoom = client.rooms.get(roomId);
            if (milatroRoom != null) {
                // The loop walks a copy of the values, so removing entries from videoTracksMap
                // during it does not disturb the walk.
                List<MilatroVideoTrack> tracks = new ArrayList<>(room.videoTracksMap.values());
                if (tracks.size() > 0) {
                    for (int i = 0; i < tracks.size(); i++) {
                        MilatroVideoTrack track = tracks.get(i);
                        if (track.getId() != null && track.getId().equals(serverId)) {
                            // A subscribed track is re-keyed under track.pcId (see
                            // SubscribeTrackHandler), so both keys are removed.
                            room.videoTracksMap.remove(serverId);
                            // When pcId is null, this repeats the first removal and has no further
                            // effect.
                            room.videoTracksMap.remove(track.pcId == null ? serverId : track.pcId);
                            RemoteParticipant participant = milatroRoom.remoteParticipantsMap.get(track.getUserId());
                            if (participant != null) {
                                participant.tracks.remove(track.getId());
                            }
                            // Released after the listener runs, so the listener can still
                            // detach its renderers from the track.
                            MilatroRoomListener listener = milatroRoom.listener;
                            if (listener != null) {
                                listener.onVideoTrackRemoved(milatroRoom, track);
                            }
                            track.release();
                            // Only the first track with a matching id is removed; any later
                            // duplicate stays in the map.
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
