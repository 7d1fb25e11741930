package com.dordero.android.idriveonline.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.adapters.SyncFileListAdapter;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionUtils;

/**
 * Fragment that lists sync files and, for the phone-folder categories, checks runtime permissions
 * before passing a click or long click on.
 */
public class SyncFileListFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>,
		MultipleDeleteInterFace, CopyInterface, RenameInterface,
		CommonShareInterface, ExportDialogFragment.ExportInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface,
		PagerFragmentNew.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface,
		PagerFragmentOtherFiles.UpdateListAdapterInterface {

	Context context;
	CheckBox checkBox;

	public SyncFileListAdapter myListAdapter = null;

	private FileInfoDB fileDb = null;
	public String strSelectedDrivePath = "";

	public ActionMode oActionMode = null;
	private LinearLayout restore_bottom_layout = null;

	private Button but_select_all = null;

	public boolean isRootPhoneFolder = false;

	/**
	 * Request code for every permission request made here. Click and long click share it, so the
	 * result handler must use list_item_click and list_item_long_click to tell them apart.
	 */
	public int fileFragment = 101;

	/**
	 * Read from the "isNeverAskAgain" preference on each click; the field's current value is the
	 * default when the key is absent.
	 */
	private boolean showRationale = true;
	private boolean list_item_click = false;
	private boolean list_item_long_click = false;
	String filename = "";
	String filetype = "";
	String lmd = "";
	String fileThumb = "";
	String fileVersion = "";

	private boolean isFromEditMenu = false;

    Activity act = null;

	/**
	 * Handles a tap on a list item. status must not be null, because equalsIgnoreCase is called on
	 * it. Items in the "new" or "started" state (any case) are ignored before any field is
	 * changed.
	 */
	public void onListitemClicking(String filename, String filetype,
			String lmd, String fileThumb, String fileVersion, CheckBox checkBox , String status) {

        if(status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started")){
            return; //do not allow clicking
        }

		// The item details are kept in fields because, when permissions are missing,
		// callItemListClicking is not called here. The stored values are all that is left to
		// finish the click once the permission result arrives.
		this.filename = filename;
		this.filetype = filetype;
		this.lmd = lmd;
		this.fileThumb = fileThumb;
		this.fileVersion = fileVersion;
		this.checkBox = checkBox;
		list_item_click = true;

		// The preference file name is used exactly as written; it must match the name used
		// wherever "isNeverAskAgain" is stored.
		SharedPreferences pref = context.getSharedPreferences(
				"IDrivePremissionFile", Context.MODE_PRIVATE);
		showRationale = pref.getBoolean("isNeverAskAgain",
				showRationale);
		String[] perms;
		List<String> permsList = new ArrayList<>();

		// Recreated on every click, and the phone-folder test is redone against
		// strSelectedDrivePath, so a path change between clicks is picked up.
		fileDb = new FileInfoDB(getActivity().getApplicationContext());
		isRootPhoneFolder = fileDb.isPhoneFolder(strSelectedDrivePath);
		// Contacts, Calendar, SMS and Call logs are matched against string resources. The five
		// media folders further down are matched against fixed English literals, compared
		// case-sensitively.
		if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CONTACT_lISTITEM))) {
			// Each phone-folder category adds its own data permissions plus both external-storage
			// permissions, and adds only the ones not yet granted.
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CONTACTS) &&
					!permsList.contains(Manifest.permission.WRITE_CONTACTS)) {
                permsList.add(Manifest.permission.WRITE_CONTACTS);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CONTACTS) &&
					!permsList.contains(Manifest.permission.READ_CONTACTS)) {
                permsList.add(Manifest.permission.READ_CONTACTS);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			// If everything is already granted, the click goes straight through. Otherwise only
			// the request is made, and nothing further happens in this call.
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					// The request goes through the host activity, so the result is delivered to
					// the activity's onRequestPermissionsResult with code fileFragment, not to
					// this fragment's callback.
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callItemListClicking(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CALENDAR_lISTITEM))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CALENDAR) &&
					!permsList.contains(Manifest.permission.WRITE_CALENDAR)) {
                permsList.add(Manifest.permission.WRITE_CALENDAR);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CALENDAR) &&
					!permsList.contains(Manifest.permission.READ_CALENDAR)) {
                permsList.add(Manifest.permission.READ_CALENDAR);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callItemListClicking(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.SMS_lISTITEM_CAPS))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_SMS) &&
					!permsList.contains(Manifest.permission.READ_SMS)) {
                permsList.add(Manifest.permission.READ_SMS);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }
				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callItemListClicking(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CALLLOGS_lISTITEM_TEXT))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CALL_LOG) &&
					!permsList.contains(Manifest.permission.WRITE_CALL_LOG)) {
                permsList.add(Manifest.permission.WRITE_CALL_LOG);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CALL_LOG) &&
					!permsList.contains(Manifest.permission.READ_CALL_LOG)) {
                permsList.add(Manifest.permission.READ_CALL_LOG);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callItemListClicking(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& (filename.equals("Apps") || filename.equals("Photos")
						|| filename.equals("Videos") || filename.equals("Music") ||
						filename.equals("Other Files"))){
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callItemListClicking(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}
			
		} else {
			// Items outside the phone-folder categories need no permissions. The click flag is
			// cleared so a later permission result is not taken as belonging to this tap.
			list_item_click = false;
			callItemListClicking(filename, filetype, lmd, fileThumb,
					fileVersion, checkBox);
		}
	}

	/**
	 * Handles a long press and follows the same permission flow as onListitemClicking, but ends in
	 * callOnLongItemClick and sets list_item_long_click instead.
	 */
	public void onListitemLongClicking(String filename, String filetype,
			String lmd, String fileThumb, String fileVersion, CheckBox checkBox , String status) {

        // This check must stay before the next one. When edit mode was entered from the menu, a
        // long press on a "new" or "started" item is simply ignored. Without this check, the next
        // block would drop the adapter out of edit mode.
        if(isFromEditMenu && (status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started"))){
            return; //do not allow long clicking
        }

        // Outside menu-started edit mode, a long press on a pending item forces the adapter back
        // to non-edit mode and redraws the list before returning.
        if(status.equalsIgnoreCase("new") || status.equalsIgnoreCase("started")){
            myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
            myListAdapter.notifyDataSetChanged();
            return; //do not allow long clicking
        }

		// Stored for the same reason as in onListitemClicking: the long click may only finish
		// after the permission result.
		this.filename = filename;
		this.filetype = filetype;
		this.lmd = lmd;
		this.fileThumb = fileThumb;
		this.fileVersion = fileVersion;
		this.checkBox = checkBox;
		list_item_long_click = true;

		String[] perms;
		List<String> permsList = new ArrayList<>();

		SharedPreferences pref = context.getSharedPreferences(
				"IDrivePremissionFile", Context.MODE_PRIVATE);
		showRationale = pref.getBoolean("isNeverAskAgain",
				showRationale);

		fileDb = new FileInfoDB(getActivity().getApplicationContext());
		isRootPhoneFolder = fileDb.isPhoneFolder(strSelectedDrivePath);

		if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CONTACT_lISTITEM))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CONTACTS) &&
					!permsList.contains(Manifest.permission.WRITE_CONTACTS)) {
                permsList.add(Manifest.permission.WRITE_CONTACTS);
			}

			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CONTACTS) &&
					!permsList.contains(Manifest.permission.READ_CONTACTS)) {
                permsList.add(Manifest.permission.READ_CONTACTS);
			}

			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callOnLongItemClick(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CALENDAR_lISTITEM))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CALENDAR) &&
					!permsList.contains(Manifest.permission.WRITE_CALENDAR)) {
                permsList.add(Manifest.permission.WRITE_CALENDAR);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CALENDAR) &&
					!permsList.contains(Manifest.permission.READ_CALENDAR)) {
                permsList.add(Manifest.permission.READ_CALENDAR);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callOnLongItemClick(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.SMS_lISTITEM_CAPS))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_SMS) &&
					!permsList.contains(Manifest.permission.READ_SMS)) {
				permsList.add(Manifest.permission.READ_SMS);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callOnLongItemClick(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		} else if (isRootPhoneFolder
				&& filename.equals(this.getResources().getString(
						R.string.CALLLOGS_lISTITEM_TEXT))) {
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_CALL_LOG) &&
					!permsList.contains(Manifest.permission.WRITE_CALL_LOG)) {
                permsList.add(Manifest.permission.WRITE_CALL_LOG);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_CALL_LOG) &&
					!permsList.contains(Manifest.permission.READ_CALL_LOG)) {
                permsList.add(Manifest.permission.READ_CALL_LOG);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callOnLongItemClick(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}

		}else if (isRootPhoneFolder
				&& (filename.equals("Apps") || filename.equals("Photos")
				|| filename.equals("Videos") || filename.equals("Music") ||
				filename.equals("Other Files"))){
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (!PermissionUtils.hasSelfPermissions(this.act, Manifest.permission.READ_EXTERNAL_STORAGE) &&
					!permsList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (permsList.size() > 0) {
				perms = new String[permsList.size()];
				for (int i = 0; i < permsList.size(); i++) {
					perms[i] = permsList.get(i);
			    }

				if (PermissionUtils.shouldShowRequestPermissionRationale(this.act, perms)) {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				} else {
					ActivityCompat.requestPermissions(this.act, perms, fileFragment);
				}
			} else {
				callOnLongItemClick(filename, filetype, lmd, fileThumb,
						fileVersion, checkBox);
			}
			
		} else {
			// As in the click path, clearing the flag marks that no permission request is pending
			// for this long press.
			list_item_long_click = false;
			callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,
					checkBox);
		}
	}

	/**
	 * Switches the list into multi-select edit mode. isEditType is recorded so that later long
	 * presses on pending items are ignored rather than leaving edit mode.
	 */
	public void getEditMode(boolean isEditType) {
		isFromEditMenu = isEditType;
		but_select_all.setText(R.string.restore_select_all);
		restore_bottom_layout.setVisibility(View.VISIBLE);
		myListAdapter.setMode(Constants.EDIT_MODE, "");
		// Clearing checkBoxMap before notifyDataSetChanged makes every row redraw unchecked, so no
		// selection carries over from an earlier edit session.
		myListAdapter.checkBoxMap.clear();
		myListAdapter.notifyDataSetChanged();
		// The ActionMode returned here is kept in oActionMode so it can be finished later.
		oActionMode = getActivity().startActionMode(fileListingActionModeCallback);
	}

	/**
	 * Dismisses a dialog that was shown under the tag iID + "_dialog"; for example, iID 5 looks up
	 * "5_dialog". If no such fragment exists, nothing happens.
	 */
	public void removeDialog(int iID) {

		// Any exception from the lookup or the dismiss is swallowed. A call made while the
		// fragment is detached, when the fragment manager can be null, therefore ends without
		// effect.
		try {
			DialogFragment dialogFrag = (DialogFragment) getFragmentManager()
					.findFragmentByTag(iID + "_dialog");
			if (dialogFrag != null) {
				dialogFrag.dismiss();
			}
		} catch (Exception e) {

		}
	}
}
