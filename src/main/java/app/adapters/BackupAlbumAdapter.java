/*
 * Renders a MediaStore cursor as album sections, with a header row per bucket and a checkable
 * thumbnail row per file, and tracks which files the user has chosen for backup. computeSections
 * walks the cursor once to find where each bucket starts and to count, per bucket, the files not
 * yet in the backup store. Buckets whose selected count equals that total are marked fully
 * selected. Binding decides for each item whether it is already backed up, either by checksum
 * lookup in the StringListStore or by thumbnail-hash lookup, and disables such rows. Item and
 * header taps update selectedPaths, selectedCounts and selectedAlbums together, then notify the
 * Context, which must implement SelectionListener, and rebind all rows.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.widget.FastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.util.AppLogger;
import app.util.AppUtils;
import app.util.BackupUtility;
import app.util.StringListStore;
import app.util.ThumbnailUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class BackupAlbumAdapter extends SectionCursorAdapter<BackupAlbumAdapter.RowHolder> implements FastScrollRecyclerView.FastScrollSections {
    private LayoutInflater inflater = null;
    private Context context = null;
    /**
     * Maps a file path to the cursor position where it was selected, or -1 when added through
     * selectPaths or selectPathSet; every check in this class reads only the keys.
     */
    public HashMap<String, Integer> selectedPaths = null;
    private SelectionListener listener = null;
    private StringListStore backupStore = null;
    /**
     * Built once in the constructor; bucket display names are appended to it to form backup store
     * keys and name-cache keys.
     */
    private String albumPath = "";
    private String mediaType = "";
    private HashMap<String, String> nameMap = new HashMap<>();
    /**
     * Overwritten on every bind with the bound row's bucket display name.
     */
    private String currentAlbumName = "";
    public Set<Long> selectedAlbums;  // bucket IDs of fully selected albums
    private HashMap<Long, Integer> selectedCounts;  // bucket ID -> count of selected items
    private HashMap<Long, Integer> totalCounts;     // bucket ID -> count of items not yet backed up


    public interface SelectionListener {
        void onSelectionChanged();
    }
    public BackupAlbumAdapter(Context context, Cursor cursor,String sPath,String AblumName,String mediaType) {
        super(context, cursor);
        this.context = context;
        // Throws ClassCastException unless the context implements SelectionListener.
        listener = (SelectionListener) context;


        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectedPaths = new HashMap<>();
        // Appending "/" only when missing avoids a doubled separator: sPath "/Backup" or
        // "/Backup/" with name "Phone" both give "/Backup/Phone".
        sPath = sPath.endsWith("/") ? sPath : sPath + "/";
        this.albumPath = sPath + AblumName;
        this.mediaType = mediaType;
        // Initialize selection tracking
        selectedAlbums = new HashSet<>();
        selectedCounts = new HashMap<>();
        totalCounts = new HashMap<>();


        // Stable ids let RecyclerView match rows across notifyDataSetChanged; getItemId defers to
        // the superclass for the values.
        setHasStableIds(true);
    }

    /**
     * Reads the current row before the first moveToNext, so the cursor must already sit on its
     * first row. Rows of one bucket must be contiguous, since only a bucket id's first occurrence
     * opens a section. Returns header adapter positions as itemIndex plus the headers already
     * added: bucket A with 3 items then bucket B gives 0 and 4. backupStore is read without a null
     * check, so setBackupStore has to run before sections are computed.
     */
    @Override
    protected List<Integer> computeSections(Cursor cursor, boolean newCursor) {
        List<Integer> positions = new ArrayList<>();
        int itemIndex = 0;
        List<Long> bucketIds = new ArrayList<>();
        // selectedCounts is rebuilt from selectedPaths for each cursor, while totalCounts entries
        // are overwritten per bucket and selectedAlbums only gains entries here.
        selectedCounts.clear();

        do {
            long bucketId=0;
            String bucketName = "";
            String filePath = "";
            String fileId = "";
            // On a column failure the error is printed; fields read before it keep their values
            // and the rest keep the defaults above, so such a row falls into bucket 0.
            try {
                bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                fileId=  cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

            } catch (Exception e) {
                e.printStackTrace();
            }

            String thumbName = "";
            if(filePath != null) {
                // The name after the last "/", e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; a null
                // DATA value leaves it empty.
                thumbName = filePath.substring(filePath.lastIndexOf("/") + 1);
            }
            // The store key is the lower-cased albumPath, bucket name, a trailing "/" when
            // missing, and file name, concatenated.
            String sBucketName = albumPath + bucketName;
            sBucketName = sBucketName.endsWith("/") ? sBucketName : sBucketName + "/";
            String checksum = "";
            // The checksum is computed only when the store has a key for the file, since only that
            // key's value is compared with it; without a key it stays empty and the file counts as
            // not backed up.
            if(backupStore.containsKey(sBucketName.toLowerCase() + thumbName.toLowerCase())){
                checksum = AppUtils.computeChecksum(filePath);
            }
            // A bucket's first row opens a section and seeds its total with 0 or 1, depending on
            // whether that row is backed up. Each later row adds 1 when not backed up, so 5 files
            // of which 2 match the store end with a total of 3.
            if (!bucketIds.contains(bucketId)) {
                positions.add(itemIndex + positions.size());
                bucketIds.add(bucketId);

                if(backupStore.containsKey(sBucketName.toLowerCase()+thumbName.toLowerCase()) && backupStore.getValue(sBucketName.toLowerCase()+thumbName.toLowerCase()).equals(checksum)){
                    totalCounts.put(bucketId, 0);
                }
                else {
                    totalCounts.put(bucketId, 1);
                }

            } else {
                if(!(backupStore.containsKey(sBucketName.toLowerCase()+thumbName.toLowerCase()) && backupStore.getValue(sBucketName.toLowerCase()+thumbName.toLowerCase()).equals(checksum))) {
                    int total = totalCounts.get(bucketId);
                    totalCounts.put(bucketId, total + 1);
                }
            }

            // Track selected items if they are in selectedPaths map
            if (selectedPaths.containsKey(filePath)) {
                // Paths selected before this cursor are counted again per bucket, so existing
                // selections carry over into the new counts.
                if (selectedCounts.containsKey(bucketId)) {
                    int count = selectedCounts.get(bucketId);
                    selectedCounts.put(bucketId, count + 1);
                } else {
                    selectedCounts.put(bucketId, 1);
                }
            }
            itemIndex++;
        } while (cursor.moveToNext());

        // After counting all items, check which bucket is fully selected
        for(long selectedId : bucketIds) {
            // A bucket is fully selected when its selected count equals its not-backed-up total. A
            // bucket with no selected path is skipped by the null check, even when its total is 0.
            if (selectedCounts.get(selectedId) != null &&
                    totalCounts.get(selectedId) != null &&
                    selectedCounts.get(selectedId).intValue() == totalCounts.get(selectedId).intValue()) {
                selectedAlbums.add(selectedId);
            }
        }
        return positions;
    }

    /**
     * Reads columns from the given cursor as it stands, without moving it. Headers show the bucket
     * name and a check state taken from selectedAlbums. Item rows load the thumbnail and the video
     * duration, then decide whether the file is already backed up and style the row to match.
     */
    @Override
    protected void bindViewHolder(RowHolder holder, Cursor cursor, int position, boolean isHeader) {
        int cursorPosition = toCursorPosition(position);

        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        String fileId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        // A null DATA value throws here, before the header branch is reached.
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        String thumbNameCS = AppUtils.computeChecksum(filePath);
        currentAlbumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        if(isHeader) {

            HeaderHolder headerHolder = (HeaderHolder) holder;
            headerHolder.titleView.setText(currentAlbumName);

            long bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
            if (selectedAlbums.contains(bucketId)) {
                headerHolder.headerCheckBox.setChecked(true);
            } else {
                headerHolder.headerCheckBox.setChecked(false);
            }
        }else {
            // The duration column is read only when mediaType equals "video", ignoring case; any
            // other type hides both the video icon and the duration.
            if(mediaType.equalsIgnoreCase("video")) {
                String videoDuration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                ((ItemHolder) holder).videoIcon.setVisibility(View.VISIBLE);
                ((ItemHolder) holder).durationView.setVisibility(View.VISIBLE);
                // MediaStore durations are in milliseconds; a null value clears the text so a
                // recycled row shows no stale duration.
                if(videoDuration != null) {
                    ((ItemHolder) holder).durationView.setText(BackupUtility.formatElapsedTime(Long.parseLong(videoDuration)));
                }else{
                    ((ItemHolder) holder).durationView.setText("");
                }
            }else {
                ((ItemHolder) holder).videoIcon.setVisibility(View.GONE);
                ((ItemHolder) holder).durationView.setVisibility(View.GONE);
            }
            File file = new File(filePath);
            Uri uri = Uri.fromFile(file);
            // Only an existing, readable regular file is loaded; otherwise clearing the view
            // cancels any pending Glide load and removes the recycled holder's previous thumbnail.
            if (file.exists() && file.canRead() && file.isFile()) {
                Glide.with(context)
                        .load(uri)
                        .placeholder(R.drawable.placeholder_bg_selective)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(((ItemHolder) holder).thumbView);

            } else {
                Glide.with(context).clear(((ItemHolder) holder).thumbView);
            }

            String sBucketName = albumPath + currentAlbumName;
            // In name mode the hash is taken from the name cache, keyed by bucket path + "/" +
            // file name. On a miss it is computed by ThumbnailUtils ("image" for "photo", "video"
            // for anything else), replaced by the file name when empty, and then cached.
            if (!AppUtils.isChecksumMode(context)) {
                // An empty name is used when the lookup fails
                thumbNameCS = "";
                try {
                    if (!BackupUtility.getNameCache().containsKey(sBucketName + "/" + fileName)) {
                        if (mediaType.equalsIgnoreCase("photo")) {
                            thumbNameCS = ThumbnailUtils.getThumbnailHash(context, filePath, fileId, "image");
                        } else {
                            thumbNameCS = ThumbnailUtils.getThumbnailHash(context, filePath, fileId, "video");
                        }
                        if (thumbNameCS.equals("")) {
                            thumbNameCS = fileName;
                        }
                        BackupUtility.cacheName(sBucketName + "/" + fileName, thumbNameCS);
                    } else {
                        thumbNameCS = (String) BackupUtility.getNameCache().get(sBucketName + "/" + fileName);
                        if (thumbNameCS == null || thumbNameCS.equals("")) {
                            thumbNameCS = fileName;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Check whether the item is already backed up
            boolean isBackedUp = false;
            // Checksum mode ends the bucket path with "/" and tries several store keys. Otherwise
            // AppUtils decides from path and hash, falling back to any store value equal to the
            // hash.
            if (AppUtils.isChecksumMode(context)) {
                sBucketName = sBucketName.endsWith("/") ? sBucketName : sBucketName + "/";
                isBackedUp = isBackedUp(backupStore, sBucketName.toLowerCase(), fileName.toLowerCase(), thumbNameCS, filePath);
            } else {
                isBackedUp = AppUtils.isFileBackedUp(context, sBucketName + "/" + fileName, thumbNameCS);
                if (!isBackedUp) {
                    if (backupStore.getValues() != null) {
                        isBackedUp = backupStore.getValues().contains(thumbNameCS);
                    }
                }

            }

            // A backed-up file is removed from selectedPaths even if it was selected earlier, and
            // its row becomes unclickable with the shield icon shown.
            if (isBackedUp) {
                if (selectedPaths.containsKey(filePath)) {
                    selectedPaths.remove(filePath);
                }

                ((ItemHolder) holder).checkboxImage.setVisibility(View.GONE);
                ((ItemHolder) holder).itemView.setClickable(false);
                ((ItemHolder) holder).shieldedImage.setVisibility(View.VISIBLE);
                ((ItemHolder) holder).durationView.setAlpha(0.5f);

            } else {
                ((ItemHolder) holder).checkboxImage.setVisibility(View.VISIBLE);
                ((ItemHolder) holder).itemView.setClickable(true);
                ((ItemHolder) holder).shieldedImage.setVisibility(View.GONE);
                ((ItemHolder) holder).durationView.setAlpha(1f);
            }

            // The tag carries the path to ItemHolder.onClick, which reads it from the clicked view
            // rather than from the cursor.
            holder.itemView.setTag(filePath);
            boolean isSelected = (selectedPaths.containsKey(filePath)) ? true:false;
            ((ItemHolder) holder).checkboxImage.setBackgroundResource( (isSelected? R.drawable.checkbox_selected_bg:R.drawable.checkbox_not_selected_bg) );
        }
    }

    /**
     * View type 0 is inflated as a header and every other value as an item row; the casts in
     * bindViewHolder rely on this agreeing with isHeader.
     */
    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        RowHolder obj = null;
        if (viewType == 0) {
            view = inflater.inflate(R.layout.backupall_selective_backup_header, parent, false);
            obj = new HeaderHolder(view);
        } else {
            view = inflater.inflate(R.layout.gallery_selective_backupall_item, parent, false);
            obj = new ItemHolder(view);
        }
        return obj;
    }
    /**
     * Common base type so the adapter can hold both header and item holders.
     */
    public class RowHolder extends RecyclerView.ViewHolder {
        public RowHolder(View v) { super(v); }
    }

    public void setBackupStore(StringListStore bs) {
        this.backupStore = bs;
    }

    /**
     * Adds paths with -1 as their position but leaves selectedCounts and the views alone; the
     * counts catch up the next time computeSections runs.
     */
    public void selectPaths(ArrayList<String> list) {
        for (String path : list) {
            selectedPaths.put(path,-1);
        }
    }

    public void selectPathSet(Set<String> set) {
        for (String path : set) {
            selectedPaths.put(path,-1);
        }
    }


    // Looks up the file in the backup store under the album path, then under the mapped device paths
    private boolean isBackedUp(StringListStore backupStore, String bucketPath, String fileName, String thumbName, String filePath) {
        // Tries up to three keys in order and stops at the first one that exists with thumbName in
        // its list: the album-relative key passed in, then a key built from the lower-cased device
        // path, then one built from the original-case path.
        ArrayList<String> backupList = backupStore.getList(bucketPath + fileName);
        boolean backedUp = backupStore.containsKey(bucketPath + fileName) && AppUtils.isInList(thumbName, backupList);
        if (!backedUp) {

            String lPath = "";
            // Paths containing either marker folder name are keyed from their "Photos" or "Videos"
            // segment, e.g. ".../x/Photos/a.jpg" gives "/Photos/a.jpg". Failing both, the
            // lower-cased full path is appended to albumPath minus its last segment.
            if(filePath.contains("IDrive_download") || filePath.contains("IBackup_download")) {
                if(filePath.contains("Photos")){
                    lPath = "/" + filePath.substring(filePath.indexOf("Photos"));
                }else if(filePath.contains("Videos")) {
                    lPath = "/" + filePath.substring(filePath.indexOf("Videos"));
                }else{
                    lPath = albumPath.substring(0, albumPath.lastIndexOf("/")) + filePath.toLowerCase();
                }
            }else{
                // Other paths are mapped by BackupUtility.toBackupPath and prefixed with
                // albumPath's parent, e.g. "/Backup/Phone" gives the prefix "/Backup".
                lPath = BackupUtility.toBackupPath(context,filePath.toLowerCase());
                lPath = albumPath.substring(0, albumPath.lastIndexOf("/")) + lPath;
            }

            // Keys under a storage root that also contain a Photos or Videos segment are
            // normalised by BackupUtility before lookup.
            if(lPath.contains("External Storage") || lPath.contains("Internal Storage")) {
                if(lPath.contains("Photos") || lPath.contains("Videos")) {
                    lPath = BackupUtility.normalizeStoragePath(lPath);
                }
            }

            ArrayList<String> backupList2 = backupStore.getList(lPath.toLowerCase());

            backedUp = (backupStore.containsKey(lPath.toLowerCase())) && AppUtils.isInList(thumbName, backupList2);

            if (!backedUp) {
                // The final attempt maps the original-case path, then lower-cases the whole key
                // for lookup.
                lPath = BackupUtility.toBackupPath(context, filePath);
                lPath = albumPath.substring(0, albumPath.lastIndexOf("/")) + lPath;
                ArrayList<String> backupList3 = backupStore.getList(lPath.toLowerCase());
                backedUp = (backupStore.containsKey(lPath.toLowerCase())) && AppUtils.isInList(thumbName, backupList3);
            }
        }
        return backedUp;
    }


    /**
     * Header row whose tap toggles selection of every not-yet-backed-up file in its bucket.
     */
    private class HeaderHolder extends RowHolder implements View.OnClickListener {
        private TextView titleView = null;
        private RelativeLayout headerLayout ;
        private CheckBox headerCheckBox ;
        public HeaderHolder(View view) {
            super(view);
            headerLayout = (RelativeLayout)view.findViewById(R.id.layout_header);
            headerLayout.setOnClickListener(this);
            titleView = (TextView) view.findViewById(R.id.album_header_text);
            headerCheckBox = (CheckBox) view.findViewById(R.id.checkbox_select_album);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.layout_header) {
                try {
                    int position = getAdapterPosition();
                    // The bucket id is read from the first item row after the header, at position
                    // + 1.
                    int cursorPosition = toCursorPosition(position + 1);
                    // A null or closed cursor ends the tap without changing any selection.
                    if (getCursor() == null) {
                        return;
                    }
                    if (getCursor().isClosed()) {
                        return;
                    }
                    getCursor().moveToPosition(cursorPosition);

                    long bucketId = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                    // Unboxing throws when the bucket has no total, and the catch below absorbs
                    // it. A total of 0 means every file is already backed up, so the checkbox is
                    // reset and a toast is shown.
                    if (totalCounts.get(bucketId) != 0) {
                        if (selectedAlbums.contains(bucketId)) {
                            selectedAlbums.remove(bucketId);
                            headerCheckBox.setChecked(false);
                            updateBucketSelection(position, false);// Deselect all in bucket
                        } else {
                            selectedAlbums.add(bucketId);
                            headerCheckBox.setChecked(true);
                            updateBucketSelection(position, true);// Select all in bucket
                        }
                    } else {
                        headerCheckBox.setChecked(false);
                        Toast.makeText(context, R.string.all_files_are_uploaded, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    @Override
    public String getHeaderText(int headerPosition) {
        // Moves the shared cursor to the header's row, so anything relying on its position must
        // move it again; a null cursor or failed move gives "".
        int cursorPosition = toCursorPosition(headerPosition);
        Cursor cursor = getCursor();
        if(cursor!= null)
        {
            if(cursor.moveToPosition(cursorPosition) == true){
                String bucketName =cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                return bucketName;
            }
        }

        return "";
    }

    @Override
    public long getItemId(int position) {
        // Stable ids were enabled in the constructor; the values come from SectionCursorAdapter.
        return super.getItemId(position);
    }

    private class ItemHolder extends RowHolder implements View.OnClickListener {
        private ImageView thumbView = null;
        private ImageView shieldedImage = null;
        private ImageView videoIcon = null;
        private ImageView checkboxImage = null;
        private CheckBox selectBox = null;
        private TextView durationView ;

        public ItemHolder(View view) {
            super(view);
            thumbView = (ImageView)view.findViewById(R.id.thumbImage);
            shieldedImage = (ImageView)view.findViewById(R.id.id_shielded_image);// for shield icon image
            videoIcon = (ImageView)view.findViewById(R.id.vdoIcon);// for video icon on thumb if video
            checkboxImage = view.findViewById(R.id.id_checkbox_image);
            durationView = (TextView) view.findViewById(R.id.id_video_duration);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                int position = getAdapterPosition();

                // Taps on header positions are ignored here, since HeaderHolder handles its own
                // clicks.
                if (!isHeaderPosition(position)) {
                    int cursorPosition = toCursorPosition(position);

                    if(getCursor() == null) {
                        return;
                    }

                    if(getCursor().isClosed()) {
                        return;
                    }

                    // The cursor is moved only to read this item's bucket id.
                    getCursor().moveToPosition(cursorPosition);

                    // Get bucket ID for this item
                    long bucketId = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_ID));

                    // Get file path from tag
                    String filePath = (String) v.getTag();

                    // Toggle selection state
                    if (selectedPaths.containsKey(filePath)) {
                        selectedPaths.remove(filePath);
                        // Update selected count for this bucket
                        if (selectedCounts.containsKey(bucketId)) {
                            int count = selectedCounts.get(bucketId) - 1;
                            if (count < 0) {
                                count = 0;
                            }
                            selectedCounts.put(bucketId, count);
                        }
                        // Remove from selected buckets since no longer all selected
                        selectedAlbums.remove(bucketId);
                    } else {
                        // The stored value is the tapped item's cursor position; selection state
                        // depends only on the key.
                        selectedPaths.put(filePath,cursorPosition);
                        // Update selected count for this bucket
                        if (selectedCounts.containsKey(bucketId)) {
                            int count = selectedCounts.get(bucketId) + 1;
                            selectedCounts.put(bucketId, count);
                        } else {
                            selectedCounts.put(bucketId, 1);
                        }

                        // Check if this selection made the bucket fully selected
                        if (selectedCounts.get(bucketId).intValue() == totalCounts.get(bucketId).intValue()) {
                            selectedAlbums.add(bucketId);
                        }
                    }

                    // The host is told first, then every row rebinds so the checkbox images and
                    // header states reflect the new sets.
                    listener.onSelectionChanged();

                    // Rebind the view
                    notifyDataSetChanged();
                }
            } catch (Exception ex) {
            }
        }
    }

    // Method to programmatically update bucket selection
    private void updateBucketSelection(int headerPosition, boolean select) {
        // Starting at the first item after the header, walks the cursor over the bucket's rows.
        // When selecting it adds each not-yet-backed-up file to selectedPaths; when deselecting it
        // removes every file. selectedCounts is set or cleared before the walk.
        try {
            int position = toCursorPosition(headerPosition + 1);
            getCursor().moveToPosition(position);
            long bucketId = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
            String bucketPath = getCursor().getString(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

            // Update selectedCounts for this bucket
            if (select) {
                // Selecting sets the count straight to the bucket's not-backed-up total instead of
                // counting the files the loop adds.
                int totalCount = totalCounts.get(bucketId);
                selectedCounts.put(bucketId, totalCount);
            } else {
                selectedCounts.remove(bucketId);
            }

            while (true) {
                String filePath = getCursor().getString(getCursor().getColumnIndex(MediaStore.Images.Media.DATA));
                String fileId = getCursor().getString(getCursor().getColumnIndex(MediaStore.Images.Media._ID));

                if (select) {
                    String checksum = AppUtils.computeChecksum(filePath);
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    String bucketName = albumPath + bucketPath;
                    bucketName = bucketName.endsWith("/") ? bucketName : bucketName + "/";
                    boolean status = false;
                    // In checksum mode a file is selected when it has no store key or its stored
                    // value differs from its current checksum, e.g. a file whose content changed
                    // since the value was written.
                    if (AppUtils.isChecksumMode(context)) {
                        status = backupStore.containsKey(bucketName.toLowerCase() + fileName.toLowerCase());
                        if (!status || !backupStore.getValue(bucketName.toLowerCase() + fileName.toLowerCase()).equals(checksum)) {
                            selectedPaths.put(filePath,position);
                        }
                    } else {
                        // A failure here is logged and the next item is processed
                        try {
                            // The cache key equals bindViewHolder's albumPath + bucket name + "/"
                            // + file name; unlike there, a hash computed here is not written back
                            // to the cache.
                            if (!BackupUtility.getNameCache().containsKey(bucketName + fileName)) {
                                if (mediaType.equalsIgnoreCase("photo")) {
                                    checksum = ThumbnailUtils.getThumbnailHash(context, filePath, fileId, "image");
                                } else {
                                    checksum = ThumbnailUtils.getThumbnailHash(context, filePath, fileId, "video");
                                }

                                if (checksum.equals("")) {
                                    checksum = fileName;
                                }
                            } else {
                                checksum = (String) BackupUtility.getNameCache().get(bucketName + fileName);
                                if (checksum == null || checksum.equals("")) {
                                    checksum = fileName;
                                }
                            }

                            // An item counts as backed up here when AppUtils reports it or the
                            // store's values, if present, contain the name.
                            status = AppUtils.isFileBackedUp(context, bucketName + fileName, checksum)
                                    || (backupStore.getValues() != null && backupStore.getValues().contains(checksum));

                            if (!status) {
                                selectedPaths.put(filePath,position);
                            }
                        }
                        catch (Exception ex) {
                            AppLogger.appendLog(context, "Exception in LoadGalleryForBackupAllActivityAdapter -> selectAllImagesInTheAlbum(). Exception is :: " + AppUtils.getExceptionText(ex));
                        }
                    }
                } else {
                    selectedPaths.remove(filePath);
                }
                position = position + 1;
                headerPosition = headerPosition + 1;
                // Stops after the last adapter position, before the next header, or at the
                // cursor's end. headerPosition now holds the current row's adapter position, so
                // headerPosition + 1 tests the following row.
                if (headerPosition >= getItemCount() || isHeaderPosition(headerPosition + 1) || !(getCursor().moveToNext())) {
                    break;
                }
            }
            // The listener and the full rebind run once after the walk, not once per file.
            listener.onSelectionChanged();
            notifyDataSetChanged();
        }catch (Exception ex) {
            // Selections made before the failure are kept and the list still rebinds, but the
            // listener is not called.
            AppLogger.appendLog(context, "Exception in LoadGalleryForBackupAllActivityAdapter -> selectAllImagesInTheAlbum(). Exception is 1 :: " + AppUtils.getExceptionText(ex));
            notifyDataSetChanged();
        }
    }
}
