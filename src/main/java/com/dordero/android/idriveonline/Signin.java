package com.dordero.android.idriveonline;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;

/**
 * The sign-in screen reached from the settings' "sign in" path: the first screen's sign-in under the
 * names the two-step dialog, OtpLoginTask and SigninPermissionsDispatcher use for it.
 */
public class Signin extends HomescreenActivity {

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SigninPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	/** Dialog 23: the app's page in the store. */
	public void openPlayStore() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), R.string.UNABLE_TO_LAUNCH_MARKET, Toast.LENGTH_SHORT).show();
		}
	}

	public void launchMarketIntent() {
		openPlayStore();
	}

	public void verifyOtp(String code) {
		verifyCode(code);
	}

	public void resendCode() {
		resendVerificationCode();
	}

	/** OtpLoginTask: the code was sent or resent. */
	public void onResendOtpResult(String result, boolean bypass) {
		handleOtpResponse(result, bypass);
	}

	/** OtpLoginTask: the code was checked. */
	public void onOtpResult(String result, boolean otpLogin) {
		onTwoFactorResult(result, otpLogin);
	}
}
