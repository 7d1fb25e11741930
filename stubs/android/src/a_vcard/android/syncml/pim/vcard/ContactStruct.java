/*
 * Stand-in for the a_vcard library (Android's old android.syncml.pim.vcard vCard code, repackaged),
 * which VCardGenerator uses to write the contacts export. Not on a served repository, so written here
 * with the members the app calls: the name, the notes and the phone and contact-method lists that
 * VCardComposer turns into a vCard.
 */
package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact as VCardComposer writes it.
 */
public class ContactStruct {

    public String name;

    public List<String> notes = new ArrayList<String>();

    public List<PhoneData> phoneList;

    public List<ContactMethod> contactmethodList;

    public static class PhoneData {
        /** A ContactsContract.CommonDataKinds.Phone TYPE_* value. */
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
    }

    public static class ContactMethod {
        /** An android.provider.Contacts KIND_* value. */
        public int kind;
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
    }

    public void addPhone(int type, String data, String label, boolean isPrimary) {
        if (phoneList == null) {
            phoneList = new ArrayList<PhoneData>();
        }
        PhoneData phoneData = new PhoneData();
        phoneData.type = type;
        phoneData.data = data;
        phoneData.label = label;
        phoneData.isPrimary = isPrimary;
        phoneList.add(phoneData);
    }

    public void addContactmethod(int kind, int type, String data, String label, boolean isPrimary) {
        if (contactmethodList == null) {
            contactmethodList = new ArrayList<ContactMethod>();
        }
        ContactMethod contactMethod = new ContactMethod();
        contactMethod.kind = kind;
        contactMethod.type = type;
        contactMethod.data = data;
        contactMethod.label = label;
        contactMethod.isPrimary = isPrimary;
        contactmethodList.add(contactMethod);
    }
}
