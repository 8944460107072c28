/*
 * An immutable holder of one candidate's media id, m-line index and candidate line.
 */
package unnamed;

/**
 * A local ICE candidate as it is sent to the other side of a call.
 */
public final class IceCandidateData {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String candidate;

    public IceCandidateData(String sdpMid, int sdpMLineIndex, String candidate) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.candidate = candidate;
    }
}
