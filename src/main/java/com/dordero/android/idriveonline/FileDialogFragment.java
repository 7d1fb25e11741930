/*
 * Builds one of many dialogs inside a single retained dialog fragment, chosen in onCreateDialog by
 * the integer dialogType given to a constructor: indeterminate progress spinners, yes/no
 * confirmations, item pickers, and rename or password entry layouts. Button and item callbacks
 * send the user's choice back to whichever object the caller supplied. targetFragment is tested
 * with instanceof against several list and thumbnail fragments, while shareListener,
 * fileActionListener, the framework target fragment and the attaching activity serve other dialog
 * types. Several types also read strings from the arguments Bundle, so callers must set arguments
 * with the expected keys before the dialog is created. onDestroy clears targetFragment and
 * dismisses, and for types 0 and 37 on non-tablet layouts it hands screen orientation back to the
 * sensor.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.activities.SyncFileListActivity;
import com.dordero.android.idriveonline.offline.OfflineListFragment;
import com.dordero.android.idriveonline.sharelist.ShareFileListFragment;
import com.dordero.android.idriveonline.sharelist.ShareListFragment;
import com.dordero.android.idriveonline.sharelist.SharedLinksFragment;
import com.dordero.android.idriveonline.sms.SmsRestoreFragment;
import com.dordero.android.idriveonline.upload.UploadInProgressFragment;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.fragments.ThumbnailContentProviderFragment;
import com.dordero.android.idriveonline.util.SelectionDescription;

import app.filebrowser.BackupListFragment;
import app.filebrowser.ListFragment;
import app.filebrowser.SyncFileListFragment;
import app.filebrowser.ThumbnailFragment;
import app.util.SelectionInfo;
import listeners.DeleteListener;
import listeners.FileActionListener;
import listeners.ListFragmentsCommoninterface;
import listeners.NicknameListener;
import listeners.ShareListener;
import app.util.AppLogger;
import utils.AppPrefs;
import utils.AppUtils;

public class FileDialogFragment extends BaseDialogFragment{
	/**
	 * Reassigned by every progress-spinner case just before it is returned, so it refers to the
	 * spinner built for this instance's dialogType.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Kept as a field because the onShow listeners read it later to reach the buttons, which only
	 * exist once the dialog is shown.
	 */
	private AlertDialog dialog = null;
	@SuppressWarnings("unused")
	String pendingText = "";
	/**
	 * Set in onAttach and read by the logout thread and by cases 23, 45 and 46, which route the
	 * result to the hosting activity rather than to a fragment.
	 */
	Activity activity = null;// activity attaching this dialog fragment.
	/**
	 * Set only by the two-argument constructor; callbacks test its class to pick an action, and
	 * onDestroy sets it to null so later clicks match no branch.
	 */
	public Fragment targetFragment;
	/**
	 * Receives the four share actions from case 10.
	 */
	ShareListener shareListener;
	/**
	 * Defaults to 50, which no case handles, so an instance built with the no-argument constructor
	 * gets the base class dialog.
	 */
	private int dialogType = 50;
	/**
	 * Used as the builder context and resource source by the item-list cases 10, 20/30, 35, 36, 38
	 * and 43. Only the listener constructors set it, so those cases need one of them.
	 */
	private Context context;
	/**
	 * Receives the internal or external memory choice from cases 20 and 30.
	 */
	ListFragmentsCommoninterface restorePathListener;
	/**
	 * Receives nickname, delete, share and reset-id actions from cases 35, 36, 38 and 43.
	 */
	FileActionListener fileActionListener;

	/**
	 * With no arguments dialogType stays 50, so onCreateDialog falls through to the base class
	 * dialog.
	 */
	public FileDialogFragment() {
	}

	/**
	 * Leaves targetFragment and context null. This suits the progress spinners and the cases that
	 * route through the activity, such as 23, 45 and 46.
	 */
	public FileDialogFragment(int dialogType) {
		this.dialogType = dialogType;
	}

	/**
	 * For the confirmation and rename cases that dispatch on the concrete class of the given
	 * fragment.
	 */
	public FileDialogFragment(Fragment frag, int dialogType) {
		this.targetFragment = frag;
		this.dialogType = dialogType;
	}

	/**
	 * Used by case 10, whose list items call the ShareListener methods.
	 */
	public FileDialogFragment(ShareListener frag, Context con, int dialogType) {// share
																				// dialog
		this.shareListener = frag;
		this.dialogType = dialogType;
		this.context = con;
	}

	/**
	 * Used by the picker cases 35, 36, 38 and 43, which call FileActionListener methods with
	 * values read from the arguments.
	 */
	public FileDialogFragment(FileActionListener frag, Context con,
			int dialogType) {
		this.fileActionListener = frag;
		this.dialogType = dialogType;
		this.context = con;
	}

	/**
	 * Stores the activity for later callbacks. The context is replaced by the attaching activity
	 * only when a constructor already supplied one; if none was given, context stays null.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		if (this.context != null) {
			this.context = activity;
		}
	}

	/**
	 * Runs the log entry and the full data wipe on a new background thread so the click handler
	 * returns at once. Both calls take the application context from activity at the moment the
	 * thread runs.
	 */
	private void logOutFromApp3() {
		Runnable logout = new Runnable() {
			@Override
			public void run() {
				AppLogger.appendLog(activity.getApplicationContext(),
						"Utility.deleteAlldata() called from MyDialogfileFragment - > logOutFromApp() :: ");
				AppUtils.deleteAllData(activity.getApplicationContext());
			}
		};
		// Nothing reports back when the thread ends; no UI is updated here.
		new Thread(logout).start();
	}

	/**
	 * Each case builds, configures and returns its own dialog, so exactly one dialog kind exists
	 * per instance. Types that no case matches reach the base class call at the end. Most builders
	 * use requireActivity(), but the item-list cases use the context field instead.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		switch (dialogType) {
		// Delete confirmation. The positive action and the message both depend on the concrete
		// class of targetFragment.
		case 0:
			// delete confirmation
			SharedPreferences pref = AppPrefs.getPreferences();
			@SuppressWarnings("unused")
			boolean isSocialNetwork = pref.getBoolean("socialNetwork", false),
					sso = pref.getBoolean("isssosignin", false);

			AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(
					requireActivity());

			// Only the first matching class in this chain acts. For example, a BackupListFragment
			// gets deleteSelectedItems and skips the ListFragment branch below it.
			DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (targetFragment instanceof FileListFragment) {
						((FileListFragment) targetFragment).startCopySelection();
					} else if (targetFragment instanceof SyncFileListFragment) {
						((SyncFileListFragment) targetFragment).startCopyTask();
					} else if (targetFragment instanceof BackupListFragment) {
						((BackupListFragment) targetFragment).deleteSelectedItems();
					} else if (targetFragment instanceof ListFragment) {
						((ListFragment) targetFragment).deleteSelectedItems();
					} else if (targetFragment instanceof ThumbnailContentProviderFragment) {
						((ThumbnailContentProviderFragment) targetFragment).multipleDelete();
					} else if (targetFragment instanceof ThumbnailFragment) {
						((ThumbnailFragment) targetFragment).deleteSelected();
					}
				}
			};
			// Dismisses explicitly; the dialog closes and nothing else happens.
			DialogInterface.OnClickListener cnf = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			// For file lists and thumbnail views the message follows the selection. isMultiple
			// true gives the COMMON text, false gives the SINGLE text. Backup and plain lists
			// always get SINGLE, and any other target, null included, gets COMMON.
			if (targetFragment instanceof FileListFragment || targetFragment instanceof ThumbnailContentProviderFragment || targetFragment instanceof ThumbnailFragment) {
				// Starts as true so the COMMON wording is used unless a branch below reports a
				// single selection.
				boolean common = true;
				if (targetFragment instanceof FileListFragment) {
					SelectionInfo list = ((FileListFragment) targetFragment).getSelectionInfo();
					common = list.isMultiple;
				} else if (targetFragment instanceof SyncFileListFragment) {
					SelectionInfo list = ((SyncFileListFragment) targetFragment).getSelectionInfo();
					common = list.isMultiple;
				} else if (targetFragment instanceof ThumbnailContentProviderFragment) {
					SelectionDescription list = ((ThumbnailContentProviderFragment) targetFragment).describeSelection();
					common = list.isMultiple;
				} else if (targetFragment instanceof ThumbnailFragment) {
					SelectionInfo list = ((ThumbnailFragment) targetFragment).buildShareInfo();
					common = list.isMultiple;
				}
				// Example: a thumbnail selection whose buildShareInfo() reports isMultiple false
				// gets CONFIRM_MESSAGE_DELETE_ITEM_SINGLE.
				logoutBuilder.setMessage(common? R.string.CONFIRM_MESSAGE_DELETE_ITEM_COMMON : R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE);
			} else if (targetFragment instanceof BackupListFragment || targetFragment instanceof ListFragment) {
				logoutBuilder.setMessage(R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE);
			} else {
				logoutBuilder.setMessage(R.string.CONFIRM_MESSAGE_DELETE_ITEM_COMMON);
			}
			logoutBuilder.setPositiveButton(R.string.delete, ok);
			logoutBuilder.setNegativeButton(R.string.cancel, cnf);
			dialog = logoutBuilder.create();
			(dialog).setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
							.setAllCaps(false);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setAllCaps(false);
				}
			});
			// The back key can cancel, which also runs onCancel below, but a touch outside the
			// dialog cannot.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		// Loading spinner that neither back nor an outside touch can close; the code that showed
		// it must dismiss it.
		case 1:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_LOADING));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Renaming spinner; back cancels it through onCancel, outside touches are ignored.
		case 2:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_RENAMING));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Deleting spinner; same cancel rules as the renaming one.
		case 5:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_DELETING));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Share menu. It reads strings and builds with the context field, so it needs the
		// ShareListener constructor.
		case 10:
			// share link options
			final CharSequence[] shareItems = { context.getResources().getString(R.string.emailLink),
					context.getResources().getString(R.string.post_on_wall),
					context.getResources().getString(R.string.tweet),
					context.getResources().getString(R.string.copy_Link) };

			AlertDialog.Builder shareBuilder = new AlertDialog.Builder(
					context);
			shareBuilder.setTitle(R.string.share);
			// The item index follows the order of shareItems: 0 email, 1 post on wall, 2 tweet, 3
			// copy link. After the listener call the dialog is dismissed.
			shareBuilder.setItems(shareItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						shareListener.emailLink();
						break;
					case 1:
						shareListener.postOnWall();
						break;
					case 2:
						shareListener.tweet();
						break;
					case 3:
						shareListener.copyLink();
						break;
					case 4:
						break;
					default:
						return;
					}
					dialog.dismiss();
				}
			});
			// Both back and an outside touch close this menu.
			dialog = shareBuilder.create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		// Spinner shown while a link is created; back cancels it.
		case 11:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_CREATE_LINK));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Loading spinner that, unlike case 1, both back and an outside touch can close.
		case 16:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_LOADING));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);
			return progressDialog;
		// Logout confirmation; OK starts the background data wipe.
		case 15:
			// logout confirmation
			DialogInterface.OnClickListener loodkies = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					logOutFromApp3();
				}
			};
			// An AlertDialog closes itself after any button click, so this empty listener still
			// closes the dialog.
			DialogInterface.OnClickListener canloockies = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			};
			AlertDialog.Builder logoutBuilderd = new AlertDialog.Builder(
					requireActivity());
			logoutBuilderd.setMessage(R.string.LOGOUT_CONFIRM_DEVICE);
			logoutBuilderd.setPositiveButton(R.string.ok, loodkies);
			logoutBuilderd.setNegativeButton(R.string.cancel, canloockies);
			dialog = logoutBuilderd.create();
			return dialog;

		// Spinner shown while tweeting; back cancels it.
		case 14:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_TWEETING));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Spinner shown while a remote check runs; back cancels it.
		case 13:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.CHECKING_WITH_TWITTER));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Download spinner that the user cannot close.
		case 18:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_DOWNLOAD_PROGRESS));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			// swallow the back key while downloading
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					// The event action is not checked, so both the down and the up event of back
					// are consumed; every other key returns false and is handled normally.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					} else {
						return false;
					}
				}
			});
			return progressDialog;
		// Moving spinner; back cancels it.
		case 6:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_MOVING));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Pasting spinner; back cancels it.
		case 7:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_PASTING));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Generic delete confirmation with yes and no buttons.
		case 31:
			DialogInterface.OnClickListener confirmDeleteYes = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			// dismiss() here is the fragment's, so it removes this fragment as well as closing the
			// dialog.
			DialogInterface.OnClickListener confirmDeleteNo = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			};
			AlertDialog.Builder confirmDeleteBuilder = new AlertDialog.Builder(
					requireActivity());
			confirmDeleteBuilder.setMessage(R.string.CONFIRM_DELETE_MSG);
			confirmDeleteBuilder.setPositiveButton(R.string.yes, confirmDeleteYes);
			confirmDeleteBuilder.setNegativeButton(R.string.no, confirmDeleteNo);
			dialog = confirmDeleteBuilder.create();
			return dialog;
		// Share deletion confirmation. targetFragment must be a ShareListFragment, because the yes
		// handler casts it without a check.
		case 34:
			// delete shares confirmation
			DialogInterface.OnClickListener ok2 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((ShareListFragment) targetFragment).deleteSelectedShares();
				}
			};
			DialogInterface.OnClickListener cnf2 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			};
			AlertDialog.Builder logoutBuilder2 = new AlertDialog.Builder(
					requireActivity());
			logoutBuilder2.setMessage(R.string.CONFIRM_DELETE_MSG);
			logoutBuilder2.setPositiveButton(R.string.yes, ok2);
			logoutBuilder2.setNegativeButton(R.string.no, cnf2);
			dialog = logoutBuilder2.create();
			return dialog;

		// Rename dialog built from a custom layout, with its own OK and cancel buttons in place of
		// AlertDialog buttons.
		case 3:
			// rename dialog
			LayoutInflater inflater = (LayoutInflater) requireActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.customrename,
					(ViewGroup) requireActivity().findViewById(
							R.id.enclayout));
			final ClearableEditText renameval = (ClearableEditText) layout
					.findViewById(R.id.renameval);

			// Focus is requested before the dialog is shown. Together with the always-visible soft
			// input mode set below, the keyboard opens on the name field.
			renameval.requestFocus();
			renameval.requestFocusFromTouch();
			// Fills the field with the current name for file and sync lists; other targets leave
			// it empty.
			if (targetFragment instanceof FileListFragment) {
				String filename = ((FileListFragment) targetFragment).oldFolderName;
				renameval.setText(filename);

			} else if (targetFragment instanceof SyncFileListFragment) {
				String filename = ((SyncFileListFragment) targetFragment).currentFolder;
				renameval.setText(filename);

			}
			// With a key event, this fires on the DONE action or an Enter key-down. Since && binds
			// tighter than ||, the test reads DONE or (down and Enter). Without an event only DONE
			// counts. Example: a hardware Enter sends a down event, which renames, and its up
			// event returns false.
			renameval.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent keyEvent) {
					if (keyEvent != null) {
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| keyEvent.getAction() == KeyEvent.ACTION_DOWN
								&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							// The rename methods receive the field itself, not its text, and this
							// listener does not dismiss the dialog.
							if (targetFragment instanceof FileListFragment) {
								((FileListFragment) targetFragment)
										.renameFolder(renameval);
							} else if (targetFragment instanceof SyncFileListFragment) {
								((SyncFileListFragment) targetFragment)
										.renameItem(renameval);
							}

							// Returning true consumes the action, so the keyboard does not also
							// run its default DONE handling.
							return true;
						}
					} else if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (targetFragment instanceof FileListFragment) {
							((FileListFragment) targetFragment)
									.renameFolder(renameval);
						} else if (targetFragment instanceof SyncFileListFragment) {
							((SyncFileListFragment) targetFragment)
									.renameItem(renameval);
						}
						return true;
					}

					return false;
				}
			});
			// Custom layout buttons, unlike AlertDialog buttons, do not close the dialog on click,
			// so after OK the dialog stays until the called method or other code dismisses it.
			View.OnClickListener ok1 = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (targetFragment instanceof FileListFragment) {
						((FileListFragment) targetFragment)
								.renameFolder(renameval);
					} else if (targetFragment instanceof SyncFileListFragment) {
						((SyncFileListFragment) targetFragment)
								.renameItem(renameval);
					}
				}
			};
			// Closes the dialog and removes the fragment.
			View.OnClickListener cnf1 = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			};
			Button ok1a = (Button) layout.findViewById(R.id.rename_ok);
			Button cnf1a = (Button) layout.findViewById(R.id.rename_cancel);

			ok1a.setOnClickListener(ok1);
			cnf1a.setOnClickListener(cnf1);

			// Created with no content and then given the layout with zero spacing, so the custom
			// view fills the dialog.
			dialog = new AlertDialog.Builder(
					requireActivity()).create();
			dialog.setView(layout, 0, 0, 0, 0);
			// Keeps the soft keyboard visible while the rename dialog is up.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			return dialog;

		// Device menu with nickname and delete. It needs the FileActionListener constructor and
		// arguments holding filename, device_id and deviceType.
		case 35:
			final CharSequence[] items = { context.getResources().getString(R.string.nicknametext),
					context.getResources().getString(R.string.delete) };

			AlertDialog.Builder builder = new AlertDialog.Builder(
					context);
			// getArguments() must be non-null here; a missing key simply gives null to the
			// listener.
			final String filename=getArguments().getString("filename");
			final String device_id = getArguments().getString("device_id");
			final String deviceType = getArguments().getString("deviceType");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Index 0 edits the nickname and index 1 deletes. Any other index returns
					// without the explicit dismiss.
					switch (item) {
					case 0:
						fileActionListener.editNickname(filename, device_id);
						break;

					case 1:
						fileActionListener.deleteItem(context, filename, device_id, deviceType);
						break;

					default:
						return;
					}
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			// Requested before the dialog is first shown so the list appears without a title bar.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		// Delete-only variant of case 35 for an existing device; it reads the same three argument
		// keys.
		case 36:
			final CharSequence[] itemsExisting = { context.getResources().getString(R.string.delete) };

			AlertDialog.Builder builderExisting = new AlertDialog.Builder(
					context);
			final String filenameExisting=getArguments().getString("filename");
			final String device_idExisting = getArguments().getString("device_id");
			final String deviceTypeExisting = getArguments().getString("deviceType");
			builderExisting.setItems(itemsExisting, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Only index 0 exists in itemsExisting, so every click deletes and then
					// dismisses.
					switch (item) {
					case 0:
						fileActionListener.deleteItem(context, filenameExisting, device_idExisting, deviceTypeExisting);
						dialog.dismiss();
						break;


					}

				}
			});
			dialog = builderExisting.create();
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		// Device delete confirmation. It reads device_name, device_id and deviceType from the
		// arguments.
		case 37:
			// delete device confirmation
			final String device_N =getArguments().getString("device_name");
			final String device_Id = getArguments().getString("device_id");
			final String deviceTypeStatus = getArguments().getString("deviceType");
			// Unlike most cases, this uses the framework target fragment, not the targetFragment
			// field. The caller must set one that implements DeleteListener, and the cast runs
			// when the dialog is built, so a wrong type fails before the dialog appears.
			final DeleteListener deleteListener = (DeleteListener) getTargetFragment();
			SharedPreferences prefs = AppPrefs.getPreferences();
			@SuppressWarnings("unused")
			boolean isSocialNetwork1 = prefs.getBoolean("socialNetwork", false),
					sso1 = prefs.getBoolean("isssosignin", false);
			DialogInterface.OnClickListener onclick1 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes, then dismisses; onDestroy later restores sensor orientation for
					// this type on non-tablet layouts.
					deleteListener.deleteDevice(device_N, device_Id, deviceTypeStatus);
					dialog.dismiss();
				}
			};
			DialogInterface.OnClickListener cnf1s = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			AlertDialog.Builder delete = new AlertDialog.Builder(
					requireActivity());
			delete.setMessage(R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE);
			delete.setPositiveButton(R.string.yes, onclick1);
			delete.setNegativeButton(R.string.no, cnf1s);
			dialog = delete.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
							.setAllCaps(false);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setAllCaps(false);
				}
			});
			// Back can cancel; outside-touch behaviour is left at the builder default.
			dialog.setCancelable(true);
			return dialog;
		// Device menu with nickname and reset id; both actions get the same filename and device_id
		// arguments.
		case 38:
			final CharSequence[] itemsdeviceId = { context.getResources().getString(R.string.nicknametext),
					context.getResources().getString(R.string.reset_id)};

			AlertDialog.Builder builderdeviceId = new AlertDialog.Builder(
					context);
			final String filenamedeviceId=getArguments().getString("filename");
			final String device_id_deviceId = getArguments().getString("device_id");
			builderdeviceId.setItems(itemsdeviceId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						fileActionListener.editNickname(filenamedeviceId, device_id_deviceId);
						break;

					case 1:
						fileActionListener.resetDeviceId( filenamedeviceId, device_id_deviceId);
						break;

					default:
						return;
					}
					dialog.dismiss();
				}
			});
			dialog = builderdeviceId.create();
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		// Offline-add spinner that the user cannot close.
		case 39:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.adding_to_offline));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Shortcut-add spinner that the user cannot close.
		case 40:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.adding_to_shortcut));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Reset device id confirmation. Only a FileListFragment target acts, by calling
		// registerDevice with device_name from the arguments.
		case 41:
			// reset device id confirmation
			final String deviceN = getArguments().getString("device_name");
			DialogInterface.OnClickListener onclik1s = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (targetFragment instanceof FileListFragment) {
						((FileListFragment) targetFragment)
								.registerDevice(deviceN);
					}
					dialog.dismiss();
				}
			};
			DialogInterface.OnClickListener cnfs = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			AlertDialog.Builder logoutBuildersd2 = new AlertDialog.Builder(
					requireActivity());
			logoutBuildersd2.setMessage(R.string.reset_device_id);
			logoutBuildersd2.setPositiveButton(R.string.yes, onclik1s);
			logoutBuildersd2.setNegativeButton(R.string.no, cnfs);
			dialog = logoutBuildersd2.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
							.setAllCaps(false);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setAllCaps(false);
				}
			});
			dialog.setCancelable(true);
			return dialog;
		// Reset spinner that the user cannot close.
		case 42:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.reset_dialog));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Menu whose items depend on encStatus and the boolean argument. Private with false gives
		// [reset id]. Private with true matches no branch and keeps the empty array. Not private
		// with true gives [share]. Not private with false gives [share, reset id]. encStatus must
		// be non-null because equalsIgnoreCase is called on it.
		case 43:
			CharSequence[] itemsencryp = new CharSequence[0];

			final String filenameencryp=getArguments().getString("filename");
			final String encryption=getArguments().getString("encStatus");
			boolean eneryptEnable =getArguments().getBoolean("shouldShowShareOrResetID");
			AlertDialog.Builder builderenc = new AlertDialog.Builder(
					context);
			
			if (encryption.
					equalsIgnoreCase("private") && !eneryptEnable){
				itemsencryp = new CharSequence[]{context.getResources().getString(R.string.reset_id)};
			}else if(!encryption.
					equalsIgnoreCase("private") && eneryptEnable){
				itemsencryp = new CharSequence[]{context.getResources().getString(R.string.share) };
			}else if(!encryption.
					equalsIgnoreCase("private") ){
				itemsencryp = new CharSequence[]{context.getResources().getString(R.string.share), context.getResources().getString(R.string.reset_id)};
			}
			builderenc.setItems(itemsencryp, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Index 0 means share unless the status is private, in which case the only
					// item is reset. Example: encStatus "PRIVATE" with false shows one item, and
					// clicking it calls resetDeviceId(filename, "").
					switch (item) {
					case 0:
						if (!encryption.
								equalsIgnoreCase("private")){
							fileActionListener.shareItem(filenameencryp);
						}else{
							fileActionListener.resetDeviceId(filenameencryp, "");
						}
						break;
					// Index 1 exists only in the two-item non-private list, where it is reset.
					case 1:
						fileActionListener.resetDeviceId(filenameencryp, "");
						break;
					default:
						return;
					}
					dialog.dismiss();
				}
			});
			dialog = builderenc.create();
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		// Unsharing spinner that the user cannot close.
		case 44:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setMessage(getResources().getString(
					R.string.unsharing_link));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		// Asks the user to make this app the default SMS handler before continuing.
		case 45:
			// ask to become the default SMS app
			DialogInterface.OnClickListener settingNow=new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The hosting activity is tested first. An SmsRestoreFragment target is only
					// used when the activity is not a FileListActivity.
					if (activity instanceof FileListActivity) {
						((FileListActivity)activity).openDefaultSmsRequest();
					}else if(targetFragment instanceof SmsRestoreFragment){
						((SmsRestoreFragment)targetFragment).checkDefaultSmsApp();
					}


				}
			};
			DialogInterface.OnClickListener smsDefaultConfirmationCancel=new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The fragment's dismiss() removes this fragment with the dialog.
					dismiss();

				}
			};

			AlertDialog.Builder smsSetDefaultBuilder = new AlertDialog.Builder(
					requireActivity());
			smsSetDefaultBuilder.setTitle(getResources().getString(R.string.sms_default_handler_confirmation_title));
			smsSetDefaultBuilder.setMessage(getResources().getString(R.string.sms_default_handler_confirmation_content));
			smsSetDefaultBuilder.setPositiveButton(R.string.ok,settingNow);
			smsSetDefaultBuilder.setNegativeButton(R.string.cancel,smsDefaultConfirmationCancel);
			dialog = smsSetDefaultBuilder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
				}
			});
			return dialog;
		// Informational message with only an OK button.
		case 46:
			DialogInterface.OnClickListener messageRestoreReply=new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clears the activity's flag for the SMS restore notice so it can be shown
					// again later.
					if(activity instanceof FileListActivity){
						((FileListActivity) activity).isSmsRestoreShown = false;
					}
					dialog.dismiss();
				}
			};

			AlertDialog.Builder smsSetDefaultConfirmationBuilder = new AlertDialog.Builder(
					requireActivity());
			smsSetDefaultConfirmationBuilder.setTitle(getResources().getString(R.string.message_default_handler_confirmation_title));
			smsSetDefaultConfirmationBuilder.setMessage(getResources().getString(R.string.message_default_handler_confirmation_content));
			smsSetDefaultConfirmationBuilder.setPositiveButton(R.string.ok,messageRestoreReply);
			dialog = smsSetDefaultConfirmationBuilder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
				}
			});
			return dialog;
		// Restore confirmation. Each branch dismisses before starting its action; a target of any
		// other type only closes through the standard button handling.
		case 19:
			// restore confirmation
			DialogInterface.OnClickListener ok3 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (targetFragment instanceof FileListFragment) {
						dialog.dismiss();
						((FileListFragment) targetFragment).startShare();
					} else if (targetFragment instanceof ShareFileListFragment) {
						dialog.dismiss();
						((ShareFileListFragment) targetFragment)
								.startRestoreTask();
					} else if (targetFragment instanceof SyncFileListFragment) {
						dialog.dismiss();
						((SyncFileListFragment) targetFragment)
								.loadSelectionList();
					}
				}
			};
			// Closes the dialog; no restore is started.
			DialogInterface.OnClickListener cancel3 = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			AlertDialog.Builder restoreConfirm = new AlertDialog.Builder(
					requireActivity());
			restoreConfirm.setMessage(R.string.MESG_CONFIRM_RESTORE_FOLDER);
			restoreConfirm.setPositiveButton(R.string.ok, ok3);
			restoreConfirm.setNegativeButton(R.string.cancel, cancel3);
			dialog = restoreConfirm.create();
			(dialog).setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
							.setAllCaps(false);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setAllCaps(false);

				}
			});
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		// Both types show the same storage picker. It needs a context and a restorePathListener to
		// be set.
		case 20:
		case 30:
			// choose restore location
			final CharSequence[] item1s = { context.getResources().getString(R.string.INTERNAL_MEMORY), 
					context.getResources().getString(R.string.EXTERNAL_MEMORY)};
			AlertDialog.Builder builder1s = new AlertDialog.Builder(
					context);
			builder1s.setTitle(R.string.RESTORE_PATH);
			builder1s.setItems(item1s, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Index 0 is internal and index 1 is external memory. No explicit dismiss is
					// needed, because a plain AlertDialog item list closes after a click.
					switch (item) {
					case 0:
						restorePathListener.restoreToInternalMemory();
						break;
					case 1:
						restorePathListener.restoreToExternalMemory();
						break;
					}
				}
			});
			dialog = builder1s.create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			return dialog;
		// Confirms cancelling a running restore.
		case 22:
			// cancel restore confirmation
			DialogInterface.OnClickListener ok4 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismissed first so the dialog is gone before the fragments refresh or stop
					// their work.
					dialog.dismiss();

					// These are separate ifs, not an else-if chain, so a fragment that matches
					// several listed classes receives every matching call in turn.
					if (targetFragment instanceof FileListFragment) {
						((FileListFragment) targetFragment).cancelRestore();
					}

					if (targetFragment instanceof ShortcutlistFragment) {
						((ShortcutlistFragment) targetFragment).restoreCancelDialog();
					}
					if (targetFragment instanceof SearchFragment) {
						((SearchFragment) targetFragment).onRestoreCancelled();
					}
					if (targetFragment instanceof ThumbnailContentProviderFragment) {
						((ThumbnailContentProviderFragment) targetFragment).restoreCancelDialog();
					}
					if (targetFragment instanceof ThumbnailFragment) {
						((ThumbnailFragment) targetFragment).refreshThumbnailActivity();
					}
					if (targetFragment instanceof ShareFileListFragment) {
						((ShareFileListFragment) targetFragment).cancelRestore(true);
					}
					if (targetFragment instanceof OfflineListFragment) {
						((OfflineListFragment) targetFragment).refreshActivity();
					}
					if (targetFragment instanceof SyncFileListFragment) {
						((SyncFileListFragment) targetFragment).stopSync();
					}

				}
			};
			DialogInterface.OnClickListener cancel4 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			AlertDialog.Builder restoreConfirm1 = new AlertDialog.Builder(
					requireActivity());
			restoreConfirm1.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL);
			restoreConfirm1.setPositiveButton(R.string.yes, ok4);
			restoreConfirm1.setNegativeButton(R.string.no, cancel4);
			dialog = restoreConfirm1.create();
			(dialog).setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);

				}
			});
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		// Restore and replace confirmation. File and shared-file list targets continue a pending
		// task with the server device id from the arguments.
		case 21:
			// restore and replace confirmation
			DialogInterface.OnClickListener ok6 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (targetFragment instanceof FileListFragment) {
						dialog.dismiss();
						// The arguments are read at click time, so the deviceIdbyServ key must
						// still be present when the user confirms.
						String deviceIdByServer = getArguments().getString("deviceIdbyServ");
						((FileListFragment) FileDialogFragment.this.targetFragment).startPendingTask(deviceIdByServer);
					} else if (targetFragment instanceof SyncFileListFragment) {
						dialog.dismiss();
						((SyncFileListFragment) targetFragment)
								.shareCurrentFile();

					} else if (targetFragment instanceof ShareFileListFragment) {
						dialog.dismiss();
						String deviceIdByServer = getArguments().getString("deviceIdbyServ");
						((ShareFileListFragment) targetFragment).restoreCachedPending(deviceIdByServer);
					}
				}
			};
			DialogInterface.OnClickListener cancel6 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			AlertDialog.Builder replaceConfirm = new AlertDialog.Builder(
					requireActivity());
			replaceConfirm.setMessage(R.string.MESG_CONFIRM_RESTORE_FOLDER);
			replaceConfirm.setPositiveButton(R.string.yes, ok6);
			replaceConfirm.setNegativeButton(R.string.no, cancel6);
			dialog = replaceConfirm.create();
			(dialog).setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
							.setAllCaps(false);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setAllCaps(false);

				}
			});
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		// Out-of-quota notice. The upgrade action is tried on the fragment targets first, then on
		// the hosting activity types.
		case 23:
			// out of quota
			DialogInterface.OnClickListener ok5 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (targetFragment instanceof UploadInProgressFragment) {
						((UploadInProgressFragment) targetFragment)
								.startUpgradeCheck();
					} else if (targetFragment instanceof FileListFragment) {
						((FileListFragment) targetFragment).startUpgradeTask();
					} else if (activity instanceof FileListActivity) {
						((FileListActivity) activity).startUpgrade();
					} else if (activity instanceof BackupallActivtiy_New) {
						((BackupallActivtiy_New) activity).startUpgradeCheck();
					} else if (activity instanceof SyncFileListActivity) {
						((SyncFileListActivity) activity).startUpgradeCheck();
					} else {
						// With no matching target or activity the handler returns before its own
						// dismiss call.
						return;
					}

					dialog.dismiss();

				}
			};
			DialogInterface.OnClickListener cancel5 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			AlertDialog.Builder quotaNotification = new AlertDialog.Builder(
					requireActivity());
			quotaNotification.setMessage(R.string.MESG_QUOTA_FULL);
			SharedPreferences prefs1 = AppPrefs.getPreferences();
			String accType = prefs1.getString("accounttype", "");
			// The comparison ignores case, so the upgrade button is hidden for "S" or "s". The
			// default "" when the key is missing shows it.
			if (!accType.equalsIgnoreCase("S")) {
				quotaNotification.setPositiveButton(R.string.upgrade, ok5);
			}
			quotaNotification.setNegativeButton(R.string.cancel, cancel5);

			dialog = quotaNotification.create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		// Share download password prompt with a custom text label above the buttons.
		case 24:
			// share download password
			DialogInterface.OnClickListener ok7 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			DialogInterface.OnClickListener cancel7 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			LayoutInflater factory = (LayoutInflater) requireActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View pass = factory.inflate(
					R.layout.custom_dialog,
					(ViewGroup) requireActivity().findViewById(
							R.id.enclayout));
			TextView text = (TextView) pass.findViewById(R.id.text);
			@SuppressWarnings("unused")
			EditText password = (EditText) pass.findViewById(R.id.edittext);
			text.setText(R.string.ENTER_SHARE_PASSWORD);

			AlertDialog.Builder requestForPassword = new AlertDialog.Builder(
					requireActivity());
			requestForPassword.setView(pass);
			requestForPassword.setTitle(R.string.ENTER_PASSWORD_TITLE);
			requestForPassword.setPositiveButton(R.string.CONTINUE, ok7);
			requestForPassword.setNegativeButton(R.string.cancel, cancel7);
			dialog = requestForPassword.create();
			// Neither back nor an outside touch closes it; either button closes it through the
			// standard AlertDialog handling.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		// Plain loading spinner that the user cannot close.
		case 25:
			progressDialog = new ProgressDialog(requireActivity());
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(getResources().getString(
					R.string.MESG_LOADING));
			return progressDialog;

		// Device nickname editor built from the rename layout.
		case 27:
			// rename device (nickname)
			LayoutInflater inflater1 = (LayoutInflater) requireActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout1 = inflater1.inflate(R.layout.customrename,
					(ViewGroup) requireActivity().findViewById(
							R.id.enclayout));
			final ClearableEditText renamevalDevice = (ClearableEditText) layout1
					.findViewById(R.id.renameval);
			final String oldname=getArguments().getString("oldFileName");
			// The field shows the part before the last underscore. Example: "Phone_1234" has
			// lastIndex 5, giving "Phone". oldFileName must contain an underscore; otherwise
			// lastIndex is -1 and substring throws.
			final int lastIndex = oldname.lastIndexOf("_");
			final String oldNameCheck = oldname.substring(0, lastIndex);
			final String deviceId =getArguments().getString("device_id");
			renamevalDevice.setText(oldNameCheck);
			// Uses the framework target fragment, which must implement NicknameListener; the cast
			// runs when the dialog is built.
			final NicknameListener listener = (NicknameListener) getTargetFragment();
			renamevalDevice.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent keyEvent) {
					if (keyEvent != null) {
						if (actionId == EditorInfo.IME_ACTION_DONE || keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							// saveNickname receives the full old name, its base before the
							// underscore, the trimmed new text and the device id. Example: typing
							// "  Tablet " passes "Tablet".
							listener.saveNickname(oldname, oldNameCheck, renamevalDevice.getText().toString().trim(), deviceId);
							return true;
						}
					} else if (actionId == EditorInfo.IME_ACTION_DONE) {
						listener.saveNickname(oldname, oldNameCheck, renamevalDevice.getText().toString().trim(), deviceId);
						return true;
					}
					return false;
				}
			});
			// A layout button, so the dialog stays open after saving unless the listener dismisses
			// it.
			View.OnClickListener ok1Dev = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					listener.saveNickname(oldname, oldNameCheck, renamevalDevice.getText().toString().trim(), deviceId);
				}
			};
			View.OnClickListener cnf1rename = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			};
			Button ok1aD = (Button) layout1.findViewById(R.id.rename_ok);
			Button cnf1aD = (Button) layout1.findViewById(R.id.rename_cancel);
			// The shared rename layout is relabelled with the nickname text.
			TextView tv=(TextView) layout1.findViewById(R.id.renametext);
			tv.setText(R.string.nicknametext);
			ok1aD.setOnClickListener(ok1Dev);
			cnf1aD.setOnClickListener(cnf1rename);

			dialog = new AlertDialog.Builder(
					requireActivity()).create();
			dialog.setView(layout1, 0, 0, 0, 0);

			return dialog;
		// Restore cancelled notice with a single OK button that removes the fragment.
		case 28:
			DialogInterface.OnClickListener ok8 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();

				}
			};
			AlertDialog.Builder quotaNotificationbkp = new AlertDialog.Builder(
					requireActivity());
			quotaNotificationbkp.setMessage(R.string.MESG_RESTORE_CANCEL);
			quotaNotificationbkp.setPositiveButton(R.string.ok, ok8);
			dialog = quotaNotificationbkp.create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		// Share password entry. It is not cancelable, so only its buttons or the keyboard action
		// close it.
		case 29:
			// share password entry
			LayoutInflater inflaterenc1 = (LayoutInflater) requireActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutenc1 = inflaterenc1.inflate(
					R.layout.customenterpassword,
					(ViewGroup) requireActivity().findViewById(
							R.id.enclayout));
			final ClearableEditText renamevalenc1 = layoutenc1
					.findViewById(R.id.renameval);

			renamevalenc1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent keyEvent) {
					if (keyEvent != null) {
						// The keyboard path reloads with the trimmed text and dismisses; unlike
						// the OK button, it does not reject an empty entry.
						if (actionId == EditorInfo.IME_ACTION_DONE || keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							if (targetFragment instanceof ShareFileListFragment) {
								((ShareFileListFragment) targetFragment).reloadWithName(renamevalenc1.getText().toString().trim());
							}
							dismiss();
							return true;
						}
					} else if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (targetFragment instanceof ShareFileListFragment) {
							((ShareFileListFragment) targetFragment).reloadWithName(renamevalenc1.getText().toString().trim());
						}
						dismiss();
						return true;
					}
					return false;
				}
			});


			View.OnClickListener okenc1 = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The text is trimmed before the check, so "   " counts as empty. The error is
					// shown and the dialog stays open.
					if (renamevalenc1.getText().toString().trim().equals("")) {
						AppUtils.showMessage2(
								requireActivity(),
								requireActivity()
										.getApplicationContext(),
										getResources().getString(
												R.string.ERROR_EMPTY_PASSWORD));
					} else {
						// Only a ShareFileListFragment target is reloaded; the dialog is dismissed
						// either way.
						if (targetFragment instanceof ShareFileListFragment)
							((ShareFileListFragment) targetFragment)
									.reloadWithName(renamevalenc1.getText().toString().trim());
						dismiss();
					}
				}
			};
			View.OnClickListener cnfenc1 = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// if we are cancelling the persond auth from share list
					// hide the persond auth and finish the activity
					if (targetFragment instanceof ShareFileListFragment)
						requireActivity().finish();
					dismiss();
				}
			};
			Button okEnc1 = (Button) layoutenc1.findViewById(R.id.rename_ok);
			Button cnfenc2a = (Button) layoutenc1
					.findViewById(R.id.rename_cancel);
			TextView tv1 = (TextView) layoutenc1.findViewById(R.id.renametext);
			// The same layout serves the rename dialogs, so its label is changed to the password
			// prompt.
			tv1.setText(R.string.ENTER_SHARE_PASSWORD);
			okEnc1.setOnClickListener(okenc1);
			cnfenc2a.setOnClickListener(cnfenc1);

			AlertDialog.Builder builderenc1 = new AlertDialog.Builder(
					requireActivity());
			builderenc1.setTitle(R.string.ENTER_PASSWORD_TITLE);
			dialog = builderenc1.create();
			dialog.setView(layoutenc1, 0, 0, 0, 0);
			// With back and outside touches blocked, the layout's OK and cancel buttons are the
			// only ways to close it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		// Shown when the user leaves with back during a restore; it has only an OK button.
		case 32:
			// cancel restore when leaving with back
			DialogInterface.OnClickListener restoreCancelOnBack = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Thumbnail content targets restart multipleRestore and thumbnail targets
					// reload their listing; other targets only close.
					if (targetFragment instanceof ThumbnailContentProviderFragment) {
						((ThumbnailContentProviderFragment) targetFragment).multipleRestore();
					} else if (targetFragment instanceof ThumbnailFragment) {
						((ThumbnailFragment) targetFragment).loadListing();
					}
				}
			};
			AlertDialog.Builder restoreCancelOnBackBuilder = new AlertDialog.Builder(
					requireActivity());
			restoreCancelOnBackBuilder.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL_ONBACK);
			restoreCancelOnBackBuilder.setPositiveButton(R.string.ok, restoreCancelOnBack);
			dialog = restoreCancelOnBackBuilder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
				}
			});
			// It cannot be dismissed by back or an outside touch, so the OK action always runs
			// before the dialog closes.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		// Unshare confirmation; yes acts only for a SharedLinksFragment target.
		case 33:
			// unshare confirmation
			DialogInterface.OnClickListener unshareYes = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (targetFragment instanceof SharedLinksFragment) {
						((SharedLinksFragment) targetFragment).unshareSelected();
					}
				}
			};
			// The empty listener still closes the dialog, because AlertDialog buttons dismiss
			// after their click handler.
			DialogInterface.OnClickListener unshareNo = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			AlertDialog.Builder unshareBuilder = new AlertDialog.Builder(
					requireActivity());
			unshareBuilder.setMessage(R.string.UNSHARE_CONFIRM_MSG);
			unshareBuilder.setPositiveButton(R.string.yes, unshareYes);
			unshareBuilder.setNegativeButton(R.string.no, unshareNo);
			dialog = unshareBuilder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
				}
			});
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		// Reached by any dialogType that no case handles, including the default 50.
		return super.onCreateDialog(savedInstanceState);
	}

	/**
	 * Runs when a cancelable dialog is closed by back or an outside touch. The fragment's
	 * dismiss() removes this fragment as well as closing the dialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// The order is dismiss(), then onDismiss, then the base cancel handling.
		dismiss();
		onDismiss(dialog);
		super.onCancel(dialog);
	}

	/**
	 * Listeners, dialogType and targetFragment come from constructors and are not saved in the
	 * Bundle. Retaining the instance keeps them through configuration changes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setRetainInstance is called in onCreate so it applies before the dialog is first built.
		setRetainInstance(true);
	}

	/**
	 * Clears targetFragment first so no callback reaches a fragment after this point, then
	 * dismisses.
	 */
	@Override
	public void onDestroy() {
		try {
			targetFragment = null;
			dismiss();
			// Only the delete confirmations of types 0 and 37 on non-tablet layouts hand
			// orientation back to the sensor. requireActivity() throws when detached, and that is
			// caught below.
			if ((dialogType == 0 || dialogType == 37) && !AppUtils.isTabletLayoutFromWrapper(requireActivity())) {
				requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		} catch (Exception e) {

			// Any exception is printed and swallowed so super.onDestroy() still runs.
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
