/*
 * Carries one protocol message in either direction. Outgoing messages fill data lazily through
 * put. Incoming ones get content and length from ReconnectState.handleData and are decoded by
 * parse. The getters do not call parse, so on a received message parse must run before any of
 * them.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One protocol message: a short message type and a JSON body. A message to send is built with put;
 * a received one holds the frame's bytes in content until parse decodes them into data.
 */
public final class JsonResponse {
    /**
     * The two bytes that start every frame.
     */
    public static final byte[] MAGIC = {0x4D, 0x4C};

    public short messageType;
    public JSONObject data;
    public byte[] content;
    public int length;

    public JsonResponse(short messageType) {
        this.messageType = messageType;
    }

    public final void put(String key, Object value) {
        // The object is created on the first put, so a message with no put keeps a null data and
        // toString shows "null".
        if (data == null) {
            data = new JSONObject();
        }
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the received bytes once; a body that is not JSON leaves an empty object.
     */
    public final void parse() {
        // Already holding data means the message was built with put or parsed before, so it is
        // never overwritten.
        if (data != null) {
            return;
        }
        try {
            // Only the first length bytes are decoded, as UTF-8.
            data = content == null ? new JSONObject() : new JSONObject(new String(content, 0, length, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            data = new JSONObject();
        }
    }

    public final int getInt(String key) throws JSONException {
        return data.getInt(key);
    }

    public final long getLong(String key) throws JSONException {
        return data.getLong(key);
    }

    public final String getString(String key) throws JSONException {
        return data.getString(key);
    }

    public final boolean getBoolean(String key) throws JSONException {
        return data.getBoolean(key);
    }

    /**
     * getValue and getJSONArray return null for a missing key, while getInt, getLong, getString
     * and getBoolean throw JSONException.
     */
    public final Object getValue(String key) throws JSONException {
        return data.opt(key);
    }

    public final JSONArray getJSONArray(String key) throws JSONException {
        return data.optJSONArray(key);
    }

    public final int getIntOrDefault(String key, Integer defaultValue) {
        return data.optInt(key, defaultValue);
    }

    public final String getStringOrDefault(String key, String defaultValue) {
        // has is checked first because optString would turn a missing key into an empty string
        // instead of the default.
        return data.has(key) ? data.optString(key) : defaultValue;
    }

    public final String optString(String key) {
        return data.optString(key);
    }

    public final boolean optBoolean(String key) {
        return data.optBoolean(key);
    }

    @Override
    public final String toString() {
        return messageType + " " + data;
    }
}
