/*
 * Loads shortcut rows from a local SQLite query and, only when that query comes back empty and the
 * device is online, fetches starred entries from the server and then runs the same query again. If
 * the sync setting is on, it also fetches from the sync account. Each fetch reads the server
 * address and credentials from the app's private preferences and looks up the address if it is
 * blank. It then POSTs a form-encoded search to the searchFiles endpoint and passes the response,
 * gzip-decoded when needed, to XMLParser. The main fetch's outcome is kept for getResult, while
 * insert, update, delete and raw SQL writes run on ContentChangingTask subclasses.
 */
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

/**
 * A loader that queries shortcuts from a SQLite database, fetching them from the server when none are stored yet.
 */
public class ShortcutSQLiteCursorLoader extends AbstractCursorLoader {

  /**
   * Helper shared by both queries in buildCursor and by every write task, which receives it as its
   * first parameter.
   */
  SQLiteOpenHelper db = null;

  /**
   * Query text and bind arguments reused unchanged for the first query, the requery after a fetch,
   * and dump output.
   */
  String rawQuery = null;

  String[] args = null;

  String strDrivePath = null;

  String strRestoreStatus = null;

  /**
   * Empty until buildCursor runs, then either "SUCCESS" or a user-facing error message.
   */
  String strResult = "";

  /**
   * Written only when the sync preference is YES; the sync outcome never changes strResult.
   */
  String strSynResult = "";  // Result of sync shortcut

  Context con = null;

  /**
   * Only stores its arguments; no database or network work happens until buildCursor.
   */
  public ShortcutSQLiteCursorLoader(final Context con, final SQLiteOpenHelper db, final String query,
      final String[] args, final String strPath) {

    super(con);
    this.con = con;
    this.db = db;
    this.rawQuery = query;
    this.args = args;
    this.strDrivePath = strPath;

  }

  /**
   * Returns the local query result and goes to the network only when that result is empty. Any
   * exception is printed, and whatever cursor is held at that moment is returned, possibly null.
   */
  @Override
  protected Cursor buildCursor() {

    Cursor contsCur = null;
    try {

      contsCur = db.getReadableDatabase().rawQuery(rawQuery, args);

      // A null cursor also counts as success, so no fetch is tried when the query yields no
      // cursor. For example, three stored rows give "SUCCESS" with no network traffic.
      if (contsCur == null || contsCur.getCount() > 0)

        strResult = "SUCCESS";
      else {

        // When offline, the empty cursor is returned and strResult carries the no-internet
        // message.
        if (Utility.isOnline1(con)) {

          strResult = getShortcuts();

          SharedPreferences settings = con.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
          
          String strSyncEnabled = settings.getString("syncEnabled", "");
          
          // The sync fetch runs only when the stored value equals YES, ignoring case; a missing
          // key reads as an empty string and skips it.
          if (strSyncEnabled.equalsIgnoreCase("YES")) {
            
            strSynResult = getSyncShortcuts();
          }

          // The new cursor is opened before the empty one is closed, so if the requery throws, the
          // returned reference is still an open cursor.
          Cursor firstCur = contsCur;
          contsCur = db.getReadableDatabase().rawQuery(rawQuery, args);
          firstCur.close();

        } else {

          strResult = Utility.getNoInternetErrorMessage(con);
        }
      }

    } catch (Exception e) {

      e.printStackTrace();

    }
    return contsCur;
  }

  /**
   * This loader works through SQLiteOpenHelper rather than FileInfoDB, so there is no FileInfoDB
   * to return.
   */
  @Override
  protected FileInfoDB getDb() {

    return null;
  }

  /**
   * Appends the query and its arguments after the base loader's dump output, each line starting
   * with the given prefix.
   */
  @Override
  public void dump(final String prefix, final FileDescriptor fd, final PrintWriter writer, final String[] args) {

    super.dump(prefix, fd, writer, args);
    writer.print(prefix);
    writer.print("rawQuery=");
    writer.println(rawQuery);
    writer.print(prefix);
    writer.print("args=");
    writer.println(Arrays.toString(this.args));

  }

