/*
 * Handles a server reply to a user lookup. Each entry of the users array is inserted or updated in
 * ChatDatabase. Requests queued in PendingQueues for that user are then replayed through their
 * MessageHandler. The full list then goes to the callback registered under requestId. Replay
 * happens for each user inside the loop, so a user's queued requests run before later users in the
 * same reply are stored.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UsersFetchTask implements Runnable {
    public final JsonResponse event;
    public final MilatroClient client;

    public UsersFetchTask(JsonResponse event, MilatroClient client) {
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
            CallbackListener listener = this.client.callbacks.get(requestId);

            // A nonzero r is reported with its code but with a fixed message, not with text from
            // the reply.
            if (r != 0) {
                if (listener != null) {
                    listener.onError(new MilatroError(r, "SERVER ERROR"));
                }
            } else {
                JSONArray usersObj = (JSONArray) this.event.getValue("users");
                // A missing or empty users array is reported as error -3.
                if (usersObj != null && usersObj.length() > 0) {
                    ArrayList users = new ArrayList();

                    for (int i = 0; i < usersObj.length(); ++i) {
                        boolean update = false;
                        JSONObject userObj = usersObj.getJSONObject(i);
                        // userId is required, and a missing one throws. The other fields fall back
                        // to empty strings through optString.
                        String userId = userObj.getString("userId");
                        String name = userObj.optString("displayName");
                        String avatar = userObj.optString("avatarUrl");
                        String email = userObj.optString("email");
                        String phoneNumber = userObj.optString("phone");
                        String location = userObj.optString("location");
                        String browser = userObj.optString("browser");
                        String platform = userObj.optString("platform");
                        String device = userObj.optString("device");
                        String ipAddress = userObj.optString("ipaddress");
                        String hostName = userObj.optString("hostname");
                        String userAgent = userObj.optString("useragent");
                        User user = ChatDatabase.getInstance(this.client.context).getUser(userId);
                        if (user != null) {
                            update = true;
                        } else {
                            user = new User(userId);
                        }

                        // Every setter runs on every entry, so an update replaces stored values
                        // with empty strings for any field the reply leaves out.
                        user.setName(name);
                        user.setAvatarUrl(avatar);
                        user.setEmail(email);
                        user.setPhone(phoneNumber);
                        user.setLocation(location);
                        user.setBrowser(browser);
                        user.setPlatform(platform);
                        user.setDevice(device);
                        user.setIpAddress(ipAddress);
                        user.setHostName(hostName);
                        user.setUserAgent(userAgent);
                        if (update) {
                            ChatDatabase.getInstance(this.client.context).updateUser(user);
                        } else {
                            ChatDatabase.getInstance(this.client.context).insertUser(user);
                        }

                        users.add(user);
                        // replay requests that were waiting for this user
                        Queue<JsonResponse> pendingRequests = PendingQueues.queues.get(userId);
                        if (pendingRequests != null) {
                            while(true) {
                                // The queue is drained one request at a time, and each continue
                                // returns here. Only when the queue is empty is it removed from
                                // PendingQueues and the loop left.
                                if (!pendingRequests.isEmpty()) {
                                    JsonResponse request = pendingRequests.remove();
                                    SocketConnectionThread socket = this.client.socketConnection;
                                    // waits until no other thread holds the lock
                                    synchronized (StatusListenerRegistry.lock) {
                                    }

                                    socket.lastActivity = System.currentTimeMillis();
                                    MessageHandler handler = MessageHandler.handlers.get(request.messageType);
                                    // A request with no handler for its messageType is dropped
                                    // from the queue without any report.
                                    if (handler == null) {
                                        continue;
                                    } else {
                                        try {
                                            // A failing handler only prints its trace, and the
                                            // remaining requests in the queue are still replayed.
                                            handler.handle(request, socket.state.client);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            continue;
                                        }
                                        continue;
                                    }
                                }

                                PendingQueues.queues.remove(userId);
                                break;
                            }
                        }
                    }

                    // Success carries every user in the reply, in the order of the server's array.
                    if (listener != null) {
                        listener.onSuccess(users);
                    }
                } else if (listener != null) {
                    listener.onError(new MilatroError(-3, "No user found"));
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }
}
