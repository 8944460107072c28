/*
 * A Runnable that, when run, subscribes the listener's call to one remote video track. It does so
 * only if the call's room is connected, the call is answered, and the track has no pcId.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;

/**
 * Subscribes an answered call to a track that the other party publishes in the call's room.
 * Tracks added before the answer are subscribed when the answer arrives (CallSignalingTask).
 */
public final class VideoTrackAddedRunnable implements Runnable {
    public final CallRoomListener callRoomListener;
    public final MilatroVideoTrack videoTrack;

    public VideoTrackAddedRunnable(MilatroRoom room, CallRoomListener callRoomListener, MilatroVideoTrack videoTrack) {
        this.callRoomListener = callRoomListener;
        this.videoTrack = videoTrack;
    }

    @Override
    public final void run() {
        MilatroCall2 call = callRoomListener.call;
        // A track with a pcId is already subscribed.
        if (call.roomConnected && call.getState() == MilatroCall2.SignalingState.ANSWERED && videoTrack.pcId == null) {
            call.subscribe(videoTrack);
        }
    }
}
