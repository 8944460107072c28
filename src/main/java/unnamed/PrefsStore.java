/*
 * Lazily opens the private "milatro" preferences file and keeps it, with one editor, in static
 * fields. getInstance must be called with a context before getString or editor are used, because
 * both stay null until then. Later calls ignore their context.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences: push registrations and the stats of finished calls.
 */
public final class PrefsStore {
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;
    private static PrefsStore instance;

    public static synchronized PrefsStore getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsStore();
            preferences = context.getSharedPreferences("milatro", Context.MODE_PRIVATE);
            editor = preferences.edit();
        }
        return instance;
    }

    public static String getString(String key) {
        return preferences.getString(key, null);
    }
}
