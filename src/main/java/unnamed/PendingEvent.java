/*
 * An immutable pair of a type tag and its text, both set once in the constructor.
 */
package unnamed;

/**
 * Signalling data of a call ("sdp" or "candidate", with its JSON text) kept until the call can
 * apply it.
 */
public final class PendingEvent {
    public final String type;
    public final String data;

    public PendingEvent(String type, String data) {
        this.type = type;
        this.data = data;
    }
}
