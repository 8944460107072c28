/*
 * An immutable pair of a code and a message; the no-argument form gives code -1 with an empty
 * message.
 */
package com.milatro.exception;

/**
 * An error reported to a listener: a code (the server's r, or a negative client-side code) and a
 * message.
 */
public class MilatroError {
    private final int code;
    private final String message;

    public MilatroError() {
        this(-1, "");
    }

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
