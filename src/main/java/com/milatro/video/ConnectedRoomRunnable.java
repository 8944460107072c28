/*
 * Bridges a CallRoomListener's call and track to its room. It checks the call's state, sets the
 * call's connection flags, and hands the track to room.publish with a PublishStatusListener built
 * on this runnable. It then subscribes the call to every video track the room already knows.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs when the room of a call has connected: publishes the call's local track and, when the call
 * is already answered, subscribes to the other party's tracks in the room.
 */
public final class ConnectedRoomRunnable implements Runnable {
    public final CallRoomListener callRoomListener;
    public final MilatroRoom room;

    public ConnectedRoomRunnable(CallRoomListener callRoomListener, MilatroRoom room) {
        this.callRoomListener = callRoomListener;
        this.room = room;
    }

    @Override
    public final void run() {
        MilatroCall2 call = callRoomListener.call;
        // A call ended while its room was connecting publishes nothing.
        if (call.getState() == MilatroCall2.SignalingState.ENDED) {
            return;
        }
        // The flags are set before publish is called, so whatever publish triggers already finds
        // the room connected and a publish pending.
        call.roomConnected = true;
        call.publishPending = true;
        room.publish(callRoomListener.track, new PublishStatusListener(this));
        // The state is read again after publishing. A call that is not yet answered subscribes to
        // nothing here.
        if (call.getState() == MilatroCall2.SignalingState.ANSWERED) {
            // Iterates over a copy of the map's values, so a change made to videoTracksMap while
            // subscribe runs does not affect this loop.
            List<MilatroVideoTrack> tracks = new ArrayList<>(room.videoTracksMap.values());
            for (MilatroVideoTrack track : tracks) {
                call.subscribe(track);
            }
        }
    }
}
