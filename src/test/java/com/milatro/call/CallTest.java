/*
 * Runs one-to-one calls between two clients connected to a locally started MilatroServer under
 * Robolectric, and checks what reaches each side's listeners and the server's tables. setUp grants
 * microphone and camera permissions, starts the server with users alice and bob, and connects
 * client a for alice and client b for bob. tearDown releases every call of every client made here,
 * disconnects them and stops the server. Most tests use the helpers in order: call() has A place
 * the call and waits for CALLING, then answer() takes B's incoming call and waits until both sides
 * report media connected. Listener callbacks fill Events lists and Status and Incoming queues on
 * client threads, and the test thread reads them with waits bounded by WAIT seconds.
 */
package com.milatro.call;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall.MediaState;
import com.milatro.call.MilatroCall.SignalingState;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import milatro.server.MilatroServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

import unnamed.PrefsStore;

/**
 * The one-to-one call jobs between two clients, A (alice) and B (bob), connected to the server
 * replacement: from MilatroCall's public calls to both apps' listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Bound in seconds for every wait in this class: Events.await and waitFor turn it into a
     * deadline of 60 × 1000 = 60000 ms, and Status.result and Incoming.next pass it to a timed
     * poll.
     */
    static final long WAIT = 60;

    /**
     * Records what reaches a call listener: states with their SIP code and text, errors as "code
     * message", info, streams.
     */
    static final class Events implements MilatroCall.MilatroCallListener {
        /**
         * Synchronized because listener callbacks add from client threads while the test thread
         * removes. Entries are SignalingState and MediaState values or strings, and await matches
         * them with equals.
         */
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onHandledOnAnotherDevice(MilatroCall call, SignalingState state, String reason) {
            // The "another " prefix keeps this apart from a plain state entry, so a test can await
            // "another ANSWERED" on a second device.
            events.add("another " + state);
        }

        @Override
        public void onSignalingStateChange(MilatroCall call, SignalingState state, String reason, int sipCode, String sipReason) {
            // Each signaling change adds two entries, the state and "sipCode sipReason" such as
            // "183 Session Progress", so a test can await either one alone.
            events.add(state);
            events.add(sipCode + " " + sipReason);
        }

        @Override
        public void onMediaStateChange(MilatroCall call, MediaState state) {
            events.add(state);
        }

        @Override
        public void onError(MilatroCall call, int code, String message) {
            events.add(code + " " + message);
        }

        @Override
        public void onCallInfo(MilatroCall call, JSONObject info) {
            // Stored as JSON text, so info built as {"from":"A"} is awaited as the string
            // {"from":"A"}.
            events.add(info.toString());
        }

        @Override
        public void onLocalStream(MilatroCall call) {
            events.add("local");
        }

        @Override
        public void onRemoteStream(MilatroCall call) {
            events.add("remote");
        }

        /** Waits for the event and takes it, whatever came before it. */
        void await(Object expected) throws InterruptedException {
            // List.remove takes only the first equal entry and leaves earlier unrelated events for
            // later awaits. Each call consumes one occurrence, so awaiting the same value twice
            // needs two such events.
            long deadline = System.currentTimeMillis() + WAIT * 1000;
            while (!events.remove(expected)) {
                // Fails only after the deadline has passed, and the message shows the events still
                // recorded.
                assertTrue(expected + " not in " + events, System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
        }
    }

    /** Records the outcome of a request: "ok" or "code message". */
    static class Status extends StatusListener {
        /**
         * One entry per reply in arrival order, so one Status can be reused across several
         * requests and read once per request, as the loops reading three "ok" do.
         */
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess() {
            results.add("ok");
        }

        @Override
        public void onError(MilatroError error) {
            results.add(error.getCode() + " " + error.getMessage());
        }

        String result() throws InterruptedException {
            // Gives null when nothing arrives in time, so the caller's assertEquals fails instead
            // of blocking.
            return results.poll(WAIT, SECONDS);
        }
    }

    /** A connection listener that keeps the incoming calls, each with its own Events. */
    static final class Incoming extends LinkedBlockingQueue<MilatroCall> implements MilatroConnectionListener {
        /**
         * Shared by every call this listener receives, so when one Incoming gets several calls,
         * their events mix in one list.
         */
        final Events events = new Events();

        public void onConnectionConnected(MilatroClient client, boolean isReconnecting) {
        }

        public void onConnectionDisconnected(MilatroClient client, boolean isReconnecting) {
        }

        public void onConnectionError(MilatroClient client, MilatroError error) {
        }

        public void onRequestNewToken(MilatroClient client) {
        }

        public void onIncomingCall(MilatroCall call) {
            // The listener is set before the call is queued, so a call taken from next() is
            // already listening. Events fired earlier are not recorded.
            call.setCallListener(events);
            add(call);
        }

        public void onIncomingCall2(MilatroCall2 call) {
        }

        MilatroCall next() throws InterruptedException {
            // Gives null when no call comes within WAIT. answer() would then fail on the null
            // call.
            return poll(WAIT, SECONDS);
        }
    }

    /**
     * Every client made by client(), including extra devices and the unconnected one, so tearDown
     * can release and disconnect them all.
     */
    final List<MilatroClient> clients = new ArrayList<>();
    Application context;
    MilatroServer server;
    MilatroClient a, b;
    final Events eventsA = new Events();
    final Incoming incomingB = new Incoming();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Without RECORD_AUDIO, makeCall fails with "Permission is not granted";
        // noMicrophoneOrNoConnectionGetsTheErrors denies it on purpose.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        server = new MilatroServer().start();
        server.users.put("alice", "Alice");
        server.users.put("bob", "Bob");
        // Static and set to the server's URL in statsAreStoredOnceAndUploadedOnRelease, so it is
        // reset before every test to keep that value from carrying over.
        MilatroClient.statsUrl = null;
        a = client("alice", new Incoming());
        b = client("bob", incomingB);
    }

    @After
    public void tearDown() throws Exception {
        for (MilatroClient client : clients) {
            // Each call still listed in a client's calls map is released before its client
            // disconnects.
            for (MilatroCall call : client.calls.values()) {
                call.release(true);
            }
            client.disconnect();
        }
        server.stop();
    }

    /**
     * With a null userId, the client is set up but never connected, which the offline case uses.
     * Otherwise it connects with a token the server mints for that user and waits until
     * isConnected.
     */
    MilatroClient client(String userId, Incoming incoming) throws InterruptedException {
        MilatroClient client = new MilatroClient(context);
        client.setConnectionListener(incoming);
        client.setServerAddresses(Collections.singletonList(new SocketAddress("127.0.0.1", server.port(), "127.0.0.1")));
        clients.add(client);
        if (userId != null) {
            client.connect(server.tokens.mint(userId));
            waitFor(client::isConnected);
        }
        return client;
    }

    /** Adds a front camera "0" and a back camera "1" to the CameraManager, as asked. */
    void cameras(boolean front, boolean back) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        // Index 0 becomes front camera "0" and index 1 back camera "1". Calls add up, so
        // cameras(true, false) followed by cameras(false, true) leaves both.
        for (int i = 0; i < 2; i++) {
            if (i == 0 ? front : back) {
                CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
                ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
                shadow.set(CameraCharacteristics.LENS_FACING, i == 0 ? CameraCharacteristics.LENS_FACING_FRONT
                        : CameraCharacteristics.LENS_FACING_BACK);
                shadowOf(manager).addCamera(String.valueOf(i), characteristics);
            }
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT * 1000;
        // Polls every 20 ms. After the loop the condition is checked once more, so a condition
        // that turns true right at the deadline still passes and a false one fails without a
        // message.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A calls B; returns A's call once A hears CALLING. */
    MilatroCall call(boolean video) throws InterruptedException {
        // The custom text "order-7" is what B's call later returns from
        // getCustomDataFromYourServer. The listener is set before makeCall so that CALLING is
        // recorded.
        MilatroCall call = new MilatroCall(a, "alice", "bob");
        call.setVideoCall(video);
        call.setCustom("order-7");
        call.setCallListener(eventsA);
        call.makeCall(null);
        eventsA.await(SignalingState.CALLING);
        return call;
    }

    /** B answers the incoming call; returns it once both calls report media connected. */
    MilatroCall answer() throws InterruptedException {
        MilatroCall callB = incomingB.next();
        callB.answer(null);
        // A's ANSWERED is taken before media so that each await consumes its own event, and B's
        // own media CONNECTED is needed before the call is handed back.
        eventsA.await(SignalingState.ANSWERED);
        eventsA.await(MediaState.CONNECTED);
        incomingB.events.await(MediaState.CONNECTED);
        return callB;
    }

    @Test
    public void makeCallGetsCallingAndStartsThePeerOrTheServersError() throws Exception {
        MilatroCall call = call(false);
        eventsA.await("local");
        // By the time the local stream is reported, the call has a peer and is registered in
        // a.calls under its call id.
        assertNotNull(call.peer);
        assertEquals(a.calls.get(call.getCallId()), call);

        // "nobody" is not one of the server's users, so the request fails. The same "code message"
        // text reaches both the Status and the call listener.
        MilatroCall unknown = new MilatroCall(a, "alice", "nobody");
        Events events = new Events();
        unknown.setCallListener(events);
        Status status = new Status();
        unknown.makeCall(status);
        assertEquals("3 To type is not internal or external.", status.result());
        events.await("3 To type is not internal or external.");
    }

    @Test
    public void incomingCallCarriesTheCallersNumberAliasesCustomDataAndVideo() throws Exception {
        // Cameras are registered before a video call is placed.
        cameras(true, true);
        MilatroCall call = call(true);
        MilatroCall callB = incomingB.next();
        assertEquals(call.getCallId(), callB.getCallId());
        assertEquals("alice", callB.getFrom());
        assertEquals("bob", callB.getTo());
        assertEquals("Alice", callB.getFromAlias());
        assertEquals("Bob", callB.getToAlias());
        assertEquals("order-7", callB.getCustomDataFromYourServer());
        assertTrue(callB.isVideoCall());
        assertFalse(callB.isPhoneToAppCall());
    }

    @Test
    public void ringingReachesTheCaller() throws Exception {
        call(false);
        Status status = new Status();
        // B's ringing request reports success on its Status, and A then hears RINGING.
        incomingB.next().ringing(status);
        assertEquals("ok", status.result());
        eventsA.await(SignalingState.RINGING);
    }

    @Test
    public void answerConnectsTheMediaOfBothSides() throws Exception {
        MilatroCall call = call(false);
        MilatroCall callB = answer();
        // Both sides report the remote stream, then both reach call status 1000, before the
        // streams are checked.
        incomingB.events.await("remote");
        eventsA.await("remote");
        waitFor(() -> call.getCallStatus() == 1000 && callB.getCallStatus() == 1000);
        assertEquals(SignalingState.ANSWERED, call.getState());
        assertNotNull(call.localStream);
        assertNotNull(callB.localStream);
        assertNotNull(call.remoteStream);
        assertNotNull(callB.remoteStream);
    }

    @Test
    public void hangupEndsAndRejectBusiesTheOtherSide() throws Exception {
        MilatroCall call = call(false);
        MilatroCall callB = answer();
        Status status = new Status();
        // After A hangs up, B hears ENDED, both clients' calls maps empty and both peers are
        // cleared.
        call.hangup(status);
        assertEquals("ok", status.result());
        incomingB.events.await(SignalingState.ENDED);
        waitFor(() -> a.calls.isEmpty() && b.calls.isEmpty() && callB.peer == null && call.peer == null);

        call(false);
        // The same Status is reused. B's rejection reaches A as BUSY.
        incomingB.next().reject(status);
        assertEquals("ok", status.result());
        eventsA.await(SignalingState.BUSY);
        waitFor(() -> a.calls.isEmpty() && b.calls.isEmpty());

        // B's hang-up of a ringing call, its only device, ends A's call.
        MilatroCall ringing = call(false);
        MilatroCall ringingB = incomingB.next();
        // No Status is passed, so only A's RINGING shows that the ringing request got through.
        ringingB.ringing(null);
        eventsA.await(SignalingState.RINGING);
        ringingB.hangup(status);
        assertEquals("ok", status.result());
        eventsA.await(SignalingState.ENDED);
        waitFor(() -> a.calls.isEmpty() && ringing.peer == null);

        // A hang-up before the server's reply stops the call once the reply brings its id.
        MilatroCall early = new MilatroCall(a, "alice", "bob");
        early.makeCall(null);
        // The hang-up succeeds once the call is marked ended.
        Status ended = new Status() {
            @Override
            public void onSuccess() {
                // Records the call's state at the moment of success instead of "ok", so the
                // assertion shows it was already ENDED.
                results.add(String.valueOf(early.getState()));
            }
        };
        early.hangup(ended);
        assertEquals("ENDED", ended.result());
        // The stop can reach B before the listener set in onIncomingCall, so B's call is watched.
        MilatroCall earlyB = incomingB.next();
        waitFor(() -> earlyB.getState() == SignalingState.ENDED && server.calls.calls.isEmpty() && b.calls.isEmpty());
    }

    @Test
    public void callErrorsReachTheCallListener() throws Exception {
        MilatroCall call = call(false);
        incomingB.next();
        // Emptying the server's call table makes the next request on this call fail, and the error
        // arrives through A's call listener as "-1 …".
        server.calls.calls.clear();
        call.sendDTMF("1", null);
        eventsA.await("-1 This call does not exist on Milatro server.");
    }

    @Test
    public void theCalledUsersOtherDevicesHearAnAnswerOrARejectionThere() throws Exception {
        Incoming incomingB2 = new Incoming();
        // A second device signed in as bob, so A's call rings on both b and b2.
        MilatroClient b2 = client("bob", incomingB2);
        MilatroCall call = call(false);
        MilatroCall callB2 = incomingB2.next();
        // b answers through answer(), and b2 hears it as "another ANSWERED" and drops the call
        // from its calls map.
        answer();
        incomingB2.events.await("another " + SignalingState.ANSWERED);
        waitFor(() -> b2.calls.isEmpty());
        // Its later answer fails there, its incoming request gone; its hang-up ends its own part only.
        Status status = new Status();
        callB2.answer(status);
        assertEquals("-1 The incoming call request is missing or invalid.", status.result());
        incomingB2.events.await("-1 The incoming call request is missing or invalid.");
        callB2.hangup(status);
        assertEquals("ok", status.result());
        // b2's hang-up leaves the call on the server, and A then ends it.
        assertTrue(server.calls.calls.containsKey(call.getCallId()));
        call.hangup(null);

        call(false);
        incomingB2.next();
        // A rejection on b reaches b2 as "another BUSY".
        incomingB.next().reject(null);
        incomingB2.events.await("another " + SignalingState.BUSY);
    }

    @Test
    public void infoDtmfTransferAndHold() throws Exception {
        MilatroCall call = call(false);
        Status status = new Status();
        // Before the call is answered, both transfer and hold fail with "-2 Call not answered.".
        call.transferToUserId("carol", status);
        assertEquals("-2 Call not answered.", status.result());
        call.hold(status);
        assertEquals("-2 Call not answered.", status.result());
        MilatroCall callB = answer();

        call.sendCallInfo(new JSONObject().put("from", "A"), status);
        assertEquals("ok", status.result());
        incomingB.events.await("{\"from\":\"A\"}");
        callB.sendCallInfo(new JSONObject().put("from", "B"), status);
        assertEquals("ok", status.result());
        eventsA.await("{\"from\":\"B\"}");

        // Three requests share one Status, and the loop reads one "ok" for each.
        call.transferToUserId("carol", status);
        call.hold(status);
        call.unHold(status);
        for (int i = 0; i < 3; i++) {
            assertEquals("ok", status.result());
        }

        // This call is never placed. hold and unHold reject a video call with their own messages.
        MilatroCall video = new MilatroCall(a, "alice", "bob");
        video.setVideoCall(true);
        video.hold(status);
        assertEquals("-1 Only can hold a voice call.", status.result());
        video.unHold(status);
        assertEquals("-1 Only can unhold a voice call.", status.result());
    }

    @Test
    public void appToPhoneCallHearsTheSipCodesConnectsAndPolls() throws Exception {
        // Calls a phone number instead of a user. A hears the SIP codes as "code reason" entries,
        // then media connects and the remote stream arrives.
        MilatroCall call = new MilatroCall(a, "alice", "+15550100");
        call.setCallListener(eventsA);
        call.makeCall(null);
        eventsA.await("183 Session Progress");
        eventsA.await("200 OK");
        eventsA.await(MediaState.CONNECTED);
        eventsA.await("remote");
        assertTrue(call.isAppToPhoneCall());
        // Waits until the call's counter has moved past zero.
        waitFor(() -> call.counter > 0);
        Status status = new Status();
        call.sendDTMF("12#", status);
        call.transferToPhone("+15550100", "+15550199", status);
        call.hangup(status);
        for (int i = 0; i < 3; i++) {
            assertEquals("ok", status.result());
        }
        // After the hang-up, the server holds no calls at all.
        assertTrue(server.calls.calls.isEmpty());
    }

    @Test
    public void phoneToAppCallAnsweredByTheApp() throws Exception {
        // The server starts the call from a phone number, and it reaches B like any incoming call,
        // flagged isPhoneToAppCall.
        server.calls.callFromPhone("+15550100", "bob");
        MilatroCall callB = incomingB.next();
        assertTrue(callB.isPhoneToAppCall());
        callB.answer(null);
        incomingB.events.await(MediaState.CONNECTED);
        incomingB.events.await("remote");
        waitFor(() -> callB.getCallStatus() == 1000 && callB.counter > 0);
    }

    @Test
    public void muteVideoCameraSnapshotViewsAndStats() throws Exception {
        Status status = new Status();
        MilatroCall noCamera = new MilatroCall(a, "alice", "bob");
        // No cameras are registered yet. After only a front camera is added, a new call fails on
        // the missing rear camera. Adding the back camera then leaves both.
        noCamera.switchCamera(status);
        assertEquals("-1 The device does not have any cameras", status.result());
        cameras(true, false);
        new MilatroCall(a, "alice", "bob").switchCamera(status);
        assertEquals("-1 The device does not have a rear camera", status.result());
        cameras(false, true);

        MilatroCall call = call(true);
        MilatroCall callB = answer();
        // The remote stream comes with two tracks and is reported once.
        assertEquals(1, Collections.frequency(incomingB.events.events, "remote"));
        call.mute(true);
        // mute and enableVideo are checked through the enabled flag of the peer's audio and video
        // tracks, each toggled off and back on.
        waitFor(() -> !call.peer.audioTrack.enabled());
        call.mute(false);
        waitFor(() -> call.peer.audioTrack.enabled());
        call.enableVideo(false);
        waitFor(() -> !call.peer.videoTrack.enabled());
        call.resumeVideo();
        waitFor(() -> call.peer.videoTrack.enabled());

        call.switchCamera(status);
        assertEquals("ok", status.result());
        // With both cameras present, switching succeeds and clears hasFrontCamera.
        assertFalse(call.hasFrontCamera);

        BlockingQueue<Bitmap> snapshots = new LinkedBlockingQueue<>();
        callB.snapShot(new CallbackListener<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                snapshots.add(bitmap);
            }
        });
        // No media flows through the stand-in: one frame is handed to B's remote video track.
        ByteBuffer plane = ByteBuffer.allocateDirect(4);
        // A 2×2 I420 frame whose Y, U and V planes all share one 4-byte direct buffer, with
        // strides 2, 1 and 1, rotation 0 and timestamp 0.
        VideoFrame frame = new VideoFrame(JavaI420Buffer.wrap(2, 2, plane, 2, plane, 1, plane, 1, null), 0, 0);
        // deliver is called reflectively with access forced, so the frame reaches B's first remote
        // video track, and the snapshot taken from it has the frame's width of 2.
        Method deliver = VideoTrack.class.getDeclaredMethod("deliver", VideoFrame.class);
        deliver.setAccessible(true);
        deliver.invoke(callB.remoteStream.videoTracks.get(0), frame);
        assertEquals(2, snapshots.poll(WAIT, SECONDS).getWidth());

        // Rendering the views sets localVideoView and remoteVideoView2.
        call.renderLocalView(true);
        call.renderRemoteView2();
        assertNotNull(call.localVideoView);
        assertNotNull(call.remoteVideoView2);

        BlockingQueue<MilatroCall.MilatroCallStats> stats = new LinkedBlockingQueue<>();
        // Each stats result is queued, and one arriving within WAIT is enough.
        call.getStats(stats::add);
        assertNotNull(stats.poll(WAIT, SECONDS));
    }

    @Test
    public void existenceCheckEndsACallTheServerDropped() throws Exception {
        MilatroCall call = new MilatroCall(a, "alice", "bob");
        // timeoutDelay is set to 200 so that, once the server's call table is cleared, the call
        // ends and A hears ENDED well within WAIT.
        call.timeoutDelay = 200;
        call.setCallListener(eventsA);
        call.makeCall(null);
        eventsA.await(SignalingState.CALLING);
        server.calls.calls.clear();
        eventsA.await(SignalingState.ENDED);
        waitFor(() -> a.calls.isEmpty());
    }

    @Test
    public void voiceCallReceivingAVideoOfferBecomesVideo() throws Exception {
        cameras(true, true);
        MilatroCall call = call(false);
        MilatroCall callB = answer();
        waitFor(() -> call.getCallStatus() == 1000 && callB.getCallStatus() == 1000);
        // A turns on video in an answered voice call, and B's call becomes a video call with a
        // remote video track.
        call.enableVideo(true);
        waitFor(() -> callB.isVideoCall() && callB.remoteStream.videoTracks.size() > 0);
    }

    @Test
    public void statsAreStoredOnceAndUploadedOnRelease() throws Exception {
        // Both ends store their samples on release; a second hang-up stores them no more.
        MilatroCall first = call(false);
        MilatroCall firstB = answer();
        // Waits until both ends hold stats samples before hanging up.
        waitFor(() -> first.statsArr.length() > 0 && firstB.statsArr.length() > 0);
        first.hangup(null);
        // Splitting the stored text on the call id gives three parts when the id occurs twice
        // inside it, once per end. String.valueOf turns a missing value into "null" so split never
        // runs on null.
        waitFor(() -> String.valueOf(PrefsStore.getString("stats")).split(first.getCallId()).length == 3);
        first.hangup(null);
        // Blocks until a no-op submitted after the second hang-up has run on a.executor, before
        // the count is checked again.
        a.executor.submit(() -> null).get();
        assertEquals(3, PrefsStore.getString("stats").split(first.getCallId()).length);

        // From here the stats go to the server, which queues each upload in server.stats.
        MilatroClient.statsUrl = server.statsUrl();
        MilatroCall call = call(false);
        MilatroCall callB = answer();
        waitFor(() -> call.statsArr.length() > 0 && callB.statsArr.length() > 0);
        call.hangup(null);
        // Both ends upload their samples once released.
        List<String> users = new ArrayList<>();
        // Uploads for other calls may also arrive, so only those with this call's id count, until
        // one from each end is seen.
        while (users.size() < 2) {
            JSONObject upload = server.stats.poll(WAIT, SECONDS);
            if (upload.getString("callId").equals(call.getCallId())) {
                assertTrue(upload.getJSONArray("stats").length() > 0);
                users.add(upload.getString("userId"));
            }
        }
        // The two uploads can arrive in either order, so the user ids are sorted before the
        // comparison.
        Collections.sort(users);
        assertEquals(List.of("alice", "bob"), users);
    }

    @Test
    public void noMicrophoneOrNoConnectionGetsTheErrors() throws Exception {
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MilatroCall call = new MilatroCall(a, "alice", "bob");
        call.setCallListener(eventsA);
        // Waits until the listener field is set, so that the permission error is recorded in
        // eventsA.
        waitFor(() -> call.callListener != null);
        Status status = new Status();
        call.makeCall(status);
        assertEquals("-1 Permission is not granted", status.result());
        eventsA.await("-1 Permission is not granted");

        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A client that never connected. Its makeCall error is awaited through the call listener
        // only, and its reply stays in the shared Status unread.
        MilatroCall offline = new MilatroCall(client(null, new Incoming()), "alice", "bob");
        offline.setCallListener(eventsA);
        offline.makeCall(status);
        eventsA.await("-1 MilatroClient has not been connected yet.");
    }
}
