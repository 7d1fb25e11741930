package com.dordero.android.idriveonline.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.dordero.android.idriveonline.ExportActivity;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;

/**
 * "Report a problem" from settings: lets the user pick a mail app (ExportActivity) and sends it a
 * report with the user name, app version and device, and the app log attached when there is one.
 * Shows no screen of its own and closes when the mail app has been started.
 */
public class FeedBackActivity extends IDriveActivity {

	private static final int REQUEST_MAIL_APP = 4000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "FeedBackActivity");
		if (savedInstanceState != null) {
			return;
		}
		if (Utility.isOnline(this)) {
			Intent in = new Intent(this, ExportActivity.class);
			in.putExtra("mail", "yes");
			startActivityForResult(in, REQUEST_MAIL_APP);
		} else {
			Utility.showToast(this, Utility.getNoInternetErrorMessage(this));
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_MAIL_APP && data != null && data.getComponent() != null) {
			openMailIntent(generateContent(), data.getComponent());
		}
		finish();
	}

	/** The report text, as HTML lines. */
	private String generateContent() {
		String username = getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE).getString("username", "");
		String appVersion = "";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String content = "";
		content += "UserName : " + username + "<br>";
		content += "Version : " + appVersion + "<br>";
		content += "Android Api Level : " + Build.VERSION.SDK_INT + "<br>";
		content += "Model Name : " + Build.MODEL + "<br>";
		return content;
	}

	/** Sends the report to the chosen mail app only, with the app log attached when it exists. */
	private void openMailIntent(String content, ComponentName comp) {
		Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setDataAndType(Uri.parse("mailto:"), "text/html");
		mailIntent.setComponent(comp);
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.MAIL_SUBJECT));
		mailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));

		File file = new File(new File(getFilesDir(), "Applogger"), "idrive_log.txt");
		if (file.exists()) {
			Uri u1 = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
			mailIntent.putExtra(Intent.EXTRA_STREAM, u1);
			mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			startActivity(mailIntent);
		} catch (ActivityNotFoundException ex) {
			Utility.showToast(this, getResources().getString(R.string.NO_EMAIL_CLIENTS_INSTALLED));
		}
	}
}
