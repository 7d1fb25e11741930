/*
 * Builds one of several dialogs, chosen by the integer type given at construction: indeterminate
 * progress dialogs for loading, restoring events and creating a link; a list of restore choices;
 * and a confirmation before a device calendar backup. The three-argument show overloads record
 * which calendar fragment (the listing or the details one) receives the restore choice, and
 * onCreateDialog reads those references when it builds the list dialogs. The backup confirmation
 * reads its paths from the fragment arguments, sets a preference flag and starts
 * CalendarBackupService with a one-entry parcel. Cancel events go to the listener passed to the
 * constructor.
 */
package com.dordero.android.idriveonline.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.calendar.CalendarBackupService;
import app.calendar.ObjectListParcel;
import util.AppPrefs;

import com.dordero.android.idriveonline.BaseDialogFragment;
import com.dordero.android.idriveonline.R;

import java.util.ArrayList;

public class CalendarDialogFragment extends BaseDialogFragment {

    /**
     * Holds the progress dialog that onCreateDialog built last, for types 1, 3 and 6.
     */
    private ProgressDialog progressDialog;

    /**
     * Gets restore clicks whenever it is non-null. Each three-argument show sets one of these two
     * references and clears the other.
     */
    CalendarDetailsFragment parentFragment;

    /**
     * Gets restore clicks when parentFragment is null. The cancel button of the backup
     * confirmation also uses it.
     */
    CalendarListingFragment listFragment;

    /**
     * Holds the alert dialog built for types 2, 4 and 5.
     */
    private AlertDialog dialog;

    /**
     * Null for an instance made through the no-argument constructor, so onCancel checks it before
     * use.
     */
    DialogInterface.OnCancelListener cancelListener;

    /**
     * Filled from the fragment arguments only when a type 4 dialog is created.
     */
    private String selectedDrivePath;

    private String localFilePath;

    /**
     * Picks the onCreateDialog branch. Values that match no case fall through to the default
     * dialog.
     */
    private int dialogType;

    public CalendarDialogFragment() {

        super();
        this.progressDialog = null;

        this.dialog = null;

        // 50 matches no case in onCreateDialog, so an instance made only through this constructor
        // shows the base class dialog.
        this.dialogType = 50;
    }

    public CalendarDialogFragment(int dlgType, DialogInterface.OnCancelListener cancelListener1) {
        // this() runs first and sets the defaults, then the type and listener given here replace
        // the type default.
        this();
        this.dialogType = dlgType;
        cancelListener = cancelListener1;
    }

    public int show(FragmentTransaction transaction, String tag,
                          CalendarListingFragment parentFrag) {
        // Clearing parentFragment makes the restore-choice dialogs report to listFragment.
        this.parentFragment = null;
        this.listFragment = parentFrag;
        return super.show(transaction, tag);
    }

    /**
     * The restore-choice dialogs then report to the events fragment.
     */
    public int show(FragmentTransaction transaction, String tag,
                    CalendarDetailsFragment parentFrag) {
        this.parentFragment = parentFrag;
        this.listFragment = null;
        return super.show(transaction, tag);
    }

