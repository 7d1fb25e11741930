/*
 * Builds and shows one of many confirmation, progress, input and bottom-sheet dialogs, chosen by
 * an integer type code that a constructor stores in dialogType. Each constructor pairs that code
 * with the context its dialog reads later: a host activity, a parent fragment, message text, a
 * confirm listener, a plan code or image paths. onCreateDialog switches on the code and wires
 * button handlers that cast the current activity or parent fragment to a concrete class and call
 * into it. Most alert and progress cases also store the built dialog in the shared alertDialog or
 * progressDialog field, which their own listeners read back. The instance is retained across
 * re-creation, the one-time-code text is saved in the state bundle, and cancel and dismiss are
 * routed back to dismiss(); type codes with no case fall back to the base class dialog.
 */
package com.dordero.android.idriveonline;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dordero.android.idriveonline.activities.BackupOnChargeSelectingActivity;
import com.dordero.android.idriveonline.activities.BackupallActivtiy_New;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.activities.ScheduleBackupCategorySelectingActivity;
import com.dordero.android.idriveonline.sharelist.ShareFileListFragment;
import com.dordero.android.idriveonline.sharelist.ShareListActivity;
import com.dordero.android.idriveonline.upload.LoadGalleryForRootListingUpload;
import com.dordero.android.idriveonline.upload.UploadFromGalleryActivity;
import com.dordero.android.idriveonline.util.ClearableEditText;
import com.dordero.android.idriveonline.util.IDriveApplication;
import com.dordero.android.people.activities.FaceDetailsActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import app.calendar.ContactBackupService;
import app.browse.DedupDeviceListFragment;
import app.filebrowser.BackupListFragment;
import app.filebrowser.ListFragment;
import listeners.BackupChargeListener;
import listeners.CategoryListener;
import listeners.ConfirmListener;
import listeners.OnProgressListener;
import listeners.ScheduleListener;
import settings.SettingsPreferenceFragment;
import util.AppPrefs;
import util.AppUtils;
import app.util.ItemListParcel;

import java.util.ArrayList;
import java.util.regex.Pattern;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * The type code decides which constructor a caller needs. Case 14 reads parentFragment, so it
 * needs the (Fragment, int) form. Case 64 reads hostActivity, faceImagePaths and isTagTask, and
 * only the (Activity, int, ArrayList, boolean) form sets all three. A field that the chosen
 * constructor does not set keeps its declared default, such as null for hostActivity or "" for
 * message.
 */
public class OtpDialogFragment extends BaseDialogFragment {

    /**
     * Case 51's OK button passes it unchanged to startUploadService. Only the (int, String,
     * Context, boolean) constructor sets it, so it stays false for every other constructor.
     */
    private boolean selectAll = false;
    /**
     * Captured in onAttach, which the framework calls before onCreateDialog, so cases 50, 52, 59,
     * 60, 61 and 72 can use it while they build. Unlike requireActivity(), it is a plain field and
     * keeps its last value after the fragment detaches.
     */
    private Activity attachedActivity = null;
    /**
     * Public, so code outside the fragment can reach the one-time-code input. Case 50 binds it,
     * lockOtpInput freezes it, and onSaveInstanceState copies its text into the bundle under
     * "otp_value". It stays null for every other type.
     */
    public ClearableEditText otpField;
    /**
     * The resend link in the one-time-code dialog. disableResendOtp and lockOtpInput switch it
     * off, and no method in this class switches it back on, so it can only be re-enabled by code
     * that uses this public field.
     */
    public TextView resendOtpView;
    /**
     * Case 14 binds it to the bar inside the download layout and resets it to 0 there. It is
     * public, so progress values can be written to it from outside the fragment.
     */
    public ProgressBar progressBar;
    /**
     * Holds the code text that onCreateDialog restores from savedInstanceState. Case 50 puts it
     * back into otpField, so a partly typed code survives re-creation. It starts as "", but
     * Bundle.getString yields null when the key is absent.
     */
    private String savedOtp = "";

    private Pattern emailPattern = Pattern.compile(
            "[a-zA-Z0-9+._%\\-+]{1,256}" +
                    "@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    /**
     * Uses matches(), so the whole string must fit the pattern, not just a substring. A trimmed
     * empty string fails because the local part needs at least one character.
     */
    private boolean isValidEmail(String email) {
        return emailPattern.matcher(email).matches();
    }

    /**
     * toggleSoftInput flips the keyboard's current state instead of forcing it open, so if the
     * keyboard is already showing, this call hides it. requireActivity() throws when the fragment
     * is not attached.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                requireActivity().getApplicationContext()
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Runs on each tap of the resend link before the host is asked to resend. The link then shows
     * the resending text and cannot be tapped again until something re-enables it.
     */
    private void disableResendOtp() {
        resendOtpView.setText(R.string.resending_code);
        resendOtpView.setEnabled(false);
        resendOtpView.setClickable(false);
    }

    /**
     * The trimmed code from the last Verify tap or keyboard submit. It is set before lockOtpInput
     * runs and is then passed to the host's verify method.
     */
    private String enteredOtp;

    /**
     * Freezes the one-time-code dialog while the host checks a code. The field stops taking focus
     * and clicks, resend is disabled, Cancel is hidden, and Verify is disabled and relabelled. It
     * reads otpDialog's buttons, so it must run only after case 50 has built and shown that
     * dialog. Nothing in this class undoes these changes.
     */
    private void lockOtpInput() {
        otpField.setFocusable(false);
        otpField.setClickable(false);
        resendOtpView.setEnabled(false);
        resendOtpView.setClickable(false);

        // Hiding Cancel removes the button whose handler clears stored preferences, so that
        // handler cannot run while a check is in flight.
        otpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.verifying_code);

        // The keyboard is hidden against otpField. requireActivity() throws if the fragment is no
        // longer attached.
        AppUtils.hideKeyboard(requireActivity(), otpField);
    }

    /**
     * Switches case 64 into its tag variant. That variant has a different prompt, Yes/No labels
     * and no cancel button, and its "different" choice reports a duplicate tag instead of merging.
     */
    private boolean isTagTask = false;
    /**
     * Case 21's OK handler writes the trimmed key here when it is non-empty. Nothing else in this
     * class reads it.
     */
    private String encryptionKey = "";
    /**
     * The two face image paths that case 64 shows and passes to handleMerge. The constructor
     * stores the caller's list itself, not a copy, so later changes the caller makes are visible
     * here.
     */
    private ArrayList<String> faceImagePaths;
    /**
     * Set only by constructors that take an Activity, and null when another constructor was used.
     * Cases 64, 67 and 75 test or use it, but the handlers in 67 and 75 still call their methods
     * through requireActivity().
     */
    private Activity hostActivity = null;
    /**
     * Case 36's Yes button calls it after the dialog is dismissed. Only the (int,
     * DialogConfirmListener) constructor sets it.
     */
    DialogConfirmListener confirmListener;
    /**
     * Shared slot that most alert cases fill before returning, so their onShow and click listeners
     * can reach the built dialog. A listener reads the field when it fires, not when it was
     * created. Cases 33 and 60 declare a local variable with the same name, which hides this field
     * inside those cases.
     */
    private androidx.appcompat.app.AlertDialog alertDialog = null;
    /**
     * Body text for case 51, set by the (int, String, Context, boolean) constructor. The other
     * constructors that take a String store it in message instead.
     */
    private String alertMessage = "";
    /**
     * Shared slot for the dialog built by the progress cases. Their back-key listeners read it,
     * and onDismiss sets it back to null.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Its meaning depends on the case. It is the body text in case 20, the URL to open in case 24,
     * and a keyword compared against fixed values in cases 46 and 47. It stays "" when the
     * constructor does not take a String.
     */
    private String message = "";
    /**
     * Filled from the "selecteddrivepath" argument whenever arguments exist. Case 2 appends "/" to
     * it for the third string of its backup entry.
     */
    String selectedDrivePath = "";
    /**
     * Filled from the "localfilepath" argument whenever arguments exist. Case 2 sends it as the
     * full path and derives the file name from it.
     */
    String localFilePath = "";
    /**
     * Public. Cases 0, 5, 14 and 68 test it with instanceof before calling into it, so a parent of
     * any other type makes their handlers skip those calls.
     */
    public Fragment parentFragment;
    /**
     * Case 34 passes it to AppUtils.createSizedDrawable. It is set by the constructors that take a
     * Context.
     */
    private Context context;
    /**
     * The settings fragment that cases 32 and 33 call for the renewal check and the automatic
     * backup selection. Only the (SettingsPreferenceFragment, int) constructor sets it.
     */
    private SettingsPreferenceFragment planHost;
    /**
     * Case 9 reads it to pick the upgrade layout and message. Comparisons ignore case, and the
     * default "" takes the full-screen branch.
     */
    private String planCode = "";
    /**
     * The switch key for onCreateDialog, onCancel and onDestroy. The no-argument constructor
     * leaves it at 0, which builds case 0's delete confirmation.
     */
    private int dialogType;
    /**
     * Public handle on case 50's dialog. lockOtpInput and the key, show and button listeners all
     * reach the dialog through it.
     */
    public androidx.appcompat.app.AlertDialog otpDialog = null;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them. With
     * this form, dialogType stays 0 and every context field keeps its default.
     */
    public OtpDialogFragment() {
    }

    /**
     * Type-only form, for cases that need no context beyond the attached activity, such as the
     * progress spinners.
     */
    public OtpDialogFragment(int id) {
        this.dialogType = id;
    }

    /**
     * Also stores hostActivity, which cases 67 and 75 test to decide which activity method to
     * call.
     */
    public OtpDialogFragment(int id, Activity a) {
        this.dialogType = id;
        this.hostActivity = a;
    }

    /**
     * Adds a String stored in message, which cases 20, 24, 46 and 47 read.
     */
    public OtpDialogFragment(int id, String str, Activity a) {
        this.dialogType = id;
        this.message = str;
        this.hostActivity = a;
    }

    /**
     * Pairs the type with a DialogConfirmListener, which only case 36 calls.
     */
    public OtpDialogFragment(int id, DialogConfirmListener listener) {
        this.dialogType = id;
        this.confirmListener = listener;
    }

    /**
     * The (int, Context, String) order stores the String in message. The (Context, int, String)
     * form stores it in planCode instead.
     */
    public OtpDialogFragment(int id, Context c, String str) {
        this.dialogType = id;
        this.context = c;
        this.message = str;
    }

    /**
     * The form used for case 64. hostActivity builds the sheet, imagePaths supplies the two faces,
     * and isTagTask picks the variant.
     */
    public OtpDialogFragment(Activity a, int id, ArrayList<String> imagePaths, boolean isTagTask) {
        this.hostActivity = a;
        this.dialogType = id;
        // The next line replaces this new empty list with the caller's list, so faceImagePaths
        // ends up as that list, and as null if the caller passed null.
        this.faceImagePaths = new ArrayList<>();
        faceImagePaths = imagePaths;
        this.isTagTask = isTagTask;
    }

