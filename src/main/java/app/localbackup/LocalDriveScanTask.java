/*
 * Walks an SMB share from rootPath and records every visible, non-temporary file in the local
 * drive index under the current user, together with a size parsed from the file's name. For each
 * folder, the subfolders are recursed first and then the folder's files are saved, each through a
 * fresh LocalDriveStore insert. The lists given at construction are not read by the scan. After it
 * finishes they are handed back unchanged to the ScanCallback, either both together or just the
 * one chosen by useFirstList.
 */
package app.localbackup;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import listeners.ScanCallback;
import util.AppPrefs;
import app.util.BackgroundTask;

import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;

public class LocalDriveScanTask extends BackgroundTask<Void, Void, Void> {

    private ArrayList<String> primaryList = null;
    private ArrayList<String> secondaryList = null;
    /**
     * With the two-list constructor this stays false. If one of the two lists is null,
     * onPostExecute then reports secondaryList with false.
     */
    private boolean useFirstList = false;
    private Context context = null;
    ScanCallback callback = null;

    String wifiUsername = "", wifiPassword = "", username = "";
    String rootPath = "";

    public LocalDriveScanTask(ArrayList<String> primaryList, ArrayList<String> secondaryList, Context context, ScanCallback callback, String path) {
        this.primaryList = primaryList;
        this.secondaryList = secondaryList;
        this.context = context;
        this.callback = callback;
        this.rootPath = path;
        SharedPreferences prefs = AppPrefs.getPreferences();
        wifiUsername = prefs.getString("wifidevice_username", "admin");
        wifiPassword = prefs.getString("wifidevice_password", "");
        username = prefs.getString("username", "");
    }

    public LocalDriveScanTask(ArrayList<String> fileList, boolean useFirstList, Context context, ScanCallback callback, String path) {
        if (useFirstList) {
            this.primaryList = fileList;
        } else {
            this.secondaryList = fileList;
        }

        this.useFirstList = useFirstList;
        this.context = context;
        this.callback = callback;
        this.rootPath = path;

        SharedPreferences prefs = AppPrefs.getPreferences();
        wifiUsername = prefs.getString("wifidevice_username", "admin");
        wifiPassword = prefs.getString("wifidevice_password", "");
        username = prefs.getString("username", "");
    }

    private void saveLocalDriveEntry(String filePath, String fileSize, String username) {

        try {
            ContentValues values = new ContentValues();
            values.put("localdrivefilepath", filePath);
            values.put("localdrivefilesize", fileSize);
            LocalDriveStore localDriveStore = new LocalDriveStore(context);
            localDriveStore.insert2(values, username);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        startScan();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Both lists present means the two-list form was used. Otherwise only the list chosen by
        // useFirstList is reported.
        if (primaryList != null && secondaryList != null) {
            callback.onListsScanned(primaryList, secondaryList);
        } else {
            if (useFirstList) {
                callback.onListScanned(primaryList, useFirstList);
            } else {
                callback.onListScanned(secondaryList, useFirstList);
            }
        }
    }

    /**
     * Recursive depth-first walk. A trailing slash is added when missing, because SMB directory
     * URLs need one to be listed.
     */
    public void scanFiles(String path) {
        SmbFile remoteDir;

        NtlmPasswordAuthentication rs = new NtlmPasswordAuthentication(null, wifiUsername, wifiPassword);

        // Subfolders, skipping hidden ones and the thumbnail cache
        SmbFileFilter rf = new SmbFileFilter() {
            @Override
            public boolean accept(SmbFile f) throws SmbException {
                // Directory names from SMB end in "/", so the thumbnail folder is matched together
                // with its slash.
                return (f.isDirectory()
                        && !f.isHidden()
                        && !f.getName().equalsIgnoreCase("idrive.thumbs/"));
            }

        };

        // Visible files that are not temporary
        SmbFileFilter rf2 = new SmbFileFilter() {
            @Override
            public boolean accept(SmbFile f) throws SmbException {
                return (f.isFile()
                        && !f.isHidden()
                        && !f.getName().equalsIgnoreCase("temp")
                        && !f.getName().endsWith(".temp"));
            }

        };

        try {
            if (!path.endsWith("/"))
                remoteDir = new SmbFile(path + "/", rs);
            else
                remoteDir = new SmbFile(path, rs);
        } catch (MalformedURLException e) {
            // A malformed URL leaves this folder unscanned without stopping the caller's loop.
            remoteDir = null;
            e.printStackTrace();
        }
        try {
            if (remoteDir != null && remoteDir.isDirectory()) {
                // The same folder is listed twice, once with each filter.
                SmbFile[] dirlist = remoteDir.listFiles(rf);
                SmbFile[] filelist = remoteDir.listFiles(rf2);

                if (dirlist != null) {
                    for (int i = 0; i < dirlist.length; i++) {
                        scanFiles(dirlist[i].getPath());
                    }
                }

                if (filelist != null && filelist.length > 0) {
                    String fileName;
                    String filePath;
                    String fileSize;
                    for (int i = 0; i < filelist.length; i++) {
                        fileName = filelist[i].getName();
                        filePath = filelist[i].getPath();
                        // Strips the extension, then reads the text after the last underscore as
                        // the size. Example: "photo_204800.jpg" gives "204800", "notes.txt" gives
                        // "0", and "a.b_12.txt" gives "12".
                        if (fileName.lastIndexOf(".") != -1) {
                            fileName = fileName.substring(0, fileName.lastIndexOf("."));
                        }
                        // The size is stored after the last underscore of the name
                        if (fileName.lastIndexOf("_") != -1) {
                            fileSize = fileName.substring(fileName.lastIndexOf("_") + 1);
                        } else {
                            fileSize = "0";
                        }
                        saveLocalDriveEntry(filePath, fileSize, username);
                    }
                }
            }

        } catch (SmbException e) {
            // A SmbException here stops this folder, including files not yet saved, but the calling level
            // continues with its remaining entries.
            e.printStackTrace();
        }
    }

    public void startScan() {
        // A null root scans nothing, but onPostExecute still reports to the callback.
        if (rootPath != null) {
            scanFiles(rootPath);
        }
    }
}
