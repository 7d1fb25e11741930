/*
 * Binds a RecyclerView of automatic backup options, backup on charge and scheduled backup,
 * choosing each row's title, icon and summary from the option's title and the user's own
 * preferences. A row click reports the option's type to the hosting context, which must implement
 * AutomaticBackupSelectionInterface. The checkbox image shows whether that type is a key in
 * oCheckeditems, which callers change and can parcel. The schedule summary says a backup is in
 * progress when the upload category table holds a scheduled-backup row. Otherwise it shows the
 * next scheduled weekday, worked out from the stored days and time.
 */
package com.dordero.android.idriveonline.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.AutomaticBackupSelectionActivity.BackupOption;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.AutomaticBackupSelectionInterface;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Class to implement list view for Automatic backup selection activity
 */

public class AutomaticBackupSelectionAdapter extends RecyclerView.Adapter<AutomaticBackupSelectionAdapter.ViewHolder> {

    /**
     * Constant names must match BackupOption.title exactly, because onBindViewHolder resolves rows
     * with valueOf.
     */
    public enum BackupType {
        Backuponcharge,
        Schedulebackup
    }

    private LayoutInflater layoutInflater                                                       =   null;
    private AutomaticBackupSelectionInterface automaticBackupSelectionInterface                 =   null;
    /**
     * Parsed once per adapter; every summary branch applies this same color.
     */
    private int SUMMARY_DEFAULT_COLOR                                                           =   Color.parseColor("#758baa");
    private Context context;
    private ArrayList<BackupOption> names;
    /**
     * Public and mutable; binding only reads its keys, so changes appear once the affected rows
     * are bound again.
     */
    public Checkeditems oCheckeditems;
    SharedPreferences settingsPrefUsername;


