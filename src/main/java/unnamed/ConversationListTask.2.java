package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores users, participants and one conversation from a conversation-list response, then hands
 * that Conversation to the listener for requestId.
 */
public final class ConversationListTask extends ResponseHandler {

    @Override
    public final void handle(JsonResponse response, MilatroClient client) {
        response.parse();
        try {
            int requestId = response.getInt("requestId");
            int r = response.getInt("r");
            CallbackListener callback = client.J.get(requestId);
            if (r == 0) {
                ChatDatabase db = ChatDatabase.getInstance(client.j);
                JSONArray conversations = response.getJSONArray("conversations");
                // An empty array gives error -3; if every entry is a group, no callback fires at
                // all.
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
                            // Stays LEFT unless the current user appears in the participants list.
                            Conversation.State state = Conversation.State.LEFT;
                            String oaId = conv.optString("oaId");
                            String customData = conv.optString("customData");

                            Conversation newConv = new Conversation();
                            newConv.c = convId;
                            newConv.b = localDbId;
                            newConv.o = lastTimeNewMsg;
                            newConv.p = lastMsgType;
                            newConv.q = unread;
                            newConv.h = lastUpdate;
                            newConv.n = lastMsgContent;
                            newConv.g_2 = isGroup;
                            newConv.f = true;
                            newConv.k = lastMsgSender;
                            newConv.l = lastMsgSenderName;
                            newConv.m = lastMsgSenderAvatar;
                            newConv.setName(convName);
                            newConv.v = convLastSeq;
                            newConv.w = lastMsgId;
                            newConv.y = lastMsgSeqReceived;
                            newConv.C = oaId;
                            newConv.D = customData;
                            ArrayList<User> participants = new ArrayList<>();
                            long maxSeqReceivedMe = 0L;
                            long maxSeqSeenMe = 0L;
                            long maxSeqReceivedOthers = 0L;
                            long maxSeqSeenOthers = 0L;
                            // Keeps the highest marks per side: other participants with received 8
                            // and 10 give maxSeqReceivedOthers 10.
                            if (participantsArray != null && participantsArray.length() > 0) {
                                for (int j = 0; j < participantsArray.length(); ++j) {
                                    JSONObject partObject = participantsArray.getJSONObject(j);
                                    String userId = partObject.optString("user");
                                    if (userId.equals(client.getUserId())) {
                                        state = Conversation.State.DEFAULT;
                                    }

                                    // getLong throws when the field is missing, ending the whole
                                    // response without a callback.
                                    long receivedSeq = partObject.getLong("lastMsgSeqReceived");
                                    long seenSeq = partObject.getLong("lastMsgSeqSeen");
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

                                    String displayName = partObject.optString("displayName", "");
                                    String avatarUrl = partObject.optString("avatarUrl", "");
                                    String role = partObject.optString("role");
                                    User user = db.getUser(userId);
                                    boolean existUser = true;
                                    if (user == null) {
                                        existUser = false;
                                        user = new User(userId);
                                    }

                                    // Name and avatar are overwritten even with "" when the
                                    // response omits them.
                                    user.setName(displayName);
                                    user.setAvatarUrl(avatarUrl);
                                    user.setRole(User.Role.getRole(role));
                                    if (existUser) {
                                        db.updateUser(user);
                                    } else {
                                        db.insertUser(user);
                                    }

                                    // Participant rows hold the server's received and seen marks;
                                    // MessageLoadTask reads them back to set message states.
                                    boolean existsParticipant = db.hasParticipant(convId, userId);
                                    if (existsParticipant) {
                                        db.updateParticipant(convId, userId, receivedSeq, seenSeq);
                                    } else {
                                        db.insertParticipant(convId, userId, receivedSeq, seenSeq, User.Role.getRole(role));
                                    }

                                    participants.add(user);
                                }
                            }

                            // Same state rule as for single messages, applied to convLastSeq:
                            // sender is this user, convLastSeq 20, others seen 20 gives READ.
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

                            // Applied to this user's SEND messages, received mark first and seen
                            // mark second.
                            db.updateMessageState(1, maxSeqReceivedOthers, convId,
                                    client.getUserId(), Message.MsgType.SEND.getValue());
                            db.updateMessageState(2, maxSeqSeenOthers, convId,
                                    client.getUserId(), Message.MsgType.SEND.getValue());
                            newConv.e = participants;
                            newConv.r = creator;
                            newConv.i = created;
                            newConv.j = client.getUserId();
                            newConv.x = lastMsgObj != null ? lastMsgObj.toString() : "";
                            newConv.s = lastMsgStatus;
                            newConv.A = channelType;
                            // Any channel type other than NORMAL gives SUPPORT.
                            newConv.t = channelType != Conversation.ChannelType.NORMAL ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
                            newConv.u = state;
                            // An existing row keeps its local id instead of receiving a new one.
                            Conversation convDb = ChatDatabase.getInstance(client.j).getConversation(convId, client.getUserId());
                            if (convDb == null) {
                                int id = (int) ChatDatabase.getInstance(client.j).insertConversation(newConv);
                                newConv.a = id;
                            } else {
                                newConv.a = convDb.a;
                                // A newer local copy wins for update time, last message type and
                                // time: stored 2000 against server 1500 keeps the stored values.
                                if (convDb.getUpdateAt() > newConv.getUpdateAt()) {
                                    newConv.h = convDb.getUpdateAt();
                                    newConv.p = convDb.getLastMsgType();
                                    newConv.o = convDb.getLastTimeNewMsg();
                                }

                                ChatDatabase.getInstance(client.j).updateConversation(newConv);
                                String convLocalId = convDb.getLocalId();
                                // Skipped when the stored local id is null or already equal.
                                if (convLocalId != null && !localDbId.equals(convLocalId)) {
                                    // Move stored messages to the new local conversation id
                                    ChatDatabase localDb = ChatDatabase.getInstance(client.j);
                                    localDb.writableDb.execSQL("UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ",
                                            new String[]{localDbId, convLocalId});
                                }
                            }

                            if (callback != null) {
                                callback.onSuccess(newConv);
                            }
                            // Stops after the first non-group conversation, so at most one
                            // onSuccess per response.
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
        }
    }
}
