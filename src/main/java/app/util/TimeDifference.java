package app.util;

import android.content.Context;

/**
 * How long the app may stay in the background before the passcode is asked again, as the passcode
 * settings store it (milliseconds; MILLISECOND means at once).
 */
public final class TimeDifference {

	public static final Long MILLISECOND = 1L;
	public static final Long ONE_MINUTE = 60L * 1000L;
	public static final Long TWO_MINUTES = 2L * 60L * 1000L;
	public static final Long FIVE_MINUTES = 5L * 60L * 1000L;
	public static final Long FIFTEEN_MINUTES = 15L * 60L * 1000L;
	public static final Long ONE_HOUR = 60L * 60L * 1000L;

	private static final String KEY = "passcodeTimeDifference";

	private TimeDifference() {
	}

	/** The stored delay, 0 when none was chosen yet. */
	public static long getTimeDifference(Context context) {
		return AppPrefs.getPrefs(context).getLong(KEY, 0L);
	}

	public static void setTimeDifference(Long difference, Context context) {
		AppPrefs.getPrefs(context).edit().putLong(KEY, difference).apply();
	}
}
