/*
 * Unchecked, so callers need not declare or catch it; it carries only a message.
 */
package com.milatro.exception;

/**
 * Thrown when the SDK is used in a way that cannot work, such as a call without a client.
 */
public class MilatroException extends RuntimeException {
    public MilatroException(String message) {
        super(message);
    }
}
