/*
 * Downloads the account's face-tagged photo list from a face server on a background thread and
 * stores it through a content provider in batches. doInBackground reads the stored credentials,
 * then either asks for a face server to be allocated when none is stored, or posts the credentials
 * as JSON and streams the reply into parseJSONResponse_Inputstream. That parser inserts rows in a
 * batch of 500 and then batches of 1500, and calls publishProgress after each, so onProgressUpdate
 * tells the listener on the UI thread that rows were inserted. The shared result field collects a
 * status string that onPostExecute passes to the listener once the work ends.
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
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.people.interfaces.FaceViewTaskInterface;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceViewTask extends AsyncTask<Void, String, Void> {

    /**
     * Listener for the insert and completion callbacks; like the context and activity, it is held
     * weakly so the running task does not keep it alive.
     */
    private WeakReference<FaceViewTaskInterface> faceviewtask = null;
    private WeakReference<Context> context = null;
    /**
     * Preferences file read for the server address, credentials and dedup flag; it is opened once
     * in the constructor.
     */
    private SharedPreferences settings = null;
    private WeakReference<Activity> activity = null;
    /**
     * Bound to the main looper so toasts raised from the background thread are shown on the UI
     * thread.
     */
    private Handler handler = null;
    /**
     * Status handed to the listener in onPostExecute; it is written by the parser and the error
     * paths on the background thread and read on the UI thread after doInBackground returns.
     */
    String result = "";

    public FaceViewTask(Context context, Activity activity, FaceViewTaskInterface view_face_photos) {
        this.context = new WeakReference<>(context);
        this.activity = new WeakReference<Activity>(activity);
        this.faceviewtask = new WeakReference<>(view_face_photos);
        settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected Void doInBackground(Void... params) {

        // A collected context means the caller is gone, so the task ends without network work and
        // result stays "".
        Context context = this.context.get();
        if (context == null) {
            return null;
        }

        getAllFacesFromServer(context);
        return null;
    }

    @Override
    protected void onProgressUpdate(String... values) {

        // Runs once per bulk insert made by the parser; it is skipped when the activity has been
        // collected or is finishing.
        final Activity activity = this.activity.get();
        if (activity == null) {
            return;
        }

        if (activity != null && !activity.isFinishing()) {
            faceviewtask.get().onFaceInstertionIntoDB();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        final Activity activity = this.activity.get();
        if (activity == null) {
            return;
        }
        if (activity != null && !activity.isFinishing()) {
            // Passes the result field, not the Void argument. It holds "FACEALLOCATION",
            // "SUCCESS", "FAIL", the server's message, "0", "1", the timeout or no-internet
            // message, or "" when nothing set it.
            faceviewtask.get().onFaceViewPhotosTaskCompleted(false, this.result, null);
        }
    }

    /**
     * Runs on the background thread. Error statuses from the server clear local data and show a
     * toast, and a timeout or no-internet exception message is copied into result so the listener
     * sees it.
     */
    public void getAllFacesFromServer(Context context) {

        InputStream inputStream_faceinfo = null;
        String statusResponse = null;
        try {
            String servername = settings.getString("username", "");
            String password = settings.getString("password", "");
            String facename = settings.getString("faceservername", "");
            String dedup = settings.getString("dedup", "no");
            String encpassword = settings.getString("encpassword", "");
            String username = settings.getString("servername", "");

            // Only a non-empty stored key is decrypted; an empty one is passed on unchanged.
            if(!encpassword.isEmpty()){
                encpassword = Utility.getDecryptedPvtKey(context, encpassword);
            }

            // With no face server stored yet, allocation is requested instead of a fetch, and
            // result becomes "FACEALLOCATION" so the listener can tell this case apart.
            if (facename.isEmpty()) {
                this.allocateFaceServer(servername, password, username, encpassword, context.getApplicationContext(), false);
                result = "FACEALLOCATION";
                return;
            }

            String faceinfo = "https://" + facename + "/idrive/face/v1/thumbnail_api";
            // Throws on network failure with a message taken from string resources, which the
            // catch below compares against the same resources.
            inputStream_faceinfo = openHttpConnectionForFacePhotos(faceinfo, servername, password, encpassword, dedup, context);
            if (inputStream_faceinfo != null) {
                statusResponse = parseJSONResponse_Inputstream(inputStream_faceinfo);
            }

            // statusResponse is the parser's result value: "SUCCESS", "FAIL", a server message,
            // "0" or "1". Only messages containing one of the texts below trigger an action; any
            // other text, such as "FAIL", does nothing here.
            if (statusResponse != null && !statusResponse.equals("")) {

                if (statusResponse.equalsIgnoreCase("SUCCESS")) {
                    // Nothing else to do on success
                } else {
                    // Credential and account errors wipe local data with Utility.deleteAlldata
                    // before the toast; the maintenance case further down only shows a toast.
                    if (statusResponse.contains("invalid username or password") || statusResponse.contains("INVALID PASSWORD")) {
                        Utility.deleteAlldata(context);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (statusResponse.contains("ACCOUNT NOT YET CONFIGURED")) {
                        Utility.deleteAlldata(context);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (statusResponse.contains("AUTHENTICATION FAILED")) {
                        Utility.deleteAlldata(context);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (statusResponse.toUpperCase().contains("YOU ARE TRYING TO ACCESS A CANCELED ACCOUNT")) {
                        Utility.deleteAlldata(context);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.cancelled_account), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (statusResponse.contains("ACCOUNT IS BLOCKED")) {
                        Utility.deleteAlldata(context);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if (statusResponse.contains("ACCOUNT IS UNDER MAINTENANCE")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        } catch (Exception e1) {
            // result changes only when the exception message equals the timeout or the no-internet
            // resource string; any other failure leaves whatever the parser had already written.
            String exceptionmessage = e1.getMessage();

            if (exceptionmessage != null && exceptionmessage.equalsIgnoreCase(context.getResources().getString(R.string.timeout_exception))) {
                this.result = context.getResources().getString(R.string.timeout_exception);
            } else if (exceptionmessage != null && exceptionmessage.equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
                this.result = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
            }

        } finally {

            try {
                // Runs on every exit; the stream is null when allocation was requested or the
                // connection failed.
                if (inputStream_faceinfo != null) {
                    inputStream_faceinfo.close();
                }
            } catch (IOException ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Posts username and pwd as a UTF-8 JSON body over TLS and returns the response body,
     * unwrapped from gzip when the server says so. Failures are rethrown with user-facing
     * messages: timeouts, FileNotFoundException (which HttpURLConnection can raise for an error
     * response) and refused connections all become the timeout string, and anything else becomes
     * the no-internet message.
     */
    private InputStream openHttpConnectionForFacePhotos(String urlStr, String username, String password, String encpassword, String dedup, Context ctx) throws IOException {

        JSONObject jsonparam = null;
        try {
            jsonparam = new JSONObject();
            jsonparam.put("username", username);
            jsonparam.put("pwd", password);

        } catch (JSONException jsonException) {
            Log.e("json error", jsonException.getLocalizedMessage());
        }

        InputStream in = null;
        try {

            String str = jsonparam.toString(); // Posting the query parameter
            URL url = new URL(urlStr);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(Utility.getTLSContext());
            // 120000 ms is two minutes, used for both the read and the connect timeout.
            conn.setReadTimeout(120000);
            conn.setConnectTimeout(120000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(ctx) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            final OutputStream outputStream = conn.getOutputStream();
            final Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(str);
            writer.flush();
            // Closing the writer completes the request body before the response is read.
            writer.close();
            // The returned code is discarded; the call sends the request and reads the status, and
            // getInputStream then throws for an error status.
            conn.getResponseCode();

            InputStream inputStream = conn.getInputStream();
            final String contentEncoding = conn.getContentEncoding();
            // Compressed replies are unwrapped here so the JSON reader always receives plain text.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(inputStream);
            } else {
                in = inputStream;
            }

        } catch (final SocketTimeoutException ste) {
            throw new SocketTimeoutException(ctx.getResources().getString(R.string.timeout_exception));
        } catch (final FileNotFoundException e) {

            throw new IOException(ctx.getResources().getString(R.string.timeout_exception));
        } catch (final IOException e1) {
            String msg = e1.getMessage();
            if (msg != null && msg.equalsIgnoreCase("Connection refused")) {
                throw new IOException(ctx.getResources().getString(R.string.timeout_exception));
            } else {
                // Some IO errors carry FileNotFoundException only in their text; these also map to
                // the timeout message.
                if (e1.toString().contains(" java.io.FileNotFoundException")) {
                    throw new IOException(ctx.getResources().getString(R.string.timeout_exception));
                } else {
                    throw new IOException(Utility.getNoInternetErrorMessage(ctx));
                }
            }
        }
        return in;
    }

    /**
     * Streams the reply with a lenient JsonReader instead of holding the whole list in memory. The
     * top-level status, message and count keys each overwrite result, so the last one in the reply
     * wins, and other keys are skipped. Each entry of the result array becomes a row with
     * sourcepath, filename and tagname, and sets result to "SUCCESS". Read errors are printed and
     * result is returned as it stood.
     */
    private String parseJSONResponse_Inputstream(InputStream input_stream) {

        try {

            JsonReader reader = new JsonReader(new InputStreamReader(input_stream, "UTF-8"));
            reader.setLenient(true);
            String status = null;

            int count = 0;

            ContentValues[] valuesToInsert = null;
            // The first batch holds 500 rows, every later batch 1500
            boolean bulkInsertSize = true;

            reader.beginObject();
            while (reader.hasNext()) {
                String field_name = reader.nextName();

                if (field_name.equalsIgnoreCase("status")) {
                    status = reader.nextString();
                    if (status.equalsIgnoreCase("Success")) {
                        result = "SUCCESS";
                    } else {
                        result = "FAIL";
                    }

                } else if (field_name.equalsIgnoreCase("message")) {
                    result = reader.nextString();
                } else if (field_name.equalsIgnoreCase("count")) {
                    // A count other than "0" or "1" leaves result unchanged.
                    String countvalu = reader.nextString();
                    if (countvalu.equalsIgnoreCase("1")) {
                        result = "" + 1;
                    } else {
                        if (countvalu.equalsIgnoreCase("0")) {
                            result = "" + 0;
                        }
                    }
                } else if (field_name.equalsIgnoreCase("result")) {
                    reader.beginArray();
                    // The array is created only when none exists; after the first flush it has
                    // already been replaced by a 1500-slot array, which a later result array would
                    // reuse.
                    if (valuesToInsert == null) {
                        if(bulkInsertSize){
                            valuesToInsert = new ContentValues[500];
                        }else{
                            valuesToInsert = new ContentValues[1500];
                        }
                    }
                    while (reader.hasNext()) {
                        result = "SUCCESS";
                        reader.beginObject();
                        ContentValues dataSet = null;
                        dataSet = new ContentValues();
                        String path = null;
                        while (reader.hasNext()) {
                            String fieldname1 = reader.nextName();

                            if (fieldname1.equalsIgnoreCase("path")) {
                                path = reader.nextString();
                                // filename is the text after the last slash, so "a/b/c.jpg" gives
                                // "c.jpg"; with no slash, lastIndexOf returns -1 and the whole
                                // path is kept.
                                int start_index = path.lastIndexOf("/");
                                String filename = path.substring(start_index + 1, path.length());
                                dataSet.put("sourcepath", path);
                                dataSet.put("filename", filename);
                            }else if (fieldname1.equalsIgnoreCase("tag")) {
                                String tagname = reader.nextString();
                                dataSet.put("tagname", tagname);
                            }
                        }
                        reader.endObject();
                        // count is the number of filled slots; it is reset after each flush, so it
                        // never goes past the current array's size.
                        valuesToInsert[count] = dataSet;


                        count++;

                        if (bulkInsertSize) {
                            // The first flush comes after 500 rows; for 2300 rows the inserts are
                            // 500, then 1500, then the remaining 300 after the loop.
                            if (count == 500) {
                                Context context1 = this.context.get();
                                context1.getApplicationContext().getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_FACE_INFO_TABLE, valuesToInsert);
                                // Triggers onProgressUpdate on the UI thread so the listener can
                                // refresh from the rows just inserted.
                                publishProgress("");

                                valuesToInsert = new ContentValues[1500];
                                bulkInsertSize = false;
                                count = 0;
                            }
                        }else{
                            if (count == 1500) {
                                Context context1 = this.context.get();
                                context1.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_FACE_INFO_TABLE, valuesToInsert);
                                publishProgress("");

                                valuesToInsert = new ContentValues[1500];
                                bulkInsertSize = false;
                                count = 0;
                            }
                        }

                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            // Leftover rows are trimmed with Arrays.copyOf so the empty trailing slots are not
            // passed to bulkInsert.
            if (count > 0 && valuesToInsert != null) {
                Context context1 = this.context.get();
                context1.getApplicationContext().getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_FACE_INFO_TABLE, Arrays.copyOf(valuesToInsert, count));
                publishProgress("");
            }

            return result;


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return result;

    }

    /**
     * allocate face server
     */
    private void allocateFaceServer(String username, String password, String servername, String encpassword, Context context, boolean isFromHetro) {
        // Hands allocation to HttpUtils; with a null context nothing is requested.
        if (context != null) {
            HttpUtils.allocateFaceServerAddress(username, password, servername, encpassword, context, isFromHetro);
        }
    }

}
