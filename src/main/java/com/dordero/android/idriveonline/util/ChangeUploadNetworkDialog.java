/*
 * Dialog that lets the user choose whether uploads use Wi-Fi only or Wi-Fi plus mobile data.
 * onCreateView reads the saved UploadMethod preference to preselect one of two radio buttons. Taps
 * on either table row move the selection. Done saves the choice and closes, while Cancel closes
 * without saving. The photo_bar section is shown only when Utility reports SIM support.
 */
package com.dordero.android.idriveonline.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TableRow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dordero.android.idriveonline.R;

public class ChangeUploadNetworkDialog extends DialogFragment implements
		View.OnClickListener {

	View view;
	FragmentActivity oFragmentActivity;
	RadioButton photoWifiOnly, photoWifiData;
	TableRow photoWifiDataWrapper, photoWifiOnlyWrapper;
	Button cancelButton, doneButton, yesButton, noButton;
	ViewGroup photo_bar;
	AlertDialog.Builder builder;
	AlertDialog alertDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a FragmentActivity; it supplies the preferences used by
		// onCreateView, setRadioButtons and done.
		oFragmentActivity = (FragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getDialog() != null) {
			getDialog().setTitle(R.string.Upload_network);
			// Marks the dialog itself as not cancelable, leaving Done and Cancel as the ways to
			// close it.
			getDialog().setCancelable(false);
		}
		view = inflater.inflate(R.layout.upload_settings, container, false);

		photoWifiOnly = (RadioButton) view
				.findViewById(R.id.photo_wifi_only);
		photoWifiData = (RadioButton) view.findViewById(R.id.photo_wifi_data);

		photoWifiOnlyWrapper = ((TableRow) view
				.findViewById(R.id.photo_wifi_only_wrapper));
		photoWifiDataWrapper = ((TableRow) view
				.findViewById(R.id.photo_wifi_data_wrapper));

		SharedPreferences prefs = oFragmentActivity.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(oFragmentActivity
						.getApplicationContext()), 0);
		String method = prefs.getString("UploadMethod", "");
		// Any stored value containing "data" selects Wi-Fi plus data; a missing preference reads
		// as "" and selects Wi-Fi only. A saved "wifi+data" matches, so the choice survives
		// reopening.
		if (method.contains("data")) {
			photoWifiOnly.setChecked(false);
			photoWifiData.setChecked(true);
		} else {
			photoWifiOnly.setChecked(true);
			photoWifiData.setChecked(false);
		}

		photo_bar = (ViewGroup) view.findViewById(R.id.photo_bar);
		if (Utility.whetherDeviceSupportsSim(getActivity()
				.getApplicationContext()))
			photo_bar.setVisibility(View.VISIBLE);
		else
			photo_bar.setVisibility(View.GONE);

		doneButton = (Button) view.findViewById(R.id.doneButton);
		cancelButton = (Button) view.findViewById(R.id.cancelButton);

		photoWifiOnlyWrapper.setOnClickListener(this);
		photoWifiDataWrapper.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The rows are the click targets and set both buttons, so exactly one of the pair is
		// checked after each row tap.
		case R.id.photo_wifi_only_wrapper:
			photoWifiOnly.setChecked(true);
			photoWifiData.setChecked(false);
			break;

		case R.id.photo_wifi_data_wrapper:
			photoWifiOnly.setChecked(false);
			photoWifiData.setChecked(true);
			break;
		case R.id.doneButton:
			done();
			break;
		case R.id.cancelButton:
			this.dismiss();
			break;
		}
	}

	void setRadioButtons() {
		SharedPreferences prefs = oFragmentActivity.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(oFragmentActivity
						.getApplicationContext()), 0);
		String method = prefs.getString("UploadMethod", "");
		if (method.contains("data")) {
			// Passes the row views to onClick so their ids reach the same branches as real taps,
			// giving the same selection as the setup in onCreateView.
			onClick(photoWifiDataWrapper);
		} else {
			onClick(photoWifiOnlyWrapper);
		}
	}

	void done() {

		SharedPreferences prefs = oFragmentActivity.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(oFragmentActivity
						.getApplicationContext()), 0);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Only two values are written: "wifi" when Wi-Fi only is checked, otherwise "wifi+data".
		if(photoWifiOnly.isChecked())
			editor.putString("UploadMethod", "wifi");
		
		else
			editor.putString("UploadMethod", "wifi+data");

		editor.commit();
		this.dismiss();
	}
}
