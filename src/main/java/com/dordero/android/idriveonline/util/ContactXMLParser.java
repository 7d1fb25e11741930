/*
 * Reads a contacts backup in XML through SAX callbacks and turns each contactr element into a
 * ContactDetails filled with its emails, phones, nicknames, IM accounts, organizations, addresses,
 * websites, notes and photo names. A caller builds the parser, calls one parseDocument overload,
 * then reads the result with getContacts or getParcelContacts. startElement creates the detail
 * object for an opening tag, characters collects text into tempVal, and endElement copies that
 * text into the object in progress and adds the finished object to its per-contact list. Those
 * per-contact lists are attached to the contact when its contactr tag closes, and in restore mode
 * the contact is kept only if the duplicate check does not match it.
 */
package com.dordero.android.idriveonline.util;

import android.content.Context;
import android.util.Log;

import com.dordero.android.idriveonline.phone.AddressDetails;
import com.dordero.android.idriveonline.phone.ContactDetails;
import com.dordero.android.idriveonline.phone.EmailDetails;
import com.dordero.android.idriveonline.phone.IMDetails;
import com.dordero.android.idriveonline.phone.NicknameDetails;
import com.dordero.android.idriveonline.phone.OrganizationDetails;
import com.dordero.android.idriveonline.phone.ParcelList;
import com.dordero.android.idriveonline.phone.PhoneDetails;
import com.dordero.android.idriveonline.phone.PhotoDetails;
import com.dordero.android.idriveonline.phone.WebsiteDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps all parse state in fields, so one instance handles one parse at a time; the in-progress
 * detail objects are shared between startElement and endElement and are meant to be filled only
 * between a matching open and close tag.
 */
public class ContactXMLParser extends DefaultHandler {
	/**
	 * Grows across every parseDocument call on the same instance, since it is created only when
	 * null; stays null if no contactr tag was ever seen.
	 */
	ArrayList<ContactDetails> contacts;
	ArrayList<EmailDetails> emails;
	ArrayList<NicknameDetails> nicknames;
	ArrayList<PhoneDetails> phones;
	ArrayList<AddressDetails> addresses;
	ArrayList<OrganizationDetails> organizations;
	ArrayList<WebsiteDetails> websites;
	ArrayList<IMDetails> ims;
	/**
	 * Each note is a two-slot array: slot 0 holds the id attribute (null when the attribute is
	 * absent) and slot 1 holds the note text.
	 */
	ArrayList<String[]> notes;
	ArrayList<PhotoDetails> photos;
	ContactDetails contact;
	EmailDetails email;
	NicknameDetails nickname;
	PhoneDetails phone;
	AddressDetails address;
	OrganizationDetails organization;
	WebsiteDetails website;
	PhotoDetails photo;
	IMDetails im;
	String[] data;
	/**
	 * Text of the innermost element read so far; cleared at every start tag and after end tags so
	 * one element's text does not leak into the next.
	 */
	StringBuilder tempVal = new StringBuilder();
	private Context mContext;
	/**
	 * Organization built from organizationname and jobtitlename tags rather than from an
	 * organization element; appended to the contact's organizations when contactr closes.
	 */
	OrganizationDetails ipOrganization = null;
	/**
	 * When true, each finished contact is checked against existing contacts and dropped on a
	 * match.
	 */
	private boolean restore;
	
	/**
	 * The Context is used only when passed to the duplicate check in restore mode.
	 */
	public ContactXMLParser(Context mContext, boolean restore) {
		this.mContext = mContext;
		this.restore = restore;
	}
	 
