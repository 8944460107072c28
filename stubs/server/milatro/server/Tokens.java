/*
 * Access tokens of the server replacement (tests and example only): HS256 JWTs with a userId
 * claim, minted and checked against the replacement's own secret. A refused token gets the code
 * that the SDK's ClientConnector knows for it.
 */
package milatro.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Tokens {
    /** The outcome of a check: code 0 and the user, or the code of the refusal. */
    public static final class Result {
        public final int code;
        public final String userId;

        Result(int code, String userId) {
            this.code = code;
            this.userId = userId;
        }
    }

    private final String secret;

    public Tokens(String secret) {
        this.secret = secret;
    }

    /** A token for the user that expires in an hour. */
    public String mint(String userId) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userId);
            payload.put("exp", System.currentTimeMillis() / 1000 + 3600);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return mint("HS256", payload);
    }

    /** A token with this header algorithm and payload, signed (HMAC-SHA256) with the secret. */
    public String mint(String alg, JSONObject payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = "{\"alg\":\"" + alg + "\",\"typ\":\"JWT\"}";
        String signed = encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + encoder.encodeToString(sign(signed));
    }

    /**
     * Checks a token: 1 missing, 3 not a JWT, 4 not HS256, 10 bad signature, 6 expired, 7 no
     * userId claim.
     */
    public Result check(String token) {
        if (token == null || token.isEmpty()) {
            return new Result(1, null);
        }
        String[] parts = token.split("\\.");
        JSONObject header;
        JSONObject payload;
        byte[] signature;
        try {
            Base64.Decoder decoder = Base64.getUrlDecoder();
            header = new JSONObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
            payload = new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
            signature = decoder.decode(parts[2]);
        } catch (Exception e) {
            return new Result(3, null);
        }
        if (parts.length != 3) {
            return new Result(3, null);
        }
        if (!"HS256".equals(header.optString("alg"))) {
            return new Result(4, null);
        }
        if (!MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), signature)) {
            return new Result(10, null);
        }
        if (payload.has("exp") && payload.optLong("exp") < System.currentTimeMillis() / 1000) {
            return new Result(6, null);
        }
        String userId = payload.optString("userId");
        return userId.isEmpty() ? new Result(7, null) : new Result(0, userId);
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
