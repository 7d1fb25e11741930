/*
 * Asks the backup server which files it holds under one category folder (photos, videos, music or
 * other files), compares that list with what is on the device, and saves how many local items are
 * not yet backed up. doInBackground calls getSearchResultFromServer, which builds the server path
 * from the category and the "dedup" preference, posts the search through openSearchStream and
 * parses the reply with ResponseParser. On SUCCESS it walks the local media or file list and
 * writes a "not protected" count into shared preferences. onPostExecute then acts on the returned
 * message: it clears the refresh flag on success, wipes local account data on credential or
 * account errors, or shows a message. An "INVALID SERVER ADDRESS" reply starts
 * refreshServerAddress, which fetches a new address on its own thread and runs a fresh task for
 * the same category.
 */
package account;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.upload.UtilityWorkManager;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.ThumbnailUtils;
import app.util.UploadColumns;

/**
 * The String params are ignored; the String result is a status message, SUCCESS or an error text,
 * or null, which onPostExecute maps to UI actions.
 */
public class SpecificCategoryCountTask extends BackgroundTask<String, Void, String> {

    /**
     * Used for preferences, resources, the content resolver and toasts or dialogs, so it must stay
     * valid until onPostExecute has run.
     */
    Context context;
    /**
     * Only 1 (photos), 2 (videos), 6 (music) and 7 (other files) select a folder and a counting
     * branch; any other value searches "/" and writes no count.
     */
    int category;
    /**
     * Holds the same value that doInBackground returns, because the last credential check in
     * onPostExecute reads this field rather than the parameter.
     */
    String result;
    private HashMap<String, String> fileMap;

