/*
 * Shows one contact's details: a name heading, one list row per phone, email, IM, address,
 * nickname, organisation, note and website entry, and a photo fetched from a backup server.
 * onCreate reads the contact and download settings from the intent extras, builds the heading,
 * starts DownloadTask when a photo is named, and binds MyListAdapter. The task runs
 * getFileFromServer on a worker thread; that method posts credentials over HTTPS, saves the
 * response under external storage and returns the saved path. onDownloadTaskCompleted then decodes
 * that file into the image view. Back key and onDestroy detach and cancel the task.
 */
package com.dordero.android.idriveonline.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.phone.AddressDetails;
import com.dordero.android.idriveonline.phone.ContactDetails;
import com.dordero.android.idriveonline.phone.EmailDetails;
import com.dordero.android.idriveonline.phone.IMDetails;
import com.dordero.android.idriveonline.phone.NicknameDetails;
import com.dordero.android.idriveonline.phone.OrganizationDetails;
import com.dordero.android.idriveonline.phone.PhoneDetails;
import com.dordero.android.idriveonline.phone.WebsiteDetails;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class ContactDetailView extends Activity {

	TextView textView1;
	ListView listView1;
	/**
	 * Replaced in onCreate by the contact from the intent extras. MyListAdapter and getView read
	 * this field, so it must be set before the adapter is built.
	 */
	ContactDetails contactDetails = new ContactDetails();

	MyListAdapter listAdapter;

	ImageView imgView;
	/**
	 * Stays null unless onCreate found a photo name, so every use checks for null first.
	 */
	private DownloadTask downloadTask;
	private String strUsername = "", strPassword = "";
	/**
	 * Loaded in getFileFromServer and then reused by OpenHttpConnectionForFileDownload, which
	 * assumes it is already set.
	 */
	private SharedPreferences settings;
	private Context mContext;
	private String acctType;
	/**
	 * Written by OpenHttpConnectionForFileDownload from a response header, or set to "" when the
	 * header is absent. getFileFromServer reads it right after the connection opens to decide
	 * whether the body is an error or the file.
	 */
	private String strRestoreStatus;
	private XMLParser parser;
	/**
	 * Server folder from the extras. onCreate extends it with the photo name, and the result is
	 * sent as the remote path of the download.
	 */
	private String path="";

	private boolean isMyPhone;
	private String strversion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailview);
		mContext = getApplicationContext();
		textView1 = (TextView) findViewById(R.id.textView1);
		imgView = (ImageView) findViewById(R.id.imageView1);

		// Assumes the launching intent supplied a "contact" extra; a missing bundle or contact
		// would fail on the next lines.
		Bundle extras = getIntent().getExtras();
		contactDetails = (ContactDetails) extras.getSerializable("contact");
		isMyPhone=extras.getBoolean("isMyPhone");
		strversion=extras.getString("strversion");
		path=extras.getString("path");
		String name = "";
		String displayName = contactDetails.getDisplayName();
		String givenName = contactDetails.givenName;
		String middleName = contactDetails.middleName;
		String lastName = contactDetails.familyName;
		String suffix = contactDetails.suffix;
		String prefix = contactDetails.prefix;

		// A display name wins outright. Otherwise non-null parts are joined in prefix, given,
		// middle, family, suffix order, each followed by a space except the suffix. For example
		// prefix "Dr", given "Ann", family "Lee" gives "Dr Ann Lee " with a trailing space.
		if (displayName != null) {
			name = name + displayName;
		} else {
			if (prefix != null)
				name = name + prefix + " ";
			if (givenName != null)
				name = name + givenName + " ";
			if (middleName != null)
				name = name + middleName + " ";
			if (lastName != null)
				name = name + lastName + " ";
			if (suffix != null)
				name = name + suffix;
		}
		// Names that are empty or only spaces fall back to the first non-blank company name, or
		// "NO NAME".
		if (name.trim().equalsIgnoreCase("") == true)
			name = getOrganisationName(contactDetails);
		textView1.setText(name);
		// Only the first photo entry is used. The name "noimage" means there is nothing to fetch.
		if (contactDetails.photo != null) {
			String imageName = contactDetails.photo.get(0).getPhotoName();
			if (imageName != null && imageName.equals("noimage") == false) {

				String savePath="";
				String photoPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/" + getApplication().getPackageName();
				// The remote path becomes folder plus "/" plus file name, for example
				// "/backup/photos" and "a.jpg" give "/backup/photos/a.jpg".
				path=path+"/"+imageName;
				// Photos for this phone with no version string are saved under "contact"; all
				// others go under "contact/other", so the two kinds of file stay apart.
				if (isMyPhone && strversion.equals("")) {
					savePath = photoPath + "/contact";
				} else {
					savePath = photoPath + "/contact/other";
				}
				downloadTask=new DownloadTask(ContactDetailView.this);
				// From Ice Cream Sandwich on, plain execute() runs tasks one at a time, so the
				// thread pool is requested to avoid waiting behind other tasks. The six parameters
				// map in order to getFileFromServer's fileName, path, restoreStatus, username, hid
				// and fileSavingPath; the empty username is filled from preferences there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageName, path,"1","","0",savePath);
				} else {
					downloadTask.execute(imageName,path,"1","","0",savePath);
				}
			}
		}
		listAdapter = new MyListAdapter(this);
		listView1 = (ListView) findViewById(R.id.listView1);
		listView1.setAdapter(listAdapter);
	}

	/**
	 * Walks the organisation list and stops at the first entry whose company is non-null and not
	 * blank. Null entries are skipped. For example entries [null, company "  ", company "Beta"]
	 * return "Beta". A null list, or no usable company, returns "NO NAME".
	 */
	private String getOrganisationName(ContactDetails contactDetails2) {
		String orgName = "";

		ArrayList<OrganizationDetails> organization = contactDetails2
				.getOrganization();
		if (organization != null) {
			for (int i = 0; i < organization.size(); i++) {
				OrganizationDetails organizationDetails = organization.get(i);
				if (organizationDetails != null) {

					orgName = organizationDetails.getCompany();
					// A blank company resets nothing but moves on, so after the loop orgName may
					// still hold the last blank value; the check below turns that into "NO NAME".
					if (orgName == null
							|| orgName.trim().equalsIgnoreCase("") == true) {
						continue;
					} else {
						break;
					}
				}
			}
			if (orgName == null || orgName.trim().equalsIgnoreCase("") == true)
				orgName = "NO NAME";
		} else
			orgName = "NO NAME";
		return orgName;
	}

	/**
	 * One list row: which section it comes from and its position in that section's list on
	 * contactDetails.
	 */
	class MyClass {
		Type type;
		int index;
	}

	/**
	 * Flattens the contact's sections into one row list and renders each row by looking the entry
	 * up again in contactDetails.
	 */
	class MyListAdapter extends BaseAdapter {

		LayoutInflater layoutInflater;
		ArrayList<MyClass> arrList = new ArrayList<MyClass>();
		Context mContext;

		/**
		 * Rows are added in a fixed order: phones, emails, IMs, addresses, nicknames,
		 * organisations, notes, websites. Null sections add nothing. For example 2 phones and 1
		 * email give rows (PHONE,0), (PHONE,1), (EMAIL,0).
		 */
		public MyListAdapter(Context mContext) {
			super();
			this.mContext = mContext;
			layoutInflater = LayoutInflater.from(mContext);
			MyClass myObj;
			if (contactDetails != null) {
				if (contactDetails.phones != null) {
					for (int i = 0; i < contactDetails.phones.size(); i++) {
						myObj = new MyClass();
						myObj.index = i;
						myObj.type = Type.PHONE;
						arrList.add(myObj);
					}
				}

				if (contactDetails.emails != null) {
					for (int i = 0; i < contactDetails.emails.size(); i++) {
						myObj = new MyClass();
						myObj.index = i;
						myObj.type = Type.EMAIL;
						arrList.add(myObj);
					}
				}
				if (contactDetails.im != null) {
					for (int i = 0; i < contactDetails.im.size(); i++) {
						myObj = new MyClass();
						myObj.index = i;
						myObj.type = Type.IM;
						arrList.add(myObj);
					}
				}
				if (contactDetails.address != null) {
					for (int i = 0; i < contactDetails.address.size(); i++) {
						myObj = new MyClass();
						myObj.index = i;
						myObj.type = Type.ADDRESS;
						arrList.add(myObj);
					}
				}
				if (contactDetails.nicks != null) {
					for (int i = 0; i < contactDetails.nicks.size(); i++) {
						myObj = new MyClass();
						myObj.index = i;
						myObj.type = Type.NICK;
						arrList.add(myObj);
					}
				}

				if (contactDetails.organization != null) {
					for (int i = 0; i < contactDetails.organization.size(); i++) {
						myObj = new MyClass();
						myObj.index = i;
						myObj.type = Type.ORGANISATION;
						arrList.add(myObj);
					}
				}

				if (contactDetails.note != null) {
					for (int i = 0; i < contactDetails.note.size(); i++) {
						myObj = new MyClass();
						myObj.index = i;
						myObj.type = Type.NOTE;
						arrList.add(myObj);
					}
				}
				if (contactDetails.website != null) {
					for (int i = 0; i < contactDetails.website.size(); i++) {
						myObj = new MyClass();
						myObj.index = i;
						myObj.type = Type.WEBSITE;
						arrList.add(myObj);
					}
				}
			}

		}

		@Override
		public int getCount() {
			return arrList.size();
		}

		@Override
		public Object getItem(int position) {
			return arrList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Position doubles as the id; the row list never changes after construction.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyClass myObj = (MyClass) getItem(position);

			String phoneNumber, phoneLabel;
			PhoneDetails phoneDetails;
			EmailDetails emailDetails;
			IMDetails imDetails;
			AddressDetails addressDetails;
			NicknameDetails nickDetails;
			OrganizationDetails orgDetails;
			String[] notes;
			WebsiteDetails webDetails;

			// A new row is inflated on every call instead of reusing convertView, so no label or
			// text from a previously shown row can carry over.
			convertView = layoutInflater.inflate(R.layout.detailview_row, null);

			TextView textView1 = (TextView) convertView
					.findViewById(R.id.textView1);
			TextView textView2 = (TextView) convertView
					.findViewById(R.id.textView2);

			// Each case sets textView1 to a label and textView2 to the value. When a type code
			// matches no branch, textView1 keeps whatever text the row layout gives it.
			switch (myObj.type) {
			case PHONE:
				// Phone type codes are compared one by one as strings, and each match sets a label
				// resource. Code "0" means a custom label: blank custom text shows the generic
				// custom label, and otherwise the phone label resource is followed by the custom
				// text. Entries with a null number leave both views at their layout text.
				phoneDetails = contactDetails.phones.get(myObj.index);
				String customText = phoneDetails.getCustomLabel();
				phoneNumber = phoneDetails.getPhone();
				phoneLabel = phoneDetails.getPhoneType();
				if (phoneNumber != null) {
					if (phoneLabel != null) {
						if (phoneLabel.equalsIgnoreCase("19") == true) {
							textView1.setText(R.string.phone_assistant);
						}
						if (phoneLabel.equalsIgnoreCase("8") == true) {
							textView1.setText(R.string.phone_callback);
						}
						if (phoneLabel.equalsIgnoreCase("9") == true) {
							textView1.setText(R.string.phone_car);
						}
						if (phoneLabel.equalsIgnoreCase("10") == true) {
							textView1.setText(R.string.phone_main);
						}
						if (phoneLabel.equalsIgnoreCase("5") == true) {
							textView1.setText(R.string.home_fax);// PHONE_HOME_FAX
						}
						if (phoneLabel.equalsIgnoreCase("4") == true) {
							textView1.setText(R.string.work_fax);
						}
						if (phoneLabel.equalsIgnoreCase("1") == true) {
							textView1.setText(R.string.phone_home);
						}
						if (phoneLabel.equalsIgnoreCase("11") == true)// PHONE_ISDN
						{
							textView1.setText(R.string.phone_ISDN);
						}
						if (phoneLabel.equalsIgnoreCase("12") == true)// phone_main
						{
							textView1.setText(R.string.phone_main);
						}
						if (phoneLabel.equalsIgnoreCase("20") == true)// phone_mms
						{
							textView1.setText(R.string.phone_MMS);
						}
						if (phoneLabel.equalsIgnoreCase("2") == true) {
							textView1.setText(R.string.phone_mobile);
						}
						if (phoneLabel.equalsIgnoreCase("7") == true) {
							textView1.setText(R.string.phone_other);
						}
						if (phoneLabel.equalsIgnoreCase("13") == true) {
							textView1.setText(R.string.other_fax);
						}
						if (phoneLabel.equalsIgnoreCase("6") == true) {
							textView1.setText(R.string.other_pager);
						}
						if (phoneLabel.equalsIgnoreCase("14") == true)// phone_radio
						{
							textView1.setText(R.string.phone_radio);
						}
						if (phoneLabel.equalsIgnoreCase("15") == true) {
							textView1.setText(R.string.phone_telex);
						}
						if (phoneLabel.equalsIgnoreCase("16") == true) {
							textView1.setText(R.string.phone_TTD);
						}
						if (phoneLabel.equalsIgnoreCase("3") == true) {
							textView1.setText(R.string.phone_work);
						}
						if (phoneLabel.equalsIgnoreCase("17") == true) {
							textView1.setText(R.string.work_mobile);
						}
						if (phoneLabel.equalsIgnoreCase("18") == true)// phone_work_pager
						{
							textView1.setText(R.string.work_pager);
						}
						if (phoneLabel.equalsIgnoreCase("0") == true) {
							if (customText != null) {
								if (customText.trim()
										.equalsIgnoreCase("") == true) {
									textView1.setText(R.string.phone_custom);
								} else
									textView1.setText(getResources().getString(
											R.string.phone)
											+ customText);
							}
						}
					} else {
						// With no type code at all, the custom text alone decides the label, using
						// the same blank and non-blank rules as code "0".
						if (customText != null) {

							if (customText.trim()
									.equalsIgnoreCase("") == true) {
								textView1.setText(R.string.phone_custom);
							} else
								textView1.setText(getResources().getString(
										R.string.phone)
										+ customText);
						}
					}
					textView2.setText(phoneNumber);

				}
				break;
			case EMAIL:
				emailDetails = contactDetails.emails.get(myObj.index);
				String customText1 = emailDetails.getCustomLabel();

				String emailID = emailDetails.getEmail();
				String emailLabel = emailDetails.getEmailType();

				// Made non-empty-safe here so the branch below, which has no null check, can trim
				// it.
				if (customText1 == null)
					customText1 = "";
				if (emailID != null) {
					if (emailLabel != null) {
						if (emailLabel.equalsIgnoreCase("1") == true) {
							textView1.setText(R.string.email_home);
						}
						if (emailLabel.equalsIgnoreCase("4") == true) {
							textView1.setText(R.string.email_mobile);
						}
						if (emailLabel.equalsIgnoreCase("3") == true) {
							textView1.setText(R.string.email_other);
						}
						if (emailLabel.equalsIgnoreCase("2") == true) {
							textView1.setText(R.string.email_work);
						}
						// Code "0" means a custom email label, using the same blank and non-blank
						// rules as phones but with the email text-box prefix.
						if (emailLabel.equalsIgnoreCase("0") == true) {
							if (customText1 != null) {
								if (customText1.trim().equalsIgnoreCase("") == true) {
									textView1.setText(R.string.email_custom);
								} else
									textView1
											.setText(getResources().getString(
													R.string.email_text_box)
													+ customText1);
							}
						}

					} else {
						if (customText1.trim().equalsIgnoreCase("") == true) {
							textView1.setText(R.string.email_custom);
						} else
							textView1.setText(getResources().getString(
									R.string.email_text_box)
									+ customText1);
					}
					textView2.setText(emailID);

				}
				break;
			case IM:
				imDetails = contactDetails.im.get(myObj.index);
				String customService = imDetails.getCustomService(), imID = imDetails
						.getImID(), imService = imDetails.getImService();
				if (imID != null) {
					if (imService != null) {
						// Service codes map to fixed service names. Code "-1" marks a custom
						// service, whose own text is shown, or the generic custom label when that
						// text is blank. A null custom service leaves the label unset.
						if (imService.equalsIgnoreCase("0") == true) {
							textView1.setText("AIM");
						}
						if (imService.equalsIgnoreCase("5") == true) {
							textView1.setText("GOOGLE TALK");
						}
						if (imService.equalsIgnoreCase("6") == true) {
							textView1.setText("ICQ");
						}
						if (imService.equalsIgnoreCase("7") == true) {
							textView1.setText("JABBER");
						}
						if (imService.equalsIgnoreCase("1") == true) {
							textView1.setText("MSN");
						}
						if (imService.equalsIgnoreCase("8") == true) {
							textView1.setText("NETMEETING");
						}
						if (imService.equalsIgnoreCase("4") == true) {
							textView1.setText("QQ");
						}
						if (imService.equalsIgnoreCase("3") == true) {
							textView1.setText("SKYPE");
						}
						if (imService.equalsIgnoreCase("2") == true) {
							textView1.setText("YAHOO");
						}
						if (imService.equalsIgnoreCase("-1") == true) {
							if (customService != null) {
								if (customService.trim().equalsIgnoreCase("") == true) {
									textView1.setText(R.string.IM_custom);
								} else
									textView1.setText(customService);
							}
						}
					} else {
						if (customService != null) {
							if (customService.trim().equalsIgnoreCase("") == true) {
								textView1.setText(R.string.IM_custom);
							} else
								textView1.setText(customService);
						}
					}
					textView2.setText(imID);

				}
				break;
			case ADDRESS:
				addressDetails = contactDetails.address.get(myObj.index);
				String city = addressDetails.getCity();
				String country = addressDetails.getCountry();
				String customLabel = addressDetails.getCustomlabel();
				String formatedAddrs = addressDetails.getFormattedaddress();
				String neighbourhood = addressDetails.getNeighbourhood();
				String poBox = addressDetails.getPobox();
				String postCode = addressDetails.getPostcode();
				String region = addressDetails.getRegion();
				String street = addressDetails.getStreet();
				String type = addressDetails.getType();
				boolean isCommaAdded = false;
				if (customLabel == null)
					customLabel = "";
				// Codes "1" to "3" choose fixed address labels. Code "0", or no code, uses the
				// custom label followed by the address resource, or the custom-address label when
				// blank. customLabel was made non-null above, so its null checks always pass.
				if (type != null) {
					if (type.equalsIgnoreCase("1") == true) {
						textView1.setText(R.string.home_address);
					}
					if (type.equalsIgnoreCase("2") == true) {
						textView1.setText(R.string.work_address);
					}
					if (type.equalsIgnoreCase("3") == true) {
						textView1.setText(R.string.other_address);
					}
					if (type.equalsIgnoreCase("0") == true) {
						if (customLabel != null) {
							if (customLabel.trim().equalsIgnoreCase("") == true) {
								textView1.setText(R.string.custom_address);
							} else
								textView1.setText(customLabel
										+ getResources().getString(
												R.string.address));
						}
					}
				} else {
					if (customLabel != null) {
						if (customLabel.trim().equalsIgnoreCase("") == true) {
							textView1.setText(R.string.custom_address);
						} else
							textView1.setText(customLabel
									+ getResources().getString(
											R.string.address));
					}
				}
				// A non-blank formatted address is shown as is. Otherwise the non-blank parts are
				// joined with "," in street, PO box, neighbourhood, city, postcode, region,
				// country order. isCommaAdded becomes true after the first part so only later
				// parts get a comma. For example street "1 Main St", city "Springfield", country
				// "US" give "1 Main St,Springfield,US".
				String address = "";
				if (formatedAddrs != null
						&& formatedAddrs.trim().equalsIgnoreCase("") == false) {
					address = address + formatedAddrs;
				} else {
					if (street != null
							&& street.trim().equalsIgnoreCase("") == false) {
						address = address + street;
						isCommaAdded = true;
					}
					if (poBox != null
							&& poBox.trim().equalsIgnoreCase("") == false) {
						if (isCommaAdded == false) {
							address = address + poBox;
							isCommaAdded = true;
						} else {
							address = address + "," + poBox;
						}
					}
					if (neighbourhood != null
							&& neighbourhood.trim().equalsIgnoreCase("") == false) {
						if (isCommaAdded == false) {
							address = address + neighbourhood;
							isCommaAdded = true;
						} else {
							address = address + "," + neighbourhood;
						}
					}
					if (city != null
							&& city.trim().equalsIgnoreCase("") == false) {
						if (isCommaAdded == false) {
							address = address + city;
							isCommaAdded = true;
						} else {
							address = address + "," + city;
						}
					}
					if (postCode != null
							&& postCode.trim().equalsIgnoreCase("") == false) {
						if (isCommaAdded == false) {
							address = address + postCode;
							isCommaAdded = true;
						} else {
							address = address + "," + postCode;
						}
					}
					if (region != null
							&& region.trim().equalsIgnoreCase("") == false) {
						if (isCommaAdded == false) {
							address = address + region;
							isCommaAdded = true;
						} else {
							address = address + "," + region;
						}
					}
					if (country != null
							&& country.trim().equalsIgnoreCase("") == false) {
						if (isCommaAdded == false) {
							address = address + country;
							isCommaAdded = true;
						} else {
							address = address + "," + country;
						}
					}
				}
				// Unlike other sections, the address text is set even when every part is blank, so
				// the row shows an empty value.
				textView2.setText(address);
				break;
			case NICK:
				nickDetails = contactDetails.nicks.get(myObj.index);
				String nick = nickDetails.getNick(), nickType = nickDetails
						.getNickType();
				String nickCustomLabel = nickDetails.getCustomLabel();

				// Codes "1" to "5" pick fixed nickname labels. Code "0", or no code, shows the
				// custom label when it is non-blank and the plain nickname label otherwise.
				if (nick != null) {
					if (nickType != null) {
						if (nickType.equalsIgnoreCase("1") == true) {
							textView1.setText(R.string.nickname);
						}
						if (nickType.equalsIgnoreCase("5") == true) {
							textView1.setText(R.string.nickname_initials);
						}
						if (nickType.equalsIgnoreCase("3") == true) {
							textView1.setText(R.string.nickname_maiden);
						}
						if (nickType.equalsIgnoreCase("2") == true) {
							textView1.setText(R.string.nickname_other);
						}
						if (nickType.equalsIgnoreCase("4") == true) {
							textView1.setText(R.string.nickname_short);
						}
						if (nickType.equalsIgnoreCase("0") == true) {
							if (nickCustomLabel != null) {
								if (nickCustomLabel.trim().equalsIgnoreCase(
										"") == true) {
									textView1.setText(R.string.nickname);
								} else
									textView1.setText(nickCustomLabel);
							} else {
								textView1.setText(R.string.nickname);
							}
						}

					} else {
						if (nickCustomLabel != null) {
							if (nickCustomLabel.trim().equalsIgnoreCase("") == true) {
								textView1.setText(R.string.nickname);
							} else
								textView1.setText(nickCustomLabel);
						} else {
							textView1.setText(R.string.nickname);
						}
					}
					textView2.setText(nick);
				}
				break;
			case ORGANISATION:
				orgDetails = contactDetails.organization.get(myObj.index);
				String companyName, jobTitle, officeLocation, jobDesc, department;
				String orgPhoneticName;
				String orgDetailsString = "";
				companyName = orgDetails.getCompany();
				jobTitle = orgDetails.getTitle();
				String orgType = orgDetails.getType();
				department = orgDetails.getDepartment();
				jobDesc = orgDetails.getJobdesc();
				officeLocation = orgDetails.getLocation();
				orgPhoneticName = orgDetails.getPhoneticname();
				String custText = orgDetails.getCustomlabel();
				// Builds a multi-line block with one line per non-blank field, each starting with
				// its label resource and ending in "\n". Fields are added in company, title,
				// department, description, location, phonetic name order, so the text ends with a
				// newline whenever any field is present.
				if (companyName != null
						&& companyName.trim().equalsIgnoreCase("") == false) {
					orgDetailsString = getResources().getString(
							R.string.company)
							+ companyName + "\n";
				}
				if (jobTitle != null
						&& jobTitle.trim().equalsIgnoreCase("") == false) {
					orgDetailsString = orgDetailsString
							+ getResources().getString(R.string.title_contact)
							+ jobTitle + "\n";
				}
				if (department != null
						&& department.trim().equalsIgnoreCase("") == false) {
					orgDetailsString = orgDetailsString
							+ getResources().getString(R.string.department)
							+ department + "\n";
				}
				if (jobDesc != null
						&& jobDesc.trim().equalsIgnoreCase("") == false) {
					orgDetailsString = orgDetailsString
							+ getResources().getString(R.string.job_description)
							+ jobDesc + "\n";
				}
				if (officeLocation != null
						&& officeLocation.trim().equalsIgnoreCase("") == false) {
					orgDetailsString = orgDetailsString
							+ getResources().getString(R.string.location)
							+ officeLocation + "\n";
				}
				if (orgPhoneticName != null
						&& orgPhoneticName.trim().equalsIgnoreCase("") == false) {
					orgDetailsString = orgDetailsString
							+ getResources().getString(R.string.phonetic_name)
							+ orgPhoneticName + "\n";
				}
				textView2.setText(orgDetailsString);
				textView1.setText(R.string.organisation);
				break;
			case NOTE:
				// The loop skips index 0 and joins the remaining non-null strings with no
				// separator. For example ["x", "a", null, "b"] gives "ab".
				notes = contactDetails.note.get(myObj.index);
				String noteString = "";
				for (int i = 0; i < notes.length; i++) {
					String s = notes[i];
					if (s != null && i > 0) {
						noteString = noteString + s;
					}
				}
				textView1.setText(R.string.notes);
				textView2.setText(noteString);
				break;
			case WEBSITE:
				webDetails = contactDetails.website.get(myObj.index);
				String webURL = webDetails.getWebsite();
				String webType = webDetails.getType();
				if (webURL != null) {
					// An else-if chain maps website type codes to labels; an unknown code or a
					// missing code falls back to the generic website label.
					if (webType != null) {
						if (webType.equalsIgnoreCase("2") == true) {
							textView1.setText(R.string.blog);
						} else if (webType.equalsIgnoreCase("6") == true) {
							textView1.setText(R.string.ftp);
						} else if (webType.equalsIgnoreCase("4") == true) {
							textView1.setText(R.string.home);
						} else if (webType.equalsIgnoreCase("1") == true) {
							textView1.setText(R.string.homepage);
						} else if (webType.equalsIgnoreCase("7") == true) {
							textView1.setText(R.string.other);
						} else if (webType.equalsIgnoreCase("3") == true) {
							textView1.setText(R.string.profile);
						} else if (webType.equalsIgnoreCase("5") == true) {
							textView1.setText(R.string.work);
						} else {
							textView1.setText(R.string.website);
						}
					} else
						textView1.setText(R.string.website);

					textView2.setText(webURL);
				}
				break;
			default:
				break;
			}
			return convertView;
		}

	}

	/**
	 * Section kinds for rows; the order of declaration does not set row order, which the adapter
	 * constructor fixes.
	 */
	enum Type {
		PHONE, EMAIL, IM, ADDRESS, NICK, ORGANISATION, NOTE, WEBSITE
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		// Detaching before cancelling means that a completion already on its way finds a null
		// activity and touches no views of this closing screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(downloadTask!=null){
				downloadTask.setActivity(null);
				downloadTask.cancel(true);
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onDestroy() {
		// Same detach and cancel as the back key, and the image is cleared so the view drops its
		// bitmap. The whole body, including super.onDestroy, sits in the try, so any exception
		// here is only logged.
		try{
			if(downloadTask!=null){
				downloadTask.setActivity(null);
				downloadTask.cancel(true);
			}
			imgView.setImageBitmap(null);
			
			super.onDestroy();
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Runs the photo download off the main thread and reports back through a replaceable activity
	 * reference, so the activity can be detached while the task is running.
	 */
	private class DownloadTask extends AsyncTask<String, Void, Void> {

		private ContactDetailView activity;
		/**
		 * Set once onPostExecute runs; lets setActivity deliver a result that arrived while no
		 * activity was attached.
		 */
		private boolean completed = false;
		private String strResult = "";

		private DownloadTask(ContactDetailView activity) {
			this.activity = activity;
		}

		public String getResult() {
			return strResult;
		}

		/**
		 * Shows dialog 0, the loading dialog built by onCreateDialog, before the background work
		 * starts.
		 */
		protected void onPreExecute() {
			activity.showDialog(0);
		}

		@Override
		protected Void doInBackground(String... params) {

			// strResult holds the saved file path, or "" when nothing was saved; getResult hands
			// it to onDownloadTaskCompleted.
			strResult = getFileFromServer(params[0], params[1],params[2],params[3],params[4], params[5]);

			return null;
		}

		protected void onPostExecute(Void unused) {
			completed = true;
			notifyActivityTaskCompleted();
		}

		/**
		 * Passing null detaches the task. Passing an activity after completion delivers the
		 * finished result to it at once.
		 */
		private void setActivity(ContactDetailView activity) {
			this.activity = activity;
			if (completed) {
				notifyActivityTaskCompleted();
			}
		}

		/**
		 * Removes the loading dialog and hands control to the activity only while one is attached.
		 */
		private void notifyActivityTaskCompleted() {
			if (null != activity) {
				activity.removeDialog(0);
				activity.onDownloadTaskCompleted();
			}
		}

	}

	/**
	 * An empty or failed result path names no existing file, so the image view is left unchanged.
	 * The stream is closed after decoding; if opening it failed, decodeStream receives null.
	 */
	public void onDownloadTaskCompleted() {
		String path = downloadTask.getResult();
		File f = new File(path);
		if (f.exists() && f.canRead()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(path);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = BitmapFactory.decodeStream(fis);
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			imgView.setImageBitmap(bitmap);
		}
	}

	

	/**
	 * Runs on the worker thread. It loads credentials and the account type from preferences, picks
	 * the endpoint, opens the download, then either parses an error body or copies the body to
	 * fileSavingPath/fileName. It returns the saved path, or "" when the server reports an error,
	 * the target escapes the folder, or a ProtocolException or general exception occurs. Some
	 * other caught exceptions keep the path already set, so the caller still checks that the file
	 * exists.
	 */
	private String getFileFromServer(String fileName, String path,String restoreStatus,String username,String hid,
			String fileSavingPath) {
		File rootDir = Environment.getExternalStorageDirectory();
		InputStream inputStream = null;
		BufferedInputStream in = null;
		FileOutputStream out = null;
		byte[] buf = new byte[1024];
		String encKey = "";
		String savingPath = "";
		File fileCreateDir = null;

		// The save folder is created first, with parents, so that the output stream below can be
		// opened.
		fileCreateDir = new File(fileSavingPath);
		if (fileCreateDir.exists() == false) {
			fileCreateDir.mkdirs();
		}
		settings = getSharedPreferences("IDrivePrefFile", 0);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		acctType = settings.getString("acctype", acctType);
					
		// An empty username argument, as sent by onCreate, falls back to the stored username.
		if(username==null || username.equals(""))
			username=strUsername;
		
		
		// for EVS accounts the decrypted private key is sent in place of the user name
		if (acctType.equalsIgnoreCase("evs") == true) {
			encKey = settings.getString("encpassword", "");
			if (encKey == null)
				encKey = "";
			if (encKey != null && encKey.equalsIgnoreCase("") == false)
				encKey = Utility.getDecryptedPvtKey(
						getApplicationContext(), encKey);
			username=encKey;
		}
		
		
		String evsHost = "";
		String errorMessage="";
		String strUrl="";
		// Accounts of type "evs" use the host stored under "servername"; all others use one fixed
		// endpoint.
		if (acctType.equalsIgnoreCase("evs") == true) {
			evsHost = settings.getString("servername", "");
			strUrl = "https://" + evsHost+ "/sc/evs/downloadFile";
		} else {
			strUrl = "https://app.cloudbackup.example/cloudbackup/appjsp/LiteRestore.jsp";
		}
		

		try {
			// The stored username and password authenticate the request, while the local username
			// variable (the private key for "evs" accounts) travels as the encKey argument. This
			// call also sets strRestoreStatus, which the next check relies on.
			inputStream = OpenHttpConnectionForFileDownload(strUrl,
					strUsername, strPassword, fileName, path, "1",username,hid);
			in = new BufferedInputStream(inputStream);
			// the server reports a failed restore in a header; the body holds the error message
			if(strRestoreStatus.equalsIgnoreCase("ERROR")==true){
				// The whole body is read into memory in 8000-byte chunks and decoded as UTF-8
				// before it is parsed as XML.
				ByteArrayOutputStream byteArray=new ByteArrayOutputStream();
				byte buffer[]=new byte[8000];
				int count;
				while((count=inputStream.read(buffer))>=0){
					byteArray.write(buffer,0,count);						
				}
				buffer=byteArray.toByteArray();
				String strResponse=new String(buffer, "UTF-8");
				if(strResponse.trim().equals("") == false){
					if (acctType.equalsIgnoreCase("evs") == true) {
			            parser = new XMLParser(8 ,getApplicationContext());
					}
		            else {
		                parser = new XMLParser(6 ,getApplicationContext());
		            }
					parser.parseDocument(strResponse);
					parser.getResponse();
					errorMessage=parser.getErrorMessage();
					if(errorMessage.equalsIgnoreCase("invalid username or password")==true){
						
					}else
						errorMessage=parser.getErrorMessage();
										
				}
				// savingPath is still "" here, so an error response never yields a file path.
				return savingPath;		
			}
			savingPath = fileCreateDir + "/" + fileName;
			// Rejects names whose canonical location falls outside the save folder, such as a name
			// containing "../", and returns "" without writing.
			if (!isInsideDirectory(fileCreateDir, new File(savingPath))) {
				savingPath = "";
				return savingPath;
			}
			try {
				out = new FileOutputStream(savingPath);
			} catch (Exception fileNotFoundException) {
				// If the file cannot be opened, a fixed fallback name keeps the original
				// extension. For example "photo.jpg" keeps "jpg"; a name with no dot gives
				// lastIndexOf -1, so the whole name becomes the extension.
				String fileExt = fileName.substring(fileName.lastIndexOf(".") + 1);
				fileName = "sdsdsdf." + fileExt;
				savingPath = fileCreateDir + "/" + fileName;
				out = new FileOutputStream(savingPath);
			}
			int len1 = 0;
			// Copies in 1024-byte chunks until read returns -1 or 0.
			while ((len1 = in.read(buf)) > 0) {
				out.write(buf, 0, len1);
			}
		} catch (ClientProtocolException e) {
		} catch (MalformedURLException e) {
		} catch (ProtocolException e) {
			savingPath = "";
		} catch (FileNotFoundException e) {
		} catch (Exception ex) {
			savingPath = "";
		} finally {
			// All three streams are closed in one try, so a failure closing one skips the rest,
			// and a null stream just ends the block.
			try {
				in.close();
				out.close();
				inputStream.close();
			} catch (Exception exIn) {
			}
		}

		return savingPath;
	}

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. A separator is appended to
	 * the base so that a folder "/a/contact" does not match "/a/contactX/file".
	 */
	private static boolean isInsideDirectory(File dir, File file)
			throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Posts a URL-encoded form and returns the response stream, gunzipped when the server says so.
	 * It needs settings to be loaded first, and it sets strRestoreStatus as a side effect.
	 */
	private InputStream OpenHttpConnectionForFileDownload(String urlString,
			String username, String password, String n, String path,
			String version,String encKey,String hid)
			throws IOException, ClientProtocolException {
		InputStream in;
		if (encKey == null)
			encKey = "";
		acctType = settings.getString("acctype", acctType);
		try {
			String postdata="";
			// "evs" accounts send uid, pwd, p and version, plus pvtkey only when a key is present.
			// Other accounts always send USERNAME, PASSWORD, PATH, ENCPWD, HID and VERSION.
			if (acctType.equalsIgnoreCase("evs") == true) {
				postdata = "uid=" + URLEncoder.encode(username, "UTF-8")
						+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
						+ URLEncoder.encode(path, "UTF-8") + "&version="
						+ URLEncoder.encode(version, "UTF-8");
				
				if (encKey.equals("") == false)
					postdata = postdata + "&pvtkey="
							+ URLEncoder.encode(encKey, "UTF-8");				
			}else{
			
				postdata = "USERNAME=" + URLEncoder.encode(username, "UTF-8")
						+ "&PASSWORD=" + URLEncoder.encode(password, "UTF-8") + "&PATH="
						+ URLEncoder.encode(path, "UTF-8") + "&ENCPWD="
						+ URLEncoder.encode(encKey, "UTF-8") + "&HID="
						+ URLEncoder.encode(hid, "UTF-8") + "&VERSION="
						+ URLEncoder.encode(version, "UTF-8");
			}
			URL url = new URL(urlString);
			HttpsURLConnection connection;
			connection = (HttpsURLConnection) url.openConnection();
								
			try {
				// Any of the four certificate or keystore failures becomes an IOException with the
				// same client-certificate message.
				connection.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(getResources().getString(
						R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getResources().getString(
						R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getResources().getString(
						R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getResources().getString(
						R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			// gzip is requested here, and the response is only wrapped in GZIPInputStream when
			// Content-Encoding says gzip, so plain responses are still read as they are.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "CloudBackupOnline-Android("
					+ Utility.getVersionName(mContext) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream());
			wr.writeBytes(postdata);
			wr.flush();
			wr.close();
			// The header is read after the request body is written, because the response headers
			// only exist once the request has been sent.
			strRestoreStatus = connection.getHeaderField("RESTORE_STATUS");
			if(strRestoreStatus==null)
				strRestoreStatus="";
			in = connection.getInputStream();
			String contentEncooding = connection.getContentEncoding();
			if (contentEncooding != null
					&& contentEncooding.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// I/O errors are rethrown with their own message, or a generic server-connection
			// message when they have none.
			String msg = e.getMessage();
			
			if (msg != null) {
				throw new IOException(msg);
			} else
				throw new IOException(getResources().getString(
						R.string.server_error_connection_msg));
		}
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 0 is the loading dialog shown by DownloadTask.onPreExecute and removed by
		// notifyActivityTaskCompleted. It can be cancelled by the user, but no cancel listener is
		// attached, so the download keeps running.
		case 0:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getResources().getString(R.string.MESG_LOADING));
			progress.setCancelable(true);
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	
}
