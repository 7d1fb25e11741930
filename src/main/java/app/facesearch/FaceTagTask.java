/*
 * Tags a face on the face server, writes the tag into the local face record on success, and
 * reports the outcome and any similar thumbnail names to the activity. doInBackground calls
 * tagFace, which reads account and server settings, posts the face name and tag through
 * openTagConnection and parses the reply with parseTagResponse. The parser fills the shared fields
 * result and similarNames. tagFace then checks the parsed text for account errors, clearing local
 * data and posting toasts through a main-looper handler. onPostExecute delivers result and
 * similarNames only while the activity is not finishing.
 */
package app.facesearch;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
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
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import listeners.AccountListener;

public class FaceTagTask extends BackgroundTask<Void, String, Void> {

	private AccountListener callback = null;
	private Context context = null;
	private SharedPreferences preferences = null;
	private Activity activity = null;
	private String dedup = "no";
	private Handler handler = null;

	private String fileName = "";
	private String tagName = "";
	private String response = null;
	/**
	 * Ends as SUCCESS, DUPLICATE TAG, FAIL, a raw server message, or the timeout or no-internet
	 * text, and is what the listener receives. It stays empty when the request fails with any
	 * other error before parsing.
	 */
	String result="";

	/**
	 * Filled while parsing, and this same list object is handed to the listener.
	 */
	private ArrayList<String> similarNames = new ArrayList<String>();

	public FaceTagTask(Context context,  Activity activity,
							String file , String tag)
	{
		this.context = context;
		this.activity = activity;
		this.fileName = file;
		this.tagName = tag;
		// The activity must implement AccountListener, or this cast throws ClassCastException.
		callback = (AccountListener)activity;

		preferences = AppPrefs.getPreferences();
		dedup = preferences.getString("dedup", "no");
		handler = new Handler(Looper.getMainLooper());
	}


