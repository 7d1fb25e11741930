package com.dordero.android.localbackup;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.dordero.android.idriveonline.R;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Backs up the contacts to the Wi-Fi drive as contacts.zip (contacts.xml: contacts/contactr with the name,
 * phone numbers and e-mail addresses, in the elements the cloud backup writes). Started by
 * UtilityLocalBackupAll.backupContacts / BackupState.startContactBackup.
 */
public class LocalBackupContactService extends LocalBackupDataService {

	public LocalBackupContactService() {
		super("LocalBackupContactService");
	}

	@Override
	protected String listKey() {
		return "filelist";
	}

	@Override
	protected String backupType() {
		return "Contacts";
	}

	@Override
	protected String archiveName() {
		return "contacts.zip";
	}

	@Override
	protected String xmlName() {
		return "contacts.xml";
	}

	@Override
	protected String progressPreference() {
		return "backupProgressContact";
	}

	@Override
	protected boolean isStopped() {
		return UtilityLocalBackupAll.getContactStatus();
	}

	@Override
	protected int failedMessage() {
		return R.string.CONTACTS_BACKUP_FAILED;
	}

	@Override
	protected int writeXml(XmlSerializer serializer) throws IOException {
		int count = 0;
		serializer.startTag("", "contacts");
		Cursor contacts = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.STARRED },
				null, null, null);
		if (contacts != null) {
			try {
				while (contacts.moveToNext() && !isStopped()) {
					String id = contacts.getString(0);
					serializer.startTag("", "contactr");
					element(serializer, "contactid", id);
					element(serializer, "duplicate", "1".equals(contacts.getString(2)) ? "1" : "0");
					element(serializer, "displyname", contacts.getString(1));
					writeName(serializer, id);
					writePhones(serializer, id);
					writeEmails(serializer, id);
					serializer.endTag("", "contactr");
					count++;
				}
			} finally {
				contacts.close();
			}
		}
		serializer.endTag("", "contacts");
		return count;
	}

	private void writeName(XmlSerializer serializer, String contactId) throws IOException {
		Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
						ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
						ContactsContract.CommonDataKinds.StructuredName.PREFIX,
						ContactsContract.CommonDataKinds.StructuredName.SUFFIX },
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE }, null);
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				element(serializer, "lname", c.getString(0));
				element(serializer, "fname", c.getString(1));
				element(serializer, "mname", c.getString(2));
				element(serializer, "prefixname", c.getString(3));
				element(serializer, "suffixname", c.getString(4));
			}
		} finally {
			c.close();
		}
	}

	private void writePhones(XmlSerializer serializer, String contactId) throws IOException {
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE },
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { contactId }, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				serializer.startTag("", "phoner");
				element(serializer, "phonenumber", c.getString(0));
				element(serializer, "phonecategory", phoneCategory(c.getInt(1)));
				serializer.endTag("", "phoner");
			}
		} finally {
			c.close();
		}
	}

	private void writeEmails(XmlSerializer serializer, String contactId) throws IOException {
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.TYPE },
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] { contactId }, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				serializer.startTag("", "emailr");
				element(serializer, "emailid", c.getString(0));
				element(serializer, "emailcategory", emailCategory(c.getInt(1)));
				serializer.endTag("", "emailr");
			}
		} finally {
			c.close();
		}
	}

	/** Phone type as the cloud backup names it. */
	private static String phoneCategory(int type) {
		switch (type) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			return "home";
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			return "mobile";
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			return "workphone";
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			return "work fax";
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			return "home fax";
		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			return "pager";
		case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
			return "main";
		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			return "assistant";
		default:
			return "other";
		}
	}

	/** E-mail type as the cloud backup names it. */
	private static String emailCategory(int type) {
		switch (type) {
		case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
			return "home";
		case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
			return "mobile";
		case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
			return "work";
		default:
			return "other";
		}
	}
}
