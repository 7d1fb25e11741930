/*
 * Shows a grid of thumbnails for a list of image or video URLs, loading each one with Glide and
 * overlaying video, pin, sync and selection markers. getView recycles views through ViewHolder and
 * picks the load path from listType. It then looks up the matching FileItem in the FileListCache
 * list for that listType to decide which badge to show. It reads mode and checkedItems to show or
 * hide the selection checkbox. The URL list is held in a static field, so every adapter instance
 * reads the list most recently passed to setItems. setThumbHeight changes the height of every tile
 * and forces a redraw.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ThumbnailFragment;

import app.offline.OfflineStore;

import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter {
    /**
     * Keys are adapter positions. getView checks only whether a key is present, so an entry mapped
     * to false still shows as checked.
     */
    public HashMap<Integer, Boolean> checkedItems;
    Context activity = null;
    HttpDiskCache listener;
    int screenSize;
    /**
     * Static, so it is shared by all GalleryAdapter instances: calling setItems on one adapter
     * replaces the list that every other adapter displays.
     */
    private static ArrayList<String> items = new ArrayList<>();
    /**
     * Holds the myfreeFormat constructor argument. "search", "gallery", "sync" and "shortcut" are
     * matched ignoring case, while "offline" and "sharelist" are matched by prefix.
     */
    private String listType = "";
    private ThumbnailFragment fragment;
    private Display display;
    private int thumbHeight = 0;
    private LayoutInflater inflater;
    /**
     * Starts as MATCH_PARENT in both directions, and setThumbHeight replaces it with a fixed
     * height. Each getView applies the current object to the thumbnail.
     */
    private RelativeLayout.LayoutParams itemLayoutParams;
    /**
     * Compared with UploadColumns.NORMAL_MODE in getView. Any other value shows the selection
     * checkboxes.
     */
    private int mode;
    private int columns = 0;


    /**
     * fsPath is accepted but not stored. The fragment must already be attached to an activity,
     * because requireActivity throws otherwise.
     */
    public GalleryAdapter(ThumbnailFragment fragment, String fsPath, String myfreeFormat,
                          HttpDiskCache diskCache) {
        this.inflater = fragment.requireActivity().getLayoutInflater();
        itemLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        this.checkedItems = new HashMap<Integer, Boolean>();

        this.activity = fragment.requireActivity();
        this.listener = diskCache;
        this.fragment = fragment;
        display = fragment.requireActivity().getWindowManager().getDefaultDisplay();
        listType = myfreeFormat;
        // Landscape records the display height and portrait records the width, so screenSize is
        // the width in portrait terms.
        int orientation = this.fragment.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenSize = display.getHeight();
        } else {
            screenSize = display.getWidth();
        }


    }

    /**
     * Cuts the URL at the last "&thumbnail_type", for example "v.mp4?id=7&thumbnail_type=M"
     * becomes "v.mp4?id=7". Every item must contain that marker, because lastIndexOf returns -1
     * otherwise and substring throws.
     */
    String stripThumbnailParam(String str) {
        return str.substring(0, str.lastIndexOf("&thumbnail_type"));
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    public int getMode() {
        return mode;
    }

    public int getColumns() {
        return this.columns;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the URL's hash code, so two equal URLs in the list get the same id.
        return (items.get(position)).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        FileItem tempItem = null;

        // A fresh view is inflated and its children are cached in a ViewHolder tag. A recycled
        // view reuses its holder, so every field set below must be reset on each call.
        if (convertView == null) {
            convertView = (RelativeLayout) inflater.inflate(R.layout.gallery_item, null);

            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.ImageView);
            holder.extraImage = (ImageView) convertView.findViewById(R.id.ImageView123);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.vdoIcon = (ImageView) convertView.findViewById(R.id.vdoIcon);
            holder.favIcon = (ImageView) convertView.findViewById(R.id.id_fav);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The video check uses the URL without its thumbnail parameter, so the file extension is
        // what decides it.
        if (AppUtils.isVideoFile(stripThumbnailParam(items.get(position)))) {
            holder.vdoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.vdoIcon.setVisibility(View.INVISIBLE);
        }

        RequestBuilder<Drawable> request = null;
        // Share-list links get a preview-icon placeholder. Links with "&pwd" load as plain URLs,
        // and other links carry the stored cookie.
        if (listType.startsWith("sharelist")) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.thumbnail.setLayoutParams(itemLayoutParams);
            String imageUrl = items.get(position);
            if (imageUrl.indexOf("&pwd") != -1) {
                request = Glide.with(activity)
                        .load(items.get(position))
                        .listener(
                                new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                                boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        holder.thumbnail.setImageDrawable(resource);
                                        // Returning false still lets Glide deliver the drawable to
                                        // the target given to into().
                                        return false;
                                    }
                                })
                        .placeholder(R.drawable.thumbnail_preview_icon)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade());
            } else {

                // Links without a password need the share session cookie
                String shCook = AppPrefs.getPreferences().getString("sharecookie", "");
                // If no "sharecookie" preference exists, the Cookie header is sent as an empty
                // string.
                GlideUrl gUri = new GlideUrl(imageUrl,
                        new LazyHeaders.Builder().addHeader("Cookie", shCook)
                                .build());
                request = Glide.with(activity)
                        .load(gUri)
                        .listener(
                                new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                                boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        holder.thumbnail.setImageDrawable(resource);
                                        return false;
                                    }
                                })
                        .placeholder(R.drawable.thumbnail_preview_icon)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade());
            }
        } else {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.thumbnail.setLayoutParams(itemLayoutParams);
            String imageUrl = items.get(position);
            // Other list types load the URL directly, with a different placeholder drawable.
            request = Glide.with(activity)
                    .load(imageUrl)
                    .listener(
                            new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                                            boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    holder.thumbnail.setImageDrawable(resource);
                                    return false;
                                }
                            })
                    .placeholder(R.drawable.jpeg_ft)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade());

        }
        // Glide ties the request to the ImageView, so a recycled view drops its earlier load when
        // a new one starts here.
        request.into(holder.thumbnail);
        // The checkbox takes no clicks or focus itself. Its state is driven only from checkedItems
        // further down.
        holder.checkBox.setClickable(false);
        holder.checkBox.setFocusable(false);
        holder.checkBox.setFocusableInTouchMode(false);
        // The tag records the position as a string, for example "5".
        holder.checkBox.setTag("" + position);
        holder.checkBox.setChecked(false);
        holder.checkBox.setVisibility(View.INVISIBLE);
        boolean s = false;
        // Each listType reads a different FileListCache list at the same position, so that list
        // must stay in step with items.
        try {
            if (listType.equalsIgnoreCase("search")) {
                tempItem = FileListCache.getTempItems().get(position);
            } else if (listType.equalsIgnoreCase("gallery")) {
                tempItem = FileListCache.getPendingItems().get(position);
            } else if (listType.equalsIgnoreCase("sync")) {
                tempItem = FileListCache.getOfflineItems().get(position);
            } else if (listType.equalsIgnoreCase("shortcut")) {
                tempItem = FileListCache.getSelectedItems().get(position);
            } else if (listType.startsWith("offline")) {
                tempItem = FileListCache.getDownloadItems().get(position);
            } else if (listType.startsWith("sharelist")) {
                tempItem = FileListCache.getUploadItems().get(position);
            }
        } catch (IndexOutOfBoundsException ioe) {
            // If the backing list is shorter than items, the view returns early with no badge or
            // mode-based checkbox update. The checkbox stays hidden and unchecked from the reset
            // above.
            return convertView;
        }

        // The pin badge shows when OfflineStore returns "1" for this file's name, path and sync
        // status.
        s = OfflineStore.getCountValue(fragment.requireActivity().getApplicationContext(),
                tempItem.fileName, tempItem.filePath, tempItem.syncStatus).equals("1");


        if (s) {
            holder.favIcon.setVisibility(View.VISIBLE);
            holder.favIcon.setImageResource(R.drawable.thumbnail_pin);
        } else {
            holder.favIcon.setVisibility(View.GONE);
        }
        // For shortcut and offline lists the sync state overrides the pin. For example, a pinned
        // item with syncStatus "0" ends with its badge hidden.
        if (listType.equalsIgnoreCase("shortcut")) {
            if (tempItem.syncStatus.equals("1")) {
                holder.favIcon.setImageResource(R.drawable.thumbnail_sync);
                holder.favIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favIcon.setVisibility(View.GONE);
            }
        }
        if (listType.startsWith("offline")) {
            if (tempItem.syncStatus.equals("1")) {
                holder.favIcon.setImageResource(R.drawable.thumbnail_sync);
                holder.favIcon.setVisibility(View.VISIBLE);
            } else {
                holder.favIcon.setVisibility(View.GONE);
            }
        }

        // The checked state is recomputed for every view, so recycled rows never carry over a
        // previous row's tick.
        if (mode == UploadColumns.NORMAL_MODE) {
            holder.checkBox.setVisibility(View.INVISIBLE);

        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (checkedItems.containsKey(position)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        }
        return convertView;

    }

    public ArrayList<String> getItems() {
        return items;
    }

    public void setThumbHeight(int height) {
        // An unchanged height returns early and skips rebuilding the params and redrawing. For
        // example, setThumbHeight(240) makes each tile MATCH_PARENT wide and 240 pixels high.
        if (height == thumbHeight) {
            return;
        }
        thumbHeight = height;
        itemLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, thumbHeight);
        notifyDataSetChanged();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColumns(int cols) {
        columns = cols;
    }

    /**
     * Replaces the shared static list without calling notifyDataSetChanged, so callers must
     * refresh the adapter themselves.
     */
    public void setItems(ArrayList<String> item) {
        items = item;
    }

    /**
     * Caches the child views of one inflated gallery_item so getView avoids repeated findViewById
     * calls.
     */
    private static class ViewHolder {

        ImageView thumbnail;
        ImageView extraImage;
        CheckBox checkBox;
        ImageView vdoIcon;
        ImageView favIcon;
    }


}
