/*
 * Loads search results from a local SQLite query. When that query comes back empty, it first calls
 * a remote search endpoint and then runs the same query a second time. queryCursor runs on the
 * loader's background thread and calls requestSearchStatus. requestSearchStatus reads the server
 * and credentials from shared preferences, sends the form POST through postSearchRequest, and
 * hands the possibly gzip-decoded stream to ResponseParser. The resulting message is stored in
 * status and read through getSearchStatus. An error naming an invalid server address starts a
 * separate thread that fetches the server address again.
 */
package app.cursor;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

import org.apache.http.client.ClientProtocolException;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.HttpUtils;
import app.util.ResponseParser;

public class SearchSQLiteCursorLoader extends BaseCursorLoader {

	String sql;
	String[] selectionArgs;
	SQLiteOpenHelper dbHelper;
	/**
	 * Chooses which preference keys supply the server and credentials. It also decides whether
	 * device_id can be sent.
	 */
	boolean syncMode;
	/**
	 * "SUCCESS" when local rows exist; otherwise whatever requestSearchStatus returned, which may
	 * be an error text or null.
	 */
	String status = "";
	String errorMessage = null;
	String searchKey;
	String username;
	String deviceId;
	Context context;

	public SearchSQLiteCursorLoader(Context context, SQLiteOpenHelper helper, String sql, String[] selectionArgs, String searchKey, boolean syncMode, String username, String deviceId) {
		super(context);

		this.dbHelper = helper;
		this.sql = sql;
		this.selectionArgs = selectionArgs;
		this.searchKey = searchKey;
		this.context = context;
		this.syncMode = syncMode;
		this.username = username;
		this.deviceId = deviceId;
	}

	private InputStream postSearchRequest(String scriptUrl, String username, String password, String offset, String searchKey) throws IOException {
		StringBuilder urlParameters;

		// device_id is added only when the dedup setting equals "yes" in any case and sync mode is
		// off. For example, dedup "YES" with syncMode false sends uid, pwd, searchkey, device_id
		// and p; sync mode sends the same fields without device_id.
		if (AppUtils.getDedupSetting(context).equalsIgnoreCase("yes")  && !syncMode) {
			urlParameters = new StringBuilder();
			urlParameters.append("uid=").append(URLEncoder.encode(username, "UTF-8"));
			urlParameters.append("&pwd=").append(URLEncoder.encode(password, "UTF-8"));
			urlParameters.append("&searchkey=").append(URLEncoder.encode(searchKey, "UTF-8"));
			urlParameters.append("&device_id=").append(URLEncoder.encode(deviceId, "UTF-8"));
			urlParameters.append("&p=").append(URLEncoder.encode("/", "UTF-8"));
		} else {
			urlParameters = new StringBuilder();
			urlParameters.append("uid=").append(URLEncoder.encode(username, "UTF-8"));
			urlParameters.append("&pwd=").append(URLEncoder.encode(password, "UTF-8"));
			urlParameters.append("&searchkey=").append(URLEncoder.encode(searchKey, "UTF-8"));
			urlParameters.append("&p=").append(URLEncoder.encode("/", "UTF-8"));
		}

		String request = urlParameters.toString();

		try {
			URL url = new URL(scriptUrl);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				// Every failure to build the socket factory becomes an IOException with the same
				// localized message. The outer catch rethrows it unchanged, and
				// requestSearchStatus then treats it as a connection error.
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// Because gzip is requested, the response encoding header is checked after the
			// request. The stream is wrapped only when the server actually compressed the body.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("User-Agent", "CloudVault" + "-Android("+ AppUtils.getVersionName(context) +")");

			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			//Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char. This is enough here because URL
			// encoding leaves the body as plain ASCII.
			wr.writeBytes(request);
			wr.flush();
			wr.close();

			// HttpURLConnection reports a non-success HTTP status here as an IOException, so no
			// response stream is returned for it.
			InputStream is = conn.getInputStream();

			String contentEncoding = conn.getContentEncoding();
			if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

			// The caller owns this stream and closes it in its finally block.
			return is;
		} catch (ClientProtocolException e) {
			// ClientProtocolException is itself an IOException, so it must be caught first to keep
			// its own type instead of being rewritten below.
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// A null exception message is replaced with the localized connection-error text, so
			// callers always get some message.
			String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}
	}

