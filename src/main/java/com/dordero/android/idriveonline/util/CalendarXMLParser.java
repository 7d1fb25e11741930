/*
 * Builds calendar events from an XML export with a SAX handler. parseDocument registers this
 * object as the handler. startElement opens a new CalendarInfo and fresh reminder lists at each
 * event element and clears the text buffer at each field element. characters collects the field's
 * text into tempVal, and endElement converts that text and stores it on the current event. When an
 * event element closes, the event goes into CalendarEvents_parsed keyed by its id, and the id is
 * appended to getEventId, so the list keeps document order while the table gives lookup by id.
 */
package com.dordero.android.idriveonline.util;

import com.dordero.android.idriveonline.phone.CalendarInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CalendarXMLParser extends DefaultHandler {
	/**
	 * Text of the field being read, shared by characters, which fills it, and endElement, which
	 * consumes and clears it.
	 */
	String tempVal = "";
	private CalendarInfo cal_info = null;
	/**
	 * Per-event reminder lists; each relativeOffset or alarmtype element appends one entry, so an
	 * event with two alarms ends with two entries in each.
	 */
	private ArrayList<String> remainder_method, remainder_min;
	/**
	 * Number of events finished so far; it is the index for the next getEventId entry and the
	 * replacement for event ids of 12 or more characters.
	 */
	private Integer counter = 0;
	public ArrayList<String> getEventId = new ArrayList<String>();

	public Hashtable<String, CalendarInfo> CalendarEvents_parsed = new Hashtable<String, CalendarInfo>();

	String version = null;
	/**
	 * False only until the first characters callback; nothing in this class sets it back, so every
	 * later callback takes the append-or-replace path.
	 */
	boolean repeat = false;

	public CalendarXMLParser(String version) {
		this.version = version;
	}

	/**
	 * Parse failures of any kind are printed and swallowed, so callers get whatever events were
	 * completed before the error and never see an exception.
	 */
	public void parseDocument(File f) {
		// get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			// do not resolve external entities
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception fe) {
				// If the parser rejects these features the error is only printed, and parsing goes
				// ahead with the parser's defaults.
				fe.printStackTrace();
			}
			// get a new instance of
			// parser
			SAXParser sp = spf.newSAXParser();
			// parse the file and also
			// register this class for
			// callbacks
			sp.parse(f, this);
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
			String qName, Attributes attrs) throws SAXException {
		version = null;
		// Clearing tempVal at each listed field start makes the next characters call replace
		// rather than append, since it appends only to non-blank text.
		if (localName.equalsIgnoreCase("event")) {
			// A new event replaces the reference to the previous one, which endElement stored when
			// that event element closed.
			cal_info = new CalendarInfo();
			remainder_min = new ArrayList<String>();
			remainder_method = new ArrayList<String>();
		} else if (localName.equalsIgnoreCase("calendarType"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("calendarTitle"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("eventIdentifier"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("title"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("isAllDay"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("location"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("notes"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("startDate"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("endDate"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("timeZone"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("relativeOffset"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("alarmtype"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("rrule"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("frequency"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("interval"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("byDate"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("byDay"))
			tempVal = "";
		else if (localName.equalsIgnoreCase("event"))
			tempVal = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The parser may deliver one text node in several chunks. After the first callback, a
		// chunk replaces tempVal when the held text is null or blank and is appended otherwise.
		// For example, chunks "Team " and "meeting" give "Team meeting", while indentation
		// whitespace held in tempVal is overwritten by the first real chunk.
		if (repeat == false) {
			tempVal = new String(ch, start, length);
		} else {
			if (tempVal != null) {
				if (tempVal.trim().equalsIgnoreCase("\n")
						|| tempVal.trim().equalsIgnoreCase("")) {
					tempVal = new String(ch, start, length);
				} else {
					tempVal += new String(ch, start, length);
				}

			} else {
				tempVal = new String(ch, start, length);

			}
		}
		repeat = true;
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Every branch runs inside this try, so a bad value such as a non-numeric date loses only
		// that field and parsing continues with the next element.
		try {
			if (localName.equalsIgnoreCase("calendarType")) {

				cal_info.setCalendarID(tempVal);
				tempVal = "";
			} else if (localName.equalsIgnoreCase("calendarTitle")) {
				cal_info.setAccountName(tempVal);
				tempVal = "";
			} else if (localName.equalsIgnoreCase("eventIdentifier")) {
				// ids of 12 or more characters are replaced by the running counter
				if (tempVal.length() < 12)
					cal_info.setEventID(tempVal);
				else
					cal_info.setEventID("" + counter);
				tempVal = "";
			} else if (localName.equalsIgnoreCase("title")) {
				cal_info.settitle(tempVal);
				tempVal = "";
			} else if (localName.equalsIgnoreCase("isAllDay")) {
				cal_info.setAllDay(tempVal);
				tempVal = "";
			} else if (localName.equalsIgnoreCase("location")) {
				cal_info.setEventLocation(tempVal);
				tempVal = "";
			} else if (localName.equalsIgnoreCase("notes")) {
				cal_info.setDescription(tempVal);
				tempVal = "";
			} else if (localName.equalsIgnoreCase("startDate")) {
				// Only the part before the last '.' is kept so that Long.valueOf accepts it, e.g.
				// "1700000000.25" becomes 1700000000; endDate follows the same rule.
				if (tempVal.contains(".")) {
					int index = tempVal.lastIndexOf(".");
					tempVal = tempVal.substring(0, index);
				}
				cal_info.setStartTime(Long.valueOf(tempVal));
				tempVal = "";
			} else if (localName.equalsIgnoreCase("endDate")) {
				if (tempVal.contains(".")) {
					int index = tempVal.lastIndexOf(".");
					tempVal = tempVal.substring(0, index);
				}
				cal_info.setEndTime(Long.valueOf(tempVal));
				tempVal = "";
			} else if (localName.equalsIgnoreCase("timeZone")) {
				try {
					// Text such as "Europe/Paris (offset 3600)" is cut one character before the
					// last '(' to drop the space, giving "Europe/Paris". If no '(' is present,
					// substring throws and the inner catch leaves the time zone unset.
					if (tempVal.contains("offset")) {
						int index = tempVal.lastIndexOf("(");
						tempVal = tempVal.substring(0, index - 1);
					}
					cal_info.seteventTimezone(tempVal);
				} catch (Exception e) {
					e.printStackTrace();
				}

				tempVal = "";
			} else if (localName.equalsIgnoreCase("relativeOffset")) {
				if (tempVal.contains(".")) {
					int index = tempVal.lastIndexOf(".");
					// Drops a leading minus sign and the fraction, e.g. "-900.0" and "900.0" both
					// become "900". Values without a '.' are added unchanged.
					tempVal = tempVal.substring(tempVal.startsWith("-") ? 1 : 0, index);
				}
				// The same list object is appended to and passed again, so the event holds every
				// reminder minute read so far for this event.
				remainder_min.add(tempVal);
				cal_info.setReminderMin(remainder_min);
				tempVal = "";
			} else if (localName.equalsIgnoreCase("alarmtype")) {
				// Alarm types build up in their own per-event list in document order, alongside
				// the minutes list.
				remainder_method.add(tempVal);
				cal_info.setReminderMethod(remainder_method);
				tempVal = "";
			} else if (localName.equalsIgnoreCase("rrule")) {
				cal_info.setRrule(tempVal);
				tempVal = "";
			} else if (localName.equalsIgnoreCase("frequency")) {
				// A literal "null" leaves the field unset and tempVal uncleared. Non-numeric text
				// makes Integer.valueOf throw, which the outer catch handles. byDate and byDay
				// skip "null" the same way.
				if (!tempVal.equalsIgnoreCase("null")) {
					cal_info.setFreq(Integer.valueOf(tempVal));
					tempVal = "";
				}
			} else if (localName.equalsIgnoreCase("interval")) {
				if (!tempVal.equalsIgnoreCase("null")) {
					cal_info.setInterval(Integer.valueOf(tempVal));
					tempVal = "";
				}
			} else if (localName.equalsIgnoreCase("byDate")) {
				if (!tempVal.equalsIgnoreCase("null")) {
					cal_info.setByDate(tempVal);
					tempVal = "";
				}
			} else if (localName.equalsIgnoreCase("byDay")) {
				if (!tempVal.equalsIgnoreCase("null")) {
					cal_info.setByDay(tempVal);
					tempVal = "";
				}
			} else if (localName.equalsIgnoreCase("event")) {
				tempVal = "";
				// An event whose id is already in the table replaces the earlier entry there,
				// while getEventId still gains both ids.
				CalendarEvents_parsed.put(cal_info.getEventID(), cal_info);
				// counter equals the list size here, so add(counter, ...) appends. An exception
				// from put skips both the append and the increment.
				getEventId.add(counter, cal_info.getEventID());
				counter += 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live id list in document order, not a copy.
	 */
	public ArrayList<String> getcal_event_info() {
		return getEventId;
	}

	public Hashtable<String, CalendarInfo> getCalendar_Events() {
		return CalendarEvents_parsed;
	}
}
