/*
 * Shows the date-format setting as a single-choice list of three orders and stores the chosen
 * pattern in the app's private shared preferences under "DateFormat". When the dialog is built,
 * the stored pattern picks the checked row and the hosting SettingsPreferenceFragment is located.
 * A tap then writes the matching pattern, updates that fragment's summary text and closes the
 * dialog. The fragment reference is set in onPrepareDialogBuilder, so the click handler relies on
 * that method having run first.
 */
package com.dordero.android.idriveonline.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dordero.android.idriveonline.R;



import util.AppUtils;

public class DateFormatDialogPreference extends DialogPreference {

	private Context context;
	/**
	 * The last pattern read from preferences, read again each time the dialog is prepared.
	 */
	private String dateFormat = null;
	private SettingsPreferenceFragment fragment;
	public int accentColor = Color.parseColor("#758baa");

	public DateFormatDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		setPositiveButtonText("");
		setNegativeButtonText("");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		FragmentManager manager = ((FragmentActivity) getContext()).getSupportFragmentManager();
		// Expects the settings fragment to sit in the activity's content view; the click handler
		// below reuses this reference.
		fragment = (SettingsPreferenceFragment) manager.findFragmentById(android.R.id.content);
		SharedPreferences pref = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
		dateFormat = pref.getString("DateFormat", "MM/DD/YYYY");
		// Row order here must match the indexes handled by the click handler: month first, date
		// first, year first.
		CharSequence[] monthFirst = {
				this.context.getResources().getString(R.string.month_first),
			this.context.getResources().getString(R.string.date_first),
			this.context.getResources().getString(R.string.year_first)};
		builder.setTitle(R.string.date_format_dialog);
		// Maps the stored pattern to a row, ignoring case. "MM/DD/YYYY" gives 0 and "DD/MM/YYYY"
		// gives 1. Any other string, such as "YYYY/MM/DD", gives 2.
		int which = -1;
		if (dateFormat != null) {
			if (dateFormat.equalsIgnoreCase("MM/DD/YYYY"))
				which = 0;
			else {
				if (dateFormat.equalsIgnoreCase("DD/MM/YYYY"))
					which = 1;
				else
					which = 2;
			}
		} else {
			which = 0;
		}
		builder.setSingleChoiceItems(monthFirst, which,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences pref = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor;
						switch (which) {

							case 0:
								editor = pref.edit();
								editor.putString("DateFormat", "MM/DD/YYYY");
								// commit writes synchronously, so the new pattern is stored before
								// the summary changes.
								editor.commit();
								fragment.setSummaryTextDateFormat(context.getResources().getString(R.string.month_first), accentColor);
								break;
							case 1:
								editor = pref.edit();
								editor.putString("DateFormat", "DD/MM/YYYY");
								editor.commit();
								fragment.setSummaryTextDateFormat(context.getResources().getString(R.string.date_first), accentColor);
								break;
							case 2:
								editor = pref.edit();
								editor.putString("DateFormat", "YYYY/MM/DD");
								editor.commit();
								fragment.setSummaryTextDateFormat(context.getResources().getString(R.string.year_first), accentColor);
								break;
							// Any other index returns early, so nothing is saved and the dialog
							// stays open.
							default:
								return;
						}
						dialog.dismiss();
					}
		});

		super.onPrepareDialogBuilder(builder);
	}

}
