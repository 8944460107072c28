/*
 * The messaging part of the server replacement, for the tests and the example only: it holds the
 * users' profiles, the conversations with their participants and messages in memory, answers the
 * SDK's messaging requests from them, and pushes live-chat transfers to chat agents. A test may add
 * conversations and messages directly, as another party would.
 */
package milatro.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonResponse;
import unnamed.MessageType;

public class Messaging {
    /** The message types as the SDK numbers them (Message.Type's order). */
    public static final int TEXT = 0;
    public static final int CREATE = 9;

    /** A participant of a conversation, with the sequence numbers it has received and seen. */
    public static final class Participant {
        public final String role;
        public long received;
        public long seen;

        Participant(String role) {
            this.role = role;
        }
    }

    public static final class Conversation {
        public String convId;
        public String localDbId = "";
        public String name;
        public String creator;
        public boolean isGroup;
        public boolean distinct;
        public long created;
        public long lastUpdate;
        public String pinMsgId = "";
        public int channelType;
        public final Map<String, Participant> participants = new LinkedHashMap<>();
        /** The messages in sequence order, as the server sends them; deleted ones carry deletedStatus 1. */
        public final List<JSONObject> messages = new ArrayList<>();
    }

    private final MilatroServer server;
    /** The profiles that GET_USERS sends (displayName, avatarUrl, email, phone, ...) by userId. */
    public final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    public final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private int lastId;
    private long clock;

