package com.dordero.android.idriveonline;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.RotateInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.interfaces.TargetFragmentInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.OtherFileInfo;
import com.dordero.android.idriveonline.util.SendNotificationTask;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.Locale;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PagerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener, MultipleDeleteInterFace,
        CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface, ShareSettingInterface,
        CheckVersionInterface, GetTokenInterface, FileVersionListingFragment.FileVersionClickListener,
        RotateInterface, ShowSDcardInterface, DownloadProcessInterface, PhotoViewAttacher.OnPhotoTapListener,
        GetTokenShareInterface, View.OnLongClickListener {

    private MyPagerAdapter myPagerAdapter = null;
    /**
     * -1 marks a delete of strFilePath instead of the pager item at this index.
     */
    private int position = 0;
    private ArrayList<FileInfo> filenameList = null;
    /**
     * Used only to record where the deleted item sat in the copied list.
     */
    private ArrayList<FileInfo> filenameList_copy = null;
    public FileInfo selectedFile = null;
    public OtherFileInfo selectedOtherFile = null;
    private String category = null;
    private UpdateListView oUpdateListView = null;
    private boolean isDualPane = false;
    private LauncBrandingFragment launchBrandingFrag = null;
    private Context mContext;
    private MultipleDeleteTask omultipleDeleteTask = null;
    private FragmentActivity oActivity = null;
    public String strFilePath = "";
    /**
     * "0" or "1". "1" selects the sync quota flag and skips timeline cleanup after a delete.
     */
    public String strIsfromsync = "0";
    private String deviceServerID;

    /**
     * All dialogs are shown under the tag "dialog", so removeDialog can dismiss whichever one is
     * open. A fragment tagged with the dialog number is detached first. Exceptions are printed and
     * no dialog is shown.
     */
    void showDialog(int dialog) {
        try {
            FragmentTransaction ft = oActivity.getSupportFragmentManager()
                    .beginTransaction();
            Fragment prev = oActivity.getSupportFragmentManager()
                    .findFragmentByTag(String.valueOf(dialog));
            if (prev != null)
                ft.detach(prev);
            // Kept in a field so the current dialog instance stays reachable after show().
            newFragment = new MyDialogFragment(this, dialog);
            newFragment.show(ft, "dialog");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private MyDialogFragment newFragment = null;

    /**
     * Dismisses whatever is showing under "dialog". Any failure is ignored.
     */
    public void removeDialog() {
        try {
            DialogFragment prev = (DialogFragment) oActivity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                prev.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes only the current file. deleteCount is fixed at 1, so the task gets a one-element
     * array. The path is joined without a doubled slash: "/docs" or "/docs/" with "a.txt" both
     * give "/docs/a.txt".
     */
    void multipleDelete() {
        try {
            FileInfo objstat = null;
            int deleteCount = 1;
            String iDriveFilePath = null;
            if (position == -1) {
                iDriveFilePath = strFilePath;
            } else {
                if (filenameList != null) {
                    objstat = filenameList.get(position);
                    if (objstat.filepath.endsWith("/")) {
                        iDriveFilePath = objstat.filepath + objstat.filename;
                    } else {
                        iDriveFilePath = objstat.filepath + "/" + objstat.filename;
                    }
                } else {

                    if (selectedOtherFile.filepath.endsWith("/")) {
                        iDriveFilePath = selectedOtherFile.filepath + selectedOtherFile.filename;
                    } else {
                        iDriveFilePath = selectedOtherFile.filepath + "/" + selectedOtherFile.filename;

                    }

                }
            }
            String trimmedIdrivePaths[] = new String[deleteCount];
            for (int i = 0; i < trimmedIdrivePaths.length; i++) {
                trimmedIdrivePaths[i] = iDriveFilePath;
            }

            // The progress dialog is shown before the task starts. It is dismissed by removeDialog
            // in onTaskMultipleDeleteCompleted.
            showDialog(4);

            // Offline files carry their own sync flag and device id, so these come from the
            // selected item rather than from strIsfromsync and deviceServerID.
            if (category.startsWith("offline")) {
                /** Delete offline files from server and offline folder **/
                if (filenameList != null) {
                    omultipleDeleteTask = new MultipleDeleteTask(
                            getActivity().getApplicationContext(), this,
                            objstat.is_fromSync, objstat.deviceID);

                } else {
                    omultipleDeleteTask = new MultipleDeleteTask(
                            getActivity().getApplicationContext(), this,
                            selectedOtherFile.is_fromSync, selectedOtherFile.deviceID);
                }

            } else if (deviceServerID != null) {
                // A non-empty deviceServerID always wins. When it is empty or null, the selected
                // file's deviceID is used. objstat is null when position is -1 or filenameList is
                // null, so in those cases the field value is passed as it is.
                if (!deviceServerID.isEmpty()) {
                    omultipleDeleteTask = new MultipleDeleteTask(getActivity()
                            .getApplicationContext(), this, strIsfromsync,
                            deviceServerID);
                } else {
                    omultipleDeleteTask = new MultipleDeleteTask(getActivity()
                            .getApplicationContext(), this, strIsfromsync,
                            (objstat != null) ? objstat.deviceID : deviceServerID);
                }
            } else {
                omultipleDeleteTask = new MultipleDeleteTask(getActivity()
                        .getApplicationContext(), this, strIsfromsync,
                        (objstat != null) ? objstat.deviceID : deviceServerID);

            }
            // From API 14 the task runs on the thread-pool executor; lower levels use plain
            // execute().
            if (Build.VERSION.SDK_INT >= 14)
                omultipleDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trimmedIdrivePaths);
            else
                omultipleDeleteTask.execute(trimmedIdrivePaths);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    TwitterAuthenticateTask task;

    /**
     * A stored "user_token" means sharing can start at once. Otherwise the host activity, which
     * must implement TargetFragmentInterface, records this class name so the auth callback comes
     * back here. Dialog 13 stays up while the task runs.
     */
    void authenticateWithTwitter() {

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);

        if (pref.contains("user_token")) {
            launchShareTask("", "");
        } else {
            ((TargetFragmentInterface) getActivity()).setFragmentToCall(getClass().getName());
            showDialog(13);
            task = new TwitterAuthenticateTask(this.getActivity(), this);
            if (Build.VERSION.SDK_INT >= 14)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();

        }
    }

    /**
     * Called when the delete task ends. It cleans local tables, download lists and pager state for
     * every deleted path, then reports the outcome.
     */
    @Override
    public void onTaskMultipleDeleteCompleted(String category,
                                              ArrayList<String> filestobedeleted, String deviceIdByServer,
                                              boolean isfromSync) {
        try {
            // Position -1 means the path came from strFilePath, not from a pager item. After
            // success this branch always closes the pager, or the activity in single pane.
            if (position == -1) {
                removeDialog();
                String result = omultipleDeleteTask.getResult();
                // Only the exact result "SUCCESS", in any case, counts as a completed delete.
                // Every other value goes to the message chain below.
                if (result.equalsIgnoreCase("SUCCESS")) {
                    if (this.category.equalsIgnoreCase("sync")) {
                        new SendNotificationTask(mContext).execute("", "1004");
                    }

                    // Offline deletes skip the folder-details refresh.
                    if (!this.category.startsWith("offline")) {
                        FolderDetailsTask omakeDatabaseTask = new FolderDetailsTask(
                                mContext);
                        if (Build.VERSION.SDK_INT >= 14)
                            omakeDatabaseTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            omakeDatabaseTask.execute();
                    }
                    // Each path is split at its last slash. "/docs/a.txt" gives filepath "/docs"
                    // and filename "a.txt". "/a.txt" gives an empty filepath, which becomes "/" so
                    // the local tables are queried with the root folder.
                    for (String s : filestobedeleted) {
                        int indexPos = s.lastIndexOf("/");
                        String filename = s.substring(indexPos + 1);
                        String filepath = s.substring(0, indexPos);
                        if (filepath.equalsIgnoreCase(""))
                            filepath = "/";
                        if (this.category.equalsIgnoreCase("search")) {
                            Utility.deleteSearchDataForDelete(getActivity()
                                    .getApplicationContext(), filepath, filename);
                        }
                        // Timeline rows are removed only for non-sync deletes ("0"). On a dedup
                        // server the match is narrowed to the device id reported by the task,
                        // because the same sourcepath can exist for several devices.
                        // sqlEscapeString quotes both values.
                        if (strIsfromsync.equals("0")) {
                            String wherequery = "sourcepath"
                                    + " = "
                                    + DatabaseUtils.sqlEscapeString(s);
                            if (Utility.isDedubServer(getActivity()).equalsIgnoreCase("yes")) {
                                wherequery = wherequery + " AND " + "device_id_byserver" + "="
                                        + DatabaseUtils.sqlEscapeString(deviceIdByServer);
                            }

                            getActivity()
                                    .getContentResolver()
                                    .delete(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                                            wherequery, null);
                        }
                        Utility.deleteFileDataForDelete(getActivity()
                                .getApplicationContext(), filepath, filename, strIsfromsync);

                        Utility.deleteFileDataForFav(filepath, filename, getActivity()
                                .getApplicationContext(), strIsfromsync);
                        OfflineUtility.deleteFileDataForOffline(getActivity().getApplicationContext(), filepath, filename, strIsfromsync);
                        // The host may be any of three activity types. Only the matching one drops
                        // the path from its download list. A failure here is caught so the loop
                        // goes on to the next path.
                        try {
                            if (FileListActivity.class.isInstance(getActivity())) {
                                ((FileListActivity) getActivity())
                                        .removeFileFromDownloadList(s);
                            }
                            if (SearchListActivity.class
                                    .isInstance(getActivity())) {
                                ((SearchListActivity) getActivity())
                                        .removeFileFromDownloadList(s);
                            }
                            if (ShortcutActivity.class
                                    .isInstance(getActivity())) {
                                ((ShortcutActivity) getActivity())
                                        .removeFileFromDownloadList(s);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // After a successful delete the quota-full flag for the matching store is set
                    // to "false": the sync flag when strIsfromsync is "1", otherwise the normal
                    // one. Because the default is "true", a missing key is also written as
                    // "false".
                    SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
                    SharedPreferences.Editor editor = pref.edit();
                    if (strIsfromsync.equals("1")) {
                        if (pref.getString("issyncquotafull", "true")
                                .equalsIgnoreCase("true")) {
                            editor.putString("issyncquotafull", "false");
                        }
                    } else {
                        if (pref.getString("isquotafull", "true")
                                .equalsIgnoreCase("true")) {
                            editor.putString("isquotafull", "false");
                        }
                    }
                    editor.apply();

                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.SUCCESS_DELETE_ITEM_SINGLE,
                            Toast.LENGTH_SHORT).show();

                    oUpdateListView.updateListview("");

                    if (isDualPane) {
                        launchBrandingFrag.removePager();

                    } else {
                        getActivity().finish();
                    }
                } else {
                    // Order matters here. An empty result shows the generic delete error.
                    // Credential, cancelled, blocked, not-configured and authentication-failed
                    // results wipe all local data through deleteAlldata before the message is
                    // shown. A result containing "INVALID SERVER ADDRESS" shows nothing.
                    if (result.equals("")) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
                    } else if (result.toLowerCase(Locale.getDefault()).indexOf(
                            "invalid username or password") != -1
                            || result.equalsIgnoreCase("INVALID PASSWORD")) {
                        Utility.deleteAlldata(getActivity().getApplicationContext());
                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                    } else if (result
                            .equalsIgnoreCase("you are trying to access a canceled account.")) {
                        Utility.deleteAlldata(getActivity().getApplicationContext());
                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                R.string.try_to_access_cancelled_account));

                    } else if (result != null) {

                        int pos = result.indexOf("ACCOUNT IS BLOCKED");
                        if (pos != -1) {

                            Utility.deleteAlldata(getActivity().getApplicationContext());
                            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                    R.string.account_blocked));
                        } else {
                            int loc = result.indexOf("INVALID SERVER ADDRESS");
                            if (loc == -1) {
                                int s = result.indexOf("ACCOUNT NOT YET CONFIGURED");
                                if (s != -1) {
                                    Utility.deleteAlldata(getActivity().getApplicationContext());
                                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(
                                            R.string.accountnotyetconfigured));

                                } else {
                                    if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                                        Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(
                                                R.string.ERROR_ACCOUNT_MAINTENANCE));
                                    } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                                R.string.server_error_connection_msg));
                                    } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                                        Utility.deleteAlldata(getActivity().getApplicationContext());
                                        Utility.showToast(getActivity().getApplicationContext(),  getActivity().getResources().getString(
                                                R.string.MSG_AUTHEHTICATION_FAILED));
                                    } else if (!result.equalsIgnoreCase("")) {
                                        Toast.makeText(
                                                getActivity().getApplicationContext(), result,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Pager-position path. currentPos and lmt are read before the removal so the next
                // page can be picked. indexRemove comes from filenameList_copy, so the index kept
                // in ArrayListContainer.getdeletedIndexes() refers to that copy's order, not to
                // the shrinking filenameList.
                int currentPos = 0;
                int lmt = 0;

                if (filenameList != null) {
                    lmt = filenameList.size();
                    currentPos = filenameList.indexOf(selectedFile);
                    // Only an item found in the list is removed; the captured indexes are -1 if it
                    // is missing.
                    int indexRemove = filenameList_copy.indexOf(selectedFile);
                    filenameList.remove(selectedFile);
                    ArrayListContainer.getdeletedIndexes().add(indexRemove);

                    myPagerAdapter.notifyDataSetChanged();
                } else {
                    // With no filenameList the item is taken out of the shared offline list held
                    // by ArrayListContainer.
                    lmt = ArrayListContainer.getOfflineFilesWithOutThumb().size();
                    currentPos = ArrayListContainer.getOfflineFilesWithOutThumb().indexOf(selectedOtherFile);
                    ArrayListContainer.getOfflineFilesWithOutThumb().remove(selectedOtherFile);
                }

                removeDialog();
                String result = omultipleDeleteTask.getResult();
                if (result.equalsIgnoreCase("SUCCESS")) {
                    for (String s1 : filestobedeleted) {
                        int indexPos = s1.lastIndexOf("/");
                        String filename = s1.substring(indexPos + 1);
                        String filepath = s1.substring(0, indexPos);
                        if (filepath.equalsIgnoreCase(""))
                            filepath = "/";
                        if (this.category.equalsIgnoreCase("search")) {
                            Utility.deleteSearchDataForDelete(getActivity()
                                    .getApplicationContext(), filepath, filename);
                        }
                        if (strIsfromsync.equals("0")) {
                            String wherequery = "sourcepath"
                                    + " = "
                                    + DatabaseUtils.sqlEscapeString(s1);
                            if (Utility.isDedubServer(getActivity()).equalsIgnoreCase("yes")) {
                                wherequery = wherequery + " AND " + "device_id_byserver" + "="
                                        + DatabaseUtils.sqlEscapeString(deviceIdByServer);
                            }

                            getActivity()
                                    .getContentResolver()
                                    .delete(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                                            wherequery, null);
                        }
                        Utility.deleteFileDataForDelete(getActivity()
                                .getApplicationContext(), filepath, filename, strIsfromsync);

                        Utility.deleteFileDataForFav(filepath, filename, getActivity()
                                .getApplicationContext(), strIsfromsync);
                        OfflineUtility.deleteFileDataForOffline(getActivity().getApplicationContext(), filepath, filename, strIsfromsync);

                        try {
                            if (FileListActivity.class.isInstance(getActivity())) {
                                ((FileListActivity) getActivity())
                                        .removeFileFromDownloadList(s1);
                            }
                            if (SearchListActivity.class
                                    .isInstance(getActivity())) {
                                ((SearchListActivity) getActivity())
                                        .removeFileFromDownloadList(s1);
                            }
                            if (ShortcutActivity.class
                                    .isInstance(getActivity())) {
                                ((ShortcutActivity) getActivity())
                                        .removeFileFromDownloadList(s1);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.SUCCESS_DELETE_ITEM_SINGLE,
                            Toast.LENGTH_SHORT).show();

                    // Only dual pane refreshes the list now. In single pane the activity stays
                    // open on the neighbouring page unless the list is empty.
                    if (isDualPane) {
                        oUpdateListView.updateListview("");
                    }
                    if (filenameList != null) {
                        if (filenameList.size() < 1) {
                            if (isDualPane) {
                                launchBrandingFrag.removePager();
                            } else {
                                getActivity().finish();
                            }
                        } else if (currentPos == (lmt - 1)) {
                            onPageSelected(lmt - 2);
                        } else {
                            onPageSelected(currentPos);
                        }
                    } else if (ArrayListContainer.getOfflineFilesWithOutThumb() != null) {

                        if (isDualPane) {
                            launchBrandingFrag.removePager();
                        } else {
                            getActivity().finish();
                        }
                    }
                } else {
                    if (result.equals("")) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
                    } else if (result.toLowerCase(Locale.getDefault()).indexOf(
                            "invalid username or password") != -1
                            || result.equalsIgnoreCase("INVALID PASSWORD")) {
                        Utility.deleteAlldata(getActivity().getApplicationContext());
                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                    } else if (result
                            .equalsIgnoreCase("you are trying to access a canceled account.")) {
                        Utility.deleteAlldata(getActivity().getApplicationContext());
                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                R.string.try_to_access_cancelled_account));

                    } else if (result != null) {

                        int pos = result.indexOf("ACCOUNT IS BLOCKED");
                        if (pos != -1) {

                            Utility.deleteAlldata(getActivity().getApplicationContext());
                            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                    R.string.account_blocked));
                        } else {
                            int loc = result.indexOf("INVALID SERVER ADDRESS");
                            if (loc == -1) {
                                int s1 = result.indexOf("ACCOUNT NOT YET CONFIGURED");
                                if (s1 != -1) {
                                    Utility.deleteAlldata(getActivity().getApplicationContext());
                                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(
                                            R.string.accountnotyetconfigured));

                                } else {
                                    if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                                        Utility.deleteAlldata(getActivity().getApplicationContext());
                                        Utility.showToast(getActivity().getApplicationContext(),  getActivity().getResources().getString(
                                                R.string.MSG_AUTHEHTICATION_FAILED));
                                    } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                                        Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(
                                                R.string.ERROR_ACCOUNT_MAINTENANCE));
                                    } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
                                        Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
                                                R.string.server_error_connection_msg));
                                    } else if (!result.equalsIgnoreCase("")) {
                                        Toast.makeText(
                                                oActivity.getApplicationContext(), result,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The authentication progress dialog is closed before the web view opens with the URL the task
     * returned.
     */
    @Override
    public void openTwitterWebview(String url) {
        removeDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        showTwitterAuthenticatonDialog(args);

    }

    /**
     * Shown under the shared "dialog" tag so removeDialog can close it later.
     */
    void showTwitterAuthenticatonDialog(Bundle args) {
        FragmentTransaction ft = this.getFragmentManager().beginTransaction();
        Fragment prev = this.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
            ft.detach(prev);
        DialogFragment newFragment = new TwitterWebviewFragment(getActivity(),
                this, args.getString("url"));
        newFragment.show(ft, "dialog");
    }


    private String toTweet;
    private TweetTask tweetTask;


    /**
     * Each space followed by a newline becomes one space, so "hi \nthere" becomes "hi there". Text
     * that is empty after trimming is ignored: no dialog and no task.
     */
    @Override
    public void tweet(String tweet) {
        toTweet = tweet;
        toTweet = toTweet.replace(" \n", " ");
        if (toTweet.trim().length() > 0) {
            removeDialog();
            // Dialog 12 is the progress shown while the tweet is sent. It is closed in
            // onTweetTaskCompleted.
            this.showDialog(12);
            tweetTask = new TweetTask(getActivity(), this);
            if (Build.VERSION.SDK_INT >= 14)
                tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        toTweet);
            else
                tweetTask.execute(toTweet);

        }
    }

    /**
     * A null status shows nothing. "Authenticate" restarts the auth flow. "retweet" shows the
     * rejected text inside the message. Any other status is shown as it is when online, otherwise
     * the no-internet message is shown.
     */
    @Override
    public void onTweetTaskCompleted() {
        removeDialog();
        String status = tweetTask.getResult();
        if (status != null) {
            if (status.equalsIgnoreCase("SUCCESS")) {
                Utility.showToast(mContext, getResources().getString(R.string.SUCCESS_TWEET));
            } else if (status.equalsIgnoreCase("Authenticate")) {
                authenticateWithTwitter();
            } else if (status.equalsIgnoreCase("retweet")) {
                Utility.showLongToast(
                        getActivity(),
                        mContext.getResources().getString(
                                R.string.THE_TWEET)
                                + toTweet
                                + mContext.getResources().getString(
                                R.string.CAN_NOT_SENT));

            } else {
                if (Utility.isOnline(getActivity())) {
                    Utility.showToast(mContext, status);
                } else {
                    Utility.showToast(mContext, Utility.getNoInternetErrorMessage(mContext));
                }
            }

        }
    }

    /**
     * Opens the post dialog with the given text filled in, replacing any dialog under the shared
     * tag.
     */
    void showTwitterPostDialog(String prefillText) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager()
                .findFragmentByTag("dialog");
        if (prev != null)
            ft.detach(prev);
        DialogFragment newFragment = new TwitterPostDialog(getActivity(),
                prefillText, this);
        newFragment.show(ft, "dialog");
    }

    /**
     * Only return code 10001 continues to shareCallBack. Null or any other code just closes the
     * progress dialog.
     */
    @Override
    public void onTwitterAuthenticationFinished(Integer returnCode) {
        removeDialog();

        if (returnCode != null && returnCode.intValue() == 10001) {
            shareCallBack();
        }

    }

}
