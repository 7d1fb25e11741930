package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.util.IDriveApplication;

/**
 * The app's global preferences: the one "IDrivePrefFile" file that the older code opens with
 * getSharedPreferences("IDrivePrefFile", MODE_PRIVATE). Every getter returns that same file, so
 * both generations of the code read and write the same keys. Per-user settings stay in the file
 * named by AppUtils.getPrefsName. The other import names of this class (util., common., utils.,
 * helpers., prefs.) are empty subclasses of it.
 */
public class AppPrefs {

    public static final String PREF_FILE = "IDrivePrefFile";

    private static volatile SharedPreferences preferences;

    protected AppPrefs() {
    }

    /** Opens the preferences file; IDriveApplication calls this first thing in onCreate. */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        preferences = appContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Sets the preferences up when the database is upgraded, which can happen before
     * IDriveApplication.onCreate has called init. The file stays the plain "IDrivePrefFile" that
     * the rest of the code reads.
     */
    public static void initEncryptedPreferences(Context context) {
        init(context);
    }

    public static SharedPreferences getPreferences() {
        SharedPreferences prefs = preferences;
        if (prefs == null) {
            // A component can run before the application's onCreate (e.g. a content provider).
            IDriveApplication app = IDriveApplication.getInstance();
            if (app == null) {
                throw new IllegalStateException("AppPrefs.init(Context) has not been called");
            }
            init(app);
            prefs = preferences;
        }
        return prefs;
    }

    public static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            init(context);
        }
        return getPreferences();
    }

    public static SharedPreferences getPrefs() {
        return getPreferences();
    }

    public static SharedPreferences getPrefs(Context context) {
        return getPreferences(context);
    }

    public static SharedPreferences get() {
        return getPreferences();
    }

    public static SharedPreferences getInstance() {
        return getPreferences();
    }

    /** The same file: its callers read "username" and "upload_token_fetched_date", kept there. */
    public static SharedPreferences getDefaultPrefs() {
        return getPreferences();
    }

    public static SharedPreferences getAppPrefs() {
        return getPreferences();
    }

    public static SharedPreferences getAppPreferences() {
        return getPreferences();
    }

    public static SharedPreferences getSharedPrefs() {
        return getPreferences();
    }
}
