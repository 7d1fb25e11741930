/*
 * Hosts the call-log list for one backed-up device, taking drive path, device id, version, backup
 * time and share flag from the launching intent and passing them as arguments to
 * CalllogListingFragment. When the inflated layout has a detail container the screen runs
 * two-pane, and a BrandingFragment placeholder fills that pane. The search menu item turns on a
 * search bar whose text is sent to the list fragment as a filter, and back or up leaves search
 * before it leaves the screen. On leaving, the fragment's pending display and file-exist tasks are
 * cancelled before finish(). A version picked in VersionListingCalllogFragment rebuilds the list
 * with the new arguments.
 */
package com.dordero.android.idriveonline.calllogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.AccountSettingsDialog;
import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.util.IDriveApplication;

import util.AppUtils;

public class CallLogActivity extends IDriveActivity implements VersionListingCalllogFragment.VersionClickListenerCalllog {
    /**
     * Set in onCreate from the layout and reused by onVersionClickReload, so a rebuilt list keeps
     * the same pane mode.
     */
    private boolean twoPane = false;
    private boolean isMyPhone;
    private String drivePath, driveName;
    /**
     * The "" default is overwritten in onCreate by the intent extra, which is null when the extra
     * is absent.
     */
    private String deviceId = "";
    private String backupTime;
    private String version;
    private String isFromShare;

    /**
     * True while the search bar is shown. onPrepareOptionsMenu hides the menu items while it is
     * set, and onBackNavigation leaves search instead of finishing.
     */
    private boolean searchMode = false;
    private EditText searchField;
    private RelativeLayout searchLayout;

