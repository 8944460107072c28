// Stand-in for the tests: org.webrtc's AudioTrack (native in the real library).
package org.webrtc;

/**
 * An audio track made by PeerConnectionFactory.createAudioTrack or received from the other side.
 */
public class AudioTrack extends MediaStreamTrack {
    /**
     * Keeps only an id and kind here, while the real AudioTrack is built around a native track
     * handle.
     */
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
