/*
 * A TLS handshake callback that prints the negotiated cipher suite to standard output; it changes
 * no state and does not affect the connection.
 */
package unnamed;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Logs the cipher suite of a completed TLS handshake.
 */
public final class HandshakeListener implements HandshakeCompletedListener {
    @Override
    public final void handshakeCompleted(HandshakeCompletedEvent event) {
        System.out.println("TLS handshake completed: " + event.getCipherSuite());
    }
}
