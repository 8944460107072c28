/*
 * Single-method callback that receives each MilatroChange, an INSERT or UPDATE of a stored
 * conversation or message.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/**
 * Receives the changes made to the stored conversations and messages.
 */
public interface ChangeEventListener {
    void onChangeEvent(MilatroChange change);
}
