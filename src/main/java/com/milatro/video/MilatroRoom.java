/*
 * Holds one room's client-side state and sends the room's requests over the client socket. Each
 * request method takes a fresh id from the shared StatusListenerRegistry counter under its lock,
 * and registers the optional callback under that id. It then builds a JsonResponse of the matching
 * MessageType and sends it only if client.socketHandler is non-null. With no socket handler
 * nothing is sent and nothing is reported, but the callback and any map entries stay registered.
 * publish also records the track in client.pendingPublishTracks and in videoTracksMap.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import unnamed.ClientSocketHandler;
import unnamed.JsonResponse;
import unnamed.MessageType;
import unnamed.RequestHelper;
import unnamed.StatusListenerRegistry;

public class MilatroRoom {
    public MilatroClient client;
    public MilatroRoomListener listener;
    /**
     * Sent as roomId in every request; nothing in this class assigns it.
     */
    public String roomId;
    public boolean recorded;
    /**
     * No method in this class changes the state after construction.
     */
    public State state;
    public LocalParticipant localParticipant;
    /**
     * Keyed by participant id; adding a participant whose id is already present replaces the
     * earlier entry.
     */
    public ConcurrentHashMap<String, RemoteParticipant> remoteParticipantsMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the generated pc id. publish adds to it, unpublish leaves it alone, and
     * MilatroVideo.release releases every entry and clears it.
     */
    public ConcurrentHashMap<String, MilatroVideoTrack> videoTracksMap = new ConcurrentHashMap<>();

    public MilatroRoom(MilatroClient client) {
        this.client = client;
        this.state = State.DISCONNECTED;
    }

    public String getId() {
        return roomId;
    }

    public boolean isRecorded() {
        return recorded;
    }

    public State getState() {
        return state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        // Returns a snapshot copy in no defined order, so callers can iterate while the map
        // changes.
        return new ArrayList<>(remoteParticipantsMap.values());
    }

    public void addRemoteParticipant(RemoteParticipant remoteParticipant) {
        remoteParticipantsMap.put(remoteParticipant.getId(), remoteParticipant);
    }

    public void setListener(MilatroRoomListener listener) {
        this.listener = listener;
    }

    public void publish(final MilatroVideoTrack videoTrack, final StatusListener callback) {
        videoTrack.client = client;
        // The pc id is pcIdPrefix, a dash and the current time in ms; prefix p at time 12345 gives
        // p-12345. Two publishes in the same millisecond get the same id, and the later one
        // replaces the earlier one in videoTracksMap.
        final String pcId = client.pcIdPrefix + "-" + System.currentTimeMillis();
        videoTrack.pcId = pcId;
        final int requestId;
        // The counter is shared by every request kind here and by MilatroVideo.connect.
        // Incrementing and reading it under one lock stops two threads from getting the same id.
        synchronized (StatusListenerRegistry.lock) {
            StatusListenerRegistry.lastRequestId++;
            requestId = StatusListenerRegistry.lastRequestId;
        }
        // With no callback nothing is registered, so the outcome of this request never reaches the
        // caller.
        if (callback != null) {
            StatusListenerRegistry.listeners.put(requestId, callback);
        }

        // Keyed by the same request id as the callback, so the track can be looked up by that id.
        client.pendingPublishTracks.put(requestId, videoTrack);
        videoTracksMap.put(pcId, videoTrack);
        JsonResponse request = new JsonResponse(MessageType.VIDEO_PUBLISH_TRACK);
        RequestHelper.putIds(requestId, request, "requestId", "roomId", roomId);
        request.put("localPcId", videoTrack.pcId);
        // The audio, video and screen flags come from the track itself here, unlike the Options
        // overload.
        request.put("audio", videoTrack.audioEnabled());
        request.put("video", videoTrack.videoEnabled());
        request.put("screen", videoTrack.isScreenCapture());
        ClientSocketHandler socketHandler = client.socketHandler;
        if (socketHandler != null) {
            socketHandler.send(request);
        }
    }

    /**
     * The only difference from the two-argument publish is that the flags sent come from options,
     * and the track's own flags are left unchanged. A null options throws at the first flag read,
     * after the track is already stored in both maps.
     */
    public void publish(final MilatroVideoTrack videoTrack, final MilatroVideoTrack.Options options, final StatusListener callback) {
        videoTrack.client = client;
        final String pcId = client.pcIdPrefix + "-" + System.currentTimeMillis();
        videoTrack.pcId = pcId;
        final int requestId;
        synchronized (StatusListenerRegistry.lock) {
            StatusListenerRegistry.lastRequestId++;
            requestId = StatusListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            StatusListenerRegistry.listeners.put(requestId, callback);
        }

        client.pendingPublishTracks.put(requestId, videoTrack);
        videoTracksMap.put(pcId, videoTrack);
        JsonResponse request = new JsonResponse(MessageType.VIDEO_PUBLISH_TRACK);
        RequestHelper.putIds(requestId, request, "requestId", "roomId", roomId);
        request.put("localPcId", videoTrack.pcId);
        request.put("audio", options.audioEnabled());
        request.put("video", options.videoEnabled());
        request.put("screen", options.isScreenCapture());
        ClientSocketHandler socketHandler = client.socketHandler;
        if (socketHandler != null) {
            socketHandler.send(request);
        }
    }

    /**
     * The track is named to the server only by its getId value. It stays in videoTracksMap and
     * keeps its pcId.
     */
    public void unpublish(final MilatroVideoTrack videoTrack, StatusListener callback) {
        final int requestId;
        synchronized (StatusListenerRegistry.lock) {
            StatusListenerRegistry.lastRequestId++;
            requestId = StatusListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            StatusListenerRegistry.listeners.put(requestId, callback);
        }
        String trackId = videoTrack.getId();
        JsonResponse request = new JsonResponse(MessageType.VIDEO_UNPUBLISH_TRACK);
        RequestHelper.putIds(requestId, request, "requestId", "roomId", roomId);
        request.put("serverTrackId", trackId);
        ClientSocketHandler socketHandler = client.socketHandler;
        if (socketHandler != null) {
            socketHandler.send(request);
        }
    }

    /**
     * Without options the defaults are audio only: audio true, video and screen false. The chosen
     * flags are written onto the track but are not sent; the request carries only the track id and
     * the new pc id.
     */
    public void subscribe(final MilatroVideoTrack videoTrack, final MilatroVideoTrack.Options options, StatusListener callback) {
        boolean audio = true, video = false, screen = false;
        if (options != null) {
            audio = options.audioEnabled();
            video = options.videoEnabled();
            screen = options.isScreenCapture();
        }
        videoTrack.audio = audio;
        videoTrack.video = video;
        videoTrack.screen = screen;

        // Unlike publish, the pc id includes the track id; prefix p, track t7 at time 12345 gives
        // p-t7-12345.
        final String pcId = client.pcIdPrefix + "-" + videoTrack.getId() + "-" + System.currentTimeMillis();
        videoTrack.pcId = pcId;
        final int requestId;
        synchronized (StatusListenerRegistry.lock) {
            StatusListenerRegistry.lastRequestId++;
            requestId = StatusListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            StatusListenerRegistry.listeners.put(requestId, callback);
        }

        JsonResponse request = new JsonResponse(MessageType.VIDEO_SUBSCRIBE_TRACK);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("subscribeTrackId", videoTrack.getId());
        request.put("localPcId", videoTrack.pcId);
        ClientSocketHandler socketHandler = client.socketHandler;
        if (socketHandler != null) {
            socketHandler.send(request);
        }
    }

    public void unsubscribe(final MilatroVideoTrack videoTrack, StatusListener callback) {
        final int requestId;
        synchronized (StatusListenerRegistry.lock) {
            StatusListenerRegistry.lastRequestId++;
            requestId = StatusListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            StatusListenerRegistry.listeners.put(requestId, callback);
        }
        JsonResponse request = new JsonResponse(MessageType.VIDEO_UNSUBSCRIBE_TRACK);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("serverTrackId", videoTrack.getId());
        // serverPcId is read from the track as is; nothing in this class sets it.
        request.put("serverPcId", videoTrack.serverPcId);
        ClientSocketHandler socketHandler = client.socketHandler;
        if (socketHandler != null) {
            socketHandler.send(request);
        }
    }

    /**
     * Local state and the maps are left untouched here. The allMilatroClient flag is passed to
     * the server as given.
     */
    public void leave(boolean allMilatroClient, StatusListener callback) {
        final int requestId;
        synchronized (StatusListenerRegistry.lock) {
            StatusListenerRegistry.lastRequestId++;
            requestId = StatusListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            StatusListenerRegistry.listeners.put(requestId, callback);
        }
        JsonResponse request = new JsonResponse(MessageType.VIDEO_LEFT_ROOM);
        request.put("requestId", requestId);
        request.put("roomId", roomId);
        request.put("allMilatroClient", allMilatroClient);
        ClientSocketHandler socketHandler = client.socketHandler;
        if (socketHandler != null) {
            socketHandler.send(request);
        }
    }

    public void sendMessage(JSONObject message, StatusListener callback) {
        final int requestId;
        synchronized (StatusListenerRegistry.lock) {
            StatusListenerRegistry.lastRequestId++;
            requestId = StatusListenerRegistry.lastRequestId;
        }
        if (callback != null) {
            StatusListenerRegistry.listeners.put(requestId, callback);
        }
        JsonResponse request = new JsonResponse(MessageType.VIDEO_ROOM_SEND_MSG);
        RequestHelper.putIds(requestId, request, "requestId", "roomId", roomId);
        // The JSON object is nested unchanged under the msg key.
        request.put("msg", message);
        ClientSocketHandler socketHandler = client.socketHandler;
        if (socketHandler != null) {
            socketHandler.send(request);
        }
    }

    /**
     * A new room starts DISCONNECTED; MilatroVideo.connect moves it to CONNECTING.
     */
    public enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }
}
