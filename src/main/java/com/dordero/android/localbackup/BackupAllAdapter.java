/*
 * Binds a list of backup-type names to rows that each have a check box, a status line, progress
 * bars and cancel and check icons. Each row's look comes from three sources: the in-memory
 * selection map, the string set stored under "localBackupAllSet" in preferences, and BackupState's
 * per-type status, path and enabled flag. getView inflates a fresh row on every call, resolves the
 * name to a BackupCategory and hands the row to bindToggleState for four categories or to
 * bindMediaState for the other five. Taps on a row's cancel or check icon go to the hosting
 * LocalBackupallActivtiy, with the row's name as the view tag. bindMediaState can remove an entry
 * from the selection while drawing, so rendering also changes state.
 */
package com.dordero.android.localbackup;

import app.localbackup.BackupState;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

import java.util.HashMap;
import java.util.Set;

import util.AppPrefs;
import util.AppUtils;

@SuppressLint("NewApi")
public class BackupAllAdapter extends ArrayAdapter<String>
{
	/**
	 * The activity rows are inflated from; the listener callbacks reach it only when it is a
	 * LocalBackupallActivtiy.
	 */
	private final Activity context;
	/**
	 * Backup-type names, one per row; each must equal a BackupCategory constant name or getView
	 * throws IllegalArgumentException from valueOf.
	 */
	private final String[] items;
	/**
	 * Public so callers can read and change the selection; keys are row positions (checked in
	 * getView) or type codes (checked in the bind methods), both as strings.
	 */
	public SelectionMap selection;
	/**
	 * bindMediaState reads its isLoading flag when the type with code "8" is neither selected nor
	 * queued.
	 */
	private LocalBackupallActivtiy backupActivity = null;

    /**
     * Handles a cancel-icon tap, where the tag holds the row's backup-type name. It hides the icon
     * before asking the activity to cancel, so the row stops offering cancel at once; when the
     * context is another kind of activity, nothing happens.
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = v.getTag().toString();
            Activity activity = context;
            if (activity instanceof LocalBackupallActivtiy) {
                ((ImageView) v.findViewById(R.id.id_cancel)).setVisibility(View.INVISIBLE);
                ((LocalBackupallActivtiy) activity).cancelBackup(tag);
            }
        }
    };

	/**
	 * Caches a row's child views; getView builds a new holder on every call, so one is never
	 * shared across rows.
	 */
	static class ViewHolder {
		public ImageView icon, cancelIcon, checkIcon;
		public CheckBox checkBox;
		public ProgressBar progress, titleProgress;
		public TextView title, progressText, waitingText;
	}
	
	/**
	 * Thin wrapper over a HashMap keyed by selected entries; the adapter itself only reads and
	 * removes entries. keys() returns the map's live key set, so removing through it also changes
	 * the selection.
	 */
	public class SelectionMap {
		public HashMap<String, String> map = new HashMap<String, String>();
		int resetCount = 0;

		public void clear() {
			map.clear();
			resetCount = 0;
		}
		
		public boolean contains(String key) {
			return map.containsKey(key);
		}

		public String get(String key) {
			return map.get(key);
		}
		
		public Set<String> keys() {
			return map.keySet();
		}
		
		public void put(String key, String value) {
			map.put(key, value);
		}
		
		public void remove(String key) {
			map.remove(key);
			
		}
		
		public int size() {
			return map.size();
		}
	}

	/**
	 * obj is kept apart from context: context drives inflation and the listeners, and obj supplies
	 * isLoading to bindMediaState. The selection starts empty.
	 */
	public BackupAllAdapter(Activity context, String[] items,LocalBackupallActivtiy obj) {
		super(context, R.layout.listitem_backupall,items);
		this.context=context;
		this.items=items;
		this.backupActivity=obj;
		this.selection = new SelectionMap();
	}

