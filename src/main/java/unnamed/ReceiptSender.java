/*
 * Builds MESSAGE_REPORT and CALL_STATUS requests and hands them to client.socketHandler, which
 * holds them until the client is authenticated. MessageHandler maps the replies of these types to
 * MessageReportHandler and CallErrorTask.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;

/**
 * Sends the receipts of the current user.
 */
public final class ReceiptSender {

    /**
     * Reports to the server that the current user has received (status 1) or seen (status 2) the
     * messages of the message's conversation up to its sequence number.
     */
    public static void send(MilatroClient client, int requestId, Message message, int status) {
        JsonResponse request = new JsonResponse(MessageType.MESSAGE_REPORT);
        request.put("requestId", requestId);
        request.put("convId", message.getConversationId());
        request.put("seq", message.getSequence());
        request.put("status", status);
        client.socketHandler.send(request);
    }

    /**
     * Tells the server the status of a call on this device: 180 ringing, 200 answered, 603
     * rejected. The server passes the code on to the other side of the call.
     */
    public static void sendStatus(MilatroClient client, int requestId, String callId, int code) {
        JsonResponse request = new JsonResponse(MessageType.CALL_STATUS);
        RequestHelper.putIds(requestId, request, "requestId", "callId", callId);
        request.put("code", code);
        // With no socketHandler the status is not sent at all; send above has no such check and
        // needs one set.
        if (client.socketHandler != null) {
            client.socketHandler.send(request);
        }
    }
}
