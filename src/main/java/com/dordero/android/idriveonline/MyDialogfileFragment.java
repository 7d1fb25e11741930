/*
 * Builds the confirmation prompts, progress spinners, option menus and text-entry dialogs used by
 * the app's file, sync, share and device screens, choosing one by the integer dialogType fixed at
 * construction. Each constructor stores the collaborator its dialog types need: a host Fragment, a
 * share, storage, nick-name or rotate listener, and often a Context for menu texts. onCreateDialog
 * switches on dialogType and returns one of three kinds of dialog. The first is an indeterminate
 * ProgressDialog with a fixed message. The second is an AlertDialog whose buttons call into the
 * host after runtime-class checks. The third is a custom-layout dialog for renaming, nick names or
 * share passwords. Some types also read getArguments() or getTargetFragment(), so the caller must
 * set those before showing, and the built dialog is kept in myProgressDialog or myStatusDialog.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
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
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.fragments.PagerFragmentOtherFiles;
import com.dordero.android.idriveonline.fragments.SyncFileListFragment;
import com.dordero.android.idriveonline.fragments.ThumbnailContentProviderFragment;
import com.dordero.android.idriveonline.interfaces.AddNickNameInterface;
import com.dordero.android.idriveonline.interfaces.CommonShareInterface;
import com.dordero.android.idriveonline.interfaces.DeleteDeviceFolderInterface;
import com.dordero.android.idriveonline.interfaces.NickNameMenuInterface;
import com.dordero.android.idriveonline.interfaces.RotateInterface;
import com.dordero.android.idriveonline.interfaces.ShowSDcardInterface;
import com.dordero.android.idriveonline.offline.OfflineListingFragment;
import com.dordero.android.idriveonline.sharelist.ShareHistoryListFragment;
import com.dordero.android.idriveonline.sharelist.ShareFileListFragment;
import com.dordero.android.idriveonline.sharelist.ShareListFragment;
import com.dordero.android.idriveonline.sharelist.SharedByMeFragment;
import com.dordero.android.idriveonline.upload.UploadInProgressFragment;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.SelectionDescription;
import com.dordero.android.idriveonline.util.Utility;

/**
 * Retained dialog fragment whose constructors only store fields. The dialog itself is built later,
 * when the framework calls onCreateDialog, so anything passed to a constructor must still be
 * usable at that point.
 */
public class MyDialogfileFragment extends IDriveDialogFragment {

