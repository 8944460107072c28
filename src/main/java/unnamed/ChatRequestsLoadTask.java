/*
 * Turns a server reply to a chat-request load into ChatRequest objects, stores each in the
 * client's chatRequests map keyed by convId, and reports to the callback registered under the
 * reply's requestId. The payload is parsed first, then the result code r picks one of three
 * outcomes: the list on success, error -3 when r is 0 but the array is absent or empty, or an
 * error carrying r otherwise. A JSON failure is reported as error -1 through CallbackUtil.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatRequestsLoadTask implements Runnable {

    public final JsonResponse payload;
    public final MilatroClient client;

    public ChatRequestsLoadTask(JsonResponse payload, MilatroClient client) {
        this.payload = payload;
        this.client = client;
    }

    @Override
    public final void run() {
        // Parsing runs before the try block, so anything thrown by parse is not handled by the
        // catch below.
        payload.parse();
        try {
            int r = payload.getInt("r");
            int requestId = payload.getInt("requestId");
            // The listener may be absent from client.callbacks, so every use below checks it for
            // null.
            CallbackListener listener = client.callbacks.get(requestId);

            ArrayList<ChatRequest> chatRequests = new ArrayList<ChatRequest>();

            if (r == 0) {
                JSONArray jRequests = payload.getJSONArray("chatRequests");

                if (jRequests != null && jRequests.length() > 0) {
                    for (int i = 0; i < jRequests.length(); i++) {
                        JSONObject jsonRequest = jRequests.getJSONObject(i);
                        // optString gives an empty string for a missing key, so these values are
                        // never null and type.equals on the next lines cannot throw.
                        String convId = jsonRequest.optString("convId");
                        String customerId = jsonRequest.optString("customerId");
                        String type = jsonRequest.optString("type");
                        String customerName = jsonRequest.optString("customerName");
                        // A missing channelType reads as 0 through optInt before it is mapped to a
                        // ChannelType.
                        ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(jsonRequest.optInt("channelType"));

                        ChatRequest chatRequest = new ChatRequest();
                        chatRequest.convId = convId;
                        chatRequest.customerId = customerId;
                        // The agent id always comes from the logged-in client, never from the
                        // reply.
                        chatRequest.agentId = client.getUserId();
                        chatRequest.customerName = customerName;
                        chatRequest.channelType = channelType;
                        // Only the exact text "transfer" sets a type; any other value leaves the
                        // ChatRequest's default type in place.
                        if (type.equals("transfer")) {
                            chatRequest.type = ChatRequest.RequestType.TRANSFER;
                        }
                        chatRequests.add(chatRequest);
                        // A repeated convId replaces the earlier entry in client.chatRequests, while the
                        // returned list keeps both.
                        client.chatRequests.put(convId, chatRequest);
                    }

                    // The callback gets the full list only after every entry has been put into
                    // client.chatRequests.
                    if (listener != null)
                        listener.onSuccess(chatRequests);
                } else {
                    if (listener != null)
                        listener.onError(new MilatroError(-3, "No chat request found."));
                }

            } else {
                if (listener != null)
                    listener.onError(new MilatroError(r, "Failed to load chat request"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // If requestId itself could not be read, getIntOrDefault falls back to 0 and the
            // callback stored under key 0 receives the error.
            CallbackUtil.sendError(-1, e.getMessage(), client.callbacks.get(payload.getIntOrDefault("requestId", 0)));
        }

    }
}
