/*
 * A Runnable that, for a removed remote track, reports the track's audio as stopped through the
 * call listener held by the room listener. It also reports video as stopped when the call is a
 * video call.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;

/**
 * Tells a call's listener that the media of a remote track removed from the call's room has
 * stopped.
 */
public final class VideoTrackRemovedRunnable implements Runnable {
    public final CallRoomListener callRoomListener;
    public final MilatroVideoTrack videoTrack;

    public VideoTrackRemovedRunnable(MilatroRoom room, CallRoomListener callRoomListener, MilatroVideoTrack videoTrack) {
        this.callRoomListener = callRoomListener;
        this.videoTrack = videoTrack;
    }

    @Override
    public final void run() {
        MilatroCall2.MilatroCallListener listener = callRoomListener.listener;
        // Local tracks and player tracks produce no events, and nothing happens when there is no
        // listener.
        if (listener == null || videoTrack.isLocal() || videoTrack.isPlayer) {
            return;
        }
        // Audio is reported for every call and video only for a video call, so an audio-only call
        // gets exactly one event.
        listener.onTrackMediaStateChange(videoTrack.getUserId(), MilatroVideoTrack.MediaType.AUDIO, false);
        if (callRoomListener.call.isVideoCall()) {
            listener.onTrackMediaStateChange(videoTrack.getUserId(), MilatroVideoTrack.MediaType.VIDEO, false);
        }
    }
}
