/*
 * Shows a dialog listing the stored versions of a shared file and opens the version the user taps.
 * onCreateView reads the arguments, builds the file path, sets up the list and starts
 * GetFileVersions. Its background step calls getVersionForFile, which posts the path over HTTPS,
 * parses the XML reply and builds rows in m_orders. onVersionTaskCompleted then loads those rows
 * into the adapter and sorts them newest first, or turns an error reply into a toast. A tap
 * dismisses the dialog and hands the version to the PagerFragmentOtherFiles already on screen.
 */
package com.dordero.android.idriveonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.dordero.android.idriveonline.fragments.PagerFragmentOtherFiles;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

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
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class FileVersionListingShareFragment extends IDriveDialogFragment {
	/**
	 * Each row is an ArrayList<Object> holding the version number at index 0, epoch milliseconds
	 * or a label at 1, the size at 2 and the display date text at 3. The adapter keeps the list
	 * instance it is given, so add() changes the caller's list directly.
	 */
	private class OrderAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;

		private ArrayList<Object> items;

		public OrderAdapter(Context context, int textViewResourceId,
				ArrayList<Object> items) {
			this.items = items;
			this.layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void add(Object object) {
			items.add(object);
		}

		public void add(int loc, Object object) {
			items.add(loc, object);
		}

		/**
		 * Sorts by the length of the version string, longest first, and then in reverse string
		 * order, so digit strings sort as numbers descending: "10" comes before "9", and "9"
		 * before "8".
		 */
		public void desc_sort() {
			Collections.sort(items, desc_compar);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return (ArrayList<Object>) items.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when it can. It shows the version button text followed by index 0,
		 * and index 3 as the backup date, so every row must hold at least four entries. A null or
		 * empty row leaves the recycled view's old text in place.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = layoutInflater.inflate(R.layout.contactversiondata, null);
			ArrayList<Object> o = (ArrayList<Object>) this.getItem(position);

			if (o != null && o.size() > 0) {

				TextView strVersionValue = (TextView) v
						.findViewById(R.id.id_version_value);
				TextView strVersionLastModified = (TextView) v
						.findViewById(R.id.id_version_last_backup);

				String versionValue = o.get(0).toString();
				String versionLastModified = o.get(3).toString();

				strVersionValue.setText(mContext.getResources().getString(
						R.string.drive_version_button_text)
						+ " " + versionValue);

				strVersionLastModified.setText(versionLastModified);
			}

			return v;
		}

		Comparator<Object> asc_compar = new Comparator<Object>() {
			public int compare(Object emp1, Object emp2) {

				ArrayList<Object> number1 = (ArrayList<Object>) emp1;
				ArrayList<Object> number2 = (ArrayList<Object>) emp2;
				return number1.get(0).toString()
						.compareTo(number2.get(0).toString());

			}
		};
		Comparator<Object> desc_compar = new Comparator<Object>() {
			public int compare(Object emp1, Object emp2) {

				ArrayList<Object> number1 = (ArrayList<Object>) emp1;
				ArrayList<Object> number2 = (ArrayList<Object>) emp2;
				if (number1.get(0).toString().length() != number2.get(0).toString().length()) {
					return number2.get(0).toString().length() - number1.get(0).toString().length();
				}
				return number2.get(0).toString().compareTo(number1.get(0).toString());

			}
		};
	}

	public interface FileVersionClickListener {
		public void onFileVersionClickReload(String fileNAme, String drivePath,
				String version, String flag, String from);

	}

	private Context mContext;
	/**
	 * Starts out as the adapter's backing list. getVersionForFile swaps in a new list on the
	 * background thread, which is why onVersionTaskCompleted copies its entries into the adapter
	 * instead of relying on the shared reference.
	 */
	private ArrayList<Object> m_orders = null;
	private OrderAdapter m_adapter;
	String strSyncEnabled = "";
	SharedPreferences settings = null;
	private String strSelectedDrivePath = "";
	private ListView listView = null;
	private String strFileName = "", strFilePath = "";
	String strIsFromSync = "";
	/**
	 * Last-modified value from the arguments. It is passed on only when the top row is opened.
	 */
	private String lmd = "";
	ArrayList<Object> pageResult = null;
	String selectedDriveName = "";
	private TextView textEmpty = null;
	private GetFileVersions versionTask = null;
	private String strResultData = "";
	private FragmentActivity ofragActivity = null;
	String strDeviceID = "";
	String strDeviceName = "";

	private ArrayList<Hashtable<String, String>> listTotalData = null;
	private Hashtable<String, String> tempTableData = null;
	private ArrayList<String> tpm_orders = null;
	String strCommonPath = "";
	String strTotalFiles = "0";

	public static FileVersionListingShareFragment getInstance(Bundle bundle) {

		FileVersionListingShareFragment fragment = new FileVersionListingShareFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContext = getActivity().getApplicationContext();
		Bundle bundle = getArguments();
		settings = getActivity().getSharedPreferences("IDrivePrefFile",
				Context.MODE_PRIVATE);
		this.getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle(R.string.drive_version_list_header);

		if (bundle != null) {
			strSelectedDrivePath = bundle.getString("drivepath");
			selectedDriveName = bundle.getString("drivename");
			strFileName = bundle.getString("filename");
			strFilePath = bundle.getString("filepath");

			strIsFromSync = bundle.getString("is_fromSync", "0");
			lmd = bundle.getString("lmd", "");
			strDeviceID = bundle.getString("deviceserverID", "");

		}

		// The path sent to the server is always rebuilt from the drive path and the file name,
		// replacing the "filepath" argument. For example, "/a" or "/a/" with "b.txt" both give
		// "/a/b.txt".
		if (strSelectedDrivePath.endsWith("/")) {
			strFilePath = strSelectedDrivePath + strFileName;
		} else {
			strFilePath = strSelectedDrivePath + "/" + strFileName;

		}

		View view = inflater.inflate(R.layout.contactversion, null);
		textEmpty = (TextView) view.findViewById(R.id.empty);

		m_orders = new ArrayList<Object>();
		this.m_adapter = new OrderAdapter(getActivity()
				.getApplicationContext(), R.layout.contactdata, m_orders);
		listView = (ListView) view.findViewById(android.R.id.list);

		listView.setAdapter(this.m_adapter);
		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setFastScrollEnabled(true);
		pageResult = new ArrayList<Object>();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				@SuppressWarnings("unchecked")
				ArrayList<Object> o = (ArrayList<Object>) listView
						.getItemAtPosition(position);
				displayfilewithversion(o, position);

			}
		});

		versionTask = new GetFileVersions(getActivity().getApplicationContext(),
				this);
		// From API 14 on, the task goes to the thread-pool executor; older platforms use plain
		// execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			versionTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, strFilePath);
		} else {
			versionTask.execute(strFilePath);
		}

		return view;
	}

	@Override
	public void onAttach(Context activity) {

		super.onAttach(activity);
		ofragActivity = (AppCompatActivity) activity;
	}

	/**
	 * Dismisses the dialog first, then looks for the pager in the detail container and falls back
	 * to the list container. The cast assumes whichever fragment is found is a
	 * PagerFragmentOtherFiles.
	 */
	private void displayfilewithversion(ArrayList<Object> versiondata,
			int position) {
		this.dismiss();
		PagerFragmentOtherFiles ffragment = null;

		if (getFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
			ffragment = (PagerFragmentOtherFiles) getFragmentManager()
					.findFragmentById(R.id.id_detailfragment);
		} else {
			ffragment = (PagerFragmentOtherFiles) getFragmentManager()
					.findFragmentById(R.id.id_listfragment);
		}

		// Row 0 is the top row after sorting and prepending, which has no parsed timestamp, so the
		// argument lmd is sent in its place. Every other row sends its epoch-millisecond string
		// from index 1.
		if (position == 0) {
			ffragment.openFile(strFileName, strSelectedDrivePath, versiondata
					.get(0).toString(), lmd);
		} else {
			ffragment.openFile(strFileName, strSelectedDrivePath, versiondata
					.get(0).toString(), versiondata.get(1).toString());
		}
	}

	/**
	 * Runs on the UI thread after the task finishes. On success, or when no versions were found,
	 * it fills and sorts the list and returns early. Any other result is matched against known
	 * server messages; several of them wipe stored data through Utility.deleteAlldata before
	 * showing a toast.
	 */
	public void onVersionTaskCompleted() {
		String result = versionTask.getResult();
		strResultData = result;
		if (result.equalsIgnoreCase("SUCCESS")
				|| result.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {
			// Copies the rows built in the background into the adapter's own list, which is a
			// different instance once getVersionForFile has replaced m_orders.
			if (m_orders != null && m_orders.size() > 0) {
				for (int index = 0; index < m_orders.size(); index++)
					m_adapter.add(m_orders.get(index));
			}
			// The last-backup row is added only after sorting. Its version "0" would otherwise
			// sort it to the bottom.
			m_adapter.desc_sort();

			// adding the last backup time at the top of the versions.

			ArrayList<String> lastBackupDataAdd = new ArrayList<String>();

			SharedPreferences pref = getActivity().getSharedPreferences(
					"IDrivePrefFile", 0);
			String lastBackupTime = pref
					.getString("backupTimeForOtherDevice", "");
			// An empty preference means no last-backup row. Otherwise the row repeats the stored
			// time at index 1 and index 3, and index 2 holds the literal text "size".
			if (!lastBackupTime.equalsIgnoreCase("")) {
				lastBackupDataAdd.add(0, "0");
				lastBackupDataAdd.add(1, lastBackupTime);
				// size
				lastBackupDataAdd.add(2, "size");
				lastBackupDataAdd.add(3, lastBackupTime);
				m_adapter.add(0, lastBackupDataAdd);
			}
			m_adapter.notifyDataSetChanged();
			return;

		}

		else if (result.equalsIgnoreCase("invalid username or password")
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), R.string.ERROR_PASSWORD_CHANGE,
					Toast.LENGTH_SHORT).show();
		} else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(),
					R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT)
					.show();
		} else if (strResultData != null
				&& strResultData.indexOf("ACCOUNT IS BLOCKED") != -1) {
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), R.string.account_blocked,
					Toast.LENGTH_SHORT).show();
		} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString (
					R.string.MSG_AUTHEHTICATION_FAILED));
		} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
			getServerThreadCall();

		} else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(
					R.string.accountnotyetconfigured));

		} else if (result.indexOf("Your account is temporarily unavailable") != -1) {

			Utility.showToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

		} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

			Utility.showLongToast(getActivity().getApplicationContext(),
					getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

		}

		else if (result
				.equalsIgnoreCase(getResources().getString
						(R.string.server_error_connection_msg)))
		{

			Utility.showToast(getActivity().getApplicationContext(), getResources().getString(
					R.string.server_error_connection_msg));

		}

		else if ((ofragActivity.getApplicationContext() != null)
				&& result != null)
			Toast.makeText(ofragActivity.getApplicationContext(), result,
					Toast.LENGTH_SHORT).show();

		// Reached only on the error paths, because the success branch returns before this point.
		if (m_adapter.getCount() > 0) {
			textEmpty.setText("");
		} else {
			textEmpty.setText(R.string.NO_VERSIONS);
		}

	}

	/**
	 * Runs HttpUtils.getServerAddress on a new thread. It uses the sync credentials when the
	 * dialog was opened from sync ("1") and the regular credentials otherwise. getActivity() is
	 * called inside the thread, so it depends on the fragment still being attached.
	 */
	private void getServerThreadCall() {
		Runnable run = new Runnable() {
			@Override
			public void run() {

				SharedPreferences settings = getActivity()
						.getSharedPreferences("IDrivePrefFile",
								Context.MODE_PRIVATE);

				if (strIsFromSync.equals("1")) {
					HttpUtils.getServerAddress(
							settings.getString("idrivesync_username", ""),
							settings.getString("idrivesync_password", ""),
							getActivity().getApplicationContext(), true);

				} else {
					HttpUtils.getServerAddress(
							settings.getString("username", ""),
							settings.getString("password", ""),
							getActivity().getApplicationContext(), false);
				}
			}
		};
		Thread uithread = new Thread(run);
		uithread.start();
	}

	/**
	 * Runs on the background thread. It reads the server host and cookie from preferences, posts
	 * the path, reads the whole body as UTF-8 and parses it. It returns "SUCCESS" after replacing
	 * m_orders; otherwise it returns a message that onVersionTaskCompleted matches against.
	 */
	private String getVersionForFile(String filepath) {

		SharedPreferences settings = getActivity().getApplicationContext()
				.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

		String strData = "";
		String strShareEvsServer = settings.getString("shareevsserver", "");
		String strCookieVal = settings.getString("sharecookie", "");

		String strURLServerIP = "https://" + strShareEvsServer
				+ "/sc/evs/getVersions";
		String returnstring = "";
		InputStream is = null;
		ByteArrayOutputStream byteStream = null;
		try {

			is = OpenHttpConnectionForContactVersion_share(strURLServerIP,
					strCookieVal, filepath);

			byteStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;

			// Copies in 1 KB chunks until read() returns -1, so the whole response is held in
			// memory.
			while ((count = is.read(buffer)) >= 0) {
				byteStream.write(buffer, 0, count);

			}

			byte finalResponse[] = byteStream.toByteArray();
			strData = new String(finalResponse, "UTF-8");

			// A blank body turns into the localized no-response message instead of being parsed.
			if (strData.trim().equals("")) {
				return mContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {

				XMLParser parser = new XMLParser(8, mContext);
				parser.parseDocument(strData);
				returnstring = parser.getResponse();

				if (returnstring.equals("SUCCESS")) {
					int listsize = 0;
					listTotalData = parser.getTotalList();

					if (listTotalData != null) {
						listsize = listTotalData.size();
					}

					m_orders = new ArrayList<Object>();
					ArrayList<Object> filesListAdd = null;
					String versionNo = "", versionLastModified = "";
					String versionSize = "0";

					// The first parsed entry is a header. It supplies path and fcount and becomes
					// a synthetic row whose version is listsize, the count of all entries
					// including the header: one header plus three versions gives "4". Later
					// entries carry ver, lmd and size.
					for (int index = 0; index < listTotalData.size(); index++) {

						tempTableData = new Hashtable<String, String>();
						tempTableData = listTotalData.get(index);
						if (index == 0) {
							strCommonPath = tempTableData.get("path");
							strTotalFiles = tempTableData.get("fcount");
							filesListAdd = new ArrayList<Object>();
							versionLastModified = mContext.getResources()
									.getString(R.string.version_lmd);

							String listSize = listsize + "";
							// version-No of latest backup
							filesListAdd.add(0, listSize);

							// Last_modified date of latest backup
							filesListAdd.add(1, versionLastModified);

							// size of latest backup
							filesListAdd.add(2, "0");
							filesListAdd.add(3, versionLastModified);

						} else {
							tpm_orders = new ArrayList<String>();

							versionLastModified = tempTableData.get("lmd");
							versionNo = tempTableData.get("ver");
							versionSize = tempTableData.get("size");
						}

						if (index > 0) {
							// add(index, value) inserts rather than replaces, so the later inserts
							// at 1, 2 and 3 push these blank placeholders toward the end. Indexes
							// 0–3 end up as version, milliseconds, size and date text, followed by
							// trailing blanks.
							tpm_orders.add(0, versionNo);
							tpm_orders.add(1, "");
							tpm_orders.add(2, "");
							tpm_orders.add(3, "");

							if (versionLastModified != null
									&& !versionLastModified.equals("")
									&& !versionLastModified.equals("0")) {
								// Parses text in the pattern yyyy/MM/dd HH:mm:ss using the device
								// time zone. A value that fails to parse stores "" as the
								// timestamp instead of aborting the loop.
								Locale jp = new Locale("en");
								SimpleDateFormat formatter = new SimpleDateFormat(
										"yyyy/MM/dd HH:mm:ss", jp);
								String converted = null;
								try {
									converted = formatter.parse(
											versionLastModified).getTime()
											+ "";
								} catch (ParseException e) {
									e.printStackTrace();
									converted = null;
								} catch (Exception e) {
									e.printStackTrace();
									converted = null;
								}

								if (converted != null) {

									tpm_orders.add(1, converted);
								} else {
									tpm_orders.add(1, "");
								}

							} else {
								tpm_orders.add(1, "");
							}
							tpm_orders.add(2, versionSize);
							if (versionLastModified != null) {
								tpm_orders.add(3, versionLastModified);
							} else
								tpm_orders.add(3, "");
							// Each version row is prepended, and the header row is prepended last,
							// so the header comes first before the adapter sorts the list.
							m_orders.add(0, tpm_orders);
						}
					}

					m_orders.add(0, filesListAdd);
					returnstring = "SUCCESS";

				} else {
					// A FAIL reply returns the parser's error message in either branch. An empty
					// status becomes the no-response message.
					if (returnstring.equalsIgnoreCase("FAIL")) {
						if (parser.getErrorMessage().equalsIgnoreCase(
								"invalid username or password")) {
							returnstring = parser.getErrorMessage();

						} else {
							returnstring = parser.getErrorMessage();
						}
					} else if (returnstring.equalsIgnoreCase("")) {
						returnstring = mContext.getResources().getString(
								R.string.ERROR_NO_RESPONSE);

					} else {
						returnstring = parser.getErrorMessage();
					}
				}
			}
		} catch (NullPointerException e) {
			returnstring = "";
		} catch (IOException e) {
			if (String.valueOf(e.getMessage()).contains("Connection refused")) {
				returnstring = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				returnstring = mContext.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			returnstring = Utility.getNoInternetErrorMessage(mContext);

		} finally {
			// Both streams may still be null if the connection failed, so each close() is wrapped
			// in its own try and its errors are ignored.
			try {
				is.close();

			} catch (Exception e) {
			} finally {
				try {
					byteStream.close();
				} catch (Exception e) {
				}
			}
		}
		return returnstring;
	}

	/*
	 * OPEN HTTP CONNECTION FOR FILE program file sharing web server check
	 */
	private InputStream OpenHttpConnectionForContactVersion_share(
			String urlstring, String cookieValue, String filepath)
			throws IOException {

		// Sends a POST to the versions URL with the body p=<URL-encoded path> and the share
		// cookie. It returns the response stream, unwrapped from gzip when the server says so, and
		// the caller reads and closes it.
		try {

			String postdata = "p=" + URLEncoder.encode(filepath, "UTF-8");

			URL url = new URL(urlstring);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			try {
				// Uses the app's certificate-based socket factory. All four checked crypto
				// exceptions become an IOException carrying the client-certificate message, so
				// callers only need to handle IOException.
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(mContext
								.getApplicationContext()));

			} catch (CertificateException e1) {
				throw new IOException(
						mContext.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {
				throw new IOException(
						mContext.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(
						mContext.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(
						mContext.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Cookie", cookieValue);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android("
					+ Utility.getVersionName(mContext) + ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			// Output must be enabled before getOutputStream() so the POST body can be written. The
			// stream is closed before the response is read.
			conn.setDoOutput(true);
			// Send POST output.
			DataOutputStream printout = new DataOutputStream(
					conn.getOutputStream());
			printout.writeBytes(postdata);
			printout.flush();
			printout.close();

			// The Accept-Encoding header set above allows a gzip reply; the Content-Encoding value
			// decides whether the stream is unwrapped.
			InputStream in = conn.getInputStream();
			String encoding = conn.getContentEncoding();

			in = (encoding != null && encoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(
					in) : in;

			return in;

		} catch (org.apache.http.client.ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		}

		catch (IOException e) {
			// Re-throws with the original message. When that message is null, it substitutes the
			// connection-error text so callers never see a null message.
			String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(
						getResources()
								.getString(
										R.string.server_error_connection_msg));
			}
		}

	}

	/**
	 * Background loader. onPreExecute shows a loading text, doInBackground stores a result string
	 * through getVersionForFile, and onPostExecute hands control back to the fragment.
	 */
	private class GetFileVersions extends AsyncTask<String, Void, Void> {
		private boolean completed;
		private String strResult = "";
		private FileVersionListingShareFragment activity;

		private GetFileVersions(Context context,
				FileVersionListingShareFragment activity) {

			this.activity = activity;
		}

		public String getResult() {
			return strResult;
		}

		@Override
		protected void onPreExecute() {
			// The loading text appears only while the list has no rows.
			if (m_adapter.isEmpty())
				textEmpty.setText(R.string.MESG_LOADING);
		}

		@Override
		protected Void doInBackground(String... arg0) {

			// Skips the request when offline and stores the no-internet string, which later
			// appears through the fallback toast.
			if (Utility.isOnline1(mContext)) {
				strResult = getVersionForFile(arg0[0]);
			} else
				strResult = mContext.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);

			return null;
		}

		@Override
		protected void onPostExecute(final Void param) {
			textEmpty.setText("");
			completed = true;
			notifyActivityTaskCompleted();
		}

		private void notifyActivityTaskCompleted() {
			// Calls back only while the fragment is attached, because onVersionTaskCompleted uses
			// getActivity() and resources.
			if (null != activity && activity.isAdded()) {
				activity.onVersionTaskCompleted();
			}
		}
	}

}
