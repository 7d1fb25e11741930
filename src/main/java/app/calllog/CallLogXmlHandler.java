/*
 * Reads a call log XML file with SAX and turns each call element into a CallLogEntry, stored in a
 * table keyed by the order in which the elements appear. parseFile drives the parse with this
 * handler as the callback, and getCalls exposes the table afterwards.
 */
package app.calllog;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CallLogXmlHandler extends DefaultHandler{
	
	/**
	 * Keys run 0, 1, 2 from callCount; neither the table nor the counter is reset, so a second
	 * parseFile appends after the first file's entries.
	 */
	Hashtable <Integer, CallLogEntry> calls = new Hashtable <Integer, CallLogEntry>();
	CallLogEntry currentCall = null;

		int callCount = 0;
		
		Context context = null;
		
		public Hashtable <Integer, CallLogEntry> getCalls()
		{
			return calls;
		}
		
		public void parseFile(Context context, String filepath)
		{ 
			// Initialize context
			this.context=context;
			
			File inputFile=new File(filepath);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// The parser does not support these features; it parses with its defaults.
			}
			try {
				SAXParser sp = spf.newSAXParser();
				// Any parse or I/O error is printed and swallowed, leaving the entries read before
				// it in the table.
				sp.parse(inputFile, this);
			} catch (SAXException | ParserConfigurationException | IOException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void characters(char[] temp, int start, int length) {
		}

		@Override
		public void endDocument() {
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (qName.equalsIgnoreCase("callLog")) {
			}
		}

		@Override
		public void startDocument() {
			
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			// Element names match regardless of case; an attribute missing from the element is
			// passed on as null.
			if (qName.equalsIgnoreCase("call")) {
				currentCall = new CallLogEntry();
					currentCall.setCallLogIdentifier(atts.getValue("callLogIdentifier"));
				
				currentCall.setName(atts.getValue("name"));
				currentCall.setNumber(atts.getValue("number"));
				currentCall.setCallLogType(atts.getValue("callLogType"));
				currentCall.setDate(atts.getValue("date"));
				currentCall.setDuration(atts.getValue("duration"));
				calls.put(callCount,currentCall );
				callCount++;
			}
		}
	}
