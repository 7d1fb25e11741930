/*
 * Checks server certificates in two stages. The platform default trust manager decides first. Only
 * when it rejects the chain is the chain put in leaf-to-root order and validated with PKIX against
 * the keystore given to the constructor, with revocation checking off. If that second check also
 * fails for any reason, the default manager's original exception is thrown.
 */
package app.security;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ChainTrustManager implements X509TrustManager {

    /**
     * Trust anchors for the fallback check. PKIXParameters throws if this is null or holds no
     * trusted certificates, so the fallback then fails and the default exception is rethrown.
     */
    private final KeyStore keyStore;
    private final X509TrustManager defaultTrustManager;

    public ChainTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        this.keyStore = keyStore;
        final TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance("X509");
        // A null keystore makes the factory use the system's default trust store; the first trust
        // manager it returns is used.
        defaultTrustManagerFactory.init((KeyStore) null);
        defaultTrustManager = (X509TrustManager) defaultTrustManagerFactory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    /**
     * Returns the first certificate whose issuer is not in the list or is the certificate itself,
     * which is the case for a self-signed cert. Returns null when every certificate's issuer is a
     * different list member.
     */
    private X509Certificate findRootCertificate(List<X509Certificate> certificates) {
        for (X509Certificate cert : certificates) {
            X509Certificate parent = findIssuerCertificate(cert, certificates);
            if (parent == null || parent.equals(cert)) {
                return cert;
            }
        }
        return null;
    }

    /**
     * Returns the first certificate, other than cert, whose issuer DN equals cert's subject DN.
     */
    private X509Certificate findChildCertificate(X509Certificate cert, List<X509Certificate> certificates) {
        for (X509Certificate child : certificates) {
            Principal subjectDN = cert.getSubjectDN();
            if (child.getIssuerDN().equals(subjectDN) && !child.equals(cert)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Matches on DNs only, with no signature check, and may return cert itself.
     */
    private X509Certificate findIssuerCertificate(X509Certificate cert, List<X509Certificate> certificates) {
        for (X509Certificate parent : certificates) {
            if (parent.getSubjectDN().equals(cert.getIssuerDN())) {
                return parent;
            }
        }

        return null;
    }

    /**
     * Fills the array from the end: the root goes at the last index, then each child toward index
     * 0, so the result is leaf-first. For example, [root, leaf, intermediate] gives [leaf,
     * intermediate, root]. Slots left unfilled stay null, which makes generateCertPath fail.
     */
    private X509Certificate[] buildCertificateChain(X509Certificate[] chain) {
        final X509Certificate[] certificateChain = new X509Certificate[chain.length];
        final List<X509Certificate> certificates = Arrays.asList(chain);
        int count = chain.length - 1;

        X509Certificate currentChild = findRootCertificate(certificates);
        certificateChain[count] = currentChild;
        while(true) {
            X509Certificate nextChild = findChildCertificate(currentChild, certificates);
            if (nextChild == null || count <= 0) {
                break;
            }
            currentChild = nextChild;
            certificateChain[--count] = nextChild;
        }
        return certificateChain;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            try {
                final X509Certificate[] certificateChain = buildCertificateChain(chain);
                CertPathValidator validator = CertPathValidator.getInstance("PKIX");
                CertificateFactory factory = CertificateFactory.getInstance("X509");
                CertPath path = factory.generateCertPath(Arrays.asList(certificateChain));
                PKIXParameters params = new PKIXParameters(keyStore);
                // Turned off so that validation makes no CRL or OCSP lookups.
                params.setRevocationEnabled(false);
                validator.validate(path, params);
            } catch (Exception e2) {
                // Rethrows e, not e2, so callers see the default trust manager's reason.
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
