// Stand-in for the tests: org.webrtc's PeerConnection, whose real engine is native code that loads
// on no JVM. Offers and answers list the connection's transceivers, descriptions are stored, the
// tracks named in a remote description are handed to the observer, and once both descriptions are
// set the connection gives one loopback host candidate and reports ICE connected. No media flows.
// Observers are called on the calling thread.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection made by PeerConnectionFactory.createPeerConnection.
 */
public class PeerConnection {

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum SdpSemantics {
        PLAN_B,
        UNIFIED_PLAN
    }

    /**
     * The events of a connection.
     */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final AtomicInteger lastId = new AtomicInteger();

    final RTCConfiguration configuration;
    private final Observer observer;
    private final int id = lastId.incrementAndGet();
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final Map<String, MediaStreamTrack> remoteTracks = new HashMap<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int sdpVersion;
    private boolean iceConnected;
    private boolean disposed;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    /**
     * Always adds a new send-receive transceiver, even for a track already added; the library
     * fails a second addTrack of the same track with IllegalStateException.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track);
        transceivers.add(new RtpTransceiver(mediaType(track), RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
                sender, streamIds));
        return sender;
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType(track), init.direction, new RtpSender(track),
                init.streamIds);
        transceivers.add(transceiver);
        return transceiver;
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType,
                                                      RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.direction, new RtpSender(null), init.streamIds);
        transceivers.add(transceiver);
        return transceiver;
    }

    /**
     * Constraints are ignored and success is reported at once on the calling thread; the library
     * creates the offer on its signaling thread and reports it later.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    /**
     * Succeeds even when no remote offer has been set; the library reports onCreateFailure in that
     * case.
     */
    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    /**
     * Any description is taken unparsed and always succeeds; the library rejects an SDP it cannot
     * parse through onSetFailure.
     */
    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        addRemoteTracks(description.description);
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    /**
     * The connection connects once both descriptions are set, so a candidate of the other side
     * is only taken, as in the real library, after the remote description.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null;
    }

    /**
     * One inbound-rtp entry for each remote track. No media flows through the stand-in, so its
     * counters stay zero.
     */
    public synchronized void getStats(RTCStatsCollectorCallback callback) {
        long timestampUs = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> stats = new HashMap<>();
        for (MediaStreamTrack track : remoteTracks.values()) {
            Map<String, Object> members = new HashMap<>();
            members.put("kind", track.kind());
            members.put("bytesReceived", BigInteger.ZERO);
            members.put("packetsReceived", 0L);
            members.put("packetsLost", 0);
            String statsId = "inbound-rtp-" + track.id();
            stats.put(statsId, new RTCStats(timestampUs, "inbound-rtp", statsId, members));
        }
        callback.onStatsDelivered(new RTCStatsReport(timestampUs, stats));
    }

    /**
     * Ends the connection: its remote tracks are disposed and its observer gets no more events.
     */
    public synchronized void dispose() {
        disposed = true;
        for (MediaStreamTrack track : remoteTracks.values()) {
            track.dispose();
        }
    }

    private static MediaStreamTrack.MediaType mediaType(MediaStreamTrack track) {
        return MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind())
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }

    /**
     * An SDP with one media section per transceiver, named by its kind ("audio", "video", then
     * "audio1", ...) in the BUNDLE group, with the sent track and its streams as msid lines.
     */
    private String describe() {
        // Unlike the library, which numbers mids "0", "1", ... and writes ice-ufrag, ice-pwd and
        // fingerprint lines in each section, these sections carry none of those lines.
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        StringBuilder media = new StringBuilder();
        int audioCount = 0;
        int videoCount = 0;
        for (RtpTransceiver transceiver : transceivers) {
            boolean isVideo = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            String kind = isVideo ? MediaStreamTrack.VIDEO_TRACK_KIND : MediaStreamTrack.AUDIO_TRACK_KIND;
            int index = isVideo ? videoCount++ : audioCount++;
            String mid = index == 0 ? kind : kind + index;
            bundle.append(' ').append(mid);
            media.append("m=").append(kind).append(isVideo ? " 9 UDP/TLS/RTP/SAVPF 96" : " 9 UDP/TLS/RTP/SAVPF 111")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                    .append("\r\na=").append(transceiver.direction.name().replace("_", "").toLowerCase(Locale.ROOT))
                    .append(isVideo ? "\r\na=rtpmap:96 VP8/90000\r\n" : "\r\na=rtpmap:111 opus/48000/2\r\n");
            MediaStreamTrack track = transceiver.sender.track;
            if (track != null && (transceiver.direction == RtpTransceiver.RtpTransceiverDirection.SEND_RECV
                    || transceiver.direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)) {
                List<String> streamIds = transceiver.streamIds.isEmpty()
                        ? Collections.singletonList("-") : transceiver.streamIds;
                for (String streamId : streamIds) {
                    media.append("a=msid:").append(streamId).append(' ').append(track.id()).append("\r\n");
                }
            }
        }
        // The session id is this connection's counter value; the library uses a random one.
        return "v=0\r\no=- " + id + " " + (++sdpVersion) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + bundle + "\r\n" + media;
    }

    /**
     * Makes a remote track for each msid line not seen before, grouped into remote streams, and
     * reports the new streams (onAddStream) and tracks (onAddTrack).
     */
    private void addRemoteTracks(String sdp) {
        List<MediaStream> newStreams = new ArrayList<>();
        Map<RtpReceiver, MediaStream[]> newReceivers = new LinkedHashMap<>();
        String kind = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
                continue;
            }
            String[] ids = line.startsWith("a=msid:") ? line.substring(7).trim().split(" ") : null;
            if (kind == null || ids == null || ids.length < 2 || remoteTracks.containsKey(ids[1])) {
                continue;
            }
            MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)
                    ? new VideoTrack(ids[1]) : new AudioTrack(ids[1]);
            remoteTracks.put(ids[1], track);
            MediaStream[] streams = {};
            if (!"-".equals(ids[0])) {
                MediaStream stream = remoteStreams.get(ids[0]);
                if (stream == null) {
                    stream = new MediaStream(ids[0]);
                    remoteStreams.put(ids[0], stream);
                    newStreams.add(stream);
                }
                if (track instanceof VideoTrack) {
                    stream.addTrack((VideoTrack) track);
                } else {
                    stream.addTrack((AudioTrack) track);
                }
                streams = new MediaStream[] {stream};
            }
            newReceivers.put(new RtpReceiver(track), streams);
        }
        if (disposed) {
            return;
        }
        for (MediaStream stream : newStreams) {
            observer.onAddStream(stream);
        }
        for (Map.Entry<RtpReceiver, MediaStream[]> entry : newReceivers.entrySet()) {
            observer.onAddTrack(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Once both descriptions are set, gives the host candidate of the first media section on the
     * loopback address and reports ICE connected, one time.
     */
    private void connectIfReady() {
        // The candidate comes only after both descriptions, and ICE goes straight from NEW to
        // CONNECTED; the library starts gathering after setLocalDescription and passes through
        // CHECKING first.
        if (iceConnected || disposed || localDescription == null || remoteDescription == null) {
            return;
        }
        String mid = null;
        for (String line : localDescription.description.split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                mid = line.substring(6).trim();
                break;
            }
        }
        if (mid == null) {
            return;
        }
        iceConnected = true;
        observer.onIceCandidate(new IceCandidate(mid, 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + id) + " typ host"));
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }
}
