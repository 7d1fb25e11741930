/*
 * Asks a server whether a username exists through an encrypted exchange and passes the answer to a
 * listener. doInBackground hands the first parameter to validateUser, which gets a device
 * identifier from AppUtils.getPhoneState. openValidateConnection serializes the username with
 * Gson, encrypts it through AesCipher with a key from NativeLib and the device identifier,
 * Base64-encodes it and POSTs it over HTTPS. validateUser then reads and decrypts the reply and
 * extracts a user_exist value or an error message. Failures are logged, not thrown, so the
 * listener may receive null.
 */
package account;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ssl.NativeLib;
import com.dordero.android.pojoClass.ValidateUserRequest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.security.AesCipher;
import app.util.AppLogger;
import util.AppUtils;
import app.util.BackgroundTask;

public class ValidateUserTask extends BackgroundTask<String, String, String> {

    private final Context context;
    private final ValidateUserListener listener;

    public interface ValidateUserListener {
        void onValidated(String responseHtml);
    }

    public ValidateUserTask(Context ctx, ValidateUserListener listener) {
        this.context = ctx;
        this.listener = listener;
    }

    /**
     * Returns the response stream or null: every exception, including the rethrown certificate
     * errors, is logged and swallowed by the outer catch.
     */
    private InputStream openValidateConnection(String url, String UserName, String androidId)
    {
        InputStream in = null;
        try {
            ValidateUserRequest request = new ValidateUserRequest();
            request.setUsername(UserName);

            Gson gson = new Gson();
            String postData = gson.toJson(request);
            String keyStr = NativeLib.getSecretKeyFromJNI();
            byte[] key = keyStr.getBytes();
            AesCipher aesCipher = new AesCipher();
            byte[] tempEncJson = aesCipher.encrypt(key, postData.getBytes(),androidId.getBytes() );
            // Base64.DEFAULT wraps its output with line breaks, and that text is written as-is as
            // the request body.
            String encData = Base64.encodeToString(tempEncJson,Base64.DEFAULT);
            HttpsURLConnection con = null;
            URL httpUrl = new URL(url);
            con = (HttpsURLConnection) httpUrl.openConnection();

            try {
                con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context));
            } catch (CertificateException e1) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e1) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e1) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e1) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }

            // optional default is GET
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("User-Agent", "CloudStore-Android("
                    + AppUtils.getVersionName(context) + ")");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);
            // Declared outside the try so the writer can be closed if writing or reading fails;
            // the connection is then disconnected and the exception rethrown to the logging catch.
            DataOutputStream wr = null;
            try {
                wr = new DataOutputStream(con.getOutputStream());
                wr.writeBytes(encData);
                wr.flush();
                wr.close();
                in = con.getInputStream();
                String encoding = con.getContentEncoding();
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(in);
                }
            } catch (IOException e) {
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (IOException ignored) {
                    }
                }
                con.disconnect();
                throw e;
            }
        } catch (Exception e) {
            AppLogger.appendLog(context,
                    "Exception in ValidateUserTask OpenHttpConnectionForValidateUserExistOrNotWithServer() -> "
                    + AppUtils.stackTraceToString(e));
        }
        return in;
    }

    /**
     * Returns one of these: the user_exist string; the server message when "error" is "true" and a
     * message is present; a fixed problem text for a blank reply or JSON with neither key; or null
     * when no stream opened, the error flag is not "true", or any step threw.
     */
    private String validateUser(String UserName) {
        String result = null;
        ByteArrayOutputStream baos = null;
        InputStream in = null;
        String androidId = AppUtils.getPhoneState(context);
        try {
            String URL_VALIDATE_EXIST_OR_NOT_USER = "https://app.cloudstore.example/mobile/api/v1/validate_user";
            in = openValidateConnection(URL_VALIDATE_EXIST_OR_NOT_USER, UserName, androidId);
            if(in !=null) {
                baos = new ByteArrayOutputStream();
                byte[] data = new byte[8 * 1024];
                int count;
                while ((count = in.read(data)) >= 0) {
                    baos.write(data, 0, count);
                }

                byte[] bFileArray = baos.toByteArray();
                // Decoded with the platform default charset before being passed to the decryptor
                // as a whole string.
                String response = new String(bFileArray);
                if (response.trim().equals("")) {
                    result="There was a some problem. Please try after some time";
                } else {
                    AesCipher aesCipher = new AesCipher();
                    String decryptResponse = aesCipher.decrypt(response);
                    AppLogger.appendLog(context, "ValidateUserTask decrypted response -> "+decryptResponse.toString());
                    JSONObject jsonObject = new JSONObject(decryptResponse);
                    if (jsonObject.has("user_exist")) {
                        result = jsonObject.getString("user_exist");
                    } else if (jsonObject.has("error")) {
                        // An "error" key whose value is anything but "true", or a true error
                        // without a message, leaves result null.
                        if(jsonObject.getString("error").equals("true")){
                            if (jsonObject.has("message")) {
                                result= jsonObject.getString("message");
                            }
                        }

                    } else {
                        result="There was a some problem. Please try after some time";
                    }
                }
            }
        } catch (IOException e) {
            AppLogger.appendLog(context, "Exception in ValidateUserTask ValidateUserExistOrNotWithServer() 1 -> "+ AppUtils.stackTraceToString(e));
        } catch (Exception e) {
            AppLogger.appendLog(context, "Exception in ValidateUserTask ValidateUserExistOrNotWithServer() 2 -> "+ AppUtils.stackTraceToString(e));
        } finally {
            try {
                if (in != null)
                    in.close();
                if (baos != null)
                    baos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        // Expects the username as the first parameter; executing with no parameters makes this
        // indexing throw.
        return validateUser(params[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The listener is called without a null check, so the constructor must receive a non-null
        // one.
        listener.onValidated(result);
    }
}
