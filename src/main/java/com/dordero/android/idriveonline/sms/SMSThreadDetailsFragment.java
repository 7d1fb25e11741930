/*
 * Builds a chat-style view of the messages in MySMSActivity.sList entirely in code, under a header
 * showing the contact name from the arguments. For each message it adds a date bar when the day
 * differs from the previous bar, then a row with the body and a time. Type "1" rows sit at the
 * start side and all others at the end side. A message is skipped when its time and body equal the
 * previous message in the same direction. Dates stored as milliseconds are formatted in the time
 * zone passed in the arguments, and everything is wrapped in a ScrollView.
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
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SMSThreadDetailsFragment extends Fragment implements SMSListFragment.SMSThreadClickListener  {
	 /**
	  * These fields hold the most recently built views and are reassigned for every message.
	  */
	 SMSInfo info;
	 TextView date;
	 TextView sms;
	 private TextView header, time;
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Arguments come from newInstance: "name" fills the header and "timezone" is used for
		// every date conversion; without a bundle the header is empty.
		Bundle bundle = getArguments();
        String address = null;
        String contactName = "";
        String timezone = null;
        String device_id = "";
        if(bundle != null){
        	address = bundle.getString("address");
        	contactName = bundle.getString("name");
        	timezone = bundle.getString("timezone");
        	device_id = bundle.getString("device_id", "");
        }
        header = new TextView(getActivity());
        header.setText(contactName);
        header.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        header.setMarqueeRepeatLimit(100);
        header.setPadding(5, 5, 5, 5);
        header.setSingleLine(true);
        header.setSelected(true);
        header.setTextSize(22);
        header.setTextColor(Color.BLACK);
        SimpleDateFormat sdf;
        // Reads the static list shared with MySMSActivity; when it is null only the header is
        // shown.
        ArrayList<SMSInfo> sList = MySMSActivity.sList;
        
		String lastSentBody=""; // stores body of the last sent message to compare if same
		String lastDisplayDate = null; // stores date : display date above message layout
		String lastSentTime = ""; // stores time of the last sent message to compare if same
		String lastReceivedTime = ""; // stores time of the last received message to compare if same
		String lastReceivedBody = ""; // stores body of the last received message to compare if same
    	ScrollView sv = new ScrollView(getActivity());	
    	RelativeLayout rel = null; // row holding the current message and its time
    	LinearLayout superLL=new LinearLayout(getActivity()); // holds list of loaded linear layouts
		superLL.addView(header);
		superLL.setOrientation(LinearLayout.VERTICAL);
    	if(sList != null) {
    	for (int i = 0; i < sList.size(); i++) {
    		// any failure while building a message skips that message
    		try{
            String type = sList.get(i).getType();
            String date = sList.get(i).getDate();
            String sDate = sList.get(i).getsDate();
            String body = sList.get(i).getBody();
            String displayDate;
            
            // Epoch milliseconds are formatted as "MMM,dd yyyy" in English. An unknown zone id
            // falls back to GMT, and any exception, such as a non-numeric date or a null zone,
            // shows the raw date string instead.
            try{
          // convert miliseconds obtained from backup to date and then to the format we require
           	Date dt1 = new Date(Long.parseLong(date));
           	TimeZone tz = TimeZone.getTimeZone(timezone);
    		Locale lo = new Locale("en");
    		sdf = new SimpleDateFormat("MMM,dd yyyy", lo);
    		sdf.setTimeZone(tz);
    		displayDate = sdf.format(dt1);
    		
        }catch (Exception ex) { // handle the exception
        	AppLogger.log(getActivity(), "Exception in SMSThreadDetailFragment -> onCreateView() : " + Utility.getStackTrace(ex));
        	displayDate = date;
       }
            
            // Only type "1" counts as received; every other type, including null, is laid out as
            // sent.
            if("1".equals(type)) {
           	 	AppLogger.log(getActivity(), "Type 1 - received - left of screen");
    			// Only the previous received message is compared, and a null sDate never equals
    			// the stored time, so such messages are never skipped.
    			if(lastReceivedTime.equals(sDate) && lastReceivedBody.equals(body)) { // dont add message as same message with same date & time is added already
    				continue;
    			}
    			else { // add the message both date and time are different from the previous messages
    				LinearLayout ll= new LinearLayout(getActivity());
    				ll.setOrientation(LinearLayout.VERTICAL);
    				ll.setGravity(Gravity.START);
    				ll.setPadding(5, 0, 0, 0);
    				rel=new RelativeLayout(getActivity());
    				rel.setGravity(Gravity.START);
    				
    				time=new TextView(getActivity());

    				String[] desired = new String[2];
                    
                    try{
                   	 // Formats as "MMM:dd:yyyy-HH:mm:ss" and splits on "-", so desired[1] is the
                   	 // HH:mm:ss part.
                   	 Date dt1 = new Date(Long.parseLong(date));
                   	 TimeZone tz = TimeZone.getTimeZone(timezone);
                		Locale lo = new Locale("en");
                	 String sqlDate = "MMM:dd:yyyy-HH:mm:ss";
                		SimpleDateFormat sdf1 = new SimpleDateFormat(sqlDate, lo);
                		sdf1.setTimeZone(tz);
                		date = sdf1.format(dt1);
                    
                    String[] desired2 = {};
                    desired2 = date.split("-");
                   	desired=desired2;
                    }catch(Exception ex) { // handle the exception
                    	AppLogger.log(getActivity(), "Exception in SMSThreadDetailFragment -> onCreateView() 1 : " + Utility.getStackTrace(ex));
                    	try {
                    		// Fallback takes the second space-separated token of the raw date, or
                    		// the whole string when there is none.
                    		desired[1] = date.split(" ")[1];
                    	}catch (Exception ex1) {
                    		desired[1] = date;
							AppLogger.log(getActivity(), "Exception in SMSThreadDetailFragment -> onCreateView() 2 : " + Utility.getStackTrace(ex));
						}
                    } // catch

    				// Shows the text after the first space of sDate, e.g. "X Y" gives "Y"; with no
    				// space, indexOf returns -1 and the whole string is shown.
    				if(sDate != null) {
    	                time.setText(sDate.substring(sDate.indexOf(' ') + 1));
    				}else {
    				time.setText(desired[1]);
    				}
				
             	sms=new TextView(getActivity());
             	sms.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
             	sms.setText(body);
             	sms.setTextColor(Color.BLACK);
             	sms.setGravity(Gravity.START);
             	sms.setTextSize(20); 
             	sms.setBackgroundResource(R.drawable.leftpatch);
             	
             	// Received rows add the body before the time, while sent rows add the time first.
             	rel.addView(sms);
             	rel.addView(time);
             	lastReceivedTime = sDate;
             	lastReceivedBody = body;
    			}
             	}
             
            else {
            	AppLogger.log(getActivity(), "Type 2 - sent - right of screen");

     			// Sent messages keep their own last time and body, so a sent message never
     			// suppresses a received one.
     			if(lastSentTime.equals(sDate) && lastSentBody.equals(body)) { // dont add message as same message with same date & time is added already
     				continue;
     			}
     			else { // add the message both date and time are different from the previous messages
				rel=new RelativeLayout(getActivity());
				rel.setGravity(Gravity.END);
				
				time=new TextView(getActivity());

								String[] desired1 = new String[2];
								try {
									Date dt1 = new Date(Long.parseLong(date));
									TimeZone tz = TimeZone
											.getTimeZone(timezone);
									Locale lo = new Locale("en");
									String sqlDate = "MMM:dd:yyyy-HH:mm:ss";
									SimpleDateFormat sdf1 = new SimpleDateFormat(
											sqlDate, lo);
									sdf1.setTimeZone(tz);
									date = sdf1.format(dt1);
									String[] desired2 = {};
									desired2 = date.split("-");
									desired1 = desired2;
								} catch (Exception ex) { // handle the exception
									AppLogger.log(
											getActivity(),
											"Exception in SMSThreadDetailFragment -> onCreateView() 3 : "
													+ Utility.getStackTrace(ex));
									try {
										// This fallback splits the raw date on "-" and takes the
										// second token, or the whole string when that fails.
										desired1[1] = date.split("-")[1];
									} catch (Exception exc) {
										desired1[1] = date;
										AppLogger
												.log(getActivity(),
														"Exception in SMSThreadDetailFragment -> onCreateView() 4 : "
																+ Utility.getStackTrace(ex));
									}
								}
    			if(sDate != null) {
	                time.setText(sDate.substring(sDate.indexOf(' ') + 1));
    			}else {
				time.setText(desired1[1]);
    			}
			
             	LinearLayout v1=new LinearLayout(getActivity());
             	v1.setOrientation(LinearLayout.VERTICAL);
             	v1.setGravity(Gravity.END);
             	v1.setPadding(0, 0, 5, 0);
             	
             	sms=new TextView(getActivity());
             	sms.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
             	sms.setText(body);
             	sms.setTextColor(Color.BLACK);
             	sms.setGravity(Gravity.END);
             	sms.setTextSize(20);
            	sms.setBackgroundResource(R.drawable.rightpatch1);
             	
             	rel.addView(time);
             	rel.addView(sms);
             	lastSentTime = sDate;
             	lastSentBody = body;
            }
            }  
	            	// With sDate the bar text is its part before the first space; without it,
	            	// displayDate is used. lastDisplayDate starts null, so the first shown message
	            	// always gets a bar.
	            	if(sDate != null) {
	            		if(!sDate.split(" ")[0].equals(lastDisplayDate)){
	            			this.date = new TextView(getActivity());	
	            			this.date.setText(sDate.split(" ")[0]);
	            			this.date.setTextColor(Color.BLACK);
	            			this.date.setBackgroundResource(R.drawable.bardate);
	            			superLL.addView(this.date);
	            		}
	            	lastDisplayDate = sDate.split(" ")[0];//setting date at the end of each loop
	            	}else{
	            	if(!displayDate.equals(lastDisplayDate)){// display date only if not same as in previous iteration
	            		// create view with appropriate   date    and add to loaded layout
	        			this.date = new TextView(getActivity());
	        			this.date.setText(displayDate);
	        			this.date.setTextColor(Color.BLACK);
	        			this.date.setBackgroundResource(R.drawable.bardate);
	        			superLL.addView(this.date);
	        		}
	            	lastDisplayDate = displayDate;//setting date at the end of each loop
            		}
	            // The row follows its bar; a skipped duplicate adds neither and leaves
	            // lastDisplayDate unchanged.
	            superLL.addView(rel);
	            
            	}catch(Exception ex) {
                	// Any other failure while building a message is logged and that message is
                	// dropped.
                	AppLogger.log(getActivity(), "Exception in SMSThreadDetailFragment -> onCreateView() 5 : " + Utility.getStackTrace(ex));
                	continue;
                }
        }// for close
    	}
    	
    	superLL.setBackgroundColor(Color.WHITE);
    	sv.addView(superLL);
    	return sv;
    }
    
	/**
	 * The bundle given here is what onCreateView reads through getArguments.
	 */
	public static SMSThreadDetailsFragment newInstance(Bundle args) {
		SMSThreadDetailsFragment smstFragment = new SMSThreadDetailsFragment();
        smstFragment.setArguments(args);
        return smstFragment;
    }
	
	/**
	 * The thread-click callback does nothing in this fragment.
	 */
	@Override
	public void onSMSThreadClick(ArrayList<SMSInfo> position, String cName) {
		
	}
}
