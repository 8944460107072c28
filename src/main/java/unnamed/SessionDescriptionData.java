/*
 * Immutable pair of SDP text and its type code; both fields are set only in the constructor.
 */
package unnamed;

/**
 * A local session description as it is sent to the other side of a call; type is 1 for an offer,
 * 2 for a provisional answer and 3 for an answer.
 */
public final class SessionDescriptionData {
    public final String sdp;
    public final int type;

    public SessionDescriptionData(String sdp, int type) {
        this.sdp = sdp;
        this.type = type;
    }
}
