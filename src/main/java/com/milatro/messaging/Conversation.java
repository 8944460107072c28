/*
 * Holds a conversation as public fields that callers fill directly, with a few getters and one
 * setter. The last-message fields keep a summary of the newest message, so a list can show it
 * without loading the messages. The nested enums turn the server's codes into types; ChannelType
 * maps an int, and Type and State are set directly.
 */
package com.milatro.messaging;

import java.util.List;

/**
 * A conversation of the current user, as the server and the local database hold it.
 */
public class Conversation {
    /** The local row id. */
    public int rowId;
    /** The local id (localDbId); the stored messages refer to it. */
    public String localId;
    /** The server's conversation id. */
    public String convId;
    /** The name. */
    public String name;
    /** The participants. */
    public List<User> participants;
    /** Whether it is the one conversation of its participants. */
    public boolean isDistinct;
    public boolean isGroup;
    /** The time of the last update. */
    public long updateAt;
    /** The creation time. */
    public long created;
    /** The user whose conversation it is. */
    public String owner;
    /** The sender of the last message, with its name and avatar. */
    public String lastMsgSender;
    public String lastMsgSenderName;
    public String lastMsgSenderAvatar;
    /** The text of the last message. */
    public String lastMsg;
    /** The time of the last message. */
    public long lastTimeNewMsg;
    /** The type of the last message. */
    public Message.Type lastMsgType;
    /** The number of unread messages. */
    public int unread;
    /** The creator. */
    public String creator;
    /** The state of the last message. */
    public Message.State lastMsgState;
    /**
     * DEFAULT for an ordinary conversation and SUPPORT for a support one; nothing here sets it, so
     * it is null until assigned.
     */
    public Type type;
    /** LEFT once the current user is no longer a participant. */
    public State state;
    /** The sequence number of the last message. */
    public long lastSeq;
    /** The id of the last message. */
    public String lastMsgId;
    /** The last message as the server sent it, in JSON. */
    public String lastMsgData;
    /** The last message sequence number received by the current user. */
    public long lastMsgSeqReceived;
    /** The id of the pinned message, "" when none. */
    public String pinMsgId = "";
    /**
     * This ChannelType is a separate enum from ChatRequest.ChannelType, even though the mapping is
     * the same, so a value of one cannot be assigned to the other.
     */
    public ChannelType channelType;
    /** Whether the support conversation has ended. */
    public boolean ended;
    /** The official account id. */
    public String oaId;
    /** The application's own data. */
    public String customData;

    public enum Type {
        DEFAULT, SUPPORT
    }

    public enum State {
        DEFAULT, LEFT
    }

    /**
     * The channel of a conversation; the server sends 0 for an ordinary one.
     */
    public enum ChannelType {
        NORMAL, LIVE_CHAT;

        /**
         * The mapping is the same as in ChatRequest: 0 is NORMAL, and any other code, such as 2 or
         * -1, is LIVE_CHAT.
         */
        public static ChannelType getType(int type) {
            return type == 0 ? NORMAL : LIVE_CHAT;
        }
    }

    /**
     * Only name has a setter; the other fields are public and assigned directly.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getLocalId() {
        return localId;
    }

    /**
     * Returns the list this conversation holds, not a copy, so a change made through it changes
     * the conversation.
     */
    public List<User> getParticipants() {
        return participants;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    public Message.Type getLastMsgType() {
        return lastMsgType;
    }
}
