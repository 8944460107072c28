/*
 * onSuccess must be implemented, but onError has an empty default, so a subclass that does not
 * override it ignores failures.
 */
package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Receives the result of a request that returns data.
 */
public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(MilatroError error) {
    }
}
