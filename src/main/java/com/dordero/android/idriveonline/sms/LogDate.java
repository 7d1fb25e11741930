/*
 * Returns the current date and time formatted by the default locale's default date-time style.
 */
package com.dordero.android.idriveonline.sms;

import java.text.DateFormat;
import java.util.Calendar;

public class LogDate {
	
	
	public static String getDate(){
		Calendar c = Calendar.getInstance();
        DateFormat df = DateFormat.getDateTimeInstance();
        return df.format(c.getTime());
	}
}
