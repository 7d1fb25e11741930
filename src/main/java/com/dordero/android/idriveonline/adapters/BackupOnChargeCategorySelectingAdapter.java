/*
 * Shows the backup categories in a RecyclerView, one row per ListItem, with a label and icon
 * picked from the item's name and a checkbox image picked by whether the item's id is in
 * oCheckeditems. The hosting Context must implement BackupAllItemClickListenerInterface, because
 * row taps are passed to it as the item's id. The adapter keeps selection state only in
 * oCheckeditems, which setPreviouslySelectedCategories can seed and which can be written to a
 * Parcel.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.BackupOnChargeSelectingActivity;
import com.dordero.android.idriveonline.interfaces.BackupAllItemClickListenerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BackupOnChargeCategorySelectingAdapter extends RecyclerView.Adapter<BackupOnChargeCategorySelectingAdapter.ViewHolder> {


    /**
     * Holds the checked rows as a map keyed by ListItem.id, with a few map operations passed
     * straight through, and can be written to a Parcel so the selection can be handed between
     * components.
     */
    public static class Checkeditems implements Parcelable {
        /**
         * Only the presence of a key counts as checked; onBindViewHolder never reads the stored
         * value.
         */
        public Map<Integer, Integer> checkBoxMap;

        public Checkeditems() {
            this.checkBoxMap = new HashMap<Integer, Integer>();
        }

        public boolean containsKey(Integer key) {
            return checkBoxMap.containsKey(key);
        }

        public Integer get(Integer key) {
            return checkBoxMap.get(key);
        }

        public Set<Integer> keySet() {
            return checkBoxMap.keySet();
        }

        public int size() {
            return checkBoxMap.size();
        }

        public void clear() {
            checkBoxMap.clear();
        }

        public void put(Integer key, Integer value) {
            checkBoxMap.put(key, value);
        }

        public void remove(Integer key) {
            checkBoxMap.remove(key);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the whole map, and createFromParcel below reads it back into a fresh empty
            // map, so the round trip keeps every id and value.
            dest.writeMap(checkBoxMap);
        }

        public static final Creator<Checkeditems> CREATOR = new Creator<Checkeditems>() {

            @Override
            public Checkeditems createFromParcel(Parcel source) {
                Checkeditems checkeditems = new Checkeditems();
                source.readMap(checkeditems.checkBoxMap, Integer.class.getClassLoader());
                return checkeditems;
            }

            @Override
            public Checkeditems[] newArray(int size) {
                return new Checkeditems[size];
            }
        };
    }

    private LayoutInflater layoutInflater = null;
    private final Context context;
    private BackupAllItemClickListenerInterface backupAllItemClickListenerInterface = null;
    private ArrayList<BackupOnChargeSelectingActivity.ListItem> names;
    public Checkeditems oCheckeditems;

    public BackupOnChargeCategorySelectingAdapter(Context context, ArrayList<BackupOnChargeSelectingActivity.ListItem> arrayListofnames) {
        this.context = context;
        // The cast throws ClassCastException when the Context does not implement the listener
        // interface, so this adapter can only be built from such a host.
        backupAllItemClickListenerInterface = (BackupAllItemClickListenerInterface) context;
        names = arrayListofnames;
        oCheckeditems = new Checkeditems();
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.schedulebacku_selective_adapter_item, parent, false);
        ViewHolder vHolder = new ViewHolder(view);

        return vHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        BackupOnChargeSelectingActivity.ListItem listItem = names.get(position);
        String strText = listItem.itemName;
        // The checkbox state is looked up by this id, not by the row position, so reordering names
        // does not move a check to another item.
        int intPosition = listItem.id;

        // valueOf is case-sensitive and throws IllegalArgumentException for any name that is not
        // exactly a BackupType constant; for example "Contacts" matches but "contacts" does not.
        switch (BackupType.valueOf(strText)) {

            case Contacts:

                holder.text.setText(R.string.CONTACT_lISTITEM);
                holder.image.setImageResource(R.drawable.contacticon_ft);
                break;

            case Calendar:

                holder.text.setText(R.string.CALENDAR_lISTITEM);
                holder.image.setImageResource(R.drawable.calendaricon_ft);
                break;

            case Sms:

                holder.text.setText(R.string.SMS_lISTITEM_CAPS);
                holder.image.setImageResource(R.drawable.sms_ft);
                break;

            case CallLogs:

                holder.text.setText(R.string.CALLLOGS_lISTITEM_TEXT);
                holder.image.setImageResource(R.drawable.calllogs_ft);
                break;

            case Photos:

                holder.text.setText(R.string.PHOTOS_lISTITEM);
                holder.image.setImageResource(R.drawable.photosicon_ft);
                break;

            case Videos:

                holder.text.setText(R.string.VIDEOS_lISTITEM);
                holder.image.setImageResource(R.drawable.vedioicon_ft);
                break;

            case Music:

                holder.text.setText(R.string.MUSIC_lISTITEM);
                holder.image.setImageResource(R.drawable.musicset_ft);
                break;

            case OtherFiles:

                holder.text.setText(R.string.OTHERFILES_lISTITEM_TEXT);
                holder.image.setImageResource(R.drawable.sd_ft);
                break;
        }

        // Both branches set an image, so a recycled holder never keeps the checkbox state of the
        // row it showed before.
        if (oCheckeditems.containsKey(intPosition)) {

            holder.oCheckBox.setImageResource(R.drawable.checkbox_checked_backup);
        } else {

            holder.oCheckBox.setImageResource(R.drawable.checkbox_unchecked_backup);
        }

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        return names != null ? names.size() : 0;
    }

    /**
     * Marks each listed category id as checked, adding to any entries already present without
     * clearing them. Each string must parse as an integer or Integer.parseInt throws
     * NumberFormatException partway through, leaving the earlier ids already added.
     */
    public void setPreviouslySelectedCategories(Set<String> categories) {
        Iterator<String> iterator = categories.iterator();
        String category;
        while (iterator.hasNext()) {
            category = iterator.next();
            // Stores the value 4 for each id; only the key's presence affects the checkbox shown.
            oCheckeditems.put(Integer.parseInt(category), 4);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder made for one row is only reused for
        // that same row.
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text;
        ImageView image;
        ImageView oCheckBox;

        public ViewHolder(View row) {
            super(row);
            text = row.findViewById(R.id.listdata);
            image = row.findViewById(R.id.id_listimage);
            oCheckBox = row.findViewById(R.id.id_checkBox);
            row.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {

            try {
                int position = getAdapterPosition();

                // NO_POSITION comes back while the row is being removed or the adapter is
                // changing, and such taps are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    BackupOnChargeSelectingActivity.ListItem listItem = names.get(position);
                    backupAllItemClickListenerInterface.onItemClickListener(listItem.id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The constant names must match ListItem.itemName exactly, because onBindViewHolder resolves
     * the name with valueOf.
     */
    public enum BackupType {
        Contacts,
        Calendar,
        Sms,
        CallLogs,
        Photos,
        Videos,
        Music,
        OtherFiles
    }

}
