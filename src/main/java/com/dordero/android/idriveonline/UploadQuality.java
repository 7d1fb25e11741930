/*
 * Shows the upload-quality preference screen, with a good and an original option for photos and
 * another pair for videos. onCreate loads the preferences from XML, looks up the four checkboxes
 * by key, styles the action bar and titles, and registers this activity as their click listener.
 * onPreferenceClick then keeps each media type's two options mutually exclusive, while still
 * letting both be unchecked.
 */
package com.dordero.android.idriveonline;

import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class UploadQuality extends IDrivePreferenceActivity implements OnPreferenceClickListener  {

	CheckBoxPreference photosGoodPref;
	CheckBoxPreference photosOriginalPref;
	CheckBoxPreference videosGoodPref;
	CheckBoxPreference videosOriginalPref;

	int titleColor = Color.parseColor("#005da8");
	int summaryColor = Color.parseColor("#758baa");
	int accentColor = Color.parseColor("#758baa");
	String selectedKey = null;
	String selectedValue = null;

	/**
	 * Wraps the whole title in one ForegroundColorSpan, from index 0 to its length, so the
	 * preference draws it in textColor.
	 */
	private void setColoredTitle(Preference preference, String title,
			int textColor) {
		SpannableString coloredTitle = new SpannableString(title);
		coloredTitle.setSpan(new ForegroundColorSpan(textColor), 0, coloredTitle.length(), 0);
		preference.setTitle(coloredTitle);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreateWithActName(savedInstanceState, this.getClass().getName());

		addPreferencesFromResource(R.xml.uploadquality_preference);

		// The casts need these keys to name CheckBoxPreference entries in the XML loaded above; a
		// missing key leaves a null field and the calls below throw.
		photosGoodPref = (CheckBoxPreference) findPreference("photos_good");
		photosOriginalPref = (CheckBoxPreference) findPreference("photos_original");
		videosGoodPref = (CheckBoxPreference) findPreference("videos_good");
		videosOriginalPref = (CheckBoxPreference) findPreference("videos_original");

		// getActionBar can return null, for example under a theme without an action bar, and the
		// styling is then skipped.
		ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setIcon(R.drawable.idrive_icon_white);
			Drawable colorDrawable = new ColorDrawable(Color
					.parseColor("#5a92b8"));
			bar.setBackgroundDrawable(colorDrawable);
		}

		setColoredTitle(photosGoodPref, getResources().getString(R.string.good_quality), titleColor);
		setColoredTitle(photosOriginalPref, getResources().getString(R.string.original_quality), titleColor);
		setColoredTitle(videosGoodPref, getResources().getString(R.string.good_quality), titleColor);
		setColoredTitle(videosOriginalPref, getResources().getString(R.string.original_quality), titleColor);

		photosGoodPref.setOnPreferenceClickListener(this);
		photosOriginalPref.setOnPreferenceClickListener(this);
		videosGoodPref.setOnPreferenceClickListener(this);
		videosOriginalPref.setOnPreferenceClickListener(this);

	}

	/**
	 * By the time this listener runs the checkbox has already toggled, so isChecked reports the
	 * new state. For example, tapping an unchecked photos_original while photos_good is checked
	 * leaves original checked and clears good. Known keys return true to mark the click handled;
	 * any other key returns false.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String prefKey = preference.getKey();
		
		if(prefKey.equalsIgnoreCase("photos_good")) {
			
			if(photosGoodPref.isChecked()) 
			{
				photosOriginalPref.setChecked(false);
				photosGoodPref.setChecked(true);
			}
			else 
			{
				photosGoodPref.setChecked(false);
			}
				return true;
			
		}
		else if(prefKey.equalsIgnoreCase("photos_original")) {
			
			if(photosOriginalPref.isChecked()) {
				photosGoodPref.setChecked(false);
				photosOriginalPref.setChecked(true);
			}else {
				photosOriginalPref.setChecked(false);
			}
			return true;
			
			
		}else if(prefKey.equalsIgnoreCase("videos_good")) {
			
			if(videosGoodPref.isChecked()) {
				videosOriginalPref.setChecked(false);
				videosGoodPref.setChecked(true);
			}else {
				videosGoodPref.setChecked(false);			
			}
			return true;
			
			
		}else if(prefKey.equalsIgnoreCase("videos_original")) {
			
			if(videosOriginalPref.isChecked()) {
				videosGoodPref.setChecked(false);
				videosOriginalPref.setChecked(true);			
			}else {
				videosOriginalPref.setChecked(false);
			}
			return true;
		}
		
		return false;
	}

}
