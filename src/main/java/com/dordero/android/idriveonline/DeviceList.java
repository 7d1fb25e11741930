/*
 * Keeps a process-wide cache of the account's devices as a list of string tables, plus a second
 * list that callers set separately. getDevices loads the cache lazily from the "devicelist"
 * preference, parsing one of two JSON layouts picked by the "dedup" preference; each device
 * becomes a table with keys such as Name, Type, ReferencingFolder and Identifier. An empty cache
 * counts as not loaded, so clearDevices forces the next getDevices to read preferences again,
 * while setDevices replaces the cache outright. The older-named methods only forward to these.
 */
package com.dordero.android.idriveonline;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

import prefs.AppPrefs;

/**
 * To maintain list of devices using the current account
 */
public class DeviceList extends ArrayList<Hashtable<String, String>>
{
	/**
	 * Static, so every caller in the process shares one list, and both null and empty mean not
	 * loaded yet.
	 */
	static ArrayList<Hashtable<String, String>> devices;
	static ArrayList<Hashtable<String, String>> altDevices;
	
	/**
	 * Clear cached device list
	 */
	public static void clearDevices()
	{
		// Empties the shared list in place, so references callers already hold become empty too,
		// and the next getDevices reloads.
		if(devices != null)
		{
			devices.clear();
		}
	}
	
	/**
	 * Get all devices registered with this account
	 * 
	 * @param app
	 *            Context
	 * @return List of devices
	 */
	public static ArrayList<Hashtable<String, String>> getDevices(Context app)
	{
		// An empty list triggers a reload on each call, so an account with no devices reads
		// preferences every time.
		if(devices == null || devices.size() == 0)
		{
			// Starts a fresh empty list so that, if loading fails or finds no device key, callers
			// get an empty list rather than null.
			devices = new ArrayList<Hashtable<String, String>>();
			loadDevices(app);
		}
		// Read after loadDevices, because a successful load replaces the list through setDevices.
		return devices;
	}
	
	/**
	 * Get the alternate device list, creating an empty one if needed
	 *
	 */
	public static ArrayList<Hashtable<String, String>> getAltDevices()
	{
		// An empty alternate list is swapped for a new one, so a caller holding the old empty list
		// no longer shares it with later callers.
		if(altDevices == null || altDevices.size() == 0)
		{
			altDevices = new ArrayList<Hashtable<String, String>>();
		}
		return altDevices;
	}
	
	/**
	 * Set the list of devices to use
	 * 
	 * @param devs
	 *            list of devices
	 */
	public static void setDevices(ArrayList<Hashtable<String, String>> devs)
	{
		devices = devs;
	}
	
	/* Set the alternate device list
	* */
	public static void setAltDevices(ArrayList<Hashtable<String, String>> altdevs)
	{
		altDevices = altdevs;
	}

	/* The names the older code uses for the methods above (the alternate list is the share list). */
	public static ArrayList<Hashtable<String, String>> getDeviceList(Context app)
	{
		return getDevices(app);
	}

	public static void setDeviceList(ArrayList<Hashtable<String, String>> devs)
	{
		setDevices(devs);
	}

	public static void clearDeviceList()
	{
		clearDevices();
	}

	public static ArrayList<Hashtable<String, String>> getShareDeviceList()
	{
		return getAltDevices();
	}

	public static void setShareDeviceList(ArrayList<Hashtable<String, String>> altdevs)
	{
		setAltDevices(altdevs);
	}
	
