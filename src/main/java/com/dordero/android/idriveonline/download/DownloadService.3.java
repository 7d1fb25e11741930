package com.dordero.android.idriveonline.download;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import com.dordero.android.idriveonline.phone.ContactDetails;
import com.dordero.android.idriveonline.phone.Decompress;
import com.dordero.android.idriveonline.phone.NicknameDetails;
import com.dordero.android.idriveonline.phone.OrganizationDetails;
import com.dordero.android.idriveonline.phone.PhotoDetails;
import com.dordero.android.idriveonline.phone.WebsiteDetails;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * Restores contact data rows from a backup into the contacts provider. The organization, website
 * and nickname methods only queue operations on updateContacts and never apply them. updatePhotos
 * applies its own batch.
 */
public class DownloadService extends IntentService {

	/**
	 * A shared batch filled by updateOrganizations, updateWebsites and updateNicknames, in the
	 * order the entries are walked.
	 */
	private List<ContentProviderOperation> updateContacts;

	private String TAG = DownloadService.class.getName();

	private Context mContext;

	private Decompress decompress;

	/**
	 * Only while this is false does the next insert queue a RawContacts row with null account type
	 * and name. It is then set to true, so at most one such row is queued until it is reset.
	 */
	private boolean accountInfoAdded = true;

	/**
	 * Queues one update or insert per organization entry. Returns false for a null or empty list,
	 * or when an exception escapes the loop. Otherwise it returns true, even if every entry was
	 * skipped.
	 */
	private boolean updateOrganizations(ContactDetails contactDetails,
			boolean isContactExist, String mContactId) {

		boolean updateResult = false;

		Uri addOrgnization = ContactsContract.Data.CONTENT_URI;

		try {

			ArrayList<OrganizationDetails> orgList = contactDetails
					.getOrganization();
			if (orgList != null) {
				int listSize = orgList.size();
				OrganizationDetails orgDetails;
				// the result is true only once the whole list has been walked
				boolean listProcessed = false;
				for (int orgCounter = 0; orgCounter < listSize; orgCounter++) {
					orgDetails = orgList.get(orgCounter);
					boolean isDataExist = false;
					// Existing rows are looked up only for a contact already on the device. For a
					// new contact every entry becomes an insert.
					if (isContactExist) {
						// check whether Organization is already exist
						if ((orgDetails.getOrgDataID() != null)
								&& (orgDetails.getOrgDataID().trim().length() != 0)) {
							Cursor cursor = null;
							try {
								// The mimetype is part of the filter, so an id that now belongs to
								// a different kind of data row is not treated as an organization
								// to overwrite.
								cursor = mContext.getContentResolver().query(
										addOrgnization,
										new String[] { Data._ID },
										Data._ID
												+ " == ? and "
												+ ContactsContract.Data.MIMETYPE
												+ "=='"
												+ ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
												+ "'",
										new String[] { orgDetails.getOrgDataID()
												.trim() }, null);
								if (cursor != null) {
									if (cursor.getCount() > 0)
										isDataExist = true;
								}
							} catch (Exception e) {
								// A failed lookup leaves isDataExist false, so the entry falls
								// back to an insert.
								e.printStackTrace();
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}

						}
					}

					ContentValues orgValues = new ContentValues();

					// Inserting Organization details
					if (orgDetails.getType() != null) {
						// The generic DATAn columns carry the Organization fields: 1 company, 2
						// type, 3 label, 4 title, 5 department, 6 job description, 7 symbol, 8
						// phonetic name, 9 office location.
						orgValues
								.put(StructuredName.DATA2, orgDetails.getType());
						if ((orgDetails.getCompany() != null))
							orgValues
									.put(StructuredName.DATA1, orgDetails.getCompany());
						if ((orgDetails.getDepartment() != null))
							orgValues.put(StructuredName.DATA5,
									orgDetails.getDepartment());
						if ((orgDetails.getJobdesc() != null))
							orgValues.put(StructuredName.DATA6,
									orgDetails.getJobdesc());
						if ((orgDetails.getLocation() != null))
							orgValues.put(StructuredName.DATA9,
									orgDetails.getLocation());
						if ((orgDetails.getPhoneticname() != null))
							orgValues.put(StructuredName.DATA8,
									orgDetails.getPhoneticname());
						if ((orgDetails.getSymbol() != null))
							orgValues.put(StructuredName.DATA7,
									orgDetails.getSymbol());
						if ((orgDetails.getTitle() != null))
							orgValues.put(StructuredName.DATA4,
									orgDetails.getTitle());
						if ((orgDetails.getCustomlabel() != null))
							orgValues.put(StructuredName.DATA3,
									orgDetails.getCustomlabel());

						// Inserts are attached to the device's raw contact id when the contact
						// exists, and otherwise to the backup's id. Updates set no raw contact id
						// and keep the row's owner.
						if (isContactExist && !isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									mContactId);
						else if (!isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									contactDetails.getID());
						orgValues
								.put(ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

						// The update targets exactly the row found above, matched by trimmed id
						// and mimetype.
						if (isDataExist) {
							String id = orgDetails.getOrgDataID().trim();
							String selection = Data._ID + "=? and "
									+ ContactsContract.Data.MIMETYPE + "=?";
							String[] selectionArgs = new String[] {
									id,
									ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(addOrgnization)
									.withValues(orgValues)
									.withSelection(selection, selectionArgs)
									.build());
						} else {
							if (!accountInfoAdded) {
								// specifying account type as local phone
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)

												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());
								accountInfoAdded = true;
							}

							updateContacts.add(ContentProviderOperation
									.newInsert(addOrgnization)
									.withValues(orgValues).build());
						}

					}

					// Reached for skipped entries as well, so any non-empty list walked without an
					// exception yields true.
					listProcessed = true;
				}
				updateResult = listProcessed;
			}

		} catch (Exception e) {
			AppLogger.log(mContext, "restoreContacts"
					+ "  " + "Exception" + " "
					+ "updateOrganiztion" + " ::"
					+ Utility.getStackTrace(e));
		}

