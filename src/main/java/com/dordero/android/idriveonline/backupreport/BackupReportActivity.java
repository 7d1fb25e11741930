/*
 * Shows one day's backup report as a list of finished backup entries. onCreate reads the raw JSON
 * response and the report date from the intent extras, titles the toolbar, and starts
 * ReportLoadTask on BackgroundTask.executor. The background step fills three parallel lists (item
 * titles, status texts, times) and formattedDate from the day's JSON array. onPostExecute then
 * looks up the views and attaches ReportAdapter, which reads all three lists at the same position,
 * so the lists must always grow together.
 */
package com.dordero.android.idriveonline.backupreport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import util.AppUtils;
import app.util.BackgroundTask;

public class BackupReportActivity extends IDriveActivity {
    /**
     * response is the raw JSON text; reportDate is both the key of the day's array in that JSON
     * and the yyyy-MM-dd value reformatted for display; formattedDate stays null until an entry
     * with a nonzero count is read.
     */
    String response = null, reportDate, formattedDate;
    /**
     * Parallel row data: index i of backedItems, statusTexts and backupTimes describes the same
     * row. They are filled on the background thread and read only after onPostExecute sets the
     * adapter.
     */
    ArrayList<String> backedItems = new ArrayList<String>();
    ArrayList<String> statusTexts = new ArrayList<String>();
    ArrayList<String> backupTimes = new ArrayList<String>();
    ArrayList<String> reportItems = new ArrayList<String>();
    /**
     * Assigned in onPostExecute, not in onCreate, so they are null until loading finishes.
     */
    ListView listView;
    TextView totalCountView, noRecordsView;

