/*
 * Holds the user id, fixed at construction, and three permission flags. The flags start false and
 * are set after construction.
 */
package com.milatro.video;

/**
 * The user of this client in a room, with the permissions the room gave it.
 */
public class LocalParticipant {
    public final String userId;
    /** May control the room. */
    public boolean permissionControlRoom;
    /** May publish tracks. */
    public boolean permissionPublish;
    /** May subscribe to tracks. */
    public boolean permissionSubscribe;

    public LocalParticipant(String userId) {
        this.userId = userId;
    }
}
