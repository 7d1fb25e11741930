/*
 * Downloads the account's photo and video listing from the server's mobile photo search and stores
 * timeline rows for its files through the content provider, doing the work inside the AsyncTask
 * base class's doInBackground. getTimeLinePhotos reads credentials from shared preferences, opens
 * a POST connection with openHttpConnectionForTimeLinePhotos, and hands the stream to
 * parseJSONResponse_Inputstream. That stream is gzip-unwrapped when the server says so. The parser
 * bulk-inserts rows in a first batch of 500 and later batches of 1500, and calls publishProgress
 * after each insert so onProgressUpdate can notify the host activity. The string the parser
 * returns decides which error toast, if any, getTimeLinePhotos posts to the main looper, and
 * onPostExecute reports completion to the activity.
 */
package com.dordero.android.idriveonline.tasks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.widget.Toast;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.interfaces.TimeLineViewPhotosTaskInterface;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement TimeLineViewPhotosTaskInterface, because the constructor casts
 * it. The Void result means all output reaches the activity only through the database and the two
 * interface callbacks.
 */
public class TimeLineViewPhotosTask extends AsyncTask<Void, String, Void> {
    /**
     * The same object as activity, seen through its callback interface; it is set by the cast in
     * the constructor.
     */
    private TimeLineViewPhotosTaskInterface timeLineViewPhotosTask = null;
    private Context context = null;
    /**
     * Preferences file holding the login fields, server name, stored key and dedup flag that
     * getTimeLinePhotos reads.
     */
    private SharedPreferences settings = null;
    private Activity activity = null;
    /**
     * Read once in the constructor. The parsers compare it case-insensitively with yes to decide
     * whether to filter rows by their os value. getTimeLinePhotos reads the same preference again
     * separately for the request body.
     */
    private String isDedup = "no";
    /**
     * Bound to the main looper so toasts raised from getTimeLinePhotos, which runs inside
     * doInBackground, are shown through the main thread's queue.
     */
    private Handler handler = null;

