package com.dordero.android.idriveonline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Telephony;
import android.widget.Toast;

public class ComposeSmsActivity extends IDriveActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when no default SMS app is set; the check below then skips the change request.
        String newAppDeafultSMS = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
        // previously stored default SMS app, falling back to the current default
        SharedPreferences sharedPref = this.getSharedPreferences("IDrivePrefFileNeverdelete", Context.MODE_PRIVATE);
        String oldAppDefaultSMS = sharedPref.getString("defaultmessagingapp", newAppDeafultSMS);

        String ourPackage = this.getApplicationContext().getPackageName();

        // hand the SMS role back to the stored app if this app is the current default
        if (newAppDeafultSMS != null && newAppDeafultSMS.equals(ourPackage)) {
            Intent smsDefaultIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            smsDefaultIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, oldAppDefaultSMS);
            startActivityForResult(smsDefaultIntent, 201);
        }

        // Shown whether or not the change was requested, and before the user answers the system
        // prompt.
        Toast.makeText(this.getApplicationContext(), R.string.MESG_REVERT_TO_DEFAULT_MEES_APP, Toast.LENGTH_SHORT).show();

    }
}
