/*
 * Builds one of many app dialogs from a single fragment. The integer ido, stored by each
 * constructor, picks a case in onCreateDialog. That case returns a confirmation AlertDialog, an
 * indeterminate ProgressDialog, a custom-layout dialog or an expanded BottomSheetDialog. The other
 * constructor inputs are read only by the cases that need them, so a caller must pair ido with a
 * matching constructor. Button handlers call back into the host by casting getActivity() or
 * mactivity, which is set in onAttach, to a specific activity type. The instance is retained
 * across configuration changes, and typed one-time-code text travels through the state bundle.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.preference.PreferenceFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dordero.android.android10.DedupDeviceListFragment;
import com.dordero.android.idriveonline.activities.BackupOnChargeSelectingActivity;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.ScheduleBackupCategorySelectingActivity;
import com.dordero.android.idriveonline.fragments.PagerFragmentNew;
import com.dordero.android.idriveonline.fragments.PagerFragmentOtherFiles;
import com.dordero.android.idriveonline.interfaces.AutoCameraDialogInterface;
import com.dordero.android.idriveonline.interfaces.AutomaticBackupSettingsInterface;
import com.dordero.android.idriveonline.interfaces.BackUpOnChargeClearSettingsInterface;
import com.dordero.android.idriveonline.interfaces.CancelConfirmationListener;
import com.dordero.android.idriveonline.interfaces.ScheduleBackupClearSettingsInterface;
import com.dordero.android.idriveonline.phone.MyContactService;
import com.dordero.android.idriveonline.settings.SettingsPreferenceFragment;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.sharelist.ShareFileListFragment;
import com.dordero.android.idriveonline.upload.LoadGalleryForRootListingUpload;
import com.dordero.android.idriveonline.upload.UploadFromGalleryActivity;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.phone.ParcelList;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.people.activities.FaceDetailsActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Every dialog variant is a numbered case inside one switch. Adding a dialog means adding a case
 * number, plus a field and a constructor if it needs inputs that no existing constructor supplies.
 * The superclass provides the tagged onCreate overload and the default dialog that this class
 * overrides or falls back to.
 */
