/*
 * Reads the server's reply to an upload whose connection was opened elsewhere, turns it into a
 * status string and acts on that status. call() runs readResponse, which reads the body, reduces
 * it to one string through parseResponse and disconnects the connection. handleUploadResponse2
 * then maps that string to a status alert, notifications, preference changes or a wipe of local
 * data. State is shared with the rest of the app through the shared preferences, the upload
 * content provider tables and the notifier instance, and toasts are posted to the main thread. The
 * completed notification for a mime group appears only once hasPendingUpload finds no matching
 * rows left.
 */
package upload2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import app.upload3.BackupNotifier;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class UploadTask implements Callable<String> {

    private String logTag = UploadTask.class.getSimpleName();
    private Context context = null;
    /**
     * Opened by the caller. readResponse disconnects it and sets it to null, so a later call()
     * skips all work.
     */
    private HttpsURLConnection connection = null;
    private ResponseParser xmlresponseParser = null;
    private UploadItem uploadItem = null;
    /**
     * Used only in log messages, and stays empty when the item is null or its path has no slash.
     */
    private String fileName = "";
    private BackupNotifier notifier = null;
    private Handler handler = null;
    private volatile SharedPreferences prefs = null;
    private int mime;

    public UploadTask(Context context, HttpsURLConnection connection, UploadItem uploadItem, int mime) {
        super();
        this.context = context;
        this.connection = connection;
        this.uploadItem = uploadItem;
        this.mime = mime;
        xmlresponseParser = new ResponseParser(11, context);
        notifier = BackupNotifier.getInstance();
        // Bound to the main looper so the toasts in handleUploadResponse2 are shown on the main
        // thread whichever thread runs call().
        handler = new Handler(Looper.getMainLooper());
        prefs = AppPrefs.getPrefs();

        // For the path "/sdcard/DCIM/a.jpg", fileName becomes "a.jpg". A null item is accepted
        // here, but the mark methods read its path and parent id.
        if (uploadItem != null) {
            String filePath = uploadItem.getFilePath();
            if (filePath.contains("/")) {
                fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            }
        }
    }

    /**
     * Returns true when the upload table holds at least one row with this mime and upload status
     * 7. A failed query is printed and counts as no rows, so callers then show the completed
     * notification.
     */
    private boolean hasPendingUpload(int mime) {

        boolean hasRows = false;
        Cursor cur = null;

        try {
            // The mime is inlined as an escaped SQL literal, while the status is bound through
            // selectionArgs.
            String selectionStr = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(mime));
            selectionStr += (" AND uploadstatus" + " = ?");

            String[] selectionArgs = new String[]{String.valueOf(7)};
            cur = context.getContentResolver().query(MyIDriveOnlineProvider.uploadInfoUri, null, selectionStr, selectionArgs, null);
            if (cur != null && cur.getCount() > 0) {
                hasRows = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return hasRows;
    }

    /**
     * Uses the stored username and password, or empty strings when absent, to fetch the server
     * address again; the result is not used here.
     */
    private void reloginWithStoredCredentials() {
         if (context != null) {
            String un = prefs.getString("username", "");
            String pw = prefs.getString("password", "");
            HttpUtils.getServerAddress2(un, pw, context, false);
        }
    }

    /**
     * Returns the parsed reply or one of two fixed failure strings. On any exception the default
     * string is kept, and handleUploadResponse2 maps it to markUploadFailed.
     */
    private String readResponse() {

        String strResult = "exception occured while uploading";

        InputStream inputstream = null;
        BufferedReader reader = null;
        StringBuilder builder = null;
        try {
            // For an HTTP error status getInputStream throws an IOException, so the reply body is
            // never read and the default string is returned.
            inputstream = connection.getInputStream();
            if (inputstream != null) {
                reader = new BufferedReader(new InputStreamReader(inputstream));
                builder = new StringBuilder();
                String line = null;
                // Lines are joined without separators before parsing.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                strResult = parseResponse(builder.toString());


            } else {
                strResult = "input stream is not available";
            }
        } catch (IOException ioex) {
            AppLogger.appendLog(context, "IOException in getUploadResponseFromResponse:" + fileName + ":" + ioex.getMessage());

        } catch (Exception ex) {
            AppLogger.appendLog(context, "Exception in getUploadResponseFromResponse:" + fileName + ":" + ex.getMessage());

        } finally {

            if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Runs even after an exception, so the connection is released exactly once per task.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }

        }

        return strResult;

    }

    /**
     * Each mark method sends the item's path and parent id with a fixed status code. This one
     * sends "1"; the others send "6", "4" and "5".
     */
    private void markUploadComplete() {

        AppUtils.sendAlert(context, uploadItem.getFilePath(), String.valueOf(1), uploadItem.getParentId());
        if (!hasPendingUpload(mime)) {
            notifier.showCompletedNotification2(context, mime);
        }
    }

    private void markUploadCancelled() {
        AppUtils.sendAlert(context, uploadItem.getFilePath(), "6", uploadItem.getParentId());
        if (!hasPendingUpload(mime)) {
            notifier.showCompletedNotification2(context, mime);
        }
    }

    /**
     * Unlike the other mark methods, it does not check pending uploads, so no completed
     * notification is shown.
     */
    private void markNoConnection() {
        AppUtils.sendAlert(context, uploadItem.getFilePath(), "4", uploadItem.getParentId());
    }

    private void markUploadFailed() {
        AppUtils.sendAlert(context, uploadItem.getFilePath(), "5", uploadItem.getParentId());
        if (!hasPendingUpload(mime)) {
            notifier.showCompletedNotification2(context, mime);
        }
    }

    /**
     * Without reachable internet every reply, success included, is reported only through
     * markNoConnection. Branch order matters: the exact fixed strings are tested before the
     * substring checks.
     */
    private void handleUploadResponse2(String res) {

        String deviceDedupStatus = prefs.getString("dedup", "no");

        if (AppUtils.isInternetReachable(context)) {

            AppLogger.appendLog(context, (res != null) ? "Upload Response for "
                    + fileName + ":" + res : "Upload Reponse for " + fileName + ":is null");

            if (res != null) {

                if (!res.equalsIgnoreCase("SUCCESS")) {
                    Log.e(logTag, "strResult=" + res);
                }

                if (res.equalsIgnoreCase("SUCCESS")) {
                    markUploadComplete();
                } else if (res.equals("Empty Response") || res.equals("exception occured while uploading")) {
                    markUploadFailed();
                } else if (res.equals("uploading cancelled")) {
                    markUploadCancelled();
                } else if (res.equals("input stream is not available")) {
                    markUploadFailed();
                } else if (res.toUpperCase().contains("INVALID SERVER ADDRESS")) {
                    reloginWithStoredCredentials();
                    AppLogger.appendLog(context, "In handleUploadResponse(): getServerThreadCall() called");
                    markUploadFailed();
                } else if (res.equalsIgnoreCase("invalid username or password") || res.equalsIgnoreCase("INVALID PASSWORD")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
                        }
                    });
                    AppUtils.deleteAllData(context);
                } else if (res.toUpperCase().contains("ACCOUNT NOT YET CONFIGURED")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
                        }
                    });
                    AppUtils.deleteAllData(context);
                } else if (res.contains("you are trying to access a canceled account")) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
                        }
                    });

                    AppUtils.deleteAllData(context);
                } else if (res.toUpperCase().contains("ACCOUNT IS BLOCKED")) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
                        }
                    });

                    AppUtils.deleteAllData(context);
                } else if (res.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT).show();
                        }
                    });

                    AppUtils.deleteAllData(context);
                } else if (res.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (res.contains("Your account is temporarily unavailable")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (res.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getResources().getString(R.string.server_error_connection_msg), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (res.contains("File could not be transferred. Used quota reached the limit")) {

                    // The flag is stored as the string "true". Progress is cancelled before the
                    // paused notification is shown, and the item is marked failed.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("isquotafull", "true");
                    editor.apply();
                    notifier.cancelProgressNotification(context);
                    notifier.showPausedNotification(context, context.getResources().getString(R.string.QUOTA_FULL_PAUSED));
                    markUploadFailed();

                } else if (res.contains("Your files could not be uploaded. Try again later")) {
                    // No action for this response

                } else if (res.contains("FILE ALREADY EXISTS")) {
                    // An existing file on the server is treated the same as a successful upload.
                    markUploadComplete();

                } else if (res.contains("INCOMPLETE UPLOAD")) {
                    markUploadFailed();

                } else if (res.contains("INVALID DEVICE ID")) {

                    // Acts only when the "dedup" preference is "yes" (default "no"). It sets a
                    // flag, clears the category table, deletes every upload row and shows a
                    // stopped notification; otherwise this reply does nothing.
                    if (deviceDedupStatus.equalsIgnoreCase("yes")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("devicefolderdeldedup", "true");
                        editor.apply();
                        clearCancelledUploads();
                        context.getContentResolver().delete(MyIDriveOnlineProvider.uploadInfoUri, null, null);
                        notifier.cancelProgressNotification(context);
                        notifier.showStoppedNotification(context, context.getResources().getString(R.string.DELETE_DEVICE_FOLDER_DEDUP_NOTIFICATION));
                    }
                }
            } else {

                // A null reply is marked failed.
                markUploadFailed();
            }


        } else {
            markNoConnection();
            AppLogger.appendLog(context, logTag + " handle upload response no internet");
        }

    }

    /**
     * A null or empty body gives "Empty Response". For "ERROR" the error description is returned.
     * For "SUCCESS" the field map's message decides: if it is also SUCCESS the result stays
     * "SUCCESS", otherwise its desc, or "" when desc is absent. A missing message gives "". Any
     * other top-level message is returned as is. For example, message "FAILURE" with desc
     * "INCOMPLETE UPLOAD" returns "INCOMPLETE UPLOAD", which handleUploadResponse2 marks failed.
     */
    private String parseResponse(String r) {

        String res = "Empty Response";
        if (r != null && !r.equals("")) {
            xmlresponseParser.parseXmlString(r);
            res = xmlresponseParser.getMessage();

            if (res.equalsIgnoreCase("ERROR")) {
                res = xmlresponseParser.getErrorDesc();
            } else if (res.equalsIgnoreCase("SUCCESS")) {
                Hashtable<String, String> map = xmlresponseParser.getResponseFieldMap();
                if (map.containsKey("message")) {
                    if (!map.get("message").equalsIgnoreCase("SUCCESS")) {
                        if (map.containsKey("desc")) {
                            res = map.get("desc");
                        } else {
                            res = "";
                        }
                    }
                } else {
                    res = "";
                }
            }

            // Blank results fall back to "Empty Response", which handleUploadResponse2 marks
            // failed.
            if (res == null || res.equals("")) {
                res = "Empty Response";
            }
        }
        return res;
    }

    private void clearCancelledUploads() {
        // Deletes every row of the category table and logs how many were removed.
        int n = context.getContentResolver().delete(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null);
        Log.e(logTag, "Cancelled category " + n);
    }

    /**
     * Always returns null; the outcome is reported through alerts and notifications. Exceptions
     * from reading or handling are logged rather than thrown to the executor.
     */
    @Override
    public String call() {

        try {

            if (connection != null) {

                String response = readResponse();

                handleUploadResponse2(response);

            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + ":: Exception in call():" + e.getMessage());
        }
        return null;
    }
}
