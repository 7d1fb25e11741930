package com.dordero.android.idriveonline;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dordero.android.android10.DedupDeviceListActivity;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONObject;

import permissions.dispatcher.PermissionRequest;

import app.filebrowser.TwoStepVerificationFragment;
import app.login.LoginTask;
import app.login.SocialSignupTask;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import sociallogin.MSLoginHelper;

/**
 * The signed-out first screen: sign in, sign up and the "trouble logging in" choices. A sign-in runs
 * app.login.LoginTask; a two-step account then gets its code sent (OtpLoginTask) and entered in
 * TwoStepVerificationFragment; a private-key account validates its key (ValidateEncryptionKey); the
 * account's devices lead to the device choice, otherwise to the dashboard.
 */
public class HomescreenActivity extends IDriveActivity implements ClearableEditText.OnClearListener,
		SocialSignupTask.ResultListener, MSLoginHelper.MsLoginCallbacks {

	private static final int LOGIN_LOADER = 1;
	static final int REQUEST_VALIDATE_KEY = 1001;
	private static final int REQUEST_GOOGLE_ACCOUNT = 1002;
	private static final int INTRO_PAGES = 4;
	/** Apple's sign-in page for this app and the address the page hands the account's identity token back on. */
	private static final String APPLE_SIGN_IN = "https://appleid.apple.com/auth/authorize?client_id=com.dordero.android.idriveonline.signin"
			+ "&response_type=code%20id_token&response_mode=fragment&redirect_uri=";
	private static final String APPLE_REDIRECT = "https://app.cloudbackup.example/appjsp/AppleSignin.jsp";

	/** The private-key field of dialogs 22/38 (OtpDialogFragment sets it). */
	public EditText searchInput;
	/** The same field as MyDialogFragment names it. */
	public EditText enckey;

	private ClearableEditText usernameInput;
	private ClearableEditText passwordInput;
	private String username = "";
	private String password = "";
	private String socialLoginType = "";
	private CallbackManager facebookCallbacks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.activity_homescreen);

		usernameInput = (ClearableEditText) findViewById(R.id.username);
		passwordInput = (ClearableEditText) findViewById(R.id.password);

		ViewPager introPager = (ViewPager) findViewById(R.id.intro_pager);
		introPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
				FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
			@NonNull
			@Override
			public Fragment getItem(int position) {
				return SliderPageFragment.create(position);
			}

			@Override
			public int getCount() {
				return INTRO_PAGES;
			}
		});

		findViewById(R.id.btn_signin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomescreenActivityPermissionsDispatcher.callLoginTaskWithCheck(HomescreenActivity.this);
			}
		});
		findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomescreenActivityPermissionsDispatcher.launchSignUpTaskWithCheck(HomescreenActivity.this);
			}
		});
		findViewById(R.id.txt_trouble_logging_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOtpDialog(49);
			}
		});
		findViewById(R.id.btn_google_signin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomescreenActivityPermissionsDispatcher.googleLoginWithCheck(HomescreenActivity.this);
			}
		});
		findViewById(R.id.btn_facebook_signin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomescreenActivityPermissionsDispatcher.facebookLoginWithCheck(HomescreenActivity.this);
			}
		});
		findViewById(R.id.btn_microsoft_signin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				socialLoginType = "microsoft";
				new MSLoginHelper(HomescreenActivity.this).initiateMicrosoftSignIn(HomescreenActivity.this);
			}
		});
		findViewById(R.id.btn_apple_signin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				appleLogin();
			}
		});

		// The two-step fragment covers the form; the form comes back when it is popped.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				boolean fragmentShown = getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null;
				findViewById(R.id.login_form).setVisibility(fragmentShown ? View.GONE : View.VISIBLE);
			}
		});

		// ForgotPassword comes back here with forgotPassword=true: the user signs in with the new password.
		if (getIntent().getBooleanExtra("forgotPassword", false)) {
			passwordInput.editText.setText("");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		HomescreenActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	private void showOtpDialog(int id) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		new OtpDialogFragment(id, this).show(ft, "dialog");
	}

	// ---- sign in ----

	/** Checks both fields with the app's messages, then signs in with app.login.LoginTask. */
	/** The READ_PHONE_STATE rationale of the sign-in dispatchers: OK asks again, Cancel drops the action. */
	public void showRationaleForContact(PermissionRequest request) {
		showPhoneStateRationale(this, request);
	}

	static void showPhoneStateRationale(Activity host, final PermissionRequest request) {
		new AlertDialog.Builder(host)
				.setMessage(R.string.permission_deny_phone_state_rationale)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.proceed();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.cancel();
					}
				})
				.show();
	}

	void callLoginTask() {
		username = usernameInput.getText().toString().trim();
		password = passwordInput.getText().toString();
		if (username.equals("")) {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_EMPTY_USERNAME));
			return;
		}
		if (password.equals("")) {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_EMPTY_PASSWORD));
			return;
		}
		if (!AppUtils.isNetworkConnected(getApplicationContext())) {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION));
			return;
		}
		AppUtils.hideKeyboard(this);
		findViewById(R.id.btn_signin).setEnabled(false);
		LoaderManager.getInstance(this).restartLoader(LOGIN_LOADER, null, loginCallbacks);
	}

	private final LoaderManager.LoaderCallbacks<Object> loginCallbacks = new LoaderManager.LoaderCallbacks<Object>() {
		@NonNull
		@Override
		@SuppressWarnings("unchecked")
		public Loader<Object> onCreateLoader(int id, Bundle args) {
			String captchaToken = AppPrefs.getPrefs().getString("captchaToken", "");
			return new LoginTask(HomescreenActivity.this, username, password, captchaToken);
		}

		@Override
		public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
			String result = ((LoginTask) loader).getResult();
			LoaderManager.getInstance(HomescreenActivity.this).destroyLoader(LOGIN_LOADER);
			findViewById(R.id.btn_signin).setEnabled(true);
			onLoginResult(result);
		}

		@Override
		public void onLoaderReset(@NonNull Loader<Object> loader) {
		}
	};

	private void onLoginResult(String result) {
		AppLogger.appendLog(this, "HomescreenActivity login result :: " + result);
		if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			if (IDriveApplication.intCache != null) {
				IDriveApplication.intCache.remove(username);
			}
			if (AppPrefs.getPrefs().getBoolean("two_factor_authentication", false)) {
				sendVerificationCode(false);
			} else {
				openNextScreen();
			}
		} else if (result == null || result.equals("")) {
			// LoginTask makes no request after ten failed tries of the same user in this process.
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
		} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		} else {
			countFailedAttempt();
			AppUtils.showErrorMessage(this, getApplicationContext(), result);
		}
	}

	/** The per-user count of failed sign-ins that LoginTask checks (IDriveApplication.intCache). */
	private void countFailedAttempt() {
		if (IDriveApplication.intCache == null) {
			return;
		}
		Integer count = IDriveApplication.intCache.get(username);
		IDriveApplication.intCache.put(username, count == null ? 1 : count + 1);
	}

	/**
	 * After a sign-in: a legacy account opens its web sign-in, an account without encryption settings
	 * chooses them, a private-key account validates its key (result REQUEST_VALIDATE_KEY), and then the
	 * device choice (when the account has devices) or the dashboard, each in a new task, so that the
	 * signed-out first screen below (also under SSOSignin) is closed as well.
	 */
	static void openNextScreen(Activity from) {
		SharedPreferences prefs = AppPrefs.getPrefs();
		if (!AppUtils.isLoggedIn(from)) {
			String legacyUrl = prefs.getString("urlForLegacyAccount", "");
			if (!legacyUrl.equals("")) {
				from.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(legacyUrl)));
			}
			return;
		}
		if (!prefs.getString("configstatus", "").equalsIgnoreCase("set")) {
			from.startActivity(new Intent(from, ChooseEncryption.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			from.finish();
			return;
		}
		if (prefs.getString("configtype", "").equalsIgnoreCase("private")
				&& prefs.getString("encpassword", "").equals("")) {
			from.startActivityForResult(new Intent(from, ValidateEncryptionKey.class), REQUEST_VALIDATE_KEY);
			return;
		}
		ArrayList<Hashtable<String, String>> devices = DeviceList.getDevices(from.getApplicationContext());
		Intent next;
		if (devices != null && !devices.isEmpty()) {
			next = new Intent(from, DedupDeviceListActivity.class).putExtras(from.getIntent());
			next.putExtra("isCountZero", prefs.getBoolean("isaccountempty", false));
			next.putExtra("listOfDevices", devices);
		} else {
			next = new Intent(from, DashboardActivityNew.class);
			next.putExtra("fromLogin", true);
		}
		from.startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		from.finish();
	}

	private void openNextScreen() {
		openNextScreen(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (facebookCallbacks != null) {
			facebookCallbacks.onActivityResult(requestCode, resultCode, data);
		}
		if (requestCode == REQUEST_VALIDATE_KEY) {
			if (resultCode == RESULT_OK && data != null && "SUCCESS".equals(data.getStringExtra("response"))) {
				openNextScreen();
			} else {
				clearSavedCredentials();
			}
		} else if (requestCode == REQUEST_GOOGLE_ACCOUNT && resultCode == RESULT_OK && data != null) {
			String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			if (email != null) {
				doSocialSignIn(email, email);
			}
		}
	}

	// ---- two-step verification ----

	private void sendVerificationCode(boolean resend) {
		SharedPreferences prefs = AppPrefs.getPrefs();
		boolean emailCode = prefs.getString("two_factor_authentication_type", "").equalsIgnoreCase("1");
		new OtpLoginTask(this, getApplicationContext(), false,
				getResources().getString(resend ? R.string.resending_code : R.string.please_wait_msg), !emailCode, resend)
				.execute(prefs.getString("username_2FA", ""), prefs.getString("password", ""), "");
	}

	/** OtpLoginTask: the code was sent (or resent). */
	public void handleOtpResponse(String result, boolean bypass) {
		if (!"SUCCESS".equalsIgnoreCase(result)) {
			AppUtils.showErrorMessage(this, getApplicationContext(), result);
			return;
		}
		if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, new TwoStepVerificationFragment())
					.addToBackStack(null).commit();
		}
	}

	/** OtpLoginTask: the code was checked and, on success, the sign-in completed. */
	public void onTwoFactorResult(String result, boolean otpLogin) {
		if ("SUCCESS".equalsIgnoreCase(result)) {
			getSupportFragmentManager().popBackStack();
			openNextScreen();
		} else {
			AppUtils.showErrorMessage(this, getApplicationContext(), result);
		}
	}

	/** OtpLoginTask after a social sign-in: the same outcome as a two-step result. */
	public void onConfigCheckResult(String result, boolean otpLogin) {
		onTwoFactorResult(result, otpLogin);
	}

	/** Dialog 50: check the code the user typed. */
	public void verifyCode(String code) {
		SharedPreferences prefs = AppPrefs.getPrefs();
		new OtpLoginTask(this, getApplicationContext(), true, getResources().getString(R.string.verifying_code), false, false)
				.execute(prefs.getString("username_2FA", ""), prefs.getString("password", ""), code);
	}

	public void twoFactorAuth(String code) {
		verifyCode(code);
	}

	/** Dialog 50 and TwoStepVerificationFragment: send a new code. */
	public void resendVerificationCode() {
		sendVerificationCode(true);
	}

	public void goto2FA() {
		resendVerificationCode();
	}

	// ---- private key (dialogs 22/38) ----

	public void onEncryptionKeySubmit() {
		EditText keyField = searchInput != null ? searchInput : enckey;
		if (keyField != null && keyField.getText().toString().trim().equals("")) {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_EMPTY_PASSWORD));
			return;
		}
		startActivityForResult(new Intent(this, ValidateEncryptionKey.class), REQUEST_VALIDATE_KEY);
	}

	public void validatetheKey() {
		onEncryptionKeySubmit();
	}

	/** The user gave up on the key: the half-stored sign-in is removed. */
	public void clearSavedCredentials() {
		SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
		editor.putString("username", "");
		editor.putString("password", "");
		editor.putString("encpassword", "");
		editor.apply();
		passwordInput.editText.setText("");
	}

	public void clearLoginInfo() {
		clearSavedCredentials();
	}

	// ---- "trouble logging in" (dialog 49), report (52), password reset (67) ----

	void callForgotPasswordTask() {
		Intent intent = new Intent(this, ForgotPassword.class);
		intent.putExtra("IDrivePref_", usernameInput.getText().toString().trim());
		startActivity(intent);
	}

	public void restartFlow() {
		HomescreenActivityPermissionsDispatcher.callForgotPasswordTaskWithCheck(this);
	}

	public void showForgotPasswordScreen() {
		restartFlow();
	}

	public void openSsoSignin() {
		startActivity(new Intent(this, SSOSignin.class));
	}

	public void launchSSOSignin() {
		openSsoSignin();
	}

	public void openExportScreen() {
		Intent intent = new Intent(this, ExportActivity.class);
		intent.putExtra("mail", "yes");
		startActivity(intent);
	}

	public void showReportProblem() {
		openExportScreen();
	}

	public void resetInputField() {
		passwordInput.editText.setText("");
	}

	public void emptyPasswordEditTextFromDialogFragment() {
		resetInputField();
	}

	@Override
	public void onClear() {
		passwordInput.editText.setText("");
	}

	// ---- sign up and social sign-in ----

	void launchSignUpTask() {
		startActivity(new Intent(this, Signup.class));
	}

	/** Google: the device's Google account is the sign-in. */
	void googleLogin() {
		socialLoginType = "google";
		startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
				null, null, null, null), REQUEST_GOOGLE_ACCOUNT);
	}

	/** Facebook: the SDK's sign-in, then the account's e-mail address from its profile. */
	void facebookLogin() {
		socialLoginType = "facebook";
		if (facebookCallbacks == null) {
			facebookCallbacks = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(facebookCallbacks, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					final AccessToken token = loginResult.getAccessToken();
					GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject profile, GraphResponse response) {
							String email = profile == null ? "" : profile.optString("email", "");
							if (email.equals("")) {
								HomescreenActivity.this.onError();
							} else {
								doSocialSignIn(email, token.getUserId());
							}
						}
					});
					Bundle fields = new Bundle();
					fields.putString("fields", "id,email");
					request.setParameters(fields);
					request.executeAsync();
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onError(FacebookException error) {
					HomescreenActivity.this.onError();
				}
			});
		}
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
	}

	/** Apple: its sign-in page in a window of the app; the identity token's claims name the account and its address. */
	void appleLogin() {
		socialLoginType = "apple";
		final Dialog page = new Dialog(this);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(APPLE_REDIRECT)) {
					return false;
				}
				page.dismiss();
				try {
					String token = Uri.parse(url.replace('#', '?')).getQueryParameter("id_token");
					JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
					doSocialSignIn(claims.getString("email"), claims.getString("sub"));
				} catch (Exception e) {
					onError();
				}
				return true;
			}
		});
		web.loadUrl(APPLE_SIGN_IN + Uri.encode(APPLE_REDIRECT));
		page.setContentView(web);
		page.show();
	}

	/** Dialog 72: the address to mail an Apple account that hides its own; the sign-in is sent again with it. */
	public void submitAppleEmail(String email) {
		SharedPreferences social = getSharedPreferences("IDrivePrefFileSolialLogin", MODE_PRIVATE);
		social.edit().putString("appleCommunicationEmailId", email).apply();
		socialLoginType = "apple";
		doSocialSignIn(social.getString("socialLoginEmailId", ""), social.getString("appID", ""));
	}

	public void updateCommunicationEmailAddressForAppleSignin(String email) {
		submitAppleEmail(email);
	}

	@Override
	public void doSocialSignIn(@NonNull String email, @NonNull String userId) {
		getSharedPreferences("IDrivePrefFileSolialLogin", MODE_PRIVATE).edit().putString("socialLoginEmailId", email).apply();
		new SocialSignupTask(this, getApplicationContext(), this).execute(email, userId, socialLoginType);
	}

	@Override
	public void onError() {
		AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_EXCEPTION));
	}

	@Override
	public void onUserCancel() {
	}

	@Override
	public void onSignupResult(String resultMessage, String appId, String loginType) {
		if ("SUCCESS".equalsIgnoreCase(resultMessage)) {
			openNextScreen();
		} else if (getSharedPreferences("IDrivePrefFileSolialLogin", MODE_PRIVATE).getBoolean("showAppleCommunicationDialog", false)) {
			showOtpDialog(72);
		} else if (resultMessage != null && !resultMessage.equals("")) {
			Toast.makeText(getApplicationContext(), resultMessage, Toast.LENGTH_LONG).show();
		}
	}
}
