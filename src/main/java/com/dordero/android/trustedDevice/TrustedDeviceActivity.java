/*
 * Runs the screen that verifies this device with a code: an entry field, a verify button, a resend
 * link and a label that counts down the code's 300 second lifetime. onCreate wires the views and
 * starts the countdown. Each tick of startCountDownTimer re-enables the entry area through
 * disableOrEnableOTPLayoutBackground, and when the countdown finishes it locks the entry area and
 * turns the label into a resend prompt. Resending from the link or from the expired label clears
 * the field, cancels the old timer and starts a new one. When the verify call completes, its
 * response string goes back to the caller through setResult.
 */
package com.dordero.android.trustedDevice;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;

/**
 * Lets the user mark this device as trusted by entering a one-time verification code.
 */
public class TrustedDeviceActivity extends IDriveActivity {

    /**
     * Its text is always read trimmed, so input made only of whitespace counts as empty, both for
     * enabling verify and for the length check.
     */
    private EditText otp_editText;
    private RelativeLayout enterOtpLayout;
    private Button cancel_button, verify_button;
    private TextView txt_expiryTimer, txt_resendCode;
    /**
     * Holds the single running countdown. It is replaced on each resend and cancelled in
     * onDestroy.
     */
    private CountDownTimer countDownTimer;
    /**
     * Passed to setResult as the result code, together with the verify response extra, not used as
     * a request code.
     */
    private static final int VERIFY_TRUSTED_DEVICE_RESULT_CODE = 3023;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_trusted_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.trust_device);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackButton();
            }
        });
        //Set the status bar color
        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

        // Phone layouts are locked to portrait, while tablet layouts may rotate.
        if (!AppUtils.isTabletLayoutFromWrapper(this)) {
            AppUtils.lockPortraitOrientation(this);
        }

        otp_editText = findViewById(R.id.otp_edit_text);
        enterOtpLayout = findViewById(R.id.enter_otp_layout);// this is only to change background color
        txt_expiryTimer = findViewById(R.id.expiry_timer);
        txt_resendCode = findViewById(R.id.resend_code_link);
        TextView email_or_mobile = findViewById(R.id.email_or_mobile);

        // Falls back to an empty string, which leaves the bold part of the message blank.
        String trustedDeviceEmailAddress = AppPrefs.getPrefs().getString("trustedDeviceEmailAddress", "");

        email_or_mobile.setVisibility(View.VISIBLE);
        email_or_mobile.setText(Html.fromHtml(getResources().getString(R.string.trust_device_email_content) + " <b>" + trustedDeviceEmailAddress + "</b> "));

        cancel_button = findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackButton();
            }
        });

        verify_button = findViewById(R.id.verify_button);
        verify_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //when the verify call completes, return its response and finish() this activity
                String otp = getTextFromOTPEditText();
                // Trimmed codes shorter than three characters get a toast before any network
                // check. For example, "12 " trims to "12" and is refused.
                if (otp.length() >= 3) {
                    if (AppUtils.isNetworkConnected(TrustedDeviceActivity.this)) {
                        AppLogger.appendLog(TrustedDeviceActivity.this, "TrustedDeviceActivity verify_button clicked");
                        AppUtils.verifyTrustedDeviceOtp(TrustedDeviceActivity.this, otp, new VerifyTrustedDeviceOTPTask.VerifyTrustedDeviceOTPTaskInterface() {
                            @Override
                            public void onVerifyTrustedDeviceOTPTaskCompleted(String result) {
                                AppUtils.hideKeyboard(TrustedDeviceActivity.this);
                                Intent data = new Intent();
                                data.putExtra("VerifyTrustedDeviceOTPTaskResponse", result);
                                setResult(VERIFY_TRUSTED_DEVICE_RESULT_CODE, data);
                                finish();
                            }
                        });
                    } else {
                        Toast.makeText(TrustedDeviceActivity.this, AppUtils.getNoInternetMessage(getApplicationContext()), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    AppUtils.showToast(TrustedDeviceActivity.this, TrustedDeviceActivity.this.getResources().getString(R.string.invalid_otp_toast));
                }
            }
        });

        // The field is empty when the screen opens, so verify starts disabled and its background
        // is dimmed to alpha 100 out of 255.
        if (otp_editText.getText().toString().trim().isEmpty()) {
            verify_button.setEnabled(false);
            verify_button.getBackground().setAlpha(100);
        }

        otp_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so text made only of whitespace keeps verify disabled.
                // The timer tick repeats the same check every second.
                if (editable.toString().trim().length() == 0) {
                    verify_button.setEnabled(false);
                    verify_button.getBackground().setAlpha(100);
                } else {
                    verify_button.setEnabled(true);
                    verify_button.getBackground().setAlpha(255);
                }
            }
        });

        txt_resendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.isNetworkConnected(TrustedDeviceActivity.this)) {
                    // Clearing the field triggers afterTextChanged, which disables verify until a
                    // new code is typed.
                    otp_editText.getText().clear();

                    // The success flag is not read here, so the countdown restarts whenever this
                    // callback fires.
                    AppUtils.sendTrustedDeviceOtp(TrustedDeviceActivity.this, true, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                        @Override
                        public void onSendTrustedDeviceOTPTaskCompleted(boolean success) {
                            // a new code was sent, so restart the 300 second countdown
                            otp_editText.requestFocus();
                            startCountDownTimer(true);

                        }
                    });
                } else {
                    Toast.makeText(TrustedDeviceActivity.this, AppUtils.getNoInternetMessage(getApplicationContext()), Toast.LENGTH_SHORT).show();
                }
            }
        });
        txt_expiryTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Html.fromHtml drops the tags that onFinish sets, so the label's plain text
                // equals this literal only after the countdown has ended. Taps during the
                // countdown do nothing.
                if (txt_expiryTimer.getText().toString().equals("Your verification code has expired! Resend Now!")) {
                    if (AppUtils.isNetworkConnected(TrustedDeviceActivity.this)) {
                        otp_editText.getText().clear();

                        AppUtils.sendTrustedDeviceOtp(TrustedDeviceActivity.this, true, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                            @Override
                            public void onSendTrustedDeviceOTPTaskCompleted(boolean success) {
                                // a new code was sent, so restart the 300 second countdown
                                otp_editText.requestFocus();
                                startCountDownTimer(true);

                            }
                        });
                    } else {
                        Toast.makeText(TrustedDeviceActivity.this, AppUtils.getNoInternetMessage(getApplicationContext()), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Starts the first countdown. false skips the cancel step because no timer exists yet.
        startCountDownTimer(false);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks from updating the views after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Runs the 300 second expiry countdown for the verification code; cancels a running one first when asked to.
    public void startCountDownTimer(boolean isTimerEnd) {
        // Cancelling first matters on resend. Otherwise the old timer keeps ticking, can reach
        // onFinish and lock the field in the middle of the new countdown, and its reference is
        // lost to onDestroy.
        if(isTimerEnd){
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
        // 300000 ms in total with a tick every 1000 ms, which is five minutes.
        countDownTimer = new CountDownTimer(300000, 1000) {
            public void onTick(long millisUntilFinished) {

                //update TV with time
                String resendCodeMsg_minsOrSecs;
                // A formatted time that starts with "00" means less than one minute is left. For
                // example, 59000 ms gives "00:59" and picks the seconds wording, while 125000 ms
                // gives "02:05" and picks the minutes wording.
                if (formatMilliSecondsToTime(millisUntilFinished).startsWith("00")) {
                    resendCodeMsg_minsOrSecs = TrustedDeviceActivity.this.getResources().getString(R.string.verification_code_expire_msg_seconds);
                } else {
                    resendCodeMsg_minsOrSecs = TrustedDeviceActivity.this.getResources().getString(R.string.verification_code_expire_msg_minutes);
                }
                String resendCodeMessage = TrustedDeviceActivity.this.getResources().getString(R.string.verification_code_expire_msg) + "<b>" + formatMilliSecondsToTime(millisUntilFinished) + "</b>" + resendCodeMsg_minsOrSecs;
                txt_expiryTimer.setText(Html.fromHtml(resendCodeMessage));
                txt_expiryTimer.setBackgroundResource(R.color.dummyview_bg);
                txt_expiryTimer.setTextColor(TrustedDeviceActivity.this.getResources().getColor(R.color.black_color));
                // Called on every tick, so the entry area and the verify state are rebuilt each
                // second from the current field text.
                disableOrEnableOTPLayoutBackground(false);
            }

            public void onFinish() {
                // The expiry label's click handler compares against this exact text, so the two
                // must always change together.
                txt_expiryTimer.setText(Html.fromHtml("Your verification code has expired! <b>Resend Now!</b>"));
                txt_expiryTimer.setBackgroundResource(R.color.otp_counter_expiry);
                txt_expiryTimer.setTextColor(TrustedDeviceActivity.this.getResources().getColor(R.color.white));
                // Also disables the resend link, which leaves the expiry label as the only control
                // here that requests a new code.
                disableOrEnableOTPLayoutBackground(true);
            }
        }.start();
    }

    // Utility methods
    private String formatMilliSecondsToTime(long milliseconds) {
        // The cast happens before the modulo, which keeps the result as whole seconds within the
        // minute: 125000 ms gives 125 % 60 = 5.
        int seconds = (int) (milliseconds / 1000) % 60;
        // The minutes wrap at 60, a limit the 300 second timer never reaches.
        int minutes = (int) ((milliseconds / (1000 * 60)) % 60);

        return twoDigitString(minutes) + ":" + twoDigitString(seconds);
    }

    /**
     * Pads values below ten with a leading zero, so 0 gives "00", 7 gives "07" and 42 gives "42".
     */
    private String twoDigitString(long number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    private void disableOrEnableOTPLayoutBackground(boolean isExpired) {

        if (isExpired) {
            enterOtpLayout.setBackgroundColor(getResources().getColor(R.color.enter_code_disabled_bg_color));
            verify_button.setEnabled(false);
            // setBackgroundColor replaces the button's background, so any earlier alpha on it is
            // lost until the else branch sets it again.
            verify_button.setBackgroundColor(getResources().getColor(R.color.verify_button_bg_color_disabled_state));
            cancel_button.setEnabled(true);
            txt_resendCode.setEnabled(false);
            txt_resendCode.setTextColor(getResources().getColor(R.color.verify_button_bg_color_disabled_state));
            // Discards any code typed for the expired one. This fires afterTextChanged, which
            // briefly enables nothing because the text is empty.
            otp_editText.getText().clear();
            otp_editText.setEnabled(false);
            otp_editText.setClickable(false);
            otp_editText.getBackground().setAlpha(50);
        } else {
            enterOtpLayout.setBackgroundColor(getResources().getColor(R.color.shared_link_count_bg));
            // The color is set before the alpha calls below so that they act on this new
            // background.
            verify_button.setBackgroundColor(getResources().getColor(R.color.toolbar_color));

            // Repeats the afterTextChanged rule, because the tick rebuilds the button state from
            // whatever is typed at that moment.
            if (!otp_editText.getText().toString().trim().isEmpty()) {
                verify_button.setEnabled(true);
                verify_button.getBackground().setAlpha(255);
            } else {
                verify_button.setEnabled(false);
                verify_button.getBackground().setAlpha(100);
            }
            cancel_button.setEnabled(true);
            txt_resendCode.setEnabled(true);
            txt_resendCode.setTextColor(getResources().getColor(R.color.toolbar_color));
            otp_editText.setEnabled(true);
            otp_editText.setClickable(true);
            otp_editText.getBackground().setAlpha(255);
            enterOtpLayout.getBackground().setAlpha(255);
        }
    }

    /**
     * Feeds the verify click, so the length check and the value sent both use the trimmed text.
     */
    private String getTextFromOTPEditText() {
        return otp_editText.getText().toString().trim();
    }

    /**
     * Handles back button press
     */
    private void handleBackButton() {
        AppUtils.hideKeyboard(this);
        finish();
    }

}