	/**
	 * Returns "SUCCESS", the server's error description, a localized error string, a maintenance
	 * text, or null if an unexpected exception occurs.
	 */
	private String requestSearchStatus(String searchKey) {
		String message = "SUCCESS";

		String password = "";
		String username = "";
		String servername = "";

		SharedPreferences prefs = AppPrefs.getSharedPrefs();
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		// Sync mode reads its own server, username and password keys; otherwise the general
		// credentials are paired with "servername". Missing keys become empty strings.
		if(syncMode) {
			servername = prefs.getString("idrive_sync_server_address", "");
			username = prefs.getString("idrivesync_username", "");
			password = prefs.getString("idrivesync_password", "");
		} else {
			servername = prefs.getString("servername", "");
		}

		AppLogger.appendLog(context, "Search API called SearchSQLiteCursorLoader");

		String searchUrl = "https://" + servername + "/sc/evs/searchFiles";
		InputStream is = null;
		// Only the text sent to the server is trimmed; the local SQL still uses its own selection
		// arguments.
		searchKey = searchKey.trim();

		try {
			is = postSearchRequest(searchUrl, username, password, "0", searchKey);

			if (is == null) {
				message = getContext().getApplicationContext().getResources().getString(R.string.ERROR_NO_RESPONSE);
			} else {
				// Results response is present in response stream
				ResponseParser responseParser = new ResponseParser(8, getContext().getApplicationContext());

				// The last argument passes sync mode to the parser.
				if(syncMode) {
					responseParser.parseSearchResponse(is, getContext().getApplicationContext(), null, "search", true);
				} else {
					responseParser.parseSearchResponse(is, getContext().getApplicationContext(), null, "search", false);
				}
				// "SUCCESS" passes through as is. "ERROR" and any other value are replaced by the
				// parser's error description.
				message = responseParser.getMessage();
				if (message.equals("SUCCESS")) {
					AppLogger.appendLog(getContext().getApplicationContext(), "SearchSQLiteCursorLoader -> getSearchResultFromServer() Success response  :: " + message);
					// A failure while reporting keeps the result message
					try {
						if(AppUtils.isNetworkConnected(getContext().getApplicationContext())) {
							AppUtils.reportApiResult(getContext().getApplicationContext(), searchUrl, "Success", "false");
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				} else if (message.equals("ERROR")) {
					message = responseParser.getErrorDesc();

					// A failure while reporting keeps the error message
					try {
						if(AppUtils.isNetworkConnected(getContext().getApplicationContext())) {
							AppUtils.reportApiResult(getContext().getApplicationContext(), searchUrl, "Error : "+message, "true");
						}

						AppLogger.appendLog(getContext().getApplicationContext(), "SearchSQLiteCursorLoader -> getSearchResultFromServer() Error response  :: " + message);
						// The address refresh runs in the background. This call still returns the
						// error, and the search is not repeated here.
						if(message.contains("INVALID SERVER ADDRESS")) {
							retryServerAddress();
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				} else {
					message = responseParser.getErrorDesc();
				}
			}
		} catch (ClientProtocolException e) {
			message = getContext().getApplicationContext().getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
		} catch (IOException e) {
			String msg = e.getMessage();
			// String.valueOf turns a null message into "null", so the substring check cannot
			// throw.
			if (String.valueOf(msg).contains("Connection refused")) {
				message = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				message = getContext().getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			// Any other exception leaves the status null.
			message = null;
			e.getStackTrace();
		} finally {
			// Runs on every path, so the response stream is closed even after an exception; errors
			// while closing are ignored.
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
			}
		}

		return message;
	}
	/**
	 * Starts a new thread so the loader thread does not wait for the lookup. Credentials are read
	 * from preferences when the thread runs, and the result is not awaited.
	 */
	private void retryServerAddress() {
		new Thread(new Runnable() {
			@Override
			public void run(){
				String username = "";
				String password = "";
				Context context = null;
				boolean newSync = false;

				SharedPreferences prefs = AppPrefs.getSharedPrefs();

				// Sync mode uses the sync credentials and passes true as the last argument;
				// otherwise it uses the general credentials and false.
				if(syncMode) {
					username = prefs.getString("idrivesync_username", "");
					password = prefs.getString("idrivesync_password", "");
					context = SearchSQLiteCursorLoader.this.context;
					newSync = true;
				} else {
					username = prefs.getString("username", "");
					password = prefs.getString("password", "");
					context = SearchSQLiteCursorLoader.this.context;
				}

				// Fetch the server address again
				HttpUtils.getServerAddress2(username, password, context, newSync);
			}
		}).start();
	}

	@Override
	protected Cursor queryCursor() {
		Cursor cursor;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		cursor = db.rawQuery(sql, selectionArgs);

		// When local rows exist, no network call is made. An empty cursor is closed, the server is
		// asked, and the query runs again; e.g. 0 rows → request → second query, whose cursor is
		// returned even if still empty.
		if (cursor == null || cursor.getCount() > 0) {
			status = "SUCCESS";
		} else {
			cursor.close();
			status = requestSearchStatus(searchKey);
			// status is not recomputed from this second cursor, so it keeps the server's message.
			cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
		}

		return cursor;
	}

	/**
	 * Meaningful only after a load has finished; before that it is "".
	 */
	public String getSearchStatus() {
		return status;
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(prefix, fd, writer, args);

		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(sql);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(selectionArgs));
	}
}
