/*
 * Builds a conversation screen entirely in code from the static `MySMSActivity.sharedMessages`,
 * under a title showing the names passed in the intent. Each message adds a day header when its
 * formatted day differs from the previous message's, then a bubble with its body and time. Type
 * "1" bubbles sit at the start; all other types sit at the end. A message whose date and body
 * equal the previous bubble on the same side gets no new bubble. Everything is placed in a
 * `ScrollView` that becomes the content view at the end of `onCreate`.
 */
package com.dordero.android.idriveonline.sms;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.backup.SmsMessage;
import util.AppUtils;

public class SMSThreadActivity extends IDriveActivity {

	
	TextView titleView;
	TextView dateView;
	TextView bodyView;
	TextView timeView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, getClass().getName());
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.smsdisplay, null);

		try {

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.SMS_lISTITEM_CAPS);
				actionBar.setHomeAsUpIndicator(R.drawable.idrive_icon_white);
		    	actionBar.setDisplayHomeAsUpEnabled(true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
		
		String name = "";
		String address = "";
		String timezone = "";
		Intent intent = getIntent();
		if(intent!=null){
			address = intent.getStringExtra("address");
			name = intent.getStringExtra("name");
			timezone = intent.getStringExtra("timezone");

		}

		titleView= new TextView(this);
		titleView.setText(name);
		titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A single-line, selected `TextView` with marquee ellipsizing scrolls long name lists;
		// `setSelected(true)` is what starts the marquee.
		titleView.setMarqueeRepeatLimit(100);
		titleView.setSingleLine(true);
		titleView.setSelected(true);

		titleView.setTextSize(22);
		titleView.setTextColor(Color.BLACK);
		titleView.setPadding(5, 5, 5, 5);

		// Null, so the first message always gets a date header.
		String prevDate = null;
	
		// The two sides keep separate last-seen date and body, so a duplicate is only detected
		// against the previous bubble on the same side.
		String prevLeft = "";
		String prevLeftbody = "";

		String prevRight = "";
		String prevRightbody = "";

		// Set by `MySMSActivity.onThreadSelected`; when null, only the title is shown.
		ArrayList<SmsMessage> messageList=(ArrayList<SmsMessage>) MySMSActivity.sharedMessages;

		ScrollView mainScrollView = new ScrollView(this);

		mainScrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LinearLayout mainlayout = new LinearLayout(this);
		mainlayout.addView(titleView);
		mainlayout.setOrientation(LinearLayout.VERTICAL);
		mainlayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout layout1;
		// Holds the most recently built bubble row and is reused across loop passes, so a skipped
		// duplicate leaves the previous row here.
		RelativeLayout layout = null;
		

		if (messageList != null) {

			for (int i = 0; i < messageList.size();i++) {
				String type = messageList.get(i).getType();
				// serviceDate holds the message's date and is parsed as epoch milliseconds for
				// headers and times. sms_date is used only to detect repeated messages.
				String serviceDate = messageList.get(i).getDate();
				String sms_date = messageList.get(i).getServiceDate();
				String body = messageList.get(i).getBody();
				String messageDate = serviceDate;
				
				// The day header uses "MMM,dd yyyy" with English month names in the device's time
				// zone. A value that is not a number, such as "abc", throws, and the header shows
				// "abc" as is.
				try {
					Date netDate = (new Date(Long.parseLong(serviceDate)));
					String timeZoneDefault = TimeZone.getDefault().getID();
					Locale loc = new Locale("en");

					SimpleDateFormat sdf = new SimpleDateFormat("MMM,dd yyyy",
							loc);
					sdf.setTimeZone(TimeZone.getTimeZone(timeZoneDefault));
					messageDate = sdf.format(netDate);

				} catch (Exception e) {
					// not a timestamp: keep the raw value
				}

				if ("1".equals(type)) {
					if (!prevLeft.equals(sms_date)
							|| !prevLeftbody.equals(body)) {

						layout1 = new LinearLayout(this);
						layout1.setOrientation(LinearLayout.VERTICAL);
						layout1.setGravity(Gravity.START);
						layout1.setPadding(5, 0, 0, 0);
						layout1.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

						layout = new RelativeLayout(this);
						layout.setGravity(Gravity.START);

						timeView = new TextView(this);
						// "MMM:dd:yyyy-HH:mm" split on "-" yields the day part and "HH:mm", and
						// index 1 is the time. For a non-numeric value the fallback takes the text
						// after the first space, so "x 10:15" shows "10:15". With no space,
						// indexing throws and the whole raw value is shown.
						String[] dateTimeParts;
						try {
							Date netDate = (new Date(Long.parseLong(serviceDate)));
							String timeZoneDefault = TimeZone.getDefault().getID();
							Locale loc = new Locale("en");

							SimpleDateFormat sdf = new SimpleDateFormat(
									"MMM:dd:yyyy-HH:mm", loc);
							sdf.setTimeZone(TimeZone.getTimeZone(timeZoneDefault));
							dateTimeParts = sdf.format(netDate).split("-");

						} catch (Exception e) {
							try {
								dateTimeParts = new String[2];
								dateTimeParts[1] = serviceDate.split(" ")[1];
							} catch (Exception e2) {
								dateTimeParts = new String[2];
								dateTimeParts[1] = serviceDate;
							}
						}

						timeView.setText(dateTimeParts[1]);

						bodyView = new TextView(this);
						LayoutParams layoutParams1 = new LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						bodyView.setLayoutParams(layoutParams1);
						bodyView.setText(body);
						bodyView.setTextColor(Color.BLACK);
						bodyView.setGravity(Gravity.START);
						bodyView.setTextSize(20);
						bodyView.setBackgroundResource(R.drawable.leftpatch);

						// The time is placed under the body for incoming bubbles; outgoing ones
						// below reverse this and put the body under the time.
						placeBelow(timeView, bodyView);
						layout.addView(bodyView);
						layout.addView(timeView);

						prevLeft = sms_date;
						prevLeftbody = body;
					}
				} else {
					if (!prevRight.equals(sms_date)
							|| !prevRightbody.equals(body)) {
						layout1 = new LinearLayout(this);
						layout1.setOrientation(LinearLayout.VERTICAL);
						layout1.setGravity(Gravity.END);
						layout1.setPadding(0, 0, 5, 0);
						layout1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

						layout = new RelativeLayout(this);
						layout.setGravity(Gravity.END);

						timeView = new TextView(this);
						String[] dateTimeParts;
						try {
							Date netDate = (new Date(Long.parseLong(serviceDate)));
							Locale loc = new Locale("en");

							SimpleDateFormat sdf = new SimpleDateFormat("MMM:dd:yyyy-HH:mm", loc);
							sdf.setTimeZone(TimeZone.getDefault());
							dateTimeParts = sdf.format(netDate).split("-");

						} catch (Exception e) {
							try {
								dateTimeParts = new String[2];
								dateTimeParts[1] = serviceDate.split(" ")[1];
							} catch (Exception e2) {
								dateTimeParts = new String[2];
								dateTimeParts[1] = serviceDate;
							}
						}

						timeView.setText(dateTimeParts[1]);

						bodyView = new TextView(this);
						bodyView.setText(body);
						bodyView.setTextColor(Color.BLACK);
						bodyView.setGravity(Gravity.END);
						bodyView.setTextSize(20);
						bodyView.setBackgroundResource(R.drawable.rightpatch1);

						placeBelow(bodyView, timeView);
						layout.addView(timeView);
						layout.addView(bodyView);

						prevRight = sms_date;
						prevRightbody = body;
					}
				}
				// `prevDate` is updated for every message, skipped duplicates included, so headers
				// follow the day of each message in order.
				if (!messageDate.equals(prevDate)) {

					// date header
					dateView = new TextView(this);
					dateView.setText(messageDate);
					dateView.setTextColor(Color.BLACK);
					dateView.setBackgroundResource(R.drawable.bardate);
					mainlayout.addView(dateView);

				}

				// a repeated message leaves the previous, already attached layout here
				try {
					// Re-adding a view that already has a parent throws `IllegalStateException`,
					// which the empty catch swallows, so a duplicate adds nothing.
					mainlayout.addView(layout);
				} catch (Exception e) {
					
				}
				
				prevDate = messageDate;
			}
		}
		mainlayout.setBackgroundColor(Color.WHITE);
		mainScrollView.setBackgroundColor(Color.WHITE);
		mainScrollView.addView(mainlayout);
		setContentView(mainScrollView);
	}


	/**
	 * Code-created views have no id, so the anchor gets a generated one before the `BELOW` rule
	 * can refer to it. The new params replace any earlier layout params on the view placed below.
	 */
	private void placeBelow(TextView below, TextView anchor) {
		anchor.setId(View.generateViewId());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, anchor.getId());
		below.setLayoutParams(params);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
