/*
 * Shared static state for choosing a server: the configured list, the default and current address,
 * and the set of addresses tried so far, which markCurrentTried fills and reset empties.
 */
package unnamed;

import com.milatro.common.SocketAddress;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The servers a client connects to: the default one, the list it rotates through after repeated
 * failures, and those tried since the last successful connect.
 */
public final class ServerList {
    public static List<SocketAddress> servers;
    /**
     * A HashSet holds each address once, so marking the same server twice changes nothing.
     */
    public static final Set<SocketAddress> triedServers = new HashSet<>();
    public static SocketAddress defaultServer;
    public static SocketAddress currentServer;

    /**
     * Counts the current server as tried.
     */
    public static void markCurrentTried() {
        triedServers.add(currentServer);
    }

    public static void reset() {
        triedServers.clear();
    }
}