	/**
	 * Lets the SAX parser open the file itself, so the character encoding is taken from the
	 * document; every exception is printed and swallowed, leaving contacts holding whatever was
	 * parsed before the failure.
	 */
	public void parseDocument(File xmlFile) {  
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();			
			sp.parse(xmlFile, this);			

		} catch (SAXException se) {
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
 
	/**
	 * Unlike the File overload, reads through a stream this method opens and closes itself, so the
	 * encoding can be set on the InputSource.
	 */
	public void parseDocument(String txtdata) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			SAXParser sp = spf.newSAXParser();
			// The string is treated as a file path, not as XML text.
			FileInputStream fin = new FileInputStream(txtdata);
			try {
			
			InputSource is = new InputSource(fin);
			// Tells the parser to decode the byte stream as UTF-8.
			is.setEncoding("UTF-8");
			sp.parse(is, this);
			} finally {
				// Closed in finally so the stream is released even when parsing throws.
				fin.close();
			}

		} catch (SAXException se) {
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
 
	/**
	 * Returns the live list itself, not a copy; null until a contact has been added.
	 */
	public ArrayList<ContactDetails> getContacts() {
		return contacts;
	}
	
	/**
	 * Wraps the contacts not flagged as duplicates in a ParcelList; when contacts is null or empty
	 * the list handed to setList is null rather than an empty list.
	 */
	public ParcelList getParcelContacts() {
	    ParcelList pList = new ParcelList();
	    
		ArrayList<Object> fList = null;
		if (contacts != null && contacts.size() > 0) {
		    fList = new ArrayList<>();

		    // keep only contacts not flagged as duplicates
		    for (int i = 0; i < contacts.size(); i++) {
                ContactDetails contact = contacts.get(i);
                // The flag comes from the duplicate tag; contacts dropped during a restore never
                // reach the contacts list at all.
                if (!contact.isDuplicate()) {
                    fList.add(contact);
                }
            }
		}
		
		// A ParcelList is returned even when nothing was parsed.
		pList.setList(fList);
		return pList;
	}
	
	// //////////////////////////////////////////////
	// Event Handlers
	// //////////////////////////////////////////////
	public void startDocument() throws SAXException {
	}
 
	public void endDocument() throws SAXException {
		// Nothing to do
	}
 
	/** Gets be called on opening tags like: <tag> Can provide attribute(s), if
	 * any. */
	public void startElement
				(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// A contactr start begins a new contact with fresh per-contact lists, so items from the
		// previous contact are not carried over.
		if (localName.equalsIgnoreCase("contactr")) {
			// Create a new Contact object when the start tag is found
			emails = new ArrayList<EmailDetails>();
			websites = new ArrayList<WebsiteDetails>();
			phones = new ArrayList<PhoneDetails>();
			nicknames = new ArrayList<NicknameDetails>();
			addresses = new ArrayList<AddressDetails>();
			organizations = new ArrayList<OrganizationDetails>();
			websites = new ArrayList<WebsiteDetails>();
			ims = new ArrayList<IMDetails>();
			notes = new ArrayList<String[]>();
			photos = new ArrayList<PhotoDetails>();
			// Created once and then kept, so repeated parses append to the same list.
			if(contacts == null)
				contacts = new ArrayList<ContactDetails>();
			// Cleared so an organization read for the previous contact is not attached to this
			// one.
			ipOrganization = null;
			
			contact = new ContactDetails();
		} else if (localName.equalsIgnoreCase("displyname")) {
			// The id attribute is stored only when present, otherwise the field keeps its default;
			// the same pattern is used for each detail tag below.
			if (atts.getValue("id") != null)
				contact.setNameDataID(atts.getValue("id"));
		} else if (localName.equalsIgnoreCase("emailhome")
				|| localName.equalsIgnoreCase("emailcustom")
				|| localName.equalsIgnoreCase("emailmobile")
				|| localName.equalsIgnoreCase("emailother")
				|| localName.equalsIgnoreCase("emailwork")) {
		     
		    // Each of these tags opens one email; its type code and address are set when the same
		    // tag closes.
		    email = new EmailDetails();
			if (atts.getValue("id") != null)
				email.setEmailDataID(atts.getValue("id"));
		} else if (localName.equalsIgnoreCase("phoneassistant")
				|| localName.equalsIgnoreCase("phonecallback")
				|| localName.equalsIgnoreCase("phonecar")
				|| localName.equalsIgnoreCase("phonecompanymain")
				|| localName.equalsIgnoreCase("phonecustom")
				|| localName.equalsIgnoreCase("phonehomefax")
				|| localName.equalsIgnoreCase("phoneworkfax")
				|| localName.equalsIgnoreCase("phone")
				|| localName.equalsIgnoreCase("phoneisdn")
				|| localName.equalsIgnoreCase("phonemail")
				|| localName.equalsIgnoreCase("phonemms")
				|| localName.equalsIgnoreCase("mobile")
				|| localName.equalsIgnoreCase("phoneotherfax")
				|| localName.equalsIgnoreCase("otherphone")
				|| localName.equalsIgnoreCase("phonepager")
				|| localName.equalsIgnoreCase("phoneradio")
				|| localName.equalsIgnoreCase("phonetelex")
				|| localName.equalsIgnoreCase("phonettd")
				|| localName.equalsIgnoreCase("phoneworkmobile")
				|| localName.equalsIgnoreCase("phoneworkpager")
				|| localName.equalsIgnoreCase("workphone")) {
		    
		    // One phone per typed tag; endElement picks the type code from the tag name.
		    phone = new PhoneDetails();
			if (atts.getValue("id") != null)
				phone.setPhoneDataID(atts.getValue("id"));
		} else if (localName.equalsIgnoreCase("personnote")) {
		    
		    // A note is kept as a plain pair rather than a detail object.
		    data = new String[2];
			if (atts.getValue("id") != null)
				data[0] = atts.getValue("id");
		}else if (localName.equalsIgnoreCase("instantmessager")) {
		    
		    // The user, service and category child tags write into this object until
		    // instantmessager closes.
		    im = new IMDetails();
			if (atts.getValue("id") != null)
				im.setImDataID(atts.getValue("id"));
		}else if (localName.equalsIgnoreCase("organization")) {
		    
		    // Child tags such as companyname and title write into this object until organization
		    // closes.
		    organization = new OrganizationDetails();
			if (atts.getValue("id") != null)
				organization.setOrgDataID(atts.getValue("id"));
		} else if (localName.equalsIgnoreCase("addressr")) {
		    // Child tags such as city and street write into this object until addressr closes.
		    address = new AddressDetails();
			if (atts.getValue("id") != null)
				address.setAddressDataID(atts.getValue("id"));
		} else if (localName.equalsIgnoreCase("blogurl")
				|| localName.equalsIgnoreCase("ftpurl")
				|| localName.equalsIgnoreCase("home url")
				|| localName.equalsIgnoreCase("home page url")
				|| localName.equalsIgnoreCase("other url")
				|| localName.equalsIgnoreCase("profileurl")
				|| localName.equalsIgnoreCase("work url")) {
		    
		    website = new WebsiteDetails();
			if (atts.getValue("id") != null)
				website.setWebsiteDataID(atts.getValue("id"));
		} else if (localName.equalsIgnoreCase("nicknameinitials")
				|| localName.equalsIgnoreCase("nicknamemaiden")
				|| localName.equalsIgnoreCase("nicknameother")
				|| localName.equalsIgnoreCase("nicknameshort")
				|| localName.equalsIgnoreCase("nickname")) {
		    
		    // The nickname type is decided from the tag name on close.
		    nickname = new NicknameDetails();
			if (atts.getValue("id") != null)
				nickname.setNickDataID(atts.getValue("id"));
		} else if (localName.equalsIgnoreCase("phoner")) {
		    // phoner, emailr and urlr are container forms: child tags such as phonenumber and
		    // phonecategory fill the object before the container closes.
		    phone = new PhoneDetails();
			if (atts.getValue("id") != null)
				phone.setPhoneDataID(atts.getValue("id"));
		} else if (localName.equalsIgnoreCase("emailr")) {
		    email = new EmailDetails();
			if (atts.getValue("id") != null)
				email.setEmailDataID(atts.getValue("id"));
		} else if (localName.equalsIgnoreCase("urlr")) {
		    website = new WebsiteDetails();
			if (atts.getValue("id") != null)
				website.setWebsiteDataID(atts.getValue("id"));
		} else if (localName.equalsIgnoreCase("imageindex")) {
		    // No id is read for photos; the name comes from the text when imageindex closes.
		    photo = new PhotoDetails();
		}
		
		// Clearing here means tempVal holds only text seen after the latest start tag, so text a
		// parent has before its first child is discarded.
		if (tempVal.length() > 0)
			tempVal.delete(0, tempVal.length());
	}
 
	/** Gets be called on the following structure:
	 * <tag>characters</tag> */
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several chunks, so chunks are appended rather than
		// assigned.
		tempVal.append(ch,start,length);
	}
	
