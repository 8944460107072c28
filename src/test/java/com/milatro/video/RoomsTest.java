/*
 * Runs video rooms and room calls end to end under Robolectric against an in-process MilatroServer
 * that is started fresh for each test, with up to three clients on loopback. Each user has one
 * Events handler, and every listener that user gets is a dynamic proxy over it. The handler files
 * each callback's arguments in a blocking queue per method name, and tests take them in arrival
 * order with next, which fails after WAIT seconds. Helpers enforce the order the code needs:
 * connect waits for onConnectionConnected, join waits for onConnected, publish waits for the
 * status success and then the track's media, and calling waits for CALLING then RINGING. Some
 * tests build server pushes and run the client's tasks directly on the test thread.
 */
package com.milatro.video;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraManager;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.call.MilatroCall2.SignalingState;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import milatro.server.MilatroServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import unnamed.EndCallTask;
import unnamed.IceCandidateTask;
import unnamed.JsonResponse;
import unnamed.MessageType;
import unnamed.StatusListenerRegistry;

import static org.robolectric.Shadows.shadowOf;

/**
 * Video rooms and room calls, each from the public MilatroVideo, MilatroRoom and MilatroCall2 calls
 * through the server replacement to the app's listeners, with two or three connected clients.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {
    /**
     * Timeout in seconds for each awaited event, so a missing callback fails the test after a
     * minute instead of hanging it.
     */
    static final long WAIT = 60;

    /** Records each call of the listeners it stands for, by method name. */
    static final class Events implements InvocationHandler {
        /**
         * computeIfAbsent on a ConcurrentHashMap is atomic, so the callback thread and the waiting
         * test thread always get the same queue, whichever of them asks first.
         */
        final Map<String, BlockingQueue<Object[]>> calls = new ConcurrentHashMap<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals, hashCode and toString on a proxy are answered by the handler and not
            // recorded. Returning null for hashCode's int would make the proxy throw a
            // NullPointerException on unboxing.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            // The incoming call gets a listener backed by these same queues before the event is
            // filed, so no later signaling change of the callee's call can be missed.
            if (method.getName().equals("onIncomingCall2")) {
                ((MilatroCall2) args[0]).setCallListener(call());
            }
            // Snapshots the track's videoTrack while the callback runs;
            // subscribeUnsubscribeAndUnpublish checks that this snapshot is non-null while the
            // field reads null afterwards.
            if (method.getName().equals("onVideoTrackRemoved")) {
                queue("removedMedia").add(new Object[]{((MilatroVideoTrack) args[1]).videoTrack});
            }
            // LinkedBlockingQueue rejects null elements, so a callback without arguments is filed
            // as an empty array.
            queue(method.getName()).add(args == null ? new Object[0] : args);
            // Every recorded method gets null back, which only works for void or object return
            // types.
            return null;
        }

        BlockingQueue<Object[]> queue(String name) {
            return calls.computeIfAbsent(name, k -> new LinkedBlockingQueue<>());
        }

        /**
         * Takes the oldest unread event of that name, so each call consumes exactly one callback;
         * events of names never awaited just stay queued.
         */
        Object[] next(String name) throws InterruptedException {
            Object[] args = queue(name).poll(WAIT, SECONDS);
            assertNotNull(name, args);
            return args;
        }

        /**
         * Room, call and connection proxies share this handler, so a name used by several
         * listeners, such as onError, goes to one queue, and tests tell the entries apart by where
         * the error sits in the array.
         */
        MilatroRoomListener room() {
            return (MilatroRoomListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MilatroRoomListener.class}, this);
        }

        MilatroCall2.MilatroCallListener call() {
            return (MilatroCall2.MilatroCallListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MilatroCall2.MilatroCallListener.class}, this);
        }

        /** A status listener whose outcome is recorded as "onSuccess" or "onError". */
        StatusListener status() {
            // Files its results under "onSuccess" and "onError" as well; a status error carries
            // the MilatroError at position 0, while listener errors put it elsewhere. For example,
            // in callRoomAndTrackErrors a failed makeCall yields a status entry ([0] is the error)
            // followed by a call-listener entry ([1] is the code).
            return new StatusListener() {
                @Override
                public void onSuccess() {
                    queue("onSuccess").add(new Object[0]);
                }

                @Override
                public void onError(MilatroError error) {
                    queue("onError").add(new Object[]{error});
                }
            };
        }

        /** The next signaling state change: state, reason. */
        void signaling(SignalingState state, String reason) throws InterruptedException {
            // Consumes the oldest state change, so a test must await states in the order they are
            // delivered; the state is at position 1 and the reason at position 2.
            Object[] args = next("onSignalingStateChange");
            assertEquals(state, args[1]);
            assertEquals(reason, args[2]);
        }
    }

    Application app;
    MilatroServer server;
    /**
     * Kept in connection order, so clients.get(0) is the first user connected (alice in these
     * tests), and tearDown can disconnect every client.
     */
    final List<MilatroClient> clients = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives the shadow camera manager one camera with id "0", so track and call code that
        // looks up a camera finds one.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // A new server per test means rooms, tokens, calls and answerTimeout never carry over
        // between tests.
        server = new MilatroServer().start();
    }

    @After
    public void tearDown() throws Exception {
        // Clients are disconnected before the server stops.
        for (MilatroClient client : clients) {
            client.disconnect();
        }
        server.stop();
    }

    /** A client connected as this user, whose connection events go to events. */
    MilatroClient connect(String userId, Events events) throws Exception {
        MilatroClient client = new MilatroClient(app);
        // Connection events go to the same Events, so the caller can wait on onConnectionConnected
        // here, and callRoomAndTrackErrors can later check that onConnectionDisconnected never
        // came.
        client.setConnectionListener((MilatroConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MilatroConnectionListener.class}, events));
        // The only address is the loopback port of this test's server.
        client.setServerAddresses(Collections.singletonList(new SocketAddress("127.0.0.1", server.port(), "127.0.0.1")));
        clients.add(client);
        // The token is minted by the server for this user, and the method returns only after
        // onConnectionConnected.
        client.connect(server.tokens.mint(userId));
        events.next("onConnectionConnected");
        return client;
    }

    /** A room joined by a client, once onConnected has come. */
    MilatroRoom join(MilatroClient client, String token, Events events) throws InterruptedException {
        // connect hands back the room at once; the first argument of onConnected must be that same
        // object.
        MilatroRoom room = MilatroVideo.connect(client, token, events.room());
        assertSame(room, events.next("onConnected")[0]);
        return room;
    }

    MilatroVideoTrack localTrack() {
        // Permissions are granted only here and in calling, so any track creation before them
        // fails, as joinGivesPermissionsMembersAndTracks checks.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return MilatroVideo.createLocalVideoTrack(app, new MilatroVideoTrack.Options(), null);
    }

    /** Publishes a new local track in the room and waits for its media to flow. */
    MilatroVideoTrack publish(MilatroRoom room, Events events) throws InterruptedException {
        MilatroVideoTrack track = localTrack();
        // The listener is set before publishing, so onMediaAvailable cannot fire unobserved.
        track.setListener(new MilatroVideoTrack.Listener() {
            @Override
            public void onMediaAvailable(MilatroVideoTrack t) {
                events.queue("published").add(new Object[]{t});
            }
        });
        room.publish(track, events.status());
        // The publish request's success comes before the track's media, and both are awaited in
        // that order.
        events.next("onSuccess");
        events.next("published");
        return track;
    }

    @Test
    public void joinGivesPermissionsMembersAndTracks() throws Exception {
        Events a = new Events();
        Events b = new Events();
        String token = server.rooms.roomToken("r1");
        MilatroRoom roomA = join(connect("alice", a), token, a);
        MilatroVideoTrack track = publish(roomA, a);

        // Each join gets its own token for the same room id "r1".
        MilatroRoom roomB = join(connect("bob", b), server.rooms.roomToken("r1"), b);

        assertEquals("r1", roomB.getId());
        assertEquals(MilatroRoom.State.CONNECTED, roomB.getState());
        assertEquals("bob", roomB.getLocalParticipant().userId);
        assertTrue(roomB.getLocalParticipant().permissionPublish);
        assertTrue(roomB.getLocalParticipant().permissionSubscribe);
        assertFalse(roomB.getLocalParticipant().permissionControlRoom);
        // Alice is the only other member, so she is at index 0.
        RemoteParticipant alice = roomB.getRemoteParticipants().get(0);
        assertEquals("alice", alice.getId());
        // The track alice published before bob joined is already in her participant's tracks,
        // keyed by the track id, when bob's onConnected arrives.
        MilatroVideoTrack remote = alice.tracks.get(track.getId());
        assertEquals("alice", remote.getUserId());
        assertTrue(remote.audioEnabled() && remote.videoEnabled() && !remote.isLocal());

        // A token the server does not know gives bob's room listener an onError whose
        // MilatroError, at position 1, has code 1.
        MilatroVideo.connect(clients.get(1), "no-such-token", b.room());
        assertEquals(1, ((MilatroError) b.next("onError")[1]).getCode());
    }

    @Test
    public void publishedTrackReachesTheOtherMembers() throws Exception {
        Events a = new Events();
        Events b = new Events();
        MilatroRoom roomA = join(connect("alice", a), server.rooms.roomToken("r1"), a);
        join(connect("bob", b), server.rooms.roomToken("r1"), b);

        // This runs before any permission is granted in this test, so creation returns null and
        // reports code -1 to the status listener.
        assertNull(MilatroVideo.createLocalVideoTrack(app, new MilatroVideoTrack.Options(), a.status()));
        assertEquals(-1, ((MilatroError) a.next("onError")[0]).getCode());
        MilatroVideoTrack track = publish(roomA, a);

        assertEquals("alice", track.getUserId());
        assertEquals("r1", track.roomId);
        // The track added for bob is at position 1 of the callback.
        MilatroVideoTrack added = (MilatroVideoTrack) b.next("onVideoTrackAdded")[1];
        assertEquals(track.getId(), added.getId());
        assertEquals("alice", added.getUserId());
        assertTrue(added.audioEnabled() && added.videoEnabled() && !added.isScreenCapture());
    }

    @Test
    public void subscribeUnsubscribeAndUnpublish() throws Exception {
        Events a = new Events();
        Events b = new Events();
        MilatroRoom roomA = join(connect("alice", a), server.rooms.roomToken("r1"), a);
        MilatroRoom roomB = join(connect("bob", b), server.rooms.roomToken("r1"), b);
        MilatroVideoTrack track = publish(roomA, a);
        MilatroVideoTrack remote = (MilatroVideoTrack) b.next("onVideoTrackAdded")[1];

        // The media listener is set before subscribing, so the "media" event cannot be missed.
        remote.setListener(t -> b.queue("media").add(new Object[]{t}));
        roomB.subscribe(remote, new MilatroVideoTrack.Options(), b.status());
        b.next("onSuccess");
        assertSame(remote, b.next("media")[0]);
        // After subscribing, the room's videoTracksMap holds the remote track under its pcId.
        assertSame(remote, roomB.videoTracksMap.get(remote.pcId));
        roomB.unsubscribe(remote, b.status());
        b.next("onSuccess");

        roomA.unpublish(track, a.status());
        a.next("onSuccess");
        // Unpublishing on alice's side removes the track on bob's side; this is the same track id,
        // and the map left empty shows the subscription is gone too.
        MilatroVideoTrack removed = (MilatroVideoTrack) b.next("onVideoTrackRemoved")[1];
        assertEquals(track.getId(), removed.getId());
        // The track still had its media when onVideoTrackRemoved ran, and the field reads null
        // once next returns.
        assertNotNull(b.next("removedMedia")[0]);
        assertNull(removed.videoTrack);
        assertTrue(roomB.videoTracksMap.isEmpty());
    }

    @Test
    public void membersJoinTalkLeaveAndTheRoomIsDeleted() throws Exception {
        Events a = new Events();
        Events b = new Events();
        Events c = new Events();
        MilatroRoom roomA = join(connect("alice", a), server.rooms.roomToken("r1"), a);
        MilatroRoom roomB = join(connect("bob", b), server.rooms.roomToken("r1"), b);
        // Each member hears of each later joiner, with the participant at position 1.
        assertEquals("bob", ((RemoteParticipant) a.next("onParticipantConnected")[1]).getId());
        MilatroRoom roomC = join(connect("carol", c), server.rooms.roomToken("r1"), c);
        assertEquals("carol", ((RemoteParticipant) a.next("onParticipantConnected")[1]).getId());
        assertEquals("carol", ((RemoteParticipant) b.next("onParticipantConnected")[1]).getId());

        roomC.sendMessage(new JSONObject().put("text", "hi"), c.status());
        c.next("onSuccess");
        // onMessage carries the JSON at position 1 and the sending participant at position 2.
        Object[] message = a.next("onMessage");
        assertEquals("hi", ((JSONObject) message[1]).getString("text"));
        assertEquals("carol", ((RemoteParticipant) message[2]).getId());

        MilatroVideoTrack track = publish(roomB, b);
        // Drains alice's onVideoTrackAdded for bob's track before muting.
        a.next("onVideoTrackAdded");
        // Muting audio reaches alice as a notification whose position 0 is bob, position 1 is the
        // track now reporting audio disabled, and position 2 is AUDIO.
        track.mute(true);
        Object[] notification = a.next("onVideoTrackNotification");
        assertEquals("bob", ((RemoteParticipant) notification[0]).getId());
        assertEquals(MilatroVideoTrack.MediaType.AUDIO, notification[2]);
        assertFalse(((MilatroVideoTrack) notification[1]).audioEnabled());

        roomB.leave(false, b.status());
        b.next("onSuccess");
        // Leaving sends alice the removal of bob's track first, then bob's departure, which leaves
        // carol as her only remote participant.
        assertEquals(track.getId(), ((MilatroVideoTrack) a.next("onVideoTrackRemoved")[1]).getId());
        assertEquals("bob", ((RemoteParticipant) a.next("onParticipantDisconnected")[1]).getId());
        assertEquals(1, roomA.getRemoteParticipants().size());

        // Deleting the room on the server disconnects the members still in it, each getting
        // onDisconnected with its own room.
        server.rooms.delete("r1");
        assertSame(roomA, a.next("onDisconnected")[0]);
        assertSame(roomC, c.next("onDisconnected")[0]);

        // Releasing the room bob had already left still empties its track map, and afterwards the
        // static PeerFactoryHolder.peerConnectionFactory is null.
        MilatroVideo.release(roomB);
        assertTrue(roomB.videoTracksMap.isEmpty());
        assertNull(PeerFactoryHolder.peerConnectionFactory);
    }

    /** Alice makes a video call to Bob, who answers; both see each other's media. */
    MilatroCall2[] answeredCall(Events a, Events b) throws Exception {
        MilatroClient alice = connect("alice", a);
        connect("bob", b);
        MilatroCall2 call = calling(alice, a);
        // Events.invoke has already attached b's call listener to this incoming call.
        MilatroCall2 incoming = (MilatroCall2) b.next("onIncomingCall2")[0];
        incoming.answer(b.status());
        b.next("onSuccess");
        b.signaling(SignalingState.ANSWERED, "Starting");
        a.signaling(SignalingState.ANSWERED, "Starting");
        return new MilatroCall2[]{call, incoming};
    }

    /** Alice calls Bob: the call is calling and ringing. */
    MilatroCall2 calling(MilatroClient alice, Events a) throws Exception {
        // The three-argument constructor takes the client, the caller and the callee.
        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob");
        // Camera and microphone permissions are needed before makeCall; without them
        // callRoomAndTrackErrors gets error -1.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        call.setVideoCall(true);
        call.setCallListener(a.call());
        call.makeCall(a.status());
        a.next("onSuccess");
        // The caller sees CALLING before RINGING.
        a.signaling(SignalingState.CALLING, "Calling");
        a.signaling(SignalingState.RINGING, "Ringing");
        return call;
    }

    @Test
    public void roomCallIsAnsweredAndCarriesMedia() throws Exception {
        Events a = new Events();
        Events b = new Events();
        MilatroCall2[] calls = answeredCall(a, b);

        assertSame(calls[0], a.next("onLocalStream")[0]);
        assertSame(calls[1], b.next("onLocalStream")[0]);
        assertEquals("alice", calls[1].fromNumber);
        assertEquals("bob", calls[1].toNumber);
        assertTrue(calls[1].isVideoCall());
        assertSame(calls[0], a.next("onRemoteStream")[0]);
        assertSame(calls[1], b.next("onRemoteStream")[0]);

        calls[1].mute(true);
        // The callee's mute reaches the caller as the user id, the media type and the new enabled
        // value false.
        Object[] change = a.next("onTrackMediaStateChange");
        assertEquals("bob", change[0]);
        assertEquals(MilatroVideoTrack.MediaType.AUDIO, change[1]);
        assertEquals(false, change[2]);
    }

    @Test
    public void roomCallEnds() throws Exception {
        Events a = new Events();
        Events b = new Events();
        MilatroCall2[] calls = answeredCall(a, b);
        // Call info set on the server reaches both ends, with the JSON at position 1.
        server.rooms.callInfo(calls[0].getCallId(), new JSONObject().put("note", "n"));
        assertEquals("n", ((JSONObject) a.next("onCallInfo")[1]).getString("note"));
        assertEquals("n", ((JSONObject) b.next("onCallInfo")[1]).getString("note"));
        calls[0].hangup(a.status());
        a.next("onSuccess");
        // The caller's hangup ends the callee's side with reason USER_END_CALL.
        b.signaling(SignalingState.ENDED, "USER_END_CALL");

        // Bob declines: busy.
        calling(clients.get(0), a);
        ((MilatroCall2) b.next("onIncomingCall2")[0]).hangup(null);
        // The callee hanging up an unanswered incoming call, with no status listener, gives the
        // caller BUSY with "486 Busy Here".
        a.signaling(SignalingState.BUSY, "486 Busy Here");

        // Alice hangs up before the server's reply: the call is cancelled.
        MilatroCall2 call = new MilatroCall2(clients.get(0), "alice", "bob");
        // No listener is set on this call, so its own signaling changes are not recorded; the
        // hangup is issued before any reply is awaited.
        call.makeCall(null);
        call.hangup(a.status());
        a.next("onSuccess");
        // The caller's own hangup leaves call status 487, and the callee still gets the incoming
        // call before ENDED with "487 Request Terminated".
        assertEquals(487, call.getCallStatus());
        b.next("onIncomingCall2");
        b.signaling(SignalingState.ENDED, "487 Request Terminated");

        // Nobody answers: the call times out on both ends.
        server.rooms.answerTimeout = 500;
        call = calling(clients.get(0), a);
        b.next("onIncomingCall2");
        // Both ends see ENDED with reason NORMAL, and the caller's call status is 487.
        a.signaling(SignalingState.ENDED, "NORMAL");
        b.signaling(SignalingState.ENDED, "NORMAL");
        assertEquals(487, call.getCallStatus());
    }

    @Test
    public void callRoomAndTrackErrors() throws Exception {
        Events a = new Events();
        Events b = new Events();
        MilatroClient alice = connect("alice", a);
        MilatroCall2 call = new MilatroCall2(alice, "alice", "bob");
        call.setCallListener(a.call());
        MilatroVideo.startCallVideo(alice, call);
        // startCallVideo before any permission reports to the call listener, with the message at
        // position 2.
        assertEquals("Permission is not granted", a.next("onError")[2]);
        call.makeCall(a.status());
        // The status listener's entry (error code -1 at position 0) is queued before the call
        // listener's (-1 at position 1).
        assertEquals(-1, ((MilatroError) a.next("onError")[0]).getCode());
        assertEquals(-1, a.next("onError")[1]);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call.makeCall(a.status());
        // With only the microphone allowed, the -1 error no longer comes, and the call fails with
        // 480 on both the status and the call listener.
        assertEquals(480, ((MilatroError) a.next("onError")[0]).getCode());
        assertEquals(480, a.next("onError")[1]);

        MilatroRoom room = join(alice, server.rooms.roomToken("r1"), a);
        JsonResponse candidate = new JsonResponse(MessageType.VIDEO_TRACK_REMOTE_CANDIDATE);
        candidate.put("roomId", "r1");
        candidate.put("localTrackId", "no-such-track");
        candidate.put("data", new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "c").toString());
        // A remote candidate for a track id the room does not know is run directly; it must not
        // throw.
        new IceCandidateTask(candidate, alice).run();
        MilatroVideoTrack missing = new MilatroVideoTrack();
        missing.serverTrackId = "no-such-track";
        // A track whose serverTrackId the room does not know gives code 1 to b's status listener
        // even though the room is alice's.
        room.subscribe(missing, null, b.status());
        assertEquals(1, ((MilatroError) b.next("onError")[0]).getCode());

        // Each unknown track, room or call is answered with error 1 on a connection that stays.
        MilatroVideoTrack track = publish(room, a);
        room.unpublish(track, a.status());
        a.next("onSuccess");
        // After unpublishing, the track is no longer in the room.
        track.enableVideo(false);
        // Registers b's status listener under the next request id, which the mute below takes
        // since enableVideo has already run; that routes mute's error reply to b.
        StatusListenerRegistry.listeners.put(StatusListenerRegistry.lastRequestId + 1, b.status());
        track.mute(true);
        assertEquals("The track is not in the room", ((MilatroError) b.next("onError")[0]).getMessage());
        // Together with the four calls after it, this makes five requests that each answer b with
        // code 1: unpublish, unsubscribe, hangup of an unknown call, subscribe after the room is
        // deleted, and sendMessage after the room is deleted.
        room.unpublish(track, b.status());
        room.unsubscribe(missing, b.status());
        new MilatroCall2(alice, "no-such-call", "alice", "bob").hangup(b.status());
        server.rooms.delete("r1");
        room.subscribe(missing, null, b.status());
        room.sendMessage(new JSONObject(), b.status());
        for (int i = 0; i < 5; i++) {
            assertEquals(1, ((MilatroError) b.next("onError")[0]).getCode());
        }
        // None of these errors closed alice's connection.
        assertTrue(a.queue("onConnectionDisconnected").isEmpty());
    }

    @Test
    public void endCallPushMapsEachCause() throws Exception {
        // The client never connects; the end-call task is fed pushes directly.
        MilatroClient client = new MilatroClient(app);
        Events events = new Events();
        List<String> causes = new ArrayList<>();
        for (MilatroCall2.EndCallCause cause : MilatroCall2.EndCallCause.values()) {
            causes.add(cause.getValue());
        }
        causes.add("UNKNOWN");
        // Besides every EndCallCause value, an unknown string and null are pushed.
        causes.add(null);
        for (String cause : causes) {
            // The call id is built from the cause, so null gives "call-null".
            MilatroCall2 call = new MilatroCall2(client, "call-" + cause, "alice", "bob");
            call.setCallListener(events.call());
            endCall(client, call.getCallId(), cause);
            // The reason is the cause as sent, "UNKNOWN" included; only null becomes "NORMAL".
            // After the push the call is ENDED and gone from client.roomCalls.
            events.signaling(SignalingState.ENDED, cause == null ? "NORMAL" : cause);
            assertEquals(SignalingState.ENDED, call.getState());
            assertNull(client.roomCalls.get(call.getCallId()));
        }
        MilatroCall2 busy = new MilatroCall2(client, "busy", "alice", "bob");
        busy.setCallListener(events.call());
        // A call already in BUSY is removed by the push, but no signaling change is reported; the
        // loop above consumed all earlier changes, so the empty queue proves that.
        busy.signalingState = SignalingState.BUSY;
        endCall(client, "busy", "NORMAL");
        assertNull(client.roomCalls.get("busy"));
        assertTrue(events.queue("onSignalingStateChange").isEmpty());
    }

    static void endCall(MilatroClient client, String callId, String cause) {
        JsonResponse push = new JsonResponse(MessageType.VIDEO_ROOM_CALL_ENDED);
        push.put("callId", callId);
        push.put("endCallCause", cause);
        // The task runs on the test thread, so its callbacks are queued before endCall returns.
        new EndCallTask(push, client).run();
    }
}
