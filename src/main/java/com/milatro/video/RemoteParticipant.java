/*
 * Pairs a remote user id with a concurrent map of the tracks that user published; getId returns
 * the same value as the public field.
 */
package com.milatro.video;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Another user in a room, with the tracks it published keyed by server track id.
 */
public class RemoteParticipant {
    public final String userId;
    public final Map<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();

    public RemoteParticipant(String userId) {
        this.userId = userId;
    }

    public String getId() {
        return userId;
    }
}
