/*
 * Holds one room call and drives it through the client. makeCall and answer first check
 * permissions on the caller's thread, then queue work on client.executor. That work takes a fresh
 * request id, stores the optional StatusListener under it and sends a request through
 * client.socketHandler. Until the reply gives the call its id, the client finds the call by
 * request id in pendingRoomCalls; after that, by id in roomCalls. signalingState, callStatus, room
 * and localVideoTrack are public and shared with handlers elsewhere. hangup and release tear the
 * call down, and release also takes it out of client.rooms and client.roomCalls.
 */
package com.milatro.call;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideo;
import com.milatro.video.MilatroVideoTrack;

import java.util.Timer;

import org.json.JSONObject;

import unnamed.CallbackUtil;
import unnamed.JsonResponse;
import unnamed.MessageType;
import unnamed.RoomLeaveListener;
import unnamed.StatusListenerRegistry;
import unnamed.SubscribeCallback;
import unnamed.TrackListener;

/**
 * A call carried by a video room: the server gives both parties a room token, each joins the room,
 * publishes its local track and subscribes to the other party's tracks.
 */
public class MilatroCall2 {

    /**
     * Within this class, makeCall's reply sets CALLING through setCalling, answer sets ANSWERED
     * and hangup sets ENDED; RINGING and BUSY are never set here.
     */
    public enum SignalingState {
        CALLING,
        RINGING,
        ANSWERED,
        BUSY,
        ENDED
    }

    /**
     * Why a call ended; getValue() is the server's text for the cause.
     */
    public enum EndCallCause {
        /**
         * Most values repeat the constant's name, but the SIP ones carry a status code and a
         * reason phrase (USER_BUSY is "486 Busy Here"), and the TIMEOUT_*MAKE_CALL values drop an
         * underscore, so match on getValue(), not name().
         */
        NORMAL("NORMAL"),
        NOT_ENOUGH_MONEY("NOT_ENOUGH_MONEY"),
        MAX_CONNECT_TIME("MAX_CONNECT_TIME"),
        TIMEOUT_CLOSE_CONNECTION("TIMEOUT_CLOSE_CONNECTION"),
        USER_BUSY("486 Busy Here"),
        USER_END_CALL("USER_END_CALL"),
        USER_CANCEL("487 Request Terminated"),
        TIMEOUT_WAIT_SDP_TO_MAKE_CALL("TIMEOUT_WAIT_SDP_TO_MAKECALL"),
        CAN_NOT_MAKE_CALL("CAN_NOT_MAKE_CALL"),
        USER_TEMPORARILY_UNAVAILABLE("480 Temporarily Unavailable"),
        TIMEOUT_MAKE_CALL("TIMEOUT_MAKECALL"),
        TIMEOUT_ANSWER("TIMEOUT_ANSWER"),
        DTMF_END("DTMF_END"),
        VOICE_MAIL_END("VOICE_MAIL_END"),
        USER_MAKE_ANOTHER_CALL("USER_MAKE_ANOTHER_CALL"),
        REST_API_STOP("REST_API_STOP"),
        MILATRO_CLIENT_DISCONNECTED("MILATRO_CLIENT_DISCONNECTED"),
        UNKNOWN("UNKOWN"),
        CALL_NOT_EXIST_IN_SERVER("CALL_NOT_EXIST_IN_SERVER");

        private final String value;

