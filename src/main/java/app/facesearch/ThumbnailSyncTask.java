/*
 * Runs in the background to send the stored account's username and password as JSON to the face
 * server's thumbnail endpoint, then streams the reply into the content provider as rows of source
 * path, file name and tag. doInBackground calls verifyAccount, which reads the account from
 * preferences, gets the response stream from postLogin and hands it to parseResponse to store rows
 * and produce a status string. Both methods write the shared resultMessage field, and
 * onPostExecute passes its final value to the listener. Each bulk insert publishes progress, which
 * becomes an onAccountChecking call. Account errors named in the reply clear local data and show a
 * toast on the main thread.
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
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import listeners.AccountListener;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;

/**
 * Progress values are strings and the result is Void, so the outcome travels through resultMessage
 * instead of the return value.
 */
public class ThumbnailSyncTask extends BackgroundTask<Void, String, Void> {

    /**
     * Weak references let the listener, context and activity be collected while the task runs;
     * get() returns null once that happens.
     */
    private WeakReference<AccountListener> listenerRef = null;
    private WeakReference<Context> contextRef = null;
    private SharedPreferences prefs = null;
    /**
     * Written on the worker thread by parseResponse and by the exception handler in verifyAccount,
     * and read on the main thread in onPostExecute after the work ends.
     */
    String resultMessage = "";
    private WeakReference<Activity> activityRef = null;
    /**
     * Bound to the main looper so that toasts raised from verifyAccount on the worker thread are
     * shown on the UI thread.
     */
    private Handler mainHandler = null;

