package com.dordero.android.idriveonline.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.preference.PreferenceFragment;
import androidx.loader.app.LoaderManager;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.UpgradeDialogFragment;
import com.dordero.android.idriveonline.billing.IDriveBillingHelper;
import com.dordero.android.idriveonline.billing.IDriveBillingResult;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.Utility;

/*
 * Settings screen: binds the preferences, fills their titles and summaries
 * from stored account data, registers click listeners, and starts the
 * in-app billing checks.
 */
public class SettingsPreferenceFragment extends PreferenceFragment implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
		GetTokenTask.GetTokenTaskInterface, UpgradeDialogFragment.ConfirmationDialogFragmentInterface,
		ExportDialogFragment.ExportInterface, Preference.OnPreferenceClickListener {
	private String totalspace, usedspace;
	private String SyncTotalSpace, syncUsedSpace;

	private String versionName;
	private String acctype = "";

	String uploadquality = null, date_format;
	/**
	 * This is the battery level shown when the per-user preference "battercheckpref" is absent.
	 */
	int batteryLevelCheck = 20;

	Preference username;

	Preference logout, defaultSmsApp;

	private Preference plan;

	Preference rateus;
	CheckBoxPreference autoCameraSettings;

	CheckBoxPreference cellularData, passcode;
	Preference changepassword, dateFormat;

	Preference upgradePromotion;

	Preference uplquality;

	private Preference syncQuota, mgDevice;

	Preference idriveQuota;

	/**
	 * This field is static, so every instance of this fragment shares the last value read in
	 * onCreateView.
	 */
	private static String syncEnabled = "";
	private String appVersion;

	Preference appversion;

	Preference help;

	Preference reportproblem;

	PreferenceCategory category, category2, category3, category_restore,
			category_security;

	private SharedPreferences settings, settings_new;

	public Context mContext;

	Preference downloadpath;

	Preference people;

	Preference batterycheck;

	IDriveBillingHelper idHelper;

	/**
	 * This is written from the billing setup callback, not on the calling thread's schedule.
	 */
	public boolean issuccess = false;

	private Activity activity;

	Preference backupReport, automaticbackup;

	private PaymentUpdateHandler myHandler;

	/**
	 * Enabled titles use this color. Read-only entries such as username and the quota rows use the
	 * disabled title color.
	 */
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A new handler is created on each onCreateView and keeps a reference to this fragment.
		myHandler = new PaymentUpdateHandler(this);
		// Loads the XML preferences file
		addPreferencesFromResource(R.xml.preferences);

		// activity and mContext must already be non-null here, because this method never assigns
		// them.
		Utility.setStatusBarColor(activity.getWindow(), ContextCompat.getColor(mContext, R.color.statusbar_color_backupall));

		category = (PreferenceCategory) findPreference("main");
		category2 = (PreferenceCategory) findPreference("backup");
		category3 = (PreferenceCategory) findPreference("automatic_backup");
		category_restore = (PreferenceCategory) findPreference("restore");
		category_security = (PreferenceCategory) findPreference("Security");
		settings = mContext.getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);
		settings_new = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);

		username = (Preference) findPreference("username");
		idriveQuota = (Preference) findPreference("Idrivequota");
		syncQuota = (Preference) findPreference("SyncQuota");
		plan = (Preference) findPreference("plan");
		upgradePromotion = (Preference) findPreference("upgradePromotion");
		mgDevice = (Preference) findPreference("managedevice");
		appversion = (Preference) findPreference("appversion");
		reportproblem = (Preference) findPreference("reportproblem");
		help = (Preference) findPreference("help");
		rateus = (Preference) findPreference("rateus");
		downloadpath = (Preference) findPreference("downloadpath");
		uplquality = (Preference) findPreference("uplquality");
		batterycheck = (Preference) findPreference("batterycheck");
		backupReport = (Preference) findPreference("activityreport");

		logout = (Preference) findPreference("logout");

		automaticbackup = (Preference) findPreference("automaticbackup");
		defaultSmsApp = (Preference) findPreference("defaultsms");
		cellularData = (CheckBoxPreference) findPreference("cellular_data");
		autoCameraSettings = (CheckBoxPreference) findPreference("autocamera_settings");
		changepassword = (Preference) findPreference("Change_pwd");
		passcode = (CheckBoxPreference) findPreference("passcode");
		people = (Preference) findPreference("people");
		dateFormat = (Preference) findPreference("dateformat");

		settings.getString("dedup", "no");

		// people leaves the backup category here, but it still gets a title and click listener
		// below.
		category2.removePreference(people);

		String playtype = settings.getString("playtype", acctype);

		if (playtype != null && !playtype.equalsIgnoreCase("")) {
			setSummaryText(plan, playtype, SUMMARY_DEFAULT_COLOR);
		}

		isPasscodeLockEnabled = settings.getString("passcode",
				isPasscodeLockEnabled);

		// The comparison ignores case. An unset value ("") leaves the checkbox unchecked.
		if (isPasscodeLockEnabled.equalsIgnoreCase("y")) {
			passcode.setChecked(true);
		} else {
			passcode.setChecked(false);
		}

		// On a fresh fragment totalQuota still holds its initial "" here, because it is only read
		// from settings further down, so this summary shows the loading message. The same holds
		// for syncTotalQuota below.
		if (totalQuota.equals("")) {
			setSummaryText(idriveQuota, mContext.getResources().getString(R.string.MESG_LOADING), SUMMARY_DEFAULT_COLOR);
		} else {
			totalspace = Utility.getFileSizeForSettings(totalQuota);
			usedspace = Utility.getFileSizeForSettings_new(usedQuota);
			// The summary is built as used + "of" + total + "out_of_used". For example, used "2
			// GB" and total "5 GB" give "2 GB" + of + "5 GB" + out_of_used.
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

		acctype = settings.getString("accounttype", acctype);
		accountType = settings.getString("accounttype", accountType);
		syncEnabled = settings.getString("syncEnabled", "");

			// acctype and accountType are read from the same "accounttype" key, so a "YMOB"
			// account always takes this first branch and never reaches the hideUpgradeIcon(true)
			// branch below.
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
				// For non-"F" accounts this call is overridden later, where
				// shouldPromptUserForUpgrade() makes the final hide/show decision.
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
		versionName = packageInfo.versionName;

		{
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

		// This local shadows the field of the same name and opens the same per-user preferences
		// file.
		SharedPreferences settings_new = mContext.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
		String downloadstring1 = settings_new.getString("downloadpath", null);

		uploadquality = settings_new.getString("uploadquality", null);

		// An unset quality is shown as good quality. An unrecognised value leaves the summary from
		// the XML unchanged.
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

		// An unset value defaults to month first. A stored value that matches none of the three
		// formats leaves the summary unchanged.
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
		// This reads the same per-user file as settings_new. An unset level keeps the default of
		// 20, giving a summary of "20" plus the tap_to_change text.
		batteryLevelCheck = settings_spf.getInt("battercheckpref",
				batteryLevelCheck);
		if (batteryLevelCheck == 20) {
			setSummaryText(batterycheck, "20"
					+ mContext.getResources().getString(R.string.tap_to_change), SUMMARY_DEFAULT_COLOR);
		} else {
			setSummaryText(
					batterycheck,
					batteryLevelCheck
							+ (String) getResources().getString(R.string.tap_to_change), SUMMARY_DEFAULT_COLOR);
		}

		if (downloadstring1 == null) {
			setSummaryText(
					downloadpath,
					(String) getResources().getString(R.string.select_location_for_download), SUMMARY_DEFAULT_COLOR);
		} else {
			// With a stored path but no "int"/"ext" marker (default "0"), the summary falls back
			// to the select-location prompt.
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
						(String) getResources().getString(R.string.select_location_for_download), SUMMARY_DEFAULT_COLOR);
			}

		}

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

		boolean isSSOSignedin = settings.getBoolean("isssosignin", false);

		// An unset pwdEditFlag counts as "Y", so the option stays unless the flag is "N" or the
		// user signed in through SSO.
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
		setCheckBox();

		SharedPreferences sharedPreferences = mContext.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);

		videoBackupStatus = sharedPreferences.getString("UploadVideo", "");
		// Only "enable", case-insensitive, checks the box. An unset value unchecks it.
		if (videoBackupStatus.equalsIgnoreCase("enable")) {
			autoCameraSettings.setChecked(true);
		} else {
			autoCameraSettings.setChecked(false);
		}



		// Any account type other than "F", including an empty one, goes through the upgrade prompt
		// check. Only "F" accounts on devices whose manufacturer is "Amazon" register the Amazon
		// purchase observer.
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
		isSocialNetworkLogin = settings.getBoolean("socialNetwork",
				isSocialNetworkLogin);

		// This may run after the check above has already removed changepassword from the category.
		if (isSocialNetworkLogin) {
			category.removePreference(changepassword);
		}

		// Loader id 101 reports back to this fragment's LoaderCallbacks.
		getLoaderManager().initLoader(101, null, this);

		// The superclass builds the list view from the hierarchy filled in above, so all setup has
		// to finish before this call.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private boolean setUpInAppPurchase() {

		if (idHelper == null) {

			String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

			idHelper = new IDriveBillingHelper(mContext, base64EncodedPublicKey);

			idHelper.startSetup(new IDriveBillingHelper.OnIabSetupFinishedListener() {

				@Override
				public void onIabSetupFinished(IDriveBillingResult result) {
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

		// This returns issuccess as it stands when called. The setup listener above sets it later,
		// so a first call returns false or an earlier result.
		return issuccess;
	}

	private void CheckInAppPurchase() {
		
		AppLogger.log(mContext,"CheckInAppPurchase called in settings");

		// When idHelper already exists, this does nothing, so the inventory query runs only once,
		// from the first setup.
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
					// The inventory is queried only after a successful setup. On failure issuccess
					// is cleared and nothing else happens.
					if (idHelper != null && result.isSuccess()) {
						idHelper.queryInventoryAsync(productListener);
					}
				}
			});
		}
	}
}
