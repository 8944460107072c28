/*
 * Static helpers that wrap a code and a message in a MilatroError and pass it to either a status
 * listener or a typed callback. When the listener is null they do nothing.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

public final class CallbackUtil {

    /**
     * Reports an error to the listener, if there is one.
     */
    public static void sendError(int code, String message, StatusListener listener) {
        if (listener != null) {
            listener.onError(new MilatroError(code, message));
        }
    }

    /**
     * Reports an error to the callback, if there is one.
     */
    public static void sendError(int code, String message, CallbackListener<?> listener) {
        if (listener != null) {
            listener.onError(new MilatroError(code, message));
        }
    }
}
