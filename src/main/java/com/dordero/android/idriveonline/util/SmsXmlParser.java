/*
 * Reads an XML file of SMS conversations into a list of threads, each thread being a list of
 * SMSInfo. parseDocument feeds the file to a SAX parser with this object as handler, and the
 * callbacks build the result in shared fields. A Conversations element starts a fresh result and
 * picks the format: with attributes it is the newer format, without them the older one. In the
 * older format each SMS takes its body and display name from attributes and is stored at its start
 * tag. In the newer format they come from child element text and the SMS is stored at its end tag;
 * getSmsList returns what was built.
 */
package com.dordero.android.idriveonline.util;

import android.util.Log;

import com.dordero.android.idriveonline.phone.CalendarInfo;
import com.dordero.android.idriveonline.sms.SMSInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmsXmlParser extends DefaultHandler 
{
	private Integer counter 				= 0;
	private String timezone 				= "";
	private String threadId 				= "";
	/**
	 * True when the enclosing Conversations element had any attributes; it decides where body and
	 * display name are read from and when an SMS is stored.
	 */
	private boolean isNew   				= false;
	/**
	 * Collects element text between a start tag and the matching end tag.
	 */
	StringBuilder tempVal 					= new StringBuilder();
	private CalendarInfo cal_info 			= null;
	SMSInfo info							= null;
	/**
	 * Messages of the thread being parsed; it joins dispList only when the SMSThread element
	 * closes.
	 */
	List<SMSInfo> smsList					= null;
	/**
	 * Starts empty, so getSmsList gives an empty list when no SMSThread element closes.
	 */
	List<List<SMSInfo>> dispList 			= new ArrayList<List<SMSInfo>>();
	
	String version 							= null;
	
	public SmsXmlParser(String v)
    {
    	version = v;  
    }		
	
	public void parseDocument(File path)
	{
        SAXParserFactory factory 			= null;
        SAXParser parser 					= null;
        FileInputStream fips 				= null;
    	factory 							= SAXParserFactory.newInstance();	    	
	    try 
	    {
			parser 							= factory.newSAXParser();
	        fips 							= new FileInputStream(path.getPath());
	        InputSource inputSource 		= new InputSource(fips);
	        // Declares the byte stream as UTF-8 text for the parser.
	        inputSource.setEncoding("UTF-8");
	    	// Drives the callbacks below, which fill dispList as elements open and close.
	    	parser.parse(inputSource, this);
	    }
	    catch(SAXException e)
	    {
	    	// dispList only holds threads whose end tag was reached, so this prints the bodies of
	    	// the last fully parsed thread before the failure.
	    	if(dispList != null && dispList.size() > 0)
	        {
	    		List<SMSInfo> outer = dispList.get(dispList.size() - 1);
	    		for(int i = 0; i < outer.size(); i++)
	    			System.out.println(outer.get(i).body);
	        }	    	
	    	e.printStackTrace();
	    }
	    catch (ParserConfigurationException e) 
		{
	    	if(dispList != null && dispList.size() > 0)
	        {
	    		List<SMSInfo> outer = dispList.get(dispList.size() - 1);
	    		for(int i = 0; i < outer.size(); i++)
	    			System.out.println(outer.get(i).body);
	        }
	    	e.printStackTrace();
	    }
	    catch (IOException ie) 
		{
	    	ie.printStackTrace();
	    }
	    catch (Exception ie) 
		{
	    	ie.printStackTrace();
	    }
	    finally
	    {
	    	// Runs on success and on every caught failure, so the file stream is closed either
	    	// way.
	    	try
	    	{
	    		if(fips != null)
	    			fips.close();
	    	}
	    	catch (IOException ie)
	    	{
	    		ie.printStackTrace();
	    	}
	    }
	}
	
	@Override
	public void startDocument() throws SAXException 
	{
	}
	
	@Override
	public void endDocument() throws SAXException 
	{
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
	                        String qName, Attributes atts) throws SAXException 
	{
		version 						= null;
		tempVal.setLength(0);
		if(localName.equalsIgnoreCase("Conversations"))
		{
			// Any attribute at all marks the newer format; the attribute values are not read.
			if(atts.getLength() > 0)
			     isNew = true;     
			else
			     isNew = false;	
			try 
		    {
				// A second Conversations element in the same file drops the threads collected so
				// far.
				dispList = new ArrayList<List<SMSInfo>>();			    
		    } 
		    catch(Exception e)
		    {
		    	Log.e("Exception::", "In Conversations" + e.getMessage());
		    }
		}
		else if(localName.equalsIgnoreCase("Timezone"))
		{
			try 
			{
				for(int idx = 0; idx < atts.getLength(); idx++) 
				{
			        String attName 			= atts.getLocalName(idx);
			        String attValue 		= atts.getValue(attName);
				}
			} 
			catch (Exception e) 
			{
				Log.e("Exception::", "In Timezone");
				e.printStackTrace(); 
			}
		}
		else if(localName.equalsIgnoreCase("Zone"))
		{
			try 
			{
				// Each attribute overwrites timezone, so with two attributes the second value is
				// kept.
				for(int idx = 0; idx < atts.getLength(); idx++) 
				{
			        String attName 			= atts.getLocalName(idx);
			        String attValue 		= atts.getValue(attName);					
			        timezone = attValue;
				}
			} 
			catch (Exception e) 
			{
				Log.e("Exception::", "In zone");
				e.printStackTrace(); 
			}				
		}
		else if(localName.equalsIgnoreCase("SMSThread"))
        {
			// Only one thread list is open at a time; nested SMSThread elements would replace it.
			smsList 						= new ArrayList<SMSInfo>();
			try 
			{
				for(int idx = 0; idx < atts.getLength(); idx++) 
				{
			        String attName 			= atts.getLocalName(idx);
			        // If the attribute is absent, threadId keeps the value from the previous
			        // thread.
			        if(attName.equalsIgnoreCase("threadId"))
			        	threadId 			= atts.getValue(attName);
				}
			} 
			catch (Exception e) 
			{
				Log.e("Exception::", "In SMSThread");
				e.printStackTrace(); 
			}
        }
		else if(localName.equalsIgnoreCase("SMS"))
        {
			info 							= new SMSInfo();
			try 
			{
				for(int idx = 0; idx < atts.getLength(); idx++) 
				{
			        String attName 			= atts.getLocalName(idx);
			        String attValue 		= atts.getValue(attName);
			        if(attName.equalsIgnoreCase("eventid"))
			        	info.setEventID(attValue);
			        else if(attName.equalsIgnoreCase("address"))
			        {
			        	// An empty address is stored as "Unknown"; for example address="" gives
			        	// "Unknown".
			        	if(attValue != null && !attValue.equalsIgnoreCase(""))
			        	     info.setAddress(attValue);
			        	else
			        	     info.setAddress("Unknown");
			        }
			        else if(attName.equalsIgnoreCase("body"))
			        {
			        	// In the newer format the body comes from a body element instead, so this
			        	// attribute is ignored.
			        	if(!isNew)
			        	   info.setBody(attValue);			        	
			        }
			        else if(attName.equalsIgnoreCase("type"))
			        	info.setType(attValue);
			        else if(attName.equalsIgnoreCase("status"))
			        	info.setStatus(attValue);
			        else if(attName.equalsIgnoreCase("read"))
			        	info.setRead(attValue);
			        else if(attName.equalsIgnoreCase("date"))
			        	info.setDate(attValue);
			        else if(attName.equalsIgnoreCase("displayname"))
			        {
			        	if(!isNew)
			        	{
			        		if(attValue != null && !attValue.equalsIgnoreCase(""))
			        	        info.setDisplayName(attValue);
			        		else
			        		    info.setDisplayName("Unknown");
			        	}
			        }
			        else if(attName.equalsIgnoreCase("sdate"))
			        	info.setsDate(attValue);
				}
				// Every SMS gets the id of its enclosing thread and the last timezone read from a
				// Zone element.
				info.setThreadId(threadId);
		        info.setTimeZone(timezone);				
				// The older format has no child elements to wait for, so the message is stored as
				// soon as its attributes are read.
				if(!isNew)
				    smsList.add(info);
			} 
			catch (Exception e) 
			{
				Log.e("Exception::", "In SMS");
				e.printStackTrace(); 
			}				
        }		
	}
	
	@Override
	public void characters(char[] ch,
	                    int start,
	                    int length)
	throws SAXException 
	{
	     // Text is cleared at every start tag, so a displayname or body holds only its own text.
	     tempVal.append(ch, start, length);
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{
		try
		{
			if(localName.equalsIgnoreCase("Timezone"))
			{
				
			}
			else if(localName.equalsIgnoreCase("SMSThread"))
			{
				// Adds the thread's list even when it holds no messages.
				dispList.add(smsList);
			}
			else if(localName.equalsIgnoreCase("Conversations"))
			{
				
			}
			else if(localName.equalsIgnoreCase("displayname"))
			{
             	// Uses the text gathered since the displayname start tag; empty text becomes
             	// "Unknown".
             	if(isNew)
             	{
	                if(tempVal != null && tempVal.length() > 0)
	                   info.setDisplayName(tempVal.toString());
	                else
	                   info.setDisplayName("Unknown"); 				    		
			    				                   
			        tempVal                 = new StringBuilder(); 
			    }
			}
			else if(localName.equalsIgnoreCase("body"))
			{
             	if(isNew)
             	{
	                info.setBody(tempVal.toString());
			        tempVal = new StringBuilder();
			    }  				
			}
			else if(localName.equalsIgnoreCase("SMS"))
			{
    			// Stored here because the body and displayname children have closed and filled
    			// info by now.
    			if(isNew)
    			  smsList.add(info);							  				    		
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}	
	
	/**
	 * Returns the handler's own list rather than a copy; after a failed parse it holds the threads
	 * finished before the failure.
	 */
	public List<List<SMSInfo>> getSmsList()
	{
		return dispList;	
	}
}
