/*
 * A local track follows prepare, then initLocalMedia, then publish. A remote track has its audio,
 * video and screen flags set and then calls subscribe. Both paths build a peer connection in
 * createPeerConnection and start an offer that TrackSdpObserver hands to sendOffer. The
 * PeerObserver of that connection sends each local ICE candidate to the server, keeps the received
 * tracks, and calls the listener once media flows. The audio and video sources live in static
 * fields of PeerFactoryHolder, so all local tracks share them, and release of a local track
 * disposes them. mute and enableVideo report the new media state over the same socket once the
 * track has a server id.
 */
package com.milatro.video;

import android.content.Context;
import android.util.Log;

import com.milatro.MilatroClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoTrack;

import unnamed.IceServerConfig;
import unnamed.JsonResponse;
import unnamed.MessageType;
import unnamed.StatusListenerRegistry;
import unnamed.TrackIceCandidate;
import unnamed.TrackSdpObserver;

/**
 * One track of a video room: a local track made from the camera and microphone, which the room
 * publishes, or a remote track that the room subscribes to. Each published or subscribed track has
 * its own peer connection with the server: the track sends its offer and ICE candidates, and the
 * server's answer and candidates come back through RemoteAnswerTask and IceCandidateTask.
 */
public class MilatroVideoTrack {

    /**
     * What a track carries; the video flags also decide the capture of a local track.
     */
    public static class Options {
        /**
         * Defaults are audio and video on, screen off, and WVGA dimensions. Each setter returns
         * this so calls chain, for example new Options().video(false).audio(true).
         */
        private boolean audio = true;
        private boolean video = true;
        private boolean screen;
        private VideoDimensions videoDimensions = VideoDimensions.WVGA_VIDEO_DIMENSIONS;

        public Options audio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public Options video(boolean video) {
            this.video = video;
            return this;
        }

        public Options screen(boolean screen) {
            this.screen = screen;
            return this;
        }

        public Options videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
            return this;
        }

        public boolean audioEnabled() {
            return audio;
        }

        public boolean videoEnabled() {
            return video;
        }

