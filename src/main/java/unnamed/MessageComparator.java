/*
 * Sorts by Message.getCreatedAt ascending, so creation time 100 comes before 200.
 */
package unnamed;

import com.milatro.messaging.Message;

import java.util.Comparator;

/**
 * Orders messages of several conversations by their creation time, oldest first.
 */
public final class MessageComparator implements Comparator<Message> {
    @Override
    public final int compare(Message first, Message second) {
        return Long.compare(first.getCreatedAt(), second.getCreatedAt());
    }
}
