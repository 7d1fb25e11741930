/*
 * Builds one list row for each schedule category named in items; each string must be the exact
 * name of a ScheduleType constant. For every row it sets a localized label and an icon. It also
 * reads a per-category status string from the activity's private SharedPreferences. If that status
 * is empty the row shows the not-yet-started message; otherwise it shows the stored text.
 */
package app.util;

import android.annotation.SuppressLint;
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
 * This class holds the scheduling details values for all groups and displays
 * the group items in schedule details screen
 * */
@SuppressLint("NewApi")
public class ScheduleDetailAdapter extends ArrayAdapter<String> {
    /**
     * Holds a row's three child views. It is set as the view's tag, but getView creates a new one
     * on every call.
     */
    static class ViewHolder {
        public TextView label;

        public ImageView icon;

        public TextView statusText;
    }

    private final Activity activity;

    /**
     * The same array given to ArrayAdapter; getView indexes it directly by position.
     */
    private final String[] items;

    /**
     * Opened once in the constructor under the app's prefs name and read on every getView call for
     * the status strings.
     */
    SharedPreferences prefs = null;

    /**
     * Constant names must match the item strings exactly, including case, because getView looks
     * them up with valueOf.
     */
    public enum ScheduleType {
        Contacts, Calendar, Sms, CallLogs, Photos, Videos, Music, OtherFiles
    }

    public ScheduleDetailAdapter(final Activity context, final String[] items) {
        super(context, R.layout.listitem_scheduledetail, items);
        this.activity = context;
        this.items = items;

        this.prefs = this.activity.getSharedPreferences(AppUtils.getPrefsName(this.activity), Context.MODE_PRIVATE);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final LayoutInflater inflater = this.activity.getLayoutInflater();

        view = inflater.inflate(R.layout.listitem_scheduledetail, null);
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.label = (TextView) view.findViewById(R.id.listdata);
        viewHolder.icon = (ImageView) view.findViewById(R.id.id_listimage_backupall);
        viewHolder.statusText = (TextView) view.findViewById(R.id.waitingTextview);
        view.setTag(viewHolder);
        final ViewHolder holder = (ViewHolder) view.getTag();
        final String s = this.items[position];
        view.setContentDescription(s);
        holder.label.setText(s);
        // the status text is always shown
        holder.statusText.setVisibility(View.VISIBLE);
        // valueOf throws IllegalArgumentException for any string that is not a constant name. For
        // example, "contacts" in lowercase fails here before any branch runs.
        final ScheduleType type = ScheduleType.valueOf(s);
        String scheduledTimeText = null;
        switch (type) {
            case Contacts:
                holder.label.setText(R.string.CONTACT_lISTITEM);
                holder.icon.setImageResource(R.drawable.contacticon_ft);

                // Each category has its own key. A missing or empty value counts as not yet
                // started, and the early return skips the final setText.
                scheduledTimeText = this.prefs.getString("statuscontacts", "");
                if (scheduledTimeText.equalsIgnoreCase("")) {
                    String notyetscheduledtext = this.activity.getResources().getString(
                            R.string.SCHEDULEBACKUP_NOTYETSTARTED);
                    holder.statusText.setText(notyetscheduledtext);

                    return view;
                }
                break;
            case Calendar:
                holder.label.setText(R.string.CALENDAR_lISTITEM);
                holder.icon.setImageResource(R.drawable.calendaricon_ft);

                scheduledTimeText = this.prefs.getString("statuscalendar", "");
                if (scheduledTimeText.equalsIgnoreCase("")) {
                    String notyetscheduledtext = this.activity.getResources().getString(
                            R.string.SCHEDULEBACKUP_NOTYETSTARTED);
                    holder.statusText.setText(notyetscheduledtext);

                    return view;
                }
                break;
            case Sms:
                holder.label.setText(R.string.SMS_lISTITEM_CAPS);
                holder.icon.setImageResource(R.drawable.sms_ft);

                scheduledTimeText = this.prefs.getString("statussms", "");
                if (scheduledTimeText.equalsIgnoreCase("")) {
                    String notyetscheduledtext = this.activity.getResources().getString(
                            R.string.SCHEDULEBACKUP_NOTYETSTARTED);
                    holder.statusText.setText(notyetscheduledtext);

                    return view;
                }
                break;
            case CallLogs:
                holder.label.setText(R.string.CALLLOGS_lISTITEM_TEXT);
                holder.icon.setImageResource(R.drawable.calllogs_ft);

                // The key is read exactly as written here, statuscallogs with a single l.
                scheduledTimeText = this.prefs.getString("statuscallogs", "");
                if (scheduledTimeText.equalsIgnoreCase("")) {
                    String notyetscheduledtext = this.activity.getResources().getString(
                            R.string.SCHEDULEBACKUP_NOTYETSTARTED);
                    holder.statusText.setText(notyetscheduledtext);

                    return view;
                }
                break;
            case Photos:
                holder.label.setText(R.string.PHOTOS_lISTITEM);
                holder.icon.setImageResource(R.drawable.photosicon_ft);

                scheduledTimeText = this.prefs.getString("statusphotos", "");
                if (scheduledTimeText.equalsIgnoreCase("")) {
                    String notyetscheduledtext = this.activity.getResources().getString(
                            R.string.SCHEDULEBACKUP_NOTYETSTARTED);
                    holder.statusText.setText(notyetscheduledtext);

                    return view;
                }
                break;
            case Videos:
                holder.label.setText(R.string.VIDEOS_lISTITEM);
                holder.icon.setImageResource(R.drawable.vedioicon_ft);

                scheduledTimeText = this.prefs.getString("statusvideos", "");
                if (scheduledTimeText.equalsIgnoreCase("")) {
                    String notyetscheduledtext = this.activity.getResources().getString(
                            R.string.SCHEDULEBACKUP_NOTYETSTARTED);
                    holder.statusText.setText(notyetscheduledtext);

                    return view;
                }
                break;
            case Music:
                holder.label.setText(R.string.MUSIC_lISTITEM);
                holder.icon.setImageResource(R.drawable.musicset_ft);

                scheduledTimeText = this.prefs.getString("statusmusic", "");
                if (scheduledTimeText.equalsIgnoreCase("")) {
                    String notyetscheduledtext = this.activity.getResources().getString(
                            R.string.SCHEDULEBACKUP_NOTYETSTARTED);
                    holder.statusText.setText(notyetscheduledtext);

                    return view;
                }
                break;
            case OtherFiles:
                holder.label.setText(R.string.OTHERFILES_lISTITEM_TEXT);
                holder.icon.setImageResource(R.drawable.sd_ft);

                scheduledTimeText = this.prefs.getString("statusotherfiles", "");
                if (scheduledTimeText.equalsIgnoreCase("")) {
                    final String notyetscheduledtext = this.activity.getResources().getString(
                            R.string.SCHEDULEBACKUP_NOTYETSTARTED);
                    holder.statusText.setText(notyetscheduledtext);

                    return view;
                }
                break;
            // Every ScheduleType constant has a case above, so this branch runs only if a constant
            // is added without one. The row then keeps the raw item label and the layout's default
            // icon.
            default:
                return view;
        }
        // Reached only when a non-empty status was stored; that text is shown unchanged.
        holder.statusText.setText(scheduledTimeText);

        return view;
    }
}
