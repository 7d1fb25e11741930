/*
 * Lists the categories that can be chosen for backup on charge, one row each with a label, an icon
 * and a checkbox image drawn from the ChargeSelection state. A tap on a row passes its category
 * code to the context's onCategoryTap. The adapter only reads selection while binding and changes
 * it solely in restoreSelection, where saved codes given as strings become selected entries.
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

import listeners.CategoryClickListener2;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.BackupOnChargeSelectingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class BackupOnChargeAdapter extends
		RecyclerView.Adapter<BackupOnChargeAdapter.ChargeItemHolder> {

	/**
	 * Public so the owning screen can change it; binding reads only whether a code is a key.
	 */
	public ChargeSelection selection = null;
	private ArrayList<BackupOnChargeSelectingActivity.ChargeItem> items = null;
	private LayoutInflater inflater = null;
	private final Context context;
	private CategoryClickListener2 listener = null;

	/**
	 * The context is cast to CategoryClickListener2, so construction throws ClassCastException
	 * unless it implements that interface; the list is kept by reference, not copied.
	 */
	public BackupOnChargeAdapter(Context context, ArrayList<BackupOnChargeSelectingActivity.ChargeItem> items) {
		super();
		this.context = context;
		listener = (CategoryClickListener2) context;
		this.items = items;
		selection = new ChargeSelection();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public ChargeItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.schedulebacku_selective_adapter_item,
				parent, false);
		return new ChargeItemHolder(view);
	}

	@Override
	public void onBindViewHolder(ChargeItemHolder holder, final int position) {

		BackupOnChargeSelectingActivity.ChargeItem item = items.get(position);
		final String label = item.label;
		final int code = item.code;

		// valueOf throws IllegalArgumentException for a label that is not one of the
		// ChargeCategory names.
		final ChargeCategory category = ChargeCategory.valueOf(label);
		switch (category) {
		case Contacts:
			holder.label.setText(R.string.CONTACT_lISTITEM);
			holder.icon.setImageResource(R.drawable.contacticon_ft);
			break;

		case Calendar:
			holder.label.setText(R.string.CALENDAR_lISTITEM);
			holder.icon.setImageResource(R.drawable.calendaricon_ft);
			break;

		case Sms:
			holder.label.setText(R.string.SMS_lISTITEM_CAPS);
			holder.icon.setImageResource(R.drawable.sms_ft);
			break;

		case CallLogs:
			holder.label.setText(R.string.CALLLOGS_lISTITEM_TEXT);
			holder.icon.setImageResource(R.drawable.calllogs_ft);
			break;

		case Photos:
			holder.label.setText(R.string.PHOTOS_lISTITEM);
			holder.icon.setImageResource(R.drawable.photosicon_ft);
			break;

		case Videos:
			holder.label.setText(R.string.VIDEOS_lISTITEM);
			holder.icon.setImageResource(R.drawable.vedioicon_ft);
			break;

		case Music:
			holder.label.setText(R.string.MUSIC_lISTITEM);
			holder.icon.setImageResource(R.drawable.musicset_ft);
			break;

		case OtherFiles:
			holder.label.setText(R.string.OTHERFILES_lISTITEM_TEXT);
			holder.icon.setImageResource(R.drawable.sd_ft);
			break;

		default:
			break;
		}

		// Checked image when the code is a key in selection, whatever its value.
		boolean isSelected = selection.isSelected(code);
		holder.checkBox.setImageResource((isSelected) ? R.drawable.checkbox_checked_backup
				: R.drawable.checkbox_unchecked_backup);
	}

	class ChargeItemHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		TextView label;
		ImageView icon, checkBox;

		public ChargeItemHolder(View itemView) {
			super(itemView);
			label = (TextView) itemView.findViewById(R.id.listdata);
			icon = (ImageView) itemView.findViewById(R.id.id_listimage);
			checkBox = (ImageView) itemView.findViewById(R.id.id_checkBox);
			// Only the whole row gets a click listener here; the checkbox image is given none of
			// its own.
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			try {
				int pos = getAdapterPosition();
				// Skips taps that arrive while the row has no adapter position, such as during its
				// removal.
				if (pos != RecyclerView.NO_POSITION) {
					BackupOnChargeSelectingActivity.ChargeItem item = items.get(pos);
					listener.onCategoryTap(item.code);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Marks each saved code as selected with value 4, e.g. {"2","5"} selects codes 2 and 5; a
	 * non-numeric string throws NumberFormatException and ends the loop. Entries already selected
	 * are kept.
	 */
	public void restoreSelection(Set<String> code) {
		for (String xcode : code) {
			selection.putSelection(Integer.parseInt(xcode), 4);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, so a holder is only reused for the same position;
		// onCreateViewHolder ignores the type.
		return position;
	}

	@Override
	public int getItemCount() {
		return (items != null) ? items.size() : 0;
	}

	public enum ChargeCategory {
		Contacts, Calendar, Sms, CallLogs, Photos, Videos, Music, OtherFiles;
	}

	// SELECTION

	public static class ChargeSelection implements Parcelable {
		/**
		 * Category code to value, with presence meaning selected; parcelled by writeMap and read
		 * back into a fresh instance's map.
		 */
		public Map<Integer, Integer> selected = null;

		public ChargeSelection() {
			selected = new HashMap<Integer, Integer>();
		}

		public boolean isSelected(Integer key) {
			return selected.containsKey(key);
		}

		public Set<Integer> getSelectedKeys() {
			return selected.keySet();
		}

		public void putSelection(Integer key, Integer val) {
			selected.put(key, val);
		}

		public void removeSelection(Integer key) {
			selected.remove(key);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public int getSelectedCount() {
			return selected.size();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeMap(selected);
		}

		public static final Parcelable.Creator<ChargeSelection> CREATOR = new Parcelable.Creator<ChargeSelection>() {
			@Override
			public ChargeSelection createFromParcel(Parcel source) {
				ChargeSelection selection = new ChargeSelection();
				source.readMap(selection.selected, Integer.class.getClassLoader());
				return selection;
			}

			@Override
			public ChargeSelection[] newArray(int size) {
				return new ChargeSelection[size];
			}
		};

	}
}