    /**
     * Each edit re-filters the list. Clearing the field sends "", which restores the full list.
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // The fragment is looked up on every change rather than kept in a field, because
            // showFragments may replace it.
            CalllogListingFragment listFrag = (CalllogListingFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.id_callloglistfragment);
            listFrag.searchCallLogsFromAdapter(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    /**
     * Shows the list fragment and, in two-pane mode, a placeholder in the detail pane
     */
    private void showFragments(boolean twoPane) {
        if (twoPane) {
            // Optional keys are left out when null, so the fragment sees them as absent rather
            // than as null values. The single-pane branch below builds the same bundle.
            Bundle arguments = new Bundle();
            arguments.putString("drivepath", drivePath);
            arguments.putString("device_id", deviceId);
            arguments.putString("drivename", driveName);
            if (version != null) {
                arguments.putString("version", version);
            }
            if (backupTime != null) {
                arguments.putString("backup_time", backupTime);
            }
            if (isFromShare != null) {
                arguments.putString("isfromShare", isFromShare);
            }
            arguments.putBoolean("ismyphone", isMyPhone);
            CalllogListingFragment listFragment = CalllogListingFragment
                    .getInstance(arguments);
            FragmentTransaction listTransaction;
            // The fragment is added when the container is empty and replaced otherwise, so a
            // second call after a version pick swaps in a list with the new arguments.
            if (getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment) == null) {
                listTransaction = getSupportFragmentManager().beginTransaction()
                        .add(R.id.id_callloglistfragment, listFragment);
            } else {
                listTransaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.id_callloglistfragment, listFragment);
            }
            listTransaction.commit();
            // The placeholder is added only on the first call. Later rebuilds leave the detail
            // pane as it is.
            if (getSupportFragmentManager().findFragmentById(R.id.id_calllogdetailfragment) == null) {
                BrandingFragment mBrandFragment = new BrandingFragment();
                FragmentTransaction detailTransaction = getSupportFragmentManager()
                        .beginTransaction().add(R.id.id_calllogdetailfragment, mBrandFragment)
                        .addToBackStack(null);
                detailTransaction.commit();
            }
        } else {

            Bundle arguments = new Bundle();
            arguments.putString("drivepath", drivePath);
            arguments.putString("device_id", deviceId);
            arguments.putString("drivename", driveName);
            if (version != null) {
                arguments.putString("version", version);
            }
            if (backupTime != null) {
                arguments.putString("backup_time", backupTime);
            }
            if (isFromShare != null) {
                arguments.putString("isfromShare", isFromShare);
            }
            arguments.putBoolean("ismyphone", isMyPhone);
            CalllogListingFragment listFragment = CalllogListingFragment
                    .getInstance(arguments);
            FragmentTransaction listTransaction;
            if (getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment) == null) {
                listTransaction = getSupportFragmentManager().beginTransaction()
                        .add(R.id.id_callloglistfragment, listFragment);
            } else {
                listTransaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.id_callloglistfragment, listFragment);
            }

            listTransaction.commit();
        }
    }

    /**
     * Works in two stages. In search mode it only clears the filter, hides the bar and keyboard
     * and restores the menu. Otherwise it cancels the list fragment's tasks and finishes.
     */
    private void onBackNavigation() {

        if (searchMode) {
            CalllogListingFragment listFrag = (CalllogListingFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.id_callloglistfragment);
            listFrag.searchCallLogsFromAdapter("");

            AppUtils.hideKeyboard(this);

            searchLayout.setVisibility(View.GONE);

            searchMode = false;
            // Triggers onPrepareOptionsMenu, which shows the menu items again now that searchMode
            // is false.
            invalidateOptionsMenu();
        } else {
            CalllogListingFragment listFrag = (CalllogListingFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.id_callloglistfragment);
            if (listFrag != null) {
                // Each pending task is cancelled with interruption allowed, and its field is
                // cleared before the screen closes.
                if (listFrag.displaycalllogTask != null) {
                    listFrag.displaycalllogTask.cancel(true);

                    listFrag.displaycalllogTask = null;
                }
                if (listFrag.fileExistTask != null) {
                    listFrag.fileExistTask.cancel(true);

                    listFrag.fileExistTask = null;
                }
            }

            // Both flags are set before finish(). The back-key path in onKeyDown sets the same
            // pair.
            IDriveApplication.isForeground = false;
            isBackPressed = true;
            finish();
        }
    }

    /**
     * Finishing after the start keeps this screen from staying beneath the dashboard.
     */
    private void goToDashboard() {
        Intent intent = new Intent(this, DashboardActivityNew.class);
        startActivity(intent);
        finish();
    }

    private void showInfoDialog() {
        AccountSettingsDialog dialog = new AccountSettingsDialog();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Called by VersionListingCalllogFragment when a backup version is chosen.
     */
    @Override
    public void onVersionClickReload(String backupTime, final String drivePath,
                                String version, final String driveName) {
        // A version of "0" is stored as "latest". For example, ("t", "/p", "0", "n") leaves
        // version = "latest", and any other value is kept unchanged.
        this.backupTime = backupTime;
        this.drivePath = drivePath;
        if (version.equals("0")) {
            version = "latest";
        }

        this.version = version;
        this.driveName = driveName;
        // The list is built again with the normalised value, not the raw argument.
        showFragments(twoPane);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base IDriveActivity overload also receives this class's name.
        super.onCreate(savedInstanceState, this.getClass().getName());

        setContentView(R.layout.callogs);

        // Missing string extras come back as null. showFragments then omits version, backup_time
        // and isfromShare from the bundle.
        driveName = this.getIntent().getStringExtra("drivename");
        drivePath = this.getIntent().getStringExtra("drivepath");
        deviceId = this.getIntent().getStringExtra("device_id");
        version = this.getIntent().getStringExtra("version");
        this.getIntent().getBooleanExtra("isrootphonefolder",
                false);

        // The extra "isrootmyphonefolder" is passed on to the fragment under the key "ismyphone".
        isMyPhone = this.getIntent().getBooleanExtra("isrootmyphonefolder", false);
        backupTime = this.getIntent().getStringExtra("backup_time");

        isFromShare = this.getIntent().getStringExtra("isfromShare");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.CALLLOGS_lISTITEM_TEXT);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
        }

        searchLayout = (RelativeLayout) findViewById(R.id.layout_search);

        searchField = (EditText) findViewById(R.id.edit_search);

        // The clear button sets the text to "", which fires the watcher and resets the filter.
        searchField.addTextChangedListener(searchWatcher);
        ((Button) findViewById(R.id.clear_search))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        searchField.setText("");
                    }
                });

        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(
                this, R.color.statusbar_color));

        // The detail container exists only in the two-pane variant of the callogs layout, so its
        // presence selects the mode.
        if (findViewById(R.id.id_calllogdetailfragment) != null) {
            twoPane = true;
        } else {
            twoPane = false;
        }

        // This first build uses the values read from the intent.
        showFragments(twoPane);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Which items are visible is decided afterwards, in onPrepareOptionsMenu.
        inflater.inflate(R.menu.calendar_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // super is called for every key. Keys other than back return its result unchanged.
        boolean handled = super.onKeyDown(keyCode, event);
        CalllogListingFragment listFrag = (CalllogListingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.id_callloglistfragment);

        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return handled;
        }

        // The back key is always consumed here. It cancels the tasks and finishes directly, so
        // unlike onBackNavigation it does not first leave search mode.
        if (listFrag != null) {
            if (listFrag.displaycalllogTask != null) {
                listFrag.displaycalllogTask.cancel(true);

                listFrag.displaycalllogTask = null;
            }
            if (listFrag.fileExistTask != null) {
                listFrag.fileExistTask.cancel(true);

                listFrag.fileExistTask = null;
            }
        }
        isBackPressed = true;
        IDriveApplication.isForeground = false;
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_search:
                // Entering search shows and focuses the field and forces the keyboard. It then
                // clears any earlier text, which resets the filter through the watcher. The menu
                // refresh hides search, home and edit.
                searchMode = true;
                searchLayout.setVisibility(View.VISIBLE);
                searchField.setVisibility(View.VISIBLE);

                searchField.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                searchField.setText("");

                invalidateOptionsMenu();
                break;
            case R.id.menu_home:
                goToDashboard();
                break;
            case R.id.menu_edit:
                CalllogListingFragment listFrag = (CalllogListingFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.id_callloglistfragment);
                listFrag.showActionMode();
                break;
            case R.id.menu_accinfo:
                showInfoDialog();
                break;

            // The toolbar up arrow follows the same two-stage path as onBackNavigation.
            case android.R.id.home:
                onBackNavigation();
                break;
        }

        // super's result is returned for every item, handled ones included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the keyboard when the screen is paused, for example when it is left while search
        // has focus.
        AppUtils.hideKeyboard(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Outside search, home is always shown, and search and edit appear only while the
        // fragment's isMenuEnable is set.
        if (!searchMode) {
            CalllogListingFragment listFrag = (CalllogListingFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.id_callloglistfragment);
            menu.findItem(R.id.menu_home).setVisible(true);
            if (listFrag.isMenuEnable) {
                menu.findItem(R.id.menu_search).setVisible(true);
                menu.findItem(R.id.menu_edit).setVisible(true);
            } else {
                menu.findItem(R.id.menu_search).setVisible(false);
                menu.findItem(R.id.menu_edit).setVisible(false);
            }
        } else {
            // In search mode all three items are hidden. Each item is null-checked before use.
            MenuItem searchItem = menu.findItem(R.id.menu_search);
            MenuItem homeItem = menu.findItem(R.id.menu_home);
            MenuItem editItem = menu.findItem(R.id.menu_edit);
            if (searchItem != null) {
                searchItem.setVisible(false);
            }
            if (homeItem != null) {
                homeItem.setVisible(false);
            }
            if (editItem != null) {
                editItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
