package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.RotateInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MyThreadPoolExecutor;
import com.dordero.android.idriveonline.util.OtherFileInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.zoom.HackyViewPager;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Full-screen viewer for one category's files. It pages through images, or shows a single
 * non-image file with its icon, with a bottom bar of file actions. The host activity supplies the
 * callbacks declared below.
 */
public class PagerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        MultipleDeleteInterFace, CommonShareInterface, ExportDialogFragment.ExportInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface,
        TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface, ShareSettingInterface,
        CheckVersionInterface, GetTokenInterface, FileVersionListingFragment.FileVersionClickListener, RotateInterface,
        ShowSDcardInterface, DownloadProcessInterface, PhotoViewAttacher.OnPhotoTapListener, GetTokenShareInterface,
        View.OnLongClickListener {

    private View oView = null;
    private TextView countView = null;

    HackyViewPager viewPager = null;
    MyThreadPoolExecutor myThreadPoolExecutor = null;

    String strPassword = "";
    private String strEncPass = "";

    private MyPagerAdapter myPagerAdapter = null;

    /**
     * Index of the file to open, into the list chosen by category.
     */
    private int position = 0;
    private ArrayList<FileInfo> filenameList = null;
    /**
     * Snapshot of filenameList taken when the pager is set up.
     */
    private ArrayList<FileInfo> filenameList_copy = null;
    private SharedPreferences settings = null;
    private LinkedBlockingQueue<Runnable> myLinkedBlockingQueue = null;
    String strUsername = "";

    String strServerName = "";
    public FileInfo selectedFile = null;
    public OtherFileInfo selectedOtherFile = null;
    private String category = null;

    private OnImageSelectedListener1 oImageSelectedListener1 = null;
    private SetHideFragment oSetHideFragment = null;
    private LaunchThumbnailFragment oLaunchThumbnailFragment = null;
    private UpdateListView oUpdateListView = null;

    private View bottomBar = null;
    View topBar = null;

    private Context mContext;

    private ImageView Delete_button = null;
    private ImageView Share_button = null;
    private ImageView Save_button = null;
    private ImageView Export_button = null;
    private ImageView Thumbnail_button = null;
    private ImageView Offline_button = null;
    private ImageView Open_button = null;
    private ImageButton hidefragmentButton = null;
    public TextView textFileName = null;
    private boolean isDualPane = false;

    /* Landscape Flow Interfaces */
    private LauncBrandingFragment launchBrandingFrag = null;
    private UpdateListAdapterInterface updatelistInterface = null;

    private String strSelectedDrivePath = "";

    private TextView filelmd_textView = null;
    private ImageView fileicon_imageview = null;
    private ProgressBar progressBar = null;

    private FragmentActivity oActivity = null;

    public String strFileName = "";
    public String strFileLMD = "";
    /**
     * Sync flag for the current file, as the string "1" or "0", passed along to the file-table and
     * offline-table lookups.
     */
    public String strIsfromsync = "0";

    /**
     * When set, a search is treated as coming from sync, whatever each file's own flag says.
     */
    private boolean isfromSyncSearch;

    /**
     * Implemented by the host activity; the cast happens in onAttach.
     */
    public interface UpdateListAdapterInterface {
        void updateListAdapter();
    }

    public interface LaunchThumbnailFragment {
        void launchThumbnailFragment(String oFileName);
    }

    public interface UpdateListView {
        void updateListview(String oFileName);
    }

    public interface LauncBrandingFragment {
        /**
         * Called when the starting position is outside the file list, so the activity can take the
         * pager down.
         */
        void removePager();
    }

    public interface OnImageSelectedListener1 {
        void onImageSelected(Integer imagePostition, String imgViewAltText, String filePath, String lastModified,
                String isSync);
    }

    public interface SetHideFragment {
        boolean hideFragment();
    }

    /* Initialise View for Pager. */
    public void setUpViewsForPager() {
        // category must be non-null. The first four values match ignoring case. "offline" and
        // "sharelist" match as case-sensitive prefixes, so any value starting with them loads
        // those lists.
        if (category.equalsIgnoreCase("search"))
            filenameList = ArrayListContainer.getSearchFilesWithThumb();

        else if (category.equalsIgnoreCase("gallery"))
            filenameList = ArrayListContainer.getGalleryFilesWithThumb();
        else if (category.equalsIgnoreCase("sync"))
            filenameList = ArrayListContainer.getSyncFilesWithThumb();
        else if (category.equalsIgnoreCase("shortcut"))
            filenameList = ArrayListContainer.getFavFilesWithThumb();
        else if (category.startsWith("offline"))
            filenameList = ArrayListContainer.getOfflineFilesWithThumb();
        else if (category.startsWith("sharelist"))
            filenameList = ArrayListContainer.getShareFilesWithThumb();

        // Shallow copy: the list order is held apart from the shared container list, but the
        // FileInfo objects stay shared.
        filenameList_copy = (ArrayList<FileInfo>) filenameList.clone();

        // The sync flag is "1" for the sync category and for a search opened from sync. Otherwise
        // it is read from the file at the current position, so position must index filenameList
        // here.
        if (category.equalsIgnoreCase("sync"))
            strIsfromsync = "1";
        else if (category.equalsIgnoreCase("search")) {
            if (isfromSyncSearch)
                strIsfromsync = "1";
            else
                strIsfromsync = filenameList.get(position).is_fromSync;
        }

        else
            strIsfromsync = filenameList.get(position).is_fromSync;

        strUsername = settings.getString("username", "");
        strPassword = settings.getString("password", "");
        strEncPass = settings.getString("encpassword", "");

        // Decryption is attempted only when a stored value exists; an empty preference is left as
        // is.
        if (null != strEncPass && !strEncPass.equalsIgnoreCase("")) {
            strEncPass = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPass);
        }

        strServerName = settings.getString("servername", "");

        topBar = oView.findViewById(R.id.topbar);

        bottomBar = oView.findViewById(R.id.id_footer);
        startBtmTimer();

        countView = (TextView) oView.findViewById(R.id.id_count_pager);
        textFileName = (TextView) oView.findViewById(R.id.id_pager_image_name);
        viewPager = (HackyViewPager) oView.findViewById(R.id.viewPager);
        hidefragmentButton = (ImageButton) oView.findViewById(R.id.id_hide_fragment);
        Delete_button = (ImageView) oView.findViewById(R.id.id_delete);
        Save_button = (ImageView) oView.findViewById(R.id.id_save);

        Share_button = (ImageView) oView.findViewById(R.id.id_share);
        Export_button = (ImageView) oView.findViewById(R.id.id_export);
        Open_button = (ImageView) oView.findViewById(R.id.id_open);
        Thumbnail_button = (ImageView) oView.findViewById(R.id.id_thumbnail);
        Offline_button = (ImageView) oView.findViewById(R.id.id_offline_icon);

        SharedPreferences oPreferences = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

        String strConfigType = oPreferences.getString("configtype", "");

        // A "private" config type hides sharing in this view.
        if (strConfigType.equalsIgnoreCase("private")) {
            Share_button.setVisibility(View.GONE);
        }

        // The hide-fragment button is shown only in dual-pane layouts.
        if (isDualPane)
            hidefragmentButton.setVisibility(View.VISIBLE);
        else
            hidefragmentButton.setVisibility(View.GONE);

        Delete_button.setOnClickListener(this);
        Save_button.setOnClickListener(this);
        Share_button.setOnClickListener(this);
        Export_button.setOnClickListener(this);
        Open_button.setOnClickListener(this);
        Thumbnail_button.setOnClickListener(this);

        hidefragmentButton.setOnClickListener(this);
        Offline_button.setOnClickListener(this);

        Delete_button.setOnLongClickListener(this);
        Save_button.setOnLongClickListener(this);
        Share_button.setOnLongClickListener(this);
        Export_button.setOnLongClickListener(this);
        Open_button.setOnLongClickListener(this);
        Thumbnail_button.setOnLongClickListener(this);
        hidefragmentButton.setOnLongClickListener(this);
        Offline_button.setOnLongClickListener(this);

        // Only "sharelist" as a whole word (any case) hides these buttons. The list lookup above
        // accepts any value that starts with it. Save and the hide button stay visible.
        if (category.equalsIgnoreCase("sharelist")) {
            Delete_button.setVisibility(View.GONE);
            Share_button.setVisibility(View.GONE);
            Export_button.setVisibility(View.GONE);
            Open_button.setVisibility(View.GONE);
            Thumbnail_button.setVisibility(View.GONE);
            Offline_button.setVisibility(View.GONE);
        }

        if (category.equalsIgnoreCase("gallery") || category.equalsIgnoreCase("sync")) {
            String strCurrentFileStar = Utility.getStarredValFromFileTable(strFileName, strSelectedDrivePath,
                    getActivity().getApplicationContext(), strIsfromsync);
            if (strCurrentFileStar.equalsIgnoreCase("0")) {
                hidefragmentButton = (ImageButton) oView.findViewById(R.id.id_hide_fragment);
                Delete_button = (ImageView) oView.findViewById(R.id.id_delete);
                Save_button = (ImageView) oView.findViewById(R.id.id_save);

                Share_button = (ImageView) oView.findViewById(R.id.id_share);
                Export_button = (ImageView) oView.findViewById(R.id.id_export);
                Open_button = (ImageView) oView.findViewById(R.id.id_open);
                Thumbnail_button = (ImageView) oView.findViewById(R.id.id_thumbnail);
                Offline_button = (ImageView) oView.findViewById(R.id.id_offline_icon);

            }

            // The offline icon is drawn filled unless the offline table returns "0" for this file,
            // path and sync flag.
            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    filenameList.get(position).filename, filenameList.get(position).filepath, strIsfromsync);

            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }
        } else if (category.startsWith("offline")) {
            String strCurrentFileStar = OfflineUtility.getStarredValFromOfflineTable(
                    getActivity().getApplicationContext(), filenameList.get(position).filename,
                    filenameList.get(position).filepath, strIsfromsync);
            if (strCurrentFileStar.equalsIgnoreCase("0")) {
                Delete_button.setOnClickListener(this);
                Save_button.setOnClickListener(this);
                Share_button.setOnClickListener(this);
                Export_button.setOnClickListener(this);
                Open_button.setOnClickListener(this);
                Thumbnail_button.setOnClickListener(this);
                hidefragmentButton.setOnClickListener(this);
                Offline_button.setOnClickListener(this);
            }

            // Files opened from the offline category are offline by definition, so the filled icon
            // is always used.
            Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
        } else if (category.equalsIgnoreCase("sharelist")) {
            Delete_button.setVisibility(View.GONE);
            Share_button.setVisibility(View.GONE);
            Export_button.setVisibility(View.GONE);
            Open_button.setVisibility(View.GONE);
            Thumbnail_button.setVisibility(View.GONE);
            Offline_button.setVisibility(View.GONE);
        } else if (category.equalsIgnoreCase("search")) {
            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    filenameList.get(position).filename, filenameList.get(position).filepath, strIsfromsync);
            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }
        } else if (category.equalsIgnoreCase("shortcut")) {

            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    filenameList.get(position).filename, filenameList.get(position).filepath, strIsfromsync);
            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }

        }

        // Sync uses its own server address and credentials, replacing the values read earlier in
        // this method. Every other category keeps the general server name.
        if (category.equalsIgnoreCase("sync")) {
            strServerName = settings.getString("idrive_sync_server_address", "");
            strUsername = settings.getString("idrivesync_username", "");
            strPassword = settings.getString("idrivesync_password", "");
        } else {
            strServerName = settings.getString("servername", "");
        }

        // A new queue and executor are made on each call, with five core and five maximum threads
        // and a 100 second keep-alive. The queue has no capacity bound, so submitted work waits
        // rather than being refused.
        myLinkedBlockingQueue = new LinkedBlockingQueue<Runnable>();
        myThreadPoolExecutor = new MyThreadPoolExecutor(5, 5, 100L, TimeUnit.SECONDS, myLinkedBlockingQueue);

        myPagerAdapter = new MyPagerAdapter();
        viewPager.setAdapter(myPagerAdapter);

        // This runs after setAdapter, because the pager has no pages to select before an adapter
        // is set.
        viewPager.setCurrentItem(position);

        // An index outside the list, for example on an empty list, lands in the catch. There the
        // host activity removes the pager instead of showing a count.
        try {
            selectedFile = filenameList.get(position);
            // Shows a one-based count: position 2 in a list of 10 gives "3", then the R.string.of
            // text, then "10".
            countView.setText(((position + 1) + getResources().getString(R.string.of) + filenameList.size()));

            textFileName.setText(selectedFile.filename);
            strFileName = selectedFile.filename;
        } catch (IndexOutOfBoundsException e) {
            launchBrandingFrag.removePager();
        }

        // The listener is registered after setCurrentItem, so selecting the starting page here
        // does not reach this fragment's page-change callback.
        viewPager.setOnPageChangeListener(this);
    }

    /* Initialise views for other file other than image file. */
    public void setUpViewsForOtherFiles() {
        // textFileName now points to this layout's file-name view, not the pager's.
        textFileName = (TextView) oView.findViewById(R.id.filedata);
        filelmd_textView = (TextView) oView.findViewById(R.id.filelmd);
        fileicon_imageview = (ImageView) oView.findViewById(R.id.id_fileIcon);

        progressBar = (ProgressBar) oView.findViewById(R.id.progressBar_otherfiles);

        bottomBar = oView.findViewById(R.id.id_footer);
        Delete_button = (ImageView) oView.findViewById(R.id.id_delete);
        Save_button = (ImageView) oView.findViewById(R.id.id_save);
        Share_button = (ImageView) oView.findViewById(R.id.id_share);
        Export_button = (ImageView) oView.findViewById(R.id.id_export);
        Open_button = (ImageView) oView.findViewById(R.id.id_open);

        Offline_button = (ImageView) oView.findViewById(R.id.id_offline_icon);

        SharedPreferences oPreferences = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

        String strConfigType = oPreferences.getString("configtype", "");

        if (category.startsWith("offline")) {
            // Only the offline category fills selectedOtherFile, taken from the container list at
            // position, so position must index that list.
            this.selectedOtherFile = (OtherFileInfo) ArrayListContainer.getOfflineFilesWithOutThumb().get(position);
        }

        if (category.equalsIgnoreCase("sharelist")) {
            Delete_button.setVisibility(View.GONE);
            Share_button.setVisibility(View.GONE);
            Export_button.setVisibility(View.GONE);
            Open_button.setVisibility(View.GONE);
            Offline_button.setVisibility(View.GONE);
        }

        // A selected offline file's own flag takes precedence over the category rules below.
        if (null != selectedOtherFile)
            strIsfromsync = selectedOtherFile.is_fromSync;
        else if (category.equalsIgnoreCase("sync"))
            strIsfromsync = "1";
        else if (category.equalsIgnoreCase("search")) {
            if (isfromSyncSearch)
                strIsfromsync = "1";
            else
                strIsfromsync = "0";
        } else
            strIsfromsync = "0";
        if (category.equalsIgnoreCase("shortcut")) {

            strIsfromsync = getArguments().getString("isSyncFile");
        }
        // For shortcuts the flag ends up as the value looked up from the file name and drive path,
        // replacing the value read from the arguments just above.
        if (category.equalsIgnoreCase("shortcut")) {
            strIsfromsync = Utility.isSync_Shortcut(oActivity.getApplicationContext(), strFileName,
                    strSelectedDrivePath);
        }

        if (strConfigType.equalsIgnoreCase("private")) {
            Share_button.setVisibility(View.GONE);
        }

        Delete_button.setOnClickListener(this);
        Save_button.setOnClickListener(this);
        Share_button.setOnClickListener(this);
        Export_button.setOnClickListener(this);
        Open_button.setOnClickListener(this);
        fileicon_imageview.setOnClickListener(this);
        Offline_button.setOnClickListener(this);

        Delete_button.setOnLongClickListener(this);
        Save_button.setOnLongClickListener(this);
        Share_button.setOnLongClickListener(this);
        Export_button.setOnLongClickListener(this);
        Open_button.setOnLongClickListener(this);
        fileicon_imageview.setOnLongClickListener(this);
        Offline_button.setOnLongClickListener(this);

        textFileName.setText(strFileName);
        filelmd_textView.setText(strFileLMD);
        // The modified date is set but kept hidden.
        filelmd_textView.setVisibility(View.GONE);
        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        progressBar.setVisibility(View.INVISIBLE);

        if (category.equalsIgnoreCase("gallery") || category.equalsIgnoreCase("sync")) {

            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    strFileName, strSelectedDrivePath, strIsfromsync);
            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }
        } else if (category.startsWith("offline")) {
            Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
        } else if (category.equalsIgnoreCase("search")) {
            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    strFileName, strSelectedDrivePath, strIsfromsync);
            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }
        } else if (category.equalsIgnoreCase("shortcut")) {
            String strOfflinestar = OfflineUtility.getOfflineValFromOfflineTable(getActivity().getApplicationContext(),
                    strFileName, strSelectedDrivePath, strIsfromsync);
            if (strOfflinestar.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button.setImageResource(R.drawable.addtooffline_fill_pager);
            }
        }

        // Takes the text after the last dot as the type: "report.pdf" gives "pdf" and "a.tar.gz"
        // gives "gz". With no dot, lastIndexOf returns -1, so "README" yields the whole name
        // "README".
        String strFileType = strFileName.substring(strFileName.lastIndexOf(".") + 1);
        fileicon_imageview.setImageResource(Utility.getDrawableIDLargeIcon(strFileType));
    }

    /* @param activity reference to parent activity */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        oActivity = (FragmentActivity) activity;
        // The application context is kept, so it can outlive the attached activity.
        mContext = activity.getApplicationContext();

        // The host activity must implement all six callback interfaces. A failed cast is rethrown
        // with a message naming the activity, without the original exception as cause.
        try {
            oImageSelectedListener1 = (OnImageSelectedListener1) activity;
            oSetHideFragment = (SetHideFragment) activity;
            oLaunchThumbnailFragment = (LaunchThumbnailFragment) activity;
            oUpdateListView = (UpdateListView) activity;

            launchBrandingFrag = (LauncBrandingFragment) activity;
            updatelistInterface = (UpdateListAdapterInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement all interface");
        }
    }

}
