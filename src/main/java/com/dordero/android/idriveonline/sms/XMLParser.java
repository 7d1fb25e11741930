/*
 * Parses XML responses with SAX and, only for request type 8, gathers attributes of "tree" and
 * "item" elements into string hashtables. The constructor fixes the request type; one of the
 * parseDocument overloads then drives the SAX callbacks, of which only startElement does work.
 * startElement fills totalList, the response status, the error or success message and the md5
 * flag, which the getters read afterwards. Fields are never reset between parses, so reusing an
 * instance keeps earlier values.
 */
package com.dordero.android.idriveonline.sms;

import android.content.Context;
import android.os.Build;

import com.dordero.android.idriveonline.util.Utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler{
	/**
	 * Selects what startElement handles; any value other than 8 leaves every result at its initial
	 * value.
	 */
	int nReqType = 0;
	String strRes = "";
	String strErrorMessage = "";
	String strSuccessMessage = "";
	String strFileCount = "";
	String strPath = "";
	Boolean isApiTypeMd5 = false;
	/**
	 * One map for all "tree" elements: their attributes merge into it, and the same instance is
	 * inserted into totalList for each tree.
	 */
	Hashtable<String, String> tableData = null;
	Hashtable<String, String> tableDriveDetails = null;
	ArrayList<Hashtable<String, String>> totalList = null;
	/**
	 * Index for the next totalList insertion, advanced once per tree or item element.
	 */
	int listIndex=0;
	StringBuffer strLinkBuffer=null;
	Context myCon;
	String filePath;
	ArrayList<Hashtable<String, String>> phoneData = null;
	String strDeviceID ="";
	String strDeviceName="";
	
	/**
	 * The context here serves only to read the device ID; myCon stays null until the stream
	 * overload sets it.
	 */
	public XMLParser(int type,Context c) {
		nReqType = type;
			tableData = new Hashtable<String, String>();
		totalList = new ArrayList<Hashtable<String,String>>();
		listIndex = 0;
		strRes = "";
		strErrorMessage = "";
		strSuccessMessage = "";
		strLinkBuffer = new StringBuffer();
		strDeviceID= Utility.getDeviceID(c);
		strDeviceName = android.os.Build.MODEL;
		
	}
	
	/**
	 * Parse errors propagate to the caller. Setting myCon to a non-null context also makes
	 * startElement keep item rows out of totalList.
	 */
	public void parseDocument(InputStream xmlBytes,Context c,String path) throws ParserConfigurationException, SAXException, IOException {
		myCon = c;
		filePath = path;
		SAXParserFactory spf = SAXParserFactory.newInstance();
    SAXParser sp = spf.newSAXParser();
    sp.parse(new InputSource(xmlBytes), this);
	}
	
	/**
	 * Exceptions are printed and swallowed, so a failed parse leaves getResponse returning an
	 * empty string.
	 */
	public void parseDocument(String xmlBytes) {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try {
			SAXParser saxParser = saxParserFactory.newSAXParser();
			// getBytes encodes with the platform default charset.
			InputStream stream = new ByteArrayInputStream(xmlBytes.getBytes());
			saxParser.parse(new InputSource(stream), (DefaultHandler) this);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	// External entities are never loaded.
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		return new InputSource(new StringReader(""));
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		
	}

	public void endDocument() throws SAXException {
		
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
			
	}

	public void startDocument() throws SAXException {
		

	}

	public void startElement(String nameSpaceUri, String localNameOfElement, String rawName, Attributes attributes) throws SAXException {
		
		if (nReqType == 8) {
			if (localNameOfElement.equals("tree")) {
				for (int i = 0; i < attributes.getLength(); i ++) {
					String strAttKey = attributes.getLocalName(i);
					String strAttValue = attributes.getValue(strAttKey);
					// Only the first "message" attribute is kept, because strRes must still be
					// empty for the assignment.
					if (strRes.equals("") && strAttKey.equalsIgnoreCase("message")) {
						strRes = strAttValue;
					}
					
					if(strAttKey.equalsIgnoreCase("api_type")){
						if(strAttValue.equalsIgnoreCase("md5")){
							isApiTypeMd5 = true;
						}
					}
					
					// Runs for every attribute, so desc is fetched again each time. For example,
					// message="ERROR" desc="Bad" gives strErrorMessage "Bad". The success branch
					// matches "SUCCESS" case-sensitively.
					if (strRes.equalsIgnoreCase("error")) {
						strErrorMessage = attributes.getValue("desc");
					} else if (strRes.equals("SUCCESS")){
						strSuccessMessage = attributes.getValue("desc");
					}
					
					tableData.put(strAttKey, strAttValue);
				
				}

				totalList.add(listIndex, tableData);
				listIndex = listIndex +1;
			}else if(localNameOfElement.equals("item")){
				// Unlike trees, each item gets a fresh map, so rows stay independent.
				tableDriveDetails = new Hashtable<String, String>();
				
				for (int i = 0; i < attributes.getLength(); i ++) {
					String strAttKey = attributes.getLocalName(i);
					String strAttValue = attributes.getValue(strAttKey);

		
					tableDriveDetails.put(strAttKey, strAttValue);
				
				}
				// Rows are stored only when myCon is null, which holds for the string overload
				// unless the stream overload ran first.
				if(myCon==null)
				{
				 totalList.add(listIndex, tableDriveDetails);
				}
				listIndex = listIndex +1;
				
			}
		}
		
	}

	public ArrayList<Hashtable<String, String>> getTotalList() {
		return totalList;
	}
	 
	public String getResponse() {
		return strRes;
	}
	
	public String getErrorMessage() {
		return strErrorMessage;
	}
	
	/**
	 * Holds the desc of a tree whose message was exactly "SUCCESS".
	 */
	public String getForgotPassMessage() {
		return strSuccessMessage;
	}
	
	public String getFilecount() {
		return strFileCount;
	}
	
	public String getFilePath() {
		return strPath;
	}
	
	public String getShareLink() {
		return strLinkBuffer.toString();
	}
	
	public Boolean isApiTypeMd5() {
		return isApiTypeMd5;
	}	
}
