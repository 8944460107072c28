/*
 * Drives a real MilatroClient under Robolectric against in-process MilatroServer instances on
 * loopback, one connection scenario per test. server() and client() record what they build, so
 * tearDown disconnects every client before stopping every server. Events turns each connection
 * callback into a queue entry, and tests poll those queues with the WAIT timeout, so a missing
 * callback shows up as a null instead of a hang. setUp empties the stored preferences first, so
 * push tokens or stats stored by one test can't reach the next.
 */
package com.milatro;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.network.tcpclient.MilatroCertificate;
import com.milatro.video.MilatroVideo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import milatro.server.MilatroServer;
import milatro.server.Tokens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ChatDatabase;
import unnamed.PrefsStore;
import unnamed.SocketConnectionThread;

/**
 * The connection jobs, each from MilatroClient's public calls through the server replacement back
 * to the connection listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Seconds allowed for any single event, used for queue polls and for the waitFor deadline.
     */
    static final long WAIT = 60;

    /** Records what reaches the connection listener. */
    static class Events implements MilatroConnectionListener {
        /**
         * One queue per callback kind, so a test can check the order within a kind and the absence
         * of a kind with isEmpty.
         */
        final BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> disconnected = new LinkedBlockingQueue<>();
        final BlockingQueue<MilatroError> errors = new LinkedBlockingQueue<>();
        final BlockingQueue<MilatroClient> newToken = new LinkedBlockingQueue<>();

        @Override
        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
            // Tests expect FALSE after a first connect and TRUE after a reconnect.
            connected.add(isReconnecting);
        }

        @Override
        public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
            disconnected.add(isReconnecting);
        }

        @Override
        public void onConnectionError(MilatroClient client, MilatroError error) {
            errors.add(error);
        }

        @Override
        public void onRequestNewToken(MilatroClient client) {
            newToken.add(client);
        }

        /**
         * Incoming calls are not exercised by these tests and are ignored.
         */
        @Override
        public void onIncomingCall(MilatroCall call) {
        }

        @Override
        public void onIncomingCall2(MilatroCall2 call) {
        }
    }

    /**
     * Everything built through server() and client() is kept here, so tearDown releases it even
     * after a test fails midway.
     */
    final List<MilatroServer> servers = new ArrayList<>();
    final List<MilatroClient> clients = new ArrayList<>();
    final Events events = new Events();
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        PrefsStore.getInstance(context);
        // Clearing and committing leaves every test with an empty preference store.
        PrefsStore.editor.clear().commit();
    }

    @After
    public void tearDown() throws IOException {
        // Clients go first, so stopping a server is not seen by a still-connected client as a
        // dropped connection to recover from.
        for (MilatroClient client : clients) {
            client.disconnect();
        }
        for (MilatroServer server : servers) {
            server.stop();
        }
    }

    MilatroServer server() throws IOException {
        MilatroServer server = new MilatroServer().start();
        servers.add(server);
        return server;
    }

    MilatroClient client(int... ports) {
        MilatroClient client = new MilatroClient(context);
        client.setConnectionListener(events);
        List<SocketAddress> addresses = new ArrayList<>();
        for (int port : ports) {
            addresses.add(new SocketAddress("127.0.0.1", port, "127.0.0.1"));
        }
        client.setServerAddresses(addresses);
        clients.add(client);
        return client;
    }

    /**
     * Polls every 50 ms until the condition holds or WAIT seconds pass, then asserts it once more,
     * so a condition that turns true right at the deadline still passes.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT * 1000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Binding to port 0 lets the OS pick two free loopback ports; both sockets close on leaving
     * the try, so nobody listens on the returned ports at that moment.
     */
    static int[] closedPorts() throws IOException {
        try (ServerSocket first = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
             ServerSocket second = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return new int[] {first.getLocalPort(), second.getLocalPort()};
        }
    }

    @Test
    public void connectKeepsTheUserAndTheServersSettings() throws Exception {
        MilatroServer server = server();
        server.users.put("alice", "Alice");
        server.projectId = 7;
        server.iceServers.put(new JSONObject().put("urls", "turn:127.0.0.1:3478").put("username", "u").put("credential", "c"));
        MilatroClient client = client(server.port());

        client.connect(server.tokens.mint("alice"));

        // This poll also waits for the connect to finish before the getters below are read.
        assertEquals(Boolean.FALSE, events.connected.poll(WAIT, SECONDS));
        assertTrue(client.isConnected());
        assertEquals("alice", client.getUserId());
        assertEquals(7, client.projectId);
        // The address the server saw the client connect from, here loopback.
        assertEquals("127.0.0.1", client.clientIp);
        assertEquals("Alice", ChatDatabase.getInstance(context).getUser("alice").getName());
        assertEquals("turn:127.0.0.1:3478", MilatroVideo.iceServers.get(0).urls);
    }

    @Test
    public void refusedTokensReportTheirCodeAndNoReconnectFollows() throws Exception {
        MilatroServer server = server();
        MilatroClient client = client(server.port());
        // Seconds since the epoch, the unit of the exp claims below; now minus 60 makes an expired
        // token.
        long now = System.currentTimeMillis() / 1000;
        Object[][] cases = {
            {"", 1, "Access token is missing."},
            {"not a token", 3, "Access token format is invalid."},
            {server.tokens.mint("HS512", new JSONObject().put("userId", "alice")), 4, "HS256 must be used to generate the access token."},
            {server.tokens.mint("HS256", new JSONObject().put("userId", "alice").put("exp", now - 60)), 6, "Access token is expired or invalid."},
            {server.tokens.mint("HS256", new JSONObject().put("exp", now + 60)), 7, "Access token payload is incorrect."},
            {new Tokens("another secret").mint("alice"), 10, "Invalid signature."},
        };
        // Each row is a token, the expected error code and the expected message, all tried on the
        // same client.
        for (Object[] refused : cases) {
            client.connect((String) refused[0]);

            MilatroError error = events.errors.poll(WAIT, SECONDS);
            assertEquals(refused[1], error.getCode());
            assertEquals(refused[2], error.getMessage());
            // Every refusal ends in a disconnect with FALSE, meaning no reconnect follows.
            assertEquals(Boolean.FALSE, events.disconnected.poll(WAIT, SECONDS));
        }
        // Exactly one of the six refusals asks the app for a new token.
        assertEquals(1, events.newToken.size());
        assertTrue(events.connected.isEmpty());
        assertFalse(client.isConnected());
    }

    @Test
    public void aSecondaryServerRedirectsToThePrimary() throws Exception {
        MilatroServer primary = server();
        MilatroServer secondary = server();
        // With changeToServer set, the secondary refuses with code 15 and names the primary; the
        // client must then connect there by itself.
        secondary.changeToServer = "tcp://127.0.0.1:" + primary.port();
        MilatroClient client = client(secondary.port());

        client.connect(primary.tokens.mint("alice"));

        MilatroError error = events.errors.poll(WAIT, SECONDS);
        assertEquals(15, error.getCode());
        assertEquals("Current server is slave.", error.getMessage());
        assertEquals(Boolean.FALSE, events.connected.poll(WAIT, SECONDS));
        assertEquals("alice", primary.authenticated.poll(WAIT, SECONDS));
        // The live socket points at the primary's port, not the configured secondary's.
        assertEquals(primary.port(), client.socketConnection.address.getPort());
    }

    @Test
    public void aClosedConnectionIsReopenedThenTheNextServerIsTried() throws Exception {
        MilatroServer first = server();
        MilatroServer second = server();
        // Both servers share one secret, so the same token authenticates on either.
        second.tokens = first.tokens;
        MilatroClient client = client(first.port(), second.port());
        client.connect(first.tokens.mint("alice"));
        assertEquals(Boolean.FALSE, events.connected.poll(WAIT, SECONDS));

        // While the first server still runs, a dropped connection is reopened on it: two
        // authentications there, the connect and the reconnect.
        first.dropConnections();
        assertEquals(Boolean.TRUE, events.disconnected.poll(WAIT, SECONDS));
        assertEquals(Boolean.TRUE, events.connected.poll(WAIT, SECONDS));
        assertEquals("alice", first.authenticated.poll(WAIT, SECONDS));
        assertEquals("alice", first.authenticated.poll(WAIT, SECONDS));

        // Once the first server is gone, the reconnect moves on to the next address in the list.
        first.stop();
        assertEquals(Boolean.TRUE, events.connected.poll(WAIT, SECONDS));
        assertEquals("alice", second.authenticated.poll(WAIT, SECONDS));
    }

    @Test
    public void failingEveryServerIsReportedOnce() throws Exception {
        // Nobody listens on either address, so every attempt fails.
        int[] ports = closedPorts();
        MilatroClient client = client(ports);
        // Not started yet; only its token secret is used, so the token becomes valid once it
        // listens on the second port.
        MilatroServer revived = new MilatroServer();
        client.connect(revived.tokens.mint("alice"));

        MilatroError error = events.errors.poll(WAIT, SECONDS);
        assertEquals(-100, error.getCode());
        // Starting the server on the second port lets a later retry succeed, so the client keeps
        // retrying after reporting the error.
        servers.add(revived.start(ports[1]));

        assertEquals(Boolean.FALSE, events.connected.poll(WAIT, SECONDS));
        // The retries before that success raise no second error, so the failure of the whole list
        // is reported once.
        assertTrue(events.errors.isEmpty());
    }

    @Test
    public void tlsConnectsOnlyToTheTrustedCertificateAndPinnedKey() throws Exception {
        KeyStore keyStore = MilatroServer.certificate();
        Certificate certificate = keyStore.getCertificate("server");
        // A certificate from a second keystore, used as the wrong trusted certificate and as the
        // wrong pin.
        Certificate otherCertificate = MilatroServer.certificate().getCertificate("server");
        MilatroServer server = new MilatroServer().useTls(keyStore, "secret".toCharArray()).start();
        servers.add(server);
        // A pin is the Base64 of the public key's encoded form.
        String pin = Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded());
        // Saved before any client is configured, for the comparison after the loop.
        HostnameVerifier appVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory appFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // trusted certificate, pinned keys, connects, trust all, the name the certificate must hold
        Object[][] cases = {
            {certificate, null, true, false, "127.0.0.1"},
            {otherCertificate, null, false, false, "127.0.0.1"},
            {certificate, List.of(pin), true, false, "127.0.0.1"},
            {certificate, List.of(Base64.getEncoder().encodeToString(otherCertificate.getPublicKey().getEncoded())), false, false, "127.0.0.1"},
            {certificate, List.of(pin), false, false, "localhost"},
            {otherCertificate, null, false, true, "127.0.0.1"},
        };
        // Rows in order: matching certificate; wrong certificate; right pin; wrong pin; right pin
        // but a name the certificate doesn't hold, which still fails; trust all with the wrong
        // certificate, which fails too.
        for (Object[] tls : cases) {
            Events caseEvents = new Events();
            // client() still sets the shared listener and default address, which the next lines
            // replace for this row.
            MilatroClient client = client(server.port());
            client.setServerAddresses(List.of(new SocketAddress("127.0.0.1", server.port(), (String) tls[4])));
            client.setConnectionListener(caseEvents);
            // SocketConnectionThread keeps the factory in a static field, so it is cleared before
            // each row applies its own settings.
            SocketConnectionThread.sslSocketFactory = null;
            ByteArrayInputStream trusted = new ByteArrayInputStream(((Certificate) tls[0]).getEncoded());
            client.setSslSettings(List.of(new MilatroCertificate(trusted)), (Boolean) tls[3], (List<String>) tls[1]);

            client.connect(server.tokens.mint("alice"));

            if ((Boolean) tls[2]) {
                assertEquals(Boolean.FALSE, caseEvents.connected.poll(WAIT, SECONDS));
                assertEquals("alice", server.authenticated.poll(WAIT, SECONDS));
            } else {
                // A rejected handshake appears as a disconnect with TRUE and never as a connect.
                assertEquals(Boolean.TRUE, caseEvents.disconnected.poll(WAIT, SECONDS));
                assertTrue(caseEvents.connected.isEmpty());
            }
            client.disconnect();
            // Waiting for the socket thread to end keeps one row's client from overlapping the
            // next.
            waitFor(() -> !client.socketConnection.isAlive());
        }
        // Every successful row consumed its authentication, so a leftover would mean a failing row
        // logged in.
        assertTrue(server.authenticated.isEmpty());
        // The app's own HTTPS connections keep their checks.
        assertSame(appVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(appFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void theHeartbeatKeepsTheConnectionAndReplacesADeadOne() throws Exception {
        MilatroServer server = server();
        MilatroClient client = client(server.port());
        // A short interval makes the five pings below arrive quickly.
        client.heartbeatThread.interval = 200;
        client.connect(server.tokens.mint("alice"));
        assertEquals(Boolean.FALSE, events.connected.poll(WAIT, SECONDS));

        waitFor(() -> server.pings.get() >= 5);
        // Answered pings keep the connection, so no disconnect was reported while waiting.
        assertTrue(events.disconnected.isEmpty());

        server.mute();
        // After mute() the client reports a disconnect and then reconnects, both with TRUE.
        assertEquals(Boolean.TRUE, events.disconnected.poll(WAIT, SECONDS));
        assertEquals(Boolean.TRUE, events.connected.poll(WAIT, SECONDS));
    }

    @Test
    public void pushTokensAreSentOnceConnectedAndKeptRegistered() throws Exception {
        MilatroServer server = server();
        MilatroClient client = client(server.port());
        // Pending registrations are stored under a key holding the package name; pending
        // unregistrations under push_unregister.
        String registerKey = "push_register_" + context.getPackageName();
        String token = server.tokens.mint("alice");
        client.connect(token);
        assertEquals(Boolean.FALSE, events.connected.poll(WAIT, SECONDS));
        client.disconnect();
        assertEquals(Boolean.FALSE, events.disconnected.poll(WAIT, SECONDS));

        // Both push calls are made while disconnected, so they must be stored and sent on the next
        // connect.
        client.registerPushToken("new-token");
        client.unregisterPushToken("old-token");
        // The new token is stored before any connection exists.
        assertEquals("new-token", new JSONObject(PrefsStore.getString(registerKey)).getString("token"));
        client.connect(token);

        JSONObject unregistration = server.unregistered.poll(WAIT, SECONDS);
        assertEquals("old-token", unregistration.getString("token"));
        assertEquals("alice", unregistration.getString("userId"));
        // Once the server accepts it, the stored registration gains a registered field and the
        // pending unregistrations shrink to an empty JSON array.
        waitFor(() -> PrefsStore.getString(registerKey).contains("\"registered\""));
        assertEquals("alice", server.pushTokens.get("new-token"));
        waitFor(() -> "[]".equals(PrefsStore.getString("push_unregister")));
    }

    @Test
    public void storedCallStatsAreUploadedInChunksAndDropped() throws Exception {
        MilatroServer server = server();
        MilatroClient.statsUrl = server.statsUrl();
        JSONArray samples = new JSONArray();
        // 130 samples for one call split into 60, 60 and 10, at most 60 per upload.
        for (int i = 0; i < 130; i++) {
            samples.put(new JSONObject().put("i", i));
        }
        // Stored stats are a JSON array of one-key objects, call id to its sample array.
        JSONArray stored = new JSONArray()
                .put(new JSONObject().put("call-1", samples))
                .put(new JSONObject().put("call-2", new JSONArray().put(new JSONObject().put("i", 0))));
        PrefsStore.editor.putString("stats", stored.toString()).commit();
        MilatroClient client = client(server.port());

        client.connect(server.tokens.mint("alice"));

        List<String> uploads = new ArrayList<>();
        // Four uploads: three for call-1 and one for call-2. Their order across calls isn't fixed,
        // so they are sorted before comparing.
        for (int i = 0; i < 4; i++) {
            JSONObject upload = server.stats.poll(WAIT, SECONDS);
            uploads.add(upload.getString("callId") + ":" + upload.getJSONArray("stats").length());
            assertEquals("alice", upload.getString("userId"));
            assertEquals(client.sdkVersion, upload.getString("sdkVersion"));
        }
        uploads.sort(null);
        // String order puts call-1:10 before call-1:60, since 1 sorts before 6.
        assertEquals(List.of("call-1:10", "call-1:60", "call-1:60", "call-2:1"), uploads);
        // Once uploaded, the stored list is emptied.
        waitFor(() -> "[]".equals(PrefsStore.getString("stats")));

        // A call's own upload goes out in the same chunks.
        MilatroCall call = new MilatroCall(client, "alice", "bob");
        call.callId = "call-3";
        call.statsArr = samples;
        call.uploadStats();
        // A single call's chunks are expected in sequence: 60, 60, then the remaining 10.
        for (int size : new int[] {60, 60, 10}) {
            assertEquals(size, server.stats.poll(WAIT, SECONDS).getJSONArray("stats").length());
        }
    }

    @Test
    public void aChatAgentLoadsItsChatRequests() throws Exception {
        MilatroServer server = server();
        // Listing the user as a chat agent makes the client load the stored requests after
        // connecting, with no call from the test.
        server.chatAgents.add("agent");
        server.chatRequests.put("agent", new JSONArray().put(new JSONObject()
                .put("convId", "conv-1").put("customerId", "carol").put("customerName", "Carol").put("type", "transfer")));
        MilatroClient client = client(server.port());

        client.connect(server.tokens.mint("agent"));

        assertEquals(Boolean.FALSE, events.connected.poll(WAIT, SECONDS));
        // The requests arrive after the connect event, so the test waits for them.
        waitFor(() -> client.chatRequests.containsKey("conv-1"));
        assertEquals("Carol", client.chatRequests.get("conv-1").customerName);
    }

    @Test
    public void disconnectClosesTheSocketWithoutReconnecting() throws Exception {
        MilatroServer server = server();
        MilatroClient client = client(server.port());
        client.connect(server.tokens.mint("alice"));
        assertEquals(Boolean.FALSE, events.connected.poll(WAIT, SECONDS));

        client.disconnect();

        // A requested disconnect reports FALSE: no reconnect follows.
        assertEquals(Boolean.FALSE, events.disconnected.poll(WAIT, SECONDS));
        assertFalse(client.isConnected());
        waitFor(server.sessions::isEmpty);
        // Exactly one authentication happened, the connect; nothing reconnected after the
        // disconnect.
        assertNotNull(server.authenticated.poll());
        assertTrue(server.authenticated.isEmpty());
    }

    @Test
    public void disconnectHoldsRightAfterConnectAndDuringTheBackoff() throws Exception {
        MilatroServer server = server();
        MilatroClient client = client(server.port());
        String token = server.tokens.mint("alice");
        client.connect(token);
        // Disconnecting before authentication finishes must yield a disconnect event and no
        // connect at all.
        client.disconnect();
        assertEquals(Boolean.FALSE, events.disconnected.poll(WAIT, SECONDS));
        assertTrue(events.connected.isEmpty());

        client.connect(token);
        assertEquals(Boolean.FALSE, events.connected.poll(WAIT, SECONDS));
        // Calls disconnect from inside the disconnect callback, when the client would otherwise
        // back off and reconnect.
        Events dropped = new Events() {
            @Override
            public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
                client.disconnect();
                super.onConnectionDisconnected(client, isReconnecting);
            }
        };
        client.setConnectionListener(dropped);
        server.dropConnections();

        assertEquals(Boolean.TRUE, dropped.disconnected.poll(WAIT, SECONDS));
        // The socket thread ends and no connect follows, so the disconnect stopped the pending
        // reconnect.
        waitFor(() -> !client.socketConnection.isAlive());
        assertTrue(dropped.connected.isEmpty());
    }
}