    public SpecificCategoryCountTask(Context context, int category) {
        this.context = context;
        this.category = category;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns getSearchResultFromServer's value unchanged, including null after an unexpected
     * exception; all counting and preference writes happen here, off the UI thread.
     */
    @Override
    public String doInBackground(String... params) {
        String searchResultFromServer = null;
        result = getSearchResultFromServer();
        searchResultFromServer = result;
        return searchResultFromServer;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // A null result means an unexpected exception was already logged, so no toast or dialog is
        // shown.
        if (result == null) {
            return;
        }

        // The counts were written during the background step, so success only clears the
        // pending-refresh flag and tells listeners that the counts changed.
        if (result != null && result.equalsIgnoreCase("SUCCESS")) {
            AppUtils.setRefreshPending(context, false);
            AppUtils.notifyCountsUpdated(context);
        } else if ((result != null && result.toLowerCase().contains("invalid username or password"))
                || result.equalsIgnoreCase("INVALID PASSWORD")
                || this.result.equalsIgnoreCase("INVALID USER")) {
            // Credential rejection: the message is lowercased before the "invalid username or
            // password" check, so that phrase matches in any case and anywhere in the text. The
            // user is then logged out by wiping all local data.
            AppLogger.appendLog(context, "Utility.deleteAlldata() called from UpdateSpecificCategoryCountTask - > onPostExecute() :: " + result);
            AppUtils.deleteAllData(context);
            Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
        } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
            // Cancelled account: the exact message, ignoring case, wipes local data just like a
            // credential failure does.
            AppLogger.appendLog(context, "Utility.deleteAlldata() called from UpdateSpecificCategoryCountTask - > onPostExecute() 1:: " + result);
            AppUtils.deleteAllData(context);
            Toast.makeText(context, context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
        } else if (result.contains("ACCOUNT IS BLOCKED")) {
            // A case-sensitive substring match, so only the upper-case "ACCOUNT IS BLOCKED"
            // wording triggers the wipe.
            AppLogger.appendLog(context, "Utility.deleteAlldata() called from UpdateSpecificCategoryCountTask - > onPostExecute() 2:: " + result);
            AppUtils.deleteAllData(context);
            Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();

        } else if (result.contains("INVALID SERVER ADDRESS")) {
            // Local data is kept here; a fresh address is fetched and the task is retried with it.
            refreshServerAddress();
        } else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
            // An account that is not configured is treated like a lost login: data is wiped and a
            // toast is shown.
            AppLogger.appendLog(context, "Utility.deleteAlldata() called from UpdateSpecificCategoryCountTask - > onPostExecute() 3:: " + result);
            AppUtils.deleteAllData(context);
            Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            // Unlike the other wipe branches, this one shows a blocking alert dialog instead of a
            // toast.
            AppLogger.appendLog(context, "Utility.deleteAlldata() called from UpdateSpecificCategoryCountTask - > onPostExecute() 4:: " + result);
            AppUtils.deleteAllData(context);
            AppUtils.showAlertDialog(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.contains("Your account is temporarily unavailable")) {
            // A case-sensitive substring match on the server's maintenance wording; it shows a
            // dialog and leaves data untouched.
            AppUtils.showAlertDialog(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            // This value is also what getSearchResultFromServer returns when the connection is
            // refused, so a refused connection ends up here as a plain message.
            AppUtils.showMessage(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase(context.getResources().getString(R.string.server_error_connection_msg))) {
            //do nothing
        } else if (!result.isEmpty() && !result.equals("")) {
            // Any other non-empty text is shown raw, such as a server error description or the
            // no-response message. The generic connection-error text was already matched above and
            // is left silent.
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns the parser message, the parser's error description, or a mapped connection message.
     * It is null if any other exception is thrown. On SUCCESS it also
     * writes the not-protected count for the category.
     */
    private String getSearchResultFromServer() {

        // Credentials and server settings are read through AppPrefs, while the counts go through
        // this editor into the file named by AppUtils.getPrefsName, the same file the photo/video
        // total below reads back.
        SharedPreferences mPrefs = AppPrefs.getPreferences();
        SharedPreferences.Editor ed = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE).edit();

        String result = null;
        fileMap = new HashMap<>();

        String userName = mPrefs.getString("username", "");
        String password = mPrefs.getString("password", "");
        String serverAddress = mPrefs.getString("servername", "");

        // With "yes", server folders are shared and carry no device prefix; any other value,
        // including the default "no", nests each category under "/<local device id>".
        String dedup = mPrefs.getString("dedup", "no");
        // The server-assigned id is sent only in dedup mode, while the local identifier below
        // builds the per-device path prefix.
        String deviceId = mPrefs.getString("device_id_byserver", "");
        String deviceIDLocal = AppUtils.getDeviceIdentifier(context);

        String url = null;
        String path = "/";
        // "*" is sent as the search key so that every file under the category path is returned.
        String searchKey = "*";

        AppLogger.appendLog(context, "Search API called UpdateSpecificCategoryTask");

        url = "https://" + serverAddress + "/sc/evs/searchFiles";

        String specificCategoryPath = "";

        // For example, category 2 with dedup "no" and a local id "abc" gives path "/abc/Videos";
        // with dedup "yes" it gives "/Videos".
        switch (category) {
            case 1:
                specificCategoryPath = "/Photos";
                if (dedup.equalsIgnoreCase("yes"))
                    path = specificCategoryPath;
                else
                    path = "/" + deviceIDLocal + specificCategoryPath;
                break;

            case 2:
                specificCategoryPath = "/Videos";
                if (dedup.equalsIgnoreCase("yes"))
                    path = specificCategoryPath;
                else
                    path = "/" + deviceIDLocal + specificCategoryPath;
                break;

            case 6:
                specificCategoryPath = "/Music";
                if (dedup.equalsIgnoreCase("yes"))
                    path = specificCategoryPath;
                else
                    path = "/" + deviceIDLocal + specificCategoryPath;
                break;

            case 7:
                specificCategoryPath = "/Other Files";
                if (dedup.equalsIgnoreCase("yes"))
                    path = specificCategoryPath;
                else
                    path = "/" + deviceIDLocal + specificCategoryPath;
                break;
        }

        // Both maps come from the parser; the other-files branch looks up the first one by
        // lower-cased server path and compares its value with a local checksum.
        HashMap<String, String> allFilesInAccount = null;
        HashMap<String, ArrayList<String>> allFilesInAccountWithCompressedSize = null;

        InputStream stream = null;
        try {
            // The search key goes into openSearchStream's pathStr argument and becomes the
            // "searchkey" form field, while path becomes the "p" field.
            stream = openSearchStream(url, userName, password, "0",
                    searchKey.trim(), dedup, deviceId, path);

            if (stream != null) {

                // The parser reads the whole stream; getMessage then gives the status that decides
                // between the counting branches and the ERROR branch.
                ResponseParser parser = new ResponseParser(26, context.getApplicationContext());
                parser.parseChecksums(stream);
                result = parser.getMessage();
                AppLogger.appendLog(context, "UpdateSpecificCategoryCountTask API response :: " + result);

                if (result.equalsIgnoreCase("SUCCESS")) {

                    allFilesInAccount = parser.getChecksumByPath();

                    allFilesInAccountWithCompressedSize = parser.getChecksumListsByPath();

                    // The size logging is wrapped in a try so that any failure while logging
                    // cannot stop the counting.
                    try {
                        if ((allFilesInAccount != null) && (allFilesInAccountWithCompressedSize != null)) {
                        AppLogger.appendLog(context, "UpdateSpecificCategoryCountTask total uploaded files count in account : allFilesInAccount :: "+allFilesInAccount.size()+", :: allFilesInAccountWithCompressedSize :: "+allFilesInAccountWithCompressedSize.size());
                        }
                    } catch (Exception e){
                    }

                    // Photos: each gallery image is offered to recordGalleryItem with the server
                    // maps, and then checked with hasGalleryEntry.
                    if (category == 1) {

                        Cursor cursor = BackupUtility.queryImagesCursor(context.getApplicationContext());
                        try {

                        AppLogger.appendLog(context, "UpdateSpecificCategoryCountTask total photos count in device : " + cursor.getCount());

                        ContentValues contentValues = new ContentValues();

                        // With no images on the device the count is 0. The dashboard totals are
                        // only seeded when the provider has no category 1 or 2 upload rows.
                        if (cursor.getCount() == 0) {
                            ed.putString("photoscountnotprotected", "0");
                            ed.apply();
                            if (!hasUploadedMedia(context)) {
                                BackupUtility.saveTotalPhotosCount(context, 0);
                                BackupUtility.saveOtherUploadsPhotosCount(context, 0);
                            }
                        } else {

                            int photosNotProtectedCount = 0;
                            // moveToFirst is needed before the do-while, and it succeeds here
                            // because the count was checked to be non-zero.
                            cursor.moveToFirst();

                            do {
                                int columnIndexAlbum = cursor
                                        .getColumnIndex("bucket_display_name");
                                int columnIndex = cursor.getColumnIndex("_data");
                                int photIdIndex = cursor.getColumnIndex("_id");
                                String album = cursor.getString(columnIndexAlbum);
                                String file_path = cursor.getString(columnIndex);
                                String filePhotoId = cursor.getString(photIdIndex);

                                // The name is the text after the last slash, e.g.
                                // "/sdcard/DCIM/a.jpg" gives "a.jpg".
                                String file_name = file_path.substring(file_path.lastIndexOf("/") + 1);

                                String fileSize = "";

                                // The comparison value is either the file length as a string or a
                                // thumbnail hash, chosen by AppUtils.useFileLength; it is passed
                                // to recordGalleryItem as the size argument.
                                if (AppUtils.useFileLength(context)) {
                                    fileSize = AppUtils.getFileLength(file_path);
                                } else {
                                    fileSize = ThumbnailUtils.getThumbnailHash(context, file_path, filePhotoId, "image");
                                }

                                String mimetype = AppUtils.getMimeType(file_name);

                                // One ContentValues instance is reused for every row.
                                // hasGalleryEntry is asked after recordGalleryItem has seen the
                                // item, so the check reflects whatever that call recorded.
                                UtilityWorkManager.recordGalleryItem(allFilesInAccount, context, file_path, file_name, dedup, deviceIDLocal, album, contentValues, mimetype, fileSize, allFilesInAccountWithCompressedSize);

                                boolean notbackedup = !UtilityWorkManager.hasGalleryEntry(context, file_path, file_name, album);

                                if (notbackedup)
                                    photosNotProtectedCount++;

                            } while (cursor.moveToNext());

                            // This server-side count is used only in the log line below.
                            int photosCountFromServer = UtilityWorkManager.countUploadedInCategory(context, 1);

                            AppLogger.appendLog(context.getApplicationContext(), "UpdateSpecificCategoryCountTask -> getSearchResultFromServer()  ------>>  Local Gallery Photos Cursor Count -> " + cursor.getCount() + " :: uploadedImagesFilesCountFromUploadedGalleryTable -> " + photosCountFromServer + " :: notProtectedPhotosCount -> " + photosNotProtectedCount);

                            ed.putString("photoscountnotprotected", String.valueOf(photosNotProtectedCount));
                            ed.apply();

                            // While no uploaded media rows exist, the dashboard photo totals are
                            // seeded with the not-protected count itself.
                            if (!hasUploadedMedia(context)) {
                                BackupUtility.saveTotalPhotosCount(context, photosNotProtectedCount);
                                BackupUtility.saveOtherUploadsPhotosCount(context, photosNotProtectedCount);
                            }
                        }
                        } finally {
                            // The finally block closes the cursor on every path, including
                            // exceptions thrown inside the loop.
                            cursor.close();
                        }

                    } else if (category == 2) {

                        Cursor cursor = BackupUtility.queryVideosCursor(context.getApplicationContext());

                        ContentValues contentValues = new ContentValues();

                        // A null videos cursor skips counting and leaves the stored video count
                        // untouched.
                        if (cursor != null) {
                            try {

                            AppLogger.appendLog(context, "UpdateSpecificCategoryCountTask total videos count in device : " + cursor.getCount());

                            int videosNotProtectedCount = 0;

                            // Same rules as photos: zero rows store "0", and the totals are seeded
                            // only when there are no uploaded media rows.
                            if (cursor.getCount() == 0) {
                                ed.putString("videoscountnotprotected", "0");
                                ed.apply();
                                if (!hasUploadedMedia(context)) {
                                    BackupUtility.saveTotalVideosCount(context, 0);
                                    BackupUtility.saveOtherUploadsVideosCount(context, 0);
                                }
                            } else {

                                cursor.moveToFirst();

                                do {

                                    int columnIndexAlbum = cursor
                                            .getColumnIndex("bucket_display_name");
                                    int columnIndex = cursor.getColumnIndex("_data");
                                    int videoIdIndex = cursor.getColumnIndex("_id");
                                    String album = cursor.getString(columnIndexAlbum);
                                    String file_path = cursor.getString(columnIndex);
                                    String fileVideoId = cursor.getString(videoIdIndex);

                                    String file_name = file_path.substring(file_path.lastIndexOf("/") + 1);

                                    String fileSize = "";

                                    if (AppUtils.useFileLength(context)) {
                                        fileSize = AppUtils.getFileLength(file_path);
                                    } else {
                                        // Video thumbnails are hashed with the "video" kind, using
                                        // the row's "_id" as the media id.
                                        fileSize = ThumbnailUtils.getThumbnailHash(context, file_path, fileVideoId, "video");
                                    }

                                    String mimetype = AppUtils.getMimeType(file_name);

                                    UtilityWorkManager.recordGalleryItem(allFilesInAccount, context, file_path, file_name, dedup, deviceIDLocal, album, contentValues, mimetype, fileSize, allFilesInAccountWithCompressedSize);

                                    boolean notbackedup = !UtilityWorkManager.hasGalleryEntry(context, file_path, file_name, album);

                                    if (notbackedup)
                                        videosNotProtectedCount++;

                                } while (cursor.moveToNext());

                                int videosCountFromServer = UtilityWorkManager.countUploadedInCategory(context, 2);

                                AppLogger.appendLog(context.getApplicationContext(), "UpdateSpecificCategoryCountTask -> getSearchResultFromServer()  ------>>  Local Gallery Videos Cursor Count -> " + cursor.getCount() + " :: uploadedVideosFilesCountFromUploadedGalleryTable -> " + videosCountFromServer + " :: notProtectedVideosCount -> " + videosNotProtectedCount);

                                ed.putString("videoscountnotprotected", String.valueOf(videosNotProtectedCount));
                                ed.apply();

                                if (!hasUploadedMedia(context)) {
                                    BackupUtility.saveTotalVideosCount(context, videosNotProtectedCount);
                                    BackupUtility.saveOtherUploadsVideosCount(context, videosNotProtectedCount);
                                }
                            }
                            } finally {
                                cursor.close();
                            }
                        }

                        // While nothing is uploaded yet, the combined dashboard total is the sum
                        // of the stored photo and video totals, e.g. 40 + 12 gives 52.
                        if (!hasUploadedMedia(context)) {
                            SharedPreferences prefs = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
                            int totalPhotosCount = prefs.getInt("totalPhotosCountDashboard", 0);
                            int totalVideosCount = prefs.getInt("totalVideosCountDashboard", 0);
                            int total = totalPhotosCount + totalVideosCount;
                            BackupUtility.saveTotalPhotosVideosCount(context, total);
                        }

                    } else if (category == 6) {

                        Cursor cursor = BackupUtility.queryAudioCursor(context.getApplicationContext());

                        ContentValues contentValues = new ContentValues();

                        if (cursor != null) {
                            try {

                            int musicNotProtectedCount = 0;

                            // Music puts its count in both branches and applies the editor once
                            // after the if/else.
                            if (cursor.getCount() == 0) {
                                ed.putString("musiccountnotprotected", "0");
                            } else {
                                cursor.moveToFirst();

                                do {
                                    int columnIndex = cursor.getColumnIndex("_data");
                                    int albumIndex = cursor
                                            .getColumnIndex("album");
                                    // Music uses the MediaStore "_size" column as its comparison
                                    // value instead of the file length or a thumbnail hash.
                                    int sizeIndex = cursor.getColumnIndex("_size");
                                    String album = cursor.getString(albumIndex);
                                    String file_path = cursor.getString(columnIndex);

                                    String file_name = file_path.substring(file_path.lastIndexOf("/") + 1);
                                    String file_path1 = file_path.substring(0, file_path.lastIndexOf("/"));

                                    if (dedup.equalsIgnoreCase("yes")) {
                                    } else {
                                    }

                                    String fileSize = "";

                                    fileSize = cursor.getString(sizeIndex);

                                    // A fixed "music" type is passed instead of one derived from
                                    // the file extension.
                                    String mimetype = "music";

                                    UtilityWorkManager.recordGalleryItem(allFilesInAccount, context, file_path, file_name, dedup, deviceIDLocal, album, contentValues, mimetype, fileSize, allFilesInAccountWithCompressedSize);

                                    boolean notbackedup = false;
                                    notbackedup = !UtilityWorkManager.hasGalleryEntry(context, file_path, file_name, album);

                                    if (notbackedup)
                                        musicNotProtectedCount++;
                                } while (cursor.moveToNext());

                                // Used only for the log line that follows.
                                int musicCountFromServer = UtilityWorkManager.countUploadedInCategory(context, 6);

                                AppLogger.appendLog(context.getApplicationContext(), "UpdateSpecificCategoryCountTask -> getSearchResultFromServer()  ------>>  Local Gallery Music Cursor Count -> " + cursor.getCount() + " :: uploadedMusicFilesCountFromUploadedGalleryTable -> " + musicCountFromServer + " :: notProtectedMusicCount -> " + musicNotProtectedCount);

                                ed.putString("musiccountnotprotected", String.valueOf(musicNotProtectedCount));
                            }
                            ed.apply();
                            } finally {
                                cursor.close();
                            }
                        }
                    } else if (category == 7) {
                        // The list starts empty and is read after saveStoragePathsAndScan, which
                        // receives it and is expected to fill it with file paths.
                        List<String> otherFilesList = new ArrayList<>();

                        BackupUtility.saveStoragePathsAndScan(context, otherFilesList);

                        int otherFilesNotProtectedCount = 0;

                        for (int i = 0; i < otherFilesList.size(); i++) {

                            String file_path = otherFilesList.get(i);
                            String file_name = file_path.substring(file_path.lastIndexOf("/") + 1);

                            String file_parent_path = file_path.substring(0, file_path.lastIndexOf("/"));

                            // The length and modification time feed the local checksum below, so a
                            // change to either marks the file as not protected.
                            String file_length = AppUtils.getFileLength(file_path);
                            String file_last_modified = AppUtils.getLastModifiedString(file_path);

                            // The checksum is the String hashCode of modified time, length and
                            // name joined together, e.g. "123" + "2048" + "a.pdf" hashes
                            // "1232048a.pdf". It must equal the server's value for the file to
                            // count as protected.
                            String file_checksum =
                                    String.valueOf((file_last_modified + file_length + file_name).hashCode());

                            String file_path1;

                            // The server path mirrors the upload layout, e.g. dedup "no", device
                            // "abc", shortened parent "/Download" and name "a.pdf" give
                            // "/abc/Other Files/Download/a.pdf".
                            if (dedup.equalsIgnoreCase("yes")) {
                                file_path1 = "/Other Files" + BackupUtility.shortenStoragePath(context, file_parent_path);
                            } else {
                                file_path1 = "/" + deviceIDLocal + "/Other Files" + BackupUtility.shortenStoragePath(context, file_parent_path);
                            }

                            String absolutePathOnServer = file_path1 + "/" + file_name;

                            // The lookup uses the lower-cased path; a missing path and a differing
                            // checksum both count as not protected.
                            if (allFilesInAccount.containsKey(absolutePathOnServer.toLowerCase())) {
                                String fileName = allFilesInAccount.get(absolutePathOnServer.toLowerCase());
                                if (!fileName.equalsIgnoreCase(file_checksum)) {
                                    otherFilesNotProtectedCount++;
                                }
                            } else {
                                otherFilesNotProtectedCount++;
                            }
                        }

                                AppLogger.appendLog(context.getApplicationContext(),"UpdateSpecificCategoryCountTask -> getSearchResultFromServer()  ------>>  Local Gallery Other Files Cursor Count -> " + otherFilesList.size() + " :: notProtectedOtherFilesCount -> " + otherFilesNotProtectedCount);

                                ed.putString("otherfilescountnotprotected", String.valueOf(otherFilesNotProtectedCount));
                                ed.apply();
                    }
                } else if (result.equalsIgnoreCase("ERROR")) {
                    // On ERROR the returned value becomes the server's description, so
                    // onPostExecute matches or shows that text. It is reported only while a
                    // network is connected.
                    result = parser.getErrorDesc();
                    AppLogger.appendLog(context.getApplicationContext(), "Error response in UpdateSpecificCategoryCountTask error message is :: " + result);
                    if (AppUtils.isNetworkConnected(context.getApplicationContext())) {
                        AppUtils.reportApiError(context.getApplicationContext(), url, "Error : " + result, "true");
                    }
                }

            } else {
                // A null stream is turned into the no-response message, which onPostExecute shows
                // as a toast.
                result = context.getResources().getString(
                        R.string.ERROR_NO_RESPONSE);
            }
        } catch (IOException e) {
            // String.valueOf turns a null message into "null" so the contains check cannot fail; a
            // refused connection maps to the maintenance text, and any other I/O failure maps to
            // the connection message that onPostExecute keeps silent.
            String errorMessage = e.getMessage();
            if (String.valueOf(errorMessage).contains("Connection refused")) {
                result = "ACCOUNT IS UNDER MAINTENANCE";
            } else
                result = context.getResources().getString(
                        R.string.server_error_connection_msg);

            AppLogger
                    .appendLog(
                            context.getApplicationContext(),
                            "Exception in UpdateSpecificCategoryCountTask 4------>> getSearchResultFromServer() ---> "
                                    + AppUtils.stackTraceToString(e));
        } catch (Exception e) {
            // Other exceptions are logged, and the method then returns null.
            AppLogger.appendLog(context, "UpdateSpecificCategoryCountTask Exception = " + AppUtils.stackTraceToString(e));
            // Any other exception makes the method return null, so onPostExecute shows nothing.
            result = null;
        } finally {
            // The stream is closed on every path; a failure while closing is only logged and does
            // not change the result.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    AppLogger
                            .appendLog(
                                    context.getApplicationContext(),
                                    "Exception in UpdateSpecificCategoryCountTask 5------>> getSearchResultFromServer() ---> "
                                            + AppUtils
                                            .stackTraceToString(e));
                }
            }
        }
        return result;
    }

    /**
     * Sends a form-encoded HTTPS POST and returns the response body, unwrapped from gzip when the
     * server says so. Every failure reaches the caller as an IOException that carries a
     * user-facing message.
     */
    private InputStream openSearchStream(String urlStr, String userName, String password, String start, String pathStr,
                                         String dedup, String deviceId, String path)
            throws IOException {

        AppUtils.getDeviceIdentifier(context);
        try {
            // Every value is URL-encoded, e.g. path "/abc/Other Files" becomes
            // "%2Fabc%2FOther+Files" and the search key "*" stays "*".
            String data = "uid=" + URLEncoder.encode(userName, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8")
                    + "&searchkey=" + URLEncoder.encode(pathStr, "UTF-8");
            // Only dedup mode adds the server-assigned device_id field.
            if (dedup.equalsIgnoreCase("yes")) {
                data +=
                        "&p=" + URLEncoder.encode(path, "UTF-8")
                                + "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
            } else {
                data +=
                        "&p=" + URLEncoder.encode(path, "UTF-8");
            }


            URL url = new URL(urlStr);
            HttpsURLConnection connection = (HttpsURLConnection) url
                    .openConnection();

            // The four certificate and keystore failures become IOExceptions with the
            // client-certificate message, so the caller handles them in its I/O branch and
            // onPostExecute shows that text.
            try {
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }


            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");

            // Ask the server for a gzip-compressed response
            connection.setRequestProperty("Accept-Encoding", "gzip");

            connection.setRequestProperty("User-Agent", "BackupClient-Android(" + AppUtils.getVersionName(context) + ")");

            // Output is enabled so the body can be written; caching is turned off so each search
            // reaches the server.
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // writeBytes keeps only the low byte of each char, which is lossless here because the
            // URL-encoded body is pure ASCII.
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            wr.writeBytes(data);
            wr.flush();
            wr.close();

            // getInputStream throws an IOException when the server answers with an HTTP error
            // status, which leads to the catch block below.
            InputStream input = connection.getInputStream();
            String encoding = connection.getContentEncoding();

            // Unwrap the response if it is gzip compressed
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                return new GZIPInputStream(input);
            }
            return input;
        } catch (IOException e) {
            AppLogger.appendLog(context.getApplicationContext(), "Exception in UpdateSpecificCategoryCountTask 6------>> OpenHttpConnectionForSearch() ---> " + AppUtils.stackTraceToString(e));
            String errorMessage = e.getMessage();
            if (errorMessage != null)
                throw new IOException(errorMessage);
            throw new IOException(
                    context.getResources().getString(
                            R.string.server_error_connection_msg));
        }
    }

    /**
     * The address lookup is a network call, so it runs on a new thread. The task is retried only
     * when the lookup reports SUCCESS; otherwise nothing more happens.
     */
    private void refreshServerAddress() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                SharedPreferences prefs = AppPrefs.getPreferences();
                String username = prefs.getString("username", "");
                String password = prefs.getString("password", "");
                String result = HttpUtils.getServerAddress2(username, password, context, false);

                if (result.equalsIgnoreCase("SUCCESS")) {
                    retryAfterAddressUpdate(context);
                }
            }
        }).start();
    }

    /**
     * Builds a new task for the same category, since a finished task instance is not run again.
     */
    private void retryAfterAddressUpdate(Context context) {
        AppLogger.appendLog(context, "Calling UpdateSpecificCategoryCountTask again after getting new server address...");
        SpecificCategoryCountTask task = new SpecificCategoryCountTask(context, category);
        task.execute();
    }

    /**
     * Returns true when the provider holds any row whose
     * {@code UploadColumns.UPLOAD_CATEGORY_COL_NAME} (category) is 1 or 2.
     */
    private boolean hasUploadedMedia(Context context) {
        // Any row of category 1 or 2 counts, whatever its module or status.
        String selection = UploadColumns.UPLOAD_CATEGORY_COL_NAME + " IN(?,?)";
        // The two arguments fill the placeholders in the selection, so rows whose category is 1 or
        // 2 match.
        String selectionArgs[] = new String[]{String.valueOf(1),
                String.valueOf(2)};

        Cursor c = context.getContentResolver().query(
                MyIDriveOnlineProvider.uploadCategoryTableUri, null, selection,
                selectionArgs, null);

        try {
            // A null cursor counts as no uploads, and the cursor is always closed in finally.
            if (c != null && c.getCount() > 0) {
                return true;
            }
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
