/*
 * The one-to-one calls of the server replacement (tests and example only). A call goes between
 * two users connected to it: CALL_START is answered with the callId and ICE servers and pushed to
 * every device of the called user; descriptions and candidates are relayed to the other side with
 * the sender's deviceId; the callee's statuses (180 ringing, 200 answered, 486/603 busy) and a
 * CALL_STOP (487) are pushed to the other side; call info is relayed; DTMF, hold and transfer are
 * answered; CHECK_EXIST_CALL is answered from the calls it holds.
 */
package milatro.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import unnamed.JsonResponse;
import unnamed.MessageType;

public class Calls {
    /** One call: the caller's device, the called user's devices and the one that answered. */
    public static final class Call {
        public final String callId;
        public final MilatroServer.Session caller;
        public final List<MilatroServer.Session> callees;
        public volatile MilatroServer.Session answered;

        Call(String callId, MilatroServer.Session caller, List<MilatroServer.Session> callees) {
            this.callId = callId;
            this.caller = caller;
            this.callees = callees;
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
     * Calls a user of this server: r 4 when fromNumber is not the caller, r 3 when toNumber is no
     * user (this server reaches no phone numbers).
     */
    private void start(MilatroServer.Session session, JsonResponse request) throws Exception {
        String from = request.getString("fromNumber");
        String to = request.getString("toNumber");
        String custom = request.data.optString("custom");
        List<MilatroServer.Session> callees = new ArrayList<>();
        for (MilatroServer.Session other : server.sessions) {
            if (to.equals(other.userId)) {
                callees.add(other);
            }
        }
        if (!from.equals(session.userId)) {
            session.reply(request, 4, "customDataFromYourServer", custom);
            return;
        }
        if (callees.isEmpty() && !server.users.containsKey(to)) {
            session.reply(request, 3, "customDataFromYourServer", custom);
            return;
        }
        Call call = new Call(UUID.randomUUID().toString(), session, callees);
        calls.put(call.callId, call);
        JsonResponse incoming = new JsonResponse(MessageType.CALL_INCOMING_PUSH);
        incoming.put("callId", call.callId);
        incoming.put("peerToPeerCall", true);
        incoming.put("fromNumber", from);
        incoming.put("toNumber", to);
        incoming.put("video", request.getBoolean("video"));
        incoming.put("fromInternal", true);
        incoming.put("fromAlias", server.users.getOrDefault(from, from));
        incoming.put("toAlias", server.users.getOrDefault(to, to));
        incoming.put("customDataFromYourServer", custom);
        incoming.put("iceServers", server.iceServers);
        for (MilatroServer.Session callee : callees) {
            callee.send(incoming);
        }
        session.reply(request, 0, "callId", call.callId, "peerToPeerCall", true, "toType", "internal",
                "iceServers", server.iceServers, "customDataFromYourServer", custom);
    }

    /** Passes a description or candidate on to the other side; it has no reply. */
    private void relaySignaling(MilatroServer.Session session, JsonResponse request) throws Exception {
        Call call = calls.get(request.data.optString("callId"));
        if (call != null) {
            JsonResponse push = new JsonResponse(MessageType.CALL_SDP_CANDIDATE_PUSH);
            push.put("callId", call.callId);
            push.put("deviceId", deviceIds.get(session));
            push.put("type", request.getString("type"));
            push.put("data", request.data.get("data"));
            sendToOthers(call, session, push);
        }
    }

    /**
     * A status of a called device: r 1 for an unknown call, r 2 once another device has answered.
     * 200 makes the device the answering one; 486, 603 and codes from 400 end the call.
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
        session.reply(request, 0, "callId", call.callId);
    }

    /** Ends the call: the other side gets 487. */
    private void stop(MilatroServer.Session session, JsonResponse request) throws Exception {
        Call call = calls.remove(request.data.optString("callId"));
        if (call != null) {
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
        push.put("deviceId", deviceIds.get(session));
        return push;
    }

    /**
     * Sends to the caller, or from the caller to the device that answered, or to every called
     * device before one has answered.
     */
    private void sendToOthers(Call call, MilatroServer.Session from, JsonResponse push) throws Exception {
        if (from != call.caller) {
            call.caller.send(push);
        } else if (call.answered != null) {
            call.answered.send(push);
        } else {
            for (MilatroServer.Session callee : call.callees) {
                callee.send(push);
            }
        }
    }
}
