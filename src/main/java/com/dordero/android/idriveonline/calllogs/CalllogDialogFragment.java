/*
 * Builds one of several call-log dialogs chosen by the dialogType given at construction. Types 1,
 * 3 and 6 are progress dialogs for loading, link creation and restoring. Types 2, 4 and 5 are
 * restore-option lists that pass the user's choice to the listing fragment's launchRestoreTask.
 * The list dialogs use calllogListingFragment, which only the three-argument show sets, so that
 * overload must be used for those types. Cancellation is forwarded to the listener given at
 * construction.
 */
package com.dordero.android.idriveonline.calllogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.IDriveDialogFragment;
import com.dordero.android.idriveonline.R;

/**
 * Class for calllog dialog fragment
 */

public class CalllogDialogFragment extends IDriveDialogFragment {
	
	/**
	 * Read only in onCreateDialog. Any value other than 1 to 6, including the 50 set by the
	 * no-argument constructor, matches no case and falls through to the superclass dialog.
	 */
	private int dialogType;
	private ProgressDialog myProgressDialog = null;
	private AlertDialog myStatusDialog;
	/**
	 * Gets this fragment's onCancel calls; when it is null, onCancel does nothing further.
	 */
	DialogInterface.OnCancelListener onCancelListener;
	String strErrorMessage;
	
	private String strFileLocalPath;
	private String strSelectedDrivePath;
	
	CalllogListingFragment calllogListingFragment;
	
	/**
	 * Leaves the cancel listener null and sets a type that no case in onCreateDialog handles.
	 */
	CalllogDialogFragment() {
		this.dialogType = 50;
	}
	
	CalllogDialogFragment(int dialogType,
			DialogInterface.OnCancelListener onCancelListener) {
		this.dialogType = dialogType;
		this.onCancelListener = onCancelListener;
	}
	
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		return super.show(transaction, tag);
	}
	
	/**
	 * The listing fragment must be stored before showing, because the list dialogs are built on
	 * its activity and call back into it when an item is picked.
	 */
	public int show(FragmentTransaction transaction, String tag, CalllogListingFragment calllogListingFragment) {
		this.calllogListingFragment = calllogListingFragment;
		return super.show(transaction, tag);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog returnDialog = null;
		switch (dialogType) {
		case 1:
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(getResources().getString(R.string.MESG_LOADING));
			myProgressDialog.setIndeterminate(true);
			// Back or cancel() can dismiss this dialog, but a touch outside it cannot.
			myProgressDialog.setCancelable(true);myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;
			
		case 2:
			CharSequence[] items = {getActivity().getApplicationContext().getResources()
					.getString(R.string.RESTORE_CALLLOGS),
					getActivity().getApplicationContext().getResources().getString(R.string.DELETE_CALLLOGS_AND_RESTORE)};
			
			AlertDialog.Builder myAlertBuilder = new AlertDialog.Builder(calllogListingFragment.getActivity());
			
			myAlertBuilder.setTitle(R.string.CALLLOG_RESTORE_DAILOG_TITLE);
			myAlertBuilder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					
					boolean isCalllogRemove = false;
					// Index 1 is the delete-and-restore entry, so only that choice passes true;
					// index 0 passes false.
					if(item == 1)
						isCalllogRemove = true;
					calllogListingFragment.launchRestoreTask(isCalllogRemove);
				}
			});
			
			AlertDialog alert = myAlertBuilder.create();
			returnDialog = alert;
			myStatusDialog = returnDialog;
			return returnDialog;
			
		case 4:
		case 5:
			// Types 4 and 5 share one list that offers only the plain restore option.
			CharSequence[] itemsAll = {getActivity().getApplicationContext().getResources()
					.getString(R.string.RESTORE_CALLLOGS)};
			
			AlertDialog.Builder myAlertBuilderAll = new AlertDialog.Builder(calllogListingFragment.getActivity());
			
			myAlertBuilderAll.setTitle(R.string.CALLLOG_RESTORE_DAILOG_TITLE);
			myAlertBuilderAll.setItems(itemsAll, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					
					boolean isCalllogRemoveAll = false;
					if(item == 1)
						isCalllogRemoveAll = true;
					calllogListingFragment.launchRestoreTask(isCalllogRemoveAll);
				}
			});
			
			AlertDialog alertAll = myAlertBuilderAll.create();
			returnDialog = alertAll;
			myStatusDialog = returnDialog;
			return returnDialog;
			
		case 3:
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(getResources().getString(R.string.MESG_CREATE_LINK));
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;
		

		case 6:
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage(getResources().getString(R.string.MESG_RESTORING_CALLLOGS));
			myProgressDialog.setIndeterminate(true);
			// Not cancelable, so this progress dialog stays until code dismisses it.
			myProgressDialog.setCancelable(false);myProgressDialog.setCanceledOnTouchOutside(false);
			
			// Swallow the back key while restoring
			DialogInterface.OnKeyListener myKeyListener = new DialogInterface.OnKeyListener()
			{
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						return true;
						default:
							break;
					}
					// Keys other than back go on to the dialog's default handling.
					return false;
				}
			};
			myProgressDialog.setOnKeyListener(myKeyListener);
			return myProgressDialog;
		default:
			break;
		}
		
		// Reached only for types outside 1 to 6.
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		if(onCancelListener!=null)
			onCancelListener.onCancel(dialog);
	}
}
