/*
 * Hosts the detail fragment for one selected calendar on its own screen; CalendarActivity opens it
 * when it has no detail pane. onCreate keeps the launching intent's extras and passes them to
 * setupDetailFragment. That method fills the list container only when this layout has no detail
 * pane. Back removes a CalendarDetailsFragment from the detail container when one is there and
 * there is no detail pane, and otherwise finishes; up always finishes.
 */
package com.dordero.android.idriveonline.phone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;

import common.AppUtils;

/**
 * Single-pane screen for one calendar's events. It reuses R.layout.calendar and puts
 * CalendarDetailsFragment in the list container, with this intent's extras as its arguments.
 */
public class CalendarDetailPhoneActivity extends IDriveActivity {
    /**
     * Set in onCreate when the layout has the detail container; in that case setupDetailFragment
     * adds nothing.
     */
    private boolean hasDetailPane = false;
    /**
     * All extras of the launching intent, or null if it had none, handed unchanged to
     * CalendarDetailsFragment.getInstance.
     */
    private Bundle extras;

    private void setupDetailFragment(boolean detailPane, Bundle extras) {
        if (getSupportFragmentManager().findFragmentById(R.id.id_calendarlistfragment) != null) {
            removeDetailFragment();
        }
        if (!detailPane) {
            CalendarDetailsFragment eventFragment = CalendarDetailsFragment.getInstance(extras);
            // Adds when the container is empty and replaces otherwise, so a fragment restored on
            // recreation is swapped for a fresh one instead of being stacked under it.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().findFragmentById(R.id.id_calendarlistfragment) == null ? getSupportFragmentManager()
                    .beginTransaction().add(R.id.id_calendarlistfragment, eventFragment) : getSupportFragmentManager().beginTransaction()
                    .replace(R.id.id_calendarlistfragment, eventFragment);
            fragmentTransaction.commit();
        }
    }

    /**
     * An empty container gives null, which passes the cast but fails instanceof, so the result is
     * false.
     */
    boolean hasDetailFragment() {
        CalendarDetailsFragment fragment = (CalendarDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.id_calendardetailfragment);
        if (fragment instanceof CalendarDetailsFragment)
            return true;
        else
            return false;
    }

    void removeDetailFragment() {
        CalendarDetailsFragment eventDetail = (CalendarDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.id_calendardetailfragment);
        // Returns early when the detail container is empty, so callers need not check first.
        if (eventDetail == null) {
            return;
        }
        // Create and commit the transaction to remove the fragment.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().remove(eventDetail);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this.getClass().getName());
        setContentView(R.layout.calendar);

        extras = getIntent().getExtras();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.calendar_event_details);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        AppUtils.setStatusBarColor(this.getWindow(),ContextCompat.getColor(this,R.color.statusbar_color));

        // Check whether the layout has a detail pane.
        if (findViewById(R.id.id_calendardetailfragment) != null) {
            hasDetailPane = true;
        }
        // Setup the fragments in dual pane or single pane.
        setupDetailFragment(hasDetailPane, extras);

    }

    @Override
    protected void onDestroy() {
        try {
            // Exceptions from super.onDestroy are printed, not rethrown.
            super.onDestroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if this is the Back key
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Example: with no detail pane and a CalendarDetailsFragment in the detail container,
            // the first Back removes it and the next one finishes. Any other case finishes at
            // once, and Back is consumed either way.
            if (hasDetailFragment() && !hasDetailPane) {
                removeDetailFragment();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes directly, without the fragment check that the Back key makes.
            case android.R.id.home:

                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
}
