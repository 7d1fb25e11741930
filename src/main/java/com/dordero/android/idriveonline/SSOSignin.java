package com.dordero.android.idriveonline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.filebrowser.TwoStepVerificationFragment;
import app.login.LoginTask;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import permissions.dispatcher.PermissionRequest;

/**
 * Single sign-on: the work e-mail address is sent to the sign-in service without a password; an
 * account that signs in through its organisation gets back the web sign-in address, which opens in
 * SSOValidatingActiivty; once that page has signed the account in, the sign-in is sent again. A direct
 * success continues as after any sign-in.
 */
public class SSOSignin extends IDriveActivity {

	private static final int SSO_LOGIN_LOADER = 3;
	private static final int REQUEST_SSO_PAGE = 4;

	/** The private-key field of dialog 45 (OtpDialogFragment sets it). */
	public EditText encryptionKeyField;
	/** The same field as MyDialogFragment names it. */
	public EditText enckey;

	private EditText emailInput;
	private String email = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.activity_sso_signin);
		emailInput = (EditText) findViewById(R.id.sso_email);
		findViewById(R.id.btn_sso_signin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SSOSigninPermissionsDispatcher.callLoginTaskWithCheck(SSOSignin.this);
			}
		});
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				boolean fragmentShown = getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null;
				findViewById(R.id.sso_form).setVisibility(fragmentShown ? View.GONE : View.VISIBLE);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SSOSigninPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	public void showRationaleForContact(PermissionRequest request) {
		HomescreenActivity.showPhoneStateRationale(this, request);
	}

	void callLoginTask() {
		email = emailInput.getText().toString().trim();
		if (email.equals("")) {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_EMPTY_USERNAME));
			return;
		}
		AppUtils.hideKeyboard(this);
		SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
		editor.putString("urlForLegacyAccount", "");
		editor.apply();
		LoaderManager.getInstance(this).restartLoader(SSO_LOGIN_LOADER, null, loginCallbacks);
	}

	private final LoaderManager.LoaderCallbacks<Object> loginCallbacks = new LoaderManager.LoaderCallbacks<Object>() {
		@NonNull
		@Override
		@SuppressWarnings("unchecked")
		public Loader<Object> onCreateLoader(int id, Bundle args) {
			return new LoginTask(SSOSignin.this, email, "", AppPrefs.getPrefs().getString("captchaToken", ""));
		}

		@Override
		public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
			String result = ((LoginTask) loader).getResult();
			LoaderManager.getInstance(SSOSignin.this).destroyLoader(SSO_LOGIN_LOADER);
			handleOtpResult(result, false);
		}

		@Override
		public void onLoaderReset(@NonNull Loader<Object> loader) {
		}
	};

	/** The sign-in outcome, also after a two-step code (OtpLoginTask). */
	public void handleOtpResult(String result, boolean otpLogin) {
		AppLogger.appendLog(this, "SSOSignin result :: " + result);
		SharedPreferences prefs = AppPrefs.getPrefs();
		if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			if (!otpLogin && prefs.getBoolean("two_factor_authentication", false)) {
				resendOtp();
				return;
			}
			if (otpLogin) {
				getSupportFragmentManager().popBackStack();
			}
			HomescreenActivity.openNextScreen(this);
			return;
		}
		String ssoUrl = prefs.getString("urlForLegacyAccount", "");
		if (!ssoUrl.equals("")) {
			Intent intent = new Intent(this, SSOValidatingActiivty.class);
			intent.putExtra("URL", ssoUrl);
			startActivityForResult(intent, REQUEST_SSO_PAGE);
		} else if (result != null && !result.equals("")) {
			AppUtils.showErrorMessage(this, getApplicationContext(), result);
		} else {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SSO_PAGE && resultCode == RESULT_OK) {
			// the web sign-in is done: the sign-in now opens the account
			callLoginTask();
		} else if (requestCode == HomescreenActivity.REQUEST_VALIDATE_KEY) {
			if (resultCode == RESULT_OK && data != null && "SUCCESS".equals(data.getStringExtra("response"))) {
				HomescreenActivity.openNextScreen(this);
			} else {
				clearCredentials();
			}
		}
	}

	/** TwoStepVerificationFragment: send the code (again). */
	public void resendOtp() {
		SharedPreferences prefs = AppPrefs.getPrefs();
		new OtpLoginTask(this, getApplicationContext(), false, getResources().getString(R.string.resending_code), true, true)
				.execute(prefs.getString("username_2FA", email), prefs.getString("password", ""), "");
	}

	/** OtpLoginTask: the code was sent. */
	public void onResendOtpResult(String result, boolean bypass) {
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

	/** Dialog 45: the private key of the account. */
	public void onEncryptionKeySubmit() {
		EditText keyField = encryptionKeyField != null ? encryptionKeyField : enckey;
		if (keyField != null && keyField.getText().toString().trim().equals("")) {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_ENCRYPTION_KEY_EMPTY));
			return;
		}
		startActivityForResult(new Intent(this, ValidateEncryptionKey.class), HomescreenActivity.REQUEST_VALIDATE_KEY);
	}

	public void validatetheKey() {
		onEncryptionKeySubmit();
	}

	public void clearCredentials() {
		SharedPreferences.Editor editor = AppPrefs.getPrefs().edit();
		editor.putString("username", "");
		editor.putString("password", "");
		editor.putString("encpassword", "");
		editor.apply();
	}

	public void clearLoginInfo() {
		clearCredentials();
	}

	/** Dialog 52: mail the app's log. */
	public void openExportActivity() {
		Intent intent = new Intent(this, ExportActivity.class);
		intent.putExtra("mail", "yes");
		startActivity(intent);
	}
}
