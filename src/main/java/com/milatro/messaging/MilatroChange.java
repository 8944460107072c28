/*
 * Pairs an INSERT or UPDATE kind with the object that changed. Both are fixed at construction.
 */
package com.milatro.messaging;

/**
 * A change made to a stored conversation or message, handed to the ChangeEventListener.
 */
public class MilatroChange {
    private final Type type;
    /**
     * Held as a plain Object, so a receiver must test it with instanceof for Conversation or
     * Message before casting; the INSERT or UPDATE type does not tell the two apart.
     */
    private final Object object;

    public enum Type {
        INSERT, UPDATE
    }

    /**
     * @param object the Conversation or Message that changed
     */
    public MilatroChange(Type type, Object object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
