package app.calendar;

import android.content.Context;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;

import app.util.BackgroundTask;

/**
 * Writes backed-up contacts as a vCard file: VCardGenerator's export for the Contact rows that
 * RestoreContactsTask restores. A Contact keeps its phones in getChatAccounts() (status = type,
 * handle = number, displayName = label), its e-mails in getEmails() (label = type, address,
 * extra = label), its postal addresses in getAddresses() and its notes in getGroups() ([1] = text).
 */
public class VcardWriter {

	private Context context;

	public VcardWriter(Context context) {
		this.context = context;
	}

	/**
	 * Writes one vCard per contact, each followed by a newline, to filePath in UTF-8. Cancelling
	 * task ends the loop early, leaving the contacts written so far. Returns false on any
	 * exception.
	 */
	public boolean write(Context context, ArrayList<Contact> contacts, String filePath, String accountId,
			boolean includeAll, BackgroundTask<?, ?, ?> task) {
		OutputStreamWriter out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8");
			for (int i = 0; i < contacts.size() && !task.isCancelled(); i++) {
				Contact contact = contacts.get(i);
				if (contact == null) {
					continue;
				}
				VCardComposer composer = new VCardComposer();
				ContactStruct contactStruct = new ContactStruct();
				String name = getName(contact);
				contactStruct.name = name.trim().equals("") ? "No Name" : name;

				if (contact.getChatAccounts() != null) {
					for (ImAccount phone : contact.getChatAccounts()) {
						int type = Phone.TYPE_OTHER;
						String label = null;
						try {
							type = Integer.parseInt(phone.getStatus());
						} catch (Exception e) {
							type = Phone.TYPE_OTHER;
						}
						if (type == Phone.TYPE_CUSTOM) {
							label = phone.getDisplayName();
						}
						contactStruct.addPhone(type, phone.getHandle(), label, true);
					}
				}
				if (contact.getEmails() != null) {
					for (EmailAddress email : contact.getEmails()) {
						int type = 0;
						try {
							type = Integer.parseInt(email.getLabel());
						} catch (Exception e) {
							type = 0;
						}
						contactStruct.addContactmethod(Contacts.KIND_EMAIL, type, email.getAddress(), email.getExtra(), true);
					}
				}
				if (contact.getAddresses() != null) {
					for (Address2 address : contact.getAddresses()) {
						int type = 0;
						try {
							type = Integer.parseInt(address.getNote());
						} catch (Exception e) {
							type = 0;
						}
						contactStruct.addContactmethod(Contacts.KIND_POSTAL, type, getAddress(address),
								address.getAddressLine(), true);
					}
				}
				if (contact.getGroups() != null) {
					ArrayList<String> notes = new ArrayList<String>();
					for (String[] note : contact.getGroups()) {
						if (note != null && note.length > 1 && note[1] != null) {
							notes.add(note[1]);
						}
					}
					contactStruct.notes = notes;
				}
				out.write(composer.createVCard(contactStruct, VCardComposer.VERSION_VCARD30_INT));
				out.write("\n");
			}
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e2) {
			}
			return false;
		}
	}

	/**
	 * The display name when one is set, otherwise prefix, given, middle and family name and suffix,
	 * space-separated.
	 */
	private String getName(Contact contact) {
		if (contact.getCustomDisplayName() != null) {
			return contact.getCustomDisplayName();
		}
		String name = "";
		if (contact.getNamePrefix() != null) {
			name = name + contact.getNamePrefix() + " ";
		}
		if (contact.getFirstName() != null) {
			name = name + contact.getFirstName() + " ";
		}
		if (contact.getMiddleName() != null) {
			name = name + contact.getMiddleName() + " ";
		}
		if (contact.getLastName() != null) {
			name = name + contact.getLastName() + " ";
		}
		if (contact.getNameSuffix() != null) {
			name = name + contact.getNameSuffix();
		}
		return name;
	}

	/**
	 * Street (area), PO box (landmark), neighbourhood (district), city, region, postcode and
	 * country (province), comma-separated, skipping empty parts.
	 */
	private String getAddress(Address2 address) {
		String[] parts = new String[] { address.getArea(), address.getLandmark(), address.getDistrict(),
				address.getCity(), address.getRegion(), address.getPostalCode(), address.getProvince() };
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.trim().length() > 0) {
				if (builder.length() > 0) {
					builder.append(", ");
				}
				builder.append(part.trim());
			}
		}
		return builder.toString();
	}
}
