/*
 * Handles a participant-joined event. It creates a RemoteParticipant for the user named in the
 * event, records it in the matching room's participant map, and notifies the room listener.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

public final class ParticipantJoinTask implements Runnable {
    public final JsonResponse event;
    public final MilatroClient client;

    public ParticipantJoinTask(JsonResponse event, MilatroClient client) {
        super();
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        this.event.parse();

        try {
            String roomId = this.event.getString("roomId");
            JSONObject userObj = (JSONObject) this.event.getValue("user");
            String userId = userObj.getString("userId");
            RemoteParticipant participant = new RemoteParticipant(userId);

            // An event for a room this client does not hold is dropped after parsing.
            MilatroRoom room = this.client.rooms.get(roomId);

            if (room != null) {
                // An existing entry with the same userId is replaced by the new participant
                // object.
                room.remoteParticipantsMap.put(userId, participant);
                MilatroRoomListener listener = room.listener;
                if (listener != null) {
                    listener.onParticipantConnected(room, participant);
                }
            }
        } catch (JSONException ex) {
            // A missing roomId, user or userId ends the task with only a printed trace.
            ex.printStackTrace();
        }
    }
}
