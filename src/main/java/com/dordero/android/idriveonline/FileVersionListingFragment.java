/*
 * Shows, in a dialog, the stored versions of one file and opens the one the user taps.
 * onCreateView reads file and account details from the argument bundle, builds a list with a
 * header, and starts a VersionTask with the file path. The task calls fetchVersions, which posts
 * the request through postRequest, reads and parses the XML reply, and fills versionRows with rows
 * of four strings. When the task finishes, onVersionTaskCompleted2 either copies those rows into
 * the adapter and sorts them, or turns the status string into a message, a re-lookup or an account
 * reset. onAttach must run before the task, because appContext and activity are read throughout.
 */
package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import androidx.fragment.app.FragmentActivity;

import app.filebrowser.ListFragment;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class FileVersionListingFragment extends BaseDialogFragment {

	/**
	 * Rows built by fetchVersions; each row is an ArrayList<String> holding version, formatted
	 * date, size and the date again at index 3, which is the index the adapter displays.
	 */
	private ArrayList<Object> versionRows = null;
	Context appContext;

	@SuppressWarnings("unused")
	private String syncEnabled = "";

	SharedPreferences prefs = null;

	private String drivePath = "";

	private VersionListAdapter versionAdapter;

	private String deviceServerId;

	private ListView listView = null;

	private String fileName = "";

	private String filePath = "";

	/**
	 * "1" selects the sync account's server and credentials and makes postRequest send the full
	 * path; any other value uses the main account.
	 */
	private String isFromSync = "0";

	private String lastModified = "";

	/**
	 * Backs the list with the exact ArrayList passed to the constructor, so adding to that list in
	 * onCreateView's versionRows changes what the adapter shows.
	 */
	private class VersionListAdapter extends BaseAdapter {

		/**
		 * Used to put the backup-time row at the top after sorting, so it stays first.
		 */
		public void insertItem(int index, Object obj) {
			items.add(index, obj);
		}

		public void addItem(Object obj) {
			items.add(obj);
		}

		public void sortItems() {
			Collections.sort(items, versionComparator);
		}

		private ArrayList<Object> items;
		LayoutInflater inflater;

		public VersionListAdapter(Context context, int textViewResourceId,
								  ArrayList<Object> itemList) {
			items = itemList;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler works from positions, not ids.
			return 0;
		}

		/**
		 * Orders rows by descending version string: a longer string comes first, and equal lengths
		 * are compared in reverse lexicographic order. For digit strings without leading zeros
		 * this is numeric descending, e.g. "10" precedes "9" because it is longer, and "9"
		 * precedes "8".
		 */
		Comparator<Object> versionComparator = new Comparator<Object>() {

			@Override
			public int compare(Object first, Object second) {
				ArrayList<String> currentVersionInfoTemp1 = (ArrayList<String>) first;
				ArrayList<String> currentVersionInfoTemp2 = (ArrayList<String>) second;

				String version1 = currentVersionInfoTemp1.get(0).toString();
				String version2 = currentVersionInfoTemp2.get(0).toString();
				if (version1.length() != version2.length()) {
					return version2.length() - version1.length();
				}
				return version2.compareTo(version1);
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contactversiondata,
						null);
			}

			ArrayList<String> versionInfo = (ArrayList<String>) getItem(position);
			if (versionInfo != null) {
				try {
					// A row with fewer than four entries throws at get(3); the exception is caught
					// and the view is returned with the text it already had.
					if (versionInfo.size() > 0) {
						TextView version_value = (TextView) convertView
								.findViewById(R.id.id_version_value);

						TextView version_last_backup = (TextView) convertView
								.findViewById(R.id.id_version_last_backup);

						String version = versionInfo.get(0).toString();
						String lastMod = versionInfo
								.get(3).toString();

						version_value.setText(appContext.getResources()
								.getString(R.string.drive_version_button_text)
								+ " " + version);
						version_last_backup.setText(lastMod);
					}
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
			return convertView;
		}

	}

	/**
	 * Returns the response body stream, which the caller must close. The body is form-encoded;
	 * with dedup on and not in sync mode, only the path suffix plus device_id is sent, otherwise
	 * the full path. A null encryption key is treated as empty, and pvtkey is added only when the
	 * key is non-empty.
	 */
	private InputStream postRequest(String serverLink, String userName,
			String password, String filepath, String encryptionKey)
			throws ClientProtocolException, IOException {
		InputStream is = null;
		String stringURL = serverLink;
		URL url = null;
		String urlParameters = "";
		try {
			if (encryptionKey == null) {
				encryptionKey = "";
			}

			if (AppUtils.getDedupSetting(appContext).equalsIgnoreCase(
					"yes")
					&& !isFromSync.equalsIgnoreCase("1")) {
				String filename = AppUtils.getPathSuffix(filepath);
				urlParameters = "uid=" + URLEncoder.encode(userName, "UTF-8")
						+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
						+ URLEncoder.encode(filename, "UTF-8") + "&device_id="
						+ URLEncoder.encode(deviceServerId, "UTF-8")
						+ "";
				if (!encryptionKey.equals("")) {
					urlParameters = urlParameters + "&pvtkey="
							+ URLEncoder.encode(encryptionKey, "UTF-8");
				}
			} else {
				urlParameters = "uid=" + URLEncoder.encode(userName, "UTF-8")
						+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
						+ URLEncoder.encode(filepath, "UTF-8") + "";
				if (!encryptionKey.equals("")) {
					urlParameters = urlParameters + "&pvtkey="
							+ URLEncoder.encode(encryptionKey, "UTF-8");
				}
			}

			HttpsURLConnection conn = null;
			url = new URL(stringURL);
			conn = (HttpsURLConnection) url.openConnection();
			try {
				// Each of the four certificate or key errors becomes an IOException with the same
				// localized message, so callers deal with a single exception type.
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(appContext.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(appContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			// Asking for gzip means the body may come back compressed; the content-encoding check
			// below unwraps it.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + AppUtils.getVersionName(appContext) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char, which holds here because every
			// value is URL-encoded to ASCII.
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			is = conn.getInputStream();

			// Only a "gzip" content encoding, in any letter case, is unwrapped; any other encoding
			// is returned as is.
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// A null message is replaced with the connection error string, so fetchVersions always
			// has text to match against, such as "Connection refused".
			String errorMsg = e.getMessage();
			if (errorMsg != null) {
				throw new IOException(e.getMessage());
			} else {
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
			}
		}
		return is;
	}

	/**
	 * Returns "SUCCESS" with versionRows rebuilt, or otherwise an error text or "" for no message.
	 * Example: entries with ver 1, 2 and 3 are prepended one by one into 3, 2, 1, and then a
	 * summary row ("3", label, "4", label) is prepended in front of them.
	 */
	private String fetchVersions(String filePath) {

		InputStream entity = null;
		String retSrc = "SUCCESS";
		ByteArrayOutputStream outputStream = null;

		SharedPreferences pref = AppPrefs.getPreferences();
		String userId = pref.getString("username", "");
		String password = pref
				.getString("password", "");
		String encKey = pref.getString("encpassword",
				"");
		// A non-empty encpassword is passed through AppUtils.encryptPassword before it is sent; an
		// empty one is sent as "".
		if (encKey != null && !encKey.equals("")) {
			encKey = AppUtils.encryptPassword(requireActivity().getApplicationContext(), encKey);
		}
		String serverAddress = pref.getString("servername",
				"");

		syncEnabled = pref.getString("syncEnabled",
				"");

		// Sync mode replaces the server, user and password, but encKey still comes from the main
		// account's preference.
		if (isFromSync
				.equalsIgnoreCase("1")) {
			serverAddress = pref.getString(
					"idrive_sync_server_address",
					"");
			userId = pref.getString(
					"idrivesync_username",
					"");
			password = pref.getString(
					"idrivesync_password",
					"");
		}

		String url = "https://"
				+ serverAddress
				+ "/sc/evs/getVersions";

		try {

			entity = postRequest(url, userId, password, filePath, encKey);

			int bytesRead;

			byte b[];
			outputStream = new ByteArrayOutputStream();
			b = new byte[1024];
			// The loop reads until read returns -1; a 1024-byte buffer never yields 0, so the loop
			// always makes progress.
			while ((bytesRead = entity.read(b)) >= 0) {

				outputStream.write(b, 0, bytesRead);
			}

			byte[] response = outputStream.toByteArray();
			String xml_data = new String(response, "UTF-8");

			// A blank body returns "", which onVersionTaskCompleted2 shows with no message and
			// then shows NO_VERSIONS.
			if (xml_data.trim().equals("")) {
				// an empty response is reported as an empty result
				getResources().getString(R.string.ERROR_NO_RESPONSE);
				retSrc = "";
			} else {

				// The parser splits the XML into a status message, an error description, and a
				// list of key/value tables, one per entry.
				ResponseParser responseParser = new ResponseParser(
						8, requireActivity().getApplicationContext());
				responseParser.parseXmlString(xml_data);
				retSrc = responseParser.getMessage();

				if (retSrc.equals("SUCCESS")) {
					versionEntries = responseParser.getResults();

					int entryCount = 0;
					if (versionEntries != null) {
						entryCount = versionEntries.size();
					}

					versionRows = new ArrayList<Object>();

					for (int i = 0; i < entryCount; i++) {
						currentEntry = versionEntries.get(i);

						// Entries carrying a "message" key are skipped, but they are still counted
						// in entryCount, which the summary row uses.
						if (currentEntry.containsKey("message")) {
							continue;
						}
						currentVersionInfo = new ArrayList<String>();

						String lmd = currentEntry.get("lmd");
						String version = currentEntry
								.get("ver");
						String size = currentEntry.get("size");

						currentVersionInfo.add(0, version);

						// With lmd null, "" or "0", index 1 is ""; index 3 still gets the raw
						// value, so "0" stays "0" there and null becomes "".
						if (lmd != null && !lmd.equals("") && !lmd.equals("0")) {
							// Input dates are read as yyyy/MM/dd HH:mm:ss in 24-hour time. The
							// output pattern follows the DateFormat preference, default
							// "MM/DD/YYYY": a time of 13:05:00 is written as 01:05:00 PM after
							// month/day/year. "DD/MM/YYYY" and unknown values keep the day-first
							// pattern.
							Locale loc = new Locale(
									"en");
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy/MM/dd HH:mm:ss", loc);
							SimpleDateFormat formatter2 = new SimpleDateFormat(
									"dd/MM/yyyy hh:mm:ss a", loc);

							SharedPreferences sharedPreference = appContext
									.getSharedPreferences(
											AppUtils.getPrefsName(appContext),
											0);
							String dateFormat = sharedPreference.getString(
									"DateFormat",
									"MM/DD/YYYY");
							if (dateFormat != null
									&& !dateFormat
											.equalsIgnoreCase("DD/MM/YYYY")) {
								if (dateFormat
										.equalsIgnoreCase("MM/DD/YYYY")) {

									formatter2 = new SimpleDateFormat(
											"MM/dd/yyyy hh:mm:ss a",
											loc);
								} else if (dateFormat
										.equalsIgnoreCase("YYYY/MM/DD")) {
									formatter2 = new SimpleDateFormat(
											"yyyy/MM/dd hh:mm:ss a",
											loc);
								}
							}
							Date date = null;
							try {
								// A value that is not in the date pattern is read as epoch
								// milliseconds. A non-numeric value throws NumberFormatException,
								// which the outer catch turns into ERROR_EXCEPTION.
								date = formatter.parse(lmd);
							} catch (ParseException pe) {
								// not a date string: treat it as milliseconds
								if (!lmd.equals("")) {
									date = new Date(Long.parseLong(lmd));
									lmd = formatter2.format(date);
								}
							}

							// Both the parsed and the millisecond paths leave date set, so the
							// formatted text reaches index 1 and, through lmd, index 3.
							if (date != null) {
								lmd = formatter2.format(date);
							}
							currentVersionInfo.add(1,
									lmd);
						} else {
							currentVersionInfo.add(1, "");
						}
						currentVersionInfo.add(2, size);

						if (lmd != null) {
							currentVersionInfo.add(3,
									lmd);
						} else {
							currentVersionInfo.add(3,
									"");
						}

						// Each row is prepended, which reverses the server's order; the adapter's
						// sort fixes the final order.
						versionRows.add(0, currentVersionInfo);
					}

					// The summary row stores entryCount in the version slot and versionRows.size()
					// + 1 as its size; it is added only when the server returned at least one
					// entry.
					if (entryCount != 0) {
						currentVersionInfo = new ArrayList<String>();
						currentVersionInfo.add(0,
								entryCount + "");
						currentVersionInfo.add(1,
								appContext.getResources().getString(
										R.string.version_lmd));
						currentVersionInfo.add(2,
								String.valueOf(versionRows.size() + 1));
						currentVersionInfo.add(3,
								appContext.getResources().getString(
										R.string.version_lmd));
						versionRows.add(0, currentVersionInfo);
					}

				} else if (retSrc.contains("INVALID SERVER ADDRESS")) {
					// The server lookup runs on its own thread, and "" is returned so that no
					// error is shown for this attempt.
					reauthenticate();
					retSrc = "";
				} else if (retSrc.equalsIgnoreCase("FAIL")) {
					// the error description is returned in every case
					responseParser.getErrorDesc().equalsIgnoreCase(
							"invalid username or password");
					retSrc = responseParser.getErrorDesc();
				} else if (retSrc.equalsIgnoreCase("")) {
					// An empty status returns at once with ERROR_NO_RESPONSE; the finally block
					// still runs.
					return retSrc = getResources().getString(
							R.string.ERROR_NO_RESPONSE);
				} else {
					retSrc = responseParser.getErrorDesc();
				}
			}

		} catch (NullPointerException e) {
			retSrc = "";
		} catch (IOException e) {
			String errorMsg = e.getMessage();
			if (errorMsg != null && errorMsg.contains("Connection refused")) {
				// A "Connection refused" message is mapped to the maintenance status, which
				// onVersionTaskCompleted2 shows as the maintenance message.
				retSrc = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				retSrc = getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			retSrc = getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Exceptions raised while closing are ignored, so cleanup never replaces the result.
			try {
				entity.close();
				outputStream.close();
			} catch (Exception ex) {
			}
		}
		return retSrc;
	}

	ArrayList<Object> itemRows = null;

	private ArrayList<Hashtable<String, String>> versionEntries;

	private Hashtable<String, String> currentEntry;

	private ArrayList<String> currentVersionInfo;

	String driveName = "";

	private TextView emptyView = null;

	/**
	 * Runs HttpUtils.getServerAddress2 on a new thread, using the sync credentials with flag true
	 * or the main credentials with flag false; nothing is reported back to this fragment.
	 */
	private void reauthenticate() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = AppPrefs.getPreferences();
				String username = "", password = "";
				if (isFromSync
						.equalsIgnoreCase("1")) {
					username = pref.getString(
							"idrivesync_username",
							"");
					password = pref.getString(
							"idrivesync_password",
							"");
					HttpUtils.getServerAddress2(
							username,
							password,
							appContext, true);
				} else {
					username = pref.getString("username",
							"");
					password = pref.getString("password",
							"");
					HttpUtils.getServerAddress2(
							username,
							password,
							appContext, false);
				}
			}
		};
		new Thread(r).start();
	}

	private VersionTask versionTask = null;

	/**
	 * Run through BackgroundTask.EXECUTOR with the file path as its only parameter; it stores the
	 * status text in result for the owner to read.
	 */
	private class VersionTask extends
			BackgroundTask<String, Void, Void> {
		private boolean loaded;

		private FileVersionListingFragment owner;

		/**
		 * Stays "" if fetchVersions throws, and that case ends with no message and the empty-list
		 * text.
		 */
		private String result = "";

		@Override
		protected void onPreExecute() {
			if (versionAdapter.isEmpty()) {
				emptyView.setText(R.string.MESG_LOADING);
			}
		}

		@Override
		protected Void doInBackground(String... _Url) {
			// Without connectivity, no request is made and the NO_INTERNET_CONNECTION text becomes
			// the result, shown later as a toast.
			if (AppUtils.isInternetReachable(appContext)) {

				try {
					result = fetchVersions(_Url[0]);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				result = appContext.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
			}
			return null;
		}

		public String getResult() {
			return this.result;
		}

		@Override
		protected void onPostExecute(Void unused) {
			emptyView.setText("");
			loaded = true;
			// The callback is skipped once the fragment is detached, so its calls to
			// requireActivity are only made while it is attached.
			if (owner != null && owner.isAdded()) {
				owner.onVersionTaskCompleted2();
			}

		}

		private VersionTask(Context context,
				FileVersionListingFragment owner) {
			this.owner = owner;
		}
	}

	/**
	 * "NO FILE VERSIONS FOUND" closes the dialog and opens version "1" directly. "SUCCESS" loads
	 * the rows. Any other result is matched against known account errors, and most of those log
	 * and call AppUtils.deleteAllData before showing a message.
	 */
	public void onVersionTaskCompleted2() {
		String result_str = versionTask.getResult();
		passwordStatus = result_str;

		if (result_str
				.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {
			dismiss();
			// The detail pane is used when it exists; otherwise the list fragment receives the
			// request.
			if (getFragmentManager().findFragmentById(
					R.id.id_detailfragment) != null) {
				ListFragment mDetailFragment = (ListFragment) getFragmentManager().findFragmentById(
						R.id.id_detailfragment);
				mDetailFragment.openVersion(fileName, drivePath,
						"1", lastModified);
			} else {
				ListFragment mDetailFragment = (ListFragment) getFragmentManager().findFragmentById(
						R.id.id_listfragment);
				mDetailFragment.openVersion(fileName, drivePath,
						"1", lastModified);

			}

		} else if (result_str
				.equalsIgnoreCase("SUCCESS")) {
			// The rows are copied into the adapter's own list, because fetchVersions gave
			// versionRows a new ArrayList.
			if (!(versionRows == null) && (versionRows.size() > 0)) {
				for (int i = 0; i < versionRows.size(); i++) {
					versionAdapter
							.addItem(versionRows
									.get(i));
				}
			}
			versionAdapter.sortItems();

			String bktime = "";
			ArrayList arrListVersion = new ArrayList();
			SharedPreferences prefs = AppPrefs.getPreferences();
			bktime = prefs.getString("backupTimeForOtherDevice", "");
			// The backup-time row is given version "0" and inserted after sorting, so it stays at
			// position 0 whatever the versions are.
			if (!bktime.equalsIgnoreCase("")) {
				arrListVersion.add(0, "0");
				arrListVersion.add(1, bktime);
				arrListVersion.add(2, "size");
				versionAdapter.insertItem(0,
						arrListVersion);

			}

			// auto update version info.
			versionAdapter.notifyDataSetChanged();
		} else {
			// passwordStatus was just set to result_str, so this also matches an "INVALID
			// PASSWORD" status.
			if (result_str
					.equalsIgnoreCase("invalid username or password")
					|| passwordStatus
							.equalsIgnoreCase("INVALID PASSWORD")) {

				AppLogger.appendLog(appContext,"Utility.deleteAlldata() called from FileVersionListingFragment - > onVersionTaskCompleted() :: " + result_str);
				AppUtils.deleteAllData(requireActivity());
				Toast.makeText(
						requireActivity(),
						appContext.getResources().getString(
								R.string.ERROR_PASSWORD_CHANGE),
						Toast.LENGTH_SHORT).show();
			} else if (result_str.equalsIgnoreCase("you are trying to access a canceled account.")) {
				AppLogger.appendLog(appContext,"Utility.deleteAlldata() called from FileVersionListingFragment - > onVersionTaskCompleted() 1:: " + result_str);
				AppUtils.deleteAllData(requireActivity());
				Toast.makeText(
						requireActivity(),
						appContext.getResources().getString(
								R.string.try_to_access_cancelled_account),
						Toast.LENGTH_SHORT).show();
			} else if (result_str.contains("ACCOUNT IS BLOCKED")) {
				AppLogger.appendLog(appContext,"Utility.deleteAlldata() called from FileVersionListingFragment - > onVersionTaskCompleted() 2:: " + result_str);
				AppUtils.deleteAllData(requireActivity());
				Toast.makeText(
						requireActivity(),
						appContext.getResources().getString(
								R.string.account_blocked),
						Toast.LENGTH_SHORT).show();

			} else if (result_str.indexOf("INVALID SERVER ADDRESS") != -1) {
                // The server address is looked up again, and the list is left as it is.
                reauthenticate();
            } else if (result_str
					.contains("ACCOUNT NOT YET CONFIGURED")) {
                AppLogger.appendLog(appContext,"Utility.deleteAlldata() called from FileVersionListingFragment - > onVersionTaskCompleted() 3:: " + result_str);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity()
						.getResources().getString(R.string.accountnotyetconfigured));
			} else if (result_str.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                AppLogger.appendLog(appContext,"Utility.deleteAlldata() called from FileVersionListingFragment - > onVersionTaskCompleted() 4:: " + result_str);
				AppUtils.deleteAllData(requireActivity().getApplicationContext());
				AppUtils.showToast2(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result_str.contains("Your account is temporarily unavailable")) {
				AppUtils.showMessage2(requireActivity(),
						requireActivity(), appContext
								.getResources()
								.getString(
										R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (result_str.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showMessage(requireActivity(),
						requireActivity().getApplicationContext(), requireActivity().getResources().getString(
								R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (result_str.equalsIgnoreCase(appContext.getResources()
					.getString(R.string.server_error_connection_msg))) {
				AppUtils.showMessage2(requireActivity(),
									requireActivity().getApplicationContext(),
						appContext.getResources().getString(
								R.string.server_error_connection_msg));
			} else {
				// Any other non-empty text, such as the no-internet message, is shown as a toast
				// through the activity stored in onAttach.
				if (!result_str.equalsIgnoreCase("")
						&& activity.getApplicationContext() != null) {
					Toast.makeText(activity.getApplicationContext(), result_str,
							Toast.LENGTH_SHORT).show();
				}
			}

			// The loading text was already cleared in onPostExecute; here it is replaced with
			// NO_VERSIONS only when the list is still empty.
			if (versionAdapter.getCount() > 0) {
				emptyView.setText("");
			} else {
				emptyView.setText(appContext.getResources().getString(
						R.string.NO_VERSIONS));
			}
		}
	}

	private FragmentActivity activity = null;

	public static FileVersionListingFragment newInstance(Bundle args) {
		FileVersionListingFragment fragment = new FileVersionListingFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * newInstance under the name the pagers call.
	 */
	public static FileVersionListingFragment getInstance(Bundle args) {
		return newInstance(args);
	}

	/**
	 * Implemented by the pagers that open a picked version of the file.
	 */
	public interface FileVersionClickListener {
		public void onFileVersionClickReload(String fileName, String filePath,
				String File_Path, String File_version, String lmd);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.activity = (FragmentActivity) activity;
		this.appContext = activity.getApplicationContext();
	}

	String pendingStatus = "";

	String pendingMessage = "";

	private String passwordStatus = "";

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle args) {
		Bundle mArgs = getArguments();
		prefs = AppPrefs.getPreferences();

		if (getDialog() != null) {
			getDialog().setCanceledOnTouchOutside(false);
		}
		if (mArgs != null) {
			drivePath = mArgs.getString("drivepath");
			driveName = mArgs.getString("drivename");
			fileName = mArgs.getString("filename");
			filePath = mArgs.getString("filepath");
			isFromSync = mArgs.getString("is_fromSync");
			lastModified = mArgs.getString("lmd");
			deviceServerId = mArgs
					.getString("deviceserverID");
		}

		// A bundle without "is_fromSync" falls back to the main account.
		if (isFromSync == null) {
			isFromSync = "0";
		}
		View v = inflater.inflate(R.layout.contactversion, null);

		emptyView = (TextView) v.findViewById(R.id.empty);
		// This list becomes the adapter's backing list; fetchVersions later gives versionRows a
		// new list, so the rows are copied across in onVersionTaskCompleted2.
		versionRows = new ArrayList<Object>();
		versionAdapter = new VersionListAdapter(
				requireActivity().getApplicationContext(), R.layout.contactdata,
				versionRows); 

		listView = (ListView) v.findViewById(android.R.id.list);
		ViewGroup header = (ViewGroup) getLayoutInflater().inflate(
				R.layout.versiondialog_header, listView, false);
		// The header takes list position 0, which is why the click handler subtracts
		// getHeaderViewsCount to get the adapter index.
		listView.addHeaderView(header);

		// implementing cancel button in versions header.
		try {
			ImageView cancel_dialog = (ImageView) header
					.findViewById(R.id.id_cancel_icon);

			cancel_dialog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getDialog() != null) {
						getDialog().dismiss();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		listView.setAdapter(versionAdapter);

		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setFastScrollEnabled(true);
		itemRows = new ArrayList<Object>();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap on the header returns a null item, so showVersionDetail only dismisses the
				// dialog.
				ArrayList<Object> mArgs = (ArrayList<Object>) listView
						.getItemAtPosition(position);
				showVersionDetail(mArgs, position - listView.getHeaderViewsCount());
			}
		});

		// The task starts as soon as the view is created; filePath reaches doInBackground as
		// _Url[0].
		versionTask = new VersionTask(requireActivity()
				.getApplicationContext(), this);
		versionTask.executeOnExecutor(
				BackgroundTask.EXECUTOR, filePath);
		return v;
	}

	/**
	 * Dismisses the dialog first and then asks the detail or list fragment to open the chosen
	 * version. Index 0, the top row, passes the fragment's own lastModified; any other index
	 * passes the row's index 1 date text. Any exception is swallowed, so a failed open leaves only
	 * the dismissed dialog.
	 */
	private void showVersionDetail(ArrayList<Object> mdocsnapamp, int clickItem) {
		try {
			dismiss();
			ListFragment mDetailFragment;
			if (getFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
				mDetailFragment = (ListFragment) getFragmentManager().findFragmentById(
						R.id.id_detailfragment);
			} else {
				mDetailFragment = (ListFragment) getFragmentManager().findFragmentById(
						R.id.id_listfragment);
			}
			if (mdocsnapamp != null) {

				if (mDetailFragment != null) {
					// The top row is the backup-time row when it exists; otherwise it is the first
					// row after sorting.
					if (clickItem == 0) {
						mDetailFragment.openVersion(
								fileName,
								drivePath,
									mdocsnapamp
										.get(0).toString(),
								lastModified);
					} else {
						mDetailFragment
								.openVersion(
										fileName,
										drivePath,
											mdocsnapamp
												.get(0)
												.toString(),
											mdocsnapamp
												.get(1)
												.toString());
					}
				}
			}

		} catch (Exception ignore) {

		}

	}
}
