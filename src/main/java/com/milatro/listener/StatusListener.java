/*
 * Both methods are abstract, so every subclass must handle both success and failure.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Receives the outcome of a request that returns no data.
 */
public abstract class StatusListener {
    public abstract void onSuccess();

    public abstract void onError(MilatroError error);
}
