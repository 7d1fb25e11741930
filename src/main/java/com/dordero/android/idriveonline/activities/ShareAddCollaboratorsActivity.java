/*
 * Collects recipient email chips, an optional message and, when opened from sync, a view or edit
 * permission, then sends them as a share request and returns the outcome to the caller. onCreate
 * resets the stored permission to edit and routes the send button and permission icon to onClick.
 * onClick validates the static chip lists of RecipientEditTextView and flattens them into
 * recipientEmails, then sendShareRequest and startShareTask show a progress dialog and run
 * ShareRequestTask. onShareResult, the task's callback, dismisses that dialog and either shows a
 * no-internet toast or sets result code 331 and finishes. The permission lives in the shared
 * preference key "collaborator_permission", which the dialog writes and the send path reads.
 */
package com.dordero.android.idriveonline.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.util.Rfc822Tokenizer;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import chips.RecipientEditTextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.BaseActivity;
import com.dordero.android.idriveonline.ProgressDialogFragment;
import com.dordero.android.idriveonline.adapter.PermissionListAdapter;
import listeners.ShareCallback;
import com.dordero.android.idriveonline.task.ShareRequestTask;
import com.dordero.android.idriveonline.util.RequestCodes;
import com.dordero.android.idriveonline.util.UiUtils;

import java.util.ArrayList;

public class ShareAddCollaboratorsActivity extends BaseActivity implements View.OnClickListener, ShareCallback {

    private ActionBar actionBar = null;
    private Toolbar toolbar = null;
    private TextView sendButton;
    private TextView addRecipientsLabel;
    private RecipientEditTextView recipientsInput;
    private EditText messageInput;
    private DialogFragment progressDialog = null;

    /**
     * Passed to ShareRequestTask when a share starts; isFromSync instead decides in onCreate
     * whether the permission icon is shown and which label text is used.
     */
    private boolean isFromTimeline = false;
    private boolean isFromSync = false;
    /**
     * Kept in a field so onShareResult can read the finished task's result message.
     */
    private ShareRequestTask shareTask = null;
    private ImageView permissionIcon;
    private android.content.SharedPreferences prefs;
    private String recipientEmails = "";

