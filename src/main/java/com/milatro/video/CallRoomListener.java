/*
 * Turns room callbacks for one call into call-level effects: the constructor captures the client,
 * local track, call and call listener, and the handlers act on those. A room error ends the call
 * on the calling thread. Media-state notifications reach the listener only for the AUDIO and VIDEO
 * types. Participant, message and disconnect events are ignored.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONObject;

/**
 * Adapts room events to a MilatroCall2. Connect and track events are handed to the client
 * executor, not run on the calling thread.
 */
public final class CallRoomListener implements MilatroRoomListener {

    public final MilatroClient client;
    /**
     * Local track passed in by MilatroVideo.startCallVideo; none of the handlers in this class
     * read it directly.
     */
    public final MilatroVideoTrack track;
    public final MilatroCall2 call;
    /**
     * May be null; each use in this class checks it before calling.
     */
    public final MilatroCall2.MilatroCallListener listener;

    public CallRoomListener(MilatroClient client, MilatroVideoTrack track, MilatroCall2 call, MilatroCall2.MilatroCallListener listener) {
        this.client = client;
        this.track = track;
        this.call = call;
        this.listener = listener;
    }

    @Override
    public final void onConnected(MilatroRoom room) {
        // The runnable receives this listener so it can reach the call, client and listener
        // fields.
        client.executor.execute(new ConnectedRoomRunnable(this, room));
    }

    @Override
    public final void onDisconnected(MilatroRoom room) {

    }

    @Override
    public final void onError(MilatroRoom room, MilatroError error) {
        if (listener != null) {
            // The order is error callback, then hangup, then the ENDED state, then removal from
            // client.roomCalls; PublishStatusListener.onError ends a call in the same order.
            listener.onError(call, -1, "The call is not existence");
        }
        call.hangup(null);
        if (listener != null) {
            // ENDED is reported with CALL_NOT_EXIST_IN_SERVER as the end cause code, -1 as the
            // code and an empty string as the reason.
            listener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.CALL_NOT_EXIST_IN_SERVER.getValue(), -1, "");
        }
        // Removal by call id comes last, so the call is still in roomCalls during the hangup and
        // both listener callbacks.
        client.roomCalls.remove(call.getCallId());
    }

    @Override
    public final void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {
    }

    @Override
    public final void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {
    }

    @Override
    public final void onVideoTrackAdded(MilatroRoom room, final MilatroVideoTrack videoTrack) {
        client.executor.execute(new VideoTrackAddedRunnable(room, this, videoTrack));
    }

    @Override
    public final void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack videoTrack) {
        client.executor.execute(new VideoTrackRemovedRunnable(room, this, videoTrack));
    }

    @Override
    public final void onMessage(MilatroRoom room, JSONObject message, RemoteParticipant participant) {
    }

    @Override
    public final void onVideoTrackNotification(final RemoteParticipant participant, final MilatroVideoTrack videoTrack, final MilatroVideoTrack.MediaType mediaType) {
        client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    // Each branch reports the track flag that matches the media type, and any
                    // other MediaType value is dropped. A null mediaType would throw inside the
                    // executor task, because a switch on a null enum throws NullPointerException.
                    switch (mediaType) {
                        case AUDIO:
                            listener.onTrackMediaStateChange(participant.getId(), mediaType, videoTrack.audioEnabled());
                            break;
                        case VIDEO:
                            listener.onTrackMediaStateChange(participant.getId(), mediaType, videoTrack.videoEnabled());
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }
}
