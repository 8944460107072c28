/*
 * Video track callback that forwards media availability to a room call's listener as
 * onRemoteStream of the stored call, whichever track reported it.
 */
package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideoTrack;

/**
 * Tells a room call's listener that the media of a subscribed remote track flows.
 */
public final class TrackListener implements MilatroVideoTrack.Listener {
    public final MilatroCall2 call;
    public final MilatroCall2.MilatroCallListener listener;

    public TrackListener(MilatroCall2 call, MilatroVideoTrack track, MilatroCall2.MilatroCallListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public final void onMediaAvailable(MilatroVideoTrack videoTrack) {
        // A null listener makes the callback do nothing.
        if (listener != null) {
            listener.onRemoteStream(call);
        }
    }
}
