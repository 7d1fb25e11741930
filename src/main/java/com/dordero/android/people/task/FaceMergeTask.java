/*
 * Sends the selected face thumbnails to the face server, marking them as the same person or as
 * different people, and reports the outcome to the screen that started the task. doInBackground
 * runs mergePhotos, which reads the credentials and server name from shared preferences, posts a
 * JSON body through openHttpConnectionForMerge and streams the reply through
 * parseJSONResponse_Inputstream. That parser writes SUCCESS or FAIL into the shared result field
 * and returns the server message. mergePhotos matches that message against known account errors,
 * clearing local data and posting a toast on the main thread. onPostExecute then hands result to
 * the context, which must implement FaceMergeInterFace.
 */
package com.dordero.android.people.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.offline.OfflineUtility;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.people.interfaces.FaceMergeInterFace;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceMergeTask extends AsyncTask<String, Void, Void> {
	private Context context;
	private SharedPreferences settings;
	private Handler handler;
	private String[] strFilePath;
	/**
	 * Holds the parser's return value: the server message on a failure, otherwise the status text.
	 * It stays null when no reply stream was opened or parsing never ran.
	 */
	private String parsingResponse = null;
	/**
	 * Written first by the parser and then overwritten in doInBackground with mergePhotos' return
	 * value. It ends as "SUCCESS" or "FAIL", as "" when the reply had no status key, or as null
	 * when nothing was parsed.
	 */
	private String result = "";
	public OfflineUtility oOfflineUtility;
	private FaceMergeInterFace faceMergeInterFace;
	private	boolean isMerge = false;
	private	boolean isDifferent = false;
	private	boolean isFromTag = false;
	
	public FaceMergeTask(Context context, String[] strFilePath, boolean Merge, boolean Different,
			boolean isFromTag) {
		oOfflineUtility = new OfflineUtility();
		this.context = null;
		settings = null;
		handler = null;
		this.strFilePath = null;
		this.context = context;
		this.strFilePath = strFilePath;
		isMerge = Merge;
		isDifferent = Different;
		settings = context.getSharedPreferences("IDrivePrefFile", 0);
		// The cast throws ClassCastException unless the context implements FaceMergeInterFace, so
		// the task must be created from such a component.
		faceMergeInterFace = (FaceMergeInterFace) context;
		// This handler is bound to the main looper, so toasts raised from the background thread
		// are shown on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		this.isFromTag = isFromTag;
	}

	@Override
	protected Void doInBackground(String... params) {
		// mergePhotos returns the parser's status value, so this keeps it unchanged, except that
		// it becomes null when no reply was parsed.
		result = mergePhotos();
		return null;
	}

	public String getResult() {
		return result;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the main thread and reports the field this.result, not the Void parameter that
		// shadows it.
		faceMergeInterFace.onTaskFaceMergeCompleted(this.result);
	}

	private String mergePhotos() {
		InputStream is = null;
		String serviceURL = null;
		try {
			String username = settings.getString("username", "");
			String password = settings.getString("password", "");
			String faceServerName = settings.getString("faceservername", "");
			String dedupEnabled = settings.getString("dedup", "no");
			serviceURL = "https://" + faceServerName
					+ "/idrive/face/v1/same_different_thumbnails";
			is = openHttpConnectionForMerge(serviceURL, username, password,
					isMerge, isDifferent, isFromTag);
			if (is != null) {
				parsingResponse = parseJSONResponse_Inputstream(is);
			}
			// The branch is taken only when the parser returned text other than SUCCESS: the
			// server message, or FAIL when no message came. For example,
			// {"status":"error","message":"ACCOUNT IS BLOCKED"} sets result to FAIL and
			// parsingResponse to "ACCOUNT IS BLOCKED", so the blocked branch clears data and shows
			// that toast.
			if (parsingResponse != null && !parsingResponse.equals("")
					&& !parsingResponse.equalsIgnoreCase("SUCCESS")) {
				if (parsingResponse.contains("invalid username or password")
						|| parsingResponse.contains("INVALID PASSWORD")) {
					// Credential and account errors clear all local data before the toast is
					// shown; the maintenance case further down only shows a toast.
					Utility.deleteAlldata(context);
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.ERROR_PASSWORD_CHANGE),
									Toast.LENGTH_SHORT).show();
						}
					});

				} else if (parsingResponse.contains("ACCOUNT NOT YET CONFIGURED")) {
					Utility.deleteAlldata(context);
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.accountnotyetconfigured),
									Toast.LENGTH_SHORT).show();
						}
					});

				} else if (parsingResponse.contains("AUTHENTICATION FAILED")) {
					Utility.deleteAlldata(context);
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.MSG_AUTHEHTICATION_FAILED),
									Toast.LENGTH_SHORT).show();
						}
					});

				} else if (parsingResponse.toUpperCase().contains(
						"YOU ARE TRYING TO ACCESS A CANCELED ACCOUNT")) {
					Utility.deleteAlldata(context);

					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.cancelled_account),
									Toast.LENGTH_SHORT).show();
						}
					});

				} else if (parsingResponse.contains("ACCOUNT IS BLOCKED")) {
					Utility.deleteAlldata(context);
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.account_blocked),
									Toast.LENGTH_SHORT).show();
						}
					});

				} else if (parsingResponse.contains("ACCOUNT IS UNDER MAINTENANCE")) {
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.ERROR_ACCOUNT_MAINTENANCE),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				AppLogger.log(context, "FaceDelete Response"
						+ parsingResponse);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Returns the status (SUCCESS/FAIL) rather than the server message; null means no reply
		// was parsed.
		return parsingResponse == null ? null : result;
	}

	private InputStream openHttpConnectionForMerge(String serviceUrl,
			String userName, String password, boolean merge,
			boolean different, boolean fromTag) throws IOException {
		InputStream in = null;
		HttpsURLConnection conn = null;
		DataOutputStream request = null;
		try {
			JSONObject parameter = null;
			try {
				parameter = new JSONObject();
				parameter.put("username", userName);
				parameter.put("pwd", password);
				JSONArray thumbnailArray = new JSONArray();
				for (String filePath : strFilePath) {
					thumbnailArray.put(filePath);
				}
				parameter.put("thumbnails", thumbnailArray);
				// Merge wins when both flags are set. When neither flag is set, the body carries
				// neither "same" nor "different".
				if (merge) {
					parameter.put("same", "yes");
					parameter.put("different", "no");
				} else if (different) {
					parameter.put("different", "yes");
					parameter.put("same", "no");
				}
				if(fromTag)
					parameter.put("fromTagApi", "yes");
				else
					parameter.put("fromTagApi", "no");
			} catch (final JSONException e) {
			}
			String params = parameter.toString();
			URL url = new URL(serviceUrl);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(Utility.getTLSContext());
			conn.setReadTimeout(120 * 1000);
			conn.setConnectTimeout(120 * 1000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/json;charset=utf-8");
			conn.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(context)
							+ ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			request = new DataOutputStream(conn.getOutputStream());
			request.write(params.getBytes("UTF-8"));
			request.flush();
			request.close();
			// For an HTTP error status, getInputStream throws IOException, which the catch below
			// turns into the same no-internet message as a network failure.
			conn.getResponseCode();
			in = conn.getInputStream();
		} catch (IOException e1) {
			throw new IOException(Utility.getNoInternetErrorMessage(context));
		}
		return in;
	}

	/**
	 * Streams the top-level object and keeps only "status". "Success" in any case maps to SUCCESS
	 * and any other value to FAIL. On FAIL the "message" text is returned when present, and other
	 * keys are skipped. On an I/O error, whatever result already held is returned.
	 */
	private String parseJSONResponse_Inputstream(InputStream in) {
		String message = null;
		try {
			JsonReader jsonReader = new JsonReader(new InputStreamReader(in,
					"UTF-8"));
			// Lenient mode lets the reader accept slightly malformed JSON from the server instead
			// of failing.
			jsonReader.setLenient(true);
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				if (name.equalsIgnoreCase("status")) {
					String temp = jsonReader.nextString();
					if (temp.equalsIgnoreCase("Success")) {
						result = "SUCCESS";
					} else {
						result = "FAIL";
					}
				} else if (name.equalsIgnoreCase("message")) {
					message = jsonReader.nextString();
				} else {
					jsonReader.skipValue();
				}
			}
			jsonReader.endObject();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "FAIL".equals(result) && message != null ? message : result;
	}
}
