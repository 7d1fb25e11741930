/*
 * Shows a change-password dialog that uses its own layout buttons instead of the stock ones, and
 * passes a validated old/new/confirm triple to the settings fragment. onBindDialogView finds the
 * host SettingsPreferenceFragment. It attaches one TextWatcher to all three ClearableEditText
 * fields, so OK is enabled only while none of them is blank. The OK button and the keyboard
 * Done/Enter action on the confirm field both lead to submitPassword. submitPassword runs an
 * ordered chain of checks and either toasts the first failure or calls showPasswordDialog on the
 * fragment and closes this dialog.
 */
package com.dordero.android.idriveonline.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import text.TextUtil;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.ClearableEditText;



import app.util.AppPrefs;
import app.util.AppUtils;

public class ChangePasswordDialogPreference extends DialogPreference
{
    /**
     * Assigned in onBindDialogView; the TextWatcher and submitPassword both assume the dialog view
     * has already been bound.
     */
    private Button okButton,cancelButton;
    private SharedPreferences prefs;
    /**
     * Kept from the constructor for resource lookups of colours and error strings.
     */
    private Context context;
    /**
     * Looked up in onBindDialogView; submitPassword depends on it for the character check and for
     * the final hand-off of the three values.
     */
    private SettingsPreferenceFragment passwordFragment;
    public ClearableEditText  newPassword, oldPassword, confirmPassword;

    public ChangePasswordDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context =context;
        // The layout must contain the OK, Cancel and three password field IDs that
        // onBindDialogView casts to Button and ClearableEditText.
        setDialogLayoutResource(R.layout.changepassword);
    }

    /**
     * One watcher is shared by all three fields, so any edit re-evaluates the whole form. For
     * example, with old and new filled but confirm empty, OK stays disabled with background alpha
     * 100 and the dimmed text colour.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) { }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any exception, such as okButton not yet being bound, is printed rather than thrown
            // out of the text callback.
            try {
            if(!TextUtil.isBlank(oldPassword.getText()) && !TextUtil.isBlank(newPassword.getText()) &&
                    !TextUtil.isBlank(confirmPassword.getText())){
                okButton.getBackground().setAlpha(255);
                okButton.setTextColor(context.getResources().getColor(R.color.black_color));
                okButton.setEnabled(true);
            }else{
                okButton.getBackground().setAlpha(100);
                okButton.setTextColor(context.getResources().getColor(R.color.black_color_opacity));
                okButton.setEnabled(false);
            }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onBindDialogView(View view) {
        // Assumes the host is a FragmentActivity whose content-frame fragment is a
        // SettingsPreferenceFragment; either cast throws otherwise.
        passwordFragment = (SettingsPreferenceFragment) ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(android.R.id.content);

        okButton = (Button) view.findViewById(R.id.id_but_ok);
        cancelButton = (Button) view.findViewById(R.id.id_but_cancel);
        okButton.setOnClickListener(okButnOnClickListener);
        cancelButton.setOnClickListener(cancelButnOnClickListener);
        newPassword = (ClearableEditText) view.findViewById(R.id.newpassword);
        newPassword.container.setBackgroundResource(0);
        oldPassword = (ClearableEditText) view.findViewById(R.id.oldpassword);
        oldPassword.container.setBackgroundResource(0);
        confirmPassword = (ClearableEditText) view.findViewById(R.id.confirmnewpassword);
        confirmPassword.container.setBackgroundResource(0);
        oldPassword.addTextWatcher(textWatcher);
        newPassword.addTextWatcher(textWatcher);
        // Unlike the other two fields, the watcher is attached to the inner editText directly
        // rather than through addTextWatcher.
        confirmPassword.editText.addTextChangedListener(textWatcher);
        // Starts disabled and dimmed to match the watcher's empty-form state, because the watcher
        // only runs after the first edit.
        okButton.setEnabled(false);
        okButton.setTextColor(context.getResources().getColor(R.color.black_color_opacity));
        okButton.getBackground().setAlpha(100);
        confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                      @Override
                                                      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                          // Submits on IME Done, or on an Enter key-down
                                                          // carried by a non-null event; returning true
                                                          // consumes the action so the IME does nothing
                                                          // further.
                                                          if((event!= null && (actionId == EditorInfo.IME_ACTION_DONE ||
                                                                  event.getAction() == KeyEvent.ACTION_DOWN &&
                                                                          event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                                                  ||
                                                                  (actionId == EditorInfo.IME_ACTION_DONE)){
                                                              submitPassword();
                                                              return true;
                                                          }

                                                          return false;
                                                      }
                                                  }
        );

        super.onBindDialogView(view);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        builder.setTitle(R.string.changepassword);
        builder.setCancelable(true);
        // Null buttons drop the stock positive and negative buttons, leaving only the layout's own
        // OK and Cancel.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    private View.OnClickListener okButnOnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            submitPassword();
        }
    };

    private View.OnClickListener cancelButnOnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getDialog().dismiss();
        }
    };

    private void submitPassword(){
        // The soft keyboard is hidden first, whether or not the checks that follow pass.
        InputMethodManager i=(InputMethodManager)confirmPassword.getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        i.hideSoftInputFromWindow(confirmPassword.getApplicationWindowToken(), 0);

        String currentPwd= oldPassword.getText().toString();
        String password=newPassword.getText().toString();
        String confirmPwd=confirmPassword.getText().toString();

        prefs= AppPrefs.getInstance();


        String currentPassword=prefs.getString("password","");
        String message= "";
        // Checks run in this order and only the first failure sets message. For example, a new
        // password "abc" with allowed characters fails the length check before the old-password
        // and confirm matches are tested.
        if(currentPwd.trim().equals("")){
            message= this.context.getResources().getString(R.string.ERROR_EMPTY_CURRENT_PASSWORD);

        }else if(password.trim().equals("")){
            message = this.context.getResources().getString(R.string.ERROR_EMPTY_NEW_PASSWORD);
        }else if(confirmPwd.trim().equals("")){
            message = this.context.getResources().getString(R.string.ERROR_EMPTY_CONFIRM_PASSWORD);
        }else if(!passwordFragment.checkPassword(password)){
            // The allowed character set is appended literally after the localized error text.
            message = this.context.getResources().getString(R.string.ERROR_PASSWORD_CHARACTERS_TEXT) + " A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"";
        }
        else if(!(password.length()>=6 && password.length()<=20)){
            message =this.context.getResources().getString(R.string.ERROR_PASSWORD_LENGTH);
        }
        else if(password.equals(currentPwd)){
            message =this.context.getResources().getString(R.string.ERROR_CURRENT_PASSWORD_MATCH);

        }else if(!password.equals(confirmPwd)){
            message =this.context.getResources().getString(R.string.ERROR_SIGNUP_CONFIRMPASS_PASSWORD_MATCH);

        }else{
            // On success message stays empty, so no toast follows; the fragment receives all three
            // values and this dialog closes.
            passwordFragment.showPasswordDialog(currentPwd,password,confirmPwd);
            getDialog().dismiss();
        }
        // An empty message means either success or no failed check, so nothing is shown.
        if(!message.equals("")) {
            AppUtils.showToast2(this.context, message);
        }
    }

}
