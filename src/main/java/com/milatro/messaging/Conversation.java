package com.milatro.messaging;

import java.util.List;

/**
 * A conversation of the current user, as the server and the local database hold it.
 */
public class Conversation {
    /** The local row id. */
    public int a;
    /** The local id (localDbId); the stored messages refer to it. */
    public String b;
    /** The server's conversation id. */
    public String c;
    /** The name. */
    public String d;
    /** The participants. */
    public List<User> e;
    /** Whether it is the one conversation of its participants. */
    public boolean f;
    public boolean g_2;
    /** The time of the last update. */
    public long h;
    /** The creation time. */
    public long i;
    /** The user whose conversation it is. */
    public String j;
    /** The sender of the last message, with its name and avatar. */
    public String k;
    public String l;
    public String m;
    /** The text of the last message. */
    public String n;
    /** The time of the last message. */
    public long o;
    /** The type of the last message. */
    public Message.Type p;
    /** The number of unread messages. */
    public int q;
    /** The creator. */
    public String r;
    /** The state of the last message. */
    public Message.State s;
    public Type t;
    /** LEFT once the current user is no longer a participant. */
    public State u;
    /** The sequence number of the last message. */
    public long v;
    /** The id of the last message. */
    public String w;
    /** The last message as the server sent it, in JSON. */
    public String x;
    /** The last message sequence number received by the current user. */
    public long y;
    /** The id of the pinned message, "" when none. */
    public String z = "";
    public ChannelType A;
    /** Whether the support conversation has ended. */
    public boolean B;
    /** The official account id. */
    public String C;
    /** The application's own data. */
    public String D;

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

        public static ChannelType getType(int type) {
            return type == 0 ? NORMAL : LIVE_CHAT;
        }
    }

    public void setName(String name) {
        this.d = name;
    }

    public String getLocalId() {
        return b;
    }

    public List<User> getParticipants() {
        return e;
    }

    public long getUpdateAt() {
        return h;
    }

    public long getLastTimeNewMsg() {
        return o;
    }

    public Message.Type getLastMsgType() {
        return p;
    }
}
