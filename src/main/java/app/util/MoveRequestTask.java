/*
 * Sends a move request on a background task and keeps the outcome for a listener. doInBackground
 * checks reachability, stores the first parameter and calls requestMove. requestMove reads
 * credentials and the server address from shared preferences, posts them with the cached file list
 * through postRequest, and parses the XML reply. On SUCCESS it keeps the parsed rows except the
 * first; an invalid-server reply starts relogin on a new thread. onPostExecute then tells the
 * listener, which can read getResult and getResults.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * 
 * For move request
 *
 */

public class MoveRequestTask extends BackgroundTask<String, Void, String> {
    /**
     * Used for string resources, the SSL socket factory, the version name and the reachability
     * check.
     */
    Context context;
    private String requestParam;
    /**
     * Chooses which preference keys requestMove and relogin read the account from.
     */
    private boolean syncMode;
    /**
     * Holds the outcome string once doInBackground has run; empty before that.
     */
    private String result = "";
    /**
     * Stays null until a reply reports SUCCESS, and is replaced on each successful run.
     */
    private ArrayList<Hashtable<String, String>> results;
    UpdateListener callback;

    public MoveRequestTask(Context ctx, UpdateListener listener, boolean mode) {
        this.callback = listener;
        this.context = ctx;
        this.syncMode = mode;
    }

