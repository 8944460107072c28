package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.LocalParticipant;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completes a room connect: fills the pending MilatroRoom from the reply, groups its tracks by
 * publisher and registers it in client.rooms.
 */
public final class RoomConnectHandler implements Runnable {
    public final JsonResponse response;
    public final MilatroClient client;

    public RoomConnectHandler(JsonResponse response, MilatroClient milatroClient) {
        this.response = response;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.response.parse();
        MilatroRoom connectedRoom = null;

        try {
            int r = this.response.getInt("r");
            int requestId = this.response.getInt("requestId");
            connectedRoom = MilatroClient.pendingRooms.get(requestId);
            // Unknown or already handled request ids are ignored; the entry is removed before
            // parsing, so a later duplicate is dropped and a JSON error fails the connect.
            if (connectedRoom == null) {
                return;
            }

            MilatroClient.pendingRooms.remove(requestId);
            MilatroRoomListener roomListener = connectedRoom.listener;
            if (r == 0) {
                String roomId = this.response.getString("roomId");
                boolean permissionControlRoom = this.response.optBoolean("permissionControlRoom");
                boolean permissionPublish = this.response.optBoolean("permissionPublish");
                boolean permissionSubscribe = this.response.optBoolean("permissionSubscribe");
                boolean isRecorded = this.response.optBoolean("record");
                // get throws JSONException if "users" or "tracks" is missing, and the cast throws
                // ClassCastException, not caught here, if either is not an array.
                JSONArray jsonUsers = (JSONArray) this.response.getValue("users");
                JSONArray jsonTracks = (JSONArray) this.response.getValue("tracks");
                connectedRoom.roomId = roomId;
                connectedRoom.state = MilatroRoom.State.CONNECTED;
                connectedRoom.recorded = isRecorded;
                LocalParticipant localParticipant = new LocalParticipant(this.client.getUserId());
                localParticipant.permissionControlRoom = permissionControlRoom;
                localParticipant.permissionPublish = permissionPublish;
                localParticipant.permissionSubscribe = permissionSubscribe;
                connectedRoom.localParticipant = localParticipant;
                HashMap<String, List<MilatroVideoTrack>> trackByUserIdMap = new HashMap<>();
                JSONObject jsonTrack;
                int i;
                MilatroVideoTrack track;
                List<MilatroVideoTrack> tracks;
                // First pass groups tracks by publishing user so the second pass can attach them
                // to participants; tracks are added to the room even if their user is not in
                // "users".
                if (jsonTracks != null) {
                    for (i = 0; i < jsonTracks.length(); ++i) {
                        jsonTrack = jsonTracks.getJSONObject(i);
                        track = new MilatroVideoTrack();
                        track.client = this.client;
                        track.serverTrackId = jsonTrack.getString("serverId");
                        track.audio = jsonTrack.getBoolean("audio");
                        track.video = jsonTrack.getBoolean("video");
                        track.screen = jsonTrack.getBoolean("screen");
                        track.isPlayer = jsonTrack.optBoolean("isPlayer", false);
                        track.userId = jsonTrack.getString("userPublish");
                        track.roomId = roomId;
                        // The SCREEN check runs second, so it overrides PLAYER when both apply.
                        if (track.isPlayer) {
                            track.trackType = MilatroVideoTrack.TrackType.PLAYER;
                        }

                        if (track.isScreenCapture()) {
                            track.trackType = MilatroVideoTrack.TrackType.SCREEN;
                        }

                        // Tracks are keyed by getId(), so a repeated id replaces the earlier
                        // track.
                        connectedRoom.videoTracksMap.put(track.getId(), track);
                        tracks = trackByUserIdMap.get(track.getUserId());
                        if (tracks == null) {
                            tracks = new ArrayList<>();
                            trackByUserIdMap.put(track.getUserId(), tracks);
                        }

                        tracks.add(track);
                    }
                }

                if (jsonUsers != null) {
                    for (i = 0; i < jsonUsers.length(); ++i) {
                        JSONObject jsonUser = jsonUsers.getJSONObject(i);
                        // Users without published tracks still become participants, with no tracks
                        // attached.
                        String userId = jsonUser.getString("userId");
                        RemoteParticipant remoteParticipant = new RemoteParticipant(userId);
                        tracks = trackByUserIdMap.get(userId);
                        if (tracks != null && tracks.size() > 0) {
                            for (int j = 0; j < tracks.size(); ++j) {
                                track = tracks.get(j);
                                remoteParticipant.tracks.put(track.getId(), track);
                            }
                        }

                        connectedRoom.remoteParticipantsMap.put(userId, remoteParticipant);
                    }
                }

                // Registered under the server's roomId only after all tracks and participants are
                // set, so onConnected sees the full room.
                this.client.rooms.put(roomId, connectedRoom);
                if (roomListener != null) {
                    roomListener.onConnected(connectedRoom);
                }
            } else if (roomListener != null) {
                // Connect failures pass the server's r as the error code, and the room is not
                // registered.
                roomListener.onError(connectedRoom, new MilatroError(r, "Failed to connect the room"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (connectedRoom != null && connectedRoom.listener != null) {
                connectedRoom.listener.onError(connectedRoom, new MilatroError(-1, "Failed to connect the room"));
            }
        }

    }
}
