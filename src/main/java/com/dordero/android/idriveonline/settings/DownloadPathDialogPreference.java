/*
 * Lets the user pick where downloads go by listing internal and external memory, and saves the
 * choice in the app's private shared preferences. Each choice stores a full "downloadpath" ending
 * in "/Idrive_download" and an "intextmemory" flag of "int" or "ext". It then updates the summary
 * on the SettingsPreferenceFragment found in the activity's content view. Choosing external memory
 * only sticks when StorageUtils reports mounted storage; otherwise the internal values are written
 * instead.
 */
package com.dordero.android.idriveonline.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dordero.android.idriveonline.R;

import storage.StorageUtils;
import storage.StorageException;



import util.AppUtils;

public class DownloadPathDialogPreference extends DialogPreference {

	private Context context;
	private SettingsPreferenceFragment fragment;
	/**
	 * Passed to the settings fragment with every summary update.
	 */
	public int accentColor = Color.parseColor("#758baa");
	public DownloadPathDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		setPositiveButtonText("");
		setNegativeButtonText("");

	}
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		CharSequence[] downloadMemory = {
				this.context.getResources().getString(R.string.INTERNAL_MEMORY),
				this.context.getResources().getString(R.string.EXTERNAL_MEMORY)};
		builder.setTitle(context.getResources().getString(
				R.string.RESTORE_PATH));
		builder.setCancelable(true);
		// Rows set with setItems show no checked state, and a tap closes the dialog once the
		// listener has run.
		builder.setItems(downloadMemory, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences pref = context.getSharedPreferences(AppUtils.getPrefsName(context),
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor;
				// The fragment is looked up on each tap rather than when the dialog is built.
				FragmentManager manager = 
						((FragmentActivity) DownloadPathDialogPreference.this
								.getContext()).getSupportFragmentManager();
				fragment =
						(SettingsPreferenceFragment) manager
								.findFragmentById(android.R.id.content);
				switch (which) {

				case 0:
					editor = pref.edit();
					// Internal memory means a folder under the device's public Downloads
					// directory, that is that directory's absolute path plus "/Idrive_download".
					editor.putString("downloadpath",
							Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_DOWNLOADS)
							.getAbsolutePath()
							+ "/Idrive_download");
					editor.putString("intextmemory", "int");
					editor.commit();
					fragment.setSummaryTextDownloadPath(context.getResources().getString(R.string.INTERNAL_MEMORY_SELECTED), accentColor);
					break;
				case 1:
					String extMemPath = null;
					try {
						// StorageUtils is refreshed before its state and directory are read.
						StorageUtils.refresh();
						// An empty path marks external storage as unusable. This happens both when
						// the state is not mounted and when StorageUtils throws a
						// StorageException.
						extMemPath = StorageUtils.getState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)?StorageUtils.getPublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath():"";
					} catch (StorageException e) {
						e.printStackTrace();
						extMemPath="";
					}
					// A usable external path gets the same "/Idrive_download" suffix and the "ext"
					// flag.
					if (!extMemPath.equals("")) {
						editor = pref.edit();
						editor.putString("downloadpath", extMemPath
								+ "/Idrive_download");
						editor.putString("intextmemory", "ext");
						editor.commit();
						fragment.setSummaryTextDownloadPath(context.getResources().getString(R.string.EXTERNAL_MEMORY_SELECTED), accentColor);
					} else {
						// No mounted external storage: fall back to internal memory
						editor = pref.edit();
						editor.putString("downloadpath",
								Environment
								.getExternalStoragePublicDirectory(
										Environment.DIRECTORY_DOWNLOADS)
								.getAbsolutePath()
								+ "/Idrive_download");
						editor.putString("intextmemory", "int");
						editor.commit();
						fragment.setSummaryTextDownloadPath(context.getResources().getString(R.string.INTERNAL_MEMORY_SELECTED), accentColor);
					}

					break;

				// Any other index writes nothing and leaves the summary as it was.
				default:
					break;
				}
			}
		});

		super.onPrepareDialogBuilder(builder);
	}
}
