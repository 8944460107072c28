/*
 * A dispatch table from message type to handler, filled by the static blocks when the class is
 * first loaded. Most types go through register, which turns every received message into a new
 * Runnable run on client.executor. A few types map to one handler instance that is shared by all
 * messages of that type. A later put for the same type replaces the earlier one, and the reader
 * ignores a type with no entry.
 */
package unnamed;

import com.milatro.MilatroClient;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Handles the received messages of one type. ReconnectState.handleData looks each frame's handler
 * up in handlers by its message type.
 */
public abstract class MessageHandler {
    /**
     * Written only by the static blocks, which the JVM runs once during class initialization;
     * handleData only reads it afterwards.
     */
    public static final Map<Short, MessageHandler> handlers = new HashMap<>();

    static {
        // AUTHEN uses a ConnectionManager instance directly; its own handle moves the work to
        // client.executor.
        handlers.put(MessageType.AUTHEN, new ConnectionManager());
        // Both push types share PushRegistrar, whose run tells them apart by messageType.
        register(MessageType.PUSH_REGISTER, PushRegistrar::new);
        register(MessageType.PUSH_UNREGISTER, PushRegistrar::new);
    }

    static {
        register(MessageType.LOAD_CONVERSATIONS, ConversationListTask::new);
        // Types added with handlers.put, here and below, have their handle called on the thread
        // that called handleData.
        handlers.put(MessageType.GET_CONVERSATION_WITH_USER, new ConversationListTask.ConversationWithUserHandler());
        register(MessageType.GET_CONVERSATION_INFO, ConversationInfoTask::new);
        register(MessageType.CREATE_CONVERSATION, ConversationUpdateTask::new);
        register(MessageType.REMOVE_PARTICIPANTS, ConversationMembersUpdateTask::new);
        register(MessageType.LOAD_MESSAGES, MessageLoadTask::new);
        register(MessageType.FETCH_MESSAGES, MessagesFetchTask::new);
        handlers.put(MessageType.LOAD_MESSAGE_LIST, new MessageListResponseHandler());
        handlers.put(MessageType.MESSAGE_OPERATION, new MessageAckHandler());
        register(MessageType.MESSAGE_REPORT, MessageReportHandler::new);
        handlers.put(MessageType.PIN_MESSAGE, new PinMessageHandler());
        handlers.put(MessageType.UNREAD_CONVERSATION_COUNT, new UnreadCountResponseHandler());
        register(MessageType.GET_USERS, UsersFetchTask::new);
        register(MessageType.LOAD_CHAT_REQUESTS, ChatRequestsLoadTask::new);
        register(MessageType.LIVE_CHAT_TRANSFER, LiveChatTransferHandler::new);
        register(MessageType.CHECK_EXIST_CALL, ExistCheckTask::new);
    }

    static {
        // PING, CALL_SDP_CANDIDATE and VIDEO_TRACK_CANDIDATE get no entry, so frames of those
        // types are read and then dropped.
        register(MessageType.CALL_START, MakeCallResponseTask::new);
        // Several reply types share the CallErrorTask class, but each message still gets its own
        // task object.
        register(MessageType.CALL_STATUS, CallErrorTask::new);
        register(MessageType.CALL_STOP, CallErrorTask::new);
        register(MessageType.CALL_DTMF, CallErrorTask::new);
        register(MessageType.HOLD, CallErrorTask::new);
        register(MessageType.TRANSFER_CALL, CallErrorTask::new);
        register(MessageType.CALL_INFO, CallErrorTask::new);
        register(MessageType.CALL_INCOMING_PUSH, IncomingCallTask::new);
        register(MessageType.CALL_SDP_CANDIDATE_PUSH, CallSignalingDataTask::new);
        register(MessageType.CALL_STATUS_PUSH, CallSignalingHandler::new);
    }

    public abstract void handle(JsonResponse message, MilatroClient client);

    /**
     * Registers a handler that runs the task built for each message on the client's executor.
     */
    static void register(short type, BiFunction<JsonResponse, MilatroClient, Runnable> task) {
        handlers.put(type, new MessageHandler() {
            @Override
            public void handle(JsonResponse message, MilatroClient client) {
                client.executor.execute(task.apply(message, client));
            }
        });
    }

    static {
        // Video room replies and pushes. The reply types listed with StatusReplyTask share one
        // task class.
        register(MessageType.VIDEO_ENDPOINT_JOIN_ROOM, RoomConnectHandler::new);
        register(MessageType.VIDEO_PUBLISH_TRACK, PublishVideoTrackTask::new);
        register(MessageType.VIDEO_SUBSCRIBE_TRACK, SubscribeTrackHandler::new);
        register(MessageType.VIDEO_TRACK_MEDIA_STATE, RoomMediaStateTask::new);
        register(MessageType.VIDEO_TRACK_OFFER, RemoteAnswerTask::new);
        register(MessageType.VIDEO_UNPUBLISH_TRACK, StatusReplyTask::new);
        register(MessageType.VIDEO_UNSUBSCRIBE_TRACK, StatusReplyTask::new);
        register(MessageType.VIDEO_LEFT_ROOM, StatusReplyTask::new);
        register(MessageType.VIDEO_ROOM_SEND_MSG, StatusReplyTask::new);
        register(MessageType.VIDEO_ROOM_END_CALL, StatusReplyTask::new);
        register(MessageType.VIDEO_ROOM_ANSWER_CALL, StatusReplyTask::new);
        register(MessageType.VIDEO_ROOM_MAKE_CALL, CallStartHandler::new);
        register(MessageType.VIDEO_TRACK_REMOTE_CANDIDATE, IceCandidateTask::new);
        register(MessageType.VIDEO_ROOM_USER_JOINED, ParticipantJoinTask::new);
        register(MessageType.VIDEO_ROOM_USER_LEFT, ParticipantLeaveTask::new);
        register(MessageType.VIDEO_ROOM_TRACK_ADDED, TrackAddTask::new);
        register(MessageType.VIDEO_ROOM_TRACK_REMOVED, RemoveVideoTrackTask::new);
        register(MessageType.VIDEO_ROOM_INCOMING_CALL, IncomingCallHandler::new);
        register(MessageType.VIDEO_ROOM_CALL_SIGNALING, CallSignalingTask::new);
        register(MessageType.VIDEO_ROOM_CALL_TIMEOUT, CallTimeoutTask::new);
        register(MessageType.VIDEO_ROOM_CALL_ENDED, EndCallTask::new);
        register(MessageType.CALL_INFO_RECEIVED, CallInfoTask::new);
        register(MessageType.VIDEO_ROOM_TRACK_MEDIA_STATE, TrackMediaStateTask::new);
        register(MessageType.VIDEO_ROOM_MESSAGE, RoomMessageTask::new);
    }
}
