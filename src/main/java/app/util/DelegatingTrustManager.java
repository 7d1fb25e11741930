package app.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DelegatingTrustManager implements X509TrustManager {
    private X509TrustManager delegate = null;

    /**
     * @param ks the key store
     * @throws NoSuchAlgorithmException if the default trust manager algorithm
     *                                  can not be found or no trust manager is returned
     * @throws KeyStoreException        if there is a problem with the key store
     */
    public DelegatingTrustManager(KeyStore ks) throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());

        tmf.init(ks);

        TrustManager tms[] = tmf.getTrustManagers();

        if (tms.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }

        this.delegate = (X509TrustManager) tms[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate cert[], String authType) throws CertificateException {
        this.delegate.checkClientTrusted(cert, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate cert[], String authType) throws CertificateException {
        this.delegate.checkServerTrusted(cert, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }

}
