/*
 * Builds the app's certificate-based SSL socket factory in a background task only to learn whether
 * it can be built, and returns the outcome as a message string.
 */
package com.dordero.android.idriveonline.apicalls;

import android.content.Context;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/*
 * Checks whether building the SSL socket factory from the certificate fails
 */
public class SSLCertificateValidation extends AsyncTask<String, Void, String> {
    Context context;

    public SSLCertificateValidation(Context context) {
        this.context = context;
    }

    /**
     * Returns an empty string when the factory builds. Any of the five checked exceptions yields
     * the same localized client-certificate message, and only the CertificateException case also
     * prints a stack trace.
     */
    @Override
    protected String doInBackground(String... arg0) {
        String message = "";
        try {
            Utility.getSSLSocketFactory_Certificate(context.getApplicationContext());
        } catch (CertificateException e) {
            message = context.getResources().getString(R.string.client_certificate_exception);
            e.printStackTrace();
        } catch (KeyStoreException e) {
            message = context.getResources().getString(R.string.client_certificate_exception);
        } catch (IOException e) {
            message = context.getResources().getString(R.string.client_certificate_exception);
        } catch (NoSuchAlgorithmException e) {
            message = context.getResources().getString(R.string.client_certificate_exception);
        } catch (KeyManagementException e) {
            message = context.getResources().getString(R.string.client_certificate_exception);
        }
        return message;
    }

    /**
     * Passes the message to the superclass unchanged; nothing here acts on it.
     */
    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
    }

}
