/*
 * Builds an account settings screen from an XML preference resource, filling colored titles and
 * summaries from the shared "IDrivePrefFile" preferences and a per-user file, and routes each
 * registered click through onPreferenceClick by key. Each resume prepares in-app billing (the
 * Amazon purchasing SDK on Amazon devices, the billing helper elsewhere), reshapes the restore
 * category by API level and, when online, starts tasks that POST form data over HTTPS, parse the
 * reply into preferences and hand back to callbacks that rewrite summaries or wipe local data on
 * account errors. Upgrades chain LoginTask, a purchase flow, updateServerDB retries,
 * PaymentUpdateHandler and changepreference. A cursor loader refreshes the automatic backup
 * summary.
 */
package com.dordero.android.idriveonline.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.Toast;
import androidx.core.preference.PreferenceFragment;
import androidx.loader.app.LoaderManager;
import com.dordero.android.idriveonline.MyDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.billing.IDriveBillingHelper;
import com.dordero.android.idriveonline.billing.IDriveBillingResult;
import com.dordero.android.idriveonline.billing.IDriveInvent;
import com.dordero.android.idriveonline.billing.IDriveProductPurchase;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.Utility;
import java.util.Date;
import java.util.regex.Pattern;

import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import androidx.core.content.ContextCompat;
import com.amazon.inapp.purchasing.PurchasingManager;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceScreen;
import android.provider.Telephony;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.util.XMLParser;
import de.jockels.open.Environment2;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.apache.http.client.ClientProtocolException;
import com.dordero.android.idriveonline.FreeSpaceDetailsActivity;
import com.dordero.android.idriveonline.ManageDeviceActivity;
import com.dordero.android.idriveonline.PasscodeScreenActivity;
import com.dordero.android.idriveonline.ReferFriends;
import com.dordero.android.idriveonline.activities.AutomaticBackupSelectionActivity;
import com.dordero.android.idriveonline.activities.BackupOnChargeSelectingActivity;
import com.dordero.android.idriveonline.activities.ScheduleBackupCategorySelectingActivity;
import com.dordero.android.idriveonline.backupreport.BackupReportMainActivity;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.UploadCategoriesHandler;
import java.util.ArrayList;
import java.util.Hashtable;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import androidx.core.content.FileProvider;
import com.dordero.android.idriveonline.ExportActivity;
import com.dordero.android.idriveonline.MyHelpActivity;
import java.io.File;
import java.util.List;
import org.json.JSONObject;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.dordero.android.idriveonline.util.HttpUtils;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.Constants;
import java.util.Calendar;
import java.util.SortedSet;
import java.util.TreeSet;
import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import org.json.JSONException;

/**
 * The fragment is its own listener for clicks, loader callbacks, token results, dialog
 * confirmations and export results, so most flows start and end in methods of this class. Several
 * fields are written by background threads and tasks and read later on the UI side, so the order
 * in which tasks assign them matters.
 */
