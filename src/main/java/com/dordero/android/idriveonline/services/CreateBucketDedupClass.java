/*
 * Fetches the dedup device list for the stored account and maps recognised failure replies to
 * fixed strings. Username, password and encpassword come from "IDrivePrefFile", and a non-empty
 * encpassword is first passed to Utility.getDecryptedPvtKey. An "INVALID SERVER ADDRESS" reply
 * triggers a server-address lookup, and any exception yields the ERROR_EXCEPTION string.
 */
package com.dordero.android.idriveonline.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.GetDedupDeviceListClass;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;

public class CreateBucketDedupClass {
    private String TAG="CreateBucketDedupClass";
    public String createBucketDedup(Context mContext, boolean isSignedUP) {
        String deviceListResponse;
        SharedPreferences settings = mContext.getSharedPreferences("IDrivePrefFile", 0);
        String userName = settings.getString("username", "");
        String encPassWord = settings.getString("password", "");
        String pvtKey = settings.getString("encpassword", "");
        if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
            // The returned value is not kept here.
            Utility.getDecryptedPvtKey(mContext.getApplicationContext(), pvtKey);
        }
        try {
            deviceListResponse = new GetDedupDeviceListClass(mContext,true,true).getDeviceList_DedupUsers();
            // The substring test comes first, so a reply containing this text takes this branch
            // even if it would match a later one.
            if (deviceListResponse.contains("INVALID SERVER ADDRESS")) {
                String addressStatus = HttpUtils.getServerAddress(userName, encPassWord, mContext, false);
                // When the lookup returns SUCCESS, the original reply is returned unchanged and
                // the device list is not fetched again.
                if (!addressStatus.equalsIgnoreCase("SUCCESS")) {
                    deviceListResponse = mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
                }
            } else if (deviceListResponse != null && deviceListResponse.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                // The equalsIgnoreCase branches return a fixed form, so "account is under
                // maintenance" comes back as "ACCOUNT IS UNDER MAINTENANCE".
                deviceListResponse = "ACCOUNT IS UNDER MAINTENANCE";
            } else if (deviceListResponse != null && deviceListResponse.equalsIgnoreCase(mContext.getResources().getString(R.string.server_error_connection_msg))) {
                deviceListResponse = mContext.getResources().getString(R.string.server_error_connection_msg);

            } else if (deviceListResponse != null && deviceListResponse.equalsIgnoreCase(mContext.getResources().getString(R.string.cancelled_account))) {
                deviceListResponse = mContext.getResources().getString(R.string.cancelled_account);

            } else if (deviceListResponse != null && deviceListResponse.contains("ACCOUNT IS BLOCKED")) {
                // Replies that merely contain the phrase are cut down to it, so text around
                // "ACCOUNT IS BLOCKED" is dropped.
                deviceListResponse ="ACCOUNT IS BLOCKED";

            } else if (deviceListResponse.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                deviceListResponse = "AUTHENTICATION FAILED";
            } else if (deviceListResponse.contains("Your account is temporarily unavailable")) {
                deviceListResponse = "Your account is temporarily unavailable";
            }
        } catch (Exception e) {
            // Failures from the fetch, the address lookup or resource lookups all map to this one
            // string.
            deviceListResponse = mContext.getResources().getString(R.string.ERROR_EXCEPTION);
        }

      return  deviceListResponse;
    }
}
