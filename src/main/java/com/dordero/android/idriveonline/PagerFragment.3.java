package com.dordero.android.idriveonline;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.RotateInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.offline.OfflineService;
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
import com.dordero.android.idriveonline.util.GetStreamTokenShareTask;
import com.dordero.android.idriveonline.util.GetStreamTokenTask;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.OtherFileInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import permissions.dispatcher.PermissionUtils;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Swipes through the files of one category and keeps the page count, file name and offline button
 * in step with the page shown. The implemented interfaces are callbacks from the tasks, dialogs
 * and views it starts.
 */
public class PagerFragment extends Fragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener, MultipleDeleteInterFace, CommonShareInterface,
        ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface,
        ShareSettingInterface, CheckVersionInterface, GetTokenInterface,
        FileVersionListingFragment.FileVersionClickListener, RotateInterface, ShowSDcardInterface,
        DownloadProcessInterface, PhotoViewAttacher.OnPhotoTapListener, GetTokenShareInterface, View.OnLongClickListener {

    private TextView countView = null;

    private Context mContext;

    private MyPagerAdapter myPagerAdapter = null;

    /**
     * Index into filenameList of the page shown. -1 means a single file with no list, described by
     * strFileName, strSelectedDrivePath and deviceServerID.
     */
    private int position = 0;

    private ArrayList<FileInfo> filenameList = null;
    /**
     * Never changed here, so an entry removed from filenameList in the offline category can still
     * be recorded by its index in this list.
     */
    private ArrayList<FileInfo> filenameList_copy = null;

    public FileInfo selectedFile = null;
    public OtherFileInfo selectedOtherFile = null;

    /**
     * category value is set to which ever image/video selected from thumbnail
     * <ul>
     * <li>Image/VideoList--image/videoList
     * <li>Share-sharelist
     * <li>Search -search
     * <li>Offline -offline
     * <li>recent files - recent
     * <li>Sync-sync
     */
    private String category = null;

    private GetStreamTokenTask getTokenTask;

    private GetStreamTokenShareTask getStreamTokenShareTask;

    private boolean isFromSharedByMe;

    TwitterAuthenticateTask task;

    private OnImageSelectedListener1 oImageSelectedListener1 = null;

    private SetHideFragment oSetHideFragment = null;

    private LaunchThumbnailFragment oLaunchThumbnailFragment = null;

    private UpdateListView oUpdateListView = null;

    private ImageView Offline_button = null;

    private ImageView Open_button = null;

    private ImageButton hidefragmentButton = null;

    public TextView textFileName = null;

    private boolean isDualPane = false;

    private LauncBrandingFragment launchBrandingFrag = null;

    private UpdateListAdapterInterface updatelistInterface = null;

    private String strSelectedDrivePath = "";

    private FragmentActivity oActivity = null;

    /**
     * strIsfromsync is "1" for a file from sync and "0" otherwise. In the offline category it
     * follows the page shown.
     */
    public String strFileName = "", strFilePath = "",
            strIsfromsync = "0";

    public OfflineUtility oOfflineUtility = new OfflineUtility();

    OfflineService mOfflineService;

    private String deviceServerID;

    private String[] storagePermissions;

    private boolean showRationale;

    /**
     * Flips the offline state of the file shown: "0" adds it to offline, "1" removes it. With no
     * connection it only shows a toast. In the offline category the state is always taken as "1",
     * so the file is always removed and its page dropped.
     */
    public void toggleOffline(final View view) {
        if (Utility.isOnline(oActivity)) {

            String temp_strFileName = "";
            String temp_strFilePath = "";
            String offlineValue = "";
            String temp_device_server_id = "";
            int tempPosition = position;
            if (tempPosition == -1) {

                temp_strFileName = strFileName;
                temp_strFilePath = strSelectedDrivePath;
                temp_device_server_id = deviceServerID;
            } else {
                // File details come from the list entry first, then selectedOtherFile, then the
                // single-file fields.
                if (this.filenameList != null) {
                    temp_strFileName = this.filenameList.get(position).filename;
                    temp_strFilePath = this.filenameList.get(position).filepath;
                    temp_device_server_id = this.filenameList.get(position).deviceID;
                } else if (selectedOtherFile != null) {
                    temp_strFileName = this.selectedOtherFile.filename;
                    temp_strFilePath = this.selectedOtherFile.filepath;
                    temp_device_server_id = this.selectedOtherFile.deviceID;
                } else {
                    temp_strFileName = strFileName;
                    temp_strFilePath = strSelectedDrivePath;
                    temp_device_server_id = deviceServerID;
                }
            }
            // Files in the offline category are already offline, so the table lookup is skipped.
            if (this.category.startsWith("offline")) {

                offlineValue = "1";

            } else {
                if (this.filenameList != null) {
                    offlineValue = OfflineUtility
                            .getOfflineValFromOfflineTable(getActivity()
                                    .getApplicationContext(), temp_strFileName, temp_strFilePath, this.filenameList.get(position).is_fromSync);
                } else {
                    offlineValue = OfflineUtility
                            .getOfflineValFromOfflineTable(getActivity()
                                    .getApplicationContext(), temp_strFileName, temp_strFilePath, this.strIsfromsync);

                }

            }

            if (offlineValue.equalsIgnoreCase("0")) {
                // The icon changes to filled before the add is tried, whatever addToOffine
                // returns.
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
                HashMap<String, String> hmap = null;
                // File details come from the table that matches the category. Other categories use
                // the file table with the sync flag.
                if (this.category.equalsIgnoreCase("search")) {
                    hmap = Utility.getFileDetailsFromSearch(temp_strFileName,
                            temp_strFilePath, getActivity()
                                    .getApplicationContext());
                } else if (this.category.equalsIgnoreCase("shortcut")) {
                    hmap = Utility.getFileDetailsFromShortcut(temp_strFileName,
                            temp_strFilePath, getActivity()
                                    .getApplicationContext(), strIsfromsync);

                } else {
                    hmap = Utility.getFileDetails(temp_strFileName,
                            temp_strFilePath, getActivity()
                                    .getApplicationContext(), strIsfromsync);
                }

                String starvalue = Utility.getStarredValFromFileTable(
                        temp_strFileName, temp_strFilePath, getActivity()
                                .getApplicationContext(), strIsfromsync);
                boolean addtoofffine = oOfflineUtility.addToOffine(
                        getActivity().getApplicationContext(), hmap, starvalue,
                        strIsfromsync);

                // The download is queued only when the row was added. Sync files go with an empty
                // device id, other files with their own device id.
                if (addtoofffine) {
                    if (strIsfromsync.equalsIgnoreCase("1")) {
                        mOfflineService.addTasksWithpath(temp_strFilePath, temp_strFileName, true, "");
                    } else {
                        mOfflineService.addTasksWithpath(temp_strFilePath, temp_strFileName, false, temp_device_server_id);
                    }
                }
            } else if (offlineValue.equals("1")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);

                if (this.filenameList != null) {
                    oOfflineUtility.removeFileFromOfflineDownload(
                            getActivity(), temp_strFileName, temp_strFilePath,
                            this.filenameList.get(position).is_fromSync);
                } else {
                    oOfflineUtility.removeFileFromOfflineDownload(
                            getActivity(), temp_strFileName, temp_strFilePath,
                            strIsfromsync);

                }
                // Cancels the offline download notification once no files are left pending.
                if (OfflineUtility.getTotalFilesForDownload(getActivity()) <= 0) {

                    Utility.cancelNotificationswithId(getActivity(), 92345679);
                }

            }

            /**
             * updating the LaunchFragment
             */

            if (isDualPane && !this.category.startsWith("offline")) {
                updatelistInterface.updateListAdapter();

                if (position != -1 && (this.myPagerAdapter != null)) {
                    this.myPagerAdapter.notifyDataSetChanged();
                }
            }

            // The file is no longer offline, so its page leaves the offline list.
            if (this.category.startsWith("offline") && position != -1) {
                int totalImages = 0;
                int currentImagePosition = 0;
                if (this.filenameList == null) {

                    // Without filenameList the file comes from the shared list of offline files
                    // without thumbnails. Size and index are read before the removal.
                    totalImages = ArrayListContainer.getOfflineFilesWithOutThumb()
                            .size();
                    currentImagePosition = ArrayListContainer.getOfflineFilesWithOutThumb()
                            .indexOf(selectedOtherFile);

                    ArrayListContainer.getOfflineFilesWithOutThumb().remove(
                            selectedOtherFile);

                } else {
                    totalImages = this.filenameList.size();
                    currentImagePosition = this.filenameList
                            .indexOf(selectedFile);

                    // The index is read from filenameList_copy before the removal and recorded in
                    // the offline removed indexes.
                    int index = filenameList_copy.indexOf(selectedFile);

                    this.filenameList.remove(selectedFile);

                    ArrayListContainer.getOfflineRemovedIndexes().add(index);
                    this.myPagerAdapter.notifyDataSetChanged();
                }

                if (this.filenameList != null) {

                    // When the last page is gone, dual pane drops the pager and single pane closes
                    // the activity.
                    if (this.filenameList.size() < 1) {

                        if (isDualPane) {
                            oUpdateListView.updateListview("");
                            launchBrandingFrag.removePager();
                        } else {
                            getActivity().finish();
                        }

                    } else {

                        oUpdateListView.updateListview("");

                        // If the last page was removed, the one before it is shown. With 5 files,
                        // removing index 4 shows index 3, since only indexes 0 to 3 remain.
                        // Otherwise the same index now holds the next file: removing index 2 shows
                        // the file that was at 3.
                        if (currentImagePosition == (totalImages - 1)) {
                            int newPosition = (totalImages - 2);
                            onPageSelected(newPosition);
                        } else {
                            onPageSelected(currentImagePosition);
                        }
                    }

                } else {

                    oUpdateListView.updateListview("");

                    if (isDualPane) {
                        launchBrandingFrag.removePager();
                    } else {
                        oActivity.finish();
                    }
                }

            } else if (this.category.startsWith("offline")) {
                oUpdateListView.updateListview("");
                if (isDualPane) {
                    launchBrandingFrag.removePager();
                } else {
                    oActivity.finish();
                }
            }

        } else {
            Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs when the user swipes, and from toggleOffline after a removal. It sets the offline icon
     * for the category, then moves selectedFile, position and the labels to the new page.
     */
    @Override
    public void onPageSelected(final int position) {


        // In gallery and sync, "0" shows the outline icon and any other value shows the filled
        // icon.
        if (this.category.equalsIgnoreCase("gallery") || this.category.equalsIgnoreCase("sync")) {

            String offlinestarvalue = OfflineUtility
                    .getOfflineValFromOfflineTable(getActivity()
                                    .getApplicationContext(),
                            this.filenameList.get(position).filename,
                            this.filenameList.get(position).filepath, this.filenameList.get(this.position).is_fromSync);
            if (offlinestarvalue.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
            }
        }

        // In the offline category the icon is always filled. strIsfromsync takes the page's value,
        // which later offline actions use.
        if (this.category.startsWith("offline")) {

            String offlinestarvalue = OfflineUtility
                    .getStarredValFromOfflineTable(getActivity()
                                    .getApplicationContext(),
                            this.filenameList.get(position).filename,
                            this.filenameList.get(position).filepath, this.filenameList.get(position).is_fromSync);
            if (offlinestarvalue.equalsIgnoreCase("0")) {
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
            } else {
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
            }

            strIsfromsync = this.filenameList.get(position).is_fromSync;

        } else if (this.category.equalsIgnoreCase("search")) {

            String offlinestarvalue = OfflineUtility
                    .getOfflineValFromOfflineTable(getActivity()
                                    .getApplicationContext(),
                            this.filenameList.get(position).filename,
                            this.filenameList.get(position).filepath, this.filenameList.get(this.position).is_fromSync);

            if (offlinestarvalue.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
            }

        } else if (this.category.equalsIgnoreCase("shortcut")) {

            String offlinestarvalue = OfflineUtility
                    .getOfflineValFromOfflineTable(getActivity()
                                    .getApplicationContext(),
                            this.filenameList.get(position).filename,
                            this.filenameList.get(position).filepath, filenameList.get(this.position).is_fromSync);
            if (offlinestarvalue.equalsIgnoreCase("0")) {
                Offline_button.setImageResource(R.drawable.addtooffline_pager);
            } else {
                Offline_button
                        .setImageResource(R.drawable.addtooffline_fill_pager);
            }
        }
        myPagerAdapter.notifyDataSetChanged();

        // An exception here, such as an index outside filenameList, is only printed. The labels
        // and position then stay as they were.
        try {

            selectedFile = this.filenameList.get(position);
            // Set only after the get above succeeds, so a bad index leaves position unchanged.
            this.position = position;

            // The count is one-based: index 0 of 12 files shows "1", the of-string, then "12".
            countView.setText((this.position + 1) + getResources().getString(R.string.of) + this.filenameList.size());
            textFileName.setText(selectedFile.filename);

            String strFilePath = "";

            // The path is made to end with "/" so that path plus name is a full path.
            if (this.filenameList.get(this.position).filepath.endsWith("/")) {
                strFilePath = this.filenameList.get(this.position).filepath;
            } else {
                strFilePath = this.filenameList.get(this.position).filepath + "/";
            }

            // The other pane is told only in dual pane and never on SDK 13.
            if (Build.VERSION.SDK_INT != 13 && isDualPane) {
                oImageSelectedListener1.onImageSelected(this.position, strFilePath, this.filenameList.get(this.position).filename, this.filenameList.get(this.position).fileID,
                        strFilePath + this.filenameList.get(this.position).filename);
            }

            Utility.getMimeTypeFromExtension(this.filenameList.get(this.position).filename);

            Open_button.setVisibility(View.GONE);

            zoomOutCurrentView();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles every button of the pager by view id. Most actions need a connection and show the
     * no-internet toast without one.
     */
    @Override
    public void onClick(View view) {
        // Reads the stored never-ask-again flag, keeping the current value when it is unset.
        showRationale = oActivity.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE)
                .getBoolean("isNeverAskAgain", showRationale);
        switch (view.getId()) {
            case R.id.id_delete:
                try {
                    delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_export:
                try {
                    // Export always goes through PagerFragmentPermissionsDispatcher, which checks
                    // the storage permissions before export runs.
                    if (!PermissionUtils.hasSelfPermissions(
                            oActivity, storagePermissions)) {
                        if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity,
                                storagePermissions)) {
                            PagerFragmentPermissionsDispatcher.exportWithCheck(this);
                        } else {
                            PagerFragmentPermissionsDispatcher.exportWithCheck(this);
                        }

                    } else {
                        PagerFragmentPermissionsDispatcher.exportWithCheck(this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_fileIcon: {
                // audio files, and any online file shown in the pager, are streamed
                if (Utility.getMimeTypeFromExtension(strFileName).indexOf("audio") != -1
                        || (!this.category.startsWith("offline") && position != -1)) {
                    // Offline audio plays from the local copy. If that copy is missing or
                    // unreadable, the download message is shown.
                    if (this.category.startsWith("offline")) {
                        File file = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(),
                                strSelectedDrivePath, strFileName, strIsfromsync);
                        if (file != null && file.exists() && file.canRead()) {
                            openAudioVideoFile(file.getAbsolutePath(), strFileName);
                        } else {
                            Toast.makeText(oActivity, R.string.OFFLINE_DOWNLOAD_MSG, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    if (Utility.isOnline(oActivity)) {
                        Streaming();
                    } else {
                        Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                // Offline files that are not audio open with the version stored in the offline
                // table and no last modified date.
                if (this.category.startsWith("offline")) {
                    String fileVersion = OfflineUtility.getFileVersion(getActivity(), strFileName,
                            strSelectedDrivePath, selectedOtherFile.is_fromSync);
                    openFile(strFileName, strFilePath, strSelectedDrivePath, fileVersion, "");
                    break;
                }
                String fileVersion;
                String fileLMD;
                // Version and last modified date come from the table that matches the category.
                // The default tables also take the sync flag.
                if (this.category.equalsIgnoreCase("search")) {
                    fileVersion = Utility.getFileVersionFromSearchTable(getActivity(), strFileName,
                            strSelectedDrivePath);
                    fileLMD = Utility.getFileLMDFromSearchTable(getActivity(), strFileName,
                            strSelectedDrivePath);
                } else if (this.category.equalsIgnoreCase("shortcut")) {
                    fileVersion = Utility.getFileVersionFromShortcutTable(getActivity(), strFileName,
                            strSelectedDrivePath, strIsfromsync);
                    fileLMD = Utility.getFileLMDFromShortcutTable(getActivity(), strFileName,
                            strSelectedDrivePath, strIsfromsync);
                } else if (this.category.equalsIgnoreCase("sharelist")) {
                    fileVersion = Utility.getFileVersionFromSharelistTable(getActivity(),
                            strFileName, strSelectedDrivePath);
                    fileLMD = Utility.getFileLMDFromSharelistTable(getActivity(), strFileName,
                            strSelectedDrivePath);
                } else {
                    if (strIsfromsync.equalsIgnoreCase("1")) {
                        fileVersion = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, true);
                    } else {
                        fileVersion = Utility.getFileVersion(getActivity(), strFileName, strSelectedDrivePath, false);
                    }
                    fileLMD = Utility.getFileLMD(getActivity(), strFileName, strSelectedDrivePath,
                            strIsfromsync);
                }
                // convert the last modified date to milliseconds
                if (fileLMD != null && !fileLMD.equals("") && !fileLMD.equals("0")) {
                    // The English locale makes the parse independent of the device locale. On a
                    // parse failure the original string is kept. Null, empty and "0" dates are
                    // passed on unchanged.
                    Locale locale = new Locale("en");
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss", locale);
                    try {
                        fileLMD = Long.toString(format.parse(fileLMD).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (Utility.isOnline(oActivity)) {
                    try {
                        // A version other than "0" or "1" shows the version dialog. Share-list
                        // files skip the dialog and open with no version.
                        if (!fileVersion.equals("1") && !fileVersion.equals("0")) {
                            if (this.category.equalsIgnoreCase("sharelist")) {
                                openFile(strFileName, strFilePath, strSelectedDrivePath, "", fileLMD);
                            } else {
                                showVersionDialog(strFileName, strFilePath, strSelectedDrivePath, fileLMD);
                            }
                        } else {
                            openFile(strFileName, strFilePath, strSelectedDrivePath, fileVersion, fileLMD);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.id_hide_fragment:
                if (Utility.isOnline(oActivity)) {
                    // The arrow image follows the value hideFragment returns.
                    if (oSetHideFragment.hideFragment()) {
                        hidefragmentButton.setImageResource(R.drawable.tap_btn_right_arrow);
                    } else {
                        hidefragmentButton.setImageResource(R.drawable.tap_btn_left_arrow);
                    }
                } else {
                    Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.id_offline_icon:
                try {
                    toggleOffline(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_open:
                try {
                    open();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_save:
                try {
                    // Share-list files not shared by the user go through the permissions
                    // dispatcher before the save dialog. Files shared by the user, and all other
                    // categories, save directly.
                    if (this.category.equalsIgnoreCase("sharelist")) {
                        if (isFromSharedByMe) {
                            callSave();
                        } else if (!PermissionUtils.hasSelfPermissions(oActivity, storagePermissions)) {
                            if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity,
                                    storagePermissions)) {
                                PagerFragmentPermissionsDispatcher.callShowDialogWithCheck(this);
                            } else {
                                PagerFragmentPermissionsDispatcher.callShowDialogWithCheck(this);
                            }
                        } else {
                            PagerFragmentPermissionsDispatcher.callShowDialogWithCheck(this);
                        }
                    } else {
                        callSave();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_share:
                if (Utility.isOnline(oActivity)) {
                    try {
                        showShareDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.id_thumbnail:
                try {
                    if (Utility.isOnline(oActivity)) {
                        oLaunchThumbnailFragment.launchThumbnailFragment(this.category);
                    } else {
                        Toast.makeText(oActivity, Utility.getNoInternetErrorMessage(mContext), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Acts only on files that get a video thumbnail. Offline files play from the local
            // copy. A readable downloaded copy opens directly. Otherwise a stream token is
            // requested for the full path.
            case R.id.vdoIcon:
                if (Utility.willThumbFormForVideo(this.filenameList.get(position).filename)) {
                    if (this.category.startsWith("offline")) {
                        File file = oOfflineUtility.doesFileExist(getActivity().getApplicationContext(),
                                this.filenameList.get(position).filepath, this.filenameList.get(position).filename,
                                this.filenameList.get(position).is_fromSync);
                        if (file != null && file.exists() && file.canRead()) {
                            openAudioVideoFile(file.getAbsolutePath(), this.filenameList.get(position).filename);
                        } else {
                            Toast.makeText(oActivity, R.string.OFFLINE_DOWNLOAD_MSG, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    File file = Utility.doesFileExist(getActivity().getApplicationContext(), strSelectedDrivePath,
                            this.filenameList.get(position).filename);
                    if (file != null && file.exists() && file.canRead()) {
                        openFile(this.filenameList.get(position).filename, this.filenameList.get(position).filepath,
                                strSelectedDrivePath, "", "");
                        break;
                    }
                    if (this.category != null && this.category.equalsIgnoreCase("sharelist")) {
                        // The task is kept in getStreamTokenShareTask and runs for a share-list
                        // video. Its path is built from strSelectedDrivePath and strFileName,
                        // joined with exactly one "/".
                        GetStreamTokenShareTask shareTask = getStreamTokenShareTask = new GetStreamTokenShareTask(
                                getActivity().getApplicationContext(), this, isFromSharedByMe,
                                this.filenameList.get(position).deviceID);
                        String sharePath;
                        if (strSelectedDrivePath.endsWith("/")) {
                            sharePath = strSelectedDrivePath + strFileName;
                        } else {
                            sharePath = strSelectedDrivePath + "/" + strFileName;
                        }
                        // Arguments are the full path, the media type "video" and "y".
                        shareTask.execute(new String[]{sharePath, "video", "y"});
                        break;
                    }
                    String videoPath;
                    // The path is joined with exactly one "/", so "a/" and "a" both give "a/name".
                    if (this.filenameList.get(position).filepath.endsWith("/")) {
                        videoPath = this.filenameList.get(position).filepath + this.filenameList.get(position).filename;
                    } else {
                        videoPath = this.filenameList.get(position).filepath + "/" + this.filenameList.get(position).filename;
                    }
                    getTokenTask = new GetStreamTokenTask(getActivity().getApplicationContext(), this,
                            this.filenameList.get(position).is_fromSync, this.filenameList.get(position).deviceID);
                    getTokenTask.execute(new String[]{videoPath, "video", "y"});
                }
                break;
            default:
                break;
        }
    }

}
