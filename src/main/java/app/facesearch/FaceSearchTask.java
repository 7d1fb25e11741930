/*
 * Runs a face search against a server in the background: doInBackground calls faceSearch, which
 * reads the account and server name from preferences, posts a JSON request through postSearch and
 * reads the reply with parseResponse. While parsing, result rows are bulk-inserted into a content
 * provider in batches, each batch publishing progress, and similar thumbnail names are collected
 * in a list. faceSearch maps account error texts to a data wipe and a toast posted on the main
 * thread, and the returned text is stored so onPostExecute can pass it, with the thumbnail names,
 * to the activity's listener.
 */
package app.facesearch;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Log;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;

import listeners.AccountListener;

public class FaceSearchTask extends BackgroundTask<Void, String, Void> {
	private AccountListener listener = null;
	private Context context = null;
	private SharedPreferences preferences = null;
	private Activity activity = null;
	private String dedupSetting = "no";
	private Handler mainHandler = null;
	private String fileName = "";
	private String taggedName = "";
	private boolean dedupEnabled = false;
	/**
	 * Set by doInBackground from faceSearch's return value; it stays "" until then, which is what
	 * getResult returns before the task finishes.
	 */
	private String result = "";
	/**
	 * Filled by parseResponse with the last path segment of each similar thumbnail name, and
	 * handed to the listener in onPostExecute.
	 */
	private ArrayList<String> similarThumbNames = new ArrayList<String>();

	public FaceSearchTask(Context ctx, Activity activity, String fileName,
			String taggedName, boolean dedupEnabled) {
		context = ctx;
		this.activity = activity;
		this.fileName = fileName;
		this.taggedName = taggedName;
		// The activity must implement AccountListener, or this cast throws ClassCastException.
		listener = (AccountListener) activity;

		preferences = AppPrefs.getPreferences();
		dedupSetting = preferences.getString(
				"dedup", "no");

		this.dedupEnabled = dedupEnabled;
		// Bound to the main looper so that faceSearch, running on the background thread, can post
		// toasts to the UI thread.
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Returns "SUCCESS" or "FAIL" from "status", the server's text from "message" (so that faceSearch
	 * can match the account errors), forced to "SUCCESS" once a "similar_thumb_names" or "result"
	 * array is reached, or "" if none appears. On IOException it returns "".
	 */
	private String parseResponse(InputStream in) {
		JsonReader reader;
		ContentValues values = null;
		ContentValues[] bufferedValues = null;
		int arrayLength = 0;
		// The first batch holds 500 rows; once it has been flushed, later batches hold 1500.
		boolean isSmallArray = true;
		String response = "";
		try {
			reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			reader.setLenient(true);
			String deviceIdByServer = "";
			String path = "";
			String chk = "";
			String dateTime = "";
			String fileSize = "";
			reader.beginObject();
			
			while (reader.hasNext()) {
				String name = reader.nextName();

				if (name.equalsIgnoreCase("status")) {
					// Any status other than "Success", ignoring case, counts as FAIL.
					if (reader.nextString().equalsIgnoreCase("Success")) {
						response = "SUCCESS";
					} else {
						response = "FAIL";
					}
				} else if (name.equalsIgnoreCase("status_code")) {
					reader.nextString();
				} else if (name.equalsIgnoreCase("message")) {
					// A later message replaces SUCCESS or FAIL with the server's text; for
					// example, status "Fail" followed by message "INVALID PASSWORD" returns
					// "INVALID PASSWORD".
					response = reader.nextString();
				} else if (response.equalsIgnoreCase("FAIL")) {
					// Once status reads FAIL, every later key other than the two status keys and
					// message is consumed with nextString.
					reader.nextString();
				} 
				else if (name.equalsIgnoreCase("similar_thumb_names")) {
					reader.beginArray();
					
					while (reader.hasNext()) {
						try {
							while (reader.hasNext()) {
								String thumbName = reader.nextString();
								
								// Keeps the text after the last "/": "a/b/c.jpg" gives "c.jpg",
								// and a name with no "/" is kept whole because lastIndexOf returns
								// -1.
								thumbName = thumbName.substring(
										thumbName.lastIndexOf("/") + 1,
										thumbName.length());
								similarThumbNames.add(thumbName);
							}
						} finally {
							// Set in a finally block, so it is applied even when reading a name
							// throws, before the exception leaves the method.
							response = "SUCCESS";
						}
					}
					reader.endArray();
				} 
				else if (name.equalsIgnoreCase("result")) {
					try {
						reader.beginArray();
						if (bufferedValues == null) {
							bufferedValues = new ContentValues[isSmallArray ? 500 : 1500];
						}
						// Shared by all entries: an empty upload date keeps the previous entry's date.
						String dateOnly = "";
						while (reader.hasNext()) {
							reader.beginObject();
							 values = new ContentValues();
							while (reader.hasNext()) {
								String name2 = reader.nextName();
								// sourcepath keeps the full path, while filename keeps only its
								// last segment.
								if (name2.equalsIgnoreCase("path")) {
									path = reader.nextString();
									values.put("sourcepath", path);
									path = path.substring(
											path.lastIndexOf("/") + 1,
											path.length());
									values.put("filename", path);
								} else if (name2
										.equalsIgnoreCase("device_id")) {
									deviceIdByServer = reader.nextString();
									values.put("device_id_byserver", deviceIdByServer);
								}else if (name2
										.equalsIgnoreCase("upload_date_time")) {
									dateTime = reader.nextString();
									values.put("savedate", dateTime);
									SimpleDateFormat dateNOnly = new SimpleDateFormat("yyyyMMdd");
									if(!dateTime.equals(""))
									  dateOnly = dateNOnly.format(new Date(Long.parseLong(dateTime)));
									values.put("savedateonly", dateOnly);
								} else if (name2.equalsIgnoreCase("chk")) {
									chk = reader.nextString();
									values.put("chk", chk);
								} else if (name2
										.equalsIgnoreCase("fileSize")) {
									fileSize = reader.nextString();
									values.put("size", fileSize);
								}

							}
							reader.endObject();

							if (bufferedValues == null) {
								bufferedValues = new ContentValues[isSmallArray ? 500 : 1500];
							}
							bufferedValues[arrayLength] = values;
							arrayLength = arrayLength + 1;
							// With 2300 result entries, 500 rows are inserted at entry 500, 1500
							// more at entry 2000, and the remaining 300 after the object ends.
							// Each insert calls publishProgress, which reaches the listener's
							// onFaceSearchProgress.
							if (isSmallArray) {
								if (arrayLength == 500) {
									context.getContentResolver().bulkInsert(
											MyIDriveOnlineProvider.faceDetailsInfoUri,
											bufferedValues);
									publishProgress(new String[] { "" });
									arrayLength = 0;
									bufferedValues = null;
									isSmallArray = false;
								}
							} else {
								if (arrayLength == 1500)
								{
									context.getContentResolver().bulkInsert(
											MyIDriveOnlineProvider.faceDetailsInfoUri,
											bufferedValues);
									publishProgress(new String[] { "" });
									arrayLength = 0;
									bufferedValues = null;
									isSmallArray = false;
								} 

							}
						}
						reader.endArray();

					} finally {
						// Any result array, even an empty one, marks the response as SUCCESS, and
						// the finally block applies it even when reading the array throws.
						response = "SUCCESS";
					}
				} 
				else {
						// Unknown keys are skipped whole, objects and arrays included, unless a
						// FAIL status came first.
						reader.skipValue();
					}
			}
				reader.endObject();
				
				// Flushes the rows left over from the last partial batch.
				if (arrayLength > 0 && bufferedValues != null) {
					context.getContentResolver()
							.bulkInsert(
									MyIDriveOnlineProvider.faceDetailsInfoUri,
									bufferedValues);
					publishProgress(new String[] { "" });
				}
				
		} catch (UnsupportedEncodingException e1) {
		
			e1.printStackTrace();
		} catch (IOException e1) {
		
			// A read failure discards any status already parsed, but rows that were already
			// bulk-inserted stay in place.
			response = "";
			e1.printStackTrace();
		}

		return response;
	}

