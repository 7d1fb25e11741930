/*
 * Reads the storage state on each broadcast it receives and compares it, ignoring case, with
 * Environment's mounted and read-only-mounted states.
 */
package com.dordero.android.idriveonline.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import util.AppUtils;

public class SDStateChangeBroadcastReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{ 
		String sdState = AppUtils.getStorageState();
		if(sdState.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
        {
		}
		else if(sdState.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
		}
	}
}
