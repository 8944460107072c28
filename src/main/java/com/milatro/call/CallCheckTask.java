/*
 * A timer task that, on each run, takes a fresh request id from the shared StatusListenerRegistry
 * counter, registers a CheckExistCallback for this call under that id, and sends a
 * CHECK_EXIST_CALL request carrying the id and the call's callId.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.TimerTask;

import unnamed.JsonResponse;
import unnamed.MessageType;
import unnamed.RequestHelper;
import unnamed.StatusListenerRegistry;

public final class CallCheckTask extends TimerTask {

    public final MilatroCall call;

    public CallCheckTask(MilatroCall milatroCall) {
        this.call = milatroCall;
    }

    @Override
    public final void run() {
        int requestId;
        synchronized (StatusListenerRegistry.lock) {
            StatusListenerRegistry.lastRequestId++;
            requestId = StatusListenerRegistry.lastRequestId;
        }

        // The callback is stored before the request goes out, so a reply that comes back at once
        // still finds it in client.callbacks.
        call.client.callbacks.put(requestId, new CheckExistCallback(this));

        MilatroClient client = call.client;
        String callId = call.callId;
        JsonResponse request = new JsonResponse(MessageType.CHECK_EXIST_CALL);
        RequestHelper.putIds(requestId, request, "requestId", "callId", callId);
        if (client.socketHandler != null) {
            client.socketHandler.send(request);
        }
    }
}
