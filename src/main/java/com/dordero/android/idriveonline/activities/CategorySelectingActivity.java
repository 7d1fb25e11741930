package com.dordero.android.idriveonline.activities;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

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

import java.util.HashSet;
import java.util.Set;

import app.permissions.PermissionGroups;
import app.util.AppUtils;
import listeners.CategoryClickListener2;
import permission.PermissionChecker;
import permission2.PermissionType;

/**
 * The category list shared by the backup-on-charge and scheduled-backup screens: the upload
 * categories with their selection, each category's permissions asked before it is selected (as the
 * Backup screen asks them), and leaving with or without saving. The selection is stored under savedKey().
 */
public abstract class CategorySelectingActivity extends BaseActivity implements CategoryClickListener2,
        View.OnClickListener {

    private static final int SMS_CONTACTS_REQUEST_CODE = 4;
    /** The permissions each category is read with, by category id; other files (7) are selected without asking. */
    private static final PermissionType[] CATEGORY_PERMISSIONS = {PermissionType.CONTACTS, PermissionType.PHOTOS,
            PermissionType.VIDEOS, PermissionType.CALENDAR, PermissionType.SMS, PermissionType.CALL_LOGS, PermissionType.MUSIC};

    protected SharedPreferences prefs;
    private RecyclerView.Adapter<?> listAdapter;
    /** Category waiting for its permissions before it is selected. */
    private int pendingCategory = -1;

    /** The title of the screen. */
    protected abstract int titleId();

    /** The preference that holds the saved categories. */
    protected abstract String savedKey();

    /** The list's adapter, its selection restored from the saved categories. */
    protected abstract RecyclerView.Adapter<?> createAdapter(Set<String> saved);

    protected abstract boolean isSelected(int category);

    protected abstract void select(int category);

    protected abstract void deselect(int category);

    protected abstract Set<Integer> selectedKeys();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.backup_category_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(titleId());
        }
        prefs = getSharedPreferences(AppUtils.getPrefsName(this), Context.MODE_PRIVATE);
        listAdapter = createAdapter(prefs.getStringSet(savedKey(), new HashSet<String>()));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(listAdapter);

        findViewById(R.id.id_save).setOnClickListener(this);
        findViewById(R.id.id_cancel).setOnClickListener(this);
    }

    /** A tapped row: selected rows are unselected, others selected once their permissions are granted. */
    protected void toggleCategory(int category) {
        if (isSelected(category)) {
            deselect(category);
        } else if ((category == 0 || category == 4) && !hasSmsAndContactsPermissions()) {
            // Contacts and SMS are read from the device; dialog 61 explains and asks.
            pendingCategory = category;
            new OtpDialogFragment(61, this).show(getSupportFragmentManager(), "61_dialog");
        } else if (!hasCategoryPermissions(category)) {
            pendingCategory = category;
            ActivityCompat.requestPermissions(this, PermissionGroups.INSTANCE.getPermissionsForCategories(
                    CATEGORY_PERMISSIONS[category]), SMS_CONTACTS_REQUEST_CODE);
        } else {
            select(category);
        }
        listAdapter.notifyDataSetChanged();
    }

    private boolean hasSmsAndContactsPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCategoryPermissions(int category) {
        return category == 0 || category == 4 ? hasSmsAndContactsPermissions() : category >= CATEGORY_PERMISSIONS.length
                || PermissionChecker.INSTANCE.checkCategoryArray(this, CATEGORY_PERMISSIONS[category]);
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
            if (hasCategoryPermissions(pendingCategory)) {
                select(pendingCategory);
                listAdapter.notifyDataSetChanged();
            }
            pendingCategory = -1;
        }
    }

    /** The selected categories as the preferences hold them. */
    protected Set<String> selectedCodes() {
        Set<String> codes = new HashSet<>();
        for (Integer code : selectedKeys()) {
            codes.add(String.valueOf(code));
        }
        return codes;
    }

    /** Dialog 75: leaves without storing the selection. */
    public void finishWithoutSaving() {
        isBackPressed = true;
        IDriveApplication.isForeground = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!selectedCodes().equals(prefs.getStringSet(savedKey(), new HashSet<String>()))) {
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
