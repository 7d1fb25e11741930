/*
 * Sends a list of thumbnail names with a same-or-different choice to the face server and reports
 * the parsed status to a FaceTagListener. doInBackground calls checkSameDifferent, which reads the
 * account and server from preferences, opens the HTTPS POST through openDeleteConnection and
 * parses the reply with parseDeleteStatus. The parser fills the shared fields result and
 * serverMessage. On an account error message, stored app data is deleted and a toast is posted to
 * the main thread. onPostExecute then hands the final value of result to the listener.
 */
package app.facesearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.offline.OfflineStore;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import listeners.FaceTagListener;

public class FaceDeleteTask extends BackgroundTask<String, Void, Void>{

	private Context context = null;


	private SharedPreferences preferences = null;
	private Handler handler = null;

	/**
	 * Sent in order as the thumbnails array. A null array makes the request throw before anything
	 * is sent, so the listener receives null.
	 */
	private String[] thumbnailNames = null;

	private String response = null;
	/**
	 * Starts empty, and parseDeleteStatus sets SUCCESS or FAIL. doInBackground then overwrites it
	 * with checkSameDifferent's return, which is null when no reply was parsed.
	 */
	private String result = "";
	/**
	 * Holds the reply's message field, which selects the account error branch. While it stays
	 * empty no error branch matches, because every contains check is false.
	 */
	private String serverMessage = "";

	public OfflineStore thumbnailHelper = null;

	private FaceTagListener callback = null;
	private boolean fromTagApi = false;
	/**
	 * At most one of these reaches the request. same wins when both are true, and when both are
	 * false no same/different keys are sent at all.
	 */
	private boolean same=false,different=false;

	public FaceDeleteTask(Context context, String thumbnails[], boolean same, boolean diff, boolean fromTagApi )
	{
		thumbnailHelper =new OfflineStore();

		this.context = context;
		this.thumbnailNames = thumbnails;
		this.same=same;
		this.different=diff;
		preferences =AppPrefs.getPreferences();

		// The context must implement FaceTagListener, or this cast throws ClassCastException and
		// the task is never built.
		callback = (FaceTagListener)context;	// callback is the same object listening to the events triggered in this class

		// Bound to the main looper, so the toasts posted below show on the main thread whichever
		// thread runs checkSameDifferent.
		handler = new Handler(Looper.getMainLooper());

		this.fromTagApi = fromTagApi;

	}

