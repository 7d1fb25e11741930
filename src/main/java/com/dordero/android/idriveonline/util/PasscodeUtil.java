/*
 * Saves two values in the IDrivePrefFile shared preferences: when the app was left, and how long
 * the passcode may be skipped. It then uses them to decide whether the passcode screen is due.
 * showShowPasscodeAccordingToTimer reads both values and compares the wall-clock time since exit
 * against the interval. A missing interval or exit time reads back as 0, and either one leads to
 * showing the passcode.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PasscodeUtil {

	/**
	 * One millisecond, so "immediately" is stored as a nonzero value and is not mistaken for the
	 * unset default of 0.
	 */
	public static Long IMMEDIATELY = 1L;
	public static Long ONE_MINUTE = generateDurationValue(1);
    public static Long TWO_MINUTE = generateDurationValue(2);
    public static Long FIVE_MINUTE = generateDurationValue(5);
    public static Long FIFTEEN_MINUTE = generateDurationValue(15);
    public static Long ONE_HOUR = generateDurationValue(60); 
    
    /**
     * Converts minutes to milliseconds; for example, 15 gives 15 * 1000 * 60 = 900000.
     */
    private static Long generateDurationValue(int value) {
        return Long.valueOf(value * 1000L * 60L);
    }
	
	public static void setExitTime(long timeWhenExiting, Context con) {
		SharedPreferences sharedPref = con.getSharedPreferences("IDrivePrefFile", 0);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("noteTimeWhenExiting", timeWhenExiting);
		// commit writes synchronously, so a check made right after sees the new value.
		editor.commit();
	}
	
	public static Long getExitTime(Context con) {
		SharedPreferences sharedPref = con.getSharedPreferences("IDrivePrefFile", 0);
		return sharedPref.getLong("noteTimeWhenExiting", 0L);
	}
	
	public static void setPasscodeTimeInterval(long timeInterval, Context con) {
		SharedPreferences sharedPref = con.getSharedPreferences("IDrivePrefFile", 0);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong("timeDifference", timeInterval);
		editor.commit();
	}
	
	public static Long getPasscodeTimeInterval(Context con) {
		SharedPreferences sharedPref = con.getSharedPreferences("IDrivePrefFile", 0);
		return sharedPref.getLong("timeDifference", 0L);
	}
	
	public static boolean showShowPasscodeAccordingToTimer(Context con) {
		boolean showPasscode = false;
		Long passcodeTimeInterval = getPasscodeTimeInterval(con);
		
		//*** Check whether the user has set the passcode time interval or not ***//
		//**** If not set, set it to immediately; otherwise get the time interval ***///
		if(passcodeTimeInterval == 0L) {
			// Saves the default so later calls take the timed branch.
			setPasscodeTimeInterval(IMMEDIATELY, con);
			showPasscode = true;
		} else { //**** Got  the passcode time interval ***//
			
			Long exitTime = getExitTime(con);
			Long currentTime = getCurrentTime();

			//***  If exitTime is nonzero, show the passcode screen only once the interval has elapsed ***//
			if(exitTime != 0L) {
				// Example: exit at 1000000 and now 1090000 gives 90000, which exceeds ONE_MINUTE
				// (60000), so the passcode shows.
				long timeDifference = currentTime - exitTime;
				
				// A zero or negative difference, such as after the clock is set back, also shows
				// the passcode.
				if(timeDifference > 0) {
					if(timeDifference > passcodeTimeInterval) 
						showPasscode = true;
					 else
						showPasscode = false;
				} else
					showPasscode = true;//** Ideally this case should not occur **//
			} else
				showPasscode = true;
		}
		
		return showPasscode;
	}
	
	private static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Removing the key makes getExitTime return 0, so the next check always shows the passcode.
	 */
	public static void removeExitTime(long timeWhenExiting, Context con) {
		SharedPreferences sharedPref = con.getSharedPreferences("IDrivePrefFile", 0);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("noteTimeWhenExiting");
		editor.commit();
	}
}
