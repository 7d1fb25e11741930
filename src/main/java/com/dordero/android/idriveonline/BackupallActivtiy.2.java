package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.dordero.android.idriveonline.upload.AutoCameraService;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.BackupAllAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import java.io.File;
import java.util.ArrayList;

/**
 * Screen listing the backup categories as rows. It drives auto camera upload, select-all and
 * "backup now", and registers the receivers that refresh the list.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy extends IDriveActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface {

    /**
     * Ordinals here do not follow the row order used in onCreate: Photos is 5 here but row 4
     * there, and Music is 4 here but row 6 there. Don't index one by the other.
     */
    public enum BackupType {
        Contacts,
        Calendar,
        Sms,
        CallLogs,
        Music,
        Photos,
        Videos,
        Apps,
        OtherFiles,
        empty
    }

    File path = new File("" + Environment.getExternalStorageDirectory());
    String plan;
    SharedPreferences.Editor autoCameraUploadsettings_edit;
    SharedPreferences autoCameraUploadsettings;

    /**
     * Room for 10, but onCreate adds 9 entries.
     */
    ArrayList<String> oArrayList = new ArrayList<String>(10);
    String fileName;
    private GetQuotaTask getQuotaTask;

    String strDeviceID;
    String strDeviceName;

    /**
     * Refreshes the account quota off the UI thread, then calls back onQuotaTaskCompleted on the
     * activity after the work finishes.
     */
    private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
        private String result = "";
        private BackupallActivtiy activity;

        public GetQuotaTask(BackupallActivtiy activity) {
            this.activity = activity;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = getAccQuota();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The callback is skipped when no activity was passed in.
            if (activity != null) {
                activity.onQuotaTaskCompleted();
            }
        }

        public String getResult() {
            return result;
        }
    }

    /**
     * Rebuilds oScheduleBackup with the broadcast's context whenever the schedule broadcast
     * arrives.
     */
    public class ResponseReceiverForSaveClicked extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences pref = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), 0);
            oScheduleBackup = ScheduleBackup.newInstance();
            oScheduleBackup.setContext(context);
            if (!context.getSharedPreferences("IDrivePrefFile", 0).getString("schedulestatus", "").equalsIgnoreCase("started")) {
                pref.getBoolean("Save Clicked", false);
            }
        }
    }

    /**
     * Drops the checked entry named by "type_id" from the adapter, then redraws the list on the UI
     * thread.
     */
    public class ResponseReceiverToUpdateCheckitems extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String typeid = intent.getStringExtra("type_id");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (typeid != null) {
                        oBackupAllAdapter.oCheckeditems.remove(typeid + "");
                    }
                    if (oBackupAllAdapter != null) {
                        oBackupAllAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    ListView olistView;
    ToggleButton oToggleButton;
    public static boolean isFirstTimeSelection = true;
    ResponseReceiverForSaveClicked oSaveClickedReceiver;
    ResponseReceiverToUpdateAdapter oUpdateReceiver;
    ResponseReceiverToUpdateCheckitems oUpdateCheckitemsReceiver;
    BackupAllAdapter oBackupAllAdapter;
    Button oBackupButton;
    boolean isFromSignup = false;
    Button oSelectAll;
    ImageButton oInfoButton;

    /**
     * Opens dialog 1 only when the upload result text matches the quota-exceeded string exactly,
     * ignoring case. It is skipped while finishing so no dialog is attached to a closing window.
     * Exceptions are logged and swallowed.
     */
    private BroadcastReceiver ResponseRecieverforQuotaFull = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String path = intent.getStringExtra("path");

                Integer progress = intent.getIntExtra("progress", 0);
                String result = intent.getStringExtra("uploadresult");
                String uploadpath = intent.getStringExtra("uploadpath");
                if (result != null) {
                    if (result.equalsIgnoreCase(getResources().getString(R.string.upload_quota_exceeded_error))) {
                        if (!isFinishing()) {
                            showDialog(1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Redraws the list on the dashboard count broadcast. An exception here is only logged.
     */
    private BroadcastReceiver updateBackupAll = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                oBackupAllAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    ScheduleBackup oScheduleBackup;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.backupall_list_layout);
        autoCameraUploadsettings = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), MODE_PRIVATE);
        autoCameraUploadsettings_edit = autoCameraUploadsettings.edit();
        getSupportActionBar().setTitle(R.string.backupall_activity_title);
        getSupportActionBar().setIcon(R.drawable.homebutton);
        getSupportActionBar().setHomeButtonEnabled(true);
        LoaderManager oLoaderManager = getSupportLoaderManager();
        // Loader id 0, with this activity as its callbacks.
        oLoaderManager.initLoader(0, null, this);
        olistView = (ListView) findViewById(R.id.lvBackupAllList);
        oToggleButton = (ToggleButton) findViewById(R.id.toggle_button);
        oBackupButton = (Button) findViewById(R.id.btnBackupNow);
        oSelectAll = (Button) findViewById(R.id.btnSelectAll);
        oInfoButton = (ImageButton) findViewById(R.id.backup_info);
        oInfoButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {
                // The help page opens only when online. Otherwise a toast is shown and nothing is
                // launched.
                if (Utility.isOnline(getApplicationContext())) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.help.example/android-help/autocamera_upload.html"));
                    startActivityForResult(myIntent, 0);

                } else {
                    Toast.makeText(getApplicationContext(), Utility.getNoInternetErrorMessage(BackupallActivtiy.this), Toast.LENGTH_SHORT).show();

                }
            }
        });
        path = new File("" + Environment.getExternalStorageDirectory());
        if (getIntent().getExtras() != null) {
            try {
                isFromSignup = getIntent().getExtras().getBoolean("isfromsignup");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Row order must stay in step with oArrayList below. The checked-item keys "4" and "5" are
        // used as the Photos and Videos rows, so reordering breaks the auto-upload handling.
        String[] backupAllList = {

                getResources().getString(R.string.contacts_list_header),
                getResources().getString(R.string.calendar_list_header),
                getResources().getString(R.string.sms_list_header),
                getResources().getString(R.string.call_logs_list_header),
                getResources().getString(R.string.photos_list_header),
                getResources().getString(R.string.videos_list_header),
                getResources().getString(R.string.music_list_header),
                getResources().getString(R.string.apps_list_header),
                getResources().getString(R.string.others_list_header)

        };
        oSelectAll.setText(R.string.select_all);
        Boolean isAutoUploadEnabled = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()),
                MODE_PRIVATE).getBoolean("Autocameraupload", false);
        strDeviceID = Utility.getDeviceID(getApplicationContext());
        strDeviceName = Build.MODEL;
        // For example, model "Nexus 5" and device id "a1b2" give "Nexus 5_a1b2".
        fileName = strDeviceName + "_" + strDeviceID;
        // Set before the toggle listener is attached at the end of onCreate's setup. Restoring the
        // saved state therefore never runs the enable/disable logic.
        if (isAutoUploadEnabled) {
            oToggleButton.setChecked(true);
        } else {
            oToggleButton.setChecked(false);
        }

        oSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String ScheduleStatus = getSharedPreferences("IDrivePrefFile", 0).getString("schedulestatus", "");
                // Selecting all is refused while a scheduled backup has status "started", compared
                // ignoring case. Deselecting is always allowed. The flag and the button text flip
                // together.
                if (!isSelectall) {
                    if (!ScheduleStatus.equalsIgnoreCase("started")) {
                        isSelectall = !isSelectall;
                        oSelectAll.setText(R.string.deselect_all);
                        Selectall();
                    } else {
                        Utility.showToast(getApplicationContext(), getResources().getString(R.string.backup_infoMsg));
                    }
                } else {
                    isSelectall = !isSelectall;
                    oSelectAll.setText(R.string.select_all);
                    DeselectAll();
                }
            }
        });

        SharedPreferences pref = getSharedPreferences(Utility.getPreferenceNameWithUsername(this), 0);

        oScheduleBackup = ScheduleBackup.newInstance();
        oScheduleBackup.setContext(this);
        if (!getSharedPreferences("IDrivePrefFile", 0).getString("schedulestatus", "").equalsIgnoreCase("started")) {
            if (pref.getBoolean("Save Clicked", false)) {
                ScheduleBackup.frequency.equals("noSchedule");
            }
        }
        oBackupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same "started" guard as select-all. The lists are cleared before backupNow
                // starts.
                if (!getSharedPreferences("IDrivePrefFile", 0).getString("schedulestatus", "").equalsIgnoreCase("started")) {
                    clearAllList();
                    backupNow();
                } else {
                    Utility.showToast(getApplicationContext(), getResources().getString(R.string.backup_infoMsg));
                }
            }
        });

        // The listener and the receivers below reach oBackupAllAdapter, which is only assigned
        // later in onCreate. They must not fire before that.
        oToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // All changes, turning on or off, require a connection. Offline, the toggle is
                // flipped back.
                if (Utility.isOnline(getApplicationContext())) {

                    SharedPreferences oPreferences_new = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()), MODE_PRIVATE);
                    SharedPreferences.Editor edit = oPreferences_new.edit();
                    SharedPreferences settings = getSharedPreferences("IDrivePrefFile", 0);
                    SharedPreferences.Editor editor = settings.edit();

                    // The "UploadVideo" value selects the path. "enable" turns auto upload on.
                    // "disable", empty or missing shows dialog 4 and saves nothing.
                    plan = oPreferences_new.getString("UploadVideo", "");

                    Boolean isChecked_new = isChecked;

                    // Photos status is set before the plan check, so it is set even on the dialog
                    // path.
                    if (isChecked_new) {
                        UtilityBackupAll.setAutoCameraPhotosStatus(true);
                        if (plan != null && plan.length() > 0) {
                            if (plan.equalsIgnoreCase("enable")) {
                                edit.putBoolean("Autocameraupload", true);
                                edit.commit();
                                UtilityBackupAll.setAutoCameraStatus(true);
                                UtilityBackupAll.setAutoCameraVideosStatus(true);

                                editor.putBoolean("startautoupload", true);
                                editor.commit();
                                // With auto upload on, Photos ("4") and Videos ("5") leave the
                                // manual selection.
                                if (oBackupAllAdapter.oCheckeditems.containsKey("4")) {
                                    oBackupAllAdapter.oCheckeditems.remove("4");
                                }
                                if (oBackupAllAdapter.oCheckeditems.containsKey("5")) {
                                    oBackupAllAdapter.oCheckeditems.remove("5");
                                }
                                // "startfetchdata" tells the service to begin gathering media.
                                Intent intentUpload = new Intent(getApplicationContext(), AutoCameraService.class);
                                intentUpload.putExtra("startfetchdata", true);
                                getApplicationContext().startService(intentUpload);
                                oBackupAllAdapter.notifyDataSetChanged();
                            } else if (plan != null && plan.equalsIgnoreCase("disable")) {
                                if (isChecked_new) {
                                    showDialog(4);
                                }
                            }
                        } else {
                            showDialog(4);
                        }


                    } else {

                        // Turning off clears the flag in both preference files and all three
                        // camera statuses, whether or not a schedule is running.
                        edit.putBoolean("Autocameraupload", false);
                        edit.commit();
                        editor.putBoolean("startautoupload", false);
                        editor.commit();
                        UtilityBackupAll.setAutoCameraStatus(false);
                        UtilityBackupAll.setAutoCameraPhotosStatus(false);
                        UtilityBackupAll.setAutoCameraVideosStatus(false);
                        String ScheduleStatus = settings.getString("schedulestatus", "");
                        // Queued auto-upload files and labels are only touched when no scheduled
                        // backup is "started".
                        if (!ScheduleStatus.equalsIgnoreCase("started")) {
                            removeAllAutoUpload();
                            UtilityBackupAll.removeAutoUploadFiles(getApplicationContext());

                            if (oBackupAllAdapter.oCheckeditems.containsKey("4")) {
                                oBackupAllAdapter.oCheckeditems.remove("4");
                            }
                            if (oBackupAllAdapter.oCheckeditems.containsKey("5")) {
                                oBackupAllAdapter.oCheckeditems.remove("5");
                            }
                            String strphotosType = UtilityBackupAll.gettext_Type("4");
                            String strvideosType = UtilityBackupAll.gettext_Type("5");
                            // Labels are reset only when neither row still shows its start-info
                            // text.
                            if (!strphotosType.equalsIgnoreCase(getResources().getString(R.string.start_camera_info))) {
                                if (!strvideosType.equalsIgnoreCase(getResources().getString(R.string.start_videos_info))) {
                                    if (oBackupAllAdapter.oCheckeditems.containsKey("4")) {
                                        oBackupAllAdapter.oCheckeditems.remove("4");
                                    }
                                    if (oBackupAllAdapter.oCheckeditems.containsKey("5")) {
                                        oBackupAllAdapter.oCheckeditems.remove("5");
                                    }
                                    // A row that is in the saved set gets the "upgrade now" label.
                                    // Otherwise its label is cleared.
                                    if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), getResources().getString(R.string.photos_list_header))) {

                                        UtilityBackupAll.settext_Type(getResources().getString(R.string.photos_list_header), getResources().getString(R.string.upgrade_now));

                                    } else {

                                        UtilityBackupAll.settext_Type(getResources().getString(R.string.photos_list_header), "");
                                    }
                                    if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), getResources().getString(R.string.videos_list_header))) {

                                        UtilityBackupAll.settext_Type(getResources().getString(R.string.videos_list_header), getResources().getString(R.string.upgrade_now));

                                    } else {

                                        UtilityBackupAll.settext_Type(getResources().getString(R.string.videos_list_header), "");
                                    }
                                }

                            }
                        }
                        oBackupAllAdapter.notifyDataSetChanged();
                        // Both rows end with the "upgrade now" label on every turn-off, whatever
                        // the branch above set.
                        UtilityBackupAll.settext_Type(getResources().getString(R.string.photos_list_header), getResources().getString(R.string.upgrade_now));
                        UtilityBackupAll.settext_Type(getResources().getString(R.string.videos_list_header), getResources().getString(R.string.upgrade_now));

                        Intent autoCameraService = new Intent(getApplicationContext(), AutoCameraService.class);
                        // The service is stopped on every turn-off.
                        BackupallActivtiy.this.stopService(autoCameraService);

                    }


                } else {
                    // Offline: undo the user's toggle
                    if (isChecked) {
                        // CompoundButton does not call its listener again while it is already
                        // notifying, so this revert does not re-enter the handler.
                        oToggleButton.setChecked(false);
                    } else {
                        oToggleButton.setChecked(true);
                    }
                    Toast.makeText(getApplicationContext(), R.string.auto_message, Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Position equals row index in backupAllList above: 0 Contacts through 8 OtherFiles.
        oArrayList.add(0, "Contacts");
        oArrayList.add(1, "Calendar");
        oArrayList.add(2, "Sms");
        oArrayList.add(3, "CallLogs");
        oArrayList.add(4, "Photos");
        oArrayList.add(5, "Videos");
        oArrayList.add(6, "Music");
        oArrayList.add(7, "Apps");
        oArrayList.add(8, "OtherFiles");
        oBackupAllAdapter = new BackupAllAdapter(BackupallActivtiy.this, backupAllList);
        olistView.setAdapter(oBackupAllAdapter);
        olistView.setOnItemClickListener(listOnclickListener);
        oUpdateReceiver = new ResponseReceiverToUpdateAdapter();
        oUpdateCheckitemsReceiver = new ResponseReceiverToUpdateCheckitems();
        // These three use global registerReceiver. Senders must broadcast system-wide for them to
        // arrive.
        registerReceiver(oUpdateReceiver, new IntentFilter("com.dordero.android.idriveonline.BackupallActivtiy.updateadapter"));
        registerReceiver(oUpdateCheckitemsReceiver, new IntentFilter("com.dordero.android.idriveonline.BackupallActivtiy.updatecheckeditem"));
        oSaveClickedReceiver = new ResponseReceiverForSaveClicked();
        registerReceiver(oSaveClickedReceiver, new IntentFilter("com.dordero.android.idriveonline.scheduleBackup"));

        // These two are local-only. Only in-process LocalBroadcastManager sends reach them.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(ResponseRecieverforQuotaFull,
                new IntentFilter("com.dordero.android.idriveonline.upload.MyUploadQueue"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateBackupAll,
                new IntentFilter("com.dordero.android.idriveonline.DashboardActivity.updatecount"));
        // isFirstTimeSelection is static, so the default selection after signup happens once per
        // process, not once per screen.
        if (isFromSignup && isFirstTimeSelection) {
            DefaultSelection();
            isFirstTimeSelection = false;
        }
        // The quota is refreshed only when it is already flagged as exceeded. API 14 and up runs
        // it on the thread pool executor.
        if (Utility.isQuotaExceeded(this)) {
            getQuotaTask = new GetQuotaTask(this);
            if (android.os.Build.VERSION.SDK_INT >= 14) {
                getQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                getQuotaTask.execute();
            }
        }
        // Resets cancel flags so a cancel from an earlier visit does not carry over.
        UtilityBackupAll.setProgress_cancel(false);
        UtilityBackupAll.setProgress_video_cancel(false);
        UtilityBackupAll.setProgress__other_cancel(false);

    }

    /**
     * Starts false on each creation, matching the "select all" text set in onCreate.
     */
    boolean isSelectall = false;
}
