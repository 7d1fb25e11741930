package app.util;

import com.dordero.android.idriveonline.util.Constants;

/**
 * List modes under the names the share list uses.
 */
public class AppConstants {

	/** Plain browsing, no check boxes. */
	public static final int BROWSE_MODE = Constants.NON_EDIT_MODE;
}
