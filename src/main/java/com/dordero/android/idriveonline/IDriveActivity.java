/*
 * Base activity that ties lock-screen and session bookkeeping to the activity lifecycle. Each
 * onCreate overload refreshes the security provider, starts a background Glide setup, calls
 * IDriveApplication.pause() and registers a screen on/off receiver; onDestroy unregisters the
 * receiver and calls resume(). The startActivity and startActivityForResult overrides sort each
 * intent by its URI or component and set checkLock and startActivityCalled to match. onStop turns
 * these into a lock request through validateOnStop, and the next onStart calls validatePasscode,
 * which may open LockActivity. IDrivePreferenceActivity also reads and writes the static checkLock
 * and isBackPressed.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.dordero.android.idriveonline.services.AutoCameraEventReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.services.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.services.NetworkChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;

import app.util.AppLogger;
import common.AppPrefs;
import common.AppUtils;
import app.util.BackgroundTask;
import common.ScreenStateReceiver;
import okhttp3.OkHttpClient;
import com.bumptech.glide.load.model.GlideUrl;
import app.permission.PermissionUtils;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.security.ProviderInstaller;
import app.security.SslClientFactory;

public class IDriveActivity extends AppCompatActivity {

	/**
	 * Static, so every instance of this class and its subclasses shares them. The value one
	 * activity leaves in onStop is what the next activity sees in onStart.
	 */
	public static boolean validated = false, checkLock = false,
			isBackPressed = false, isMenuOpened = false, isWindowFocused = false;

	protected Context myCon;

	/**
	 * Registered on the application context in onCreate and unregistered in onDestroy. Without the
	 * unregister, the receiver would outlive the activity.
	 */
	BroadcastReceiver mReceiver;

	/**
	 * Only the overloads that take actName set this. The plain onCreate leaves it null, and that
	 * null reaches startSession and the dashboard check in onBackPressed.
	 */
	String act_name;

	boolean isWindowFocuscalled = false;

	private int INAPP_UPDATE_REQUEST_CODE = 108;

	private GlideSetupTask glideSetupTask = null;

	/**
	 * True after a launch that counts as in-app navigation, so validateOnStop clears checkLock.
	 * onActivityResult and several validatePasscode paths reset it.
	 */
	public boolean startActivityCalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		updateAndroidSecurityProvider(IDriveActivity.this);

		// Only the task start is guarded here, so a failure to start it still lets the rest of
		// setup run.
		try {
			glideSetupTask = new GlideSetupTask();
			glideSetupTask.executeOnExecutor(BackgroundTask.executor);
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Paired with IDriveApplication.resume() in onDestroy.
		IDriveApplication.pause();


		IntentFilter filterScreen = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filterScreen.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenStateReceiver();
		AppUtils.registerReceiverCompat(getApplicationContext() , mReceiver, filterScreen);

		runStrictmode();

		myCon = getApplicationContext();

	}

	/**
	 * The whole body is in one try. A null actName throws at the first contains check, after the
	 * receiver is registered, so runStrictmode and the myCon assignment are skipped.
	 */
	protected void onCreate(Bundle savedInstanceState, String actName) {
		try {
			super.onCreate(savedInstanceState);

			updateAndroidSecurityProvider(IDriveActivity.this);

			glideSetupTask = new GlideSetupTask();
			glideSetupTask.executeOnExecutor(BackgroundTask.executor);

			this.act_name = actName;

			IDriveApplication.pause();

			IntentFilter filterScreen = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filterScreen.addAction(Intent.ACTION_SCREEN_OFF);
			mReceiver = new ScreenStateReceiver();
			AppUtils.registerReceiverCompat(getApplicationContext() , mReceiver, filterScreen);

			// These are substring matches on actName, and they clear IDriveApplication.isForeground.
			if (actName.contains("ContactActivity") || actName.contains("CallLogActivity") || actName.contains("MySMSActivity") || actName.contains("CalendarActivity") || actName.contains("BackupReportMainActivity") || actName.contains("ManageDeviceActivity") || actName.contains("ExportActivity"))
				IDriveApplication.isForeground = false;

			// This check runs after the one above, so a LockActivity on top sets IDriveApplication.isForeground again even for
			// the names listed there.
			String topActivity = IDriveApplication.getPendingUsername();
			if (null != topActivity && topActivity.contains("LockActivity"))
				IDriveApplication.isForeground = true;

			runStrictmode();

			myCon = getApplicationContext();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets act_name but skips the foreground checks that the two-argument overload makes on
	 * actName.
	 */
	protected void onCreate(Bundle savedInstanceState, String actName, Context con) {
		try {
			super.onCreate(savedInstanceState);

			updateAndroidSecurityProvider(IDriveActivity.this);

			glideSetupTask = new GlideSetupTask();
			glideSetupTask.executeOnExecutor(BackgroundTask.executor);

			this.act_name = actName;

			IDriveApplication.pause();


			IntentFilter filterScreen = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filterScreen.addAction(Intent.ACTION_SCREEN_OFF);
			mReceiver = new ScreenStateReceiver();
			myCon = getApplicationContext();
			AppUtils.registerReceiverCompat(getApplicationContext() , mReceiver, filterScreen);

			runStrictmode();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * getLastCustomNonConfigurationInstance returns null on a first creation, and then the whole
	 * reset block is skipped.
	 */
	protected void onCreate(Bundle savedInstanceState, String actName, Context con, String calledFromActName) {
		try {
			super.onCreate(savedInstanceState);


			updateAndroidSecurityProvider(IDriveActivity.this);

			glideSetupTask = new GlideSetupTask();
			glideSetupTask.executeOnExecutor(BackgroundTask.executor);

			this.act_name = actName;

			IDriveApplication.pause();
			String topActivity = "";
			Object data = getLastCustomNonConfigurationInstance();
			if (data != null) {
				// The first String found in the retained list is used. For example,
				// ["DetailActivity", 5] with calledFromActName "DetailActivity" matches, and
				// nothing is reset. A retained object that is not a List throws
				// ClassCastException, which the catch swallows before the receiver is registered.
				List<Object> list = (List<Object>) data;
				for (int i = 0; i < list.size(); i++) {
					Object object = list.get(i);
					if (object instanceof String) {
						topActivity = (String) object;
						break;
					}
				}

				// If the list holds no String, topActivity stays "". That differs from any
				// non-empty calledFromActName, so the reset below runs whenever IDriveApplication.isDebugBuild is set.
				if (!topActivity.equals(calledFromActName))
					if (IDriveApplication.isDebugBuild) {
						IDriveApplication.isForeground = false;
						IDriveApplication.setWifiOnly(false);
					}
			}
			IntentFilter filterScreen = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filterScreen.addAction(Intent.ACTION_SCREEN_OFF);
			mReceiver = new ScreenStateReceiver();
			myCon = getApplicationContext();
			AppUtils.registerReceiverCompat(getApplicationContext(), mReceiver, filterScreen);

			runStrictmode();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every onStart branch calls this after validatePasscode, so validatePasscode still sees the
	 * isForeground value that onStop or onWindowFocusChanged left.
	 */
	private void applicationWillEnterForeground() {

		if (IDriveApplication.isForeground)
			IDriveApplication.isForeground = false;
	}

	/**
	 * Installs or updates the Play Services security provider. It then initialises a TLSv1.2
	 * context with default key and trust managers. Each checked failure is logged through
	 * AppLogger and swallowed, so onCreate carries on.
	 */
	private void updateAndroidSecurityProvider(Activity callingActivity) {
		try {
			ProviderInstaller.installIfNeeded(callingActivity.getApplicationContext());
			SSLContext sslContext;
			sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null, null);
			sslContext.createSSLEngine();
		} catch (GooglePlayServicesRepairableException e) {
			AppLogger.appendLog(callingActivity.getApplicationContext(), "IDriveActivity -> updateAndroidSecurityProvider() -> GooglePlayServicesRepairableException: " + AppUtils.stackTraceToString(e));
		} catch (GooglePlayServicesNotAvailableException e) {
			AppLogger.appendLog(callingActivity.getApplicationContext(), "IDriveActivity -> updateAndroidSecurityProvider() -> GooglePlayServicesNotAvailableException: " + AppUtils.stackTraceToString(e));
		} catch (NoSuchAlgorithmException e) {
			AppLogger.appendLog(callingActivity.getApplicationContext(), "IDriveActivity -> updateAndroidSecurityProvider() -> NoSuchAlgorithmException: " + AppUtils.stackTraceToString(e));
		} catch (KeyManagementException e) {
			AppLogger.appendLog(callingActivity.getApplicationContext(), "IDriveActivity -> updateAndroidSecurityProvider() -> KeyManagementException: " + AppUtils.stackTraceToString(e));
		}
	}

	/**
	 * Setting isForeground here is what later makes onStart take its else branch and
	 * validatePasscode consider the lock. onStop and onWindowFocusChanged call this only while
	 * IDriveApplication.isDebugMode is true.
	 */
	public void applicationdidenterbackground() {
		IDriveApplication.isForeground = true;
		isWindowFocuscalled = false;
	}

	/**
	 * Clears wifiOnlyDefault, which together with isForeground gates the permission block at the
	 * top of onStart.
	 */
	public void callFolderDetailsTask() {
		IDriveApplication.wifiOnlyDefault = false;

	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * validatePasscode compares this string against full activity class names.
	 */
	String getTopActivity() {
		return IDriveApplication.getPendingUsername();
	}

	/**
	 * startActivity below is this class's override. It finds "LockActivity" in the URI and sets
	 * checkLock back to true. SINGLE_TOP reuses a LockActivity already on top instead of stacking
	 * another.
	 */
	void goToLockScreen() {
		checkLock = false;
		Intent intent = new Intent(getApplicationContext(), LockActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public boolean isStartActivityCalled() {
		return startActivityCalled;
	}

	/**
	 * Clearing startActivityCalled on return means the next validateOnStop sets checkLock again
	 * unless back was pressed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			startActivityCalled = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed() {

		try
		{
			// The dashboard is matched by full class name, ignoring case. Every other activity
			// sets the shared isBackPressed, which onStart, validateOnStop and
			// onWindowFocusChanged read. Exceptions are swallowed so super.onBackPressed still
			// runs.
			if(act_name != null && act_name.equalsIgnoreCase("com.dordero.android.idriveonline.activities.DashBoardActivityNew"))
			{
				startActivityCalled = false;
			}
			else
			{
				isBackPressed = true;
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}




		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// super.onDestroy runs first. An exception from fixSamsungClipboard skips both the
		// unregister and resume().
		super.onDestroy();
		try {
			AppUtils.fixSamsungClipboard(getApplicationContext());

			if (mReceiver != null) {
				AppUtils.unregisterReceiverSafely(getApplicationContext(), mReceiver);			}

			IDriveApplication.resume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back is routed through onBackPressed and consumed here. On an exception the key is
	 * reported as consumed.
	 */
	@Override
	public boolean onKeyDown(int key_Code, KeyEvent event) {
		try {
			if (key_Code == KeyEvent.KEYCODE_BACK) {
				onBackPressed();
				return true;
			}
			return super.onKeyDown(key_Code, event);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * IDriveApplication.isDebugMode is set before super.onPause and is read by onStop and onWindowFocusChanged.
	 */
	@Override
	protected void onPause() {
		IDriveApplication.clearSession(getApplicationContext());
		IDriveApplication.isDebugMode = true;
		super.onPause();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Each of the three jobs is scheduled only when its receiver reports none pending, so
			// repeated resumes do not add duplicates. An exception in one check skips the ones
			// after it.
			AutoCameraEventReceiverForNougatAndAbove autoCameraEventReceiverInstance = new AutoCameraEventReceiverForNougatAndAbove();
			if (!autoCameraEventReceiverInstance.hasPendingJob(getApplicationContext()))
				autoCameraEventReceiverInstance.scheduleJob(getApplicationContext());

			NetworkChangeBroadcastReceiverForNougatAndAbove networkChangeBroadcastReceiverForNougatAndAboveinstance = new NetworkChangeBroadcastReceiverForNougatAndAbove();
			if (!networkChangeBroadcastReceiverForNougatAndAboveinstance.isJobScheduled(getApplicationContext()))
				networkChangeBroadcastReceiverForNougatAndAboveinstance.scheduleNetworkJob(getApplicationContext());

			BatteryChangeBroadcastReceiverForNougatAndAbove batteryChangeBroadcastReceiverForNougatAndAboveInstance = new BatteryChangeBroadcastReceiverForNougatAndAbove();
			if (!batteryChangeBroadcastReceiverForNougatAndAboveInstance.hasScheduledJob(getApplicationContext()))
				batteryChangeBroadcastReceiverForNougatAndAboveInstance.scheduleJob(getApplicationContext());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onStart() {
		try {
			super.onStart();
			IDriveApplication.getPendingUsername();

			// If the "phonestate" permission value is empty, this returns early. That skips
			// passcode validation and leaves IDriveApplication.isDebugMode unchanged.
			if (IDriveApplication.isForeground || IDriveApplication.wifiOnlyDefault) {
				SharedPreferences permissionPrefs = getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE);

				String permission = permissionPrefs.getString("phonestate", "");

				if (permission.isEmpty()) {
					return;
				} else {
					// Reached only when the "phonestate" value is non-empty. The folder task
					// additionally needs the photos permission.
					IDriveApplication.wifiOnlyDefault = false;

					if (PermissionUtils.hasPhotosPermission(this))
						callFolderDetailsTask();
				}
			}

			// Every branch ends with applicationWillEnterForeground and startSession. Only the else branch
			// here skips setWifiOnly(false).
			if (!IDriveApplication.isForeground || isBackPressed || !IDriveApplication.isDebugMode) {
				// Example of a return from the home screen: onPause set isDebugMode, onStop set
				// isForeground, and back was not pressed. That fails this condition, so the else
				// branch calls validatePasscode while isForeground is still true, and the lock can
				// show.
				if (IDriveApplication.getWifiOnly()) {
					validatePasscode();
					applicationWillEnterForeground();
					IDriveApplication.startSession(getApplicationContext(), act_name);
				} else {
					startActivityCalled = false;
					checkLock = true;
					applicationWillEnterForeground();
					IDriveApplication.startSession(getApplicationContext(), act_name);
				}
				IDriveApplication.setWifiOnly(false);
			} else {
				validatePasscode();
				applicationWillEnterForeground();
				IDriveApplication.startSession(getApplicationContext(), act_name);
			}
			// IDriveApplication.isDebugMode is true only from onPause until the next onStart. onStop and onWindowFocusChanged
			// treat a true flag as "left the app".
			IDriveApplication.isDebugMode = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		// validateOnStop runs first, so checkLock reflects the last launch before the background
		// check runs.
		validateOnStop();
		IDriveApplication.resetSession(getApplicationContext());

		// While the window still reports focus, stopping is not treated as going to the
		// background.
		if (!isWindowFocused) {
			if (IDriveApplication.isDebugMode) {
				applicationdidenterbackground();
			}
		}
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		isWindowFocused = hasFocus;

		// The first focus loss after a back press clears the flag and forces isWindowFocused true,
		// so the onStop that follows does not mark the app as backgrounded.
		if (isBackPressed) {
			if (!hasFocus) {
				isBackPressed = false;
				isWindowFocused = true;
			}
		} else {
			if (!hasFocus) {
				if (IDriveApplication.isDebugMode) {
					applicationdidenterbackground();
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public void runStrictmode() {
	}

	public void setisWindowFocusCalled(boolean isWindowFocuscalled) {
		this.isWindowFocuscalled = isWindowFocuscalled;
	}

	@Override
	public void startActivity(Intent intent) {
		// Matches are substrings of intent.toUri(0). Lock, help pages, chooser and share intents
		// keep checkLock set. UploadFromGalleryActivity also sets isForeground. Any other target
		// counts as in-app navigation, so validateOnStop will clear checkLock.
		if (intent.toUri(0).contains("LockActivity") || intent.toUri(0).contains("iOS7-help/facebook-backup") || intent.toUri(0).contains("android-help/autocamera_upload") || intent.toUri(0).contains("android.intent.action.CHOOSER") || intent.toUri(0).contains("android.intent.action.SEND")) {
			checkLock = true;
			startActivityCalled = false;
		} else if (intent.toUri(0).contains("UploadFromGalleryActivity")) {
			checkLock = true;
			startActivityCalled = false;
			if (!IDriveApplication.isForeground)
				IDriveApplication.isForeground = true;
		} else {
			checkLock = false;
			startActivityCalled = true;
		}
		super.startActivity(intent);
	}

	/**
	 * A null component with a null action or null data throws a NullPointerException here. The
	 * catch below handles that case by setting checkLock, clearing startActivityCalled and
	 * clearing IDriveApplication.isForeground.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {

		try {
			ComponentName comp = intent.getComponent();

			if (comp == null) {
				// contains(Intent.ACTION_SEND) also matches ACTION_SEND_MULTIPLE, whose string
				// starts with the ACTION_SEND string.
				if (intent.getAction().equals(Intent.ACTION_VIEW) || intent.getAction().equals(Intent.ACTION_CHOOSER) || intent.getAction().contains(Intent.ACTION_SEND)) {
					if (intent.getData().toString().startsWith("file://") || intent.toUri(0).contains("android-help/facebook-backup") || intent.toUri(0).contains("android-help/autocamera_upload") || intent.toUri(0).contains("android-help-wifi/local-backup") || intent.toUri(0).contains("http://10.10.10.254/")) {
						checkLock = true;
						startActivityCalled = false;
					} else {
						checkLock = false;
						startActivityCalled = true;
					}
				} else if (intent.toUri(0).contains("desktop/Auto?token") || intent.toUri(0).contains("com.google.android.gm/.ComposeActivityGmail") || intent.toUri(0).contains("com.fsck.k9/.activity.MessageCompose") || intent.toUri(0).startsWith("file://") || intent.toUri(0).contains("android-help/facebook-backup") || intent.toUri(0).contains("android-help/autocamera_upload") || intent.toUri(0).contains("MyHelpActivity") || intent.toUri(0).contains("BackupReportMainActivity") || intent.toUri(0).contains("ManageDeviceActivity") || intent.toUri(0).contains("ExportActivity") || intent.toUri(0).contains("android.provider.Telephony.ACTION_CHANGE_DEFAULT") || intent.toUri(0).contains("android.intent.action.SEND") || intent.toUri(0).contains("android.intent.action.VIEW")) {
					checkLock = true;
					startActivityCalled = false;
					IDriveApplication.isForeground = false;
				} else {
					Log.i("IDriveActivity", "3");
					checkLock = true;
					startActivityCalled = false;
				}
			} else {
				// This is the class name, not the package name. Matching on a package prefix as a
				// substring still covers every class under that package.
				String pkgName = comp.getClassName();

				if (pkgName.contains("com.dordero.android.idriveonline") || pkgName.contains("com.facebook.katana.ProxyAuth") || pkgName.contains("com.dordero.android.localbackup")) {
					// ExportActivity, which is matched ignoring case, and LockActivity fall
					// through to the checkLock branch even though they are in-app classes.
					if (!pkgName.equalsIgnoreCase("com.dordero.android.idriveonline.ExportActivity") && !intent.toUri(0).contains("LockActivity")) {
						if (intent.toUri(0).contains("UploadFromGalleryActivity")) {
							checkLock = true;
							startActivityCalled = false;
							if (!IDriveApplication.isForeground)
								IDriveApplication.isForeground = true;
						} else {
							checkLock = false;
							startActivityCalled = true;
						}

					} else {
						checkLock = true;
						startActivityCalled = false;
					}

				} else {
					checkLock = true;
					startActivityCalled = false;
				}
			}
		} catch (Exception e) {
			checkLock = true;
			startActivityCalled = false;
			IDriveApplication.isForeground = false;
		}
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * There are three outcomes. After an in-app launch, checkLock is cleared. With no launch and
	 * no back press, it is set. After a back press with no launch, it is left unchanged.
	 */
	void validateOnStop() {
		if (startActivityCalled) {
			checkLock = false;
		} else if (!isBackPressed) {
			checkLock = true;
		}
	}

	/**
	 * Sets validated first, then takes one of two paths depending on IDriveApplication.getPaused(). Both
	 * paths open the lock screen only when the "passcode" preference equals "y", ignoring case.
	 */
	void validatePasscode() {
		validated = true;
		SharedPreferences generalPrefs;
		// When not paused, a pending boot flag, or checkLock while auto-lock is enabled, leads to
		// the lock check.
		if (!IDriveApplication.getPaused()) {
			if (IDriveApplication.getBootCompleted() == true || (checkLock && IDriveApplication.getAutoLockEnabled())) {
				if (IDriveApplication.getBootCompleted() == true)
					startActivityCalled = false;

				// The boot flag is cleared before the lock check, so it triggers this path only
				// once.
				IDriveApplication.setBootCompleted(false);

				// The lock screen is not opened over MyUploadDialog or BrowseSDcardActivity, even
				// when IDriveApplication.isForeground is set.
				if (!(getTopActivity().equalsIgnoreCase("com.dordero.android.idriveonline.MyUploadDialog"))
						&& (!(getTopActivity()
						.equalsIgnoreCase("com.dordero.android.idriveonline.download.BrowseSDcardActivity")))) {
					generalPrefs = AppPrefs.getPreferences();
					String passwordCode = generalPrefs.getString("passcode", "");

					if (passwordCode.equalsIgnoreCase("y") && IDriveApplication.isForeground)
						goToLockScreen();
				}
			} else {
				startActivityCalled = false;
			}
			// Every unpaused call re-enables auto-lock, whichever branch ran.
			IDriveApplication.setAutoLockEnabled(true);

		} else {
			// When paused, a foreground return locks only if checkLock is set. A background state
			// needs one of the three flags below.
			SharedPreferences prefs = AppPrefs.getPreferences();
			String passwordSet = prefs.getString("passcode", "");
			if (passwordSet.equalsIgnoreCase("y")) {
				if (IDriveApplication.isForeground) {
					if (checkLock) {
						goToLockScreen();
					}
				} else {
					// When IDriveApplication.isForeground is not set, any of getBootCompleted(), consumeShutdownFlag() or getWifiOnly() being true
					// clears "showPasscode" and locks. commit() writes synchronously, so the
					// cleared value is stored before LockActivity starts.
					if (IDriveApplication.getBootCompleted() == true || IDriveApplication.consumeShutdownFlag(getApplicationContext()) || IDriveApplication.getWifiOnly()) {
						IDriveApplication.setBootCompleted(false);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("showPasscode", "");
						editor.commit();

						if (passwordSet.equalsIgnoreCase("y")) {
							goToLockScreen();
						}
						IDriveApplication.setWifiOnly(false);
					}
				}
			}
		}
	}

	// Registers an OkHttp-backed stream loader with Glide when the network is reachable.
	private class GlideSetupTask extends BackgroundTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// When the network is unreachable, Glide keeps its default loader until a later
				// onCreate runs this task again.
				if (AppUtils.isInternetReachable(getApplicationContext())) {
					OkHttpClient okHttpClient = SslClientFactory.createClient(getApplicationContext());

					OkHttpUrlLoader.Factory factory = new OkHttpUrlLoader.Factory(okHttpClient);

					// replace swaps every GlideUrl-to-InputStream loader in the process-wide Glide
					// registry, so the change affects all later loads, not only this activity's.
					com.bumptech.glide.Glide.get(getApplicationContext()).getRegistry().replace(GlideUrl.class, InputStream.class, factory);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
