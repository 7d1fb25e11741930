/*
 * Binds a backup screen's category rows and one header row into a RecyclerView, showing each
 * category either with its checkbox and a status remark or, while it is being uploaded, with a
 * waiting message or a progress bar. The owning screen drives the display by handing over a
 * code-to-status map through setStatusMap and a phase number through setPhase, then calling
 * refresh so every row is bound again. Progress for codes 1, 2, 6 and 7 comes from counts kept in
 * shared preferences, while other codes count rows in the upload table through the content
 * provider. Row, checkbox, cancel and header taps are passed to the context, which must implement
 * both listener interfaces.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import listeners.CategoryClickListener2;
import listeners.OnDataChangeListener;
import app.util.AccountSession;
import app.util.AppUtils;
import app.util.BackupUtility;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class BackupAllAdapter extends RecyclerView.Adapter<BackupAllAdapter.BaseHolder> {

	/**
	 * The caller's list itself is kept, not a copy; an item's index is its row position, and its
	 * code decides the row's view type and status.
	 */
	private ArrayList<BackupallActivtiy_New.CategoryItem> items = null;
	/**
	 * Public so the owning screen can read and change which category codes are checked; binding
	 * only reads it.
	 */
	public SelectionState selection = null;
	private LayoutInflater inflater = null;
	private OnDataChangeListener listener = null;
	private CategoryClickListener2 itemListener = null;
	private AccountSession statusHelper = null;
	/**
	 * Category code to status value; a code present here is drawn as mid-upload, and value 1 marks
	 * it as queued. Replaced wholesale by setStatusMap.
	 */
	private HashMap<Integer, Integer> statusMap = new HashMap<Integer, Integer>();

	/**
	 * Set by setPhase; 1, 3, 4 and 5 choose a message for queued rows, and any other value,
	 * including the initial 0, shows the progress bar.
	 */
	private int phase = 0;

	private Activity activity;
	private Context context;

	public BackupAllAdapter(Context context, ArrayList<BackupallActivtiy_New.CategoryItem> items,
			Activity activity) {
		super();
		this.context = context;
		// These casts throw ClassCastException unless the context implements both
		// OnDataChangeListener and CategoryClickListener2.
		listener = (OnDataChangeListener) context;
		itemListener = (CategoryClickListener2) context;
		this.items = items;
		selection = new SelectionState();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		statusHelper = AccountSession.getInstance();
		this.activity = activity;
	}

	/**
	 * Counts rows of the provider's upload table whose uploadfilemime column equals the category
	 * code. Returns 0 for a null or empty cursor and when the query throws; the cursor is closed
	 * in finally either way.
	 */
	private int countByMime(final int mime) {
		String sel = "uploadfilemime" + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(mime)); //$NON-NLS-1$
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.UPLOADINFO_ALL_URI,
					null, sel, null, null);
			return (cursor != null && cursor.getCount() > 0) ? cursor
					.getCount() : 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}

	/**
	 * Like countByMime but also filters on uploadstatus; its count is used as the number done in
	 * the progress for codes outside 1, 2, 6 and 7. Returns 0 on a null or empty cursor or any
	 * exception.
	 */
	private int countPendingByMime(final int mime) {
		String sel = "uploadfilemime" + "="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(mime)) + " AND " //$NON-NLS-1$
				+ "uploadstatus" + " IN (?,?,?,?)"; //$NON-NLS-1$
		String[] sArgs = { String.valueOf(1),
				String.valueOf(7), };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.UPLOADINFO_ALL_URI,
					null, sel, sArgs, null);
			return (cursor != null && cursor.getCount() > 0) ? cursor
					.getCount() : 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0;
	}

	/**
	 * Reads the total for the current run from the app's private preferences, defaulting to 0,
	 * which the bind shows as an empty progress bar.
	 */
	private int getTotalFileCount(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				AppUtils.getPrefsName(context), Activity.MODE_PRIVATE);
		return prefs.getInt(
				"totalFileCountCategoryBackupall",
				0);
	}

	/**
	 * Processed count paired with getTotalFileCount, also defaulting to 0.
	 */
	private int getProcessedCount(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				AppUtils.getPrefsName(context), Activity.MODE_PRIVATE);
		return prefs
				.getInt("totalProcessedCountCategoryBackupall",
						0);
	}

	/**
	 * True when the stored UploadMethod string contains "data"; an absent value reads as empty and
	 * gives false.
	 */
	private boolean isDataUploadMethod(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(
				AppUtils.getPrefsName(context), Activity.MODE_PRIVATE);
		String UploadMethod = prefs.getString(
				"UploadMethod", "");
		if (UploadMethod.contains("data")) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onBindViewHolder(BaseHolder _holder, int position) {
		int type = getItemViewType(position);
		BackupallActivtiy_New.CategoryItem _item = items.get(position);
		final String label = _item.label;
		final int code = _item.code;
		if (_holder instanceof HeaderHolder) {

			HeaderHolder holder = (HeaderHolder) _holder;
			// Arrow points up while the add-on layout is shown and down otherwise; the context is
			// cast to Activity here, so a non-Activity context fails when the header is bound.
			boolean isAddonLayoutVisible = AppUtils.isAddonLayoutVisible(context);
			if (isAddonLayoutVisible) {
				holder.arrow.setImageDrawable(AppUtils.createDrawable(
						(Activity) context, context, R.raw.arrow_up_blue));
			} else {
				holder.arrow.setImageDrawable(AppUtils.createDrawable(
						(Activity) context, context, R.raw.arrow_down_blue));
			}
			holder.arrow.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		} else {
			ItemHolder holder = (ItemHolder) _holder;

			final BackupCategory category = BackupCategory.valueOf(label);
			switch (category) {
			case Contacts:
				holder.label.setText(R.string.CONTACT_lISTITEM);
				holder.icon.setImageResource(R.drawable.contacticon_backupall_screen);
				break;

			case Calendar:
				holder.label.setText(R.string.CALENDAR_lISTITEM);
				holder.icon.setImageResource(R.drawable.calendaricon_backupall_screen);
				break;

			case Sms:
				holder.label.setText(R.string.SMS_lISTITEM_CAPS);
				holder.icon.setImageResource(R.drawable.sms_backupall_screen);
				break;

			case CallLogs:
				holder.label.setText(R.string.CALLLOGS_lISTITEM_TEXT);
				holder.icon.setImageResource(R.drawable.calllogs_backupall_screen);
				break;

			case Photos:
				holder.label.setText(R.string.PHOTOS_lISTITEM);
				holder.icon.setImageResource(R.drawable.photosicon_backupall_screen);
				break;

			case Videos:
				holder.label.setText(R.string.VIDEOS_lISTITEM);
				holder.icon.setImageResource(R.drawable.vedioicon_backupall_screen);
				break;

			case Music:
				holder.label.setText(R.string.MUSIC_lISTITEM);
				holder.icon.setImageResource(R.drawable.musicset_backupall_screen);
				break;

			case OtherFiles:
				holder.label.setText(R.string.OTHERFILES_lISTITEM_TEXT);
				holder.icon.setImageResource(R.drawable.sd_bacupall_screen);
				break;

			default:
				break;
			}

			// A tracked code is mid-upload, so the cancel button replaces the checkbox for as long
			// as the code stays in statusMap.
			if (isTracked(code)) {
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.GONE);

				// the cancelling and progress states lay out the row themselves
				boolean showWaitingText = true;
				if (isQueued(code)) {
					if (phase == 1) { // checking for duplicates phase

						// Entering duplicate checking zeroes both stored counts through
						// BackupUtility before the message is set.
						BackupUtility.saveTotalFileCountCategoryBackupAll(context,
								0);
						BackupUtility.saveTotalProcessedCountCategoryBackupAll(
								context, 0);
						holder.waitingText
								.setText(R.string.CHECK_FOR_DUPLICATES);
					} else if (phase == 3) { // cancelling phase
						holder.waitingText.setText(R.string.cancelling);
						holder.waitingText.setVisibility(View.VISIBLE);
						holder.progressBar.setVisibility(View.GONE);
						holder.progressText.setVisibility(View.GONE);
						holder.cancelButton.setEnabled(false);
						showWaitingText = false;
					} else if (phase == 4) {
						// The cellular-data hint shows only when a network is connected, the app
						// is not the default SMS handler and the upload method does not contain
						// "data"; every other combination reads as no connection.
						if (AppUtils.isNetworkConnected(context)
								&& !AppUtils.isDefaultSmsHandler(context)&&!isDataUploadMethod(context)) {
							holder.waitingText
									.setText(R.string.enable_cellular_data);
						}else{
							holder.waitingText
									.setText(R.string.NO_INTERNET_CONNECTION);
						}
					} else if (phase == 5) {
						holder.waitingText
								.setText(R.string.Upload_wait);
					} else {
						// Any other phase shows live progress: the waiting text is hidden, the bar
						// and its counter are shown, and cancel is enabled.
						holder.waitingText.setText("");
						holder.waitingText.setVisibility(View.GONE);
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.progressText.setVisibility(View.VISIBLE);
						holder.cancelButton.setEnabled(true);
						showWaitingText = false;

						// For these codes both numbers come from preferences; e.g. 3 processed of
						// 12 gives 3*100/12 = 25 percent and the text "4/12", the item now being
						// worked on. When done equals total the counter text is cleared, and a
						// zero total is checked first so the division never runs on zero.
						if (code == 1 || code == 2 || code == 6 || code == 7) {
							final int total = getTotalFileCount(context);
							if (total == 0) {
								holder.progressBar.setProgress(0);
								holder.progressText.setText("");
							} else {
								final int done = getProcessedCount(context);
								final int percent = done * 100 / total;
								holder.progressBar.setProgress(percent);
								if (done == total) {
									holder.progressText.setText("");
								} else {
									holder.progressText.setText(done + 1 + "/"
											+ total);
								}
							}
						} else {
							// Other codes use table counts instead, the rows for this mime as
							// total and the status-filtered rows as done, with the same zero guard
							// and done+1/total text.
							final int total = countByMime(code);
							if (total == 0) {
								holder.progressBar.setProgress(0);
								holder.progressText.setText("");
							} else {
								final int done = countPendingByMime(code);
								final int percent = done * 100 / total;
								holder.progressBar.setProgress(percent);
								if (done == total) {
									holder.progressText.setText("");
								} else {
									holder.progressText.setText(done + 1 + "/"
											+ total);
								}
							}
						}
					}
				} else {
					// Tracked but not queued (any status other than 1) waits for its turn.
					holder.waitingText.setText(R.string.Upload_wait);
				}

				// The remaining states show only the waiting text; cancel is re-enabled here
				// because a recycled row may still carry the disabled state left by the cancelling
				// phase.
				if (showWaitingText) {
					holder.waitingText.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.GONE);
					holder.progressText.setVisibility(View.GONE);
					holder.cancelButton.setEnabled(true);
				}
			} else {
				// Untracked rows show the remark AccountSession holds for this code and get their
				// checkbox back.
				final String remark = statusHelper.getByIndex(code);
				holder.waitingText.setText(remark);
				holder.waitingText.setVisibility(View.VISIBLE);
				holder.cancelButton.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
				holder.progressText.setVisibility(View.GONE);
			}

			// show or hide icon divider
			if (position == 2 || position == getItemCount() - 1) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}

			View checkBox = holder.checkBox;
			// Clickability follows getItemViewType: codes 1, 2, 6 and 7 can be checked directly,
			// codes 0, 3, 4 and 5 cannot.
			if (type == 0) {
				checkBox.setClickable(true);
			} else { // non-selectable
				checkBox.setClickable(false);
			}

			// The checkbox image reflects only whether the code is a key in selection; its stored
			// value is not used here.
			boolean isSelected = selection.isSelected(code);
			holder.checkBox.setImageResource((isSelected) ? R.drawable.checkbox_checked_backup
					: R.drawable.checkbox_unchecked_backup);
		}
	}

	/**
	 * Holds the add-on header row; taps on its layout are forwarded to the context's
	 * onAddonLayoutClick.
	 */
	private class HeaderHolder extends BaseHolder implements View.OnClickListener {

		RelativeLayout addonLayout;
		ImageView arrow;

		HeaderHolder(View itemView) {
			super(itemView);
			addonLayout = (RelativeLayout) itemView
					.findViewById(R.id.id_layout_addon);
			arrow = (ImageView) itemView.findViewById(R.id.id_img_arrow);
			addonLayout.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id == R.id.id_layout_addon) {
				listener.onAddonLayoutClick();
			}
		}

	}

	/**
	 * Holder for category rows; the cancel button, checkbox and whole row share one click handler
	 * that tells them apart by view id.
	 */
	public class ItemHolder extends BaseHolder implements View.OnClickListener {
		TextView label, progressText, waitingText;
		ImageView icon, cancelButton, checkBox;
		public ProgressBar progressBar = null;
		View divider;

		ItemHolder(View itemView, int type) {
			super(itemView);
			label = (TextView) itemView.findViewById(R.id.listdata);
			icon = (ImageView) itemView.findViewById(R.id.id_listimage);
			progressBar = (ProgressBar) itemView
					.findViewById(R.id.Progress_backupall);
			checkBox = (ImageView) itemView.findViewById(R.id.id_checkBox);
			cancelButton = (ImageView) itemView.findViewById(R.id.id_cancel);
			progressText = (TextView) itemView.findViewById(R.id.progresstext);
			waitingText = (TextView) itemView
					.findViewById(R.id.waitingTextview);
			divider = (View) itemView.findViewById(R.id.view_divider);

			// Sets the initial clickability by view type; onBindViewHolder sets it again on each
			// bind.
			if (type == 1 && null != checkBox) {
				checkBox.setClickable(false);
			} else if (type == 0) {
				if (null != checkBox) {
					checkBox.setClickable(true);
				}
			}
			if (null != checkBox) {
				checkBox.setOnClickListener(this);
			}
			cancelButton.setOnClickListener(this);
			itemView.setOnClickListener(this);
		}

		/**
		 * Looks up the row's current adapter position and sends its code to onUploadCancel,
		 * onCategoryAction or onCategoryTap depending on the tapped view. Any exception, such as
		 * from a position of RecyclerView.NO_POSITION during a layout change, is printed and the
		 * tap ignored.
		 */
		@Override
		public void onClick(View v) {
			try {
				int pos = getAdapterPosition();
				BackupallActivtiy_New.CategoryItem item = items.get(pos);
				final int id = v.getId();
				if (id == R.id.id_cancel) {
					itemListener.onUploadCancel(item.code);
				} else if (id == R.id.id_checkBox) {
					itemListener.onCategoryAction(item.code);
				} else {
					itemListener.onCategoryTap(item.code);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only when the code is in statusMap with value 1; a tracked code with any other value is
	 * not queued.
	 */
	public boolean isQueued(int code) {
		if (statusMap.containsKey(code)) {
			int val = statusMap.get(code);

			if (val == 1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Presence in statusMap alone counts, whatever the value.
	 */
	public boolean isTracked(int code) {
		return statusMap.containsKey(code);
	}

	/**
	 * Eight slots minus the tracked codes, e.g. 3 tracked gives 5; a null or empty map gives 8.
	 */
	public int getFreeSlots() {
		if (statusMap != null && statusMap.size() > 0) {
			return 8 - statusMap.size();
		} else {
			return 8;
		}
	}

	/**
	 * Keeps the caller's map itself, so later changes the caller makes show at the next bind; call
	 * refresh to redraw.
	 */
	public void setStatusMap(HashMap<Integer, Integer> statusMap) {
		this.statusMap = statusMap;
	}

	/**
	 * Takes effect only when rows are bound again, so follow it with refresh.
	 */
	public void setPhase(int phase) {
		this.phase = phase;
	}

	/** Redraws every row with the current statuses and selection. */
	public void refresh() {
		notifyDataSetChanged();
	}

	/** Redraws the rows after a cancel; the same as refresh. */
	public void release() {
		notifyDataSetChanged();
	}

	@Override
	public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
		case 2:
			View headerView = inflater.inflate(R.layout.addon_header, parent,
					false);
			return new HeaderHolder(headerView);

		default:
			View view = inflater.inflate(R.layout.backupall_adapter_item,
					parent, false);
			return new ItemHolder(view, viewType);
		}
	}

	@Override
	public int getItemViewType(int position) {
		BackupallActivtiy_New.CategoryItem item = items.get(position);
		int code = item.code;
		switch (code) {
		case 0:
		case 3:
		case 4:
		case 5:
			return 1; // checkbox not clickable
		case 1:
		case 2:
		case 6:
		case 7:
			return 0; // checkbox clickable
		// Any code outside 0 to 7 is drawn as the header.
		default:
			return 2; // header
		}
	}

	@Override
	public int getItemCount() {
		// A null list shows no rows.
		return (items != null) ? items.size() : 0;
	}

	// SELECTION

	public static class SelectionState implements Parcelable {
		/**
		 * Category code to a value chosen by the caller; membership alone means selected. Public,
		 * so callers may also change the map directly.
		 */
		public Map<Integer, Integer> selected = null;

		public SelectionState() {
			selected = new HashMap<Integer, Integer>();
		}

		public void clearSelection() {
			selected.clear();
		}

		public boolean isSelected(Integer key) {
			return selected.containsKey(key);
		}

		public Integer getSelectionValue(Integer key) {
			return selected.get(key);
		}

		/**
		 * Returns the map's live key view, so removing a key from it also deselects that code.
		 */
		public Set<Integer> getSelectedKeys() {
			return selected.keySet();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * A second put for the same code replaces its value.
		 */
		public void putSelection(Integer key, Integer val) {
			selected.put(key, val);
		}

		public void removeSelection(Integer key) {
			selected.remove(key);
		}

		public int getSelectedCount() {
			return selected.size();
		}

		// The same operations under the names the backup screen's pieces use.

		public boolean contains(Integer key) {
			return isSelected(key);
		}

		public boolean containsKey(Integer key) {
			return isSelected(key);
		}

		public Integer get(Integer key) {
			return getSelectionValue(key);
		}

		public void select(Integer key, Integer val) {
			putSelection(key, val);
		}

		public void put(Integer key, Integer val) {
			putSelection(key, val);
		}

		public Set<Integer> keySet() {
			return getSelectedKeys();
		}

		public Set<Integer> selectedTypes() {
			return getSelectedKeys();
		}

		public Set<Integer> getSelectedItems() {
			return getSelectedKeys();
		}

		public int size() {
			return getSelectedCount();
		}

		public int count() {
			return getSelectedCount();
		}

		public void clear() {
			clearSelection();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes only the map; createFromParcel reads it back into a fresh instance's map with
			// the Integer class loader.
			dest.writeMap(selected);
		}

		public static final Parcelable.Creator<SelectionState> CREATOR = new Parcelable.Creator<SelectionState>() {
			@Override
			public SelectionState createFromParcel(Parcel source) {
				SelectionState state = new SelectionState();
				source.readMap(state.selected, Integer.class.getClassLoader());
				return state;
			}

			@Override
			public SelectionState[] newArray(int size) {
				return new SelectionState[size];
			}
		};

	}

	/**
	 * Common holder type so the adapter can return both header and category holders.
	 */
	class BaseHolder extends RecyclerView.ViewHolder {

		public BaseHolder(View itemView) {
			super(itemView);
		}
	}

	/**
	 * Row labels must spell one of these names exactly, since binding resolves them with valueOf.
	 */
	public enum BackupCategory {
		Contacts, Calendar, Sms, CallLogs, Photos, Videos, Music, OtherFiles
	}
}
