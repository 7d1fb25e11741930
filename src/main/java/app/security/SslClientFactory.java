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

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.util.AppUtils;

import net.jalvovia.g0_2;
import net.jalvovia.i_2;
import net.jalvovia.l_2;
import net.jalvovia.z_2;

public class SslClientFactory {

    public static z_2 createClient(Context context) {
        z_2 nativeFragment = null;
        try {
            SSLSocketFactory socketFactory = AppUtils.getSslSocketFactory(context.getApplicationContext());

            KeyStore keyStore = null;

            try {
                final InputStream keyStoreStream = SslStreamUtils.decryptStream(context, NativeLib.getAppHardeningClient());
                keyStore = AppUtils.loadPkcs12KeyStore(context.getApplicationContext(), keyStoreStream, "");
            } catch (Exception e) {
                e.printStackTrace();
            }

            TrustManager[] trustManagers = new TrustManager[]{new ChainTrustManager(keyStore)};
            final l_2.a_2 builder = new l_2.a_2(l_2.i).
                    d(true).
                    f(g0_2.TLS_1_2, g0_2.TLS_1_1, g0_2.TLS_1_0).
                    c(
                            i_2.Z0,
                            i_2.d1,
                            i_2.k0,
                            i_2.B0,
                            i_2.A0,
                            i_2.K0,
                            i_2.L0,
                            i_2.y0,
                            i_2.I0,
                            i_2.I,
                            i_2.H,
                            i_2.M
                    );
            builder.a();


            nativeFragment = new z_2.a_2()
                    .L(socketFactory, (X509TrustManager) trustManagers[0])
                    .b();
        } catch (NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | IOException e) {
            e.printStackTrace();
        }
        return nativeFragment;
    }
}
