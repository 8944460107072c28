/*
 * Applies a server reply that removes members from a conversation: it deletes them from the local
 * ChatDatabase and from the stored conversation's participant list, marks the conversation LEFT
 * when the current user is among them, and saves it. The removed users, rebuilt as User objects,
 * go to the callback under requestId, and then the client's change listener gets an UPDATE change.
 * A non-zero r becomes an error with the reply's message. A JSON failure is only printed, so the
 * callback gets no answer.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationMembersUpdateTask implements Runnable {

    public final JsonResponse payload;
    public final MilatroClient client;

    public ConversationMembersUpdateTask(JsonResponse payload, MilatroClient client) {
        this.payload = payload;
        this.client = client;
    }

    @Override
    public final void run() {
        payload.parse();
        try {
            int r = payload.getInt("r");
            int requestId = payload.getInt("requestId");
            CallbackListener listener = client.callbacks.get(requestId);
            String convId = payload.getString("convId");

            if (r == 0) {
                ChatDatabase db = ChatDatabase.getInstance(client.context);
                JSONArray removedUsers = (JSONArray) payload.getValue("removed");
                // removedIds has one slot per array entry, and slot i is filled in the same loop
                // pass, so the array handed to the database has no gaps.
                String[] removedIds = new String[removedUsers.length()];
                boolean removedMe = false;
                ArrayList<User> users = new ArrayList<User>();

                Conversation conversation = db.getConversation(convId, client.getUserId());
                // With no stored conversation there is no list to edit, and only the database
                // delete and the callback take effect.
                List<User> participants = conversation != null ? conversation.getParticipants() : null;

                for (int i = 0; i < removedUsers.length(); i++) {
                    JSONObject removed = removedUsers.getJSONObject(i);
                    String userId = removed.getString("user");

                    // The current user's own removal is recorded here and applied to the
                    // conversation state after the loop.
                    if (userId.equals(client.getUserId())) {
                        removedMe = true;
                    }

                    removedIds[i] = userId;
                    String displayName = removed.optString("displayName");
                    String avatarUrl = removed.optString("avatarUrl");

                    User user = new User(userId);
                    user.setName(displayName);
                    user.setAvatarUrl(avatarUrl);

                    users.add(user);

                    // A linear scan per removed user; for example, removing 3 users from 10
                    // participants checks at most 30 entries.
                    if (participants != null)
                        for (int j = 0; j < participants.size(); j++) {
                            if (userId.equals(participants.get(j).getUserId())) {
                                // Only the first participant with this id is removed, and the
                                // break stops the scan at once, so the loop never reads past the
                                // shifted index.
                                participants.remove(j);
                                break;
                            }
                        }
                }

                // The database delete covers every removed id, including ids not found in the
                // stored participant list.
                db.removeParticipants(convId, removedIds);

                if (removedMe && conversation != null) {
                    conversation.state = Conversation.State.LEFT;
                }

                if (conversation != null) {
                    // The edited list is written back before updateConversation so the saved row
                    // reflects the removals.
                    conversation.participants = participants;
                    db.updateConversation(conversation);
                }

                if (listener != null) {
                    // The callback receives the User objects built from the reply, not the
                    // remaining participants.
                    listener.onSuccess(users);
                }
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    MilatroChange change = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                    changeEventListener.onChangeEvent(change);
                }

            } else {
                // An error reply must carry a message field; its text is passed to the callback as
                // it is.
                String msg = payload.getString("message");
                if (listener != null)
                    listener.onError(new MilatroError(r, msg));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
