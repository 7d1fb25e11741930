/*
 * Binds rows of a downloads Cursor into a RecyclerView list. Each row shows the file name, either
 * a progress bar or waiting text depending on the download status, and a thumbnail. Image and
 * video rows get a getThumbnail URL built from a server and credentials read from
 * SharedPreferences, chosen by the row's sync and share flags; other rows get an icon picked by
 * file extension. The cancel button reads the row's path again from the cursor and hands it, with
 * its sync status, to the CancelDownloadListener given to the constructor.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyCursorAdapterForRecyclerView;
import com.dordero.android.idriveonline.util.Utility;

import java.net.URLEncoder;

public class DownloadsListAdapter extends MyCursorAdapterForRecyclerView<DownloadsListAdapter.ViewHolder> {

    private Context context = null;
    private LayoutInflater layoutInflater = null;
    private SharedPreferences sharedPref = null;
    /**
     * These fields are shared by every row and overwritten during each bind, so onBindViewHolder
     * resets them from preferences before choosing which values to use.
     */
    private String serverName, strUserName, strPassword, strEncPassword;
    private CancelDownloadListener cancelListener = null;

    /**
     * Receives the full remote path of the download to cancel and the value
     * Utility.getSyncStatusForPath returned for that path.
     */
    public interface CancelDownloadListener {
        void cancelDownload(String strFileName, String syncStatus);
    }

    public DownloadsListAdapter(Context context, Cursor c, CancelDownloadListener cancelListener) {
        super(context, c);
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Mode 0 is Context.MODE_PRIVATE.
        sharedPref = context.getSharedPreferences("IDrivePrefFile", 0);
        this.cancelListener = cancelListener;

        serverName = sharedPref.getString("servername", "");
        strUserName = sharedPref.getString("username", "");
        strPassword = sharedPref.getString("password", "");
        strEncPassword = sharedPref.getString("encpassword", "");
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor, int position) {
        String fileName = cursor.getString(cursor.getColumnIndex("filename"));
        String refFolder = cursor.getString(cursor.getColumnIndex("referencefolder"));
        String deviceID = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
        String downloadfromsync = cursor.getString(cursor.getColumnIndex("downloadisfromsync"));
        String fileType = cursor.getString(cursor.getColumnIndex("downloadfiletype"));
        String status = cursor.getString(cursor.getColumnIndex("downloadfilestatus"));
        String isFromShare = cursor.getString(cursor.getColumnIndex("downloadisfromshare"));

        holder.fileNameText.setText(fileName);

        if (fileType.equalsIgnoreCase("video")) {
            holder.videoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.videoIcon.setVisibility(View.GONE);
        }

        String downloadFilePath;

        // Joins folder and name with exactly one slash: "/Photos" or "/Photos/" with "a.jpg" both
        // give "/Photos/a.jpg".
        if (refFolder.endsWith("/")) {
            downloadFilePath = refFolder + fileName;
        } else {
            downloadFilePath = refFolder + "/" + fileName;
        }

        // The full path is set as the row's content description, so each row is labelled by its
        // path rather than just the file name.
        holder.mView.setContentDescription(downloadFilePath);

        // Only the exact lowercase "started" shows the progress bar; every other status shows the
        // waiting text instead.
        if (status.equals("started")) {
            holder.downloadProgressBar.setVisibility(View.VISIBLE);
            holder.waitingForDownloadText.setVisibility(View.GONE);
        } else {
            holder.downloadProgressBar.setVisibility(View.GONE);
            holder.waitingForDownloadText.setVisibility(View.VISIBLE);
            holder.waitingForDownloadText.setText(R.string.MESG_FAV_DOWNLOADING);
        }

        // Reset to the main account values on every bind, because the branches below may have
        // switched the fields to sync or share values for a previous row.
        serverName = sharedPref.getString("servername", "");
        strUserName = sharedPref.getString("username", "");
        strPassword = sharedPref.getString("password", "");
        strEncPassword = sharedPref.getString("encpassword", "");

        // Sync downloads use the sync account's user, password and server in place of the main
        // ones, and keep the main encpassword.
        if (downloadfromsync.equalsIgnoreCase("1")) {

            strUserName = sharedPref.getString("idrivesync_username", "");
            strPassword = sharedPref.getString("idrivesync_password", "");
            serverName = sharedPref.getString("idrive_sync_server_address", "");

        }

        //contains shared data
        if (isFromShare.equalsIgnoreCase("1")) {
            // Shared items keep the current user and password but take their server from
            // shareevsserver.
            serverName = sharedPref.getString("shareevsserver", "");
        }

        //contains sync shared data
        if (isFromShare.equalsIgnoreCase("2")) {
            String syncserver = sharedPref.getString("idrive_sync_server_address", "");

            // If the server chosen so far is the sync server (for example because downloadfromsync
            // was "1"), the sync account is used; otherwise the share server is used with the
            // current credentials.
            if (serverName.equalsIgnoreCase(syncserver)) {

                strUserName = sharedPref.getString("idrivesync_username", "");
                strPassword = sharedPref.getString("idrivesync_password", "");
                serverName = sharedPref.getString("idrive_sync_server_address", "");

            } else {
                serverName = sharedPref.getString("shareevsserver", "");
            }
        }

        try {
            if (strUserName == null)
                strUserName = "";
            if (strPassword == null)
                strPassword = "";
            if (strEncPassword == null)
                strEncPassword = "";

            if (fileType.equalsIgnoreCase("image") || fileType.equalsIgnoreCase("video")) {

                String deDup = sharedPref.getString("dedup", "no");
                String url = "";
                String strversion = "";

                if (strEncPassword == null)
                    strEncPassword = "";

                // strEncPassword is reset from preferences at the start of each bind, so it is
                // decrypted only once per row, and an empty value is passed on as it is.
                if (!strEncPassword.equalsIgnoreCase("")) {
                    strEncPassword = Utility.getDecryptedPvtKey(context.getApplicationContext(), strEncPassword);
                }

                strversion = Utility.getFileVersion(context, fileName, refFolder, false);

                // With dedup set to "yes" the path may be rewritten for dedup users, and a
                // device_id is added to the URL; without dedup no device_id is sent.
                if (null != deDup && deDup.equalsIgnoreCase("yes")) {

                    // Sync downloads keep their path unchanged. Shared downloads are only
                    // rewritten when they have a device id that appears in the path, and all other
                    // downloads are always rewritten.
                    if (!downloadfromsync.equalsIgnoreCase("1")) {
                        if (isFromShare.equalsIgnoreCase("1") && !deviceID.isEmpty()) {

                            if (downloadFilePath.contains(deviceID))
                                downloadFilePath = Utility.getFilePathforDedupUsers(downloadFilePath);

                        } else if (!isFromShare.equalsIgnoreCase("1")) {
                            downloadFilePath = Utility.getFilePathforDedupUsers(downloadFilePath);
                        }
                    }


                    // Shared items send only the path, version and private key, with no uid or
                    // pwd.
                    if (isFromShare.equalsIgnoreCase("1")) {
                        //device id to be appended
                        url = "https://" + serverName + "/sc/evs/getThumbnail?p=" + URLEncoder.encode(downloadFilePath, "UTF-8")
                                + "&thumbnail_type=T&version=" + strversion + "&pvtkey="
                                + URLEncoder.encode(strEncPassword, "UTF-8") + "&device_id=" + URLEncoder.encode(deviceID, "UTF-8");

                    } else {

                        url = "https://" + serverName + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(strUserName, "UTF-8")
                                + "&pwd=" + URLEncoder.encode(strPassword, "UTF-8") + "&p=" + URLEncoder.encode(downloadFilePath, "UTF-8")
                                + "&thumbnail_type=T&version=" + strversion + "&pvtkey="
                                + URLEncoder.encode(strEncPassword, "UTF-8");

                        // Sync downloads leave out device_id.
                        if (!downloadfromsync.equalsIgnoreCase("1")) {

                            url = url + "&device_id=" + URLEncoder.encode(deviceID, "UTF-8");
                        }

                    }
                } else {

                    if (isFromShare.equalsIgnoreCase("1")) {

                        url = "https://" + serverName + "/sc/evs/getThumbnail?p=" + URLEncoder.encode(downloadFilePath, "UTF-8")
                                + "&thumbnail_type=T&version=" + strversion + "&pvtkey="
                                + URLEncoder.encode(strEncPassword, "UTF-8");

                    } else {

                        url = "https://" + serverName + "/sc/evs/getThumbnail?uid=" + URLEncoder.encode(strUserName, "UTF-8")
                                + "&pwd=" + URLEncoder.encode(strPassword, "UTF-8") + "&p=" + URLEncoder.encode(downloadFilePath, "UTF-8")
                                + "&thumbnail_type=T&version=" + strversion + "&pvtkey="
                                + URLEncoder.encode(strEncPassword, "UTF-8");
                    }

                }

                Utility.loadImage(context, holder.imageThumbnail, url);

            } else {
                // Takes the text after the last dot, so "notes.txt" gives "txt"; with no dot,
                // lastIndexOf returns -1 and the whole name is used, e.g. "README".
                String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                holder.imageThumbnail.setImageResource(Utility.getDrawableID(extension));
            }

        } catch (Exception e) {
            // thumbnail errors leave the row without a thumbnail
            e.printStackTrace();
            // Clearing the drawable stops a recycled holder from showing the thumbnail of its
            // previous row.
            holder.imageThumbnail.setImageDrawable(null);
        }
    }

    @Override
    public DownloadsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.download_list_items, parent, false);
        return new DownloadsListAdapter.ViewHolder(view);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageThumbnail = null;
        private TextView fileNameText = null;
        private TextView waitingForDownloadText = null;
        private ProgressBar downloadProgressBar = null;
        private ImageView downloadCancelButton = null;
        private ImageView videoIcon = null;
        View mView;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            imageThumbnail = (ImageView) itemView.findViewById(R.id.id_download_list_image);
            fileNameText = (TextView) itemView.findViewById(R.id.id_download_image_filename);
            waitingForDownloadText = (TextView) itemView.findViewById(R.id.id_download_wait_txt);
            downloadProgressBar = (ProgressBar) itemView.findViewById(R.id.id_download_progress);
            videoIcon = (ImageView) itemView.findViewById(R.id.vdoIcon);
            // Hidden by default; onBindViewHolder shows it only for video rows.
            videoIcon.setVisibility(View.GONE);
            downloadCancelButton = (ImageView) itemView.findViewById(R.id.id_download_cancel);
            downloadCancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The cursor is read at click time instead of keeping the bound path, so
                        // the path matches the row's current adapter position.
                        int position = getAdapterPosition();

                        if (getCursor() == null)
                            return;

                        // These guards skip positions past the end and cursors that are missing or
                        // closed; NO_POSITION (-1) passes them, and the cursor reads that follow
                        // then throw into the catch below, so the click does nothing.
                        if (position >= getCursor().getCount())
                            return;

                        if (getCursor().isClosed())
                            return;

                        // This moves the adapter's cursor; the reads below depend on it pointing
                        // at this row.
                        getCursor().moveToPosition(position);

                        String fileName = getCursor().getString(getCursor().getColumnIndex("filename"));
                        String refFolder = getCursor().getString(getCursor().getColumnIndex("referencefolder"));
                        String downloadFilePath;

                        // Builds the same path as onBindViewHolder, so the listener gets the same
                        // value that the row's content description holds.
                        if (refFolder.endsWith("/")) {
                            downloadFilePath = refFolder + fileName;
                        } else {
                            downloadFilePath = refFolder + "/" + fileName;
                        }

                        String syncStatus = Utility.getSyncStatusForPath(context, downloadFilePath);
                        cancelListener.cancelDownload(downloadFilePath,syncStatus);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