	/**
	 * Read the registered device list from preferences
	 * 
	 * @param app
	 *            Context
	 */
	private static void loadDevices(Context app)
	{
		SharedPreferences settings = AppPrefs.getPreferences();
		// Only a "yes" value, in any case, selects the dedup layout, and a missing key selects the
		// other layout.
		String dedupStatus = settings.getString("dedup", "no");
		String devList = settings.getString("devicelist", "");
		boolean dedupUser = dedupStatus.equalsIgnoreCase("yes");
		
		try
		{
			if(dedupUser)
			{
				JSONObject reader = new JSONObject(devList);
                ArrayList<Hashtable<String, String>> selfDevice = new ArrayList<Hashtable<String,String>>();
                
                // Dedup layout is {"dedupDevices": {"contents": [...]}} with one array entry per
                // device; if either key is missing, the cache is left as it was.
                if(reader.has("dedupDevices")) {
                	reader = reader.getJSONObject("dedupDevices");
                    
                	 if(reader.has("contents")) {
                		 JSONArray userContent = reader.getJSONArray("contents");   
	                     for (int i = 0; userContent != null && i < userContent.length(); i++) {
	                    	 Hashtable<String, String> set = new Hashtable<String, String>();
	                    	 
	                    	 JSONObject device = userContent.getJSONObject(i);
	                         String devName = device.getString("nick_name");
	                         String osType = device.getString("os");
	                         String identifier = device.getString("uniqueId");
	                         // getString throws if any of these keys is missing, which ends the
	                         // whole load in the outer catch and keeps no partial list.
	                         String deviceUniqueID = device.getString("device_id");
	                         String rootID = device.getString("server_root");

	                         String bucketCreationTime = device.getString("bucket_ctime");
							 // The folder is built from nickname and unique id: nick_name "Phone"
							 // and uniqueId "abc" give "/Phone_abc/".
							 String folderName = "/" + devName + "_" + identifier + "/";	//self device folder
							 String backupTime = "", fbStatus = "";							//Facebook properties

							 if(osType.equalsIgnoreCase("INSTAGRAM")) {
								 if(device.has("BackupTime")) {
									 backupTime = device.getString("BackupTime");
								 }
							 }

							 if(osType.equalsIgnoreCase("FACEBOOK")) {	//facebook properties
                    	 		 if(device.has("BackupTime")) {
                    	 		 	backupTime = device.getString("BackupTime");
                    	 		 }
                    	 	 }

							 if(osType.equalsIgnoreCase("FACEBOOK")) {	//facebook properties
								 if(device.has("FBStatus")) {
									 fbStatus = device.getString("FBStatus");
								 }
							 }

							 set.put("Name", devName);
							 set.put("Type", osType);
							 // Dedup entries have one name field, so it fills both Name and
							 // Nickname.
							 set.put("Nickname", devName);
							 set.put("ReferencingFolder", folderName);
							 set.put("Identifier", identifier);
							 set.put("DeviceUniqueId", deviceUniqueID);
							 set.put("ServerRootId", rootID);
							 set.put("BucketCreationTime", bucketCreationTime);

							 // BackupTime and FBStatus are stored only for FACEBOOK devices, as
							 // empty strings when the JSON lacks them.
							 if(osType.equalsIgnoreCase("FACEBOOK")) {	//facebook params
								 set.put("BackupTime", backupTime);
								 set.put("FBStatus", fbStatus);
							 }
                    	 	 
	                    	 selfDevice.add(set);
	                     }
		                   
		                 // Load devices into list
		                 DeviceList.setDevices(selfDevice);
                	 }
                }
			}else{
				JSONObject reader = new JSONObject(devList);
			    ArrayList<Hashtable<String, String>> selfDevice = new ArrayList<Hashtable<String,String>>();
			    
			    // Classic layout is an object under "devices", keyed by a device tag, each value
			    // holding Name, Type, ReferencingFolder, Identifier and an optional Nickname.
			    if(reader.has("devices")) {
                	
			    	reader = reader.getJSONObject("devices");
			    	JSONArray names = reader.names();
			    	
	                for (int i = 0; i < names.length(); i++) {
	                    Hashtable<String, String> set = new Hashtable<String, String>();
	                    
	                    String name_tag = names.getString(i);
	                    JSONObject device = reader.getJSONObject(name_tag);
	                    
	                    String devName = device.getString("Name");
	                    String osType = device.getString("Type");
						String devNickName = "";

	                 	// A failing Nickname read is only printed and leaves the nickname empty;
	                 	// it does not stop the load.
	                 	try{
	                     	 if(device.has("Nickname")){
	                     		 devNickName = device.getString("Nickname");
	                     	 }
                 		}catch(Exception ex){
	                		ex.printStackTrace();
	                    }
	                     
	                 	String refFolder = device.getString("ReferencingFolder");
	       				// The name is the folder text between the leading slash and the last
	       				// underscore, so "/My_Phone_abc/" gives "My_Phone". A folder with no
	       				// underscore makes substring throw and ends the load in the outer catch.
	       				int endIndex = refFolder.lastIndexOf("_");
	       				
	       				String nameFolder = refFolder.substring(1, endIndex);
	                    // The folder-derived name replaces Name whenever the two differ, ignoring
	                    // case.
	                    if (!devName.equalsIgnoreCase(nameFolder))
	                    	devName = nameFolder;
	                    
	                    String identifier = device.getString("Identifier");
	                    
        	 			String backupTime = "", fbStatus = "";

        	 			if(osType.equalsIgnoreCase("FACEBOOK")) {	//facebook properties
							if(device.has("BackupTime")) {
                    	 		backupTime = device.getString("BackupTime");
                    	 	}
                    	 }

						if(osType.equalsIgnoreCase("FACEBOOK")) {	//facebook properties
							if(device.has("FBStatus")) {
								fbStatus = device.getString("FBStatus");
							}
						}

	                    // Load device properties
	                    set.put("Name", devName);
                        set.put("Type", osType);
                        
                     	// An empty Nickname is left out, so readers of the table must allow the
                     	// key to be absent.
                     	if(devNickName != null && !devNickName.equalsIgnoreCase("")){
                     		set.put("Nickname", devNickName);
                     	}

                        set.put("ReferencingFolder", refFolder);
                        set.put("Identifier", identifier);

                        if(osType.equalsIgnoreCase("FACEBOOK")) {	//facebook params
							set.put("BackupTime", backupTime);
							set.put("FBStatus", fbStatus);
						}
						
	                    selfDevice.add(set);
	                }
	                
	                // Load devices into list
		            DeviceList.setDevices(selfDevice);
                }
			}
	                
		}catch(Exception ex) {
		}
	}
}
