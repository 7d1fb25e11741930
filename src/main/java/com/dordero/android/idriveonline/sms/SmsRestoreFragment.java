/*
 * Shows the SMS conversations held in a device's backup as a list, and writes the threads the user
 * picks back into the phone's SMS store. onCreateView reads stored credentials and the arguments
 * bundle, installs an empty adapter and calls startInitialLoad. That method picks FetchBackupTask,
 * DownloadSmsTask or ShareFetchTask; each posts a form to the server's downloadFile endpoint,
 * saves the XML reply under the app's external data folder and parses it with SmsXmlParser into
 * one message list per thread, which SmsAdapter shows. A long press opens a contextual action bar
 * with the selection in adapter.selectedIds. Restoring passes SIM, trusted-device and
 * default-SMS-app checks before RestoreTask inserts the messages and posts progress notifications.
 */
package com.dordero.android.idriveonline.sms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.FileDialogFragment;
import com.dordero.android.idriveonline.FileListActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.SmsBackupTask;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.trustedDevice.TrustedDeviceActivity;

import app.backup.SmsBackupService;
import app.backup.SmsMessage;
import permission.PermissionChecker;
import app.permission.PermissionUtils;
import app.permissions.PermissionGroups;
import permission2.PermissionType;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.SmsXmlParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Also acts as the SmsBackupTask completion listener, so that onBackupChecked can fill in the
 * backup header. It is the click listener for the permission button as well.
 */
