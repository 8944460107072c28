/*
 * Keeps a connection alive and detects a silent one. run sleeps interval milliseconds, then either
 * closes the current connection when its lastActivity is too old or sends a PING through
 * client.socketHandler. The loop ends only on interrupt.
 */
package unnamed;

import com.milatro.MilatroClient;

/**
 * Sends a PING on the current connection every interval while the client is connected. A
 * connection that has received nothing for two intervals is closed, so that the connection thread
 * reconnects.
 */
public final class HeartbeatThread extends Thread {
    public final MilatroClient client;
    public SocketConnectionThread connection;
    public long interval = 30000;

    public HeartbeatThread(MilatroClient client) {
        super("heartbeat-thread");
        // As a daemon, this thread does not keep the process alive.
        setDaemon(true);
        this.client = client;
    }

    public final void setConnection(SocketConnectionThread connection) {
        this.connection = connection;
    }

    public final boolean isRunning() {
        return isAlive();
    }

    @Override
    public final void run() {
        while (true) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            // Reading the field once keeps the age check and the close or ping on the same
            // connection even if setConnection swaps it meanwhile.
            SocketConnectionThread current = connection;
            if (current == null || !client.connected) {
                continue;
            }
            // With the 30000 ms default, a connection that has read no complete frame for more
            // than 60000 ms is closed. ReconnectState.handleData updates lastActivity.
            if (System.currentTimeMillis() - current.lastActivity > 2 * interval) {
                current.closeConnection();
            } else {
                JsonResponse ping = new JsonResponse(MessageType.PING);
                // The shared lock keeps this id distinct from other ids taken from lastRequestId.
                synchronized (StatusListenerRegistry.lock) {
                    ping.put("requestId", ++StatusListenerRegistry.lastRequestId);
                }
                client.socketHandler.send(ping);
            }
        }
    }
}
