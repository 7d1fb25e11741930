/*
 * Immutable value object for one Wi-Fi network entry: its name, signal level, whether it needs a
 * password, and a status string.
 */
package com.dordero.android.localbackup;

public class WifiNetworkItem {

    /* Item data. */
    private String name;
    private int level;
    private boolean isPasswordProtected;
    private String status;

    /**
     * Values are stored exactly as given, without checks, so null strings pass through.
     */
    public WifiNetworkItem(String strName, int signalLevel, boolean isProtected, String intentStatus) {
        this.name = strName;
        this.level = signalLevel;
        this.isPasswordProtected = isProtected;
        this.status = intentStatus;
    }

    public String getName() {
        return this.name;
    }

    public int getLevel() {
        return this.level;
    }

    public boolean isPasswordProtected() {
        return this.isPasswordProtected;
    }

    public String getStatus() {
        return this.status;
    }
}
