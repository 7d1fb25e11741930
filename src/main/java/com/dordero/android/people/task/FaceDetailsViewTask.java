/*
 * Runs a face search in the background and hands the outcome to the hosting activity.
 * doInBackground calls getAllMatchingFacesFromServer, which posts the stored username and password
 * plus a file name and tag name as JSON over HTTPS. It then streams the JSON reply through
 * parseJSONResponse_Inputstream. That parser fills mergeFaceArray with matching thumbnail names
 * and bulk-inserts result rows into the face-details table, publishing progress after each batch
 * so the activity hears of every insert on the UI thread. The status string kept in the result
 * field drives error toasts and local data wipes, and onPostExecute passes it with mergeFaceArray
 * to the activity unless the activity is finishing.
 */
package com.dordero.android.people.task;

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
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.people.interfaces.FaceViewTaskInterface;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no input and publishes an ignored string; the real outcome travels through the result and
 * mergeFaceArray fields rather than the Void return value.
 */
public class FaceDetailsViewTask extends AsyncTask<Void, String, Void> {

	/**
	 * Same object as activity, cast in the constructor; both callbacks reach it on the UI thread.
	 */
	private FaceViewTaskInterface faceviewtask = null;

	private Context context = null;

	private SharedPreferences settings = null;

	private Activity activity = null;

	private String isDedup = "no";

	private Handler handler = null;

	private String strFileName = "";

	private String strTagName = "";

	private boolean isFromSearch = false;

	/**
	 * Status or server message left by the last run; empty until doInBackground finishes, and
	 * still empty afterwards when the request failed without a recognised error message.
	 */
	private String result = "";

	/**
	 * Bare thumbnail names taken from similar_thumb_names, filled during parsing on the background
	 * thread and read by the activity in onPostExecute.
	 */
	private ArrayList<String> mergeFaceArray = new ArrayList<String>();

	public FaceDetailsViewTask(Context context, Activity activity, String strFileName, String strTagName, boolean isFromSearch) {
		this.context = context;
		this.activity = activity;
		this.strFileName = strFileName;
		this.strTagName = strTagName;
		// The activity must implement FaceViewTaskInterface, otherwise this cast throws
		// ClassCastException and the task is never created.
		faceviewtask = (FaceViewTaskInterface) activity;
		settings = this.context.getSharedPreferences("IDrivePrefFile", 0);
		isDedup = settings.getString("dedup", "no");
		this.isFromSearch = isFromSearch;
		// Bound to the main looper so the background thread can post toasts, which need a looper
		// thread to show.
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Stored in a field because the Void return value carries nothing to onPostExecute.
		result = getAllMatchingFacesFromServer();
		return null;
	}

