/*
 * Checks whether a file with a given extension appears in a server search of one folder that uses
 * the "xml" search key. searchWithRetry calls doSearch, which posts the request through
 * openSearchStream, parses the reply with ResponseParser and sets status, searchResult and
 * matched; getMatched reads the answer afterwards. Error replies are handled as in the category
 * search: some show a toast and call AppUtils.deleteAllData, while an invalid server address or
 * device ID leads to a nested search that shares retryCount.
 */
package search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.upload2.BucketDedupCreator;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.StringListStore;

public class SearchFilesCccsApiClass {
    /**
     * Prefix for this class's retry and device ID log lines.
     */
    private String tag = "::::::::::::::: SearchFilesForCCCSAPIClass :::::::::::::::";
    private Context context = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor settingsEditor;
    SharedPreferences.Editor editor;
    private SharedPreferences settings = null;
    /**
     * dedupSetting is fixed at construction with a default of "no"; deviceId is read again before
     * each request.
     */
    private String dedupSetting = null, deviceId = null;
    /**
     * False until a SUCCESS reply is checked. It is reset to false when no stream arrives or the
     * reply is neither SUCCESS nor ERROR, but left as it was on an ERROR reply or an exception.
     */
    private boolean matched = false;
    /**
     * Set only on SUCCESS and used only to compute matched; no getter in this class exposes it.
     */
    private StringListStore searchResult = null;
    private Handler handler = null;
    /**
     * After a search it holds "SUCCESS", the server's error text, a dedup outcome or "error in
     * serach call", and it drives the loop in searchWithRetry.
     */
    private String status = "";
    /**
     * Only ever incremented and shared by searchWithRetry and the repeat paths in doSearch, so the
     * limit of two attempts spans the instance's lifetime.
     */
    private int retryCount = 0;