	/**
	 * Posts the search request as JSON and returns the response stream.
	 * 
	 * @return the response stream of the search
	 * @throws IOException
	 */
	private InputStream postSearch(String link, String userId, String password,
			String encPassword, String dedupSetting, String fileName, String taggedName) throws IOException {
		InputStream in = null;
		String urlParameters = "";
		try {
			JSONObject json = null;
			try {
				json = new JSONObject();

				json.put("username", userId);
				json.put("pwd", password);
				json.put("filename", fileName);
				json.put("tagged_name", taggedName);

			} catch (JSONException e) {

				Log.e("json error", e.getLocalizedMessage());
			}
			
			urlParameters = json.toString();
			
			URL url = new URL(link);
			HttpsURLConnection httpConnection = (HttpsURLConnection) url
					.openConnection();
			httpConnection.setSSLSocketFactory(AppUtils
					.createTlsSocketFactory());
			// The connect and read timeouts are each 120000 ms, which is two minutes.
			httpConnection.setReadTimeout(120000);
			httpConnection.setConnectTimeout(120000);
			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Content-Type",
					"application/json;charset=utf-8");
			httpConnection.setRequestProperty("User-Agent",
					"PhotoVault-Android("
							+ AppUtils.getVersionName(context)
							+ ")");
			httpConnection.setUseCaches(false);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);

			OutputStreamWriter out = new OutputStreamWriter(
					httpConnection.getOutputStream(), "UTF-8");

			BufferedWriter writer = new BufferedWriter(out);
			writer.write(urlParameters);
			writer.flush();
			writer.close();
			
			// Calling getResponseCode sends the request and reads the status before the body
			// stream is opened.
			httpConnection.getResponseCode();
			
