/*
 * Shows an upgrade-offer dialog for a settings entry when the stored account type is "F", and
 * hands a positive press to the settings screen. The account type is read once from shared
 * preferences in the constructor. onPrepareDialogBuilder uses it to decide whether to fill the
 * builder with a custom promotional layout, title and button labels. onClick then sends a positive
 * press to SettingsPreferenceFragment.upgradeAccount, found through the host activity's fragment
 * manager, and dismisses on a negative press.
 */
package com.dordero.android.idriveonline.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dordero.android.idriveonline.R;

public class UpgradePlanDialogPreference extends DialogPreference implements DialogInterface.OnClickListener {

    private Context context;
    private SharedPreferences settings;
    private String accType;

    private SettingsPreferenceFragment settingsPreferenceFragment = null;


    public UpgradePlanDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        settings = context.getSharedPreferences("IDrivePrefFile", 0);
        // The default passed to getString is the field's own value, which is still null here, so a
        // missing "accounttype" key leaves accType null and the offer branch never runs.
        accType = settings.getString("accounttype", accType);

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // The literal is compared first and case-insensitively, so a null accType simply fails.
        // For any other account type the builder is left untouched and super is not called.
        if ("F".equalsIgnoreCase(accType)) {

            setPositiveButtonText(R.string.upgrade_now);
            setNegativeButtonText(R.string.cancel);

            View checkBoxView = LayoutInflater.from(context).inflate(R.layout.dialog_90off, null);
            TextView promotional_text_start = (TextView) checkBoxView.findViewById(R.id.text);
            TextView upgrade_plan = (TextView) checkBoxView.findViewById(R.id.upgrade_plan);
            TextView tv_note = (TextView) checkBoxView.findViewById(R.id.note);
            // The inflated promotional layout becomes the dialog's content view, and its three
            // text views are filled from string resources below.
            builder.setView(checkBoxView);


            promotional_text_start.setText(getContext().getResources().getString(R.string.CONFIRM_MESSAGE_UPGRADE_90OFF_ACCOUNT_NEW));
            upgrade_plan.setText(getContext().getResources().getString(R.string.CONFIRM_MESSAGE_UPGRADE_90OFF_ACCOUNT_PRICE));
            tv_note.setText(getContext().getResources().getString(R.string.CONFIRM_MESSAGE_UPGRADE_90OFF_ACCOUNT_NOTE));
            builder.setTitle(R.string.CONFIRM_MESSAGE_UPGRADE_ACCOUNT_90OFF_TITLE);


            super.onPrepareDialogBuilder(builder);
        }
    }


    @Override
    protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The superclass records which button was pressed before the upgrade or dismiss branch
        // below runs.
        super.onClick(dialog, which);

        if (which == AlertDialog.BUTTON_POSITIVE) {

            Context context = getContext();

            // Both casts assume the preference sits in a FragmentActivity whose fragment at
            // android.R.id.content is a SettingsPreferenceFragment; any other host makes them
            // throw ClassCastException.
            FragmentActivity activity = (FragmentActivity) context;
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            settingsPreferenceFragment = (SettingsPreferenceFragment) fragmentManager
                    .findFragmentById(android.R.id.content);


            settingsPreferenceFragment.upgradeAccount();

        } else if (which == AlertDialog.BUTTON_NEGATIVE) {
            dialog.dismiss();
        }

    }

}
