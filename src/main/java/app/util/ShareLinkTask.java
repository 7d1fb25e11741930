/*
 * Creates share links for the entries in the FileListCache history list by posting a form to an
 * HTTPS share endpoint and parsing the reply. doInBackground calls createShareLink, which reads
 * the stored credentials and lets openShareConnection build and send the request. It then splits
 * the parsed reply into path/link pairs and copies details of the first cached entry into fields
 * for the getters. The outcome text is kept in resultMessage, while onPostExecute passes the
 * pairs, the selected count and the file/folder flags to the ShareListener. The history cache is
 * read while the request is built and its entries' tags are overwritten with links.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import listeners.ShareListener;

public class ShareLinkTask extends BackgroundTask<String, Void, Void> {
	String itemType;
	String itemName="";
	String link;
	/**
	 * Flat array of alternating path and link strings, with two slots per response record; it
	 * stays null unless the server reports SUCCESS.
	 */
	private String[] shareEntries;
	 String itemUrl = "";
	 Context context;
	String accountId;
	String parentPath = "";
	String itemId = "";
	String resultMessage = "";
	/**
	 * Set to true while the request is built, when a selected entry's checksum field is "folder"
	 * or "file"; nothing in this class sets them back to false.
	 */
	private boolean hasFolders= false;
	private boolean hasFiles= false;
	private ShareListener listener;
	/**
	 * Number of history entries at request time, set in openShareConnection before the form is
	 * built.
	 */
	private int selectedCount = 0;
	public static int taskCount=0;
	/**
	 * Chooses timeline_share=1 and, when dedup is on, the full-path form of PATHS in the non-sync
	 * request.
	 */
	private boolean timelineShare;
	public  ShareLinkTask (Context context, ShareListener lis, boolean timelineShare) {
		this.context = context;
		listener = lis;
		this.timelineShare = timelineShare;
	}
	
	/**
	 * Returns "SUCCESS" or a user-facing error text. A null or empty newFile is sent as "NO", and
	 * a null share password is sent as an empty string.
	 */
	private String createShareLink(String newFile, String sharepPassword) {
		String resStr = "SUCCESS";
		
		if (newFile == null || newFile.equals(""))
			newFile = "NO";
		
		if (sharepPassword == null) {
			sharepPassword = "";
		}
		String accountUUID = "";
		SharedPreferences sp = AppPrefs.getPreferences();
		// The first history entry's date field is used as the account UUID, and a value of "1"
		// switches openShareConnection to the sync request. With an empty cache it stays empty and
		// accountId is left unchanged.
		if (FileListCache.getHistoryItems().size() > 0) {
			FileEntry fileEntry = FileListCache.getHistoryItems().get(0);
			accountUUID = fileEntry.date;
			this.accountId = accountUUID;
		}
		String userName = sp.getString("username", "");
		String password = sp.getString("password", "");
		InputStream is = null;
		ByteArrayOutputStream os = null;
		try {
			is = openShareConnection(
                    "https://app.cloudbackup.example/share/appjsp/GenerateShare_evs.jsp",
					userName, password, newFile, sharepPassword,
					accountUUID);

			// Reads the whole response into memory before decoding it as UTF-8, since the parser
			// works on a complete string.
			os = new ByteArrayOutputStream();
			int readSize;
			byte[] buf = new byte[1024];
			while ((readSize = is.read(buf)) >= 0) {
				os.write(buf, 0, readSize);
			}

			String respStr = new String(os.toByteArray(), "UTF-8");
			// A blank body is reported as no response rather than parsed.
			if (respStr.trim().equals("")) {
				resStr = context.getResources().getString(
						R.string.ERROR_NO_RESPONSE);
			} else {
				ResponseParser respParser = new ResponseParser(9, context);
				respParser.parse(respStr);
				if (respParser.getStatus().equals("SUCCESS")) {
					String links = respParser.getFileListHtml();
					// Share records are separated by three <br> tags. The array has two slots per
					// record, so records that are skipped for being empty leave null slots at the
					// end.
					String[] elements = links.split("<br><br><br>");
					shareEntries = new String[(elements.length) * 2];
					String linkValue = "";
					int k = 0;
					for (int i = 0; i < elements.length; i++) {
						String element = elements[i];
						if (element != null
								&& !(element.equalsIgnoreCase(""))) {
							// Splits each record at its last <br> and drops the one character
							// before that tag: for "A/b.txt <br>L" the tag is at index 8, so the
							// path is substring(0, 7) = "A/b.txt" and the link is "L".
							String pathValue = element.substring(0,
									(element.lastIndexOf("<br>") - 1));
							linkValue = element
									.substring(element.lastIndexOf("<br>") + 4);
							shareEntries[k] = pathValue;
							k++;
							shareEntries[k] = linkValue;
							k++;

							Iterator<FileEntry> iterator = FileListCache
									.getHistoryItems().iterator();

							// Every history entry is tagged with this link, so after the loop all
							// tags hold the link of the last record.
							while (iterator.hasNext()) {
								FileEntry itemData = iterator.next();
								itemData.tag = linkValue;
							}
						}

					}
					// Only the last link is kept in link, and the item getters are filled from the
					// first history entry, so when several entries are selected they describe only
					// that one.
					if (FileListCache.getHistoryItems().size() > 0) {
						link = linkValue;
						FileEntry item = FileListCache.getHistoryItems()
								.get(0);
						itemName = item.path;
						itemType = item.checksum;
						this.itemUrl = item.size;
						this.itemId = item.name;
						try {
							this.parentPath = item.version;
						} catch (Exception e) {
							this.parentPath = "";
						}
					}

				} else {
					resStr = respParser.getErrorMessage();

				}

			}
		} catch (IOException e) {

			// A refused connection is reported as server maintenance. Any other I/O failure,
			// including the ones rethrown by openShareConnection, maps to the generic connection
			// message.
			if (e.getMessage() != null && e.getMessage().contains("Connection refused")) {
				resStr = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				resStr = context.getResources().getString(
						R.string.server_error_connection_msg);
			}
		} catch (Exception e) {

			resStr = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// Close errors are swallowed so that they cannot replace the result text already
			// chosen.
			try {
				is.close();
				os.close();
			} catch (Exception e) {
			}
		}

		return resStr;
	}

	/**
	 * Builds a URL-encoded form body, POSTs it and returns the response stream, wrapped in a gzip
	 * decoder when the server says so. Each value goes through URLEncoder, so an "&" or "=" in a
	 * name or password cannot split a field.
	 */
	private InputStream openShareConnection(String urlStr, String userName,
			String password, String newFile, String sharePassword, String AUUID)
			throws IOException {
		String formUrl = "";
		StringBuilder sbFormUrl = new StringBuilder();
		String devId = "0";

		boolean isEditedShare = false;
		try {
			this.selectedCount = FileListCache.getHistoryItems().size();

			// A value of "1" selects the sync share request
			if (!"".equals(AUUID) && AUUID.equalsIgnoreCase("1")) {
				isEditedShare = true;
			}

			// In the sync request WRITE and NEWFILE both carry newFile, and HID, timeline_share
			// and DEDUP are not sent.
			if (isEditedShare) {
				sbFormUrl.append("USERNAME=");
				sbFormUrl.append(URLEncoder.encode(userName, "UTF-8"));
				sbFormUrl.append("&PASSWORD=");
				sbFormUrl.append(URLEncoder.encode(password, "UTF-8"));
				sbFormUrl.append("&SYNC=");
				sbFormUrl.append(URLEncoder.encode("YES", "UTF-8"));
				sbFormUrl.append("&PPASSWORD=");
				sbFormUrl.append(URLEncoder.encode(sharePassword, "UTF-8"));
				sbFormUrl.append("&WRITE=");
				sbFormUrl.append(URLEncoder.encode(newFile, "UTF-8"));
				sbFormUrl.append("&NEWFILE=");
				sbFormUrl.append(URLEncoder.encode(newFile, "UTF-8"));
				sbFormUrl.append("&NEW=");
				sbFormUrl.append(URLEncoder.encode("YES", "UTF-8"));

				for (FileEntry listItem : FileListCache.getHistoryItems()) {
					FileEntry out = listItem;
					String path = out.path;

					// Folders are sent with a trailing "/". Both request branches record whether
					// files or folders were selected so the listener can be told.
					if (out.checksum.equalsIgnoreCase("folder")) {
						path = path + "/";
						hasFolders = true;
					}

					if (out.checksum.equalsIgnoreCase("file")) {
						hasFiles = true;
					}
					sbFormUrl.append("&PATHS=");
					sbFormUrl.append(URLEncoder.encode(path, "UTF-8"));
				}

				formUrl = sbFormUrl.toString();

			} else {
				sbFormUrl.append("USERNAME=");
				sbFormUrl.append(URLEncoder.encode(userName, "UTF-8"));
				sbFormUrl.append("&PASSWORD=");
				sbFormUrl.append(URLEncoder.encode(password, "UTF-8"));
				sbFormUrl.append("&PPASSWORD=");
				sbFormUrl.append(URLEncoder.encode(sharePassword, "UTF-8"));
				sbFormUrl.append("&NEWFILE=");
				sbFormUrl.append(URLEncoder.encode(newFile, "UTF-8"));
				sbFormUrl.append("&NEW=");
				sbFormUrl.append(URLEncoder.encode("YES", "UTF-8"));
				// HID is always sent as zero
				sbFormUrl.append("&HID=");
				sbFormUrl.append(URLEncoder.encode(devId, "UTF-8"));
				if (this.timelineShare) {
					sbFormUrl.append("&timeline_share=");
					sbFormUrl.append((URLEncoder.encode("1", "UTF-8")));
				}else{
					sbFormUrl.append("&timeline_share=");
					sbFormUrl.append((URLEncoder.encode("0", "UTF-8")));
				}
				// With dedup on, each PATHS value is prefixed with the entry's version field.
				// Timeline shares keep the full path, while other shares pass the path through
				// AppUtils.getPathSuffix first.
				String dedupstr = AppUtils.getDedupSetting(context);
				if (dedupstr.equalsIgnoreCase("yes")) {

					sbFormUrl.append("&DEDUP=");

					sbFormUrl.append(URLEncoder.encode("YES", "UTF-8"));
				}
				for (FileEntry listItem : FileListCache.getHistoryItems()) {
					FileEntry out = listItem;
					String path = out.path;

					if (out.checksum.equalsIgnoreCase("folder")) {
						path = path + "/";
						hasFolders = true;
					}

					if (out.checksum.equalsIgnoreCase("file")) {
						hasFiles = true;
					}

					if (dedupstr.equalsIgnoreCase("yes")) {

						if(timelineShare){
							sbFormUrl.append("&PATHS=");
							path = out.version + path;
							path = URLEncoder.encode(path, "UTF-8");
							sbFormUrl.append(path);
						}
						else
						{
							sbFormUrl.append("&PATHS=");
							String temppath=path;
							temppath = AppUtils.getPathSuffix(path);
							temppath = out.version + temppath;
							path = URLEncoder.encode(temppath, "UTF-8");
							sbFormUrl.append(path);
						}

					}

					else {
						sbFormUrl.append("&PATHS=");
						path = URLEncoder.encode(path, "UTF-8");

						sbFormUrl.append(path);

					}

				}

				formUrl = sbFormUrl.toString();
			}

			// Only HTTPS URLs work here, because the connection is cast to HttpsURLConnection.
			HttpsURLConnection conn = (HttpsURLConnection) new URL(urlStr)
					.openConnection();
			
			try {
				// Each certificate or key setup failure becomes an IOException carrying the same
				// localized message.
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context
						.getApplicationContext()));
			} catch (CertificateException e1) {
				throw new IOException(
						context.getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e1) {

				throw new IOException(
						context.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e1) {
				throw new IOException(
						context.getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e1) {
				throw new IOException(
						context.getResources().getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			// Honour gzip responses
			conn.setRequestProperty("Accept-Encoding", "gzip");

			conn.setRequestProperty("User-Agent",
					"CloudBackup-Android(" +AppUtils.getVersionName(context) +  ")");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// writeBytes keeps only the low byte of each char, and the URL-encoded form is plain
			// ASCII, so no characters are lost.
			DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			os.writeBytes(formUrl);
			os.flush();
			os.close();
			InputStream in = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			// Take action from HTTP content encoding
			in = (encoding != null && encoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(
					in) : in;
			return in;

		} catch (IOException e) {
			// I/O errors are rethrown with their message. An error with a null message falls
			// through to the generic connection error below, and that is the only way that line is
			// reached.
			String errMsg = e.getMessage();
			if (errMsg != null) {
				throw new IOException(errMsg);
			}
		}
		throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
	}

	/**
	 * Link from the last parsed record; it is null until a response has succeeded.
	 */
	public String getLink() {
		return this.link;
	}

	/**
	 * Hands the listener shareEntries, which is null unless the server returned SUCCESS, along
	 * with the selection count and the file/folder flags. The outcome text has to be read
	 * separately through getResultMessage.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (listener != null) {

			listener.onShareLinksCreated(shareEntries,
					this.selectedCount, hasFolders, hasFiles);
		}
	}

	/**
	 * Expects param[0] to hold the new-file value and param[1] the share password. When no network
	 * is reachable, no request is made and resultMessage holds the no-internet text.
	 */
	@Override
	protected Void doInBackground(String... param) {
		if (AppUtils.isInternetReachable(context))
			resultMessage = createShareLink(param[0], param[1]);
		else {
			resultMessage = context.getResources().getString(
					R.string.NO_INTERNET_CONNECTION);

		}
		return null;
	}

	/**
	 * These values are copied from the first history entry after a successful response; until then
	 * they keep their defaults (empty strings, or null for the item type and account id).
	 */
	public String getItemUrl() {
		return itemUrl;
	}

	public String getAccountId() {
		return this.accountId;
	}

	public String getParentPath() {
		return this.parentPath;
	}

	public String getItemType() {
		return this.itemType;
	}

	public String getItemId() {
		return this.itemId;
	}

	public String getItemName() {
		return this.itemName;
	}
	
	public String getResultMessage() {
		return resultMessage;
	}
}