    /**
     * Stores the String as planCode for case 9. Only the argument order tells it apart from the
     * (int, Context, String) form.
     */
    public OtpDialogFragment(Context c, int id, String plancode) {
        this.context = c;
        this.dialogType = id;
        this.planCode = plancode;
    }

    /**
     * For cases 32 and 33, which read planHost.
     */
    public OtpDialogFragment(SettingsPreferenceFragment planHost, int id) {
        this.planHost = planHost;
        this.dialogType = id;
    }

    /**
     * For the cases that call into a list fragment: 0, 5, 14 and 68.
     */
    public OtpDialogFragment(Fragment parentFragment, int id) {
        this.parentFragment = parentFragment;
        this.dialogType = id;
    }

    /**
     * Stores the String in alertMessage, not message, along with the selectAll flag. Only case 51
     * reads either of them.
     */
    public OtpDialogFragment(int id, String message, Context c, boolean selectAll) {
        this.context = c;
        this.dialogType = id;
        this.alertMessage = message;
        this.selectAll = selectAll;
    }

    /**
     * Arguments and saved state are read first, then the switch builds the dialog for dialogType.
     * Each case returns its own dialog, except case 64 when it cannot build its sheet. That case,
     * codes 18, 19, 42 and 53 to 55, and any value outside 0 to 79 reach the base class dialog at
     * the end. Cases 59, 60, 61, 62, 64 and 66 call show() themselves before returning.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Read before the switch so that case 2's handler sees the paths. Bundle.getString returns
        // null for a missing key, so an arguments bundle without these keys replaces the ""
        // defaults with null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedDrivePath = bundle.getString("selecteddrivepath");
            localFilePath = bundle.getString("localfilepath");
        }

        // Present only on re-creation. Case 50 uses the value, which is null if the previous
        // instance saved nothing under that key.
        if (savedInstanceState != null) {
            savedOtp = savedInstanceState.getString("otp_value");
        }

        // Case labels are the type codes the constructors store; a code with no label gets no case
        // of its own.
        switch (dialogType) {
            // Delete confirmation for items selected in a list fragment. Delete calls
            // deleteSelectedItems on parentFragment, and Cancel only dismisses. For this type,
            // onDestroy also restores sensor orientation on phone layouts.
            case 0: {
                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                SharedPreferences preferences = AppPrefs.getPreferences();
                preferences.getBoolean("socialNetwork", false);
                preferences.getBoolean("isssosignin", false);

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // BackupListFragment is tested first, so it wins for a fragment that would
                        // pass both tests.
                        if (parentFragment instanceof BackupListFragment) {
                            ((BackupListFragment) parentFragment).deleteSelectedItems();
                        } else if (parentFragment instanceof ListFragment) {
                            ((ListFragment) parentFragment).deleteSelectedItems();

                        }
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.CONFIRM_MESSAGE_DELETE_ITEM_SINGLE);
                builder.setPositiveButton(R.string.delete, dialogClickListener);
                builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                alertDialog = builder.create();
                // The buttons are read in onShow because they do not exist until the dialog is
                // shown. Turning off all-caps keeps the labels in their resource casing.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                // Back cancels the dialog, but a touch outside it does not.
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }

            // Generic loading spinner. The key listener swallows the back key's release and the
            // dialog is non-cancelable, so back does not close it and it stays up until code
            // dismisses it.
            case 1: {

                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_LOADING));
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                        try {
                            // Only a completed release counts: ACTION_UP that was not canceled.
                            // Returning true consumes the key, and the setCancelable(false) call
                            // repeats the setting made below.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

                                progressDialog.setCancelable(false);
                                return true;
                            }
                        } catch (Exception e) {
                            // If inspecting the event throws, the exception is printed and the
                            // method returns false, leaving the key to the dialog.
                            e.printStackTrace();
                        }

                        return false;

                    }
                });
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                return progressDialog;
            }

            // Confirms a contact backup. On OK it starts ContactBackupService with one file entry
            // built from the argument paths. Cancel's listener is empty, but builder buttons close
            // the dialog after their listener returns.
            case 2: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrefs.getPreferences().getBoolean("backupProgressContact", false);
                        // Started with startService, so the service gets the list through intent
                        // extras, not a binding.
                        Intent intent = new Intent(requireActivity(), ContactBackupService.class);
                        ArrayList<String[]> backupfilelist = new ArrayList<>();
                        // Each entry holds four strings: the full local path, the file name after
                        // the last "/", the drive path with a trailing "/", and the word "backup".
                        // With localFilePath "/sdcard/c.vcf" and selectedDrivePath "/Backup", the
                        // entry is "/sdcard/c.vcf", "c.vcf", "/Backup/", "backup".
                        String[] fullfilepath = new String[4];
                        fullfilepath[0] = localFilePath;
                        // lastIndexOf returns -1 when the path has no "/", so substring(0) keeps
                        // the whole string as the name.
                        fullfilepath[1] = localFilePath.substring(localFilePath.lastIndexOf("/") + 1);
                        fullfilepath[2] = selectedDrivePath + "/";
                        fullfilepath[3] = "backup";
                        backupfilelist.add(fullfilepath);
                        Bundle contactbundle = new Bundle();
                        ItemListParcel itemlistparcel = new ItemListParcel();
                        itemlistparcel.setItems(backupfilelist);
                        // The list is wrapped in an ItemListParcel and stored under the key
                        // "filelist" in the extras bundle.
                        contactbundle.putParcelable("filelist", itemlistparcel);
                        intent.putExtras(contactbundle);

                        // The count is sent as a string. With the single entry built above, it is
                        // always "1".
                        intent.putExtra("uploadfilecount", Integer.toString(backupfilelist.size()));
                        requireActivity().startService(intent);
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.BACKUP_CONFIRM_DEVICE);
                builder.setPositiveButton(R.string.ok, dialogClickListener);
                builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                // Assigns the shared field and returns it in one step.
                return alertDialog = builder.create();
            }

            // Link-creation spinner. It is non-cancelable and has no key listener, so only code
            // can close it.
            case 3: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_CREATE_LINK));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            // Deletion spinner with the same settings as case 3.
            case 4: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_DELETING));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                return progressDialog;
            }
            // Restore-cancel notice with a single OK button, which calls cancelRestore on the
            // parent list fragment. The dialog is non-cancelable, so OK is the only way the user
            // can close it.
            case 5: {

                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As in case 0, BackupListFragment is checked before ListFragment.
                        if (parentFragment instanceof BackupListFragment) {
                            ((BackupListFragment) parentFragment).cancelRestore();
                        } else if (parentFragment instanceof ListFragment) {
                            ((ListFragment) parentFragment).cancelRestore();
                        }
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL_ONBACK);
                builder.setPositiveButton(R.string.ok, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;
            }

            // Upload spinner with no indeterminate flag and no key listener; it is non-cancelable.
            case 6: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(R.string.MESG_FB_DATA_UPLOAD));
                return progressDialog;
            }
            // Loading spinner like case 1, but without its back-key listener.
            case 7: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(R.string.MESG_LOADING));
                return progressDialog;
            }
            // Offers to enable sync. The positive button casts the host to DashboardActivityNew,
            // so any other host activity makes that click throw ClassCastException.
            case 8: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DashboardActivityNew) requireActivity()).startSyncConfigure();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.CONFIRM_MESSAGE_SYNC_ACCOUNT);
                builder.setPositiveButton(R.string.ENABLE_SYNC, dialogClickListener);
                builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                alertDialog = builder.create();

                // Back cancels the dialog, but a touch outside it does not.
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;
            }
            // Upgrade prompt whose layout depends on planCode. The three code groups tested below
            // share one promotional layout, differ only in message, and continue to the common
            // title and buttons after the if chain. Any other code, including the default "",
            // builds a full-screen page and returns early.
            case 9: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DashboardActivityNew) requireActivity()).fetchQuotaInfo();

                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                LayoutInflater inflater = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                View enclayout;
                TextView text;
                TextView upgradePlan;
                TextView noteText;

                androidx.appcompat.app.AlertDialog.Builder builder;
                // The comparison ignores case. planCode must not be null here, because
                // equalsIgnoreCase is called on it.
                if (planCode.equalsIgnoreCase("YMOB")) {
                    builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                    // If the activity lookup finds a view with that id, inflate attaches the new
                    // layout to it and returns that parent. If the lookup returns null, inflate
                    // returns the new layout itself. Later cases use the same pattern.
                    enclayout = inflater.inflate(R.layout.dialog_90off,
                            (ViewGroup) requireActivity().findViewById(R.id.enclayout));

                    text = (TextView) enclayout.findViewById(R.id.text);
                    upgradePlan = (TextView) enclayout.findViewById(R.id.upgrade_plan);
                    noteText = (TextView) enclayout.findViewById(R.id.note);
                    text.setText(R.string.CONFIRM_MESSAGE_UPGRADE_ACCOUNT_1_PLAN);
                } else if (planCode.equalsIgnoreCase("YMOBUN")) {
                    builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                    enclayout = inflater.inflate(R.layout.dialog_90off,
                            (ViewGroup) requireActivity().findViewById(R.id.enclayout));

                    text = (TextView) enclayout.findViewById(R.id.text);
                    upgradePlan = (TextView) enclayout.findViewById(R.id.upgrade_plan);
                    noteText = (TextView) enclayout.findViewById(R.id.note);
                    text.setText(R.string.CONFIRM_MESSAGE_UPGRADE_ACCOUNT);
                } else if (planCode.equalsIgnoreCase("YMOBSW91") || planCode.equalsIgnoreCase("YMOB77R")) {
                    builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                    enclayout = inflater.inflate(R.layout.dialog_90off,
                            (ViewGroup) requireActivity().findViewById(R.id.enclayout));

                    text = (TextView) enclayout.findViewById(R.id.text);
                    upgradePlan = (TextView) enclayout.findViewById(R.id.upgrade_plan);
                    noteText = (TextView) enclayout.findViewById(R.id.note);
                    text.setText(R.string.CONFIRM_MESSAGE_UPGRADE_75OFF_RENEW_ACCOUNT);
                } else {
                    // Full-screen branch. The page and its custom title are separate layouts: the
                    // back arrow closes the fragment's dialog, and tapping the amount asks the
                    // dashboard to fetch quota information.
                    enclayout = inflater.inflate(R.layout.upgrade_page_new,
                            (ViewGroup) requireActivity().findViewById(R.id.enclayout));

                    View titleLayout = inflater.inflate(R.layout.upgrade_title,
                            (ViewGroup) requireActivity().findViewById(R.id.enclayout));

                    ImageView back_button = (ImageView) titleLayout.findViewById(R.id.back_button);
                    back_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getDialog() returns the dialog this fragment is showing, which is
                            // the one created a few lines below.
                            getDialog().dismiss();
                        }
                    });

                    TextView upgradeAmount = (TextView) enclayout.findViewById(R.id.upgrade_amount);
                    upgradeAmount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((DashboardActivityNew) requireActivity()).fetchQuotaInfo();
                        }
                    });

                    // The full-screen theme is passed to the builder, so it must be chosen before
                    // create().
                    builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.FullScreenDialogStyle);
                    builder.setView(enclayout);
                    builder.setCustomTitle(titleLayout);

                    alertDialog = builder.create();
                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(false);

                    // Returning here skips the shared title and the Upgrade and Cancel buttons set
                    // after the if chain.
                    return alertDialog;
                }
                // Reached only from the three promotional branches, each of which has assigned
                // builder and enclayout.
                builder.setView(enclayout);
                builder.setTitle(R.string.CONFIRM_MESSAGE_UPGRADE_ACCOUNT_90OFF_TITLE);
                builder.setPositiveButton(R.string.upgrade_now, dialogClickListener);
                builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;

            }
            // Upload spinner like case 6, with a different message.
            case 10: {

                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(R.string.MESG_INSTAGRAM_DATA_UPLOAD));
                return progressDialog;
            }
            // Link-creation spinner like case 3, but back can cancel it.
            case 11: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_CREATE_LINK));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;

            }
            // Cancelable spinner shown while posting.
            case 12: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_TWEETING));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;

            }
            // Cancelable spinner shown during a remote check.
            case 13: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.CHECKING_WITH_TWITTER));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;

            }

            // Download progress with a cancel button. The layout holds the progress bar, the
            // button, and a title taken from the parent list fragment.
            case 14: {

                androidx.appcompat.app.AlertDialog.Builder builder = null;
                View.OnClickListener buttonClickListener = null;

                // Calls cancel(true) on the parent's downloadTask, clears the task's activity
                // reference, and only then closes this dialog.
                buttonClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (parentFragment instanceof BackupListFragment) {
                            // With no download task there is nothing to cancel, so the click
                            // returns early and skips dismiss(). The same happens for a parent that is
                            // not one of the two list fragments.
                            if (((BackupListFragment) parentFragment).downloadTask == null) {
                                return;
                            }

                            ((BackupListFragment) parentFragment).downloadTask.cancel(true);
                            ((BackupListFragment) parentFragment).downloadTask.setActivity(null);
                        } else if (parentFragment instanceof ListFragment) {
                            if (((ListFragment) parentFragment).downloadTask == null) {
                                return;
                            }

                            ((ListFragment) parentFragment).downloadTask.cancel(true);
                            ((ListFragment) parentFragment).downloadTask.setActivity(null);
                        } else {
                            return;
                        }

                        // Reached only after one of the two list fragments has cancelled its task.
                        dismiss();
                    }
                };

                LayoutInflater inflater = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View enclayout = inflater.inflate(R.layout.download_dialog, (ViewGroup) requireActivity()
                        .findViewById(R.id.relativelayout1));
                // Public field, so other code can move the bar. It starts at 0 each time this case
                // runs.
                progressBar = (ProgressBar) enclayout.findViewById(R.id.progressBar1);
                progressBar.setProgress(0);
                // The handler attached here is the cancel logic defined above.
                Button getLinkButton = (Button) enclayout.findViewById(R.id.button1);
                getLinkButton.setOnClickListener(buttonClickListener);
                TextView title = (TextView) enclayout.findViewById(R.id.textView1);

                String titlestr = null;
                // If the parent is neither list fragment, the title view keeps the text from its
                // layout.
                if (parentFragment instanceof BackupListFragment) {
                    titlestr = ((BackupListFragment) parentFragment).titleText;
                    title.setText(titlestr);
                } else if (parentFragment instanceof ListFragment) {
                    titlestr = ((ListFragment) parentFragment).titleText;
                    title.setText(titlestr);
                }
                builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                // The builder is created with no content. The layout is attached afterwards
                // through setView with zero spacing on all sides.
                alertDialog = builder.create();

                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setView(enclayout, 0, 0, 0, 0);
                // Routing cancel to this fragment makes a back press run onCancel, and with it
                // dismiss().
                alertDialog.setOnCancelListener(this);
                return alertDialog;
            }

            // Trial-expiry prompt. A message is set only while isTrialActive() returns true;
            // otherwise the dialog shows just its two buttons.
            case 15: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                // If currentDate in milliseconds is later than expiryMillis, the expired text is
                // used; otherwise the not-yet-expired text. With currentDate at 2000 and
                // expiryMillis at 1000 the message is acct_expired, and equal values give
                // acct_yet_to_expire.
                if (((DashboardActivityNew) requireActivity()).isTrialActive()) {
                    builder.setMessage(
                            ((DashboardActivityNew) requireActivity()).currentDate.getTime() > ((DashboardActivityNew) requireActivity()).expiryMillis
                                    .longValue()
                                    ? R.string.acct_expired
                                    : R.string.acct_yet_to_expire);
                }
                builder.setPositiveButton(R.string.upgrade_now, dialogClickListener);
                builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;

            }
            // Logout confirmation. OK calls logOut on the dashboard activity.
            case 16: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DashboardActivityNew) requireActivity()).logOut();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                alertDialog = new androidx.appcompat.app.AlertDialog.Builder(requireActivity()).create();

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.LOGOUT_CONFIRM_DEVICE);
                builder.setPositiveButton(R.string.ok, dialogClickListener);
                builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                return alertDialog = builder.create();
            }

            // Quota-full notice. Upgrade calls startUpgradeCheck on the backup-all activity.
            case 17: {
                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((BackupallActivtiy_New) requireActivity()).startUpgradeCheck();

                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.MESG_QUOTA_FULL);
                SharedPreferences up = AppPrefs.getPreferences();
                // A missing key reads as "", which is not "S", so the Upgrade button appears. Only
                // an account type of "S", in either case, hides it and leaves just Cancel.
                String acctype = up.getString("accounttype", "");
                if (!acctype.equalsIgnoreCase("S")) {
                    builder.setPositiveButton(R.string.upgrade, dialogClickListener);
                }
                builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;

            }
            // Shows the message text inside the customenc layout with one OK button.
            case 20: {
                DialogInterface.OnClickListener dialogButtonListener = null;
                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                LayoutInflater inflater2 = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View layout = inflater2.inflate(R.layout.customenc, (ViewGroup) requireActivity()
                        .findViewById(R.id.layout_root));
                TextView text = (TextView) layout.findViewById(R.id.text);
                text.setText(message);
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setView(layout);
                builder.setPositiveButton(R.string.ok, dialogButtonListener);
                return alertDialog = builder.create();
            }

            // Encryption-key prompt for the Signup activity. The EditText from the layout is
            // stored on the activity as extraEdit, so the activity and this handler read the same
            // field.
            case 21: {
                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides the keyboard using the field's window token before reading its
                        // text.
                        InputMethodManager imm = (InputMethodManager) requireActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(((Signup) requireActivity()).extraEdit
                                        .getApplicationWindowToken(),
                                0);
                        // The key is trimmed, so a key made only of spaces counts as empty and
                        // triggers the toast instead of being stored.
                        String key = ((Signup) requireActivity()).extraEdit.getText().toString().trim();

                        if (!key.equals("")) {
                            if (key.length() > 0) {
                                dialog.dismiss();
                                encryptionKey = key;
                            }
                        } else {
                            // A duration of 0 equals Toast.LENGTH_SHORT.
                            Toast.makeText(requireActivity().getApplicationContext(),
                                    R.string.ERROR_ENCRYPTION_KEY_EMPTY, 0).show();

                        }
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                LayoutInflater inflater2 = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View enclayout = inflater2.inflate(R.layout.customenc, (ViewGroup) requireActivity()
                        .findViewById(R.id.enclayout));

                ((Signup) requireActivity()).extraEdit = (EditText) enclayout.findViewById(R.id.enckeyval);

                try {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                    builder.setView(enclayout);
                    builder.setPositiveButton(R.string.ok, dialogClickListener);
                    builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                    alertDialog = builder.create();
                } catch (Exception e) {
                    e.toString();
                }
                return alertDialog;
            }
            // Encryption-key prompt for HomescreenActivity, the same as case 38. OK submits
            // through onEncryptionKeySubmit. Cancel clears saved credentials and hides the
            // keyboard before closing.
            case 22: {
                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((HomescreenActivity) requireActivity()).onEncryptionKeySubmit();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((HomescreenActivity) requireActivity()).clearSavedCredentials();

                        InputMethodManager imm = (InputMethodManager) requireActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(((HomescreenActivity) requireActivity()).searchInput
                                        .getApplicationWindowToken(),
                                0);

                        dialog.dismiss();
                    }
                };

                LayoutInflater inflater2 = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View enclayout = inflater2.inflate(R.layout.customenc, (ViewGroup) requireActivity()
                        .findViewById(R.id.enclayout));

                ((HomescreenActivity) requireActivity()).searchInput = (EditText) enclayout
                        .findViewById(R.id.enckeyval);

                try {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                    builder.setView(enclayout);
                    builder.setPositiveButton(R.string.ok, dialogClickListener);
                    builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                    alertDialog = builder.create();

                } catch (Exception e) {
                    e.toString();
                }

                // Non-cancelable, so back and outside touches do nothing and the user must choose
                // OK or Cancel. The window asks for the keyboard when the dialog opens.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                return alertDialog;
            }
            // Notice for an old account. OK calls a method on the Signin activity, and Cancel only
            // closes.
            case 23: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Signin) requireActivity()).openPlayStore();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.CONFIRM_MESSAGE_OLD_ACCOUNT);
                builder.setPositiveButton(R.string.ok, dialogClickListener);
                builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }

            // Offers to open a web page. OK fires an ACTION_VIEW intent for the URL in message, or
            // for a fixed fallback when message is null.
            case 24: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;
                // Copied into a final local when the dialog is built, so the handler uses the
                // value message had at that moment.
                final String url = message;
                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent i;
                            if (url != null) {
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            } else {
                                i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.backupvendor.example"));
                            }
                            // If no activity can handle the intent, startActivity throws
                            // ActivityNotFoundException, which the catch below prints without
                            // stopping the app.
                            startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.legacy_account_login_msg);
                builder.setPositiveButton(getResources().getString(R.string.ok), dialogClickListener);
                builder.setNegativeButton(getResources().getString(R.string.cancel), dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }

            // Single-button notice on ShareListActivity. OK dismisses first, then calls
            // openFileAction. The dialog is non-cancelable.
            case 25: {
                DialogInterface.OnClickListener dialogClickListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((ShareListActivity) requireActivity()).openFileAction();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL_ONBACK);
                builder.setPositiveButton(R.string.ok, dialogClickListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;
            }
            // Quota-check spinner; it is non-cancelable.
            case 26: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(R.string.MESG_QUOTA_CHECK));
                return progressDialog;
            }
            // Asks what to do when some selected names already exist. Yes uploads the
            // "orginal_list" argument and No uploads "modified_list". Both lists are read when the
            // dialog is built, so getArguments() must not return null.
            case 27: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;
                // The key is spelled "orginal_list" and must match the caller's key exactly.
                final ArrayList<String> originallist = getArguments().getStringArrayList(
                        "orginal_list");
                final ArrayList<String> modifiedlist = getArguments().getStringArrayList(
                        "modified_list");

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((UploadFromGalleryActivity) requireActivity()).uploadSelectedFiles(
                                originallist);
                        dialog.dismiss();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((UploadFromGalleryActivity) requireActivity()).uploadSelectedFiles(
                                modifiedlist);
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.ERROR_FEW_FILES_NAME_EXISTS);
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogButtonListener);
                alertDialog = builder.create();

                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Asks whether to include videos in the upload list. The host activity must implement
            // OnProgressListener. Include sends choice 2, Only images sends choice 1, and a back
            // press calls onVideoChoiceCancelled.
            case 28: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;
                final OnProgressListener progressUpdater = (OnProgressListener) requireActivity();

                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /**
                         * User checked true. i.e. wants to include videos into
                         * upload list.
                         */
                        progressUpdater
                                .onVideoUploadChoice(2);

