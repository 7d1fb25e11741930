/*
 * Parses XML server responses into status strings, attribute tables, checksum maps or local
 * database rows; the request type given at construction picks which elements startElement reads. A
 * caller builds one instance, calls a parseDocument overload that stores the context, folder path,
 * operation type and flags the callbacks use, then reads the getters. Under request type 8 with a
 * context, each item goes to the file, search, favourite, download, shared-download or sync-file
 * builder named by the operation type. endElement collects nested device elements into DeviceList
 * and shared preferences. Most result fields are created only in constructors, so a second parse
 * adds to the first.
 */
package com.dordero.android.idriveonline.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.dordero.android.idriveonline.DeviceList;
import com.dordero.android.idriveonline.download.DownloadInfoDB;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * Each parse call drives the callbacks below on the calling thread, and they write into this
 * instance's fields, so results are read from the same object after parseDocument returns.
 */
public class XMLParser extends DefaultHandler {
    /**
     * Selects the switch branch in startElement; it stays 0, the login branch, when the
     * constructor taking only a path and a context is used.
     */
    int nReqType = 0;
    /**
     * strRes holds the response status; most branches write it only while it is still empty, so
     * the first value captured in a parse sticks. strDesc is filled only by request type 23.
     */
    String strRes = "", strDesc = "";
    String strErrorMessage = "";
    String strSuccessMessage = "";
    String strFacebookid = "", strFacebookDeviceID = "", strFacebookName = "";
    String strInstagramid = "", strInstagramProfileName = "", strInstagramdeviceIdByServ = "";
    /**
     * Stays "0" unless a request type 19 tree element carries a filecount attribute.
     */
    String strFileCount = "0";
    String strPath = "";
    /**
     * Boxed flag turned on by an api_type attribute equal to md5 (any case) under request types 8,
     * 20 and 27; nothing in this class turns it back off.
     */
    Boolean isApiTypeMd5 = false;
    /**
     * Set by two parseDocument overloads; decides the sync flag written into download and search
     * rows and the flag passed to the download-table lookup.
     */
    Boolean isFromSync = false;
    /**
     * Written into slot 16 of rows built by addDataToFileDB; it stays empty unless the
     * six-argument parseDocument overload supplies it.
     */
    String strDevice_id = "";
    /**
     * Counts file items that get past the cancel, folder and '..' checks in the download builders;
     * the second counter counts those judged already present locally.
     */
    private int totalFileCount;
    private int totalFileCountAlreadyDownloaded;
    Context con;
    /**
     * Folder of the listing being parsed; the file and sync-file builders use it both as the
     * stored reference folder and to tell a root listing ("/") from a subfolder.
     */
    String filePath;
    boolean is_noRecords = false;
    /**
     * tableData is one table shared by every top-level element a branch copies; each time it is
     * added to totalList the same object goes in again, so several list slots can point to one
     * table of merged attributes. tableDriveDetails is replaced for each item and keeps only the
     * latest.
     */
    Hashtable<String, String> tableData = null, tableDriveDetails = null;
    /**
     * Only the first constructor creates one; request types 25 and 30 replace it with a fresh one
     * at each tree element, and request type 24 adds into whatever instance is present.
     */
    HashMapEntitiy oHashMapEntitiy = null;
    /**
     * Both maps are created only by parseDocument(InputStream), which request type 26 relies on;
     * they are keyed by the lower-cased full path of each file.
     */
    HashMap<String, String> allFilesInAccount = null;
    HashMap<String, ArrayList<String>> allFilesInAccountCompressedSize = null;
    /**
     * Ordered results read through getTot or getTotalList; entries are inserted at listIndex.
     */
    ArrayList<Hashtable<String, String>> totalList = null;
    /**
     * Accumulates character data for the device child elements; endElement trims it and clears it
     * only when one of those child elements closes.
     */
    String tempVal = "";
    /**
     * Insertion position into totalList; some branches advance it without adding an entry, for
     * example items written to a database under request type 8.
     */
    int listIndex = 0;
    public DownloadInfoDB downloadInfo;
    public FileInfoDB fileinfo;
    public SearchInfoDB searchinfo;
    public FavInfoDB favinfo;
    public SyncFileInfoDB syncFileInfo;
    /**
     * Collects share links from filehref elements under request type 9, formatted with HTML line
     * breaks.
     */
    StringBuffer strLinkBuffer = null;
    /**
     * Device list read once at construction and passed to the Utility device checks for folder
     * names found at the root.
     */
    ArrayList<Hashtable<String, String>> phoneData = null;
    /**
     * Current device identifier; a device folder whose name contains it as a substring is marked
     * as the current device.
     */
    String strDeviceID = "", strDeviceName = "";
    /**
     * Chooses where request type 8 items go ("search", "file", "fav", "restore", "restoreshare",
     * "syncfile", compared ignoring case); for "restoreshare" it also switches the download lookup
     * and the share marker in download rows.
     */
    String strOptType = "";
    /**
     * Copied as-is into slot 14 of favourite rows, which is stored as issyncthumb.
     */
    String strSyncThumb = "";
    /**
     * The list is created when a Devices element opens under request type 8, and each Device
     * element gets a fresh table; endElement fills and publishes them.
     */
    ArrayList<Hashtable<String, String>> privatexmlList = null;
    Hashtable<String, String> tableData_devicelist = null;
    /**
     * Folder prefix for checksum keys: a tree path attribute sets it under request type 25, and
     * each item's path attribute sets it under type 30.
     */
    String Commonpath = "";
    /**
     * Set only by the share constructor; makes shared download rows carry "2" instead of "1" in
     * slot 6.
     */
    private boolean isFromsharedbyme = false;
    /**
     * Caches device id to device folder name for the favourite and download builders, so
     * DeviceList is consulted once per id for the life of this instance; an id whose lookup gave
     * "" is cached as "" and leaves paths unprefixed.
     */
    private HashMap<String, String> deviceNamesMap = new HashMap<>();


    /**
     * Unlike the other constructors this one does not keep the context, so con stays null until a
     * parseDocument overload taking a context runs; under request types 8 and 14 a null con means
     * items are collected into totalList instead of being written to a database.
     */
    public XMLParser(int nReqType, Context con) {
        this.nReqType = nReqType;
        tableData = new Hashtable<String, String>();

        totalList = new ArrayList<Hashtable<String, String>>();
        listIndex = 0;
        strRes = "";
        strDesc = "";
        strErrorMessage = "";
        strSuccessMessage = "";

        is_noRecords = false;
        strLinkBuffer = new StringBuffer();
        phoneData = DeviceList.getDeviceList(con);
        strDeviceID = Utility.getDeviceID(con);
        strDeviceName = Build.MODEL;
        Commonpath = "";
        // Only this constructor creates the checksum holder, which request type 24 writes into
        // without creating one of its own.
        oHashMapEntitiy = new HashMapEntitiy();
    }

    /**
     * Leaves nReqType at 0, so startElement reads login and item elements; it keeps the context
     * and path for the database builders.
     */
    public XMLParser(String filePath, Context con) {
        this.filePath = filePath;
        tableData = new Hashtable<String, String>();

        totalList = new ArrayList<Hashtable<String, String>>();
        listIndex = 0;
        strRes = "";
        strDesc = "";
        strErrorMessage = "";
        strSuccessMessage = "";
        strLinkBuffer = new StringBuffer();
        phoneData = DeviceList.getDeviceList(con);
        strDeviceID = Utility.getDeviceID(con);
        strDeviceName = Build.MODEL;
        this.con = con;

    }

    /**
     * Combines a request type with a stored context and folder path, so request type 8 items go
     * straight to the table chosen by strOptType once parsing starts.
     */
    public XMLParser(int nReqType, Context con, String filePath) {
        this.filePath = filePath;
        this.nReqType = nReqType;
        tableData = new Hashtable<String, String>();

        totalList = new ArrayList<Hashtable<String, String>>();
        listIndex = 0;
        strRes = "";
        strDesc = "";
        strErrorMessage = "";
        strSuccessMessage = "";
        strLinkBuffer = new StringBuffer();
        phoneData = DeviceList.getDeviceList(con);
        this.con = con;
        strDeviceID = Utility.getDeviceID(con);
        strDeviceName = Build.MODEL;
    }

    /**
     * Used for shared downloads: the flag decides whether rows record "2" or "1" as their share
     * marker. The context is not stored here.
     */
    public XMLParser(int nReqType, Context context, boolean isFromshare) {
        this.nReqType = nReqType;
        tableData = new Hashtable<String, String>();

        totalList = new ArrayList<Hashtable<String, String>>();
        listIndex = 0;
        strRes = "";
        strDesc = "";
        strErrorMessage = "";
        strSuccessMessage = "";

        is_noRecords = false;
        strLinkBuffer = new StringBuffer();
        phoneData = DeviceList.getDeviceList(context);
        isFromsharedbyme = isFromshare;
        strDeviceID = Utility.getDeviceID(context);
        strDeviceName = Build.MODEL;
        Commonpath = "";
    }

    public Hashtable<String, String> getTableData() {
        return tableData;
    }

    /**
     * Unlike the other overloads this one lets parser and I/O exceptions reach the caller. It
     * leaves strOptType untouched, so with a context set, request type 8 items match no builder
     * unless an earlier call chose an operation type.
     */
    public void parseDocument(InputStream is, Context con, String filePath) throws ParserConfigurationException, SAXException, IOException {
        this.con = con;
        this.filePath = filePath;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        sp.parse(new InputSource(is), this);
    }

