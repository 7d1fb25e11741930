package com.dordero.android.idriveonline.upload;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.FolderInterface;
import com.dordero.android.idriveonline.util.FolderTask;
import com.dordero.android.jobIntentService.GalleryFileUploadJobIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.util.AppLogger;
import app.util.AppUtils;

/**
 * Uploads the photos and videos shared into the app (extras "uploadPathsArraylist", "locationslist",
 * "datetakenlist" from the device choice) into this device's cloud folder, or into a new folder made
 * there with dialog 30. The files are queued in the selective-upload table and sent by
 * GalleryFileUploadJobIntentService, as the gallery upload screens do.
 */
public class UploadFromGalleryActivity extends IDriveActivity implements FolderInterface {

	/** The folder-name field of dialog 30 (OtpDialogFragment sets it). */
	public ClearableEditText folderNameInput;
	/** The same field as MyDialogFragment names it. */
	public ClearableEditText folderText;
	/** The folder made with dialog 30, "" for the device folder itself. */
	public String newFolderName = "";
	public String newfolderName = "";

	private ArrayList<String> uploadPaths;
	private HashMap<String, String> locations;
	private HashMap<String, String> datesTaken;
	private TextView destinationView;

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.activity_upload_from_gallery);

		Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		uploadPaths = extras.getStringArrayList("uploadPathsArraylist");
		if (uploadPaths == null) {
			uploadPaths = new ArrayList<>();
		}
		locations = (HashMap<String, String>) extras.getSerializable("locationslist");
		datesTaken = (HashMap<String, String>) extras.getSerializable("datetakenlist");

		ArrayList<String> names = new ArrayList<>();
		for (String path : uploadPaths) {
			names.add(new File(path).getName());
		}
		((ListView) findViewById(R.id.upload_file_list)).setAdapter(
				new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		destinationView = (TextView) findViewById(R.id.upload_destination);
		showDestination();

		findViewById(R.id.btn_new_folder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				new OtpDialogFragment(30, UploadFromGalleryActivity.this).show(ft, "dialog");
			}
		});
		findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadSelectedFiles(uploadPaths);
			}
		});
	}

	/** This device's cloud folder, plus the new folder when one was made. */
	private String destinationPath() {
		String path = "/" + AppUtils.getDeviceName(getApplicationContext()) + "/";
		if (!newFolderName.equals("")) {
			path = path + newFolderName + "/";
		}
		return path;
	}

	private void showDestination() {
		destinationView.setText(getResources().getString(R.string.upload_destination, destinationPath()));
	}

	private FolderTask folderTask;

	/** Dialog 30: makes the typed folder in this device's cloud folder (FolderTask). */
	public void validateAndCreateFolder() {
		ClearableEditText input = folderNameInput != null ? folderNameInput : folderText;
		String name = input == null ? "" : input.getText().toString().trim();
		if (name.equals("")) {
			AppUtils.showToast(getApplicationContext(), getResources().getString(R.string.ERROR_CREATE_FILE_EMPTY));
			return;
		}
		folderTask = new FolderTask(getApplicationContext(), this, false);
		folderTask.execute(destinationPath(), AppUtils.sanitizeFileName(name));
	}

	public void showProgressForFolderTask() {
	}

	/** The folder made is the destination; a refused name keeps dialog 30 open with the reason. */
	public void onTaskFolderCompleted() {
		if (!"SUCCESS".equals(folderTask.getErrorMessage())) {
			AppUtils.showToast(getApplicationContext(), folderTask.getErrorMessage() != null ? folderTask.getErrorMessage() : folderTask.getResult());
			return;
		}
		newFolderName = folderTask.getNewFolderName();
		newfolderName = newFolderName;
		folderNameInput = null;
		folderText = null;
		Fragment dialog = getSupportFragmentManager().findFragmentByTag("dialog");
		if (dialog instanceof OtpDialogFragment) {
			((OtpDialogFragment) dialog).dismiss();
		}
		showDestination();
	}

	public void checkBeforeFolderTaskCall() {
		validateAndCreateFolder();
	}

	/** Queues the files for the destination folder and starts the gallery upload job. */
	public void uploadSelectedFiles(ArrayList<String> paths) {
		String destination = destinationPath();
		ArrayList<ContentValues> rows = new ArrayList<>();
		for (String filePath : paths) {
			File file = new File(filePath);
			if (!file.exists()) {
				continue;
			}
			String dateTaken = datesTaken == null ? null : datesTaken.get(filePath);
			String location = locations == null ? null : locations.get(filePath);
			boolean isPhoto = !AppUtils.isVideoFile(filePath);
			ContentValues values = new ContentValues();
			values.put("uploadfilename", file.getName());
			values.put("uploadfilepath", filePath);
			values.put("uploaddestpath", destination);
			values.put("uploadfileornt", "0");
			values.put("uploadfilesize", String.valueOf(file.length()));
			values.put("uploaddatetime", dateTaken != null && !dateTaken.equals("") ? dateTaken : AppUtils.getLastModifiedString(filePath));
			values.put("uploadfilemd5", "");
			values.put("uploadlocation", location == null ? "" : location);
			values.put("isphoto", isPhoto ? "1" : "0");
			values.put("uploadfilemime", isPhoto ? "0" : "1");
			values.put("uploadstatus", "0");
			rows.add(values);
			// the cloud list shows the queued file under its folder, "new" until it uploads (as the gallery pickers do)
			String date = AppUtils.getLastModifiedString(filePath);
			AppUtils.insertFileRecord(new ArrayList<>(java.util.Arrays.asList(file.getName(), "1", String.valueOf(file.length()), destination, "1",
					date, AppUtils.formatDate("yyyy-MM-dd"), "0", "Y", "0", "0", "folder", file.getName(), "noname", date,
					values.getAsString("uploaddatetime"), "", String.valueOf(file.length()), "new", filePath)), getApplicationContext());
		}
		AppLogger.appendLog(getApplicationContext(), "UploadFromGalleryActivity -> uploadSelectedFiles() files queued :: " + rows.size() + " to " + destination);
		if (!rows.isEmpty()) {
			getApplicationContext().getContentResolver().bulkInsert(MyIDriveOnlineProvider.selectiveUploadInfoUri,
					rows.toArray(new ContentValues[0]));
			GalleryFileUploadJobIntentService.enqueueUpload(getApplicationContext(),
					new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class), 99002);
		}
		finish();
	}

	public void uploadDuplicateFiles(ArrayList<String> paths) {
		uploadSelectedFiles(paths);
	}
}
