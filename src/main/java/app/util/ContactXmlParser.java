/*
 * Builds a list of Contact objects from an XML export by acting as a SAX handler. parseFile feeds
 * the file to a SAX parser, which calls startElement, characters and endElement in document order.
 * startElement creates the object for an entry tag such as an email, phone, url or address and
 * copies its id attribute into it. characters collects text into the shared buffer, and endElement
 * copies that text into the open object or the contact. At the end of each contactr element the
 * per-contact lists are attached to the contact, and the contact is added to the result unless the
 * optional duplicate check rejects it.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import app.calendar.Address2;
import app.calendar.Contact;
import app.calendar.EmailAddress;
import app.calendar.Event;
import app.calendar.ImAccount;
import app.calendar.Memo;
import app.calendar.Phone;
import app.calendar.Relation;
import app.calendar.Url;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX XML parser for android contacts.
 */
public class ContactXmlParser extends DefaultHandler {

    /**
     * When true, each finished contact goes through AppUtils.isDuplicateContact and is added only
     * if that call returns false.
     */
    private boolean checkDuplicates;
    /**
     * Shared text buffer for the element being read. startElement clears it when it is not empty,
     * and every endElement clears it at the end, so a value holds only the text after the last tag
     * that opened or closed before it.
     */
    StringBuilder text = new StringBuilder();
    /**
     * Result list, created at the first contactr start and never reset afterwards, so a second
     * parseFile on the same instance appends to it. It stays null if no contactr element was seen.
     */
    ArrayList<Contact> contacts;
    /**
     * The contact being built. It is non-null only between a contactr start and its end, and every
     * field tag writes into it.
     */
    Contact contact;
    ArrayList<Address2> addresses;
    Address2 address;
    ArrayList<Relation> organizations;
    Relation organization;
    ArrayList<Url> urls;
    Url url;
    ArrayList<EmailAddress> emails;
    EmailAddress email;
    /**
     * Holds the ImAccount entries built from the phone-named tags and from phoner; at contact end
     * it is passed to setChatAccounts.
     */
    ArrayList<ImAccount> phones;
    ImAccount phone;
    ArrayList<Event> nicknames;
    Event nickname;
    /**
     * Holds the Phone entries built from instantmessager elements; at contact end it is passed to
     * setPhones.
     */
    ArrayList<Phone> instantMessages;
    Phone instantMessage;
    /**
     * Two-slot note: slot 0 takes the id attribute from the personnote start tag and slot 1 takes
     * the element text. notes collects these and is passed to setGroups.
     */
    String[] note;
    ArrayList<String[]> notes;
    ArrayList<Memo> images;
    /**
     * Passed only to the duplicate check; the parser makes no other use of it.
     */
    private Context context;
    /**
     * Relation built from organizationname and jobtitlename tags that appear outside any
     * organization element. It is appended to the relations list when the contact ends, then
     * cleared, and it is also reset at each contactr start so one contact's values never reach the
     * next.
     */
    Relation pendingOrganization = null;
    Memo image;



    /**
     * Nothing is parsed here; contacts stays null until parseFile reads at least one contactr
     * element.
     */
    public ContactXmlParser(Context context, boolean checkDuplicates) {
        this.context = context;
        this.checkDuplicates = checkDuplicates;
    }

