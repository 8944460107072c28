/*
 * Sums the cumulative inbound RTP counters from the peer connection's stats report into one
 * MilatroCallStats. getStats delivers the report on a WebRTC thread. The sums are then posted to
 * the client's single-threaded executor, so the listener runs in order with the other call
 * handlers.
 */
package com.milatro.call;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * Reads what the peer has received so far, over the whole call and for its video, and hands it to
 * the listener on the client's executor. Runs on MediaPeer.executor.
 */
public final class GetStatsTask implements Runnable {

    public final MediaPeer peer;
    public final MilatroCall.CallStatsListener listener;

    public GetStatsTask(MediaPeer peer, MilatroCall.CallStatsListener listener) {
        this.peer = peer;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Nothing is read and the listener is never called when the peer has no connection or no
        // listener was given.
        if (peer.peerConnection == null || listener == null) {
            return;
        }
        peer.peerConnection.getStats(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport report) {
                final MilatroCall.MilatroCallStats callStats = new MilatroCall.MilatroCallStats();
                // The report time is in microseconds, and dividing by 1000 gives milliseconds. For
                // example, 1,500,000.7 µs gives 1500 ms; the fraction is cut off by the cast.
                callStats.timeStamp = (long) (report.getTimestampUs() / 1000);
                // Every inbound-rtp entry, audio and video, adds to the call totals; only entries
                // whose kind is "video" also add to the video totals. For example, audio with 1000
                // bytes and video with 5000 bytes give callBytesReceived 6000 and
                // videoBytesReceived 5000.
                for (RTCStats stats : report.getStatsMap().values()) {
                    if (!"inbound-rtp".equals(stats.getType())) {
                        continue;
                    }
                    Map<String, Object> members = stats.getMembers();
                    int bytesReceived = toInt(members.get("bytesReceived"));
                    int packetsReceived = toInt(members.get("packetsReceived"));
                    int packetsLost = toInt(members.get("packetsLost"));
                    callStats.callBytesReceived += bytesReceived;
                    callStats.callPacketsReceived += packetsReceived;
                    callStats.callPacketsLost += packetsLost;
                    if ("video".equals(members.get("kind"))) {
                        callStats.videoBytesReceived += bytesReceived;
                        callStats.videoPacketsReceived += packetsReceived;
                        callStats.videoPacketsLost += packetsLost;
                    }
                }
                peer.call.client.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCallStats(callStats);
                    }
                });
            }
        });
    }

    /**
     * A member that is missing or not a Number counts as 0, so an entry without packetsLost adds
     * nothing to the lost totals.
     */
    private static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