  /**
   * Only meaningful after buildCursor has run; until then it returns an empty string.
   */
  public String getResult() {

    return strResult;
  }

  /**
   * Queues the insert and returns at once, so no row id or failure reaches the caller.
   */
  public void insert(final String table, final String nullColHack, final ContentValues values) {

    new InsertTask(this).execute(db, table, nullColHack, values);
  }

  public void update(final String table, final ContentValues values, final String whereClause, final String[] whereArgs) {

    new UpdateTask(this).execute(db, table, values, whereClause, whereArgs);
  }

  public void delete(final String table, final String whereClause, final String[] whereArgs) {

    new DeleteTask(this).execute(db, table, whereClause, whereArgs);
  }

  public void execSQL(final String sql, final Object[] args) {

    new ExecSQLTask(this).execute(db, sql, args);
  }

  /**
   * Parameter order must match insert(): helper, table, null-column hack, values. Any other order
   * fails with a ClassCastException on the background thread.
   */
  private class InsertTask extends ContentChangingTask<Object, Void, Void> {

    InsertTask(final ShortcutSQLiteCursorLoader loader) {

      super(loader);
    }

    @Override
    protected Void doInBackground(final Object... params) {

      SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
      String table = (String) params[1];
      String nullColHack = (String) params[2];
      ContentValues values = (ContentValues) params[3];
      db.getWritableDatabase().insert(table, nullColHack, values);
      return null;
    }
  }

  /**
   * Expects helper, table, values, where clause and where arguments, in the order update() passes
   * them.
   */
  private class UpdateTask extends ContentChangingTask<Object, Void, Void> {

    UpdateTask(final ShortcutSQLiteCursorLoader loader) {

      super(loader);
    }

    @Override
    protected Void doInBackground(final Object... params) {

      SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
      String table = (String) params[1];
      ContentValues values = (ContentValues) params[2];
      String whereClause = (String) params[3];
      String[] whereArgs = (String[]) params[4];
      db.getWritableDatabase().update(table, values, whereClause, whereArgs);
      return null;
    }
  }

  /**
   * Expects helper, table, where clause and where arguments, in the order delete() passes them.
   */
  private class DeleteTask extends ContentChangingTask<Object, Void, Void> {

    DeleteTask(final ShortcutSQLiteCursorLoader loader) {

      super(loader);
    }

    @Override
    protected Void doInBackground(final Object... params) {

      SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
      String table = (String) params[1];
      String whereClause = (String) params[2];
      String[] whereArgs = (String[]) params[3];
      db.getWritableDatabase().delete(table, whereClause, whereArgs);
      return null;
    }
  }

  /**
   * Expects helper, SQL text and bind arguments, in the order execSQL() passes them.
   */
  private class ExecSQLTask extends ContentChangingTask<Object, Void, Void> {

    ExecSQLTask(final ShortcutSQLiteCursorLoader loader) {

      super(loader);
    }

    @Override
    protected Void doInBackground(final Object... params) {

      SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
      String sql = (String) params[1];
      Object[] bindArgs = (Object[]) params[2];
      db.getWritableDatabase().execSQL(sql, bindArgs);
      return null;
    }
  }

