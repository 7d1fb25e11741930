package app.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkManager;

import account.CredentialCheckTask;
import app.calendar.Contact;
import app.keystore.SecureAuthInfo;
import app.keystore.SecureAuthRepo;
import app.upload.UtilityWorkManager;
import app.upload3.UploadTokenTask;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.dordero.android.idriveonline.ComposeSmsActivity;
import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.Task.InternetAvailableOrNotTask;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.sms.SmsReceiver;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.UploadStatus;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.trustedDevice.VerifyTrustedDeviceOTPTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * The app's shared helpers. Members that the older code has in {@link Utility} call it; the rest
 * are written from their callers. The other import names of this class (util., common., utils.,
 * helpers.) are empty subclasses of it.
 */
public class AppUtils {

    protected AppUtils() {
    }

    private static final int ERROR_NOTIFICATION_ID = 435270;

    /** A notification with the app's name as title and the given text, on the backup channel. */
    private static void showPlainNotification(Context context, String text, int id) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Utility.createNotificationsForOreoAndAbove(manager, "435263", "Backup");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435263")
                .setSmallIcon(R.drawable.idrive_logo_ticker)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        manager.notify(id, builder.build());
    }
    // ---- shared helpers ----

    private static SharedPreferences userPrefs(Context context) {
        return context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
    }

    /** Shows a toast on the main thread, whichever thread calls. */
    private static void toastOnMainThread(final Context context, final String message, final int length) {
        if (context == null || message == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, length).show();
            }
        };
        onMainThread(show);
    }

    /** Runs on the main thread: at once when called there, else posted to it. */
    private static void onMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    /** Shows a message for an activity; nothing is shown once the activity is finishing. */
    private static void toastForActivity(Activity activity, Context context, String message, int length) {
        if (activity != null && activity.isFinishing()) {
            return;
        }
        toastOnMainThread(context != null ? context : activity, message, length);
    }

    /** Records a server call and its outcome in the app log. */
    private static void logApi(Context context, String api, String message, String isError) {
        if (context == null) {
            return;
        }
        AppLogger.appendLog(context, ("true".equalsIgnoreCase(isError) ? "API error" : "API call") + " :: " + api + " :: " + message);
    }

    // ---- members, in order of use ----

    public static void deleteAllData(Context context) {
        Utility.deleteAlldata(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return Utility.isOnline(context);
    }

    public static String stackTraceToString(Exception e) {
        return Utility.getStackTrace(e);
    }

    public static void showMessage2(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static String getPrefsName(Context context) {
        return Utility.getPreferenceNameWithUsername(context);
    }

    public static void showToast2(Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static SSLSocketFactory getSslSocketFactory(Context context)
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        return Utility.getSSLSocketFactory_Certificate(context);
    }

    public static String getVersionName(Context context) {
        return Utility.getVersionName(context);
    }

    public static String getNoInternetMessage(Context context) {
        return Utility.getNoInternetErrorMessage(context);
    }

    /** Gives back the plain text of a password stored encrypted. */
    public static String encryptPassword(Context context, String encrypted) {
        return Utility.getDecryptedPvtKey(context, encrypted);
    }

    public static void showMessage(final Context context, final String message) {
        onMainThread(() -> Utility.showToast(context, message));
    }

    public static void showMessage(Activity activity, final Context context, final String message) {
        if (activity != null && activity.isFinishing()) {
            return;
        }
        onMainThread(() -> Utility.showToast(context, message));
    }

    public static String getPhoneState(Context context) {
        return Utility.getDeviceID(context);
    }

    public static String getFileLength(String path) {
        return Utility.getFileSize(path);
    }

    public static String getDeviceIdentifier(Context context) {
        return Utility.getdeviceModel_deviceId(context);
    }

    public static boolean isInternetReachable(Context context) {
        return Utility.isOnline1(context);
    }

    public static boolean isServiceRunning(Context context, String className) {
        return Utility.isMyServiceRunning(context, className);
    }

    /** Registers a receiver; from Android 13 on it is registered as not exported. */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (context == null || receiver == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Unregisters a receiver; one that is not registered is ignored. */
    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    public static String getMimeType(String path) {
        return Utility.getMimeTypeFromExtension(path);
    }

    public static void setStatusBarColor(Window window, int color) {
        Utility.setStatusBarColor(window, color);
    }

    public static String getDedupSetting(Context context) {
        return Utility.isDedubServer(context);
    }

    public static void createQuietNotificationChannel(NotificationManager manager, String channelId, String channelName) {
        Utility.createNotificationsForOreoAndAbove(manager, channelId, channelName);
    }

    public static String getPathSuffix(String path) {
        return Utility.getFilePathforDedupUsers(path);
    }

    public static void showErrorDialog(Activity activity, final Context context, final String message) {
        if (activity != null && activity.isFinishing()) {
            return;
        }
        onMainThread(() -> Utility.showToast(context, message));
    }

    public static String getLastModifiedString(String path) {
        return Utility.getFileLMD(path);
    }

    public static boolean isNetworkAvailable(Context context) {
        return Utility.isOnline(context);
    }

    public static boolean hasValidUsername(Context context) {
        return Utility.isLogin(context);
    }

    public static boolean isNewBackupApproach(Context context) {
        return Utility.isAccountCreatedNewely(context);
    }

    /** Opens this app's page in the system settings. */
    public static void openAppSettings(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void hideKeyboard(Activity activity) {
        Utility.hideSoftKeyboard(activity);
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int getFileIconResource(String path) {
        return Utility.getDrawableID(path);
    }

    public static String getStackTraceString(Exception e) {
        return Utility.getStackTrace(e);
    }

    public static String sanitizeFileName(String name) {
        return Utility.modifiedStringForLinuxSystem(name);
    }

    public static String getDeviceName(Context context) {
        return Utility.getdeviceModel_deviceId(context);
    }

    public static String getDeviceName(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.getDeviceFolderName(path, devices);
    }

    public static void showAlert(Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static void showAlert(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static void showMessageDialog(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static int countByUploadStatus(Context context, String status) {
        return Utility.getFilesForUploadCount_selective(context, status);
    }

    public static String getExceptionText(Exception e) {
        return Utility.getStackTrace(e);
    }

    public static String abbreviateString(String text) {
        return Utility.truncateText(text);
    }

    public static String formatDate(String pattern) {
        return Utility.now(pattern);
    }

    /** The day of a time in milliseconds, as the timeline headers key it (yyyy-MM-dd). */
    public static String formatDate(Context context, long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(millis));
    }

    public static String formatDate(Context context, String time) {
        return Utility.getCurrentDateAndTimeFormat(context, time);
    }

    /** True when the battery is too low for backups to go on. */
    public static boolean isFeatureSupported(Context context) {
        return Utility.isBatteryLow(context);
    }

    public static void showToast(final Context context, final String message) {
        onMainThread(() -> Utility.showToast(context, message));
    }

    public static String getAppVersion(Context context) {
        return Utility.getVersionName(context);
    }

    /** Sends an intent to the receivers registered in this process. */
    public static void broadcastIntent(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static boolean isEnabled() {
        return Utility.getLogout();
    }

    public static void sendTrustedDeviceOtp(Context context, boolean resend, SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface callback) {
        new SendTrustedDeviceOTPTask(context, resend, callback).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isVideoFile(String path) {
        return Utility.willThumbFormForVideo(path);
    }

    /** Tells the user why the session ended (the caller has already cleared the login). */
    public static void logoutWithMessage(Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static void reportApiError(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    /** Files of the local-drive backup still waiting to upload. */
    public static int getPendingCount(Context context) {
        return Utility.getFilesForUploadCount_local_0or2status(context);
    }

    public static int getPendingCount(Context context, String status) {
        return Utility.getAllFilesForDownload_count(context, status);
    }

    public static void markStatusCompleted(Context context, int module) {
        Utility.updateStausForNoInternet(context, module);
    }

    public static boolean hasRecordWithStatus(Context context, int categoryId) {
        return Utility.isStausUploading(context, categoryId);
    }

    public static void sendAlert(Context context, String path, String status, String destPath) {
        Utility.changeUploadStatus(context, path, status, destPath);
    }

    public static void sendTaskInBackground(Context context, String status, String backupType) {
        Utility.callUploadsummarytask(context, status, backupType);
    }

    public static String getStorageState() {
        return Utility.checkExternalMedia();
    }

    public static void notifyLocalBackupUpdated(Context context) {
        Utility.sendbroadcastForUpdate_local(context);
    }

    /**
     * Registers a receiver for the app's broadcasts, which are sent both through the context and
     * through LocalBroadcastManager; unregisterReceiver undoes both.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (context == null || receiver == null) {
            return;
        }
        registerReceiverCompat(context, receiver, filter);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        unregisterReceiverSafely(context, receiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static String toDisplayName(String text) {
        return Utility.truncateText(text);
    }

    public static void clearLoginData(Context context) {
        Utility.clearData(context);
    }

    public static String lookupValue(Context context, String name, String path, boolean sync) {
        return Utility.getFileVersion(context, name, path, sync);
    }

    public static String backupTypeToCode(String type) {
        return Utility.getidFor_backupAll_Local(type);
    }

    public static String decryptPassword(Context context, String encrypted) {
        return Utility.getDecryptedPvtKey(context, encrypted);
    }

    public static String getDownloadPath(Context context) {
        return Utility.getRootDownloadPath(context);
    }

    public static String getPreferenceString(Context context, String id) {
        return Utility.getFacebookBackupStatusPref(context, id);
    }

    public static String getPreferencesName(Context context) {
        return Utility.getPreferenceNameWithUsername(context);
    }

    public static boolean isTabletLayout(Context context) {
        return Utility.isTabletDevice(context);
    }

    public static void loadThumbnail(Context context, ImageView imageView, String url) {
        Utility.loadImage(context, imageView, url);
    }

    /** Loads a local file into a Glide target; the file-type icon shows until it is loaded. */
    public static void loadThumbnail(Context context, Target<Drawable> target, Uri uri, String fileName) {
        Glide.with(context).load(uri)
                .apply(new RequestOptions().placeholder(Utility.getDrawableID(fileName)).error(Utility.getDrawableID(fileName)))
                .into(target);
    }

    public static void removeStoredEntry(Context context, String status) {
        Utility.removeFileFromDownloadDB(context, status);
    }

    /** Posts a notification that tells the user why backups stopped. */
    public static void showErrorNotification(Context context, String message) {
        showPlainNotification(context, message, ERROR_NOTIFICATION_ID);
    }

    /** Stops the sync upload and clears its queue. */
    public static void stopSync(Context context) {
        Utility.removeUploadTable_Sync(context);
    }

    public static String appendCounterToName(String name, int count) {
        return Utility.getFileNameForDownloadIncrementalCheck(name, count);
    }

    public static String formatByteSize(String size) {
        return Utility.getFileSizeForSettings(size);
    }

    public static ArrayList<String> getNewItems(Context context) {
        return Utility.getAllFilesForDownload(context);
    }

    public static int getTotalFilesCountDownload(Context context) {
        return Utility.getTotalFilesCountForDownloadFromPref(context);
    }

    public static void logServerResponse(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void reportServerError(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static String toDedupPath(String path) {
        return Utility.getFilePathforDedupUsers(path);
    }

    public static Long getCurrentTime() {
        return Utility.getCurrentTimeinlong();
    }

    public static String getFileVersion(Context context, String name, String path, boolean sync) {
        return Utility.getFileVersion(context, name, path, sync);
    }

    public static int getImageRotation(Context context, Uri uri) {
        return Utility.rotationForImage(context, uri);
    }

    public static String getNetworkErrorMessage(Context context) {
        return Utility.getNoInternetErrorMessage(context);
    }

    public static String getNoNetworkMessage(Context context) {
        return Utility.getNoInternetErrorMessage(context);
    }

    /** The category being uploaded (its row with is_current_upload=1), else -1. */
    public static int getPrimaryId(Context context) {
        return Utility.getCurrentlyUploadingCategory(context);
    }

    public static void insertMd5Record(String filePath, String md5, String commonPath, Context context) {
        Utility.insertDataToMd5InfoTable(filePath, md5, commonPath, context);
    }

    public static void showErrorMessage(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static String findIdentifier(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.getDeviceidentifier(path, devices);
    }

    public static String getListItemTitle(int category, Context context) {
        return Utility.getActivityReportType(category, context);
    }

    public static String getPreferenceFileName(Context context) {
        return Utility.getPreferenceNameWithUsername(context);
    }

    public static boolean isInFirstFourItems(String value, ArrayList<String> list) {
        return Utility.isFileAlreadyBackedUp(value, list);
    }

    public static boolean isTabletLayoutFromWrapper(ContextWrapper wrapper) {
        return Utility.isTabletDevice(wrapper);
    }

    public static void logServerError(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void showSessionErrorMessage(Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static String exceptionToString(Exception e) {
        return Utility.getStackTrace(e);
    }

    public static String findNicknameOrName(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.getPhoneName(path, devices);
    }

    public static String getDeviceLanguage(Context context) {
        return Utility.getLanguageInPhone(context);
    }

    public static int getDownloadedFilesCount(Context context) {
        return Utility.getDownloadedFilesCountFromPref(context);
    }

    public static SSLSocketFactory getSSLSocketFactory(Context context)
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        return Utility.getSSLSocketFactory_Certificate(context);
    }

    /** True when the backup category has a row in the upload category table (queued or running). */
    public static boolean isBackupTypeEnabled(Context context, int category) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null,
                    Constants.UPLOAD_CATEGORY_COL_NAME + " = ?", new String[]{String.valueOf(category)}, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void lockPortraitOrientation(Activity activity) {
        Utility.setOrientationToPortrait(activity);
    }

    public static void markFirstTimeBackupDone(Context context) {
        Utility.changeShowBannerSettings(context);
    }

    public static void notifyBackupAllUpdated(Context context) {
        Utility.sendbroadcastForUpdate(context);
    }

    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void saveEncryptedPassword(Context context, String password) {
        Utility.setEncryptedPvtKey(context, password);
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void broadcastNewCaptureCount(Context context) {
        Utility.sendbroadcastToUpdateBackUpAllCount(context);
    }

    public static void countBackupItems(String path, Context context, boolean sync) {
        Utility.refreshFileTable(path, context, sync);
    }

    public static int countFilesOnServer(Context context, String status) {
        return Utility.getRemaingFilesForSyncUpload(context, status);
    }

    public static ArrayList<String> findFacebookIdsByType(Context context, String status) {
        return Utility.getFb_idList_withstatus(context, status);
    }

    public static String getExceptionMessage(Exception e) {
        return Utility.getStackTrace(e);
    }

    public static int getFieldForCode(Context context, int category) {
        return Utility.getCurrentUploadingModule(context, category);
    }

    public static HashMap<String, String> getFileDetails(String name, String path, Context context) {
        return Utility.getFileDetailsFromSearch(name, path, context);
    }

    public static HashMap<String, String> getFileDetails(String name, String path, Context context, String isSync) {
        return Utility.getFileDetails(name, path, context, isSync);
    }

    public static String getFileExtension(String path) {
        return Utility.getExtensionFromFileName(path);
    }

    public static String getStackTrace(Exception e) {
        return Utility.getStackTrace(e);
    }

    /** True on a Chrome OS device (Android apps run there through ARC). */
    public static boolean isChromeOsDevice(Context context) {
        return context != null && context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /** Marks every download row with one status as another (e.g. "failed" back to "new"). */
    public static void saveKeyValue(Context context, String oldStatus, String newStatus) {
        Utility.updateFileStatusInDownloadInfo(context, oldStatus, newStatus);
    }

    public static void saveStringPreference(Context context, String id, String status) {
        Utility.setFacebookBackupStatusPref(context, id, status);
    }

    public static void clearStoredEntry(Context context, String path) {
        Utility.removeFileFromDownload(context, path);
    }

    public static boolean containsAnyIdentifier(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.isPhone(path, devices);
    }

    public static String findType(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.getPhoneType(path, devices);
    }

    public static String findReferencingFolder(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.getPhoneReference(path, devices);
    }

    public static Drawable createSizedDrawable(Activity activity, Context context, int rawId, int height, int width) {
        return Utility.parseSVGFileWithHeightAndWidth(activity, context, rawId, height, width);
    }

    public static SSLSocketFactory createTlsSocketFactory() {
        return Utility.getTLSContext();
    }

    public static int getCountByName(Context context, String status) {
        return Utility.getFilesForUploadCount(context, status);
    }

    public static int getCountForPath(Context context, String status) {
        return Utility.getFilesForSyncUpload_count(context, status);
    }

    public static HashMap<String, String> getStatusMap(Context context) {
        return Utility.getNextUploadFilePathDetails(context);
    }

    public static String getStorageRoot(Context context) {
        return Utility.getRootDownloadPathIgnoringIDriveDownload(context);
    }

    /** A Sync file row (19 entries, "new" and the local path last), as the Sync choosers build it. */
    public static void insertDownloadRecord(ArrayList<String> row, Context context) {
        Utility.insertDataToSyncFileInfo(row, context);
    }

    public static void insertDownloadRecord(ArrayList<String> row, Context context, String fileName) {
        Utility.insertDataToDownldTable(row, context, fileName);
    }

    /** The restore bar is not shown on tablets. */
    public static boolean isDownloadStopped(Context context) {
        return Utility.isTabletDevice(context);
    }

    public static void logApiCall(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void saveDownloadCounts(Context context, int total, int downloaded) {
        Utility.updateFilesDownloadCountInPref(context, total, downloaded);
    }

    public static void setActive(boolean value) {
        Utility.setLogout(value);
    }

    public static void showAccountMessage(Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static void updateFileInfo(Context context, String path, String status, String lastUploadedTime, String statusTimer) {
        Utility.UpdateFileDetailsInSyncUploadTable(context, path, status, lastUploadedTime, statusTimer);
    }

    public static void updateFileVersionRecord(Context context, String newName, String oldName, String folder, String destination, boolean fromSync) {
        Utility.updateFileDataForRename(context, newName, oldName, folder, destination, fromSync);
    }

    public static String computeMd5(String path) {
        return Utility.getMd5FromFile(path);
    }

    public static void deleteTempFile(Context context, String folder, String name) {
        Utility.deleteFileFromCache(context, folder, name);
    }

    public static String formatFileSize(String size) {
        return Utility.getFileSizeForSettings(size);
    }

    public static String formatSizeRounded(String size) {
        return Utility.getFileSizeForSettings_new(size);
    }

    public static String getDedupStatus(Context context) {
        return Utility.isDedubServer(context);
    }

    public static boolean getFacebookBackupRefresh(Context context) {
        return Boolean.TRUE.equals(Utility.getFilelistRefreshPref(context));
    }

    public static ArrayList<String> getNewItems2(Context context) {
        return Utility.getAllFilesForDownload_share(context);
    }

    public static int getSomeCount(Context context) {
        return Utility.getSyncUploadCount(context);
    }

    public static boolean isReferencedFolder(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.isPhoneFolder(path, devices);
    }

    public static HashMap<String, String> loadFileRecord(String name, String path, Context context, String udid) {
        return Utility.getFileDetails(name, path, context, udid);
    }

    /** Download settings rows of one status (the next file to restore and its details). */
    public static HashMap<String, String> loadSettingsMap(Context context, String status) {
        return Utility.getFileDetailsOfNextDownloadPath(context, status);
    }

    public static void logApiResponse(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void notifyCellularDisconnected(Context context) {
        Utility.showNotificationForCellularData(context);
    }

    public static void notifyFileListUpdated(Context context) {
        Utility.sendbroadcastForUpdateFilelist(context);
    }

    public static void placeholder(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void removeFileRecord(Context context, String path) {
        Utility.removeFileFromDownload(context, path);
    }

    public static void removeFileRecord(Context context, String folder, String name) {
        Utility.deleteFileDataForDelete(context, folder, name, "0");
    }

    public static void removeFileRecord(Context context, String folder, String name, String isSync) {
        Utility.deleteFileDataForDelete(context, folder, name, isSync);
    }

    public static void removeFromDownloadQueue(Context context, String path) {
        Utility.removeFileFromDownload(context, path);
        Utility.removeFileFromLocalDownload(context, path);
    }

    public static void showAccountError(Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static void showAccountErrorMessage(Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static void showAlertDialog(Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static void showAlertDialog(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static void updateEntry(Context context, String filePath, String commonPath) {
        Utility.deleteMd5Table_commonpath(context, filePath, commonPath);
    }

    public static void updateFileRecord(Context context, String folder, String name, ContentValues values) {
        Utility.updateUploadstatusInFileInfoDb(context, folder, name, values);
    }

    public static void updateFileRecord(Context context, String newName, String oldName, String folder, String destination) {
        Utility.updateCacheDataForRename(context, newName, oldName, folder, destination);
    }

    public static boolean alwaysTrue() {
        return true;
    }

    public static void broadcastDashboardUpdate(Context context, boolean fromService) {
        Utility.sendbroadcastToUpdatePersuasiveCount(context, fromService);
    }

    /** Ends the current session: the stored login is cleared and the launcher opens. */
    public static void clearSession(Context context) {
        Utility.deleteAlldata(context);
    }

    public static String decrypt(Context context, String value) {
        return Utility.getDecryptedVAl(context, value);
    }

    public static String decryptKey(Context context, String value) {
        return Utility.getDecryptedPvtKey(context, value);
    }

    public static void deleteRecursively(File file) {
        Utility.deleteRecursive(file);
    }

    public static Cursor getChecksumTableCursor(Context context) {
        return Utility.get_filepath_checksumMD5table(context);
    }

    public static String getCompSelectiveDirectory(Context context) {
        return Utility.getCompressFolderPath_selective(context);
    }

    public static HashMap<String, String> getDedupInfo(Context context, String path) {
        return Utility.getDeviceUniqueIdforDedupUsers(context, path);
    }

    public static String getDeviceIdFlag(Context context) {
        return Utility.isDedubServer(context);
    }

    public static String getDeviceModel() {
        return Utility.getDeviceName();
    }

    public static String getDownloadStatus(Context context, String path) {
        String status = Utility.getRestoreStatusForPath(context, path);
        return status != null ? status : Utility.getLocalDownloadFileStatus(context, path);
    }

    public static boolean getInstagramBackupRefresh(Context context) {
        return Boolean.TRUE.equals(Utility.getFilelistRefreshPrefInstagram(context));
    }

    public static String getLocalStoragePath(String relativePath, Context context) {
        return Utility.getLocalPath(relativePath, context);
    }

    public static int getPendingDownloadCount(Context context) {
        return Utility.getTotalFilesForLocalDownload(context);
    }

    public static int getPendingDownloadCount(Context context, String status) {
        return Utility.getAllFilesForDownload_count(context, status);
    }

    public static ArrayList<String> getPendingDownloads(Context context) {
        return Utility.getAllFilesForDownload(context);
    }

    public static String getSortTechnique(Context context) {
        return Utility.getSortTechnique(context);
    }

    public static String getStoragePath(Context context, String path) {
        return Utility.getRootDownloadPathNew(context, path);
    }

    public static boolean hasInvalidFileNameChars(String name) {
        return Utility.checkSpecialCharacters(name);
    }

    /** True when a backup category's upload stopped for no internet (status 4). */
    public static boolean hasRecordsWithCode4(Context context) {
        return Utility.checkUnProcessedCategoriesNoInternet(context);
    }

    /** Clears the share listing table before a fresh listing is stored. */
    public static void initDatabase(Context context) {
        Utility.deleteShareDataForDelete(context);
    }

    public static boolean isAddonLayoutVisible(Context context) {
        return Utility.getAddonLayoutVisibility(context);
    }

    /** True when the device is on Wi-Fi. */
    public static boolean isDefaultSmsHandler(Context context) {
        return Utility.isCurrentlyUsingWifi(context);
    }

    public static boolean isDownloadFinished(Context context, String path) {
        return Utility.isStatusFinishedForRestore(context, path);
    }

    /** True when the user allows backups over mobile data. */
    public static boolean isUploadViaData(Context context) {
        return Utility.shouldUploadInDataPlan(context);
    }

    public static String loadStringValue(String name, String path, Context context, String isSync) {
        return Utility.getStarredValFromFileTable(name, path, context, isSync);
    }

    public static HashMap<String, String> getMapForType(String name, String path, Context context, String isSync) {
        return Utility.getFileDetails(name, path, context, isSync);
    }

    public static ArrayList<String> makePair(String first, String second) {
        return Utility.getFileSizeList(first, second);
    }

    public static Cursor queryCursor(Context context, String path) {
        return Utility.get_files_commonpath(context, path);
    }

    /** Latitude and longitude of the media row the cursor stands on, or null. */
    public static double[] readGeoLocation(Cursor cursor, Context context) {
        if (cursor == null) {
            return null;
        }
        int latIndex = cursor.getColumnIndex("latitude");
        int lngIndex = cursor.getColumnIndex("longitude");
        if (latIndex < 0 || lngIndex < 0 || cursor.isNull(latIndex) || cursor.isNull(lngIndex)) {
            return null;
        }
        double lat = cursor.getDouble(latIndex);
        double lng = cursor.getDouble(lngIndex);
        if (lat == 0 && lng == 0) {
            return null;
        }
        return new double[]{lat, lng};
    }

    public static void saveApiLog(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void showInfoAlert(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static void showMaintenanceDialog(Activity activity, final Context context, final String message) {
        if (activity != null && activity.isFinishing()) {
            return;
        }
        onMainThread(() -> Utility.showLongToast(context, message));
    }

    /** Stops the Facebook share uploads after the server refused them. */
    public static void stopUploadService(Context context) {
        Utility.fbLogout(context);
    }

    public static boolean audioExists(Context context, String name, String size) {
        return Utility.isMusicFileExistInMedia(context, name, size);
    }

    public static boolean videoExists(Context context, String name, String size) {
        return Utility.isVideoExistInMedia(context, name, size);
    }

    public static boolean mediaExists(Context context, String name, String size, String previewSize) {
        return Utility.isPhotoExistInMedia(context, name, size, previewSize);
    }

    /** Checks the connection in the background and tells the listener the result. */
    public static void checkConnection(Context context, View view, int requestCode, final CredentialCheckTask.ResultListener listener, String message) {
        Utility.checkInternetAvailableOrNot(context, view, requestCode, new InternetAvailableOrNotTask.InternetCallBack() {
            @Override
            public void isInternetAvailable(boolean available, View v, int position, String fromWhichModule) {
                listener.onResult(available, v, position, fromWhichModule);
            }
        }, message);
    }

    public static void clearEntry(Context context, String commonPath) {
        Utility.deleteMd5Table_allfileswithcommonpath(context, commonPath);
    }

    public static String computeChecksum(String path) {
        return Utility.getMd5FromFile(path);
    }

    public static void countRecords(Context context) {
        Utility.updateTransferredFilesStatusToFinished(context);
    }

    public static int countRecords(Context context, String status) {
        return Utility.getFilesInSyncUploadQueue(context, status);
    }

    /** Fetches a fresh upload token in the background. */
    public static void startBackupIfIdle(Context context, boolean syncMode, boolean force) {
        callGetUploadTokenTask(context, syncMode, force);
    }

    /** Fetches a fresh upload token in the background (the sync account's when syncMode). */
    public static void callGetUploadTokenTask(Context context, boolean syncMode, boolean force) {
        if (context == null) {
            return;
        }
        new UploadTokenTask(context.getApplicationContext(), syncMode).execute();
    }

    public static void updateDownloadRecord(Context context, String folder, String name, String isSync) {
        Utility.deleteFileDataForDelete(context, folder, name, isSync);
    }

    public static void deleteFileRecord(Context context, String folder, String name) {
        Utility.deleteCacheDataForDelete(context, folder, name);
    }

    public static void deleteFileRecord(Context context, String folder, String name, String isSync) {
        Utility.deleteFileDataForDelete(context, folder, name, isSync);
    }

    public static void setFileField(String folder, String name, Context context, String isFileOrFolder) {
        Utility.deleteFileDataForFav(folder, name, context, isFileOrFolder);
    }

    /** The folder a local-drive backup writes to: this device's folder. */
    public static String getBackupTarget(Context context) {
        return Utility.getdeviceModel_deviceId(context);
    }

    public static Drawable createDrawable(Activity activity, Context context, int rawId) {
        return Utility.parseSVGFile(activity, context, rawId);
    }

    public static String decryptPrivateKey(Context context, String value) {
        return Utility.getDecryptedPvtKey(context, value);
    }

    public static void deleteByUploadStatus(Context context, String status) {
        Utility.removeAllPhotosFromUploadWithStatus_selective(context, status);
    }

    /**
     * Keeps the login secrets in the keystore-backed storage, off the calling thread. The
     * arguments follow SecureAuthInfo's fields.
     */
    public static void enqueueTransfer(final Context context, String userName, String password, String syncUserName,
                                       String syncPassword, String authToken, String syncAuthToken, String passcodeKey,
                                       String pvtKey, String ivValue, String keyForEncryption) {
        if (context == null) {
            return;
        }
        final SecureAuthInfo info = new SecureAuthInfo(userName == null ? "" : userName, password == null ? "" : password,
                syncUserName, syncPassword, authToken, syncAuthToken, passcodeKey, pvtKey, ivValue, keyForEncryption);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SecureAuthRepo repo = new SecureAuthRepo(context.getApplicationContext());
                    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                            (scope, continuation) -> repo.saveSecureAuthInfoResponse(info, continuation));
                } catch (Exception e) {
                    AppLogger.appendLog(context, "Exception in AppUtils -> enqueueTransfer() :: " + getStackTrace(e));
                }
            }
        }).start();
    }

    public static String formatDateString(Context context, String time) {
        return Utility.getCurrentDateAndTimeFormat(context, time);
    }

    public static String formatDateTime(Context context, String time) {
        return Utility.getCurrentDateAndTimeFormat(context, time);
    }

    /** Other files of the local-drive backup still to upload. */
    public static int getAccountStatusCode(Context context) {
        return Utility.getAllOtherFilesForLocalUpload_count(context);
    }

    /** Videos of the local-drive backup still to upload. */
    public static int getAccountStatusValue(Context context) {
        return Utility.getAllVideoFilesForLocalUpload_count(context);
    }

    /** Photos of the local-drive backup still to upload. */
    public static int getFailedCount(Context context) {
        return Utility.getAllImageFilesForLocalUpload_count(context);
    }

    /** Apps of the local-drive backup still to upload. */
    public static int getPendingCount2(Context context) {
        return Utility.getAllApkFilesForLocalUpload_count(context);
    }

    /** Music of the local-drive backup still to upload. */
    public static int getSkippedCount(Context context) {
        return Utility.getAllMusicFilesForLocalUpload_count(context);
    }

    public static String getConnectionErrorMessage(Context context) {
        return Utility.getNoInternetErrorMessage(context);
    }

    public static ArrayList<String> getDownloadUrls(Context context) {
        return Utility.getAllFilesForDownload(context);
    }

    public static String getFileStatus(String name, String folder, Context context, String isSync) {
        return Utility.getStarredValFromFileTable(name, folder, context, isSync);
    }

    /** Latitude and longitude stored in a video, or null. */
    public static double[] getLocationFromMedia(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String location = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            if (location == null) {
                return null;
            }
            // ISO 6709, e.g. "+37.4219-122.0840/"
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("([+-][0-9.]+)([+-][0-9.]+)").matcher(location);
            if (!m.find()) {
                return null;
            }
            return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static int getRestoreTotalCount(Context context) {
        return Utility.getTotalFilesForDownload(context);
    }

    public static int getRestoreCurrentCount(Context context) {
        return Utility.getStatusDownloadInfoFinished(context);
    }

    public static HashMap<String, String> getSearchFileDetails(String name, String folder, Context context) {
        return Utility.getFileDetailsFromSearch(name, folder, context);
    }

    public static HashMap<String, String> getShortcutFileDetails(String name, String folder, Context context, String udid) {
        return Utility.getFileDetailsFromShortcut(name, folder, context, udid);
    }

    public static String getSetting(Context context, String name, String folder, String isSync) {
        return Utility.getFileSize(context, name, folder, isSync);
    }

    public static String loadSettingValue(Context context, String name, String folder, String isSync) {
        return Utility.getFileLMD(context, name, folder, isSync);
    }

    public static int getSettingsCount(Context context) {
        return Utility.getTotalFilesForDownload(context);
    }

    public static int getTotalDownloadCount(Context context) {
        return Utility.getTotalFilesForDownload(context);
    }

    public static int getDownloadedCount(Context context) {
        return Utility.getStatusDownloadInfoFinished(context);
    }

    public static String getUserFolderName(Context context) {
        return Utility.getdeviceModel_deviceId(context);
    }

    public static int getVersionCode(Context context) {
        return Utility.getVersion(context);
    }

    public static boolean hasStoredEntry(Context context, String name) {
        return Utility.isRootPhoneShareFolder(context, name);
    }

    public static void insertFileRecord(ArrayList<String> row, Context context) {
        Utility.insertDataToFileInfo(row, context);
    }

    public static void insertShareRecord(ArrayList<String> row, Context context) {
        Utility.insertDataToShareInfo(row, context);
    }

    public static void insertSyncedDownloadRecord(ArrayList<String> row, Context context, String fileName) {
        Utility.insertDataToDownldTable_share(row, context, fileName);
    }

    public static boolean isChecksumMode(Context context) {
        return Utility.isAccountCreatedNewely(context);
    }

    public static boolean isCurrentDownload(Context context, String path) {
        return Utility.isStatusStartedForRestore(context, path);
    }

    public static boolean isImageFile(String path) {
        return Utility.willThumbFormForPhoto(path);
    }

    /** True while backup categories are still queued. */
    public static boolean isInFirstFourItems2(Context context) {
        return Utility.isUploadingModule(context);
    }

    public static boolean isInList(String value, ArrayList<String> list) {
        return Utility.isFileAlreadyBackedUp(value, list);
    }

    public static boolean isLoggedIn(Context context) {
        return Utility.isLogin(context);
    }

    public static boolean isQuotaFull(Context context) {
        return Utility.isQuotaExceeded(context);
    }

    public static boolean isStorageWritable() {
        return Utility.sdCardCheck();
    }

    public static HashMap<String, String> loadDownloadMapWithFlag(String name, String folder, Context context, String udid) {
        return Utility.getFileSizeVersionFromShortcutTable(context, name, folder, udid);
    }

    public static HashMap<String, String> loadStringMap(String name, String folder, Context context) {
        return Utility.getFileSizeVersionFromSearchTable(context, name, folder);
    }

    /** Loads a thumbnail; the file-type icon stands while it loads or when it fails. */
    public static void loadThumbnailWithFallback(Context context, ImageView imageView, String url, String fileName) {
        if (imageView == null) {
            return;
        }
        imageView.setImageResource(Utility.getDrawableID(fileName));
        Utility.loadImage(context, imageView, url);
    }

    public static void notifyCellularRestored(Context context) {
        Utility.showNotificationForCellularDataWhileRestore(context);
    }

    public static void notifyWifiUnavailable(Context context) {
        Utility.showNotificationForNoWifiConnection(context);
    }

    /** Turns the "first backup done" banner setting on. */
    public static void openUpgradeBanner(Context context) {
        Utility.changeShowBannerSettings(context);
    }

    public static String passThrough(String value) {
        return value;
    }

    public static void postEventLog(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    /** Reports a finished backup of one category with its status to the server. */
    public static void reportResult(Context context, String status, String backupType) {
        Utility.callUploadsummarytask(context, status, backupType);
    }

    /** Clears the login and returns to the start screen. */
    public static void resetAppState(Context context) {
        Utility.deleteAllDataInBackground(context);
    }

    public static void setFacebookFileListRefresh(Context context, boolean refresh) {
        Utility.setFilelistRefreshPref(context, refresh);
    }

    public static void showInfoDialog(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static void showLogoutMessage(final Context context, final String message) {
        onMainThread(() -> Utility.showToast(context, message));
    }

    public static void showMenu(Context context, View view, int requestCode, CredentialCheckTask.ResultListener listener, String message) {
        checkConnection(context, view, requestCode, listener, message);
    }

    public static void showMenu(Context context, View view, int requestCode, listeners.ResultHandler.ResultListener listener, String message) {
        checkConnection(context, view, requestCode, (CredentialCheckTask.ResultListener) listener::onResult, message);
    }

    public static String toDeviceDisplayName(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.getDeviceFolderName(path, devices);
    }

    public static void updateAlertStatus(Context context, String status, String backupType) {
        Utility.callUploadsummarytask(context, status, backupType);
    }

    public static void updateUploadStatus(Context context, String fileName, String path, ContentValues values) {
        // Utility takes the file name, then its folder
        Utility.updateUploadstatusInSyncFileInfoDb(context, fileName, path, values);
    }

    public static void updateUploadStatus(Context context, String folder, String name, String status) {
        Utility.updateUploadstatusInFileInfoDb(context, folder, name, status);
    }

    public static int backupTypeToInt(String type) {
        return Utility.getidFor_backupAll_int_Local(type);
    }

    public static void clearCache(Context context) {
        Utility.clearDownloadTable(context);
    }

    /** Empties the selective upload queue. */
    public static void clearProviderTable(Context context) {
        Utility.removeUploadTable_selective(context);
    }

    /** False while the account is over its quota (a banner then tells the user). */
    public static boolean clearQuotaExceeded(Context context, String userName, String password) {
        return !Utility.isQuotaExceeded(context);
    }

    public static boolean containsItem(Context context, String path, String checksum) {
        return Utility.isFileExists_filepath_MD5table(context, path, checksum);
    }

    public static int countFinishedDownloads(Context context) {
        return Utility.getStatusDownloadInfoFinished(context);
    }

    /** Folders ("0") or files ("1") in the share listing of a folder. */
    public static int countShareRecords(Context context, String path, String fileType) {
        return Utility.getFolderCountForShareInfoDB(context, path, fileType);
    }

    public static int countUploadFilesByMime(Context context, int mime) {
        return Utility.getTotalFileCount(mime, context);
    }

    /** Enables the SMS receiver, needed while the app is the default SMS app. */
    public static void enableSmsReceiver(Context context) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, SmsReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static boolean existsInStore(Context context, String commonPath, String fileName) {
        return Utility.isFileExists_Commonpath_MD5table(context, commonPath, fileName);
    }

    public static void fixSamsungClipboard(Context context) {
        Utility.removeLeakforSamsungDevice(context);
    }

    public static String getAdvertisingId(Context context) {
        return Utility.getAdvertisingIdFromDevice(context);
    }

    public static String getBackupTypeIndex(String type) {
        return Utility.getidFor_backupAll_Local(type);
    }

    /** Details of the next file whose upload failed, to be tried again. */
    public static HashMap<String, String> getCachedMap(Context context) {
        return Utility.getNextUploadFilePathDetailsForUploadFailed(context);
    }

    public static String getCompSyncDirectory(Context context) {
        return Utility.getCompressFolderPathForSync(context);
    }

    /** Details of the next file waiting in the sync upload queue. */
    public static HashMap<String, String> getConfigMap(Context context) {
        return Utility.getNextSyncUploadFilePathDetails(context);
    }

    public static String getDbValueByKeys(Context context, String name, String folder, String udid, String table) {
        return Utility.getDownloadFileStatus(context, name, folder, udid, table);
    }

    public static HashMap<String, String> getDetailsFromProvider(Context context, String name, String folder) {
        return Utility.getFileSizeVersionFromFileListTable(context, name, folder);
    }

    public static HashMap<String, String> getDetailsMap(Context context) {
        return Utility.getNextSyncUploadFilePathDetailsStatusStarted(context);
    }

    public static HashMap<String, String> getDetailsMap(Context context, String name, String folder) {
        return Utility.getFileSizeVersionFromSyncFileListTable(context, name, folder);
    }

    public static String getDeviceDetails(Context context) {
        return Utility.getVersionName(context);
    }

    public static String getDeviceId(Context context) {
        return Utility.getDeviceID(context);
    }

    public static String getDeviceIdEnabled(Context context) {
        return Utility.isDedubServer(context);
    }

    public static String getDeviceIdForFolder(Context context, String path) {
        return Utility.getDeviceServerIDFromFileInfoTable(context, path);
    }

    public static String getDevicePath(String path) {
        return Utility.getFilePathforDedupUsers(path);
    }

    /** The server's device id of a search result's folder, as the search reply gave it. */
    public static String getDeviceServerId(Context context, String referenceFolder) {
        return Utility.getDeviceServerIDFromSearchInfoTable(context, referenceFolder);
    }

    public static HashMap<String, String> getFileInfo(String name, String folder, Context context) {
        return Utility.getFileDetailsFromShare(name, folder, context);
    }

    public static HashMap<String, String> getFileInfo(String name, String folder, Context context, String isSync) {
        return Utility.getFileDetails(name, folder, context, isSync);
    }

    public static String getFileSize(String path) {
        return Utility.getFileSize(path);
    }

    public static int getIconForExtension(String extension) {
        return Utility.getDrawableID(extension);
    }

    public static String getInstagramId(Context context) {
        return Utility.getInstagramIdPref(context);
    }

    public static String getLastModifiedDate(String path) {
        return Utility.getFileLMD(path);
    }

    public static String getMultiDeviceSetting(Context context) {
        return Utility.isDedubServer(context);
    }

    /** Details of the next file waiting in the selective upload queue. */
    public static HashMap<String, String> getNextUploadDetails(Context context) {
        return Utility.getNextUploadFilePathDetails_selective(context);
    }

    /** The reference path of a shared item, as the share listing stores it. */
    public static String getRemotePath(Context context, String sharePath, String currentPath) {
        return Utility.getshareRefrencepath_share(context, sharePath, currentPath);
    }

    public static String getStringByKeys(Context context, String name, String folder, String isSync) {
        return Utility.getFileVersion(context, name, folder, "1".equals(isSync));
    }

    /** Uploads that run at once: one per available processor. */
    public static int getThreadCount() {
        return Math.max(1, Utility.getNumberOfCPUAvailable());
    }

    /** The device folder was removed on the server: the login is cleared. */
    public static void handleInvalidDeviceId(Context context) {
        Utility.deleteAlldata(context);
    }

    public static boolean hasSmsSupport(Context context) {
        return Utility.whetherDeviceSupportsSim(context);
    }

    /** True when automatic (camera) upload is switched on. */
    public static boolean isAutoUploadEnabled(Context context) {
        return Utility.isLogin(context) && !Utility.getLogout();
    }

    public static boolean isBackupRunning(Context context) {
        return Utility.isBackupInProgress(context);
    }

    public static boolean isDedupAccount(Context context) {
        return "yes".equalsIgnoreCase(Utility.isDedubServer(context));
    }

    /** True while this app holds the default SMS role (needed to restore messages). */
    public static boolean isDefaultSmsApp(Context context) {
        String current = Telephony.Sms.getDefaultSmsPackage(context);
        return current != null && current.equals(context.getPackageName());
    }

    /** Hands the default SMS role back to the app that had it. */
    public static void revertDefaultSmsHandler(Context context) {
        Intent intent = new Intent(context, ComposeSmsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isFeatureEnabled(Context context) {
        return Utility.isBackupInProgress(context);
    }

    public static boolean isFileBackedUp(Context context, String path, String checksum) {
        return Utility.isFileExists_filepath_MD5table(context, path, checksum);
    }

    /** True once the first backup has completed (the flag changeShowBannerSettings sets). */
    public static boolean isFirstBackupCompleted(Context context) {
        return AppPrefs.getPreferences(context).getBoolean("firsttimebackupdone", false);
    }

    public static boolean isInstagramBackupStarted(Context context) {
        return Utility.getInstagramBackupStatusPref(context);
    }

    /** True for uploads the user started by hand (the selective upload queue). */
    public static boolean isManualUpload(Context context) {
        return Utility.getFilesForUploadCount_selective(context, "0") > 0;
    }

    public static boolean isMobileNetworkAllowed(Context context) {
        return Utility.isCurrentlyUsingMobileData(context) && Utility.shouldUploadInDataPlan(context);
    }

    public static boolean isRecordPresent(Context context, String path, String name, boolean sync) {
        return Utility.isFileExistsInFileInfoDB(context, name, path, sync);
    }

    public static boolean isStatusStartedForRestore(Context context, String path) {
        return Utility.isStatusStartedForRestore(context, path);
    }

    public static boolean isTablet(Context context) {
        return Utility.isTabletDevice(context);
    }

    public static boolean isUploadEnabled(Context context) {
        return Utility.isLogin(context);
    }

    public static boolean isValidEmail(String value) {
        return Utility.validateEmail(value);
    }

    public static boolean isWifiConnected(Context context) {
        return Utility.isCurrentlyUsingWifi(context);
    }

    public static HashMap<String, String> loadMap(Context context, String filePath, String destPath) {
        return Utility.getFileDetailsForUploadSync(context, filePath, destPath);
    }

    public static void lockActivityOrientation(Activity activity) {
        Utility.setOrientationBasedOnDeviceCurrentOrientation(activity);
    }

    public static void lockOrientation(Activity activity) {
        Utility.setOrientationBasedOnDeviceCurrentOrientation(activity);
    }

    public static void logApiError(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void logRequestResult(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void markUploaded(Context context, String path, String status, String lastUploadedTime, String statusTimer) {
        Utility.UpdateFileDetailsInUploadTable(context, path, status, lastUploadedTime, statusTimer);
    }

    public static void moveFolder(Context context, String folder, String oldName, String newName) {
        Utility.changeFileFromCacheForRename(context, folder, oldName, newName);
    }

    public static void moveTempFile(Context context, String sourcePath, String destPath, String name) {
        Utility.changeFileFromCacheForMove(context, sourcePath, destPath, name);
    }

    public static void notifyIfQuotaFull(Context context) {
        Utility.quotaCheck(context);
    }

    public static void notifyUser(Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static void notifyWifiRequired(Context context) {
        Utility.showNotificationForNoWifiConnection(context);
    }

    public static void onSyncStub(Context context, String newName, String oldName, String folder, String destination) {
        Utility.updateFavDataForRename(context, newName, oldName, folder, destination);
    }

    public static void prepareLocalDriveScan(Context context, String deviceName) {
        Utility.createLocalDrivetable(context, deviceName);
    }

    public static void purgeEntry(Context context, String folderPath) {
        Utility.deleteMd5Table_folderpath(context, folderPath);
    }

    public static void releaseWakeLocks(Context context) {
        Utility.releaseLock();
    }

    public static void removeCacheEntry(Context context, String folder, String name) {
        Utility.deleteFileFromUploadDB(context, folder, name);
    }

    public static void removeDownloadEntry(Context context, String path) {
        Utility.removeFileFromDownload(context, path);
    }

    public static void removeDownloadFile(Context context, String path) {
        Utility.removeFileFromDownload(context, path);
    }

    /** Empties the sync upload queue of one status. */
    public static void removeItem(Context context, String status) {
        Utility.removeAllFilesFromUpload(context, status);
    }

    public static void removePendingDownload(Context context, String path) {
        Utility.removeFileFromDownload(context, path);
    }

    public static void removeUploadEntry(Context context, String path) {
        Utility.removeFileFromUploadTable(context, path);
    }

    public static String replaceDeviceNames(Context context, String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.replacePathWithName(context, path, devices);
    }

    public static void reportApiResult(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void reportApiStatus(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void reportError(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void saveResumableFileInfo(Context context, String path, String uploadAuth, String uploadId) {
        Utility.setFileResumable(context, path, uploadAuth, uploadId);
    }

    /** Tells the open screens that this device's folder was removed on the server. */
    public static void sendErrorDialogBroadcast(Context context) {
        Intent intent = new Intent("com.dordero.android.idriveonline.showErrorDialog");
        intent.putExtra("message", context.getString(R.string.other_device_folder_deleted));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void setCurrentDownloadPath(Context context, String status) {
        Utility.removeFileFromLocalDownloadDB(context, status);
    }

    /** Records whether the first backup has completed. */
    public static void setFirstBackupCompleted(Context context, boolean completed) {
        AppPrefs.getPreferences(context).edit().putBoolean("firsttimebackupdone", completed).apply();
    }

    public static void setInstagramFileListRefresh(Context context, boolean refresh) {
        Utility.setFilelistRefreshPrefInstagram(context, refresh);
    }

    public static void showAccountMaintenance(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static void showAccountUnavailable(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static void showAuthenticationFailed(Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static void showNotification(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void showStatusBanner(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void showStatusNotification(Context context, String message) {
        showPlainNotification(context, message, ERROR_NOTIFICATION_ID);
    }

    public static HashMap<String, String> splitDevicePath(Context context, String path) {
        return Utility.getDeviceUniqueIdforDedupUsers(context, path);
    }

    /** Fetches a fresh upload token, which starts the queued backups. */
    public static void startBackup(Context context, boolean syncMode, boolean force) {
        callGetUploadTokenTask(context, syncMode, force);
    }

    public static void startSyncThread(Context context, boolean fromService) {
        Utility.sendbroadcastToUpdatePersuasiveCount(context, fromService);
    }

    public static void startUploadTask(Context context, boolean syncMode) {
        callGetUploadTokenTask(context, syncMode, true);
    }

    public static void updateSyncRecord(Context context, String fileName, String uploadPath, ContentValues values) {
        Utility.updateUploadstatusInSyncFileInfoDb(context, fileName, uploadPath, values);
    }

    public static int updateUploadEntry(Context context, String fileName, ContentValues values) {
        return Utility.updateUploadtable(context, fileName, values);
    }

    public static void updateUploadEntry(Context context, String folder, String name, String status) {
        Utility.updateUploadstatusInFileInfoDb(context, folder, name, status);
    }

    /** True when sizes are read from the files themselves (the new backup approach). */
    public static boolean useFileLength(Context context) {
        return Utility.isAccountCreatedNewely(context);
    }

    /** Adds a folder to the comma-separated list of split backups kept in the preferences. */
    public static void addSplitBackupPath(Context context, String path) {
        SharedPreferences prefs = AppPrefs.getPreferences(context);
        String paths = prefs.getString("split_backup_path", "");
        for (String p : paths.split(",")) {
            if (p.equals(path)) {
                return;
            }
        }
        prefs.edit().putString("split_backup_path", paths.isEmpty() ? path : paths + "," + path).apply();
    }

    public static ArrayList<String> addToMapList(String key, HashMap<String, ArrayList<String>> map, String first, String second) {
        return Utility.getFileSizeListWhenKeyExists(key, map, first, second);
    }

    public static String buildPurchaseJson(PurchaseResponse response, String applicationId, String otp) {
        return Utility.createJsonForAmazonPurchase(response, applicationId, otp);
    }

    public static boolean canStartUpload(Context context) {
        return !Utility.isBatteryLow(context);
    }

    public static boolean checkEntry(Context context, String fileName, String folder, String udid) {
        return Utility.CheckSyncUploadFileExists_FilenameCheck(context, fileName, folder, udid);
    }

    /** True when the device list has a device of the given type (e.g. "sync") for the account. */
    public static Boolean checkRecordExists(Context context, String accountId, String type) {
        ArrayList<Hashtable<String, String>> devices = DeviceList.getDevices(context);
        if (devices == null) {
            return false;
        }
        for (Hashtable<String, String> device : devices) {
            if (device == null) {
                continue;
            }
            if (device.containsValue(accountId) && device.containsValue(type)) {
                return true;
            }
        }
        return false;
    }

    public static void clearCompletedDownloads(Context context) {
        Utility.removeFileFromDownloadDB_Share(context, "finished");
    }

    public static void clearFolderCache(Context context, String folderPath) {
        Utility.deleteMd5Table_folderpath(context, folderPath);
    }

    public static void clearPreferences(Context context) {
        Utility.clearPreferences(context);
    }

    /** Removes the temporary files left by a message backup. */
    public static void clearTempFiles(Context context) {
        File dir = new File(Utility.getCompressFolderPath(context));
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            Utility.deleteRecursive(file);
        }
    }

    public static boolean containsDevice(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.isPhoneFolder(path, devices);
    }

    public static int countItems(Context context, String path, String type, boolean sync) {
        return Utility.getFolderCountForFileDB(context, path, type, sync);
    }

    public static int queryCount(Context context, String path, String type, boolean sync) {
        return Utility.getFileCountForFileDB(context, path, type, sync);
    }

    public static int countPending(Context context, String status) {
        return Utility.getAllFilesForDownload_count(context, status);
    }

    public static int countPendingDownloads2(Context context) {
        return Utility.getTotalFilesForDownload(context);
    }

    public static void createNotificationChannel(NotificationManager manager, String channelId, String channelName) {
        Utility.createNotificationsForOreoAndAbove(manager, channelId, channelName);
    }

    public static String decodeEncPassword(Context context, String value) {
        return Utility.getDecryptedPvtKey(context, value);
    }

    public static String decodePrivateKey(Context context, String value) {
        return Utility.getDecryptedPvtKey(context, value);
    }

    public static void deleteAllDataForUnlink(Context context) {
        Utility.deleteAlldataForUnlink(context);
    }

    public static void deleteDownloadRecord(Context context, String folder, String name) {
        Utility.deleteSyncFileDataForDelete(context, folder, name);
    }

    public static void deleteFolderEntry(Context context, String path) {
        Utility.removeFileFromUploadTable_local(context, path);
    }

    public static void deleteItem(Context context, String status) {
        Utility.removeAllPhotosFromUploadWithStatus_local(context, status);
    }

    public static void deleteLocalThumbnail(Context context, String folder, String name) {
        Utility.deleteFileFromCache(context, folder, name);
    }

    public static void deleteMd5Entries(Context context, String commonPath) {
        Utility.deleteMd5Table_allfileswithcommonpath(context, commonPath);
    }

    public static void deleteMd5Entry(Context context, String checksum, String filePath) {
        Utility.deleteMd5Table_commonpath(context, checksum, filePath);
    }

    public static void deleteShortcutRecord(String folder, String name, Context context, String isFileOrFolder) {
        Utility.deleteFileDataForFav(folder, name, context, isFileOrFolder);
    }

    public static void deleteUploadRows(Context context) {
        Utility.removeSyncUploadTable(context);
    }

    /** Unlinks the device with this id from the Sync account; the server's reply, "" when Sync is off. */
    public static String fetchSyncStatus(Context context, String deviceId, boolean isShared) {
        return Utility.runUnlinkTask(context, deviceId, isShared);
    }

    public static boolean fileExists(Context context, String path, String name, boolean sync) {
        return Utility.isFileExistsInFileInfoDB(context, name, path, sync);
    }

    /** The contacts of the list that the address book does not hold yet. */
    public static ArrayList<Contact> filterContacts(Context context, ArrayList<Contact> contacts) {
        ArrayList<Contact> result = new ArrayList<Contact>();
        if (contacts == null) {
            return result;
        }
        for (Contact contact : contacts) {
            if (!isDuplicateContact(context, contact)) {
                result.add(contact);
            }
        }
        return result;
    }

    public static boolean isContactPresent(Context context, Contact contact) {
        return isDuplicateContact(context, contact);
    }

    /** True when the address book has a contact with the same display name. */
    public static boolean isDuplicateContact(Context context, Contact contact) {
        if (context == null || contact == null) {
            return false;
        }
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{contact.getFirstName(), contact.getMiddleName(), contact.getLastName()}) {
            if (part != null && !part.trim().isEmpty()) {
                if (name.length() > 0) {
                    name.append(' ');
                }
                name.append(part.trim());
            }
        }
        if (name.length() == 0) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(android.provider.ContactsContract.Contacts.CONTENT_URI,
                    new String[]{android.provider.ContactsContract.Contacts._ID},
                    android.provider.ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{name.toString()}, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String findDeviceId(Context context, String shareUserId, String sharePath) {
        return Utility.getShareWithMe_deviceId(context, shareUserId, sharePath);
    }

    /** Days in the timeline headers: "Today", "Yesterday", or the date in the given format. */
    public static String formatRelativeDate(Context context, SimpleDateFormat format, long millis) {
        if (android.text.format.DateUtils.isToday(millis)) {
            return context.getString(R.string.today);
        }
        if (android.text.format.DateUtils.isToday(millis + android.text.format.DateUtils.DAY_IN_MILLIS)) {
            return context.getString(R.string.yesterday);
        }
        return format.format(new Date(millis));
    }

    public static String getAccountName(Context context) {
        return Utility.getNextUploadFilePath_local(context);
    }

    public static String getActualFolderName(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.getPhoneReference(path, devices);
    }

    public static File getTempFile(Context context, String path, String name) {
        return Utility.doesFileExist(context, path, name);
    }

    public static File getAlternateTempFile(Context context, String path, String name, String isSync) {
        return Utility.doesFileExist1(context, path, name, isSync);
    }

    public static String getArchiveExtension(String fileName) {
        return Utility.getMimeTypeFromExtension(fileName);
    }

    public static Cursor getBackedupMD5List(Context context) {
        return Utility.get_filepath_checksumMD5table(context);
    }

    /** The name of the calendar backup file: the device folder name. */
    public static String getBackupFileName(Context context) {
        return Utility.getdeviceModel_deviceId(context);
    }

    /** The local-drive backup's running upload tasks, kept while its service restarts. */
    private static ConcurrentHashMap<String, ?> backupTasks;

    @SuppressWarnings("unchecked")
    public static <T> ConcurrentHashMap<String, T> getBackupTasks() {
        return (ConcurrentHashMap<String, T>) backupTasks;
    }

    public static void setBackupTasks(ConcurrentHashMap<String, ?> tasks) {
        backupTasks = tasks;
    }

    public static String getCanonicalName(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.getPhoneName(path, devices);
    }

    public static String getRefFolderName(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.getPhoneReference(path, devices);
    }

    public static boolean hasReferencingFolder(String path, ArrayList<Hashtable<String, String>> devices) {
        return Utility.isPhoneFolder(path, devices);
    }

    /** Capture time of a media file (seconds since 1970, from its EXIF date), or "" */
    public static String getCaptureTime(String path) {
        try {
            androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(path);
            String date = exif.getAttribute(androidx.exifinterface.media.ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date == null) {
                return "";
            }
            Date parsed = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH).parse(date);
            return parsed == null ? "" : String.valueOf(parsed.getTime() / 1000);
        } catch (Exception e) {
            return "";
        }
    }

    public static int getCategoryId(String category) {
        return Integer.parseInt(Utility.getidFor_backupAll(category));
    }

    public static String getCompDirectory(Context context) {
        return Utility.getCompressFolderPath(context);
    }

    public static int getCurrentCategory(Context context, int category) {
        return Utility.getCurrentUploadingModule(context, category);
    }

    public static String getDefaultErrorMessage(Context context) {
        return context.getString(R.string.server_error_connection_msg);
    }

    public static HashMap<String, String> getDetailsWithDefaults(Context context, String name, String folder) {
        return Utility.getFileSizeVersionFromShareTable(context, name, folder);
    }

    public static HashMap<String, String> getMapWithDefault(Context context, String name, String folder) {
        return Utility.getFileSizeVersionFromOfflineTable(context, name, folder);
    }

    public static HashMap<String, String> queryHashMap(Context context, String name, String folder) {
        return Utility.getFileSizeVersionFromShortcutTable(context, name, folder);
    }

    public static HashMap<String, String> getSettingsMap(Context context, String name, String folder) {
        return Utility.getFileSizeVersionFromSearchTable(context, name, folder);
    }

    public static String getDeviceFileName(String fileName, String deviceName) {
        return fileName == null || fileName.isEmpty() ? deviceName : fileName;
    }

    public static HashMap<String, String> getDeviceIdAndPath(Context context, String path) {
        return Utility.getDeviceUniqueIdforDedupUsers(context, path);
    }

    public static String getDeviceIdForFile(Context context, String path) {
        return Utility.getDeviceServerIDFromSearchInfoTable(context, path);
    }

    public static String getDeviceIdForPath(Context context, String path) {
        return Utility.getServerIDFromFavouriteTable(context, path);
    }

    public static String getDeviceRelativePath(String path) {
        return Utility.getFilePathforDedupUsers(path);
    }

    public static String getDownloadIsFromSync(Context context, String path) {
        return Utility.shareColumnValue_DownloadDB(context, path);
    }

    public static String getDownloadOrigin(Context context, String path) {
        return Utility.shareColumnValue_DownloadDB(context, path);
    }

    public static String getDownloadRootPath(Context context) {
        return Utility.getRootDownloadPath(context);
    }

    public static String getDownloadsWithStatus(Context context, String status) {
        return Utility.getNextLocalDownloadPath(context, status);
    }

    public static Drawable getDrawableFromRaw(Activity activity, Context context, int rawId, int height, int width) {
        return Utility.parseSVGFileWithHeightAndWidth(activity, context, rawId, height, width);
    }

    public static Drawable loadRawDrawable(Activity activity, Context context, int rawId, int height, int width) {
        return Utility.parseSVGFileWithHeightAndWidth(activity, context, rawId, height, width);
    }

    /** The message for a request that came back empty. */
    public static String getEmptyResponseMessage(Context context) {
        return context.getString(R.string.server_error_connection_msg);
    }

    public static String getEncodedPassword(Context context, String value) {
        return Utility.getDecryptedPvtKey(context, value);
    }

    public static String getErrorMessage(Context context) {
        return context.getString(R.string.server_error_connection_msg);
    }

    public static String getProtocolErrorMessage(Context context) {
        return context.getString(R.string.server_error_connection_msg);
    }

    public static String getExceptionString(Exception e) {
        return Utility.getStackTrace(e);
    }

    public static int getFolderCount(Context context, String path, String type, boolean sync) {
        return Utility.getFolderCountForFileDB(context, path, type, sync);
    }

    public static int getFileCount(Context context, String path, String type, boolean sync) {
        return Utility.getFileCountForFileDB(context, path, type, sync);
    }

    public static String getFileDateTime(String path) {
        return Utility.getFileLMD(path);
    }

    public static String getFileHash(String path) {
        return Utility.getMd5FromFile(path);
    }

    public static String getMd5Checksum(String path) {
        return Utility.getMd5FromFile(path);
    }

    /** The icon image for a file type, as the share links show it. */
    public static String getFileIconUrl(String extension) {
        return Utility.getURLForFileTypes("." + extension);
    }

    public static String getFileTypeIconUrl(String extension) {
        return Utility.getURLForFileTypes("." + extension);
    }

    public static String getFileKey(String name, String folder, Context context, String isSync) {
        return Utility.getStarredValFromFileTable(name, folder, context, isSync);
    }

    /** Folders whose restore has the given status. */
    public static ArrayList<String> getFolderList(Context context, String status) {
        return Utility.getAllAutoUploadFilesForUpload_status(context, status);
    }

    public static HashMap<String, String> getHeaderMap(Context context, String filePath, String destPath) {
        return Utility.getFileDetailsForUpload(context, filePath, destPath);
    }

    public static HashMap<String, String> getIdentifierNameMap(Context context) {
        return Utility.getIdentifier_Name_Map(context);
    }

    public static double[] getImageLatLong(Cursor cursor, Context context) {
        return readGeoLocation(cursor, context);
    }

    public static double[] getVideoLatLong(Context context, Uri uri) {
        return getLocationFromMedia(context, uri);
    }

    public static String getInstagramDeviceId(Context context) {
        return Utility.getInstagramDeviceIDServ(context);
    }

    public static String getInstagramProfileName(Context context) {
        return Utility.getInstagramProfileName(context);
    }

    public static String getLanguage(Context context) {
        return Utility.getLanguageInPhone(context);
    }

    public static String getManufacturer() {
        return Utility.getDeviceManufacturer();
    }

    public static HashMap<String, String> getMapValues(Context context) {
        return Utility.getNextUploadFilePathDetailsForFilesUploading(context);
    }

    public static HashMap<String, String> getSummaryMap(Context context) {
        return Utility.getNextUploadFilePathDetailsForUploadInQueue(context);
    }

    public static Cursor getMd5Cursor(Context context) {
        return Utility.get_filepath_checksumMD5table(context);
    }

    public static Cursor getMd5Records(Context context, String commonPath) {
        return Utility.get_files_commonpath(context, commonPath);
    }

    public static String getMimePart(String path) {
        return Utility.getMimeTypeFromExtension(path);
    }

    /** The nearby server list that ServerFinderTask stores ("" before the first fetch). */
    public static String getNearbyServers(Context context) {
        return context.getSharedPreferences("IDrivePrefFileRelayServers", Context.MODE_PRIVATE).getString("nearbyServers", "");
    }

    public static int getOrientation(Context context, Uri uri) {
        return Utility.rotationForImage(context, uri);
    }

    public static ArrayList<String> getPendingDownloadPaths(Context context) {
        return Utility.getAllFilesForDownload_share(context);
    }

    public static int getPendingUploadCount(Context context, String status) {
        return Utility.getFilesForSyncUpload_count(context, status);
    }

    public static String getPermissionPromptState(Context context) {
        return Utility.isDedubServer(context);
    }

    public static String getPreferenceValue(Context context, String name, String folder) {
        return Utility.getFileVersionFromSearchTable(context, name, folder);
    }

    public static String getSearchFileVersion(Context context, String name, String folder) {
        return Utility.getFileVersionFromSearchTable(context, name, folder);
    }

    public static String getShareFileVersion(Context context, String name, String folder) {
        return Utility.getFileVersionFromSharelistTable(context, name, folder);
    }

    public static String getShortcutFileVersion(Context context, String name, String folder, String udid) {
        return Utility.getFileVersionFromShortcutTable(context, name, folder, udid);
    }

    public static String getRemoteName(Context context, String deviceId, String referenceFolder) {
        return Utility.getshareRefrencepath(context, deviceId, referenceFolder);
    }

    public static String getRestoreId(Context context, String status) {
        return Utility.getNextDownloadPath(context, status);
    }

    public static int getSelectedCount(Context context, String status) {
        return Utility.getAllFilesForDownload_count(context, status);
    }

    public static int getShareLevel(Context context) {
        return Utility.getsharefilecount(context);
    }

    public static String getSharedPreferencesName(Context context) {
        return Utility.getPreferenceNameWithUsername(context);
    }

    public static String getStoredString(Context context, String name, String folder) {
        return Utility.getFileSize(context, name, folder, "0");
    }

    public static String getStringValue(Context context, String path) {
        return Utility.getDestinationPathFromUploadInfo(context, path);
    }

    public static int getSyncUploadFileCount(Context context) {
        return Utility.getSyncUploadCount(context);
    }

    public static String getTempDirPath(Context context) {
        return Utility.getCompressFolderPathForSync(context);
    }

    public static String getThumbnailDir(String path, Context context) {
        return new File(ImageCache.getDiskCacheDir(context, "thumbs"), path).getPath();
    }

    public static int getUploadCount(Context context) {
        return Utility.getUploadCount_local(context);
    }

    public static Cursor getUploadCursor(Context context, String fileType, String status) {
        return Utility.getFilesForUpload_status_filetype(context, status, fileType);
    }

    public static HashMap<String, String> getUploadFileInfo(Context context, String filePath, String destPath) {
        return Utility.getFileDetailsForUploadSync(context, filePath, destPath);
    }

    public static ResponsePair getUploadSession(Context context, String filePath, String isResuming) {
        return toUploadSession(Utility.isThisFileResumable(context, filePath));
    }

    public static ResponsePair findUploadSession(Context context, String filePath) {
        return toUploadSession(Utility.isThisFileResumable(context, filePath));
    }

    /** The stored resumable session as (upload id, auth key); null when there is none. */
    private static ResponsePair toUploadSession(UploadStatus status) {
        if (status == null) {
            return null;
        }
        ResponsePair pair = new ResponsePair();
        pair.first = status.uploadID;
        pair.second = status.uploadAuth;
        return pair;
    }

    public static int getUploadType(Context context, int category) {
        return Utility.getCurrentUploadingModule(context, category);
    }

    /** The file name of the message backup archive, without its ".zip" (the uploader adds it). */
    public static String getZipFileName(Context context) {
        return Utility.getdeviceModel_deviceId(context);
    }

    /** The stored backup server is no longer valid: the login is cleared. */
    public static void handleInvalidServerAddress(Context context, boolean fromService) {
        if (fromService) {
            Utility.deleteAllDataInBackground(context);
        } else {
            Utility.deleteAlldata(context);
        }
    }

    /** Refreshes the face list after a tag change. */
    public static void handleTagUpdate(Context context) {
        Utility.sendbroadcastForUpdateTagName(context);
    }

    public static boolean hasPendingFlag(Context context, String path) {
        return Utility.isPathStartWithDeviceFolder(context, path);
    }

    public static boolean hasRecords(Context context, String path, String table) {
        return Utility.isThumbExist(context, path, table);
    }

    public static boolean hasSimSupport(Context context) {
        return Utility.whetherDeviceSupportsSim(context);
    }

    public static boolean hasUnprocessedCategories(Context context) {
        return Utility.checkUnProcessedCategoriesExist(context);
    }

    /** Stores a device folder row in the file table. */
    public static void insertDeviceFolder(Context context, String name, String parent, String isFolder, String isSync,
                                          String deviceName, String path, String referenceFolder) {
        ArrayList<String> row = new ArrayList<String>();
        row.add(name);
        row.add(parent);
        row.add(isFolder);
        row.add(isSync);
        row.add(deviceName);
        row.add(path);
        row.add(referenceFolder);
        Utility.insertDataToFileInfoForNewFolder(row, context, "1".equals(isSync));
    }

    public static void insertFileVersion(String deviceId, String folder, String version, String lastModified, Context context) {
        Utility.insertDataToCacheDB(deviceId, folder, version, lastModified, context);
    }

    public static void updateFileVersion(String deviceId, String folder, String version, String lastModified, Context context) {
        Utility.updateDataToCacheDB(deviceId, folder, version, lastModified, context);
    }

    public static boolean removeRecord(String deviceId, String folder, Context context) {
        return Utility.isFileExistsinCacheDB(deviceId, folder, context);
    }

    public static void insertMd5Entry(String filePath, String md5, String commonPath, Context context) {
        Utility.insertDataToMd5InfoTable(filePath, md5, commonPath, context);
    }

    public static void insertRecord(ContentValues values, Context context) {
        Utility.insertDataToSyncUploadTable(values, context);
    }

    public static void invalidateFolder(String path, Context context, boolean sync) {
        Utility.refreshFileTable(path, context, sync);
    }

    public static boolean isChromeDevice(Context context) {
        return isChromeOsDevice(context);
    }

    public static boolean isDownloadStarted(Context context, String path) {
        return Utility.isStatusStartedForRestore(context, path);
    }

    public static boolean isEvsServerAdded(Context context) {
        return !AppPrefs.getPreferences(context).getString("idrive_sync_server_address", "").isEmpty();
    }

    public static boolean isInternetConnected(Context context) {
        return Utility.isInternetAvailable(context);
    }

    /** Server errors are logged only while connected. */
    public static boolean isLogEnabled(Context context) {
        return Utility.isOnline(context);
    }

    public static boolean isServerLogEnabled(Context context) {
        return Utility.isOnline(context);
    }

    public static boolean isOnline(Context context) {
        return Utility.isOnline(context);
    }

    public static boolean isPhoneNumber(String value) {
        return Utility.validatePhoneNumber(value);
    }

    public static boolean isValidPhoneNumber(String value) {
        return Utility.validatePhoneNumber(value);
    }

    /** Messages can be restored only where the device can hold the SMS role. */
    public static boolean isSmsRestoreSupported(Context context) {
        return Utility.whetherDeviceSupportsSim(context);
    }

    public static boolean isSyncRunning(Context context) {
        return Utility.isMyServiceRunning(context, "com.dordero.android.jobIntentService.SyncFileUploadJobIntentService");
    }

    public static boolean isUserLoggedIn(Context context) {
        return Utility.isLogin(context);
    }

    /** "true" or "false": whether Wi-Fi is in use. */
    public static String isWifiEnabledInDevice(Context context) {
        return String.valueOf(Utility.isCurrentlyUsingWifi(context));
    }

    public static void loadImage2(Activity activity, ImageView imageView, String path, boolean isGif, ImageView playButton,
                                  ProgressBar progressBar, boolean isPreview) {
        Utility.loadImage(activity, imageView, path, isGif, playButton, progressBar, isPreview);
    }

    public static KeyStore loadPkcs12KeyStore(Context context, InputStream in, String password) throws Exception {
        return Utility.loadPKCS12KeyStore(in, password);
    }

    public static void logErrorResponse(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void reportToServer(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static void postNotification(Context context, String api, String message, String isError) {
        logApi(context, api, message, isError);
    }

    public static boolean needsRuntimePermissions() {
        return Utility.isDeviceMarshmallow();
    }

    public static void notifyCountsUpdated(Context context) {
        Utility.sendbroadcastToUpdateBackUpAllCount(context);
    }

    public static void setRefreshPending(Context context, boolean pending) {
        Utility.setFilelistRefreshPref(context, pending);
    }

    public static void onNetworkCheckFailed(Context context, int category) {
        Utility.updateStausForNoInternet(context, category);
    }

    public static void resetCategoryStatus(Context context, int category) {
        Utility.updateStausForNoInternet(context, category);
    }

    public static void onPendingUploadsFound(Context context) {
        Utility.changeUploadStatus_2to0(context);
    }

    public static void requeueUploads(Context context) {
        Utility.changeUploadStatus_2to0(context);
    }

    public static void resetUploadStatus(Context context) {
        Utility.updateTrasferringFilesStatusToReadyToUpload(context);
    }

    public static void openPrivacyPolicy(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.privacy_policy_url)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void prepareStorage(Context context) {
        File dir = new File(Utility.getCompressFolderPath(context));
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void prepareThumbnailRequest() {
        Utility.releaseLock();
    }

    public static void prepareThumbnailSession(Context context) {
        Utility.acquireLock(context, "thumbnail");
    }

    public static Cursor queryByNames(Context context, String commonPath, String deviceName) {
        return Utility.get_files_from_specificdevice_localdrive_db(context, commonPath, deviceName);
    }

    /** Timeline headers: one row per day with its item count and places. */
    public static Cursor queryHeader(Context context, String searchFilter) {
        return context.getContentResolver().query(MyIDriveOnlineProvider.timelineBucketIdUri, null, searchFilter, new String[]{searchFilter}, null);
    }

    public static Cursor queryMediaWithDatesAndLocation(Uri uri, Context context) {
        return Utility.getFileDetailsFromURI_photo(uri, context);
    }

    public static Cursor queryMediaWithLocation(Uri uri, Context context) {
        return Utility.getFileDetailsFromURI_video(uri, context);
    }

    public static void refreshBackupStatus(Context context) {
        Utility.sendbroadcastForUpdate(context);
    }

    public static void removeDownloadedFile(Context context, String folder, String name, String isSync) {
        Utility.deleteFileDataForDelete(context, folder, name, isSync);
    }

    public static void removeCachedThumbnail(Context context, String folder, String name) {
        Utility.deleteCacheDataForDelete(context, folder, name);
    }

    public static void removeFileRecord(String folder, String name, Context context, String isFileOrFolder) {
        Utility.deleteFileDataForFav(folder, name, context, isFileOrFolder);
    }

    public static void removeRecentEntry(Context context, String folder, String name) {
        Utility.deleteFileFromCache(context, folder, name);
    }

    /** Deletes the downloaded copy of a file from the device. */
    public static void removeLocalCopy(Context context, String path) {
        File file = new File(Utility.getLocalPath(path, context));
        if (file.exists()) {
            file.delete();
        }
    }

    public static void removeFileEntry(Context context, String folder, String name) {
        Utility.deleteCacheDataForDelete(context, folder, name);
    }

    public static void removeThumbnailRecord(String folder, String name, Context context, String isFileOrFolder) {
        Utility.deleteFileDataForFav(folder, name, context, isFileOrFolder);
    }

    public static void removeFolderEntry(Context context, String folder, String name) {
        Utility.deleteCacheDataForDelete(context, folder, name);
    }

    public static void removeFolderData(Context context, String path, String name) {
        Utility.deleteFileFromCache(context, path, name);
    }

    public static void updateSyncFlag(Context context, String folder, String name, String isSync) {
        Utility.deleteFileDataForDelete(context, folder, name, isSync);
    }

    public static void updateFolderFlag(String folder, String name, Context context, String isFileOrFolder) {
        Utility.deleteFileDataForFav(folder, name, context, isFileOrFolder);
    }

    public static void removeDownloadsWithStatus(Context context, String status) {
        Utility.removeFileFromLocalDownloadDB(context, status);
    }

    public static void removeEntry(Context context, String path) {
        Utility.removeFileFromSyncUploadTable(context, path);
    }

    public static void removeEntry2(Context context, String filePath) {
        Utility.deleteMd5Table(context, filePath);
    }

    public static boolean verifyCredentialsLocal(Context context, String folder, String name) {
        return Utility.checkFileExists(context, folder, name);
    }

    public static void updateFileAttributes(Context context, String name, String folder, String contentLength,
                                            String lastModified, String thumbnail, String version, boolean sync) {
        Utility.updateFileDb(context, name, folder, contentLength, lastModified, thumbnail, version, sync);
    }

    public static void saveFileRecord(HashMap<String, String> file, Context context, boolean sync) {
        Utility.insertToFileInfoDBForCopy(file, context, sync);
    }

    /** The user name in the encrypted form the store purchase carries. */
    public static String resolveName(Context context, String userName) {
        return Utility.getEncryptedVal(context, userName);
    }

    public static void saveInstagramLogin(Context context, boolean started, String userId, String profileName, String deviceNickname) {
        Utility.setInstagramBackupStatusPref(context, started, userId, profileName, deviceNickname);
    }

    /** Marks that a message restore is waiting for the default SMS role. */
    public static void saveSmsRestoreState(Context context) {
        userPrefs(context).edit().putBoolean("smsrestorepending", true).apply();
    }

    /** Keeps the last upload error per upload type for the upload screen. */
    public static void saveUploadError(Context context, String error, int uploadType) {
        userPrefs(context).edit().putString("uploaderror_" + uploadType, error).apply();
    }

    public static void saveUploadIds(Context context, String filePath, String uploadAuth, String uploadId) {
        Utility.setFileResumable(context, filePath, uploadAuth, uploadId);
    }

    public static void setDownloadCounts(Context context, int total, int downloaded) {
        Utility.updateFilesDownloadCountInPref(context, total, downloaded);
    }

    public static void setRestoreCounts(Context context, int total, int downloaded) {
        Utility.updateFilesDownloadCountInPref(context, total, downloaded);
    }

    public static void setDownloadServiceStatus(Context context, String eventName) {
        Utility.handleCancelAllCase(context, eventName);
    }

    public static void setRestoreStatus(Context context, String eventName) {
        Utility.handleCancelAllCase(context, eventName);
    }

    public static void setDownloadStatus(Context context, String status) {
        Utility.removeFileFromDownloadDB_Share(context, status);
    }

    public static void setSettingEntry(Context context, String key, String value) {
        userPrefs(context).edit().putString(key, value).apply();
    }

    public static void setTaskRunning(Context context, boolean running) {
        userPrefs(context).edit().putBoolean("foldertaskrunning", running).apply();
    }

    public static void setUploadStatus(Context context, String fileName, String uploadPath, String status) {
        Utility.UpdateFileDetailsInUploadTable_local_temp(context, fileName, status);
    }

    public static void showAlertMessage(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static void showAuthenticationFailedMessage(Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static void showMaintenanceError(Context activity, Context context, String message) {
        toastOnMainThread(context, message, Toast.LENGTH_LONG);
    }

    public static void showMaintenanceMessage(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static void showServerErrorMessage(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    public static void showServerMessage(Activity activity, Context context, String message) {
        toastForActivity(activity, context, message, Toast.LENGTH_LONG);
    }

    /** Starts watching the camera folders for new photos and videos. */
    public static void startFileObserver(Context context) {
        UtilityWorkManager.scheduleUploads(context.getApplicationContext());
    }

    /** Sets the scheduled-backup alarms again when the app starts. */
    public static void startServices(Context context) {
        new BackupScheduler(context).scheduleAlarms();
    }

    /** Cancels the queued upload work. */
    public static void stopServices(Context context) {
        WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag("uploadServiceWorkManagerTag");
    }

    public static void startUploadScheduler(Context context) {
        UtilityWorkManager.scheduleUploads(context.getApplicationContext());
    }

    public static void startUploadService(Context context) {
        UtilityWorkManager.scheduleUploads(context.getApplicationContext());
    }

    public static void storeAccountDetails(Context context, String filePath, String status, String uploadPath) {
        Utility.UpdateFileDetailsInUploadTable_local(context, filePath, status, uploadPath);
    }

    public static void updateAccountField(Context context, String filePath, String status) {
        Utility.UpdateFileDetailsInUploadTable_local_temp(context, filePath, status);
    }

    /** Day names of the schedule settings (e.g. "MONDAY") to their ids. */
    public static int toDayNumber(String day) {
        return Utility.getIdForScheduleBackupDays(day);
    }

    public static void unregisterReceiverCompat(Context context, BroadcastReceiver receiver) {
        unregisterReceiverSafely(context, receiver);
    }

    public static void updateMetadataVersion(Context context, String path, String cachePath, String version) {
        Utility.updateSearchInfoDBDbVersion(context, path, cachePath, version);
    }

    public static void updateSyncVersion(Context context, String path, String cachePath, String version) {
        Utility.updateSyncFileInfoDbVersion(context, path, cachePath, version);
    }

    public static void updateBackupVersion(Context context, String path, String cachePath, String version) {
        Utility.updateFileInfoDbVersion(context, path, cachePath, version);
    }

    /** A device was renamed: its folder rows take the new name. */
    public static void updateDeviceName(Context context, String newName, String oldName, boolean sync) {
        Utility.updateFileDataForRename(context, newName, oldName, "/", "/", sync);
    }

    public static void updateDownloadNotification(Context context) {
        Utility.sendbroadcastForUpdate(context);
    }

    public static void updateDownloadStatus(String path, String status, Context context, String category) {
        Utility.updateStatusDownloadInfo(path, status, context, category);
    }

    public static boolean updateRecordFlag(Context context, String name, String folder, String status, String checksum) {
        return Utility.isSyncUploadFileExists(context, name, folder, status, checksum);
    }

    public static boolean useHoneycombDialogLayout(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static void verifyTrustedDeviceOtp(Context context, String otp, VerifyTrustedDeviceOTPTask.VerifyTrustedDeviceOTPTaskInterface callback) {
        new VerifyTrustedDeviceOTPTask(context, otp, callback).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
