/*
 * Handles the reply to a CHECK_EXIST_CALL request sent by a CallCheckTask, and holds that task.
 */
package com.milatro.call;

import com.milatro.messaging.listeners.CallbackListener;

/**
 * Receives the answer to a CHECK_EXIST_CALL request. A call that the server no longer has ends:
 * the check stops, the listener is told ENDED and the call is released.
 */
public final class CheckExistCallback extends CallbackListener<Boolean> {

    public final CallCheckTask task;

    public CheckExistCallback(CallCheckTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Boolean exist) {
        // A true answer leaves the call and the check running. On false, the timer task is
        // cancelled first so no further check is sent, and the state becomes ENDED before
        // release(true).
        if (exist) {
            return;
        }
        task.cancel();
        MilatroCall call = task.call;
        call.isEnded = true;
        call.signalingState = MilatroCall.SignalingState.ENDED;
        if (call.callListener != null) {
            call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
        }
        call.release(true);
    }
}
