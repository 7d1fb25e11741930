/*
 * Backs up the device address book to the server. startContactsBackup checks the network and the
 * contacts permissions, then loadContacts and readContactDetails read every contact and its data
 * rows from the contacts provider into Contact objects, and generateXml writes them as
 * contacts.xml in the app's files/contacts folder. Contact photos are written as PNG entries into
 * the zip while the rows are read, so the zip stream is opened before readContactDetails, and
 * contacts.xml is added and the stream closed afterwards. An MD5 of contacts.xml is handed to
 * BackupUtility.setDeviceId, and a server search then decides whether a matching backup exists;
 * otherwise uploadFile sends the zip and passes the server's answer to handleResult4, which cleans
 * up the local files, notifies the user and moves the upload queue on. A static stop flag is
 * checked between phases so a run can end early; a content observer on the upload category table
 * refreshes it, running on this instance's own HandlerThread.
 */
package app.calendar;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.IDriveApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import search.SearchFilesCccsApiClass;
import app.upload2.BucketDedupCreator;
import app.util.AccountSession;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;
import app.upload3.BackupNotifier;
import listeners.ProgressListener;
import com.dordero.android.retrofit.RetrofitUtility;

/**
 * Reads the device contacts, writes them to contacts.xml, zips the xml together
 * with the contact photos and uploads the zip file to the server.
 */
public class ContactsUploader implements RetrofitUtility.ProgressListener {

    /**
     * Shared by every instance. It is cleared when a run starts, and updateUploadStopped sets it
     * from the upload category table whenever the observer fires. Each phase of generation and
     * upload checks it through isUploadStopped and stops between steps.
     */
    private static volatile boolean uploadStopped = false;

    /**
     * Prefix for each log line, and also the name given to uploadThread.
     */
    private String logTag = " <::::::::::::::: OnContactsUploadClass :::::::::::::::> ";

    /**
     * Source of the account values (username, servername, password, encpassword, dedup,
     * device_id_byserver), which are read again each time runUploadTask or startContactUpload
     * runs.
     */
    private SharedPreferences prefs;
    private BackupNotifier progressNotifier = null;
    private BackupNotifier statusNotifier = null;
    /**
     * Contacts keyed by the contact _ID as a string. loadContacts creates one entry per contact,
     * the add methods attach each data row to its entry, and removeInvalidContacts replaces the
     * map with only the entries whose hasDetails() is true.
     */
    private HashMap<String, Contact> contactsById = null;
    /**
     * Local files that addFilesToZip copies into the zip after the photo entries; generateXml adds
     * contacts.xml here only once it has written the closing tag.
     */
    private ArrayList<String> generatedFiles = null;
    /**
     * Base name of the zip, taken from AppUtils.getPhoneState when the instance is built; the zip
     * is <base>.zip in the local contacts folder and is uploaded under that name.
     */
    private String zipBaseName = "";
    /**
     * Remote folder for the upload and the existence search. It is set lazily in three places by
     * the same rule: "/Contacts/" when the dedup preference is "yes", otherwise "/" + the device
     * identifier + "/Contacts/".
     */
    private String contactsDirPath = null;
    /**
     * Open only inside generateContactsXml, from just before readContactDetails to the end of that
     * method, and null at other times; addPhotoToZip and addFilesToZip write into it.
     */
    private ZipOutputStream zipStream;
    private ProgressListener progressListener = null;
    /**
     * Last percentage passed to setProgress.
     */
    private int progress = 0;
    private Context context;
    /**
     * Its setUsername receives the result message text that showNotification picks.
     */
    private AccountSession notificationHelper;

    /**
     * Handler on the main looper; showNotification posts its toasts through it, so they are shown
     * on the UI thread whichever thread reports the result.
     */
    private Handler mainHandler;

    /**
     * Thread whose looper delivers ContactsObserver callbacks, so the stop flag is refreshed on a
     * thread of its own while the backup steps run. It is started in the constructor and quit by
     * releaseObserver or handleResult4.
     */
    private HandlerThread uploadThread = null;
    private ContactsObserver contactsObserver = null;

    /**
     * Both READ_CONTACTS and WRITE_CONTACTS must be granted; if either is missing, the run reports
     * "Permission Disabled" instead of reading contacts.
     */
    private String[] contactPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    /**
     * Order in which contacts are written to contacts.xml. readContactDetails rebuilds it in the
     * order contact ids first appear in the data cursor, adding only ids present in contactsById,
     * and removeInvalidContacts removes any id it drops from the map, so every id left here has an
     * entry in contactsById.
     */
    private ArrayList<String> contactIds = null;
    /**
     * Names of the photo entries that were actually written into the zip; appendPhotos refers to a
     * photo only when its name is in this list.
     */
    private ArrayList<String> photoNames = null;
    private String wifiDisconnectedMessage = "";
    /**
     * Set by checkNetwork; when true, startContactsBackup gives up before reading any contact.
     */
    private boolean networkFailed = false;
    /**
     * Lets the invalid-token resend in handleResult4 happen at most once per instance; once it is
     * set, a later invalid-token answer also lets the zip be deleted.
     */
    private boolean tokenRetried = false;
    /**
     * Limits the bucket re-creation in uploadFile to once per instance, so the nested full run it
     * starts cannot start another one.
     */
    private boolean bucketRetried = false;

    /**
     * The Data cursor opened by generateContactsXml. The add methods read this field rather than
     * their cursor argument; both are the same object because readContactDetails is called with
     * this field.
     */
    Cursor contactsCursor = null;

    /**
     * Searches the remote folder for an existing backup; runUploadTask reads getMatched() after
     * searchWithRetry finishes.
     */
    private SearchFilesCccsApiClass fileUploader;

    /**
     * Each instance starts uploadThread and registers contactsObserver here, and keeps both until
     * handleResult4 or releaseObserver releases them.
     */
    public ContactsUploader(Context context) {
        // The application context is kept because the observer, thread and handler outlive a
        // single call, so they do not hold on to the caller's context.
        this.context = context.getApplicationContext();

        progressNotifier = BackupNotifier.getInstance();
        statusNotifier = BackupNotifier.getInstance();
        prefs = AppPrefs.getPrefs();
        zipBaseName = AppUtils.getPhoneState(context);
        notificationHelper = AccountSession.getInstance();
        wifiDisconnectedMessage = context.getApplicationContext().getResources().
                getString(R.string.wifi_disconnected_cellular_data);

        mainHandler = new Handler(Looper.getMainLooper());
        uploadThread = new HandlerThread(logTag);
        // The thread must be started before getLooper is called below: HandlerThread.getLooper
        // returns null for a thread that was never started, and otherwise waits until the looper
        // exists.
        uploadThread.start();

        networkFailed = false;
        fileUploader = new SearchFilesCccsApiClass(context);
        photoNames = new ArrayList<>();

        contactsObserver = new ContactsObserver(new Handler(uploadThread.getLooper()));
        // Registered with notifyForDescendants true, so a change to any row URI under the upload
        // category table also fires the observer.
        this.context.getContentResolver().
                registerContentObserver(MyIDriveOnlineProvider.uploadCategoryTableUri, true, contactsObserver);
    }

