/*
 * Counts the local photos, videos, music and documents that are not yet on the account's server,
 * and reports how that check ended. The background step posts the stored credentials to the
 * server's searchFiles endpoint and parses the XML listing of remote files. It then walks the
 * photo, video and music cursors and the document list, compares each local file against that
 * listing, and writes a not-protected count for each category into the per-user preferences.
 * onPostExecute then acts on the returned status string: success sends count-refresh broadcasts,
 * account and credential errors wipe stored data and show a toast, and an invalid server address
 * starts a server lookup.
 */
package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.workmanager.UtilityWorkManager;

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

/**
 * The type arguments are String parameters, no progress type, and a String status as the result
 * that onPostExecute interprets.
 */
public class FolderDetailsTask extends AsyncTask<String, Void, String> {
    /**
     * Holds the status from the last doInBackground run on this instance. getResult reads it, and
     * so does one onPostExecute branch through this.result.
     */
    String result;
    /**
     * Maps a music file name to its MediaStore size string and is rebuilt empty on every server
     * query. A name already present here is not counted again, so tracks with the same file name
     * in different albums count once.
     */
    private HashMap<String, String> checksum_for_music_paths;
    /**
     * Used for preferences, resources, content-provider queries and toasts, both in the background
     * step and in onPostExecute.
     */
    Context myCon;

