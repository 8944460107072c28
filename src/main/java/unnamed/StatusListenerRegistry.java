/*
 * Static state shared across the client: two lock objects, the last request id handed out, and a
 * concurrent map from request id to the listener waiting for its reply.
 */
package unnamed;

import com.milatro.listener.StatusListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The request ids shared by every request of the client, and the listeners waiting for their
 * replies.
 */
public final class StatusListenerRegistry {
    public static final Object lock = new Object();
    public static final Object connectionLock = new Object();
    public static int lastRequestId;
    public static final Map<Integer, StatusListener> listeners = new ConcurrentHashMap<>();
}
