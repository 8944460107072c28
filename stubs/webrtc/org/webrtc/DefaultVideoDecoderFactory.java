// Stand-in for the tests: org.webrtc's DefaultVideoDecoderFactory, whose real software decoders
// are native code. The stand-in engine moves no media, so it offers no decoder.
package org.webrtc;

/**
 * Passed to PeerConnectionFactory.Builder.setVideoDecoderFactory.
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return null;
    }
}
