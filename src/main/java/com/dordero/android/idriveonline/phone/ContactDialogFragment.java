/*
 * Builds one of several dialogs for contact backup and restore, chosen by the dialogType given to
 * the constructor: three non-cancelable-by-touch progress spinners, a restore-mode chooser, and a
 * backup confirmation. The confirmation starts MyContactService with a one-item upload list. The
 * fragment-taking show overloads record whether a details or a listing fragment will receive the
 * restore choice, and exactly one of them is kept. Cancellation is handed to the listener passed
 * in at construction.
 */
package com.dordero.android.idriveonline.phone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.IDriveDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.Utility;

import java.util.ArrayList;

/**
 * Lint would flag the non-default constructor. State set through it is not stored in the arguments
 * bundle, so a framework-recreated instance gets only what the no-arg constructor sets.
 */
@SuppressLint("ValidFragment")
public class ContactDialogFragment extends IDriveDialogFragment {
	/**
	 * Values 1 to 5 and 50 each select a case in onCreateDialog, and any other value makes it
	 * return null.
	 */
	private int dialogType;
	OnCancelListener onCancelListener;

	private ProgressDialog myProgressDialog = null;
	private String strSelectedDrivePath;
	private String strFileLocalPath;
	MyContactDetailsFragment contactDetailsFragment;
	MyContactListingFragment contactListingFragment;
	private AlertDialog myStatusDialog;
	String strErrorMessage;	
	public ContactDialogFragment() {
		// 50 makes onCreateDialog defer to the base class dialog, and no cancel listener is set.
		dialogType=50;
	}
	public ContactDialogFragment(int dialogType,OnCancelListener onCancelListener) {
		this.dialogType = dialogType;
		this.onCancelListener=onCancelListener;
	}
	@Override
	public int show(FragmentTransaction transaction, String tag)
  {
      return super.show(transaction, tag);
  }

