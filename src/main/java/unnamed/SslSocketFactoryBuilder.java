/*
 * Builds a TLS SSLSocketFactory from optional custom certificates and optional pinned public keys.
 * When certificates are given and trustAll is false, each X.509 stream is loaded into an in-memory
 * KeyStore that becomes the only trust source. Otherwise the platform's default trust managers
 * apply. Pinned keys leave the factory unchanged and instead replace hostnameVerifier, so that
 * field holds the pinning check only after createSocketFactory has run.
 */
package unnamed;

import android.util.Base64;

import com.milatro.network.tcpclient.MilatroCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class SslSocketFactoryBuilder {
    public List<MilatroCertificate> certificates;
    public List<String> pinnedKeys;
    public boolean trustAll;
    /**
     * Checks the server's name on the SDK's own socket; with pinned keys it also requires one of
     * them in the server's chain.
     */
    public HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public SslSocketFactoryBuilder(List<MilatroCertificate> certificates, boolean trustAll, List<String> pinnedKeys) {
        this.certificates = certificates;
        this.trustAll = trustAll;
        this.pinnedKeys = pinnedKeys;
    }

    public final SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // trustAll (the caller's useSystemTrustStore) or no supplied certificates leave the system's
        // trusted ones in force; no setting skips the check.
        TrustManager[] trustManagers = null;
        if (!(this.trustAll || this.certificates == null || this.certificates.isEmpty())) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null arguments creates an empty key store to hold only the supplied
                // certificates.
                keyStore.load(null, null);
                for (int i = 0; i < this.certificates.size(); i++) {
                    // Entries without a stream are skipped, and each stream is closed after
                    // parsing whether or not parsing succeeds.
                    InputStream inputStream = this.certificates.get(i).certificate;
                    if (inputStream != null) {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        Certificate certificate;
                        try {
                            certificate = certificateFactory.generateCertificate(inputStream);
                        } catch (Throwable th) {
                            inputStream.close();
                            throw th;
                        }
                        inputStream.close();
                        // Aliases use the list index, so each certificate gets its own distinct
                        // name.
                        keyStore.setCertificateEntry("certificate_" + i, certificate);
                    }
                }
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is presented, and a null trust array
        // means the system defaults.
        sslContext.init(null, trustManagers, new SecureRandom());
        // Without pinned keys the default hostnameVerifier set at construction is kept.
        if (this.pinnedKeys == null || this.pinnedKeys.isEmpty()) {
            return sslContext.getSocketFactory();
        }
        this.hostnameVerifier = new HostnameVerifier() {
            @Override
            public final boolean verify(String hostname, SSLSession session) {
                boolean pinnedKeyFound = false;
                try {
                    Certificate[] peerCertificateChain = session.getPeerCertificates();
                    // Every certificate in the peer chain is checked, so a pin may match the leaf
                    // or any issuer.
                    for (Certificate peerCertificate : peerCertificateChain) {
                        for (String pinnedKey : SslSocketFactoryBuilder.this.pinnedKeys) {
                            // Newlines are stripped from both sides because Base64.DEFAULT wraps
                            // its output into lines.
                            String expectedKey = pinnedKey.trim().replaceAll("\n", "");
                            // The value compared is the Base64 of the certificate's encoded public
                            // key, so a pin must be given in that form.
                            if (Base64.encodeToString(peerCertificate.getPublicKey().getEncoded(), Base64.DEFAULT).trim().replaceAll("\n", "").equals(expectedKey)) {
                                pinnedKeyFound = true;
                                break;
                            }
                            // The break above leaves only the inner loop, and the outer loop keeps
                            // scanning with the flag already true.
                            if (pinnedKeyFound) {
                                break;
                            }
                        }
                    }
                    // The connection is accepted only when a pin matched and the default hostname
                    // check also passes.
                    return pinnedKeyFound && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                } catch (SSLPeerUnverifiedException e) {
                    // An unverified peer is rethrown unchecked, so the caller gets an exception
                    // instead of a false result.
                    throw new RuntimeException(e);
                }
            }
        };
        return sslContext.getSocketFactory();
    }
}
