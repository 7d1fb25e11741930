/*
 * A broadcast receiver whose onReceive has an empty body, so every broadcast it is given is
 * ignored.
 */
package com.dordero.android.idriveonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoCameraEventReceiverForMarshmallowAndBelow extends BroadcastReceiver {
    private String className = AutoCameraEventReceiverForMarshmallowAndBelow.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
