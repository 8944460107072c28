// Stand-in for the tests: org.webrtc's RtpSender (native in the real library): the local track
// that one transceiver of a peer connection sends.
package org.webrtc;

/**
 * Returned by PeerConnection.addTrack.
 */
public class RtpSender {
    final MediaStreamTrack track;

    RtpSender(MediaStreamTrack track) {
        this.track = track;
    }
}
