package com.dordero.android.idriveonline.download;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import com.dordero.android.idriveonline.phone.AddressDetails;
import com.dordero.android.idriveonline.phone.ContactDetails;
import com.dordero.android.idriveonline.phone.EmailDetails;
import com.dordero.android.idriveonline.phone.IMDetails;
import com.dordero.android.idriveonline.phone.PhoneDetails;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the contact-restore batch: each helper below turns one kind of contact detail into
 * ContentProviderOperations queued on updateContacts. Nothing here applies the batch to the
 * provider.
 */
public class DownloadService extends IntentService {
    
    private Context mContext;
    /**
     * Pending operations, kept in the order they were queued. Any raw-contact insert must stay
     * ahead of the data inserts that follow it.
     */
    private List<ContentProviderOperation> updateContacts;
    /**
     * All five helpers share this flag. Once any of them queues the raw-contact insert and sets it
     * to true, no other helper queues another one.
     */
    private boolean accountInfoAdded = true;//To prevent duplicate addition of account information

	/**
     * Helper function to update emails for the contact
     *
     * @param phone       the details of the contact
     * @param updateEmail true if email for the contact is to be updated
     * @param id          the id of the contact if the contact is to be updated
     * @return true if the contact has at least one email
     */
    private boolean updateEmail(ContactDetails phone, boolean updateEmail, String id) {
        // Queues one operation per email that has a type. An email whose data id names an existing
        // email row becomes an update; every other email becomes an insert.
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            // A null list returns false. An empty list also returns false, because the loop never
            // runs.
            ArrayList<EmailDetails> emails = phone.getEmails();
            if (emails != null) {
                boolean updated = false;
                int size = emails.size();
                for (int i = 0; i < size; i++) {
                    EmailDetails email = emails.get(i);

                    boolean emailExsists = false;
                    Cursor c = null;
                    // A lookup happens only when updating and the data id is not blank after
                    // trimming. Otherwise the email is treated as new and inserted.
                    if (updateEmail && (email.getEmailDataID() != null && email.getEmailDataID().trim().length() != 0)) { //Update contact, check if the data id is present, so either add or update
                        try {
                            // The selection matches both _ID and the email MIME type. An id that
                            // belongs to another kind of data row finds nothing, so the email is
                            // inserted instead of overwriting that row.
                            c = mContext.getContentResolver().query(dataUri,
                                    new String[]{Data._ID,//0
                                            Data.RAW_CONTACT_ID},//1

                                    Data._ID + " == ? and " +
                                            Data.MIMETYPE + "=='" + Email.CONTENT_ITEM_TYPE + "'",
                                    new String[]{email.getEmailDataID().trim()}, null);
                            c.moveToFirst();
                            if (c != null && c.getCount() > 0) {
                                emailExsists = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }

                    ContentValues values = new ContentValues();
                    // An email with no type queues nothing. It still sets updated below.
                    if (email.getEmailType() != null) {
                        values.put(Email.TYPE, email.getEmailType());
                        // The display name is filled with the address itself.
                        values.put(Email.DISPLAY_NAME, email.getEmail());
                        
                        values.put(Email.ADDRESS, email.getEmail());

                        if (email.getCustomLabel() != null) {
                            values.put(Email.LABEL, email.getCustomLabel().trim());
                        }
                        // RAW_CONTACT_ID is set only for inserts. An update leaves the row
                        // attached to its current raw contact. For example, when updating, a
                        // missing row 42 is inserted under id; a fresh restore uses phone.getID().
                        if (updateEmail && !emailExsists) {
                            values.put(Data.RAW_CONTACT_ID, id);
                        } else if (!emailExsists) {
                            values.put(Data.RAW_CONTACT_ID, phone.getID());
                        }
                        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                        if (emailExsists) {
                            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(dataUri);
                            op.withValues(values);
                            // The update repeats the MIME type check so it can only touch the row
                            // the lookup found.
                            String where = Data._ID + "=? and " + Data.MIMETYPE + "=?";
                            op.withSelection(where, new String[]{email.getEmailDataID().trim(),
                                            Email.CONTENT_ITEM_TYPE}
                            );
                            updateContacts.add(op.build());
                        } else {
                        	
                        	// Queued at most once, just before the first insert, so the insert
                        	// that creates the raw contact comes ahead of the data rows in the
                        	// batch.
                        	if(!accountInfoAdded){//Add account name
                        		updateContacts.add(ContentProviderOperation
    							.newInsert(RawContacts.CONTENT_URI)
    							.withValue(RawContacts.ACCOUNT_TYPE, null)
    							.withValue(RawContacts.ACCOUNT_NAME, null).build());
                        		
                        		accountInfoAdded = true;
                        	}
                        	
                            updateContacts.add(ContentProviderOperation.newInsert(dataUri)
                                    .withValues(values).build());
                        }
                    }
                    // Set for every list entry, so the method returns true whenever the list is
                    // non-empty, even if no operation was queued.
                    updated = true;
                }
                return updated;
            }
        } catch (Exception e) {
            // On an exception the method logs and returns false. Operations already queued for
            // earlier emails stay in updateContacts.
            AppLogger.log(mContext, "restoreContacts  Exception updateEmail ::" + Utility.getStackTrace(e));
        }
        return false;
    }

    /**
     * Helper function to update phone for the contact
     *
     * @param phone       the details of the contact
     * @param updatePhone true if phone for the contact is to be updated
     * @param id          the id of the contact if the contact is to be updated
     * @return true if the contact has at least one phone number
     */
    private boolean updatePhone(ContactDetails phone, boolean updatePhone, String id) {
        // Works the same way as updateEmail, but for phone numbers. Each typed number becomes an
        // update when its data id matches an existing phone row, and an insert otherwise.
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<PhoneDetails> phones = phone.getPhones();
            // Both a null and an empty list return false.
            if (phones == null) return false;
            boolean updated = false;
            int length = phones.size();
            for (int i = 0; i < length; i++) {
                PhoneDetails phone1 = phones.get(i);

                boolean phoneExists = false;
                Cursor c = null;

                // Only a non-blank data id, and only while updating, triggers the existence
                // lookup.
                if (updatePhone && (phone1.getPhoneDataID() != null && phone1.getPhoneDataID().trim().length() != 0)) { //Update contact, check if the data id is present
                    try {
                        // The lookup is restricted to rows of the phone MIME type, so an id
                        // pointing at a different data kind counts as absent.
                        c = mContext.getContentResolver().query(dataUri,
                                new String[]{Data._ID,
                                        },

                                Data._ID + " == ? and " +
                                        Data.MIMETYPE + "=='" + Phone.CONTENT_ITEM_TYPE + "'",
                                new String[]{phone1.getPhoneDataID().trim()}, null);
                        if (c != null && c.getCount() > 0) {
                            phoneExists = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }

                ContentValues values = new ContentValues();
                // Numbers without a type are skipped but still counted in updated.
                if (phone1.getPhoneType() != null) {
                    values.put(Phone.TYPE, phone1.getPhoneType());
                    values.put(Phone.NUMBER, phone1.getPhone());
                    if (phone1.getCustomLabel() != null) {
                        values.put(Phone.LABEL, phone1.getCustomLabel().trim());
                    }

                    // Inserts need a raw contact id. An update keeps the row's existing owner, so
                    // none is set there.
                    if (updatePhone && !phoneExists) {
                        values.put(Data.RAW_CONTACT_ID, id);
                    } else if (!phoneExists) {
                        values.put(Data.RAW_CONTACT_ID, phone.getID());
                    }
                    values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                    if (phoneExists) {
                        ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(dataUri);
                        op.withValues(values);
                        String where = Data._ID + "=? and " + Data.MIMETYPE + "=?";
                        op.withSelection(where, new String[]{
                                        phone1.getPhoneDataID().trim(), Phone.CONTENT_ITEM_TYPE}
                        );
                        updateContacts.add(op.build());
                    } else {
                    	
                    	// The shared flag makes sure the raw-contact insert is queued at most once
                    	// across all helpers.
                    	if(!accountInfoAdded){//Add account information
                    		updateContacts.add(ContentProviderOperation
							.newInsert(RawContacts.CONTENT_URI)
							.withValue(RawContacts.ACCOUNT_TYPE, null)
							.withValue(RawContacts.ACCOUNT_NAME, null).build());
                    		
                    		accountInfoAdded = true;
                    	}
                    	
                        updateContacts.add(ContentProviderOperation.newInsert(dataUri)
                                .withValues(values).build());
                    }
                }
                // Set per entry, so any non-empty list returns true.
                updated = true;
            }
            return updated;
        } catch (Exception e) {
            // Operations queued before the exception remain in updateContacts.
            AppLogger.log(mContext, "restoreContacts  Exception updatePhone ::" + Utility.getStackTrace(e));
        }
        return false;
    }
    
    /**
     * Helper function to update instant messaging accounts for the contact
     *
     * @param phone    the details of the contact
     * @param updateIm true if the IMs for the contact are to be updated
     * @param id       the id of the contact if the contact is to be updated
     * @return true if the contact has at least one IM
     */
    private boolean updateIMs(ContactDetails phone, boolean updateIm, String id) {
        // Queues IM accounts the same way: an update for a data id that matches an existing IM
        // row, and an insert otherwise.
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<IMDetails> ims = phone.getIm();
            if (ims != null) {
                boolean updated = false;
                int size = ims.size();
                for (int i = 0; i < size; i++) {
                    IMDetails im = ims.get(i);

                    boolean imExsists = false;
                    Cursor c = null;
                    // Blank or missing data ids skip the lookup and always lead to an insert.
                    if (updateIm && (im.getImDataID() != null && im.getImDataID().trim().length() != 0)) { //Update contact, check if the data id is present
                        try {
                            // The selection filters on the IM MIME type as well as _ID.
                            c = mContext.getContentResolver().query(dataUri,
                                    new String[]{Data._ID,
                                            },
                                            Data._ID + " == ? and " + 
                                    Data.MIMETYPE + "=='" + Im.CONTENT_ITEM_TYPE + "'",
                                    new String[]{im.getImDataID().trim()}, null);
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    imExsists = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }

                    ContentValues values = new ContentValues();
                    // Entries without an IM type queue no operation but still count toward the
                    // return value.
                    if (im.getImType() != null) {//If Im is set
                        values.put(Im.TYPE, im.getImType());
                        values.put(Im.PROTOCOL, im.getImService());//Field to set the service
                        values.put(Im.DATA, im.getImID());
                        if (im.getCustomService() != null) {
                            // Set only when a custom service is given. On an update, the row's
                            // existing custom protocol is left unchanged.
                            values.put(Im.CUSTOM_PROTOCOL, im.getCustomService());
                        }
                        // The raw contact id is set only on inserts: id while updating,
                        // phone.getID() on a fresh restore.
                        if (updateIm && !imExsists) {
                            values.put(Data.RAW_CONTACT_ID, id);
                        } else if (!imExsists) {
                            values.put(Data.RAW_CONTACT_ID, phone.getID());
                        }
                        values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                        //Add it to content Provider
                        if (imExsists) {
                            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(dataUri);
                            op.withValues(values);
                            String where = Data._ID + "=? and " + Data.MIMETYPE + "=?";
                            op.withSelection(where, new String[]{
                                            im.getImDataID().trim(), Im.CONTENT_ITEM_TYPE}
                            );
                            updateContacts.add(op.build());
                        } else {
                        	
                        	// At most one raw-contact insert is queued, shared with the other
                        	// helpers through accountInfoAdded.
                        	if(!accountInfoAdded){//Add account information 
                        		updateContacts.add(ContentProviderOperation
    							.newInsert(RawContacts.CONTENT_URI)
    							.withValue(RawContacts.ACCOUNT_TYPE, null)
    							.withValue(RawContacts.ACCOUNT_NAME, null).build());
                        		
                        		accountInfoAdded = true;
                        	}
                        	
                            updateContacts.add(ContentProviderOperation.newInsert(dataUri)
                                    .withValues(values).build());
                        }
                    }
                    // Any non-empty list makes the method return true.
                    updated = true;
                }
                return updated;
            }
        } catch (Exception e) {
            AppLogger.log(mContext, "restoreContacts  Exception updateIMs ::" + Utility.getStackTrace(e));
        }
        return false;
    }
    
    /**
     * Helper function to update notes for the contact
     *
     * @param phone      the details of the contact
     * @param updateNote true if the notes for the contact are to be updated
     * @param id         the id of the contact if the contact is to be updated
     * @return true if the contact has at least one note
     */
    private boolean updateNote(ContactDetails phone, boolean updateNote, String id) {
        // Queues notes. Each entry is a String array holding the data id at index 0 and the note
        // text at index 1.
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<String[]> notes = phone.getNote();
            if (notes != null) {
                boolean updated = false;
                int size = notes.size();
                for (int i = 0; i < size; i++) {
                    // An array shorter than two elements throws. The outer catch logs it and the
                    // method returns false, keeping any operations already queued.
                    String[] addr = notes.get(i);//0: data id, 1: note text

                    boolean noteExsists = false;
                    Cursor c = null;
                    // Only a non-blank data id, and only while updating, leads to an existence
                    // check. Otherwise the note is inserted.
                    if (updateNote && ((addr[0] != null && addr[0].trim().length() != 0))) { //Update contact, check if the data id is present
                        try {
                            // The MIME type filter keeps a note data id from matching a row of
                            // another data kind.
                            c = mContext.getContentResolver().query(dataUri,
                                    new String[]{Data._ID,
                                            },
                                            Data._ID + " == ? and " + 
                                    Data.MIMETYPE + "=='" + Note.CONTENT_ITEM_TYPE + "'",
                                    new String[]{addr[0].trim()}, null);
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    noteExsists = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }

                    ContentValues values = new ContentValues();
                    // A null note text queues nothing for this entry. The stored text is trimmed.
                    if (addr[1] != null) {//If note is set
                        values.put(Note.NOTE , addr[1].trim());
                        // The raw contact id is added only for inserts. Updates keep the row's
                        // current raw contact.
                        if (updateNote && !noteExsists) {
                            values.put(Data.RAW_CONTACT_ID, id);
                        } else if (!noteExsists) {
                            values.put(Data.RAW_CONTACT_ID, phone.getID());
                        }
                        values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);

                        //Add it to content Provider
                        if (noteExsists) {
                            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(dataUri);
                            op.withValues(values);
                            String where = Data._ID + "=? and " + Data.MIMETYPE + "=?";
                            op.withSelection(where, new String[]{
                                            addr[0].trim(), Note.CONTENT_ITEM_TYPE}
                            );
                            updateContacts.add(op.build());
                        } else {
                        	
                        	// The shared flag limits the raw-contact insert to one per batch.
                        	if(!accountInfoAdded){//Add account information 
                        		updateContacts.add(ContentProviderOperation
    							.newInsert(RawContacts.CONTENT_URI)
    							.withValue(RawContacts.ACCOUNT_TYPE, null)
    							.withValue(RawContacts.ACCOUNT_NAME, null).build());
                        		
                        		accountInfoAdded = true;
                        	}
                        	
                            updateContacts.add(ContentProviderOperation.newInsert(dataUri)
                                    .withValues(values).build());
                        }
                    }
                    // Set per entry, so any non-empty notes list returns true.
                    updated = true;
                }
                return updated;
            }
        } catch (Exception e) {
            AppLogger.log(mContext, "restoreContacts  Exception updateNote ::" + Utility.getStackTrace(e));
        }
        return false;
    }

    /**
     * Helper function to update postal addresses for the contact
     *
     * @param phone     the details of the contact
     * @param updateAdd true if the addresses for the contact are to be updated
     * @param id        the id of the contact if the contact is to be updated
     * @return true if the contact has at least one address
     */
    private boolean updateAddress(ContactDetails phone, boolean updateAdd, String id) {
        // Queues postal addresses: an update when the data id matches an existing postal row, and
        // an insert otherwise.
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<AddressDetails> address = phone.getAddress();
            if (address != null) {
                boolean updated = false;
                int size = address.size();
                for (int i = 0; i < size; i++) {
                    AddressDetails addr = address.get(i);

                    boolean addExists = false;
                    Cursor c = null;
                    // Lookup happens only while updating, and only for a non-blank data id.
                    if (updateAdd && ((addr.getAddressDataID() != null && addr.getAddressDataID().trim().length() != 0))) { //Update contact, check if the data id is present
                        try {
                            // The selection restricts matches to structured-postal rows with that
                            // _ID.
                            c = mContext.getContentResolver().query(dataUri,
                                    new String[]{Data._ID,},
                                            Data._ID + " == ? and " + 
                                    Data.MIMETYPE + "=='" + StructuredPostal.CONTENT_ITEM_TYPE + "'",
                                            new String[]{addr.getAddressDataID().trim()}, null);
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    addExists = true;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }

                    ContentValues values = new ContentValues();
                    // An address without a type queues nothing but still sets updated.
                    if (addr.getType() != null) {//If address type is set
                        values.put(StructuredPostal.TYPE, addr.getType());
                        // Only non-null parts are put. On an update, columns missing from values
                        // keep whatever the row already holds.
                        if (addr.getCity() != null) {
                            values.put(StructuredPostal.CITY, addr.getCity());
                        }
                        if (addr.getCountry() != null) {
                            values.put(StructuredPostal.COUNTRY, addr.getCountry());
                        }
                        if (addr.getNeighbourhood() != null) {
                            values.put(StructuredPostal.NEIGHBORHOOD, addr.getNeighbourhood());
                        }
                        if (addr.getPobox() != null) {
                            values.put(StructuredPostal.POBOX, addr.getPobox());
                        }
                        if (addr.getPostcode() != null) {
                            values.put(StructuredPostal.POSTCODE, addr.getPostcode());
                        }
                        if (addr.getRegion() != null) {
                            values.put(StructuredPostal.REGION, addr.getRegion());
                        }
                        if (addr.getStreet() != null) {
                            values.put(StructuredPostal.STREET, addr.getStreet());
                        }
                        if (addr.getCustomlabel() != null) {
                            values.put(StructuredPostal.LABEL, addr.getCustomlabel());
                        }
                        // Inserts get id when updating and phone.getID() otherwise. Updates carry
                        // no raw contact id.
                        if (updateAdd && !addExists) {
                            values.put(Data.RAW_CONTACT_ID, id);
                        } else if (!addExists) {
                            values.put(Data.RAW_CONTACT_ID, phone.getID());
                        }
                        values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);

                        //Add it to content Provider
                        if (addExists) {
                            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(dataUri);
                            op.withValues(values);
                            String where = Data._ID + "=? and " + Data.MIMETYPE + "=?";
                            op.withSelection(where, new String[]{
                                            addr.getAddressDataID().trim(),
                                            StructuredPostal.CONTENT_ITEM_TYPE}
                            );
                            updateContacts.add(op.build());
                        } else {
                        	
                        	// Shares accountInfoAdded with the other helpers, so the raw-contact
                        	// insert is queued at most once.
                        	if(!accountInfoAdded){//Add account information 
                        		updateContacts.add(ContentProviderOperation
    							.newInsert(RawContacts.CONTENT_URI)
    							.withValue(RawContacts.ACCOUNT_TYPE, null)
    							.withValue(RawContacts.ACCOUNT_NAME, null).build());
                        		
                        		accountInfoAdded = true;
                        	}
                        	
                            updateContacts.add(ContentProviderOperation.newInsert(dataUri)
                                    .withValues(values).build());
                        }
                    }
                    // Any non-empty address list makes the method return true.
                    updated = true;
                }
                return updated;
            }
        } catch (Exception e) {
            // On an exception the method returns false. Earlier queued operations are kept.
            AppLogger.log(mContext, "restoreContacts  Exception updateAddress ::" + Utility.getStackTrace(e));
        }
        return false;
    }
}
