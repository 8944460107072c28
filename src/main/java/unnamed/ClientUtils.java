package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.milatro.MilatroClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Posts stats samples of a call to MilatroClient.statsUrl, on a thread of its own. Once the
     * server accepts them, the call's entry is dropped from the stats stored under "stats", so they
     * are not sent again after the next connection.
     */
    public static void sendStats(final Context context, final String userId, final String callId, final String sdkVersion,
                                 final JSONArray stats) {
        final String statsUrl = MilatroClient.statsUrl;
        if (isEmpty(statsUrl)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("userId", userId);
                    body.put("callId", callId);
                    body.put("sdkVersion", sdkVersion);
                    body.put("stats", stats);
                    HttpURLConnection connection = (HttpURLConnection) new URL(statsUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    if (code >= 200 && code < 300) {
                        removeStoredStats(context, callId);
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static synchronized void removeStoredStats(Context context, String callId) throws JSONException {
        PrefsStore.getInstance(context);
        String stored = PrefsStore.getString("stats");
        if (isEmpty(stored)) {
            return;
        }
        JSONArray storedStats = new JSONArray(stored);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < storedStats.length(); i++) {
            JSONObject entry = storedStats.getJSONObject(i);
            if (!entry.has(callId)) {
                kept.put(entry);
            }
        }
        PrefsStore.editor.putString("stats", kept.toString());
        PrefsStore.editor.commit();
    }
}
