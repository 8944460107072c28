/*
 * Holds the connection state of a Milatro client and builds its requests. connect() resets the
 * static ServerList to the default server and builds a SocketConnectionThread, which uses TLS when
 * any SSL setting is present. It hands that thread to the socket handler and the heartbeat before
 * starting it. Every request takes an id from the shared counter in StatusListenerRegistry, and
 * its callback, or its status listener and message, is filed under that id for the reply handlers.
 * Push token changes are written to PrefsStore first and sent only while connected. The maps keyed
 * by request id, call id or room id are the state shared with the call and room code.
 */
package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.common.SocketAddress;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.network.tcpclient.MilatroCertificate;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClientSocketHandler;
import unnamed.HeartbeatThread;
import unnamed.JsonResponse;
import unnamed.MessageType;
import unnamed.PendingEvent;
import unnamed.PrefsStore;
import unnamed.PushRegistrar;
import unnamed.ReceiptSender;
import unnamed.ReconnectState;
import unnamed.ServerList;
import unnamed.SocketConnectionThread;
import unnamed.StatusListenerRegistry;

/**
 * The client of the Milatro server: it connects with an access token to the servers it is given,
 * keeps the connection, and holds what the requests and replies share.
 */
public class MilatroClient {
    public final Context context;
    /**
     * Runs the tasks of the received replies and pushes, one at a time.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public MilatroConnectionListener connectionListener;
    public ChangeEventListener changeEventListener;
    public LiveChatEventListener liveChatEventListener;

    public SocketConnectionThread socketConnection;
    public final ClientSocketHandler socketHandler;
    public final HeartbeatThread heartbeatThread;
    /**
     * True while the current connection is authenticated.
     */
    public volatile boolean connected;

    /** The access token. */
    public String accessToken;
    /** The device id. */
    public String deviceId = UUID.randomUUID().toString();
    /** The session id. */
    public String sessionId;
    /**
     * Set after the first successful authentication, so that later connections reuse the session id.
     */
    public boolean reuseSession;
    /** Reconnect attempts on the current server; from 2 on, the next server of the list is tried. */
    public int retryCount;
    /** The index of the current server in ServerList.servers, -1 for the default server. */
    public int serverIndex = -1;
    public List<MilatroCertificate> certificates;
    public boolean trustAll;
    public List<String> pinnedKeys;

    public String userId;
    public int projectId;
    public String clientIp;
    public final String sdkVersion = "1.1.8";

    /** requestId to the callback that waits for the reply. */
    public final Map<Integer, CallbackListener> callbacks = new ConcurrentHashMap<>();
    /** requestId to the message that a pending request is about. */
    public final Map<Integer, Message> pendingMessages = new ConcurrentHashMap<>();
    /** convId to the chat requests of a chat agent. */
    public final Map<String, ChatRequest> chatRequests = new ConcurrentHashMap<>();
    /** localDbId to a conversation being created. */
    public final Map<String, Conversation> pendingConversations = new ConcurrentHashMap<>();
    // One-to-one calls
    /** callId to the one-to-one calls of this client. */
    public final Map<String, MilatroCall> calls = new ConcurrentHashMap<>();
    /** requestId to the outgoing call that waits for its CALL_START reply. */
    public final Map<Integer, MilatroCall> callsByRequestId = new ConcurrentHashMap<>();
    /** callId to the incoming-call push, read again when the call is answered. */
    public final Map<String, JsonResponse> pendingRequests = new ConcurrentHashMap<>();
    /** callId + deviceId to the description of that device that the call cannot apply yet. */
    public final Map<String, PendingEvent> pendingOffers = new ConcurrentHashMap<>();
    /** callId + deviceId to the candidates of that device that the call cannot add yet. */
    public final Map<String, LinkedBlockingQueue<PendingEvent>> pendingCandidates = new ConcurrentHashMap<>();
    /** The address to which the stats of finished calls are posted; none are sent while it is null. */
    public static String statsUrl;

    /**
     * Keeps signalling data under its tag (callId + deviceId) until the call can apply it: the
     * latest description, and every candidate in order.
     */
    public final void addPendingEvent(String tag, PendingEvent event) {
        if (event.type.equalsIgnoreCase("sdp")) {
            pendingOffers.put(tag, event);
        } else {
            // The queue for a tag is created on its first candidate.
            // MediaPeer.addPendingCandidates later drains it in arrival order, looking it up under
            // callId + sessionToken, so the tag given here must be built the same way.
            LinkedBlockingQueue<PendingEvent> queue = pendingCandidates.get(tag);
            if (queue == null) {
                queue = new LinkedBlockingQueue<>();
                pendingCandidates.put(tag, queue);
            }
            queue.add(event);
        }
    }

