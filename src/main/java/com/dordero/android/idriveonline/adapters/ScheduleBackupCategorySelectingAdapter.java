/*
 * Drives a list of backup categories, where each row's label and icon come from converting its
 * item name into a BackupType constant and its checkmark shows whether the item's id is a key in
 * oCheckeditems. A tap passes the item's id to the hosting context, which must implement
 * BackupAllItemClickListenerInterface. The adapter never changes oCheckeditems on a tap; only
 * setPreviouslySelectedCategories and outside callers of the public oCheckeditems do. Checkeditems
 * is a Parcelable wrapper around an Integer-to-Integer map, so the checked set can be written to a
 * Parcel and rebuilt from it.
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
import com.dordero.android.idriveonline.activities.ScheduleBackupCategorySelectingActivity;
import com.dordero.android.idriveonline.interfaces.BackupAllItemClickListenerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ScheduleBackupCategorySelectingAdapter extends RecyclerView.Adapter<ScheduleBackupCategorySelectingAdapter.ViewHolder> {
    private final Context context;
    private LayoutInflater layoutInflater = null;
    private ArrayList<ScheduleBackupCategorySelectingActivity.ListItem> names = null;
    /**
     * Keyed by ListItem.id, not by list position; only the presence of a key marks a row checked,
     * and the stored value is never read here.
     */
    public Checkeditems oCheckeditems = null;
    private BackupAllItemClickListenerInterface backupAllItemClickListenerInterface = null;


    public enum BackupType{
        Contacts, Calendar, Sms, CallLogs, Photos, Videos, Music, OtherFiles
    }
    public static class Checkeditems implements Parcelable {


        public static final Creator<Checkeditems> CREATOR = new Creator<Checkeditems>() {
            public Checkeditems createFromParcel(Parcel in) {
                Checkeditems items = new Checkeditems();
                // readMap fills the empty map that the no-argument constructor has just created,
                // so an unparcelled instance holds exactly the entries that writeToParcel wrote.
                in.readMap(items.checkBoxMap, Integer.class.getClassLoader());
                return items;
            }


            public Checkeditems[] newArray(int size) {
                return new Checkeditems[size];
            }
        };

        public Checkeditems() {
            checkBoxMap = new HashMap<Integer, Integer>();
        }

        public Map<Integer,Integer> checkBoxMap = null;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int i) {
            out.writeMap(checkBoxMap);

        }

        public boolean containsKey(Integer listChoice) {
            return checkBoxMap.containsKey(listChoice);
        }

        public Integer get(Integer position) {
            return checkBoxMap.get(position);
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

        public void put(Integer key, Integer value){

            checkBoxMap.put(key, value);
        }

        public void remove( Integer key){

            checkBoxMap.remove(key);
        }

    }

    public ScheduleBackupCategorySelectingAdapter(final Context context, final ArrayList<ScheduleBackupCategorySelectingActivity.ListItem> names) {
        super();
        this.context = context;
        // The context doubles as the click listener, so constructing this adapter with a context
        // that does not implement BackupAllItemClickListenerInterface throws ClassCastException
        // here.
        backupAllItemClickListenerInterface = (BackupAllItemClickListenerInterface) this.context;
        this.names = names;
        oCheckeditems = new Checkeditems();
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
        View row = layoutInflater.inflate(R.layout.schedulebacku_selective_adapter_item, viewGroup, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        final ScheduleBackupCategorySelectingActivity.ListItem item = names.get(i);
        final String name = item.itemName;
        final int imageID = item.id;
        // valueOf is exact and case-sensitive: an itemName of "Sms" selects the SMS row, while
        // "sms" or any name outside the enum throws IllegalArgumentException and the row is never
        // bound.
        switch(BackupType.valueOf(name)){
            case Contacts :
                viewHolder.text.setText(R.string.CONTACT_lISTITEM);
                viewHolder.image.setImageResource(R.drawable.contacticon_ft);
                break;
            case Calendar :
                viewHolder.text.setText(R.string.CALENDAR_lISTITEM);
                viewHolder.image.setImageResource(R.drawable.calendaricon_ft);
                break;
            case Sms :
                viewHolder.text.setText(R.string.SMS_lISTITEM_CAPS);
                viewHolder.image.setImageResource(R.drawable.sms_ft);
                break;
            case CallLogs :
                viewHolder.text.setText(R.string.CALLLOGS_lISTITEM_TEXT);
                viewHolder.image.setImageResource(R.drawable.calllogs_ft);
                break;
            case Photos :
                viewHolder.text.setText(R.string.PHOTOS_lISTITEM);
                viewHolder.image.setImageResource(R.drawable.photosicon_ft);
                break;
            case Videos :
                viewHolder.text.setText(R.string.VIDEOS_lISTITEM);
                viewHolder.image.setImageResource(R.drawable.vedioicon_ft);
                break;
            case Music :
                viewHolder.text.setText(R.string.MUSIC_lISTITEM);
                viewHolder.image.setImageResource(R.drawable.musicset_ft);
                break;
            case OtherFiles :
                viewHolder.text.setText(R.string.OTHERFILES_lISTITEM_TEXT);
                viewHolder.image.setImageResource(R.drawable.sd_ft);
                break;
            default: break;
        }


        // The lookup uses the item's id, so a category keeps its checked state even if its
        // position in the list changes.
        if (oCheckeditems.containsKey(imageID)) {
            viewHolder.oCheckBox.setImageResource(R.drawable.checkbox_checked_backup);
        } else {

            viewHolder.oCheckBox.setImageResource(R.drawable.checkbox_unchecked_backup);


        }

    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list rather than failing.
        if (this.names != null)
            return this.names.size();
        else return 0;
    }


    /**
     * Marks the previously selected category ids as checked.
     */
    public void setPreviouslySelectedCategories(Set<String> previouslySelectedCategories){
        // Each string must parse as an int, otherwise NumberFormatException stops the loop
        // partway. The adapter is not notified here, so rows that are already bound keep their old
        // checkmark until they are rebound.
        for(String s : previouslySelectedCategories){
            oCheckeditems.put(Integer.parseInt(s),3);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {
        TextView text = null;
        ImageView image = null;
        ImageView oCheckBox = null;

        public ViewHolder(final View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.listdata);
            image = (ImageView) itemView.findViewById(R.id.id_listimage);
            oCheckBox = (ImageView) itemView.findViewById(R.id.id_checkBox);
            itemView.setOnClickListener(this);
        }

        /* click listener for list item */
        @Override
        public void onClick(View v) {
            try{
                // getAdapterPosition returns NO_POSITION while the row is being removed or a
                // layout update is pending, and such taps are ignored.
                int position = getAdapterPosition();
                if(position != RecyclerView.NO_POSITION) {
                    ScheduleBackupCategorySelectingActivity.ListItem item = names.get(position);
                    // The listener gets the category id, not the position, which matches the keys
                    // used in oCheckeditems.
                    backupAllItemClickListenerInterface.onItemClickListener(item.id);
                }

            } catch(Exception e){e.printStackTrace();}

        }
    }

    @Override
    public int getItemViewType(final int position) {
        // Returning the position makes every row its own view type, so RecyclerView only reuses a
        // holder for the same position; onCreateViewHolder ignores the type and always inflates
        // the same layout.
        return position;
    }
}