public class SmsRestoreFragment extends Fragment implements
        SmsBackupTask.BackupCompletionListener, View.OnClickListener {
    /**
     * Each load task's onPostExecute replaces this with a new instance. restoreSms, selectAll and
     * startRestore read selectedIds from whichever instance is current, so a reload drops any
     * selection.
     */
    public SmsAdapter adapter;
    private Button permissionButton;
    private TextView backupTimeView;
    private ViewGroup backupHeader;
    private TextView emptyView;
    ListView listView = null;
    String driveName = "";
    /**
     * Remote folder of the backup. The fetch and download paths append "/sms.xml" to it, while
     * ShareFetchTask appends "SMS/sms.xml" with no separator of its own.
     */
    private String drivePath = "";
    private String deviceId = "";
    private String backupTime = "";
    private boolean isMyPhone = false;
    /**
     * When empty, startInitialLoad fetches the newest backup. Any other value goes to
     * DownloadSmsTask, where "0" reads the current file instead of a numbered version.
     */
    private String version = ""; // requested backup version
    private Button restoreButton = null;
    private Button versionButton = null;
    private ProgressBar progressBar = null;
    private String username = "";
    private String password = "";
    /**
     * Read from preferences in onCreateView. Only "yes", in any letter case, adds the device_id
     * parameter to download requests.
     */
    private String dedup = "no";
    /**
     * Stays empty unless an encryption password is stored. onCreateView replaces a stored one with
     * the output of AppUtils.encryptPassword, and the requests send that value as pvtkey.
     */
    private String privateKey = "";
    private String serverName;
    /**
     * Application context captured in onCreate. Background tasks and notification code use it for
     * resources and SSL setup instead of the activity.
     */
    private Context context;
    /**
     * exitSelectionMode compares this with "NO FILE VERSIONS FOUND" and "ERROR" to decide whether
     * the version button comes back.
     */
    private String versionStatus;
    /**
     * Counters for the restore in progress. RestoreTask resets both and sums the thread sizes into
     * totalCount. restoreMessages then adds one to restoredCount per message, skipped duplicates
     * included, so the progress can reach 100 percent.
     */
    private int restoredCount = 0;
    private int totalCount = 0;
    /**
     * Full list from the last load. SmsFilter always filters from this list and never from the
     * adapter's current items, so every new filter text starts again from all threads.
     */
    private List<List<SmsMessage>> smsThreads;
    SmsMessage currentSms;
    Map<Integer, SmsMessage> currentSmsMap;
    /**
     * Parallel lists filled by LoadConversationsTask: entry i of msgCounts is the msg_count for
     * the thread id at entry i of threadIds. writeSmsXml reads both by the same index.
     */
    List<String> threadIds;
    List<String> msgCounts;
    /**
     * Each entry is a map holding a single message, keyed by that message's position across all
     * threads. This lets writeSmsXml fetch entry i2 with key i2.
     */
    private List<Map<Integer, SmsMessage>> threadMaps = new ArrayList<>();
    /**
     * Non-null only while the contextual action bar is shown, and isSelectionMode tests exactly
     * this. clearSelection and selectAll call invalidate on it, so they may run only in selection
     * mode.
     */
    ActionMode actionMode;
    ThreadOpenListener threadOpenListener;
    /**
     * Set in onAttach by a cast of the host activity. Most UI, content-resolver and notification
     * calls here go through it.
     */
    MySMSActivity smsActivity = null;
    /**
     * A new one is made on each updateBackupHeader call. onBackupChecked reads the result and time
     * from the most recently created task.
     */
    SmsBackupTask backupStatusTask = null;
    private String fromShare;
    /**
     * Previous default SMS package, saved by checkDefaultSmsApp. RestoreTask.onPostExecute uses it
     * as the fallback when no package is stored in preferences.
     */
    String defaultSmsApp = "";
    /**
     * 1-based number of the thread being restored and the total thread count, both shown in the
     * progress notification text.
     */
    private int threadIndex = 0;
    private int threadCount = 0;
    private String[] permissionList = {Manifest.permission.READ_SMS};
    private boolean firstRun = true;
    private boolean pendingRestore = false;

    Dialog dialog = null;
    private FragmentActivity hostActivity = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment.
     * Background tasks post an empty message here to get the storage toast shown on that thread;
     * the message content is ignored.
     */
    private final Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The toast uses the host activity's application context, so it needs smsActivity to
            // be attached when the message is handled.
            Toast.makeText(smsActivity.getApplicationContext(), R.string.MOUNT_SDCARD, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * onCreateView reads these bundle keys: drivepath, device_id, drivename, version, ismyphone,
     * backup_time and isfromShare.
     */
    public static SmsRestoreFragment newInstance(Bundle bundle) {
        SmsRestoreFragment fragment = new SmsRestoreFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Chooses the first load from isMyPhone, version and fromShare. An empty version fetches the
     * newest backup, except that another device's backup with fromShare set uses ShareFetchTask; a
     * non-empty version always goes to DownloadSmsTask. Example: isMyPhone false, version "" and
     * fromShare "1" run ShareFetchTask.
     */
    private void startInitialLoad() {
        if (isMyPhone && version.equals("")) {
            new FetchBackupTask().execute();
        } else if (isMyPhone && !version.equals("")) {
            new DownloadSmsTask().execute();
        } else if (!isMyPhone && version.equals("")) {
            if (fromShare != null) {
                new ShareFetchTask().execute();
            } else {
                new FetchBackupTask().execute();
            }
        } else if (!isMyPhone && !version.equals("")) {
            new DownloadSmsTask().execute();
        }
    }

    /**
     * Runs a chain of checks before any write: a selection must exist, the device must report SIM
     * support, and preferences must mark the device trusted. For an untrusted device an OTP is
     * sent. If sending fails, TrustedDeviceActivity starts with request code 3023, and
     * onActivityResult calls this method again after a SUCCESS response.
     */
    public void restoreSms() {
        if (adapter.selectedIds.size() > 0) {
            boolean isSimAvl = AppUtils
                    .hasSimSupport(requireActivity().getApplicationContext());
            if (isSimAvl) {
                boolean isThisDeviceTrusted = AppPrefs.getPreferences()
                        .getBoolean("isThisDeviceIPTrusted", false);

                if (!isThisDeviceTrusted) {
                    AppUtils.sendTrustedDeviceOtp(requireActivity(), false,
                            new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {

                                @Override
                                public void onSendTrustedDeviceOTPTaskCompleted(boolean smsSent) {

                                    if (!smsSent) {
                                        Intent trustedDeviceActivityIntent = new Intent(
                                                requireActivity().getApplicationContext(),
                                                TrustedDeviceActivity.class);

                                        startActivityForResult(trustedDeviceActivityIntent, 3023);
                                    }
                                }
                            });
                } else {
                    // If this app is not the default SMS handler, dialog 45 is shown instead of
                    // requesting the role. Otherwise checkDefaultSmsApp finds the role already
                    // held and goes straight to startRestore.
                    String defaultSMSApp = Telephony.Sms
                            .getDefaultSmsPackage(requireActivity().getApplicationContext());
                    String myPackageName = requireActivity().getApplicationContext()
                            .getPackageName();

                    if (defaultSMSApp == null || !defaultSMSApp.equals(myPackageName)) {
                        showDialog(45);
                    } else {
                        checkDefaultSmsApp();
                    }
                }
            } else {
                // Without SIM support nothing is written; only a message is shown.
                AppUtils.showMessage2(requireActivity(),
                        requireActivity().getApplicationContext(),
                        getResources().getString(R.string.NO_SIM_CARD_SMS));
            }

        } else {
            AppUtils.showMessage2(requireActivity(),
                    requireActivity().getApplicationContext(),
                    getResources().getString(R.string.ERROR_FILES_NOT_SELECTED_RESTORE));
        }
    }

    /**
     * For a shared backup, the header shows the message count and a fixed label, and only when at
     * least one thread is listed. In all other cases an SmsBackupTask checks drivePath plus
     * "/sms.xml", and its completion callback onBackupChecked fills in the backup time.
     */
    public void updateBackupHeader() {
        if (fromShare != null) {
            if (adapter.getCount() > 0) {
                backupTimeView
                        .setText(adapter.getMessageCount() + context.getResources().getString(R.string.SMS_shared));
                backupHeader.setVisibility(View.VISIBLE);
                backupTimeView.setVisibility(View.VISIBLE);
            }
        } else {
            backupStatusTask = new SmsBackupTask(smsActivity.getApplicationContext(), this,
                    deviceId);
            // The file path matches the "p" parameter used by the download requests, so the status
            // check covers the same remote file.
            backupStatusTask.setFilePath(drivePath + "/sms.xml");
            backupStatusTask.execute();
        }
    }

    /**
     * Returns 0 while no adapter exists yet; onCreateView creates the first one.
     */
    public int getAdapterCount() {
        int count = 0;
        if (adapter != null) {
            count = adapter.getCount();
        }
        return count;
    }

    /**
     * Blocking network and file work, so it must run off the main thread; DownloadSmsTask calls it
     * from doInBackground. The method posts the form to downloadFile on serverName, saves the
     * whole reply as tmpsms.xml at the root of the app's external data folder, then parses that
     * file. A network, file or parse error is printed and returns the empty list made at the
     * start, the same result as an empty backup.
     */
    public List<List<SmsMessage>> downloadTmpSms(String version, String dedup) {
        String urlParameters;
        URL url;
        HttpsURLConnection connection = null;
        StringBuffer str = null;
        List<List<SmsMessage>> smsThreads = new ArrayList<List<SmsMessage>>();

        String path = "https://" + serverName + "/sc/evs/downloadFile";
        str = new StringBuffer();

        try {
            // Form body: user id, password, backup file path, requested version and
            // iscontacts=yes, each URL-encoded as UTF-8. device_id and pvtkey are added below only
            // when dedup is "yes" or a key is present.
            urlParameters = "uid="
                    + URLEncoder.encode(this.username, "UTF-8")
                    + "&pwd="
                    + URLEncoder.encode(this.password, "UTF-8")
                    + "&p="
                    + URLEncoder.encode(this.drivePath + "/sms.xml",
                    "UTF-8")
                    + "&version="
                    + URLEncoder.encode(version, "UTF-8")
                    + "&iscontacts="
                    + URLEncoder.encode("yes", "UTF-8");
            if (dedup.equalsIgnoreCase("yes")) {
                urlParameters = urlParameters
                        + "&device_id="
                        + URLEncoder.encode(deviceId, "UTF-8");
            }

            if (!privateKey.equals("")) {
                urlParameters = urlParameters
                        + "&pvtkey="
                        + URLEncoder
                        .encode(privateKey, "UTF-8");
            }

            url = new URL(path);
            connection = (HttpsURLConnection) url.openConnection();
            try {
                // Any key or certificate failure from the app's socket factory is turned into an
                // IOException with a localized message. The outer catch then handles it like a
                // network error.
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

            } catch (CertificateException e){
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // Because the request accepts gzip, the reply may arrive compressed; the
            // Content-Encoding check below wraps the stream before it is read.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent",
                    "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            // writeBytes writes only the low byte of each char. The body is fully URL-encoded, so
            // every char is ASCII and survives unchanged.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // Get Response
            InputStream is = connection.getInputStream();
            String encoding = connection.getContentEncoding();

            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
            // readLine drops the line terminators, so the XML written to disk below has all of the
            // server's line breaks removed.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;

            while ((line = rd.readLine()) != null) {
                str.append(line);

            }

            is.close();
            String outputString = str.toString();

            // FileWriter does not create folders, so this package folder must already exist.
            // DownloadSmsTask runs mkdirs on it before it calls this method.
            File sdFilePath = new File(Environment.getExternalStorageDirectory() + File.separator + "Android/data" + File.separator + requireActivity().getApplicationContext()
                    .getPackageName() + "/tmpsms.xml");
            Writer wr1 = new FileWriter(sdFilePath);
            wr1.write(outputString);
            wr1.close();

            // A parse failure is caught here and keeps the empty list from the top of the method.
            try {
                File file = new File(Environment.getExternalStorageDirectory() + File.separator + "Android/data" + File.separator + requireActivity().getApplicationContext().getPackageName() + "/tmpsms.xml");
                SmsXmlParser parser = new SmsXmlParser(null);
                parser.parseFile(file);
                smsThreads = parser.getConversations();

            } catch (Exception e) {
                // Handle parse failures
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return smsThreads;
    }

    /**
     * Called when backupStatusTask finishes. Only a SUCCESS result, in any letter case, replaces
     * backupTime, and the header is updated only when threads are listed.
     */
    @Override
    public void onBackupChecked() {
        if ("SUCCESS".equalsIgnoreCase(backupStatusTask.getResult())) {
            backupTime = backupStatusTask.getBackupTime();
            if (adapter.getCount() > 0)
                updateBackupTime(backupTime);

        }
    }

    boolean isSelectionMode() {
        return actionMode != null;
    }

    /**
     * Looks for a stored message with exactly this date string and body. The values go in as bound
     * selection arguments, so quotes in the body need no escaping. A failed query is printed and
     * counts as not existing, which lets the caller insert the message.
     */
    public boolean smsExists(Context context, String smsDate, String body) {
        Uri uri = Uri.parse("content://sms");
        String selection = "date = ? AND body = ?";
        String[] selectionArgs = new String[]{smsDate, body};
        Cursor cursor = null;
        boolean isWaitingExists = false;

        try {
            cursor = context.getContentResolver().query(uri, null, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0)
                isWaitingExists = true;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return isWaitingExists;
    }

    /**
     * Before asking for the SMS role, saves the current default package under defaultmessagingapp
     * in a separate private preferences file and enables the app's SMS receiver. Android 10 and
     * later ask RoleManager for ROLE_SMS, older versions send ACTION_CHANGE_DEFAULT, and both come
     * back to onActivityResult with code 1. A null default package, or one that is already this
     * app, goes straight to startRestore.
     */
    public void checkDefaultSmsApp() {

        defaultSmsApp = Telephony.Sms
                .getDefaultSmsPackage(requireActivity().getApplicationContext());
        String myPackageName = requireActivity().getApplicationContext().getPackageName();

        if (defaultSmsApp != null && !defaultSmsApp.equals(myPackageName)) {

            SharedPreferences.Editor editor = requireActivity().getApplicationContext()
                    .getSharedPreferences("IDrivePrefFileNeverdelete", Context.MODE_PRIVATE).edit();
            editor.putString("defaultmessagingapp", defaultSmsApp);
            editor.apply();

            AppUtils.enableSmsReceiver(requireActivity().getApplicationContext());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager roleManager = requireActivity()
                        .getApplicationContext()
                        .getSystemService(RoleManager.class);
                // If the SMS role is not available on this device, no request is made and the
                // restore does not start.
                if (roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                    Intent roleRequestIntent = roleManager
                            .createRequestRoleIntent(RoleManager.ROLE_SMS);
                    startActivityForResult(roleRequestIntent, 1);
                }
            } else {
                Intent intent = new Intent(
                        Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                        myPackageName);
                startActivityForResult(intent, 1);
            }
        } else {
            startRestore();
        }

    }

    /**
     * Called once per message from the restore's background thread. The percentage uses integer
     * division before Math.round, so it truncates: 7 of 30 gives 700 / 30 = 23. total is at least
     * 1 here, because every message handled was counted into totalCount first.
     */
    public synchronized void showRestoreProgress(int count, int total,
                                                 Context context, int threadCount, int threadIndex) {
        String ns = Context.NOTIFICATION_SERVICE;
        Context application = smsActivity.getApplication();
        smsActivity.getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) application.getSystemService(ns);
        int progress = Math.round(count * 100 / total);
        long when = System.currentTimeMillis();
        // The same channel id and notification id 1150 are used on every call, so each update
        // replaces the previous one. setOnlyAlertOnce keeps the updates after the first one
        // silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435264");
        builder.setSmallIcon(R.drawable.idrive_logo_ticker);
        builder.setContentTitle("IDrive Online");
        builder.setContentText("Sms Threads: " + threadIndex + "/" + threadCount + " Messages: " + count);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText("Sms Threads: " + threadIndex + "/" + threadCount + " Messages: " + count));
        builder.setWhen(when);
        builder.setProgress(100, progress, false);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(false);

        Intent intent = new Intent(context,
                FileListActivity.class);
        // Tapping the notification opens FileListActivity. FLAG_IMMUTABLE is set because newer
        // Android versions require a mutability flag on PendingIntents.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pi);
        // The channel is created before notify because notifications on Android 8 and later need
        // an existing channel.
        AppUtils.createQuietNotificationChannel(mNotificationManager, "435264", "Restore");
        mNotificationManager.notify(1150, builder.build());

    }

    /**
     * Takes the selected threads, counts their messages, inserts them through restoreMessages,
     * then posts a separate result notification. Once done, it hands the default SMS role back to
     * the previous app.
     */
    private class RestoreTask extends BackgroundTask<List<List<SmsMessage>>, Void, Void> {

        /**
         * Runs on the background thread. results stays [false, false] when params is null, which
         * leads to the failure text.
         */
        @Override
        protected Void doInBackground(List<List<SmsMessage>>... params) {
            boolean results[] = new boolean[2];
            long when = System.currentTimeMillis();
            totalCount = 0;
            restoredCount = 0;
            if (params != null) {
                List<List<SmsMessage>> smses = params[0];
                // A null thread in the list would throw here, before any message is inserted.
                for (int i = 0; i < smses.size(); i++) {
                    totalCount += smses.get(i).size();
                }
                threadCount = smses.size();
                results = restoreMessages(smses);
            }

            if (results != null) {

                String tickerTxt;
                // On success the progress notification 1150 is removed. On failure it stays, and
                // the result text is posted under its own id, 1151.
                if (results[0]) {
                    String ns = Context.NOTIFICATION_SERVICE;

                    NotificationManager mNotificationManager = (NotificationManager) smsActivity
                            .getApplicationContext().getSystemService(ns);
                    mNotificationManager.cancel(1150);
                    tickerTxt = context.getResources().getString(
                            R.string.SUCCESS_RESTORE_SMS);
                } else
                    tickerTxt = context.getResources().getString(
                            R.string.FAIL_SMS_RESTORE);

                String ns = Context.NOTIFICATION_SERVICE;
                Context application = smsActivity.getApplication();
                smsActivity.getApplicationContext();
                NotificationManager mNotificationManager = (NotificationManager) application.getSystemService(ns);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(smsActivity
                        .getApplicationContext(), "435264");
                builder.setSmallIcon(R.drawable.idrive_logo_ticker);
                builder.setContentTitle("IDrive Online");
                builder.setContentText(tickerTxt);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(tickerTxt));
                builder.setTicker(tickerTxt);
                builder.setWhen(when);
                builder.setOnlyAlertOnce(true);
                builder.setOngoing(false);

                Intent notificationIntent = new Intent(smsActivity,
                        FileListActivity.class);
                PendingIntent pi = PendingIntent.getActivity(
                        smsActivity, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pi);
                markPasscodeShown(smsActivity);
                AppUtils.createQuietNotificationChannel(mNotificationManager, "435264", "Restore");
                if (mNotificationManager != null)
                    mNotificationManager.notify(1151, builder.build());

                // reset default sms handler to the previous SMS app
                if (!IDriveApplication.isAppRunning && AppUtils.isDefaultSmsApp(context))
                    AppUtils.revertDefaultSmsHandler(context);

            }
            return null;
        }

        /**
         * Runs on the main thread after the inserts. If this app still holds the SMS role, dialog
         * 46 is shown and the system is asked to switch back to the package stored under
         * defaultmessagingapp, or to defaultSmsApp when none is stored.
         */
        @Override
        protected void onPostExecute(Void result) {
            String defaultSMSApp = Telephony.Sms
                    .getDefaultSmsPackage(smsActivity.getApplicationContext());
            String myPackageName = smsActivity.getApplicationContext()
                    .getPackageName();
            if (defaultSMSApp != null && defaultSMSApp.equals(myPackageName)) {

                showDialog(46);
                String originalAppPackageName = AppPrefs.getPreferences()
                        .getString("defaultmessagingapp", defaultSmsApp);

                Intent intent = new Intent(
                        Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                        originalAppPackageName);
                // FLAG_ACTIVITY_NEW_TASK is set on the change-default intent before it is started
                // from the host activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                smsActivity.startActivity(intent);

            }
        }
    }

    // Inserts the messages, skipping ones already stored with the same date and address or body.
    public boolean[] restoreMessages(List<List<SmsMessage>> smses) {
        // results[0] means every insert succeeded, and results[1] means at least one failed.
        boolean[] results = new boolean[2];
        Uri smsURI = Uri.parse("content://sms");
        SmsMessage sms = null;
        ContentValues values = null;
        // Reads every stored message once to build a map from date string to a list of addresses.
        // Most duplicate checks are then in-memory lookups. The provider is queried again for a
        // single message only when its date matches but its address does not.
        Cursor c = smsActivity.getContentResolver().query(
                smsURI, null, null, null, null);

        HashMap<String, ArrayList<String>> serviceAddrList = new HashMap<String, ArrayList<String>>();

        while (c != null && c.moveToNext()) {
            String serviceDate = c.getString(c.getColumnIndexOrThrow("date"));
            String address = c.getString(c.getColumnIndex("address"));

            // Missing or empty addresses are stored as "Unknown". A backed-up message whose
            // address is literally "Unknown" on the same date therefore counts as already present.
            if (address == null || address.equals("")) {

                address = "Unknown";
            }

            ArrayList<String> addresses;

            if (serviceAddrList.containsKey(serviceDate)) {
                addresses = serviceAddrList.get(serviceDate);
            } else {
                addresses = new ArrayList<String>();
            }

            addresses.add(address);
            serviceAddrList.put(serviceDate, addresses);
        }

        if (c != null) {
            c.close();
        }

        try {
            // index counts every thread, null ones included, so threadIndex stays equal to the
            // 1-based list position.
            int index = 1;
            boolean insertFailed = false;
            for (List<SmsMessage> thread : smses) {
                threadIndex = index;
                if (thread != null) {
                    // Each thread is walked from its last entry to its first, and each message
                    // becomes a fresh ContentValues row.
                    for (int i1 = thread.size() - 1; i1 >= 0; i1--) {
                        sms = thread.get(i1);

                        values = new ContentValues();
                        values.put("address", sms.getAddress());
                        values.put("person", sms.getName());
                        String serviceDate = sms.getDate();
                        // The backup's date string is parsed as epoch milliseconds. A non-numeric
                        // date throws outside the inner try, so the outer catch marks the whole
                        // restore failed and no later messages are inserted.
                        values.put("date",
                                Long.valueOf(new Date(Long.parseLong(serviceDate))
                                        .getTime()));
                        values.put("read", sms.getRead());
                        values.put("status", sms.getStatus());
                        values.put("type", sms.getType());
                        values.put("body", sms.getBody());

                        restoredCount++;
                        try {
                            // The key is the backup's raw date string, matched as text against the
                            // provider's date column. Example: stored date "1000" has addresses
                            // [A]. A message from A dated "1000" is skipped; one from B is
                            // inserted unless smsExists finds the same body at that date.
                            if (serviceAddrList.containsKey(sms.getDate())) {
                                String restoreAddr = sms.getAddress();
                                ArrayList<String> existingServiceAddrList = serviceAddrList
                                        .get(sms.getDate());
                                if (!existingServiceAddrList.contains(restoreAddr)
                                        && !smsExists(smsActivity, sms.getDate(), sms.getBody())) {
                                    smsActivity.getContentResolver().insert(smsURI,
                                            values);
                                }
                            } else {
                                smsActivity.getContentResolver().insert(smsURI, values);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            insertFailed = true;
                        }
                        // Progress is posted after every message, skipped ones included.
                        showRestoreProgress(restoredCount, totalCount,
                                smsActivity.getApplicationContext(),
                                threadCount, threadIndex);
                    }
                    // insertFailed is never cleared between threads, so one failure makes the
                    // final result a failure. With no non-null threads, both flags stay false.
                    results[0] = !insertFailed;
                    results[1] = insertFailed;
                }
                index++;
            }
        } catch (Throwable e) {
            results[0] = false;
            results[1] = true;
            e.printStackTrace();
            if (c != null)
                c.close();
        }
        if (c != null)
            c.close();
        return results;
    }

    /**
     * Filter.filter works asynchronously, so the isEmpty check below sees the items from before
     * this filter. publishResults sets the list and the empty text again when filtering ends.
     */
    public void filterSms(String filter) {

        adapter.getFilter().filter(filter);
        listView.setAdapter(adapter);
        emptyView.setVisibility(View.GONE);
        if (adapter.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.ERROR_SMS_EMPTY);
        }
    }

    /**
     * Selection is keyed by each row's thread id from getItemId. Rows with a missing or
     * non-numeric id all share key 0 and count as one selection.
     */
    public void selectAll() {
        for (int i = 0; i < adapter.getCount(); i++) {

            adapter.selectedIds.put(adapter.getItemId(i), true);
        }
        adapter.notifyDataSetChanged();
        // Refreshes the action bar title with the new count. actionMode must be active when this
        // runs.
        actionMode.invalidate();
    }

    /**
     * Collects the rows whose thread id is in selectedIds, leaves selection mode, and hands the
     * list to RestoreTask. Since selection is keyed by thread id, every row sharing a selected id
     * is included. Any exception is printed and no restore starts.
     */
    public void startRestore() {
        try {
            Intent intent = new Intent(smsActivity, FileListActivity.class);
            PendingIntent contentIntent;
            contentIntent = PendingIntent.getActivity(smsActivity, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            smsActivity.getApplicationContext().getSystemService(
                    Context.NOTIFICATION_SERVICE);
            Notification notice = new Notification(R.drawable.idrive_logo_ticker,
                    "Restoring SMS", System.currentTimeMillis());

            RemoteViews contentView = new RemoteViews(smsActivity
                    .getApplicationContext().getPackageName(),
                    R.layout.upload_notification);
            contentView.setTextViewText(R.id.id_uploading_file_text, context.getResources()
                    .getString(R.string.RESTORING_SMS));
            notice.contentView = contentView;

            notice.contentIntent = contentIntent;
            // The user gets an immediate restoring message, while RestoreTask posts the progress
            // notifications.
            AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                    context.getResources().getString(R.string.RESTORING_SMS));

            // This collection must come before exitSelectionMode, because setMode(0) there clears
            // selectedIds.
            List<List<SmsMessage>> smses = new ArrayList<List<SmsMessage>>();
            for (int i = 0; i < adapter.getCount(); i++) {
                if ((adapter.selectedIds.containsKey(adapter
                        .getItemId(i)))) {
                    smses.add(adapter.getItem(i));
                }
            }
            exitSelectionMode();
            if (actionMode != null)
                actionMode.finish();
            new RestoreTask().execute(smses);

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Drives the contextual action bar. Creating it stores the mode and turns fast scroll off;
     * destroying it turns fast scroll back on and leaves selection mode. Every invalidate runs
     * onPrepareActionMode, which rebuilds the title.
     */
    ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @SuppressLint("NewApi")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.id_menu_deselect_all:
                    clearSelection();
                    return true;
                case R.id.id_menu_restore: {
                    // Restore first checks the SMS permission category. If the permission is
                    // missing, it is requested with code 4, and onRequestPermissionsResult calls
                    // restoreSms once the check passes.
                    PermissionType[] types = new PermissionType[]{PermissionType.SMS};
                    if (!PermissionChecker.INSTANCE.checkCategoryArray(context, types)) {
                        String[] permission = PermissionGroups.INSTANCE.getPermissionsForCategory(PermissionType.SMS);
                        ActivityCompat.requestPermissions(requireActivity(), permission, 4);
                    } else {
                        restoreSms();
                    }
                    return true;
                }
                case R.id.id_menu_select_all:
                    selectAll();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            requireActivity().getMenuInflater().inflate(R.menu.smsmenu, menu);
            actionMode = mode;
            listView.setFastScrollEnabled(false);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            listView.setFastScrollEnabled(true);
            exitSelectionMode();
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title is the count followed by the localized "selected" word, or empty when
            // nothing is selected.
            mode.setTitle(adapter.selectedIds.size() > 0 ? (adapter.selectedIds
                    .size() + " " + getResources().getString(R.string.selected))
                    : "");

            return true;
        }

    };

    /**
     * Keeps selection mode on but empties the set, so every checkbox is cleared on the next
     * redraw.
     */
    private void clearSelection() {
        adapter.selectedIds.clear();
        adapter.notifyDataSetChanged();
        actionMode.invalidate();
    }

    /**
     * Does nothing until the adapter and both buttons exist. Mode 1 makes getView show checkboxes,
     * and setMode also drops any earlier selection. The long-press handler checks isSelectionMode
     * right after this call, so it relies on onCreateActionMode having stored actionMode by then.
     */
    void enterSelectionMode() {
        if (adapter != null && versionButton != null && restoreButton != null) {
            adapter.setMode(1);
            versionButton.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            requireActivity().startActionMode(actionModeCallback);
        }
    }

    /**
     * Called from startRestore and from onDestroyActionMode, so one restore can run it twice. Mode
     * 0 hides the checkboxes and clears the selection. The version button comes back unless no
     * versions were found, the status is ERROR or the list came from a share. The restore button
     * is always hidden.
     */
    void exitSelectionMode() {

        adapter.setMode(0);
        if ("NO FILE VERSIONS FOUND".equalsIgnoreCase(versionStatus)
                || "ERROR".equalsIgnoreCase(versionStatus)) {
            versionButton.setVisibility(View.GONE);
        } else {
            versionButton.setVisibility(View.VISIBLE);
        }


        if(fromShare!=null) {
            versionButton.setVisibility(View.GONE);
        }

        restoreButton.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing while the fragment is not added. Any dialog already tagged dialog_sms_restore
     * is removed in the same transaction that shows the new FileDialogFragment, so only one dialog
     * sits under that tag. Dialog 5 cannot be cancelled. An exception thrown by show, for example
     * after state has been saved, is printed.
     */
    public void showDialog(int id) {

        if (isAdded()) {
            FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment fragmentInstance = requireActivity().getSupportFragmentManager()
                    .findFragmentByTag("dialog_sms_restore");
            if (fragmentInstance != null) {
                fragmentTransaction.remove(fragmentInstance);
            }

            FileDialogFragment alrtfrag = new FileDialogFragment(
                    this, id);
            try {
                if (!smsActivity.isFinishing() && !isRemoving() && !alrtfrag.isVisible()) {

                    alrtfrag.show(fragmentTransaction, "dialog_sms_restore");

                    if (id == 5) {
                        alrtfrag.setCancelable(false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }

        }

    }

    /**
     * Passes the original arguments bundle on to SmsVersionFragment and removes any fragment
     * tagged "dialog" in the same transaction.
     */
    public void showOptionsDialog(Bundle version_intent) {
        FragmentTransaction fragmentTransaction = getFragmentManager()
                .beginTransaction();
        Fragment fragmentInstance = getFragmentManager().findFragmentByTag("dialog");
        if (fragmentInstance != null) {
            fragmentTransaction.remove(fragmentInstance);
        }
        SmsVersionFragment alrtfrag = new SmsVersionFragment(requireActivity());
        alrtfrag.setArguments(version_intent);
        alrtfrag.show(fragmentTransaction, "dialog");

    }

    // Orders threads by the date of their first message, newest first.
    public List<List<SmsMessage>> sortThreads(List<List<SmsMessage>> threads) {

        // Runs size passes of adjacent comparisons on each thread's first message date, which is
        // quadratic in the number of threads. A pair is skipped when either thread is empty or a
        // date is not numeric. Example with first dates [10, 30, 20], first pass: 10 < 30 swaps to
        // [30, 10, 20], then 10 < 20 swaps to [30, 20, 10].
        for (int k = 0; k < threads.size(); k++) {

            for (int j = 0; j < threads.size() - 1; j++) {
                try {
                    if (threads.get(j).size() > 0
                            && threads.get(j + 1).size() > 0
                            && Long.parseLong(threads.get(j).get(0)
                            .date) < Long.parseLong((threads
                            .get(j + 1)).get(0).date)) {
                        // Swaps the pair in place through remove and add, so the list passed in is
                        // reordered and also returned.
                        List<SmsMessage> temp = threads.get(j + 1);
                        threads.remove(j + 1);
                        threads.add(j + 1, threads.get(j));
                        threads.remove(j);
                        threads.add(j, temp);
                    }
                } catch (NumberFormatException e) {

                }
            }
        }
        return threads;

    }

    /**
     * The header shows the message count, a localized label, and the time text before its first
     * space; a value "D T" shows "D". backupTimeSMS stores the field backupTime, not the argument,
     * and onBackupChecked sets both to the same value first.
     */
    public void updateBackupTime(String time) {
        SharedPreferences prefs = AppPrefs.getPreferences();
        try {
            if (time != null) {
                backupTimeView.setText(adapter.getMessageCount()
                        + context.getResources().getString(R.string.SMS_backedup_on)
                        + time.split(" ")[0]);
                backupHeader.setVisibility(View.VISIBLE);
                backupTimeView.setVisibility(View.VISIBLE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("backupTimeSMS", backupTime);
                editor.commit();
            }
            // When no particular version was asked for, the time is also saved as backupTime for
            // this phone or backupTimeForOtherDevice for another device. commit writes
            // synchronously.
            if (isMyPhone && version.equals("")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("backupTime", time);
                editor.commit();
            }
            if (!isMyPhone && version.equals("")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("backupTimeForOtherDevice", time);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 1 is the SMS-role request from checkDefaultSmsApp: RESULT_OK starts the restore, and
     * any other result explains that the role is needed. Code 3023 comes from
     * TrustedDeviceActivity, and only a SUCCESS response runs restoreSms again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                startRestore();
            } else {
                AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                        getResources().getString(R.string.MESG_MAKE_IDRIVE_DEFAULT_TO_RESTORESMS));
            }
        } else if (requestCode == 3023 && data != null) {
            String response = data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
            if (response != null && response.equals("SUCCESS")) {
                restoreSms();
            }
        }
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type. It receives a tapped
     * thread's messages together with the device id.
     */
    public interface ThreadOpenListener {
        public void onThreadSelected(ArrayList<SmsMessage> smses,
                                     String deviceId);
    }

    /**
     * Loads the newest backup. For this phone it uses downloadSmsBackup, which writes sms/sms.xml;
     * for another device it sends its own request, saves sms/others/tmpsms.xml and sorts the
     * threads newest first. backupMissing decides whether to offer a local export through
     * LoadConversationsTask, and fetchError holds an exception message for the empty view.
     */
    private class FetchBackupTask extends
            BackgroundTask<Void, Void, List<List<SmsMessage>>> {
        boolean backupMissing;
        String fetchError;

        /**
         * The spinner and fetching text appear only while nothing is listed yet.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (adapter.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.fetching_messages);
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<List<SmsMessage>> doInBackground(Void... params) {
            List<List<SmsMessage>> smsThreads = new ArrayList<List<SmsMessage>>();
            File file = Environment.getExternalStorageDirectory();
            File testFile = new File(file + File.separator + "Android/data"
                    + File.separator
                    + smsActivity.getApplication().getPackageName());
            // If the folder is still not a directory after mkdirs, the storage toast is shown and
            // an empty list is returned.
            if (!testFile.exists())
                testFile.mkdirs();
            if (!testFile.isDirectory()) {
                Message m = toastHandler.obtainMessage();

                toastHandler.sendMessage(m);
                return smsThreads;
            }
            // The result of this branch is not passed through sortThreads, so this phone's threads
            // keep the parser's order.
            if (isMyPhone) {
                try {
                    String sdFilePath = file
                            + File.separator + "Android/data" + File.separator
                            + smsActivity.getApplication().getPackageName()
                            + "/sms/sms.xml";
                    new File(sdFilePath);

                    smsThreads = downloadSmsBackup(username, password,
                            drivePath, "", dedup);

                } catch (Exception e) {
                    e.printStackTrace();

                }
            } else {

                String path;
                HttpsURLConnection connection = null;
                StringBuffer str;

                path = "https://" + serverName + "/sc/evs/downloadFile";
                str = new StringBuffer();

                try {
                    // The version parameter is empty here, which is how this task asks for the
                    // newest backup.
                    String urlParameters = "uid="
                            + URLEncoder.encode(username, "UTF-8")
                            + "&pwd="
                            + URLEncoder.encode(password, "UTF-8")
                            + "&p="
                            + URLEncoder.encode(drivePath + "/sms.xml",
                            "UTF-8") + "&version="
                            + URLEncoder.encode("", "UTF-8") + "&iscontacts="
                            + URLEncoder.encode("yes", "UTF-8");
                    if (dedup.equalsIgnoreCase("yes")) {
                        urlParameters = urlParameters
                                + "&device_id="
                                + URLEncoder.encode(deviceId, "UTF-8");
                    }
                    if (privateKey != null && !privateKey.equals("")) {
                        urlParameters = urlParameters
                                + "&pvtkey="
                                + URLEncoder
                                .encode(privateKey, "UTF-8");
                    }

                    URL url = new URL(path);
                    connection = (HttpsURLConnection) url.openConnection();
                    try {
                        connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

                    } catch (CertificateException e){
                        throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                    } catch (NoSuchAlgorithmException e) {
                        throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                    } catch (KeyStoreException e) {
                        throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                    } catch (KeyManagementException e) {
                        throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                    }
                    connection.setRequestMethod("POST");

                    connection
                            .setRequestProperty("Content-Type",
                                    "application/x-www-form-urlencoded;charset=UTF-8");
                    connection.setRequestProperty("Accept-Encoding", "gzip");
                    connection.setRequestProperty("User-Agent",
                            "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // Send request
                    DataOutputStream wr = new DataOutputStream(
                            connection.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();

                    // Get Response
                    InputStream is = connection.getInputStream();
                    String encoding = connection.getContentEncoding();

                    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(is);
                    }
                    BufferedReader rd = new BufferedReader(
                            new InputStreamReader(is));
                    String line;

                    while ((line = rd.readLine()) != null) {
                        str.append(line);
                    }

                    is.close();
                    String outputString = str.toString();

                    // result unused
                    str.subSequence(str.indexOf("<"),
                            str.indexOf("</tree>") + 7).toString();

                    File sdFile;
                    String sdFilePath;

                    // Writing under sms/others keeps this phone's own sms/sms.xml unchanged when
                    // another device's backup is viewed.
                    sdFilePath = Environment.getExternalStorageDirectory()
                            + File.separator
                            + "Android/data"
                            + File.separator
                            + smsActivity.getApplication().getPackageName()
                            + "/sms/others";
                    File sdFilePathFile = new File(sdFilePath);
                    if (!sdFilePathFile.exists())
                        sdFilePathFile.mkdirs();
                    sdFile = new File(sdFilePathFile + "/tmpsms.xml");
                    Writer wr1 = new FileWriter(sdFile);
                    wr1.write(outputString);
                    wr1.close();

                    SmsXmlParser parser = new SmsXmlParser(null);
                    parser.parseFile(sdFile);
                    smsThreads = parser.getConversations();
                    return sortThreads(smsThreads);

                } catch (Exception e) {
                    Log.i("", "another exception");
                    // Only this branch records the error text. Errors in the own-phone branch are
                    // printed inside downloadSmsBackup and end up showing no_messages.
                    fetchError = e.getMessage() != null ? e.getMessage() : e.toString();

                }

            }
            return smsThreads;
        }

        /**
         * A new SmsAdapter replaces the placeholder set in onCreateView. With zero threads, the
         * empty view shows fetchError or no_messages, the version button is hidden, and the method
         * returns before the header update. A null result leaves an empty list in a new adapter.
         */
        @Override
        protected void onPostExecute(List<List<SmsMessage>> latestThreads) {
            if (backupMissing) {
                progressBar.setVisibility(View.GONE);
                emptyView.setText(R.string.ERROR_SMS_EMPTY);
                AlertDialog.Builder dialog = new AlertDialog.Builder(
                        requireActivity());
                dialog.setMessage(R.string.NO_BACKUP_FOUND);
                dialog.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // OK builds a local export of the phone's own threads and shows
                                // that instead.
                                new LoadConversationsTask().execute();

                            }
                        });
                dialog.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();

                            }
                        });

                dialog.show();
            } else {
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                smsThreads = new ArrayList<List<SmsMessage>>();
                if (latestThreads != null) {
                    if (latestThreads.size() <= 0) {
                        if (fetchError != null)
                            emptyView.setText(fetchError);
                        else
                            emptyView.setText(R.string.no_messages);
                        emptyView.setVisibility(View.VISIBLE);
                        versionButton.setVisibility(View.GONE);
                        return;
                    }
                    else {
                        smsThreads = latestThreads;
                    }

                }
                adapter = new SmsAdapter(smsActivity, R.layout.smsdata, smsThreads);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
                versionButton.setEnabled(true);

                // Runs after the adapter is set, because the header code reads adapter.getCount.
                updateBackupHeader();

            }

        }
    }

    /**
     * Same request as downloadTmpSms, but it takes the credentials and path as arguments, writes
     * sms/sms.xml and closes its streams and connection in finally blocks. DownloadSmsTask reads
     * this file for version "0", and writeSmsXml overwrites it. Errors are printed and give
     * whatever list was parsed so far, or the empty one.
     */
    private List<List<SmsMessage>> downloadSmsBackup(String username,
                                                    String password, String drivePath, String version,
                                                    String dedup) {
        String urlParameters;
        String path;
        URL url;
        HttpsURLConnection connection = null;
        StringBuffer str = null;
        List<List<SmsMessage>> smsThreads = new ArrayList<List<SmsMessage>>();

        path = "https://" + serverName + "/sc/evs/downloadFile";
        str = new StringBuffer();

        try {
            urlParameters = "uid="
                    + URLEncoder.encode(username, "UTF-8")
                    + "&pwd="
                    + URLEncoder.encode(password, "UTF-8")
                    + "&p="
                    + URLEncoder.encode(drivePath + "/sms.xml",
                    "UTF-8") + "&version="
                    + URLEncoder.encode(version, "UTF-8") + "&iscontacts="
                    + URLEncoder.encode("yes", "UTF-8");
            if (dedup.equalsIgnoreCase("yes")) {
                urlParameters = urlParameters
                        + "&device_id="
                        + URLEncoder.encode(deviceId, "UTF-8");
            }

            if (privateKey != null && !privateKey.equals("")) {
                urlParameters = urlParameters
                        + "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");
            }

            url = new URL(path);

            connection = (HttpsURLConnection) url.openConnection();
            try {
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

            } catch (CertificateException e){
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent",
                    "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // Get Response
            InputStream is = connection.getInputStream();
            // The finally block closes the stream even when decompression or reading throws.
            try {
                String encoding = connection.getContentEncoding();

                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;

                while ((line = rd.readLine()) != null) {
                    str.append(line);

                }
            } finally {
                is.close();
            }
            String outputString = str.toString();

            File sdFile = null;
            String sdFilePath;
            File sdFilePathFile;
            sdFilePath = Environment.getExternalStorageDirectory()
                    + File.separator + "Android/data" + File.separator
                    + smsActivity.getApplication().getPackageName() + "/sms";
            sdFilePathFile = new File(sdFilePath);
            if (!sdFilePathFile.exists()) {
                // mkdir creates only the last folder, so the package folder must already exist;
                // FetchBackupTask creates it before calling here.
                sdFilePathFile.mkdir();
            }

            sdFile = new File(sdFilePathFile + "/sms.xml");
            Writer wr1 = new FileWriter(sdFile);
            try {
                wr1.write(outputString);
                wr1.flush();
            } finally {
                wr1.close();
            }

            try {
                SmsXmlParser parser = new SmsXmlParser(null);
                parser.parseFile(sdFile);
                smsThreads = parser.getConversations();

            } catch (Exception e) {
                // Handle parse failures
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Disconnect runs on every path, including errors.
            if (connection != null)
                connection.disconnect();
        }

        return smsThreads;

    }

    /**
     * One row per thread. SmsFilter swaps items through setItems, while the fragment's smsThreads
     * keeps the full list. selectedIds maps a thread id to true, and only the key is checked. mode
     * 1 means selection mode.
     */
    public class SmsAdapter extends BaseAdapter implements Filterable {
        private List<List<SmsMessage>> items = null;
        int mode;
        HashMap<Long, Boolean> selectedIds;
        private LayoutInflater inflater;
        SmsFilter filter = new SmsFilter();

        @Override
        public List<SmsMessage> getItem(int i) {
            return items.get(i);
        }

        /**
         * Sums over the current items, so after filtering it counts only the threads that are
         * visible.
         */
        int getMessageCount() {
            int count = 0;
            for (List<SmsMessage> list : items) {
                count += list.size();
            }
            return count;
        }

        boolean isSelectionMode() {
            return mode == 1;
        }

        void setItems(List<List<SmsMessage>> items) {
            this.items = items;
        }

        /**
         * Any mode change drops the selection, entering selection mode included.
         */
        void setMode(int mode) {
            this.mode = mode;
            selectedIds.clear();
        }

        /**
         * Starts with an empty selection and takes its inflater from the host activity.
         */
        public SmsAdapter(Context c, int id, List<List<SmsMessage>> threads) {

            setItems(threads);
            this.mode = mode;
            selectedIds = new HashMap<Long, Boolean>();
            inflater = (LayoutInflater) smsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = threads;
        }

        @Override
        public int getCount() {
            int length = items.size();
            return length;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Returns the first message's thread id as a long. Empty threads, null ids and non-numeric
         * ids all give 0, so those rows share one selection key.
         */
        @Override
        public long getItemId(int position) {

            long id = 0;
            List<SmsMessage> threadItem = getItem(position);
            if (threadItem != null && threadItem.size() > 0) {
                try {
                    String threadId = threadItem.get(0).threadId;
                    if (threadId != null) {
                        id = Long.parseLong(threadId);
                    }
                } catch (NumberFormatException e) {

                }
            }
            return id;
        }

        // one row per thread: participants and date of the first message
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused.
            ViewHolder holder = new ViewHolder();

            View view = inflater.inflate(R.layout.smsdata, null);
            holder.listText = (TextView) view.findViewById(R.id.listdata);
            holder.dateText = (TextView) view.findViewById(R.id.date);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
            view.setTag(holder);
            getItem(position);
            if (items != null && items.size() > 0 && position < items.size()) {

                String displayName = "";
                String recipients = "";
                String smsDate = "";

                try {
                    // Builds comma-joined lists of the different addresses and names over all of
                    // the thread's messages; addresses A, B, A give "A, B". The test is a
                    // substring check on the joined text, so after "123" an address "12" is left
                    // out.
                    for (int j = 0; j < items.get(position).size(); j++) {
                        String address = items.get(position).get(j).address;
                        String name = items.get(position).get(j).displayName;

                        if (!recipients.isEmpty()) {
                            if (!recipients.contains(address))
                                address = recipients + ", " + address;
                            else
                                address = recipients;
                        }

                        if (!displayName.isEmpty()) {
                            if (!displayName.contains(name))
                                name = displayName + ", " + name;
                            else
                                name = displayName;
                        }
                        recipients = address;
                        displayName = name;
                    }

                    // An exception in the loop, such as an empty thread, leaves the names and the
                    // date empty.
                    smsDate = items.get(position).get(0).serviceDate;

                } catch (Exception e) {
                }
                try {
                    // Shows the addresses when the joined name is empty, "null" or "Unknown". A
                    // mixed result such as "Unknown, Bob" still shows the names.
                    if ("".equalsIgnoreCase(displayName)
                            || displayName == null
                            || "null".equalsIgnoreCase(displayName)
                            || displayName.equalsIgnoreCase("Unknown")) {
                        holder.listText.setText(recipients);
                    } else {
                        holder.listText.setText(displayName);
                    }

                    // A serviceDate of " " or null means no preformatted date is stored. The first
                    // message's epoch-millisecond date is then formatted as yyyy/MM/dd in English.
                    // Otherwise the text before the first space is shown, and a parse failure
                    // shows whatever smsDate holds.
                    if (" ".equals(smsDate) || smsDate == null) {

                        Date date = new Date(
                                Long.parseLong(items.get(position).get(0)
                                        .date));

                        Locale locale = new Locale("en");

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd",
                                locale);
                        smsDate = sdf.format(date);

                        holder.dateText.setText(smsDate);
                    } else {
                        smsDate = smsDate.split(" ")[0];
                        holder.dateText.setText(smsDate);
                    }

                } catch (Exception e) {
                    holder.dateText.setText(smsDate);
                }

            }

            // Checkbox state comes from selectedIds keyed by the row's thread id, so it survives
            // scrolling.
            if (isSelectionMode()) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(selectedIds
                        .containsKey(getItemId(position)));
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Also invalidates the host's options menu so its items are rebuilt for the new data.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            ActivityCompat.invalidateOptionsMenu(smsActivity);
        }
    }

    private static class ViewHolder {
        TextView listText;
        TextView dateText;
        CheckBox checkBox;
    }

    /**
     * Loads one requested version. Version "0" means the current file: this phone reads
     * sms/sms.xml when it exists and downloads otherwise, and another device always downloads. Any
     * other version is requested by number and saved as tmpsms.xml at the root of the package
     * folder.
     */
    private class DownloadSmsTask extends
            BackgroundTask<Void, Void, List<List<SmsMessage>>> {

        /**
         * Unlike the other load tasks, this one does not call super.onPreExecute. It disables the
         * version button while the list is still empty.
         */
        @Override
        protected void onPreExecute() {

            if (adapter.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.fetching_messages);
                emptyView.setVisibility(View.VISIBLE);
                versionButton.setEnabled(false);
            }
        }

        @Override
        protected List<List<SmsMessage>> doInBackground(Void... params) {
            String urlParameters;
            String path;
            URL url;
            HttpsURLConnection connection = null;
            StringBuffer str = null;
            List<List<SmsMessage>> smsThreads = new ArrayList<List<SmsMessage>>();

            path = "https://" + serverName + "/sc/evs/downloadFile";
            str = new StringBuffer();

            File sdFilePathFile;

            String sdFilePath = Environment.getExternalStorageDirectory()
                    .toString()
                    + File.separator
                    + "Android/data"
                    + File.separator
                    + smsActivity.getApplication().getPackageName();
            sdFilePathFile = new File(sdFilePath);
            if (!sdFilePathFile.exists()) {
                sdFilePathFile.mkdirs();
            }
            if (!sdFilePathFile.isDirectory()) {
                Message m = toastHandler.obtainMessage();

                toastHandler.sendMessage(m);
                return smsThreads;
            }
            // The local file is parsed without a try block, so a parse exception escapes
            // doInBackground.
            if (isMyPhone && "0".equals(version)) {
                File sdFile = new File(sdFilePath + "/sms/sms.xml");

                if (sdFile.exists()) {
                    SmsXmlParser parser = new SmsXmlParser(null);
                    parser.parseFile(sdFile);
                    return parser.getConversations();
                }
                // no local copy, download it
                return downloadTmpSms("", dedup);

            }
            if (!isMyPhone && "0".equals(version)) {
                return downloadTmpSms("", dedup);
            }

            try {
                // The same form as the other download requests, with the requested version number
                // in place of the empty value.
                urlParameters = "uid="
                        + URLEncoder.encode(username, "UTF-8") + "&pwd="
                        + URLEncoder.encode(password, "UTF-8") + "&p="
                        + URLEncoder.encode(drivePath + "/sms.xml",
                        "UTF-8") + "&version="
                        + URLEncoder.encode(version, "UTF-8")
                        + "&iscontacts="
                        + URLEncoder.encode("yes", "UTF-8");
                if (dedup.equalsIgnoreCase("yes")) {
                    urlParameters = urlParameters
                            + "&device_id="
                            + URLEncoder.encode(deviceId, "UTF-8");
                }

                if (!privateKey.equals("")) {
                    urlParameters = urlParameters
                            + "&pvtkey="
                            + URLEncoder
                            .encode(privateKey, "UTF-8");
                }

                url = new URL(path);
                connection = (HttpsURLConnection) url.openConnection();
                try {
                    connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e){
                    throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }
                connection.setRequestMethod("POST");

                connection
                        .setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded;charset=UTF-8");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("User-Agent",
                        "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Send request
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                // Get Response
                InputStream is = connection.getInputStream();
                String encoding = connection.getContentEncoding();

                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
                BufferedReader rd = new BufferedReader(
                        new InputStreamReader(is));
                String line;

                while ((line = rd.readLine()) != null) {
                    str.append(line);

                }

                is.close();
                String outputString = str.toString();

                // result unused
                str.subSequence(str.indexOf("<"),
                        str.indexOf("</tree>") + 7).toString();

                File sdFile = null;
                sdFile = new File(Environment.getExternalStorageDirectory()
                        + File.separator
                        + "Android/data"
                        + File.separator
                        + requireActivity().getApplicationContext()
                        .getPackageName() + "/tmpsms.xml");
                Writer wr1 = new FileWriter(sdFile);
                wr1.write(outputString);
                wr1.close();

                try {
                    sdFile = new File(
                            Environment.getExternalStorageDirectory()
                                    + File.separator
                                    + "Android/data"
                                    + File.separator
                                    + requireActivity()
                                    .getApplicationContext()
                                    .getPackageName() + "/tmpsms.xml");
                    SmsXmlParser parser = new SmsXmlParser(null);
                    parser.parseFile(sdFile);
                    smsThreads = parser.getConversations();

                } catch (Exception e) {
                    // Handle parse failures
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            return smsThreads;

        }

        /**
         * Re-enables the version button, then fills the list as the fetch task does. The header
         * uses backupTime from the arguments instead of asking the server, and saves it as
         * backupTimeSMS with apply, which writes asynchronously.
         */
        @Override
        protected void onPostExecute(List<List<SmsMessage>> latestThreads) {
            progressBar.setVisibility(View.GONE);
            versionButton.setEnabled(true);
            smsThreads = new ArrayList<List<SmsMessage>>();
            if (latestThreads != null) {
                if (latestThreads.size() <= 0) {
                    emptyView.setText(R.string.no_messages);
                    emptyView.setVisibility(View.VISIBLE);
                    versionButton.setVisibility(View.GONE);
                    return;
                }
                else {
                    smsThreads = latestThreads;
                }
            }
            adapter = new SmsAdapter(smsActivity.getApplicationContext(), R.layout.smsdata, smsThreads);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);
            if (adapter.getCount() > 0 && backupTime != null) {
                backupTimeView.setText(adapter.getMessageCount()
                        + context.getResources().getString(R.string.SMS_backedup_on)
                        + backupTime.split(" ")[0]);
                backupTimeView.setVisibility(View.VISIBLE);
                backupHeader.setVisibility(View.VISIBLE);
                SharedPreferences.Editor prefEdit = AppPrefs.getPreferences().edit();
                prefEdit.putString("backupTimeSMS", backupTime);
                prefEdit.apply();
            }
        }
    }

    /**
     * Escapes &, <, > and double quotes for a double-quoted attribute. & is replaced first, so the
     * entities made by later replacements are not escaped again. Example: a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;. null stays null, which string concatenation writes as "null".
     */
    private static String escapeXmlAttr(String value) {
        return value == null ? null : value.replaceAll("&", "&amp;").replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }

    /**
     * Builds a Conversations document with one SMSThread per thread id, taking msgCount from the
     * parallel msgCounts list. It writes the document to sms/sms.xml under the app's external
     * folder, then starts SmsBackupService with that path. For each thread every map is scanned,
     * so the work is threads times messages. Write or service errors are printed, and the XML
     * string is still returned.
     */
    private String writeSmsXml(List<Map<Integer, SmsMessage>> messageMaps,
                               List<String> threadIds, String note)
            throws IllegalArgumentException, IllegalStateException, IOException {
        String name = null;
        StringBuffer sb = new StringBuffer(65536);
        sb.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
        sb.append("\n");
        sb.append("<Conversations>");
        sb.append("\n");
        for (int i1 = 0; i1 < threadIds.size(); i1++) {
            sb.append("<SMSThread threadId=\"" + threadIds.get(i1)
                    + "\" msgCount=\"" + msgCounts.get(i1) + "\">");
            sb.append("\n");
            for (int i2 = 0; i2 < messageMaps.size(); i2++) {
                Map<Integer, SmsMessage> messageMap = messageMaps.get(i2);
                if (messageMap != null) {

                    // Looks up key i2 in map i2. This works because LoadConversationsTask keys
                    // each single-message map by its own position in the list.
                    SmsMessage msg = messageMap.get(i2);

                    // Thread ids are compared as ints. A non-numeric id throws
                    // NumberFormatException out of this method before anything is written.
                    if (Integer.parseInt(threadIds.get(i1)) == Integer
                            .parseInt(msg.getThreadId())) {
                        // Bodies with line breaks have them turned into spaces before escaping.
                        // Both branches escape &, < and double quotes in the body.
                        if(msg.getBody().split("\n").length>1) {
                            name = msg.getBody().replaceAll("\n", " ");
                            name = name.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll("\"", "&quot;");
                            sb.append("<SMS eventid=\"" + msg.getEventId() + "\" address=\""
                                    + escapeXmlAttr(msg.getAddress()) + "\" body=\""
                                    + name);
                        }else {
                            sb.append("<SMS eventid=\"" + msg.getEventId() + "\" address=\""
                                    + escapeXmlAttr(msg.getAddress()) + "\" body=\""
                                    + (msg.getBody()).replaceAll("&", "&amp;").replaceAll("<", "&lt;")
                                    .replaceAll("\"", "&quot;"));
                        }
                        // Type, status, read and date are written exactly as read from the
                        // provider, without escaping.
                        sb.append("\" type=\"" + msg.getType()
                                + "\" status=\"" + msg.getStatus() + "\" read=\"" + msg.getRead() + "\" date=\""
                                + msg.getDate()+"\"/>");

                        sb.append("\n");
                    }
                }

            }
            sb.append("</SMSThread>");
            sb.append("\n");
        }
        sb.append("</Conversations>");
        try {
            File file = Environment.getExternalStorageDirectory();
            File testFile = new File(file.getAbsolutePath() + File.separator + "Android/data"
                    + File.separator + requireActivity().getApplication().getPackageName() + "/sms");
            if (!testFile.exists()) {
                testFile.mkdirs();
            }
            Writer wr1 = new FileWriter(testFile + "/sms.xml");
            wr1.write(sb.toString());
            wr1.flush();
            wr1.close();
            // The service receives the absolute path of the file just written under the "filename"
            // extra.
            Intent smsSyncIntent = new Intent(requireActivity(), SmsBackupService.class);
            smsSyncIntent.putExtra("filename", testFile + "/sms.xml");
            requireActivity().startService(smsSyncIntent);

        } catch (Exception e) {

            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Exports the phone's own SMS store. It reads each distinct thread id with its msg_count from
     * the conversations URI, then every message of each thread, storing each message as a
     * single-entry map in threadMaps. writeSmsXml saves the export, and onPostExecute parses that
     * file back so it shows like a downloaded backup.
     */
    private class LoadConversationsTask extends BackgroundTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {

            // The shared fields are cleared or recreated so a second run does not append to the
            // first run's data.
            threadMaps.clear();
            Uri uriConvs = Uri.parse("content://sms/conversations");
            Cursor cur = requireActivity().getContentResolver().query(uriConvs, null, null,
                    null, null);

            threadIds = new ArrayList<String>();
            msgCounts = new ArrayList<String>();
            threadIds.clear();
            msgCounts.clear();
            String threadId = null;

            // A thread id that repeats in the cursor is kept once, with its first msg_count.
            while (cur.moveToNext()) {
                threadId = cur.getString(cur.getColumnIndexOrThrow("thread_id"));
                if (!threadIds.contains(threadId)) {
                    threadIds.add(threadId);
                    msgCounts.add(cur.getString(cur
                            .getColumnIndexOrThrow("msg_count")));
                }

            }

            String previousThreadId = null;
            int j = 0;
            for (int i = 0; i < threadIds.size(); i++) {
                Uri uri = Uri.parse("content://sms/");

                if (!threadIds.get(i).equalsIgnoreCase(previousThreadId)) {
                    Cursor threadCursor = requireActivity().getContentResolver().query(uri, null,
                            "thread_id=" + threadIds.get(i), null, null);

                    if (threadCursor != null
                            && threadCursor.getCount() != 0) {
                        while (threadCursor.moveToNext()) {
                            currentSms = new SmsMessage();
                            currentSmsMap = new HashMap<Integer, SmsMessage>();

                            currentSms.setEventId(threadCursor
                                    .getString(threadCursor
                                            .getColumnIndexOrThrow("_id")));
                            currentSms.setThreadId(threadCursor
                                    .getString(threadCursor
                                            .getColumnIndexOrThrow("thread_id")));
                            currentSms.setAddress(threadCursor
                                    .getString(threadCursor
                                            .getColumnIndexOrThrow("address")));

                            // A missing person becomes "Unknown", which getView and SmsFilter
                            // treat as having no name.
                            if (threadCursor
                                    .getString(threadCursor
                                            .getColumnIndexOrThrow("person")) == null) {
                                currentSms.setName("Unknown");
                            } else {
                                currentSms.setName(threadCursor
                                        .getString(threadCursor
                                                .getColumnIndexOrThrow("person")));
                            }
                            currentSms.setDate(threadCursor
                                    .getString(threadCursor
                                            .getColumnIndexOrThrow("date")));
                            currentSms.setRead(threadCursor
                                    .getString(threadCursor
                                            .getColumnIndexOrThrow("read")));
                            currentSms.setStatus(threadCursor
                                    .getString(threadCursor
                                            .getColumnIndexOrThrow("status")));
                            currentSms.setType(threadCursor
                                    .getString(threadCursor
                                            .getColumnIndexOrThrow("type")));
                            currentSms.setBody(threadCursor
                                    .getString(threadCursor
                                            .getColumnIndexOrThrow("body")));
                            // j counts across all threads, so each map's key equals its index in
                            // threadMaps, which writeSmsXml depends on.
                            currentSmsMap.put(j, currentSms);
                            threadMaps.add(currentSmsMap);
                            j++;

                        }
                    }

                    threadCursor.close();
                }
                previousThreadId = threadIds.get(i);
            }

            try {
                writeSmsXml(threadMaps, threadIds, null);
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            cur.close();
            return null;

        }

        /**
         * Parses sms/sms.xml on the main thread. If parsing fails, the list keeps its previous
         * adapter, but the version button is enabled in either case.
         */
        @Override
        protected void onPostExecute(Void latestThreads) {
            File sdFile = null;
            smsThreads = new ArrayList<List<SmsMessage>>();

            try {
                sdFile = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "Android/data" + File.separator
                        + requireActivity().getApplication().getPackageName()
                        + "/sms/sms.xml");
                SmsXmlParser parser = new SmsXmlParser(null);
                parser.parseFile(sdFile);
                smsThreads = parser.getConversations();
                adapter = new SmsAdapter(requireActivity().getApplicationContext(), R.layout.smsdata, smsThreads);

                progressBar.setVisibility(View.GONE);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);

            } catch (Exception e) {
                // Handle parse failures
                e.printStackTrace();
            }
            versionButton.setEnabled(true);

        }

    }

    /**
     * Downloads from a shared folder. It uses the share server and session cookie stored in
     * preferences instead of the user id and password, and saves the reply as
     * sms/others/tmpsms.xml. Its onPostExecute works like the fetch task's.
     */
    private class ShareFetchTask extends
            BackgroundTask<Void, Void, List<List<SmsMessage>>> {
        boolean backupMissing;
        String fetchError;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (adapter.isEmpty()) {
                progressBar.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.fetching_messages);
                emptyView.setVisibility(View.VISIBLE);
                versionButton.setEnabled(false);
            }
        }

        @Override
        protected List<List<SmsMessage>> doInBackground(Void... params) {
            List<List<SmsMessage>> smsThreads = new ArrayList<List<SmsMessage>>();

            SharedPreferences prefs = AppPrefs.getPreferences();
            String shareEvsServer = prefs.getString("shareevsserver", "");
            String shareCookie = prefs.getString("sharecookie", "");

            String urlParameters;
            String path;
            URL url;
            HttpsURLConnection connection = null;
            StringBuffer str = null;

            path = "https://" + shareEvsServer
                    + "/sc/evs/downloadFile";
            str = new StringBuffer();

            try {
                // The body starts with "&" because no credential fields come before the path here.
                urlParameters = "&p="
                        + URLEncoder.encode(drivePath + "SMS/sms.xml",
                        "UTF-8") + "&version="
                        + URLEncoder.encode("", "UTF-8") + "&iscontacts="
                        + URLEncoder.encode("yes", "UTF-8");
                if (dedup.equalsIgnoreCase("yes")) {
                    urlParameters = urlParameters +
                            "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");

                }
                url = new URL(path);
                connection = (HttpsURLConnection) url.openConnection();
                try {
                    connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));

                } catch (CertificateException e){
                    throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyStoreException e) {
                    throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }
                connection.setRequestMethod("POST");
                // The stored share cookie is the only sign-in this request sends.
                connection.setRequestProperty("Cookie", shareCookie);
                connection
                        .setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded;charset=UTF-8");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("User-Agent",
                        "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Send request
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                // Get Response
                InputStream is = connection.getInputStream();
                String encoding = connection.getContentEncoding();

                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        is));
                String line;

                while ((line = rd.readLine()) != null) {
                    str.append(line);

                }

                is.close();
                String outputString = str.toString();

                // result unused
                str.subSequence(str.indexOf("<"),
                        str.indexOf("</tree>") + 7).toString();

                File sdFile = null;
                String sdFilePath;
                File sdFilePathFile;

                sdFilePath = Environment.getExternalStorageDirectory()
                        + File.separator + "Android/data" + File.separator
                        + smsActivity.getApplication().getPackageName()
                        + "/sms/others";
                sdFilePathFile = new File(sdFilePath);
                if (!sdFilePathFile.exists())
                    sdFilePathFile.mkdirs();
                // The storage check runs after the download, so on failure the reply is discarded
                // and an empty list is returned.
                if (!sdFilePathFile.isDirectory()) {
                    Message m = toastHandler.obtainMessage();

                    toastHandler.sendMessage(m);
                    return smsThreads;
                }
                sdFile = new File(sdFilePathFile + "/tmpsms.xml");
                Writer wr1 = new FileWriter(sdFile);
                wr1.write(outputString);
                wr1.close();

                SmsXmlParser parser = new SmsXmlParser(null);
                parser.parseFile(sdFile);
                return parser.getConversations();
            } catch (Exception e) {
                e.printStackTrace();
                fetchError = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return smsThreads;

        }

        /**
         * Same flow as FetchBackupTask.onPostExecute, except that the missing-backup case returns
         * at once after showing its dialog.
         */
        @Override
        protected void onPostExecute(List<List<SmsMessage>> latestThreads) {
            if (backupMissing) {
                progressBar.setVisibility(View.GONE);
                emptyView.setText(R.string.ERROR_SMS_EMPTY);
                AlertDialog.Builder dialog = new AlertDialog.Builder(
                        requireActivity());
                dialog.setMessage(R.string.NO_BACKUP_FOUND);
                dialog.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                new LoadConversationsTask().execute();

                            }
                        });
                dialog.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();

                            }
                        });

                dialog.show();
                return;
            }

            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            smsThreads = new ArrayList<List<SmsMessage>>();
            if (latestThreads != null) {
                if (latestThreads.size() <= 0) {
                    if (fetchError != null)
                        emptyView.setText(fetchError);
                    else
                        emptyView.setText(R.string.no_messages);
                    emptyView.setVisibility(View.VISIBLE);
                    versionButton.setVisibility(View.GONE);
                    return;
                }
                else {
                    smsThreads = latestThreads;
                }
            }
            adapter = new SmsAdapter(smsActivity, R.layout.smsdata, smsThreads);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);
            updateBackupHeader();
        }
    }

    /**
     * Stores showPasscode as "y" in the app preferences, using apply, which writes asynchronously.
     */
    void markPasscodeShown(Context context) {
        SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
        editor.putString("showPasscode", "y");
        editor.apply();
    }

    /**
     * Casts the host three ways, so a host that is not both a MySMSActivity and a
     * ThreadOpenListener fails here with ClassCastException. onAttach runs before onCreate and
     * onCreateView, so smsActivity is set before any load task starts.
     */
    @Override
    public void onAttach(Activity activity) {
        smsActivity = (MySMSActivity) activity;
        hostActivity = (FragmentActivity) activity;
        threadOpenListener = (ThreadOpenListener) activity;
        super.onAttach(activity);
    }

    /**
     * Only the permission button is handled; it opens this app's system settings page.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.permission_turn_on) {
            AppUtils.openAppSettings(smsActivity);
        }
    }

    /**
     * Options menu participation is turned on, and the application context is kept for work that
     * may outlive the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = requireActivity().getApplicationContext();
    }

    /**
     * Reads credentials, dedup, server and key from preferences, then the arguments, then builds
     * the views and listeners. An empty adapter is installed before startInitialLoad, because the
     * tasks' onPreExecute calls adapter.isEmpty. Every view the load tasks touch, such as
     * progressBar, emptyView and versionButton, must be assigned before that call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle version_intent = getArguments();
        SharedPreferences prefs = AppPrefs.getPreferences();
        username = prefs.getString("username", username);
        password = prefs.getString("password", password);
        dedup = prefs.getString("dedup", "no");
        serverName = prefs.getString("servername", serverName);
        privateKey = prefs.getString("encpassword", "");
        // A stored encryption password is replaced by the output of AppUtils.encryptPassword
        // before it is sent as pvtkey.
        if (privateKey != null && !privateKey.equalsIgnoreCase("")) {
            privateKey = AppUtils.encryptPassword(requireActivity().getApplicationContext(), privateKey);

        }

        if (version_intent != null) {
            drivePath = version_intent.getString("drivepath");
            deviceId = version_intent.getString("device_id");
            driveName = version_intent.getString("drivename");
            version = version_intent.getString("version");
            // A missing ismyphone key keeps the field's current value, false for a new fragment.
            isMyPhone = version_intent.getBoolean("ismyphone", isMyPhone);
            backupTime = version_intent.getString("backup_time");
            fromShare = version_intent.getString("isfromShare");
        }

        View view = inflater.inflate(R.layout.sms, container, false);

        restoreButton = (Button) view.findViewById(R.id.id_restore);
        emptyView = (TextView) view.findViewById(R.id.empty);
        listView = (ListView) view.findViewById(R.id.mysmslist);
        listView.setTextFilterEnabled(true);
        listView.setItemsCanFocus(true);
        listView.setFastScrollEnabled(true);
        restoreButton.setEnabled(true);
        restoreButton.setText(R.string.retore_button_text);
        restoreButton.setVisibility(View.GONE);

        backupHeader = (ViewGroup) view.findViewById(R.id.id_backup_header_sms);
        backupHeader.setVisibility(View.GONE);
        backupTimeView = (TextView) view.findViewById(R.id.id_backup_time_sms);
        filterField = (ClearableEditText) view.findViewById(R.id.filterField);
        // textWatcher is a field initializer, so it is already set when this runs.
        filterField.addTextWatcher(textWatcher);
        filterField.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.title_progress_bar);
        versionButton = (Button) view
                .findViewById(R.id.id_version);
        if(fromShare!=null) {
            versionButton.setVisibility(View.GONE);
        }
        // Clearing the filter text fires the watcher, so the full thread list is shown again
        // before the version dialog opens.
        versionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterField.setVisibility(View.GONE);
                filterField.setText("");
                showOptionsDialog(version_intent);

            }
        });
        // id is the adapter's getItemId value, the thread id. Inside selection mode the pressed
        // row is toggled. Outside it, enterSelectionMode starts the action bar first and the row
        // is then toggled as the first selection.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);

                if (isSelectionMode()) {
                    if (checkBox.isChecked()) {
                        adapter.selectedIds.remove(id);
                        checkBox.setChecked(false);
                    } else {
                        adapter.selectedIds.put(id, true);
                        checkBox.setChecked(true);

                    }
                    actionMode.invalidate();
                    return false;
                }

                enterSelectionMode();
                if (isSelectionMode()) {
                    if (checkBox.isChecked()) {
                        adapter.selectedIds.remove(id);
                        checkBox.setChecked(false);
                    } else {
                        adapter.selectedIds.put(id, true);
                        checkBox.setChecked(true);
                    }
                    actionMode.invalidate();
                }
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // In selection mode a tap toggles the row. Otherwise the thread is handed to the
                // host through ThreadOpenListener, and an empty thread shows a toast.
                if (isSelectionMode()) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
                    boolean isChecked;
                    if (checkBox.isChecked()) {
                        adapter.selectedIds.remove(id);
                        isChecked = false;
                    } else {
                        adapter.selectedIds.put(id, true);
                        isChecked = true;
                    }
                    checkBox.setChecked(isChecked);
                    actionMode.invalidate();
                } else {
                    // The cast requires the parser's thread lists to be ArrayList instances.
                    ArrayList<SmsMessage> smses = (ArrayList<SmsMessage>) adapter
                            .getItem(position);
                    if (smses != null && smses.size() > 0) {
                        threadOpenListener.onThreadSelected(smses,
                                deviceId);
                    } else {
                        AppUtils.showToast2(smsActivity.getApplicationContext(),
                                smsActivity.getApplicationContext().getResources().getString(R.string.no_messages));
                    }

                }
            }
        });

        permissionButton = (Button) view.findViewById(R.id.permission_turn_on);
        permissionButton.setVisibility(View.GONE);
        permissionButton.setOnClickListener(this);

        dialog = new Dialog(smsActivity);

        // Placeholder adapter over an empty list, so the view has an adapter until a load task
        // replaces it.
        smsThreads = new ArrayList<List<SmsMessage>>();
        adapter = new SmsAdapter(smsActivity.getApplicationContext(), R.layout.smsdata, smsThreads);
        listView.setAdapter(adapter);
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setTextSize(18.0F);
        emptyView.setTypeface(null, Typeface.BOLD);
        emptyView.setText("");
        versionButton.setVisibility(View.VISIBLE);
        permissionButton.setVisibility(View.GONE);
        startInitialLoad();
        return view;

    }

    /**
     * Code 4 comes from the action bar's restore item. The permission category is checked again
     * instead of reading grantResults; a grant leads to restoreSms, and a denial shows the denied
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            if (PermissionChecker.INSTANCE.checkCategoryArray(context, PermissionType.SMS)) {
                restoreSms();
            } else {
                PermissionUtils.showPermissionDeniedDialog(requireActivity(), 4, false);
            }
        }
    }

    /**
     * Runs performFiltering on Filter's worker thread and publishResults on the main thread. A
     * thread matches when its first message's display name contains the text, ignoring case; a
     * name of "Unknown" is replaced by the address. Example: "an" matches "Dan" and "ANNA". A
     * blank or whitespace-only text returns the full list.
     */
    private class SmsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint.toString();

            FilterResults results = new FilterResults();

            // Reads the fragment's full list, not the adapter's items, so each filter starts again
            // from all threads.
            final List<List<SmsMessage>> list = smsThreads;
            List<List<SmsMessage>> filteredList = new ArrayList<>();

            if ((list == null)) {
                results.values = smsThreads;
                return results;
            }

            if (filterString.trim().equals("")) {
                results.values = smsThreads;
            } else {
                for (int i = 0; i < list.size(); i++) {
                    List<SmsMessage> threadMessages = list.get(i);
                    SmsMessage sms = threadMessages.get(0);
                    String name = sms.displayName;
                    if (name.equalsIgnoreCase("Unknown"))
                        name = sms.address;
                    if (name.toLowerCase().contains(
                            filterString.toLowerCase())) {
                        filteredList.add(threadMessages);
                    }
                }
                results.values = filteredList;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraints,
                                      FilterResults results) {

            // A null result only sets the empty text and keeps the adapter's current items.
            if ((results == null) || (results.values == null)) {
                emptyView.setText(R.string.ERROR_SMS_EMPTY);
                return;
            }

            List<List<SmsMessage>> listResult = (List<List<SmsMessage>>) results.values;
            adapter.setItems(listResult);

            // An empty match shows the fetching text while the spinner is still visible, and the
            // empty-list error otherwise.
            if (listResult.isEmpty()) {
                if (progressBar.getVisibility() == View.VISIBLE) {
                    emptyView.setText(R.string.fetching_messages);
                } else
                    emptyView.setText(R.string.ERROR_SMS_EMPTY);
            } else {
                emptyView.setText("");
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only afterTextChanged acts: it filters on every edit and sets the adapter on the list again,
     * which redraws the list.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            adapter.getFilter().filter(s);
            listView.setAdapter(adapter);
        }
    };
    /**
     * Assigned in onCreateView, where it starts hidden. The version button also clears and hides
     * it.
     */
    public ClearableEditText filterField = null;

}