	String strErrorMessage;
	EditText Rename;
	/**
	 * Spinner returned by the progress cases. It is reassigned each time onCreateDialog builds
	 * one, so it refers only to the latest spinner.
	 */
	private ProgressDialog myProgressDialog = null;
	/**
	 * Dialog returned by the confirmation, menu and custom-layout cases. Like the spinner field,
	 * it holds only the most recent one.
	 */
	private AlertDialog myStatusDialog = null;
	String strSelectedDrivePath = "";
	/**
	 * Activity captured in onAttach. The upgrade case tests it by type, and logOutFromApp reads
	 * its application context, so both need onAttach to have run first.
	 */
	Activity oActivity = null;
	/**
	 * Chooses the branch in onCreateDialog. A value with no case of its own, such as the 50 set by
	 * the no-argument constructor, falls to the default branch.
	 */
	private int dialogType;
	/**
	 * Host screen whose public methods the button listeners call after checking its runtime class.
	 * onDestroy sets it to null, and after that every instanceof check against it is false.
	 */
	public Fragment fragment;
	/**
	 * Source of the item texts for the menu cases. Only the constructors that take a Context set
	 * it; the others leave it null, so those menus need a context-taking constructor.
	 */
	private Context myCon;
	/**
	 * Callback targets. Each one is set by a single constructor, so a dialog type that calls one
	 * must be created through that constructor, or the click reaches a null reference.
	 */
	CommonShareInterface shareInterface;
	ShowSDcardInterface showSDcardInterface;
	NickNameMenuInterface nickNameMenuInterface;
	RotateInterface rotateInterface;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the constructor-set fields, including the host reference
		// and listeners, when the activity is recreated. An instance the framework rebuilds from
		// scratch uses the no-argument constructor instead and gets type 50.
		setRetainInstance(true);
	}

	/**
	 * Constructor the framework uses when it recreates the fragment by reflection. It leaves the
	 * host, the context and every listener null.
	 */
	public MyDialogfileFragment() {
		this.dialogType = 50;
	}

	/**
	 * Sets only the type. Any case that then touches fragment, myCon or a listener sees null.
	 */
	public MyDialogfileFragment(int dialogType) {
		this.dialogType = dialogType;
	}

	public MyDialogfileFragment(Context context, int dialogType,
			RotateInterface rotateInterface) {
		this.rotateInterface = rotateInterface;
		this.dialogType = dialogType;
		this.myCon = context;
	}

	/**
	 * Supplies the storage listener that the two-item chooser of types 20 and 30 calls when an
	 * item is picked, along with the context.
	 */
	public MyDialogfileFragment(Context context,
			ShowSDcardInterface showSDInterface, int dialogType) {

		this.showSDcardInterface = showSDInterface;
		this.dialogType = dialogType;
		this.myCon = context;
	}

	/**
	 * Host-only form used by the confirmation and rename cases, which pick the host's method by
	 * its runtime class. myCon stays null with this constructor.
	 */
	public MyDialogfileFragment(Fragment fragment, int dialogType) {
		this.fragment = fragment;
		this.dialogType = dialogType;
	}

	/**
	 * Same as the host-only form, plus a context for cases that read texts through myCon.
	 */
	public MyDialogfileFragment(Fragment fragment, int dialogType, Context con) {
		this.fragment = fragment;
		this.myCon = con;
		this.dialogType = dialogType;
	}

	/**
	 * Supplies the share listener that the type-10 menu calls, and the context whose resources
	 * give that menu its item texts.
	 */
	public MyDialogfileFragment(CommonShareInterface shareInterface,
			Context context, int dialogType) {

		this.shareInterface = shareInterface;
		this.dialogType = dialogType;
		this.myCon = context;
	}
	
	/**
	 * Supplies the listener that the device menus of types 35, 36, 38 and 43 call, with the
	 * context those menus read their item texts from.
	 */
	public MyDialogfileFragment(NickNameMenuInterface nickNameInterface,
			Context context, int dialogType) {

		this.nickNameMenuInterface = nickNameInterface;
		this.dialogType = dialogType;
		this.myCon = context;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Saved so the upgrade dispatch and logOutFromApp can use this field directly rather than
		// asking getActivity() at click time.
		oActivity = activity;
	}

	/**
	 * Each case builds a new dialog, stores it in one of the two dialog fields and returns it.
	 * Cases that read getArguments() or getTargetFragment() need the caller to have set them
	 * before showing. Otherwise the value is null and its first use throws.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The cases are not in numeric order, and some related types, such as 20 and 30, share a
		// single body.
		switch (dialogType) {

		case 0:
			// Type 0 asks the user to confirm a delete. The message depends on the host: list and
			// thumbnail hosts report through describeSelection whether several items are selected,
			// the two pager hosts always get the single-item text, and any other host gets the
			// common text.
			AlertDialog.Builder oBuilder = new AlertDialog.Builder(
					getActivity());

			// Delete runs the host's multipleDelete. With a host of none of the listed classes,
			// the button only closes the dialog, as builder buttons do after their listener
			// returns.
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (fragment instanceof FileFragment_new) {
						((FileFragment_new) fragment).multipleDelete();

					}

					else if (fragment instanceof SyncFileListFragment) {
						((SyncFileListFragment) fragment).multipleDelete();
					} else if (fragment instanceof PagerFragmentNew) {
						((PagerFragmentNew) fragment).multipleDelete();
					}

					else if (fragment instanceof PagerFragmentOtherFiles) {
						((PagerFragmentOtherFiles) fragment).multipleDelete();
					} else if (fragment instanceof ThumbnailFragment_new) {
						((ThumbnailFragment_new) fragment).multipleDelete();
					}

					else if (fragment instanceof ThumbnailContentProviderFragment) {
						((ThumbnailContentProviderFragment) fragment)
								.multipleDelete();
					}

				}
			};

			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			// Only these three classes reach the describeSelection call below, so for them the
			// message depends on how many items are selected.
			if (fragment instanceof FileFragment_new
					|| fragment instanceof ThumbnailFragment_new
					|| fragment instanceof ThumbnailContentProviderFragment) {

				SelectionDescription selectionDescription = null;
				if (fragment instanceof FileFragment_new) {
					selectionDescription = ((FileFragment_new) fragment)
							.describeSelection();
				}

				else if (fragment instanceof SyncFileListFragment) {
					selectionDescription = ((SyncFileListFragment) fragment)
							.describeSelection();
				}

				else if (fragment instanceof ThumbnailFragment_new) {
					selectionDescription = ((ThumbnailFragment_new) fragment)
							.describeSelection();
				}

				else if (fragment instanceof ThumbnailContentProviderFragment) {
					selectionDescription = ((ThumbnailContentProviderFragment) fragment)
							.describeSelection();
				}
				// isMultiple decides the text. For example, with three files checked the plural
				// text is used, and with one file the single-item text is used.
				if (selectionDescription.isMultiple) {
					oBuilder.setMessage(R.string.CONFIRM_MESSAGE_DELETE_ITEM_COMMON);
				} else {
					oBuilder.setMessage(R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE);
				}
			}

			else if (fragment instanceof PagerFragmentNew) {
				oBuilder.setMessage(R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE);

			}

			else if (fragment instanceof PagerFragmentOtherFiles) {

				oBuilder.setMessage(R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE);
			}

			else {
				// Hosts outside the listed classes, including a null fragment, end up here and get
				// the common delete text.
				oBuilder.setMessage(R.string.CONFIRM_MESSAGE_DELETE_ITEM_COMMON);
			}

			oBuilder.setPositiveButton(R.string.delete, positiveListener);
			oBuilder.setNegativeButton(R.string.cancel, negativeListener);
			myStatusDialog = oBuilder.create();

			// Back cancels the dialog, which goes through onCancel below; a tap outside the dialog
			// is ignored.
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 1:
			// Type 1 is a loading spinner that neither back nor an outside tap can close, so
			// whoever showed it must dismiss it when the work ends.
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(this.getResources().getString(
					R.string.MESG_LOADING));
			myProgressDialog.setIndeterminate(true);

			myProgressDialog.setCancelable(false);
			myProgressDialog.setCanceledOnTouchOutside(false);

			return myProgressDialog;

		case 2:
			// Types 2, 5, 6 and 7 are the same spinner with rename, delete, move and paste texts.
			// Back cancels them through onCancel, but outside taps do not.
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(this.getResources().getString(
					R.string.MESG_RENAMING));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;

		case 5:
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(this.getResources().getString(
					R.string.MESG_DELETING));
			myProgressDialog.setIndeterminate(true);

			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;

		case 6:

			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(this.getResources().getString(
					R.string.MESG_MOVING));
			myProgressDialog.setIndeterminate(true);

			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;

		case 7:

			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(this.getResources().getString(
					R.string.MESG_PASTING));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;

		case 3:

			// Type 3 is the rename dialog. It uses a custom layout with its own OK and Cancel
			// buttons instead of builder buttons, and the field starts with the host's
			// oldFileName.
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View renameview = inflater.inflate(R.layout.customrename,
					(ViewGroup) getActivity().findViewById(R.id.enclayout));
			final ClearableEditText rename_editText = (ClearableEditText) renameview
					.findViewById(R.id.renameval);
			// Focus goes to the field so that the keyboard, forced open below, types straight into
			// it.
			rename_editText.requestFocus();
			rename_editText.requestFocusFromTouch();
			if (fragment instanceof FileFragment_new) {
				rename_editText.setText(((FileFragment_new) fragment).oldFileName);

			} else if (fragment instanceof SyncFileListFragment) {
				rename_editText
						.setText(((SyncFileListFragment) fragment).oldFileName);
			}
			rename_editText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {

							// "done" or the enter key submits the new name
							if (event != null) {

								// When a key event arrives, enter counts only on ACTION_DOWN, so
								// the matching key-up does not start a second rename. Other keys
								// return false and keep their default handling.
								if ((actionId == EditorInfo.IME_ACTION_DONE)
										|| (event.getAction() == KeyEvent.ACTION_DOWN && event
												.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

									// This path does not dismiss the dialog; it stays open until
									// something else closes it.
									if (fragment instanceof FileFragment_new) {
										((FileFragment_new) fragment)
												.renameFileFolder(rename_editText);

									} else if (fragment instanceof SyncFileListFragment) {
										((SyncFileListFragment) fragment)
												.renameFileFolder(rename_editText);
									}
									return true;
								} else
									return false;
							} else {
								// IME actions can arrive with a null event, so in that case only
								// the done action id is checked.
								if ((actionId == EditorInfo.IME_ACTION_DONE)) {
									if (fragment instanceof FileFragment_new) {
										((FileFragment_new) fragment)
												.renameFileFolder(rename_editText);

									} else if (fragment instanceof SyncFileListFragment) {
										((SyncFileListFragment) fragment)
												.renameFileFolder(rename_editText);
									}
									return true;
								} else
									return false;
							}
						}
					});

			View.OnClickListener ok = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The OK button takes the same path as keyboard submission: it passes the
					// field itself to the host and leaves the dialog open.
					if (fragment instanceof FileFragment_new) {
						((FileFragment_new) fragment)
								.renameFileFolder(rename_editText);

					} else if (fragment instanceof SyncFileListFragment) {
						((SyncFileListFragment) fragment)
								.renameFileFolder(rename_editText);
					}
				}
			};

			View.OnClickListener cancel = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dismissing through the fragment also removes it from its fragment manager,
					// not just the dialog window.
					dismiss();
				}
			};

			Button okButton = (Button) renameview.findViewById(R.id.rename_ok);
			Button cancelButton = (Button) renameview
					.findViewById(R.id.rename_cancel);

			okButton.setOnClickListener(ok);
			cancelButton.setOnClickListener(cancel);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					getActivity());

			// The builder adds no content. The view is attached to the created dialog with zero
			// spacing on all four sides, so the custom layout fills the dialog to its edges.
			myStatusDialog = dialogBuilder.create();
			myStatusDialog.setView(renameview, 0, 0, 0, 0);
			// Opens the soft keyboard as the dialog appears, so the prefilled name can be edited
			// right away.
			myStatusDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			return myStatusDialog;

		case 15:

			// Type 15 confirms a logout. OK starts logOutFromApp, and cancel only lets the dialog
			// close.
			DialogInterface.OnClickListener positiveListener2 = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					logOutFromApp();
				}
			};

			DialogInterface.OnClickListener negativeListener2 = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			};

			AlertDialog.Builder oBuilder2 = new AlertDialog.Builder(
					getActivity());
			oBuilder2.setMessage(R.string.LOGOUT_CONFIRM_DEVICE);
			oBuilder2.setPositiveButton(R.string.ok, positiveListener2);
			oBuilder2.setNegativeButton(R.string.cancel, negativeListener2);
			myStatusDialog = oBuilder2.create();
			return myStatusDialog;

		case 16:
			// Type 16 is a loading spinner that, unlike type 1, closes on back and on an outside
			// tap.
			myProgressDialog = new ProgressDialog(getActivity());

			myProgressDialog.setMessage(this.getResources().getString(
					R.string.MESG_LOADING));

			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(true);
			return myProgressDialog;

		case 18: {
			// Type 18 is the download spinner. Besides being non-cancelable, it swallows the back
			// key through an OnKeyListener.
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(this.getResources().getString(
					R.string.MESG_DOWNLOAD_PROGRESS));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(false);
			myProgressDialog.setCanceledOnTouchOutside(false);

			// swallows the back key while the download runs
			DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Returning true marks back as handled for both its down and up events. Any
					// other key returns false and gets default handling.
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			};
			myProgressDialog.setOnKeyListener(backKeyListener);
			return myProgressDialog;
		}

		case 19:
			// Type 19 confirms a restore. OK closes the dialog first, then asks a file, share or
			// sync host to start restoring.
			DialogInterface.OnClickListener positiveListener3 = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					if (fragment instanceof FileFragment_new) {
						dialog.dismiss();
						((FileFragment_new) fragment).mulitpleRestore();

					}

					else if (fragment instanceof ShareFileListFragment) {
						dialog.dismiss();
						((ShareFileListFragment) fragment).startRestoreTask();

					} else if (fragment instanceof SyncFileListFragment) {
						dialog.dismiss();
						((SyncFileListFragment) fragment).mulitpleRestore();

					}

				}
			};

			DialogInterface.OnClickListener negativeListener3 = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			AlertDialog.Builder oBuilder3 = new AlertDialog.Builder(
					getActivity());
			oBuilder3.setMessage(R.string.MESG_CONFIRM_RESTORE_FOLDER);
			oBuilder3.setPositiveButton(R.string.ok, positiveListener3);
			oBuilder3.setNegativeButton(R.string.cancel, negativeListener3);
			myStatusDialog = oBuilder3.create();

			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 21:
			// Type 21 confirms restoring a single item. The file and share hosts also receive the
			// device id passed in the arguments under deviceIdbyServ.
			DialogInterface.OnClickListener positiveListener5 = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					if (fragment instanceof FileFragment_new) {
						dialog.dismiss();
						// The argument is read when the button is clicked. A missing key gives
						// null, which is passed on unchanged.
						String deviceidbyServ = getArguments().getString(
								"deviceIdbyServ");
						((FileFragment_new) fragment)
								.singleRestoreShowDialog(deviceidbyServ);
					}

					else if (fragment instanceof SyncFileListFragment) {
						dialog.dismiss();
						((SyncFileListFragment) fragment).singleRestoreShowDialog();

					}

					else if (fragment instanceof ShareFileListFragment) {
						dialog.dismiss();
						String deviceidbyServ = getArguments().getString(
								"deviceIdbyServ");
						((ShareFileListFragment) fragment)
								.restoreCachedPending(deviceidbyServ);
					}

				}

			};

			DialogInterface.OnClickListener negativeListener5 = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			AlertDialog.Builder oBuilder5 = new AlertDialog.Builder(
					getActivity());
			oBuilder5.setMessage(R.string.MESG_CONFIRM_RESTORE_FOLDER);
			oBuilder5.setPositiveButton(R.string.yes, positiveListener5);
			oBuilder5.setNegativeButton(R.string.no, negativeListener5);
			myStatusDialog = oBuilder5.create();

			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 22:

			// Type 22 confirms cancelling a running restore. The host checks are separate ifs
			// rather than else-ifs, so every class the host matches gets its call. The share host
			// gets cancelRestore(true) instead of restoreCancelDialog.
			DialogInterface.OnClickListener positiveListener4 = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// The dialog is dismissed before the host is called, so the host acts while
					// this dialog is already closing.
					dialog.dismiss();
					if (fragment instanceof FileFragment_new) {

						((FileFragment_new) fragment).restoreCancelDialog();
					}

					if (fragment instanceof ShortcutlistFragment) {

						((ShortcutlistFragment) fragment)
								.restoreCancelDialog();
					}

					if (fragment instanceof SearchlistFragment) {

						((SearchlistFragment) fragment).restoreCancelDialog();
					}
					if (fragment instanceof ThumbnailFragment_new) {

						((ThumbnailFragment_new) fragment).restoreCancelDialog();
					}

					if (fragment instanceof ThumbnailContentProviderFragment) {

						((ThumbnailContentProviderFragment) fragment)
								.restoreCancelDialog();
					}

					if (fragment instanceof ShareFileListFragment) {

						((ShareFileListFragment) fragment)
								.cancelRestore(true);
					}

					if (fragment instanceof OfflineListingFragment) {

						((OfflineListingFragment) fragment)
								.restoreCancelDialog();
					}
					
					if (fragment instanceof SyncFileListFragment) {

						((SyncFileListFragment) fragment)
								.restoreCancelDialog();
					}

				}

			};

			DialogInterface.OnClickListener negativeListener4 = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			};

			AlertDialog.Builder oBuilder4 = new AlertDialog.Builder(
					getActivity());
			oBuilder4.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL);
			oBuilder4.setPositiveButton(R.string.yes, positiveListener4);
			oBuilder4.setNegativeButton(R.string.no, negativeListener4);
			myStatusDialog = oBuilder4.create();

			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 32:

			// Type 32 is a one-button notice. It cannot be cancelled by back or an outside tap, so
			// OK is the only way out, and on thumbnail hosts OK also starts multipleRestore.
			DialogInterface.OnClickListener positiveListener6 = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (fragment instanceof ThumbnailFragment_new) {
						((ThumbnailFragment_new) fragment).multipleRestore();

					} else if (fragment instanceof ThumbnailContentProviderFragment) {
						((ThumbnailContentProviderFragment) fragment)
								.multipleRestore();

					}
				}
			};

			AlertDialog.Builder oBuilder6 = new AlertDialog.Builder(
					getActivity());
			oBuilder6.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL_ONBACK);
			oBuilder6.setPositiveButton(R.string.ok, positiveListener6);
			myStatusDialog = oBuilder6.create();

			myStatusDialog.setCancelable(false);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 23: {

			// Type 23 reports a full storage quota and may offer an upgrade. The upgrade button
			// tries hosts in order: upload and file fragments first, then the activity saved in
			// onAttach. The first match starts the upgrade check or URL fetch.
			DialogInterface.OnClickListener upgradePositiveListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (fragment instanceof UploadInProgressFragment) {
						((UploadInProgressFragment) fragment).startUpgradeCheck();
						dialog.dismiss();
					} else if (fragment instanceof FileFragment_new) {
						((FileFragment_new) fragment).getUpgradeURL();
						dialog.dismiss();
					} else if (oActivity instanceof FileListActivity) {
						((FileListActivity) oActivity).getUpgradeURL();
						dialog.dismiss();

					} else if (oActivity instanceof BackupallActivtiy_New) {
						((BackupallActivtiy_New) oActivity).getUpgradeURL();
						dialog.dismiss();

					} else if (oActivity instanceof SyncFileListActivity) {
						((SyncFileListActivity) oActivity).getUpgradeURL();
						dialog.dismiss();
					}

				}
			};

			DialogInterface.OnClickListener upgradenegativeListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			AlertDialog.Builder upgradeBuilder = new AlertDialog.Builder(
					getActivity());
			upgradeBuilder.setMessage(R.string.MESG_QUOTA_FULL);
			// The account type comes from the app's private preferences file. A missing key reads
			// as an empty string.
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"IDrivePrefFile", Activity.MODE_PRIVATE);

			String type = prefs.getString("accounttype", "");

			// Accounts whose type is S, in either letter case, get no upgrade button and see only
			// Cancel. Any other value, including the empty default, shows the button.
			if (!type.equalsIgnoreCase("S")) {
				upgradeBuilder.setPositiveButton(R.string.upgrade,
						upgradePositiveListener);
			}

			upgradeBuilder.setNegativeButton(R.string.cancel,
					upgradenegativeListener);
			myStatusDialog = upgradeBuilder.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;
		}
		case 24:

			DialogInterface.OnClickListener positiveListener7 = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

				}
			};

			DialogInterface.OnClickListener negativeListener7 = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			};

			// Type 24 is a password prompt built from custom_dialog with builder buttons. It
			// cannot be cancelled, so only those buttons close it.
			LayoutInflater inflater7 = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout6 = inflater7.inflate(R.layout.custom_dialog,
					(ViewGroup) getActivity().findViewById(R.id.enclayout));

			TextView text6 = (TextView) layout6.findViewById(R.id.text);
			layout6.findViewById(R.id.edittext);
			text6.setText(R.string.ENTER_SHARE_PASSWORD);

			AlertDialog.Builder builder7 = new AlertDialog.Builder(
					getActivity());
			builder7.setView(layout6);
			builder7.setTitle(R.string.ENTER_PASSWORD_TITLE);
			builder7.setPositiveButton(R.string.CONTINUE, positiveListener7);

			builder7.setNegativeButton(R.string.cancel, negativeListener7);
			myStatusDialog = builder7.create();
			myStatusDialog.setCancelable(false);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;

		case 25:

			// Type 25 is a non-cancelable loading spinner like type 1, built without the
			// setIndeterminate call.
			myProgressDialog = new ProgressDialog(this.getActivity());

			this.myProgressDialog.setCancelable(false);
			this.myProgressDialog.setCanceledOnTouchOutside(false);
			this.myProgressDialog.setMessage(getResources().getString(
					R.string.MESG_LOADING));
			return this.myProgressDialog;

		case 27:
			// Type 27 edits a nick name and reuses the rename layout. The target fragment must
			// implement AddNickNameInterface, and the arguments must hold oldFileName and
			// device_id.
			LayoutInflater inflaterResetID = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View resetIdDialog = inflaterResetID.inflate(
					R.layout.customrename,
					(ViewGroup) getActivity().findViewById(R.id.enclayout));
			final ClearableEditText resetId_editText = (ClearableEditText) resetIdDialog
					.findViewById(R.id.renameval);
			final String oldFileName = getArguments()
					.getString("oldFileName");
			// The field shows oldFileName up to its last underscore; for example, laptop_ab1
			// becomes laptop. A name with no underscore makes lastIndexOf return -1, and substring
			// then throws.
			final String realFileName = oldFileName.substring(0,
					oldFileName.lastIndexOf("_"));
			final String deviceIdByServ = getArguments().getString(
					"device_id");
			resetId_editText.setText(realFileName);
			// The cast happens when the dialog is created, so a target that does not implement the
			// interface fails at once. A null target passes the cast and fails on the first
			// submit.
			final AddNickNameInterface addNickName = (AddNickNameInterface) getTargetFragment();

			resetId_editText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {

							// "done" or the enter key submits the nick name
							if (event != null) {

								// Same submit rule as the rename dialog: done, or enter on
								// key-down only.
								if ((actionId == EditorInfo.IME_ACTION_DONE)
										|| (event.getAction() == KeyEvent.ACTION_DOWN && event
												.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

									String fileName = resetId_editText
											.getText().toString().trim();
									// Passes the full original name, the shortened name, the
									// trimmed new text and the device id. This path does not
									// dismiss the dialog.
									addNickName.addNickName(oldFileName,
											realFileName, fileName,
											deviceIdByServ);
									return true;
								} else
									return false;
							} else {
								if ((actionId == EditorInfo.IME_ACTION_DONE)) {
									String fileName = resetId_editText
											.getText().toString().trim();
									
									addNickName.addNickName(oldFileName,
											realFileName, fileName,
											deviceIdByServ);
									return true;
								} else
									return false;
							}
						}
					});

			View.OnClickListener okReset = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String fileName = resetId_editText.getText().toString()
							.trim();
					addNickName.addNickName(oldFileName, realFileName, fileName,
							deviceIdByServ);
				}
			};

			View.OnClickListener cancelReset = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			};

			Button okResetButton = (Button) resetIdDialog
					.findViewById(R.id.rename_ok);
			Button cancelResetButton = (Button) resetIdDialog
					.findViewById(R.id.rename_cancel);

			TextView dialogMessage = (TextView) resetIdDialog
					.findViewById(R.id.renametext);
			// Replaces the shared layout's rename prompt with the nick-name text.
			dialogMessage.setText(R.string.nicknametext);

			okResetButton.setOnClickListener(okReset);
			cancelResetButton.setOnClickListener(cancelReset);

			AlertDialog.Builder resetIdBuilder = new AlertDialog.Builder(
					getActivity());

			myStatusDialog = resetIdBuilder.create();
			// Same zero-spacing attachment as the rename dialog, but the keyboard is not forced
			// open here.
			myStatusDialog.setView(resetIdDialog, 0, 0, 0, 0);
			return myStatusDialog;

		case 28:
			// Type 28 is a notice about a restore being cancelled, and OK dismisses the fragment.
			DialogInterface.OnClickListener positiveListenerShutdown = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			};

			AlertDialog.Builder oBuilderShutdown = new AlertDialog.Builder(
					getActivity());
			oBuilderShutdown.setMessage(R.string.MESG_RESTORE_CANCEL);
			oBuilderShutdown.setPositiveButton(R.string.ok,
					positiveListenerShutdown);
			myStatusDialog = oBuilderShutdown.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);

			return myStatusDialog;

		case 29:

			// Type 29 asks for a share password. It cannot be cancelled, so only its own OK and
			// Cancel buttons close it.
			LayoutInflater inflaterPassword = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View passwordDialog = inflaterPassword.inflate(
					R.layout.customenterpassword, (ViewGroup) getActivity()
							.findViewById(R.id.enclayout));
			final ClearableEditText password_editText = (ClearableEditText) passwordDialog
					.findViewById(R.id.renameval);

			password_editText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {

							// "done" or the enter key submits the password
							if (event != null) {

								if ((actionId == EditorInfo.IME_ACTION_DONE)
										|| (event.getAction() == KeyEvent.ACTION_DOWN && event
												.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

									// Keyboard submission passes the trimmed text to a share-file
									// host, even if it is empty, and then dismisses. Only the OK
									// button below rejects a blank entry.
									if (fragment instanceof ShareFileListFragment) {
										((ShareFileListFragment) fragment)
												.reloadWithName(password_editText
														.getText().toString()
														.trim());
									}

									dismiss();
									return true;
								} else
									return false;
							} else {
								if ((actionId == EditorInfo.IME_ACTION_DONE)) {
									if (fragment instanceof ShareFileListFragment) {
										((ShareFileListFragment) fragment)
												.reloadWithName(password_editText
														.getText().toString()
														.trim());
									}
									dismiss();

									return true;
								} else
									return false;
							}
						}
					});

			View.OnClickListener okPassword = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A blank or spaces-only entry shows a toast and keeps the dialog open.
					// Otherwise the host reloads with the trimmed text and the dialog closes.
					if (password_editText.getText().toString().trim()
							.equals("")) {
						Utility.showToast(getActivity()
								.getApplicationContext(), getResources()
								.getString(R.string.ERROR_EMPTY_PASSWORD));
					} else {
						if (fragment instanceof ShareFileListFragment) {
							((ShareFileListFragment) fragment)
									.reloadWithName(password_editText.getText()
											.toString().trim());
						}
						dismiss();
					}
				}
			};

			View.OnClickListener cancelPassword = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With a share-list host, Cancel also finishes the activity before the dialog
					// is dismissed.
					if (fragment instanceof ShareListFragment) {
						getActivity().finish();
					}
					dismiss();
				}
			};

			Button okPasswordButton = (Button) passwordDialog
					.findViewById(R.id.rename_ok);
			Button cancelPasswordButton = (Button) passwordDialog
					.findViewById(R.id.rename_cancel);

			TextView dialogMessagePassword = (TextView) passwordDialog
					.findViewById(R.id.renametext);
			dialogMessagePassword.setText(R.string.ENTER_SHARE_PASSWORD);

			okPasswordButton.setOnClickListener(okPassword);
			cancelPasswordButton.setOnClickListener(cancelPassword);
			AlertDialog.Builder resetPasswordBuilder = new AlertDialog.Builder(
					getActivity());
			resetPasswordBuilder.setTitle(R.string.ENTER_PASSWORD_TITLE);
			myStatusDialog = resetPasswordBuilder.create();
			myStatusDialog.setView(passwordDialog, 0, 0, 0, 0);
			myStatusDialog.setCancelable(false);
			myStatusDialog.setCanceledOnTouchOutside(false);

			return myStatusDialog;

		case 33: {
			// Type 33 confirms unsharing. Yes calls the host when it is the shared-by-me list, and
			// No only closes.
			DialogInterface.OnClickListener positiveUnshareListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (fragment instanceof SharedByMeFragment) {
						((SharedByMeFragment) fragment)
								.multipleunShareSharedDetails();
					}
				}
			};

			DialogInterface.OnClickListener negativeUnshareListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			};

			AlertDialog.Builder unshareBuilder = new AlertDialog.Builder(
					getActivity());
			unshareBuilder.setMessage(R.string.UNSHARE_CONFIRM_MSG);
			unshareBuilder.setPositiveButton(R.string.yes,
					positiveUnshareListener);
			unshareBuilder.setNegativeButton(R.string.no,
					negativeUnshareListener);
			myStatusDialog = unshareBuilder.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(false);
			return myStatusDialog;
		}

		case 34:
			// Type 34 confirms deleting share history. The host is cast without a type check, so
			// it must be a ShareHistoryListFragment, or the click throws ClassCastException.
			DialogInterface.OnClickListener positiveConfirmListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					((ShareHistoryListFragment) fragment)
							.multipleDeleteSharedDetails();

				}
			};

			DialogInterface.OnClickListener negativeConfirmListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			};

			AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(
					getActivity());
			confirmBuilder.setMessage(R.string.CONFIRM_DELETE_MSG);
			confirmBuilder.setPositiveButton(R.string.yes,
					positiveConfirmListener);
			confirmBuilder.setNegativeButton(R.string.no,
					negativeConfirmListener);
			myStatusDialog = confirmBuilder.create();
			return myStatusDialog;

		case 31:

			// Type 31 shows the delete-confirmation text, and No closes it through dismiss().
			DialogInterface.OnClickListener positiveListenerBack = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

				}
			};

			DialogInterface.OnClickListener negativeListenerBack = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			};

			AlertDialog.Builder buildBack = new AlertDialog.Builder(
					getActivity());
			buildBack.setMessage(R.string.CONFIRM_DELETE_MSG);
			buildBack.setPositiveButton(R.string.yes, positiveListenerBack);
			buildBack.setNegativeButton(R.string.no, negativeListenerBack);
			myStatusDialog = buildBack.create();
			return myStatusDialog;

		case 13:

			// Types 13 and 14 are cancelable spinners with the checking and posting texts; outside
			// taps do not close them.
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(this.getResources().getString(
					R.string.CHECKING_WITH_TWITTER));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);

			return myProgressDialog;

		case 14:

			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(this.getResources().getString(
					R.string.MESG_TWEETING));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);

			return myProgressDialog;

		case 20:
		case 30:

			// Cases 35, 36, 38, 43 and 10 read their texts from myCon, so they must be created
			// through a constructor that supplies a context. The matching listener interface must
			// also be supplied, or a click dereferences null.
			CharSequence[] items = { getActivity().getResources().getString(
					R.string.INTERNAL_MEMORY),
					getActivity().getResources().getString(R.string.EXTERNAL_MEMORY) };
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.RESTORE_PATH);

			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0: {

						showSDcardInterface.path_InternalMemory();
					}
						break;

					case 1: {
						showSDcardInterface.path_ExternalMemory();
					}
						break;
					}
				}
			});

			myStatusDialog = builder.create();
			myStatusDialog.setCancelable(true);
			// Both back and an outside tap close the chooser without calling either path.
			myStatusDialog.setCanceledOnTouchOutside(true);
			return myStatusDialog;
		case 37: {

			// Type 37 confirms deleting a device folder. The target fragment must implement
			// DeleteDeviceFolderInterface, and the arguments supply device_name, device_id and
			// deviceType.
			final String deviceName = getArguments().getString(
					"device_name");
			final String deviceIdbyServ = getArguments().getString(
					"device_id");
			final String deviceType = getArguments().getString(
					"deviceType");

			final DeleteDeviceFolderInterface deviceFolderDelete = (DeleteDeviceFolderInterface) getTargetFragment();
			DialogInterface.OnClickListener positiveListenerDeviceDelete = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Yes deletes first and then dismisses, so the dialog stays up until the call
					// returns.
					deviceFolderDelete.deleteDeviceFolder(deviceName,
							deviceIdbyServ, deviceType);
					dialog.dismiss();
				}
			};

			DialogInterface.OnClickListener negativeListenerDeviceDelete = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			AlertDialog.Builder oBuilderDeviceDelete = new AlertDialog.Builder(
					getActivity());
			oBuilderDeviceDelete
					.setMessage(R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE);
			oBuilderDeviceDelete.setPositiveButton(R.string.yes,
					positiveListenerDeviceDelete);
			oBuilderDeviceDelete.setNegativeButton(R.string.no,
					negativeListenerDeviceDelete);
			myStatusDialog = oBuilderDeviceDelete.create();
			myStatusDialog.setCancelable(true);
			return myStatusDialog;
		}

		case 35: {

			// Type 35 is a two-item device menu: nick name at 0, delete at 1. Both forward the
			// filename and device_id arguments, and delete also passes deviceType.
			CharSequence[] items2 = {
					myCon.getResources().getString(R.string.nicknametext),
					myCon.getResources().getString(R.string.delete) };
			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());

			final String nickNameFileName = getArguments().getString(
					"filename");
			final String nickNameDeviceIdByServ = getArguments().getString(
					"device_id");
			final String nickNameDeviceType = getArguments().getString(
					"deviceType");

			builder2.setItems(items2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0: {
						nickNameMenuInterface.onNickNameMenuOptionSelected(
								nickNameFileName, nickNameDeviceIdByServ);
						dialog.dismiss();

					}
						break;

					case 1: {

						nickNameMenuInterface.onDeleteMenuOptionSelected(
								nickNameFileName, nickNameDeviceIdByServ,
								nickNameDeviceType);
						dialog.dismiss();

					}
						break;
					}
				}
			});

			myStatusDialog = builder2.create();
			// The title feature is dropped right after create, before the framework shows the
			// dialog, so the menu appears without a title bar.
			myStatusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(true);

			return myStatusDialog;

		}

		case 38: {

			// Type 38 is like type 35, except item 1 resets the device id instead of deleting, and
			// deviceType is not read.
			CharSequence[] items2 = {
					myCon.getResources().getString(R.string.nicknametext),
					myCon.getResources().getString(R.string.reset_id) };
			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());

			final String nickNameFileName = getArguments().getString(
					"filename");
			final String nickNameDeviceIdByServ = getArguments().getString(
					"device_id");
			builder2.setItems(items2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0: {
						nickNameMenuInterface.onNickNameMenuOptionSelected(
								nickNameFileName, nickNameDeviceIdByServ);
						dialog.dismiss();

					}
						break;

					case 1: {

						nickNameMenuInterface.onResetOptionSelected(
								nickNameFileName, nickNameDeviceIdByServ);
						dialog.dismiss();

					}
						break;
					}
				}
			});

			myStatusDialog = builder2.create();
			myStatusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(true);

			return myStatusDialog;

		}

		case 36: {

			// Type 36 is a one-item menu that only offers delete, forwarding filename, device_id
			// and deviceType.
			CharSequence[] items2 = { myCon.getResources().getString(
					R.string.delete) };
			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());

			final String deleteUserIdfileName = getArguments().getString(
					"filename");
			final String deleteUserIdByServ = getArguments().getString(
					"device_id");
			final String deleteDeviceType = getArguments().getString(
					"deviceType");
			builder2.setItems(items2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {

					case 0: {

						nickNameMenuInterface.onDeleteMenuOptionSelected(
								deleteUserIdfileName, deleteUserIdByServ,
								deleteDeviceType);
						dialog.dismiss();

					}
						break;
					}
				}
			});

			myStatusDialog = builder2.create();
			myStatusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(true);

			return myStatusDialog;

		}

		case 11:

			// Types 11, 39, 40 and 42 are spinners with link, offline, shortcut and reset texts.
			// Type 11 can be cancelled with back; the other three cannot be cancelled at all.
			myProgressDialog = new ProgressDialog(getActivity());
			this.myProgressDialog.setMessage(getResources().getString(
					R.string.MESG_CREATE_LINK));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;

		case 39:
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(getResources().getString(
					R.string.adding_to_offline));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(false);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;

		case 40:
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(getResources().getString(
					R.string.adding_to_shortcut));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(false);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;

		case 41: {
			// Type 41 confirms resetting a device id. Only a FileFragment_new host acts on it,
			// receiving the device_name argument, and the dialog closes either way.
			final String device_name = getArguments().getString(
					"device_name");
			DialogInterface.OnClickListener positiveListenerDeviceId = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					if (fragment instanceof FileFragment_new) {

						((FileFragment_new) fragment)
								.resetDeviceID(device_name);
					}

					dialog.dismiss();
				}
			};

			DialogInterface.OnClickListener negativeListenerDeviceId = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			AlertDialog.Builder oBuilderDeviceId = new AlertDialog.Builder(
					getActivity());
			oBuilderDeviceId.setMessage(R.string.reset_device_id);
			oBuilderDeviceId.setPositiveButton(R.string.yes,
					positiveListenerDeviceId);
			oBuilderDeviceId.setNegativeButton(R.string.no,
					negativeListenerDeviceId);
			myStatusDialog = oBuilderDeviceId.create();

			myStatusDialog.setCancelable(true);
			return myStatusDialog;
		}

		case 42:

			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(this.getResources().getString(
					R.string.reset_dialog));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(false);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;

		case 43: {

			// Type 43 is a menu whose items depend on the encStatus string and the
			// shouldShowShareOrResetID flag. encStatus must be present, because equalsIgnoreCase
			// is called on it.
			final String iNickNameFileName = getArguments().getString(
					"filename");

			final String iNickNameEncstatus = getArguments().getString(
					"encStatus");
			final boolean iNickNameShareDeleteShouldShowShareorReset = getArguments()
					.getBoolean("shouldShowShareOrResetID");

			AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());
			CharSequence items3[] = new CharSequence[] {};
			// The items are chosen as follows. Private with the flag false gives reset only. Not
			// private with the flag true gives share only. Not private with the flag false gives
			// share, then reset. Private with the flag true matches no branch and leaves the menu
			// empty.
			if (iNickNameEncstatus.equalsIgnoreCase("private")
					&& !iNickNameShareDeleteShouldShowShareorReset) {
				items3 = new CharSequence[] { myCon.getResources().getString(
						R.string.reset_id) };
			} else if (!iNickNameEncstatus.equalsIgnoreCase("private")
					&& iNickNameShareDeleteShouldShowShareorReset) {

				items3 = new CharSequence[] { myCon.getResources().getString(
						R.string.share) };
			} else if (!iNickNameEncstatus.equalsIgnoreCase("private")) {
				items3 = new CharSequence[] {
						myCon.getResources().getString(R.string.share),
						myCon.getResources().getString(R.string.reset_id) };
			}

			builder3.setItems(items3, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					// Item 0 means reset for private entries and share for the others, matching
					// the arrays above. Item 1 appears only in the share-then-reset menu, so it
					// always means reset. Both resets pass an empty device id.
					switch (item) {
					case 0: {
						if (iNickNameEncstatus.equalsIgnoreCase("private")) {
							nickNameMenuInterface.onResetOptionSelected(
									iNickNameFileName, "");
							dialog.dismiss();
						} else {
							nickNameMenuInterface.onShareMenuOptionSelected(iNickNameFileName);
							dialog.dismiss();
						}

					}
						break;

					case 1: {

						nickNameMenuInterface.onResetOptionSelected(
								iNickNameFileName, "");
						dialog.dismiss();

					}
						break;

					}
				}
			});

			myStatusDialog = builder3.create();

			myStatusDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(true);
			return myStatusDialog;

		}

		case 10:

			final CharSequence items_eamilLink[];

			// Type 10 is a link-sharing menu. When SDK_INT is 7 or lower the wall-post item is
			// left out, so the items after it move up one place, and the click handler uses the
			// same test to map indices.
			if (Build.VERSION.SDK_INT <= 7) {
				items_eamilLink = new CharSequence[] {
						myCon.getResources()
								.getString(R.string.emailLink),
						myCon.getResources().getString(R.string.tweet),
						myCon.getResources().getString(R.string.copy_Link) };
			}

			else {
				items_eamilLink = new CharSequence[] {
						myCon.getResources()
								.getString(R.string.emailLink),
						myCon.getResources().getString(R.string.post_on_wall),
						myCon.getResources().getString(R.string.tweet),
						myCon.getResources().getString(R.string.copy_Link) };
			}

			AlertDialog.Builder builderEmail = new AlertDialog.Builder(getActivity());
			builderEmail.setTitle(R.string.share);

			builderEmail.setItems(items_eamilLink,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// For example, on a newer device the indices mean 0 email, 1 wall
							// post, 2 tweet, 3 copy link. At SDK 7 or lower they mean 0 email, 1
							// tweet, 2 copy link.
							switch (item) {

							case 0: {

								shareInterface.emailLink();
								dialog.dismiss();

							}

								break;
							case 1: {
								if (Build.VERSION.SDK_INT <= 7) {
									shareInterface.twtMesg();
									dialog.dismiss();

								} else {
									shareInterface.postOnWall();
									dialog.dismiss();
								}

							}

								break;
							case 2: {

								if (Build.VERSION.SDK_INT <= 7) {
									shareInterface.copyPublicLink();
									dialog.dismiss();

								} else {
									shareInterface.twtMesg();
									dialog.dismiss();

								}
							}

								break;
							case 3: {
								shareInterface.copyPublicLink();
								dialog.dismiss();
							}
								break;
							case 4: {
								dialog.dismiss();
								
							}
							
								break;

							}
						}
					});

			myStatusDialog = builderEmail.create();
			myStatusDialog.setCancelable(true);
			myStatusDialog.setCanceledOnTouchOutside(true);
			return myStatusDialog;

		default:
			// Any type without a case here, for example 4 or 12, gets whatever the base class
			// builds.
			return super.onCreateDialog(savedInstanceState);
		}

	}

	private void logOutFromApp() {
		// Deletes the app's stored data on a new thread instead of the calling UI thread. The
		// method returns at once, so the dialog closes without waiting for the deletion. It needs
		// oActivity to have been set by onAttach.
		Runnable deleteTask = new Runnable() {
			public void run() {

				Utility.deleteAlldata(oActivity.getApplicationContext());

			}
		};
		Thread thread = new Thread(deleteTask);
		thread.start();

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Back on a cancelable dialog lands here. The fragment is dismissed and onDismiss is
		// called directly, before the base handler runs.
		dismiss();
		onDismiss(dialog);
		super.onCancel(dialog);
	}

	@Override
	public void onDestroy() {
		// Clears the host reference so this retained fragment no longer holds the old screen.
		// dismiss() can throw if the fragment's state has already been saved, so any error is only
		// printed and super.onDestroy() still runs.
		try {
			fragment = null;
			dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

}