    /**
     * This and the following overloads print any parsing error and return normally, so a broken or
     * truncated response leaves whatever was gathered before the failure in the result fields with
     * no signal to the caller.
     */
    public void parseDocument(InputStream is, Context con, String filePath, String strOptType, boolean isFromsync) {
        this.con = con;
        this.filePath = filePath;
        this.strOptType = strOptType;
        this.isFromSync = isFromsync;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            sp.parse(new InputSource(is), this);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Like the overload above, and also records the server device id that addDataToFileDB stores
     * in slot 16.
     */
    public void parseDocument(InputStream is, Context con, String filePath, String strOptType, Boolean isFromSync, String strDevice_id) {
        this.con = con;
        this.filePath = filePath;
        this.strOptType = strOptType;
        this.isFromSync = isFromSync;
        this.strDevice_id = strDevice_id;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            sp.parse(new InputSource(is), this);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Sets the operation type without touching isFromSync or strSyncThumb, which keep their
     * earlier values.
     */
    public void parseDocument(InputStream is, Context con, String filePath, String strOptType) {
        this.con = con;
        this.filePath = filePath;
        this.strOptType = strOptType;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            sp.parse(new InputSource(is), this);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Also stores the sync-thumbnail marker that addDataToFavDB copies into favourite rows.
     */
    public void parseDocument(InputStream is, Context con, String filePath, String strOptType, String strSyncThumb) {
        this.con = con;
        this.filePath = filePath;
        this.strOptType = strOptType;
        this.strSyncThumb = strSyncThumb;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            sp.parse(new InputSource(is), this);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Parses an XML string after converting it to bytes with the platform default charset;
     * context, path and operation type keep their earlier values.
     */
    public void parseDocument(String xml) {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        InputStream is;
        try {
            is = new ByteArrayInputStream(xml.getBytes());
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(is), this);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets only the operation type; con keeps whatever it was, so after the first constructor,
     * with no earlier parse that set it, request type 8 items collect in totalList.
     */
    public void parseDocument(InputStream is, String strOptType) {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        this.strOptType = strOptType;
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            sp.parse(new InputSource(is), this);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * String form of the five-argument stream overload: it stores the same state and then parses
     * the string's default-charset bytes.
     */
    public void parseDocument(String xml, Context con, String filePath, String strOptType, String strSyncThumb) {
        this.con = con;
        this.filePath = filePath;
        this.strOptType = strOptType;
        this.strSyncThumb = strSyncThumb;
        InputStream is;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        try {
            is = new ByteArrayInputStream(xml.getBytes());
            sp = spf.newSAXParser();
            sp.parse(new InputSource(is), this);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates fresh account-wide path maps before parsing; request type 26 writes into them, and
     * whatever those maps held from an earlier parse is dropped.
     */
    public void parseDocument(InputStream is) {
        allFilesInAccount = new HashMap<String, String>();
        allFilesInAccountCompressedSize = new HashMap<String, ArrayList<String>>();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            sp.parse(new InputSource(is), this);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        // External entities are never loaded; they resolve to empty content.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    /**
     * Reads only attributes: the outer switch picks the request type and the inner tests pick
     * element names; any element not named in a branch is ignored here, and text content is
     * handled by characters and endElement.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        String tmpKey;
        String tmpValue;

        switch (nReqType) {
            // Login: attributes of the login element go into tableData and that table is appended
            // to totalList; each item element becomes its own table appended after it.
            case 0:
                if (localName.equals("login")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        // Once strRes is non-empty it no longer changes during this parse, so
                        // later attributes and elements cannot overwrite the status.
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        // The error text is read from the element's desc attribute directly, not
                        // from the loop value, so it is the same whichever attribute is being
                        // visited.
                        if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    // add(index, element) with listIndex equal to the current size appends; an
                    // index above the size makes ArrayList throw IndexOutOfBoundsException.
                    totalList.add(listIndex, tableData);
                    listIndex++;

                } else if (localName.equals("item")) {
                    // A fresh table per item, so each item's attributes stay separate in
                    // totalList.
                    tableDriveDetails = new Hashtable<String, String>();

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        tableDriveDetails.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableDriveDetails);
                    listIndex++;
                }
                break;
            // Listing: same shape as login, with listing as the header element and FAIL reported
            // through desc.
            case 1:
                if (localName.equals("listing")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                } else if (localName.equals("item")) {
                    tableDriveDetails = new Hashtable<String, String>();

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        tableDriveDetails.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableDriveDetails);
                    listIndex++;
                }
                break;
            // Search list: same shape as login, with searchlist as the header element.
            case 2:
                if (localName.equals("searchlist")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                } else if (localName.equals("item")) {
                    tableDriveDetails = new Hashtable<String, String>();

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        tableDriveDetails.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableDriveDetails);
                    listIndex++;
                }
                break;
            // Forgot password: one element; besides FAIL, a SUCCESS status also captures desc,
            // which getForgotPassMessage returns.
            case 3:
                if (localName.equals("forgotpassword")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                }
                break;
            // Share response without links: header attributes only, with FAIL or SUCCESS messages
            // taken from desc.
            case 4:
                if (localName.equals("share")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }
                    totalList.add(listIndex, tableData);
                    listIndex++;

                }
                break;
            // Account info: one element whose attributes all land in tableData, with FAIL or
            // SUCCESS messages from desc.
            case 5:
                if (localName.equals("accountinfo")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                }
                break;
            // Restore response: one element handled like accountinfo.
            case 6:
                if (localName.equals("restore")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                }
                break;
            // encvalidate response, handled like accountinfo.
            case 7:
                if (localName.equals("encvalidate")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                }
                break;
            // Folder listing for browsing and downloads; the whole branch is wrapped so an
            // exception from any database builder is printed and parsing continues with the next
            // element.
            case 8:
                try {
                    if (localName.equals("tree")) {

                        for (int index = 0; index < attributes.getLength(); index++) {
                            tmpKey = attributes.getLocalName(index);
                            tmpValue = attributes.getValue(tmpKey);

                            // Here the status comes only from an attribute named message (any
                            // case), and "error" matches ignoring case while SUCCESS must match
                            // exactly.
                            if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                                strRes = tmpValue;
                            }

                            if (tmpKey.equalsIgnoreCase("api_type") && tmpValue.equalsIgnoreCase("md5")) {
                                isApiTypeMd5 = true;
                            }
                            // Read through is_noRecords so callers can tell an empty folder from a
                            // failed request.
                            if (tmpKey.equalsIgnoreCase("desc") && tmpValue.equalsIgnoreCase("NO RECORDS")) {
                                is_noRecords = true;
                            }


                            if (strRes.equalsIgnoreCase("error")) {
                                strErrorMessage = attributes.getValue("desc");
                            } else if (strRes.equals("SUCCESS")) {
                                strSuccessMessage = attributes.getValue("desc");
                            }
                            tableData.put(tmpKey, tmpValue);
                        }

                        totalList.add(listIndex, tableData);
                        listIndex++;

                    } else if (localName.equals("item")) {
                        // Items are copied attribute by attribute; a failure on one attribute is
                        // printed and the rest are still copied.
                        tableDriveDetails = new Hashtable<String, String>();
                        for (int index = 0; index < attributes.getLength(); index++) {
                            // During a restore a cancellation stops copying mid-item, and
                            // addDataToDownloadDB then returns at its own cancel check, so the
                            // partial table is not queued.
                            if (strOptType.equalsIgnoreCase("restore") && DownloadProcessTask.isCancelled) {
                                break;
                            }
                            try {
                                tmpKey = attributes.getLocalName(index);
                                tmpValue = attributes.getValue(tmpKey);
                                tableDriveDetails.put(tmpKey, tmpValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        // Without a context items are kept in totalList; with one, each is written
                        // by the builder matching strOptType, and an operation type matching none
                        // of them drops the item.
                        if (con == null) {
                            totalList.add(listIndex, tableDriveDetails);
                        } else {
                            if (strOptType.equalsIgnoreCase("search")) {
                                addDataToSearchDB(tableDriveDetails, isFromSync);
                            } else if (strOptType.equalsIgnoreCase("file")) {
                                addDataToFileDB(tableDriveDetails);
                            } else if (strOptType.equalsIgnoreCase("fav")) {
                                addDataToFavDB(tableDriveDetails);
                            } else if (strOptType.equalsIgnoreCase("restore")) {

                                addDataToDownloadDB(tableDriveDetails);

                            } else if (strOptType.equalsIgnoreCase("restoreshare")) {
                                addDataToDownloadDB_share(tableDriveDetails);
                            } else if (strOptType.equalsIgnoreCase("syncfile")) {
                                addDataToSyncFileDB(tableDriveDetails);
                            }
                        }


                        // Advanced for every item, whether or not it went into totalList.
                        listIndex++;
                    } else if (localName.equalsIgnoreCase("Devices")) {
                        privatexmlList = new ArrayList<Hashtable<String, String>>();
                    } else if (localName.equalsIgnoreCase("Device")) {
                        tableData_devicelist = new Hashtable<String, String>();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // Share with links: the status is taken only from a res attribute, and both error and
            // FAIL (any case) fill the error message.
            case 9:
                if (localName.equals("share")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("res")) {
                            strRes = tmpValue;
                        }

                        if (strRes.equalsIgnoreCase("error") || strRes.equalsIgnoreCase("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }

                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                } else if (localName.equals("filehref")) {
                    String name = "", href = "";
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);

                        if (tmpKey.equalsIgnoreCase("name")) {
                            name = tmpValue;
                            strLinkBuffer.append(name + ":<br>");
                        } else if (tmpKey.equalsIgnoreCase("href")) {
                            href = tmpValue;
                            strLinkBuffer.append(href + "<br><br><br>");
                        }

                    }
                }
                break;
            // Backup item list: each item element becomes one positional list handed to
            // UtilityBackupAll; nothing is kept in this object.
            case 10:
                if (localName.equals("item")) {
                    String fileName = "";
                    String filePath = "";
                    String dstPath = "";
                    String fornt = "";
                    String contentLength = "";
                    String dateTaken = "";
                    String isbackupall = "";
                    String chk = "";
                    String username = "";
                    String isAutoUpload = "";

                    // Attribute names are matched ignoring case; unknown attributes are skipped
                    // and missing ones stay "".
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);

                        if (tmpKey.equalsIgnoreCase("filename")) {
                            fileName = tmpValue;
                        } else if (tmpKey.equalsIgnoreCase("filepath")) {
                            filePath = tmpValue;
                        } else if (tmpKey.equalsIgnoreCase("destinationpath")) {
                            dstPath = tmpValue;
                        } else if (tmpKey.equalsIgnoreCase("size")) {
                            contentLength = tmpValue;
                        } else if (tmpKey.equalsIgnoreCase("fornt")) {
                            fornt = tmpValue;
                        } else if (tmpKey.equalsIgnoreCase("datetaken")) {
                            dateTaken = tmpValue;
                        } else if (tmpKey.equalsIgnoreCase("isbackupall")) {
                            isbackupall = tmpValue;
                        } else if (tmpKey.equalsIgnoreCase("checksum")) {
                            chk = tmpValue;
                        } else if (tmpKey.equalsIgnoreCase("username")) {
                            username = tmpValue;
                        } else if (tmpKey.equalsIgnoreCase("isautoupload")) {
                            isAutoUpload = tmpValue;
                        }

                    }
                    // The MIME type comes from the file name's extension; slot 8 gets "0" when the
                    // type contains "image" (for example image/png) and "1" otherwise.
                    String mimeType = Utility.getMimeTypeFromExtension(fileName);

                    // Slots in order: name, source path, destination path, fornt, size, a fixed
                    // "0", date taken, isbackupall, the media flag, checksum, user name,
                    // auto-upload flag and a fixed "x"; the list is positional, so changing the
                    // order of these adds moves values into other slots.
                    ArrayList<String> filedetails = new ArrayList<>();

                    filedetails.add(fileName);
                    filedetails.add(filePath);
                    filedetails.add(dstPath);
                    filedetails.add(fornt);
                    filedetails.add(contentLength);
                    filedetails.add("0");
                    filedetails.add(dateTaken);
                    filedetails.add(isbackupall);

                    if (mimeType.indexOf("image") != -1)
                        filedetails.add("0");
                    else
                        filedetails.add("1");


                    filedetails.add(chk);
                    filedetails.add(username);
                    filedetails.add(isAutoUpload);
                    filedetails.add("x");
                    UtilityBackupAll.insertDataToUploadTable_loader(filedetails, con);

                }

                break;
            // A tree element can set strRes from a message attribute, and the error text when that
            // status is error.
            case 11:
                if (localName.equals("tree")) {
                    if (attributes.getLength() > 0) {
                        tmpKey = attributes.getLocalName(listIndex);
                        tmpValue = attributes.getValue(tmpKey);
                        if (tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                            if (tmpValue.equalsIgnoreCase("error"))
                                strErrorMessage = attributes.getValue("desc");
                        }
                    }
                } else if (localName.equals("item")) {
                    // Items merge into the single tableData, so a later item overwrites any key an
                    // earlier one set; nothing is added to totalList here.
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        tableData.put(tmpKey, tmpValue);
                    }

                }

                break;
            // Checksum index for an existing backup: tree only reports status, and each file item
            // is recorded in oHashMapEntitiy under its lower-cased path and folder.
            case 24:
                if (localName.equals("tree")) {
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);

                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (strRes.equalsIgnoreCase("error")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                    }

                } else if (localName.equals("item")) {
                    // Files only: restype "0" and a checksum of "NA" (any case) are skipped, so
                    // folders and files without a checksum leave no record.
                    String fileName = "";
                    String filePath = "";
                    String size = "";
                    String filetype = "";
                    String chk = "";
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (tmpKey.equals("restype")) {
                            filetype = tmpValue;
                        } else if (tmpKey.equals("chk")) {
                            chk = tmpValue;
                        } else if (tmpKey.equals("path")) {
                            filePath = tmpValue;
                        } else if (tmpKey.equals("resname")) {
                            fileName = tmpValue;
                        } else if (tmpKey.equals("size")) {
                            size = tmpValue;
                        }

                    }


                    if (!filetype.equals("0") && !chk.equalsIgnoreCase("NA")) {
                        String completefilepath = "";

                        // Joins folder and name with exactly one slash: "/Photos/" plus "a.jpg"
                        // gives "/Photos/a.jpg", and "/Photos" gives the same.
                        if (filePath.endsWith("/")) {
                            completefilepath = filePath + fileName;
                        } else {
                            completefilepath = filePath + "/" + fileName;
                        }

                        // The folder key then loses its last character unless it is the root, so
                        // "/Photos/" becomes "/Photos".
                        if (!filePath.equals("/")) {
                            filePath = filePath.substring(0, filePath.length() - 1);
                        }
                        // Both keys are lower-cased, so later lookups must lower-case their paths
                        // too.
                        String checkSumFilePath = completefilepath.toLowerCase();
                        String checkSumCommonFilePath = filePath.toLowerCase();

                        // Three records per file: checksum to full path, folder to its checksum
                        // list (fetched, appended and stored back, or started fresh), and full
                        // path to the size list built from checksum and size.
                        oHashMapEntitiy.addtomd5CheckBackupALL(chk, checkSumFilePath);
                        if (oHashMapEntitiy.conatainsCommonpath(checkSumCommonFilePath)) {
                            ArrayList<String> tempMd5List = oHashMapEntitiy.getMd5ChecklistForCommonPath(checkSumCommonFilePath);
                            tempMd5List.add(chk);
                            oHashMapEntitiy.addToMd5ChecklistForCommonPath(checkSumCommonFilePath, tempMd5List);
                            oHashMapEntitiy.addBothChksumandActualSizeofImage(checkSumFilePath, Utility.getFileSizeList(chk, size));
                        } else {
                            ArrayList<String> tempMd5List = new ArrayList<String>();
                            tempMd5List.add(chk);
                            oHashMapEntitiy.addToMd5ChecklistForCommonPath(checkSumCommonFilePath, tempMd5List);
                            oHashMapEntitiy.addBothChksumandActualSizeofImage(checkSumFilePath, Utility.getFileSizeList(chk, size));
                        }

                    }

                }
                break;
            // Like type 24, but the folder comes from the tree's path attribute and is held in
            // Commonpath for every item that follows; no size lists are stored.
            case 25:
                if (localName.equals("tree")) {

                    // Starting a fresh holder per tree keeps checksums from an earlier tree out of
                    // this listing's results.
                    oHashMapEntitiy = new HashMapEntitiy();
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (tmpKey.equalsIgnoreCase("path")) {
                            Commonpath = tmpValue;
                        }
                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (strRes.equalsIgnoreCase("error")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                    }

                } else if (localName.equals("item")) {
                    String restype = "", chksum = "";
                    String restName = "";
                    String filepath = "";

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (tmpKey.equals("restype")) {
                            restype = tmpValue;
                        } else if (tmpKey.equals("chk")) {
                            chksum = tmpValue;
                        } else if (tmpKey.equals("resname")) {
                            restName = tmpValue;
                        }
                    }

                    if (!restype.equals("0")) {

                        if (!chksum.equalsIgnoreCase("NA")) {
                            // Commonpath "/Docs" with resname "a.txt" gives "/Docs/a.txt"; the
                            // folder key is Commonpath lower-cased without trimming.
                            if (Commonpath.endsWith("/")) {
                                filepath = Commonpath + restName;
                            } else {
                                filepath = Commonpath + "/" + restName;
                            }

                            String checkSumFilePath = filepath.toLowerCase();
                            String checkSumCommonFilePath = Commonpath.toLowerCase();

                            oHashMapEntitiy.addtomd5CheckBackupALL(chksum, checkSumFilePath);
                            if (oHashMapEntitiy.conatainsCommonpath(checkSumCommonFilePath)) {
                                ArrayList<String> tempMd5List = oHashMapEntitiy.getMd5ChecklistForCommonPath(checkSumCommonFilePath);
                                tempMd5List.add(chksum);
                                oHashMapEntitiy.addToMd5ChecklistForCommonPath(checkSumCommonFilePath, tempMd5List);
                            } else {
                                ArrayList<String> tempMd5List = new ArrayList<String>();
                                tempMd5List.add(chksum);
                                oHashMapEntitiy.addToMd5ChecklistForCommonPath(checkSumCommonFilePath, tempMd5List);

                            }
                        }
                    }
                }

                break;
            // Profile-linking response: tree and item attributes both merge into the single
            // tableData, and that same table is appended again for each element.
            case 27:
                if (localName.equals("tree")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (tmpKey.equalsIgnoreCase("api_type") && tmpValue.equalsIgnoreCase("md5")) {
                            isApiTypeMd5 = true;
                        }

                        if (strRes.equalsIgnoreCase("error")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                            // On SUCCESS the profile id, profile name and server device id are
                            // copied from the element; an absent attribute gives null.
                            strInstagramid = attributes.getValue("instagram_id");
                            strInstagramProfileName = attributes.getValue("instagram_profile_name");
                            strInstagramdeviceIdByServ = attributes.getValue("device_id");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                } else if (localName.equals("item")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (tmpKey.equalsIgnoreCase("api_type") && tmpValue.equalsIgnoreCase("md5")) {
                            isApiTypeMd5 = true;
                        }

                        if (strRes.equalsIgnoreCase("error")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }
                    totalList.add(listIndex, tableData);
                    listIndex++;

                }

                break;

            case 28:

                // Revert info: ERROR and FAIL both fill the error message from desc.
                if (localName.equals("revertinfo")) {
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("ERROR")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        }

                        tableData.put(tmpKey, tmpValue);
                    }
                    totalList.add(listIndex, tableData);
                    listIndex++;
                }
                break;
            // Incremental checksum index: like type 25, except each item may carry its own path,
            // sizes are stored, and photo and video paths in the storage folders are remapped
            // first.
            case 30:
                if (localName.equals("tree")) {
                    oHashMapEntitiy = new HashMapEntitiy();
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (strRes.equalsIgnoreCase("error")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }

                    }

                } else if (localName.equals("item")) {
                    String restype = "", chksum = "";
                    String restName = "";
                    String filepath = "";
                    String fileSize = "";
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (tmpKey.equals("restype")) {
                            restype = tmpValue;
                        } else if (tmpKey.equals("chk")) {
                            chksum = tmpValue;
                        } else if (tmpKey.equals("size")) {
                            fileSize = tmpValue;
                        } else if (tmpKey.equals("resname")) {
                            restName = tmpValue;
                        } else if (tmpKey.equalsIgnoreCase("path")) {
                            // An item's path replaces Commonpath and keeps applying to later items
                            // that have no path attribute.
                            Commonpath = tmpValue;
                        }
                    }

                    if (!restype.equals("0")) {
                        if (!chksum.equalsIgnoreCase("NA")) {
                            if (Commonpath.endsWith("/")) {
                                filepath = Commonpath + restName;
                            } else {
                                filepath = Commonpath + "/" + restName;
                            }

                            String pathtobesearched = filepath;
                            // Paths naming External Storage or Internal Storage together with
                            // Photos or Videos pass through UtilityBackupAll's remap, and only the
                            // file key uses the result; the folder key still uses Commonpath.
                            if ((filepath.contains("External Storage") || filepath.contains("Internal Storage")) && (filepath.contains("Photos") || filepath.contains("Videos"))) {
                                pathtobesearched = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(filepath);
                            }

                            String checkSumCommonFilePath = Commonpath.toLowerCase();
                            String checkSumFilePath = pathtobesearched.toLowerCase();
                            oHashMapEntitiy.addtomd5CheckBackupALL(chksum, checkSumFilePath);
                            if (oHashMapEntitiy.conatainsCommonpath(checkSumCommonFilePath)) {
                                ArrayList<String> tempMd5List = oHashMapEntitiy.getMd5ChecklistForCommonPath(checkSumCommonFilePath);
                                tempMd5List.add(chksum);
                                oHashMapEntitiy.addToMd5ChecklistForCommonPath(checkSumCommonFilePath, tempMd5List);
                                oHashMapEntitiy.addBothChksumandActualSizeofImage(checkSumFilePath, Utility.getFileSizeList(chksum, fileSize));
                            } else {
                                ArrayList<String> tempMd5List = new ArrayList<String>();
                                tempMd5List.add(chksum);
                                oHashMapEntitiy.addToMd5ChecklistForCommonPath(checkSumCommonFilePath, tempMd5List);
                                oHashMapEntitiy.addBothChksumandActualSizeofImage(checkSumFilePath, Utility.getFileSizeList(chksum, fileSize));
                            }
                        }
                    }
                }