	/**
	 * Handles a check-icon tap by passing the row's backup-type name to onCheckIconClicked; it is
	 * public so other code can attach the same listener.
	 */
	public View.OnClickListener checkListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
	        String tag = v.getTag().toString();
	        if (context instanceof LocalBackupallActivtiy) {
	            ((LocalBackupallActivtiy) context).onCheckIconClicked(tag); 
	        }
	    }
	};

    /**
     * Row names must match these constant names exactly; getView's switch picks the title, icon
     * and binding from them.
     */
    public enum BackupCategory {
        Contacts, Calendar, Sms, CallLogs, Photos, Videos, OtherFiles, Apps, Music
    }

	@Override
	public View getView(int position, View view, ViewGroup parent) {
	    // Inflates a new row on every call and ignores the recycled view passed in, so every row
	    // starts from the layout's default visibilities and carries nothing over from an earlier
	    // row.
	    View rowView = context.getLayoutInflater().inflate(R.layout.listitem_localbackupall, null);
	    ViewHolder viewHolder = new ViewHolder();
	    viewHolder.title = (TextView) rowView.findViewById(R.id.listdata);
	    viewHolder.icon = (ImageView) rowView.findViewById(R.id.id_listimage_backupall);
	    viewHolder.progress = (ProgressBar) rowView.findViewById(R.id.Progress_backupall);
	    viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.id_checkBox);
	    viewHolder.cancelIcon = (ImageView) rowView.findViewById(R.id.id_cancel);
	    viewHolder.progressText = (TextView) rowView.findViewById(R.id.progresstext);
	    viewHolder.checkIcon = (ImageView) rowView.findViewById(R.id.id_checkBoxImage);
	    viewHolder.waitingText = (TextView) rowView.findViewById(R.id.waitingTextview);
	    viewHolder.titleProgress = (ProgressBar) rowView.findViewById(R.id.title_progress_bar);

	    // Both listeners are shared by all rows; the tags set below tell them which row was
	    // tapped.
	    viewHolder.cancelIcon.setOnClickListener(cancelListener);
        viewHolder.checkIcon.setOnClickListener(checkListener);

	    rowView.setTag(viewHolder);

	    // Reads back the holder just stored, so holder and viewHolder are the same object.
	    final ViewHolder holder = (ViewHolder) rowView.getTag();
	    final String rowItem = items[position];
	    rowView.setContentDescription(rowItem);
	    // Backup types that are currently queued or running
	    Set<String> backupAllSet = AppPrefs.getPreferences().getStringSet("localBackupAllSet", null);
        // The tags carry the backup-type name, not the position, so the listeners pass that name
        // to the activity.
        holder.cancelIcon.setTag(rowItem);
        holder.checkIcon.setTag(rowItem);

	    // The position-keyed selection sets the box first, and the bind methods may then overwrite
	    // it using the type-code key. For example, row 4 is checked here if "4" is selected, but
	    // both bind methods uncheck it when its type code is neither selected nor queued.
	    if (selection.contains("" + position)) {
	        holder.checkBox.setChecked(true);
	    } else {
	        holder.checkBox.setChecked(false);
	    }
	    // valueOf throws IllegalArgumentException for a name that is not a constant; all nine
	    // constants have a case, so the default branch is never reached for a valid name.
	    switch (BackupCategory.valueOf(rowItem)) {
	    // The first four categories hide the check icon and use the simpler toggle binding.
	    case Contacts:
	        holder.title.setText(R.string.CONTACT_lISTITEM);
	        holder.checkIcon.setVisibility(View.INVISIBLE);
            bindToggleState(holder, backupAllSet, AppUtils.backupTypeToCode(rowItem));
            holder.icon.setImageResource(R.drawable.contacticon_ft);
            break;
        case Calendar:
            holder.title.setText(R.string.CALENDAR_lISTITEM);
            holder.checkIcon.setVisibility(View.INVISIBLE);
            bindToggleState(holder, backupAllSet, AppUtils.backupTypeToCode(rowItem));
            holder.icon.setImageResource(R.drawable.calendaricon_ft);
            break;
        case Sms: 
            holder.checkIcon.setVisibility(View.INVISIBLE);
            holder.title.setText(R.string.SMS_lISTITEM_CAPS);
            bindToggleState(holder, backupAllSet, AppUtils.backupTypeToCode(rowItem));
            holder.icon.setImageResource(R.drawable.sms_ft);
            break;
        case CallLogs: 
            holder.checkIcon.setVisibility(View.INVISIBLE);
            holder.title.setText(R.string.CALLLOGS_lISTITEM_TEXT);
            bindToggleState(holder, backupAllSet, AppUtils.backupTypeToCode(rowItem));
            holder.icon.setImageResource(R.drawable.calllogs_ft);
            break;
        // The remaining five categories show the check icon and use bindMediaState, which also
        // drives the waiting text and the title progress bar.
        case Photos: 
            holder.title.setText(R.string.PHOTOS_lISTITEM);
            holder.checkIcon.setVisibility(View.VISIBLE);
            bindMediaState(holder, backupAllSet, AppUtils.backupTypeToCode(rowItem));
            holder.icon.setImageResource(R.drawable.photosicon_ft);
            break;
        case Videos: 
            holder.title.setText(R.string.VIDEOS_lISTITEM);
            holder.checkIcon.setVisibility(View.VISIBLE);
            bindMediaState(holder, backupAllSet, AppUtils.backupTypeToCode(rowItem));
            holder.icon.setImageResource(R.drawable.vedioicon_ft);
            break;
        case OtherFiles: {
            holder.title.setText(R.string.OTHERFILES_lISTITEM_TEXT);
            holder.checkIcon.setVisibility(View.VISIBLE);
            bindMediaState(holder, backupAllSet, AppUtils.backupTypeToCode(rowItem));
            holder.icon.setImageResource(R.drawable.sd_ft);
            break;
        }
        case Apps: {

            holder.title.setText(R.string.APPS_lISTITEM);
            holder.checkIcon.setVisibility(View.VISIBLE);
            bindMediaState(holder, backupAllSet, AppUtils.backupTypeToCode(rowItem));
            holder.icon.setImageResource(R.drawable.app_ft);
            break;
        }
        case Music: {
            holder.title.setText(R.string.MUSIC_lISTITEM);
            holder.checkIcon.setVisibility(View.VISIBLE);
            bindMediaState(holder, backupAllSet, AppUtils.backupTypeToCode(rowItem));
            holder.icon.setImageResource(R.drawable.musicset_ft);
            break;
        }
        default: {
        }
	    }
	    return rowView;
	}

    /**
     * Draws a media row in one of three states: selected, queued (present in backupAllSet), or
     * neither. Most branches fall through to the last two lines, which show BackupState's status
     * text. The early returns skip those lines when a running path is shown, or when a selected
     * type is not yet queued.
     */
    public void bindMediaState(final ViewHolder holder, Set<String> backupAllSet,
            final String rowItemCode) {
        if (selection.contains(rowItemCode)) {
            holder.waitingText.setVisibility(View.VISIBLE);
            holder.waitingText.setText(BackupState.getStatusForType(rowItemCode));
            holder.checkBox.setChecked(true);
            // The row is selected and also queued, so the selection entry is dropped here and the
            // next redraw of this row takes the queued-but-not-selected branch.
            if (backupAllSet != null && backupAllSet.contains(rowItemCode)) {
                // Already queued, so it no longer counts as selected
                selection.remove(rowItemCode);
                holder.cancelIcon.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.checkIcon.setVisibility(View.INVISIBLE);
                holder.titleProgress.setVisibility(View.INVISIBLE);
                // A running type shows an indeterminate bar and its current path instead of the
                // waiting text; otherwise control falls through to the status text at the end.
                if (BackupState.isEnabledForType(rowItemCode)) {
                    holder.waitingText.setVisibility(View.INVISIBLE);
                    holder.progress.setVisibility(View.VISIBLE);
                    if (!holder.progress.isIndeterminate()) {
                        holder.progress.setIndeterminate(true);
                    }
                    holder.progressText.setVisibility(View.VISIBLE);
                    holder.progressText.setText(BackupState.getPathForType(rowItemCode));
                    return;
                }
            } else {
                // The row is selected but not queued: only code "8" explicitly shows its check box
                // and hides the title progress bar. The status text set above stays, and the
                // return skips the lines at the end.
                if (rowItemCode.equals("8")) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.titleProgress.setVisibility(View.INVISIBLE);
                }
                return;
            }
        } else if (backupAllSet != null && backupAllSet.contains(rowItemCode)) {
            holder.cancelIcon.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.checkIcon.setVisibility(View.INVISIBLE);
            if (BackupState.isEnabledForType(rowItemCode)) {
                holder.waitingText.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                if (!holder.progress.isIndeterminate()) {
                    holder.progress.setIndeterminate(true);
                }
                holder.progressText.setVisibility(View.VISIBLE);
                holder.progressText.setText(BackupState.getPathForType(rowItemCode));
                return;
            } else {
                // The type is queued but not running, so the progress bar is hidden and the status
                // text is shown by the lines at the end.
                holder.progress.setVisibility(View.INVISIBLE);
            }
        } else {
            // The row is neither selected nor queued: the box is unchecked, which overrides any
            // position-based check made in getView.
            holder.checkIcon.setVisibility(View.VISIBLE);
            holder.cancelIcon.setVisibility(View.INVISIBLE);
            // While the activity is loading, type "8" shows a progress bar instead of its check box
            if (rowItemCode.equals("8") && backupActivity.isLoading) {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.titleProgress.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setChecked(false);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.titleProgress.setVisibility(View.INVISIBLE);
            }
            holder.progressText.setVisibility(View.INVISIBLE);
            holder.progress.setVisibility(View.INVISIBLE);
        }
        // Reached by the idle case, the queued-but-not-running case, and the selected-and-queued
        // case when the type is not running.
        holder.waitingText.setText(BackupState.getStatusForType(rowItemCode));
        holder.waitingText.setVisibility(View.VISIBLE);
    }

    /**
     * Simpler binding for the four toggle categories. A selected type only gets its box checked
     * and keeps the layout's other visibilities. A queued type shows cancel, plus either an
     * indeterminate bar when BackupState reports it enabled or its status text. Any other type is
     * reset to an unchecked, visible box with everything else hidden. Unlike bindMediaState, it
     * never changes the selection.
     */
    public void bindToggleState(final ViewHolder holder, Set<String> backupAllSet,
            final String rowItemCode) {
        if (selection.contains(rowItemCode)) {
            holder.checkBox.setChecked(true);
        } else if (backupAllSet != null && backupAllSet.contains(rowItemCode)) {
            holder.cancelIcon.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            // progressText is made visible but is given no text here.
            holder.progressText.setVisibility(View.VISIBLE);
            if (BackupState.isEnabledForType(rowItemCode)) {
                holder.waitingText.setVisibility(View.INVISIBLE);
                holder.progress.setVisibility(View.VISIBLE);
                if (!holder.progress.isIndeterminate()) {
                    holder.progress.setIndeterminate(true);
                }
            } else {
                holder.waitingText.setText(BackupState.getStatusForType(rowItemCode));
                holder.waitingText.setVisibility(View.VISIBLE);
            }
        } else {
            holder.cancelIcon.setVisibility(View.INVISIBLE);
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.progressText.setVisibility(View.INVISIBLE);
            holder.waitingText.setVisibility(View.INVISIBLE);
            holder.progress.setVisibility(View.INVISIBLE);
        }
    }
}
