/*
 * The one-to-one calls of the server replacement (tests and example only). A call goes between
 * two users connected to it: CALL_START is answered with the callId and ICE servers and pushed to
 * every device of the called user; descriptions and candidates are relayed to the other side with
 * the sender's deviceId; the callee's statuses (180 ringing, 200 answered, 486/603 busy) and a
 * CALL_STOP (487) are pushed to the other side, an answer or a rejection also to the called user's
 * other devices (a called device's CALL_STOP before an answer ends only its part while others
 * are called); call info is relayed; DTMF, hold and transfer are answered; CHECK_EXIST_CALL is
 * answered from the calls it holds. It also stands in for the phone network: a call to a phone
 * number (digits, an optional leading +) that is no user is external, and this server plays the
 * far phone, answering the offer with a description of its own, then 183 and 200; callFromPhone
 * places a call from a phone number to a user (fromInternal false) with the phone's offer.
 */
package milatro.server;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import unnamed.JsonResponse;
import unnamed.MessageType;

public class Calls {
    /**
     * One call: the caller's device (null for a phone), the called user's devices, the one that
     * answered, and the phone number this server plays (null between two users).
     */
    public static final class Call {
        public final String callId;
        public final MilatroServer.Session caller;
        public final List<MilatroServer.Session> callees;
        public final String phone;
        public volatile MilatroServer.Session answered;

        Call(String callId, MilatroServer.Session caller, List<MilatroServer.Session> callees, String phone) {
            this.callId = callId;
            this.caller = caller;
            this.callees = callees;
            this.phone = phone;
        }
    }

    /** The calls going on, by callId; a call leaves when it ends. */
    public final Map<String, Call> calls = new ConcurrentHashMap<>();
    /** The deviceId each connection gave with AUTHEN. */
    private final Map<MilatroServer.Session, String> deviceIds = new ConcurrentHashMap<>();
    private final MilatroServer server;

    public Calls(MilatroServer server) {
        this.server = server;
        MilatroServer.Handler authen = server.handlers.get(MessageType.AUTHEN);
        server.handlers.put(MessageType.AUTHEN, (session, request) -> {
            deviceIds.put(session, request.data.optString("deviceId"));
            authen.handle(session, request);
        });
        server.handlers.put(MessageType.CALL_START, this::start);
        server.handlers.put(MessageType.CALL_SDP_CANDIDATE, this::relaySignaling);
        server.handlers.put(MessageType.CALL_STATUS, this::status);
        server.handlers.put(MessageType.CALL_STOP, this::stop);
        server.handlers.put(MessageType.CALL_INFO, this::info);
        server.handlers.put(MessageType.CALL_DTMF, this::answerRequest);
        server.handlers.put(MessageType.HOLD, this::answerRequest);
        server.handlers.put(MessageType.TRANSFER_CALL, this::answerRequest);
        server.handlers.put(MessageType.CHECK_EXIST_CALL, (session, request) ->
                session.reply(request, 0, "exist", calls.containsKey(request.data.optString("callId"))));
    }

    /**
     * Calls a user of this server, or a phone number that is no user (external, not peer to
     * peer): r 4 when fromNumber is not the caller, r 3 when toNumber is neither.
     */
    private void start(MilatroServer.Session session, JsonResponse request) throws Exception {
        String from = request.getString("fromNumber");
        String to = request.getString("toNumber");
        String custom = request.data.optString("custom");
        List<MilatroServer.Session> callees = devices(to);
        boolean external = callees.isEmpty() && !server.users.containsKey(to);
        if (!from.equals(session.userId)) {
            session.reply(request, 4, "customDataFromYourServer", custom);
            return;
        }
        if (external && !to.matches("\\+?[0-9]+")) {
            session.reply(request, 3, "customDataFromYourServer", custom);
            return;
        }
        Call call = new Call(UUID.randomUUID().toString(), session, callees, external ? to : null);
        calls.put(call.callId, call);
        ring(call, from, to, request.getBoolean("video"), custom);
        session.reply(request, 0, "callId", call.callId, "peerToPeerCall", !external, "toType",
                external ? "external" : "internal", "iceServers", server.iceServers, "customDataFromYourServer", custom);
    }

    /**
     * Places a call from the phone number to the user's devices, played by this server: the
     * incoming call (fromInternal false) and the phone's offer, one audio section with its track.
     * The app's answer is taken by the phone. Returns the callId.
     */
    public String callFromPhone(String from, String to) throws Exception {
        Call call = new Call(UUID.randomUUID().toString(), null, devices(to), from);
        calls.put(call.callId, call);
        ring(call, from, to, false, "");
        String offer = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE audio\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendrecv\r\n"
                + "a=rtpmap:111 opus/48000/2\r\na=msid:" + from + " " + from + "-audio\r\n";
        for (MilatroServer.Session callee : call.callees) {
            callee.send(signalingPush(call, null, "sdp", new JSONObject().put("type", "offer").put("sdp", offer)));
        }
        return call.callId;
    }

    private List<MilatroServer.Session> devices(String userId) {
        List<MilatroServer.Session> devices = new CopyOnWriteArrayList<>();
        for (MilatroServer.Session other : server.sessions) {
            if (userId.equals(other.userId)) {
                devices.add(other);
            }
        }
        return devices;
    }

