/*
 * The server replacement, for the tests and the example only: the Milatro messaging and calling
 * server cannot be had, so this small server stands in for it, written from the SDK's own
 * messages. It listens on loopback (port 0 by default, optionally with TLS), speaks the SDK's
 * frames (MAGIC, int length, short type, UTF-8 JSON) with its MessageType and JsonResponse,
 * checks HS256 access tokens against its own secret, and answers each request from the state it
 * holds in memory, through a dispatch by message type. A stats endpoint (HTTP on loopback) takes
 * the uploaded call stats.
 */
package milatro.server;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.JsonResponse;
import unnamed.MessageType;

public class MilatroServer {
    /** Answers one request of a connected client. */
    public interface Handler {
        void handle(Session session, JsonResponse request) throws Exception;
    }

    /** One client connection. */
    public final class Session extends Thread {
        public final Socket socket;
        /** The authenticated user, null before AUTHEN succeeds. */
        public volatile String userId;
        /** A muted session reads frames and answers none of them, as a dead server would. */
        public volatile boolean muted;
        private final DataOutputStream out;

        Session(Socket socket) throws IOException {
            super("server-session");
            setDaemon(true);
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] magic = new byte[2];
                    in.readFully(magic);
                    int length = in.readInt();
                    JsonResponse request = new JsonResponse(in.readShort());
                    request.content = new byte[length];
                    request.length = length;
                    in.readFully(request.content);
                    request.parse();
                    Handler handler = handlers.get(request.messageType);
                    if (!muted && handler != null && (userId != null || request.messageType == MessageType.AUTHEN)) {
                        handler.handle(this, request);
                    }
                }
            } catch (Exception e) {
                // The client closed the connection, or the server stopped.
            } finally {
                close();
                sessions.remove(this);
            }
        }

        /** Sends a reply of the request's type that echoes its requestId. */
        public void reply(JsonResponse request, int r, Object... keysAndValues) throws IOException {
            JsonResponse reply = new JsonResponse(request.messageType);
            reply.put("r", r);
            reply.put("requestId", request.data.opt("requestId"));
            for (int i = 0; i < keysAndValues.length; i += 2) {
                reply.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            send(reply);
        }

        public synchronized void send(JsonResponse message) throws IOException {
            byte[] content = message.data.toString().getBytes(StandardCharsets.UTF_8);
            out.write(JsonResponse.MAGIC);
            out.writeInt(content.length);
            out.writeShort(message.messageType);
            out.write(content);
            out.flush();
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    public final Map<Short, Handler> handlers = new ConcurrentHashMap<>();
    public final List<Session> sessions = new CopyOnWriteArrayList<>();
    public final Rooms rooms = new Rooms(this);
    public Tokens tokens = new Tokens("milatro-server-secret-" + System.nanoTime());

    /** Display names by userId. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    public int projectId = 1;
    public final Set<String> chatAgents = ConcurrentHashMap.newKeySet();
    /** The chat requests waiting for each agent. */
    public final Map<String, JSONArray> chatRequests = new ConcurrentHashMap<>();
    /** The conversations, their participants and messages, and the answers to the messaging requests. */
    public final Messaging messaging = new Messaging(this);
    public JSONArray iceServers = new JSONArray();
    /** Set on a secondary server: AUTHEN is answered 15 with this address as change_to_server. */
    public String changeToServer;

    /** Everything received that a test or the example looks at. */
    public final BlockingQueue<String> authenticated = new LinkedBlockingQueue<>();
    public final AtomicInteger pings = new AtomicInteger();
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    public final BlockingQueue<JSONObject> unregistered = new LinkedBlockingQueue<>();
    public final BlockingQueue<JSONObject> stats = new LinkedBlockingQueue<>();
    public final Calls calls;

    private final AtomicInteger connectionIds = new AtomicInteger();
    private SSLContext sslContext;
    private ServerSocket serverSocket;
    private HttpServer statsServer;

    public MilatroServer() {
        handlers.put(MessageType.AUTHEN, this::authen);
        handlers.put(MessageType.PING, (session, request) -> {
            pings.incrementAndGet();
            session.reply(request, 0);
        });
        handlers.put(MessageType.PUSH_REGISTER, (session, request) -> {
            pushTokens.put(request.getString("token"), session.userId);
            session.reply(request, 0);
        });
        handlers.put(MessageType.PUSH_UNREGISTER, (session, request) -> {
            pushTokens.remove(request.getString("token"));
            unregistered.add(request.data);
            session.reply(request, 0);
        });
        handlers.put(MessageType.LOAD_CHAT_REQUESTS, (session, request) -> {
            JSONArray waiting = chatRequests.get(session.userId);
            session.reply(request, 0, "chatRequests", waiting == null ? new JSONArray() : waiting);
        });
        calls = new Calls(this);
    }

    /** Listens with TLS on the key and certificate of the key store's entry. */
    public MilatroServer useTls(KeyStore keyStore, char[] password) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        return this;
    }

    /**
     * A key store for a TLS server, made by the JDK's keytool: a new RSA key and a self-signed
     * certificate for 127.0.0.1 under the alias "server", with the password "secret".
     */
    public static KeyStore certificate() throws Exception {
        String file = Files.createTempDirectory("milatro-server") + "/server.p12";
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-keystore", file, "-storetype", "PKCS12", "-storepass", "secret").redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, "secret".toCharArray());
        }
        return keyStore;
    }

    public MilatroServer start() throws IOException {
        return start(0);
    }

    /** Listens on the loopback port (0: any free one) and serves stats uploads. */
    public MilatroServer start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = sslContext != null ? sslContext.getServerSocketFactory().createServerSocket() : new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(loopback, port));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Session session = new Session(serverSocket.accept());
                    sessions.add(session);
                    session.start();
                } catch (IOException e) {
                    // Stopped.
                }
            }
        }, "server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        statsServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        statsServer.createContext("/stats", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                stats.add(new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
                exchange.sendResponseHeaders(200, -1);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        statsServer.start();
        return this;
    }

    public String host() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public String statsUrl() {
        return "http://" + host() + ":" + statsServer.getAddress().getPort() + "/stats";
    }

    /** Closes every client connection; the server keeps listening. */
    public void dropConnections() {
        for (Session session : sessions) {
            session.close();
        }
    }

    /** Stops answering on the open connections, as a server that hangs. */
    public void mute() {
        for (Session session : sessions) {
            session.muted = true;
        }
    }

    public void stop() throws IOException {
        serverSocket.close();
        statsServer.stop(0);
        dropConnections();
    }

    private void authen(Session session, JsonResponse request) throws IOException {
        if (changeToServer != null) {
            session.reply(request, 15, "change_to_server", changeToServer);
            return;
        }
        Tokens.Result result = tokens.check(request.data.optString("accesstoken"));
        if (result.code != 0) {
            session.reply(request, result.code);
            return;
        }
        session.userId = result.userId;
        session.reply(request, 0, "userId", result.userId, "displayName", users.getOrDefault(result.userId, ""),
                "projectId", projectId, "connectionId", connectionIds.incrementAndGet(),
                "chatAgent", chatAgents.contains(result.userId), "ice_servers", iceServers,
                "clientIp", String.valueOf(session.socket.getInetAddress()));
        authenticated.add(result.userId);
    }

    /**
     * A standalone run: listens on the port given (or any free one) and prints the address, the
     * stats URL and an access token for user1.
     */
    public static void main(String[] args) throws Exception {
        MilatroServer server = new MilatroServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Listening on " + server.host() + ":" + server.port() + ", stats on " + server.statsUrl());
        System.out.println("Access token for user1: " + server.tokens.mint("user1"));
        Thread.currentThread().join();
    }
}