    public MilatroClient(Context context) {
        // Uses the application context when there is one, and falls back to the given context only
        // when getApplicationContext() returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The socket handler and heartbeat are built once per client. Each connect() gives them
        // the new SocketConnectionThread.
        this.socketHandler = new ClientSocketHandler(this);
        this.heartbeatThread = new HeartbeatThread(this);
    }

    /**
     * The servers to connect to, tried in turn; the first is the default one.
     */
    public void setServerAddresses(List<SocketAddress> addresses) {
        // ServerList fields are static, so all MilatroClient instances share them, and the last
        // call wins. An empty list throws on get(0).
        ServerList.servers = addresses;
        ServerList.defaultServer = addresses.get(0);
    }

    /**
     * Trusts these certificates, or the system's trusted ones when none are given or trustAll is set,
     * and with pinned base64 keys also requires one of them in the server's chain; the server's name
     * is checked too. Any of the three makes the connection use TLS.
     */
    public void setSslSettings(List<MilatroCertificate> certificates, boolean trustAll, List<String> pinnedKeys) {
        this.certificates = certificates;
        this.trustAll = trustAll;
        this.pinnedKeys = pinnedKeys;
    }

    public void setConnectionListener(MilatroConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setChangeEventListener(ChangeEventListener changeEventListener) {
        this.changeEventListener = changeEventListener;
    }

    public void setLiveChatEventListener(LiveChatEventListener liveChatEventListener) {
        this.liveChatEventListener = liveChatEventListener;
    }

    /**
     * Connects to the default server and authenticates with the access token.
     */
    public void connect(String accessToken) {
        this.accessToken = accessToken;
        // Every connect starts at the default server with serverIndex -1 and retryCount 0,
        // whatever server a previous connection had failed over to. reuseSession is cleared so the
        // first authentication of this connect does not reuse an old session id.
        ServerList.reset();
        ServerList.currentServer = ServerList.defaultServer;
        serverIndex = -1;
        retryCount = 0;
        reuseSession = false;
        SocketAddress address = ServerList.currentServer;
        // Matches setSslSettings: an empty but non-null certificate list already counts as secure.
        // For example, certificates = empty list, trustAll = false and pinnedKeys = null still
        // gives TLS.
        boolean secure = certificates != null || trustAll || pinnedKeys != null;
        setSocketConnection(new SocketConnectionThread(new ReconnectState(this), address.getIp(), address.getPort(), secure, address.getSslAcceptedIP(), certificates, trustAll, pinnedKeys));
        // Both the handler and the heartbeat point at the new thread before start(), so neither
        // can act on an older connection once this one starts.
        socketHandler.setConnection(socketConnection);
        heartbeatThread.setConnection(socketConnection);
        socketConnection.start();
    }

    /**
     * Closes the connection; no reconnect follows.
     */
    public void disconnect() {
        if (socketConnection != null) {
            // The reconnect state is released before the socket closes, so the close that follows
            // does not lead to a reconnect. If connect() was never called, this does nothing.
            socketConnection.getReconnectState().release();
            socketConnection.closeConnection();
        }
    }

    // Push token

    /**
     * Registers the app's push token with the server: it is stored, and sent now if the client is
     * connected, else once it is.
     */
    public void registerPushToken(String token) {
        // The key includes the package name, so each app package keeps its own stored
        // registration. Its status starts as "pending".
        String packageName = context.getPackageName();
        JSONObject registration = new JSONObject();
        try {
            registration.put("status", "pending");
            registration.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getInstance is called only to prepare the static PrefsStore.editor used on the next
        // lines; its return value is not kept.
        PrefsStore.getInstance(context);
        PrefsStore.editor.putString("push_register_" + packageName, registration.toString());
        PrefsStore.editor.commit();
        if (connected) {
            // No callback is filed under this request id (null), so a reply to it finds nothing in
            // callbacks.
            PushRegistrar.register(nextRequestId(null), this, token, packageName);
        }
    }

    /**
     * Unregisters the app's push token for the current user: the request is stored, and sent now if
     * the client is connected, else once it is. A stored registration of this token is dropped.
     */
    public void unregisterPushToken(String token) {
        String packageName = context.getPackageName();
        PrefsStore.getInstance(context);
        try {
            // push_unregister holds a JSON array that grows by one {token, user_id, project_id}
            // entry per call, even for a token already in it. For example, two calls for the same
            // token leave two entries.
            String pushUnregister = PrefsStore.getString("push_unregister");
            JSONArray entries = pushUnregister == null ? new JSONArray() : new JSONArray(pushUnregister);
            JSONObject entry = new JSONObject();
            entry.put("token", token);
            // userId and projectId are whatever authentication set. Before any connection they are
            // null and 0, and org.json's put with a null value leaves the user_id key out.
            entry.put("user_id", userId);
            entry.put("project_id", projectId);
            entries.put(entry);
            PrefsStore.editor.putString("push_unregister", entries.toString());
            String pushRegister = PrefsStore.getString("push_register_" + packageName);
            // The stored registration is removed only if its token equals this one; a registration
            // of a different token stays. A malformed stored value throws JSONException after the
            // unregister entry was already put into the editor.
            if (pushRegister != null && token.equals(new JSONObject(pushRegister).optString("token"))) {
                PrefsStore.editor.remove("push_register_" + packageName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // commit runs outside the try, so everything put before an exception is still saved.
        PrefsStore.editor.commit();
        if (connected) {
            PushRegistrar.unregister(this, token, packageName, userId, projectId, nextRequestId(null));
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public String getUserId() {
        return userId;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Asks the server for one conversation; its reply updates the stored copy.
     */
    public void getConversationFromServer(String convId, CallbackListener<Conversation> callback) {
        // The reply to this request is matched to the callback through the requestId field, which
        // request() sets.
        JsonResponse request = request(MessageType.GET_CONVERSATION_INFO, nextRequestId(callback));
        request.put("convId", convId);
        socketHandler.send(request);
    }

    // Messaging

    /**
     * Loads the user's conversations; they are stored and come sorted, the newest first.
     */
    public void loadConversations(CallbackListener<List<Conversation>> callback) {
        socketHandler.send(request(MessageType.LOAD_CONVERSATIONS, nextRequestId(callback)));
    }

    /**
     * Gets the one-to-one conversation of the user with another user.
     */
    public void getConversationWithUser(String userId, CallbackListener<Conversation> callback) {
        JsonResponse request = request(MessageType.GET_CONVERSATION_WITH_USER, nextRequestId(callback));
        request.put("userId", userId);
        socketHandler.send(request);
    }

    /**
     * Creates a conversation of the user with these users. A distinct conversation that already
     * exists with the same users is returned instead.
     */
    public void createConversation(String name, List<String> userIds, boolean isGroup, boolean isDistinct, CallbackListener<Conversation> callback) {
        Conversation conversation = new Conversation();
        // A random localId is sent as localDbId and the Conversation is filed under it, so the
        // reply can be matched back to this object in pendingConversations.
        conversation.localId = UUID.randomUUID().toString();
        conversation.setName(name);
        pendingConversations.put(conversation.localId, conversation);
        JsonResponse request = request(MessageType.CREATE_CONVERSATION, nextRequestId(callback));
        request.put("localDbId", conversation.localId);
        request.put("name", name);
        request.put("participants", new JSONArray(userIds));
        request.put("isGroup", isGroup);
        request.put("distinct", isDistinct);
        socketHandler.send(request);
    }

    /**
     * Removes these users from a conversation; removing the user itself leaves it.
     */
    public void removeParticipants(String convId, List<String> userIds, CallbackListener<List<User>> callback) {
        JsonResponse request = request(MessageType.REMOVE_PARTICIPANTS, nextRequestId(callback));
        request.put("convId", convId);
        request.put("participants", new JSONArray(userIds));
        socketHandler.send(request);
    }

    /**
     * Loads the messages of a conversation and stores them; the newest received one is reported
     * as delivered.
     */
    public void loadMessages(String convId, CallbackListener<List<Message>> callback) {
        JsonResponse request = request(MessageType.LOAD_MESSAGES, nextRequestId(callback));
        request.put("convId", convId);
        socketHandler.send(request);
    }

    /**
     * Fetches the messages of all the user's conversations created after a time, and stores them.
     */
    public void fetchMessagesSince(long time, CallbackListener<List<Message>> callback) {
        JsonResponse request = request(MessageType.FETCH_MESSAGES, nextRequestId(callback));
        request.put("since", time);
        socketHandler.send(request);
    }

    /**
     * Searches the messages of the user's conversations for a text; the results are not stored.
     */
    public void searchMessages(String text, CallbackListener<List<Message>> callback) {
        JsonResponse request = request(MessageType.LOAD_MESSAGE_LIST, nextRequestId(callback));
        request.put("text", text);
        socketHandler.send(request);
    }

    /**
     * Deletes a message for every participant: the message is marked deleted, and the server's
     * acknowledgement stores it and refreshes its conversation.
     */
    public void deleteMessage(Message message, StatusListener listener) {
        // The flag is set on the caller's Message at once, before the server has acknowledged
        // anything.
        message.deleted = true;
        // This overload also files the message in pendingMessages under the request id, which is
        // how the acknowledgement handler finds the message to store.
        JsonResponse request = request(MessageType.MESSAGE_OPERATION, nextRequestId(listener, message));
        request.put("convId", message.getConversationId());
        request.put("msgId", message.getId());
        socketHandler.send(request);
    }

    /**
     * Reports that the user has seen the messages of a conversation up to this one.
     */
    public void markAsRead(Message message, StatusListener listener) {
        ReceiptSender.send(this, nextRequestId(listener, message), message, 2);
    }

    /**
     * Pins a message to its conversation, or unpins it.
     */
    public void pinMessage(Message message, boolean isPin, StatusListener listener) {
        JsonResponse request = request(MessageType.PIN_MESSAGE, nextRequestId(listener, message));
        request.put("convId", message.getConversationId());
        request.put("msgId", message.getId());
        request.put("isPin", isPin);
        socketHandler.send(request);
    }

    /**
     * Gets the number of the user's conversations with unread messages.
     */
    public void getTotalUnreadConversations(CallbackListener<Integer> callback) {
        socketHandler.send(request(MessageType.UNREAD_CONVERSATION_COUNT, nextRequestId(callback)));
    }

    /**
     * Gets the profiles of these users and stores them.
     */
    public void getUsersInfo(List<String> userIds, CallbackListener<List<User>> callback) {
        JsonResponse request = request(MessageType.GET_USERS, nextRequestId(callback));
        request.put("userIds", new JSONArray(userIds));
        socketHandler.send(request);
    }

    /**
     * Loads the pending chat requests of the user as a chat agent.
     */
    public void loadChatRequests(CallbackListener<List<ChatRequest>> callback) {
        socketHandler.send(request(MessageType.LOAD_CHAT_REQUESTS, nextRequestId(callback)));
    }

    /**
     * A new request id, with the callback filed under it.
     */
    private int nextRequestId(CallbackListener callback) {
        int requestId;
        // lastRequestId is a static counter that HangupTask also increments under the same lock,
        // so ids are unique across threads and instances. For example, if the last id was 41, this
        // request gets 42. Only the increment is locked; callbacks is a ConcurrentHashMap.
        synchronized (StatusListenerRegistry.lock) {
            requestId = ++StatusListenerRegistry.lastRequestId;
        }
        // Requests sent with a null callback get an id but no entry in callbacks.
        if (callback != null) {
            callbacks.put(requestId, callback);
        }
        return requestId;
    }

    /**
     * A new request id, with the listener and the message that the request is about filed under it.
     */
    private int nextRequestId(StatusListener listener, Message message) {
        int requestId = nextRequestId(null);
        if (listener != null) {
            // The message is filed even when listener is null, so every request made through this
            // overload leaves an entry in pendingMessages.
            StatusListenerRegistry.listeners.put(requestId, listener);
        }
        pendingMessages.put(requestId, message);
        return requestId;
    }

    private JsonResponse request(short type, int requestId) {
        // requestId is the only field that every request built here carries; each caller adds its
        // own fields afterwards.
        JsonResponse request = new JsonResponse(type);
        request.put("requestId", requestId);
        return request;
    }

    // Video rooms and room calls
    /** requestId to a room waiting for its join reply. */
    public static final Map<Integer, MilatroRoom> pendingRooms = new ConcurrentHashMap<>();
    /** roomId to a joined room. */
    public final Map<String, MilatroRoom> rooms = new ConcurrentHashMap<>();
    /** requestId to a track waiting for its publish reply. */
    public final Map<Integer, MilatroVideoTrack> pendingPublishTracks = new ConcurrentHashMap<>();
    /** requestId to a room call waiting for its make-call reply. */
    public final Map<Integer, MilatroCall2> pendingRoomCalls = new ConcurrentHashMap<>();
    /** callId to a room call. */
    public final Map<String, MilatroCall2> roomCalls = new ConcurrentHashMap<>();
    /** Starts the pcId of every track of this client. */
    public final String pcIdPrefix = UUID.randomUUID().toString();

    public final void setSocketConnection(SocketConnectionThread connection) {
        this.socketConnection = connection;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public final void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /** Marks the connection authenticated. */
    public final void markConnected() {
        connected = true;
    }

    /** Marks the connection not authenticated after a refused authentication. */
    public final void markNotConnected() {
        connected = false;
    }
}
