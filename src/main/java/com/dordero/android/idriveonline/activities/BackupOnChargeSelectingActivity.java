package com.dordero.android.idriveonline.activities;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.R;

import java.util.ArrayList;
import java.util.Set;

import app.adapters.BackupOnChargeAdapter;
import app.util.AppLogger;

/**
 * Backup on charge: the categories backed up once a day while the device charges. Saving stores
 * them in "selected_categories" and drops the markers of an earlier on-charge run, so the next
 * charge (OnChargeUploadClass, run by the power receivers) starts a new one.
 */
public class BackupOnChargeSelectingActivity extends CategorySelectingActivity {

    private static final String logTag = BackupOnChargeSelectingActivity.class.getName() + " :: ";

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

    @Override
    protected int titleId() {
        return R.string.backupon_charge;
    }

    @Override
    protected String savedKey() {
        return "selected_categories";
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(Set<String> saved) {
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
        adapter.restoreSelection(saved);
        return adapter;
    }

    @Override
    protected boolean isSelected(int category) {
        return adapter.selection.isSelected(category);
    }

    @Override
    protected void select(int category) {
        adapter.selection.putSelection(category, 4);
    }

    @Override
    protected void deselect(int category) {
        adapter.selection.removeSelection(category);
    }

    @Override
    protected Set<Integer> selectedKeys() {
        return adapter.selection.getSelectedKeys();
    }

    @Override
    public void onCategoryTap(int category) {
        toggleCategory(category);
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
}
