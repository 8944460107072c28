/*
 * Observer shared by a track's offer and answer steps; the local flag decides whether a created
 * description is applied and sent, and every failure is logged with the track's pcId.
 */
package unnamed;

import android.util.Log;

import com.milatro.video.MilatroVideoTrack;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Follows the descriptions of a track's peer connection. For the local offer (local true) it sets
 * the created offer as local description and sends it to the server; for the server's answer it
 * only reports a failure.
 */
public final class TrackSdpObserver implements SdpObserver {
    public final MilatroVideoTrack track;
    public final boolean local;

    public TrackSdpObserver(MilatroVideoTrack track, boolean local) {
        this.track = track;
        this.local = local;
    }

    @Override
    public final void onCreateSuccess(SessionDescription description) {
        // A track without a peer connection drops the created offer.
        if (local && track.peerConnection != null) {
            // This observer is passed again, so the outcome of setting the description arrives at
            // onSetSuccess or onSetFailure here.
            track.peerConnection.setLocalDescription(this, description);
            // The offer is sent right after setLocalDescription is called, without waiting for
            // onSetSuccess.
            track.sendOffer(description);
        }
    }

    @Override
    public final void onSetSuccess() {
    }

    @Override
    public final void onCreateFailure(String error) {
        // create: and set: in the log tell which step failed.
        Log.e("TrackSdpObserver", track.pcId + " create: " + error);
    }

    @Override
    public final void onSetFailure(String error) {
        Log.e("TrackSdpObserver", track.pcId + " set: " + error);
    }
}
