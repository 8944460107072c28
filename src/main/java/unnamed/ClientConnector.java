/*
 * Processes the server's authentication reply. On result 0 it marks the client connected and
 * stores the user id, project id, ICE servers and client IP. It saves the user locally, tells the
 * socket handler the session is authenticated, replays stored push register and unregister
 * requests and call stats, and reports the connection. Result 15 with a change_to_server URI
 * closes the current socket and starts a new SocketConnectionThread to that server, wiring it into
 * the socket handler and heartbeat. Any other code marks the client not connected and maps the
 * code to an error message for the listener.
 */
package unnamed;

import android.content.Context;

import androidx.core.util.PatternsCompat;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.messaging.User;
import com.milatro.video.MilatroVideo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientConnector implements Runnable {
    public final ConnectionManager connectionManager;
    public final JsonResponse message;
    public final MilatroClient client;

    public ClientConnector(ConnectionManager connectionManager, JsonResponse message, MilatroClient client) {
        this.connectionManager = connectionManager;
        this.message = message;
        this.client = client;
    }

    @Override
    public final void run() {
        this.message.parse();
        MilatroConnectionListener milatroConnectionListener = this.client.connectionListener;
        try {
            // The field r carries the result code, and 0 means the token was accepted.
            int resultCode = this.message.getInt("r");
            if (resultCode == 0) {
                this.client.markConnected();
                JSONObject userInfo = new JSONObject();
                String userId = this.message.getString("userId");
                String displayName = this.message.optString("displayName");
                // An absent projectId is stored as 0.
                int projectId = this.message.getIntOrDefault("projectId", 0);
                int connectionId = this.message.getInt("connectionId");
                boolean chatAgent = this.message.getBoolean("chatAgent");
                userInfo.put("userId", userId);
                userInfo.put("connectionId", connectionId);
                // When the list is present it replaces the video ICE configuration with one entry
                // per server, each needing urls, username and credential.
                JSONArray iceServers = this.message.getJSONArray("ice_servers");
                if (iceServers != null) {
                    LinkedList<IceServerConfig> iceServerConfigs = new LinkedList<>();
                    for (int i = 0; i < iceServers.length(); i++) {
                        JSONObject iceServer = iceServers.getJSONObject(i);
                        iceServerConfigs.add(new IceServerConfig(iceServer.getString("urls"), iceServer.getString("username"), iceServer.getString("credential")));
                    }
                    MilatroVideo.setIceServers(iceServerConfigs);
                }
                this.client.setUserId(userId);
                this.client.setProjectId(projectId);
                // The user row is created if missing and updated otherwise, and a non-empty
                // displayName overrides the stored name in both cases.
                ChatDatabase database = ChatDatabase.getInstance(this.client.context);
                User user = database.getUser(userId);
                if (user == null) {
                    user = new User(userId);
                    if (!ClientUtils.isEmpty(displayName)) {
                        user.setName(displayName);
                    }
                    database.insertUser(user);
                } else {
                    if (!ClientUtils.isEmpty(displayName)) {
                        user.setName(displayName);
                    }
                    database.updateUser(user);
                }
                String clientIp = this.message.optString("clientIp");
                if (!ClientUtils.isEmpty(clientIp)) {
                    // setClientIp runs once per IP-address match, so when the string holds several
                    // addresses the last one found is kept.
                    Matcher matcher = PatternsCompat.IP_ADDRESS.matcher(clientIp);
                    while (matcher.find()) {
                        this.client.setClientIp(clientIp.substring(matcher.start(), matcher.end()));
                    }
                }
                ClientSocketHandler socketHandler = this.client.socketHandler;
                if (socketHandler != null) {
                    socketHandler.onAuthenticated();
                }
                Context context = this.client.context;
                String packageName = context.getPackageName();
                // The pending push registration is kept per package, as JSON with a status and
                // token.
                String registerKey = "push_register_" + packageName;
                PrefsStore.getInstance(context);
                String pushRegistration = PrefsStore.getString(registerKey);
                if (pushRegistration != null) {
                    try {
                        JSONObject registration = new JSONObject(pushRegistration);
                        String status = registration.getString("status");
                        // Any status other than "registered" causes registration to be sent again
                        // with the stored token.
                        if (status == null || !status.equals("registered")) {
                            String token = registration.getString("token");
                            int requestId;
                            // The request id is taken from the shared counter under its lock, as
                            // in the unregister loop below.
                            synchronized (StatusListenerRegistry.lock) {
                                requestId = StatusListenerRegistry.lastRequestId + 1;
                                StatusListenerRegistry.lastRequestId = requestId;
                            }
                            PushRegistrar.register(requestId, this.client, token, packageName);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                PrefsStore.getInstance(context);
                // push_unregister holds a JSON array of token, user_id and project_id entries,
                // each sent as its own unregister request with its own request id.
                String pushUnregister = PrefsStore.getString("push_unregister");
                if (pushUnregister != null) {
                    try {
                        JSONArray entries = new JSONArray(pushUnregister);
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject entry = entries.getJSONObject(i);
                            String token = entry.getString("token");
                            String entryUserId = entry.getString("user_id");
                            int entryProjectId = entry.getInt("project_id");
                            int requestId;
                            synchronized (StatusListenerRegistry.lock) {
                                StatusListenerRegistry.lastRequestId++;
                                requestId = StatusListenerRegistry.lastRequestId;
                            }
                            PushRegistrar.unregister(this.client, token, packageName, entryUserId, entryProjectId, requestId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // reuseSession separates the first successful login, reported with false, from
                // later re-authentications, reported with true.
                if (!this.client.reuseSession) {
                    this.client.reuseSession = true;
                    if (milatroConnectionListener != null) {
                        milatroConnectionListener.onConnectionConnected(this.client, false);
                    }
                    HeartbeatThread heartbeatThread = this.client.heartbeatThread;
                    // The heartbeat is started only on first login and only if it isn't already
                    // running.
                    if (!heartbeatThread.isRunning()) {
                        heartbeatThread.start();
                    }
                    // Chat-agent handling runs on every successful login, first or repeated.
                    if (chatAgent) {
                        ConnectionManager.handleChatAgent(this.connectionManager, this.client);
                    }
                } else {
                    if (milatroConnectionListener != null) {
                        milatroConnectionListener.onConnectionConnected(this.client, true);
                    }
                    if (chatAgent) {
                        ConnectionManager.handleChatAgent(this.connectionManager, this.client);
                    }
                }
                PrefsStore.getInstance(context);
                String stats = PrefsStore.getString("stats");
                if (stats != null && stats.length() > 0) {
                    JSONArray statsArray = new JSONArray(stats);
                    if (statsArray.length() > 0) {
                        for (int i = 0; i < statsArray.length(); i++) {
                            JSONObject statsEntry = statsArray.getJSONObject(i);
                            // Each stats entry is an object whose first key is the callId and
                            // whose value is that call's array of samples.
                            String callId = statsEntry.keys().next();
                            JSONArray samples = statsEntry.getJSONArray(callId);
                            if (samples != null && samples.length() > 0) {
                                // With 130 samples, sends happen at j=59 and j=119 with 60 samples
                                // each, then at j=129 with the last 10. A list of exactly 60 takes
                                // the single-send branch.
                                if (samples.length() > 60) {
                                    // Large stats lists are sent in chunks
                                    JSONArray chunk = new JSONArray();
                                    for (int j = 0; j < samples.length(); j++) {
                                        chunk.put(samples.getJSONObject(j));
                                        if ((j + 1) % 60 == 0 || j == samples.length() - 1) {
                                            ClientUtils.sendStats(context, this.client.userId, callId, this.client.sdkVersion, chunk);
                                            // A fresh array after each send keeps samples from
                                            // repeating across chunks.
                                            chunk = new JSONArray();
                                        }
                                    }
                                } else {
                                    ClientUtils.sendStats(context, this.client.userId, callId, this.client.sdkVersion, samples);
                                }
                            }
                        }
                    }
                }
            } else {
                // On any failure code the current socket is closed and its reconnect state
                // released before the code is handled.
                SocketConnectionThread oldConnection = this.client.socketConnection;
                if (oldConnection != null) {
                    ReconnectState oldState = oldConnection.getReconnectState();
                    if (oldState != null) {
                        oldState.release();
                    }
                    oldConnection.closeConnection();
                }
                // Code 15 with a change_to_server URI moves the client to another server. Without
                // one, the client is marked not connected, and the listener still gets the same
                // error afterwards.
                if (resultCode == 15) {
                    String serverUri = this.message.getStringOrDefault("change_to_server", "");
                    if (ClientUtils.isEmpty(serverUri)) {
                        this.client.markNotConnected();
                    } else {
                        // The given server becomes both default and current, and the server index
                        // and retry count are reset so retries start over from it.
                        ServerList.reset();
                        try {
                            URI uri = new URI(serverUri);
                            SocketAddress socketAddress = new SocketAddress(uri.getHost(), uri.getPort(), uri.getHost());
                            ServerList.defaultServer = socketAddress;
                            ServerList.currentServer = socketAddress;
                            this.client.serverIndex = -1;
                            this.client.retryCount = 0;
                            String ipv4Address = "";
                            String ipv6Address = "";
                            String serverIp = ServerList.currentServer.getIp();
                            String ip = serverIp;
                            try {
                                // The host is resolved, and the last IPv4 and last IPv6 address
                                // found are kept, while a failed lookup leaves both empty.
                                InetAddress[] allByName = InetAddress.getAllByName(serverIp);
                                if (allByName != null) {
                                    for (InetAddress inetAddress : allByName) {
                                        if (inetAddress != null) {
                                            if (inetAddress instanceof Inet4Address) {
                                                ipv4Address = inetAddress.getHostAddress();
                                            } else if (inetAddress instanceof Inet6Address) {
                                                ipv6Address = inetAddress.getHostAddress();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A short non-loopback local address is taken as a sign of IPv4 connectivity
                            boolean hasIpv4Interface = false;
                            try {
                                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                                if (networkInterfaces != null) {
                                    while (networkInterfaces.hasMoreElements()) {
                                        Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                                        if (inetAddresses != null) {
                                            while (inetAddresses.hasMoreElements()) {
                                                InetAddress inetAddress = inetAddresses.nextElement();
                                                String hostAddress = inetAddress.getHostAddress();
                                                if (hostAddress != null && !inetAddress.isLoopbackAddress() && hostAddress.length() < 17) {
                                                    hasIpv4Interface = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The IPv4 result is used when an IPv4-like local address exists.
                            // Otherwise the IPv6 result is used, and if the chosen family did not
                            // resolve the host string is used as is.
                            if (hasIpv4Interface) {
                                if (ipv4Address.length() > 0) {
                                    ip = ipv4Address;
                                }
                            } else if (ipv6Address.length() > 0) {
                                ip = ipv6Address;
                            }
                            ReconnectState reconnectState = new ReconnectState(this.client);
                            // isSecure is read from the connection still set on the client,
                            // because setSocketConnection replaces it only on the next line.
                            SocketConnectionThread socketConnection = new SocketConnectionThread(reconnectState, ip, ServerList.currentServer.getPort(), this.client.socketConnection.isSecure(), ServerList.currentServer.getSslAcceptedIP(), this.client.certificates, this.client.trustAll, this.client.pinnedKeys);
                            // The new connection is handed to the client, socket handler and
                            // heartbeat before it starts, so none of them keeps using the closed
                            // one.
                            this.client.setSocketConnection(socketConnection);
                            ClientSocketHandler socketHandler = this.client.socketHandler;
                            if (socketHandler != null) {
                                socketHandler.setConnection(socketConnection);
                            }
                            HeartbeatThread heartbeatThread = this.client.heartbeatThread;
                            if (heartbeatThread != null) {
                                heartbeatThread.setConnection(socketConnection);
                            }
                            try {
                                socketConnection.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    if (milatroConnectionListener == null) {
                        return;
                    }
                    // Code 15 is always reported to the listener, even when the switch to the new
                    // server was started.
                    milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "Current server is slave."));
                } else {
                    // All other failure codes mark the client not connected before the listener is
                    // told.
                    this.client.markNotConnected();
                    if (milatroConnectionListener == null) {
                        return;
                    }
                    if (resultCode == 1) {
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "Access token is missing."));
                    } else if (resultCode == 2) {
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "Access token can not be decoded."));
                    } else if (resultCode == 3) {
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "Access token format is invalid."));
                    } else if (resultCode == 4) {
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "HS256 must be used to generate the access token."));
                    } else if (resultCode == 5) {
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "API key is not found."));
                    } else if (resultCode == 6) {
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "Access token is expired or invalid."));
                        // Only code 6 also asks the listener for a new token, right after the
                        // error.
                        milatroConnectionListener.onRequestNewToken(this.client);
                    } else if (resultCode == 7) {
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "Access token payload is incorrect."));
                    } else if (resultCode == 8) {
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "Project is not found."));
                    } else if (resultCode == 10) {
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "Invalid signature."));
                    } else if (resultCode == 11) {
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "Account expired."));
                    } else if (resultCode == 12) {
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "Account deactivated."));
                    } else {
                        // Codes not listed above, including 9, get this generic message.
                        milatroConnectionListener.onConnectionError(this.client, new MilatroError(resultCode, "Authentication failed."));
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException anywhere above ends processing, so steps after the failing read
            // don't run.
            e.printStackTrace();
        }
    }
}
