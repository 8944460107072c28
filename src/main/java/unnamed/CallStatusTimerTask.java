/*
 * A TimerTask in which each run adds one to the call's duration while the call is answered. Runs
 * in any other state leave the duration unchanged; for example, 90 runs while answered give a
 * duration of 90.
 */
package unnamed;

import com.milatro.call.MilatroCall2;

import java.util.TimerTask;

/**
 * Runs every second once a room call has published its media, and counts the seconds the call has
 * been answered.
 */
public final class CallStatusTimerTask extends TimerTask {
    public final MilatroCall2 call;

    public CallStatusTimerTask(MilatroCall2 call) {
        this.call = call;
    }

    @Override
    public final void run() {
        if (call.getState() == MilatroCall2.SignalingState.ANSWERED) {
            call.duration++;
        }
    }
}
