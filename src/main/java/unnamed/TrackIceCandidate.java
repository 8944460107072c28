/*
 * Immutable holder of the three values WebRTC uses to describe a candidate: media id, m-line index
 * and the candidate line.
 */
package unnamed;

/**
 * An ICE candidate of the server's end of a track's peer connection.
 */
public final class TrackIceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public TrackIceCandidate(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
