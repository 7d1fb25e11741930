/*
 * Shows the calendar list for one backup drive path and sends a chosen calendar either to a detail
 * pane beside the list or to CalendarDetailPhoneActivity. onCreate copies the drive, device,
 * version and share values from the launching intent into fields. setupFragments then packs those
 * fields into the arguments of a new CalendarListingFragment, and onVersionClickReload changes the
 * fields and calls setupFragments again. Whether a detail pane exists is decided once, by whether
 * the inflated layout contains the detail container. A searchMode flag is set by the search menu
 * item and cleared by up navigation; it toggles the search bar and which menu items
 * onPrepareOptionsMenu shows.
 */
package com.dordero.android.idriveonline.phone;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.AccountSettingsDialog;
import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.util.IDriveApplication;

import common.AppUtils;
import permission.PermissionChecker;
import permission2.PermissionType;

/**
 * Receives calendar selections and version reloads from its fragments through the two listener
 * interfaces it implements.
 */
public class CalendarActivity extends IDriveActivity
        implements CalendarListingFragment.OnCalendarListItemSelectedListener, VersionListingCalendarFragment.VersionClickListenerCalendar {
    /**
     * Passed to the list fragment as "drivepath"; onVersionClickReload replaces it with the bucket
     * value.
     */
    private String drivePath;
    /**
     * True only when the inflated layout contains id_calendardetailfragment; read by
     * setupFragments, onResume and onCalendarListItemSelected.
     */
    private boolean hasDetailPane = false;
    private boolean isMyPhone;
    private String backupTime;
    /**
     * Left out of the list arguments when null; after a version reload it holds "latest" instead
     * of "0".
     */
    private String version;
    private String isFromShare;
    private String driveName;
    /**
     * Starts empty, but onCreate overwrites it with the intent extra, which is null when the extra
     * is absent.
     */
    private String deviceId = "";
    /**
     * While true, the search bar is visible and onPrepareOptionsMenu hides the search, home and
     * edit items.
     */
    private boolean searchMode = false;
    private EditText searchEditText;
    private RelativeLayout searchLayout;

    /**
     * Filters the list on every edit; only afterTextChanged acts, passing the whole current text,
     * so clearing the field passes an empty query.
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            // Looked up on each change instead of cached, so the query reaches whichever list
            // fragment setupFragments last put in the container.
            CalendarListingFragment fragment = (CalendarListingFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.id_calendarlistfragment);
            String searchQuery = s.toString();
            fragment.searchCalendarEventsFromAdapter(searchQuery);
        }
    };

    private void showAccountInfo() {
        AccountSettingsDialog dialog = new AccountSettingsDialog();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Both branches build the same arguments and add or replace the list fragment; the dual-pane
     * branch also puts a BrandingFragment in the detail container when it is empty. A null
     * version, backup time or share value is left out of the bundle instead of being stored as a
     * null key.
     */
    private void setupFragments(boolean detailPane) {
        if (detailPane) {
            Bundle arguments = new Bundle();
            arguments.putString("drivepath", drivePath);
            arguments.putString("device_id", deviceId);
            arguments.putString("drivename", driveName);
            if (version != null)
                arguments.putString("version", version);
            if (backupTime != null)
                arguments.putString("backup_time", backupTime);
            if (isFromShare != null)
                arguments.putString("isfromShare", isFromShare);
            arguments.putBoolean("ismyphone", isMyPhone);

            CalendarListingFragment listFragment = CalendarListingFragment.getInstance(arguments);

            // Adds on first creation and replaces otherwise, for example after a version reload or
            // when the fragment manager has already restored a list fragment into the container.
            if (getSupportFragmentManager().findFragmentById(R.id.id_calendarlistfragment) == null) {
                // add fragment to container
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                        .add(R.id.id_calendarlistfragment, listFragment);
                fragmentTransaction.commit();
            } else {
                // replace the fragment in the container
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.id_calendarlistfragment, listFragment);
                fragmentTransaction.commit();
            }

            // Filled only when empty, so a detail fragment already shown there survives a rebuild
            // of the list.
            if (getSupportFragmentManager().findFragmentById(R.id.id_calendardetailfragment) == null) {
                // add default fragment to container
                BrandingFragment branding = new BrandingFragment();
                // Add the fragment to the container and make
                // it the top of the back stack.
                FragmentTransaction fragmentTransaction2 = getSupportFragmentManager().beginTransaction()
                        .add(R.id.id_calendardetailfragment, branding).addToBackStack(null);
                fragmentTransaction2.commit();
            }

        } else {
            Bundle arguments = new Bundle();
            arguments.putString("drivepath", drivePath);
            arguments.putString("device_id", deviceId);
            arguments.putString("drivename", driveName);
            if (version != null)
                arguments.putString("version", version);
            if (backupTime != null)
                arguments.putString("backup_time", backupTime);
            if (isFromShare != null)
                arguments.putString("isfromShare", isFromShare);
            arguments.putBoolean("ismyphone", isMyPhone);

            CalendarListingFragment listFragment = CalendarListingFragment.getInstance(arguments);

            if (getSupportFragmentManager().findFragmentById(R.id.id_calendarlistfragment) == null) {
                // add fragment to container
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                        .add(R.id.id_calendarlistfragment, listFragment);
                fragmentTransaction.commit();
            } else {
                // replace the fragment in the container
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.id_calendarlistfragment, listFragment);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Up navigation. In search mode it resets the filter with an empty query, hides the keyboard
     * and search bar and refreshes the menu while staying on this screen; otherwise it cancels the
     * list fragment's running tasks, updates the shared static flags and finishes.
     */
    private void handleBackPress() {
        if (searchMode) {
            ((CalendarListingFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.id_calendarlistfragment)).searchCalendarEventsFromAdapter("");
            AppUtils.hideKeyboard(this);
            searchLayout.setVisibility(View.GONE);
            searchMode = false;
            // Makes onPrepareOptionsMenu run again, so the search, home and edit items are shown
            // again.
            invalidateOptionsMenu();
        } else {
            CalendarListingFragment listFragment = (CalendarListingFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.id_calendarlistfragment);
            if(listFragment != null){
                // Each task is cancelled and its field cleared before the activity finishes, so
                // the fragment no longer holds a reference to it.
                if(listFragment.displaycalendarTask != null){
                    listFragment.displaycalendarTask.cancel(true);
                    listFragment.displaycalendarTask = null;
                }
                if(listFragment.fileExistTask != null){
                    listFragment.fileExistTask.cancel(true);
                    listFragment.fileExistTask = null;
                }
            }
            // Both flags are static, so the values set here outlive this activity.
            IDriveApplication.isForeground = false;
            IDriveActivity.isBackPressed = true;
            finish();
        }

    }

	/**
	 * Opens the dashboard and finishes this screen, so back from the dashboard does not come back
	 * here.
	 */
	private void goHome() {
		Intent i = new Intent(getApplicationContext(), DashboardActivityNew.class);
        startActivity(i);
        finish();
	}

    /**
     * The detail container must hold a CalendarDetailsFragment for the cast to succeed;
     * isDetailFragmentShown checks this.
     */
    void removeDetailFragment() {
        // The removal is only committed, not run at once, so the container still reports this
        // fragment until the transaction executes.
        CalendarDetailsFragment eventDetail = (CalendarDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.id_calendardetailfragment);
        // Create and commit the transaction to remove the fragment.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().remove(eventDetail);
        fragmentTransaction.commit();
    }

    /**
     * instanceof is false for null, so both an empty container and one holding the
     * BrandingFragment give false.
     */
    boolean isDetailFragmentShown() {
        if (getSupportFragmentManager()
                .findFragmentById(R.id.id_calendardetailfragment) instanceof CalendarDetailsFragment) {
            return true;
        } else {

            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this.getClass().getName());

        setContentView(R.layout.calendar);

        // Extras that are absent come back as null; version, backup_time and isfromShare then stay
        // null and are left out of the list arguments.
        driveName = getIntent().getStringExtra("drivename");
        drivePath = getIntent().getStringExtra("drivepath");
        deviceId = getIntent().getStringExtra("device_id");
        version = getIntent().getStringExtra("version");

        getIntent().getBooleanExtra("isrootphonefolder", false);
        // Read from the "isrootmyphonefolder" extra, false when absent, and passed on to the list
        // fragment as "ismyphone".
        isMyPhone = getIntent().getBooleanExtra("isrootmyphonefolder", false);
        backupTime = getIntent().getStringExtra("backup_time");
        isFromShare = getIntent().getStringExtra("isfromShare");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.CALENDAR_lISTITEM);
        // Zero padding and zero content insets let the toolbar content start at the very edge.
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        searchLayout = (RelativeLayout) findViewById(R.id.layout_search);
        searchEditText = (EditText) findViewById(R.id.edit_search);
        // Registered once here; the watcher also runs for the setText calls made by the clear
        // button and by the search menu item.
        searchEditText.addTextChangedListener(searchWatcher);
        Button clearSearch = (Button) findViewById(R.id.clear_search);
        clearSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

        AppUtils.setStatusBarColor(this.getWindow(), ContextCompat.getColor(this,R.color.statusbar_color));

        // Check whether the layout has a detail pane.
        if (findViewById(R.id.id_calendardetailfragment) != null) {
            hasDetailPane = true;
        }
        // Setup the fragments in dual pane or single pane.
        setupFragments(hasDetailPane);

    }

    /**
     * Every item is inflated here; onPrepareOptionsMenu then decides which of them are visible.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.calendar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy sits inside the try, so an exception from it or from the clipboard
        // helper is printed instead of thrown.
        try {
            super.onDestroy();
            AppUtils.fixSamsungClipboard(getApplicationContext());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The Back key is consumed here. It cancels the list tasks, sets the flags and finishes, and
     * it has no search-mode branch like handleBackPress, so Back while searching leaves the
     * screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if this is the Back key
        CalendarListingFragment listFragment = (CalendarListingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.id_calendarlistfragment);
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if(listFragment != null){
                if(listFragment.displaycalendarTask != null){
                    listFragment.displaycalendarTask.cancel(true);
                    listFragment.displaycalendarTask = null;
                }
                if(listFragment.fileExistTask != null){
                    listFragment.fileExistTask.cancel(true);
                    listFragment.fileExistTask = null;
                }
            }
            IDriveApplication.isForeground = false;
            IDriveActivity.isBackPressed = true;
            finish();
            // Returning true stops the default back handling, so the fragment back stack is not
            // popped.
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Each handled case breaks and then still reaches the superclass call, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_edit:
                CalendarListingFragment listFragment = (CalendarListingFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.id_calendarlistfragment);
                listFragment.showActionMode();
                break;

            case R.id.menu_accinfo:
                showAccountInfo();
                break;

            case android.R.id.home:
                handleBackPress();
                break;
            case R.id.menu_home:
            	goHome();
            	break;
            // Shows the search bar, focuses the field and forces the soft keyboard open.
            // setText("") runs the watcher with an empty query, which clears any earlier filter.
            case R.id.menu_search: {
                searchMode = true;
                searchLayout.setVisibility(View.VISIBLE);
                searchEditText.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMgr != null) {
                    inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                searchEditText.setText("");
                invalidateOptionsMenu();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.hideKeyboard(this);
    }

    /**
     * Outside search mode, home is shown, and search and edit follow the list fragment's
     * isMenuEnabled flag. In search mode all three are hidden, and each item is checked for null
     * first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (!searchMode) {
            CalendarListingFragment listFragment = (CalendarListingFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.id_calendarlistfragment);

            menu.findItem(R.id.menu_home).setVisible(true);
            if (listFragment.isMenuEnabled) {
                MenuItem miSearch = menu.findItem(R.id.menu_search);
                MenuItem miEdit = menu.findItem(R.id.menu_edit);
                miSearch.setVisible(true);
                miEdit.setVisible(true);
            } else {
                MenuItem miSearch = menu.findItem(R.id.menu_search);
                MenuItem miEdit = menu.findItem(R.id.menu_edit);
                miSearch.setVisible(false);
                miEdit.setVisible(false);
            }

        } else {

            MenuItem miSearch = menu.findItem(R.id.menu_search);
            MenuItem miHome = menu.findItem(R.id.menu_home);
            MenuItem miEdit = menu.findItem(R.id.menu_edit);
            if(miSearch != null)
            	miSearch.setVisible(false);
            if(miHome != null)
            	miHome.setVisible(false);
            if(miEdit != null)
            	miEdit.setVisible(false);

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The storage permission is checked on every resume. Without it, a shown contact detail is
     * removed and, in dual pane, a new BrandingFragment is created for the detail container unless
     * one is already shown there.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean hasDetailFragment = isDetailFragmentShown();
        // With the permission granted, both containers are left as they are.
        if (!PermissionChecker.INSTANCE.checkCategoryArray(this,PermissionType.MANAGE_STORAGE)) {
            if (hasDetailFragment) {
                removeDetailFragment();
            }
            // After a removal the check still sees the queued-out detail fragment, so it is not a
            // BrandingFragment, and the branding is added in its place.
            if (hasDetailPane && !(getSupportFragmentManager()
                    .findFragmentById(R.id.id_calendardetailfragment) instanceof BrandingFragment)) {
                BrandingFragment branding = new BrandingFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction()
                        .add(R.id.id_calendardetailfragment, branding).addToBackStack(null);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * In dual pane, the chosen calendar goes into a new CalendarDetailsFragment that replaces
     * whatever the detail container holds. Otherwise the values go as extras to
     * CalendarDetailPhoneActivity, which hands them to that same fragment as arguments.
     */
    @Override
    public void onCalendarListItemSelected(CalendarInfo calendar, String strVersion, Boolean isMyPhone, String path, boolean isfromshare,
            String deviceId) {
        Intent i;
        FragmentManager fragmentManager;
        if (hasDetailPane) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("calendar", calendar);
            arguments.putString("strversion", strVersion);
            arguments.putBoolean("isMyPhone", isMyPhone);
            arguments.putString("path", path);
            arguments.putString("device_id", deviceId);
            arguments.putBoolean("isfromShare", isfromshare);
            fragmentManager = getSupportFragmentManager();
            // create fragment
            CalendarDetailsFragment eventFragment = CalendarDetailsFragment.getInstance(arguments);
            // replace the fragment in the container
            fragmentManager.beginTransaction().replace(R.id.id_calendardetailfragment, eventFragment).commit();
        } else {
            i = new Intent(getApplicationContext(), CalendarDetailPhoneActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("calendar", calendar);
            extras.putString("strversion", strVersion);
            extras.putBoolean("isMyPhone", isMyPhone);
            extras.putString("path", path);
            extras.putBoolean("isfromShare", isfromshare);
            i.putExtras(extras);
            startActivity(i);
        }
    }

    /**
     * VersionListingCalendarFragment calls this after a version is chosen. The fields are updated
     * and the list is built again for that version. version must not be null.
     */
    @Override
    public void onVersionClickReload(String backupTime, String bucket, String version, String driveName) {

        this.backupTime = backupTime;
        this.drivePath = bucket;
        // Example: "0" is stored as "latest", while "3" is stored as "3".
        this.version = version.equals("0") ? "latest" : version;
        this.driveName = driveName;
        // Replaces the list fragment with one built from the new fields; a fragment already in the
        // detail pane is kept.
        setupFragments(hasDetailPane);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
