/*
 * Backs up the device's contacts. Each queued intent first checks that the contacts category
 * (value 0) is the current upload row and that the network is allowed. It then loads the Contacts
 * and Data providers into Contact objects, writes contacts.xml, zips it with contact photos under
 * the app's files directory, asks the server whether that MD5 already exists, and otherwise posts
 * the zip as multipart data. Each read*Row method fills Contact slots from one Data row, and its
 * append*Elements partner turns the same slots back into XML, so each pair must agree on slots and
 * codes. A content observer on its own HandlerThread drives the volatile cancelled flag, which the
 * worker polls between steps.
 */
package app.calendar;

import android.Manifest;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import listeners.ProgressListener;

import app.util.AccountSession;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.UploadCategoriesHandler;
import app.util.UploadColumns;
import app.upload2.BucketDedupCreator;
import app.upload3.BackupNotifier;
import app.upload3.WeakBinder;
import app.permission.PermissionUtils;
import androidx.loader.content.CursorLoader;

public class ContactBackupService extends IntentService {
	
	private String TAG = ContactBackupService.class.getSimpleName();
	private BackupNotifier progressReporter = null;
	/**
	 * Contact ids in output order. processCursor rebuilds this list in the Data cursor's
	 * display-name order, removeUnchangedContacts drops ids without details, and writeContactsXml
	 * walks this list rather than the map.
	 */
	private ArrayList<String> contactIds =null;
	/**
	 * Contacts keyed by contact id as text. Every read*Row method looks up its contact here, so a
	 * row whose contact id is missing throws on the null contact and processCursor skips it.
	 */
	private HashMap<String, Contact> contactsById;
	/**
	 * Zip entry names of the photos that savePhoto actually wrote. appendPhotoElements checks
	 * against this list, so a photo that failed to decode is reported as noimage.
	 */
	private ArrayList<String> imageNames =  new ArrayList<String>();
	private Context context;
	private CursorLoader pendingTask = null;
	/**
	 * Written by ContactsObserver on the observer thread and read on the worker thread, hence
	 * volatile. It changes only when refreshPendingFlag runs.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Limits the INVALID DEVICE ID bucket retry to one per run. startContactHandling resets it and
	 * uploadContactsZip sets it.
	 */
	private boolean bucketRetried = false;
	/**
	 * Replaced in onCreate by AppUtils.getPhoneState. The zip is "<fileBaseName>.zip" in the
	 * contacts directory, and buildContactsArchive, handleUploadResult and uploadContactsZip each
	 * derive that same path from it.
	 */
	private String fileBaseName= "abc";
	/**
	 * Paths that are added to the zip after the XML is written. writeContactsXml adds contacts.xml
	 * here when it reaches its last contact.
	 */
	private ArrayList<String> uploadedFiles;
	/**
	 * Open from the start of buildContactsArchive until contacts.xml is added. savePhoto writes
	 * PNG entries into it while the cursor is being read, so it must exist before processCursor
	 * runs. It is null between runs.
	 */
	private ZipOutputStream zipStream;
	private SharedPreferences prefs;
	private AccountSession session;
	/**
	 * Created in onCreate, so it posts to the main thread. Toasts go through it because the
	 * IntentService worker thread has no looper.
	 */
	private Handler handler;
	private ProgressListener progressListener = null;
	
	private int progress =0;
	/**
	 * Runs the contactsObserver callbacks, so a cancellation is noticed even while the worker
	 * thread is busy building or uploading.
	 */
	private HandlerThread observerThread = null;
	private ContactsObserver contactsObserver = null;
	/**
	 * Remote directory, set lazily by whichever of checkFileExists, uploadContactsZip or
	 * handleUploadResult runs first, then kept for the life of the service. It is "/Contacts/"
	 * when dedup is "yes", otherwise "/<device identifier>/Contacts/".
	 */
	private String remoteDir=null;
	
