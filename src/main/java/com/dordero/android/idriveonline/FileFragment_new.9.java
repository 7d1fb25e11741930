package com.dordero.android.idriveonline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.dordero.android.android10.UpdateUniqueIDInterface;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.fragments.PagerFragmentOtherFiles;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.interfaces.NickNameMenuInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.CopyTask;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileListAdapter_new;
import com.dordero.android.idriveonline.util.FolderDetailsTask;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.MD5;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.MultipleDeleteTask;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.workmanager.UtilityWorkManager;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

// This is to show all files / folders of the current folder
public class FileFragment_new extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        MultipleDeleteInterFace,
        CopyInterface,
        RenameInterface,
        CommonShareInterface,
        ExportDialogFragment.ExportInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface,
        TwitterWebviewFragment.TwitterCallBackInterface,
        ShareSettingInterface,
        MoveInterface, DownloadProcessInterface,
        PagerFragmentNew.UpdateListAdapterInterface,
        GetTokenTask.GetTokenTaskInterface,
        AddNickNameInterface,
        DeleteDeviceFolderInterface, UpdateUniqueIDInterface {

    Context context;
    private boolean loadingStarted;
    boolean isLoading;

    private MultipleDeleteTask omultipleDeleteTask;
    private CopyTask copyTask;

    public LinearLayout restoring_bottom_layout;

    public ProgressBar titleProgressBar;

    public TextView textMiddle, textNoFile;
    private TextView countView;
    public FileListAdapter_new myListAdapter = null;
    private String strErrorMessage;

    private SharedPreferences sharedPreferences;
    Activity act;

    OnItemSelectedListener mListener;

    NickNameMenuInterface nickNameMenuInterface;
    CommonShareInterface commonShareInterface;

    @Override
    public void onTaskMultipleDeleteCompleted(String deviceType, ArrayList<String> filePathList, String deviceId_byserver, boolean removeDeviceFromList) {
        new Thread(new Runnable() {
            public void run() {
                Glide.get(getActivity().getApplicationContext()).clearDiskCache();
            }
        }).start();
        Glide.get(getActivity().getApplicationContext()).clearMemory();

        FolderDetailsTask folderDetailsTask = new FolderDetailsTask(act.getApplicationContext());
        if (Build.VERSION.SDK_INT >= 14)
            folderDetailsTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            folderDetailsTask.execute();
        }

        String result;

        removeDialog(5);

        if (act.isFinishing())
            return;

        result = omultipleDeleteTask.getResult();
        if (result == null) return;

        if (result.equalsIgnoreCase("SUCCESS")) {

            SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
            SharedPreferences.Editor editor = pref.edit();

            String checkDedup = pref.getString("dedup", "no");
            for (String path2Delete : filePathList) {

                String filePath;
                if (path2Delete.endsWith("/"))
                    filePath = path2Delete.substring(0, path2Delete.lastIndexOf("/"));
                else
                    filePath = path2Delete;

                int delim0 = filePath.lastIndexOf("/");
                String fileName = filePath.substring(delim0 + 1);


                String relativePath = filePath.substring(0, delim0);
                if (relativePath.equalsIgnoreCase(""))
                    relativePath = "/";

                /********* Delete file from FILEINFODATABASE Db after successful delete *********/

                Utility.deleteFileDataForDelete(getActivity().getApplicationContext(), relativePath, fileName, "0");

                // changes for deleting Backup content from .offline folder
                OfflineUtility.deleteFileDataForOffline(getActivity().getApplicationContext(), relativePath, fileName, "0");

                Utility.deleteCacheDataForDelete(getActivity().getApplicationContext(), relativePath, fileName);
                Utility.deleteFileDataForFav(relativePath, fileName, getActivity().getApplicationContext(), "0");

                String dedupFilePath;
                if (checkDedup.equalsIgnoreCase("yes"))
                    dedupFilePath = Utility.getFilePathforDedupUsers(filePath);
                else
                    dedupFilePath = filePath;

                String whereClause;

                if (path2Delete.endsWith("/"))
                    whereClause = "fileparentpath LIKE " + DatabaseUtils.sqlEscapeString(dedupFilePath + "%");
                else
                    whereClause = "sourcepath=" + DatabaseUtils.sqlEscapeString(dedupFilePath);

                if (checkDedup.equalsIgnoreCase("yes")) {
                    whereClause = whereClause + " AND device_id_byserver=" + DatabaseUtils.sqlEscapeString(deviceId_byserver);
                }

                getActivity().getContentResolver().delete(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE, whereClause, null);

                /********* Delete Folder & File from Uploads Success Db after successful delete *********/
                if (path2Delete.endsWith("/"))
                    UtilityWorkManager.deleteFileFromUploadedImagesTable(getActivity().getApplicationContext(), dedupFilePath);
                else
                    UtilityWorkManager.deleteFileFromUploadedImagesTable(getActivity().getApplicationContext(), dedupFilePath, fileName);

                /********* Delete Folder & File from Cache, If it exists after successful delete *********/
                Utility.deleteFileFromCache(getActivity().getApplicationContext(), relativePath, fileName);

                /********* Delete Folder & File from UploadsManager, If it exists after successful delete *********/
                Utility.deleteFileFromUploadDB(getActivity().getApplicationContext(), relativePath, fileName);


                String bucklisted = pref.getString("isquotafull", "true");
                if (bucklisted.equalsIgnoreCase("true")) {
                    editor.putString("isquotafull", "false");
                    editor.commit();
                }

                /******************** Delete Folder & File from download list, If it exists after successful delete ***********/

                try {
                    ((FileListActivity) act).removeFileFromDownloadList(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            myListAdapter.checkBoxMap.clear();

            refreshLoader("", 0);

            if (myListAdapter.getItemCount() != filePathList.size())
                mListener.updatePagerFragment(0, "gallery");
            else
                mListener.removePager1();

            if (filePathList.size() > 1)
                Toast.makeText(context, R.string.SUCCESS_DELETE_ITEM, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(context, R.string.SUCCESS_DELETE_ITEM_SINGLE, Toast.LENGTH_SHORT).show();

        } else if (result.equals("")) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_DELETE, Toast.LENGTH_SHORT).show();
        } else if (result.toLowerCase().indexOf("invalid username or password") != -1 || result.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (strErrorMessage.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        } else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
        } else if (strErrorMessage.indexOf("INVALID SERVER ADDRESS") != -1) {
            getServerThreadCall();
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        } else if (strErrorMessage.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (strErrorMessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (strErrorMessage.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (strErrorMessage.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (result.equalsIgnoreCase("INVALID DEVICE ID")) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.device_folder_deleted));
        } else if (!result.equalsIgnoreCase("")) {
            Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onCopyTaskCompleted() {
        String result;
        String encPath;
        if (act.isFinishing())
            return;

        handleCasesAfterCopyOrMove();

        result = copyTask.getResult();
        if (result.equalsIgnoreCase("SUCCESS")) {
            encPath = copyTask.getDestinationPath();

            ArrayList<Hashtable<String, String>> res = copyTask.getDetails();
            int successCnt = 0;


            for (int i = 0; i < res.size(); i++) {
                if (res.get(i).get("result").equalsIgnoreCase("SUCCESS")) {
                    successCnt++;

                    HashMap<String, String> hashMap = (HashMap<String, String>) ArrayListContainer.getFilesForMove().get(i);
                    hashMap.remove("referencefolder");
                    hashMap.put("referencefolder", encPath);
                    // Update fileinfoDB for storing new parent name for this file
                    if (Utility.checkFileExists(getActivity().getApplicationContext(), hashMap.get("referencefolder"), hashMap.get("filename"))) {
                        Utility.updateFileDb(getActivity().getApplicationContext(),
                                hashMap.get("filename"),
                                hashMap.get("referencefolder"),
                                hashMap.get("contentlength"),
                                hashMap.get("lastmodifieddate"),
                                hashMap.get("hasthumbnail"),
                                hashMap.get("version"), false);
                    } else {
                        Utility.insertToFileInfoDBForCopy(hashMap, getActivity().getApplicationContext(), false);
                    }

                }
            }
            if (successCnt > 0) {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.SUCCESS_COPY_FILE_FOLDER));
                refreshLoader("", 0);
                mListener.updatePagerFragment(0, "gallery");

            } else {
                Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_FILE_FOLDER_EXISTS));
            }

        } else if (result.toLowerCase().indexOf("invalid username or password") != -1 || result.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
        } else if (result.equalsIgnoreCase(getActivity().getApplicationContext().getResources().getString(R.string.cancelled_account))) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
        } else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
            getServerThreadCall();
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));
        } else if (!result.equalsIgnoreCase("")) {
            Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
        }
        removeDialog(7);
    }

    private void getServerThreadCall() {
        Runnable runnable = new Runnable() {

            public void run() {
                SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
                String uname = pref.getString("username", "");
                String pword = pref.getString("password", "");

                HttpUtils.getServerAddress(uname, pword, context, false);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public int isphonedeviceitemPresent() {
        if (myListAdapter.checkBoxMap.doesContainDeviceFolder())
            return 1;
        else return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public String getURLforI_Thmb(String fileName, String referenceFolder, String encPath) {

        SharedPreferences pref = getActivity().getSharedPreferences("IDrivePrefFile", 0);
        String url = "";

        String pvtKey = pref.getString("encpassword", "");
        String serverName = pref.getString("servername", "");
        String userName = pref.getString("username", "");
        String pwd = pref.getString("password", "");

        if (pvtKey == null)
            pvtKey = "";
        if (pvtKey != null && !pvtKey.equalsIgnoreCase(""))
            pvtKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), pvtKey);
        String fileVersion = Utility.getFileVersion(getActivity().getApplicationContext(), fileName, referenceFolder, false);

        String pointer_file_path = referenceFolder + fileName + encPath;
        MD5.md5(pointer_file_path);

        if (referenceFolder.endsWith("/")) {
            pointer_file_path = referenceFolder + fileName;
        } else pointer_file_path = referenceFolder + "/" + fileName;

        if (pvtKey == null)
            pvtKey = "";

        try {
            url = "https://" + serverName + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&p=" + URLEncoder.encode(pointer_file_path, "UTF-8") + "&thumbnail_type=I&version=" + fileVersion + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }

    public Boolean isLoading() {
        return loadingStarted;
    }

    public boolean refreshLoader(String reUpdateData, int loadertype) {
        Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);

        PagerFragmentNew pf1 = new PagerFragmentNew();
        PagerFragmentOtherFiles pf2 = new PagerFragmentOtherFiles();

        if (frag != null && (frag.getClass() == pf1.getClass() || frag.getClass() == pf2.getClass())) {
            FragmentTransaction fragmentT = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                fragmentT.detach(prev);
            }
        }
        countView.setVisibility(View.GONE);
        getActivity().getSupportLoaderManager().restartLoader(loadertype, null, this);

        int count = Utility.getAllFilesForDownload_count(act, "0");
        if (count > 0)
            restoring_bottom_layout.setVisibility(View.VISIBLE);
        else restoring_bottom_layout.setVisibility(View.GONE);

        if (myListAdapter.getItemCount() == 0) {
            textMiddle.setVisibility(View.VISIBLE);
            textMiddle.setText(R.string.MESG_LOADING);
            titleProgressBar.setVisibility(View.VISIBLE);
            textNoFile.setVisibility(View.INVISIBLE);

        }

        return true;
    }


    private void showShareDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        MyDialogfileFragment myDialog = new MyDialogfileFragment(commonShareInterface, getActivity(), 10);
        myDialog.show(ft, "dialog");
    }

    private void showNickNameMenuDialog(int execute_type, String folderPah, String deviceId, String nickName) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(execute_type + "dialog");
        if (prev != null) {
            ft.detach(prev);
        }

        MyDialogfileFragment myDialog = new MyDialogfileFragment(nickNameMenuInterface, getActivity(), execute_type);
        Bundle bundle = new Bundle();
        bundle.putString("filename", folderPah);
        bundle.putString("device_id", deviceId);
        bundle.putString("deviceType", nickName);
        myDialog.setArguments(bundle);

        myDialog.show(ft, "dialog");
    }

    private void showShareAndResetIDMenuDialogForEVS(int execute_type, String folderPah, String deviceType, String encStatus, String adID) {

        AppLogger.log(getActivity().getApplicationContext()," showShareAndResetIDMenuDialogForEVS  :::::::  filename = "+folderPah+" adID  = "+adID);

        if (!encStatus.equalsIgnoreCase("private") && (adID.isEmpty() || !folderPah.contains(adID))) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(execute_type + "dialog");
            if (prev != null) {
                ft.detach(prev);
            }

            MyDialogfileFragment myDialog = new MyDialogfileFragment(nickNameMenuInterface, getActivity(), execute_type);
            Bundle bundle = new Bundle();
            bundle.putString("filename", folderPah);
            bundle.putString("deviceType", deviceType);
            bundle.putString("encStatus", encStatus);
            bundle.putString("adid", adID);
            bundle.putBoolean("shouldShowShareOrResetID", false);
            myDialog.setArguments(bundle);
            myDialog.show(ft, "dialog");
        }
        //check if its not private and contains ADID
            else if (!encStatus.equalsIgnoreCase("private") && folderPah.contains(adID)) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(execute_type + "dialog");
            if (prev != null) {
                ft.detach(prev);
            }

            MyDialogfileFragment myDialog = new MyDialogfileFragment(nickNameMenuInterface, getActivity(), execute_type);
            Bundle bundle = new Bundle();
            bundle.putString("filename", folderPah);
            bundle.putString("deviceType", deviceType);
            bundle.putString("encStatus", encStatus);
            bundle.putString("adid", adID);
            bundle.putBoolean("shouldShowShareOrResetID", true);
            myDialog.setArguments(bundle);
            myDialog.show(ft, "dialog");
        } else if (encStatus.equalsIgnoreCase("private") && (adID.isEmpty()|| !folderPah.contains(adID))) {

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(execute_type + "dialog");
            if (prev != null) {
                ft.detach(prev);
            }

            MyDialogfileFragment myDialog = new MyDialogfileFragment(nickNameMenuInterface, getActivity(), execute_type);
            Bundle bundle = new Bundle();
            bundle.putString("filename", folderPah);
            bundle.putString("deviceType", deviceType);
            bundle.putString("encStatus", encStatus);
            bundle.putString("adid", adID);
            bundle.putBoolean("isFromDefaultFolder", false);
            myDialog.setArguments(bundle);
            myDialog.show(ft, "dialog");
        }

    }
}
