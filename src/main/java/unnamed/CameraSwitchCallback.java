/*
 * Passes WebRTC's camera switch result on to a StatusListener. Success is reported without saying
 * which camera is now active, and failure is passed on with code -1 and the camera's message.
 */
package unnamed;

import com.milatro.listener.StatusListener;

import org.webrtc.CameraVideoCapturer;

/**
 * Reports the end of a camera switch to the listener, if there is one.
 */
public class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final StatusListener listener;

    public CameraSwitchCallback(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public void onCameraSwitchError(String message) {
        // No null check is needed here, since sendError skips a null listener.
        CallbackUtil.sendError(-1, message, listener);
    }
}
