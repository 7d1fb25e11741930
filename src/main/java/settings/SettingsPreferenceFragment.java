/*
 * Builds the account settings screen from a preference XML and runs its account actions. It finds
 * each row by key, colours titles and summaries, hides or shows rows by account type, sync state
 * and API level, and sends every row click through onPreferenceClick. Account data moves in three
 * steps: HTTPS POST helpers return a response stream, gzip-unwrapped when the server says so;
 * fetch methods on worker threads read it, parse it and store quota and plan fields in AppPrefs;
 * completion callbacks on the main thread repaint summaries from those stored values. The
 * accountType field, the static syncEnabled flag and AppPrefs are shared by all these steps, so
 * onAttach, onCreate and onCreateView must run before any task finishes. Purchase results go to
 * the server on a worker thread, and PaymentUpdateHandler reports them back, hiding the promotion
 * and moving the stored account type on one step.
 */
package settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.android.material.snackbar.Snackbar;
import com.dordero.android.idriveonline.ConfirmDialogFragment;
import com.dordero.android.idriveonline.ExportActivity;
import com.dordero.android.idriveonline.FreeSpaceDetailsActivity;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.ManageDeviceActivity;
import com.dordero.android.idriveonline.MyHelpActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.PasscodeScreenActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ReferFriends;
import com.dordero.android.idriveonline.activities.AutomaticBackupSelectionActivity;
import com.dordero.android.idriveonline.activities.BackupOnChargeSelectingActivity;
import com.dordero.android.idriveonline.activities.FeedBackActivity;
import com.dordero.android.idriveonline.activities.ScheduleBackupCategorySelectingActivity;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.settings.SettingsActivity;
import com.dordero.android.idriveonline.util.IDriveApplication;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.GetTokenTask;
import app.util.HttpUtils;
import app.util.PushNotifier;
import app.util.ResponseParser;
import app.util.ShareTargetFragment;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Offset;

import preference.PlanStateHolder;

import storage.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * Extends PlanStateHolder and acts as its own listener for view clicks, the upload-category
 * loader, token results, confirm dialogs, share-target picks and preference clicks. Every one of
 * these callbacks lands on this one instance, so they all read and write the same fields. The
 * inner tasks also reach back into this instance: they call its fetch methods and its completion
 * callbacks.
 */