        public boolean isScreenCapture() {
            return screen;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }
    }

    /**
     * Only SCREEN is assigned in this class, by initLocalMedia; otherwise the type stays NORMAL
     * unless a caller sets it.
     */
    public enum TrackType {
        NORMAL,
        SCREEN,
        PLAYER
    }

    public enum MediaType {
        AUDIO,
        VIDEO
    }

    /**
     * Receives the media events of a track.
     */
    public interface Listener {
        /**
         * The track's peer connection has connected, so its media flows.
         */
        void onMediaAvailable(MilatroVideoTrack track);
    }

    /**
     * Its socketHandler carries the offer, the candidates and the media state. sendMediaState
     * sends nothing while it is null.
     */
    public MilatroClient client;
    /** The server track id. */
    public String serverTrackId;
    /**
     * For a remote track these choose which receive transceivers subscribe adds. For a local track
     * they hold the state that mute and enableVideo report.
     */
    public boolean audio;
    public boolean video;
    public boolean screen;
    /** True for a player track. */
    public boolean isPlayer;
    /** The user id of the publisher. */
    public String userId;
    /** The room id. */
    public String roomId;
    /**
     * pcId is sent as localTrackId and is also the stream id of published transceivers; serverPcId
     * names the server's end in the offer and candidate messages.
     */
    public String serverPcId;
    public String pcId;
    /**
     * Null until publish or subscribe, and null again after release; addIceCandidate drops
     * candidates while it is null.
     */
    public PeerConnection peerConnection;
    public TrackType trackType = TrackType.NORMAL;
    public Listener listener;
    /**
     * Set only by prepare. It decides whether sendMediaState reports and whether release frees the
     * capture and media or only drops the references.
     */
    public boolean local;

    /** The media of a local track, or the received media of a subscribed one. */
    public AudioTrack audioTrack;
    public VideoTrack videoTrack;
    /**
     * Set only when initLocalMedia opens a camera, and freed by release.
     */
    public CameraVideoCapturer capturer;
    public SurfaceTextureHelper surfaceTextureHelper;

    public String getId() {
        return serverTrackId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean audioEnabled() {
        return audio;
    }

    public boolean videoEnabled() {
        return video;
    }

    public boolean isScreenCapture() {
        return screen;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public void setScreen(boolean screen) {
        this.screen = screen;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Marks a new track as this client's own media.
     */
    public final void prepare() {
        local = true;
    }

    /**
     * Creates the audio track and, when the options ask for video, the camera capture at the
     * options' dimensions (the front camera when there is one). A screen track captures no camera.
     */
    public final void initLocalMedia(Context context, Options options) {
        // Factory work runs under the shared holder's lock, the same one createPeerConnection
        // takes, so two tracks never use the factory at the same moment.
        PeerFactoryHolder holder = PeerFactoryHolder.getInstance(context);
        synchronized (holder) {
            PeerConnectionFactory factory = holder.getFactory();
            // Both track ids share this prefix, giving local-<millis>-audio and
            // local-<millis>-video.
            String mediaId = "local-" + System.currentTimeMillis();
            if (options.isScreenCapture()) {
                trackType = TrackType.SCREEN;
            }
            if (options.audioEnabled()) {
                // The source is stored in a static field of PeerFactoryHolder, not on this track.
                // Each local track with audio overwrites it, and release disposes whichever source
                // is held at that time.
                PeerFactoryHolder.audioSource = factory.createAudioSource(new MediaConstraints());
                audioTrack = factory.createAudioTrack(mediaId + "-audio", PeerFactoryHolder.audioSource);
            }
            // A screen track skips the camera entirely, so it gets no videoTrack here.
            if (options.videoEnabled() && !options.isScreenCapture()) {
                Camera2Enumerator enumerator = new Camera2Enumerator(context);
                String[] names = enumerator.getDeviceNames();
                // The first listed camera is the fallback, used when no camera is front-facing.
                // With no cameras at all, cameraName stays null and no video track is made.
                String cameraName = names.length > 0 ? names[0] : null;
                for (String name : names) {
                    if (enumerator.isFrontFacing(name)) {
                        cameraName = name;
                        break;
                    }
                }
                if (cameraName != null) {
                    capturer = enumerator.createCapturer(cameraName, null);
                    // false tells WebRTC that the source is not a screencast. Like the audio
                    // source, it is kept in a shared static field.
                    PeerFactoryHolder.videoSource = factory.createVideoSource(false);
                    // The helper's capture thread uses the shared EGL context, and the capturer
                    // feeds its frames to the source's capturer observer.
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", PeerFactoryHolder.eglBase.getEglBaseContext());
                    capturer.initialize(surfaceTextureHelper, context, PeerFactoryHolder.videoSource.getCapturerObserver());
                    VideoDimensions dimensions = options.getVideoDimensions();
                    // Captures at the options' size, WVGA by default, at 30 frames per second.
                    capturer.startCapture(dimensions.width, dimensions.height, 30);
                    videoTrack = factory.createVideoTrack(mediaId + "-video", PeerFactoryHolder.videoSource);
                }
            }
        }
    }

    /**
     * Sends the local media to the server on a send-only peer connection.
     */
    public final void publish(Context context) {
        peerConnection = createPeerConnection(context);
        // The transceivers are send-only and take pcId as their stream id, so audio and video
        // share one stream through the same init.
        RtpTransceiver.RtpTransceiverInit init = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, Collections.singletonList(pcId));
        if (audioTrack != null) {
            peerConnection.addTransceiver(audioTrack, init);
        }
        if (videoTrack != null) {
            peerConnection.addTransceiver(videoTrack, init);
        }
        // publish must follow initLocalMedia; otherwise no transceiver is added and the offer
        // carries no media. The offer arrives asynchronously at TrackSdpObserver.
        peerConnection.createOffer(new TrackSdpObserver(this, true), new MediaConstraints());
    }

    /**
     * Receives the track from the server on a receive-only peer connection, with the audio and
     * video that the subscription asked for.
     */
    public final void subscribe(Context context) {
        peerConnection = createPeerConnection(context);
        // Transceivers are added by media kind, since there are no local tracks to add. The
        // received tracks arrive later through PeerObserver.onAddTrack.
        RtpTransceiver.RtpTransceiverInit init = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        if (audio) {
            peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, init);
        }
        // Screen video counts as video, so screen alone also adds a video transceiver. If audio,
        // video and screen are all false, the offer has no media.
        if (video || screen) {
            peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, init);
        }
        peerConnection.createOffer(new TrackSdpObserver(this, true), new MediaConstraints());
    }

    private PeerConnection createPeerConnection(Context context) {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // If MilatroVideo.iceServers is null, the list stays empty and no STUN or TURN server is
        // configured.
        if (MilatroVideo.iceServers != null) {
            for (IceServerConfig config : MilatroVideo.iceServers) {
                iceServers.add(PeerConnection.IceServer.builder(config.urls).setUsername(config.username).setPassword(config.credential).createIceServer());
            }
        }
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        // Unified Plan is required for the addTransceiver calls in publish and subscribe.
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        PeerFactoryHolder holder = PeerFactoryHolder.getInstance(context);
        synchronized (holder) {
            // Each connection gets its own PeerObserver, bound to this track, which handles its
            // candidates, received tracks and state changes.
            return holder.getFactory().createPeerConnection(configuration, new PeerObserver());
        }
    }

    /**
     * Sends the local offer, set as local description by TrackSdpObserver, to the server.
     */
    public final void sendOffer(SessionDescription offer) {
        JSONObject data = new JSONObject();
        // A JSONException is only logged, and the request is still sent with whatever data holds.
        try {
            // canonicalForm gives the lower-case SDP type name, "offer" for an offer.
            data.put("type", offer.type.canonicalForm());
            data.put("sdp", offer.description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonResponse request = new JsonResponse(MessageType.VIDEO_TRACK_OFFER);
        request.put("roomId", roomId);
        request.put("localTrackId", pcId);
        request.put("serverPeerConnectionId", serverPcId);
        request.put("data", data);
        client.socketHandler.send(request);
    }

    /**
     * Adds a candidate of the server's end of the peer connection.
     */
    public final void addIceCandidate(TrackIceCandidate candidate) {
        if (peerConnection != null) {
            // A candidate is applied as soon as it arrives; one that comes before publish or
            // subscribe, or after release, is dropped.
            peerConnection.addIceCandidate(new IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate));
        }
    }

    /**
     * Turns the local audio off or on and, once published, tells the room. A track without audio
     * is left as it is.
     */
    public void mute(boolean mute) {
        if (audioTrack == null) {
            return;
        }
        // The flag holds the opposite of mute, so mute(true) sets audio to false. The flag and the
        // track change before the report, so sendMediaState sends the new state.
        audio = !mute;
        audioTrack.setEnabled(!mute);
        sendMediaState();
    }

    /**
     * Turns the local video on or off and, once published, tells the room. A track without video
     * is left as it is.
     */
    public void enableVideo(boolean enable) {
        if (videoTrack == null) {
            return;
        }
        // The flag is updated before sendMediaState, which reads it.
        video = enable;
        videoTrack.setEnabled(enable);
        sendMediaState();
    }

    private void sendMediaState() {
        // Before the track is local, has a server id and has a client, a state change is applied
        // to the media only. A later report always carries both current flags.
        if (!local || serverTrackId == null || client == null) {
            return;
        }
        JsonResponse request = new JsonResponse(MessageType.VIDEO_TRACK_MEDIA_STATE);
        // The request id comes from a counter shared with other requests and is raised under its
        // lock, so senders that use the same lock get distinct ids.
        synchronized (StatusListenerRegistry.lock) {
            request.put("requestId", ++StatusListenerRegistry.lastRequestId);
        }
        request.put("roomId", roomId);
        request.put("serverTrackId", serverTrackId);
        request.put("audio", audio);
        request.put("video", video);
        client.socketHandler.send(request);
    }

    /**
     * Closes the peer connection and, for a local track, stops the capture and frees the media.
     */
    public void release() {
        // Used by both local and remote tracks. Nulling it makes a later addIceCandidate a no-op
        // and lets a second release skip it.
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        // A remote track's media belongs to the peer connection just disposed, so here the
        // references are only dropped, not disposed.
        if (!local) {
            audioTrack = null;
            videoTrack = null;
            return;
        }
        if (capturer != null) {
            // If stopCapture is interrupted, the interrupt flag is restored and the capturer is
            // disposed anyway.
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            capturer.dispose();
            capturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (audioTrack != null) {
            audioTrack.dispose();
            audioTrack = null;
        }
        if (videoTrack != null) {
            videoTrack.dispose();
            videoTrack = null;
        }
        // These are the static sources shared by all local tracks, so releasing any local track
        // frees them, and the next initLocalMedia makes new ones.
        if (PeerFactoryHolder.audioSource != null) {
            PeerFactoryHolder.audioSource.dispose();
            PeerFactoryHolder.audioSource = null;
        }
        if (PeerFactoryHolder.videoSource != null) {
            PeerFactoryHolder.videoSource.dispose();
            PeerFactoryHolder.videoSource = null;
        }
    }

    /**
     * Sends the local candidates to the server, keeps the received media and reports the
     * connection.
     */
    private final class PeerObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate is sent at once. It carries the same three fields that
            // addIceCandidate reads from the server's candidates.
            JSONObject data = new JSONObject();
            try {
                data.put("sdpMid", candidate.sdpMid);
                data.put("sdpMLineIndex", candidate.sdpMLineIndex);
                data.put("candidate", candidate.sdp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonResponse request = new JsonResponse(MessageType.VIDEO_TRACK_CANDIDATE);
            request.put("roomId", roomId);
            request.put("localTrackId", pcId);
            request.put("serverPeerConnectionId", serverPcId);
            // Here the candidate data goes as a JSON string, while sendOffer puts its data in as
            // an object.
            request.put("data", data.toString());
            client.socketHandler.send(request);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.d("MilatroVideoTrack", pcId + " ICE " + state);
            // Only CONNECTED reaches the listener, and it does so each time that state is entered;
            // other states, such as COMPLETED or FAILED, are only logged.
            if (state == PeerConnection.IceConnectionState.CONNECTED && listener != null) {
                listener.onMediaAvailable(MilatroVideoTrack.this);
            }
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            // Keeps the last received track of each kind; a later track of the same kind replaces
            // the earlier one.
            MediaStreamTrack track = receiver.track();
            if (track instanceof AudioTrack) {
                audioTrack = (AudioTrack) track;
            } else if (track instanceof VideoTrack) {
                videoTrack = (VideoTrack) track;
            }
        }

        /**
         * The remaining callbacks are required by the interface and do nothing.
         */
        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