	/**
	 * Posts the face name and tag as JSON and returns the open response stream, which tagFace
	 * closes.
	 */
	private InputStream openTagConnection(String path, String username, String password, String privatekey, String deDup, String filename, String tag) throws IOException {

		try {

			JSONObject jsonObj = null;

				try {

					jsonObj = new JSONObject();

					jsonObj.put("username",username);
					jsonObj.put("pwd", password);

					jsonObj.put("facename",filename);
					jsonObj.put("tag_name",tag);

				} catch (JSONException e) {

					Log.e("json error", e.getLocalizedMessage());

				}

			URL url;

			String jsonData = jsonObj.toString();

			HttpsURLConnection connection = null;

			url = new URL(path);

			connection = (HttpsURLConnection) url.openConnection();

			SSLSocketFactory socketFactory = AppUtils.createTlsSocketFactory();
			connection.setSSLSocketFactory(socketFactory);
			connection.setReadTimeout(120000);
			connection.setConnectTimeout(120000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("User-Agent", "PhotoVault-Android(" + AppUtils.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
			writer.write(jsonData);
			writer.flush();
			writer.close();

			// Forces the request to complete, so that error statuses surface as exceptions from
			// getInputStream.
			connection.getResponseCode();
			InputStream inputStream = null;
			inputStream = connection.getInputStream();

			return inputStream;

		} catch (SocketTimeoutException exception) {

			throw new SocketTimeoutException(context.getResources().getString(R.string.timeout_exception));

		} catch (FileNotFoundException fileException) {

			throw new SocketTimeoutException(context.getResources().getString(R.string.timeout_exception));

		} catch (IOException exception) {

			// Any other I/O failure becomes the no-internet text.
			String message = AppUtils.getNoInternetMessage(context);
			throw new IOException(message);

		}
	}


	/**
	 * Fields may arrive in any order, and each one overwrites result. For example, status Success
	 * followed by a message other than "face tagged" ends as that message, although the local row
	 * was already updated; the message is kept so that the account errors below can match it.
	 */
	private String parseTagResponse(InputStream inputStream) {


		try {

				JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

				reader.setLenient(true);

				reader.beginObject();

				while (reader.hasNext()) {

					String name = reader.nextName();

					if (name.equalsIgnoreCase("status")) {

						String status = "" + reader.nextString();

						// A non-success status leaves the result unchanged
						if (status.equalsIgnoreCase("Success")) {

							result = "SUCCESS";

							ContentValues values = new ContentValues();
							values.put("tagname",tagName);

							// sqlEscapeString wraps the name in quotes and doubles any quote
							// inside it, so a name such as O'Neil stays one literal in the where
							// clause.
							String where = "filename = " + DatabaseUtils.sqlEscapeString(fileName);

							// The local row is updated during parsing, before any later field is
							// read and before the listener is called.
							context.getContentResolver().update(

									MyIDriveOnlineProvider.facePathInfoUri,
									values, where, null);
						}

					} else if (name.equalsIgnoreCase("message")) {

						String statusmsg = reader.nextString();
						if(statusmsg.equalsIgnoreCase("face tagged"))
							result = "SUCCESS";
						else result = statusmsg;


					} else if (name.equalsIgnoreCase("desc")) {

						// Compared ignoring case; any other desc value sets FAIL.
						String statusmsg = reader.nextString();
						if(statusmsg.equalsIgnoreCase("DUPLICATE TAG")) {
							result = "DUPLICATE TAG";
						} else result = "FAIL";

					} else if (name.equalsIgnoreCase("similar_thumb_names")) {

						// An empty array leaves result as it was. A non-empty one sets SUCCESS,
						// and the inner loop drains every name, so the outer loop body runs once.
						// A non-string element makes nextString throw, and the catch below sets
						// FAIL.
						reader.beginArray();

						while (reader.hasNext()) {

							result = "SUCCESS";

							while (reader.hasNext()) {

								String similarName = reader.nextString();
								similarNames.add(similarName);
							}
						}
						reader.endArray();
					}

					 else {
						reader.skipValue();
					}
				}

				reader.endObject();


		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();

		} catch (Exception e1) {

			// The timeout and no-internet texts are kept as the result. Any other parse error
			// sets "FAIL".
			String errorMessage = e1.getMessage();
			if (errorMessage != null && errorMessage.equalsIgnoreCase(context.getResources().getString(R.string.timeout_exception))) {

				result = context.getResources().getString(R.string.timeout_exception);
			}

			else if (errorMessage != null && errorMessage.equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {

				result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);

			} else {

				result = "FAIL";
			}



		}

		return result;

	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);

		// While the activity is finishing, the listener is not called and the result is dropped.
		if (activity != null && !activity.isFinishing()) {

		this.callback.onTagResult(this.result, similarNames);
		}
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		tagFace();
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {


	}

	public void tagFace() {

		InputStream in = null;

		try {

			String username = preferences.getString("username",
					"");
			String password = preferences.getString("password",
					"");

			String faceserver = preferences.getString("faceservername", "");

			String deDup = preferences.getString("dedup", "no");

			// Only a non-empty stored key goes through AppUtils.encryptPassword; an empty one is
			// passed on as is.
			String privatekey = preferences.getString("encpassword", "");
			if( privatekey!=null && !privatekey.equalsIgnoreCase("")){
				privatekey = AppUtils.encryptPassword(context, privatekey);
			}

			String url = "https://"+faceserver+"/idrive/face/v1/tag_api";

			in = openTagConnection(url ,username, password, privatekey, deDup, fileName, tagName);

			if (in != null) {

				response = parseTagResponse(in);
			}

			// These checks read the parsed result itself, because parseTagResponse stores raw
			// message text there.
			if (response == null || response.equals("") || response.equalsIgnoreCase("SUCCESS")) {
				// Success or no response: nothing to report

			} else if (response.contains("invalid username or password") || response.contains("INVALID PASSWORD")) {

				AppUtils.deleteAllData(context);

				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();

					}
				});
			}

			else if (response.contains("ACCOUNT NOT YET CONFIGURED")) {

				AppUtils.deleteAllData(context);
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();

					}
				});

			} else if (response.contains("AUTHENTICATION FAILED")) {
				AppUtils.deleteAllData(context);
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT).show();

					}
				});

			} else if (response.toUpperCase().contains("YOU ARE TRYING TO ACCESS A CANCELED ACCOUNT")) {
				AppUtils.deleteAllData(context);
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.cancelled_account), Toast.LENGTH_SHORT).show();

					}
				});

			} else if (response.contains("ACCOUNT IS BLOCKED")) {
				AppUtils.deleteAllData(context);
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();

					}
				});

			} else if (response.contains("ACCOUNT IS UNDER MAINTENANCE")) {

				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();

					}

				});
			}

		} catch (Exception e) {

			// Only the localized timeout and no-internet texts replace result. Other failures keep
			// whatever result held, which is the initial empty string when the throw came before
			// parsing.
			String message = e.getMessage();


			if (message != null && message.equalsIgnoreCase(context.getResources().getString(R.string.timeout_exception))) {


				result = context.getResources().getString(R.string.timeout_exception);

			} else if (message != null && message.equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {

				result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);

			}


			e.printStackTrace();
		} finally {

			// The stream is closed here rather than in openTagConnection, because parseTagResponse
			// reads it first.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

}
