package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a message-list reply into Message objects and hands them to the CallbackListener stored in
 * client.callbacks under the reply's requestId.
 */
public final class MessageListResponseHandler extends MessageHandler {

    @Override
    public final void handle(JsonResponse response, MilatroClient client) {
        response.parse();

        try {
            int r = response.getInt("r");
            int requestId = response.getInt("requestId");
            // May be null; then no callback fires, but the list is still parsed.
            CallbackListener<List<Message>> listener = client.callbacks.get(requestId);
            if (r == 0) {
                JSONArray listMsgs = response.getJSONArray("listMsgs");
                // A missing or empty "listMsgs" is reported as error -100, not as a successful
                // empty list.
                if (listMsgs != null && listMsgs.length() > 0) {
                    ArrayList<Message> messageList = new ArrayList<>();

                    // getJSONObject throws on an entry that is not an object, which aborts the
                    // whole list with an error to the listener.
                    for (int i = 0; i < listMsgs.length(); ++i) {
                        JSONObject msgJson = listMsgs.getJSONObject(i);
                        String convId = msgJson.optString("convId");
                        // "localDbId" becomes the local id and "id" the server id; optString gives
                        // "" for an absent key.
                        String localId = msgJson.optString("localDbId");
                        String serverMsgId = msgJson.optString("id");
                        long createdAt = msgJson.optLong("created");
                        String sender = msgJson.optString("user");
                        long seq = msgJson.optLong("seq");
                        double lat = 0.0D;
                        double lon = 0.0D;
                        String localFilePath = "";
                        String fileName = "";
                        long fileLength = 0L;
                        String imageThumbnailUrl = "";
                        int audioDuration = 0;
                        float imageRatio = 0.0F;
                        String stickerName = "";
                        String stickerCategory = "";
                        ArrayList<User> participants = new ArrayList<>();
                        String vcardStr = "";
                        // Entries without a "content" object are skipped, so the list handed over
                        // can be shorter than "listMsgs", or even empty.
                        JSONObject jsonContent = msgJson.optJSONObject("content");
                        if (jsonContent != null) {
                            JSONArray participantsJArray;
                            JSONObject location;
                            JSONObject contact;
                            JSONObject photo;
                            JSONObject video;
                            JSONObject audio;
                            JSONObject file;
                            JSONObject sticker;
                            JSONObject metadata;
                            String content = jsonContent.optString("content", "");
                            Message.Type type = Message.Type.getType(msgJson.optInt("type"));

                            // Types with no case keep the defaults above and the raw "content"
                            // text.
                            switch (type) {
                                case INFO:
                                case CREATE:
                                    participantsJArray = jsonContent.optJSONArray("participants");
                                    if (participantsJArray != null && participantsJArray.length() > 0) {
                                        for (int j = 0; j < participantsJArray.length(); ++j) {
                                            String userId = participantsJArray.getString(j);
                                            participants.add(new User(userId));
                                        }
                                    }

                                    // For these types the whole content object, participants
                                    // included, is kept as the message text.
                                    content = jsonContent.toString();
                                    break;
                                case LOCATION:
                                    location = jsonContent.optJSONObject("location");
                                    if (location != null) {
                                        // optDouble yields NaN, not 0, when "lat" or "lon" is
                                        // missing inside a present location object.
                                        lat = location.optDouble("lat");
                                        lon = location.optDouble("lon");
                                    }
                                    break;
                                case CONTACT:
                                    contact = jsonContent.optJSONObject("contact");
                                    if (contact != null) {
                                        vcardStr = contact.optString("vcard");
                                    }
                                    break;
                                case PHOTO:
                                    photo = jsonContent.optJSONObject("photo");
                                    if (photo != null) {
                                        // A missing "ratio" yields NaN, which stays NaN after the
                                        // cast to float.
                                        imageRatio = (float) photo.optDouble("ratio");
                                        localFilePath = photo.optString("filePath");
                                        imageThumbnailUrl = photo.optString("thumbnail");
                                    }
                                    break;
                                case VIDEO:
                                    video = jsonContent.optJSONObject("video");
                                    if (video != null) {
                                        imageRatio = (float) video.optDouble("ratio");
                                        localFilePath = video.optString("filePath");
                                        // Video shares the duration and ratio fields with audio
                                        // and photo; optInt yields 0 when "duration" is absent.
                                        audioDuration = video.optInt("duration");
                                        imageThumbnailUrl = video.optString("thumbnail");
                                    }
                                    break;
                                case AUDIO:
                                    audio = jsonContent.optJSONObject("audio");
                                    if (audio != null) {
                                        localFilePath = audio.optString("filePath");
                                        audioDuration = audio.optInt("duration");
                                    }
                                    break;
                                case FILE:
                                    file = jsonContent.optJSONObject("file");
                                    if (file != null) {
                                        localFilePath = file.optString("filePath");
                                        fileName = file.optString("filename");
                                        fileLength = file.optLong("length");
                                    }
                                    break;
                                case STICKER:
                                    sticker = jsonContent.optJSONObject("sticker");
                                    if (sticker != null) {
                                        stickerCategory = sticker.optString("category");
                                        stickerName = sticker.optString("name");
                                    }
                                    break;
                                case RENAME:
                                case NOTIFICATION:
                                    // Last case, so no break is needed.
                                    content = jsonContent.toString();
                            }

                            // Any nonzero status marks the message deleted; a missing value counts
                            // as 0.
                            int deletedStatus = msgJson.optInt("deletedStatus");
                            boolean isDeleted = false;
                            if (deletedStatus != 0) {
                                isDeleted = true;
                            }

                            Message msg = new Message();
                            msg.conversationId = convId;
                            msg.localId = localId;
                            msg.id = serverMsgId;
                            msg.setCreatedAt(createdAt);
                            msg.sender = sender;
                            JSONObject senderInfo = msgJson.optJSONObject("senderInfo");
                            if (senderInfo != null) {
                                // has() is checked first so an absent key leaves the field as it
                                // was instead of setting "".
                                if (senderInfo.has("display_name")) {
                                    msg.senderName = senderInfo.optString("display_name");
                                }

                                if (senderInfo.has("avatar_url")) {
                                    msg.senderAvatar = senderInfo.optString("avatar_url");
                                }
                            }

                            msg.sequence = seq;
                            msg.text = content;
                            msg.type = type;
                            msg.setLatitude(lat);
                            msg.setLongitude(lon);
                            msg.setFileUrl(localFilePath);
                            msg.setThumbnailUrl(imageThumbnailUrl);
                            msg.setDuration(audioDuration);
                            msg.setImageRatio(imageRatio);
                            msg.setContact(vcardStr);
                            msg.setFileName(fileName);
                            msg.setFileLength(fileLength);
                            msg.owner = client.getUserId();
                            msg.setStickerCategory(stickerCategory);
                            msg.setStickerName(stickerName);
                            // Direction follows the sender: the current user's own messages come
                            // back as SEND/SENT, all others as RECEIVE/DELIVERED.
                            if (sender.equals(client.getUserId())) {
                                msg.msgType = Message.MsgType.SEND;
                                msg.setState(Message.State.SENT);
                            } else {
                                msg.msgType = Message.MsgType.RECEIVE;
                                msg.setState(Message.State.DELIVERED);
                            }

                            // Custom data is set only when "metadata" is an object; otherwise the
                            // Message keeps its default.
                            metadata = jsonContent.optJSONObject("metadata");
                            if (metadata != null) {
                                msg.setCustomData(metadata);
                            }

                            msg.deleted = isDeleted;
                            messageList.add(msg);
                        }
                    }

                    if (listener != null) {
                        listener.onSuccess(messageList);
                    }
                } else if (listener != null) {
                    listener.onError(new MilatroError(-100, "No message found."));
                }
            } else if (listener != null) {
                // Server errors pass r through as the error code, with the reply's "message" text
                // or "Error" when absent.
                listener.onError(new MilatroError(r, response.getStringOrDefault("message", "Error")));
            }
        } catch (JSONException e) {
            // On malformed JSON the listener is told of the failure.
            e.printStackTrace();
            CallbackUtil.sendError(-1, e.getMessage(), client.callbacks.get(response.getIntOrDefault("requestId", 0)));
        }

    }
}
