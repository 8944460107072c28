/*
 * Reports the outcome of sending a room's audio/video track state. When r is 0 the request
 * succeeds only if the client holds a room under the reply's roomId; otherwise the StatusListener
 * registered under requestId gets an error. The listener comes from the static
 * StatusListenerRegistry, not from client.callbacks. A non-zero r forwards the reply's msg, or a
 * fixed text, as the error.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;

public final class RoomMediaStateTask implements Runnable {

    public final JsonResponse payload;
    public final MilatroClient client;

    public RoomMediaStateTask(JsonResponse payload, MilatroClient client) {
        this.payload = payload;
        this.client = client;
    }

    @Override
    public final void run() {
        payload.parse();
        // Declared outside the try so the catch block can still report to it; it stays null if the
        // reply fails before the lookup.
        StatusListener listener = null;
        try {
            int r = payload.getInt("r");
            int requestId = payload.getInt("requestId");
            listener = StatusListenerRegistry.listeners.get(requestId);

            if (r == 0) {

                String roomId = payload.getString("roomId");

                // The room is only checked for presence and is not otherwise used.
                MilatroRoom room = client.rooms.get(roomId);

                // An unknown roomId fails the request.
                if (room == null) {
                    CallbackUtil.sendError(-1, "Failed to send audio/video state of video track", listener);
                    return;
                }

                if (listener != null) {
                    listener.onSuccess();
                }

            } else {
                if (listener != null) {
                    // The fixed text is used when the reply has no msg field.
                    String msg = payload.getStringOrDefault("msg", "Failed to send audio/video state of video track");
                    listener.onError(new MilatroError(r, msg));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply missing a field fails the request.
            CallbackUtil.sendError(-1, "Failed to send audio/video state of video track", listener);
        }

    }
}
