package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class CallbackUtil {

    /**
     * Reports an error to the listener, if there is one.
     */
    public static void sendError(int code, String message, StatusListener listener) {
        if (listener != null) {
            listener.onError(new MilatroError(code, message));
        }
    }
}
