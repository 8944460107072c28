/*
 * Sends push registration requests and handles their replies. register and unregister record the
 * token under the request id before sending. run, on client.executor, takes that token back out by
 * the reply's requestId and updates the stored preferences when the reply's r is 0. A reply with
 * an unknown id or a non-zero r changes nothing, but its map entry is still removed.
 */
package unnamed;

import android.content.Context;

import com.milatro.MilatroClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers and unregisters the app's push token on the server, and handles the replies: an
 * accepted registration is stored as {"status":"registered","token":...} under
 * "push_register_<package>", an accepted unregistration leaves "push_unregister".
 */
public final class PushRegistrar implements Runnable {
    /**
     * requestId to the token that the request is about.
     */
    static final Map<Integer, String> tokens = new ConcurrentHashMap<>();

    public final JsonResponse message;
    public final MilatroClient client;

    public PushRegistrar(JsonResponse message, MilatroClient client) {
        this.message = message;
        this.client = client;
    }

    public static void register(int requestId, MilatroClient client, String token, String packageName) {
        JsonResponse request = new JsonResponse(MessageType.PUSH_REGISTER);
        request.put("requestId", requestId);
        request.put("token", token);
        request.put("packageName", packageName);
        // The token is stored before sending, so the entry is in place whichever thread later
        // handles the reply.
        tokens.put(requestId, token);
        client.socketHandler.send(request);
    }

    public static void unregister(MilatroClient client, String token, String packageName, String userId, int projectId, int requestId) {
        JsonResponse request = new JsonResponse(MessageType.PUSH_UNREGISTER);
        request.put("requestId", requestId);
        request.put("token", token);
        request.put("packageName", packageName);
        request.put("userId", userId);
        request.put("projectId", projectId);
        tokens.put(requestId, token);
        client.socketHandler.send(request);
    }

    @Override
    public final void run() {
        // parse must come before the getters. A missing requestId or r throws JSONException, which
        // is printed and ends run.
        message.parse();
        try {
            // remove both reads and clears the entry, so a second reply with the same id finds
            // nothing.
            String token = tokens.remove(message.getInt("requestId"));
            if (token == null || message.getInt("r") != 0) {
                return;
            }
            Context context = client.context;
            PrefsStore.getInstance(context);
            if (message.messageType == MessageType.PUSH_REGISTER) {
                JSONObject registration = new JSONObject();
                registration.put("status", "registered");
                registration.put("token", token);
                // The key uses the context's package name, not the packageName sent in the
                // request.
                PrefsStore.editor.putString("push_register_" + context.getPackageName(), registration.toString());
            } else {
                // push_unregister holds a JSON array of objects with a "token" field, and every
                // entry with this token is dropped. For example, [{"token":"a"},{"token":"b"}]
                // becomes [{"token":"b"}] for token "a".
                String pushUnregister = PrefsStore.getString("push_unregister");
                JSONArray entries = pushUnregister == null ? new JSONArray() : new JSONArray(pushUnregister);
                JSONArray left = new JSONArray();
                for (int i = 0; i < entries.length(); i++) {
                    if (!token.equals(entries.getJSONObject(i).getString("token"))) {
                        left.put(entries.getJSONObject(i));
                    }
                }
                PrefsStore.editor.putString("push_unregister", left.toString());
            }
            // One commit writes whichever branch ran.
            PrefsStore.editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
