/*
 * Moves the AUTHEN reply off the reading thread. handle wraps the message in a ClientConnector
 * together with this manager and the client, and queues it on client.executor.
 */
package unnamed;

import com.milatro.MilatroClient;

/**
 * Handles the reply to AUTHEN: ClientConnector sets up the authenticated connection on the
 * client's executor.
 */
public final class ConnectionManager extends MessageHandler {

    @Override
    public final void handle(JsonResponse message, MilatroClient client) {
        client.executor.execute(new ClientConnector(this, message, client));
    }

    /**
     * A chat agent's client loads its chat requests once authenticated; the reply
     * (ChatRequestsLoadTask) keeps them in client.chatRequests.
     */
    static void handleChatAgent(ConnectionManager connectionManager, MilatroClient client) {
        client.loadChatRequests(null);
    }
}
