/*
 * Shows the local queue of uploads whose status is 0 or 2, read from UploadInfoDB through a cursor
 * loader, and keeps the visible rows' progress bars current from upload broadcasts. onCreateView
 * builds the list, starts the loader and, when quota is flagged full, runs QuotaTask; onResume
 * binds the upload service, reloads and registers the receiver, and onPause undoes both. QuotaTask
 * posts credentials over HTTPS, writes the returned account and quota values into preferences, and
 * onQuotaTaskCompleted3 reads them back to decide on a storage-limit dialog or to act on an
 * account error. Almost every method dereferences activity and appContext, which are set only in
 * onAttach.
 */
package com.dordero.android.idriveonline.upload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.FileDialogFragment;

import app.cursor.QueryCursorLoader;

import app.upload3.WeakBinder;
import app.upload3.UploadQueueAdapter;

import app.upload2.FilesUploadService;

import app.util.AppLogger;
import util.AppPrefs;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.BackupUtility;
import app.util.GetTokenTask;
import app.util.HttpDiskCache;
import app.util.HttpUtils;
import app.util.ResponseParser;
import app.util.UploadInfoDB;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

/**
 * Serves as the loader callback for the upload cursor and as the listener for GetTokenTask
 * results; several methods cast the host activity to UploadTabActivity, so it must be hosted by
 * that activity.
 */
@SuppressLint("NewApi")
public class UploadInProgressFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, GetTokenTask.ResultListener {

	/**
	 * Runs fetchAccountInfo off the UI thread and keeps its message; on completion it hands
	 * control to onQuotaTaskCompleted3, which reads the message back through the quotaTask field.
	 */
	private class QuotaTask extends BackgroundTask<Void, Void, Void> {

		/**
		 * Empty until doInBackground runs, then "SUCCESS" or the error text returned by
		 * fetchAccountInfo.
		 */
		private String result = "";

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {

			result = fetchAccountInfo();
			return null;
		}

		public String getResult() {

			return result;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			super.onPostExecute(aVoid);
			// Points the shared field back at this task, so onQuotaTaskCompleted3 reads this
			// task's result even if another task was started and assigned to the field meanwhile.
			quotaTask = this;
			onQuotaTaskCompleted3();
		}

	}

	/**
	 * True only after bindService has been called; the start-only branch of
	 * startOrBindUploadService leaves it false, so unbindUploadService skips unbinding then.
	 */
	private boolean isBound = false;
	/**
	 * Filled either by serviceConnection or by asking UploadTabActivity, and cleared when the
	 * service disconnects.
	 */
	FilesUploadService uploadService = null;
	private UploadQueueAdapter adapter = null;
	/**
	 * Null until onCreateLoader runs, which is why every forceLoad call is guarded.
	 */
	private QueryCursorLoader loader = null;
	TextView noFilesView;
	TextView loadingView;
	ListView listView;
	String drivePath = null;
	String backupType = null;
	String driveName = null;
	private String totalQuota = "";
	String totalQuotaText = "";
	String usedQuotaText = "";
	private String usedQuota = "";
	private String syncEnabled = "";
	/**
	 * Rows with status 0 or 2, ordered photos first, then status 2 before status 0 within each
	 * group, then by _id.
	 */
	String loaderSelection = "uploadstatus=0 OR uploadstatus=2";
	String loaderSortOrder = "isphoto DESC, uploadstatus DESC,_id";
	private HttpDiskCache uploadTask = null;
	private QuotaTask quotaTask;
	Activity activity;
	Context appContext;

	GetTokenTask tokenTask;

    /**
     * The binder must be a WeakBinder wrapping a FilesUploadService; any other binder makes these
     * casts throw on the main thread.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            uploadService = (FilesUploadService) ((WeakBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {

            uploadService = null;
        }
    };

	public Intent intent = null;

	/**
	 * When the service is not yet running this only starts it, so uploadService can stay null
	 * until another path fetches it from the activity.
	 */
	private void bindUploadService() {

		startOrBindUploadService();
	}