        EndCallCause(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The capture size of the call's local video.
     */
    public enum VideoQuality {
        QUALITY_288P,
        QUALITY_480P,
        QUALITY_720P,
        QUALITY_1080P
    }

    /**
     * Receives the events of a room call.
     */
    public interface MilatroCallListener {
        /**
         * For a change made on this device, as in answer, sipCode is -1 and sipReason is empty;
         * answer passes the reason "Starting".
         */
        void onSignalingStateChange(MilatroCall2 call, SignalingState signalingState, String reason, int sipCode, String sipReason);

        /**
         * Codes raised by this class are negative: -1 for a missing permission.
         */
        void onError(MilatroCall2 call, int code, String message);

        void onCallInfo(MilatroCall2 call, JSONObject callInfo);

        /**
         * The local track is published.
         */
        void onLocalStream(MilatroCall2 call);

        /**
         * The media of the other party's track flows.
         */
        void onRemoteStream(MilatroCall2 call);

        /**
         * Unlike the other callbacks it gets no call, only the participant id of the track whose
         * audio or video turned on or off.
         */
        void onTrackMediaStateChange(String participantId, MilatroVideoTrack.MediaType mediaType, boolean enabled);
    }

    /**
     * The client owns the executor, the socket handler and the maps (roomCalls, pendingRoomCalls,
     * rooms) that this call puts itself in and takes itself out of.
     */
    public final MilatroClient client;
    public final Context context;
    /** The call id. */
    public String callId;
    public String fromNumber;
    public String toNumber;
    /** The aliases of the caller and the callee, and the custom data of the app's server. */
    public String fromAlias, toAlias, customDataFromYourServer;
    public String roomToken;
    /**
     * Null until the call has a room and again after release; hangup and release only act on its
     * id while that id is non-null.
     */
    public MilatroRoom room;
    public MilatroCallListener callListener;
    /** The last status code of the call (200 answered, 487 cancelled). */
    public int callStatus;
    public SignalingState signalingState;
    /** Set once the call's room has connected. */
    public boolean roomConnected;
    public boolean isVideoCall;
    public boolean isMute;
    /**
     * Starts true, so a video call sends video unless enableVideo(false) is called; like isMute,
     * the flag is kept even while localVideoTrack is null.
     */
    public boolean videoEnabled = true;
    public VideoQuality videoQuality;
    public MilatroVideoTrack localVideoTrack;
    public boolean publishPending;
    /**
     * release cancels and clears it, which stops the counting of duration.
     */
    public Timer timer;
    /** Seconds the call has been answered, counted by CallStatusTimerTask. */
    public int duration;

    /**
     * A call whose id is known, such as an incoming call.
     */
    public MilatroCall2(MilatroClient client, String callId, String fromNumber, String toNumber) {
        // Shares the outgoing constructor's setup, then registers the call under callId so that
        // messages carrying this id can find it.
        this(client, fromNumber, toNumber);
        this.callId = callId;
        client.roomCalls.put(callId, this);
    }

    /**
     * An outgoing call; the server gives its id in the reply to makeCall.
     */
    public MilatroCall2(MilatroClient client, String fromNumber, String toNumber) {
        this.client = client;
        // Taken once from the client; hasPermission uses it for every permission check.
        this.context = client.getContext();
        this.fromNumber = fromNumber;
        this.toNumber = toNumber;
    }

    public String getCallId() {
        return callId;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public SignalingState getState() {
        return signalingState;
    }

    public boolean isVideoCall() {
        return isVideoCall;
    }

    public void setVideoCall(boolean isVideoCall) {
        this.isVideoCall = isVideoCall;
    }

    public boolean isMute() {
        return isMute;
    }

    public void setCallListener(MilatroCallListener callListener) {
        this.callListener = callListener;
    }

    /**
     * Mutes or unmutes the call's local audio.
     */
    public void mute(boolean isMute) {
        // The flag is stored before the track is checked, so isMute() reports the request even
        // when no local track exists yet.
        this.isMute = isMute;
        if (localVideoTrack != null) {
            localVideoTrack.mute(isMute);
        }
    }

    /**
     * Turns the call's local video on or off.
     */
    public void enableVideo(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
        if (localVideoTrack != null) {
            localVideoTrack.enableVideo(videoEnabled);
        }
    }

    /**
     * RECORD_AUDIO is always required and CAMERA only when isVideoCall, so setVideoCall must run
     * before makeCall or answer. On failure it reports -1 to each listener that is set.
     */
    private boolean hasPermission(StatusListener statusListener) {
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && (!isVideoCall || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (!granted) {
            if (statusListener != null) {
                CallbackUtil.sendError(-1, "Permission is not granted", statusListener);
            }
            if (callListener != null) {
                callListener.onError(this, -1, "Permission is not granted");
            }
        }
        return granted;
    }

    /**
     * Increments the shared counter under StatusListenerRegistry.lock so that concurrent requests,
     * from any call, get distinct ids; from a counter of 0 the first id is 1.
     */
    private static int nextRequestId() {
        synchronized (StatusListenerRegistry.lock) {
            return ++StatusListenerRegistry.lastRequestId;
        }
    }

    /**
     * Asks the server to call toNumber; its reply (CallStartHandler) gives the call id and the room
     * token, and the call joins its room.
     */
    public void makeCall(final StatusListener statusListener) {
        // Runs before any request id is taken, so a refused call leaves nothing in the registries.
        if (!hasPermission(statusListener)) {
            return;
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId = nextRequestId();
                // The listener and the call are stored under requestId before send, so a reply
                // matched by that id finds both even if it arrives at once.
                if (statusListener != null) {
                    StatusListenerRegistry.listeners.put(requestId, statusListener);
                }
                client.pendingRoomCalls.put(requestId, MilatroCall2.this);
                JsonResponse request = new JsonResponse(MessageType.VIDEO_ROOM_MAKE_CALL);
                request.put("requestId", requestId);
                request.put("fromNumber", fromNumber);
                request.put("toNumber", toNumber);
                request.put("video", isVideoCall);
                client.socketHandler.send(request);
            }
        });
    }

    /**
     * The call has its id and room token from the make-call reply: it is calling.
     */
    public final void setCalling() {
        signalingState = SignalingState.CALLING;
    }

    /**
     * Answers an incoming call: joins its room and tells the server, which signals the caller.
     */
    public void answer(final StatusListener statusListener) {
        if (!hasPermission(statusListener)) {
            return;
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The call may have ended while this task waited in the queue; answer then fails
                // with -2 and sends nothing.
                if (signalingState == SignalingState.ENDED) {
                    if (statusListener != null) {
                        CallbackUtil.sendError(-2, "The call has ended", statusListener);
                    }
                    return;
                }
                // Status and state change before the room starts and the request goes out, so code
                // reading them meanwhile sees an answered call.
                callStatus = 200;
                signalingState = SignalingState.ANSWERED;
                MilatroVideo.startCallVideo(client, MilatroCall2.this);
                int requestId = nextRequestId();
                if (statusListener != null) {
                    StatusListenerRegistry.listeners.put(requestId, statusListener);
                }
                JsonResponse request = new JsonResponse(MessageType.VIDEO_ROOM_ANSWER_CALL);
                request.put("requestId", requestId);
                request.put("callId", callId);
                client.socketHandler.send(request);
                // The call listener hears ANSWERED right after the send, without waiting for the
                // reply; only the status listener gets the reply's result.
                if (callListener != null) {
                    callListener.onSignalingStateChange(MilatroCall2.this, SignalingState.ANSWERED, "Starting", -1, "");
                }
            }
        });
    }

