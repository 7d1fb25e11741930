/*
 * Application subclass whose static fields act as process-wide flags for session, pause,
 * background, auto-lock, Wi-Fi-only and boot state, which other classes read and write through
 * plain static setters and getters. At process start onCreate records the instance and sets up
 * AppPrefs. For a logged-in user whose upload token is at least a day old, it then starts backups
 * and a background re-login. After that it resets stored task flags, refreshes the security
 * provider, and starts the file observer, services, sync job and web socket as the stored settings
 * require. onTerminate clears the running flags and stops services and sync.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordero.android.jobIntentService.PnsJobIntentService;

import app.util.AppLogger;
import common.AppPrefs;
import common.AppUtils;
import app.util.BackupUtility;
import app.util.HttpUtils;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.google.android.gms.security.ProviderInstaller;

import websocket2.WebSocketManager;

public class IDriveApplication extends MultiDexApplication {

    public static boolean isDebugMode = false;
    /**
     * Created empty in onCreate, so it is null until the application has been created.
     */
    public static HashMap<String, Integer> intCache;
    public static boolean isForeground = false;
    private static IDriveApplication instance;
    public static boolean wifiOnlyDefault = true;
    /**
     * Set by startSession; getPendingUsername turns null into an empty string.
     */
    static String pendingUsername = null;
    private static boolean sessionActive = false;
    private static boolean paused = false;
    public static String currentUserId = null;
    public static boolean isAppRunning = false;

    public static boolean isDebugBuild = false;

    public static boolean isDetailsLoaded = false;

    public static boolean isBrowsing = false;

    public static boolean quotaAlertShown = false;

    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
    }

    /**
     * Kept only in memory, so it goes back to true whenever the process restarts; the same holds
     * for wifiOnly.
     */
    private static boolean autoLockEnabled = true; // User setting

    public static void enterBackground() {
        inBackground = true;
    }

    public static void exitBackground() {
        inBackground = false;
    }

    private static boolean inBackground = false;

    private static boolean bootCompleted = false;

    private static boolean wifiOnly = true; // Default

    /**
     * Clears only sessionActive; pendingUsername and currentUserId keep their values. resetSession
     * does the same.
     */
    public static void clearSession(Context context) {
        sessionActive = false;
    }

    /**
     * Marks the session active and also clears the paused flag through resume().
     */
    public static void startSession(Context mContext, String username) {
        pendingUsername = username;
        sessionActive = true;
        resume();
    }

    public static void resetSession(Context mContext) {
        sessionActive = false;
    }

    public static void setBootCompleted(boolean val) {
        bootCompleted = val;
        Log.d("BootCompleted", "" + bootCompleted);
    }

    public static void setAutoLockEnabled(boolean enabled) {
        autoLockEnabled = enabled;
    }

    public static void setWifiOnly(boolean enabled) {
        wifiOnly = enabled;
    }

    public static boolean getBootCompleted() {
        return bootCompleted;
    }

    /**
     * Returns true only when the stored flag equals "y" (ignoring case), then blanks it, so a
     * second call returns false until "y" is stored again. apply() writes to disk asynchronously
     * but updates the in-memory preferences at once, so that second call already sees the blank
     * value.
     */
    public static boolean consumeShutdownFlag(Context context) {
        SharedPreferences sp = AppPrefs.getPreferences();
        boolean wasShutdown = sp.getString("shutdown_called", "").equalsIgnoreCase("y");
        // Consume the flag
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("shutdown_called", "");
        editor.apply();
        return wasShutdown;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized IDriveApplication getInstance() {
        return instance;
    }

    // Logs in again with the stored credentials on a background thread
    private void autoLogin(Context context) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = AppPrefs.getPreferences();
                String unamelog = sp.getString("username", "");
                String passwdlog = sp.getString("password", "");
                // Does nothing when either stored value is missing or empty.
                if (!unamelog.isEmpty() && !passwdlog.isEmpty()) {
                    HttpUtils.login(unamelog, passwdlog, context, false);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    public static String getPendingUsername() {
        return pendingUsername != null ? pendingUsername : "";
    }

    public static String getCurrentUserId() {
        return currentUserId;
    }

    public static boolean getPaused() {
        return paused;
    }

    public static void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    // Getter for autoLockEnabled
    public static boolean getAutoLockEnabled() {
        return autoLockEnabled;
    }

    public static boolean getWifiOnly() {
        return wifiOnly;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded on runtimes without built-in multidex support.
        MultiDex.install(this);
    }

    private void updateSecurityProvider() {
        // Asks Google Play services to install an updated security provider, then creates a
        // TLSv1.2 context with the default managers and builds an engine from it. Each failure is
        // only logged, so onCreate carries on.
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException e) {
            AppLogger.log(getApplicationContext(), "IDriveApplication -> updateAndroidSecurityProvider() -> GooglePlayServicesRepairableException: " + AppUtils.getExceptionText(e));
        } catch (GooglePlayServicesNotAvailableException e) {
            AppLogger.log(getApplicationContext(), "IDriveApplication -> updateAndroidSecurityProvider() -> GooglePlayServicesNotAvailableException: " + AppUtils.getExceptionText(e));
        } catch (NoSuchAlgorithmException e) {
            AppLogger.log(getApplicationContext(), "IDriveApplication -> updateAndroidSecurityProvider() -> NoSuchAlgorithmException: " + AppUtils.getExceptionText(e));
        } catch (KeyManagementException e) {
            AppLogger.log(getApplicationContext(), "IDriveApplication -> updateAndroidSecurityProvider() -> KeyManagementException: " + AppUtils.getExceptionText(e));
        }
    }

    private void resetFolderDetailsFlag(Context context) {
        SharedPreferences sp = AppPrefs.getPreferences();
        SharedPreferences.Editor spe = sp.edit();
        // Cleared at every process start, so the folder-details task counts as not yet called.
        spe.putBoolean("isFolderDetailsTaskCalled", false);
        spe.apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The instance is set before the startup work below, so code reached from it can use
            // getInstance.
            instance = this;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // AppPrefs is set up before the preference reads that follow in onCreate.
        AppPrefs.init(getApplicationContext());

        isAppRunning = true;

        long startMillis = BackupUtility.getDaysSinceUploadTokenFetched(getApplicationContext());

        if (AppUtils.isLoggedIn(getApplicationContext())) {
            // Backup and auto-login run only when logged in and the upload token was fetched at least
            // one day ago. The sync backup is added only when syncEnabled equals "YES", ignoring case.
            if (startMillis >= 1) {
                // The regular backup starts first; the second call, with true as its first
                // argument, starts the sync backup.
                AppUtils.startBackup(getApplicationContext(), false, true);
                SharedPreferences sp = AppPrefs.getPreferences();
                String isSyncEnabled = sp.getString("syncEnabled", "");
                if (isSyncEnabled.equalsIgnoreCase("YES")) {
                    AppUtils.startBackup(getApplicationContext(), true, true);
                }
                autoLogin(getApplicationContext());
            }
        }
        resetFolderDetailsFlag(getApplicationContext());
        AppUtils.setTaskRunning(getApplicationContext(), false);

        // Replaced with a new empty map each time the application is created.
        intCache = new HashMap<String, Integer>();

        updateSecurityProvider();

        // Only needed when one of these backup types is enabled
        if (AppUtils.isBackupTypeEnabled(getApplicationContext(), 1) || AppUtils.isBackupTypeEnabled(getApplicationContext(), 2) || AppUtils.isBackupTypeEnabled(getApplicationContext(), 6) || AppUtils.isBackupTypeEnabled(getApplicationContext(), 7)) {
            AppUtils.startFileObserver(getApplicationContext());
        }

        AppUtils.startServices(getApplicationContext());

        // Starts the sync service and the web socket connection when sync is enabled
        SharedPreferences sp = AppPrefs.getPreferences();
        String isLinked = sp.getString("islinked", "");
        String wsServerValue = sp.getString("syncWebSocketServerName", "");
        String isSyncEnabled = sp.getString("syncEnabled", "");
        // endsWith is case-sensitive: a stored "YES" starts the job and web socket, but "yes" does
        // not.
        if (isSyncEnabled.endsWith("YES")) {
            // The job is enqueued only when isServiceRunning does not find it by this class name.
            if (!AppUtils.isServiceRunning(getApplicationContext(), "com.dordero.android.jobIntentService.PnsJobIntentService")) {
                Intent socketServiceIntent = new Intent(getApplicationContext(), PnsJobIntentService.class);
                PnsJobIntentService.enqueueService(getApplicationContext(), socketServiceIntent, 990005);
            }
            // The web socket connects only when a server name has been stored.
            if (!wsServerValue.isEmpty()) {
                WebSocketManager.connect();
            }
        }

        AppLogger.log(getApplicationContext(), "---------> IDriveApplication -> onCreate() called <---------");
        Log.d("IDriveApplication -> onCreate()", "---------> IDriveApplication -> onCreate() method called <---------");
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, never on production devices, so
        // real installs do not reach this cleanup.
        isAppRunning = false;
        isDetailsLoaded = false;
        Log.d("IDriveApplication -> onTerminate()", "---------> IDriveApplication -> onTerminate() method called <---------");
        AppLogger.log(getApplicationContext(), "---------> IDriveApplication -> onTerminate() method called <---------");
        // Stops the services when none of these backup types is enabled
        if (!AppUtils.isBackupTypeEnabled(getApplicationContext(), 1) && !AppUtils.isBackupTypeEnabled(getApplicationContext(), 2) && !AppUtils.isBackupTypeEnabled(getApplicationContext(), 6) && !AppUtils.isBackupTypeEnabled(getApplicationContext(), 7)) {
            AppUtils.stopServices(this);
        }
        if (!isAppRunning) {
            // Sync is stopped only when isSyncRunning reports that it is running.
            if (AppUtils.isSyncRunning(getApplicationContext())) {
                AppUtils.stopSync(getApplicationContext());
            }
        }
        super.onTerminate();
    }
}
