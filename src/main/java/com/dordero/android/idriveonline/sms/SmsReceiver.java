/*
 * Receives broadcasts and takes no action, since `onReceive` has an empty body.
 */
package com.dordero.android.idriveonline.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {

	public SmsReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {

	}
}
