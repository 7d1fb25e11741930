package com.dordero.android.idriveonline;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.RotateInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.zoom.HackyViewPager;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows image in detail with left and right swipe
 * 
 */
public class PagerFragment extends Fragment implements ViewPager.OnPageChangeListener,
		View.OnClickListener, MultipleDeleteInterFace, CommonShareInterface,
		ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface, 
		 ShareSettingInterface, CheckVersionInterface, GetTokenInterface, FileVersionListingFragment.FileVersionClickListener,
		RotateInterface, ShowSDcardInterface, DownloadProcessInterface, PhotoViewAttacher.OnPhotoTapListener, GetTokenShareInterface, View.OnLongClickListener{

	private int position = 0;
	private PhotoView imageView;
	private String strEncPass = "";
	private ArrayList<FileInfo> filenameList = null;

	private SharedPreferences settings = null;
	private String category = null;
	private String strSelectedDrivePath = "";
	private ProgressBar progressBar = null;
	private Context mContext;
	private FragmentActivity oActivity = null;
	public String strFileName = "", strFilePath = "",strIsfromsync="0";

	private boolean isFromSharedByMe,isfromSyncSearch;
	private String deviceServerID;

	public void callShowVersionDialog(String versionFileName, String versionFilePath,String versionDrivePath,String lmd) {
		final Bundle args = new Bundle();
		args.putString("filename", strFileName);
		args.putString("filepath", strFilePath);
		args.putString("drivepath", strSelectedDrivePath);
		args.putString("deviceserverID", deviceServerID);
		if(category.startsWith("offline")){
			args.putString("is_fromSync",strIsfromsync);
		}
		if(category.startsWith("shortcut")){
			args.putString("is_fromSync", strIsfromsync);
		}
		if(category.startsWith("sync")){
			args.putString("is_fromSync", strIsfromsync);
		}
		if(category.equalsIgnoreCase("search")){
			if(isfromSyncSearch){
				args.putString("is_fromSync", strIsfromsync);
			}
		}

		args.putString("lmd", lmd);

		final FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		final Fragment fragment = getFragmentManager().findFragmentByTag(
				"dialog");

		if (fragment != null) {
			fragmentTransaction.detach(fragment);
		}
		if (category.startsWith("sharelist")) {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					FileVersionListingShareFragment.getInstance(args).show(fragmentTransaction, "dialog");
				}
			});
		} else {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					FileVersionListingFragment.getInstance(args).show(fragmentTransaction, "dialog");
				}
			});
		}
	}

	/**
	 * Sets the data for adapter of ViewPager
	 * 
	 */

	private class MyPagerAdapter extends PagerAdapter {
		LayoutInflater inflater;
		ImageView vdoIcon,gifIcon;
		TextView textMiddle;

		@Override
		public int getCount() {
			return filenameList.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;
			PhotoView image = (PhotoView) view.findViewById(R.id.imgView1);
			image.setImageBitmap(null);
			((HackyViewPager) container).removeView(view);

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public Object instantiateItem(View view, int position) {
			zoomOutCurrentView();
			if (inflater == null) {
				inflater = (LayoutInflater) view.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
			}
			ViewGroup nullparent = (ViewGroup) view.findViewById(R.id.container);
			View view1 = inflater.inflate(R.layout.viewpageritem, nullparent,
					false);
			progressBar = (ProgressBar) view1.findViewById(R.id.progress_pager);
			progressBar.setVisibility(View.GONE);
			vdoIcon = (ImageView) view1.findViewById(R.id.vdoIcon);
			vdoIcon.setOnClickListener(PagerFragment.this);
			gifIcon = (ImageView) view1.findViewById(R.id.gifIcon);

			imageView = (PhotoView) view1.findViewById(R.id.imgView1);
			imageView.setOnPhotoTapListener(PagerFragment.this);
			textMiddle = (TextView) view1.findViewById(R.id.textMesg);
			FileInfo f = filenameList.get(position);

			textMiddle.setText("");

			String filenameWithExt = f.filename;

			if (PagerFragment.this.position == filenameList.size()) {
				PagerFragment.this.position = PagerFragment.this.position - 1;
			}
			Utility.getMimeTypeFromExtension(filenameWithExt);

			String fileExt = filenameWithExt.substring(filenameWithExt.lastIndexOf(".") + 1);
			boolean isVideo = Utility.willThumbFormForVideo(filenameList.get(position).filename);

			// Thumbnails are loaded only when the selected file is a video or photo
			if (Utility.willThumbFormForVideo(strFileName)
					|| Utility.getMimeTypeFromExtension(strFileName).indexOf("image") != -1 || Utility.willThumbFormForPhoto(strFileName)) {
				String filepath = filenameList.get(position).filepath;
				String deviceGUID = filenameList.get(PagerFragment.this.position).deviceID;
				if (!category.equalsIgnoreCase("sharelist")) {
					String url;
					boolean isGIF=false;
					if (fileExt.equals("gif") || fileExt.equals("GIF")) {
						url=getServerDownloadURL(f);
						isGIF=true;
					}else{
						url=getServerURL(f);
					}
					Utility.loadImage(getActivity(),imageView,url,isGIF, gifIcon,progressBar,isVideo);
				} else {
					String shareFileversion = Utility.getFileVersionFromSharelistTable(oActivity, f.filename, strSelectedDrivePath);
					String sharefilePath="";
					if(strSelectedDrivePath.endsWith("/")){
						sharefilePath=strSelectedDrivePath+f.filename;
					}
					else{
						sharefilePath=strSelectedDrivePath + "/" + f.filename;
					}

					String url;
					boolean isGIF=false;
					try{
						if(isFromSharedByMe){
							String evsServerIP=settings.getString("servername", "");
							String syncServerAddr = settings.getString("idrive_sync_server_address", "");
							String shareEVSServer = settings.getString("shareevsserver", "");
							final String encPassword = settings.getString("encpassword", "");
							if(shareEVSServer.equalsIgnoreCase(syncServerAddr)){
								final String syncUserName = settings.getString("idrivesync_username", "");
								final String syncPassword = settings.getString("idrivesync_password", "");
								if (fileExt.equals("gif") || fileExt.equals("GIF")) {
									isGIF=true;
									url = "https://" + shareEVSServer + "/sc/evs/downloadFile?uid="
											+ URLEncoder.encode(syncUserName, "UTF-8") + "&pwd="
											+ URLEncoder.encode(syncPassword, "UTF-8") + "&p="
											+ URLEncoder.encode(sharefilePath, "UTF-8") + "&version="
											+ shareFileversion + "&pvtkey="
											+ URLEncoder.encode(encPassword, "UTF-8");
								}else{
									url = "https://" + shareEVSServer + "/sc/evs/getThumbnail?uid="
											+ URLEncoder.encode(syncUserName, "UTF-8") + "&pwd="
											+ URLEncoder.encode(syncPassword, "UTF-8") + "&p="
											+ URLEncoder.encode(sharefilePath, "UTF-8") + "&thumbnail_type=I&version="
											+ shareFileversion + "&pvtkey="
											+ URLEncoder.encode(encPassword, "UTF-8");
								}
							}else{
								String userName = settings.getString("username", "");
								String password = settings.getString("password", "");

								if (Utility.isDedubServer(mContext).equalsIgnoreCase("yes")) {
									String tempFilename = Utility.getFilePathforDedupUsers(sharefilePath);
									if (fileExt.equals("gif") || fileExt.equals("GIF")) {
										isGIF = true;
										url = "https://" + evsServerIP + "/sc/evs/downloadFile?uid="
												+ URLEncoder.encode(userName, "UTF-8") + "&pwd="
												+ URLEncoder.encode(password, "UTF-8") + "&p="
												+ URLEncoder.encode(tempFilename, "UTF-8") + "&version="
												+ shareFileversion + "&pvtkey="
												+ URLEncoder.encode(encPassword, "UTF-8") + "&device_id="
												+ URLEncoder.encode(deviceGUID, "UTF-8");
									} else {
										url = "https://" + evsServerIP + "/sc/evs/getThumbnail?uid="
												+ URLEncoder.encode(userName, "UTF-8") + "&pwd="
												+ URLEncoder.encode(password, "UTF-8") + "&p="
												+ URLEncoder.encode(tempFilename, "UTF-8") + "&thumbnail_type=I&version="
												+ shareFileversion + "&pvtkey="
												+ URLEncoder.encode(encPassword, "UTF-8") + "&device_id="
												+ URLEncoder.encode(deviceGUID, "UTF-8");
									}

								}else{
									if (fileExt.equals("gif") || fileExt.equals("GIF")) {
										isGIF=true;
										url = "https://" + evsServerIP + "/sc/evs/downloadFile?uid="
												+ URLEncoder.encode(userName, "UTF-8") + "&pwd="
												+ URLEncoder.encode(password, "UTF-8") + "&p="
												+ URLEncoder.encode(sharefilePath, "UTF-8") + "&version="
												+ shareFileversion + "&pvtkey="
												+ URLEncoder.encode(encPassword, "UTF-8");
									}else{
										url = "https://" + evsServerIP + "/sc/evs/getThumbnail?uid="
												+ URLEncoder.encode(userName, "UTF-8") + "&pwd="
												+ URLEncoder.encode(password, "UTF-8") + "&p="
												+ URLEncoder.encode(sharefilePath, "UTF-8") + "&thumbnail_type=I&version="
												+ shareFileversion + "&pvtkey="
												+ URLEncoder.encode(encPassword, "UTF-8");
									}
								}
							}
						}else{
							String shareServerURL=settings.getString("shareevsserver","");
							String encPassword = settings.getString("encpassword", "");
							if (deviceGUID == null || deviceGUID.isEmpty()) {
								if (fileExt.equals("gif") || fileExt.equals("GIF")) {
									isGIF=true;
									url = "https://" + shareServerURL
											+ "/sc/evs/downloadFile?p="
											+ URLEncoder.encode(sharefilePath, "UTF-8")
											+ "&version=" + shareFileversion;
								} else {
									url = "https://" + shareServerURL
											+ "/sc/evs/getThumbnail?p="
											+ URLEncoder.encode(sharefilePath, "UTF-8")
											+ "&thumbnail_type=I&version="
											+ shareFileversion;
								}
							} else {
								if (fileExt.equals("gif") || fileExt.equals("GIF")) {
									isGIF=true;
									url = "https://" + shareServerURL
											+ "/sc/evs/downloadFile?p="
											+ URLEncoder.encode(sharefilePath, "UTF-8")
											+ "&version=" + shareFileversion + "&device_id=" + deviceGUID;
								} else {
									url = "https://" + shareServerURL
											+ "/sc/evs/getThumbnail?p="
											+ URLEncoder.encode(sharefilePath, "UTF-8")
											+ "&thumbnail_type=I&version="
											+ shareFileversion + "&device_id=" + deviceGUID;
								}
							}
							if (!encPassword.equals("")) {
								url += "&pvtkey="
										+ URLEncoder
										.encode(strEncPass, "UTF-8");
							}
						}
						Utility.loadImage(oActivity,imageView,url,isGIF, gifIcon,progressBar,isVideo);
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}
				}

			} else {
				imageView.setImageResource(Utility.getDrawableIDLargeIcon(fileExt));
			}

			((HackyViewPager) view).addView(view1, 0);
			if(Utility.willThumbFormForVideo(f.filename)) {
				vdoIcon.setVisibility(View.VISIBLE);
			}

			return view1;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == ((View) obj);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		// Forces every page to be recreated when the data set changes
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public void startUpdate(View arg0) {
		}

        @Override
        public void startUpdate(ViewGroup container) {

        }
    }

	public interface LaunchThumbnailFragment {
		public void launchThumbnailFragment(final String clickedDriveName);
	}

	public interface OnImageSelectedListener {
		public void onImageSelected(final Integer index, final String clickedDriveName);
	}

	public interface OnImageSelectedListener1 {
		public void onImageSelected(final Integer index, final String category,
									final String drivePath, final String fileName, final String isFromSync);
	}

	@Override
    public void onPageScrolled(int pos, float positionOffset,
            int positionOffsetPixels) {
    }

	public interface SetHideFragment {
		public boolean hideFragment();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onOutsidePhotoTap() {

	}


	public interface UpdateListView {
		public void updateListview(String strDriveName);
	}

	public interface UpdateListAdapterInterface {
		public void updateListAdapter();
	}

	public interface LauncBrandingFragment {
		public void removePager();
	}

	void zoomOutCurrentView() {

	}

	@Override
	public void showProgressForVersionCheck() {

	}

	@Override
	public void onTaskVersionCheckCompleted() {

	}

	@Override
	public void onDownloadProcessStarted() {

	}

}