public class SettingsPreferenceFragment extends PreferenceFragment
		implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface,
		UpgradeDialogFragment.ConfirmationDialogFragmentInterface, ExportDialogFragment.ExportInterface, Preference.OnPreferenceClickListener {

	/**
	 * Runs getSyncAccQuota off the caller's thread and keeps its string result in a field, because
	 * the task's result type is Void. The completion callback does not receive the string;
	 * onSyncQuotaTaskCompleted reads it through the fragment's getSyncQuotaTask field, so that
	 * field must point at this task before it runs.
	 */
	private class GetSyncQuotaTask extends AsyncTask<Void, Void, Void> {
		private String syncResult;
		/**
		 * Held as a plain reference to the fragment that started the task; it is the target of the
		 * completion callback.
		 */
		private SettingsPreferenceFragment activitnew;

		public GetSyncQuotaTask(SettingsPreferenceFragment activitnew) {
			this.activitnew = activitnew;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Stored rather than returned; getResult exposes it once the task has finished.
			syncResult = getSyncAccQuota();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// isAdded refers to the enclosing fragment, so a task finishing after the fragment is
			// detached skips the callback and leaves the preferences untouched.
			if (isAdded()) {
				if (activitnew != null) {
					activitnew.onSyncQuotaTaskCompleted();
				}
			}
		}

		public String getResult() {
			return syncResult;
		}
	}

	/**
	 * Static so every instance and the static getAccQuota see one value. It is loaded from the
	 * "syncEnabled" preference in onCreateView, set to "YES" by SyncCheckTask once a sync account
	 * is found, and decides whether sync quota is fetched, stored and shown.
	 */
	private static String syncEnabled = "";
	private String SyncTotalSpace;
	private Activity activity;
	private String appVersion;
	Preference appversion;
	CheckBoxPreference autoCameraSettings;
	Preference automaticbackup;
	Preference backupReport;
	Preference batterycheck;
	PreferenceCategory category;
	PreferenceCategory category2;
	PreferenceCategory category3;
	PreferenceCategory category_restore;
	PreferenceCategory category_security;
	CheckBoxPreference cellularData;
	/**
	 * Kept so onChangePasswordTaskCompleted can read the result of the task that just finished.
	 */
	private ChangePassTask changePassTask;
	Preference changepassword;
	private String content;
	Preference dateFormat;
	String date_format;
	Preference defaultSmsApp;
	Preference downloadpath;
	/**
	 * Replaced by a new task on each resume and by changepreference; GetQuotaTask also assigns
	 * itself here before calling onQuotaTaskCompleted, which reads the result through this field.
	 */
	private GetQuotaTask getQuotaTask;
	private GetSyncQuotaTask getSyncQuotaTask;
	GetTokenTask getTokenTask;
	Preference help;
	IDriveBillingHelper idHelper;
	Preference idriveQuota;
	/**
	 * Set by upgradeAccount and cleared in onLoginTaskCompleted after its result has been read.
	 */
	private LoginTask loginTask;
	Preference logout;
	private Preference mgDevice;
	/**
	 * Receives the outcome of each server update in updateServerDB; created in onCreateView, so a
	 * purchase completed before the view exists has no handler to post to.
	 */
	private PaymentUpdateHandler myHandler;
	CheckBoxPreference passcode;
	Preference people;
	private Preference plan;
	Preference rateus;
	Preference refer;
	Preference reportproblem;
	private Thread revertQuotaThread;
	/**
	 * settings is the shared "IDrivePrefFile" file holding credentials, account type and quota;
	 * settings_new is the per-user file named by Utility.getPreferenceNameWithUsername, holding
	 * upload and schedule choices.
	 */
	private SharedPreferences settings;
	private SharedPreferences settings_new;
	/**
	 * Token from the last successful GetTokenTask result, reused by gotoWebLogin to build the same
	 * web page address again.
	 */
	String strOldAccountToken;
	private Preference syncQuota;
	private String syncUsedSpace;
	private String totalspace;
	Preference upgradePromotion;
	Preference uplquality;
	private String usedspace;
	Preference username;
	private String versionName;
	private String TAG = SettingsPreferenceFragment.class.getSimpleName() + " ::";
	/**
	 * Current account type code such as "F", "YMOB", "YMOBUN", "YMOBSW91" or "YMOB77R". It is
	 * re-read from the "accounttype" preference in onCreateView and at the start of every click,
	 * and overwritten by changepreference and getAccountDetails; it selects layouts, purchase
	 * products and the plan sent to the server.
	 */
	private String acctype = "";
	/**
	 * True when the inventory query finds the plan's product owned and the plan is inside its
	 * renewal window; in that case the purchase is consumed.
	 */
	private boolean isAcctUpgraded = false;
	String uploadquality = null;
	/**
	 * Battery percentage shown in the battery saver summary; 20 is used when the per-user file has
	 * no "battercheckpref" value.
	 */
	int batteryLevelCheck = 20;
	/**
	 * Set by onLoadFinished when any upload category row comes from module 3.
	 */
	private boolean isScheduleBackupStarted = false;
	private boolean openMailIntent = false;
	/**
	 * TITLE_DEFAULT_COLOR marks actionable rows; TITLE_DISABLE_DEFAULT_COLOR marks read-only
	 * information rows such as username and quota; SUMMARY_DEFAULT_COLOR is used for every
	 * summary.
	 */
	int TITLE_DEFAULT_COLOR = Color.parseColor("#005da8");
	int TITLE_DISABLE_DEFAULT_COLOR = Color.parseColor("#758baa");
	public int SUMMARY_DEFAULT_COLOR = Color.parseColor("#758baa");
	/**
	 * These four start empty and are filled from preferences only after onCreateView has already
	 * tested them, so the first view of an instance shows the loading text and only a later view
	 * creation on the same instance shows stored values.
	 */
	private String totalQuota = "";
	private String syncTotalQuota = "";
	private String usedQuota = "";
	private String syncUsedQuota = "";
	private String accountType = "";
	private String videoBackupStatus = "";
	/**
	 * Holds the stored "passcode" preference; "y" in any case means the passcode checkbox is shown
	 * checked.
	 */
	private String isPasscodeLockEnabled = "";
	private boolean isSocialNetworkLogin = false;
	/**
	 * Written by the billing setup listener when setup finishes, which can be after
	 * setUpInAppPurchase has already returned this field's earlier value.
	 */
	public boolean issuccess = false;

	/**
	 * Handles the result of the inventory query started by CheckInAppPurchase. It maps the account
	 * type to one product id, decides whether the owned purchase should be consumed, and shows or
	 * hides the upgrade entry; the type-to-product mapping matches the one in
	 * onLoginTaskCompleted, so the two must change together.
	 */
	IDriveBillingHelper.QueryInventoryFinishedListener productListener = new IDriveBillingHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IDriveBillingResult result, IDriveInvent inventory) {

			if (idHelper == null) return;
			// Stops only when the query failed and returned no inventory; a failed result that
			// still carries an inventory is processed.
			if(result.isFailure() && inventory==null)
				return;
			AppLogger.log(mContext,"Settings:::Query inventory was successful --> from settings");

			if (inventory != null) {
				// Look up the purchase matching the current account type
				IDriveProductPurchase purchase;
				if (acctype.equalsIgnoreCase("YMOB")) {
					purchase = inventory.getPurchase("idrive.50gb");
				} else if (acctype.equalsIgnoreCase("YMOBUN")) {
					purchase = inventory.getPurchase("idriveunltd");
				}
				else if (acctype.equalsIgnoreCase("YMOBSW91")) {
					purchase = inventory.getPurchase("mob90r");
				}
				else if (acctype.equalsIgnoreCase("YMOB77R")) {
					purchase = inventory.getPurchase("mob90r");
				}
				else if (acctype.equalsIgnoreCase("F")) {
					purchase = inventory.getPurchase("mob91");
				} else {
					purchase = null;
				}

				// Example: a "YMOB" account owning "idrive.50gb" whose end date is five days away
				// gives purchase non-null and shouldPromptUserForUpgrade true, so the purchase is
				// consumed and can be bought again.
				isAcctUpgraded = purchase != null && shouldPromptUserForUpgrade();
				AppLogger.log(mContext,"purchase isAcctUpgraded from settings"+isAcctUpgraded);
				// The consume result decides the upgrade entry through mConsumeFinishedListener:
				// shown on success, hidden on failure.
				if (isAcctUpgraded) {
					idHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} else {
					AppLogger.log(mContext,"Settings ::: purchase is not null");
					if (purchase != null) {
						// Purchase state 2 triggers three steps in order: consume the purchase,
						// ask the server to revert the quota on a new thread, and show the upgrade
						// entry.
						if (purchase.getPurchaseState() == 2) {
							idHelper.consumeAsync(purchase, mConsumeFinishedListener);
							revertQuota();
							hideUpgradeIcon(false);
						}
					} else if (!acctype.equalsIgnoreCase("F") && !shouldPromptUserForUpgrade()) {
						hideUpgradeIcon(true);
					}
					else {
						// Prompt user to upgrade
						hideUpgradeIcon(false);
						showDialogFromFragment(32);
					}

				}

			}

		}
	};

	/**
	 * Filled by shouldPromptUserForUpgrade on each call: the parsed plan end date, the current
	 * time, and the end date and seven-day threshold in milliseconds.
	 */
	Date end_puchase_date = null;
	public Date current_date = null;
	public Long lPurchaseDateVal = 0L;
	Long lLastSevendayVal = 0L;

	/**
	 * Receives the outcome of launchPurchaseFlow. It reports billing failures, rejects purchases
	 * whose payload does not match the signed-in user, clears the stored quota-full state on
	 * success, and sends the receipt to the server whenever a purchase object is present, whether
	 * or not the result is a success.
	 */
	IDriveBillingHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IDriveBillingHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IDriveBillingResult result, IDriveProductPurchase purchase) {
			// The editor is taken up front because both the success branch and the purchase branch
			// write to the shared preferences.
			SharedPreferences.Editor editor = settings.edit();


			if (result == null)
				AppLogger.log(mContext,"Settings...result came null");
			if (purchase == null)
				AppLogger.log(mContext,"Settings...purchase came null");
			if (idHelper == null)
				AppLogger.log(mContext,"Settings...idHelper became null");

			if (idHelper == null) return;

			// Response code 7 selects a message distinct from the generic purchase error; either
			// way the flow continues to the payload check.
			if(result.isFailure() && purchase==null) {
				if (result.getResponse() == 7) {
					Toast.makeText(mContext,R.string.IDRIVE_MESSAGE_BILLING_NOT_SUPPORTED_FOR_PAID_ACCOUNT, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext,R.string.IDRIVE_MESSAGE_BILLING_PURCHASE_ERROR, Toast.LENGTH_SHORT).show();
				}
			}

			// A purchase whose payload does not decrypt to the stored username is not reported to
			// the server at all.
			if(purchase!=null && !verifyDeveloperPayload(purchase)) {
				Toast.makeText(mContext,R.string.IDRIVE_MESSAGE_BILLING_PAYLOAD_VERIFICATION_FAILED, Toast.LENGTH_SHORT).show();
				return;
			}

			if(result.isFailure() && purchase!=null )
				Toast.makeText(mContext,R.string.IDRIVE_MESSAGE_BILLING_PAYLOAD_VERIFICATION_FAILED, Toast.LENGTH_SHORT).show();

			boolean resu =  result.isSuccess();


			// Clears the "isquotafull" flag and the quota values saved when the quota was
			// exceeded, using apply for an asynchronous write.
			if (resu) {
				editor.putString("isquotafull", "false");
				editor.remove("totalQuotaWhenQuotaExceeded");
				editor.remove("usedQuotaWhenQuotaExceeded");
				editor.apply();
			}

			// The end date is cleared and committed before the server update, so
			// shouldPromptUserForUpgrade returns false until a later quota fetch stores a new end
			// date.
			if (purchase != null) {
				editor.putString("enddate", "");
				editor.commit();
				AppLogger.log(mContext,"purchase is successfull...so update db----calling from settings");
				// The stored account type is preferred; the field is only the fallback when the
				// preference is missing. The success flag is passed on so the server receives
				// SUCCESS or FAIL in its response parameter.
				String oldAcctTypeAcctTypeFromIDriveUserToken = settings.getString("accounttype", acctype);
				makeRequestToServerForDBUpdate(resu, purchase.getOriginalJson(), oldAcctTypeAcctTypeFromIDriveUserToken);
			}
		}
	};
	/**
	 * A consumed product can be bought again, so a successful consume shows the upgrade entry and
	 * a failed one hides it.
	 */
	IDriveBillingHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IDriveBillingHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(IDriveProductPurchase purchase, IDriveBillingResult result) {
			if (idHelper == null) return;
			if(result.isSuccess()) {
				hideUpgradeIcon(false);
			}
			else {
				hideUpgradeIcon(true);
			}
		}
	};

	/**
	 * Created together with the fragment and started by myrevertHandler after a successful quota
	 * revert; a second start of this same instance would reach the catch block there.
	 */
	GetQuotaTask getQuotaTask1 = new GetQuotaTask(SettingsPreferenceFragment.this);

	// Refreshes the quota once the server has reverted it
	public Handler myrevertHandler = new Handler() {

		// Runs on the thread whose Looper was current when the fragment was constructed, because
		// Handler() without arguments binds to it; revertUserQuota posts here from its worker
		// thread.
		@Override
		public void handleMessage(Message msg) {
			stopOrientation(false);
			// Only the "SUCCESS" result refreshes quota; messages without a "result" entry would
			// fail on the null string.
			if (msg.getData().getString("result").equalsIgnoreCase("SUCCESS")) {
				try {
					// API 14 and later use the thread pool executor explicitly so this task does
					// not wait behind other tasks on a serial executor.
					if (Build.VERSION.SDK_INT >= 14) {
						getQuotaTask1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						getQuotaTask1.execute(new Void[0]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Receives the two progress messages from logOutFromApp; obj 0 opens dialog 31 and any other
	 * value does nothing here.
	 */
	Handler fetchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// obj must be an Integer; logOutFromApp assigns int literals, which are autoboxed.
			Integer quota = (Integer) msg.obj;

			if (quota.equals(0)) {
				showDialogFromFragment(31);
			}

		}

	};

	/**
	 * Accepts strings made only of ASCII letters, digits and the listed punctuation, including the
	 * empty string because of the star. Example: "abc#1" matches, while "a b" fails because space
	 * is not in the class.
	 */
	public final Pattern TEXT_PASSWORD_PATTERN = Pattern.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");
	/**
	 * Set only while showDialogFromFragment runs and cleared in its finally block.
	 */
	MyDialogFragment newFragment = null;
	/**
	 * Application context, so background work that outlives the fragment does not hold an
	 * activity. The no-argument constructor leaves it null until onAttach assigns it.
	 */
	public Context mContext;

	public SettingsPreferenceFragment() {
	}

	/**
	 * Stores the application context so onCreate can read preferences even before onAttach sets
	 * the field again.
	 */
	public SettingsPreferenceFragment(Context context)
	{
		mContext = context.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both preference files are opened here and again in onCreateView; mContext must already
		// be set, which the lifecycle guarantees because onAttach runs before onCreate.
		settings_new = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);

		settings = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity itself is kept for the status bar color and for launching purchase flows;
		// mContext is overwritten with its application context.
		this.activity = activity;
		mContext = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A new handler per view creation; it holds the fragment weakly so queued payment messages
		// do not keep it alive.
		myHandler = new PaymentUpdateHandler(this);
		// Loads the XML preferences file
		addPreferencesFromResource(R.xml.preferences);

		Utility.setStatusBarColor(activity.getWindow(), ContextCompat.getColor(mContext, R.color.statusbar_color_backupall));

		category = (PreferenceCategory) findPreference("main");
		category2 = (PreferenceCategory) findPreference("backup");
		category3 = (PreferenceCategory) findPreference("automatic_backup");
		category_restore = (PreferenceCategory) findPreference("restore");
		category_security = (PreferenceCategory) findPreference("Security");
		settings = mContext.getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);
		settings_new = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);

		username = findPreference("username");
		idriveQuota = findPreference("Idrivequota");
		syncQuota = findPreference("SyncQuota");
		plan = findPreference("plan");
		upgradePromotion = findPreference("upgradePromotion");
		mgDevice = findPreference("managedevice");
		appversion = findPreference("appversion");
		reportproblem = findPreference("reportproblem");
		help = findPreference("help");
		rateus = findPreference("rateus");
		downloadpath = findPreference("downloadpath");
		uplquality = findPreference("uplquality");
		batterycheck = findPreference("batterycheck");
		backupReport = findPreference("activityreport");

		logout = findPreference("logout");

		automaticbackup = findPreference("automaticbackup");
		defaultSmsApp = findPreference("defaultsms");
		cellularData = (CheckBoxPreference) findPreference("cellular_data");
		autoCameraSettings = (CheckBoxPreference) findPreference("autocamera_settings");
		changepassword = findPreference("Change_pwd");
		passcode = (CheckBoxPreference) findPreference("passcode");
		people = findPreference("people");
		dateFormat = findPreference("dateformat");

		settings.getString("dedup", "no");

		// The people entry is always taken out of the backup category, although it still receives
		// a click listener further down.
		category2.removePreference(people);

		// The plan summary falls back to the account type field, which is still empty on a fresh
		// instance, so with no stored "playtype" the plan summary keeps its resource text.
		String playtype = settings.getString("playtype", acctype);

		if (playtype != null && !playtype.equalsIgnoreCase("")) {
			setSummaryText(plan, playtype, SUMMARY_DEFAULT_COLOR);
		}

		isPasscodeLockEnabled = settings.getString("passcode",
				isPasscodeLockEnabled);

		if (isPasscodeLockEnabled.equalsIgnoreCase("y")) {
			passcode.setChecked(true);
		} else {
			passcode.setChecked(false);
		}

		// Example: a recreated view on the same instance with totalQuota "10737418240" and
		// usedQuota "5368709120" shows the formatted used value, the "of" text, the formatted
		// total and the "used" text; a first view shows the loading message.
		if (totalQuota.equals("")) {
			setSummaryText(idriveQuota, mContext.getResources().getString(R.string.MESG_LOADING), SUMMARY_DEFAULT_COLOR);
		} else {
			totalspace = Utility.getFileSizeForSettings(totalQuota);
			usedspace = Utility.getFileSizeForSettings_new(usedQuota);
			setSummaryText(idriveQuota, usedspace
					+ mContext.getResources().getString(R.string.of)
					+ totalspace
					+ mContext.getResources().getString(R.string.out_of_used), SUMMARY_DEFAULT_COLOR);

		}

		if (syncTotalQuota.equals("")) {
			setSummaryText(syncQuota,
					mContext.getResources().getString(R.string.MESG_LOADING), SUMMARY_DEFAULT_COLOR);

		} else {
			SyncTotalSpace = Utility.getFileSizeForSettings(syncTotalQuota);
			syncUsedSpace = Utility.getFileSizeForSettings_new(syncUsedQuota);
			setSummaryText(syncQuota,
					syncUsedSpace + mContext.getResources().getString(R.string.of)
							+ SyncTotalSpace
							+ mContext.getResources().getString(R.string.out_of_used), SUMMARY_DEFAULT_COLOR);

		}

		// Both fields come from the same key, so they always agree right after these lines.
		acctype = settings.getString("accounttype", acctype);
		accountType = settings.getString("accounttype", accountType);
		syncEnabled = settings.getString("syncEnabled", "");

			// Chooses the promotion layout by plan. Because a "YMOB" account takes the first
			// branch, the last branch that hides the entry is reached only by "F".
			if (acctype.equalsIgnoreCase("YMOB")) {
				upgradePromotion
						.setLayoutResource(R.layout.upgrade_promotion_99);
			} else if (acctype.equalsIgnoreCase("YMOBUN")) {
				upgradePromotion
						.setLayoutResource(R.layout.upgrade_promotion_renew);
			} else if (acctype.equalsIgnoreCase("YMOBSW91")) {
				upgradePromotion
						.setLayoutResource(R.layout.upgrade_promotion_75off_renew_settings);
			} else if (acctype.equalsIgnoreCase("YMOB77R")) {
				upgradePromotion
						.setLayoutResource(R.layout.upgrade_promotion_75off_renew_settings);
			} else if (accountType.equalsIgnoreCase("F")
					|| accountType.equalsIgnoreCase("YMOB")) {
				hideUpgradeIcon(true);
			}

			/* Removes the sync quota and device management for non-sync users */
			if (!syncEnabled.equalsIgnoreCase("YES")) {
				category_security.removePreference(mgDevice);
				category.removePreference(syncQuota);
			}

			if (accountType.equalsIgnoreCase("F")
					|| accountType.equalsIgnoreCase("YMOB")) {
				PreferenceCategory category = (PreferenceCategory) findPreference("main1");
			} else {
				if (!accountType.equalsIgnoreCase("S")
					&& !accountType.equalsIgnoreCase("YB")
					&& !accountType.equalsIgnoreCase("YMOBUN")) {
				PreferenceCategory category = (PreferenceCategory) findPreference("main");
			}
		}

		// Loaded after the summaries above were set; the quota values are used by the next view
		// creation and by later callbacks.
		appVersion = Utility.getVersionName(mContext);
		totalQuota = settings.getString("totalquota", "");
		usedQuota = settings.getString("usedquota", "");
		syncTotalQuota = settings.getString("synctotalquota", "");
		syncUsedQuota = settings.getString("syncusedquota", "");
		settings_new.getBoolean("Autocameraupload", false);
		settings_new.getString("UploadMethod", "");

		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The package's version name becomes the app version summary below.
		versionName = packageInfo.versionName;

		{
			// Titles are set as colored spans rather than plain strings so each row gets its own
			// color; information rows use the dimmer title color.
			setTitleText(username,
					getResources().getString(R.string.singup_username_text_box),
					TITLE_DISABLE_DEFAULT_COLOR);

			setTitleText(appversion,
					getResources().getString(R.string.app_version_label),
					TITLE_DEFAULT_COLOR);

			setTitleText(idriveQuota,
					getResources().getString(R.string.acct_info_quota_used_label),
					TITLE_DISABLE_DEFAULT_COLOR);

			setTitleText(reportproblem,
					getResources().getString(R.string.report_problem),
					TITLE_DEFAULT_COLOR);

			setTitleText(help, getResources().getString(R.string.help),
					TITLE_DEFAULT_COLOR);

			setTitleText(rateus, getResources().getString(R.string.rateus),
					TITLE_DEFAULT_COLOR);

			setTitleText(downloadpath,
					getResources().getString(R.string.restore_location),
					TITLE_DEFAULT_COLOR);

			setTitleText(uplquality,
					getResources().getString(R.string.upload_photo_quality),
					TITLE_DEFAULT_COLOR);

			setTitleText(batterycheck,
					getResources().getString(R.string.BATTERY_SAVER),
					TITLE_DEFAULT_COLOR);

			setTitleText(logout, getResources().getString(R.string.logout),
					TITLE_DEFAULT_COLOR);

			setTitleText(changepassword,
					getResources().getString(R.string.changepassword),
					TITLE_DEFAULT_COLOR);

			setTitleText(cellularData,
					getResources().getString(R.string.cellular_data),
					TITLE_DEFAULT_COLOR);

			setTitleText(
					autoCameraSettings,
					getResources().getString(R.string.include_video),
					TITLE_DEFAULT_COLOR);

			setTitleText(syncQuota,
					getResources().getString(R.string.sync_quota),
					TITLE_DISABLE_DEFAULT_COLOR);

			setTitleText(passcode,
					getResources().getString(R.string.passcode_lock),
					TITLE_DEFAULT_COLOR);

			setTitleText(mgDevice,
					getResources().getString(R.string.manage_devices),
					TITLE_DEFAULT_COLOR);

			setTitleText(
					upgradePromotion,
					getResources()
							.getString(R.string.get_50GB_for_0_99dollar),
					TITLE_DEFAULT_COLOR);

			setTitleText(plan, getResources().getString(R.string.plan),
					TITLE_DEFAULT_COLOR);

			setTitleText(passcode,
					getResources().getString(R.string.passcode_lock),
					TITLE_DEFAULT_COLOR);

			setTitleText(mgDevice,
					getResources().getString(R.string.manage_devices),
					TITLE_DEFAULT_COLOR);

			setTitleText(defaultSmsApp,
					getResources().getString(R.string.sms_settings),
					TITLE_DEFAULT_COLOR);

			setTitleText(backupReport,
					getResources().getString(R.string.backup_activity),
					TITLE_DEFAULT_COLOR);

			// The username summary comes from the shared file, not the per-user one.
			setSummaryText(username, settings.getString("username", ""), SUMMARY_DEFAULT_COLOR);
			setSummaryText(appversion, versionName, SUMMARY_DEFAULT_COLOR);


			setTitleText(automaticbackup,
					getResources().getString(R.string.backup_settings), TITLE_DEFAULT_COLOR);

			setTitleText(people,
					getResources().getString(R.string.people_txt),
					TITLE_DEFAULT_COLOR);

			setTitleText(dateFormat,
					getResources().getString(R.string.date_format),
					TITLE_DEFAULT_COLOR);

		}

		// This local shadows the field but opens the same per-user file.
		SharedPreferences settings_new = mContext.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
		String downloadstring1 = settings_new.getString("downloadpath", null);

		uploadquality = settings_new.getString("uploadquality", null);

		// A missing value and "good" both show the good quality text; any other stored value keeps
		// the summary from the XML resource.
		if (uploadquality == null) {
			setSummaryText(uplquality,
					mContext.getResources().getString(R.string.good_quality_selected), SUMMARY_DEFAULT_COLOR);

		} else if (uploadquality.equalsIgnoreCase("good")) {
			setSummaryText(uplquality,
					mContext.getResources().getString(R.string.good_quality_selected), SUMMARY_DEFAULT_COLOR);

		} else if (uploadquality.equalsIgnoreCase("original")) {
			setSummaryText(uplquality,
					mContext.getResources().getString(R.string.original_quality_selected), SUMMARY_DEFAULT_COLOR);
		}

		// The default is "MM/DD/YYYY", so a user with no stored choice sees the month-first text;
		// "DD/MM/YYYY" is checked first.
		date_format = settings_new.getString("DateFormat", "MM/DD/YYYY");

		if (date_format == null || date_format.equalsIgnoreCase("DD/MM/YYYY")) {
			setSummaryText(dateFormat, mContext.getResources()
					.getString(R.string.date_first), SUMMARY_DEFAULT_COLOR);
		} else if (date_format.equalsIgnoreCase("MM/DD/YYYY")) {
			setSummaryText(dateFormat, mContext.getResources()
					.getString(
					R.string.month_first), SUMMARY_DEFAULT_COLOR);
		} else if (date_format.equalsIgnoreCase("YYYY/MM/DD")) {
			setSummaryText(dateFormat, mContext.getResources()
					.getString(
					R.string.year_first), SUMMARY_DEFAULT_COLOR);
		}
		SharedPreferences settings_spf = mContext.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
		batteryLevelCheck = settings_spf.getInt("battercheckpref",
				batteryLevelCheck);
		// Both branches build the same text; example: a stored 35 gives "35" followed by the
		// tap-to-change string.
		if (batteryLevelCheck == 20) {
			setSummaryText(batterycheck, "20"
					+ mContext.getResources().getString(R.string.tap_to_change), SUMMARY_DEFAULT_COLOR);
		} else {
			setSummaryText(
					batterycheck,
					batteryLevelCheck
							+ getResources().getString(R.string.tap_to_change), SUMMARY_DEFAULT_COLOR);
		}

		// The location summary needs both a stored "downloadpath" and an "intextmemory" value of
		// "int" or "ext"; anything else shows the select-location prompt.
		if (downloadstring1 == null) {
			setSummaryText(
					downloadpath,
					getResources().getString(R.string.select_location_for_download), SUMMARY_DEFAULT_COLOR);
		} else {
			String memory = settings_new.getString("intextmemory", "0");
			if (memory.equalsIgnoreCase("int")) {
				setSummaryText(downloadpath,
						getResources().getString(
								R.string.INTERNAL_MEMORY_SELECTED), SUMMARY_DEFAULT_COLOR);
			} else if (memory.equalsIgnoreCase("ext")) {
				setSummaryText(downloadpath,
						getResources().getString(
								R.string.EXTERNAL_MEMORY_SELECTED), SUMMARY_DEFAULT_COLOR);
			} else {
				setSummaryText(
						downloadpath,
						getResources().getString(R.string.select_location_for_download), SUMMARY_DEFAULT_COLOR);
			}

		}

		// Every row registers this fragment, so all clicks arrive in onPreferenceClick and are
		// told apart by key.
		appversion.setOnPreferenceClickListener(this);
		help.setOnPreferenceClickListener(this);
		reportproblem.setOnPreferenceClickListener(this);
		rateus.setOnPreferenceClickListener(this);
		upgradePromotion.setOnPreferenceClickListener(this);
		downloadpath.setOnPreferenceClickListener(this);
		uplquality.setOnPreferenceClickListener(this);
		batterycheck.setOnPreferenceClickListener(this);
		logout.setOnPreferenceClickListener(this);
		changepassword.setOnPreferenceClickListener(this);
		cellularData.setOnPreferenceClickListener(this);
		autoCameraSettings.setOnPreferenceClickListener(this);
		passcode.setOnPreferenceClickListener(this);
		mgDevice.setOnPreferenceClickListener(this);
		defaultSmsApp.setOnPreferenceClickListener(this);
		backupReport.setOnPreferenceClickListener(this);
		automaticbackup.setOnPreferenceClickListener(this);
		people.setOnPreferenceClickListener(this);
		dateFormat.setOnPreferenceClickListener(this);
		findPreference("freespace").setOnPreferenceClickListener(this);
		findPreference("referfriends").setOnPreferenceClickListener(this);

		// Password change is removed when the server marks the password as not editable
		// ("pwdEditFlag" N) or the user signed in through single sign-on.
		boolean isSSOSignedin = settings.getBoolean("isssosignin", false);

		if (settings.getString("pwdEditFlag", "Y")
				.equalsIgnoreCase("N") || isSSOSignedin) {
			category.removePreference(changepassword);
		}

		// Removing the cellular data option if sim card is not present or
		// not usable
		if (!Utility.whetherDeviceSupportsSim(mContext)) {
			CheckBoxPreference cellularDataCBpref = (CheckBoxPreference) findPreference("cellular_data");
			PreferenceCategory ftpPrefsCat = (PreferenceCategory) findPreference("main");
			ftpPrefsCat.removePreference(cellularDataCBpref);
		}
		// Runs after the possible removal above, so the checkbox state is still set on a
		// preference that may no longer be in the screen.
		setCheckBox();

		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);

		// Video backup is shown checked only when the per-user "UploadVideo" value is "enable" in
		// any case.
		videoBackupStatus = sharedPreferences.getString("UploadVideo", "");
		if (videoBackupStatus.equalsIgnoreCase("enable")) {
			autoCameraSettings.setChecked(true);
		} else {
			autoCameraSettings.setChecked(false);
		}



		// Any account other than "F" shows the upgrade entry only inside the renewal window; free
		// accounts on Amazon devices register the purchase observer instead.
		if (acctype.equals("") || !acctype.equalsIgnoreCase("F")) {

			if (shouldPromptUserForUpgrade()) {
				hideUpgradeIcon(false);
			} else {
				hideUpgradeIcon(true);
			}

		} else {

			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {

				PurchasingManager.registerObserver(new AmazonPurchaseObserver(
						mContext));
			}

		}
		// Social network sign-in also removes password change; removing an entry already removed
		// has no further effect.
		isSocialNetworkLogin = settings.getBoolean("socialNetwork",
				isSocialNetworkLogin);

		if (isSocialNetworkLogin) {
			category.removePreference(changepassword);
		}

		// Loader 101 reads the upload category table; onLoadFinished uses it to refresh the
		// automatic backup summary whenever the data changes.
		getLoaderManager().initLoader(101, null, this);

		// The preference rows were added above, so the base class builds the list view from them.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private boolean setUpInAppPurchase() {

		// The helper is created and set up once per fragment; later calls only return the current
		// issuccess value.
		if (idHelper == null) {

			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

			idHelper = new IDriveBillingHelper(mContext, base64EncodedPublicKey);

			idHelper.startSetup(new IDriveBillingHelper.OnIabSetupFinishedListener() {

				@Override
				public void onIabSetupFinished(IDriveBillingResult result) {
					// Runs when setup completes, which may be after this method has returned; the
					// first call therefore returns the field's previous value, false by default.
					if (result.isSuccess()) {
						issuccess = true;

					} else {
						// Oh noes, there was a problem.
						Toast.makeText(mContext, R.string.IDRIVE_MESSAGE_BILLING_NOT_SUPPORTED, Toast.LENGTH_SHORT)
								.show();
						issuccess = false;

					}
				}
			});
		}

		return issuccess;
	}

	private void CheckInAppPurchase() {
		
		// Unlike setUpInAppPurchase, this path queries the inventory as soon as setup succeeds, so
		// paid accounts can detect and consume an owned plan product.
		AppLogger.log(mContext,"CheckInAppPurchase called in settings");

		// Only a missing helper leads to setup and a query, so a resume with an existing helper
		// starts no new inventory query.
		if (idHelper == null) {
			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

			idHelper = new IDriveBillingHelper(mContext, base64EncodedPublicKey);

			idHelper.startSetup(new IDriveBillingHelper.OnIabSetupFinishedListener() {

				@Override
				public void onIabSetupFinished(IDriveBillingResult result) {
					if (result.isSuccess()) {
						issuccess = true;

					} else {
						issuccess = false;

					}
					if (idHelper != null && result.isSuccess()) {
						idHelper.queryInventoryAsync(productListener);
					}
				}
			});
		}
	}

	/**
	 * Returns true only for "YMOB" and "YMOBUN" accounts whose stored "enddate" (yyyy-MM-dd) is at
	 * most seven days away or already past. Example: an end date parsed as midnight of day D gives
	 * a threshold of D minus 604,800,000 ms (7×24×60×60×1000), i.e. midnight of D−7; any time from
	 * then on returns true. An empty or unparseable date returns false.
	 */
	public boolean shouldPromptUserForUpgrade() {
		// A fixed English locale keeps date parsing independent of the device language.
		Locale locDefault = new Locale("en");
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
				locDefault);
		boolean iResult = false;

		SharedPreferences sharedpreferences = mContext.getSharedPreferences(
				"IDrivePrefFile", 0);
		String sEndDate = sharedpreferences.getString("enddate", "");
		String sAccType = sharedpreferences.getString("accounttype", "");
		if (sAccType.equalsIgnoreCase("YMOB")
				|| sAccType.equalsIgnoreCase("YMOBUN")) {
			if (!sEndDate.equals("")) {
				try {
					current_date = new Date();

					end_puchase_date = sdf.parse(sEndDate);
					lPurchaseDateVal = end_puchase_date.getTime();
					// The product 604,800,000 fits in an int, so the arithmetic does not overflow
					// before being widened to long.
					lLastSevendayVal = lPurchaseDateVal - (7 * 24 * 60 * 60 * 1000);
					if (current_date.getTime() >= lLastSevendayVal) {
						iResult = true;
					}
				} catch (ParseException e) {					
					e.printStackTrace();			
				}
			}
		}
		return iResult;
	}

	//To revert the quota Of the user
	public void revertQuota() {
		// Runs the quota revert on a new thread because it performs network I/O; the thread is
		// kept in revertQuotaThread.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				revertUserQuota();

			}
		};

		revertQuotaThread = new Thread(runnable);
		revertQuotaThread.start();

	}

	/**
	 * Posts username, password and option id to the in-app cancel endpoint and parses the XML with
	 * parser type 28. SUCCESS posts a message to myrevertHandler, which refreshes the quota;
	 * "INVALID SERVER ADDRESS" starts a server address lookup with the sync credentials. No other
	 * outcome reaches the handler, so the quota shown stays as it was.
	 */
	private void revertUserQuota() {
		SharedPreferences sharedpreferences = mContext.getSharedPreferences(
				"IDrivePrefFile", 0);
		ByteArrayOutputStream bout = null;
		InputStream in = null;
		String userName = sharedpreferences.getString("username", "");
		String pass = sharedpreferences.getString("password", "");
		String encpass = sharedpreferences.getString("encpassword", "");
		String optionId = sharedpreferences.getString("optionid", "");

		if (!encpass.equalsIgnoreCase("")) {
			Utility.getDecryptedPvtKey(mContext, encpass);
		}
		try {

			String strURL = "https://app.vendor.example/appjsp/InappCancel.jsp";

			in = OpenHttpConnectionForRevertquota(strURL, userName, pass,optionId);
			String xmldata = "";
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int length;
			String response = "";
			// Reads until read returns -1; a read of zero bytes simply loops again.
			while ((length = in.read(buffer)) >= 0) {
				bout.write(buffer, 0, length);

			}
			byte[] responseArray = bout.toByteArray();

			xmldata = new String(responseArray, "UTF-8");

			// A blank body is treated as no response and leads to no handler message.
			if (xmldata.trim().equals("")) {
				getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			} else {
				XMLParser parser = new XMLParser(
						28, mContext);

				parser.parseDocument(xmldata);
				response = parser.getResponse();
			
				if (response.equalsIgnoreCase("SUCCESS")) {
						Message msg = Message.obtain();
						Bundle b = new Bundle();
						b.putString("result", "SUCCESS");
						msg.setData(b);
						myrevertHandler.sendMessage(msg);
					
				} else if (response.contains("INVALID SERVER ADDRESS")) {
					getServerThreadCall(true, mContext);

				} else {
					parser.getErrorMessage();
				}

			}

		} catch (ClientProtocolException e) {
			getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);

		} catch (IOException e) {
			if (!String.valueOf(e.getMessage()).contains("Connection refused")) {
				getResources().getString(
						R.string.server_error_connection_msg);
			}

		}

		catch (Exception e) {
			getResources()
					.getString(R.string.ERROR_EXCEPTION);
		} finally {

			// Each stream is closed only when it was opened; a failure while closing is printed
			// and not rethrown.
			try {
				if (in != null) {
					in.close();
				}
				if (bout != null)
					bout.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds a URL-encoded form body, e.g. a username "jo hn" becomes
	 * "USERNAME=jo+hn&PASSWORD=...&OPTIONID=...", and POSTs it over HTTPS. The returned stream is
	 * gzip-unwrapped when the server says so; the caller must close it.
	 */
	private InputStream OpenHttpConnectionForRevertquota(String urlString,
			String username, String pass,String optionId) throws IOException,
			ClientProtocolException {
		InputStream in = null;

		try {
			// setting the request parameters
			String data = "";

			data += "USERNAME="
					+ URLEncoder.encode(username, "UTF-8");
			data += "&PASSWORD=" + URLEncoder.encode(pass, "UTF-8");
			data += "&OPTIONID=" + URLEncoder.encode(optionId, "UTF-8");

			URL url = new URL(urlString);
			HttpsURLConnection httpConn = (HttpsURLConnection) url
					.openConnection();

			try {
				// Any of the four certificate setup errors becomes an IOException with one fixed
				// message, so callers handle it like a connection failure.
				SSLSocketFactory sslsocket=Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext());
				httpConn.setSSLSocketFactory(sslsocket);

			} catch (CertificateException e) {
				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {

				throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
			}

			// setDoOutput plus writing the body makes the connection send the form before the
			// reply is read.
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");

			httpConn
					.setRequestProperty(
							"User-Agent",
							"IDriveOnline-Android("
									+ Utility.getVersionName(mContext) + ")");

			httpConn.setUseCaches(false);

			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(
					httpConn.getOutputStream());
			dos.writeBytes(data);

			dos.flush();

			dos.close();

			in = httpConn.getInputStream();
			String encoding = httpConn.getContentEncoding();

			// Only an explicit "gzip" Content-Encoding wraps the stream; other encodings are
			// returned as sent.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Rethrown with a message that is never null, so callers can run contains checks such
			// as "Connection refused" on it; a null message becomes the generic server connection
			// text.
			String errorMessage = e.getMessage();
			
			if (errorMessage != null) {
				throw new IOException(errorMessage);
			} else {				
				errorMessage = mContext.getResources().getString(R.string.server_error_connection_msg);
				throw new IOException(errorMessage);
			}
		}
		return in;

	}
	
	/**
	 * Shows dialog 1 and sends the receipt to the server on a new thread. The first call is
	 * followed by at most two retries while the reply is not "SUCCESS": after each retry the
	 * counter goes 1, then 2, and 2 stops the loop, so updateServerDB runs at most three times.
	 * Each attempt that gets a JSON reply also posts to myHandler.
	 */
	public void makeRequestToServerForDBUpdate(final boolean isSync,final String pvt,final String accountType) {
		 
		 showDialogFromFragment(1);
		 stopOrientation(true);
		 Runnable runnable = new Runnable() {
			 
			 @Override
			 public void run() {
				
				String responseStr = updateServerDB(isSync,pvt,accountType);
				if(!responseStr.equalsIgnoreCase("SUCCESS")){
					int counter = 0;
					while(!responseStr.equalsIgnoreCase("SUCCESS")){
						
						responseStr = updateServerDB(isSync,pvt,accountType);
					
						if(++counter >= 2){ //at most two retries
							break;
						}
					}
				}
			}
		};
		new Thread(runnable).start();
	 }

	/**
	 * The purchase payload was created in onLoginTaskCompleted by encrypting the username, so
	 * decrypting it must give back the stored username, compared without regard to case.
	 */
	boolean verifyDeveloperPayload(IDriveProductPurchase purchase) {
		String payload = purchase.getDeveloperPayload();
		String userName = mContext.getSharedPreferences("IDrivePrefFile", 0).getString("username", "");
		if (userName.equalsIgnoreCase(Utility.getDecryptedVAl(mContext, payload))) {
			return true;
		}
		return false;
	}

    public void upgradeAccount(){
			// Username and password are passed as task parameters, though LoginTask's background
			// step reads credentials itself through getAccountDetails.
			SharedPreferences sharedpreferences = mContext.getSharedPreferences(
					"IDrivePrefFile", 0);
			String userName = sharedpreferences.getString("username", "");
			String pass = sharedpreferences.getString("password", "");

				loginTask = new LoginTask(SettingsPreferenceFragment.this);
				// The upgrade flow continues in onLoginTaskCompleted once the account details have
				// been fetched.
				loginTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								userName, pass);
	
    }
	
	@Override
	public void onStart() {
	
		super.onStart();

	}

	@Override
	public void onResume() {

		super.onResume();
		
		// On Amazon devices free accounts ask the purchasing SDK for the user id and for item data
		// of "idriveunltd"; the observer receives the answers. Every other account type hides the
		// upgrade entry.
		if (Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {			
			if (!acctype.equals("")  &&  acctype.equalsIgnoreCase("F")) {
			    PurchasingManager.initiateGetUserIdRequest();
				
			    Set<String> productSkus = new HashSet<String>();
			    productSkus.add("idriveunltd");
			    PurchasingManager.initiateItemDataRequest(productSkus);
			}else{	
				//hiding Upgrade menu for non-free user
				hideUpgradeIcon(true);
			}
		}else {		
						
			// Elsewhere, free accounts only prepare the billing helper for a later purchase, while
			// paid accounts also query the inventory to find an owned plan product.
			if (!acctype.equals("")  &&  acctype.equalsIgnoreCase("F")) {
				try {
					setUpInAppPurchase();
				} catch (Exception e) {				
					e.printStackTrace();
				}
			}else{
					CheckInAppPurchase();                 //to check whether the user Purchased the prod
				}			
		}

		// Empty when the secondary storage is not mounted or the lookup throws; an empty value
		// means there is no removable card to offer.
		String sSDCard = "";
		try {
			Environment2.updateDevices();
			if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				sSDCard = Environment2.getSecondaryExternalStorageDirectory()
						.getAbsolutePath();
			} else {
				sSDCard = "";
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			sSDCard = "";
		}

		//restore category
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.KITKAT ) {
			
			category_restore.removePreference(downloadpath);

			boolean isPhoneSupports = Utility
					.whetherDeviceSupportsSim(mContext);

			if (isPhoneSupports) {
				// To show Default Messaging
				try {
						category_restore.addPreference(defaultSmsApp);
					
					String mSmsPackage = Telephony.Sms
							.getDefaultSmsPackage(mContext);
					String mGetPackageName = mContext.getPackageName();

					// If no default SMS app is known, or this app is already the default, the
					// summary offers to revert; otherwise it offers to make this app default for
					// restoring messages.
					if (mSmsPackage == null
							|| mSmsPackage.equals(mGetPackageName)) {
						
						setSummaryText(defaultSmsApp,mContext.getResources()
								.getString(R.string.revert_to_default),SUMMARY_DEFAULT_COLOR);
					} else {
						
						setSummaryText(defaultSmsApp,mContext.getResources()
								.getString(R.string.makeidrive_default_torestoresms),SUMMARY_DEFAULT_COLOR);

					}

				} catch (Resources.NotFoundException e) {				
					e.printStackTrace();
				}
			}else{
				
				try {
					PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferencescreen");
					PreferenceCategory category =  (PreferenceCategory) findPreference("restore");

					 if (category != null) 
						 preferenceScreen.removePreference(category);//remove the category 
						 				 
				} catch (Exception e) {
						e.printStackTrace();
				}
				
			}
			
	}else  
	
		{
			 category_restore.removePreference(defaultSmsApp);
			 if(!sSDCard.equals(""))
				 category_restore.addPreference(downloadpath);
			 else
				 
				 try {
					 
					PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferencescreen");//landing Page
					PreferenceCategory category =  (PreferenceCategory) preferenceScreen.findPreference("restore");

					 if (category != null) 
						 preferenceScreen.removePreference(category);//remove the category 
						 				 
				} catch (Exception e) {
						e.printStackTrace();
				}			   
			
		}

		// Check internet connectivity before making rest calls
		if (Utility.isOnline(mContext) == true) {

			getQuotaTask = new GetQuotaTask(this);
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				getQuotaTask
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getQuotaTask.execute();
			}
			
			if (!syncEnabled.equalsIgnoreCase("yes")) {

				SyncCheckTask isSyncCheckTask = new SyncCheckTask(mContext);
				if (android.os.Build.VERSION.SDK_INT >= 14) {
					isSyncCheckTask
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					isSyncCheckTask.execute();
				}
			} 
		}else{
			Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
				
		}
		
		// Re-read on every resume so the checkbox follows the stored value after returning from
		// other screens.
		isPasscodeLockEnabled = settings.getString("passcode",isPasscodeLockEnabled);
		if(isPasscodeLockEnabled.equalsIgnoreCase("y")){
			passcode.setChecked(true);
		}else{
			passcode.setChecked(false);
		}
		
	}

	@Override
	public void onStop() {
	
		super.onStop();

	}
	
	@Override
	public void onPause() {
	
		super.onPause();
	}

	public void logOutFromApp() {
		
			// Logout runs on a new thread. Message 0 opens dialog 31 through fetchHandler, then
			// the device is unregistered, all local data is deleted, message 1 is sent, and the
			// host activity is finished if the fragment is still attached.
			Runnable runnable = new Runnable() {
				public void run() {
				AppLogger.log(mContext, "Logging out....");
				Message msg = new Message();
				msg.obj = 0;
				fetchHandler.sendMessage(msg);
				unregisterGCM();

				Utility.deleteAlldata(mContext);
				Message msg1 = new Message();

				msg1.obj = 1;
				fetchHandler.sendMessage(msg1);
				if (isAdded() && (getActivity() != null)) {
					getActivity().finish();
				}
			}
		};
		new Thread(runnable).start();

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes: 4000 returns from the export screen for a problem report, 333 from
		// automatic backup selection, 200 and 201 from the default SMS change, and 10001 from the
		// billing purchase flow.
		switch (requestCode) {

		case 4000: {
			if (data != null) {
				// Result code 123 with openMailIntent set shows dialog 1; any other result opens
				// the mail app that the returned intent names.
				if(openMailIntent && resultCode == 123){
					showDialogFromFragment(1);
				}else{
			 openMailIntent(content, data.getComponent());
				}
			}
		}
			break;
		
		case 333: {
			// Refreshes the automatic backup summary after its selection screen closes.
			setAutomaticBackupSummaryText();
			
		}
		break;
		
		case 201: {
			if (resultCode == Activity.RESULT_OK) {
				setSummaryText(defaultSmsApp,mContext.getResources().getString(
						R.string.makeidrive_default_torestoresms),SUMMARY_DEFAULT_COLOR);
			}
			
			// Both static flags are reset after the system SMS dialog returns so other screens do
			// not treat this return as leaving or re-entering the app.
			IDriveApplication.isForeground = false;
			IDriveActivity.isBackPressed=false;
		}
		break;
		
		case 200: {
			// Code 200 asked to make this app the default; on success the summary switches to
			// offering a revert.
			if (resultCode == Activity.RESULT_OK) {
				
				setSummaryText(defaultSmsApp,mContext.getResources().getString(
						R.string.revert_to_default),SUMMARY_DEFAULT_COLOR);
				} else
				Toast.makeText(mContext, R.string.makeidrive_default_torestoresms,
						Toast.LENGTH_LONG).show();

			IDriveApplication.isForeground = false;
			IDriveActivity.isBackPressed=false;
		}
		break;
		
			case 10001:
				  // Forwards the purchase flow result so the helper can finish the purchase and
				  // call mPurchaseFinishedListener.
				  if (idHelper!= null) {
					  idHelper.handleActivityResult(requestCode, resultCode, data);
				}
				break;
				
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * To set the Summary String
	 */
	private void setAutomaticBackupSummaryText() {
		// Backup on charge takes precedence over scheduled backup, and both tests only check that
		// the key exists, whatever its stored value.
		SharedPreferences prefs = mContext.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
	
		if (prefs.contains("Backuponcharge"))	{
			setSummaryText(automaticbackup,mContext.getResources().getString(
					R.string.backup_settings_summary_backup_on_charge),SUMMARY_DEFAULT_COLOR);
		}  
		else if (prefs.contains("Schedulebackup")) {
			setSummaryText(automaticbackup,mContext.getResources().getString(
					R.string.backup_settings_summary_schedule_backup),SUMMARY_DEFAULT_COLOR);
		} else {
			setSummaryText(automaticbackup,getResources().getString(
					R.string.backup_settings_summary),SUMMARY_DEFAULT_COLOR);
		}
	}
	
	
	/**
	 * Appending "" turns a null summary into the text "null" instead of throwing. The span covers
	 * the whole text, so the entire summary is drawn in summaryColor.
	 */
	public void setSummaryText(Preference pref, String summary, int summaryColor) {
		// Set the summary
		SpannableString spanSummary = new SpannableString(summary + "");
		spanSummary.setSpan(new ForegroundColorSpan(summaryColor), 0,
				spanSummary.length(), 0);
		pref.setSummary(spanSummary);
	}
	
	/**
	 * The public variants below write one known row each and skip it when the field is still null,
	 * which it is until onCreateView has run.
	 */
	public void setSummaryTextUploadQuality(String summary, int summaryColor) {
		// Set the summary
		SpannableString spanSummary = new SpannableString(summary + "");
		spanSummary.setSpan(new ForegroundColorSpan(summaryColor), 0,
				spanSummary.length(), 0);
		if(uplquality!=null)
		uplquality.setSummary(spanSummary);
	}
	public void setSummaryTextDateFormat(String summary, int summaryColor) {
		// Set the summary
		SpannableString spanSummary = new SpannableString(summary + "");
		spanSummary.setSpan(new ForegroundColorSpan(summaryColor), 0,
				spanSummary.length(), 0);
		if(dateFormat!=null)
		dateFormat.setSummary(spanSummary); 
	}
	public void setSummaryTextDownloadPath(String summary, int summaryColor) {
		// Set the summary
		SpannableString spanSummary = new SpannableString(summary + "");
		spanSummary.setSpan(new ForegroundColorSpan(summaryColor), 0,
				spanSummary.length(), 0);
		if(downloadpath!=null) {
		downloadpath.setSummary(spanSummary);
		}
	}
	
	
	public void setSummaryTextBatterySaver(String summary, int summaryColor) {
		// Set the summary
		SpannableString spanSummary = new SpannableString(summary + "");
		spanSummary.setSpan(new ForegroundColorSpan(summaryColor), 0,
				spanSummary.length(), 0);
		if(batterycheck!=null)
		batterycheck.setSummary(spanSummary);		
	}


    /**
     * Produces the same span as setSummaryText; the sync quota code uses this one and
     * setSummaryText interchangeably.
     */
    void setSyncSummaryText(Preference p, String str, int txtColor) {
        SpannableString msg = new SpannableString(str + "");
        msg.setSpan(new ForegroundColorSpan(txtColor), 0, msg.length(), 0);
        p.setSummary(msg);
    }

    /**
     * Colors the title the same way summaries are colored.
     */
    void setTitleText(Preference p, String str, int txtColor){
        SpannableString msg = new SpannableString(str + "");
        msg.setSpan(new ForegroundColorSpan(txtColor), 0, msg.length(), 0);
        p.setTitle(msg);
    }

    @Override
    public void onDestroy() {
        // Cancels running tasks and detaches the token task so no callback touches a destroyed
        // fragment, then releases the billing helper. super.onDestroy sits in finally so it runs
        // even if a cancel throws.
        try {
            if (getQuotaTask != null) {
                getQuotaTask.cancel(true);
                getQuotaTask = null;
            }
            if (getTokenTask != null) {
                getTokenTask.cancel(true);
                getTokenTask.setActivity(null);
            }
            if(idHelper!=null){
                idHelper.dispose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Refreshed first because a purchase or server update may have changed the stored account
        // type since the view was built.
        acctype = settings.getString("accounttype", acctype);

        // Keys are compared without regard to case; a key with no branch still returns true,
        // marking the click as handled.
        String id = preference.getKey();

        if (id.equalsIgnoreCase("reportproblem")) {
            showReportProblem();
            return true;
        } else if (id.equalsIgnoreCase("rateus")) {
            showRateUs();
            return true;
        } else if (id.equalsIgnoreCase("freespace")) {
            Intent myIntent = new Intent(mContext, FreeSpaceDetailsActivity.class);
            startActivity(myIntent);
            return true;
        } else if (id.equalsIgnoreCase("referfriends")) {
            Intent myIntent = new Intent(mContext, ReferFriends.class);
            startActivity(myIntent);
            return true;
        } else if (id.equalsIgnoreCase("downloadpath")) {
            changeDownloadPath();
            return true;
        } else if (id.equalsIgnoreCase("help")) {
            showHelp();
            return true;
        } else if (id.equalsIgnoreCase("logout")) {
            showlogoutConfirmDialog();
            return true;
        } else if (id.equalsIgnoreCase("schedulebackup")) {
            showSchedulebackupDialog();
        } else if (id.equalsIgnoreCase("Change_pwd")) {
            // This branch only reports a missing connection; no password change is started from
            // here.
            if (!Utility.isOnline(mContext)) {
                Toast.makeText(mContext, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (id.equalsIgnoreCase("upgradePromotion")) {
            if (Utility.isOnline(mContext)) {
                // Paid plan types start the login-then-purchase flow; free accounts get dialog 33;
                // other types do nothing while online.
                if (acctype.equalsIgnoreCase("YMOBSW91")
                        || acctype.equalsIgnoreCase("YMOB77R") || acctype.equalsIgnoreCase("YMOB") || acctype.equalsIgnoreCase("YMOBUN")) {
                    upgradeAccount();
                }

                else if (acctype.equalsIgnoreCase("F")) {
                    showDialogFromFragment(33);
                }
            } else {
                Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
            }
            return true;
        } else if (id.equalsIgnoreCase("upgrade_account")) {

            if (Utility.isOnline(mContext)) {
                launchUpgradeAccountTask();
            } else {
                Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
            }
            return true;
        } else if (id.equalsIgnoreCase("activityreport")) {
            Intent intent = new Intent(mContext, BackupReportMainActivity.class);
            startActivity(intent);
        } else if (id.equalsIgnoreCase("cellular_data")) {
            SharedPreferences prefs = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            if (cellularData.isChecked()) {
                cellularData.setChecked(true);
                edit.putString("UploadMethod", "wifi+data");
                edit.apply();
                AppLogger.log(mContext,TAG+" Upload method = wifi+data ");
            } else {
                cellularData.setChecked(false);
                edit.putString("UploadMethod", "wifi");
                edit.apply();
                AppLogger.log(mContext,TAG+" Upload method = wifi ");
            }
            // Turning data on runs a background check: unprocessed categories are uploaded when
            // the device is on Wi-Fi, or on another network with data uploads allowed.
            // shouldUploadInDataPlan sees the new value because apply updates the in-memory
            // preferences at once.
            if (cellularData.isChecked()) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean hasUnprocessedCategories = Utility.checkUnProcessedCategoriesNoInternet(mContext);
                        if (hasUnprocessedCategories && (!isCurrentlyUsingWifi(mContext) && shouldUploadInDataPlan(mContext))) {
                            UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(mContext);
                            uploadCategoriesHandler.uploadUnprocessedCategoriesWhenNoInternet();
                        } else if (hasUnprocessedCategories && isCurrentlyUsingWifi(mContext)) {
                            UploadCategoriesHandler uploadCategoriesHandler = new UploadCategoriesHandler(mContext);
                            uploadCategoriesHandler.uploadUnprocessedCategoriesWhenNoInternet();
                        }
                    }
                });
                thread.start();
            }
            return true;
        } else if (id.equalsIgnoreCase("autocamera_settings")) {
            SharedPreferences prefs1 = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs1.edit();
            if (autoCameraSettings.isChecked()) {
                autoCameraSettings.setChecked(true);
                edit.putString("UploadVideo", "enable");
                edit.commit();
                if (prefs1.getBoolean("Autocameraupload", false)) {
                    onAutoCameraVideosSelected(true);
                }
            } else {
                autoCameraSettings.setChecked(false);
                edit.putString("UploadVideo", "disable");
                edit.commit();
                if (prefs1.getBoolean("Autocameraupload", false)) {
                    onAutoCameraVideosSelected(false);
                }
            }
            return true;
        } else if (id.equalsIgnoreCase("backup_on_charge")) {
            if (Utility.isOnline(mContext)) {
                onClickBackupOnCharge();
            } else {
                AppLogger.log(mContext,TAG+" :No Internet connection");
                Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
            }
            return true;
        } else if(id.equalsIgnoreCase("automaticbackup")){
            onClickAutomaticBackup();

            return true;
        }else if (id.equalsIgnoreCase("managedevice")) {
            // Will show the manage devices activity here.
            showManageDevice();
            return true;

        } else if (id.equalsIgnoreCase("passcode")) {
            // Resets the checkbox to the stored state before opening the passcode screen, so the
            // click alone does not change it.
            if (isPasscodeLockEnabled.equalsIgnoreCase("y")) {
                passcode.setChecked(true);
            } else {
                passcode.setChecked(false);
            }
            launchPasscodeScreen();
            return true;
        } else if (id.equalsIgnoreCase("uplquality")) {

            return true;
        } else if (id.equalsIgnoreCase("defaultsms")) {
            // Only on KitKat or later, we will proceed further.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // If another app is the default, its package is saved in a file named as never
                // deleted, then the user is asked to make this app the default (result 200).
                // Otherwise the user is asked to hand the role back to the saved package, or to
                // the current default when none was saved (result 201).
                String myPackageName = mContext.getPackageName();
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(mContext);
                SharedPreferences neverDeletePrefs = mContext.getSharedPreferences("IDrivePrefFileNeverdelete", Context.MODE_PRIVATE);
                if (defaultSmsPackageName != null && !defaultSmsPackageName.equals(myPackageName)) {
                    SharedPreferences.Editor e = neverDeletePrefs.edit();
                    e.putString("defaultmessagingapp", defaultSmsPackageName);
                    e.commit();
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, myPackageName);
                    getActivity().startActivityForResult(intent,200);
                }else {
                    String defaultsms = neverDeletePrefs.getString("defaultmessagingapp", defaultSmsPackageName);
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultsms);
                    getActivity().startActivityForResult(intent,201);
                }
            }
            return true;
        } else if(id.equalsIgnoreCase("batterycheck")){

            return true;

        }else if (id.equalsIgnoreCase("people")){
        }
        return true;
    }

    public void showSchedulebackupDialog() {
        // Result code 101 has no case in onActivityResult, so returning from this screen triggers
        // no refresh.
        Intent intent = new Intent(mContext, ScheduleBackupCategorySelectingActivity.class);
        this.startActivityForResult(intent, 101);
    }

    public void onClickBackupOnCharge() {

        Intent intent = new Intent(mContext, BackupOnChargeSelectingActivity.class);
        this.startActivityForResult(intent, 211);
    }

    public void onClickAutomaticBackup(){
        // The cast requires the host activity to be a SettingsActivity; any other host throws
        // ClassCastException here. The result with code 333 is handled in onActivityResult.
        Intent intent = new Intent(mContext, AutomaticBackupSelectionActivity.class);
        ((SettingsActivity)getActivity()).startActivityForResult(intent, 333);
    }

    /**
     * Launches the Passcode screen.
     */
    void launchPasscodeScreen() {
        // SINGLE_TOP reuses a passcode screen already on top instead of stacking a second one.
        Intent passcodeIntent = new Intent(mContext, PasscodeScreenActivity.class);
        passcodeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ((SettingsActivity) getActivity()).startActivity(passcodeIntent);
    }

    /**
     * Launches the ManageDeviceActivity activity here.
     */
    private void showManageDevice() {
        // No result is expected from the device management screen.
        Intent manageDeviceIntent = new Intent(mContext, ManageDeviceActivity.class);
        startActivity(manageDeviceIntent);
    }

    private void setCheckBox() {
        // Any stored method containing "data", such as "wifi+data", shows the cellular checkbox as
        // checked.
        String connectionMode = "";
        SharedPreferences prefs = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
        connectionMode = prefs.getString("UploadMethod", "");
        if (connectionMode.contains("data")) {
            cellularData.setChecked(true);
        } else {
            cellularData.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles clicks on rows inflated by a layout; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.id_row_help:
                showHelp();
                break;
            case R.id.id_row_reportproblem:
                showReportProblem();
                break;
            case R.id.id_row_upgrade_acct:
                launchUpgradeAccountTask();
                break;
        }

    }

    void launchUpgradeAccountTask() {
        // The "upgrade" argument tells the token task which token to fetch; its result arrives in
        // onGetTokenTaskCompleted.
        getTokenTask = new GetTokenTask(mContext,
                SettingsPreferenceFragment.this);
        if (Build.VERSION.SDK_INT >= 14)
            getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");
        else
            getTokenTask.execute("upgrade");
    }

    public void showPasswordDialog(String password, String currentpassword, String confpassword) {
        // The first argument becomes the current password and confpassword becomes the new one;
        // the middle argument is not passed on.
        changePasswordTask(password, confpassword);
    }

    public boolean checkPassword(String param) {

        // Matches the whole string against TEXT_PASSWORD_PATTERN, not just a prefix.
        return TEXT_PASSWORD_PATTERN.matcher(param).matches();

    }

    //change password to call the task
    private void changePasswordTask(String password, String currentpassword) {
        // The two strings flow through ChangePassTask into changePassword as (current password,
        // new password).
        changePassTask = new ChangePassTask(this);
        if (Build.VERSION.SDK_INT >= 14)
            changePassTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            password, currentpassword);
        else
            changePassTask.execute(password, currentpassword);
    }

    public void onChangePasswordTaskCompleted(){
        // Only a non-null result is handled. Checks run in order and several use substring tests,
        // so a message containing "ACCOUNT IS BLOCKED" is caught before later branches;
        // credential, cancelled, blocked, unconfigured and authentication errors delete all local
        // data.
        String rep = changePassTask.getResult();
        if (rep != null) {
            if (rep.equalsIgnoreCase("SUCCESS")) {
                Utility.showToast(mContext, mContext.getResources().getString(R.string.SUCCESS_PASS_CHANGED));
                SendNotificationTask notificationTask = new SendNotificationTask(mContext);
                // The two arguments ("" and "1202") are passed to the notification task as given.
                notificationTask.execute("","1202");

            } else {
                if ((rep.toLowerCase().indexOf("invalid username or password") != -1)
                        || rep.equalsIgnoreCase("INVALID PASSWORD")
                        || rep.equalsIgnoreCase("INVALID USER")) {

                    Utility.deleteAlldata(mContext);
                    Toast.makeText(mContext,
                            R.string.ERROR_PASSWORD_CHANGE,
                            Toast.LENGTH_SHORT).show();

                } else if (rep.equalsIgnoreCase("you are trying to access a canceled account.")) {

                    Utility.deleteAlldata(mContext);
                    Toast.makeText(mContext,
                            R.string.try_to_access_cancelled_account,
                            Toast.LENGTH_SHORT).show();

                } else if (rep.indexOf("ACCOUNT IS BLOCKED") != -1) {

                    Utility.deleteAlldata(mContext);
                    Toast.makeText(mContext,
                            R.string.account_blocked,
                            Toast.LENGTH_SHORT).show();

                } else if (rep.indexOf("INVALID SERVER ADDRESS") != -1) {

                    getServerThreadCall(false,mContext);

                } else if (rep.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

                    Utility.deleteAlldata(mContext);
                    Toast.makeText(mContext,
                            R.string.accountnotyetconfigured,
                            Toast.LENGTH_SHORT).show();
                } else if (rep.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.deleteAlldata(mContext);
                    Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (rep.indexOf("Your account is temporarily unavailable") != -1) {

                    Utility.showToast(mContext,
                            mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

                } else if (rep.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    Utility.showLongToast(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                } else if (rep.equalsIgnoreCase(mContext.getResources().getString(R.string.server_error_connection_msg))) {
                    Utility.showToast(mContext, mContext.getResources().getString(R.string.server_error_connection_msg));
                }else{
                    Utility.showToast(mContext, rep);
                }
            }

        }

    }

    /**
     * The username and decrypted private key come from the shared file; the first argument is sent
     * as PASSWORD and the second as NEW_PASSWORD. The result is "SUCCESS", the server's error
     * message, or a local error text for protocol, connection and other failures.
     */
    private String changePassword(String userEmail, String password) {
        SharedPreferences prfs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String username = prfs.getString("username", "");
        String pvtKey = prfs.getString("encpassword", "");
        pvtKey = (pvtKey == null || pvtKey.equalsIgnoreCase("")) ? pvtKey : Utility
                .getDecryptedPvtKey(mContext, pvtKey);

        String rep = null;
        InputStream in = null;
        ByteArrayOutputStream boas = null;
        try {
            in = OpenHttpConnectionForPasswordChange(
                    "https://app.service.example/appjsp/EditPassword.jsp",
                    username, userEmail, password, pvtKey);

            // Preset so a readable reply parsed as SUCCESS leaves it unchanged; every other path
            // overwrites it.
            rep = "SUCCESS";

            if (in != null) {
                boas = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int rd;
                while ((rd = in.read(buffer)) >= 0) {

                    boas.write(buffer, 0, rd);
                }
                byte[] cntnt = boas.toByteArray();
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String s2 = new String(cntnt);
                if (s2.trim().equals("")) {
                    rep = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                } else {

                    XMLParser parser = new XMLParser(18, mContext);
                    parser.parseDocument(s2);
                    String response = parser.getResponse();

                    if (response.equals("SUCCESS")) {

                        //On successfully change the password, value of the sync password should be changed with the new one
                        ArrayList<Hashtable<String, String>> list = parser.getTotalList();

                        // On success the first row's "sync_password" and the new password are both
                        // committed, keeping the sync and main credentials in step.
                        if (list != null && list.size() > 0) {

                            String syncPwd = list.get(0).get("sync_password");

                            SharedPreferences.Editor edit = prfs.edit();
                            edit.putString("idrivesync_password", syncPwd);
                            edit.putString("password", password);
                            edit.commit();
                        }

                    } else {
                        rep = parser.getErrorMessage();
                    }
                }
            } else {
                rep = null;
            }
        } catch (ClientProtocolException cpe) {
            rep = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException ioe) {
            if (String.valueOf(ioe.getMessage())
                    .contains("Connection refused")) {
                rep = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                rep = mContext.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            rep = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            // Any failure while closing, including a null stream, is caught and printed.
            try {
                in.close();
                boas.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rep;
    }

    /**
     * Same form POST as the other endpoints, with NEW_PASSWORD added and pvtkey only when a
     * private key exists. getActivity() supplies the context for the certificate factory, so the
     * fragment must still be attached while the task runs.
     */
    private InputStream OpenHttpConnectionForPasswordChange(String aServerUrl,String username, String password, String new_password, String encoded_pvt_key) throws IOException, ClientProtocolException {

        try {

            String privateKey = null;
            if(encoded_pvt_key == null){
                privateKey = "";
            }
            else{
                privateKey =  encoded_pvt_key;
            }

            String parametersBody = "USERNAME=" + URLEncoder.encode(username, "UTF-8") +
                    "&PASSWORD=" + URLEncoder.encode(password, "UTF-8")+"&NEW_PASSWORD="
                    + URLEncoder.encode(new_password, "UTF-8");

            if (!privateKey.equals("")) {
                parametersBody += "&pvtkey="
                        + URLEncoder.encode(privateKey, "UTF-8");
            }

            URL url = new URL(aServerUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
            } catch (CertificateException e2) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e2) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e2) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e2) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(parametersBody);
            wr.flush();
            wr.close();

            // Reading the response code forces the request to complete first; getInputStream then
            // throws an IOException for HTTP error statuses, which the catch below rewraps.
            conn.getResponseCode();
            InputStream in = conn.getInputStream();
            String encoding = conn.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
            return in;
        }

        catch (ClientProtocolException e) {

            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if(errorMessage != null){
                throw new IOException(errorMessage);
            }
            else{
                throw new IOException(
                        mContext.getResources().getString(
                                R.string.server_error_connection_msg));
            }
        }

    }

    private void showlogoutConfirmDialog() {
        // Cancels the running quota task and clears the field; a later resume starts a new one.
        if (null != getQuotaTask) {
            getQuotaTask.cancel(true);
            getQuotaTask = null;
        }
    }

    private void showHelp() {
        Intent in = new Intent(mContext, MyHelpActivity.class);
        startActivity(in);

    }

    private void showRateUs(){
        // Opens the store's details page for this package; without an app that handles it, a toast
        // is shown.
        final Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(goToMarket);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(mContext, R.string.UNABLE_TO_LAUNCH_MARKET, Toast.LENGTH_SHORT).show();
        }
    }

    private void changeDownloadPath(){
        // Resolves the secondary storage path the same way onResume does, falling back to empty on
        // any error.
        String fileStorageDir = "";
        try {
            Environment2.updateDevices();
            if(Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(
                    Environment.MEDIA_MOUNTED)){
                fileStorageDir = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
            }
            else{
                fileStorageDir = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileStorageDir = "";
        }

        if(!fileStorageDir.equals("")){
        }
    }

    /**
     * Opens the export screen to prepare a problem report mail.
     */
    private void showReportProblem() {
        // The report text is built before the export screen opens and kept in content, because it
        // is used when result 4000 comes back in onActivityResult.
        if (Utility.isOnline(mContext)) {

            content = generateContent();

            Intent in = new Intent(mContext, ExportActivity.class);
            in.putExtra("mail", "yes");
            getActivity().startActivityForResult(in, 4000);
        } else {
            Utility.showToast(mContext,
                    Utility.getNoInternetErrorMessage(mContext));

        }

    }

    /**
     * This method is used for creating the content of the email
     *
     * @return the report text as HTML
     */
    private String generateContent() {
        // Each line ends with <br> because the text is later turned into styled text with
        // Html.fromHtml. The result has four lines: username, app version, API level and device
        // model.
        final String username = mContext.getSharedPreferences("IDrivePrefFile",
                Context.MODE_PRIVATE).getString("username", "");
        String content = "";

        content += "UserName : " + username + "<br>";

        content += "Version : " + appVersion + "<br>";
        content += "Android Api Level : " + Build.VERSION.SDK_INT + "<br>";
        content += "Model Name : " + Build.MODEL + "<br>";

        return content;
    }

    private void openMailIntent(String content, ComponentName comp) {

        // The mailto data with an HTML type and the explicit component send the report to the mail
        // app the user chose on the export screen.
        final Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);

        mailIntent.setDataAndType(Uri.parse("mailto:"), "text/html");
        mailIntent.setComponent(comp);
        mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { "support@mail.example" });
        mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                mContext.getResources().getString(R.string.MAIL_SUBJECT));
        mailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                Html.fromHtml(content));

        File storage = Environment.getExternalStorageDirectory();
        File filesDir = mContext.getFilesDir();
        File sdCard =  filesDir;
        // The log is looked for in the app's files directory as Applogger/idrive_log.txt and
        // attached through the FileProvider authority only when it exists.
        File log = new File(sdCard, "Applogger");
        File file = new File(log, "idrive_log.txt");
        // Attach the app log when it exists
        if (file.exists()) {
            Uri u1 = FileProvider.getUriForFile(mContext, "com.dordero.android.idriveonline.provider",file);
            mailIntent.putExtra(Intent.EXTRA_STREAM, u1);
            mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // From API 16 the platform copies EXTRA_STREAM into the intent's ClipData so the grant
            // flag covers the file; on older versions each package that can handle the intent gets
            // an explicit read grant.
            if (Build.VERSION.SDK_INT < 16) {
                List<ResolveInfo> resInfoList = mContext.getPackageManager()
                        .queryIntentActivities(mailIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    mContext.grantUriPermission(packageName, u1,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }

        try {
            startActivity(mailIntent);
        } catch (ActivityNotFoundException ex) {
            Utility.showToast(mContext,
                    mContext.getResources().getString(
                            R.string.NO_EMAIL_CLIENTS_INSTALLED));
        }
    }

    public void onQuotaTaskCompleted() {
        try{
            // getQuotaTask was pointed at the finishing task just before this call, so its result
            // is the current one; a null result becomes "" and shows nothing.
            String response = getQuotaTask.getResult();

            if (null == response) {
                response = "";
            }
            if (response.equalsIgnoreCase("SUCCESS")) {
                String total_quota = settings.getString("totalquota", "");
                String used_quota = settings.getString("usedquota", "");
                String accounttype = settings.getString("accounttype", "");
                String playstatus = settings.getString("playtype", "");

                // "YMOBUNLT", "YMOBUN" and "S" show only the used amount; other types show used
                // "of" total, or the loading text while either formatted value is empty.
                String CalculateTotal = Utility.getTotalQuota(total_quota);

                String CalculateUsed = Utility.getFileSizeForSettings_new(used_quota);
                setSummaryText(plan, playstatus ,SUMMARY_DEFAULT_COLOR);
                if(accounttype.equalsIgnoreCase("YMOBUNLT") || accounttype.equalsIgnoreCase("YMOBUN") || accounttype.equalsIgnoreCase("S")){
                    setSummaryText(idriveQuota, CalculateUsed  , SUMMARY_DEFAULT_COLOR);
                }else{
                    if(CalculateUsed.isEmpty() || CalculateTotal.isEmpty()){
                        setSummaryText(idriveQuota, mContext.getResources().getString(R.string.MESG_LOADING) , SUMMARY_DEFAULT_COLOR);
                    }
                    else{
                        setSummaryText(idriveQuota, CalculateUsed+mContext.getResources().getString(R.string.of)+CalculateTotal+mContext.getResources().getString(R.string.out_of_used) , SUMMARY_DEFAULT_COLOR);
                    }

                }

                // With sync enabled the sync row gets the same treatment from the sync keys; a
                // disabled row is added back to the main category before its summary is set.
                if(syncEnabled.equalsIgnoreCase("yes")) {
                    String total_sync_quota = settings.getString("synctotalquota", "");
                    String used_sync_quota = settings.getString("syncusedquota", "");
                    String CalculateTotalSyncQuota = Utility.getTotalQuota(total_sync_quota);
                    String CalculateUsedSyncQuota = Utility.getFileSizeForSettings_new(used_sync_quota);
                    if (accounttype.equalsIgnoreCase("YMOBUNLT") || accounttype.equalsIgnoreCase("YMOBUN")|| accounttype.equalsIgnoreCase("S")) {

                        if (syncQuota.isEnabled()) {
                            setSyncSummaryText(syncQuota, CalculateUsedSyncQuota , SUMMARY_DEFAULT_COLOR);

                        } else {
                            category.addPreference(syncQuota);
                            setSyncSummaryText(syncQuota, CalculateUsedSyncQuota , SUMMARY_DEFAULT_COLOR);

                        }
                    } else {

                        if (syncQuota.isEnabled()) {
                            if (CalculateUsedSyncQuota.isEmpty() || CalculateTotalSyncQuota.isEmpty()) {
                                setSummaryText(syncQuota, mContext.getResources().getString(R.string.MESG_LOADING), SUMMARY_DEFAULT_COLOR);
                            } else {
                                setSyncSummaryText(syncQuota, CalculateUsedSyncQuota + mContext.getResources().getString(R.string.of) + CalculateTotalSyncQuota + mContext.getResources().getString(R.string.out_of_used), SUMMARY_DEFAULT_COLOR);
                            }
                        } else {
                            category.addPreference(syncQuota);
                            if (CalculateUsedSyncQuota.isEmpty() || CalculateTotalSyncQuota.isEmpty()) {
                                setSummaryText(syncQuota, mContext.getResources().getString(R.string.MESG_LOADING), SUMMARY_DEFAULT_COLOR);
                            } else {
                                setSyncSummaryText(syncQuota, CalculateUsedSyncQuota + mContext.getResources().getString(R.string.of) + CalculateTotalSyncQuota + mContext.getResources().getString(R.string.out_of_used), SUMMARY_DEFAULT_COLOR);
                            }

                        }
                    }
                }
            }
            else if (response.toLowerCase().indexOf(
                    "invalid username or password") != -1
                    || response.equalsIgnoreCase("INVALID PASSWORD")
                    || response.equalsIgnoreCase("INVALID USER")) {
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE,
                        Toast.LENGTH_SHORT).show();

            } else if (response.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.try_to_access_cancelled_account,
                        Toast.LENGTH_SHORT).show();

            }else if(response !=null && response.indexOf("ACCOUNT IS BLOCKED")!=-1){
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.account_blocked,Toast.LENGTH_SHORT).show();
            } else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
                getServerThreadCall(false,mContext);
            } else if (response.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.accountnotyetconfigured,
                        Toast.LENGTH_SHORT).show();
            } else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(mContext);
                Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            }
            else if (response.indexOf("Your account is temporarily unavailable") != -1) {
                Utility.showToast(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            }
            else if(response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
                Utility.showLongToast(mContext,mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            }
            else if (response.equalsIgnoreCase(mContext
                    .getResources().getString(
                            R.string.server_error_connection_msg))) {
                // connection errors are not shown
            } else if (!response.equals("")) {
                Toast.makeText(mContext, response, Toast.LENGTH_SHORT)
                        .show();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    public String getSyncAccQuota()  {
        // POSTs the sync username, password and decrypted key to the getAccountQuota path on the
        // stored sync server and, on SUCCESS, stores total, used and file count under the sync
        // keys. The return value is "SUCCESS", the parser's error message, a local error text, or
        // null when the server address was reported invalid.
        try {
            String response = null;
            InputStream is = null;
            ByteArrayOutputStream out = null;
            SharedPreferences preferences= mContext.getSharedPreferences(
                    "IDrivePrefFile", 0);
            String sync_username = preferences.getString("idrivesync_username", "");
            String sync_password = preferences.getString("idrivesync_password", "");
            String sync_server_address = preferences.getString("idrive_sync_server_address", "");
            String sync_encrypted_pvt_key = preferences.getString("encpassword", "");
            if (null != sync_encrypted_pvt_key
                    && !sync_encrypted_pvt_key.equalsIgnoreCase("")) {
                sync_encrypted_pvt_key = Utility.getDecryptedPvtKey(
                        mContext, sync_encrypted_pvt_key);
            }
            String url = "https://" + sync_server_address + "/"
                    + "evs/getAccountQuota";
            try {
                is = OpenHttpConnectionForServerAddress(url,
                        sync_username, sync_password, sync_encrypted_pvt_key);
                out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int count = -1;
                while ((count = is.read(buf)) >= 0)
                    out.write(buf, 0, count);
                byte[] data = out.toByteArray();
                String result = new String(data, "UTF-8");
                if (result.trim().equals("")) {
                    response = mContext.getResources().getString(
                            R.string.ERROR_NO_RESPONSE);
                } else {
                    XMLParser parser = new XMLParser(8,
                            mContext);
                    parser.parseDocument(result);
                    String serverresponse = parser.getResponse();
                    if (serverresponse.equalsIgnoreCase("SUCCESS")) {
                        ArrayList<Hashtable<String, String>> quotaList = parser
                                .getTotalList();
                        if (null != quotaList && quotaList.size() > 0) {
                            Hashtable<String, String> totalhashtable = quotaList
                                    .get(0);

                            String totalquota = totalhashtable
                                    .get("totalquota");

                            String usedquota = totalhashtable
                                    .get("usedquota");

                            String filecount = totalhashtable
                                    .get("filecount");

                            if(null != totalquota){
                                SharedPreferences.Editor mPrefsEditor = preferences.edit();
                                mPrefsEditor.putString("synctotalquota", totalquota);
                                mPrefsEditor.putString("syncusedquota", usedquota);
                                mPrefsEditor.putString("syncfilecount", filecount);
                                mPrefsEditor.commit();

                            }
                            else {
                                response = mContext.getResources().getString(
                                        R.string.ERROR_NO_RESPONSE);
                            }
                        }
                        else{
                            response = mContext.getResources().getString(
                                    R.string.ERROR_NO_RESPONSE);
                        }
                        // Overwrites any "no response" text set just above, so a SUCCESS status
                        // returns "SUCCESS" even when no row or total was present.
                        response = "SUCCESS";
                        return response;
                    } else if (serverresponse.indexOf("INVALID SERVER ADDRESS") != -1) {
                        getServerThreadCall(true,mContext);
                        return response;
                    } else {
                        response = parser.getErrorMessage();
                        return response;
                    }

                }
            } catch (ClientProtocolException e) {
                response = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
            } catch (IOException e) {
                if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                    response = "ACCOUNT IS UNDER MAINTENANCE";

                } else {
                    response = mContext.getResources()
                            .getString(R.string.server_error_connection_msg);
                }
            } catch (Exception e) {
                response = Utility.getNoInternetErrorMessage(mContext);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return response;
        }catch (Throwable re){
            // rethrow$ lets the original throwable leave this method unchanged while the method
            // declares no checked exceptions.
            throw rethrow$(re);
        }
    }

    public void onSyncQuotaTaskCompleted() {
        String authenticationStatus = "";

        try {
            // Reads the task stored by getSyncQuota. On "SUCCESS" the sync row is formatted like
            // the main quota row; other texts go through the same error chain as the other
            // callbacks, and the surrounding catch absorbs any exception raised while classifying.
            authenticationStatus = getSyncQuotaTask.getResult();
            String syncTotalQuota = "";
            String syncUsedQuota = "";
            String accountType = "";
            String syncTotalQuotaWithCommas = "";
            String syncUsedQuotaWithCommas = "";

            if (authenticationStatus != null && authenticationStatus.equalsIgnoreCase("SUCCESS")) {


                syncTotalQuota = settings.getString("synctotalquota", "");
                syncUsedQuota = settings.getString("syncusedquota", "");
                accountType = settings.getString("accounttype", "");
                settings.getString("playtype", "");



                syncTotalQuotaWithCommas = Utility.getTotalQuota(syncTotalQuota);
                syncUsedQuotaWithCommas = Utility.getFileSizeForSettings_new(syncUsedQuota);

                // Same rule as the main quota: these three types show only the used amount, other
                // types show used "of" total or the loading text while either value is empty.
                if (accountType.equalsIgnoreCase("YMOBUNLT") || accountType.equalsIgnoreCase("YMOBUN") || accountType.equalsIgnoreCase("S")) {
                    if (syncQuota.isEnabled()) {
                        setSyncSummaryText(syncQuota, syncUsedQuotaWithCommas, SUMMARY_DEFAULT_COLOR);
                    } else {
                        category.addPreference(syncQuota);
                        setSyncSummaryText(syncQuota, syncUsedQuotaWithCommas, SUMMARY_DEFAULT_COLOR);
                    }
                }
                else {

                    if (syncQuota.isEnabled()) {
                        if (!syncUsedQuotaWithCommas.isEmpty() && !syncTotalQuotaWithCommas.isEmpty())
                            setSyncSummaryText(syncQuota, (syncUsedQuotaWithCommas + mContext.getResources().getString(R.string.of) + syncTotalQuotaWithCommas + mContext.getResources().getString(R.string.out_of_used)), SUMMARY_DEFAULT_COLOR);
                        else
                            setSummaryText(syncQuota, mContext.getResources().getString(R.string.MESG_LOADING), SUMMARY_DEFAULT_COLOR);
                    } else {
                        category.addPreference(syncQuota);
                        if (!syncUsedQuotaWithCommas.isEmpty() && !syncTotalQuotaWithCommas.isEmpty())
                            setSyncSummaryText(syncQuota, (syncUsedQuotaWithCommas + mContext.getResources().getString(R.string.of) + syncTotalQuotaWithCommas + mContext.getResources().getString(R.string.out_of_used)), SUMMARY_DEFAULT_COLOR);
                        else
                            setSummaryText(syncQuota, mContext.getResources().getString(R.string.MESG_LOADING), SUMMARY_DEFAULT_COLOR);
                    }
                }

            } else if(authenticationStatus != null && authenticationStatus.toLowerCase().indexOf("invalid username or password")!=-1 || authenticationStatus.equalsIgnoreCase("INVALID PASSWORD") || authenticationStatus.equalsIgnoreCase("INVALID USER")) {
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext,  R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();


            } else if (authenticationStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
                getServerThreadCall(true, mContext);

            } else if (authenticationStatus.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(mContext);

                Toast.makeText(mContext, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();


            } else if (authenticationStatus.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(mContext);

                Utility.showToast(mContext, mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if(authenticationStatus!=null && authenticationStatus.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

            } else if(authenticationStatus != null && authenticationStatus.indexOf("ACCOUNT IS BLOCKED") != -1){
                Utility.deleteAlldata(mContext);
                Toast.makeText(mContext, R.string.account_blocked, Toast.LENGTH_SHORT).show();
            } else if (authenticationStatus.indexOf("Your account is temporarily unavailable") != -1) {

                Utility.showToast(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (authenticationStatus.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

                Utility.showLongToast(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (!authenticationStatus.equalsIgnoreCase(mContext.getResources().getString(R.string.server_error_connection_msg)) && !(authenticationStatus == null) && !authenticationStatus.equals("")) {
                Toast.makeText(mContext, authenticationStatus, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getAccQuota(Context mContext) {
        // Static so the task can call it with a context and no fragment. It POSTs the shared
        // credentials to the account info endpoint and parses type 22 XML; on SUCCESS it stores
        // quota, plan, end date, account type and plan code, and sync quota when sync is enabled.
        // Returns "SUCCESS", the parser's error, a local error text, or "" when the server address
        // was invalid.
        String responseText = "";
        String errorMessage ="";
        try {
            SharedPreferences settings = mContext.getApplicationContext().getSharedPreferences("IDrivePrefFile", 0);
            String uid = settings.getString("username", "");
            String pwd = settings.getString("password", "");
            String pvtKey = settings.getString("encpassword", "");
            if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
                pvtKey = Utility.getDecryptedPvtKey(mContext.getApplicationContext(), pvtKey);
            }
            String url = "https://app.cloudvendor.example/appjsp/AccountInfo.jsp";
            InputStream in = null;
            ByteArrayOutputStream outputStream = null;
            try {
                in = OpenHttpConnectionForAccountDetails(url, uid,
                        pwd, pvtKey, mContext);
                outputStream = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) >= 0) {
                    outputStream.write(buf, 0, len);
                }
                byte[] response = outputStream.toByteArray();
                responseText = new String(response, "UTF-8");
                if (!responseText.trim().equals("")) {
                    XMLParser objXML = new XMLParser(22, mContext);
                    objXML.parseDocument(responseText);
                    String status = objXML.getResponse();
                    if (status.equalsIgnoreCase("SUCCESS")) {
                        ArrayList<Hashtable<String, String>> list = objXML
                                .getTotalList();
                        if (list != null && list.size() > 0) {
                            Hashtable<String, String> hash = list.get(0);
                            String totalQuota = hash.get("totalquota");
                            String usedQuota = hash.get("usedquota");
                            String fileCount = hash.get("fcount");
                            String planType = hash.get("playtype");
                            String accountExpirationDate = hash.get("enddate");
                            String accountType = hash.get("accounttype");
                            String encKeyVerification = hash.get(("encstatus"));
                            String typeOfAccount = hash.get("planCode");
                            // An "encstatus" of "NOT CONFIGURED" deletes all local data, yet the
                            // quota values below are still written afterwards.
                            if (encKeyVerification != null && encKeyVerification.equalsIgnoreCase("NOT CONFIGURED")) {
                                Utility.deleteAlldata(mContext);
                            }

                            if (totalQuota != null) {
                                SharedPreferences.Editor PE = settings.edit();
                                PE.putString("totalquota", totalQuota);
                                PE.putString("usedquota", usedQuota);
                                PE.putString("filecount", fileCount);
                                PE.putString("playtype", planType);
                                PE.putString("enddate", accountExpirationDate);
                                PE.putString("accounttype", accountType);
                                PE.putString("typeofaccount", typeOfAccount);
                                PE.commit();
                            } else {
                                errorMessage = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                            }
                            // "idrivesync_totalquota" is saved as "synctotalquota" and
                            // "idrivesync_usedQuota" as "syncusedquota".
                            if(syncEnabled.equalsIgnoreCase("YES")) {
                                String syncUsedQuota = hash.get("idrivesync_totalquota");
                                String synctotalQuota = hash.get("idrivesync_usedQuota");

                                if (syncUsedQuota != null) {
                                    SharedPreferences.Editor PE = settings.edit();
                                    PE.putString("synctotalquota", syncUsedQuota);
                                    PE.putString("syncusedquota", synctotalQuota);
                                    PE.commit();
                                } else {
                                    errorMessage = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                                }
                            }
                        } else {
                            errorMessage = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                        }

                        // Overwrites the no-response texts above, so a SUCCESS status always
                        // returns "SUCCESS".
                        errorMessage = "SUCCESS";
                    } else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
                        // errorMessage stays "" here, so onQuotaTaskCompleted shows nothing and
                        // only the background server lookup runs.
                        getServerThreadCall(true,mContext);
                    } else {
                        errorMessage = objXML.getErrorMessage();
                    }
                } else {
                    errorMessage = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                }

            } catch (ClientProtocolException e) {
                errorMessage = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
            } catch (IOException e) {
                String error = e.getMessage();
                if (String.valueOf(error).contains("Connection refused")) {
                    errorMessage = "ACCOUNT IS UNDER MAINTENANCE";
                } else {
                    errorMessage = mContext.getResources().getString(R.string.server_error_connection_msg);
                }
            } catch (Exception e) {
                errorMessage = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                try {
                    if(in!=null) {
                        in.close();
                    }
                    if(outputStream!=null){
                        outputStream.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }

        return errorMessage;
    }

    private InputStream OpenHttpConnectionForServerAddress(String urlString,
                                                           String uid, String pwd, String pvtKey) throws IOException,
            ClientProtocolException {
        // Sends lowercase uid and pwd fields, unlike the uppercase USERNAME and PASSWORD used by
        // the other endpoints; pvtkey is added only when a key is present. The certificate factory
        // uses getActivity(), so the fragment must still be attached.
        InputStream in = null;

        HttpsURLConnection httpsURLConnection = null;
        if (pvtKey == null) pvtKey = "";
        String data = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
                + URLEncoder.encode(pwd, "UTF-8");
        if (!pvtKey.equals("")) {
            data += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
        }

        try {
            URL url = new URL(urlString);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            try {
                SSLSocketFactory sslSocketFactory = Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext());
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);

            } catch (CertificateException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(getResources().getString(R.string.client_certificate_exception));
            }
            httpsURLConnection.setRequestMethod("POST");

            httpsURLConnection.setRequestProperty("Accept-Encoding", "gzip");

            httpsURLConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(httpsURLConnection.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            in = httpsURLConnection.getInputStream();
            String encoding = httpsURLConnection.getContentEncoding();

            if (encoding != null
                    && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String error = e.getMessage();
            if (error != null)
                throw new IOException(error);
            else
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
        }
        return in;
    }

    private static InputStream OpenHttpConnectionForAccountDetails(String urlString,
                                                                   String uid, String pwd, String pvtKey, Context mContext) throws IOException,
            ClientProtocolException {
        // Static twin of the connection helpers, taking the context as a parameter so the static
        // getAccQuota and the task can both use it.
        InputStream in = null;

        HttpsURLConnection httpsURLConnection = null;
        if (pvtKey == null) pvtKey = "";
        String data = "USERNAME=" + URLEncoder.encode(uid, "UTF-8") + "&PASSWORD="
                + URLEncoder.encode(pwd, "UTF-8");
        if (!pvtKey.equals("")) {
            data += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
        }

        try {
            URL url = new URL(urlString);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            try {
                SSLSocketFactory sslSocketFactory = Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext());
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);

            } catch (CertificateException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));
            }
            httpsURLConnection.setRequestMethod("POST");

            httpsURLConnection.setRequestProperty("Accept-Encoding", "gzip");

            httpsURLConnection.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(httpsURLConnection.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            in = httpsURLConnection.getInputStream();
            String encoding = httpsURLConnection.getContentEncoding();

            if (encoding != null
                    && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            String error = e.getMessage();
            if (error != null)
                throw new IOException(error);
            else
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
        }
        return in;
    }

    @Override
    public void onGetTokenTaskCompleted(String result) {
        // Expects "STATUS:MESSAGE"; a result with no colon is ignored. Example: "SUCCESS:abc123"
        // stores and opens token "abc123". Only the text between the first and second colon is
        // used, so any later part is dropped.
        if (result.indexOf(":") != -1) {
            String[] strRes = result.split(":");
            String status = strRes[0];
            String strMsg = strRes[1];


            if (status.equalsIgnoreCase("SUCCESS")) {
                strOldAccountToken = strRes[1];
                gotoUpgradePage(strRes[1]);
            } else if (strMsg.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                Utility.showLongToast(mContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if (!strMsg.equalsIgnoreCase(mContext.getResources().getString(R.string.server_error_connection_msg)) && !(strMsg == null) && !strMsg.equals("")) {
                Utility.showToast(mContext,strMsg);
            }
        }
    }

    public void gotoUpgradePage(String authToken) {
        // The token is appended without URL encoding; the page opens in whatever app handles VIEW
        // for that address, with request code 0.
        String urlString = "https://www.cloudvendor.example/desktop/Auto?token=" + authToken;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        getActivity().startActivityForResult(intent, 0);
    }

    @Override
    public void doSomethingWithReceivedIntent(Intent intent1) {
        // Called back from the export dialog with the chosen mail app; the report text is rebuilt
        // at this point rather than reused.
        content = generateContent();

        openMailIntent(content, intent1.getComponent());
    }

    @Override
    public void gotoWebLogin() {
        // Reuses the token from the last successful token fetch; before any fetch the token part
        // is "null".
        String urlString = "https://www.cloudvendor.example/desktop/Auto?token=" + strOldAccountToken;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        startActivity(intent);
    }

    public void hideUpgradeIcon(boolean hideicon){

        getPreferenceScreen();
        // Hiding removes the upgrade entry from the "main" category. The show branch looks the
        // entry up inside "main", so it acts only on an entry that category still holds.
        if(hideicon) {
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("main");
            Preference current = findPreference("upgradePromotion");
            if(current!=null) {
                prefCat.removePreference(current);
            }

        } else {
            PreferenceCategory prefCat = (PreferenceCategory) findPreference("main");
            Preference current = prefCat.findPreference("upgradePromotion");
            if(current!=null) {
                prefCat.addPreference(current);
            }
        }
    }

    // Open http connection
    private InputStream OpenHttpConnectionForLogin(String urlString, String username, String password, String device_id)
            throws IOException, ClientProtocolException {
        // POSTs username, password, device id and type ANDROID using the connection's default
        // socket factory, unlike the other helpers that install a certificate factory.
        InputStream in = null;
        String strParams;
        try {
            strParams = "USERNAME=" + URLEncoder.encode(username, "UTF-8") + "&PASSWORD="
                    + URLEncoder.encode(password, "UTF-8") + "&hid="
                    + URLEncoder.encode(device_id, "UTF-8") + "&type="
                    + URLEncoder.encode("ANDROID", "UTF-8");
            URL url = new URL(urlString);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("User-Agent","IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(strParams);
            wr.flush();
            wr.close();
            in = urlConnection.getInputStream();
            String encoding = urlConnection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e1) {
            if (e1.getMessage() != null) {
                throw new IOException(e1.getMessage());
            } else {
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return in;
    }

    // login service for the user to verify
    private String login(String Username, String Password) {
        // Reads the whole reply in 1 KB chunks, parses it with parser type 0 and returns "SUCCESS"
        // or the parser's error message; an empty reply returns the no-internet text, and local
        // failures map to the same texts used elsewhere.
        String strResponse = "";
        ByteArrayOutputStream datafromHTTPServer = null;
        String devId = Utility.getDeviceID(mContext);
        InputStream in = null;
        try {
            in = OpenHttpConnectionForLogin("https://app.backup.example/appjsp/LiteLogin.jsp", Username,
                    Password, devId);
            datafromHTTPServer = new ByteArrayOutputStream();
            int nread = 0;
            byte[] tempArrayToRead = new byte[1024];
            while ((nread = in.read(tempArrayToRead)) >= 0) {
                datafromHTTPServer.write(tempArrayToRead, 0, nread);
            }
            strResponse = new String(datafromHTTPServer.toByteArray());
            if (strResponse.trim().equals("")) {
                return Utility.getNoInternetErrorMessage(mContext);
            }
            XMLParser parser = new XMLParser(0, mContext);
            parser.parseDocument(strResponse);
            if (parser.getResponse().equals("SUCCESS")) {
                Utility.now("yyyy-MM-dd");
                parser.getTotalList();
                strResponse = "SUCCESS";
            } else {
                strResponse = parser.getErrorMessage();
            }
        } catch (ClientProtocolException e) {
            strResponse = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                strResponse = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                strResponse = mContext.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            for (int i = 0; i < stackTraceElements.length; i++) {
            }
            strResponse = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                in.close();
                datafromHTTPServer.close();
            } catch (Exception ex) {
            }
        }
        return strResponse;
    }

    public void onLoginTaskCompleted()
    {
        // The dialog is dismissed and loginTask cleared before the result is acted on, so a
        // repeated click starts a fresh task.
        dismissDialog();
        String strReturn = null;
        if (loginTask != null) {
            strReturn = loginTask.getResult();
        }
        stopOrientation(false);
        loginTask = null;
        if ((strReturn != null) && ((strReturn.equalsIgnoreCase("SUCCESS")))) {

            SharedPreferences prefs = this.mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
            String AccType = prefs.getString("accounttype", "");
            // A purchase starts only for free accounts or for plans inside their renewal window.
            // The payload is the encrypted username, which verifyDeveloperPayload later checks.
            if ((!AccType.equals("") && AccType.equalsIgnoreCase("F")) || shouldPromptUserForUpgrade()) {
                String token = prefs.getString("username", "");
                token = Utility.getEncryptedVal(mContext, token);
                // Amazon devices always request "idriveunltd" from the purchasing SDK, whatever
                // the plan; the observer's onPurchaseResponse handles the outcome.
                if(Build.MANUFACTURER.equalsIgnoreCase("Amazon")){
                    PurchasingManager.initiatePurchaseRequest("idriveunltd");
                }
                else {
                    // Request code 10001 matches the case in onActivityResult that forwards the
                    // result to the helper. The four paid codes are compared case-sensitively and
                    // "F" ignoring case; a type with no branch starts nothing, and a helper that
                    // is still null starts nothing either.
                    if (idHelper != null) {
                        if (AccType.equals("YMOB")) {
                            idHelper.launchPurchaseFlow(activity, "idrive.50gb", 10001,
                                    mPurchaseFinishedListener, token);
                        } else if (AccType.equals("YMOBUN")) {
                            idHelper.launchPurchaseFlow(activity, "idriveunltd", 10001,
                                    mPurchaseFinishedListener, token);
                        } else if (AccType.equals("YMOBSW91")) {
                            idHelper.launchPurchaseFlow(activity, "mob90r", 10001,
                                    mPurchaseFinishedListener, token);
                        } else if (AccType.equals("YMOB77R")) {
                            idHelper.launchPurchaseFlow(activity, "mob90r", 10001,
                                    mPurchaseFinishedListener, token);
                        } else if (AccType.equalsIgnoreCase("F")) {
                            idHelper.launchPurchaseFlow(activity, "mob91", 10001,
                                    mPurchaseFinishedListener, token);
                        }
                    }
                }
            } else { 
                // An account outside the upgrade conditions gets a "not supported" toast and the
                // upgrade entry is shown again.
                Toast.makeText(mContext, R.string.IDRIVE_MESSAGE_BILLING_NOT_SUPPORTED_FOR_PAID_ACCOUNT, Toast.LENGTH_SHORT).show();
                hideUpgradeIcon(false);
            }
        } else if (strReturn != null && (strReturn.toLowerCase().indexOf("invalid username or password") != -1 || strReturn.equalsIgnoreCase("INVALID PASSWORD") || strReturn.equalsIgnoreCase("INVALID USER"))) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
        } else if (strReturn != null && strReturn.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
        } else if (strReturn != null && strReturn.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.account_blocked, Toast.LENGTH_SHORT).show();
        } else if (strReturn != null && strReturn.indexOf("INVALID SERVER ADDRESS") != -1) {
            getServerThreadCall(false, mContext);
        } else if (strReturn != null && strReturn.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
        } else if (strReturn != null &&  strReturn.equalsIgnoreCase("AUTHENTICATION FAILED")){
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext,mContext.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        }else if(strReturn != null && strReturn.indexOf("Your account is temporarily unavailable") != -1){
            Utility.showToast(mContext,mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        }
        else if(strReturn != null && strReturn.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
            Utility.showLongToast(mContext,mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        }
        else if(strReturn != null && strReturn.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))){
            // no message is shown for a server connection error
        }
        else if (strReturn != null && strReturn.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))){
            Utility.showToast(mContext,mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION));
        }
        else {
            // Any other result, including null and the empty string left by an invalid server
            // address, ends with a billing error toast and shows the upgrade entry.
            Toast.makeText(mContext, R.string.IDRIVE_MESSAGE_BILLING_ERROR_GETTING_USER_TYPE, Toast.LENGTH_SHORT).show();
            hideUpgradeIcon(false);
        }
    }

    // Open http connection
    private InputStream openHttpConnectionForServerUpdate(String urlString, String username, String password,
                                                          String Transactionid, boolean blnSuccess, String acctype)
            throws IOException, ClientProtocolException {
        // The plan parameter follows the old account type: "F" sends YMOBSW91, "YMOBSW91" and
        // "YMOB77R" send YMOB77R, "YMOBUN" sends IDRIVE_UNLIMITED, anything else sends an empty
        // plan. The receipt goes in "result" and the outcome in "response" as SUCCESS or FAIL.
        InputStream in = null;
        String strParams;
        // Amazon devices identify themselves as AMAZON so the server validates the receipt against
        // that store.
        String osname="ANDROID";
        if(Build.MANUFACTURER.equalsIgnoreCase("Amazon")){
            osname="AMAZON";}
        try {
            strParams = "USERNAME=" + URLEncoder.encode(username, "UTF-8") + "&PASSWORD="
                    + URLEncoder.encode(password, "UTF-8") + "&type="
                    + URLEncoder.encode(osname, "UTF-8")+ "&json="
                    + URLEncoder.encode("yes", "UTF-8")+ "&result="
                    + URLEncoder.encode(Transactionid, "UTF-8");

            AppLogger.log(mContext, "updating server from settings::accountType::" + acctype);
            if (acctype.equalsIgnoreCase("F")) {
                strParams = strParams + "&plan=" + URLEncoder.encode("YMOBSW91", "UTF-8");
            } else if (acctype.equalsIgnoreCase("YMOBSW91") || acctype.equalsIgnoreCase("YMOB77R")) {
                strParams = strParams + "&plan=" + URLEncoder.encode("YMOB77R", "UTF-8");
            } else if (acctype.equalsIgnoreCase("YMOBUN")) {
                strParams = strParams + "&plan=" + URLEncoder.encode("IDRIVE_UNLIMITED", "UTF-8");
            } else {
                strParams = strParams + "&plan=" + URLEncoder.encode("", "UTF-8");
            }
            if (blnSuccess) {
                strParams = strParams + "&response=" + URLEncoder.encode("SUCCESS", "UTF-8");
            } else {
                strParams = strParams + "&response=" + URLEncoder.encode("FAIL", "UTF-8");
            }
            URL url = new URL(urlString);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            try {
                javax.net.ssl.SSLSocketFactory sslSocketFactory = Utility
                        .getSSLSocketFactory_Certificate(mContext.getApplicationContext());
                urlConnection.setSSLSocketFactory(sslSocketFactory);
            } catch (CertificateException e1) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e1) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyStoreException e1) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            } catch (KeyManagementException e1) {
                throw new IOException(mContext.getResources().getString(
                        R.string.client_certificate_exception));
            }
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setRequestProperty("User-Agent","IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(strParams);
            wr.flush();
            wr.close();
            in = urlConnection.getInputStream();
            String encoding = urlConnection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e1) {
            if (e1.getMessage() != null) {
                throw new IOException(e1.getMessage());
            } else {
                throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return in;
    }

    // moves the stored account type to its next plan and starts the quota check
    private void changepreference() {
        // Only "F" and "YMOBSW91" move to a new type; every other type is committed unchanged but
        // still triggers a quota refresh, which brings the server's view of the account back into
        // preferences.
        SharedPreferences prefs = this.mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String AccType = prefs.getString("accounttype", "");
        if (AccType.equalsIgnoreCase("F")) {
            editor.putString("accounttype", "YMOBSW91");
            editor.putString("playtype", "IDrive Mobile Yearly");
            acctype = "YMOBSW91";
        } else if (AccType.equalsIgnoreCase("YMOBSW91")) {
            editor.putString("accounttype", "YMOB77R");
            editor.putString("playtype", "IDrive Mobile Yearly");
            acctype = "YMOB77R";
        }
        editor.commit();
        AppLogger.log(mContext, "In settings ChangePreference()::accounttype::" + acctype);
        if (!Utility.isOnline(mContext)) {
            Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
        } else {
            // A new task is created each time because a task object is started only once.
            getQuotaTask = new GetQuotaTask(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                getQuotaTask.execute();
            }

        }
    }

    /**
     * Reports a purchase result to the server and passes the outcome to myHandler.
     *
     * @param blnSuccess whether the purchase is reported as successful.
     */
    private String updateServerDB(boolean blnSuccess, String strreceiptdata, String acctype) {
        // Reads the whole JSON reply; a missing "message" key counts as "". A SUCCESS message
        // posts a SUCCESS result and then a toast runnable to myHandler, so the toast runs after
        // handleMessage; any other message posts ERROR. Network failures and unparseable JSON post
        // nothing and return an error text.
        String strResponse = "";
        ByteArrayOutputStream datafromHTTPServer = null;
        InputStream in = null;
        // The device id is looked up but not sent to this endpoint.
        Utility.getDeviceID(mContext);
        SharedPreferences prefs = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        try {
            in = openHttpConnectionForServerUpdate(
                    "https://app.backup.example/appjsp/ValidateReceipt_new.jsp",
                    username, password, strreceiptdata, blnSuccess, acctype);
            datafromHTTPServer = new ByteArrayOutputStream();
            int nread = 0;
            byte[] tempArrayToRead = new byte[1024];
            while ((nread = in.read(tempArrayToRead)) >= 0) {
                datafromHTTPServer.write(tempArrayToRead, 0, nread);
            }
            strResponse = new String(datafromHTTPServer.toByteArray());
            AppLogger.log(mContext, "updateServerDB from settings" + strResponse);
            if (strResponse.trim().equals("")) {
                return Utility.getNoInternetErrorMessage(mContext);
            }
            JSONObject jsonGetObject = new JSONObject(strResponse);
            String strMessage = "";
            try {
                strMessage = jsonGetObject.getString("message");
            } catch (Exception strException) {
                strMessage = "";
            }
            if (strMessage.equalsIgnoreCase("SUCCESS")) {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", "SUCCESS");
                message.setData(data);
                myHandler.sendMessage(message);
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.IDRIVE_MESSAGE_BILLING_UPGRADE_SUCCESSS), Toast.LENGTH_SHORT).show();
                    }
                });
                strResponse = "SUCCESS";
            } else {
                Message message = Message.obtain();
                Bundle data = new Bundle();
                data.putString("result", "ERROR");
                message.setData(data);
                myHandler.sendMessage(message);
            }
        } catch (ClientProtocolException e) {
            strResponse = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        } catch (IOException e) {
            if (String.valueOf(e.getMessage()).contains("Connection refused")) {
                strResponse = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                strResponse = mContext.getResources().getString(R.string.server_error_connection_msg);
            }
        } catch (Exception e) {
            e.getStackTrace();
            strResponse = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
        } finally {
            try {
                in.close();
                datafromHTTPServer.close();
            } catch (Exception ex) {
                // If a connection was never established or has already been closed.
            }
        }
        return strResponse;
    }
	
	/**
	 * Starts the sync account check task.
	 */
	private void getSyncQuota(){
		
		// The field is assigned before the task starts because onSyncQuotaTaskCompleted reads the
		// result through getSyncQuotaTask, not through the finished task.
		GetSyncQuotaTask m_GetSyncQuotaTask = new GetSyncQuotaTask(this);
		getSyncQuotaTask = m_GetSyncQuotaTask;
		
		if(Build.VERSION.SDK_INT >= 14){
		
			m_GetSyncQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}else{
			m_GetSyncQuotaTask.execute(new Void[0]);
		}
	}
	
	private String SyncCheck() {
				
					
				// Returns the raw XML reply, which SyncCheckTask parses; only the username and
				// plain password reach the server, while the decrypted key and config type are
				// passed along but not sent. On error it returns a local error text, or "" when
				// the connection helper returned null.
				SharedPreferences pr = mContext.getSharedPreferences(
						"IDrivePrefFile", Context.MODE_PRIVATE);
				
				String username = pr.getString("username", ""), password = pr.getString(
					"password", ""), encpassword = pr.getString("encpassword",
					""),configtype = pr.getString("configtype", "DEFAULT");

				pr.getString("servername", "");
				
				String responseMessage = "";
				
				if (!(encpassword == null)
						&& !(encpassword.equalsIgnoreCase("")))
					encpassword = Utility.getDecryptedPvtKey(mContext,
							encpassword);
				
					InputStream in = null;
					 
					     /**
					      * Object to capture result stream from server call.
					      */
					    ByteArrayOutputStream mBos = null;
					    
						 /**
						  * Open connection to server
						  */
					     try
						    {
					    		in = OpenHttpConnectionForSyncCheck("https://app.vendor.example/appjsp/SyncAccountCheck.jsp",username, password,encpassword,configtype);
					        	// When the helper returned null, the read below throws
					        	// NullPointerException, which is caught and leaves the response
					        	// empty.
					        	mBos = null;
						    	
					            mBos = new ByteArrayOutputStream();

					            int chByte;

					            // Read byte by byte till EOF
					            byte[] buffer = new byte[1024];
					            
					            // Read the response stream from server, till the time it has data

					            while ((chByte = in.read(buffer)) >= 0) {

					                mBos.write(buffer, 0, chByte);

					            }
					             
					            buffer = mBos.toByteArray();
					            
					            // Store the buffer result in a string for further processing
					            responseMessage = new String(buffer, "UTF-8");
						    	
					    	}catch(ClientProtocolException err)
					    	{
					    	
					    		responseMessage = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL); 
					    		 
					    	}catch(NullPointerException err)
					    	{
					    		// The response stays as it is.
					    	
					    	} catch (IOException e) {
								
					    		if (String.valueOf(e.getMessage()).contains("Connection refused")) {
									
									responseMessage = "ACCOUNT IS UNDER MAINTENANCE";
									

					    		}else {
									
									responseMessage = mContext.getResources().getString(R.string.server_error_connection_msg);
					    		}
								
							} catch (Exception e)
					        {

								responseMessage = Utility.getNoInternetErrorMessage(mContext);

					        }finally
					        {

					            try
					            {
					                if (null != in)
					                {
					                    in.close();
					                 }

					                 if (null != mBos)
					                 {
					                    mBos.close();
					                 }

					             }catch (Exception e)
					             {

					             }

					         }
						   
					return responseMessage;
					
		}
				
		/**
		 * Builds "username=<encoded>&password=<encoded>" from the second and third arguments only.
		 * Connection and certificate errors are printed and swallowed, so the method returns null
		 * instead of throwing.
		 */
		private InputStream OpenHttpConnectionForSyncCheck(String server,String username,String idpassword,String password,String P2FPassword) 
		    {

		        InputStream in = null;
		        try
		        {
		            String encodedPassword = URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(idpassword, "UTF-8");
		            
		          URL url = new URL(server);
		        	
		            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		            
		            try 
			        {
		            	
		            	connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));

		            }catch (CertificateException crtexp) 
		        	{
							
		            	throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

					} catch (NoSuchAlgorithmException crtalgoexp) 
					{
							
						throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

					} catch (KeyStoreException keystoreexp) 
					{
							
						throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

					} catch (KeyManagementException keymgtexp) 
					{
							
						throw new IOException(mContext.getResources().getString(R.string.client_certificate_exception));

					}	
		            
		            connection.setRequestMethod("POST");

		            connection.setRequestProperty("Accept-Encoding", "gzip"); 

		            // This endpoint gets a different product token in its User-Agent from the
		            // other requests.
		            connection.setRequestProperty("User-Agent", "CloudApp-Android("+ Utility.getVersionName(mContext) +")"); 

		            connection.setUseCaches(false);

		            connection.setDoInput(true);

		            connection.setDoOutput(true);

		            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

		            //create the data to be sent to server
		            
		            
		            String message="username="+encodedPassword;

		            //send the data to the server now
		            dos.writeBytes(message);
		            dos.flush();
		            dos.close();

		            in = connection.getInputStream(); 

		            String encoding = connection.getContentEncoding(); 

		            if (encoding != null && encoding.equalsIgnoreCase("gzip")) 
		            { 
		                in = new GZIPInputStream(in); 
		            } 
		        }catch (ClientProtocolException er)
		        {
		        	
		        	try {
		        		
						throw new ClientProtocolException(er.getMessage());
					} catch (ClientProtocolException e) {
						
						e.printStackTrace();
					}

		        }catch (IOException err)
		        {

		            String exceptionDesc = err.getMessage();
		            
		            if(null != exceptionDesc)
		            {
		            	try {
		            		
							throw new IOException(exceptionDesc);
						} catch (IOException e) {
							
							e.printStackTrace();
						}
		            }else
		            {	
		            	try {
		            		
							throw new IOException(mContext.getResources().getString(R.string.server_error_connection_msg));
						} catch (IOException e) {
							
							e.printStackTrace();
						}
		          }

           }

	      return in;
	
	  }
    
private static void getServerThreadCall(final boolean isSync,final Context mContext){
		
		// Runs the server address lookup on a new thread. isSync picks the sync credentials and
		// the sync flag; otherwise the main account credentials are used.
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				SharedPreferences prgsaddress = mContext.getSharedPreferences("IDrivePrefFile", 0);
				
				if(isSync){
					HttpUtils.getServerAddress(prgsaddress.getString("idrivesync_username", ""), prgsaddress.getString("idrivesync_password", ""),mContext,true);
				}else{
					HttpUtils.getServerAddress(prgsaddress.getString("username", ""), prgsaddress.getString("password", ""),mContext,false);
				}
		    }
		};
		
		Thread thread = new Thread(runnable);
		thread.start();

}


	/*
	 * 
	 * Makes the GCM unregister (remove device) api call
	 */
	
	private void unregisterGCM() {
				
		
		// Called on the logout thread before local data is deleted, so the stored credentials are
		// still available. It posts username, password and device id to the device removal
		// endpoint; every failure is caught, so logout continues whatever the outcome.
		SharedPreferences pr = mContext.getSharedPreferences(
				"IDrivePrefFile", Context.MODE_PRIVATE);
		
		String username = pr.getString("username", ""), password = pr.getString(
				"password", ""), encpassword = pr.getString("encpassword",
				""), optionid = pr.getString("optionid", "");

		String responseMessage;
		if (!(encpassword == null)
				&& !(encpassword.equalsIgnoreCase("")))
			encpassword = Utility.getDecryptedPvtKey(mContext,
					encpassword);

		    /**
		     * InputStream object to be received from server call
		     */
		    InputStream in = null;
		    
		     /**
		      * Object to capture result stream from server call.
		      */
		    ByteArrayOutputStream mBos = null;
		    
			 /**
			  * Open connection to server
			  */
		     try
			    {
		    		in = OpenHttpConnectionForUnregisterGcm("https://www.vendor.example/removeDevice",username,
							password,Utility.getDeviceID(mContext));
	
		        	mBos = null;
			    	
		            mBos = new ByteArrayOutputStream();

		            int chByte;
						
		            // Read byte by byte till EOF
		            byte[] buffer = new byte[8*1024];
		            
		            // Read the response stream from server, till the time it has data

		            while ((chByte = in.read(buffer)) >= 0) {

		                mBos.write(buffer, 0, chByte);

		            }
		             
		            buffer = mBos.toByteArray();
		            
		            // Store the buffer result in a string for further processing
		            responseMessage = new String(buffer, "UTF-8");
		            
		            if (responseMessage.trim().equals(""))
		            {
						// getResources needs the fragment attached; if it is not, the exception is
						// caught below like any other.
						responseMessage = getResources().getString(R.string.ERROR_NO_RESPONSE);
		            }

		    	}catch(ClientProtocolException err)
		    	{
		    	
		    		responseMessage = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		    		 
		    	}catch(IOException err)
		    	{
		    		
		    		if (String.valueOf(err.getMessage()).contains("Connection refused")) {
		    		} 
						
				} catch (Exception err) 
				{
						responseMessage = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
				}finally
		        {

		            try
		            {
		                if (null != in)
		                {
		                    in.close();
		                 }

		                 if (null != mBos)
		                 {
		                    mBos.close();
		                 }

		             }catch (Exception e)
		             {
		            	 e.printStackTrace();
		             }

		         }
	
	}
	
