package com.dordero.android.idriveonline.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Receiver for power-connected, power-disconnected and battery-changed broadcasts. It works out
 * whether the device is on power and hands that to its listener (the battery job, or
 * BatteryChangeService on older versions); without a listener it does nothing.
 */
public class BatteryChangeBroadcastReceiverForMarshmallowAndBelow extends BroadcastReceiver
{
    /**
     * Receives the power state and the application context on every handled broadcast.
     */
    public interface BatteryStateListener
    {
        public void onPowerStateChanged(boolean isPowerConnected, Context context);
    }

    private BatteryStateListener listener;

    /**
     * No-argument constructor so the system can create the receiver.
     */
    public BatteryChangeBroadcastReceiverForMarshmallowAndBelow()
    {

    }

    public BatteryChangeBroadcastReceiverForMarshmallowAndBelow(BatteryStateListener batteryStateListener)
    {
        listener = batteryStateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action == null)
            return;
        boolean isPowerConnected;
        if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            isPowerConnected = true;
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            isPowerConnected = false;
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // EXTRA_PLUGGED is 0 on battery, or the kind of power source (AC, USB, wireless).
            isPowerConnected = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        } else {
            return;
        }
        BatteryStateListener reference = listener;
        if (reference != null)
            reference.onPowerStateChanged(isPowerConnected, context.getApplicationContext());
    }
}
