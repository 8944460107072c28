/*
 * One static map shared by all code that queues or drains these messages. ConcurrentHashMap
 * rejects null keys and values.
 */
package unnamed;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Received messages waiting, by user id, for that user's profile; UsersFetchTask hands them on once
 * the profile has come.
 */
public final class PendingQueues {
    public static final Map<String, Queue<JsonResponse>> queues = new ConcurrentHashMap<>();
}