  /**
   * Get the short cuts from the server
   * 
   * @return "SUCCESS" or an error message
   * 
   */
  private String getShortcuts() {

    // Starts at SUCCESS, and each failing step overwrites it; the later steps run only while it
    // still reads SUCCESS.
    String strResult = "SUCCESS";

    SharedPreferences settings = getContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
    InputStream stream = null;
    String serverAddr = settings.getString("servername", "");
    String userName = settings.getString("username", "");
    String pWord = settings.getString("password", "");
    String pvtKey = settings.getString("encpassword", "");
    // The stored key is decrypted only when it is non-empty; otherwise an empty string is sent as
    // pvtkey.
    if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {

      pvtKey = Utility.getDecryptedPvtKey(getContext().getApplicationContext(), pvtKey);
    }
    if (serverAddr.equalsIgnoreCase("")) {

      // On SUCCESS the address is re-read from the same preference key, with the blank value as
      // default. Any other result is replaced by the generic no-response message.
      strResult = HttpUtils.getServerAddress(userName, pWord, con, false);
      if (strResult.equalsIgnoreCase("SUCCESS")) {

        strResult = "SUCCESS";
        serverAddr = settings.getString("servername", serverAddr);
      } else {

        strResult = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
      }
    }

    if (strResult.equalsIgnoreCase("SUCCESS")) {
      String url = "https://" + serverAddr + "/sc/evs/searchFiles";

      try {

        stream = OpenHttpConnectionForShortCut(url, userName, pWord, pvtKey);
        if (stream == null) {

          strResult = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
        } else {

          XMLParser parser = new XMLParser(8, getContext().getApplicationContext());
          parser.parseDocument(stream, getContext().getApplicationContext(), null, "fav", false);
          String response = parser.getResponse();
          // SUCCESS leaves the result alone, ERROR takes the parser's error message, and any other
          // response becomes the result word for word.
          if (!response.equalsIgnoreCase("SUCCESS")) {

            if (response.equalsIgnoreCase("ERROR")) {

              strResult = parser.getErrorMessage();

              // Starts a background lookup of the address with the main credentials; this call
              // still returns the error text.
              if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {

                getServerThreadCall(false);
              }
            } else {

              strResult = response;
            }
          }
        }
      } catch (IOException ie) {

        // String.valueOf turns a null message into "null", so the contains check cannot throw. A
        // message such as "Connection refused" maps to the maintenance text, and anything else
        // maps to the connection-error string.
        String message = ie.getMessage();

        if (String.valueOf(message).contains("Connection refused")) {

          strResult = "ACCOUNT IS UNDER MAINTENANCE";
        } else {

          strResult = con.getResources().getString(R.string.server_error_connection_msg);
        }

      } catch (Exception e) {

        // Any non-IO failure, including a parser exception, is reported as a lack of connectivity.
        strResult = Utility.getNoInternetErrorMessage(con);

      } finally {

        try {

          stream.close();

        } catch (Exception io) {

          // Failures while closing are only printed and never change the returned result.
          io.printStackTrace();
        }

      }
    }

    return strResult;
  }

  /**
   * Fetches the server address again on a background thread.
   * 
   * @param isSync whether to use the sync account credentials
   */

