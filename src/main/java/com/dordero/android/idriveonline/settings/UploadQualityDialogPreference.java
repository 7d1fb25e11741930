/*
 * Lets the user pick an upload quality of good or original from a single-choice list. The choice
 * is saved in a per-user preferences file, the settings screen's summary is updated and the pick
 * is reported to Firebase Analytics. Each time the dialog is built, onPrepareDialogBuilder fetches
 * the analytics instance and the SettingsPreferenceFragment and preselects the row from the stored
 * value. The row's click listener then writes the new value, updates the summary, bumps an
 * in-memory counter, logs an event and dismisses the dialog.
 */
package com.dordero.android.idriveonline.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;

public class UploadQualityDialogPreference extends DialogPreference {

    private Context context;

    private String uploadquality_str = null;

    private FirebaseAnalytics mFirebaseAnalytics;


    private SettingsPreferenceFragment settingsPreferenceFragment;

    /**
     * Colour passed with every summary update; it is public and non-final, so outside code can
     * change it for later picks.
     */
    public int SUMMARY_DEFAULT_COLOR = Color.parseColor("#758baa");


    /**
     * Per-instance counters start at 0 and are not saved, so they count only picks made during
     * this preference object's lifetime, including repeated picks of the option already selected.
     */
    private int getCountGoodQuality = 0;
    private int getCountOriginalQuality = 0;


    public UploadQualityDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Blank button labels leave the dialog without OK or Cancel buttons; tapping a row is what
        // saves the choice and closes the dialog.
        setPositiveButtonText("");
        setNegativeButtonText("");
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);


        FragmentActivity activity = (FragmentActivity) getContext();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        settingsPreferenceFragment = (SettingsPreferenceFragment) fragmentManager
                .findFragmentById(android.R.id.content);

        // The file name comes from Utility.getPreferenceNameWithUsername, so each user's choice is
        // kept in that user's own preferences file.
        SharedPreferences settings = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
        uploadquality_str = settings.getString("uploadquality", null);


        CharSequence[] uploadquality_options = new CharSequence[]{context.getResources().getString(R.string.good),
                context.getResources().getString(R.string.original)};


        builder.setTitle(R.string.upload_quality);

        // Preselected row: a missing value or "good" in any letter case gives row 0, and any other
        // stored string gives row 1; for example "original" selects row 1 and "GOOD" selects row
        // 0.
        builder.setSingleChoiceItems(uploadquality_options,

                uploadquality_str == null ? 0 : !uploadquality_str
                        .equalsIgnoreCase("good") ? 1 : 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {

                        SharedPreferences settings = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
                        SharedPreferences.Editor editor = settings.edit();

                        switch (index) {
                            case 0:
                                editor.putString("uploadquality", "good");
                                // commit writes synchronously, so the value is stored before the
                                // summary changes and the dialog closes.
                                editor.commit();

                                settingsPreferenceFragment.setSummaryTextUploadQuality(context.getResources().getString(R.string.good_quality_selected), SUMMARY_DEFAULT_COLOR);

                                // The counter is incremented before it is sent, so the first good
                                // pick reports "1" as the user property and 1 in the event bundle.
                                getCountGoodQuality += 1;

                                mFirebaseAnalytics.setUserProperty("getCountGoodQuality", String.valueOf(getCountGoodQuality));

                                Bundle bundle1 = new Bundle();
                                bundle1.putString("buttonClick", context.getResources().getString(R.string.good_quality_selected));
                                bundle1.putInt("getCountGoodQuality", getCountGoodQuality);

                                mFirebaseAnalytics.logEvent("good_quality_selected", bundle1);
                                dialog.dismiss();

                                break;

                            case 1:
                                // Index 1 mirrors index 0 with the value "original", its own
                                // counter and the original_quality_selected event; no other index
                                // is handled.
                                editor.putString("uploadquality", "original");
                                editor.commit();

                                settingsPreferenceFragment.setSummaryTextUploadQuality(context.getResources().getString(R.string.original_quality_selected), SUMMARY_DEFAULT_COLOR);


                                getCountOriginalQuality += 1;
                                mFirebaseAnalytics.setUserProperty("getCountOriginalQuality", String.valueOf(getCountOriginalQuality));

                                Bundle bundle = new Bundle();
                                bundle.putString("buttonClick", context.getResources().getString(R.string.original_quality_selected));
                                bundle.putInt("getCountOriginalQuality", getCountOriginalQuality);

                                mFirebaseAnalytics.logEvent("original_quality_selected", bundle);
                                dialog.dismiss();

                                break;

                        }
                    }
                });

        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        super.onDialogClosed(positiveResult);
    }

}