			in = httpConnection.getInputStream();

		} catch (SocketTimeoutException e) {
			// Timeouts and FileNotFoundException, which getInputStream throws for some HTTP error
			// statuses such as 404, both become a SocketTimeoutException carrying the timeout
			// string; any other IOException carries the no-internet message. faceSearch matches on
			// exactly these texts.
			throw new SocketTimeoutException(
					context.getResources().getString(
							R.string.timeout_exception));
		} catch (FileNotFoundException e) {
			throw new SocketTimeoutException(
					context.getResources().getString(
							R.string.timeout_exception));
		} catch (IOException e) {
			throw new IOException(AppUtils.getNoInternetMessage(context));
		}

		return in;
	}

	@Override
	protected Void doInBackground(Void[] params) {
		result = faceSearch();
		return null;
	}

	/**
	 * Returns the parsed status or server message, the timeout or no-internet text when the
	 * request failed in that way, or "" otherwise; a null stream leaves it "". The local result
	 * shadows the field, which doInBackground sets from this return value.
	 */
	public String faceSearch() {
		String errorMessage = "";
		InputStream in = null;
		String result = null;
		try {
			String userId = preferences.getString(
					"username", "");
			String password = preferences.getString(
					"password", "");
			
			String host = preferences.getString(
					"faceservername", "");
			String dedupSetting = preferences.getString(
					"dedup", "no");
			String encPassword = preferences.getString(
					"encpassword", "");
			
			if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
				encPassword = AppUtils.encryptPassword(context, encPassword);
			}
			
			host = "https://" + host + "/vault/face/v1/search_api";
			in=postSearch(host,
					userId, password, encPassword, dedupSetting,
					this.fileName, taggedName);
			if(in!=null)
			{
				result = parseResponse(in);
				errorMessage = result;
			}

			// Empty, null and SUCCESS results need no action; otherwise the server message is
			// matched against the error texts in order, and the first match wins.
			if (result == null || result.equals("")) {
			} 
			
			else if(result.equalsIgnoreCase("SUCCESS")) {
			}else if (result.contains("invalid username or password")
					|| result.contains("INVALID PASSWORD")) {

				// Bad credentials, an unconfigured, canceled or blocked account, and failed
				// authentication all wipe local data with deleteAllData before the toast is shown.
				AppUtils.deleteAllData(context);
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.ERROR_PASSWORD_CHANGE),
								Toast.LENGTH_SHORT).show();

					}
				});

			} else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
				AppUtils.deleteAllData(context);
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.accountnotyetconfigured),
								Toast.LENGTH_SHORT).show();

					}
				});
			} else if (result.contains("AUTHENTICATION FAILED")) {

				AppUtils.deleteAllData(context);

				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.MSG_AUTHEHTICATION_FAILED),
								Toast.LENGTH_SHORT).show();
					}
				});

			} else if (result.toUpperCase().contains(
					"YOU ARE TRYING TO ACCESS A CANCELED ACCOUNT")) {

				// The canceled-account text is matched after upper-casing, so any letter case
				// matches; the other checks are case-sensitive.
				AppUtils.deleteAllData(context);
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.cancelled_account),
								Toast.LENGTH_SHORT).show();
					}
				});

			} else if (result.contains("ACCOUNT IS BLOCKED")) {

				AppUtils.deleteAllData(context);
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.account_blocked),
								Toast.LENGTH_SHORT).show();
					}
				});

			} else if (result.contains("ACCOUNT IS UNDER MAINTENANCE")) {

				// Maintenance only shows a toast and leaves local data in place.
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.ERROR_ACCOUNT_MAINTENANCE),
								Toast.LENGTH_SHORT).show();
					}
				});

			} 

		} catch (Exception e) {
			// Only exceptions whose message equals the timeout or no-internet text change the
			// return value; any other exception leaves errorMessage as it was, which is "" if
			// parsing had not finished.
			String message = e.getMessage();

			if ((message != null && message
                    .equalsIgnoreCase(context.getResources().getString(
                            R.string.timeout_exception)))) {
				errorMessage = context.getResources().getString(
						R.string.timeout_exception);
			} else if ((message != null && message
                    .equalsIgnoreCase(context.getResources().getString(
                            R.string.NO_INTERNET_CONNECTION)))) {
				errorMessage = context.getResources().getString(
						R.string.NO_INTERNET_CONNECTION);
			}
			e.printStackTrace();

		} finally {
			// The stream is closed whether parsing succeeded or threw.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		return errorMessage;
	}
	
	public String getResult() {
		return this.result;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// A missing or finishing activity gets no callback, and the search result is dropped.
		if (activity != null && !activity.isFinishing()) {
			this.listener.onFaceSearchCompleted(dedupEnabled, this.result,
					similarThumbNames);
		}
	}
	
	@Override
	protected void onProgressUpdate(String[] exception) {
		// The string argument is ignored; each update only signals that another batch was stored.
		if (activity != null && !activity.isFinishing()) {
			this.listener.onFaceSearchProgress();
		}
	}

}
