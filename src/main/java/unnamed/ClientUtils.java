/*
 * Holds small Android helpers and the stats upload. sendStats builds a JSON body from its
 * arguments and posts it on one background thread. On an HTTP 200 reply it rewrites the stored
 * "stats" array without the entries for the call id. Any other reply, or an I/O or JSON failure,
 * leaves the stored stats as they were.
 */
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientUtils {
    /**
     * Uploads the stats one after another, off the caller's thread.
     */
    private static final ExecutorService statsExecutor = Executors.newSingleThreadExecutor();

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Posts a call's stats samples to MilatroClient.statsUrl. Once the upload is accepted, the call's
     * entry is dropped from the stored "stats".
     */
    public static void sendStats(Context context, String userId, String callId, String sdkVersion, JSONArray stats) {
        // With no stats URL set, nothing is queued and the stored stats are not touched.
        if (MilatroClient.statsUrl == null) {
            return;
        }
        statsExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("userId", userId);
                body.put("callId", callId);
                body.put("sdkVersion", sdkVersion);
                body.put("stats", stats);
                HttpURLConnection connection = (HttpURLConnection) new URL(MilatroClient.statsUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                // Only 200 counts as accepted; any other code, even another 2xx, keeps the stored
                // entries.
                if (code != HttpURLConnection.HTTP_OK) {
                    return;
                }
                // getInstance must run first: it sets PrefsStore.preferences and editor, which the
                // next lines use as statics.
                PrefsStore.getInstance(context);
                String stored = PrefsStore.getString("stats");
                if (stored == null || stored.length() == 0) {
                    return;
                }
                JSONArray entries = new JSONArray(stored);
                JSONArray left = new JSONArray();
                for (int i = 0; i < entries.length(); i++) {
                    // Each stored entry is an object, and it belongs to this call when it has a
                    // key equal to callId. For example, {"abc": ...} is removed for callId "abc"
                    // and kept for any other id.
                    if (!entries.getJSONObject(i).has(callId)) {
                        left.put(entries.getJSONObject(i));
                    }
                }
                PrefsStore.editor.putString("stats", left.toString());
                // commit writes synchronously, which here blocks only the stats thread.
                PrefsStore.editor.commit();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        });
    }
}
