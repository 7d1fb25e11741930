/*
 * Renders one SMS conversation as a scrolling column: a marquee title from the "name" argument,
 * then one bubble per message in the static list MySMSActivity.sharedMessages, left-aligned for
 * type "1" and right-aligned for every other type, each with a time label. A day bar is inserted
 * whenever a message's day text differs from the previous message's. Timestamps are formatted in
 * the zone named by the "timezone" argument, falling back to raw strings when they do not parse.
 * The whole view is built in onCreateView from the arguments set through newInstance.
 */
package com.dordero.android.idriveonline.sms;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordero.android.idriveonline.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.backup.SmsMessage;

import app.util.AppLogger;
import util.AppUtils;

public class SmsThreadDetailFragment extends Fragment implements SmsRestoreFragment.ThreadOpenListener {
    /**
     * These view fields hold only the most recently built views; each loop pass replaces
     * messageView, timeView and dateView.
     */
    TextView messageView;
    TextView dateView;
    private TextView titleView;
    private TextView timeView;

    /**
     * Stores the bundle as the fragment's arguments so onCreateView can read "address", "name",
     * "timezone" and "device_id"; fragment arguments survive re-creation of the fragment.
     */
    public static SmsThreadDetailFragment newInstance(Bundle args) {

        SmsThreadDetailFragment threadDetailFragment = new SmsThreadDetailFragment();
        threadDetailFragment.setArguments(args);
        return threadDetailFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String address = "";
        String threadName = "";
        String device_id = "";
        // Named like the class, this String hides java.util.TimeZone in expressions, which is why
        // the lookups below spell the class out in full; a declaration's type position still
        // resolves to the class.
        String TimeZone = null;
        // prevDaytxt and txtDaytxt remember the service date and body of the last sent bubble,
        // lstRcv and lsttxt those of the last received one, so each side filters its own repeats.
        String prevDaytxt = "";
        String txtDaytxt = "";
        String lsttxt = "";
        String lstRcv = "";
        // Holds the bubble built in the current pass; when a pass skips a repeat it still points
        // at the previous bubble, which already has a parent and so is not added again below.
        RelativeLayout txtLayout = null;

        // Without arguments the title stays empty and the zone id stays null.
        Bundle threadBundle = this.getArguments();

        if (null != threadBundle) {
            address = threadBundle.getString("address");
            threadName = threadBundle.getString("name");
            TimeZone = threadBundle.getString("timezone");
            device_id = threadBundle.getString("device_id", "");
        }


        // Marquee scrolling only runs while the view is selected, hence setSelected(true); the
        // single line lets a long name scroll instead of wrapping.
        titleView = new TextView(requireActivity());
        titleView.setText(threadName);
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleView.setMarqueeRepeatLimit(100);
        titleView.setPadding(5, 5, 5, 5);
        titleView.setSingleLine(true);
        titleView.setSelected(true);

        titleView.setTextSize(22);
        titleView.setTextColor(Color.BLACK);

        // The list is read from a static field of the activity, so it must be filled before this
        // view is built; when it is null only the title is shown.
        ArrayList<SmsMessage> msgs = MySMSActivity.sharedMessages;

        ScrollView scrollView = new ScrollView(requireActivity());
        LinearLayout threadlayout = new LinearLayout(requireActivity());

        String time = null;

        threadlayout.addView(titleView);

        threadlayout.setOrientation(LinearLayout.VERTICAL);
        if (msgs != null) {
            // An exception escaping the loop body is logged once and ends processing, leaving the
            // title and the views added so far on screen.
            try {
                for (int i = 0; i < msgs.size(); i++) {
                    String type = msgs.get(i).getType();
                    String tmstmp = msgs.get(i).getDate();
                    String date = msgs.get(i).getServiceDate();
                    String textTxt = msgs.get(i).getBody();
                    // Keeps the raw date when it does not parse as a number. It then serves as
                    // the day-bar text and key.
                    String timestrp = tmstmp;

                    try {
                        // The message's date is treated as epoch milliseconds.
                        Date messageDate = new Date(Long.parseLong(tmstmp));
                        // An id the platform does not recognise yields GMT. Example: tmstmp "0" in
                        // zone "UTC" formats as "Jan,01 1970".
                        TimeZone timeZone = java.util.TimeZone.getTimeZone(TimeZone);
                        Locale locale = new Locale("en");
                        SimpleDateFormat dateFormat1 = new SimpleDateFormat("MMM,dd yyyy", locale);
                        dateFormat1.setTimeZone(timeZone);
                        String tmstrp = dateFormat1.format(messageDate);
                        timestrp = tmstrp;
                    } catch (Exception e) {
                        AppLogger.appendLog(requireActivity(), "Exception in SMSThreadDetailFragment -> onCreateView() : " + AppUtils.stackTraceToString(e));
                    }
                    // Type "1" is drawn as received; any other value, null included, takes the
                    // sent branch.
                    if ("1".equals(type)) {
                        AppLogger.appendLog(requireActivity(), "Type 1 - received - left of screen");

                        // Skips a received message whose service date and body both match the
                        // previous received one, even if sent messages came between;
                        // TextUtils.equals treats two nulls as equal.
                        if (!TextUtils.equals(lstRcv, date) || !TextUtils.equals(lsttxt, textTxt)) {

                            LinearLayout names = new LinearLayout(requireActivity());
                            names.setOrientation(LinearLayout.VERTICAL);
                            names.setGravity(Gravity.START);
                            names.setPadding(5, 0, 0, 0);

                            txtLayout = new RelativeLayout(requireActivity());
                            txtLayout.setGravity(Gravity.START);

                            /**Start: for storing each sms received date and its value**/
                            timeView = new TextView(requireActivity());
                            String sentTime;
                            try {
                                Date sentDateTimeVal = new Date(Long.parseLong(tmstmp));
                                TimeZone timeZoneVal = java.util.TimeZone.getTimeZone(TimeZone);
                                Locale localeSent = new Locale("en");
                                // Worked example: epoch 0 in UTC formats as
                                // "Jan:01:1970-00:00:00"; the pattern's only hyphen sits before
                                // the clock, so index 1 is "00:00:00".
                                SimpleDateFormat dateFormatSent = new SimpleDateFormat("MMM:dd:yyyy-HH:mm:ss", localeSent);
                                dateFormatSent.setTimeZone(timeZoneVal);
                                String dateTimeSent = dateFormatSent.format(sentDateTimeVal);
                                sentTime = dateTimeSent.split("-")[1];
                            } catch (Exception e){
                                AppLogger.appendLog(requireActivity(), "Exception in SMSThreadDetailFragment -> onCreateView() 1 : " + AppUtils.stackTraceToString(e));
                                try {
                                    // Fallback for a non-numeric date: takes the token after the
                                    // first space. With no space, index 1 throws and the raw date is
                                    // used instead.
                                    sentTime = tmstmp.split(" ")[1];
                                } catch (Exception e2){
                                    sentTime = tmstmp;
                                    AppLogger.appendLog(requireActivity(), "Exception in SMSThreadDetailFragment -> onCreateView() 2 : " + AppUtils.stackTraceToString(e));
                                }
                            }

                            // A service date, when present, takes priority: the text after its
                            // first space, or the whole value when there is no space.
                            if (date != null) {
                                timeView.setText(date.substring(date.indexOf(' ') + 1));
                            } else {
                                timeView.setText(sentTime);
                            }


                            messageView = new TextView(requireActivity());

                            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


                            messageView.setLayoutParams(layoutParams);
                            messageView.setText(textTxt);
                            messageView.setTextColor(Color.BLACK);
                            messageView.setGravity(Gravity.START);
                            messageView.setTextSize(20);
                            messageView.setBackgroundResource(R.drawable.leftpatch);


                            // The message needs an id so the time label can be placed BELOW it,
                            // putting the time under the text for received messages.
                            messageView.setId(View.generateViewId());
                            RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            timeParams.addRule(RelativeLayout.BELOW, messageView.getId());
                            txtLayout.addView(messageView);
                            txtLayout.addView(timeView, timeParams);

                            lstRcv = date;
                            lsttxt = textTxt;
                        }

                    } else {
                        AppLogger.appendLog(requireActivity(), "Type 2 - sent - right of screen");

                        // Same repeat filter as for received messages, but compared only against
                        // the last sent message's service date and body.
                        if (!TextUtils.equals(prevDaytxt, date) || !TextUtils.equals(txtDaytxt, textTxt)) {
                            LinearLayout serviceDateTxt = new LinearLayout(requireActivity());
                            serviceDateTxt.setOrientation(LinearLayout.VERTICAL);
                            serviceDateTxt.setGravity(Gravity.END);
                            serviceDateTxt.setPadding(0, 0, 5, 0);

                            txtLayout = new RelativeLayout(requireActivity());
                            txtLayout.setGravity(Gravity.END);

                            /**Start: for storing each sms sent date and its value**/

                            timeView = new TextView(requireActivity());
                            String sentTime;
                            try {
                                Date sentDateTimeVal = new Date(Long.parseLong(tmstmp));
                                TimeZone timeZoneVal = java.util.TimeZone.getTimeZone(TimeZone);
                                Locale localeSent = new Locale("en");
                                SimpleDateFormat dateFormatSent = new SimpleDateFormat("MMM:dd:yyyy-HH:mm:ss", localeSent);
                                dateFormatSent.setTimeZone(timeZoneVal);
                                String dateTimeSent = dateFormatSent.format(sentDateTimeVal);
                                sentTime = dateTimeSent.split("-")[1];
                            }catch (Exception e){
                                AppLogger.appendLog(requireActivity(), "Exception in SMSThreadDetailFragment -> onCreateView() 3 : " + AppUtils.stackTraceToString(e));
                                try {
                                    // For a non-numeric date this fallback splits on hyphens
                                    // instead of spaces, taking the piece after the first hyphen
                                    // up to any next one; with no hyphen the raw date is used.
                                    sentTime = tmstmp.split("-")[1];
                                } catch (Exception e2){
                                    sentTime = tmstmp;
                                    AppLogger.appendLog(requireActivity(), "Exception in SMSThreadDetailFragment -> onCreateView() 4 : " + AppUtils.stackTraceToString(e));
                                }
                            }
                            if (date != null) {
                                // Same rule as for received messages: the text after the first
                                // space of the service date, or all of it when indexOf returns -1.
                                timeView.setText(date.substring(date.indexOf(' ') + 1));
                            } else {
                                timeView.setText(sentTime);
                            }

                            messageView = new TextView(requireActivity());
                            final ViewGroup.LayoutParams layoutpParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            messageView.setLayoutParams(layoutpParam);
                            messageView.setText(textTxt);
                            messageView.setTextColor(Color.BLACK);
                            messageView.setGravity(Gravity.END);
                            messageView.setTextSize(20);
                            messageView.setBackgroundResource(R.drawable.rightpatch1);


                            // Here the order is reversed: the time label gets the id and the
                            // message sits BELOW it, so sent messages show the time above the
                            // text.
                            timeView.setId(View.generateViewId());
                            RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            msgParams.addRule(RelativeLayout.BELOW, timeView.getId());
                            txtLayout.addView(timeView);
                            txtLayout.addView(messageView, msgParams);

                            prevDaytxt = date;
                            txtDaytxt = textTxt;

                        }
                    }

                    //Show date for each SMS on top of them
                    if (date != null) {
                        // The day key is the service date up to its first space; a bar is added
                        // only when it differs from the previous message's key, so consecutive
                        // messages on one day share one bar. This runs even for messages skipped
                        // as repeats.
                        if (!(date.split(" ")[0]).equals(time)) {
                            dateView = new TextView(requireActivity());
                            dateView.setText(date.split(" ")[0]);
                            dateView.setTextColor(Color.BLACK);
                            dateView.setBackgroundResource(R.drawable.bardate);
                            threadlayout.addView(dateView);
                        }
                        time = date.split(" ")[0];
                    } else {
                        // Without a service date the formatted day from above is the key, or the
                        // raw date when it did not parse.
                        if (!timestrp.equals(time)) {
                            dateView = new TextView(requireActivity());
                            dateView.setText(timestrp);
                            dateView.setTextColor(Color.BLACK);
                            dateView.setBackgroundResource(R.drawable.bardate);
                            threadlayout.addView(dateView);
                            time = timestrp;
                        }
                    }

                    // The parent check stops the reused bubble of a skipped repeat from being
                    // added a second time, which would throw because a view can have only one
                    // parent.
                    if (txtLayout.getParent() == null) {
                        threadlayout.addView(txtLayout);
                    }
                }
            } catch (Exception e) {
                AppLogger.appendLog(requireActivity(), "Exception in SMSThreadDetailFragment -> onCreateView() 5 : " + AppUtils.stackTraceToString(e));
            }
        }
        // The column goes into the ScrollView as its single child, so a long thread scrolls as one
        // unit.
        threadlayout.setBackgroundColor(Color.WHITE);
        scrollView.addView(threadlayout);
        return scrollView;


    }

    @Override
    public void onThreadSelected(ArrayList<SmsMessage> messageList, String threadId) {
    }

}
