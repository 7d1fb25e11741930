/*
 * Queues files from an SMB backup share to be restored onto device storage. On the background
 * thread, each name or id in the primary list and then the secondary list is looked up in the
 * local index of scanned share files. Every matching row whose remote file still exists is mapped
 * to a local destination, and a "new" download record is written unless one already exists for
 * that source path. After both lists, LocalBackupDownloadService is started. Files already on the
 * device with the same size are counted, reported in a toast afterwards, and then the callback is
 * told the restore is queued.
 */
package app.localbackup;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.widget.Toast;

import listeners.BackupCallback;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;

import com.dordero.android.idriveonline.R;
import com.dordero.android.localbackup.LocalBackupDownloadService;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.smb.SmbFile;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;

import storage.StorageException;
import storage.StorageUtils;

public class LocalBackupRestoreTask extends BackgroundTask<Void, Void, Void> {

    private ArrayList<String> primaryList = null;
    private ArrayList<String> secondaryList = null;
    DownloadRecordDao dbHelper = null;
    private Context context = null;
    BackupCallback callback = null;
    String rootPath = "";

    /**
     * SMB credentials come from preferences, and the device user defaults to "admin". username
     * selects the index rows and the per-user backup root folder.
     */
    String wifiUsername = "", wifiPassword = "", username = "";
    /**
     * Incremented on the background thread, then read in onPostExecute.
     */
    int restoredCount = 0;

    /**
     * Both are filled at the start of doInBackground, before any row is processed, because
     * restoreFile maps destinations against them.
     */
    private String sdcardPath = "";
    private String secondaryStoragePath = "";

