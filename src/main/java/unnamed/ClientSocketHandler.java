/*
 * Queues or forwards the outgoing messages of one client. send checks client.connected and either
 * holds a non-AUTHEN message in a list or passes it to the current SocketConnectionThread, and
 * onAuthenticated then sends that list in order.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the client's requests on its current connection. Until the connection is authenticated only
 * AUTHEN goes out; other requests wait and are sent once onAuthenticated is called.
 */
public final class ClientSocketHandler {
    public final MilatroClient client;
    public SocketConnectionThread connection;
    private final List<JsonResponse> waiting = new ArrayList<>();

    public ClientSocketHandler(MilatroClient client) {
        this.client = client;
    }

    public final void setConnection(SocketConnectionThread connection) {
        this.connection = connection;
    }

    public final synchronized void send(JsonResponse message) {
        // AUTHEN skips the list because it is what makes the client connected. A message that
        // passes this check while no connection is set is not sent at all.
        if (!client.connected && message.messageType != MessageType.AUTHEN) {
            waiting.add(message);
        } else if (connection != null) {
            connection.sendMessage(message);
        }
    }

    public final synchronized void onAuthenticated() {
        for (JsonResponse message : waiting) {
            connection.sendMessage(message);
        }
        waiting.clear();
    }
}