                        dialog.dismiss();

                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /** User checked false. i.e. Does not want videos into upload list. */
                        progressUpdater
                                .onVideoUploadChoice(1);

                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.CONFIRM_MESSAGE_AUTOCAMERA_VIDEOUPLOAD);
                builder.setPositiveButton(R.string.INCLUDE_VIDEOS, dialogClickListener);
                builder.setNegativeButton(R.string.ONLY_IMAGES, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });

                // The dialog is non-cancelable, so this listener is the only way back closes it.
                // It reports the cancel first, then dismisses and consumes the key.
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        /* Handle back-key click */
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_UP
                                && !event.isCanceled()) {
                            progressUpdater.onVideoChoiceCancelled();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Confirms clearing the backup schedule. Yes calls clearSchedule on the host, which
            // must implement ScheduleListener. setCanceledOnTouchOutside is not called here, so
            // outside touches follow the dialog's default.
            case 29: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;
                final ScheduleListener scheduleclear = (ScheduleListener) requireActivity();

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        scheduleclear.clearSchedule();
                        dialog.dismiss();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.CONFIRM_MESSAGE_CLEAR_SCHEDULEBACKUP);
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogButtonListener);
                alertDialog = builder.create();

                alertDialog.setCancelable(true);
                return alertDialog;
            }
            // New-folder prompt for UploadFromGalleryActivity. The activity's newFolderName is
            // reset to "", and its public folderNameInput is pointed at the field in this layout,
            // so the activity's own methods can read what the user types.
            case 30: {
                ((UploadFromGalleryActivity) requireActivity()).newFolderName = "";
                androidx.appcompat.app.AlertDialog.Builder builder = null;
                Button okButton, cancelButton;
                View.OnClickListener donebuttonlistener = null;
                View.OnClickListener cancelbuttonlistener = null;

                // OK only calls validateAndCreateFolder; this listener dismisses nothing.
                donebuttonlistener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((UploadFromGalleryActivity) requireActivity()).validateAndCreateFolder();
                    }
                };

                cancelbuttonlistener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((UploadFromGalleryActivity) requireActivity()).folderNameInput.setText("");
                        ((UploadFromGalleryActivity) requireActivity()).folderNameInput = null;
                        // Cancel empties the field and drops the activity's reference to it before
                        // dismiss(). The onCancel listener below does the same, so a back press and the
                        // Cancel button leave the activity in the same state.
                        dismiss();
                    }
                };

                LayoutInflater inflater = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View enclayout = inflater.inflate(R.layout.customfolder, (ViewGroup) requireActivity()
                        .findViewById(R.id.enclayout));

                ((UploadFromGalleryActivity) requireActivity()).folderNameInput = (ClearableEditText) enclayout
                        .findViewById(R.id.folderval);

                ((UploadFromGalleryActivity) requireActivity()).folderNameInput
                        .setHint(getResources().getString(R.string.newFolder_hint));
                ((UploadFromGalleryActivity) requireActivity()).folderNameInput.requestFocus();

                ((UploadFromGalleryActivity) requireActivity()).folderNameInput
                        .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // Keyboard actions arrive with a null event, hardware keys with an
                                // event. With an event, Done or an Enter key-down triggers
                                // creation, so a physical Enter acts once, on its down stroke.
                                // With no event, only Done counts.
                                if (event != null) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                                        ((UploadFromGalleryActivity) requireActivity()).validateAndCreateFolder();
                                        // Returning true consumes the action, so the field does
                                        // not also apply its default handling.
                                        return true;
                                    }
                                } else {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        ((UploadFromGalleryActivity) requireActivity()).validateAndCreateFolder();
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });

                // These are plain buttons inside the layout, not dialog buttons, so clicking them
                // never closes the dialog by itself.
                okButton = (Button) enclayout.findViewById(R.id.newfolder_ok);
                cancelButton = (Button) enclayout.findViewById(R.id.newfolder_cancel);

                okButton.setOnClickListener(donebuttonlistener);
                cancelButton.setOnClickListener(cancelbuttonlistener);
                builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                // Built from an empty builder and given the layout later through setView with zero
                // spacing. It is returned without being stored in alertDialog.
                androidx.appcompat.app.AlertDialog folderDialog = builder.create();

                folderDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((UploadFromGalleryActivity) requireActivity()).folderNameInput.setText("");
                        ((UploadFromGalleryActivity) requireActivity()).folderNameInput = null;
                        dismiss();
                    }
                });
                // The soft-input mode needs the window, so it is set only when getWindow() is
                // non-null. It asks for the keyboard whenever the window gains focus.
                if (folderDialog.getWindow() != null)
                    folderDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                folderDialog.setView(enclayout, 0, 0, 0, 0);
                folderDialog.setCancelable(true);
                folderDialog.setCanceledOnTouchOutside(false);

                return folderDialog;
            }
            // Logout spinner; it is non-cancelable.
            case 31: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_LOGOUT));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;

            }

            // Renewal prompt from the settings screen. Renew calls openAutomaticBackupSelection on
            // planHost when it is set. If planHost is null, the dialog has no message and Renew
            // only closes it.
            case 32: {
                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (planHost != null) {
                            ((SettingsPreferenceFragment) planHost).openAutomaticBackupSelection();
                        }
                        dialog.dismiss();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder2 = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                // The same comparison as case 15, but against accountEndMillis: a later
                // currentDate selects the expired text.
                if (planHost != null && ((SettingsPreferenceFragment) planHost).isRenewalDue()) {
                    builder2.setMessage(
                            ((SettingsPreferenceFragment) planHost).currentDate.getTime() > ((SettingsPreferenceFragment) planHost).accountEndMillis.longValue()
                                    ? R.string.acct_expired
                                    : R.string.acct_yet_to_expire);
                }
                builder2.setPositiveButton(R.string.renew_mobile_plan, dialogClickListener);
                builder2.setNegativeButton(R.string.cancel, dialogButtonListener);
                // Kept in a local variable, not in alertDialog.
                Dialog mAlertDialog = builder2.create();
                mAlertDialog.setCancelable(true);
                mAlertDialog.setCanceledOnTouchOutside(false);
                return mAlertDialog;
            }

            // Full-screen upgrade page opened from settings. The back arrow closes this fragment's
            // dialog, and tapping the amount calls openAutomaticBackupSelection on planHost.
            case 33: {
                LayoutInflater inflater = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View enclayout = inflater.inflate(R.layout.upgrade_page_new,
                        (ViewGroup) requireActivity().findViewById(R.id.enclayout));

                View titleLayout = inflater.inflate(R.layout.upgrade_title,
                        (ViewGroup) requireActivity().findViewById(R.id.enclayout));

                ImageView back_button = (ImageView) titleLayout.findViewById(R.id.back_button);
                back_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getDialog().dismiss();
                    }
                });

                TextView upgradeAmount = (TextView) enclayout.findViewById(R.id.upgrade_amount);
                upgradeAmount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((SettingsPreferenceFragment) planHost).openAutomaticBackupSelection();
                    }
                });

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.FullScreenDialogStyle);
                builder.setView(enclayout);
                builder.setCustomTitle(titleLayout);

                // This local hides the alertDialog field, which this case leaves unchanged.
                androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;
            }

            // Promotional dialog with a close icon and an OK button. Both click handlers reach the
            // dialog through the alertDialog field, which is assigned below before any click can
            // happen.
            case 34: {
                LayoutInflater inflater = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View enclayout = inflater.inflate(R.layout.custom_90off_dialog, (ViewGroup) requireActivity()
                        .findViewById(R.id.enclayout));

                ImageView titleCancelButton = enclayout.findViewById(R.id.cancel_dialog);
                // The close icon is drawn from a raw resource at 50 by 50 and uses the context
                // field passed to the constructor.
                Drawable cancelDrawable = AppUtils.createSizedDrawable(requireActivity(), context, R.raw.close_button_icon, 50, 50);
                titleCancelButton.setImageDrawable(cancelDrawable);
                titleCancelButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                Button okButton = enclayout.findViewById(R.id.OK);

                titleCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((DashboardActivityNew) requireActivity()).showPromoDialog();
                        alertDialog.dismiss();
                    }
                });

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setView(enclayout);

                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;

            }

            // Download spinner that swallows every back-key event, press and release alike. The
            // other spinners check only the release.
            case 35: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_DOWNLOAD_PROGRESS));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;  // Consume the event
                        }
                        return false;
                    }
                };
                progressDialog.setOnKeyListener(keyListener);
                return progressDialog;
            }
            // Yes/No confirmation. Yes dismisses first, then calls confirmListener.onConfirm, so
            // the listener must come from the (int, DialogConfirmListener) constructor.
            case 36: {
                DialogInterface.OnClickListener positiveButtonListener = null;
                DialogInterface.OnClickListener negativeButtonListener = null;

                positiveButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        confirmListener.onConfirm();
                    }
                };

                negativeButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL);
                builder.setPositiveButton(R.string.yes, positiveButtonListener);
                builder.setNegativeButton(R.string.no, negativeButtonListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });

                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;
            }

            // Single OK button that dismisses, then finds the share list fragment by id in the
            // activity's fragment manager and asks it to restore the selected files. If no
            // fragment is found, OK only closes. The dialog is non-cancelable.
            case 37: {
                DialogInterface.OnClickListener dialogClickListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The cast throws ClassCastException if the fragment in that container is
                        // of another type.
                        ShareFileListFragment mSharelistFragment = (ShareFileListFragment) requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
                        if (mSharelistFragment != null) {
                            mSharelistFragment.restoreSelectedFiles();
                        }
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.MESG_CONFIRM_RESTORE_CANCEL_ONBACK);
                builder.setPositiveButton(R.string.ok, dialogClickListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;
            }
            // The same encryption-key prompt as case 22.
            case 38: {
                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((HomescreenActivity) requireActivity()).onEncryptionKeySubmit();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((HomescreenActivity) requireActivity()).clearSavedCredentials();

                        InputMethodManager imm = (InputMethodManager) requireActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(((HomescreenActivity) requireActivity()).searchInput
                                        .getApplicationWindowToken(),
                                0);

                        dialog.dismiss();
                    }
                };

                LayoutInflater inflater2 = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View enclayout = inflater2.inflate(R.layout.customenc, (ViewGroup) requireActivity()
                        .findViewById(R.id.enclayout));

                ((HomescreenActivity) requireActivity()).searchInput = (EditText) enclayout
                        .findViewById(R.id.enckeyval);

                try {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                    builder.setView(enclayout);
                    builder.setPositiveButton(R.string.ok, dialogClickListener);
                    builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                    alertDialog = builder.create();

                } catch (Exception e) {
                    e.toString();
                }

                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                return alertDialog;
            }
            // Duplicate-check spinner with the same back-key handling as case 1, but without the
            // try block.
            case 39: {

                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.CHECKING_FOR_DUPLICATES));
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

                            progressDialog.setCancelable(false);
                            return true;
                        }
                        return false;

                    }
                });
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                return progressDialog;
            }
            // Asks whether to cancel one backup category. The "category" argument picks the
            // message and is passed to cancelSelectedCategory2 on Yes. The host must implement
            // CategoryListener.
            case 40: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                // Bundle.getInt returns 0 for a missing key, so an arguments bundle without
                // "category" acts as category 0.
                final int category = getArguments().getInt("category");
                final CategoryListener categoryListener = (CategoryListener) requireActivity();

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        categoryListener.cancelSelectedCategory2(category);
                        dialog.dismiss();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                // Each value from 0 to 7 appends a different list label and "?" to the shared
                // prefix; category 4, for example, gives the prefix, the SMS_lISTITEM_CAPS text
                // and "?". Any other value leaves the dialog without a message.
                switch (category) {
                    case 1:
                        builder.setMessage(getResources().getString(
                                R.string.CONFIRM_CANCEL_CATEGORY)
                                + getResources().getString(R.string.PHOTOS_lISTITEM) + "?");
                        break;
                    case 0: {
                        builder.setMessage(getResources().getString(
                                R.string.CONFIRM_CANCEL_CATEGORY)
                                + getResources().getString(R.string.CONTACT_lISTITEM) + "?");
                        break;
                    }
                    case 4: {
                        builder.setMessage(getResources().getString(
                                R.string.CONFIRM_CANCEL_CATEGORY)
                                + getResources().getString(R.string.SMS_lISTITEM_CAPS) + "?");
                        break;
                    }
                    case 5: {
                        builder.setMessage(getResources().getString(
                                R.string.CONFIRM_CANCEL_CATEGORY)
                                + getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT) + "?");
                        break;
                    }
                    case 3: {
                        builder.setMessage(getResources().getString(
                                R.string.CONFIRM_CANCEL_CATEGORY)
                                + getResources().getString(R.string.CALENDAR_lISTITEM) + "?");
                        break;
                    }
                    case 2: {
                        builder.setMessage(getResources().getString(
                                R.string.CONFIRM_CANCEL_CATEGORY)
                                + getResources().getString(R.string.VIDEOS_lISTITEM) + "?");
                        break;
                    }
                    case 6: {
                        builder.setMessage(getResources().getString(
                                R.string.CONFIRM_CANCEL_CATEGORY)
                                + getResources().getString(R.string.MUSIC_lISTITEM) + "?");
                        break;
                    }
                    case 7: {
                        builder.setMessage(getResources().getString(
                                R.string.CONFIRM_CANCEL_CATEGORY)
                                + getResources().getString(R.string.OTHERFILES_lISTITEM_TEXT) + "?");
                        break;
                    }

                }
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                alertDialog.setCancelable(true);

                return alertDialog;
            }

            // Spinner shown while cancelling, with the same back-key handling as case 1.
            case 41: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.cancelling));

                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

                            progressDialog.setCancelable(false);
                            return true;
                        }
                        return false;

                    }
                });

                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                return progressDialog;

            }

            // Confirms clearing backup-on-charge. Yes calls clearBackupOnCharge on the host, which
            // must implement BackupChargeListener.
            case 43: {

                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;
                final BackupChargeListener backupcharge = (BackupChargeListener) requireActivity();

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backupcharge.clearBackupOnCharge();
                        dialog.dismiss();

                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(R.string.CONFIRM_MESSAGE_CLEAR_BACKUPONCHARGE);
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                alertDialog.setCancelable(true);

                return alertDialog;
            }

            // Information card for automatic camera upload, with one toggle button and a close
            // icon.
            case 44: {

                View.OnClickListener buttonDismissListener = null;
                View.OnClickListener buttonClickListener = null;

                // Mode 0 is Context.MODE_PRIVATE. The file name comes from AppUtils.getPrefsName.
                SharedPreferences prefs = requireActivity().getSharedPreferences(
                        AppUtils.getPrefsName(requireActivity().getApplicationContext()), 0);
                // Read once when the dialog is built; a missing key counts as false.
                boolean activation = prefs.getBoolean("Autocameraupload", false);

                // Toggles through the backup-all activity, then closes through the alertDialog
                // field, which is assigned below.
                buttonClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ((BackupallActivtiy_New) requireActivity()).toggleAutoUpload();
                        alertDialog.dismiss();
                    }
                };

                buttonDismissListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                };

                LayoutInflater inflater = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View enclayout = inflater.inflate(R.layout.auto_camera_info_dialog,
                        (ViewGroup) requireActivity().findViewById(R.id.enclayout));

                Button btn = (Button) enclayout
                        .findViewById(R.id.id_enable_auto_camera);
                // true shows the disable label and false the enable label. The label is not
                // refreshed while the dialog stays open, and the button's tap closes the dialog.
                btn.setText(activation ? R.string.disable_txt : R.string.enable_txt);

                ImageView dismiss = (ImageView) enclayout
                        .findViewById(R.id.cancel_dialog);
                dismiss.setOnClickListener(buttonDismissListener);
                btn.setOnClickListener(buttonClickListener);

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setView(enclayout);
                alertDialog = builder.create();

                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;
            }

            // Encryption-key prompt for SSOSignin, shaped like case 22, with the field stored as
            // encryptionKeyField.
            case 45: {
                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SSOSignin) requireActivity()).onEncryptionKeySubmit();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SSOSignin) requireActivity()).clearCredentials();

                        InputMethodManager imm = (InputMethodManager) requireActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(((SSOSignin) requireActivity()).encryptionKeyField
                                        .getApplicationWindowToken(),
                                0);

                        dialog.dismiss();
                    }
                };

                LayoutInflater inflater2 = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View enclayout = inflater2.inflate(R.layout.customenc, (ViewGroup) requireActivity()
                        .findViewById(R.id.enclayout));

                ((SSOSignin) requireActivity()).encryptionKeyField = (EditText) enclayout
                        .findViewById(R.id.enckeyval);

                try {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                    builder.setView(enclayout);
                    builder.setPositiveButton(R.string.ok, dialogClickListener);
                    builder.setNegativeButton(R.string.cancel, dialogButtonListener);
                    alertDialog = builder.create();

                } catch (Exception e) {
                    e.toString();
                }

                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                return alertDialog;
            }
            // Yes/No confirmation whose message comes from the message field. "Backuponcharge" and
            // "Schedulebackup" match in either case, while any other text or "" leaves no message.
            // Yes calls onConfirmed on the host, which must implement ConfirmListener.
            case 46: {
                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                final ConfirmListener confirmbackup = (ConfirmListener) requireActivity();

                if (!message.isEmpty()) {
                    if (message.equalsIgnoreCase("Backuponcharge")) {
                        builder.setMessage(R.string.confirm_message_backup_on_charge);
                    } else if (message.equalsIgnoreCase("Schedulebackup")) {
                        builder.setMessage(R.string.confirm_message_schedule_backup);
                    }
                }
                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmbackup.onConfirmed();
                        dialog.dismiss();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setCancelable(true);

                return alertDialog;
            }

            // Face-tag spinner whose text depends on message.
            case 47: {
                progressDialog = new ProgressDialog(requireActivity());

                // The add-name text is used when message is null, equals "NA" in any case, or
                // equals the tag_add_name string in any case. Any other value gets the rename
                // text.
                if (message != null && !message.equalsIgnoreCase("NA") && message.equalsIgnoreCase(getResources().getString(R.string.tag_add_name)) || message == null || message.equalsIgnoreCase("NA")) {
                    progressDialog.setMessage(getResources().getString(R.string.face_set_tag_name_loading));
                } else {
                    progressDialog.setMessage(getResources().getString(R.string.face_rename_tag_loading));
                }

                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

                            progressDialog.setCancelable(false);
                            return true;
                        }
                        return false;

                    }
                });
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            // Spinner shown while removing a face tag, with the same back-key handling as case 1.
            case 48: {
                progressDialog = new ProgressDialog(requireActivity());

                progressDialog.setMessage(getResources().getString(R.string.face_remove_tag_loading));
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

                            progressDialog.setCancelable(false);
                            return true;
                        }
                        return false;

                    }
                });

                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }

            // Two-item list under a login-help title. Item 0 calls restartFlow and item 1 calls
            // openSsoSignin, both on HomescreenActivity. A list dialog closes after an item is
            // chosen, and this one also closes on back or an outside touch.
            case 49: {
                androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.MyDialogThemeLogin);
                alertDialogBuilder.setTitle(R.string.trouble_logging_in);

                final CharSequence[] menuItems = new CharSequence[]{getResources().getString(R.string.forgot_your_password),
                        getResources().getString(R.string.use_sso_string)};

                alertDialogBuilder.setItems(menuItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                ((HomescreenActivity) requireActivity()).restartFlow();
                            }
                            break;
                            case 1: {
                                ((HomescreenActivity) requireActivity()).openSsoSignin();

                            }
                            break;
                        }
                    }
                });

                alertDialog = alertDialogBuilder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(true);

                return alertDialog;
            }

            // One-time-code dialog built on attachedActivity. The field is limited in length and
            // starts with any text saved before re-creation. Verify, the keyboard's Done or Enter,
            // and the resend link all route to Signin or HomescreenActivity, whichever hosts the
            // fragment.
            case 50: {
                final androidx.appcompat.app.AlertDialog.Builder otpDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(attachedActivity);
                final View otpView = attachedActivity.getLayoutInflater().inflate(R.layout.otp, null);
                resendOtpView = otpView.findViewById(R.id.id_resend_otp);
                otpField = otpView.findViewById(R.id.otp);
                otpField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                otpField.setText(savedOtp);
                // LengthFilter rejects typed characters past 6 and trims a longer paste to its
                // first 6 characters.
                otpField.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                //handle "Done" key click inside onEditorAction
                otpField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // With an event, only Done or an Enter key-down submits, and any other key
                        // returns false. With no event, Done submits and every action is consumed
                        // by returning true.
                        if (event != null) {
                            if (actionId == EditorInfo.IME_ACTION_DONE || ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                                enteredOtp = otpField.getText().toString().trim();
                                // A blank code shows the request_otp message and leaves the dialog
                                // unlocked, so the user can type again.
                                if (!enteredOtp.equalsIgnoreCase("")) {
                                    lockOtpInput();

                                    if (attachedActivity instanceof Signin) {
                                        ((Signin) attachedActivity).verifyOtp(enteredOtp);
                                    } else if (attachedActivity instanceof HomescreenActivity) {
                                        ((HomescreenActivity) attachedActivity).verifyCode(enteredOtp);
                                    }
                                } else {
                                    AppUtils.showMessage2(attachedActivity, attachedActivity,
                                            attachedActivity.getResources().getString(R.string.request_otp));
                                }
                                return true;
                            }
                            return false;
                        } else {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                enteredOtp = otpField.getText().toString().trim();
                                if (!enteredOtp.equalsIgnoreCase("")) {
                                    lockOtpInput();

                                    if (attachedActivity instanceof Signin) {
                                        ((Signin) attachedActivity).verifyOtp(enteredOtp);
                                    } else if (attachedActivity instanceof HomescreenActivity) {
                                        ((HomescreenActivity) attachedActivity).verifyCode(enteredOtp);
                                    }
                                } else {
                                    AppUtils.showMessage2(attachedActivity, attachedActivity,
                                            attachedActivity.getResources().getString(R.string.request_otp));
                                }
                            }
                        }
                        return true;
                    }
                });

                // Disables the link first, so a second tap cannot start another resend, then asks
                // the host to resend.
                resendOtpView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        disableResendOtp();
                        if (attachedActivity instanceof Signin) {
                            ((Signin) attachedActivity).resendCode();
                        } else if (attachedActivity instanceof HomescreenActivity) {
                            ((HomescreenActivity) attachedActivity).resendVerificationCode();
                        }
                    }
                });
                otpDialogBuilder.setView(otpView);
                // The null listeners still create the buttons. Real handlers are attached to the
                // button views in onShow, which stops the dialog from closing itself when Verify
                // is tapped.
                otpDialogBuilder.setPositiveButton(R.string.two_FA_verify, null);
                otpDialogBuilder.setNegativeButton(R.string.cancel, null);
                otpDialog = otpDialogBuilder.create();

                // Any back-key event, press or release, closes the dialog and is consumed. On a
                // HomescreenActivity with a tablet layout, orientation is locked after closing.
                otpDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            otpDialog.dismiss();
                            if (attachedActivity instanceof HomescreenActivity) {
                                if (AppUtils.isTabletLayoutFromWrapper(attachedActivity)) {
                                    AppUtils.lockOrientation(attachedActivity);
                                }
                            }
                            return true;
                        }

                        return false;
                    }
                });
                // The buttons exist only once the dialog is showing, so their handlers are
                // replaced here.
                otpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                enteredOtp = otpField.getText().toString().trim();
                                // The same submission rule as the keyboard path: a non-blank
                                // trimmed code locks the dialog and goes to the host's verify
                                // method.
                                if (!enteredOtp.equalsIgnoreCase("")) {
                                    lockOtpInput();

                                    if (attachedActivity instanceof Signin) {
                                        ((Signin) attachedActivity).verifyOtp(enteredOtp);
                                    } else if (attachedActivity instanceof HomescreenActivity) {
                                        ((HomescreenActivity) attachedActivity).verifyCode(enteredOtp);
                                    }
                                } else {
                                    AppUtils.showMessage2(attachedActivity, attachedActivity,
                                            attachedActivity.getResources().getString(R.string.request_otp));
                                }
                            }
                        });

                        // Cancel wipes one named preferences file, clears the app preferences
                        // through AppUtils, hides the keyboard and closes. The tablet orientation
                        // lock matches the back-key path. If clearing the file fails, the
                        // exception is printed and the remaining steps still run.
                        otpDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    SharedPreferences settings = attachedActivity.getSharedPreferences("IDrivePrefFileSolialLogin", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.clear();
                                    editor.apply();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                AppUtils.clearPreferences(attachedActivity);
                                AppUtils.hideKeyboard(attachedActivity, otpField);
                                otpDialog.dismiss();
                                if (attachedActivity instanceof HomescreenActivity) {
                                    if (AppUtils.isTabletLayoutFromWrapper(attachedActivity)) {
                                        AppUtils.lockOrientation(attachedActivity);
                                    }
                                }
                            }
                        });
                        otpDialog.show();
                    }
                });

                // Marked cancelable, but the key listener above consumes back first, so back
                // closes the dialog by dismissal rather than by cancel.
                otpDialog.setCancelable(true);
                otpDialog.setCanceledOnTouchOutside(false);
                return otpDialog;
            }

            // Single-button notice whose text is alertMessage. OK starts the upload service on
            // LoadGalleryForRootListingUpload with the selectAll flag.
            case 51: {
                DialogInterface.OnClickListener dialogButtonListener = null;
                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((LoadGalleryForRootListingUpload) requireActivity()).startUploadService(selectAll);
                        dialog.dismiss();
                    }
                };
                androidx.appcompat.app.AlertDialog.Builder builder2 = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder2.setMessage(alertMessage);
                builder2.setPositiveButton(R.string.ok, dialogButtonListener);
                alertDialog = builder2.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;

            }

            // Offers to send a problem report. The positive button picks the export method by the
            // type of attachedActivity but calls it through requireActivity(). With any other
            // host, it only closes.
            case 52: {
                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (attachedActivity instanceof HomescreenActivity) {
                            ((HomescreenActivity) requireActivity()).openExportScreen();
                        } else if (attachedActivity instanceof ValidateEncryptionKey) {
                            ((ValidateEncryptionKey) requireActivity()).openLogExport();
                        } else if (attachedActivity instanceof SSOSignin) {
                            ((SSOSignin) requireActivity()).openExportActivity();
                        }
                        dialog.dismiss();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                LayoutInflater inflater2 = (LayoutInflater) requireActivity()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                View enclayout = inflater2.inflate(R.layout.custom_dialog, (ViewGroup) requireActivity()
                        .findViewById(R.id.enclayout));

                RelativeLayout layout = (RelativeLayout) requireActivity().findViewById(R.id.layout_root);

                TextView text = (TextView) enclayout.findViewById(R.id.text);
                RelativeLayout.LayoutParams textlayoutParams = (RelativeLayout.LayoutParams) text
                        .getLayoutParams();
                // setMargins takes pixels, so the 75 left and 30 top offsets change apparent size
                // across screen densities.
                textlayoutParams.setMargins(75, 30, 0, 0);
                text.setLayoutParams(textlayoutParams);

                text.setText(R.string.report_problem_text);
                text.setGravity(Gravity.START);

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setView(enclayout);
                builder.setTitle(R.string.report_problem);
                builder.setPositiveButton(R.string.send_error_report_homescreen, dialogClickListener);
                builder.setNegativeButton(R.string.send_error_report_homescreen_cancel, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                alertDialog.setCancelable(true);

                return alertDialog;

            }
            // Login spinner with the same back-key handling as case 1.
            case 56: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.loggin_message));
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                        try {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

                                progressDialog.setCancelable(false);
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return false;

                    }
                });

                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }

            // Sign-up spinner with the same back-key handling as case 1.
            case 57: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.signup_message));
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                        try {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

                                progressDialog.setCancelable(false);
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return false;

                    }
                });
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;

            }
            // Saving spinner; it is non-cancelable.
            case 58: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(R.string.saving));
                return progressDialog;
            }
            // File-name prompt for the text editor activity, built with the platform AlertDialog.
            // It is shown inside onCreateDialog so that its positive button exists and can get a
            // handler that keeps the dialog open when the name is rejected.
            case 59: {
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(requireActivity());
                LayoutInflater inflater = requireActivity().getLayoutInflater();
                final View dialogview = inflater.inflate(R.layout.save_dialog_layout, null);

                final EditText filename = (EditText) dialogview.findViewById(R.id.filename);
                filename.requestFocus();
                final TextView errortext = (TextView) dialogview.findViewById(R.id.textview);

                dialog.setView(dialogview);
                // The empty positive listener here is replaced after show() below. The title text
                // is read through attachedActivity.
                dialog.setTitle(attachedActivity.getResources().getString(R.string.enter_filename))
                        .setPositiveButton(R.string.save,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }

                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                });
                final android.app.AlertDialog savealertdialog = dialog.create();
                savealertdialog.setCancelable(true);
                savealertdialog.setCanceledOnTouchOutside(false);
                // The window asks for the keyboard when it opens, and the name field has already
                // requested focus.
                savealertdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                savealertdialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        savealertdialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        savealertdialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                // show() must come before getButton, which returns null until the dialog has been
                // shown.
                savealertdialog.show();

                // save button
                savealertdialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The name is trimmed, then ".txt" is added unless it already ends with
                        // that exact lower-case suffix. So "notes" becomes "notes.txt",
                        // "notes.txt" stays as it is, and "notes.TXT" becomes "notes.TXT.txt".
                        String temp = filename.getText().toString().trim();

                        String filenameString = null;

                        if (!temp.endsWith(".txt")) {
                            filenameString = temp + ".txt";
                        } else {
                            filenameString = temp;
                        }

                        // The checks run in order: empty name, invalid characters, name already
                        // present at destPath, and only then creation. Each error is shown in the
                        // error line and hidden again 3000 ms later.
                        if (temp.isEmpty()) {
                            errortext.setText(attachedActivity.getResources().getString(R.string.ERROR_CREATE_FILE_EMPTY));
                            errortext.setVisibility(View.VISIBLE);
                            // new Handler() binds to the looper of the current thread, which here
                            // is the main thread running the click, so the hide also runs on the
                            // UI thread.
                            Handler handler = new Handler();
                            final Runnable r = new Runnable() {
                                public void run() {
                                    errortext.setVisibility(View.INVISIBLE);
                                }
                            };

                            handler.postDelayed(r, 3000);
                        } else if (AppUtils.hasInvalidFileNameChars(temp)) {
                            errortext.setText(attachedActivity.getResources().getString(R.string.ERROR_FILENAME_CHARACTERS_EDITTEXT) + " < > ` / ? | : * \" .");
                            errortext.setVisibility(View.VISIBLE);
                            Handler handler = new Handler();
                            final Runnable r = new Runnable() {
                                public void run() {
                                    errortext.setVisibility(View.INVISIBLE);
                                }
                            };
                            handler.postDelayed(r, 3000);
                        } else if (!((IdriveTextEditor) attachedActivity).isFileInDatabase(((IdriveTextEditor) attachedActivity).destPath, filenameString.toLowerCase())) {
                            if (attachedActivity instanceof IdriveTextEditor) {
                                // The file is created and the dialog closed only when the network
                                // is reachable and the battery is not low. Otherwise a toast names
                                // the first failing condition, and the dialog stays open.
                                if (AppUtils.isInternetReachable(attachedActivity.getApplicationContext()) && !IdriveTextEditor.isLowBattery) {
                                    ((IdriveTextEditor) attachedActivity).createLocalFile(filenameString);
                                    dismiss();
                                } else if (!AppUtils.isInternetReachable(attachedActivity.getApplicationContext())) {
                                    Toast.makeText(attachedActivity.getApplicationContext(), AppUtils.getNoInternetMessage(attachedActivity.getApplicationContext()), Toast.LENGTH_SHORT)
                                            .show();
                                } else if (IdriveTextEditor.isLowBattery) {
                                    Toast.makeText(attachedActivity.getApplicationContext(), getResources().getString(R.string.low_battery_charge_to_continue), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        } else {

                            errortext.setText(attachedActivity.getResources().getString(R.string.ERROR_FILE_EXISTS_DESTINATION_PATH_EDITTEXT));
                            errortext.setVisibility(View.VISIBLE);
                            Handler handler = new Handler();
                            final Runnable r = new Runnable() {
                                public void run() {
                                    errortext.setVisibility(View.INVISIBLE);
                                }
                            };

                            handler.postDelayed(r, 3000);
                        }

                    }
                });
                return savealertdialog;

            }
            // Discard-draft confirmation. Discard finishes the editor activity, and Cancel closes
            // the dialog and forces the keyboard back up. The dialog is shown before being
            // returned.
            case 60: {
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(requireActivity());
                LayoutInflater inflater = requireActivity().getLayoutInflater();
                final View dialogview = inflater.inflate(R.layout.save_dialog_layout, null);
                final EditText filename = (EditText) dialogview.findViewById(R.id.filename);
                dialog.setTitle(R.string.discard_draft)
                        .setMessage(R.string.discard_draft_permission)
                        .setPositiveButton(R.string.discard,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (attachedActivity instanceof IdriveTextEditor) {
                                            ((IdriveTextEditor) attachedActivity).finish();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        InputMethodManager imm = (InputMethodManager) ((IdriveTextEditor) attachedActivity)
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // SHOW_FORCED keeps the keyboard open until something
                                        // hides it explicitly.
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                    }
                                });
                // This local hides the alertDialog field.
                final android.app.AlertDialog alertDialog = dialog.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                alertDialog.show();
                return alertDialog;
            }
            // Permission explanation sheet. OK asks the host for SMS and contact permissions
            // through whichever of three activity types attachedActivity is, then closes. Cancel
            // only closes, and the sheet is non-cancelable.
            case 61: {
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireActivity());
                View sheetView = requireActivity().getLayoutInflater().inflate(R.layout.login_bottom_sheet_dialog, null);
                bottomSheetDialog.setContentView(sheetView);
                // Shown at once, fully expanded and with a peek height of 0, so the collapsed
                // state would leave nothing visible.
                bottomSheetDialog.show();

                BottomSheetBehavior bottomSheetBehaviour = BottomSheetBehavior.from((View) sheetView.getParent());
                bottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetBehaviour.setPeekHeight(0);

                TextView dialog_text = sheetView.findViewById(R.id.text);
                TextView dialog_title = sheetView.findViewById(R.id.title_text);

                dialog_title.setText(R.string.permission_sms_dialog_title_permission);
                dialog_text.setText(R.string.permission_sms_dialog_body_permission);

                Button ok_button = sheetView.findViewById(R.id.ok_button);
                ok_button.setText(R.string.login_screen_button_permission_text);
                Button cancel_button = sheetView.findViewById(R.id.cancel_button);
                cancel_button.setText(R.string.login_screen_button_permission_text_cancel);
                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attachedActivity instanceof BackupallActivtiy_New) {
                            ((BackupallActivtiy_New) requireActivity()).requestSmsAndContactPermissions();
                        } else if (attachedActivity instanceof ScheduleBackupCategorySelectingActivity) {
                            ((ScheduleBackupCategorySelectingActivity) requireActivity()).requestSmsAndContactsPermissions();
                        } else if (attachedActivity instanceof BackupOnChargeSelectingActivity) {
                            ((BackupOnChargeSelectingActivity) requireActivity()).requestSmsAndContactsPermissions();
                        }
                        bottomSheetDialog.dismiss();
                    }
                });

                cancel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheetDialog.dismiss();
                    }
                });
                bottomSheetDialog.setCancelable(false);
                return bottomSheetDialog;
            }
            // Permission sheet for select-all backup. OK calls checkPermissionsBeforeUpload on
            // BackupallActivtiy_New, and Cancel only closes.
            case 62: {
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireActivity());
                View sheetView = requireActivity().getLayoutInflater().inflate(R.layout.login_bottom_sheet_dialog, null);
                bottomSheetDialog.setContentView(sheetView);
                bottomSheetDialog.show();

                BottomSheetBehavior bottomSheetBehaviour = BottomSheetBehavior.from((View) sheetView.getParent());
                bottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetBehaviour.setPeekHeight(0);

                TextView dialog_text = sheetView.findViewById(R.id.text);
                TextView dialog_title = sheetView.findViewById(R.id.title_text);

                dialog_title.setText(R.string.permission_selectAll_backup_dialog_title_permission);
                dialog_text.setText(R.string.permission_selectAll_backup_dialog_body_permission);

                Button ok_button = sheetView.findViewById(R.id.ok_button);
                ok_button.setText(R.string.login_screen_button_permission_text);
                Button cancel_button = sheetView.findViewById(R.id.cancel_button);
                cancel_button.setText(R.string.login_screen_button_permission_text_cancel);
                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((BackupallActivtiy_New) requireActivity()).checkPermissionsBeforeUpload();
                        bottomSheetDialog.dismiss();
                    }
                });

                cancel_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheetDialog.dismiss();
                    }
                });
                bottomSheetDialog.setCancelable(false);
                return bottomSheetDialog;
            }
            // Merge spinner; it is non-cancelable.
            case 63: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_MERGING));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            // Sheet that shows two face images and asks whether they are the same. It is built on
            // hostActivity rather than requireActivity().
            case 64: {
                try {
                    // hostActivity must be set by the four-argument constructor. The sheet is
                    // built only while that activity is neither finishing nor destroyed. Any
                    // exception is logged, and the default dialog from super is then used.
                    if (!hostActivity.isFinishing() && !hostActivity.isDestroyed()) {
                        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(hostActivity);
                        View sheetView = hostActivity.getLayoutInflater().inflate(R.layout.face_merge_bottom_sheet_dialog, null);
                        bottomSheetDialog.setContentView(sheetView);
                        bottomSheetDialog.setCancelable(false);
                        bottomSheetDialog.setCanceledOnTouchOutside(false);
                        bottomSheetDialog.show();
                        BottomSheetBehavior bottomSheetBehaviour = BottomSheetBehavior.from((View) sheetView.getParent());
                        bottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                        bottomSheetBehaviour.setPeekHeight(0);

                        View dummyView = sheetView.findViewById(R.id.face_merge_dummy_view);
                        TextView same_or_different_text = sheetView.findViewById(R.id.same_or_different_text_1);
                        CircleImageView firstImage = sheetView.findViewById(R.id.face_merge_image_1);
                        CircleImageView secondImage = sheetView.findViewById(R.id.face_merge_image_2);
                        LinearLayout same_button = sheetView.findViewById(R.id.face_merge_same_button);
                        LinearLayout different_button = sheetView.findViewById(R.id.face_merge_different_button);
                        ImageView sameImageView = sheetView.findViewById(R.id.face_same);
                        ImageView differentImageView = sheetView.findViewById(R.id.face_different);
                        Button cancel_button = sheetView.findViewById(R.id.face_merge_cancel_button);
                        TextView sameTextView = sheetView.findViewById(R.id.face_same_text);
                        TextView differentTextView = sheetView.findViewById(R.id.face_different_text);

                        // The tag variant uses Yes/No labels and a 14sp prompt, and hides both the
                        // cancel button and the spacer view. The normal variant uses the
                        // same/different labels and shows both.
                        if (isTagTask) {
                            same_or_different_text.setText(getResources().getString(R.string.face_merge_same_or_different_text_from_tag_task_1));
                            same_or_different_text.setTextSize(14);
                            sameTextView.setText(getResources().getString(R.string.yes));
                            differentTextView.setText(getResources().getString(R.string.no));
                            cancel_button.setVisibility(View.GONE);
                            dummyView.setVisibility(View.GONE);
                        } else {
                            same_or_different_text.setText(getResources().getString(R.string.face_merge_same_or_different_text));
                            sameTextView.setText(getResources().getString(R.string.face_merge_same_text));
                            differentTextView.setText(getResources().getString(R.string.face_merge_different_text));
                            cancel_button.setVisibility(View.VISIBLE);
                            dummyView.setVisibility(View.VISIBLE);
                        }

                        // Both icons come from raw resources at 51 by 51.
                        Drawable checkShownDrawable = AppUtils.createSizedDrawable(hostActivity, hostActivity.getApplicationContext(), R.raw.same_icon, 51, 51);
                        sameImageView.setImageDrawable(checkShownDrawable);

                        Drawable checkHiddenDrawable = AppUtils.createSizedDrawable(hostActivity, hostActivity.getApplicationContext(), R.raw.different_icon, 51, 51);
                        differentImageView.setImageDrawable(checkHiddenDrawable);

                        // Images load only when exactly two paths are given. Otherwise both
                        // circles keep whatever their layout shows.
                        if (faceImagePaths.size() == 2) {

                            // Glide loads asynchronously and shows placeholder_bg until each image
                            // arrives. The RESOURCE strategy caches the decoded result on disk.
                            Glide.with(hostActivity)
                                    .load(faceImagePaths.get(0))
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .dontTransform()
                                    .dontAnimate()
                                    .placeholder(R.drawable.placeholder_bg)
                                    .into(firstImage);

                            Glide.with(hostActivity)
                                    .load(faceImagePaths.get(1))
                                    .centerCrop()
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .dontTransform()
                                    .dontAnimate()
                                    .placeholder(R.drawable.placeholder_bg)
                                    .into(secondImage);
                        }

                        // Calls handleMerge with true, false and the tag flag, then closes the
                        // sheet.
                        same_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((FaceDetailsActivity) requireActivity()).handleMerge(faceImagePaths, true, false, isTagTask);
                                bottomSheetDialog.dismiss();
                            }
                        });

                        // In the tag variant this reports a duplicate tag. Otherwise it calls
                        // handleMerge with false, true and the tag flag.
                        different_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isTagTask) {
                                    ((FaceDetailsActivity) requireActivity()).showDuplicateTagError();
                                } else {
                                    ((FaceDetailsActivity) requireActivity()).handleMerge(faceImagePaths, false, true, isTagTask);
                                }
                                bottomSheetDialog.dismiss();
                            }
                        });

                        cancel_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                bottomSheetDialog.dismiss();
                            }
                        });
                        bottomSheetDialog.setCancelable(false);
                        return bottomSheetDialog;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Case 64 without a sheet leaves the switch and gets the default dialog from super
            case 65: {
                // Folder-creation spinner with the same back-key handling as case 1.
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.creating_folder));
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                        try {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

                                progressDialog.setCancelable(false);
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return false;

                    }
                });
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            // Non-cancelable sheet showing the LAST_TRY text. OK only closes it.
            case 66: {
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireActivity());
                View sheetView = requireActivity().getLayoutInflater().inflate(R.layout.passcode_bottom_sheet_dialog, null);
                bottomSheetDialog.setContentView(sheetView);
                bottomSheetDialog.setCancelable(false);
                bottomSheetDialog.setCanceledOnTouchOutside(false);
                bottomSheetDialog.show();
                BottomSheetBehavior bottomSheetBehaviour = BottomSheetBehavior.from((View) sheetView.getParent());
                bottomSheetBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
                bottomSheetBehaviour.setPeekHeight(0);

                TextView dialog_text = sheetView.findViewById(R.id.text);
                dialog_text.setText(R.string.LAST_TRY);

                Button ok_button = sheetView.findViewById(R.id.ok_button);

                ok_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bottomSheetDialog.dismiss();
                    }
                });

                bottomSheetDialog.setCancelable(false);
                return bottomSheetDialog;

            }

            // Lists the allowed password characters after the resource text. OK clears the field
            // on Signup or HomescreenActivity, chosen by hostActivity's type.
            case 67: {
                DialogInterface.OnClickListener dialogButtonListener = null;
                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hostActivity instanceof Signup) {
                            ((Signup) requireActivity()).clearPassword();
                        } else if (hostActivity instanceof HomescreenActivity) {
                            ((HomescreenActivity) requireActivity()).resetInputField();
                        }
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(getResources().getString(R.string.ERROR_PASSWORD_CHARACTERS_TEXT) + " A-Z,a-z, 0-9 and " + "/~`!@#$%^&*()-_+={}[]|;'<>,.?\"");
                builder.setPositiveButton(R.string.ok, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;

            }

            // Yes calls onContinueClicked when the parent is the dedup device list fragment, and
            // No only closes.
            case 68: {
                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;

                dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (parentFragment instanceof DedupDeviceListFragment) {
                            ((DedupDeviceListFragment) parentFragment).onContinueClicked();
                        }
                        dialog.dismiss();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
                builder.setMessage(getResources().getString(R.string.continue_button_dialog));
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;
            }

            // Information dialog with a custom layout and black text.
            case 69: {
                DialogInterface.OnClickListener dialogButtonListener = null;
                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };

                LayoutInflater inflater2 = (LayoutInflater) requireActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View enclayout = inflater2.inflate(R.layout.set_your_current_device_info_dialog, (ViewGroup) requireActivity().findViewById(R.id.enclayout));

                TextView text = enclayout.findViewById(R.id.text);
                text.setText(getResources().getString(R.string.set_your_current_device_info));
                text.setTextColor(getResources().getColor(R.color.black_color));

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());

                builder.setView(enclayout);
                builder.setTitle(getResources().getString(R.string.information));
                builder.setPositiveButton(R.string.ok, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;
            }
            // Cancelable sharing spinner.
            case 70: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.sharing));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            // Cancelable loading spinner.
            case 71: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.MESG_LOADING));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            // Email prompt on attachedActivity. Continue checks the address with isValidEmail: a
            // valid one goes to HomescreenActivity and the dialog closes, while an invalid one
            // refocuses the field and shows an error. Cancel stores an empty address and turns the
            // prompt flag off in a named preferences file.
            case 72: {
                final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(attachedActivity);
                final View emailView = attachedActivity.getLayoutInflater().inflate(R.layout.apple_communication_email_dialog, null);
                final ClearableEditText emailField = emailView.findViewById(R.id.id_communication_email_address);
                // Any editor action, including Done, clicks the Continue button. Returning false
                // lets the field also apply its default handling.
                emailField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Reads the alertDialog field when the action fires. The button exists
                        // only after the dialog is showing.
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        return false;
                    }
                });
                emailField.requestFocus();
                alertDialogBuilder.setView(emailView);
                alertDialogBuilder.setPositiveButton(R.string.continue_button, null);
                alertDialogBuilder.setNegativeButton(R.string.cancel, null);
                alertDialog = alertDialogBuilder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The handlers go on the button views after show, so Continue closes the
                        // dialog only when the address is valid.
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String emailValue = emailField.getText().toString().trim();

                                if (isValidEmail(emailValue)) {
                                    ((HomescreenActivity) requireActivity()).submitAppleEmail(emailValue);
                                    dialog.dismiss();
                                    // The keyboard toggle follows the close; as noted at
                                    // showKeyboard, it may hide the keyboard rather than show it.
                                    showKeyboard();
                                } else {
                                    emailField.requestFocus();
                                    AppUtils.showMessage2(requireActivity(), requireActivity().getApplicationContext(),
                                            getResources().getString(R.string.ERROR_INVALID_EMAIL));
                                }
                            }
                        });

                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SharedPreferences settings = requireActivity().getApplicationContext().getSharedPreferences("IDrivePrefFileSolialLogin", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("appleCommunicationEmailId", "");
                                editor.putBoolean("showAppleCommunicationDialog", false);
                                editor.apply();

                                dialog.dismiss();
                                showKeyboard();
                            }
                        });
                    }
                });
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                // Asks for the keyboard whenever the window gains focus.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return alertDialog;
            }
            // Notice that two-step verification is enabled, with one OK button.
            case 73: {
                DialogInterface.OnClickListener dialogButtonListener = null;
                dialogButtonListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());

                builder.setTitle(getResources().getString(R.string.two_step_enabled_title));
                builder.setMessage(getResources().getString(R.string.two_step_enabled_message));
                builder.setPositiveButton(R.string.ok_caps, dialogButtonListener);

                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);

                return alertDialog;
            }
            // Sync-configuration spinner; it is non-cancelable.
            case 74: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getResources().getString(R.string.configure_sync));
                return progressDialog;
            }
            // Asks whether to leave the backup selection. Yes calls goToDashboard or
            // finishWithoutSaving, depending on hostActivity's type.
            case 75: {
                DialogInterface.OnClickListener dialogClickListener = null;
                DialogInterface.OnClickListener dialogButtonListener = null;
                dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (hostActivity instanceof BackupallActivtiy_New) {
                            ((BackupallActivtiy_New) requireActivity()).goToDashboard();
                        } else if (hostActivity instanceof ScheduleBackupCategorySelectingActivity) {
                            ((ScheduleBackupCategorySelectingActivity) requireActivity()).finishWithoutSaving();
                        } else if (hostActivity instanceof BackupOnChargeSelectingActivity) {
                            ((BackupOnChargeSelectingActivity) requireActivity()).finishWithoutSaving();
                        }
                        dialog.dismiss();
                    }
                };

                dialogButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());

                builder.setMessage(R.string.backup_selection_confirm_msg);
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });

                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Non-cancelable notice. OK closes it and writes false to a notification flag in the
            // app's main preferences file, which is reached through the application instance
            // rather than the activity.
            case 76: {
                DialogInterface.OnClickListener dialogButtonListener = null;
                dialogButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        SharedPreferences sharedPreferences = IDriveApplication.getInstance().getSharedPreferences(AppUtils.getPrefsName(IDriveApplication.getInstance()), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("FCMNotification", false);
                        editor.apply();
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());

                builder.setMessage(R.string.invalid_device_error_msg);
                builder.setPositiveButton(R.string.ok, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }
                });

                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
            // Validation spinner with the same back-key handling as case 1.
            case 77: {
                progressDialog = new ProgressDialog(requireActivity());
                progressDialog.setMessage(getResources().getString(R.string.validating_user));
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                        try {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

                                progressDialog.setCancelable(false);
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return false;

                    }
                });

                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                return progressDialog;
            }
            // Single-button notice about multiple accounts.
            case 78: {
                DialogInterface.OnClickListener dialogButtonListener = null;
                dialogButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());

                builder.setMessage(getResources().getString(R.string.multiple_accounts_text));
                builder.setPositiveButton(R.string.ok, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }

            // Single-button notice for a sign-on-enabled account.
            case 79: {
                DialogInterface.OnClickListener dialogButtonListener = null;
                dialogButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());

                builder.setMessage(getResources().getString(R.string.sso_enabled_account));
                builder.setPositiveButton(R.string.ok, dialogButtonListener);
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                return alertDialog;
            }
        }
        // Reached by unhandled type codes and by case 64 when its sheet was not built. It returns
        // whatever the base class builds.
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * The framework calls this Activity form from onAttach(Context) when the host is an activity,
     * before onCreateDialog runs.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        attachedActivity = activity;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Type 30 gets the same cleanup as its Cancel button: the field's text is cleared and the
        // activity's reference to it is dropped before the dialog closes.
        if (dialogType == 30) {
            ((UploadFromGalleryActivity) requireActivity()).folderNameInput.setText("");
            ((UploadFromGalleryActivity) requireActivity()).folderNameInput = null;
        }
        // A cancel calls dismiss() and then onDismiss, which calls dismiss() again, and only then calls
        // super. dismiss() therefore runs at least twice on each cancel.
        dismiss();
        onDismiss(dialog);
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across activity re-creation, so constructor-set fields such as
        // dialogType survive a rotation without being saved in a bundle.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // For type 0 on phone layouts, hands orientation control back to the sensor when the
        // fragment is destroyed. requireActivity() throws if the fragment is already detached.
        if (dialogType == 0) {
            if (!AppUtils.isTabletLayoutFromWrapper(requireActivity())) {
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // When the instance is retained, the dialog's dismiss message is cleared before the view
        // goes away. Tearing down the view across a configuration change then does not send that
        // message, so the dialog stays open.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        try {
            // dismiss() runs first, and progressDialog is cleared so later code does not reuse a dialog
            // that has closed. Any exception from these two steps is swallowed, so super.onDismiss
            // always runs.
            dismiss();
            progressDialog = null;
        } catch (Exception e) {
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        try {
            // otpField is null for every type except 50, and the exception that follows is
            // swallowed. So only the one-time-code dialog saves "otp_value".
            outState.putString("otp_value", otpField.getText().toString());
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Callback for case 36's Yes button, supplied through the (int, DialogConfirmListener)
     * constructor.
     */
    public interface DialogConfirmListener {
        /**
         * Called after the dialog has already been dismissed.
         */
        void onConfirm();
    }
}