public class MyDialogFragment extends IDriveDialogFragment {
    /**
     * Selector for the onCreateDialog switch. Numbers with no case, such as 18, 19, 42 and 53 to
     * 55, take the default branch and get the superclass dialog. Cases 64 and 65 can leave the
     * switch and reach the folder-creation progress dialog built after it. The no-argument
     * constructor leaves ido at 0, which is the multiple-delete confirmation.
     */
    private int ido;
    /**
     * Callback run by the Yes button of case 36. Only the (int, CancelRestore) constructor sets
     * it, so case 36 needs that constructor or the click throws a NullPointerException.
     */
    CancelRestore cancelRestore;
    /**
     * Holds the last trimmed one-time code submitted from the case 50 dialog, by the editor action
     * or by the Verify button. It is what gets passed to the host's twoFactorAuth.
     */
    private String code = null;
    /**
     * Holds the ProgressDialog built by whichever progress case ran, so the back-key listeners can
     * reach it after creation. onDismiss sets it back to null when its dismiss call succeeds.
     */
    private ProgressDialog myProgressDialog = null;
    /**
     * Most alert-style cases store their dialog here before returning it. The click handlers of
     * cases 34, 44 and 72 dismiss or query their own dialog through this field, reading it at
     * click time, when it already holds that dialog.
     */
    private AlertDialog myStatusDialog = null;
    /**
     * The one-time-code dialog of case 50. showVefrifyingCodeTextTwoFA reads its buttons through
     * getButton, so this dialog must exist and have been shown before that helper runs.
     */
    public AlertDialog encdialog = null;
    /**
     * Resend link from the case 50 layout. It stays null for every other case.
     */
    public TextView resend;
    /**
     * Code entry field of case 50 and null for every other case. That is why onSaveInstanceState
     * wraps its read in a catch.
     */
    public ClearableEditText otp_edittext ;
    private Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9+._%\\-+]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /**
     * Host fragment for cases 0, 5, 14 and 68. Each of those cases checks its runtime type with
     * instanceof before calling into it, so a null or unrelated fragment makes the handler skip
     * the call.
     */
    public Fragment fragment;
    /**
     * Read from the "selecteddrivepath" argument in onCreateDialog. Only case 2 uses it, as the
     * backup destination, appending a trailing slash.
     */
    String strSelectedDrivePath = "";
    /**
     * Read from the "localfilepath" argument. Case 2 sends it as the source path and takes the
     * text after its last slash as the file name.
     */
    String strFileLocalPath = "";
    /**
     * Account type from the (Context, int, String) constructor. Case 9 compares it
     * case-insensitively against fixed codes to pick the message and layout. Any other value,
     * including the empty default, gets the full-screen upgrade page.
     */
    private String acctype = "";
    /**
     * Multi-purpose string whose meaning depends on ido. Case 20 shows it as text and case 24
     * opens it as a web address. Case 46 matches it against two setting names, and case 47
     * compares it with a tag resource string and the literal "NA".
     */
    private String plan = "";
    /**
     * Context from the constructors that take one. Case 34 passes it to the SVG loader, and the
     * case 50 Cancel button clears preferences through it, so both depend on a constructor having
     * set it.
     */
    private Context context;
    /**
     * Receives the trimmed encryption key when the case 21 OK button sees non-empty input.
     */
    private String encValue = "";
    /**
     * Activity from the constructors that take one. Case 64 builds its sheet, inflater and image
     * loads on it. Case 67 checks its type to pick which host clears its password field. It is
     * separate from mactivity, which the framework supplies in onAttach.
     */
    private Activity activity = null;
    /**
     * Set in onAttach, which runs before onCreateDialog. Cases 50, 59, 60, 61 and 72 therefore
     * build views, resolve strings or test the host type through it without needing a constructor
     * argument.
     */
    private Activity mactivity = null;
    private SharedPreferences settings;
    /**
     * Progress bar of the case 14 download dialog. It is assigned only in case 14, where it is
     * also reset to 0, and it is public.
     */
    public ProgressBar progressBar;
    /**
     * Code text restored from the "otp_value" state key. Case 50 writes it back into its field, so
     * a partly typed code survives the fragment being rebuilt.
     */
    private String otp_code = "";
    /**
     * Settings host for cases 32 and 33, and both cast it to SettingsPreferenceFragment. Case 32
     * checks it for null before use. The upgrade tap in case 33 dereferences it directly.
     */
    private PreferenceFragment preferenceFragment;
    /**
     * Message body shown by case 51. It defaults to empty, which leaves that dialog with an empty
     * message.
     */
    private String textBody="";
    /**
     * Passed unchanged to startUploadService when the case 51 OK button is pressed.
     */
    private boolean isFromSync = false;
    /**
     * Face image sources for case 64. The sheet loads pictures only when the list holds exactly
     * two entries. The same list object is handed back to handleMerge on either choice.
     */
    private ArrayList<String> faceMergeArray;
    /**
     * Switches case 64 from its same-or-different wording to its yes/no wording. It also makes the
     * second choice report a duplicate tag instead of merging.
     */
    private boolean fromFaceTag=false;


    /**
     * Public no-argument form, which the fragment framework uses when it re-creates the fragment.
     * It sets nothing, so ido stays 0 and every optional input keeps its default.
     */
    public MyDialogFragment(){
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Minimal form for dialogs that need only the selector, such as the progress cases and plain
     * confirmations whose handlers call back through getActivity().
     */
    public MyDialogFragment(int ido){
        this.ido=ido;
    }

    /**
     * Supplies a context and the plan string together. Case 34 reads context, and cases 20, 24, 46
     * and 47 read plan.
     */
    public MyDialogFragment(int ido, Context context, String plan){
        this.ido=ido;
        this.context = context;
        this.plan = plan;
    }

    /**
     * Supplies plan and activity together, for cases that read either one, such as 24, 46, 47 or
     * 67.
     */
    public MyDialogFragment(int ido, String plan,Activity activity){
        this.ido=ido;
        this.plan = plan;
        this.activity = activity;
    }
    /**
     * Sets what case 51 needs: the message text and the sync flag. It also stores a context, which
     * case 34's icon loader and the case 50 Cancel button use.
     */
    public MyDialogFragment(int ido,String textBody,Context context, boolean isFromSync){
        this.context=context;
        this.ido=ido;
        this.textBody=textBody;
        this.isFromSync=isFromSync;
    }

    /**
     * Sets acctype, which case 9 uses to choose its layout, together with a context.
     */
    public MyDialogFragment(Context context, int ido, String accountType){
        this.context=context;
        this.ido=ido;
        this.acctype=accountType;
    }
   /**
    * Supplies only the activity, which cases 64 and 67 read.
    */
   public MyDialogFragment(int ido, Activity activity)
    {
        this.ido = ido;
        this.activity=activity;
    }
    /**
     * Supplies the restore callback that the case 36 Yes button calls.
     */
    public MyDialogFragment(int ido,CancelRestore cancelRestore){
        this.ido=ido;
        this.cancelRestore=cancelRestore;
    }

    /**
     * Face-merge form for case 64. The fresh list created first is immediately replaced by the
     * argument. The fragment therefore keeps the caller's own list object rather than a copy, and
     * changes the caller makes later are visible when the merge runs.
     */
    public MyDialogFragment(Activity activity, int ido,ArrayList<String> array,boolean isFromFaceTag) {
        this.activity = activity;
        this.ido = ido;
        faceMergeArray = new ArrayList<>();
        this.faceMergeArray = array;
        this.fromFaceTag=isFromFaceTag;
    }

    /**
     * Supplies the settings fragment that cases 32 and 33 call back into.
     */
    public MyDialogFragment(PreferenceFragment preferenceFragment, int ido){
        this.preferenceFragment=preferenceFragment;
        this.ido=ido;
    }

    /**
     * Supplies the host fragment that cases 0, 5, 14 and 68 test with instanceof.
     */
    public MyDialogFragment(Fragment fragment, int ido){
        this.fragment=fragment;
        this.ido=ido;
    }

    /**
     * Saves the typed code under "otp_value" so that onCreateDialog and the tagged onCreate can
     * restore it. For every case except 50, otp_edittext is null and the read throws. The empty
     * catch lets the rest of the state be saved without that key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putString("otp_value", otp_edittext.getText().toString());
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object across configuration changes, so the constructor-set fields are still
        // present when the dialog is rebuilt: ido, fragment, activity, context and callbacks. A
        // re-creation through the no-argument constructor would not carry them.
        setRetainInstance(true);
    }

    /**
     * Overload from the superclass that also receives a tag. It only restores the saved code text,
     * using the same key that onSaveInstanceState writes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, String tag) {
        super.onCreate(savedInstanceState, tag);
        if(savedInstanceState != null) {
            otp_code = savedInstanceState.getString("otp_value");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are optional. When absent, both paths keep their initial empty strings. When
        // present but missing a key, getString yields null for that path, which case 2 would then
        // use.
        Bundle args=this.getArguments();
        if(args != null) {
            strSelectedDrivePath = args.getString("selecteddrivepath");
            strFileLocalPath = args.getString("localfilepath");
        }
        // Restores the typed code before the switch so that case 50 can prefill its field with
        // what the user had entered before recreation.
        if (savedInstanceState != null) {
            otp_code = savedInstanceState.getString("otp_value");
        }
        // Each case builds and returns its own dialog. Only cases 64 and 65 can leave the switch
        // normally, which makes them reach the folder-creation progress dialog that follows.
        switch(ido)
        {
            case 0:
                // Deletes through whichever pager fragment type was supplied. When neither type
                // matches, nothing is deleted, and the dialog still closes because builder buttons
                // dismiss after their listener returns.
                android.content.DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (fragment instanceof PagerFragmentNew) {
                            ((PagerFragmentNew) fragment).multipleDelete();
                        } else if (fragment instanceof PagerFragmentOtherFiles){
                            ((PagerFragmentOtherFiles) fragment).multipleDelete();
                        }
                    }
                };
                android.content.DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity=getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(parentAcitivity);
                builder.setMessage(R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE)
                        .setPositiveButton(R.string.delete, yesListener).setNegativeButton(R.string.cancel, noListener);
                myStatusDialog = builder.create();
                // Back cancels this confirmation, but a touch outside its window is ignored.
                myStatusDialog.setCancelable(true);

                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;
            case 1:
                // On a completed back press (key up, not cancelled), the listener reapplies
                // setCancelable(false) and returns true to consume the key, so back never closes
                // the loading dialog. The key-down half of back and all other keys return false.
                // The catch logs anything thrown while the event is handled.
                android.content.DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        try {
                            if ((keyCode == KeyEvent.KEYCODE_BACK)
                                    && (event.getAction() == KeyEvent.ACTION_UP)
                                    && !event.isCanceled()) {
                                myProgressDialog.setCancelable(false);
                                return true;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return false;
                    }

                };
                FragmentActivity parentAcitivity1=getActivity();
                android.content.Context internalContext = (android.content.Context)parentAcitivity1;
                myProgressDialog = new ProgressDialog(internalContext);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_LOADING));
                myProgressDialog.setOnKeyListener(onKeyListener);
                myProgressDialog.setIndeterminate(true);
                // Neither back nor an outside touch can close the loading dialog. Only a dismiss
                // from code ends it.
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            case 2:
                android.content.DialogInterface.OnClickListener yesListener2 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Queues one backup for the contact service. Example: local path
                        // "/sdcard/c.vcf" and drive path "/Backup" give the entry
                        // {"/sdcard/c.vcf", "c.vcf", "/Backup/", "backup"}. A local path without a
                        // slash makes lastIndexOf return -1, so substring(0) uses the whole path
                        // as the name.
                        android.content.Intent serviceIntent = new android.content.Intent(getActivity(),MyContactService.class);
                        String fileInfo[]=new String[4];
                        fileInfo[0]=strFileLocalPath;
                        fileInfo[1]=strFileLocalPath.substring(strFileLocalPath.lastIndexOf("/")+1);
                        fileInfo[2]=strSelectedDrivePath+"/";
                        fileInfo[3]="backup";
                        // One entry per file: local path, file name, destination folder and operation.
                        ArrayList fileList=new ArrayList();
                        fileList.add(fileInfo);
                        Bundle bundle = new Bundle();
                        ParcelList parcelList = new ParcelList();
                        parcelList.setList(fileList);
                        bundle.putParcelable("filelist", parcelList);
                        serviceIntent.putExtras(bundle);
                        // The file count travels as a string. It is "1" here because exactly one
                        // entry was added to the list above.
                        serviceIntent.putExtra("uploadfilecount",Integer.toString(fileList.size()));

                        getActivity().startService(serviceIntent);
                    }
                };
                // Cancel has no work of its own. The builder button still closes the dialog after
                // this empty listener returns.
                android.content.DialogInterface.OnClickListener noListener2 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                FragmentActivity parentAcitivity2=getActivity();
                AlertDialog.Builder builder2 = new AlertDialog.Builder(parentAcitivity2);
                builder2.setMessage(R.string.BACKUP_CONFIRM_DEVICE)
                        .setPositiveButton(R.string.ok, yesListener2).setNegativeButton(R.string.cancel, noListener2);
                myStatusDialog = builder2.create();
                return myStatusDialog;
            case 3:
                // Link-creation progress that is indeterminate and not cancelable. It has no key
                // listener, and the non-cancelable flag alone stops back from closing it.
                FragmentActivity parentAcitivity3=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity3);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_CREATE_LINK));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            case 4:
                // Deleting progress, configured like case 3: indeterminate, with no back-key or
                // outside-touch exit.
                FragmentActivity parentAcitivity4=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity4);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_DELETING));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;
            case 5:
                android.content.DialogInterface.OnClickListener okListener5= new DialogInterface.OnClickListener() {
                    // Single-button notice that cannot be cancelled, so OK is the only way out. OK
                    // triggers save() on whichever pager fragment type was supplied.
                    public void onClick(DialogInterface dialog, int which) {
                        if (fragment instanceof PagerFragmentNew) {
                            ((PagerFragmentNew) fragment).save();
                        } else if (fragment instanceof PagerFragmentOtherFiles){
                            ((PagerFragmentOtherFiles) fragment).save();
                        }
                    }
                };
                FragmentActivity parentAcitivity5=getActivity();
                AlertDialog.Builder builder5 = new AlertDialog.Builder(parentAcitivity5);
                builder5.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL_ONBACK)
                        .setPositiveButton(R.string.ok,okListener5);
                myStatusDialog = builder5.create();
                myStatusDialog.setCancelable(false);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;
            case 6:
                // Upload progress with a message only. It is not cancelable, and setIndeterminate
                // is not called here, unlike in cases 1, 3 and 4.
                FragmentActivity parentAcitivity6=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity6);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_FB_DATA_UPLOAD));
                return myProgressDialog;
            case 7:
                FragmentActivity parentAcitivity7=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity7);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_LOADING));
                return myProgressDialog;
            case 8:
                // The host must be DashboardActivityNew. With any other host the cast throws when
                // Enable Sync is pressed.
                android.content.DialogInterface.OnClickListener enableSync = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((DashboardActivityNew)getActivity()).syncAccountConfiguration();
                    }
                };
                android.content.DialogInterface.OnClickListener cancelSync = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity9=getActivity();
                AlertDialog.Builder builder9 = new AlertDialog.Builder(parentAcitivity9);
                builder9.setMessage(R.string.CONFIRM_MESSAGE_SYNC_ACCOUNT)
                        .setPositiveButton(R.string.ENABLE_SYNC, enableSync).setNegativeButton(R.string.cancel, cancelSync);
                myStatusDialog = builder9.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;
            case 9:
                android.content.DialogInterface.OnClickListener yesListener9 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((DashboardActivityNew)getActivity()).upgradeAccount();
                    }
                };
                android.content.DialogInterface.OnClickListener noListener9 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivityUpgrade=getActivity();
                // All four branches share the positive and negative listeners defined above. The
                // first three also share the promotional layout and title and differ only in the
                // message resource. acctype is compared ignoring case, so "ymob" also selects the
                // first branch.
                LayoutInflater inflater11 = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                AlertDialog.Builder builder11 = new AlertDialog.Builder(parentAcitivityUpgrade);
                if(acctype.equalsIgnoreCase("YMOB")) {
                    View layout = inflater11.inflate(R.layout.dialog_90off, (ViewGroup)this.getActivity().findViewById(R.id.enclayout));
                    TextView text = (TextView) layout.findViewById(R.id.text);
                    TextView upgrade_plan = (TextView) layout.findViewById(R.id.upgrade_plan);
                    TextView note = (TextView) layout.findViewById(R.id.note);
                    text.setText(R.string.CONFIRM_MESSAGE_UPGRADE_ACCOUNT_1_PLAN);
                    builder11.setView(layout);
                    builder11.setTitle(R.string.CONFIRM_MESSAGE_UPGRADE_ACCOUNT_90OFF_TITLE);
                    builder11.setPositiveButton(R.string.upgrade_now, yesListener9).setNegativeButton(R.string.cancel, noListener9);
                } else if(acctype.equalsIgnoreCase("YMOBUN")) {
                    View layout = inflater11.inflate(R.layout.dialog_90off, (ViewGroup)this.getActivity().findViewById(R.id.enclayout));
                    TextView text = (TextView) layout.findViewById(R.id.text);
                    TextView upgrade_plan = (TextView) layout.findViewById(R.id.upgrade_plan);
                    TextView note = (TextView) layout.findViewById(R.id.note);
                    text.setText(R.string.CONFIRM_MESSAGE_UPGRADE_ACCOUNT);
                    builder11.setView(layout);
                    builder11.setTitle(R.string.CONFIRM_MESSAGE_UPGRADE_ACCOUNT_90OFF_TITLE);
                    builder11.setPositiveButton(R.string.upgrade_now, yesListener9).setNegativeButton(R.string.cancel, noListener9);
                } else if(acctype.equalsIgnoreCase("YMOBSW91")||acctype.equalsIgnoreCase("YMOB77R")) {
                    View layout = inflater11.inflate(R.layout.dialog_90off, (ViewGroup)this.getActivity().findViewById(R.id.enclayout));
                    TextView text = (TextView) layout.findViewById(R.id.text);
                    TextView upgrade_plan = (TextView) layout.findViewById(R.id.upgrade_plan);
                    TextView note = (TextView) layout.findViewById(R.id.note);
                    text.setText(R.string.CONFIRM_MESSAGE_UPGRADE_75OFF_RENEW_ACCOUNT);
                    builder11.setView(layout);
                    builder11.setTitle(R.string.CONFIRM_MESSAGE_UPGRADE_ACCOUNT_90OFF_TITLE);
                    builder11.setPositiveButton(R.string.upgrade_now, yesListener9).setNegativeButton(R.string.cancel, noListener9);
                } else {
                    View layout = inflater11.inflate(R.layout.upgrade_page_new, (ViewGroup)this.getActivity().findViewById(R.id.enclayout));
                    View titleBar = inflater11.inflate(R.layout.upgrade_title, (ViewGroup)this.getActivity().findViewById(R.id.enclayout));
                    ImageView close = titleBar.findViewById(R.id.back_button);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getDialog() is read at tap time, when it returns the dialog this
                            // fragment is showing, so the close icon dismisses that dialog.
                            getDialog().dismiss();
                        }
                    });
                    TextView upgrade = layout.findViewById(R.id.upgrade_amount);
                    // Tapping the price starts the upgrade through the dashboard host but leaves
                    // the page open.
                    upgrade.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((DashboardActivityNew)getActivity()).upgradeAccount();
                        }
                    });
                    FragmentActivity parentAcitivity12=getActivity();
                    builder11 = new AlertDialog.Builder(parentAcitivity12, R.style.FullScreenDialogStyle);
                    builder11.setView(layout);
                    builder11.setCustomTitle(titleBar);
                }
                myStatusDialog = builder11.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;
            case 10:
                FragmentActivity parentAcitivity10=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity10);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_INSTAGRAM_DATA_UPLOAD));
                return myProgressDialog;
            case 11:
                FragmentActivity parentAcitivity11=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity11);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_CREATE_LINK));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;
            case 12:
                FragmentActivity parentAcitivity12=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity12);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_TWEETING));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;
            case 13:
                FragmentActivity parentAcitivity13=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity13);
                myProgressDialog.setMessage(getResources().getString(R.string.CHECKING_WITH_TWITTER));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            case 14:
                // Cancels the pager fragment's running download with interruption allowed,
                // detaches the task from its activity, and closes the dialog. With no task present
                // the tap does nothing and the dialog stays open, because this is a layout button,
                // not a builder button that dismisses on its own.
                android.view.View.OnClickListener downloadCancelListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fragment instanceof PagerFragmentNew) {
                            if (((PagerFragmentNew) fragment).downloadTask != null) {
                                ((PagerFragmentNew) fragment).downloadTask.cancel(true);
                                ((PagerFragmentNew) fragment).downloadTask.setActivity(null);
                                dismiss();
                            }
                        } else if (fragment instanceof PagerFragmentOtherFiles) {
                            if (((PagerFragmentOtherFiles) fragment).downloadTask != null) {
                                ((PagerFragmentOtherFiles) fragment).downloadTask.cancel(true);
                                ((PagerFragmentOtherFiles) fragment).downloadTask.setActivity(null);
                                dismiss();
                            }
                        }
                    }

                };
                LayoutInflater inflater14 = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View l14 = inflater14.inflate(R.layout.download_dialog, (ViewGroup) this.getActivity().findViewById(R.id.relativelayout1));
                progressBar = (ProgressBar) l14.findViewById(R.id.progressBar1);
                // The bar starts at 0 each time the dialog is built.
                progressBar.setProgress(0);
                Button b14 = (Button) l14.findViewById(R.id.button1);
                b14.setOnClickListener(downloadCancelListener);
                TextView tv14 = (TextView) l14.findViewById(R.id.textView1);
                // The title shows the file being downloaded, taken from whichever pager fragment
                // type was passed. Other fragment types leave the layout's own text in place.
                if (fragment instanceof PagerFragmentNew) {
                    tv14.setText(((PagerFragmentNew) fragment).selectedFileName);
                } else if (fragment instanceof PagerFragmentOtherFiles) {
                    tv14.setText(((PagerFragmentOtherFiles) fragment).strFileName);
                }
                FragmentActivity parentAcitivity14 = getActivity();
                AlertDialog.Builder builder14 = new AlertDialog.Builder(parentAcitivity14);
                myStatusDialog = builder14.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                // Zero spacing on all four sides lets the custom layout fill the dialog's content
                // area.
                myStatusDialog.setView(l14, 0, 0, 0, 0);
                // Routes a back-key cancel to this fragment's onCancel, which dismisses the
                // fragment as well as the dialog.
                myStatusDialog.setOnCancelListener(this);
                return myStatusDialog;
            case 15:
                // The Upgrade Now listener is empty, so pressing that button only closes the
                // dialog.
                android.content.DialogInterface.OnClickListener okListener15 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };
                android.content.DialogInterface.OnClickListener cancelListener15= new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity15=getActivity();
                AlertDialog.Builder builder15 = new AlertDialog.Builder(parentAcitivity15);
                // Sets a message only when the dashboard says a prompt is due. The dates are
                // compared as milliseconds. If now is 1,700 and the purchase value is 1,600, now
                // is later, so the expired text is shown. An equal or earlier now gives the
                // not-yet-expired text. Without a due prompt the dialog has buttons but no
                // message.
                if (((DashboardActivityNew) getActivity()).shouldPromptUserForUpgrade()) {

                    builder15.setMessage((((DashboardActivityNew) getActivity()).current_date.getTime() > ((DashboardActivityNew) getActivity()).lPurchaseDateVal) ? R.string.acct_expired : R.string.acct_yet_to_expire);

                }
                builder15.setPositiveButton(R.string.upgrade_now, okListener15).setNegativeButton(R.string.cancel, cancelListener15);
                myStatusDialog = builder15.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;
            case 16:
                FragmentActivity parentAcitivity16=getActivity();
                myStatusDialog = new AlertDialog.Builder(parentAcitivity16).create();

                // OK logs out through the dashboard host; Cancel only closes the dialog.
                final android.content.DialogInterface.OnClickListener yesListener16 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((DashboardActivityNew)getActivity()).logOutFromApp();
                    }
                };
                final android.content.DialogInterface.OnClickListener noListener16 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity112=getActivity();
                AlertDialog.Builder builder16 = new AlertDialog.Builder(parentAcitivity112);
                builder16.setMessage(R.string.LOGOUT_CONFIRM_DEVICE)
                        .setPositiveButton(R.string.ok, yesListener16).setNegativeButton(R.string.cancel, noListener16);
                myStatusDialog = builder16.create();
                return myStatusDialog;
            case 17:
                android.content.DialogInterface.OnClickListener yesListener17 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                         FragmentActivity vActivity = getActivity();
                       ((BackupallActivtiy_New)vActivity).getUpgradeURL();
                    }
                };
                android.content.DialogInterface.OnClickListener noListener17 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity17=getActivity();
                AlertDialog.Builder builder17 = new AlertDialog.Builder(parentAcitivity17);
                builder17.setMessage(R.string.MESG_QUOTA_FULL);
                // The Upgrade button is added only when the stored account type is not "S",
                // ignoring case. A missing value reads as empty and therefore still gets the
                // button. Cancel is always added, and the quota message is always set.
                SharedPreferences sp17=getActivity().getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                String acctype17 = sp17.getString("accounttype", "");
                if(!acctype17.equalsIgnoreCase("S")) {
                    builder17.setPositiveButton(R.string.upgrade, yesListener17);
                }
                builder17.setNegativeButton(R.string.cancel, noListener17);
                myStatusDialog = builder17.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;
            case 20:

                android.content.DialogInterface.OnClickListener btnlistener20 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                // Shows the plan string in the shared key layout with a single OK button that only
                // closes the dialog.
                LayoutInflater inflater20 = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout20 = inflater20.inflate(R.layout.customenc, (ViewGroup)this.getActivity().findViewById(R.id.layout_root));
                TextView t20=(TextView)layout20.findViewById(R.id.text);
                t20.setText(plan);
                FragmentActivity parentAcitivity20=getActivity();
                AlertDialog.Builder builder20 = new AlertDialog.Builder(parentAcitivity20);
                builder20.setView(layout20);
                builder20.setPositiveButton(R.string.ok, btnlistener20);
                myStatusDialog = builder20.create();
                return myStatusDialog;
            case 21:
                android.content.DialogInterface.OnClickListener btnlistener21 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides the keyboard, then reads the trimmed key from the field the Signup
                        // host holds. That field is assigned to the host further down, before the
                        // dialog can be shown. Empty input shows a toast. Non-empty input is
                        // dismissed and kept in encValue.
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(((Signup)getActivity()).enckey.getApplicationWindowToken(), 0);
                        String enckey =((Signup)getActivity()).enckey.getText().toString().trim();
                        if(enckey.equals("")||enckey.length()<=0) {
                            Toast.makeText(getActivity().getApplicationContext(),R.string.ERROR_ENCRYPTION_KEY_EMPTY,Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();
                            encValue = enckey;


                        }

                    }
                };
                android.content.DialogInterface.OnClickListener cBtnlistener21 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                LayoutInflater inflater21 = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout21 = inflater21.inflate(R.layout.customenc, (ViewGroup)this.getActivity().findViewById(R.id.enclayout));
                ((Signup)getActivity()).enckey = (EditText)layout21.findViewById(R.id.enckeyval);
                // If building the dialog throws, the exception is discarded, and myStatusDialog
                // keeps whatever it held before. That prior value is what gets returned.
                try {
                    FragmentActivity parentAcitivity21=getActivity();
                    AlertDialog.Builder builder21 = new AlertDialog.Builder(parentAcitivity21);
                    builder21.setView(layout21);
                    builder21.setPositiveButton(R.string.ok, btnlistener21)
                            .setNegativeButton(R.string.cancel, cBtnlistener21);
                    myStatusDialog = builder21.create();
                } catch(Exception e){
                    e.toString();
                }
                return myStatusDialog;
            case 22:
                // OK hands validation to the home-screen host, which reads the key from the enckey
                // field assigned below. Cancel clears the pending login, hides the keyboard and
                // closes the dialog.
                android.content.DialogInterface.OnClickListener btnlistener22 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((HomescreenActivity)getActivity()).validatetheKey();
                    }
                };
                android.content.DialogInterface.OnClickListener cBtnlistener22 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((HomescreenActivity)getActivity()).clearLoginInfo();
                        InputMethodManager imm22 = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm22.hideSoftInputFromWindow(((HomescreenActivity)getActivity()).enckey.getApplicationWindowToken(), 0);
                        dialog.dismiss();
                    }
                };
                LayoutInflater inflater22 = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout22 = inflater22.inflate(R.layout.customenc, (ViewGroup)this.getActivity().findViewById(R.id.enclayout));
                ((HomescreenActivity)getActivity()).enckey = (EditText)layout22.findViewById(R.id.enckeyval);
                try {
                    FragmentActivity parentAcitivity22=getActivity();
                    AlertDialog.Builder builder22 = new AlertDialog.Builder(parentAcitivity22);
                    builder22.setView(layout22);
                    builder22.setPositiveButton(R.string.ok, btnlistener22)
                            .setNegativeButton(R.string.cancel, cBtnlistener22);
                    myStatusDialog = builder22.create();
                } catch(Exception e){
                    e.toString();
                }
                // The dialog can be left only through its buttons, and its window asks for the
                // keyboard as soon as it appears.
                myStatusDialog.setCancelable(false);
                myStatusDialog.setCanceledOnTouchOutside(false);
                myStatusDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                return myStatusDialog;
            case 23:
                android.content.DialogInterface.OnClickListener btnlistener23 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((Signin)getActivity()).launchMarketIntent();
                    }
                };
                android.content.DialogInterface.OnClickListener cBtnlistener23 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity23=getActivity();
                AlertDialog.Builder builder23 = new AlertDialog.Builder(parentAcitivity23);
                builder23.setMessage(R.string.CONFIRM_MESSAGE_OLD_ACCOUNT);
                builder23.setPositiveButton(R.string.ok, btnlistener23).setNegativeButton(R.string.cancel, cBtnlistener23);
                myStatusDialog = builder23.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 24:
                // The plan field carries the address to open here. It is captured in a final local
                // so the click listener can read it.
                final String urlForLegacyAccount = plan;
                android.content.DialogInterface.OnClickListener btnlistener24 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opening the address is wrapped in a try so that an ACTION_VIEW intent
                        // with no handling app only logs its exception.
                        try {
                            Intent intent = null;
                            // A null address falls back to the fixed default site. An empty but
                            // non-null address is still parsed and opened.
                            if ((urlForLegacyAccount != null)) {
                                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlForLegacyAccount));
                            } else {
                                intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.backupservice.example"));
                            }
                            startActivity(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                };

                android.content.DialogInterface.OnClickListener cBtnlistener24 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity24=getActivity();
                AlertDialog.Builder builder24 = new AlertDialog.Builder(parentAcitivity24);
                builder24.setMessage(R.string.legacy_account_login_msg);
                builder24.setPositiveButton(getResources().getString(R.string.ok), btnlistener24).setNegativeButton(getResources().getString(R.string.cancel), cBtnlistener24);
                myStatusDialog = builder24.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 25:
                // Closes first, then lets the share-list host continue with its file action. The
                // notice is not cancelable, so OK is the only exit.
                android.content.DialogInterface.OnClickListener okListener25 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((ShareListActivity) getActivity()).openFileAction();
                    }
                };

                FragmentActivity parentAcitivity25=getActivity();
                AlertDialog.Builder builder25 = new AlertDialog.Builder(parentAcitivity25);
                builder25.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL_ONBACK)
                        .setPositiveButton(R.string.ok, okListener25);
                myStatusDialog = builder25.create();
                myStatusDialog.setCancelable(false);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 26:
                FragmentActivity parentAcitivity26=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity26);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_QUOTA_CHECK));
                return myProgressDialog;

            case 27:
                // Both lists come from arguments under the keys "orginal_list" and
                // "modified_list", spelled exactly that way. Arguments must be present here or
                // this line throws. Yes uploads the original list and No uploads the modified
                // list, both through the gallery-upload host.
                final ArrayList<String>  originalList = getArguments().getStringArrayList("orginal_list");
                final ArrayList<String>  modifiedList=getArguments().getStringArrayList("modified_list");
                android.content.DialogInterface.OnClickListener yesListener27 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((UploadFromGalleryActivity) getActivity()).uploadDuplicateFiles(originalList);
                        dialog.dismiss();
                    }
                };
                android.content.DialogInterface.OnClickListener noListener27 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((UploadFromGalleryActivity) getActivity()).uploadDuplicateFiles(modifiedList);
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity27=getActivity();
                AlertDialog.Builder builder27 = new AlertDialog.Builder(parentAcitivity27);
                builder27.setMessage(R.string.ERROR_FEW_FILES_NAME_EXISTS)
                        .setPositiveButton(R.string.yes, yesListener27).setNegativeButton(R.string.no, noListener27);
                myStatusDialog = builder27.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 28:
                final FragmentActivity parentAcitivity28=getActivity();
                // The host must implement AutoCameraDialogInterface. Include Videos reports option
                // 2, and Only Images reports option 1.
                final AutoCameraDialogInterface autoCameraDialogInterface1 = (AutoCameraDialogInterface)parentAcitivity28;
                android.content.DialogInterface.OnClickListener yesListener28 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        autoCameraDialogInterface1.onOptionSelected(2);
                        dialog.dismiss();
                    }
                };
                android.content.DialogInterface.OnClickListener noListener28 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        autoCameraDialogInterface1.onOptionSelected(1);
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder28 = new AlertDialog.Builder(parentAcitivity28);
                builder28.setMessage(R.string.CONFIRM_MESSAGE_AUTOCAMERA_VIDEOUPLOAD)
                        .setPositiveButton(R.string.INCLUDE_VIDEOS, yesListener28).setNegativeButton(R.string.ONLY_IMAGES, noListener28);
                myStatusDialog = builder28.create();
                // The dialog is set not cancelable below, so back would otherwise do nothing. This
                // listener turns a completed back press into onDialogCancelled plus a dismiss,
                // giving the host a third outcome besides the two buttons.
                myStatusDialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && (event.getAction() == KeyEvent.ACTION_UP)
                                && !event.isCanceled()) {
                            autoCameraDialogInterface1.onDialogCancelled();
                            arg0.dismiss();
                            return true;
                        }
                        return false;
                    }

                });
                myStatusDialog.setCancelable(false);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;
            case 29:
                final FragmentActivity parentAcitivity29=getActivity();
                // The host must implement ScheduleBackupClearSettingsInterface. Yes clears the
                // schedule setting and then closes; No only closes.
                final ScheduleBackupClearSettingsInterface scheduleBackupClearSettingsInterface = (ScheduleBackupClearSettingsInterface)parentAcitivity29;
                android.content.DialogInterface.OnClickListener yesListener29 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        scheduleBackupClearSettingsInterface.clearScheduleBackupSetting();
                        dialog.dismiss();
                    }
                };
                android.content.DialogInterface.OnClickListener noListener29 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder29 = new AlertDialog.Builder(parentAcitivity29);
                builder29.setMessage(R.string.CONFIRM_MESSAGE_CLEAR_SCHEDULEBACKUP)
                        .setPositiveButton(R.string.yes, yesListener29).setNegativeButton(R.string.no, noListener29);
                myStatusDialog = builder29.create();
                myStatusDialog.setCancelable(true);
                return myStatusDialog;



            // Resets the gallery host's pending folder name before the new-folder dialog is built.
            case 30:
                ((UploadFromGalleryActivity)getActivity()).newfolderName="";
                // OK and Cancel are buttons inside the custom layout, not builder buttons, so
                // neither closes the dialog automatically. OK only asks the host to check the name
                // and create the folder. Cancel empties the host's field, drops its reference to
                // it, and dismisses the fragment.
                android.view.View.OnClickListener newFolderOkListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((UploadFromGalleryActivity)getActivity()).checkBeforeFolderTaskCall();

                    }
                };
                android.view.View.OnClickListener newFolderCancleListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((UploadFromGalleryActivity)getActivity()).folderText.setText("");
                        ((UploadFromGalleryActivity)getActivity()).folderText = null;
                        dismiss();
                    }
                };


                // The name field is handed to the gallery host, which reads it when checking the
                // folder name. The field gets its hint and focus before the dialog is displayed.
                LayoutInflater inflater31 = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout31 = inflater31.inflate(R.layout.customfolder, (ViewGroup)this.getActivity().findViewById(R.id.enclayout));

                ((UploadFromGalleryActivity)getActivity()).folderText = (ClearableEditText) layout31.findViewById(R.id.folderval);
                ((UploadFromGalleryActivity)getActivity()).folderText.setHint(getResources().getString(R.string.newFolder_hint));
                ((UploadFromGalleryActivity)getActivity()).folderText.requestFocus();
                ((UploadFromGalleryActivity)getActivity()).folderText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    // Submits the name on the Done action or on an Enter key-down, returning true
                    // to consume that event. Any other action returns false and is left to the
                    // field's default handling.
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // If triggered by an enter key, this is the event;
                        // otherwise, this is null.
                        if (event != null) {
                            if (actionId == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                ((UploadFromGalleryActivity)getActivity()).checkBeforeFolderTaskCall();
                                return true;

                            }
                        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                            ((UploadFromGalleryActivity)getActivity()).checkBeforeFolderTaskCall();
                            return true;
                        }
                        return false;
                    }
                });

                Button ok31 = (Button) layout31.findViewById(R.id.newfolder_ok);

                Button cancel31 = (Button) layout31.findViewById(R.id.newfolder_cancel);
                ok31.setOnClickListener(newFolderOkListener);
                cancel31.setOnClickListener(newFolderCancleListener);

                FragmentActivity parentAcitivity31=getActivity();

		    	    AlertDialog builder31 = new AlertDialog.Builder(parentAcitivity31).create();
                // A back-key cancel performs the same cleanup as the Cancel button, so the host
                // also drops its field reference on this path.
                builder31.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        ((UploadFromGalleryActivity)getActivity()).folderText.setText("");
                        ((UploadFromGalleryActivity)getActivity()).folderText = null;
                        dismiss();
                    }
                });

                // The window may be null before the dialog is shown. When present, it is asked to
                // show the keyboard as soon as the dialog opens.
                if(builder31.getWindow()!=null) {
                    builder31.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

                // No spacing around the custom layout, as in case 14.
                builder31.setView(layout31, 0, 0, 0, 0);
                builder31.setCancelable(true);
                builder31.setCanceledOnTouchOutside(false);

                return builder31;

            case 31:
                final FragmentActivity parentAcitivity32=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity32);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_LOGOUT));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;



            case 32:
                android.content.DialogInterface.OnClickListener yesListener32 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Upgrades through the settings fragment when one was supplied; otherwise
                        // the button only closes the dialog. The null check is made on the cast
                        // value, which is null exactly when the field is null.
                        if ((SettingsPreferenceFragment)preferenceFragment != null) {
                            ((SettingsPreferenceFragment)preferenceFragment).upgradeAccount();
                            dialog.dismiss();
                        } else {
                            dialog.dismiss();
                        }
                    }
                };
                android.content.DialogInterface.OnClickListener noListener32 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity33=getActivity();
                AlertDialog.Builder builder33 = new AlertDialog.Builder(parentAcitivity33);
                // Same expiry-message rule as case 15, using the dates held by the settings
                // fragment. Without a fragment, or when no prompt is due, the dialog has buttons
                // but no message.
                if (preferenceFragment != null && ((SettingsPreferenceFragment)preferenceFragment).shouldPromptUserForUpgrade()) {

                    builder33.setMessage(( ((SettingsPreferenceFragment)preferenceFragment).current_date.getTime() > ((SettingsPreferenceFragment)preferenceFragment).lPurchaseDateVal) ? R.string.acct_expired : R.string.acct_yet_to_expire);

                }
                builder33.setPositiveButton(R.string.renew_mobile_plan, yesListener32).setNegativeButton(R.string.cancel, noListener32);
                // This result goes into a local, not into myStatusDialog. The local is declared in
                // the shared switch scope, and case 33 reuses it.
                AlertDialog alertDialog = builder33.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;

            case 33:
                // Full-screen upgrade page opened from settings. It is laid out like the default
                // branch of case 9, but the price tap calls upgradeAccount on the settings
                // fragment, which must be non-null at that moment.
                LayoutInflater inflater33 = (LayoutInflater)  getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View layout33 = inflater33.inflate(R.layout.upgrade_page_new, (ViewGroup)getActivity().findViewById(R.id.enclayout));
                View titleBar = inflater33.inflate(R.layout.upgrade_title, (ViewGroup)getActivity().findViewById(R.id.enclayout));
                ImageView close = titleBar.findViewById(R.id.back_button);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getDialog().dismiss();
                    }
                });
                TextView upgrade = layout33.findViewById(R.id.upgrade_amount);
                upgrade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((SettingsPreferenceFragment)preferenceFragment).upgradeAccount();
                    }
                });
                FragmentActivity parentActivity34 =  getActivity();
                AlertDialog.Builder  upgradeBuilder = new AlertDialog.Builder(parentActivity34, R.style.FullScreenDialogStyle);
                upgradeBuilder.setView(layout33);
                upgradeBuilder.setCustomTitle(titleBar);
                alertDialog = upgradeBuilder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;

            case 34:
                LayoutInflater inflater34 = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout34 = inflater34.inflate(R.layout.custom_90off_dialog, (ViewGroup) this.getActivity().findViewById(R.id.enclayout));
                final ImageView cancel_icon = (ImageView) layout34.findViewById(R.id.cancel_dialog);
                // The close icon is drawn from an SVG resource at 50 by 50, using the
                // constructor-supplied context. On API 16 and later its view is put on a software
                // layer.
                cancel_icon.setImageDrawable(Utility.parseSVGFileWithHeightAndWidth(getActivity(),context, R.raw.close_button_icon, 50, 50));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    cancel_icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                Button ok34 = (Button) layout34.findViewById(R.id.OK);
                cancel_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStatusDialog.dismiss();
                    }
                });
                // OK opens the newer upgrade dialog on the dashboard host, then closes this one
                // through myStatusDialog, which holds this dialog by the time any tap arrives.
                ok34.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((DashboardActivityNew) getActivity()).showUpgradeDialogNew();
                        myStatusDialog.dismiss();
                    }
                });
                FragmentActivity parentAcitivity34 = getActivity();
                AlertDialog.Builder builder34 = new AlertDialog.Builder(parentAcitivity34);
                builder34.setView(layout34);
                myStatusDialog = builder34.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 35:
                FragmentActivity parentAcitivity35 = getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity35);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_DOWNLOAD_PROGRESS));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                // Unlike the other progress listeners, this one returns true for every back event
                // without checking the action or cancel state. The download dialog therefore
                // ignores back entirely.
                DialogInterface.OnKeyListener keyListener = new android.content.DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                };
                myProgressDialog.setOnKeyListener(keyListener);
                return myProgressDialog;

            case 36:
                // Closes the confirmation first, then calls the restore-cancel callback given to
                // the constructor.
                android.content.DialogInterface.OnClickListener yesListener36 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelRestore.cancelRestoring();
                    }
                };
                android.content.DialogInterface.OnClickListener noListener36 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity36 = getActivity();
                AlertDialog.Builder builder36 = new AlertDialog.Builder(parentAcitivity36);
                builder36.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL)
                        .setPositiveButton(R.string.yes, yesListener36).setNegativeButton(R.string.no, noListener36);
                myStatusDialog = builder36.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);

                return myStatusDialog;

            case 37:
                android.content.DialogInterface.OnClickListener okListener37 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The share list fragment is looked up by its container id at click time.
                        // If no fragment is attached there, OK only closes the notice.
                        ShareFileListFragment shareListFragment = (ShareFileListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
                        if (shareListFragment != null) {
                            shareListFragment.startRestoreTask();
                        }
                    }
                };
                FragmentActivity parentAcitivity37 = getActivity();
                AlertDialog.Builder builder37 = new AlertDialog.Builder(parentAcitivity37);
                builder37.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL_ONBACK)
                        .setPositiveButton(R.string.ok, okListener37);
                myStatusDialog = builder37.create();
                myStatusDialog.setCancelable(false);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 38:

                // Same key-entry dialog and handlers as case 22, again using the home-screen
                // host's enckey field.
                android.content.DialogInterface.OnClickListener btnlistener38 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((HomescreenActivity)getActivity()).validatetheKey();
                    }
                };
                android.content.DialogInterface.OnClickListener cBtnlistener38 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((HomescreenActivity)getActivity()).clearLoginInfo();
                        InputMethodManager imm38 = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm38.hideSoftInputFromWindow(((HomescreenActivity)getActivity()).enckey.getApplicationWindowToken(), 0);
                        dialog.dismiss();
                    }
                };
                LayoutInflater inflater38 = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout38 = inflater38.inflate(R.layout.customenc, (ViewGroup)this.getActivity().findViewById(R.id.enclayout));
                ((HomescreenActivity)getActivity()).enckey = (EditText)layout38.findViewById(R.id.enckeyval);
                try {
                    FragmentActivity parentAcitivity38=getActivity();
                    AlertDialog.Builder builder38 = new AlertDialog.Builder(parentAcitivity38);
                    builder38.setView(layout38);
                    builder38.setPositiveButton(R.string.ok, btnlistener38)
                            .setNegativeButton(R.string.cancel, cBtnlistener38);
                    myStatusDialog = builder38.create();
                } catch(Exception e){
                    e.toString();
                }
                myStatusDialog.setCancelable(false);
                myStatusDialog.setCanceledOnTouchOutside(false);
                myStatusDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                return myStatusDialog;
            case 39:
                FragmentActivity parentAcitivity39=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity39);
                myProgressDialog.setMessage(getResources().getString(R.string.CHECKING_FOR_DUPLICATES));

                // Same back-key rule as case 1: a completed back press is swallowed and the
                // duplicate check dialog stays up.
                android.content.DialogInterface.OnKeyListener onKeyListener1 = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && (event.getAction() == KeyEvent.ACTION_UP)
                                && !event.isCanceled()) {
                            myProgressDialog.setCancelable(false);
                            return true;
                        }
                        return false;
                    }

                };

                myProgressDialog.setOnKeyListener(onKeyListener1);
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            case 40:
                FragmentActivity parentAcitivity40 = getActivity();
                AlertDialog.Builder builder40 = new AlertDialog.Builder(parentAcitivity40);
                // A missing category argument reads as 0. Category 0 to 7 picks the item name
                // appended to the shared prompt, followed by a question mark; for example, 2
                // yields the prompt, the videos label and "?". Any other value leaves the dialog
                // without a message, though its buttons still work.
                int category=getArguments().getInt("category");
                switch (category) {
                    case 0:
                        builder40.setMessage(getResources().getString(R.string.CONFIRM_CANCEL_CATEGORY) + getResources().getString(R.string.CONTACT_lISTITEM) + "?");
                        break;
                    case 1:
                        builder40.setMessage(getResources().getString(R.string.CONFIRM_CANCEL_CATEGORY) + getResources().getString(R.string.PHOTOS_lISTITEM) + "?");
                        break;
                    case 2:
                        builder40.setMessage(getResources().getString(R.string.CONFIRM_CANCEL_CATEGORY) + getResources().getString(R.string.VIDEOS_lISTITEM) + "?");
                        break;
                    case 3:
                        builder40.setMessage(getResources().getString(R.string.CONFIRM_CANCEL_CATEGORY) + getResources().getString(R.string.CALENDAR_lISTITEM) + "?");
                        break;
                    case 4:
                        builder40.setMessage(getResources().getString(R.string.CONFIRM_CANCEL_CATEGORY) + getResources().getString(R.string.SMS_lISTITEM_CAPS) + "?");
                        break;
                    case 5:
                        builder40.setMessage(getResources().getString(R.string.CONFIRM_CANCEL_CATEGORY)  + getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT) + "?");
                        break;
                    case 6:
                        builder40.setMessage(getResources().getString(R.string.CONFIRM_CANCEL_CATEGORY) + getResources().getString(R.string.MUSIC_lISTITEM) + "?");
                        break;
                    case 7:
                        builder40.setMessage(getResources().getString(R.string.CONFIRM_CANCEL_CATEGORY) + getResources().getString(R.string.OTHERFILES_lISTITEM_TEXT) + "?");
                        break;
                    default:
                        break;
                }
                // The host must implement CancelConfirmationListener. Yes reports the same
                // category number back to it and then closes.
                final CancelConfirmationListener cancelConfirmationListener = (CancelConfirmationListener)getActivity();
                android.content.DialogInterface.OnClickListener yesListener40 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelConfirmationListener.cancelSelectedCategory(category);
                        dialog.dismiss();
                    }
                };
                android.content.DialogInterface.OnClickListener noListener40 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                builder40.setPositiveButton(R.string.yes, yesListener40).setNegativeButton(R.string.no, noListener40);
                myStatusDialog = builder40.create();
                myStatusDialog.setCancelable(true);
                return myStatusDialog;

            case 41:
                FragmentActivity parentAcitivity41=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity41);
                myProgressDialog.setMessage(getResources().getString(R.string.cancelling));

                android.content.DialogInterface.OnKeyListener onKeyListener41 = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && (event.getAction() == KeyEvent.ACTION_UP)
                                && !event.isCanceled()) {
                            myProgressDialog.setCancelable(false);
                            return true;
                        }
                        return false;
                    }

                };

                myProgressDialog.setOnKeyListener(onKeyListener41);
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            case 43:
                final FragmentActivity parentAcitivity43=getActivity();
                // The host must implement BackUpOnChargeClearSettingsInterface. Yes clears the
                // charging-backup setting, and No only closes.
                final BackUpOnChargeClearSettingsInterface backUpOnChargeClearSettingsInterface = (BackUpOnChargeClearSettingsInterface)parentAcitivity43;
                android.content.DialogInterface.OnClickListener yesListener43 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        backUpOnChargeClearSettingsInterface.clearBackuOnChargeSetting();
                        dialog.dismiss();
                    }
                };
                android.content.DialogInterface.OnClickListener noListener43 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder43 = new AlertDialog.Builder(parentAcitivity43);
                builder43.setMessage(R.string.CONFIRM_MESSAGE_CLEAR_BACKUPONCHARGE)
                        .setPositiveButton(R.string.yes, yesListener43).setNegativeButton(R.string.no, noListener43);
                myStatusDialog = builder43.create();
                myStatusDialog.setCancelable(true);
                return myStatusDialog;

            case 44:
                // Reads the per-user auto-camera flag, defaulting to false, to label the button
                // Disable when it is on and Enable when it is off. Pressing the button asks the
                // backup host to flip the setting and then closes the dialog.
                SharedPreferences preferences44 = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), Context.MODE_PRIVATE);
                boolean isAutocameraEnabled=preferences44.getBoolean("Autocameraupload",false);
                LayoutInflater inflater44 = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout44 = inflater44.inflate(R.layout.auto_camera_info_dialog, (ViewGroup)this.getActivity().findViewById(R.id.enclayout));
                Button enableOrDisable=(Button)layout44.findViewById(R.id.id_enable_auto_camera);
                if(isAutocameraEnabled) {
                    enableOrDisable.setText(R.string.disable_txt);
                }
                else {
                    enableOrDisable.setText(R.string.enable_txt);
                }
                ImageView cancel = (ImageView) layout44.findViewById(R.id.cancel_dialog);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myStatusDialog.dismiss();
                    }
                });
                enableOrDisable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BackupallActivtiy_New)getActivity()).enableOrDisableAutocameraFromDialog();
                        myStatusDialog.dismiss();
                    }
                });

                FragmentActivity parentAcitivity44=getActivity();
                AlertDialog.Builder builder44 = new AlertDialog.Builder(parentAcitivity44);
                builder44.setView(layout44);
                myStatusDialog = builder44.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);

                return myStatusDialog;
            case 45:
                // Same key-entry dialog as case 22, but against the single-sign-on host, which
                // provides the enckey field, validation and login clearing.
                android.content.DialogInterface.OnClickListener btnlistener11 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((SSOSignin)getActivity()).validatetheKey();
                    }
                };
                android.content.DialogInterface.OnClickListener cBtnlistener11 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((SSOSignin)getActivity()).clearLoginInfo();
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(((SSOSignin)getActivity()).enckey.getApplicationWindowToken(), 0);
                        dialog.dismiss();
                    }
                };
                LayoutInflater inflater45 = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout45 = inflater45.inflate(R.layout.customenc, (ViewGroup)this.getActivity().findViewById(R.id.enclayout));
                ((SSOSignin)getActivity()).enckey = (EditText)layout45.findViewById(R.id.enckeyval);
                try {
                    FragmentActivity parentAcitivity45=getActivity();
                    AlertDialog.Builder builder45 = new AlertDialog.Builder(parentAcitivity45);
                    builder45.setView(layout45);
                    builder45.setPositiveButton(R.string.ok, btnlistener11)
                            .setNegativeButton(R.string.cancel, cBtnlistener11);
                    myStatusDialog = builder45.create();
                } catch(Exception e){
                    e.toString();
                }
                myStatusDialog.setCancelable(false);
                myStatusDialog.setCanceledOnTouchOutside(false);
                myStatusDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                return myStatusDialog;
            case 46:
                final FragmentActivity parentAcitivity46=getActivity();
                AlertDialog.Builder builder46= new AlertDialog.Builder(parentAcitivity46);
                // plan selects the prompt: "Backuponcharge" or "Schedulebackup", ignoring case.
                // Empty or any other value leaves no message. plan must be non-null here because
                // isEmpty is called on it directly.
                if (!plan.isEmpty()) {
                    if (plan.equalsIgnoreCase("Backuponcharge")) {
                        builder46.setMessage(R.string.confirm_message_backup_on_charge);
                    } else if (plan.equalsIgnoreCase("Schedulebackup")) {
                        builder46.setMessage(R.string.confirm_message_schedule_backup);

                    }
                }
                // The host must implement AutomaticBackupSettingsInterface. Yes clears whichever
                // setting it tracks and closes.
                final AutomaticBackupSettingsInterface automaticBackupSettingsInterface = (AutomaticBackupSettingsInterface) getActivity();
                android.content.DialogInterface.OnClickListener yesListener46 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        automaticBackupSettingsInterface.clearBackupSetting();
                        dialog.dismiss();
                    }
                };

                android.content.DialogInterface.OnClickListener noListener46 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                builder46.setPositiveButton(R.string.yes, yesListener46)
                        .setNegativeButton(R.string.no, noListener46);
                myStatusDialog = builder46.create();
                myStatusDialog.setCancelable(true);
                return myStatusDialog;
            case 47:
                FragmentActivity myActivity = getActivity();
                myProgressDialog = new ProgressDialog(myActivity);
                // Picks the message. plan equal to the add-name resource string, ignoring case,
                // gives the set-name text. Any other non-null value except "NA" gives the rename
                // text. Null or "NA" falls back to the set-name text, so plan "NA" shows the
                // set-name message.
                if (plan != null && !plan.equalsIgnoreCase("NA") && plan.equalsIgnoreCase(getResources().getString(R.string.tag_add_name))) {
                    myProgressDialog.setMessage(getResources().getString(R.string.face_set_tag_name_loading));
                } else if (plan != null && !plan.equalsIgnoreCase("NA")) {
                    myProgressDialog.setMessage(getResources().getString(R.string.face_rename_tag_loading));
                } else {
                    myProgressDialog.setMessage(getResources().getString(R.string.face_set_tag_name_loading));
                }

                android.content.DialogInterface.OnKeyListener onKeyListener47 = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && (event.getAction() == KeyEvent.ACTION_UP)
                                && !event.isCanceled()) {
                            myProgressDialog.setCancelable(false);
                            return true;
                        }
                        return false;
                    }

                };

                myProgressDialog.setOnKeyListener(onKeyListener47);
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            case 48:
                FragmentActivity parentAcitivity48=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity48);
                myProgressDialog.setMessage(getResources().getString(R.string.face_remove_tag_loading));

                // Same back-key rule as case 1, for the tag-removal progress dialog.
                android.content.DialogInterface.OnKeyListener onKeyListener48 = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && (event.getAction() == KeyEvent.ACTION_UP)
                                && !event.isCanceled()) {
                            myProgressDialog.setCancelable(false);
                            return true;
                        }
                        return false;
                    }

                };

                myProgressDialog.setOnKeyListener(onKeyListener48);
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            case 49:
                FragmentActivity parentAcitivity49=getActivity();
                // A two-item list in the login dialog theme. Item 0 opens forgot-password and item
                // 1 switches to single sign-on, both on the home-screen host. Unlike most cases
                // here, a touch outside also closes it.
                AlertDialog.Builder builder49 = new AlertDialog.Builder(parentAcitivity49,R.style.MyDialogThemeLogin);
                builder49.setTitle(R.string.trouble_logging_in);
                String[] optionsList = new String[]{getResources().getString(R.string.forgot_your_password), getResources().getString(R.string.use_sso_string)};
                builder49.setItems(optionsList, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                ((HomescreenActivity) getActivity()).showForgotPasswordScreen();
                                break;
                            case 1:
                                ((HomescreenActivity)getActivity()).launchSSOSignin();
                                break;
                            default:
                                break;
                        }
                    }
                });


                myStatusDialog = builder49.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(true);
                return myStatusDialog;

            case 50:
                // Built on mactivity from onAttach rather than on getActivity(). The field takes a
                // numeric raw input type and is limited to 6 characters by a length filter on its
                // inner EditText. Any restored code is written into it first.
                AlertDialog.Builder builder50 = new AlertDialog.Builder(mactivity);
                View vw50 = mactivity.getLayoutInflater().inflate(R.layout.otp, null);
                resend = (TextView) vw50.findViewById(R.id.id_resend_otp);

                otp_edittext = (ClearableEditText) vw50.findViewById(R.id.otp);
                otp_edittext.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                otp_edittext.setText(otp_code);

                otp_edittext.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                // Both branches submit the same way. A non-empty trimmed code locks the dialog and
                // goes to twoFactorAuth on a Signin or home-screen host; an empty one shows a
                // toast. With a key event, Done or Enter key-down returns true and any other
                // action returns false. With no event, every action returns true, and only Done
                // submits.
                otp_edittext.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // If triggered by an enter key, this is the event;
                        // otherwise, this is null.
                        if (event != null) {
                            if (actionId == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                code = otp_edittext.getText().toString().trim();
                                if (!code.equalsIgnoreCase("")) {
                                    showVefrifyingCodeTextTwoFA();
                                    if (mactivity instanceof Signin) {
                                        ((Signin) mactivity).twoFactorAuth(code);
                                    } else if (mactivity instanceof HomescreenActivity) {
                                        ((HomescreenActivity) mactivity).twoFactorAuth(code);
                                    }
                                } else
                                    Utility.showToast(mactivity, mactivity.getResources().getString(R.string.request_otp));
                                return true;
                            }
                            return false;
                        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                            code = otp_edittext.getText().toString().trim();
                            if (!code.equalsIgnoreCase("")) {
                                showVefrifyingCodeTextTwoFA();
                                if (mactivity instanceof Signin) {
                                    ((Signin) mactivity).twoFactorAuth(code);
                                } else if (mactivity instanceof HomescreenActivity) {
                                    ((HomescreenActivity) mactivity).twoFactorAuth(code);
                                }
                            } else
                                Utility.showToast(mactivity, mactivity.getResources().getString(R.string.request_otp));
                        }
                        return true;
                    }
                });
                // Resend relabels and disables the link, then asks a Signin or home-screen host to
                // start the second-factor step again.
                resend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showResendingCodeTextTwoFA();
                        if (mactivity instanceof Signin) {
                            ((Signin) mactivity).goto2FA();
                        } else if (mactivity instanceof HomescreenActivity) {
                            ((HomescreenActivity) mactivity).goto2FA();
                        }
                    }
                });
                builder50.setView(vw50);
                // Both builder buttons get null listeners here; their real handlers are installed
                // when the dialog is shown.
                builder50.setPositiveButton(R.string.two_FA_verify, null);
                builder50.setNegativeButton(R.string.cancel, null);

                encdialog = builder50.create();
                // Any back-key event, whether down or up, closes the dialog. When the host is the
                // home-screen activity on a tablet, screen orientation is also handed back to the
                // sensor.
                encdialog.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            encdialog.dismiss();
                            if(mactivity instanceof HomescreenActivity &&Utility.isTabletDevice(mactivity)) {
                                Utility.setBackOrientationToSensor(mactivity);
                            }
                            return true;
                        }
                        return false;
                    }
                });
                encdialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Buttons are wired here so that pressing them does not auto-dismiss the dialog.
                        android.widget.Button b = encdialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                code = otp_edittext.getText().toString().trim();
                                if (!code.equalsIgnoreCase("")) {
                                    showVefrifyingCodeTextTwoFA();
                                    if (mactivity instanceof Signin) {
                                        ((Signin) mactivity).twoFactorAuth(code);
                                    } else if (mactivity instanceof HomescreenActivity) {
                                        ((HomescreenActivity) mactivity).twoFactorAuth(code);
                                    }
                                } else
                                    Utility.showToast(mactivity, mactivity.getResources().getString(R.string.request_otp));

                            }
                        });
                        // Cancel clears preferences through the constructor-supplied context,
                        // hides the numeric keyboard and closes. It also restores sensor
                        // orientation in the same tablet case that the back key handles.
                        android.widget.Button c = encdialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        c.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utility.clearPreferences(context);
                                Utility.hideNumericKeyboard(mactivity, otp_edittext);
                                encdialog.dismiss();
                                if(mactivity instanceof HomescreenActivity &&Utility.isTabletDevice(mactivity)) {
                                    Utility.setBackOrientationToSensor(mactivity);
                                }
                            }
                        });

                        encdialog.show();
                    }
                });

                encdialog.setCancelable(true);
                encdialog.setCanceledOnTouchOutside(false);
                return encdialog;

            case 51:
                FragmentActivity parentAcitivity51=getActivity();
                final DialogInterface.OnClickListener yesListener51 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK starts the upload through the gallery-listing host, passing on the
                        // sync flag given to the constructor, then closes.
                        LoadGalleryForRootListingUpload uploadFromGalleryActivity=(LoadGalleryForRootListingUpload)getActivity();
                        uploadFromGalleryActivity.startUploadService(isFromSync);
                        dialog.dismiss();
                    }
                };

                AlertDialog.Builder builder51 = new AlertDialog.Builder(parentAcitivity51);

                builder51.setMessage(textBody)
                        .setPositiveButton(R.string.ok, yesListener51);
                myStatusDialog = builder51.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 52:
                LayoutInflater inflater52 = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout52 = inflater52.inflate(R.layout.custom_dialog, (ViewGroup) this.getActivity().findViewById(R.id.enclayout));
                RelativeLayout rlayout52 = (RelativeLayout) getActivity().findViewById(R.id.layout_root);
                TextView text52 = (TextView) layout52.findViewById(R.id.text);
                RelativeLayout.LayoutParams detailsTextParams = (RelativeLayout.LayoutParams) text52.getLayoutParams();
                // The margins are given in pixels, 75 on the left and 30 on top, and the report
                // text is aligned to the start edge.
                detailsTextParams.setMargins(75, 30, 0, 0);
                text52.setLayoutParams(detailsTextParams);
                text52.setText(R.string.report_problem_text);
                text52.setGravity(Gravity.START);
                // Send opens the report screen on the home-screen host and closes; the other
                // button only closes.
                DialogInterface.OnClickListener yesListener52 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((HomescreenActivity) getActivity()).showReportProblem();
                        dialog.dismiss();
                    }
                };

                DialogInterface.OnClickListener noListener52 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity53 = getActivity();
                AlertDialog.Builder builder53 = new AlertDialog.Builder(parentAcitivity53);
                builder53.setView(layout52);
                builder53.setTitle(R.string.report_problem);
                builder53.setPositiveButton(R.string.send_error_report_homescreen, yesListener52).setNegativeButton(R.string.send_error_report_homescreen_cancel, noListener52);
                myStatusDialog = builder53.create();
                myStatusDialog.setCancelable(true);
                return myStatusDialog;

            case 56:
                FragmentActivity parentAcitivity54 = getActivity();
                android.content.Context internalContext1 = (android.content.Context)parentAcitivity54;
                myProgressDialog = new ProgressDialog(internalContext1);
                myProgressDialog.setMessage(getResources().getString(R.string.loggin_message));

                // Same back-key rule as case 1, including the catch, for the signing-in progress
                // dialog.
                android.content.DialogInterface.OnKeyListener onKeyListener56 = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        try {
                            if ((keyCode == KeyEvent.KEYCODE_BACK)
                                    && (event.getAction() == KeyEvent.ACTION_UP)
                                    && !event.isCanceled()) {
                                myProgressDialog.setCancelable(false);
                                return true;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return false;
                    }

                };

                myProgressDialog.setOnKeyListener(onKeyListener56);
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            case 57:
                FragmentActivity fragmentActivity58 = getActivity();
                android.content.Context internalContext2 = (android.content.Context)fragmentActivity58;
                myProgressDialog = new ProgressDialog(internalContext2);
                myProgressDialog.setMessage(getResources().getString(R.string.signup_message));
                // Same back-key rule as case 1, for the sign-up progress dialog.
                myProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        try {
                            if ((keyCode == KeyEvent.KEYCODE_BACK)
                                    && (event.getAction() == KeyEvent.ACTION_UP)
                                    && !event.isCanceled()) {
                                myProgressDialog.setCancelable(false);
                                return true;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return false;
                    }

                });
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

               case 58:
                FragmentActivity parentAcitivity59=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity59);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                myProgressDialog.setMessage(getResources().getString(R.string.saving));
                return myProgressDialog;

            case 59:
                final FragmentActivity fragmentActivity59 = getActivity();
                // Uses the platform AlertDialog rather than the AppCompat one, and shows it before
                // returning. getButton can only hand back the Save button once the dialog has been
                // created, which show does.
                android.app.AlertDialog.Builder builder59 = new android.app.AlertDialog.Builder(fragmentActivity59);
                LayoutInflater inflater59 = requireActivity().getLayoutInflater();

                View dialogView = inflater59.inflate(R.layout.save_dialog_layout, null);
                // The name field takes focus, and the window asks for the keyboard below.
                // errorText is where validation messages appear.
                EditText filename = dialogView.findViewById(R.id.filename);
                filename.requestFocus();
                TextView errorText = dialogView.findViewById(R.id.textview);
                builder59.setView(dialogView);
                builder59.setTitle(mactivity.getResources().getString(R.string.enter_filename))
                        .setPositiveButton(R.string.save, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });

                android.app.AlertDialog alertDialog59 = builder59.create();
                alertDialog59.setCancelable(true);
                alertDialog59.setCanceledOnTouchOutside(false);
                alertDialog59.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                alertDialog59.show();
                // Replaces the default handler so the dialog stays open when validation fails.
                android.widget.Button saveBtn = alertDialog59.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Appends ".txt" when missing: "notes" becomes "notes.txt", and
                        // "notes.txt" stays as it is. The emptiness test looks at the name before
                        // the suffix, so blank input is rejected even though its suffixed form
                        // would be ".txt".
                        String fileName = filename.getText().toString().trim();
                        String mFileName;
                        if (!fileName.endsWith(".txt")) {
                            mFileName = fileName + ".txt";
                        } else {
                            mFileName=fileName;
                        }
                        if (fileName.isEmpty()) {
                            errorText.setText(mactivity.getResources().getString(R.string.ERROR_CREATE_FILE_EMPTY));
                            errorText.setVisibility(View.VISIBLE);
                            // Each error message stays visible for 3000 ms. The Handler is created
                            // on the thread handling the click, so the hide runs back on that
                            // thread.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    errorText.setVisibility(View.INVISIBLE);
                                }
                            }, 3000);
                        } else if (Utility.checkSpecialCharacters(fileName)) {
                            errorText.setText(mactivity.getResources().getString(R.string.ERROR_FILENAME_CHARACTERS_EDITTEXT) + " < > ` / ? | : * \" .");
                            errorText.setVisibility(View.VISIBLE);
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    errorText.setVisibility(View.INVISIBLE);
                                }
                            }, 3000);
                        } else if (((IdriveTextEditor) mactivity).isfileExist(((IdriveTextEditor) mactivity).destinationPath, mFileName.toLowerCase())) {
                            // The existence check uses the lower-cased suffixed name in the
                            // editor's destination path. It casts mactivity to the text editor
                            // activity before the instanceof test further down, so this dialog
                            // expects that host.
                            errorText.setText(mactivity.getResources().getString(R.string.ERROR_FILE_EXISTS_DESTINATION_PATH_EDITTEXT));
                            errorText.setVisibility(View.VISIBLE);
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    errorText.setVisibility(View.INVISIBLE);
                                }

                            }, 3000);

                        } else {
                            if (mactivity instanceof IdriveTextEditor) {
                                // Saving needs both a network connection and no low-battery pause.
                                // If either is missing, a toast names which one blocked it and the
                                // dialog stays open; on success the fragment is dismissed.
                                if (Utility.isOnline1(mactivity.getApplicationContext()) && !IdriveTextEditor.batterypauseUpload) {


                                    ((IdriveTextEditor) mactivity).saveTextFile(mFileName);
                                    dismiss();
                                } else {
                                    if(!Utility.isOnline1(mactivity.getApplicationContext())){
                                        Toast.makeText(mactivity.getApplicationContext(),Utility.getNoInternetErrorMessage(mactivity.getApplicationContext()) ,Toast.LENGTH_SHORT).show();
                                    }
                                    else if(IdriveTextEditor.batterypauseUpload){
                                        Toast.makeText(mactivity.getApplicationContext(),getResources().getString(R.string.low_battery_charge_to_continue),Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                        }
                    }
                });
                return alertDialog59;
            case 60:
                final FragmentActivity fragmentActivity60 = getActivity();
                // Discard finishes the text editor activity. Cancel closes the dialog and forces
                // the keyboard back on. Like case 59, this dialog is shown before it is returned.
                android.app.AlertDialog.Builder builder60 = new android.app.AlertDialog.Builder(fragmentActivity60);
                LayoutInflater inflater60 = requireActivity().getLayoutInflater();
                View dialogView60 = inflater60.inflate(R.layout.save_dialog_layout, null);
                EditText filename60 = dialogView60.findViewById(R.id.filename);
                builder60.setTitle(R.string.discard_draft);
                builder60.setMessage(R.string.discard_draft_permission)
                        .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mactivity instanceof IdriveTextEditor) {
                                    ((IdriveTextEditor) mactivity).finish();
                                }
                            }

                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        InputMethodManager imm=(InputMethodManager) ((IdriveTextEditor) mactivity).getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                });
                android.app.AlertDialog alertDialog60 = builder60.create();
                alertDialog60.setCancelable(true);
                alertDialog60.setCanceledOnTouchOutside(false);
                alertDialog60.show();
                return alertDialog60;

            case 61:
                FragmentActivity parentAcitivity61 = getActivity();
                // A bottom sheet opened fully expanded with zero peek height, so dragging it down
                // to the collapsed state leaves nothing visible.
                final BottomSheetDialog finalMBottomSheetDialog = new BottomSheetDialog(parentAcitivity61);
                View mView61 = getActivity().getLayoutInflater().inflate(R.layout.login_bottom_sheet_dialog, null);
                finalMBottomSheetDialog.setContentView(mView61);
                finalMBottomSheetDialog.show();
                BottomSheetBehavior behavior61=BottomSheetBehavior.from((View)mView61.getParent());
                behavior61.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior61.setPeekHeight(0);
                TextView bodyText61 = mView61.findViewById(R.id.text);
                TextView title61 = mView61.findViewById(R.id.title_text);
                title61.setText(R.string.permission_sms_dialog_title_permission);
                bodyText61.setText(R.string.permission_sms_dialog_body_permission);
                Button okBtn61 = (Button) mView61.findViewById(R.id.ok_button);
                okBtn61.setText(R.string.login_screen_button_permission_text);
                Button cancelBtn61 = (Button) mView61.findViewById(R.id.cancel_button);
                cancelBtn61.setText(R.string.login_screen_button_permission_text_cancel);
                okBtn61.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forwards to the SMS permission request of whichever of three backup
                        // activities mactivity is. Any other host only closes the sheet.
                        if(mactivity instanceof BackupallActivtiy_New){
                            ((BackupallActivtiy_New)getActivity()).requestPermissionForSMS();
                        }
                        else if(mactivity instanceof ScheduleBackupCategorySelectingActivity){
                            ((ScheduleBackupCategorySelectingActivity)getActivity()).requestPermissionForSMS();

                        }
                        else if(mactivity instanceof BackupOnChargeSelectingActivity){
                            ((BackupOnChargeSelectingActivity)getActivity()).requestPermissionForSMS();

                        }
                        finalMBottomSheetDialog.dismiss();
                    }
                });
                cancelBtn61.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalMBottomSheetDialog.dismiss();
                    }
                });
                // Back does not close the sheet; only its two buttons do.
                finalMBottomSheetDialog.setCancelable(false);
                return finalMBottomSheetDialog;

            case 62:
                FragmentActivity parentAcitivity62 = getActivity();
                final BottomSheetDialog finalMBottomSheetDialog62 = new BottomSheetDialog(parentAcitivity62);
                View mView62 = getActivity().getLayoutInflater().inflate(R.layout.login_bottom_sheet_dialog, null);
                finalMBottomSheetDialog62.setContentView(mView62);
                finalMBottomSheetDialog62.show();
                BottomSheetBehavior behavior62=BottomSheetBehavior.from((View)mView62.getParent());
                behavior62.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior62.setPeekHeight(0);
                TextView bodyText = mView62.findViewById(R.id.text);
                TextView title62 = mView62.findViewById(R.id.title_text);
                title62.setText(R.string.permission_selectAll_backup_dialog_title_permission);
                bodyText.setText(R.string.permission_selectAll_backup_dialog_body_permission);
                Button okBtn62 = (Button) mView62.findViewById(R.id.ok_button);
                okBtn62.setText(R.string.login_screen_button_permission_text);
                Button cancelBtn62 = (Button) mView62.findViewById(R.id.cancel_button);
                cancelBtn62.setText(R.string.login_screen_button_permission_text_cancel);
                // The select-all permission request goes to the backup host, which must be
                // BackupallActivtiy_New. Both buttons close the sheet.
                okBtn62.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BackupallActivtiy_New)getActivity()).requestPermissionForSelectAll();
                        finalMBottomSheetDialog62.dismiss();
                    }
                });
                cancelBtn62.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalMBottomSheetDialog62.dismiss();
                    }
                });
                finalMBottomSheetDialog62.setCancelable(false);
                return finalMBottomSheetDialog62;

            case 63:
                FragmentActivity parentAcitivity63 = getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity63);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_MERGING));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(false);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            case 64:
                try {


                    // Builds the sheet only while the stored activity is neither finishing nor
                    // destroyed. If activity is null, or anything inside throws, the catch logs it
                    // and the case breaks out of the switch.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        final BottomSheetDialog finalMBottomSheetDialog64 = new BottomSheetDialog(activity);
                        View mView64 = activity.getLayoutInflater().inflate(R.layout.face_merge_bottom_sheet_dialog, null);
                        finalMBottomSheetDialog64.setContentView(mView64);
                        finalMBottomSheetDialog64.setCancelable(false);
                        finalMBottomSheetDialog64.setCanceledOnTouchOutside(false);
                        finalMBottomSheetDialog64.show();
                        BottomSheetBehavior behavior64 = BottomSheetBehavior.from((View) mView64.getParent());
                        behavior64.setState(BottomSheetBehavior.STATE_EXPANDED);
                        behavior64.setPeekHeight(0);
                        View dummyView = mView64.findViewById(R.id.face_merge_dummy_view);
                        TextView bodyText64 = mView64.findViewById(R.id.same_or_different_text_1);
                        CircleImageView faceOne = mView64.findViewById(R.id.face_merge_image_1);
                        CircleImageView faceTwo = mView64.findViewById(R.id.face_merge_image_2);
                        LinearLayout sameLayout = mView64.findViewById(R.id.face_merge_same_button);
                        LinearLayout diffLayout = mView64.findViewById(R.id.face_merge_different_button);
                        ImageView tick = mView64.findViewById(R.id.face_same);
                        ImageView cross = mView64.findViewById(R.id.face_different);
                        Button cancelBtn64 = mView64.findViewById(R.id.face_merge_cancel_button);
                        TextView textView_1 = mView64.findViewById(R.id.face_same_text);
                        TextView textView_2 = mView64.findViewById(R.id.face_different_text);
                        // From the tag flow, the question uses yes/no labels at a smaller size,
                        // and the cancel button and its spacer are hidden. Otherwise the sheet
                        // asks same-or-different and shows cancel.
                        if(fromFaceTag){
                            bodyText64.setText(getResources().getString(R.string.face_merge_same_or_different_text_from_tag_task_1));
                            bodyText64.setTextSize(14);
                            textView_1.setText(getResources().getString(R.string.yes));
                            textView_2.setText(getResources().getString(R.string.no));
                            cancelBtn64.setVisibility(View.GONE);
                            dummyView.setVisibility(View.GONE);
                        }else{
                            bodyText64.setText(getResources().getString(R.string.face_merge_same_or_different_text));
                            textView_1.setText(getResources().getString(R.string.face_merge_same_text));
                            textView_2.setText(getResources().getString(R.string.face_merge_different_text));
                            cancelBtn64.setVisibility(View.VISIBLE);
                            dummyView.setVisibility(View.VISIBLE);
                        }
                        tick.setImageDrawable(Utility.parseSVGFileWithHeightAndWidth(activity, activity.getApplicationContext(), R.raw.same_icon, 51, 51));
                        cross.setImageDrawable(Utility.parseSVGFileWithHeightAndWidth(activity, activity.getApplicationContext(), R.raw.different_icon, 51, 51));
                        // Both faces are loaded only when the list has exactly two sources. With
                        // any other size, the circles keep the layout's default images.
                        if (faceMergeArray.size() == 2) {

                            Glide
                                    .with(activity)
                                    .load(faceMergeArray.get(0))
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .dontTransform()
                                    .dontAnimate()
                                    .placeholder(R.drawable.placeholder_bg)
                                    .into(faceOne);
                            Glide
                                    .with(activity)
                                    .load(faceMergeArray.get(1))
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .dontTransform()
                                    .dontAnimate()
                                    .placeholder(R.drawable.placeholder_bg)
                                    .into(faceTwo);
                        }
                        // Same merges the two faces, calling handleMerge with (list, true, false,
                        // fromFaceTag), then closes the sheet.
                        sameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((FaceDetailsActivity) getActivity()).handleMerge(faceMergeArray, true,false,fromFaceTag);
                                finalMBottomSheetDialog64.dismiss();

                            }
                        });
                        // From the tag flow, Different reports a duplicate tag. Otherwise it calls
                        // handleMerge with (list, false, true, fromFaceTag). Both paths close the
                        // sheet.
                        diffLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(fromFaceTag){
                                    ((FaceDetailsActivity) getActivity()).showDuplicateTagError();
                                }else{
                                    ((FaceDetailsActivity) getActivity()).handleMerge(faceMergeArray, false,true,fromFaceTag);
                                }
                                finalMBottomSheetDialog64.dismiss();
                            }
                        });
                        cancelBtn64.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finalMBottomSheetDialog64.dismiss();

                            }
                        });
                        finalMBottomSheetDialog64.setCancelable(false);
                        return finalMBottomSheetDialog64;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 65:
                break;

            case 66:
                FragmentActivity parentAcitivity66=getActivity();
                final BottomSheetDialog finalMBottomSheetDialog66 = new BottomSheetDialog(parentAcitivity66);
                // Last-attempt notice in a non-cancelable bottom sheet; its single button only
                // closes it.
                View mView66 = getActivity().getLayoutInflater().inflate(R.layout.passcode_bottom_sheet_dialog , null);
                finalMBottomSheetDialog66.setContentView(mView66);
                finalMBottomSheetDialog66.setCancelable(false);
                finalMBottomSheetDialog66.setCanceledOnTouchOutside(false);
                finalMBottomSheetDialog66.show();
                BottomSheetBehavior behavior66=BottomSheetBehavior.from((View)mView66.getParent());
                behavior66.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior66.setPeekHeight(0);
                TextView bodyText66 = (TextView) mView66.findViewById(R.id.text);
                bodyText66.setText(R.string.LAST_TRY);
                Button okBtn66 = (Button) mView66.findViewById(R.id.ok_button);
                okBtn66.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalMBottomSheetDialog66.dismiss();
                    }
                });
                finalMBottomSheetDialog66.setCancelable(false);
                return finalMBottomSheetDialog66;

            case 67:
                android.content.DialogInterface.OnClickListener yesListener67 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Chooses the host by the type of the constructor-supplied activity, but
                        // makes the call through getActivity(). OK empties the password field on a
                        // Signup or home-screen host and then closes. The allowed characters are
                        // appended literally to the message.
                        if(activity instanceof Signup){
                            ((Signup)getActivity()).emptyPasswordEditTextFromDialogFragment();
                        }
                        else if(activity instanceof HomescreenActivity){
                            ((HomescreenActivity)getActivity()).emptyPasswordEditTextFromDialogFragment();
                        }
                        dialog.dismiss();
                    }
                };

                FragmentActivity parentAcitivity67 = getActivity();
                AlertDialog.Builder builder67 = new AlertDialog.Builder(parentAcitivity67);
                builder67.setMessage(getResources().getString(R.string.ERROR_PASSWORD_CHARACTERS_TEXT) + " A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"").setPositiveButton(R.string.ok, yesListener67);
                myStatusDialog = builder67.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;

            case 68:
                android.content.DialogInterface.OnClickListener yesListener68 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Continue forwards to the device-list fragment only when that is the
                        // fragment supplied. The dialog closes either way.
                        if(fragment instanceof DedupDeviceListFragment){
                            ((DedupDeviceListFragment)fragment).onClickOfContinue();
                        }
                        dialog.dismiss();
                    }
                };
                android.content.DialogInterface.OnClickListener noListener68 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                FragmentActivity parentAcitivity68 = getActivity();
                AlertDialog.Builder builder68 = new AlertDialog.Builder(parentAcitivity68);
                builder68.setMessage(getResources().getString(R.string.continue_button_dialog))
                        .setPositiveButton(R.string.yes, yesListener68).setNegativeButton(R.string.no,noListener68);
                myStatusDialog = builder68.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;
            case 69:
                android.content.DialogInterface.OnClickListener yesListener69 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                // Information dialog with black body text and a single OK button that only closes
                // it.
                LayoutInflater inflater69 = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout69 = inflater69.inflate(R.layout.set_your_current_device_info_dialog, (ViewGroup) this.getActivity().findViewById(R.id.enclayout));
                TextView text69 = (TextView) layout69.findViewById(R.id.text);
                text69.setText(getResources().getString(R.string.set_your_current_device_info));
                text69.setTextColor(getResources().getColor(R.color.black_color));
                FragmentActivity parentAcitivity69 = getActivity();
                AlertDialog.Builder builder69 = new AlertDialog.Builder(parentAcitivity69);
                builder69.setView(layout69);
                builder69.setTitle(getResources().getString(R.string.information));
                builder69.setPositiveButton(R.string.ok, yesListener69);
                myStatusDialog = builder69.create();
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                return myStatusDialog;
            case 70:
                FragmentActivity parentAcitivity71=getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity71);
                myProgressDialog.setMessage(getResources().getString(R.string.sharing));
                myProgressDialog.setIndeterminate(true);
                // Back can cancel this one, as it can in cases 11, 12, 13 and 71; the remaining
                // progress dialogs are not cancelable.
                myProgressDialog.setCancelable(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;

            case 71:
                FragmentActivity parentAcitivity72 = getActivity();
                myProgressDialog = new ProgressDialog(parentAcitivity72);
                myProgressDialog.setMessage(getResources().getString(R.string.MESG_LOADING));
                myProgressDialog.setIndeterminate(true);
                myProgressDialog.setCancelable(true);
                myProgressDialog.setCanceledOnTouchOutside(false);
                return myProgressDialog;
            case 72:
                // Asks for a communication email on the mactivity window. Every editor action on
                // the field clicks the positive button, then returns false so the field still runs
                // its default handling.
                AlertDialog.Builder apple_communication_builder = new AlertDialog.Builder(mactivity);
                View view_apple_communication = mactivity.getLayoutInflater().inflate(R.layout.apple_communication_email_dialog, null);
                ClearableEditText apple_sign_in_communication_email_address = view_apple_communication.findViewById(R.id.id_communication_email_address);;
                apple_sign_in_communication_email_address.setOnEditorActionListener(new EditText.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        myStatusDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
                        return false;
                    }
                });
                apple_sign_in_communication_email_address.requestFocus();
                apple_communication_builder.setView(view_apple_communication);
                apple_communication_builder.setPositiveButton(R.string.continue_button, null);
                apple_communication_builder.setNegativeButton(R.string.cancel, null);

                myStatusDialog = apple_communication_builder.create();
                myStatusDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Continue accepts the address only when checkEmail matches the whole
                        // trimmed text. It then updates the home-screen host, closes and hides the
                        // keyboard. A failed check refocuses the field, shows a toast and keeps
                        // the dialog open, since this listener replaces the default auto-dismiss.
                        myStatusDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String emailID = apple_sign_in_communication_email_address.getText().toString().trim();
                                if (checkEmail(emailID)) {
                                    ((HomescreenActivity) getActivity()).updateCommunicationEmailAddressForAppleSignin(emailID);
                                    dialog.dismiss();
                                    hideKeyboard();
                                } else {
                                    apple_sign_in_communication_email_address.requestFocus();
                                    Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_INVALID_EMAIL));
                                }
                            }
                        });
                        myStatusDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancel stores an empty address and sets the show-dialog flag to
                                // false in a separate preferences file, then closes the dialog and
                                // hides the keyboard.
                                SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("IDrivePrefFileSolialLogin", Context.MODE_PRIVATE).edit();
                                editor.putString("appleCommunicationEmailId", "");
                                editor.putBoolean("showAppleCommunicationDialog", false);
                                editor.apply();
                                dialog.dismiss();
                                hideKeyboard();
                            }
                        });
                    }
                });
                myStatusDialog.setCancelable(true);
                myStatusDialog.setCanceledOnTouchOutside(false);
                myStatusDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return myStatusDialog;

            default:
                // Any number without a case returns the superclass dialog.
                return super.onCreateDialog(savedInstanceState);
        }
        // Reached from case 65, and from case 64 when the face-merge sheet could not be shown.
        FragmentActivity parentAcitivityFolder = getActivity();
        android.content.Context folderContext = (android.content.Context)parentAcitivityFolder;
        // Same back-key rule as case 1; the message reports that a folder is being created.
        myProgressDialog = new ProgressDialog(folderContext);
        myProgressDialog.setMessage(getResources().getString(R.string.creating_folder));
        myProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                try {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)
                            && (event.getAction() == KeyEvent.ACTION_UP)
                            && !event.isCanceled()) {
                        myProgressDialog.setCancelable(false);
                        return true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

        });
        myProgressDialog.setIndeterminate(true);
        myProgressDialog.setCancelable(false);
        myProgressDialog.setCanceledOnTouchOutside(false);
        return myProgressDialog;
    }

    /**
     * Locks the code dialog while a check is pending. The field and resend link stop responding,
     * Cancel disappears, and Verify becomes a disabled verifying label. Nothing in this class
     * undoes these changes.
     */
    private void showVefrifyingCodeTextTwoFA() {
        otp_edittext.setFocusable(false);
        otp_edittext.setClickable(false);
        resend.setEnabled(false);
        resend.setClickable(false);
        encdialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
        encdialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        encdialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setText(R.string.verifying_code);
        Utility.hideNumericKeyboard(getActivity(),otp_edittext);
    }
    /**
     * Marks a resend in progress by relabelling and disabling the link; the field and dialog
     * buttons are left as they are.
     */
    private void showResendingCodeTextTwoFA() {

        resend.setText(R.string.resending_code);
        resend.setEnabled(false);
        resend.setClickable(false);

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * With a retained instance, the dialog's dismiss message is cleared before the view is torn
     * down. This stops the dialog closing during a configuration change from reporting a dismissal
     * back to this fragment.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Keeps the activity in mactivity; onAttach runs before onCreateDialog, so every case that
     * reads the field sees it set.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mactivity = activity;
    }

    /**
     * Dismisses the fragment, then runs this class's onDismiss directly before the superclass
     * handles the cancel, so the progress reference is also cleared on the cancel path.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        dismiss();
        onDismiss(dialog);
        super.onCancel(dialog);
    }

    /**
     * dismiss() can throw, for example once the fragment's state has been saved, and the catch
     * drops that exception. Because the null assignment comes after dismiss, it is skipped when
     * dismiss throws.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try{
            dismiss();
            myProgressDialog=null;
        }catch (Exception e){

        }

        super.onDismiss(dialog);
    }

    private boolean checkEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * Toggles the soft keyboard with the HIDE_IMPLICIT_ONLY flag through the application context.
     * It needs an attached activity, since getActivity() is dereferenced directly.
     */
    private void hideKeyboard() {
        FragmentActivity activity = getActivity();
        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    /**
     * Callback for the case 36 confirmation; its single method runs after the user confirms and
     * the dialog has closed.
     */
    public interface CancelRestore {
        void cancelRestoring() ;
    }

}