    public Messaging(MilatroServer server) {
        this.server = server;
        handle(MessageType.LOAD_CONVERSATIONS, (session, request) -> {
            JSONArray list = new JSONArray();
            for (Conversation conversation : conversations.values()) {
                if (conversation.participants.containsKey(session.userId)) {
                    list.put(conversation(conversation, session.userId));
                }
            }
            session.reply(request, 0, "listConvs", list);
        });
        handle(MessageType.GET_CONVERSATION_WITH_USER, (session, request) -> {
            JSONArray list = new JSONArray();
            Set<String> pair = new HashSet<>(Arrays.asList(session.userId, request.getString("userId")));
            for (Conversation conversation : conversations.values()) {
                if (!conversation.isGroup && conversation.participants.keySet().equals(pair)) {
                    list.put(conversation(conversation, session.userId));
                }
            }
            session.reply(request, 0, "conversations", list);
        });
        handle(MessageType.GET_CONVERSATION_INFO, (session, request) -> {
            Conversation conversation = member(session, request);
            session.reply(request, 0, "listConvs", conversation == null ? new JSONArray() : new JSONArray().put(conversation(conversation, session.userId)));
        });
        handle(MessageType.CREATE_CONVERSATION, this::create);
        handle(MessageType.REMOVE_PARTICIPANTS, (session, request) -> {
            Conversation conversation = member(session, request);
            if (conversation == null) {
                session.reply(request, 1, "convId", request.getString("convId"), "message", "Conversation not found.");
                return;
            }
            JSONArray removed = new JSONArray();
            JSONArray userIds = request.getJSONArray("participants");
            for (int i = 0; i < userIds.length(); i++) {
                String userId = userIds.getString(i);
                if (conversation.participants.remove(userId) != null) {
                    removed.put(new JSONObject().put("user", userId).put("displayName", name(userId)).put("avatarUrl", avatar(userId)));
                }
            }
            conversation.lastUpdate = now();
            session.reply(request, 0, "convId", conversation.convId, "removed", removed);
        });
        handle(MessageType.LOAD_MESSAGES, (session, request) -> {
            Conversation conversation = member(session, request);
            if (conversation == null) {
                session.reply(request, 1);
                return;
            }
            session.reply(request, 0, "convId", conversation.convId, "msgs", new JSONArray(conversation.messages));
        });
        handle(MessageType.FETCH_MESSAGES, (session, request) -> {
            long since = request.getLong("since");
            JSONArray messages = new JSONArray();
            for (JSONObject message : messages(session.userId)) {
                if (message.getLong("created") > since) {
                    messages.put(message);
                }
            }
            session.reply(request, 0, "msgs", messages);
        });
        handle(MessageType.LOAD_MESSAGE_LIST, (session, request) -> {
            String text = request.getString("text").toLowerCase();
            JSONArray messages = new JSONArray();
            for (JSONObject message : messages(session.userId)) {
                if (message.getJSONObject("content").optString("content").toLowerCase().contains(text)) {
                    messages.put(message);
                }
            }
            session.reply(request, 0, "listMsgs", messages);
        });
        handle(MessageType.MESSAGE_OPERATION, (session, request) -> {
            if (member(session, request) == null) {
                session.reply(request, 1);
                return;
            }
            JSONObject message = find(session, request);
            if (message == null) {
                session.reply(request, 1, "message", "Message not found.");
                return;
            }
            message.put("deletedStatus", 1);
            conversations.get(message.getString("convId")).lastUpdate = now();
            session.reply(request, 0);
        });
        handle(MessageType.MESSAGE_REPORT, (session, request) -> {
            Conversation conversation = member(session, request);
            if (conversation == null) {
                session.reply(request, 1);
                return;
            }
            Participant participant = conversation.participants.get(session.userId);
            long seq = request.getLong("seq");
            participant.received = Math.max(participant.received, seq);
            if (request.getInt("status") == 2) {
                participant.seen = Math.max(participant.seen, seq);
            }
            session.reply(request, 0);
        });
        handle(MessageType.PIN_MESSAGE, (session, request) -> {
            JSONObject message = find(session, request);
            boolean isPin = request.getBoolean("isPin");
            if (message == null) {
                session.reply(request, 1, "isPin", isPin, "message", "Message not found.");
                return;
            }
            Conversation conversation = conversations.get(message.getString("convId"));
            conversation.pinMsgId = isPin ? message.getString("id") : "";
            conversation.lastUpdate = now();
            session.reply(request, 0, "isPin", isPin);
        });
        handle(MessageType.UNREAD_CONVERSATION_COUNT, (session, request) -> {
            int count = 0;
            for (Conversation conversation : conversations.values()) {
                if (conversation.participants.containsKey(session.userId) && unread(conversation, session.userId) > 0) {
                    count++;
                }
            }
            session.reply(request, 0, "count", count);
        });
        handle(MessageType.GET_USERS, (session, request) -> {
            JSONArray users = new JSONArray();
            JSONArray userIds = request.getJSONArray("userIds");
            for (int i = 0; i < userIds.length(); i++) {
                String userId = userIds.getString(i);
                if (profiles.containsKey(userId) || server.users.containsKey(userId)) {
                    users.put(new JSONObject(profile(userId).toString()).put("userId", userId));
                }
            }
            session.reply(request, 0, "users", users);
        });
    }

    /**
     * Starts a conversation of these users (the creator among them) with its CREATE message; the
     * creator of a group is its admin.
     */
    public synchronized Conversation conversation(String creator, String name, boolean isGroup, boolean distinct, Collection<String> userIds) throws JSONException {
        Conversation conversation = new Conversation();
        conversation.convId = "conv-" + ++lastId;
        conversation.name = name;
        conversation.creator = creator;
        conversation.isGroup = isGroup;
        conversation.distinct = distinct;
        conversation.created = now();
        for (String userId : userIds) {
            conversation.participants.put(userId, new Participant(isGroup && userId.equals(creator) ? "admin" : "member"));
        }
        conversations.put(conversation.convId, conversation);
        message(conversation.convId, creator, CREATE, new JSONObject().put("creator", creator).put("groupName", name).put("participants", new JSONArray(userIds)));
        return conversation;
    }

