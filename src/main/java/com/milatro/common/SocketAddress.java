/*
 * An immutable value holding where to connect, ip and port, and separately the name used for the
 * certificate check, so the two may differ.
 */
package com.milatro.common;

/**
 * A server's address; sslAcceptedIP is the name that a TLS certificate is checked against.
 */
public class SocketAddress {
    private final String ip;
    private final int port;
    private final String sslAcceptedIP;

    public SocketAddress(String ip, int port, String sslAcceptedIP) {
        this.ip = ip;
        this.port = port;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSslAcceptedIP() {
        return sslAcceptedIP;
    }
}
