/*
 * Turns an XML device-list reply into per-device string tables and publishes them. A SAX pass,
 * started by either parseDocument overload, builds a new list at each Devices start and a new
 * table at each Device start. Field end tags store the trimmed text gathered in tempVal into the
 * current table, and each Device end adds that table to the list. The message and desc attributes
 * of a tree element are kept for getRes and getDesc. When Devices closes, the list goes to
 * DeviceList as the shared list, or else replaces the device list and is saved as JSON in
 * preferences, so read the getters only after parseDocument returns.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.DeviceList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceListParser extends DefaultHandler {

	//Key Variables
	String tempVal = "", version = null;
	Context myCon;
	/**
	 * Created anew at each Devices start, so a second Devices element discards the first list; it
	 * stays null if no Devices element is seen.
	 */
	ArrayList<Hashtable<String, String>> privatexmlList = null;
	/**
	 * Table of the Device element currently open; field elements must sit inside a Device, since
	 * this is null before the first Device start.
	 */
	Hashtable<String, String> tableData_devicelist = null;
	ArrayList<String> deviceIDList = null;
	boolean isDeviceEmpty = false;
	/**
	 * Device JSON built at the last non-shared Devices end, read by getDevicesList.
	 */
	JSONObject deviceslist = null, device = null;
	
	/**
	 * Both stay empty unless a tree element carries message or desc attributes.
	 */
	String strRes = "", strDesc = "";
	/**
	 * Chooses where a finished list goes; only the two-argument parseDocument sets it, so the
	 * one-argument form keeps whatever an earlier call on this instance left (false at first).
	 */
	boolean isShareDeviceList = false;
	
	
	
	public DeviceListParser(Context con) {
		myCon = con;
	}
	
	public String getRes(){
		return strRes;
	}
	
	public String getDesc(){
		return strDesc;
	}
	
	/**
	 * Parses the whole string in memory with this object as handler; any failure is printed and
	 * swallowed, so callers see only what was collected before it.
	 */
	public void parseDocument(String fileToParse) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			InputSource inStream = new InputSource(new ByteArrayInputStream(
					fileToParse.getBytes()));
			sp.parse(inStream, this);
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void parseDocument(String fileToParse, boolean isShareList) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			isShareDeviceList = isShareList;
			SAXParser sp = spf.newSAXParser();
			InputSource inStream = new InputSource(new ByteArrayInputStream(
					fileToParse.getBytes()));
			sp.parse(inStream, this);
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes attributes) throws SAXException {
		// Attribute names match case-insensitively, and a later tree element overwrites earlier
		// values.
		if (localName.equalsIgnoreCase("tree")) {
			for (int i = 0; i < attributes.getLength(); i++) {
				String key = attributes.getLocalName(i);
				String val = attributes.getValue(key);
				if (key.equalsIgnoreCase("message")) {
					strRes = val;
				}
				if (key.equalsIgnoreCase("desc")) {
					strDesc = val;
				}
			}
		}
		
		if (localName.equalsIgnoreCase("Devices")) {			
			privatexmlList = new ArrayList<Hashtable<String, String>>();
		} else if (localName.equalsIgnoreCase("Device")) {
			tableData_devicelist = new Hashtable<String, String>();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		tempVal = tempVal + new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("Devices")) {
			if(isShareDeviceList) {
				// A shared list is only handed over: it is neither cleared from DeviceList nor
				// saved to preferences.
				DeviceList.setShareDeviceList(privatexmlList);	
			} else {
				DeviceList.clearDeviceList();
				DeviceList.setDeviceList(privatexmlList);
				
				//save devicelist in preferences xml file
				//converting device list to string
				JSONObject jsonObjectOne = new JSONObject();
				// Each device becomes a JSON object keyed by name and identifier, e.g. Name
				// "Laptop" with Identifier "D1" gives "Laptop_D1"; two devices with the same pair
				// leave only the last.
				Iterator<Hashtable<String, String>> itr = privatexmlList.iterator();
				while (itr.hasNext()) {
					Hashtable<String, String> tableData_devicelist = itr.next();
					
					String dname = "", did = "", dnickname = "", dreffolder = "", dtype = "", dbackuptime = "", dfbstatus = "";
					String adid = "";
					
					dname = tableData_devicelist.get("Name");
					did = tableData_devicelist.get("Identifier");
					dnickname = tableData_devicelist.get("Nickname");
					dreffolder = tableData_devicelist.get("ReferencingFolder");
					dtype = tableData_devicelist.get("Type");
					dbackuptime = tableData_devicelist.get("BackupTime");
					dfbstatus = tableData_devicelist.get("FBStatus");
					adid = tableData_devicelist.get("adid");
					
				    JSONObject jsonobj=new JSONObject();

					try {
						// A field absent from the table reads as null, and JSONObject.put with a
						// null value stores no mapping, so absent fields are simply left out.
						jsonobj.put("Name", dname)
								.put("Identifier", did)
								.put("Nickname", dnickname)
								.put("ReferencingFolder", dreffolder)
								.put("Type", dtype)
								.put("BackupTime", dbackuptime)
								.put("FBStatus", dfbstatus)
								.put("adid", adid);
						jsonObjectOne.put(dname + "_" + did, jsonobj);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
				}
				
				deviceslist = jsonObjectOne;
				// An empty list still serializes as "{}", so the preference is then written as
				// {"devices":{}}.
				if (!jsonObjectOne.toString().equalsIgnoreCase("")) {
					JSONObject jsonObjectOneOne = new JSONObject();
					try {
						jsonObjectOneOne.put("devices", jsonObjectOne);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					String devicenames = jsonObjectOneOne.toString();

					if (!devicenames.equalsIgnoreCase("")) {
						// Mode 0 is Context.MODE_PRIVATE; DeviceListTask reads its credentials
						// from this same file.
						SharedPreferences settings = myCon
								.getSharedPreferences(
										"IDrivePrefFile", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("devicelist", jsonObjectOneOne.toString());
						// commit writes synchronously on the thread running the parse.
						editor.commit();
					}
				}
			}
		} else if (localName.equalsIgnoreCase("Device")) {
			// Adds the table filled by the field branches since the matching Device start.
			privatexmlList.add(tableData_devicelist);
		} else if (localName.equalsIgnoreCase("isEmpty")) {
			// Only the presence of an "isEmpty" element matters. Its text is dropped, and the flag
			// is never reset on this instance.
			isDeviceEmpty = true;
			tempVal = "";
		} else if (localName.equalsIgnoreCase("Identifier")) {
			// Each field branch stores trimmed text under a fixed key and clears tempVal; a
			// repeated field inside one Device overwrites the earlier value.
			tableData_devicelist.put("Identifier", tempVal.trim());
			tempVal = "";
		} else if (localName.equalsIgnoreCase("Name")) {
			tableData_devicelist.put("Name", tempVal.trim());
			tempVal = "";
		} else if (localName.equalsIgnoreCase("Nickname")) {
			tableData_devicelist.put("Nickname", tempVal.trim());
			tempVal = "";
		} else if (localName.equalsIgnoreCase("ReferencingFolder")) {
			tableData_devicelist.put("ReferencingFolder", tempVal.trim());
			tempVal = "";
		} else if (localName.equalsIgnoreCase("Type")) {
			tableData_devicelist.put("Type", tempVal.trim());
			tempVal = "";
		} else if (localName.equalsIgnoreCase("BackupTime")) {
			tableData_devicelist.put("BackupTime", tempVal.trim());
			tempVal = "";
		} else if (localName.equalsIgnoreCase("FBStatus")) {
			tableData_devicelist.put("FBStatus", tempVal.trim());
			tempVal = "";
		} else if (localName.equalsIgnoreCase("adid")) {
			tableData_devicelist.put("adid", tempVal.trim());
			tempVal = "";
		} else {
			// unknown elements drop the collected text without storing it
			tempVal = "";
		}
	}
	
	public ArrayList<Hashtable<String,String>> getDeviceList(){
		return privatexmlList;
	}
	
	public boolean isDeviceEmpty(){
		return isDeviceEmpty;
	}
	
	public ArrayList<String> getDeviceIDList(){
		return deviceIDList;
	}
	
	/**
	 * Wraps the saved JSON under "devices"; before any non-shared parse deviceslist is null, put
	 * then adds no mapping and the result is "{}".
	 */
	public String getDevicesList(){
		JSONObject jsob = new JSONObject();
		
		try {
			jsob.put("devices", deviceslist);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsob.toString();
	}

}
