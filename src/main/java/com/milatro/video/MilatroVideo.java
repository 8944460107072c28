/*
 * Entry points for the video layer: joining a room, creating a local media track, releasing a
 * room's media resources, and wiring these together to start a call's media. connect only sends
 * the join request and stores the room in MilatroClient.pendingRooms under its request id.
 * startCallVideo builds Options from the call, creates the local track, then connects a room whose
 * CallRoomListener carries that track and the call. release disposes the room's tracks and then
 * the static factory objects in PeerFactoryHolder.
 */
package com.milatro.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.CallbackUtil;
import unnamed.IceServerConfig;
import unnamed.JsonResponse;
import unnamed.MessageType;
import unnamed.RequestHelper;
import unnamed.StatusListenerRegistry;

public class MilatroVideo {
    /**
     * Process-wide; set by setIceServers and not read in this class.
     */
    public static LinkedList<IceServerConfig> iceServers;

    public static void setIceServers(LinkedList<IceServerConfig> iceServers) {
        MilatroVideo.iceServers = iceServers;
    }

    /**
     * Returns at once with the room in CONNECTING; only the room is registered under the request
     * id, never a callback. If socketHandler is null the room is still returned and stored but no
     * request is sent.
     */
    public static MilatroRoom connect(MilatroClient client, String roomToken, MilatroRoomListener listener) {
        MilatroRoom room = new MilatroRoom(client);
        room.setListener(listener);
        room.state = MilatroRoom.State.CONNECTING;
        final int requestId;
        synchronized (StatusListenerRegistry.lock) {
            StatusListenerRegistry.lastRequestId++;
            requestId = StatusListenerRegistry.lastRequestId;
        }
        // Stored before sending, so the entry exists by the time any reply for this id could be
        // handled.
        MilatroClient.pendingRooms.put(requestId, room);
        JsonResponse request = new JsonResponse(MessageType.VIDEO_ENDPOINT_JOIN_ROOM);
        RequestHelper.putIds(requestId, request, "requestId", "roomToken", roomToken);
        if (client.socketHandler != null) {
            client.socketHandler.send(request);
        }
        return room;
    }

    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options, StatusListener callback) {

        // Camera permission is checked only when video is requested, and microphone permission
        // only when audio is. Either one missing gives an error callback with code -1 and a null
        // return, and a screen-only track needs neither.
        if (options.videoEnabled() && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                CallbackUtil.sendError(-1, "Permission is not granted", callback);
            }
            return null;
        }
        if (options.audioEnabled() && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                CallbackUtil.sendError(-1, "Permission is not granted", callback);
            }
            return null;
        }

        MilatroVideoTrack localTrack = new MilatroVideoTrack();
        localTrack.prepare();
        localTrack.setAudio(options.audioEnabled());
        localTrack.setVideo(options.videoEnabled());
        localTrack.setScreen(options.isScreenCapture());
        localTrack.initLocalMedia(context, options);
        // Success is reported only after initLocalMedia has returned.
        if (callback != null) {
            callback.onSuccess();
        }
        return localTrack;
    }

    public static void release(MilatroRoom room) {
        if (room != null) {
            // The values are copied first so the loop does not walk the live map.
            List<MilatroVideoTrack> tracks = new ArrayList<>(room.videoTracksMap.values());
            for (int i = 0; i < tracks.size(); i++) {
                tracks.get(i).release();
            }
            room.videoTracksMap.clear();

            // The cleared fields are static, so after this the factory, EGL context and sources
            // are gone for every room, not just this one; a second call finds them null and skips
            // the dispose and release.
            synchronized (PeerFactoryHolder.getInstance(room.client.context)) {
                if (PeerFactoryHolder.peerConnectionFactory != null) {
                    PeerFactoryHolder.peerConnectionFactory.dispose();
                    PeerFactoryHolder.peerConnectionFactory = null;
                }
                if (PeerFactoryHolder.eglBase != null) {
                    PeerFactoryHolder.eglBase.release();
                    PeerFactoryHolder.eglBase = null;
                }
                PeerFactoryHolder.audioSource = null;
                PeerFactoryHolder.videoSource = null;
            }
        }
    }

    /**
     * Audio is always requested and video only for video calls. A null quality, or one not listed
     * below, leaves the Options default dimensions.
     */
    public static void startCallVideo(MilatroClient client, MilatroCall2 call) {
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(call.isVideoCall());
        options.screen(false);
        if (call.videoQuality != null) {
            switch (call.videoQuality) {
                case QUALITY_288P:
                    options.videoDimensions(VideoDimensions.CIF_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_480P:
                    options.videoDimensions(VideoDimensions.WVGA_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_720P:
                    options.videoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_1080P:
                    options.videoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS);
                    break;
                default:
                    break;

            }
        }
        // With a null callback a permission failure shows only as a null return.
        final MilatroVideoTrack localTrack = MilatroVideo.createLocalVideoTrack(client.context, options, null);
        // Without the camera or microphone permission there is no local track: the call is told
        // and ended.
        if (localTrack == null) {
            if (call.callListener != null) {
                call.callListener.onError(call, -1, "Permission is not granted");
            }
            call.hangup(null);
            return;
        }
        // Mute and video-enabled state are copied from the call before the room connects, so the
        // track starts in the call's current state.
        localTrack.mute(call.isMute());
        localTrack.enableVideo(call.videoEnabled);
        call.localVideoTrack = localTrack;

        // The room is assigned to the call as soon as connect returns, while it is still
        // CONNECTING.
        call.room = MilatroVideo.connect(client, call.roomToken, new CallRoomListener(client, localTrack, call, call.callListener));
    }

}
