/*
 * Hangs up a MilatroCall. It marks the call ended, then either records status 487 when no callId
 * has come back yet or sends CALL_STOP under a fresh request id. In both cases it releases the
 * call with true.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import unnamed.JsonResponse;
import unnamed.MessageType;
import unnamed.RequestHelper;
import unnamed.StatusListenerRegistry;

/**
 * Ends the call on this device and asks the server to stop it. Before the CALL_START reply has
 * brought a callId, the call is only marked 487 (request terminated), and MakeCallResponseTask
 * sends the stop when that reply arrives.
 */
public final class HangupTask implements Runnable {

    public final MilatroCall call;
    public final StatusListener statusListener;

    public HangupTask(MilatroCall call, StatusListener statusListener) {
        this.call = call;
        this.statusListener = statusListener;
    }

    @Override
    public final void run() {
        MilatroClient client = call.client;
        call.isEnded = true;
        call.signalingState = MilatroCall.SignalingState.ENDED;
        if (call.callId == null) {
            call.callStatus = 487;
            // Without a callId nothing is sent, so the listener is told success at once. With a
            // callId, the listener is filed under the request id and waits for the CALL_STOP
            // reply.
            if (statusListener != null) {
                statusListener.onSuccess();
            }
        } else {
            int requestId;
            // Uses the same counter and lock as MilatroClient.nextRequestId, so this id never
            // collides with the client's own request ids.
            synchronized (StatusListenerRegistry.lock) {
                StatusListenerRegistry.lastRequestId++;
                requestId = StatusListenerRegistry.lastRequestId;
            }

            if (statusListener != null)
                StatusListenerRegistry.listeners.put(requestId, statusListener);

            JsonResponse request = new JsonResponse(MessageType.CALL_STOP);
            RequestHelper.putIds(requestId, request, "requestId", "callId", call.callId);
            // Without a socket handler no CALL_STOP goes out, but the call is still released
            // below.
            if (client.socketHandler != null) {
                client.socketHandler.send(request);
            }
        }
        call.release(true);
    }
}
