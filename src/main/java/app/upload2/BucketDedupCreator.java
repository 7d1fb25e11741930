/*
 * Fetches the dedup device list for the stored account and turns the result into a status string
 * for the caller. If an encrypted password is stored, it is passed to AppUtils.encryptPassword
 * before the request. The answer "INVALID SERVER ADDRESS" triggers one server-address refresh and
 * one second fetch. Several known account states come back as fixed strings, and any other
 * response is returned unchanged. Exceptions are logged and give the ERROR_EXCEPTION resource
 * string.
 */
package app.upload2;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.DedupDeviceList;
import app.util.HttpUtils;

public class BucketDedupCreator {

    private String tag = "CreateBucketDedupClass";

    public String createBucketDedup2(Context ctx, boolean isFromThisClient) {
        // Stays empty unless an exception occurs.
        String errorString = "";

        SharedPreferences preferences = AppPrefs.getPreferences();
        String userName = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        String encPassword = preferences.getString("encpassword", "");

        // A missing key reads as "", so this step is skipped when nothing is stored.
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            AppUtils.encryptPassword(ctx.getApplicationContext(), encPassword);
        }

        try {
            DedupDeviceList devListReq = new DedupDeviceList(ctx, true, true);
            // A null response would throw at contains below and lead to the ERROR_EXCEPTION
            // result.
            String response = devListReq.getDeviceList();

            // When the server-address refresh reports SUCCESS, the device list is fetched again
            // and that response is returned.
            if (response.contains("INVALID SERVER ADDRESS")) {
                /* device list API fails with INVALID SERVER ADDRESS then we have to send Get Server Request API. */
                String serverAddress = HttpUtils.getServerAddress2(userName, password, ctx, false);
                // Only one retry is made; any refresh result other than SUCCESS, in any letter
                // case, gives ERROR_NO_RESPONSE.
                if (serverAddress.equalsIgnoreCase("SUCCESS")) {
                    return new DedupDeviceList(ctx, true, true).getDeviceList();
                } else {
                    return ctx.getResources().getString(R.string.ERROR_NO_RESPONSE);
                }

            } else if (response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                return "ACCOUNT IS UNDER MAINTENANCE";
            } else if (response.equalsIgnoreCase(ctx.getResources().getString(R.string.server_error_connection_msg))) {
                return ctx.getResources().getString(R.string.server_error_connection_msg);
            } else if (response.equalsIgnoreCase(ctx.getResources().getString(R.string.cancelled_account))) {
                return ctx.getResources().getString(R.string.cancelled_account);

            } else if (response.contains("ACCOUNT IS BLOCKED")) {
                // Contains-matches return the fixed phrase only, so "ACCOUNT IS BLOCKED by admin"
                // becomes "ACCOUNT IS BLOCKED".
                return "ACCOUNT IS BLOCKED";
            } else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                return "AUTHENTICATION FAILED";
            } else if (response.contains("Your account is temporarily unavailable")) {
                return "Your account is temporarily unavailable";
            }

            // Unmatched responses, such as a normal device list, pass through as they are.
            return response;

        } catch (Exception e) {
            errorString = ctx.getResources().getString(R.string.ERROR_EXCEPTION);

            AppLogger.appendLog(ctx, "Exception in "+tag+" createBucketDedup() --->> "+AppUtils.stackTraceToString(e));

        }

        return errorString;
    }
}
