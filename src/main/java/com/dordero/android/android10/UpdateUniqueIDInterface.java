/*
 * Callbacks for device-name and unique-ID update results; the update task calls only
 * updatedDeviceNameWithAdID.
 */
package com.dordero.android.android10;

public interface UpdateUniqueIDInterface {
	public void updatedDeviceNameWithAdID(String strResult);

	public void updatedUniqueID(String displayName, String DeviceID, String AdvertisingID);
}
