package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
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
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.CheckVersionInterface;
import com.dordero.android.idriveonline.util.DownloadInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.DownloadTask;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfo;
import com.dordero.android.idriveonline.util.GetTokenInterface;
import com.dordero.android.idriveonline.util.GetTokenShareInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.OtherFileInfo;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

import permissions.dispatcher.PermissionUtils;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Pager screen for a selected file. It opens, streams or downloads the file and handles the
 * storage-permission result. Many task and dialog callbacks land here, so the fields below hold
 * the current selection between calls.
 */
public class PagerFragment extends Fragment implements
        ViewPager.OnPageChangeListener, View.OnClickListener, MultipleDeleteInterFace,
        CommonShareInterface, ExportDialogFragment.ExportInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface,
        TwitterWebviewFragment.TwitterCallBackInterface, DownloadInterface, ShareSettingInterface,
        CheckVersionInterface, GetTokenInterface,
        FileVersionListingFragment.FileVersionClickListener, RotateInterface,
        ShowSDcardInterface, DownloadProcessInterface, PhotoViewAttacher.OnPhotoTapListener,
        GetTokenShareInterface, View.OnLongClickListener {

    Intent imageReturnedIntent;
    public FileInfo selectedFile = null;
    public OtherFileInfo selectedOtherFile = null;
    private int position = 0;
    private String category = null;
    private String strSelectedDrivePath = "";
    private ProgressBar progressBar = null;
    private FragmentActivity oActivity = null;
    private String exportPath = "";
    private String exportFileName = "";
    private Context mContext;
    private String export_fromSync = "";
    private String deviceServerID;
    public String strFileName = "";
    public String strIsfromsync = "0";
    public boolean isPagerView = false;
    public DownloadTask downloadTask = null;
    public OfflineUtility oOfflineUtility = new OfflineUtility();
    private boolean isFromSharedByMe;
    Dialog dialogForOpenSettings;
    private boolean showRationale;
    private String[] storagePermissions;

    @Override
    public void streamingShareFile(String result, String fileType,
                                   String authToken, String filePath, String mp4Stream, boolean useServerName) {
        // Only an exact "SUCCESS" (any case) starts playback. Every other reply is matched against
        // known server messages, and anything unmatched is shown as the toast text.
        if (result.equalsIgnoreCase("SUCCESS")) {

            try {
                // The whole path is encoded, slashes included, so it sits in the URL as one
                // segment. For example "/Music/a b.mp3" becomes "%2FMusic%2Fa+b.mp3". UTF-8 is
                // always supported, so the raw path is kept only in theory.
                filePath = URLEncoder.encode(filePath, "UTF-8");
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
            SharedPreferences oPrefs = getActivity().getSharedPreferences(
                    "IDrivePrefFile",
                    Context.MODE_PRIVATE);
            // URLEncoder leaves "." unchanged, so the extension survives encoding. A name with no
            // dot gives lastIndexOf -1, and the whole encoded path becomes the "extension". The
            // MIME lookup then usually returns null.
            String extension = filePath.substring(filePath.lastIndexOf(".") + 1);
            String streamingServer;
            if (useServerName)
                streamingServer = oPrefs.getString("servername", "");
            else
                streamingServer = oPrefs.getString("shareevsserver", "");

            String url = "https://" + streamingServer + "/evs/" + "datafiles/"
                    + filePath + "?token=" + authToken;


            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    extension.toLowerCase(Locale.getDefault()));

            Intent shareIntent = new Intent(Intent.ACTION_VIEW);

            // Audio keeps its own MIME type. Everything else is handed over as video, with
            // "&mp4_stream=yes" added when mp4Stream is "y" or fileType is "video".
            if (fileType.equalsIgnoreCase("audio")) {
                shareIntent.setDataAndType(Uri.parse(url), type);
            } else {
                if (mp4Stream.equalsIgnoreCase("y") || fileType.equalsIgnoreCase("video")) {
                    url += "&mp4_stream=yes";
                }
                shareIntent.setDataAndType(Uri.parse(url), "video/*");
            }

            shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // Resolving first turns "no viewer installed" into a toast instead of a crash. The
                // catches still cover a viewer that disappears or refuses the intent.
                List<ResolveInfo> list_external = getActivity()
                        .getPackageManager().queryIntentActivities(shareIntent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                if (list_external.size() <= 0) {
                    Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    startActivity(shareIntent);
                }
            } catch (ActivityNotFoundException oActNotFound) {
                Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                        Toast.LENGTH_SHORT).show();

            } catch (Exception oEx) {
                Toast.makeText(mContext, R.string.ERROR_NO_VIEWER,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (result.toLowerCase(Locale.getDefault()).indexOf(
                "invalid username or password") != -1
                || result.equalsIgnoreCase("INVALID PASSWORD")) {
            // Credential, blocked, cancelled, unconfigured and authentication-failure replies all
            // wipe local data before the message. Maintenance and connection errors only show a
            // message.
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.ERROR_PASSWORD_CHANGE,
                    Toast.LENGTH_SHORT).show();
        } else if (result != null
                && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.account_blocked,
                    Toast.LENGTH_SHORT).show();
        } else if (result
                .equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.deleteAlldata(mContext);
            Toast.makeText(mContext, R.string.try_to_access_cancelled_account,
                    Toast.LENGTH_SHORT).show();
        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
            // an invalid server address shows nothing
        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(
                    mContext,
                    mContext.getResources().getString(
                            R.string.accountnotyetconfigured));
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(mContext);
            Utility.showToast(mContext, mContext
                    .getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

        } else if (result
                .equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            // Maintenance is temporary, so stored data stays and a longer toast is used.
            Utility.showLongToast(mContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg))) {
            Utility.showToast(mContext, getResources().getString(
                    R.string.server_error_connection_msg));
        } else {
            Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on a toolbar button shows its label, centred horizontally, as a tooltip.
        switch (v.getId()) {

            case R.id.id_delete:
                Toast toastDelete = Toast.makeText(oActivity,
                        R.string.delete, Toast.LENGTH_SHORT);
                toastDelete.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastDelete.show();
                break;

            case R.id.id_export:
                Toast toastMenu = Toast.makeText(oActivity,
                        R.string.menu_export, Toast.LENGTH_SHORT);
                toastMenu.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastMenu.show();
                break;

            case R.id.id_hide_fragment:
                Toast toastTab = Toast.makeText(oActivity,
                        R.string.FULL_VIEW, Toast.LENGTH_SHORT);
                toastTab.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastTab.show();
                break;

            case R.id.id_offline_icon:
                Toast toastOff = Toast.makeText(oActivity,
                        R.string.btn_offline, Toast.LENGTH_SHORT);
                toastOff.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastOff.show();
                break;

            case R.id.id_open:
                Toast toastOpen = Toast.makeText(oActivity, R.string.OPEN,
                        Toast.LENGTH_SHORT);
                toastOpen.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastOpen.show();
                break;

            case R.id.id_save:
                Toast toastSave = Toast.makeText(oActivity, R.string.save,
                        Toast.LENGTH_SHORT);
                toastSave.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastSave.show();
                break;

            case R.id.id_share:
                Toast toastShare = Toast.makeText(oActivity, R.string.share,
                        Toast.LENGTH_SHORT);
                toastShare.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastShare.show();
                break;

            case R.id.id_thumbnail:
                Toast toastthumb = Toast.makeText(oActivity,
                        R.string.THUMBNAIL, Toast.LENGTH_SHORT);
                toastthumb.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                toastthumb.show();
                break;

            default:
                break;
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * Whichever way the permission check comes out, the same generated dispatcher call runs. It
     * requests storage permissions if needed and runs save once they are granted.
     */
    public void callSave() {
        if (!permissions.dispatcher.PermissionUtils.hasSelfPermissions(oActivity, storagePermissions)) {
            if (permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(oActivity, storagePermissions)) {
                PagerFragmentPermissionsDispatcher.saveWithCheck(PagerFragment.this);
            } else {
                PagerFragmentPermissionsDispatcher.saveWithCheck(PagerFragment.this);
            }
        } else {
            PagerFragmentPermissionsDispatcher.saveWithCheck(PagerFragment.this);
        }
    }

    public void callShowDialog() {
        showDialog(5);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Custom handling runs only when at least one permission was denied. A full grant, or an
        // empty result from a cancelled request, goes straight to the generated dispatcher.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Context ctx = mContext;
        SharedPreferences.Editor editor = ctx.getSharedPreferences("IDrivePremissionFile", Context.MODE_PRIVATE).edit();

        // storagePermissions and dialogForOpenSettings must already be set before any denial
        // arrives here.
        if ((grantResults.length > 0) && ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
            List<String> permissionRequested = new ArrayList<>();
            List<String> requestPermissionlist = new ArrayList<>();
            if (PermissionUtils.shouldShowRequestPermissionRationale(oActivity, storagePermissions)) {
                // requestPermissionlist ends up holding storage permissions not in this request,
                // plus those in this request that were granted. Example: storage {READ, WRITE},
                // request {READ, WRITE}, results {GRANTED, DENIED} gives {READ}.
                for (int i = 0; i < storagePermissions.length; i++)
                    requestPermissionlist.add(storagePermissions[i]);

                for (int i = 0; i < permissions.length; i++)
                    permissionRequested.add(permissions[i]);

                requestPermissionlist.removeAll(permissionRequested);

                for (int i = 0; i < permissions.length; i++) {
                    // grantResults is read in step with permissions, index for index.
                    if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                        requestPermissionlist.add(permissions[i]);
                    }
                }
                List<String> deniedWPermission = new ArrayList<>();
                for (int sPermission = 0; sPermission < storagePermissions.length; sPermission++) {
                    String mPer = storagePermissions[sPermission];
                    // After a denial with "don't ask again", Android reports no rationale, so such
                    // a permission lands in deniedWPermission. showRationale is overwritten on
                    // each pass and keeps the value for the last storage permission.
                    showRationale = shouldShowRequestPermissionRationale(mPer);
                    if (!showRationale && !requestPermissionlist.contains(mPer)) {
                        deniedWPermission.add(storagePermissions[sPermission]);
                    }
                }
                // commit() writes synchronously, so the flag is stored before the dialog or
                // dispatcher runs.
                editor.putBoolean("isNeverAskAgain", showRationale);
                editor.commit();
                // Any permission that can no longer be requested sends the user to the settings
                // dialog instead of the dispatcher. An already visible dialog is left as is.
                if (deniedWPermission.size() > 0) {
                    //Show Dialog
                    if (dialogForOpenSettings.isShowing())
                        return;
                    showSnackBar();
                } else {
                    // With nothing permanently denied, the generated dispatcher handles the denial
                    // itself.
                    PagerFragmentPermissionsDispatcher.onRequestPermissionsResult(PagerFragment.this, requestCode, grantResults);
                }
                return;
            } else {
                // Same steps as the rationale branch above; only the branch taken differs.
                for (int i = 0; i < storagePermissions.length; i++)
                    requestPermissionlist.add(storagePermissions[i]);

                for (int i = 0; i < permissions.length; i++)
                    permissionRequested.add(permissions[i]);

                requestPermissionlist.removeAll(permissionRequested);

                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                        requestPermissionlist.add(permissions[i]);
                    }
                }
                List<String> deniedWPermission = new ArrayList<>();
                for (int sPermission = 0; sPermission < storagePermissions.length; sPermission++) {
                    String mPer = storagePermissions[sPermission];
                    showRationale = shouldShowRequestPermissionRationale(mPer);
                    if (!showRationale && !requestPermissionlist.contains(mPer)) {
                        deniedWPermission.add(storagePermissions[sPermission]);
                    }
                }
                editor.putBoolean("isNeverAskAgain", showRationale);
                editor.commit();
                if (deniedWPermission.size() > 0) {
                    //Show Dialog
                    if (dialogForOpenSettings.isShowing())
                        return;
                    showSnackBar();
                } else {
                    PagerFragmentPermissionsDispatcher.onRequestPermissionsResult(PagerFragment.this, requestCode, grantResults);
                }
                return;
            }
        }
        PagerFragmentPermissionsDispatcher.onRequestPermissionsResult(PagerFragment.this, requestCode, grantResults);
    }

    private void showSnackBar() {
        // The layout is set on every call, so the views below are looked up again each time.
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        TextView rationale_txt = dialogForOpenSettings.findViewById(R.id.textView);
        // Keeps a second denial from re-wiring and re-showing a dialog that is already up.
        if (dialogForOpenSettings.isShowing())
            return;
        rationale_txt.setText(R.string.permission_deny_storage_rationale);

        Button openbtn = dialogForOpenSettings.findViewById(R.id.button);
        openbtn.setText(R.string.open_settings);
        openbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before leaving for the app details screen, so it is not still showing
                // on return.
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(oActivity);
            }
        });
        dialogForOpenSettings.show();
    }


    /**
     * Picks the file to open, works out its local version, then opens a local copy or downloads
     * it. Without a network, only the offline category can open anything, and only from a local
     * copy.
     */
    public void callOpenFile(String source, String filePath, String userEmailId,
                             String openVerison, String serverVersionForOpen) {
        if (Utility.isOnline(getActivity().getApplicationContext())) {
            try {
                // Position -1, or a video name that gets a thumbnail, uses the drive path and name
                // fields instead of the selected objects.
                if (position == -1 || Utility.willThumbFormForVideo(strFileName)) {
                    exportPath = strSelectedDrivePath;
                    exportFileName = strFileName;
                } else {
                    if (this.selectedFile != null) {
                        exportPath = this.selectedFile.filepath;
                        exportFileName = this.selectedFile.filename;
                    } else if (this.selectedOtherFile != null) {
                        exportPath = this.selectedOtherFile.filepath;
                        exportFileName = this.selectedOtherFile.filename;
                    } else {
                        exportPath = strSelectedDrivePath;
                        exportFileName = strFileName;
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            // In the offline category, a null selectedFile falls back to selectedOtherFile, which
            // must then be non-null.
            if (category.startsWith("offline")) {
                if (this.selectedFile != null) {
                    export_fromSync = this.selectedFile.is_fromSync;
                } else
                    export_fromSync = selectedOtherFile.is_fromSync;
            } else {
                if (this.selectedFile != null) {
                    export_fromSync = this.selectedFile.is_fromSync;
                } else
                    export_fromSync = strIsfromsync;
            }
            String version = "";
            // A null openVerison is treated as "". An empty version means the stored version is
            // looked up in the table for the category.
            if (openVerison == null)
                openVerison = version;
            else
                version = openVerison;
            if (version.equals("")) {
                // "offline" and "sharelist" match by prefix; "search", "shortcut" and "sync" must
                // match exactly, ignoring case.
                if (category.equalsIgnoreCase("search")) {
                    version = Utility.getFileVersionFromSearchTable(getActivity(),
                            exportFileName, exportPath);
                } else if (category.equalsIgnoreCase("shortcut")) {
                    version = Utility.getFileVersionFromShortcutTable(
                            getActivity(), exportFileName, exportPath,
                            strIsfromsync);
                } else if (category.startsWith("offline")) {
                    version = OfflineUtility.getFileVersion(
                            getActivity(), exportFileName, exportPath,
                            strIsfromsync);
                } else if (category.startsWith("sharelist")) {
                    version = Utility
                            .getFileVersionFromSharelistTable(getActivity(),
                                    exportFileName, exportPath);
                } else if (category.equalsIgnoreCase("sync")) {
                    version = Utility.getFileVersion(getActivity(), exportFileName,
                            exportPath, true);
                } else {
                    version = Utility.getFileVersion(getActivity(), exportFileName,
                            exportPath, false);
                }
            }
            // When true, a local copy is opened if one exists and a download runs only when none
            // is found. When false, every non-offline category downloads again.
            boolean check = Utility
                    .checkVersionForDownload(exportPath, serverVersionForOpen,
                            exportFileName, getActivity().getApplicationContext());

            if (check) {
                File file = null;
                if (category.startsWith("offline"))
                    file = oOfflineUtility.doesFileExist(
                            getActivity().getApplicationContext(),
                            exportPath, exportFileName, strIsfromsync);
                else
                    file = Utility.doesFileExist1(getActivity()
                                    .getApplicationContext(), exportPath, exportFileName,
                            strIsfromsync);
                if (file != null) {
                    // In pager view the file goes out through imageReturnedIntent, which must
                    // already be built. Otherwise openFileIntent picks the viewer.
                    if (isPagerView) {
                        // The authority, package name plus ".provider", has to match a
                        // FileProvider the app declares. Otherwise getUriForFile throws
                        // IllegalArgumentException.
                        Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                        imageReturnedIntent.putExtra(Intent.EXTRA_STREAM,
                                uriForFile);
                        startActivity(imageReturnedIntent);
                    } else {
                        Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                        openFileIntent(exportPath, exportFileName, uriForFile);
                    }
                } else {
                    // Shown before the task starts. This path reads progressBar without the null
                    // check used in the other branch.
                    progressBar.setVisibility(View.VISIBLE);

                    if (category.startsWith("offline")) {
                        // Offline downloads pass an empty server version instead of
                        // serverVersionForOpen.
                        downloadTask = new DownloadTask(getActivity()
                                .getApplicationContext(), PagerFragment.this, false,
                                export_fromSync, "", deviceServerID);
                    } else {
                        downloadTask = new DownloadTask(getActivity()
                                .getApplicationContext(), PagerFragment.this, false,
                                export_fromSync, serverVersionForOpen, deviceServerID);
                    }

                    // Joins folder and name without doubling the slash: "/Photos/" and "/Photos"
                    // both give "/Photos/a.jpg". The task params are always name, full path,
                    // version.
                    if (exportPath.endsWith("/")) {
                        // From API 14 the task is queued on THREAD_POOL_EXECUTOR; older devices
                        // use plain execute().
                        if (android.os.Build.VERSION.SDK_INT >= 14) {
                            downloadTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{exportFileName,
                                            exportPath + exportFileName, version});
                        } else {
                            downloadTask
                                    .execute(new String[]{exportFileName,
                                            exportPath + (exportFileName), version});
                        }
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= 14) {
                            downloadTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{
                                            exportFileName,
                                            exportPath + "/" + (exportFileName),
                                            version});
                        } else {
                            downloadTask.execute(new String[]{exportFileName,
                                    exportPath + "/" + (exportFileName),
                                    version});
                        }
                    }
                }
            } else {
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
                if (category.startsWith("offline")) {
                    // The offline category starts no download here, so the bar is hidden again at
                    // once.
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    File file = oOfflineUtility.doesFileExist(
                            getActivity().getApplicationContext(),
                            exportPath, exportFileName, strIsfromsync);
                    if (file != null) {
                        if (isPagerView) {
                            Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                            imageReturnedIntent.putExtra(Intent.EXTRA_STREAM,
                                    uriForFile);
                            startActivity(imageReturnedIntent);
                        } else {
                            Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                            openFileIntent(exportPath, exportFileName, uriForFile);
                        }
                    } else {
                        Utility.showToast(getActivity().getApplicationContext(),
                                getResources().getString(
                                        R.string.OFFLINE_DOWNLOAD_MSG));
                    }
                } else {
                    // For share lists the fourth argument is a boolean, false when the file is
                    // shared by the user and true otherwise, instead of export_fromSync.
                    if (category.equalsIgnoreCase("sharelist")) {
                        if (isFromSharedByMe) {
                            downloadTask = new DownloadTask(getActivity()
                                    .getApplicationContext(), PagerFragment.this, false,
                                    false, serverVersionForOpen, deviceServerID);
                        } else {
                            downloadTask = new DownloadTask(getActivity()
                                    .getApplicationContext(), PagerFragment.this, false,
                                    true, serverVersionForOpen, deviceServerID);
                        }

                    } else {
                        downloadTask = new DownloadTask(getActivity()
                                .getApplicationContext(), PagerFragment.this, false,
                                export_fromSync, serverVersionForOpen, deviceServerID);
                    }
                    if (exportPath.endsWith("/")) {
                        if (android.os.Build.VERSION.SDK_INT >= 14) {
                            downloadTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{exportFileName,
                                            exportPath + exportFileName, version});
                        } else {
                            downloadTask
                                    .execute(new String[]{exportFileName,
                                            exportPath + (exportFileName), version});
                        }
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= 14) {
                            downloadTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{
                                            exportFileName,
                                            exportPath + "/" + (exportFileName),
                                            version});
                        } else {
                            downloadTask.execute(new String[]{exportFileName,
                                    exportPath + "/" + (exportFileName), version});
                        }
                    }
                }
            }
        } else {
            // Without a network only offline files can open. This path reads selectedOtherFile, so
            // it must be set.
            if (category.startsWith("offline")) {
                exportPath = this.selectedOtherFile.filepath;
                exportFileName = this.selectedOtherFile.filename;
                File file = null;

                if (category.startsWith("offline"))
                    file = oOfflineUtility.doesFileExist(
                            getActivity().getApplicationContext(),
                            exportPath, exportFileName, strIsfromsync);
                else
                    file = Utility.doesFileExist1(getActivity()
                                    .getApplicationContext(), exportPath, exportFileName,
                            strIsfromsync);
                if (file != null) {
                    if (isPagerView) {
                        Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                        imageReturnedIntent.putExtra(Intent.EXTRA_STREAM,
                                uriForFile);
                        startActivity(imageReturnedIntent);
                    } else {
                        Uri uriForFile = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file);
                        openFileIntent(exportPath, exportFileName, uriForFile);
                    }
                } else {
                    Utility.showToast(getActivity().getApplicationContext(),
                            getResources().getString(R.string.FILE_NOT_AVAIL_MSG));
                }
            } else {
                // Every other category needs a connection, so only the no-internet message is
                // shown.
                Utility.showToast(getActivity().getApplicationContext(),
                        Utility.getNoInternetErrorMessage(mContext));
            }
        }
    }


}
