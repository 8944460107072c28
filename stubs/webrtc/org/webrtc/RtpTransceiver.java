// Stand-in for the tests: org.webrtc's RtpTransceiver (native in the real library). A peer
// connection's offers and answers list one media section for each of its transceivers.
package org.webrtc;

import java.util.Collections;
import java.util.List;

/**
 * One media section of a peer connection: its kind, its direction, the local track it sends (none
 * for a receive-only one) and the ids of the streams that track belongs to.
 */
public class RtpTransceiver {

    public enum RtpTransceiverDirection {
        SEND_RECV,
        SEND_ONLY,
        RECV_ONLY,
        INACTIVE,
        STOPPED
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this(direction, Collections.<String>emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = streamIds;
        }
    }

    final MediaStreamTrack.MediaType mediaType;
    final RtpTransceiverDirection direction;
    final RtpSender sender;
    final List<String> streamIds;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, RtpSender sender,
                   List<String> streamIds) {
        this.mediaType = mediaType;
        this.direction = direction;
        this.sender = sender;
        this.streamIds = streamIds;
    }
}
