// Stand-in for the tests: org.webrtc's MediaStreamTrack, whose real engine is native code that
// loads on no JVM. A track has an id, a kind and an enabled flag.
package org.webrtc;

/**
 * A local or remote track of a peer connection.
 */
public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum MediaType {
        MEDIA_TYPE_AUDIO,
        MEDIA_TYPE_VIDEO
    }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        // Always true here; the library returns what the native track reports.
        return true;
    }

    /**
     * The stand-in track holds no native resources, so there is nothing to free.
     */
    public void dispose() {
    }
}