	/**
	 * Clears the listing fragment so case 2 routes the restore choice to this details fragment
	 * alone.
	 */
	public int show(FragmentTransaction transaction,String tag,MyContactDetailsFragment act)
	{
		contactDetailsFragment =act;
		contactListingFragment=null;
		return super.show(transaction, tag);
	}
	/**
	 * Clears the details fragment, so case 2 builds on and calls back into this listing fragment.
	 */
	public int show(FragmentTransaction transaction,String tag,MyContactListingFragment objFrag)
	{
		contactDetailsFragment =null;
		contactListingFragment=objFrag;
		return super.show(transaction, tag);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		switch (dialogType)
		{
			case 50: // default dialog of the base class
				return super.onCreateDialog(savedInstanceState);

            case 3: // progress while creating a link
            {
                myProgressDialog = new ProgressDialog(getActivity());
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_CREATE_LINK));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;
            }
			case 2: // choice of restore mode
			{
				CharSequence[] items = { getActivity().getApplicationContext().getResources().getString(R.string.RESTORE_ADDRESSBOOK),
										         getActivity().getApplicationContext().getResources().getString(R.string.DELETE_ADDRESSBOOK_AND_RESTORE)};
				AlertDialog.Builder builder = null;
				// Case 2 requires show to have been called with one of the fragment overloads. The
				// dialog is built on the details fragment's activity when one is set, otherwise on
				// the listing fragment's activity.
				if(this.contactDetailsFragment == null)
					builder= new AlertDialog.Builder(this.contactListingFragment.getActivity());
				else
					builder= new AlertDialog.Builder(this.contactDetailsFragment.getActivity());
				builder.setTitle(R.string.HOW_DO_U_LIKETO_RESTORE_CONTACTS);
				builder.setItems(items, new DialogInterface.OnClickListener()
	            {
	              @Override
	              public void onClick(DialogInterface dialog, int item)
	              {
	            	  boolean isDeleteContact=false;
	            	  // Index 1 is the second item, delete-and-restore, so only that choice sets
	            	  // isDeleteContact. Index 0 restores without deleting.
	            	  if(item == 1)
	            		  isDeleteContact=true;
	            	  
	            	  if(contactDetailsFragment == null)
					  		contactListingFragment.launchRestoreTask(isDeleteContact);
	            	  else
	            		    contactDetailsFragment.launchRestoreTask(isDeleteContact);
	              }
				   
	            });
				myStatusDialog = builder.create();
	            return myStatusDialog;
			}			
        case 1: // loading progress
        {
            myProgressDialog = new ProgressDialog(getActivity());
            myProgressDialog.setMessage(getResources().getString(R.string.MESG_LOADING));
            myProgressDialog.setIndeterminate(true);
            myProgressDialog.setCancelable(true);
            myProgressDialog.setCanceledOnTouchOutside(false);
            return myProgressDialog;
        }
        case 5: // progress while restoring contacts, back key blocked
        {
            myProgressDialog = new ProgressDialog(getActivity());
            myProgressDialog.setMessage(getResources().getString(R.string.MESG_RESTORING_CONTACTS));
            myProgressDialog.setIndeterminate(true);
            // Restoring must not be interrupted, so the dialog is neither cancelable nor dismissed
            // by an outside touch, and the key listener below also swallows Back.
            myProgressDialog.setCancelable(false);
            myProgressDialog.setCanceledOnTouchOutside(false);
            DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes Back so the dialog stays up. Every other key returns
                    // false and is handled normally.
                    if(keyCode == KeyEvent.KEYCODE_BACK)
                        return true;
                    return false;
                }
            };
            myProgressDialog.setOnKeyListener(keyListener);

            return myProgressDialog;
        }
        case 4: // backup confirmation
        {
            Bundle bundle = getArguments();
            if(bundle != null)
            {
                strSelectedDrivePath = bundle.getString("selecteddrivepath");
                strFileLocalPath = bundle.getString("localfilepath");
                // A missing local path becomes "" so the substring call in the OK handler does not
                // fail on null.
                if(strFileLocalPath == null)
                    strFileLocalPath = "";
            }
            else
            {
                strSelectedDrivePath = "";
                strFileLocalPath = "";
            }
            DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // check if contacts still exist
                    boolean bExistContacts = MyContactListingFragment.checkContactsExist(getActivity());
                    if(bExistContacts)
                    {
                        SharedPreferences prefs = getActivity().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        // The "isbackup" flag is committed before the service is started.
                        prefsEditor.putBoolean("isbackup", true);
                        prefsEditor.commit();

                        //Backup Address book
                        //start myContact Service
                        Intent myContactbkIntent = null;
                        myContactbkIntent = new Intent(getActivity(), MyContactService.class);

                        ArrayList<Object> backUplist = new ArrayList<Object>();
                        // Takes the text after the last '/', for example "/sdcard/c.vcf" gives
                        // "c.vcf". For an empty path, lastIndexOf returns -1 and the result is "".
                        String fileName = strFileLocalPath.substring(strFileLocalPath.lastIndexOf("/") + 1);
                        // The element order the service reads is local path, file name, drive
                        // folder with a trailing '/', then the "backup" marker.
                        String[] fileToBeUploaded = new String[]{strFileLocalPath, fileName, strSelectedDrivePath + "/", "backup"};
                        backUplist.add(fileToBeUploaded);

                        Bundle dataBundle = new Bundle();
                        ParcelList pl = new ParcelList();
                        pl.setList(backUplist);
                        dataBundle.putParcelable("filelist", pl);
                        myContactbkIntent.putExtras(dataBundle);
                        // Passed as a string, and here always "1" because backUplist holds one
                        // entry.
                        myContactbkIntent.putExtra("uploadfilecount", Integer.toString(backUplist.size()));
                        getActivity().startService(myContactbkIntent);
                    }
                    else
                    {
                        Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.ERROR_ADDR_EMPTY));
                    }
                }
            };
            DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

					/* User clicked Cancel */
                }
            };

            // The message text is set on the inflated custom_dialog layout, and that view becomes
            // the dialog body instead of a plain message.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.custom_dialog,
                    (ViewGroup) getActivity().findViewById(R.id.layout_root));

            TextView msg = (TextView) layout.findViewById(R.id.text);
            msg.setText(R.string.BACKUP_CONFIRM_DEVICE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(layout);

            builder.setPositiveButton(R.string.ok,
                    okClickListener);

            builder.setNegativeButton(R.string.cancel,
                    cancelClickListener);

            Dialog alertdialog = builder.create();
            myStatusDialog = (AlertDialog) alertdialog;
            return myStatusDialog;
        }
		default:
			return null;
		}
		
	}

	@Override
	public void onCancel(DialogInterface dialog) 
	{
		// Only the listener given to the two-argument constructor is told. Instances built with
		// the no-arg constructor ignore cancellation.
		if(onCancelListener!=null)
		{
			this.onCancelListener.onCancel(dialog);
		}
	}	
}
