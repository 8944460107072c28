// Stand-in for the tests: org.webrtc's SurfaceTextureHelper, whose real one needs an EGL context
// and a GL texture. It names the capture thread that a capturer is given.
package org.webrtc;

/**
 * Made by create() and handed to VideoCapturer.initialize.
 */
public class SurfaceTextureHelper {
    final String threadName;
    final EglBase.Context sharedContext;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // No thread is started; the library starts the named thread here and returns null if setup
        // fails.
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    /**
     * The stand-in holds no texture or thread, so there is nothing to free.
     */
    public void dispose() {
    }
}