    /** Pushes the incoming call to every called device. */
    private void ring(Call call, String from, String to, boolean video, String custom) throws Exception {
        JsonResponse incoming = new JsonResponse(MessageType.CALL_INCOMING_PUSH);
        incoming.put("callId", call.callId);
        incoming.put("peerToPeerCall", call.phone == null);
        incoming.put("fromNumber", from);
        incoming.put("toNumber", to);
        incoming.put("video", video);
        incoming.put("fromInternal", call.caller != null);
        incoming.put("fromAlias", server.users.getOrDefault(from, from));
        incoming.put("toAlias", server.users.getOrDefault(to, to));
        incoming.put("customDataFromYourServer", custom);
        incoming.put("iceServers", server.iceServers);
        for (MilatroServer.Session callee : call.callees) {
            callee.send(incoming);
        }
    }

    /**
     * Passes a description or candidate on to the other side; it has no reply. The phone called
     * by an app answers the offer: each section of the offer with the phone's own track in place
     * of the app's; then it sends 183 (session progress) and 200.
     */
    private void relaySignaling(MilatroServer.Session session, JsonResponse request) throws Exception {
        Call call = calls.get(request.data.optString("callId"));
        JSONObject data = request.data.optJSONObject("data");
        if (call != null && call.phone != null && session == call.caller) {
            if ("offer".equals(data.optString("type"))) {
                StringBuilder answer = new StringBuilder();
                String mid = null;
                for (String line : data.getString("sdp").split("\r?\n")) {
                    mid = line.startsWith("a=mid:") ? line.substring(6) : mid;
                    answer.append(line.startsWith("a=msid:") ? "a=msid:" + call.phone + " " + call.phone + "-" + mid : line)
                            .append("\r\n");
                }
                JSONObject description = new JSONObject().put("type", "answer").put("sdp", answer.toString());
                session.send(signalingPush(call, null, "sdp", description));
                session.send(statusPush(call, null, 183));
                session.send(statusPush(call, null, 200));
            }
        } else if (call != null) {
            sendToOthers(call, session, signalingPush(call, session, request.getString("type"), data));
        }
    }

    private JsonResponse signalingPush(Call call, MilatroServer.Session session, String type, JSONObject data) {
        JsonResponse push = new JsonResponse(MessageType.CALL_SDP_CANDIDATE_PUSH);
        push.put("callId", call.callId);
        push.put("deviceId", session == null ? call.phone : deviceIds.get(session));
        push.put("type", type);
        push.put("data", data);
        return push;
    }

    /**
     * A status of a called device: r 1 for an unknown call, r 2 once another device has answered.
     * 200 makes the device the answering one; 486, 603 and codes from 400 end the call. An answer
     * or a rejection also goes to the called user's other devices.
     */
    private void status(MilatroServer.Session session, JsonResponse request) throws Exception {
        Call call = calls.get(request.data.optString("callId"));
        int code = request.getInt("code");
        if (call == null || call.answered != null && call.answered != session) {
            session.reply(request, call == null ? 1 : 2, "callId", request.data.optString("callId"));
            return;
        }
        if (code == 200) {
            call.answered = session;
        } else if (code >= 400) {
            calls.remove(call.callId);
        }
        sendToOthers(call, session, statusPush(call, session, code));
        for (MilatroServer.Session other : call.callees) {
            if (other != session && (code == 200 || code == 486 || code == 603)) {
                other.send(statusPush(call, session, code));
            }
        }
        session.reply(request, 0, "callId", call.callId);
    }

    /**
     * Ends the call: the other side gets 487. A called device that did not answer ends only its
     * own part while other called devices are left.
     */
    private void stop(MilatroServer.Session session, JsonResponse request) throws Exception {
        Call call = calls.get(request.data.optString("callId"));
        if (call != null && session != call.caller && session != call.answered && call.callees.size() > 1) {
            call.callees.remove(session);
        } else if (call != null) {
            calls.remove(call.callId);
            sendToOthers(call, session, statusPush(call, session, 487));
        }
        session.reply(request, call == null ? 1 : 0, "callId", request.data.optString("callId"));
    }

    /** Relays the info to the other side as CALL_INFO_RECEIVED. */
    private void info(MilatroServer.Session session, JsonResponse request) throws Exception {
        Call call = calls.get(request.data.optString("callId"));
        if (call != null) {
            JsonResponse push = new JsonResponse(MessageType.CALL_INFO_RECEIVED);
            push.put("callId", call.callId);
            push.put("info", request.data.get("info"));
            sendToOthers(call, session, push);
        }
        answerRequest(session, request);
    }

    /** Answers a request about a call: r 0 when the server has the call, else r 1. */
    private void answerRequest(MilatroServer.Session session, JsonResponse request) throws Exception {
        String callId = request.data.optString("callId");
        session.reply(request, calls.containsKey(callId) ? 0 : 1, "callId", callId);
    }

    private JsonResponse statusPush(Call call, MilatroServer.Session session, int code) {
        JsonResponse push = new JsonResponse(MessageType.CALL_STATUS_PUSH);
        push.put("callId", call.callId);
        push.put("code", code);
        push.put("deviceId", session == null ? call.phone : deviceIds.get(session));
        return push;
    }

    /**
     * Sends to the caller, or from the caller to the device that answered, or to every called
     * device before one has answered.
     */
    private void sendToOthers(Call call, MilatroServer.Session from, JsonResponse push) throws Exception {
        if (from != call.caller) {
            if (call.caller != null) {
                call.caller.send(push);
            }
        } else if (call.answered != null) {
            call.answered.send(push);
        } else {
            for (MilatroServer.Session callee : call.callees) {
                callee.send(push);
            }
        }
    }
}
