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
    private volatile boolean running;

    public HeartbeatThread(MilatroClient client) {
        super("heartbeat-thread");
        setDaemon(true);
        this.client = client;
    }

    public final void setConnection(SocketConnectionThread connection) {
        this.connection = connection;
    }

    public final boolean isRunning() {
        return running;
    }

    @Override
    public final synchronized void start() {
        running = true;
        super.start();
    }

    public final void quit() {
        running = false;
        interrupt();
    }

    @Override
    public final void run() {
        while (running) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                continue;
            }
            SocketConnectionThread current = connection;
            if (current == null || !client.connected) {
                continue;
            }
            if (System.currentTimeMillis() - current.last_activity > 2 * interval) {
                current.closeConnection();
            } else {
                JsonResponse ping = new JsonResponse(MessageType.PING);
                synchronized (StatusListenerRegistry.lock) {
                    ping.put("requestId", ++StatusListenerRegistry.lastRequestId);
                }
                client.socketHandler.send(ping);
            }
        }
    }
}
