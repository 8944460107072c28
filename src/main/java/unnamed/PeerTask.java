/*
 * Applies a mute choice to a peer's audio track. It enables the track when isMute is false and
 * disables it when true, and does nothing if the peer or its track is null.
 */
package unnamed;

import com.milatro.call.MediaPeer;

/**
 * Mutes or unmutes the local audio of a peer; runs on MediaPeer.executor.
 */
public final class PeerTask implements Runnable {
    public final MediaPeer peer;
    public final boolean isMute;

    public PeerTask(MediaPeer peer, boolean isMute) {
        this.peer = peer;
        this.isMute = isMute;
    }

    @Override
    public final void run() {
        if (peer != null && peer.audioTrack != null) {
            peer.audioTrack.setEnabled(!isMute);
        }
    }
}
