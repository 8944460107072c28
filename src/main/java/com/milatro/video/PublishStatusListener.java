/*
 * Handles the result of publishing a call's local track, reaching the call, client and listener
 * through the ConnectedRoomRunnable's callRoomListener. Success starts the call's status timer and
 * clears publishPending. Failure ends the call in the same order as CallRoomListener.onError, but
 * with the NORMAL end cause.
 */
package com.milatro.video;

import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import java.util.Timer;

import unnamed.CallStatusTimerTask;

public final class PublishStatusListener extends StatusListener {

    public final ConnectedRoomRunnable connectedRoomRunnable;

    public PublishStatusListener(ConnectedRoomRunnable connectedRoomRunnable) {
        this.connectedRoomRunnable = connectedRoomRunnable;
    }

    @Override
    public final void onSuccess() {
        MilatroCall2 call = connectedRoomRunnable.callRoomListener.call;
        // Start the periodic call task once, on the first successful publish
        if (call.timer == null) {
            call.timer = new Timer();
            // The first run is immediate (delay 0), then one every 1000 ms on the Timer's own
            // thread.
            call.timer.schedule(new CallStatusTimerTask(call), 0, 1000);
        }
        connectedRoomRunnable.callRoomListener.call.publishPending = false;
        // onLocalStream is raised only for video calls; audio calls get no local-stream event.
        if (connectedRoomRunnable.callRoomListener.listener != null && connectedRoomRunnable.callRoomListener.call.isVideoCall()) {
            connectedRoomRunnable.callRoomListener.listener.onLocalStream(connectedRoomRunnable.callRoomListener.call);
        }
    }

    @Override
    public final void onError(MilatroError error) {
        if (connectedRoomRunnable.callRoomListener.listener != null) {
            connectedRoomRunnable.callRoomListener.listener.onError(connectedRoomRunnable.callRoomListener.call, -1, "Can not publish the local video track");
        }
        connectedRoomRunnable.callRoomListener.call.hangup(null);
        if (connectedRoomRunnable.callRoomListener.listener != null) {
            connectedRoomRunnable.callRoomListener.listener.onSignalingStateChange(connectedRoomRunnable.callRoomListener.call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
        }
        connectedRoomRunnable.callRoomListener.client.roomCalls.remove(connectedRoomRunnable.callRoomListener.call.getCallId());
    }
}
