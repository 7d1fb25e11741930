package com.dordero.android.idriveonline;

/**
 * One linked device of the account as the device-list task reads it (name, id, last sign-in date,
 * OS type, app version); a DeviceRow under the getter names the device screens use.
 */
public class DeviceItem extends DeviceRow {

	public DeviceItem(String deviceName, String deviceId, String lastLoginDate, String osType, String appVersion) {
		super(deviceName, deviceId, lastLoginDate, osType, appVersion);
	}

	public String getDeviceName() {
		return getName();
	}

	public String getDeviceId() {
		return getId();
	}

	public String getLastLoginDate() {
		return getDate();
	}

	public String getOsType() {
		return getType();
	}

	public String getAppVersion() {
		return getapp_type();
	}
}
