// Stand-in for the tests: org.webrtc's Camera2Enumerator. The cameras come from Android's
// CameraManager (a Robolectric test adds them through ShadowCameraManager); the capturer it makes
// is the stand-in CameraCapturer, since the real one opens the camera device.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

/**
 * The cameras of the camera2 API, named by their camera ids.
 */
public class Camera2Enumerator implements CameraEnumerator {
    final Context context;
    final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Camera2 serves unless a camera only has legacy support.
     */
    public static boolean isSupported(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                Integer level = cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level != null && level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
        return true;
    }

    @Override
    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Integer facing = lensFacing(deviceName);
        return facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        Integer facing = lensFacing(deviceName);
        return facing != null && facing == CameraMetadata.LENS_FACING_BACK;
    }

    /**
     * The events handler is ignored here, so it gets no camera events; the real enumerator hands
     * it, with the context, to the Camera2Capturer it makes.
     */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, this);
    }

    private Integer lensFacing(String deviceName) {
        try {
            return cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
        } catch (CameraAccessException | RuntimeException e) {
            return null;
        }
    }
}
