/*
 * Builds list rows for shared items, showing each item's date and a checkbox. The checkbox's
 * visibility follows the adapter's edit mode, and its checked state comes from the static
 * SharedByMeFragment.checkBoxMap. getView reuses row views through a Holder kept on each row's tag
 * and reads share IDs from the item list. setMode changes how rows are drawn next, and a re-share
 * click listener hands the share ID and row position to the hosting SharedWithMeTabNew activity.
 */
package com.dordero.android.idriveonline.sharelist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SharedWithMeTabNew;
import com.dordero.android.idriveonline.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;

public class SharedByMeListAdaptor extends ArrayAdapter<SharedByMeFragment.fileitem> {

    LayoutInflater layoutInflater;
    Context myCon;
    Holder holder;
    public ArrayList<SharedByMeFragment.fileitem> items;
    Activity activity;
    SharedByMeListAdaptor sharedByMeListAdaptor;
    private int mode = Constants.NON_EDIT_MODE;
    String shareID = "";
    int positionCheck;
    private int lastPosition = -1;

    public SharedByMeListAdaptor(Context context,
                                 int textViewResourceId,
                                 ArrayList<SharedByMeFragment.fileitem> objects, Activity activity) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.myCon = context;
        this.activity = activity;
        // Every new adapter replaces the shared selection map with an empty one, so rows checked
        // earlier are forgotten.
        SharedByMeFragment.checkBoxMap = new HashMap<Integer, String>();
    }


    @Override
    public View getView(final int position, final View convertView1, ViewGroup parent) {

        View convertView = convertView1;
        // positionCheck and shareID are overwritten on each call, so they always hold the values
        // of the most recently drawn row.
        positionCheck = position;

        shareID = items.get(position).getShareId();

        // A new row is inflated and its child views are cached in a Holder on the row's tag; a
        // recycled row just reads that Holder back.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) myCon.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.sharedbyme_listitem, null);
            holder = new Holder();
            holder.share_name = (TextView) convertView.findViewById(R.id.id_sharedon);

            holder.img_app_logo = (ImageView) convertView.findViewById(R.id.id_sharedbymeimage);
            holder.topLayout = (ViewGroup) convertView.findViewById(R.id.topLayout);
            holder.lmd = (TextView) convertView.findViewById(R.id.id_shared_date);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.id_checkBox);
            holder.checkbox.setTag(position);


            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        if (items.get(position) != null) {
            String displayString = items.get(position).getFileDate();
            // A trailing ".0" is cut off, so "10:15:00.0" is shown as "10:15:00"; strings without
            // it are shown unchanged.
            if (displayString.endsWith(".0")) {
                displayString = displayString.substring(0, displayString.length() - 2);

            }


            holder.lmd.setText(displayString);
        }


        // Only NON_EDIT_MODE hides the checkbox; any other mode value shows it.
        if (mode == Constants.NON_EDIT_MODE)
            holder.checkbox.setVisibility(View.GONE);
        else {
            holder.checkbox.setVisibility(View.VISIBLE);
        }

        // The map's values are share IDs, so a row is checked when its ID appears as any value,
        // and containsValue scans the whole map for each row. Both branches set the state, so a
        // recycled row never keeps the previous row's check.
        if (SharedByMeFragment.checkBoxMap.containsValue(shareID)) {
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setChecked(false);
        }

        return convertView;
    }

    /**
     * Only stores the mode; rows already on screen change only when getView next runs for them.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }


    private View.OnClickListener reShare = new View.OnClickListener() {
        public void onClick(View v) {
            // The clicked view's tag must be an Integer row position, and the activity must be a
            // SharedWithMeTabNew or the cast fails. The array passed holds the share ID first,
            // then the position as text.
            int position = (Integer) v.getTag();
            String[] shareEmail = new String[2];

            shareEmail[0] = items.get(position).getShareId();
            shareEmail[1] = String.valueOf(position);

            ((SharedWithMeTabNew) activity).reShareListItem(shareEmail);

        }

    };

    static class Holder {
        CheckBox checkbox;
        ImageView img_app_logo;
        ViewGroup topLayout;
        TextView share_name, lmd;
    }


}