    public FolderDetailsTask(Context context) {
        myCon = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    /**
     * Returns null until doInBackground has finished on this instance.
     */
    public String getResult() {
        return this.result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // getSearchResultFromServer returns null when a non-IO exception is thrown before any
        // status string has been set, and the task then ends here with no visible change.
        if (result == null) {
            return;
        }

        // SUCCESS means the not-protected counts in preferences were just rewritten, so the
        // broadcasts tell listeners to refresh the persuasive and backup-all counts.
        if (result != null && result.equalsIgnoreCase("SUCCESS")) {
            Utility.sendbroadcastToUpdatePersuasiveCount(myCon, false);
            Utility.sendbroadcastToUpdateBackUpAllCount(myCon);
        } else if (result != null && result.toLowerCase().indexOf(
                "invalid username or password") != -1 || result.equalsIgnoreCase("INVALID PASSWORD") || this.result.equalsIgnoreCase("INVALID USER")) {
            // Credential rejection is matched in two ways: the username/password text as a
            // case-insensitive substring (through toLowerCase), and the two INVALID forms as whole
            // strings ignoring case. All stored data is removed before the user is told.
            Utility.deleteAlldata(myCon);
            Toast.makeText(myCon, myCon.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
        } else if (result != null && result.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.deleteAlldata(myCon);
            Toast.makeText(myCon, myCon.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
        } else if (result != null && result.indexOf("ACCOUNT IS BLOCKED") != -1) {
            Utility.deleteAlldata(myCon);
            Toast.makeText(myCon, myCon.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
            // A stale server address is refreshed in the background with the stored credentials,
            // and no toast is shown.
            getServerThreadCall();
        } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            Utility.deleteAlldata(myCon);
            Toast.makeText(myCon, myCon.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(myCon);
            Utility.showToast(myCon, myCon.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result.indexOf("Your account is temporarily unavailable") != -1) {
            // Temporary unavailability and maintenance both leave stored data in place, unlike the
            // account errors above. The maintenance case below uses a long toast.
            Utility.showToast(myCon, myCon.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showLongToast(myCon, myCon.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
        } else if (!result.equalsIgnoreCase(myCon.getResources().getString(R.string.server_error_connection_msg)) && !result.isEmpty() && result != null && !result.equals("")) {
            // Any other non-empty message is shown as it is, for example server error text taken
            // from parser.getErrorMessage(). The generic connection-error message is never shown.
            Toast.makeText(myCon, result, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected String doInBackground(String... params) {
        // params are never read, because every input comes from preferences. The status is also
        // stored in the field so that getResult can return it.
        result = getSearchResultFromServer();


        return result;
    }

    private String getSearchResultFromServer() {
        InputStream istr = null;
        String responstString = null;
        XMLParser parser;
        // Credentials, server name and dedup flag come from the shared IDrivePrefFile. The counts
        // are written to the per-username preference file.
        SharedPreferences sharedPreferences_idriveFile = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferences_username = myCon.getSharedPreferences(Utility.getPreferenceNameWithUsername(myCon), Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferences_backup = sharedPreferences_username.edit();
        // Reset on every run so that duplicate-name checks for music apply only within this scan.
        checksum_for_music_paths = new HashMap<>();
        String username = sharedPreferences_idriveFile.getString("username", "");
        String password = sharedPreferences_idriveFile.getString("password", "");
        String serverAddress = sharedPreferences_idriveFile.getString("servername", "");
        // dedup decides the remote layout. "yes" uses category folders at the account root, and
        // any other value puts the device id in front of them. The path building below and
        // OpenHttpConnectionForSearch both follow this rule.
        String dedup = sharedPreferences_idriveFile.getString("dedup", "no");
        String device_id_server = sharedPreferences_idriveFile.getString("device_id_byserver", "");
        String deviceId = Utility.getdeviceModel_deviceId(myCon);
        // "*" is sent as the searchkey parameter through the argument named maxReturn.
        String maxReturn = "*";
        String search_dir = "0";
        String searchUrl = "https://" + serverAddress + "/sc/evs/searchFiles";
        try {
            istr = OpenHttpConnectionForSearch(searchUrl, username, password, search_dir/*pageIndex*/, maxReturn, dedup, device_id_server);

            // A null stream gives the no-response message instead of an attempt to parse.
            if (istr == null) {
                responstString = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);

            } else {
                parser = new XMLParser(26, myCon.getApplicationContext());
                parser.parseDocument(istr);
                // getResponse gives the status text. Only SUCCESS leads to the counting below.
                // ERROR is replaced with the parser's error message, and any other value is
                // returned unchanged.
                responstString = parser.getResponse();

                if (responstString.equalsIgnoreCase("SUCCESS")) {
                    // Keys are lower-cased remote paths. The value is compared with a MediaStore
                    // size for music and with a hash checksum for documents.
                    HashMap<String, String> allFileslist = parser.getAllFilesDetails();
                    HashMap<String, ArrayList<String>> allFilesSizeDetails = parser.getAllFilesSizeDetails();
                    Cursor cursorForPhotos = UtilityBackupAll.getCursorForPhotos(myCon.getApplicationContext());
                    // A single ContentValues instance is shared by every
                    // addUploadedFilesToUploadedImagesDB call for both photos and videos.
                    ContentValues cv = new ContentValues();
                    int photoscount = 0;
                    // When the cursor is null, the stored photo count keeps its previous value.
                    if (cursorForPhotos != null) {
                        try {
                        // An empty cursor writes "0" explicitly so an earlier count is
                        // overwritten, and the total-count preferences get 0 too.
                        if(cursorForPhotos.getCount()==0){
                            sharedPreferences_backup.putString("photoscountnotprotected", "0").commit();
                            // The total-count preferences are updated only when
                            // isPhotosVideosUploadGoingOn finds no upload-category row for
                            // categories 1 or 2.
                            if(!isPhotosVideosUploadGoingOn(myCon)) {
                                UtilityBackupAll.updateTotalFileCountOfPhotosInPref(myCon, 0);
                                UtilityBackupAll.updateOtherUploadsTotalFileCountOfPhotosInPref(myCon, 0);
                            }
                        }else {
                            cursorForPhotos.moveToFirst();
                            do {
                                int column_index_folder_name = cursorForPhotos.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                                int column_index_data = cursorForPhotos.getColumnIndex(MediaStore.Images.Media.DATA);
                                int column_index_id = cursorForPhotos.getColumnIndex(MediaStore.Images.Media._ID);
                                String folderName = cursorForPhotos.getString(column_index_folder_name);
                                String path = cursorForPhotos.getString(column_index_data);
                                String video_id = cursorForPhotos.getString(column_index_id);
                                String fileSize = "";
                                // For a newly created account the file size is the comparison
                                // value. Otherwise an MD5 from GetMd5FromThumbnail is used. Either
                                // value is passed in the fileSize argument.
                                if (Utility.isAccountCreatedNewely(myCon)) {
                                    fileSize = Utility.getFileSize(path);
                                } else {
                                    fileSize = GetMd5FromThumbnail.getMD5(myCon, path, video_id, "image");
                                }
                                // The name is everything after the last slash, so
                                // /sdcard/DCIM/a.jpg gives a.jpg. A path with no slash gives the
                                // whole path, because lastIndexOf returns -1 and substring then
                                // starts at 0.
                                String filename = path.substring(path.lastIndexOf("/") + 1);
                                String mime_type = Utility.getMimeTypeFromExtension(filename);

                                // A false return means the photo was not matched as already
                                // uploaded, so it is counted as not protected. The running count
                                // is passed in as the last argument.
                                if (!UtilityWorkManager.addUploadedFilesToUploadedImagesDB(allFileslist, myCon, path, filename, dedup, deviceId, folderName, cv, mime_type, fileSize, allFilesSizeDetails, photoscount)) {
                                    photoscount++;
                                }
                            } while (cursorForPhotos.moveToNext());
                            // commit writes the count synchronously before the video scan starts.
                            sharedPreferences_backup.putString("photoscountnotprotected", String.valueOf(photoscount)).commit();
                            if(!isPhotosVideosUploadGoingOn(myCon)) {
                                UtilityBackupAll.updateTotalFileCountOfPhotosInPref(myCon, photoscount);
                                UtilityBackupAll.updateOtherUploadsTotalFileCountOfPhotosInPref(myCon, photoscount);
                            }
                        }
                        } finally {
                            cursorForPhotos.close();
                        }
                    }
                    Cursor cursorForVideos = UtilityBackupAll.getCursorForVideos(myCon.getApplicationContext());
                    int videoscount = 0;
                    if (cursorForVideos != null) {
                        try {
                        if (cursorForVideos.getCount() == 0) {
                            sharedPreferences_backup.putString("videoscountnotprotected", "0").commit();
                            if(!isPhotosVideosUploadGoingOn(myCon)) {
                                UtilityBackupAll.updateTotalFileCountOfVideosInPref(myCon, 0);
                                UtilityBackupAll.updateOtherUploadsTotalFileCountOfVideosInPref(myCon, 0);
                            }
                        } else {
                            cursorForVideos.moveToFirst();
                            do {
                                // The Images column constants name the same shared MediaStore
                                // columns (bucket_display_name, _data, _id) as their Video
                                // counterparts, so they read video rows correctly.
                                int column_index_folder_name = cursorForVideos.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                                int column_index_data = cursorForVideos.getColumnIndex(MediaStore.Images.Media.DATA);
                                int column_index_id = cursorForVideos.getColumnIndex(MediaStore.Images.Media._ID);
                                String folderName = cursorForVideos.getString(column_index_folder_name);
                                String path = cursorForVideos.getString(column_index_data);
                                String video_id = cursorForVideos.getString(column_index_id);
                                String filename = path.substring(path.lastIndexOf("/") + 1);
                                String video_md5 = "";
                                // Same choice as for photos: file size for a new account,
                                // otherwise an MD5 of the video, kept in video_md5 either way.
                                if (Utility.isAccountCreatedNewely(myCon)) {
                                    video_md5 = Utility.getFileSize(path);
                                } else {
                                    video_md5 = GetMd5FromThumbnail.getMD5(myCon, path, video_id, "video");
                                }
                                String mime_type = Utility.getMimeTypeFromExtension(filename);
                                // Counts a video that the uploaded-files check does not match,
                                // using the same shared ContentValues and the same rules as for
                                // photos.
                                if (!UtilityWorkManager.addUploadedFilesToUploadedImagesDB(allFileslist, myCon, path, filename, dedup, deviceId, folderName, cv, mime_type, video_md5, allFilesSizeDetails, videoscount)) {
                                    videoscount++;
                                }
                            } while (cursorForVideos.moveToNext());
                            sharedPreferences_backup.putString("videoscountnotprotected", String.valueOf(videoscount)).commit();
                            if(!isPhotosVideosUploadGoingOn(myCon)) {
                                UtilityBackupAll.updateTotalFileCountOfVideosInPref(myCon, videoscount);
                                UtilityBackupAll.updateOtherUploadsTotalFileCountOfVideosInPref(myCon, videoscount);
                            }
                        }
                        } finally {
                            cursorForVideos.close();
                        }
                    }

                    // The combined total is read back from the photo and video dashboard keys and
                    // summed. For example, 40 photos and 5 videos store 45.
                    if(!isPhotosVideosUploadGoingOn(myCon)) {
                        SharedPreferences sharedPreferences = myCon.getSharedPreferences(Utility.getPreferenceNameWithUsername(myCon), Context.MODE_PRIVATE);
                        int photos = sharedPreferences.getInt("totalPhotosCountDashboard", 0);
                        int videos = sharedPreferences.getInt("totalVideosCountDashboard", 0);
                        UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(myCon, photos + videos);
                    }

                    int musiccount = 0;
                    Cursor cursor_for_music = UtilityBackupAll.getCursorForMusic(myCon.getApplicationContext());
                    try {
                    if (cursor_for_music != null) {
                        // An empty music cursor stores "0". A null cursor leaves the earlier count
                        // in place and skips to the finally block.
                        if (cursor_for_music.getCount() == 0) {
                            sharedPreferences_backup.putString("musiccountnotprotected", "0").commit();
                        } else {
                            cursor_for_music.moveToFirst();
                            do {
                                int column_index_data = cursor_for_music.getColumnIndex(MediaStore.Audio.Media.DATA);
                                String album = cursor_for_music.getString(cursor_for_music.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                                String path = cursor_for_music.getString(column_index_data);
                                String filename = path.substring(path.lastIndexOf("/") + 1);
                                String filepath = path.substring(0, path.lastIndexOf("/"));
                                // Tracks with no album are skipped entirely. They are neither
                                // counted nor recorded in checksum_for_music_paths.
                                if (album != null) {
                                    String trimedPath = "";
                                    if (dedup.equalsIgnoreCase("yes")) {
                                        // Album "Hits" and file "a.mp3" give /Music/Hits/a.mp3
                                        // when dedup is "yes", and /<deviceId>/Music/Hits/a.mp3
                                        // otherwise. The lookup uses the lower-cased form.
                                        trimedPath = "/Music" + "/" + album;
                                        trimedPath = trimedPath + "/" + filename;
                                    } else {
                                        trimedPath = "/" + deviceId + "/" + "Music" + "/" + album;
                                        trimedPath = trimedPath + "/" + filename;
                                    }
                                    String size = cursor_for_music.getString(cursor_for_music.getColumnIndex(MediaStore.Audio.Media.SIZE));
                                    // A track counts when the remote listing lacks its path or
                                    // holds a value different from the MediaStore size string, but
                                    // only if no earlier track in this run had the same file name.
                                    if (!allFileslist.containsKey(trimedPath.toLowerCase()) || !(allFileslist.get(trimedPath.toLowerCase()).equals(size))) {
                                        if (!checksum_for_music_paths.containsKey(filename)) {
                                            musiccount++;
                                        }
                                    }
                                    // The name is recorded even when the track was not counted, so
                                    // later tracks with the same name are never counted.
                                    checksum_for_music_paths.put(filename, size);
                                }
                            } while (cursor_for_music.moveToNext());
                            sharedPreferences_backup.putString("musiccountnotprotected", String.valueOf(musiccount)).commit();
                        }
                    }
                    } finally {
                        if (cursor_for_music != null)
                            cursor_for_music.close();
                    }
                    List<String> docList = new ArrayList<String>();
                    // getAllDocuments fills docList with local document paths, which are checked
                    // against the listing in the same way as the media.
                    UtilityBackupAll.getAllDocuments(myCon, docList);
                    int otherfilescount = 0;
                    for (int docindex = 0; docindex < docList.size(); docindex++) {
                        String path = docList.get(docindex);
                        String filename = path.substring(path.lastIndexOf("/") + 1);
                        String filepath = path.substring(0, path.lastIndexOf("/"));
                        String trimedpath = "";
                        if (dedup.equalsIgnoreCase("yes")) {
                            // The remote path is "/Other Files", then the local folder as
                            // shortened by getTrimedPath, then the file name. The device id goes
                            // in front when dedup is not "yes".
                            trimedpath = "/Other Files" + UtilityBackupAll.getTrimedPath(myCon, filepath);
                            trimedpath = trimedpath + "/" + filename;
                        } else {
                            trimedpath = "/" + deviceId + "/Other Files" + UtilityBackupAll.getTrimedPath(myCon, filepath);
                            trimedpath = trimedpath + "/" + filename;
                        }
                        String fileSize = Utility.getFileSize(path);
                        String modifiedTime = Utility.getFileLMD(path);
                        // The checksum is the String hashCode of modified time, size and name
                        // joined in that order. A change to any of the three changes the string
                        // being hashed.
                        String checksum = String.valueOf((modifiedTime + fileSize + filename).hashCode());
                        // The comparison ignores case here, unlike the exact equals used for music
                        // sizes.
                        if (!allFileslist.containsKey(trimedpath.toLowerCase()) || !allFileslist.get(trimedpath.toLowerCase()).equalsIgnoreCase(checksum)) {
                            otherfilescount++;
                        }
                    }
                    // This count is written even when docList is empty, which stores "0", because
                    // no null-cursor path exists for documents.
                    sharedPreferences_backup.putString("otherfilescountnotprotected", String.valueOf(otherfilescount)).commit();

                } else if (responstString.equalsIgnoreCase("ERROR")) {
                    // ERROR is replaced with the server's explanatory text, which onPostExecute
                    // matches or shows.
                    responstString = parser.getErrorMessage();
                }
            }

        } catch (IOException ex) {
            String msg = ex.getMessage();
            // String.valueOf turns a null message into "null". "Connection refused" maps to the
            // maintenance status, which shows the maintenance toast. Any other IO failure becomes
            // the generic connection message, which onPostExecute does not show.
            responstString = String.valueOf(msg).contains("Connection refused") ? "ACCOUNT IS UNDER MAINTENANCE" : myCon.getResources().getString(R.string.server_error_connection_msg);

            AppLogger.log(myCon.getApplicationContext(), "Exception in FolderDeatilsTask 4------>> getSearchResultFromServer() ---> " + Utility.getStackTrace(ex));
        } catch (Exception ex) {
            // Other exceptions are only logged. responstString keeps whatever it held, which can
            // be null, or SUCCESS if counting failed partway.
            AppLogger.log(myCon, "FolderDetailsTask Exception = " + Utility.getStackTrace(ex));
            StackTraceElement[] stackTrace = ex.getStackTrace();
            for (int i = 0; i < stackTrace.length; ++i) {
                StackTraceElement e = stackTrace[i];
            }
        }
        finally {
            try {
                // The stream is closed on every path, and a failure to close is logged without
                // changing the status.
                if (istr != null) {
                    istr.close();
                }

            } catch (Exception ex) {
                AppLogger.log(myCon.getApplicationContext(), "Exception in FolderDeatilsTask 5------>> getSearchResultFromServer() ---> " + Utility.getStackTrace(ex));
            }
        }

        return responstString;
    }

    /**
     * Posts a form-encoded body with the credentials, searchkey and five category folders, and
     * returns the response body stream, unwrapped from gzip when the server marks it so. Every IO
     * failure is rethrown as an IOException carrying a message.
     */
    private InputStream OpenHttpConnectionForSearch(String urlString, String userName, String password, String pageIndex, String maxReturn, String dedup, String device_id_server) throws IOException {

        InputStream in = null;
        HttpsURLConnection connection = null;
        URL url = null;

        String deviceId = Utility.getdeviceModel_deviceId(myCon);
        String queryString = "";
        try {
            // Credentials go in the POST body, not in the URL query.
            queryString = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&searchkey=" + URLEncoder.encode(maxReturn, "UTF-8");
            // With dedup, the folders sit at the account root and the server-assigned device id is
            // added. Otherwise each folder carries the local device id prefix and no device_id is
            // sent. URLEncoder turns "/Other Files/" into %2FOther+Files%2F.
            if (dedup.equalsIgnoreCase("yes")) {
                queryString = queryString + "&p=" + URLEncoder.encode("/Photos/", "UTF-8")
                        + "&p=" + URLEncoder.encode("/Videos/", "UTF-8")
                        + "&p=" + URLEncoder.encode("/Music/", "UTF-8")
                        + "&p=" + URLEncoder.encode("/Apps/", "UTF-8")
                        + "&p=" + URLEncoder.encode("/Other Files/", "UTF-8");
                queryString = queryString + "&device_id=" + URLEncoder.encode(device_id_server, "UTF-8");
            } else {
                queryString = queryString + "&p=" + URLEncoder.encode("/" + deviceId + "/Photos/", "UTF-8")
                        + "&p=" + URLEncoder.encode("/" + deviceId + "/Videos/", "UTF-8")
                        + "&p=" + URLEncoder.encode("/" + deviceId + "/Music/", "UTF-8")
                        + "&p=" + URLEncoder.encode("/" + deviceId + "/Apps/", "UTF-8")
                        + "&p=" + URLEncoder.encode("/" + deviceId + "/Other Files/", "UTF-8");
            }

            url = new URL(urlString);
            connection = (HttpsURLConnection) url.openConnection();

            try {
                // Any of the four socket-factory setup failures becomes an IOException with the
                // client-certificate message. The outer catch rethrows it with that same message.
                connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
            } catch (CertificateException e) {
                 throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (NoSuchAlgorithmException e) {

                throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {

                throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyManagementException e) {

                throw new IOException(myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // Setting Accept-Encoding explicitly stops HttpURLConnection from decompressing on its
            // own, which is why the stream is wrapped in GZIPInputStream below.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", ("IDriveOnline-Android(" + Utility.getVersionName(myCon) + ")"));

            // Specify no content caching
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The body must be written before getInputStream sends the request. writeBytes keeps
            // only the low byte of each char, which is enough because URLEncoder output is ASCII.
            DataOutputStream dataOutStream = new DataOutputStream(connection.getOutputStream());
            dataOutStream.writeBytes(queryString);
            dataOutStream.flush();
            dataOutStream.close();
            in = connection.getInputStream();
            // Only a Content-Encoding of gzip, in any case, leads to the stream being wrapped;
            // other encodings are returned raw.
            String encoding = connection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }
        } catch (IOException ex) {
            AppLogger.log(myCon.getApplicationContext(), "Exception in FolderDeatilsTask 6------>> OpenHttpConnectionForSearch() ---> " + Utility.getStackTrace(ex));
            // On failure the connection is dropped and the exception rethrown with its own
            // message, or with the generic connection message when it has none.
            if (connection != null) {
                connection.disconnect();
            }
            String message = ex.getMessage();
            if (message != null) {
                throw new IOException(message);
            }

            throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
        }
        return in;
    }

    /**
     * Runs the server-address lookup on a new plain thread, so the network call does not block the
     * thread that called onPostExecute. The false argument is passed through as it is.
     */
    private void getServerThreadCall()

    {
        Runnable mMyRunnable = new Runnable() {
            @Override
            public void run() {

                // Credentials are read again when the thread runs, not when the task was created.
                SharedPreferences sharedPreferences = myCon.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                String username = sharedPreferences.getString("username", "");
                String password = sharedPreferences.getString("password", "");

                HttpUtils.getServerAddress(username, password, myCon, false);

            }
        };

        Thread myThread;
        myThread = new Thread(mMyRunnable);
        myThread.start();
    }
    /**
     * True when the upload-category table has at least one row whose category column is 1 or 2. It
     * is queried afresh on each call, up to three times per scan.
     */
    private boolean isPhotosVideosUploadGoingOn(Context context) {
        StringBuilder selection = new StringBuilder();
        String whereClause = Constants.UPLOAD_CATEGORY_COL_NAME + " IN(?,?)";
        selection.append(whereClause);
        String[] selectionARgs = {String.valueOf(1), String.valueOf(2)};
        Cursor isPhotoVideosInProgressCursor = context.getContentResolver().query(MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, selection.toString(), selectionARgs, null);
        try {
            // A null cursor counts as no upload in progress, and the cursor is closed in every
            // case.
            return isPhotoVideosInProgressCursor != null && isPhotoVideosInProgressCursor.getCount() > 0;
        } finally {
            if (isPhotoVideosInProgressCursor != null) {
                isPhotoVideosInProgressCursor.close();
            }
        }
    }
}
