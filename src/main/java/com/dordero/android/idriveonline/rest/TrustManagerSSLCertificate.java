/*
 * Builds an X509TrustManager that accepts a certificate chain if either a trust manager built from
 * a given key store or the platform default accepts it. Both come from the default
 * TrustManagerFactory algorithm. Checks try the local manager first and fall back to the default
 * only on CertificateException, so the caller sees the default's exception. Accepted issuers are
 * both lists joined, default first.
 */
package com.dordero.android.idriveonline.rest;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagerSSLCertificate {
    public static class UnifiedTrustManager implements X509TrustManager {

        private X509TrustManager defaultTrustManager;
        private X509TrustManager localTrustManager;

        public UnifiedTrustManager(KeyStore localKeyStore) throws KeyStoreException {

            try {
                // Initialising the factory with a null key store loads the system's default trust
                // anchors.
                defaultTrustManager = createTrustManager(null);
                localTrustManager = createTrustManager(localKeyStore);
            } catch (NoSuchAlgorithmException e) {
                // NoSuchAlgorithmException is printed and not rethrown, so construction completes
                // without assigning the managers.
                e.printStackTrace();
            }
        }

        private X509TrustManager createTrustManager(final KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            TrustManager trustManagers[] = tmf.getTrustManagers();
            // The first manager the factory returns is used as the X509 manager.
            return (X509TrustManager) trustManagers[0];
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            try {
                // The default manager is consulted only when the local one rejects the chain.
                localTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                defaultTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            try {
                localTrustManager.checkClientTrusted(chain, authType);
            } catch (CertificateException e) {
                defaultTrustManager.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] first = defaultTrustManager.getAcceptedIssuers();
            X509Certificate[] second = localTrustManager.getAcceptedIssuers();
            // With 3 default issuers and 2 local ones, result has length 5 and the local issuers
            // are copied into indices 3 and 4.
            X509Certificate[] result = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return result;
        }
    }
}