    /**
     * Leaves parentFragment and listFragment untouched, so they stay null unless an earlier
     * three-argument show set them.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {

        return super.show(transaction, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {



        switch (dialogType) {
            // The back key cancels this dialog, but a touch outside does not. The cancel reaches
            // onCancel and then cancelListener.
            case 1: // loading progress

                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_LOADING));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;

            case 6: { // restoring events progress, back key blocked
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_RESTORING_EVENTS));
                progressDialog.setIndeterminate(true);
                // setCancelable(false) already stops back from cancelling. The key listener also
                // consumes back so that the key press goes nowhere else while a restore runs.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside( false );
                progressDialog.setOnKeyListener(
                        new Dialog.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                                // Returning true for KEYCODE_BACK consumes both its down and up
                                // events. Any other key returns false and is handled as usual.
                                return i == KeyEvent.KEYCODE_BACK;
                            }
                        } );

                return progressDialog;
            }

            // Same settings as type 1, only with a different message.
            case 3: // link creation progress

                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_CREATE_LINK));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);

                return progressDialog;

            case 5: // restore choice, restore only
                // The array has a single item, so a tap always reports index 0. confirmDel then
                // stays false, and restore runs without deleting first.
                CharSequence items[] = new CharSequence[]{requireActivity().getApplicationContext().getResources().getString(R.string.RESTORE_CALENDAR)};

                // parentFragment wins when set; otherwise listFragment is used and must be
                // non-null, or this throws.
                Fragment parent = (parentFragment == null) ? listFragment
                        : parentFragment;

                // The builder takes its context from the chosen parent fragment's activity, not
                // from this fragment's.
                AlertDialog.Builder build = new AlertDialog.Builder(parent.requireActivity());

                build.setTitle(R.string.CALENDAR_RESTORE_DAILOG_TITLE);

                build.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 1 is the second list entry. Only that entry asks launchRestoreTask
                        // to delete before restoring.
                        boolean confirmDel = false;

                        if (which == 1) {
                            confirmDel = true;
                        }

                        if (parentFragment == null){
                            listFragment.launchRestoreTask(confirmDel);
                        }
                        else {
                            parentFragment.launchRestoreTask(confirmDel);
                        }
                    }
                });

                dialog = build.create();

                return dialog;

            case 2:{ // restore choice, restore or delete and restore

                // Index 0 is plain restore and index 1 is delete then restore. For example,
                // tapping the second entry calls launchRestoreTask(true).
                items = new CharSequence[]{requireActivity().getApplicationContext().getResources().getString(R.string.RESTORE_CALENDAR),requireActivity().getApplicationContext().getResources().getString(R.string.DELETE_CALENDAR_AND_RESTORE)};

                // items, parent and build reuse the declarations from case 5, because all cases of
                // a switch share one scope.
                parent = (parentFragment == null) ? listFragment
                        : parentFragment;

                build = new AlertDialog.Builder(parent.requireActivity());

                build.setTitle(R.string.CALENDAR_RESTORE_DAILOG_TITLE);

                build.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean confirmDel = false;

                        if (which == 1) {
                            confirmDel = true;
                        }

                        if (parentFragment == null){
                            listFragment.launchRestoreTask(confirmDel);
                        }
                        else {
                            parentFragment.launchRestoreTask(confirmDel);
                        }

                    }
                });


                dialog = build.create();

                return dialog;

            }
            case 4: { // calendar backup confirmation

                // Without arguments both paths become empty. With arguments, only localFilePath
                // falls back to empty when its key is missing, while selectedDrivePath keeps
                // whatever getString returned.
                Bundle args = getArguments();
                if (args != null) {
                    this.selectedDrivePath = args.getString("selecteddrivepath");
                    this.localFilePath = args.getString("localfilepath");

                    if (this.localFilePath == null) {
                        this.localFilePath = "";
                    }
                } else {
                    this.selectedDrivePath = "";
                    this.localFilePath = "";
                }
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                              {
                            // The backup starts only when checkEventsExists reports device events.
                            // Otherwise a short toast explains that none were found.
                            if ((CalendarListingFragment.checkEventsExists(requireActivity()) == true)) {

                                SharedPreferences prefs = AppPrefs.get();
                                SharedPreferences.Editor editPrefs = prefs.edit();
                                editPrefs.putBoolean("isbackup", true);
                                // commit writes synchronously, so isbackup is stored before the
                                // service starts below.
                                editPrefs.commit();

                                Intent intent = new Intent(requireActivity(), CalendarBackupService.class);

                                // The four entries are the full local path, the file name after
                                // the last slash, the drive folder with a trailing slash, and the
                                // literal "backup". For "/a/b/cal.ics" the name is "cal.ics". With
                                // no slash, lastIndexOf gives -1, the +1 makes 0, and the whole
                                // path becomes the name.
                                String objContentArray[] = new String[]{localFilePath, localFilePath.substring(localFilePath.lastIndexOf("/") + 1), selectedDrivePath + "/", "backup"};

                                // The list holds exactly one entry, so the count extra below is
                                // always "1", sent as a string.
                                ArrayList<Object> objectToUploadList = new ArrayList<Object>();
                                objectToUploadList.add(objContentArray);


                                Bundle extras = new Bundle();

                                ObjectListParcel objListParcel = new ObjectListParcel();
                                objListParcel.setValues(objectToUploadList);
                                extras.putParcelable("filelist_calendar", objListParcel);

                                intent.putExtras(extras);
                                intent.putExtra("uploadfilecount_calendar", Integer.toString(objectToUploadList.size()));

                                // The upload runs in CalendarBackupService, and the dialog only
                                // hands over the parcel and the count.
                                requireActivity().startService(intent);

                            } else {

                                Toast.makeText( requireActivity().getApplicationContext(), R.string.ERROR_NO_CALENDAR_EVENTS_FOUND,
                                        Toast.LENGTH_SHORT).show();

                            }
                        }
                    }

                };


                DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                     // Cancel disables the list fragment's backup option. listFragment must
                     // have been set through show, or this throws.
                     listFragment.backupButton.setEnabled(false);

                    }
                };
                // The confirmation uses the custom_dialog layout, with its text view set to the
                // backup message, in place of a plain builder message.
                LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                View layout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) requireActivity().findViewById(R.id.layout_root));
                TextView textView=(TextView) layout.findViewById(R.id.text);
                textView.setText(R.string.BACKUP_CONFIRM_DEVICE_CALENDAR);

                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setView(layout);
                // OK runs yesListener, which starts the backup. Cancel runs noListener.
                builder.setPositiveButton(R.string.ok, yesListener);
                builder.setNegativeButton(R.string.cancel, noListener);

                dialog = builder.create();

                return dialog;
            }


            default:
                // Reached for type 50 and for any other unmatched type.
                return super.onCreateDialog(savedInstanceState);

        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only the stored listener is notified. super.onCancel is not called.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

}
