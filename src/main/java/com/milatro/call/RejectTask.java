/*
 * A queued task that rejects a MilatroCall. It takes a request id from the shared counter and
 * stores the optional listener under it, so the server's reply can be routed back. It then sends
 * status 603 through ReceiptSender, marks the call ended and releases it.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

import unnamed.ReceiptSender;
import unnamed.StatusListenerRegistry;

/**
 * Declines an incoming call: sends the status 603, which the caller receives as BUSY, and ends the
 * call on this device.
 */
public final class RejectTask implements Runnable {

    public final MilatroCall call;
    public final StatusListener statusListener;

    public RejectTask(MilatroCall call, StatusListener statusListener) {
        this.call = call;
        this.statusListener = statusListener;
    }

    @Override
    public final void run() {
        int requestId;
        // Uses the same counter and lock as MilatroCall2.nextRequestId, so ids stay unique across
        // both kinds of call.
        synchronized (StatusListenerRegistry.lock) {
            StatusListenerRegistry.lastRequestId++;
            requestId = StatusListenerRegistry.lastRequestId;
        }

        if (statusListener != null)
            StatusListenerRegistry.listeners.put(requestId, statusListener);

        ReceiptSender.sendStatus(call.client, requestId, call.callId, 603);
        call.callStatus = 603;
        call.isEnded = true;
        call.signalingState = MilatroCall.SignalingState.ENDED;
        call.release(true);
    }
}
