/*
 * Tags one clustered face with a name on the face server and reports the outcome to the hosting
 * activity. The constructor binds the activity as the callback and reads the preferences.
 * doInBackground runs tagFace, which reads credentials from preferences, posts a JSON body over
 * HTTPS through openHttpConnectionForFacePhotos and hands the response stream to
 * parseJSONResponse_Inputstream. The parser writes the outcome into the shared result field,
 * collects names from similar_thumb_names into mergeFaceArray, and on a success status sets the
 * tag name on the local face row. tagFace then shows Toasts for account errors on the main looper,
 * and onPostExecute passes result and mergeFaceArray to the activity.
 */
package com.dordero.android.people.task;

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
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask to tag the clustered face.
 * 
 */

public class FaceTagTask extends AsyncTask<Void, String, Void>{
	
	/**
	 * Callback interface of the calling activity.
	 */
	private FaceViewTaskInterface faceviewtask		=	null;
	
	/** Application context.*/
	private Context context					=	null;
	
	/** SharedPreferences reference.*/
	private SharedPreferences settings		=	null;
	
	/** Face Detection activity reference*/
	private Activity activity						=	null;
	
	/** Dedup setting of the account*/
	private String isDedup									= "no";
	
	/** Handler on the main thread, used to show toasts*/
    private Handler handler        							= null;
    
    /** Used to hold the name of the face file*/
    private String strFileName								= "";
    
    /** Used to hold the name of tag*/
    private String strTagName								= "";
    
	/** Used for face tag parsing response*/
	private String parsingResponse							= null;
	
	/** Used to hold the result*/
	String result	=	"";
	
	/**
	 * Filled only by parseJSONResponse_Inputstream from the similar_thumb_names array and handed
	 * to the activity in onPostExecute.
	 */
	private ArrayList<String> mergeFaceArray	=	new ArrayList<String>();
	