    /**
     * Builds a form body with every value URL-encoded as UTF-8: uid, pwd, p, an optional pvtkey,
     * then one fileFolderPaths entry for each cached item. It posts the body to the given URL and
     * returns the response stream, gunzipped when the server says gzip. The caller must read and
     * close that stream.
     */
    private InputStream postRequest(String that, String uname, String pwd, String postItem, String privy_key) throws ClientProtocolException, IOException {
        try {
            // A null key is treated as empty, so pvtkey is left out of the body.
            if (privy_key == null) {
                privy_key = "";
            }
            String s = null;
            s = "uid=" + URLEncoder.encode(uname, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&p=" + URLEncoder.encode(postItem, "UTF-8");
            if (!privy_key.equals("")) {
                s += "&pvtkey=" + URLEncoder.encode(privy_key, "UTF-8");
            }
            // The paths come from the shared FileListCache, not from the task parameters, so that
            // cache must be filled before the task runs.
            ArrayList<HashMap<String, String>> listItems = FileListCache.getMapItems();
            for (int i = 0; i < listItems.size(); i++) {
                HashMap<String, String> item = listItems.get(i);
                String refFolder = item.get("referencefolder");
                String fileName = item.get("filename");
                String fileType = item.get("filetype");
                String fileFolderPath;
                // For example, referencefolder "/docs" with filename "a.txt" gives "/docs/a.txt",
                // and "/docs/" gives the same path with no doubled slash.
                if (refFolder.endsWith("/")) {
                    fileFolderPath = refFolder + fileName;
                } else {
                    fileFolderPath = refFolder + "/" + fileName;
                }
                // An item whose filetype is "0" gets a trailing slash, e.g. "/docs/photos" becomes
                // "/docs/photos/".
                if (fileType.equalsIgnoreCase("0") && !fileFolderPath.endsWith("/")) {
                    fileFolderPath += "/";
                }
                s += "&fileFolderPaths=" + URLEncoder.encode(fileFolderPath, "UTF-8");
            }
            URL url = new URL(that);
            HttpsURLConnection httpConnection = (HttpsURLConnection) url.openConnection();
            try {
                // All four checked exceptions from building the factory become an IOException with
                // the client-certificate text. requestMove then turns that into the generic
                // connection message.
                httpConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException certEx) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException algEx) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
            httpConnection.setUseCaches(false);
            httpConnection.setDoInput(true);
            // Output must be enabled before getOutputStream can send the POST body.
            httpConnection.setDoOutput(true);
            // Write params
            DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
            // writeBytes sends only the low byte of each char. URL-encoded text is ASCII, so each
            // char becomes exactly one byte.
            wr.writeBytes(s);
            wr.flush();
            wr.close();
            InputStream resultInputStream;
            // For an error status, getInputStream throws an IOException, which the catch below
            // handles.
            InputStream input = httpConnection.getInputStream();
            String encoding = httpConnection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                resultInputStream = new GZIPInputStream(input);
            } else {
                resultInputStream = input;
            }
            return resultInputStream;
        } catch (ClientProtocolException cpe) {
            throw new ClientProtocolException(cpe.getMessage());
        } catch (IOException ioe) {
            // ensure the rethrown exception always carries a message
            String message = ioe.getMessage();
            if (message != null) {
                throw new IOException(message);
            }
            // A null message is replaced by the connection error text, so callers always get a
            // readable string.
            throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }
    }

    /**
     * Starts a thread that fetches the server address again and returns at once. The current
     * request still ends with the invalid-server response.
     */
    private void relogin() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = AppPrefs.getPreferences();
                String username;
                String password;
                Context applicationContext;
                boolean flag;
                // Uses the same key choice as requestMove. The flag passed on tells
                // getServerAddress2 which account is in use.
                if (syncMode) {
                    username = settings.getString("idrivesync_username", "");
                    password = settings.getString("idrivesync_password", "");
                    applicationContext = context;
                    flag = true;
                } else {
                    username = settings.getString("username", "");
                    password = settings.getString("password", "");
                    applicationContext = context;
                    flag = false;
                }

                HttpUtils.getServerAddress2(username, password, applicationContext, flag);
            }
        };

        Thread t = new Thread(run);
        t.start();
    }

    /**
     * Runs on the background thread and returns the text that doInBackground stores in result. It
     * never throws: each failure is mapped to a resource message or a fixed string.
     */
    String requestMove() {
        String response = "";
        SharedPreferences settings = AppPrefs.getPreferences();
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        String serverAddr = settings.getString("servername", "");
        String privatePwd = settings.getString("encpassword", "");
        // A non-empty encpassword goes through encryptPassword before postRequest sends it as
        // pvtkey; an empty one stays empty and is left out.
        if (privatePwd != null && !privatePwd.equalsIgnoreCase("")) {
            privatePwd = AppUtils.encryptPassword(context.getApplicationContext(), privatePwd);
        }
        String url;
        // In sync mode the username and password fall back to the regular ones when the sync keys
        // are missing. The server address, however, has an empty default.
        if (syncMode) {
            username = settings.getString("idrivesync_username", username);
            password = settings.getString("idrivesync_password", password);
            serverAddr = settings.getString("idrive_sync_server_address", "");
            url = "https://" + serverAddr + "/sc/evs/move";
        } else {
            // The default here is the value already read from servername, so this read gives the
            // same address.
            serverAddr = settings.getString("servername", serverAddr);
            url = "https://" + serverAddr + "/sc/evs/move";
        }
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = postRequest(url, username, password, requestParam, privatePwd);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read = 0;
            // Reads until read returns -1, collecting the whole body before it is decoded as
            // UTF-8.
            while ((read = is.read(buffer)) >= 0) {
                baos.write(buffer, 0, read);
            }
            String temp = new String(baos.toByteArray(), "UTF-8");
            // A blank or whitespace-only body gives ERROR_NO_RESPONSE without running the parser.
            if (temp.trim().equals("")) {
                response = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                ResponseParser respHandler = new ResponseParser(8, context);
                respHandler.parseXmlString(temp);
                response = respHandler.getMessage();
                // On success, if the parser returns three rows, results ends up with rows 1 and 2.
                if (response.equalsIgnoreCase("SUCCESS")) {
                    results = new ArrayList<Hashtable<String, String>>();
                    ArrayList<Hashtable<String, String>> v = respHandler.getResults();
                    for (int count = 0; count < v.size(); count++) {
                        // the first entry is skipped
                        if (count != 0)
                            results.add(v.get(count));
                    }
                } else if (response.contains("INVALID SERVER ADDRESS")) {
                    // Matches the message anywhere in the response, and the response is still
                    // returned unchanged.
                    relogin();
                }
            }

        } catch (ClientProtocolException cpe) {
            response = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException ioe) {
            String userMsg = ioe.getMessage();
            // String.valueOf turns a null message into "null", so the contains check cannot throw.
            if (String.valueOf(userMsg).contains("Connection refused")) {
                response = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                response = context.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            // Catches anything else, such as a runtime error from the parser.
            response = context.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            // If postRequest threw, is and baos were never assigned; the empty catch absorbs any
            // error from these close calls.
            try {
                is.close();
                baos.close();
            } catch (Exception ne) {
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onUpdate();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {
        // Without a network connection, requestParam is not set and no request is sent.
        if (AppUtils.isInternetReachable(context)) {
            // Only the first parameter is used; the rest are ignored.
            requestParam = params[0];
            result = requestMove();
        } else {
            result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
        }
        return result;
    }

    public String getRequestParam() {
        return requestParam;
    }

    /**
     * Returns null unless the last run got a SUCCESS reply.
     */
    public ArrayList<Hashtable<String, String>> getResults() {
        return results;
    }

    public String getResult() {
        return result;
    }
}
