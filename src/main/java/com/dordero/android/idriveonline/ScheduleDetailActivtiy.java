/*
 * Shows the scheduled-backup summary as a list, with one row per fixed category name handed to
 * ScheduleDetailAdapter. An AdapterRefreshReceiver, registered for the BackupallActivtiy
 * "updateadapter" action, redraws the list whenever that broadcast arrives, and is unregistered in
 * onDestroy. Both Back and the toolbar home arrow finish the screen; Back also sets the shared
 * BaseActivity.isBackPressed and IDriveApplication.isForeground flags first.
 */
package com.dordero.android.idriveonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.util.IDriveApplication;

import java.util.ArrayList;

import app.util.ScheduleDetailAdapter;
import util.AppUtils;

public class ScheduleDetailActivtiy extends BaseActivity {

    ListView listView;

    ScheduleDetailAdapter adapter;
    String deviceId;
    String deviceModel;
    String deviceKey;


    AdapterRefreshReceiver updateReceiver;
    String[] categories;
    ArrayList<String> categoryList = new ArrayList<>(10);

    @Override
    public void onBackPressed() {

        // super.onBackPressed is not called; the shared flags are set and then finish closes the
        // screen directly.
        BaseActivity.isBackPressed = true;
        IDriveApplication.isForeground = false;

        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses BaseActivity's two-argument onCreate, passing this class's name.
        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.scheduledetail);
        AppUtils.setStatusBarColor(getWindow(),ContextCompat.getColor(this,R.color.statusbar_color));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.schedule_backup_summary_report);

        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        listView = (ListView) findViewById(R.id.mylistview);

        // The adapter receives this array; categoryList holds the same eight names at indices 0 to
        // 7, in the same order.
        categories = new String[] { "Contacts", "Photos","Videos" ,"Calendar","Sms","CallLogs","Music","OtherFiles"};

        deviceId = AppUtils.getPhoneState(this
                .getApplicationContext());
        deviceModel = Build.MODEL;
        // Combines the model and the phone-state id with an underscore; for example, model "X" and
        // id "123" give "X_123".
        deviceKey = deviceModel + "_" + deviceId;
        categoryList.add(0, "Contacts");
        categoryList.add(1, "Photos");
        categoryList.add(2, "Videos");
        categoryList.add(3, "Calendar");
        categoryList.add(4, "Sms");
        categoryList.add(5, "CallLogs");
        categoryList.add(6, "Music");
        categoryList.add(7, "OtherFiles");

        adapter = new ScheduleDetailAdapter(ScheduleDetailActivtiy.this, categories);
        listView.setAdapter(adapter);
        updateReceiver =new AdapterRefreshReceiver();

        // The receiver fires only for broadcasts whose action matches this string exactly;
        // AppUtils.registerReceiverCompat does the registration.
        AppUtils.registerReceiverCompat(this, updateReceiver, new IntentFilter(
                "com.dordero.android.idriveonline.BackupallActivtiy.updateadapter"));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        AppUtils.unregisterReceiverSafely(this, updateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar home arrow closes the screen, and the item is still passed on to the
        // superclass.
        if(itemId == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread; it only asks the list to
     * redraw, and the adapter keeps the same categories array.
     */
    public class AdapterRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();

        }

    }

}