	/**
     * Constructor.
     * 
     * @param context The context of the application component.
     * @param activity Face Detection Activity reference.
     * @param strfileName name of the file.
     * @param strTagName Name of the tag.
     * 
     * */
	public FaceTagTask(Context context,Activity activity, String strfileName, String strTagName) {
		
		this.context			=	context;
		this.activity			=	activity;
		this.strFileName		=	strfileName;
		this.strTagName			=	strTagName;
		// The activity must implement FaceViewTaskInterface, or this cast throws
		// ClassCastException when the task is constructed.
		faceviewtask			=	(FaceViewTaskInterface) activity;
		// Mode 0 is Context.MODE_PRIVATE.
		settings				=	context.getSharedPreferences("IDrivePrefFile", 0);
		isDedup					=	settings.getString("dedup", "no");
		// Bound to the main looper so that Runnables posted from tagFace, and the Toasts they
		// show, run on the main thread.
		handler					=	new Handler(Looper.getMainLooper());
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		// The outcome is not returned here; tagFace leaves it in the result field and
		// mergeFaceArray, which onPostExecute reads.
		tagFace();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);
		// When the activity is gone or finishing, the outcome is dropped and no callback is made.
		if (activity != null && !activity.isFinishing()) {
			faceviewtask.onFaceTagTaskCompleted(this.result,mergeFaceArray);
		}
	}

	@Override
	protected void onProgressUpdate(String[] progress) {

	}
	
	/** Sends the tag request to the face server and handles account errors in the response. */
		public void tagFace(){
			
			InputStream inputStream	= null;
			
			try 
			{
				String username			=	settings.getString("username", "");
				String password			=	settings.getString("password", "");
				String faceServername	=	settings.getString("faceservername", "");
				String dedup			=	settings.getString("dedup", "no");
				String pvtKey			=	settings.getString("encpassword", "");
				
				if(null!=pvtKey && !pvtKey.equalsIgnoreCase("")){
					pvtKey = Utility.getDecryptedPvtKey(context, pvtKey);
				}
				
				String url				=	"https://"+faceServername+"/idrive/face/v1/tag_api";
				
				// The stream is closed in the finally block below, whether or not parsing
				// succeeds.
				inputStream	= openHttpConnectionForFacePhotos(url,username,password,pvtKey,dedup,strFileName,strTagName);
				
				if(inputStream!=null)
				{
					// Besides returning the outcome, parsing may update the local face table, so
					// this call has a side effect on success.
					parsingResponse	=	parseJSONResponse_Inputstream(inputStream);
				}
				
				// An absent, empty or SUCCESS response skips all of this. Outcomes such as
				// "DUPLICATE TAG" or "FAIL" match no branch here and reach the activity only
				// through result.
				if (null!=parsingResponse && !parsingResponse.equals("") && !parsingResponse.equalsIgnoreCase("SUCCESS"))
				{
					// These contains checks are case-sensitive. For example, "Account is blocked"
					// would not match "ACCOUNT IS BLOCKED"; only the canceled-account check
					// upper-cases the text first.
					if ((parsingResponse.contains("invalid username or password") || parsingResponse.contains("INVALID PASSWORD"))) {
						Utility.deleteAlldata(context);
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(context,context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE),Toast.LENGTH_SHORT).show();
							}
						});
					}
					else if(parsingResponse.contains("ACCOUNT NOT YET CONFIGURED"))
					{
						Utility.deleteAlldata(context);
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(context,context.getResources().getString(R.string.accountnotyetconfigured),Toast.LENGTH_SHORT).show();
							}
						});
					}
					else if(parsingResponse.contains("AUTHENTICATION FAILED"))
					{
						Utility.deleteAlldata(context);
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(context,context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED),Toast.LENGTH_SHORT).show();
							}
						});
					}
					else if(parsingResponse.toUpperCase().contains("YOU ARE TRYING TO ACCESS A CANCELED ACCOUNT"))
					{
						Utility.deleteAlldata(context);
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(context,context.getResources().getString(R.string.cancelled_account),Toast.LENGTH_SHORT).show();
							}
						});
					}
					else if(parsingResponse.contains("ACCOUNT IS BLOCKED"))
					{
						Utility.deleteAlldata(context);
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(context,context.getResources().getString(R.string.account_blocked),Toast.LENGTH_SHORT).show();
							}
						});
					}
					else if(parsingResponse.contains("ACCOUNT IS UNDER MAINTENANCE"))
					{
						// Unlike the other account errors, maintenance does not call
						// Utility.deleteAlldata.
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(context,context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE),Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			} 
			catch(Exception e)
			{
				String exception_message= e.getMessage();
				// openHttpConnectionForFacePhotos rethrows timeouts with the timeout_exception
				// string, so a match here maps back to that string. Any other exception leaves
				// result as the parser or initializer set it.
				if(null != exception_message && exception_message.equalsIgnoreCase(context.getResources().getString(R.string.timeout_exception)))
				{
					result =context.getResources().getString(R.string.timeout_exception);
				}
				else if(null != exception_message && exception_message.equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION)))
				{
					result =context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
				}
				e.printStackTrace();
			}
			finally
			{
				if(inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
				
			}
		}
		
		/**
		 * Posts the face tag request as JSON over HTTPS.
		 * @param urlConnect url
		 * @param username username
		 * @param password password
		 * @return InputStream
		 * @throws IOException
		 */
		
		private InputStream openHttpConnectionForFacePhotos(String urlConnect, String username, String password,String encPaas,String isDedup ,String strFaceName, String strTagName) throws IOException
		{
			InputStream inputStream = null;
			try
			{
				JSONObject json = null;
				
				// request body
				try 
				{
					json = new JSONObject();
					
					json.put("username", username);
					json.put("pwd", password);
					json.put("facename", strFaceName);
					json.put("tag_name", strTagName);
				} 
				catch (JSONException e) 
				{
					Log.e("json error", e.getLocalizedMessage());
				}
				
				String jsonText = json.toString();
				HttpsURLConnection conn = null;
				URL url = new URL(urlConnect);
				conn = (HttpsURLConnection)url.openConnection();
				
				conn.setSSLSocketFactory(Utility.getTLSContext());
				// Both limits are 120000 ms, two minutes each, for connecting and for each read.
				conn.setReadTimeout(120000);
				conn.setConnectTimeout(120000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("User-Agent","IDriveOnline-Android("+ Utility.getVersionName(context)+ ")");
				conn.setUseCaches(false);
				conn.setDoInput(true); // enable input for the URL connection
				conn.setDoOutput(true); // enable output for the URL connection
				// The body is sent as UTF-8, and closing the writer finishes the request body
				// before the response is read.
				Writer out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
				out.write(jsonText);
				out.flush();
		        out.close();
		        
				// The status code is not inspected. getInputStream throws for error statuses, so
				// those responses go to the catch blocks below rather than to the parser.
				conn.getResponseCode();
				inputStream = conn.getInputStream();
			}
			catch(SocketTimeoutException ste)
			{
				throw new SocketTimeoutException(context.getResources().getString(R.string.timeout_exception));
			}
			catch (FileNotFoundException e) 
			{
				// HttpURLConnection raises FileNotFoundException from getInputStream for statuses
				// such as 404, and here it is reported with the same timeout message.
				throw new SocketTimeoutException(context.getResources().getString(R.string.timeout_exception));
			}
			catch (IOException e) 
			{
				// The original exception is replaced by one whose message is the no-internet text,
				// which tagFace compares against resource strings.
				throw new IOException(Utility.getNoInternetErrorMessage(context));
			}

			return inputStream;
		}
		
		/**
		 * This method is for the establish http connection for the face photo tagging
		 */
		private InputStream openHttpConnectionForFacePhotosHTTP(String urlConnect, String username, String password,String encPaas,String isDedup,String strFaceName, String strTagName) throws IOException 
		{
			InputStream inputStream = null;
			
			try
			{
				JSONObject json = null;
				
				// request body
				try 
				{
					json = new JSONObject();
					
					json.put("username", username);
					json.put("pwd", password);
					json.put("facename", strFaceName);
					json.put("tag_name", strTagName);
				} 
				catch (JSONException e) 
				{
					Log.e("json error", e.getLocalizedMessage());
				}
				
				String jsonText = json.toString();
				HttpURLConnection conn = null;
				URL url = new URL(urlConnect);
				conn = (HttpURLConnection)url.openConnection();
				
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("User-Agent","IDriveOnline-Android("+ Utility.getVersionName(context)+ ")");
				conn.setUseCaches(false);
				conn.setDoInput(true); // enable input for the URL connection
				conn.setDoOutput(true); // enable output for the URL connection
				Writer out = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
				out.write(jsonText);
				out.flush();
		        out.close();
		        
				conn.getResponseCode();
				inputStream = conn.getInputStream();
			}
			catch (IOException e) 
			{
				throw new IOException(Utility.getNoInternetErrorMessage(context));
			}
			return inputStream;
		}
		
		/**
		 * Parses the JSON response of the tag request and stores the tag name locally on success.
		 */
		private String parseJSONResponse_Inputstream(InputStream inputStream) 
		{
			JsonReader jsonResponseReader	=	null;
			try 
			{
				// Lenient mode lets the reader accept loosely formed JSON. beginObject then
				// requires a top-level object; anything else throws and lands in the general catch
				// below.
				jsonResponseReader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
				jsonResponseReader.setLenient(true);
				jsonResponseReader.beginObject();
				
				while(jsonResponseReader.hasNext())
				{
					// Keys are matched without regard to case, and each matching key overwrites
					// result. So {"status":"Success","message":"x"} ends as "x" even though the
					// local row was already updated; a message other than "face tagged" is kept
					// so that tagFace can match the server's account errors.
					String name = jsonResponseReader.nextName();
					if(name.equalsIgnoreCase("status"))
					{
						String value = jsonResponseReader.nextString();
						if(value.equalsIgnoreCase("Success"))
						{
							ContentValues faceValues = new ContentValues();
							faceValues.put("tagname", strTagName);
							
							// sqlEscapeString wraps the name in single quotes and doubles any
							// embedded quote. For example, O'Neil.jpg becomes 'O''Neil.jpg'.
							String where = "filename = "+DatabaseUtils.sqlEscapeString(strFileName);
							
							result = "SUCCESS";
							
							// Every row whose filename matches receives the new tagname; the null
							// selection args are fine because the value is already inlined.
							context.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_FACE_INFO_TABLE,faceValues,where,null);
						}
					}
					else if(name.equalsIgnoreCase("message"))
					{
						String value = jsonResponseReader.nextString();
						if(value.equalsIgnoreCase("face tagged"))
						{
							result = "SUCCESS";
						}
						else 
							result = value;
					} 
					else if(name.equalsIgnoreCase("desc"))
					{
						// Any desc other than "DUPLICATE TAG", compared without case, becomes the
						// generic "FAIL".
						String value = jsonResponseReader.nextString();
						if(value.equalsIgnoreCase("DUPLICATE TAG"))
						{
							result = "DUPLICATE TAG";
						}
						else 
							result = "FAIL";
					} 
					else if(name.equalsIgnoreCase("similar_thumb_names")) 
					{
						// The inner loop drains the whole array, so the outer loop body runs at
						// most once. For example, ["a","b"] adds a and b and sets SUCCESS, while
						// an empty array leaves result unchanged.
						jsonResponseReader.beginArray();//[
						while (jsonResponseReader.hasNext()) 
						{
							result = "SUCCESS";
							while (jsonResponseReader.hasNext()) 
							{
								String value = jsonResponseReader.nextString();
								mergeFaceArray.add(value);
							}
						}
						jsonResponseReader.endArray();
					} 
					else 
					{
						// Unrecognized keys must have their values skipped, or the next nextName
						// call would fail on an unread value.
						jsonResponseReader.skipValue();
					}
				}
				jsonResponseReader.endObject();
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			catch(Exception ex)
			{
				String exception_message= ex.getMessage();
				// String.valueOf turns a null message into "null", so a message-less exception
				// matches neither branch and result keeps its last value.
				if(String.valueOf(exception_message).equalsIgnoreCase(context.getResources().getString(R.string.timeout_exception)))
				{
					result =context.getResources().getString(R.string.timeout_exception);
				}
				else if(String.valueOf(exception_message).equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION)))
				{
					result =context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
				}
			}
			
			// This is the same field that onPostExecute reports, so tagFace's parsingResponse and
			// the callback value always agree after parsing.
			return result;
		}

}
