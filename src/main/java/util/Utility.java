package util;

import android.content.Context;

/**
 * The name some rewritten files import for the app's helpers: the same static members as
 * app.util.AppUtils, plus the spellings only these callers use.
 */
public class Utility extends app.util.AppUtils {

    /** Records a failed server call (api, message, isError "true"/"false") like reportError. */
    public static void sendErrorReport(Context context, String api, String message, String isError) {
        reportError(context, api, message, isError);
    }
}
