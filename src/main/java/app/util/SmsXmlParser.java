/*
 * SAX handler that turns SMS backup XML into a list of threads, each one a list of SmsMessage.
 * parseFile runs the parse with this handler: startElement opens a thread for each SMSThread and a
 * message for each SMS, filling fields from attributes, and endElement completes them. Two layouts
 * are supported, chosen by whether the Conversations root carries attributes. With attributes,
 * body and display name come from child element text gathered by characters, and each message is
 * added at its end tag. Without them, those fields come from SMS attributes and each message is
 * added at its start tag. Call getConversations after parsing to read the results.
 */
package app.util;

import android.util.Log;

import app.backup.SmsMessage;
import app.calendar.Profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * <SAX handler for parsing SMS conversation XML content>
 *
 */
public class SmsXmlParser extends DefaultHandler {
	String path;

	/**
	 * Cleared at every start tag and replaced after displayname and body, so it holds only the
	 * text since the latest start tag.
	 */
	StringBuilder buffer = new StringBuilder();
	private Profile accountInfo = null;
	private Integer count = 0;
	/**
	 * The value of the latest Zone element, copied onto each later message as its sent date; empty
	 * until a Zone is seen.
	 */
	private String zone = "";
	/**
	 * Carries over to the next thread if that SMSThread has no threadId attribute.
	 */
	private String threadId = "";
	private boolean inConversations = false;
	
	
	SmsMessage currentSms = null;
	
	List<SmsMessage> currentThread = null;
	List<List<SmsMessage>> conversations = new ArrayList<List<SmsMessage>>();
	/**construction storing the xml file path
	 * 
	 * @param xmlFilePath
	 */
	public SmsXmlParser(String xmlFilePath) {

		this.path = xmlFilePath;
	}

	public List<List<SmsMessage>> getConversations() {
		return conversations;
	}

