/*
 * Reacts to any broadcast it receives by starting a background thread. That thread schedules three
 * job-based receivers, runs the charge-upload check and sets the backup alarms. Meanwhile, on the
 * calling thread, it removes four stored entries: "finished", "failed", "cancelled" and
 * "notinqueue".
 */
package com.dordero.android.idriveonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.chargeupload.OnChargeUpload;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.BackupScheduler;

import com.dordero.android.idriveonline.services.AutoCameraEventReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.services.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.idriveonline.services.NetworkChangeBroadcastReceiverForNougatAndAbove;

public class BootComplete extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        AppLogger.appendLog(context, "In BootComplete:");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    // The three scheduling calls share one try and get the application context. A
                    // failure in one skips the rest of them, but not the charge-upload and alarm
                    // steps after the catch.
                    AutoCameraEventReceiverForNougatAndAbove autocameraevent1 = new AutoCameraEventReceiverForNougatAndAbove();
                    autocameraevent1.scheduleJob(context.getApplicationContext());
                    NetworkChangeBroadcastReceiverForNougatAndAbove nw = new NetworkChangeBroadcastReceiverForNougatAndAbove();
                    nw.scheduleNetworkJob(context.getApplicationContext());
                    BatteryChangeBroadcastReceiverForNougatAndAbove batchngAbove = new BatteryChangeBroadcastReceiverForNougatAndAbove();
                    batchngAbove.scheduleJob(context.getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These steps run outside the try, so an exception here ends the thread before the
                // alarms are scheduled.
                OnChargeUpload onChargeUpload = new OnChargeUpload(context);
                onChargeUpload.handleChargeUpload2();
                new BackupScheduler(context).scheduleAlarms();
            }
        };
        new Thread(r).start();
        // These removals run right after the thread starts and do not wait for it, so they may
        // happen before, during or after the scheduling work.
        AppUtils.removeStoredEntry(context,"finished");
        AppUtils.removeStoredEntry(context,"failed");
        AppUtils.removeStoredEntry(context,"cancelled");
        AppUtils.removeStoredEntry(context,"notinqueue");
    }
}