    /**
     * Adds a message of the user to the conversation with the next sequence number; the sender has
     * received and seen it.
     */
    public synchronized JSONObject message(String convId, String userId, int type, JSONObject content) throws JSONException {
        Conversation conversation = conversations.get(convId);
        long seq = conversation.messages.size() + 1;
        JSONObject message = new JSONObject().put("convId", convId).put("id", "msg-" + ++lastId).put("localDbId", "")
                .put("created", now()).put("user", userId).put("seq", seq).put("type", type).put("content", content)
                .put("senderInfo", new JSONObject().put("display_name", name(userId)).put("avatar_url", avatar(userId)));
        conversation.messages.add(message);
        conversation.lastUpdate = message.getLong("created");
        Participant sender = conversation.participants.get(userId);
        if (sender != null) {
            sender.received = seq;
            sender.seen = seq;
        }
        return message;
    }

    /**
     * Puts a live-chat conversation in the chat requests of the agent it is transferred to and
     * pushes the transfer to the agent's connections.
     */
    public synchronized void transferChat(String convId, String customerId, String customerName, String from, String to) throws Exception {
        server.chatRequests.computeIfAbsent(to, agent -> new JSONArray()).put(new JSONObject()
                .put("convId", convId).put("customerId", customerId).put("customerName", customerName).put("type", "transfer")
                .put("channelType", 1));
        JsonResponse push = new JsonResponse(MessageType.LIVE_CHAT_TRANSFER);
        push.put("convId", convId);
        push.put("customerId", customerId);
        push.put("customerName", customerName);
        push.put("channelType", 1);
        push.put("from", from);
        push.put("fromUsername", name(from));
        push.put("fromAvatar", avatar(from));
        for (MilatroServer.Session session : server.sessions) {
            if (to.equals(session.userId)) {
                session.send(push);
            }
        }
    }

    private void handle(short type, MilatroServer.Handler handler) {
        server.handlers.put(type, (session, request) -> {
            synchronized (this) {
                handler.handle(session, request);
            }
        });
    }

    /**
     * Creates the conversation asked for, or answers 2 with the distinct conversation of the same
     * users that exists already.
     */
    private void create(MilatroServer.Session session, JsonResponse request) throws Exception {
        Set<String> userIds = new LinkedHashSet<>();
        userIds.add(session.userId);
        JSONArray others = request.getJSONArray("participants");
        for (int i = 0; i < others.length(); i++) {
            userIds.add(others.getString(i));
        }
        boolean isGroup = request.optBoolean("isGroup");
        boolean distinct = !isGroup || request.optBoolean("distinct");
        if (userIds.size() < 2) {
            session.reply(request, 1);
            return;
        }
        for (Conversation existing : conversations.values()) {
            if (distinct && existing.distinct && existing.isGroup == isGroup && existing.participants.keySet().equals(userIds)) {
                JSONObject last = last(existing);
                session.reply(request, 2, "group", existing.convId, "localDbId", request.getString("localDbId"),
                        "isGroup", isGroup, "distinct", distinct, "lastMsg", last, "lastMsgId", last.getString("id"),
                        "seq", last.getLong("seq"), "lastMsgType", last.getInt("type"), "lastMsgSender", last.getString("user"),
                        "lastMsgSenderInfo", senderInfo(last),
                        "info", new JSONObject().put("lastUpdate", existing.lastUpdate).put("creator", existing.creator)
                                .put("created", existing.created).put("name", existing.name).put("isGroup", existing.isGroup)
                                .put("participants", participants(existing)));
                return;
            }
        }
        Conversation conversation = conversation(session.userId, request.optString("name"), isGroup, distinct, userIds);
        conversation.localDbId = request.getString("localDbId");
        JSONObject last = last(conversation);
        session.reply(request, 0, "convId", conversation.convId, "localDbId", conversation.localDbId,
                "isGroup", isGroup, "distinct", distinct, "lastMsg", last, "lastMsgType", CREATE,
                "lastMsgSender", session.userId, "participants", participants(conversation), "lastUpdate", conversation.lastUpdate);
    }

    /** The conversation of the request's convId, if the user takes part in it. */
    private Conversation member(MilatroServer.Session session, JsonResponse request) {
        Conversation conversation = conversations.get(request.optString("convId"));
        return conversation != null && conversation.participants.containsKey(session.userId) ? conversation : null;
    }

