/*
 * Callbacks that receive the results of loading the device list and of a device-link request.
 */
package com.dordero.android.idriveonline.util;

import com.dordero.android.idriveonline.DeviceRow;

import java.util.ArrayList;

public interface DeviceListInterface {
	
	public void DeviceListTaskCompleted(ArrayList<DeviceRow> arrayList, String fileserverArrayList);
	
	public void onLinkTaskCompleted(String msg, String linkedDeviceName, boolean status);

}
