/*
 * Fills the schedule-detail list, where each row shows a backup type's label, icon and last stored
 * status. The adapter gets an array of type names, and getView maps each name through BackupType
 * to a string resource, a drawable and a per-user preference key. An empty or missing status shows
 * the not-yet-started text instead. Status is read from preferences on every getView call, so
 * redrawing the list shows the latest stored values.
 */
package com.dordero.android.idriveonline.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;

/**
 * Each element of the array must be the exact name of a BackupType constant, since getView
 * converts it with valueOf.
 */
public class ScheduleDetailAdapter extends ArrayAdapter<String> {
    private final Activity context;
    /**
     * The same array handed to the ArrayAdapter; getView indexes it by row position.
     */
    private final String[] names;
    /**
     * Per-user preferences that hold the status text for each backup type.
     */
    SharedPreferences sharedPreferences = null;
    /**
     * The layout passed to super is not used by getView, which inflates the layout itself.
     */
    public ScheduleDetailAdapter(Activity context,
                                 String[] listItemNames) {
        super(context, R.layout.listitem_scheduledetail, listItemNames);
        this.context = context;
        this.names = listItemNames;

        sharedPreferences = context
                .getSharedPreferences(Utility
                                .getPreferenceNameWithUsername(context),
                        Context.MODE_PRIVATE);


    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {


        LayoutInflater inflator = context.getLayoutInflater();
        // A new row is inflated on every call; the passed-in view is not consulted.
        View rowView = inflator.inflate(R.layout.listitem_scheduledetail, null);

        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) rowView.findViewById(R.id.listdata);

        holder.image = (ImageView) rowView.findViewById(R.id.id_listimage_backupall);
        holder.oWaitingText = (TextView) rowView.findViewById(R.id.waitingTextview);
        // The holder is stored as the row's tag and read back just below, so all later lookups go
        // through it.
        rowView.setTag(holder);



        ViewHolder viewHolder = (ViewHolder) rowView.getTag();
        String status = "";

        // BackupType.valueOf(type) below throws IllegalArgumentException if this name differs from
        // every constant, including by case.
        String type = names[position];
        // The content description keeps the raw type name, while the visible text is replaced by a
        // localized label in the switch.
        rowView.setContentDescription(names[position]);

        viewHolder.text.setText(type);
        // The status line is always visible; each case below fills it with the stored status or
        // the not-yet-started text.
        viewHolder.oWaitingText.setVisibility(View.VISIBLE);

        switch (BackupType.valueOf(type)) {
            case Contacts:
                viewHolder.text.setText(R.string.CONTACT_lISTITEM);
                viewHolder.image.setImageResource(R.drawable.contacticon_ft);
                // Status keys are "status" plus a type-specific suffix as written in each case,
                // such as "statuscontacts" or "statuscallogs"; a missing key reads as an empty
                // string.
                status = sharedPreferences.getString("statuscontacts", "");

                // An empty stored status means no run has been recorded for this type, so the
                // not-yet-started text is shown.
                if (status.equalsIgnoreCase("")) {
                    viewHolder.oWaitingText.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_NOTYETSTARTED));

                } else {
                    viewHolder.oWaitingText.setText(status);

                }

                break;

            case Calendar:
                viewHolder.text.setText(R.string.CALENDAR_lISTITEM);
                viewHolder.image.setImageResource(R.drawable.calendaricon_ft);
                status = sharedPreferences.getString("statuscalendar", "");

                if (status.equalsIgnoreCase("")) {
                    viewHolder.oWaitingText.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_NOTYETSTARTED));

                } else {
                    viewHolder.oWaitingText.setText(status);
                }

                break;

            case Sms:
                viewHolder.text.setText(R.string.SMS_lISTITEM_CAPS);
                viewHolder.image.setImageResource(R.drawable.sms_ft);
                status = sharedPreferences.getString("statussms", "");

                if (status.equalsIgnoreCase("")) {
                    viewHolder.oWaitingText.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_NOTYETSTARTED));
                } else {
                    viewHolder.oWaitingText.setText(status);
                }
                break;

            case CallLogs:
                viewHolder.text.setText(R.string.CALLLOGS_lISTITEM_TEXT);
                viewHolder.image.setImageResource(R.drawable.calllogs_ft);
                status = sharedPreferences.getString("statuscallogs", "");

                if (status.equalsIgnoreCase("")) {
                    viewHolder.oWaitingText.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_NOTYETSTARTED));
                } else {
                    viewHolder.oWaitingText.setText(status);
                }
                break;

            case Photos:
                viewHolder.text.setText(R.string.PHOTOS_lISTITEM);
                viewHolder.image.setImageResource(R.drawable.photosicon_ft);
                status = sharedPreferences.getString("statusphotos", "");

                if (status.equalsIgnoreCase("")) {
                    viewHolder.oWaitingText.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_NOTYETSTARTED));
                } else {
                    viewHolder.oWaitingText.setText(status);
                }
                break;

            case Videos:
                viewHolder.text.setText(R.string.VIDEOS_lISTITEM);
                viewHolder.image.setImageResource(R.drawable.vedioicon_ft);
                status = sharedPreferences.getString("statusvideos", "");

                if (status.equalsIgnoreCase("")) {
                    viewHolder.oWaitingText.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_NOTYETSTARTED));
                } else {
                    viewHolder.oWaitingText.setText(status);
                }
                break;

            case Music:
                viewHolder.text.setText(R.string.MUSIC_lISTITEM);
                viewHolder.image.setImageResource(R.drawable.musicset_ft);
                status = sharedPreferences.getString("statusmusic", "");

                if (status.equalsIgnoreCase("")) {
                    viewHolder.oWaitingText.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_NOTYETSTARTED));
                } else {
                    viewHolder.oWaitingText.setText(status);
                }
                break;

            case OtherFiles:
                viewHolder.text.setText(R.string.OTHERFILES_lISTITEM_TEXT);
                viewHolder.image.setImageResource(R.drawable.sd_ft);
                status = sharedPreferences.getString("statusotherfiles", "");

                if (status.equalsIgnoreCase("")) {
                    viewHolder.oWaitingText.setText(context.getResources().getString(R.string.SCHEDULEBACKUP_NOTYETSTARTED));
                } else {
                    viewHolder.oWaitingText.setText(status);
                }
                break;
            // All eight constants have cases above, so this branch does nothing.
            default:
                break;
        }

        // Each returned row is a fresh view, so no state carries over from earlier rows.
        return rowView;
    }



    /**
     * Clears the status line of the row that the holder refers to.
     */
    public void setStatus(ViewHolder viewHolder, String oText) {
        viewHolder.oWaitingText.setText("");
    }


    /**
     * Constant names double as the list item strings and decide each row's label, icon and status
     * key.
     */
    public enum BackupType {
        Contacts, Calendar, Sms, CallLogs, Photos, Videos, Music, OtherFiles;
    }

    /**
     * Holds a row's label, icon and status views so getView can set them without looking them up
     * again.
     */
    static class ViewHolder {
        public TextView text;
        public ImageView image;
        public TextView oWaitingText;
    }


}
