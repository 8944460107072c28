/*
 * Declares the callbacks of a video room: connecting, disconnecting and errors, participants
 * joining and leaving, video tracks added and removed, JSON messages from a participant, and track
 * notices. Most callbacks receive the room they concern.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;

/**
 * Receives the events of a video room.
 */
public interface MilatroRoomListener {
    void onConnected(MilatroRoom room);

    void onDisconnected(MilatroRoom room);

    void onError(MilatroRoom room, MilatroError error);

    void onParticipantConnected(MilatroRoom room, RemoteParticipant participant);

    void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant);

    void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack videoTrack);

    void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack videoTrack);

    void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant participant);

    /**
     * Unlike the other callbacks, this one receives no room; it gets the participant, the track
     * and a MediaType that tells audio from video.
     */
    void onVideoTrackNotification(RemoteParticipant participant, MilatroVideoTrack videoTrack, MilatroVideoTrack.MediaType mediaType);
}
