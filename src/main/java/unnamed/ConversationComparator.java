/*
 * A Comparator over Conversation.getLastTimeNewMsg with its arguments swapped.
 */
package unnamed;

import com.milatro.messaging.Conversation;

import java.util.Comparator;

/**
 * Orders conversations by the time of their last message, newest first.
 */
public final class ConversationComparator implements Comparator<Conversation> {
    @Override
    public final int compare(Conversation first, Conversation second) {
        // Swapping the arguments reverses Long.compare: times 200 and 100 give a negative result,
        // so 200 sorts first.
        return Long.compare(second.getLastTimeNewMsg(), first.getLastTimeNewMsg());
    }
}
