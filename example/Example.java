/*
 * Runs a Robolectric test against a local MilatroServer. It registers a user and an ICE server on
 * the server and points a MilatroClient at the server's host and port. It then connects with a
 * token the server mints and blocks on a latch that onConnectionConnected releases. After the
 * connection is up, it prints what the server recorded, disconnects the client and stops the
 * server.
 */
import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import milatro.server.MilatroServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: starts the server replacement, connects a client with a token it mints, and prints
 * what the connection brings back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        MilatroServer server = new MilatroServer().start();
        server.users.put("alice", "Alice");
        server.iceServers.put(new JSONObject().put("urls", "turn:127.0.0.1:3478").put("username", "alice").put("credential", "secret"));
        System.out.println("Server replacement on " + server.host() + ":" + server.port());

        Context context = RuntimeEnvironment.getApplication();
        MilatroClient client = new MilatroClient(context);
        // The server's host is passed as the third SocketAddress argument too. No SSL settings are
        // set, so connect() opens a plain connection.
        client.setServerAddresses(List.of(new SocketAddress(server.host(), server.port(), server.host())));
        // A count of 1 means the first countDown in onConnectionConnected releases await. Later
        // calls, for example on a reconnect, leave the count at 0 and change nothing.
        CountDownLatch connected = new CountDownLatch(1);
        client.setConnectionListener(new MilatroConnectionListener() {
            @Override
            public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
                System.out.println("Connected as " + client.getUserId() + " (project " + client.projectId + ", client IP " + client.clientIp + ")");
                connected.countDown();
            }

            @Override
            public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
                System.out.println("Disconnected, reconnecting: " + isReconnecting);
            }

            @Override
            public void onConnectionError(MilatroClient client, MilatroError error) {
                System.out.println("Error " + error.getCode() + ": " + error.getMessage());
            }

            @Override
            public void onRequestNewToken(MilatroClient client) {
                System.out.println("A new access token is needed");
            }

            @Override
            public void onIncomingCall(MilatroCall call) {
            }

            @Override
            public void onIncomingCall2(MilatroCall2 call) {
            }
        });

        // The token comes from the server's own tokens.mint for the user id registered above.
        // connect() stores it as accessToken before starting the socket thread.
        client.connect(server.tokens.mint("alice"));
        // await returns false if 60 seconds pass without onConnectionConnected, and the
        // AssertionError then fails the test.
        if (!connected.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("not connected");
        }
        System.out.println("Server authenticated: " + server.authenticated.poll());
        // The client is disconnected before the server stops, so the close is the client's own and
        // no reconnect follows.
        client.disconnect();
        server.stop();
    }
}
