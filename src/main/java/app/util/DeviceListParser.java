/*
 * Parses a device-list XML reply with SAX and hands the collected devices to DeviceList. parse3
 * and parseRefresh feed a string to this handler. startElement opens a new list at Devices and a
 * new record at Device, and reads message and desc from the tree element. characters accumulates
 * text, and endElement stores each known child's trimmed text into the current record. When
 * Devices closes, a refresh sets only the alternate list, while a full parse replaces the device
 * list and also saves it as JSON in shared preferences under devicelist.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.DeviceList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeviceListParser extends DefaultHandler{
	/**
	 * Text gathered since the last reset; it spans element boundaries, so whitespace between tags
	 * lands here too, which is why values are trimmed when stored.
	 */
	String text = "";
	String errorMessage = null;
	/**
	 * List built between the Devices start and end tags; a Device element outside a Devices
	 * element would find it null.
	 */
	ArrayList<Hashtable<String, String>> devices = null;
	Hashtable<String, String> deviceRecords = null;
	ArrayList<String> names = null;
	/**
	 * Set once an isEmpty element closes; nothing in this class clears it.
	 */
	boolean emptyFlag = false;
	JSONObject deviceDict = null;
	JSONObject masterDeviceList = null;
	String message = "";
	String description = "";
	/**
	 * Chooses what happens when Devices closes; parseRefresh sets it, while parse3 leaves it as it
	 * was, which is false on a fresh instance.
	 */
	boolean isRefreshOnly = false;
	Context context;
	
	public DeviceListParser(Context context){
		this.context = context;		
	}

	public String getDescription() {
		return description;
	}
	public String getMessage() {
		return message;
	}
	
	
	/**
	 * Parses a full device list. The string becomes bytes in the platform default charset, and any
	 * parse failure is only printed, leaving whatever state was built before it.
	 */
	public void parse3(String stream){
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			ByteArrayInputStream bain = new ByteArrayInputStream (stream.getBytes());
			sp.parse(new InputSource(bain), this);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		// SAX may deliver one element's text in several chunks, so they are appended rather than
		// assigned.
		text = text + new String(ch, start, length);
	}
	
	public void parseRefresh(String stream, boolean flag){
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			// Set before parsing because endElement reads it when the Devices element closes.
			isRefreshOnly = flag;
			ByteArrayInputStream bain = new ByteArrayInputStream (stream.getBytes());
			sp.parse(new InputSource(bain), this);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		
		if(localName.equalsIgnoreCase("Devices")){		
			if(isRefreshOnly){
				DeviceList.setAltDevices(devices);	
			}	
			else {
				// A full parse replaces the shown list outright, unlike a refresh, which only sets
				// the alternate list.
				DeviceList.clearDevices();
				DeviceList.setDevices(devices);

				JSONObject masterDeviceList = new JSONObject();
				for(Hashtable<String, String> device : devices){
					String name = device.get("Name");
					String id = device.get("Identifier");
					String nickName = device.get("Nickname");
					String refFold = device.get("ReferencingFolder");
					String type = device.get("Type");
					String backupTime = device.get("BackupTime");
					String fbStatus =  device.get("FBStatus");
					String adid = device.get("adid");
					JSONObject deviceDict = new JSONObject();
					try {
						deviceDict.put("Name", name)
						.put("Identifier", id)
						.put("Nickname", nickName)
						.put("ReferencingFolder", refFold)
						.put("Type", type)
						.put("BackupTime", backupTime)
						.put("FBStatus", fbStatus)
						.put("adid",adid);
						// Entries are keyed by name and identifier, for example Phone and 42 give
						// Phone_42; a repeated pair overwrites the earlier entry, and a missing
						// part appears as null in the key.
						String key = name + "_" +id;
						masterDeviceList.put(key, deviceDict);
					} catch (JSONException e) {
						e.printStackTrace();
					}	            
				}
				if(!masterDeviceList.toString().equalsIgnoreCase("")){
					JSONObject devList = new JSONObject();
					try {
						devList.put("devices", masterDeviceList);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (!devList.toString().equalsIgnoreCase("")) {
						SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
						// Saved as an object whose devices member maps each name_identifier key to
						// that device's fields.
						editor.putString("devicelist", devList.toString());
						editor.apply();
					}
				}
			}

		}else if(localName.equalsIgnoreCase("Device")){
			// The record filled by the child elements is added only when its Device tag closes.
			devices.add(deviceRecords);
		}
		else if(localName.equalsIgnoreCase("isEmpty")){
			emptyFlag = true;
			text = "";
		}else{
			boolean flag = false;
			// Each known child stores its trimmed text under a fixed key spelling, whatever letter
			// case the tag used.
			if(localName.equalsIgnoreCase("Identifier") ){
				deviceRecords.put("Identifier", text.trim());
			}else if (localName.equalsIgnoreCase("Name")){
				deviceRecords.put("Name", text.trim());
			}else if (localName.equalsIgnoreCase("Nickname")){
				deviceRecords.put("Nickname", text.trim());
			}else if (localName.equalsIgnoreCase("ReferencingFolder")){
				deviceRecords.put("ReferencingFolder", text.trim());
			}else if (localName.equalsIgnoreCase("Type")){
				deviceRecords.put("Type", text.trim());
			}else if (localName.equalsIgnoreCase("BackupTime")){
				deviceRecords.put("BackupTime", text.trim());
			}else if (localName.equalsIgnoreCase("FBStatus")) {
				deviceRecords.put("FBStatus", text.trim());	
				
			} else if (localName.equalsIgnoreCase("adid")) {
				deviceRecords.put("adid", text.trim());	
				
			}
			else{
				flag = true;
				text = "";
			}
			// unknown elements drop the collected text without storing it
			if(!flag){
				text = "";
			}else{
				return;
			}					

		}
	}
	@Override
	public void startDocument() throws SAXException {
		
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String
			qName, Attributes atts) throws SAXException {

		// The tree element carries the overall result; its message and desc attributes back
		// getMessage and getDescription, which stay empty if they are absent.
		if(localName.equalsIgnoreCase("tree")){
			for(int i =0; i < atts.getLength(); i++){
				String key = atts.getLocalName(i);
				String value = atts.getValue(key);
				if(key.equalsIgnoreCase("message")){
					message = value;
				}
				if(key.equalsIgnoreCase("desc")){					
					description = value;
				}
			}		
		}

		// A new list or record starts at each opening tag, so a second Devices element discards
		// the devices collected by the first.
		if(localName.equalsIgnoreCase("Devices")){
			devices = new ArrayList<Hashtable<String, String>>();

		}else if(localName.equalsIgnoreCase("Device")){
			deviceRecords = new Hashtable<String, String>();
		}
	}
}
