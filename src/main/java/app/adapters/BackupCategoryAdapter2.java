/*
 * Shows the backup categories in a RecyclerView, each row with a title, an icon and a checkbox
 * image. The checkbox reflects whether the row's category id is a key in the shared
 * SelectionState. A row click only passes the category id to the listener, which is the
 * constructing Context itself. The adapter never changes the selection on a click, so the caller
 * must update `selection` and refresh the rows. SelectionState is Parcelable so the selected ids
 * can be saved and restored.
 */
package app.adapters;

import android.annotation.SuppressLint;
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
import listeners.CategoryClickListener2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class BackupCategoryAdapter2
        extends RecyclerView.Adapter<BackupCategoryAdapter2.ItemViewHolder>{


    private final Context context;
    /**
     * Kept by reference and indexed by adapter position in both binding and click handling; null
     * is tolerated only by getItemCount, which then reports 0.
     */
    private ArrayList<ScheduleBackupCategorySelectingActivity.CategoryItem> categories;

    /**
     * Fetched once in the constructor from the context's system service and reused for every row.
     */
    private LayoutInflater inflater = null;

    private CategoryClickListener2 listener = null;

    /**
     * Public and read on every bind, so any change to it shows only after the affected rows are
     * rebound.
     */
    public SelectionState selection;

    /**
     * Non-static inner class, so it can reach the adapter's `categories` and `listener` directly.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener {
        TextView titleView;
        ImageView iconView;
        ImageView checkBoxView;

        public ItemViewHolder(View view)
        {
            super(view);
            this.titleView = ((TextView)view.findViewById(R.id.listdata));
            this.iconView = ((ImageView)view.findViewById(R.id.id_listimage));
            this.checkBoxView = ((ImageView)view.findViewById(R.id.id_checkBox));
            // The whole row view is the click target, not just the checkbox image.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                int position = getAdapterPosition();
                // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) while the row is being
                // removed or an update is pending, and such clicks are ignored.
                if (position != -1) {
                    ScheduleBackupCategorySelectingActivity.CategoryItem item = categories.get(position);
                    // Reports only the id, leaving both the selection and the row's image
                    // unchanged here.
                    listener.onCategoryClick(item.categoryId);
                }
            }
            catch (Exception e) {
                // Any failure, such as a stale position past the list end, is printed and
                // swallowed instead of reaching the caller.
                e.printStackTrace();
            }
        }
    }

    public BackupCategoryAdapter2(Context context, ArrayList<ScheduleBackupCategorySelectingActivity.CategoryItem> categories)
    {
        this.context = context;
        // The context must implement CategoryClickListener2, or this cast throws
        // ClassCastException.
        this.listener = ((CategoryClickListener2) context);
        this.categories = categories;
        this.selection = new SelectionState();
        this.inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position)
    {
        ScheduleBackupCategorySelectingActivity.CategoryItem catagoryItem = this.categories.get(position);
        String label = catagoryItem.label;
        int id = catagoryItem.categoryId;
        // The label must spell an enum constant exactly, including case (for example "CallLogs");
        // any other label throws IllegalArgumentException and a null label throws
        // NullPointerException.
        switch (BackupCategory.valueOf(label)) {
            case Contacts:
            {
                holder.titleView.setText(R.string.CONTACT_lISTITEM);
                holder.iconView.setImageResource(R.drawable.contacticon_ft);
                break;
            }
            case Calendar:
            {
                holder.titleView.setText(R.string.CALENDAR_lISTITEM);
                holder.iconView.setImageResource(R.drawable.calendaricon_ft);
                break;
            }
            case Sms:
            {
                holder.titleView.setText(R.string.SMS_lISTITEM_CAPS);
                holder.iconView.setImageResource(R.drawable.sms_ft);
                break;
            }
            case CallLogs:
            {
                holder.titleView.setText(R.string.CALLLOGS_lISTITEM_TEXT);
                holder.iconView.setImageResource(R.drawable.calllogs_ft);
                break;
            }
            case Photos:
            {
                holder.titleView.setText(R.string.PHOTOS_lISTITEM);
                holder.iconView.setImageResource(R.drawable.photosicon_ft);
                break;
            }
            case Videos:
            {
                holder.titleView.setText(R.string.VIDEOS_lISTITEM);
                holder.iconView.setImageResource(R.drawable.vedioicon_ft);
                break;
            }
            case Music:
            {
                holder.titleView.setText(R.string.MUSIC_lISTITEM);
                holder.iconView.setImageResource(R.drawable.musicset_ft);
                break;
            }
            case OtherFiles:
            {
                holder.titleView.setText(R.string.OTHERFILES_lISTITEM_TEXT);
                holder.iconView.setImageResource(R.drawable.sd_ft);
            }
        }
        // Only the presence of the id as a key matters here; the mapped value is ignored.
        boolean isSelected = this.selection.isSelected(id);
        holder.checkBoxView.setImageResource(isSelected ? R.drawable.checkbox_checked_backup : R.drawable.checkbox_unchecked_backup);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflating against the parent with attachToRoot false gives the row RecyclerView layout
        // params while leaving attachment to RecyclerView.
        View view = this.inflater.inflate(R.layout.schedulebacku_selective_adapter_item, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Adds ids and never removes any, and does not notify the adapter. For example {"2","5"} puts
     * 2→3 and 5→3 into the map. A non-numeric string throws NumberFormatException partway through,
     * leaving earlier ids already selected.
     */
    public void applySelection(Set<String> categoryIds)
    {
        Iterator<String> iterator = categoryIds.iterator();
        while (iterator.hasNext()) {
            this.selection.select(Integer.parseInt(iterator.next()), 3);
        }
    }

    public int getItemCount()
    {
        if (this.categories != null) {
            return this.categories.size();
        }
        return 0;
    }

    public int getItemViewType(int position)
    {
        // Each position is its own view type, so a recycled holder only comes back for the same
        // position; onCreateViewHolder ignores the type.
        return position;
    }

    /**
     * The constant names are matched against CategoryItem labels by valueOf in onBindViewHolder.
     */
    public static enum BackupCategory {
        Contacts,
        Calendar,
        Sms,
        CallLogs,
        Photos,
        Videos,
        Music,
        OtherFiles;

        private BackupCategory(){ }
    }

    /**
     * The selection is a map from category id to an integer value, where membership alone means
     * selected.
     */
    public static class SelectionState
            implements Parcelable
    {
        public static final Parcelable.Creator<SelectionState> CREATOR = new Parcelable.Creator<SelectionState>()
        {
            public BackupCategoryAdapter2.SelectionState createFromParcel(Parcel source)
            {
                BackupCategoryAdapter2.SelectionState state = new BackupCategoryAdapter2.SelectionState();
                // Reads into the map the no-arg constructor has just created, in the form
                // writeToParcel wrote it.
                source.readMap(state.selectedMap, Integer.class.getClassLoader());
                return state;
            }

            public BackupCategoryAdapter2.SelectionState[] newArray(int size)
            {
                return new BackupCategoryAdapter2.SelectionState[size];
            }
        };

        public Map<Integer, Integer> selectedMap = null;

        public SelectionState()
        {
            this.selectedMap = new HashMap<>();
        }

        public boolean isSelected(Integer categoryId)
        {
            return this.selectedMap.containsKey(categoryId);
        }

        public Set<Integer> getSelectedKeys()
        {
            // The returned key set is backed by the map, so later select or deselect calls show
            // through it, and removing from it deselects.
            return this.selectedMap.keySet();
        }

        public void select(Integer categoryId, Integer value)
        {
            // Selecting an id twice replaces its value and leaves getSelectedCount unchanged.
            this.selectedMap.put(categoryId, value);
        }

        public void deselect(Integer categoryId)
        {
            // Deselecting an id that is not present does nothing.
            this.selectedMap.remove(categoryId);
        }

        public int describeContents()
        {
            return 0;
        }

        public int getSelectedCount()
        {
            return this.selectedMap.size();
        }

        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeMap(this.selectedMap);
        }
    }
}