    /**
     * Returns the live list, not a copy. It is null when nothing was parsed, and it may be partial
     * when parsing stopped on an error.
     */
    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    /**
     * Errors are printed and not rethrown, so a caller can only tell that parsing failed by
     * inspecting getContacts.
     */
    public void parseFile(File xmlFile) {
        /** Handling XML */
        SAXParserFactory spf = null;
        SAXParser sp = null;
        spf = SAXParserFactory.newInstance();
        try {
            sp = spf.newSAXParser();
            // Parsing runs on the calling thread, and this call returns only after every callback
            // for the document has run or an error has ended parsing.
            sp.parse(xmlFile, this);
        } catch (SAXException | ParserConfigurationException | IOException ex) {
            // A malformed file stops parsing here, and the contacts completed before the error
            // stay in the list.
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * SAX may split one text node across several calls, so the pieces are appended and read as a
     * whole in endElement.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    /**
     * Nothing to finish at document end, because each contact is completed when its contactr
     * element closes.
     */
    @Override
    public void endDocument() {

    }

    /**
     * Dispatches on the closing tag name, matched case-insensitively. Item tags such as emailr or
     * phoner add the open object to its list and null it, field tags copy the buffered text into a
     * setter, and the tag in front of a setter in this chain decides which setter receives the
     * text.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        // Any failure in one element, such as a field tag arriving before its owning object was
        // created and raising a NullPointerException, is printed and that element is skipped;
        // parsing goes on with the next callback.
        try {
            // Finishes a contact. It assumes the lists were created at this contact's start tag
            // and that contacts is non-null.
            if (localName.equalsIgnoreCase("contactr")) { // check each contact
                // Empty lists are replaced by null before being handed to the contact. For
                // example, one email and no phones gives setEmails a one-element list and
                // setChatAccounts null.
                if (emails.size() == 0)
                    emails = null;
                if (phones.size() == 0)
                    phones = null;
                if (nicknames.size() == 0)
                    nicknames = null;
                if (instantMessages.size() == 0)
                    instantMessages = null;
                if (organizations.size() == 0)
                    organizations = null;
                if (addresses.size() == 0)
                    addresses = null;
                if (urls.size() == 0)
                    urls = null;
                if (notes.size() == 0)
                    notes = null;
                if (images.size() == 0)
                    images = null;

                contact.setEmails(emails);
                contact.setChatAccounts(phones);
                contact.setEvents(nicknames);
                contact.setPhones(instantMessages);
                contact.setMemos(images);
                // The loose organization is appended after the null conversion, so a contact whose
                // organizations list was empty still gets a fresh one-element list holding it.
                if (pendingOrganization != null) {
                    if (organizations == null)
                        organizations = new ArrayList<>();
                    organizations.add(pendingOrganization);
                    pendingOrganization = null;
                }
                contact.setRelations(organizations);
                contact.setAddresses(addresses);
                contact.setWebsites(urls);
                contact.setGroups(notes);
                // The duplicate check has its own try block, so its failure drops only this
                // contact. The contact is then logged and not added, and the reset below still
                // runs.
                try {
                    boolean isdup = false;
                    if (checkDuplicates) {
                        isdup = AppUtils.isDuplicateContact(context, contact);
                        if (!isdup) {
                            contacts.add(contact);
                        }
                    } else {
                        contacts.add(contact);
                    }
                } catch (Exception ex) {
                    // Logs only the exception message, with an empty tag.
                    Log.e("", "-----------> exception in contact duplicate check: " + ex.getMessage());
                }
                // Clearing the contact means that field tags appearing before the next contactr
                // start throw inside the outer try and are ignored.
                contact = null;
            } else if (localName.equalsIgnoreCase("idstring")) {
                // Each simple field tag copies the buffered text into one setter. The setter is
                // fixed by this chain, for example phoneticfirst fills setNameSuffix and
                // prefixname fills setDepartment.
                contact.setCompany(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("displyname")) {
                contact.setCustomDisplayName(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("lname")) {
                contact.setLastName(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("fname")) {
                contact.setFirstName(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("mname")) {
                contact.setMiddleName(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("phoneticlast")) {
                contact.setPhoneticLastName(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("phoneticfirst")) {
                contact.setNameSuffix(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("phoneticmiddlename")) {
                contact.setJobTitle(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("prefixname")) {
                contact.setDepartment(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("suffixname")) {
                contact.setSortName(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("emailhome") || localName.equalsIgnoreCase("emailmobile")
                    || localName.equalsIgnoreCase("emailother") || localName.equalsIgnoreCase("emailwork")
                    || localName.equalsIgnoreCase("emailcustom")) {
                // The four fixed email tags map to fixed numeric label strings; emailcustom is
                // handled below and gets label 0.
                if (localName.equalsIgnoreCase("emailhome")) {
                    email.setLabel("1");
                } else if (localName.equalsIgnoreCase("emailmobile")) {
                    email.setLabel("4");
                } else if (localName.equalsIgnoreCase("emailother")) {
                    email.setLabel("3");
                } else if (localName.equalsIgnoreCase("emailwork")) {
                    email.setLabel("2");
                }
                // Custom email text may carry a label and an address joined by the seven-hash
                // separator.
                if (localName.equalsIgnoreCase("emailcustom")) {
                    email.setLabel("0");
                    email.setAddress(text.toString());
                    // Splitting "Label#######a@b" gives two parts, so Label goes to extra and a@b
                    // to the address. Text without the separator, or with a trailing separator
                    // such as "a@b#######" (split drops the trailing empty part), gives one part
                    // and keeps the whole text as the address. Two separators give three parts and
                    // also keep the whole text.
                    String[] data = text.toString().split("#######");
                    if (data.length == 2) {
                        email.setExtra(data[0]);
                        email.setAddress(data[1]);
                    }
                } else {
                    // Plain email tags use the raw text as the address, with no trimming.
                    email.setAddress(text.toString());
                }
                text.delete(0, text.length());
                // Relies on startElement having created email for the same tag; otherwise this
                // throws and the entry is skipped.
                emails.add(email);
                email = null;
            } else if (localName.equalsIgnoreCase("phoneassistant") || localName.equalsIgnoreCase("phonecallback")
                    || localName.equalsIgnoreCase("phonecar") || localName.equalsIgnoreCase("phonecompanymain")
                    || localName.equalsIgnoreCase("phonecustom") || localName.equalsIgnoreCase("phonehomefax")
                    || localName.equalsIgnoreCase("phoneworkfax") || localName.equalsIgnoreCase("phone")
                    || localName.equalsIgnoreCase("phoneisdn") || localName.equalsIgnoreCase("phonemail")
                    || localName.equalsIgnoreCase("phonemms") || localName.equalsIgnoreCase("mobile")
                    || localName.equalsIgnoreCase("phoneotherfax") || localName.equalsIgnoreCase("otherphone")
                    || localName.equalsIgnoreCase("phonepager") || localName.equalsIgnoreCase("phoneradio")
                    || localName.equalsIgnoreCase("phonetelex") || localName.equalsIgnoreCase("phonettd")
                    || localName.equalsIgnoreCase("phoneworkmobile") || localName.equalsIgnoreCase("phoneworkpager")
                    || localName.equalsIgnoreCase("workphone")) {
                // Each named phone tag maps to a fixed numeric status string; phonecustom and
                // phoneassistant get their status in the branch below.
                if (localName.equalsIgnoreCase("phonecallback")) {
                    phone.setStatus("8");
                } else if (localName.equalsIgnoreCase("phonecar")) {
                    phone.setStatus("9");
                } else if (localName.equalsIgnoreCase("phonecompanymain")) {
                    phone.setStatus("10");
                } else if (localName.equalsIgnoreCase("phonehomefax")) {
                    phone.setStatus("5");
                } else if (localName.equalsIgnoreCase("phoneworkfax")) {
                    phone.setStatus("4");
                } else if (localName.equalsIgnoreCase("phone")) {
                    phone.setStatus("1");
                } else if (localName.equalsIgnoreCase("phoneisdn")) {
                    phone.setStatus("11");
                } else if (localName.equalsIgnoreCase("phonemail")) {
                    phone.setStatus("12");
                } else if (localName.equalsIgnoreCase("phonemms")) {
                    phone.setStatus("20");
                } else if (localName.equalsIgnoreCase("mobile")) {
                    phone.setStatus("2");
                } else if (localName.equalsIgnoreCase("phoneotherfax")) {
                    phone.setStatus("13");
                } else if (localName.equalsIgnoreCase("otherphone")) {
                    phone.setStatus("7");
                } else if (localName.equalsIgnoreCase("phonepager")) {
                    phone.setStatus("6");
                } else if (localName.equalsIgnoreCase("phoneradio")) {
                    phone.setStatus("14");
                } else if (localName.equalsIgnoreCase("phonetelex")) {
                    phone.setStatus("15");
                } else if (localName.equalsIgnoreCase("phonettd")) {
                    phone.setStatus("16");
                } else if (localName.equalsIgnoreCase("phoneworkmobile")) {
                    phone.setStatus("17");
                } else if (localName.equalsIgnoreCase("phoneworkpager")) {
                    phone.setStatus("18");
                } else if (localName.equalsIgnoreCase("workphone")) {
                    phone.setStatus("3");
                }

                // Custom phones get status 0 and the same split as custom emails. With exactly two
                // parts the first becomes the display name and the second the handle, and with any
                // other count the whole text stays as the handle.
                if (localName.equalsIgnoreCase("phonecustom")) {
                    phone.setStatus("0");
                    phone.setHandle(text.toString());
                    String[] data = text.toString().split("#######");
                    if (data.length == 2) {
                        phone.setDisplayName(data[0]);
                        phone.setHandle(data[1]);
                    }
                } else if (localName.equalsIgnoreCase("phoneassistant")) {
                    // Assistant phones get status 19 and follow the same two-part split rule as
                    // custom phones.
                    phone.setStatus("19");
                    phone.setHandle(text.toString());
                    String[] data = text.toString().split("#######");
                    if (data.length == 2) {
                        phone.setDisplayName(data[0]);
                        phone.setHandle(data[1]);
                    }
                } else {
                    // All other phone tags store the raw text as the handle.
                    phone.setHandle(text.toString());
                }
                text.delete(0, text.length());
                // Adds the ImAccount opened by the matching start tag, then clears it so a stray
                // field tag cannot modify an entry already in the list.
                phones.add(phone);
                phone = null;
            } else if (localName.equalsIgnoreCase("personnote")) {
                // Slot 1 takes the note text; slot 0 was filled, or left null, at the start tag.
                note[1] = text.toString();
                text.delete(0, text.length());
                notes.add(note);
                note = null;
            } else if (localName.equalsIgnoreCase("instantmessager")) {
                // The instantmessager element wraps its own child fields, so the Phone object is
                // complete only here and is added then.
                instantMessages.add(instantMessage);
                instantMessage = null;
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("instantmessageuser")) {
                // Child of instantmessager; it writes into the open Phone, which must exist from
                // the wrapper's start tag.
                instantMessage.setFormattedNumber(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("instantmessageservice")) {
                // Service names are trimmed and compared case-insensitively, then mapped to
                // numeric label strings; for example " skype " matches SKYPE and gets 3.
                if (text.toString().trim().equalsIgnoreCase("AIM"))
                    instantMessage.setLabel("0");
                else if (text.toString().trim().equalsIgnoreCase("GOOGLE TALK"))
                    instantMessage.setLabel("5");
                else if (text.toString().trim().equalsIgnoreCase("ICQ"))
                    instantMessage.setLabel("6");
                else if (text.toString().trim().equalsIgnoreCase("JABBER"))
                    instantMessage.setLabel("7");
                else if (text.toString().trim().equalsIgnoreCase("MSN"))
                    instantMessage.setLabel("1");
                else if (text.toString().trim().equalsIgnoreCase("GOOGLE TALK"))
                    instantMessage.setLabel("5");
                else if (text.toString().trim().equalsIgnoreCase("NETMEETING"))
                    instantMessage.setLabel("8");
                else if (text.toString().trim().equalsIgnoreCase("QQ"))
                    instantMessage.setLabel("4");
                else if (text.toString().trim().equalsIgnoreCase("SKYPE"))
                    instantMessage.setLabel("3");
                else if (text.toString().trim().equalsIgnoreCase("YAHOO"))
                    instantMessage.setLabel("2");
                else {
                    // An unrecognised service gets label -1, and its raw text is kept through
                    // setNumber.
                    instantMessage.setLabel("-1");
                    instantMessage.setNumber(text.toString());
                }
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("instantmessagecategory")) {
                // Trimmed, case-insensitive category match. Unknown text leaves the extension
                // unchanged, and the buffer is still cleared by the common step at the end.
                if (text.toString().trim().equalsIgnoreCase("Home"))
                    instantMessage.setExtension("1");
                else if (text.toString().trim().equalsIgnoreCase("Other"))
                    instantMessage.setExtension("3");
                else if (text.toString().trim().equalsIgnoreCase("Work"))
                    instantMessage.setExtension("2");
            } else if (localName.equalsIgnoreCase("organization")) {
                // Adds the Relation opened at the organization start tag once its children have
                // filled it.
                organizations.add(organization);
                organization = null;
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("companyname")) {
                // The organization child tags below each write the text into one Relation setter,
                // for example title into setSpouseName and companydept into setPhone.
                organization.setName(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("title")) {
                organization.setSpouseName(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("companytype")) {
                // Trimmed, case-insensitive match to a numeric string stored through setNickname;
                // any other value leaves it unset.
                if (text.toString().trim().equalsIgnoreCase("Other"))
                    organization.setNickname("2");
                else if (text.toString().trim().equalsIgnoreCase("Work"))
                    organization.setNickname("1");
                else if (text.toString().trim().equalsIgnoreCase("Custom"))
                    organization.setNickname("0");
            } else if (localName.equalsIgnoreCase("customlabel")) {
                // Keeps the label text as given, with no trimming.
                organization.setNotes(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("companydept")) {
                // Department text is stored through setPhone.
                organization.setPhone(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("jobdesc")) {
                // Job description text is stored through setEmail.
                organization.setEmail(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("companylocation")) {
                // Location text is stored through setAddress.
                organization.setAddress(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("phoneticcompanyname")) {
                // Phonetic company name is stored through setJobTitle.
                organization.setJobTitle(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("companysymbol")) {
                // Company symbol is stored through setRole.
                organization.setRole(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("addressr")) {
                // Adds the address opened at the addressr start tag after its child fields have
                // been set.
                addresses.add(address);
                address = null;
            } else if (localName.equalsIgnoreCase("city")) {
                // The address child tags below each store the text in one Address2 setter, for
                // example country into setRegion and formattedaddress into setCountry.
                address.setCity(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("country")) {
                // Country text is stored through setRegion.
                address.setRegion(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("formattedaddress")) {
                // Formatted address text is stored through setCountry.
                address.setCountry(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("neighbourhood")) {
                // Neighbourhood text is stored through setDistrict.
                address.setDistrict(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("countrycode")) {
                // Country code text is stored through setProvince.
                address.setProvince(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("zip")) {
                // Zip code text is stored through setPostalCode.
                address.setPostalCode(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("region")) {
                // Region text is stored through setLandmark.
                address.setLandmark(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("street")) {
                // Street text is stored through setNote.
                address.setNote(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("category")) {
                // Trimmed, case-insensitive category match mapped to a numeric area string.
                if (text.toString().trim().equalsIgnoreCase("home"))
                    address.setArea("1");
                else if (text.toString().trim().equalsIgnoreCase("other"))
                    address.setArea("3");
                else if (text.toString().trim().equalsIgnoreCase("work"))
                    address.setArea("2");
                else if (text.toString().trim().equalsIgnoreCase("custom"))
                    address.setArea("0");
                else {
                    // Unknown category text is treated as a custom label: area 0, with the text
                    // kept in the address line. A later customaddress tag would overwrite that
                    // line.
                    address.setArea("0");
                    address.setAddressLine(text.toString());
                }
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("customaddress")) {
                // Overwrites any address line set by an unknown category.
                address.setAddressLine(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("blogurl") || localName.equalsIgnoreCase("ftpurl")
                    || localName.equalsIgnoreCase("home url") || localName.equalsIgnoreCase("home page url")
                    || localName.equalsIgnoreCase("other url") || localName.equalsIgnoreCase("profileurl")
                    || localName.equalsIgnoreCase("work url")) {
                // Self-contained url tags carry the address as text, and the type comes from which
                // tag it was. The entry is added at once, so these need no urlr wrapper.
                url.setUrl(text.toString());
                text.delete(0, text.length());
                if (localName.equalsIgnoreCase("blogurl"))
                    url.setType("2");
                else if (localName.equalsIgnoreCase("ftpurl"))
                    url.setType("6");
                else if (localName.equalsIgnoreCase("home url"))
                    url.setType("4");
                else if (localName.equalsIgnoreCase("home page url"))
                    url.setType("1");
                else if (localName.equalsIgnoreCase("other url"))
                    url.setType("7");
                else if (localName.equalsIgnoreCase("profileurl"))
                    url.setType("3");
                else if (localName.equalsIgnoreCase("work url"))
                    url.setType("5");
                // The url was created by the start tag of the same name; a missing start leaves it
                // null and the entry is skipped.
                urls.add(url);
                url = null;
            } else if (localName.equalsIgnoreCase("nicknameinitials") || localName.equalsIgnoreCase("nicknamemaiden")
                    || localName.equalsIgnoreCase("nicknameother") || localName.equalsIgnoreCase("nicknameshort")
                    || localName.equalsIgnoreCase("nickname")) {
                // Each nickname tag stores its text as the title and gets a numeric location code
                // by tag name. The entry is added immediately.
                nickname.setTitle(text.toString());
                text.delete(0, text.length());
                if (localName.equalsIgnoreCase("nicknameinitials"))
                    nickname.setLocation("5");
                else if (localName.equalsIgnoreCase("nicknamemaiden"))
                    nickname.setLocation("3");
                else if (localName.equalsIgnoreCase("nicknameother"))
                    nickname.setLocation("2");
                else if (localName.equalsIgnoreCase("nicknameshort"))
                    nickname.setLocation("4");
                else if (localName.equalsIgnoreCase("nickname"))
                    nickname.setLocation("1");
                nicknames.add(nickname);
                nickname = null;
            } else if (localName.equalsIgnoreCase("urlstring")) {
                // Child of urlr; it sets the address on the url opened at the urlr start tag.
                url.setUrl(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("urlcategory")) {
                // Untrimmed, case-insensitive match on the category text, so " blogurl " gets no
                // match. Any unmatched text, including a leading or trailing space, falls back to
                // 7.
                if (text.toString().equalsIgnoreCase("blogurl"))
                    url.setType("2");
                else if (text.toString().equalsIgnoreCase("ftpurl"))
                    url.setType("6");
                else if (text.toString().equalsIgnoreCase("home url"))
                    url.setType("4");
                else if (text.toString().equalsIgnoreCase("home page url"))
                    url.setType("1");
                else if (text.toString().equalsIgnoreCase("other url"))
                    url.setType("7");
                else if (text.toString().equalsIgnoreCase("profileurl"))
                    url.setType("3");
                else if (text.toString().equalsIgnoreCase("work url"))
                    url.setType("5");
                else
                    url.setType("7");
            } else if (localName.equalsIgnoreCase("urlr")) {
                // Completes the wrapped url form started by urlr, after urlstring and urlcategory
                // have filled it.
                urls.add(url);
                url = null;
            } else if (localName.equalsIgnoreCase("contactid")) {
                // Stores the contact id text as the contact key.
                contact.setKey(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("duplicate")) {
                // Only the exact text "1", without trimming, marks the contact starred; any other
                // value, including "true" or " 1", clears it.
                if (text.toString().equals("1"))
                    contact.setStarred(true);
                else
                    contact.setStarred(false);
            } else if (localName.equalsIgnoreCase("organizationname")) {
                // The pending Relation is created on demand, so organizationname and jobtitlename
                // may come in either order and both land on the same object.
                if (pendingOrganization == null)
                    pendingOrganization = new Relation();
                pendingOrganization.setName(text.toString());
                pendingOrganization.setNickname("1");
            } else if (localName.equalsIgnoreCase("jobtitlename")) {
                if (pendingOrganization == null)
                    pendingOrganization = new Relation();
                // The job title goes into setSpouseName, matching the title tag inside
                // organization elements, and the type is forced to 1 as well.
                pendingOrganization.setSpouseName(text.toString());
                pendingOrganization.setNickname("1");
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("phonenumber")) {
                // Used inside phoner. Unlike phonecustom, this accepts more than two parts.
                if (text.indexOf("#######") != -1) {
                    String[] contactData = text.toString().split("#######");
                    // "Bob#######555" sets display name Bob and handle 555; "a#######b#######c"
                    // sets a and b and drops c. "555#######" splits to one part, so the whole text
                    // is kept as the handle.
                    if (contactData.length > 1) {
                        phone.setDisplayName(contactData[0]);
                        phone.setHandle(contactData[1]);
                    } else
                        phone.setHandle(text.toString());
                } else
                    phone.setHandle(text.toString());
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("phonecategory")) {
                // Untrimmed, case-insensitive category mapping for the phoner form, using the same
                // status numbers as the tag-named phones. For example, "work fax" gives 4 and
                // "assistant" gives 19.
                if (!text.toString().equalsIgnoreCase("assistant")) {
                    if (text.toString().equalsIgnoreCase("callback"))
                        phone.setStatus("8");
                    else {
                        if (text.toString().equalsIgnoreCase("car"))
                            phone.setStatus("9");
                        else if (text.toString().equalsIgnoreCase("phonemainlabel"))
                            phone.setStatus("10");
                        else if (text.toString().equalsIgnoreCase("home fax"))
                            phone.setStatus("5");
                        else if (text.toString().equalsIgnoreCase("work fax"))
                            phone.setStatus("4");
                        else if (text.toString().equalsIgnoreCase("home"))
                            phone.setStatus("1");
                        else if (text.toString().equalsIgnoreCase("isdn"))
                            phone.setStatus("11");
                        else if (text.toString().equalsIgnoreCase("main"))
                            phone.setStatus("12");
                        else if (text.toString().equalsIgnoreCase("mms"))
                            phone.setStatus("20");
                        else if (text.toString().equalsIgnoreCase("mobile"))
                            phone.setStatus("2");
                        else if (text.toString().equalsIgnoreCase("other"))
                            phone.setStatus("7");
                        else if (text.toString().equalsIgnoreCase("other fax"))
                            phone.setStatus("13");
                        else if (text.toString().equalsIgnoreCase("pager"))
                            phone.setStatus("6");
                        else if (text.toString().equalsIgnoreCase("radio"))
                            phone.setStatus("14");
                        else if (text.toString().equalsIgnoreCase("telex"))
                            phone.setStatus("15");
                        else if (text.toString().equalsIgnoreCase("ttd"))
                            phone.setStatus("16");
                        else if (text.toString().equalsIgnoreCase("workphone"))
                            phone.setStatus("3");
                        else if (text.toString().equalsIgnoreCase("workmobile"))
                            phone.setStatus("17");
                        else if (text.toString().equalsIgnoreCase("workpager"))
                            phone.setStatus("18");
                        else if (text.toString().equalsIgnoreCase("custom"))
                            phone.setStatus("0");
                        else {
                            // An unknown category becomes status 0, and its text is kept as the
                            // display name.
                            phone.setStatus("0");
                            phone.setDisplayName(text.toString());
                        }
                    }
                } else
                    phone.setStatus("19");
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("phoner")) {
                // Completes a phoner entry whose number and category came from child tags.
                phones.add(phone);
                phone = null;
            } else if (localName.equalsIgnoreCase("emailid")) {
                // Child of emailr; the text is stored untrimmed as the address.
                email.setAddress(text.toString());
            } else if (localName.equalsIgnoreCase("emailcategory")) {
                // Untrimmed, case-insensitive mapping to the same label numbers as the tag-named
                // emails.
                if (text == null)
                    email.setLabel("2");
                else if (text.toString().equalsIgnoreCase("home"))
                    email.setLabel("1");
                else if (text.toString().equalsIgnoreCase("mobile"))
                    email.setLabel("4");
                else if (text.toString().equalsIgnoreCase("other"))
                    email.setLabel("3");
                else if (text.toString().equalsIgnoreCase("work"))
                    email.setLabel("2");
                else if (text.toString().equalsIgnoreCase("custom"))
                    email.setLabel("0");
                else {
                    // Unknown category text becomes a custom label (0) and is kept in extra.
                    email.setLabel("0");
                    email.setExtra(text.toString());
                }
                text.delete(0, text.length());
            } else if (localName.equalsIgnoreCase("emailr")) {
                // Adds the email opened at the emailr start tag.
                emails.add(email);
                email = null;
            } else if (localName.equalsIgnoreCase("imageindex")) {
                // The image index text is stored as the Memo category, and the memo is added in
                // the same step.
                image.setCategory(text.toString());
                images.add(image);
                image = null;
            }
            // Clears the buffer after every closing tag, including the branches that do not clear
            // it themselves, so text never carries over to the next element.
            text.delete(0, text.length());
        } catch (Exception ex) {
            // Prints the failure and leaves the current item fields as they are; the next matching
            // start tag replaces them.
            ex.printStackTrace();
        }
    }

    /**
     * No setup is needed, since all per-contact state is created at each contactr start.
     */
    @Override
    public void startDocument() {

    }

    /**
     * Opens the object that the matching endElement branch will fill or add, and copies the id
     * attribute, when present, into a setter chosen per tag. Tags not listed here open nothing and
     * only clear the buffer.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        // Each contact starts with new empty lists, so entries never leak between contacts, even
        // when the previous contact ended in an exception.
        if (localName.equalsIgnoreCase("contactr")) {
            emails = new ArrayList<EmailAddress>();
            urls = new ArrayList<Url>();
            phones = new ArrayList<ImAccount>();
            nicknames = new ArrayList<Event>();
            addresses = new ArrayList<Address2>();
            organizations = new ArrayList<Relation>();
            urls = new ArrayList<Url>();
            instantMessages = new ArrayList<Phone>();
            notes = new ArrayList<String[]>();
            images = new ArrayList<Memo>();
            // Created only once, so results from earlier parses on this instance are kept.
            if (contacts == null)
                contacts = new ArrayList<Contact>();
            // Discards any loose organization left behind by a contact that failed before its end
            // tag was processed.
            pendingOrganization = null;
            contact = new Contact();
        } else if (localName.equalsIgnoreCase("displyname")) {
            // The id attribute of displyname is stored as the photo URI.
            if (attributes.getValue("id") != null)
                contact.setPhotoUri(attributes.getValue("id"));
        } else if (localName.equalsIgnoreCase("emailhome") || localName.equalsIgnoreCase("emailcustom")
                || localName.equalsIgnoreCase("emailmobile") || localName.equalsIgnoreCase("emailother")
                || localName.equalsIgnoreCase("emailwork")) {
            // The email tag's id attribute is kept as the email type.
            email = new EmailAddress();
            if (attributes.getValue("id") != null)
                email.setType(attributes.getValue("id"));
        } else if (localName.equalsIgnoreCase("phoneassistant") || localName.equalsIgnoreCase("phonecallback")
                || localName.equalsIgnoreCase("phonecar") || localName.equalsIgnoreCase("phonecompanymain")
                || localName.equalsIgnoreCase("phonecustom") || localName.equalsIgnoreCase("phonehomefax")
                || localName.equalsIgnoreCase("phoneworkfax") || localName.equalsIgnoreCase("phone")
                || localName.equalsIgnoreCase("phoneisdn") || localName.equalsIgnoreCase("phonemail")
                || localName.equalsIgnoreCase("phonemms") || localName.equalsIgnoreCase("mobile")
                || localName.equalsIgnoreCase("phoneotherfax") || localName.equalsIgnoreCase("otherphone")
                || localName.equalsIgnoreCase("phonepager") || localName.equalsIgnoreCase("phoneradio")
                || localName.equalsIgnoreCase("phonetelex") || localName.equalsIgnoreCase("phonettd")
                || localName.equalsIgnoreCase("phoneworkmobile") || localName.equalsIgnoreCase("phoneworkpager")
                || localName.equalsIgnoreCase("workphone")) {
            // Phone-named tags open an ImAccount, and its id attribute becomes the service.
            phone = new ImAccount();
            if (attributes.getValue("id") != null)
                phone.setService(attributes.getValue("id"));
        } else if (localName.equalsIgnoreCase("organization")) {
            // The organization id attribute is kept through setType.
            organization = new Relation();
            if (attributes.getValue("id") != null)
                organization.setType(attributes.getValue("id"));
        } else if (localName.equalsIgnoreCase("addressr")) {
            // The addressr id attribute is stored through setStreet.
            address = new Address2();
            if (attributes.getValue("id") != null)
                address.setStreet(attributes.getValue("id"));
        } else if (localName.equalsIgnoreCase("blogurl") || localName.equalsIgnoreCase("ftpurl")
                || localName.equalsIgnoreCase("home url") || localName.equalsIgnoreCase("home page url")
                || localName.equalsIgnoreCase("other url") || localName.equalsIgnoreCase("profileurl")
                || localName.equalsIgnoreCase("work url")) {
            // Url tags open a Url and keep the id attribute as its id.
            url = new Url();
            if (attributes.getValue("id") != null)
                url.setId(attributes.getValue("id"));
        } else if (localName.equalsIgnoreCase("nicknameinitials") || localName.equalsIgnoreCase("nicknamemaiden")
                || localName.equalsIgnoreCase("nicknameother") || localName.equalsIgnoreCase("nicknameshort")
                || localName.equalsIgnoreCase("nickname")) {
            // The nickname id attribute is stored through setDate.
            nickname = new Event();
            if (attributes.getValue("id") != null)
                nickname.setDate(attributes.getValue("id"));
        } else if (localName.equalsIgnoreCase("urlr")) {
            // Wrapped url form; its urlstring and urlcategory children fill this object.
            url = new Url();
            if (attributes.getValue("id") != null)
                url.setId(attributes.getValue("id"));
        } else if (localName.equalsIgnoreCase("phoner")) {
            // Wrapped phone form, filled by the phonenumber and phonecategory children.
            phone = new ImAccount();
            if (attributes.getValue("id") != null)
                phone.setService(attributes.getValue("id"));
        } else if (localName.equalsIgnoreCase("emailr")) {
            // Wrapped email form, filled by the emailid and emailcategory children.
            email = new EmailAddress();
            if (attributes.getValue("id") != null)
                email.setType(attributes.getValue("id"));
        } else if (localName.equalsIgnoreCase("personnote")) {
            // Always a fresh two-slot array; slot 0 stays null when the id attribute is absent.
            note = new String[2];
            if (attributes.getValue("id") != null)
                note[0] = attributes.getValue("id");
        } else if (localName.equalsIgnoreCase("instantmessager")) {
            // The instantmessager id attribute is stored as the Phone type.
            instantMessage = new Phone();
            if (attributes.getValue("id") != null)
                instantMessage.setType(attributes.getValue("id"));
        } else if (localName.equalsIgnoreCase("imageindex")) {
            // The image memo has no attribute data and gets its category only from the element
            // text.
            image = new Memo();
        }
        // Clearing at every start tag means a parent's text before a child is lost. For
        // <a>x<b>y</b>z</a>, b sees "y" and a sees only "z".
        if (text.length() > 0) {
            text.delete(0, text.length());
        }

    }
}
