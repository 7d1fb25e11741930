package com.dordero.android.idriveonline.activities;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.BaseActivity;
import com.dordero.android.idriveonline.OtpDialogFragment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.adapters.BackupOnChargeAdapter;
import app.util.AppLogger;
import app.util.AppUtils;
import listeners.CategoryClickListener2;

/**
 * Backup on charge: the categories backed up once a day while the device charges. Saving stores
 * them in "selected_categories" and drops the markers of an earlier on-charge run, so the next
 * charge (OnChargeUploadClass, run by the power receivers) starts a new one.
 */
public class BackupOnChargeSelectingActivity extends BaseActivity implements CategoryClickListener2,
        View.OnClickListener {

    private static final String logTag = BackupOnChargeSelectingActivity.class.getName() + " :: ";
    private static final int SMS_CONTACTS_REQUEST_CODE = 4;

    /** A row of the older category adapter (BackupOnChargeCategorySelectingAdapter). */
    public static class ListItem {
        public String itemName;
        public int id;

        public ListItem(String itemName, int id) {
            this.itemName = itemName;
            this.id = id;
        }
    }

    /** A row of BackupOnChargeAdapter: a ChargeCategory name and the upload category id. */
    public static class ChargeItem {
        public String label;
        public int code;

        public ChargeItem(String label, int code) {
            this.label = label;
            this.code = code;
        }
    }

    private BackupOnChargeAdapter adapter;
    private SharedPreferences prefs;
    /** Category waiting for the SMS and contacts permissions before it is selected. */
    private int pendingCategory = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.backup_category_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.backupon_charge);
        }
        prefs = getSharedPreferences(AppUtils.getPrefsName(this), Context.MODE_PRIVATE);

        // The category ids are those of the backup screen and of the upload category table.
        ArrayList<ChargeItem> items = new ArrayList<>();
        items.add(new ChargeItem("Contacts", 0));
        items.add(new ChargeItem("Photos", 1));
        items.add(new ChargeItem("Videos", 2));
        items.add(new ChargeItem("Calendar", 3));
        items.add(new ChargeItem("Sms", 4));
        items.add(new ChargeItem("CallLogs", 5));
        items.add(new ChargeItem("Music", 6));
        items.add(new ChargeItem("OtherFiles", 7));
        adapter = new BackupOnChargeAdapter(this, items);
        adapter.restoreSelection(prefs.getStringSet("selected_categories", new HashSet<String>()));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        findViewById(R.id.id_save).setOnClickListener(this);
        findViewById(R.id.id_cancel).setOnClickListener(this);
    }

    @Override
    public void onCategoryTap(int category) {
        if (adapter.selection.isSelected(category)) {
            adapter.selection.removeSelection(category);
        } else if ((category == 0 || category == 4) && !hasSmsAndContactsPermissions()) {
            // Contacts and SMS are read from the device; dialog 61 explains and asks.
            pendingCategory = category;
            new OtpDialogFragment(61, this).show(getSupportFragmentManager(), "61_dialog");
        } else {
            adapter.selection.putSelection(category, 4);
        }
        adapter.notifyDataSetChanged();
    }

    private boolean hasSmsAndContactsPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /** Dialog 61 (OtpDialogFragment): asks for the SMS and contacts permissions. */
    public void requestSmsAndContactsPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, SMS_CONTACTS_REQUEST_CODE);
    }

    /** Dialog 61 (MyDialogFragment). */
    public void requestPermissionForSMS() {
        requestSmsAndContactsPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SMS_CONTACTS_REQUEST_CODE && pendingCategory != -1) {
            if (hasSmsAndContactsPermissions()) {
                adapter.selection.putSelection(pendingCategory, 4);
                adapter.notifyDataSetChanged();
            }
            pendingCategory = -1;
        }
    }

    private Set<String> selectedCodes() {
        Set<String> codes = new HashSet<>();
        for (Integer code : adapter.selection.getSelectedKeys()) {
            codes.add(String.valueOf(code));
        }
        return codes;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_save) {
            Set<String> codes = selectedCodes();
            if (codes.isEmpty()) {
                Toast.makeText(this, R.string.select_backup_category, Toast.LENGTH_SHORT).show();
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("selected_categories", codes);
            editor.remove("startDate");
            editor.remove("startTime");
            editor.remove("uploadStartedithDiffrenceDate");
            editor.remove("backupOnChargeStartedForCurrentDay");
            editor.commit();
            AppLogger.appendLog(this, logTag + "backup on charge saved: " + codes);
            setResult(RESULT_OK);
            finish();
        } else if (v.getId() == R.id.id_cancel) {
            finishWithoutSaving();
        }
    }

    /** Dialog 75: leaves without storing the selection. */
    public void finishWithoutSaving() {
        isBackPressed = true;
        IDriveApplication.isForeground = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!selectedCodes().equals(prefs.getStringSet("selected_categories", new HashSet<String>()))) {
            new OtpDialogFragment(75, this).show(getSupportFragmentManager(), "75_dialog");
        } else {
            finishWithoutSaving();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
