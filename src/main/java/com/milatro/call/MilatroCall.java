/*
 * Models one voice or video call on top of a MilatroClient: it builds JSON requests for signaling
 * actions (start, ring, answer, DTMF, info, transfer, hold) and sends them through the client's
 * socket handler. Each request is tagged with an id drawn from the shared StatusListenerRegistry
 * counter, so a reply can reach the StatusListener registered under that id. Many actions run on
 * the client's executor. Answering builds a MediaPeer from the ICE servers in the stored incoming
 * request, then replays any offer and candidates the client buffered under callId plus
 * sessionToken. The peerListener field turns the peer's local descriptions and ICE candidates into
 * CALL_SDP_CANDIDATE messages and reports streams and media state to the app's
 * MilatroCallListener. Timers run a CallPollTask, a CallStatsTask and a CallCheckTask; release
 * cancels them, disposes the peer and the shared MediaPeer resources, frees the renderers, and
 * then stores and uploads the stats.
 */
package com.milatro.call;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.TextureViewRenderer;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon.RendererEvents;
import org.webrtc.RendererCommon.ScalingType;
import org.webrtc.SurfaceViewRenderer;

import unnamed.CallbackUtil;
import unnamed.CameraSwitchCallback;
import unnamed.ClientUtils;
import unnamed.IceCandidateData;
import unnamed.IceServerConfig;
import unnamed.JsonResponse;
import unnamed.MessageType;
import unnamed.PeerTask;
import unnamed.PendingEvent;
import unnamed.PrefsStore;
import unnamed.ReceiptSender;
import unnamed.RequestHelper;
import unnamed.StatusListenerRegistry;
import unnamed.SessionDescriptionData;

/**
 * MilatroCall is a class that implemented the basic methods of a call, such as making call, answering call.
 */
public class MilatroCall {

    /**
     * Signaling states, each with a fixed short code from 0 (CALLING) to 4 (ENDED) that getValue
     * returns.
     */
    public enum SignalingState {
        CALLING(0),
        RINGING(1),
        ANSWERED(2),
        BUSY(3),
        ENDED(4);

        private final short value;

