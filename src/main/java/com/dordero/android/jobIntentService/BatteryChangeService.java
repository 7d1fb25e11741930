package com.dordero.android.jobIntentService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.dordero.android.idriveonline.upload.BatteryChangeBroadcastReceiverForMarshmallowAndBelow;

import app.util.AppUtils;

/**
 * Started service that does, on versions before the battery job exists, what
 * BatteryChangeBroadcastReceiverForNougatAndAbove does: it listens for power and battery changes
 * while it runs, and when power is reported disconnected it resumes uploads that still have work
 * and a usable network. The upload and restore code start and stop it.
 */
public class BatteryChangeService extends Service implements
        BatteryChangeBroadcastReceiverForMarshmallowAndBelow.BatteryStateListener {

    private BatteryChangeBroadcastReceiverForMarshmallowAndBelow batteryReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        batteryReceiver = new BatteryChangeBroadcastReceiverForMarshmallowAndBelow(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        AppUtils.registerReceiver(getApplicationContext(), batteryReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (batteryReceiver != null) {
            AppUtils.unregisterReceiver(getApplicationContext(), batteryReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onPowerStateChanged(boolean isPowerConnected, Context context) {
        if (isPowerConnected) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(AppUtils.getPreferencesName(context), 0);
        preferences.edit().putBoolean("lowBatteryNotificationIsVisisble", false).apply();
        // Same rule as the battery job: auto upload on, and Wi-Fi or allowed mobile data.
        if (AppUtils.isAutoUploadEnabled(context)
                && (AppUtils.isWifiConnected(context) || AppUtils.isMobileNetworkAllowed(context))) {
            AppUtils.startUploadScheduler(context);
        }
    }
}
