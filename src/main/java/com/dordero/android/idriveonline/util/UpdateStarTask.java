/*
 * Sends a star update for a list of paths to the account's server as an HTTPS form POST, off the
 * UI thread, and reports the outcome to an UpdateStarInterface callback. doInBackground unpacks
 * the arguments, sendStarInfoToServer replaces the credentials and host with stored preferences,
 * has OpenHttpConnectionForStarred build and send the body, then parses the XML reply into a
 * result string. strErrorMessage is both the returned result and the failure message, so every
 * branch writes it before returning. onPostExecute calls onSuccess only for a case-insensitive
 * "success", and isServerAddressRetried allows at most one server-address refresh and resend per
 * task instance.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordero.android.idriveonline.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class UpdateStarTask extends AsyncTask<Object, Void, String> {
    String[] parameters;
    UpdateStarInterface updateStarCallback = null;
    String strErrorMessage = "";
    Context myCon = null;
    /**
     * "1" selects the sync account's preference keys and server address; it also turns off the
     * dedup path handling in the request body.
     */
    String isSyncFile = "0";
    String strUsername = "", isDedup = "no";
    String strPassword = "";
    String strEvsServerName = "";
    String strEncPass = "";
    String strStar = "";
    String deviceId="";
    /**
     * Set before the one permitted resend so that a second invalid-address reply ends with
     * ERROR_NO_RESPONSE instead of recursing again.
     */
    boolean isServerAddressRetried = false;

    public UpdateStarTask(UpdateStarInterface callback, Context con, String isSyncFile, String deviceId) {
        this.updateStarCallback = callback;
        strErrorMessage = "";
        myCon = con;
        this.isSyncFile = isSyncFile;
        this.deviceId = deviceId;
    }
    String[] strpaths;
    String[] param = null;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Object... params) {

        // params[0] must be a String[] of at least six entries; indices 0-3 and 5 are read here.
        // params[1] is the path array, which may carry trailing nulls.
        parameters = (String[]) params[0];
        strUsername = parameters[0];
        strPassword = parameters[1];
        strEvsServerName = parameters[2];
        strEncPass = parameters[3];
        strStar = parameters[5];
        strpaths  = (String[])params[1];

        String result = sendStarInfoToServer();
        Log.e("result", result);
        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        // sendStarInfoToServer returns "SUCCESS" in upper case, so this case-insensitive match is
        // what routes it to onSuccess; every other string, including "", goes to onFailure.
        if (result.equalsIgnoreCase("success")) {
            updateStarCallback.onSuccess(result, param);

        } else {
            updateStarCallback.onFailure(strErrorMessage, param);
        }
    }

    public void execute(FileListAdapter_new.EditModeHashmap map) {
    }
    private String sendStarInfoToServer() {
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        // Stored values override the constructor arguments. For the sync account the server
        // address falls back to "" instead of the passed-in name.
        SharedPreferences idrivePrefs = myCon.getSharedPreferences(
                "IDrivePrefFile", 0);
        if (isSyncFile.equals("1")) {
            strUsername = idrivePrefs.getString(
                    "idrivesync_username", strUsername);
            strPassword = idrivePrefs.getString(
                    "idrivesync_password", strPassword);
            strEvsServerName = idrivePrefs.getString(
                    "idrive_sync_server_address", "");
        } else {
            strUsername = idrivePrefs.getString("username", strUsername);
            strPassword = idrivePrefs.getString("password", strPassword);
            strEvsServerName = idrivePrefs.getString("servername",
                    strEvsServerName);
        }
        isDedup = idrivePrefs.getString("dedup", "no");
        String strURL = "https://" + strEvsServerName + "/sc/evs/updateStar";
        try {

            is = OpenHttpConnectionForStarred(strURL, strUsername, strPassword,
                    strEncPass,strpaths, strStar,isDedup,deviceId);
            bos = new ByteArrayOutputStream();
            int current = 0;
            byte[] data = new byte[1024];
            // read returns -1 only at end of stream, so the loop copies the whole, possibly
            // gunzipped, body into bos.
            while ((current = is.read(data)) >= 0) {
                bos.write(data, 0, current);
            }
            byte[] buffer = bos.toByteArray();
            String reposnseString = new String(buffer, "UTF-8");
            // An empty or whitespace-only body is reported as ERROR_NO_RESPONSE without parsing.
            if (reposnseString.trim().equals("")) {
                strErrorMessage = myCon.getResources()
                        .getString(R.string.ERROR_NO_RESPONSE);
                return strErrorMessage;
            }
            XMLParser parser = new XMLParser(8, myCon);
            parser.parseDocument(reposnseString);
            String response = parser.getResponse();

            // The literal "SUCCESS" is stored so that onPostExecute recognises it.
            if (response.equalsIgnoreCase("SUCCESS")) {
                strErrorMessage = "SUCCESS";
                return strErrorMessage;
            } else if (response.equalsIgnoreCase("EXISTS")) {
                strErrorMessage = myCon.getResources().getString(
                        R.string.ERROR_FILE_FOLDER_EXISTS);
                return strErrorMessage;
            } else if (response.equalsIgnoreCase("FAIL")) {
                // FAIL passes the server's own message through to the callback.
                strErrorMessage = parser.getErrorMessage();

                return strErrorMessage;
            } else {

                // Refreshes the server address and repeats the whole request once. The retry's return
                // value is dropped, but it writes strErrorMessage, so the final return after this
                // block carries the retry's outcome.
                if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
                    // some thing went wrong with the server
                    boolean isSyncFileBoolean = (isSyncFile.equals("1")) ? true
                            : false;
                    String address = HttpUtils.getServerAddress(strUsername,
                            strPassword, myCon, isSyncFileBoolean);
                    if (!isServerAddressRetried && address.equalsIgnoreCase("SUCCESS")) {
                        isServerAddressRetried = true;
                        sendStarInfoToServer();
                    } else {
                        strErrorMessage = myCon.getResources().getString(
                                R.string.ERROR_NO_RESPONSE);
                        return strErrorMessage;
                    }
                } else {
                    // ERROR replies can carry the invalid-address text inside the message rather
                    // than in the status, so this branch repeats the single refresh-and-resend
                    // check. A status that matches none of these cases falls to the final return
                    // with strErrorMessage unchanged. For example, status "UNKNOWN" on a first
                    // attempt returns "" and so ends in onFailure("").
                    if (response.equalsIgnoreCase("ERROR")) {
                        strErrorMessage = parser.getErrorMessage();

                        if (strErrorMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
                            // some thing went wrong with the server
                            boolean isSyncFileBoolean = (isSyncFile.equals("1")) ? true
                                    : false;
                            String address = HttpUtils.getServerAddress(
                                    strUsername, strPassword, myCon,
                                    isSyncFileBoolean);
                            if (!isServerAddressRetried && address.equalsIgnoreCase("SUCCESS")) {
                                isServerAddressRetried = true;
                                sendStarInfoToServer();
                            } else {
                                strErrorMessage = myCon.getResources()
                                        .getString(R.string.ERROR_NO_RESPONSE);
                                return strErrorMessage;
                            }
                        }

                        return strErrorMessage;
                    }

                }
            }
        } catch (IOException e) {
            // String.valueOf turns a null message into "null", so contains is never called on
            // null.
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                strErrorMessage = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                strErrorMessage = myCon.getResources().getString(
                        R.string.server_error_connection_msg);
            }

        } catch (Exception e) {
            strErrorMessage = myCon.getResources().getString(
                    R.string.ERROR_EXCEPTION);
        } finally {
            // is or bos is still null when the connection failed; the resulting
            // NullPointerException is swallowed so the other stream still gets closed.
            try {
                is.close();
            } catch (Exception e) {
            }
            try {
                bos.close();
            } catch (Exception e) {
            }
        }
        return strErrorMessage;
    }

    private InputStream OpenHttpConnectionForStarred(String urlString,
                                                     String uname, String pass, String pvtKey, String []paths, String star,String isdedup, String deviceId)
            throws IOException {

        try {
            String data = "";

            // The body is application/x-www-form-urlencoded in the order uid, pwd, star, one p per
            // path, then pvtkey.
            data += "uid=" + URLEncoder.encode(uname, "UTF-8");
            data += "&pwd=" + URLEncoder.encode(pass, "UTF-8");
            data += "&star=" + URLEncoder.encode(star, "UTF-8");
            // The dedup format applies only to non-sync accounts whose stored dedup flag is "yes".
            // The first path is resolved through getDeviceUniqueIdforDedupUsers, which supplies
            // both the device id and the first p value.
            if(isdedup.equalsIgnoreCase("yes")&& isSyncFile.equalsIgnoreCase("0")) {
                HashMap<String, String> dedupUser = Utility.getDeviceUniqueIdforDedupUsers(myCon,paths[0]);
                String newDeviceId = deviceId;
                try {
                    newDeviceId = dedupUser.get("device_id");
                    // A missing or empty device_id falls back to the id given to the constructor.
                    if(newDeviceId==null || newDeviceId.isEmpty()) {
                        newDeviceId = deviceId;
                    }
                } catch (Exception e) {

                }
                String path = dedupUser.get("path");
                data += "&device_id=" + URLEncoder.encode(newDeviceId, "UTF-8");
                data += "&p=" + URLEncoder.encode(path, "UTF-8");
                // Paths after the first are converted one by one, stopping at the first null
                // entry, exactly like the plain branch below.
                for(int i=1;i<paths.length;i++){
                    if (paths[i]==null) {
                        break;
                    }
                    data += "&p=" + URLEncoder.encode(Utility.getFilePathforDedupUsers(paths[i]), "UTF-8");
                }
            }
            else {
                int length = paths.length;
                for(int i=0;i<length;i++)
                {
                    // A null entry ends the list. For example, {"/a","/b",null,"/c"} sends only
                    // p=/a&p=/b.
                    if (paths[i]==null) {
                        break;
                    }

                    data += "&p=" + URLEncoder.encode(paths[i], "UTF-8");
                }
            }
            // pvtkey is sent only when a private key was supplied.
            if (!pvtKey.equals(""))
                data += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");

            URL url = new URL(urlString);

            HttpsURLConnection connection = (HttpsURLConnection) url
                    .openConnection();

            // Each of the four checked failures from building the socket factory becomes an
            // IOException. The caller's IOException handler then shows its own connection message
            // unless the text contains "Connection refused".
            try {
                connection.setSSLSocketFactory(Utility
                        .getSSLSocketFactory_Certificate(myCon
                                .getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(myCon
                        .getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(myCon
                        .getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(myCon
                        .getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(myCon
                        .getApplicationContext()
                        .getResources()
                        .getString(R.string.client_certificate_exception));
            }

            connection.setRequestMethod("POST");
            // gzip is requested here, but the response is unwrapped below only when the server
            // actually sets Content-Encoding to gzip.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "IDriveOnline-Android("
                    + Utility.getVersionName(myCon) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            DataOutputStream dataOutputStream = new DataOutputStream(
                    connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough because URLEncoder
            // output is pure ASCII.
            dataOutputStream.writeBytes(data);
            dataOutputStream.flush();
            dataOutputStream.close();

            InputStream in;
            in = connection.getInputStream();
            String contentEncoding = connection.getContentEncoding();

            if (contentEncoding != null
                    && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

            return in;
        } catch (IOException e) {
            // The original message is kept so the caller can still detect "Connection refused"; a
            // null message is replaced with the generic connection error text.
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
                throw new IOException(errorMessage);
            } else {
                throw new IOException(myCon.getResources().getString(
                        R.string.server_error_connection_msg));
            }

        }
    }

    /**
     * Refreshes the server address on a new thread using the stored sync or normal credentials. It
     * does not wait for the result and discards it, and it leaves isServerAddressRetried
     * untouched.
     */
    private void getServerThreadCall(final boolean isSync) {
        Runnable discriptorExec = new Runnable() {
            public void run() {
                SharedPreferences idrivePrefs = myCon.getSharedPreferences(
                        "IDrivePrefFile", 0);
                if (isSync) {
                    String username = idrivePrefs.getString(
                            "idrivesync_username", "");
                    String password = idrivePrefs.getString(
                            "idrivesync_password", "");
                    HttpUtils.getServerAddress(username, password, myCon, true);
                } else {
                    String username = idrivePrefs.getString("username",
                            "");
                    String password = idrivePrefs.getString("password",
                            "");
                    HttpUtils
                            .getServerAddress(username, password, myCon, false);
                }
            }

        };
        new Thread(discriptorExec).start();
    }

}
