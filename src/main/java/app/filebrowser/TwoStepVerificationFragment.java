/*
 * Shows a two-step verification screen that reads the pending verification type, email and mobile
 * number from shared preferences and sets up the views to match. It runs a five-minute expiry
 * countdown and sends the entered code through OtpLoginTask together with the stored username and
 * password. Resend actions go to whichever of HomescreenActivity, SSOSignin or Signup hosts the
 * fragment. The authType field and the single expiryTimer are shared state: timer callbacks read
 * authType on every tick, and the timer is cancelled before each restart and when the view is
 * destroyed.
 */
package app.filebrowser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;

import com.dordero.android.idriveonline.HomescreenActivity;
import com.dordero.android.idriveonline.OtpLoginTask;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SSOSignin;
import com.dordero.android.idriveonline.Signup;

/**
 * Acts as its own click listener for the verify button, but it is attached only in
 * updateVerifyButton, so verify clicks are handled only after the code field's text has changed at
 * least once.
 */
public class TwoStepVerificationFragment extends Fragment implements View.OnClickListener {

    /**
     * Filled in onCreateView and read by switchToEmailVerification; an empty value hides the email
     * label instead of showing a blank one.
     */
    private String emailAddress;
    private TextView resendLink;
    private TextView resendEmailLink;
    private TextView expiryText;
    private TextView titleText;
    private TextView emailOrMobileText;
    private EditText otpEditText;
    private Button cancelButton;
    private Button verifyButton;
    private RelativeLayout otpLayout;
    private RelativeLayout totpLayout;
    /**
     * At most one timer runs at a time, because startCountdown cancels the previous one before it
     * creates another.
     */
    private CountDownTimer expiryTimer;
    /**
     * Holds "1", "2" or "3" as stored in preferences; timer callbacks read it on each tick, so
     * switchToEmailVerification changes the styling of later ticks.
     */
    private String authType = "";

    private Context appContext;

    /**
     * Any edit, including the programmatic clears done by the resend handlers, re-evaluates
     * whether verify can be pressed.
     */
    private TextWatcher otpWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,

                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,

