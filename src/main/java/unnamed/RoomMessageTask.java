/*
 * Runs on client.executor for a room message push. It parses the event, reads roomId, userId and
 * msg, looks the room up in client.rooms and calls the room listener's onMessage.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers a message that a member sent to the room, with the member who sent it.
 */
public final class RoomMessageTask implements Runnable {
    public final JsonResponse event;
    public final MilatroClient client;

    public RoomMessageTask(JsonResponse event, MilatroClient client) {
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        event.parse();
        try {
            // A missing roomId or userId throws JSONException, which is printed, and the message
            // is not delivered.
            String roomId = event.getString("roomId");
            String userId = event.getString("userId");
            JSONObject message = (JSONObject) event.getValue("msg");
            MilatroRoom room = client.rooms.get(roomId);
            if (room != null && room.listener != null) {
                // The sender passed is null when userId is not in remoteParticipantsMap.
                room.listener.onMessage(room, message, room.remoteParticipantsMap.get(userId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
