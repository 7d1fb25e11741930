/*
 * Dialog preference that lets the user pick a battery-saver threshold on a RangeSeekBar from 20 to
 * 70. Each time the dialog is built, it reads "battercheckpref" (default 20) from the per-user
 * preferences and shows a label made from the battery_saver_limit string with "20" replaced by the
 * level. The label updates while the user drags. OK commits the value and refreshes the settings
 * summary; Cancel resets the bar and label.
 */
package com.dordero.android.idriveonline.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.RangeSeekBar;
import com.dordero.android.idriveonline.util.Utility;

public class BatterySaverDialogPreference extends DialogPreference {
    private Context context;
    /**
     * Default level, replaced by the stored value each time the dialog is prepared; Cancel
     * restores the bar to it.
     */
    private int batteryLevelCheck = 20;
    private int SUMMARY_DEFAULT_COLOR = Color.parseColor("#758baa");
    private SettingsPreferenceFragment settingsPreferenceFragment;

    public BatterySaverDialogPreference(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        // Empty texts hide the dialog's built-in buttons, leaving the layout's own OK and Cancel
        // buttons to handle the choice.
        setPositiveButtonText("");
        setNegativeButtonText("");

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Requires the host to be a FragmentActivity whose content fragment is a
        // SettingsPreferenceFragment; OK uses it to update the summary.
        settingsPreferenceFragment = (SettingsPreferenceFragment) ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(android.R.id.content);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.rangeseekbar, null);

        Button ok = (Button) view.findViewById(R.id.seek_ok);
        Button cancel = (Button) view.findViewById(R.id.seek_cancel);
        final TextView tv = (TextView) view.findViewById(R.id.progress);

        builder.setView(view);
        builder.setTitle(R.string.BATTERY_SAVER);

        final SharedPreferences prefs = context.getSharedPreferences(
                Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        final SharedPreferences.Editor battery = prefs.edit();
        batteryLevelCheck = prefs.getInt("battercheckpref", batteryLevelCheck);
        String levelText = Integer.toString(batteryLevelCheck);
        String text = context.getResources().getString(R.string.battery_saver_limit);
        // replaceAll treats "20" as a regex and replaces every occurrence in the resource text;
        // Html.fromHtml then renders its markup.
        Spanned spanned = Html.fromHtml(text.replaceAll("20", levelText));
        // When the stored level is 0, the label keeps the layout's own text.
        if (batteryLevelCheck != 0) {
            tv.setText(spanned);
        }

        // Only the lower thumb's value is used as the threshold; the upper bound 70 caps it.
        final RangeSeekBar seekBar = new RangeSeekBar<Integer>(20, 70, context);
        seekBar.setSelectedMinValue(batteryLevelCheck);
        // Reports values during the drag, so the label follows the thumb rather than updating only
        // on release.
        seekBar.setNotifyWhileDragging(true);
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer
                    minValue, Integer maxValue) {
                // handle changed range values
                String levelText = Integer.toString(minValue);
                String text = context.getResources().getString(R.string.battery_saver_limit);
                Spanned spanned = Html.fromHtml(text.replaceAll("20", levelText));
                tv.setText(spanned);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newV = (Integer) seekBar.getSelectedMinValue();
                battery.putInt("battercheckpref", newV);
                // commit writes synchronously before the summary is updated and the dialog closes.
                battery.commit();
                // The summary is the number followed by the tap_to_change text, for example 35 and
                // then that string.
                settingsPreferenceFragment.setSummaryTextBatterySaver(newV + context.getResources().getString(R.string.tap_to_change), SUMMARY_DEFAULT_COLOR);
                getDialog().dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets both the bar and the label to the level read when the dialog opened.
                seekBar.setSelectedMinValue(batteryLevelCheck);
                String text, levelText;
                Spanned spanned;
                levelText = Integer.toString(batteryLevelCheck);
                text = context.getResources().getString(R.string.battery_saver_limit);
                spanned = Html.fromHtml(text.replaceAll("20", levelText));
                tv.setText(spanned);
                getDialog().dismiss();
            }
        });
        RelativeLayout layout = (RelativeLayout) view.findViewById(
                R.id.relative);
        layout.addView(seekBar);

        // Called after the custom view is set, so the base class adds its settings to the same
        // builder.
        super.onPrepareDialogBuilder(builder);

    }

}
