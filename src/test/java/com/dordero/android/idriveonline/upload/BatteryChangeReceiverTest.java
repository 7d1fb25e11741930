package com.dordero.android.idriveonline.upload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;

/**
 * The battery job and BatteryChangeService resume uploads when they hear that power went away:
 * the receiver, registered as BatteryChangeService registers it, must report the host's
 * battery-changed and power-connected broadcasts as the right power state.
 */
// A plain Application: the test needs no app start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatteryChangeReceiverTest {

    @Test
    public void reportsThePowerStateOfEachBroadcast() throws Exception {
        final List<Boolean> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        AppUtils.registerReceiver(RuntimeEnvironment.getApplication(),
                new BatteryChangeBroadcastReceiverForMarshmallowAndBelow((isPowerConnected, context) -> states.add(isPowerConnected)), filter);

        host.Phone.step("device power"); // the battery charging on AC, then power connected
        shadowOf(Looper.getMainLooper()).idle();
        host.Phone.battery(0, BatteryManager.BATTERY_STATUS_DISCHARGING); // unplugged
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(true, true, false), states);
    }
}