	private String checkSameDifferent() {

		InputStream in = null;

		try {

			String username = preferences.getString("username", "");
			String password = preferences.getString("password", "");

			String faceserver = preferences.getString("faceservername", "");

			preferences.getString("dedup", "no");

			String url ="https://"+faceserver+"/idrive/face/v1/same_different_thumbnails";

			in = openDeleteConnection(url, username, password, same, different, fromTagApi);

			if (in != null) {

				response = parseDeleteStatus(in);

			}

			// Null means no stream came back, and an empty string means the reply had no status
			// field, since parseDeleteStatus then returns the initial result. Neither case reaches
			// the error checks.
			if(response == null ||
					response.equals("") ||
					response.equalsIgnoreCase("SUCCESS") ){// success
				AppLogger.appendLog(context, "FaceDelete Response" + response);

			}else if (serverMessage != null && (serverMessage.contains("invalid username or password") || serverMessage.contains("INVALID PASSWORD"))){

				// Local data is cleared directly in this method; only the toast goes through the
				// handler.
				AppUtils.deleteAllData(context);

				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();

					}
				});

			}

			else if(serverMessage.contains("ACCOUNT NOT YET CONFIGURED")){

				AppUtils.deleteAllData(context);
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();

					}
				});

			}else if(serverMessage.contains("AUTHENTICATION FAILED")){
				AppUtils.deleteAllData(context);
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT).show();

					}
				});

			}else if(serverMessage.toUpperCase().contains("YOU ARE TRYING TO ACCESS A CANCELED ACCOUNT")){
				AppUtils.deleteAllData(context);
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.cancelled_account), Toast.LENGTH_SHORT).show();

					}
				});

			}else if(serverMessage.contains("ACCOUNT IS BLOCKED")){
				AppUtils.deleteAllData(context);
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();

					}
				});

			}else if(serverMessage.contains("ACCOUNT IS UNDER MAINTENANCE")){

				// Maintenance is the one account case that shows a toast but keeps the local data.
				handler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();

					}

				});
			}

		} catch (Exception e) {
			// Any failure, including the IOException rethrown by openDeleteConnection, is only
			// logged. response stays null, so the listener receives null.
			e.printStackTrace();
		}  finally{
			try {
				if(in!=null){
					in.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * Builds the JSON body, POSTs it and returns the response stream still open, so the caller
	 * must close it. The same and diff parameters shadow the fields of the same names.
	 */
	private InputStream openDeleteConnection(String path,String username,String password, boolean same, boolean diff, boolean fromTagapi) throws IOException {

		try {

			JSONObject jsonObj = null;

			try {

				jsonObj = new JSONObject();

				jsonObj.put("username", username);
				jsonObj.put("pwd", password);

				JSONArray jArray = new JSONArray();

				for(String thumbnail : thumbnailNames){

					jArray.put(thumbnail);

				}

				jsonObj.put("thumbnails", jArray);

				if(same){

					jsonObj.put("same","yes");
					jsonObj.put("different","no");

				}else if(diff){

					jsonObj.put("same","no");
					jsonObj.put("different","yes");

				}

				if(fromTagapi){
					jsonObj.put("fromTagApi", "yes");
				}else{
					jsonObj.put("fromTagApi", "no");
				}

			} catch (JSONException e) 

			{

			}

			URL url;
			String jsonData ="";

			jsonData = jsonObj.toString();

			HttpsURLConnection connection = null;

			url = new URL(path);

			connection = (HttpsURLConnection) url.openConnection();
			SSLSocketFactory socketFactory = AppUtils.createTlsSocketFactory();
			connection.setSSLSocketFactory(socketFactory);

			// Both timeouts are 120000 ms, that is, two minutes each.
			connection.setReadTimeout(120000);
			connection.setConnectTimeout(120000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			connection.setRequestProperty("User-Agent", "PhotoVault-Android(" + AppUtils.getVersionName(context) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream dataOutputStream = new DataOutputStream(
					connection.getOutputStream());

			dataOutputStream.write(jsonData.getBytes("UTF-8"));
			dataOutputStream.flush();
			dataOutputStream.close();

			// Forces the request to complete. getInputStream then throws an IOException for error
			// statuses, which the catch below turns into the no-internet message.
			connection.getResponseCode();
			InputStream inputStream = null;
			inputStream = connection.getInputStream();
			return inputStream;

		} catch (IOException exception) {

			// Every IOException, from the network or from an error status, is rethrown with this
			// one message in place of its own.
			String message = AppUtils.getNoInternetMessage(context);
			throw new IOException(message);

		}

	}


	/**
	 * Reads a single JSON object in lenient mode. A "status" of Success (any case) gives
	 * "SUCCESS", any other status gives "FAIL". "message" is kept in serverMessage, and other fields
	 * are skipped. Without "status", result keeps its earlier value.
	 */
	private String parseDeleteStatus(InputStream inputStream) {

		try{

			JsonReader reader = new JsonReader(new InputStreamReader(
						inputStream, "UTF-8"));

				reader.setLenient(true);

				reader.beginObject();

				while (reader.hasNext()) {

					String name = reader.nextName();
					if (name.equalsIgnoreCase("status")) 
					{

						String status = "" + reader.nextString();

						if (status.equalsIgnoreCase("Success")) 
						{
							result = "SUCCESS";
						}
						else
							result = "FAIL";

					} else if (name.equalsIgnoreCase("message")) {

						serverMessage = reader.nextString();
					}

					else 
					{
						reader.skipValue();
					}
				}

				reader.endObject();

		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			result = "FAIL";
		}

		return result;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);

		// Passes the field rather than the parameter. Because doInBackground replaced it, a
		// request that failed before parsing delivers null.
		callback.onSameDifferentResult(this.result);
	}

	@Override
	protected Void doInBackground(String... params) {

			result = checkSameDifferent();


		return null;
	}

}
