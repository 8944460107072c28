// Stand-in for the tests: org.webrtc's VideoTrack (native in the real library). Its sinks get the
// frames of its source while the track is enabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track made by PeerConnectionFactory.createVideoTrack or received from the other side.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    /**
     * Hands a frame of the track's source to its sinks.
     */
    void deliver(VideoFrame frame) {
        if (enabled()) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }

    @Override
    public void dispose() {
        // Only sinks are cleared here; the real dispose also detaches them natively and frees the
        // track.
        sinks.clear();
    }
}