    public TimeLineViewPhotosTask(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        // Throws ClassCastException at construction if the activity does not implement the
        // callback interface, so a wrong host fails before any network work starts.
        timeLineViewPhotosTask = (TimeLineViewPhotosTaskInterface) activity;
        // Mode 0 is Context.MODE_PRIVATE. If the named file lacks a key, every setting read from
        // it falls back to its default, such as an empty username or dedup no.
        settings = context.getSharedPreferences("IDrivePrefFile", 0);
        isDedup = settings.getString("dedup", "no");
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected Void doInBackground(Void... params) {
        // All work happens in this call; the null return carries nothing.
        getTimeLinePhotos();
        return null;
    }

    @Override
    protected void onProgressUpdate(String... params) {
        // Each published batch calls back into the activity, so a null or finishing activity is
        // skipped. The published string is empty and ignored.
        if (activity != null) {
            if (!activity.isFinishing()) {
                // Fires once per bulkInsert, because every insert in the parsers is followed by
                // publishProgress.
                timeLineViewPhotosTask.onPhotosInstertionIntoDB();
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Completion is reported whether the fetch succeeded, ended in an error toast or stored no
        // rows, so this callback alone does not tell success from failure.
        if (activity != null) {
            if (!activity.isFinishing()) {
                timeLineViewPhotosTask.onTimeLineViewPhotosTaskCompleted();
            }
        }
    }

    /**
     * Reads the login settings, fetches and parses the listing, and turns the parser's result into
     * at most one toast posted through the main-looper handler. Every exception is caught here, so
     * doInBackground never sees one, and the input stream is closed in finally whatever happened.
     */
    public void getTimeLinePhotos() {
        InputStream is = null;
        String resp = null;
        try {
            // Missing preferences default to empty strings, and dedup to no. An unconfigured
            // install therefore still builds a request, with empty uid, pwd and host parts.
            String username = settings.getString("username", "");
            String password = settings.getString("password", "");
            String servername = settings.getString("servername", "");
            String dedup = settings.getString("dedup", "no");
            String encpassword = settings.getString("encpassword", "");
            // The stored key is decrypted only when one is saved. An empty value stays empty,
            // which later keeps pvtkey out of the request body.
            if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
                encpassword = Utility.getDecryptedPvtKey(context, encpassword);
            }
            is = openHttpConnectionForTimeLinePhotos("https://" + servername + "/sc/evs/searchMobilePhotos", username,
                    password, encpassword, dedup);
            // resp stays null when no stream came back, and that skips all of the error handling
            // below.
            if (is != null) {
                resp = parseJSONResponse_Inputstream(is);
            }
            // resp can be SUCCESS, an empty string, the server's desc text, or Cancelled. Only the
            // desc text and Cancelled get past this test. Cancelled matches none of the phrases
            // below, so a cancelled run shows no toast.
            if (resp != null && !resp.equals("") && !resp.equalsIgnoreCase("SUCCESS")) {
                {
                    // Credential and account-state failures wipe the app's stored data with
                    // Utility.deleteAlldata before the toast is queued. The wipe runs on this
                    // thread while the toast waits for the main looper. Matching is case-sensitive
                    // except for the canceled-account check, which uppercases resp first.
                    if (resp.contains("invalid username or password") || resp.contains("INVALID PASSWORD")) {
                        Utility.deleteAlldata(context);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                Toast.makeText(TimeLineViewPhotosTask.this.context,
                                        TimeLineViewPhotosTask.this.context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE), Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else if (resp.contains("ACCOUNT NOT YET CONFIGURED")) {
                        Utility.deleteAlldata(context);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(TimeLineViewPhotosTask.this.context,
                                        TimeLineViewPhotosTask.this.context.getResources().getString(R.string.accountnotyetconfigured), Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else if (resp.contains("AUTHENTICATION FAILED")) {
                        Utility.deleteAlldata(context);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                Toast.makeText(TimeLineViewPhotosTask.this.context,
                                        TimeLineViewPhotosTask.this.context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED), Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else if (resp.toUpperCase().contains("YOU ARE TRYING TO ACCESS A CANCELED ACCOUNT")) {
                        Utility.deleteAlldata(context);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(TimeLineViewPhotosTask.this.context,
                                        TimeLineViewPhotosTask.this.context.getResources().getString(R.string.cancelled_account), Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else if (resp.contains("ACCOUNT IS BLOCKED")) {
                        Utility.deleteAlldata(context);
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(TimeLineViewPhotosTask.this.context,
                                        TimeLineViewPhotosTask.this.context.getResources().getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();

                            }
                        });

                    } else if (resp.contains("ACCOUNT IS UNDER MAINTENANCE")) {
                        // Unlike the cases above, maintenance keeps the stored data and only shows
                        // a toast.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(TimeLineViewPhotosTask.this.context,
                                        TimeLineViewPhotosTask.this.context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE), Toast.LENGTH_SHORT).show();

                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any IOException from openHttpConnectionForTimeLinePhotos carries the no-internet
            // text that method substitutes, so that text is shown as is. Every other exception
            // shows the generic error string, for example a NumberFormatException from a bad ct or
            // lc value in the parser.
            final String errorMessage = e instanceof IOException ? e.getMessage() : context.getResources().getString(R.string.ERROR_EXCEPTION);
            // An IOException with a null message yields no toast at all.
            if (errorMessage != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(TimeLineViewPhotosTask.this.context, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } finally {
            // Closing the outer stream also closes the GZIPInputStream wrapper's source, so one
            // close covers both when gzip is in use.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a form-encoded POST body, sends it over HTTPS with the app's SSL socket factory, and
     * returns the response body stream, unwrapped from gzip when the server says so. The caller
     * owns the returned stream and must close it. The connection itself is not disconnected here.
     */
    private InputStream openHttpConnectionForTimeLinePhotos(String urlString, String username, String password,
                                                            String encpassword, String isDedup) throws IOException {
        InputStream in_Stream = null;
        try {

            // Each value is URL-encoded as UTF-8, so the body is plain ASCII. For example, uid a b
            // and pwd x&y become uid=a+b&pwd=x%26y.
            String requestParams = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
                    + URLEncoder.encode(password, "UTF-8");
            // exif=yes and json=yes are appended on every request.
            String exif = "exif=" + URLEncoder.encode("yes", "UTF-8");
            requestParams += "&" + exif;
            // The search key is a colon-separated list of image and video extensions, some listed
            // in both letter cases; the encoder turns each colon into %3A.
            String searchparams = "searchkey="
                    + URLEncoder.encode(
                    "png:ico:jpg:jpeg:bmp:BMPf:cur:xbm:gif:m4v:mov:mp4:3gp:HEIC:HEIF:AVCI:heic:heif:avci:NEF:nef:flv:avi:mkv",
                    "UTF-8");
            requestParams += "&" + searchparams;
            String jsonparam = "json=" + URLEncoder.encode("yes", "UTF-8");
            requestParams += "&" + jsonparam;
            // With dedup on, the folders carry a leading slash and dedup=yes is added; with it
            // off, the same folders are sent without the slash. With dedup on, the tail reads
            // folders=%2FPhotos&folders=%2FVideos&dedup=yes.
            if (isDedup.equalsIgnoreCase("yes")) {
                String onlymobileparam = "folders=" + URLEncoder.encode("/Photos", "UTF-8") + "&folders="
                        + URLEncoder.encode("/Videos", "UTF-8") + "&dedup=" + URLEncoder.encode("yes", "UTF-8");
                requestParams += "&" + onlymobileparam;
            } else {
                String onlymobileparam = "folders=" + URLEncoder.encode("Photos", "UTF-8") + "&folders="
                        + URLEncoder.encode("Videos", "UTF-8");
                requestParams += "&" + onlymobileparam;
            }
            // pvtkey is sent only for a non-empty key. encpassword must not be null here, since
            // equals is called on it.
            if (!encpassword.equals("")) {
                String encriptionpass = "pvtkey=" + URLEncoder.encode(encpassword, "UTF-8");
                requestParams += "&" + encriptionpass;
            }
            URL url = new URL(urlString);
            // The cast assumes an https URL, which getTimeLinePhotos always builds.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            try {
                // The four checked exceptions from building the socket factory become IOException
                // with the same client-certificate message, so the method keeps a single throws
                // clause.
                urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context
                        .getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));

            }

            // The request is a POST that asks for gzip, and its User-Agent embeds the app's
            // version name.
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection
                    .setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(context) + ")");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // DataOutputStream.writeBytes keeps only the low byte of each char. That is enough
            // because the URL-encoded body holds only ASCII.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(requestParams);
            wr.flush();
            wr.close();
            // Reading the response code forces the request to complete, but its value is not
            // checked. getInputStream throws IOException for an HTTP error status, and the catch
            // below converts it.
            urlConnection.getResponseCode();

            in_Stream = urlConnection.getInputStream();
            // Only a gzip Content-Encoding triggers decompression; a null or other encoding
            // returns the raw stream.
            String strContentEncoding = urlConnection.getContentEncoding();
            if (strContentEncoding != null && strContentEncoding.equalsIgnoreCase("gzip")) {
                in_Stream = new GZIPInputStream(in_Stream);
            }

            return in_Stream;

        } catch (IOException e) {
            // Every IOException raised in this method, whatever its cause, is replaced by the
            // no-internet message from Utility, which getTimeLinePhotos then shows as a toast.
            throw new IOException(Utility.getNoInternetErrorMessage(context));
        }
    }

    /**
     * Streams the response with JsonReader so the listing is never held whole in memory, inserting
     * rows in batches as entries complete. It accepts two shapes: an object whose first key is
     * message, which yields the desc text after ERROR, or one whose first key is searchresults,
     * holding elements with contents arrays, which yields SUCCESS. It returns Cancelled if the
     * task is cancelled mid-stream and an empty string after an IOException. The loose variables
     * below hold one entry's fields while its keys are read.
     */
    private String parseJSONResponse_Inputstream(InputStream in) {

        String resp = "";
        JsonReader reader = null;
        String filename = "";
        String local_src_path = "";
        String filesize = "";
        String fileversion = "";
        String latitude = "";
        String uniqueid = "";
        String devicname = "";
        String updatedid = "";
        String datemonth = "";
        String filecaptureddate = "";
        String filesaveddate = "";
        boolean isthumbnail = false;
        String lastmodifieddate = "";
        String isshortcut = "";
        String shared = "";
        String place = "";
        // Place parts from "c_loc" and the joined location text; reset for each entry.
        String location1 = "";
        String featureName = "";
        String local = "";
        String state = "";
        String subAdmin = "";
        String country = "";
        String subLocal = "";
        String thoroughfare = "";
        String subTF = "";
        boolean isDir = false;
        String os = "";
        String chk = "";
        boolean isEXIFFIlled = false;
        // Current batch buffer. It is allocated lazily and dropped after each bulkInsert;
        // batchCount counts its filled slots.
        ContentValues contentValues[] = null;
        int batchCount = 0;
        // True until the first bulkInsert. It selects a 500-slot first buffer and 1500-slot
        // buffers after it.
        boolean needToInertInitialBatch = true;
        try {
            // The reader decodes UTF-8; when gzip was used, the stream is already decompressed at
            // this point.
            reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // Lenient mode lets the reader accept JSON that strict parsing rejects, such as
            // unquoted names.
            reader.setLenient(true);
            reader.beginObject();
            String name = reader.nextName();
            // Only the first key of the top-level object decides which shape is read.
            if (name.equalsIgnoreCase("message")) {
                String message = reader.nextString();
                // Because of the short-circuit, nextName is read only after an ERROR message. If
                // the key after ERROR is not desc, the else branch reads that key's value and resp
                // becomes empty.
                if (message.equalsIgnoreCase("ERROR") && reader.nextName().equalsIgnoreCase("desc")) {
                    resp = reader.nextString();
                } else {
                    reader.nextString();
                    resp = "";
                }
            } else if (name.equalsIgnoreCase("searchresults")) {
                // SUCCESS is set before any entry is read; a later IOException resets it to empty
                // in the catch.
                resp = "SUCCESS";
                reader.beginArray(); // Start Processing the JSON array.

                /*==========================================================================*/
                /*			Processing the JSON Object								*/
                /*			i) Loop through the JSON objects 						*/
                /* 			ii) Loop through the JSON array nodes....				 */
                /*			 iii) Create the content values and insert into DB.		*/
                /*==========================================================================*/
                while (reader.hasNext()) {
                    // The peek guard lets the same loop body either open a new searchresults
                    // element or go on reading keys of the current one.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                    }
                    name = reader.nextName();
                    // Only the contents key is walked. Any other key in the element is read as a
                    // string and discarded by the else below.
                    if (name.equalsIgnoreCase("contents")) {
                        reader.beginArray();
                        // Each pass reads one key, not one entry. A new entry is opened when
                        // BEGIN_OBJECT is peeked, its fields fill in key by key, and the row is
                        // built when END_OBJECT is peeked after a key.
                        while (reader.hasNext()) {
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject();
                                // A fresh buffer is allocated only after the previous one was
                                // flushed, sized by needToInertInitialBatch.
                                if (contentValues == null) {
                                    if (needToInertInitialBatch) {
                                        contentValues = new ContentValues[500];
                                    } else {
                                        contentValues = new ContentValues[1500];
                                    }
                                }
                                // Per-entry fields are reset only here, including the place parts
                                // and location1.
                                filename = "";
                                local_src_path = "";
                                filesize = "";
                                fileversion = "";
                                lastmodifieddate = "";
                                isshortcut = "";
                                filecaptureddate = "";
                                datemonth = "";
                                latitude = "";
                                place = "";
                                shared = "";
                                filesaveddate = "";
                                chk = "";
                                uniqueid = "";
                                devicname = "";
                                updatedid = "";
                                os = "";
                                isEXIFFIlled = false;
                                isDir = false;
                                isthumbnail = false;
                                location1 = "";
                                featureName = "";
                                local = "";
                                state = "";
                                subAdmin = "";
                                country = "";
                                subLocal = "";
                                thoroughfare = "";
                                subTF = "";
                            }
                            name = reader.nextName();
                            // Each recognised key fills one entry field. Keys that need no storage
                            // are read and dropped, and unknown keys are skipped with skipValue so
                            // the reader stays in step.
                            if (name.equalsIgnoreCase("is_dir")) {
                                isDir = reader.nextBoolean();
                            } else if (name.equalsIgnoreCase("name")) {
                                filename = reader.nextString();
                            } else if (name.equalsIgnoreCase("path")) {
                                local_src_path = reader.nextString();
                            } else if (name.equalsIgnoreCase("device_id")) {
                                uniqueid = reader.nextString();
                            } else if (name.equalsIgnoreCase("nick_name")) {
                                devicname = reader.nextString();
                            } else if (name.equalsIgnoreCase("os")) {
                                os = reader.nextString();
                            } else if (name.equalsIgnoreCase("unique_id")) {
                                updatedid = reader.nextString();
                            } else if (name.equalsIgnoreCase("size")) {
                                filesize = reader.nextString();
                            } else if (name.equalsIgnoreCase("ver")) {
                                fileversion = reader.nextString();
                            } else if (name.equalsIgnoreCase("lmd")) {
                                lastmodifieddate = reader.nextString();

                            } else if (name.equalsIgnoreCase("thumb_exists")) {
                                isthumbnail = reader.nextBoolean();
                            } else if (name.equalsIgnoreCase("attrib_star")) {
                                isshortcut = reader.nextString();
                            } else if (name.equalsIgnoreCase("ct")) {
                                // ct is epoch milliseconds as a string, and datemonth keeps the
                                // yyyyMMdd day in the device's default time zone, so in UTC the
                                // value 0 gives 19700101. A non-numeric ct throws
                                // NumberFormatException, which this method does not catch.
                                filecaptureddate = reader.nextString();
                                SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
                                if (!filecaptureddate.equals("")) {
                                    datemonth = dateformat.format(new Date(Long.parseLong(filecaptureddate)));
                                }

                            } else if (name.equalsIgnoreCase("c_loc")) {
                                // c_loc is either 1, meaning no place parts, or a JSON object
                                // inside a string with keys nm, adm, sadm, loc, sloc, tf, stf and
                                // cn. Each missing key leaves its part empty.
                                try {
                                    String exifDetails = reader.nextString();
                                    if (exifDetails.equalsIgnoreCase("1")) {
                                        subLocal = "";
                                        thoroughfare = "";
                                        subTF = "";
                                        subAdmin = "";
                                        local = "";
                                        state = "";
                                        country = "";
                                        featureName = "";
                                    } else {
                                        JSONObject jsonObjCLoc = new JSONObject(exifDetails);
                                        if (jsonObjCLoc.has("nm")) {
                                            featureName = jsonObjCLoc.getString("nm");
                                        }
                                        if (jsonObjCLoc.has("adm")) {
                                            state = jsonObjCLoc.getString("adm");
                                        }
                                        if (jsonObjCLoc.has("sadm")) {
                                            subAdmin = jsonObjCLoc.getString("sadm");
                                        }
                                        if (jsonObjCLoc.has("loc")) {
                                            local = jsonObjCLoc.getString("loc");
                                        }
                                        if (jsonObjCLoc.has("sloc")) {
                                            subLocal = jsonObjCLoc.getString("sloc");
                                        }
                                        if (jsonObjCLoc.has("tf")) {
                                            thoroughfare = jsonObjCLoc.getString("tf");
                                        }
                                        if (jsonObjCLoc.has("stf")) {
                                            subTF = jsonObjCLoc.getString("stf");
                                        }
                                        if (jsonObjCLoc.has("cn")) {
                                            country = jsonObjCLoc.getString("cn");
                                        }
                                    }
                                    // location1 joins the non-empty parts with commas, from most
                                    // to least specific. For example, nm Park, loc Springfield,
                                    // adm IL and cn US give Park,Springfield,IL,US. With no nm the
                                    // text starts with a comma, as in ,Springfield,IL,US.
                                    if (!featureName.isEmpty()) {
                                        location1 = featureName;
                                    }
                                    if (!subTF.isEmpty())
                                        location1 = location1 + "," + subTF;
                                    if (!thoroughfare.isEmpty())
                                        location1 = location1 + "," + thoroughfare;
                                    if (!subLocal.isEmpty())
                                        location1 = location1 + "," + subLocal;
                                    if (!local.isEmpty())
                                        location1 = location1 + "," + local;
                                    if (!subAdmin.isEmpty())
                                        location1 = location1 + "," + subAdmin;
                                    if (!state.isEmpty())
                                        location1 = location1 + "," + state;
                                    if (!country.isEmpty())
                                        location1 = location1 + "," + country;
                                    // An empty location1 means no part was set, so place is
                                    // cleared.
                                    if (location1.equals("")) {
                                        place = "";
                                    } else {
                                        // local falls back to state when it is empty, so a place
                                        // label can still come from the region.
                                        if (local.isEmpty()) {
                                            if (!state.isEmpty()) {
                                                local = state;
                                            } else {
                                                local = "";
                                            }
                                        }
                                        // When subLocal is empty and subAdmin is set, subLocal
                                        // takes the thoroughfare value; otherwise it stays empty.
                                        if (subLocal.isEmpty()) {
                                            if (!subAdmin.isEmpty()) {
                                                subLocal = thoroughfare;
                                            } else {
                                                subLocal = "";
                                            }
                                        }

                                        // place becomes subLocal, local, or both joined by a comma
                                        // and space. In the Park example, local is Springfield and
                                        // sloc and sadm are empty, so place is Springfield. When
                                        // both are empty, place keeps its earlier value, such as
                                        // the -1 set by an lc key read before c_loc.
                                        if (!local.equals("") && !subLocal.equals("")) {
                                            place = subLocal + ", " + local;
                                        } else if (!local.equals("")
                                                && subLocal.equals("")) {
                                            place = local;
                                        } else if (local.equals("")
                                                && !subLocal.equals("")) {
                                            place = subLocal;
                                        }
                                    }
                                } catch (IOException ioe1) {
                                    ioe1.printStackTrace();
                                } catch (JSONException jsExc) {
                                    jsExc.printStackTrace();
                                }
                                // Set even when c_loc failed to parse, so any later lc key in the
                                // same entry stores its coordinates but leaves place alone.
                                isEXIFFIlled = true;

                            } else if (name.equalsIgnoreCase("lc")) {
                                // lc is stored in the location column whether or not c_loc came
                                // first.
                                latitude = reader.nextString();
                                if (isEXIFFIlled) {
                                    // Place already taken from "c_loc"; go on with the next field.
                                    continue;
                                }
                                // lc is read as two numbers joined by x. For example, 12.5x77.6
                                // sets place to -1, while 0.0x77.6 or a value with no x clears it.
                                // Non-numeric parts throw NumberFormatException.
                                String[] latlong = latitude.split("x");
                                if (latlong.length > 1
                                        && Double.parseDouble(latlong[0]) != 0.0
                                        && Double.parseDouble(latlong[1]) != 0.0
                                        && !latlong[0].equals("") && !latlong[1].equals("")) {
                                    place = "-1";
                                } else {
                                    place = "";
                                }
                            } else if (name.equalsIgnoreCase("c_time")) {
                                // c_time, dm and attrib_desc are consumed so the reader moves past
                                // their values, but nothing is stored.
                                reader.nextString();
                            } else if (name.equalsIgnoreCase("dm")) {
                                reader.nextString();
                            } else if (name.equalsIgnoreCase("attrib_desc")) {
                                reader.nextString();
                            } else if (name.equalsIgnoreCase("share")) {
                                shared = reader.nextString();

                            } else if (name.equalsIgnoreCase("save_time")) {
                                filesaveddate = reader.nextString();

                            } else if (name.equalsIgnoreCase("chk")) {
                                chk = reader.nextString();

                            } else {
                                reader.skipValue();
                            }

                            // Cancellation is checked after every key. Returning here leaves the
                            // rows in the current buffer uninserted, and getTimeLinePhotos shows
                            // no toast for this result.
                            if (isCancelled()) {
                                return "Cancelled";
                            }
                            // END_OBJECT after a key means the entry is complete. Directories are
                            // closed off but produce no row.
                            if (reader.peek() == JsonToken.END_OBJECT) {
                                reader.endObject();
                                if (!isDir) {
                                    ContentValues cvalues = new ContentValues();
                                    cvalues.put("filename", filename);
                                    // Joins path and name with exactly one slash: /Photos/ or
                                    // /Photos with a.jpg both give /Photos/a.jpg.
                                    if (local_src_path.endsWith("/")) {
                                        cvalues.put("sourcepath",
                                                local_src_path + filename);
                                    } else {
                                        cvalues.put("sourcepath",
                                                local_src_path + "/" + filename);
                                    }
                                    // mimetype is derived from the file name's extension rather
                                    // than read from the response.
                                    cvalues.put("mimetype",
                                            Utility.getMimeTypeFromExtension(filename));
                                    cvalues.put("fileparentpath", local_src_path);
                                    cvalues.put("size", filesize);
                                    cvalues.put("version", fileversion);
                                    // This parser stores Y or N, while parseJSONResponse_String
                                    // stores yes or no in the same column.
                                    if (isthumbnail) {
                                        cvalues.put("hasthumbnail",
                                                "Y");
                                    } else {
                                        cvalues.put("hasthumbnail",
                                                "N");
                                    }
                                    cvalues.put("isshortcut", isshortcut);
                                    cvalues.put("shared", shared);
                                    cvalues.put("lastmodifieddate", lastmodifieddate);
                                    cvalues.put("capturedate", filecaptureddate);
                                    cvalues.put("captureddateonly", datemonth);
                                    // The day the timeline groups rows under, in the form the
                                    // adapter looks the day's places up by.
                                    cvalues.put("header", filecaptureddate.equals("") ? "" : app.util.AppUtils.formatDate(context, Long.parseLong(filecaptureddate)));
                                    cvalues.put("savedate", filesaveddate);
                                    // location holds the raw lc text, and place holds the derived
                                    // label, -1, or empty.
                                    cvalues.put("location", latitude);
                                    cvalues.put("chk", chk);
                                    cvalues.put("place", place);
                                    // This parser writes addresslineone empty, while the
                                    // string-based parser stores the joined location1 text there.
                                    cvalues.put("addresslineone", "");
                                    cvalues.put("device_id_byserver", uniqueid);
                                    // devicename is set only when both nick_name and unique_id
                                    // arrived, for example phone_42 for nick_name phone and
                                    // unique_id 42. Otherwise the column is left out of the row.
                                    if (!devicname.equals("") && !updatedid.equals("")) {
                                        cvalues.put(
                                                "devicename", devicname + "_"
                                                        + updatedid);
                                    }
                                    // With dedup on, a row is kept only when os is non-empty and
                                    // contains none of windows, facebook, instagram or mac,
                                    // compared in lower case. With it off, every file row is kept.
                                    // A dropped row leaves batchCount unchanged, so it never
                                    // triggers a flush.
                                    boolean isDedupOn = isDedup.equalsIgnoreCase("yes");
                                    if (isDedupOn) {
                                        if (!os.equals("")) {
                                            if (os.toLowerCase().contains("windows")
                                                    || os.toLowerCase().contains("facebook")
                                                    || os.toLowerCase().contains("instagram")
                                                    || os.toLowerCase().contains("mac")) {
                                            } else {
                                                contentValues[batchCount] = cvalues;
                                                batchCount++;
                                            }
                                        }
                                    } else {
                                        contentValues[batchCount] = cvalues;
                                        batchCount++;
                                    }
                                    // A batch is inserted only when the buffer is exactly full;
                                    // continue moves on to the next key without inserting. For
                                    // example, the 500th kept row flushes the first batch, and
                                    // rows 501 to 2000 then fill the next 1500-slot buffer.
                                    if (needToInertInitialBatch) {
                                        if (batchCount != 500) {
                                            continue;
                                        }
                                        // After the insert, publishProgress lets onProgressUpdate
                                        // notify the activity. The buffer is then dropped so the
                                        // next entry allocates a new one.
                                        context.getContentResolver().bulkInsert(
                                                MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                                                contentValues);
                                        publishProgress("");
                                        contentValues = null;
                                        batchCount = 0;
                                        needToInertInitialBatch = false;
                                    } else {
                                        // Later batches flush at 1500 rows, since
                                        // needToInertInitialBatch is already false on this path.
                                        if (batchCount != 1500) {
                                            continue;
                                        }
                                        context.getContentResolver().bulkInsert(
                                                MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                                                contentValues);
                                        publishProgress("");
                                        contentValues = null;
                                        batchCount = 0;
                                        needToInertInitialBatch = false;
                                    }
                                }
                            }
                        }
                        reader.endArray();
                    } else {
                        // Keys of a searchresults element other than contents are read as strings
                        // and discarded.
                        reader.nextString();
                    }
                    // Closes the element once its keys are used up; the peek keeps this from
                    // failing when more keys follow.
                    if (reader.peek() == JsonToken.END_OBJECT) {
                        reader.endObject();
                    }
                }
                reader.endArray();
            }
            reader.endObject();
            // Rows kept after the last full batch are inserted here with one more progress update.
            // With no leftover rows nothing is inserted.
            if (batchCount > 0 && contentValues != null) {
                context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                        contentValues);
                publishProgress("");
            }

        } catch (UnsupportedEncodingException exinFile) {
            // For an encoding failure resp keeps the value it already had.
            exinFile.printStackTrace();
        } catch (IOException exinFile) {
            // An IOException still inserts the rows already collected and then clears resp, so
            // getTimeLinePhotos shows no toast; this includes malformed JSON reported by
            // JsonReader. Runtime exceptions such as NumberFormatException skip this catch and
            // reach the caller's.
            exinFile.printStackTrace();
            if (batchCount > 0 && contentValues != null) {
                context.getContentResolver().bulkInsert(MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                        contentValues);
                publishProgress("");
            }
            resp = "";
        }
        return resp;

    }

    /**
     * Parses a whole response string with org.json and builds the same timeline rows as
     * parseJSONResponse_Inputstream, with the same 500-then-1500 batching and dedup filter. Unlike
     * it, c_loc and lc exclude each other, thumbnails are stored as yes or no, addresslineone
     * receives location1, and no header column is written. Any exception is only logged and ends
     * the parse without inserting the rows still buffered, including a c_loc object missing one of
     * its eight keys.
     */
    private void parseJSONResponse_String(String jsonResponce) {
        JSONObject mainJson;
        try {
            mainJson = new JSONObject(jsonResponce);
            JSONArray searchsearresults = null;
            JSONObject operationJson = null;
            JSONObject contentsJson = null;
            JSONArray contentsarray = null;
            ContentValues[] contentValues = null;
            // Nothing is stored when searchresults is absent; this method does not read a message
            // and desc error response.
            if (mainJson.has("searchresults")) {
                searchsearresults = mainJson.getJSONArray("searchresults");
                int batchCount = 0;
                boolean needToInertInitialBatch = true;
                for (int i = 0; i < searchsearresults.length(); i++) {
                    operationJson = searchsearresults.getJSONObject(i);
                    if (operationJson.has("contents")) {
                        contentsarray = operationJson.getJSONArray("contents");
                        // Empty contents arrays are skipped before a buffer is allocated.
                        if (contentsarray.length() != 0) {
                            if (contentValues == null) {
                                if (needToInertInitialBatch) {
                                    contentValues = new ContentValues[500];
                                } else {
                                    contentValues = new ContentValues[1500];
                                }
                                // batchCount is reset only along with a new buffer, so a partly
                                // filled buffer carries over into the next element's contents.
                                batchCount = 0;
                            }
                            for (int j = 0; j < contentsarray.length(); j++) {

                                // Cancellation is checked once per entry and returns without
                                // inserting the buffered rows.
                                if (isCancelled()) {
                                    return;
                                }
                                contentsJson = contentsarray.getJSONObject(j);
                                // Entries without an is_dir key are treated as files.
                                if (!contentsJson.has("is_dir") || !contentsJson.getBoolean("is_dir")) {
                                    String filename = "";
                                    String local_src_path = "";
                                    String filesize = "";
                                    String fileversion = "";
                                    String lastmodifieddate = "";
                                    String isthumbnail = "";
                                    String isshortcut = "";
                                    String latitude = "";
                                    String location = "";
                                    String location1 = "";
                                    String filecaptureddate = "";
                                    String datemonth = "";
                                    String shared = "";
                                    String filesaveddate = "";
                                    String checked = "";
                                    String uniqueid = "";
                                    String devicname = "";
                                    String updatedid = "";
                                    String os = "";
                                    if (contentsJson.has("name")) {
                                        filename = contentsJson.getString("name");
                                    }
                                    if (contentsJson.has("path")) {
                                        local_src_path = contentsJson.getString("path");
                                    }
                                    if (contentsJson.has("size")) {
                                        filesize = contentsJson.getString("size");
                                    }
                                    if (contentsJson.has("ver")) {
                                        fileversion = contentsJson.getString("ver");
                                    }

                                    if (contentsJson.has("lmd")) {
                                        lastmodifieddate = contentsJson.getString("lmd");
                                    }

                                    // A missing thumb_exists counts as no.
                                    if (contentsJson.has("thumb_exists")) {

                                        boolean thumbexist = contentsJson.getBoolean("thumb_exists");
                                        if (thumbexist) {
                                            isthumbnail = "yes";
                                        } else {
                                            isthumbnail = "no";
                                        }
                                    } else {
                                        isthumbnail = "no";
                                    }

                                    if (contentsJson.has("attrib_star")) {
                                        isshortcut = contentsJson.getString("attrib_star");
                                    }

                                    // When c_loc is present, lc is not read, so the latitude
                                    // variable stays empty in the location column and only place
                                    // is derived. lc is consulted only for entries without c_loc.
                                    if (contentsJson.has("c_loc")) {
                                        String exifdetails = contentsJson.getString("c_loc");
                                        String featureName;
                                        String state;
                                        String subAdmin;
                                        String local;
                                        String subLocal;
                                        String thoroughfare;
                                        String subTF;
                                        String country;
                                        if (exifdetails.equalsIgnoreCase("1")) {
                                            country = "";
                                            featureName = "";
                                            subTF = "";
                                            thoroughfare = "";
                                            subLocal = "";
                                            local = "";
                                            subAdmin = "";
                                            state = "";
                                        } else {
                                            JSONObject jsonObjCLoc = new JSONObject(exifdetails);
                                            // Unlike in the streaming parser, all eight keys are
                                            // required here. getString throws JSONException on a
                                            // missing one, and that ends the whole parse.
                                            featureName = jsonObjCLoc.getString("nm");
                                            state = jsonObjCLoc.getString("adm");
                                            subAdmin = jsonObjCLoc.getString("sadm");
                                            local = jsonObjCLoc.getString("loc");
                                            subLocal = jsonObjCLoc.getString("sloc");
                                            thoroughfare = jsonObjCLoc.getString("tf");
                                            subTF = jsonObjCLoc.getString("stf");
                                            country = jsonObjCLoc.getString("cn");
                                        }

                                        // location1 starts from the feature name, even an empty
                                        // one, and then gains each non-empty part after a comma.
                                        location1 = featureName;
                                        if (!subTF.isEmpty())
                                            location1 = location1 + "," + subTF;
                                        if (!thoroughfare.isEmpty())
                                            location1 = location1 + "," + thoroughfare;
                                        if (!subLocal.isEmpty())
                                            location1 = location1 + "," + subLocal;
                                        if (!local.isEmpty())
                                            location1 = location1 + "," + local;
                                        if (!subAdmin.isEmpty())
                                            location1 = location1 + "," + subAdmin;
                                        if (!state.isEmpty())
                                            location1 = location1 + "," + state;
                                        if (!country.isEmpty())
                                            location1 = location1 + "," + country;
                                        // address takes local, or else state, and subLocal falls
                                        // back to thoroughfare only when subAdmin is set. For
                                        // example, empty loc, adm IL and sloc Downtown give a
                                        // place of Downtown, IL.
                                        if (!location1.equals("")) {
                                            String address;
                                            if (local.isEmpty()) {
                                                if (state.isEmpty()) {
                                                    address = "";
                                                } else {
                                                    address = state;
                                                }
                                            } else {
                                                address = local;
                                            }
                                            if (subLocal.isEmpty()) {
                                                if (subAdmin.isEmpty()) {
                                                    subLocal = "";
                                                } else {
                                                    subLocal = thoroughfare;
                                                }
                                            }

                                            if (!address.equals("") && !subLocal.equals("")) {
                                                location = subLocal + ", " + address;
                                            } else if (!address.equals("")
                                                    && subLocal.equals("")) {
                                                location = address;
                                            } else if (address.equals("")
                                                    && !subLocal.equals("")) {
                                                location = subLocal;
                                            } else {
                                                location = "";
                                            }
                                        } else {
                                            location = "";
                                        }

                                    } else {
                                        if (contentsJson.has("lc")) {
                                            latitude = contentsJson.getString("lc");
                                            String[] latlongarray = latitude.split("x");
                                            // A value with no x leaves place empty; otherwise
                                            // place is -1 only when both numbers are non-zero.
                                            if (latlongarray.length > 1) {
                                                if (Double.parseDouble(latlongarray[0]) != 0.0
                                                        && Double.parseDouble(latlongarray[1]) != 0.0
                                                        && !latlongarray[0].equals("") && !latlongarray[1].equals("")) {
                                                    location = "-1";
                                                } else {
                                                    location = "";
                                                }

                                            }
                                        }
                                    }

                                    // Uses the same yyyyMMdd day derivation as the streaming
                                    // parser, in the default time zone.
                                    if (contentsJson.has("ct")) {
                                        filecaptureddate = contentsJson.getString("ct");
                                        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
                                        if (!filecaptureddate.equals("")) {
                                            datemonth = dateformat.format(new Date(Long.parseLong(filecaptureddate)));
                                        }

                                    }
                                    // dm and attrib_desc are read and discarded.
                                    if (contentsJson.has("dm")) {
                                        contentsJson.getString("dm");
                                    }

                                    if (contentsJson.has("attrib_desc")) {
                                        contentsJson.getString("attrib_desc");
                                    }
                                    if (contentsJson.has("share")) {
                                        shared = contentsJson.getString("share");
                                    }
                                    if (contentsJson.has("save_time")) {
                                        filesaveddate = contentsJson.getString("save_time");
                                    }

                                    if (contentsJson.has("chk")) {
                                        checked = contentsJson.getString("chk");
                                    }


                                    if (contentsJson.has("device_id")) {
                                        uniqueid = contentsJson.getString("device_id");
                                    }
                                    if (contentsJson.has("nick_name")) {
                                        devicname = contentsJson.getString("nick_name");
                                    }
                                    if (contentsJson.has("unique_id")) {
                                        updatedid = contentsJson.getString("unique_id");
                                    }
                                    if (contentsJson.has("os")) {
                                        os = contentsJson.getString("os");
                                    }

                                    // The columns match the streaming parser's rows except
                                    // hasthumbnail, addresslineone and the header column this
                                    // method leaves out.
                                    ContentValues cvalues = new ContentValues();
                                    cvalues.put("filename", filename);
                                    if (local_src_path.endsWith("/")) {
                                        cvalues.put("sourcepath", local_src_path + filename);
                                    } else {
                                        cvalues.put("sourcepath", local_src_path + "/" + filename);
                                    }
                                    cvalues.put("mimetype", Utility.getMimeTypeFromExtension(filename));
                                    cvalues.put("fileparentpath", local_src_path);
                                    cvalues.put("size", filesize);
                                    cvalues.put("version", fileversion);
                                    cvalues.put("hasthumbnail",
                                            isthumbnail);
                                    cvalues.put("isshortcut", isshortcut);
                                    cvalues.put("shared", shared);
                                    cvalues.put("lastmodifieddate",
                                            lastmodifieddate);
                                    cvalues.put("capturedate", filecaptureddate);
                                    cvalues.put("captureddateonly", datemonth);
                                    cvalues.put("savedate", filesaveddate);
                                    // The location column holds the raw lc text, and place holds
                                    // the label derived above, -1, or empty.
                                    cvalues.put("location", latitude);

                                    cvalues.put("place", location);
                                    cvalues.put(
                                            "addresslineone",
                                            location1);
                                    cvalues.put("chk", checked);
                                    cvalues.put("device_id_byserver", uniqueid);
                                    if (!devicname.equals("") && !updatedid.equals("")) {
                                        cvalues.put(
                                                "devicename",
                                                devicname + "_" + updatedid);

                                    }
                                    // Same dedup filter as the streaming parser: with dedup on,
                                    // rows whose os is empty or names windows, facebook, instagram
                                    // or mac are not buffered.
                                    boolean isDedupOn = isDedup.equalsIgnoreCase("yes");
                                    if (isDedupOn) {
                                        if (!os.equals("")) {
                                            if (os.toLowerCase().contains("windows") || os.toLowerCase().contains("facebook") ||
                                                    os.toLowerCase().contains("instagram") || os.toLowerCase().contains("mac")) {

                                            } else {
                                                contentValues[batchCount] = cvalues;
                                                batchCount++;
                                            }

                                        }
                                    } else {
                                        contentValues[batchCount] = cvalues;
                                        batchCount++;
                                    }
                                    // continue moves to the next entry. The buffer is inserted
                                    // only when it holds exactly 500 rows the first time and 1500
                                    // after that.
                                    if (needToInertInitialBatch) {
                                        if (batchCount != 500) {
                                            continue;
                                        }
                                        context.getContentResolver().bulkInsert(
                                                MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                                                contentValues);
                                        publishProgress("");
                                        contentValues = null;
                                        batchCount = 0;
                                        needToInertInitialBatch = false;
                                    } else {
                                        if (batchCount != 1500) {
                                            continue;
                                        }
                                        context.getContentResolver()
                                                .bulkInsert(
                                                        MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE,
                                                        contentValues);
                                        publishProgress("");
                                        contentValues = null;
                                        batchCount = 0;
                                        needToInertInitialBatch = false;
                                    }
                                }
                            }
                        }
                    }
                }
                // Rows left in the last partial batch are inserted after all elements are read.
                if (batchCount > 0 && contentValues != null) {
                    context.getContentResolver().bulkInsert(
                            MyIDriveOnlineProvider.CONTENT_URI_TIMELINEVIEW_INFO_TABLE, contentValues);
                    publishProgress("");
                }
            }
        } catch (Exception excep) {
            // Every failure, from malformed JSON to a bad number in ct or lc, is only logged, and
            // the method returns with nothing stored for the rows still buffered.
            Log.e("Json exception", excep.toString());
        }
    }
}