    public AutomaticBackupSelectionAdapter(Context context, ArrayList<BackupOption> names) {
        this.context                    =   context;
        // The context must implement the interface, or this cast throws ClassCastException when
        // the adapter is built.
        automaticBackupSelectionInterface     =   (AutomaticBackupSelectionInterface)context;
        this.names                      =   names;
        oCheckeditems                   =   new Checkeditems();
        layoutInflater                  =   (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A preferences file named per user through Utility; every summary and schedule read below
        // uses it.
        settingsPrefUsername            =   context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AutomaticBackupSelectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        // create a new view
        View v  =   layoutInflater.inflate(R.layout.automatic_backup_category_selection_adapter, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get data from your itemsData at this position
        BackupOption listItem   =   names.get(position);
        String text         =   listItem.title;
        // Both sets are read on each bind with empty defaults, so a missing key produces the "not
        // set" summaries.
        Set<String> scheduledCategories = settingsPrefUsername.getStringSet("scheduled_categories", new HashSet<String>());
        Set<String> selectedCategories = settingsPrefUsername.getStringSet("selected_categories", new HashSet<String>());

        // The option's type, not the position, is the key for the checked-state lookup below.
        int index           =   listItem.type;
        // valueOf throws IllegalArgumentException for a title that matches no constant, and the
        // switch has no default branch.
        switch (BackupType.valueOf(text)) {
            case Backuponcharge:
                holder.text.setText(R.string.backupon_charge);
                holder.image.setImageResource(R.drawable.charger);
                // The summary depends only on whether selected_categories holds anything, not on
                // which categories it holds.
                if (selectedCategories.size() > 0) {
                    holder.summary_text.setText(context.getResources().getString(R.string.backup_on_charge_summary_text));
                    holder.summary_text.setTextColor(SUMMARY_DEFAULT_COLOR);
                } else {
                    holder.summary_text.setText(context.getResources().getString(R.string.backup_on_charge_summary_text_not_set));
                    holder.summary_text.setTextColor(SUMMARY_DEFAULT_COLOR);
                }

                break;
            case Schedulebackup:
                holder.text.setText(R.string.schedule_backup_titile);
                holder.image.setImageResource(R.drawable.schedule);
                if (scheduledCategories.size() > 0) {
                    // This queries the content provider each time the schedule row is bound.
                    if (isScheduleBackupStarted(context)) {
                        holder.summary_text.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_INPROGRESS));
                        holder.summary_text.setTextColor(SUMMARY_DEFAULT_COLOR);
                    } else {
                        // Joins the label, the day abbreviation, a space and the stored time
                        // string. An empty day leaves only the label, the space and the time.
                        holder.summary_text.setText(context.getResources().getString(R.string.next_backup)+getNextScheduledDay()+" "+getScheduledTime());
                        holder.summary_text.setTextColor(SUMMARY_DEFAULT_COLOR);
                    }
                } else {
                    holder.summary_text.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_NOTYETSTARTED));
                    holder.summary_text.setTextColor(SUMMARY_DEFAULT_COLOR);
                }
                break;
        }

        // The divider is hidden on position 1 and on the last row; with two rows, both conditions
        // pick the same row.
        if (position == 1 || position == (getItemCount() - 1)) {
            holder.view_divider.setVisibility(View.GONE);
        } else {
            holder.view_divider.setVisibility(View.VISIBLE);
        }

        // Checked state is keyed by BackupOption.type, not by adapter position, so it survives
        // reordering of names.
        if(oCheckeditems.containsKey(index)) {
            holder.oCheckBox.setImageResource(R.drawable.checkbox_checked_backup);
        } else {
            holder.oCheckBox.setImageResource(R.drawable.checkbox_unchecked_backup);
        }
    }

    // inner class to hold a reference to each item of RecyclerView
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView                    text;
        ImageView                   image;
        TextView                    summary_text;
        ImageView                   oCheckBox;
        View                        view_divider;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            text                        =   (TextView) itemLayoutView.findViewById(R.id.textview);
            image                       =   (ImageView) itemLayoutView.findViewById(R.id.imageview);
            summary_text                =   (TextView) itemLayoutView.findViewById(R.id.summary_text);
            oCheckBox                   =   (ImageView) itemLayoutView.findViewById(R.id.id_checkBox);
            view_divider                =   itemLayoutView.findViewById(R.id.view_divider);

            itemLayoutView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives -1 (NO_POSITION) while the holder has no current position,
            // for example during a pending data change, and such clicks are ignored.
            int position = -1;
            try {
                position = getAdapterPosition();
                if(position != -1) {
                    BackupOption listItem   =   names.get(position);
                    // Only the option's type is reported; the host decides what that type means.
                    automaticBackupSelectionInterface.onItemClickListener((listItem.type));
                }
            }catch(Exception e) {
                // Any failure while handling the click is printed and otherwise ignored.
                e.printStackTrace();
            }
        }
    }

    // Return the size of your itemsData (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null list is shown as zero rows.
        if(names != null) {
            return names.size();
        }
        return 0;
    }

    /**
     * Days are stored as Calendar numbers (1 is Sunday, 7 is Saturday) in string form. Each is a
     * single digit, so sorting them as strings matches numeric order.
     */
    private String getNextScheduledDay() {
        Set<String> days = settingsPrefUsername.getStringSet("scheduled_days", new HashSet<String>());
        // A sorted copy allows tailSet and first lookups by weekday.
        SortedSet<String> sortedSet = new TreeSet<String>(days);
        int scheduleHour = settingsPrefUsername.getInt("PREF_SCHEDULE_HOUR", 0);
        int scheduleMinute = settingsPrefUsername.getInt("PREF_SCHEDULE_MINUTE", 0);
        // An empty day set, or a stored time of 00:00, returns "", so a midnight schedule looks
        // the same as an unset one.
        if ( days.size() == 0 || (scheduleHour == 0 && scheduleMinute == 0)) {
            return "";
        } else if (sortedSet.size() == 1) {
            // With a single scheduled day, that day is returned whatever the current time.
            return getDayOfWeek(Integer.parseInt(sortedSet.first()));
        }
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK);
        int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // Holds the scheduled days from today through Saturday.
        SortedSet<String> subSetDays = sortedSet.tailSet(String.valueOf(day));

        if (subSetDays.isEmpty()) {
            // No scheduled day is left this week, so the earliest scheduled day wraps around.
            return  getDayOfWeek(Integer.parseInt(sortedSet.first()));
        } else {
            if (Integer.parseInt(subSetDays.first()) == day) {
                // Today is scheduled and its time has not passed yet; an equal minute counts as
                // not passed.
                if (hourOfDay < scheduleHour) {
                    return getDayOfWeek(Integer.parseInt(subSetDays.first()));
                } else if (hourOfDay == scheduleHour && minute <= scheduleMinute) {
                    return getDayOfWeek(Integer.parseInt(subSetDays.first()));
                } else {
                    // Today's time has passed, so the next later day is used. On Saturday, "8"
                    // sorts after "7", the set is empty and the result wraps. Example: days
                    // {"2","5"} on Thursday (5) at 10:00 with a 09:30 schedule: tailSet("6") is
                    // empty, so "2" is used and "Mon" returned.
                    SortedSet<String> nextSubSet = sortedSet.tailSet(String.valueOf(day+ 1));
                    if (nextSubSet.isEmpty()) {
                        return getDayOfWeek(Integer.parseInt(sortedSet.first()));
                    } else {
                        return getDayOfWeek(Integer.parseInt(nextSubSet.first()));
                    }
                }
            } else {
                // Today is not scheduled, so the first scheduled day later this week is returned.
                return getDayOfWeek(Integer.parseInt(subSetDays.first()));
            }
        }
    }

    private String getScheduledTime() {
        // A stored display string kept apart from the hour and minute ints; it is "" when missing.
        return settingsPrefUsername.getString("PREF_SCHEDULE_TIME", "");
    }

    /**
     * Returns true as soon as any upload category row has from-module 3. It returns false for an
     * empty or null cursor and for any exception during the query or scan.
     */
    private boolean isScheduleBackupStarted(Context context) {
        boolean isStarted      = false;
        Cursor cursor = null;
        try{
            // Sort order by name, then module; it does not change the result, because the scan
            // stops at the first match.
            String order=Constants.UPLOAD_CATEGORY_COL_NAME+","+Constants.UPLOAD_CATEGORY_COL_FROM_MODULE;
            cursor =context.getContentResolver().query(
                    MyIDriveOnlineProvider.CONTENT_URI_UPLOAD_CATEGORY_TABLE, null, null, null,order);

            if(cursor!=null && cursor.getCount()>0) {
                cursor.moveToFirst();
                do{
                    Integer fromModule =cursor.getInt(cursor.getColumnIndex(Constants.UPLOAD_CATEGORY_COL_FROM_MODULE));
                    // module 3 marks an upload started by the scheduled backup
                    if(fromModule== 3){
                        isStarted =true;
                        break;
                    }
                }while(cursor.moveToNext());
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // The finally block closes the cursor on every path, including after a caught
            // exception.
            if(cursor!=null){
                cursor.close();
            }
        }
        return isStarted;
    }

    /**
     * Maps Calendar day numbers 1 to 7 to short names; any other number gives "".
     */
    private String getDayOfWeek(int dayOfWeek) {
        String temp = "";
        switch (dayOfWeek) {
            case 1:
                temp = "Sun";
                break;
            case 2:
                temp = "Mon";
                break;
            case 3:
                temp = "Tue";
                break;
            case 4:
                temp = "Wed";
                break;
            case 5:
                temp = "Thur";
                break;
            case 6:
                temp = "Fri";
                break;
            case 7:
                temp = "Sat";
                break;
        }
        return temp;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type gives each row its own type, so a holder is reused
        // only for the same position.
        return position;
    }

    /**
     * Holds checked items as a map keyed by BackupOption.type. The adapter reads only the keys, to
     * choose the checkbox image.
     */
    public static class Checkeditems implements Parcelable{
        /**
         * Rebuilds the map written by writeToParcel; keys and values are read with Integer's class
         * loader.
         */
        public static final Parcelable.Creator<Checkeditems> CREATOR = new Parcelable.Creator<Checkeditems>() {
            @Override
            public Checkeditems createFromParcel(Parcel in) {
                Checkeditems items = new Checkeditems();
                // readMap fills the empty map that the constructor just created.
                in.readMap(items.checkBoxMap, Integer.class.getClassLoader());
                return items;
            }

            @Override
            public Checkeditems[] newArray(int size) {
                return new Checkeditems[size];
            }
        };
        public Map<Integer, Integer>    checkBoxMap    =   null;

        public Checkeditems() {
            checkBoxMap                 =   new HashMap<Integer, Integer>();
        }

        public boolean containsKey(Integer keyvalue) {
            return checkBoxMap.containsKey(keyvalue);
        }

        public Integer get(Integer keyvalue) {
            return checkBoxMap.get(keyvalue);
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

        @Override
        public void writeToParcel(Parcel dest, int arg1) {
            // Writes only the map, and createFromParcel reads back exactly that one map.
            dest.writeMap(checkBoxMap);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void remove(Integer id) {
            checkBoxMap.remove(id);
        }
    }
}
