/*
 * Gives the short codes written in each frame's type field. The codes are grouped by range: 1 to 4
 * for the connection, 20 to 34 for messaging, 60 to 71 for one-to-one calls, 100 to 112 for video
 * room requests and 120 to 131 for video room pushes. MessageHandler.handlers is keyed by these
 * values, so changing a code changes which handler a frame reaches.
 */
package unnamed;

/**
 * The message types of the protocol, one per request and one per push. A reply carries its
 * request's type.
 */
public final class MessageType {
    // Connection
    public static final short AUTHEN = 1;
    /**
     * HeartbeatThread sends PING. The type has no entry in MessageHandler.handlers, so a frame of
     * this type is ignored.
     */
    public static final short PING = 2;
    public static final short PUSH_REGISTER = 3;
    public static final short PUSH_UNREGISTER = 4;

    // Messaging
    public static final short LOAD_CONVERSATIONS = 20;
    public static final short GET_CONVERSATION_WITH_USER = 21;
    public static final short GET_CONVERSATION_INFO = 22;
    public static final short CREATE_CONVERSATION = 23;
    public static final short REMOVE_PARTICIPANTS = 24;
    public static final short LOAD_MESSAGES = 25;
    public static final short FETCH_MESSAGES = 26;
    public static final short LOAD_MESSAGE_LIST = 27;
    public static final short MESSAGE_OPERATION = 28;
    public static final short MESSAGE_REPORT = 29;
    public static final short PIN_MESSAGE = 30;
    public static final short UNREAD_CONVERSATION_COUNT = 31;
    public static final short GET_USERS = 32;
    public static final short LOAD_CHAT_REQUESTS = 33;
    public static final short LIVE_CHAT_TRANSFER = 34;

    // One-to-one calls
    public static final short CALL_START = 60;
    public static final short CALL_STOP = 61;
    public static final short CALL_INFO = 62;
    public static final short CALL_DTMF = 63;
    /**
     * This type has no handler entry; CALL_SDP_CANDIDATE_PUSH maps to CallSignalingDataTask.
     */
    public static final short CALL_SDP_CANDIDATE = 64;
    public static final short HOLD = 65;
    public static final short TRANSFER_CALL = 66;
    public static final short CHECK_EXIST_CALL = 67;
    /**
     * ReceiptSender.sendStatus sends this type, and CallErrorTask handles a frame of it.
     */
    public static final short CALL_STATUS = 68;
    public static final short CALL_INCOMING_PUSH = 69;
    public static final short CALL_SDP_CANDIDATE_PUSH = 70;
    /**
     * Codes 69 to 71 each map to their own task, apart from the CallErrorTask used by the call
     * replies.
     */
    public static final short CALL_STATUS_PUSH = 71;

    // Video rooms and room calls
    public static final short VIDEO_ENDPOINT_JOIN_ROOM = 100;
    public static final short VIDEO_PUBLISH_TRACK = 101;
    public static final short VIDEO_UNPUBLISH_TRACK = 102;
    public static final short VIDEO_SUBSCRIBE_TRACK = 103;
    public static final short VIDEO_UNSUBSCRIBE_TRACK = 104;
    public static final short VIDEO_LEFT_ROOM = 105;
    public static final short VIDEO_ROOM_SEND_MSG = 106;
    public static final short VIDEO_ROOM_END_CALL = 107;
    public static final short VIDEO_ROOM_MAKE_CALL = 108;
    public static final short VIDEO_ROOM_ANSWER_CALL = 109;
    /** A track's SDP offer; the reply carries the server's answer. */
    public static final short VIDEO_TRACK_OFFER = 110;
    /** A local ICE candidate of a track; it has no reply. */
    public static final short VIDEO_TRACK_CANDIDATE = 111;
    public static final short VIDEO_TRACK_MEDIA_STATE = 112;
    // Pushes of video rooms and room calls
    public static final short VIDEO_TRACK_REMOTE_CANDIDATE = 120;
    public static final short VIDEO_ROOM_USER_JOINED = 121;
    public static final short VIDEO_ROOM_USER_LEFT = 122;
    public static final short VIDEO_ROOM_TRACK_ADDED = 123;
    public static final short VIDEO_ROOM_TRACK_REMOVED = 124;
    public static final short VIDEO_ROOM_INCOMING_CALL = 125;
    public static final short VIDEO_ROOM_CALL_SIGNALING = 126;
    public static final short VIDEO_ROOM_CALL_TIMEOUT = 127;
    public static final short VIDEO_ROOM_CALL_ENDED = 128;
    /** The call info pushed for a one-to-one call or a room call. */
    public static final short CALL_INFO_RECEIVED = 129;
    public static final short VIDEO_ROOM_TRACK_MEDIA_STATE = 130;
    public static final short VIDEO_ROOM_MESSAGE = 131;
}
