// Stand-in for the tests: org.webrtc's CameraEnumerator, with the members the SDK calls.
package org.webrtc;

/**
 * Lists the device's cameras and makes a capturer for one of them.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