	public String getResult() {
		return result;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Runs once per bulk insert during parsing; skipped when the activity is going away so no
		// callback reaches a finishing screen.
		if (activity != null && !activity.isFinishing()) {
			faceviewtask.onFaceInstertionIntoDB();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (activity != null && !activity.isFinishing()) {
			// Uses the field this.result, since the result parameter is always null for a Void
			// task.
			faceviewtask.onFaceViewPhotosTaskCompleted(isFromSearch, this.result, mergeFaceArray);
		}
	}

	public String getAllMatchingFacesFromServer() {
		String result = "";
		String faceServerName = "";
		InputStream ins = null;
		try {
			String username = settings.getString("username", "");
			String password = settings.getString("password", "");
			faceServerName = settings.getString("faceservername", "");
			String isDeDup = settings.getString("dedup", "no");
			String encKey = settings.getString("encpassword", "");
			// An empty stored key is left as is; only a non-empty one goes to the decryption
			// helper.
			if (encKey != null && !encKey.equalsIgnoreCase("")) {
				encKey = Utility.getDecryptedPvtKey(context, encKey);
			}
			String url = "https://" + faceServerName + "/idrive/face/v1/search_api";

			ins = openHttpConnectionForFacePhotos(url, username, password, encKey, isDeDup, strFileName, strTagName);

			if (ins != null) {
				result = parseJSONResponse_Inputstream(ins);
			}

			// SUCCESS and empty results fall through; anything else is matched by substring
			// against known server messages, which arrive through the message key in the parser.
			if (result != null && !result.equals("") && !result.equalsIgnoreCase("SUCCESS")) {

				// Credential, configuration, authentication, cancellation and block errors all
				// wipe local data through deleteAlldata before their toast; only the maintenance
				// case leaves data in place.
				if (result.contains("invalid username or password") || result.contains("INVALID PASSWORD")) {
					Utility.deleteAlldata(context);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
						}
					});

				} else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
					Utility.deleteAlldata(context);
					handler.post(new Runnable() {
						@Override
						public void run() {
							String accountnotyetconfigured = context.getResources().getString(R.string.accountnotyetconfigured);
							Toast.makeText(context, accountnotyetconfigured, Toast.LENGTH_SHORT).show();

						}
					});
				} else if (result.contains("AUTHENTICATION FAILED")) {
					Utility.deleteAlldata(context);
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT).show();
						}
					});
				} else if (result.toUpperCase().contains("YOU ARE TRYING TO ACCESS A CANCELED ACCOUNT")) {
					Utility.deleteAlldata(context);
					handler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, context.getResources().getString(R.string.cancelled_account), Toast.LENGTH_SHORT).show();
						}
					});
				} else if (result.contains("ACCOUNT IS BLOCKED")) {
					Utility.deleteAlldata(context);
					handler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
						}
					});
				} else if (result.contains("ACCOUNT IS UNDER MAINTENANCE")) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}

		} catch (Exception e) {
			String exceptionMsg = e.getMessage();
			// The connection helper rethrows with resource strings as messages, so comparing
			// against the same resources turns a timeout or no-connection failure into a result
			// the activity can show; other exceptions leave result as it was, usually empty.
			if (exceptionMsg != null && exceptionMsg.equalsIgnoreCase(context.getResources().getString(R.string.timeout_exception))) {
				result = context.getResources().getString(R.string.timeout_exception);
			} else if (exceptionMsg != null && exceptionMsg.equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
				result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			}
			e.printStackTrace();
		} finally {
			// Closed here rather than in the parser, so the stream is released on success and
			// failure alike.
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Posts the search request and returns the raw response stream, which the caller must close;
	 * failures come back as exceptions whose messages are resource strings the caller recognises.
	 */
	private InputStream openHttpConnectionForFacePhotos(String urlString, String username, String password, String encKey, String isDeDup, String filename,
			String tagged_name) throws IOException {
		URL url = null;
		HttpURLConnection conn = null;
		String json = "";

		try {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("username", username);
				jsonObject.put("pwd", password);
				jsonObject.put("filename", filename);
				jsonObject.put("tagged_name", tagged_name);
			} catch (JSONException e) {
				Log.e("json error", e.getLocalizedMessage());
			}

			json = jsonObject.toString();

			url = new URL(urlString);

			conn = (HttpsURLConnection) url.openConnection();

			((HttpsURLConnection) conn).setSSLSocketFactory(Utility.getTLSContext());

			// Both limits are 120000 ms, two minutes each for connecting and for waiting on data.
			conn.setReadTimeout(120000);
			conn.setConnectTimeout(120000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(context) + ")");
			conn.setUseCaches(false);

			conn.setDoInput(true);
			conn.setDoOutput(true);

			Writer writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
			writer.write(json);
			writer.flush();
			writer.close();

			// Forces the request to be sent and the status read before the body stream is
			// requested.
			conn.getResponseCode();

			// For an error status such as 404, getInputStream throws FileNotFoundException instead
			// of returning a body, which lands in the second catch below.
			return conn.getInputStream();
		} catch (SocketTimeoutException e) {
			throw new SocketTimeoutException(context.getResources().getString(R.string.timeout_exception));
		} catch (FileNotFoundException ue) {
			throw new SocketTimeoutException(context.getResources().getString(R.string.timeout_exception));
		} catch (IOException e) {
			throw new IOException(Utility.getNoInternetErrorMessage(context));
		}
	}

	/**
	 * Plain HTTP counterpart of the method above: same JSON body, but no custom socket factory and
	 * no explicit timeouts, so connection defaults apply, and every IOException becomes the
	 * no-internet message.
	 */
	private InputStream openHttpConnectionForFacePhotosHTTP(String urlString, String username, String password, String encKey, String isDeDup, String filename,
			String tagged_name) throws IOException {
		URL url = null;
		HttpURLConnection conn = null;
		String json = "";

		try {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject();
				jsonObject.put("username", username);
				jsonObject.put("pwd", password);
				jsonObject.put("filename", filename);
				jsonObject.put("tagged_name", tagged_name);
			} catch (JSONException e) {
				Log.e("json error", e.getLocalizedMessage());
			}

			json = jsonObject.toString();

			url = new URL(urlString);

			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			conn.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + Utility.getVersionName(context) + ")");
			conn.setUseCaches(false);

			conn.setDoInput(true);
			conn.setDoOutput(true);

			Writer writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
			writer.write(json);
			writer.flush();
			writer.close();

			conn.getResponseCode();

			return conn.getInputStream();
		} catch (IOException e) {
			throw new IOException(Utility.getNoInternetErrorMessage(context));
		}
	}

	/**
	 * Walks the top-level JSON object key by key in whatever order the server sends; result ends
	 * as whichever of status, message or a data array was read last, e.g. status Fail followed by
	 * message AUTHENTICATION FAILED yields the message text.
	 */
	private String parseJSONResponse_Inputstream(InputStream ins) {
		String successStatus = "SUCCESS";
		String result = "";
		JsonReader reader;
		try {
			reader = new JsonReader(new InputStreamReader(ins, "UTF-8"));
			// Lenient mode lets the reader accept loosely formed JSON instead of failing at the
			// first deviation.
			reader.setLenient(true);

			String name = "";
			int arraycount = 0;
			// True until the first batch of 500 rows is written; later batches hold 1500 rows
			// each.
			boolean isSmallCount = true;
			ContentValues[] facedetailinfocntvalues = null;

			reader.beginObject();

			while (reader.hasNext()) {
				name = reader.nextName();

				if (name.equalsIgnoreCase("status")) {

					if (reader.nextString().equalsIgnoreCase("Success")) {
						result = successStatus;
					} else {
						result = "FAIL";
					}
				} else if (name.equalsIgnoreCase("status_code")) {
					reader.nextString();
				} else if (name.equalsIgnoreCase("message")) {
					result = reader.nextString();
				} else if (result.equalsIgnoreCase("FAIL")) {
					reader.nextString();
				} else if (name.equalsIgnoreCase("similar_thumb_names")) {
					reader.beginArray();

					// a non-empty list counts as success, even if reading it fails midway
					if (reader.hasNext()) {
						result = successStatus;
						while (reader.hasNext()) {
							String fileName = reader.nextString();
							// Keeps only the part after the last slash, e.g. photos/2/face.jpg
							// becomes face.jpg; a name without a slash is kept whole because
							// lastIndexOf returns -1.
							fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
							mergeFaceArray.add(fileName);
						}
					}

					reader.endArray();

				} else if (name.equalsIgnoreCase("result")) {
					// the result list counts as success, even if reading it fails midway
					result = successStatus;
					reader.beginArray();

					String savedDate = "";
					while (reader.hasNext()) {
						reader.beginObject();
						ContentValues cntv = new ContentValues();
						while (reader.hasNext()) {
							String name_element = reader.nextName();
							if (name_element.equalsIgnoreCase("path")) {
								String filePath = reader.nextString();
								cntv.put("sourcepath", filePath);
								String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
								cntv.put("filename", fileName);
							} else if (name_element.equalsIgnoreCase("device_id")) {
								cntv.put("device_id_byserver", reader.nextString());
							} else if (name_element.equalsIgnoreCase("upload_date_time")) {
								String dateStr = reader.nextString();
								cntv.put("savedate", dateStr);
								// Formats in the device's default time zone, so savedateonly can
								// differ from the UTC day; e.g. 86400000 gives 19700102 in UTC.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
								savedDate = "";
								// An empty date string stores an empty savedateonly instead of
								// being parsed.
								if (!dateStr.equals("")) {
									long lDate = Long.parseLong(dateStr);
									savedDate = sdf.format(new Date(lDate));
								}
								cntv.put("savedateonly", savedDate);
							} else if (name_element.equalsIgnoreCase("chk")) {
								cntv.put("chk", reader.nextString());
							} else if (name_element.equalsIgnoreCase("fileSize")) {
								cntv.put("size", reader.nextString());
							}
						}

						reader.endObject();

						// A fresh array is sized lazily for each batch: 500 slots for the first,
						// 1500 for the rest.
						if (facedetailinfocntvalues == null) {
							if (isSmallCount) {
								facedetailinfocntvalues = new ContentValues[500];
							} else {
								facedetailinfocntvalues = new ContentValues[1500];
							}
						}

						facedetailinfocntvalues[arraycount] = cntv;

						arraycount++;
						// Example: 2600 rows are written as 500, then 1500, and the remaining 600
						// go out in the final insert after the loop.
						if (isSmallCount) {
							if (arraycount == 500) {
								context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_FACE_DETAILS_INFO_TABLE, facedetailinfocntvalues);
								// Triggers onProgressUpdate on the UI thread, so the activity can
								// refresh after each batch lands in the database.
								publishProgress("");
								facedetailinfocntvalues = null;
								arraycount = 0;
								isSmallCount = false;
							}
						} else {
							if (arraycount == 1500) {
								context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_FACE_DETAILS_INFO_TABLE, facedetailinfocntvalues);
								publishProgress("");
								facedetailinfocntvalues = null;
								arraycount = 0;
							}
						}
					}

					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();

			// to insert the remaining values
			if (arraycount > 0 && facedetailinfocntvalues != null) {
				context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_FACE_DETAILS_INFO_TABLE, facedetailinfocntvalues);
				publishProgress("");
				facedetailinfocntvalues = null;
				arraycount = 0;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
