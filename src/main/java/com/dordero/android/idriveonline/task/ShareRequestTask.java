package com.dordero.android.idriveonline.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.ResponseParser;
import com.dordero.android.idriveonline.util.ArrayListContainer;
import com.dordero.android.idriveonline.util.ShareInfo;
import listeners.ShareCallback;

/**
 * Shares the items held in ArrayListContainer's files for share with collaborators by e-mail
 * (GenerateShare_evs_collab), as ShareEmailTask does for a link, adding the recipients, the note
 * and whether they may edit. The parameters of executeRequest are {edit access "YES"/"NO", share
 * id, recipient addresses, note}. The callback gets the name/link pairs of the created shares;
 * getResultMessage() holds "SUCCESS" or the error text.
 */
public class ShareRequestTask extends BackgroundTask<String, Void, String[]> {

	private static final String URL_SHARE = "https://app.cloudstore.example/appjsp/GenerateShare_evs_collab.jsp";

	private final Context context;
	private final ShareCallback callback;
	private final boolean timelineShare;
	private final boolean syncShare;
	private String resultMessage = "";

	public ShareRequestTask(Context context, ShareCallback callback, boolean timelineShare, boolean syncShare) {
		this.context = context;
		this.callback = callback;
		this.timelineShare = timelineShare;
		this.syncShare = syncShare;
	}

	/**
	 * Starts the request of the given kind (RequestCodes) in the background.
	 */
	public void executeRequest(int requestCode, String[] params) {
		executeOnExecutor(EXECUTOR, params);
	}

	public String getResultMessage() {
		return resultMessage;
	}

	@Override
	protected String[] doInBackground(String... params) {
		if (!AppUtils.isNetworkConnected(context)) {
			resultMessage = context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
			return null;
		}
		String allowEdit = params.length > 0 ? params[0] : "";
		String recipients = params.length > 2 ? params[2] : "";
		String note = params.length > 3 ? params[3] : "";
		InputStream is = null;
		try {
			is = openConnection(buildForm(allowEdit, recipients, note));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int count;
			while ((count = is.read(data)) >= 0) {
				baos.write(data, 0, count);
			}
			String response = new String(baos.toByteArray(), "UTF-8");
			if (response.trim().equals("")) {
				resultMessage = context.getResources().getString(R.string.ERROR_NO_RESPONSE);
				return null;
			}
			ResponseParser parser = new ResponseParser(9, context);
			parser.parseXmlString(response);
			if (!"SUCCESS".equals(parser.getMessage())) {
				resultMessage = parser.getErrorDesc();
				return null;
			}
			resultMessage = "SUCCESS";
			// Entries are separated by three <br> tags; the last <br> of an entry splits the name
			// (with one trailing character) from the link, as in ShareEmailTask.
			String[] items = parser.getFileListHtml().split("<br><br><br>");
			String[] entries = new String[items.length * 2];
			int j = 0;
			for (String item : items) {
				if (item == null || item.equals("") || item.lastIndexOf("<br>") < 1)
					continue;
				entries[j++] = item.substring(0, item.lastIndexOf("<br>") - 1);
				entries[j++] = item.substring(item.lastIndexOf("<br>") + 4);
			}
			return entries;
		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg != null && msg.contains("Connection refused")) {
				resultMessage = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				resultMessage = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			resultMessage = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String[] result) {
		super.onPostExecute(result);
		if (callback == null)
			return;
		if ("SUCCESS".equals(resultMessage)) {
			callback.onShareResult(result);
		} else {
			callback.onError(resultMessage);
			callback.onShareResult(result);
		}
	}

	private String buildForm(String allowEdit, String recipients, String note) throws IOException {
		SharedPreferences prefs = AppPrefs.getPreferences();
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		// The first item's is_fromSync is "1" for items of the Sync drive.
		String mode = ArrayListContainer.getFilesForShare().size() > 0 ? ArrayListContainer.getFilesForShare().get(0).is_fromSync : "";
		boolean sync = syncShare || "1".equalsIgnoreCase(mode);
		StringBuilder form = new StringBuilder();
		form.append("USERNAME=").append(URLEncoder.encode(username, "UTF-8"));
		form.append("&PASSWORD=").append(URLEncoder.encode(password, "UTF-8"));
		if (sync) {
			form.append("&SYNC=").append(URLEncoder.encode("YES", "UTF-8"));
		}
		form.append("&NEW=").append(URLEncoder.encode("YES", "UTF-8"));
		form.append("&WRITE=").append(URLEncoder.encode(allowEdit, "UTF-8"));
		form.append("&description=").append(URLEncoder.encode(note, "UTF-8"));
		form.append("&rec_email=").append(URLEncoder.encode(recipients, "UTF-8"));
		form.append("&m_from=").append(URLEncoder.encode(username, "UTF-8"));
		form.append("&timeline_share=").append(URLEncoder.encode(timelineShare ? "1" : "0", "UTF-8"));
		boolean dedup = !sync && AppUtils.getDedupSetting(context).equalsIgnoreCase("yes");
		if (dedup) {
			form.append("&DEDUP=").append(URLEncoder.encode("YES", "UTF-8"));
		}
		for (ShareInfo entry : ArrayListContainer.getFilesForShare()) {
			String path = entry.filePath;
			if (entry.fileType.equalsIgnoreCase("folder")) {
				path = path + "/";
			}
			if (dedup) {
				path = entry.deviceId + (timelineShare ? path : AppUtils.getPathSuffix(path));
			}
			form.append("&PATHS=").append(URLEncoder.encode(path, "UTF-8"));
		}
		return form.toString();
	}

	private InputStream openConnection(String form) throws IOException {
		HttpsURLConnection con = (HttpsURLConnection) new URL(URL_SHARE).openConnection();
		try {
			con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
		} catch (Exception e) {
			throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
		}
		con.setRequestMethod("POST");
		con.setRequestProperty("Accept-Encoding", "gzip");
		con.setRequestProperty("User-Agent", "CloudStore-Android(" + AppUtils.getVersionName(context) + ")");
		con.setUseCaches(false);
		con.setDoInput(true);
		con.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.writeBytes(form);
		wr.flush();
		wr.close();
		InputStream is = con.getInputStream();
		String enc = con.getContentEncoding();
		if (enc != null && enc.equalsIgnoreCase("gzip")) {
			is = new GZIPInputStream(is);
		}
		return is;
	}
}
