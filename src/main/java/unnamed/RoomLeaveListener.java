/*
 * Callback for a room leave request. onSuccess is empty, and onError writes the error's code and
 * message at error level under the tag RoomLeaveListener.
 */
package unnamed;

import android.util.Log;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * The outcome of leaving the room of an ended call; the call is cleaned up either way, so only a
 * failure is logged.
 */
public final class RoomLeaveListener extends StatusListener {
    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onError(MilatroError error) {
        Log.e("RoomLeaveListener", error.getCode() + " " + error.getMessage());
    }
}
