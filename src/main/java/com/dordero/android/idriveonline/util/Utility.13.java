package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.net.http.X509TrustManagerExtensions;
import android.util.Log;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ssl.CustomTrust;
import com.dordero.android.workmanager.UtilityWorkManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Utility {

	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	public static SSLSocketFactory getSSLSocketFactory_Certificate2(Context context) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {

		TrustManager[] trusts = new TrustManager[]{
				new X509TrustManager() {
					public void checkClientTrusted(
							java.security.cert.X509Certificate[] certs, String authType)
							throws CertificateException {
						Log.e("","");
					}

					public void checkServerTrusted(
							java.security.cert.X509Certificate[] certs, String authType)
							throws CertificateException {
						Log.e("","");
					}

					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
				}
		};
		SSLContext sc;
		sc = SSLContext.getInstance("TLS");
		sc.init(null, trusts, null);
		try {
			UtilityWorkManager.validateSSLCertificate(context, sc.getSocketFactory());
			return getSSLSocketFactory_Certificate1(context);
		} catch (Exception e) {
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}
	}

	public static SSLSocketFactory sslTrustallCertificate(Context context) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
		//SSL Certificate
		InputStream rootcaFile = com.dordero.android.idriveonline.ssl.Utility.decryptText(context,
				"11tKpCfq+IiEeJtSgzGuPyqHqYxSOdLxmE/Tp4VdhYl3cWnAnLRd1HEmeJDbHgfqATT0kA8pvZ3y\nETvxj5M3nSLlosyACJicCARzN1uJ4KJ1F60jHR1mBxBzwrXrmiwZ3BcNHlzrVyJJyHXNZWf39Okf\nql1W0uPqeyhfuiBwF8tjFBV5iBxndRBbQGp565hWJ65GxAQ/MfW/CvGYl+yO+27QcuX5GCm3dbeQ\npqRcw4NbNVXwQbLgL5Oxmx8NEtsX6FDK5iLMHap29c3D5+eNqCTtYkhvayNHiM45HQMgTEnvVfeO\nv/LFtZUzCI2vSj5t1dbemNHXaH3mTlGbBx+jAUfxhJ+atyPVICd9cer686JpdzXjEX3TvkocvTzG\n/sug3ya2ZwqX8KWbrEaFQMFi9fBM5ObWGuCiqQxZIQ7X1BduQc8dkpcP/C6qaFMqKKv2U+2wUTyf\nSIskd793lGNQFqEFVE8ezlCKn13jUAyU8aujNLzL5Dp4P+2Vq/NreJxpxBRM1/1iusUMqX94rtU7\nIOgfTRLzGS0MErbRYqKXvFB/jtAxnSrFjYvyRhasWw0MndR+a5ilhnJLXEzSi6hceX/1TWchsaK6\nq2GTVTn6vxGkkqoSGj+dlc7kH2B7VXrZo+gz3LA2hWy0yFumbWm/z/ASPAT4ai37nnJ2gNF46/KR\n8vWBNVKobSJHqTnVjeRbVSHhGh/BuofjxuViDr4I3Gg004h3rw8LL6di2cKYh9sTNZr/i5hegYzI\nBcviiv83ElNfqxNRJyNmGlv0QCC0uAYJkyGu6MGpoED9GEV8bVbZsIeaGVG8dWupHsGyhLWLeGaP\n5Qv3cFQZPrPnwY7jwCCq838gUItpZJU98UmIGGhmmefMmrUqUTLwXyqPKHPO3uTscp9NYITpBxz3\nxHmunQtcu7/IbIVwhxwJGZ/KtVfT2tdeapWVHV8XrzDJ3EFJIRyl9GCXH6doFVYCzaS/rex7ZcB+\nC2ad38CQcjpJKZmRqpbWMX4yfyAAI8VBSDS2NkgMSx03XkC0536QugD7NDQELbwuyr4k/n6vxoFk\nVpuDnx2KS8SySVyvzoBIoNboR56Mbl+/am/KLqep3GNUbkJNWi1Bu+LsYaNngleoWGoHPjKMe8t7\nF/7p6q2V9rvA3GiX8RMTIC2XfpIBm9nmDT6fqP7A2omqjuNhamueXkaEi0ZN8mcNf/itA8Dx5cQU\n6hmlD+O5BVE3mfr11QpPNBm+dw+FJv6tOw1T8hAkdiQF3wbLI+4qIWoxpmeX1tdN18f0l7zvMbUy\nb+GQssdXx/U1/fsQ0rR+aRlHIyOfvNYuwgl3LChOqoTkgZtoA8YpWH1Q+McIEa6VZzIatseghGlc\nQZ8OOkcuzYUY4iW6pGdRktuW6CONiudU/gayduB5dRb6QVS97UIa0sBBcK/iqSHgKCC7vOoiJQ==\n/*/?*pPRlLUilPpu3+bxv");
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Certificate ca = null;
		try {
			ca = cf.generateCertificate(rootcaFile);
		}catch (Exception e){
			AppLogger.log(context, "Exception in Utility -> sslTrustallCertificate() : "+getStackTrace(e));
		} finally {
			rootcaFile.close();
		}
		KeyStore ksIdrive = null;
		KeyManagerFactory kmf = null;
		InputStream pvtKeyFile = com.dordero.android.idriveonline.ssl.Utility.decryptText(context,
				"hNfkariD2Tf2ZH1H7wrkTOnuYhV9jL2a7wm/gMyO4uz73K2ScAV3AkR9gIVAp2e1AePvEkcSqn8S\n2z+rr7sIFoc20usDesK2Rcy90IvH4/3KFw8kUBJ+hdydW7gvZRGkckXcCWAxBVLsCTR+rLKdXmYU\nPRIJtASbyMfPY4vhIJEJugGik4m1D3C4YPmmJABAxS/JeIV+8eHbazn1nGsVzvAmmXAOj0Sm21jZ\n/1p4eLIsZ+HH7Vv4cgEtAloIBN7+AvktGOSro3jBnRDokUf4oH2DKqI/u/emu+B+ilIfDglNBpTU\neg6a/glP6vhqET7j1zef8ETV9invhCe1X1oaNTtDx8pvUsrAK38ofjwIrLDt8ITCGXp0S8hLAu/5\nGb1RUNiu9z3CJy6U8f4DFGvmNjPOZ0QxNA8p/F5sJJNgIRyCIM+K8tJboCuCDvkMaZvhMhPNZsJO\njRlYElZxvN+d2+tgOyyMuS3FVPslLMqgedzOTu1Ri+WHMQqhhflQUMQ+1w3dw+7pieD2APHn87xW\npTYPEjLoCHkmrjT+uAP8L1HdBSMnnAPwsJQl7GcAZI2lw41I5MktdeQVuOYp8YAarqfbULD8PVh6\n4VZ7kZp3kA1J8PXh/5QvckFeErdEa0Qzah4eiTSLHUpr4qW1bY5+yVHgp1RcOz8Rxr+mQtAD7l9p\nJjrtSegt4K1zWthTPlCnKu5ge7ApEeYo7axUcHaT82xCSb9pfzlP/XrtgcvUtwH3Rp4v+qr7das6\n1qgQROhPjgTEoPFR/kYL24t/ZuLrFECTQ7LWw+hiDVbWlp5JwmogMkDHnUtwHkFgeYdn7a/FOKXq\nrV/V85kyYEky++3rOiHHAAc79Eglkh7+PdujjQIQa/okpuKXYrupZcUUJeZPaUaNNZ0hhEl45myH\nRvZOjRJF2lpdbz0sNAncnswh01s8rOXp+WoWFzUoqIYz70k4pXW+uM9ACsT4T4qfcsIrKbZDcV6X\n+Dj0pEKljqb7idlaQTqFwysueOl5dExc7Mp+iNdf8a5Wm3sEBRpgrFz99Q2uuTHUKZFVheW9pFWu\ntZVgsMyTwsR21rgjofF+UfPtcaZuDkXS7oRqfcGsQv14+rmwuz/5ZrhLVVPp+bMWcDVrs9ee/YJQ\nC7111WtJpGTDMKooMKzLzo1y+OCdjAPg51hYLXrDXHVxgnKyHRFoPbL25C8tPA20UbVh8gmkE0xf\nGitwqOULKk42/Fs7UBLDkJjgZB41pFgt0V1YIECnpUb4EKbJNni4Cc0qCl3q8kJNDPj1834svkIL\nDCVRssgYkkmMQnWa5UD4hBy+CIycaAZ6Yo/5mSOfXsHOc9wVfy3fcmyDTpR7oWn3BeLVo8yudzjU\ncvDygzhZ7NZzetSP1qMTfq7/S37OnbisLXc9agXwCEwSP/98jn4NYb7NILw/FO1ey1tdedm9Yi86\nG5x1osTxwB0OL0WLfaGl+L9FE2qZB+czBVrfm+iQKWNGAc8MNn9UPL0eJ8h6SrsWJSK+5ZyXHnf+\n7iWGJBgW6JPsJMy4ZoGsqGH9GPdQbPLQmDo0dukxaOAAV3hocSZYLa5vhrByGZgKbtVNYbi0eDAR\n/0jyX72P/2S3zxbKGghy6hX4EJg41zv/SsYGZ4EULdRM5eX4/45BKv9s1pyyiaDLBD9PvVgMwkoc\naHUICdsokRyve2fHLPUM4wCVE0AB0E8lIy2imjdOM/hiCrHYW0diTCyi1SwlbJIqXYcOXHEBjXWN\nC6XNjyxWzHBPCHbCv/jvIaHLHdyo5LxmhCudTeKacl05f/nCQ2Ug3UrJknD1VR0ndGqhdgtDWtS3\n1LgStKmOSp3kwHf6aUKEKZY3aQp0Sfadgf0z6j1/9gd67dlKxZRWbrnv67pCE9QFOCwKRUkFbYr5\nKXrf0mXkTW1jj5DQPOX7MYR3RMao0nhly7vfDVUXOvPgUR7TkAjMhC8VwGBSmg50y//qXKY2YEkl\nWknvu+n9UkvGeem6mTEsNgAoFptBpnlQSKCWzhGW8dO/J/shrC2VA+B0Z/FYZG7OQcc8y/e7XCwm\nEnm4/UQoUfyeLIRZsA91R/3pEOEzgxjzO/xtoo4p3Ps6Zkpdw+IhkqGWpD9RB06l93AjVoQZMaVZ\nkW6dRmE7ic2uVwD1e8H4N0cHHr4kWKXv5E2sfi35ibMQztM3e1+QgbJT8Cp4s6C1sT9j0JN45O4Y\nO7BKIF+ZzxmRguce2Rb99DCqfSYQTsDVrDAS4/uuIlYQ/aiCp7Ls7ZwoAo4r6urOdiTfO/tmzL95\njlVA1436k1w5mD+dnXqElbq1Jz5fpgTJRC/GphgosYg+P5CU1+JBzNZx4tb9nvq5WWgMxY3vGPNU\nSd0gGQGiJykQ/H6+AkD38Gpj7T1LCLubn58TmBp0Ks7TuaMvfqvOM9FjQuBODdnMnrfcHpydx9se\nlg4t4vr0btAnTegjCrVazspjzRArpdnl8SUJhBjW2Jrml+munKENFFNiejMn1oJpFn7iwcQ+8CsF\nGJE28ddFkkOd6ABSZsHRcoxqDrC1R4TUvlZFWClommIqIVwKGauimzvc7nxCsY72580AlXrwDGBU\nVCxcQoA1WhQBcklBk940f1ANVhCf7dLmSYjub7Nqlkr7GQWmohAbM1ZovvljzbZXtl0tljwLXXzW\nzv+iZfgXddRKpTKJni104ieJlEfnArLR4y9ZDu2EkNuO7Qbw7i7SvF5SV4BsA2qs3ijE1/ImwQW2\nzU0IaISLyuaQZTfcNuTNI0o2rMYmOfQE98YzB4cfPQooR03f9C0F3uU3Alsp6rtc68yA2LJ4lRUV\ntuNd/0FhaOygaAqM3Qaidx5JCQu81TWKCfRiZbj57C2RvtemD/vRiBg+wEi2hZe2mtvPvkcyqhvG\nczwbZlTylhhjdlF8OQlSK3e7g/pLm7KpjxOpeVyVQTf5mDzYyRhAOZ8dW2L14kv+pyak1C09R1lj\nsbfnsk38g18rBuaSMO1LFeY78uQYuqvS5byNmiUp0g0mh+VaHxxZXwi270+IEY7sISj9XOuMr02d\nDZkF2rWEIIzoPn25T5lg+ToWgMOXoBHsaxNYNCBVAGSA7pVrNg9PgZk8CBLl/gZyNmBGZXl6inQL\n1vtW4bvkwPUxx1XI29zguWO5kBkGnszrtzsYBJki1OVcs77YQoEWSCsZ2ptGdjizDGW42TVQoOXn\ntOe4K69IMqHut056LA/Ru3rLHUTkJkMQp4UCw691Ee34odkDzNnF+7KMFJbZ7xdd5FOd1iuOobg+\nr24zubIv8SEpANkpnD8XHtRg3ddc2T4vJunzcXoQA/hBNtNnU6KQfbw1QiQ/kqyrESt/wPNLuyC5\n61QmRjRk6AFIetofNGbzfAjC6C+q99q4GTZsuIANy8CkV8DgpTBBBCk=\n/*/?*zodhl4bExOCsC0Oe\n");
		try {
			ksIdrive = loadPKCS12KeyStore(pvtKeyFile, "");
			kmf = KeyManagerFactory.getInstance("X509");
			kmf.init(ksIdrive, "".toCharArray());
		} catch (NoSuchAlgorithmException e) {
			AppLogger.log(context, "NoSuchAlgorithmException in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
		} catch (UnrecoverableKeyException e) {
			AppLogger.log(context, "UnrecoverableKeyException in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
		} catch (KeyStoreException e) {
			AppLogger.log(context, "KeyStoreException in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
		}catch (Exception e){
			AppLogger.log(context, "Exception in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
		}
		KeyManager[] kms = kmf.getKeyManagers();
		TrustManager[] tms = new TrustManager[0];
		try {
			final Certificate finalCa = ca;
			tms = new TrustManager[]{
				new X509TrustManager() {
					public void checkServerTrusted(
							java.security.cert.X509Certificate[] certs, String authType)
							throws CertificateException {
						List mylist = Arrays.asList(certs);
						if (mylist.contains(finalCa)) {
							throw new CertificateException("Root Certificate is Valid");
						}
					}

					public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
						return;
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} ,new CustomTrust(ksIdrive)
		};
		} catch (NoSuchAlgorithmException e) {
			AppLogger.log(context, "NoSuchAlgorithmException1 in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		} catch (KeyStoreException e) {
			AppLogger.log(context, "KeyStoreException1 in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}

		try{
		SSLContext context1 = SSLContext.getInstance("TLS");
		context1.init(kms, tms, new SecureRandom());
		return context1.getSocketFactory();
		}catch (Exception e){
			AppLogger.log(context, "Exception1 in Utility -> sslTrustallCertificate()------> "+getStackTrace(e));
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}
	}

	public static SSLSocketFactory getSSLSocketFactory_Certificate(Context context) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
		String getProxydetails = UtilityWorkManager.getProxyDetails(context);
		if (getProxydetails !=null && !getProxydetails.equalsIgnoreCase("null") && !getProxydetails.isEmpty()) {
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}
	
		SSLSocketFactory sslSocketFactory = null;
		try {
		URL url = new URL("https://ping-app1.example");
		//SSL Certificate
		sslSocketFactory = Utility.sslTrustallCertificate(context);

			HttpsURLConnection connectionSSL = (HttpsURLConnection)url.openConnection();
			
			connectionSSL.setSSLSocketFactory(sslSocketFactory);
			connectionSSL.setHostnameVerifier(DO_NOT_VERIFY);
			connectionSSL.setRequestMethod("GET");
			connectionSSL.connect();
		} catch (Exception e) {
			if(e.getMessage().equalsIgnoreCase("Root Certificate is Valid")) {
				return sslSocketFactory;
			}else{
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}
		}
		return sslSocketFactory;
	}

	public static boolean getSSLSocketFactory_Certificate_Pinning(Context context,HttpsURLConnection connectionSSL) throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore)null);
		X509TrustManager x509Tm = null;
		for (TrustManager tm : tmf.getTrustManagers()) {
			
			if (tm instanceof X509TrustManager) {
				x509Tm = (X509TrustManager)tm;
				break;
			}
			
		}
		// Checks the connection's certificate chain against the pinned key
		try {
            X509TrustManagerExtensions tME = new X509TrustManagerExtensions(x509Tm);
              if (UtilityWorkManager.validatePinning(tME, connectionSSL, Collections.singleton(""))) {
                return true;
              } else {
                return false;
              }
		} catch (IllegalArgumentException e) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		} catch (SSLException e) {
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}

	}
	/**
	 * Loads a PEM certificate from a stream to a KeyStore.
	 *
	 * @param   in  InputStream of the certificate
	 * @return  KeyStore containing the certificate
	 * @throws  Exception
	 */
	public static KeyStore loadPEMTrustStore(InputStream in) throws Exception {
		
		// Read the certificate data
		byte[] certificateData = loadPemCertificate(in);		
		ByteArrayInputStream bs = new ByteArrayInputStream(certificateData);			
		// Generate the trusted certificate
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) cf.generateCertificate(bs);
		String alias = cert.getSubjectX500Principal().getName();

		// Adding the certificate into a TrustStore
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null); // Important: The TrustStore has to be initialized
		keyStore.setCertificateEntry(alias, cert);		
		return keyStore;
	}

	/**
	 * Loads a PKCS12 certificate from a stream to a KeyStore.
	 *
	 * @param   in  InputStream of the certificate
	 * @return  KeyStore containing the certificate
	 * @throws  Exception
	 */
	
	public static KeyStore loadPKCS12KeyStore(InputStream in, String password) throws Exception {
		KeyStore keystore = null;
		try {
			// Loading the PKCS12 file as keystore
			keystore = KeyStore.getInstance("PKCS12");
			keystore.load(null); // Important: The keystore has to be initialized
			keystore.load(in, password.toCharArray());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		return keystore;
	}

	/**
	 * Loads a certificate from a stream to a byte array, skipping the BEGIN and END lines.
	 * 
	 * @param   in  InputStream of the certificate
	 * @return  Byte array containing the certificate
	 * @throws  			IOException
	 */
    static byte[] loadPemCertificate(InputStream in) throws IOException{
        BufferedReader reader = null;
        try {
			StringBuilder builder = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(in));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				// Jumping the BEGIN and END lines
				if (!line.startsWith("--")) {
					builder.append(line);
				}
			}
			return	builder.toString().getBytes();
    	} finally {
			if (reader != null) {
				reader.close();
			}
		}
    }
	
	public static byte[] toByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[1024];
		while ((nRead = is.read(data)) != -1) {
		  buffer.write(data, 0, nRead);
		}
		return buffer.toByteArray();
	}
	
}
