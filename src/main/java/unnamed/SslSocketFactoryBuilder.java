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
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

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
                KeyStore instance = KeyStore.getInstance(KeyStore.getDefaultType());
                instance.load(null, null);
                for (int i = 0; i < this.certificates.size(); i++) {
                    InputStream inputStream = this.certificates.get(i).certificate;
                    if (inputStream != null) {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        Certificate generateCertificate;
                        try {
                            generateCertificate = certificateFactory.generateCertificate(inputStream);
                        } catch (Throwable th) {
                            inputStream.close();
                            throw th;
                        }
                        inputStream.close();
                        instance.setCertificateEntry("certificate_" + String.valueOf(i), generateCertificate);
                    }
                }
                TrustManagerFactory instance2 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                instance2.init(instance);
                trustManagers = instance2.getTrustManagers();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (CertificateException e2) {
                e2.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            } catch (NoSuchAlgorithmException e4) {
                e4.printStackTrace();
            }
        }
        SSLContext instance3 = SSLContext.getInstance("TLS");
        instance3.init(null, trustManagers, new SecureRandom());
        if (this.pinnedKeys == null || this.pinnedKeys.isEmpty()) {
            return instance3.getSocketFactory();
        }
        this.hostnameVerifier = new HostnameVerifier() {
            @Override
            public final boolean verify(String str, SSLSession sSLSession) {
                boolean z = false;
                try {
                    Certificate[] peerCertificateChain = sSLSession.getPeerCertificates();
                    for (Certificate peerCertificate : peerCertificateChain) {
                        for (String pinnedKey : SslSocketFactoryBuilder.this.pinnedKeys) {
                            String expectedKey = pinnedKey.trim().replaceAll("\n", "");
                            if (Base64.encodeToString(peerCertificate.getPublicKey().getEncoded(), 0).trim().replaceAll("\n", "").equals(expectedKey)) {
                                z = true;
                                break;
                            }
                            if (z) {
                                break;
                            }
                        }
                    }
                    return z && HttpsURLConnection.getDefaultHostnameVerifier().verify(str, sSLSession);
                } catch (SSLPeerUnverifiedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        return instance3.getSocketFactory();
    }
}
