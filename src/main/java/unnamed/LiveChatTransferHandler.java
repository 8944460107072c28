package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.LiveChatEventListener;

/**
 * Turns a live-chat transfer push into a TRANSFER ChatRequest addressed to the current user and
 * stores it in client.chatRequests by conversation id.
 */
public final class LiveChatTransferHandler implements Runnable {
    public final JsonResponse response;
    public final MilatroClient client;

    public LiveChatTransferHandler(JsonResponse response, MilatroClient client) {
        this.response = response;
        this.client = client;
    }

    @Override
    public final void run() {
        this.response.parse();
        // Every field is optional; missing strings stay null instead of failing the push.
        String conversationId = this.response.getStringOrDefault("convId", null);
        String customerId = this.response.getStringOrDefault("customerId", null);
        String customerName = this.response.getStringOrDefault("customerName", null);
        ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(this.response.getIntOrDefault("channelType", 0));
        String from = this.response.getStringOrDefault("from", null);
        String fromUserName = this.response.getStringOrDefault("fromUsername", null);
        String fromAvatar = this.response.getStringOrDefault("fromAvatar", null);
        ChatRequest request = new ChatRequest();
        request.convId = conversationId;
        request.customerId = customerId;
        request.agentId = this.client.getUserId();
        request.customerName = customerName;
        request.channelType = channelType;
        request.type = ChatRequest.RequestType.TRANSFER;
        User user = new User(from);
        user.setName(fromUserName);
        user.setAvatarUrl(fromAvatar);
        request.fromAgent = user;
        // A later transfer for the same conversation replaces the stored request; it is stored
        // even when no listener is set.
        this.client.chatRequests.put(conversationId, request);
        LiveChatEventListener liveChatListener = this.client.liveChatEventListener;
        if (liveChatListener != null) {
            liveChatListener.onReceiveTransferChatRequest(request);
        }

    }
}