    public SearchFilesCccsApiClass(Context context) {
        this.context = context;
        this.settings = AppPrefs.getPreferences();
        this.settingsEditor = settings.edit();
        prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), context.MODE_PRIVATE);
        this.editor = prefs.edit();
        this.dedupSetting = settings.getString("dedup", "no");
        // Main-looper handler used to show toasts on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Sends the form as a POST over HTTPS and returns the body, wrapped for gzip when needed, or
     * null after logging any IOException; the caller closes the stream.
     */
    private InputStream openSearchStream(Context context, String searchURL, String userName, String password, String searchkey, String p, String dedup, String deviceIdServer) {
        InputStream responseStream = null;
        try {
            // URL encoding keeps paths with spaces or slashes intact: "/My Docs/" is sent as
            // p=%2FMy+Docs%2F.
            String urlParameters = "uid=" + URLEncoder.encode(userName, "UTF-8") +
                    "&pwd=" + URLEncoder.encode(password, "UTF-8")
                    + "&p=" + URLEncoder.encode(p, "UTF-8") +
                    "&searchkey=" + URLEncoder.encode(searchkey, "UTF-8");

            // device_id is added only in dedup mode.
            if (dedup.equalsIgnoreCase("yes"))
                urlParameters += "&device_id=" + URLEncoder.encode(deviceIdServer, "UTF-8");

            URL url = new URL(searchURL);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            try {
                // Socket factory failures become IOException, so the method returns null instead
                // of throwing.
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "CloudBox-Android(" + AppUtils.getVersionName(context) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(urlParameters);
            os.flush();
            os.close();
            responseStream = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            // Needed because gzip is requested explicitly above; without the wrapper the parser
            // would receive compressed bytes.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                responseStream = new GZIPInputStream(responseStream);
            }
        } catch (IOException e) {
            AppLogger.appendLog(context, "SearchFilesAPIClass: Exception while SearchFilesAPI call: " + e.getMessage());
        }
        return responseStream;
    }

    /**
     * Fetches the server address again with the stored credentials before the invalid-server
     * retry.
     */
    private void refreshLogin()
    {
        if (context != null) {
            String username = this.settings.getString("username", "");
            String password = this.settings.getString("password", "");
            HttpUtils.getServerAddress2(username, password, this.context, false);
        }
    }

    /**
     * Runs one search of filePath with the key "xml", then sets matched from the result list
     * stored under that path; ext is used only by the match test and passed on to repeats.
     */
    private void doSearch(String filePath, String ext) {
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        String serverURL = settings.getString("servername", "");
        deviceId = settings.getString("device_id_byserver", "");
        String searchKey = "xml";
        // filePath is sent unchanged as the search folder, whereas the category search builds its
        // own path.
        String searchPath = filePath;

        AppLogger.appendLog(context, "Search API called SearchFilesForCCCSAPIClass");
        String searchURL = "https://" + serverURL + "/sc/evs/searchFiles";
        InputStream in = null;
        try {
            in = openSearchStream(context, searchURL, username, password, searchKey, searchPath, dedupSetting, deviceId);
            if (in != null) {
                ResponseParser parser = new ResponseParser(24, context);
                parser.parseChecksums(in);
                String stat = parser.getMessage();
                AppLogger.appendLog(context, "SearchFilesForCCCSAPIClass API response :: " + stat);
                // searched path without its last character, used to look up the result list
                String lookupPath = filePath.substring(0, filePath.length()-1);
                // lookupPath is computed before the status check, so an empty filePath makes
                // substring throw even for an error reply; the catch logs it and matched stays
                // unchanged.
                if (stat.equalsIgnoreCase("SUCCESS")) {
                    status = ("SUCCESS");
                    searchResult = parser.getCache();
                    // For filePath "/Docs/" the list is looked up under "/docs", because the last
                    // character is dropped and the key is lowercased.
                    matched  = AppUtils.isInFirstFourItems(ext, searchResult.getList(lookupPath.toLowerCase()));
                    // A success with an empty result list is not reported through logApiCall.
                    if(AppUtils.isNetworkConnected(context) && searchResult.valueByKey.size()!=0 ) {
                        AppUtils.logApiCall(context, searchURL, "Success : Search files API call files count - "+ searchResult.valueByKey.size(), "false");
                    }
                } else if (stat.equalsIgnoreCase("ERROR")) {
                    String errorMessage = parser.getErrorDesc();
                    if(AppUtils.isNetworkConnected(context)) {
                        AppUtils.logApiCall(context, searchURL, "Error : "+ errorMessage, "true");
                    }
                    AppLogger.appendLog(context, "Error in SearchFilesForCCCSAPIClass errorMessage is :: " + errorMessage);
                    status = errorMessage;
                    // Credential and account-state errors here show a toast and call
                    // AppUtils.deleteAllData, and status keeps the error text.
                    if (errorMessage.equalsIgnoreCase("invalid username or password") ||
                            errorMessage.equalsIgnoreCase("INVALID PASSWORD")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from SearchFilesForCCCSAPIClass - " + "> " + "makeHttpCallForSearch() :: " + errorMessage);
                        AppUtils.deleteAllData(context);
                    } else if (errorMessage.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from SearchFilesForCCCSAPIClass - " + "> " + "makeHttpCallForSearch() 1:: " + errorMessage);
                        AppUtils.deleteAllData(context);
                    } else if (errorMessage.contains("You are trying to access a cancelled account")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from SearchFilesForCCCSAPIClass - " + "> " + "makeHttpCallForSearch() 2:: " + errorMessage);
                        AppUtils.deleteAllData(context);
                    } else if (errorMessage.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from SearchFilesForCCCSAPIClass - " + "> " + "makeHttpCallForSearch() 3:: " + errorMessage);
                        AppUtils.deleteAllData(context);
                    } else if (errorMessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });

                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from SearchFilesForCCCSAPIClass - " + "> " + "makeHttpCallForSearch() 4:: " + errorMessage);
                        AppUtils.deleteAllData(context);
                    } else if (errorMessage.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE") || errorMessage.contains("Your account is temporarily unavailable")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                    } else if (errorMessage.toUpperCase().contains("INVALID SERVER ADDRESS")) {
                        refreshLogin();
                        if (retryCount < 2) {
                            retryCount++;
                            searchWithRetry(filePath, ext);
                        }
                    } else if (errorMessage.toUpperCase().contains("INVALID DEVICE ID") && dedupSetting.equalsIgnoreCase("yes")) {
                        AppLogger.appendLog(context, tag + "INVALID DEVICE ID");
                        BucketDedupCreator dedupCreator = new BucketDedupCreator();
                        status = dedupCreator.createBucketDedup2(context, false);
                        // Repeats only if the dedup setup reports SUCCESS and fewer than two
                        // attempts are counted. status gets the failure text first, so the
                        // repeated doSearch can overwrite it.
                        if (!status.equalsIgnoreCase("SUCCESS") || retryCount >= 2) {
                            status = "error in serach call";
                        } else {
                            // Direct repeat after bucket creation; it adds to retryCount.
                            retryCount++;
                            status = "error in serach call";
                            doSearch(filePath, ext);
                        }
                    }
                } else {
                    matched = false;
                }
            } else {
                matched = false;
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, "Exception while making Search API call:" + e.getMessage());
            e.getStackTrace();
        } finally {
            // Closing in finally releases the stream after parse exceptions and after nested
            // searches.
            if (in != null) try {
                in.close();
            } catch (IOException f) {
                f.printStackTrace();
            }
        }
    }

    // Repeats the search until it succeeds or two attempts are used up
    public void searchWithRetry(String filePath, String ext) {
        // The do-while makes at least one attempt even when earlier calls have already pushed
        // retryCount to 2 or more. From 0, two failed attempts raise it to 2 and end the loop;
        // there is no cancel check here.
        do {
            doSearch(filePath, ext);
            retryCount++;
            if (!status.equalsIgnoreCase("SUCCESS")) {
                AppLogger.appendLog(context, tag + ": search call failed for category = "+" trails = " + retryCount);
            }
        } while (!status.equalsIgnoreCase("SUCCESS") && (retryCount < 2));
    }

    /**
     * Meaningful only after searchWithRetry returns; on a new instance it stays false if no search
     * succeeded.
     */
    public boolean getMatched() {
        return matched;
    }
}
