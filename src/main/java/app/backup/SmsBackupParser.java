/*
 * Reads an SMS backup XML file with SAX and turns each SMS element into an SmsMessage, collected
 * in document order. parse drives the parser with this object as handler. startElement records the
 * thread id from the latest SMSThread element and stamps it on every SMS that follows. The message
 * list is a field that is never cleared, so calling parse again on the same instance appends to
 * the earlier results.
 */
package app.backup;

import java.io.File;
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

public class SmsBackupParser extends DefaultHandler
{
	List<SmsMessage> messages = new ArrayList<SmsMessage>();
	private String currentThreadId;
	String msgCount;
	
	public List<SmsMessage> parse(File file)
	{
		SAXParserFactory sfact = SAXParserFactory.newInstance();
		try
		{
			SAXParser sp = sfact.newSAXParser();
			sp.parse(file, this);
		}
		catch(ParserConfigurationException pce)
		{
			pce.printStackTrace();
		}
		catch(SAXException se)
		{
			se.printStackTrace();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
		
		// Parse errors are only printed; the caller gets whatever messages were collected before
		// the failure, possibly an empty list.
		return messages;
	}

	// Keep external entities from being loaded.
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void endElement(String uri,String localName,String qName) {
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if(qName.equalsIgnoreCase("SMSThread"))
		{
			// The thread id stays set after the SMSThread closes, because endElement does nothing;
			// an SMS that appears before any SMSThread gets a null thread id.
			currentThreadId = attributes.getValue("threadId");
			msgCount = attributes.getValue("msgCount");
		}
		
		if(qName.equalsIgnoreCase("SMS"))
		{
		SmsMessage message = new SmsMessage();
		message.setThreadId(currentThreadId);
		for(int i=0;i<attributes.getLength();i++)
		{
			String local_name = attributes.getLocalName(i);
			String value = attributes.getValue(local_name);
			if(local_name.equalsIgnoreCase("eventid"))
			{
				message.setEventId(value);
			}
			else if(local_name.equalsIgnoreCase("address"))
			{
				
				// A missing or empty address becomes "Unknown", and displayname below follows the
				// same rule. Attribute names not listed in this chain are ignored.
				if(value!=null&&(!value.equalsIgnoreCase("")))
					   message.setAddress(value);
				   else
					   message.setAddress("Unknown");
			}
			else if(local_name.equalsIgnoreCase("body"))
			{
				message.setBody(value);
			}
			else if(local_name.equalsIgnoreCase("type"))
			{
				message.setType(value);
			}
			else if(local_name.equalsIgnoreCase("status"))
			{
				message.setStatus(value);
			}
			else if(local_name.equalsIgnoreCase("read"))
			{
				message.setRead(value);
			}
			else if(local_name.equalsIgnoreCase("date"))
			{
				message.setDate(value);
			}
			else if(local_name.equalsIgnoreCase("displayname"))
			{
				  if(value!=null&&(!value.equalsIgnoreCase("")))
					   message.setDisplayName(value);
				   else
					   message.setDisplayName("Unknown");
			}
			else if(local_name.equalsIgnoreCase("sdate"))
			{
				message.setServiceDate(value);
			}
		}
		messages.add(message);
		}
	}
	
	
}