    /**
     * Ends the call. Before the make-call reply has given the call id, the call is marked cancelled
     * (487) and CallStartHandler ends it when the reply comes.
     */
    public void hangup(final StatusListener statusListener) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // In this branch the listener succeeds at once although nothing was sent, and
                // signalingState and any room are left as they are.
                if (callId == null) {
                    callStatus = 487;
                    if (statusListener != null) {
                        statusListener.onSuccess();
                    }
                    return;
                }
                // ENDED is set before the request is sent, so an answer task that runs afterwards
                // fails with -2.
                signalingState = SignalingState.ENDED;
                int requestId = nextRequestId();
                if (statusListener != null) {
                    StatusListenerRegistry.listeners.put(requestId, statusListener);
                }
                JsonResponse request = new JsonResponse(MessageType.VIDEO_ROOM_END_CALL);
                request.put("requestId", requestId);
                request.put("callId", callId);
                client.socketHandler.send(request);
                // Only a room with an id is left, but release then frees the room either way.
                if (room != null && room.getId() != null) {
                    room.leave(true, new RoomLeaveListener());
                }
                release();
            }
        });
    }

    /**
     * Subscribes the call to a remote track of its room, with audio and, for video calls, video.
     */
    public final void subscribe(MilatroVideoTrack track) {
        // Local and player tracks are skipped, and before the call has a room nothing happens.
        if (room == null || track.isLocal() || track.isPlayer) {
            return;
        }
        // The listener captures the current callListener, so a listener set on the call later does
        // not reach this track.
        track.setListener(new TrackListener(this, track, callListener));
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        // Audio is always requested; video only for video calls, so an audio call never receives a
        // track's video.
        options.video(isVideoCall);
        room.subscribe(track, options, new SubscribeCallback());
    }

    /**
     * The end of the call: stops the timer, releases the media and the room, and forgets the call.
     */
    public final void release() {
        // Each resource is nulled after it is released, so calling release again does nothing
        // more.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }
        if (room != null) {
            // Only a room with an id is removed from client.rooms, but MilatroVideo.release runs
            // for any room.
            if (room.getId() != null) {
                client.rooms.remove(room.getId());
            }
            MilatroVideo.release(room);
            room = null;
        }
        if (callId != null) {
            client.roomCalls.remove(callId);
        }
    }
}
