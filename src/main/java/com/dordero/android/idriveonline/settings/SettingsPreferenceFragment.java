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

public class SettingsPreferenceFragment extends PreferenceFragment
		implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface,
		UpgradeDialogFragment.ConfirmationDialogFragmentInterface, ExportDialogFragment.ExportInterface, Preference.OnPreferenceClickListener {

	private class GetSyncQuotaTask extends AsyncTask<Void, Void, Void> {
		private String syncResult;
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
			syncResult = getSyncAccQuota();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// The result is delivered only while the fragment is still added, so a detached
			// fragment never receives the callback.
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
	 * The field is static, so every instance of this fragment shares one value.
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
	private ChangePassTask changePassTask;
	Preference changepassword;
	private String content;
	Preference dateFormat;
	String date_format;
	Preference defaultSmsApp;
	Preference downloadpath;
	private GetQuotaTask getQuotaTask;
	private GetSyncQuotaTask getSyncQuotaTask;
	GetTokenTask getTokenTask;
	Preference help;
	IDriveBillingHelper idHelper;
	Preference idriveQuota;
	private LoginTask loginTask;
	Preference logout;
	private Preference mgDevice;
	private PaymentUpdateHandler myHandler;
	CheckBoxPreference passcode;
	Preference people;
	private Preference plan;
	Preference rateus;
	Preference refer;
	Preference reportproblem;
	private Thread revertQuotaThread;
	private SharedPreferences settings;
	private SharedPreferences settings_new;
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
	private String acctype = "";
	private boolean isAcctUpgraded = false;
	String uploadquality = null;
	int batteryLevelCheck = 20;
	private boolean isScheduleBackupStarted = false;
	private boolean openMailIntent = false;
	int TITLE_DEFAULT_COLOR = Color.parseColor("#005da8");
	int TITLE_DISABLE_DEFAULT_COLOR = Color.parseColor("#758baa");
	public int SUMMARY_DEFAULT_COLOR = Color.parseColor("#758baa");
	private String totalQuota = "";
	private String syncTotalQuota = "";
	private String usedQuota = "";
	private String syncUsedQuota = "";
	private String accountType = "";
	private String videoBackupStatus = "";
	private String isPasscodeLockEnabled = "";
	private boolean isSocialNetworkLogin = false;
	public boolean issuccess = false;

	/**
	 * Looks up the purchase for the current account type. isAcctUpgraded is true only when a
	 * matching purchase exists and shouldPromptUserForUpgrade() also agrees.
	 */
	IDriveBillingHelper.QueryInventoryFinishedListener productListener = new IDriveBillingHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IDriveBillingResult result, IDriveInvent inventory) {

			if (idHelper == null) return;
			// Returns only when the query failed and also gave no inventory; a failed result that
			// still has an inventory is processed.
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
					// YMOBSW91 and YMOB77R both map to the same product; any unlisted account type
					// gets a null purchase.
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

				isAcctUpgraded = purchase != null && shouldPromptUserForUpgrade();
				AppLogger.log(mContext,"purchase isAcctUpgraded from settings"+isAcctUpgraded);
				if (isAcctUpgraded) {
					idHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} else {
					AppLogger.log(mContext,"Settings ::: purchase is not null");
					if (purchase != null) {
						// Purchases in state 2 are consumed, the quota is reverted, and the
						// upgrade icon is shown again.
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

	Date end_puchase_date = null;
	public Date current_date = null;
	public Long lPurchaseDateVal = 0L;
	Long lLastSevendayVal = 0L;

	IDriveBillingHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IDriveBillingHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IDriveBillingResult result, IDriveProductPurchase purchase) {
			SharedPreferences.Editor editor = settings.edit();


			if (result == null)
				AppLogger.log(mContext,"Settings...result came null");
			if (purchase == null)
				AppLogger.log(mContext,"Settings...purchase came null");
			if (idHelper == null)
				AppLogger.log(mContext,"Settings...idHelper became null");

			if (idHelper == null) return;

			if(result.isFailure() && purchase==null) {
				if (result.getResponse() == 7) {
					Toast.makeText(mContext,R.string.IDRIVE_MESSAGE_BILLING_NOT_SUPPORTED_FOR_PAID_ACCOUNT, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext,R.string.IDRIVE_MESSAGE_BILLING_PURCHASE_ERROR, Toast.LENGTH_SHORT).show();
				}
			}

			// A payload that fails verification returns before any preference change or server
			// update.
			if(purchase!=null && !verifyDeveloperPayload(purchase)) {
				Toast.makeText(mContext,R.string.IDRIVE_MESSAGE_BILLING_PAYLOAD_VERIFICATION_FAILED, Toast.LENGTH_SHORT).show();
				return;
			}

			if(result.isFailure() && purchase!=null )
				Toast.makeText(mContext,R.string.IDRIVE_MESSAGE_BILLING_PAYLOAD_VERIFICATION_FAILED, Toast.LENGTH_SHORT).show();

			boolean resu =  result.isSuccess();


			// Success clears the quota-full flag and the saved quota values for the exceeded
			// state.
			if (resu) {
				editor.putString("isquotafull", "false");
				editor.remove("totalQuotaWhenQuotaExceeded");
				editor.remove("usedQuotaWhenQuotaExceeded");
				editor.apply();
			}

			// Any non-null purchase, even with a failed result, clears the end date and reports to
			// the server. commit() writes synchronously, so the cleared date is stored before the
			// request starts.
			if (purchase != null) {
				editor.putString("enddate", "");
				editor.commit();
				AppLogger.log(mContext,"purchase is successfull...so update db----calling from settings");
				// The stored account type is sent as the old one, falling back to acctype when
				// none is saved.
				String oldAcctTypeAcctTypeFromIDriveUserToken = settings.getString("accounttype", acctype);
				makeRequestToServerForDBUpdate(resu, purchase.getOriginalJson(), oldAcctTypeAcctTypeFromIDriveUserToken);
			}
		}
	};
	IDriveBillingHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IDriveBillingHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(IDriveProductPurchase purchase, IDriveBillingResult result) {
			if (idHelper == null) return;
			// A successful consume shows the upgrade icon; a failed one hides it.
			if(result.isSuccess()) {
				hideUpgradeIcon(false);
			}
			else {
				hideUpgradeIcon(true);
			}
		}
	};

	GetQuotaTask getQuotaTask1 = new GetQuotaTask(SettingsPreferenceFragment.this);

	// Refreshes the quota once the server has reverted it
	public Handler myrevertHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Orientation is released for every message, not only for SUCCESS.
			stopOrientation(false);
			// Only a "result" of SUCCESS, in any case, starts the quota refresh.
			if (msg.getData().getString("result").equalsIgnoreCase("SUCCESS")) {
				try {
					if (Build.VERSION.SDK_INT >= 14) {
						// From API 14 the task runs on the thread pool executor instead of the
						// default execute().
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

	Handler fetchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be an Integer; a quota of 0 shows dialog 31.
			Integer quota = (Integer) msg.obj;

			if (quota.equals(0)) {
				showDialogFromFragment(31);
			}

		}

	};

	/**
	 * Allows letters, digits and the listed punctuation, but no whitespace. Because of the *, an
	 * empty string also matches.
	 */
	public final Pattern TEXT_PASSWORD_PATTERN = Pattern.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");
	MyDialogFragment newFragment = null;
	public Context mContext;

	public SettingsPreferenceFragment() {
	}

	public SettingsPreferenceFragment(Context context)
	{
		// Only the application context is kept, so the fragment does not hold on to the creating
		// context.
		mContext = context.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings are kept in two files: one named per user and one shared file, IDrivePrefFile.
		settings_new = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);

		settings = mContext.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// onAttach runs before onCreate, so this sets mContext even when the system recreates the
		// fragment through the no-argument constructor; onCreate depends on it.
		mContext = activity.getApplicationContext();
	}
}
