/*
 * Feeds a RecyclerView with a local media cursor grouped by album (bucket), inserting one header
 * row per bucket and letting the user pick photos or videos for backup. Each item is checked
 * against a remote backup index (HashMapEntitiy) and, for accounts that are not new, against a
 * cached MD5 table; items found there are shown shielded and cannot be selected. Selections live
 * in checkBoxMap, keyed by local file path. Per-bucket counters of unshielded and selected items
 * decide whether an album's header checkbox is ticked. createHeadersForCursor builds the header
 * positions and those counters; binding and the two click handlers then keep them in step and
 * report each change to the hosting Context through OnItemSelectedListener.
 */
package com.dordero.android.idriveonline.adapters;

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

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.GetMd5FromThumbnail;
import com.dordero.android.idriveonline.util.HashMapEntitiy;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.widget.FastScrollRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The hosting Context must implement OnItemSelectedListener, because the constructor casts it.
 * setHashMapEntitiy must be called before rows are bound, headers are built or clicks are handled,
 * since each of those dereferences oHashMapEntitiy.
 */
public class LoadGalleryForBackupAllActivityAdapter extends SectionedCursorAdapter<LoadGalleryForBackupAllActivityAdapter.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private LayoutInflater layoutInflater = null;
    private Context context = null;
    /**
     * Selected items: the key is the full local file path, which is also stored as the item view's
     * tag, and the value is the item's cursor position, or -1 for selections restored through the
     * setPreviousSelected methods. It is public so callers can read the current selection.
     */
    public HashMap<String, Integer> checkBoxMap = null;
    private OnItemSelectedListener onItemSelectedListener = null;
    /**
     * Remote backup index used to decide whether an item is already backed up; it is null until
     * setHashMapEntitiy is called.
     */
    private HashMapEntitiy oHashMapEntitiy = null;
    private String destinationPath = "";
    /**
     * Media kind given to the constructor, compared ignoring case: "video" shows the duration
     * overlay, and "photo" selects image hashing, while any other value hashes as video.
     */
    private String strthumbType = "";
    private HashMap<String, String> uploadedFiles = new HashMap<String, String>();
    /**
     * Holds bucket ids, not adapter positions, of albums whose header checkbox is ticked. An id is
     * added when its selected count reaches its unshielded count and removed when any item in it
     * is deselected.
     */
    public Set<Long> listOfHeaderPositions;
    /**
     * Bucket id to the number of selected, unshielded items in that album.
     */
    private HashMap<Long, Integer> selectedItemsInHeaderMap;
    /**
     * Bucket id to the number of items in that album not yet backed up (not shielded), filled by
     * createHeadersForCursor. A zero makes a header click show a toast instead of selecting.
     */
    private HashMap<Long, Integer> shieldLessItemsMap;
    /**
     * Overwritten on every bind with the current row's bucket name; item binding uses it to build
     * the remote album path.
     */
    private String albumName = "";

    public LoadGalleryForBackupAllActivityAdapter(Context context, Cursor cursor, String myLocal, String myDestination, String thumbType) {
        super(context, cursor);
        this.context = context;
        onItemSelectedListener = (OnItemSelectedListener) context;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkBoxMap = new HashMap<>();
        // Joins the two parts with exactly one slash: "/Backup" and "Phone" give "/Backup/Phone",
        // and so do "/Backup/" and "Phone".
        if (myLocal.endsWith("/")) {
            this.destinationPath = myLocal + myDestination;
        } else {
            this.destinationPath = myLocal + "/" + myDestination;
        }
        strthumbType = thumbType;
        listOfHeaderPositions = new HashSet<>();
        selectedItemsInHeaderMap = new HashMap<>();
        shieldLessItemsMap = new HashMap<>();
        // Stable ids come from the parent class through getItemId, so RecyclerView can keep views
        // tied to rows across notifyDataSetChanged calls.
        setHasStableIds(true);
    }

    /**
     * Header rows show the bucket name and tick the album checkbox when its bucket id is in
     * listOfHeaderPositions. Item rows load the thumbnail, work out whether the file is already
     * backed up, and then set the shield, clickability and selection background to match.
     */
    @Override
    protected void onBindViewHolder(ViewHolder holder, Cursor cursor, int position, boolean isHeader) {
        if (isHeader) {
            getCursorPositionForPosition(position);
            String pathofImage = cursor.getString(mdataIdColumn);
            String fileidID = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            String strFileName = pathofImage.substring(pathofImage.lastIndexOf("/") + 1);
            String albumCheckSum = Utility.getFileSize(pathofImage);
            albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            vh.albumHeader.setText(albumName);
            long album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
            if (this.listOfHeaderPositions.contains(album_id)) {
                vh.selectAlbum_checkbox.setChecked(true);
            } else {
                vh.selectAlbum_checkbox.setChecked(false);
            }
        } else {
            getCursorPositionForPosition(position);
            String pathofImage = cursor.getString(mdataIdColumn);
            String fileId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            String checkSum = "";

            String strFileName = pathofImage.substring(pathofImage.lastIndexOf("/") + 1);
            checkSum = Utility.getFileSize(pathofImage);
            albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            // Video rows show the play icon and the DURATION column converted from milliseconds; a
            // null duration leaves the text empty. Photo rows hide both views so that a recycled
            // video holder does not keep them.
            if (strthumbType.equalsIgnoreCase("video")) {
                String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.vdoIcon.setVisibility(View.VISIBLE);
                itemViewHolder.videoDuration.setVisibility(View.VISIBLE);
                if (duration != null)
                    itemViewHolder.videoDuration.setText(UtilityBackupAll.convertMilliSecondsToHHMMSSFormat(Long.parseLong(duration)));
                else
                    itemViewHolder.videoDuration.setText("");
            } else {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.vdoIcon.setVisibility(View.GONE);
                itemViewHolder.videoDuration.setVisibility(View.GONE);
            }
            // The thumbnail is loaded from the local file through Glide with a placeholder,
            // caching the decoded resource on disk and cross-fading it in.
            Uri uri = Uri.fromFile(new File(pathofImage));
            RequestBuilder<android.graphics.drawable.Drawable> thumbnailRequest = Glide
                    .with(context)
                    .load(uri)
                    .placeholder(R.drawable.placeholder_bg_selective)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transition(DrawableTransitionOptions.withCrossFade());
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // pass the request to load the image
            thumbnailRequest.into(itemViewHolder.imageView);
            // Remote album folder for this item is destinationPath plus the bucket name, e.g.
            // "/Backup/Phone/" and "Camera" give "/Backup/Phone/Camera".
            String strAlbumPath = destinationPath + albumName;
            if (!Utility.isAccountCreatedNewely(context)) {
                // existing accounts compare by MD5 instead of file size
                checkSum = "";
                // The MD5 is cached in UtilityBackupAll's local MD5 map under "album path/file
                // name", so each file is hashed once. If the lookup or the hashing throws, the
                // trace is printed and checkSum keeps the value set just before.
                try {
                    if (!UtilityBackupAll.getLocalMd5().containsKey(strAlbumPath + "/" + strFileName)) {
                        if (strthumbType.equalsIgnoreCase("photo"))
                            checkSum = GetMd5FromThumbnail.getMD5(context, pathofImage, fileId, "image");
                        else
                            checkSum = GetMd5FromThumbnail.getMD5(context, pathofImage, fileId, "video");
                        UtilityBackupAll.AddItemToLocalMd5(strAlbumPath + "/" + strFileName, checkSum);
                    } else {
                        checkSum = UtilityBackupAll.getLocalMd5().get(strAlbumPath + "/" + strFileName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // New accounts match against the remote index using the lower-cased album path and
            // file name, with doesFileExists also trying alternative remote paths. A match drops
            // the item from the selection and shows it shielded, dimmed and not clickable.
            if (Utility.isAccountCreatedNewely(context)) {
                if (!strAlbumPath.endsWith("/")) {
                    strAlbumPath = strAlbumPath + "/";
                }
                if (doesFileExists(oHashMapEntitiy, strAlbumPath.toLowerCase(), strFileName.toLowerCase(), checkSum, pathofImage)) {
                    if (checkBoxMap.containsKey(pathofImage)) {
                        checkBoxMap.remove(pathofImage);
                    }

                    itemViewHolder.checkboxImage.setVisibility(View.GONE);
                    itemViewHolder.itemView.setClickable(false);
                    itemViewHolder.shieldedImage.setVisibility(View.VISIBLE);
                    itemViewHolder.videoDuration.setAlpha(0.5f);
                } else {
                    itemViewHolder.checkboxImage.setVisibility(View.VISIBLE);
                    itemViewHolder.itemView.setClickable(true);
                    itemViewHolder.shieldedImage.setVisibility(View.GONE);
                    itemViewHolder.videoDuration.setAlpha(1f);
                }
            } else {
                // For other accounts, the item stays selectable only when its MD5 is neither in
                // the common-path MD5 table for this exact path nor in the index's MD5 collection;
                // a null collection counts as not containing it. Otherwise the item is deselected
                // and shielded.
                if (!Utility.isFileExists_Commonpath_MD5table(context, strAlbumPath + "/" + strFileName, checkSum) && (oHashMapEntitiy.getCheckSumMD5() == null || !oHashMapEntitiy.getCheckSumMD5().contains(checkSum))) {
                    itemViewHolder.checkboxImage.setVisibility(View.VISIBLE);
                    itemViewHolder.itemView.setClickable(true);
                    itemViewHolder.shieldedImage.setVisibility(View.GONE);
                    itemViewHolder.videoDuration.setAlpha(1f);
                } else {
                    checkBoxMap.remove(pathofImage);
                    itemViewHolder.checkboxImage.setVisibility(View.GONE);
                    itemViewHolder.itemView.setClickable(false);
                    itemViewHolder.shieldedImage.setVisibility(View.VISIBLE);
                    itemViewHolder.videoDuration.setAlpha(0.5f);
                }
            }

            // The tag carries the local path so ItemViewHolder.onClick can use it as the
            // checkBoxMap key. Because the background is set after shielding, a shielded item,
            // already removed from the map above, always shows as unselected.
            holder.itemView.setTag(pathofImage);
            if (checkBoxMap.containsKey(pathofImage)) {
                itemViewHolder.checkboxImage.setBackgroundResource(R.drawable.checkbox_selected_bg);
            } else {
                itemViewHolder.checkboxImage.setBackgroundResource(R.drawable.checkbox_not_selected_bg);
            }
        }

    }

    /**
     * Fast-scroll label for an adapter position: the bucket name of the mapped cursor row, or an
     * empty string when there is no cursor or the row cannot be reached.
     */
    @Override
    public String getSectionName(int position) {
        final int cursorPosition = getCursorPositionForPosition(position);
        final Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(cursorPosition)) {
            return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        }
        return "";
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Ticks or clears every item of the album whose header sits at position. position + 1 is the
     * album's first item, so the cursor is moved to that row and the bucket id and name are read
     * there.
     */
    private void selectAllImagesInTheAlbum(int position, boolean isCheckForAlbum) {
        int sectionHeaderPos = position + 1;
        int cursorPos = getCursorPositionForPosition(sectionHeaderPos);
        getCursor().moveToPosition(cursorPos);
        long sectionID;
        sectionID = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
        String bucketname = getCursor().getString(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        // Ticking sets the album's selected count straight to its unshielded count, so the header
        // counts as fully selected; clearing removes the counter entirely.
        if (isCheckForAlbum) {
            int count = 0;
            count = shieldLessItemsMap.get(sectionID);
            selectedItemsInHeaderMap.put(sectionID, count);

        } else {
            selectedItemsInHeaderMap.remove(sectionID);
        }
        do {
            String strFileNameToShow = getCursor().getString(mdataIdColumn);
            String fileId = getCursor().getString(getCursor().getColumnIndex(MediaStore.Images.Media._ID));
            if (isCheckForAlbum) {
                String checksum = Utility.getFileSize(strFileNameToShow);
                String strFileName = strFileNameToShow.substring(strFileNameToShow.lastIndexOf("/") + 1);
                String strAlbumPath = destinationPath + bucketname;
                if (!strAlbumPath.endsWith("/")) {
                    strAlbumPath = strAlbumPath + "/";
                }
                // Items already in the remote index are skipped. For accounts that are not new,
                // only the lower-cased path is checked. New accounts also require the stored
                // checksum to equal the file-size value, so a file whose stored value differs is
                // selected again.
                if (!Utility.isAccountCreatedNewely(context)) {
                    try {
                        if (!oHashMapEntitiy.conatainsPath(strAlbumPath.toLowerCase() + strFileName.toLowerCase()))
                            checkBoxMap.put(strFileNameToShow, cursorPos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (!oHashMapEntitiy.conatainsPath(strAlbumPath.toLowerCase() + strFileName.toLowerCase()) ||
                            !oHashMapEntitiy.getmd5PathChecksum(strAlbumPath.toLowerCase() + strFileName.toLowerCase()).equals(checksum)) {
                        checkBoxMap.put(strFileNameToShow, cursorPos);
                    }
                }
            } else {
                checkBoxMap.remove(strFileNameToShow);
            }
            // position trails the item just handled by one, so isHeaderPosition(position + 1)
            // tests the next row. Example: with a header at 0, items 1 to 3 and the next header at
            // 4, handling items 1, 2 and 3 leaves position at 3, and isHeaderPosition(4) ends the
            // loop. The loop also ends at the last adapter row or the end of the cursor.
            cursorPos++;
            position++;

        } while (position < getItemCount() && !isHeaderPosition(position + 1) && getCursor().moveToNext());
        // The listener is told once, after the whole album has changed, and then every row is
        // rebound to refresh checkboxes and header ticks.
        onItemSelectedListener.onItemSelected();
        notifyDataSetChanged();
    }

    /**
     * Walks the cursor from its current row to its end, reading before moving, so the cursor must
     * sit on its first row and hold at least one row. Rows must be grouped by bucket id, because a
     * header is emitted the first time an id is met. Besides returning header positions, the
     * method adds to shieldLessItemsMap and selectedItemsInHeaderMap and ticks fully selected
     * albums.
     */
    @Override
    protected List<Integer> createHeadersForCursor(Cursor cursor) {
        int pos = 0;
        List<Integer> positions = new ArrayList<>();
        List<Long> album_ids = new ArrayList<>();
        do {
            long album_id = 0;
            String img_data = "";
            String fileId = "";
            String album_name = "";
            // A missing column or failed read prints the trace and keeps the defaults, so the row
            // still counts toward a bucket.
            try {
                album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                img_data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                fileId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

            } catch (Exception e) {
                e.printStackTrace();
            }
            String checksum = Utility.getFileSize(img_data);
            String strFileName = "";
            // img_data may be null after a failed read; the file name then stays empty.
            if (img_data != null) {
                strFileName = img_data.substring(img_data.lastIndexOf("/") + 1);
            }
            String strAlbumPath = destinationPath + album_name;
            if (!strAlbumPath.endsWith("/")) {
                strAlbumPath = strAlbumPath + "/";
            }
            boolean shielded = isShieldedForCount(strAlbumPath, strFileName, checksum, img_data);

            if (!album_ids.contains(album_id)) {
                // Header position is the cursor index plus the number of headers already inserted.
                // Example: rows 0 to 2 in album A and rows 3 to 4 in album B give A's header at 0
                // + 0 = 0 and B's at 3 + 1 = 4. A's items then sit at 1 to 3 and B's at 5 and 6.
                int size = positions.size() + pos;
                positions.add(size);
                album_ids.add(album_id);
                // The first row of a bucket starts its unshielded count at 1 or 0; later rows add
                // 1 only when they are unshielded.
                if (shielded) {
                    shieldLessItemsMap.put(album_id, 0);
                } else {
                    shieldLessItemsMap.put(album_id, 1);
                }
            } else {
                if (!shielded) {
                    int value = shieldLessItemsMap.get(album_id);
                    value = value + 1;
                    shieldLessItemsMap.put(album_id, value);
                }
            }
            // Restored selections (value -1) of items not yet uploaded also count toward their
            // album, so they must be set before headers are built.
            if (checkBoxMap.containsKey(img_data) && !shielded) {
                if (selectedItemsInHeaderMap.containsKey(album_id)) {
                    int value = selectedItemsInHeaderMap.get(album_id);
                    value = value + 1;
                    selectedItemsInHeaderMap.put(album_id, value);
                } else {
                    selectedItemsInHeaderMap.put(album_id, 1);
                }
            }
            pos++;
        } while (cursor.moveToNext());

        // An album's header is ticked only when its selected count equals its unshielded count. An
        // album with nothing selected has no entry and stays unticked, even when all of its items
        // are shielded.
        for (long id : album_ids) {
            if (selectedItemsInHeaderMap.get(id) != null) {
                if (shieldLessItemsMap.get(id) != null) {
                    if (selectedItemsInHeaderMap.get(id).intValue() == shieldLessItemsMap.get(id).intValue()) {
                        listOfHeaderPositions.add(id);
                    }
                }
            }
        }
        return positions;
    }

    /**
     * View type 0 gets the header layout, and any other type gets the item layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = layoutInflater.inflate(R.layout.backupall_selective_backup_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = layoutInflater.inflate(R.layout.gallery_selective_backupall_item, parent, false);
            return new ItemViewHolder(view);
        }
    }

    /**
     * Item row holder; a click toggles the file's selection and keeps its album's counter and
     * header tick in step.
     */
    private class ItemViewHolder extends ViewHolder implements View.OnClickListener {

        private ImageView imageView = null;
        private ImageView shieldedImage = null;
        private ImageView checkboxImage = null;
        private ImageView vdoIcon = null;
        private CheckBox checkBox = null;
        private TextView videoDuration;

        public ItemViewHolder(View row) {
            super(row);
            this.imageView = (ImageView) row.findViewById(R.id.thumbImage);
            this.shieldedImage = (ImageView) row.findViewById(R.id.id_shielded_image);
            this.vdoIcon = (ImageView) row.findViewById(R.id.vdoIcon);
            this.checkboxImage = (ImageView) row.findViewById(R.id.id_checkbox_image);
            this.videoDuration = (TextView) row.findViewById(R.id.id_video_duration);

            row.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            try {
                // The adapter position is mapped to a cursor row. Clicks on a header position, or
                // made while the cursor is missing or closed, do nothing.
                final int layoutPosition = getAdapterPosition();
                if (!isHeaderPosition(layoutPosition)) {

                    final int cursorPosition = getCursorPositionForPosition(layoutPosition);
                    final Cursor cursor = getCursor();
                    if (cursor == null)
                        return;
                    if (cursor.isClosed())
                        return;
                    cursor.moveToPosition(cursorPosition);
                    long sectionID;
                    sectionID = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                    String strFileName = (String) v.getTag();
                    // Deselecting lowers the album's count, never below zero, and always unticks
                    // the album header.
                    if (checkBoxMap.containsKey(strFileName)) {
                        checkBoxMap.remove(strFileName);
                        if (selectedItemsInHeaderMap.containsKey(sectionID)) {
                            int value = selectedItemsInHeaderMap.get(sectionID);
                            value = value - 1;
                            if (value < 0) {
                                value = 0;
                            }
                            selectedItemsInHeaderMap.put(sectionID, value);
                        }
                        listOfHeaderPositions.remove(sectionID);
                    } else {
                        // Selecting stores the cursor position and raises the count, starting it
                        // at 1 if absent; reaching the album's unshielded count ticks the header.
                        // Example: in an album with 3 unshielded items and 2 already selected, the
                        // third selection ticks it.
                        checkBoxMap.put(strFileName, cursorPosition);
                        if (selectedItemsInHeaderMap.containsKey(sectionID)) {
                            int value = selectedItemsInHeaderMap.get(sectionID);
                            value = value + 1;
                            selectedItemsInHeaderMap.put(sectionID, value);
                        } else {
                            selectedItemsInHeaderMap.put(sectionID, 1);
                        }
                        if (selectedItemsInHeaderMap.get(sectionID).intValue() == shieldLessItemsMap.get(sectionID).intValue()) {
                            listOfHeaderPositions.add(sectionID);
                        }
                    }
                    onItemSelectedListener.onItemSelected();
                    notifyDataSetChanged();
                }
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Album header holder; clicking the header row ticks or clears the whole album.
     */
    private class HeaderViewHolder extends LoadGalleryForBackupAllActivityAdapter.ViewHolder implements View.OnClickListener {

        private RelativeLayout layout_header;
        private TextView albumHeader = null;
        private CheckBox selectAlbum_checkbox;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            layout_header = (RelativeLayout) itemView.findViewById(R.id.layout_header);
            layout_header.setOnClickListener(this);
            albumHeader = (TextView) itemView.findViewById(R.id.album_header_text);
            selectAlbum_checkbox = (CheckBox) itemView.findViewById(R.id.checkbox_select_album);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.layout_header) {
                try {
                    int pos = getAdapterPosition();
                    // The header row has no cursor row of its own, so the bucket id is read from
                    // the first item below it, at pos + 1.
                    int sectionHeaderPos = pos + 1;
                    int cursorPos = getCursorPositionForPosition(sectionHeaderPos);
                    if (getCursor() != null) {
                        if (getCursor().isClosed())
                            return;
                        getCursor().moveToPosition(cursorPos);
                        long sectionID;
                        sectionID = getCursor().getLong(getCursor().getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                        int notUploadedCount = shieldLessItemsMap.get(sectionID);
                        // An album with no unshielded items cannot be selected: the box is left
                        // unticked and a toast is shown. Otherwise the header tick is flipped
                        // first, and then selectAllImagesInTheAlbum updates the items and
                        // counters.
                        if (notUploadedCount != 0) {
                            if (listOfHeaderPositions.contains(sectionID)) {
                                listOfHeaderPositions.remove(sectionID);
                                selectAlbum_checkbox.setChecked(false);
                                selectAllImagesInTheAlbum(pos, false);
                            } else {
                                listOfHeaderPositions.add(sectionID);
                                selectAlbum_checkbox.setChecked(true);
                                selectAllImagesInTheAlbum(pos, true);
                            }
                        } else {
                            selectAlbum_checkbox.setChecked(false);
                            Toast.makeText(context, R.string.all_files_are_uploaded, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shield test used while counting. New accounts with a known local path use the full
     * doesFileExists lookup. Otherwise the item is shielded only when the lower-cased remote path
     * is in the index and its stored checksum equals the given checksum.
     */
    private boolean isShieldedForCount(String strAlbumPath, String strFileName, String checksum, String img_data) {
        String path = strAlbumPath.toLowerCase() + strFileName.toLowerCase();
        if (Utility.isAccountCreatedNewely(context) && img_data != null) {
            return doesFileExists(oHashMapEntitiy, strAlbumPath.toLowerCase(), strFileName.toLowerCase(), checksum, img_data);
        }
        return oHashMapEntitiy.conatainsPath(path) && oHashMapEntitiy.getmd5PathChecksum(path).equals(checksum);
    }

    /**
     * Sets the remote index consulted by every shield test; the adapter keeps this reference.
     */
    public void setHashMapEntitiy(HashMapEntitiy hashMapEntitiy) {
        this.oHashMapEntitiy = hashMapEntitiy;
    }

    /**
     * Implemented by the hosting Context; called after each selection change made from an item or
     * header click.
     */
    public interface OnItemSelectedListener {
        public void onItemSelected();
    }

    /**
     * Restores earlier selections by local path, using -1 as the cursor position because it is
     * unknown. A path that is already present is overwritten with -1.
     */
    public void setPreviousSelectedCheckboxMap(ArrayList<String> listOfSelectedForBackUpImages) {
        for (String imagePath : listOfSelectedForBackUpImages) {
            checkBoxMap.put(imagePath, -1);
        }
    }

    /**
     * Same restore as above, taking a Set of paths.
     */
    public void setPreviousSelectedCheckboxMapForPhotos(Set<String> listOfSelectedForBackUpImages) {
        for (String imagePath : listOfSelectedForBackUpImages) {
            checkBoxMap.put(imagePath, -1);
        }
    }

    /**
     * Common holder type, so the adapter can return both header and item holders.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Reports whether an item is already backed up by trying up to three remote paths in turn and
     * returning true on the first hit; it returns false only when all three miss. A hit needs the
     * path to be in the index and Utility.isFileAlreadyBackedUp to accept the checksum against the
     * checksum-and-size entries stored for that path.
     */
    private boolean doesFileExists(HashMapEntitiy oHashMapEntitiies, String backupPath, String strFileName, String checksum, String pathofImage) {
        boolean result = true;
        // Keeps the caller's local path, because pathofImage is reassigned below and the third try
        // needs the original case.
        final String localPathofImage = pathofImage;
        ArrayList<String> md5Table = oHashMapEntitiies.getBothChksumandActualSizeofImage(backupPath + strFileName);
        if (!oHashMapEntitiies.conatainsPath(backupPath + strFileName) || !Utility.isFileAlreadyBackedUp(checksum, md5Table)) {
            String trimedPathNew;
            // The second try rebuilds the remote path from the local one. Files under
            // "IDrive_download" or "IBackup_download" keep the part from "Photos" or "Videos"
            // onward, with a leading slash. Other files use destinationPath's parent folder plus
            // UtilityBackupAll's trimmed form of the lower-cased local path.
            if (pathofImage.contains("IDrive_download") || pathofImage.contains("IBackup_download")) {
                if (pathofImage.contains("Photos")) {
                    pathofImage = "/" + pathofImage.substring(pathofImage.indexOf("Photos"));
                } else if (pathofImage.contains("Videos")) {
                    pathofImage = "/" + pathofImage.substring(pathofImage.indexOf("Videos"));
                } else {
                    // destinationPath is cut at its last slash, so "/Backup/Phone" gives
                    // "/Backup", and the lower-cased local path is appended.
                    pathofImage = destinationPath.substring(0, destinationPath.lastIndexOf("/")) + String.valueOf(pathofImage).toLowerCase();
                }

            } else {
                trimedPathNew = UtilityBackupAll.getTrimedPathNewForShield(context, pathofImage.toLowerCase());
                pathofImage = destinationPath.substring(0, destinationPath.lastIndexOf("/")) + trimedPathNew;
            }
            // Paths under a storage folder that also name Photos or Videos are rewritten once more
            // by UtilityBackupAll before the lookup.
            if ((pathofImage.contains("External Storage") || pathofImage.contains("Internal Storage")) && (pathofImage.contains("Photos") || pathofImage.contains("Videos"))) {
                pathofImage = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(pathofImage);
            }
            md5Table = oHashMapEntitiies.getBothChksumandActualSizeofImage(pathofImage.toLowerCase());
            if (!oHashMapEntitiies.conatainsPath(pathofImage.toLowerCase()) || !Utility.isFileAlreadyBackedUp(checksum, md5Table)) {
                // last attempt: trimmed path built from the original local path, case preserved
                trimedPathNew = UtilityBackupAll.getTrimedPathNewForShield(context, localPathofImage);
                pathofImage = destinationPath.substring(0, destinationPath.lastIndexOf("/")) + trimedPathNew;
                md5Table = oHashMapEntitiies.getBothChksumandActualSizeofImage(pathofImage.toLowerCase());
                if (!oHashMapEntitiies.conatainsPath(pathofImage.toLowerCase()) || !Utility.isFileAlreadyBackedUp(checksum, md5Table)) {
                    result = false;
                }
            }
        }
        return result;
    }
}
