/*
 * Sorts by Message.getSequence ascending, so sequence 5 comes before 7. Long.compare avoids the
 * overflow that subtracting two longs could cause.
 */
package unnamed;

import com.milatro.messaging.Message;

import java.util.Comparator;

/**
 * Orders the messages of one conversation by their sequence number, oldest first.
 */
public final class MessageSequenceComparator implements Comparator<Message> {
    @Override
    public final int compare(Message first, Message second) {
        return Long.compare(first.getSequence(), second.getSequence());
    }
}
