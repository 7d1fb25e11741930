package com.dordero.android.people.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.idriveonline.zoom.HackyViewPager;
import com.dordero.android.people.interfaces.FaceDeleteInterface;
import com.dordero.android.people.task.FaceDeleteTask;

import org.json.JSONArray;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.RestoreFilesTask;
import app.util.UrlListener;
import uk.co.senab.photoview.PhotoView;

/**
 * Full-screen pager over the photos of one person (the rows of facedetailsinfo, newest first, as
 * FaceDetailsActivity lists them). The photo on screen can be downloaded to the phone or removed from the
 * person. Started by FaceDetailsActivity for result 101 with "position"; it answers 2003 with "isDeleted"
 * (a photo was removed, so the list must reload) and "isFromFacePagerView".
 */
public class FaceViewPagerActivity extends IDriveActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener, View.OnClickListener,
		FaceDeleteInterface, UrlListener {

	public static final int RESULT_FACE_PAGER = 2003;

	private HackyViewPager viewPager;
	private ImagePagerAdapter pagerAdapter;
	private TextView countText;
	private TextView imageNameText;
	private TextView loadingText;
	private Cursor cursor;
	private int startPosition = 0;
	private boolean itemsDeleted = false;
	private boolean firstLoad = true;
	private SharedPreferences userPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "FaceViewPagerActivity");
		setContentView(R.layout.timelineview_pager);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithResult();
			}
		});
		userPrefs = AppPrefs.getPreferences();
		startPosition = getIntent().getIntExtra("position", 0);

		// A person's photos can be downloaded or removed; sharing is not offered here.
		findViewById(R.id.edit_share).setVisibility(View.GONE);
		findViewById(R.id.edit_download).setOnClickListener(this);
		findViewById(R.id.edit_delete).setOnClickListener(this);
		countText = (TextView) findViewById(R.id.id_count_pager);
		imageNameText = (TextView) findViewById(R.id.id_pager_image_name);
		loadingText = (TextView) findViewById(R.id.loading_text);
		viewPager = (HackyViewPager) findViewById(R.id.viewPager);
		pagerAdapter = new ImagePagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);

		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishWithResult() {
		IDriveApplication.isForeground = false;
		IDriveActivity.isBackPressed = true;
		Intent intent = new Intent();
		intent.putExtra("isDeleted", itemsDeleted);
		intent.putExtra("isFromFacePagerView", true);
		setResult(RESULT_FACE_PAGER, intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.edit_download) {
			FaceViewPagerActivityPermissionsDispatcher.saveWithCheck(this);
		} else if (view.getId() == R.id.edit_delete) {
			removeCurrentPhoto();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		FaceViewPagerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
		StoragePermissionHelper.handlePermissionResult(this, requestCode, grantResults);
	}

	/** Same as save() (StoragePermissionHelper). */
	void onStoragePermissionGranted() {
		save();
	}

	/** Downloads the photo on screen into the download folder, unless it is there already. */
	void save() {
		if (!moveToCurrent()) {
			return;
		}
		if (!AppUtils.isNetworkConnected(this)) {
			Toast.makeText(this, R.string.NO_INTERNET_CONNECTION, Toast.LENGTH_SHORT).show();
			return;
		}
		String path = cursor.getString(cursor.getColumnIndex("sourcepath"));
		String filename = cursor.getString(cursor.getColumnIndex("filename"));
		String deviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
		String parentPath = path.substring(0, path.lastIndexOf("/") + 1);
		String destination = AppUtils.getDownloadPath(getApplicationContext()) + parentPath;
		if (new File(destination, filename).exists()) {
			Toast.makeText(this, R.string.FILE_ALREADY_RESTORED, Toast.LENGTH_SHORT).show();
			return;
		}
		RestoreFilesTask restoreTask = new RestoreFilesTask(this, this, 0, 3, false, false);
		// RestoreFilesTask reads its values by position: name, parent path, version, status, path, type,
		// destination, "", name, modified date, device id.
		String[] params = { filename, parentPath, "", "new", path, "image", destination, "", filename, "",
				deviceId };
		restoreTask.executeOnExecutor(BackgroundTask.executor, params);
		Toast.makeText(this, R.string.RESTORE_INITIATED, Toast.LENGTH_LONG).show();
	}

	/** Removes the photo on screen from this person. */
	private void removeCurrentPhoto() {
		if (!moveToCurrent()) {
			return;
		}
		if (!AppUtils.isNetworkConnected(this)) {
			Toast.makeText(this, R.string.NO_INTERNET_CONNECTION, Toast.LENGTH_SHORT).show();
			return;
		}
		String path = cursor.getString(cursor.getColumnIndex("sourcepath"));
		String deviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
		JSONArray paths = new JSONArray();
		paths.put(path);
		new FaceDeleteTask(getApplicationContext(), this, path, deviceId).executeOnExecutor(BackgroundTask.executor,
				paths.toString());
	}

	@Override
	public void onTaskFaceDeleteCompleted(String result, String sourcepath, String deviceId) {
		if (isFinishing()) {
			return;
		}
		if (result == null || result.equals("") || result.equalsIgnoreCase("SUCCESS")) {
			getContentResolver().delete(MyIDriveOnlineProvider.faceDetailsInfoUri, "sourcepath=?",
					new String[] { sourcepath });
			itemsDeleted = true;
			getSupportLoaderManager().restartLoader(0, null, this);
		} else {
			Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
		}
	}

	private boolean moveToCurrent() {
		return cursor != null && cursor.moveToPosition(viewPager.getCurrentItem());
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Same query and order as FaceDetailsActivity, so the position from there points at the same photo.
		return new CursorLoader(this, MyIDriveOnlineProvider.faceDetailsInfoUri, null, null, null, "savedate DESC");
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		cursor = data;
		loadingText.setVisibility(View.GONE);
		pagerAdapter.notifyDataSetChanged();
		int count = getCount();
		if (count == 0) {
			finishWithResult();
			return;
		}
		if (firstLoad) {
			firstLoad = false;
			viewPager.setCurrentItem(Math.min(startPosition, count - 1), false);
		}
		showPageInfo(viewPager.getCurrentItem());
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		cursor = null;
		pagerAdapter.notifyDataSetChanged();
	}

	private int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	private void showPageInfo(int position) {
		if (cursor != null && cursor.moveToPosition(position)) {
			countText.setText((position + 1) + "/" + getCount());
			imageNameText.setText(cursor.getString(cursor.getColumnIndex("filename")));
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		showPageInfo(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/** The full-size thumbnail of a backed-up photo. */
	private String getImageUrl(String sourcePath, String deviceId) {
		String username = userPrefs.getString("username", "");
		String password = userPrefs.getString("password", "");
		String servername = userPrefs.getString("servername", "");
		String pvtKey = userPrefs.getString("encpassword", "");
		if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
			pvtKey = AppUtils.encryptPassword(getApplicationContext(), pvtKey);
		}
		try {
			String url = "https://" + servername + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(sourcePath, "UTF-8")
					+ "&thumbnail_type=I&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			if (userPrefs.getString("dedup", "no").equalsIgnoreCase("yes") && deviceId != null) {
				url += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
			}
			return url;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/** One page per row of the cursor. */
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return FaceViewPagerActivity.this.getCount();
		}

		@Override
		public int getItemPosition(@NonNull Object object) {
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return view == object;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.viewpageritem, container,
					false);
			PhotoView photoView = (PhotoView) itemView.findViewById(R.id.imgView1);
			ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress_pager);
			progressBar.setVisibility(View.GONE);
			((ImageView) itemView.findViewById(R.id.vdoIcon)).setVisibility(View.GONE);
			((ImageView) itemView.findViewById(R.id.gifIcon)).setVisibility(View.GONE);
			TextView messageText = (TextView) itemView.findViewById(R.id.textMesg);
			messageText.setVisibility(View.GONE);
			if (cursor != null && cursor.moveToPosition(position)) {
				String sourcePath = cursor.getString(cursor.getColumnIndex("sourcepath"));
				String deviceId = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
				if (AppUtils.isNetworkConnected(FaceViewPagerActivity.this)) {
					Glide.with(FaceViewPagerActivity.this).load(getImageUrl(sourcePath, deviceId))
							.placeholder(R.drawable.placeholder_bg).into(photoView);
				} else {
					messageText.setVisibility(View.VISIBLE);
					messageText.setText(R.string.NO_INTERNET_CONNECTION);
				}
			}
			container.addView(itemView);
			return itemView;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			View itemView = (View) object;
			ImageView iv = (ImageView) itemView.findViewById(R.id.imgView1);
			Glide.with(FaceViewPagerActivity.this).clear(iv);
			container.removeView(itemView);
		}
	}
}
