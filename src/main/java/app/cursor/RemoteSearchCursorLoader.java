/*
 * Runs a local SQL query first. Only when that query returns no rows and the network is reachable
 * does it call a remote searchFiles endpoint for favorites, and also for synced files when the
 * syncEnabled preference is "YES". It then reruns the same local query. favoritesStatus records
 * the outcome, which getFavoritesStatus exposes: "SUCCESS", a parser error, or a connection or
 * no-internet message. Server addresses and credentials come from AppPrefs. An empty address is
 * looked up synchronously through HttpUtils.getServerAddress2. An "INVALID SERVER ADDRESS" reply
 * starts that same lookup on a background thread.
 */
package app.cursor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordero.android.idriveonline.R;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class RemoteSearchCursorLoader extends BaseCursorLoader {
    SQLiteOpenHelper helper;
    String sql, sortOrder;
    String selectionArgs[];
    Context context ;
    String lastError=null;
    /**
     * Starts empty and is overwritten by queryCursor; it keeps its previous value if the first
     * rawQuery throws before any branch assigns it.
     */
    String favoritesStatus = "";
    /**
     * Result of the synced-files search; only written when online, the local query is empty, and
     * syncing is enabled.
     */
    String syncStatus = "";

    public RemoteSearchCursorLoader(Context context,SQLiteOpenHelper helper, String sql,String[] selectionArgs, String sortOrder) {
        super(context);
        this.context=context;
        this.helper = helper;
        this.sql = sql;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    protected Cursor queryCursor() {
        Cursor currentCursor=null;
        try {
            currentCursor=helper
                    .getReadableDatabase()
                    .rawQuery( sql ,selectionArgs);
            // A count of zero or less is what triggers the remote search; any local row skips the
            // network completely.
            if(currentCursor!=null) {
                int count=currentCursor.getCount();
                if(count<=0) {
                        if (AppUtils.isInternetReachable(context)) {
                            favoritesStatus =  searchFavorites();
                            // The preference defaults to "", so a missing value means no
                            // synced-files search; the check ignores case, so "yes" also enables
                            // it.
                            if (AppPrefs.getPreferences().getString("syncEnabled","").equalsIgnoreCase("YES")){
                                syncStatus = searchSyncedFiles();
                            }

                            // The empty cursor is closed only after the rerun succeeds. If the
                            // rerun throws, currentCursor still points at the empty cursor and
                            // that is what gets returned.
                            Cursor emptyCursor = currentCursor;
                            currentCursor = helper
                                    .getReadableDatabase()
                                    .rawQuery(sql, selectionArgs);
                            emptyCursor.close();
                        } else {
                            // Offline with no local rows: the empty cursor is returned and the
                            // status carries the no-internet message.
                            favoritesStatus = AppUtils.getNoInternetMessage(context);
                        }
                }else{
                    favoritesStatus = "SUCCESS";
                }
            } else {
                // a missing cursor is reported as success
                favoritesStatus = "SUCCESS";
            }
        } catch (Exception ex){ex.printStackTrace();}
        return currentCursor;
    }


    /**
     * Sends one form-encoded HTTPS POST holding the account credentials and fixed search
     * parameters, using the app's SSL socket factory. Returns the response body stream, wrapped in
     * a GZIPInputStream when the server says the body is gzip-encoded. The caller must close the
     * returned stream.
     */
    private InputStream openSearchStream(String urladdress, String uid, String password, String encryptionKey) throws IOException {
        InputStream resultStream=null;
        try
        {
            String query;
            // The search key "*", star "yes" and path "/" are fixed, so every call asks for
            // starred items from the root; only the credentials vary.
            query = "uid=" + URLEncoder.encode(uid, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8")
                    + "&pvtkey=" + URLEncoder.encode(encryptionKey, "UTF-8")
                    + "&searchkey=" + URLEncoder.encode("*", "UTF-8")
                    + "&star=" + URLEncoder.encode("yes", "UTF-8")
                    + "&p=" + URLEncoder.encode("/", "UTF-8");
            URL url = new URL(urladdress);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // All four certificate-related checked exceptions become an IOException with the same
            // client_certificate_exception text, so callers only need to handle IOException.
            try {
                connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // Because gzip is requested, the Content-Encoding check below is needed before the
            // body can be read as plain text.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "CloudVault-Android(" + AppUtils.getVersionName(this.context) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            //Send request
            DataOutputStream wr = new DataOutputStream(
                    connection.getOutputStream());
            wr.writeBytes(query);
            wr.flush();
            wr.close();
            //Get Response
            String encoding;
            // For an HTTP error status, HttpURLConnection throws an IOException here rather than
            // returning a stream, which lands in the catch below.
            resultStream = connection.getInputStream();
            encoding = connection.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                resultStream = new GZIPInputStream(resultStream);
            }
        }
        catch(IOException ex){
            // The certificate IOExceptions thrown above pass through here too and keep their text;
            // only a null message is replaced with the generic connection message.
            String msg=ex.getMessage();
            if ( msg != null)
                throw new IOException(msg);
            else throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
        }
        return resultStream;
    }

    /**
     * Runs getServerAddress2 on a new, unjoined thread and discards its result. isSyncEvent picks
     * the sync-account credentials over the main account's.
     */
    private void startSyncThread(final boolean isSyncEvent) {
        Runnable r = new Runnable() {
            public void run() {
                SharedPreferences prefs =AppPrefs.getPreferences();
                String username, encpassword;
                if (isSyncEvent) {
                    username = prefs.getString("idrivesync_username", "");
                    encpassword = prefs.getString("idrivesync_password", "");
                } else {
                    username = prefs.getString("username", "");
                    encpassword = prefs.getString("password", "");
                }

                HttpUtils.getServerAddress2(username, encpassword, context, isSyncEvent);
            }
        };
        new Thread(r).start();
    }

    private String searchFavorites(){
        String status;
        SharedPreferences applicationSharedPrefs= AppPrefs.getPreferences();
        String urladdress =applicationSharedPrefs.getString("servername", "");
        String uid =applicationSharedPrefs.getString("username", "");
        String password =applicationSharedPrefs.getString("password","");
        String encryptionKey =applicationSharedPrefs.getString("encpassword","");
        // A non-empty key is passed through AppUtils.encryptPassword before sending; an empty key
        // is sent as an empty string.
        if((encryptionKey!=null) && !encryptionKey.equalsIgnoreCase(""))
            encryptionKey = AppUtils.encryptPassword(getContext().getApplicationContext(), encryptionKey);
        status="SUCCESS";
        // With no stored address the lookup runs synchronously on the loader's thread. On SUCCESS
        // the address is reread from the preferences, keeping "" if it is still absent. Any other
        // result is replaced with ERROR_NO_RESPONSE, so the lookup's own message is lost.
        if (urladdress.equalsIgnoreCase("")) {
            status = HttpUtils.getServerAddress2(uid, password,this.context,false);
            if (status.equalsIgnoreCase("SUCCESS"))
                urladdress=applicationSharedPrefs.getString("servername",urladdress);
            else
                status = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
        }

        if( status.equalsIgnoreCase("SUCCESS")) {

            AppLogger.appendLog(this.context,"Search API called ShortcutSQLiteCursorLoader");

  urladdress = "https://" + urladdress + "/sc/evs/searchFiles";

            InputStream resultStream=null;
            try
            {
                resultStream = openSearchStream(urladdress, uid, password, encryptionKey);
                if(resultStream==null)
                    status = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                else {
                    ResponseParser parser = new ResponseParser(8, getContext().getApplicationContext());
                    parser.parseSearchResponse(resultStream, getContext().getApplicationContext(), null,"fav",false);
                    status = parser.getResult();
                    // A result of "ERROR" is replaced with the parser's error message. Any other
                    // non-SUCCESS result is kept as the raw result string. Only an "ERROR" message
                    // containing INVALID SERVER ADDRESS starts the background lookup for the main
                    // account.
                    if (!status.equalsIgnoreCase("SUCCESS")) {
                        if (status.equalsIgnoreCase("ERROR")) {
                            status = parser.getErrorMessage();
                            if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
                                startSyncThread(false);
                            }
                        }
                    }

                }
            }
            catch(IOException ex){
                String msg=ex.getMessage();
                // String.valueOf turns a null message into "null", so the contains check cannot
                // throw; only "Connection refused" maps to the maintenance message.
                if(String.valueOf(msg).contains("Connection refused")){

                    status="ACCOUNT IS UNDER MAINTENANCE";
                }else
                    status = context.getResources().getString(R.string.server_error_connection_msg);
            }
            catch(Exception e2){
                // Any non-IO failure, including a runtime exception from the parser, is reported
                // as the no-internet message.
                status=AppUtils.getNoInternetMessage(context);
            }
            finally { try {if(resultStream!=null)resultStream.close();}catch(Exception e22){e22.printStackTrace();}}
        }//end of Success
        return status;
    }


    /**
     * Follows the same steps as searchFavorites but uses the sync-account address and credentials,
     * with the same encpassword key. The differences are in the error handling. Every non-SUCCESS
     * parser result becomes the parser's error message. IOException maps to the no-internet
     * message, and other exceptions map to ERROR_EXCEPTION. The background lookup runs with
     * isSyncEvent true.
     */
    private String searchSyncedFiles(){

        String status;
        SharedPreferences applicationSharedPrefs= AppPrefs.getPreferences();
        String urladdress =applicationSharedPrefs.getString("idrive_sync_server_address", "");
        String uid =applicationSharedPrefs.getString("idrivesync_username", "");
        String password =applicationSharedPrefs.getString("idrivesync_password","");
        String encryptionKey =applicationSharedPrefs.getString("encpassword","");
        if((encryptionKey!=null) && !encryptionKey.equalsIgnoreCase(""))
            encryptionKey = AppUtils.encryptPassword(getContext().getApplicationContext(), encryptionKey);
        status="SUCCESS";
        if (urladdress.equalsIgnoreCase("")) {
            // The lookup is flagged as a sync event, so it uses the sync-account settings rather
            // than the main server address.
            status = HttpUtils.getServerAddress2(uid, password,this.context,true);
            if (status.equalsIgnoreCase("SUCCESS"))
                urladdress=applicationSharedPrefs.getString("idrive_sync_server_address",urladdress);
            else
                status = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
        }

        if( status.equalsIgnoreCase("SUCCESS")) {

            AppLogger.appendLog(this.context,"Search API called ShortcutSQLiteCursorLoader1");

  urladdress = "https://" + urladdress + "/sc/evs/searchFiles";
            InputStream resultStream=null;



            try
            {
                resultStream = openSearchStream(urladdress, uid, password, encryptionKey);
                if(resultStream==null)
                    status = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
                else {
                    ResponseParser parser = new ResponseParser(8, getContext().getApplicationContext());
                    // The sync parser receives the extra "idrivesyncthumb" argument where the
                    // favorites parser receives a boolean.
                    parser.parseSyncSearchResponse(resultStream, getContext().getApplicationContext(), null,"fav","idrivesyncthumb");
                    status = parser.getResult();
                    if (!status.equalsIgnoreCase("SUCCESS")) {
                        if (status.equalsIgnoreCase("ERROR")) {
                            status = parser.getErrorMessage();
                            if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
                                startSyncThread(true);
                            }
                        }else {
                            status = parser.getErrorMessage();
                        }
                    }

                }
            }
            catch(IOException ex){
                status=AppUtils.getNoInternetMessage(context);
            }
            catch(Exception e2){
                status = context.getResources().getString(R.string.ERROR_EXCEPTION);

            }
            finally { try {if(resultStream!=null)resultStream.close();}catch(Exception e22){}}





        }//end of Success
        return status;
    }

    /**
     * Only meaningful after queryCursor has run; before that it returns the initial empty string.
     */
    public String getFavoritesStatus() {
        return favoritesStatus;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix); writer.print("rawQuery="); writer.println(sql);
        // Logs the dump call's own args array, not the query's selection arguments.
        writer.print(prefix); writer.print("args="); writer.println(Arrays.toString(args));
    }
}
