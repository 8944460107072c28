/*
 * Status listener for a subscription request whose success needs no action here; a failure is
 * written to the Android log as code and message.
 */
package unnamed;

import android.util.Log;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

/**
 * The outcome of a room call's subscription to a remote track; the track's listener reports its
 * media, so only a failure is logged.
 */
public final class SubscribeCallback extends StatusListener {
    @Override
    public final void onSuccess() {
    }

    @Override
    public final void onError(MilatroError error) {
        Log.e("SubscribeCallback", error.getCode() + " " + error.getMessage());
    }
}
