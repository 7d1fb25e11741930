/*
 * Runs GetPrivateXMLFromServer in the background with the given device name, device ID,
 * advertising ID and reset flag, and keeps its result string. Afterwards it passes that string to
 * updatedDeviceNameWithAdID when an interface was supplied.
 */
package com.dordero.android.android10;

import android.content.Context;

import com.dordero.android.idriveonline.tasks.GetPrivateXMLFromServer;
import com.dordero.android.idriveonline.util.AsyncTask;

public class UpdateDeviceNameWithAdIdForEVSAccountsTask extends AsyncTask<String, Void, Void>{
	private Context mContext;
	private UpdateUniqueIDInterface updateUniqueIDInterface = null;
	/**
	 * Written in the background step and read later in onPostExecute; it stays empty if the
	 * request never sets it.
	 */
	private String strResult = "";
	private String deviceName = "";
	private String deviceID = "";
	private String advertisingID = "";
	private boolean isFromResetDeviceID = false;
	private boolean isFromLogin = false;

	public UpdateDeviceNameWithAdIdForEVSAccountsTask(Context context, UpdateUniqueIDInterface updateUniqueIDInterface, String deviceName, String deviceID, String advertisingID, boolean isFromResetDeviceID){
		mContext = context;
		this.updateUniqueIDInterface = updateUniqueIDInterface;
		this.deviceName = deviceName;
		this.deviceID = deviceID;
		this.advertisingID = advertisingID;
		this.isFromResetDeviceID = isFromResetDeviceID;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();	
	}

	@Override
	protected Void doInBackground(String... arg0) {

		strResult = new GetPrivateXMLFromServer(mContext.getApplicationContext()).getPrivateXMLFromServer(mContext.getApplicationContext(), deviceName, deviceID, advertisingID, isFromResetDeviceID);

		return null;
	}

	protected void onPostExecute(Void result)
	{	
		// The callback runs after the base post-execute step; without an interface the result is
		// dropped.
		super.onPostExecute(result);
		if(this.updateUniqueIDInterface != null){
			updateUniqueIDInterface.updatedDeviceNameWithAdID(strResult);
		}
	}
}
