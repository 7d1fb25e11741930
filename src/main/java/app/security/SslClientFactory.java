/*
 * Builds an OkHttpClient. It uses AppUtils's socket factory and a ChainTrustManager, whose
 * fallback anchors come from a PKCS#12 keystore decrypted from a NativeLib value via
 * SslStreamUtils. The connection specs allow a fixed cipher-suite list over TLS 1.0 to 1.2, plus
 * cleartext. Any of the caught checked failures returns null, so callers must check the result.
 */
package app.security;

import android.content.Context;

import com.dordero.android.idriveonline.ssl.NativeLib;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.util.AppUtils;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class SslClientFactory {

    public static OkHttpClient createClient(Context context) {
        OkHttpClient nativeFragment = null;
        try {
            SSLSocketFactory socketFactory = AppUtils.getSslSocketFactory(context.getApplicationContext());

            KeyStore keyStore = null;

            // Keystore load failures are only printed. keyStore then stays null and the trust
            // manager is still built, but its fallback check always fails, so only default trust
            // can pass.
            try {
                final InputStream keyStoreStream = SslStreamUtils.decryptStream(context, NativeLib.getAppHardeningClient());
                keyStore = AppUtils.loadPkcs12KeyStore(context.getApplicationContext(), keyStoreStream, "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This same instance is passed to OkHttp below through trustManagers[0].
            TrustManager[] trustManagers = new TrustManager[]{new ChainTrustManager(keyStore)};
            // Starts from MODERN_TLS and overrides its versions and suites. OkHttp offers only
            // those the socket also supports.
            final ConnectionSpec.Builder builder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).
                    supportsTlsExtensions(true).
                    tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0).
                    cipherSuites(
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,
                            CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA
                    );
            builder.build();


            nativeFragment = new OkHttpClient.Builder()
                    .sslSocketFactory(socketFactory, (X509TrustManager) trustManagers[0])
                    .connectionSpecs(Arrays.asList(builder.build(), ConnectionSpec.CLEARTEXT))
                    .build();
        } catch (NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | IOException e) {
            // Prints the error and leaves the result null.
            e.printStackTrace();
        }
        return nativeFragment;
    }
}
