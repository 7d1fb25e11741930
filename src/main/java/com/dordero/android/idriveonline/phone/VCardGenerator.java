/*
 * Builds vCard text from in-memory contact records, and downloads a file from a remote server over
 * HTTPS. generateVCard walks a list of ContactDetails and maps each one's name, phones, emails, IM
 * entries, addresses, organizations and notes into a ContactStruct, using the helper formatters
 * below. It writes one composed card per contact to a UTF-8 file and stops early if the given task
 * is cancelled. getFileFromServer reads the credentials and server host from shared preferences
 * and calls OpenHttpConnectionForFileDownload, which must run first because it sets
 * strRestoreStatus before the caller reads it. The result is reported through strResult rather
 * than through exceptions.
 */
package com.dordero.android.idriveonline.phone;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class VCardGenerator {

	/**
	 * Context used by the download path for resources, preferences and toasts; generateVCard uses
	 * its own context argument instead.
	 */
	Context con;
	/**
	 * Outcome of the last getFileFromServer call: "SUCCESS", a server error message, a fixed
	 * maintenance text, or a localized error string.
	 */
	String strResult;
	/**
	 * Response status parsed from an XML error reply; it is only set when the restore status
	 * header reports ERROR.
	 */
	String strResponse;
	/**
	 * Value of the RESTORE_STATUS response header; after a connection succeeds it is never null,
	 * because a missing header becomes an empty string.
	 */
	private String strRestoreStatus;
	private String strSyncEnabled = "";

	public VCardGenerator(Context con) {
		this.con = con;
	}

	/**
	 * Writes every contact to outputfilename as consecutive vCards and returns true once the
	 * writer is closed. If anything throws, including a non-numeric type string, the writer is
	 * closed and false is returned, and whatever was already written stays in the file.
	 */
	public boolean generateVCard(Context context,
			ArrayList<ContactDetails> vCardContacts, String outputfilename,
			String guid, boolean enSyncData, ShareContactsTask mshareContactstask) {
		OutputStreamWriter fout = null;
		try {

			fout = new OutputStreamWriter(
					new FileOutputStream(outputfilename), "UTF-8");
			// Cancellation is checked before each contact, so a cancelled task leaves a file
			// holding only the contacts written so far, and the method still returns true.
			for (int counter = 0; counter < vCardContacts.size()
					&& !mshareContactstask.isCancelled(); counter++) {
				ContactDetails contact_temp = vCardContacts.get(counter);
				// A fresh composer and struct are created for each contact, so no fields carry
				// over from one card to the next.
				VCardComposer composer = new VCardComposer();
				ContactStruct contactStruct = new ContactStruct();
				// Null entries are skipped entirely; no card and no newline are written for them.
				if (contact_temp != null) {
					// A name that is empty or only whitespace is replaced by a placeholder, so
					// every card carries a name.
					if (!getNameFromContact(contact_temp).trim()
							.equalsIgnoreCase("")) {
						contactStruct.name = getNameFromContact(contact_temp);
					} else {
						contactStruct.name = "No Name";
					}

					if (contact_temp.phones != null) {
						int PhoneType = 7;
						String label = null;
						for (PhoneDetails phone : contact_temp.phones) {
							// The type and label are reset for each number, so a custom label from
							// one phone never leaks into the next.
							PhoneType = 7;
							label = null;
							// Maps the stored numeric type to a Phone constant. For example, "2"
							// becomes TYPE_MOBILE; "10", "17" and "18" all become TYPE_WORK; and
							// any value outside 0–20 falls to TYPE_CUSTOM with a null label. Only
							// case 0 passes the stored custom label. A non-numeric type throws
							// NumberFormatException, which aborts the whole file with false.
							switch (Integer.parseInt(phone.getPhoneType())) {
							case 0:
								PhoneType = Phone.TYPE_CUSTOM;
								label = phone.getCustomLabel();
								break;
							case 1:
								PhoneType = Phone.TYPE_HOME;
								break;
							case 2:
								PhoneType = Phone.TYPE_MOBILE;
								break;
							case 3:
								PhoneType = Phone.TYPE_WORK;
								break;
							case 4:
								PhoneType = Phone.TYPE_FAX_WORK;
								break;
							case 5:
								PhoneType = Phone.TYPE_FAX_HOME;
								break;
							case 6:
								PhoneType = Phone.TYPE_PAGER;
								break;
							case 10:
								PhoneType = Phone.TYPE_WORK;
								break;
							case 17:
								PhoneType = Phone.TYPE_WORK;
								break;
							case 18:
								PhoneType = Phone.TYPE_WORK;
								break;
							case 7:
								PhoneType = Phone.TYPE_OTHER;
								break;
							case 8:
								PhoneType = Phone.TYPE_OTHER;
								break;
							case 9:
								PhoneType = Phone.TYPE_OTHER;
								break;
							case 11:
								PhoneType = Phone.TYPE_OTHER;
								break;
							case 12:
								PhoneType = Phone.TYPE_OTHER;
								break;
							case 13:
								PhoneType = Phone.TYPE_OTHER;
								break;
							case 14:
								PhoneType = Phone.TYPE_OTHER;
								break;
							case 15:
								PhoneType = Phone.TYPE_OTHER;
								break;
							case 16:
								PhoneType = Phone.TYPE_OTHER;
								break;
							case 19:
								PhoneType = Phone.TYPE_OTHER;
								break;
							case 20:
								PhoneType = Phone.TYPE_OTHER;
								break;

							default:
								PhoneType = Phone.TYPE_CUSTOM;
								break;
							}

							contactStruct.addPhone(PhoneType, phone.getPhone(),
									label, true);
						}
					}
					if (contact_temp.emails != null) {
						for (EmailDetails emailid : contact_temp.emails) {
							// Email types are passed through as parsed integers with no remapping,
							// unlike phone types.
							int EmailType = Integer.parseInt(emailid
									.getEmailType());
							contactStruct.addContactmethod(Contacts.KIND_EMAIL,
									EmailType, emailid.getEmail(),
									emailid.getCustomLabel(), true);
						}
					}
					if (contact_temp.im != null) {
						for (IMDetails im : contact_temp.im) {
							// The parsed IM type is passed as the method type, getImService as the
							// data and getCustomService as the label.
							int IMProtocol = Integer.parseInt(im.getImType());
							contactStruct.addContactmethod(Contacts.KIND_IM,
									IMProtocol, im.getImService(),
									im.getCustomService(), true);
						}

					}

					if (contact_temp.address != null) {
						for (AddressDetails addr : contact_temp.address) {
							// Each address is collapsed into one string by getAddressFromContact
							// before it is attached as a postal method.
							int TypeOfAddress = Integer.parseInt(addr.getType());
							contactStruct.addContactmethod(
									Contacts.KIND_POSTAL, TypeOfAddress,
									getAddressFromContact(addr),
									addr.getCustomlabel(), true);
						}
					}

					if (contact_temp.organization != null) {
						for (OrganizationDetails organization : contact_temp.organization) {
							// Each organization is flattened into labelled multi-line text by
							// getOrganisationFromContact.
							int TypeOfOrganization = Integer
									.parseInt(organization.getType());
							contactStruct.addContactmethod(
									Contacts.KIND_ORGANIZATION,
									TypeOfOrganization,
									getOrganisationFromContact(organization),
									organization.getCustomlabel(), true);
						}
					}
					if (contact_temp.note != null) {
						// Each note is a String array whose pieces are joined with no separator;
						// for example, {"Call ", "after 5"} becomes "Call after 5". The resulting
						// list replaces the struct's notes as a whole.
						ArrayList<String> singleNote = new ArrayList<String>();
						for (String[] note : contact_temp.note) {
							StringBuilder builder = new StringBuilder("");
							for (String notes : note) {
								builder.append(notes);
							}
							singleNote.add(builder.toString());
						}
						contactStruct.notes = singleNote;

					}

					fout.write(composer.createVCard(contactStruct, 2));

					// A newline after each card keeps consecutive cards apart in the file.
					fout.write("\n");

				}

			}
			// This closes the writer on the success path; the catch below closes it on failure.
			fout.close();
		} catch (Exception e) {
			// Errors while closing during failure cleanup are ignored, so the method still reports
			// false.
			try {
				if (fout != null) {
					fout.close();
				}
			} catch (IOException closeEx) {
			}
			return false;
		}
		return true;

	}

	/**
	 * Reads up to len bytes from is into a new array. It loops because a single read may return
	 * fewer bytes than requested. The stream is closed afterwards through the buffered wrapper.
	 */
	byte[] getBytes(InputStream is, int len) throws IOException {
		int offset = 0;
		int read = 0;
		byte[] bytes = new byte[len];
		BufferedInputStream bi = new BufferedInputStream(is);
		while (read != -1 && offset < len) {
			read = bi.read(bytes, offset, len - offset);
			offset += read;
		}
		bi.close();
		return bytes;
	}

	/**
	 * Builds one labelled line for each non-blank field, in the fixed order company, title,
	 * department, job description, location and phonetic name, each ending with a newline. For
	 * example, title "Manager" and department "Sales" give "Title: Manager\nDepartment: Sales\n".
	 * The result is "" when every field is null or blank. Only the company label has no space
	 * after its colon.
	 */
	String getOrganisationFromContact(OrganizationDetails organization) {
		String ORG_NAME = organization.getCompany();
		String ORG_TITLE = organization.getTitle();
		String ORG_DEPARTMENT = organization.getDepartment();
		String ORG_JOBDESCRIPTION = organization.getJobdesc();
		String ORG_OFFICE_LOCATION = organization.getLocation();
		String ORG_PHONETIC_NAME = organization.getPhoneticname();
		String data = "";

		if (ORG_NAME != null && !ORG_NAME.trim().equalsIgnoreCase("")) {
			data = data + "Company:" + ORG_NAME + "\n";
		}

		if (ORG_TITLE != null && !ORG_TITLE.trim().equalsIgnoreCase("")) {
			data = data + "Title: " + ORG_TITLE + "\n";
		}
		if (ORG_DEPARTMENT != null
				&& !ORG_DEPARTMENT.trim().equalsIgnoreCase("")) {
			data = data + "Department: " + ORG_DEPARTMENT + "\n";
		}
		if (ORG_JOBDESCRIPTION != null
				&& !ORG_JOBDESCRIPTION.trim().equalsIgnoreCase("")) {
			data = data + "Job Description: " + ORG_JOBDESCRIPTION + "\n";
		}
		if (ORG_OFFICE_LOCATION != null
				&& !ORG_OFFICE_LOCATION.trim().equalsIgnoreCase("")) {
			data = data + "Location: " + ORG_OFFICE_LOCATION + "\n";
		}
		if (ORG_PHONETIC_NAME != null
				&& !ORG_PHONETIC_NAME.trim().equalsIgnoreCase("")) {
			data = data + "Phonetic Name: " + ORG_PHONETIC_NAME + "\n";
		}

		return data;
	}

	/**
	 * A non-blank formatted address is used as is, and every other field is ignored. Otherwise the
	 * non-blank parts are joined with commas in the order street, PO box, neighbourhood, city,
	 * postcode, region, country. appendComma records whether anything has been written yet, so no
	 * leading comma appears. For example, only city "Lyon" and country "France" give
	 * "Lyon,France". The result is "" when nothing is set.
	 */
	String getAddressFromContact(AddressDetails addr) {
		String CITY = addr.getCity();
		String COUNTRY = addr.getCountry();
		String FORMATTED_ADDRESS = addr.getFormattedaddress();
		String getNeighbourhood = addr.getNeighbourhood();
		String POBOX = addr.getPobox();
		String POST_CODE = addr.getPostcode();
		String REGION = addr.getRegion();
		String STREET = addr.getStreet();

		String address = "";
		boolean appendComma = false;

		if (FORMATTED_ADDRESS != null
				&& !FORMATTED_ADDRESS.trim().equalsIgnoreCase("")) {
			address = address + FORMATTED_ADDRESS;
		} else {
			if (STREET != null && !STREET.trim().equalsIgnoreCase("")) {
				address = address + STREET;
				appendComma = true;
			}
			if (POBOX != null && !POBOX.trim().equalsIgnoreCase("")) {
				if (!appendComma) {
					address = address + POBOX;
					appendComma = true;
				} else {
					address = address + "," + POBOX;
				}
			}
			if (getNeighbourhood != null
					&& !getNeighbourhood.trim().equalsIgnoreCase("")) {
				if (!appendComma) {
					address = address + getNeighbourhood;
					appendComma = true;
				} else {
					address = address + "," + getNeighbourhood;
				}
			}
			if (CITY != null && !CITY.trim().equalsIgnoreCase("")) {
				if (!appendComma) {
					address = address + CITY;
					appendComma = true;
				} else {

					address = address + "," + CITY;
				}
			}
			if (POST_CODE != null && !POST_CODE.trim().equalsIgnoreCase("")) {
				if (!appendComma) {
					address = address + POST_CODE;
					appendComma = true;
				} else {
					address = address + "," + POST_CODE;
				}
			}
			if (REGION != null && !REGION.trim().equalsIgnoreCase("")) {
				if (!appendComma) {
					address = address + REGION;
					appendComma = true;
				} else {
					address = address + "," + REGION;
				}
			}
			// Country is the last part, so appendComma does not need to be updated here.
			if (COUNTRY != null && !COUNTRY.trim().equalsIgnoreCase("")) {
				if (!appendComma) {
					address = address + COUNTRY;
				} else {
					address = address + "," + COUNTRY;
				}
			}

		}

		return address;
	}

	/**
	 * A non-null display name wins outright, even when it is empty. Otherwise prefix, given,
	 * middle and family names each get a trailing space, and the suffix is appended bare. For
	 * example, given name G and family name F give "G F " with a trailing space; the caller's
	 * trim-based emptiness check tolerates this. An empty display name yields "", which the caller
	 * replaces with its placeholder.
	 */
	String getNameFromContact(ContactDetails contact) {
		String display_name = contact.getDisplayName();
		String given_name = contact.givenName;
		String middle_name = contact.middleName;
		String last_name = contact.familyName;
		String suffix = contact.suffix;
		String prefix = contact.prefix;

		String name = "";
		if (display_name != null) {
			name = name + display_name;
		} else {
			if (prefix != null) {
				name = name + prefix + " ";
			}
			if (given_name != null) {
				name = name + given_name + " ";
			}
			if (middle_name != null) {
				name = name + middle_name + " ";
			}
			if (last_name != null) {
				name = name + last_name + " ";
			}
			if (suffix != null) {
				name = name + suffix;
			}

		}

		return name;
	}

	/**
	 * Downloads one remote file into destdirectory and returns its local path. It returns "" when
	 * the server replied with an error or an exception occurred before the file was opened.
	 * strResult records which outcome happened.
	 */
	private String getFileFromServer(String file, String path,
			String FileStartIndex, String FileEndIndex, String RevisionNum,
			String destdirectory, Context context) {
		// The destination directory and its parents are created before any network work, so the
		// later FileOutputStream has somewhere to open.
		File dirtostoreFile = new File(destdirectory);
		if (!dirtostoreFile.exists()) {
			dirtostoreFile.mkdirs();
		}
		String downloadLocation = "";
		SharedPreferences accountPreference = context.getSharedPreferences(
				"IDrivePrefFile", 0);
		String userName = accountPreference.getString("username", "");
		String passWord = accountPreference.getString("password", "");
		String encpvtKey = accountPreference.getString("encpassword", "");
		if (encpvtKey == null) {
			encpvtKey = "";
		}
		String pvtKey = "";
		// The stored private key is decrypted only when one exists. An empty key leaves pvtKey
		// empty, and the connection method then omits the pvtkey parameter.
		if (encpvtKey != null && !encpvtKey.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(context.getApplicationContext(),
					encpvtKey);
		}

		String serverAddress = accountPreference.getString("servername", "");
		String serverURL = "https://" + serverAddress + "/sc/evs/downloadFile";

		FileOutputStream outstream = null;
		InputStream is = null;
		BufferedInputStream in = null;
		try {

			is = OpenHttpConnectionForFileDownload(serverURL, userName,
					passWord, file, path, RevisionNum, pvtKey, destdirectory);

			in = new BufferedInputStream(is);
			// strRestoreStatus was set by the call just above. An ERROR header means the body is
			// an XML error document rather than file content.
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[8000];
				int len2;
				// The whole error body is read from the raw stream into memory and then decoded as
				// UTF-8.
				while ((len2 = is.read(buffer)) >= 0) {
					byteArrayOutputStream.write(buffer, 0, len2);
				}
				byte[] byte1 = byteArrayOutputStream.toByteArray();
				String data = new String(byte1, "UTF-8");
				if (data.trim().equals("")) {
					strResult = con.getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				} else {
					XMLParser xmlParser = new XMLParser(8, context);
					xmlParser.parseDocument(data);
					strResponse = xmlParser.getResponse();
					if (strResponse.equalsIgnoreCase("ERROR")) {
						String strError = xmlParser.getErrorMessage();
						strResult = strError;
						// Password errors, failed authentication, and unconfigured, cancelled or
						// blocked accounts all wipe local data through Utility.deleteAlldata and
						// show a toast. An invalid server address starts a background lookup
						// instead, and temporary unavailability only shows a toast. Some checks
						// compare the whole message ignoring case, while others search for a
						// case-sensitive substring with indexOf. Any other message only ends up in
						// strResult.
						if (strError
								.equalsIgnoreCase("invalid username or password")
								|| (strError
										.equalsIgnoreCase("INVALID PASSWORD"))) {
							Utility.deleteAlldata(con.getApplicationContext());
							Utility.showToast(
									con.getApplicationContext(),
									con.getResources().getString(
											R.string.ERROR_PASSWORD_CHANGE));

						} else if(strError.indexOf("INVALID SERVER ADDRESS")!=-1){
							// The server address is refreshed in the background; this download is
							// not retried, so downloadLocation stays "".
							getServerThreadCall();
						} else if(strError.indexOf("ACCOUNT NOT YET CONFIGURED")!=-1){
							Utility.deleteAlldata(con.getApplicationContext());
							Utility.showToast(
									con.getApplicationContext(),
									con.getResources().getString(
											R.string.accountnotyetconfigured));
						}else if (strError
								.equalsIgnoreCase("AUTHENTICATION FAILED")) {
							Utility.deleteAlldata(con
									.getApplicationContext());
							Utility.showToast(
									con.getApplicationContext(),
									con.getApplicationContext()
											.getResources()
											.getString(
													R.string.MSG_AUTHEHTICATION_FAILED));
						} else if (strError
								.equalsIgnoreCase("you are trying to access a canceled account.")) {
							Utility.deleteAlldata(con
									.getApplicationContext());
							Utility.showToast(
									con.getApplicationContext(),
									con.getResources().getString(
											R.string.try_to_access_cancelled_account));
						} else if (strError != null
								&& strError.indexOf("ACCOUNT IS BLOCKED") != -1) {
							Utility.deleteAlldata(con
									.getApplicationContext());
							Utility.showToast(
									con.getApplicationContext(),
									con.getResources().getString(
											R.string.account_blocked));
						} else if (strError.indexOf("Your account is temporarily unavailable") != -1) {
							Utility.showToast(
									con.getApplicationContext(),
									con.getResources().getString(
											R.string.ERROR_ACCOUNT_MAINTENANCE));
						}
					}

				}
			} else {
				// The file is saved under its remote name inside the destination directory.
				downloadLocation = dirtostoreFile + "/" + file;
				try {
					outstream = new FileOutputStream(downloadLocation);
				} catch (Exception e) {
					// The file name can't be used as is; keep only its extension
					downloadLocation = dirtostoreFile + "/sdsdsdf."
							+ file.substring(file.lastIndexOf(".") + 1);
					outstream = new FileOutputStream(downloadLocation);
				}
				byte[] data = new byte[1024];
				int count;
				// The copy stops on a read of 0 or -1. FileOutputStream writes straight through,
				// so closing it in finally is all that is needed.
				while ((count = in.read(data)) > 0) {
					outstream.write(data, 0, count);
				}
				strResult = "SUCCESS";
			}

		} catch (ClientProtocolException e) {
			strResult = con.getResources().getString(
					R.string.ERROR_CLIENTPROTOCOL);

		} catch (MalformedURLException e) {
			strResult = con.getResources().getString(
					R.string.ERROR_URLMALFUNCTION);
		} catch (ProtocolException e) {
			strResult = con.getResources().getString(R.string.ERROR_PROTOCOL);
		} catch (FileNotFoundException e) {
			strResult = con.getResources().getString(
					R.string.ERROR_DOWNLOADING_FILE);
		} catch (IOException e) {
			// String.valueOf guards against a null message. A refused connection maps to a fixed
			// maintenance text rather than a localized string.
			if(String.valueOf(e.getMessage()).contains("Connection refused")){
				strResult = "ACCOUNT IS UNDER MAINTENANCE";
			}else{
				strResult = con.getResources().getString(
						R.string.server_error_connection_msg);
			}
			
		} catch (Exception e) {
			// Any other failure gets the generic localized exception message.
			strResult = con.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// The streams are closed in the order buffered wrapper, file, raw stream. Close errors
			// are ignored, so the return value is unaffected.
			try {
				if (in != null) {
					in.close();
				}
				if (outstream != null) {
					outstream.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {

			}
		}

		// The path can be non-empty even when copying fails partway, because it is assigned before
		// the file is opened; strResult tells the two cases apart.
		return downloadLocation;
	}

	/**
	 * Posts form-encoded credentials, remote path and version to the URL over HTTPS, using the
	 * certificate-based socket factory from Utility. It stores the RESTORE_STATUS header in
	 * strRestoreStatus and returns the body stream, unwrapped from gzip when the server reports
	 * that encoding. The caller owns the returned stream and closes it.
	 */
	private InputStream OpenHttpConnectionForFileDownload(String url,
			String userid, String password, String filename,
			String remotepath, String RevisionNum, String pvtKey,
			String dest_location) throws IOException,
			ClientProtocolException {
		InputStream partialResponse = null;
		try {

			if (pvtKey == null) {
				pvtKey = "";
			}
			// Each value is URL-encoded, so an "&" or "=" inside the password or path cannot split
			// the form body.
			String POST_PARAMETERS = "uid=" + URLEncoder.encode(userid, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
					+ URLEncoder.encode(remotepath, "UTF-8") + "&version="
					+ URLEncoder.encode(RevisionNum, "UTF-8");
			if (!pvtKey.equals("")) {
				POST_PARAMETERS += "&pvtkey="
						+ URLEncoder.encode(pvtKey, "UTF-8");
			}
			URL aUrl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) aUrl
					.openConnection();
			try {
				// All four certificate setup failures become an IOException with the same
				// localized message, so the caller's IOException handler reports them.
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(con
								.getApplicationContext()));
			} catch (CertificateException e1) {
				throw new IOException(con
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(con
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(con
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(con
						.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			// Because gzip is advertised here, the body may arrive compressed; this is handled
			// after the response arrives.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(con) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream outputStream = new DataOutputStream(
					conn.getOutputStream());
			outputStream.writeBytes(POST_PARAMETERS);

			outputStream.flush();
			outputStream.close();

			// Reading a header sends the request and waits for the response, so it must come after
			// the body is written and closed.
			strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}
			// For an HTTP error status, getInputStream throws IOException, which reaches the
			// caller through the handler below.
			partialResponse = conn.getInputStream();

			String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				GZIPInputStream gzipInputStream = new GZIPInputStream(
						partialResponse);
				partialResponse = gzipInputStream;
			}

			return partialResponse;

		} catch (ClientProtocolException e) {
			// The exception is rethrown as a new instance that carries only the original message.
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			String eMessage = e.getMessage();
			// When the original exception has no message, a localized fallback is used, so the
			// caller's "Connection refused" check and strResult always get some text.
			if (eMessage != null) {
				throw new IOException(eMessage);
			} else {
				throw new IOException(con.getResources().getString(
						R.string.server_error_connection_msg));
			}
		}
	}
	/**
	 * Looks up the server address again with the stored credentials on a new thread, so the
	 * download path is not blocked. Nothing here waits for the thread or reads its result.
	 */
	private void getServerThreadCall() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				SharedPreferences accountPreference = con.getSharedPreferences(
						"IDrivePrefFile", 0);
				String userName = accountPreference.getString("username", "");
				String passWord = accountPreference.getString("password", "");
				HttpUtils.getServerAddress(userName, passWord, con, false);
		    	}
			};
		Thread mythread = new Thread(runnable);
		mythread.start();
	}

	
}