	/** Gets be called on closing tags like:
	 * </tag> */
	public void endElement(String uri, String localName, String qName)  throws SAXException {
		// An exception in any branch, for example a child tag arriving while its parent object is
		// null, is printed and swallowed and parsing continues with the next event; the buffer is
		// then cleared by the next start tag.
		try {
		if (localName.equalsIgnoreCase("contactr")) {
			// add the collected details to the contact
			if(emails.size()==0){
				emails = null;
			}
			if(phones.size()==0){
				phones = null;
			}
			if(nicknames.size()==0){
				nicknames = null;
			}
			if(ims.size()==0){
				ims = null;
			}
			if(organizations.size()==0){
				organizations = null;
			}
			if(addresses.size()==0){
				addresses = null;
			}
			if(websites.size()==0){
				websites = null;
			}
			if(notes.size()==0){
				notes = null;
			}
			if(photos.size()==0){
				photos = null;
			}
			// Setters receive the list objects themselves; the next contactr start assigns new
			// lists to the fields, so later contacts never touch these.
			contact.setEmails(emails);
			contact.setPhones(phones);
			contact.setNicks(nicknames);
			contact.setIm(ims);
			contact.setPhoto(photos);
			// Done after the empty-to-null step, so a new list is created when the contact had no
			// organization elements.
			if(ipOrganization != null){
				if(organizations == null){
					organizations = new ArrayList<OrganizationDetails>();
				}
				organizations.add(ipOrganization);
				ipOrganization = null;
			}
			contact.setOrganization(organizations);
			contact.setAddress(addresses);
			contact.setWebsite(websites);
			contact.setNote(notes);
			
			// add the current contact object to the list
			try{
				// In restore mode a contact the check reports as already present is skipped; if
				// the check throws, the message is logged and the contact is not added either.
				if(restore){
					if(!Utility.checkContactsForDuplicates(mContext, contact)){						
				    	contacts.add(contact);
					}
				}else{
					contacts.add(contact);
				}
			}catch(Exception e){
				Log.e("", "-----------> exception in contact duplicate check: " + e.getMessage());
			}
			
			// Cleared so detail tags after this contact no longer write into the finished contact.
			contact = null;
		} else if (localName.equalsIgnoreCase("idstring")) {
            // The contact's id is the text of idstring; contactid below is stored separately.
            contact.setID(tempVal.toString());
            tempVal.delete(0, tempVal.length());
        } else if (localName.equalsIgnoreCase("displyname")) {
			contact.setDisplayName(tempVal.toString()); 
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("lname")) {
			contact.setFamilyName(tempVal.toString()); 
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("fname")) {
			contact.setGivenName(tempVal.toString()); 
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("mname")) {
			contact.setMiddleName(tempVal.toString()); 
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("phoneticlast")) {
			contact.setPhoneticFamilyName(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("phoneticfirst")) {
			contact.setPhoneticGivenName(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("phoneticmiddlename")) {
			contact.setPhoneticMiddleName(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("prefixname")) {
			contact.setPrefix(tempVal.toString()); 
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("suffixname")) {
			contact.setSuffix(tempVal.toString()); 
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("emailhome")
				|| localName.equalsIgnoreCase("emailmobile")
				|| localName.equalsIgnoreCase("emailother")
				|| localName.equalsIgnoreCase("emailwork")
				|| localName.equalsIgnoreCase("emailcustom")) {
			// The type code comes from the tag name; emailcustom sets its own code below.
			if (localName.equalsIgnoreCase("emailhome")) {
				email.setEmailType("1");
			} else if (localName.equalsIgnoreCase("emailmobile")) {
				email.setEmailType("4");
			} else if (localName.equalsIgnoreCase("emailother")) {
				email.setEmailType("3");
			} else if (localName.equalsIgnoreCase("emailwork")) {
				email.setEmailType("2");
			}
			if (localName.equalsIgnoreCase("emailcustom")) {
				email.setEmailType("0");
				email.setEmail(tempVal.toString());
				String[] mail = tempVal.toString().split("#######");
				if (mail.length == 2) {
					email.setCustomLabel(mail[0]);
					email.setEmail(mail[1]);
				}
			} else { 
				email.setEmail(tempVal.toString());
			}
			tempVal.delete(0, tempVal.length()); 
			// add the email to the array
			emails.add(email);
			// Nulled so each email needs its own start tag to create a new object.
			email = null;
		} else if (localName.equalsIgnoreCase("phoneassistant")
				|| localName.equalsIgnoreCase("phonecallback")
				|| localName.equalsIgnoreCase("phonecar")
				|| localName.equalsIgnoreCase("phonecompanymain")
				|| localName.equalsIgnoreCase("phonecustom")
				|| localName.equalsIgnoreCase("phonehomefax")
				|| localName.equalsIgnoreCase("phoneworkfax")
				|| localName.equalsIgnoreCase("phone")
				|| localName.equalsIgnoreCase("phoneisdn")
				|| localName.equalsIgnoreCase("phonemail")
				|| localName.equalsIgnoreCase("phonemms")
				|| localName.equalsIgnoreCase("mobile")
				|| localName.equalsIgnoreCase("phoneotherfax")
				|| localName.equalsIgnoreCase("otherphone")
				|| localName.equalsIgnoreCase("phonepager")
				|| localName.equalsIgnoreCase("phoneradio")
				|| localName.equalsIgnoreCase("phonetelex")
				|| localName.equalsIgnoreCase("phonettd")
				|| localName.equalsIgnoreCase("phoneworkmobile")
				|| localName.equalsIgnoreCase("phoneworkpager")
				|| localName.equalsIgnoreCase("workphone")) {
			
			// Every typed tag except phonecustom and phoneassistant gets its code here and takes
			// the text unchanged as the number.
			if (localName.equalsIgnoreCase("phonecallback")) {
				phone.setPhoneType("8");
			} else if (localName.equalsIgnoreCase("phonecar")) {
				phone.setPhoneType("9");
			} else if (localName.equalsIgnoreCase("phonecompanymain")) {
				phone.setPhoneType("10");
			} else if (localName.equalsIgnoreCase("phonehomefax")) {
				phone.setPhoneType("5");
			} else if (localName.equalsIgnoreCase("phoneworkfax")) {
				phone.setPhoneType("4");
			} else if (localName.equalsIgnoreCase("phone")) {
				phone.setPhoneType("1");
			} else if (localName.equalsIgnoreCase("phoneisdn")) {
				phone.setPhoneType("11");
			} else if (localName.equalsIgnoreCase("phonemail")) {
				phone.setPhoneType("12");
			} else if (localName.equalsIgnoreCase("phonemms")) {
				phone.setPhoneType("20");
			} else if (localName.equalsIgnoreCase("mobile")) {
				phone.setPhoneType("2");
			} else if (localName.equalsIgnoreCase("phoneotherfax")) {
				phone.setPhoneType("13");
			} else if (localName.equalsIgnoreCase("otherphone")) {
				phone.setPhoneType("7");
			} else if (localName.equalsIgnoreCase("phonepager")) {
				phone.setPhoneType("6");
			} else if (localName.equalsIgnoreCase("phoneradio")) {
				phone.setPhoneType("14");
			} else if (localName.equalsIgnoreCase("phonetelex")) {
				phone.setPhoneType("15");
			} else if (localName.equalsIgnoreCase("phonettd")) {
				phone.setPhoneType("16");
			} else if (localName.equalsIgnoreCase("phoneworkmobile")) {
				phone.setPhoneType("17");
			} else if (localName.equalsIgnoreCase("phoneworkpager")) {
				phone.setPhoneType("18");
			} else if(localName.equalsIgnoreCase("workphone")){
				phone.setPhoneType("3");
			}			
			// These two tags may carry a label before the marker; a split giving other than two
			// parts keeps the full text as the number, while "Gym#######555" gives label "Gym" and
			// number "555".
			if (localName.equalsIgnoreCase("phonecustom")) {
				phone.setPhoneType("0");
				phone.setPhone(tempVal.toString());
				String[] numb = tempVal.toString().split("#######");
				if (numb.length == 2) {
					phone.setCustomLabel(numb[0]);
					phone.setPhone(numb[1]);
				}
			} else if (localName.equalsIgnoreCase("phoneassistant")) {
				// phoneassistant uses its own fixed code yet, like phonecustom, accepts a labelled
				// value.
				phone.setPhoneType("19");
				phone.setPhone(tempVal.toString());
				String[] numb = tempVal.toString().split("#######");
				if (numb.length == 2) {
					phone.setCustomLabel(numb[0]);
					phone.setPhone(numb[1]);
				}
			} else {
				phone.setPhone(tempVal.toString()); 
			}
			tempVal.delete(0, tempVal.length());
			
			phones.add(phone);
			phone = null;
		} else if (localName.equalsIgnoreCase("personnote")) {
			// Slot 1 is filled at close time; slot 0 was set from the id attribute at open time.
			data[1] = tempVal.toString();
			tempVal.delete(0, tempVal.length());
			notes.add(data);
			data = null;
		} else if (localName.equalsIgnoreCase("instantmessager")) {
			// Added on close, after its user, service and category children have filled it.
			ims.add(im);
			im = null;
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("instantmessageuser")) {
			im.setImID(tempVal.toString()); 
			tempVal.delete(0, tempVal.length());
		} else if(localName.equalsIgnoreCase("instantmessageservice")){
			// Service names are trimmed and matched without case; any other name becomes code "-1"
			// with the untrimmed text kept as the custom service.
			if(tempVal.toString().trim().equalsIgnoreCase("AIM")){
				im.setImService("0");
			}else if(tempVal.toString().trim().equalsIgnoreCase("GOOGLE TALK")){
				im.setImService("5");
			}else if(tempVal.toString().trim().equalsIgnoreCase("ICQ")){
				im.setImService("6");
			}else if(tempVal.toString().trim().equalsIgnoreCase("JABBER")){
				im.setImService("7");
			}else if(tempVal.toString().trim().equalsIgnoreCase("MSN")){
				im.setImService("1");
			}else if(tempVal.toString().trim().equalsIgnoreCase("GOOGLE TALK")){
				im.setImService("5");
			}else if(tempVal.toString().trim().equalsIgnoreCase("NETMEETING")){
				im.setImService("8");
			}else if(tempVal.toString().trim().equalsIgnoreCase("QQ")){
				im.setImService("4");
			}else if(tempVal.toString().trim().equalsIgnoreCase("SKYPE")){
				im.setImService("3");
			}else if(tempVal.toString().trim().equalsIgnoreCase("YAHOO")){
				im.setImService("2");
			}else{
				im.setImService("-1");
				im.setCustomService(tempVal.toString());
			}
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("instantmessagecategory")){
			// Category text matching none of the three words leaves the type unset; the buffer is
			// cleared by the last step of this method.
			if(tempVal.toString().trim().equalsIgnoreCase("Home")){
				im.setImType("1");
			}else if(tempVal.toString().trim().equalsIgnoreCase("Other")){
				im.setImType("3");
			}else if(tempVal.toString().trim().equalsIgnoreCase("Work")){
				im.setImType("2");
			}
		}else if(localName.equalsIgnoreCase("companyname")){
			organization.setCompany(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("title")){
			organization.setTitle(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("companytype")){
			// Same matching as the IM category: trimmed, case ignored, and unknown text leaves the
			// type unset.
			if(tempVal.toString().trim().equalsIgnoreCase("Other")){
				organization.setType("2");
			}else if(tempVal.toString().trim().equalsIgnoreCase("Work")){
				organization.setType("1");
			}else if(tempVal.toString().trim().equalsIgnoreCase("Custom")){
				organization.setType("0");
			}
		}else if(localName.equalsIgnoreCase("customlabel")){
			organization.setCustomlabel(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("companydept")){
			organization.setDepartment(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("jobdesc")){
			organization.setJobdesc(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("companylocation")){
			organization.setLocation(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		} else if(localName.equalsIgnoreCase("phoneticcompanyname")){
			organization.setPhoneticname(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		} else if(localName.equalsIgnoreCase("companysymbol")){
			organization.setSymbol(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		} else if(localName.equalsIgnoreCase("organization")){
			// Added on close, so all company child tags have been applied first.
			organizations.add(organization);
			organization = null;
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("city")){
			address.setCity(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("country")){
			address.setCountry(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		} else if(localName.equalsIgnoreCase("formattedaddress")){
			address.setFormattedaddress(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		} else if(localName.equalsIgnoreCase("neighbourhood")){
			address.setNeighbourhood(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("countrycode")){
			address.setPobox(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("zip")){
			address.setPostcode(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("region")){
			address.setRegion(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("street")){
			address.setStreet(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("category")){
			// Known words are matched after trimming; "custom" sets code "0" with no label, and
			// any other text sets "0" and keeps the raw text as the label, so "Cabin" gives type
			// "0" and label "Cabin".
			if(tempVal.toString().trim().equalsIgnoreCase("home")){
				address.setType("1");
			}else if(tempVal.toString().trim().equalsIgnoreCase("other")){
				address.setType("3");
			}else if(tempVal.toString().trim().equalsIgnoreCase("work")){
				address.setType("2");
			}else if(tempVal.toString().trim().equalsIgnoreCase("custom")){
				address.setType("0");
			}else{
				address.setType("0");
				address.setCustomlabel(tempVal.toString());
			}
			tempVal.delete(0, tempVal.length());
		}else if (localName.equalsIgnoreCase("customaddress")){
			address.setCustomlabel(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		}else if(localName.equalsIgnoreCase("addressr")){
			// This branch does not clear the buffer itself; the last step of the method does.
			addresses.add(address);
			address = null;
		}else if (localName.equalsIgnoreCase("blogurl")
				|| localName.equalsIgnoreCase("ftpurl")
				|| localName.equalsIgnoreCase("home url")
				|| localName.equalsIgnoreCase("home page url")
				|| localName.equalsIgnoreCase("other url")
				|| localName.equalsIgnoreCase("profileurl")
				|| localName.equalsIgnoreCase("work url")) {
			// The URL text is stored before the buffer is cleared, then the type code is chosen
			// from the tag name.
			website.setWebsite(tempVal.toString());
			tempVal.delete(0, tempVal.length());
			if(localName.equalsIgnoreCase("blogurl")){
				website.setType("2");
			}else if(localName.equalsIgnoreCase("ftpurl")){
				website.setType("6");
			}else if(localName.equalsIgnoreCase("home url")){
				website.setType("4");
			}else if(localName.equalsIgnoreCase("home page url")){
				website.setType("1");
			}else if(localName.equalsIgnoreCase("other url")){
				website.setType("7");
			}else if(localName.equalsIgnoreCase("profileurl")){
				website.setType("3");
			}else if(localName.equalsIgnoreCase("work url")){
				website.setType("5");
			}
			websites.add(website);
			website = null; 
		} else if (localName.equalsIgnoreCase("nicknameinitials")
				|| localName.equalsIgnoreCase("nicknamemaiden")
				|| localName.equalsIgnoreCase("nicknameother")
				|| localName.equalsIgnoreCase("nicknameshort")
				|| localName.equalsIgnoreCase("nickname")) {
			 // The nickname text is stored first, then the type code is chosen from the tag name.
			 nickname.setNick(tempVal.toString());
			 tempVal.delete(0, tempVal.length());
			 if(localName.equalsIgnoreCase("nicknameinitials")){
				 nickname.setNickType("5");
			 }else if(localName.equalsIgnoreCase("nicknamemaiden")){
				 nickname.setNickType("3");
			 }else if(localName.equalsIgnoreCase("nicknameother")){
				 nickname.setNickType("2");
			 }else if(localName.equalsIgnoreCase("nicknameshort")){
				 nickname.setNickType("4");
			 }else if(localName.equalsIgnoreCase("nickname")){
				 nickname.setNickType("1");
			 }
			 nicknames.add(nickname);
			 nickname = null;
		} else if (localName.equalsIgnoreCase("contactid")) {
			// Stored separately from the id taken from idstring.
			contact.setContactID(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("duplicate")) {
			// Only the exact text "1" marks a duplicate; " 1" or "true" count as not duplicate
			// because the text is neither trimmed nor parsed.
			if (tempVal.toString().equals("1")) {
				contact.setDuplicate(true);
			} else {
				contact.setDuplicate(false);
			}
		} else if (localName.equalsIgnoreCase("organizationname")) {
			// Created on first use so either organizationname or jobtitlename may come first; both
			// set type "1".
			if(ipOrganization == null){
				ipOrganization = new OrganizationDetails(); 
			}
			ipOrganization.setCompany(tempVal.toString());
			ipOrganization.setType("1");
		} else if (localName.equalsIgnoreCase("jobtitlename")) {
			if(ipOrganization == null){
				ipOrganization = new OrganizationDetails();
			}
			ipOrganization.setTitle(tempVal.toString());
			ipOrganization.setType("1"); 
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("phonenumber")) {
			// a custom label may precede the number, separated by the marker
			if (tempVal.indexOf("#######") != -1) {
				// More than two parts still splits: "A#######555#######x" gives label "A" and
				// number "555"; "555#######" leaves one part, since split drops trailing empty
				// strings, and the full text is kept.
				String[] phoneDetails = tempVal.toString().split("#######");
				if (phoneDetails.length > 1) {
					phone.setCustomLabel(phoneDetails[0]);
					phone.setPhone(phoneDetails[1]);
				} else {
					phone.setPhone(tempVal.toString());
				}
			} else {
				phone.setPhone(tempVal.toString());
			}
			
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("phonecategory")) {
			// set phone type based on the category
			if (tempVal.toString().equalsIgnoreCase("assistant")) {
				phone.setPhoneType("19");
			} else if (tempVal.toString().equalsIgnoreCase("callback")) {
				phone.setPhoneType("8");
			} else if (tempVal.toString().equalsIgnoreCase("car")) {
				phone.setPhoneType("9");
			} else if (tempVal.toString()
					.equalsIgnoreCase("phonemainlabel")) {
				phone.setPhoneType("10");
			} else if (tempVal.toString().equalsIgnoreCase("home fax")) {
				phone.setPhoneType("5");
			} else if (tempVal.toString().equalsIgnoreCase("work fax")) {
				phone.setPhoneType("4");
			} else if (tempVal.toString().equalsIgnoreCase("home")) {
				phone.setPhoneType("1");
			} else if (tempVal.toString().equalsIgnoreCase("isdn")) {
				phone.setPhoneType("11");
			} else if (tempVal.toString().equalsIgnoreCase("main")) {
				phone.setPhoneType("12");
			} else if (tempVal.toString().equalsIgnoreCase("mms")) {
				phone.setPhoneType("20");
			} else if (tempVal.toString().equalsIgnoreCase("mobile")) {
				phone.setPhoneType("2");
			} else if (tempVal.toString().equalsIgnoreCase("other")) {
				phone.setPhoneType("7");
			} else if (tempVal.toString().equalsIgnoreCase("other fax")) {
				phone.setPhoneType("13");
			} else if (tempVal.toString().equalsIgnoreCase("pager")) {
				phone.setPhoneType("6");
			} else if (tempVal.toString().equalsIgnoreCase("radio")) {
				phone.setPhoneType("14");
			} else if (tempVal.toString().equalsIgnoreCase("telex")) {
				phone.setPhoneType("15");
			} else if (tempVal.toString().equalsIgnoreCase("ttd")) {
				phone.setPhoneType("16");
			} else if (tempVal.toString().equalsIgnoreCase("workphone")) {
				phone.setPhoneType("3");
			} else if (tempVal.toString()
					.equalsIgnoreCase("workmobile")) {
				phone.setPhoneType("17");
			} else if (tempVal.toString()
					.equalsIgnoreCase("workpager")) {
				phone.setPhoneType("18");
			} else if(tempVal.toString()
					.equalsIgnoreCase("custom")){
				phone.setPhoneType("0");
			}else{
				phone.setPhoneType("0");
				phone.setCustomLabel(tempVal.toString());
			}
			
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("phoner")) {
			// add the phone object to the array
			phones.add(phone);
			phone = null;
		} else if (localName.equalsIgnoreCase("emailid")) {
			email.setEmail(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("emailcategory")) {
			// set email type based on the category
			if (tempVal == null) {
				email.setEmailType("2");
			} else if (tempVal.toString().equalsIgnoreCase("home")) {
				// Same pattern as phone categories: known words map to codes, "custom" gives "0",
				// and any other text gives "0" plus the text as the custom label.
				email.setEmailType("1");
			} else if (tempVal.toString().equalsIgnoreCase("mobile")) {
				email.setEmailType("4");
			} else if (tempVal.toString().equalsIgnoreCase("other")) {
				email.setEmailType("3");
			} else if (tempVal.toString().equalsIgnoreCase("work")) {
				email.setEmailType("2");
			} else if(tempVal.toString().equalsIgnoreCase("custom")){
				email.setEmailType("0");
			}else{
				email.setEmailType("0");
				email.setCustomLabel(tempVal.toString());
			}
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("emailr")) {
			// add the email object to the array list
			emails.add(email);
			email = null;
		} else if (localName.equalsIgnoreCase("urlstring")) {
			website.setWebsite(tempVal.toString());
			tempVal.delete(0, tempVal.length());
		} else if (localName.equalsIgnoreCase("urlcategory")) {
			// set website type based on the category
			if (tempVal.toString().equalsIgnoreCase("blogurl")) {
				website.setType("2");
			} else if (tempVal.toString().equalsIgnoreCase("ftpurl")) {
				website.setType("6");
			} else if (tempVal.toString().equalsIgnoreCase("home url")) {
				website.setType("4");
			} else if (tempVal.toString().equalsIgnoreCase("home page url")) {
				website.setType("1");
			} else if (tempVal.toString().equalsIgnoreCase("other url")) {
				website.setType("7");
			} else if (tempVal.toString().equalsIgnoreCase("profileurl")) {
				website.setType("3");
			} else if (tempVal.toString().equalsIgnoreCase("work url")) {
				website.setType("5");
			} else {
                // Unmatched category text falls back to code "7", the same code as "other url".
                website.setType("7");
            }
		} else if (localName.equalsIgnoreCase("urlr")) {
			// add the website object to the array list
			websites.add(website);
			website = null;
		} else if (localName.equalsIgnoreCase("imageindex")) {
			// The photo gets only a name here, taken from the element text.
			photo.setPhotoName(tempVal.toString());
			photos.add(photo);
			photo = null;
		}
		// Runs after every branch that did not throw, including those that do not clear the buffer
		// themselves.
		tempVal.delete(0, tempVal.length());
	} catch (Exception e) {
		e.printStackTrace();
	}
	}
 
}
