/*
 * Handles a participant-left event. It removes the user from the matching room's participant map
 * and reports that participant to the room listener. When the reason is ROOM_DELETED, it also
 * reports the room itself as disconnected.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParticipantLeaveTask implements Runnable {
    public final JsonResponse event;
    public final MilatroClient client;

    public ParticipantLeaveTask(JsonResponse event, MilatroClient client) {
        super();
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        this.event.parse();

        try {
            String roomId = this.event.getString("roomId");
            String reason = this.event.optString("reason");
            MilatroRoom room = this.client.rooms.get(roomId);
            if (room != null) {
                MilatroRoomListener listener = room.listener;
                // The user object is read only when the room is known, so an event for an unknown
                // room raises no error even if it has no user.
                JSONObject userObj = (JSONObject) this.event.getValue("user");
                String userId = userObj.getString("userId");
                // An unknown participant gets no participant callback.
                RemoteParticipant participant = room.remoteParticipantsMap.remove(userId);
                if (participant != null && listener != null) {
                    listener.onParticipantDisconnected(room, participant);
                }

                // The room callback runs after the participant callback and does not depend on
                // whether the participant was known.
                if (reason != null && reason.equals("ROOM_DELETED") && listener != null) {
                    listener.onDisconnected(room);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
