/*
 * The video rooms and room calls of the server replacement (tests and example only): rooms with
 * their members and tracks, entered with room tokens that this replacement mints, an SDP answer
 * and a loopback candidate for each track's offer, the room events pushed to the other members,
 * and room calls between two users with their incoming, signaling, timeout and end-call pushes.
 */
package milatro.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.JsonResponse;
import unnamed.MessageType;

public class Rooms {
    /** A published track. */
    static final class Track {
        final String serverId;
        final MilatroServer.Session owner;
        boolean audio;
        boolean video;
        final boolean screen;
        final List<MilatroServer.Session> subscribers = new ArrayList<>();

        Track(String serverId, MilatroServer.Session owner, boolean audio, boolean video, boolean screen) {
            this.serverId = serverId;
            this.owner = owner;
            this.audio = audio;
            this.video = video;
            this.screen = screen;
        }

        JSONObject toJson() throws Exception {
            return new JSONObject().put("serverId", serverId).put("audio", audio).put("video", video)
                    .put("screen", screen).put("userPublish", owner.userId);
        }
    }

    /** A room: its connected members and their tracks by server id. */
    static final class Room {
        final String id;
        final List<MilatroServer.Session> members = new ArrayList<>();
        final Map<String, Track> tracks = new LinkedHashMap<>();

        Room(String id) {
            this.id = id;
        }
    }

    /** A room call between a caller's session and a callee. */
    static final class Call {
        final String id;
        final MilatroServer.Session caller;
        final String callee;
        final Room room;
        boolean answered;
        TimerTask timeout;

