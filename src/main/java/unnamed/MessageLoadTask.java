/*
 * Turns a message-load reply into stored and delivered messages. With r of 0 and a non-empty msgs
 * array, it reads the highest received and seen sequence marks for the conversation from the local
 * participants table. It then builds or updates one Message for each entry that has a content
 * object and writes each to ChatDatabase. The list is sorted with MessageSequenceComparator, a
 * receipt goes out through ReceiptSender when the newest received message passes the user's own
 * received mark, and the list is passed to the callback registered under requestId. An error
 * reply, an empty array and a JSON failure each reach the callback as errors with their own codes.
 */
package unnamed;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageLoadTask implements Runnable {

    private final JsonResponse response;
    private final MilatroClient client;

    public MessageLoadTask(JsonResponse response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public final void run() {
        // Parse first; any JSONException thrown below ends run at the catch, which tells the
        // listener.
        response.parse();
        try {
            // r is read with getInt, not a defaulting getter, so a missing r throws and lands in
            // the catch.
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            // The callback may be null. Each notification below checks for that, and the database
            // writes still happen without one.
            CallbackListener callback = client.callbacks.get(requestId);
            if (r == 0) {
                // A null or empty array skips all database work and leads to the -3 "No message
                // found." error.
                JSONArray msgs = (JSONArray) response.getValue("msgs");
                if (null != msgs && msgs.length() > 0) {
                    ChatDatabase db = ChatDatabase.getInstance(client.context);
                    ArrayList<Message> messages = new ArrayList<>();
                    // convId is read only when there are messages. Every participants query and
                    // every stored message uses it.
                    String convId = response.getString("convId");

                    // When no conversation row is found, all four marks stay 0. Every sent message
                    // then stays SENT, received messages stay DELIVERED, and any received message
                    // with a sequence above 0 triggers a receipt.
                    Conversation conv = db.getConversation(convId, client.getUserId());

                    long maxSeqReceivedOthers = 0;
                    long maxSeqSeenOthers = 0;
                    long maxSeqReceivedMe = 0;
                    long maxSeqSeenMe = 0;

                    // Highest sequence numbers received and seen by the other participants and by the current user
                    if (conv != null) {
                        // Sorting DESC and taking the first row picks the largest mark among the
                        // other participants. With no matching rows, the mark keeps its 0 default.
                        Cursor receivedOthers = db.database.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_received_seq DESC",
                                new String[]{convId, client.getUserId()});
                        if (receivedOthers != null && receivedOthers.moveToFirst()) {
                            maxSeqReceivedOthers = receivedOthers.getLong(0);
                        }
                        receivedOthers.close();
                        Cursor seenOthers = db.database.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC",
                                new String[]{convId, client.getUserId()});
                        if (seenOthers != null && seenOthers.moveToFirst()) {
                            maxSeqSeenOthers = seenOthers.getLong(0);
                        }
                        seenOthers.close();
                        // The user's own marks serve two purposes: the received mark decides
                        // whether a receipt is sent, and the seen mark decides whether a received
                        // message counts as READ.
                        Cursor receivedMe = db.database.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC",
                                new String[]{convId, client.getUserId()});
                        if (receivedMe != null && receivedMe.moveToFirst()) {
                            maxSeqReceivedMe = receivedMe.getLong(0);
                        }
                        receivedMe.close();
                        Cursor seenMe = db.database.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC",
                                new String[]{convId, client.getUserId()});
                        if (seenMe != null && seenMe.moveToFirst()) {
                            maxSeqSeenMe = seenMe.getLong(0);
                        }
                        seenMe.close();
                    }

                    for (int i = 0; i < msgs.length(); i++) {
                        JSONObject msgObject = msgs.getJSONObject(i);
                        // org.json's opt getters return "" or 0 for missing keys, so an entry
                        // without an id or seq is still processed with those values.
                        String localDbId = msgObject.optString("localDbId");
                        String serverMsgId = msgObject.optString("id");
                        long created = msgObject.optLong("created");
                        String sender = msgObject.optString("user");
                        long sequence = msgObject.optLong("seq");

                        // These defaults are written to every message. A field that the message's
                        // type does not fill is therefore reset on an existing row as well.
                        double lat = 0.0;
                        double lon = 0.0;
                        String url = "";
                        String fileName = "";
                        long fileLength = 0L;
                        String thumbUrl = "";
                        int duration = 0;
                        float ratio = 0.0f;
                        String stickerCategory = "";
                        String stickerName = "";
                        ArrayList<User> participants = new ArrayList<>();
                        String contentVCF = "";

                        // An entry without a content object is neither stored nor added to the
                        // returned list.
                        JSONObject contentObject = msgObject.optJSONObject("content");
                        if (null != contentObject) {
                            String content = contentObject.optString("content");
                            // The "text" key is used only when "content" is empty or whitespace.
                            if (content.equals("") || content.trim().length() == 0) {
                                content = contentObject.optString("text");
                            }

                            Message.Type type = Message.Type.getType(msgObject.optInt("type"));

                            // Each branch fills only the fields of its own type. The other fields
                            // keep the defaults set above.
                            switch (type) {
                                case PHOTO:
                                    JSONObject photoObj = contentObject.optJSONObject("photo");
                                    if (null != photoObj) {
                                        ratio = (float) photoObj.optDouble("ratio", 0.0D);
                                        url = photoObj.optString("filePath");
                                        thumbUrl = photoObj.optString("thumbnail");
                                    }
                                    break;
                                case VIDEO:
                                    JSONObject videoObj = contentObject.optJSONObject("video");
                                    if (null != videoObj) {
                                        ratio = (float) videoObj.optDouble("ratio", 0.0D);
                                        url = videoObj.optString("filePath");
                                        duration = videoObj.optInt("duration");
                                        thumbUrl = videoObj.optString("thumbnail");
                                    }

                                    break;
                                case AUDIO:
                                    JSONObject audioObj = contentObject.optJSONObject("audio");
                                    if (null != audioObj) {
                                        url = audioObj.optString("filePath");
                                        duration = audioObj.optInt("duration");
                                    }

                                    break;
                                case FILE:
                                    JSONObject fileObj = contentObject.optJSONObject("file");
                                    if (null != fileObj) {
                                        url = fileObj.optString("filePath");
                                        fileName = fileObj.optString("filename");
                                        fileLength = fileObj.optLong("length");
                                    }

                                    break;
                                case LOCATION:
                                    JSONObject locationObj = contentObject.optJSONObject("location");
                                    if (null != locationObj) {
                                        // optDouble without a default yields NaN for a missing
                                        // coordinate, not 0.0.
                                        lat = locationObj.optDouble("lat");
                                        lon = locationObj.optDouble("lon");
                                    }

                                    break;
                                case CONTACT:
                                    JSONObject contactObj = contentObject.optJSONObject("contact");
                                    if (null != contactObj) {
                                        contentVCF = contactObj.optString("vcard");
                                    }

                                    break;
                                case INFO:
                                case CREATE:
                                    // For INFO and CREATE the stored text is the whole content
                                    // object as a JSON string, not its content or text value.
                                    content = contentObject.toString();
                                    JSONArray participantArray = contentObject.optJSONArray("participants");
                                    if (null != participantArray && participantArray.length() > 0) {
                                        for (int j = 0; j < participantArray.length(); ++j) {
                                            String userId = participantArray.getString(j);
                                            participants.add(new User(userId));
                                        }
                                    }
                                    break;
                                case STICKER:
                                    JSONObject stickerObj = contentObject.optJSONObject("sticker");
                                    if (null != stickerObj) {
                                        stickerCategory = stickerObj.optString("category");
                                        stickerName = stickerObj.optString("name");
                                    }
                                    break;
                                case RENAME:
                                case NOTIFICATION:
                                    // RENAME and NOTIFICATION likewise store the whole content
                                    // object as JSON text.
                                    content = contentObject.toString();
                                    break;
                                default:
                                    break;
                            }

                            // Each message carries its own status; a missing one counts as 0.
                            int deletedStatus = msgObject.optInt("deletedStatus");
                            boolean isDeleted = deletedStatus != 0;
                            // The lookup by conversation, server id and owner decides between the
                            // update and the insert further down.
                            Message msgDb = db.getMessage(convId, serverMsgId, client.getUserId(), false);
                            boolean msgExists = msgDb != null;
                            if (!msgExists) {
                                msgDb = new Message();
                            }
                            // These assignments apply to new and existing rows alike, so the
                            // reply's values replace whatever was stored.
                            msgDb.conversationId = convId;
                            msgDb.localId = localDbId;
                            msgDb.id = serverMsgId;
                            msgDb.setCreatedAt(created);
                            msgDb.sender = sender;
                            JSONObject senderInfoObj = msgObject.optJSONObject("senderInfo");
                            if (null != senderInfoObj) {
                                // The name and avatar are set only when their keys are present. An
                                // existing message otherwise keeps its earlier values.
                                if (senderInfoObj.has("display_name")) {
                                    msgDb.senderName = senderInfoObj.optString("display_name");
                                }

                                if (senderInfoObj.has("avatar_url")) {
                                    msgDb.senderAvatar = senderInfoObj.optString("avatar_url");
                                }
                            }

                            msgDb.sequence = sequence;
                            msgDb.text = content;
                            msgDb.type = type;
                            msgDb.setLatitude(lat);
                            msgDb.setLongitude(lon);
                            msgDb.setFileUrl(url);
                            msgDb.setThumbnailUrl(thumbUrl);
                            msgDb.setDuration(duration);
                            msgDb.setImageRatio(ratio);
                            msgDb.setContact(contentVCF);
                            msgDb.setFileName(fileName);
                            msgDb.setFileLength(fileLength);
                            msgDb.owner = client.getUserId();
                            msgDb.setStickerCategory(stickerCategory);
                            msgDb.setStickerName(stickerName);
                            // The checks run in ascending order and each may override the last, so
                            // READ wins over DELIVERED. Example: seq 5 with others' received mark
                            // 7 and seen mark 4 gives SENT, then DELIVERED because 5 is at most 7,
                            // and it stays short of READ because 5 exceeds 4.
                            if (sender.equals(client.getUserId())) {
                                msgDb.msgType = Message.MsgType.SEND;
                                msgDb.setState(Message.State.SENT);
                                if (sequence <= maxSeqReceivedOthers) {
                                    msgDb.setState(Message.State.DELIVERED);
                                }

                                if (sequence <= maxSeqSeenOthers) {
                                    msgDb.setState(Message.State.READ);
                                }
                            } else {
                                // A received message is at least DELIVERED. Example: with the
                                // user's seen mark at 10, seq 9 becomes READ and seq 12 stays
                                // DELIVERED.
                                msgDb.msgType = Message.MsgType.RECEIVE;
                                msgDb.setState(Message.State.DELIVERED);
                                if (sequence <= maxSeqSeenMe) {
                                    msgDb.setState(Message.State.READ);
                                }
                            }

                            // Metadata is read from the content object, not from the message
                            // entry.
                            JSONObject customObj = contentObject.optJSONObject("metadata");
                            if (null != customObj) {
                                msgDb.setCustomData(customObj);
                            }

                            // Any non-zero deletedStatus, for example 2, marks the message
                            // deleted.
                            msgDb.deleted = isDeleted;
                            if (msgExists) {
                                db.updateMessage(msgDb);
                            } else {
                                db.insertMessage(msgDb);
                            }

                            // Inserted and updated messages alike go into the list returned to the
                            // callback.
                            messages.add(msgDb);
                        }
                    }

                    // Sorting happens after all writes, so the returned order follows the
                    // comparator, not the order of the server array.
                    Collections.sort(messages, new MessageSequenceComparator());

                    if (messages.size() > 0) {
                        Message lastMsg = null;

                        // Latest received message
                        for (int i = messages.size() - 1; i >= 0; --i) {
                            if (messages.get(i).getMsgType() == Message.MsgType.RECEIVE) {
                                lastMsg = messages.get(i);
                                break;
                            }
                        }

                        // Example: with the user's received mark at 8 and the newest received seq
                        // at 11, a receipt is sent. If every message was sent by the user, lastMsg
                        // stays null and no receipt goes out.
                        if (lastMsg != null && lastMsg.getSequence() > maxSeqReceivedMe) {
                            ReceiptSender.send(client, requestId, lastMsg, 1);
                        }
                    }

                    // The list can be empty if no entry had a content object; success is still
                    // reported.
                    if (callback != null) {
                        callback.onSuccess(messages);
                    }
                } else if (callback != null) {
                    // -3 covers both a missing and an empty msgs array.
                    callback.onError(new MilatroError(-3, "No message found."));
                }
            } else if (callback != null) {
                // The server's non-zero r is passed through as the error code.
                callback.onError(new MilatroError(r, "Failed to load messages"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // requestId is read again with a default of 0, because the failure may have happened
            // before the first read succeeded.
            CallbackUtil.sendError(-1, e.getMessage(), client.callbacks.get(response.getIntOrDefault("requestId", 0)));
        }
    }
}
