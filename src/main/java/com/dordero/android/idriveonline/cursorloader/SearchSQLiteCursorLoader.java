package com.dordero.android.idriveonline.cursorloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.FileInfoDB;
import com.dordero.android.idriveonline.util.HttpUtils;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;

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
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

/**
 * Loads a Cursor based on a SQL query. Doubles as a CursorLoader and a simple
 * Loader.
 * 
 * This classes looks for the results in local sqlite db, if not available then
 * get the results from server.
 * */
public class SearchSQLiteCursorLoader extends AbstractCursorLoader {
  SQLiteOpenHelper db = null;
  String rawQuery = null;
  String[] args = null;
  String strSearchQuery = null;
  String strRestoreStatus = null;
  String strResult = "";
  Context con = null;
  boolean isSyncList = false;
  String pathToSearch = "";
  String deviceServerID = ""; // sent to dedup servers as device_id

  /**
   * Creates a loader against the supplied query.
   * 
   * @param context a context, such as an Activity or Application
   * @param db the SQLiteOpenHelper instance to be used for all queries
   * @param rawQuery the SQL query to be used for all queries
   * @param args the query arguments to be used for all queries
   */
  public SearchSQLiteCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args,
      String pStrToSearch, boolean isSyncListArg, String pPathToSearch, String serverID) {
    super(context);
    this.db = db;
    this.rawQuery = rawQuery;
    this.args = args;
    strSearchQuery = pStrToSearch;
    con = context;
    isSyncList = isSyncListArg;
    pathToSearch = pPathToSearch;
    deviceServerID = serverID;
  }

  @Override
  protected Cursor buildCursor() {
    // The local query always runs first. Only an empty cursor triggers a server search; a null
    // cursor skips the server and is reported as SUCCESS.
    Cursor result = db.getReadableDatabase().rawQuery(rawQuery, args);
    if (result != null && result.getCount() <= 0)// check if the database
                                                 // contents are current
    {
      // if not get data from server and set into the sqlite db
      result.close();
      strResult = getSearchResultFromServer(strSearchQuery);
      // The same query runs again after the server call so any rows stored during it are returned.
      // strResult keeps the server outcome even if this cursor is still empty.
      result = db.getReadableDatabase().rawQuery(rawQuery, args);

    } else {
      // Local rows were found, so no request is made and getResult reports SUCCESS.
      strResult = "SUCCESS";
    }
    return (result);
  }

  @Override
  public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    super.dump(prefix, fd, writer, args);

    writer.print(prefix);
    writer.print("rawQuery=");
    writer.println(rawQuery);
    writer.print(prefix);
    writer.print("args=");
    writer.println(Arrays.toString(args));
  }

  @Override
  protected FileInfoDB getDb() {
    return null;
  }

  /**
   * Holds an empty string until buildCursor has run, then SUCCESS or the error text from the
   * server search, which may be null.
   */
  public String getResult() {
    return strResult;
  }

  /**
   * Perform an insert on the SQLiteOpenHelper database open for you by the
   * loader. Please note that the execution is asynchronous.
   * 
   * Please see {link SQLiteDatabase#insert()} for details on the parameters.
   */
  public void insert(String table, String nullColumnHack, ContentValues values) {
    // Argument order must match the casts in InsertTask: helper, table, nullColumnHack, values.
    // Reordering either side throws ClassCastException.
    new InsertTask(this).execute(db, table, nullColumnHack, values);
  }

  /**
   * Perform an update on the SQLiteOpenHelper database open for you by the
   * loader. Please note that the execution is asynchronous.
   * 
   * Please see {link SQLiteDatabase#update()} for details on the parameters.
   */
  public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    // Order must match UpdateTask: helper, table, values, whereClause, whereArgs.
    new UpdateTask(this).execute(db, table, values, whereClause, whereArgs);
  }

  /**
   * Perform a delete on the SQLiteOpenHelper database open for you by the
   * loader. Please note that the execution is asynchronous.
   * 
   * Please see {link SQLiteDatabase#delete()} for details on the parameters.
   */
  public void delete(String table, String whereClause, String[] whereArgs) {
    // Order must match DeleteTask: helper, table, whereClause, whereArgs.
    new DeleteTask(this).execute(db, table, whereClause, whereArgs);
  }

  /**
   * Perform a raw SQL statement that modifies data but does not return anything
   * on the SQLiteOpenHelper database opened for you by the loader. Please note
   * that the execution is asynchronous.
   * 
   * Please see {link SQLiteDatabase#execSQL()} for details on the parameters.
   */
  public void execSQL(String sql, Object[] bindArgs) {
    // Order must match ExecSQLTask: helper, sql, bindArgs.
    new ExecSQLTask(this).execute(db, sql, bindArgs);
  }

  private class InsertTask extends ContentChangingTask<Object, Void, Void> {

    InsertTask(SearchSQLiteCursorLoader loader) {
      super(loader);
    }

    @Override
    protected Void doInBackground(Object... params) {
      SQLiteOpenHelper helper = (SQLiteOpenHelper) params[0];
      String table = (String) params[1];
      String nullColumnHack = (String) params[2];
      ContentValues values = (ContentValues) params[3];
      helper.getWritableDatabase().insert(table, nullColumnHack, values);
      return (null);
    }
  }

  private class UpdateTask extends ContentChangingTask<Object, Void, Void> {

    UpdateTask(SearchSQLiteCursorLoader loader) {
      super(loader);
    }

    @Override
    protected Void doInBackground(Object... params) {
      SQLiteOpenHelper helper = (SQLiteOpenHelper) params[0];
      String table = (String) params[1];
      ContentValues values = (ContentValues) params[2];
      String whereClause = (String) params[3];
      String[] whereArgs = (String[]) params[4];
      helper.getWritableDatabase().update(table, values, whereClause, whereArgs);
      return (null);
    }
  }

  private class DeleteTask extends ContentChangingTask<Object, Void, Void> {

    DeleteTask(SearchSQLiteCursorLoader loader) {
      super(loader);
    }

    @Override
    protected Void doInBackground(Object... params) {
      SQLiteOpenHelper helper = (SQLiteOpenHelper) params[0];
      String table = (String) params[1];
      String whereClause = (String) params[2];
      String[] whereArgs = (String[]) params[3];
      helper.getWritableDatabase().delete(table, whereClause, whereArgs);
      return (null);
    }
  }

  private class ExecSQLTask extends ContentChangingTask<Object, Void, Void> {

    ExecSQLTask(SearchSQLiteCursorLoader loader) {
      super(loader);
    }

    @Override
    protected Void doInBackground(Object... params) {
      SQLiteOpenHelper helper = (SQLiteOpenHelper) params[0];
      String sql = (String) params[1];
      Object[] bindArgs = (Object[]) params[2];
      helper.getWritableDatabase().execSQL(sql, bindArgs);
      return (null);
    }
  }

  /**
   * SubThread task that will call to http function getServerAddress to get server
   * address dynamically.
   */
  private void getServerThreadCall() {
    // The address lookup runs on its own thread, so the failing search returns its error without
    // waiting. Only later searches can use a refreshed address.
    Runnable mTask = new Runnable() {
      @Override
      public void run() {
        SharedPreferences m_prefs = getContext().getSharedPreferences("IDrivePrefFile",
            Context.MODE_PRIVATE);
        // Sync lists use their own credential keys, the same ones getSearchResultFromServer reads
        // for sync.
        if (isSyncList) {
          String uname = m_prefs.getString("idrivesync_username", "");
          String pwrd = m_prefs.getString("idrivesync_password", "");
          HttpUtils.getServerAddress(uname, pwrd, con, true);
        } else {
          String uname = m_prefs.getString("username", "");
          String pwrd = m_prefs.getString("password", "");
          HttpUtils.getServerAddress(uname, pwrd, con, false);
        }
      }
    };
    (new Thread(mTask)).start();
  }

  /**
   * Get the search results from server when not available in local sqlist db.
   * 
   * @param myURL String text to search for
   * @return output string SUCCESS or the error message
   * 
   */
  private String getSearchResultFromServer(String myURL) {
    String strTempInfo = null;
    InputStream input = null;
    String ret = "SUCCESS";

    SharedPreferences pref = getContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
    String userName = pref.getString("username", "");
    String pWord = pref.getString("password", "");
    String servURL = null;
    if (isSyncList) {
      servURL = pref.getString("idrive_sync_server_address", "");
      userName = pref.getString("idrivesync_username", "");
      pWord = pref.getString("idrivesync_password", "");
    } else {
      servURL = pref.getString("servername", "");
    }
    String strHttpRequest = "https://" + servURL + "/sc/evs/searchFiles";

    // A null search text throws here, outside the try, so it reaches the caller.
    myURL = myURL.trim();
    try {
      // "0" is the mode argument, which OpenHttpConnectionForSearch does not send.
      input = OpenHttpConnectionForSearch(strHttpRequest, userName, pWord, "0", myURL);

      if (input == null) {
        ret = getContext().getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
        return ret;
      }
      XMLParser xmlParse = new XMLParser(8, getContext().getApplicationContext());

      if (isSyncList)
        xmlParse.parseDocument(input, getContext().getApplicationContext(), null, "search", true);
      else
        xmlParse.parseDocument(input, getContext().getApplicationContext(), null, "search", false);

      String strResponse = xmlParse.getResponse();
      if (strResponse.equals("SUCCESS")) {
        // nothing to set
      } else if (strResponse.equals("ERROR")) {
        strTempInfo = xmlParse.getErrorMessage();
        // This error only starts a background address refresh; the current search still returns
        // the error text.
        if (strTempInfo.indexOf("INVALID SERVER ADDRESS") != -1) {
          getServerThreadCall();
        }
        ret = strTempInfo;
      } else {
        ret = xmlParse.getErrorMessage();
      }

    } catch (ClientProtocolException cpe) {
      ret = getContext().getApplicationContext().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);

    } catch (IOException ioe) {
      String ioError = ioe.getMessage();
      // A refused connection is reported as maintenance; every other I/O failure gets the generic
      // connection message.
      if (String.valueOf(ioError).contains("Connection refused")) {
        ret = "ACCOUNT IS UNDER MAINTENANCE";
      } else {
        ret = getContext().getResources().getString(R.string.server_error_connection_msg);
      }

    } catch (Exception e) {
      // strTempInfo is null unless the server had already returned an error, so this can return
      // null.
      ret = strTempInfo;
      e.getStackTrace();
    } finally {
      // Close failures are ignored, including when no stream was opened.
      try {
        input.close();
      } catch (Exception e2) {
      }

    }
    return ret;
  }

  /**
   * Handles a httpCommmunications with the search service of the IDrive servers
   * .returns input stream generated by the result of operation.
   * 
   * @param strHttpCmd String serverURL of the search service
   * @param strUser String user name.
   * @param strPwd String password of the user.
   * @param strMode String mode, not sent to the server
   * @param strSearchKey String text to search for.
   * @return InputStream of the output from the server
   */
  private InputStream OpenHttpConnectionForSearch(String strHttpCmd, String strUser, String strPwd, String strMode,
      String strSearchKey) throws IOException, ClientProtocolException {
    InputStream xmlResponse = null;
    try {
      // All values are URL-encoded as UTF-8. device_id is added only for dedup servers and never
      // for sync lists. p is always the root, sent as %2F.
      String strParameters = null;

      // dedup servers also need the device id
      if (Utility.isDedubServer(con).equalsIgnoreCase("yes") && !isSyncList)
        strParameters = "uid=" + URLEncoder.encode(strUser, "UTF-8") + "&pwd=" + URLEncoder.encode(strPwd, "UTF-8")
            + "&searchkey=" + URLEncoder.encode(strSearchKey, "UTF-8") + "&device_id="
            + URLEncoder.encode(deviceServerID, "UTF-8") + "&p=" + URLEncoder.encode("/", "UTF-8");
      else
        strParameters = "uid=" + URLEncoder.encode(strUser, "UTF-8") + "&pwd=" + URLEncoder.encode(strPwd, "UTF-8")
            + "&searchkey=" + URLEncoder.encode(strSearchKey, "UTF-8") + "&p="
            + URLEncoder.encode("/", "UTF-8");



      URL connectURL = new URL(strHttpCmd);
      HttpsURLConnection conn = (HttpsURLConnection) connectURL.openConnection();
      try {
        // Replaces the default socket factory. Any certificate setup failure becomes one
        // IOException with a localized message, so callers treat it like a connection error.
        SSLSocketFactory sSLSocketFactory = Utility.getSSLSocketFactory_Certificate(con.getApplicationContext());
        conn.setSSLSocketFactory(sSLSocketFactory);
      } catch (CertificateException e) {
        throw new IOException(con.getApplicationContext().getResources()
            .getString(R.string.client_certificate_exception));
      } catch (NoSuchAlgorithmException e) {
        throw new IOException(con.getApplicationContext().getResources()
            .getString(R.string.client_certificate_exception));
      } catch (KeyStoreException e) {
        throw new IOException(con.getApplicationContext().getResources()
            .getString(R.string.client_certificate_exception));
      } catch (KeyManagementException e) {
        throw new IOException(con.getApplicationContext().getResources()
            .getString(R.string.client_certificate_exception));
      }
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
      // Because gzip is requested, the body is unwrapped below only when the server declares gzip
      // Content-Encoding.
      conn.setRequestProperty("Accept-Encoding", "gzip");
      conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(con) + ")");
      conn.setUseCaches(false);

      conn.setDoInput(true);
      conn.setDoOutput(true);

      // Send the POST data
      DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
      // writeBytes keeps only the low byte of each char. This works because the URL-encoded string
      // is pure ASCII.
      dos.writeBytes(strParameters);
      dos.flush();
      dos.close();

      // Read the response
      xmlResponse = conn.getInputStream();

      String content_encode = conn.getContentEncoding();
      if (content_encode != null && content_encode.equalsIgnoreCase("gzip")) {
        xmlResponse = new GZIPInputStream(xmlResponse);
      }
      return xmlResponse;

    } catch (ClientProtocolException e) {
      throw new ClientProtocolException(e.getMessage());
    } catch (IOException e) {
      // Rethrows with the message only, so callers always get non-null text; a null message
      // becomes the generic connection error.
      String error = e.getMessage();
      if (error != null)
        throw new IOException(error);
      else
        throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
    }
  }

}