		return updateResult;
	}

	/**
	 * Follows the same rules as updateOrganizations. An entry needs a type, and its URL is stored
	 * even when null.
	 */
	private boolean updateWebsites(ContactDetails contactDetails,
			boolean isContactExist, String mContactId) {

		boolean updateResult = false;

		Uri addWebsite = ContactsContract.Data.CONTENT_URI;

		try {

			ArrayList<WebsiteDetails> websiteList = contactDetails
					.getWebsite();
			if (websiteList != null) {
				int listSize = websiteList.size();
				WebsiteDetails websiteDetails;
				// the result is true only once the whole list has been walked
				boolean listProcessed = false;
				for (int orgCounter = 0; orgCounter < listSize; orgCounter++) {
					websiteDetails = websiteList.get(orgCounter);
					boolean isDataExist = false;
					if (isContactExist) {
						// check whether Website is already exist
						if ((websiteDetails.getWebsiteDataID() != null)
								&& (websiteDetails.getWebsiteDataID().trim()
										.length() != 0)) {
							Cursor cursor = null;
							try {
								cursor = mContext
										.getContentResolver()
										.query(addWebsite,
												new String[] { Data._ID },
												Data._ID
														+ " == ? and "
														+ ContactsContract.Data.MIMETYPE
														+ "=='"
														+ ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE
														+ "'",
												new String[] { websiteDetails
														.getWebsiteDataID()
														.trim() }, null);
								if (cursor != null) {
									if (cursor.getCount() > 0)
										isDataExist = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}

						}
					}

					ContentValues orgValues = new ContentValues();

					// Inserting Website details
					if (websiteDetails.getType() != null) {
						
						orgValues.put(ContactsContract.CommonDataKinds.Website.TYPE,
								websiteDetails.getType());
						
						orgValues.put(ContactsContract.CommonDataKinds.Website.URL,
								websiteDetails.getWebsite());

						if (isContactExist && !isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									mContactId);
						else if (!isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									contactDetails.getID());
						orgValues
								.put(ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);

						if (isDataExist) {
							String id = websiteDetails.getWebsiteDataID().trim();
							String selection = Data._ID + "=? and "
									+ ContactsContract.Data.MIMETYPE + "=?";
							String[] selectionArgs = new String[] {
									id,
									ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(addWebsite)
									.withValues(orgValues)
									.withSelection(selection, selectionArgs)
									.build());
						} else {
							if (!accountInfoAdded) {
								// specifying account type as local phone
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)

												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());
								accountInfoAdded = true;
							}

							updateContacts.add(ContentProviderOperation
									.newInsert(addWebsite)
									.withValues(orgValues).build());
						}

					}

					listProcessed = true;
				}
				updateResult = listProcessed;
			}

		} catch (Exception e) {
			AppLogger.log(mContext, "restoreContacts"
					+ "  " + "Exception" + " "
					+ "updateWebsites" + " ::"
					+ Utility.getStackTrace(e));
		}

		return updateResult;
	}


	/**
	 * Follows the same rules as updateOrganizations. An entry needs a nickname type, and its name
	 * is stored even when null.
	 */
	private boolean updateNicknames(ContactDetails contactDetails,
			boolean isContactExist, String mContactId) {

		boolean updateResult = false;

		Uri addWebsite = ContactsContract.Data.CONTENT_URI;

		try {

			ArrayList<NicknameDetails> nicksList = contactDetails
					.getNicks();
			if (nicksList != null) {
				int listSize = nicksList.size();
				NicknameDetails nickNameDetails;
				// the result is true only once the whole list has been walked
				boolean listProcessed = false;
				for (int nickCounter = 0; nickCounter < listSize; nickCounter++) {
					nickNameDetails = nicksList.get(nickCounter);
					boolean isDataExist = false;
					if (isContactExist) {
						// check whether Nickname is already exist
						if ((nickNameDetails.getNickDataID() != null)
								&& (nickNameDetails.getNickDataID().trim()
										.length() != 0)) {
							Cursor cursor = null;
							try {
								cursor = mContext
										.getContentResolver()
										.query(addWebsite,
												new String[] { Data._ID },
												Data._ID
														+ " == ? and "
														+ ContactsContract.Data.MIMETYPE
														+ "=='"
														+ ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
														+ "'",
												new String[] { nickNameDetails
														.getNickDataID()
														.trim() }, null);
								if (cursor != null) {
									if (cursor.getCount() > 0)
										isDataExist = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}

						}
					}

					ContentValues orgValues = new ContentValues();

					// Inserting Nickname details
					if (nickNameDetails.getNickType() != null) {
						
						orgValues.put(ContactsContract.CommonDataKinds.Nickname.TYPE,
								nickNameDetails.getNickType());
						
						orgValues.put(ContactsContract.CommonDataKinds.Nickname.NAME,
								nickNameDetails.getNick());

						if (isContactExist && !isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									mContactId);
						else if (!isDataExist)
							orgValues.put(
									ContactsContract.Data.RAW_CONTACT_ID,
									contactDetails.getID());
						orgValues
								.put(ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

						if (isDataExist) {
							String id = nickNameDetails.getNickDataID().trim();
							String selection = Data._ID + "=? and "
									+ ContactsContract.Data.MIMETYPE + "=?";
							String[] selectionArgs = new String[] {
									id,
									ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE };
							updateContacts.add(ContentProviderOperation
									.newUpdate(addWebsite)
									.withValues(orgValues)
									.withSelection(selection, selectionArgs)
									.build());
						} else {
							if (!accountInfoAdded) {
								// specifying account type as local phone
								updateContacts
										.add(ContentProviderOperation
												.newInsert(
														ContactsContract.RawContacts.CONTENT_URI)
												.withValue(
														ContactsContract.RawContacts.ACCOUNT_TYPE,
														null)

												.withValue(
														ContactsContract.RawContacts.ACCOUNT_NAME,
														null).build());
								accountInfoAdded = true;
							}

							updateContacts.add(ContentProviderOperation
									.newInsert(addWebsite)
									.withValues(orgValues).build());
						}

					}

					listProcessed = true;
				}
				updateResult = listProcessed;
			}

		} catch (Exception e) {
			AppLogger.log(mContext, "restoreContacts"
					+ "  " + "Exception" + " "
					+ "updateNicknames" + " ::"
					+ Utility.getStackTrace(e));
		}

		return updateResult;
	}

	/**
	 * Restores each photo from the decompressed backup and applies the queued operations to the
	 * provider after each image. The result reflects the last image that reached a decision.
	 * Entries named "noimage" do not change it.
	 */
	private boolean updatePhotos(ContactDetails contactDetails,
			boolean isContactExist, String mContactId) {

		String TAG_NAME = "updatePhotos";

		boolean updateResult = false;
		
		ArrayList<ContentProviderOperation> updatePhotos = new ArrayList<ContentProviderOperation>();

		Uri addContactPhoto = ContactsContract.Data.CONTENT_URI;

		try {
			boolean isDataExist = false;
			Cursor cursor = null;
			PhotoDetails photoDetails;

			ArrayList<PhotoDetails> imageList = contactDetails.getPhoto();
			if (imageList == null)
				return updateResult;
			int listSize = imageList.size();

			ContentValues imagevalues = null;

			for (int imageCounter = 0; imageCounter < listSize; imageCounter++) {
				isDataExist = false;
				photoDetails = imageList.get(imageCounter);

				if (isContactExist) {
					// check whether photo is already exist
					if ((photoDetails.getPhotoName() != null)
							&& (photoDetails.getPhotoName().trim().length() != 0)) {

						// the photo file is named after its data row id
						String photoId = photoDetails.getPhotoName();
						// Drops the extension so the base name can be matched against Data._ID,
						// e.g. "123.jpg" becomes "123".
						if (photoId.contains(".")) {
							photoId = photoId.substring(0,
									photoId.lastIndexOf("."));
						}

						cursor = null;
						try {
							cursor = mContext.getContentResolver().query(
									addContactPhoto, new String[] { Data._ID },
									Data._ID + " == ? and "
											+ ContactsContract.Data.MIMETYPE
											+ "=='"
											+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
											+ "'",
									new String[] { photoId.trim() }, null);
							if (cursor != null) {
								if (cursor.getCount() > 0)
									isDataExist = true;
							}
						} catch (Exception e) {
							AppLogger.log(mContext, TAG+":: updatePhotos isContactExist Exception ::" + Utility.getStackTrace(e));
							// Unlike the other methods, a failed lookup here is taken as "row
							// exists", so the photo goes down the update path.
							isDataExist = true;
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

					}
				}

				imagevalues = new ContentValues();

				// Entries with no file name or the "noimage" marker have nothing to restore and
				// leave updateResult unchanged.
				if (photoDetails.getPhotoName() == null
						|| photoDetails.getPhotoName().equals("noimage")) { // nothing to restore
					continue;
				}

				ZipInputStream iStream=null;
				try{
					iStream = decompress.getInputStream(photoDetails
							.getPhotoName());
					
				}catch(Exception e){
					AppLogger.log(mContext, TAG+":: updatePhotos Exception ::" + e);
				}
				// A photo that cannot be opened from the archive is counted as success, not
				// failure.
				if (iStream == null) {
					updateResult = true;
					continue;
				}
				
				try {
					// decodeStream returns null for data it cannot decode. The compress call then
					// throws, and the inner catch marks this image as failed.
					Bitmap b = BitmapFactory.decodeStream(iStream);

					ByteArrayOutputStream stream = new ByteArrayOutputStream();

					// PNG is lossless, so the quality argument is ignored.
					b.compress(Bitmap.CompressFormat.PNG, 100, stream);
					imagevalues.put(StructuredName.DATA15, stream.toByteArray());

					if (isContactExist && !isDataExist)
						imagevalues.put(ContactsContract.Data.RAW_CONTACT_ID,
								mContactId);
					else if (!isDataExist)
						imagevalues.put(ContactsContract.Data.RAW_CONTACT_ID,
								contactDetails.getID());

					imagevalues
							.put(ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

					if (isDataExist) {
						// A null getPhotoDataID throws here and is handled by the inner catch like
						// any other failure for this image.
						String id = photoDetails.getPhotoDataID().trim();
						String selection = Data._ID + "=? and "
								+ ContactsContract.Data.MIMETYPE + "=?";
						String[] selectionArgs = new String[] {
								id,
								ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE };
						updatePhotos
								.add(ContentProviderOperation
										.newUpdate(addContactPhoto)
										.withValues(imagevalues)
										.withSelection(selection, selectionArgs)
										.build());
					} else {
						if (!accountInfoAdded){
							updatePhotos.add((ContentProviderOperation.newInsert(
									ContactsContract.RawContacts.CONTENT_URI))
									.withValue(
											ContactsContract.RawContacts.ACCOUNT_TYPE,
											null)
									.withValue(
											ContactsContract.RawContacts.ACCOUNT_NAME,
											null).build());
							accountInfoAdded = true;
						}
						updatePhotos.add((ContentProviderOperation
								.newInsert(addContactPhoto))
								.withValues(imagevalues).build());
					}

					// The provider is written once per image rather than once per contact, and
					// failures are swallowed so later images still run.
					if (updatePhotos.size() > 0) {
						try {
							mContext.getContentResolver().applyBatch(
									ContactsContract.AUTHORITY, updatePhotos);
						} catch (Exception e) {
							// a failed batch does not fail the photo restore
						}
					}

				} catch (Exception e) {
					AppLogger.log(mContext, "restoreContacts" + "  "
							+ "Exception1" + " " + TAG_NAME + " ::"
							+ Utility.getStackTrace(e));
					updateResult = false;
					continue;
				}

				// Overwrites any earlier failure, so a later success turns the whole result true.
				updateResult = true;
			}
		} catch (Exception getExisting) {
			AppLogger.log(mContext, "restoreContacts" + "  " + "Exception2"
					+ " " + TAG_NAME + " ::" + Utility.getStackTrace(getExisting));
			// Any exception outside the per-image handling aborts the remaining images and reports
			// failure.
			updateResult = false;
		}

		return updateResult;
	}

}
