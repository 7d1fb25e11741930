package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterPostDialog;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.ClipboardInterface;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.EmailInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileListAdapter_new;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.RenameTask;
import com.dordero.android.idriveonline.util.ShareInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.Utility;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class FileFragment_new extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        MultipleDeleteInterFace,
        CopyInterface,
        RenameInterface,
        ShareSettingInterface,
        CommonShareInterface,
        ExportDialogFragment.ExportInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface,
        TwitterWebviewFragment.TwitterCallBackInterface,MoveInterface,
        DownloadProcessInterface,
        PagerFragmentNew.UpdateListAdapterInterface,
        GetTokenTask.GetTokenTaskInterface,
        AddNickNameInterface,
        DeleteDeviceFolderInterface,
        UpdateUniqueIDInterface

{
    private ShareDialog shareDialog = null;
    private DialogFragment newFragment = null;

    public FileListAdapter_new myListAdapter = null;
    public String strSelectedDrivePath = "";

    ShareType shareType;
    OnItemSelectedListener mListener;
    Context context;
    TwitterAuthenticateTask task;
    Intent imageReturnedIntent;
    ShareTask shareTask;
    private RenameTask renameTask;
    private int itemPostion;

    Activity act;
    String filename;
    String strComponentSelectedName;
    Handler shareHandler;




    /**
     * show device name update dialog
     */

    private void showNickNameDialog(int id, final String oldName, final String deviceId) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(id + "_dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        try {

            if (!act.isFinishing() && !this.isRemoving()) {
                if (!oldName.equals("")) {
                    this.newFragment = new MyDialogfileFragment(this, id);
                    if (this.newFragment != null && !this.newFragment.isVisible()) {
                        newFragment.setTargetFragment(this, id);
                        Bundle args=new Bundle();
                        args.putString("oldFileName",oldName);
                        args.putString("device_id",deviceId);

                        newFragment.setArguments(args);

                        newFragment.show(ft, id + "_dialog");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.newFragment = null;
        }
    }


    /**
     * show device delete dialog
     */
    private void showDeviceDeleteDialog(int id,String deviceName,String deviceId,String deviceType) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(id + "_dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        try {

            if (!act.isFinishing() && !this.isRemoving()) {
                if (!deviceName.equals("")) {
                    this.newFragment = new MyDialogfileFragment(this, id);
                    if (this.newFragment != null && !this.newFragment.isVisible()) {
                        newFragment.setTargetFragment(this, id);
                        Bundle args=new Bundle();
                        args.putString("device_name",deviceName);
                        args.putString("device_id",deviceId);
                        args.putString("deviceType",deviceType);
                        newFragment.setArguments(args);
                        newFragment.show(ft, id + "_dialog");

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.newFragment = null;
        }
    }

    /**
     * show device unique id reset alert dialog
     */

    private void showDeviceIDResetDialog(int id,String deviceName) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(id + "_dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        try {

            if (!act.isFinishing() && !this.isRemoving()) {
                if (!filename.equals("")) {
                    this.newFragment = new MyDialogfileFragment(this, id);
                    if (this.newFragment != null && !this.newFragment.isVisible()) {
                        newFragment.setTargetFragment(this, id);
                        Bundle args=new Bundle();
                        args.putString("device_name",deviceName);
                        newFragment.setArguments(args);
                        newFragment.show(ft, id + "_dialog");

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.newFragment = null;
        }
    }




    @Override
    public void onTaskRenameCompleted() {
        // disk cache is cleared off the UI thread, memory cache on it
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(getActivity().getApplicationContext()).clearDiskCache();
            }
        }).start();
        Glide.get(getActivity().getApplicationContext()).clearMemory();
        removeDialog(2);
        String renameTaskResult = renameTask.getResult();

        if (renameTaskResult.equalsIgnoreCase("SUCCESS")) {


            FolderDetailsTask folderDetailsTask = new FolderDetailsTask(getActivity().getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                folderDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                folderDetailsTask.execute(new String[0]);
            }

            Utility.changeFileFromCacheForRename(getActivity().getApplicationContext(), strSelectedDrivePath, renameTask.getOldName(), renameTask.getNewName()); // Rename files in cache.
            Utility.updateFileDataForRename(getActivity().getApplicationContext(), renameTask.getNewName(), renameTask.getOldName(), strSelectedDrivePath, renameTask.getNewPath(), false);
            OfflineUtility.updateFileReName(getActivity().getApplicationContext(), renameTask.getNewName(), renameTask.getOldName(), strSelectedDrivePath, renameTask.getNewPath(), "0");
            OfflineUtility.changeFileFromSDcardForRename(getActivity().getApplicationContext(), strSelectedDrivePath, renameTask.getOldName(), renameTask.getNewName(), "0"); // Rename files in sdcard.
            refreshLoader("", 0);
            if (Utility.isTabletDevice(getActivity())) {
                mListener.updatePagerFragment(itemPostion, "gallery", renameTask.getNewName());
            } else {
                mListener.updatePagerFragment(itemPostion, "gallery");
            }

            Toast.makeText(getActivity().getApplicationContext(), R.string.SUCCESS_RENAME_FOLDER, Toast.LENGTH_SHORT).show();
        } else if (renameTaskResult.equals("")) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_RENAME, Toast.LENGTH_SHORT).show();
        } else if ((renameTaskResult.toLowerCase().indexOf("invalid username or password") != -1) ||
                renameTaskResult.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        }else if (renameTaskResult.indexOf("INVALID SERVER ADDRESS") != -1) {
            getServerThreadCall();
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        }
        else if (renameTaskResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());

            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
        }
        else if (renameTaskResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        }else if ((renameTaskResult != null) && (renameTaskResult.indexOf("ACCOUNT IS BLOCKED") != -1)) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.account_blocked));
        }
        else if(renameTaskResult.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))){
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        }
        else if (renameTaskResult.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

        }
        else if (renameTaskResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));

        } else {
            Toast.makeText(getActivity().getApplicationContext(), renameTaskResult, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void showProgressForRenameTask() {

        showDialog(2);
    }


    public void onPrivateXMLTaskCompleted() {
        removeDialog(1);
    }




    @Override
    public void copyPublicLink() {
        shareType = ShareType.COPY_PUBLIC_LINK;

        launchShareTask("", "");
    }

    @Override
    public void emailLink() {
        shareType = ShareType.NORMAL_SHARE;
        onShareSettingDilaogClosed("NO", "");
    }

    @Override
    public void postOnWall() {
        shareType = ShareType.POST_ON_WALL;
        launchShareTask("", "");
    }

    @Override
    public void postOnFriendWall() {
        shareType = ShareType.POST_ON_FRIENDS_WALL;
    }

    @Override
    public void twtMesg() {
        shareType = ShareType.TWEET;
        authenticateWithTwitter();
    }

    void sendDataForShare(final ActionMode mode) {
        if (myListAdapter.checkBoxMap.size() > 0) {
            if (myListAdapter.checkBoxMap.size() == 1) {
                ArrayListContainer.setFilesForShare(null);
                for (String path : myListAdapter.checkBoxMap.keySet()) {
                    HashMap<String, String> item = myListAdapter.checkBoxMap.get(path);

                    ArrayListContainer.getFilesForShare().add(new ShareInfo(path, item.get("filetype"), item.get("filename"), item.get("filethumb"), item.get("fileversion"), "0",item.get("filedeviceuniqueid")));
                }

                showShareDialog();

            } else {
                shareType = ShareType.NORMAL_SHARE;
                ArrayListContainer.setFilesForShare(null);
                int index = 0;
                for (String path : myListAdapter.checkBoxMap.keySet()) {
                    HashMap<String, String> item = myListAdapter.checkBoxMap.get(path);

                    ArrayListContainer.getFilesForShare().add(index, new ShareInfo(path, item.get("filetype"), item.get("filename"), item.get("filethumb"), item.get("fileversion"), "0",item.get("filedeviceuniqueid")));
                    index++;
                }
                showShareDialog();
            }
            mode.finish();
        } else {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_SHARE));
        }
    }

    public void shareCallBack() {
        shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);
    }

    void showExportDialog(Bundle bundle) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("exportdialog");
        if (prev != null) {
            ft.detach(prev);
        }

        DialogFragment expfrag = new ExportDialogFragment();
        expfrag.setArguments(bundle);
        expfrag.setTargetFragment(this, 4000);
        expfrag.show(ft, "exportdialog");
    }

    public void removeExportDialog() {
        try {
            DialogFragment fragment = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("exportdialog");
            if (fragment != null) {
                fragment.dismiss();
            }
        } catch (Exception ex) {

        }
    }


    @Override
    public void doSomethingWithReceivedIntent(Intent data) {
        removeExportDialog();
        imageReturnedIntent = data;
        Bundle bundle = data.getExtras();
        strComponentSelectedName = bundle.getString("name");

        launchShareTask(bundle.getString("sharecanview"), bundle.getString("sharepassword"));
        if (strComponentSelectedName.indexOf("facebook") != -1) {
            shareType = ShareType.POST_ON_WALL;
        }

    }

    private void launchShareTask(String canView, String password) {
        showDialog(11);
        shareTask = new ShareTask(getActivity(), this, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{canView, password});
        } else {
            shareTask.execute(canView, password);
        }
    }


    @Override
    public void onShareTaskCompleted(final String[] files) {
        removeDialog(11);
        String res = shareTask.getResult();

        if (res == null) {

            Utility.showToast(context, context.getResources().getString(R.string.ERROR_EXCEPTION));
            return;
        }
        if ((res != null) && (res.equalsIgnoreCase("SUCCESS"))) {
            String shareLink = shareTask.getShareLink();
            String filePath = shareTask.getPath();
            String fileType = shareTask.getFileType();
            String isSyncFile = shareTask.get_isSyncFile();
            String deviceServerId=shareTask.getDeviceServerId();





            if (shareType == ShareType.POST_ON_WALL) {
                showFBPostDialog(filePath, fileType, filePath.substring(filePath.lastIndexOf("/") + 1), shareLink, isSyncFile,deviceServerId);
            } else if (shareType == ShareType.POST_ON_FRIENDS_WALL) {
                showFacebookFriendList(filePath, fileType, filePath.substring(filePath.lastIndexOf("/") + 1), shareLink, isSyncFile);
            } else if (shareType == ShareType.COPY_PUBLIC_LINK) {
                ClipboardInterface.copyLink(context, shareLink);
            } else if (shareType == ShareType.TWEET) {
                showTwitterPostDialog(shareLink);
            } else if (shareType == ShareType.NORMAL_SHARE) {
                EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(), context, files);
            }
        }else if (res != null && (res.toLowerCase().indexOf("invalid username or password") != -1) ||
                (res.equalsIgnoreCase("INVALID PASSWORD"))) {
            Utility.deleteAlldata(context);
            Utility.showToast(context, getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        }else if (res != null && res.indexOf("INVALID SERVER ADDRESS") != -1) {

            getServerThreadCall();
            Utility.showToast(context, getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        }
        else if (res != null && res.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(context);

            Utility.showToast(context, getActivity().getResources().getString(R.string.accountnotyetconfigured));
        }
        else if (res != null && res.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(context);
            Utility.showToast(context, getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        }else if (res.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(context, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

        }else if (res.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(context, getResources().getString(R.string.server_error_connection_msg));

        } else if (res != null && !res.equalsIgnoreCase("")) {

            Utility.showToast(context, res);
        }
    }

    private String getImageURL(String file,String shareFilePath, String isSyncFile, String fileType,String version,String deviceServerId)
    {
        SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        String serveraddress = "";
        String username = "";
        String password = "";
        if (isSyncFile.equalsIgnoreCase("1")) {
            serveraddress = preferences.getString("idrive_sync_server_address", "");
            username = preferences.getString("idrivesync_username", "");
            password = preferences.getString("idrivesync_password", "");
        } else {
            username = preferences.getString("username", "");
            password = preferences.getString("password", "");
            serveraddress = preferences.getString("servername", "");
        }
        String imageURL = "https://" + serveraddress + "/sc/evs/getThumbnail";
        String path = null;
        try {
            if(Utility.isDedubServer(context).equalsIgnoreCase("yes")) {
                if (shareFilePath.endsWith("/")) {
                    path = URLEncoder.encode(shareFilePath + file, "UTF-8");
                } else {
                    path = URLEncoder.encode(shareFilePath + "/" + file, "UTF-8");
                }
            } else if (isSyncFile.equalsIgnoreCase("1")) {
                if (shareFilePath.endsWith("/")) {
                    path = URLEncoder.encode(shareFilePath + file, "UTF-8");
                } else {
                    path = URLEncoder.encode(shareFilePath + "/" + file, "UTF-8");
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String uid = URLEncoder.encode(username);
        String pwd = URLEncoder.encode(password);
        StringBuffer buffer=new StringBuffer();

        if(deviceServerId!=null && !deviceServerId.isEmpty()){
            String shareFilePathforDedupUsers=Utility.getFilePathforDedupUsers(shareFilePath.endsWith("/")?shareFilePath+file:shareFilePath+"/"+file);
            try {
                shareFilePathforDedupUsers=URLEncoder.encode(shareFilePathforDedupUsers,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            buffer.append(imageURL).append("?uid=").append(uid)
                    .append("&pwd=").append(pwd).append("&p=")
                    .append(shareFilePathforDedupUsers).append("&thumbnail_type=I")
                    .append("&version=").append(version).append("&device_id=").append(deviceServerId);
            return new String(buffer);
        }else {
            buffer.append(imageURL).append("?uid=").append(uid)
                    .append("&pwd=").append(pwd).append("&p=")
                    .append(path).append("&thumbnail_type=I")
                    .append("&version=").append(version);
            return new String(buffer);
        }
    }

    void showFBPostDialog(String filePath, String fileType, String fileName, String fileLink, String isSyncFile,String deviceServerId) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(fileLink))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    void showTwitterPostDialog(String link) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("twitterpostdialog");
        if (prev != null) {
            ft.detach(prev);
        }
        TwitterPostDialog fragment = new TwitterPostDialog(getActivity(), link, this);
        fragment.show(ft, "twitterpostdialog");
    }

    void removeTwitterPostDialog() {
        try {
            DialogFragment fragment = (DialogFragment) getFragmentManager()
                    .findFragmentByTag("twitterpostdialog");
            if (fragment != null) {
                fragment.dismiss();
            }
        } catch (Exception ex) {

        }
    }

    void showFacebookFriendList(String filePath, String fileType, String fileName, String fileLink, String isSyncFile) {
        Intent fbFriendActivity = new Intent(getActivity(), com.dordero.android.idriveonline.FbFriendShareActivity.class);
        Bundle b = new Bundle();
        b.putString("filepath", filePath);
        b.putString("filetype", fileType);
        b.putString("fileName", fileName);
        b.putString("fileLink", fileLink);
        b.putString("isSyncFile", isSyncFile);
        fbFriendActivity.putExtras(b);
        startActivity(fbFriendActivity);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }


}
