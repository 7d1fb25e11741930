/*
 * Lists the audio files of one album from the device's media store and lets the user choose which
 * of them are queued in the upload table. When the music permission is granted, onStart runs
 * GetMd5TreeTask in the background. The task syncs server checksum data for the album folder,
 * either into md5Map or into local md5 rows, and then reads the already queued paths into
 * existingPaths. Its onPostExecute restarts the loader, whose rows are filtered in onLoadFinished
 * and swapped into SelectiveBackupAdapter with those paths preselected. Back, home and the upload
 * button all call uploadSelected, which deletes deselected queued rows, inserts new ones on a
 * worker thread, and then finishes.
 */
package com.dordero.android.idriveonline.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordero.android.idriveonline.FileDialogFragment;
import com.dordero.android.idriveonline.IDriveActivity;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;

import app.adapters.SelectiveBackupAdapter;
import app.upload2.BucketDedupCreator;
import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.StringListStore;

import permission.PermissionChecker;
import permission2.PermissionType;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class MusicFilesListingActivity extends IDriveActivity implements View.OnClickListener,
													SelectiveBackupAdapter.SelectionListener, LoaderManager.LoaderCallbacks<Cursor>
{
	private RecyclerView						recyclerView;
	private  TextView titleView;
	private SelectiveBackupAdapter adapter;
	private String								drivePath,bucketName;
	/**
	 * Prefix for log lines, used only in the device-ID retry path of browseServerFolder.
	 */
	private String 								logTag = "::::::::::::::: MusicFilesListingActivity :::::::::::::::";
	private CursorLoader cursorLoader = null;
	private Button uploadButton = null, selectAllButton = null;
	private TextView totalCountView, emptyView = null;
	/**
	 * Upload-table paths read with the arguments "3" and "6", the same status and mime values that
	 * uploadSelected deletes and writes. It stays null until GetMd5TreeTask has run.
	 */
	private ArrayList<String> existingPaths = null;
	private GetMd5TreeTask md5TreeTask;
	/**
	 * albumName is shown as the title, used in the server folder path, and appended to drivePath
	 * as the upload destination.
	 */
	private String albumName = "", bucketPath = "";
    /**
     * Package-visible store. browseServerFolder replaces it on a SUCCESS reply, and startLoader
     * then hands it to the adapter with setStore.
     */
    StringListStore md5Map = new StringListStore();
    private  Button permissionButton = null;
    private ProgressBar progressBar = null;
    private LinearLayout headerLayout = null;
    private Toolbar toolbar = null;
    private androidx.appcompat.app.ActionBar actionBar = null;
    /**
     * Set once the media query returns rows. onStart checks it to avoid fetching and loading again
     * when the activity comes back to the foreground.
     */
    private boolean hasFiles = false;
    /**
     * Shared preferences instance. GetMd5TreeTask reads the "dedup" flag from it while building
     * the server folder path.
     */
    SharedPreferences preferences = null;
	@Override
    public void onCreate(Bundle state)
	{
		super.onCreate(state,getClass().getName());
    	setContentView(R.layout.music_selective_backupall);
		AppUtils.setStatusBarColor(getWindow(), androidx.core.content.ContextCompat.getColor(this,R.color.statusbar_color));
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setPadding(0,0,0,0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		titleView = (TextView)findViewById(R.id.id_title);		
		uploadButton = (Button) findViewById(R.id.id_upload);
		selectAllButton = (Button) findViewById(R.id.id_select_all);
		selectAllButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.title_progress_bar);
		progressBar.setVisibility(View.GONE);
		totalCountView = (TextView) findViewById(R.id.total_count);
		emptyView = (TextView) findViewById(R.id.empty);
		headerLayout = (LinearLayout) findViewById(R.id.id_backup_header);
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			drivePath = extras.getString("drivepath");
			bucketPath = extras.getString("bucketpath");
			bucketName = extras.getString("bucket_name");
			// albumName is taken from bucket_name only when bucketpath was passed. Otherwise
			// bucketPath becomes "" so that onCreateLoader can call lastIndexOf on a non-null
			// string.
			if(bucketPath != null)
			{
				albumName = bucketName;
		
			 }
			else
			{
				bucketPath = "";			
			}			

		}
		// An empty or missing drivepath falls back to "/", which uploadSelected later uses as the
		// root of uploaddestpath.
		if(drivePath == null || "".equals(drivePath))
			drivePath = "/";
		if(albumName != null && !albumName.isEmpty()) {
             titleView.setText(albumName);
        }
		preferences = AppPrefs.getInstance();
		permissionButton = (Button) findViewById(R.id.permission_turn_on);
		permissionButton.setVisibility(View.GONE);
		permissionButton.setOnClickListener(this);
		// The adapter starts with no cursor. Rows only appear after onLoadFinished swaps in the
		// filtered copy.
		adapter = new SelectiveBackupAdapter(MusicFilesListingActivity.this, null, drivePath, albumName);
		recyclerView.setAdapter(adapter);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
   }
	
	/**
	 * Does the network and database work off the UI thread. onPostExecute then runs on the UI
	 * thread, so startLoader sees existingPaths and md5Map only after both have been set here.
	 */
	private class GetMd5TreeTask extends BackgroundTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			AppLogger.appendLog(getApplicationContext(),"Inside MusicFilesListingActivity -> GetMd5TreeTask -> doInBackground()");		
				
			String dedup = "";
			dedup = preferences.getString("dedup", "no");
			String 		folderPath = ""; 
			// Builds the server folder for the album. With dedup "yes" and album "Rock" the path
			// is "/Music/Rock"; otherwise it is "/" plus the device identifier, then
			// "/Music/Rock".
			if(dedup.equalsIgnoreCase("yes"))
			{	
				folderPath = "/";
			}
			else
			{
				String devid = "/"+AppUtils.getDeviceIdentifier(getApplicationContext());
				folderPath = devid+"/";
			}		
			
			folderPath = folderPath+ "Music"+"/"+albumName;
			// The new backup approach browses the server folder, otherwise the md5 tree is fetched
			if(AppUtils.isNewBackupApproach(getApplicationContext())) {
               browseServerFolder(getApplicationContext(), folderPath);
			}
			else {
               // Local md5 rows for this folder. Their count is sent to the server as cnt, and "0"
               // is sent when the cursor is null or empty.
               Cursor md5Cursor = AppUtils.queryCursor(getApplicationContext(), folderPath);
               try {
                   int lastIndex = 0;
                   if (md5Cursor != null) {
                       lastIndex = md5Cursor.getCount();
                   }
                   if (lastIndex > 0)
                       fetchMd5Tree(folderPath, getApplicationContext(), (lastIndex + ""), md5Cursor);
                   else // no entry in db
                       fetchMd5Tree(folderPath, getApplicationContext(), "0", md5Cursor);
               } catch (Exception ex) {
                   ex.printStackTrace();
               } finally {
                   if (md5Cursor != null) {
                       md5Cursor.close();
                   }
               }
           }
			// Runs after either sync path, even when that path returned early or threw inside its
			// own catch.
			existingPaths=BackupUtility.queryUploadPaths(
                    getApplicationContext(),
                    "3",
					String.valueOf(6));
		return null;		
		}

		@Override
		protected void onPostExecute(Void result) {
			// Starts the media query only after the sync above, so the adapter receives the
			// preselected paths and the checksum store before any rows arrive.
			startLoader();
            super.onPostExecute(result);
        }
	}

	/**
	 * Loads the md5 tree of the given drive path from the server and stores new entries locally.
	 * @param drivePath Drive path to fetch md5
	 */
	public void fetchMd5Tree(String drivePath, Context context, String cnt, Cursor md5Cursor) {
			InputStream in = null;
			ResponseParser parser = null;
			String 	message = null,
					responseString = null;
			SharedPreferences preferences = null;
			ByteArrayOutputStream baos = null;
			try {
				String serverAddress = null;
				String personalkey = null;
				String encpassword = null;
				String username = null;
				String pwd = null;
				ArrayList<Hashtable<String, String>> parsedResults = null;
				Hashtable<String, String> entry;
				preferences = AppPrefs.getInstance();
				// A non-empty encpassword is encrypted into the personal key. An empty one is
				// passed through as "", and postForStream then leaves pvtkey out of the request.
				encpassword = preferences.getString("encpassword", "");
				if (encpassword != null && !encpassword.equalsIgnoreCase(""))
				{
					personalkey = AppUtils.encryptPassword(context, encpassword);
				}
				else
				{
					personalkey = encpassword;
				}
				username = preferences.getString("username", "");
				pwd = preferences.getString("password", "");
				serverAddress = "https://" + preferences.getString("servername", "") + "/sc/evs/getMD5Tree";
				// The server path gets a trailing slash, so "/Music/Rock" is sent as
				// "/Music/Rock/". The no-records branch strips that slash again before clearing.
				if (!drivePath.endsWith("/"))
					drivePath = drivePath + "/";
				in = postForStream(serverAddress, username, pwd, drivePath, personalkey, cnt, context);
				baos = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int len = -1;
				// Reads the whole reply into memory in 8 KB chunks until read returns -1, then
				// decodes it as UTF-8.
				while ((len = in.read(buf)) >= 0) {
					baos.write(buf, 0, len);
				}
				buf = baos.toByteArray();
				responseString = new String(buf, "UTF-8");
				// A blank body ends the method before any local md5 row is touched.
				if ((responseString == null) || responseString.trim().equals("")) {
					message = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
					return;
				}
				parser = new ResponseParser(8, context);
				parser.parseXmlString(responseString);
				message = parser.getMessage();
				
				if (message.equalsIgnoreCase("SUCCESS")) {
					parsedResults = parser.getResults();
					AppLogger.appendLog(MusicFilesListingActivity.this,"MusicFilesListingActivity -> getMd5tree1() server files count :: " + parsedResults.size());
					Boolean md5 = parser.getMd5Flag();
					// This local store is separate from the md5Map field, so nothing built here
					// reaches the adapter through startLoader.
					StringListStore md5Map = new StringListStore();
					// With no server records, the path without its trailing slash ("/Music/Rock")
					// is passed to AppUtils.clearEntry, and the method returns before any insert.
					if(parser.isNoRecords()) {
						String localDrivePath = drivePath.substring(0, drivePath.lastIndexOf("/"));
						AppUtils.clearEntry(context, localDrivePath);
						if(md5Cursor != null)
							md5Cursor.close();
						return;
					}
					// Indexes the local rows in two ways: addMapping(checksum, lower-cased file
					// path), and a checksum list per lower-cased folder path. For example, two
					// rows in "/music/rock" with sums A and B give the list [A, B] under
					// "/music/rock". Lower-casing makes the later comparison with server paths
					// case-insensitive.
					if (md5Cursor != null) {
						if (md5Cursor != null && (md5Cursor.getCount() > 0)) {
							md5Cursor.moveToFirst();
							do {
								String md5filepath = md5Cursor.getString(md5Cursor.getColumnIndex("md5filepath")).toLowerCase();
								String md5FileCommonPath = md5Cursor.getString(md5Cursor.getColumnIndex("md5filecommonpath")).toLowerCase();
								String checksum = md5Cursor.getString(md5Cursor.getColumnIndex("md5filechecksum"));
								md5Map.addMapping(checksum, md5filepath);
								ArrayList<String> sums = null;
								if (md5Map.hasList(md5FileCommonPath)) {
									sums = md5Map.findList(md5FileCommonPath);
									sums.add(checksum);
								} else {
									sums = new ArrayList<String>();
									sums.add(checksum);
								}
								md5Map.replaceList(md5FileCommonPath, sums);
							}
							while (md5Cursor.moveToNext());
						}
					}
					// When the server's md5 flag is false, each local checksum is passed to
					// updateEntry together with its folder key. The result loop below then breaks
					// at its first entry, so nothing is inserted in that case.
					if (!md5) {
						
						if(md5Map.listCount()>0)
						{
							Set<String> keySet = md5Map.listKeys();
							Iterator<String> iMap = keySet.iterator();
							while(iMap.hasNext())
							{
								String mapSignature = iMap.next();
								ArrayList<String> listSignature = md5Map.findList(mapSignature);
								for(String listItem : listSignature)
								{
									AppUtils.updateEntry(context,listItem,mapSignature);
								}
			 					
							}					
						}			
					}
					// The cursor is closed here, and the finally block in doInBackground closes it
					// again.
					if (md5Cursor != null)
						md5Cursor.close();
					// Entries are read from index 1 on; the first parsed result is skipped by
					// position.
					for (int i = 0; i < parsedResults.size(); ++i) {
						if (i == 0)
							continue;
						entry = parsedResults.get(i);
						if (md5) {
							String md5Checksum = (String) entry.get("md5");
							String md5Path = (String) entry.get("file_path");
							// For "/Music/Rock/a.mp3" the folder is "/Music/Rock". A path without
							// "/" makes substring(0, -1) throw, which ends the loop through the
							// generic catch.
							String md5CommonPath = md5Path.substring(0, md5Path.lastIndexOf("/"));
							String md5FileCommonPathLower = md5CommonPath.toLowerCase();
							// A server entry whose checksum is already listed locally under the
							// same folder uses up one matching local checksum and is not inserted.
							// For example, local [A, B] with server entries A and C removes A,
							// leaving [B], and inserts C. Because remove(pos) drops only one
							// occurrence, two identical local files match two server entries.
							if (md5Map.hasList(md5FileCommonPathLower)) {
								ArrayList<String> list = md5Map.findList(md5FileCommonPathLower);
								int pos = list.indexOf(md5Checksum);
								if (pos != -1) {
									list.remove(pos);
									md5Map.replaceList(md5FileCommonPathLower, list);
									int count = md5Map.findList(md5FileCommonPathLower).size();
									if (count == 0) {
										md5Map.removeList(md5FileCommonPathLower);
									}
									continue;
								}
							}
							AppUtils.insertMd5Record(md5Path, md5Checksum, md5CommonPath, context);
						} else {
							break;
						}
					}
				} else {
					// The error checks mix exact, case-insensitive and substring matches, so a
					// reply must match the exact form tested in its branch.
					if (message.equalsIgnoreCase("ERROR")) {
						String errorMsg = parser.getErrorDesc();
						AppLogger.appendLog(MusicFilesListingActivity.this,"MusicFilesListingActivity -> getMd5tree1() Error Response :: " + errorMsg);
						Toast toast = null;
						// Credential and account errors wipe local data through deleteAllData and
						// then show a message.
						if (errorMsg.toLowerCase().contains("invalid username or password") || errorMsg.equalsIgnoreCase("INVALID PASSWORD") || errorMsg.equalsIgnoreCase("INVALID USER")) {
							AppLogger.appendLog(getApplicationContext(),"Utility.deleteAlldata() called from MusicFilesListingActivity - > getMd5tree1() :: " + errorMsg);
							AppUtils.deleteAllData(context);
							AppUtils.showMessage(context, context.getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
						} else if (errorMsg.equalsIgnoreCase("you are trying to access a canceled account.")) {
							AppLogger.appendLog(getApplicationContext(),"Utility.deleteAlldata() called from MusicFilesListingActivity - > getMd5tree1() 1:: " + errorMsg);
							AppUtils.deleteAllData(context);
							AppUtils.showMessage(context, context.getResources().getString(R.string.try_to_access_cancelled_account));
						} else if (errorMsg.contains("ACCOUNT IS BLOCKED")) {
							AppLogger.appendLog(getApplicationContext(),"Utility.deleteAlldata() called from MusicFilesListingActivity - > getMd5tree1() 2:: " + errorMsg);
							AppUtils.deleteAllData(context);
							AppUtils.showMessage(context, context.getResources().getString(R.string.account_blocked));
						} else if (errorMsg.contains("INVALID SERVER ADDRESS")) {
							// An invalid server address starts a background lookup of the server
							// address without deleting any data.
							reauthenticate();
						} else if (errorMsg.contains("ACCOUNT NOT YET CONFIGURED")) {
							AppLogger.appendLog(getApplicationContext(),"Utility.deleteAlldata() called from MusicFilesListingActivity - > getMd5tree1() 3:: " + errorMsg);
							AppUtils.deleteAllData(context);
							AppUtils.showMessage(context, context.getResources().getString(R.string.accountnotyetconfigured));
						} else if (errorMsg.equalsIgnoreCase("AUTHENTICATION FAILED")) {
							AppLogger.appendLog(getApplicationContext(),"Utility.deleteAlldata() called from MusicFilesListingActivity - > getMd5tree1() 4:: " + errorMsg);
							AppUtils.deleteAllData(context);
							AppUtils.showToast2(context, context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
						}else if(errorMsg.contains("Your account is temporarily unavailable"))
						{
							AppUtils.showMessage2(MusicFilesListingActivity.this,context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
						}
						else {
							if (errorMsg.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
								AppUtils.showMessage(MusicFilesListingActivity.this, context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
							}
						}
						message = errorMsg;
					} else {
						message = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
					}
				}
			}
			catch (IOException ioe) {
				// A refused connection leaves message null; other I/O failures set the connection
				// error text.
				if (!String.valueOf(ioe.getMessage()).contains("Connection refused"))
					message = context.getResources().getString(R.string.server_error_connection_msg);
			}
			catch (Exception e) {
				message = context.getResources().getString(R.string.ERROR_EXCEPTION);
			}
			finally {
				// If postForStream threw, in is null and the NullPointerException skips
				// baos.close(). Closing a ByteArrayOutputStream has no effect anyway.
				try {
					in.close();
					baos.close();
				}
				catch (Exception ignore) {
				}

			}
			 
	}

	/**
	 * Posts the album folder to the browseFolder endpoint and, on SUCCESS, replaces the md5Map
	 * field with the parser's cache. Error replies get the same account handling as fetchMd5Tree,
	 * plus a device-ID recovery path.
	 */
	public void browseServerFolder(Context context, String drivePath) {
        InputStream in = null;
        String serverAddress = null, message = null, errorDesc = null, responseString = null, personalkey = null, encpassword = null,
                username = null, pwd = null;
        SharedPreferences preferences = null;
        ByteArrayOutputStream baos = null;
        try {
            preferences = AppPrefs.getInstance();
            encpassword = preferences.getString("encpassword", "");
            // The personal key is built as in fetchMd5Tree, but postBrowseStream always sends
            // pvtkey, even when it is empty.
            if (encpassword != null && !encpassword.equalsIgnoreCase(""))
                personalkey = AppUtils.encryptPassword(getApplicationContext(), encpassword);
            else
                personalkey = encpassword;
            username = preferences.getString("username", "");
            pwd = preferences.getString("password", "");
            serverAddress = "https://" + preferences.getString("servername", "") + "/sc/evs/browseFolder";
            String dedup = "";
            String deviceIdFromFile = "";
            dedup = preferences.getString("dedup", "no");
            // The server-assigned device id is added to the request only when dedup is "yes".
            deviceIdFromFile = preferences.getString("device_id_byserver", "");
            in = postBrowseStream(serverAddress, username, pwd, personalkey, drivePath, dedup, deviceIdFromFile);

            baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8000];
            int len = -1;
            while ((len = in.read(buf)) >= 0) {
                baos.write(buf, 0, len);
            }
            buf = baos.toByteArray();
            responseString = new String(buf, "UTF-8");
            if ((responseString == null) || responseString.trim().equals("")) {
                message = getResources().getString(R.string.ERROR_NO_RESPONSE);
                return;
            }
            ResponseParser pipParser = new ResponseParser(25, context);
            pipParser.parseXmlString(responseString);
            message = pipParser.getMessage();
            if (message.equalsIgnoreCase("SUCCESS")) {
                StringListStore map = pipParser.getCache();
                md5Map = map;
            } else if (message.equalsIgnoreCase("ERROR")) {
				errorDesc = pipParser.getErrorDesc();
				Toast toast = null;
				// With dedup "yes", an invalid device id triggers createBucketDedup2. If that
				// returns SUCCESS, the whole request is repeated recursively; each call's finally
				// closes its own stream. With dedup "no", this error only falls through to the
				// server-error logging below.
				if (errorDesc.toUpperCase().contains("INVALID DEVICE ID")) {
					if (dedup.equalsIgnoreCase("yes")) {
						AppLogger.appendLog(MusicFilesListingActivity.this, logTag
								+ "INVALID DEVICE ID");
						String retMsg = new BucketDedupCreator().createBucketDedup2(
								getApplicationContext(), false);
						if (retMsg.equalsIgnoreCase("SUCCESS"))
							browseServerFolder(getApplicationContext(), drivePath);
					}
				} else {
					if (errorDesc.toLowerCase().contains("invalid username or password") ||
							errorDesc.equalsIgnoreCase("INVALID PASSWORD") || errorDesc.equalsIgnoreCase("INVALID USER")) {
						AppLogger.appendLog(getApplicationContext(),
								"Utility.deleteAlldata() called from MusicFilesListingActivity - > getSearchResultFromServer() :: "
										+ errorDesc);
						AppUtils.deleteAllData(getApplicationContext());
						AppUtils.showMessage(getApplicationContext(), getApplicationContext().getResources().getString(
										R.string.ERROR_PASSWORD_CHANGE));
					} else if (errorDesc
							.equalsIgnoreCase("you are trying to access a canceled account.")) {
						AppLogger
								.appendLog(
										getApplicationContext(),
										"Utility.deleteAlldata() called from MusicFilesListingActivity - > getSearchResultFromServer() 1:: "
												+ errorDesc);
						AppUtils.deleteAllData(getApplicationContext());
						AppUtils.showMessage(getApplicationContext(), getApplicationContext().getResources().getString(
												R.string.try_to_access_cancelled_account));
					} else if (errorDesc.contains("ACCOUNT IS BLOCKED")) {
						AppLogger
								.appendLog(
										getApplicationContext(),
										"Utility.deleteAlldata() called from MusicFilesListingActivity - > getSearchResultFromServer() 2:: "
												+ errorDesc);
						AppUtils.deleteAllData(getApplicationContext());
						AppUtils.showMessage(getApplicationContext(), getApplicationContext().getResources().getString(
										R.string.account_blocked));
					} else if (errorDesc.contains("INVALID SERVER ADDRESS")) {
						reauthenticate();
					} else if (errorDesc.contains("ACCOUNT NOT YET CONFIGURED")) {
						AppLogger
								.appendLog(
										getApplicationContext(),
										"Utility.deleteAlldata() called from MusicFilesListingActivity - > getSearchResultFromServer() 3:: "
												+ errorDesc);
						AppUtils.deleteAllData(getApplicationContext());
						AppUtils.showMessage(getApplicationContext(), getApplicationContext().getResources().getString(
										R.string.accountnotyetconfigured));
					} else if (errorDesc.equalsIgnoreCase("AUTHENTICATION FAILED")) {
						AppLogger
								.appendLog(
										getApplicationContext(),
										"Utility.deleteAlldata() called from MusicFilesListingActivity - > getSearchResultFromServer() 4:: "
												+ errorDesc);
						AppUtils.deleteAllData(getApplicationContext());
						AppUtils.showToast2(getApplicationContext(), getApplicationContext()
								.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
					} else if (errorDesc.contains("Your account is temporarily unavailable")) {
						AppUtils.showMessage2(
								MusicFilesListingActivity.this,
								getApplicationContext(),
								getApplicationContext().getResources().getString(
										R.string.ERROR_ACCOUNT_MAINTENANCE));
					} else if (errorDesc.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
						AppUtils.showMessage(
								MusicFilesListingActivity.this,
								getApplicationContext(),
								getApplicationContext().getResources().getString(
										R.string.ERROR_ACCOUNT_MAINTENANCE));
					}
				}
				message = errorDesc;

				// The raw error reply is reported through logServerError only while a network
				// connection is present.
				if (AppUtils.isNetworkConnected(this))
					AppUtils.logServerError(
							MusicFilesListingActivity.this,
							serverAddress,
							"Error : " + responseString, "true");
            } else {
                message = getResources().getString(R.string.ERROR_NO_RESPONSE);
            }
        } catch (IOException ioe) {
            if (!String.valueOf(ioe.getMessage()).contains("Connection refused"))
                message = getResources().getString(R.string.server_error_connection_msg);
        } catch (Exception e) {
            // getStackTrace only returns the trace array and prints nothing, so any other
            // exception ends the method without output.
            e.getStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception ignore) {
            }

        }
    }

	/* Run on Server to fetch md5 file list from input path. */
	private static InputStream postForStream(String serverAddress, String username, String password, String drivepath, String personalkey, String cnt, Context ctx) throws IOException
	{
		HttpsURLConnection connection = null;
		try
		{
			// Form body. URLEncoder escapes "&" and "=" inside the values, and pvtkey is appended
			// only when the key is non-empty.
			String data = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(drivepath, "UTF-8");
			if (personalkey.length() > 0)
				data += "&pvtkey=" + URLEncoder.encode(personalkey, "UTF-8");
			connection = (HttpsURLConnection) new URL(serverAddress).openConnection();
			try {
				// Certificate and key-store failures become an IOException with a localized
				// message, so callers only need to handle IOException.
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(ctx.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
					| KeyManagementException e) {
				throw new IOException(
						ctx.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + AppUtils.getVersionName(ctx) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			DataOutputStream dstream = new DataOutputStream(connection.getOutputStream());
			// DataOutputStream.writeBytes keeps only the low byte of each char. This works because
			// URLEncoder output is plain ASCII.
			dstream.writeBytes(data);
			dstream.flush();
			dstream.close();
			// HttpURLConnection.getInputStream throws for error statuses of 400 and above, so such
			// replies reach the callers as IOException.
			InputStream istream = connection.getInputStream();
			String encoding = connection.getContentEncoding();
			// The body is unwrapped only when the server actually reports gzip in
			// Content-Encoding, even though gzip is always requested. The caller owns the returned
			// stream and closes it.
			if ((encoding != null) && encoding.equalsIgnoreCase("gzip"))
			{
				istream = new GZIPInputStream(istream);
			}
			return (istream);
		}
		catch (IOException ioe)
		{
			// The failure is rethrown as a plain IOException carrying only the message, with a
			// localized fallback when the message is null. The callers' "Connection refused" test
			// still works, but the original exception type and cause are dropped.
			String message = ioe.getMessage();
			if (message != null)
				throw new IOException(message);
			else
				throw new IOException(ctx.getResources().getString(R.string.server_error_connection_msg));
		}
	}

	private InputStream postBrowseStream(String server, String username, String password, String personalKey,
										 String path, String dedup, String deviceId) throws IOException {
		HttpsURLConnection connection = null;
		try {
			String postData = null;
			// "/Music/Rock" becomes "/Music/Rock/"; a path that already ends in "/" is left
			// unchanged.
			String normalizedPath = (!path.endsWith("/")) ? (path + "/") : path;
			postData = "uid=" + URLEncoder.encode(username, "UTF-8") +
					"&pwd=" + URLEncoder.encode(password, "UTF-8") +
					"&pvtkey=" + URLEncoder.encode(personalKey, "UTF-8") +
					"&p=" + URLEncoder.encode(normalizedPath, "UTF-8");
			if (dedup.equalsIgnoreCase("yes"))
				postData += "&device_id=" + URLEncoder.encode(deviceId, "UTF-8");
			URL url = new URL(server);
			connection = (HttpsURLConnection) url.openConnection();
			// All four certificate and key-store failures map to the same localized IOException.
			try {
				connection.setSSLSocketFactory(AppUtils.getSslSocketFactory(getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			// This request sets the form Content-Type explicitly, unlike postForStream.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "IDriveOnline-Android" + "(" + AppUtils.getVersionName(this) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			DataOutputStream dstream = new DataOutputStream(connection.getOutputStream());
			dstream.writeBytes(postData);
			dstream.flush();
			dstream.close();
			InputStream istream = connection.getInputStream();
			String encoding = connection.getContentEncoding();
			if ((encoding != null) && encoding.equalsIgnoreCase("gzip"))
				istream = new GZIPInputStream(istream);
			return(istream);
		} catch(IOException ioe) {
			String message = ioe.getMessage();
			if (message != null)
				throw new IOException(message);
			else
				throw new IOException(getResources().getString(R.string.server_error_connection_msg));
		}
	}

	/**
	 * Creates a new task on each call, because a background task instance runs once. It runs on
	 * the shared BackgroundTask executor, and the field keeps only the latest task.
	 */
	public void startMd5TreeTask() {
		md5TreeTask = new GetMd5TreeTask();
		md5TreeTask.executeOnExecutor(BackgroundTask.executor, new Void[0]);
	}

	/**
	 * Scans the adapter cursor row by row, comparing the Media.DATA column; moveToPosition returns
	 * false past the end. For rows "/a.mp3", "/b.mp3", "/c.mp3", searching "/c.mp3" returns 2. It
	 * returns -1 for a missing path or a null cursor, and it leaves the cursor moved.
	 */
	private int findCursorRow(String path) {
		Cursor c = ((SelectiveBackupAdapter) adapter).getCursor();
		if (c != null) {
			int column = c.getColumnIndex(Media.DATA);
			for (int row = 0; c.moveToPosition(row); row++) {
				if (path.equals(c.getString(column)))
					return row;
			}
		}
		return -1;
	}

	/**
	 * Clears the BackupUtility hash caches before the base teardown. Any exception is printed
	 * instead of propagated.
	 */
	@Override
	protected void onDestroy() {
		try {
			BackupUtility.clearLocalFileHashes();
			BackupUtility.clearFileHashCache();
			super.onDestroy();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back does not discard changes: it saves the current selection through uploadSelected and
	 * finishes at once, while the insert thread keeps running and later sets result 1 and finishes
	 * again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode) 
	    {
	    	case KeyEvent.KEYCODE_BACK:
	    			uploadSelected();
		    		setResult(RESULT_CANCELED);
		    		finish();	        
		       return true;
		    default: return super.onKeyDown(keyCode, event);            
	    }
	}

	/**
	 * The toolbar up button behaves like back, and the item is still passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			uploadSelected();
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Refreshes the "N selected" label and the upload button. While existingPaths is still null,
	 * the size call throws after the label is set, and the catch leaves the button's enabled state
	 * unchanged.
	 */
	private void updateSelectionUi()
	{
		try
		{
			int selectedCount = ((SelectiveBackupAdapter)adapter).selectedItems.size();
			if(selectedCount > 0) {
				totalCountView.setText(selectedCount + " " + getResources().getString(R.string.selected));
			}
			else
				totalCountView.setText("");
	        // Upload stays enabled with nothing selected when rows are already queued, because
	        // uploadSelected then deletes the queued rows the user deselected.
	        if(selectedCount > 0 || existingPaths.size() > 0){
	        	uploadButton.setEnabled(true);
	        }
	        else {
	        	uploadButton.setEnabled(false);
	            
	        }	
		}
		catch(Exception e){}
	}

	/**
	 * Removes the dialog tagged "<id>_dialog" if present. commitAllowingStateLoss is used because
	 * this runs from a posted runnable after background work, when state may already be saved and
	 * a plain commit would throw IllegalStateException.
	 */
	public void dismissDialogFragment(int externalId)
	 {
	 	androidx.fragment.app.FragmentTransaction fragTransaction = null;
	 	androidx.fragment.app.Fragment existingDialog = null;
	 	fragTransaction = getSupportFragmentManager().beginTransaction();
	 	existingDialog = getSupportFragmentManager().findFragmentByTag(String.valueOf(externalId) + "_dialog");
	 	if(existingDialog != null)
	 		fragTransaction.remove(existingDialog);
	 	fragTransaction.commitAllowingStateLoss();
	 }

	 /**
	  * Replaces any dialog with the same tag in one transaction and shows a non-cancelable
	  * FileDialogFragment. show commits that transaction and is skipped while the activity is
	  * finishing.
	  */
	 public void showDialogFragment(int externalId)
	 {
	 	androidx.fragment.app.FragmentTransaction fragTransaction = null;
	 	androidx.fragment.app.Fragment existingDialog = null;
	 	FileDialogFragment fileDialogFragment = null;
	 	fragTransaction = getSupportFragmentManager().beginTransaction();
	 	existingDialog = getSupportFragmentManager().findFragmentByTag(String.valueOf(externalId) + "_dialog");
	 	if(existingDialog != null)
	 		fragTransaction.remove(existingDialog);
	 	 fileDialogFragment = new FileDialogFragment(externalId);
	 	 fileDialogFragment.setCancelable(false);
	 	 try
			{
				if(isFinishing() || fileDialogFragment.isVisible()) {
				}
				else
					fileDialogFragment.show(fragTransaction, String.valueOf(externalId) + "_dialog");
			}
			catch (Exception e)
			{
					e.printStackTrace();
			}
	 }

	/**
	 * selectedItems maps each chosen path to a row position in the adapter cursor.
	 */
	private void uploadSelected() {
		final Set<String> selected = ((SelectiveBackupAdapter) adapter).selectedItems.keySet();
		// The progress dialog is shown only for more than one selection, while
		// dismissDialogFragment(1) always runs at the end and does nothing when no dialog exists.
		if(selected.size() > 1) {
			showDialogFragment(1);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Set<String> insertPaths = new HashSet<String>();
				int totalMusicFiles = 0;
				// Queued paths that are no longer selected are deleted first, and only selected
				// paths not yet queued are inserted. Paths both queued and selected are left
				// untouched, so no row is duplicated.
				if (existingPaths != null && existingPaths.size() > 0) {
					ArrayList<String> tempPaths = new ArrayList<String>();
					tempPaths.addAll(existingPaths);
					// remove existing selected paths
					for (String str : selected) {
						tempPaths.remove(str);
					}
					if (tempPaths.size() > 0) {
						String whereClause = "";
						String[] whereValues = new String[tempPaths.size()];
						whereValues = tempPaths.toArray(whereValues);
						// With two stale paths the final clause is "uploadfilemime='6' AND
						// uploadstatus='3' AND (uploadfilepath = ? OR uploadfilepath = ? )".
						// sqlEscapeString adds the quotes, and the paths are bound as arguments.
						for (int i = 0; i < tempPaths.size(); i++) {
							if (i == 0) {
								whereClause = whereClause + "uploadfilepath = ?";
							} else {
								whereClause = whereClause + " OR uploadfilepath = ?";
							}
						}
						whereClause = "uploadfilemime=" + DatabaseUtils.sqlEscapeString(String.valueOf(6)) +
								" AND uploadstatus=" + DatabaseUtils.sqlEscapeString("3") + " AND (" + whereClause + " )";
						getContentResolver().delete(MyIDriveOnlineProvider.uploadInfoUri, whereClause, whereValues);
					}
					for (String str : selected)
						if (!existingPaths.contains(str))
							insertPaths.add(str);
				} else {
					for (String str : selected) {
						insertPaths.add(str);
					}
				}
				if (insertPaths.size() > 0) {
					int count = 0;
					ContentValues[] photoArray = new ContentValues[insertPaths.size()];
					for (String item : insertPaths) {
						// The stored value is used as a row position in the adapter's cursor to
						// read date_added. After selectAll() it is the path's row found in that cursor.
						int position = ((SelectiveBackupAdapter) adapter).selectedItems.get(item);
						Cursor c = ((SelectiveBackupAdapter) adapter).getCursor();
						// A position of -1, from findCursorRow, makes moveToPosition return false.
						// datetime is then null and the file's last-modified string is used
						// instead.
						String datetime = c.moveToPosition(position) ? c.getString(c.getColumnIndex("date_added")) : null;
						String directory = drivePath;
						Uri uri = Uri.fromFile(new File(item));
						String uploadFileName = item.substring(item.lastIndexOf("/") + 1);
						String uploadFileSize = AppUtils.getFileLength(item);
						int uploadFileOrientation = AppUtils.getImageRotation(getApplicationContext(), uri);
						// For drivePath "/" and album "Rock" the destination is "/Rock"; for
						// "/Backup" it is "/Backup/Rock".
						String filePath = (directory.endsWith("/")) ? (directory + albumName) : (directory + "/" + albumName);
						ContentValues photoValues = new ContentValues();
						photoValues.put("uploadfilename", uploadFileName);
						photoValues.put("uploadfilepath", item);
						photoValues.put("uploaddestpath", filePath);
						photoValues.put("uploadfileornt", String.valueOf(uploadFileOrientation));
						photoValues.put("uploadfilesize", uploadFileSize);
						photoValues.put("uploadstatus", "3");
						if(datetime != null && !datetime.equals("") && !datetime.equalsIgnoreCase("-1"))
							photoValues.put("uploaddatetime", datetime);
						else
							photoValues.put("uploaddatetime", AppUtils.getLastModifiedString(item));
						photoValues.put("isbackupall", "1");
						photoValues.put("uploadfilemime", String.valueOf(6));
						String uploadFileMd5 = uploadFileSize;
						photoValues.put("uploadfilemd5", uploadFileMd5);
						photoValues.put("uploadusername", "");
						photoValues.put("uploadautoupload", "0");
						photoValues.put("uploadlocation", "x");
						photoValues.put("isphoto", "0");
						photoValues.put("retrycount", "0");
						// count and totalMusicFiles advance together. count fills photoArray in
						// order, so every slot is set before the single bulkInsert.
						totalMusicFiles++;
						count++;
						photoArray[count - 1] = photoValues;
					}
					getContentResolver().bulkInsert(MyIDriveOnlineProvider.uploadInfoUri, photoArray);
				}
				AppLogger.appendLog(getApplicationContext(), "====> MusicFilesListingActivity -> insertIntoUploadInfoTable()" +
						" Total Music files selected for selective upload <=== totalMusicFiles :: " + totalMusicFiles);

				// The dialog, result and finish calls touch the UI, so they go back to the main
				// thread after the database work.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialogFragment(1);
						// Result code 1 equals Activity.RESULT_FIRST_USER and replaces the
						// RESULT_CANCELED set by back or home.
						setResult(1);
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * The label toggles by comparing counts only. For example, 5 unbacked paths with 5 selected
	 * shows "deselect all", and any other count shows "select all".
	 */
	@Override
	public void onItemClicked(int paramInt) {
		updateSelectionUi();
		if(((SelectiveBackupAdapter)adapter).selectedItems.size() == ((SelectiveBackupAdapter)adapter).unbackedPaths.size())
			selectAllButton.setText(R.string.restore_deselect_all);
		else
			selectAllButton.setText(R.string.restore_select_all);
	}
	/**
	 * Runs on the UI thread with the album query result. The adapter receives a filtered copy, not
	 * the loader's own cursor.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		try
		{
			String tempDisplayName = "";
			AppLogger.appendLog(this,"MusicFilesListingActivity -> onLoadFinished() Cursor count = " + cursor.getCount());
			if (cursor.getCount() > 0) {
               // Marks the album as loaded so a later onStart does not fetch again. An album with
               // no files leaves it false, so every start repeats the fetch.
               hasFiles = true;
               selectAllButton.setEnabled(true);
            }
            else
			{
               emptyView.setText(R.string.no_files);
               emptyView.setVisibility(View.VISIBLE);
               selectAllButton.setEnabled(false);
            }
			String[] columnList = new String[] { Media.DATA, Media._ID, Media.TITLE,
					Media.DISPLAY_NAME, Media.MIME_TYPE, Media.ARTIST,
					Media.DATE_ADDED, Media.ALBUM_ID };
			// The MatrixCursor has the same columns as the projection. Values are copied as
			// strings, so date_added is read back as text in uploadSelected.
			MatrixCursor cursor2 = new MatrixCursor(columnList);

			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					String filePath = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
					String title = cursor.getString(cursor.getColumnIndexOrThrow(Media._ID));
					String musicName  = cursor.getString(cursor.getColumnIndexOrThrow(Media.TITLE));
					String displayName1  = cursor.getString(cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME));
					String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(Media.MIME_TYPE));
					String artistName = cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST));
					String date_added = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATE_ADDED));
					String album_id = cursor.getString(cursor.getColumnIndexOrThrow(Media.ALBUM_ID));
					// Only the previous kept row's display name is remembered. With rows sorted
					// by title, a repeated adjacent name is dropped. Rows with a null display
					// name are always kept.
					if(displayName1 == null || !displayName1.equals(tempDisplayName)){
						Object rowArray1[] = new Object[] { filePath, title,musicName, displayName1, mimeType, artistName, date_added, album_id };
						cursor2.addRow(rowArray1);
						tempDisplayName  = displayName1;
					}
				} while (cursor.moveToNext());
			}
			// The empty view is hidden based on the loader cursor's count, not the filtered copy.
			// The progress bar is hidden before the adapter gets the new rows.
			updateSelectionUi();
			if (cursor.getCount() > 0)
				emptyView.setVisibility(View.GONE);
	        progressBar.setVisibility(View.GONE);
			((SelectiveBackupAdapter)adapter).swapCursor(cursor2);
			((SelectiveBackupAdapter)adapter).notifyDataSetChanged();
		}
		catch (Exception e)
		{
			AppLogger.appendLog(this,"Exception in MusicFilesListingActivity -> onLoadFinished(). Exception is :: " + AppUtils.stackTraceToString(e));
		}
	}

	/**
	 * Must run after existingPaths and md5Map are set. Preselection is skipped while existingPaths
	 * is null.
	 */
	public void startLoader() {
        if (existingPaths != null) {
            ((SelectiveBackupAdapter)adapter).preselect(existingPaths);
        }
        ((SelectiveBackupAdapter)adapter).setStore(md5Map);
        // restartLoader drops any earlier loader with id 0 and calls onCreateLoader again, so each
        // call runs a fresh query.
        this.getSupportLoaderManager().restartLoader(0, null, this);
    }

	/**
	 * Queries external audio whose album equals bucketName, sorted by title. onLoadFinished relies
	 * on that order when it skips repeated adjacent display names.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1)
    {
		String bucketFullPath = bucketPath.substring(0, Math.max(0, bucketPath.lastIndexOf("/")));
		String[] projection = {Media.DATA,Media._ID,Media.TITLE,Media.DISPLAY_NAME,Media.MIME_TYPE,Media.ARTIST,Media.DATE_ADDED, Media.ALBUM_ID};
		String selection = Media.ALBUM + " = ?";
		String[] selectionArgs = { bucketName };
		Uri uri = Media.EXTERNAL_CONTENT_URI;  
		String sortOrder = Media.TITLE;
        cursorLoader = new CursorLoader(this, uri, projection, selection, selectionArgs, sortOrder);
        return cursorLoader;
    }
	
	/**
	 * The adapter holds only the MatrixCursor built in onLoadFinished, never the loader's cursor,
	 * so there is no reference to drop here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0)
	{
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.id_select_all)
		{
			if(selectAllButton != null)
			{
				// The button's current text, compared with the localized labels ignoring case,
				// decides between selecting and deselecting.
				if(selectAllButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.restore_select_all)))
				{
					selectAll();
				}
				else if(selectAllButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.restore_deselect_all)))
					deselectAll();	
			}			
		}
		else if (id == R.id.id_upload)
		{
			uploadSelected();
		}
		else if (id == R.id.permission_turn_on)
		{
			AppUtils.openAppSettings(MusicFilesListingActivity.this);
		}
	}
	
	/**
	 * Also clears preselected queued paths, so a following upload deletes their queued rows.
	 */
	private void deselectAll()
	{		
		((SelectiveBackupAdapter)adapter).selectedItems.clear();
		((SelectiveBackupAdapter)adapter).notifyDataSetChanged();
		selectAllButton.setText(R.string.restore_select_all);
		updateSelectionUi();
	}
	private void selectAll()
	{
		// Selects every path reported as still needing backup, storing each path's row in
		// the adapter's cursor.
		for(int i = 0; i < ((SelectiveBackupAdapter)adapter).unbackedPaths.size(); ++i)
		{
			// put replaces the stored row of a path that was already selected. Preselected paths
			// that are not in unbackedPaths stay selected.
			String path = ((SelectiveBackupAdapter) adapter).unbackedPaths.get(i);
			((SelectiveBackupAdapter)adapter).selectedItems.put(path, findCursorRow(path));
		}
		((SelectiveBackupAdapter)adapter).notifyDataSetChanged();
		selectAllButton.setText(R.string.restore_deselect_all);
		updateSelectionUi();
	}
	/**
	 * Runs the server-address lookup with the stored username and password on a new thread,
	 * because the caller may be on the UI thread.
	 */
	private void reauthenticate() {
		Runnable 	reauthentication = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs = null;
				String password = null,
						username = null;
				prefs = AppPrefs.getInstance();
				username = prefs.getString("username", "");
				password = prefs.getString("password", "");
				HttpUtils.getServerAddress2(username,
						password, getApplicationContext(),false);
			}
		};
		new Thread(reauthentication).start();
	}

	/**
	 * Adapter callback: select-all is enabled only while the adapter reports that some file still
	 * needs backup.
	 */
	@Override
	public void onDataChanged()
	{
		if(((SelectiveBackupAdapter)adapter).needsBackup)
			selectAllButton.setEnabled(true);
		else
			selectAllButton.setEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
			// The permission is checked on every start, so returning from the app settings screen
			// after granting it reaches the loading branch.
			if (!PermissionChecker.INSTANCE.checkCategoryArray(MusicFilesListingActivity.this, PermissionType.MUSIC)) {
				emptyView.setText(R.string.no_permission_photo_gallery);
				emptyView.setTextSize(15);
				emptyView.setTypeface(null, Typeface.NORMAL);
				permissionButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				uploadButton.setVisibility(View.GONE);
				selectAllButton.setVisibility(View.GONE);
				headerLayout.setVisibility(View.GONE);
			} else {
				// Both buttons start disabled; onDataChanged enables select-all and the selection
				// changes enable upload.
				uploadButton.setEnabled(false);
				uploadButton.setVisibility(View.VISIBLE);
				selectAllButton.setEnabled(false);
				selectAllButton.setVisibility(View.VISIBLE);
				headerLayout.setVisibility(View.VISIBLE);
				permissionButton.setVisibility(View.GONE);
				// Only the first start, or a start after an empty result, shows the loading state
				// and runs a new sync.
				if(!hasFiles) {
                   emptyView.setText(R.string.MESG_LOADING);
                   emptyView.setTextSize(16);
                   emptyView.setTypeface(null, Typeface.BOLD);
                   progressBar.setVisibility(View.VISIBLE);
                   startMd5TreeTask();
               }

			}
	}

}
