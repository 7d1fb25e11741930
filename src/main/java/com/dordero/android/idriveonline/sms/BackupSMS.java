package com.dordero.android.idriveonline.sms;

import com.dordero.android.idriveonline.IDriveActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Activity to backup SMS. 
 * This is the UI
 *
 */
public class BackupSMS extends IDriveActivity 
{	
	private List<Map<Integer,SMSInfo>> smsList = 
			new ArrayList<Map<Integer,SMSInfo>>();	
}
