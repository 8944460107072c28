/*
 * Builds or refreshes a Conversation from a server reply, saves it to the local ChatDatabase, then
 * hands it to the callback under requestId and sends an INSERT change to the client's change
 * listener. Result code r selects the reply's shape: 0 carries convId, a participant array and a
 * last message whose content holds creator and group name, while 2 carries group and an info
 * object with per-participant delivery and read sequence numbers. Any other r ends with an error
 * callback. A conversation waiting in pendingConversations under localDbId is filled in instead of
 * a new one, and every user met in either shape is inserted or updated in the user table.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationUpdateTask implements Runnable {

    public final JsonResponse payload;
    public final MilatroClient client;

    public ConversationUpdateTask(JsonResponse payload, MilatroClient client) {
        this.payload = payload;
        this.client = client;
    }

    @Override
    public final void run() {
        payload.parse();
        try {
            int r = payload.getInt("r");
            final int requestId = payload.getInt("requestId");
            final CallbackListener listener = client.callbacks.get(requestId);

            // Results other than 0 and 2 stop here, before any database access.
            if (r != 0 && r != 2) {
                if (listener != null)
                    listener.onError(new MilatroError(r, "Failed to create a conversation"));
                return;
            }

            String convId = "";
            ChatDatabase db = ChatDatabase.getInstance(this.client.context);
            // The id key differs by shape: convId when r is 0, group when r is 2, and optString
            // gives an empty string if that key is missing.
            if (r == 0) {
                convId = payload.optString("convId");
            } else if (r == 2) {
                convId = payload.optString("group");
            }

            String localId = payload.optString("localDbId");
            Conversation conversation = client.pendingConversations.get(localId);
            if (conversation == null) {
                conversation = new Conversation();
                conversation.localId = localId;
            }

            // These defaults are what gets saved for any field the chosen shape does not supply;
            // for example, with no lastMsg, updateAt and created stay 0.
            long version = 0;
            long createdAt = 0;
            Message.Type lastMsgType = Message.Type.getType(payload.getIntOrDefault("lastMsgType", 0));
            String lastMsgSender = payload.optString("lastMsgSender");
            String lastMsgSenderName = "";
            String lastMsgSenderAvatar = "";
            String lastMsgContent = "";
            long lastMsgSeq = 0;
            String creator = "";
            String name = "";
            ArrayList<User> users = new ArrayList<User>();
            String lastMsgId = null;
            // The state stays SENT unless the r 2 branch finds an info object and works out
            // delivery and read state.
            Message.State lastMsgState = Message.State.SENT;
            Conversation.ChannelType channelType = Conversation.ChannelType.getType(payload.getIntOrDefault("channelType", 0));
            // The conversation starts as LEFT and becomes DEFAULT only if the current user appears
            // among the participants.
            Conversation.State state = Conversation.State.LEFT;
            String oaId = payload.optString("oaId");
            String customData = payload.optString("customData");
            boolean isGroup = payload.optBoolean("isGroup");
            boolean isDistinct = payload.optBoolean("distinct");
            // payload.data is checked for null before every direct read, so a reply without data
            // leaves these values at their defaults.
            JSONObject lastMsg = payload.data != null ? payload.data.optJSONObject("lastMsg") : null;
            String lastMsgData = "";

            // Without a lastMsg both branches are skipped, and the conversation is saved with no
            // participants, state LEFT and empty last-message fields.
            if (lastMsg != null) {
                if (r == 0) {
                    // When content is an object, optString returns its JSON text, so lastMsg and
                    // lastMsgData then hold the same text.
                    lastMsgContent = lastMsg.optString("content");
                    JSONObject jContent = lastMsg.optJSONObject("content");
                    if (jContent != null) {
                        lastMsgData = jContent.toString();
                    }
                    lastMsgSeq = lastMsg.optLong("seq");
                    lastMsgId = lastMsg.optString("id");
                    // The type from the message itself overrides the lastMsgType read from the
                    // payload.
                    lastMsgType = Message.Type.getType(lastMsg.optInt("type"));

                    // The payload's lastMsgSender wins; senderInfo is read only when that field is
                    // empty.
                    if (ClientUtils.isEmpty(lastMsgSender)) {
                        JSONObject senderInfo = lastMsg.optJSONObject("senderInfo");
                        if (senderInfo != null) {
                            lastMsgSender = senderInfo.optString("user");
                        }
                    }

                    JSONArray participants = payload.getJSONArray("participants");
                    // The same lastUpdate value later becomes the version, so created and updateAt
                    // are equal for this shape.
                    createdAt = payload.data != null ? payload.data.optLong("lastUpdate") : 0;

                    JSONObject content = lastMsg.optJSONObject("content");
                    if (content != null) {
                        creator = content.optString("creator");
                        name = content.optString("groupName");
                    }

                    if (participants != null && participants.length() > 0) {
                        for (int i = 0; i < participants.length(); i++) {
                            JSONObject jsonParticipant = participants.getJSONObject(i);
                            String userId = jsonParticipant.optString("user");

                            if (userId.equals(client.getUserId())) {
                                state = Conversation.State.DEFAULT;
                            }
                            String displayName = jsonParticipant.optString("displayName");
                            String avatarUrl = jsonParticipant.optString("avatarUrl");
                            // The role text is mapped by User.Role.getRole for both the User
                            // object and, in the r 2 branch, the participant row.
                            String role = jsonParticipant.optString("role");

                            User user = new User(userId);
                            user.setName(displayName);
                            user.setAvatarUrl(avatarUrl);
                            user.setRole(User.Role.getRole(role));

                            users.add(user);

                            // The lookup decides whether the user row is inserted or updated, so a
                            // user seen again is refreshed rather than duplicated.
                            User existingUser = db.getUser(userId);
                            if (existingUser == null) {
                                db.insertUser(user);
                            } else {
                                db.updateUser(user);
                            }

                            // The sender's name and avatar come from the matching participant; if
                            // no participant matches, they stay empty.
                            if (lastMsgSender.equals(user.getUserId())) {
                                lastMsgSenderName = user.getName();
                                lastMsgSenderAvatar = user.getAvatarUrl();
                            }
                        }
                    }

                    // The participant array is saved as a whole for this shape, unlike the r 2
                    // branch, which writes one participant at a time.
                    db.saveParticipants(convId, participants);
                    version = createdAt;

                }
                // Because r is already limited to 0 or 2, this check and the one above are
                // mutually exclusive.
                if (r == 2) {
                    // Here the whole lastMsg object is kept as data and lastMsgContent stays
                    // empty.
                    lastMsgData = lastMsg.toString();
                    // The id of the last message comes from the payload and is null when the reply
                    // leaves it out.
                    lastMsgId = payload.getStringOrDefault("lastMsgId", null);
                    lastMsgSeq = payload.data != null ? payload.data.optLong("seq") : 0;
                    JSONObject senderInfo = payload.data != null ? payload.data.optJSONObject("lastMsgSenderInfo") : null;
                    if (senderInfo != null) {
                        if (ClientUtils.isEmpty(lastMsgSender)) {
                            lastMsgSender = senderInfo.optString("user");
                        }
                        // The name and avatar are taken from senderInfo even when the sender id
                        // came from the payload.
                        lastMsgSenderName = senderInfo.optString("display_name");
                        lastMsgSenderAvatar = senderInfo.optString("avatar_url");
                    }

                    // Without info, the version, creator, name and participants stay at their
                    // defaults, the state stays LEFT and the message state stays SENT.
                    JSONObject info = payload.data != null ? payload.data.optJSONObject("info") : null;
                    if (info != null) {
                        version = info.optLong("lastUpdate");
                        creator = info.optString("creator");
                        createdAt = info.optLong("created");
                        name = info.optString("name");
                        JSONArray participants = info.optJSONArray("participants");
                        // isGroup from info overrides the value read from the payload.
                        isGroup = info.optBoolean("isGroup");

                        // Running maxima of the other participants' sequence numbers and of the
                        // current user's own, kept apart because they answer different questions
                        // below.
                        long lastMsgSeqReceived = 0;
                        long lastMsgSeqSeen = 0;

                        long myLastMsgSeqReceived = 0;
                        long myLastMsgSeqSeen = 0;

                        if (participants != null && participants.length() > 0) {
                            for (int i = 0; i < participants.length(); i++) {
                                JSONObject jsonParticipant = participants.getJSONObject(i);
                                String userId = jsonParticipant.optString("user");

                                if (userId.equals(client.getUserId())) {
                                    state = Conversation.State.DEFAULT;
                                }
                                String displayName = jsonParticipant.optString("displayName");
                                String avatarUrl = jsonParticipant.optString("avatarUrl");
                                String role = jsonParticipant.optString("role");

                                long userLastMsgSeqReceived = jsonParticipant.optLong("lastMsgSeqReceived");
                                long userLastMsgSeqSeen = jsonParticipant.optLong("lastMsgSeqSeen");

                                // An existing participant row only gets new sequence numbers; the
                                // role is written only when the row is inserted.
                                if (db.hasParticipant(convId, userId)) {
                                    db.updateParticipant(convId, userId, userLastMsgSeqReceived, userLastMsgSeqSeen);
                                } else {
                                    db.insertParticipant(convId, userId, userLastMsgSeqReceived, userLastMsgSeqSeen, User.Role.getRole(role));
                                }

                                User user = new User(userId);
                                user.setName(displayName);
                                user.setAvatarUrl(avatarUrl);
                                user.setRole(User.Role.getRole(role));

                                users.add(user);

                                User existingUser = db.getUser(userId);
                                if (existingUser == null) {
                                    db.insertUser(user);
                                } else {
                                    db.updateUser(user);
                                }

                                // Example: two other users with received 5 and 8 leave
                                // lastMsgSeqReceived at 8, while the current user's own values go
                                // to the my variables.
                                if (!userId.equals(client.getUserId())) {
                                    if (userLastMsgSeqReceived > lastMsgSeqReceived) {
                                        lastMsgSeqReceived = userLastMsgSeqReceived;
                                    }
                                    if (userLastMsgSeqSeen > lastMsgSeqSeen) {
                                        lastMsgSeqSeen = userLastMsgSeqSeen;
                                    }
                                } else {
                                    if (userLastMsgSeqReceived > myLastMsgSeqReceived) {
                                        myLastMsgSeqReceived = userLastMsgSeqReceived;
                                    }
                                    if (userLastMsgSeqSeen > myLastMsgSeqSeen) {
                                        myLastMsgSeqSeen = userLastMsgSeqSeen;
                                    }
                                }
                            }
                        }
                        // The last message's state follows the highest received/seen sequence numbers
                        if (!lastMsgSender.equals(client.getUserId())) {
                            lastMsgState = Message.State.DELIVERED;
                            boolean isViewed = lastMsgSeq <= myLastMsgSeqSeen;
                            if (isViewed)
                                lastMsgState = Message.State.READ;
                        } else {
                            // For the current user's own message, with lastMsgSeq 7, others'
                            // received 8 and seen 6 gives DELIVERED. READ is checked second so it
                            // wins when both hold. With no other participants both maxima are 0,
                            // so any positive sequence stays SENT.
                            boolean isDelivered = lastMsgSeq <= lastMsgSeqReceived;
                            boolean isViewed = lastMsgSeq <= lastMsgSeqSeen;
                            if (isDelivered)
                                lastMsgState = Message.State.DELIVERED;
                            if (isViewed)
                                lastMsgState = Message.State.READ;
                        }
                    }
                }
            }


            // Every field is overwritten here, including those of a reused pending conversation.
            conversation.convId = convId;
            conversation.owner = client.getUserId();
            conversation.lastMsgType = lastMsgType;
            conversation.creator = creator;
            conversation.created = createdAt;
            conversation.lastMsg = lastMsgContent;
            conversation.updateAt = version;
            conversation.lastMsgSender = lastMsgSender;
            conversation.lastMsgSenderName = lastMsgSenderName;
            conversation.lastMsgSenderAvatar = lastMsgSenderAvatar;
            conversation.setName(name);
            conversation.isGroup = isGroup;
            conversation.isDistinct = isDistinct;
            // The participant list is replaced by the users built above, which is empty when no
            // participant array was read.
            conversation.participants = users;
            conversation.lastSeq = lastMsgSeq;
            conversation.lastMsgId = lastMsgId;
            conversation.lastMsgData = lastMsgData;
            // The received sequence is set to the last message's own sequence, not to the maxima
            // worked out above.
            conversation.lastMsgSeqReceived = lastMsgSeq;
            conversation.lastMsgState = lastMsgState;
            conversation.channelType = channelType;
            // Any channel other than NORMAL marks the conversation as SUPPORT.
            conversation.type = channelType != Conversation.ChannelType.NORMAL ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
            conversation.state = state;
            conversation.oaId = oaId;
            conversation.customData = customData;

            // A lookup by convId and this user decides insert versus update. An update keeps the
            // stored conversation's row id, and an insert takes the returned id cast to int.
            Conversation existingConv = db.getConversation(convId, client.getUserId());

            if (existingConv == null) {
                conversation.rowId = (int) db.insertConversation(conversation);
            } else {
                conversation.rowId = existingConv.rowId;
                db.updateConversation(conversation);
            }

            if (listener != null)
                listener.onSuccess(conversation);

            ChangeEventListener changeEventListener = client.changeEventListener;
            if (changeEventListener != null) {
                // The change is always typed INSERT, even when an existing row was updated.
                MilatroChange change = new MilatroChange(MilatroChange.Type.INSERT, conversation);
                changeEventListener.onChangeEvent(change);
            }

        } catch (JSONException e) {
            // A JSON failure is only printed: the callback is not called, and users or
            // participants written before the failure stay in the database.
            e.printStackTrace();
        }

    }
}