    /** The message of the request's convId and msgId, if the user takes part in its conversation. */
    private JSONObject find(MilatroServer.Session session, JsonResponse request) {
        Conversation conversation = member(session, request);
        if (conversation != null) {
            for (JSONObject message : conversation.messages) {
                if (message.optString("id").equals(request.optString("msgId")) && message.optInt("deletedStatus") == 0) {
                    return message;
                }
            }
        }
        return null;
    }

    /** The messages of the user's conversations, oldest first. */
    private List<JSONObject> messages(String userId) {
        List<JSONObject> messages = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (conversation.participants.containsKey(userId)) {
                messages.addAll(conversation.messages);
            }
        }
        messages.sort((first, second) -> Long.compare(first.optLong("created"), second.optLong("created")));
        return messages;
    }

    /** The conversation as the user sees it. */
    private JSONObject conversation(Conversation conversation, String userId) throws JSONException {
        JSONObject object = new JSONObject().put("convId", conversation.convId).put("localDbId", conversation.localDbId)
                .put("convName", conversation.name).put("creator", conversation.creator).put("created", conversation.created)
                .put("isGroup", conversation.isGroup).put("isDistinct", conversation.distinct)
                .put("lastUpdate", conversation.lastUpdate).put("unread", unread(conversation, userId))
                .put("convLastSeq", conversation.messages.size()).put("participants", participants(conversation))
                .put("lastMsgSeqReceived", conversation.participants.get(userId).received)
                .put("pinMsgId", conversation.pinMsgId).put("channelType", conversation.channelType);
        JSONObject last = last(conversation);
        if (last != null) {
            JSONObject content = last.getJSONObject("content");
            object.put("lastMsg", new JSONObject().put("content", content.has("content") ? content.get("content") : content))
                    .put("lastMsgId", last.getString("id")).put("lastMsgType", last.getInt("type"))
                    .put("lastMsgSender", last.getString("user")).put("lastTimeNewMsg", last.getLong("created"))
                    .put("lastMsgSenderInfo", senderInfo(last));
        }
        return object;
    }

    private JSONArray participants(Conversation conversation) throws JSONException {
        JSONArray participants = new JSONArray();
        for (Map.Entry<String, Participant> entry : conversation.participants.entrySet()) {
            participants.put(new JSONObject().put("user", entry.getKey()).put("role", entry.getValue().role)
                    .put("lastMsgSeqReceived", entry.getValue().received).put("lastMsgSeqSeen", entry.getValue().seen)
                    .put("displayName", name(entry.getKey())).put("avatarUrl", avatar(entry.getKey())));
        }
        return participants;
    }

    private JSONObject last(Conversation conversation) {
        for (int i = conversation.messages.size() - 1; i >= 0; i--) {
            if (conversation.messages.get(i).optInt("deletedStatus") == 0) {
                return conversation.messages.get(i);
            }
        }
        return null;
    }

    /** The messages of others that the user has not seen. */
    private int unread(Conversation conversation, String userId) {
        int unread = 0;
        for (JSONObject message : conversation.messages) {
            if (!message.optString("user").equals(userId) && message.optInt("deletedStatus") == 0
                    && message.optLong("seq") > conversation.participants.get(userId).seen) {
                unread++;
            }
        }
        return unread;
    }

    private JSONObject senderInfo(JSONObject message) throws JSONException {
        String userId = message.getString("user");
        return new JSONObject().put("user", userId).put("display_name", name(userId)).put("avatar_url", avatar(userId));
    }

    private JSONObject profile(String userId) {
        JSONObject profile = profiles.get(userId);
        if (profile == null) {
            profile = new JSONObject();
            try {
                profile.put("displayName", server.users.getOrDefault(userId, ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return profile;
    }

    private String name(String userId) {
        return profile(userId).optString("displayName");
    }

    private String avatar(String userId) {
        return profile(userId).optString("avatarUrl");
    }

    /** The server's time in milliseconds, rising with every call. */
    private long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }
}
