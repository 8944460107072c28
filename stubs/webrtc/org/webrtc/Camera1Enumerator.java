// Stand-in for the tests: org.webrtc's Camera1Enumerator. The cameras come from Android's
// android.hardware.Camera API (a Robolectric test adds them through ShadowCamera), named as the
// real library names them; the capturer it makes is the stand-in CameraCapturer.
package org.webrtc;

import android.hardware.Camera;

/**
 * The cameras of the old camera API, used where camera2 does not serve.
 */
public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator() {
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing "
                    + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    + ", Orientation " + info.orientation;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains(", Facing front,");
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return deviceName.contains(", Facing back,");
    }

    /**
     * The events handler is dropped here, so it never hears of camera events, unlike the real
     * enumerator, whose Camera1Capturer receives the handler.
     */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, this);
    }
}
