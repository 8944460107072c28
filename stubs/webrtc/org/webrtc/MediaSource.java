// Stand-in for the tests: org.webrtc's MediaSource (native in the real library).
package org.webrtc;

/**
 * The source of a local track.
 */
public class MediaSource {
    MediaSource() {
    }

    /**
     * The stand-in source holds no native resources, so there is nothing to free.
     */
    public void dispose() {
    }
}
