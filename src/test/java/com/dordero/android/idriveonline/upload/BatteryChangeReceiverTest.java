package com.dordero.android.idriveonline.upload;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The battery job and BatteryChangeService resume uploads when they hear that power went away:
 * the receiver must report power-connected, power-disconnected and battery-changed broadcasts as
 * the right power state, and ignore anything else.
 */
// A plain Application: the test needs no app start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatteryChangeReceiverTest {

    @Test
    public void reportsThePowerStateOfEachBroadcast() {
        final List<Boolean> states = new ArrayList<>();
        BatteryChangeBroadcastReceiverForMarshmallowAndBelow receiver =
                new BatteryChangeBroadcastReceiverForMarshmallowAndBelow(
                        new BatteryChangeBroadcastReceiverForMarshmallowAndBelow.BatteryStateListener() {
                            @Override
                            public void onPowerStateChanged(boolean isPowerConnected, Context context) {
                                states.add(isPowerConnected);
                            }
                        });
        Context context = RuntimeEnvironment.getApplication();

        receiver.onReceive(context, new Intent(Intent.ACTION_POWER_CONNECTED));
        receiver.onReceive(context, new Intent(Intent.ACTION_POWER_DISCONNECTED));
        receiver.onReceive(context, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        receiver.onReceive(context, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        receiver.onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));

        assertEquals(4, states.size());
        assertEquals(true, states.get(0));
        assertEquals(false, states.get(1));
        assertEquals(true, states.get(2));
        assertEquals(false, states.get(3));
    }
}
