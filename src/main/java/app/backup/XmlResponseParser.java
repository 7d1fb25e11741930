/*
 * Parses an XML server response held in a string into a list of attribute maps, but only when
 * built with call type 8; with any other type the results stay empty. startElement reads
 * attributes only: tree elements fill one shared map and also capture the message, a description
 * and an empty api_type flag, while each item element gets its own map. Text content and end tags
 * are ignored. Callers construct it, call parseXml, then read getResults, getMessage and
 * getErrorDesc.
 */
package app.backup;

import android.content.Context;
import android.os.Build;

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

import app.util.AppUtils;

public class XmlResponseParser extends DefaultHandler {
    Context context = null;
    int type;
    String message = "", errorDesc = "", successDesc = "", emptyField = "", unusedField = "";
    Boolean apiEmpty = false;
    Hashtable<String, String> currentTree = null;
    Hashtable<String, String> currentItem = null;
    ArrayList<Hashtable<String, String>> results = null;
    int index = 0;
    StringBuffer buffer = null;

    ArrayList<Hashtable<String, String>> resultList = null;

    String deviceId = "";
    String deviceModel = "";

    public XmlResponseParser(int callType, Context context) {
        super();
        this.type = callType;
        this.currentTree = new Hashtable<String, String>();
        this.results = new ArrayList<Hashtable<String, String>>();
        this.index = 0;
        this.message = "";
        this.errorDesc = "";
        this.successDesc = "";
        this.buffer = new StringBuffer();
        this.deviceId = AppUtils.getPhoneState(context);
        this.deviceModel = Build.MODEL;
    }

    public ArrayList<Hashtable<String, String>> getResults() {
        // Returns the live list, not a copy, so later parsing on this instance shows up in it.
        return results;
    }

    public String getErrorDesc() {
        return errorDesc;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void characters(char[] ch, int i_start, int i_length) {
    }

    // Keep external entities from being loaded.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    public void parseXml(String xml) {


        SAXParserFactory sfact = SAXParserFactory.newInstance();
        try {
            SAXParser sp = sfact.newSAXParser();
            // getBytes uses the platform default charset, so the text is re-encoded before SAX
            // reads it; a null xml throws inside the try and is caught and printed by the second
            // catch.
            InputStream in = new ByteArrayInputStream(xml.getBytes());

            InputSource is = new InputSource(in);
            sp.parse(is, this);

        } catch (SAXException | ParserConfigurationException | IOException ex) {
            // Failures are only printed, leaving results, message and errorDesc with whatever was
            // read before the error.
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes attributes) {

        if (type == 8) {
            if (name.equals("tree")) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    String key = attributes.getLocalName(i);
                    String val = attributes.getValue(key);
                    // Only the first message attribute counts, because message is assigned only
                    // while it is still empty.
                    if (message.equals("")) {
                        if (key.equalsIgnoreCase("message")) {
                            message = val;
                        }
                    }
                    if (key.equalsIgnoreCase("api_type")) {
                        if (val.equalsIgnoreCase("")) {
                            apiEmpty = true;
                        }
                    }


                    // Checked on every attribute, so once message is known, errorDesc or
                    // successDesc is taken from the desc attribute; "error" matches in any case,
                    // but "SUCCESS" matches only in upper case.
                    if (message.equalsIgnoreCase("error")) {
                        this.errorDesc = attributes.getValue("desc");

                    } else if (message.equals("SUCCESS")) {
                        this.successDesc = attributes.getValue("desc");
                    }
                    // All tree elements write into the same currentTree map, so a later tree
                    // overwrites equal keys and each list entry added for a tree refers to that
                    // one map.
                    this.currentTree.put(key, val);
                }
                // Inserts at position index, which counts the tree and item elements seen so far.
                results.add(index, currentTree);
            } else if (name.equals("item")) {
                currentItem = new Hashtable<String, String>();
                for (int i = 0; i < attributes.getLength(); i++) {
                    String key = attributes.getLocalName(i);
                    String val = attributes.getValue(key);
                    currentItem.put(key, val);
                }
                if (context == null) {
                    results.add(index, currentItem);
                }
            } else {
                // Other elements return before index++, so they are not counted.
                return;
            }
            index++;

        }
    }

    @Override
    public void endElement(String uri, String name, String qName) {

    }
}
