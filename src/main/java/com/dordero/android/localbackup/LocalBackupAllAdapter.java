/*
 * Backs a list of backup categories, one row per BackupType name, showing whether each is
 * selected, running or idle. getView builds each row, reads the set of running category ids from
 * SharedPreferences (or from UtilityLocalBackupAll on older platforms), and hands the row to one
 * of two visibility routines: one for Contacts, Calendar, Sms and CallLogs, the other for the five
 * media and file categories. Selection lives in the public Checkeditems map, which
 * setWidgetVisibility_pvmao also changes by dropping an id once it appears in the running set.
 * Cancel and photo-checkbox taps forward the row's category name to the activity.
 */
package com.dordero.android.localbackup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;

import java.util.HashMap;
import java.util.Set;

public class LocalBackupAllAdapter extends ArrayAdapter<String> {
	/**
	 * Row names passed to the adapter must match these constants exactly, because getView maps
	 * them with valueOf, which throws IllegalArgumentException for any other string.
	 */
	public enum BackupType {
		Contacts, Calendar, Sms, CallLogs, Photos, Videos, OtherFiles, Apps, Music
	};

	/**
	 * Read only in setWidgetVisibility_pvmao, where it must be non-null when an idle row with id
	 * "8" is drawn.
	 */
	private LocalBackupallActivtiy oLocalBackupallActivtiy = null;

	private final Activity context;
	private final String[] names;

	/**
	 * Keys are tested both as row positions in getView and as category ids in the two visibility
	 * routines.
	 */
	public Checkeditems oCheckeditems = null;

