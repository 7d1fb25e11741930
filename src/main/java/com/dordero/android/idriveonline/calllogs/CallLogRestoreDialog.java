/*
 * Builds one of several dialogs for the call-log list, chosen by the dialogType fixed at
 * construction. Types 1, 3 and 6 are indeterminate progress dialogs, for loading, link creation
 * and restoring. Type 2 offers restore or delete-and-restore, types 4 and 5 offer restore only,
 * and any other type falls back to the base dialog. The choice dialogs call back into the list
 * fragment through launchRestoreTask, so they must be shown through showWithCallback. A cancel is
 * passed on to the optional listener.
 */
package com.dordero.android.idriveonline.calllogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.BaseDialogFragment;
import com.dordero.android.idriveonline.R;

@SuppressLint("ValidFragment")
public class CallLogRestoreDialog extends BaseDialogFragment {

    /**
     * May be null, in which case cancels are not reported.
     */
    DialogInterface.OnCancelListener cancelListener;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog = null;
    private int dialogType;
    CalllogListingFragment listFragment;

    /**
     * Stores the list fragment before showing. Types 2, 4 and 5 build their dialog from
     * listFragment.requireActivity() and send the choice to it, so those types need this path and
     * not the plain show.
     */
    public int showWithCallback(FragmentTransaction transaction,
                                String tag, CalllogListingFragment listFrag) {
        listFragment = listFrag;

        return super.show(transaction, tag);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        switch (dialogType) {
            // loading progress
            case 1:
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(
                        R.string.MESG_LOADING));
                progressDialog.setIndeterminate(true);
                // Being cancelable lets the back key cancel the dialog, which reaches onCancel and
                // the listener. It still cannot be dismissed by touching outside.
                progressDialog.setCancelable(true);
                progressDialog
                        .setCanceledOnTouchOutside(false);

                return progressDialog;

            // restore options: restore, or delete existing and restore
            case 2:

                final CharSequence[] items = {
                        requireActivity().getApplicationContext().getResources()
                                .getString(R.string.RESTORE_CALLLOGS),
                        requireActivity().getApplicationContext().getResources()
                                .getString(
                                        R.string.DELETE_CALLLOGS_AND_RESTORE)};
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        listFragment.requireActivity());
                builder.setTitle(R.string.CALLLOG_RESTORE_DAILOG_TITLE);
                // Index 0 is plain restore and index 1 is delete-then-restore. For example,
                // tapping the second entry calls launchRestoreTask(true).
                builder.setItems(items, (dialog, item) -> {
                    boolean deleteFirst = false;
                    if (item == 1) {
                        deleteFirst = true;
                    }
                    listFragment.launchRestoreTask(deleteFirst);
                });

                alertDialog = builder.create();

                return alertDialog;
            // link creation progress
            case 3:

                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(
                        R.string.MESG_CREATE_LINK));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog
                        .setCanceledOnTouchOutside(false);

                return progressDialog;
            // restore options: restore only
            case 4:
            case 5:
                final CharSequence[] items2 = {
                        requireActivity().getApplicationContext().getResources()
                                .getString(R.string.RESTORE_CALLLOGS)};
                AlertDialog.Builder builder2 = new AlertDialog.Builder(
                        listFragment.requireActivity());
                builder2.setTitle(R.string.CALLLOG_RESTORE_DAILOG_TITLE);
                // With only one item the index is always 0, so restore runs with deleteFirst
                // false.
                builder2.setItems(items2, (dialog, item) -> {
                    boolean deleteFirst = false;
                    if (item == 1) {
                        deleteFirst = true;
                    }
                    listFragment.launchRestoreTask(deleteFirst);
                });

                alertDialog = builder2.create();

                return alertDialog;
            // restore progress, not dismissable with the back key
            case 6:

                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(
                        R.string.MESG_RESTORING_CALLLOGS));
                progressDialog.setIndeterminate(true);
                // Not cancelable, and the key listener returns true for KEYCODE_BACK, consuming
                // it. Only code can dismiss this dialog.
                progressDialog.setCancelable(false);
                progressDialog
                        .setCanceledOnTouchOutside(false);

                DialogInterface.OnKeyListener onSearchKeyListener = (arg0, arg1, arg2) -> arg1 == KeyEvent.KEYCODE_BACK;
                progressDialog.setOnKeyListener(onSearchKeyListener);
                return progressDialog;
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }

    /**
     * type picks the dialog in onCreateDialog, and cancel may be null.
     */
    CallLogRestoreDialog(int type, DialogInterface.OnCancelListener cancel) {

        dialogType = type;
        cancelListener = cancel;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