    /**
     * Either list may be null, and a null list is skipped.
     */
    public LocalBackupRestoreTask(ArrayList<String> primaryList, ArrayList<String> secondaryList, Context context, BackupCallback callback, String path) {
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

    private void addDownloadEntryIfNew(String fileName, String srcPath, String destPath, String fileType) {
        // Duplicates are detected by source path with status "new" only. A record for the same
        // path in another status does not stop a new insert.
        if (!isDownloaded(context, srcPath, "new")) {
            addDownloadEntry(fileName, srcPath, destPath, fileType);
        }
    }

    private void addDownloadEntry(String fileName, String srcPath, String destPath, String fileType) {
        try {
            ContentValues values = new ContentValues();
            values.put("filename", fileName);
            values.put("localbackupdownloaddestfilepath", destPath);
            values.put("localbackupdownloadfilestatus", "new");
            values.put("localbackupdownloadsrcfilepath", srcPath);
            values.put("localbackupdownloadfiletype", fileType);
            new DownloadRecordDao(context).insertRecord(values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        sdcardPath = getExternalStoragePath();
        secondaryStoragePath = getSecondaryStoragePath();
        processPrimaryList();
        processSecondaryList();

        Intent serviceIntent = new Intent(context, LocalBackupDownloadService.class);
        context.startService(serviceIntent);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Only files skipped because a same-sized copy already exists at the destination are
        // counted here.
        if (restoredCount > 0) {
            String msg = restoredCount + " " + context.getResources().getString(R.string.FILES_ALREADY_RESTRORED);
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
        callback.onRestoreQueued();
    }


    public void processPrimaryList() {

        if (primaryList != null) {
            for (int i = 0; i < primaryList.size(); i++) {
                restoreFile(primaryList.get(i));
            }
        }
    }

    public void processSecondaryList() {
        if (secondaryList != null) {
            for (int i = 0; i < secondaryList.size(); i++) {
                restoreFile(secondaryList.get(i));
            }
        }
    }

    /**
     * Processes every index row that matches the name or id. A failure on one row is printed and
     * the loop moves on to the next row, and the cursor is closed in finally.
     */
    public void restoreFile(String fileNameOrId) {
        Cursor mCursor = null;
        try {
            String filePath = "";
            // One authentication object is shared by every SmbFile created in this call.
            NtlmPasswordAuthentication rs = new NtlmPasswordAuthentication(null, wifiUsername, wifiPassword);
            mCursor = AppUtils.queryByNames(context, fileNameOrId, username);
            String destinationDir;

            if (mCursor == null || mCursor.getCount() <= 0) {
                return;
            }
            String destinationPath;
            mCursor.moveToFirst();
            do {
                try {
                    filePath = mCursor.getString(mCursor.getColumnIndex("localdrivefilepath"));
                    SmbFile remoteFile = new SmbFile(filePath, rs);
                    // Records for which remoteFile.exists() is false are skipped.
                    if (!remoteFile.exists()) {
                        // A continue inside this do-while still evaluates moveToNext, so a skipped
                        // row advances to the next one.
                        continue;
                    }
                    String commonRootPath = "/Examplesoft Mobile Backup/" + username + "/";
                    String fileSize = mCursor.getString(mCursor.getColumnIndex("localdrivefilesize"));

                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

                    // The four data archives keep their stored name. Every other file has its size
                    // suffix removed.
                    boolean isDataArchive = fileName.equalsIgnoreCase("contacts.zip");
                    isDataArchive = isDataArchive || (fileName.equalsIgnoreCase("calllogs.zip") || fileName.equalsIgnoreCase("sms.zip")
                            || fileName.equalsIgnoreCase("events.zip"));
                    String name;
                    String extn = "";

                    if (isDataArchive) {
                        name = "";
                    } else {
                        // Stored names carry a "_<size>" suffix before the extension
                        String fileNameAndExtn = filePath.substring(filePath.lastIndexOf("/") + 1);
                        // Example: ".../beach_204800.jpg" gives extn "jpg" and the base
                        // "beach_204800", so name is "beach" and fileName is "beach.jpg". A name
                        // with no dot or no underscore throws here, and the catch below skips that
                        // row.
                        extn = fileNameAndExtn.substring(fileNameAndExtn.lastIndexOf(".") + 1);
                        String fileNameWithoutExtn = fileNameAndExtn.substring(0, fileNameAndExtn.lastIndexOf("."));
                        name = fileNameWithoutExtn.substring(0, fileNameWithoutExtn.lastIndexOf("_"));
                        fileName = name + "." + extn;
                    }

                    int lastSlashIndex = filePath.lastIndexOf("/");

                    String relativePath = filePath.substring(0, lastSlashIndex);
                    // Cuts everything before the per-user backup root, removes the root itself,
                    // and keeps the text from the first remaining slash, which also drops the
                    // first folder after the root. Example: "<root>/A/Photos/DCIM" becomes
                    // "/Photos/DCIM".
                    int commonPathIndex = relativePath.indexOf(commonRootPath);

                    if (commonPathIndex != -1) {
                        relativePath = relativePath.substring(commonPathIndex);
                    }
                    relativePath = relativePath.replace(commonRootPath, "");
                    destinationDir = relativePath.substring(relativePath.indexOf("/"));

                    // The data folders go to fixed Restore subfolders. Their entry is added after
                    // this if-chain, with an empty file type.
                    if (destinationDir.startsWith("/Contacts")) {
                        destinationPath = AppUtils.getLocalStoragePath("Restore/Contacts", context);
                    } else if (destinationDir.startsWith("/Calendar")) {
                        destinationPath = AppUtils.getLocalStoragePath("Restore/Calendar", context);
                    } else if (destinationDir.startsWith("/Call Logs")) {
                        destinationPath = AppUtils.getLocalStoragePath("Restore/Call Logs", context);
                    } else if (destinationDir.startsWith("/SMS")) {
                        destinationPath = AppUtils.getLocalStoragePath("Restore/SMS", context);
                    } else {
                        // Strips the media folder name, so "/Photos/DCIM" becomes "/DCIM".
                        if(destinationDir.startsWith("/Photos")) {

                            destinationDir = destinationDir.replaceFirst("/Photos", "");
                        } else if(destinationDir.startsWith("/Videos")) {

                            destinationDir = destinationDir.replaceFirst("/Videos", "");
                        } else if (destinationDir.startsWith("/Music")) {
                            destinationDir = destinationDir.replaceFirst("/Music", "");
                        } else if (destinationDir.startsWith("/Apps")) {
                            // Apps keep their folder as it is
                        } else if (destinationDir.startsWith("/Other Files" + "/")) {
                            // Other Files names carry one more underscore part, and that part
                            // replaces the indexed size. Example: stored "report_1024_5000.pdf"
                            // gives name "report_1024", so fileName becomes "report.pdf" and
                            // fileSize "1024".
                            if (name.lastIndexOf("_") != -1) {
                                fileName = name.substring(0, name.lastIndexOf("_")) + "." + extn;
                                fileSize = name.substring(name.lastIndexOf("_") + 1);
                            }
                            destinationDir = destinationDir.replaceFirst("/Other Files", "");
                        }
                        // Paths under secondary storage, and paths not already under external
                        // storage, lose their first segment and get sdcardPath in front. Example:
                        // "/x/DCIM" becomes sdcardPath + "/DCIM". A single segment other than
                        // "/Apps" has no second slash, so substring(-1) throws and the row is
                        // skipped.
                        if (!secondaryStoragePath.equals("") && destinationDir.startsWith(secondaryStoragePath)) {
                            if (destinationDir.equals("/Apps")) {
                                destinationDir = sdcardPath + destinationDir;
                            } else {
                                destinationDir = destinationDir.substring(1);
                                int Index = destinationDir.indexOf("/");
                                destinationDir = destinationDir.substring(Index);
                                destinationDir = sdcardPath + destinationDir;
                            }
                        } else if (!destinationDir.startsWith(sdcardPath)) {
                            if (destinationDir.equals("/Apps")) {
                                destinationDir = sdcardPath + destinationDir;
                            } else {
                                destinationDir = destinationDir.substring(1);
                                int Index = destinationDir.indexOf("/");
                                destinationDir = destinationDir.substring(Index);
                                destinationDir = sdcardPath + destinationDir;
                            }
                        }

                        // Rejects any destination whose canonical form falls outside external
                        // storage, for example one containing ".." segments.
                        if (!isInsideDir(sdcardPath, new File(destinationDir, fileName))) {
                            continue;
                        }

                        // Find a free name; a file of the same size counts as already restored
                        File file = null;
                        int n= 1;
                        boolean isAlreadyRestored = false;
                        // Tries the plain name first. While that file exists, a matching size
                        // (compared as text) marks it already restored. Otherwise the current name
                        // and the next counter n go to appendCounterToName, and the new name is
                        // tried.
                        while(true) {
                            file = new File(destinationDir + File.separator + fileName);
                            if(!file.exists()) {
                                break;
                            }
                            if(AppUtils.getFileLength(destinationDir + File.separator + fileName).equalsIgnoreCase(fileSize)) {
                                isAlreadyRestored = true;
                                restoredCount++;
                                break;
                            }
                            fileName = AppUtils.appendCounterToName(fileName,n);
                            n++;
                        }

                        // Checked again because the counter may have changed the name.
                        if (!isInsideDir(sdcardPath, file)) {
                            continue;
                        }

                        if(isAlreadyRestored) {

                            continue;
                        }

                        String extension = AppUtils.getMimeType(fileName);

                        // Applies the same duplicate check as addDownloadEntryIfNew, and uses the
                        // MIME type of the final name as the file type.
                        if (!isDownloaded(context, filePath, "new")) {
                            addDownloadEntry(fileName, filePath, destinationDir, extension);
                        }
                        continue;
                    }

                    // Reached only for the four data folders; every other path ends with the
                    // continue above.
                    addDownloadEntryIfNew(fileName, filePath, destinationPath, "");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (SmbException e2) {
                    e2.printStackTrace();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            } while (mCursor.moveToNext());
        } catch (Exception e4) {
            e4.printStackTrace();
        } finally {

            if (mCursor != null)
                mCursor.close();
        }
    }


    public boolean isDownloaded(Context context, String filePath, String status) {
        boolean res = false;
        DownloadRecordDao db = new DownloadRecordDao(context);
        try {
            // Any exception from the lookup leaves res false, which the callers treat as "not
            // recorded" and insert.
            res = db.hasEntry(filePath, status);

        } catch (Exception e) {
        }
        return res;
    }

    public String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator
     * suffix keeps "/sdcard2" from matching a base of "/sdcard". A canonicalisation failure
     * throws, and restoreFile's catch turns it into a skipped row.
     */
    private boolean isInsideDir(String baseDir, File target) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Starts from StorageUtils. In both branches, the SECONDARY_STORAGE environment value, cut at
     * its first colon, takes over when that directory exists. Returns "" when neither source
     * yields a path, and then restoreFile skips the secondary-storage mapping.
     */
    public String getSecondaryStoragePath() {

        String secondaryStoragePath = "";
        String path = "";

        StorageUtils.init();

        try {
            path = StorageUtils.getSecondaryStorageDir().getAbsolutePath();
        } catch (StorageException e) {
            path = "";
        }
        if (path.equals("")) {
            path = System.getenv("SECONDARY_STORAGE");
            if (path != null) {
                if (path.contains(":")) {
                    path = path.substring(0, path.indexOf(":"));
                }
            }

            if (path != null) {
                File f = new File(path);

                if (f.exists()) {
                    secondaryStoragePath = path;
                }
            }
        } else {
            secondaryStoragePath = path;
            path = System.getenv("SECONDARY_STORAGE");

            if (path != null) {
                if (path.contains(":")) {
                    path = path.substring(0, path.indexOf(":"));
                }
            }

            if (path != null) {
                File f = new File(path);

                if (f.exists()) {
                    secondaryStoragePath = path;
                }
            }
        }

        return secondaryStoragePath;
    }

    /**
     * Fills only the chosen list. The other list stays null and is skipped.
     */
    public LocalBackupRestoreTask(ArrayList<String> fileList, boolean useFirstList, Context context, BackupCallback callback, String path) {
        if (useFirstList) {
            this.primaryList = fileList;
        } else {
            this.secondaryList = fileList;
        }

        this.context = context;
        this.callback = callback;
        this.rootPath = path;

        SharedPreferences prefs = AppPrefs.getPreferences();
        wifiUsername = prefs.getString("wifidevice_username", "admin");
        wifiPassword = prefs.getString("wifidevice_password", "");
        username = prefs.getString("username", "");
    }
}