	/**
	 * parseFile from a given path and handle the exceptions
	 */
	public void parseFile(File file) {
		// Parses the given file and ignores the path field. Errors are printed, not thrown, so
		// conversations keeps whatever threads were finished before a failure.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		FileInputStream is = null;
		try {
			SAXParser sp = spf.newSAXParser();

			is = new FileInputStream(file.getPath());
			InputSource inSrc = new InputSource(is);
			// Declares the byte stream as UTF-8 for the parser.
			inSrc.setEncoding("UTF-8");
			sp.parse(inSrc, this);
		} catch (SAXException saxException) {
			if (conversations != null && conversations.size() > 0) {
				List<SmsMessage> lastThread = conversations.get(conversations.size() - 1);
				for (int i = 0; i < lastThread.size(); i++) {
					System.out.println(lastThread.get(i).body);
				}
			}
			saxException.printStackTrace();
		} catch (ParserConfigurationException parserException) {
			if (conversations != null && conversations.size() > 0) {
				List<SmsMessage> lastThread = conversations.get(conversations.size() - 1);
				for (int i = 0; i < lastThread.size(); i++) {
					System.out.println(lastThread.get(i).body);
				}
			}
			parserException.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
			}
		}
	}

	/**
	 * External entities are never loaded; an empty source is returned instead.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one text node in several calls, so pieces are appended rather than
		// assigned.
		buffer.append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/**
	 * Handle the end tags here
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		try {
			if (localName.equalsIgnoreCase("Timezone")) {
				

			} else if (localName.equalsIgnoreCase("SMSThread")) {
				// Threads with no messages are dropped and never reach conversations.
				if (currentThread.size() > 0) {
					conversations.add(currentThread);
				}
			} else if (localName.equalsIgnoreCase("Conversations")){
			} else if(localName.equalsIgnoreCase("displayname")) {
				if (!inConversations)
					return;
				// An empty displayname element becomes "Unknown".
				currentSms.setDisplayName(buffer != null && buffer.length() > 0 ? buffer.toString() : "Unknown");
				buffer = new StringBuilder();
			} else if(localName.equalsIgnoreCase("body")) {
				if (!inConversations)
					return;
				currentSms.setBody(buffer.toString());
				buffer = new StringBuilder();
			} else if (localName.equalsIgnoreCase("SMS")) {
				if (!inConversations)
					return;
				// Adding at the end tag ensures the child body and displayname text is already set
				// on the message.
				currentThread.add(currentSms);
			}
		} catch (Exception e) {
			// Exceptions are printed and not rethrown, so one bad element does not stop the parse.
			e.printStackTrace();
		}
	}

	@Override
	public void startDocument() throws SAXException {
	}

	/**
	 * Handle the various start tags here
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		path = null;
		buffer.setLength(0);
		if (localName.equalsIgnoreCase("Conversations")) {
			// text content of SMS children is only used when the root tag carries attributes
			if (attributes.getLength() > 0) {
				inConversations = true;
			} else {
				inConversations = false;
			}
			try {
				conversations = new ArrayList<List<SmsMessage>>();
			} catch (Exception e) {
				Log.e("Exception::", "In Conversations" + e.getMessage());
			}
		} else if (localName.equalsIgnoreCase("Timezone")) {
			try {
				for (int i = 0; i < attributes.getLength(); i++) {
					String temp = attributes.getLocalName(i);
					String mValue = attributes.getValue(temp);
			

				}
			} catch (Exception e) {
				Log.e("Exception::", "In Timezone");
				e.printStackTrace();
			}
		} else if (localName.equalsIgnoreCase("Zone")) {
			try {
				for (int i = 0; i < attributes.getLength(); i++) {
					String temp = attributes.getLocalName(i);
					String mValue = attributes.getValue(temp);
					// Whatever the attribute names, the last attribute value of a Zone element is
					// the one kept.
					zone = mValue;
				}
			} catch (Exception e) {
				Log.e("Exception::", "In zone");
				e.printStackTrace();
			}
		} else if (localName.equalsIgnoreCase("SMSThread")) {
			currentThread = new ArrayList<SmsMessage>();
			try {
				for (int i = 0; i < attributes.getLength(); i++) {
					String temp = attributes.getLocalName(i);
					// The attribute name is matched without regard to case.
					if (temp.equalsIgnoreCase("threadId")) {
						threadId = attributes.getValue(temp);
					}
				}
			} catch (Exception e) {
				Log.e("Exception::", "In SMSThread");
				e.printStackTrace();
			}
		} else if (localName.equalsIgnoreCase("SMS")) {
			currentSms = new SmsMessage();
			try {
			
				for (int i = 0; i < attributes.getLength(); i++) {
					String temp = attributes.getLocalName(i);
					String mValue = attributes.getValue(temp);
					
					if (temp.equalsIgnoreCase("eventid")) {
						currentSms.setEventId(mValue);
					} else if (temp.equalsIgnoreCase("address")) {
						// A null or empty address is stored as "Unknown".
						if (mValue == null || (mValue != null && mValue.equalsIgnoreCase("")))
							mValue = "Unknown";
						currentSms.setAddress(mValue);
					} else if (temp.equalsIgnoreCase("body")) {
						if (!inConversations) {
							currentSms.setBody(mValue);
						}
					} else if (temp.equalsIgnoreCase("type")) {
						currentSms.setType(mValue);
					} else if (temp.equalsIgnoreCase("status")) {
						currentSms.setStatus(mValue);
					} else if (temp.equalsIgnoreCase("read")) {
						currentSms.setRead(mValue);
					} else if (temp.equalsIgnoreCase("date")) {
						currentSms.setDate(mValue);
					} else if (temp.equalsIgnoreCase("displayname")) {
						if (!inConversations) { 
							if (mValue == null || (mValue != null && mValue.equalsIgnoreCase("")))
									mValue = "Unknown";
							currentSms.setDisplayName(mValue);
						}
					} else if (temp.equalsIgnoreCase("sdate")) {
						currentSms.setServiceDate(mValue);
					}
				}
				// Every message gets the current thread id and zone after its attributes are read.
				currentSms.setThreadId(threadId);
				currentSms.setSentDate(zone);
				// In the attribute layout, no end-tag processing follows for SMS, so the message
				// is added here.
				if (!inConversations) 
					currentThread.add(currentSms);
			} catch (Exception e) {
				Log.e("Exception::", "In SMS");
				e.printStackTrace();
			}
	}}



}
