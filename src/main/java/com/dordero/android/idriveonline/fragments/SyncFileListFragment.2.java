package com.dordero.android.idriveonline.fragments;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.adapters.SyncFileListAdapter;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.twitter.TweetTask;
import com.dordero.android.idriveonline.twitter.TwitterAuthenticateTask;
import com.dordero.android.idriveonline.twitter.TwitterWebviewFragment;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Constants;
import com.dordero.android.idriveonline.util.CopyInterface;
import com.dordero.android.idriveonline.util.DownloadProcessInterface;
import com.dordero.android.idriveonline.util.ExportDialogFragment;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.MoveInterface;
import com.dordero.android.idriveonline.util.MultipleDeleteInterFace;
import com.dordero.android.idriveonline.util.RenameInterface;
import com.dordero.android.idriveonline.util.ShareSettingInterface;
import com.dordero.android.idriveonline.util.ShareTask;
import com.dordero.android.idriveonline.util.Utility;
import java.util.HashMap;

/**
 * Lists sync files in a RecyclerView with pull-to-refresh and a multi-select action mode.
 * Broadcast receivers keep the download-progress bar and the offline state of rows current.
 */
public class SyncFileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace, CopyInterface, RenameInterface,
		CommonShareInterface, ExportDialogFragment.ExportInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface,
		TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface,
		PagerFragmentNew.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface,
		PagerFragmentOtherFiles.UpdateListAdapterInterface {

	private ActionBar actionBar;

	private View oView = null;
	public RecyclerView listView = null;
	public SyncFileListAdapter myListAdapter = null;
	public String strSelectedDriveName = "";
	public ActionMode oActionMode = null;
	public SwipeRefreshLayout swipeView;
	private boolean isMove = false;
	public boolean isphonefolder_selected = false;
	private boolean ismyphonefolder_selected = false;
	private TextView restoringCountText;
	private boolean is_only_files_selected = true;
	private LinearLayout restore_bottom_layout = null;
	public LinearLayout restoring_bottom_layout = null;
	private Button but_select_all = null;
	Context context;
	public boolean isPhoneFolder = false;
	LinearLayoutManager mLayoutManager = null;
	private String pasteFrom = "";


	/**
	 * This callback drives multi-select on the list: share, delete, rename, copy, cut/paste and
	 * offline. Menu choice depends on encryption type, phone-device items and paste mode.
	 */
	public ActionMode.Callback fileListingActionModeCallback = new ActionMode.Callback() {

		String strEncStatus = "";

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Pull-to-refresh is off while items are selected, so a refresh cannot reload the list
			// under the selection. onDestroyActionMode turns it back on.
			swipeView.setEnabled(false);
			// A "configtype" of "private" (compared without case) selects the private-encryption
			// menu variants here and in onPrepareActionMode.
			strEncStatus = (getActivity().getSharedPreferences(
					"IDrivePrefFile", 0))
					.getString("configtype", "");
			mode.setTitle(R.string.MESG_SELECT_ITEM);
			MenuInflater menuInflater = getActivity().getMenuInflater();
			if (strEncStatus.equalsIgnoreCase("private")) {
				menuInflater.inflate(R.menu.filelist_edit_actionmode_private_enc,
						menu);
			} else {
				menuInflater.inflate(R.menu.filelist_edit_actionmode, menu);
			}
			// A fresh map is made for each action mode and cleared in onDestroyActionMode.
			offline_menu_item = new HashMap<String, String>();
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// onPrepareActionMode runs again on every invalidate, so the menu is cleared first.
			// Without this, the new inflate would add a second copy of every item on top of the
			// menu from onCreateActionMode.
			menu.clear();
			// When isphonedeviceitemPresent() returns 1, only the share/delete style menus are
			// offered; paste mode and the full edit menu are not.
			if (isphonedeviceitemPresent() == 1) {
				if (!strEncStatus.equalsIgnoreCase("private")) {
					if (ismyphonefolder_selected) {
						getActivity().getMenuInflater().inflate(
								R.menu.share_only_actionmode, menu);
					} else {
						getActivity().getMenuInflater().inflate(
								R.menu.share_delete_actionmode, menu);

					}
				} else {
					if (ismyphonefolder_selected) {
						getActivity().getMenuInflater().inflate(
								R.menu.enc_shortcut_actionmode, menu);
					} else {
						getActivity().getMenuInflater().inflate(
								R.menu.only_delete_actionmode, menu);
					}

				}
			} else {
				if (!isMove) {
					mode.setTitle(getResources().getString(
							R.string.MESG_SELECT_ITEM));
					if (strEncStatus.equalsIgnoreCase("private")) {

						// When the selection is not files only, the no_offline menu variant is
						// used.
						if (is_only_files_selected) {
							getActivity().getMenuInflater()
									.inflate(
											R.menu.filelist_edit_actionmode_private_enc,
											menu);
						} else {
							getActivity()
									.getMenuInflater()
									.inflate(
											R.menu.filelist_edit_actionmode_no_offline_private_enc,
											menu);
						}

					} else {
						if (is_only_files_selected) {
							getActivity().getMenuInflater().inflate(
									R.menu.filelist_edit_actionmode, menu);
						} else {
							getActivity()
									.getMenuInflater()
									.inflate(
											R.menu.filelist_edit_no_offline_actionmode,
											menu);
						}

					}
				} else {
					// In paste mode the list leaves edit mode so the user can browse to the target
					// folder. The paste menu then stays open across that navigation.
					mode.setTitle(R.string.SUCCESS_MOVE_SELECTED);
					getActivity().getMenuInflater().inflate(
							R.menu.paste_actionmode, menu);
					myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
					myListAdapter.notifyDataSetChanged();
					but_select_all.setText(R.string.restore_select_all);
					restore_bottom_layout.setVisibility(View.GONE);
				}

			}

			// The title shows the selection size, for example "3 selected" when three entries are
			// checked.
			if (myListAdapter.checkBoxMap.size() == 0) {
				mode.setTitle(R.string.MESG_SELECT_ITEM);
			} else {
				mode.setTitle(myListAdapter.checkBoxMap.size() + " "
						+ getResources().getString(R.string.selected));
			}

			return true;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {

				case R.id.id_share:

					if (Utility.isOnline(getActivity().getApplicationContext())) {
						sendDataForShare(mode);
					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						// With no connection, every network action shows the error and closes the
						// action mode.
						mode.finish();

					}

					return true;

				case R.id.id_delete:

					if (Utility.isOnline(getActivity().getApplicationContext())) {

						if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() > 0) {
							// Delete asks for confirmation through dialog 0. With an empty
							// selection the mode stays open and only a toast is shown.
							showDialog(0);
							mode.finish();
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_FILE_FOLDER_SELECTED_FOR_DELETE,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						mode.finish();
					}

					return true;

				case R.id.id_rename:

					if (Utility.isOnline(getActivity().getApplicationContext())) {

						// Rename needs exactly one selected entry. More than one, or none, only
						// shows a toast and keeps the mode open.
						if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() == 1) {
							rename();
							mode.finish();
						} else if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() > 1) {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_MORE_FILES__SELECTED_RENAME,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_FILES_NOT_SELECTED_RENAME,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						mode.finish();
					}

					return true;

				case R.id.id_copy:

					if (Utility.isOnline(getActivity().getApplicationContext())) {

						if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() > 0) {
							actionBar.setTitle(R.string.copy_to);
							pasteFrom = "copy";
							isMove = true;
							// Finishing the mode runs onDestroyActionMode, which resets the
							// selection state. pasteFrom is not touched there, so it still decides
							// between move_paste and copy_paste when paste is chosen later.
							if (mode != null)
								mode.finish();
							multipleMove();
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_FILES_NOT_SELECTED_COPY,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						mode.finish();
					}

					return true;

				case R.id.id_cut:

					if (Utility.isOnline(getActivity().getApplicationContext())) {

						if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() > 0) {
							actionBar.setTitle(R.string.move_to);
							pasteFrom = "move";
							isMove = true;
							if (mode != null)
								mode.finish();
							multipleMove();

						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_NO_FILE_FOLDER_SELECTED_FOR_MOVE,
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						mode.finish();
					}

					return true;

				case R.id.id_paste:

					// When a phone folder is open, pasting into the "photos", "other files",
					// "videos", "music" or "apps" folders (compared without case) is refused. In
					// that case isMove and the mode are left as they are.
					if (isPhoneFolder
							&& (strSelectedDriveName
							.equalsIgnoreCase("photos")
							|| strSelectedDriveName
							.equalsIgnoreCase("other files")
							|| strSelectedDriveName
							.equalsIgnoreCase("videos")
							|| strSelectedDriveName
							.equalsIgnoreCase("music") || strSelectedDriveName
							.equalsIgnoreCase("apps"))) {
						Toast.makeText(
								getActivity().getApplicationContext(),
								R.string.ERROR_PASTE_DEVICE_FOLDER,
								Toast.LENGTH_SHORT).show();
					} else {
						// Any value other than "move", including the initial empty string, pastes
						// as a copy.
						if (pasteFrom.equalsIgnoreCase("move")) {
							move_paste();
						} else {
							copy_paste();
						}
						isMove = false;
						mode.finish();
					}

					return true;

				// This repeats the reset in onDestroyActionMode, and mode.finish() below runs that
				// reset a second time. Any change to the reset must go into both places.
				case R.id.id_cancel_paste:
					but_select_all.setText(R.string.restore_select_all);
					restore_bottom_layout.setVisibility(View.GONE);
					isMove = false;
					isphonefolder_selected = false;
					oView.setSelected(false);
					oActionMode = null;
					myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
					myListAdapter.notifyDataSetChanged();
					is_only_files_selected = true;
					offline_menu_item.clear();
					// Pull-to-refresh is turned back on only when the list sits at its very top.
					// That means the first visible position is 0 and the first child's top is at
					// 0, or there is no child at all because the list is empty.
					boolean enable = false;
					if (mLayoutManager.findFirstVisibleItemPosition() == 0
							&& (listView.getChildAt(0) == null || listView
							.getChildAt(0).getTop() == 0)) {
						enable = true;
					}

					swipeView.setEnabled(enable);
					mode.finish();
					return true;

				case R.id.id_offline:
					if (Utility.isOnline(getActivity().getApplicationContext())) {
						if (myListAdapter.checkBoxMap != null
								&& myListAdapter.checkBoxMap.size() > 0) {
							mode.finish();
							// The blocking dialog 39 is shown only for selections over 100 items,
							// for example 101. removeDialog(39) still runs afterwards in every
							// case.
							if (myListAdapter.checkBoxMap != null && myListAdapter.checkBoxMap.size() > 100) {
								showDialog(39);
							}
							// addToOffline runs off the UI thread. The result goes back through
							// runOnUiThread only while the fragment is attached; once detached, no
							// refresh or toast happens.
							Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									addToOffline();
									if (getActivity() != null) {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												removeDialog(39);
												myListAdapter
														.notifyDataSetChanged();
												Toast.makeText(
														getActivity().getApplicationContext(),
														R.string.FILES_ADDED_TO_OFFLINE,
														Toast.LENGTH_SHORT).show();
											}
										});


									}

								}
							});
							thread.start();
						} else {
							Toast.makeText(
									getActivity().getApplicationContext(),
									R.string.ERROR_FILES_NOT_SELECTED_OFFLINE,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								Utility.getNoInternetErrorMessage(context),
								Toast.LENGTH_SHORT).show();
						mode.finish();
					}
					return true;

				default:
					break;
			}
			return false;
		}

		public void onDestroyActionMode(ActionMode mode) {
			but_select_all.setText(R.string.restore_select_all);
			restore_bottom_layout.setVisibility(View.GONE);
			isMove = false;
			isphonefolder_selected = false;
			oView.setSelected(false);
			oActionMode = null;
			myListAdapter.setMode(Constants.NON_EDIT_MODE, "");
			myListAdapter.notifyDataSetChanged();
			is_only_files_selected = true;
			offline_menu_item.clear();
			boolean enable = false;
			if (mLayoutManager.findFirstVisibleItemPosition() == 0			   && (listView.getChildAt(0) == null || listView
					.getChildAt(0).getTop() == 0)) {
				enable = true;
			}

			swipeView.setEnabled(enable);
		}
	};


	HashMap<String, String> offline_menu_item;
	private boolean loadingStarted = false;

	// Shows the share settings dialog and starts the share task.
	Handler shareHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			showDialog(11);
			int shareDelay = ShareTask.DELAY;
			shareTask = new ShareTask(
					getActivity(),
					SyncFileListFragment.this,
					false);

			// From API 14 on, the task is started on the thread-pool executor instead of through
			// plain execute.
			if (Build.VERSION.SDK_INT >= 14) {

				shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[]{"", ""});
			} else {
				shareTask.execute(new String[]{"", ""});
			}

		}
	};
	ShareTask shareTask;
	String strComponentSelectedName = "";
	String strSingleFolderPath = "";


	/**
	 * Updates the restore progress bar from the download counts kept in preferences.
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (Utility.getTotalFilesCountForDownloadFromPref(context) > 0) {
					restoring_bottom_layout.setVisibility(View.VISIBLE);
					int totalfiles = Utility
							.getTotalFilesCountForDownloadFromPref(context);
					int downloadedFiles = Utility
							.getDownloadedFilesCountFromPref(context);
					// A count of 0 is shown as 1, so the first file reads as "1 of N" rather than
					// "0 of N". For example, 0 downloaded of 5 total shows 1 and 5.
					downloadedFiles = downloadedFiles == 0 ? 1 : downloadedFiles;

					if (totalfiles == 0) {
						restoringCountText.setText((getResources()
								.getString(R.string.MESG_RESTORING)));
					} else {
						restoringCountText.setText((getResources()
								.getString(R.string.restoring_file)
								+ (downloadedFiles)
								+ getResources().getString(R.string.of)
								+ (totalfiles)
								+ getResources().getString(R.string.dots)));
					}
				} else {
					restoring_bottom_layout.setVisibility(View.GONE);
					// With no download pending, the bar is hidden and both stored counts are reset
					// to 0.
					Utility.updateFilesDownloadCountInPref(context, 0, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	private BroadcastReceiver offlineprogressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rows are redrawn so offline state changes show up.
			myListAdapter.notifyDataSetChanged();

		}
	};


	BroadcastReceiver updateFileAdapterReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			myListAdapter.notifyDataSetChanged();

		}
	};
}
