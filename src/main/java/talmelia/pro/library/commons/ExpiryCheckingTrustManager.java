/*
 * Wraps the first trust manager that the platform's default TrustManagerFactory builds from a
 * given key store. It forwards each client check, server check and issuer query to that manager
 * unchanged.
 */
package talmelia.pro.library.commons;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ExpiryCheckingTrustManager implements X509TrustManager {

    private X509TrustManager delegate = null;

    /**
     * A null key store makes the factory fall back to the platform's default trust store, which is
     * how LayeredSslSocketFactory calls it. The first returned manager is cast to
     * X509TrustManager, so a first manager of another kind fails here with a ClassCastException.
     */
    public ExpiryCheckingTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory factory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);

        TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        this.delegate = (X509TrustManager) trustManagers[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
