package app.util;

import java.util.ArrayList;

import com.dordero.android.idriveonline.DeviceItem;

/**
* Callback for returning loaded items and status messages.
*/
public interface ResultListener {
	public void onListLoaded(ArrayList<DeviceItem> items, String message);
	public void onStatus(String message, String tag, boolean bSyncing);
}
