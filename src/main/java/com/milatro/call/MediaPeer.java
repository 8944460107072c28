/*
 * Drives a WebRTC peer connection for one MilatroCall. start() creates the shared factory on first
 * use, then the connection with the call's ICE servers and the local tracks. Descriptions are
 * created, set and answered in chains of SdpObserver callbacks that re-enter executor. Each result
 * is posted to the client's executor for the PeerListener. Remote candidates buffered in the
 * client's pendingCandidates are drained only after a remote description has been set. Remote
 * video frames pass through a sink that turns one frame into a Bitmap when a snapshot is asked
 * for.
 */
package com.milatro.call;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.milatro.messaging.listeners.CallbackListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import unnamed.ClientUtils;
import unnamed.IceCandidateData;
import unnamed.IceServerConfig;
import unnamed.PendingEvent;
import unnamed.SessionDescriptionData;

/**
 * The media of one call: its peer connection with the local audio (and video) tracks, the
 * descriptions and candidates exchanged with the other side, and the remote stream. The factory,
 * EGL context, sources and camera capturer are shared by all calls and disposed by
 * MilatroCall.release(). All peer work runs on executor; the listener is called on the client's
 * executor.
 */
public final class MediaPeer {

    /**
     * Receives what the peer produces: local descriptions and candidates to send, the remote
     * stream and the state of the media connection.
     */
    public interface PeerListener {

        enum ConnectionState {
            CONNECTED,
            DISCONNECTED
        }

        void onLocalDescription(SessionDescriptionData sessionDescription);

        void onIceCandidate(IceCandidateData candidate);

        void onAddStream(MediaStream mediaStream);

        void onConnectionStateChange(ConnectionState connectionState);
    }

    private static final String STREAM_ID = "milatro";

    /**
     * Static and single-threaded, so the peer work of every call in the process runs one task at a
     * time, in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static PeerConnectionFactory peerConnectionFactory;
    public static EglBase eglBase;
    public static EglBase.Context eglContext;
    public static AudioSource audioSource;
    public static VideoSource videoSource;
    public static CameraVideoCapturer videoCapturer;
    private static SurfaceTextureHelper surfaceTextureHelper;

    public final MilatroCall call;
    public final List<IceServerConfig> iceServers;
    public final PeerListener listener;
    public boolean isInitialized;
    /**
     * True while the media is connected.
     */
    public volatile boolean isConnected;
    public PeerConnection peerConnection;
    public AudioTrack audioTrack;
    public volatile VideoTrack videoTrack;
    /**
     * The remote stream that got tracks from the remote description being applied; reported once
     * that description is set.
     */
    private MediaStream addedStream;
    /**
     * Receives the next remote video frame as a Bitmap, once.
     */
    public volatile CallbackListener<Bitmap> snapshotListener;

    public MediaPeer(MilatroCall call, List<IceServerConfig> iceServers, PeerListener listener) {
        this.call = call;
        this.iceServers = iceServers;
        this.listener = listener;
    }