        SignalingState(int value) {
            // The int argument is narrowed to short; every code given here is between 0 and 4, so
            // nothing is lost.
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Media connection state reported through onMediaStateChange: 0 when the peer reports
     * CONNECTED and 1 when it reports DISCONNECTED.
     */
    public enum MediaState {
        CONNECTED(0),
        DISCONNECTED(1);

        private final short value;

        MediaState(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public int quality;
    public String fromNumber, toNumber;
    public String fromAlias, toAlias;
    public String callId;
    public boolean isVideoCall;
    public boolean isAppToPhone;
    /**
     * Set by answer to the negation of the incoming request's fromInternal flag.
     */
    public boolean isPhoneToApp;
    public String custom;
    /**
     * Set to true only by the constructor without a callId; the other constructor leaves it false.
     */
    public boolean isCaller;
    /**
     * Status code kept by the call: 180 after ringing, 200 after answer, and 1000 once the peer
     * reports CONNECTED while it was 200. Transfers, hold and unHold accept only 200 or 1000, and
     * onIceCandidate checks whether it is below 1000.
     */
    public int callStatus;
    public boolean isMute;
    public String customDataFromYourServer;
    public String customId;
    /**
     * Starts null; answer sets it to ANSWERED and refuses to proceed when it is already ENDED.
     */
    public SignalingState signalingState;
    /**
     * When false, answer starts the one-second poll timer; when true no poll timer is created.
     */
    public boolean isP2P;

    /**
     * Assigned only through setCallListener, which does the assignment on the client's executor.
     */
    public MilatroCallListener callListener;
    /**
     * Renderers are created lazily by the get*View getters and released and nulled by release. The
     * variants ending in 2 are TextureViewRenderer; the others are SurfaceViewRenderer.
     */
    public SurfaceViewRenderer localVideoView;
    public TextureViewRenderer localVideoView2;
    public SurfaceViewRenderer remoteVideoView;
    public TextureViewRenderer remoteVideoView2;

    /**
     * The local render methods attach to this stream's first video track and do nothing while it
     * is null or has no video tracks.
     */
    public MediaStream localStream;
    /**
     * Set by peerListener.onAddStream; the remote render methods read its first video track.
     */
    public MediaStream remoteStream;

    /**
     * Passed to every renderer's init. This is the call's own field, separate from the static
     * MediaPeer.eglContext that release clears.
     */
    public EglBase.Context eglContext;
    public Context appContext;
    public MilatroClient client;
    public MediaPeer peer;

    /**
     * Set by answer once a MediaPeer has been built and started. A later answer on this instance
     * then fails with code -2.
     */
    public boolean isAnswered;
    public boolean isEnded;
    /**
     * When it is already true at answer time, candidates buffered in the client under callId plus
     * sessionToken are fed to the new peer.
     */
    public boolean canAddCandidates;
    public boolean isRejected;
    /**
     * Set once this side's description is applied; with canAddCandidates it lets candidates go
     * to the peer at once.
     */
    public boolean hasLocalDescription;
    /**
     * Created by answer only when isP2P is false. Release cancels both the timer and its task.
     */
    public Timer pollTimer;
    public CallPollTask pollTimerTask;
    public long startTime;
    /**
     * Last id used by makeCall, ringing or answer. makeCall also indexes the call under it in
     * client.callsByRequestId.
     */
    public int requestId;
    public int counter;
    /**
     * Appended to callId to key the client's pendingOffers and pendingCandidates. Release clears
     * those entries only when the token is non-empty.
     */
    public String sessionToken;
    /**
     * Set by hold and cleared by unHold as soon as the request is handed to the socket, not when a
     * reply arrives.
     */
    public boolean onHolding;
    public Timer callStatsTimer;
    public CallStatsTask callStatsTimerTask;
    /**
     * Created fresh by answer; release uploads it and then sets it to null. uploadStats skips it
     * when it is null or empty.
     */
    public JSONArray statsArr;
    /**
     * supportSwitchCamera is written by initCameras and is true only when both a front and a back
     * camera name were found.
     */
    public boolean supportSwitchCamera = false, hasFrontCamera = true;
    /**
     * Both names stay empty when no matching camera exists; initCameras keeps the first match of
     * each kind.
     */
    public String frontCameraName = "";
    public String backCameraName = "";

    /**
     * Started only by the four-argument constructor through startTimeoutTimer, and cancelled by
     * release.
     */
    public Timer timeoutTimer;
    /**
     * Three minutes in milliseconds: 1000 × 60 × 3 = 180000. It serves as both the first delay and
     * the period of the CallCheckTask.
     */
    public long timeoutDelay = 1000 * 60 * 3;

    /**
     * MilatroCallListener protocol provides the method to receive event happens in a call, such as: when the signaling state changed, when an error occurred...
     */
    public interface MilatroCallListener {

        /**
         * Callback is called when the call is handled on another device.
         *
         * @param milatroCall   a MilatroCall instance
         * @param signalingState the last state  of MilatroCall instance
         * @param reason         the reason for the status update
         */
        public abstract void onHandledOnAnotherDevice(MilatroCall milatroCall, SignalingState signalingState, String reason);
        /**
         * Callback is called when the signaling state of MilatroCall is changed.
         *
         * @param milatroCall   a MilatroCall instance that has just change the signaling state
         * @param signalingState a SignalingState value of MilatroCall instance
         * @param reason         the reason for the status update
         */
        public abstract void onSignalingStateChange(MilatroCall milatroCall, SignalingState signalingState,
                                                    String reason, int sipCode, String sipReason);

        /**
         * Callback is called when the media state of MilatroCall is changed.
         *
         * @param milatroCall a MilatroCall instance that has just change the media state
         * @param mediaState   a MediaState value of MilatroCall instance
         */
        public abstract void onMediaStateChange(MilatroCall milatroCall, MediaState mediaState);

        /**
         * Callback is called when a error occurred in MilatroCall instance.
         *
         * @param milatroCall a MilatroCall instance has the error
         * @param code         error code
         * @param message      error message
         */
        public abstract void onError(MilatroCall milatroCall, int code, String message);

        /**
         * Callback is called when received an update about the call.
         *
         * @param milatroCall a MilatroCall instance
         * @param callInfo     Call information
         */
        public abstract void onCallInfo(MilatroCall milatroCall, JSONObject callInfo);

        /**
         * Callback is called when the local stream of MilatroCall is available.
         *
         * @param milatroCall a MilatroCall instance
         */
        public abstract void onLocalStream(MilatroCall milatroCall);

        /**
         * Callback is called when the remote stream of MilatroCall is available.
         *
         * @param milatroCall a MilatroCall instance
         */
        public abstract void onRemoteStream(MilatroCall milatroCall);
    }

    /**
     * CallStatsListener protocol provides the method to receive the statistic information of a call.
     */
    public interface CallStatsListener {
        /**
         * Callback is called when received statistic information.
         *
         * @param callStats statistic information
         */
        public abstract void onCallStats(MilatroCallStats callStats);
    }

    /**
     * Class contains the statistic information of a call.
     */
    public static class MilatroCallStats {
        public int callBytesReceived;
        public int callPacketsReceived;
        public int callPacketsLost;
        public long timeStamp;
        public int videoBytesReceived;
        public int videoPacketsReceived;
        public int videoPacketsLost;

        public MilatroCallStats() {
        }
    }

    /**
     * Constructor.
     */
    public MilatroCall(MilatroClient client, String callId, String fromNumber, String toNumber) {
        this.callId = callId;
        this.appContext = client.getContext();
        this.client = client;
        this.fromNumber = fromNumber;
        this.toNumber = toNumber;

        // initCameras needs appContext, so it must run after appContext is assigned above.
        initCameras();

        // The call registers itself in client.calls under callId. It stays there until
        // release(true) removes it.
        client.calls.put(callId, this);

        // The CallCheckTask starts at once and first runs after timeoutDelay.
        startTimeoutTimer();
    }

    /**
     * Constructor.
     */
    public MilatroCall(MilatroClient client, String fromNumber, String toNumber) {
        this.appContext = client.getContext();
        this.client = client;
        this.fromNumber = fromNumber;
        this.toNumber = toNumber;
        // This constructor alone marks the call as the caller. It sets no callId, does not
        // register the call in client.calls and starts no timeout timer.
        isCaller = true;

        initCameras();
    }

    /**
     * Creates the renderer on first use and returns the same one afterwards. Release nulls it, so
     * the next call builds a new renderer that has not been initialised.
     */
    public SurfaceViewRenderer getLocalView() {
        if (localVideoView == null) {
            localVideoView = new SurfaceViewRenderer(appContext);
        }
        return localVideoView;
    }

    /**
     * TextureViewRenderer counterpart of getLocalView, created lazily the same way.
     */
    public TextureViewRenderer getLocalView2() {
        if (localVideoView2 == null) {
            localVideoView2 = new TextureViewRenderer(appContext);
        }
        return localVideoView2;
    }

    public SurfaceViewRenderer getRemoteView() {
        if (remoteVideoView == null) {
            remoteVideoView = new SurfaceViewRenderer(appContext);
        }
        return remoteVideoView;
    }

    public TextureViewRenderer getRemoteView2() {
        if (remoteVideoView2 == null) {
            remoteVideoView2 = new TextureViewRenderer(appContext);
        }
        return remoteVideoView2;
    }

    public final Context getContext() {
        return appContext;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public String getCallId() {
        return callId;
    }

    public String getFrom() {
        return fromNumber;
    }

    public String getTo() {
        return toNumber;
    }

    public boolean isVideoCall() {
        return isVideoCall;
    }

    public void setVideoCall(boolean isVideoCall) {
        this.isVideoCall = isVideoCall;
    }

    public boolean isPhoneToAppCall() {
        return isPhoneToApp;
    }

    public boolean isAppToPhoneCall() {
        return isAppToPhone;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public boolean isMute() {
        return isMute;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public String getCustomDataFromYourServer() {
        return customDataFromYourServer;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * The assignment is queued on the client's executor rather than done here, so it takes place
     * in order with work queued there. Throws MilatroException when client is null.
     */
    public void setCallListener(MilatroCallListener callListener) {
        if (client != null) {
            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    MilatroCall.this.callListener = callListener;
                }
            });
        } else
            throw new MilatroException("MilatroClient is null");
    }

    public final MilatroClient getClient() {
        return client;
    }

    /**
     * Return the signaling state of MilatroCall instance.
     *
     * @return the signaling state of MilatroCall instance
     */
    public SignalingState getState() {
        return signalingState;
    }

    public boolean isP2P() {
        return isP2P;
    }

    /**
     * Runs on the caller's thread, not the executor, and sends the digits in a CALL_DTMF request.
     * Nothing is sent when socketHandler is null.
     */
    public void sendDTMF(String dtmf, StatusListener statusListener) {
        if (client != null) {
            int requestId;
            // All request ids come from one counter under StatusListenerRegistry.lock. This keeps ids
            // unique across concurrent senders and lets replies be matched to listeners.
            synchronized (StatusListenerRegistry.lock) {
                StatusListenerRegistry.lastRequestId++;
                requestId = StatusListenerRegistry.lastRequestId;
            }

            // A null listener is not registered, so nothing in the registry waits on this id.
            if (statusListener != null)
                StatusListenerRegistry.listeners.put(requestId, statusListener);

            JsonResponse request = new JsonResponse(MessageType.CALL_DTMF);
            RequestHelper.putIds(requestId, request, "requestId", "callId", callId);
            request.put("digits", dtmf);
            if (client.socketHandler != null) {
                client.socketHandler.send(request);
            }
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Request to make a call.
     */
    public void makeCall(final StatusListener statusListener) {
        if (client != null) {
            // Audio permission is always needed, and a video call also needs the camera. For
            // example, a video call with audio granted but camera denied gets hasPermission false.
            boolean hasPermission = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            if (isVideoCall) {
                hasPermission = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED;
            }

            // When permission is missing, both the StatusListener and the call listener get error
            // -1 on the caller's thread, and nothing is queued.
            if (!hasPermission) {
                if (statusListener != null) {
                    String message = "Permission is not granted";
                    CallbackUtil.sendError(-1, message, statusListener);
                }

                if (callListener != null) {
                    String message = "Permission is not granted";
                    callListener.onError(this, -1, message);
                }
                return;
            }
            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The connection is checked on the executor at send time. When it is not
                    // connected, only the call listener hears -1; the StatusListener gets nothing.
                    if (!client.isConnected()) {
                        if (callListener != null) {
                            String message = "MilatroClient has not been connected yet.";
                            callListener.onError(MilatroCall.this, -1, message);
                        }
                        return;
                    }

                    int newRequestId;
                    synchronized (StatusListenerRegistry.lock) {
                        StatusListenerRegistry.lastRequestId++;
                        newRequestId = StatusListenerRegistry.lastRequestId;
                        requestId = newRequestId;
                    }

                    if (statusListener != null)
                        StatusListenerRegistry.listeners.put(newRequestId, statusListener);

                    // The three-argument constructor leaves callId null, so at this point the
                    // client can find this call only by its request id.
                    client.callsByRequestId.put(requestId, MilatroCall.this);

                    JsonResponse request = new JsonResponse(MessageType.CALL_START);
                    request.put("requestId", requestId);
                    request.put("toNumber", getTo());
                    request.put("fromNumber", getFrom());
                    request.put("video", isVideoCall());
                    // custom is sent only when it was set through setCustom.
                    if (custom != null) {
                        request.put("custom", custom);
                    }
                    if (client.socketHandler != null) {
                        client.socketHandler.send(request);
                    }
                }
            });
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Request to ringing a call.
     */
    public void ringing(final StatusListener statusListener) {
        // Queued on the executor without any connection check. It reports status 180 through
        // ReceiptSender and records 180 in callStatus.
        if (client != null) {
            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    int newRequestId;
                    synchronized (StatusListenerRegistry.lock) {
                        StatusListenerRegistry.lastRequestId++;
                        newRequestId = StatusListenerRegistry.lastRequestId;
                        requestId = newRequestId;
                    }

                    if (statusListener != null)
                        StatusListenerRegistry.listeners.put(newRequestId, statusListener);

                    ReceiptSender.sendStatus(client, requestId, callId, 180);
                    callStatus = 180;
                }
            });
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Request to answer a call.
     */
    public void answer(final StatusListener statusListener) {
        if (client != null) {
            // Same permission rule as makeCall: audio always, plus the camera for a video call.
            boolean hasPermission = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            if (isVideoCall) {
                hasPermission = ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED;
            }

            if (!hasPermission) {
                if (statusListener != null) {
                    String message = "Permission is not granted";
                    CallbackUtil.sendError(-1, message, statusListener);
                }

                if (callListener != null) {
                    String message = "Permission is not granted";
                    callListener.onError(this, -1, message);
                }
                return;
            }

            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!client.isConnected()) {
                        if (callListener != null) {
                            String message = "MilatroClient has not been connected yet.";
                            callListener.onError(MilatroCall.this, -1, message);
                        }
                        return;
                    }

                    // When isAnswered is already set, for example by an earlier answer on this
                    // instance, the call fails with -2 and nothing is sent.
                    if (isAnswered) {
                        if (callListener != null) {
                            String message = "This call is answered from another device.";
                            callListener.onError(MilatroCall.this, -2, message);
                        }
                        return;
                    }

                    // An ended call only reports ENDED to the call listener again, with sipCode
                    // -1; the StatusListener hears nothing.
                    if (signalingState == SignalingState.ENDED) {
                        if (callListener != null)
                            callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ENDED,
                                    "Ended", -1, "");
                        return;
                    }

                    // This id is later used for the 200 status and its listener. It is taken
                    // before the request is parsed, so it is used up even when answering fails.
                    synchronized (StatusListenerRegistry.lock) {
                        StatusListenerRegistry.lastRequestId++;
                        requestId = StatusListenerRegistry.lastRequestId;
                    }

                    // The incoming request stored by the client under callId carries the ICE
                    // servers and the fromInternal flag. Without it no peer is built.
                    final JsonResponse pendingRequest = client.pendingRequests.get(callId);
                    if (pendingRequest != null) {
                        try {
                            pendingRequest.parse();
                            boolean fromClient = pendingRequest.getBoolean("fromInternal");
                            // Every ICE entry must hold urls, username and credential strings. A
                            // missing key, or a missing fromInternal, throws JSONException, which
                            // is caught below and leaves the call unanswered.
                            JSONArray iceConfigArray = pendingRequest.data.getJSONArray("iceServers");
                            List<IceServerConfig> iceServers = new LinkedList<IceServerConfig>();
                            for (int i = 0; i < iceConfigArray.length(); i++) {
                                JSONObject iceObject = iceConfigArray.getJSONObject(i);
                                IceServerConfig config = new IceServerConfig(
                                        iceObject.getString("urls"),
                                        iceObject.getString("username"),
                                        iceObject.getString("credential")
                                );
                                iceServers.add(config);
                            }

                            isPhoneToApp = !fromClient;

                            // The peer is built with this call and peerListener, so its
                            // descriptions, candidates and streams come back through the callbacks
                            // defined at the end of this class.
                            peer = new MediaPeer(MilatroCall.this, iceServers, peerListener);
                            peer.start(false);
                            // From here on, descriptions from the caller go to this peer at once.
                            isAnswered = true;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Without a peer the call is not answered: the app hears the error and the
                    // caller is not told 200.
                    if (!isAnswered) {
                        String message = "The incoming call request is missing or invalid.";
                        CallbackUtil.sendError(-1, message, statusListener);
                        if (callListener != null)
                            callListener.onError(MilatroCall.this, -1, message);
                        return;
                    }
                    // A callStatus of 200 lets hold, unHold and the transfers proceed, and lets
                    // onConnectionStateChange raise it to 1000.
                    callStatus = 200;

                    signalingState = SignalingState.ANSWERED;
                    if (statusListener != null) {
                        // The listener is registered under the id taken above, just before
                        // ReceiptSender sends status 200 with that id.
                        StatusListenerRegistry.listeners.put(requestId, statusListener);
                    }
                    ReceiptSender.sendStatus(client, requestId, callId, 200);

                    if (callListener != null) {
                        callListener.onSignalingStateChange(MilatroCall.this, SignalingState.ANSWERED, "Starting",
                                -1, "");
                    }

                    // Offers and candidates that arrived before answer are buffered under callId
                    // followed by sessionToken; for callId "c1" and token "t9" the key is "c1t9".
                    // With a null token, Java concatenation appends the text null.
                    String offerKey = callId + sessionToken;
                    PendingEvent pendingOffer = client.pendingOffers.get(offerKey);
                    if (pendingOffer != null) {
                        try {
                            JSONObject data = new JSONObject(pendingOffer.data);
                            // The buffered offer goes to the new peer first. It is removed only
                            // when parsing and handling succeed, so after a JSONException it stays
                            // in the map until release.
                            peer.handleSignaling(MilatroCall.this, data);
                            client.pendingOffers.remove(offerKey);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Buffered candidates are drained only when canAddCandidates is already true;
                    // otherwise they stay queued in the client. Each one is polled off the queue,
                    // so an entry that fails to parse is dropped after its stack trace is printed.
                    if (canAddCandidates) {
                        LinkedBlockingQueue<PendingEvent> pendingCandidates = client.pendingCandidates.get(offerKey);
                        if (pendingCandidates != null) {
                            while (!pendingCandidates.isEmpty()) {
                                PendingEvent pendingEvent = pendingCandidates.poll();
                                try {
                                    JSONObject data = new JSONObject(pendingEvent.data);
                                    peer.handleIce(data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Polling starts at once and repeats every 1000 ms, only for calls that are
                    // not P2P.
                    if (!isP2P) {
                        pollTimer = new Timer();
                        pollTimerTask = new CallPollTask(MilatroCall.this);
                        pollTimer.schedule(pollTimerTask, 0, 1000);
                    }

                    final MilatroCall call = MilatroCall.this;
                    // A fresh stats array is created for this answer. The stats task then runs at
                    // once and every 3000 ms, and release later uploads statsArr.
                    call.statsArr = new JSONArray();

                    call.callStatsTimer = new Timer();
                    call.callStatsTimerTask = new CallStatsTask(call);
                    call.callStatsTimer.schedule(call.callStatsTimerTask, 0, 3000);
                }
            });
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Request to hangup a call.
     */
    public void hangup(final StatusListener statusListener) {
        // Queues a HangupTask for this call on the client's executor; only the null-client check
        // runs here.
        if (client != null) {
            client.executor.execute(new HangupTask(this, statusListener));
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Request to reject a call.
     */
    public void reject(final StatusListener statusListener) {
        if (client != null) {
            // Same pattern as hangup, with a RejectTask.
            client.executor.execute(new RejectTask(this, statusListener));
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Tears the call down in place; removeFromCalls decides whether the call is also dropped from
     * client.calls. With a null client it throws MilatroException, but only after the timers have
     * been cancelled.
     */
    public final void release(boolean removeFromCalls) {
        // Each timer and task is cancelled and nulled, so a second release skips them.
        if (callStatsTimer != null) {
            callStatsTimer.cancel();
            callStatsTimer = null;
        }

        if (pollTimerTask != null) {
            pollTimerTask.cancel();
            pollTimerTask = null;
        }

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        if (callStatsTimerTask != null) {
            callStatsTimerTask.cancel();
            callStatsTimerTask = null;
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        if (client != null) {
            if (callId != null) {
                // The buffered offer and candidates are dropped only when a non-empty sessionToken
                // exists; with no token they are left alone.
                if (sessionToken != null && sessionToken.length() > 0) {
                    String offerKey = callId + sessionToken;
                    client.pendingOffers.remove(offerKey);
                    client.pendingCandidates.remove(offerKey);
                }
                // The stored incoming request is removed whenever a callId exists, so answer can
                // no longer build a peer from it.
                client.pendingRequests.remove(callId);

                if (removeFromCalls)
                    client.calls.remove(callId);
            }

            if (peer != null) {
                // isInitialized is cleared before disposal, so a later release skips these steps
                // for the same peer.
                if (peer.isInitialized) {
                    peer.isInitialized = false;
                    if (peer.peerConnection != null) {
                        peer.peerConnection.dispose();
                        peer.peerConnection = null;
                    }
                    // audioSource, videoCapturer, videoSource, peerConnectionFactory and eglBase
                    // are static on MediaPeer, so releasing this call disposes them for every
                    // MediaPeer that shares them.
                    if (MediaPeer.audioSource != null) {
                        MediaPeer.audioSource.dispose();
                        MediaPeer.audioSource = null;
                    }
                    if (MediaPeer.videoCapturer != null) {
                        try {
                            // Capture is stopped before the capturer is disposed. An
                            // InterruptedException is rethrown as a RuntimeException, which skips
                            // the rest of release, including the views and the stats upload.
                            MediaPeer.videoCapturer.stopCapture();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        MediaPeer.videoCapturer.dispose();
                        MediaPeer.videoCapturer = null;
                    }
                    if (MediaPeer.videoSource != null) {
                        MediaPeer.videoSource.dispose();
                        MediaPeer.videoSource = null;
                    }
                    // The factory is disposed after the connection and sources made from it, and
                    // eglBase after the factory.
                    if (MediaPeer.peerConnectionFactory != null) {
                        MediaPeer.peerConnectionFactory.dispose();
                        MediaPeer.peerConnectionFactory = null;
                    }
                    if (MediaPeer.eglBase != null) {
                        MediaPeer.eglBase.release();
                        MediaPeer.eglBase = null;
                    }
                    MediaPeer.eglContext = null;
                }
                peer = null;
            }

            // Views are released and nulled, so the getters build new ones next time.
            if (localVideoView != null) {
                localVideoView.release();
                localVideoView = null;
            }

            if (localVideoView2 != null) {
                localVideoView2.release();
                localVideoView2 = null;
            }

            if (remoteVideoView != null) {
                remoteVideoView.release();
                remoteVideoView = null;
            }

            if (remoteVideoView2 != null) {
                remoteVideoView2.release();
                remoteVideoView2 = null;
            }

            // Stats are saved and uploaded last, after media teardown, and once: a later release
            // finds none.
            uploadStats();
            statsArr = null;
        } else
            throw new MilatroException("MilatroClient has not been initialized.");
    }

    /**
     * Appends an object mapping callId to statsArr to the JSON array saved under the key stats in
     * PrefsStore, then sends statsArr with ClientUtils.sendStats. Nothing happens when statsArr is
     * null or empty or callId is null.
     */
    public final void uploadStats() {
        if (statsArr != null && statsArr.length() != 0 && callId != null) {
            String oldStatsStr = PrefsStore.getInstance(appContext).getString("stats");
            try {
                JSONObject currentObject = new JSONObject();
                currentObject.put(callId, statsArr);
                JSONArray oldStatsArray;
                // A missing or empty saved value starts a new array. Malformed saved JSON throws
                // JSONException, which skips both the save and the upload.
                if (oldStatsStr != null && oldStatsStr.length() > 0) {
                    oldStatsArray = new JSONArray(oldStatsStr);
                    oldStatsArray.put(currentObject);
                } else {
                    oldStatsArray = new JSONArray();
                    oldStatsArray.put(currentObject);
                }
                // The returned instance is discarded; the write goes through the static
                // PrefsStore.editor and is committed at once.
                PrefsStore.getInstance(appContext);
                PrefsStore.editor.putString("stats", oldStatsArray.toString());
                PrefsStore.editor.commit();
                // Above 60 samples the upload is split into chunks of 60, the last one holding
                // the rest. For example, 130 samples go out as 60, 60 and 10.
                if (statsArr.length() > 60) {
                    // Send the stats in chunks
                    JSONArray subStatsArr = new JSONArray();
                    for (int i = 0; i < statsArr.length(); i++) {
                        subStatsArr.put(statsArr.getJSONObject(i));
                        // The test flushes after every 60th sample and at the last one; for 130
                        // samples it fires at i = 59, 119 and 129.
                        if ((i + 1) % 60 == 0 || i == statsArr.length() - 1) {
                            ClientUtils.sendStats(appContext, client.userId, callId, client.sdkVersion, subStatsArr);
                            subStatsArr = new JSONArray();
                        }
                    }
                } else {
                    // At 60 samples or fewer, the whole array is sent in one call, so exactly 60
                    // samples go out once.
                    ClientUtils.sendStats(appContext, client.userId, callId, client.sdkVersion, statsArr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Call to mute or unmute the sound of MilatroCall instance.
     *
     * @param isMute true is mute the sound, false is unmute the sound
     */
    public void mute(final boolean isMute) {
        // The flag is stored on the executor. When a peer exists, a PeerTask carrying it is handed
        // to MediaPeer.executor; without a peer only the flag changes, and onAddStream applies it
        // later.
        if (client != null) {
            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    MilatroCall.this.isMute = isMute;
                    if (peer != null) {
                        MediaPeer.executor.execute(new PeerTask(peer, isMute));
                    }
                }
            });
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * The shorter overloads default to SCALE_ASPECT_FIT and null renderer events.
     */
    public void renderLocalView(boolean isOverlay) {
        renderLocalView(isOverlay, ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderLocalView(boolean isOverlay, RendererEvents rendererEvents) {
        renderLocalView(isOverlay, ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    public void renderLocalView(boolean isOverlay, ScalingType scalingType) {
        renderLocalView(isOverlay, scalingType, null);
    }

    /**
     * Does nothing unless localStream has at least one video track. The renderer is released and
     * initialised again with eglContext on every call, so repeated calls reuse the same view with
     * a fresh init.
     */
    public void renderLocalView(boolean isOverlay, ScalingType scalingType,
                                RendererEvents rendererEvents) {
        if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            final SurfaceViewRenderer renderer = getLocalView();
            renderer.release();
            renderer.init(eglContext, rendererEvents);

            // A null scalingType leaves the renderer's scaling as it is; only the three listed
            // values are applied.
            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                }
            }
            // Local video is mirrored and remote video is not. isOverlay goes to
            // setZOrderMediaOverlay, which lets this surface sit above another media surface.
            renderer.setMirror(true);
            renderer.setZOrderMediaOverlay(isOverlay);
            renderer.setEnableHardwareScaler(true);
            // Only the first video track is attached to the renderer.
            localStream.videoTracks.get(0).addSink(renderer);
        }
    }

    public void renderLocalView2() {
        renderLocalView2(ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderLocalView2(RendererEvents rendererEvents) {
        renderLocalView2(ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    public void renderLocalView2(ScalingType scalingType) {
        renderLocalView2(scalingType, null);
    }

    /**
     * TextureViewRenderer version with the same checks and steps as renderLocalView, minus the
     * overlay setting.
     */
    public void renderLocalView2(ScalingType scalingType,
                                 RendererEvents rendererEvents) {
        if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            final TextureViewRenderer renderer = getLocalView2();
            renderer.release();
            renderer.init(eglContext, rendererEvents);

            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                }
            }
            renderer.setMirror(true);
            renderer.setEnableHardwareScaler(true);
            localStream.videoTracks.get(0).addSink(renderer);
        }
    }

    public void renderRemoteView(boolean isOverlay) {
        renderRemoteView(isOverlay, ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderRemoteView(boolean isOverlay, RendererEvents rendererEvents) {
        renderRemoteView(isOverlay, ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    public void renderRemoteView(boolean isOverlay, ScalingType scalingType) {
        renderRemoteView(isOverlay, scalingType, null);
    }

    /**
     * Same flow as renderLocalView, but it reads remoteStream, which onAddStream sets, and does
     * not mirror.
     */
    public void renderRemoteView(boolean isOverlay, ScalingType scalingType,
                                 RendererEvents rendererEvents) {

        if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            final SurfaceViewRenderer renderer = getRemoteView();
            renderer.release();
            renderer.init(eglContext, rendererEvents);

            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                }
            }
            renderer.setMirror(false);
            renderer.setZOrderMediaOverlay(isOverlay);
            renderer.setEnableHardwareScaler(true);
            remoteStream.videoTracks.get(0).addSink(renderer);
        }
    }

    public void renderRemoteView2() {
        renderRemoteView2(ScalingType.SCALE_ASPECT_FIT, null);
    }

    public void renderRemoteView2(RendererEvents rendererEvents) {
        renderRemoteView2(ScalingType.SCALE_ASPECT_FIT, rendererEvents);
    }

    public void renderRemoteView2(ScalingType scalingType) {
        renderRemoteView2(scalingType, null);
    }

    /**
     * TextureViewRenderer version of renderRemoteView, without the overlay setting.
     */
    public void renderRemoteView2(ScalingType scalingType,
                                  RendererEvents rendererEvents) {
        if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            final TextureViewRenderer renderer = getRemoteView2();
            renderer.release();
            renderer.init(eglContext, rendererEvents);

            if (scalingType != null) {
                switch (scalingType) {
                    case SCALE_ASPECT_FIT:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_FIT);
                        break;
                    case SCALE_ASPECT_FILL:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_FILL);
                        break;
                    case SCALE_ASPECT_BALANCED:
                        renderer.setScalingType(ScalingType.SCALE_ASPECT_BALANCED);
                        break;
                }
            }
            renderer.setMirror(false);
            renderer.setEnableHardwareScaler(true);
            remoteStream.videoTracks.get(0).addSink(renderer);
        }
    }

    /**
     * The work is queued twice: first on the client's executor, which checks for a peer, then on
     * MediaPeer.executor, where GetStatsTask runs. With no peer the listener is never called.
     */
    public void getStats(final CallStatsListener listener) {
        if (client != null) {
            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peer != null) {
                        MediaPeer.executor.execute(new GetStatsTask(peer, listener));
                    }
                }
            });
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * With an existing video track, only its enabled flag changes. With no track, enabling asks
     * the peer to add video through enableVideo(true, true), and disabling does nothing.
     */
    public void enableVideo(final boolean isEnable) {
        if (client != null) {
            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peer != null) {
                        if (peer.videoTrack != null) {
                            peer.videoTrack.setEnabled(isEnable);
                        } else if (isEnable) {
                            peer.enableVideo(true, true);
                        }
                    }
                }
            });
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Camera2 is used where supported, otherwise Camera1. The first front-facing and the first
     * back-facing device names are kept. The names are not reset beforehand, so a later call keeps
     * earlier names when it finds no match.
     */
    public final void initCameras() {
        CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(appContext)) {
            enumerator = new Camera2Enumerator(appContext);
        } else {
            enumerator = new Camera1Enumerator();
        }
        final String[] deviceNames = enumerator.getDeviceNames();

        if (deviceNames.length > 0) {
            // Find the front facing camera
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    frontCameraName = deviceName;
                    break;
                }
            }

            // Find the back facing camera
            for (String deviceName : deviceNames) {
                if (enumerator.isBackFacing(deviceName)) {
                    backCameraName = deviceName;
                    break;
                }
            }
        }

        // For example, one front camera and no back camera leave backCameraName empty, so
        // supportSwitchCamera is false.
        if (ClientUtils.isEmpty(frontCameraName) || ClientUtils.isEmpty(backCameraName)) {
            supportSwitchCamera = false;
        } else {
            supportSwitchCamera = true;
        }
    }

    /**
     * Errors are reported on the caller's thread; only a supported switch is queued as a
     * SwitchCameraTask.
     */
    public void switchCamera(final StatusListener listener) {
        if (client != null) {
            if (supportSwitchCamera) {
                client.executor.execute(new SwitchCameraTask(this, listener));
            } else {
                // The checks go from no camera, to no rear camera, to no front camera, so a device
                // with neither gets the first message.
                if (ClientUtils.isEmpty(frontCameraName) && ClientUtils.isEmpty(backCameraName)) {
                    String message = "The device does not have any cameras";
                    CallbackUtil.sendError(-1, message, listener);
                } else if (ClientUtils.isEmpty(backCameraName)) {
                    String message = "The device does not have a rear camera";
                    CallbackUtil.sendError(-1, message, listener);
                } else if (ClientUtils.isEmpty(frontCameraName)) {
                    String message = "The device does not have a front camera";
                    CallbackUtil.sendError(-1, message, listener);
                }
            }
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Switches to the named camera through the static MediaPeer.videoCapturer. With no peer or no
     * capturer nothing happens, and the listener is never called.
     */
    public void switchCamera(final StatusListener listener, final String cameraName) {
        if (client != null) {
            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peer != null) {
                        if (MediaPeer.videoCapturer != null) {
                            MediaPeer.videoCapturer.switchCamera(new CameraSwitchCallback(listener), cameraName);
                        }
                    }
                }
            });
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Send the information of the call.
     *
     * @param info              call info
     * @param statusListener a callback which is invoked when this method successes or fails
     */
    public void sendCallInfo(final JSONObject info, StatusListener statusListener) {
        // Like sendDTMF, it runs on the caller's thread and sends info in a CALL_INFO request.
        if (client != null) {
            int requestId;
            synchronized (StatusListenerRegistry.lock) {
                StatusListenerRegistry.lastRequestId++;
                requestId = StatusListenerRegistry.lastRequestId;
            }

            if (statusListener != null)
                StatusListenerRegistry.listeners.put(requestId, statusListener);

            JsonResponse request = new JsonResponse(MessageType.CALL_INFO);
            RequestHelper.putIds(requestId, request, "requestId", "callId", callId);
            request.put("info", info);
            if (client.socketHandler != null) {
                client.socketHandler.send(request);
            }
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Allowed only when callStatus is 200 or 1000; otherwise the listener gets -2 and no id is
     * taken. The target is typed internal, with the user id as both number and alias.
     */
    public void transferToUserId(String toUserId, StatusListener statusListener) {
        if (client != null) {
            if (callStatus != 200 && callStatus != 1000) {
                String message = "Call not answered.";
                CallbackUtil.sendError(-2, message, statusListener);
                return;
            }

            int requestId;
            synchronized (StatusListenerRegistry.lock) {
                StatusListenerRegistry.lastRequestId++;
                requestId = StatusListenerRegistry.lastRequestId;
            }

            if (statusListener != null)
                StatusListenerRegistry.listeners.put(requestId, statusListener);

            JsonResponse request = new JsonResponse(MessageType.TRANSFER_CALL);
            request.put("requestId", requestId);
            request.put("callId", callId);
            JSONObject to = new JSONObject();
            try {
                to.put("number", toUserId);
                to.put("type", "internal");
                to.put("alias", toUserId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.put("to", to);
            if (client.socketHandler != null) {
                client.socketHandler.send(request);
            }
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Both ends are typed external, each number doubling as its alias. fromNumber and toNumber
     * here are the parameters, which hide the fields of the same names.
     */
    public void transferToPhone(String fromNumber, String toNumber, StatusListener statusListener) {
        if (client != null) {
            if (callStatus != 200 && callStatus != 1000) {
                String message = "Call not answered.";
                CallbackUtil.sendError(-2, message, statusListener);
                return;
            }

            int requestId;
            synchronized (StatusListenerRegistry.lock) {
                StatusListenerRegistry.lastRequestId++;
                requestId = StatusListenerRegistry.lastRequestId;
            }

            if (statusListener != null)
                StatusListenerRegistry.listeners.put(requestId, statusListener);

            JsonResponse request = new JsonResponse(MessageType.TRANSFER_CALL);
            request.put("requestId", requestId);
            request.put("callId", callId);
            JSONObject from = new JSONObject();
            try {
                from.put("number", fromNumber);
                from.put("type", "external");
                from.put("alias", fromNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.put("from", from);
            JSONObject to = new JSONObject();
            try {
                to.put("number", toNumber);
                to.put("type", "external");
                to.put("alias", toNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.put("to", to);
            if (client.socketHandler != null) {
                client.socketHandler.send(request);
            }
        } else
            throw new MilatroException("MilatroClient is null");
    }

    public void hold(StatusListener statusListener) {
        if (client != null) {
            // Checks run in order: a video call gets -1 before the status check can give -2, so a
            // video call that is not yet answered reports -1.
            if (isVideoCall) {
                String message = "Only can hold a voice call.";
                CallbackUtil.sendError(-1, message, statusListener);
                return;
            }

            if (callStatus != 200 && callStatus != 1000) {
                String message = "Call not answered.";
                CallbackUtil.sendError(-2, message, statusListener);
                return;
            }

            int requestId;
            synchronized (StatusListenerRegistry.lock) {
                StatusListenerRegistry.lastRequestId++;
                requestId = StatusListenerRegistry.lastRequestId;
            }

            if (statusListener != null)
                StatusListenerRegistry.listeners.put(requestId, statusListener);

            JsonResponse request = new JsonResponse(MessageType.HOLD);
            RequestHelper.putIds(requestId, request, "requestId", "callId", callId);
            request.put("hold", Boolean.TRUE);
            if (client.socketHandler != null) {
                client.socketHandler.send(request);
            }

            // Set once the request is handed over, whether or not a socketHandler existed to send
            // it.
            onHolding = true;
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Mirror of hold: the same checks, a HOLD message with hold false, then onHolding is cleared.
     */
    public void unHold(StatusListener statusListener) {
        if (client != null) {
            if (isVideoCall) {
                String message = "Only can unhold a voice call.";
                CallbackUtil.sendError(-1, message, statusListener);
                return;
            }

            if (callStatus != 200 && callStatus != 1000) {
                String message = "Call not answered.";
                CallbackUtil.sendError(-2, message, statusListener);
                return;
            }

            int requestId;
            synchronized (StatusListenerRegistry.lock) {
                StatusListenerRegistry.lastRequestId++;
                requestId = StatusListenerRegistry.lastRequestId;
            }

            if (statusListener != null)
                StatusListenerRegistry.listeners.put(requestId, statusListener);

            JsonResponse request = new JsonResponse(MessageType.HOLD);
            RequestHelper.putIds(requestId, request, "requestId", "callId", callId);
            request.put("hold", Boolean.FALSE);
            if (client.socketHandler != null) {
                client.socketHandler.send(request);
            }

            onHolding = false;
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Always asks the peer to enable video, whereas enableVideo first reuses an existing track.
     */
    public void resumeVideo() {
        if (client != null) {
            client.executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peer != null) {
                        peer.enableVideo(true, true);
                    }
                }
            });
        } else
            throw new MilatroException("MilatroClient is null");
    }

    /**
     * Only stores the listener on the current peer, on the caller's thread. With no peer the
     * listener is dropped, and a peer built later does not receive it.
     */
    public void snapShot(CallbackListener<Bitmap> listener) {
        if (peer != null) {
            peer.snapshotListener = listener;
        }
    }

    /**
     * Bridges MediaPeer events to signaling and the app. Descriptions and candidates become
     * CALL_SDP_CANDIDATE messages, while streams and connection changes reach callListener.
     */
    public MediaPeer.PeerListener peerListener = new MediaPeer.PeerListener() {
        @Override
        public void onLocalDescription(final SessionDescriptionData sessionDescription) {
            try {
                JSONObject sdpJson = new JSONObject();
                sdpJson.put("sdp", sessionDescription.sdp);
                // The numeric type maps 1 to offer, 2 to pranswer and 3 to answer; any other value
                // sends the sdp with no type.
                if (sessionDescription.type == 1) {
                    sdpJson.put("type", "offer");
                } else if (sessionDescription.type == 3) {
                    sdpJson.put("type", "answer");
                } else if (sessionDescription.type == 2) {
                    sdpJson.put("type", "pranswer");
                }

                JsonResponse request = new JsonResponse(MessageType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                request.put("data", sdpJson);
                // Each message takes a fresh id from the shared counter inside the lock; no
                // listener is registered for it.
                synchronized (StatusListenerRegistry.lock) {
                    StatusListenerRegistry.lastRequestId++;
                    request.put("requestId", StatusListenerRegistry.lastRequestId);
                }
                request.put("type", "sdp");

                client.socketHandler.send(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceCandidate(IceCandidateData candidate) {
            try {
                JSONObject iceJson = new JSONObject();
                iceJson.put("sdpMid", candidate.sdpMid);
                iceJson.put("sdpMLineIndex", candidate.sdpMLineIndex);
                iceJson.put("candidate", candidate.candidate);

                JsonResponse request = new JsonResponse(MessageType.CALL_SDP_CANDIDATE);
                request.put("callId", callId);
                synchronized (StatusListenerRegistry.lock) {
                    StatusListenerRegistry.lastRequestId++;
                    request.put("requestId", StatusListenerRegistry.lastRequestId);
                }
                request.put("type", "candidate");
                request.put("data", iceJson);

                // Before the media connects (callStatus below 1000), candidates are sent directly.
                // At 1000 they are sent only when the client reports connected, and dropped
                // otherwise.
                if (callStatus < 1000) {
                    client.socketHandler.send(request);
                } else {
                    if (client.isConnected()) {
                        client.socketHandler.send(request);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAddStream(final MediaStream mediaStream) {
            // The stream is stored before notifying, so the listener can render it with
            // renderRemoteView. The current mute flag is then applied to the peer again.
            remoteStream = mediaStream;
            if (callListener != null)
                callListener.onRemoteStream(MilatroCall.this);
            MediaPeer.executor.execute(new PeerTask(peer, isMute));
        }

        @Override
        public void onConnectionStateChange(MediaPeer.PeerListener.ConnectionState connectionState) {
            if (connectionState == MediaPeer.PeerListener.ConnectionState.CONNECTED) {
                // Only 200 moves to 1000, so a CONNECTED before answer, or a repeated CONNECTED,
                // leaves the code unchanged.
                if (callStatus == 200) {
                    callStatus = 1000;
                }

                if (callListener != null) {
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.CONNECTED);
                }
            }
            if (connectionState == MediaPeer.PeerListener.ConnectionState.DISCONNECTED) {
                if (callListener != null)
                    callListener.onMediaStateChange(MilatroCall.this, MediaState.DISCONNECTED);
            }
        }
    };

    /**
     * Starts only once: a non-null timer means it is running, and release sets it back to null.
     * The CallCheckTask first runs after timeoutDelay and then every timeoutDelay, which is 180000
     * ms by default.
     */
    public final void startTimeoutTimer() {
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new CallCheckTask(this), timeoutDelay, timeoutDelay);
        }
    }
}
