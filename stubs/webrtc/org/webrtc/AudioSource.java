// Stand-in for the tests: org.webrtc's AudioSource (native in the real library).
package org.webrtc;

/**
 * The microphone source made by PeerConnectionFactory.createAudioSource.
 */
public class AudioSource extends MediaSource {
    /**
     * Holds no native source, unlike the real AudioSource, which wraps one passed to its
     * constructor.
     */
    AudioSource() {
    }
}