	/**
	 * Receives per-file progress: "path" names the file, "progress" defaults to 0, and
	 * "uploadresult" carries the outcome text once an upload ends.
	 */
	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String currentFile = intent.getStringExtra("path");
			Integer uploadProgress = intent.getIntExtra("progress", 0);
			String lastUploadStatus = intent.getStringExtra("uploadresult");
			intent.getStringExtra("uploadpath");

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {
						// Only the first four visible rows are checked, matched by content
						// description equal to the path; a row with no content description throws
						// a NullPointerException that the inner catch skips.
						int totalVisible = listView.getChildCount();
						View targetChild = null;
						for (int i = 0; i < totalVisible && i < 4; i++) {
							try {
								View tmpView = listView.getChildAt(i);
								CharSequence contentDescription = tmpView.getContentDescription();
								if (contentDescription.equals(currentFile)) {
									targetChild = tmpView;
									break;
								}
							} catch (Exception ex) {

							}
						}
						// If no visible row matched, both views stay null, yet the completion
						// branch below still reloads the list.
						ProgressBar uploadProgressBar = null;
						TextView uploadWaitTextView = null;
						if (targetChild != null) {
							uploadProgressBar = (ProgressBar) targetChild.findViewById(R.id.id_upload_progress);
						}
						if (targetChild != null) {
							uploadWaitTextView = (TextView) targetChild.findViewById(R.id.id_upload_wait);
						}
						if (uploadProgressBar != null) {
							uploadProgressBar.setVisibility(View.VISIBLE);
						}

						if (uploadWaitTextView != null) {
							uploadWaitTextView.setVisibility(View.GONE);
						}

						// Progress 100 or -1 ends an upload: a quota-exceeded result reloads and
						// starts the quota check, a non-SUCCESS result at 100 fills the bar and
						// reloads, and anything else does nothing here. For example, progress 42
						// sets the bar to 42, while -1 with result "ERROR" matches no branch.
						if (uploadProgress == 100 || uploadProgress == -1) {
							if (lastUploadStatus != null && lastUploadStatus.indexOf("Your account has exceeded the quota") != -1) {
								loader.forceLoad();
								startQuotaTask();
							} else if (lastUploadStatus != null && !lastUploadStatus.equalsIgnoreCase("SUCCESS") && (uploadProgress == 100)) {
								if (uploadProgressBar != null) {
									uploadProgressBar.setProgress(100);
								}
								loader.forceLoad();
							}
						} else {
							if (uploadProgressBar != null) {
								uploadProgressBar.setProgress(uploadProgress);
							}
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	};
	/**
	 * Created on the thread that builds the fragment, so worker threads in the queue methods send
	 * it a message to dismiss the dialog on that thread; any message dismisses.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			dismissProgressDialog();

		}
	};

	/**
	 * If AppUtils.clearQuotaExceeded returns false, shows dialog 26 while the fragment is visible;
	 * otherwise writes isquotafull "false" with commit, which stores synchronously.
	 */
	private void updateQuotaFullState() {
		boolean clearquota = AppUtils.clearQuotaExceeded(activity.getApplicationContext(), usedQuota, totalQuota);

		if (!clearquota) {
			if (isVisible()) {
				// storage limit dialog
				showDialog(26);
			}
		} else {
			SharedPreferences sharedPreferences = AppPrefs.getPreferences();

			SharedPreferences.Editor summaryEditor = sharedPreferences.edit();
			summaryEditor.putString("isquotafull", "false");
			summaryEditor.commit();

		}
	}

	/**
	 * Posts URL-encoded USERNAME and PASSWORD, plus pvtkey only when it is non-null and non-empty,
	 * and returns the response stream, gunzipped when the server says gzip. The caller must close
	 * the stream. Every IOException leaves with a message, falling back to the connection-error
	 * string when the original had none.
	 */
	private InputStream openAccountInfoConnection(String host, String userName, String password, String pvtKey) throws ClientProtocolException, IOException {

		try {
			String postData = "";

			pvtKey = pvtKey == null ? "" : pvtKey;
			postData = "USERNAME=" + URLEncoder.encode(userName, "UTF-8") + "&" + "PASSWORD=" + URLEncoder.encode(password, "UTF-8");
			if (!pvtKey.equals("")) {
				postData = postData + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}

			URL url = new URL(host);
			InputStream is = null;

			// The cast needs an https URL; any other scheme throws a ClassCastException, which
			// none of the catches here handle, so fetchAccountInfo maps it to ERROR_EXCEPTION.
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

			try {
				SSLSocketFactory sslSocketFactory = AppUtils.getSslSocketFactory(this.appContext.getApplicationContext());
				urlConnection.setSSLSocketFactory(sslSocketFactory);

			} catch (CertificateException ce) {
				throw new IOException(this.appContext.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException nsae) {
				throw new IOException(this.appContext.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException kse) {
				throw new IOException(this.appContext.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException kme) {
				throw new IOException(this.appContext.getResources().getString(R.string.client_certificate_exception));
			}

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setRequestProperty("User-Agent", "BackupOnline-Android(" + AppUtils.getVersionName(this.appContext) + ")");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// Send request
			DataOutputStream wr = null;
			try {
				// The body is written and closed before getInputStream, which then reads the
				// response; writeBytes keeps only the low byte of each char, which is enough
				// because URL-encoded text is ASCII.
				wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.writeBytes(postData);
				wr.flush();
				wr.close();

				is = urlConnection.getInputStream();
			} catch (IOException e) {
				// On failure the writer is closed and the connection dropped before rethrowing, so
				// no connection stays open.
				if (wr != null) {
					try {
						wr.close();
					} catch (IOException closeEx) {
					}
				}
				urlConnection.disconnect();
				throw e;
			}

			// The request advertised gzip, so the stream is wrapped only when the server reports
			// that encoding; otherwise the raw stream is returned.
			String encodingType = urlConnection.getContentEncoding();
			if (encodingType != null && encodingType.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

			return is;
		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ie) {
			// make sure callers always get a message to show
			String errorMessage = ie.getMessage();
			if (errorMessage != null) {
				throw new IOException(errorMessage);
			}
			throw new IOException(this.appContext.getResources().getString(R.string.server_error_connection_msg));
		}
	}

	/**
	 * Starts a check only while the quota-full flag is set; the new task replaces whatever
	 * quotaTask held.
	 */
	private void startQuotaTask() {
		if (AppUtils.isQuotaFull(activity.getApplicationContext())) {
			quotaTask = new QuotaTask();
			quotaTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Runs on QuotaTask's background thread and returns "SUCCESS" or an error text that
	 * onQuotaTaskCompleted3 matches on. On success it stores data-center names and quota summary
	 * values in preferences. A non-empty encpassword is passed through AppUtils.encryptPassword
	 * and sent as pvtkey.
	 */
	private String fetchAccountInfo() {
		String message = "SUCCESS";

		SharedPreferences defaultSharedPreferences = AppPrefs.getPreferences();

		final String userName = defaultSharedPreferences.getString("username", "");
		final String password = defaultSharedPreferences.getString("password", "");
		defaultSharedPreferences.getString("servername", password);

		String encryptedPassword = defaultSharedPreferences.getString("encpassword", "");

		if (encryptedPassword != null && !encryptedPassword.equalsIgnoreCase("")) {
			encryptedPassword = AppUtils.encryptPassword(activity, encryptedPassword);
		}

		InputStream responseStream = null;
		ByteArrayOutputStream buffer = null;

		try {
			String host = "https://app.backup.example/appjsp/AccountInfo.jsp";
			responseStream = openAccountInfoConnection(host, userName, password, encryptedPassword);
			buffer = new ByteArrayOutputStream();
			int n;
			byte[] reponseBuffer = new byte[8192];

			// Reads until end of stream, so the whole response is held in memory before parsing.
			while ((n = responseStream.read(reponseBuffer)) >= 0) {
				buffer.write(reponseBuffer, 0, n);
			}

			reponseBuffer = buffer.toByteArray();
			String response = new String(reponseBuffer, "UTF-8");

			// A blank body skips parsing and returns ERROR_NO_RESPONSE.
			if (response.trim().equals("")) {
				message = activity.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return message;
			}

			ResponseParser responseParser = new ResponseParser(22, activity);
			responseParser.parse(response);
			String status = responseParser.getMessage();
			// On a non-SUCCESS status the parser's error description becomes the result, and the
			// raw response is logged only while the network is connected.
			if (!(status.equalsIgnoreCase("SUCCESS"))) {
				message = responseParser.getErrorDesc();
				// logging
				if (AppUtils.isNetworkConnected(appContext)) {
					if (!(status.equalsIgnoreCase("SUCCESS"))) {
						AppUtils.logServerError(appContext, host, "Error : " + response, "true");
					}
				}
				return message;
			}
			// Only the first result row is used. Optional keys default to empty and only non-empty
			// values are written, so an absent key leaves any earlier stored value in place.
			ArrayList<Hashtable<String, String>> results = responseParser.getResults();
			if (results != null && results.size() > 0) {
				Hashtable<String, String> tb = results.get(0);
				String totalQuota_byte = tb.get("totalquota");
				String usedQuota_byte = tb.get("usedquota");
				String fileCount_byte = tb.get("filecount");
				String playType_byte = tb.get("playtype");
				String enddate_byte = tb.get("enddate");
				String planCode_byte = tb.get("planCode");
				String dataCenter = tb.containsKey("data_center") ? tb.get("data_center") : "";
				String syncDataCenter = tb.containsKey("sync_datacenter") ? tb.get("sync_datacenter") : "";
				String webSocketServer = tb.containsKey("websock_server") ? tb.get("websock_server") : "";

				SharedPreferences.Editor editor = AppPrefs.getPreferences().edit();
				if(dataCenter != null && !dataCenter.isEmpty()){
					editor.putString("evs_data_center", dataCenter);}
				if(syncDataCenter != null && !syncDataCenter.isEmpty()) {
					editor.putString("sync_data_center", syncDataCenter);
				}
				if(webSocketServer != null && !webSocketServer.isEmpty()) {
					editor.putString("webSocketServerName", webSocketServer);
				}
				editor.apply();

				// totalquota alone decides whether the six summary values are written; without it
				// the data-center values are already applied, but the result becomes
				// ERROR_NO_RESPONSE, so onQuotaTaskCompleted3 takes its error path.
				if (totalQuota_byte != null) {
					SharedPreferences.Editor summaryEditor = defaultSharedPreferences.edit();
					summaryEditor.putString("synctotalquota", totalQuota_byte);
					summaryEditor.putString("syncusedquota", usedQuota_byte);
					summaryEditor.putString("syncfilecount", fileCount_byte);
					summaryEditor.putString("playtype", playType_byte);
					summaryEditor.putString("enddate", enddate_byte);
					summaryEditor.putString("typeofaccount", planCode_byte);

					summaryEditor.apply();
				} else {
					message = appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
				}

			} else {
				message = appContext.getResources().getString(R.string.ERROR_NO_RESPONSE);
			}

		} catch (ClientProtocolException cpe) {
			message = appContext.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);

		} catch (IOException ie) {
			String errorMessage = ie.getMessage();
			// String.valueOf turns a null message into "null". A refused connection becomes
			// "ACCOUNT IS UNDER MAINTENANCE", the text onQuotaTaskCompleted3 matches.
			if (String.valueOf(errorMessage).contains("Connection refused")) {
				message = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				message = appContext.getResources().getString(R.string.server_error_connection_msg);
			}

		} catch (Exception ex) {
			// Any other exception, including runtime ones such as a failed cast or parse, ends as
			// ERROR_EXCEPTION.
			message = appContext.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				if (responseStream != null) {
					responseStream.close();
				}
				if (buffer != null) {
					buffer.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return message;

	}

	/**
	 * Parses the byte count, using 0 if parsing fails, and scales it by 1024 steps, rounding to
	 * two places with half-up rounding (mode 4). Thresholds are strict, so exactly 1048576 gives
	 * "1024.0 KB". For example, "1610612736" gives "1.5 GB", "1536" gives "1.5 KB" and "abc" gives
	 * "0.0 KB".
	 */
	private String formatBytes(String bytes) {
		double value = 0.0;
		try {
			value = Double.valueOf(bytes);
		} catch (Exception ex) {
		}

		if (value > 1024 * 1024 * 1024) {
			BigDecimal bd = new BigDecimal(value / (1024 * 1024 * 1024)).setScale(2, 4);
			bytes = bd.doubleValue() + " GB";
		} else if (value > 1024 * 1024) {
			BigDecimal bd = new BigDecimal(value / (1024 * 1024)).setScale(2, 4);
			bytes = bd.doubleValue() + " MB";
		} else {
			BigDecimal bd = new BigDecimal(value / (1024)).setScale(2, 4);
			bytes = bd.doubleValue() + " KB";
		}
		return bytes;
	}

	/**
	 * The bundle becomes the fragment's arguments; onCreateView reads drive values from the
	 * activity's intent extras instead.
	 */
	public static UploadInProgressFragment newInstance(Bundle bundle) {

		UploadInProgressFragment uploadfragment = new UploadInProgressFragment();
		uploadfragment.setArguments(bundle);
		return uploadfragment;
	}

	/**
	 * Fetches the server address on a new thread using stored credentials, without waiting for or
	 * using its result.
	 */
	private void refreshServerAddress() {
		Runnable r = new Runnable() {
			public void run() {
				SharedPreferences sharedPreferences = AppPrefs.getPreferences();
				String userName = sharedPreferences.getString("username", "");
				String password = sharedPreferences.getString("password", "");
				HttpUtils.getServerAddress2(userName, password, appContext, false);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Shows dialog 25, then on a worker thread calls the onDataChanged hook, deletes entries for
	 * path via BackupUtility, notifies, fetches the service if missing, dismisses the dialog
	 * through handler and reloads. onDataChanged therefore runs off the main thread here.
	 */
	public void queueUploadFiles(final String path, final ArrayList<String> files) {

		showDialog(25);
		Runnable r = new Runnable() {
			public void run() {
				UploadInProgressFragment.this.onDataChanged();
				BackupUtility.deleteUploadsByMime(activity.getApplicationContext(), path, "0", "2");
				AppUtils.notifyBackupAllUpdated(activity.getApplicationContext());
				if (uploadService == null) {
					uploadService = ((UploadTabActivity) activity).getUploadService();
				}
				handler.sendEmptyMessage(0);
				if (loader != null) {
					loader.forceLoad();
				}

			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Follows the same dialog, worker thread, dismiss and reload sequence as queueUploadFiles, but
	 * updates the single entry for file instead of deleting by path.
	 */
	public void queueUploadFile(final String file) {

		showDialog(25);
		Runnable r = new Runnable() {
			public void run() {
				AppUtils.updateUploadEntry(activity.getApplicationContext(), file, "0", "2");
				AppUtils.notifyBackupAllUpdated(activity.getApplicationContext());
				if (uploadService == null) {
					uploadService = ((UploadTabActivity) activity).getUploadService();
				}
				handler.sendEmptyMessage(0);
				// The loader call runs only after the entry update.
				if (loader != null) {
					loader.forceLoad();
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Dismisses whatever dialog showDialog last showed, since both use the tag "dialog";
	 * exceptions are swallowed.
	 */
	public void dismissProgressDialog() {
		try {
			DialogFragment df = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			if (df != null) {
				df.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Saves the error through AppUtils, then calls onDataChanged and reloads on the caller's
	 * thread.
	 */
	public void handleUploadError(String result, int uploadType) {
		AppUtils.saveUploadError(activity.getApplicationContext(), result, uploadType);
		onDataChanged();

		if (loader != null) {
			loader.forceLoad();
		}
		if (uploadService == null) {
			uploadService = ((UploadTabActivity) activity).getUploadService();
		}

	}

	/**
	 * Keeps at most one dialog under the tag "dialog" by removing the previous one in the same
	 * transaction. If the activity is finishing it returns before show, leaving the transaction
	 * uncommitted. Callers here pass 0 for the upgrade check, 25 while queueing and 26 for the
	 * storage limit.
	 */
	public void showDialog(int type) {
		try {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}

			DialogFragment df = new FileDialogFragment(UploadInProgressFragment.this, type);
			if (activity.isFinishing()) {
				return;
			}
			df.show(ft, "dialog");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Releases the cursor by giving the adapter null.
		adapter.changeCursor(null);
	}

	@Override
	public void onTokenReceived(String output) {
		String token = "";
		dismissProgressDialog();
		if (output.indexOf(":") != -1) {
			String[] data = output.split(":");
			token = data[1];
			if (data[0].equalsIgnoreCase("SUCCESS")) {
				openDesktopAutoUrl(token);
			} else if (token.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showToast(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else if (token.equalsIgnoreCase(activity.getApplicationContext().getResources().getString(R.string.server_error_connection_msg))) {
				AppUtils.showToast2(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.server_error_connection_msg));
			} else {
				AppUtils.showToast2(activity.getApplicationContext(), token);
			}
		}
	}

	/**
	 * Empty hook, called from queueUploadFiles' worker thread as well as the main thread, so
	 * overrides must not touch views directly.
	 */
	protected void onDataChanged() {

	}

	/**
	 * When the service is not running it is only started, with no bind, so isBound stays false and
	 * serviceConnection is not used. When it is running, the adapter is refreshed and the service
	 * bound with BIND_AUTO_CREATE.
	 */
	void startOrBindUploadService() {

		if (!AppUtils.isServiceRunning(appContext, FilesUploadService.class.getName())) {
			AppLogger.appendLog(activity.getApplicationContext(), "isUploadServiceRunning is not running UploadInProgressFragment --->>>> startUploadService");
			Intent intent = new Intent(appContext, FilesUploadService.class);
			appContext.startService(intent);

		} else {
			AppLogger.appendLog(activity.getApplicationContext(), "bindService UploadInProgressFragment");
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			Intent intent = new Intent(appContext, FilesUploadService.class);
			appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			isBound = true;
		}
	}

	/**
	 * Resetting the flag stops a second unbindService call, which the platform rejects with
	 * IllegalArgumentException.
	 */
	void unbindUploadService() {
		if (isBound) {
			appContext.unbindService(serviceConnection);
			isBound = false;
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		UploadInfoDB db = new UploadInfoDB(activity.getApplicationContext());
		loadingView.setVisibility(View.VISIBLE);
		loader = new QueryCursorLoader(activity.getApplicationContext(), db, "", null, loaderSelection, null, loaderSortOrder);
		return loader;
	}

	/**
	 * The dialog shown here is dismissed in onTokenReceived once GetTokenTask, run with "upgrade",
	 * reports back.
	 */
	public void startUpgradeCheck() {

		showDialog(0);
		tokenTask = new GetTokenTask(activity.getApplicationContext(), this);
		tokenTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, "upgrade");
	}

	/**
	 * Returns "0" when a service reference can be found and null otherwise; usage is ignored.
	 */
	public String getServiceStatus(String usage) {

		if (uploadService == null) {
			uploadService = ((UploadTabActivity) activity).getUploadService();
		}

		if (uploadService != null) {
			return "0";
		}
		return null;
	}

	/**
	 * The token is appended as is, and the launch goes through this class's startActivity
	 * override, which sets startingActivity.
	 */
	public void openDesktopAutoUrl(String token) {

		String destUrl = "https://www.backup.example/desktop/Auto?token=" + token;
		final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setData(android.net.Uri.parse(destUrl));
		startActivity(intent);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		try {
			loadingView.setVisibility(View.INVISIBLE);
			if (data.getCount() > 0) {
				noFilesView.setVisibility(View.INVISIBLE);
				if (adapter == null) {
					adapter = new UploadQueueAdapter(activity.getApplicationContext(), data, UploadInProgressFragment.this);
					listView.setAdapter(adapter);
				}
				adapter.changeCursor(data);
			} else {
				noFilesView.setVisibility(View.VISIBLE);
				adapter.changeCursor(data);
				onDataChanged();
			}

			if (uploadService == null ) {
				uploadService = ((UploadTabActivity) activity).getUploadService();
			}
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread after QuotaTask and does nothing once the activity is finishing. On
	 * "SUCCESS" it rereads the quota values fetchAccountInfo stored and may call
	 * updateQuotaFullState; otherwise it reacts to the error text.
	 */
	public void onQuotaTaskCompleted3() {
		if (activity.isFinishing()) {
			return;
		}

		String result=quotaTask.getResult();

		if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			SharedPreferences sharedPreferences = AppPrefs.getPreferences();

			totalQuota = sharedPreferences.getString("synctotalquota", totalQuota);
			usedQuota = sharedPreferences.getString("syncusedquota", usedQuota);

			// The formatted texts are kept in fields; the availability test below uses the raw
			// numbers.
			totalQuotaText = formatBytes(totalQuota);
			usedQuotaText = formatBytes(usedQuota);
			Double totalQuotaInDouble = Double.parseDouble(totalQuota);
			Double usedQuotaInDouble = usedQuota.isEmpty() ? null : Double.valueOf(usedQuota);

			boolean isSpaceAvailable = false;
			// If a total was recorded when the quota was exceeded, space counts as available only
			// once the current total is larger than that recorded total. For example, recorded 5
			// GB and now 10 GB means available, while 5 GB and 5 GB does not. Without a recorded
			// total, the check is used < total, and a missing used value counts as available.
			if (sharedPreferences.contains("totalQuotaWhenQuotaExceeded")) {
				String byteValue = sharedPreferences.getString("totalQuotaWhenQuotaExceeded", usedQuota);
				Double totalQuotaWhenExceeded = Double.parseDouble(byteValue);
				isSpaceAvailable = totalQuotaWhenExceeded.doubleValue() < totalQuotaInDouble.doubleValue();
			} else {
				isSpaceAvailable = usedQuotaInDouble == null || usedQuotaInDouble.doubleValue() < totalQuotaInDouble.doubleValue();
			}
			// Only a lack of space acts here; when space is available nothing is cleared.
			if (!isSpaceAvailable) {
				updateQuotaFullState();
			}
		} else {
			Toast toast;
			// These branches wipe local account data through deleteAllData before telling the
			// user. The server-address branch only refreshes the address and shows no toast.
			if (result != null && result.toLowerCase().contains("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("INVALID USER")) {
				AppLogger.appendLog(activity, "Utility.deleteAlldata() called from UploadInProgressFragment - > onQuotaTaskCompleted() :: " + result);
				AppUtils.deleteAllData(activity);
				toast = Toast.makeText(activity, R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT);
			} else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
				AppLogger.appendLog(activity, "Utility.deleteAlldata() called from UploadInProgressFragment - > onQuotaTaskCompleted() 1:: " + result);
				AppUtils.deleteAllData(activity);
				toast = Toast.makeText(activity, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT);
			} else if (result.contains("ACCOUNT IS BLOCKED")) {
				AppLogger.appendLog(activity, "Utility.deleteAlldata() called from UploadInProgressFragment - > onQuotaTaskCompleted() 2:: " + result);
				AppUtils.deleteAllData(activity);
				toast = Toast.makeText(activity, R.string.account_blocked, Toast.LENGTH_SHORT);
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				refreshServerAddress();
				return;
			} else if (result.contains("ACCOUNT NOT YET CONFIGURED")) {
				AppLogger.appendLog(activity, "Utility.deleteAlldata() called from UploadInProgressFragment - > onQuotaTaskCompleted() 3:: " + result);
				AppUtils.deleteAllData(activity);
				toast = Toast.makeText(activity, R.string.accountnotyetconfigured, Toast.LENGTH_SHORT);
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				AppLogger.appendLog(activity, "Utility.deleteAlldata() called from UploadInProgressFragment - > onQuotaTaskCompleted() 4:: " + result);
				AppUtils.deleteAllData(activity);
				result = activity.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED);
				AppUtils.showToast2(activity, result);
				return;
			} else if (result.indexOf("Your account is temporarily unavailable") != -1) {
				result = activity.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE);
				AppUtils.showToast2(activity, result);
				return;
			} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
				AppUtils.showToast(activity, activity.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				return;
			} else if (result.equalsIgnoreCase(activity.getResources().getString(R.string.server_error_connection_msg))) {
				result = activity.getResources().getString(R.string.server_error_connection_msg);
				AppUtils.showToast2(activity, result);
				return;
			} else {
				toast = Toast.makeText(activity, result, Toast.LENGTH_SHORT);
			}

			// Reached only by branches that built a toast; the early-return branches show their
			// own message through AppUtils.
			toast.show();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
		this.activity = activity;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.upload_inprogress, container, false);
		listView = (ListView) view.findViewById(R.id.uploadinprogress_listview);
		noFilesView = (TextView) view.findViewById(R.id.no_files);
		loadingView = (TextView) view.findViewById(R.id.loading_files);
		syncEnabled = AppPrefs.getPreferences().getString("syncEnabled", syncEnabled);

		Bundle extras = activity.getIntent().getExtras();
		if (extras != null) {
			drivePath = extras.getString("drivepath");
			driveName = extras.getString("drivename");
		}
		if (extras != null) {
			backupType = extras.getString("backuptype");

		}
		adapter = new UploadQueueAdapter(activity.getApplicationContext(), null, UploadInProgressFragment.this);
		listView.setAdapter(adapter);
		getLoaderManager().initLoader(0, null, this);

		if (AppUtils.isQuotaFull(activity.getApplicationContext())) {
			quotaTask = new QuotaTask();
			quotaTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);

		}

		return view;
	}

	@Override
	public void onDestroy() {
		try {
			if (uploadReceiver != null) {
				try {
					AppUtils.unregisterReceiverSafely(activity, uploadReceiver);
				} catch (IllegalStateException | IllegalArgumentException ie) {
					ie.printStackTrace();
				}
			}
			if (!startingActivity) {
				destroyed = true;
			}
			super.onDestroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onPause() {
		// Unbinding and unregistering here pair with binding and registering in onResume.
		unbindUploadService();
		try {
			AppUtils.unregisterReceiverSafely(activity, uploadReceiver);
		} catch (IllegalStateException | IllegalArgumentException ie) {
			ie.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		bindUploadService();
		if (loader != null) {
			loader.forceLoad();
		}
		AppUtils.registerReceiverCompat(activity, uploadReceiver, new IntentFilter("com.dordero.android.idriveonline.upload.MyUploadQueue"));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * startingActivity is set true only by the two overrides below and never cleared, so once an
	 * activity is launched, onDestroy leaves destroyed false.
	 */
	boolean destroyed = false, startingActivity = false;

	@Override
	public void startActivity(Intent intent) {
		destroyed = false;
		startingActivity = true;
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		destroyed = false;
		startingActivity = true;
		super.startActivityForResult(intent, requestCode);
	}

}
