/*
 * Turns an XML calendar export into Profile objects, one per event element, through SAX callbacks.
 * startElement starts a new Profile with fresh offset and alarm lists at each event and clears the
 * text buffer at each known field, characters collects the field's text, and endElement copies
 * that text into the current Profile through its setters. When an event closes, the Profile is
 * filed in eventsById and its identifier is appended to eventIds. parse4 drives the whole parse;
 * results are read through the getters afterwards, and they accumulate if the same instance parses
 * again.
 */
package app.util;

import app.calendar.Profile;

import java.io.File;
import java.io.IOException;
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

public class SyncService extends DefaultHandler {

	/**
	 * Recreated at each event start; the same list object is handed to the Profile and keeps
	 * growing as that event's elements are read.
	 */
	private ArrayList<String> offsets;
    private ArrayList<String> alarmTypes;
    String text = "";
    private Profile event = null;
    /**
     * Position of the next event, used as the insertion index into eventIds and as the fallback
     * identifier for long ones.
     */
    private Integer eventIndex = 0;
    public ArrayList<String> eventIds = new ArrayList<String>();
    /**
     * Keyed by the value stored through setEmail; a repeated identifier replaces the earlier
     * Profile here while eventIds keeps both entries.
     */
    public Hashtable<String, Profile> eventsById = new Hashtable<>();

    /**
     * Set after the first characters call and never reset, so from then on chunks are appended
     * unless the buffer is blank.
     */
    boolean textSeen = false;
    String sourceName;

    public SyncService(String sourceName) {
        super();
        this.sourceName = sourceName;
    }

    public Hashtable<String, Profile> getEventsById() {
        return eventsById;
    }

    public ArrayList<String> getEventIds() {
        return eventIds;
    }

    /**
     * Any parse or I/O exception is only printed, so the getters then return whatever events were
     * completed before the failure.
     */
    public void parse4(File myFile) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
         try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(myFile, this);

        } catch (SAXException se) {
            se.printStackTrace();
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    // External entities are never loaded
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one element's text over several calls, so chunks are joined.
        // Whitespace-only content, such as indentation, is replaced by the next chunk instead of
        // prefixing it.
        if (!textSeen) {
            text = new String(ch, start, length);
        } else {
            if (text == null) {
                text = new String(ch, start, length);
            } else {
                if (text.trim().equalsIgnoreCase("\n"))
                    text = new String(ch, start, length);
                else if (text.trim().equalsIgnoreCase(""))
                    text = new String(ch, start, length);
                else
                    text = text + new String(ch, start, length);
            }
        }
        textSeen = true;
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // An exception in any branch, such as a non-numeric date, is printed and skips the buffer
        // reset at the end of this method.
        try {
            if (localName.equalsIgnoreCase("calendarType")) {
                event.setToken(text);
            } else if (localName.equalsIgnoreCase("calendarTitle")) {
                event.setStatus(text);
            } else if (localName.equalsIgnoreCase("eventIdentifier")) {
                // Long identifiers are replaced by the event's position in the file
                if(text.length() < 12) {
                    event.setEmail(text);
                }
                else {
                    event.setEmail(eventIndex + "");
                }
            } else if (localName.equalsIgnoreCase("title")) {
                event.setFullName(text);
            } else if (localName.equalsIgnoreCase("isAllDay")) {
                event.setVersion(text);
            } else if (localName.equalsIgnoreCase("location")) {
                event.setPhone(text);
            } else if (localName.equalsIgnoreCase("notes")) {
                event.setAvatar(text);
            } else if (localName.equalsIgnoreCase("startDate")) {
                // Drops the fractional part before parsing, e.g. "12345.678" becomes 12345; text
                // without a dot is parsed unchanged.
                if (text.contains(".")) {
                    int index = text.lastIndexOf(".");
                    text = text.substring(0, index);
                }
                event.setCreatedTime(Long.valueOf(text));
            } else if (localName.equalsIgnoreCase("endDate")) {
                if (text.contains(".")) {
                    int index = text.lastIndexOf(".");
                    text = text.substring(0, index);

                }
                event.setUpdatedTime(Long.valueOf(text));
            } else if (localName.equalsIgnoreCase("timeZone")) {
                try {
                    if (text.contains("offset"))
                        text = text.substring(0, text.lastIndexOf("(") - 1);
                    event.setTitle(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (localName.equalsIgnoreCase("relativeOffset")) {
                if (text.contains("."))
                    text = text.substring(text.startsWith("-") ? 1 : 0, text.lastIndexOf("."));
                offsets.add(text);
                event.setTags(offsets);
            } else if (localName.equalsIgnoreCase("alarmtype")) {
                alarmTypes.add(text);
                event.setItems(alarmTypes);
            } else if (localName.equalsIgnoreCase("rrule")) {
                event.setRrule(text);
            } else if (localName.equalsIgnoreCase("frequency")) {
                // The literal text "null" leaves the field unset; the early return skips the
                // reset, but the next known element clears the buffer anyway.
                if (text.equalsIgnoreCase("null")) {
                    return;
                }
                event.setCount(Integer.valueOf(text));
            } else if (localName.equalsIgnoreCase("interval")) {
                if (text.equalsIgnoreCase("null")) {
                    return;
                }
                event.setTotal(Integer.valueOf(text));
            } else if (localName.equalsIgnoreCase("byDate")) {
                if (text.equalsIgnoreCase("null")) {
                    return;
                }
                event.setByDate(text);
            } else if (localName.equalsIgnoreCase("byDay")) {
                if (text.equalsIgnoreCase("null")) {
                    return;
                }
                event.setByDay(text);
            } else if (localName.equalsIgnoreCase("event")) {
                // eventIndex matches the list's size while only this handler adds to eventIds, so
                // the identifier lands at the end.
                text = "";
                eventsById.put(event.getEmail(), event);
                eventIds.add(eventIndex, event.getEmail());
                eventIndex++;
                return;
            } else {
                return;
            }
            // Reached only after a field was stored; unrecognized elements return earlier and
            // leave the buffer as it was.
            text = "";


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        // Cleared at every element start, so the constructor's value lasts only until parsing
        // begins.
        sourceName = null;
        if (localName.equalsIgnoreCase("event")) {
            event = new Profile();
            offsets = new ArrayList<String>();
            alarmTypes = new ArrayList<String>();

        } else if (localName.equalsIgnoreCase("calendarType")
                || localName.equalsIgnoreCase("calendarTitle")
                || localName.equalsIgnoreCase("eventIdentifier")
                || localName.equalsIgnoreCase("title")
                || localName.equalsIgnoreCase("isAllDay")
                || localName.equalsIgnoreCase("location")
                || localName.equalsIgnoreCase("notes")
                || localName.equalsIgnoreCase("startDate")
                || localName.equalsIgnoreCase("endDate")
                || localName.equalsIgnoreCase("timeZone")
                || localName.equalsIgnoreCase("relativeOffset")
                || localName.equalsIgnoreCase("alarmtype")
                || localName.equalsIgnoreCase("rrule")
                || localName.equalsIgnoreCase("frequency")
                || localName.equalsIgnoreCase("interval")
                || localName.equalsIgnoreCase("byDate")
                || localName.equalsIgnoreCase("byDay")
                || localName.equalsIgnoreCase("event")
        ) {
            // Only these names clear the buffer; text inside any other element follows the
            // join-or-replace rule in characters.
            text = "";
        }

    }

}
