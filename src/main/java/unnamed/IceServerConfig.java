/*
 * An immutable holder of one ICE server's urls string, username and credential, all set in the
 * constructor.
 */
package unnamed;

/**
 * One ICE server of a call, as the server lists it in iceServers.
 */
public final class IceServerConfig {
    public final String urls;
    public final String username;
    public final String credential;

    public IceServerConfig(String urls, String username, String credential) {
        this.urls = urls;
        this.username = username;
        this.credential = credential;
    }
}
