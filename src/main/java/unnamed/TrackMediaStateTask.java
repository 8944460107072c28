/*
 * Handles a member's audio and video state event for a room. It reads room id, server track id and
 * both flags, finds the room in the client, then scans the room's tracks for the remote track with
 * that server id, updates its flags and calls the room listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import org.json.JSONException;

/**
 * Applies the audio and video state that a member set on its published track, and notifies the
 * room listener once for each media type that changed.
 */
public final class TrackMediaStateTask implements Runnable {
    public final JsonResponse event;
    public final MilatroClient client;

    public TrackMediaStateTask(JsonResponse event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        // Any missing field throws JSONException before a track is touched, so a partial event
        // changes nothing.
        try {
            String roomId = event.getString("roomId");
            String trackId = event.getString("serverTrackId");
            boolean audio = event.getBoolean("audio");
            boolean video = event.getBoolean("video");
            MilatroRoom room = client.rooms.get(roomId);
            // An event for a room the client doesn't hold is ignored.
            if (room == null) {
                return;
            }
            MilatroRoomListener listener = room.listener;
            // A subscribed track is keyed by its pcId, so the track is found by its server id.
            for (MilatroVideoTrack track : room.videoTracksMap.values()) {
                if (trackId.equals(track.getId()) && !track.isLocal()) {
                    // Both changes are computed before the flags are overwritten. Example: stored
                    // audio true, video false, event audio false, video false gives only an AUDIO
                    // notification.
                    boolean audioChanged = track.audio != audio;
                    boolean videoChanged = track.video != video;
                    track.audio = audio;
                    track.video = video;
                    if (listener != null && audioChanged) {
                        listener.onVideoTrackNotification(room.remoteParticipantsMap.get(track.getUserId()), track, MilatroVideoTrack.MediaType.AUDIO);
                    }
                    if (listener != null && videoChanged) {
                        listener.onVideoTrackNotification(room.remoteParticipantsMap.get(track.getUserId()), track, MilatroVideoTrack.MediaType.VIDEO);
                    }
                    // Only the first matching remote track is updated.
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
