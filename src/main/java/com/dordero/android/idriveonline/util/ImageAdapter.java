/*
 * Supplies the thumbnail cells of a grid. Each cell shows an image loaded with Glide from a URL
 * list that every instance of the class shares, plus a video badge, a pin or sync badge and a
 * selection checkbox. getView reuses cells through a ViewHolder and loads the image, adding a
 * stored cookie header for some share-list URLs. It then reads the file record at the same
 * position from the category's list in ArrayListContainer to pick the badge. The owning fragment
 * drives state from outside: setURLs supplies data, setMode switches edit mode, checkBoxMap marks
 * selected positions and setItemHeight resizes every image.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ThumbnailFragment;
import com.dordero.android.idriveonline.offline.OfflineUtility;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageAdapter extends BaseAdapter {

    /**
     * Static, so one list is shared by all adapters of this class, and setURLs on any instance
     * replaces it for all of them.
     */
    private static ArrayList<String> URLS = new ArrayList<String>();
    private String category = "";
    int width;
    Context con = null;

    /**
     * One params object is given to every item image. It starts as match-parent in both directions
     * and is replaced, not changed, by setItemHeight, so cells bound earlier keep the old object
     * until they are bound again.
     */
    private RelativeLayout.LayoutParams mImageViewLayoutParams;

    /**
     * Positions shown as selected in edit mode. getView only tests whether a key is present, so a
     * position mapped to false still shows checked.
     */
    public HashMap<Integer, Boolean> checkBoxMap;
    ImageFetcher thumbImageFetcher;
    /**
     * Zero until setItemHeight is first called; it is used only to skip a resize to the same
     * height.
     */
    private int mItemHeight = 0;
    private int mNumColumns = 0;
    private int mode;
    private ThumbnailFragment activity;
    private LayoutInflater layoutInflater;
    private Display display;

    public ImageAdapter() {
    }

    public ImageAdapter(ThumbnailFragment activity, String urls,
                        String category, ImageFetcher thumbImageFetcher) {

        layoutInflater = activity.getActivity().getLayoutInflater();
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        checkBoxMap = new HashMap<Integer, Boolean>();

        con = activity.getActivity();
        this.thumbImageFetcher = thumbImageFetcher;

        this.activity = activity;
        this.display = activity.getActivity().getWindowManager()
                .getDefaultDisplay();
        this.category = category;

        // In landscape the display height is stored, otherwise the display width. A display
        // reporting 1920 by 1080 in landscape gives 1080.
        if (activity.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            width = display.getHeight();
        else
            width = display.getWidth();

    }

    /**
     * A null list, for example after setURLs(null), gives an empty grid instead of throwing.
     */
    public int getCount() {

        if (URLS != null) {
            return URLS.size();
        }

        else
            return 0;

    }

    public String getItem(int position) {
        return URLS.get(position);
    }

    /**
     * The id is the URL string's hash, so two equal URLs get the same id.
     */
    public long getItemId(int position) {

        return URLS.get(position).hashCode();
    }

    /**
     * Cuts the URL at the last "&thumbnail_type", so "f?p=a.mp4&thumbnail_type=1" gives
     * "f?p=a.mp4". A URL without that marker makes lastIndexOf return -1 and substring throw, so
     * every URL in the list must carry it.
     */
    String getFileNameFromURL(String url) {
        String fileName = null;
        fileName = url.substring(0, url.lastIndexOf("&thumbnail_type"));
        return fileName;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Children are inflated and looked up only for a new cell. A recycled cell brings its
        // ViewHolder as its tag and may still show another position's state, so every view set
        // below must be set again on each call.
        if (convertView == null) {
            convertView = (RelativeLayout) layoutInflater.inflate(
                    R.layout.gallery_item, null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView
                    .findViewById(R.id.ImageView);
            holder.img1 = (ImageView) convertView
                    .findViewById(R.id.ImageView123);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.checkBox);
            holder.vdoIcon = (ImageView) convertView
                    .findViewById(R.id.vdoIcon);
            holder.shortcut = (ImageView) convertView
                    .findViewById(R.id.id_fav);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The badge is decided from the URL with its thumbnail suffix removed. Both branches set
        // it because the cell may be recycled.
        if (Utility.willThumbFormForVideo(getFileNameFromURL(URLS.get(position))))
            holder.vdoIcon.setVisibility(View.VISIBLE);

        else
            holder.vdoIcon.setVisibility(View.INVISIBLE);

        if (category.startsWith("sharelist")) {
            holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.img.setLayoutParams(mImageViewLayoutParams);

            String url = URLS.get(position);

            ImageView view;
            final ViewHolder tempHolder = holder;
            // URLs containing "&pwd" are loaded as plain strings. All other share-list URLs go
            // through GlideUrl so that the stored share cookie is sent as a Cookie header.
            if (url.indexOf("&pwd") != -1) {

                view = holder.img;
                Glide.with(con)
                        .load(URLS.get(position))
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                // Returning false lets Glide also deliver the drawable to the
                                // target and run the cross-fade; the explicit set writes the same
                                // drawable into the same view.
                                tempHolder.img.setImageDrawable(resource);
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide itself.
                                return false;

                            }
                        })
                        .placeholder(R.drawable.thumbnail_preview_icon)
                        .crossFade()
                        .centerCrop()
                        .into(view);

            } else {

                // Mode 0 opens the preferences in private mode. A missing "sharecookie" entry
                // gives an empty Cookie header value.
                SharedPreferences share = con.getSharedPreferences(
                        "IDrivePrefFile", 0);
                String share_cookie = share.getString(
                        "sharecookie", "");


                GlideUrl imageUrl = new GlideUrl(url, new LazyHeaders.Builder()
                        .addHeader("Cookie", share_cookie)
                        .build());

                view = holder.img;

                Glide.with(con)
                        .load(imageUrl)
                        .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                tempHolder.img.setImageDrawable(resource);
                                return false;
                            }

                            @Override
                            public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                                return false;

                            }
                        })
                        .placeholder(R.drawable.thumbnail_preview_icon)
                        .crossFade()
                        .centerCrop()
                        .into(view);
            }

        } else {

            // Non-share categories get the same crop and shared height params but a different
            // placeholder, and load the URL string directly.
            holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.img.setLayoutParams(mImageViewLayoutParams);

            ImageView view;
            view = holder.img;
            final ViewHolder tempHolder = holder;
            Glide.with(con).load(URLS.get(position)).listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {


                    tempHolder.img.setImageDrawable(resource);
                    return false;
                }

                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;

                }
            })
                    .placeholder(R.drawable.jpeg_ft)
                    .centerCrop()
                    .crossFade()
                    .into(view);

        }
        // A focusable child inside a grid item would take the item's clicks. Turning off clicking
        // and focus keeps touches on the item, so the checkbox only reflects checkBoxMap.
        holder.checkBox.setClickable(false);
        holder.checkBox.setFocusable(false);
        holder.checkBox.setFocusableInTouchMode(false);
        // The position is kept as a string tag so that code holding the checkbox can tell which
        // item it belongs to.
        holder.checkBox.setTag("" + position);

        // Hidden and unchecked first, so the early return below leaves no checkbox state from a
        // recycled cell.
        holder.checkBox.setChecked(false);
        holder.checkBox.setVisibility(View.INVISIBLE);

        FileInfo fileInfo = null;
        try {

            // Picks the file record at the same position from this category's list. search,
            // gallery, sync and shortcut match case-insensitively, while offline and sharelist
            // only need to be a prefix.
            if (category.equalsIgnoreCase("search"))
                fileInfo = ArrayListContainer.getSearchFilesWithThumb().get(
                        position);

            else if (category.equalsIgnoreCase("gallery"))
                fileInfo = ArrayListContainer.getGalleryFilesWithThumb().get(
                        position);

            else if (category.equalsIgnoreCase("sync"))
                fileInfo = ArrayListContainer.getSyncFilesWithThumb().get(
                        position);

            else if (category.equalsIgnoreCase("shortcut"))
                fileInfo = ArrayListContainer.getFavFilesWithThumb().get(
                        position);

            else if (category.startsWith("offline"))
                fileInfo = ArrayListContainer.getOfflineFilesWithThumb().get(
                        position);

            else if (category.startsWith("sharelist"))
                fileInfo = ArrayListContainer.getShareFilesWithThumb().get(
                        position);
        } catch (IndexOutOfBoundsException e) {
            // When the category list is shorter than URLS, the cell is returned with its image and
            // video badge set and the checkbox hidden. The shortcut badge keeps whatever the
            // recycled cell last had.
            return convertView;
        }
        // An offline-table value of "1" shows the pin badge; any other value hides it.
        if (OfflineUtility.getOfflineValFromOfflineTable(
                activity.getActivity().getApplicationContext(),
                fileInfo.filename, fileInfo.filepath, fileInfo.is_fromSync)
                .equals("1")) {
            holder.shortcut.setVisibility(View.VISIBLE);
            holder.shortcut.setImageResource(R.drawable.thumbnail_pin);
        } else {
            holder.shortcut.setVisibility(View.GONE);
        }

        // For the shortcut category this later check overrides the pin. A record whose is_fromSync
        // is "1" shows the sync badge; any other value hides the badge even when the file is
        // pinned.
        if (category.equalsIgnoreCase("shortcut")) {
            if (fileInfo.is_fromSync.equals("1")) {
                holder.shortcut.setImageResource(R.drawable.thumbnail_sync);
                holder.shortcut.setVisibility(View.VISIBLE);
            } else {
                holder.shortcut.setVisibility(View.GONE);
            }
        }

        // The offline categories apply the same override: sync badge for is_fromSync "1",
        // otherwise no badge.
        if (category.startsWith("offline")) {
            if (fileInfo.is_fromSync.equals("1")) {
                holder.shortcut.setImageResource(R.drawable.thumbnail_sync);
                holder.shortcut.setVisibility(View.VISIBLE);
            } else {
                holder.shortcut.setVisibility(View.GONE);
            }
        }

        // Follows the mode last passed to setMode; until then mode is the int default 0.
        if (mode == Constants.NON_EDIT_MODE) {
            holder.checkBox.setVisibility(View.INVISIBLE);
        } else {

            holder.checkBox.setVisibility(View.VISIBLE);

            // Only key presence is checked, never the mapped value.
            if (checkBoxMap.containsKey(position)) {

                holder.checkBox.setChecked(true);
            } else
                holder.checkBox.setChecked(false);
        }

        return convertView;

    }// end of getview

    public void setURLs(ArrayList<String> URLS) {
        // The list is held by reference, not copied, and because the field is static the change
        // applies to every instance.
        this.URLS = URLS;

    }

    public ArrayList<String> getURLs() {
        return this.URLS;

    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    ;

    public int getMode() {
        return this.mode;

    }

    ;

    /**
     * Sets the item height. Useful for when we know the column width so the
     * height can be set to match.
     *
     * @param height
     */
    public void setItemHeight(int height) {
        // The same height returns early, which avoids rebinding the whole grid.
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        // A height of 240 gives images that are match-parent wide and 240 px high.
        // notifyDataSetChanged rebinds the visible cells, so getView hands them the new object.
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, mItemHeight);

        notifyDataSetChanged();
    }

    /**
     * Only stored for callers through getNumColumns; getView does not read it.
     */
    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    /**
     * Child views of one cell, kept in the cell's tag so that findViewById runs only when a cell
     * is inflated.
     */
    private static class ViewHolder {

        ImageView img;
        ImageView img1;
        CheckBox checkBox;
        ImageView shortcut;
        ImageView vdoIcon;

    }

}
