// Stand-in for the tests: org.webrtc's RtpReceiver (native in the real library): the remote track
// that a peer connection receives.
package org.webrtc;

/**
 * Handed to PeerConnection.Observer.onAddTrack for each remote track.
 */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
