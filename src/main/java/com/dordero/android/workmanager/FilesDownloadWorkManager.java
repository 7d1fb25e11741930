package com.dordero.android.workmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.download.IDriveRestoreNotificationHelper;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import app.util.AppUtils;

/**
 * Download (restore) work scheduled by UtilityWorkManager: one request per queued row of the
 * download table, with the file's cloud path in "downloadsrcfilepath", the device folder in
 * "downloaddestfilepath", the Sync flag in "downloadisfromsync" and the device id in
 * "device_id_byserver". The file is fetched from downloadFile into a temp file in the destination
 * folder, resuming from its size, and renamed when complete, as DownloadService does. Progress goes
 * out as the DOWNLOAD_PROGRESS broadcast, the row's status becomes "started", then "finished" or
 * "failed", and the next queued rows are scheduled. The screens stop the downloads through the
 * static flags below.
 */
public class FilesDownloadWorkManager extends Worker {

    private static final String TAG = "FilesDownloadWorkManager";
    private static final String TEMP_FILENAME = "favtempfile.file";

    /** Set by "cancel all": the running download stops and no further one is scheduled. */
    private static volatile boolean cancelAll = false;
    /** Set to cancel only the download that is running. */
    private static volatile boolean cancelCurrent = false;

    private String restoreStatus = "";
    private long contentLength = 0;
    private boolean partialResponse = false;

    public FilesDownloadWorkManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void setCancelAll(boolean value) {
        cancelAll = value;
    }

    public static void setCancelAllFlag(boolean value) {
        cancelAll = value;
    }

    public static void setStopDownloads(boolean value) {
        cancelAll = value;
    }

    public static void setStopRequested(boolean value) {
        cancelAll = value;
    }

    public static void setDownloadStopped(boolean value) {
        cancelAll = value;
    }

    public static void setCancelCurrent(boolean value) {
        cancelCurrent = value;
    }

    public static void setCancelCurrentDownload(boolean value) {
        cancelCurrent = value;
    }

    public static void setCancelFlag(boolean value) {
        cancelCurrent = value;
    }

    public static void setDownloadCancelled(boolean value) {
        cancelCurrent = value;
    }

    private boolean isCancelled() {
        return cancelAll || cancelCurrent || isStopped();
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String srcPath = getInputData().getString("downloadsrcfilepath");
        String destPath = getInputData().getString("downloaddestfilepath");
        String isSync = getInputData().getString("downloadisfromsync");
        String deviceId = getInputData().getString("device_id_byserver");
        if (srcPath == null || cancelAll) {
            return Result.success();
        }
        if (isSync == null || isSync.equals(""))
            isSync = "0";
        if (deviceId == null)
            deviceId = "";
        if (destPath == null || destPath.equals(""))
            destPath = AppUtils.getDownloadPath(context);
        cancelCurrent = false;

        String fileName = srcPath.substring(srcPath.lastIndexOf("/") + 1);
        Utility.updateStatusDownloadInfo(srcPath, "started", context, isSync);
        AppUtils.setCurrentDownloadPath(context, srcPath);
        sendProgress(context, srcPath, 0, isSync);

        String result;
        try {
            result = downloadFile(context, srcPath, fileName, destPath, isSync, deviceId);
        } catch (Exception e) {
            AppLogger.log(context, TAG + " doWork() Exception " + e.getMessage());
            result = context.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
        }
        AppUtils.setCurrentDownloadPath(context, "");

        boolean success = result.equalsIgnoreCase("SUCCESS");
        // The row's end, the check of the rows left and the notice are one step for all jobs, so
        // that only the last job finds none left and its summary is the last notice.
        synchronized (FilesDownloadWorkManager.class) {
            if (success) {
                Utility.updateStatusDownloadInfo(srcPath, "finished", context, isSync);
                sendProgress(context, srcPath, 100, isSync);
                scanFile(context, new File(destPath, fileName));
            } else {
                // A cancelled row is left to the screen that cancelled it.
                if (!isCancelled())
                    Utility.updateStatusDownloadInfo(srcPath, "failed", context, isSync);
                sendProgress(context, srcPath, -1, isSync);
                AppLogger.log(context, TAG + " " + srcPath + " :: " + result);
            }
            cancelCurrent = false;
            updateRestoreNotification(context, isSync);
        }
        // Tells the lists and the dashboard to refresh their "restoring" bars.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.dordero.android.workmanager.FilesDownloadWorkManager"));
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.dordero.android.idriveonline.DashboardActivity.restoreprogresstext"));

        if (!cancelAll && !isStopped()) {
            UtilityWorkManager.startDownloadServiceOnSuccess(context);
        }
        return success ? Result.success() : Result.failure();
    }

    /**
     * The "restoring x of y" notification while rows are left, the summary when none is.
     */
    private void updateRestoreNotification(Context context, String isSync) {
        IDriveRestoreNotificationHelper helper = IDriveRestoreNotificationHelper.getInstance();
        if (helper == null)
            return;
        if (Utility.areFilesExistsForRestore(context) > 0) {
            helper.totalRequestUpdate(context);
        } else {
            helper.showNotificationWhenDownloadFinished(isSync, context);
        }
    }