    @Override
    public void onBackPressed() {
        BackupReportActivity.this.finish();
        super.onBackPressed();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.backup_status);

        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color_backupall));


        // Without extras, response and reportDate keep their initial values.
        if (getIntent().getExtras() != null) {
            response = getIntent().getExtras().getString("response");
            reportDate = getIntent().getExtras().getString("report_date");
            // A missing or empty date falls back to a generic report title string, which is then
            // also used as the JSON key and the date to parse.
            if (reportDate == null || reportDate.equalsIgnoreCase("")) {
                reportDate = getResources().getString(R.string.backup_report);
            }
        }

        // The title is derived from reportDate by AppUtils.formatDate, separately from the date
        // the list rows show.
        String actionbarTitle = AppUtils.formatDate(this, reportDate);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(actionbarTitle);

        // Zero padding and zero content insets let the navigation icon and title start at the
        // toolbar's edge.
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's navigation click and the home menu item both close the screen, so either
        // up path ends the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackupReportActivity.this.finish();

            }
        });


        // No arguments are needed, since the task reads response and reportDate from the
        // activity's fields.
        new ReportLoadTask().executeOnExecutor(BackgroundTask.executor, new Void[0]);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; the result comes from the superclass unchanged.
        boolean result = super.onCreateOptionsMenu(menu);


        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the up button enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            BackupReportActivity.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Row count comes from backedItems alone. getItem returns null and getItemId returns 0, so
     * rows are built only from the position index into the parallel lists.
     */
    class ReportAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return backedItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ItemViewHolder view;

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // View holder pattern: a new row inflates the layout and caches its child views in the
            // tag. A recycled row reuses that holder instead of calling findViewById again.
            if (convertView == null) {
                view = new ItemViewHolder();
                // Inflated with a null parent, so layout params from the list are not applied to
                // the row's root.
                vi = inflater.inflate(R.layout.backup_customlist, null);
                ItemViewHolder holder = view;
                holder.statusIcon = (ImageView) vi.findViewById(R.id.status_icon);
                holder.backedItemView = (TextView) vi.findViewById(R.id.backed_item);
                holder.statusTextView = (TextView) vi.findViewById(R.id.status_text);
                holder.backedupTimeView = (TextView) vi.findViewById(R.id.backedup_time);
                holder.backedupDateView = (TextView) vi.findViewById(R.id.backedup_date);
                vi.setTag(holder);
            } else {
                view = (ItemViewHolder) convertView.getTag();
            }

            // The icon is chosen by substring match on the status text. For example, a type 12 row
            // with "2" failed files has the status "2" plus the per-file failure string and gets
            // the failed icon. Any text containing neither failure string gets the success icon.
            if (statusTexts.get(position).contains(getResources().getString(R.string.BACKEDUP_REPORT_FILE_BACKUPFAILED)) || statusTexts.get(position).contains(getResources().getString(R.string.ERROR_BACKUP_FAILED))) {
                view.statusIcon.setImageResource(R.drawable.failed_icon);
            } else {
                view.statusIcon.setImageResource(R.drawable.success_icon);
            }
            view.backedItemView.setText(backedItems.get(position));
            view.statusTextView.setText(statusTexts.get(position));
            view.backedupTimeView.setText(backupTimes.get(position));
            // Every row shows the same formattedDate, the report's day, not a per-entry date.
            view.backedupDateView.setText(formattedDate);

            return vi;
        }
    }

    /**
     * Static, so a holder kept in a row's tag refers only to its views and not to the activity.
     */
    static class ItemViewHolder {
        ImageView statusIcon;
        TextView backedItemView, statusTextView, backedupTimeView, backedupDateView;
    }

    /**
     * Runs loadReport off the main thread and then binds the results; the String that loadReport
     * returns is discarded.
     */
    private class ReportLoadTask extends BackgroundTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            loadReport(response, getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // These lookups rely on setContentView having run in onCreate before the task was
            // started.
            listView = (ListView) findViewById(R.id.listView1);

            totalCountView = (TextView) findViewById(R.id.total_count);
            noRecordsView = (TextView) findViewById(R.id.no_records);

            // An empty list after parsing, whether from no qualifying entries or a JSON error,
            // shows the no-records message instead.
            if (backedItems != null && backedItems.size() > 0) {
                noRecordsView.setVisibility(View.GONE);
            } else {
                noRecordsView.setVisibility(View.VISIBLE);
                noRecordsView.setText(R.string.ERROR_NO_ACTIVITY_REPORTS);
            }

            // Errors while binding are printed and not rethrown, so the screen stays open with
            // whatever was set.
            try {
                listView.setAdapter(new ReportAdapter());
                totalCountView.setText(formattedDate);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Parses the day's entries into the parallel lists and computes formattedDate. Any JSON or
         * number error stops the loop, but rows added before it are kept.
         */
        private String loadReport(String response, Context context) {
            Locale locale = new Locale("en");
            // sdc reads and writes the yyyy-MM-dd form with the default locale; sdf writes the
            // user's chosen form with an English locale.
            SimpleDateFormat sdc = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
            SharedPreferences pref = getSharedPreferences(AppUtils.getPrefsName(BackupReportActivity.this), 0);
            // With no stored preference, MM/DD/YYYY is used.
            String dateFormat = pref.getString("DateFormat", "MM/DD/YYYY");

            if (dateFormat != null && !dateFormat.equalsIgnoreCase("DD/MM/YYYY")) {
                if (dateFormat.equalsIgnoreCase("MM/DD/YYYY"))
                    sdf = new SimpleDateFormat("MM/dd/yyyy", locale);
                else if (dateFormat.equalsIgnoreCase("YYYY/MM/DD"))
                    sdf = new SimpleDateFormat("yyyy/MM/dd", locale);
            } else {
                sdf = new SimpleDateFormat("dd/MM/yyyy", locale);
            }

            // Fallback if reportDate cannot be parsed: today's date, still in the yyyy-MM-dd form
            // rather than the user's format.
            String date = sdc.format(new Date());
            try {
                date = sdf.format(sdc.parse(reportDate));
            } catch (ParseException pe) {
                pe.printStackTrace();
            }

            try {
                // The top-level object maps a date string to an array of entries, each with
                // backup_time, backup_type, backup_file_count and backup_failure_file_count as
                // strings.
                JSONObject object = new JSONObject(response);
                JSONArray array = object.getJSONArray(reportDate);

                for (int i = 0; i < array.length(); i++) {
                    String backedupTime = array.getJSONObject(i).getString("backup_time");
                    String backupType = array.getJSONObject(i).getString("backup_type");
                    String backupFileCount = array.getJSONObject(i).getString("backup_file_count");
                    String backupFailureFileCount = array.getJSONObject(i).getString("backup_failure_file_count");
                    // Integer.valueOf throws NumberFormatException on non-numeric text, which the
                    // outer catch handles, skipping this and all later entries.
                    int backupTypeInt = Integer.valueOf(backupType);
                    int backupFailureFileCountInt = Integer.valueOf(backupFailureFileCount);
                    int backupFileCountInt = Integer.valueOf(backupFileCount);
                    // Entries with zero files and zero failures add no row and do not set
                    // formattedDate.
                    if ((backupFailureFileCountInt != 0) || (backupFileCountInt != 0)) {
                        // Types 11, 14, 15 and 16 show the plain title and, on failure, the
                        // generic failed text. Types 12, 13, 17, 18 and 19 append the file count,
                        // e.g. title + " ( 40 )", and on failure prefix the failure count to the
                        // per-file failure string. Any other type adds no row.
                        switch (backupTypeInt) {

                            case 11:
                                backedItems.add(AppUtils.getListItemTitle(Integer.valueOf(backupType), context));
                                if (backupFailureFileCountInt == 0) {
                                    statusTexts.add(getResources().getString(R.string.BACKEDUP_REPORT_SUCCESSFULLY));
                                } else {
                                    statusTexts.add(getResources().getString(R.string.ERROR_BACKUP_FAILED));
                                }
                                // Each case adds exactly one element to each of the three lists,
                                // keeping them aligned for the adapter.
                                backupTimes.add(backedupTime);
                                break;

                            case 12:
                                backedItems.add(AppUtils.getListItemTitle(Integer.valueOf(backupType), context) + " ( " + backupFileCount + " )");

                                if (backupFailureFileCountInt == 0) {
                                    statusTexts.add(getResources().getString(R.string.BACKEDUP_REPORT_SUCCESSFULLY));
                                } else {
                                    statusTexts.add(backupFailureFileCount + getResources().getString(R.string.BACKEDUP_REPORT_FILE_BACKUPFAILED));
                                }
                                backupTimes.add(backedupTime);
                                break;

                            case 13:
                                backedItems.add(AppUtils.getListItemTitle(Integer.valueOf(backupType), context) + " ( " + backupFileCount + " )");

                                if (backupFailureFileCountInt == 0) {
                                    statusTexts.add(getResources().getString(R.string.BACKEDUP_REPORT_SUCCESSFULLY));
                                } else {
                                    statusTexts.add(backupFailureFileCount + getResources().getString(R.string.BACKEDUP_REPORT_FILE_BACKUPFAILED));
                                }
                                backupTimes.add(backedupTime);
                                break;

                            case 14:
                                backedItems.add(AppUtils.getListItemTitle(Integer.valueOf(backupType), context));
                                if (backupFailureFileCountInt == 0) {
                                    statusTexts.add(getResources().getString(R.string.BACKEDUP_REPORT_SUCCESSFULLY));
                                } else {
                                    statusTexts.add(getResources().getString(R.string.ERROR_BACKUP_FAILED));
                                }
                                backupTimes.add(backedupTime);
                                break;

                            case 15:
                                backedItems.add(AppUtils.getListItemTitle(Integer.valueOf(backupType), context));
                                if (backupFailureFileCountInt == 0) {
                                    statusTexts.add(getResources().getString(R.string.BACKEDUP_REPORT_SUCCESSFULLY));
                                } else {
                                    statusTexts.add(getResources().getString(R.string.ERROR_BACKUP_FAILED));
                                }
                                backupTimes.add(backedupTime);
                                break;

                            case 16:
                                backedItems.add(AppUtils.getListItemTitle(Integer.valueOf(backupType), context));
                                if (backupFailureFileCountInt == 0) {
                                    statusTexts.add(getResources().getString(R.string.BACKEDUP_REPORT_SUCCESSFULLY));
                                } else {
                                    statusTexts.add(getResources().getString(R.string.ERROR_BACKUP_FAILED));
                                }
                                backupTimes.add(backedupTime);
                                break;

                            case 17:
                                backedItems.add(AppUtils.getListItemTitle(Integer.valueOf(backupType), context) + " ( " + backupFileCount + " )");
                                if (backupFailureFileCountInt == 0) {
                                    statusTexts.add(getResources().getString(R.string.BACKEDUP_REPORT_SUCCESSFULLY));
                                } else {
                                    statusTexts.add(backupFailureFileCount + getResources().getString(R.string.BACKEDUP_REPORT_FILE_BACKUPFAILED));
                                }
                                backupTimes.add(backedupTime);
                                break;

                            case 18:
                                backedItems.add(AppUtils.getListItemTitle(Integer.valueOf(backupType), context) + " ( " + backupFileCount + " )");
                                if (backupFailureFileCountInt == 0) {
                                    statusTexts.add(getResources().getString(R.string.BACKEDUP_REPORT_SUCCESSFULLY));
                                } else {
                                    statusTexts.add(backupFailureFileCount + getResources().getString(R.string.BACKEDUP_REPORT_FILE_BACKUPFAILED));
                                }
                                backupTimes.add(backedupTime);
                                break;

                            case 19:
                                backedItems.add(AppUtils.getListItemTitle(Integer.valueOf(backupType), context) + " ( " + backupFileCount + " )");
                                if (backupFailureFileCountInt == 0) {
                                    statusTexts.add(getResources().getString(R.string.BACKEDUP_REPORT_SUCCESSFULLY));
                                } else {
                                    statusTexts.add(backupFailureFileCount + getResources().getString(R.string.BACKEDUP_REPORT_FILE_BACKUPFAILED));
                                }
                                backupTimes.add(backedupTime);
                                break;

                        }
                        // Set for every entry with a nonzero count, including types the switch
                        // does not list.
                        formattedDate = date;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The return value is a constant and not used by doInBackground.
            return "";
        }
    }

}
