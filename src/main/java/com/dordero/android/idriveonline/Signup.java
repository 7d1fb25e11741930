package com.dordero.android.idriveonline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.regex.Pattern;

import app.filebrowser.TwoStepVerificationFragment;
import app.login.SignupTask;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import permissions.dispatcher.PermissionRequest;

/**
 * Create an account with an e-mail address and password (app.login.SignupTask), optionally with a
 * private encryption key typed into dialog 21; then the encryption choice of a new account.
 */
public class Signup extends IDriveActivity {

	private static final int SIGNUP_LOADER = 2;

	/** The private-key field of dialog 21 (OtpDialogFragment sets it). */
	public EditText extraEdit;
	/** The same field as MyDialogFragment names it. */
	public EditText enckey;

	private final Pattern passwordPattern = Pattern
			.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");

	private EditText emailInput;
	private EditText passwordInput;
	private EditText confirmInput;
	private CheckBox privateKeyBox;
	private String email = "";
	private String password = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.activity_signup);
		emailInput = (EditText) findViewById(R.id.signup_email);
		passwordInput = (EditText) findViewById(R.id.signup_password);
		confirmInput = (EditText) findViewById(R.id.signup_confirm_password);
		privateKeyBox = (CheckBox) findViewById(R.id.signup_private_key);
		privateKeyBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showOtpDialog(21);
				}
			}
		});
		findViewById(R.id.btn_create_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SignupPermissionsDispatcher.launchSignUpTaskWithCheck(Signup.this);
			}
		});
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				boolean fragmentShown = getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null;
				findViewById(R.id.signup_form).setVisibility(fragmentShown ? View.GONE : View.VISIBLE);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SignupPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	private void showOtpDialog(int id) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		new OtpDialogFragment(id, this).show(ft, "dialog");
	}

	public void showRationaleForContact(PermissionRequest request) {
		HomescreenActivity.showPhoneStateRationale(this, request);
	}

	/** The private key typed into dialog 21, "" when none (SignupTask then creates a default-key account). */
	private String privateKey() {
		EditText keyField = extraEdit != null ? extraEdit : enckey;
		if (!privateKeyBox.isChecked() || keyField == null) {
			return "";
		}
		return keyField.getText().toString().trim();
	}

	void launchSignUpTask() {
		email = emailInput.getText().toString().trim();
		password = passwordInput.getText().toString();
		if (email.equals("") || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_INVALID_EMAIL));
			return;
		}
		if (password.equals("")) {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_EMPTY_PASSWORD));
			return;
		}
		if (password.length() < 6 || password.length() > 20) {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_PASSWORD_LENGTH));
			return;
		}
		if (!passwordPattern.matcher(password).matches()) {
			showOtpDialog(67);
			return;
		}
		if (!password.equals(confirmInput.getText().toString())) {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_SIGNUP_CONFIRMPASS_PASSWORD_MATCH));
			return;
		}
		if (privateKeyBox.isChecked() && privateKey().equals("")) {
			showOtpDialog(21);
			return;
		}
		AppUtils.hideKeyboard(this);
		findViewById(R.id.btn_create_account).setEnabled(false);
		LoaderManager.getInstance(this).restartLoader(SIGNUP_LOADER, null, signupCallbacks);
	}

	private final LoaderManager.LoaderCallbacks<Object> signupCallbacks = new LoaderManager.LoaderCallbacks<Object>() {
		@NonNull
		@Override
		@SuppressWarnings("unchecked")
		public Loader<Object> onCreateLoader(int id, Bundle args) {
			String captchaToken = AppPrefs.getPrefs().getString("captchaToken", "");
			return new SignupTask(Signup.this, "", "", AppUtils.getPhoneState(getApplicationContext()), email, password,
					privateKey(), captchaToken);
		}

		@Override
		public void onLoadFinished(@NonNull Loader<Object> loader, Object data) {
			String result = ((SignupTask) loader).getResult();
			LoaderManager.getInstance(Signup.this).destroyLoader(SIGNUP_LOADER);
			findViewById(R.id.btn_create_account).setEnabled(true);
			onLoginResult(result, false, false, email, password);
		}

		@Override
		public void onLoaderReset(@NonNull Loader<Object> loader) {
		}
	};

	/**
	 * The outcome of the sign-up (or of its two-step code, from OtpLoginTask): a new account chooses
	 * its encryption next; a two-step account first gets its code.
	 */
	public void onLoginResult(String result, boolean otpLogin, boolean fromOtp, String user, String pwd) {
		AppLogger.appendLog(this, "Signup result :: " + result);
		if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			SharedPreferences prefs = AppPrefs.getPrefs();
			if (!otpLogin && prefs.getBoolean("two_factor_authentication", false)
					&& !prefs.getBoolean("two_factor_auth_validated", false)) {
				resendOtp();
				return;
			}
			if (fromOtp) {
				getSupportFragmentManager().popBackStack();
			}
			// a new task without the signed-out first screen below, as the sign-in closes it
			startActivity(new Intent(this, ChooseEncryption.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
		} else if (result != null && !result.equals("")) {
			AppUtils.showErrorMessage(this, getApplicationContext(), result);
		} else {
			AppUtils.showErrorMessage(this, getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
		}
	}

	/** TwoStepVerificationFragment: send the code (again). */
	public void resendOtp() {
		SharedPreferences prefs = AppPrefs.getPrefs();
		new OtpLoginTask(this, getApplicationContext(), false, getResources().getString(R.string.resending_code), true, true)
				.execute(prefs.getString("username_2FA", email), prefs.getString("password", password), "");
	}

	/** OtpLoginTask: the code was sent. */
	public void onOtpResent(String result, boolean bypass) {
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

	/** Dialog 67: the password had a character the service does not take. */
	public void clearPassword() {
		passwordInput.setText("");
		confirmInput.setText("");
	}

	public void emptyPasswordEditTextFromDialogFragment() {
		clearPassword();
	}
}
