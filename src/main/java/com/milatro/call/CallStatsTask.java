/*
 * Timer task that turns one stats read into a JSON sample on the call. It takes call.peer and
 * queues a GetStatsTask on MediaPeer.executor. The listener then runs on the client's executor and
 * appends one object with the timestamp and six counters to call.statsArr.
 */
package com.milatro.call;

import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs every 3 seconds on an answered call: reads the peer's stats and appends them as one sample
 * to the call's statsArr, which release() saves and uploads.
 */
public final class CallStatsTask extends TimerTask {

    public final MilatroCall call;

    public CallStatsTask(MilatroCall milatroCall) {
        this.call = milatroCall;
    }

    @Override
    public final void run() {
        MediaPeer peer = call.peer;
        // With no peer on the call, this tick adds no sample and the timer keeps running.
        if (peer == null) {
            return;
        }
        MediaPeer.executor.execute(new GetStatsTask(peer, new MilatroCall.CallStatsListener() {
            @Override
            public void onCallStats(MilatroCall.MilatroCallStats callStats) {
                // statsArr is checked when the stats arrive, not when the tick started. If it is
                // null at delivery, that sample is dropped.
                if (call.statsArr == null) {
                    return;
                }
                JSONObject sample = new JSONObject();
                try {
                    sample.put("timeStamp", callStats.timeStamp);
                    sample.put("callBytesReceived", callStats.callBytesReceived);
                    sample.put("callPacketsReceived", callStats.callPacketsReceived);
                    sample.put("callPacketsLost", callStats.callPacketsLost);
                    sample.put("videoBytesReceived", callStats.videoBytesReceived);
                    sample.put("videoPacketsReceived", callStats.videoPacketsReceived);
                    sample.put("videoPacketsLost", callStats.videoPacketsLost);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                call.statsArr.put(sample);
            }
        }));
    }
}
