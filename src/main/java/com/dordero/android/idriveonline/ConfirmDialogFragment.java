/*
 * Builds one of two dialogs, chosen by an integer mode: a confirmation with OK and Cancel over a
 * custom text layout, or a progress dialog with a loading message. Any other mode falls back to
 * the base class dialog. The mode comes from a constructor and is saved in onSaveInstanceState so
 * that onCreateDialog can read it back after recreation. The OK button reports to a
 * ConfirmListener.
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

public class ConfirmDialogFragment extends BaseDialogFragment
{
	ConfirmListener listener;
	
	final int OLD_ACCOUNTS = 1;
	final int PROCESSING = 0;
	/**
	 * Starts at 50, which matches neither case, so the no-argument constructor without saved state
	 * yields the base class dialog.
	 */
	int mode = 50;
	
    public interface ConfirmListener
    {
        void onConfirmed();
    }
    
    /**
     * Used when the framework recreates the fragment; the mode is restored from the saved state
     * and the listener is taken from the activity when it implements ConfirmListener.
     */
    public ConfirmDialogFragment()
    {
    }
    
    public ConfirmDialogFragment(int mode)
    {
    	this.mode = mode;
    }
    
    public ConfirmDialogFragment(int mode, ConfirmListener listener)
    {
    	this.mode = mode;
        this.listener = listener;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A saved mode wins over the constructor value, and the current value is used only when
        // the key is absent.
        if (savedInstanceState != null)
            mode = savedInstanceState.getInt("mode", mode);
        // The listener is not saved with the state, so after recreation only the activity can
        // supply it.
        if (listener == null && getActivity() instanceof ConfirmListener)
            listener = (ConfirmListener) getActivity();
    	DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener()
        {
            // Needs a listener, set by the two-argument constructor or taken from the activity.
            public void onClick(DialogInterface dialog, int id)
            {
            	// pass on positive user selection
                listener.onConfirmed();
                // Dismisses after notifying, so the listener runs while the dialog is still
                // showing.
                dialog.dismiss();
            }
        };
        
        DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            	dialog.dismiss();
            }
        };
       
        Dialog alertDialog;

        switch (this.mode) {
            default:
                // Returns at once, so the cancel settings below apply only to the two dialogs
                // built here.
                return super.onCreateDialog(savedInstanceState);

            case OLD_ACCOUNTS:
                LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View customView = inflater.inflate(R.layout.custom_dialog, null);
                TextView tv = customView.findViewById(R.id.text);
                tv.setText(R.string.CONFIRM_MESSAGE_OLD_ACCOUNT);

                AlertDialog.Builder cdl = new AlertDialog.Builder(requireActivity());
                cdl.setView(customView);
                cdl.setPositiveButton(R.string.ok, OkClick);
                cdl.setNegativeButton(R.string.cancel, CancelClick);
                alertDialog = cdl.create();
                break;

            case PROCESSING:
                alertDialog = new ProgressDialog(requireActivity());
                ((ProgressDialog) alertDialog).setMessage(getResources().getString(R.string.MESG_LOADING));
                break;
        }

    	// Back closes either dialog, but a tap outside it does not.
    	alertDialog.setCancelable(true);
    	alertDialog.setCanceledOnTouchOutside(false);
    	
        return alertDialog;
    }
}
