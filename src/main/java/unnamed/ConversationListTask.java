/*
 * Turns server replies that list conversations into Conversation objects. Each conversation is
 * saved in ChatDatabase together with its users and participant rows, and the result goes to the
 * callback registered under the reply's requestId in client.callbacks. ConversationListTask
 * handles a whole list: it merges each entry with the stored row by update time, sorts the results
 * with ConversationComparator and passes them to onSuccess. ConversationWithUserHandler builds
 * entries the same way but keeps only the first non-group one and returns that single
 * conversation. Both work out the state of the last message from the highest received and seen
 * sequence numbers among the participants.
 */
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
 * Holds one list reply and the client it belongs to. Both are set by the constructor and read only
 * in run.
 */
public final class ConversationListTask implements Runnable {
    public final JsonResponse response;
    public final MilatroClient client;

    public ConversationListTask(JsonResponse response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    /**
     * Goes through listConvs entry by entry. Each entry becomes a Conversation, its participants
     * are upserted, message states are updated, and the entry is stored or merged. One callback
     * call follows at the end.
     */
    @Override
    public final void run() {
        // Parsing must come before any get call reads fields from the response.
        response.parse();

        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            // The lookup can return null, so each notification below is guarded. The callback is
            // not removed from client.callbacks here.
            CallbackListener<List<Conversation>> listener = client.callbacks.get(requestId);
            List<Conversation> conversations = new ArrayList<>();
            // Only r == 0 counts as success. Any other value is handed to the listener unchanged
            // as the error code.
            if (r == 0) {
                ChatDatabase database = ChatDatabase.getInstance(client.context);
                JSONArray list = response.getJSONArray("listConvs");

                // A missing or empty listConvs is reported as error -3, and then nothing is
                // written to the database.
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
                    JSONObject jsonConversation = list.getJSONObject(i);
                    // The opt getters never throw. A missing string gives "" and a missing number
                    // gives 0, so an entry without convId is still processed with an empty id.
                    String conversationId = jsonConversation.optString("convId");
                    String localConversationId = jsonConversation.optString("localDbId");
                    long lastTimeNewMessage = jsonConversation.optLong("lastTimeNewMsg");
                    Message.Type lastMsgType = Message.Type.getType(jsonConversation.optInt("lastMsgType"));
                    int unreadCount = jsonConversation.optInt("unread");
                    long updatedAt = jsonConversation.optLong("lastUpdate");
                    long createdAt = jsonConversation.optLong("created");

                    String creator;
                    String lastMessage;
                    JSONObject jsonLastMsg = jsonConversation.optJSONObject("lastMsg");
                    if (jsonLastMsg != null) {
                        // Creator is taken from the conversation object, but only when a lastMsg
                        // object is present. Otherwise it stays empty.
                        creator = jsonConversation.optString("creator");
                        lastMessage = jsonLastMsg.optString("content", "");
                        // For notification messages the whole lastMsg JSON text is kept, not just
                        // its content field.
                        if (lastMsgType == Message.Type.NOTIFICATION) {
                            lastMessage = jsonLastMsg.toString();
                        }
                    } else {
                        creator = "";
                        lastMessage = "";
                    }

                    boolean isGroup = jsonConversation.optBoolean("isGroup");
                    boolean isDistinct;
                    // One-to-one conversations are always distinct. Groups read the flag and
                    // default to true when it is absent.
                    if (!isGroup) {
                        isDistinct = true;
                    } else {
                        isDistinct = jsonConversation.optBoolean("isDistinct", true);
                    }
                    String lastMsgSender = jsonConversation.optString("lastMsgSender");
                    String lastSenderName = "";
                    String lastSenderAvatar = "";
                    JSONObject lastSenderInfo = jsonConversation.optJSONObject("lastMsgSenderInfo");
                    if (lastSenderInfo != null) {
                        // The sender id inside lastMsgSenderInfo is used only when the top-level
                        // lastMsgSender is empty. Name and avatar always come from that info
                        // object when it exists.
                        if (ClientUtils.isEmpty(lastMsgSender)) {
                            lastMsgSender = lastSenderInfo.optString("user");
                        }
                        lastSenderName = lastSenderInfo.optString("display_name");
                        lastSenderAvatar = lastSenderInfo.optString("avatar_url");
                    }
                    String name = jsonConversation.optString("convName");
                    JSONArray participants = jsonConversation.optJSONArray("participants");
                    long lastSeq = jsonConversation.optLong("convLastSeq");
                    String lastMsgId = jsonConversation.optString("lastMsgId");
                    long lastMsgSeqReceived = jsonConversation.optLong("lastMsgSeqReceived");
                    // This starting state is replaced after the participant loop; see the rule
                    // below it.
                    Message.State lastMsgState = Message.State.SENT;
                    String pinMsgId = jsonConversation.optString("pinMsgId", "");
                    int channelType = jsonConversation.optInt("channelType");
                    boolean ended = jsonConversation.optBoolean("ended");
                    String oaId = jsonConversation.optString("oaId");
                    String customData = jsonConversation.optString("customData");

                    Conversation conversation = new Conversation();
                    conversation.convId = conversationId;
                    conversation.localId = localConversationId;

                    //Last info
                    conversation.lastTimeNewMsg = lastTimeNewMessage;
                    conversation.lastMsgType = lastMsgType;
                    conversation.unread = unreadCount;
                    conversation.updateAt = updatedAt;
                    conversation.lastMsg = lastMessage;

                    //Conversation property
                    conversation.isGroup = isGroup;
                    conversation.isDistinct = isDistinct;

                    //Last sender
                    conversation.lastMsgSender = lastMsgSender;
                    conversation.lastMsgSenderName = lastSenderName;
                    conversation.lastMsgSenderAvatar = lastSenderAvatar;

                    //Conversation name
                    conversation.setName(name);

                    //Sequence
                    conversation.lastSeq = lastSeq;
                    conversation.lastMsgId = lastMsgId;
                    conversation.lastMsgSeqReceived = lastMsgSeqReceived;

                    //Pin
                    conversation.pinMsgId = pinMsgId;

                    //Support
                    conversation.channelType = Conversation.ChannelType.getType(channelType);
                    // Any nonzero channelType makes the conversation SUPPORT, and 0 keeps it
                    // DEFAULT. The same raw number is also mapped to ChannelType just above.
                    conversation.type = channelType != 0 ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
                    conversation.ended = ended;
                    conversation.oaId = oaId;
                    conversation.customData = customData;

                    List<User> members = new ArrayList<>();
                    long maxMsgSeqReceived = 0;
                    long maxMsgSeqSeen = 0;
                    long myMsgSeqReceived = 0;
                    long myMsgSeqSeen = 0;
                    // The conversation stays LEFT unless the current user is found among the
                    // participants. An entry with no participants array is therefore stored as
                    // LEFT.
                    Conversation.State state = Conversation.State.LEFT;
                    if (participants != null && participants.length() > 0) {
                        // Each participant adds to one of two pairs of maxima: other members'
                        // received and seen sequences, or the current user's own. The participant
                        // is then upserted as a user and as a participant row.
                        for (int j = 0; j < participants.length(); j++) {
                            JSONObject jsonParticipant = participants.getJSONObject(j);
                            String userId = jsonParticipant.optString("user");
                            if (userId.equals(client.getUserId())) {
                                state = Conversation.State.DEFAULT;
                            }
                            long msgSeqReceived = jsonParticipant.optLong("lastMsgSeqReceived");
                            long msgSeqSeen = jsonParticipant.optLong("lastMsgSeqSeen");
                            String role = jsonParticipant.optString("role");
                            if (!userId.equals(client.getUserId())) {
                                // With two other members at received 5 and 8, maxMsgSeqReceived
                                // ends at 8. If nobody else is listed, both maxima for other
                                // members stay 0.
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
                            String displayName = jsonParticipant.optString("displayName", "");
                            String avatarUrl = jsonParticipant.optString("avatarUrl", "");
                            // Known users are updated and new ones inserted. Because displayName
                            // and avatarUrl default to "", a participant without them overwrites
                            // the stored name and avatar with empty text.
                            User user = database.getUser(userId);
                            boolean isExists = true;
                            if (user == null) {
                                user = new User(userId);
                                isExists = false;
                            }
                            user.setName(displayName);
                            user.setAvatarUrl(avatarUrl);
                            user.setRole(User.Role.getRole(role));
                            if (!isExists) {
                                database.insertUser(user);
                            } else {
                                database.updateUser(user);
                            }

                            // Participant rows are keyed by conversation id and user id, so a
                            // repeated reply updates the sequences instead of adding duplicate
                            // rows.
                            if (database.hasParticipant(conversationId, userId)) {
                                database.updateParticipant(conversationId, userId, msgSeqReceived, msgSeqSeen);
                            } else {
                                database.insertParticipant(conversationId, userId, msgSeqReceived, msgSeqSeen, User.Role.getRole(role));
                            }
                            members.add(user);
                        }
                    }

                    // If someone else sent the last message, it is DELIVERED, and READ once the
                    // user's own seen sequence reaches lastSeq. If the user sent it, other
                    // members' maxima decide. Example: lastSeq 10, others received 12 and seen 9
                    // gives DELIVERED; seen 10 would give READ.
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

                    // Sent messages of the current user in this conversation are updated twice.
                    // Code 1 is passed with the highest sequence other members have received, and
                    // code 2 with the highest they have seen.
                    database.updateMessageState(1, maxMsgSeqReceived, conversationId, client.getUserId(), Message.MsgType.SEND.getValue());
                    database.updateMessageState(2, maxMsgSeqSeen, conversationId, client.getUserId(), Message.MsgType.SEND.getValue());

                    conversation.participants = members;
                    conversation.creator = creator;

                    conversation.created = createdAt;
                    conversation.owner = client.getUserId();

                    conversation.lastMsgData = jsonLastMsg != null ? jsonLastMsg.toString() : "";
                    conversation.lastMsgState = lastMsgState;

                    conversation.state = state;

                    // The stored copy is looked up by server conversation id and current user,
                    // which is also set as the owner just above.
                    Conversation storedConversation = ChatDatabase.getInstance(client.context).getConversation(conversationId, client.getUserId());
                    if (storedConversation == null) {
                        // A conversation not yet stored is inserted, and the row id returned by
                        // the insert is cast to int for rowId.
                        conversation.rowId = (int) ChatDatabase.getInstance(client.context).insertConversation(conversation);
                        conversations.add(conversation);
                    } else {
                        conversation.rowId = storedConversation.rowId;
                        // On a tie or a newer server copy, the server copy is written and
                        // returned. Example: stored updateAt 500 and server 400 means the stored
                        // conversation is returned unchanged and the server copy is not saved.
                        if (storedConversation.getUpdateAt() <= conversation.getUpdateAt()) {
                            ChatDatabase.getInstance(client.context).updateConversation(conversation);
                            conversations.add(conversation);
                        } else {
                            conversations.add(storedConversation);
                        }
                        // This runs whichever copy was kept. It applies only when the stored row
                        // has a local id that differs from the localDbId sent by the server.
                        String localId = storedConversation.getLocalId();
                        if (localId != null && !localConversationId.equals(localId)) {
                            // Move stored messages to the local id sent by the server
                            ChatDatabase.getInstance(client.context).database.execSQL(
                                    "UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ",
                                    new String[]{localConversationId, localId});
                            // The stored row takes it too, also when its newer copy was kept above.
                            storedConversation.localId = localConversationId;
                            ChatDatabase.getInstance(client.context).database.execSQL(
                                    "UPDATE conversations SET local_id = ? WHERE id = ?",
                                    new Object[]{localConversationId, storedConversation.rowId});
                        }

                    }
                }
                // Sorting happens once after every entry is handled, so the callback receives the
                // whole list in ConversationComparator order.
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
            // JSON errors end the task with an error to the listener.
            e.printStackTrace();
            // requestId is read again with a default of 0 because the exception may have been
            // thrown before it was read. The callback found under that id, which may be none, is
            // passed on.
            CallbackUtil.sendError(-1, e.getMessage(), client.callbacks.get(response.getIntOrDefault("requestId", 0)));
        }
    }

    /**
     * Handles a reply that looks up conversations and answers with one Conversation instead of a
     * list. It runs through handle(response, client) rather than as a Runnable. If r is 0 and
     * every entry is a group, no callback is made at all.
     */
    public static final class ConversationWithUserHandler extends MessageHandler {

        @Override
        public final void handle(JsonResponse response, MilatroClient client) {
            response.parse();
            try {
                int requestId = response.getInt("requestId");
                int r = response.getInt("r");
                // The callback is raw, so the single Conversation passed to onSuccess is not
                // checked against any element type.
                CallbackListener callback = client.callbacks.get(requestId);
                if (r == 0) {
                    ChatDatabase db = ChatDatabase.getInstance(client.context);
                    JSONArray conversations = response.getJSONArray("conversations");
                    if (null != conversations && conversations.length() > 0) {
                        // Only the first non-group conversation is handled
                        for (int i = 0; i < conversations.length(); ++i) {
                            JSONObject conv = conversations.getJSONObject(i);
                            boolean isGroup = conv.optBoolean("isGroup");

                            if (!isGroup) {
                                String convId = conv.optString("convId");
                                String localDbId = conv.optString("localDbId");
                                long lastTimeNewMsg = conv.optLong("lastTimeNewMsg");
                                Message.Type lastMsgType = Message.Type.getType(conv.optInt("lastMsgType"));
                                int unread = conv.optInt("unread");
                                long lastUpdate = conv.optLong("lastUpdate");
                                JSONObject lastMsgObj = conv.optJSONObject("lastMsg");
                                // Unlike the list task, notification messages keep only their
                                // content field here. Creator is read even without lastMsg, and
                                // pinMsgId and ended are not read.
                                String lastMsgContent = "";
                                if (lastMsgObj != null) {
                                    lastMsgContent = lastMsgObj.optString("content");
                                }
                                String creator = conv.optString("creator");
                                long created = conv.optLong("created");
                                String lastMsgSender = conv.optString("lastMsgSender");
                                String lastMsgSenderName = "";
                                String lastMsgSenderAvatar = "";
                                JSONObject lastMsgSenderInfo = conv.optJSONObject("lastMsgSenderInfo");
                                if (lastMsgSenderInfo != null) {
                                    if(ClientUtils.isEmpty(lastMsgSender)) {
                                        lastMsgSender = lastMsgSenderInfo.optString("user");
                                    }
                                    lastMsgSenderName = lastMsgSenderInfo.optString("display_name");
                                    lastMsgSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
                                }
                                String convName = conv.optString("convName");
                                JSONArray participantsArray = conv.optJSONArray("participants");
                                long convLastSeq = conv.optLong("convLastSeq");
                                String lastMsgId = conv.optString("lastMsgId");
                                long lastMsgSeqReceived = conv.optLong("lastMsgSeqReceived");
                                Message.State lastMsgStatus = Message.State.SENT;
                                Conversation.ChannelType channelType = Conversation.ChannelType.getType(conv.optInt("channelType"));
                                Conversation.State state = Conversation.State.LEFT;
                                String oaId = conv.optString("oaId");
                                String customData = conv.optString("customData");

                                Conversation newConv = new Conversation();
                                newConv.convId = convId;
                                newConv.localId = localDbId;
                                newConv.lastTimeNewMsg = lastTimeNewMsg;
                                newConv.lastMsgType = lastMsgType;
                                newConv.unread = unread;
                                newConv.updateAt = lastUpdate;
                                newConv.lastMsg = lastMsgContent;
                                newConv.isGroup = isGroup;
                                // Only non-group entries get this far, which matches the list
                                // task's rule that one-to-one conversations are always distinct.
                                newConv.isDistinct = true;
                                newConv.lastMsgSender = lastMsgSender;
                                newConv.lastMsgSenderName = lastMsgSenderName;
                                newConv.lastMsgSenderAvatar = lastMsgSenderAvatar;
                                newConv.setName(convName);
                                newConv.lastSeq = convLastSeq;
                                newConv.lastMsgId = lastMsgId;
                                newConv.lastMsgSeqReceived = lastMsgSeqReceived;
                                newConv.oaId = oaId;
                                newConv.customData = customData;
                                ArrayList<User> participants = new ArrayList<>();
                                long maxSeqReceivedMe = 0L;
                                long maxSeqSeenMe = 0L;
                                long maxSeqReceivedOthers = 0L;
                                long maxSeqSeenOthers = 0L;
                                if (participantsArray != null && participantsArray.length() > 0) {
                                    for (int j = 0; j < participantsArray.length(); ++j) {
                                        JSONObject jsonParticipant = participantsArray.getJSONObject(j);
                                        String userId = jsonParticipant.optString("user");
                                        if (userId.equals(client.getUserId())) {
                                            state = Conversation.State.DEFAULT;
                                        }

                                        // getLong throws when the field is missing, ending the whole
                                        // response with an error to the callback.
                                        long receivedSeq = jsonParticipant.getLong("lastMsgSeqReceived");
                                        long seenSeq = jsonParticipant.getLong("lastMsgSeqSeen");
                                        if (!userId.equals(client.getUserId())) {
                                            if (receivedSeq > maxSeqReceivedOthers) {
                                                maxSeqReceivedOthers = receivedSeq;
                                            }

                                            if (seenSeq > maxSeqSeenOthers) {
                                                maxSeqSeenOthers = seenSeq;
                                            }
                                        } else {
                                            if (receivedSeq > maxSeqReceivedMe) {
                                                maxSeqReceivedMe = receivedSeq;
                                            }

                                            if (seenSeq > maxSeqSeenMe) {
                                                maxSeqSeenMe = seenSeq;
                                            }
                                        }

                                        String displayName = jsonParticipant.optString("displayName", "");
                                        String avatarUrl = jsonParticipant.optString("avatarUrl", "");
                                        String role = jsonParticipant.optString("role");
                                        User user = db.getUser(userId);
                                        boolean existUser = true;
                                        if (user == null) {
                                            existUser = false;
                                            user = new User(userId);
                                        }

                                        user.setName(displayName);
                                        user.setAvatarUrl(avatarUrl);
                                        user.setRole(User.Role.getRole(role));
                                        if (existUser) {
                                            db.updateUser(user);
                                        } else {
                                            db.insertUser(user);
                                        }

                                        if (db.hasParticipant(convId, userId)) {
                                            db.updateParticipant(convId, userId, receivedSeq, seenSeq);
                                        } else {
                                            db.insertParticipant(convId, userId, receivedSeq, seenSeq, User.Role.getRole(role));
                                        }

                                        participants.add(user);
                                    }
                                }

                                // The state rule is the same as in the list task. Example:
                                // convLastSeq 7 with other members at received 7 and seen 3 gives
                                // DELIVERED.
                                if (lastMsgSender.equals(client.getUserId())) {
                                    lastMsgStatus = Message.State.SENT;
                                    if (convLastSeq <= maxSeqReceivedOthers) {
                                        lastMsgStatus = Message.State.DELIVERED;
                                    }

                                    if (convLastSeq <= maxSeqSeenOthers) {
                                        lastMsgStatus = Message.State.READ;
                                    }
                                } else {
                                    lastMsgStatus = Message.State.DELIVERED;
                                    if (convLastSeq <= maxSeqSeenMe) {
                                        lastMsgStatus = Message.State.READ;
                                    }
                                }

                                // The same two updates as in the list task, with codes 1 and 2
                                // against the other members' received and seen maxima.
                                db.updateMessageState(1, maxSeqReceivedOthers, convId,
                                        client.getUserId(), Message.MsgType.SEND.getValue());
                                db.updateMessageState(2, maxSeqSeenOthers, convId,
                                        client.getUserId(), Message.MsgType.SEND.getValue());
                                newConv.participants = participants;
                                newConv.creator = creator;
                                newConv.created = created;
                                newConv.owner = client.getUserId();
                                newConv.lastMsgData = lastMsgObj != null ? lastMsgObj.toString() : "";
                                newConv.lastMsgState = lastMsgStatus;
                                newConv.channelType = channelType;
                                // ChannelType is compared with NORMAL here, whereas the list task
                                // checks the raw number against 0.
                                newConv.type = channelType != Conversation.ChannelType.NORMAL ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
                                newConv.state = state;
                                Conversation storedConversation = ChatDatabase.getInstance(client.context).getConversation(convId, client.getUserId());
                                if (storedConversation == null) {
                                    newConv.rowId = (int) ChatDatabase.getInstance(client.context).insertConversation(newConv);
                                } else {
                                    newConv.rowId = storedConversation.rowId;
                                    // The server copy is written here even when the stored row is
                                    // newer. In that case updateAt, lastMsgType and lastTimeNewMsg
                                    // are carried over from it first. Example: stored 500 and
                                    // server 400 saves newConv with updateAt 500.
                                    if (storedConversation.getUpdateAt() > newConv.getUpdateAt()) {
                                        newConv.updateAt = storedConversation.getUpdateAt();
                                        newConv.lastMsgType = storedConversation.getLastMsgType();
                                        newConv.lastTimeNewMsg = storedConversation.getLastTimeNewMsg();
                                    }

                                    ChatDatabase.getInstance(client.context).updateConversation(newConv);
                                    String convLocalId = storedConversation.getLocalId();
                                    // Stored messages are moved only when the stored local id
                                    // exists and differs from localDbId. Unlike the list task,
                                    // this branch does not run a separate update of the
                                    // conversations table.
                                    if (convLocalId != null && !localDbId.equals(convLocalId)) {
                                        // Move stored messages to the new local conversation id
                                        ChatDatabase.getInstance(client.context).database.execSQL("UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ",
                                                new String[]{localDbId, convLocalId});
                                    }
                                }

                                if (callback != null) {
                                    callback.onSuccess(newConv);
                                }
                                // Stops after the first non-group entry, so later entries are
                                // neither stored nor returned.
                                break;
                            }
                        }

                    } else if (callback != null) {
                        callback.onError(new MilatroError(-3, "No conversation found."));
                    }
                } else if (callback != null) {
                    callback.onError(new MilatroError(r, "Failed to get conversations."));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Uses the same fallback as run: requestId defaults to 0 when it cannot be read.
                CallbackUtil.sendError(-1, e.getMessage(), client.callbacks.get(response.getIntOrDefault("requestId", 0)));
            }
        }
    }
}