        Call(String id, MilatroServer.Session caller, String callee, Room room) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.room = room;
        }
    }

    private final MilatroServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Timer timer = new Timer("server-rooms", true);
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    /** The room id that each minted room token enters. */
    public final Map<String, String> roomTokens = new LinkedHashMap<>();
    public final Map<String, Call> calls = new LinkedHashMap<>();
    /** How long a room call rings before the timeout push, in milliseconds. */
    public long answerTimeout = 60000;

    public Rooms(MilatroServer server) {
        this.server = server;
        handle(MessageType.VIDEO_ENDPOINT_JOIN_ROOM, this::join);
        handle(MessageType.VIDEO_PUBLISH_TRACK, this::publish);
        handle(MessageType.VIDEO_TRACK_OFFER, this::offer);
        handle(MessageType.VIDEO_TRACK_CANDIDATE, (session, request) -> { });
        handle(MessageType.VIDEO_SUBSCRIBE_TRACK, (session, request) -> {
            Track track = track(request, "subscribeTrackId");
            if (found(session, request, track, "message", "The track is not in the room")) {
                track.subscribers.add(session);
                session.reply(request, 0, "serverTrackId", track.serverId, "serverPcId", "pc-" + ids.incrementAndGet(),
                        "roomId", request.getString("roomId"));
            }
        });
        handle(MessageType.VIDEO_UNSUBSCRIBE_TRACK, (session, request) -> {
            Track track = track(request, "serverTrackId");
            if (found(session, request, track != null && track.subscribers.remove(session) ? track : null, "message",
                    "The track is not subscribed")) {
                session.reply(request, 0);
            }
        });
        handle(MessageType.VIDEO_UNPUBLISH_TRACK, (session, request) -> {
            Track track = track(request, "serverTrackId");
            if (found(session, request, track, "message", "The track is not in the room")) {
                removeTrack(room(request), track);
                session.reply(request, 0);
            }
        });
        handle(MessageType.VIDEO_TRACK_MEDIA_STATE, (session, request) -> {
            Room room = room(request);
            Track track = track(request, "serverTrackId");
            if (found(session, request, track, "msg", "The track is not in the room")) {
                track.audio = request.getBoolean("audio");
                track.video = request.getBoolean("video");
                session.reply(request, 0, "roomId", room.id);
                push(room, session, MessageType.VIDEO_ROOM_TRACK_MEDIA_STATE, "roomId", room.id,
                        "serverTrackId", track.serverId, "audio", track.audio, "video", track.video);
            }
        });
        handle(MessageType.VIDEO_ROOM_SEND_MSG, (session, request) -> {
            Room room = room(request);
            if (found(session, request, room, "message", "The room is not found")) {
                session.reply(request, 0);
                push(room, session, MessageType.VIDEO_ROOM_MESSAGE, "roomId", room.id, "userId", session.userId,
                        "msg", request.getValue("msg"));
            }
        });
        handle(MessageType.VIDEO_LEFT_ROOM, (session, request) -> {
            leave(room(request), session);
            session.reply(request, 0);
        });
        handle(MessageType.VIDEO_ROOM_MAKE_CALL, this::makeCall);
        handle(MessageType.VIDEO_ROOM_ANSWER_CALL, (session, request) -> {
            Call call = calls.get(request.getString("callId"));
            session.reply(request, call == null ? 1 : 0);
            if (call != null && !call.answered) {
                call.answered = true;
                call.timeout.cancel();
                signal(call, 200);
            }
        });
        handle(MessageType.VIDEO_ROOM_END_CALL, (session, request) -> {
            Call call = calls.remove(request.getString("callId"));
            if (found(session, request, call, "message", "The call is not found")) {
                session.reply(request, 0);
                call.timeout.cancel();
                if (session == call.caller) {
                    pushTo(call.callee, MessageType.VIDEO_ROOM_CALL_ENDED, "callId", call.id,
                            "endCallCause", call.answered ? "USER_END_CALL" : "487 Request Terminated");
                } else if (call.answered) {
                    call.caller.send(message(MessageType.VIDEO_ROOM_CALL_ENDED, "callId", call.id, "endCallCause", "USER_END_CALL"));
                } else {
                    signal(call, 486);
                }
            }
        });
    }

    /** Registers a handler that runs under this object's lock, as the rooms are shared. */
    private void handle(short type, MilatroServer.Handler handler) {
        server.handlers.put(type, (session, request) -> {
            synchronized (this) {
                handler.handle(session, request);
            }
        });
    }

    /** Creates the room when it is new and mints a token that enters it. */
    public synchronized String roomToken(String roomId) {
        rooms.computeIfAbsent(roomId, Room::new);
        String token = "room-token-" + ids.incrementAndGet();
        roomTokens.put(token, roomId);
        return token;
    }

    /** Deletes a room: each member is told that it left with the reason ROOM_DELETED. */
    public synchronized void delete(String roomId) throws Exception {
        Room room = rooms.remove(roomId);
        for (MilatroServer.Session member : room.members) {
            member.send(message(MessageType.VIDEO_ROOM_USER_LEFT, "roomId", roomId, "reason", "ROOM_DELETED",
                    "user", new JSONObject().put("userId", member.userId)));
        }
    }

    /** Pushes call info to both parties of a room call. */
    public synchronized void callInfo(String callId, JSONObject info) throws Exception {
        Call call = calls.get(callId);
        call.caller.send(message(MessageType.CALL_INFO_RECEIVED, "callId", callId, "info", info));
        pushTo(call.callee, MessageType.CALL_INFO_RECEIVED, "callId", callId, "info", info);
    }

    private Room room(JsonResponse request) throws Exception {
        return rooms.get(request.getString("roomId"));
    }

    /** The track of the request's room under this key, null when the room or the track is unknown. */
    private Track track(JsonResponse request, String key) throws Exception {
        Room room = room(request);
        return room == null ? null : room.tracks.get(request.getStringOrDefault(key, ""));
    }

    /** Whether the room, track or call was found; when not, replies error 1 with this text under the key. */
    private static boolean found(MilatroServer.Session session, JsonResponse request, Object found, String key, String text)
            throws IOException {
        if (found == null) {
            session.reply(request, 1, key, text);
        }
        return found != null;
    }

    private void join(MilatroServer.Session session, JsonResponse request) throws Exception {
        String roomId = roomTokens.get(request.getString("roomToken"));
        Room room = roomId == null ? null : rooms.get(roomId);
        if (room == null) {
            session.reply(request, 1, "message", "The room token is invalid");
            return;
        }
        JSONArray users = new JSONArray();
        for (MilatroServer.Session member : room.members) {
            users.put(new JSONObject().put("userId", member.userId));
        }
        JSONArray tracks = new JSONArray();
        for (Track track : room.tracks.values()) {
            tracks.put(track.toJson());
        }
        session.reply(request, 0, "roomId", room.id, "permissionControlRoom", false, "permissionPublish", true,
                "permissionSubscribe", true, "record", false, "users", users, "tracks", tracks);
        push(room, session, MessageType.VIDEO_ROOM_USER_JOINED, "roomId", room.id,
                "user", new JSONObject().put("userId", session.userId));
        room.members.add(session);
    }

    private void publish(MilatroServer.Session session, JsonResponse request) throws Exception {
        Room room = room(request);
        if (room == null || !room.members.contains(session)) {
            session.reply(request, 1, "message", "Not in the room");
            return;
        }
        Track track = new Track("track-" + ids.incrementAndGet(), session, request.getBoolean("audio"),
                request.getBoolean("video"), request.getBoolean("screen"));
        room.tracks.put(track.serverId, track);
        session.reply(request, 0, "serverTrackId", track.serverId, "roomId", room.id, "serverPcId", "pc-" + ids.incrementAndGet());
        push(room, session, MessageType.VIDEO_ROOM_TRACK_ADDED, "roomId", room.id, "track", track.toJson());
    }

    /**
     * Answers a track's offer: each media section of the offer with its direction turned round,
     * and where the server sends (a subscription) a track of its own in the section; then a
     * loopback host candidate for the first media section.
     */
    private void offer(MilatroServer.Session session, JsonResponse request) throws Exception {
        String serverPcId = request.getString("serverPeerConnectionId");
        StringBuilder answer = new StringBuilder();
        String mid = null;
        String section = null;
        for (String line : ((JSONObject) request.getValue("data")).getString("sdp").split("\r?\n")) {
            if (line.startsWith("a=mid:")) {
                section = line.substring(6);
                mid = mid == null ? section : mid;
            }
            if (line.equals("a=recvonly")) {
                answer.append("a=sendonly\r\na=msid:").append(serverPcId).append(' ').append(serverPcId).append('-')
                        .append(section).append("\r\n");
            } else if (!line.startsWith("a=msid:")) {
                answer.append(line.equals("a=sendonly") ? "a=recvonly" : line).append("\r\n");
            }
        }
        session.reply(request, 0, "roomId", request.getString("roomId"), "localTrackId", request.getString("localTrackId"),
                "serverPeerConnectionId", serverPcId, "data", new JSONObject().put("type", "answer").put("sdp", answer.toString()));
        JSONObject candidate = new JSONObject().put("sdpMid", mid).put("sdpMLineIndex", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 " + server.port() + " typ host");
        session.send(message(MessageType.VIDEO_TRACK_REMOTE_CANDIDATE, "roomId", request.getString("roomId"),
                "localTrackId", request.getString("localTrackId"), "data", candidate.toString()));
    }

    private void removeTrack(Room room, Track track) throws Exception {
        room.tracks.remove(track.serverId);
        push(room, track.owner, MessageType.VIDEO_ROOM_TRACK_REMOVED, "roomId", room.id,
                "track", new JSONObject().put("serverId", track.serverId));
    }

    private void leave(Room room, MilatroServer.Session session) throws Exception {
        if (room == null || !room.members.remove(session)) {
            return;
        }
        for (Track track : new ArrayList<>(room.tracks.values())) {
            if (track.owner == session) {
                removeTrack(room, track);
            }
        }
        push(room, session, MessageType.VIDEO_ROOM_USER_LEFT, "roomId", room.id,
                "user", new JSONObject().put("userId", session.userId));
    }

    /**
     * Starts a room call to a connected user: the caller gets the call id and a token of the call's
     * room, the callee the incoming push with its own token, and the caller 180 once it rings.
     */
    private void makeCall(MilatroServer.Session session, JsonResponse request) throws Exception {
        String callee = request.getString("toNumber");
        if (sessionsOf(callee).isEmpty()) {
            session.reply(request, 480, "message", "480 Temporarily Unavailable");
            return;
        }
        Room room = new Room("room-" + ids.incrementAndGet());
        rooms.put(room.id, room);
        Call call = new Call("call-" + ids.incrementAndGet(), session, callee, room);
        calls.put(call.id, call);
        session.reply(request, 0, "callId", call.id, "roomId", room.id, "roomToken", roomToken(room.id));
        pushTo(callee, MessageType.VIDEO_ROOM_INCOMING_CALL, "callId", call.id, "fromNumber", request.getString("fromNumber"),
                "toNumber", callee, "video", request.getBoolean("video"), "fromAlias", server.users.getOrDefault(session.userId, ""),
                "toAlias", server.users.getOrDefault(callee, ""), "roomId", room.id, "roomToken", roomToken(room.id));
        signal(call, 180);
        call.timeout = new TimerTask() {
            @Override
            public void run() {
                synchronized (Rooms.this) {
                    try {
                        if (calls.remove(call.id) != null) {
                            call.caller.send(message(MessageType.VIDEO_ROOM_CALL_TIMEOUT, "roomId", room.id, "callId", call.id));
                            pushTo(callee, MessageType.VIDEO_ROOM_CALL_TIMEOUT, "roomId", room.id, "callId", call.id);
                        }
                    } catch (Exception e) {
                        // The caller has gone.
                    }
                }
            }
        };
        timer.schedule(call.timeout, answerTimeout);
    }

    private void signal(Call call, int code) throws IOException {
        call.caller.send(message(MessageType.VIDEO_ROOM_CALL_SIGNALING, "callId", call.id, "code", code));
    }

    private List<MilatroServer.Session> sessionsOf(String userId) {
        List<MilatroServer.Session> found = new ArrayList<>();
        for (MilatroServer.Session session : server.sessions) {
            if (userId.equals(session.userId) && !session.socket.isClosed()) {
                found.add(session);
            }
        }
        return found;
    }

    private void pushTo(String userId, short type, Object... keysAndValues) throws IOException {
        for (MilatroServer.Session session : sessionsOf(userId)) {
            session.send(message(type, keysAndValues));
        }
    }

    /** Pushes to every connected member of the room but the one whose request caused it. */
    private void push(Room room, MilatroServer.Session except, short type, Object... keysAndValues) throws IOException {
        for (MilatroServer.Session member : room.members) {
            if (member != except && !member.socket.isClosed()) {
                member.send(message(type, keysAndValues));
            }
        }
    }

    private static JsonResponse message(short type, Object... keysAndValues) {
        JsonResponse message = new JsonResponse(type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return message;
    }
}
