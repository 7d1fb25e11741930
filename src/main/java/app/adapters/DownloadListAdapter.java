/*
 * Binds rows of a download-queue cursor to list items that show a file name, a progress state and
 * a thumbnail, and passes cancel taps on to a listener. Each bind reads the row's columns and
 * picks a server and credentials from shared preferences according to the row's sync and share
 * flags. For images and videos it then builds an HTTPS thumbnail URL; for other files it shows an
 * icon chosen by extension. The server, user and password fields are shared adapter state that
 * every bind overwrites. The view holder's cancel button rereads the clicked cursor row to rebuild
 * the same folder-plus-name reference and hands it to the listener along with its download origin.
 */
package app.adapters;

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

import java.net.URLEncoder;

import app.cursor.CursorRecyclerAdapter;
import util.AppPrefs;
import util.AppUtils;

public class DownloadListAdapter extends CursorRecyclerAdapter<DownloadListAdapter.DownloadViewHolder> {

    private Context context = null;
    private LayoutInflater layoutInflater;
    private SharedPreferences prefs;
    /**
     * These hold the constructor's values only until the first bind, which reloads them from
     * preferences before building any URL.
     */
    private String serverName, userName, password, encPassword;
    private DownloadCancelListener listener;

    public DownloadListAdapter(Context context, Cursor c, DownloadCancelListener listener) {
        super(context, c);

        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.prefs = AppPrefs.getPreferences();
        this.listener = listener;

        serverName = prefs.getString("servername", "");
        userName = prefs.getString("username", "");
        password = prefs.getString("password", "");
        encPassword = prefs.getString("encpassword", "");
    }


    /**
     * Expects the cursor to be positioned at this item's row, and expects the type, status and
     * flag columns to be non-null, because they are compared directly.
     */
    @Override
    public void onBindViewHolder(DownloadViewHolder viewHolder, Cursor cursor, int position) {

        String filename = cursor.getString(cursor.getColumnIndex("filename"));
        String referenceFolderNew = cursor.getString(cursor.getColumnIndex("referencefolder"));
        String deviceID = cursor.getString(cursor.getColumnIndex("device_id_byserver"));
        String downloadfromSync = cursor.getString(cursor.getColumnIndex("downloadisfromsync"));
        String downloadFileType = cursor.getString(cursor.getColumnIndex("downloadfiletype"));
        String downloadFileStatus = cursor.getString(cursor.getColumnIndex("downloadfilestatus"));
        String downloadfromShare = cursor.getString(cursor.getColumnIndex("downloadisfromshare"));

        viewHolder.filenameView.setText(filename);
        if (downloadFileType.equalsIgnoreCase("video"))
            viewHolder.videoIcon.setVisibility(View.VISIBLE);
        else
            viewHolder.videoIcon.setVisibility(View.GONE);

        // Joins folder and name with exactly one slash, so "/Photos/" and "/Photos" with "a.jpg"
        // both give "/Photos/a.jpg". The cancel handler repeats this join, and the two must stay
        // identical for a cancel to name the same reference.
        String referenceWithFileName;
        if (referenceFolderNew.endsWith("/")) {
            referenceWithFileName = referenceFolderNew + filename;
        } else {
            referenceWithFileName = referenceFolderNew + "/" + filename;
        }

        // The full reference becomes the row's content description, which makes the path available
        // to accessibility services.
        viewHolder.itemView.setContentDescription(referenceWithFileName);

        // Any status other than "started" counts as waiting, so the spinner is hidden and the
        // queued message is shown instead.
        if (downloadFileStatus.equals("started")) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.waitText.setVisibility(View.GONE);
        } else {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.waitText.setVisibility(View.VISIBLE);
            viewHolder.waitText.setText(R.string.MESG_FAV_DOWNLOADING);
        }

        // These are reset to the default account on every bind. Without the reset, a previous
        // row's sync or share overrides from the branches below would carry over into this row.
        serverName = prefs.getString("servername", "");
        userName = prefs.getString("username", "");
        password = prefs.getString("password", "");
        encPassword = prefs.getString("encpassword", "");