    /**
     * Creates the peer connection with the local audio, and video for a video call; the caller
     * then sends its offer.
     */
    public final void start(final boolean isCaller) {
        // Set on the caller's thread before the work runs, so it is true even if
        // createPeerConnection later returns null.
        isInitialized = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The factory and EGL context are built on the first start only and reused by
                // later calls. Encoder and decoder share the EGL context.
                if (peerConnectionFactory == null) {
                    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(call.appContext)
                            .createInitializationOptions());
                    eglBase = EglBase.create();
                    eglContext = eglBase.getEglBaseContext();
                    peerConnectionFactory = PeerConnectionFactory.builder()
                            .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, true, true))
                            .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext))
                            .createPeerConnectionFactory();
                }
                List<PeerConnection.IceServer> servers = new ArrayList<>();
                // Each IceServerConfig becomes one IceServer with its urls, username and
                // credential. An empty list gives a connection with no STUN or TURN servers.
                for (IceServerConfig server : iceServers) {
                    servers.add(PeerConnection.IceServer.builder(server.urls)
                            .setUsername(server.username)
                            .setPassword(server.credential)
                            .createIceServer());
                }
                PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(servers);
                // With Unified Plan, local media is added with addTrack and remote tracks arrive
                // through onAddTrack, which the observer below relies on.
                configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                peerConnection = peerConnectionFactory.createPeerConnection(configuration, observer);
                // If creation fails, there is no local stream, no onLocalStream callback and no
                // offer.
                if (peerConnection == null) {
                    return;
                }

                MediaStream localStream = peerConnectionFactory.createLocalMediaStream(STREAM_ID);
                // One audio source is shared by all calls and created once; each call makes its
                // own track on it.
                if (audioSource == null) {
                    audioSource = peerConnectionFactory.createAudioSource(new MediaConstraints());
                }
                audioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
                // The track starts disabled if the call is already muted, so a mute set before
                // start() still holds.
                audioTrack.setEnabled(!call.isMute());
                localStream.addTrack(audioTrack);
                peerConnection.addTrack(audioTrack, Collections.singletonList(STREAM_ID));
                call.localStream = localStream;
                call.eglContext = eglContext;
                if (call.isVideoCall()) {
                    addVideoTrack(true);
                }
                // Posted only after the local stream and any video track exist, so onLocalStream
                // sees a complete stream.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (call.callListener != null) {
                            call.callListener.onLocalStream(call);
                        }
                    }
                });
                // Only the caller creates an offer; the callee waits for an offer to arrive
                // through handleSignaling.
                if (isCaller) {
                    createOffer();
                }
            }
        });
    }

    /**
     * Applies a description of the other side ({type, sdp}); an offer is answered.
     */
    public final void handleSignaling(final MilatroCall call, JSONObject data) {
        final String type = data.optString("type");
        final String sdp = data.optString("sdp");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                final SessionDescription description = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
                peerConnection.setRemoteDescription(new SdpAdapter() {
                    @Override
                    public void onSetSuccess() {
                        // addedStream was set by onAddTrack while the remote description was being
                        // applied. It is taken and cleared here, so a stream is reported once per
                        // description. If no track was added, nothing is reported. For example, a
                        // video offer brings two onAddTrack calls and one onAddStream.
                        final MediaStream stream = addedStream;
                        addedStream = null;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // canAddCandidates is set on the client's executor, the thread
                                // that also buffers candidates, and is set before the queue is
                                // drained.
                                call.canAddCandidates = true;
                                addPendingCandidates();
                                if (stream != null) {
                                    listener.onAddStream(stream);
                                }
                            }
                        });
                        // Only an offer is answered; an applied answer ends the exchange.
                        // createAnswer is queued on executor instead of running inside the WebRTC
                        // callback.
                        if (description.type == SessionDescription.Type.OFFER) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    createAnswer();
                                }
                            });
                        }
                    }
                }, description);
            }
        });
    }

    /**
     * Adds a candidate of the other side ({sdpMid, sdpMLineIndex, candidate}).
     */
    public final void handleIce(JSONObject data) {
        // optInt gives 0 for a missing sdpMLineIndex, and optString gives an empty string for a
        // missing field.
        final IceCandidate candidate = new IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"),
                data.optString("candidate"));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A candidate that reaches a peer with no connection is dropped, not kept.
                if (peerConnection != null) {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    /**
     * Adds a local video track from the camera, enabled or not, unless one exists, in which case
     * isEnabled only switches it on; with renegotiate a new offer is sent.
     */
    public final void enableVideo(final boolean isEnabled, final boolean renegotiate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                // With a track already present, this returns before createOffer, so renegotiate is
                // ignored.
                if (videoTrack != null) {
                    if (isEnabled) {
                        videoTrack.setEnabled(true);
                    }
                    return;
                }
                addVideoTrack(isEnabled);
                if (renegotiate) {
                    createOffer();
                }
            }
        });
    }

    private void addVideoTrack(boolean isEnabled) {
        // The capturer is static, so only the first video track starts the camera; later tracks
        // reuse videoSource. The front camera is chosen when it exists and has a name, otherwise
        // the back one. If both names are empty, no video track is added.
        if (videoCapturer == null) {
            String cameraName = call.hasFrontCamera && !ClientUtils.isEmpty(call.frontCameraName)
                    ? call.frontCameraName : call.backCameraName;
            if (ClientUtils.isEmpty(cameraName)) {
                return;
            }
            // Camera2 is used when the device supports it, Camera1 otherwise.
            CameraEnumerator enumerator = Camera2Enumerator.isSupported(call.appContext)
                    ? new Camera2Enumerator(call.appContext) : new Camera1Enumerator();
            videoCapturer = enumerator.createCapturer(cameraName, null);
            // Any previous capture helper is disposed before a new one is made on the shared EGL
            // context.
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglContext);
            videoSource = peerConnectionFactory.createVideoSource(false);
            videoCapturer.initialize(surfaceTextureHelper, call.appContext, videoSource.getCapturerObserver());
            // Capture is requested at 1280×720 and 30 frames per second.
            videoCapturer.startCapture(1280, 720, 30);
        }
        VideoTrack track = peerConnectionFactory.createVideoTrack("video0", videoSource);
        track.setEnabled(isEnabled);
        call.localStream.addTrack(track);
        peerConnection.addTrack(track, Collections.singletonList(STREAM_ID));
        videoTrack = track;
    }

    private void createOffer() {
        // Callers reach this only after checking peerConnection on executor. onCreateSuccess
        // arrives on a WebRTC thread, so setLocalDescription hops back to executor.
        peerConnection.createOffer(new SdpAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                setLocalDescription(description);
            }
        }, new MediaConstraints());
    }

    private void createAnswer() {
        if (peerConnection == null) {
            return;
        }
        peerConnection.createAnswer(new SdpAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                setLocalDescription(description);
            }
        }, new MediaConstraints());
    }

    private void setLocalDescription(final SessionDescription description) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null) {
                    return;
                }
                peerConnection.setLocalDescription(new SdpAdapter() {
                    @Override
                    public void onSetSuccess() {
                        // The description type is mapped to a number for SessionDescriptionData:
                        // OFFER gives 1, PRANSWER gives 2 and any other type gives 3.
                        final int type = description.type == SessionDescription.Type.OFFER ? 1
                                : description.type == SessionDescription.Type.PRANSWER ? 2 : 3;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // hasLocalDescription is set before the listener sends the
                                // description. Buffered candidates are then drained, which still
                                // happens only once canAddCandidates is true.
                                call.hasLocalDescription = true;
                                listener.onLocalDescription(new SessionDescriptionData(description.description, type));
                                addPendingCandidates();
                            }
                        });
                    }
                }, description);
            }
        });
    }

    /**
     * Adds the candidates buffered for the call's other device once they can be added. Runs on the
     * client's executor, like the handlers that buffer them.
     */
    private void addPendingCandidates() {
        if (!call.canAddCandidates) {
            return;
        }
        // The key is callId and sessionToken joined; it must match the tag under which the
        // client's addPendingEvent queued them.
        LinkedBlockingQueue<PendingEvent> pendingCandidates = call.client.pendingCandidates.get(call.callId + call.sessionToken);
        if (pendingCandidates == null) {
            return;
        }
        // Each candidate goes back through handleIce, which queues it on executor. Both queues are
        // FIFO, so arrival order is kept. Malformed JSON is skipped and the loop goes on.
        while (!pendingCandidates.isEmpty()) {
            PendingEvent pendingEvent = pendingCandidates.poll();
            try {
                handleIce(new JSONObject(pendingEvent.data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void post(Runnable task) {
        call.client.executor.execute(task);
    }

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            final PeerListener.ConnectionState state;
            // Only CONNECTED, DISCONNECTED and FAILED are reported. Other states, COMPLETED among
            // them, change neither isConnected nor the listener.
            switch (iceConnectionState) {
                case CONNECTED:
                    // isConnected changes at once on the WebRTC thread, while the listener call is
                    // posted to the client's executor.
                    isConnected = true;
                    state = PeerListener.ConnectionState.CONNECTED;
                    break;
                case DISCONNECTED:
                case FAILED:
                    isConnected = false;
                    state = PeerListener.ConnectionState.DISCONNECTED;
                    break;
                default:
                    return;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionStateChange(state);
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Each local candidate is passed on with its mid, line index and SDP line, for
                    // the listener to send to the other side.
                    listener.onIceCandidate(new IceCandidateData(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            // With Unified Plan the remote media arrives through onAddTrack, one call per track; the
            // stream is reported once its description is set, so a video call reports it once.
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            MediaStreamTrack track = receiver.track();
            // Every remote video track gets the snapshot sink. It sees all frames but converts one
            // only while a listener is waiting.
            if (track instanceof VideoTrack) {
                ((VideoTrack) track).addSink(snapshotSink);
            }
            // Only the first stream of each track is kept. Later onAddTrack calls during the same
            // description overwrite it.
            if (mediaStreams.length > 0) {
                addedStream = mediaStreams[0];
            }
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    };

    private final VideoSink snapshotSink = new VideoSink() {
        @Override
        public void onFrame(VideoFrame frame) {
            // The listener is read once and cleared, so each request gets exactly one frame.
            // Conversion runs on the frame thread, and the result is posted to the client's
            // executor.
            final CallbackListener<Bitmap> snapshot = snapshotListener;
            if (snapshot == null) {
                return;
            }
            snapshotListener = null;
            final Bitmap bitmap = toBitmap(frame);
            post(new Runnable() {
                @Override
                public void run() {
                    snapshot.onSuccess(bitmap);
                }
            });
        }
    };

    private static Bitmap toBitmap(VideoFrame frame) {
        // toI420 returns a buffer that must be released, which happens after the pixel loop.
        VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        ByteBuffer dataY = buffer.getDataY();
        ByteBuffer dataU = buffer.getDataU();
        ByteBuffer dataV = buffer.getDataV();
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Converts limited-range BT.601 to RGB in integers. Y is offset by 16 and chroma
                // by 128, the coefficients are scaled by 256 with +128 for rounding, then shifted
                // right by 8. Chroma is read at half resolution (row/2, col/2). For example, Y=235
                // and U=V=128 give y=219, and (298·219+128)>>8 = 255 per channel, which is white.
                int y = (dataY.get(row * buffer.getStrideY() + col) & 0xff) - 16;
                int u = (dataU.get(row / 2 * buffer.getStrideU() + col / 2) & 0xff) - 128;
                int v = (dataV.get(row / 2 * buffer.getStrideV() + col / 2) & 0xff) - 128;
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                // Alpha is always opaque, and red, green and blue are packed into bits 16, 8 and
                // 0.
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        buffer.release();
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // A non-zero rotation is applied with a matrix. For 90 or 270 degrees the returned bitmap
        // has its width and height swapped.
        if (frame.getRotation() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(frame.getRotation());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return bitmap;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    /**
     * An SdpObserver whose callbacks do nothing unless overridden; failures are printed.
     */
    private static class SdpAdapter implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            System.err.println("MediaPeer: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            System.err.println("MediaPeer: " + error);
        }
    }
}