/**
 * Sends "username=...&password=...&deviceId=..." over the connection's default socket factory. An
 * IOException without a message is swallowed and null is returned, which the caller's read then
 * turns into a caught exception.
 */
private  InputStream OpenHttpConnectionForUnregisterGcm(String server,String username,String password,String p2fpassword) throws IOException,ClientProtocolException {

        InputStream in = null;
        try
        {
            String encodedPassword = URLEncoder.encode(username, "UTF-8")+ "&password=" + URLEncoder.encode(password, "UTF-8")+ "&deviceId=" + URLEncoder.encode(p2fpassword, "UTF-8");

            URL url = new URL(server);

            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Accept-Encoding", "gzip"); 

            connection.setRequestProperty("User-Agent", "CloudApp-Android("+ Utility.getVersionName(mContext) +")"); 

            connection.setUseCaches(false);

            connection.setDoInput(true);

            connection.setDoOutput(true);

            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

            //create the data to be sent to server
            
            
            String message="username="+encodedPassword;

            //send the data to the server now
            dos.writeBytes(message);
            dos.flush();
            dos.close();

            in = connection.getInputStream(); 

            String encoding = connection.getContentEncoding(); 

            if (encoding != null && encoding.equalsIgnoreCase("gzip")) 
            { 
                in = new GZIPInputStream(in); 
            } 
        }catch (ClientProtocolException er)
        {
        	
			throw new ClientProtocolException(er.getMessage());
        	

        }catch (IOException err)
        {

            String exceptionDesc = err.getMessage();
            
            if(null != exceptionDesc)
            {
            	
				throw new IOException(exceptionDesc);
				
            }
    }

	return in;

}
	
	/**
	 * Shows the requested fragment/dialog
	 */
	public void showDialogFromFragment(int which){
		
		// Any fragment already tagged with this number is detached, but the new dialog is always
		// shown under the tag "dialog", which dismissDialog looks up; all three branches do the
		// same. Failures such as showing after state is saved are swallowed.
		FragmentTransaction ft = null;
		try {
		
			ft = getFragmentManager().beginTransaction();
						
			Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(which));
			
			
			if (prev != null) {
				
			    ft.detach(prev);
			    
			    
			}
			 newFragment = new MyDialogFragment(SettingsPreferenceFragment.this,which);
			
			if (which == 32) {
						
				newFragment.show(ft, "dialog");
				
			} else if (which == 33) {
						
				newFragment.show(ft, "dialog");
				
			} else {
						
				newFragment.show(ft, "dialog");
			}
		}catch(Exception e){
			
		}finally{
			
			newFragment = null;
		}
	}
	
	/**
	 * Method to dimiss/close current dialog
	 */
	public void dismissDialog() {

		// Dismisses whichever dialog fragment currently holds the "dialog" tag; nothing happens
		// when none is shown, and errors are ignored.
		try {
			
			DialogFragment newFragment = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
			
			if(newFragment != null){
				
				newFragment.dismiss();
				
			}
			
		}catch(Exception e){
			
		}
	}

	/**
	 * Fetches account info like getAccQuota but also updates the acctype field, and returns
	 * "SUCCESS" directly on a SUCCESS status even if no row was present. An invalid server address
	 * starts a sync-credential lookup and returns "", which onLoginTaskCompleted treats as a
	 * billing error.
	 */
	private String getAccountDetails() {
		String userName = null;
		String pinpassword = null;
		String msreplay = "";
		String encpassword = "";
		String acctResponse = "";
		SharedPreferences wmod = mContext.getSharedPreferences("IDrivePrefFile", 0);
		userName = wmod.getString("username", "");
		pinpassword = wmod.getString("password", "");
		encpassword = wmod.getString("encpassword", "");

		if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
			encpassword = Utility.getDecryptedPvtKey(mContext, encpassword);
		}
		InputStream in = null;
		ByteArrayOutputStream bout = null;
		try {
			/********************* GET Account Info Request ***********************/
			in = OpenHttpConnectionForAccountDetails("https://app.backupservice.example/appjsp/AccountInfo.jsp",
					userName, pinpassword, encpassword, mContext);
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len = 0;

			while ((len = in.read(buffer)) >= 0) {
				bout.write(buffer, 0, len);
			}

			byte[] result = bout.toByteArray();
			String xmlResponse = new String(result, "UTF-8");

			if (!xmlResponse.trim().equals("")) {
				XMLParser xpp = new XMLParser(22, mContext);
				xpp.parseDocument(xmlResponse);
				msreplay = xpp.getResponse();

				if (msreplay.equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> listofobj = xpp.getTotalList();
					if (listofobj != null && listofobj.size() > 0) {
						Hashtable<String, String> res = listofobj.get(0);
						String totalquota = res.get("totalquota");
						String usedquota = res.get("usedquota");
						String fcount = res.get("fcount");
						String playType = res.get("playtype");
						String enddate = res.get("enddate");
						String acctype = res.get("accounttype");

						String packageSpecialType = res.get("planCode");

						if (totalquota != null) {
							SharedPreferences.Editor settings_new = wmod.edit();
							settings_new.putString("totalquota", totalquota);
							settings_new.putString("usedquota", usedquota);
							settings_new.putString("filecount", fcount);
							settings_new.putString("playtype", playType);
							settings_new.putString("enddate", enddate);
							settings_new.putString("accounttype", acctype);
							settings_new.putString("typeofaccount", packageSpecialType);
							this.acctype = acctype;
							settings_new.commit();
						} else {
							acctResponse = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
						}
						if (SettingsPreferenceFragment.syncEnabled.equalsIgnoreCase("yes")) {
							String totalsyncquota = res.get("idrivesync_totalquota");
							String usedsyncquota = res.get("idrivesync_usedQuota");
							if (totalsyncquota != null) {
								SharedPreferences.Editor settings_new = wmod.edit();
								settings_new.putString("synctotalquota", totalsyncquota);
								settings_new.putString("syncusedquota", usedsyncquota);
								settings_new.commit();

							} else {
								acctResponse = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
							}

						}
					} else {
						acctResponse = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
					return "SUCCESS";
				} else if (xpp.getResponse().indexOf("INVALID SERVER ADDRESS") != -1) {
					getServerThreadCall(true, mContext);

				} else {
					acctResponse = xpp.getErrorMessage();
				}
			} else {
				acctResponse = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}

		} catch (ClientProtocolException e) {
			acctResponse = mContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg != null && msg.contains("Connection refused")) {

				acctResponse = "ACCOUNT IS UNDER MAINTENANCE";
			} else {

				acctResponse = mContext.getResources().getString(R.string.server_error_connection_msg);
			}

		} catch (Exception e) {
			acctResponse = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (bout != null) {
				try {
					bout.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return acctResponse;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No projection, selection or sort order, so every column of every upload category row is
		// loaded.
		CursorLoader loader = new CursorLoader(mContext, MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE,
				null, null, null, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The cursor is scanned from the first row and stops at the first module 3 row; an empty
		// or null cursor clears the flag.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			isScheduleBackupStarted = false;
			do {
				int moduleName = cursor
						.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
				// module 3 = scheduled backup
				if (moduleName == 3) {
					isScheduleBackupStarted = true;
					break;
				}

			} while (cursor.moveToNext());
		} else {
			isScheduleBackupStarted = false;
		}
		// Runs on every load, so the summary follows changes to the table.
		setAutomaticBackupSummaryText();
	}

	/**
	 * return next scheduled day
	 */
	private String getNextScheduledDay() {
		// Days are stored as strings "1" to "7" using Calendar day-of-week numbers; a TreeSet of
		// strings sorts them correctly because each is one digit.
		Set<String> days = this.settings_new.getStringSet("scheduled_days", new HashSet<String>());
		SortedSet<String> sortedDays = new TreeSet<String>(days);

		int scheduledHour = this.settings_new.getInt("PREF_SCHEDULE_HOUR", 0);
		int scheduledMinute = this.settings_new.getInt("PREF_SCHEDULE_MINUTE", 0);

		// No days, or a time of exactly 00:00, counts as no schedule and yields "".
		if (days.size() == 0 || (scheduledHour == 0 && scheduledMinute == 0)) {
			return "";
		}

		// With a single day that day is returned whatever the current time.
		if (sortedDays.size() == 1) {
			return getDayOfWeek(Integer.parseInt(sortedDays.first()));
		}

		Calendar calendar = Calendar.getInstance();

		int today = calendar.get(Calendar.DAY_OF_WEEK);
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);

		// Example: days {"2","5"}, today 5, now 10:00, schedule 09:30. tailSet("5") is {"5"}; the
		// time has passed, so tailSet("6") is empty and the search wraps to "2", returning "Mon".
		SortedSet<String> tempDays = sortedDays.tailSet(String.valueOf(today));

		if (tempDays.isEmpty()) {
			return getDayOfWeek(Integer.parseInt(sortedDays.first()));
		}

		if (Integer.parseInt(tempDays.first()) == today) {
			if (currentHour < scheduledHour) {
				return getDayOfWeek(Integer.parseInt(tempDays.first()));
			} else if (currentHour == scheduledHour && currentMinute <= scheduledMinute) {
				return getDayOfWeek(Integer.parseInt(tempDays.first()));
			} else {
				tempDays = sortedDays.tailSet(String.valueOf(today + 1));
				if (tempDays.isEmpty()) {
					return getDayOfWeek(Integer.parseInt(sortedDays.first()));
				}
				return getDayOfWeek(Integer.parseInt(tempDays.first()));
			}
		}

		return getDayOfWeek(Integer.parseInt(tempDays.first()));
	}

	/**
	 * return day corresponding to number
	 */
	private String getDayOfWeek(int dayoftheweek) {
		// Numbers follow Calendar.DAY_OF_WEEK, where 1 is Sunday; anything outside 1 to 7 gives
		// "".
		AppLogger.log(mContext, TAG + "getDayoftheweek ==" + String.valueOf(dayoftheweek));
		switch (dayoftheweek) {
		case 1:
			return "Sun";

		case 2:
			return "Mon";
		case 3:
			return "Tue";
		case 4:
			return "Wed";
		case 5:
			return "Thur";
		case 6:
			return "Fri";
		case 7:
			return "Sat";

		default:
			return "";

		}
	}

	private String getScheduledTime() {
		// Returns the stored time text as is, "" when unset.
		String nextScheduledTime = this.settings_new.getString("PREF_SCHEDULE_TIME", "");
		return nextScheduledTime;

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * function to remove or insert auto camera video backups to upload category
	 * table
	 * 
	 * @param isAutoCameraPhotosSelected
	 *            : true = selected, false = deselected
	 */
	private void onAutoCameraVideosSelected(boolean isAutoCameraPhotosSelected) {
		// Enabling inserts a row for category 2 from module 2, not marked as the current upload,
		// on a worker thread. Disabling either marks pending automatic uploads of that category
		// with a new status when category 2 is uploading now, or deletes its row.
		if (isAutoCameraPhotosSelected) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					ContentValues values = new ContentValues();
					// category 2 = videos, module 2 = auto camera backup
					values.put(Constants.UPLOAD_CATEGORY_COL_NAME, 2);
					values.put(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE, 2);
					values.put(Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD, 0);

					UploadCategoriesHandler handler = new UploadCategoriesHandler(mContext);
					handler.onAutoCameraVideosEnable(values);
				}
			});
			thread.start();

		} else {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					int category = getCurrentlyUploadingCategory();

					if (category == 2) {
						// update status of files to cancel upload
						updateUploadFilesStatusToCancelAutoCamera(category);
					} else {
						removeAutoCategoryFromuploadDB(2);
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * get category which is currently uploading
	 * 
	 * @return int Code for currently uploading category
	 */
	private int getCurrentlyUploadingCategory() {
		// Returns the name column of the first row flagged as the current upload, or -1 when there
		// is none or the query fails; the cursor is always closed.
		int category = -1;
		Cursor cursor = null;
		try {
			String where = Constants.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = 1";
			cursor = mContext.getContentResolver().query(
					MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null,
							where, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					category = cursor.getInt(cursor
							.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_NAME));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return category;
	}

	/**
	 * remove a category from upload category db
	 * 
	 * @param category
	 */
	private void removeAutoCategoryFromuploadDB(int category) {
		// Deletes only rows of this category that came from module 2, leaving rows added by other
		// modules.
		String where = Constants.UPLOAD_CATEGORY_COL_NAME + " = ? AND "
				+ Constants.UPLOAD_CATEGORY_COL_FROM_MODULE + " = ?";

		String[] whereArgs = new String[] { String.valueOf(category), String.valueOf(2) };

		mContext.getContentResolver().delete(
				MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, where, whereArgs);
		Log.e(TAG, "Removed auto camera video category " + category);
    }

	/**
	 * update the status to Cancelled of files
	 * 
	 * @param category
	 */
	private void updateUploadFilesStatusToCancelAutoCamera(int category) {
		// Only files of this category with status 0 and automatic upload "1" change to status 6;
		// files already past status 0 are left as they are.
		ContentValues values = new ContentValues();
		values.put("uploadstatus",
				String.valueOf(6));
		String whereClause = "uploadfilemime = ? AND uploadstatus = ? AND uploadautoupload = ? ";
		String[] whereArgs = new String[]{String.valueOf(category),
				String.valueOf(0), "1"};
		int data = mContext.getContentResolver().
				update(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_INFO_TABLE, values,
				whereClause, whereArgs);
		Log.e(TAG, "updated count to Auto disabled case:" + data + ":category=" + category);

	}

	/**
	 * Get whether the device is currently on wifi
	 *
	 * @param context
	 * @return true - device is currently on wifi, false - otherwise
	 */
	private boolean isCurrentlyUsingWifi(Context context) {
		// Returns false with no active network, because getNetworkType then gives null.
		Integer networkType = getNetworkType(context);
		return networkType != null ?
				networkType.equals(ConnectivityManager.TYPE_WIFI) : false;
	}

	/**
	 * Returns the type like mobile, WiFi, etc. Returns null on no connectivity.
	 *
	 * @param context application context
	 * @return Type like Wi-Fi, Mobile, etc., null for not connected
	 */
	private Integer getNetworkType(Context context) {
		// Uses the active network's type constant, such as TYPE_WIFI or TYPE_MOBILE, or null when
		// nothing is connected.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {

            return networkInfo.getType();
        } else {
			return null;
		}
    }

	/**
	 * Return whether the current upload method is set to upload in data plan
	 *
	 * @param context application context
	 * @return true - if user wants uploads in data plan, false - otherwise
	 */
	private boolean shouldUploadInDataPlan(Context context) {

		// True when the stored per-user upload method contains "data", such as "wifi+data".
		SharedPreferences preference = context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(context), 0);
		String uploadMethod_preference = preference.getString(
				"UploadMethod", "");

		if (uploadMethod_preference.contains("data")) {
			return true;
		}
		return false;
	}

	// Does nothing in this fragment.
	public void stopOrientation(boolean isStop) {
	}


    /**
     * An {@link AsyncTask} subclass that asks the face server to reset the
     * people/face data of the account.
     */
    public class DisablePeopleFaceServer extends AsyncTask<String, String, Boolean> {
        /**
         * Keeps the text of the last reset attempt; getResponse returns it after the task has run.
         */
        private String response = "";
        public Context mcontext;

        public String getResponse() {
            return response;
        }

        public DisablePeopleFaceServer(Context context) {
            mcontext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Returns true whenever the device is online and the request was attempted, even if
            // the server reply was an error; the reply itself is in response.
            Boolean isSuccess = false;

            String userName = params[0];
            String pwd = params[1];
            if (Utility.isOnline1(mcontext)) {
                response = disablePeopleFaceServer(userName, pwd);
                isSuccess = true;
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

        private String disablePeopleFaceServer(String userName, String pwd) {
            String strRet = null;
            InputStream iStream = null;
            ByteArrayOutputStream out = null;
            // The host comes from the "faceservername" preference and the reset path is appended
            // to it.
            String fsName = settings.getString("faceservername", "");
            try {
                iStream = OpenHttpConnectionForDisablePeople(userName, pwd, "https://" + fsName + "/idrive/face/v1/account_reset_api");
                out = new ByteArrayOutputStream();
                int len;
                byte[] buffer = new byte[1024];

                while ((len = iStream.read(buffer)) >= 0) {
                    out.write(buffer, 0, len);
                }

                byte[] result = out.toByteArray();
                strRet = new String(result);
                // Fails with a JSONException when the reply carries no message
                JSONObject jsonObj = new JSONObject(strRet);
                jsonObj.getString("message");
            } catch (IOException e) {
                String errorMsg = e.getMessage();
                AppLogger.log(mcontext, "PeopleDisableTask --->>" + Utility.getStackTrace(e) + " :: ErrorMessage = " + errorMsg);
                // "Connection refused" maps to the maintenance text and the platform's no-network
                // text to the no-internet message; everything else becomes the generic connection
                // error.
                if (String.valueOf(errorMsg).contains("Connection refused"))
                    strRet = "ACCOUNT IS UNDER MAINTENANCE";
                else if (String.valueOf(errorMsg).contains(mcontext.getResources().getString(R.string.server_error_no_network)))
                    strRet = mcontext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
                else
                    strRet = mcontext.getResources().getString(R.string.server_error_connection_msg);
            } catch (Exception e) {
                e.getStackTrace();
                strRet = mcontext.getResources().getString(R.string.ERROR_EXCEPTION);
            } finally {
                try {
                    iStream.close();
                    out.close();
                } catch (Exception e) {
                    Log.e("", "");
                }
            }
            return strRet;
        }

        /**
         * Opens a connection to the face server's account reset API.
         *
         * @param userName
         * @param pwd
         * @param url
         * @return InputStream
         * @throws IOException
         */
        private InputStream OpenHttpConnectionForDisablePeople(String userName, String pwd, String url)
                throws IOException {
            // Sends a JSON body {"username": ..., "pwd": ...} instead of a form. Connect and read
            // timeouts are 120000 ms each, two minutes.
            String postData = "";
            JSONObject obj = null;

            try {
                obj = new JSONObject();
                obj.put("username", userName);
                obj.put("pwd", pwd);

            } catch (JSONException e) {
                Log.e("json error", e.getLocalizedMessage());
            }
            try {
                postData = obj.toString();
                URL url1 = new URL(url);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url1
                        .openConnection();
                urlConnection.setSSLSocketFactory(Utility.getTLSContext());
                urlConnection.setReadTimeout(120000 /* milliseconds */);
                urlConnection.setConnectTimeout(120000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                urlConnection.setRequestProperty("User-Agent",
                        "IDriveOnline-Android("
                                + Utility.getVersionName(mcontext) + ")");
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                Writer writer = new BufferedWriter(new OutputStreamWriter(
                        urlConnection.getOutputStream(), "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();

                InputStream stream = urlConnection.getInputStream();
                String encoding = urlConnection.getContentEncoding();

                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    stream = new GZIPInputStream(stream);
                }

                return stream;
            } catch (SocketTimeoutException e) {
                throw new SocketTimeoutException(
                        mcontext.getResources().getString(
                                R.string.timeout_exception));
            } catch (IOException e) {
                // A message of exactly "Connection refused" maps to the timeout text; any other
                // IOException becomes the no-internet text.
                if (e.getMessage().equalsIgnoreCase("Connection refused")) {
                    throw new IOException(mcontext.getResources()
                            .getString(R.string.timeout_exception));
                } else {
                    throw new IOException(Utility.getNoInternetErrorMessage(mcontext));
                }
            }
        }
    }

    /**
     * AmazonPurchaseObserver class subscribes and listens to callback requests.
     */
    class AmazonPurchaseObserver extends BasePurchasingObserver {
        /**
         * Set from onSdkAvailable; purchases made in sandbox mode are never reported to the
         * server.
         */
        private boolean rvsProductionMode = false;

        public AmazonPurchaseObserver(Context context) {
            super(context);
        }

        @Override
        public void onSdkAvailable(final boolean isSandboxMode) {
            rvsProductionMode = !isSandboxMode;
        }

        @Override
        public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
            // Once the user id is known, purchase updates are requested from the beginning offset,
            // since no offset is saved.
            if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                PurchasingManager.initiatePurchaseUpdatesRequest(getPersistedOffset());

            }
        }

        @Override
        public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
            final ItemDataResponse.ItemDataRequestStatus status = itemDataResponse.getItemDataRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    break;
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                case FAILED:
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
            final PurchaseResponse.PurchaseRequestStatus purchaseRequestStatus = purchaseResponse.getPurchaseRequestStatus();
            AppLogger.log(mContext, "onPurchaseResponse from settings" + purchaseRequestStatus);


            // A successful purchase clears the quota-full state, builds a JSON receipt from the
            // response, the package name and the stored username, and in production sends it to
            // the server with the stored account type, or the fragment's field when none is
            // stored.
            if (purchaseRequestStatus == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                final SharedPreferences myPref = mContext.getSharedPreferences("IDrivePrefFile",
                        Context.MODE_PRIVATE);

                final String notifUserName = myPref.getString("username", "");
                String jsonString = Utility.createJsonForAmazonPurchase(purchaseResponse, mContext.getPackageName(), notifUserName);
                SharedPreferences.Editor editor = myPref.edit();
                editor.putString("isquotafull", "false");
                editor.remove("totalQuotaWhenQuotaExceeded");
                editor.remove("usedQuotaWhenQuotaExceeded");
                editor.commit();

                if (rvsProductionMode) {
                    final String acctype = myPref.getString("accounttype", SettingsPreferenceFragment.this.acctype);
                    makeRequestToServerForDBUpdate(true, jsonString, acctype);
                }

            }
        }


        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        }

        private Offset getPersistedOffset() {
            return Offset.BEGINNING;
        }
    }

    /**
     * Handler that refreshes the preferences once the result of a payment update arrives.
     */
    private static class PaymentUpdateHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a destroyed fragment alive; a cleared
         * reference drops the message.
         */
        private final WeakReference<SettingsPreferenceFragment> settings;

        PaymentUpdateHandler(SettingsPreferenceFragment imgFrag) {
            settings = new WeakReference<SettingsPreferenceFragment>(imgFrag);
        }

        @Override
        public void handleMessage(Message m) {
            SettingsPreferenceFragment settingsFrag = settings.get();
            if (settingsFrag == null)
                return;
            // The progress dialog opened by makeRequestToServerForDBUpdate is closed before the
            // result is examined.
            settingsFrag.dismissDialog();
            settingsFrag.stopOrientation(false);
            Bundle b = m.getData();
            String callbackString = b.getString("result");
            AppLogger.log(IDriveApplication.getInstance(), "handleMessage from settings" + callbackString);
            // Both outcomes hide the upgrade entry and call changepreference, which moves the
            // stored account type to its next plan and refreshes the quota; only the order
            // differs.
            if (callbackString.equalsIgnoreCase("SUCCESS")) {
                try {
                    settingsFrag.hideUpgradeIcon(true);
                    settingsFrag.changepreference();

                } catch (Exception e) {
                    AppLogger.log(IDriveApplication.getInstance(), "PaymentUpdateHandler from settings exception1------>" + e);
                    e.printStackTrace();
                }
            } else {
                try {
                    settingsFrag.changepreference();
                    settingsFrag.hideUpgradeIcon(true);
                } catch (Exception e) {
                    AppLogger.log(IDriveApplication.getInstance(), "PaymentUpdateHandler from settings exception2---->" + e);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An {@link AsyncTask} subclass that checks whether the user has an IDrive Sync account.
     */
    public class SyncCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * result holds SyncCheck's raw reply; myCon is the context used to store sync details.
         */
        String result;
        Context myCon;

        SyncCheckTask(Context con) {
            myCon = con;
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = SyncCheck();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result1) {
            super.onPostExecute(result1);
            String response, idrive_sync_server_address, pns;
            Hashtable<String, String> syncResult = null;
            // Acts only while the fragment is attached and has an activity.
            if (isAdded() && activity != null) {
                if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                    Utility.showLongToast(mContext, mContext.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

                } else {
                    XMLParser parser = new XMLParser(23, mContext);
                    parser.parseDocument(result);
                    response = parser.getResponse();

                    // A SUCCESS reply with description "ACCOUNT EXISTS" stores the sync
                    // credentials, server and notification server, sets syncEnabled to "YES" both
                    // stored and static, and starts the sync quota fetch.
                    if (response.equalsIgnoreCase("SUCCESS")) {
                        String desc = parser.getDescription();
                        if (desc.equals("ACCOUNT EXISTS")) {
                            syncResult = parser.getAttributes();
                            String idrive_sync_username = syncResult.get("username");
                            String idrive_sync_password = syncResult.get("password");
                            idrive_sync_server_address = syncResult.get("idrive_sync_server_address");
                            pns = syncResult.get("pns");
                            SharedPreferences myPref = myCon.getSharedPreferences("IDrivePrefFile",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor spe = myPref.edit();
                            spe.putString("syncEnabled", "YES");
                            spe.putString("idrivesync_username", idrive_sync_username);
                            spe.putString("idrivesync_password", idrive_sync_password);
                            spe.putString("idrive_sync_server_address", idrive_sync_server_address);
                            spe.putString("pns_server", pns);
                            spe.commit();
                            syncEnabled = "YES";
                            getSyncQuota();
                        }
                    } else if (response.equalsIgnoreCase("ERROR")) {
                        Toast.makeText(mContext, response, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * An {@link AsyncTask} subclass that retrieves the account details of the user.
     */
    public class LoginTask extends AsyncTask<String, Void, Void> {
        /**
         * activity is the fragment to call back; strResult is read through getResult in
         * onLoginTaskCompleted.
         */
        SettingsPreferenceFragment activity;
        private String strResult;

        LoginTask(SettingsPreferenceFragment activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows dialog 1 before the background work, and onLoginTaskCompleted dismisses it.
            showDialogFromFragment(1);
            stopOrientation(true);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Credentials are read by getAccountDetails from preferences; the string parameters
            // are not used.
            if (Utility.isOnline1(mContext))
                strResult = getAccountDetails();
            else
                strResult = mContext.getResources().getString(
                        R.string.NO_INTERNET_CONNECTION);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isAdded() && activity != null) {
                activity.onLoginTaskCompleted();
            }
        }

        public String getResult() {

            return strResult;

        }

        public void setActivity(SettingsPreferenceFragment activitynew) {
            activity = activitynew;
        }
    }

    /**
     * An {@link AsyncTask} subclass to start a thread for retrieving Idrive quota of user.
     */
    private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
        /**
         * The fragment is held weakly so a slow request does not keep it alive; a cleared
         * reference ends the task early.
         */
        private WeakReference<SettingsPreferenceFragment> activity;
        private String resultIdriveQuota;

        public GetQuotaTask(SettingsPreferenceFragment activity1) {
            activity = new WeakReference<SettingsPreferenceFragment>(activity1);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            SettingsPreferenceFragment settingsFrag = activity.get();
            if (settingsFrag == null)
                return null;
            if (Utility.isOnline1(mContext))
                resultIdriveQuota = getAccQuota(mContext);
            else
                resultIdriveQuota = mContext.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            SettingsPreferenceFragment settingsFrag = activity.get();
            if (settingsFrag == null)
                return;
            super.onPostExecute(result);
            if (settingsFrag.isAdded() && activity != null) {
                // Pointing the fragment's field at this task lets onQuotaTaskCompleted read this
                // result, including when the task was the one started by myrevertHandler.
                settingsFrag.getQuotaTask = this;
                settingsFrag.onQuotaTaskCompleted();
            }
        }

        public String getResult() {
            return resultIdriveQuota;
        }
    }

    /**
     * An {@link AsyncTask} subclass that changes the IDrive password.
     */
    private class ChangePassTask extends AsyncTask<String, Void, Void> {
        /**
         * activity is the fragment passed at construction; changePwdResult holds changePassword's
         * text or the no-internet message.
         */
        private SettingsPreferenceFragment activity;
        private String changePwdResult;

        public ChangePassTask(SettingsPreferenceFragment activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialogFromFragment(1);
        }

        @Override
        protected Void doInBackground(String... params) {
            if (Utility.isOnline1(mContext))
                setResult(changePassword(params[0], params[1]));
            else
                changePwdResult = mContext.getResources().getString(
                        R.string.NO_INTERNET_CONNECTION);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed even when the fragment is no longer attached; only the
            // callback is skipped.
            dismissDialog();
            if (isAdded() && activity != null) {
                onChangePasswordTaskCompleted();
            }
        }

        public void setResult(String result) {

            changePwdResult = result;

        }

        public String getResult() {
            return changePwdResult;
        }
    }

	/** Throws any Throwable unchanged without declaring it; callers write "throw rethrow$(e)". */
	private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown unchanged; at
		// call sites T is inferred as RuntimeException, so checked exceptions pass without a
		// throws clause.
		throw (T) throwable;
	}
}
