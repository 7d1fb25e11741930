/*
 * Fetches a server list of file checksums for one folder of the account and reconciles it with the
 * local checksum table. fetchWithRetry drives fetchMd5Tree, and the two share the retryCount and
 * lastResult fields. fetchMd5Tree picks the folder from the category and reads the credentials
 * from preferences. It then posts them through postRequest, reads and parses the XML reply, and
 * either updates the checksum records or reacts to the server's error description. A reaction can
 * show a Toast on the main thread, delete all data, or re-resolve the server and retry. Callers
 * read the outcome through getResult and can stop further attempts with setCancelled.
 */
package app.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.StringListStore;

public class Md5TreeClient {
    private Context context;
    /**
     * Bound to the main looper, so the Toast runnables posted by fetchMd5Tree run on the main
     * thread whichever thread performs the fetch.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String logTag = "::::::::::::::: MD5TreeAPIClass :::::::::::::::";
    private String userId = null;
    private SharedPreferences prefs = null;
    /**
     * Incremented both by fetchWithRetry after each attempt and by the invalid-server-address
     * branch of fetchMd5Tree. A recursive retry therefore uses up the same budget of three.
     */
    private int retryCount = 0;
    /**
     * Volatile so that a value set from another thread is seen by the loop in fetchWithRetry. It
     * is read only after an attempt that neither succeeded nor reached three tries.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds "SUCCESS", a server error description, "ACCOUNT IS UNDER MAINTENANCE" or a localized
     * resource message. It starts empty and is not reset between calls.
     */
    private String lastResult = "";

    /**
     * The device identifier becomes the user segment of the category folder paths built in
     * fetchMd5Tree.
     */
    public Md5TreeClient(Context ctx) {
        this.context = ctx;
        this.userId = AppUtils.getDeviceIdentifier(ctx);
        this.prefs = AppPrefs.getPreferences();
    }