public class SettingsPreferenceFragment extends PlanStateHolder
        implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        GetTokenTask.ResultListener,
        ConfirmDialogFragment.ConfirmListener,
        ShareTargetFragment.TargetListener,
        Preference.OnPreferenceClickListener {

    /**
     * Static, so every instance shares it, and the static fetchAccountQuota can read it with no
     * instance. onCreateView loads it from the syncEnabled preference. AccountSyncTask sets it to
     * YES once a sync account is found. It is always compared ignoring case, so an empty value
     * means sync is off.
     */
    private static String syncEnabled = "";
    private String logTag = "::::::::::::::: SettingsPreferenceFragment :::::::::::::::";
    /**
     * The account type code used for layout and quota-text choices. onCreateView and
     * onPreferenceClick reload it from the accounttype preference. fetchLoginAccountInfo and
     * changeAccountType write it directly. Codes compared against it include F, P, S, YMOB,
     * YMOBUN, YMOBSW91 and YMOB77R.
     */
    private String accountType = "";
    /**
     * The quota fields below are read by onCreateView before they are reloaded from defaultPrefs
     * further down. So on a new instance the first pass sees empty strings and shows the loading
     * text; AccountQuotaTask then fills in the real numbers.
     */
    private boolean hasQuotaLoaded = false;
    private String totalQuotaText;
    private String usedQuotaText;
    private String syncTotalText;
    private String syncUsedText;
    String uploadQuality = null;
    int batteryCheckCount = 0;
    /**
     * Set by onLoadFinished to whether any upload-category row has a from-module value of 3. It is
     * reset to false on every load before the scan.
     */
    private boolean autoCameraCategoryFound = false;
    /**
     * onActivityResult reads this for request 4000. With it set and result code 123, the progress
     * dialog is shown instead of the log email.
     */
    private boolean upgradeInProgress = false;
    /**
     * Colours fixed at construction. primaryColor is for titles of rows that act when tapped.
     * secondaryColor is for rows that only show information: username, quota and sync quota.
     * summaryColor is passed to every summary setter.
     */
    int primaryColor = Color.parseColor("#005da8");
    int secondaryColor = Color.parseColor("#758baa");
    public int summaryColor = Color.parseColor("#758baa");
    private String totalQuota = "";
    private String syncTotalQuota = "";
    private String usedQuota = "";
    private String syncUsedQuota = "";
    /**
     * A second read of the same accounttype key. The later branches of the promotion-layout chain
     * in onCreateView test this field.
     */
    private String accountTypeCopy = "";
    private String uploadVideoSetting = "";
    /**
     * The stored passcode flag. Only y (any case) ticks the passcode checkbox. onCreateView and
     * onResume refresh it, and the passcode click uses it to put the box back to its stored state.
     */
    private String passcodeSetting = "";
    /**
     * Loaded from socialNetwork in onCreateView. When true, the change-password row is removed
     * from the main category.
     */
    private boolean socialNetworkSignIn = false;
    public boolean pendingRestart = false;
    /**
     * isRenewalDue fills in this field and the three that follow each time it runs for a YMOB or
     * YMOBUN account with an end date.
     */
    Date expiryDate = null;
    public Date currentDate = null;
    public Long accountEndMillis;
    /**
     * The chained assignment sets both accountEndMillis and renewalThreshold to 0 at construction.
     * isRenewalDue overwrites both later.
     */
    Long renewalThreshold = accountEndMillis = 0L;
    /**
     * The activity from onAttach. onCreateView uses it for the status bar window, and
     * AccountSyncTask checks that it is non-null before touching the UI.
     */
    private Activity hostActivity;
    /**
     * Created with the instance and started only by loginHandler after a SUCCESS message. Its
     * completion goes to onQuotaTaskCompleted4 like any other AccountQuotaTask.
     */
    AccountQuotaTask quotaRefreshTask = new AccountQuotaTask(SettingsPreferenceFragment.this);
    private SharedPreferences prefs;
    /**
     * The GetTokenTask started by startUpgradeFlow. onDestroy cancels it and clears its listener,
     * so onTokenReceived is not called on a destroyed fragment.
     */
    GetTokenTask upgradeTask;
    /**
     * Created in onCreateView on the main thread, so its messages and posted runnables run there.
     * validateReceipt sends to it from a worker thread, so it must exist before completeUpgrade is
     * called.
     */
    private PaymentUpdateHandler paymentHandler;
    /**
     * A main-thread handler whose message data holds a result string. On SUCCESS, compared
     * ignoring case, it starts the quota refresh task. Any exception from starting the task is
     * printed rather than thrown.
     */
    public Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setLoading(false);
            String result = msg.getData().getString("result");
            if (result.equalsIgnoreCase("SUCCESS")) {

                try {
                    quotaRefreshTask.executeOnExecutor(BackgroundTask.EXECUTOR);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };
    /**
     * Takes progress integers from the logout worker in logOutFromApp4. A 0 arrives before the
     * device-removal request and opens progress dialog 31. Any other value, such as the 1 sent
     * after local data is deleted, does nothing here.
     */
    Handler logoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Integer progress = (Integer) msg.obj;

            if (progress.equals(0))

            {
                showProgressDialog(31);
            }
        }
    };
    private ChangePasswordTask changePasswordTask;
    private SyncQuotaTask syncQuotaTask;
    private LoginTask loginTask;
    /**
     * The device-info HTML used as the log email body. sendReportProblem and onTargetChosen set
     * it. sendLogEmail reads it, directly or through onActivityResult for request 4000.
     */
    private String emailBody;
    /**
     * showProgressDialog clears this field in its finally block, so after that method returns it
     * does not hold the dialog. The dialog is found again by its dialog tag.
     */
    OtpDialogFragment upgradeDialog = null;
    private String appVersion;
    private String appVersionName;
    private AccountQuotaTask accountQuotaTask;

    /**
     * The application context. The one-argument constructor sets it first, and onAttach replaces
     * it. Nearly every method and every inner task reads it, so it must be set before onCreate
     * runs.
     */
    public Context appContext;
    /**
     * The shared AppPrefs store. It is assigned in onCreate and again in onCreateView, and the
     * completion callbacks read quota and plan values from it.
     */
    private SharedPreferences defaultPrefs;
    /**
     * Matches only strings made entirely of ASCII letters, digits and the listed punctuation. The
     * trailing * lets an empty string match. For example, a.b+c@d matches, but a string with a
     * space, a colon or a non-ASCII letter does not.
     */
    public final Pattern emailPattern = Pattern.compile(
            "^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$"
    );


    /**
     * The stored DateFormat value, which defaults to MM/DD/YYYY. onCreateView reads it to choose
     * the date-format summary.
     */
    String dateFormat;
    /**
     * These categories and rows are looked up by key in onCreateView from R.xml.preferences. They
     * stay null until then, so any method that touches them assumes onCreateView has already run.
     */
    PreferenceCategory backupCategory;
    PreferenceCategory automaticBackupCategory;
    PreferenceCategory restoreCategory;
    PreferenceCategory mainCategory;
    PreferenceCategory main1Category;
    PreferenceCategory securityCategory;
    Preference quotaPref;
    Preference peoplePref;
    Preference helpPref;
    Preference rateUsPref;
    Preference reportProblemPref;
    Preference batteryOptimizationPref;
    Preference privacyPolicyPref;
    Preference usernamePref;
    Preference logoutPref;
    Preference appVersionPref;
    Preference upgradePromotionPref;
    private Preference planPref;
    Preference changePasswordPref;
    private Preference syncQuotaPref;
    Preference automaticBackupPref;
    private Preference manageDevicePref;
    Preference defaultSmsPref;
    CheckBoxPreference cellularDataPref;
    CheckBoxPreference autoCameraPref;
    CheckBoxPreference passcodePref;
    Preference downloadPathPref;
    Preference dateFormatPref;

    /**
     * The token kept by onTokenReceived on a SUCCESS reply. onConfirmed reuses it to open the web
     * desktop again.
     */
    String webToken;

    /**
     * Keeps the application context so appContext is set even before onAttach. onAttach later
     * replaces it with the context from the host activity.
     */
    public SettingsPreferenceFragment(Context mContext) {
        appContext = mContext.getApplicationContext();
    }

    /**
     * Leaves appContext null until onAttach sets it. This is the constructor the framework calls
     * when it recreates the fragment.
     */
    public SettingsPreferenceFragment() {
    }

    /**
     * Opens the system list of apps exempt from battery optimization. It is reached from the
     * batteryOptimization row, which onCreateView keeps only on API 31 and above.
     */
    private void openBatterySettings() {
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        startActivity(intent);
    }

    /**
     * Posts a purchase result to the receipt-validation endpoint as a URL-encoded form and returns
     * the response stream. The stream is wrapped in GZIPInputStream when the server reports gzip
     * encoding. Certificate setup failures and other IO errors leave as IOException.
     * validateReceipt is the only caller, and it is the one that reads and closes the stream.
     */
    @SuppressLint("HandlerLeak")
    private InputStream sendReceiptValidation(String url, String username,
                                              String password, String responseData, boolean success, String accountType)
            throws IOException {

        InputStream is = null;
        String strHttpResponse;
        String deviceType;

        // Devices whose manufacturer is Amazon, ignoring case, report the type AMAZON. Every other
        // device reports ANDROID.
        boolean devicetype_isamazon = Build.MANUFACTURER
                .equalsIgnoreCase("Amazon");
        deviceType = devicetype_isamazon ? "AMAZON" : "ANDROID";

        try {
            // Each value is URL-encoded as UTF-8, so characters such as & or = inside the password
            // cannot split the form into extra fields.
            String postData = "USERNAME="
                    + URLEncoder.encode(username, "UTF-8") + "&PASSWORD="
                    + URLEncoder.encode(password, "UTF-8") + "&type="
                    + URLEncoder.encode(deviceType, "UTF-8") + "&json="
                    + URLEncoder.encode("yes", "UTF-8") + "&result="
                    + URLEncoder.encode(responseData, "UTF-8");


            AppLogger.appendLog(
                    appContext,
                    "updating server from settings" + "::" + "accountType"
                            + "::" + accountType);


            // The plan field depends on the accountType argument. F sends YMOBSW91; YMOBSW91 or
            // YMOB77R send YMOB77R; YMOBUN sends its own fixed code. Any other type sends an empty
            // plan, giving plan= with no value.
            if (accountType.equalsIgnoreCase("F")) {
                postData += "&plan="
                        + URLEncoder.encode("YMOBSW91",
                        "UTF-8");
            } else if (accountType
                    .equalsIgnoreCase("YMOBSW91") ||
                    accountType.equalsIgnoreCase("YMOB77R")) {
                postData += "&plan="
                        + URLEncoder.encode("YMOB77R",
                        "UTF-8");

            } else if (accountType
                    .equalsIgnoreCase("YMOBUN")) {
                postData += "&plan="
                        + URLEncoder.encode("IDRIVE_UNLIMITED",
                        "UTF-8");
            } else {
                postData += "&plan="
                        + URLEncoder.encode("", "UTF-8");
            }


            // The success flag becomes response=SUCCESS or response=FAIL. The caller passes true
            // for a purchase the store reported as successful.
            if (success) {

                postData += "&response="
                        + URLEncoder.encode("SUCCESS", "UTF-8");
            } else {

                postData += "&response="
                        + URLEncoder.encode("FAIL",
                        "UTF-8");
            }

            URL url1 = new URL(url);

            // The cast needs an https URL. validateReceipt, the only caller, passes one.
            HttpsURLConnection conn = (HttpsURLConnection) url1
                    .openConnection();
            try {
                // All four certificate failures become an IOException with one localized message.
                // Its text does not contain Connection refused, so validateReceipt turns it into
                // the generic connection error.
                conn.setSSLSocketFactory(AppUtils
                        .getSslSocketFactory(appContext.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            // Asking for gzip is why the response encoding is checked after the request and the
            // stream is unwrapped.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty(
                    "User-Agent",
                    "IDriveOnline-Android("
                            + AppUtils.getVersionName(appContext) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Getting the output stream opens the connection, and closing the writer ends the
            // request body. writeBytes keeps only the low byte of each char, which is enough
            // because the form is already URL-encoded ASCII.
            DataOutputStream wr = new DataOutputStream(
                    conn.getOutputStream());
            wr.writeBytes(postData);

            wr.flush();
            wr.close();

            is = conn.getInputStream();

            strHttpResponse = conn.getContentEncoding();

            if (strHttpResponse != null
                    && strHttpResponse.equalsIgnoreCase("gzip")) {

                is = new GZIPInputStream(is);
            }

        } catch (ClientProtocolException e) {
            // Rethrown as a new ClientProtocolException carrying only the message. Callers map
            // this type to their client-protocol error text.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            // A null message is replaced with the localized connection error, so callers that
            // check the message for Connection refused always get some text to test.
            String strMessage = e.getMessage();
            if (strMessage != null) {
                throw new IOException(strMessage);
            } else {
                throw new IOException(
                        appContext.getResources().getString(
                                R.string.server_error_connection_msg));
            }
        }
        return is;
    }

    /**
     * Opens the in-app help screen. It is reached from both the help row and the help view id in
     * onClick.
     */
    private void openHelp() {
        Intent i = new Intent(appContext, MyHelpActivity.class);


        startActivity(i);
    }

    /**
     * Builds an ACTION_SEND email addressed to the app the user picked through its component name.
     * It has fixed support recipients, a localized subject, and the device-info HTML turned into
     * styled text as its body. The app log file is attached when it exists. When no activity can
     * take the intent, a dialog says no email client is installed.
     */
    private void sendLogEmail(String messageBody, ComponentName toCompName) {


        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND);
        // setDataAndType sets both at once. Calling setType alone would clear the mailto data, and
        // setData alone would clear the type.
        emailIntent.setDataAndType(Uri.parse("mailto:"), "text/html");
        emailIntent.setComponent(toCompName);

        emailIntent.putExtra(
                android.content.Intent.EXTRA_EMAIL,
                new String[]{
                        "support@vendor.example",
                        "android_devs@vendor.example"});

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                appContext.getResources().getString(
                        R.string.MAIL_SUBJECT));

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                Html.fromHtml(messageBody));

        Environment.getExternalStorageDirectory();
        // The log sits in the Applogger folder under the app's private files directory. Other apps
        // cannot open it by path, so it is shared as a content URI with a one-time read grant.
        File applogfilepath = appContext.getFilesDir();
        File dir = new File(applogfilepath, "Applogger");
        File file = new File(dir, "idrive_log.txt");

        if (file.exists()) {
            // The authority string must match a FileProvider declared for the app. Otherwise
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(
                    appContext, "com.dordero.android.idriveonline.provider", file);
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            AppUtils.showMessage2(requireActivity(),
                    appContext,
                    appContext.getResources().getString(R.string.NO_EMAIL_CLIENTS_INSTALLED));
        }
    }

    /**
     * Deletes the upload-category rows whose category equals the argument and whose from-module
     * column equals 2. It is called from the worker thread in updateAutoCameraCategory with
     * category 2, when that category is not the current upload.
     */
    private void removeAutoCameraCategory(int category)
    {
        final String whereClause = UploadColumns.CATEGORY + " = ? AND "
                + UploadColumns.UPLOAD_CATEGORY_COL_FROM_MODULE + " = ?";

        String[] whereArgs = new String[] {
                String.valueOf(category), String.valueOf(2) };

        appContext.getContentResolver().delete(
                MyIDriveOnlineProvider.uploadCategoryTableUri,
                whereClause, whereArgs);
        Log.e(logTag, "Removed auto camera video category " + category);

    }

    /**
     * Removes the fragment tagged upgrade, which is the ConfirmDialogFragment shown by
     * showUpgradeDialog. Any exception, such as a missing fragment manager, is ignored so that
     * onTokenReceived can carry on.
     */
    private void dismissUpgradeDialog() {
        try {

            Fragment fragment = getFragmentManager().findFragmentByTag("upgrade");
            if (fragment != null)
                getFragmentManager().beginTransaction().remove(fragment).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Chooses the automatic-backup summary by whether a key exists, not by its value.
     * Backuponcharge wins over Schedulebackup, and when neither exists the default summary is
     * used. onLoadFinished calls it, and so does onActivityResult for request 333.
     */
    private void updateBackupSummary() {
        int color = summaryColor;
        String backupPath;

        SharedPreferences pref = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext), Activity.MODE_PRIVATE);

        if (pref.contains("Backuponcharge")) {

            backupPath = appContext.getResources().getString(R.string.backup_settings_summary_backup_on_charge);
        } else if (pref.contains("Schedulebackup")) {
            backupPath = appContext.getResources().getString(R.string.backup_settings_summary_schedule_backup);
        } else {
            backupPath = getResources().getString(R.string.backup_settings_summary);

        }
        setPreferenceSummary(automaticBackupPref, backupPath, color);
    }

    /**
     * Ticks the cellular-data row when UploadMethod contains data. For example, wifi+data ticks
     * it, while wifi or an unset value leaves it clear. The cellular click handler writes exactly
     * these two values.
     */
    private void updateUploadMethodCheckbox() {
        SharedPreferences pref = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext), Activity.MODE_PRIVATE);

        String uploadMethod = pref.getString("UploadMethod", "");

        if (uploadMethod.contains("data")) {
            cellularDataPref.setChecked(true);
        } else {
            cellularDataPref.setChecked(false);
        }
    }

    /**
     * Applies the same contains-data rule to a given context. The upload thread started from the
     * cellular click calls it off the main thread.
     */
    private boolean isUploadOverData(Context context) {
        SharedPreferences pref = context.getSharedPreferences(AppUtils.getPrefsName(context), Activity.MODE_PRIVATE);
        String uploadMethod = pref.getString("UploadMethod", "");
        if (uploadMethod.contains("data")) {
            return true;
        } else {
            return false;
        }
    }

    private void openManageDevices() {
        Intent i = new Intent(appContext, ManageDeviceActivity.class);
        startActivity(i);
    }

    /**
     * Refreshes StorageUtils and takes the root directory path only when the storage state is
     * MEDIA_MOUNTED, compared ignoring case. Any exception leaves the path empty.
     */
    private void openDownloadPathPicker() {
        String selectedPath = "";
        try {
            StorageUtils.refresh();
            if (StorageUtils.getState().equalsIgnoreCase(
                    Environment.MEDIA_MOUNTED)) {

                selectedPath = StorageUtils.getRootDirectory().getAbsolutePath();
            } else {
                selectedPath = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            selectedPath = "";
        }

        selectedPath.equals("");
    }

    /**
     * Opens the app's store page with the market scheme and its own package name. When no store
     * app can handle the link, a short toast says so.
     */
    private void openMarketRating() {


        Uri uri = Uri.parse("market://details?id=" + appContext.getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(i);

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(
                    appContext,
                    R.string.UNABLE_TO_LAUNCH_MARKET, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Runs on ChangePasswordTask's worker thread. It posts the current and new passwords, plus the
     * encrypted key when one is stored. It returns SUCCESS, a localized error, or the parser's
     * error description. On success it stores the returned sync_password and the new password with
     * commit, so both are on disk before the task's completion callback runs.
     */
    private String requestPasswordChange(String pwd, String newpwd) {
        String result = "SUCCESS";
        SharedPreferences prefs = AppPrefs.getPrefs();
        String username = prefs.getString("username", "");
        String encPassword = prefs.getString("encpassword", "");
        String pvtKey;

        // An empty encpassword is passed on as it is. postPasswordChange turns a null key into an
        // empty one and leaves the pvtkey field out for an empty key.
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            pvtKey = AppUtils.encryptPassword(appContext, encPassword);
        } else {
            pvtKey = encPassword;
        }
        ByteArrayOutputStream baos = null;
        InputStream is = null;
        try {
            is = postPasswordChange(
                    "https://app.service.example/appjsp/EditPassword.jsp",
                    username, pwd, newpwd, pvtKey);
            byte[] buffer;
            if (is != null) {
                baos = new ByteArrayOutputStream();
                // Reads the whole response in 8 KB chunks until read returns -1, then decodes it
                // with the platform default charset.
                byte[] byteChunk = new byte[8192];
                int n;
                while ((n = is.read(byteChunk)) >= 0) {
                    baos.write(byteChunk, 0, n);
                }

                buffer = baos.toByteArray();
                String strResponse = new String(buffer);

                if (strResponse.trim().equals("")) {
                    result = appContext.getResources().getString(
                            R.string.ERROR_NO_RESPONSE);

                } else {
                    ResponseParser parser = new ResponseParser(18, appContext);
                    parser.parseXmlString(strResponse);
                    // equals is case-sensitive here, so only an exact SUCCESS counts. The
                    // account-info fetches compare ignoring case.
                    if (parser.getMessage().equals("SUCCESS")) {
                        ArrayList<Hashtable<String, String>> nodeList = parser
                                .getResults();

                        // Credentials are updated only when the reply has at least one result row.
                        // A SUCCESS with no rows still returns SUCCESS and changes nothing.
                        if (nodeList != null && nodeList.size() > 0) {
                            String password = nodeList.get(0).get("sync_password");
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("idrivesync_password", password);
                            editor.putString("password", newpwd);
                            editor.commit();
                        }
                    } else {
                        result = parser.getErrorDesc();
                    }
                }
            } else {
                result = null;
            }
        } catch (ClientProtocolException ce) {
            result = appContext.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {
            // An IOException whose message contains Connection refused becomes the fixed
            // maintenance string. onChangePasswordTaskCompleted2 matches that string and shows the
            // maintenance dialog. Other IO errors become the localized connection message.
            // String.valueOf turns a null message into the text null, so contains cannot throw.
            result = String.valueOf(e.getMessage()).contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE"
                    : appContext.getResources().getString(
                    R.string.server_error_connection_msg);
        } catch (Exception e) {
            result = appContext.getResources().getString(
                    R.string.ERROR_EXCEPTION);
        } finally {
            try {
                is.close();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Works only with a connection; otherwise it shows the no-internet dialog. It captures device
     * info into emailBody first, because the request 4000 result later hands that field to
     * sendLogEmail. ExportActivity is started from the host activity, so its result goes to the
     * activity's onActivityResult.
     */
    private void sendReportProblem() {
        if (AppUtils.isNetworkConnected(appContext)) {
            emailBody = getDeviceInfo3();
            Intent intent = new Intent(appContext, ExportActivity.class);
            intent.putExtra("mail", "yes");
            requireActivity().startActivityForResult(intent, 4000);
        } else {
            AppUtils.showMessage2(requireActivity(), appContext,
                    AppUtils.getNoInternetMessage(appContext));
        }
    }

    /**
     * Packs the current and new passwords as params 0 and 1. ChangePasswordTask.doInBackground
     * passes them to requestPasswordChange in that order.
     */
    private void startChangePasswordTask(String pwd, String newpwd) {

        changePasswordTask = new ChangePasswordTask(this);

        String[] params = new String[2];
        params[0] = pwd;
        params[1] = newpwd;

        changePasswordTask.executeOnExecutor(BackgroundTask.EXECUTOR, params);
    }

    /**
     * Moves the stored plan on one step after a successful receipt: F becomes YMOBSW91, and
     * YMOBSW91 becomes YMOB77R. Both steps store the same playtype label and update the
     * accountType field. Any other type is left as it is. With a connection it then starts a fresh
     * AccountQuotaTask to repaint the summaries; offline it shows the no-internet dialog instead.
     */
    private void changeAccountType() {
        SharedPreferences pref = AppPrefs.getPrefs();
        SharedPreferences.Editor editor = pref.edit();
        String accounttype = pref.getString("accounttype", "");

        if (accounttype.equalsIgnoreCase("F")) {
            editor.putString("accounttype", "YMOBSW91");
            editor.putString("playtype", "IDrive Mobile Yearly");
            accountType = "YMOBSW91";
        } else if (accounttype.equalsIgnoreCase("YMOBSW91")) {
            editor.putString("accounttype", "YMOB77R");
            editor.putString("playtype", "IDrive Mobile Yearly");
            accountType = "YMOB77R";
        }
        editor.apply();
        AppLogger.appendLog(appContext, "In settings ChangePreference()::accounttype::" + accountType);

        if (!AppUtils.isNetworkConnected(appContext)) {
            AppUtils.showMessage2(requireActivity(), appContext,
                    AppUtils.getNoInternetMessage(appContext));
            return;
        }
        accountQuotaTask = new AccountQuotaTask(this);
        accountQuotaTask.executeOnExecutor(BackgroundTask.EXECUTOR);
    }

    /**
     * The tag upgrade is the one dismissUpgradeDialog looks up when the token reply arrives.
     */
    private void showUpgradeDialog(int upgradeType) {
        new ConfirmDialogFragment(upgradeType).show(getFragmentManager(), "upgrade");
    }

    /**
     * Cancels and drops any running quota task, so no quota result repaints the screen during
     * logout, then asks for confirmation.
     */
    private void logoutAndReset() {
        if (accountQuotaTask != null) {
            accountQuotaTask.cancel(true);
            accountQuotaTask = null;
        }
        showLogoutDialog();
    }

    /**
     * The network step of logout, run on the worker thread from logOutFromApp4. It posts the
     * stored username, password and device ID to the device-removal endpoint and reads the whole
     * reply. The method returns nothing, so the caller goes on to delete local data whatever the
     * server answered.
     */
    private void logOutFromApp() {
        SharedPreferences prefs = AppPrefs.getPrefs();
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String encpassword = prefs.getString("encpassword", "");
        prefs.getString("optionid", "");

        if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
            AppUtils.encryptPassword(appContext, encpassword);
        }

        InputStream is = null;
        ByteArrayOutputStream baos = null;

        try {

            is = postDeviceRemoval(
                    "https://app.service.example/removeDevice", username,
                    password, AppUtils.getDeviceId(appContext));
            baos = new ByteArrayOutputStream();
            byte[] byteChunk = new byte[8192];
            int n;
            while ((n = is.read(byteChunk)) >= 0) {

                baos.write(byteChunk, 0, n);
            }

            byte[] buffer = baos.toByteArray();

            String strResponse = new String(buffer, "UTF-8");

            if (strResponse.trim().equals("")) {

                getResources().getString(R.string.ERROR_NO_RESPONSE);

            } else {
                strResponse.contains("Success");
            }

        } catch (ClientProtocolException e) {
            appContext.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {

            String.valueOf(e.getMessage()).contains("Connection refused");
        } catch (Exception e) {
            appContext.getResources().getString(
                    R.string.ERROR_EXCEPTION);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs on the worker thread from completeUpgrade. It reads the reply fully, parses it as JSON
     * and takes its message key. SUCCESS sends a SUCCESS message to paymentHandler and posts a
     * success toast there. Any other message sends ERROR and returns the raw reply, which makes
     * completeUpgrade try again. An empty reply returns the no-internet text without messaging the
     * handler.
     */
    private String validateReceipt(boolean success,
                                   String responseData, String accountType) {

        String result = "SUCCESS";
        AppUtils.getDeviceId(appContext);
        SharedPreferences prefs = AppPrefs.getPrefs();
        String message = "";
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        InputStream is = null;
        ByteArrayOutputStream baos = null;

        try {

            is = sendReceiptValidation(
                    "https://app.service.example/appjsp/ValidateReceipt_new.jsp",
                    username, password, responseData, success, accountType);
            baos = new ByteArrayOutputStream();
            byte[] byteChunk = new byte[1024];
            int n;
            while ((n = is.read(byteChunk)) >= 0) {

                baos.write(byteChunk, 0, n);
            }

            byte[] buffer = baos.toByteArray();

            String strResponse = new String(buffer);
            AppLogger.appendLog(appContext, "updateServerDB from settings" + strResponse);
            if (strResponse.trim().equals("")) {
                result = AppUtils.getNoInternetMessage(appContext);

            } else {

                JSONObject jsObject = new JSONObject(strResponse);
                // A reply with no message key leaves message empty, so it takes the ERROR branch.
                try {

                    message = jsObject.getString("message");

                } catch (Exception ex) {

                }

                if (message.equalsIgnoreCase("SUCCESS")) {
                    // Message.obtain takes a message from the shared pool. The handler thread
                    // receives it, and PaymentUpdateHandler reads the result key from its data
                    // bundle.
                    Message msg = Message.obtain();
                    Bundle b = new Bundle();
                    b.putString("result", "SUCCESS");
                    msg.setData(b);
                    paymentHandler.sendMessage(msg);

                    // post runs the toast on the handler's thread. paymentHandler was created in
                    // onCreateView, so the toast appears on the main thread rather than on this
                    // worker.
                    paymentHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext,

                                    appContext.getResources().getString(
                                            R.string.IDRIVE_MESSAGE_BILLING_UPGRADE_SUCCESSS), Toast.LENGTH_SHORT).show();
                        }
                    });


                } else {
                    Message msg = Message.obtain();
                    Bundle b = new Bundle();
                    b.putString("result", "ERROR");
                    msg.setData(b);
                    paymentHandler.sendMessage(msg);
                    // Returning the whole reply instead of SUCCESS is what makes completeUpgrade's
                    // retry condition see a failure.
                    result = strResponse;

                }

            }
        } catch (ClientProtocolException ce) {
            result = appContext.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {

            // Same mapping as in requestPasswordChange: Connection refused becomes the maintenance
            // string, and other IO errors become the localized connection message.
            result = String.valueOf(e.getMessage()).contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE"
                    : appContext.getResources().getString(
                    R.string.server_error_connection_msg);
        } catch (Exception e) {
            e.getStackTrace();
            result = appContext.getResources().getString(
                    R.string.ERROR_EXCEPTION);
        } finally {
            try {
                is.close();
                baos.close();

            } catch (Exception e_e) {
            }

        }

        return result;

    }

    /**
     * Sets uploadstatus to 6 for rows whose uploadfilemime equals the category, whose status is 0
     * and whose auto-upload flag is 1, then logs how many rows changed. With category 2, only
     * auto-upload rows still at status 0 are changed.
     */
    private void resetUploadStatus(int categoryId)
    {
        ContentValues values = new ContentValues();
        values.put("uploadstatus", String.valueOf(6));
        String where = "uploadfilemime = ? AND uploadstatus = ? AND uploadautoupload = ? ";

        String[] whereargs = new String[] { String.valueOf(categoryId),
                String.valueOf(0), "1" };
        int updatedCount =
                appContext
                        .getContentResolver()
                        .update(MyIDriveOnlineProvider.uploadInfoUri,
                                values, where,
                                whereargs);
        Log.e(logTag,"updated count to Auto disabled case:" + updatedCount + ":category=" + categoryId);
    }

    /**
     * Joins the fields with <br>, so the styled text built in sendLogEmail shows one field per
     * line. appVersion is set in onCreateView; before that it appears as the text null.
     */
    private String getDeviceInfo3() {
        String deviceInfo;
        deviceInfo = "UserName : " + AppPrefs.getPrefs().getString("username", "") + "<br>";
        deviceInfo += "App Version : " + appVersion + "<br>";
        deviceInfo += "Android API Level : " + android.os.Build.VERSION.SDK_INT + "<br>";
        deviceInfo += "Device Name : " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "<br>";
        return deviceInfo;
    }

    /**
     * Static, so AccountQuotaTask can call it with only a context; the credentials come from
     * AppPrefs. On SUCCESS it stores the server names, the quota and plan fields and, with sync
     * on, the sync quotas, and returns SUCCESS even when the reply has no rows. INVALID SERVER
     * ADDRESS starts a resync with the sync credentials and returns an empty string. Any other
     * message returns the parser's error description.
     */
    private static String fetchAccountQuota(
            Context context) {

        String result;
        SharedPreferences prefs = AppPrefs.getPrefs();
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String encPassword = prefs.getString("encpassword", "");

        // The stored encpassword is passed through AppUtils.encryptPassword before it is sent as
        // the private key. An empty one stays empty, and openAccountInfoStream then leaves the
        // field out.
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            encPassword = AppUtils
                    .encryptPassword(context.getApplicationContext(), encPassword);
        }
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {

            is = openAccountInfoStream(
                    "https://app.service.example/appjsp/AccountInfo.jsp",
                    username, password, encPassword, context);
            baos = new ByteArrayOutputStream();
            byte[] byteChunk = new byte[8192];
            int n;
            while ((n = is.read(byteChunk)) >= 0) {

                baos.write(byteChunk, 0, n);
            }

            byte[] buffer = baos.toByteArray();

            String strResponse = new String(buffer, "UTF-8");

            if (strResponse.trim().equals("")) {
                result = context.getResources().getString(R.string.ERROR_NO_RESPONSE);

            } else {
                ResponseParser parser = new ResponseParser(22, context);
                parser.parseXmlString(strResponse);
                String resultMessage = parser.getMessage();

                if (resultMessage.equalsIgnoreCase("SUCCESS")) {

                    ArrayList<Hashtable<String, String>> nodeList = parser
                            .getResults();

                    if (nodeList != null && nodeList.size() > 0) {

                        String totalQuota, usedQuota, filecount, playtype, end_date, accounttype, encryptionStatus, myPlan, accountPlan, dataCenter, syncDatacenter, webSockServer;

                        Hashtable<String, String> nodeMap = nodeList.get(0);

                        totalQuota = nodeMap.get("totalquota");
                        usedQuota = nodeMap.get("usedquota");
                        filecount = nodeMap.get("fcount");
                        playtype = nodeMap.get("playtype");
                        end_date = nodeMap.get("enddate");
                        accounttype = nodeMap.get("accounttype");
                        encryptionStatus = nodeMap.get("encstatus");
                        myPlan = nodeMap.get("planCode");
                        accountPlan = nodeMap.get("optionid");

                        // A missing data_center, sync_datacenter or websock_server key becomes an
                        // empty string. The non-empty checks below then skip the write and keep
                        // the stored value.
                        if (nodeMap.containsKey("data_center")) {

                            dataCenter = nodeMap.get("data_center");
                        } else {
                            dataCenter = "";
                        }
                        if (nodeMap.containsKey("sync_datacenter")) {

                            syncDatacenter = nodeMap.get("sync_datacenter");
                        } else {
                            syncDatacenter = "";
                        }
                        if (nodeMap.containsKey("websock_server")) {

                            webSockServer = nodeMap.get("websock_server");
                        } else {
                            webSockServer = "";
                        }

                        SharedPreferences prefs1 = AppPrefs.getPrefs();

                        SharedPreferences.Editor editor1 = prefs1.edit();

                        if (dataCenter != null && !dataCenter.isEmpty()) {
                            editor1.putString("evs_data_center",
                                    dataCenter);
                        }

                        if (syncDatacenter != null && !syncDatacenter.isEmpty()) {
                            editor1.putString("sync_data_center",
                                    syncDatacenter);
                        }

                        if (webSockServer != null && !webSockServer.isEmpty()) {
                            editor1.putString("webSocketServerName",
                                    webSockServer);
                        }
                        // apply changes the in-memory preferences at once and writes to disk
                        // later. This is why onQuotaTaskCompleted4 on the main thread already sees
                        // the new values.
                        editor1.apply();

                        // An encstatus of NOT CONFIGURED, in any case, wipes local data through
                        // deleteAllData. The method still goes on to store the quota fields and
                        // return SUCCESS.
                        if (encryptionStatus != null && encryptionStatus.equalsIgnoreCase("NOT CONFIGURED")) {

                            AppLogger.appendLog(context,
                                    "Utility.deleteAlldata() called from SettingsPreferenceFragment - > getAccQuota() :: ");
                            AppUtils.deleteAllData(context);

                        }

                        // The eight fields are written only as a group, keyed on totalquota. If
                        // totalquota is null none of them change. If totalquota is present but
                        // another field is null, putString with null removes that key.
                        if (totalQuota != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("totalquota", totalQuota);
                            editor.putString("usedquota", usedQuota);
                            editor.putString("filecount", filecount);
                            editor.putString("playtype", playtype);
                            editor.putString("enddate", end_date);
                            editor.putString("accounttype", accounttype);
                            editor.putString("typeofaccount", myPlan);
                            editor.putString("accountOptionID", accountPlan);
                            editor.apply();


                        } else {
                            context.getResources().getString(
                                    R.string.ERROR_NO_RESPONSE);
                        }
                        // Reads the static flag, so sync quotas are stored here only once
                        // onCreateView or AccountSyncTask has set it to yes.
                        if (syncEnabled.equalsIgnoreCase("yes")) {
                            String syncTotalQuota, syncUsedQuota;
                            syncTotalQuota = nodeMap.get("idrivesync_totalquota");
                            syncUsedQuota = nodeMap.get("idrivesync_usedQuota");


                            if (syncTotalQuota == null) {
                                context.getResources().getString(R.string.ERROR_NO_RESPONSE);

                            } else {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("synctotalquota", syncTotalQuota);
                                editor.putString("syncusedquota", syncUsedQuota);
                                editor.apply();
                            }
                        }

                    } else {
                        context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    }
                    result = "SUCCESS";

                } else if (resultMessage.contains("INVALID SERVER ADDRESS")) {
                    // Starts the resync with the sync-account credentials, not the main ones, and
                    // returns an empty result that matches no error branch in
                    // onQuotaTaskCompleted4.
                    resyncAccountInBackground(true, context);
                    result = "";
                } else {
                    result = parser.getErrorDesc();
                }

                // Every parsed reply other than SUCCESS, including INVALID SERVER ADDRESS, is sent
                // to the server error log, but only while a network is present.
                if (AppUtils.isNetworkConnected(context) && !resultMessage
                        .equalsIgnoreCase("SUCCESS")) {
                    AppUtils.logServerError(context,
                            "https://app.service.example/appjsp/AccountInfo.jsp",
                            "Error : " + strResponse, "true");

                }

            }
        } catch (ClientProtocolException ce) {
            // The client-protocol, IO and generic failures become localized texts or the
            // maintenance string. onQuotaTaskCompleted4 compares against those exact texts to
            // choose its message.
            result = context.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {

            result = String.valueOf(e.getMessage()).contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE"
                    : context.getResources().getString(
                    R.string.server_error_connection_msg);
        } catch (Exception e) {
            result = context
                    .getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The login version of fetchAccountQuota, called by LoginTask. It sends the same request and
     * parses the reply the same way. Unlike the static version, it writes the server names only
     * when totalquota is present, skips the encstatus check and accountOptionID, and copies the
     * account type into the accountType field. INVALID SERVER ADDRESS likewise starts a
     * sync-account resync and returns an empty string.
     */
    private String fetchLoginAccountInfo() {

        String result;
        SharedPreferences prefs = AppPrefs.getPrefs();
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String encPassword = prefs.getString("encpassword", "");

        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            encPassword = AppUtils.encryptPassword(appContext, encPassword);
        }
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = openAccountInfoStream(
                    "https://app.service.example/appjsp/AccountInfo.jsp",
                    username, password, encPassword, appContext);
            baos = new ByteArrayOutputStream();
            byte[] byteChunk = new byte[8192];
            int n;
            while ((n = is.read(byteChunk)) >= 0) {

                baos.write(byteChunk, 0, n);
            }

            byte[] buffer = baos.toByteArray();

            String strResponse = new String(buffer, "UTF-8");

            if (strResponse.trim().equals("")) {
                result = appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);

            } else {
                ResponseParser parser = new ResponseParser(22, appContext);
                parser.parseXmlString(strResponse);
                String resultMessage = parser.getMessage();

                if (resultMessage.equalsIgnoreCase("SUCCESS")) {

                    ArrayList<Hashtable<String, String>> nodeList = parser
                            .getResults();

                    if (nodeList != null && nodeList.size() > 0) {

                        String totalQuota, usedQuota, filecount, playtype, end_date, accounttype, myPlan, dataCenter, syncDatacenter, webSockServer;

                        Hashtable<String, String> nodeMap = nodeList.get(0);

                        totalQuota = nodeMap.get("totalquota");
                        usedQuota = nodeMap.get("usedquota");
                        filecount = nodeMap.get("fcount");
                        playtype = nodeMap.get("playtype");
                        end_date = nodeMap.get("enddate");
                        accounttype = nodeMap.get("accounttype");
                        myPlan = nodeMap.get("planCode");

                        if (nodeMap.containsKey("data_center")) {

                            dataCenter = nodeMap.get("data_center");
                        } else {
                            dataCenter = "";
                        }
                        if (nodeMap.containsKey("sync_datacenter")) {

                            syncDatacenter = nodeMap.get("sync_datacenter");
                        } else {
                            syncDatacenter = "";
                        }
                        if (nodeMap.containsKey("websock_server")) {

                            webSockServer = nodeMap.get("websock_server");
                        } else {
                            webSockServer = "";
                        }

                        if (totalQuota != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("totalquota", totalQuota);
                            editor.putString("usedquota", usedQuota);
                            editor.putString("filecount", filecount);
                            editor.putString("playtype", playtype);
                            editor.putString("enddate", end_date);
                            editor.putString("accounttype", accounttype);
                            editor.putString("typeofaccount", myPlan);

                            if (dataCenter != null && !dataCenter.isEmpty()) {
                                editor.putString("evs_data_center",
                                        dataCenter);
                            }

                            if (syncDatacenter != null && !syncDatacenter.isEmpty()) {
                                editor.putString("sync_data_center",
                                        syncDatacenter);
                            }

                            if (webSockServer != null && !webSockServer.isEmpty()) {
                                editor.putString("webSocketServerName",
                                        webSockServer);
                            }
                            // Written from the worker thread. The main thread later reads
                            // accountType in onPreferenceClick and in the completion callbacks.
                            accountType = accounttype;
                            editor.apply();


                        } else {
                            appContext.getResources().getString(
                                    R.string.ERROR_NO_RESPONSE);
                        }
                        if (syncEnabled.equalsIgnoreCase("yes")) {
                            String syncTotalQuota, syncUsedQuota;
                            syncTotalQuota = nodeMap.get("idrivesync_totalquota");
                            syncUsedQuota = nodeMap.get("idrivesync_usedQuota");


                            if (syncTotalQuota == null) {
                                appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);

                            } else {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("synctotalquota", syncTotalQuota);
                                editor.putString("syncusedquota", syncUsedQuota);
                                editor.apply();
                            }
                        }

                    } else {
                        appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    }
                    result = "SUCCESS";

                } else if (resultMessage.contains("INVALID SERVER ADDRESS")) {
                    resyncAccountInBackground(true, appContext);
                    result = "";
                } else {
                    result = parser.getErrorDesc();
                }

                // As in fetchAccountQuota, every reply that is not SUCCESS is sent to the server
                // error log while online.
                if ((AppUtils.isNetworkConnected(appContext)) && !resultMessage
                        .equalsIgnoreCase("SUCCESS")) {
                    AppUtils.logServerError(appContext,
                            "https://app.service.example/appjsp/AccountInfo.jsp",
                            "Error : " + strResponse, "true");

                }

            }
        } catch (ClientProtocolException ce) {
            result = appContext.getResources().getString(
                    R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {

            result = String.valueOf(e.getMessage()).contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE"
                    : appContext.getResources().getString(
                    R.string.server_error_connection_msg);
        } catch (Exception e) {
            result = appContext
                    .getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns the CATEGORY value of the first row marked as the current upload. It returns -1 when
     * there is no such row or the query throws. The cursor is closed in finally whenever the query
     * returned one.
     */
    private int getAutoCameraCategory() {
        int category = -1;
        Cursor uploadCategoriesCursor = null;
        try {
            String whereClause = UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = 1";
            uploadCategoriesCursor = appContext
                    .getContentResolver().query(
                            MyIDriveOnlineProvider.uploadCategoryTableUri,
                            null, whereClause, null, null);
            if (uploadCategoriesCursor != null
                    && uploadCategoriesCursor.getCount() > 0
                    && uploadCategoriesCursor.moveToFirst()) {
                category = uploadCategoriesCursor.getInt(uploadCategoriesCursor
                        .getColumnIndex(UploadColumns.CATEGORY));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (uploadCategoriesCursor != null)
                uploadCategoriesCursor.close();

        }
        return category;
    }

    /**
     * Returns the active network's type constant, or null when no network is active. The result is
     * boxed, so callers compare it with equals, as isWifiNetwork does, instead of unboxing it.
     */
    private Integer getActiveNetworkType(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null) {
            return activeNetworkInfo.getType();
        }

        return null;
    }

    /**
     * Starts a plain thread that asks HttpUtils.getServerAddress2 to find the server again, using
     * either the sync credentials or the main ones. Nothing waits for the thread, so callers
     * return at once and only a later request sees any change.
     */
    private static void resyncAccountInBackground(
            final boolean isSyncAccount,
            final Context context) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                String username;
                String password;

                SharedPreferences prefs = AppPrefs.getPrefs();

                if (isSyncAccount) {
                    username = prefs.getString("idrivesync_username", "");
                    password = prefs.getString("idrivesync_password", "");
                } else {
                    username = prefs.getString("username", "");
                    password = prefs.getString("password", "");
                }

                HttpUtils.getServerAddress2(username, password, context, isSyncAccount);
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    private static InputStream openAccountInfoStream(String url, String username, String password,
                                                     String pvtKey, Context context) throws IOException {
        if (pvtKey == null) {
            pvtKey = "";
        }
        try {
            String postData = "USERNAME=" + URLEncoder.encode(username, "UTF-8")
                    + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8");
            if (!pvtKey.equals("")) {
                postData = postData + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            try {
                // The same certificate failure mapping as in sendReceiptValidation, but the
                // localized text is read through the passed-in context, because this method is
                // static.
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(context) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();
            InputStream is = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            // Only a gzip Content-Encoding, compared ignoring case, wraps the stream. Any other
            // encoding, or none, returns the raw stream.
            return contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")
                    ? new GZIPInputStream(is) : is;
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String strMessage = e.getMessage();
            if (strMessage != null) {
                throw new IOException(strMessage);
            }
            throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }
    }

    /**
     * Called from AccountSyncTask after it stores the sync credentials. A new SyncQuotaTask is
     * created each time, and its completion goes to onSyncQuotaTaskCompleted2.
     */
    void startSyncAccountTask() {

        syncQuotaTask = new SyncQuotaTask(this);
        syncQuotaTask
                .executeOnExecutor(BackgroundTask.EXECUTOR);
    }

    /**
     * Builds the password-change form with NEW_PASSWORD, and the private key when present. The
     * socket factory is built from requireActivity, which throws IllegalStateException if the
     * fragment is detached. requestPasswordChange's generic catch then returns the ERROR_EXCEPTION
     * text.
     */
    private InputStream postPasswordChange(String url, String username, String password,
                                           String newPassword, String pvtKey) throws IOException {
        if (pvtKey == null) {
            pvtKey = "";
        }
        try {
            String postData = "USERNAME=" + URLEncoder.encode(username, "UTF-8")
                    + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8")
                    + "&NEW_PASSWORD=" + URLEncoder.encode(newPassword, "UTF-8");
            if (!pvtKey.equals("")) {
                postData = postData + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            try {
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(requireActivity().getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(appContext) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();
            // Reading the response code first makes the request finish before the input stream is
            // requested. An HTTP error status still makes the getInputStream call below throw.
            conn.getResponseCode();
            InputStream is = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            return contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")
                    ? new GZIPInputStream(is) : is;
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String strMessage = e.getMessage();
            if (strMessage != null) {
                throw new IOException(strMessage);
            }
            throw new IOException(appContext.getResources().getString(R.string.server_error_connection_msg));
        }
    }

    /**
     * Sends uid and pwd, rather than USERNAME and PASSWORD, to a URL the caller builds from the
     * stored sync server address. The empty-key rule and the gzip handling are the same as in the
     * other helpers.
     */
    private InputStream openSyncQuotaStream(String url, String username, String password,
                                            String pvtKey) throws IOException {
        try {
            if (pvtKey == null) {
                pvtKey = "";
            }
            String postData = "uid=" + URLEncoder.encode(username, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8");
            if (!pvtKey.equals("")) {
                postData = postData + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            try {
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(requireActivity().getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(appContext) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();
            InputStream is = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            return contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")
                    ? new GZIPInputStream(is) : is;
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String strMessage = e.getMessage();
            if (strMessage != null) {
                throw new IOException(strMessage);
            }
            throw new IOException(appContext.getResources().getString(R.string.server_error_connection_msg));
        }
    }

    /**
     * True only when a network is active and its type is TYPE_WIFI. With no active network the
     * result is false.
     */
    private boolean isWifiNetwork(Context context) {

        Integer networkType = getActiveNetworkType(context);

        return (networkType != null) ? networkType.equals(Integer.valueOf(ConnectivityManager.TYPE_WIFI)) : false;
    }

    // Failures are only printed; the caller gets a null stream in that case.
    private InputStream postSyncAccountCheck(String url, String username, String password,
                                             String pvtKey, String configType) {
        InputStream is = null;
        try {
            String postData = "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
            // The same TLS setup, headers and gzip handling as the other POST helpers, but the
            // form carries only the username and password.
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            try {
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(appContext.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(appContext) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();
            is = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
        } catch (ClientProtocolException e) {
            try {
                throw new ClientProtocolException(e.getMessage());
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
            }
        } catch (IOException e) {
            String strMessage = e.getMessage();
            try {
                if (strMessage != null) {
                    throw new IOException(strMessage);
                }
                throw new IOException(appContext.getResources().getString(R.string.server_error_connection_msg));
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return is;
    }

    /**
     * Posts the username, password and device ID. An IOException with a message is rethrown. One
     * without a message is not rethrown, and the method then returns its stream variable, which is
     * null unless it was already set.
     */
    private InputStream postDeviceRemoval(String url, String username, String password,
                                          String deviceId) throws IOException {
        InputStream is = null;
        try {
            String postData = "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&deviceId=" + URLEncoder.encode(deviceId, "UTF-8");
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            try {
                conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(appContext));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                throw new IOException(appContext.getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + AppUtils.getVersionName(appContext) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postData);
            wr.flush();
            wr.close();
            is = conn.getInputStream();
            String contentEncoding = conn.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String strMessage = e.getMessage();
            if (strMessage != null) {
                throw new IOException(strMessage);
            }
        }
        return is;
    }

    /**
     * Returns the raw response text, not a parsed status; AccountSyncTask parses it later.
     * Client-protocol and IO failures become the same texts used elsewhere, including the
     * maintenance string that AccountSyncTask checks first. Any other exception returns the
     * no-internet text.
     */
    private String fetchSyncAccountCheck() {
        SharedPreferences prefs = AppPrefs.getPrefs();
        String result = "";
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String encPassword = prefs.getString("encpassword", "");
        String configType = prefs.getString("configtype", "DEFAULT");
        prefs.getString("servername", "");
        // A stored encpassword is turned into the private key through AppUtils.encryptPassword. An
        // empty one is passed through unchanged.
        String pvtKey = encPassword != null && !encPassword.equalsIgnoreCase("")
                ? AppUtils.encryptPassword(appContext, encPassword) : encPassword;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = postSyncAccountCheck(
                    "https://app.service.example/appjsp/SyncAccountCheck.jsp",
                    username, password, pvtKey, configType);
            baos = new ByteArrayOutputStream();
            byte[] byteChunk = new byte[1024];
            int n;
            while ((n = is.read(byteChunk)) >= 0) {
                baos.write(byteChunk, 0, n);
            }
            result = new String(baos.toByteArray(), "UTF-8");
        } catch (ClientProtocolException ce) {
            result = appContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (NullPointerException e) {
            // no stream was returned; the result stays as it is
        } catch (IOException e) {
            result = String.valueOf(e.getMessage()).contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE"
                    : appContext.getResources().getString(R.string.server_error_connection_msg);
        } catch (Exception e) {
            result = AppUtils.getNoInternetMessage(appContext);
        } finally {
            try {
                is.close();
                baos.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Does its content-provider work on a new thread, so the preference click returns at once.
     * Enabling adds category 2 from module 2, not marked current, through UploadCategoriesHandler.
     * Disabling resets pending auto uploads when category 2 is the current upload category, and
     * otherwise deletes the category-2 rows.
     */
    private void updateAutoCameraCategory(boolean isCheckBoxSelected) {
        Thread thread;

        if (isCheckBoxSelected) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ContentValues cv = new ContentValues();
                    cv.put(UploadColumns.CATEGORY, 2);
                    cv.put(UploadColumns.UPLOAD_CATEGORY_COL_FROM_MODULE, 2);
                    cv.put(UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD, 0);

                    UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(appContext);
                    uploadCategoriesHandler.onAutoCameraVideosEnable(cv);
                }
            });

        } else {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    int autoCameraCategory = getAutoCameraCategory();
                    // getAutoCameraCategory returns -1 when there is no current upload, so that
                    // case takes the delete branch.
                    if (autoCameraCategory == 2)
                    {
                        resetUploadStatus(2);
                    }
                    else
                    {
                        removeAutoCameraCategory(2);
                    }

                }
            });

        }

        thread.start();
    }

    /**
     * Starts the selection screen for result from the host SettingsActivity with code 333.
     * onActivityResult answers that code by refreshing the backup summary. The host must be a
     * SettingsActivity for the cast to work.
     */
    public void openAutomaticBackupSelection() {
        Intent i = new Intent(appContext, AutomaticBackupSelectionActivity.class);

        ((SettingsActivity) requireActivity()).startActivityForResult(i, 333);
    }

    /**
     * Started through the fragment itself with request code 211, so the result comes to this
     * fragment's onActivityResult.
     */
    public void openBackupOnCharge() {
        Intent i = new Intent(appContext, BackupOnChargeSelectingActivity.class);
        startActivityForResult(i, 211);
    }

    /**
     * Scans the upload-category cursor for any row whose from-module value is 3 and stores the
     * answer in autoCameraCategoryFound. Every path, including a null or empty cursor, ends by
     * refreshing the backup summary. The loader is the one started in onCreateView with id 101
     * over the whole category table.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor cursor) {
        boolean isAutoCameraCategoryFound = false;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            autoCameraCategoryFound = false;
            do {
                if (cursor.getInt(cursor.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_FROM_MODULE)) == 3) {
                    isAutoCameraCategoryFound = true;
                    autoCameraCategoryFound = isAutoCameraCategoryFound;
                    updateBackupSummary();
                    return;
                }
            } while (cursor.moveToNext());
            updateBackupSummary();
            return;
        }
        autoCameraCategoryFound = isAutoCameraCategoryFound;
        updateBackupSummary();
    }

    /**
     * The main-thread end of LoginTask, reached from the promotion row for YMOBSW91, YMOB77R, YMOB
     * and YMOBUN accounts. On SUCCESS it either starts a purchase or shows the promotion again.
     * Credential, cancelled, blocked, not-configured and authentication errors wipe local data and
     * show a toast. The maintenance texts show a dialog, and INVALID SERVER ADDRESS starts a
     * resync with the main credentials.
     */
    public void onLoginTaskCompleted3() {
        dismissProgressDialog();
        String loginResult = null;


        if (loginTask != null) {
            loginResult = loginTask.getResult();
        }
        // The result is read before loginTask is cleared, so a second press on the row starts a
        // new task instead of reusing this one.
        setLoading(false);

        loginTask = null;
        if (loginResult != null && loginResult
                .equalsIgnoreCase("SUCCESS")) {
            SharedPreferences prefs = AppPrefs
                    .getPrefs();

            String accounttype = prefs.getString("accounttype", "");
            // Parsed as (non-empty and F) or isRenewalDue(). So a YMOBUN account within a week of
            // its end date also enters this branch, while a YMOBSW91 account that is not due gets
            // the paid-account toast.
            if (!accounttype.equals("") && accounttype
                    .equalsIgnoreCase("F") || isRenewalDue()) {


                AppUtils.resolveName(appContext, prefs
                        .getString("username", ""));
                // The purchase request goes through the Amazon in-app purchasing library only on
                // Amazon devices. On other devices this branch only resolves the name.
                if (Build.MANUFACTURER
                        .equalsIgnoreCase("Amazon")) {

                    PurchasingManager.initiatePurchaseRequest("idriveunltd");
                }
            } else {
                Toast.makeText(
                        appContext,
                        R.string.IDRIVE_MESSAGE_BILLING_NOT_SUPPORTED_FOR_PAID_ACCOUNT,
                        Toast.LENGTH_SHORT)
                        .show();
                setUpgradePromotionHidden(false);
            }
        } else if (loginResult != null && (loginResult.toLowerCase().contains("invalid username or password")
                || loginResult.equalsIgnoreCase("INVALID PASSWORD")
                || loginResult.equalsIgnoreCase("INVALID USER"))) {
            AppLogger.appendLog(appContext,
                    "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onLoginTaskCompleted() :: " + loginResult);
            AppUtils.deleteAllData(appContext);

            Toast.makeText(appContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
                    .show();

        } else if (loginResult != null && loginResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
            AppLogger.appendLog(appContext,
                    "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onLoginTaskCompleted() 1:: " + loginResult);
            AppUtils.deleteAllData(appContext);

            Toast.makeText(appContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

        } else if (loginResult != null && loginResult.contains("ACCOUNT IS BLOCKED")) {

            AppLogger.appendLog(appContext,
                    "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onLoginTaskCompleted() 2:: " + loginResult);
            AppUtils.deleteAllData(appContext);

            Toast.makeText(appContext, R.string.account_blocked, Toast.LENGTH_SHORT)
                    .show();

        } else if (loginResult != null && loginResult.indexOf("INVALID SERVER ADDRESS") != -1) {

            // Uses the main credentials, because the login fetch talks to the main account
            // service.
            resyncAccountInBackground(false, appContext);
        } else if (loginResult != null && loginResult.contains("ACCOUNT NOT YET CONFIGURED")) {
            AppLogger.appendLog(appContext,
                    "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onLoginTaskCompleted() 3:: " + loginResult);
            AppUtils.deleteAllData(appContext);

            Toast.makeText(appContext, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
        } else if (loginResult != null && loginResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            AppLogger.appendLog(appContext,
                    "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onLoginTaskCompleted() 4:: " + loginResult);
            AppUtils.deleteAllData(appContext);
            AppUtils.showToast2(appContext,
                    appContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

        } else if (loginResult != null && loginResult.contains("Your account is temporarily unavailable")) {

            AppUtils.showMessage2(
                    requireActivity(),
                    appContext,
                    appContext.getResources().getString(
                            R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (loginResult != null && loginResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {


            AppUtils
                    .showMessage(
                            requireActivity(),
                            appContext,
                            appContext
                                    .getResources()
                                    .getString(
                                            R.string.ERROR_ACCOUNT_MAINTENANCE));

        } else if (loginResult != null && loginResult
                .equalsIgnoreCase(getResources().getString(
                        R.string.server_error_connection_msg))) {

        } else if (loginResult != null && loginResult
                .equalsIgnoreCase(getResources().getString(
                        R.string.NO_INTERNET_CONNECTION))) {

            // This text is what LoginTask stores when the internet check fails, so an offline tap
            // ends in this dialog.
            AppUtils
                    .showMessage2(
                            requireActivity(),
                            appContext,
                            appContext
                                    .getResources()
                                    .getString(
                                            R.string.NO_INTERNET_CONNECTION));
        } else {
            // Any result not matched above, including null when no task was set, shows the
            // user-type error toast and puts the promotion row back.
            Toast.makeText(
                    appContext,
                    R.string.IDRIVE_MESSAGE_BILLING_ERROR_GETTING_USER_TYPE,
                    Toast.LENGTH_SHORT)
                    .show();
            setUpgradePromotionHidden(false);

        }
    }

    /**
     * Repaints the plan, quota and sync-quota summaries from defaultPrefs after AccountQuotaTask.
     * The result is read through the accountQuotaTask field, so that field must point at the task
     * that finished. Errors are handled as in onLoginTaskCompleted3, and any exception is printed
     * rather than thrown.
     */
    public void onQuotaTaskCompleted4() {
        try {


            String quotaResult = accountQuotaTask.getResult();

            if (quotaResult == null) {
                quotaResult = "";
            }
            if (quotaResult.equalsIgnoreCase("SUCCESS")) {
                String mainTotalQuota = defaultPrefs.getString("totalquota", "");
                String mainUsedQuota = defaultPrefs.getString("usedquota", "");
                String accounttype = defaultPrefs.getString("accounttype", "");
                String playtype = defaultPrefs.getString("playtype", "");
                String accountOptionID = defaultPrefs.getString("accountOptionID", "");
                String mainTotalText = AppUtils
                        .formatFileSize(mainTotalQuota);
                String mainUsedText = AppUtils
                        .formatSizeRounded(mainUsedQuota);

                setPreferenceSummary(planPref,
                        playtype, summaryColor);

                // YMOBUNLT, YMOBUN and S accounts show only the used amount. Otherwise, when the
                // accountType field is P or the option ID is 2021, used plus the out-of-used
                // suffix is shown. Other accounts get used, of, total and the suffix once both
                // formatted strings are non-empty, and the loading text until then.
                if (accounttype
                        .equalsIgnoreCase("YMOBUNLT")
                        || accounttype
                        .equalsIgnoreCase("YMOBUN")
                        || accounttype
                        .equalsIgnoreCase("S")) {

                    setPreferenceSummary(quotaPref,
                            mainUsedText, summaryColor);
                } else {
                    String quotaSummary;

                    if ((this.accountType.equalsIgnoreCase("P")) ||
                            (accountOptionID.equalsIgnoreCase("2021"))) {

                        quotaSummary = mainUsedText
                                + appContext.getResources().getString(
                                R.string.out_of_used);

                        setPreferenceSummary(quotaPref, quotaSummary,
                                summaryColor);

                    } else if (!(mainUsedText.isEmpty() || mainTotalText
                            .isEmpty())) {

                        quotaSummary = mainUsedText
                                + appContext.getResources().getString(R.string.of)
                                + mainTotalText
                                + appContext.getResources().getString(R.string.out_of_used);
                        setPreferenceSummary(quotaPref, quotaSummary,
                                summaryColor);


                    } else {

                        setPreferenceSummary(
                                quotaPref,
                                appContext
                                        .getResources().getString(R.string.MESG_LOADING),
                                summaryColor);
                    }
                }


                // The sync summary follows the same three-way rule as the main quota, using the
                // stored sync quotas.
                if (syncEnabled.equalsIgnoreCase("yes")) {

                    String syncTotal, syncUsed;


                    syncTotal = defaultPrefs.getString("synctotalquota", "");
                    syncUsed = defaultPrefs.getString("syncusedquota", "");

                    String syncTotalFormatted = AppUtils
                            .formatFileSize(syncTotal);
                    String syncUsedFormatted = AppUtils
                            .formatSizeRounded(syncUsed);
                    if (accounttype
                            .equalsIgnoreCase("YMOBUNLT")
                            || accounttype
                            .equalsIgnoreCase("YMOBUN")
                            || accounttype
                            .equalsIgnoreCase("S")) {
                        // onCreateView removes syncQuotaPref from mainCategory when sync is off.
                        // When sync becomes enabled later, the row is added back here before its
                        // summary is set.
                        if(mainCategory.findPreference(syncQuotaPref.getKey()) != null) {
                            setSummaryWithColor(syncQuotaPref,
                                    syncUsedFormatted,
                                    summaryColor);
                        }
                        else {
                            mainCategory.addPreference(syncQuotaPref);
                            setSummaryWithColor(syncQuotaPref,
                                    syncUsedFormatted,
                                    summaryColor);
                        }

                    } else {
                        String quotaSummary;

                        if ((this.accountType.equalsIgnoreCase("P")) ||
                                (accountOptionID.equalsIgnoreCase("2021"))) {
                            if(mainCategory.findPreference(syncQuotaPref.getKey()) != null) {
                                quotaSummary = syncUsedFormatted
                                        + appContext.getResources().getString(
                                        R.string.out_of_used);

                                setSummaryWithColor(syncQuotaPref, quotaSummary,
                                        summaryColor);
                            }
                            else {
                                mainCategory.addPreference(syncQuotaPref);
                                quotaSummary = syncUsedFormatted
                                        + appContext.getResources().getString(
                                        R.string.out_of_used);

                                setSummaryWithColor(syncQuotaPref, quotaSummary,
                                        summaryColor);
                            }

                        } else {
                            if(mainCategory.findPreference(syncQuotaPref.getKey()) != null) {

                                if ((syncUsedFormatted.isEmpty() || syncTotalFormatted
                                        .isEmpty())) {
                                    setPreferenceSummary(
                                            syncQuotaPref,
                                            appContext
                                                    .getResources().getString(R.string.MESG_LOADING),
                                            summaryColor);
                                } else {
                                    quotaSummary = syncUsedFormatted
                                            + appContext.getResources().getString(R.string.of)
                                            + syncTotalFormatted
                                            + appContext.getResources().getString(R.string.out_of_used);
                                    setSummaryWithColor(syncQuotaPref, quotaSummary,
                                            summaryColor);
                                }
                            }
                            else

                            {
                                mainCategory.addPreference(syncQuotaPref);
                                if ((syncUsedFormatted.isEmpty() || syncTotalFormatted
                                        .isEmpty())) {
                                    setPreferenceSummary(
                                            syncQuotaPref,
                                            appContext
                                                    .getResources().getString(R.string.MESG_LOADING),
                                            summaryColor);
                                } else {
                                    quotaSummary = syncUsedFormatted
                                            + appContext.getResources().getString(R.string.of)
                                            + syncTotalFormatted
                                            + appContext.getResources().getString(R.string.out_of_used);
                                    setSummaryWithColor(syncQuotaPref, quotaSummary,
                                            summaryColor);
                                }

                            }
                        }
                    }
                }
            } else if (quotaResult.toLowerCase().contains("invalid username or password") || quotaResult.equalsIgnoreCase("INVALID PASSWORD")
                    || quotaResult.equalsIgnoreCase("INVALID USER")) {
                AppLogger.appendLog(appContext,
                        "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onQuotaTaskCompleted() :: " + quotaResult);
                AppUtils.deleteAllData(appContext);

                Toast.makeText(appContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
                        .show();

            } else if (quotaResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
                AppLogger.appendLog(appContext,
                        "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onQuotaTaskCompleted() 1:: " + quotaResult);
                AppUtils.deleteAllData(appContext);

                Toast.makeText(appContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

            } else if (quotaResult.contains("ACCOUNT IS BLOCKED")) {

                AppLogger.appendLog(appContext,
                        "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onQuotaTaskCompleted() 2:: " + quotaResult);
                AppUtils.deleteAllData(appContext);

                Toast.makeText(appContext, R.string.account_blocked, Toast.LENGTH_SHORT)
                        .show();

            } else if (quotaResult.indexOf("INVALID SERVER ADDRESS") != -1) {

                // The quota fetch itself resyncs with the sync credentials and returns an empty
                // result, so this branch runs only when the INVALID SERVER ADDRESS text reaches
                // the result in some other way.
                resyncAccountInBackground(false, appContext);
            } else if (quotaResult.contains("ACCOUNT NOT YET CONFIGURED")) {
                AppLogger.appendLog(appContext,
                        "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onQuotaTaskCompleted() 3:: " + quotaResult);
                AppUtils.deleteAllData(appContext);

                Toast.makeText(appContext, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
            } else if (quotaResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                AppLogger.appendLog(appContext,
                        "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onQuotaTaskCompleted() 4:: " + quotaResult);
                AppUtils.deleteAllData(appContext);
                AppUtils.showToast2(appContext,
                        appContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if (quotaResult.contains("Your account is temporarily unavailable")) {
                AppUtils.showMessage2(
                        requireActivity(),
                        appContext,
                        appContext.getResources().getString(
                                R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (quotaResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils
                        .showMessage(
                                requireActivity(),
                                appContext,
                                appContext
                                        .getResources()
                                        .getString(
                                                R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else {
                quotaResult.equalsIgnoreCase(appContext.getResources().getString(
                        R.string.server_error_connection_msg));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The main-thread end of SyncQuotaTask. It reads the sync quotas that fetchSyncQuota stored
     * with commit and repaints the sync-quota row, adding the row back to mainCategory if it was
     * removed. Its error branches wipe local data or show messages as in the other callbacks, and
     * a resync here uses the sync credentials.
     */
    public void onSyncQuotaTaskCompleted2() {
        try {
            String quotaResult = syncQuotaTask.getResult();
            String syncTotal, syncUsed, accounttype;

            if (quotaResult != null && quotaResult
                    .equalsIgnoreCase("SUCCESS")) {

                syncTotal = defaultPrefs.getString("synctotalquota", "");
                syncUsed = defaultPrefs.getString("syncusedquota", "");

                accounttype = defaultPrefs.getString("accounttype", "");
                defaultPrefs.getString("playtype", "");
                String accountOptionID = defaultPrefs.getString("accountOptionID", "");
                String syncTotalFormatted = AppUtils.formatFileSize(syncTotal);
                String syncUsedFormatted = AppUtils.formatSizeRounded(syncUsed);
                // For YMOBUNLT, YMOBUN and S, the used-only text is set first. The P or 2021 check
                // and the total-based check below are a separate if, so they also run for these
                // account types.
                if (accounttype.equalsIgnoreCase("YMOBUNLT")
                        || accounttype
                        .equalsIgnoreCase("YMOBUN")
                        || accounttype
                        .equalsIgnoreCase("S")) {
                    if(mainCategory.findPreference(syncQuotaPref.getKey()) != null) {
                        setSummaryWithColor(syncQuotaPref,
                                syncUsedFormatted, summaryColor);
                    }
                    else {
                        mainCategory.addPreference(syncQuotaPref);
                        setSummaryWithColor(syncQuotaPref,
                                syncUsedFormatted, summaryColor);
                    }

                }
                String quotaSummary;

                if ((this.accountType.equalsIgnoreCase("P")) ||
                        (accountOptionID.equalsIgnoreCase("2021")))
                {
                    if(mainCategory.findPreference(syncQuotaPref.getKey()) != null) {
                        quotaSummary = syncUsedFormatted
                                + appContext.getResources().getString(
                                R.string.out_of_used);
                        setSummaryWithColor(syncQuotaPref, quotaSummary,
                                summaryColor);
                    }
                    else {
                        mainCategory.addPreference(syncQuotaPref);
                        quotaSummary = syncUsedFormatted
                                + appContext.getResources().getString(
                                R.string.out_of_used);
                        setSummaryWithColor(syncQuotaPref, quotaSummary,
                                summaryColor);
                    }

                } else {
                    if(mainCategory.findPreference(syncQuotaPref.getKey()) != null) {
                        if ((syncUsedFormatted.isEmpty() || syncTotalFormatted
                                .isEmpty())) {
                            setPreferenceSummary(
                                    syncQuotaPref,
                                    appContext
                                            .getResources().getString(R.string.MESG_LOADING),
                                    summaryColor);


                        } else {

                            quotaSummary = syncUsedFormatted
                                    + appContext.getResources().getString(R.string.of)
                                    + syncTotalFormatted
                                    + appContext.getResources().getString(R.string.out_of_used);
                            setSummaryWithColor(syncQuotaPref, quotaSummary,
                                    summaryColor);
                        }
                    }
                    else {
                        mainCategory.addPreference(syncQuotaPref);
                        if ((syncUsedFormatted.isEmpty() || syncTotalFormatted
                                .isEmpty())) {
                            setPreferenceSummary(
                                    syncQuotaPref,
                                    appContext
                                            .getResources().getString(R.string.MESG_LOADING),
                                    summaryColor);


                        } else {

                            quotaSummary = syncUsedFormatted
                                    + appContext.getResources().getString(R.string.of)
                                    + syncTotalFormatted
                                    + appContext.getResources().getString(R.string.out_of_used);
                            setSummaryWithColor(syncQuotaPref, quotaSummary,
                                    summaryColor);
                        }
                    }
                }
            } else if (quotaResult != null && quotaResult.toLowerCase().contains("invalid username or password") || quotaResult.equalsIgnoreCase("INVALID PASSWORD")
                    || quotaResult.equalsIgnoreCase("INVALID USER")) {
                AppLogger.appendLog(appContext,
                        "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onSyncQuotaTaskCompleted() :: " + quotaResult);
                AppUtils.deleteAllData(appContext);
                Toast.makeText(appContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
                        .show();

            } else if (quotaResult.indexOf("INVALID SERVER ADDRESS") != -1) {

                resyncAccountInBackground(true, appContext);
            } else if (quotaResult.contains("ACCOUNT NOT YET CONFIGURED")) {
                AppLogger.appendLog(appContext,
                        "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onSyncQuotaTaskCompleted() 1:: " + quotaResult);
                AppUtils.deleteAllData(appContext);

                Toast.makeText(appContext, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
            } else if (quotaResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                AppLogger.appendLog(appContext,
                        "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onSyncQuotaTaskCompleted() 2:: " + quotaResult);
                AppUtils.deleteAllData(appContext);
                AppUtils.showToast2(appContext,
                        appContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if (quotaResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
                AppLogger.appendLog(appContext,
                        "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onSyncQuotaTaskCompleted() 3:: " + quotaResult);
                AppUtils.deleteAllData(appContext);
                Toast.makeText(appContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

            } else if (quotaResult.contains("ACCOUNT IS BLOCKED")) {

                AppLogger.appendLog(appContext,
                        "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onSyncQuotaTaskCompleted() 4:: " + quotaResult);
                AppUtils.deleteAllData(appContext);

                Toast.makeText(appContext, R.string.account_blocked, Toast.LENGTH_SHORT)
                        .show();

            } else if (quotaResult.contains("Your account is temporarily unavailable")) {

                AppUtils.showMessage2(
                        requireActivity(),
                        appContext,
                        appContext.getResources().getString(
                                R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (quotaResult
                    .equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

                AppUtils
                        .showMessage(
                                requireActivity(),
                                appContext,
                                appContext
                                        .getResources()
                                        .getString(
                                                R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else {
                quotaResult.equalsIgnoreCase(appContext.getResources().getString(
                        R.string.server_error_connection_msg));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Wraps the text in a SpannableString coloured over its whole length. Concatenating with an
     * empty string turns a null summary into the text null instead of throwing. The preference
     * itself must not be null.
     */
    public void setPreferenceSummary(Preference preference, String summary,
                                     int colorcode) {

        SpannableString mSummary = new SpannableString("" + summary);
        mSummary.setSpan(new ForegroundColorSpan(colorcode), 0,
                mSummary.length(), 0);

        preference.setSummary(mSummary);

    }

    /**
     * Like setPreferenceSummary, but aimed at the date-format row and skipped while that row is
     * still null.
     */
    public void setDateFormatSummary(String summary,
                                     int colorcode) {

        SpannableString mSummary = new SpannableString("" + summary);
        mSummary.setSpan(new ForegroundColorSpan(colorcode), 0,
                mSummary.length(), 0);

        if(dateFormatPref !=null) {
            dateFormatPref.setSummary(mSummary);
        }

    }

    /**
     * The same as setDateFormatSummary, for the download-path row.
     */
    public void setDownloadPathSummary(String summary,
                                       int colorcode) {

        SpannableString mSummary = new SpannableString("" + summary);
        mSummary.setSpan(new ForegroundColorSpan(colorcode), 0,
                mSummary.length(), 0);

        if(downloadPathPref !=null) {
            downloadPathPref.setSummary(mSummary);
        }

    }

    void setSummaryWithColor(Preference preference, String addString,
                             int color) {
        SpannableString str = new SpannableString("" + addString);
        str.setSpan(new ForegroundColorSpan(color), 0,
                str.length(), 0);

        preference.setSummary(str);
    }

    /**
     * Colours the whole title. onCreateView uses primaryColor for rows that act when tapped and
     * secondaryColor for information rows.
     */
    void setTitleWithColor(Preference preference, String addString,
                           int color) {
        SpannableString str = new SpannableString("" + addString);
        str.setSpan(new ForegroundColorSpan(color), 0,
                str.length(), 0);
        preference.setTitle(str);
    }

    /**
     * Only YMOB and YMOBUN accounts with a non-empty enddate can be due. The date is parsed as
     * yyyy-MM-dd at local midnight. For example, an end date ten days away gives a threshold three
     * days away, so the result is false; five days away gives true, and a date already past gives
     * true. A date that cannot be parsed is printed and counts as not due.
     */
    public boolean isRenewalDue() {
        boolean isRenewalDue = false;
        // An English locale keeps the date parsing on ASCII digits whatever the device language
        // is.
        Locale locale = new Locale("en");
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
        SharedPreferences prefs = AppPrefs.getPrefs();
        String cdate = prefs.getString("enddate", "");
        String accountType = prefs.getString("accounttype", "");

        if ((accountType.equalsIgnoreCase("YMOB") || (accountType
                .equalsIgnoreCase("YMOBUN")))) {
            if (!(cdate.equals(""))) {
                try {
                    currentDate = new Date();
                    expiryDate = sdf.parse((cdate));
                    accountEndMillis = expiryDate.getTime();
                    // one week before the end date
                    renewalThreshold = accountEndMillis - 604800000L;
                    if (currentDate.getTime() >= renewalThreshold) {

                        isRenewalDue = true;
                    }
                } catch (ParseException e) {

                    e.printStackTrace();
                }

            }
        }

        return isRenewalDue;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Replaces any fragment tagged dialog with a new OtpDialogFragment in one transaction. The
     * source number is passed to the dialog unchanged. dismissProgressDialog later finds the
     * dialog by the same tag. Exceptions, such as a missing fragment manager, are ignored.
     */
    public void showProgressDialog(int source) {
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }

            upgradeDialog = new OtpDialogFragment(SettingsPreferenceFragment.this, source);
            upgradeDialog.show(ft, "dialog");
        } catch (Exception ex) {
        } finally {
            upgradeDialog = null;
        }
    }

    /**
     * Called once the user picks an email app from the share target. It rebuilds the device info
     * and sends the log email to that app's component.
     */
    @Override
    public void onTargetChosen(Intent data) {
        emailBody = getDeviceInfo3();
        sendLogEmail(emailBody, data.getComponent());
    }

    /**
     * pwd is the current password. The confirmation value, not newpwd, is the one sent as the new
     * password.
     */
    public void onPasswordChangeRequested(String pwd, String newpwd,
                                          String confirmnewpwd) {

        startChangePasswordTask(pwd, confirmnewpwd);
    }

    /**
     * Started through the fragment with request code 101, so the result comes to this fragment's
     * onActivityResult.
     */
    public void openScheduleBackup() {
        Intent i = new Intent(appContext, ScheduleBackupCategorySelectingActivity.class);
        startActivityForResult(i, 101);

    }

    /**
     * Opens the web desktop in a browser, using the token stored by the last successful
     * onTokenReceived.
     */
    @Override
    public void onConfirmed() {
        String url = "https://www.service.example/desktop/Auto?token=" + webToken;
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(url));
        startActivity(webIntent);
    }

    /**
     * Expects a reply of the form STATUS:value. For example, SUCCESS:abc stores abc and opens the
     * web desktop, and ERROR:ACCOUNT IS UNDER MAINTENANCE shows the maintenance dialog. An empty
     * value or the connection-error text shows nothing, and any other text is shown as is. A reply
     * with no colon only closes the upgrade dialog.
     */
    @Override
    public void onTokenReceived(String value) {
        String tokenResult;


        dismissUpgradeDialog();
        if (value.contains(":")) {
            // split breaks on every colon, so results[1] holds only the part up to the second
            // colon, if there is one.
            final String[] results = value.split(":");
            tokenResult = results[1];
            if (results[0].equalsIgnoreCase("SUCCESS")) {
                webToken = tokenResult;
                openWebDesktop(results[1]);
            } else if (tokenResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                AppUtils.showMessage(requireActivity(),
                        appContext,
                        getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            } else if (!tokenResult
                    .equalsIgnoreCase(appContext.getResources().getString(
                            R.string.server_error_connection_msg)) && !tokenResult
                    .equals("")) {
                AppUtils.showMessage2(
                        requireActivity(),
                        appContext,
                        tokenResult);

            }
        }
    }

    public void setLoading(boolean loading) {
    }

    /**
     * Matches the whole string against emailPattern, so any character outside the allowed set
     * makes it false.
     */
    public boolean isEmailValid(String email) {
        return emailPattern.matcher(email).matches();
    }

    /**
     * Finds the dialog by the tag showProgressDialog used. Exceptions, including a fragment under
     * that tag that is not a DialogFragment, are ignored.
     */
    public void dismissProgressDialog() {
        try {
            DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts LoginTask with the stored username and password. LoginTask shows progress dialog 1 in
     * its onPreExecute.
     */
    public void startLoginTask() {
        String[] params = new String[2];
        SharedPreferences prefs = AppPrefs.getPrefs();
        params[0] = prefs.getString("username", "");
        params[1] = prefs.getString("password", "");
        loginTask = new LoginTask(this);
        loginTask.executeOnExecutor(BackgroundTask.EXECUTOR, params);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Request 200 answers the request to make this app the default SMS app. A refusal shows a
     * snackbar hint; acceptance sets the summary to the revert text. Request 201 answers the
     * request to hand the role back, and on OK sets the summary to the make-default text. Both SMS
     * codes then clear two static foreground and back-press flags. Request 333 refreshes the
     * backup summary, and request 4000 with data either shows progress or sends the log email.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 200) {
            if (resultCode != Activity.RESULT_OK) {
                // requireView throws IllegalStateException if the fragment has no view when the
                // result arrives.
                Snackbar snackbar = Snackbar.make(requireView(),
                        appContext.getResources().getString(R.string.makeidrive_default_torestoresms),
                        Snackbar.LENGTH_LONG);

                TextView textView =
                        (TextView) snackbar.getView().findViewById(R.id.snackbar_text);

                // Three lines let the longer hint show in full instead of being cut at the
                // snackbar's default line limit.
                textView.setMaxLines(3);
                snackbar.show();
            } else {
                setPreferenceSummary(defaultSmsPref,
                        appContext.getResources().getString(R.string.revert_to_default), summaryColor);
            }
            IDriveApplication.isForeground = false;
            IDriveActivity.isBackPressed = false;

        } else if (requestCode == 201) {
            if (resultCode == Activity.RESULT_OK) {
                setPreferenceSummary(defaultSmsPref,
                        appContext.getResources().getString(R.string.makeidrive_default_torestoresms), summaryColor);
            }
            IDriveApplication.isForeground = false;
            IDriveActivity.isBackPressed = false;
        } else if (requestCode == 333) {
            updateBackupSummary();
        } else if (requestCode == 4000 && data != null)
        {
            if(upgradeInProgress && resultCode == 123)
            {
                showProgressDialog(1);
            }
            else {
                // data.getComponent() is the app chosen in ExportActivity, and emailBody was
                // filled in by sendReportProblem before it started.
                sendLogEmail(emailBody, data.getComponent());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs before onCreate and sets appContext, which onCreate needs to open the app's private
     * preferences.
     */
    @Override
    public void onAttach(
            Activity activity) {
        super.onAttach(activity);
        this.hostActivity = activity;
        appContext = activity.getApplicationContext();
    }

    /**
     * Sends the help, report-problem and upgrade row ids to their actions. Any other id is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_row_help:
                openHelp();
                break;

            case R.id.id_row_reportproblem:
                sendReportProblem();

                break;

            case R.id.id_row_upgrade_acct:

                startUpgradeFlow();

                break;
            default:
                break;
        }
    }

    /**
     * Opens the app-private preferences named by AppUtils and the shared AppPrefs store. It relies
     * on onAttach having already set appContext.
     */
    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext),
                Activity.MODE_PRIVATE);
        defaultPrefs = AppPrefs.getPrefs();

    }

    /**
     * Builds the screen in a fixed order. It inflates the XML and finds every row before any
     * summary is set. It reads the quota fields before they are reloaded, and reads the account
     * type and sync flag before deciding which rows stay. It wires all click listeners, then
     * starts the category loader. The view returned is the one from the superclass.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Created here, on the main thread, so payment messages from completeUpgrade's worker are
        // handled on the main thread.
        paymentHandler = new PaymentUpdateHandler(this);
        addPreferencesFromResource(R.xml.preferences);

        AppUtils.setStatusBarColor(hostActivity.getWindow(), ContextCompat.getColor(appContext, R.color.statusbar_color_backupall));
        mainCategory = (PreferenceCategory) findPreference("main");
        backupCategory = (PreferenceCategory) findPreference("backup");
        automaticBackupCategory = (PreferenceCategory) findPreference("automatic_backup");
        restoreCategory = (PreferenceCategory) findPreference("restore");
        main1Category = (PreferenceCategory) findPreference("main1");
        securityCategory = (PreferenceCategory) findPreference("Security");

        defaultPrefs = AppPrefs.getPrefs();
        prefs = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext),
                Activity.MODE_PRIVATE);

        usernamePref = findPreference("username");
        quotaPref = findPreference("Idrivequota");
        syncQuotaPref = findPreference("SyncQuota");
        planPref = findPreference("plan");
        upgradePromotionPref = findPreference("upgradePromotion");
        manageDevicePref = findPreference("managedevice");
        appVersionPref = findPreference("appversion");
        reportProblemPref = findPreference("reportproblem");
        batteryOptimizationPref = findPreference("batteryOptimization");
        helpPref = findPreference("help");
        privacyPolicyPref = findPreference("privacypolicy");
        rateUsPref = findPreference("rateus");
        downloadPathPref = findPreference("downloadpath");
        logoutPref = findPreference("logout");
        automaticBackupPref = findPreference("automaticbackup");
        defaultSmsPref = findPreference("defaultsms");
        cellularDataPref = (CheckBoxPreference) findPreference("cellular_data");
        autoCameraPref = (CheckBoxPreference) findPreference("autocamera_settings");
        changePasswordPref = findPreference("Change_pwd");
        passcodePref = (CheckBoxPreference) findPreference("passcode");
        peoplePref = findPreference("people");
        dateFormatPref = findPreference("dateformat");
        defaultPrefs.getString("dedup", "no");

        // peoplePref is taken out of the backup category, though its click listener is still set
        // further down.
        backupCategory.removePreference(peoplePref);

        // The plan label falls back to the accountType field, which is still its initial empty
        // value or whatever an earlier call left in it.
        String typeOfPlan = defaultPrefs.getString("playtype", accountType);
        String accountOptionID = defaultPrefs.getString("accountOptionID", "");
        if (!(typeOfPlan == null || typeOfPlan.equalsIgnoreCase(""))) {

            setPreferenceSummary(planPref, typeOfPlan, summaryColor);
        }

        passcodeSetting = defaultPrefs.getString("passcode", passcodeSetting);
        if (passcodeSetting
                .equalsIgnoreCase("y")) {
            passcodePref.setChecked(true);
        } else {
            passcodePref.setChecked(false);
        }

        String quotaSummary;

        // On a new instance totalQuota is still empty here, so the loading text is shown until
        // AccountQuotaTask repaints the row.
        if (totalQuota
                .equals("")) {

            setPreferenceSummary(quotaPref, appContext.getResources().getString(R.string.MESG_LOADING),
                    summaryColor);

        } else {

            totalQuotaText = AppUtils.formatByteSize(totalQuota);
            usedQuotaText = AppUtils.formatSizeRounded(usedQuota);
            quotaSummary = usedQuotaText
                    + appContext.getResources().getString(R.string.of)
                    + totalQuotaText
                    + appContext.getResources().getString(R.string.out_of_used);
            setPreferenceSummary(quotaPref, quotaSummary, summaryColor);
            if (!(typeOfPlan == null || typeOfPlan.equalsIgnoreCase(""))) {

                // Here the P check uses the plan label, while onQuotaTaskCompleted4 uses the
                // accountType field for the same check.
                if ((typeOfPlan.equalsIgnoreCase("P")) ||
                        (accountOptionID.equalsIgnoreCase("2021"))) {

                    quotaSummary = usedQuotaText
                            + appContext.getResources().getString(
                            R.string.out_of_used);

                    setPreferenceSummary(quotaPref, quotaSummary,
                            summaryColor);

                }
            }


        }
        if (syncTotalQuota
                .equals("")) {
            setPreferenceSummary(syncQuotaPref, appContext.getResources().getString(R.string.MESG_LOADING),
                    summaryColor);
        } else {

            syncTotalText = AppUtils.formatByteSize(syncTotalQuota);
            syncUsedText = AppUtils.formatSizeRounded(syncUsedQuota);

            quotaSummary = syncUsedText
                    + appContext.getResources().getString(R.string.of)
                    + syncTotalText
                    + appContext.getResources().getString(R.string.out_of_used);
            setPreferenceSummary(syncQuotaPref, quotaSummary, summaryColor);
            if (!(typeOfPlan == null || typeOfPlan.equalsIgnoreCase(""))) {

                if ((typeOfPlan.equalsIgnoreCase("P")) ||
                        (accountOptionID.equalsIgnoreCase("2021"))) {

                    quotaSummary = syncUsedText
                            + appContext.getResources().getString(
                            R.string.out_of_used);
                    setPreferenceSummary(syncQuotaPref, quotaSummary,
                            summaryColor);

                }
            }


        }

        // Loaded after the quota summaries are built, so the layout and visibility choices below
        // use the stored type.
        accountType = defaultPrefs.getString("accounttype", accountType);
        accountTypeCopy = defaultPrefs.getString("accounttype", accountTypeCopy);
        syncEnabled = defaultPrefs.getString("syncEnabled", "");

        // Chooses the promotion layout. YMOB hides the row; YMOBUN uses the renew layout; YMOBSW91
        // and YMOB77R use the discounted renew layout. The last two branches test accountTypeCopy,
        // and F gets the mini-plans layout with the row shown.
        if (accountType.equalsIgnoreCase("YMOB")) {
            setUpgradePromotionHidden(true);
        } else if (accountType.equalsIgnoreCase("YMOBUN")) {

            upgradePromotionPref
                    .setLayoutResource(R.layout.upgrade_promotion_renew);
        } else if (accountType.equalsIgnoreCase("YMOBSW91") || accountType.equalsIgnoreCase("YMOB77R")) {

            upgradePromotionPref
                    .setLayoutResource(R.layout.upgrade_promotion_75off_renew_settings);
        } else if (accountTypeCopy.equalsIgnoreCase("YMOB")) {
            setUpgradePromotionHidden(true);
        } else if (accountTypeCopy.equalsIgnoreCase("F")) {

            upgradePromotionPref
                    .setLayoutResource(R.layout.layout_mini_plans);
            setUpgradePromotionHidden(false);
        }
        // With sync off, the manage-devices and sync-quota rows are removed. onQuotaTaskCompleted4
        // and onSyncQuotaTaskCompleted2 add the sync-quota row back later if sync turns on.
        if (!syncEnabled.equalsIgnoreCase("YES")) {
            securityCategory.removePreference(manageDevicePref);
            mainCategory.removePreference(syncQuotaPref);
        }

        if (accountTypeCopy.equalsIgnoreCase("F")
                || accountTypeCopy.equalsIgnoreCase("YMOB")) {
            PreferenceCategory category = (PreferenceCategory) findPreference("main1");
        } else if (!accountTypeCopy.equalsIgnoreCase("S")
                && !accountTypeCopy.equalsIgnoreCase("YB")
                && !accountTypeCopy.equalsIgnoreCase("YMOBUN")) {
            PreferenceCategory category = (PreferenceCategory) findPreference("main");
        }

        appVersion = AppUtils.getVersionName(
                this.appContext);

        // These values become the starting point for the next onCreateView on this instance. The
        // ones read earlier in this method are the previous values.
        totalQuota = defaultPrefs.getString("totalquota", "");
        usedQuota = defaultPrefs.getString("usedquota", "");
        syncTotalQuota = defaultPrefs.getString("synctotalquota", "");
        syncUsedQuota = defaultPrefs.getString("syncusedquota", "");

        prefs.getBoolean("Autocameraupload", false);
        prefs.getString("UploadMethod", "");

        // The version name shown in the app-version row comes from the package manager, not from
        // AppUtils.getVersionName.
        PackageInfo pInfo;
        try {
            pInfo = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            pInfo = null;
        }
        appVersionName = pInfo.versionName;
        setTitleWithColor(usernamePref, this.getResources()
                .getString(R.string.singup_username_text_box), secondaryColor);
        setTitleWithColor(appVersionPref,
                this.getResources().getString(R.string.app_version_label),
                primaryColor);
        setTitleWithColor(quotaPref, this.getResources()
                .getString(R.string.acct_info_quota_used_label), secondaryColor);
        setTitleWithColor(reportProblemPref, this.getResources()
                .getString(R.string.report_problem), primaryColor);
        setTitleWithColor(helpPref, this.getResources().getString(
                R.string.help), primaryColor);
        setTitleWithColor(privacyPolicyPref, this.getResources().getString(
                R.string.privacy_policy), primaryColor);

        setTitleWithColor(rateUsPref,
                this.getResources().getString(R.string.rateus), primaryColor);

        setTitleWithColor(downloadPathPref, this.getResources().getString(
                R.string.restore_location), primaryColor);

        setTitleWithColor(logoutPref, this.getResources()
                .getString(R.string.logout), primaryColor);

        setTitleWithColor(changePasswordPref, this.getResources().getString(
                R.string.changepassword), primaryColor);

        setTitleWithColor(cellularDataPref, this.getResources().getString(
                R.string.cellular_data), primaryColor);

        setTitleWithColor(autoCameraPref, this.getResources().getString(
                R.string.include_video), primaryColor);

        setTitleWithColor(syncQuotaPref, this.getResources()
                .getString(R.string.sync_quota), secondaryColor);

        setTitleWithColor(passcodePref, this.getResources().getString(
                R.string.passcode_lock), primaryColor);
        setTitleWithColor(manageDevicePref, this.getResources().getString(
                R.string.manage_devices), primaryColor);
        setTitleWithColor(upgradePromotionPref, this.getResources().getString(
                R.string.get_50GB_for_0_99dollar), primaryColor);

        setTitleWithColor(planPref, this.getResources().getString(
                R.string.plan), primaryColor);

        setTitleWithColor(passcodePref, this.getResources().getString(
                R.string.passcode_lock), primaryColor);

        setTitleWithColor(manageDevicePref, this.getResources().getString(
                R.string.manage_devices), primaryColor);

        setTitleWithColor(defaultSmsPref, this.getResources().getString(
                R.string.sms_settings), primaryColor);

        setTitleWithColor(batteryOptimizationPref, this.getResources().getString(
                R.string.battery_optimization_header), primaryColor);


        setPreferenceSummary(batteryOptimizationPref, this.getResources().getString(R.string.battery_optimization_content), summaryColor);
        setPreferenceSummary(usernamePref,
                defaultPrefs.getString("username", ""), summaryColor);
        setPreferenceSummary(appVersionPref, appVersionName, summaryColor);

        setTitleWithColor(automaticBackupPref, this.getResources().getString(
                R.string.backup_settings), primaryColor);

        setTitleWithColor(peoplePref, this.getResources().getString(
                R.string.people_txt), primaryColor);


        setTitleWithColor(dateFormatPref, this.getResources().getString(
                R.string.date_format), primaryColor);

        SharedPreferences sharedPreferences = appContext.getSharedPreferences(
                AppUtils.getPrefsName(this.appContext), Activity.MODE_PRIVATE);
        String downloadpath = sharedPreferences.getString("downloadpath", null);
        uploadQuality = sharedPreferences.getString("uploadquality", null);

        // DateFormat defaults to MM/DD/YYYY. DD/MM/YYYY or null show date_first, MM/DD/YYYY shows
        // month_first and YYYY/MM/DD shows year_first. Any other value leaves the summary as the
        // XML set it.
        dateFormat = sharedPreferences.getString("DateFormat", "MM/DD/YYYY");
        if (!(dateFormat == null || dateFormat.equalsIgnoreCase("DD/MM/YYYY"))) {

            if (dateFormat.equalsIgnoreCase("MM/DD/YYYY")) {

                setPreferenceSummary(dateFormatPref, appContext.getResources().getString(R.string.month_first),
                        summaryColor);

            } else if (dateFormat.equalsIgnoreCase("YYYY/MM/DD")) {

                setPreferenceSummary(dateFormatPref, appContext.getResources().getString(R.string.year_first),
                        summaryColor);

            }
        } else {

            setPreferenceSummary(dateFormatPref, appContext.getResources().getString(R.string.date_first),
                    summaryColor);
        }

        batteryCheckCount = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext), Activity.MODE_PRIVATE)
                .getInt("battercheckpref", batteryCheckCount);


        // The download-path summary depends on intextmemory only when a downloadpath is stored:
        // int shows internal memory and ext shows external memory. Anything else, or no stored
        // path, shows the choose-location text.
        if (downloadpath != null) {

            String localpathselection;
            localpathselection = sharedPreferences.getString("intextmemory", "0");

            if (localpathselection
                    .equalsIgnoreCase("int")) {

                setPreferenceSummary(downloadPathPref, this.getResources()
                                .getString(R.string.INTERNAL_MEMORY_SELECTED),
                        summaryColor);
            } else if (localpathselection
                    .equalsIgnoreCase("ext")) {

                setPreferenceSummary(downloadPathPref, this.getResources()
                                .getString(R.string.EXTERNAL_MEMORY_SELECTED),
                        summaryColor);
            } else {

                setPreferenceSummary(downloadPathPref, this.getResources()
                                .getString(R.string.select_location_for_download),
                        summaryColor);
            }
        } else {

            setPreferenceSummary(downloadPathPref, this.getResources()
                            .getString(R.string.select_location_for_download),
                    summaryColor);
        }
        // The battery-optimization row is kept only on API 31 and above and removed on older
        // versions.
        if (Build.VERSION.SDK_INT >= 31) {
            main1Category.addPreference(batteryOptimizationPref);
        } else {
            main1Category.removePreference(batteryOptimizationPref);
        }

        // Every row sends its clicks to onPreferenceClick, which dispatches on the row key.
        appVersionPref.setOnPreferenceClickListener(this);
        helpPref.setOnPreferenceClickListener(this);
        privacyPolicyPref.setOnPreferenceClickListener(this);
        reportProblemPref.setOnPreferenceClickListener(this);
        rateUsPref.setOnPreferenceClickListener(this);
        upgradePromotionPref.setOnPreferenceClickListener(this);
        downloadPathPref.setOnPreferenceClickListener(this);
        logoutPref.setOnPreferenceClickListener(this);
        changePasswordPref.setOnPreferenceClickListener(this);
        cellularDataPref.setOnPreferenceClickListener(this);
        autoCameraPref.setOnPreferenceClickListener(this);
        passcodePref.setOnPreferenceClickListener(this);
        manageDevicePref.setOnPreferenceClickListener(this);
        defaultSmsPref.setOnPreferenceClickListener(this);
        batteryOptimizationPref.setOnPreferenceClickListener(this);
        automaticBackupPref.setOnPreferenceClickListener(this);
        peoplePref.setOnPreferenceClickListener(this);
        dateFormatPref.setOnPreferenceClickListener(this);


        boolean isSsoSignIn = defaultPrefs.getBoolean("isssosignin", false);
        // A pwdEditFlag of N, or a single sign-on login, removes the change-password row. The
        // social-network check further down can remove it as well.
        if (defaultPrefs.getString("pwdEditFlag", "Y").equalsIgnoreCase("N") || isSsoSignIn) {

            mainCategory.removePreference(changePasswordPref);
        }

        // On devices without SMS support the cellular-data row is taken out of the main category.
        if (!AppUtils.hasSmsSupport((appContext))) {
            CheckBoxPreference cellularDataPreference = (CheckBoxPreference) findPreference("cellular_data");
            PreferenceCategory main = (PreferenceCategory) findPreference("main");
            main.removePreference(cellularDataPreference);
        }

        updateUploadMethodCheckbox();
        uploadVideoSetting = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext), Activity.MODE_PRIVATE)
                .getString("UploadVideo", "");

        if (uploadVideoSetting
                .equalsIgnoreCase("enable")) {
            autoCameraPref.setChecked(true);
        } else {
            autoCameraPref.setChecked(false);
        }

        // F accounts on Amazon devices register the purchase observer. Every other type shows the
        // promotion row only while isRenewalDue is true.
        if (!accountType.equals("") && accountType.equalsIgnoreCase("F")) {

            if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {

                PurchasingManager
                        .registerObserver(new AmazonPurchaseObserver(
                                this.appContext));
            }

        } else {

            setUpgradePromotionHidden(!isRenewalDue());

        }

        socialNetworkSignIn = defaultPrefs
                .getBoolean("socialNetwork", socialNetworkSignIn);


        if (socialNetworkSignIn)
        {
            mainCategory.removePreference(changePasswordPref);
        }

        // Loader id 101 leads to onCreateLoader, and its cursor arrives in onLoadFinished, which
        // updates the backup summary.
        getLoaderManager().initLoader(101, null, this);


        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Cancels the quota and token tasks and clears the token listener, so their results do not
     * reach a destroyed fragment. super.onDestroy runs in finally even if cancelling throws.
     */
    @Override
    public void onDestroy() {
        try {
            if (accountQuotaTask != null) {
                accountQuotaTask.cancel(true);
                accountQuotaTask = null;
            }
            if (upgradeTask != null) {
                upgradeTask.cancel(true);
                upgradeTask.setListener(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Reloads accountType from the stored preferences first, then dispatches on the row key,
     * ignoring case. Every path that returns a value returns true, which marks the click as
     * handled. The default-SMS branch rethrows any failure as a RuntimeException.
     */
    @Override
    @SuppressLint("NewApi")
    public boolean onPreferenceClick(final Preference preference) {

        accountType = defaultPrefs.getString("accounttype", accountType);
        String pref_key = preference.getKey();
        if (pref_key.equalsIgnoreCase("reportproblem")) {

            Intent reportIntent = new Intent(appContext,
                    FeedBackActivity.class);


            requireActivity().
                    startActivity(reportIntent);

        } else if (pref_key.equalsIgnoreCase("rateus")) {
            openMarketRating();

        } else if (pref_key.equalsIgnoreCase("freespace")) {
            Intent intent = new Intent(appContext,
                    FreeSpaceDetailsActivity.class);

            startActivity(intent);

        } else if (pref_key.equalsIgnoreCase("referfriends")) {
            Intent intent = new Intent(appContext,
                    ReferFriends.class);
            startActivity(intent);
        } else if (pref_key.equalsIgnoreCase("downloadpath")) {

            openDownloadPathPicker();
        } else if (pref_key.equalsIgnoreCase("help")) {
            openHelp();
        } else if (pref_key.equalsIgnoreCase("privacypolicy")) {
            AppUtils.openPrivacyPolicy(appContext);
        } else if (pref_key.equalsIgnoreCase("logout")) {
            logoutAndReset();

        } else if (pref_key.equalsIgnoreCase("schedulebackup")) {


            openScheduleBackup();
        } else if (pref_key.equalsIgnoreCase("Change_pwd")) {
            // Only the offline case does anything here: it shows a toast. Online, this branch does
            // nothing further.
            if (!AppUtils.isNetworkConnected(appContext)) {
                Toast.makeText(
                        appContext,
                        AppUtils.getNoInternetMessage(appContext),
                        Toast.LENGTH_SHORT).show();
            }

        } else if (pref_key.equalsIgnoreCase("upgradePromotion")) {

            // Online, YMOBSW91, YMOB77R, YMOB and YMOBUN accounts start LoginTask. Other non-F
            // types do nothing. F accounts start the upgrade flow. Offline, the code falls through
            // to the no-internet dialog below.
            if (AppUtils.isNetworkConnected(appContext)) {

                if ((accountType.equalsIgnoreCase("YMOBSW91")) ||
                        (accountType.equalsIgnoreCase("YMOB77R")) || (accountType.equalsIgnoreCase("YMOB")) || (accountType.equalsIgnoreCase("YMOBUN"))) {
                    startLoginTask();
                    return true;
                }
                if (!accountType.equalsIgnoreCase("F")) {
                    return true;
                }
                if (AppUtils.isNetworkConnected(appContext)) {
                    startUpgradeFlow();
                    return true;
                }
            }
            AppUtils.showMessage2(requireActivity(),
                    appContext,
                    AppUtils.getNoInternetMessage(appContext));
        } else if (pref_key.equalsIgnoreCase("upgrade_account")) {


            if (AppUtils.isNetworkConnected(appContext)) {
                startUpgradeFlow();
            } else {
                AppUtils.showMessage2(
                        requireActivity(),
                        appContext,
                        AppUtils.getNoInternetMessage(appContext));
            }
        } else if (pref_key.equalsIgnoreCase("cellular_data")) {

            SharedPreferences pref = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext), Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();


            // By the time this listener runs the checkbox has already toggled, so isChecked is the
            // new state. That state is written as wifi+data or wifi.
            if (cellularDataPref.isChecked()) {

                cellularDataPref.setChecked(true);
                editor.putString("UploadMethod", "wifi+data");
                editor.apply();
                AppLogger.appendLog(appContext, logTag + " Upload method = wifi+data ");
            } else {

                cellularDataPref.setChecked(false);
                editor.putString("UploadMethod", "wifi");
                editor.apply();
                AppLogger.appendLog(appContext, logTag + " Upload method = wifi ");
            }
            // Resume pending uploads in the background when cellular data is allowed
            if (cellularDataPref.isChecked()) {
                // Only when data is now allowed, a thread checks for records with code 4. If there
                // are any, it runs uploadUnprocessedCategoriesWhenNoInternet either off Wi-Fi with
                // data allowed or on Wi-Fi. Off Wi-Fi without data allowed, it returns without
                // uploading.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.hasRecordsWithCode4(appContext)) {
                            UploadCategoriesHandler uploadCategoriesHandler;
                            if (!isWifiNetwork(appContext) && isUploadOverData(appContext)) {
                                uploadCategoriesHandler = new UploadCategoriesHandler(appContext);
                            } else {
                                if (!isWifiNetwork(appContext)) {
                                    return;
                                }
                                uploadCategoriesHandler = new UploadCategoriesHandler(appContext);
                            }
                            uploadCategoriesHandler.uploadUnprocessedCategoriesWhenNoInternet();
                        }
                    }
                });

                thread.start();
            }


        } else if (pref_key.equalsIgnoreCase("autocamera_settings")) {

            SharedPreferences pref = appContext.getSharedPreferences(AppUtils.getPrefsName(appContext), Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            // UploadVideo is written with commit, so it is on disk before the category thread
            // starts. The categories change only when Autocameraupload is already true.
            if (autoCameraPref.isChecked()) {
                autoCameraPref.setChecked(true);
                editor.putString("UploadVideo", "enable");
                editor.commit();
                boolean isAutoCameraCategoryAdded = pref.getBoolean("Autocameraupload", false);
                if (isAutoCameraCategoryAdded) {
                    updateAutoCameraCategory(true);
                }

            } else {
                autoCameraPref.setChecked(false);
                editor.putString("UploadVideo", "disable");
                editor.commit();
                boolean isAutoCameraCategoryAdded = pref.getBoolean("Autocameraupload", false);
                if (isAutoCameraCategoryAdded) {
                    updateAutoCameraCategory(false);
                }
            }
        } else if (pref_key.equalsIgnoreCase("backup_on_charge")) {

            if (AppUtils.isNetworkConnected(appContext)) {

                openBackupOnCharge();

            } else {

                AppLogger.appendLog(appContext, logTag + " :No Internet connection");


                AppUtils.showMessage2(
                        requireActivity(),
                        appContext,
                        AppUtils.getNoInternetMessage(appContext));

            }

        } else if (pref_key.equalsIgnoreCase("automaticbackup")) {

            openAutomaticBackupSelection();

        } else if (pref_key.equalsIgnoreCase("managedevice")) {
            openManageDevices();
        } else if (pref_key.equalsIgnoreCase("passcode")) {

            // Puts the checkbox back to the stored passcode setting before opening the passcode
            // screen. The box only changes when onResume reads the stored value again.
            if (passcodeSetting
                    .equalsIgnoreCase("y")) {
                passcodePref.setChecked(true);
            } else {
                passcodePref.setChecked(false);
            }
            openPasscodeScreen();
        } else if(pref_key.equalsIgnoreCase("defaultsms")){

            String defaultApp;
            try {


                // When another app holds the SMS role, its package is saved in a separate
                // preferences file so the role can be handed back later. The SMS receiver is
                // enabled, and the role is requested with code 200.
                defaultApp = Telephony.Sms.getDefaultSmsPackage(appContext);
                SharedPreferences smsdefault = appContext.getSharedPreferences("IDrivePrefFileNeverdelete", Activity.MODE_PRIVATE);
                String ourPackage = appContext.getPackageName();

                if(defaultApp != null && !defaultApp.equals(ourPackage)) {
                    String defApp = defaultApp;
                    SharedPreferences.Editor editor = smsdefault.edit();
                    editor.putString("defaultmessagingapp", defApp);
                    editor.apply();

                    AppUtils.enableSmsReceiver(appContext);

                    // From Android Q the role is requested through RoleManager and the fragment,
                    // so the result comes to this fragment. Older versions use
                    // ACTION_CHANGE_DEFAULT through the activity, so the result goes to the
                    // activity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        RoleManager roleManager = appContext.getSystemService(RoleManager.class);
                        if (roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                            startActivityForResult(intent, 200);
                        }
                    } else {

                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ourPackage);
                        requireActivity().startActivityForResult(intent, 200);
                    }

                }else {
                    // When this app is already the default or no default exists, the saved
                    // previous package is read back, with the current default as fallback, and the
                    // change is requested with code 201.
                    String defApp;

                    defApp = smsdefault
                            .getString(
                                    "defaultmessagingapp", defaultApp);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        RoleManager roleManager = appContext.getSystemService(RoleManager.class);
                        if (roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
                            startActivityForResult(intent, 201);
                        }
                    } else {

                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defApp);

                        requireActivity().startActivityForResult(intent, 201);
                    }
                }



            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }else if (pref_key.equalsIgnoreCase("people")) {

        }
        else if (pref_key.equalsIgnoreCase("batteryOptimization")) {
            openBatterySettings();

        }

        return true;
    }

    /**
     * Runs on every return to the screen. It removes the download-path and SMS rows and the whole
     * restore category. Online, it starts a new quota task and, while sync is not enabled, a
     * sync-account check; offline, it shows a message. Finally it reloads the passcode checkbox
     * from storage.
     */
    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        try {
            StorageUtils.refresh();
            if (StorageUtils.getState().equalsIgnoreCase(
                    Environment.MEDIA_MOUNTED)) {
                StorageUtils.getRootDirectory().getAbsolutePath();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Both rows leave the restore category before the category itself is removed from the
        // screen. Failures in that second step are printed and do not stop the method.
        restoreCategory.removePreference(downloadPathPref);
        restoreCategory.removePreference(defaultSmsPref);


        try {
            PreferenceGroup fatherPreference = (PreferenceScreen) findPreference("preferencescreen");
            PreferenceCategory parentCategory = (PreferenceCategory) findPreference("restore");
            if (parentCategory != null) {
                fatherPreference.removePreference(parentCategory);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (AppUtils.isNetworkConnected(appContext)) {
            accountQuotaTask = new AccountQuotaTask(SettingsPreferenceFragment.this);
            accountQuotaTask.executeOnExecutor(BackgroundTask.EXECUTOR);

            // The sync check runs only while sync is off. Once AccountSyncTask sets syncEnabled to
            // YES, later resumes skip it.
            if (!(syncEnabled.equalsIgnoreCase("yes"))) {
                new AccountSyncTask(appContext).executeOnExecutor(BackgroundTask.EXECUTOR);
            }
        } else {

            AppUtils.showMessage2(requireActivity(), appContext,
                    AppUtils.getNoInternetMessage(appContext));
        }

        passcodeSetting = defaultPrefs.getString("passcode", passcodeSetting);
        if (passcodeSetting
                .equalsIgnoreCase("y")) {
            passcodePref.setChecked(true);
        } else {
            passcodePref.setChecked(false);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs on SyncQuotaTask's worker thread. It posts the sync credentials to the getAccountQuota
     * path on the stored sync server address. It returns SUCCESS, even when the reply has no rows,
     * after storing the sync quotas and file count with commit. On INVALID SERVER ADDRESS it
     * starts a resync and returns null. Otherwise it returns the parser's error description or a
     * localized failure text.
     */
    public String fetchSyncQuota() {
        String result = "SUCCESS";
        SharedPreferences prefs = AppPrefs.getPrefs();
        String username = prefs.getString("idrivesync_username", "");
        String password = prefs.getString("idrivesync_password", "");
        String serverAddress = prefs.getString("idrive_sync_server_address", "");
        String encPassword = prefs.getString("encpassword", "");
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            encPassword = AppUtils.encryptPassword(appContext, encPassword);
        }
        String url = "https://" + serverAddress + "/evs/getAccountQuota";
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = openSyncQuotaStream(url, username, password, encPassword);
            baos = new ByteArrayOutputStream();
            byte[] byteChunk = new byte[8192];
            int n;
            while ((n = is.read(byteChunk)) >= 0) {
                baos.write(byteChunk, 0, n);
            }

            String strResponse = new String(baos.toByteArray(), "UTF-8");
            if (strResponse.trim().equals("")) {
                result = appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                // A different parser mode is used from the account-info fetches. The quota keys
                // read from its rows are totalquota, usedquota and filecount.
                ResponseParser parser = new ResponseParser(8, appContext);
                parser.parseXmlString(strResponse);
                String resultMessage = parser.getMessage();
                if (resultMessage.equalsIgnoreCase("SUCCESS")) {
                    ArrayList<Hashtable<String, String>> nodeList = parser.getResults();
                    if (nodeList != null && nodeList.size() > 0) {
                        Hashtable<String, String> nodeMap = nodeList.get(0);
                        String syncTotal = nodeMap.get("totalquota");
                        String syncUsed = nodeMap.get("usedquota");
                        String syncFileCount = nodeMap.get("filecount");
                        if (syncTotal != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("synctotalquota", syncTotal);
                            editor.putString("syncusedquota", syncUsed);
                            editor.putString("syncfilecount", syncFileCount);
                            editor.commit();
                        } else {
                            appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                        }
                    } else {
                        appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                    }
                } else if (resultMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
                    resyncAccountInBackground(false, appContext);
                    result = null;
                } else {
                    result = parser.getErrorDesc();
                }
            }
        } catch (ClientProtocolException ce) {
            result = appContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {
            result = String.valueOf(e.getMessage()).contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE"
                    : appContext.getResources().getString(R.string.server_error_connection_msg);
        } catch (Exception e) {
            result = AppUtils.getNoInternetMessage(appContext);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Opens the web desktop through the host activity with request code 0, which onActivityResult
     * does not handle.
     */
    void openWebDesktop(String token) {
        String url = "https://www.service.example/desktop/Auto?token=" + token;
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(url));
        requireActivity().startActivityForResult(webIntent, 0);
    }

    /**
     * Queries every row and every column of the upload-category table. onLoadFinished scans the
     * result.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(
                appContext,
                MyIDriveOnlineProvider.uploadCategoryTableUri,
                null, null, null, null);
    }

    /**
     * true removes the upgrade-promotion row from the main category when findPreference still
     * finds it. false looks the row up inside the main category and adds it back when found.
     */
    public void setUpgradePromotionHidden(boolean showHidePref) {
        getPreferenceScreen();

        if (showHidePref) {

            PreferenceGroup main = (PreferenceCategory) findPreference("main");
            Preference upgradePreference = findPreference("upgradePromotion");
            if (upgradePreference != null) {
                main.removePreference(upgradePreference);
            }
        } else {
            PreferenceGroup main = (PreferenceCategory) findPreference("main");
            Preference upgradePreference = main.findPreference("upgradePromotion");
            if (upgradePreference != null) {
                main.addPreference(upgradePreference);
            }
        }
    }

    /**
     * SINGLE_TOP reuses the passcode screen when it is already on top, instead of stacking a
     * second copy. The host must be a SettingsActivity.
     */
    void openPasscodeScreen() {
        Intent i = new Intent(appContext, PasscodeScreenActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ((SettingsActivity) requireActivity())
                .startActivity(i);
    }

    /**
     * Shows the confirm dialog first, then starts GetTokenTask with the upgrade purpose.
     * onTokenReceived closes the dialog and opens the web desktop with the token it gets.
     */
    void startUpgradeFlow() {


        showUpgradeDialog(0);
        upgradeTask = new GetTokenTask(appContext, this);
        upgradeTask.executeOnExecutor(BackgroundTask.EXECUTOR,
                "upgrade");

    }

    /**
     * Runs logout on a new thread. It signals 0 so the main thread shows a progress dialog, calls
     * the device-removal endpoint, deletes all local data, signals 1, and finishes the host
     * activity.
     */
    public void logOutFromApp4() {

        Runnable logoutThread = new Runnable() {

            @Override
            public void run() {

                AppLogger.appendLog(appContext, "Logging out....");
                Message msg1 = new Message();
                msg1.obj = 0;
                logoutHandler.sendMessage(msg1);

                logOutFromApp();

                AppLogger.appendLog(appContext,
                        "Utility.deleteAlldata() called from SettingsPreferenceFragment - > logOutFromApp() :: ");
                AppUtils.deleteAllData(appContext);


                Message msg2 = new Message();
                msg2.obj = 1;
                logoutHandler.sendMessage(msg2);

                // isAdded is checked first, because requireActivity throws when the fragment is no
                // longer attached.
                if (isAdded() && requireActivity() != null) {
                    requireActivity().finish();
                }

            }

        };

        Thread thread = new Thread(logoutThread);
        thread.start();

    }

    /**
     * Shows progress, then checks the receipt on a worker thread. After a failed first attempt it
     * retries up to twice more. For example, a server that keeps failing gets three requests, and
     * paymentHandler receives one ERROR message for each.
     */
    public void completeUpgrade(final boolean success, final String responseData, final String accountType) {
        showProgressDialog(1);
        setLoading(true);

        Runnable updateServerDBThread = new Runnable() {
            @Override
            public void run() {


                int count = 0;

                int RETRY_COUNT = 2;

                String upgrade_status = validateReceipt(success, responseData, accountType);

                if (!upgrade_status.equalsIgnoreCase("SUCCESS")) {

                    // The label lets the break leave the endless do-while once a request succeeds
                    // or count reaches RETRY_COUNT.
                    upgrade
                            :
                    {
                        do {

                            upgrade_status = validateReceipt(success, responseData, accountType);

                            count = count + 1;

                            if ((upgrade_status.equalsIgnoreCase("SUCCESS")) || (count
                                    == RETRY_COUNT)) {

                                break upgrade;

                            }

                        } while (true);

                    }
                }
            }
        };

        Thread updateServerDB = new Thread(updateServerDBThread);
        updateServerDB.start();

    }

    /**
     * The main-thread end of ChangePasswordTask. On success it shows a confirmation and starts a
     * PushNotifier with the fixed code 1202. Credential errors only say the current password is
     * wrong and do not wipe data. Cancelled, blocked, not-configured and authentication errors do
     * wipe it. Any other text, including a server error description, is shown as is.
     */
    public void onChangePasswordTaskCompleted2() {

        String quotaResult = changePasswordTask.getResult();

        if (quotaResult != null && quotaResult
                .equalsIgnoreCase("SUCCESS")) {
            AppUtils.showMessage2(
                    requireActivity(),
                    appContext,
                    appContext.getResources().getString(
                            R.string.SUCCESS_PASS_CHANGED));

            PushNotifier notifier = new PushNotifier(appContext);

            notifier.execute(new String[]{"", "1202"});
        } else if (quotaResult != null && quotaResult.toLowerCase().contains("invalid username or password")
                || quotaResult.equalsIgnoreCase("INVALID PASSWORD")
                || quotaResult.equalsIgnoreCase("INVALID USER")) {

            Toast.makeText(appContext, R.string.ERROR_CURRENT_PASSWORD, Toast.LENGTH_SHORT)
                    .show();

        } else if (quotaResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
            AppLogger.appendLog(appContext,
                    "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onChangePasswordTaskCompleted() 1:: " + quotaResult);
            AppUtils.deleteAllData(appContext);

            Toast.makeText(appContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

        } else if (quotaResult.contains("ACCOUNT IS BLOCKED")) {

            AppLogger.appendLog(appContext,
                    "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onChangePasswordTaskCompleted() 2:: " + quotaResult);
            AppUtils.deleteAllData(appContext);

            Toast.makeText(appContext, R.string.account_blocked, Toast.LENGTH_SHORT)
                    .show();

        } else if (quotaResult.indexOf("INVALID SERVER ADDRESS") != -1) {

            resyncAccountInBackground(false, appContext);
        } else if (quotaResult.contains("ACCOUNT NOT YET CONFIGURED")) {
            AppLogger.appendLog(appContext,
                    "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onChangePasswordTaskCompleted() 3:: " + quotaResult);
            AppUtils.deleteAllData(appContext);

            Toast.makeText(appContext, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
        } else if (quotaResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {

            AppLogger.appendLog(appContext,
                    "Utility.deleteAlldata() called from SettingsPreferenceFragment - > onChangePasswordTaskCompleted() 4:: " + quotaResult);
            AppUtils.deleteAllData(appContext);
            AppUtils.showToast2(appContext,
                    appContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

        } else if (quotaResult.contains("Your account is temporarily unavailable")) {

            AppUtils.showMessage2(
                    requireActivity(),
                    appContext,
                    appContext.getResources().getString(
                            R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (quotaResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {


            AppUtils
                    .showMessage(
                            requireActivity(),
                            appContext,
                            appContext
                                    .getResources()
                                    .getString(
                                            R.string.ERROR_ACCOUNT_MAINTENANCE));

        } else if (quotaResult.equalsIgnoreCase(appContext.getResources().getString(
                R.string.server_error_connection_msg))) {

            AppUtils.showMessage2(
                    requireActivity(),
                    appContext,
                    appContext.getResources().getString(
                            R.string.server_error_connection_msg));
        } else {
            AppUtils.showMessage2(
                    requireActivity(),
                    appContext,
                    quotaResult);

        }
    }

    /**
     * Hides the keyboard and asks for confirmation; the positive button runs logOutFromApp4. On
     * ChromeOS the positive button takes focus, and on tablet layouts both buttons get a larger
     * text size.
     */
    private void showLogoutDialog() {
        AppUtils.hideKeyboard(requireActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        builder.setMessage(R.string.LOGOUT_CONFIRM_DEVICE);
        builder.setTitle("");
        builder.setPositiveButton(R.string.logout,

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int whichButton) {

                        logOutFromApp4();
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // The show listener runs once the buttons exist. The focus and size changes are made there
        // because getButton returns null before the dialog is shown.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button yesButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                final TextView cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                if (AppUtils.isChromeOsDevice(requireActivity()))

                {
                    yesButton.setFocusable(true);
                    yesButton.setFocusableInTouchMode(true);
                    yesButton.requestFocus();
                }

                if (!AppUtils.isChromeOsDevice(requireActivity())
                        && AppUtils.isTabletLayoutFromWrapper(requireActivity())) {
                    yesButton.setTextSize(getResources().getDimension(R.dimen.tablet_dialog_btn_size));
                    cancelButton.setTextSize(getResources().getDimension(R.dimen.tablet_dialog_btn_size));
                }
            }
        });

        dialog.show();

        // Done after show() for the same reason, so the button labels keep their own letter case.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setAllCaps(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setAllCaps(false);
    }

    /**
     * Registered in onCreateView for F accounts on Amazon devices. onSdkAvailable sets syncPending
     * to the opposite of the flag it receives. A successful purchase clears the quota-full flags,
     * and only while syncPending is true does it send the receipt through completeUpgrade.
     */
    class AmazonPurchaseObserver extends BasePurchasingObserver {
        private boolean syncPending = false;

        public AmazonPurchaseObserver(
                Context aContext) {
            super(aContext);
        }

        /**
         * BEGINNING asks for the purchase updates from the start of the history, not from a saved
         * point.
         */
        private Offset getPurchaseTier() {
            return Offset.BEGINNING;
        }

        @Override
        public void onGetUserIdResponse(
                GetUserIdResponse response) {
            // A successful user-ID reply asks for purchase updates. onPurchaseUpdatesResponse has
            // an empty body, so their results change nothing here.
            if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                PurchasingManager.initiatePurchaseUpdatesRequest(getPurchaseTier());
            }
        }

        @Override
        public void onItemDataResponse(
                ItemDataResponse response) {
            response.getItemDataRequestStatus().ordinal();
        }

        @Override
        public void onPurchaseResponse(
                PurchaseResponse response) {

            PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
            AppLogger.appendLog(appContext, "onPurchaseResponse from settings" + status);
            if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                SharedPreferences prefs = AppPrefs.getPrefs();
                String username = prefs.getString("username", "");

                // The purchase JSON is built from the response, the package name and the stored
                // username. completeUpgrade sends it as the result field.
                String myJson = AppUtils.buildPurchaseJson(response, appContext.getPackageName(), username);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("isquotafull", "false");
                editor.remove("totalQuotaWhenQuotaExceeded");
                editor.remove("usedQuotaWhenQuotaExceeded");
                // commit makes sure the quota-full flags are stored before the receipt is sent.
                editor.commit();

                if (syncPending) {
                    String accountType = prefs.getString("accounttype", SettingsPreferenceFragment.this.accountType);
                    completeUpgrade(true, myJson, accountType);
                }
            }

        }

        @Override
        public void onPurchaseUpdatesResponse(
                PurchaseUpdatesResponse result) {

        }

        @Override
        public void onSdkAvailable(
                boolean areSubscriptionsValid) {
            syncPending = !areSubscriptionsValid;
        }

    }

    /**
     * Checks on a worker thread whether a sync account exists. Back on the main thread, and only
     * while the fragment is added, a maintenance reply shows a toast and stops. ACCOUNT EXISTS
     * stores the sync credentials, sets syncEnabled to YES and starts SyncQuotaTask. An ERROR
     * message is shown in a toast.
     */
    public class AccountSyncTask extends BackgroundTask<Void, Void, Void> {
        String accountInfoResult;
        /**
         * This field hides the outer appContext. onPostExecute reads the outer one explicitly when
         * it builds its messages.
         */
        Context appContext;


        AccountSyncTask(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            accountInfoResult = fetchSyncAccountCheck();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded() && hostActivity != null) {
                Context context = SettingsPreferenceFragment.this.appContext;

                if (accountInfoResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    AppUtils.showToast(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    return;
                }

                ResponseParser parser = new ResponseParser(23, context);
                parser.parseXmlString(accountInfoResult);
                String resultMessage = parser.getMessage();

                if (resultMessage.equalsIgnoreCase("SUCCESS")) {
                    if (parser.getSyncMessage().equals("ACCOUNT EXISTS")) {
                        Hashtable<String, String> nodeMap = parser.getResponseFields();
                        String syncUsername, syncPassword, syncAddress, syncPns;

                        syncUsername = nodeMap.get("username");
                        syncPassword = nodeMap.get("password");
                        syncAddress = nodeMap.get("idrive_sync_server_address");
                        syncPns = nodeMap.get("pns");
                        SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
                        editor.putString("syncEnabled", "YES");
                        editor.putString("idrivesync_username", syncUsername);
                        editor.putString("idrivesync_password", syncPassword);
                        editor.putString("idrive_sync_server_address", syncAddress);
                        editor.putString("pns_server", syncPns);
                        // commit stores the sync credentials before SyncQuotaTask reads them on
                        // its own thread.
                        editor.commit();
                        syncEnabled = "YES";
                        startSyncAccountTask();
                    }
                } else if (resultMessage.equalsIgnoreCase("ERROR")) {
                    Toast.makeText(context, resultMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep it in memory. Both
     * branches first close the progress dialog. SUCCESS hides the promotion and moves the account
     * type on through changeAccountType; any other result only hides the promotion. Exceptions are
     * logged to the app log.
     */
    private static class PaymentUpdateHandler extends Handler {
        private final WeakReference<SettingsPreferenceFragment> activityRef;

        PaymentUpdateHandler(SettingsPreferenceFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingsPreferenceFragment activity = activityRef.get();


            activity.dismissProgressDialog();
            activity.setLoading(false);

            String result = msg.getData().getString("result");

            AppLogger.appendLog(IDriveApplication.getInstance(), "handleMessage from settings" + result);
            if (result.equalsIgnoreCase("SUCCESS")) {
                try {

                    activity.setUpgradePromotionHidden(true);
                    activity.changeAccountType();
                } catch (Exception e) {
                    AppLogger.appendLog(IDriveApplication.getInstance(),
                            "PaymentUpdateHandler from settings exception1------>" + e);
                    e.printStackTrace();

                }

            } else {
                try {
                    activity.setUpgradePromotionHidden(true);
                } catch (Exception e) {

                    AppLogger.appendLog(IDriveApplication.getInstance(),
                            "PaymentUpdateHandler from settings exception2---->" + e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows progress before it runs. When the internet is reachable it fetches account info;
     * otherwise it stores the no-internet text, which onLoginTaskCompleted3 matches to show a
     * dialog. It calls back only while the fragment is added.
     */
    public class LoginTask extends BackgroundTask<String, Void, Void> {
        private String result;
        SettingsPreferenceFragment fragment;

        LoginTask(SettingsPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(1);
            setLoading(true);
        }

        @Override
        protected Void doInBackground(String... params) {
            if (AppUtils.isInternetReachable(appContext)) {

                result = fetchLoginAccountInfo();
            } else {
                result = appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (fragment != null) {
                    fragment.onLoginTaskCompleted3();
                }
            }
        }

    }

    /**
     * Runs fetchSyncQuota on a worker thread and calls onSyncQuotaTaskCompleted2 only while the
     * fragment is added. That callback reads the result through the syncQuotaTask field.
     */
    private class SyncQuotaTask extends BackgroundTask<Void, Void, Void> {
        private String syncQuotaResult;
        private SettingsPreferenceFragment fragment;

        public SyncQuotaTask(
                SettingsPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            syncQuotaResult = fetchSyncQuota();
            return null;
        }

        public String getResult() {
            return syncQuotaResult;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            if (isAdded()) {
                if (fragment != null) {

                    fragment.onSyncQuotaTaskCompleted2();
                }
            }

        }

    }

    /**
     * Holds its fragment through a WeakReference. doInBackground stops early when the fragment is
     * gone, and otherwise fetches the quota or stores the no-internet text. onPostExecute calls
     * onQuotaTaskCompleted4, which reads the result through the accountQuotaTask field, not from
     * this task.
     */
    private class AccountQuotaTask extends BackgroundTask<Void, Void, Void> {
        private String quotaResult;

        private WeakReference<SettingsPreferenceFragment> fragmentRef;

        public AccountQuotaTask(
                SettingsPreferenceFragment fragment) {
            fragmentRef = new WeakReference<SettingsPreferenceFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() == null) {
                return null;
            }

            if ((AppUtils.isInternetReachable(appContext))) {
                quotaResult = fetchAccountQuota(appContext);
            } else {
                quotaResult = appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }

            return null;
        }

        public String getResult() {
            return quotaResult;
        }

        @Override
        protected void onPostExecute(Void result) {
            SettingsPreferenceFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            super.onPostExecute(result);

            if (fragment.isAdded() && fragmentRef != null) {
                fragment.onQuotaTaskCompleted4();
            }

        }

    }

    /**
     * Shows progress first, then runs requestPasswordChange when the internet is reachable, or
     * stores the no-internet text. On completion it closes the dialog and, while the fragment is
     * added, calls onChangePasswordTaskCompleted2, which reads the result through the
     * changePasswordTask field.
     */
    private class ChangePasswordTask extends BackgroundTask<String, Void, Void> {
        private String result;
        private SettingsPreferenceFragment fragment;

        public ChangePasswordTask(
                SettingsPreferenceFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(1);
        }

        @Override
        protected Void doInBackground(String... params) {
            if ((AppUtils.isInternetReachable(appContext))) {
                setResult(requestPasswordChange(params[0], params[1]));
            } else {
                result = appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            return null;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissProgressDialog();

            if (isAdded() && fragment != null) {

                onChangePasswordTaskCompleted2();
            }

        }

    }
}
