/*
 * Turns a server reply to a conversation-info request into a Conversation object, syncs its
 * participants and message states into the local chat database, and reports the result to the
 * callback registered under the reply's requestId. Only the first entry of listConvs is read.
 * Participant sequence numbers decide the last message's state and which sent messages get
 * updated. An already stored conversation row is rewritten but keeps its own timestamps when they
 * are newer. Failures reach the same callback as errors.
 */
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

public final class ConversationInfoTask implements Runnable {

	public final JsonResponse response;
	public final MilatroClient client;

	public ConversationInfoTask(JsonResponse response, MilatroClient client) {
		this.response = response;
		this.client = client;
	}

	/* 서버 응답(response)을 처리하고 오류가 없을 경우 대화 정보를 업데이트합니다. 대화 데이터를 얻어와서 대화 정보를 만들고, 
	   참가자 정보와 메시지 상태 등을 설정합니다. 
	   
	   마지막으로 대화가 데이터베이스에 이미 있으면 갱신하고, 지정된 리스너(listener)에 결과를 전달합니다. JSON 예외가 발생한 경우 StackTrace를 출력합니다.*/
	@Override
	final public void run() {
		response.parse();

		try {
			int r = response.getInt("r");
			int requestId = response.getInt("requestId");
			// The callback may be absent, and every notification below checks it for null.
			CallbackListener listener = client.callbacks.get(requestId);
			if (r == 0) {
				ChatDatabase db = ChatDatabase.getInstance(client.context);
				JSONArray conversations = response.getJSONArray("listConvs");
				// An absent or empty listConvs goes to the error branch with code -3; when several
				// conversations are sent, only index 0 is used.
				if (conversations != null && conversations.length() > 0) {
					JSONObject conversation = conversations.getJSONObject(0);

					String id = conversation.optString("convId");
					String localId = conversation.optString("localDbId");
					long lastTimeNewMsg = conversation.optLong("lastTimeNewMsg");
					Message.Type lastMsgType = Message.Type.getType(conversation.optInt("lastMsgType"));
					int unread = conversation.optInt("unread");
					long updateAt = conversation.optLong("lastUpdate");
					JSONObject jsonLastMsg = conversation.optJSONObject("lastMsg");
					String lastMsg = "";
					if (jsonLastMsg != null) {
						lastMsg = jsonLastMsg.optString("content");
					}
					String creator = conversation.optString("creator");
					long createdDatetime = conversation.optLong("created");
					boolean isGroup = conversation.optBoolean("isGroup");
					// One-to-one conversations are always distinct, while groups take isDistinct
					// from the reply and default to true when the key is missing.
					boolean isDistinct = true;
					if (isGroup) {
						isDistinct = conversation.optBoolean("isDistinct", true);
					}
					String lastMsgSenderId = conversation.optString("lastMsgSender");
					JSONObject jsonLastMsgSenderInfo = conversation.optJSONObject("lastMsgSenderInfo");
					String lastMsgSenderName = "";
					String lastMsgSenderAvatar = "";
					if (jsonLastMsgSenderInfo != null) {
						// The id inside lastMsgSenderInfo is used only when the top-level
						// lastMsgSender is empty; the name and avatar always come from the info
						// object when it exists.
						if (ClientUtils.isEmpty(lastMsgSenderId)) {
							lastMsgSenderId = jsonLastMsgSenderInfo.optString("user");
						}
						lastMsgSenderName = jsonLastMsgSenderInfo.optString("display_name");
						lastMsgSenderAvatar = jsonLastMsgSenderInfo.optString("avatar_url");
					}
					String name = conversation.optString("convName");
					JSONArray participants = conversation.optJSONArray("participants");
					long lastSequence = conversation.optLong("convLastSeq");
					String lastMsgId = conversation.optString("lastMsgId");
					long lastMsgSeqReceived = conversation.optLong("lastMsgSeqReceived");
					// Starts as SENT and is raised to DELIVERED or READ once the participant
					// sequences are known.
					Message.State lastMsgState = Message.State.SENT;
					String pinMessageId = conversation.optString("pinMsgId", "");
					int channelType = conversation.optInt("channelType");
					boolean ended = conversation.optBoolean("ended");
					String oaId = conversation.optString("oaId");
					String customData = conversation.optString("customData");

					//Create conversation
					Conversation conv = new Conversation();
					conv.convId = id;
					conv.localId = localId;
					conv.lastTimeNewMsg = lastTimeNewMsg;
					conv.lastMsgType = lastMsgType;
					conv.unread = unread;
					conv.updateAt = updateAt;
					conv.lastMsg = lastMsg;
					conv.isGroup = isGroup;
					conv.isDistinct = isDistinct;
					conv.lastMsgSender = lastMsgSenderId;
					conv.lastMsgSenderName = lastMsgSenderName;
					conv.lastMsgSenderAvatar = lastMsgSenderAvatar;
					conv.setName(name);
					conv.lastSeq = lastSequence;
					conv.lastMsgId = lastMsgId;
					conv.lastMsgSeqReceived = lastMsgSeqReceived;
					conv.pinMsgId = pinMessageId;
					conv.channelType = Conversation.ChannelType.getType(channelType);
					// Any nonzero channelType marks a support conversation, and 0 gives the
					// default type.
					conv.type = channelType != 0 ? Conversation.Type.SUPPORT : Conversation.Type.DEFAULT;
					conv.ended = ended;
					conv.oaId = oaId;
					conv.customData = customData;

					ArrayList<User> participantsList = new ArrayList<>();
					// Highest received and seen sequences, kept apart for other users and for the
					// signed-in user; all start at 0, so with no participants every comparison
					// below runs against 0.
					long otherReceivedSeq = 0;
					long otherSeenSeq = 0;
					long selfReceivedSeq = 0;
					long selfSeenSeq = 0;
					// Stays LEFT unless the signed-in user's id appears among the participants.
					Conversation.State convState = Conversation.State.LEFT;

					//Add participants
					if (participants != null && participants.length() > 0) {
						for (int i = 0; i < participants.length(); i++) {
							JSONObject jsonParticipant = participants.getJSONObject(i);
							String userId = jsonParticipant.optString("user");
							if (userId.equals(client.getUserId())) {
								convState = Conversation.State.DEFAULT;
							}
							long receivedSeq = jsonParticipant.optLong("lastMsgSeqReceived");
							long seenSeq = jsonParticipant.optLong("lastMsgSeqSeen");
							if (!userId.equals(client.getUserId())) {
								// Keeps the highest sequence reported by any other user; with
								// others at 5 and 8, otherReceivedSeq ends at 8.
								if (receivedSeq > otherReceivedSeq) {
									otherReceivedSeq = receivedSeq;
								}
								if (seenSeq > otherSeenSeq) {
									otherSeenSeq = seenSeq;
								}
							} else {
								if (receivedSeq > selfReceivedSeq) {
									selfReceivedSeq = receivedSeq;
								}
								if (seenSeq > selfSeenSeq) {
									selfSeenSeq = seenSeq;
								}
							}
							String userName = jsonParticipant.optString("displayName", "");
							String userAvatar = jsonParticipant.optString("avatarUrl", "");
							String role = jsonParticipant.optString("role");
							// Each participant is upserted: an existing user row is updated,
							// otherwise a new one is inserted, and the name and avatar are
							// overwritten even when the reply leaves them empty.
							User user = db.getUser(userId);
							boolean isUserExist = true;
							if (user == null) {
								isUserExist = false;
								user = new User(userId);
							}
							user.setName(userName);
							user.setAvatarUrl(userAvatar);
							user.setRole(User.Role.getRole(role));

							if (isUserExist) {
								db.updateUser(user);
							} else {
								db.insertUser(user);
							}
							// The participant row for this conversation and user is updated with
							// both sequences, or inserted with the role as well.
							if (db.hasParticipant(id, userId)) {
								db.updateParticipant(id, userId, receivedSeq, seenSeq);
							} else {
								db.insertParticipant(id, userId, receivedSeq, seenSeq, User.Role.getRole(role));
							}
							participantsList.add(user);
						}
					}

					// With lastSequence 10: for a message from someone else, selfSeenSeq 10 gives
					// READ and 9 gives DELIVERED; for the user's own message, otherReceivedSeq 12
					// with otherSeenSeq 8 gives DELIVERED, and both below 10 leave SENT.
					if (!lastMsgSenderId.equals(client.getUserId())) {
						lastMsgState = Message.State.DELIVERED;
						if (lastSequence <= selfSeenSeq) {
							lastMsgState = Message.State.READ;
						}
					} else {
						if (lastSequence <= otherReceivedSeq) {
							lastMsgState = Message.State.DELIVERED;
						}
						if (lastSequence <= otherSeenSeq) {
							lastMsgState = Message.State.READ;
						}
					}

					// Runs twice on this conversation's messages sent by the signed-in user, first
					// with the highest sequence others received, then with the highest they saw.
					db.updateMessageState(1, otherReceivedSeq, id, client.getUserId(), Message.MsgType.SEND.getValue());
					db.updateMessageState(2, otherSeenSeq, id, client.getUserId(), Message.MsgType.SEND.getValue());

					conv.participants = participantsList;
					conv.creator = creator;
					conv.created = createdDatetime;
					conv.owner = client.getUserId();
					conv.lastMsgData = jsonLastMsg != null ? jsonLastMsg.toString() : "";
					conv.lastMsgState = lastMsgState;
					conv.state = convState;

					// Only a conversation already stored for this user is written back; one not
					// found reaches the listener without being saved.
					Conversation storedConversation= ChatDatabase.getInstance(client.context).getConversation(id, client.getUserId());
					if (storedConversation != null) {
						conv.rowId = storedConversation.rowId;

						// A stored row with a newer updateAt keeps its updateAt, lastMsgType and
						// lastTimeNewMsg, while every other field comes from the reply; stored 500
						// against reply 400 keeps 500.
						if (storedConversation.getUpdateAt() > conv.getUpdateAt()) {
							conv.updateAt = storedConversation.getUpdateAt();
							conv.lastMsgType = storedConversation.getLastMsgType();
							conv.lastTimeNewMsg = storedConversation.getLastTimeNewMsg();
						}
						db.updateConversation(conv);
						String oldLocalId = storedConversation.getLocalId();
						// When the server's localDbId differs from the stored one, messages filed
						// under the old local id are moved to the new one so they stay linked to
						// this conversation.
						if (oldLocalId != null && !localId.equals(oldLocalId)) {
							db.database.execSQL("UPDATE messages SET conv_local_id = ? WHERE conv_local_id = ? ",
									new String[]{localId, oldLocalId});
						}
					}

					if (listener != null) {
						listener.onSuccess(conv);
					}
				} else {
					if (listener != null) {
						listener.onError(new MilatroError(-3, "No conversation found."));
					}
				}
			} else {
				if (listener != null) {
					listener.onError(new MilatroError(r, "Fail to get the conversation info."));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON error is reported as -1 to the callback found by requestId, with 0 as the key
			// when requestId can't be read.
			CallbackUtil.sendError(-1, e.getMessage(), client.callbacks.get(response.getIntOrDefault("requestId", 0)));
		}
	}
}
