/*
 * Parses an XML device listing held in a string, using this object as the SAX handler. A
 * parseDocument call feeds the string to the parser, which calls startElement, characters and
 * endElement in document order. startElement copies the message and desc attributes of a tree
 * element, clears the text buffer, and creates fresh containers on devices and device. endElement
 * copies each known field's trimmed text into both the current Hashtable and the current
 * JSONObject, and on a closing device it files both. All results live in instance fields, so the
 * getters reflect only what the last parse built.
 */
package com.dordero.android.idriveonline.util;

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

public class ContactParser extends DefaultHandler{
	/**
	 * Text of the element being read; characters appends to it and field branches clear it once
	 * they have used it.
	 */
	String tempVal = "";
	String version = null;
	/**
	 * One Hashtable per device in document order; stays null until a devices element starts.
	 */
	ArrayList<Hashtable<String, String>> privatexmlList = null;
	Hashtable<String, String> tableData = null;
	/**
	 * Set true when an Identifier matches strDeviceID ignoring case; nothing here sets it back to
	 * false, so it stays true across later parses on the same instance.
	 */
	boolean isDeviceExist = false;
	boolean isNameChanged = false;
	String strDeviceID = "";
	String strDeviceName = "";
	ArrayList<String> deviceIDList = null;
	boolean isDeviceEmpty = false;
	/**
	 * Maps each device's ReferencingFolder with every '/' removed to that device's JSONObject, so
	 * "/Phone/" becomes key "Phone"; a later device with the same key replaces the earlier one.
	 */
	JSONObject deviceslist = null;
	JSONObject device = null;
	
	public String getRes() {
		return strRes;
	}

	public String getDesc() {
		return strDesc;
	}

	String strRes = "";
	String strDesc = "";
	 
	/**
	 * The device id is stored before parsing because endElement compares each Identifier against
	 * it; any failure, including a null input, is printed and swallowed, leaving whatever was
	 * built so far.
	 */
	public void parseDocument(String in, String deviceid, String devicename) {
		// get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		disableExternalEntities(spf);
		try {

			SAXParser sp = spf.newSAXParser();
			strDeviceID = deviceid;
			strDeviceName = devicename;
			// getBytes uses the platform default charset, which the parser then has to decode as
			// the XML declares or assumes.
			InputSource ins = new InputSource(new ByteArrayInputStream((in.getBytes())));
			sp.parse(ins, this);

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
	/**
	 * strDeviceID keeps its previous value, "" on a new instance, so here only an Identifier whose
	 * trimmed text is empty sets isDeviceExist.
	 */
	public void parseDocument(String in) {
		// get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		disableExternalEntities(spf);
		try {

			SAXParser sp = spf.newSAXParser();
			InputSource ins = new InputSource(new ByteArrayInputStream((in.getBytes())));
			sp.parse(ins, this);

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

	/**
	 * Turns off external general and parameter entities; if the parser rejects either feature the
	 * exception is dropped and parsing goes on with its defaults.
	 */
	private static void disableExternalEntities(SAXParserFactory spf) {
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// the platform parser may not support these features; parse anyway
		}
	}

	public void endDocument() throws SAXException {
	}

	public void startDocument() throws SAXException {
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		tempVal = "";
		if (localName.equalsIgnoreCase("tree")) {
			for (int i = 0; i < attributes.getLength(); i++) {
				String strKey = attributes.getLocalName(i);
				// The value is looked up by the attribute's local name rather than by index i.
				String strValue = attributes.getValue(strKey);
				if (strKey.equalsIgnoreCase("message")) {
					strRes = strValue;
				}
				if (strKey.equalsIgnoreCase("desc")) {
					strDesc = strValue;
				}
			}
		}

		// Each devices element replaces all three collections, so only the last devices element in
		// a document survives.
		if (localName.equalsIgnoreCase(("devices"))) {
			privatexmlList = new ArrayList<Hashtable<String, String>>();
			deviceIDList = new ArrayList<String>();
			deviceslist =new JSONObject();
		}

		else if (localName.equalsIgnoreCase("device")) {
			tableData = new Hashtable<String, String>();
			device =new JSONObject();
		}
	}

	// read character data - we have element values in it
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one text node in several chunks, so chunks are appended here. The buffer
		// is cleared when any element starts and after a recognised field element closes.
		tempVal += new String(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Returns early so a closing devices element cannot fall into the field branches below.
		if (localName.equalsIgnoreCase("devices")) {
			return;
		}
		if (localName.equalsIgnoreCase("device")) {
			privatexmlList.add(tableData);
				try {
					// If the device had no ReferencingFolder, getString throws and the catch
					// prints it. The Hashtable is still in privatexmlList, but the device gets no
					// entry in deviceslist.
					deviceslist.put(device.getString("ReferencingFolder").replaceAll("/",""), device);
					} catch (JSONException e) {
					e.printStackTrace();
				}
		}

		else if (localName.equalsIgnoreCase("Identifier")) {
			tableData.put("Identifier", tempVal.trim());
			try {
				device.put(localName, tempVal.trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The identifier is also kept in a flat list in document order, and duplicates are
			// kept.
			deviceIDList.add(tempVal.trim());
			if(tempVal.trim().equalsIgnoreCase(strDeviceID))
				isDeviceExist = true;
			tempVal = "";
		}
		else if (localName.equalsIgnoreCase("Name")) {
			tableData.put("Name", tempVal.trim());
			try {
				device.put(localName, tempVal.trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			tempVal = "";
		}
		else if (localName.equalsIgnoreCase("ReferencingFolder")) {
			tableData.put("ReferencingFolder", tempVal.trim());
			try {
				device.put(localName, tempVal.trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			tempVal = "";
		}
		else if (localName.equalsIgnoreCase("Type")) {
			tableData.put("Type", tempVal.trim());
			try {
				device.put(localName, tempVal.trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			tempVal = "";
		}
		
		else if (localName.equalsIgnoreCase("isEmpty")) {
			tableData.put("isEmpty", tempVal.trim());
			try {
				device.put(localName, tempVal.trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any device whose isEmpty text is "true" in any case sets the flag for the whole
			// listing.
			if(tempVal.trim().equalsIgnoreCase("true"))
				isDeviceEmpty= true;
			tempVal = "";
		}
		else if (localName.equalsIgnoreCase("BackupTime")) {
			tableData.put("BackupTime", tempVal.trim());
			try {
				device.put(localName, tempVal.trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			tempVal = "";
		}
		else if (localName.equalsIgnoreCase("BackupTime")) {
			tableData.put("BackupTime", tempVal.trim());
			try {
				device.put(localName, tempVal.trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			tempVal = "";
		}
		else if (localName.equalsIgnoreCase("Nickname")) {
			tableData.put("Nickname", tempVal.trim());
			try {
				device.put(localName, tempVal.trim());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			tempVal = "";
		}
	}

	/**
	 * Returns the live list, not a copy, and it is null if no devices element was parsed.
	 */
	public ArrayList<Hashtable<String, String>> getDeviceList() {
		return privatexmlList;
	}
	
	public boolean isDeviceEmpty() {
		return isDeviceEmpty;
	}
	public ArrayList<String> getDeviceIDList() {
		return deviceIDList;
	}

	/**
	 * Wraps the map under a "devices" key, for example {"devices":{"Phone":{...}}}. With org.json,
	 * putting a null map removes the key, so before any parse this yields "{}".
	 */
	public String getDevicesList() {
		JSONObject devices =new JSONObject();
			try {
				devices.put("devices", deviceslist);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return devices.toString();
	}
}
