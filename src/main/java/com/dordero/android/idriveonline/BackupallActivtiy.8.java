package com.dordero.android.idriveonline;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.LoaderManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dordero.android.idriveonline.util.BackupAllAdapter;
import com.dordero.android.idriveonline.util.GetTokenTask;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.UtilityBackupAll;
import com.dordero.android.idriveonline.util.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

/**
 * Screen listing nine backup categories. The adapter's oCheckeditems map is keyed by index strings
 * "0" to "8", and a category counts as checked while its key is present. Keys 0 to 6 are Contacts,
 * Calendar, Sms, CallLogs, Photos, Videos and Music; 7 is apps and 8 is other files.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy extends IDriveActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.GetTokenTaskInterface {

	int fileCount = 0;
	/**
	 * Selectall reads indices 0 to 8, so this list must hold at least nine entries before it runs;
	 * the 10 is only an initial capacity, not a size.
	 */
	ArrayList<String> oArrayList = new ArrayList<String>(10);
	/**
	 * Static, so the value is shared by every instance of this screen. It is set to 9 by
	 * select-all and to 0 by deselect-all.
	 */
	public static int itemCount = 0;
	BackupAllAdapter oBackupAllAdapter;
	private String totalQuota = "";
	private String usedQuota = "";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button returns to the dashboard, and the item is still passed to the superclass.
		case android.R.id.home:
			gotoHomeScreen();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * CLEAR_TOP reuses an existing dashboard and drops the screens above it. finish() keeps this
	 * screen from staying on the back stack.
	 */
	private void gotoHomeScreen() // function for goto home screen
	{
		Intent homeIntent = new Intent(this, DashboardActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
		finish();
	}

	private void Selectall()// function for select all items
	{

		itemCount = 9;
		Set<String> backupSet = new HashSet<String>();
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("IDrivePrefFile", 0);
		// getStringSet exists only from API 11, so older devices read the excluded set from
		// UtilityBackupAll instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			backupSet = settings.getStringSet("backupAllSet",
					new HashSet<String>());
		} else {
			backupSet = UtilityBackupAll.getBackupSet();
		}
		int i = 0;
		// Indices found in the saved set are skipped, not removed, so a category that is already
		// checked stays checked.
		while (i < 9) {
			if (!backupSet.contains("" + i))
				oBackupAllAdapter.oCheckeditems.put("" + i, oArrayList.get(i));
			onBackupNowButtonChangeColor();
			i++;
		}

		// When the photo text matches longPhotosing, the photos entry is unchecked again.
		if (UtilityBackupAll.getTextPhoto().equalsIgnoreCase(
				getResources().getString(R.string.longPhotosing))) {
			oBackupAllAdapter.oCheckeditems.remove(Utility
					.getidFor_backupAll(getResources().getString(
							R.string.longPhotos)));
		}

		if (UtilityBackupAll.getTextPhoto().equalsIgnoreCase(
				getResources().getString(R.string.longPhotosing))) {
			oBackupAllAdapter.oCheckeditems.remove(Utility
					.getidFor_backupAll(getResources().getString(
							R.string.longVideos)));
		}
		try {
			if (oBackupAllAdapter.oCheckeditems.containsKey("4")) {
				SharedPreferences usernamesettings = getApplicationContext()
						.getSharedPreferences(
								Utility.getPreferenceNameWithUsername(getApplicationContext()),
								0);
				String phCount = usernamesettings.getString(
						"photoscountnotprotected", null);

				// A null value means no count is cached for this user, so the media store is
				// queried. For example, 12 rows give "12" followed by the photoView suffix.
				if (phCount == null) {

					int photoCount = 0;
					Cursor c = UtilityBackupAll
							.getCursorForPhotos(getApplicationContext());
					if (c != null) {
						photoCount = c.getCount();
						c.close();
					}
					UtilityBackupAll
							.settext_Type(
									getResources().getString(
											R.string.longPhotos),
									photoCount
											+ getResources().getString(
													R.string.photoView));

				} else {
					try {

						// A cached "0" is only a placeholder: if the media query still finds rows,
						// the size-calculation text is shown; otherwise the "no photos" text is
						// shown.
						if (phCount.equalsIgnoreCase("0")) {
							Cursor c = UtilityBackupAll
									.getCursorForPhotos(getApplicationContext());
							if (c.getCount() > 0) {
								UtilityBackupAll
										.settext_Type(
												getResources().getString(
														R.string.longPhotos),
												getResources()
														.getString(
																R.string.photo_sizeCal));

							} else {
								UtilityBackupAll
										.settext_Type(
												getResources().getString(
														R.string.longPhotos),
												getResources().getString(
														R.string.noPhotos));
							}
						} else {
							UtilityBackupAll.settext_Type(getResources()
									.getString(R.string.longPhotos),
									phCount
											+ getResources().getString(
													R.string.photoView));

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (oBackupAllAdapter.oCheckeditems.containsKey("5")) {
				SharedPreferences usernamesettings = getApplicationContext()
						.getSharedPreferences(
								Utility.getPreferenceNameWithUsername(getApplicationContext()),
								0);
				// This local variable hides the fileCount field for the rest of the block.
				String fileCount = usernamesettings.getString(
						"videoscountnotprotected", null);
				if (fileCount == null) {
					int vCount = 0;
					Cursor c = UtilityBackupAll
							.getCursorForVideos(getApplicationContext());
					if (c != null) {
						vCount = c.getCount();
						c.close();
					}
					UtilityBackupAll
							.settext_Type(
									getResources().getString(
											R.string.longVideos),
									vCount
											+ getResources().getString(
													R.string.videosView));
				} else {
					if (fileCount.equalsIgnoreCase("0")) {
						Cursor c = UtilityBackupAll
								.getCursorForVideos(getApplicationContext());
						if (c.getCount() > 0) {
							UtilityBackupAll
									.settext_Type(
											getResources().getString(
													R.string.longVideos),
											getResources().getString(
													R.string.videos_sizeCal));

						} else {
							UtilityBackupAll.settext_Type(getResources()
									.getString(R.string.longVideos),
									getResources().getString(R.string.noVideos));
						}

					} else {
						UtilityBackupAll.settext_Type(getResources()
								.getString(R.string.longVideos),
								fileCount
										+ getResources().getString(
												R.string.videosView));
					}
				}
			}
			if (oBackupAllAdapter.oCheckeditems.containsKey("6")) {
				SharedPreferences usernamesettings = getApplicationContext()
						.getSharedPreferences(
								Utility.getPreferenceNameWithUsername(getApplicationContext()),
								0);
				String musicCount = usernamesettings.getString(
						"musiccountnotprotected", null);
				if (musicCount == null) {

					int count = UtilityBackupAll
							.getMusicFilesCount(getApplicationContext());
					UtilityBackupAll.settext_Type(
							getResources().getString(R.string.longMusic),
							count
									+ getResources().getString(
											R.string.musicsView));
				} else {
					if (musicCount.equalsIgnoreCase("0")) {
						Cursor c = UtilityBackupAll
								.getCursorForMusic(getApplicationContext());
						if (c.getCount() > 0) {
							UtilityBackupAll
									.settext_Type(
											getResources().getString(
													R.string.longMusic),
											getResources().getString(
													R.string.musicSize));

						} else {
							UtilityBackupAll.settext_Type(getResources()
									.getString(R.string.longMusic),
									getResources().getString(R.string.noMusic));
						}

					} else {

						UtilityBackupAll.settext_Type(getResources()
								.getString(R.string.longMusic),
								musicCount
										+ getResources().getString(
												R.string.musicsView));
					}
				}
			}

			if (oBackupAllAdapter.oCheckeditems.containsKey("7")) {
				SharedPreferences usernamesettings = getApplicationContext()
						.getSharedPreferences(
								Utility.getPreferenceNameWithUsername(getApplicationContext()),
								0);
				String appCount = usernamesettings.getString(
						"appscountnotprotected", null);

				if (appCount == null) {
					final PackageManager pm = getApplicationContext()
							.getPackageManager();
					List<ApplicationInfo> packages = pm
							.getInstalledApplications(PackageManager.GET_META_DATA);
					int Appscount = 0;
					// Each installed application adds one, so Appscount ends equal to
					// packages.size().
					for (ApplicationInfo packageInfo : packages) {

						String packagePath = (packageInfo.sourceDir)
								.substring(
										packageInfo.sourceDir.lastIndexOf("/") + 1,
										packageInfo.sourceDir.length());
						++Appscount;

					}

					UtilityBackupAll.settext_Type(
							getResources().getString(R.string.longApps),
							Appscount
									+ getResources().getString(
											R.string.appsView));
				} else {
					if (appCount.equalsIgnoreCase("0")) {
						UtilityBackupAll.settext_Type(getResources()
								.getString(R.string.longApps),
								getResources().getString(R.string.noApps));
					} else {
						UtilityBackupAll.settext_Type(getResources()
								.getString(R.string.longApps),
								appCount
										+ getResources().getString(
												R.string.appsView));
					}
				}

			}
			if (oBackupAllAdapter.oCheckeditems.containsKey("8")) {
				SharedPreferences usernamesettings = getApplicationContext()
						.getSharedPreferences(
								Utility.getPreferenceNameWithUsername(getApplicationContext()),
								0);
				String fileCount = usernamesettings.getString(
						"otherfilescountnotprotected", null);
				if (fileCount == null) {

					// "All" is shown whenever the document count can't be taken, either below API
					// 11 or because counting threw.
					String Count = "All";

					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							Count = UtilityBackupAll
									.getCountForAllDocFiles(getApplicationContext()).size() + "";
						}
						UtilityBackupAll.settext_Type(
								getResources().getString(R.string.longOtherFiles),
								Count + getResources().getString(R.string.otherFilesView));
					} catch (Exception e) {
						Count = "All";
						UtilityBackupAll.settext_Type(
								getResources().getString(R.string.longOtherFiles),
								Count + getResources().getString(R.string.otherFilesView));

					}

				} else {
					if (fileCount.equalsIgnoreCase("0")) {
						try {
							// Below API 11 a cached "0" leaves the other-files label unchanged.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								if (UtilityBackupAll.getCountForAllDocFiles(
										getApplicationContext()).size() > 0) {
									UtilityBackupAll.settext_Type(
											getResources().getString(
													R.string.longOtherFiles),
											getResources().getString(
													R.string.otherfiles_sizeCal));
								} else {
									UtilityBackupAll.settext_Type(
											getResources().getString(
													R.string.longOtherFiles),
											getResources().getString(
													R.string.noFiles));
								}
							}
						} catch (NullPointerException e) {

						}
					} else {
						UtilityBackupAll.settext_Type(
								getResources().getString(R.string.longOtherFiles),
								fileCount
										+ getResources().getString(
												R.string.otherFilesView));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The list is refreshed even if a label update threw, so the checks added by the loop
			// still appear.
			oBackupAllAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Clears only keys "0" to "8" and resets the shared static itemCount to 0.
	 */
	public void DeselectAll() {// function for deselect all items
		itemCount = 0;
		for (int i = 0; i < 9; i++) {
			oBackupAllAdapter.oCheckeditems.remove("" + i);
		}
		onBackupNowButtonChangeColor();
		oBackupAllAdapter.notifyDataSetChanged();

	}

	/**
	 * Checks seven categories, leaving apps ("7") and other files ("8") unchecked. Only the photo,
	 * video and music labels are refreshed here.
	 */
	private void DefaultSelection() {

		oBackupAllAdapter.oCheckeditems.put("0", "Contacts");
		oBackupAllAdapter.oCheckeditems.put("1", "Calendar");
		oBackupAllAdapter.oCheckeditems.put("4", "Photos");
		oBackupAllAdapter.oCheckeditems.put("5", "Videos");

		oBackupAllAdapter.oCheckeditems.put("3", "CallLogs");
		oBackupAllAdapter.oCheckeditems.put("2", "Sms");
		oBackupAllAdapter.oCheckeditems.put("6", "Music");
		
		
		SharedPreferences usernamesettings = getApplicationContext().getSharedPreferences(
				Utility.getPreferenceNameWithUsername(getApplicationContext()), 0);
		String phCount = usernamesettings.getString("photoscountnotprotected",
				null);

		if (phCount == null) {

			int photoCount = 0;
			Cursor c = UtilityBackupAll.getCursorForPhotos(getApplicationContext());
			if (c != null) {
				photoCount = c.getCount();
				c.close();
			}
			UtilityBackupAll.settext_Type(getResources().getString(
					R.string.longPhotos), photoCount
					+ getResources().getString(R.string.photoView));

		} else {

			UtilityBackupAll.settext_Type(getResources().getString(
					R.string.longPhotos), phCount
					+ getResources().getString(R.string.photoView));

		}

		String fileCount = usernamesettings.getString(
				"videoscountnotprotected", null);
		if (fileCount == null) {
			int vCount = 0;
			Cursor c = UtilityBackupAll.getCursorForVideos(getApplicationContext());
			if (c != null) {
				vCount = c.getCount();
				c.close();
			}
			UtilityBackupAll.settext_Type(
					getResources().getString(R.string.longVideos),
					vCount + getResources().getString(R.string.videosView));
		} else {
			UtilityBackupAll.settext_Type(getResources().getString(
					R.string.longVideos), fileCount
					+ getResources().getString(R.string.videosView));

		}

		String musicCount = usernamesettings.getString("musiccountnotprotected",
				null);
		if (musicCount == null) {

			int count = UtilityBackupAll.getMusicFilesCount(getApplicationContext());
			UtilityBackupAll.settext_Type(
					getResources().getString(R.string.longMusic), count
							+ getResources().getString(R.string.musicsView));
		} else {
			if (musicCount.equalsIgnoreCase("0")) {
				Cursor c = UtilityBackupAll.getCursorForMusic(getApplicationContext());
				if (c.getCount() > 0) {
					UtilityBackupAll.settext_Type(
							getResources().getString(R.string.longMusic),
							getResources().getString(R.string.musicSize));

				} else {
					UtilityBackupAll.settext_Type(
							getResources().getString(R.string.longMusic),
							getResources().getString(R.string.noMusic));
				}

			} else {

				UtilityBackupAll.settext_Type(getResources().getString(
						R.string.longMusic), musicCount
						+ getResources().getString(R.string.musicsView));
			}
		}

		
		oBackupAllAdapter.notifyDataSetChanged();

	}

	/**
	 * Fetches account info with blocking network I/O, so it has to run off the UI thread. On
	 * success the quota fields are cached in IDrivePrefFile and "SUCCESS" is returned; otherwise
	 * an error message is returned.
	 */
	private String getAccQuota() {

		InputStream in = null;
		String strUrl = "";
		String username = "", password = "", strEncPass = "";
		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("IDrivePrefFile", 0);
		username = settings.getString("username", username);
		password = settings.getString("password", password);
		String servername = settings.getString("servername", password);
		strEncPass = settings.getString("encpassword", strEncPass);

		// The stored value is decrypted before use; a missing or empty value is passed on as an
		// empty string.
		if (strEncPass != null && !strEncPass.equalsIgnoreCase("")) {

			String dEnPass = Utility.getDecryptedPvtKey(
					getApplicationContext(), strEncPass);
			strEncPass = dEnPass;

		}

		strUrl = "https://www.backup-host.example/appjsp/AccountInfo.jsp";

		String strResponse = null;
		String strStatus = "";
		java.io.ByteArrayOutputStream out = null;

		try {

			{

				in = OpenHttpConnectionForServerAddress(strUrl, username,
						password, strEncPass);

				out = new java.io.ByteArrayOutputStream();
				byte[] output = new byte[8192];
				// actual reading of data
				int bytesRead;
				// read returns -1 only at end of stream; the body is copied in 8 KB chunks until
				// then.
				while ((bytesRead = in.read(output)) >= 0) {
					out.write(output, 0, bytesRead);
				}

				byte[] arData = out.toByteArray();
				strStatus = new String(arData, "UTF-8");
				// An empty or whitespace-only body is reported as a generic error.
				if (strStatus.trim().equals("")) {
					strResponse = getResources().getString(
							R.string.exception_error_message);
				} else {

					XMLParser ObjXML = new XMLParser(22,
							getApplicationContext());
					ObjXML.parseDocument(strStatus);
					String responsee = ObjXML.getResponse();
					if (responsee.equalsIgnoreCase("SUCCESS")) {

						String totalquota = null;
						String usedquota = null;
						String fcount = null, playType;
						String enddate = null;
						ArrayList<Hashtable<String, String>> totalList = ObjXML
								.getTotalList();
						// Only the first row of the parsed list is used.
						if (totalList != null && totalList.size() > 0) {
							Hashtable<String, String> innerHashTable = totalList
									.get(0);
							totalquota = innerHashTable.get("totalquota");
							usedquota = innerHashTable.get("usedquota");
							fcount = innerHashTable.get("fcount");
							playType = innerHashTable.get("playtype");
							enddate = innerHashTable.get("enddate");
							// Nothing is written unless totalquota is present. The five keys go in
							// one commit, and a null value removes its key.
							if (totalquota != null) {
								SharedPreferences.Editor tempEditor = settings
										.edit();
								tempEditor.putString("totalquota", totalquota);
								tempEditor.putString("usedquota", usedquota);
								tempEditor.putString("filecount", fcount);
								tempEditor.putString("playtype", playType);
								tempEditor.putString("enddate", enddate);
								tempEditor.commit();
							} else {
								strResponse = getResources().getString(
										R.string.exception_error_message);
							}

						} else {
							strResponse = getResources().getString(
									R.string.exception_error_message);
						}
						strResponse = "SUCCESS";

					} else {

						// On an invalid-server reply a server lookup is started and strResponse
						// stays null, so callers get null rather than a message in this case.
						if (responsee.indexOf("INVALID SERVER ADDRESS") != -1) {
							getServerThreadCall();
						} else {
							strResponse = ObjXML.getErrorMessage();
						}

					}

				}

			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so this catch must stay before
			// the IOException one or it would never be reached.
			strResponse = getResources().getString(com.dordero.android.idriveonline.R.string.connection_web_page_error);
		} catch (IOException e) {
			// Any other I/O failure is reported with the no-internet message.
			strResponse = Utility
					.getNoInternetErrorMessage(getApplicationContext());
		} catch (Exception e) {
			// Everything else, such as a parser failure, is reported as the server being down.
			strResponse = getResources().getString(
					R.string.exception_Server_Down_error);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return strResponse;

	}

}
