/*
 * Confirmation dialog for logging out, with Logout and Cancel buttons. When the Logout button is
 * pressed, it finds the SettingsPreferenceFragment in the activity's content area and calls
 * logOutFromApp. Cancel only dismisses the dialog.
 */
package com.dordero.android.idriveonline.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentActivity;

import com.dordero.android.idriveonline.R;

public class LogoutDialogPreference extends DialogPreference implements DialogInterface.OnClickListener{
    private Context context;
    private SettingsPreferenceFragment settingsPreferenceFragment = null;
    public LogoutDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setPositiveButtonText(R.string.logout);
        setNegativeButtonText(R.string.cancel);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        builder.setMessage(R.string.LOGOUT_CONFIRM_DEVICE);
        // Runs after DialogPreference has set its own title on the builder, so this empty title
        // replaces it.
        builder.setTitle("");
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Lets DialogPreference record which button was pressed before the logout runs.
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {


            settingsPreferenceFragment = (SettingsPreferenceFragment) ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(android.R.id.content);
            // If no fragment is found in android.R.id.content, pressing Logout does nothing.
            if (null != settingsPreferenceFragment) {
                settingsPreferenceFragment.logOutFromApp();
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }
    }


}
