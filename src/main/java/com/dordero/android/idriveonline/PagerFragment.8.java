package com.dordero.android.idriveonline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.RotateInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Fragment to view and interact with thumbnails
 */
public class PagerFragment extends Fragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener, MultipleDeleteInterFace, CommonShareInterface,
        ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
        TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface,
        ShareSettingInterface, CheckVersionInterface, GetTokenInterface,
        FileVersionListingFragment.FileVersionClickListener, RotateInterface, ShowSDcardInterface,
        DownloadProcessInterface, PhotoViewAttacher.OnPhotoTapListener, GetTokenShareInterface,
        View.OnLongClickListener {

    private Context mContext; // Context of this Activity
    /**
     * Category of this Fragment
     */
    private String category = null;
    /**
     * Path of the selected file
     */
    private String strSelectedDrivePath = "";

    /**
     * ImageReturned intent for Export Operation
     */
    Intent imageReturnedIntent;

    public boolean isExportCalled = false;

    private ProgressBar progressBar = null;
    public String strSyncEnabled = "";

    // fragment dialog
    private MyDialogFragment newFragment = null;

    private String exportPath = "";
    private String exportFileName = "";
    private String export_fromSync = "";

    int progress = 0;
    public String strFileName = "";
    public String strIsfromsync = "0";
    public boolean isPagerView = false; // default to thumbnail view

    // AsyncTask

    public DownloadTask downloadTask = null;

    @Override
    public void onDownloadTaskCompleted(String shareCanView, String sharePassword) {
        if (!isPagerView) {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }

        removeDialog();

        // file Download completed
        String result = "";
        if (downloadTask != null)
            result = downloadTask.getResult();

        if (result.equalsIgnoreCase("SUCCESS")) {
            File file = null;
            if ((exportPath != "") && (exportPath != ""))
                file = Utility.doesFileExist1(getActivity().getApplicationContext(), exportPath,
                        exportFileName, export_fromSync);
            else
                file = Utility.doesFileExist1(getActivity().getApplicationContext(), strSelectedDrivePath,
                        strFileName, strIsfromsync);

            if (file != null) {
                if (isPagerView) {
                    Uri uri = FileProvider.getUriForFile(mContext,
                            mContext.getApplicationContext().getPackageName() + ".provider", file);
                    imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    imageReturnedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(imageReturnedIntent);
                } else if (isExportCalled) {
                    isExportCalled = false;
                    Uri uri = FileProvider.getUriForFile(mContext,
                            mContext.getApplicationContext().getPackageName() + ".provider", file);
                    imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    imageReturnedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(imageReturnedIntent);
                } else {

                    Uri uri = FileProvider.getUriForFile(mContext,
                            mContext.getApplicationContext().getPackageName() + ".provider", file);
                    if ((exportPath != "") && (exportPath != "")) {
                        openFileIntent(exportPath, exportFileName, uri);
                    } else {
                        openFileIntent(strSelectedDrivePath, strFileName, uri);
                    }

                }
            }

            // update Cache DB
            if (Utility.isFileExistsinCacheDB(exportFileName, exportPath,
                    getActivity().getApplicationContext())) {
                // file data already present in Cached DB, call update API
                Utility.updateDataToCacheDB(exportFileName, exportPath, shareCanView, sharePassword,
                        getActivity().getApplicationContext());

            } else {
                // insert data to CacheDB
                Utility.insertDataToCacheDB(exportFileName, exportPath, shareCanView, sharePassword,
                        getActivity().getApplicationContext());

            }

        } else if (result.toLowerCase(Locale.getDefault()).indexOf("invalid username or password") != -1
                || result.equalsIgnoreCase("INVALID PASSWORD")) {
            // User changed the password.Delete The user data and show a
            // message
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();

        } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
            // User tried to login with cancelled account,show an error and
            // delete user data
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();

        } else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
            // user tried to use a blocked account,delete user data and show
            // message

            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(), R.string.account_blocked,
                    Toast.LENGTH_SHORT).show();

        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
            // nothing is shown for an invalid server address
        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            // user tried to use a ACCOUNT NOT YET CONFIGURED Account,delete
            // user data and show message
            Utility.deleteAlldata(getActivity().getApplicationContext());

            Utility.showToast(getActivity().getApplicationContext(),
                    getActivity().getResources().getString(R.string.accountnotyetconfigured));


        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            // Invalid Credentials .
            Utility.deleteAlldata(getActivity().getApplicationContext());

            Utility.showToast(getActivity().getApplicationContext(),
                    getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));


        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

            Utility.showLongToast(getActivity().getApplicationContext(),
                    getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));


        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {

            Utility.showToast(getActivity().getApplicationContext(),
                    getResources().getString(R.string.server_error_connection_msg));


        } else if (result.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))) {

            Utility.showLongToast(getActivity().getApplicationContext(),
                    getResources().getString(R.string.NO_INTERNET_CONNECTION));
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.ERROR_DOWNLOADING_FILE, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showMyDialog() {
        if (isPagerView)
            showDialog(14);
    }

    @Override
    public void setProgress(Integer value) {
        if (!isPagerView) {
            progress = value;
            progressBar.setProgress(value.intValue());
        } else {
            progress = value;
            if ((newFragment != null) && (newFragment.progressBar != null)) {
                newFragment.progressBar.setProgress(value.intValue());
            }
        }
    }

    // open file with external viewer
    private void openFileIntent(String filePath, String strFileName, Uri uri) {

        if (Utility.checkExternalMedia().equals(Environment.MEDIA_MOUNTED)) {
            String strExtension = Utility.getMimeTypeFromExtension(strFileName);
            if (strExtension == null) {
                Utility.showToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.ERROR_NO_VIEWER));
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, strExtension);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Utility.showToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.ERROR_NO_VIEWER));

            } catch (Exception e) {

                Utility.showToast(getActivity().getApplicationContext(),
                        getResources().getString(R.string.ERROR_NO_VIEWER));
            }
        } else {
            Utility.showToast(getActivity().getApplicationContext(),
                    getResources().getString(R.string.ERROR_MEDIA_NOT_CONNECTED));
        }

    }

    public void onShareDirectSend(String shareCanView, String sharePassword) {
        Bundle bundle = new Bundle();
        bundle.putString("mimetype", "text/*");
        bundle.putString("mail", "yes");
        bundle.putString("share", "yes");
        bundle.putString("sharecanview", shareCanView);
        bundle.putString("sharepassword", sharePassword);
        showExportDialog(bundle);

    }

    @Override
    public void onShareSettingDilaogClosed(String shareCanView, String sharePassword) {
        Bundle bundle = new Bundle();
        bundle.putString("mimetype", "text/*");
        bundle.putString("mail", "yes");
        bundle.putString("share", "yes");
        bundle.putString("sharecanview", shareCanView);
        bundle.putString("sharepassword", sharePassword);
        showExportDialog(bundle);

    }

    /**
     * get server URl to fetch thumbnail
     *
     * @param fileinfo
     * @return server URL
     */
    public String getServerURL(FileInfo fileinfo) {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "IDrivePrefFile", 0);
        strSyncEnabled = prefs.getString("syncEnabled", "");
        String strPath = "/";
        String strFullPath = "";
        if (fileinfo.filepath.endsWith("/")) {
            strFullPath = fileinfo.filepath + fileinfo.filename;
        } else
            strFullPath = fileinfo.filepath + "/" + fileinfo.filename;
        if (!(strFullPath.equals("/"))) {
            int position = strFullPath.lastIndexOf(fileinfo.filename);
            strPath = strFullPath.substring(0, position - 1);
        }
        if (strPath.equals(""))
            strPath = "/";
        String username = "";
        String password = "";
        String pvtkey = "";
        // password and private key are only read once the value before them was encoded
        try {
            username = URLEncoder.encode(prefs.getString("username", ""), "UTF-8");
            try {
                password = URLEncoder.encode(prefs.getString("password", ""), "UTF-8");
                try {
                    pvtkey = prefs.getString("encpassword", "");
                    if ((pvtkey != null) && (!pvtkey.equalsIgnoreCase(""))) {
                        pvtkey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), pvtkey);
                    }
                    pvtkey = URLEncoder.encode(pvtkey, "UTF-8");
                } catch (Exception e) {
                    // keep the key as far as it was read
                }
            } catch (Exception e) {
                password = "";
            }
        } catch (Exception e) {
            // credentials stay empty
        }
        String version;
        if (category.equalsIgnoreCase("search"))

            version = Utility.getFileVersionFromSearchTable(getActivity(), fileinfo.filename,
                    strPath);

        else if (category.equalsIgnoreCase("shortcut"))
            version = Utility.getFileVersionFromShortcutTable(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.startsWith("offline"))
            version = OfflineUtility.getFileVersion(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.equalsIgnoreCase("sync"))
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, true);
        else
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, false);
        String URL = "";
        String device_id = "";
        String serveraddress = "";
        if (fileinfo.is_fromSync.equalsIgnoreCase("1")) {
            serveraddress = prefs.getString("idrive_sync_server_address", "");
            username = prefs.getString("idrivesync_username", "");
            password = prefs.getString("idrivesync_password", "");

        } else
            serveraddress = prefs.getString("servername", "");

        URL = "https://" + serveraddress + "/sc/evs/getThumbnail";
        String strAddDeviceId = "no";
        strAddDeviceId = prefs.getString("dedup", "no");
        device_id = fileinfo.deviceID;
        if ((strAddDeviceId.equalsIgnoreCase("yes"))
                && (!fileinfo.is_fromSync.equalsIgnoreCase("1"))) {
            String strFilePathforDedup = Utility.getFilePathforDedupUsers(strFullPath);
            try {
                strFilePathforDedup = URLEncoder.encode(strFilePathforDedup, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p="
                    + strFilePathforDedup + "&thumbnail_type=I" + "&version=" + version + "&pvtkey="
                    + pvtkey + "&device_id=" + device_id);

        } else {

            try {
                strFullPath = URLEncoder.encode(strFullPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&thumbnail_type=I" + "&version=" + version + "&pvtkey=" + pvtkey);
        }
        return URL;
    }

    // get server URl for actual file download
    public String getServerDownloadURL(FileInfo fileinfo) {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "IDrivePrefFile", 0);
        strSyncEnabled = prefs.getString("syncEnabled", "");
        String strPath = "/";
        String strFullPath = "";
        if (fileinfo.filepath.endsWith("/")) {
            strFullPath = fileinfo.filepath + fileinfo.filename;
        } else
            strFullPath = fileinfo.filepath + "/" + fileinfo.filename;
        if (!(strFullPath.equals("/"))) {
            int position = strFullPath.lastIndexOf(fileinfo.filename);
            strPath = strFullPath.substring(0, position - 1);
        }
        if (strPath.equals(""))
            strPath = "/";
        String username = "";
        String password = "";
        String pvtkey = "";
        // password and private key are only read once the value before them was encoded
        try {
            username = URLEncoder.encode(prefs.getString("username", ""), "UTF-8");
            try {
                password = URLEncoder.encode(prefs.getString("password", ""), "UTF-8");
                try {
                    pvtkey = prefs.getString("encpassword", "");
                    if ((pvtkey != null) && (!pvtkey.equalsIgnoreCase(""))) {
                        pvtkey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), pvtkey);
                    }
                    pvtkey = URLEncoder.encode(pvtkey, "UTF-8");
                } catch (Exception e) {
                    // keep the key as far as it was read
                }
            } catch (Exception e) {
                password = "";
            }
        } catch (Exception e) {
            // credentials stay empty
        }
        String version;
        if (category.equalsIgnoreCase("search"))

            version = Utility.getFileVersionFromSearchTable(getActivity(), fileinfo.filename,
                    strPath);

        else if (category.equalsIgnoreCase("shortcut"))
            version = Utility.getFileVersionFromShortcutTable(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.startsWith("offline"))
            version = OfflineUtility.getFileVersion(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.equalsIgnoreCase("sync"))
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, true);
        else
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, false);
        String URL = "";
        String device_id = "";
        String serveraddress = "";
        if (fileinfo.is_fromSync.equalsIgnoreCase("1")) {
            serveraddress = prefs.getString("idrive_sync_server_address", "");
            username = prefs.getString("idrivesync_username", "");
            password = prefs.getString("idrivesync_password", "");

        } else
            serveraddress = prefs.getString("servername", "");

        URL = "https://" + serveraddress + "/sc/evs/downloadFile";
        String strAddDeviceId = "no";
        strAddDeviceId = prefs.getString("dedup", "no");
        device_id = fileinfo.deviceID;
        if ((strAddDeviceId.equalsIgnoreCase("yes"))
                && (!fileinfo.is_fromSync.equalsIgnoreCase("1"))) {
            String strFilePathforDedup = Utility.getFilePathforDedupUsers(strFullPath);
            try {
                strFilePathforDedup = URLEncoder.encode(strFilePathforDedup, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p="
                    + strFilePathforDedup + "&version=" + version + "&pvtkey=" + pvtkey
                    + "&device_id=" + device_id);

        } else {

            try {
                strFullPath = URLEncoder.encode(strFullPath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&version=" + version + "&pvtkey=" + pvtkey);
        }
        return URL;
    }

    // get server URl of the thumbnail after rotate changes
    public String getServerURLForRatateChanges(FileInfo fileinfo, String strType) {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "IDrivePrefFile", 0);
        String strPath = "/";
        String strFullPath = "";

        if (fileinfo.filepath.endsWith("/")) {
            strFullPath = fileinfo.filepath + fileinfo.filename;
        } else
            strFullPath = fileinfo.filepath + "/" + fileinfo.filename;

        if (!(strFullPath.equals("/"))) {
            int position = strFullPath.lastIndexOf(fileinfo.filename);
            strPath = strFullPath.substring(0, position - 1);
        }
        if (strPath.equals(""))
            strPath = "/";
        String username = "";
        String password = "";
        String pvtkey = "";

        String version;
        // password, private key and path are only encoded once the value before them was encoded
        try {
            username = URLEncoder.encode(prefs.getString("username", ""), "UTF-8");
            try {
                password = URLEncoder.encode(prefs.getString("password", ""), "UTF-8");
                try {
                    prefs.getString("servername", "");
                    pvtkey = prefs.getString("encpassword", "");
                    if ((pvtkey != null) && (!pvtkey.equalsIgnoreCase(""))) {
                        pvtkey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), pvtkey);
                    }

                    pvtkey = URLEncoder.encode(pvtkey, "UTF-8");
                    strFullPath = URLEncoder.encode(strFullPath, "UTF-8");

                } catch (Exception e) {
                    // keep the values as far as they were read
                }
            } catch (Exception e) {
                password = "";
            }
        } catch (Exception e) {
            // credentials stay empty
        }

        if (category.equalsIgnoreCase("search"))

            version = Utility.getFileVersionFromSearchTable(getActivity(), fileinfo.filename,
                    strPath);

        else if (category.equalsIgnoreCase("shortcut"))
            version = Utility.getFileVersionFromShortcutTable(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.startsWith("offline"))
            version = OfflineUtility.getFileVersion(getActivity(), fileinfo.filename, strPath,
                    fileinfo.is_fromSync);
        else if (category.equalsIgnoreCase("sync"))
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, true);
        else
            version = Utility.getFileVersion(getActivity(), fileinfo.filename, strPath, false);
        String URL = "";

        String serveraddress = "";
        if (category.startsWith("offline")) {
            serveraddress = prefs.getString("idrive_sync_server_address", "");
            username = prefs.getString("idrivesync_username", "");
            password = prefs.getString("idrivesync_password", "");

        } else
            serveraddress = prefs.getString("servername", "");
        URL = "https://" + serveraddress + "/sc/evs/getThumbnail";

        if (strType.equalsIgnoreCase("Tiny")) {
            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&thumbnail_type=T" + "&version=" + version + "&pvtkey=" + pvtkey);
        } else if (strType.equalsIgnoreCase("version")) {
            int ver = Integer.valueOf(version);
            ver = ver + 1;
            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&thumbnail_type=I" + "&version=" + String.valueOf(ver) + "&pvtkey=" + pvtkey);
        } else if (strType.equalsIgnoreCase("versionTiny")) {
            int ver = Integer.valueOf(version);
            ver = ver + 1;
            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&thumbnail_type=T" + "&version=" + String.valueOf(ver) + "&pvtkey=" + pvtkey);
        } else {
            URL = new String(URL + "?uid=" + username + "&pwd=" + password + "&p=" + strFullPath
                    + "&thumbnail_type=I" + "&version=" + version + "&pvtkey=" + pvtkey);
        }
        return URL;
    }

}