                break;
            // All-files map for the account: only items with restype "1" are kept, keyed by their
            // lower-cased full path after the same photo and video remap as type 30.
            case 26:
                // These locals are declared inside the switch, so they start empty for every
                // element event.
                String filetype = "";
                String itemPath = "", key = "", checksumString = "", size = "";
                if (localName.equals("tree")) {
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (strRes.equalsIgnoreCase("error")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                    }

                } else if (localName.equals("item")) {
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);

                        if (tmpKey.equals("restype")) {
                            filetype = tmpValue;
                        } else if (tmpKey.equals("path")) {
                            itemPath = tmpValue;
                        } else if (tmpKey.equals("resname")) {
                            key = tmpValue;
                        } else if (tmpKey.equals("size")) {
                            size = tmpValue;
                        } else if (tmpKey.equals("chk")) {
                            checksumString = tmpValue;
                        }

                    }

                    if (filetype.equals("1")) {
                        if (itemPath.endsWith("/"))
                            itemPath = itemPath + key;
                        else
                            itemPath = itemPath + "/" + key;


                        String pathtobesearched = itemPath;
                        if ((itemPath.contains("External Storage") || itemPath.contains("Internal Storage")) && (itemPath.contains("Photos") || itemPath.contains("Videos"))) {
                            pathtobesearched = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(itemPath);
                        }

                        itemPath = pathtobesearched.toLowerCase();

                        // A repeated path keeps only the last checksum seen.
                        allFilesInAccount.put(itemPath, checksumString);


                        // The first time a path is seen its size list is built from checksum and
                        // size; later hits pass the existing map to
                        // Utility.getFileSizeListWhenKeyExists, whose returned list is stored.
                        if (!(allFilesInAccountCompressedSize.containsKey(itemPath))) {
                            allFilesInAccountCompressedSize.put(itemPath, Utility.getFileSizeList(checksumString, size));

                        } else {
                            allFilesInAccountCompressedSize.put(itemPath, Utility.getFileSizeListWhenKeyExists(itemPath, allFilesInAccountCompressedSize, checksumString, size));
                        }


                    }
                }

                break;
            // Tree status: FAIL and ERROR fill the error message from desc, SUCCESS the success
            // message, and every attribute is copied to tableData.
            case 31:
                if (localName.equals("tree")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("message")) {
                                strRes = tmpValue;
                            } else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        } else if (strRes.equals("ERROR")) {
                            strErrorMessage = attributes.getValue("desc");
                        }

                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                }
                break;
            // Like type 8 without database routing: with a context, item tables are not kept in
            // the list, though listIndex still advances and the last one stays readable through
            // getTableDriveDetails.
            case 14:
                if (localName.equals("tree")) {
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);

                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (strRes.equalsIgnoreCase("error")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                } else if (localName.equals("item")) {
                    tableDriveDetails = new Hashtable<String, String>();
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        tableDriveDetails.put(tmpKey, tmpValue);
                    }

                    if (con == null) {
                        totalList.add(listIndex, tableDriveDetails);
                    }
                    listIndex++;
                }
                break;
            // Question list: each item becomes a table keyed by its question text with the answer
            // as value, appended to totalList.
            case 15:
                if (localName.equals("item")) {
                    tableDriveDetails = new Hashtable<String, String>();
                    String question = "";
                    String answer = "";
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (tmpKey.equalsIgnoreCase("question")) {
                            question = tmpValue;
                        } else if (tmpKey.equalsIgnoreCase("answer")) {
                            answer = tmpValue;
                        }
                        tableDriveDetails.put(question, answer);
                    }

                    totalList.add(listIndex, tableDriveDetails);
                    listIndex++;
                }
                break;
            // The tree sets the overall status and its attributes; each item then clears strRes
            // and reads its own message, so after parsing strRes reflects the last item: its
            // message, or "" if it had none.
            case 16:
                if (localName.equals("tree")) {
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (strRes.equalsIgnoreCase("error") || strRes.equalsIgnoreCase("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                } else if (localName.equals("item")) {
                    strRes = "";
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (strRes.equalsIgnoreCase("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;
                }
                break;
            // Sign-up: like login, with only FAIL reported.
            case 17:
                if (localName.equals("signup")) {
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        }

                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                } else if (localName.equals("item")) {
                    tableDriveDetails = new Hashtable<String, String>();

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        tableDriveDetails.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableDriveDetails);
                    listIndex++;
                }
                break;
            // Change password: like forgotpassword, with FAIL or SUCCESS messages from desc.
            case 18:
                if (localName.equals("changepassword")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                }
                break;
            // Tree carries the folder path and file count read by getFilePath and getFilecount,
            // next to the usual status.
            case 19:
                if (localName.equals("tree")) {
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (tmpKey.equalsIgnoreCase("path")) {
                            strPath = tmpValue;
                        }

                        if (tmpKey.equalsIgnoreCase("filecount")) {
                            strFileCount = tmpValue;
                        }

                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (strRes.equalsIgnoreCase("error")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                }
                break;
            // Like type 27, but copies a different set of profile attributes on SUCCESS.
            case 20:
                if (localName.equals("tree")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (tmpKey.equalsIgnoreCase("api_type") && tmpValue.equalsIgnoreCase("md5")) {
                            isApiTypeMd5 = true;
                        }

                        if (strRes.equalsIgnoreCase("error")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                            strFacebookid = attributes.getValue("facebook_id");
                            strFacebookName = attributes.getValue("facebook_profile_name");
                            strFacebookDeviceID = attributes.getValue("device_id");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                } else if (localName.equals("item")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);

                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (tmpKey.equalsIgnoreCase("api_type") && tmpValue.equalsIgnoreCase("md5")) {
                            isApiTypeMd5 = true;
                        }

                        if (strRes.equalsIgnoreCase("error")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                }
                break;
            // Account configuration status: ERROR and FAIL both fill the error message.
            case 21:
                if (localName.equals("accountconfigure")) {
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("ERROR")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        }

                        tableData.put(tmpKey, tmpValue);
                    }
                    totalList.add(listIndex, tableData);
                    listIndex++;
                }
                break;
            // Account info variant that reports ERROR as well as FAIL.
            case 22:
                if (localName.equals("accountinfo")) {
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("ERROR")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        }

                        tableData.put(tmpKey, tmpValue);
                    }
                    totalList.add(listIndex, tableData);
                    listIndex++;
                }
                break;
            // Sync account check: on SUCCESS desc goes into strDesc, read by getDescription,
            // rather than into the success message.
            case 23:
                if (localName.equals("syncaccountcheck")) {

                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("")) {
                            if (tmpKey.equals("res"))
                                strRes = tmpValue;
                            else
                                strRes = tmpValue;
                        }

                        if (strRes.equals("SUCCESS")) {
                            strDesc = attributes.getValue("desc");


                        } else if (strRes.equals("ERROR")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("FAIL")) {
                            strErrorMessage = attributes.getValue("desc");
                        }
                        tableData.put(tmpKey, tmpValue);
                    }

                    totalList.add(listIndex, tableData);
                    listIndex++;

                }
                break;
            // Status only: nothing is stored in tableData or totalList.
            case 29:
                if (localName.equals("tree")) {
                    for (int index = 0; index < attributes.getLength(); index++) {
                        tmpKey = attributes.getLocalName(index);
                        tmpValue = attributes.getValue(tmpKey);
                        if (strRes.equals("") && tmpKey.equalsIgnoreCase("message")) {
                            strRes = tmpValue;
                        }

                        if (strRes.equalsIgnoreCase("error")) {
                            strErrorMessage = attributes.getValue("desc");
                        } else if (strRes.equals("SUCCESS")) {
                            strSuccessMessage = attributes.getValue("desc");
                        }
                    }
                }
                break;

            // Request types without a branch read nothing in startElement.
            default:
                break;
        }
    }

    /**
     * Builds one favourite row from an item's attributes and inserts it: the path gets the device
     * folder prefixed, image files get a thumbnail flag, and root folders that match a known
     * device are marked as devices.
     */
    private void addDataToFavDB(Hashtable<String, String> tableDriveDetails) {
        String isDevice = "0";
        String isCurrentDevice = "0";
        String deviceType = "folder";
        String deviceName = "noname";
        String savetime = "0";
        String capturedate = "0";

        ArrayList<String> arFilesEntry = new ArrayList<String>();

        String strVer = tableDriveDetails.get("ver");
        String strTmpThumb = tableDriveDetails.get("thumb");
        String strResName = tableDriveDetails.get("resname");
        String strLMD = tableDriveDetails.get("lmd");
        savetime = tableDriveDetails.get("save_time");
        capturedate = tableDriveDetails.get("capture_date");
        String strFileSize = tableDriveDetails.get("size");
        String strResType = tableDriveDetails.get("restype");
        String strisshortcut = tableDriveDetails.get("attrib_star");
        String strPath = tableDriveDetails.get("path");
        // A missing checksum is stored as "NA"; other missing attributes stay null, and
        // insertDataToFavInfo1 does not insert such rows.
        String strChk = tableDriveDetails.containsKey("chk") ? tableDriveDetails.get("chk") : "NA";
        String strDeviceServregName = tableDriveDetails.get("device_id");

        // With a device id the path is prefixed by its folder name: folder "PhoneA" and path
        // "/DCIM/" give "/PhoneA/DCIM/", trimmed below to "/PhoneA/DCIM"; without one the id
        // column is stored as "".
        if (strDeviceServregName != null) {
            String deviceFolderName;
            if (deviceNamesMap.containsKey(strDeviceServregName)) {
                deviceFolderName = deviceNamesMap.get(strDeviceServregName);
            } else {
                deviceFolderName = Utility.getDeviceFolderName(strDeviceServregName, DeviceList.getDeviceList(con));
                deviceNamesMap.put(strDeviceServregName, deviceFolderName);
            }
            if (!(deviceFolderName.equals(""))) {
                strPath = "/" + deviceFolderName + strPath;
            }
        } else {
            strDeviceServregName = "";
        }

        if (savetime == null) {
            savetime = "0";
        }

        if (capturedate == null) {
            capturedate = "0";
        }
        // When the server reports no thumbnail for a file with one of these image extensions, the
        // row is stored with thumbnail "Y" anyway.
        if (strResType.equals("1") && strTmpThumb.equalsIgnoreCase("n")) {
            String singleExn = Utility.getExtensionFromFileName(strResName);
            if (singleExn.equalsIgnoreCase("jpg") || singleExn.equalsIgnoreCase("tif")
                    || singleExn.equalsIgnoreCase("ai") || singleExn.equalsIgnoreCase("jpeg")
                    || singleExn.equalsIgnoreCase("bmp") || singleExn.equalsIgnoreCase("gif")
                    || singleExn.equalsIgnoreCase("png") || singleExn.equalsIgnoreCase("tiff")
                    || singleExn.equalsIgnoreCase("jfif") || singleExn.equalsIgnoreCase("HEIC")
                    || singleExn.equalsIgnoreCase("HEIF") || singleExn.equalsIgnoreCase("AVCI")
                    || singleExn.equalsIgnoreCase("NEF")) {
                strTmpThumb = "Y";
            }

        }

        // An empty path becomes the root so the trim below leaves it alone.
        if (strPath.equals("")) {
            strPath = "/";
        }

        // Drops the trailing slash: "/PhoneA/DCIM/" becomes "/PhoneA/DCIM".
        if (!strPath.equals("/")) {
            strPath = strPath.substring(0, strPath.length() - 1);
        }


        // Folders are checked against the device list; files are stored with device type "file"
        // and no device flags.
        if (strResType.equals("0")) {
            if (phoneData != null) {
                if (Utility.isPhone(strResName, phoneData)) {
                    deviceType = Utility.getPhoneType(strResName, phoneData);
                    deviceName = Utility.getPhoneReference(strResName, phoneData);
                    if (strResName.indexOf(strDeviceID) != -1)
                        isCurrentDevice = "1";
                    isDevice = "1";

                }
            } else {
                isCurrentDevice = "0";
                isDevice = "0";
            }
        } else {
            deviceType = "file";
            deviceName = "noname";
            isCurrentDevice = "0";
            isDevice = "0";
        }

        // Slot order must match insertDataToFavInfo1, which maps slot 12 (the name again) to
        // devicename and slot 13 (the device reference) to devicereferencepath; slot 6 is today's
        // date.
        arFilesEntry.add(0, strResName);
        arFilesEntry.add(1, strResType);
        arFilesEntry.add(2, strFileSize);
        arFilesEntry.add(3, strPath);
        arFilesEntry.add(4, strVer);
        arFilesEntry.add(5, strLMD);
        arFilesEntry.add(6, Utility.now("yyyy-MM-dd"));
        arFilesEntry.add(7, strisshortcut);
        arFilesEntry.add(8, strTmpThumb);
        arFilesEntry.add(9, isDevice);
        arFilesEntry.add(10, isCurrentDevice);
        arFilesEntry.add(11, deviceType);
        arFilesEntry.add(12, strResName);
        arFilesEntry.add(13, deviceName);
        arFilesEntry.add(14, strSyncThumb);
        arFilesEntry.add(15, savetime);
        arFilesEntry.add(16, capturedate);
        arFilesEntry.add(17, strDeviceServregName);
        arFilesEntry.add(18, strChk);
        insertDataToFavInfo1(arFilesEntry, con);
    }

    /**
     * Builds and inserts one search-result row; unlike the favourite builder, device detection
     * applies only when the item sits at the root, and the device folder prefix depends on the
     * dedup setting.
     */
    private void addDataToSearchDB(Hashtable<String, String> tableDriveDetails, boolean isFromSync) {
        String strDeviceServregName = "";
        String isDevice = "0";
        String isCurrentDevice = "0";
        String deviceType = "folder";
        String deviceName = "noname";
        String savetime = "0";
        String capturedate = "0";

        ArrayList<String> arFilesEntry = new ArrayList<String>();

        String strVer = tableDriveDetails.get("ver");
        String strTmpThumb = tableDriveDetails.get("thumb");
        String strResName = tableDriveDetails.get("resname");
        String strLMD = tableDriveDetails.get("lmd");
        savetime = tableDriveDetails.get("save_time");
        capturedate = tableDriveDetails.get("capture_date");
        String strFileSize = tableDriveDetails.get("size");
        String strResType = tableDriveDetails.get("restype");
        String strisshortcut = tableDriveDetails.get("attrib_star");
        String strPath = tableDriveDetails.get("path");
        String strChk = tableDriveDetails.containsKey("chk") ? tableDriveDetails.get("chk") : "NA";

        // Comparing "n" against the value also handles an item without a thumb attribute, which is
        // then stored as "N" below.
        if (strResType.equals("1") && "n".equalsIgnoreCase(strTmpThumb)) {
            String singleExn = Utility.getExtensionFromFileName(strResName);
            if (singleExn.equalsIgnoreCase("jpg") || singleExn.equalsIgnoreCase("tif")
                    || singleExn.equalsIgnoreCase("jpeg") || singleExn.equalsIgnoreCase("bmp")
                    || singleExn.equalsIgnoreCase("gif") || singleExn.equalsIgnoreCase("png")
                    || singleExn.equalsIgnoreCase("tiff") || singleExn.equalsIgnoreCase("jfif")
                    || singleExn.equalsIgnoreCase("HEIC") || singleExn.equalsIgnoreCase("HEIF")
                    || singleExn.equalsIgnoreCase("AVCI") || singleExn.equalsIgnoreCase("NEF")
            ) {
                strTmpThumb = "Y";
            }

        }

        // "/Music/" becomes "/Music", while a root path stays "/" and enables device detection
        // below.
        if (!strPath.equals("/")) {
            strPath = strPath.substring(0, strPath.length() - 1);
        }

        if (strPath.equals("/")) {
            if (phoneData != null) {
                if (strResType.equals("0")) {
                    if (Utility.isPhone(strResName, phoneData)) {
                        deviceType = Utility.getPhoneType(strResName, phoneData);
                        deviceName = Utility.getPhoneReference(strResName, phoneData);
                        if (strResName.indexOf(strDeviceID) != -1)
                            isCurrentDevice = "1";
                        isDevice = "1";

                    }
                }

            } else {
                isCurrentDevice = "0";
                isDevice = "0";
            }
        }

        if (strTmpThumb == null) {
            strTmpThumb = "N";
        }

        // On a dedup server, outside sync, the item's device id is stored and its folder name
        // prefixed, "/Music" under device folder "PhoneA" becoming "/PhoneA/Music"; otherwise the
        // id column stays "".
        if (Utility.isDedubServer(con).equalsIgnoreCase("yes") && !isFromSync) {
            strDeviceServregName = tableDriveDetails.get("device_id");
            String dName = Utility.getDeviceFolderName(strDeviceServregName, DeviceList.getDeviceList(con));
            strPath = "/" + dName + strPath;
        }


        arFilesEntry.add(0, strResName);
        arFilesEntry.add(1, strResType);
        arFilesEntry.add(2, strFileSize);
        arFilesEntry.add(3, strPath);
        arFilesEntry.add(4, strVer);
        arFilesEntry.add(5, strLMD);
        arFilesEntry.add(6, Utility.now("yyyy-MM-dd"));
        arFilesEntry.add(7, strisshortcut);
        arFilesEntry.add(8, strTmpThumb);
        arFilesEntry.add(9, isDevice);
        arFilesEntry.add(10, isCurrentDevice);
        arFilesEntry.add(11, deviceType);
        arFilesEntry.add(12, strResName);
        arFilesEntry.add(13, deviceName);
        arFilesEntry.add(14, savetime);
        arFilesEntry.add(15, capturedate);
        // Slot 16 marks rows found during a sync.
        if (isFromSync) {
            arFilesEntry.add(16, "1");
        } else {
            arFilesEntry.add(16, "0");
        }
        arFilesEntry.add(17, strDeviceServregName);
        arFilesEntry.add(18, strChk);
        // Rows for the four backup XML files are not written to the search table.
        if (!strResName.equals("contacts.xml") && !strResName.equals("events.xml")
                && !strResName.equals("calllogs.xml") && !strResName.equals("sms.xml"))
            insertDataToSearchInfo1(arFilesEntry, con);
    }

    /**
     * Decides for one restore item whether it must be downloaded and, if so, queues a row: it
     * builds the relative path, classifies the file by MIME type, checks the media store and disk
     * for an existing copy, and finally consults the download table.
     */
    private void addDataToDownloadDB(Hashtable<String, String> tableDriveDetails) {
        String res_name = "";
        String path = "";
        String destfilepathdownl = "";
        String filenameforsave = "";
        String strLastModifiedDate = "";
        String strDeviceId = "";
        String strChk = "";
        String strItemType = "";
        String strVer = "";
        String strSize = "";
        boolean blnAlreadyDownloaded = false;

        // A cancelled download adds nothing and leaves the counters unchanged.
        if (DownloadProcessTask.isCancelled) {
            return;
        }
        // Folders are never queued; only files are.
        if (tableDriveDetails.get("restype").equals("0"))
            return;
        // Items whose path or name contains a ".." segment are dropped before counting, so no
        // destination is built from them.
        if (hasParentSegment(tableDriveDetails.get("path")) || hasParentSegment(tableDriveDetails.get("resname")))
            return;

        totalFileCount++;

        ArrayList<String> arFilesEntry = new ArrayList<String>();
        res_name = tableDriveDetails.get("resname");
        path = tableDriveDetails.get("path");
        strVer = tableDriveDetails.get("ver");
        strSize = tableDriveDetails.get("size");
        strChk = (tableDriveDetails.containsKey("chk")) ? (tableDriveDetails.get("chk")) : "";

        String strFileType = Utility.getMimeTypeFromExtension(res_name);
        // For new accounts an image without a usable checksum uses its size instead, so the
        // three-argument media store check below still has a second size to compare.
        if (strFileType.contains("image") && Utility.isAccountCreatedNewely(con) && (strChk.equals("") || strChk.equalsIgnoreCase("NA"))) {
            strChk = strSize;
        }
        strLastModifiedDate = (tableDriveDetails.get("lmd"));
        strDeviceId = (tableDriveDetails.get("device_id"));

        // Same device-folder prefix and cache as the favourite builder, using the device list for
        // this context.
        String deviceName = "";
        if (strDeviceId != null) {

            if (deviceNamesMap.containsKey(strDeviceId)) {
                deviceName = deviceNamesMap.get(strDeviceId);
            } else {
                deviceName = Utility.getDeviceFolderName(strDeviceId, DeviceList.getDeviceList(con));
                deviceNamesMap.put(strDeviceId, deviceName);
            }
            if (!(deviceName.equals(""))) {
                path = "/" + deviceName + path;

            }
        } else {

            strDeviceId = "";
        }

        // Cuts at the last slash, so "/PhoneA/DCIM/" becomes "/PhoneA/DCIM"; the root "/" becomes
        // "".
        if (path.endsWith("/")) {
            path = path.substring(0, path.lastIndexOf("/"));
        }

        // Default local folder, replaced below for photos and videos in storage folders.
        destfilepathdownl = Utility.getRootDownloadPath(con) + path;

        // The four backup XML files are not treated as present locally; an earlier download entry
        // at the same relative path is first removed through Utility.removeFileFromDownload.
        if (res_name.equals("contacts.xml")) {
            strItemType = "contact";
            Utility.removeFileFromDownload(con, path + File.separator + "contacts.xml");
            filenameforsave = res_name;
        } else if (res_name.equals("events.xml")) {
            strItemType = "events";
            Utility.removeFileFromDownload(con, path + File.separator + "events.xml");
            filenameforsave = res_name;
        } else if (res_name.equals("sms.xml")) {
            strItemType = "sms";
            Utility.removeFileFromDownload(con, path + File.separator + "sms.xml");
            filenameforsave = res_name;
        } else if (res_name.equals("calllogs.xml")) {
            strItemType = "calllog";
            Utility.removeFileFromDownload(con, path + File.separator + "calllogs.xml");
            filenameforsave = res_name;
        } else {

            if (strFileType != null) {
                // Images count as present when the media store has a file of that name and size
                // (or the checksum-as-size for new accounts); otherwise the expected local file is
                // checked.
                if (strFileType.contains("image")) {

                    filenameforsave = res_name;
                    if (Utility.isAccountCreatedNewely(con)) {
                        blnAlreadyDownloaded = isPhotoExistInMedia(res_name, strSize, strChk);
                    } else {
                        blnAlreadyDownloaded = isPhotoExistInMedia(res_name, strSize);
                    }
                    if (blnAlreadyDownloaded) {
                        totalFileCountAlreadyDownloaded++;
                    } else {
                        // Storage-folder paths are remapped before the destination is built.
                        if (path.contains("External Storage") || path.contains("Internal Storage")) {
                            String newPath = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(path);
                            // When the remapped path contains the marker folder tested here, it is
                            // cut to start at that folder and joined to the alternative root
                            // rather than the usual one.
                            if (newPath.contains("IDrive_download")) {
                                newPath = "/" + newPath.substring(newPath.indexOf("IDrive_download"));
                                destfilepathdownl = Utility.getRootDownloadPathIgnoringIDriveDownload(con) + newPath;
                            } else {
                                destfilepathdownl = Utility.getRootDownloadPath(con) + newPath;
                            }
                        }
                        String filePath = "";
                        if (destfilepathdownl.endsWith("/")) {
                            filePath = destfilepathdownl + res_name;
                        } else {
                            filePath = destfilepathdownl + "/" + res_name;
                        }


                        // A file already at the destination name counts as downloaded, without
                        // comparing size.
                        File file = new File(filePath);
                        boolean exists = file.exists();

                        if (exists) {
                            blnAlreadyDownloaded = true;
                            totalFileCountAlreadyDownloaded++;
                        }

                    }
                    strItemType = "image";

                } else if (strFileType.contains("video")) {

                    // Videos use the same two checks as images, with no checksum form.
                    blnAlreadyDownloaded = isVideoExistInMedia(res_name, strSize);
                    if (blnAlreadyDownloaded) {
                        totalFileCountAlreadyDownloaded++;
                    } else {
                        if (path.contains("External Storage") || path.contains("Internal Storage")) {
                            String newPath = UtilityBackupAll.selectedFile_incrementalCheckForPhotos(path);
                            if (newPath.contains("IDrive_download")) {
                                newPath = "/" + newPath.substring(newPath.indexOf("IDrive_download"));
                                destfilepathdownl = Utility.getRootDownloadPathIgnoringIDriveDownload(con) + newPath;
                            } else {
                                destfilepathdownl = Utility.getRootDownloadPath(con) + newPath;
                            }
                        }
                        String filePath = "";
                        if (destfilepathdownl.endsWith("/")) {
                            filePath = destfilepathdownl + res_name;
                        } else {
                            filePath = destfilepathdownl + "/" + res_name;
                        }


                        File file = new File(filePath);
                        boolean exists = file.exists();

                        if (exists) {
                            blnAlreadyDownloaded = true;
                            totalFileCountAlreadyDownloaded++;
                        } else {
                            blnAlreadyDownloaded = false;
                        }

                    }
                    filenameforsave = res_name;
                    strItemType = "video";

                } else if (strFileType.contains("audio")) {
                    // Audio relies only on the media store; no file on disk is checked.
                    blnAlreadyDownloaded = isMusicFileExistInMedia(res_name, strSize);
                    if (blnAlreadyDownloaded) {
                        totalFileCountAlreadyDownloaded++;
                    }
                    filenameforsave = res_name;
                    strItemType = "other";

                } else {
                    // Other files start as present and the loop below decides; this branch counts
                    // the present case inside the loop.
                    filenameforsave = res_name;
                    blnAlreadyDownloaded = true;
                    strItemType = "other";


                    // Without a device name the first path segment, slash included, is used:
                    // "/PhoneA/Docs" gives "/PhoneA"; a path with no second slash throws inside
                    // the try and leaves "".
                    String tDeviceName = "";
                    try {
                        if (deviceName.isEmpty()) {
                            tDeviceName = path.substring(0, path.indexOf("/", 1));
                        } else {
                            tDeviceName = deviceName;
                        }
                    } catch (Exception exce) {
                        exce.printStackTrace();
                        tDeviceName = "";
                    }
                    // The folder to search comes from UtilityBackupAll given the path and the
                    // device segment, and is joined under the root returned for this path.
                    String pathtobesearch = UtilityBackupAll.selectedFile_incrementalCheck(path, tDeviceName);

                    String strPathToCheckFile = Utility.getRootDownloadPathNew(con, path) + pathtobesearch + File.separator + filenameforsave;
                    int nFileCount = 0;
                    // Look for an existing copy of the same size, trying numbered names until a free one is found
                    while (true) {
                        File file1 = new File(strPathToCheckFile);
                        boolean exists = file1.exists();
                        if (exists) {
                            String strLocalFileSize = Utility.getFileSize(strPathToCheckFile);
                            if (strLocalFileSize.equalsIgnoreCase(strSize)) {
                                blnAlreadyDownloaded = true;
                                totalFileCountAlreadyDownloaded++;
                                break;
                            } else {
                                // A same-named file of another size is taken as a different file,
                                // so the next numbered name is tried, built from the last
                                // attempted name and the counter 1, 2, 3 and so on.
                                filenameforsave = Utility.getFileNameForDownloadIncrementalCheck(filenameforsave, ++nFileCount);
                            }
                        } else if (new File(destfilepathdownl + File.separator + filenameforsave).exists()) {
                            String strLocalFileSize = Utility.getFileSize(destfilepathdownl + File.separator + filenameforsave);
                            if (strLocalFileSize.equalsIgnoreCase(strSize)) {
                                blnAlreadyDownloaded = true;
                                totalFileCountAlreadyDownloaded++;
                                break;
                            } else {
                                filenameforsave = Utility.getFileNameForDownloadIncrementalCheck(filenameforsave, ++nFileCount);
                            }
                        } else {
                            blnAlreadyDownloaded = false;
                            break;

                        }
                        // The primary location is rebuilt with the new name; the fallback location
                        // uses the name directly on the next pass.
                        strPathToCheckFile = Utility.getRootDownloadPathNew(con, path) + pathtobesearch + File.separator + filenameforsave;
                    }
                }

            } else {
                // Without a MIME type the file is treated as other and moves on to queuing,
                // skipping the existence checks.
                filenameforsave = res_name;
                strItemType = "other";
            }

        }

        // Slots: name, relative folder, version, status "new", full relative path, item type, sync
        // flag, save name, last-modified date and device id.
        if (!blnAlreadyDownloaded) {
            String strFullPath = "";
            if (path.endsWith("/")) {
                strFullPath = path + res_name;
            } else {
                strFullPath = path + "/" + res_name;
            }


            arFilesEntry.add(0, res_name);
            arFilesEntry.add(1, path);
            arFilesEntry.add(2, strVer);
            arFilesEntry.add(3, "new");
            arFilesEntry.add(4, strFullPath);
            arFilesEntry.add(5, strItemType);
            if (isFromSync) {
                arFilesEntry.add(6, "1");
            } else {
                arFilesEntry.add(6, "0");
            }
            arFilesEntry.add(7, filenameforsave);
            arFilesEntry.add(8, strLastModifiedDate);
            arFilesEntry.add(9, strDeviceId);

            // The download table is asked whether this path and version are already recorded, with
            // the sync flag; any lookup error counts as absent.
            boolean IsFilePresent = false;
            if (isFromSync)
                IsFilePresent = checkDownloadFileExists(con, strFullPath, strVer, "1", strDeviceId);
            else
                IsFilePresent = checkDownloadFileExists(con, strFullPath, strVer, "0", strDeviceId);

            checkStatusForPath(con, strFullPath);
            // Under a "/Contacts" path only contacts.xml is queued, through
            // insertDataToDownloadTable; other paths go through Utility.insertDataToDownldTable.
            // "/PhoneA/Contacts/contacts.xml" takes the first branch and "/PhoneA/Contacts/a.vcf"
            // is not queued.
            if (!IsFilePresent) {
                if (res_name.equals("contacts.xml") && strFullPath.indexOf("/Contacts") != -1)
                    insertDataToDownloadTable(destfilepathdownl, arFilesEntry);
                else if (strFullPath.indexOf("/Contacts") == -1 || res_name.equals("contacts.xml")) {
                    Utility.insertDataToDownldTable(arFilesEntry, con, destfilepathdownl);
                }
            }
        }
    }

    /**
     * Shared-file variant of addDataToDownloadDB: device names come from the share device list,
     * image and video checks use the media store only, backup XML files are not removed first, and
     * the already-present counter is updated once at the end.
     */
    private void addDataToDownloadDB_share(Hashtable<String, String> tableDriveDetails) {
        String res_name = "";
        String path = "";
        String destfilepathdownl = "";
        String filenameforsave = "";
        String strLastModifiedDate = "";
        String strDeviceId = "";
        String strChk = "";
        String strVer = "";
        String strSize = "";
        String strItemType = "";
        boolean blnAlreadyDownloaded = false;

        if (DownloadProcessTask.isCancelled) {
            return;
        }
        if (tableDriveDetails.get("restype").equals("0"))
            return;
        if (hasParentSegment(tableDriveDetails.get("path")) || hasParentSegment(tableDriveDetails.get("resname")))
            return;

        totalFileCount++;

        ArrayList<String> arFilesEntry = new ArrayList<String>();
        res_name = tableDriveDetails.get("resname");
        path = tableDriveDetails.get("path");
        strVer = tableDriveDetails.get("ver");
        strSize = tableDriveDetails.get("size");
        strChk = (tableDriveDetails.containsKey("chk")) ? (tableDriveDetails.get("chk")) : "";

        String strFileType = Utility.getMimeTypeFromExtension(res_name);
        if (strFileType.contains("image") && Utility.isAccountCreatedNewely(con) && (strChk.equals("") || strChk.equalsIgnoreCase("NA"))) {
            strChk = strSize;
        }
        strLastModifiedDate = (tableDriveDetails.get("lmd"));
        strDeviceId = (tableDriveDetails.get("device_id"));

        String deviceName = "";
        if (strDeviceId != null) {

            if (deviceNamesMap.containsKey(strDeviceId)) {
                deviceName = deviceNamesMap.get(strDeviceId);
            } else {
                deviceName = Utility.getDeviceFolderName(strDeviceId, DeviceList.getShareDeviceList());
                deviceNamesMap.put(strDeviceId, deviceName);
            }
            if (!(deviceName.equals(""))) {
                path = "/" + deviceName + path;
            }
        } else {

            strDeviceId = "";
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.lastIndexOf("/"));
        }

        destfilepathdownl = Utility.getRootDownloadPath(con) + path;

        // Backup XML files are classified but nothing earlier is removed.
        if (res_name.equals("contacts.xml")) {
            strItemType = "contact";
            filenameforsave = res_name;
        } else if (res_name.equals("events.xml")) {
            strItemType = "events";
            filenameforsave = res_name;
        } else if (res_name.equals("sms.xml")) {
            strItemType = "sms";
            filenameforsave = res_name;
        } else if (res_name.equals("calllogs.xml")) {
            strItemType = "calllog";
            filenameforsave = res_name;
        } else {

            if (strFileType != null) {
                if (strFileType.contains("image")) {

                    filenameforsave = res_name;
                    // No disk fallback here: if the media store has no match the image moves on to
                    // queuing.
                    if (Utility.isAccountCreatedNewely(con)) {
                        blnAlreadyDownloaded = isPhotoExistInMedia(res_name, strSize, strChk);
                    } else {
                        blnAlreadyDownloaded = isPhotoExistInMedia(res_name, strSize);
                    }
                    strItemType = "image";

                } else if (strFileType.contains("video")) {

                    blnAlreadyDownloaded = isVideoExistInMedia(res_name, strSize);
                    filenameforsave = res_name;
                    strItemType = "video";

                } else if (strFileType.contains("audio")) {
                    blnAlreadyDownloaded = isMusicFileExistInMedia(res_name, strSize);
                    filenameforsave = res_name;
                    strItemType = "other";

                } else {
                    // Same numbered-name search as the non-shared builder; counting is left to the
                    // check after the branch.
                    filenameforsave = res_name;
                    blnAlreadyDownloaded = true;
                    strItemType = "other";


                    String tDeviceName = "";
                    try {
                        if (deviceName.isEmpty()) {
                            tDeviceName = path.substring(0, path.indexOf("/", 1));
                        } else {
                            tDeviceName = deviceName;
                        }
                    } catch (Exception exce) {
                        exce.printStackTrace();
                        tDeviceName = "";
                    }
                    String pathtobesearch = UtilityBackupAll.selectedFile_incrementalCheck(path, tDeviceName);

                    String strPathToCheckFile = Utility.getRootDownloadPathNew(con, path) + pathtobesearch + File.separator + filenameforsave;
                    int nFileCount = 0;
                    // Look for an existing copy of the same size, trying numbered names until a free one is found
                    while (true) {
                        if (doesFileExistInLocation(strPathToCheckFile)) {
                            String strLocalFileSize = Utility.getFileSize(strPathToCheckFile);
                            if (strLocalFileSize.equalsIgnoreCase(strSize)) {
                                blnAlreadyDownloaded = true;
                                break;
                            } else {
                                filenameforsave = Utility.getFileNameForDownloadIncrementalCheck(filenameforsave, ++nFileCount);
                            }
                        } else if (doesFileExistInLocation(destfilepathdownl + File.separator + filenameforsave)) {
                            String strLocalFileSize = Utility.getFileSize(destfilepathdownl + File.separator + filenameforsave);
                            if (strLocalFileSize.equalsIgnoreCase(strSize)) {
                                blnAlreadyDownloaded = true;
                                break;
                            } else {
                                filenameforsave = Utility.getFileNameForDownloadIncrementalCheck(filenameforsave, ++nFileCount);
                            }
                        } else {
                            blnAlreadyDownloaded = false;
                            break;

                        }
                        strPathToCheckFile = Utility.getRootDownloadPathNew(con, path) + pathtobesearch + File.separator + filenameforsave;
                    }
                }


            } else {
                filenameforsave = res_name;
                strItemType = "other";
            }

        }

        // The one place where this variant counts an item as already present, covering every
        // branch above.
        if (blnAlreadyDownloaded) {
            totalFileCountAlreadyDownloaded++;
        }

        if (!blnAlreadyDownloaded) {
            String strFullPath = "";
            if (path.endsWith("/")) {
                strFullPath = path + res_name;
            } else {
                strFullPath = path + "/" + res_name;
            }


            arFilesEntry.add(0, res_name);
            arFilesEntry.add(1, path);
            arFilesEntry.add(2, strVer);
            arFilesEntry.add(3, "new");
            arFilesEntry.add(4, strFullPath);
            arFilesEntry.add(5, strItemType);
            // Slot 6 holds the share marker, "2" when the share constructor's flag was true and
            // "1" otherwise; here it is not the sync flag.
            if (isFromsharedbyme) {
                arFilesEntry.add(6, "2");
            } else {
                arFilesEntry.add(6, "1");
            }

            arFilesEntry.add(7, filenameforsave);//downloadfilenameforsave
            arFilesEntry.add(8, strLastModifiedDate);//downloadfilelmd
            arFilesEntry.add(9, strDeviceId);

            boolean IsFilePresent = false;

            if (isFromSync)
                IsFilePresent = checkDownloadFileExists(con, strFullPath, strVer, "1", strDeviceId);
            else
                IsFilePresent = checkDownloadFileExists(con, strFullPath, strVer, "0", strDeviceId);

            checkStatusForPath(con, strFullPath);
            if (!IsFilePresent) {

                // Both branches queue through the share insert; as in the non-shared builder,
                // files under "/Contacts" other than contacts.xml are not queued.
                if (res_name.equals("contacts.xml") && strFullPath.indexOf("/Contacts") != -1)
                    Utility.insertDataToDownldTable_share(arFilesEntry, con, destfilepathdownl);
                else if (strFullPath.indexOf("/Contacts") == -1 || res_name.equals("contacts.xml")) {
                    Utility.insertDataToDownldTable_share(arFilesEntry, con, destfilepathdownl);
                }
            }
        }
    }

    /**
     * Returns the stored download status for a relative path, or null when the lookup throws; the
     * DownloadInfoDB is created on first use and reused.
     */
    public String checkStatusForPath(Context con, String path) {
        if (downloadInfo == null) {
            downloadInfo = new DownloadInfoDB(con);
        }
        String booReturn = null;
        try {
            booReturn = downloadInfo.getDownloadStatusForPath(path);

        } catch (Exception e) {
            booReturn = null;
        }

        return booReturn;
    }

    /**
     * True when the download table already holds this path and version. For "restoreshare" the
     * share lookup is used, which takes no sync flag; errors count as false, so the caller goes on
     * to queue the row.
     */
    public boolean checkDownloadFileExists(Context con, String filePath, String version, String caseDownLoadSync, String Device_id) {
        if (downloadInfo == null) {
            downloadInfo = new DownloadInfoDB(con);
        }
        boolean booReturn = false;
        try {
            if (strOptType.equalsIgnoreCase("restoreshare")) {
                booReturn = downloadInfo.isFilePresent_Share(filePath, version, Device_id);
            } else {
                booReturn = downloadInfo.isFilePresent(filePath, version, caseDownLoadSync, Device_id);
            }
        } catch (Exception e) {
            booReturn = false;
        }

        return booReturn;
    }

    /**
     * Plain existence test used by the shared builder; File.exists is also true for a folder of
     * that name.
     */
    boolean doesFileExistInLocation(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Splits on both slash kinds and looks for a segment that is exactly "..": "/a/../b" gives "",
     * "a", "..", "b" and returns true, while "a..b" or null return false.
     */
    private static boolean hasParentSegment(String value) {
        if (value == null) {
            return false;
        }
        for (String segment : value.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one browsing row for the current folder and inserts it unless the file table reports
     * the entry as present.
     */
    public void addDataToFileDB(Hashtable<String, String> tableDriveDetails) {
        String deviceName = "noname";
        String deviceType = "folder";
        ArrayList<String> arFilesEntry = new ArrayList<String>();

        String strVer = tableDriveDetails.get("ver");
        String strTmpThumb = tableDriveDetails.get("thumb");
        String strResName = tableDriveDetails.get("resname");
        String strLMD = tableDriveDetails.get("lmd");
        String strSaveDate = tableDriveDetails.get("save_time");
        String strCaptureDate = tableDriveDetails.get("capture_date");
        String strFileSize = tableDriveDetails.get("size");
        // A missing checksum is stored as "NA".
        String strChk = (tableDriveDetails.containsKey("chk")) ? (tableDriveDetails.get("chk")) : "NA";
        String strResType = tableDriveDetails.get("restype");
        String strisshortcut = tableDriveDetails.get("attrib_star");
        String isDevice = "0";
        String isCurrentDevice = "0";

        if (strSaveDate == null) {
            strSaveDate = "0";
        }

        if (strCaptureDate == null) {
            strCaptureDate = "0";
        } else {
            // A capture date in JSON form is reduced to its ct value: {"ct":"1700"} becomes
            // "1700"; if parsing fails the raw text is kept.
            if (strCaptureDate.contains("ct")) {
                try {
                    JSONObject objc = new JSONObject(strCaptureDate);
                    strCaptureDate = objc.getString("ct");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (strResType.equals("1") && strTmpThumb.equalsIgnoreCase("n")) {
            String singleExn = Utility.getExtensionFromFileName(strResName);
            if (singleExn.equalsIgnoreCase("jpg") || singleExn.equalsIgnoreCase("tif")
                    || singleExn.equalsIgnoreCase("jpeg") || singleExn.equalsIgnoreCase("bmp")
                    || singleExn.equalsIgnoreCase("gif") || singleExn.equalsIgnoreCase("png")
                    || singleExn.equalsIgnoreCase("tiff") || singleExn.equalsIgnoreCase("jfif")
                    || singleExn.equalsIgnoreCase("HEIC") || singleExn.equalsIgnoreCase("HEIF")
                    || singleExn.equalsIgnoreCase("AVCI")  || singleExn.equalsIgnoreCase("NEF")) {
                strTmpThumb = "Y";
            }

        }

        // Device detection happens only when listing the root folder.
        if (filePath.equals("/")) {
            if (phoneData != null) {
                if (strResType.equals("0")) {
                    if (Utility.isPhone(strResName, phoneData)) {

                        deviceType = Utility.getPhoneType(strResName, phoneData);
                        deviceName = Utility.getPhoneReference(strResName, phoneData);
                        if (strResName.indexOf(strDeviceID) != -1)
                            isCurrentDevice = "1";
                        isDevice = "1";

                    }
                }
            } else {
                isCurrentDevice = "0";
                isDevice = "0";
            }
        }

        arFilesEntry.add(0, strResName);
        arFilesEntry.add(1, strResType);
        arFilesEntry.add(2, strFileSize);
        arFilesEntry.add(3, filePath);
        arFilesEntry.add(4, strVer);
        arFilesEntry.add(5, strLMD);
        arFilesEntry.add(6, Utility.now("yyyy-MM-dd"));
        arFilesEntry.add(7, strisshortcut);
        arFilesEntry.add(8, strTmpThumb);
        arFilesEntry.add(9, isDevice);
        arFilesEntry.add(10, isCurrentDevice);
        arFilesEntry.add(11, deviceType);
        arFilesEntry.add(12, strResName);
        arFilesEntry.add(13, deviceName);
        arFilesEntry.add(14, strSaveDate);
        arFilesEntry.add(15, strCaptureDate);
        // Slot 16 holds the server device id from the parse call, or "" when none was given.
        if (strDevice_id != null) {
            arFilesEntry.add(16, strDevice_id);
        } else {
            arFilesEntry.add(16, "");
        }
        arFilesEntry.add(17, strChk);
        if (fileinfo == null) {
            fileinfo = new FileInfoDB(con);
        }

        // The lookup gets "1", the folder and the name; when it reports a match nothing is
        // inserted.
        boolean isFileexists = fileinfo.isFilePresent("1", filePath, strResName);

        if (!isFileexists)
            insertDataToFileInfo1(arFilesEntry, con);
    }

    /**
     * Same as addDataToFileDB except that slot 16 comes from the device key argument rather than
     * from the parse call.
     */
    public void addDataToFileDB_fromfilelist(Hashtable<String, String> tableDriveDetails, String deviceKey) {
        String deviceName = "noname";
        String deviceType = "folder";

        ArrayList<String> arFilesEntry = new ArrayList<String>();

        String strVer = tableDriveDetails.get("ver");
        String strTmpThumb = tableDriveDetails.get("thumb");
        String strResName = tableDriveDetails.get("resname");
        String strLMD = tableDriveDetails.get("lmd");
        String strSaveDate = tableDriveDetails.get("save_time");
        String strCaptureDate = tableDriveDetails.get("capture_date");
        String strFileSize = tableDriveDetails.get("size");
        String strResType = tableDriveDetails.get("restype");
        String strisshortcut = tableDriveDetails.get("attrib_star");
        String strChk = (tableDriveDetails.containsKey("chk")) ? (tableDriveDetails.get("chk")) : "NA";
        String isDevice = "0";
        String isCurrentDevice = "0";

        if (strSaveDate == null) {
            strSaveDate = "0";
        }

        if (strCaptureDate == null) {
            strCaptureDate = "0";
        } else {
            if (strCaptureDate.contains("ct")) {
                try {
                    JSONObject objc = new JSONObject(strCaptureDate);
                    strCaptureDate = objc.getString("ct");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (strResType.equals("1") && strTmpThumb.equalsIgnoreCase("n")) {
            String singleExn = Utility.getExtensionFromFileName(strResName);
            if (singleExn.equalsIgnoreCase("jpg") || singleExn.equalsIgnoreCase("tif")
                    || singleExn.equalsIgnoreCase("jpeg") || singleExn.equalsIgnoreCase("bmp")
                    || singleExn.equalsIgnoreCase("gif") || singleExn.equalsIgnoreCase("png")
                    || singleExn.equalsIgnoreCase("tiff") || singleExn.equalsIgnoreCase("jfif")
                    || singleExn.equalsIgnoreCase("HEIC") || singleExn.equalsIgnoreCase("HEIF")
                    || singleExn.equalsIgnoreCase("AVCI")  || singleExn.equalsIgnoreCase("NEF")) {
                strTmpThumb = "Y";
            }

        }

        if (filePath.equals("/")) {
            if (phoneData != null) {
                if (strResType.equals("0")) {
                    if (Utility.isPhone(strResName, phoneData)) {

                        deviceType = Utility.getPhoneType(strResName, phoneData);
                        deviceName = Utility.getPhoneReference(strResName, phoneData);
                        if (strResName.indexOf(strDeviceID) != -1)
                            isCurrentDevice = "1";
                        isDevice = "1";

                    }
                }
            } else {
                isCurrentDevice = "0";
                isDevice = "0";
            }
        }

        arFilesEntry.add(0, strResName);
        arFilesEntry.add(1, strResType);
        arFilesEntry.add(2, strFileSize);
        arFilesEntry.add(3, filePath);
        arFilesEntry.add(4, strVer);
        arFilesEntry.add(5, strLMD);
        arFilesEntry.add(6, Utility.now("yyyy-MM-dd"));
        arFilesEntry.add(7, strisshortcut);
        arFilesEntry.add(8, strTmpThumb);
        arFilesEntry.add(9, isDevice);
        arFilesEntry.add(10, isCurrentDevice);
        arFilesEntry.add(11, deviceType);
        arFilesEntry.add(12, strResName);
        arFilesEntry.add(13, deviceName);
        arFilesEntry.add(14, strSaveDate);
        arFilesEntry.add(15, strCaptureDate);
        arFilesEntry.add(16, deviceKey);
        arFilesEntry.add(17, strChk);

        if (fileinfo == null) {
            fileinfo = new FileInfoDB(con);
        }

        boolean isFileexists = fileinfo.isFilePresent("1", filePath, strResName);

        if (!isFileexists)
            insertDataToFileInfo1(arFilesEntry, con);
    }

    /**
     * Delegates to Utility; the list must keep the slot order built above.
     */
    public void insertDataToFileInfo1(ArrayList<String> entryList, Context pcontext) {
        Utility.insertDataToFileInfo(entryList, pcontext);
    }


    /**
     * Maps the 16 slots of a sync-file row to columns, slot 12 to devicename and 13 to
     * devicereferencepath; a new SyncFileInfoDB is opened per call, and any error is printed and
     * the row dropped.
     */
    public void insertDataToSyncFileInfo1(ArrayList<String> entrylist, Context pcontext) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("filename", entrylist.get(0));
            cv.put("filetype", entrylist.get(1));
            cv.put("contentlength", entrylist.get(2));
            cv.put("referencefolder", entrylist.get(3));
            cv.put("version", entrylist.get(4));
            cv.put("lastmodifieddate", entrylist.get(5));
            cv.put("insertiondate", entrylist.get(6));
            cv.put("isshortcut", entrylist.get(7));
            cv.put("hasthumbnail", entrylist.get(8));
            cv.put("isdevice", entrylist.get(9));
            cv.put("iscurrentdevice", entrylist.get(10));
            cv.put("devicetype", entrylist.get(11));
            cv.put("devicename", entrylist.get(12));
            cv.put("devicereferencepath", entrylist.get(13));
            cv.put("capturedate", entrylist.get(14));
            cv.put("chk", entrylist.get(15));
            SyncFileInfoDB syncfileinfo = new SyncFileInfoDB(pcontext);
            syncfileinfo.insertFileInfo(cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a sync-file row like addDataToFileDB, without save date or device id, and inserts it
     * unless the sync table reports the entry as present.
     */
    public void addDataToSyncFileDB(Hashtable<String, String> tableDriveDetails) {

        String isDevice = "0";
        String isCurrentDevice = "0";
        String deviceName = "noname";
        String deviceType = "folder";
        ArrayList<String> arFilesEntry = new ArrayList<String>();

        String strVer = tableDriveDetails.get("ver");
        String strTmpThumb = tableDriveDetails.get("thumb");
        String strResName = tableDriveDetails.get("resname");
        String strLMD = tableDriveDetails.get("lmd");
        String strCaptureDate = tableDriveDetails.get("capture_date");
        String strFileSize = tableDriveDetails.get("size");
        String strResType = tableDriveDetails.get("restype");
        String strisshortcut = tableDriveDetails.get("attrib_star");
        String strChk = tableDriveDetails.containsKey("chk") ? tableDriveDetails.get("chk") : "NA";

        if (strCaptureDate == null) {
            strCaptureDate = "0";
        } else {
            if (strCaptureDate.contains("ct")) {
                try {
                    JSONObject objc = new JSONObject(strCaptureDate);
                    strCaptureDate = objc.getString("ct");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (strResType.equals("1") && strTmpThumb.equalsIgnoreCase("n")) {
            String singleExn = Utility.getExtensionFromFileName(strResName);
            if (singleExn.equalsIgnoreCase("jpg") || singleExn.equalsIgnoreCase("tif")
                    || singleExn.equalsIgnoreCase("jpeg") || singleExn.equalsIgnoreCase("bmp")
                    || singleExn.equalsIgnoreCase("gif") || singleExn.equalsIgnoreCase("png")
                    || singleExn.equalsIgnoreCase("tiff") || singleExn.equalsIgnoreCase("jfif")
                    || singleExn.equalsIgnoreCase("HEIC") || singleExn.equalsIgnoreCase("HEIF")
                    || singleExn.equalsIgnoreCase("AVCI")  || singleExn.equalsIgnoreCase("NEF")) {
                strTmpThumb = "Y";
            }

        }

        if (filePath.equals("/")) {
            if (phoneData != null) {
                if (strResType.equals("0")) {
                    if (Utility.isPhone(strResName, phoneData)) {

                        deviceType = Utility.getPhoneType(strResName, phoneData);
                        deviceName = Utility.getPhoneReference(strResName, phoneData);
                        if (strResName.indexOf(strDeviceID) != -1)
                            isCurrentDevice = "1";
                        isDevice = "1";

                    }
                }
            } else {
                isCurrentDevice = "0";
                isDevice = "0";
            }
        }

        arFilesEntry.add(0, strResName);
        arFilesEntry.add(1, strResType);
        arFilesEntry.add(2, strFileSize);
        arFilesEntry.add(3, filePath);
        arFilesEntry.add(4, strVer);
        arFilesEntry.add(5, strLMD);
        arFilesEntry.add(6, Utility.now("yyyy-MM-dd"));
        arFilesEntry.add(7, strisshortcut);
        arFilesEntry.add(8, strTmpThumb);
        arFilesEntry.add(9, isDevice);
        arFilesEntry.add(10, isCurrentDevice);
        arFilesEntry.add(11, deviceType);
        arFilesEntry.add(12, strResName);
        arFilesEntry.add(13, deviceName);
        // Capture date sits at slot 14 and checksum at 15, matching insertDataToSyncFileInfo1.
        arFilesEntry.add(14, strCaptureDate);
        arFilesEntry.add(15, strChk);
        if (syncFileInfo == null) {
            syncFileInfo = new SyncFileInfoDB(con);
        }

        boolean isFileexists = syncFileInfo.isFilePresent("1", filePath, strResName);

        if (!isFileexists)
            insertDataToSyncFileInfo1(arFilesEntry, con);
    }

    /**
     * Maps the 19 favourite slots to columns and inserts through a new FavInfoDB opened per call.
     */
    public void insertDataToFavInfo1(ArrayList<String> entryList, Context pcontext) {
        try {
            ContentValues insertValues = new ContentValues();
            insertValues.put("filename", entryList.get(0).toString());
            insertValues.put("filetype", entryList.get(1).toString());
            insertValues.put("contentlength", entryList.get(2).toString());
            insertValues.put("referencefolder", entryList.get(3).toString());
            insertValues.put("version", entryList.get(4).toString());
            insertValues.put("lastmodifieddate", entryList.get(5).toString());
            insertValues.put("insertiondate", entryList.get(6).toString());
            insertValues.put("isshortcut", entryList.get(7).toString());
            insertValues.put("hasthumbnail", entryList.get(8).toString());
            insertValues.put("isdevice", entryList.get(9).toString());
            insertValues.put("iscurrentdevice", entryList.get(10).toString());
            insertValues.put("devicetype", entryList.get(11).toString());
            insertValues.put("devicename", entryList.get(12).toString());
            insertValues.put("devicereferencepath", entryList.get(13).toString());
            insertValues.put("issyncthumb", entryList.get(14).toString());
            insertValues.put("savedate", entryList.get(15).toString());
            insertValues.put("capturedate", entryList.get(16).toString());
            insertValues.put("device_id_byserver", entryList.get(17).toString());
            insertValues.put("chk", entryList.get(18).toString());

            FavInfoDB favinfo = new FavInfoDB(pcontext);
            favinfo.insertFavInfo(insertValues);
        } catch (Exception e) {
            // entries with missing values are skipped
        }
    }

    /**
     * Returns true when any device entry's non-empty Identifier occurs within the name; empty
     * identifiers are skipped.
     */
    private boolean isPhone(String strRes, ArrayList<Hashtable<String, String>> phonePrefix) {
        boolean bbol = false;
        String textToSearch = "";
        for (int i = 0; i < phonePrefix.size(); i++) {

            textToSearch = phonePrefix.get(i).get("Identifier");
            if (!textToSearch.equals("")) {
                if (strRes.indexOf(textToSearch) != -1) {
                    bbol = true;
                    break;
                }
            }
        }

        return bbol;
    }


    /**
     * Returns the Type of the first device whose non-empty Identifier occurs in the name, or ""
     * when none matches.
     */
    private String getPhoneType(String strRes, ArrayList<Hashtable<String, String>> phonePrefix) {
        String strTemp = "";
        String textToSearch = "";
        for (int i = 0; i < phonePrefix.size(); i++) {
            Hashtable<String, String> temp = phonePrefix.get(i);
            textToSearch = temp.get("Identifier");
            if (!textToSearch.equals("")) {
                if (strRes.indexOf(textToSearch) != -1) {
                    strTemp = temp.get("Type");

                    break;
                }
            }
        }
        return strTemp;
    }

    /**
     * Maps the 19 search slots to columns; a null capture date is stored as "", while a null in
     * any other slot throws inside the try and the row is not inserted.
     */
    public void insertDataToSearchInfo1(ArrayList<String> entryList, Context pcontext) {
        SearchInfoDB fileinfo;
        try {
            ContentValues insertValues = new ContentValues();
            insertValues.put("filename", entryList.get(0).toString());
            insertValues.put("filetype", entryList.get(1).toString());
            insertValues.put("contentlength", entryList.get(2).toString());
            insertValues.put("referencefolder", entryList.get(3).toString());
            insertValues.put("version", entryList.get(4).toString());
            insertValues.put("lastmodifieddate", entryList.get(5).toString());
            insertValues.put("insertiondate", entryList.get(6).toString());
            insertValues.put("isshortcut", entryList.get(7).toString());
            insertValues.put("hasthumbnail", entryList.get(8).toString());
            insertValues.put("isdevice", entryList.get(9).toString());
            insertValues.put("iscurrentdevice", entryList.get(10).toString());
            insertValues.put("devicetype", entryList.get(11).toString());
            insertValues.put("devicename", entryList.get(12).toString());
            insertValues.put("devicereferencepath", entryList.get(13).toString());
            insertValues.put("savedate", entryList.get(14).toString());
            if (entryList.get(15) != null) {
                insertValues.put("capturedate", entryList.get(15).toString());
            } else {
                insertValues.put("capturedate", "");
            }
            insertValues.put("issyncthumb", entryList.get(16).toString());
            insertValues.put("device_id_byserver", entryList.get(17).toString());
            insertValues.put("chk", entryList.get(18).toString());

            fileinfo = new SearchInfoDB(pcontext);
            fileinfo.insertToSearchInfoTable(insertValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a download row built by addDataToDownloadDB; slot 6 is not stored, and the share and
     * sync markers come from strOptType and isFromSync instead. A new DownloadInfoDB is opened per
     * call.
     */
    public void insertDataToDownloadTable(String destfile, ArrayList<String> entryList) {
        try {
            ContentValues insertValues = null;
            DownloadInfoDB downloadInfo;
            insertValues = new ContentValues();
            insertValues.put("filename", entryList.get(0));
            insertValues.put("referencefolder", entryList.get(1));
            insertValues.put("downloaddestfilepath", destfile);
            insertValues.put("downloadfileversion", entryList.get(2));
            insertValues.put("downloadfilestatus", entryList.get(3));
            insertValues.put("downloadsrcfilepath", entryList.get(4));
            insertValues.put("downloadfiletype", entryList.get(5));
            insertValues.put("downloadfilenameforsave", entryList.get(7));
            insertValues.put("downloadfilelmd", entryList.get(8));
            insertValues.put("device_id_byserver", entryList.get(9));

            if (strOptType.equalsIgnoreCase("restoreshare")) {
                insertValues.put("downloadisfromshare", "1");
            } else {
                insertValues.put("downloadisfromshare", "");
            }

            if (isFromSync) {
                insertValues.put("downloadisfromsync", "1");
            } else {
                insertValues.put("downloadisfromsync", "0");
            }

            downloadInfo = new DownloadInfoDB(con);
            downloadInfo.insertUploadInfo(insertValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text can arrive in several pieces, so it is appended; whitespace between elements is
     * appended too and removed by trim when a device child element ends.
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        tempVal += new String(ch, start, length);
    }

    /**
     * Handles only the device list: each child element closes by storing the accumulated text
     * under its own name in the current device table, Device adds that table to the list, and
     * Devices publishes the list.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

        if (localName.equalsIgnoreCase("Devices")) {
            // DeviceList is replaced with the parsed list before it is saved.
            DeviceList.clearDeviceList();
            DeviceList.setDeviceList(privatexmlList);

            // JSON keyed by name and identifier joined with "_": name "PhoneA" with identifier "7"
            // gives key "PhoneA_7"; a repeated pair overwrites the earlier one.
            JSONObject jobjDevices = new JSONObject();

            for (Hashtable<String, String> deviceList : privatexmlList) {


                String Name = deviceList.get("Name");
                String Identifier = deviceList.get("Identifier");
                String Nickname = deviceList.get("Nickname");
                String ReferencingFolder = deviceList.get("ReferencingFolder");
                String Type = deviceList.get("Type");
                String BackupTime = deviceList.get("BackupTime");
                String FBStatus = deviceList.get("FBStatus");

                JSONObject eachDeviceDeatails = new JSONObject();
                try {
                    eachDeviceDeatails.put("Name", Name).put("Identifier", Identifier).put("Nickname", Nickname)
                            .put("ReferencingFolder", ReferencingFolder).put("Type", Type)
                            .put("BackupTime", BackupTime).put("FBStatus", FBStatus);
                    jobjDevices.put(Name + "_" + Identifier, eachDeviceDeatails);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            // A JSONObject prints at least "{}", so these checks pass and even an empty list is
            // saved, as {"devices":{}}.
            if (!jobjDevices.toString().equalsIgnoreCase("")) {
                JSONObject jobjdevicelist = new JSONObject();
                try {
                    jobjdevicelist.put("devices", jobjDevices);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!jobjdevicelist.toString().equalsIgnoreCase("")) {
                    // commit writes synchronously, so the list is stored before parsing continues.
                    SharedPreferences idrivedeviceprefs = con.getSharedPreferences("IDrivePrefFile", 0);
                    SharedPreferences.Editor edit1 = idrivedeviceprefs.edit();
                    edit1.putString("devicelist", jobjdevicelist.toString());
                    edit1.commit();
                }
            }


        } else if (localName.equalsIgnoreCase("Device")) {
            // A device table is added when its element closes, after its children filled it.
            privatexmlList.add(tableData_devicelist);
        } else if (localName.equalsIgnoreCase("Identifier")) {
            tableData_devicelist.put("Identifier", tempVal.trim());
            tempVal = "";
        } else if (localName.equalsIgnoreCase("Name")) {
            tableData_devicelist.put("Name", tempVal.trim());
            tempVal = "";
        } else if (localName.equalsIgnoreCase("Nickname")) {
            tableData_devicelist.put("Nickname", tempVal.trim());
            tempVal = "";
        } else if (localName.equalsIgnoreCase("ReferencingFolder")) {
            tableData_devicelist.put("ReferencingFolder", tempVal.trim());
            tempVal = "";
        } else if (localName.equalsIgnoreCase("Type")) {
            tableData_devicelist.put("Type", tempVal.trim());
            tempVal = "";
        } else if (localName.equalsIgnoreCase("BackupTime")) {
            tableData_devicelist.put("BackupTime", tempVal.trim());
            tempVal = "";
        } else if (localName.equalsIgnoreCase("FBStatus")) {
            tableData_devicelist.put("FBStatus", tempVal.trim());
            tempVal = "";
        }
    }

    /**
     * Both getters return the same live list, not a copy.
     */
    public ArrayList<Hashtable<String, String>> getTot() {
        return totalList;
    }

    public ArrayList<Hashtable<String, String>> getTotalList() {
        return totalList;
    }

    public HashMapEntitiy getHashMapEntity() {
        return oHashMapEntitiy;
    }

    public HashMap<String, String> getAllFilesDetails() {
        return allFilesInAccount;
    }

    public HashMap<String, ArrayList<String>> getAllFilesSizeDetails() {
        return allFilesInAccountCompressedSize;
    }

    /**
     * Same table as getTableData.
     */
    public Hashtable<String, String> getAttributes() {
        return tableData;
    }

    public Hashtable<String, String> getTableDriveDetails() {
        return tableDriveDetails;
    }

    /**
     * Holds whatever status the branch captured, "" if none.
     */
    public String getResponse() {
        return strRes;
    }

    public String getDescription() {
        return strDesc;
    }


    public String getErrorMessage() {
        return strErrorMessage;
    }

    /**
     * Returns the success message, which many request types set, not only forgot password.
     */
    public String getForgotPassMessage() {
        return strSuccessMessage;
    }


    /**
     * "0" unless request type 19 supplied a filecount.
     */
    public String getFilecount() {
        return strFileCount;
    }

    public String getFilePath() {
        return strPath;
    }

    /**
     * Joined links from request type 9, "" when none.
     */
    public String getShareLink() {
        return strLinkBuffer.toString();
    }

    /**
     * Boxed Boolean that is not null, since the field starts false and is only ever set to true.
     */
    public Boolean isApiTypeMd5() {
        return isApiTypeMd5;
    }

    public boolean is_noRecords() {
        return is_noRecords;
    }


    public String getFacebookId() {
        return strFacebookid;
    }

    public String getFacebookDeviceID() {
        return strFacebookDeviceID;
    }

    public String getInstagramId() {
        return strInstagramid;
    }

    public String getInstagramProfileName() {
        return strInstagramProfileName;
    }

    public String getInstagramDeviceIDByServ() {
        return strInstagramdeviceIdByServ;
    }

    public String getFacebookName() {
        return strFacebookName;
    }

    /**
     * Counts from the download builders; they only grow during the life of the instance.
     */
    public int getTotalFileCount() {
        return totalFileCount;
    }

    public int getTotalFileCountAlreadyDownloaded() {
        return totalFileCountAlreadyDownloaded;
    }


    /**
     * Takes a file name and size, optionally a second size; a match needs a media store image
     * whose path ends in "/" plus the name and whose size equals one of them. Any error gives
     * false, and the cursor is closed in every case.
     */
    public boolean isPhotoExistInMedia(String... source) {
        boolean blnPhotosInMedia = false;
        Cursor cur = null;
        try {
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATA};
            Uri uriGaleryPhotos = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String filterString;
            // A third argument is an alternative size (checksum) that also counts as a match
            if (source.length == 3 && !source[2].equals("") && !source[2].equalsIgnoreCase("NA") && source[2].matches("\\d+")) {
                // sqlEscapeString quotes the name, but % and _ inside it still act as LIKE
                // wildcards. Sizes are parsed as long and placed inline; a non-numeric third value
                // is left out, and a non-numeric size throws, which is caught and gives false.
                filterString = MediaStore.Images.ImageColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString("%/" + source[0])
                        + " AND (" + MediaStore.Images.ImageColumns.SIZE + " = " + Long.parseLong(source[1]) + " OR "
                        + MediaStore.Images.ImageColumns.SIZE + " = " + Long.parseLong(source[2]) + ")";
            } else {
                // Two-argument form: the name pattern and one exact size.
                filterString = MediaStore.Images.ImageColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString("%/" + source[0])
                        + " AND " + MediaStore.Images.ImageColumns.SIZE + " = " + Long.parseLong(source[1]);
            }
            // Any returned row counts as a match; a null cursor counts as none.
            cur = con.getContentResolver().query(uriGaleryPhotos, projection, filterString, null, null);
            if (cur != null && cur.getCount() > 0) {
                blnPhotosInMedia = true;
            } else {
                blnPhotosInMedia = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }

        return blnPhotosInMedia;

    }


    /**
     * Video counterpart of the two-argument image check; a non-numeric size throws inside the try
     * and gives false.
     */
    public boolean isVideoExistInMedia(String strResName, String strSize) {
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.VideoColumns.DATA};

        boolean blnVideoInMedia = false;
        Cursor cur = null;
        try {
            // LIKE with "%/" before the name matches that file name in any folder.
            String filterString = MediaStore.Video.VideoColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString("%/" + strResName) + " AND " + MediaStore.Video.VideoColumns.SIZE + " = " + Long.parseLong(strSize);
            Uri uriGaleryVideos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            cur = con.getContentResolver().query(uriGaleryVideos, projection, filterString, null, null);
            if (cur != null && cur.getCount() > 0) {
                blnVideoInMedia = true;
            } else {
                blnVideoInMedia = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed()) {
                cur.close();
            }
        }


        return blnVideoInMedia;

    }

    /**
     * Audio counterpart; a non-numeric size is caught and gives false.
     */
    public boolean isMusicFileExistInMedia(String strResName, String strSize) {
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.AudioColumns.DATA};
        String sortOrder = "";
        boolean blnMusicInMedia = false;
        Cursor cur = null;

        try {
            String filterString = MediaStore.Audio.AudioColumns.DATA + " LIKE " + DatabaseUtils.sqlEscapeString("%/" + strResName) + " AND " + MediaStore.Audio.AudioColumns.SIZE + " = " + Long.parseLong(strSize);
            Uri MusicFiles = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            cur = con.getContentResolver().query(MusicFiles, projection, filterString, null, sortOrder);
            if (cur != null && cur.getCount() > 0) {
                blnMusicInMedia = true;
            } else {
                blnMusicInMedia = false;

            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (cur != null && !cur.isClosed())
                cur.close();
        }
        return blnMusicInMedia;
    }

    /**
     * Picks the device storage root for a backed-up path: the external or internal path from
     * preferences, chosen by which Other Files storage folder the path names, or "" for neither.
     */
    private String getStoragePath(String filePath) {
        SharedPreferences prefs = null;
        prefs = con.getSharedPreferences("IDrivePrefFile", 0);

        String internalPath = prefs.getString("internalpath", null);
        String externalPath = prefs.getString("external", null);
        String strStorage_SDCard = "";

        // If either preference is missing, both are set up by UtilityBackupAll and read again, now
        // defaulting to "".
        if (internalPath == null || externalPath == null) {
            UtilityBackupAll.setPreferenceForStorage(con);
            internalPath = prefs.getString("internalpath", "");
            externalPath = prefs.getString("external", "");
        }


        // Both tests use contains, so the storage folder can sit anywhere in the path, and
        // External Storage is tested first.
        if (filePath.contains("/Other Files/External Storage")) {
            strStorage_SDCard = externalPath;
        } else if (filePath.contains("/Other Files/Internal Storage")) {
            strStorage_SDCard = internalPath;
        }

        return strStorage_SDCard;
    }


}
