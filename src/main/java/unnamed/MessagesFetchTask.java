/*
 * Handles a server reply to a message fetch request. It matches the reply to a waiting callback by
 * requestId, turns each entry of the msgs array into a Message, and inserts or updates that
 * Message in the local ChatDatabase. It then passes the sorted list to the callback. The delivery
 * state of each message comes from the sequence marks stored in the participants table for its
 * conversation. The success result and all three error paths are reported through the callback
 * table of the client.
 */
package unnamed;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessagesFetchTask implements Runnable {
    /**
     * Reply handled by run; parse() is called on it before any of its fields is read.
     */
    public final JsonResponse event;
    /**
     * Supplies the callback table, the context used to open the database, and the current user's
     * id.
     */
    public final MilatroClient client;

    public MessagesFetchTask(JsonResponse event, MilatroClient client) {
        super();
        this.event = event;
        this.client = client;
    }

    @Override
    public final void run() {
        this.event.parse();

        try {
            int r = this.event.getInt("r");
            int requestId = this.event.getInt("requestId");
            // The callback is looked up before the result code is checked, so the error path and
            // the success path can both use it. It may be null, and each use below checks for
            // that.
            CallbackListener listener = this.client.callbacks.get(requestId);

            // A nonzero r is the server's error code and is passed on unchanged. It goes with the
            // server's message, or with an empty string when there is none.
            if (r != 0) {
                if (listener != null) {
                    listener.onError(new MilatroError(r, this.event.getStringOrDefault("message", "")));
                }
            } else {
                JSONArray msgs = (JSONArray) this.event.getValue("msgs");
                // A missing or empty msgs array is reported as error -3, not as an empty success.
                if (msgs != null && msgs.length() > 0) {
                    ChatDatabase db = ChatDatabase.getInstance(this.client.context);
                    ArrayList messages = new ArrayList();

                    for (int i = 0; i < msgs.length(); ++i) {
                        JSONObject msgObject = msgs.getJSONObject(i);
                        String convId = msgObject.optString("convId");
                        // The conversation is looked up only to decide whether to read participant
                        // marks. When it is not stored locally, all three marks stay 0.
                        Conversation conversation = db.getConversation(convId, this.client.getUserId());
                        // These hold the highest sequence any other participant has received, the
                        // highest any other participant has seen, and the highest the current user
                        // has seen.
                        long lastOtherReceivedSeq = 0L;
                        long lastOtherSeenSeq = 0L;
                        long lastOwnSeenSeq = 0L;

                        if (conversation != null) {
                            // Each query sorts in descending order, so moveToFirst lands on the
                            // largest mark. When no row matches, the default of 0 is kept.
                            Cursor cursor = db.database.rawQuery("SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_received_seq DESC", new String[]{convId, this.client.getUserId()});
                            if (cursor != null && cursor.moveToFirst()) {
                                lastOtherReceivedSeq = cursor.getLong(0);
                            }
                            cursor.close();
                            cursor = db.database.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id <> ? ORDER BY last_msg_seen_seq DESC", new String[]{convId, this.client.getUserId()});
                            if (cursor != null && cursor.moveToFirst()) {
                                lastOtherSeenSeq = cursor.getLong(0);
                            }
                            cursor.close();
                            cursor = db.database.rawQuery("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_seen_seq DESC", new String[]{convId, this.client.getUserId()});
                            if (cursor != null && cursor.moveToFirst()) {
                                lastOwnSeenSeq = cursor.getLong(0);
                            }
                            cursor.close();
                        }

                        // optString and optLong return an empty string or 0 for missing keys, so
                        // an entry with no id or no seq is still processed with those values.
                        String localId = msgObject.optString("localDbId");
                        String id = msgObject.optString("id");
                        long createdTime = msgObject.optLong("created");
                        String senderId = msgObject.optString("user");
                        long seq = msgObject.optLong("seq");
                        double latitude = 0.0;
                        double longitude = 0.0;
                        String fileUrl = "";
                        String fileName = "";
                        long fileSize = 0L;
                        String thumbnail = "";
                        int duration = 0;
                        float imageRatio = 0.0F;
                        String stickerName = "";
                        String stickerCategory = "";
                        String contact = "";
                        // Entries without a content object are skipped entirely: they are neither
                        // stored nor returned to the callback.
                        JSONObject content = msgObject.optJSONObject("content");
                        if (content != null) {
                            String text = content.optString("content");
                            // Text comes from content.content and falls back to content.text when
                            // that is empty or only whitespace. For example, content " " with text
                            // "hi" gives "hi".
                            if (text.equals("") || text.trim().length() == 0) {
                                text = content.optString("text");
                            }

                            Message.Type type = Message.Type.getType(msgObject.optInt("type"));
                            // Only the media fields from the matching sub-object are filled in.
                            // TEXT, any type without a case, and any missing sub-object all keep
                            // the defaults set above.
                            switch (type) {
                                case TEXT:
                                    break;
                                case PHOTO:
                                    JSONObject image = content.optJSONObject("photo");
                                    if (image != null) {
                                        imageRatio = (float) image.optDouble("ratio");
                                        fileUrl = image.optString("filePath");
                                        thumbnail = image.optString("thumbnail");
                                    }
                                    break;
                                case AUDIO:
                                    JSONObject audio = content.optJSONObject("audio");
                                    if (audio != null) {
                                        fileUrl = audio.optString("filePath");
                                        duration = audio.optInt("duration");
                                    }
                                    break;
                                case FILE:
                                    JSONObject file = content.optJSONObject("file");
                                    if (file != null) {
                                        fileUrl = file.optString("filePath");
                                        fileName = file.optString("filename");
                                        fileSize = file.optLong("length");
                                    }
                                    break;
                                case VIDEO:
                                    JSONObject video = content.optJSONObject("video");
                                    if (video != null) {
                                        imageRatio = (float) video.optDouble("ratio");
                                        fileUrl = video.optString("filePath");
                                        duration = video.optInt("duration");
                                        thumbnail = video.optString("thumbnail");
                                    }
                            }

                            // Each message carries its own status; a missing one counts as 0.
                            int deletedStatus = msgObject.optInt("deletedStatus");
                            // Any nonzero status marks the message as deleted, but the message is
                            // still stored and returned.
                            boolean isDeleted = deletedStatus != 0;
                            boolean isUpdate = false;
                            // An existing stored message with this conversation and id turns the
                            // save into an update, and every field set below overwrites it.
                            Message message = db.getMessage(convId, id, this.client.getUserId(), false);
                            if (message != null) {
                                isUpdate = true;
                            } else {
                                message = new Message();
                            }

                            message.conversationId = convId;
                            message.localId = localId;
                            message.id = id;
                            message.setCreatedAt(createdTime);
                            message.sender = senderId;
                            // Sender name and avatar are set only when their keys are present.
                            // When senderInfo leaves them out, an updated message keeps the values
                            // it was loaded with.
                            JSONObject senderInfo = msgObject.optJSONObject("senderInfo");
                            if (senderInfo != null) {
                                if (senderInfo.has("display_name")) {
                                    message.senderName = senderInfo.optString("display_name");
                                }

                                if (senderInfo.has("avatar_url")) {
                                    message.senderAvatar = senderInfo.optString("avatar_url");
                                }
                            }

                            message.sequence = seq;
                            message.text = text;
                            message.type = type;
                            message.setLatitude(latitude);
                            message.setLongitude(longitude);
                            message.setFileUrl(fileUrl);
                            message.setThumbnailUrl(thumbnail);
                            message.setDuration(duration);
                            message.setImageRatio(imageRatio);
                            message.setContact(contact);
                            message.setFileName(fileName);
                            message.setFileLength(fileSize);
                            message.owner = this.client.getUserId();
                            message.setStickerCategory(stickerCategory);
                            message.setStickerName(stickerName);
                            // Own messages move from SENT to DELIVERED to READ by comparing seq
                            // with the other participants' marks. For example, seq 12 with a
                            // received mark of 15 and a seen mark of 10 ends as DELIVERED; a seen
                            // mark of 12 would make it READ.
                            if (senderId.equals(this.client.getUserId())) {
                                message.msgType = Message.MsgType.SEND;
                                message.setState(Message.State.SENT);
                                if (seq <= lastOtherReceivedSeq) {
                                    message.setState(Message.State.DELIVERED);
                                }

                                if (seq <= lastOtherSeenSeq) {
                                    message.setState(Message.State.READ);
                                }
                            } else {
                                // Incoming messages start as DELIVERED and become READ once the
                                // user's own seen mark reaches seq. With lastOwnSeenSeq 20, seq 20
                                // is READ and seq 21 stays DELIVERED.
                                message.msgType = Message.MsgType.RECEIVE;
                                message.setState(Message.State.DELIVERED);
                                if (seq <= lastOwnSeenSeq) {
                                    message.setState(Message.State.READ);
                                }
                            }

                            // Custom data is set only when metadata is present; otherwise the
                            // message keeps whatever value it already holds.
                            JSONObject metadataMsg = content.optJSONObject("metadata");
                            if (metadataMsg != null) {
                                message.setCustomData(metadataMsg);
                            }

                            message.deleted = isDeleted;
                            if (isUpdate) {
                                db.updateMessage(message);
                            } else {
                                db.insertMessage(message);
                            }

                            messages.add(message);
                        }
                    }

                    // The list is sorted with MessageComparator after all entries are stored, so
                    // its order need not follow the order of the server's array.
                    Collections.sort(messages, new MessageComparator());
                    if (listener != null) {
                        listener.onSuccess(messages);
                    }
                } else if (listener != null) {
                    listener.onError(new MilatroError(-3, "No message found."));
                }
            }
        } catch (JSONException ex) {
            // A JSON error ends the batch with an error to the listener; messages stored before it
            // stay stored.
            ex.printStackTrace();
            // requestId is read again with a default of 0 because the JSONException may have come
            // from reading requestId itself.
            CallbackUtil.sendError(-1, ex.getMessage(), this.client.callbacks.get(this.event.getIntOrDefault("requestId", 0)));
        }

    }
}
