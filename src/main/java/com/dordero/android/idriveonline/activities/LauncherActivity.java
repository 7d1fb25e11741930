package com.dordero.android.idriveonline.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dordero.android.idriveonline.HomescreenActivity;
import com.dordero.android.idriveonline.upload.UploadFromGalleryActivity;

import java.util.ArrayList;

import app.util.AppUtils;

/**
 * The launcher: with a stored session it opens the dashboard, otherwise (and after a logout, extra
 * "fromLogout") the signed-out first screen. Photos and videos shared into the app from another app
 * (a gallery) go to the gallery upload, through sign-in and the device choice when signed out.
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean fromLogout = "true".equals(getIntent().getStringExtra("fromLogout"));
		ArrayList<String> shared = sharedPaths();
		Class<?> next = !fromLogout && AppUtils.isLoggedIn(this)
				? (shared.isEmpty() ? DashboardActivityNew.class : UploadFromGalleryActivity.class) : HomescreenActivity.class;
		Intent intent = new Intent(this, next).putExtras(getIntent());
		if (!shared.isEmpty()) {
			intent.putExtra("extras_sharefromGallery", true).putStringArrayListExtra("listImgPath", shared)
					.putStringArrayListExtra("uploadPathsArraylist", shared);
		}
		startActivity(intent);
		finish();
	}

	/** The files of an ACTION_SEND / ACTION_SEND_MULTIPLE share, as paths in the phone's storage. */
	private ArrayList<String> sharedPaths() {
		ArrayList<Uri> uris = new ArrayList<>();
		if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
			uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris == null) {
				uris = new ArrayList<>();
			}
		} else if (Intent.ACTION_SEND.equals(getIntent().getAction()) && getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null) {
			uris.add((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
		}
		ArrayList<String> paths = new ArrayList<>();
		for (Uri uri : uris) {
			if ("file".equals(uri.getScheme())) {
				paths.add(uri.getPath());
				continue;
			}
			try (Cursor c = getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
				if (c != null && c.moveToFirst() && c.getColumnCount() > 0 && c.getString(0) != null) {
					paths.add(c.getString(0));
				}
			} catch (IllegalArgumentException e) {
				// the provider has no file path column for this item
			}
		}
		return paths;
	}
}
