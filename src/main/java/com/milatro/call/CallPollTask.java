/*
 * Counts the seconds of a call's polling. The first run stamps startTime, and every run, the first
 * included, adds one to counter; after three runs counter is 3.
 */
package com.milatro.call;

import java.util.TimerTask;

/**
 * Runs every second on an answered call that is not P2P. It keeps the time its polling started in
 * startTime and the number of seconds polled since in counter.
 */
public final class CallPollTask extends TimerTask {

    public final MilatroCall call;

    public CallPollTask(MilatroCall milatroCall) {
        this.call = milatroCall;
    }

    @Override
    public final void run() {
        if (call.startTime == 0) {
            call.startTime = System.currentTimeMillis();
        }
        call.counter++;
    }
}
