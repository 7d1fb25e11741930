/*
 * Binds share-history entries to list rows showing a name, a date, and either a cancel icon or a
 * checkbox depending on the adapter mode. getView reuses rows through ItemHolder, tags the
 * checkbox and cancel icon with the row position, and ticks a checkbox when its share id is among
 * the values of the shared static ShareHistoryListFragment.checkBoxMap. Tapping the cancel icon
 * asks for confirmation. If the device is online, it then hands the share id and position to the
 * hosting activity's deleteListItem, picking the activity type from the "configtype" preference.
 */
package com.dordero.android.idriveonline.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.SharedWithMeTabNew;
import com.dordero.android.idriveonline.sharelist.ShareHistoryListActivity;
import com.dordero.android.idriveonline.sharelist.ShareHistoryListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareHistoryListAdaptor extends ArrayAdapter<ShareHistoryListFragment.fileitem> {
    /**
     * The same list is given to the ArrayAdapter superclass, so changes made through either are
     * seen by both.
     */
    public ArrayList<ShareHistoryListFragment.fileitem> items;
    Context myCon;
    LayoutInflater layoutInflater;
    /**
     * Read on every getView call, so a setMode change shows only on rows bound afterwards.
     */
    private int mode = Constants.NON_EDIT_MODE;

    public ShareHistoryListAdaptor(Context context, int textViewResourceId, ArrayList<ShareHistoryListFragment.fileitem> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.myCon = context;
        // Creating an adapter replaces the shared selection map, dropping checks made under a
        // previous adapter.
        ShareHistoryListFragment.checkBoxMap = new HashMap<>();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final ItemHolder holder;
        final String currentShareId = items.get(position).getShareId();
        // A new row is inflated only when none is recycled; the holder and click listener are
        // attached once per row and reused after that.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.sharehistorylistitem, null);
            holder = new ItemHolder();
            holder.share_name = (TextView) v
                    .findViewById(R.id.listdata);
            holder.img_app_logo = (ImageView) v
                    .findViewById(R.id.id_sharelistimage);
            holder.topLayout = (ViewGroup) v.findViewById(R.id.topLayout);

            holder.lmd = (TextView) v.findViewById(R.id.lmd);

            holder.checkbox = (CheckBox) v.findViewById(R.id.id_checkBox);

            holder.img_cancel = (ImageView) v.findViewById(R.id.id_cancelimage);
            // One listener serves every row; it finds which row was tapped from the position tag
            // set on each bind.
            holder.img_cancel.setOnClickListener(deleteListItem);

            v.setTag(holder);


        } else {
            holder = (ItemHolder) v.getTag();
        }

        // recycled rows must carry the position they now show
        holder.checkbox.setTag(position);
        holder.img_cancel.setTag(position);

        holder.img_app_logo.setImageDrawable(myCon
                .getResources().getDrawable(
                        R.drawable.shareicon_sharedwithme));

        holder.img_cancel.setImageDrawable(myCon
                .getResources().getDrawable(
                        R.drawable.cancel_backup));

        if (items.get(position) != null) {
            holder.share_name
                    .setText(items.get(position).getFileName());
            holder.lmd.setText((items.get(position).getFileDate()));

        }

        // NON_EDIT_MODE shows the cancel icon; any other mode value shows the checkbox instead.
        if (mode == Constants.NON_EDIT_MODE) {
            holder.img_cancel.setVisibility(View.VISIBLE);
            holder.checkbox.setVisibility(View.GONE);
        } else {
            holder.img_cancel.setVisibility(View.GONE);
            holder.checkbox.setVisibility(View.VISIBLE);
        }

        // The check state is found by share id among the map's values, not by position, so it
        // stays with the item when rows are reused.
        if (ShareHistoryListFragment.checkBoxMap.containsValue(currentShareId)) {
            holder.checkbox.setChecked(true);

        } else {
            holder.checkbox.setChecked(false);
        }

        return v;
    }

    private View.OnClickListener deleteListItem = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the position of the item the row showed at its last bind.
            final int position = (Integer) v.getTag();
            final String shareId = items.get(position).shareid;
            SharedPreferences prefs = myCon.getSharedPreferences("IDrivePrefFile", 0);
            // "private" routes the delete to ShareHistoryListActivity, any other value to
            // SharedWithMeTabNew. myCon must be that activity, or the cast throws
            // ClassCastException.
            final String encriptionAcc = prefs.getString("configtype", "");
            AlertDialog.Builder alertbox = new AlertDialog.Builder(myCon);
            alertbox.setTitle(R.string.CONFIRM_DELETE_MSG);
            alertbox.setCancelable(false).setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Connectivity is checked when Yes is pressed, not when the dialog
                            // opens.
                            if (Utility.isOnline(myCon)) {
                                if (encriptionAcc.equalsIgnoreCase("private")) {
                                    ((ShareHistoryListActivity) myCon).deleteListItem(shareId, position);
                                } else {
                                    ((SharedWithMeTabNew) myCon).deleteListItem(shareId, position);
                                }

                            } else
                                Toast.makeText(myCon,
                                        Utility.getNoInternetErrorMessage(myCon),
                                        Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = alertbox.create();
            alert.show();
        }
    };

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    static class ItemHolder {
        TextView share_name;
        ImageView img_app_logo;
        ViewGroup topLayout;
        TextView lmd;
        CheckBox checkbox;
        ImageView img_cancel;
    }

}
