// Stand-in for the tests: the camera capturer that the stand-in enumerators make (the real one
// opens the camera device). It starts and stops capturing, telling the source's observer, and
// switches between the enumerator's camera names.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

/**
 * Captures from one named camera of its enumerator.
 */
class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private volatile String cameraName;
    private CapturerObserver capturerObserver;
    private volatile boolean capturing;

    CameraCapturer(String cameraName, CameraEnumerator enumerator) {
        this.cameraName = cameraName;
        this.enumerator = enumerator;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    /**
     * The size and frame rate are ignored, and the observer is told of success at once on the
     * calling thread; the library's capturer first opens the camera on its own camera thread.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
        capturing = true;
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (capturing) {
            capturing = false;
            capturerObserver.onCapturerStopped();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Switches to the next camera of the enumerator.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        int index = Arrays.asList(names).indexOf(cameraName);
        switchCamera(switchEventsHandler, names[(index + 1) % names.length]);
    }

    /**
     * Switches to the named camera while capturing; the handler is told whether it faces front.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
        if (!capturing) {
            switchEventsHandler.onCameraSwitchError("switchCamera: camera is not running.");
        } else if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
            switchEventsHandler.onCameraSwitchError("Attempted to switch to unknown camera device " + cameraName);
        } else {
            this.cameraName = cameraName;
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        }
    }
}