        // Rows that come from sync use a separate account and server, stored under their own
        // preference keys.
        if (downloadfromSync.equalsIgnoreCase("1")) {
            userName = prefs.getString("idrivesync_username", "");
            password = prefs.getString("idrivesync_password", "");
            serverName = prefs.getString("idrive_sync_server_address", "");
        }

        if (downloadfromShare.equalsIgnoreCase("1")) {
            serverName = prefs.getString("shareevsserver", "");
        }

        // Flag "2" compares the current server against the stored sync address. That server is
        // still the default one unless the sync branch above has already replaced it.
        if (downloadfromShare.equalsIgnoreCase("2")) {
            String syncServer = prefs.getString("idrive_sync_server_address", "");
            if (serverName.equalsIgnoreCase(syncServer)) {
                userName = prefs.getString("idrivesync_username", "");
                password = prefs.getString("idrivesync_password", "");
                serverName = prefs.getString("idrive_sync_server_address", "");
            } else {
                serverName = prefs.getString("shareevsserver", "");
            }
        }

        try {

            // Null credentials become empty strings because URLEncoder.encode cannot take null.
            if (userName == null)
                userName = "";
            if (password == null)
                password = "";

            if (encPassword == null)
                encPassword = "";

            if (downloadFileType.equalsIgnoreCase("image") || downloadFileType.equalsIgnoreCase("video")) {
                String dedup = prefs.getString("dedup", "no");


                String key = encPassword;
                if (key == null)
                    key = "";

                if (!key.equalsIgnoreCase("")) {
                    encPassword = AppUtils.decodePrivateKey(context.getApplicationContext(), key);
                }

                String thumbUrl;

                // The version is appended to the query without URL encoding.
                String version = AppUtils.getFileVersion(context, filename, referenceFolderNew, false);

                // With dedup enabled, the path goes through AppUtils.toDedupPath (except for sync
                // rows), and device_id is added for rows that are not from sync.
                if (dedup != null && dedup.equalsIgnoreCase("yes")) {

                    if (!downloadfromSync.equalsIgnoreCase("1")) {
                        // Because && binds tighter than ||, the path is converted for every
                        // non-share row, and for share rows only when a non-empty device ID
                        // appears in the path. With device "D1", a share row at "/D1/a.jpg" is
                        // converted, but one at "/x/a.jpg" is not.
                        if (downloadfromShare.equalsIgnoreCase("1") && !deviceID.isEmpty() && referenceWithFileName.contains(deviceID) || !downloadfromShare.equalsIgnoreCase("1"))
                            referenceWithFileName = AppUtils.toDedupPath(referenceWithFileName);
                    }

                    // Rows that are not from a share send uid and pwd. Share rows send only the
                    // path, version, key and device ID.
                    if (!downloadfromShare.equalsIgnoreCase("1")) {
                        thumbUrl = "https://" + serverName + "/sc/evs/getThumbnail?uid="
                                + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
                                + URLEncoder.encode(referenceWithFileName, "UTF-8")
                                + "&thumbnail_type=T&version=" + version + "&pvtkey="
                                + URLEncoder.encode(encPassword, "UTF-8");
                        // Sync rows leave out device_id.
                        if (!downloadfromSync.equalsIgnoreCase("1"))
                            thumbUrl = thumbUrl + "&device_id=" + URLEncoder.encode(deviceID, "UTF-8");
                    } else {
                        thumbUrl = "https://" + serverName + "/sc/evs/getThumbnail"
                                + "?p="
                                + URLEncoder.encode(referenceWithFileName, "UTF-8")
                                + "&thumbnail_type=T&version=" + version + "&pvtkey="
                                + URLEncoder.encode(encPassword, "UTF-8") + "&device_id="
                                + URLEncoder.encode(deviceID, "UTF-8");
                    }

                } else {
                    // Without dedup, no device_id is sent and the path is used exactly as stored.
                    if (downloadfromShare.equalsIgnoreCase("1")) {
                        thumbUrl = "https://" + serverName + "/sc/evs/getThumbnail"
                                + "?p="
                                + URLEncoder.encode(referenceWithFileName, "UTF-8")
                                + "&thumbnail_type=T&version=" + version + "&pvtkey="
                                + URLEncoder.encode(encPassword, "UTF-8");
                    } else {
                        thumbUrl = "https://" + serverName + "/sc/evs/getThumbnail"
                                + "?uid="
                                + URLEncoder.encode(userName, "UTF-8")
                                + "&pwd="
                                + URLEncoder.encode(password, "UTF-8") + "&p="
                                + URLEncoder.encode(referenceWithFileName, "UTF-8")
                                + "&thumbnail_type=T&version=" + version + "&pvtkey="
                                + URLEncoder.encode(encPassword, "UTF-8");
                    }


                }

                // The target view and URL are handed to AppUtils, which does the actual fetch.
                AppUtils.loadThumbnail(context, viewHolder.thumbnailImage, thumbUrl);


            } else {
                // Takes the text after the last dot, so "report.pdf" gives "pdf". For a name with
                // no dot, lastIndexOf returns -1 and substring(0) returns the whole name.
                String fileExt = filename.substring(filename.lastIndexOf(".") + 1);
                int resourceID = AppUtils.getFileIconResource(fileExt);
                viewHolder.thumbnailImage.setImageResource(resourceID);
            }

        } catch (Exception e) {
            // Clearing the image on failure keeps a recycled view from still showing an earlier
            // row's thumbnail.
            viewHolder.thumbnailImage.setImageDrawable(null);
            e.printStackTrace();
        }
    }

    /**
     * Inflates without attaching to the parent, because RecyclerView attaches item views itself.
     */
    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = layoutInflater.inflate(R.layout.download_list_items, parent, false);
        return new DownloadViewHolder(itemView);
    }

    /**
     * An inner, non-static class, so the click handler can reach the adapter's cursor, context and
     * listener.
     */
    class DownloadViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnailImage = null;
        private TextView filenameView = null;
        private TextView waitText = null;
        private ProgressBar progressBar = null;
        private ImageView cancelButton = null;
        private ImageView videoIcon = null;
        View itemView;


        public DownloadViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            thumbnailImage = itemView.findViewById(R.id.id_download_list_image);
            filenameView = itemView.findViewById(R.id.id_download_image_filename);
            waitText = itemView.findViewById(R.id.id_download_wait_txt);
            progressBar = itemView.findViewById(R.id.id_download_progress);
            videoIcon = itemView.findViewById(R.id.vdoIcon);
            // Hidden at creation; onBindViewHolder shows it only on video rows.
            videoIcon.setVisibility(View.GONE);
            cancelButton = itemView.findViewById(R.id.id_download_cancel);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // The position is read at click time rather than saved at bind time, so it
                        // matches the row's current place in the adapter.
                        int pos = DownloadViewHolder.this.getAdapterPosition();
                        if (null == getCursor()) {
                            return;
                        }
                        // Each guard returns without notifying the listener when the cursor is
                        // missing, closed, or has fewer rows than the clicked position.
                        if (pos >= getCursor().getCount()) {
                            return;
                        }

                        if (getCursor().isClosed()) {

                            return;
                        }
                        // This moves the adapter's shared cursor to the clicked row before reading
                        // it.
                        getCursor().moveToPosition(pos);

                        String filename = getCursor().getString(getCursor().getColumnIndex("filename"));
                        String referenceFolderNew = getCursor().getString(getCursor().getColumnIndex("referencefolder"));

                        String referenceWithFileName;
                        if (referenceFolderNew.endsWith("/")) {
                            referenceWithFileName = referenceFolderNew + filename;
                        } else {
                            referenceWithFileName = referenceFolderNew + "/" + filename;
                        }

                        // The origin is looked up by reference through AppUtils rather than read
                        // from the row's sync column.
                        String isFromSync = AppUtils.getDownloadOrigin(context, referenceWithFileName);

                        listener.onDownloadCancel(referenceWithFileName,isFromSync);

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The adapter's owner implements this to cancel a download, given its full folder-plus-name
     * reference and the origin string from AppUtils.getDownloadOrigin.
     */
    public interface DownloadCancelListener {
        void onDownloadCancel(String reference,String isFromSync);
    }
}