    /**
     * Sends a URL-encoded form POST and returns the response body, wrapped for gzip when needed.
     * It returns null after any failure, including SSL setup failures that are turned into
     * IOExceptions carrying a localized message. The caller owns the returned stream and must
     * close it.
     */
    private InputStream postRequest(String path, String uid, String pwd, String pvtKey, String parentFolder, int serverMd5Count) {
        InputStream response = null;
        try {
            // URLEncoder turns spaces into '+' and '/' into %2F, so a parent folder such as
            // "/abc/Photos" is sent as "%2Fabc%2FPhotos".
            String str = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&p=" + URLEncoder.encode(parentFolder, "UTF-8");
            // The pvtkey field is sent only when a value is given; fetchMd5Tree passes an empty
            // string when no encpassword is stored, which leaves the field out.
            if (pvtKey != null && !pvtKey.isEmpty()) {
                str = str + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }
            HttpsURLConnection mConnection = (HttpsURLConnection) new URL(path).openConnection();
            try {
                mConnection.setSSLSocketFactory(AppUtils.getSslSocketFactory(this.context.getApplicationContext()));
                mConnection.setRequestMethod("POST");
                // Compression is requested here, but the body is unwrapped below only when the
                // server's Content-Encoding says gzip, compared case-insensitively.
                mConnection.setRequestProperty("Accept-Encoding", "gzip");
                mConnection.setRequestProperty("User-Agent", "VaultBox-Android(" + AppUtils.getVersionName(this.context) + ")");
                mConnection.setUseCaches(false);
                mConnection.setDoInput(true);
                mConnection.setDoOutput(true);
                // The body has to be written before getInputStream, which sends the request and
                // waits for the response.
                DataOutputStream dos = new DataOutputStream(mConnection.getOutputStream());
                dos.writeBytes(str);
                dos.flush();
                dos.close();
                InputStream stream = mConnection.getInputStream();
                String zipped = mConnection.getContentEncoding();
                if (zipped != null && zipped.equalsIgnoreCase("gzip")) {
                    stream = new GZIPInputStream(stream);
                }
                response = stream;
            } catch (IOException e) {
                // The connection is dropped before the exception is rethrown; the outer catch then
                // logs it and null is returned.
                mConnection.disconnect();
                throw e;
            } catch (CertificateException e) {
                throw new IOException(this.context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e2) {
                throw new IOException(this.context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e3) {
                throw new IOException(this.context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e4) {
                throw new IOException(this.context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
        } catch (IOException e5) {
            // Every failure ends here and only the message is logged, so the caller cannot tell a
            // refused connection from a certificate problem: both yield null.
            AppLogger.appendLog(this.context, this.logTag + ":Exception while MD5Tree call: " + e5.getMessage());
        }
        return response;
    }

    /**
     * Calls HttpUtils.getServerAddress2 with the stored username and password before fetchMd5Tree
     * runs again. That call reads servername from preferences once more.
     */
    private void reauthenticate() {
        String mUserName = this.prefs.getString("username", "");
        String mPassword = this.prefs.getString("password", "");
        HttpUtils.getServerAddress2(mUserName, mPassword, this.context, false);
    }

    /**
     * Performs one exchange for a category and leaves its outcome in lastResult. Along the way it
     * may insert or update checksum records, post Toasts, delete all data, or call itself again.
     */
    private void fetchMd5Tree(int category) {
        String parentFolder;
        // Categories 1, 2, 6 and 7 map to fixed subfolders under the device user; every other
        // value, including 3 to 5, uses the root "/". Example: userId "abc" with category 2 gives
        // "/abc/Videos".
        switch (category) {
            case 1:
                parentFolder = "/" + this.userId + "/Photos";
                break;
            case 2:
                parentFolder = "/" + this.userId + "/Videos";
                break;
            case 3:
            case 4:
            case 5:
            default:
                parentFolder = "/";
                break;
            case 6:
                parentFolder = "/" + this.userId + "/Music";
                break;
            case 7:
                parentFolder = "/" + this.userId + "/Other Files";
                break;
        }
        // The row count stays 0 when the cursor is null or empty, or when reading it throws. It is
        // only logged and handed to postRequest.
        int localMd5Count = 0;
        Cursor mCursor = null;
        try {
            mCursor = AppUtils.getChecksumTableCursor(this.context);
            if (mCursor != null && mCursor.getCount() > 0) {
                localMd5Count = mCursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        AppLogger.appendLog(this.context, this.logTag + ": MD5 Tree call local_md5_count = " + localMd5Count);
        String uid = this.prefs.getString("username", "");
        String pwd = this.prefs.getString("password", "");
        String serverName = this.prefs.getString("servername", "");
        String encPassword = this.prefs.getString("encpassword", "");
        // Only a non-empty stored value is passed through AppUtils.encryptPassword; an empty one
        // stays empty, so no pvtkey is sent.
        if (!encPassword.equalsIgnoreCase("")) {
            encPassword = AppUtils.encryptPassword(this.context, encPassword);
        }
        String path = "https://" + serverName + "/sc/evs/getMD5Tree";
        InputStream stream = null;
        try {
            stream = postRequest(path, uid, pwd, encPassword, parentFolder, localMd5Count);
            // A null stream means postRequest already failed and logged the cause, so only the
            // connection message is recorded.
            if (stream == null) {
                this.lastResult = this.context.getResources().getString(R.string.server_error_connection_msg);
            }
            if (stream != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192];
                // Reads the whole body into memory in 8 KiB chunks until read returns -1. A gzip
                // body is decoded by the wrapper along the way.
                while (true) {
                    int count = stream.read(tmp);
                    if (count < 0) {
                        break;
                    }
                    baos.write(tmp, 0, count);
                }
                byte[] byteArray = baos.toByteArray();
                String response = new String(byteArray, "UTF-8");
                // A body that is empty or only whitespace counts as no response, and the parser is
                // not run.
                if (response.trim().equals("")) {
                    this.lastResult = this.context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                } else {
                    ResponseParser mResponseParser = new ResponseParser(8, this.context);
                    mResponseParser.parseXmlString(response);
                    String message = mResponseParser.getMessage();
                    AppLogger.appendLog(this.context, this.logTag + ": MD5 Tree call server response = " + message);
                    // The status is compared case-insensitively. Anything other than SUCCESS or
                    // ERROR falls to the final else and is recorded as no response.
                    if (message.equalsIgnoreCase("SUCCESS")) {
                        // Set before the records are processed, so an exception later in this
                        // branch, caught below, still leaves "SUCCESS".
                        this.lastResult = "SUCCESS";
                        ArrayList<Hashtable<String, String>> md5Data = mResponseParser.getResults();
                        boolean isMd5 = mResponseParser.getMd5Flag();
                        StringListStore mChecksumListStore = new StringListStore();
                        // With the flag false, every checksum in every list of the store is passed
                        // to AppUtils.updateEntry with its folder key, and nothing is inserted.
                        if (!isMd5) {
                            if (mChecksumListStore.listCount() > 0) {
                                Iterator<String> keyIterator = mChecksumListStore.listKeys().iterator();
                                while (keyIterator.hasNext()) {
                                    String listKey = keyIterator.next();
                                    ArrayList<String> checksumList = mChecksumListStore.findList(listKey);
                                    Iterator<String> itemIterator = checksumList.iterator();
                                    while (itemIterator.hasNext()) {
                                        String item = itemIterator.next();
                                        AppUtils.updateEntry(this.context, item, listKey);
                                    }
                                }
                            }
                        } else {
                            // the first result entry is skipped
                            for (int i = 1; i < md5Data.size(); i++) {
                                Hashtable<String, String> md5Entry = md5Data.get(i);
                                String filechecksum = md5Entry.get("md5");
                                String md5File = md5Entry.get("file_path");
                                // The folder is the path up to its last '/'. Example:
                                // "/abc/Photos/a.jpg" gives "/abc/Photos", looked up as
                                // "/abc/photos". A path without '/' makes substring throw, which
                                // ends up in the generic catch below.
                                String fileLocalCommonPath = md5File.substring(0, md5File.lastIndexOf("/"));
                                String fileLocalCommonPathLower = fileLocalCommonPath.toLowerCase();
                                if (mChecksumListStore.hasList(fileLocalCommonPathLower)) {
                                    ArrayList<String> md5Checksum = mChecksumListStore.findList(fileLocalCommonPathLower);
                                    // The folder key is lower-cased but the checksum is matched
                                    // with equals, so checksum matching is case-sensitive.
                                    int checksumIndex = md5Checksum.indexOf(filechecksum);
                                    if (checksumIndex != -1) {
                                        // remove(int) drops the one matched occurrence by
                                        // position, and a list that becomes empty is removed from
                                        // the store. A matched checksum is not inserted again.
                                        md5Checksum.remove(checksumIndex);
                                        mChecksumListStore.replaceList(fileLocalCommonPathLower, md5Checksum);
                                        if (mChecksumListStore.findList(fileLocalCommonPathLower).size() == 0) {
                                            mChecksumListStore.removeList(fileLocalCommonPathLower);
                                        }
                                        continue;
                                    }
                                }
                                // Reached when the folder has no list or the checksum is not in
                                // it; the server's entry is added as a new local record.
                                AppUtils.insertMd5Record(md5File, filechecksum, fileLocalCommonPath, this.context);
                            }
                            // After reconciling, the store is filled from the whole checksum
                            // table. Each checksum maps to its lower-cased path, and each is
                            // appended to its lower-cased folder's list, so repeated checksums in
                            // one folder accumulate. An exception stops the fill at that row.
                            Cursor cursor = null;
                            try {
                                cursor = AppUtils.getChecksumTableCursor(this.context);
                                if (cursor != null && cursor.getCount() > 0) {
                                    // This is reached only when the count is above zero, so the
                                    // do-while reads at least one valid row.
                                    cursor.moveToFirst();
                                    do {
                                        String filePath = cursor.getString(cursor.getColumnIndex("md5filepath")).toLowerCase();
                                        String commonFolder = cursor.getString(cursor.getColumnIndex("md5filecommonpath")).toLowerCase();
                                        String checksum = cursor.getString(cursor.getColumnIndex("md5filechecksum"));
                                        mChecksumListStore.addMapping(checksum, filePath);
                                        ArrayList<String> folderChecksums = null;
                                        if (mChecksumListStore.hasList(commonFolder)) {
                                            folderChecksums = mChecksumListStore.findList(commonFolder);
                                            folderChecksums.add(checksum);
                                        } else {
                                            folderChecksums = new ArrayList<>();
                                            folderChecksums.add(checksum);
                                        }
                                        mChecksumListStore.replaceList(commonFolder, folderChecksums);
                                    } while (cursor.moveToNext());
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    } else if (message.equalsIgnoreCase("ERROR")) {
                        String errorDesc = mResponseParser.getErrorDesc();
                        this.lastResult = errorDesc;
                        // Matching either credential description, compared case-insensitively,
                        // skips this block and reaches the password-change Toast and data deletion
                        // after it. Every other description is tested here in order, and the first
                        // match wins.
                        if (!errorDesc.equalsIgnoreCase("invalid username or password") && !this.lastResult.equalsIgnoreCase("INVALID PASSWORD")) {
                            // This check is case-insensitive through toUpperCase. The
                            // cancelled-account check below is case-sensitive because it uses
                            // contains on the raw text.
                            if (this.lastResult.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
                                // The Toast is only queued on the main thread; deleteAllData runs
                                // at once on the current thread without waiting for it.
                                this.handler.post(new Runnable() {
                                    @Override // java.lang.Runnable
                                    public void run() {
                                        Toast.makeText(Md5TreeClient.this.context, Md5TreeClient.this.context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                AppLogger.appendLog(this.context, "Utility.deleteAlldata() called from MD5TreeAPIClass - > makeHttpCallForMD5Tree() 1:: " + errorDesc);
                                AppUtils.deleteAllData(this.context);
                                return;
                            }
                            if (this.lastResult.contains("You are trying to access a cancelled account")) {
                                this.handler.post(new Runnable() {
                                    @Override // java.lang.Runnable
                                    public void run() {
                                        Toast.makeText(Md5TreeClient.this.context, Md5TreeClient.this.context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                AppLogger.appendLog(this.context, "Utility.deleteAlldata() called from MD5TreeAPIClass - > makeHttpCallForMD5Tree() 2:: " + errorDesc);
                                AppUtils.deleteAllData(this.context);
                                return;
                            }
                            if (this.lastResult.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
                                this.handler.post(new Runnable() {
                                    @Override // java.lang.Runnable
                                    public void run() {
                                        Toast.makeText(Md5TreeClient.this.context, Md5TreeClient.this.context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                AppLogger.appendLog(this.context, "Utility.deleteAlldata() called from MD5TreeAPIClass - > makeHttpCallForMD5Tree() 3:: " + errorDesc);
                                AppUtils.deleteAllData(this.context);
                                return;
                            }
                            if (this.lastResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                                this.handler.post(new Runnable() {
                                    @Override // java.lang.Runnable
                                    public void run() {
                                        Toast.makeText(Md5TreeClient.this.context, Md5TreeClient.this.context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                AppLogger.appendLog(this.context, "Utility.deleteAlldata() called from MD5TreeAPIClass - > makeHttpCallForMD5Tree() 4:: " + errorDesc);
                                AppUtils.deleteAllData(this.context);
                                return;
                            }
                            // Maintenance shows a Toast but keeps the data, and lastResult carries
                            // the description back to fetchWithRetry, which counts the attempt as
                            // failed.
                            if (this.lastResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE") || this.lastResult.contains("Your account is temporarily unavailable")) {
                                this.handler.post(new Runnable() {
                                    @Override // java.lang.Runnable
                                    public void run() {
                                        Toast.makeText(Md5TreeClient.this.context, Md5TreeClient.this.context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (this.lastResult.toUpperCase().contains("INVALID SERVER ADDRESS")) {
                                // Example with the shared counter: from fetchWithRetry with
                                // retryCount 0, three invalid-address replies push it to 1, 2 and
                                // 3. The third stops the recursion, and fetchWithRetry's own
                                // increment makes it 4, ending its loop after three requests.
                                reauthenticate();
                                AppLogger.appendLog(this.context, this.logTag + ": getServerThreadCall() called");
                                this.retryCount++;
                                if (this.retryCount < 3) {
                                    fetchMd5Tree(category);
                                }
                            }
                            // Any other error description ends here with only lastResult set.
                            return;
                        }
                        this.handler.post(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                Toast.makeText(Md5TreeClient.this.context, Md5TreeClient.this.context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
                            }
                        });
                        AppLogger.appendLog(this.context, "Utility.deleteAlldata() called from MD5TreeAPIClass - > makeHttpCallForMD5Tree() :: " + errorDesc);
                        AppUtils.deleteAllData(this.context);
                    } else {
                        this.lastResult = this.context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    }
                }
            }
        } catch (IOException e4) {
            String errorMessage = e4.getMessage();
            AppLogger.appendLog(this.context, "IOException while making MD5Tree API call:" + e4.getMessage());
            if (errorMessage != null && errorMessage.contains("Connection refused")) {
                this.lastResult = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                this.lastResult = this.context.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e5) {
            AppLogger.appendLog(this.context, "Exception while making MD5Tree API call:" + AppUtils.stackTraceToString(e5));
        } finally {
            // Closing the outer stream also closes the gzip wrapper's underlying connection
            // stream.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * Resets the counter and repeats fetchMd5Tree until it returns "SUCCESS", three attempts have
     * been counted, or cancelled is true after a failed attempt. The first attempt always runs.
     * Example: two failures and then a success give retryCount 1, 2 and 3, and the call returns on
     * the success.
     */
    public void fetchWithRetry(int category) {
        this.retryCount = 0;
        do {
            fetchMd5Tree(category);
            this.retryCount++;
            AppLogger.appendLog(this.context, this.logTag + ": MD5 Tree call apiResult = " + this.lastResult);
            if (!this.lastResult.equalsIgnoreCase("SUCCESS")) {
                AppLogger.appendLog(this.context, this.logTag + ": MD5 Tree call failed for category = " + category + " trails = " + this.retryCount);
            }
            if (this.lastResult.equalsIgnoreCase("SUCCESS") || this.retryCount >= 3) {
                return;
            }
        } while (!this.cancelled);
    }

    /**
     * Holds the outcome of the latest attempt; it stays empty if no fetch has run yet.
     */
    public String getResult() {
        return this.lastResult;
    }

    /**
     * fetchWithRetry never clears this flag, so a true value stays in effect for later calls, each
     * of which still makes one attempt.
     */
    public void setCancelled(boolean value) {
        this.cancelled = value;
    }
}
