/*
 * Fetches the account's backup activity report over HTTPS and shows it as an expandable list of
 * days grouped under Today, Yesterday and month headings. onCreate starts FetchReportTask, whose
 * background step posts the stored credentials, keeps the raw JSON response and fills the shared
 * dates and failedGroups fields. onPostExecute then calls groupDatesByMonth to build groupTitles
 * and groupedDates from those dates, and binds them to the list. Tapping a day, or an empty Today
 * or Yesterday heading, opens BackupReportActivity with the whole response and the chosen
 * yyyy-MM-dd date.
 */
package com.dordero.android.idriveonline.backupreport;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import adapter.ReportExpandableAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;

/**This class retrieves activity reports from server and provide UI to display
 * the results
 * 
 *
 */
public class BackupReportMainActivity extends IDriveActivity {
	private String logTag = "::::::::::::::: BackupReportMainActivity :::::::::::::::";

	/**
	 * Raw response body, stored by parseResponse and passed unchanged to the detail screen on
	 * every tap.
	 */
	String response;
	/**
	 * yyyy-MM-dd keys of the response. It stays null until parseResponse runs, and
	 * groupDatesByMonth sorts this same list and removes entries from it.
	 */
	List<String> dates;
	/**
	 * Headings in display order. In this class they are only appended to, and the adapter and both
	 * click listeners index into this list.
	 */
	List<String> groupTitles = new ArrayList<String>();;
	/**
	 * Maps each heading to its dates. The Today and Yesterday headings map to empty lists.
	 */
	HashMap<String, List<String>> groupedDates;
	/**
	 * Holds true for each date whose report has a nonzero failure count, plus the Today and
	 * Yesterday labels. It stays null when nothing is put.
	 */
	HashMap<String, Boolean> failedGroups;
	TextView noRecordsView;
	/**
	 * Set from string resources in onCreate and used both as group keys and to recognise those
	 * groups on click.
	 */
	private String todayLabel = "";
	private String yesterdayLabel = "";

	/**
	 * Written by the background step. It decides whether grouping runs and which empty-state text
	 * is shown.
	 */
	private boolean connected = false;

	ExpandableListView reportListView;
	ReportExpandableAdapter reportAdapter;
	private ProgressDialog progressDialog = null;

	/**Performs back button actions
	 * 
	 */
	private void closeActivity() {
		isBackPressed = true;
		finish();
	}

