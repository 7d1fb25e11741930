/*
 * A RecyclerView adapter that shows the automatic backup options, on charge and scheduled, one row
 * each, with a summary built from SharedPreferences. Row clicks go to the context, which the
 * constructor casts to CategoryClickListener. The scheduled row's summary first asks the upload
 * category provider whether any row has status 3, and otherwise names the next scheduled weekday
 * from the stored day set and hour and minute. CheckedItems records selection by option type and
 * decides which checkbox image each bound row shows.
 */
package app.adapters;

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
import com.dordero.android.idriveonline.activities.AutomaticBackupSelectionActivity;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import util.AppUtils;
import app.util.UploadColumns;
import listeners.CategoryClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class BackupCategoryAdapter extends RecyclerView.Adapter<BackupCategoryAdapter.CategoryViewHolder> {
	private LayoutInflater inflater = null;
	private Context context;
	private CategoryClickListener listener = null;
	private ArrayList<AutomaticBackupSelectionActivity.BackupOption> categories;
	/**
	 * Every summary state on both rows is drawn in this one colour.
	 */
	private int accentColor = Color.parseColor("#758baa");
	/**
	 * Opened once in the constructor from the file named by AppUtils.getPrefsName, and read again
	 * on every bind, so a rebind shows current values.
	 */
	SharedPreferences preferences;

	/**
	 * The constant names must equal each option's title exactly, because onBindViewHolder passes
	 * the title to valueOf, which throws IllegalArgumentException on any other string.
	 */
	public static enum BackupMode {
		Backuponcharge, Schedulebackup
	}

	/**
	 * Not static, so each holder reads the adapter's categories and listener directly.
	 */
	class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		TextView titleView;
		ImageView iconView;
		TextView summaryView;
		ImageView checkBox;
		View dividerView;

		public CategoryViewHolder(View category_layout) {
			super(category_layout);
			titleView = (TextView) category_layout.findViewById(R.id.textview);
			iconView = (ImageView) category_layout.findViewById(R.id.imageview);
			summaryView = (TextView) category_layout.findViewById(R.id.summary_text);
			checkBox = (ImageView) category_layout.findViewById(R.id.id_checkBox);
			dividerView = category_layout.findViewById(R.id.view_divider);
			category_layout.setOnClickListener(this);
		}// ..end of CategoryViewHolder()

		@Override
		public void onClick(View v) {
			try {
				int position = getAdapterPosition();
				// getAdapterPosition returns NO_POSITION while the row is being removed or laid
				// out again, and indexing categories with it would fail.
				if (position != RecyclerView.NO_POSITION) {
					AutomaticBackupSelectionActivity.BackupOption categoryObject = categories.get(position);
					listener.onCategoryClicked(categoryObject.type);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}// ..end of onCLick()
	}// ..end of CategoryViewHolder class

	/**
	 * A key present in the map marks that option type as selected; the stored value is never read
	 * by isSelected.
	 */
	public static class CheckedItems implements Parcelable {

		public Map<Integer, Integer> selectedItems = null;

		public CheckedItems() {
			selectedItems = new HashMap<Integer, Integer>();
		}// ..end of CheckedItems constructor

		public boolean isSelected(Integer key) {
			return selectedItems.containsKey(key);
		}// ..end of isSelected()

		public void select(Integer key, Integer value) {
			selectedItems.put(key, value);
		}// ..end of select()

		public void deselect(Integer key) {
			selectedItems.remove(key);
		}// ..end of deselect()

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeMap(selectedItems);
		}// ..end of writeToParcel()

		public static final Parcelable.Creator<CheckedItems> CREATOR = new Parcelable.Creator<CheckedItems>() {
			@Override
			public CheckedItems createFromParcel(Parcel in) {
				CheckedItems items = new CheckedItems();
				// readMap fills the empty map the constructor just made, using the Integer class
				// loader to rebuild its entries.
				in.readMap(items.selectedItems, Integer.class.getClassLoader());
				return items;
			}

			@Override
			public CheckedItems[] newArray(int size) {
				return new CheckedItems[size];
			}
		};
	}// ..end of CheckedItems{} class

	public CheckedItems checkedItems;

	/**
	 * Returning the position gives each row its own view type, so a holder is only reused for the
	 * same position.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}// ..end of getItemViewType()

	public BackupCategoryAdapter(Context context, ArrayList<AutomaticBackupSelectionActivity.BackupOption> categories) {
		this.context = context;
		// A context that does not implement CategoryClickListener throws ClassCastException here,
		// before any row exists.
		listener = (CategoryClickListener) context;
		this.categories = categories;
		checkedItems = new CheckedItems();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		preferences = context.getSharedPreferences(AppUtils.getPrefsName(context), Context.MODE_PRIVATE);
	}// ..end of BackupCategoryAdapter constructor

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View category_layout = inflater.inflate(R.layout.automatic_backup_category_selection_adapter, parent, false);
		CategoryViewHolder objCategoryViewHolder = new CategoryViewHolder(category_layout);
		return objCategoryViewHolder;
	}// ..end of onCreateViewHolder()

	/**
	 * Follows Calendar.DAY_OF_WEEK numbering, 1 for Sunday through 7 for Saturday; any other value
	 * yields an empty label.
	 */
	private String weekdayName(int weekday) {

		switch (weekday) {
		case 1:
			return "Sun";
		case 2:
			return "Mon";
		case 3:
			return "Tue";
		case 4:
			return "Wed";
		case 5:
			return "Thur";
		case 6:
			return "Fri";
		case 7:
			return "Sat";
		default:
			return "";
		}
	}

	/**
	 * Stored days are single-digit strings, so the TreeSet's string order matches numeric weekday
	 * order. A stored time of 00:00 counts as unset, the same as an empty day set.
	 */
	private String nextScheduledDay() {
		Set<String> scheduledDays = preferences.getStringSet("scheduled_days", new HashSet<String>());
		TreeSet<String> scheduledDaysSet = new TreeSet(scheduledDays);
		int scheduleHour = preferences.getInt("PREF_SCHEDULE_HOUR", 0);
		int scheduleMinute = preferences.getInt("PREF_SCHEDULE_MINUTE", 0);
		// return empty string, when scheduled time or scheduled day is not set
		if (scheduledDays.size() == 0 || (scheduleHour == 0 && scheduleMinute == 0)) {
			return "";
		}
		String nextday = "";
		if (scheduledDaysSet.size() == 1) {
			// With one scheduled day it is returned whatever the current time.
			nextday = (String) scheduledDaysSet.first();
		} else {
			Calendar calendar = Calendar.getInstance();
			int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			int currentMinute = calendar.get(Calendar.MINUTE);
			// tailSet yields the scheduled days on or after today, in week order.
			SortedSet<String> nexTimematchSet = (scheduledDaysSet).tailSet(String.valueOf(currentDay));
			if (!nexTimematchSet.isEmpty()) {
				int scheduledDay = Integer.parseInt((String) nexTimematchSet.first());
				// True only when the earliest such day is today and its time has passed: a later
				// hour, or the same hour with a later minute. At the exact scheduled minute today
				// still counts.
				if (scheduledDay == currentDay && (currentHour >= scheduleHour)
						&& (currentHour != scheduleHour || currentMinute > scheduleMinute)) {
					// Example: days {"2","5"}, Thursday (5) at 10:30, schedule 09:00; today has
					// passed, tailSet("6") is empty, so the search wraps to "2" and yields "Mon".
					// At 08:00 the result would be "Thur".
					SortedSet<String> nextDayMatchSet = (scheduledDaysSet).tailSet(String.valueOf(currentDay + 1));
					if (!nextDayMatchSet.isEmpty()) {
						nextday = (String) nextDayMatchSet.first();
					} else {
						nextday = (String) scheduledDaysSet.first();
					}
				} else {
					nextday = (String) nexTimematchSet.first();
				}
			} else {
				// Nothing falls on or after today, so the earliest day of next week is used.
				nextday = (String) scheduledDaysSet.first();
			}
		}

		// parseInt relies on the stored strings being day digits.
		return weekdayName(Integer.parseInt(nextday));
	}

	private String getScheduleTime() {
		// This string is stored ready-formatted and shown as is; it is empty when never set.
		String time = preferences.getString("PREF_SCHEDULE_TIME", "");
		return time;
	}

	/**
	 * check backup in progress
	 * 
	 * @param mContext
	 * @return true if backup in progress
	 */
	private boolean isBackupInProgress(Context mContext) {
		Cursor cursor = null;
		try {

			// The loop only looks for any row with status 3, so this order does not change the
			// result.
			String mUploadCategorySortOrder = UploadColumns.UPLOAD_CATEGORY_COL_NAME + "," + UploadColumns.STATUS;

			cursor = mContext.getContentResolver().query(MyIDriveOnlineProvider.uploadCategoryTableUri, null, null,
					null, mUploadCategorySortOrder);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					int uploadStatus = cursor.getInt(cursor.getColumnIndex(UploadColumns.STATUS));
					// The first match returns true at once; the finally block still closes the
					// cursor.
					if (Integer.valueOf(uploadStatus) == 3) {
						return true;
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any query or column error is printed and the method falls through to false.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	@Override
	public void onBindViewHolder(CategoryViewHolder holder, int position) {
		AutomaticBackupSelectionActivity.BackupOption category = (AutomaticBackupSelectionActivity.BackupOption) categories.get(position);
		String title = category.title;
		Set<String> scheduledcategories = preferences.getStringSet("scheduled_categories", new HashSet<String>());
		Set<String> chargedCategories = preferences.getStringSet("selected_categories", new HashSet<String>());
		// The switch picks the row's text and icon by matching the option's title to BackupMode.
		switch (BackupMode.valueOf(title)) {
		case Backuponcharge:
			holder.titleView.setText(R.string.backupon_charge);
			holder.iconView.setImageResource(R.drawable.charger);
			if (chargedCategories.size() > 0) {
				holder.summaryView.setText(context.getResources().getString(R.string.backup_on_charge_summary_text));
				holder.summaryView.setTextColor(accentColor);
			} else {
				holder.summaryView.setText(context.getResources().getString(R.string.backup_on_charge_summary_text_not_set));
				holder.summaryView.setTextColor(accentColor);
			}
			break;
		case Schedulebackup:
			holder.titleView.setText(R.string.schedule_backup_titile);
			holder.iconView.setImageResource(R.drawable.schedule);

			if (scheduledcategories.size() > 0) {
				// The provider is queried on every bind of this row, on the calling thread.
				if (isBackupInProgress(context)) {
					holder.summaryView.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_INPROGRESS));
					holder.summaryView.setTextColor(accentColor);
				} else {
					// When nextScheduledDay returns an empty string, the summary shows only the
					// label, a space and the time.
					holder.summaryView.setText(context.getResources().getString(R.string.next_backup)
						 + nextScheduledDay() + " " + getScheduleTime());
					holder.summaryView.setTextColor(accentColor);
				}
			} else {
				holder.summaryView.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_NOTYETSTARTED));
				holder.summaryView.setTextColor(accentColor);
			}
			break;
		}
		// hide/display divider view
		holder.dividerView.setVisibility((position == 1 || position == getItemCount() - 1) ? View.GONE : View.VISIBLE);

		// checked box design
		boolean checked = checkedItems.isSelected(category.type);
		// Only the presence of category.type in checkedItems decides the image; the mapped value
		// plays no part.
		int imageId = checked ? R.drawable.checkbox_checked_backup : R.drawable.checkbox_unchecked_backup;		
		holder.checkBox.setImageResource(imageId);
	}// ..end of onBindViewHolder()

	@Override
	public int getItemCount() {
		// A null list gives zero rows instead of an exception.
		return (categories != null) ? categories.size() : 0;
	}// ..end of getItemCount()

}// ..end of BackupCategoryAdapter class
