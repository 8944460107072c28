/*
 * A queued task that asks the shared MediaPeer.videoCapturer to switch to the camera opposite the
 * one the call records as in use. It then updates that record from the callback before passing the
 * result on to the listener.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

import unnamed.CameraSwitchCallback;

/**
 * Switches the capturer to the other one of the front and back cameras. Nothing happens, and the
 * listener is not called, if there is no peer or capturer.
 */
public final class SwitchCameraTask implements Runnable {

    public final MilatroCall call;
    public final StatusListener listener;

    public SwitchCameraTask(MilatroCall call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (call.peer == null || MediaPeer.videoCapturer == null) {
            return;
        }
        // When hasFrontCamera is true the back camera's name is chosen, and otherwise the front
        // one's.
        String cameraName = call.hasFrontCamera ? call.backCameraName : call.frontCameraName;
        MediaPeer.videoCapturer.switchCamera(new CameraSwitchCallback(listener) {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                // Set before super passes the result on, so the listener already sees the flag
                // that matches the camera reported.
                call.hasFrontCamera = isFrontCamera;
                super.onCameraSwitchDone(isFrontCamera);
            }
        }, cameraName);
    }
}
