package com.dordero.android.idriveonline;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.tasks.GetFileVersionTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.jobIntentService.SyncFileUploadJobIntentService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain text editor for a file of the backup account or of Sync, offered for text files in the
 * file viewer's "open with" list. Intent: the downloaded copy as data, extras "destPath" (the cloud
 * folder, "/" is the root), "filename" (absent for a new file), "strIsFromSync" ("1" for Sync) and
 * "deviceServerID" (the backup device). The text is edited in a copy of its own.
 * Saving an edited file fetches its next version number (GetFileVersionTask) and uploads the
 * text to the same name, so the server keeps it as a new version. A new file is named in dialog
 * 59 and uploaded into the folder. Back with unsaved changes asks through dialog 60.
 */
public class IdriveTextEditor extends IDriveActivity {

	/** True while the battery is at or below the upload threshold and not charging. */
	public static boolean batterypauseUpload = false;
	/** The same flag under the name the rewritten dialogs read. */
	public static boolean isLowBattery = false;

	/** The cloud folder the file is saved into; destPath is the same folder. */
	public String destinationPath = "/";
	public String destPath = "/";

	private String fileName = null;
	private String localPath = null;
	private boolean isFromSync = false;
	private String deviceServerID = "";
	private String savedText = "";
	private EditText editorText;

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// The threshold is the upload setting the upload services use; a charger clears it.
			SharedPreferences prefs = getSharedPreferences(
					Utility.getPreferenceNameWithUsername(getApplicationContext()), Context.MODE_PRIVATE);
			int threshold = prefs.getInt("battercheckpref", 0);
			boolean low = plugged == 0 && scale > 0 && (level * 100) / scale <= threshold;
			batterypauseUpload = low;
			isLowBattery = low;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		setContentView(R.layout.activity_text_editor);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("destPath") != null && !extras.getString("destPath").equals("")) {
				destinationPath = extras.getString("destPath");
			}
			fileName = extras.getString("filename");
			isFromSync = "1".equals(extras.getString("strIsFromSync"));
			if (extras.getString("deviceServerID") != null) {
				deviceServerID = extras.getString("deviceServerID");
			}
		}
		destPath = destinationPath;

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(fileName != null ? fileName : getResources().getString(R.string.enter_filename));
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		editorText = findViewById(R.id.text_editor_body);
		if (fileName != null && getIntent().getData() != null) {
			File folder = new File(getFilesDir(), "texteditor");
			folder.mkdirs();
			localPath = new File(folder, fileName).getPath();
			try {
				savedText = readFile(getContentResolver().openInputStream(getIntent().getData()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		editorText.setText(savedText);

		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.text_editor_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save_text) {
			save();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			closeEditor();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeEditor();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Unsaved changes are kept or dropped through dialog 60; without changes the editor closes. */
	private void closeEditor() {
		if (editorText.getText().toString().equals(savedText)) {
			finish();
		} else {
			new MyDialogFragment(60).show(getSupportFragmentManager(), "dialog");
		}
	}

	/**
	 * A new file is named in dialog 59, which calls saveTextFile. An edited file is written back
	 * to its copy, and its next version is fetched before the upload (onVersionTaskCompleted).
	 */
	private void save() {
		if (fileName == null) {
			new MyDialogFragment(59).show(getSupportFragmentManager(), "dialog");
			return;
		}
		if (!Utility.isOnline1(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), Utility.getNoInternetErrorMessage(getApplicationContext()), Toast.LENGTH_SHORT).show();
			return;
		}
		if (batterypauseUpload) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.low_battery_charge_to_continue), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!writeFile(new File(localPath), editorText.getText().toString())) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ERROR_UPLOAD), Toast.LENGTH_SHORT).show();
			return;
		}
		String cloudPath = destinationPath.endsWith("/") ? destinationPath + fileName : destinationPath + "/" + fileName;
		new GetFileVersionTask(this, isFromSync ? "1" : "0", deviceServerID, destinationPath, false)
				.execute(cloudPath, localPath);
	}

	/** True when the folder already holds a file of that name (lower case, as dialog 59 asks). */
	public boolean isfileExist(String folder, String name) {
		return Utility.isFileExistsInFileInfoDB(getApplicationContext(), name, folder, isFromSync);
	}

	public boolean isFileInDatabase(String folder, String name) {
		return isfileExist(folder, name);
	}

	/** Writes the text to a new local file of that name and uploads it into the folder. */
	public void saveTextFile(String name) {
		File folder = new File(getFilesDir(), "texteditor");
		folder.mkdirs();
		File textFile = new File(folder, name);
		if (!writeFile(textFile, editorText.getText().toString())) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.ERROR_UPLOAD), Toast.LENGTH_SHORT).show();
			return;
		}
		fileName = name;
		localPath = textFile.getAbsolutePath();
		saveAndFinish();
	}

	public void createLocalFile(String name) {
		saveTextFile(name);
	}

	/** GetFileVersionTask has stored the next version number: the upload can go. */
	public void onVersionTaskCompleted() {
		saveAndFinish();
	}

	/**
	 * Queues the saved file for upload to the folder, the Sync queue or the backup account's
	 * selective queue, and closes the editor. The upload service shows "File saved" when done.
	 */
	public void saveAndFinish() {
		File textFile = new File(localPath);
		String uploadDate = String.valueOf(textFile.lastModified());
		String fileSize = String.valueOf(textFile.length());
		ContentValues values = new ContentValues();
		values.put("uploadfilename", fileName);
		values.put("uploadfilepath", localPath);
		values.put("uploaddestpath", destinationPath);
		values.put("uploadfileornt", "90");
		values.put("uploadfilesize", fileSize);
		values.put("uploaddatetime", uploadDate);
		values.put("uploadfilemd5", String.valueOf((uploadDate + fileSize + fileName).hashCode()));
		values.put("uploadlocation", "x");
		values.put("isphoto", "0");
		values.put("uploadfilemime", "2");
		values.put("uploadstatus", "0");

		Intent uploadIntent;
		if (isFromSync) {
			Utility.insertDataToSyncUploadTable(values, getApplicationContext());
			uploadIntent = new Intent(getApplicationContext(), SyncFileUploadJobIntentService.class);
			uploadIntent.putExtra("isfromTextEditor", "true");
			SyncFileUploadJobIntentService.enqueueUpload(getApplicationContext(), uploadIntent, 99003);
		} else {
			getContentResolver().insert(MyIDriveOnlineProvider.selectiveUploadInfoUri, values);
			uploadIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
			uploadIntent.putExtra("isfromTextEditor", "true");
			GalleryFileUploadJobIntentService.enqueueUpload(getApplicationContext(), uploadIntent, 99002);
		}
		savedText = editorText.getText().toString();
		finish();
	}

	private String readFile(InputStream in) {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) >= 0) {
				data.write(buffer, 0, n);
			}
			return new String(data.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private boolean writeFile(File file, String text) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