	/**
	 * The tag holds the row's category name, set in getView. Calling findViewById on the clicked
	 * view returns that same cancel image, since a view matches its own id, so the tapped cancel
	 * is hidden before the activity is told. Taps do nothing unless the adapter's context is a
	 * LocalBackupallActivtiy.
	 */
	private View.OnClickListener onCancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String msg = view.getTag().toString();
			if (context instanceof LocalBackupallActivtiy) {
				ImageView oImageView = (ImageView) view.findViewById(R.id.id_cancel);
				oImageView.setVisibility(View.INVISIBLE);
				((LocalBackupallActivtiy) context).onCancelclick(msg);
			}
		}
	};

	/**
	 * Set on the photo checkbox image; forwards the category name from its tag to the activity,
	 * again only when the context is a LocalBackupallActivtiy.
	 */
	public View.OnClickListener onCheckBoxClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String msg = view.getTag().toString();
			if (context instanceof LocalBackupallActivtiy) {
				((LocalBackupallActivtiy) context).callOnCheckBoxClick(msg);
			}
		}
	};

	/**
	 * The layout passed to the superclass is not what rows are drawn from, because getView
	 * inflates its own layout. Each adapter starts with an empty selection map.
	 */
	public LocalBackupAllAdapter(Activity context, String[] names, LocalBackupallActivtiy oLocalBackupallActivtiy) {
		super(context, R.layout.listitem_backupall, names);
		this.context = context;
		this.names = names;
		this.oLocalBackupallActivtiy = oLocalBackupallActivtiy;
		this.oCheckeditems = new Checkeditems();
	}

	/**
	 * Inflates a fresh row on every call and ignores convertView, so each widget starts from its
	 * layout defaults and the visibility routines only set what differs. The holder is stored as
	 * the row tag and read straight back.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();

		View rowView = inflater.inflate(R.layout.listitem_localbackupall, null);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.text = (TextView) rowView.findViewById(R.id.listdata);
		viewHolder.image = (ImageView) rowView.findViewById(R.id.id_listimage_backupall);
		viewHolder.oProgressBar = (ProgressBar) rowView.findViewById(R.id.Progress_backupall);
		viewHolder.oCheckBox = (CheckBox) rowView.findViewById(R.id.id_checkBox);
		viewHolder.oCancel = (ImageView) rowView.findViewById(R.id.id_cancel);
		viewHolder.oProgressText = (TextView) rowView.findViewById(R.id.progresstext);
		viewHolder.oPhotoCheckbox = (ImageView) rowView.findViewById(R.id.id_checkBoxImage);
		viewHolder.oWaitingText = (TextView) rowView.findViewById(R.id.waitingTextview);
		viewHolder.oLoading = (ProgressBar) rowView.findViewById(R.id.title_progress_bar);
		viewHolder.oCancel.setOnClickListener(onCancelClick);
		viewHolder.oPhotoCheckbox.setOnClickListener(onCheckBoxClick);
		rowView.setTag(viewHolder);

		ViewHolder holder = (ViewHolder) rowView.getTag();
		// The category name also becomes the content description and the tag of both clickable
		// images, which is how the listeners learn which row was tapped.
		String s = names[position];
		rowView.setContentDescription(s);
		Set<String> stringSet = null;
		SharedPreferences settings = context.getSharedPreferences("IDrivePrefFile", 0);
		// On HONEYCOMB and later the running ids come from the saved string set, which is null
		// when nothing was saved; both routines check for null before using it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			stringSet = settings.getStringSet("localBackupAllSet", null);
		} else {
			stringSet = UtilityLocalBackupAll.getBackupSet();
		}
		holder.oCancel.setTag(s);
		holder.oPhotoCheckbox.setTag(s);

		// This check keys on the row position; the routine called below may tick the checkbox
		// again using the category id.
		if (oCheckeditems.containsKey("" + position))
			holder.oCheckBox.setChecked(true);
		else
			holder.oCheckBox.setChecked(false);

		// Each case sets label and icon; the first four hide the photo checkbox and use the ccsc
		// routine, the last five show it and use the pvmao routine. For example, "Music" shows the
		// photo checkbox and its id goes through setWidgetVisibility_pvmao.
		switch (BackupType.valueOf(s)) {
		case Contacts: {
			holder.text.setText(R.string.CONTACT_lISTITEM);
			holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
			setWidgetVisibility_ccsc(holder, stringSet, Utility.getidFor_backupAll_Local(s));
			holder.image.setImageResource(R.drawable.contacticon_ft);
		}
			break;
		case Calendar: {
			holder.text.setText(R.string.CALENDAR_lISTITEM);
			holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
			setWidgetVisibility_ccsc(holder, stringSet, Utility.getidFor_backupAll_Local(s));
			holder.image.setImageResource(R.drawable.calendaricon_ft);
		}
			break;
		case Sms: {
			holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
			holder.text.setText(R.string.SMS_lISTITEM_CAPS);
			setWidgetVisibility_ccsc(holder, stringSet, Utility.getidFor_backupAll_Local(s));
			holder.image.setImageResource(R.drawable.sms_ft);
		}
			break;
		case CallLogs: {
			holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
			holder.text.setText(R.string.CALLLOGS_lISTITEM_TEXT);
			setWidgetVisibility_ccsc(holder, stringSet, Utility.getidFor_backupAll_Local(s));
			holder.image.setImageResource(R.drawable.calllogs_ft);
		}
			break;
		case Photos: {
			holder.text.setText(R.string.PHOTOS_lISTITEM);
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			setWidgetVisibility_pvmao(holder, stringSet, Utility.getidFor_backupAll_Local(s));
			holder.image.setImageResource(R.drawable.photosicon_ft);
		}
			break;
		case Videos: {
			holder.text.setText(R.string.VIDEOS_lISTITEM);
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			setWidgetVisibility_pvmao(holder, stringSet, Utility.getidFor_backupAll_Local(s));
			holder.image.setImageResource(R.drawable.vedioicon_ft);
		}
			break;
		case OtherFiles: {
			holder.text.setText(R.string.OTHERFILES_lISTITEM_TEXT);
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			setWidgetVisibility_pvmao(holder, stringSet, Utility.getidFor_backupAll_Local(s));
			holder.image.setImageResource(R.drawable.sd_ft);
		}
			break;
		case Apps: {
			holder.text.setText(R.string.APPS_lISTITEM);
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			setWidgetVisibility_pvmao(holder, stringSet, Utility.getidFor_backupAll_Local(s));
			holder.image.setImageResource(R.drawable.app_ft);
		}
			break;
		case Music: {
			holder.text.setText(R.string.MUSIC_lISTITEM);
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			setWidgetVisibility_pvmao(holder, stringSet, Utility.getidFor_backupAll_Local(s));
			holder.image.setImageResource(R.drawable.musicset_ft);
		}
			break;
		}

		return rowView;
	}

	/**
	 * Wraps a HashMap of selected keys; clear is the one method that also resets deviceFolderCount
	 * to zero.
	 */
	public class Checkeditems {
		public HashMap<String, String> checkBoxMap = new HashMap<String, String>();

		int deviceFolderCount = 0;

		public boolean containsKey(String key) {
			return checkBoxMap.containsKey(key);
		}

		public String get(String key) {
			return checkBoxMap.get(key);
		}

		public Set<String> keySet() {
			return checkBoxMap.keySet();
		}

		public int size() {
			return checkBoxMap.size();
		}

		public void clear() {
			checkBoxMap.clear();
			deviceFolderCount = 0;
		}

		public void put(String key, String value) {
			checkBoxMap.put(key, value);
		}

		public void remove(String key) {
			checkBoxMap.remove(key);
		}

	}

	/**
	 * Three states by priority: a selected id only gets a ticked checkbox; otherwise an id in the
	 * running set shows the cancel image and either an indeterminate progress bar or a waiting
	 * message, chosen by UtilityLocalBackupAll.getProgress_Type; otherwise the row is idle, with
	 * an unticked visible checkbox and every progress widget hidden.
	 */
	public void setWidgetVisibility_ccsc(ViewHolder holder, Set<String> stringSet, String id) {
		if (oCheckeditems.containsKey(id)) {
			holder.oCheckBox.setChecked(true);
		} else if (stringSet != null && stringSet.contains(id)) {
			holder.oCancel.setVisibility(View.VISIBLE);
			holder.oCheckBox.setVisibility(View.INVISIBLE);
			holder.oProgressText.setVisibility(View.VISIBLE);
			if (UtilityLocalBackupAll.getProgress_Type(id)) {
				holder.oWaitingText.setVisibility(View.INVISIBLE);
				holder.oProgressBar.setVisibility(View.VISIBLE);
				if (!holder.oProgressBar.isIndeterminate())
					holder.oProgressBar.setIndeterminate(true);
			} else {
				holder.oWaitingText.setText(UtilityLocalBackupAll.gettext_Type(id));
				holder.oWaitingText.setVisibility(View.VISIBLE);
			}
		} else {
			holder.oCancel.setVisibility(View.INVISIBLE);
			holder.oCheckBox.setChecked(false);
			holder.oCheckBox.setVisibility(View.VISIBLE);
			holder.oProgressText.setVisibility(View.INVISIBLE);
			holder.oWaitingText.setVisibility(View.INVISIBLE);
			holder.oProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same priority as the ccsc routine, plus the photo checkbox, the count text from
	 * getCount_Type and the loading spinner. A selected id that is also running is removed from
	 * the selection map while the row is drawn, so later draws take the running branch; a selected
	 * id "8" that is not running just shows its checkbox and hides the spinner.
	 */
	public void setWidgetVisibility_pvmao(ViewHolder holder, Set<String> stringSet, String id) {

		if (oCheckeditems.containsKey(id)) {
			holder.oWaitingText.setVisibility(View.VISIBLE);
			holder.oWaitingText.setText(UtilityLocalBackupAll.gettext_Type(id));
			holder.oCheckBox.setChecked(true);

			if (stringSet != null && stringSet.contains(id)) {
				oCheckeditems.remove(id);
				holder.oCancel.setVisibility(View.VISIBLE);
				holder.oCheckBox.setVisibility(View.INVISIBLE);
				holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
				holder.oLoading.setVisibility(View.INVISIBLE);
				if (UtilityLocalBackupAll.getProgress_Type(id)) {
					holder.oWaitingText.setVisibility(View.INVISIBLE);
					holder.oProgressBar.setVisibility(View.VISIBLE);
					if (!holder.oProgressBar.isIndeterminate())
						holder.oProgressBar.setIndeterminate(true);
					holder.oProgressText.setVisibility(View.VISIBLE);
					holder.oProgressText.setText(UtilityLocalBackupAll.getCount_Type(id));
				} else {
					holder.oWaitingText.setText(UtilityLocalBackupAll.gettext_Type(id));
					holder.oWaitingText.setVisibility(View.VISIBLE);
				}
			} else if (id.equals("8")) {
				holder.oCheckBox.setVisibility(View.VISIBLE);
				holder.oLoading.setVisibility(View.INVISIBLE);
			}
		} else if (stringSet != null && stringSet.contains(id)) {
			holder.oCancel.setVisibility(View.VISIBLE);
			holder.oCheckBox.setVisibility(View.INVISIBLE);
			holder.oPhotoCheckbox.setVisibility(View.INVISIBLE);
			if (UtilityLocalBackupAll.getProgress_Type(id)) {
				holder.oWaitingText.setVisibility(View.INVISIBLE);
				holder.oProgressBar.setVisibility(View.VISIBLE);
				if (!holder.oProgressBar.isIndeterminate())
					holder.oProgressBar.setIndeterminate(true);
				holder.oProgressText.setVisibility(View.VISIBLE);
				holder.oProgressText.setText(UtilityLocalBackupAll.getCount_Type(id));
			} else {
				holder.oProgressBar.setVisibility(View.INVISIBLE);
				holder.oWaitingText.setText(UtilityLocalBackupAll.gettext_Type(id));
				holder.oWaitingText.setVisibility(View.VISIBLE);
			}
		} else {
			holder.oPhotoCheckbox.setVisibility(View.VISIBLE);
			holder.oCancel.setVisibility(View.INVISIBLE);

			// For id "8" the checkbox gives way to the loading spinner while the activity's
			// isTaskCalled flag is set; every other idle row shows an unticked checkbox.
			if (id.equals("8") && oLocalBackupallActivtiy.isTaskCalled) {
				holder.oCheckBox.setChecked(false);
				holder.oCheckBox.setVisibility(View.INVISIBLE);
				holder.oLoading.setVisibility(View.VISIBLE);
			} else {
				holder.oCheckBox.setChecked(false);
				holder.oCheckBox.setVisibility(View.VISIBLE);
				holder.oLoading.setVisibility(View.INVISIBLE);
			}

			holder.oProgressText.setVisibility(View.INVISIBLE);
			holder.oProgressBar.setVisibility(View.INVISIBLE);
			// Idle rows here still show the waiting text from gettext_Type, unlike idle rows in
			// the ccsc routine.
			holder.oWaitingText.setText(UtilityLocalBackupAll.gettext_Type(id));
			holder.oWaitingText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds one row's widgets; a new one is made on each getView call, since rows are never
	 * reused.
	 */
	static class ViewHolder {
		public TextView text;
		public TextView oProgressText;
		public TextView oWaitingText;
		public ImageView image;
		public ProgressBar oProgressBar;
		public CheckBox oCheckBox;
		public ImageView oCancel;
		public ImageView oPhotoCheckbox;
		public ProgressBar oLoading;
	}

}
