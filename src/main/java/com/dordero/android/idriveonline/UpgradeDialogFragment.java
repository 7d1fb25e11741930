/*
 * Creates one of several dialogs, chosen by the id given at construction. Id 0 gives a cancellable
 * loading progress dialog, and id 1 gives a confirmation with OK and Cancel, where OK calls
 * gotoWebLogin on the supplied interface. Any other id falls back to the parent's onCreateDialog,
 * as does the 50 set by the no-argument constructor.
 */
package com.dordero.android.idriveonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class UpgradeDialogFragment extends IDriveDialogFragment {
	/**
	 * Used only by the OK button of id 1, and set only by the two-argument constructor.
	 */
	ConfirmationDialogFragmentInterface confirmationInterface;
	/**
	 * Kept in a field and not in arguments, so a fragment the framework rebuilds through the
	 * no-argument constructor gets 50.
	 */
	int id;
	public static final String TAG = "upgrade";
	
	public UpgradeDialogFragment(int id,ConfirmationDialogFragmentInterface confirmationInterface){
		this.id=id;
		this.confirmationInterface=confirmationInterface;
	}
	
	public UpgradeDialogFragment(int id){
		this.id=id;		
	}
	
	public UpgradeDialogFragment() {
		this.id=50;
	}

	public interface ConfirmationDialogFragmentInterface{
		public void gotoWebLogin();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		switch(id){
		case 0:
			ProgressDialog dialog=new ProgressDialog(getActivity());
			dialog.setMessage(getResources().getString(R.string.MESG_LOADING));
			// Back cancels the dialog, but a touch outside it does not.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		case  1:
			DialogInterface.OnClickListener listenerPositive = new
			DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Calls the listener before dismissing the dialog.
				confirmationInterface.gotoWebLogin();
				dialog.dismiss();
			}
		};
		DialogInterface.OnClickListener listenerNegative = new
			DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			};		

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because setView places it inside the dialog.
		View view = inflater.inflate(R.layout.custom_dialog, null);

		TextView txtView=(TextView)view.findViewById(R.id.text);
		txtView.setText(R.string.CONFIRM_MESSAGE_OLD_ACCOUNT);
		AlertDialog.Builder builder = 
			new AlertDialog.Builder(getActivity());
		builder.setView(view);

		builder.setPositiveButton(R.string.ok,
				listenerPositive);
		builder.setNegativeButton(R.string.cancel,
				listenerNegative);
		AlertDialog dialog1 = builder.create();
		// Cancelled by Back but not by a touch outside.
		dialog1.setCancelable(true);
		dialog1.setCanceledOnTouchOutside(false);
		return dialog1;
		default:
			// Ids other than 0 and 1 use the parent's dialog.
			return super.onCreateDialog(savedInstanceState);
			
		}
		
	}
}