                                  int before, int count) {
            updateVerifyButton();
        }
    };

    /**
     * Passing true clears the entered code and blocks code entry, verify and resend while cancel
     * stays usable; passing false restores normal colours and enables them all, including the
     * alternative email link.
     */
    private void setInputsDisabled(boolean disabled) {
        if (disabled) {

            otpLayout.setBackgroundColor(requireActivity().getResources().getColor(R.color.enter_code_disabled_bg_color));
            verifyButton.setEnabled(false);
            verifyButton.setBackgroundColor(requireActivity().getResources().getColor(R.color.verify_button_bg_color_disabled_state));
            cancelButton.setEnabled(true);
            resendLink.setEnabled(false);
            resendLink.setTextColor(requireActivity().getResources().getColor(R.color.verify_button_bg_color_disabled_state));
            otpEditText.setText("");
            otpEditText.setEnabled(false);
            otpEditText.setClickable(false);
            // An alpha of 50 out of 255 dims the field's background to show it cannot be edited.
            otpEditText.getBackground().setAlpha(50);

        } else {

            otpLayout.setBackgroundColor(requireActivity().getResources().getColor(R.color.shared_link_count_bg));
            verifyButton.setBackgroundColor(requireActivity().getResources().getColor(R.color.toolbar_color));
            verifyButton.setEnabled(true);
            cancelButton.setEnabled(true);
            resendLink.setEnabled(true);
            resendLink.setTextColor(requireActivity().getResources().getColor(R.color.toolbar_color));
            resendEmailLink.setEnabled(true);
            resendEmailLink.setTextColor(requireActivity().getResources().getColor(R.color.toolbar_color));
            otpEditText.setEnabled(true);
            otpEditText.setClickable(true);
            otpEditText.getBackground().setAlpha(255);
            otpLayout.getBackground().setAlpha(255);
        }
    }

    /**
     * Builds an mm:ss string, for example 125000 ms gives 125 % 60 = 5 seconds and 2 minutes, so
     * the result is "02:05".
     */
    private String formatRemaining(long millisUntilFinished) {
        // The cast applies before the modulo, and since the timer is at most 300000 ms the int
        // range is never exceeded.
        int seconds = (int) (millisUntilFinished / 1000) % 60;
        int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
        return minutesSeconds(minutes) + ":" + minutesSeconds(seconds);
    }

    private String getOtpText() {
        String getText = otpEditText.getText().toString();
        return getText.trim();
    }

    private void goBack() {
        AppUtils.hideKeyboard(requireActivity());
        requireActivity().getSupportFragmentManager().beginTransaction().remove(TwoStepVerificationFragment.this).commit();
    }

    /**
     * Pads to two digits: 0 gives "00", 7 gives "07" and 42 gives "42"; values of 100 or more
     * would give three digits, but callers pass only 0 to 59.
     */
    private String minutesSeconds(long num) {
        StringBuilder builder = new StringBuilder();
        if (num == 0) {
            builder.append("00");
        } else if (num / 10 == 0) {
            builder.append("0");
            builder.append(num);
        } else {
            builder.append(num);
        }
        return builder.toString();
    }

    /**
     * An empty field disables the button and dims it to half opacity; whitespace counts as text
     * here, and the trimmed length is checked later in onClick.
     */
    void updateVerifyButton() {
        verifyButton.setOnClickListener(this);
        if (otpEditText.getText().toString().equals("")) {
            verifyButton.setClickable(false);
            verifyButton.setEnabled(false);
            verifyButton.setAlpha((float) 0.5);
        } else {
            verifyButton.setClickable(true);
            verifyButton.setEnabled(true);
            verifyButton.setAlpha((float) 1.0);
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.verify_button) {
            String verificationCode = getOtpText();
            AppLogger.appendLog(appContext, "TwoStepVerificationFragment verify_button clicked :: , verificationCode length() :: "+verificationCode.length());
            // The trimmed code needs at least three characters, so " 12 " becomes "12" with length
            // 2 and only shows a toast.
            if(verificationCode.length() >= 3) {
                submitOtp(verificationCode, requireActivity().getResources().getString(R.string.verifying_code));
            } else {
                AppUtils.showToast(appContext, requireActivity().getResources().getString(R.string.invalid_otp_toast));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(
                R.layout.layout_two_step_verification, container, false);
        // The application context is kept for logging, toasts and colour lookups, so those calls
        // do not hold on to the activity.
        appContext = requireActivity().getApplicationContext();

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.two_step_verification_header);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        // The toolbar becomes the activity's action bar with an up arrow; tapping it calls goBack,
        // which removes this fragment directly, whereas cancel pops the back stack.
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        //Disable Rotation Present in Activity
        if (!AppUtils.isTabletLayout(appContext)) {
            // Phones are locked to portrait, while tablet layouts keep rotation.
            AppUtils.lockPortraitOrientation(requireActivity());
        }

        AppUtils.setStatusBarColor(requireActivity().getWindow(), ContextCompat.getColor(appContext, R.color.statusbar_color));

        SharedPreferences pref = AppPrefs.getPreferences();
        authType = pref.getString("two_factor_authentication_type", "");
        emailAddress = pref.getString("two_factor_authentication_type_email_address", "");
        String mobileNumber = pref.getString("two_factor_authentication_type_mobile_number", "");
        // Read as a string and compared with "true" exactly, so any other stored value keeps the
        // alternative email link hidden.
        String resendEmailOption = pref.getString("two_factor_alternative_email", "false");

        AppLogger.appendLog(appContext, "In TwoStepVerificationFragment :: twoFactorAuthType is :: "+authType);

        otpLayout = (RelativeLayout) rootView
                .findViewById(R.id.enter_otp_layout);
        expiryText = (TextView) rootView.findViewById(R.id.expiry_timer);
        resendEmailLink  = (TextView) rootView.findViewById(R.id.resend_code_email_ink);
        titleText  = (TextView) rootView.findViewById(R.id.enter_verify_code_title);
        resendLink = (TextView) rootView.findViewById(R.id.resend_code_link);
        totpLayout = (RelativeLayout) rootView
                .findViewById(R.id.id_layout_totp);
        emailOrMobileText = (TextView) rootView.findViewById(R.id.email_or_mobile);

        // Type "1" goes through switchToEmailVerification, which also starts a countdown; an
        // unrecognised type leaves the layout's default visibility unchanged.
        if (authType.equalsIgnoreCase("1")) {
            switchToEmailVerification();

        } else if (authType.equalsIgnoreCase("2")) {
            // Type "2" shows no expiry timer or resend link and shows the extra layout instead,
            // and no countdown is started for it below.
            titleText.setText(R.string.enter_verify_code_title_totp);
            expiryText.setVisibility(View.GONE);
            if (resendEmailOption.equals("true")) {
                resendEmailLink.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the link's space in the layout.
                resendEmailLink.setVisibility(View.INVISIBLE);
            }
            resendLink.setVisibility(View.GONE);
            totpLayout.setVisibility(View.VISIBLE);
            emailOrMobileText.setVisibility(View.GONE);

        } else if (authType.equalsIgnoreCase("3")) {
            // Type "3" shows the timer and resend link and displays the stored mobile number.
            titleText.setText(R.string.enter_verify_code_title_sms);
            if (resendEmailOption.equals("true")) {
                resendEmailLink.setVisibility(View.VISIBLE);
            } else {
                resendEmailLink.setVisibility(View.INVISIBLE);
            }
            expiryText.setVisibility(View.VISIBLE);
            resendLink.setVisibility(View.VISIBLE);
            totpLayout.setVisibility(View.GONE);
            emailOrMobileText.setVisibility(View.VISIBLE);
            emailOrMobileText.setText(mobileNumber);
        }

        // The watcher is registered only after the type branch, so setup done above triggers no
        // button updates.
        otpEditText = (EditText) rootView.findViewById(R.id.otp_edit_text);
        otpEditText.addTextChangedListener(otpWatcher);
        cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(requireActivity());

                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Verify starts disabled and half transparent until the watcher sees text.
        verifyButton = (Button) rootView.findViewById(R.id.verify_button);
        verifyButton.setClickable(false);
        verifyButton.setEnabled(false);
        verifyButton.setAlpha((float) 0.5);
        // Clears the field and asks the host activity to resend; any other host type gets no
        // resend.
        resendLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                otpEditText.getText().clear();
                if (requireActivity() instanceof HomescreenActivity) {
                    ((HomescreenActivity) requireActivity()).resendVerificationCode();
                } else if (requireActivity() instanceof SSOSignin) {
                    ((SSOSignin) requireActivity()).resendOtp();
                } else if (requireActivity() instanceof Signup) {
                    ((Signup) requireActivity()).resendOtp();
                }
            }
        });
        resendEmailLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                otpEditText.getText().clear();
                SharedPreferences pref = AppPrefs.getPreferences();
                String userName = pref.getString("username_2FA", "");
                String password = pref.getString("password", "");

                // Passes false for displayTimer only when the type is email ("1"); the stored
                // credentials and an empty code go to OtpLoginTask.
                boolean displayTimer = !authType.equalsIgnoreCase("1");

                OtpLoginTask otpTask = new OtpLoginTask(requireActivity(), appContext, false, requireActivity().getResources().getString(R.string.resending_code), (displayTimer), true);
                otpTask.execute(new String[]{userName, password, ""});
            }
        });
        expiryText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Html.fromHtml drops the bold tags from onFinish's message, so after expiry the
                // plain text matches this string exactly, and only then does tapping the timer act
                // as a resend.
                if (expiryText.getText().toString()
                        .equals("Your verification code has expired! Resend Now!")) {
                    otpEditText.getText().clear();
                    if (requireActivity() instanceof HomescreenActivity) {
                        ((HomescreenActivity) requireActivity()).resendVerificationCode();
                    } else if (requireActivity() instanceof SSOSignin) {
                        ((SSOSignin) requireActivity()).resendOtp();
                    } else if (requireActivity() instanceof Signup) {
                        ((Signup) requireActivity()).resendOtp();
                    }
                }
            }
        });

        TextView helpLink = (TextView) rootView.findViewById(R.id.txt_contact_support);
        helpLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the support page in whatever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.backupservice.example/support"));
                startActivity(intent);
            }
        });

        // For type "1" this replaces the timer that switchToEmailVerification already started,
        // which restarts the full five minutes.
        if (!authType.equalsIgnoreCase("2")) {
            startCountdown(false,false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops ticks after the view is gone; the isAdded checks in the callbacks cover
        // ticks already queued.
        if (expiryTimer != null) {
            expiryTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * apply() updates the in-memory preferences at once, so the read back on the next lines
     * already returns "1" and timer ticks take the email styling.
     */
    public void switchToEmailVerification() {
        SharedPreferences pref = AppPrefs.getPreferences();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("two_factor_authentication_type", "1");
        editor.apply();
        authType = pref.getString("two_factor_authentication_type", "");
        startCountdown(true,false);
        titleText.setText(R.string.enter_verify_code_title_email);
        resendEmailLink.setVisibility(View.INVISIBLE);
        expiryText.setVisibility(View.VISIBLE);
        resendLink.setVisibility(View.VISIBLE);
        totpLayout.setVisibility(View.GONE);
        if(!emailAddress.isEmpty()) {
            emailOrMobileText.setVisibility(View.VISIBLE);
            emailOrMobileText.setText(emailAddress);
        } else {
            emailOrMobileText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When isEmailSent is true the expiry text is made visible and every tick keeps the inputs
     * disabled.
     */
    public void startCountdown(boolean email,boolean isEmailSent) {
        if(isEmailSent){
            expiryText.setVisibility(View.VISIBLE);
        }
        //Start verification code expiration timer
        if (expiryTimer != null) {
            expiryTimer.cancel();
        }
        // Runs 300000 ms (five minutes) and ticks once per second.
        expiryTimer = new CountDownTimer((5 * 60) * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

                // requireActivity throws once the fragment is detached, so every callback checks
                // isAdded first.
                if (isAdded()) {
                    // An "00" prefix means under a minute is left: 45000 ms gives "00:45" and the
                    // seconds wording, while 125000 ms gives "02:05" and the minutes wording.
                    String finalMessage = (formatRemaining(millisUntilFinished).startsWith("00"))
                            ? requireActivity().getResources().getString(R.string.verification_code_expire_msg_seconds)
                            : requireActivity().getResources().getString(R.string.verification_code_expire_msg_minutes);

                    // Type "2" uses the limit message with alert colours, and the other types use
                    // the plain expiry message.
                    if(authType.equalsIgnoreCase("2")){
                        final String expMessageCode = requireActivity().getResources().getString(R.string.otp_exceeded_limit_message) +  "<b>"+ formatRemaining(millisUntilFinished) + "</b>" + finalMessage;
                        expiryText.setText(Html.fromHtml(expMessageCode));
                        expiryText.setBackgroundResource(R.color.otp_counter_expiry);
                        expiryText.setTextColor(requireActivity().getResources().getColor(R.color.white));
                    }else {
                        final String expMessageCode = requireActivity().getResources().getString(R.string.verification_code_expire_msg) +  "<b>"+ formatRemaining(millisUntilFinished) + "</b>" + finalMessage;
                        expiryText.setText(Html.fromHtml(expMessageCode));
                        expiryText.setBackgroundResource(R.color.dummyview_bg);
                        expiryText.setTextColor(requireActivity().getResources().getColor(R.color.black_color));
                    }
                    // Re-applied on every tick, so with isEmailSent false the inputs are
                    // re-enabled each second, even after setInputsDisabled(true) was called
                    // elsewhere.
                    if (isEmailSent) {
                        setInputsDisabled(true);
                    } else {
                        setInputsDisabled(false);
                    }
                }
            }

            public void onFinish() {

                if (isAdded()) {
                    // For type "2" the timer hides its text and restarts itself, so it repeats
                    // every five minutes while attached; other types show the expired message and
                    // lock the inputs.
                    if (authType.equalsIgnoreCase("2")) {
                        expiryText.setVisibility(View.GONE);
                        startCountdown(false, false);

                    } else {
                        expiryText.setText(Html
                                .fromHtml("Your verification code has expired! <b>Resend Now!</b>"));
                        expiryText.setBackgroundResource(R.color.otp_counter_expiry);
                        expiryText.setTextColor(requireActivity().getResources().getColor(R.color.white));
                        setInputsDisabled(true);
                    }
                }
            }
        }.start();
    }

    /**
     * Sends the code together with the stored username and password; progressText is handed to the
     * task as its progress message.
     */
    public void submitOtp(String otpText, String progressText) {
        SharedPreferences pref = AppPrefs.getPreferences();
        String userName = pref.getString("username_2FA", "");
        String password = pref.getString("password", "");
        AppLogger.appendLog(appContext,"TwoStepVerificationFragment calling OTP task");
        OtpLoginTask otpTask = new OtpLoginTask(requireActivity(), appContext, true, progressText, false, false);
        otpTask.execute(new String[]{userName, password, otpText});
    }

}