	/**
	 * Both permissions must be granted before contacts are read. startContactHandling checks them
	 * through PermissionUtils, and retryContactHandling checks each one directly.
	 */
	private String []permissions ={Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
	
	/**
	 * Size of the zip being uploaded. uploadZip sets it and reportUploadProgress uses it as the
	 * divisor.
	 */
	private long totalBytes;
	private IntentFilter intentFilter; 
	private ConnectivityReceiver connectivityReceiver;
	/**
	 * Set by checkNetwork and by ConnectivityReceiver. startContactHandling stops the run when it
	 * is true right after checkNetwork.
	 */
	private boolean networkDown = false;
	private BackupNotifier connectivityAlerter = null;
	private String wifiOffWarning ="";
	private String disconnectionWarning = "";

	public ContactBackupService() {
		super(ContactBackupService.class.getSimpleName());
		
	}

	/**
	 * Fills name fields from a StructuredName row. Each field is copied only while the contact's
	 * slot is still blank, so when a contact has several name rows the first non-null value in
	 * cursor order wins. Contact setters serve as storage slots: DATA4 (prefix) goes to
	 * department, DATA6 (suffix) to sortName, and DATA7, DATA8 and DATA9 (phonetic given, middle
	 * and family names) go to nameSuffix, jobTitle and namePrefix. appendNameElements and
	 * normalizeNameFields read them back from the same slots.
	 */
	private void readNameRow(String key, Cursor cur) {

		Contact contact = contactsById.get(key);

		// Column 0 is the Data row _ID. It is kept in the photoUri slot and becomes the id
		// attribute of every name element.
		String url = cur.getString(0);
		contact.setPhotoUri(url);

		int columnIndex = cur.getColumnIndex(Data.DATA1);
		String val = null;

		// When the display name is blank, it is fetched again by contact id through
		// lookupDisplayName, which runs a separate provider query.
		if (contact.getDisplayName() == null || contact.getDisplayName().trim().equalsIgnoreCase("")) {

			val = lookupDisplayName(context,key);
			if (val != null) {
				contact.setCustomDisplayName(val);
			}
		} 

		columnIndex = cur.getColumnIndex(Data.DATA3);
		val = cur.getString(columnIndex);

		if (val != null && (contact.getLastName() == null || contact.getLastName().trim().equalsIgnoreCase(""))) {
			contact.setLastName(cur.getString(columnIndex));
		}

		columnIndex = cur.getColumnIndex(Data.DATA2);
		val = cur.getString(columnIndex);

		if (val != null && (contact.getFirstName() == null || contact.getFirstName().trim().equalsIgnoreCase(""))) {
			contact.setFirstName(cur.getString(columnIndex));
		}

		columnIndex = cur.getColumnIndex(Data.DATA5);
		val = cur.getString(columnIndex);

		if (val != null && (contact.getMiddleName() == null || contact.getMiddleName().trim().equalsIgnoreCase(""))) {
			contact.setMiddleName(cur.getString(columnIndex));
		}

		columnIndex = cur.getColumnIndex(Data.DATA9);
		val = cur.getString(columnIndex);

		if (val != null && (contact.getNamePrefix() == null || contact.getNamePrefix().trim().equalsIgnoreCase(""))) {
			contact.setNamePrefix(cur.getString(columnIndex));
		}

		columnIndex = cur.getColumnIndex(Data.DATA7);
		val = cur.getString(columnIndex);

		if (val != null && (contact.getNameSuffix() == null || contact.getNameSuffix().trim().equalsIgnoreCase(""))) {
			contact.setNameSuffix(cur.getString(columnIndex));
		}

		columnIndex = cur.getColumnIndex(Data.DATA8);
		val = cur.getString(columnIndex);

		if (val != null && (contact.getJobTitle() == null || contact.getJobTitle().trim().equalsIgnoreCase(""))) {
			contact.setJobTitle(cur.getString(columnIndex));
		}
		columnIndex = cur.getColumnIndex(Data.DATA6);
		val = cur.getString(columnIndex);

		if (val != null && (contact.getSortName() == null || contact.getSortName().trim().equalsIgnoreCase(""))) {
			contact.setSortName(cur.getString(columnIndex));
		}

		columnIndex = cur.getColumnIndex(Data.DATA4);
		val = cur.getString(columnIndex);

		if (val != null && (contact.getDepartment() == null || contact.getDepartment().trim().equalsIgnoreCase(""))) {
			contact.setDepartment(cur.getString(columnIndex));
		}
	}


	/**
	 * Writes one CDATA element per name slot, each with the StructuredName row id as its id
	 * attribute; blank slots produce nothing. The tag names follow the slot mapping in
	 * readNameRow. For example, the namePrefix slot (DATA9, phonetic family name) becomes
	 * phoneticlast, and the department slot (DATA4, prefix) becomes prefixname.
	 */
	private void appendNameElements(Contact contact, StringBuilder sb) {
		
		String displayName = contact.getDisplayName();
		String id = contact.getPhotoUri();
		appendCdataElement("displyname", displayName, id,sb );

		id = contact.getPhotoUri();
		appendCdataElement("lname", contact.getLastName(), id,sb );

		id = contact.getPhotoUri(); 
		appendCdataElement("fname", contact.getFirstName(), id, sb);

		id = contact.getPhotoUri();
		appendCdataElement("mname", contact.getMiddleName(), id, sb);

		id = contact.getPhotoUri(); 
		appendCdataElement("phoneticlast", contact.getNamePrefix(), id, sb);

		id = contact.getPhotoUri();
		appendCdataElement("phoneticfirst", contact.getNameSuffix(), id, sb);

		id = contact.getPhotoUri();
		appendCdataElement("phoneticmiddlename", contact.getJobTitle(), id, sb);

		id = contact.getPhotoUri();
		appendCdataElement("suffixname", contact.getSortName(), id, sb);

		id = contact.getPhotoUri();
		appendCdataElement("prefixname", contact.getDepartment(), id, sb);
	}


	/**
	 * Returns the ConnectivityManager type of the active network, or null when there is no active
	 * network or the lookup throws.
	 */
	private Integer getActiveNetworkType() {
		
		try {

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net = cm.getActiveNetworkInfo();

			if (net != null) {
				return net.getType();
			}
		} catch (Exception e) {

		}

		return null;
	}


	/**
	 * Stores a Nickname row as an Event in the contact's events list: the row id in date, the
	 * nickname in title and a code in location. The codes are "1" default, "2" other name, "3"
	 * maiden, "4" short and "5" initials; unknown types also get "1". A row with a null nickname
	 * is still added, with title and location left null.
	 */
	private void readNicknameRow(String key, Cursor cur) {

		Contact contact = contactsById.get(key);

		ArrayList<Event> list;

		if (contact.getEvents() != null) {

			list = contact.getEvents();
		} else {
			list = new ArrayList<Event>();
		}

		Event nickname = new Event();

		nickname.setDate(cur.getString(0));

		int columnIndex = cur.getColumnIndex(Data.DATA2);
		int label = cur.getInt(columnIndex);

		int columnIndex1 = cur.getColumnIndex(Data.DATA1);
		String val =cur.getString(columnIndex1); 
		
		if (val != null) {
		
			nickname.setTitle(cur.getString(columnIndex1));

			switch (label) {

			case Nickname.TYPE_DEFAULT:
				nickname.setLocation("1");
				break;

			case Nickname.TYPE_OTHER_NAME:
				nickname.setLocation("2");
				break;

			case Nickname.TYPE_MAIDEN_NAME:
				nickname.setLocation("3");
				break;

			case Nickname.TYPE_SHORT_NAME:
				nickname.setLocation("4");
				break;

			case Nickname.TYPE_INITIALS:
				nickname.setLocation("5");
				break;

			default:
				nickname.setLocation("1");
				break;
			}
		}

		list.add(nickname);

		contact.setEvents(list);
	}

	/**
	 * Turns the location codes back into tags: 5 is nicknameinitials, 3 nicknamemaiden, 2
	 * nicknameother, 4 nicknameshort and 1 nickname. Each element carries the row id from date as
	 * its id attribute.
	 */
	private void appendNicknameElements(Contact contact, StringBuilder sb) {

		if (contact.getEvents() != null && contact.getEvents().size() > 0) {

			ArrayList<Event> list = contact.getEvents();
			Event nickname;
			String category = null;
			String value = null;
			String id = null;

			for (int i = 0; i < list.size(); i++) {

				nickname = list.get(i);

				if (nickname != null) {

					if (nickname.getLocation() != null) {

						if (nickname.getLocation().equals("5")) {

							category = "nicknameinitials";
							value = nickname.getTitle();
							id = nickname.getDate();

						} else if (nickname.getLocation().equals("3")) {

							category = "nicknamemaiden";
							value = nickname.getTitle();
							id = nickname.getDate();

						} else if (nickname.getLocation().equals("2")) {

							category = "nicknameother";
							value = nickname.getTitle();
							id = nickname.getDate();

						} else if (nickname.getLocation().equals("4")) {

							category = "nicknameshort";
							value = nickname.getTitle();
							id = nickname.getDate();
						} else if (nickname.getLocation().equals("1")) {

							category = "nickname";
							value = nickname.getTitle();
							id = nickname.getDate();
						} else {
							// Codes outside 1 to 5 are skipped; readNicknameRow does not produce
							// them.
							continue;
						}
					} else {

						// A null location comes from a row with a null nickname. Its title is null
						// too, so appendCdataElement writes nothing for it.
						category = "nickname";
						value = nickname.getTitle();
						id = nickname.getDate();
					}
					
					appendCdataElement(category, value, id, sb);
					
				}
			}
		}
	}


	/**
	 * Stores a Note row as a two-element array in the contact's groups list. Element 0 is the row
	 * id and element 1 is the note text, left null when DATA1 is null.
	 */
	private void readNoteRow(String key, Cursor cur) {

		Contact contact = contactsById.get(key);

		ArrayList<String[]> list;

		if (contact.getGroups() != null) {

			list = contact.getGroups();

		} else {

			list = new ArrayList<String[]>();
		}

		String[] a= new String[2];
		a[0] = cur.getString(0);
		String val = cur.getString(cur.getColumnIndex(Data.DATA1));
		if(val != null) {
		a[1] =cur.getString(cur.getColumnIndex(Data.DATA1));}
	
		list.add(a);

		contact.setGroups(list);

	}


	/**
	 * Writes each note as a personnote element with the row id as its id attribute. Null note
	 * texts are dropped by appendCdataElement.
	 */
	private void appendNoteElements(Contact contact, StringBuilder sb) {

		if (contact.getGroups() != null && contact.getGroups().size() > 0) {

			ArrayList<String[]> list = contact.getGroups();
			String[] note;
			String id="";
			String category ="";

			for (int i = 0; i < list.size(); i++) {

				note = list.get(i);

				if (note != null && note.length >1) {
					id = note[0];
					category =  "personnote";

					appendCdataElement(category, note[1], id, sb);
				}}
		}
	}

	/**
	 * Stores an Organization row as a Relation. The slots are: DATA1 company to name, DATA4 title
	 * to spouseName, DATA5 department to phone, DATA6 job description to email, DATA7 symbol to
	 * role, DATA8 phonetic name to jobTitle, DATA9 office location to address, and the row id to
	 * type. The type becomes nickname ("Work", "Other" or "Custom"), and a custom label goes to
	 * notes.
	 */
	private void readOrganizationRow(String key, Cursor cur) {

		Contact contact = contactsById.get(key);

		ArrayList<Relation> list;

		if (contact.getRelations() != null) {

			list = contact.getRelations();

		} else {

			list = new ArrayList<Relation>();
		}

		Relation organization = new Relation();

		organization.setType(cur.getString(0));

		int columnIndex = cur.getColumnIndex(Data.DATA2);
		int label = cur.getInt(columnIndex);

		organization.setName(cur.getString(cur.getColumnIndex(Data.DATA1)));
		organization.setPhone(cur.getString(cur.getColumnIndex(Data.DATA5)));
		organization.setEmail(cur.getString(cur.getColumnIndex(Data.DATA6)));
		organization.setAddress(cur.getString(cur.getColumnIndex(Data.DATA9)));
		organization.setJobTitle(cur.getString(cur.getColumnIndex(Data.DATA8)));
		organization.setRole(cur.getString(cur.getColumnIndex(Data.DATA7)));
		organization.setSpouseName(cur.getString(cur.getColumnIndex(Data.DATA4)));

		// For TYPE_CUSTOM with no DATA3 label the notes slot gets "Custom", so customlabel is
		// never empty for a custom row.
		if (label == Organization.TYPE_CUSTOM) {

			String custom_label = cur.getString(cur.getColumnIndex(Data.DATA3));

			if (custom_label == null) {

				organization.setNotes("Custom");

			} else {

				organization.setNotes(custom_label);
			}

		}

		// Types other than OTHER, WORK and CUSTOM leave nickname null, and
		// appendOrganizationElements then omits the whole organization.
		switch (label) {

		case Organization.TYPE_OTHER:
			organization.setNickname("Other");
			break;

		case Organization.TYPE_WORK:
			organization.setNickname("Work");
			break;

		case Organization.TYPE_CUSTOM:
			organization.setNickname("Custom");
			break;

		}

		list.add(organization);

		contact.setRelations(list);

	}
	
	/**
	 * Writes one organization block for each Relation whose nickname was set, with the row id as
	 * its id attribute. The tag names mirror the slot mapping in readOrganizationRow; for example,
	 * the spouseName slot holds the job title and is written as title.
	 */
	private void appendOrganizationElements(Contact contact, StringBuilder sb) {

		if (contact.getRelations() != null && contact.getRelations().size() > 0) {

			ArrayList<Relation> list = contact.getRelations();

			Relation organization;

			for (int i = 0; i < list.size(); i++) {

				organization = list.get(i);

				if (organization != null) {

					if (organization.getNickname() != null) {

						openTag("organization", organization.getType(), sb);
						
						appendCdataElement("companyname", organization.getName(), null, sb);
						
						appendCdataElement("title", organization.getSpouseName(), null, sb);
						
						appendCdataElement("companytype", organization.getNickname(), null, sb);
						
						appendCdataElement("customlabel", organization.getNotes(), null, sb);
						
						appendCdataElement("companydept", organization.getPhone(), null, sb);
						
						appendCdataElement("jobdesc", organization.getEmail(), null, sb);
						
						appendCdataElement("companylocation", organization.getAddress(), null, sb);
						
						appendCdataElement("phoneticcompanyname", organization.getJobTitle(), null, sb);
						
						appendCdataElement("companysymbol", organization.getRole(), null, sb);
						
						closeTag("organization", sb);
						
					}
				}
			}
		}
	} 

	/**
	 * Stores a Phone row as an ImAccount in the contact's chat-account list: the row id in
	 * service, the number in handle, the type as a numeric code in status, and a custom label in
	 * displayName. A row with a null number is added with only service set, and it is skipped on
	 * output because status stays null.
	 */
	private void readPhoneRow(String key, Cursor cur) {

		Contact contact = contactsById.get(key);

		ArrayList<ImAccount> list;

		if (contact.getChatAccounts() != null) {

			list = contact.getChatAccounts();

		} else {

			list = new ArrayList<ImAccount>();
		}

		ImAccount phone = new ImAccount();

		phone.setService(cur.getString(0));

		int columnIndex = cur.getColumnIndex(Data.DATA2);
		int label = cur.getInt(columnIndex);

		int columnIndex1 = cur.getColumnIndex(Data.DATA1);
		String val = cur.getString(columnIndex1);
		
		if (val != null) {
			
		String phoneNumber =cur.getString(columnIndex1);

		// Custom and assistant types both read DATA3 but use it differently. For a custom type it
		// becomes the category text; for an assistant type it is put in front of the number.
		if (label == CommonDataKinds.Phone.TYPE_CUSTOM || label == CommonDataKinds.Phone.TYPE_ASSISTANT) {

			String custom_label = cur.getString(cur.getColumnIndex(Data.DATA3));

			if (label == CommonDataKinds.Phone.TYPE_CUSTOM) {
				if (custom_label == null) {

					phone.setDisplayName("Custom");

				} else {

					phone.setDisplayName(custom_label);
				}
			} else {

				// Example: label "Sam" and number "555" give the handle "Sam#######555". A null
				// label gives "null#######555".
				phoneNumber = custom_label + "#######" + phoneNumber;
			}
		}

		phone.setHandle(phoneNumber);

		// The status codes match the ones appendPhoneElements decodes: for example, TYPE_MOBILE
		// becomes "2" and then mobile, and TYPE_CUSTOM becomes "0" and then the stored label. A
		// type value outside these cases leaves status null, and the number is then not written.
		switch (label) {

		case CommonDataKinds.Phone.TYPE_CALLBACK:
			phone.setStatus("8");
			break;

		case CommonDataKinds.Phone.TYPE_CAR:
			phone.setStatus("9");
			break;

		case CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			phone.setStatus("10");
			break;

		case CommonDataKinds.Phone.TYPE_FAX_HOME:
			phone.setStatus("5");
			break;

		case CommonDataKinds.Phone.TYPE_FAX_WORK:
			phone.setStatus("4");
			break;

		case CommonDataKinds.Phone.TYPE_HOME:
			phone.setStatus("1");
			break;

		case CommonDataKinds.Phone.TYPE_ISDN:
			phone.setStatus("11");
			break;

		case CommonDataKinds.Phone.TYPE_MAIN:
			phone.setStatus("12");
			break;

		case CommonDataKinds.Phone.TYPE_MMS:
			phone.setStatus("20");
			break;

		case CommonDataKinds.Phone.TYPE_MOBILE:
			phone.setStatus("2");
			break;

		case CommonDataKinds.Phone.TYPE_OTHER_FAX:
			phone.setStatus("13");
			break;

		case CommonDataKinds.Phone.TYPE_OTHER:
			phone.setStatus("7");
			break;

		case CommonDataKinds.Phone.TYPE_PAGER:
			phone.setStatus("6");
			break;

		case CommonDataKinds.Phone.TYPE_CUSTOM:
			phone.setStatus("0");
			break;

		case CommonDataKinds.Phone.TYPE_RADIO:
			phone.setStatus("14");
			break;

		case CommonDataKinds.Phone.TYPE_TELEX:
			phone.setStatus("15");
			break;

		case CommonDataKinds.Phone.TYPE_TTY_TDD:
			phone.setStatus("16");
			break;

		case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
			phone.setStatus("17");
			break;

		case CommonDataKinds.Phone.TYPE_WORK_PAGER:
			phone.setStatus("18");
			break;

		case CommonDataKinds.Phone.TYPE_WORK:
			phone.setStatus("3");
			break;

		case CommonDataKinds.Phone.TYPE_ASSISTANT:
			phone.setStatus("19");
			break;
		}
	}

		// The account is added even when its number was null.
		list.add(phone);

		contact.setChatAccounts(list);

	}


	/**
	 * Writes a phoner block for each account that has a status. The block holds the row id as its
	 * id attribute, the number, and a phonecategory decoded from the status.
	 */
	private void appendPhoneElements(Contact contact, StringBuilder sb) {

		if (contact.getChatAccounts() != null && contact.getChatAccounts().size() > 0) {

			ArrayList<ImAccount> list = contact.getChatAccounts();

			ImAccount phone;

			for (int i = 0; i < list.size(); i++) {

				phone = list.get(i);

				if (phone != null) {

					if (phone.getStatus() != null) {

						String category = null;

						openTag("phoner", phone.getService(), sb);
						
						appendCdataElement("phonenumber", phone.getHandle(), null, sb);
						
						if (phone.getStatus().equals("19"))

							category = "assistant";

						else if (phone.getStatus().equals("8"))

							category = "callback";

						else if (phone.getStatus().equals("9"))

							category = "car";

						else if (phone.getStatus().equals("10"))

							category = "phonemainlabel";

						else if (phone.getStatus().equals("5"))

							category = "home fax";

						else if (phone.getStatus().equals("4"))

							category = "work fax";

						else if (phone.getStatus().equals("1"))

							category = "home";

						else if (phone.getStatus().equals("11"))

							category = "isdn";

						else if (phone.getStatus().equals("12"))

							category = "main";

						else if (phone.getStatus().equals("20"))

							category = "mms";

						else if (phone.getStatus().equals("2"))

							category = "mobile";

						else if (phone.getStatus().equals("13"))

							category = "other fax";

						else if (phone.getStatus().equals("7"))

							category = "other";

						else if (phone.getStatus().equals("6"))

							category = "pager";

						else if (phone.getStatus().equals("14"))

							category = "radio";

						else if (phone.getStatus().equals("15"))

							category = "telex";

						else if (phone.getStatus().equals("16"))

							category = "ttd";

						else if (phone.getStatus().equals("17"))

							category = "workmobile";

						else if (phone.getStatus().equals("18"))

							category = "workpager";

						else if (phone.getStatus().equals("3"))

							category = "workphone";

						else if (phone.getStatus().equals("0")) {

							// For status "0" the category is the stored label, which readPhoneRow
							// always sets to "Custom" or to the DATA3 text.
							category = phone.getDisplayName();
						}

						if (category != null) {
							
							appendCdataElement("phonecategory", category, null, sb);
						}

						closeTag("phoner", sb);
					}
				}
			}
		}
	}

	/**
	 * One imageindex is written per photo row: the saved "<id>.png" name when imageNames holds it,
	 * otherwise "noimage". A contact with no photo rows gets a single "noimage".
	 */
	private void appendPhotoElements(Contact contact, StringBuilder sb) {

		if (contact.getMemos() != null && contact.getMemos().size() > 0) {

			ArrayList<Memo> list = contact.getMemos();
			Memo photo;

			String val = null;
			String category = "imageindex";

			for (int i = 0; i < list.size(); i++) {

				photo = list.get(i);

				if (photo != null) {
					val = photo.getTitle();
				}

				// The Memo body holds the zip entry name returned by savePhoto, or "" when the row
				// had no photo blob.
				String s = photo != null ? photo.getBody() : null;

				if (s == null || s.trim().equalsIgnoreCase("")) {

					val = "noimage";
				} else {
					// savePhoto returns the file name even when decoding failed, so only
					// membership in imageNames shows that the PNG really went into the zip.
					if (imageNames.contains(s)) {
						val = s;
					} else {
						val = "noimage";
					}
				}

				appendCdataElement(category, val, null, sb);
			}
		} else {

			appendCdataElement("imageindex", "noimage", null, sb);
		}
	}



	private android.net.Uri contactUri(long id) {
		return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
	}

	/**
	 * Stores a StructuredPostal row as an Address2: the row id in the street slot, a type code in
	 * area ("0" custom, "1" home, "2" work, "3" other), and a custom label in addressLine.
	 */
	private void readAddressRow(String key, Cursor cur) {

		Contact contact = contactsById.get(key);

		ArrayList<Address2> list;

		if (contact.getAddresses() != null) {

			list = contact.getAddresses();

		} else {

			list = new ArrayList<Address2>();
		}

		Address2 address = new Address2();

		address.setStreet(cur.getString(0));

		int columnIndex = cur.getColumnIndex(Data.DATA2);
		int label = cur.getInt(columnIndex);

		// Slot mapping: DATA7 city to city, DATA10 country to region, DATA1 formatted address to
		// country, DATA6 neighborhood to district, DATA5 PO box to province, DATA9 postcode to
		// postalCode, DATA8 region to landmark, and DATA4 street to note.
		address.setCity(cur.getString(cur.getColumnIndex(Data.DATA7)));
		address.setRegion(cur.getString(cur.getColumnIndex(Data.DATA10)));
		address.setCountry(cur.getString(cur.getColumnIndex(Data.DATA1)));
		address.setDistrict(cur.getString(cur.getColumnIndex(Data.DATA6)));
		address.setProvince(cur.getString(cur.getColumnIndex(Data.DATA5)));
		address.setPostalCode(cur.getString(cur.getColumnIndex(Data.DATA9)));
		address.setLandmark(cur.getString(cur.getColumnIndex(Data.DATA8)));
		address.setNote(cur.getString(cur.getColumnIndex(Data.DATA4)));

		if (label == StructuredPostal.TYPE_CUSTOM) {

			String custom_label = cur.getString(cur.getColumnIndex(Data.DATA3));

			if (custom_label == null) {

				address.setAddressLine("Custom");

			} else {

				address.setAddressLine(custom_label);
			}

		}

		String category = null;

		// Types not listed leave area null, and appendAddressElements then skips the address.
		switch (label) {

		case StructuredPostal.TYPE_CUSTOM:
			category = "0";
			break;

		case StructuredPostal.TYPE_HOME:
			category = "1";
			break;

		case StructuredPostal.TYPE_OTHER:
			category = "3";
			break;

		case StructuredPostal.TYPE_WORK:
			category = "2";
			break;

		}

		if (category != null) {
			address.setArea(category);
		}

		list.add(address);

		contact.setAddresses(list);

	}

	/**
	 * Writes an addressr block for each address that has an area code. The tag names follow the
	 * slot mapping in readAddressRow; for example, the region slot (DATA10) is written as country
	 * and the note slot (DATA4) as street.
	 */
	private void appendAddressElements(Contact contact, StringBuilder sb) {

		if (contact.getAddresses() != null && contact.getAddresses().size() > 0) {

			ArrayList<Address2> list = contact.getAddresses();

			Address2 address;

			for (int i = 0; i < list.size(); i++) {

				address = list.get(i);

				if (address != null) {

					if (address.getArea() != null) {

						String category = null;

						openTag("addressr", address.getStreet(), sb);
						
						appendCdataElement("city", address.getCity(), null, sb);
						
						appendCdataElement("country", address.getRegion(), null, sb);
						
						appendCdataElement("formattedaddress", address.getCountry(), null, sb);
						
						appendCdataElement("neighbourhood", address.getDistrict(), null, sb);
						
						appendCdataElement("countrycode", address.getProvince(), null, sb);
						
						appendCdataElement("zip", address.getPostalCode(), null, sb);
						
						appendCdataElement("region", address.getLandmark(), null, sb);
						
						appendCdataElement("street", address.getNote(), null, sb);
						
						if (address.getArea().equals("1")) {

							category = "home";
							
							appendCdataElement("category", category, null, sb);

						} else if (address.getArea().equals("3")) {

							category = "other";
							
							appendCdataElement("category", category, null, sb);

						} else if (address.getArea().equals("2")) {

							category = "work";
							
							appendCdataElement("category", category, null, sb);

						} else if (address.getArea().equals("0")) {

							// For a custom address the category is the stored label, and the same
							// text is written again below as customaddress.
							category = address.getAddressLine();
							
							appendCdataElement("category", category, null, sb);
						}

						// addressLine is set only for custom rows, so customaddress appears only
						// for them.
						appendCdataElement("customaddress", address.getAddressLine(), null, sb);

						closeTag("addressr", sb);
					}
				}
			}
		}
	}
	/**
	 * Stores a Website row as a Url: the row id in id, the address in url and a type code in type.
	 * The codes are 1 homepage, 2 blog, 3 profile, 4 home, 5 work and 6 FTP; any other type,
	 * custom included, keeps the default "7".
	 */
	private void readWebsiteRow(String key, Cursor cur) {

		Contact contact = contactsById.get(key);

		ArrayList<Url> list;

		if (contact.getWebsites() != null) {

			list = contact.getWebsites();

		} else {

			list = new ArrayList<Url>();
		}

		Url website = new Url();

		website.setId(cur.getString(0));

		int columnIndex = cur.getColumnIndex(Data.DATA2);
		int label = cur.getInt(columnIndex);

		website.setUrl(cur.getString(cur.getColumnIndex(Data.DATA1)));

		String category = "7";

		switch (label) {

		case Website.TYPE_HOMEPAGE:
			category = "1";
			break;

		case Website.TYPE_BLOG:
			category = "2";
			break;

		case Website.TYPE_PROFILE:
			category = "3";
			break;

		case Website.TYPE_HOME:
			category = "4";
			break;

		case Website.TYPE_WORK:
			category = "5";
			break;

		case Website.TYPE_FTP:
			category = "6";
			break;

		}

		website.setType(category);

		list.add(website);

		contact.setWebsites(list);

	}

	/**
	 * Writes a urlr block for each website, with the row id as its id attribute. The code picks
	 * urlcategory: for example, "2" gives blogurl and "7" gives other url. Every website gets a
	 * category, because readWebsiteRow always sets a code.
	 */
	private void appendWebsiteElements(Contact contact, StringBuilder sb) {

		if (contact.getWebsites() != null && contact.getWebsites().size() > 0) {

			ArrayList<Url> list = contact.getWebsites();

			Url website;

			for (int i = 0; i < list.size(); i++) {

				website = list.get(i);

				if (website != null) {

					openTag("urlr", website.getId(), sb);
					
					appendCdataElement("urlstring", website.getUrl(), null, sb);

					String category = null;

					if (website.getType() != null) {

						if (website.getType().equals("2")) {

							category = "blogurl";
							
							appendCdataElement("urlcategory", category, null, sb);
						}

						else if (website.getType().equals("6")) {

							category = "ftpurl";
							
							appendCdataElement("urlcategory", category, null, sb);
						}

						else if (website.getType().equals("4")) {

							category = "home url";
							
							appendCdataElement("urlcategory", category, null, sb);
						}

						else if (website.getType().equals("1")) {

							category = "home page url";
							appendCdataElement("urlcategory", category, null, sb);
						}

						else if (website.getType().equals("7")) {

							category = "other url";
							appendCdataElement("urlcategory", category, null, sb);
						}

						else if (website.getType().equals("3")) {

							category = "profileurl";

							appendCdataElement("urlcategory", category, null, sb);
						}

						else if (website.getType().equals("5")) {

							category = "work url";

							appendCdataElement("urlcategory", category, null, sb);
						}

					} else {
						category = "other url";
						
						appendCdataElement("urlcategory", category, null, sb);
					}

					closeTag("urlr", sb);
				}
			}
		}
	}
	/**
	 * Final step of a run. It passes the result to notifyResult, queues the zip for upload on
	 * SUCCESS, reports success or failure through AppUtils.sendTaskInBackground, then logs and
	 * hands over to the next upload category. "FILE ALREADY EXISTS" and "Address book is empty"
	 * send no report.
	 */
	private void handleUploadResult(String result) {

		try {
			String deduplication_support = prefs.getString("dedup", "no");

			// A return inside the try leaves the method, so the logging and
			// removeCurrentAndProcessNext below are skipped as well.
			if(AppUtils.isEnabled())
			{return;}
			notifyResult(result);

			String zipfile = getContactsDir() + File.separator + fileBaseName + ".zip";
			// Computed here too because a run that fails early can reach this method before
			// checkFileExists or uploadContactsZip has set it.
			if (remoteDir == null) {
				if (deduplication_support.equalsIgnoreCase("yes")) {
					remoteDir = "/Contacts/";
				} else {
					remoteDir = "/" + AppUtils.getDeviceIdentifier(context) + "/Contacts/";
				}
			}
			if (result != null && !result.equals("")) {
				if (result.trim().equalsIgnoreCase("SUCCESS")) {
					// The queued path matches the one buildContactsArchive wrote, since both are
					// built from getContactsDir and fileBaseName. The last argument is the value
					// writeContactsXml stored with BackupUtility.setDeviceId.
					BackupUtility.queueFileForUpload(context, zipfile, remoteDir, BackupUtility.getDeviceID());
					AppUtils.sendTaskInBackground(getApplicationContext(),"S","11");
				} else if (result.trim().equals("FILE ALREADY EXISTS")||result.trim().equalsIgnoreCase("Address book is empty")) {
				} else { 
					
					// Any other text, the CANCELLED string included, is reported as a failure.
					AppUtils.sendTaskInBackground(getApplicationContext(),"F","11");
				}
			} else {
				AppUtils.sendTaskInBackground(getApplicationContext(),"F","11");
			}

			progressReporter.cancelCategoryNotification(context, 0);

		
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppLogger.appendLog(context, TAG+" handleResult ---- >>>> "+result);
		
		// Also runs after an exception above, so the category queue keeps moving.
		new UploadCategoriesHandler(context).removeCurrentAndProcessNext();
	}


	/**
	 * Asks the server whether contacts.xml with this MD5 already exists under remoteFile, by
	 * posting headers only. It returns true only when the parsed error description contains "FILE
	 * ALREADY EXISTS". Any exception turns the response into "fail" before it is parsed.
	 */
	private boolean hitServerForFileExist(String urlstr, String remoteFile,
			String md5, String userid, String deduplication_support,
			String deviceIdByServer){

		if (context == null) {
			context = getApplicationContext();
		}

		HttpsURLConnection httpsConnection = null;
		String responseFromServer = "";
		InputStream inputStream=null;

		try {
			URL url = new URL(urlstr);
			httpsConnection =(HttpsURLConnection) url.openConnection();
			httpsConnection.setRequestMethod("POST");
			httpsConnection.setReadTimeout(60000);
			httpsConnection.setConnectTimeout(60000);
			httpsConnection.setDoInput(true);
			httpsConnection.setDoOutput(true);
			httpsConnection.setRequestProperty("Camera_upload","Yes");
			// The remote name is the directory plus "contacts.xml", the same header that uploadZip
			// sends.
			httpsConnection.setRequestProperty("File_path",remoteFile + "contacts.xml");
			httpsConnection.setRequestProperty("Photo_MD5", md5);
			httpsConnection.setRequestProperty("User",userid);
			if(deduplication_support.equalsIgnoreCase("yes")){
				httpsConnection.setRequestProperty("device_id",deviceIdByServer);}
			httpsConnection.setRequestProperty("User-Agent", "BackupClient-Android(" + AppUtils.getVersionName(context) + ")");

			// Asking for the input stream sends the request; no body is written.
			inputStream = httpsConnection.getInputStream();

			if(inputStream != null) {

				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder sb = new StringBuilder();
				String line = null;


				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}

				responseFromServer = sb.toString();

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			AppLogger.appendLog(context, TAG+": Exception in hitServerForFileExistCheck():"+ex.getMessage());
			responseFromServer = "fail";
		} finally {
			
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		ResponseParser parser = new ResponseParser(8,context);
		parser.parseXmlString(responseFromServer);
		String errDesc = parser.getErrorDesc();
	
		
		if (errDesc.trim().contains("FILE ALREADY EXISTS")) {
			return true;
		}

		return false;
	}
	/**
	 * Builds contactsById and contactIds from the Contacts table. Each Contact gets its id in both
	 * company and key (written later as idstring and contactid), the display name through
	 * setCustomDisplayName, and starred set to false, so duplicate is always written as "0". A
	 * failed query is swallowed and leaves the map empty or partial.
	 */
	private void loadContacts() {

		contactsById = new HashMap<String, Contact>();
		contactIds = new ArrayList<String>();
		
		Uri uri = Contacts.CONTENT_URI;
		String[] projection = new String[] { CommonDataKinds.Phone._ID, Contacts.DISPLAY_NAME };
		Cursor curContact=null;
		try {
			curContact = context.getContentResolver().query(uri, projection, null, null,null);
	
			if (curContact != null && curContact.getCount() > 0) {
				Contact c;
				while (curContact.moveToNext()) {
					c = new Contact();
					String id = curContact.getString(0);
					c.setCompany(curContact.getString(0));
					c.setKey(curContact.getString(0));
					c.setCustomDisplayName(curContact.getString(1));
					c.setStarred(false);
					contactsById.put(id, c);
					contactIds.add(curContact.getString(0));
				}
			}
		} catch (Exception e) {

		}
		finally {

			if(curContact!=null) {
				curContact.close();
			}
		}
	}
	/**
	 * Recomputes cancelled: the run counts as cancelled when no current row of category 0 has a
	 * status other than 3. ContactsObserver calls this whenever the upload-category table changes.
	 */
	private void refreshPendingFlag(Context context) {

		Cursor cursor = null;

		try {

			// Example: a current row of category 0 with status 2 matches, so cancelled becomes
			// false. Once its status becomes 3, or the row stops being current, nothing matches
			// and cancelled becomes true.
			String selection = UploadColumns.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ? AND " + UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS + " <> ?";
			String []selectionArgs = new String[3];
			selectionArgs[0] = String.valueOf(0);
			selectionArgs[1] = String.valueOf(1);
			selectionArgs[2] = String.valueOf(3); 
			
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.UPLOAD_CATEGORY_URI, null, selection, selectionArgs, null);

			if (cursor == null || cursor.getCount()<=0) {
				
				cancelled = true;
			}else{
				cancelled = false;
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if(cursor!=null){
				cursor.close();}
		}
	}


	/**
	 * True only when the active network is Wi-Fi; having no network counts as not Wi-Fi.
	 */
	private boolean isOnWifi(){

		Integer type = getActiveNetworkType();
		boolean isWifi = false;

		if(type != null){
			isWifi = type.equals(ConnectivityManager.TYPE_WIFI);
		}

		return isWifi;
	}

	/**
	 * Reads the account settings and asks hitServerForFileExist whether this contacts.xml hash is
	 * already stored. When the run is cancelled it returns false without sending a request.
	 */
	private boolean checkFileExists() {

		String userId = prefs.getString("username", "");
		String hostname = prefs.getString("servername", "");	
		String deduplication_support = prefs.getString("dedup", "no");
		String deviceIdByServer = prefs.getString("device_id_byserver", "");	

		if (remoteDir == null) {
			if (deduplication_support.equalsIgnoreCase("yes")) {
				remoteDir = "/Contacts/";
			} else {
				remoteDir = "/" + AppUtils.getDeviceIdentifier(context) + "/Contacts/"; 
			}
		}

		String urlstr = "https://" + hostname + "/evs/v1/uploadFile";
		// Holds the value that writeContactsXml stored, which is the MD5 of contacts.xml.
		String md5 = BackupUtility.getDeviceID();

		if(!isCancelled()){
			return hitServerForFileExist(urlstr, remoteDir,md5, userId, deduplication_support,deviceIdByServer);
		}

		return false;
	}

	/**
	 * Updates networkDown for the contacts category. With no connection the network is down, and
	 * on Wi-Fi it is up. On any other network it is up only when the UploadMethod preference
	 * contains "data"; otherwise it is down and a Wi-Fi warning is shown. When the category is not
	 * current, networkDown keeps its old value.
	 */
	private void checkNetwork() {

		if (getBackupStatus(context) == 0) {

			//check connectivity
			boolean isConnected = AppUtils.isNetworkConnected(getApplicationContext());

			if (isConnected) {

				if (!isOnWifi()) {

					if (isDataUploadEnabled()) {

						networkDown = false;

						// startService on this IntentService queues another intent, so a further
						// full run follows this one.
						getApplicationContext().startService(new Intent(getApplicationContext(), ContactBackupService.class));

					} else {

						networkDown = true;
						if (connectivityAlerter != null) 
							connectivityAlerter.showWifiNotification(getApplicationContext(), wifiOffWarning);
					}

				} else {

					networkDown = false;
				}

			} else {
				networkDown = true;
			}
		}
	}


	/**
	 * Converts uploaded bytes into a percentage of totalBytes. Example: 409600 of 819200 bytes
	 * gives 40960000 / 819200 = 50. Multiplying before dividing keeps integer precision. A
	 * totalBytes of zero throws ArithmeticException, which is swallowed.
	 */
	private void reportUploadProgress(long uploadedBytes){


		long num = uploadedBytes*100;
		int val=0;
		try{
			val = (int) (num/totalBytes);

			setProgress(val);

			progressReporter.showBackingUpProgress(context, 0, val);
		}
		catch(Exception e){}

	}

	/**
	 * Listens for connectivity changes for the whole life of the service; onDestroy unregisters
	 * the receiver.
	 */
	private void registerConnectivityReceiver(){

		intentFilter = new IntentFilter();

		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

		connectivityReceiver = new ConnectivityReceiver();

		if (intentFilter != null) {
			AppUtils.registerReceiverCompat(getApplicationContext(), connectivityReceiver, intentFilter);
		}

	}
	/**
	 * Keeps only contacts whose hasDetails is true, rebuilding the map keyed by company (the
	 * contact id). The others are removed from contactIds so that writeContactsXml never looks
	 * them up. If an exception occurs, the old map stays in place.
	 */
	private void removeUnchangedContacts() {

		HashMap<String,Contact> map = new HashMap<String,Contact>();
		Contact con;

		try{

			for(Map.Entry<String, Contact> entry : contactsById.entrySet()){

				con = entry.getValue();

				if(con.hasDetails()){

					map.put(con.getCompany(), con);
				}else{
					// remove with a String argument removes the matching element, not an index.
					contactIds.remove(con.getCompany());
				}
			}

			contactsById = map;

		}catch(Exception e){

		}
	}


	/**
	 * True when the UploadMethod preference text contains "data".
	 */
	private boolean isDataUploadEnabled(){

		SharedPreferences settings = getSharedPreferences(AppUtils.getPrefsName(ContactBackupService.this), MODE_PRIVATE);
		String pref = settings.getString("UploadMethod", "");

		if (pref.contains("data")) {

			return true;
		}

		return false;
	}


	/**
	 * Maps a result string to the session text, a notification and a saved status.
	 * "statuscontacts" is written only when AppUtils.getFieldForCode(context, 0) returns 3. The
	 * branches that end in return (cancelled, empty address book, quota, account errors and
	 * unknown text) show at most a toast, and skip markFirstTimeBackupDone and the final
	 * notification.
	 */
	private void notifyResult(String result) {

		progressReporter.cancelBackupNotification(getApplicationContext());

		String message = "";
		String savedTime = "";
		Locale loc = new Locale("en");
		// The English locale keeps month names and AM/PM markers in English in the saved status,
		// whatever the device language is.
		DateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa", loc);

		SharedPreferences settings = getSharedPreferences(AppUtils.getPrefsName(getApplicationContext()), MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		int uploadmode = AppUtils.getFieldForCode(context, 0);

		Date logDate = new Date();
		String timeStamp = sdf.format(logDate);

		if (result != null && !result.equals("")) {

			if (result.equalsIgnoreCase("Permission Disabled") || result.equals("unable to create directory")) {

				session.setUsername(getResources().getString(R.string.CONTACTS_BACKUP_FAILED));
				message = getResources().getString(R.string.CONTACTS_BACKUP_FAILED);

				if (uploadmode == 3) {

					savedTime = getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + timeStamp + ")";
					editor.putString("statuscontacts", savedTime);
					editor.apply();
				}

			} else if (result.equalsIgnoreCase("SUCCESS")) {

				session.setUsername(getResources().getString(R.string.CONTACTS_BACKEDUP));
				message = getResources().getString(R.string.CONTACTS_BACKEDUP);

				if (uploadmode == 3) {

					savedTime = getResources().getString(R.string.BACKED_UP) + " (" + timeStamp + ")";
					editor.putString("statuscontacts", savedTime);
					editor.apply();
				}

			} else if (result.equalsIgnoreCase("FILE ALREADY EXISTS")) {

				session.setUsername(getResources().getString(R.string.CONTACTS_BACKUP_UPDODATE));
				message = getResources().getString(R.string.CONTACTS_BACKUP_UPDODATE);

				if (uploadmode == 3) {

					savedTime = getResources().getString(R.string.BACKUP_UPDODATE) + " (" + timeStamp + ")";
					editor.putString("statuscontacts", savedTime);
					editor.apply();
				}

			} else if (result.equalsIgnoreCase("Upload Cancelled")) {

				session.setUsername(getResources().getString(R.string.CANCELLED_CONTACTS_BACKUP));

				if (uploadmode == 3) {

					savedTime = getResources().getString(R.string.CANCELLED_CONTACTS_BACKUP) + " (" + timeStamp + ")";
					editor.putString("statuscontacts", savedTime);
					editor.apply();
				}

				// Posted to the main-thread handler because onHandleIntent runs on a worker
				// thread.
				handler.post(new Runnable() {

					public void run() {

						Toast.makeText(context, R.string.CANCELLED_CONTACTS_BACKUP, Toast.LENGTH_SHORT).show();
					}
				});

				return;

			} else if (result.equalsIgnoreCase("Address book is empty")) {

				session.setUsername(getResources().getString(R.string.ERROR_ADDR_EMPTY));

				if (uploadmode == 3) {

					editor.putString("statuscontacts", getResources().getString(R.string.ERROR_ADDR_EMPTY));
					editor.apply();
				}

				handler.post(new Runnable() {

					public void run() {

						Toast.makeText(context, R.string.ERROR_ADDR_EMPTY, Toast.LENGTH_SHORT).show();
					}
				});

				return;

			} else if (result.equalsIgnoreCase("File could not be transferred. Used quota reached the limit.")) {

				handler.post(new Runnable() {

					public void run() {

						Toast.makeText(context, getResources().getString(R.string.MESG_QUOTA_FULL), Toast.LENGTH_SHORT).show();
					}
				});

				return;

			} else if (result.equalsIgnoreCase("FAIL")) {

				session.setUsername(getResources().getString(R.string.CONTACTS_BACKUP_FAILED));
				message = getResources().getString(R.string.CONTACTS_BACKUP_FAILED);

				if (uploadmode == 3) {

					savedTime = getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + timeStamp + ")";
					editor.putString("statuscontacts", savedTime);
					editor.apply();
				}

			} else if (result.equalsIgnoreCase("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD")) {

				// Credential and account errors clear all stored app data through
				// AppUtils.deleteAllData before telling the user.
				AppUtils.deleteAllData(getApplicationContext());

				handler.post(new Runnable() {

					public void run() {

						Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
					}
				});

				return;

			} else if (result.contains("INVALID SERVER ADDRESS")) {

				// Asks for the server address again with the stored credentials; no notification
				// is shown on this path.
				HttpUtils.getServerAddress2(prefs.getString("username", ""), prefs.getString("password", ""),
						getApplicationContext(), false);

				return;

			} else if(result.equalsIgnoreCase("AUTHENTICATION FAILED")){

				AppUtils.deleteAllData(getApplicationContext());

				handler.post(new Runnable() {

					public void run() {

						Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
					}
				});

				return;

			}else if(result.contains("ACCOUNT NOT YET CONFIGURED")) {

				AppUtils.deleteAllData(getApplicationContext());

				handler.post(new Runnable() {

					public void run() {

						Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
					}
				});

				return;

			}else if(result.equalsIgnoreCase("you are trying to access a cancelled account.")) {

				AppUtils.deleteAllData(getApplicationContext());

				handler.post(new Runnable() {

					public void run() {

						Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
					}
				});

				return;

			}
			else if(result.contains("ACCOUNT IS BLOCKED")) {

					AppUtils.deleteAllData(getApplicationContext());

					handler.post(new Runnable() {

						public void run() {

							Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
						}
					});

					return;

			}
			else if(result.contains("Your account is temporarily unavailable")) {

				handler.post(new Runnable() {

					public void run() {

						Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
					}
				});

				return;
			}
			else {

				// Any other non-empty text shows nothing and saves no status.
				return;
			}

		} else {

			// A null or empty result is treated the same as FAIL.
			session.setUsername(getResources().getString(R.string.CONTACTS_BACKUP_FAILED));
			message = getResources().getString(R.string.CONTACTS_BACKUP_FAILED);

			if (uploadmode == 3) {

				savedTime = getResources().getString(R.string.ERROR_BACKUP_FAILED) + " (" + timeStamp + ")";
				editor.putString("statuscontacts", savedTime);
				editor.apply();
			}
		}

		AppUtils.markFirstTimeBackupDone(context);

		progressReporter.showBackupNotification(context, 0, message);
	}


	/**
	 * Runs one backup in this order: network check, permission check, archive build, server
	 * existence check and upload, then handleUploadResult. Each cancel check along the way turns
	 * the result into the CANCELLED string.
	 */
	private void startContactHandling() {

		String result = "";

		checkNetwork();
		// Reset here so each run allows one bucket retry.
		bucketRetried = false;

		if(networkDown){

			AppLogger.appendLog(getApplicationContext(), TAG+" :: Network check failed ");

			// The run ends without handleUploadResult, so this path shows no result notification
			// and does not hand over the queue.
			AppUtils.markStatusCompleted(getApplicationContext(), 0);

			return;

		}

		progressReporter.cancelBackupNotification(getApplicationContext());

		AppLogger.appendLog(context, TAG+":start Contacts Handling");

		if(PermissionUtils.hasPermissions(this, permissions)){
			result= buildContacts();
		}else{//permission disabled
			AppLogger.appendLog(context, TAG+": Contacts permission denied");
			result = "Permission Disabled";
		}

		if (result.equalsIgnoreCase("SUCCESS")) {
			AppLogger.appendLog(context, TAG+": contacts.xml generated successfully");
			// A true answer skips the upload, and the run reports "FILE ALREADY EXISTS".
			boolean isFileExist = checkFileExists();

			if(!isCancelled()){
				if (isFileExist) { 
					AppLogger.appendLog(context, TAG+": contacts.xml already exist");
					result = "FILE ALREADY EXISTS";
				} else {
					// When AppUtils.isEnabled() is true, the run returns here without calling
					// handleUploadResult.
					if(AppUtils.isEnabled())
					{ return; }
					if(!isCancelled()){ 
						result = uploadContactsZip();
					}else{
						result = getResources().getString(R.string.CANCELLED);
						AppLogger.appendLog(context, TAG+": startContactHandling() 1 contact upload cancelled"); 
					}
				}
			}else{
				result = getResources().getString(R.string.CANCELLED);
				AppLogger.appendLog(context, TAG+": startContactHandling() 2 contact upload cancelled");
			}

		}

		// Every path except the network failure and the AppUtils.isEnabled return reaches
		// handleUploadResult, whether it was cancelled or failed.
		handleUploadResult(result);

	}

	/**
	 * This follows the same sequence as startContactHandling, but without the network check,
	 * notifications or result handling. The result string is returned to uploadContactsZip.
	 */
	private String retryContactHandling() {

		String result = "";

		// Uses ContextCompat.checkSelfPermission for each permission, where startContactHandling
		// uses PermissionUtils.hasPermissions.
		if(!(androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[0])== PackageManager.PERMISSION_GRANTED) || !(androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[1])== PackageManager.PERMISSION_GRANTED)){

			result = "Permission Disabled";

		}else{ 
			result = buildContacts();
		}

		AppLogger.appendLog(context, "start Contact Handling"+result);

		if (result.equalsIgnoreCase("SUCCESS")) {

			boolean isFileExist = checkFileExists();

			if(!isCancelled()){
				if (isFileExist) {

					result = "FILE ALREADY EXISTS";
				} else { 
					if(!isCancelled()){ 
						result = uploadContactsZip();
					}else{
						result = getResources().getString(R.string.CANCELLED); 
					}
				}
			}else{
				result = getResources().getString(R.string.CANCELLED);
			}

		} 

		return result;
	}
	/**
	 * Returns the CANCELLED string without touching the provider when the run is already
	 * cancelled.
	 */
	private String buildContacts() {

		String val = "";

		if(!isCancelled()){
			val = buildContactsArchive();

		}else{
			val = getResources().getString(R.string.CANCELLED);
		}
		return val;
	}
	/**
	 * Loads contacts, marks the category row as status 1, opens the zip, and reads every Data row,
	 * which also writes photo PNGs into the zip. It then drops contacts without details, writes
	 * contacts.xml, adds it to the zip and closes the zip. It returns "SUCCESS", the
	 * ERROR_ADDR_EMPTY or CANCELLED string, "unable to create directory", or the result of
	 * writeContactsXml. The cancel paths close zipStream.
	 */
	private String buildContactsArchive() {  

		loadContacts();
		String uploadResult = "";

		if(!isCancelled()){ 
			// Reset on each build so only this run's contacts.xml is added to the zip.
			uploadedFiles =new ArrayList<String>();

			markUploadStatusOne(0); 

			if (contactsById == null || contactsById.size() <= 0) {

				uploadResult = getResources().getString(R.string.ERROR_ADDR_EMPTY);
				return uploadResult;
			}


			Uri uri = android.provider.ContactsContract.Data.CONTENT_URI;

			// The column order matters: processCursor reads MIMETYPE at index 2 and CONTACT_ID at
			// index 19, readPhotoRow reads RAW_CONTACT_ID at index 1, and every reader takes index
			// 0 as the row id.
			String[] projection = new String[] { CommonDataKinds.Phone._ID, CommonDataKinds.Phone.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2,
					Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9,
					Data.DATA10, Data.DATA11, Data.DATA12, Data.DATA13, Data.DATA14, Data.DATA15, CommonDataKinds.Photo.PHOTO_ID, CommonDataKinds.Photo.CONTACT_ID };

			Cursor curContact = null;

			try {

				// Sorting by display name, ignoring case, fixes the order in which processCursor
				// records contact ids, and so the order of contacts in contacts.xml.
				curContact = context.getContentResolver().query(uri, projection, null, null, Data.DISPLAY_NAME + " COLLATE NOCASE ASC");

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (curContact == null || curContact.getCount() <= 0) {

				uploadResult = getResources().getString(R.string.ERROR_ADDR_EMPTY); 
				return uploadResult;
			}

			try {

				// If opening the file throws, the exception is only printed and zipStream stays
				// null.
				if (zipStream == null) {

					File contactsDir = getContactsDir();

					if (contactsDir == null) {

						uploadResult = "unable to create directory";
						return uploadResult;
					}
					String destFile = contactsDir + File.separator + fileBaseName + ".zip";
					FileOutputStream dest = new FileOutputStream(destFile);
					zipStream = new ZipOutputStream(new BufferedOutputStream(dest));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(!isCancelled()){
				// processCursor must run while the zip is open, because photo rows are written
				// straight into it.
				processCursor(curContact);

				removeUnchangedContacts();

				//close cursor
				try{
					if (curContact != null) {
						curContact.close();} 
				}catch(Exception e){
					e.printStackTrace();
				}


				if(!isCancelled()){
					uploadResult = writeContactsXml();

					if(!isCancelled()){
					// contacts.xml is added after the photo entries, so it is the last entry in
					// the zip.
					addFilesToZip(uploadedFiles);

					//close stream
					if(zipStream != null){
						try {
							zipStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						zipStream = null;
					}

					// Trims the text and fixes its case, so the later exact comparisons see
					// "SUCCESS".
					if (uploadResult.trim().equalsIgnoreCase("SUCCESS")) {

						uploadResult = "SUCCESS";
					}

					}else
					{
						closeZipStream();
						uploadResult = getResources().getString(R.string.CANCELLED);
					}

				}else{
					closeZipStream();
					return uploadResult = getResources().getString(R.string.CANCELLED);
				}
			}else
			{
				if (curContact != null) {
					curContact.close();
				}
				closeZipStream();
				return uploadResult = getResources().getString(R.string.CANCELLED);
			}
		}else
		{
			return uploadResult = getResources().getString(R.string.CANCELLED);
		}


		return uploadResult;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returns a WeakBinder that wraps this service.
		return new WeakBinder<ContactBackupService>(this);
	}

	/**
	 * Sets up shared state before any intent is handled: the connectivity receiver, preferences,
	 * notifiers, the zip base name, the main-thread handler, and the observer thread with its
	 * content observer on the upload-category table (descendant URIs included).
	 */
	public void onCreate() {
		super.onCreate();

		registerConnectivityReceiver();

		prefs = AppPrefs.getPreferences();

		progressReporter =  BackupNotifier.getInstance();

		context = getApplicationContext();

		fileBaseName = AppUtils.getPhoneState(context);
		session = AccountSession.getInstance();
		handler = new Handler();

		connectivityAlerter =  BackupNotifier.getInstance();

		wifiOffWarning = getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);

		disconnectionWarning = getApplicationContext().getResources().getString(R.string.internet_connection_not_available);

		observerThread = new HandlerThread(TAG);

		observerThread.start();



		// The observer's handler is bound to the looper of observerThread, so onChange runs there
		// rather than on the worker thread.
		contactsObserver = new ContactsObserver(new Handler(observerThread.getLooper()));

		getContentResolver().registerContentObserver(MyIDriveOnlineProvider.UPLOAD_CATEGORY_URI, true, contactsObserver);
		// With redelivery on, an intent whose processing is killed is delivered again once the
		// service restarts.
		setIntentRedelivery(true);

	}

	/**
	 * Deletes the contacts directory along with contacts.xml, the zip and the rest of its
	 * contents. It then removes the receiver and the observer and stops the observer thread.
	 */
	public void onDestroy() {

		super.onDestroy();

		try {

			deleteContactsFile();

			unregisterConnectivityReceiver();

			if(contactsObserver!=null){
				getContentResolver().unregisterContentObserver(contactsObserver);
			}

			observerThread.quit();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Runs a backup only when category 0 is the current upload row and the internet is reachable;
	 * when it is not reachable, category 0 is marked completed instead. With no current row (-1)
	 * the queue moves on. Other categories are left alone.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (getBackupStatus(context) == 0) {

			if(AppUtils.isInternetReachable(getApplicationContext())){

				// Shows a 0% progress notification before any work starts.
				progressReporter.showBackingUpProgress(context, 0, 0);

				startContactHandling();

			}else{

				AppUtils.markStatusCompleted(getApplicationContext(), 0);
			}
		} else if (getBackupStatus(context) == -1) {
			AppLogger.appendLog(context, TAG+":onHandleIntent(): not contacts");
			new UploadCategoriesHandler(context).removeCurrentAndProcessNext();			
		}
	}

	/**
	 * Returns the category value of the row flagged as the current upload, or -1 when there is no
	 * such row or the query fails.
	 */
	int getBackupStatus(Context context) {

		Cursor cursor = null;
		int status = -1;
		try {

			String selection = UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
			String []selectionArgs = new String[1];
			selectionArgs[0] = String.valueOf(1); 
			
			cursor = context.getContentResolver().query(MyIDriveOnlineProvider.UPLOAD_CATEGORY_URI, null, selection, selectionArgs, null);

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					status = cursor.getInt(cursor.getColumnIndex(UploadColumns.UPLOAD_CATEGORY_COL_NAME));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return status;
	}

	/**
	 * Returns DISPLAY_NAME from the first Data row whose contact_id matches, or null. LIKE with a
	 * plain numeric id and no wildcards matches only that id.
	 */
	public String lookupDisplayName(Context context,String contactId) {

		String name = null;
		
		Cursor cursor = null;
		Uri uri = android.provider.ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] {Contacts.DISPLAY_NAME};
		String where = "contact_id LIKE ? ";
		String[] arguments =new String[]{ contactId};

		cursor = context.getContentResolver().query(uri,projection, where, arguments, null);

		if (cursor != null){ 
			try{    
				
				if(cursor.getCount() > 0 && cursor.moveToNext()) {
					name = cursor.getString(0);

				}      
			}finally { 
				cursor.close();
			}
		}
		return name;
	}

	/**
	 * Deletes every entry in the contacts directory, then the directory itself, ignoring failures.
	 */
	private void deleteContactsFile() {

		try {

			File file =  getContactsDir();

			if (file != null) {

				File[] children = file.listFiles();
				if (children != null) {
					for (File child : children) {
						child.delete();
					}
				}
				file.delete();
			}

		} catch (Exception e) {

		}
	}
	private void unregisterConnectivityReceiver(){

		AppUtils.unregisterReceiverSafely(getApplicationContext(), connectivityReceiver);

	}

	/**
	 * Both onChange overloads refresh the cancelled flag, and both run on observerThread.
	 */
	private class ContactsObserver extends ContentObserver{

		public ContactsObserver(Handler handler) {
			super(handler);

		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			refreshPendingFlag(context);
		}
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);

			refreshPendingFlag(context);
		}
	}

	/**
	 * On each connectivity change while category 0 is current, it starts the service again when
	 * the network is usable (Wi-Fi, or another network with data upload allowed). Otherwise it
	 * sets networkDown and shows a warning. Each start queues another run of onHandleIntent.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver{

		public void onReceive(Context context, Intent intent) {

			try{

				if (getBackupStatus(ContactBackupService.this.context) == 0) {

					//check connectivity
					boolean isConnected = AppUtils.isNetworkConnected(getApplicationContext());

					if(isConnected){ 
						if(!isOnWifi()){ 
							if(isDataUploadEnabled()){ 

								networkDown = false;
								getApplicationContext().startService(new Intent(getApplicationContext(), ContactBackupService.class));

							}else{

								networkDown = true;
								if (connectivityAlerter != null) {
									connectivityAlerter.showWifiNotification(getApplicationContext(),wifiOffWarning);
								}
								return;
							}

						}else{

							boolean isDisrupted=false;
							if(networkDown){
								isDisrupted= true;
							}
							networkDown = false;
							// On Wi-Fi the service is started without checking the data-upload
							// preference.
							getApplicationContext().startService(new Intent(getApplicationContext(), ContactBackupService.class));

						}

					}else{

						// Unlike checkNetwork, losing the connection here also shows a no-network
						// notification.
						networkDown = true;

						if (connectivityAlerter != null) {

							connectivityAlerter.showNetworkNotification(getApplicationContext(),disconnectionWarning);
						}

					}

				}

			}catch(Exception e){
			}
		}

	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		if (progressListener != null) {
			progressListener.onProgress(progress);
		}
	} 

	private void closeTag(String tag, StringBuilder sb) {

		sb.append("</" + tag + ">" + "\n");
	}

	/**
	 * Writes an opening tag, with an id attribute when an id is given; the id text is inserted
	 * unchanged.
	 */
	private void openTag(String tag, String id, StringBuilder sb) {

		if (id != null) {

			sb.append("<" + tag + " id=\"" + id + "\">" + "\n");

		} else {

			sb.append("<" + tag + ">" + "\n");
		}
	}

	/**
	 * Writes <tag>...</tag> with the value in a CDATA section. A null or blank value writes
	 * nothing, so optional fields simply vanish from the XML.
	 */
	private void appendCdataElement(String tag, String value, String id, StringBuilder sb) {

		if (value == null || value.trim().length() <= 0)
			return;

		if (id != null) {

			sb.append("<" + tag + " id=\"" + id + "\">");

		} else {

			sb.append("<" + tag + ">");
		}

		// A "]]>" inside the value would end the section early, so it is split across two
		// sections: "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>, which parsers read back as
		// "a]]>b".
		sb.append("<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>");

		sb.append("</" + tag + ">" + "\n");
	}

	/**
	 * Reconciles the structured name with the display name before writing. It builds "prefix first
	 * middle last, suffix" from the non-blank parts, and if that equals the display name nothing
	 * changes. If the display name is an email that AppUtils.isValidEmail accepts, the built name
	 * is blank, or the two differ only in case, the display name becomes the first name and the
	 * other parts are cleared. Otherwise each part is cut from the display name in turn, and any
	 * part not found is cleared.
	 */
	private void normalizeNameFields(Contact contact) {  

		String displayName = contact.getDisplayName();

		if(displayName == null){ return; } 

		// These are the slots filled by readNameRow: department holds the prefix and sortName
		// holds the suffix.
		String prefix = contact.getDepartment();
		String first = contact.getFirstName(); 
		String middle = contact.getMiddleName();
		String last = contact.getLastName();
		String suffix = contact.getSortName();

		String custom_display_name = "";

		if(prefix != null && !prefix.trim().equals("")){    

			custom_display_name = prefix;
		}

		if( first != null && !first.trim().equals("")){  

			custom_display_name = custom_display_name + " " + first;
		}

		if( middle != null && !middle.trim().equals("")){  

			custom_display_name = custom_display_name + " " + middle;
		}

		if( last != null && !last.trim().equals("")){  

			custom_display_name = custom_display_name + " " + last;
		}

		if(suffix != null && !suffix.trim().equals("")){   

			// Example: prefix "Dr", first "Jane", last "Doe" and suffix "Jr" build "Dr Jane Doe,
			// Jr" once the trim below has run.
			custom_display_name = custom_display_name + "," + " " + suffix;
		}   

		if(custom_display_name != null && !custom_display_name.trim().equals("")){  

			custom_display_name = custom_display_name.trim();
		} 

		if(!displayName.equals(custom_display_name)){      

			if(AppUtils.isValidEmail(displayName) || custom_display_name.trim().equals("") || displayName.equalsIgnoreCase(custom_display_name)){  

				contact.setDepartment(null);
				contact.setFirstName(displayName); 
				contact.setMiddleName(null);
				contact.setLastName(null);
				contact.setSortName(null);

			}else{        

				// Example: display name "Jane Doe" with prefix "Dr", first "Jane" and last "Doe".
				// "Jane Doe" lacks "Dr", so the prefix is cleared. Cutting "Jane" leaves "Doe",
				// and cutting "Doe" leaves "". First and last are kept.
				if(prefix != null && !prefix.trim().equals("")){  

					if(displayName.contains(prefix)){

						// The cut always removes prefix.length() characters from the front of
						// displayName.
						displayName = displayName.substring(prefix.length()).trim();
					}else{
						contact.setDepartment(null);
					}
				}

				if(suffix != null && !suffix.trim().equals("")){ 

					if(displayName.contains(suffix)){

						// Keeps the text before the suffix and then cuts at the first comma: "Jane
						// Doe, Jr" becomes "Jane Doe," and then "Jane Doe".
						displayName = displayName.substring(0, displayName.indexOf(suffix)).trim();

						if (displayName.endsWith(",")) {

							displayName = displayName.substring(0, displayName.indexOf(",")).trim();
						}
					}else{
						contact.setSortName(null);
					}
				}

				if(first != null && !first.trim().equals("")){  

					if(displayName.contains(first)){

						displayName = displayName.substring(first.length()).trim();
					}else{
						contact.setFirstName(null);
					}
				}

				if(middle != null && !middle.trim().equals("")){  

					// The middle name is also dropped when the remaining text equals the last
					// name; for example, remaining "Doe" with middle "D" and last "Doe".
					if(displayName.contains(middle) && !displayName.equalsIgnoreCase(last)){

						displayName = displayName.substring(middle.length()).trim();
					}else{
						contact.setMiddleName(null);
					}
				}

				if(last != null && !last.trim().equals("")){  

					if(displayName.contains(last)){

						displayName = displayName.substring(last.length()).trim();
					}else{
						contact.setLastName(null);
					}
				}
			}
		}  
	}

	private boolean isCancelled() {

		return cancelled;
	}

	/**
	 * Closes zipStream and sets it to null, so the next buildContactsArchive opens a new file;
	 * close errors are only printed.
	 */
	private void closeZipStream() {

		if (zipStream != null) {
			try {
				zipStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			zipStream = null;
		}
	}

	private void closeXmlWriter(BufferedWriter w) {

		try {
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds each readable file as a zip entry named after the text following the last "/"; for
	 * example, ".../contacts/contacts.xml" becomes "contacts.xml". Missing or unreadable files are
	 * skipped, and errors on one file are printed while the loop goes on. A cancel returns at once
	 * and leaves closing the stream to the caller.
	 */
	private void addFilesToZip(ArrayList<String> filelist) {

		if (filelist == null || filelist.size() <= 0) {

			return;
		}

		File file;
		int count = 0;

		int byteCount;
		int fileCount = filelist.size();

		BufferedInputStream bfin = null;
		FileInputStream fin = null;

		byte[] buffer = new byte[2048];

		for (int i = 0; i < fileCount; i++) {

			if (isCancelled())
				return;

			try {

				file = new File(filelist.get(i));

				if (!(file.exists() && file.canRead())) {

					continue;
				}

				fin = new FileInputStream(filelist.get(i));
				bfin = new BufferedInputStream(fin, 2048);

				String fname = filelist.get(i).substring(filelist.get(i).lastIndexOf("/") + 1);

				ZipEntry zipEntry = new ZipEntry(fname);
				zipStream.putNextEntry(zipEntry);

				// count stays 0, so each read fills the buffer from its start and each write sends
				// exactly the bytes that were read.
				while ((byteCount = bfin.read(buffer, count, 2048)) != -1) {

					zipStream.write(buffer, count, byteCount);
				}

				zipStream.closeEntry();

				fin.close();
				bfin.close();

			} catch (Exception e) {

				e.printStackTrace();
			} finally {

				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					fin = null;
				}
			}
		}
	}

	/**
	 * Returns the "contacts" folder under the app's internal files directory, creating it when
	 * needed, or null when it cannot be created.
	 */
	private File getContactsDir() {

		File parDir = getFilesDir();
		File dir = new File(parDir, "contacts");

		if (dir.exists())
			return dir;

		if (dir.mkdir())
			return dir;

		return null;
	}


	/**
	 * Decodes the photo blob and re-encodes it as a PNG entry named file, written directly into
	 * zipStream. The name is added to imageNames only when that succeeds. The method returns file
	 * for null blobs and for failures alike, so the return value alone does not show success.
	 */
	private String savePhoto(byte[] pimage, String file) {

		Bitmap b = null;
		boolean cond = false;

		if (pimage != null) {

			try {

				b = BitmapFactory.decodeByteArray(pimage, 0, pimage.length);

				ZipEntry entry = new ZipEntry(file);
				zipStream.putNextEntry(entry);

				// PNG is lossless, so the quality value 100 has no effect on the output.
				b.compress(Bitmap.CompressFormat.PNG, 100, zipStream);
				zipStream.closeEntry();

				imageNames.add(file);
				cond = true;

			} catch (Exception e) {

				try{
					e.printStackTrace();
					cond = true;
				}catch(Exception e1){
					e1.printStackTrace();
				}
			}
		} else {
			cond = true;
		}

		if (cond == true) {
			return file;
		}

		return "";
	}
	/**
	 * Writes contacts.xml in contactIds order, one contactr block per contact. On the last contact
	 * it closes the root element, adds the file to uploadedFiles and stores the file's MD5 through
	 * BackupUtility.setDeviceId. It returns "SUCCESS", "FAIL" (the writer could not be opened, the
	 * hash was null, or an IOException occurred), "unable to create directory", or "" when there
	 * is nothing to write or the run was cancelled.
	 */
	private String writeContactsXml() {

		File rootDir = getContactsDir();
		String filepath = "";

		if (rootDir == null) {
			return "unable to create directory";
		}

		filepath = rootDir + File.separator + "contacts.xml";

		BufferedWriter buf;

		try {

			buf = new BufferedWriter(new FileWriter(filepath));

		} catch (IOException e) {
			return "FAIL";
		}

		String end_result = "";

		if (contactsById == null || contactsById.size() <= 0) {

			closeXmlWriter(buf);
			return end_result;
		}

		if (contactIds == null || contactIds.size() <= 0) {

			closeXmlWriter(buf);
			return end_result;
		}

		java.util.Iterator<String> iter = contactsById.keySet().iterator();
		int counter = 1;
		StringBuilder varSb = new StringBuilder();

		String tempId = "";
		Contact contact = null;
		int contactLength = contactIds.size();

		for (int i = 0; i < contactLength; i++) {

			try {

				if (isCancelled()) {

					closeXmlWriter(buf);
					return end_result;
				}

				tempId = contactIds.get(i);

				// The XML header and the root element are written with the first contact, so an
				// empty list never writes them.
				if (counter == 1) { 

					buf.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n");

					buf.write("<contacts>" + "\n");
				}

				contact = contactsById.get(tempId); 
				// Runs before any element is written, because it may clear or move name parts.
				normalizeNameFields(contact); 

				varSb.append("<contactr>" + "\n");

				appendCdataElement("idstring", contact.getCompany(), null, varSb);
				
				appendCdataElement("contactid", contact.getKey(), null, varSb);
				
				appendCdataElement("duplicate", contact.isStarred() ? "1" : "0", null, varSb);
				
				appendNameElements(contact, varSb);
				
				appendPhoneElements(contact, varSb);
				
				appendEmailElements(contact, varSb);
				
				appendImElements(contact, varSb);
				
				appendNicknameElements(contact, varSb);
				
				appendNoteElements(contact, varSb);
				
				appendOrganizationElements(contact, varSb);
				
				appendAddressElements(contact, varSb);
				
				appendWebsiteElements(contact, varSb);
				
				appendPhotoElements(contact, varSb);

				varSb.append("</contactr>" + "\n");

				// Each contact's block is built in varSb, written in one call, and the builder is
				// then emptied for the next contact.
				buf.write(varSb.toString());
				varSb.delete(0, varSb.length());

				// counter reaches contactLength only on the last contact. That iteration closes
				// the root element and the file, adds the file to the zip list and hashes it. If
				// the loop ends early on cancellation, the file is only closed and "" is returned.
				if (counter != contactLength) 
					counter++;
				else {

					buf.write("</contacts>" + "\n");
					buf.flush();
					buf.close();

					uploadedFiles.add(filepath);
					String contactsHash = AppUtils.computeMd5(filepath);

					if (contactsHash != null) {

						BackupUtility.setDeviceId(contactsHash);
						end_result = "SUCCESS";

					} else {

						end_result = "FAIL";
					}
					break;
				}

			}

			catch (IOException e) {

				// An IOException on one contact sets FAIL, but the loop continues, and reaching
				// the last contact sets the result again.
				end_result = "FAIL";
			}
			
		}

		return end_result;
	}

	/**
	 * Walks every Data row once, records contact ids in cursor order, and sends each row to the
	 * reader for its MIME type. Rows for contacts not in contactsById make their reader throw on
	 * the null contact; that exception is swallowed, so such rows are dropped. Each reader call is
	 * guarded separately, so one bad row does not stop the walk.
	 */
	private void processCursor(Cursor curContact) {

		contactIds = new ArrayList<String>();

		if (curContact != null && curContact.getCount() > 0) {

			curContact.moveToFirst();

			String contactId = "";
			String mimetype = "";
			int count = curContact.getCount();
			// Column positions from the projection in buildContactsArchive: index 19 is CONTACT_ID
			// and index 2 is MIMETYPE.
			int count1 = 19;
			int count2 =2;

			for (int i = 0; i < count; i++) {

				if (isCancelled())
					return;

				try {
					curContact.moveToPosition(i);
				} catch (Exception e) {
					continue;
				}

				try {

					contactId = curContact.getString(count1);

					// Each id is added once, and only for loaded contacts; this gives the order
					// that contacts.xml uses.
					if (contactsById.containsKey(contactId)) {

						if (!contactIds.contains(contactId)) {

							contactIds.add(contactId);
						}
					}

					mimetype = curContact.getString(count2);

				} catch (Exception ex) {
				}

				/**
				 * Read Name details
				 **/

				if (mimetype.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {

					try {
						readNameRow(contactId, curContact); 
					} catch (Exception e) {
					}

					/**
					 * Read Phone Number Details
					 **/
				} else if (mimetype.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {

					try {
						readPhoneRow(contactId, curContact); 
					} catch (Exception e) {
					} 

					/** Read Email Details **/
				} else if (mimetype.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {

					try {
						readEmailRow(contactId, curContact); 
					} catch (Exception e) {
					} 

					/**
					 * Read IM details
					 **/
				} else if (mimetype.equals(CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {

					try {

						readImRow(contactId, curContact); 

					} catch (Exception e) {

					} 

					/** Read Nick name Details **/
				} else if (mimetype.equals(CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {

					try {

						readNicknameRow(contactId, curContact); 

					} catch (Exception e) {

					} 

					/** Read Note details **/
				} else if (mimetype.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {

					try {

						readNoteRow(contactId, curContact);

					} catch (Exception e) {

					} 
					/**
					 * Read the organization details and Job title
					 **/
				} else if (mimetype.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {

					try {

						readOrganizationRow(contactId, curContact);

					} catch (Exception e) {

					} 
					/** Read the address details **/
				} else if (mimetype.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {

					try {

						readAddressRow(contactId, curContact);

					} catch (Exception e) {

					} 
					/** Read the website details **/
				} else if (mimetype.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {

					try {

						readWebsiteRow(contactId, curContact);

					} catch (Exception e) {

					}

					/** Read the photos details **/
				} else if (mimetype.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {

					try {
						readPhotoRow(contactId, curContact);
					} catch (Exception e) {
					}
				}

				if (curContact.isLast()) { 
					return;
				}
			}

		}
	}

	/**
	 * Stores an Email row as an EmailAddress: the row id in type, the address, a code in label
	 * ("0" custom, "1" home, "2" work, "3" other, "4" mobile), and a custom label in extra. A row
	 * with a null address keeps a null label and is not written.
	 */
	private void readEmailRow(String key, Cursor cur) {

		Contact contact = contactsById.get(key);

		ArrayList<EmailAddress> list;

		if (contact.getEmails() != null) {

			list = contact.getEmails();

		} else {

			list = new ArrayList<EmailAddress>();
		}

		EmailAddress email = new EmailAddress();

		email.setType(cur.getString(0));

		int columnIndex = cur.getColumnIndex(Data.DATA2);
		int label = cur.getInt(columnIndex);
		int columnIndex1 = cur.getColumnIndex(Data.DATA1);
		String val =cur.getString(columnIndex1); 

		if (val != null) {

		String emailId =cur.getString(columnIndex1);

		if (label == Email.TYPE_CUSTOM) {

			String custom_label = cur.getString(cur.getColumnIndex(Data.DATA3));

			if (custom_label == null) {

				email.setExtra("Custom");

			} else {

				email.setExtra(custom_label);
			}

		}

		email.setAddress(emailId);

		String category = null;

		switch (label) {

		case Email.TYPE_CUSTOM:
			category = "0";
			break;

		case Email.TYPE_HOME:
			category = "1";
			break;

		case Email.TYPE_MOBILE:
			category = "4";
			break;

		case Email.TYPE_OTHER:
			category = "3";
			break;

		case Email.TYPE_WORK:
			category = "2";
			break;

		}

		if (category != null) {
			email.setLabel(category);
		}
		}

		list.add(email);

		contact.setEmails(list);

	}

	/**
	 * Append Email
	 * 

	 * @param sb
	 */
	private void appendEmailElements(Contact contact, StringBuilder sb) {

		if (contact.getEmails() != null && contact.getEmails().size() > 0) {

			ArrayList<EmailAddress> list = contact.getEmails();

			EmailAddress email;

			for (int i = 0; i < list.size(); i++) {

				email = list.get(i);

				if (email != null) {

					// Only emails with a label code are written. The code picks emailcategory, and
					// "0" uses the stored custom label.
					if (email.getLabel() != null) {

						String category = null;

						openTag("emailr", email.getType(), sb);
						
						appendCdataElement("emailid", email.getAddress(), null, sb);
						
						if (email.getLabel().equals("1")) {

							category = "home";
							
							appendCdataElement("emailcategory", category, null, sb);

						} else if (email.getLabel().equals("4")) {

							category = "mobile";
							
							appendCdataElement("emailcategory", category, null, sb);

						} else if (email.getLabel().equals("3")) {

							category = "other";
							
							appendCdataElement("emailcategory", category, null, sb);

						} else if (email.getLabel().equals("2")) {

							category = "work";
							
							appendCdataElement("emailcategory", category, null, sb);

						} else if (email.getLabel().equals("0")) {

							category = email.getExtra();
							
							appendCdataElement("emailcategory", category, null, sb);
						}

						closeTag("emailr", sb);
					}
				}
			}
		}
	}

	/**
	 * Stores an Im row as a Phone: the row id in type, the handle (DATA1) in formattedNumber, the
	 * protocol name in label, and a type code in extension ("1" home, "2" work, "3" other). Rows
	 * of custom type get no extension and are not written.
	 */
	private void readImRow(String key, Cursor cur) {

		Contact contact = contactsById.get(key);

		ArrayList<Phone> list;

		if (contact.getPhones() != null) {

			list = contact.getPhones();

		} else {

			list = new ArrayList<Phone>();
		}

		Phone im = new Phone();

		im.setType(cur.getString(0));

		im.setFormattedNumber(cur.getString(cur.getColumnIndex(Data.DATA1)));

		int columnIndex = cur.getColumnIndex(Data.DATA2);
		int label = cur.getInt(columnIndex);

		// DATA5 holds the protocol and DATA6 the name of a custom protocol.
		int protocol = cur.getInt(cur.getColumnIndex(Data.DATA5));

		String val = "";

		// The custom protocol name from DATA6 is read here and stored
		// by the PROTOCOL_CUSTOM case below. An unknown protocol leaves the label null, and
		// instantmessageservice is omitted.
		if (protocol == Im.PROTOCOL_CUSTOM) {

			val = cur.getString(cur.getColumnIndex(Data.DATA6));
		}

		switch (protocol) {

		case Im.PROTOCOL_AIM:
			val = "AIM";
			im.setLabel(val);
			break;

		case Im.PROTOCOL_MSN:
			val = "MSN";
			im.setLabel(val);
			break;

		case Im.PROTOCOL_YAHOO:
			val = "YAHOO";
			im.setLabel(val);
			break;

		case Im.PROTOCOL_SKYPE:
			val = "SKYPE";
			im.setLabel(val);
			break;

		case Im.PROTOCOL_QQ:
			val = "QQ";
			im.setLabel(val);
			break;

		case Im.PROTOCOL_GOOGLE_TALK:
			val = "GOOGLE TALK";
			im.setLabel(val);
			break;

		case Im.PROTOCOL_ICQ:
			val = "ICQ";
			im.setLabel(val);
			break;

		case Im.PROTOCOL_JABBER:
			val = "JABBER";
			im.setLabel(val);
			break;

		case Im.PROTOCOL_NETMEETING:
			val = "NETMEETING";
			im.setLabel(val);
			break;

		case Im.PROTOCOL_CUSTOM:
			im.setLabel(val);
			break;

		}

		switch (label) {

		case Im.TYPE_HOME:
			val = "1";
			im.setExtension(val);
			break;

		case Im.TYPE_OTHER:
			val = "3";
			im.setExtension(val);
			break;

		case Im.TYPE_WORK:
			val = "2";
			im.setExtension(val);
			break;

		}

		list.add(im);

		contact.setPhones(list);

	}

	/**
	 * Append Instant Messages
	 * 

	 * @param sb
	 */
	private void appendImElements(Contact contact, StringBuilder sb) {

		if (contact.getPhones() != null && contact.getPhones().size() > 0) {

			ArrayList<Phone> list = contact.getPhones();

			Phone im;

			for (int i = 0; i < list.size(); i++) {

				im = list.get(i);

				if (im != null) {

					// Only IM rows with a home, work or other code are written.
					if (im.getExtension() != null) {

						String category = null;

						openTag("instantmessager", im.getType(), sb);
						
						appendCdataElement("instantmessageuser", im.getFormattedNumber(), null, sb);
						
						if (im.getExtension().equals("1")) {

							category = "Home";
							
							appendCdataElement("instantmessagecategory", category, null, sb);

						} 
						else if (im.getExtension().equals("3")) {

							category = "Other";
							
							appendCdataElement("instantmessagecategory", category, null, sb);

						} else if (im.getExtension().equals("2")) {

							category = "Work";
							
							appendCdataElement("instantmessagecategory", category, null, sb);

						}

						// A null label, from an unknown protocol or a custom protocol without a
						// name, leaves out the service element.
						appendCdataElement("instantmessageservice", im.getLabel(), null, sb);

						closeTag("instantmessager", sb);
					}
				}
			}
		}
	}

	/**
	 * Stores a Photo row as a Memo: the row id in title, the raw contact id in category, and in
	 * body the zip entry "<raw contact id>.png" returned by savePhoto, or "" when there is no
	 * blob. The PNG is written into zipStream straight away.
	 */
	private void readPhotoRow(String key, Cursor cur) {

		Contact contact = contactsById.get(key);

		ArrayList<Memo> list;

		if (contact.getMemos() != null) {

			list = contact.getMemos();

		} else {

			list = new ArrayList<Memo>();
		}

		String url = "";
		Memo photo = new Memo();

		url = cur.getString(0);
		String id = cur.getString(1);

		photo.setTitle(url);
		photo.setCategory(id);

		// Long.parseLong throws on a null or non-numeric id. processCursor swallows that
		// exception, so the row is dropped before any photo is saved.
		android.net.Uri uri = contactUri(Long.parseLong(id));

		byte[] b;

		b = cur.getBlob(cur.getColumnIndex(Data.DATA15));

		String path = "";

		if (b != null) {

			// DATA15 holds the photo bytes of a Photo row.
			path = savePhoto(b, id + ".png");

		}

		photo.setBody(path);

		list.add(photo);

		contact.setMemos(list);

	}
	
	/**
	 * Gathers the account settings, the paths and the contacts.xml MD5, then calls uploadZip. With
	 * deduplication on, it can retry once after creating a bucket. It returns the server's result
	 * text, "unable to create directory", or the CANCELLED string.
	 */
	private String uploadContactsZip() {  

		AppLogger.appendLog(context, TAG+":startContactUpload");
		File contactsDir = getContactsDir();

		if (contactsDir == null) {

			return "unable to create directory";
		}

		// fname is the zip's file name alone, "<fileBaseName>.zip". It is URL-encoded below as the
		// multipart filename, so a space becomes "+".
		String zipPath =String.valueOf(contactsDir)+ File.separator + fileBaseName + ".zip";
		String fname = zipPath.substring(zipPath.lastIndexOf(File.separator) + 1);
		String userId = prefs.getString("username", "");
		String hostname = prefs.getString("servername", "");
		String password = prefs.getString("password", "");	
		String encryptedPassword = prefs.getString("encpassword", "");
		String deduplication_support = prefs.getString("dedup", "no");
		String deviceIdByServer = prefs.getString("device_id_byserver", "");

		if (remoteDir == null) {
			if (deduplication_support.equalsIgnoreCase("yes")) {
				remoteDir = "/Contacts/";
			} else {
				remoteDir = "/" + AppUtils.getDeviceIdentifier(context) + "/Contacts/"; 
			}
		}
		// When an encrypted password is stored, AppUtils.encryptPassword transforms it and the
		// result is sent as the pvtkey field.
		if(encryptedPassword != null && !encryptedPassword.equalsIgnoreCase("")){

			String privateKey =AppUtils.encryptPassword(context,encryptedPassword);
			encryptedPassword = privateKey;
		}

		String urlstr ="https://" + hostname + "/evs/v1/uploadFile"; 
		String fnameURLEncoded ="";
		try {
			fnameURLEncoded = URLEncoder.encode(fname, "UTF-8"); 
		}  catch (UnsupportedEncodingException ex) {
			AppLogger.appendLog(context, TAG+":startContactUploadUnsupportedEncodingException ::"+AppUtils.stackTraceToString(ex));
			ex.printStackTrace();
		}

		String md5 = BackupUtility.getDeviceID();
		String uploadResult = "";

		if(!isCancelled()){
			uploadResult = uploadZip(urlstr, remoteDir,fnameURLEncoded,userId, password,encryptedPassword,
					md5, zipPath,deduplication_support,deviceIdByServer);

			try {
				// With deduplication on, the first "INVALID DEVICE ID" reply triggers a bucket
				// creation. If that succeeds and the backup is not cancelled, the build, existence
				// check and upload run again through retryContactHandling, whose result replaces
				// this one.
				if(deduplication_support.equalsIgnoreCase("yes") && uploadResult.equalsIgnoreCase("INVALID DEVICE ID") && !bucketRetried){ 
					// bucketRetried stays true for the rest of the run, so the nested
					// uploadContactsZip call reached through retryContactHandling cannot retry
					// again.
					bucketRetried = true;
					AppLogger.appendLog(context, TAG+"INVALID DEVICE ID" );
					BucketDedupCreator bucketObj = new BucketDedupCreator();
					String bucketResult = bucketObj.createBucketDedup2(context, false);
					if(bucketResult.equalsIgnoreCase("SUCCESS") && !isCancelled()){ 
						uploadResult = retryContactHandling(); 
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			AppLogger.appendLog(context, TAG+":startContactUploaduploadToServer_zip result ::"+ uploadResult);
		}else{
			uploadResult = getResources().getString(R.string.CANCELLED);
		}

		return uploadResult;
	}

	/**
	 * Posts the zip as multipart/form-data and returns the parsed result. The fields are sent in
	 * this order: uid, pwd, optional pvtkey, p (the remote directory), optional device_id,
	 * iscontacts, Camera_upload, Photo_MD5, and then the file as "definition". It returns "" when
	 * cancelled during the body; otherwise the server message, its error description when the
	 * message is "ERROR" or "fail", or "fail" when no message could be parsed.
	 */
	public String uploadZip(String urlstr, String remoteFile,
							String source, String userId, String password,String privatekey, String md5,String fileObj,
							String deduplication_support, String deviceIdByServer) {

		// Marks the category row as status 2 before any network work, so every attempt, retries
		// included, records it.
		markUploadStatusTwo(0); 

		HttpsURLConnection conn = null;
		String existResp = "";
		InputStream inputStream = null;
		FileInputStream fileInputStream = null;

		String twoHyphens = "--";
		String boundary =  "AaB03x";
		String lineEnd = "\r\n";
		String _source = "\"" + source + "\"";

		try {

			URL url = new URL(urlstr);
			DataOutputStream dos=null;
			conn = (HttpsURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setAllowUserInteraction(false);
			// Chunked streaming sends the body as it is written, instead of buffering the whole
			// zip in memory.
			conn.setChunkedStreamingMode(1024);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);

			// Each field opens with "--AaB03x" plus CRLF, and the body ends with "--AaB03x--" plus
			// CRLF.
			String boundary2 = "--" + boundary + lineEnd; 

			conn.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);
			conn.setRequestProperty("User-Agent", "BackupClient-Android(" + AppUtils.getVersionName(context) + ")");

			conn.setRequestProperty("Camera_upload", "Yes");
			conn.setRequestProperty("File_path",remoteFile + "contacts.xml");
			
			if(deduplication_support.equalsIgnoreCase("yes")){
				conn.setRequestProperty("device_id",deviceIdByServer);}
			
			conn.setRequestProperty("Photo_MD5", md5);
			conn.setRequestProperty("User", userId);

			dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes(boundary2);
			dos.writeBytes("Content-Disposition: form-data; name=\"uid\"" + lineEnd + lineEnd);
			dos.writeBytes(userId);
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"" + lineEnd + lineEnd);

			dos.write(password.getBytes("UTF-8"));

			if(privatekey != null && !privatekey.equalsIgnoreCase("")){
				dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\""+ lineEnd + lineEnd);
				dos.write(privatekey.getBytes("UTF-8"));
			}
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\"" + lineEnd + lineEnd);

			dos.write(remoteFile.getBytes("UTF-8"));
			
			if(deduplication_support.equalsIgnoreCase("yes")){
				dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"device_id\"" + lineEnd + lineEnd);
				dos.write(deviceIdByServer.getBytes("UTF-8"));}
			
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"" + lineEnd + lineEnd);
			dos.write("yes".getBytes("UTF-8"));

			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"" + lineEnd + lineEnd);
			dos.write("yes".getBytes("UTF-8"));

			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + lineEnd + lineEnd);
			dos.write(md5.getBytes("UTF-8"));

			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.write(("Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename=" + _source + lineEnd).getBytes("UTF-8"));
			dos.write(("Content-Type: application/octet-stream" + lineEnd + lineEnd).getBytes("UTF-8"));

			File zipFile = new File(fileObj);

			fileInputStream = new FileInputStream(zipFile);

			byte[] buffer = new byte[8192]; // [8 KB]
			int count = 0;
			long len = 0;
			StringBuilder sb = null;
			// Set before the loop so that reportUploadProgress has its divisor.
			totalBytes = zipFile.length();

			while ((count = fileInputStream.read(buffer)) >= 0) {
				
				if(isCancelled()){
					
					try {
						fileInputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					try{
						conn.disconnect(); 
					}catch(Exception e){
						e.printStackTrace();
					}
					
					// The empty result travels up to handleUploadResult, where it is reported as a
					// failure.
					return "";
				}
				
				dos.write(buffer, 0, count);
				len += count;

				// Progress is reported after every chunk of up to 8192 bytes.
				reportUploadProgress(len);
			}

			dos.writeBytes(lineEnd + twoHyphens +  boundary + twoHyphens + lineEnd);

			dos.flush();

			dos.close();

			inputStream = conn.getInputStream();

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			sb = new StringBuilder();
			String line = null;


			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}

			existResp = sb.toString();
			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.appendLog(context, " Exception while transferring contacts.zip "+ e.getMessage());
		} finally {
			
			if(fileInputStream !=null){
				try {
					fileInputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			if (conn != null) { 
				
				try{
				conn.disconnect(); 
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		ResponseParser parser = new ResponseParser(16,context);
		parser.parseXmlString(existResp);

		String errorCode = parser.getMessage();
		String errDesc = parser.getErrorDesc();

		// Example: message "ERROR" with description "INVALID DEVICE ID" returns "INVALID DEVICE
		// ID", which uploadContactsZip checks for the bucket retry.
		if(errorCode.trim().equals("")){

			errorCode = "fail";

		}else if(errorCode.trim().equalsIgnoreCase("ERROR") || errorCode.trim().equalsIgnoreCase("fail")){

			errorCode = errDesc;
		}

		return errorCode;
	}
	/**
	 * Upload status 1 is set on the current row of category oldStatus.
	 */
	private void markUploadStatusOne(int oldStatus){

		// Matches the current row of the given category; this service always passes 0, the
		// contacts category.
		String selection = UploadColumns.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
		
		String []selectionArgs1 = new String[2];
		selectionArgs1[0] = String.valueOf(oldStatus);
		selectionArgs1[1] = String.valueOf(1); 

		ContentValues values = new ContentValues();

		values.put(UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 1);

		getContentResolver().update(MyIDriveOnlineProvider.UPLOAD_CATEGORY_URI, values, selection, selectionArgs1);
	}

	/**
	 * Upload status 2 is set on the current row of category oldStatus. uploadZip calls this at
	 * the start of every upload attempt.
	 */
	private void markUploadStatusTwo(int oldStatus){

		// Uses the same selection as markUploadStatusOne; only the status it writes differs.
		String selection = UploadColumns.UPLOAD_CATEGORY_COL_NAME + " = ? AND " + UploadColumns.UPLOAD_CATEGORY_COL_IS_CURRENT_UPLOAD + " = ?";
		
		String []selectionArgs1 = new String[2];
		selectionArgs1[0] = String.valueOf(oldStatus);
		selectionArgs1[1] = String.valueOf(1);  
		
		ContentValues values = new ContentValues();

		values.put(UploadColumns.UPLOAD_CATEGORY_COL_UPLOAD_STATUS, 2);

		getContentResolver().update(MyIDriveOnlineProvider.UPLOAD_CATEGORY_URI, values, selection, selectionArgs1);
	}

}
