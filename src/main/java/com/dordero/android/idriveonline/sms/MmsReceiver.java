/*
 * Shows a long toast with a fixed string resource for every broadcast it receives, and does
 * nothing else.
 */
package com.dordero.android.idriveonline.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;

public class MmsReceiver extends BroadcastReceiver {

	public MmsReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int duration = Toast.LENGTH_LONG;
		Toast toastObj = Toast.makeText(context,
				R.string.MESG_REVERT_TO_DEFAULT_MEES_APP, duration);
		toastObj.show();

	}

}