    public ThumbnailSyncTask(Context context, Activity activity, AccountListener listener) {
        contextRef = new WeakReference<>(context);
        activityRef = new WeakReference<Activity>(activity);
        this.listenerRef = new WeakReference<AccountListener>(listener);
        // Preferences are fetched once here; verifyAccount reads the account fields from this
        // instance on each run.
        prefs = AppPrefs.getPreferences();
        mainHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Sends a POST whose JSON body holds username and pwd, and returns the response body stream,
     * unwrapped from gzip when the server says so; the caller closes it. Timeouts,
     * FileNotFoundException and refused connections come out as IOException carrying the timeout
     * string, and any other I/O error carries the no-internet message, so verifyAccount can match
     * on the message text.
     */
    private InputStream postLogin(String userName, String pwd, String servername, String authToken,
                                  String dedupFlag, Context context) throws IOException {
        String urlStr = "https://" + servername + "/cloudapp/face/v1/thumbnail_api";

        //construct the json object for the authentication
        String data = "";
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put ("username", userName);
            json.put("pwd", pwd);
        } catch (JSONException e) {
            Log.e("json error", e.getLocalizedMessage());
        }
        try
        {
            data = json.toString();
            URL url = new URL(urlStr);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            con.setSSLSocketFactory(AppUtils.createTlsSocketFactory());
            // Both limits are 120000 ms, two minutes, for the connect and for each read.
            con.setReadTimeout(120000);
            con.setConnectTimeout(120000);

            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            con.setRequestProperty("User-Agent", "CloudApp-Android(" + AppUtils.getVersionName(context) + ")");
            con.setUseCaches(false);
            con.setDoInput(true);
            con.setDoOutput(true);

            Writer writer = null;
            // The body is encoded as UTF-8 to match the charset in the Content-Type header, and
            // the writer is closed before the response is read.
            writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();

            // Reading the status sends the request; for an error status getInputStream throws, and
            // the catch blocks below turn that into one of the two messages.
            con.getResponseCode();
            InputStream inStream = con.getInputStream();
            String contentEncoding = con.getContentEncoding();
            // Only a Content-Encoding of gzip, in any case, is wrapped; any other encoding is
            // returned as raw bytes.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                inStream = new GZIPInputStream(inStream);
            }
            return inStream;
        }
        catch (java.net.SocketTimeoutException exc) {
            throw new SocketTimeoutException(context.getResources().getString(R.string.timeout_exception));
        }catch (FileNotFoundException exc2) {
            throw new IOException(context.getResources().getString(R.string.timeout_exception));
        }catch(java.io.IOException e) {
            String errMsg = e.getMessage();
            if (errMsg !=null && errMsg.equalsIgnoreCase("Connection refused")) {
                throw new IOException(context.getResources().getString(R.string.timeout_exception));
            }
            // Catches an IOException whose text wraps a FileNotFoundException, for example
            // "java.io.IOException: java.io.FileNotFoundException: ...", which contains the
            // searched text with its leading space.
            if (e.toString().contains(" java.io.FileNotFoundException")) {
                throw new IOException(context.getResources().getString(R.string.timeout_exception));
            }
            else {
                throw new IOException(AppUtils.getNoInternetMessage(context));
            }
        }
    }

    /**
     * Streams the JSON so large result arrays are never held in memory at once. resultMessage ends
     * as the last value written: "SUCCESS" or "FAIL" from status, the server's text from message
     * (so that verifyAccount can match the account errors), "1" or "0" from count, or "SUCCESS"
     * once any result row is read. An I/O error stops parsing and returns "FAIL", after the rows
     * already inserted.
     */
    private String parseResponse(InputStream in) {
        JsonReader reader = null;
        ContentValues[] values = null;
        ContentValues tagval = null;
        // smallChunk stays true until the first 500-row batch is inserted; chunkcount is the
        // number of rows filled in the current array.
        boolean smallChunk = true;
        int chunkcount =0;
        try {
            reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // Lenient mode lets the reader accept JSON that strict parsing rejects, such as
            // unquoted names.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equalsIgnoreCase("status")) {
                    if (reader.nextString().equalsIgnoreCase("Success")) {
                        resultMessage = "SUCCESS";
                    }
                    else {
                        resultMessage = "FAIL";
                    }
                }
                else if (name.equalsIgnoreCase("message")) {
                    resultMessage = reader.nextString();
                }
                else if (name.equalsIgnoreCase("count")) {
                    // nextString also reads a JSON number as text, so count given as 1 or "1" both
                    // match; any other count leaves resultMessage unchanged.
                    String count = reader.nextString();
                    if (count.equalsIgnoreCase("1")) {
                        resultMessage = "1";
                    }
                    else if (count.equalsIgnoreCase("0")) {
                        resultMessage = "0";
                    }
                }
                else if (name.equalsIgnoreCase("result")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // the first chunk holds 500 rows, every later chunk 1500
                        if (values == null) {
                            if (smallChunk) {
                                values = new ContentValues[500];
                            }
                            else {
                                values = new ContentValues[1500];
                            }
                        }
                        resultMessage = "SUCCESS";

                        reader.beginObject();
                        tagval = new ContentValues();
                        while (reader.hasNext()) {

                            String subname = reader.nextName();
                            if (subname.equalsIgnoreCase("path")) {
                                String sourcepath = reader.nextString();
                                int path_len = sourcepath.length();
                                // Takes the text after the last slash; "/photos/2/img.jpg" gives
                                // "img.jpg", and a path with no slash gives the whole path, since
                                // lastIndexOf returns -1.
                                String filename = sourcepath.substring(sourcepath.lastIndexOf("/") + 1, path_len);
                                tagval.put("sourcepath", sourcepath);
                                tagval.put("filename", filename);
                            } else if (subname.equalsIgnoreCase("tag")) {
                                String tagname = reader.nextString();
                                tagval.put("tagname", tagname);
                            }
                        }
                        reader.endObject();
                        values[chunkcount] = tagval;
                        chunkcount++;
                        if (smallChunk) {
                            // Trace: rows 1 to 500 fill the first array and are inserted at row
                            // 500; rows 501 to 2000 fill a 1500-slot array inserted at row 2000,
                            // and so on.
                            if (chunkcount == 500) {
                                contextRef.get().getApplicationContext().getContentResolver().bulkInsert(MyIDriveOnlineProvider.facePathInfoUri, values);
                                publishProgress("");
                                // Clearing the array makes the next row allocate a new one, now
                                // 1500 long since smallChunk is false.
                                values = null;
                                chunkcount =0;
                                smallChunk = false;
                            }
                        } else {
                            if (chunkcount == 1500) {
                                contextRef.get().getContentResolver().bulkInsert(MyIDriveOnlineProvider.facePathInfoUri, values);
                                publishProgress("");
                                values = null;
                                chunkcount =0;
                                smallChunk = false;
                            }
                        }
                    }
                    reader.endArray();
                }
                else {
                    // Unknown top-level keys are skipped whole, nested objects and arrays
                    // included.
                    reader.skipValue();
                }
            }
            reader.endObject();
            // Inserts the last partial batch; with 700 rows, 500 went in earlier and 200 are
            // inserted here from a 1500-slot array.
            if (chunkcount>0 && values != null) {
                contextRef.get().getApplicationContext().getContentResolver().bulkInsert(MyIDriveOnlineProvider.facePathInfoUri, values);
                publishProgress("");
            }
        }
       catch (UnsupportedEncodingException e) {
            // An encoding error leaves resultMessage as it was before parsing.
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
            resultMessage = "FAIL";
        }
        return resultMessage;
    }

     @Override
    protected Void doInBackground(Void... voids) {
         // A collected context ends the task with resultMessage still empty.
         Context context = contextRef.get();
        if (context == null)
            return null;
        verifyAccount(context);
        return null;
    }

    /**
     * Reads the account from preferences, where missing keys give empty strings and dedup defaults
     * to "no". It then posts the login and parses the reply, and checks the returned text against
     * known account-error phrases in order, so the first match wins. SUCCESS, FAIL, "1" and "0"
     * match no phrase and show nothing.
     */
    public void verifyAccount(Context context) {
        String respmsg = null;
        InputStream inStream = null;
        try {
            String userid = prefs.getString("username", "");
            String password = prefs.getString("password", "");
            String servername = prefs.getString("faceservername", "");
            String dedupflag = prefs.getString("dedup", "no");
            String encpassword = prefs.getString("encpassword", "");
            prefs.getString("servername", "");
            // The two branches differ only in the token argument passed to postLogin; both parse
            // the stream the same way.
            if (!encpassword.isEmpty()) {
                String token = AppUtils.encryptPassword(context, encpassword);
                inStream = postLogin(userid, password, servername, token, dedupflag, context);
                if (inStream != null) {
                    respmsg = parseResponse(inStream);
                }
            } else {
                inStream = postLogin(userid, password, servername, encpassword, dedupflag, context);
                if (inStream != null) {
                    respmsg = parseResponse(inStream);
                }
            }
            if (respmsg != null && !respmsg.equals("")) {
                if (!respmsg.equalsIgnoreCase("SUCCESS")) {
                    // contains is case-sensitive here; only the canceled-account check upper-cases
                    // the text first.
                    if (respmsg.contains("invalid username or password") || respmsg.contains("INVALID PASSWORD")) {
                        AppUtils.deleteAllData(context);
                        // context is captured by the runnable, so the toast shows later on the
                        // main thread while the worker continues.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (respmsg.contains("ACCOUNT NOT YET CONFIGURED")) {
                        AppUtils.deleteAllData(context);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (respmsg.contains("AUTHENTICATION FAILED")) {
                        AppUtils.deleteAllData(context);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (respmsg.toUpperCase().contains("YOU ARE TRYING TO ACCESS A CANCELED ACCOUNT")) {
                        AppUtils.deleteAllData(context);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.cancelled_account), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (respmsg.contains("ACCOUNT IS BLOCKED")) {
                        AppUtils.deleteAllData(context);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (respmsg.contains("ACCOUNT IS UNDER MAINTENANCE")) {
                        // Maintenance is the only listed error that keeps local data and only
                        // shows the toast.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            // Only messages equal to the localized timeout or no-internet strings are kept as the
            // result; any other failure, including a null message, becomes FAIL.
            String msg = ex.getMessage();
            if (msg != null && msg.equalsIgnoreCase(context.getResources().getString(R.string.timeout_exception))) {
                resultMessage = context.getResources().getString(R.string.timeout_exception);
            }
            else if (msg != null && msg.equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
                resultMessage = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }
            else {
                ex.printStackTrace();
                resultMessage = "FAIL";
            }
        }
        finally {
            // Runs on success and failure alike, closing the response stream whenever postLogin
            // returned one.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected void onPostExecute( Void voids) {
        super.onPostExecute(voids);
        Activity activity = activityRef.get();
        if (activity == null)
            return;
        if (activity != null && !activity.isFinishing()) {
            listenerRef.get().onAccountStatus(false, resultMessage, null);
        }
    }

    @Override
    protected void onProgressUpdate(String[] values) {
        Activity activity = activityRef.get();
        if (activity == null)
            return;
        if (activity != null && !activity.isFinishing()) {
            listenerRef.get().onAccountChecking();
        }
    }
}
