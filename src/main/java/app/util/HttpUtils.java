/*
 * Talks to an account service over HTTPS POST to find which data center and web API server an
 * account uses, and stores the answers in shared preferences. getServerAddress2, and the wrappers
 * that forward to it, reads the stored data center. If that pref is empty it returns "FAIL" and
 * may start an AccountInfoTask; otherwise it posts the credentials to that data center and saves
 * the returned server names. AccountInfoTask runs fetchAccountQuota, which posts through postForm
 * and saves quota and data-center prefs, and then reruns the lookup through
 * retryWithStoredCredentials. The static retryCount links these paths and limits how many tasks a
 * run of empty-pref lookups can start.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.EasySSLSocketFactory;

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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;

public class HttpUtils {

    /**
     * Shared by all threads and calls. It starts at 1 and each AccountInfoTask run adds one.
     * getServerAddress2 resets it to 1 after storing a server address, and it only starts tasks
     * while the counter is at most 2.
     */
    private static int retryCount = 1;

    /**
     * Posts the credentials as a URL-encoded form to serverUrl and returns the response body
     * stream, unwrapped from gzip when the server sends it compressed. The caller owns the stream
     * and must close it. Failures surface as IOException carrying the original message, or the
     * connection-error resource text when that message is null.
     */
    private static InputStream postForm(Context context, String serverUrl, String username, String password, String pvtKey) throws IOException {

        InputStream is = null;

        // A null key becomes empty so the equals check below needs no null guard, and the pvtkey
        // field is then left out; with key null the query is USERNAME=a&PASSWORD=b for user a and
        // password b.
        if (pvtKey == null) {
            pvtKey = "";
        }

        String query = "";
        try {
            // username and password must be non-null: URLEncoder.encode dereferences its argument,
            // and the catches below handle only IOException types.
            query = "USERNAME=" + URLEncoder.encode(username, "UTF-8")
                    + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8");
            if (! pvtKey.equals("")) {
                query = query + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }

            URL url = new URL(serverUrl);

            // The cast needs an https URL; opening an http URL gives a connection of another type,
            // and the cast throws ClassCastException.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            try {
                // Certificate setup errors become an IOException with the
                // client_certificate_exception text, and the outer IOException catch rethrows it
                // with that same message.
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            // Because gzip is accepted, the body may come back compressed; the content-encoding
            // check below wraps the stream when needed.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "CloudBackup-Android(" + AppUtils.getVersionName(context) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            // doOutput must be true before getOutputStream is called, or the connection refuses to
            // give a request body.
            conn.setDoOutput(true);

            // Write parameters to the connection
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char; that is enough here because
            // URLEncoder output and the field names are all ASCII.
            dos.writeBytes(query);
            dos.flush();
            dos.close();

            // This sends the request. For error statuses, getInputStream below throws IOException,
            // which ends in the catch further down.
            int responseCode = conn.getResponseCode();

            // Read from the connection
            is = conn.getInputStream();

            String responseEncoding = conn.getContentEncoding();

            if ((responseEncoding != null) && responseEncoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
        } catch (ClientProtocolException e) {

            // ClientProtocolException is a subclass of IOException, so this catch has to come
            // before the IOException one to keep its type for callers.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {

            // Only the message is kept, not the cause; a null message is replaced by the
            // connection-error text, so callers always get a non-null message.
            String message = e.getMessage();
            if (message != null) {
                throw new IOException(message);
            } else {
                throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
            }
        }

        return is;
    }

    /**
     * Reruns the lookup with credentials read from prefs: the sync pair when syncMode is true, the
     * main pair otherwise. A missing key gives an empty string. The lookup's return value is
     * dropped; only the prefs it writes matter.
     */
    private static void retryWithStoredCredentials(Context context, boolean syncMode) {

        SharedPreferences prefs = AppPrefs.getPreferences();
        String username;
        String password;

        if (syncMode) {
            username = prefs.getString("idrivesync_username", "");
            password = prefs.getString("idrivesync_password", "");
        } else {
            username = prefs.getString("username", "");
            password = prefs.getString("password", "");
        }

        getServerAddress2(username, password, context, syncMode);
    }

    /**
     * Posts the stored main-account credentials to the account-info endpoint, together with the
     * encrypted password when one is stored, and parses the XML reply. It saves quota, plan and
     * data-center values to prefs. syncMode only affects the retry. Exceptions become the returned
     * text instead of propagating. The result is "SUCCESS", "" after an invalid-server-address
     * reply, the parser's error description, or a resource error string.
     */
    private static String fetchAccountQuota(Context context, boolean syncMode) {

        String resultString = "";
        String username = "";
        String password = "";
        String encPwd = null;
        InputStream entity = null;

        SharedPreferences prefs = AppPrefs.getPreferences();

        username = prefs.getString("username", "");
        password = prefs.getString("password", "");

        // An empty stored value leaves encPwd as "", so postForm omits the pvtkey field.
        encPwd = prefs.getString("encpassword", "");
        if(encPwd != null && !encPwd.equalsIgnoreCase(""))
            encPwd = AppUtils.encryptPassword(context, encPwd);

        ByteArrayOutputStream bos = null;
        try {
            entity = postForm(context, "https://app.cloudbackup.example/appjsp/IDELiteAccountInfo.jsp", username, password, encPwd);
            bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int bytesRead = 0;

            // read returns -1 only at end of stream; zero-byte reads are skipped. The whole body
            // is buffered before it is decoded as UTF-8.
            while ((bytesRead = entity.read(b)) >= 0) {
                if (bytesRead > 0) {
                    bos.write(b, 0, bytesRead);
                }
            }

            byte[] result = bos.toByteArray();
            String responseString = new String(result, "UTF-8");
            AppLogger.appendLog(context, "HttpUtils -> getAccQuota() API response :: " + responseString);

            // A body of only whitespace counts as no response.
            if (!responseString.trim().equals("")) {
                ResponseParser parser = new ResponseParser(22, context);
                parser.parseXmlString(responseString);

                String message = parser.getMessage();
                Resources resources;
                // If the parser gave a null message, this call would throw, and the result would
                // be the generic ERROR_EXCEPTION text.
                if (message.equalsIgnoreCase("SUCCESS")) {

                    ArrayList<Hashtable<String, String>> results = parser.getResults();

                    // Only the first result row is used.
                    if (results != null && results.size() > 0) {
                        Hashtable<String, String> hash = results.get(0);

                        String quota = hash.get("totalquota");
                        String usedQuota = hash.get("usedquota");
                        String fileCount = hash.get("fcount");
                        String playType = hash.get("playtype");
                        String endDate = hash.get("enddate");
                        String accType = hash.get("accounttype");
                        String planCode = hash.get("planCode");
                        String optionId = hash.get("optionid");
                        String dataCenter = "";
                        String sync_datacenter = "";

                        // Both data-center keys are optional. When one is absent the local value
                        // stays "" and the pref below keeps its earlier value instead of being
                        // cleared.
                        if (hash.containsKey("data_center"))
                            dataCenter = hash.get("data_center");
                        if (hash.containsKey("sync_datacenter"))
                            sync_datacenter = hash.get("sync_datacenter");

                        // Data centers are saved even if quota turns out to be missing below, so a
                        // later lookup can still build its URL.
                        SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
                        if (dataCenter != null && !dataCenter.isEmpty()) {
                            editor.putString("evs_data_center", dataCenter);
                            AppLogger.appendLog(context, "HttpUtils - > getAccQuota() :: EVS data center :: " + dataCenter);
                        }
                        if (sync_datacenter != null && !sync_datacenter.isEmpty()) {
                            editor.putString("sync_data_center", sync_datacenter);
                            AppLogger.appendLog(context, "HttpUtils - > getAccQuota() :: SYNC data center :: " + sync_datacenter);
                        }
                        editor.apply();

                        // quota marks the row as usable. The other fields may be null, and
                        // putString with null removes that key.
                        if (quota != null) {
                            SharedPreferences.Editor editor2 = prefs.edit();
                            editor2.putString("totalquota", quota);
                            editor2.putString("usedquota", usedQuota);
                            editor2.putString("filecount", fileCount);
                            editor2.putString("playtype", playType);
                            editor2.putString("enddate", endDate);
                            editor2.putString("accounttype", accType);
                            editor2.putString("accounttype", accType);
                            editor2.putString("typeofaccount", planCode);
                            editor2.putString("accountOptionID", optionId);

                            editor2.apply();
                        } else {
                            resources = context.getResources();
                            resultString = resources.getString(R.string.ERROR_NO_RESPONSE);
                        }
                    } else {
                        resources = context.getResources();
                        resultString = resources.getString(R.string.ERROR_NO_RESPONSE);
                    }

                    // resultString is still empty only when no error text was set along the way.
                    if (resultString.isEmpty()) {
                        resultString = "SUCCESS";
                    }

                } else if(message.contains("INVALID SERVER ADDRESS")) {

                    // The reply names a stale server address, so the lookup reruns at once on this
                    // thread. The result is "" instead of an error. The rerun waits if another
                    // thread holds the lookup's class lock.
                    retryWithStoredCredentials(context, syncMode);
                    resultString = "";
                }
                else {
                    resultString = parser.getErrorDesc();
                }

                // Any parsed reply other than SUCCESS is reported with its raw body when the
                // network is up, including the invalid-address case. Blank bodies and exceptions
                // are not reported.
                if (AppUtils.isNetworkConnected(context) && !message.equalsIgnoreCase("SUCCESS"))
                    AppUtils.reportApiError(context, "https://app.cloudbackup.example/appjsp/IDELiteAccountInfo.jsp", "Error : " + responseString, "true");
            } else {

                resultString = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }
        } catch (ClientProtocolException e) {

            resultString = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {

            String message = e.getMessage();
            // String.valueOf turns a null message into "null" so contains cannot throw; a refused
            // connection maps to the maintenance text.
            if (String.valueOf(message).contains("Connection refused")) {
                resultString = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                resultString = context.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {

            resultString = context.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                if (entity != null) {
                    entity.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return resultString;
    }

    /**
     * Background job started by getServerAddress2 when a data-center pref is empty. It fetches
     * account info, then reruns the lookup. The stored context is used from the worker thread.
     */
    public static class AccountInfoTask extends BackgroundTask<String, String, String> {

        private String result;
        boolean syncMode;
        public Context context;

        public AccountInfoTask(Context context, boolean syncMode) {
            this.context = context;
            this.syncMode = syncMode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Worked example: the first empty-pref lookup sees 1 and starts a task. That task
            // raises the count to 2, and its rerun can start one more. The second task raises it
            // to 3, and after that an empty pref only gives "FAIL" until a stored server address
            // resets the count.
            retryCount++;

            result = fetchAccountQuota(context, syncMode);

            // This rerun happens whatever fetchAccountQuota returned, and its result is not
            // returned by the task. After an invalid-address reply the lookup runs twice, because
            // fetchAccountQuota already reran it.
            retryWithStoredCredentials(context, syncMode);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Builds an Apache HttpClient whose SingleClientConnManager holds one connection at a time.
     * The retry handler retries a failed request up to 3 times, even after it was sent. If setup
     * throws, the plain default client is returned, or null if its own constructor failed.
     */
    public static HttpClient createHttpClient() {

        DefaultHttpClient client = null;
        try {
            client = new DefaultHttpClient();

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // HTTPS goes through EasySSLSocketFactory on 443 and plain HTTP through the default
            // factory on 80.
            schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), schemeRegistry);
            // The new client reuses the first client's params object; the first client only
            // supplies those default params.
            DefaultHttpClient newClient = new DefaultHttpClient(mgr, client.getParams());
            newClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
            return newClient;
        } catch (Exception e) {
            return client;
        }
    }

    /** The names callers use for getServerAddress2. */
    public static String getServerAddress(String username, String password, Context context, boolean syncMode) {
        return getServerAddress2(username, password, context, syncMode);
    }

    /**
     * Each wrapper passes its arguments unchanged, so all of them share the lookup's class lock,
     * prefs writes and retry limit.
     */
    public static String login(String username, String password, Context context, boolean syncMode) {
        return getServerAddress2(username, password, context, syncMode);
    }

    public static String relogin(String username, String password, Context context, boolean syncMode) {
        return getServerAddress2(username, password, context, syncMode);
    }

    public static String authenticate(String username, String password, Context context, boolean syncMode) {
        return getServerAddress2(username, password, context, syncMode);
    }

    public static String checkCredentials(String username, String password, Context context, boolean syncMode) {
        return getServerAddress2(username, password, context, syncMode);
    }

    public static String refreshServerAddress(String username, String password, Context context, boolean syncMode) {
        return getServerAddress2(username, password, context, syncMode);
    }

    public static String fetchServerAddress(String username, String password, Context context, boolean syncMode) {
        return getServerAddress2(username, password, context, syncMode);
    }

    /**
     * Synchronized on HttpUtils.class, so only one lookup runs at a time. The result is "FAIL"
     * when the needed data center pref is empty, "SUCCESS", a parser or resource error string, or
     * the error message after an I/O failure while reading.
     */
    public static synchronized String getServerAddress2(String username, String password, Context context, boolean syncMode) {

        // result stays null unless an error branch sets it; a null at the end of the success path
        // becomes "SUCCESS".
        String result = null;
        HttpsURLConnection urlConnection = null;
        InputStream entity = null;

        SharedPreferences prefs = AppPrefs.getPreferences();
        prefs.getString("syncEnabled", "");
        String evsDataCenter = prefs.getString("evs_data_center", "");
        // When offline, no task is started, but an empty pref still makes the method return "FAIL"
        // below.
        if ((evsDataCenter == null || evsDataCenter.isEmpty()) && AppUtils.isNetworkConnected(context)) {
            if (retryCount <= 2) {
                AppLogger.appendLog(context, "HttpUtils - > getServerAddress() :: EVS data center pref is empty hence calling IDELiteAccountInfo.jsp" +
                        " to get the EVS data center:: " + evsDataCenter);
                // Runs asynchronously, so this call still sees the empty pref and returns "FAIL"
                // below. The task stores the data center and then calls this method again on its
                // own thread.
                new AccountInfoTask(context, syncMode).executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
            }
        }

        String serverUrl;
        if (syncMode) {
            String sync_datacenter = prefs.getString("sync_data_center", "");
            // In sync mode both data centers are checked, so one call can start two tasks when
            // both prefs are empty.
            if ((sync_datacenter == null || sync_datacenter.isEmpty()) && AppUtils.isNetworkConnected(context)) {
                if (retryCount <= 2) {
                    AppLogger.appendLog(context, "HttpUtils - > getServerAddress() :: SYNC data center pref is empty hence calling IDELiteAccountInfo.jsp" +
                            " to get the SYNC data center:: " + evsDataCenter);
                    new AccountInfoTask(context, syncMode).executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
                }
            }
            // In sync mode only the sync data center decides the request; an empty EVS pref alone
            // does not stop it. The pref value is used as the host, so host-a gives an https
            // request to host-a with the /sc/evs/getServerAddress path.
            if (sync_datacenter == null || sync_datacenter.isEmpty()) {
                return "FAIL";
            } else {
                serverUrl = "https://" + sync_datacenter + "/sc/evs/getServerAddress";
                AppLogger.appendLog(context, "HttpUtils - > getServerAddress() :: SYNC data center :: " + sync_datacenter);
            }
        } else {
            if (evsDataCenter != null && !evsDataCenter.isEmpty()) {
                serverUrl = "https://" + evsDataCenter + "/sc/evs/getServerAddress";
                AppLogger.appendLog(context, "HttpUtils - > getServerAddress() :: EVS data center :: " + evsDataCenter);
            } else {
                return "FAIL";
            }
        }

        ByteArrayOutputStream bos = null;
        try {
            String query = "";
            try {
                // The field names here are uid and pwd, not postForm's names, and no key is sent.
                query = "uid=" + URLEncoder.encode(username, "UTF-8")
                        + "&pwd=" + URLEncoder.encode(password, "UTF-8");

                URL url = new URL(serverUrl);

                urlConnection = (HttpsURLConnection) url.openConnection();

                try {
                    // The application context is passed, so the socket factory does not hold on to
                    // a shorter-lived context.
                    urlConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                    throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
                }

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                urlConnection.setRequestProperty("User-Agent", "CloudBackup-Android(" + AppUtils.getVersionName(context) + ")");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Write parameters to the connection
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                dos.writeBytes(query);
                dos.flush();
                dos.close();

                int responseCode = urlConnection.getResponseCode();

                // Read from the connection
                entity = urlConnection.getInputStream();
                String responseEncoding = urlConnection.getContentEncoding();

                if ((responseEncoding != null) && responseEncoding.equalsIgnoreCase("gzip")) {
                    entity = new GZIPInputStream(entity);
                }
            } catch (IOException e) {

                // Connection-stage failures are sorted by searching the message for resource
                // texts. The no-network text sets the no-internet result and falls through. The
                // certificate text returns at once. Anything else is rethrown.
                AppLogger.appendLog(context, "Exception in HttpUtils -> getServerAddress() : " + AppUtils.stackTraceToString(e));

                String message = e.getMessage();
                if (String.valueOf(message).contains(context.getResources().getString(R.string.server_error_no_network))) {
                    result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
                } else if (String.valueOf(message).contains(context.getResources().getString(R.string.client_certificate_exception))) {
                    result = context.getResources().getString(R.string.client_certificate_exception);
                    return result;
                } else {
                    // The outer IOException catch turns this into the returned no-internet
                    // message.
                    throw new IOException(AppUtils.getNoInternetMessage(context));
                }
            }

            bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int bytesRead = 0;

            // Reads the body into memory in 8 KB chunks; -1 ends the loop and empty reads are
            // skipped.
            while ((bytesRead = entity.read(b)) >= 0) {
                if (bytesRead > 0) {
                    bos.write(b, 0, bytesRead);
                }
            }

            byte[] response = bos.toByteArray();
            String responseString = new String(response, "UTF-8");

            if (!responseString.trim().equals("")) {
                ResponseParser parser = new ResponseParser(8, context.getApplicationContext());
                parser.parseXmlString(responseString);

                String message = parser.getMessage();
                if (message.equalsIgnoreCase("SUCCESS")) {
                    AppLogger.appendLog(context, "HttpUtils - > getServerAddress() Success response 1 :: " + message);
                    ArrayList<Hashtable<String, String>> results = parser.getResults();

                    if (results != null && results.size() > 0) {

                        Hashtable<String, String> hash = results.get(0);
                        // Only webApiServer decides success. faceWebApiServer is optional and
                        // stored only outside sync mode; when it is empty the old pref is kept.
                        String webAPIserver = hash.get("webApiServer");
                        String webApiServerFace = hash.get("faceWebApiServer");

                        if (webAPIserver != null) {
                            SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();

                            if (syncMode) {
                                // Sync and main modes write different keys, so both server
                                // addresses can be kept at once.
                                editor.putString("idrive_sync_server_address", webAPIserver);
                            } else {

                                if (webApiServerFace != null && !webApiServerFace.isEmpty()) {
                                    editor.putString("faceservername", webApiServerFace);
                                }
                                editor.putString("servername", webAPIserver);
                            }
                            editor.apply();
                            // The reset lets a later empty data-center pref start tasks again.
                            retryCount = 1;
                        } else {

                            result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                        }
                    } else {

                        result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    }
                    if (result == null) {
                        result = "SUCCESS";
                    }
                } else {
                    // The raw error response is only logged here, unlike fetchAccountQuota, which
                    // also reports it.
                    result = parser.getErrorDesc();
                    AppLogger.appendLog(context, "HttpUtils - > getServerAddress() Error response :: " + responseString);
                }
            } else {

                result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }
        } catch (ClientProtocolException e) {

            AppLogger.appendLog(context, "ClientProtocolException in HttpUtils -> getServerAddress() 1 : ");
            // Caught before the IOException branch because ClientProtocolException is a subclass
            // of it.
            result = context.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {

            // The result is the exception's message, or the connection error when it has none.
            AppLogger.appendLog(context, "Exception in HttpUtils -> getServerAddress() 2 : " + AppUtils.stackTraceToString(e));
            String message = e.getMessage();
            if (message != null) {
                result = message;
            } else {
                result = context.getResources().getString(R.string.server_error_connection_msg);
            }
            new IOException(result).printStackTrace();
        } catch (Exception e) {

            AppLogger.appendLog(context, "Exception in HttpUtils -> getServerAddress() 3 : " + AppUtils.stackTraceToString(e));
            // Only the no-internet text set by the inner catch survives here. When the inner catch
            // sets the no-internet result, entity stays null and the read below fails into this
            // branch. Any other result becomes ERROR_EXCEPTION.
            if (result != null && result.contains(context.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
                result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            } else {
                result = context.getResources().getString(R.string.ERROR_EXCEPTION);
            }
        } finally {
            // finally also runs on the early certificate-error return, so the connection is still
            // closed. The "FAIL" returns happen before anything is opened.
            try {
                if (entity != null) {
                    entity.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception ex) {
                // failures while closing are ignored
            }
        }

        return result;
    }
}
