/*
 * Runs a file search against the account's server for one media category and keeps the outcome for
 * the caller. The constructor reads the stored settings once. searchWithRetry drives doSearch,
 * which builds the category path, posts the request through openSearchStream and reads the reply
 * with ResponseParser. Results land in the shared fields status and searchResult, which are read
 * afterwards through getStatus and getSearchResult. Some server errors show a toast and call
 * AppUtils.deleteAllData, while an invalid server address or device ID leads to a repeat search
 * that counts against the same retryCount.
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

public class SearchFilesApiClass {
    /**
     * Prefix for the log lines this class writes about retries and device ID errors.
     */
    private String tag = "::::::::::::::: SearchFilesAPIClass :::::::::::::::";
    private Context context = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor settingsEditor;
    SharedPreferences.Editor editor;
    private SharedPreferences settings = null;
    /**
     * dedupSetting is read once in the constructor and defaults to "no", so an existing instance
     * does not see later changes to the stored setting; deviceId is read again on every doSearch.
     */
    private String dedupSetting = null, deviceId = null, rootFolder = null;
    /**
     * Empty until a search finishes. Afterwards it holds "SUCCESS", the server's error text, the
     * no-response string, a dedup outcome or "error in serach call". An exception inside doSearch
     * leaves it as it was.
     */
    private String status = "";
    /**
     * Stays null until a search returns SUCCESS, and keeps the last successful result after later
     * failures.
     */
    private StringListStore searchResult = null;
    /**
     * Shared by searchWithRetry and the repeat paths inside doSearch and only ever incremented, so
     * the two-attempt limit applies across the whole life of one instance.
     */
    private int retryCount = 0;
    /**
     * Read only by searchWithRetry between attempts; setting it does not interrupt a request
     * already in progress.
     */
    private boolean cancelled = false;
    /**
     * Bound to the main looper, so toasts posted from doSearch are shown on the main thread
     * whichever thread runs the search.
     */
    private Handler handler = null;

    public SearchFilesApiClass(Context context) {
        this.context = context;
        this.settings = AppPrefs.getPreferences();
        this.settingsEditor = settings.edit();
        prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), context.MODE_PRIVATE);
        this.editor = prefs.edit();
        this.dedupSetting = settings.getString("dedup", "no");
        // Device identifier used as the top folder of category paths when dedup is off.
        this.rootFolder = AppUtils.getDeviceIdentifier(context);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts the search form and returns the response body, or null when any IOException occurs,
     * including certificate setup failures and HTTP error replies that make getInputStream throw;
     * the failure is only logged. The caller owns the returned stream and must close it.
     */
    private InputStream openSearchStream(Context context, String searchURL, String userName, String password, String searchkey, String p, String dedup, String deviceIdServer) {
        InputStream responseStream = null;
        try {
            // Every value is URL-encoded, so a path like "/Other Files" is sent as
            // p=%2FOther+Files.
            String urlParameters = "uid=" + URLEncoder.encode(userName, "UTF-8") +
                    "&pwd=" + URLEncoder.encode(password, "UTF-8")
                    + "&p=" + URLEncoder.encode(p, "UTF-8") +
                    "&searchkey=" + URLEncoder.encode(searchkey, "UTF-8");

            // The server-side device ID is sent only in dedup mode, the same mode in which
            // doSearch leaves the device folder out of the path.
            if (dedup.equalsIgnoreCase("yes"))
                urlParameters += "&device_id=" + URLEncoder.encode(deviceIdServer, "UTF-8");


            URL url = new URL(searchURL);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            try {
                // Checked exceptions from building the socket factory are rethrown as IOException,
                // so the single catch below logs them and the method returns null.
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
            // Because gzip is requested explicitly, the connection does not decompress the reply
            // itself, which is why the stream is wrapped below when the reply reports gzip
            // encoding.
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
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                responseStream = new GZIPInputStream(responseStream);
            }
        } catch (IOException e) {
            AppLogger.appendLog(context, "SearchFilesAPIClass: Exception while SearchFilesAPI call: " + e.getMessage());
        }
        return responseStream;
    }

    /**
     * Asks HttpUtils for the server address again using the stored username and password; it runs
     * before the retry after an invalid server address error.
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
     * Performs one search for a media category code and records the outcome in status and
     * searchResult; some errors start a nested search that updates the same fields.
     */
    private void doSearch(int mediaType) {
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        String serverURL = settings.getString("servername", "");
        deviceId = settings.getString("device_id_byserver", "");
        String searchKey = null;
        String searchPath = null;
        AppLogger.appendLog(context, "Search API called SearchFilesAPIClass");
        String searchURL = "https://" + serverURL + "/sc/evs/searchFiles";
        InputStream in = null;
        // Codes 1, 2, 6 and 7 pick a category folder, and any other code searches the root "/"
        // with "*.*". With dedup off and a device identifier of "abc", code 1 gives "/abc/Photos";
        // with dedup "yes" it stays "/Photos".
        switch (mediaType) {
            case 1:
                AppLogger.appendLog(context, "SearchFilesAPIClass called for Photos category");
                searchKey = "*.*";
                searchPath = "/Photos";
                searchPath = dedupSetting.equalsIgnoreCase("yes") ? searchPath : ("/" + rootFolder + searchPath);
                break;
            case 2:
                AppLogger.appendLog(context, "SearchFilesAPIClass called for Videos category");
                searchKey = "*.*";
                searchPath = "/Videos";
                searchPath = dedupSetting.equalsIgnoreCase("yes") ? searchPath : ("/" + rootFolder + searchPath);
                break;
            case 6:
                AppLogger.appendLog(context, "SearchFilesAPIClass called for Music category");
                searchKey = "*";
                searchPath = "/Music";
                searchPath = dedupSetting.equalsIgnoreCase("yes") ? searchPath : ("/" + rootFolder + searchPath);
                break;
            case 7:
                AppLogger.appendLog(context, "SearchFilesAPIClass called for Other Files category");
                searchKey = "*";
                searchPath = "/Other Files";
                searchPath = dedupSetting.equalsIgnoreCase("yes") ? searchPath : ("/" + rootFolder + searchPath);
                break;
            default:
                searchKey = "*.*";
                searchPath = "/";
                break;
        }
        try {
            in = openSearchStream(context, searchURL, username, password, searchKey, searchPath, dedupSetting, deviceId);
            if (in != null) {
                ResponseParser parser = new ResponseParser(24, context);
                parser.parseChecksums(in);
                String stat = parser.getMessage();
                AppLogger.appendLog(context, "SearchFilesAPIClass API response :: " + stat);
                // Only a SUCCESS reply replaces searchResult; an empty result still counts as
                // success but is not reported through logApiCall.
                if (stat.equalsIgnoreCase("SUCCESS")) {
                    searchResult = parser.getCache();
                    status = ("SUCCESS");
                    if(AppUtils.isNetworkConnected(context) && searchResult.valueByKey.size()!=0 ) {
                        AppUtils.logApiCall(context, searchURL, "Success : Search files API call files count - "+ searchResult.valueByKey.size(), "false");
                    }
                } else if (stat.equalsIgnoreCase("ERROR")) {
                    String errorMessage = parser.getErrorDesc();
                    status = errorMessage;
                    AppLogger.appendLog(context, "Error in SearchFilesAPIClass errorMessage is :: " + errorMessage);
                    if(AppUtils.isNetworkConnected(context)) {
                        AppUtils.logApiCall(context, searchURL, "Error : "+ errorMessage, "true");
                    }
                    // These credential and account-state errors show a toast and call
                    // AppUtils.deleteAllData, and status keeps the server's error text.
                    if (errorMessage.equalsIgnoreCase("invalid username or password") ||
                            errorMessage.equalsIgnoreCase("INVALID PASSWORD")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from SearchFilesAPIClass - " + "> " + "makeHttpCallForSearch() :: " + errorMessage);
                        AppUtils.deleteAllData(context);
                    } else if (errorMessage.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from SearchFilesAPIClass - " + "> " + "makeHttpCallForSearch() 1:: " + errorMessage);
                        AppUtils.deleteAllData(context);
                    } else if (errorMessage.contains("You are trying to access a cancelled account")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from SearchFilesAPIClass - " + "> " + "makeHttpCallForSearch() 2:: " + errorMessage);
                        AppUtils.deleteAllData(context);
                    } else if (errorMessage.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from SearchFilesAPIClass - " + "> " + "makeHttpCallForSearch() 3:: " + errorMessage);
                        AppUtils.deleteAllData(context);
                    } else if (errorMessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        handler.post(new Runnable() {
                            public void run() {
                                Toast toast = Toast.makeText(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });

                        AppLogger.appendLog(context, "Utility.deleteAlldata() called from SearchFilesAPIClass - " + "> " + "makeHttpCallForSearch() 4:: " + errorMessage);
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
                        AppLogger.appendLog(context, tag + ": getServerThreadCall() called");
                        if (retryCount < 2) {
                            retryCount++;
                            searchWithRetry(mediaType);
                        }
                    } else if(errorMessage.toUpperCase().contains("INVALID DEVICE ID") && dedupSetting.equalsIgnoreCase("yes")) {
                        AppLogger.appendLog(context, tag + "INVALID DEVICE ID");
                        BucketDedupCreator dedupCreator = new BucketDedupCreator();
                        status = dedupCreator.createBucketDedup2(context, false);
                        // Repeats only when the dedup setup returns SUCCESS and fewer than two
                        // attempts have been counted. status is set to the failure text before the
                        // direct doSearch call, so a successful repeat overwrites it with SUCCESS;
                        // otherwise the text stays.
                        if (!status.equalsIgnoreCase("SUCCESS") || retryCount >= 2) {
                            status = "error in serach call";
                        } else {
                            status = "error in serach call";
                            retryCount++;
                            doSearch(mediaType);
                        }
                    }
                } else {
                    status = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                }
            } else {
                status = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, "Exception while making Search API call:" + AppUtils.stackTraceToString(e));
            e.getStackTrace();
        } finally {
            // Closing in finally also releases the stream after parse exceptions and after nested
            // searches return.
            if (in != null) try {
                in.close();
            } catch (IOException f) {
                f.printStackTrace();
            }
        }
    }

    // Repeats the search until it succeeds, two attempts are used up or it is cancelled
    public void searchWithRetry(int mediatype) {
        // Each pass counts one attempt. Starting from 0, a failed first call raises retryCount to
        // 1 and loops again; a second failure raises it to 2 and stops, so at most two passes run
        // here unless doSearch's own repeat paths add more. Cancellation is checked only after a
        // failed attempt.
        while (true) {
            doSearch(mediatype);
            retryCount++;
            if (!status.equalsIgnoreCase("SUCCESS")) {
                AppLogger.appendLog(context, tag + ": search call failed for category = "+mediatype+" trails = " + retryCount);
            }
            if (status.equalsIgnoreCase("SUCCESS") || retryCount >= 2)
                break;
            if (cancelled)
                break;
        }
    }

    /**
     * Meaningful only after searchWithRetry returns; callers compare it with "SUCCESS" ignoring
     * case, as the class itself does.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Returns null when no search on this instance has succeeded.
     */
    public StringListStore getSearchResult() {
        return searchResult;
    }

    /**
     * Takes effect at the next check between attempts in searchWithRetry.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
