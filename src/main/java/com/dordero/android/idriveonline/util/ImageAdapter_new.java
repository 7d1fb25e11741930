/*
 * Supplies thumbnail cells for a grid with sticky date headers. Each entry in URLS is a map: its
 * "url" key drives the image, and its "capturedate" key, a time in milliseconds, groups entries by
 * calendar day. getHeaderId turns the capture time into local midnight of that day, so entries
 * from one day share a header, and getHeaderView labels it as MM/dd/yyyy or "Unknown". getView
 * loads images through Utility.loadImage, then reads the file record at the same position from the
 * category's list to choose a badge and the checkbox state. The owning fragment sets data, edit
 * mode, selection and item height from outside.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ThumbnailFragment_new;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ImageAdapter_new extends BaseAdapter implements
        StickyGridHeadersSimpleAdapter {

    /**
     * Each entry needs a "url" key for cells and a "capturedate" key for headers.
     */
    private ArrayList<HashMap<String, String>> URLS = new ArrayList<HashMap<String, String>>();
    private String category = "";
    int width;
    Context con = null;

    private RelativeLayout.LayoutParams mImageViewLayoutParams;

    public HashMap<Integer, Boolean> checkBoxMap;
    ImageFetcher thumbImageFetcher;
    private int mItemHeight = 0;
    private int mNumColumns = 0;
    private int mode;
    /**
     * One formatter serves both header id and header text, so both agree on the same day string.
     */
    private SimpleDateFormat formatter = null;
    private ThumbnailFragment_new activity;
    private LayoutInflater layoutInflater;
    private Display display;

    public ImageAdapter_new(ThumbnailFragment_new activity, String urls, String category, ImageFetcher thumbImageFetcher) {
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

        if (activity.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            width = display.getHeight();
        else
            width = display.getWidth();

        // The formatter uses the default locale and time zone. Its pattern has no time part, which
        // is what lets getHeaderId round a time down to its day.
        formatter = new SimpleDateFormat("MM/dd/yyyy");
    }

    public int getCount() {

        if (URLS != null) {
            return URLS.size();
        }

        else
            return 0;

    }

    public String getItem(int position) {
        return URLS.get(position).get("url");
    }

    /**
     * Bounds-checked form of getItem: a null list or a position past the end gives "" instead of
     * throwing.
     */
    public String getURLFromArrayList(int position) {
        if(URLS != null && position <= (URLS.size()-1))
            return URLS.get(position).get("url");
        else
            return "";
    }

    /**
     * The id is the hash of the whole map, so it changes when any value in the entry changes. A
     * null list or a position past the end gives 0.
     */
    public long getItemId(int position) {
        if(URLS != null && position <= (URLS.size()-1))
            return URLS.get(position).hashCode();
        else
            return 0;
    }

    @Override
    public long getHeaderId(int position) {
        long headerId = 0;
        String captureDateStr = URLS.get(position).get("capturedate");
        // "0", "-1" and "" mean there is no capture date. They keep the header id at 0, which puts
        // all such entries under one header.
        if ((!captureDateStr.equals("0")) && (!captureDateStr.equals("-1"))
                && (!captureDateStr.equals(""))) {
            try {
                Long captureDateInLng = Long.parseLong(captureDateStr);
                Date convdate = new Date(captureDateInLng);
                // Formatting to a day string and parsing it back drops the time of day. Two
                // captures taken hours apart on the same day therefore give the same midnight
                // value and share one header.
                String dateStr = formatter.format(convdate);
                Date dateLng = formatter.parse(dateStr);
                headerId = dateLng.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // A non-numeric date string fails in parseLong, is caught here and also leaves the
                // id at 0.
                e.printStackTrace();
            }
        }
        return headerId;
    }

    @Override
    public View getHeaderView(final int position, View convertView,
                              final ViewGroup parent) {
        final HeaderViewHolder mHeaderHolder;
        if (convertView == null) {
            // Inflated against the parent but not attached, so the header gets layout params
            // suited to the grid.
            convertView = layoutInflater.inflate(
                    R.layout.gallery_album_header_item, parent, false);
            mHeaderHolder = new HeaderViewHolder();
            mHeaderHolder.textView = (TextView) convertView
                    .findViewById(R.id.header_text);
            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }
        String date = getheader(URLS.get(position).get("capturedate"));
        mHeaderHolder.textView.setText(date);

        return convertView;
    }

    protected class HeaderViewHolder {
        public TextView textView;
    }

    /**
     * Uses the same sentinel rule as getHeaderId, so entries with header id 0 are labelled
     * "Unknown". A null or non-numeric value throws inside the try, is caught and also gives
     * "Unknown".
     */
    public String getheader(String head_id) {
        String date = "Unknown";
        try {
            if ((!head_id.equals("0")) && (!head_id.equals("-1"))
                    && (!head_id.equals(""))) {
                Long id = Long.parseLong(head_id);
                Date convdate = new Date(id);
                date = formatter.format(convdate);
            }
        } catch (Exception e) {

        }
        return date;
    }

    /**
     * Cuts the URL at the last "&thumbnail_type". A URL without that marker makes substring throw,
     * so every "url" value must carry it.
     */
    String getFileNameFromURL(String url) {
        String fileName = null;
        fileName = url.substring(0, url.lastIndexOf("&thumbnail_type"));
        return fileName;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Cells are inflated only when no recycled cell is passed in. A recycled cell brings its
        // ViewHolder as its tag, and every view below is set again because it may show another
        // position.
        if (convertView == null) {
            convertView = (RelativeLayout) layoutInflater.inflate(
                    R.layout.gallery_item, null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.ImageView);
            holder.img1 = (ImageView) convertView.findViewById(R.id.ImageView123);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            holder.vdoIcon = (ImageView) convertView.findViewById(R.id.vdoIcon);
            holder.shortcut = (ImageView) convertView.findViewById(R.id.id_fav);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The video badge is judged from the "url" value with its thumbnail suffix removed, and
        // set in both branches because of recycling.
        if (Utility.willThumbFormForVideo(getFileNameFromURL(URLS.get(position).get("url"))))
            holder.vdoIcon.setVisibility(View.VISIBLE);

        else
            holder.vdoIcon.setVisibility(View.INVISIBLE);

        // Share-list cells make the second image visible and load without setting a scale type or
        // params. Other categories set crop and the shared height params before loading.
        if (category.startsWith("sharelist")) {
            holder.img1.setVisibility(View.VISIBLE);
            Utility.loadImage(con.getApplicationContext(), holder.img, URLS.get(position).get("url"));

        } else {

            holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.img.setLayoutParams(mImageViewLayoutParams);

            String url = URLS.get(position).get("url");
            Utility.loadImage(con.getApplicationContext(), holder.img, url);
        }

        // A non-focusable, non-clickable checkbox leaves touches to the grid item, so the box only
        // shows state from checkBoxMap.
        holder.checkBox.setClickable(false);
        holder.checkBox.setFocusable(false);
        holder.checkBox.setFocusableInTouchMode(false);
        holder.checkBox.setTag("" + position);

        // Reset first, so the early return below leaves no checkbox state from a recycled cell.
        holder.checkBox.setChecked(false);
        holder.checkBox.setVisibility(View.INVISIBLE);

        FileInfo fileInfo = null;
        try {

            // The category list is read at the same position as URLS, so both must stay aligned.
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

            else {
                if (category.startsWith("offline"))
                    fileInfo = ArrayListContainer.getOfflineFilesWithThumb().get(
                            position);

                else if (category.startsWith("sharelist"))
                    fileInfo = ArrayListContainer.getShareFilesWithThumb().get(
                            position);
            }
        } catch (IndexOutOfBoundsException e) {
            // A category list shorter than URLS ends the binding here, with the checkbox hidden
            // and the shortcut badge as the recycled cell left it.
            return convertView;
        }
        // An offline value of "1" shows the pin badge; anything else hides it.
        if (OfflineUtility.getOfflineValFromOfflineTable(
                activity.getActivity().getApplicationContext(),
                fileInfo.filename, fileInfo.filepath, fileInfo.is_fromSync)
                .equals("1")) {
            holder.shortcut.setVisibility(View.VISIBLE);
            holder.shortcut.setImageResource(R.drawable.thumbnail_pin);
        } else {

            holder.shortcut.setVisibility(View.GONE);

        }

        // For shortcut and offline categories the sync check runs last and wins. is_fromSync "1"
        // shows the sync badge, and any other value hides the badge even on a pinned file.
        if (category.equalsIgnoreCase("shortcut")) {
            if (fileInfo.is_fromSync.equals("1")) {
                holder.shortcut.setImageResource(R.drawable.thumbnail_sync);
                holder.shortcut.setVisibility(View.VISIBLE);
            } else {
                holder.shortcut.setVisibility(View.GONE);
            }
        }

        if (category.startsWith("offline")) {
            if (fileInfo.is_fromSync.equals("1")) {
                holder.shortcut.setImageResource(R.drawable.thumbnail_sync);
                holder.shortcut.setVisibility(View.VISIBLE);
            } else {
                holder.shortcut.setVisibility(View.GONE);
            }
        }

        // Checkbox visibility follows the last setMode call; mode is 0 until then.
        if (mode == Constants.NON_EDIT_MODE) {
            holder.checkBox.setVisibility(View.INVISIBLE);
        } else {

            holder.checkBox.setVisibility(View.VISIBLE);

            // Only the key's presence matters, so a position mapped to false still shows checked.
            if (checkBoxMap.containsKey(position)) {

                holder.checkBox.setChecked(true);
            } else
                holder.checkBox.setChecked(false);
        }

        return convertView;

    }// end of getview

    /**
     * Held by reference, not copied; a null list gives a count of 0.
     */
    public void setURLs(ArrayList<HashMap<String, String>> URLS) {
        this.URLS = URLS;

    }

    public ArrayList<HashMap<String, String>> getURLs() {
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
        // The same height returns early, which skips a full rebind.
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        // A new params object with a fixed height, so 240 gives match-parent width and 240 px
        // height. notifyDataSetChanged makes the visible non-share cells pick it up in getView.
        mImageViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, mItemHeight);

        notifyDataSetChanged();
    }

    /**
     * Only stored for callers; getView does not read it.
     */
    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    /**
     * Child views of one cell, kept in the cell's tag so that lookups run only on inflation.
     */
    private static class ViewHolder {

        ImageView img;
        ImageView img1;
        CheckBox checkBox;
        ImageView shortcut;
        ImageView vdoIcon;

    }

}