    /*
     *
     * Show the permission dialog for share collaborators
     */
    private void showPermissionDialog() {

        // A new dialog is built on each tap of the permission icon.
        final Dialog dialog = new Dialog(this);

        View layout = getLayoutInflater().inflate(R.layout.add_collaborators_permission_dialog, null);

        ListView listView = (ListView) layout.findViewById(R.id.id_custom_list);

        ArrayList<String> list = new ArrayList<>();

        // List position maps directly to the stored value: 0 for view, 1 for edit.
        list.add("Can View");
        list.add("Can Edit");

        PermissionListAdapter adapter = new PermissionListAdapter(getApplicationContext(), list);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                android.content.SharedPreferences.Editor edit = prefs.edit();

                if (position == 0)
                    edit.putInt("collaborator_permission", 0);
                else if (position == 1)
                    edit.putInt("collaborator_permission", 1);

                edit.apply();

                dialog.dismiss();

                // apply() updates the in-memory preferences at once, so this read already sees the
                // value just written, and the icon drawable follows the stored choice.
                int prefsValue = prefs.getInt("collaborator_permission", 1);

                if (prefsValue == 0)
                    permissionIcon.setBackgroundResource(R.drawable.can_view);
                else if (prefsValue == 1)
                    permissionIcon.setBackgroundResource(R.drawable.can_edit);

            }

        });

        TextView cancel = (TextView) layout.findViewById(R.id.id_txt_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the inflated layout supply its own look.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.show();
    }

    /*
     *
     * Send the share request with the selected permission
     */
    @Override
    public void sendShareRequest() {

        String notes = messageInput.getText().toString();
        // Stays empty if the stored value is neither 0 nor 1. The default of 1 gives "YES", and
        // because onCreate writes 1, a share sent without opening the dialog also says "YES", even
        // when the icon is hidden.
        String allowEdit = "";

        int prefsValue = prefs.getInt("collaborator_permission", 1);

        if (prefsValue == 0)
            allowEdit = "NO";
        else if (prefsValue == 1)
            allowEdit = "YES";

        // The share id argument is always passed as an empty string from this screen.
        startShareTask(allowEdit, "", recipientEmails, notes);
    }

    /*
     *
     * Dismiss progress dialog
     */
    private void dismissProgressDialog() {
        try {
            // Uses the "dialog" tag under which showProgressDialog adds the fragment. Any
            // exception while dismissing is ignored.
            DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialog != null && dialog.getDialog() != null) {
                if (dialog.getDialog().isShowing()) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    /*
     *
     * Start share task
     */
    private void startShareTask(String collaboratorAccess, String shareId, String emailIds, String shareNote) {

        // The progress dialog is shown before the request starts, and onShareResult removes it.
        showProgressDialog(70);
        // A new task is created for every send, replacing the previous reference.
        shareTask = new ShareRequestTask(getApplicationContext(), ShareAddCollaboratorsActivity.this, isFromTimeline, false);
        // Argument order is access, share id, email list, note.
        String serviceMethodArr[] = new String[] {collaboratorAccess, shareId, emailIds, shareNote};
        shareTask.executeRequest(RequestCodes.SHARE, serviceMethodArr);
    }

    @Override
    public void onError(String message) {
    }

    /*
     *
     * share service completion result
     */
    @Override
    public void onShareResult(final String[] result) {

        dismissProgressDialog();

        String errorMsg = shareTask.getResultMessage();

        // When the message is the no-internet text, compared without regard to case, the activity
        // stays open so the user can press send again.
        if (errorMsg.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION)))//for no internet
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            // The caller receives the task's message under "Result" and the raw response array
            // under "Response", with result code 331.
            intent.putExtra("Result", errorMsg);
            intent.putExtra("Response", (String[]) result);
            setResult(331, intent);
            finish();
        }
    }

    /*
     *
     * click listener for permission icon & send button
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.id_img_permisson_icon) {
            showPermissionDialog();
        } else if (id == R.id.id_txt_send) {
            recipientsInput.clearFocus();

            // These lists are static fields of RecipientEditTextView, so they are shared state
            // that onDestroy sets to null.
            ArrayList<String> chipList = RecipientEditTextView.chipList;
            ArrayList<String> inValidChipList = RecipientEditTextView.invalidChipList;

            // Empty input clears both lists so no earlier chips are counted, then asks for an
            // address.
            if (recipientsInput.getText().toString().isEmpty()) {
                if (chipList != null)
                    chipList.clear();

                if (inValidChipList != null)
                    inValidChipList.clear();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_share_email_address), Toast.LENGTH_SHORT).show();
                recipientsInput.requestFocus();
                return;
            }

            recipientEmails = chipList.toString();
            // ArrayList.toString wraps the items in brackets and separates them with ", ". Cutting
            // from index 1 up to the last "]" removes the brackets, and an empty list "[]" gives
            // "".
            recipientEmails = recipientEmails.substring(1, recipientEmails.lastIndexOf("]"));

            // Only when every entry is invalid is the invalid-address message shown. If at least
            // one valid chip exists, invalid ones are left out and the share goes ahead with the
            // valid ones.
            if ((!inValidChipList.isEmpty()) && (recipientEmails.isEmpty())) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_share_email_address), Toast.LENGTH_SHORT).show();
                recipientsInput.requestFocus();
                return;
            }

            // Reached when the text is non-empty but neither list holds a chip.
            if (recipientEmails.isEmpty()) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.empty_share_email_address), Toast.LENGTH_SHORT).show();
                recipientsInput.requestFocus();
                return;
            }

            sendShareRequest();
        }

    }

    /*
     *
     * On create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_add_collaborators);

        UiUtils.setupScreen(ShareAddCollaboratorsActivity.this);

        // Mode 0 is MODE_PRIVATE, so the file is readable only by this app.
        prefs = getSharedPreferences("IDrivePrefFile", 0);

        toolbar = findViewById(R.id.id_toolbar);

        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        isFromTimeline = intent.getBooleanExtra("isFromTimeline", false);
        isFromSync = intent.getBooleanExtra("isFromSync", false);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        UiUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(getApplicationContext(), R.color.statusbar_color_backupall));

        sendButton = findViewById(R.id.id_txt_send);
        sendButton.setOnClickListener(ShareAddCollaboratorsActivity.this);

        // Opens the soft keyboard when the screen appears.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        addRecipientsLabel = findViewById(R.id.id_txt_add_colloborators);

        recipientsInput = findViewById(R.id.id_edit_email_address);
        // The RFC 822 tokenizer splits typed text into separate addresses at commas.
        recipientsInput.setTokenizer(new Rfc822Tokenizer());
        recipientsInput.setMaxChips(5);

        recipientsInput.setChipNotCreatedListener(new RecipientEditTextView.ChipNotCreatedListener() {
            @Override
            public void chipNotCreated(String msg) {
                // Whatever msg carries, the toast always shows the maximum-addresses string.
                Toast.makeText(getApplicationContext(), R.string.share_max_email_address, Toast.LENGTH_SHORT).show();
            }
        });
        chips.BaseRecipientAdapter chipsAdapter = new chips.BaseRecipientAdapter(0, getApplicationContext());
        recipientsInput.setAdapter(chipsAdapter);
        recipientsInput.setOnFocusListShrinkRecipients(true);

        permissionIcon = findViewById(R.id.id_img_permisson_icon);
        permissionIcon.setOnClickListener(ShareAddCollaboratorsActivity.this);

        messageInput = findViewById(R.id.id_edit_message);

        // Resets the permission to edit every time the screen is created, so a choice made on an
        // earlier visit does not carry over.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("collaborator_permission", 1);
        edit.apply();

        // The permission choice is offered only when coming from sync; otherwise the icon is
        // hidden and the label asks for recipients instead of collaborators.
        if (isFromSync) {
            permissionIcon.setVisibility(View.VISIBLE);
            addRecipientsLabel.setText(R.string.add_collaborators_txt);
        } else {
            permissionIcon.setVisibility(View.GONE);
            addRecipientsLabel.setText(R.string.add_recipients_txt);
        }

    }

    /*
     *
     * On destroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();

        progressDialog = null;

        // Clearing the static lists keeps chips from this screen out of the next use of the
        // recipient view.
        RecipientEditTextView.chipList = null;
        RecipientEditTextView.invalidChipList = null;
    }

    /*
     *
     * OnOptions items clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving through the up button finishes without setting a result.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     *
     * On resume
     */
    @Override
    protected void onResume() {
        super.onResume();

    }

    /*
     *
     * Show the progress dialog while sending share request
     */
    private void showProgressDialog(int message) {
        try {
            // A fragment already registered under "dialog" decides the path taken below.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
            // The field instance is reused across calls and created only on first use, with the
            // given message value.
            if (progressDialog == null)
                progressDialog = new ProgressDialogFragment(message);

            //if fragment already exists
            FragmentTransaction transaction;
            if (fragment != null && (fragment instanceof ProgressDialogFragment)) {
                // If the held dialog is showing, it is removed and the same instance is added
                // again under the tag. If it is not showing, a fresh fragment replaces it.
                if (progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {
                    getSupportFragmentManager().beginTransaction().remove(progressDialog).commit();
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(progressDialog, "dialog");
                } else {
                    progressDialog = new ProgressDialogFragment(message);
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(progressDialog, "dialog");
                }
            } else {
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(progressDialog, "dialog");
            }

            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /*
     *
     * On dismiss
     */
    @Override
    public void onDismiss() {
    }

    /*
     *
     * On cancel
     */
    @Override
    public void onCancel() {
    }

    /*
     *
     * On retry
     */
    @Override
    public void onRetry() {
    }
}
