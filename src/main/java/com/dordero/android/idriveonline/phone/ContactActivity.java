/*
 * Lists backed-up contacts and shows a chosen contact either in a second pane, when the layout has
 * a divider, or in ContactDetailActivity. onCreate copies drive, version and share extras from the
 * intent into fields, detects the pane mode, and builds MyContactListingFragment from those
 * fields. onVersionSelected rebuilds that fragment for another backup version. Selecting a contact
 * bundles it with its matching backup row for the detail view. A search bar sends typed text to
 * the list fragment's filter, and the searchActive flag changes both the options menu and the way
 * back is handled. The back paths cancel the list fragment's two tasks, set static flags and
 * finish.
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

import util.AppUtils;

import app.calendar.Contact;

import com.dordero.android.idriveonline.AccountSettingsDialog;
import com.dordero.android.idriveonline.BrandingFragment;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.activities.DashboardActivityNew;
import com.dordero.android.idriveonline.util.IDriveApplication;

import permission.PermissionChecker;
import permission2.PermissionType;

public class ContactActivity extends IDriveActivity
        implements MyContactListingFragment.OnContactListItemSelectedListener, VersionListingFragment.VersionSelectListener {
    /**
     * drivePath, deviceId, driveName, version, backupTime, isFromShare and fromSharedByMe are
     * copied into every list fragment bundle, so whatever values these fields hold reach the
     * fragment.
     */
    private String drivePath;

    /**
     * The "" default is replaced in onCreate by the intent extra, which may be null.
     */
    private String deviceId = "";

    private String driveName;

    private boolean isRootPhoneFolder;

    private boolean isRootMyPhoneFolder;

    private String displayType;

    /**
     * Static, so one value is shared by all instances. It is set when the search bar opens.
     */
    public static boolean searchMode;

    /**
     * True while the search bar is open. onPrepareOptionsMenu then hides the menu items, and
     * handleBack closes the search instead of finishing.
     */
    private boolean searchActive = false;

    private TextWatcher searchWatcher;

    private EditText searchEdit;

    private RelativeLayout searchLayout;

    /**
     * Either a version from the intent, or the value set in onVersionSelected, where "0" becomes
     * "latest". Left out of the bundle when null.
     */
    private String version ;

    private String backupTime;

    /**
     * Passed on as a string extra, unlike the boolean isfromShare that onContactListItemSelected
     * puts in the detail arguments.
     */
    private String isFromShare;

    private boolean fromSharedByMe;

    /**
     * Set once in onCreate from whether the layout has a divider. It decides between the detail
     * pane and the detail activity.
     */
    private boolean isDualPane = false;

    public ContactActivity() {
        super();
        searchEdit = null;
        // The watcher is built here so that it exists before onCreate attaches it to searchEdit.
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every text change, including setText(""), filters the list with the whole
                // current text. The cast assumes the list container holds a
                // MyContactListingFragment.
                FragmentManager fragmentMgr = getSupportFragmentManager();
                MyContactListingFragment contactListFragment = (MyContactListingFragment) fragmentMgr.findFragmentById(R.id.id_contactlistfragment);
                contactListFragment.searchContactsFromAdapter(s.toString());
            }
        };
    }

    private void showAccountInfoDialog() {
        new AccountSettingsDialog().show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Both branches build the same bundle. Only the dual-pane branch also puts a branding
     * placeholder in the empty detail container.
     */
    private void showContactFragments(boolean isDualPane) {

        if (isDualPane == true) {
            Bundle b = new Bundle();
            b.putString("drivepath", drivePath);
            b.putString("device_id", deviceId);
            b.putString("drivename", driveName);
            if (version != null) {
                b.putString("version", version);
            }
            if(backupTime != null){
                b.putString("backup_time", backupTime);
            }
            if(isFromShare != null){
                b.putString("isfromShare", isFromShare);
            }
            b.putBoolean("fromSharedByme",fromSharedByMe);
            b.putBoolean("ismyphone", isRootMyPhoneFolder);

            // add backed up contacts list fragment
            MyContactListingFragment contactListFragment = MyContactListingFragment.getInstance(b);

            // Adds the fragment when the container is empty and replaces it otherwise, so a
            // version change swaps in a fresh list fragment.
            FragmentTransaction fragmentTrans = getSupportFragmentManager().findFragmentById(R.id.id_contactlistfragment) == null ?
                    getSupportFragmentManager().beginTransaction().add(R.id.id_contactlistfragment, contactListFragment) :
                    getSupportFragmentManager().beginTransaction().replace(R.id.id_contactlistfragment,
                            contactListFragment);

            fragmentTrans.commit();

            // add branding fragment to detail fragment
            // it will be dismissed when user clicks on a contact item
            if (getSupportFragmentManager().findFragmentById(R.id.id_contactdetailfragment) == null) {
                // Added to the back stack, and only when the detail container is empty, so repeat
                // calls don't stack more placeholders.
                BrandingFragment branding = new BrandingFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.id_contactdetailfragment, branding).addToBackStack(null).commit();
            }
        }

        if (isDualPane == false) {
            Bundle b = new Bundle();
            b.putString("drivepath", drivePath);
            b.putString("device_id", deviceId);
            b.putString("drivename", driveName);
            if (version != null) {
                b.putString("version", version);
            }
            if(backupTime != null){
                b.putString("backup_time", backupTime);
            }
            if(isFromShare != null){
                b.putString("isfromShare", isFromShare);
            }
            b.putBoolean("fromSharedByme",fromSharedByMe);

            b.putBoolean("ismyphone", isRootMyPhoneFolder);

            // add backed up contacts list fragment
            MyContactListingFragment contactListFragment = MyContactListingFragment.getInstance(b);

            FragmentTransaction fragmentTrans = getSupportFragmentManager().findFragmentById(R.id.id_contactlistfragment) == null ?
                    getSupportFragmentManager().beginTransaction().add(R.id.id_contactlistfragment, contactListFragment) :
                    getSupportFragmentManager().beginTransaction().replace(R.id.id_contactlistfragment,
                            contactListFragment);

            fragmentTrans.commit();
        }
    }

    private void goHome() {
        // Opens the dashboard and finishes this activity, so back from the dashboard does not come
        // back here.
        Intent homeIntent = new Intent(this, DashboardActivityNew.class);
        startActivity(homeIntent);
        this.finish();
    }

    /**
     * The cast assumes the detail container holds a MyContactDetailsFragment. onResume calls this
     * only after isDetailShown returned true.
     */
    void removeDetailFragment() {
        // A null result would make remove fail. The caller rules that out by checking
        // isDetailShown first.
        MyContactDetailsFragment contactDetails = (MyContactDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.id_contactdetailfragment);
        getSupportFragmentManager().beginTransaction().remove(contactDetails).commit();

    }

    /**
     * The arguments are the same for both pane modes. Only the destination differs: a detail
     * fragment here or ContactDetailActivity.
     */
    @Override
    public void onContactListItemSelected(ContactDetails c, String strVersion, Boolean isMyPhone, String path, boolean isFromShare,String deviceId) {
        Bundle contactArgs = new Bundle();
        contactArgs.putSerializable("contact", c);
        // The backup row with the same idstring, as restore reads it: the list loaded it from the
        // contacts.xml that it removes after each load.
        for (Contact backupContact : ((MyContactListingFragment) getSupportFragmentManager().findFragmentById(R.id.id_contactlistfragment)).contactsToRestore) {
            // The company field of a backup Contact carries the idstring that is compared with
            // c.getID(). The first match is used, and when none matches, backupcontact is left out
            // of the bundle.
            if (backupContact.getCompany() != null && backupContact.getCompany().equals(c.getID())) {
                contactArgs.putSerializable("backupcontact", backupContact);
                break;
            }
        }
        contactArgs.putString("strversion", strVersion);
        contactArgs.putBoolean("isMyPhone", isMyPhone);
        contactArgs.putString("path", path);
        contactArgs.putString("device_id",deviceId);

        contactArgs.putBoolean("isDualPane", isDualPane);
        contactArgs.putBoolean("isfromShare", isFromShare);

        // In dual pane, replace swaps out whatever the detail container holds, the branding
        // placeholder included.
        if (isDualPane == true) {
            MyContactDetailsFragment contactDetails = MyContactDetailsFragment.getInstance(contactArgs);

            getSupportFragmentManager().beginTransaction().replace(R.id.id_contactdetailfragment, contactDetails).commit();

        } else {
            Intent contactIntent = new Intent(this, ContactDetailActivity.class);
            contactIntent.putExtras(contactArgs);
            startActivity(contactIntent);
        }
    }

    /**
     * open contact fragment for selected version
     **/
    @Override
    public void onVersionSelected(String backUpTime,String drivePath, String version, String driveName) {
        // The four values replace the fields before the rebuild, so showContactFragments builds
        // the bundle from the chosen version. For example, "0" is stored as "latest" and "3" stays
        // "3".
        this.backupTime = backUpTime;
        this.drivePath = drivePath;
        this.version = version.equals("0") ?  "latest": version;
        this.driveName = driveName;
        // open contact fragment
        showContactFragments(isDualPane);
    }

    /**
     * In search mode this only closes the search. Otherwise it cancels the list tasks and
     * finishes. Any exception is printed and swallowed, and the activity then stays open.
     */
    public void handleBack() {
        try {
            if (searchActive) {
                MyContactListingFragment contactListFragment = (MyContactListingFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.id_contactlistfragment);
                // An empty query restores the full list before the search bar is hidden.
                contactListFragment.searchContactsFromAdapter("");
                AppUtils.hideKeyboard(this);
                searchLayout.setVisibility(View.GONE);
                searchActive = false;
                // Makes onPrepareOptionsMenu run again with searchActive false, so search, edit
                // and home reappear.
                invalidateOptionsMenu();

            } else {

                MyContactListingFragment contactListFragment = (MyContactListingFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.id_contactlistfragment);
                if(contactListFragment != null) {

                    // cancel(true) also interrupts a task that is running, and clearing the field
                    // stops later back presses from cancelling it again.
                    if (contactListFragment.disContactTask != null) {
                        contactListFragment.disContactTask.cancel(true);
                        contactListFragment.disContactTask = null;
                    }

                    if (contactListFragment.fileExistTask != null) {
                        contactListFragment.fileExistTask.cancel(true);
                        contactListFragment.fileExistTask = null;
                    }
                }
                // Both static flags are set before finish so that code reading them sees a back
                // exit.
                IDriveApplication.isForeground = false;

                IDriveActivity.isBackPressed = true;

                this.finish();

            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * True when the inflated layout has two panes.
     */
    boolean isDualPane() {
        // Set in onCreate from whether the layout has the divider view.
        return isDualPane;
    }

    boolean isDetailShown() {
        boolean bShown = false;

        // Only a MyContactDetailsFragment counts. The branding placeholder or an empty container
        // gives false.
        if (getSupportFragmentManager().findFragmentById(R.id.id_contactdetailfragment) instanceof MyContactDetailsFragment) {
            bShown = true;
        }

        return bShown;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes the class name to the two-argument onCreate of IDriveActivity.
        super.onCreate(savedInstanceState, this.getClass().getName());
        setContentView(R.layout.contactactivity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.CONTACT_lISTITEM);

        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
         ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }


        searchLayout = (RelativeLayout) findViewById(R.id.layout_search);

        searchEdit = (EditText) findViewById(R.id.edit_search);
        // The watcher is attached only after the layout has been inflated, because searchEdit
        // comes from it.
        searchEdit.addTextChangedListener(searchWatcher);

        Button Clear = (Button) this.findViewById(R.id.clear_search);
        Clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the text runs the watcher with an empty query, which shows the full
                // list again.
                searchEdit.setText("");

            }
        });

        AppUtils.setStatusBarColor(getWindow(),ContextCompat.getColor(this,R.color.statusbar_color) );

        // The same extras are copied into the list fragment bundle below, and a missing string
        // extra stays null.
        driveName = getIntent().getStringExtra("drivename");
        drivePath = getIntent().getStringExtra("drivepath");
        deviceId = getIntent().getStringExtra("device_id");
        version = getIntent().getStringExtra("version");

        isRootPhoneFolder = getIntent().getBooleanExtra("isrootphonefolder", false);
        isRootMyPhoneFolder = getIntent().getBooleanExtra("isrootmyphonefolder", false);
        displayType = getIntent().getStringExtra("displaytype");

        backupTime = getIntent().getStringExtra("backup_time");
        isFromShare = getIntent().getStringExtra("isfromShare");
        fromSharedByMe = getIntent().getBooleanExtra("fromSharedByme",false);

        boolean dualPane = false;

        View divider = (View) findViewById(R.id.divider);
        // Only the two-pane layout holds the divider view, so its presence is what marks dual
        // pane.
        if (divider != null) {
            dualPane = true;
        }

        isDualPane = dualPane;
        // Runs after all fields are read, because the bundle is built from them.
        showContactFragments(dualPane);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contacts_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        try {
            // Any exception thrown by super.onDestroy is printed and not rethrown.
            super.onDestroy();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Hardware back always finishes, even with search open, unlike handleBack. Other keys reach
     * super.onKeyDown in the default branch.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // May be null, for example before the list fragment is attached, so the back branch checks
        // it.
        MyContactListingFragment contactListFragment = (MyContactListingFragment) getSupportFragmentManager().findFragmentById(
                R.id.id_contactlistfragment);

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                if (contactListFragment != null) {
                    if (contactListFragment.disContactTask != null) {
                        contactListFragment.disContactTask.cancel(true);
                        contactListFragment.disContactTask = null;
                    }

                    if (contactListFragment.fileExistTask != null) {
                        contactListFragment.fileExistTask.cancel(true);
                        contactListFragment.fileExistTask = null;
                    }
                }
                IDriveActivity.isBackPressed = true;
                IDriveApplication.isForeground = false;

                finish();
                // Returning true consumes the key, so super.onKeyDown never sees back.
                return true;

            default:

                return super.onKeyDown(keyCode, event);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up behaves like handleBack: it closes an open search, and otherwise finishes.
            case android.R.id.home:
                AppUtils.hideKeyboard(this);
                handleBack();
                break;
            case R.id.menu_edit:

                MyContactListingFragment contactListFrg = (MyContactListingFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.id_contactlistfragment);

                // The cast result is used without a null check, so the list fragment must be
                // attached.
                contactListFrg.setEditMode();

                break;
            case R.id.menu_search:

                // Opening search sets both flags, shows the bar, focuses it and forces the soft
                // keyboard up. Clearing the text then resets the filter.
                searchMode = true;
                searchActive = true;
                searchLayout.setVisibility(View.VISIBLE);
                searchEdit.setVisibility(View.VISIBLE);
                searchEdit.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                }
                searchEdit.setText("");
                // Makes onPrepareOptionsMenu hide search, home and edit while the search is open.
                invalidateOptionsMenu();
                break;

            case R.id.menu_home:

                goHome();
                break;

            case R.id.menu_accinfo:
                showAccountInfoDialog();
                break;
            default:
                break;
        }

        // Every branch, including the handled ones, still reaches super.onOptionsItemSelected.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard on pause, for example if search was open when the activity left the
        // screen.
        AppUtils.hideKeyboard(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The items are only changed when the list fragment is attached. Otherwise the menu stays
        // as inflated.
        if (!searchActive) {
            MyContactListingFragment contactListFrg = (MyContactListingFragment) getSupportFragmentManager().findFragmentById(
                    R.id.id_contactlistfragment);

            if (contactListFrg != null) {
                menu.findItem(R.id.menu_home).setEnabled(true);

                // An empty list hides and disables search and edit. For example, 0 items hides
                // both, and 1 or more shows both.
                if (contactListFrg.numberListItems() < 1) {
                    menu.findItem(R.id.menu_search).setEnabled(false);
                    menu.findItem(R.id.menu_edit).setEnabled(false);
                    menu.findItem(R.id.menu_search).setVisible(false);
                    menu.findItem(R.id.menu_edit).setVisible(false);
                } else {
                    menu.findItem(R.id.menu_search).setEnabled(true);
                    menu.findItem(R.id.menu_edit).setEnabled(true);

                    menu.findItem(R.id.menu_search).setVisible(true);
                    menu.findItem(R.id.menu_edit).setVisible(true);
                }


            }
        } else {

            // Each item is null-checked before it is hidden.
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

        // Checked before any removal, so the result reflects what the container held on resume.
        boolean isDetailShowing = isDetailShown();
        // Without MANAGE_STORAGE, the detail pane is cleared and, in dual pane, the branding
        // placeholder is put back unless the container already holds a branding fragment.
        if (!PermissionChecker.INSTANCE.checkCategoryArray(ContactActivity.this, PermissionType.MANAGE_STORAGE)) {
            if (isDetailShowing) {

                removeDetailFragment();
            }

            // In single pane no placeholder is added. In dual pane one is added only when the
            // container does not already hold a BrandingFragment.
            if (isDualPane == true && !(getSupportFragmentManager().findFragmentById(R.id.id_contactdetailfragment) instanceof BrandingFragment)) {
                // add branding fragment to detail fragment
                // it will be dismissed when user clicks on a contact item
                BrandingFragment branding = new BrandingFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.id_contactdetailfragment, branding).addToBackStack(null).commit();
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Only delegates to the superclass.
        super.onWindowFocusChanged(hasFocus);

    }


}