    /**
     * Stores one nickname row as an Event. date holds the row _ID (column 0) and later becomes the
     * id attribute, and title holds the name from DATA1. location holds a code equal to the
     * platform type value for other name (2), maiden (3), short (4) and initials (5); default,
     * custom and unknown types get "1". A contact id missing from contactsById makes contact null,
     * the first dereference throws, and the catch drops the row with a log line.
     */
    private void addNickname(String contactId, Cursor cursor) {
        try {

            Contact contact = contactsById.get(contactId);
            ArrayList<Event> events = null;
            if (contact.getEvents() != null)
                events = contact.getEvents();
            else
                events = new ArrayList<Event>();
            Event event = new Event();
            event.setDate(contactsCursor.getString(0));
            int columnIndex = contactsCursor.getColumnIndex(Data.DATA2);
            int dateType = contactsCursor.getInt(columnIndex);
            columnIndex = contactsCursor.getColumnIndex(Data.DATA1);
            // A null name leaves location null; the event is still stored, and appendNicknames
            // then writes nothing for it because its title is null.
            if (contactsCursor.getString(columnIndex) != null) {
                event.setTitle(contactsCursor.getString(columnIndex));
                switch (dateType) {
                    case CommonDataKinds.Nickname.TYPE_CUSTOM:
                        event.setLocation("1");
                        break;
                    case CommonDataKinds.Nickname.TYPE_DEFAULT:
                        event.setLocation("1");
                        break;
                    case CommonDataKinds.Nickname.TYPE_OTHER_NAME:
                        event.setLocation("2");
                        break;
                    case CommonDataKinds.Nickname.TYPE_MAIDEN_NAME:
                        event.setLocation("3");
                        break;
                    case CommonDataKinds.Nickname.TYPE_SHORT_NAME:
                        event.setLocation("4");
                        break;
                    case CommonDataKinds.Nickname.TYPE_INITIALS:
                        event.setLocation("5");
                        break;
                    default:
                        event.setLocation("1");
                        break;
                }
            }
            events.add(event);
            contact.setEvents(events);
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " get nick name Exception = "+AppUtils.stackTraceToString(e));
        }

    }

    /**
     * The Event date (the data row _ID) becomes the id attribute of each element. A location
     * outside the five codes would write nothing, but addNickname only produces "1" to "5" or
     * null.
     */
    private void appendNicknames( Contact contact, StringBuilder sb) {
        try {
            if (contact.getEvents() != null && contact.getEvents().size() > 0) {
                ArrayList<Event> eventList = contact.getEvents();
                for (int i = 0; i < eventList.size(); i++) {
                    Event event = eventList.get(i);
                    if (event != null) {

                        if (event.getLocation() != null) {
                            if (event.getLocation().equals("5")) {
                                appendElement("nicknameinitials", event.getTitle(), event.getDate(), sb);
                            } else if (event.getLocation().equals("3")) {
                                appendElement("nicknamemaiden", event.getTitle(), event.getDate(), sb);
                            } else if (event.getLocation().equals("2")) {
                                appendElement("nicknameother", event.getTitle(), event.getDate(), sb);
                            } else if (event.getLocation().equals("4")) {
                                appendElement("nicknameshort", event.getTitle(), event.getDate(), sb);
                            } else if (event.getLocation().equals("1")) {
                                appendElement("nickname", event.getTitle(), event.getDate(), sb);
                            }
                        } else {
                            appendElement("nickname", event.getTitle(), event.getDate(), sb);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " getNickName()-> Exception = "+AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Stores one note row as a two-element array, [row _ID, note text from DATA1], in the list
     * kept through setGroups; the text stays null when DATA1 is null.
     */
    private void addNote(String contactId, Cursor cursor) {
        try {

            Contact contact = contactsById.get(contactId);
            ArrayList<String[]> note = null;
            if (contact.getGroups() != null)
                note = contact.getGroups();
            else
                note = new ArrayList<String[]>();
            String[] notes = new String[2];
            notes[0] = contactsCursor.getString(0);
            if (contactsCursor.getString(contactsCursor
                    .getColumnIndex(Data.DATA1)) != null) {
                notes[1] = contactsCursor.getString(contactsCursor
                        .getColumnIndex(Data.DATA1));
            }
            note.add(notes);
            contact.setGroups(note);

        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " get notes Exception = "+AppUtils.stackTraceToString(e));
        }

    }

    /**
     * Writes each stored note as a personnote element whose id is the row _ID; a null or blank
     * text writes nothing, because appendElement skips it.
     */
    private void appendNotes( Contact contact, StringBuilder sb) {
        try {
            if (contact.getGroups() != null && contact.getGroups().size() > 0) {
                ArrayList<String[]> notesList = contact.getGroups();
                for (int i = 0; i < notesList.size(); i++) {
                    String[] notes = notesList.get(i);
                    if (notes != null && notes.length > 1) {
                        appendElement("personnote", notes[1], notes[0], sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " getNote()-> Exception = "+AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Stores one organization row as a Relation whose setters only carry columns. Following the
     * Organization columns of ContactsContract, type holds the row _ID, name DATA1 (company),
     * spouseName DATA4 (title), phone DATA5 (department), email DATA6 (job description), role
     * DATA7 (symbol), jobTitle DATA8 (phonetic name) and address DATA9 (office location). A
     * contact id missing from contactsById throws on the first dereference, and the row is dropped
     * with a log line.
     */
    private void addOrganization(String contactId, Cursor cursor) {
        try {

            Contact contact = contactsById.get(contactId);
            ArrayList<Relation> relations = null;
            if (contact.getRelations() != null)
                relations = contact.getRelations();
            else
                relations = new ArrayList<Relation>();
            Relation relation = new Relation();
            relation.setType(contactsCursor.getString(0));
            int columnIndex = contactsCursor.getColumnIndex(Data.DATA2);
            int dateType = contactsCursor.getInt(columnIndex);
            columnIndex = contactsCursor.getColumnIndex(Data.DATA1);
            relation.setName(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA5);
            relation.setPhone(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA6);
            relation.setEmail(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA9);
            relation.setAddress(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA8);
            relation.setJobTitle(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA7);
            relation.setRole(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA4);
            relation.setSpouseName(contactsCursor.getString(columnIndex));
            // Only the custom type keeps its label (DATA3) as notes, or "Custom" when the label is
            // null; appendOrganizations writes it as customlabel.
            switch (dateType) {
                case CommonDataKinds.Organization.TYPE_CUSTOM:
                    columnIndex = contactsCursor.getColumnIndex(Data.DATA3);
                    String label = contactsCursor.getString(columnIndex);
                    if (label == null)
                        relation.setNotes("Custom");
                    else
                        relation.setNotes(label);

                    break;
            }
            // Work, other and custom are the only Organization types the platform defines, so
            // nickname stays null only for a stored type outside them, and appendOrganizations
            // skips such a Relation.
            switch (dateType) {
                case CommonDataKinds.Organization.TYPE_OTHER:
                    relation.setNickname("Other");
                    break;
                case CommonDataKinds.Organization.TYPE_CUSTOM:
                    relation.setNickname("Custom");
                    break;
                case CommonDataKinds.Organization.TYPE_WORK:
                    relation.setNickname("Work");
                    break;
            }
            relations.add(relation);
            contact.setRelations(relations);
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " get organization Exception = "+AppUtils.stackTraceToString(e));
        }

    }

    /**
     * Writes each Relation that has a nickname as an organization element with the row _ID as its
     * id. The inner tags get the columns stored by addOrganization; for example, title gets DATA4
     * and companydept gets DATA5. Empty values produce no inner element, but the organization open
     * and close tags are always written.
     */
    private void appendOrganizations( Contact contact, StringBuilder sb) {
        try {
            if (contact.getRelations() != null && contact.getRelations().size() > 0) {
                ArrayList<Relation> relationList = contact.getRelations();
                for (int i = 0; i < relationList.size(); i++) {
                    Relation relation = relationList.get(i);
                    if (relation != null && relation.getNickname() != null) {
                        appendOpenTag("organization", relation.getType(), sb);
                        appendElement("companyname", relation.getName(), null, sb);
                        appendElement("title", relation.getSpouseName(), null, sb);
                        appendElement("companytype", relation.getNickname(), null, sb);
                        appendElement("customlabel", relation.getNotes(), null, sb);
                        appendElement("companydept", relation.getPhone(), null, sb);
                        appendElement("jobdesc", relation.getEmail(), null, sb);
                        appendElement("companylocation", relation.getAddress(), null, sb);
                        appendElement("phoneticcompanyname", relation.getJobTitle(), null, sb);
                        appendElement("companysymbol", relation.getRole(), null, sb);

                        appendCloseTag("organization", sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " getOrganization()-> Exception = "+AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Stores one phone row as an ImAccount: service holds the row _ID, handle the number, and
     * status the decimal text of the platform Phone type. Each case maps a type to its own value,
     * so TYPE_MOBILE (2) gives "2" and TYPE_MMS (20) gives "20". Unlike most add methods it checks
     * contact for null, so a row for an unknown contact is built and then dropped without a log
     * line.
     */
    private void addPhone(String contactId, Cursor cursor) {
        try {

            Contact contact = contactsById.get(contactId);
            ArrayList<ImAccount> phones = null;
            if (contact != null) {
                if (contact.getChatAccounts() != null)
                    phones = contact.getChatAccounts();
                else
                    phones = new ArrayList<ImAccount>();
            }

            ImAccount im = new ImAccount();
            im.setService(contactsCursor.getString(0));
            int columnIndex = contactsCursor.getColumnIndex(Data.DATA2);
            int phoneType = contactsCursor.getInt(columnIndex);
            columnIndex = contactsCursor.getColumnIndex(Data.DATA1);
            // A null number leaves handle and status null, so appendPhones skips the entry.
            if (contactsCursor.getString(columnIndex) != null) {
                String strNumber = contactsCursor.getString(columnIndex);
                // For the custom type, the label (DATA3, or "Custom" when null) becomes
                // displayName. For the assistant type, the label is put in front of the number
                // instead: label "Desk" and number "555 0100" give the handle "Desk#######555
                // 0100", and a null label gives "null#######555 0100".
                if (phoneType == CommonDataKinds.Phone.TYPE_CUSTOM || phoneType == CommonDataKinds.Phone.TYPE_ASSISTANT) {
                    columnIndex = contactsCursor.getColumnIndex(Data.DATA3);
                    if (phoneType == CommonDataKinds.Phone.TYPE_CUSTOM) {
                        String label = contactsCursor.getString(columnIndex);
                        if (label == null)
                            im.setDisplayName("Custom");
                        else
                            im.setDisplayName(label);
                    } else {
                        strNumber = contactsCursor.getString(columnIndex) + "#######" + strNumber;
                    }
                }
                im.setHandle(strNumber);
                switch (phoneType) {
                    case CommonDataKinds.Phone.TYPE_CUSTOM:
                        im.setStatus("0");
                        break;
                    case CommonDataKinds.Phone.TYPE_HOME:
                        im.setStatus("1");
                        break;
                    case CommonDataKinds.Phone.TYPE_MOBILE:
                        im.setStatus("2");
                        break;
                    case CommonDataKinds.Phone.TYPE_WORK:
                        im.setStatus("3");
                        break;
                    case CommonDataKinds.Phone.TYPE_FAX_WORK:
                        im.setStatus("4");
                        break;
                    case CommonDataKinds.Phone.TYPE_FAX_HOME:
                        im.setStatus("5");
                        break;
                    case CommonDataKinds.Phone.TYPE_PAGER:
                        im.setStatus("6");
                        break;
                    case CommonDataKinds.Phone.TYPE_OTHER:
                        im.setStatus("7");
                        break;
                    case CommonDataKinds.Phone.TYPE_CALLBACK:
                        im.setStatus("8");
                        break;
                    case CommonDataKinds.Phone.TYPE_CAR:
                        im.setStatus("9");
                        break;
                    case CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                        im.setStatus("10");
                        break;
                    case CommonDataKinds.Phone.TYPE_ISDN:
                        im.setStatus("11");
                        break;
                    case CommonDataKinds.Phone.TYPE_MAIN:
                        im.setStatus("12");
                        break;
                    case CommonDataKinds.Phone.TYPE_OTHER_FAX:
                        im.setStatus("13");
                        break;
                    case CommonDataKinds.Phone.TYPE_RADIO:
                        im.setStatus("14");
                        break;
                    case CommonDataKinds.Phone.TYPE_TELEX:
                        im.setStatus("15");
                        break;
                    case CommonDataKinds.Phone.TYPE_TTY_TDD:
                        im.setStatus("16");
                        break;
                    case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                        im.setStatus("17");
                        break;
                    case CommonDataKinds.Phone.TYPE_WORK_PAGER:
                        im.setStatus("18");
                        break;
                    case CommonDataKinds.Phone.TYPE_ASSISTANT:
                        im.setStatus("19");
                        break;
                    case CommonDataKinds.Phone.TYPE_MMS:
                        im.setStatus("20");
                        break;
                }

            }
            if (phones != null)
                phones.add(im);
            if (contact != null)
                contact.setChatAccounts(phones);

        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " get phone Exception = "+AppUtils.stackTraceToString(e));
        }

    }
    /**
     * Writes each ImAccount whose status is set as a phoner element, with the row _ID as id, the
     * number as phonenumber, and a phonecategory chosen by status. Status "0" (custom) writes the
     * stored label, and every other status writes a fixed word. A status outside "0" to "20" would
     * write no category, but addPhone only sets values in that range.
     */
    private void appendPhones(Contact contact, StringBuilder sb) {
        try {
            if (contact.getChatAccounts() != null && contact.getChatAccounts().size() > 0) {
                ArrayList<ImAccount> phones = contact.getChatAccounts();
                for (int i = 0; i < phones.size(); i++) {
                    ImAccount imAcc = phones.get(i);
                    if (imAcc != null && imAcc.getStatus() != null) {
                        appendOpenTag("phoner", imAcc.getService(), sb);
                        appendElement("phonenumber", imAcc.getHandle(), null, sb);
                        if (imAcc.getStatus().equals("1")) {
                            appendElement("phonecategory", "home", null, sb);
                        } else if (imAcc.getStatus().equals("19")) {
                            appendElement("phonecategory", "assistant", null, sb);
                        } else if (imAcc.getStatus().equals("2")) {
                            appendElement("phonecategory", "mobile", null, sb);
                        } else if (imAcc.getStatus().equals("3")) {
                            appendElement("phonecategory", "workphone", null, sb);
                        } else if (imAcc.getStatus().equals("4")) {
                            appendElement("phonecategory", "work fax", null, sb);
                        } else if (imAcc.getStatus().equals("5")) {
                            appendElement("phonecategory", "home fax", null, sb);
                        } else if (imAcc.getStatus().equals("6")) {
                            appendElement("phonecategory", "pager", null, sb);
                        } else if (imAcc.getStatus().equals("7")) {
                            appendElement("phonecategory", "other", null, sb);
                        } else if (imAcc.getStatus().equals("8")) {
                            appendElement("phonecategory", "callback", null, sb);
                        } else if (imAcc.getStatus().equals("9")) {
                            appendElement("phonecategory", "car", null, sb);
                        } else if (imAcc.getStatus().equals("10")) {
                            appendElement("phonecategory", "phonemainlabel", null, sb);
                        } else if (imAcc.getStatus().equals("11")) {
                            appendElement("phonecategory", "isdn", null, sb);
                        } else if (imAcc.getStatus().equals("12")) {
                            appendElement("phonecategory", "main", null, sb);
                        } else if (imAcc.getStatus().equals("13")) {
                            appendElement("phonecategory", "other fax", null, sb);
                        } else if (imAcc.getStatus().equals("14")) {
                            appendElement("phonecategory", "radio", null, sb);
                        } else if (imAcc.getStatus().equals("15")) {
                            appendElement("phonecategory", "telex", null, sb);
                        } else if (imAcc.getStatus().equals("16")) {
                            appendElement("phonecategory", "ttd", null, sb);
                        } else if (imAcc.getStatus().equals("17")) {
                            appendElement("phonecategory", "workmobile", null, sb);
                        } else if (imAcc.getStatus().equals("18")) {
                            appendElement("phonecategory", "workpager", null, sb);
                        } else if (imAcc.getStatus().equals("0")) {
                            appendElement("phonecategory", imAcc.getDisplayName(), null, sb);
                        } else if (imAcc.getStatus().equals("20")) {
                            appendElement("phonecategory", "mms", null, sb);
                        }

                        appendCloseTag("phoner", sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " getPhone()-> Exception = "+AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Stores one photo row as a Memo: title is the row _ID and category is RAW_CONTACT_ID (column
     * 1). The photo itself is opened by contact id, re-encoded into the zip under the raw id name,
     * and that name is kept as the body; for example, raw id 57 gives the entry "57.png". Only
     * NumberFormatException is caught here, so other failures reach the per-row catch in
     * readContactDetails.
     */
    private void addPhoto(String contactId, Cursor cursor) {
        String strPhotoDetails = "";
        try {
            Contact contact = contactsById.get(contactId);
            ArrayList<Memo> memoList = null;
            if (contact.getMemos() != null)
                memoList = contact.getMemos();
            else
                memoList = new ArrayList<Memo>();
            Memo memo = new Memo();
            String title = contactsCursor.getString(0);
            String category = contactsCursor.getString(1);
            memo.setTitle(title);
            memo.setCategory(category);

            getContactUri(Long.parseLong(category));
            try {

                InputStream inputStream = openContactPhoto(Long.parseLong(contactId));

                if(inputStream != null) {
                    byte[] bytes = com.google.android.gms.common.util.IOUtils.toByteArray(inputStream);

                    if(bytes != null) {
                        // This writes into zipStream while the data rows are still being read,
                        // which is why generateContactsXml opens the zip before calling
                        // readContactDetails; with no open stream, the write fails inside
                        // addPhotoToZip and no entry is made.
                        strPhotoDetails = addPhotoToZip(bytes, category + ".png");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The body stays empty when the contact has no photo, so appendPhotos writes "noimage"
            // for this memo.
            memo.setBody(strPhotoDetails);

            memoList.add(memo);
            contact.setMemos(memoList);
        } catch (NumberFormatException nfe) {
            AppLogger.appendLog(context, logTag + " get contact photo Exception = "+AppUtils.stackTraceToString(nfe));
        }
    }

    /**
     * Writes one imageindex element per Memo: the zip entry name when the photo was written,
     * otherwise "noimage". A contact with no Memo at all still gets a single "noimage".
     */
    private void appendPhotos(Contact contact, StringBuilder sb) {
        try {
            if (contact.getMemos() != null && contact.getMemos().size() > 0) {
                ArrayList<Memo> memoList = contact.getMemos();
                for (int i = 0; i < memoList.size(); i++) {
                    Memo memo = memoList.get(i);
                    if (memo != null) {
                        String imageName = memo.getCategory();
                        String strPhoto = memo.getBody();
                        // The photoNames check is what separates written entries from failed ones:
                        // addPhotoToZip returns the name even when decoding or zipping throws, but
                        // adds it to photoNames only after the entry is closed.
                        if (strPhoto != null && !strPhoto.trim().equalsIgnoreCase("") && photoNames.contains(imageName + ".png")) {
                            appendElement("imageindex", imageName + ".png", null, sb);
                            continue;
                        }
                    }
                    appendElement("imageindex", "noimage", null, sb);
                }
            } else {
                appendElement("imageindex", "noimage", null, sb);
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " getPhotoDetails()-> Exception = "+AppUtils.stackTraceToString(e));
        }

    }

    /**
     * Appends the id as the last path segment of Contacts.CONTENT_URI.
     */
    private Uri getContactUri(long id) {
        final Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, id);
        return contactUri;
    }

    /**
     * Stores one postal row as an Address2 whose setters only carry columns, following the
     * StructuredPostal columns. street holds the row _ID, country DATA1 (formatted address), note
     * DATA4 (street), province DATA5 (PO box), district DATA6 (neighborhood), city DATA7, landmark
     * DATA8 (region), postalCode DATA9 and region DATA10 (country). A contact id missing from
     * contactsById throws, and the row is dropped with a log line.
     */
    private void addPostalAddress(String contactId, Cursor cursor) {
        try {

            Contact contact = contactsById.get(contactId);
            ArrayList<Address2> addresses = null;
            if (contact.getAddresses() != null)
                addresses = contact.getAddresses();
            else
                addresses = new ArrayList<Address2>();

            Address2 address = new Address2();
            address.setStreet(contactsCursor.getString(0));

            int columnIndex = contactsCursor.getColumnIndex(Data.DATA2);
            int postalType = contactsCursor.getInt(columnIndex);
            columnIndex = contactsCursor.getColumnIndex(Data.DATA7);
            address.setCity(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA10);
            address.setRegion(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA1);
            address.setCountry(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA6);
            address.setDistrict(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA5);
            address.setProvince(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA9);
            address.setPostalCode(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA8);
            address.setLandmark(contactsCursor.getString(columnIndex));

            columnIndex = contactsCursor.getColumnIndex(Data.DATA4);
            address.setNote(contactsCursor.getString(columnIndex));

            // A custom type's label (DATA3), or "Custom" when null, is kept in
            // addressLine and used as the category text.
            if (postalType == CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                columnIndex = contactsCursor.getColumnIndex(Data.DATA3);
                String addrLine = contactsCursor.getString(columnIndex);
                if (addrLine == null)
                    address.setAddressLine("Custom");
                else
                    address.setAddressLine(addrLine);
            }

            // The area code equals the platform type value for the four StructuredPostal types
            // (custom 0, home 1, work 2, other 3); a row with any other stored type keeps a null
            // area and is skipped by appendPostalAddresses.
            switch (postalType) {
                case CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                    address.setArea("0");
                    break;
                case CommonDataKinds.StructuredPostal.TYPE_HOME:
                    address.setArea("1");
                    break;
                case CommonDataKinds.StructuredPostal.TYPE_WORK:
                    address.setArea("2");
                    break;
                case CommonDataKinds.StructuredPostal.TYPE_OTHER:
                    address.setArea("3");
                    break;
            }
            addresses.add(address);
            contact.setAddresses(addresses);
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " get postal details Exception = "+AppUtils.stackTraceToString(e));
        }

    }

    /**
     * Writes each Address2 that has an area as an addressr element with the row _ID as its id. The
     * tags take the columns as follows: city DATA7, country DATA10, formattedaddress DATA1,
     * neighbourhood DATA6, countrycode DATA5, zip DATA9, region DATA8, street DATA4. The category
     * is home, work or other by area.
     */
    private void appendPostalAddresses( Contact contact, StringBuilder sb) {
        try {
            if (contact.getAddresses() != null && contact.getAddresses().size() > 0) {
                ArrayList<Address2> addressList = contact.getAddresses();
                for (int i = 0; i < addressList.size(); i++) {
                    Address2 address = addressList.get(i);
                    if (address != null && address.getArea() != null) {
                        appendOpenTag("addressr", address.getStreet(), sb);
                        appendElement("city", address.getCity(), null, sb);
                        appendElement("country", address.getRegion(), null, sb);
                        appendElement("formattedaddress", address.getCountry(), null, sb);
                        appendElement("neighbourhood", address.getDistrict(), null, sb);
                        appendElement("countrycode", address.getProvince(), null, sb);
                        appendElement("zip", address.getPostalCode(), null, sb);
                        appendElement("region", address.getLandmark(), null, sb);
                        appendElement("street", address.getNote(), null, sb);
                        if (address.getArea().equals("1")) {
                            appendElement("category", "home", null, sb);
                        } else if (address.getArea().equals("3")) {
                            appendElement("category", "other", null, sb);
                        } else if (address.getArea().equals("2")) {
                            appendElement("category", "work", null, sb);
                        } else if (address.getArea().equals("0")) {
                            appendElement("category", address.getAddressLine(), null, sb);
                        }
                        // addressLine is null for the non-custom types, so customaddress is
                        // written only for custom addresses.
                        appendElement("customaddress", address.getAddressLine(), null, sb);
                        appendCloseTag("addressr", sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " getPostalDetails()-> Exception = "+AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Stores one website row as a Url: key holds the row _ID, url holds DATA1, and type holds a
     * code equal to the platform Website type value for homepage (1) through FTP (6). Custom,
     * other and any unknown value fall to the default "7", so every stored Url has a type.
     */
    private void addWebsite(String contactId, Cursor cursor) {
        try {

            Contact contact = contactsById.get(contactId);
            ArrayList<Url> websites = null;
            if (contact.getWebsites() != null)
                websites = contact.getWebsites();
            else
                websites = new ArrayList<Url>();

            Url url = new Url();
            url.setKey(contactsCursor.getString(0));
            int columnIndex = contactsCursor.getColumnIndex(Data.DATA2);
            int webType = contactsCursor.getInt(columnIndex);
            columnIndex = contactsCursor.getColumnIndex(Data.DATA1);
            url.setUrl(contactsCursor.getString(columnIndex));

            switch (webType) {
                case CommonDataKinds.Website.TYPE_HOMEPAGE:
                    url.setType("1");
                    break;
                case CommonDataKinds.Website.TYPE_BLOG:
                    url.setType("2");
                    break;
                case CommonDataKinds.Website.TYPE_PROFILE:
                    url.setType("3");
                    break;
                case CommonDataKinds.Website.TYPE_HOME:
                    url.setType("4");
                    break;
                case CommonDataKinds.Website.TYPE_WORK:
                    url.setType("5");
                    break;
                case CommonDataKinds.Website.TYPE_FTP:
                    url.setType("6");
                    break;
                default:
                    url.setType("7");
                    break;
            }
            websites.add(url);
            contact.setWebsites(websites);
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " get websites Exception = "+AppUtils.stackTraceToString(e));
        }

    }

    /**
     * Writes each Url as a urlr element with the row _ID as its id, the address as urlstring, and
     * a fixed urlcategory word chosen by the type code.
     */
    private void appendWebsites(Contact contact, StringBuilder sb) {
        try {
            if (contact.getWebsites() != null && contact.getWebsites().size() > 0) {
                ArrayList<Url> urlList = contact.getWebsites();
                for (int i = 0; i < urlList.size(); i++) {
                    Url url = urlList.get(i);
                    if (url != null) {
                        appendOpenTag("urlr", url.getKey(), sb);
                        appendElement("urlstring", url.getUrl(), null, sb);
                        if (url.getType() != null) {
                            if (url.getType().equals("2")) {
                                appendElement("urlcategory", "blogurl", null, sb);
                            } else if (url.getType().equals("6")) {
                                appendElement("urlcategory", "ftpurl", null, sb);
                            } else if (url.getType().equals("4")) {
                                appendElement("urlcategory", "home url", null, sb);
                            } else if (url.getType().equals("1")) {
                                appendElement("urlcategory", "home page url", null, sb);
                            } else if (url.getType().equals("7")) {
                                appendElement("urlcategory", "other url", null, sb);
                            } else if (url.getType().equals("3")) {
                                appendElement("urlcategory", "profileurl", null, sb);
                            } else if (url.getType().equals("5")) {
                                appendElement("urlcategory", "work url", null, sb);
                            }
                        } else {
                            appendElement("urlcategory", "other url", null, sb);
                        }
                        appendCloseTag("urlr", sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " getWebsites()-> Exception = "+AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Final reporting step of a run. It takes the result string, removes the local files, releases
     * the observer and thread, and shows the outcome. It then reports success or failure through
     * AppUtils.sendTaskInBackground and hands over to the next queued upload.
     */
    private void handleResult4(String strResult) {
        try {

            // This text comes back from startContactUpload after its nested uploadFile call has
            // already passed the server's answer to this method, so returning here keeps the run
            // from being reported twice.
            if (strResult.equals(context.getResources().getString(R.string.upload_in_progress))) {
                return;
            }

            // The zip is kept while the first invalid token result sends it again.
            if (tokenRetried || !strResult.toUpperCase().contains("INVALID TOKEN"))
                deleteXmlFile();

            if (contactsObserver != null) {
                context.getApplicationContext().getContentResolver().
                        unregisterContentObserver(contactsObserver);
            }
            // Quitting the looper stops further observer callbacks, so uploadStopped keeps its
            // last value from here on.
            uploadThread.quit();

            String strDedup = prefs.getString("dedup", "no");
            // This return leaves the whole method, so while AppUtils.isEnabled() is true no notification
            // is shown and the queue is not advanced.
            if (AppUtils.isEnabled())
                return;

            showNotification(strResult);

            // makes sure the contacts folder exists
            getContactsDir();

            if (contactsDirPath == null) {
                if (strDedup.equalsIgnoreCase("yes")) {
                    contactsDirPath = "/Contacts/";
                } else
                    contactsDirPath = "/" + AppUtils.getDeviceIdentifier(context) + "/Contacts/";
            }

            // An empty result is sent with "F" and "SUCCESS" with "S". "FILE ALREADY EXISTS" and
            // "Address book is empty" send nothing. Any other text is sent with "F", unless it is
            // the first invalid token.
            if (strResult.equals("")) {
                AppUtils.sendTaskInBackground(context, "F", "11");
            } else if (strResult.trim().equalsIgnoreCase("SUCCESS")) {
                AppUtils.sendTaskInBackground(context, "S", "11");
            } else if (!strResult.trim().equals("FILE ALREADY EXISTS") && !strResult.trim().equalsIgnoreCase("Address book is empty")) {
                // The first invalid token restarts the backup through AppUtils.startBackupIfIdle
                // and sends the zip again through startContactUpload, which calls this method
                // again with its own result and reports the run. A later one is a failure.
                if (strResult.toUpperCase().contains("INVALID TOKEN") && !tokenRetried) {
                    tokenRetried = true;
                    AppUtils.startBackupIfIdle(context,false, true);
                    AppLogger.appendLog(context, "In OnContactsUploadClass -> handleResult(): " +
                            "Utility.callGetUploadTokenTask() called");
                    startContactUpload();
                    return;
                } else {
                    AppUtils.sendTaskInBackground(context, "F", "11");
                }
            }

            // Skipped by the invalid-token resend, which returns above, and by any exception
            // thrown earlier in the try block.
            statusNotifier.cancelCategoryNotification(context, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs even after an exception in the try block; a stopped run does not call
        // removeCurrentAndProcessNext, so the queue does not move on.
        if (!uploadStopped) {
            AppLogger.appendLog(context, logTag + " handleResult ---- >>>> " + strResult);
            new UploadCategoriesHandler(context).removeCurrentAndProcessNext();
        }

        // Any result other than SUCCESS or CANCELLED, "FILE ALREADY EXISTS" included, is logged as
        // a server error when a network is connected.
        if (AppUtils.isNetworkConnected(context) && !strResult.equalsIgnoreCase("SUCCESS")
                && !strResult.equalsIgnoreCase("CANCELLED"))
            AppUtils.logServerError(context,"/evs/v1/uploadFile", "Error : " + strResult, "true");
    }

    /**
     * Fills contactsById and contactIds from Contacts.CONTENT_URI, one Contact per row. company
     * and key both hold the _ID, the custom display name holds DISPLAY_NAME, and starred is false,
     * which later writes "0" in the duplicate element. Each call starts from new collections; an
     * exception during the query or the loop is swallowed, leaving whatever was read so far.
     */
    private void loadContacts() {
        contactsById = new HashMap<String, Contact>();
        contactIds = new ArrayList<String>();

        final Uri uri = ContactsContract.Contacts.CONTENT_URI;

        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };

        Cursor contactsCursor = null;
        try {
            contactsCursor = context.getContentResolver().query(uri,
                    projection, null, null, null);

            if (contactsCursor != null && contactsCursor.getCount() > 0) {

                while (contactsCursor.moveToNext()) {
                    Contact contact = new Contact();
                    contact.setCompany(contactsCursor.getString(0));
                    contact.setKey(contactsCursor.getString(0));
                    contact.setCustomDisplayName(contactsCursor.getString(1));
                    contact.setStarred(false);
                    contactsById.put(contactsCursor.getString(0), contact);
                    contactIds.add(contactsCursor.getString(0));
                }
            }
        } catch (Exception e) {

        } finally {

            if (contactsCursor != null) {
                contactsCursor.close();
            }

        }
    }

    /**
     * Static entry point for ContactsObserver, which holds no reference to an instance; the flag
     * it refreshes is static as well.
     */
    static void onUploadTableChanged(Context context) {
        updateUploadStopped(context);
    }

    /**
     * uploadStopped becomes true when no row is left for category 0 that is the current upload
     * with an upload status other than 3, or when the query returns null. An exception leaves the previous value.
     */
    private static void updateUploadStopped(Context context) {
        Cursor uploadCategoryTableCursor = null;
        try {
            // The three placeholders are bound in order to category 0, current-upload 1 and status
            // 3.
            String whereClause = UploadColumns.UPLOAD_CATEGORY_COL_NAME + " = ? AND " +
                    UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ? AND " + UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " <> ?";
            String[] selection = new String[]{
                    String.valueOf(0), String.valueOf(1),
                    String.valueOf(3)};
            uploadCategoryTableCursor = context.getContentResolver().query(MyIDriveOnlineProvider.
                    uploadCategoryTableUri, null, whereClause, selection, null);

            uploadStopped = uploadCategoryTableCursor == null ||
                    uploadCategoryTableCursor.getCount() <= 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (uploadCategoryTableCursor != null)
                uploadCategoryTableCursor.close();
        }
    }

    /**
     * False when there is no active network, since getActiveNetworkType then returns null.
     */
    private boolean isOnWifi() {
        Integer networkType = getActiveNetworkType();
        return networkType != null ? networkType.equals(ConnectivityManager.TYPE_WIFI) : false;
    }

    /**
     * Blocks until the server search finishes and returns whether it matched; when the run is
     * already stopped, it skips the search and returns false. The search uses contactsDirPath and
     * BackupUtility.getDeviceID(), read after generateXml has passed the MD5 of contacts.xml to
     * BackupUtility.setDeviceId.
     */
    private boolean runUploadTask() {

        String username = prefs.getString("username", "");
        String servername = prefs.getString("servername", "");
        String strDedup = prefs.getString("dedup", "no");
        String deviceIdbyServer = "";
        deviceIdbyServer = prefs.getString("device_id_byserver", "");

        if (contactsDirPath == null) {
            if (strDedup.equalsIgnoreCase("yes")) {
                contactsDirPath = "/Contacts/";
            } else
                contactsDirPath = "/" + AppUtils.getDeviceIdentifier(context) + "/Contacts/";
        }

        final String deviceId = BackupUtility.getDeviceID();
        boolean isExsistFile = false;

        if (!isUploadStopped()) {
            try {
                Thread upTask = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        fileUploader.searchWithRetry(contactsDirPath, deviceId);
                    }
                });
                upTask.start();
                // join makes the search synchronous for the caller; the separate thread only keeps
                // the network work off the caller's thread. If the wait is interrupted, getMatched
                // is still read, possibly before the search ends.
                upTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            isExsistFile = fileUploader.getMatched();
        }

        return isExsistFile;
    }

    /**
     * Decides networkFailed, but only when the current upload's category is 0. For any other
     * category, or when there is no current row (-1), it leaves the previous value, which is false
     * for a new instance. Being connected but off Wi-Fi without the data upload method fails and
     * shows the cellular notice; having no connection fails without a notice.
     */
    private void checkNetwork() {
        if (queryUploadStatus(context) == 0) {
            if (AppUtils.isNetworkConnected(context)) {
                if (!isOnWifi() && !isDataUploadMethod()) {
                    networkFailed = true;
                    AppUtils.notifyCellularDisconnected(context.getApplicationContext());

                } else {
                    networkFailed = false;
                }
            } else {
                networkFailed = true;
            }
        }
    }

    /**
     * Turns transferred bytes into a percentage with integer division: 512 of 2048 gives 25, and
     * 2047 of 2048 gives 99. A max of 0 throws ArithmeticException, which the empty catch
     * swallows, so no update is shown.
     */
    private void updateProgress(long total, long max) {
        try {
            int progressValue = (int) ((100 * total) / max);
            setProgress(progressValue);
            statusNotifier.showBackingUpProgress(context, 0, progressValue);
        } catch (Exception e) {
        }
    }

    /**
     * Opens a contact's photo stream by contact id. The two-argument openContactPhotoInputStream
     * gives the thumbnail, or null when the contact has no photo; any exception is logged and also
     * gives null.
     */
    private InputStream openContactPhoto(long contactId) {
        Uri contactUri = null;
        try {
            contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " readContactDisplayPhoto()-> Exception = "+AppUtils.stackTraceToString(e));
            return null;
        }
    }

    /**
     * Keeps only contacts whose hasDetails() is true, rebuilding the map keyed by getCompany(),
     * which loadContacts set to the same _ID used as the old key. Dropped ids are removed from
     * contactIds. If an exception stops the loop, the old map stays in place.
     */
    private void removeInvalidContacts() {
        HashMap<String, Contact> map = new HashMap<String, Contact>();

        try {
            for (Map.Entry<String, Contact> entry : contactsById.entrySet()) {
                Contact contact = entry.getValue();
                if (contact.hasDetails()) {
                    map.put(contact.getCompany(), contact);
                } else {
                    contactIds.remove(contact.getCompany());
                }
            }
            contactsById = map;
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " removeInvalidContactDetailBeans()-> Exception = "+AppUtils.stackTraceToString(e));
        }
    }


    /**
     * Called at the start of every upload attempt, before the zip path is built.
     */
    private void clearCache(Context context) {
        AppUtils.clearCache(context);
    }

    /**
     * True when the UploadMethod preference contains "data" anywhere in its text; a missing
     * preference gives "" and so false.
     */
    private boolean isDataUploadMethod() {
        SharedPreferences settings = context.getSharedPreferences(
                AppUtils.getPrefsName(context), 0);
        String strUploadMethod = settings.getString("UploadMethod", "");

        if (strUploadMethod.contains("data")) {
            return true;
        }

        return false;
    }

    /**
     * Shows the outcome of a run. Only SUCCESS, "FILE ALREADY EXISTS", failure results, and null,
     * empty, "Permission Disabled" or "unable to create directory" reach the end, which marks the
     * first backup done and shows the status notification. Every other result returns early after
     * a toast, an account action, or nothing. When AppUtils.getFieldForCode(context, 0) returns 3,
     * the outcome is also saved under "statuscontacts".
     */
    private void showNotification(String strResult) {
        Locale locale = null;
        locale = new Locale("en");
        // English month abbreviation, day, year, and 12-hour time with an AM/PM marker; it is
        // appended in parentheses to the saved status.
        SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", locale);
        SharedPreferences settings = context.getSharedPreferences(
                AppUtils.getPrefsName(context), 0);
        SharedPreferences.Editor prefEdit = settings.edit();
        int backup_set = AppUtils.getFieldForCode(context, 0);
        String date = df.format(new Date());
        String strUploadMessage = "";

        // Cleared first on every path, including the early returns.
        statusNotifier.cancelBackupNotification(context);
        Resources resources = null;
        if (strResult != null && !strResult.equals("") && !strResult.equalsIgnoreCase("Permission Disabled") && !strResult.equals("unable to create directory")) {

            if (strResult.equalsIgnoreCase("SUCCESS")) {
                notificationHelper.setUsername(context.getResources().getString(R.string.CONTACTS_BACKEDUP));
                strUploadMessage = context.getResources().getString(R.string.CONTACTS_BACKEDUP);
                if (backup_set == 3) {
                    resources = context.getResources();
                    prefEdit.putString("statuscontacts",
                            resources.getString(R.string.BACKED_UP) + " (" + date + ")");
                    prefEdit.apply();
                }

            } else if (strResult.equals("") || strResult.equals("FAIL")) {
                // The outer test already excluded the empty string, so only the exact text "FAIL"
                // reaches here.
                notificationHelper.setUsername(context.getResources().getString(R.string.CONTACTS_BACKUP_FAILED));
                strUploadMessage = context.getResources().getString(R.string.CONTACTS_BACKUP_FAILED);
                if (backup_set == 3) {
                    resources = context.getResources();
                    prefEdit.putString("statuscontacts", resources.getString(R.string.ERROR_BACKUP_FAILED) + " (" + date + ")");
                    prefEdit.apply();
                }

            } else if (strResult.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                notificationHelper.setUsername(context.getResources().getString(R.string.CONTACTS_BACKUP_UPDODATE));
                strUploadMessage = context.getResources().getString(R.string.CONTACTS_BACKUP_UPDODATE);
                if (backup_set == 3) {
                    resources = context.getResources();
                    prefEdit.putString("statuscontacts",
                            resources.getString(R.string.BACKUP_UPDODATE) + " (" + date + ")");
                    prefEdit.apply();
                }

            } else if (strResult.equalsIgnoreCase("Upload Cancelled")) {
                notificationHelper.setUsername(context.getResources().getString(R.string.CANCELLED_CONTACTS_BACKUP));
                if (backup_set == 3) {
                    prefEdit.putString("statuscontacts",
                            context.getResources().getString(R.string.CANCELLED_CONTACTS_BACKUP) + " (" + date + ")");
                    prefEdit.apply();
                }

                // Cancelled results save a status and show a toast, but return before
                // markFirstTimeBackupDone and the status notification.
                mainHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, R.string.CANCELLED_CONTACTS_BACKUP, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (strResult.equalsIgnoreCase("Address book is empty")) {
                notificationHelper.setUsername(context.getResources().getString(R.string.ERROR_ADDR_EMPTY));
                if (backup_set == 3) {
                    // Unlike the other saved statuses, this one carries no time.
                    prefEdit.putString("statuscontacts", context.getResources().getString(R.string.ERROR_ADDR_EMPTY));
                    prefEdit.apply();
                }

                mainHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, R.string.ERROR_ADDR_EMPTY, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (strResult.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (strResult.equalsIgnoreCase("FAIL")) {
                // The earlier branch compares "FAIL" case-sensitively, so only other casings such
                // as "Fail" reach this one.
                notificationHelper.setUsername(context.getResources().getString(R.string.CONTACTS_BACKUP_FAILED));
                strUploadMessage = context.getResources().getString(R.string.CONTACTS_BACKUP_FAILED);
                if (backup_set == 3) {
                    resources = context.getResources();
                    prefEdit.putString("statuscontacts",
                            resources.getString(R.string.ERROR_BACKUP_FAILED) + " (" + date + ")");
                    prefEdit.apply();
                }

            } else if (strResult.equalsIgnoreCase("invalid username or password") || strResult.equalsIgnoreCase("INVALID PASSWORD")) {
                AppLogger.appendLog(context, "Utility.deleteAlldata() called from OnContactsUploadClass - > showNotification() :: " + strResult);
                // This and the other credential and account results call AppUtils.deleteAllData
                // before their toast; the run then ends without a status notification.
                AppUtils.deleteAllData(context);
                mainHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (strResult.contains("INVALID SERVER ADDRESS")) {
                // Looks up the server address again with the stored username and password; nothing
                // is shown to the user.
                HttpUtils.getServerAddress2(prefs.getString("username", ""),
                        prefs.getString("password", ""), context, false);
                return;
            } else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppLogger.appendLog(context, "Utility.deleteAlldata() called from OnContactsUploadClass - > showNotification() 1:: " + strResult);
                AppUtils.deleteAllData(context);
                mainHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (strResult.contains("ACCOUNT NOT YET CONFIGURED")) {
                AppLogger.appendLog(context, "Utility.deleteAlldata() called from OnContactsUploadClass - > showNotification() 2:: " + strResult);
                AppUtils.deleteAllData(context);
                mainHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (strResult.equalsIgnoreCase("you are trying to access a cancelled account.")) {
                AppLogger.appendLog(context, "Utility.deleteAlldata() called from OnContactsUploadClass - > showNotification() 3:: " + strResult);
                AppUtils.deleteAllData(context);
                mainHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(R.string.try_to_access_cancelled_account), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (strResult.contains("ACCOUNT IS BLOCKED")) {
                AppLogger.appendLog(context, "Utility.deleteAlldata() called from OnContactsUploadClass - > showNotification() 4:: " + strResult);
                AppUtils.deleteAllData(context);
                mainHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else if (strResult.contains("Your account is temporarily unavailable")) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            } else {
                // Unrecognised results show nothing; only one containing "INVALID DEVICE ID" also
                // sends the error dialog broadcast.
                if (strResult.contains("INVALID DEVICE ID")) {
                    AppUtils.sendErrorDialogBroadcast(context);
                }
                return;
            }

        } else {
            // Null, empty, "Permission Disabled" and "unable to create directory" are all shown as
            // a failed backup.
            notificationHelper.setUsername(context.getResources().getString(R.string.CONTACTS_BACKUP_FAILED));
            strUploadMessage = context.getResources().getString(R.string.CONTACTS_BACKUP_FAILED);
            if (backup_set == 3) {
                resources = context.getResources();
                prefEdit.putString("statuscontacts",
                        resources.getString(R.string.ERROR_BACKUP_FAILED) + " (" + date + ")");
                prefEdit.apply();
            }

        }

        AppUtils.markFirstTimeBackupDone(context);
        statusNotifier.showBackupNotification(context, 0, strUploadMessage);

    }

    /**
     * Runs generation, search and upload again for the bucket retry in uploadFile. It returns
     * "Permission Disabled" when either permission is missing and any non-SUCCESS generation
     * result unchanged. Otherwise it returns "FILE ALREADY EXISTS", the in-progress text from
     * startContactUpload once the nested upload has reported, or the cancelled text when the stop
     * flag is set.
     */
    private String startContactHandling3() {
        String strResult = "";

        if (ContextCompat.checkSelfPermission(context, contactPermissions[0]) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, contactPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            strResult = generateContacts();
        } else {
            strResult = "Permission Disabled";
        }

        AppLogger.appendLog(context, "start Contact Handling" + strResult);

        if (strResult.equalsIgnoreCase("SUCCESS")) {

            boolean isExsistFile = runUploadTask();

            if (!isUploadStopped()) {
                if (isExsistFile) {
                    strResult = "FILE ALREADY EXISTS";
                    return strResult;
                } else {
                    if (!isUploadStopped()) {
                        strResult = startContactUpload();
                        return strResult;
                    }
                }
            }

            // Reached when the stop flag was set after generation, or just before the upload.
            strResult = context.getResources().getString(R.string.CANCELLED);
        }

        return strResult;
    }

    /**
     * Builds the upload request for the zip written by generateContactsXml and runs it
     * synchronously through uploadFile, which passes the server's answer to handleResult4 itself.
     * The in-progress text it returns only tells the caller that reporting is done. It returns the
     * cancelled text when the stop flag is set, and "unable to create directory" when the local
     * folder cannot be made.
     */
    private String startContactUpload() {
        String strResult = "";
        Resources resources;
        AppLogger.appendLog(context, logTag + ":startContactUpload");
        clearCache(context);
        File xmlDir = getContactsDir();
        if (xmlDir == null) {
            return "unable to create directory";
        }
        String zipFileName = "";

        // For a base name "phone1", the path is <files dir>/contacts/phone1.zip and the uploaded
        // name is "phone1.zip".
        zipFileName = xmlDir + File.separator + zipBaseName + ".zip";
        String name = zipFileName.substring(zipFileName.lastIndexOf(File.separator) + 1);


        String strUsername = prefs.getString("username", "");
        String strServername = prefs.getString("servername", "");
        String strPassword = prefs.getString("password", "");
        String strEncPassword = prefs.getString("encpassword", "");
        String strDedup = prefs.getString("dedup", "no");
        String deviceIdByServer = prefs.getString("device_id_byserver", "");

        if (contactsDirPath == null) {
            if (strDedup.equalsIgnoreCase("yes")) {
                contactsDirPath = "/Contacts/";
            } else
                contactsDirPath = "/" + AppUtils.getDeviceIdentifier(context) + "/Contacts/";
        }

        // A stored encpassword is passed through AppUtils.encryptPassword before sending; an empty
        // one is sent as it is.
        if (strEncPassword != null && !strEncPassword.equalsIgnoreCase("")) {
            strEncPassword = AppUtils.encryptPassword(context, strEncPassword);
        }

        String urlString = "https://" + strServername + "/evs/v1/uploadFile";
        String name_encode = "";
        try {
            // URLEncoder uses form encoding, so a space becomes "+": the name "my phone.zip" is
            // sent as "my+phone.zip".
            name_encode = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            AppLogger.appendLog(context, logTag + ":startContactUploadUnsupportedEncodingException ::" + AppUtils.stackTraceToString(ex));
            ex.printStackTrace();
        }

        String deviceId = BackupUtility.getDeviceID();

        if (!isUploadStopped()) {
            // Blocks until the server answers and handleResult4 has run for that answer.
            uploadFile(urlString, contactsDirPath, name_encode, strUsername,
                    strPassword, strEncPassword, deviceId, zipFileName, strDedup, deviceIdByServer);
            resources = context.getResources();
            strResult = resources.getString(R.string.upload_in_progress);
        } else {
            resources = context.getResources();
            strResult = resources.getString(R.string.CANCELLED);
        }

        return strResult;
    }

    /**
     * Decodes the photo bytes, re-encodes them as PNG in a new zip entry named ImageName, and
     * records the name in photoNames. The name is returned even when decoding or writing throws (a
     * null Bitmap fails at compress), and also for null data, so only photoNames shows whether an
     * entry exists.
     */
    private String addPhotoToZip(byte[] imageData, String ImageName) {
        String strResult = "";
        boolean boolResult = false;
        if (imageData != null) {
            try {
                Bitmap contactImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

                ZipEntry entry = new ZipEntry(ImageName);
                zipStream.putNextEntry(entry);
                // PNG is lossless, so the quality value 100 has no effect.
                contactImage.compress(Bitmap.CompressFormat.PNG, 100, zipStream);
                zipStream.closeEntry();
                photoNames.add(ImageName);
                boolResult = true;
            } catch (Exception e) {
                try {
                    boolResult = true;
                    e.printStackTrace();
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
            }
        } else {
            boolResult = true;
        }

        if (boolResult) {
            strResult = ImageName;
        }
        return strResult;
    }

    /**
     * Reconciles the structured name parts with the display name; department holds the prefix
     * (DATA4) and sortName the suffix (DATA6), as addName stored them. It composes "prefix first
     * middle last, suffix", so "Dr", "Al", "Bo" and "Jr" give "Dr Al Bo, Jr". An equal display
     * name changes nothing. An email address, an empty composition or a case-insensitive match
     * puts the whole display name in firstName and clears the other parts. Otherwise each part not
     * found is cleared.
     */
    private void verifyDisplayName2(Contact contact) {
        try {
            String displayName;
            displayName = contact.getDisplayName();
            if (displayName == null) {
                return;
            }
            String strPrefix = contact.getDepartment();
            String strFirstName = contact.getFirstName();
            String strMiddleName = contact.getMiddleName();
            String strLastName = contact.getLastName();
            String strSuffix = contact.getSortName();

            String DispName = "";
            if (strPrefix != null && !strPrefix.trim().equals("")) {
                DispName = strPrefix;
            }
            if (strFirstName != null && !strFirstName.trim().equals("")) {
                DispName = DispName + " " + strFirstName;
            }
            if (strMiddleName != null && !strMiddleName.trim().equals("")) {
                DispName = DispName + " " + strMiddleName;
            }
            if (strLastName != null && !strLastName.trim().equals("")) {
                DispName = DispName + " " + strLastName;
            }
            if (strSuffix != null && !strSuffix.trim().equals("")) {
                DispName = DispName + ", " + strSuffix;
            }

            if (DispName != null && !DispName.trim().equals("")) {
                DispName = DispName.trim();
            }

            if (!displayName.equals(DispName)) {
                if (AppUtils.isValidEmail(displayName) || DispName.trim().equals("") || displayName.equalsIgnoreCase(DispName)) {
                    contact.setDepartment(null);
                    contact.setFirstName(displayName);
                    contact.setMiddleName(null);
                    contact.setLastName(null);
                    contact.setSortName(null);
                } else {
                    // Matched parts are cut from a local copy in the order prefix, suffix, first,
                    // middle, last; only the fields change, never the display name. For example,
                    // display "Al Bo" with first "Al", middle "Cy" and last "Bo" keeps first and
                    // last and clears middle, because the "Bo" left after removing "Al" does not
                    // contain "Cy".
                    if (strPrefix != null && !strPrefix.trim().equals("")) {
                        if (displayName.contains(strPrefix)) {
                            displayName = displayName.substring(strPrefix.length()).trim();
                        } else {
                            contact.setDepartment(null);
                        }
                    }

                    if (strSuffix != null && !strSuffix.trim().equals("")) {
                        if (displayName.contains(strSuffix)) {
                            // Everything from the first occurrence of the suffix onward is cut,
                            // then a trailing comma part is removed: "Al Bo, Jr" with suffix "Jr"
                            // becomes "Al Bo," and then "Al Bo".
                            displayName = displayName.substring(0, displayName.indexOf(strSuffix)).trim();
                            if (displayName.endsWith(",")) {
                                displayName = displayName.substring(0, displayName.indexOf(",")).trim();
                            }
                        } else {
                            contact.setSortName(null);
                        }
                    }

                    if (strFirstName != null && !strFirstName.trim().equals("")) {
                        if (displayName.contains(strFirstName)) {
                            displayName = displayName.substring(strFirstName.length()).trim();
                        } else {
                            contact.setFirstName(null);
                        }
                    }

                    if (strMiddleName != null && !strMiddleName.trim().equals("")) {
                        if (displayName.contains(strMiddleName) && !displayName.equalsIgnoreCase(strLastName)) {
                            displayName = displayName.substring(strMiddleName.length()).trim();
                        } else {
                            contact.setMiddleName(null);
                        }
                    }

                    if (strLastName != null && !strLastName.trim().equals("")) {
                        if (displayName.contains(strLastName)) {
                            displayName = displayName.substring(strLastName.length()).trim();
                        } else {
                            contact.setLastName(null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " verifyDisplayName()-> Exception = "+AppUtils.stackTraceToString(e));
        }

    }

    /**
     * Copies each listed file into the zip in 2048-byte chunks, as an entry named after the last
     * "/" of its path. Missing or unreadable files are skipped, and a file that fails while
     * copying is printed and skipped. The stop flag ends the loop between files.
     */
    private void addFilesToZip(ArrayList<String> filePathList) {
        if (filePathList != null && filePathList.size() > 0) {
            FileInputStream fileInputStream = null;
            BufferedInputStream bufferedInputStream = null;
            byte[] buffer = new byte[2048];
            ZipEntry zipEntry = null;
            int count = 0;
            for (int index = 0; index < filePathList.size(); index++) {
                if (isUploadStopped())
                    break;

                try {
                    File file = new File(filePathList.get(index));
                    if (file.exists() && file.canRead()) {
                        fileInputStream = new FileInputStream(filePathList.get(index));
                        bufferedInputStream = new BufferedInputStream(fileInputStream, 2048);
                        zipEntry = new ZipEntry(filePathList.get(index).substring(filePathList.get(index).lastIndexOf("/") + 1));
                        zipStream.putNextEntry(zipEntry);
                        while ((count = bufferedInputStream.read(buffer, 0, 2048)) != -1) {
                            zipStream.write(buffer, 0, count);
                        }
                        zipStream.closeEntry();
                        fileInputStream.close();
                        bufferedInputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if (fileInputStream != null)
                            fileInputStream.close();
                    } catch (IOException ce) {
                        ce.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Reads the static flag written on the observer's thread; the field is volatile, so a new
     * value is seen here without locking.
     */
    private boolean isUploadStopped() {
        return uploadStopped;
    }

    /**
     * Undoes what the constructor set up; used on the paths that end without handleResult4.
     */
    private void releaseObserver() {
        if (contactsObserver != null) {
            context.getContentResolver().unregisterContentObserver(contactsObserver);
        }
        uploadThread.quit();
    }

    /**
     * Deletes every file in the local contacts folder and then the folder; errors are ignored.
     * getContactsDir may create the folder first, only for it to be deleted here.
     */
    private void deleteXmlFile() {
        try {
            File xmlDir = getContactsDir();
            if (xmlDir != null) {
                File[] files = xmlDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
                xmlDir.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the zip for one run and returns "SUCCESS", the cancelled or empty-address-book text,
     * "unable to create directory", or the non-SUCCESS result of generateXml. The order matters:
     * load contacts, query the data rows, open the zip, read the rows (writing photo entries),
     * drop contacts without details, write contacts.xml, add it to the zip, and close the zip. The
     * finally block closes the cursor and the zip on every path, the early cancel returns
     * included.
     */
    private String generateContactsXml() {
        String strResult = "SUCCESS";
        String xmlResult = null;
        Resources resources;
        try {
            loadContacts();
            if (isUploadStopped()) {
                AppLogger.appendLog(context, logTag + " :in generating contacts xml checking status for canceled");
                return context.getResources().getString(R.string.CANCELLED);
            }
            generatedFiles = new ArrayList<String>();
            if (contactsById == null || contactsById.size() <= 0) {
                resources = context.getResources();
                return resources.getString(R.string.ERROR_ADDR_EMPTY);
            }
            final Uri uri = ContactsContract.Data.CONTENT_URI;

            // Positions matter: the add methods read the row _ID at index 0, addPhoto reads
            // RAW_CONTACT_ID at 1, and readContactDetails takes MIMETYPE at 2 and CONTACT_ID at
            // 19.
            String[] projection = new String[]{
                    Data._ID,
                    Data.RAW_CONTACT_ID,
                    Data.MIMETYPE,
                    Data.DATA1,
                    Data.DATA2,
                    Data.DATA3,
                    Data.DATA4,
                    Data.DATA5,
                    Data.DATA6,
                    Data.DATA7,
                    Data.DATA8,
                    Data.DATA9,
                    Data.DATA10,
                    Data.DATA11,
                    Data.DATA12,
                    Data.DATA13,
                    Data.DATA14,
                    Data.DATA15,
                    Contacts.PHOTO_ID,
                    Data.CONTACT_ID,
            };

            try {
                AppLogger.appendLog(context, logTag + " :in generating contacts xml quering for contacts");
                // Sorting by display name, ignoring case, decides the order of contactIds and so
                // the order of contacts in the XML.
                contactsCursor = IDriveApplication.getInstance().getContentResolver().query(uri,
                        projection, null, null, Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
            } catch (Exception e) {
                AppLogger.appendLog(context, logTag + " :in generating contacts xml quering for contacts exception = "+AppUtils.stackTraceToString(e));
                e.printStackTrace();
            }

            if (contactsCursor == null || contactsCursor.getCount() <= 0) {
                AppLogger.appendLog(context, logTag + " :in generating contacts xml managed cursor = null ");
                resources = context.getResources();
                return resources.getString(R.string.ERROR_ADDR_EMPTY);
            }

            try {
                if (zipStream == null) {
                    File file = getContactsDir();
                    AppLogger.appendLog(context, logTag + " :in generating contacts xml create dir");
                    if (file != null) {
                        String zipFileName = file + File.separator + zipBaseName + ".zip";
                        // FileOutputStream truncates an existing zip of the same name, so a file
                        // left by an earlier run is overwritten rather than added to.
                        FileOutputStream dest = new FileOutputStream(zipFileName);
                        zipStream = new ZipOutputStream(new BufferedOutputStream(dest));
                        AppLogger.appendLog(context, logTag + " :in generating contacts xml ZipOutputStream");
                    } else {
                        AppLogger.appendLog(context, logTag + " :in generating contacts xml unable to create directory");
                        return "unable to create directory";
                    }
                }
            } catch (Exception e) {
                AppLogger.appendLog(context, logTag + " :in generating contacts xml exception 1 = : "+AppUtils.stackTraceToString(e));
                e.printStackTrace();
            }

            if (isUploadStopped()) {
                return context.getResources().getString(R.string.CANCELLED);
            }

            readContactDetails(contactsCursor);
            AppLogger.appendLog(context, logTag + " :in generating contacts xml getContactDetails");
            removeInvalidContacts();

            // The cursor is closed before generateXml, which needs only the collected objects.
            contactsCursor.close();

            if (isUploadStopped()) {
                return context.getResources().getString(R.string.CANCELLED);
            }

            xmlResult = generateXml();
            AppLogger.appendLog(context, logTag + " :in generating contacts xml : generated xml file");
            if (isUploadStopped()) {
                return context.getResources().getString(R.string.CANCELLED);
            }
            addFilesToZip(generatedFiles);
            AppLogger.appendLog(context, logTag + " :in generating contacts xml : generated zipFile file");
            if (zipStream != null) {
                try {
                    // Closing writes the zip's central directory, so the file is complete only
                    // after this; the upload reads it later.
                    zipStream.close();
                } catch (IOException e) {
                    AppLogger.appendLog(context, logTag + " :in generating contacts xml exception = : "+AppUtils.stackTraceToString(e));
                    e.printStackTrace();
                }
                // Setting it to null lets the finally block and the next run see that no stream is
                // open; the next run opens a new one.
                zipStream = null;
            }

            if (xmlResult.trim().equalsIgnoreCase("SUCCESS")) {
                return strResult;
            }

        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " :in generating contacts xml exception last block = "+AppUtils.stackTraceToString(e));
        } finally {
            if (contactsCursor != null && !contactsCursor.isClosed())
                contactsCursor.close();
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                zipStream = null;
            }
        }

        // Reached when generateXml returned anything but SUCCESS, or when the outer try threw, in
        // which case xmlResult may still be null.
        strResult = xmlResult;
        return strResult;
    }

    /**
     * Walks all data rows, recording each contact id present in contactsById in first-seen order,
     * and hands each row to the add method for its MIME type; rows of other types are ignored.
     * Each call is wrapped so that one bad row is logged and skipped, and the stop flag is checked
     * before each row.
     */
    private void readContactDetails(Cursor contactsCursor) {
        contactIds = new ArrayList<String>();
        if (contactsCursor != null) {
            try {
                if (contactsCursor.getCount() > 0) {
                    contactsCursor.moveToFirst();
                    final int contactsCount = contactsCursor.getCount();
                    String contactId = "";
                    String strType = "";

                    for (int index = 0; index < contactsCount; index++) {
                        if(isUploadStopped())
                            return;

                        try {
                            contactsCursor.moveToPosition(index);
                        } catch (Exception e) {
                            AppLogger.appendLog(context, logTag + " :in getContactDetails exception = "+AppUtils.stackTraceToString(e));
                            continue;
                        }

                        try {
                            // Index 19 is Data.CONTACT_ID in the projection built by
                            // generateContactsXml.
                            contactId = contactsCursor.getString(19);

                            if (contactsById.containsKey(contactId)) {
                                if (!contactIds.contains(contactId)) {
                                    contactIds.add(contactId);
                                }
                            }

                            strType = contactsCursor.getString(2);
                        } catch (Exception ex) {
                            AppLogger.appendLog(context, logTag + " :in getContactDetails exception 1 = "+AppUtils.stackTraceToString(ex));
                        }

                        if (strType.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                            try {
                                addName(contactId, contactsCursor);
                            } catch (Exception maine) {
                                AppLogger.appendLog(context, logTag + " :in getContactDetails exception 2 = "+AppUtils.stackTraceToString(maine));
                            }
                        } else if (strType.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            try {
                                addPhone(contactId, contactsCursor);
                            } catch (Exception maine) {
                                AppLogger.appendLog(context, logTag + " :in getContactDetails exception 3 = "+AppUtils.stackTraceToString(maine));
                            }
                        } else if (strType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                            try {
                                addEmail(contactId, contactsCursor);
                            } catch (Exception maine) {
                                AppLogger.appendLog(context, logTag + " :in getContactDetails exception 4 = "+AppUtils.stackTraceToString(maine));
                            }
                        } else if (strType.equals(CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                            try {
                                addIm(contactId, contactsCursor);
                            } catch (Exception maine) {
                                AppLogger.appendLog(context, logTag + " :in getContactDetails exception 5 = "+AppUtils.stackTraceToString(maine));
                            }
                        } else if (strType.equals(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                            try {
                                addNickname(contactId, contactsCursor);
                            } catch (Exception maine) {
                                AppLogger.appendLog(context, logTag + " :in getContactDetails exception 6 = "+AppUtils.stackTraceToString(maine));
                            }
                        } else if (strType.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                            try {
                                addNote(contactId, contactsCursor);
                            } catch (Exception maine) {
                                AppLogger.appendLog(context, logTag + " :in getContactDetails exception 7 = "+AppUtils.stackTraceToString(maine));
                            }
                        } else if (strType.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                            try {
                                addOrganization(contactId, contactsCursor);
                            } catch (Exception maine) {
                                AppLogger.appendLog(context, logTag + " :in getContactDetails exception 8 = "+AppUtils.stackTraceToString(maine));
                            }
                        } else if (strType.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                            try {
                                addPostalAddress(contactId, contactsCursor);
                            } catch (Exception maine) {
                                AppLogger.appendLog(context, logTag + " :in getContactDetails exception 9 = "+AppUtils.stackTraceToString(maine));
                            }
                        } else if (strType.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                            try {
                                addWebsite(contactId, contactsCursor);
                            } catch (Exception maine) {
                                AppLogger.appendLog(context, logTag + " :in getContactDetails exception 10 = "+AppUtils.stackTraceToString(maine));
                            }
                        } else if (strType
                                .equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                            try {
                                addPhoto(contactId, contactsCursor);
                            } catch (Exception maine) {
                                AppLogger.appendLog(context, logTag + " :in getContactDetails exception 11 = "+AppUtils.stackTraceToString(maine));
                            }
                        }

                        if (contactsCursor.isLast()) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.appendLog(context, logTag + " : in getContactDetails exception = "+AppUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Returns the "contacts" folder inside the app's private files directory, creating it when
     * missing, or null when it cannot be created; callers treat null as "unable to create
     * directory".
     */
    private File getContactsDir() {
        File contactsDir = null;
        String folderName = "contacts";
        File file = context.getFilesDir();
        contactsDir = new File(file, folderName);
        if (!contactsDir.exists()) {
            if (contactsDir.mkdir()) {
                return contactsDir;
            } else {
                return null;
            }
        } else
            return contactsDir;
    }

    /**
     * Stores one email row as an EmailAddress: type holds the row _ID, address holds DATA1, and
     * label holds a code equal to the platform Email type value (custom 0, home 1, work 2, other
     * 3, mobile 4). Like addPhone, it checks contact for null and drops a row for an unknown
     * contact without logging.
     */
    private void addEmail(String contactId, Cursor cursor) {
        try {

            Contact contact = contactsById.get(contactId);
            ArrayList<EmailAddress> emailAddrList = null;
            if (contact != null) {
                if (contact.getEmails() != null)
                    emailAddrList = contact.getEmails();
                else
                    emailAddrList = new ArrayList<EmailAddress>();
            }

            EmailAddress email = new EmailAddress();
            email.setType(contactsCursor.getString(0));
            int columnIndex = contactsCursor.getColumnIndex(Data.DATA2);
            int emailType = contactsCursor.getInt(columnIndex);

            // A null address leaves label null, so appendEmails skips the entry.
            columnIndex = contactsCursor.getColumnIndex(Data.DATA1);
            if (contactsCursor.getString(columnIndex) != null) {
                String emailAddress = contactsCursor.getString(columnIndex);
                // A custom type's label (DATA3), or "Custom" when null, becomes the
                // category text in appendEmails.
                if (emailType == CommonDataKinds.Email.TYPE_CUSTOM) {
                    columnIndex = contactsCursor.getColumnIndex(Data.DATA3);
                    String strLabel = contactsCursor.getString(columnIndex);
                    if (strLabel == null)
                        email.setExtra("Custom");
                    else
                        email.setExtra(strLabel);
                }
                email.setAddress(emailAddress);
                switch (emailType) {
                    case CommonDataKinds.Email.TYPE_CUSTOM:
                        email.setLabel("0");
                        break;
                    case CommonDataKinds.Email.TYPE_HOME:
                        email.setLabel("1");
                        break;
                    case CommonDataKinds.Email.TYPE_WORK:
                        email.setLabel("2");
                        break;
                    case CommonDataKinds.Email.TYPE_OTHER:
                        email.setLabel("3");
                        break;
                    case CommonDataKinds.Email.TYPE_MOBILE:
                        email.setLabel("4");
                        break;
                }
            }
            if (emailAddrList != null)
                emailAddrList.add(email);
            if(contact != null)
                contact.setEmails(emailAddrList);

        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " get email Exception = "+AppUtils.stackTraceToString(e));
        }

    }
    /**
     * Writes each EmailAddress that has a label as an emailr element with the row _ID as its id;
     * codes 1 to 4 write a fixed category word.
     */
    private void appendEmails(Contact contact, StringBuilder sb) {
        try {
            if (contact.getEmails() != null && contact.getEmails().size() > 0) {
                ArrayList<EmailAddress> emailAddrList = contact.getEmails();
                for (int i = 0; i < emailAddrList.size(); i++) {
                    EmailAddress email = emailAddrList.get(i);
                    if (email != null && email.getLabel() != null) {
                        appendOpenTag("emailr", email.getType(), sb);
                        appendElement("emailid", email.getAddress(), null, sb);
                        if (email.getLabel().equals("1")) {
                            appendElement("emailcategory", "home", null, sb);
                        } else if (email.getLabel().equals("4")) {
                            appendElement("emailcategory", "mobile", null, sb);
                        } else if (email.getLabel().equals("3")) {
                            appendElement("emailcategory", "other", null, sb);
                        } else if (email.getLabel().equals("2")) {
                            appendElement("emailcategory", "work", null, sb);
                        } else if (email.getLabel().equals("0")) {
                            appendElement("emailcategory", email.getExtra(), null, sb);
                        }
                        appendCloseTag("emailr", sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " getEmail()-> Exception = "+AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Stores one IM row as a Phone: type holds the row _ID, formattedNumber the handle (DATA1),
     * label the protocol name chosen from DATA5, and extension a code from the IM type in DATA2. A
     * contact id missing from contactsById throws, and the row is dropped with a log line.
     */
    private void addIm(String contactId, Cursor cursor) {
        try {
            String imLabel = "";
            Contact contact = contactsById.get(contactId);
            ArrayList<Phone> imList = null;
            if (contact.getPhones() != null)
                imList = contact.getPhones();
            else
                imList = new ArrayList<Phone>();
            Phone im = new Phone();
            im.setType(contactsCursor.getString(0));
            int columnIndex = contactsCursor.getColumnIndex(Data.DATA1);
            im.setFormattedNumber(contactsCursor.getString(columnIndex));
            columnIndex = contactsCursor.getColumnIndex(Data.DATA2);
            int imMode = contactsCursor.getInt(columnIndex);
            columnIndex = contactsCursor.getColumnIndex(Data.DATA5);
            int imProtocol = contactsCursor.getInt(columnIndex);
            // A custom protocol's name comes from DATA6 and the custom case below keeps it
            // as the label. Unlisted protocols leave the label null, so no service element is
            // written.
            if (imProtocol == CommonDataKinds.Im.PROTOCOL_CUSTOM) {
                columnIndex = contactsCursor.getColumnIndex(Data.DATA6);
                imLabel = contactsCursor.getString(columnIndex);
            }
            switch (imProtocol) {
                case CommonDataKinds.Im.PROTOCOL_AIM:
                    imLabel = "AIM";
                    im.setLabel(imLabel);
                    break;
                case CommonDataKinds.Im.PROTOCOL_CUSTOM:
                    im.setLabel(imLabel);
                    break;
                case CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                    imLabel = "GOOGLE TALK";
                    im.setLabel(imLabel);
                    break;
                case CommonDataKinds.Im.PROTOCOL_ICQ:
                    imLabel = "ICQ";
                    im.setLabel(imLabel);
                    break;
                case CommonDataKinds.Im.PROTOCOL_JABBER:
                    imLabel = "JABBER";
                    im.setLabel(imLabel);
                    break;
                case CommonDataKinds.Im.PROTOCOL_MSN:
                    imLabel = "MSN";
                    im.setLabel(imLabel);
                    break;
                case CommonDataKinds.Im.PROTOCOL_NETMEETING:
                    imLabel = "NETMEETING";
                    im.setLabel(imLabel);
                    break;
                case CommonDataKinds.Im.PROTOCOL_QQ:
                    imLabel = "QQ";
                    im.setLabel(imLabel);
                    break;
                case CommonDataKinds.Im.PROTOCOL_SKYPE:
                    imLabel = "SKYPE";
                    im.setLabel(imLabel);
                    break;
                case CommonDataKinds.Im.PROTOCOL_YAHOO:
                    imLabel = "YAHOO";
                    im.setLabel(imLabel);
                    break;
            }

            // The code equals the platform Im type value for home (1), work (2) and other (3); the
            // custom type leaves extension null, and appendIms skips that entry.
            switch (imMode) {
                case CommonDataKinds.Im.TYPE_HOME:
                    im.setExtension("1");
                    break;
                case CommonDataKinds.Im.TYPE_WORK:
                    im.setExtension("2");
                    break;
                case CommonDataKinds.Im.TYPE_OTHER:
                    im.setExtension("3");
                    break;
            }

            imList.add(im);
            contact.setPhones(imList);

        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " get IM Exception = "+AppUtils.stackTraceToString(e));
        }

    }

    /**
     * Writes each entry that has an extension as an instantmessager element, with the row _ID as
     * its id, the handle, a Home, Work or Other category, and the protocol name.
     */
    private void appendIms(Contact contact, StringBuilder sb) {
        try {
            if (contact.getPhones() != null && contact.getPhones().size() > 0) {
                ArrayList<Phone> ims = contact.getPhones();
                for (int i = 0; i < ims.size(); i++) {
                    Phone imAcc = ims.get(i);
                    if (imAcc != null && imAcc.getExtension() != null) {
                        appendOpenTag("instantmessager", imAcc.getType(), sb);
                        appendElement("instantmessageuser", imAcc.getFormattedNumber(), null, sb);
                        if (imAcc.getExtension().equals("1")) {
                            appendElement("instantmessagecategory", "Home", null, sb);
                        } else if (imAcc.getExtension().equals("3")) {
                            appendElement("instantmessagecategory", "Other", null, sb);
                        } else if (imAcc.getExtension().equals("2")) {
                            appendElement("instantmessagecategory", "Work", null, sb);
                        }
                        appendElement("instantmessageservice", imAcc.getLabel(), null, sb);
                        appendCloseTag("instantmessager", sb);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " getIm()-> Exception = "+AppUtils.stackTraceToString(e));
        }

    }

    /**
     * Fills a contact's name fields from a structured-name row. Each field is set only while it is
     * still blank, so when one contact has several name rows, for example from linked raw
     * contacts, the first row in cursor order wins.
     */
    private void addName(String contactId, Cursor cursor) {
        try {
            Contact contact = contactsById.get(contactId);
            // The row _ID is stored as photoUri and becomes the id attribute of every name
            // element; unlike the other fields, it is overwritten by each name row, so the last
            // one wins.
            String strPhotoUri = contactsCursor.getString(0);
            if (contact != null)
                contact.setPhotoUri(strPhotoUri);

            int columnIndex = contactsCursor.getColumnIndex(Data.DATA1);

            // When the display name is blank, the first DISPLAY_NAME found among the contact's
            // data rows is used instead.
            if (contact != null)
                if ((contact.getDisplayName() == null || contact.getDisplayName().trim().equalsIgnoreCase(""))) {
                    String strDisplayName = getDisplayName(context, contactId);
                    if (strDisplayName != null) {
                        contact.setCustomDisplayName(strDisplayName);
                    }
                }

            // Columns follow StructuredName: DATA3 family name goes to lastName, DATA2 given name
            // to firstName, DATA5 middle name to middleName, DATA9 phonetic family name to
            // namePrefix, DATA7 phonetic given name to nameSuffix, DATA8 phonetic middle name to
            // jobTitle, DATA6 suffix to sortName, and DATA4 prefix to department.
            columnIndex = contactsCursor.getColumnIndex(Data.DATA3);
            if (contactsCursor.getString(columnIndex) != null) {
                if (contact != null)
                    if ((contact.getLastName() == null || contact
                            .getLastName().trim().equalsIgnoreCase("")))
                        contact.setLastName(contactsCursor
                                .getString(columnIndex));
            }
            columnIndex = contactsCursor.getColumnIndex(Data.DATA2);
            if (contactsCursor.getString(columnIndex) != null) {
                if (contact != null)
                    if ((contact.getFirstName() == null || contact
                            .getFirstName().trim().equalsIgnoreCase("")))
                        contact.setFirstName(contactsCursor
                                .getString(columnIndex));
            }
            columnIndex = contactsCursor.getColumnIndex(Data.DATA5);
            if (contactsCursor.getString(columnIndex) != null) {
                if (contact != null)
                    if ((contact.getMiddleName() == null || contact
                            .getMiddleName().trim().equalsIgnoreCase("")))
                        contact.setMiddleName(contactsCursor
                                .getString(columnIndex));
            }
            columnIndex = contactsCursor.getColumnIndex(Data.DATA9);
            if (contactsCursor.getString(columnIndex) != null) {
                if (contact != null)
                    if ((contact.getNamePrefix() == null || contact
                            .getNamePrefix().trim().equalsIgnoreCase("")))
                        contact.setNamePrefix(contactsCursor
                                .getString(columnIndex));
            }
            columnIndex = contactsCursor.getColumnIndex(Data.DATA7);
            if (contactsCursor.getString(columnIndex) != null) {
                if (contact != null)
                    if ((contact.getNameSuffix() == null || contact
                            .getNameSuffix().trim().equalsIgnoreCase("")))
                        contact.setNameSuffix(contactsCursor
                                .getString(columnIndex));
            }
            columnIndex = contactsCursor.getColumnIndex(Data.DATA8);
            if (contactsCursor.getString(columnIndex) != null) {
                if (contact != null)
                    if ((contact.getJobTitle() == null || contact
                            .getJobTitle().trim().equalsIgnoreCase("")))
                        contact.setJobTitle(contactsCursor
                                .getString(columnIndex));
            }
            columnIndex = contactsCursor.getColumnIndex(Data.DATA6);
            if (contactsCursor.getString(columnIndex) != null) {
                if (contact != null)
                    if ((contact.getSortName() == null || contact
                            .getSortName().trim().equalsIgnoreCase("")))
                        contact.setSortName(contactsCursor
                                .getString(columnIndex));
            }
            columnIndex = contactsCursor.getColumnIndex(Data.DATA4);
            if (contactsCursor.getString(columnIndex) != null) {
                if (contact != null)
                    if ((contact.getDepartment() == null || contact
                            .getDepartment().trim()
                            .equalsIgnoreCase("")))
                        contact.setDepartment(contactsCursor
                                .getString(columnIndex));
            }

        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " get name Exception = "+AppUtils.stackTraceToString(e));
            e.printStackTrace();
        }

    }

    /**
     * Each tag receives the column that addName put in that field; for example, phoneticlast gets
     * DATA9 from namePrefix and prefixname gets DATA4 from department. The name row _ID is the id
     * of every element, and blank fields write nothing.
     */
    private void appendNameFields( Contact contact, StringBuilder sb) {
        appendElement("displyname", contact.getDisplayName(), contact.getPhotoUri(), sb);
        appendElement("lname", contact.getLastName(), contact.getPhotoUri(), sb);
        appendElement("fname", contact.getFirstName(), contact.getPhotoUri(), sb);
        appendElement("mname", contact.getMiddleName(), contact.getPhotoUri(), sb);
        appendElement("phoneticlast", contact.getNamePrefix(), contact.getPhotoUri(), sb);
        appendElement("phoneticfirst", contact.getNameSuffix(), contact.getPhotoUri(), sb);
        appendElement("phoneticmiddlename", contact.getJobTitle(), contact.getPhotoUri(), sb);
        appendElement("suffixname", contact.getSortName(), contact.getPhotoUri(), sb);
        appendElement("prefixname", contact.getDepartment(), contact.getPhotoUri(), sb);
    }

    /**
     * Writes contacts.xml with one contactr element per id in contactIds. It returns "SUCCESS"
     * once the closing tag is written and the MD5 is computed, and "FAIL" on a write error or a
     * missing hash. It returns "unable to create directory" when the folder is missing, and ""
     * when there is nothing to write or the stop flag ended the loop early.
     */
    private String generateXml() {
        String strResult = "";

        File xmlfile = getContactsDir();
        if (xmlfile == null) {
            return "unable to create directory";
        }
        String fileName = xmlfile + File.separator + "contacts.xml";
        BufferedWriter buffWriter = null;
        try {
            // FileWriter uses the platform default charset, which on Android is UTF-8, matching
            // the declaration written in the header.
            buffWriter = new BufferedWriter(new FileWriter(fileName));
        } catch (IOException e) {
            AppLogger.appendLog(context, logTag + " generateXML()-> Exception = "+AppUtils.stackTraceToString(e));
            return "FAIL";
        }
        if (contactsById != null && contactsById.size() > 0) {
            Contact contact = null;
            String contactId = "";
            ArrayList<String> contactIdList = contactIds;
            if (contactIdList != null && contactIdList.size() > 0) {
                contactsById.keySet().iterator();

                final int contactCount = contactIdList.size();
                int firstEntry = 1;
                StringBuilder contactsBuilder = new StringBuilder();

                for (int index = 0; index < contactCount; index++) {
                    try {
                        if (isUploadStopped()) {
                            break;
                        }

                        contactId = contactIdList.get(index);

                        // firstEntry counts written contacts starting at 1, so the header is
                        // written only before the first one.
                        if (firstEntry == 1) {
                            buffWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<contacts>\n");
                        }

                        contact = contactsById.get(contactId);

                        verifyDisplayName2(contact);

                        contactsBuilder.append("<contactr>" + "\n");
                        appendElement("idstring", contact.getCompany(), null, contactsBuilder);
                        appendElement("contactid", contact.getKey(), null, contactsBuilder);
                        appendElement("duplicate", (contact.isStarred() ? "1" : "0"), null, contactsBuilder);
                        appendNameFields(contact, contactsBuilder);
                        appendPhones(contact, contactsBuilder);
                        appendEmails(contact, contactsBuilder);
                        appendIms(contact, contactsBuilder);
                        appendNicknames(contact, contactsBuilder);
                        appendNotes(contact, contactsBuilder);
                        appendOrganizations(contact, contactsBuilder);
                        appendPostalAddresses(contact, contactsBuilder);
                        appendWebsites(contact, contactsBuilder);
                        appendPhotos(contact, contactsBuilder);
                        contactsBuilder.append("</contactr>" + "\n");

                        buffWriter.write(contactsBuilder.toString());
                        contactsBuilder.delete(0, contactsBuilder.length());

                        // With 3 ids, firstEntry goes 1, 2, 3, and the closing tag, flush, close
                        // and hash happen after the third contact. A contact whose write throws
                        // does not advance firstEntry, so the closing branch is never reached and
                        // the result stays "FAIL".
                        if (firstEntry != contactCount) {
                            firstEntry++;
                        } else {
                            buffWriter.write("</contacts>" + "\n");
                            buffWriter.flush();
                            buffWriter.close();

                            generatedFiles.add(fileName);

                            // The MD5 covers contacts.xml only, not the photos. It is passed to
                            // BackupUtility.setDeviceId, and runUploadTask and startContactUpload
                            // later read BackupUtility.getDeviceID() for the search and the
                            // upload.
                            String contactHash = AppUtils.computeMd5(fileName);
                            if (contactHash != null) {
                                BackupUtility.setDeviceId(contactHash);
                                strResult = "SUCCESS";
                            } else {
                                strResult = "FAIL";
                            }
                        }
                    } catch (IOException e) {
                        AppLogger.appendLog(context, logTag + " generateXML()1-> Exception = "+AppUtils.stackTraceToString(e));
                        strResult = "FAIL";
                    }
                }

                AppLogger.appendLog(context, "===> OnContactsUploadClass -> generateXML() :: "
                        + "Total Contacts present in the device :: " + contactCount + " :: <===");
            }
        }

        try {
            // Closing an already closed BufferedWriter does nothing, so this matters only when the
            // closing branch was not reached.
            buffWriter.close();
        } catch (IOException e) {
            AppLogger.appendLog(context, logTag + " generateXML()2-> Exception = "+AppUtils.stackTraceToString(e));
        }

        return strResult;
    }

    /**
     * Skips generation and returns the cancelled text when the stop flag is already set.
     */
    private String generateContacts() {
        String strResult = "";
        if (!isUploadStopped()) {
            AppLogger.appendLog(context, logTag + " :started generating contacts xml ");
            strResult = generateContactsXml();
            AppLogger.appendLog(context, logTag + " :completed generating contacts xml strResult = "+strResult);
        } else {
            strResult = context.getResources().getString(R.string.CANCELLED);
        }

        return strResult;
    }

    /**
     * Writes a start tag on its own line, with an id attribute when id is not null.
     */
    private void appendOpenTag(String mainTag, String id, StringBuilder sb) {
        String strTag = null;

        if (id != null) {
            strTag = "<" + mainTag + " id=\"" + id + "\">" + "\n";
        } else {
            strTag = "<" + mainTag + ">" + "\n";
        }
        sb.append(strTag);
    }


    /**
     * Writes a one-line element whose value is wrapped in CDATA, with an id attribute when id is
     * not null. A null or blank value writes nothing at all, not even empty tags. For example, tag
     * "zip" with value "0150" gives <zip><![CDATA[0150]]></zip>.
     */
    private void appendElement(String mainTag, String value, String id, StringBuilder sb) {
        String strTag = null;
        try {
            if (value != null && value.trim().length() > 0) {

                if (id != null) {
                    strTag = "<" + mainTag + " id=\"" + id + "\">";
                } else {
                    strTag = "<" + mainTag + ">";
                }
                sb.append(strTag);

                // a "]]>" inside the value would end the CDATA section early, so it is split
                strTag = "<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>";
                sb.append(strTag);

                strTag = "</" + mainTag + ">" + "\n";
                sb.append(strTag);
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, logTag + " appendXML()-> Exception = "+AppUtils.stackTraceToString(e));
        }
    }


    private void appendCloseTag(String mainTag, StringBuilder sb) {
        String strTag = null;
        strTag = "</" + mainTag + ">" + "\n";
        sb.append(strTag);
    }

    /**
     * Returns the ConnectivityManager type of the active network, or null when none is active or
     * the lookup throws.
     */
    private Integer getActiveNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                return ni.getType();
            }
        } catch (Exception e) {
        }

        return null;
    }


    /**
     * Stores the percentage and forwards it to the listener set through setProgressListener, if
     * there is one.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    /**
     * Called by RetrofitUtility during the multipart upload, because uploadFile passes this
     * instance as the progress listener.
     */
    @Override
    public void onProgress(long total, long max) {
        updateProgress(total, max);
    }

    /**
     * Entry point for one contacts backup; it runs synchronously through generation, the server
     * search and the upload. A "SUCCESS" generation leads to the search: a match is reported as
     * "FILE ALREADY EXISTS", otherwise startContactUpload reports its own result. Most other paths
     * end in handleResult4; the network failure and unrecognised generation results end in
     * releaseObserver instead.
     */
    public void startContactsBackup() {

        // The flag is static and may still be true from a stopped earlier run, so it is cleared
        // before any phase checks it.
        uploadStopped = false;
        checkNetwork();

        if(networkFailed) {
            AppLogger.appendLog(context, logTag + " :: Network check failed ");
            AppUtils.markStatusCompleted(context, 0);

            // Cancels all WorkManager work tagged "uploadServiceWorkManagerTag", not only this
            // backup.
            androidx.work.WorkManager.getInstance(context.getApplicationContext()).cancelAllWorkByTag("uploadServiceWorkManagerTag");

            releaseObserver();
            return;
        }

        progressNotifier.cancelBackupNotification(context);
        // Shows the progress notification at 0 percent before generation starts.
        statusNotifier.showBackingUpProgress(context, 0, 0);
        String strResult = "";
        AppLogger.appendLog(context, logTag + ":start Contacts Handling");

        // PermissionUtils.hasSelfPermissions checks both entries of contactPermissions. If the
        // stop flag is already set, strResult stays "" and is later turned into the
        // empty-address-book text.
        if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(context, contactPermissions)) {
            if(!isUploadStopped()) {
                AppLogger.appendLog(context, logTag + " :permission granted");
                strResult = generateContacts();
            }

        } else {
            AppLogger.appendLog(context, logTag + ": Contacts permission denied");
            strResult = "Permission Disabled";
        }

        if (strResult.equalsIgnoreCase("SUCCESS")) {
            AppLogger.appendLog(context, logTag + ": contacts.xml generated successfully");
            // Blocks for the server search.
            boolean fileExists = runUploadTask();

            if (!isUploadStopped()) {
                if (fileExists) {
                    AppLogger.appendLog(context, logTag + ": contacts.xml already exist");
                    strResult = "FILE ALREADY EXISTS";
                } else {
                    // While AppUtils.isEnabled() is true, the run ends here with no upload and nothing
                    // reported.
                    if (AppUtils.isEnabled())
                        return;

                    if (!isUploadStopped()) {
                        // The nested uploadFile has already passed the server's answer to
                        // handleResult4, so returning here keeps the run from being reported
                        // again.
                        startContactUpload();
                        return;
                    } else {
                        strResult = context.getResources().getString(R.string.CANCELLED);
                        AppLogger.appendLog(context, (logTag + ": startContactHandling() 1 contacts upload cancelled"));
                    }
                }
            } else {
                strResult = context.getResources().getString(R.string.CANCELLED);
                AppLogger.appendLog(context, (logTag + ": startContactHandling() 2 contacts upload cancelled"));
            }
        } else if (strResult.equalsIgnoreCase(context.getResources().getString(R.string.CANCELLED)) ||
                strResult.equalsIgnoreCase(context.getResources().getString(R.string.ERROR_ADDR_EMPTY))) {
            // cancelled and empty address book results are handled below
        } else if (strResult.equalsIgnoreCase("FAIL")) {
            // "FAIL" is reported at once, with the same effect as falling through to the end.
            handleResult4(strResult);
            return;
        } else if (strResult.equalsIgnoreCase("")) {
            // An empty generation result, which generateXml gives when no contact is left to
            // write, is reported as an empty address book.
            strResult = context.getResources().getString(R.string.ERROR_ADDR_EMPTY);
        } else {
            // Any other result, such as "Permission Disabled" or "unable to create directory",
            // ends the run without reporting it and only releases the observer and thread.
            releaseObserver();
            return;
        }
        handleResult4(strResult);
    }

    /**
     * Receives each percentage from setProgress; null turns forwarding off.
     */
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }


    /**
     * Sends the zip as a multipart request through RetrofitUtility, with this instance receiving
     * byte progress, and hands the answer to handleResult4. An exception thrown before that call
     * is only printed, so nothing is reported for the run.
     */
    private void uploadFile(String url, String destPath, String fileName, String username,
                    String password, String encryptedPassword, String deviceId,
                    String filePath, String strDedup, String serverDeviceID) {

        try {
            String result = new RetrofitUtility(context).uploadMultiPartFile(url, destPath, fileName,
                    username, password, encryptedPassword, deviceId, filePath,
                    strDedup, serverDeviceID, "contacts.xml", ContactsUploader.this);

            // With dedup "yes", the first "INVALID DEVICE ID" recreates the bucket. If that
            // succeeds and the run is not stopped, the whole read, zip and upload is done again,
            // and only the second result is reported. Otherwise the original result is reported.
            if (strDedup != null && strDedup.equalsIgnoreCase("yes")) {
                if (result != null && result.equalsIgnoreCase("INVALID DEVICE ID") && !bucketRetried) {
                    bucketRetried = true;
                    AppLogger.appendLog(context,logTag + "INVALID DEVICE ID");
                    if ((new BucketDedupCreator()).createBucketDedup2(context, false).
                            equalsIgnoreCase("SUCCESS") && !isUploadStopped()) {
                        result = startContactHandling3();
                    }
                }
            }
            handleResult4(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the category of the first upload table row that is the current upload, or -1 when there is no row or
     * the query fails.
     */
    int queryUploadStatus(Context context) {
        int state = -1;
        Cursor uploadCategoryTableCursor = null;
        try {
            String whereClause = UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
            String[] selection = new String[]{
                    String.valueOf(1)
            };
            uploadCategoryTableCursor = context.getContentResolver().query(
                    MyIDriveOnlineProvider.uploadCategoryTableUri, null, whereClause,
                    selection, null);

            if (uploadCategoryTableCursor != null && uploadCategoryTableCursor.getCount() > 0 &&
                    uploadCategoryTableCursor.moveToFirst()) {
                // The current upload's category is read as an int from UPLOAD_CATEGORY_COL_NAME.
                int statusIndex = uploadCategoryTableCursor.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_NAME);
                state = uploadCategoryTableCursor.getInt(statusIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (uploadCategoryTableCursor != null)
                uploadCategoryTableCursor.close();
        }
        return state;
    }

    /**
     * Returns DISPLAY_NAME from the first Data row of the contact, or null when there is none; the
     * cursor is closed even if reading throws.
     */
    public String getDisplayName(Context context, String id) {
        String strDisplayName = null;
        Uri dataUri = Data.CONTENT_URI;
        String[] columnProjection = new String[]{
                Contacts.DISPLAY_NAME
        };
        // Without wildcards, LIKE compares the whole id text, so only rows of that contact id
        // match.
        String where = Data.CONTACT_ID + " LIKE ? ";
        String[] selectionArgs = new String[]{id};
        Cursor cur = context.getContentResolver().query(dataUri,
                columnProjection, where, selectionArgs, null);
        try {
            if (cur != null && cur.getCount() > 0 && cur.moveToNext()) {
                strDisplayName = cur.getString(0);
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return strDisplayName;
    }

    /**
     * Observes the upload category table and refreshes the static stop flag on each change; its
     * callbacks run on uploadThread, whose looper backs the Handler passed in.
     */
    private static class ContactsObserver extends ContentObserver {

        ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            ContactsUploader.onUploadTableChanged(IDriveApplication.getInstance());
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The base two-argument onChange forwards to the one-argument form overridden above,
            // so one delivery here can refresh the flag twice; each refresh only reads the table
            // and sets the flag.
            super.onChange(selfChange, uri);
            ContactsUploader.onUploadTableChanged(IDriveApplication.getInstance());
        }
    }
}
