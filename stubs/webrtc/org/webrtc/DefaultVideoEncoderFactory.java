// Stand-in for the tests: org.webrtc's DefaultVideoEncoderFactory, whose real software encoders
// are native code. The stand-in engine moves no media, so it offers no encoder.
package org.webrtc;

/**
 * Passed to PeerConnectionFactory.Builder.setVideoEncoderFactory.
 */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        // Both flags are ignored here; the library passes them on to its hardware encoder factory.
        this.eglContext = eglContext;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
