/*
 * Declares the callbacks through which a MilatroClient reports its connection: connecting and
 * disconnecting, each with a reconnecting flag, errors, requests for a new token, and incoming
 * calls of either call class.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

/**
 * Receives the connection events of a MilatroClient.
 */
public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client, boolean isReconnecting);

    void onConnectionDisconnected(MilatroClient client, boolean isReconnecting);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onRequestNewToken(MilatroClient client);

    void onIncomingCall(MilatroCall call);

    void onIncomingCall2(MilatroCall2 call);
}