    private void sendProgress(Context context, String path, int progress, String isSync) {
        Intent intent = new Intent("com.dordero.intent.action.idrive.DOWNLOAD_PROGRESS");
        intent.putExtra("path", path);
        intent.putExtra("progress", progress);
        intent.putExtra("isSyncFile", isSync);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void scanFile(Context context, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "SUCCESS", "ERROR" when cancelled, or a message for display.
     */
    private String downloadFile(Context context, String srcPath, String fileName, String destPath,
                                String isSync, String deviceId) throws IOException {
        SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", 0);
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        String dedup = settings.getString("dedup", "no");
        String server;
        if (isSync.equalsIgnoreCase("1")) {
            server = settings.getString("idrive_sync_server_address", "");
            username = settings.getString("idrivesync_username", "");
            password = settings.getString("idrivesync_password", "");
        } else {
            server = settings.getString("servername", "");
        }
        String encKey = settings.getString("encpassword", "");
        String privateKey = "";
        if (encKey != null && !encKey.equals("")) {
            privateKey = Utility.getDecryptedPvtKey(context, encKey);
        }

        File folder = new File(Utility.modifiedStringForLinuxSystem(destPath));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File outputFile = new File(folder, Utility.modifiedStringForLinuxSystem(fileName));
        // A name that leaves the destination folder is refused.
        if (!isInsideDirectory(folder, outputFile)) {
            return context.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
        }
        // one partial file for each download, as several downloads into one folder run at once
        File tempFile = new File(folder, fileName + "." + TEMP_FILENAME);
        long resumePosition = tempFile.exists() ? tempFile.length() : 0;

        StringBuilder form = new StringBuilder();
        form.append("uid=").append(URLEncoder.encode(username, "UTF-8"));
        form.append("&pwd=").append(URLEncoder.encode(password, "UTF-8"));
        form.append("&version=");
        if (dedup.equalsIgnoreCase("yes") && !isSync.equals("1")) {
            form.append("&p=").append(URLEncoder.encode(Utility.getFilePathforDedupUsers(srcPath), "UTF-8"));
            form.append("&device_id=").append(URLEncoder.encode(deviceId, "UTF-8"));
        } else {
            form.append("&p=").append(URLEncoder.encode(srcPath, "UTF-8"));
        }
        if (!privateKey.equals("")) {
            form.append("&pvtkey=").append(URLEncoder.encode(privateKey, "UTF-8"));
        }

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = openConnection(context, "https://" + server + "/sc/evs/downloadFile", form.toString(), resumePosition);
            if (restoreStatus.equalsIgnoreCase("ERROR")) {
                // The body is an error document instead of the file.
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];
                int read;
                while ((read = in.read(bytes)) >= 0) {
                    buf.write(bytes, 0, read);
                }
                String body = new String(buf.toByteArray(), "UTF-8");
                if (body.trim().equals("")) {
                    return context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                }
                XMLParser xmlParser = new XMLParser(8, context);
                xmlParser.parseDocument(body);
                return xmlParser.getErrorMessage();
            }
            // The old partial bytes are kept only when the server sends the rest of the file.
            out = new FileOutputStream(tempFile, partialResponse);
            byte[] buf = new byte[8192];
            int count;
            long received = partialResponse ? resumePosition : 0;
            int lastProgress = -1;
            while ((count = in.read(buf)) > 0) {
                if (isCancelled()) {
                    return "ERROR";
                }
                out.write(buf, 0, count);
                received += count;
                if (contentLength > 0) {
                    int progress = (int) ((received * 100) / contentLength);
                    if (progress != lastProgress && progress < 100) {
                        lastProgress = progress;
                        sendProgress(context, srcPath, progress, isSync);
                    }
                }
            }
            out.close();
            out = null;
            if (outputFile.exists()) {
                outputFile.delete();
            }
            if (!tempFile.renameTo(outputFile)) {
                return context.getResources().getString(R.string.ERROR_DOWNLOADING_FILE);
            }
            return "SUCCESS";
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null && msg.contains("Connection refused")) {
                return "ACCOUNT IS UNDER MAINTENANCE";
            }
            return msg != null ? msg : context.getResources().getString(R.string.server_error_connection_msg);
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
    }

    private InputStream openConnection(Context context, String server, String form, long offset) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(server).openConnection();
        try {
            conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
        } catch (Exception e) {
            throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
        }
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // Uncompressed, so the received byte count matches the Range offset of a resumed file.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Range", "bytes=" + offset + "-");
        conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.writeBytes(form);
        wr.flush();
        wr.close();
        InputStream in = conn.getInputStream();
        restoreStatus = conn.getHeaderField("RESTORE_STATUS");
        if (restoreStatus == null) {
            restoreStatus = "";
        }
        partialResponse = conn.getResponseCode() == HttpsURLConnection.HTTP_PARTIAL || conn.getHeaderField("Content-Range") != null;
        contentLength = (partialResponse ? offset : 0) + conn.getContentLengthLong();
        return in;
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
