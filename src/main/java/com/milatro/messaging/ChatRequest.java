/*
 * Holds a live-chat request as plain public fields that callers fill and read directly; the type
 * starts as NORMAL.
 */
package com.milatro.messaging;

/**
 * A live-chat request addressed to a chat agent: a customer's conversation waiting to be taken, or
 * one transferred from another agent.
 */
public class ChatRequest {
    /** The conversation id. */
    public String convId;
    /** The agent the request is addressed to. */
    public String agentId;
    /** The customer's name. */
    public String customerName;
    /** The customer's user id. */
    public String customerId;
    /** The channel the customer came from. */
    public ChannelType channelType;
    /** Whether the conversation waits to be taken or is transferred. */
    public RequestType type = RequestType.NORMAL;
    /** The agent who transferred the conversation, for a transfer push. */
    public User fromAgent;

    /**
     * The channel of a chat request; the server sends 0 for an ordinary one.
     */
    public enum ChannelType {
        NORMAL, LIVE_CHAT;

        /**
         * Only 0 gives NORMAL; every other code, including negative or unknown ones such as 1, 5
         * or -1, gives LIVE_CHAT.
         */
        public static ChannelType getType(int type) {
            return type == 0 ? NORMAL : LIVE_CHAT;
        }
    }

    /**
     * TRANSFER is the kind that carries fromAgent; nothing here switches the type, so a request
     * stays NORMAL unless a caller sets it.
     */
    public enum RequestType {
        NORMAL, TRANSFER
    }
}
