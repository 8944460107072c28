/*
 * Wraps an InputStream of certificate data. The stream is kept as given; nothing here reads,
 * copies or closes it.
 */
package com.milatro.network.tcpclient;

import java.io.InputStream;

/**
 * An X.509 certificate that the client trusts for a TLS connection, read from a stream.
 */
public class MilatroCertificate {
    public InputStream certificate;

    public MilatroCertificate(InputStream certificate) {
        this.certificate = certificate;
    }
}
