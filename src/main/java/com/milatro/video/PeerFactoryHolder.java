/*
 * Keeps one process-wide holder, made by getInstance, whose getFactory builds the WebRTC peer
 * connection factory on first use. On that first call it initializes the library with the holder's
 * context, creates the EGL base, and wires the encoder and decoder factories to that EGL context.
 * The factory, EGL base and media sources are static fields, so every caller sees the same objects
 * whichever holder it used. eglBase stays null until getFactory has run once.
 */
package com.milatro.video;

import android.content.Context;

import org.webrtc.AudioSource;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;

/**
 * Holds the peer connection factory, the EGL context and the local media sources that every video
 * track shares. The factory is built on first use; MilatroVideo.release disposes it under the
 * holder's lock.
 */
public final class PeerFactoryHolder {
    /**
     * Created once; later getInstance calls return it and ignore their context argument.
     */
    private static PeerFactoryHolder instance;

    public static PeerConnectionFactory peerConnectionFactory;
    public static EglBase eglBase;
    public static AudioSource audioSource;
    public static VideoSource videoSource;

    public final Context context;

    private PeerFactoryHolder(Context context) {
        // The application context is held in place of the given one, so this process-wide holder
        // is not tied to a shorter-lived context; the given context is used when there is no
        // application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PeerFactoryHolder getInstance(Context context) {
        if (instance == null) {
            instance = new PeerFactoryHolder(context);
        }
        return instance;
    }

    /**
     * Returns the shared factory, building it and the EGL context when there is none.
     */
    public final synchronized PeerConnectionFactory getFactory() {
        if (peerConnectionFactory == null) {
            // initialize has to run before the builder creates a factory, and the null check makes
            // it run only once.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
            eglBase = EglBase.create();
            // In DefaultVideoEncoderFactory the two true flags turn on the Intel VP8 encoder and
            // H.264 high profile; both codec factories use the same EGL context.
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                    .createPeerConnectionFactory();
        }
        return peerConnectionFactory;
    }
}