	/**
	 * Turns dates into groupTitles and groupedDates, newest first. It relies on the descending
	 * sort so that each month's dates sit next to each other, letting one pass flush a month's
	 * list when the month changes.
	 */
	private void groupDatesByMonth() {

		String dateString;
		groupedDates = new HashMap<String, List<String>>();
		List<String> tempDates = new ArrayList<String>();

		// This is the same list object as dates, so the sort and removals below change dates
		// itself.
		List<String> sortDate = dates;

		AppLogger.appendLog(
				this,
				logTag + " sortDate =  " + dates.toString());

		// Reverse string order. Because yyyy-MM-dd strings compare character by character like the
		// dates they encode, this puts the newest date first.
		Comparator<String> comp = new Comparator<String>() {

			public int compare(String str1, String str2) {
				return str2.compareTo(str1);
			}
		};

		if (sortDate.size() > 0) {

			Collections.sort(sortDate, comp);
			Locale locale = new Locale("en");

			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
			// Today and yesterday are judged in the Los Angeles zone, so near midnight they can
			// differ from the device's own calendar day.
			dateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
			Date pstDate = new Date();
			String currentDatePST = dateFormat.format(pstDate);

			dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
			dateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
			pstDate = new Date();
			// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int.
			long yesTimeStamp = pstDate.getTime() - (1000 * 60 * 60 * 24);
			pstDate = new Date(yesTimeStamp);
			String yesterdayDatePST = dateFormat.format(pstDate);

			// A report for today gets its own heading with an empty child list. The date is
			// removed so the month loop does not list it again.
			if (sortDate.contains(currentDatePST)) {
				if (failedGroups == null) {
					failedGroups = new HashMap<String, Boolean>();
				}
				failedGroups.put(todayLabel, true);
				groupTitles.add(todayLabel);
				groupedDates.put(todayLabel, tempDates);
				sortDate.remove(sortDate.indexOf(currentDatePST));
				// Nulled so the next group starts a fresh list instead of sharing this one.
				tempDates = null;
			}
			if (sortDate.contains(yesterdayDatePST)) {

				if (tempDates == null) {
					tempDates = new ArrayList<String>();
				}				
				if (failedGroups == null) {
					failedGroups = new HashMap<String, Boolean>();
				}
				failedGroups.put(yesterdayLabel, true);
				groupTitles.add(yesterdayLabel);
				groupedDates.put(yesterdayLabel, tempDates);
				sortDate.remove(sortDate.indexOf(yesterdayDatePST));
				tempDates = null;
			}

			String month;
			String tempMonth = null;
			int sortDateCount = sortDate.size();

			// Trace with dates d0 and d1 in month A and d2 in an earlier month B. d0 starts A with
			// [d0], and d1 appends to give [d0, d1]. d2 then stores A→[d0, d1], starts [d2], and,
			// being last, stores B→[d2].
			for (int index = 0; index < sortDateCount; index++) {
				SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", locale);
				SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd", locale);
				Date date = null;
				try {
					date = sdfInput.parse(sortDate.get(index));
					dateString = sdf.format(date);

				} catch (ParseException e) {
					AppLogger.appendLog(
							this,
							logTag + " sortDate ParseException =  " + AppUtils.stackTraceToString(e));

					e.printStackTrace();
					// An unparseable date gets an empty-string heading rather than stopping the
					// loop.
					dateString = "";
				}

				month = dateString;

				// A new month first stores the previous month's collected list, then opens a list
				// for this month.
				if (!groupTitles.contains(month)) {
					if (tempMonth != null) {
						if (tempDates != null) {
							groupedDates.put(tempMonth, tempDates);
							tempDates = null;
						}
					}

					groupTitles.add(month);

					if (tempDates == null) {
						tempDates = new ArrayList<String>();
					}
					tempDates.add(sortDate.get(index));

					// The last date has no later month change to trigger storing, so its list is
					// stored here.
					if (index == sortDateCount - 1) {
						groupedDates.put(month, tempDates);
						tempDates = null;
					}

					tempMonth = month;

				} else {
					// A date whose month is already a heading is added only when it is the month
					// currently being collected.
					if (month.equalsIgnoreCase(tempMonth)) {
						if (tempDates == null) {
							tempDates = new ArrayList<String>();
						}
						tempDates.add(sortDate.get(index));

						if (index == sortDateCount - 1) {
							groupedDates.put(tempMonth, tempDates);
							tempDates = null;
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Marks the exit as a back press for the IDriveActivity base before finishing.
		isBackPressed = true;
		finish();
		super.onBackPressed();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());

		setContentView(R.layout.settings_backupactivity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.backup_activity);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsRelative(0, 0);

		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				closeActivity();
			}
		});

		AppUtils.setStatusBarColor(getWindow(),
				ContextCompat.getColor(BackupReportMainActivity.this,
						R.color.statusbar_color_backupall));

		noRecordsView = (TextView) findViewById(R.id.no_records);
		noRecordsView.setVisibility(View.GONE);
		
		// The task starts before the labels below are read. This only works because onPostExecute,
		// which uses them, runs on the main thread after onCreate has returned.
		new FetchReportTask().executeOnExecutor(BackgroundTask.executor);

		todayLabel = getResources().getString(R.string.today);
		yesterdayLabel = getResources().getString(R.string.yesterday);
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id, Bundle args) {
		ProgressDialog dialog;
		switch (id) {
		case 0:
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			String loadingMessage = getResources().getString(
					R.string.MESG_LOADING);
			dialog.setMessage(loadingMessage);
			return dialog;
		default:
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (progressDialog != null && progressDialog.isShowing()) {
			super.onWindowFocusChanged(hasWindowFocus());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	/**
	 * Runs the report request off the main thread, then builds the list on the main thread. It
	 * communicates only through the activity's fields.
	 */
	private class FetchReportTask extends BackgroundTask<Void, Void, Void> {

		/**
		 * POSTs a form-encoded query and returns the whole body with line breaks dropped. Failures
		 * surface as IOException carrying a displayable message.
		 */
		private String requestReport(String url, String uName, String pWord,
				String pvtKey) throws ClientProtocolException, IOException {
			String result = "";
			InputStream inputStream = null;
			String query = "";
			// A null key becomes empty so the equals check below cannot throw, and the pvtkey
			// parameter is then left out.
			if (pvtKey == null) {
				pvtKey = "";
			}

			try {
				URL requestURL = null;
				requestURL = new URL(url);

				HttpsURLConnection uConn = (HttpsURLConnection) requestURL
						.openConnection();

				try {
					// The four certificate setup failures all become one IOException with a
					// localised message. The outer IOException handler keeps that message.
					uConn.setSSLSocketFactory(AppUtils
							.getSslSocketFactory(getApplicationContext()));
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

				uConn.setRequestMethod("POST");
				// Read and connect timeouts are 60 seconds each.
				uConn.setReadTimeout(60000);
				uConn.setConnectTimeout(60000);
				uConn.setDoInput(true);
				uConn.setDoOutput(true);
				uConn.setRequestProperty("User-Agent", "CloudVaultOnline-Android("
						+ AppUtils.getVersionName(BackupReportMainActivity.this)
						+ ")");

				// The query is username, password, optional pvtkey and device_id, URL-encoded by
				// Uri.Builder and written as the request body.
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("username", uName)
						.appendQueryParameter("password", pWord);

				if (!pvtKey.equals("")) {
					builder.appendQueryParameter("pvtkey", pvtKey);
				}
				builder.appendQueryParameter("device_id",
						AppUtils.getPhoneState(getApplicationContext()));

				query = builder.build().getEncodedQuery();

				OutputStream os = uConn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				try {
					writer.write(query);
					writer.flush();
				} catch (IOException e) {
					try {
						writer.close();
					} catch (IOException closeException) {
						closeException.printStackTrace();
					}
					uConn.disconnect();
					throw e;
				}
				// The body must be fully written and closed before getInputStream sends the
				// request and reads the reply.
				writer.close();
				os.close();

				inputStream = uConn.getInputStream();

				if (inputStream != null) {
					BufferedReader bReader = new BufferedReader(
							new InputStreamReader(inputStream));
					StringBuffer sBuffer = new StringBuffer();
					String line = "";
					while ((line = bReader.readLine()) != null) {

						sBuffer.append(line);

					}
					result = sBuffer.toString();

				}

			} catch (ClientProtocolException e) {
				// ClientProtocolException is a subclass of IOException, so it has to be caught
				// first. Its message is replaced with the no-internet text.
				AppLogger.appendLog(
						BackupReportMainActivity.this,
						logTag + " openHttpconn ClientProtocolException = " + AppUtils.stackTraceToString(e));

				throw new ClientProtocolException(
						AppUtils.getNoInternetMessage(BackupReportMainActivity.this));
			} catch (IOException e) {
				AppLogger.appendLog(
						BackupReportMainActivity.this,
						logTag + " openHttpconn IOException = " + AppUtils.stackTraceToString(e));

				// Rethrows with the same message, or with the server-error text when the message
				// is null, so callers always get displayable text.
				String msg = e.getMessage();

				if (msg != null) {
					throw new IOException(msg);
				} else {
					throw new IOException(getResources().getString(
							R.string.server_error_connection_msg));
				}
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return result;
		}

		/**
		 * Fills dates with the response's top-level keys and marks in failedGroups each key whose
		 * array holds an entry with backup_failure_file_count other than "0". It always returns an
		 * empty string, so results are read from the fields.
		 */
		private String parseResponse(String response) {
			dates = new ArrayList<String>();
			BackupReportMainActivity.this.response = response;

			try {
				JSONObject jObject = new JSONObject(response);

				JSONArray jNames = jObject.names();
				if (jNames != null && jNames.length() > 0) {
					// Keys are collected in reverse of names() order. Their final order comes from
					// the sort in groupDatesByMonth.
					for (int index = jNames.length() - 1; index >= 0; index--) {
						dates.add(jNames.getString(index));

						JSONArray aObject = jObject.getJSONArray(jNames
								.getString(index));
						for (int index1 = 0; index1 < aObject.length(); index1++) {
							JSONObject jObject1 = aObject.getJSONObject(index1);
							String count = jObject1
									.getString("backup_failure_file_count");
							if (!count.equalsIgnoreCase("0")) {
								if (failedGroups == null) {
									failedGroups = new HashMap<String, Boolean>();
								}

								failedGroups.put(jNames.getString(index), true);
							}

						}
					}
				}
			} catch (JSONException e) {
				// On malformed JSON, the dates collected before the error are kept.
				AppLogger.appendLog(
						BackupReportMainActivity.this,
						logTag + " parse result JSONException =  " + AppUtils.stackTraceToString(e));

				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// connected records reachability only. A failed request below still leaves it true.
			if (AppUtils.isInternetReachable(BackupReportMainActivity.this)) {
				connected = true;
				SharedPreferences preferences = AppPrefs.getPreferences();
				
				String username = preferences.getString("username", "");
				String password = preferences.getString("password", "");
				String servername = preferences.getString("servername", "");
				String encryptPassword = preferences.getString("encpassword", "");

				// A non-empty stored encryption password is transformed by
				// AppUtils.encryptPassword before it is sent as pvtkey.
				if (encryptPassword != null
						&& !encryptPassword.equalsIgnoreCase("")) {
					encryptPassword = AppUtils.encryptPassword(getApplicationContext(),
							encryptPassword);
				}

				final String sURL = "https://app.cloudvault.example/cloudvault/appjsp/BackupReport.jsp";

				String response;
				try {
					response = requestReport(sURL, username, password,
							encryptPassword);
					parseResponse(response);

				} catch (ClientProtocolException e) {
					AppLogger.appendLog(
							BackupReportMainActivity.this,
							logTag + " doInBackground ClientProtocolException = " + AppUtils.stackTraceToString(e));

					e.printStackTrace();

				} catch (final IOException e) {
					AppLogger.appendLog(
							BackupReportMainActivity.this,
							logTag + " doInBackground IOException = " + AppUtils.stackTraceToString(e));

					// String.valueOf turns a null message into "null", so the check cannot throw.
					// A refused connection shows the maintenance message, and other failures show
					// the generic server error.
					final String msg = e.getMessage();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (String.valueOf(msg).contains("Connection refused")) {
								AppUtils.showMessage(
										BackupReportMainActivity.this,
										getApplicationContext(),
										getResources().getString(
												R.string.ERROR_ACCOUNT_MAINTENANCE));
							} else {
								AppUtils.showErrorMessage(
										BackupReportMainActivity.this,
										getApplicationContext(),
										getResources().getString(
												R.string.server_error_connection_msg));
							}
						}
					});

				}

			} else {
				AppLogger.appendLog(
						BackupReportMainActivity.this,
						logTag + " doInBackground no internetConnection ");
				connected = false;

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// If the request failed before parseResponse ran, dates is still null, so grouping
				// throws and the exception is logged here. With no headings, the no-records text
				// is then shown.
				if (connected) {
					groupDatesByMonth();
				}
			} catch(Exception exc){
				AppLogger.appendLog(
						BackupReportMainActivity.this,
						logTag + " onPostExecute Exception =  " + AppUtils.stackTraceToString(exc));
			}


			// Any headings switch the screen to the list. Otherwise one of the two empty-state
			// messages is shown.
			if (groupTitles != null && groupTitles.size() > 0
					&& groupedDates != null) {

				reportListView = (ExpandableListView) findViewById(R.id.ListView_backupReport);

				// A 1-pixel gray divider built from a gradient of three identical colours.
				int[] colors = { Color.GRAY, Color.GRAY, Color.GRAY };
				GradientDrawable gd = new GradientDrawable(
						GradientDrawable.Orientation.BOTTOM_TOP, colors);

				reportListView.setDivider(gd);
				reportListView.setDividerHeight(1);

				reportAdapter = new ReportExpandableAdapter(
						getApplicationContext(), groupTitles, groupedDates,
						failedGroups);

				reportListView.setAdapter(reportAdapter);

				// Expands the third group, which is the first month heading when both Today and
				// Yesterday are present.
				if (groupTitles.size() > 2) {
					reportListView.expandGroup(2);
				}

				reportListView.setGroupIndicator(null);

				reportListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView listView,
							View view, int groupPosition, int childPosition,
							long id) {
						// The child value is the yyyy-MM-dd string stored in groupedDates. The
						// detail screen gets it together with the full response.
						final String date = listView.getExpandableListAdapter()
								.getChild(groupPosition, childPosition)
								.toString();

						Intent intent = new Intent(
								BackupReportMainActivity.this,
								BackupReportActivity.class);
						intent.putExtra("response", response);
						intent.putExtra("report_date", date);
						startActivity(intent);

						return true;
					}
				});

				reportListView
						.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

							@Override
							public boolean onGroupClick(
									ExpandableListView listView, View view,
									int groupPosition, long id) {

								// Only empty groups, in practice Today and Yesterday, open a
								// report directly. Their date is recomputed in the Los Angeles
								// zone at tap time.
								int count = groupedDates.get(
										groupTitles.get(groupPosition)).size();

								if (count == 0) {
									String date = null;

									if(groupTitles.get(groupPosition).equalsIgnoreCase(todayLabel)){
										Locale locale = new Locale("en");

										DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
										dateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
										Date pstDate = new Date();
										date = dateFormat.format(pstDate);
									}else if(groupTitles.get(groupPosition).equalsIgnoreCase(yesterdayLabel)){
										Locale locale = new Locale("en");

										DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
										dateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
										Date pstDate = new Date();
										long yesTimeStamp = pstDate.getTime() - (1000 * 60 * 60 * 24);
										pstDate = new Date(yesTimeStamp);

										date = dateFormat.format(pstDate);
									}

									Intent intent = new Intent(
											BackupReportMainActivity.this,
											BackupReportActivity.class);
									intent.putExtra("response", response);
									intent.putExtra("report_date", date);
									startActivity(intent);
								}

								// Returning false lets the list still handle the default expand
								// and collapse for the tapped group.
								return false;
							}
						});
			} else {
				if (connected) {
					noRecordsView.setVisibility(View.VISIBLE);
					noRecordsView.setText(R.string.ERROR_NO_ACTIVITY_REPORTS);
				} else {
					noRecordsView.setVisibility(View.VISIBLE);
					noRecordsView.setText(R.string.NO_INTERNET_CONNECTION);
				}

			}

			// Removes the loading dialog on both the success and empty paths.
			removeDialog(0);
		}

	}

}
