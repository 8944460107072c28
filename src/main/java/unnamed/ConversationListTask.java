package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server reply to a conversation-list request. It stores every conversation, its users
 * and memberships locally, then reports the merged list sorted by ConversationComparator.
 */
public final class ConversationListTask implements Runnable {
    public final RequestMessage request;
    public final MilatroClient client;

    public ConversationListTask(RequestMessage request, MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        // Parsing must come before any get call reads fields from the request.
        request.parse();

        try {
            int r = request.getInt("r");
            int id = request.getInt("requestId");
            CallbackListener<List<Conversation>> listener = client.J.get(id);
            List<Conversation> conversations = new ArrayList<>();
            // A non-zero r is a server error code and is passed unchanged into the error callback.
            if (r == 0) {
                ConversationDatabase database = ConversationDatabase.getInstance(client.j);
                JSONArray list = request.getArray("listConvs");

                // An absent or empty list is reported as error -3, never as an empty success list.
                if (list == null || list.length() <= 0) {
                    if (listener != null) {
                        listener.onError(new MilatroError(
                                -3,
                                "No conversation found."
                        ));
                    }
                    return;
                }
                for (int i = 0; i < list.length(); i++) {
                    JSONObject object = list.getJSONObject(i);
                    String conversationId = object.optString("convId");
                    String localConversationId = object.optString("localDbId");
                    long lastTimeNewMessage = object.optLong("lastTimeNewMsg");
                    Message.Type lastMsgType = Message.Type.getType(object.optInt("lastMsgType"));
                    int unreadCount = object.optInt("unread");
                    long updatedAt = object.optLong("lastUpdate");
                    long createdAt = object.optLong("created");

                    String creator;
                    String lastMessage;
                    JSONObject last = object.optJSONObject("lastMsg");
                    if (last != null) {
                        // Creator is read from the conversation object, not from lastMsg, but is
                        // kept only when a last message exists; otherwise it is empty.
                        creator = object.optString("creator");
                        lastMessage = last.optString("content", "");
                        // Notification messages keep the whole lastMsg JSON as their text instead
                        // of its content field.
                        if (lastMsgType == Message.Type.NOTIFICATION) {
                            lastMessage = last.toString();
                        }
                    } else {
                        creator = "";
                        lastMessage = "";
                    }

                    boolean isGroup = object.optBoolean("isGroup");
                    boolean isDistinct;
                    // One-to-one conversations are always distinct; groups default to distinct
                    // when the flag is absent.
                    if (!isGroup) {
                        isDistinct = true;
                    } else {
                        isDistinct = object.optBoolean("isDistinct", true);
                    }
                    String lastMsgSender = object.optString("lastMsgSender");
                    String lastSenderName = "";
                    String lastSenderAvatar = "";
                    JSONObject lastSenderInfo = object.optJSONObject("lastMsgSenderInfo");
                    if (lastSenderInfo != null) {
                        // The id from lastMsgSenderInfo only fills in when the top-level
                        // lastMsgSender is empty.
                        if (StringUtils.isEmpty(lastMsgSender)) {
                            lastMsgSender = lastSenderInfo.optString("user");
                        }
                        lastSenderName = lastSenderInfo.optString("display_name");
                        lastSenderAvatar = lastSenderInfo.optString("avatar_url");
                    }
                    String name = object.optString("convName");
                    JSONArray participants = object.optJSONArray("participants");
                    long lastSeq = object.optLong("convLastSeq");
                    String lMsgId = object.optString("lastMsgId");
                    long lastMsgSeq = object.optLong("lastMsgSeqReceived");
                    // Starts as SENT and is recomputed from the sequence numbers after the
                    // participant loop.
                    Message.State lastMsgState = Message.State.SENT;
                    String pinLastMsgId = object.optString("pinMsgId", "");
                    int channelType = object.optInt("channelType");
                    boolean ended = object.optBoolean("ended");
                    String oaId = object.optString("oaId");
                    String customData = object.optString("customData");

                    Conversation conversation = new Conversation();
                    conversation.c = conversationId;
                    conversation.b = localConversationId;

                    //Last info
                    conversation.o = lastTimeNewMessage;
                    conversation.p = lastMsgType;
                    conversation.q = unreadCount;
                    conversation.h = updatedAt;
                    conversation.n = lastMessage;

                    //Conversation property
                    conversation.g_2 = isGroup;
                    conversation.f = isDistinct;

                    //Last sender
                    conversation.k = lastMsgSender;
                    conversation.l = lastSenderName;
                    conversation.m = lastSenderAvatar;

                    //Conversation name
                    conversation.setName(name);

                    //Sequence
                    conversation.v = lastSeq;
                    conversation.w = lMsgId;
                    conversation.y = lastMsgSeq;

                    //Pin
                    conversation.z = pinLastMsgId;

                    //Support
                    conversation.A = Conversation.ChannelType.getType(channelType);
                    // Any non-zero channel type marks the conversation as a support conversation.
                    conversation.t = channelType != 0 ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
                    conversation.B = ended;
                    conversation.C = oaId;
                    conversation.D = customData;

                    List<User> members = new ArrayList<>();
                    long maxMsgSeqReceived = 0;
                    long maxMsgSeqSeen = 0;
                    long myMsgSeqReceived = 0;
                    long myMsgSeqSeen = 0;
                    // Stays LEFT unless the current user appears among the participants.
                    Conversation.State state = Conversation.State.LEFT;
                    if (participants != null && participants.length() > 0) {
                        for (int j = 0; j < participants.length(); j++) {
                            JSONObject obj = participants.getJSONObject(j);
                            String user = obj.optString("user");
                            // optString gives an empty string for a missing user, so equals here
                            // cannot throw.
                            if (user.equals(client.getUserId())) {
                                state = Conversation.State.DEFAULT;
                            }
                            long msgSeqReceived = obj.optLong("lastMsgSeqReceived");
                            long msgSeqSeen = obj.optLong("lastMsgSeqSeen");
                            String role = obj.optString("role");
                            // Other participants feed the max received and seen sequences, and the
                            // current user's entries feed the myMsgSeq values. If a user is listed
                            // twice, the highest value is kept.
                            if (!user.equals(client.getUserId())) {
                                if (msgSeqReceived > maxMsgSeqReceived) {
                                    maxMsgSeqReceived = msgSeqReceived;
                                }
                                if (msgSeqSeen > maxMsgSeqSeen) {
                                    maxMsgSeqSeen = msgSeqSeen;
                                }
                            } else {
                                if (msgSeqReceived > myMsgSeqReceived) {
                                    myMsgSeqReceived = msgSeqReceived;
                                }
                                if (msgSeqSeen > myMsgSeqSeen) {
                                    myMsgSeqSeen = msgSeqSeen;
                                }
                            }
                            String displayName = obj.optString("displayName", "");
                            String avatarUrl = obj.optString("avatarUrl", "");
                            User u = database.getUser(user);
                            boolean isExists = true;
                            // Unknown users are inserted and known ones are overwritten. An empty
                            // name or avatar from the server replaces the stored value.
                            if (u == null) {
                                u = new User(user);
                                isExists = false;
                            }
                            u.setName(displayName);
                            u.setAvatarUrl(avatarUrl);
                            u.setRole(User.Role.getRole(role));
                            if (!isExists) {
                                database.insertUser(u);
                            } else {
                                database.updateUser(u);
                            }

                            // Membership rows are updated or inserted per participant, so repeated
                            // loads do not duplicate them.
                            if (database.isMember(conversationId, user)) {
                                database.updateMember(conversationId, user, msgSeqReceived, msgSeqSeen);
                            } else {
                                database.insertMember(conversationId, user, msgSeqReceived, msgSeqSeen, User.Role.getRole(role));
                            }
                            members.add(u);
                        }
                    }

                    // An incoming last message is DELIVERED, or READ once the current user has
                    // seen lastSeq. An outgoing one stays SENT until another participant has
                    // received or seen it. Example: lastSeq 12 with another participant at
                    // received 12 and seen 10 gives DELIVERED; seen 12 gives READ.
                    if (!lastMsgSender.equals(client.getUserId())) {
                        lastMsgState = Message.State.DELIVERED;
                        if (lastSeq <= myMsgSeqSeen) {
                            lastMsgState = Message.State.READ;
                        }
                    } else {
                        if (lastSeq <= maxMsgSeqReceived) {
                            lastMsgState = Message.State.DELIVERED;
                        }
                        if (lastSeq <= maxMsgSeqSeen) {
                            lastMsgState = Message.State.READ;
                        }
                    }

                    // The first call stores the received maximum and the second the seen maximum,
                    // both from other participants only.
                    database.updateLastSeq(1, maxMsgSeqReceived, conversationId, client.getUserId(), Message.MsgType.SEND.getValue());
                    database.updateLastSeq(2, maxMsgSeqSeen, conversationId, client.getUserId(), Message.MsgType.SEND.getValue());

                    conversation.e = members;
                    conversation.r = creator;

                    conversation.i = createdAt;
                    conversation.j = client.getUserId();

                    // The raw lastMsg JSON is stored as well, empty when there is no last message.
                    conversation.x = last != null ? last.toString() : "";
                    conversation.s = lastMsgState;

                    conversation.u = state;

                    Conversation conv = ConversationDatabase.getInstance(client.j).getConversation(conversationId, client.getUserId());
                    // A new conversation takes the row id returned by the insert, narrowed to int.
                    if (conv == null) {
                        long convId = ConversationDatabase.getInstance(client.j).insertConversation(conversation);
                        conversation.a = (int) convId;
                        conversations.add(conversation);
                    } else {
                        conversation.a = conv.a;
                        // The stored copy wins only if it is strictly newer; on equal timestamps
                        // the server copy replaces it. Either way the stored row id is kept.
                        if (conv.getUpdateAt() <= conversation.getUpdateAt()) {
                            ConversationDatabase.getInstance(client.j).updateConversation(conversation);
                            conversations.add(conversation);
                        } else {
                            conversations.add(conv);
                        }
                        String localId = conv.getLocalId();
                        // Skipped when nothing is stored under a local id or the ids already
                        // match.
                        if (localId != null && !localConversationId.equals(localId)) {
                            // Move stored messages to the local id sent by the server
                            ConversationDatabase.getInstance(client.j).db.execSQL(
                                    "UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ",
                                    new String[]{localConversationId, localId});
                        }

                    }
                }
                // Sorting happens after all rows are written, so the server's order is not kept.
                Collections.sort(conversations, new ConversationComparator());
                if (listener != null) {
                    listener.onSuccess(conversations);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "Failed to load conversations"));
                }
            }
        } catch (JSONException e) {
            // JSON errors end the task without any listener callback.
            e.printStackTrace();
        }
    }
}