  private void getServerThreadCall(boolean isSync) {

    // Copied into a final local so the anonymous Runnable can read it.
    final boolean sync = isSync;
    // Runs the lookup on a new thread that nobody waits on, and the lookup's return value is
    // discarded.
    Runnable r = new Runnable() {

      @Override
      public void run() {

        String userName = "";
        String pWord = "";

        SharedPreferences settings = getContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);

        // Chooses the sync-account or main-account credential keys according to the flag.
        if (sync) {

          userName = settings.getString("idrivesync_username", "");
          pWord = settings.getString("idrivesync_password", "");
        } else {

          userName = settings.getString("username", "");
          pWord = settings.getString("password", "");
        }
        HttpUtils.getServerAddress(userName, pWord, con, sync);
      }
    };
    Thread thread = new Thread(r);
    thread.start();

  }

  /**
   * Get sync shortcuts
   * 
   * @return "SUCCESS" or an error message
   * 
   */
  private String getSyncShortcuts() {

    // Follows getShortcuts but uses the sync address and credentials, while still reading the
    // shared encpassword key. It returns early when the address lookup fails, and it passes
    // "idrivesyncthumb" to the parser.
    String strResult = "SUCCESS";

    SharedPreferences settings = getContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
    InputStream stream = null;
    String serverAddr = settings.getString("idrive_sync_server_address", "");
    String userName = settings.getString("idrivesync_username", "");
    String pWord = settings.getString("idrivesync_password", "");
    String pvtKey = settings.getString("encpassword", "");
    if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {

      pvtKey = Utility.getDecryptedPvtKey(getContext().getApplicationContext(), pvtKey);
    }
    if (serverAddr.equalsIgnoreCase("")) {

      if (HttpUtils.getServerAddress(userName, pWord, con, true).equalsIgnoreCase("SUCCESS")) {

        serverAddr = settings.getString("idrive_sync_server_address", serverAddr);
      } else {

        // Returns without attempting any request when the sync address cannot be resolved.
        return con.getResources().getString(R.string.ERROR_NO_RESPONSE);
      }
    }

    String url = "https://" + serverAddr + "/sc/evs/searchFiles";
    try {
      stream = OpenHttpConnectionForShortCut(url, userName, pWord, pvtKey);
      if (stream != null) {

        XMLParser parser = new XMLParser(8, getContext().getApplicationContext());
        parser.parseDocument(stream, getContext().getApplicationContext(), null, "fav", "idrivesyncthumb");
        String response = parser.getResponse();
        if (!response.equalsIgnoreCase("SUCCESS")) {

          if (response.equalsIgnoreCase("ERROR")) {

            // Unlike the main fetch, both error branches take the parser's error message rather
            // than the raw response.
            strResult = parser.getErrorMessage();
            if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {

              getServerThreadCall(true);
            }
          } else {

            strResult = parser.getErrorMessage();
          }
        }
      } else {

        strResult = con.getResources().getString(R.string.ERROR_NO_RESPONSE);
      }
    } catch (IOException ie) {

      // IOExceptions map to the no-internet message here, and all other exceptions map to
      // ERROR_EXCEPTION.
      strResult = Utility.getNoInternetErrorMessage(con);

    } catch (Exception e) {

      strResult = con.getResources().getString(R.string.ERROR_EXCEPTION);

    } finally {

      // Close failures are ignored without logging.
      try {
        stream.close();
      } catch (Exception io) {

      }
    }
    return strResult;
  }

  /**
   * Returns the response body, wrapped in a GZIPInputStream when the server says gzip; the caller
   * must close it. Every IOException leaves here with either its original message or the generic
   * connection message.
   */
  private InputStream OpenHttpConnectionForShortCut(String url, String userName, String password, String pvtKey)
      throws IOException {

    InputStream in = null;

    try {

      // Each value is URL-encoded as UTF-8, so for example p becomes %2F. The search always asks
      // for every starred item under the root path.
      String urlParameters = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8")
          + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8") + "&searchkey=" + URLEncoder.encode("*", "UTF-8") + "&star="
          + URLEncoder.encode("yes", "UTF-8") + "&p=" + URLEncoder.encode("/", "UTF-8");

      URL url_aa = new URL(url);

      // The cast holds because both callers always build https URLs.
      HttpsURLConnection urlConnection = (HttpsURLConnection) url_aa.openConnection();
      try {

        // The four certificate-setup exceptions are converted to IOException with the
        // client-certificate message, and callers handle that like any other IO failure.
        urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(con.getApplicationContext()));
      } catch (KeyManagementException e) {

        throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
      } catch (CertificateException e) {

        throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
      } catch (NoSuchAlgorithmException e) {

        throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
      } catch (KeyStoreException e) {

        throw new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
      }

      // A POST with no caching that both writes a body and reads a response, so setDoOutput must
      // precede getOutputStream.
      urlConnection.setRequestMethod("POST");
      urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
      urlConnection.setRequestProperty("Accept-Encoding", "gzip");
      urlConnection.setRequestProperty("User-Agent",
          "IDriveOnline-Android(" + Utility.getVersionName(con) + ")");
      urlConnection.setUseCaches(false);
      urlConnection.setDoInput(true);
      urlConnection.setDoOutput(true);

      // Send request
      DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
      // writeBytes keeps only the low byte of each char, which works here because the URL-encoded
      // body holds only ASCII characters.
      wr.writeBytes(urlParameters);
      wr.flush();
      wr.close();
      in = urlConnection.getInputStream();

      // Gzip is requested, but the stream is wrapped only when the response header confirms it.
      String contentEncoding = urlConnection.getContentEncoding();

      if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {

        in = new GZIPInputStream(in);
      }

    } catch (IOException e) {

      // The exception is rethrown as a plain IOException, so callers see only its message; a null
      // message is replaced by the connection-error text.
      String message = e.getMessage();
      if (message != null) {

        throw new IOException(message);
      } else {

        throw new IOException(con.getResources().getString(R.string.server_error_connection_msg));
      }

    }

    return in;

  }

}
