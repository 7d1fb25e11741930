/*
 * Runs a share request in the background for the items in the file-list cache's history list, then
 * hands the parsed share entries to a listener. doInBackground checks that the network is
 * reachable and calls requestShare. requestShare takes the first history item's date as a mode and
 * has openShareConnection build a form-encoded POST body of credentials and item paths and open an
 * HTTPS stream. It then drains that stream and parses the XML reply. Parsing fills entries and
 * several string fields that the getters expose, so those getters return meaningful values only
 * after the run finishes.
 */
package account;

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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import listeners.ShareListener;

import util.AppPrefs;
import app.util.AppLogger;
import util.AppUtils;
import app.util.BackgroundTask;
import app.util.FileEntry;
import app.util.FileListCache;
import app.util.ResponseParser;

public class ShareEmailTask extends BackgroundTask<String, Void, Void>  {
	Context context;
	/**
	 * Picks the timeline_share value sent in both request branches: true sends 1, false sends 0.
	 */
	boolean shareFlag;
	private ShareListener listener;
    /**
     * Used only when dedup is on in the non-"1" branch: true prefixes the full path with the
     * entry's version, false prefixes only AppUtils.getPathSuffix of the path.
     */
    private boolean timelineFlag;
	
	public ShareEmailTask(Context ctx,ShareListener itemListener,boolean flag, boolean shareFlag) {
		this.context = ctx;
		this.listener=itemListener;
        this.timelineFlag = flag;
		this.shareFlag=shareFlag;
	}
	
	/**
	 * name, type, link, info and prefix are copied from the first history entry after a SUCCESS
	 * reply; resultMessage is set by doInBackground.
	 */
	String name = "", link = "", prefix = "", info = "", resultMessage = "", type;
	/**
	 * Flat array of alternating name and id values, sized at twice the number of split chunks;
	 * skipped empty chunks leave null slots at the end.
	 */
	private String[] entries;
	String lastPath;
	/**
	 * Set to true by openShareConnection when any history entry's checksum is "folder" or "file";
	 * nothing here sets them back to false.
	 */
	private boolean folderFlag = false,fileFlag=false;
    private int itemCount=0;
    /**
     * Holds the first history item's date, the same value sent as the mode.
     */
    String shareId;

	/**
	 * Returns "SUCCESS" or a message string and does not throw: IOExceptions map to a maintenance
	 * or connection message, and anything else maps to ERROR_EXCEPTION.
	 */
	private String requestShare() {

        String _result = "SUCCESS";
        SharedPreferences prefs = AppPrefs.getPreferences();
        String mode = "";
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        // With an empty history, mode stays "" so openShareConnection takes its second branch and
        // sends no PATHS parameters.
        if(FileListCache.getHistoryItems().size() > 0) {
            mode = FileListCache.getHistoryItems().get(0).date;
            shareId = mode;
        }
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        try {
            String URL_GET_FILE_LIST = "https://app.cloudstore.example/appjsp/GenerateShare_evs_collab.jsp";
            is = openShareConnection(URL_GET_FILE_LIST, username, password,
                    mode);
            baos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int count = 0;
            while ((count = is.read(data)) >= 0) {
                baos.write(data, 0, count);
            }
            byte[] bFileArray = baos.toByteArray();

            String response = new String(bFileArray, "UTF-8");
            // A blank body returns ERROR_NO_RESPONSE at once; the finally block still closes the
            // streams.
            if (response.trim().equals("")) {
                return context.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                ResponseParser parser = new ResponseParser(9,
                        context);
                parser.parseXmlString(response);
                String result = parser.getMessage();
                AppLogger.appendLog(context, "ShareEmailTask response  = "
                        + result);
                if (result.equals("SUCCESS")) {
                    String _list = parser.getFileListHtml();
                    // Chunks are separated by three br tags, and each chunk ends with a br tag
                    // followed by the id. For "report.pdf <br>abc", lastIndexOf gives 11, the name
                    // is substring(0, 10) = "report.pdf" because the character before the tag is
                    // dropped, and the id is substring(15) = "abc". A chunk with no br tag gives
                    // substring(0, -2), which throws and ends in ERROR_EXCEPTION.
                    String splittedItems[] = _list.split("<br><br><br>");

                    this.entries = new String[splittedItems.length * 2];
                    int i = 0, j = 0;
                    String id = "";
                    for (i = 0; i < splittedItems.length; i++) {
                        String splittedItem = splittedItems[i];
                        if (splittedItem == null || splittedItem.equalsIgnoreCase(""))
                            continue;
                        String name = splittedItem.substring(0, splittedItem.lastIndexOf("<br>") - 1);
                        id = splittedItem.substring(splittedItem.lastIndexOf("<br>") + 4);

                        this.entries[j++] = name;
                        this.entries[j++] = id;

						// Overwrites every history entry's tag on each pass, so after the loop all
						// entries carry the id of the last non-empty chunk.
						for (FileEntry fileEntry : FileListCache.getHistoryItems()) {
							fileEntry.tag = id;
						}
                    }
                    // lastPath gets the last parsed id; the first history entry's path, checksum,
                    // size, name and version fill name, type, link, info and prefix.
                    if(FileListCache.getHistoryItems().size()>0) {
                        lastPath = id;
                        FileEntry entry = FileListCache.getHistoryItems().get(0);
                        name = entry.path;
                        type = entry.checksum;
                        link = entry.size;
                        info = entry.name;
                        try {
                            prefix = entry.version;
                        } catch (Exception e) {
                            prefix = "";
                        }
                    }
                } else {
                    _result = parser.getErrorDesc();
                    AppLogger.appendLog(context, "ShareEmailTask  parser result error message  = " + _result);
                }
            }
        } catch (IOException e) {
			// Exceptions rethrown by openShareConnection keep their message, so a "Connection
			// refused" text from the socket reaches this check.
			String msg = e.getMessage();
			if (msg != null && msg.contains("Connection refused")) {
				_result = "ACCOUNT IS UNDER MAINTENANCE";
			} else {
				_result = context.getResources().getString(R.string.server_error_connection_msg);
			}
		} catch (Exception e) {
			_result = context.getResources().getString(R.string.ERROR_EXCEPTION);
		} finally {
			// If the connection failed, is is null and is.close() throws; the empty catch absorbs
			// that, and baos is then left unclosed.
			try {
				is.close();
				baos.close();
			} catch (Exception e) {
			}
		}
		return _result;
	}

	public String getShareId() {
		return shareId;
	}

	/**
	 * Builds the body in one of two ways. Mode "1" adds SYNC=YES and sends plain paths. Any other
	 * mode, including "", adds DEDUP=YES when the dedup setting is "yes" and may prefix paths with
	 * the entry version. The method returns the response stream, which the caller must close.
	 */
	private InputStream openShareConnection(String url, String username,
			String password, String mode) throws IOException {
		String urlParam = null;
		StringBuilder strBuilder = new StringBuilder();
		try {
            // Recorded before building the body, so the listener receives the count even when the
            // request later fails.
            itemCount = FileListCache.getHistoryItems().size();

			if (!"".equals(mode) && mode.equalsIgnoreCase("1")) {
				strBuilder.append("USERNAME=").append(
						URLEncoder.encode(username, "UTF-8"));
				strBuilder.append("&PASSWORD=").append(
						URLEncoder.encode(password, "UTF-8"));
				strBuilder.append("&SYNC=").append(
						URLEncoder.encode("YES", "UTF-8"));
				strBuilder.append("&NEW=").append(
						URLEncoder.encode("YES", "UTF-8"));
				strBuilder.append("&description=").append(
						URLEncoder.encode("", "UTF-8"));
                if(shareFlag) {
                    strBuilder.append("&timeline_share=").append(URLEncoder.encode("1", "UTF-8"));
                }
                else {
                    strBuilder.append("&timeline_share=").append(URLEncoder.encode("0", "UTF-8"));
                }

                for (FileEntry entry : FileListCache.getHistoryItems()) {
					String fileEntryPath = entry.path;
					// Folders get a trailing slash, for example "/Docs" is sent as "/Docs/"; file
					// entries are sent unchanged.
					if (entry.checksum.equalsIgnoreCase("folder")) {
						fileEntryPath = fileEntryPath + "/";
                        folderFlag = true;
					}
                    if(entry.checksum.equalsIgnoreCase("file") ) {
                        fileFlag = true;
                    }
					strBuilder.append("&PATHS=").append(URLEncoder.encode(fileEntryPath, "UTF-8"));
				}
			}
			else {
				strBuilder.append("USERNAME=").append(
						URLEncoder.encode(username, "UTF-8"));
				strBuilder.append("&PASSWORD=").append(
						URLEncoder.encode(password, "UTF-8"));
				strBuilder.append("&NEW=").append(
						URLEncoder.encode("YES", "UTF-8"));
				strBuilder.append("&description=").append(
						URLEncoder.encode("", "UTF-8"));
                if(shareFlag) {
                    strBuilder.append("&timeline_share=").append(URLEncoder.encode("1", "UTF-8"));
                }
                else {
                    strBuilder.append("&timeline_share=").append(URLEncoder.encode("0", "UTF-8"));
                }
                String dedup= AppUtils.getDedupSetting(context);
                if(dedup.equalsIgnoreCase("yes")) {
                    strBuilder.append("&DEDUP=").append(URLEncoder.encode("YES", "UTF-8"));
                }

                for (FileEntry entry : FileListCache.getHistoryItems()) {
					String fileEntryPath = entry.path;
					if (entry.checksum.equalsIgnoreCase("folder")) {
						fileEntryPath = fileEntryPath + "/";
                        folderFlag = true;
					}
                    if(entry.checksum.equalsIgnoreCase("file")) {
                        fileFlag = true;
                    }
                    if (dedup.equalsIgnoreCase("yes")) {
                        if (timelineFlag) {
                            strBuilder.append("&PATHS=").append(URLEncoder.encode(entry.version+fileEntryPath, "UTF-8"));
                        }
                        else {
                            strBuilder.append("&PATHS=").append(URLEncoder.encode(entry.version + AppUtils.getPathSuffix(fileEntryPath), "UTF-8"));
                        }
                    } else {
                        strBuilder.append("&PATHS=").append(URLEncoder.encode(fileEntryPath, "UTF-8"));
                    }

				}
			}
		} catch (IOException e) {
			// Encoding errors are rethrown with their own message, or with the connection message
			// when that message is null.
			String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}
		urlParam = strBuilder.toString();

        URL obj = null;
		HttpsURLConnection con = null;
		try {
			obj = new URL(url);
			con = (HttpsURLConnection) obj.openConnection();

			try {
                // The four checked security exceptions all become an IOException with the
                // certificate message, so requestShare's IOException branch handles them.
                con.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
            } catch (CertificateException e1) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e1) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e1) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e1) {
                throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
            }

			// optional default is GET
			con.setRequestMethod("POST");
			// Asks for gzip; the reply is wrapped in a GZIPInputStream only when the server's
			// Content-Encoding says gzip.
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setRequestProperty("User-Agent", "CloudStore-Android(" + AppUtils.getVersionName(context) + ")");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			// The whole body is written and the output closed before getInputStream reads the
			// response.
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			try {
				wr.writeBytes(urlParam);
				wr.flush();
			} finally {
				wr.close();
			}
			InputStream is = null;
			is = con.getInputStream();
            String encoding = con.getContentEncoding();
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
			return is;
		} catch (IOException e) {
			// Disconnects on failure and replaces a null message with the generic connection
			// message.
			if (con != null) {
				con.disconnect();
			}
			String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(context.getResources().getString(R.string.server_error_connection_msg));
			}
		}
	}

	@Override
	protected void onPostExecute(Void res) {
		super.onPostExecute(res);
		if (listener != null)
			listener.onShareResult(entries,itemCount,folderFlag,fileFlag);
	}

	@Override
	protected Void doInBackground(String... params) {
		// resultMessage ends up as requestShare's result or the no-internet string; params are
		// ignored.
		if (AppUtils.isInternetReachable(context))
			resultMessage = requestShare();
		else
			resultMessage = context
					.getResources()
					.getString(R.string.NO_INTERNET_CONNECTION);
		return null;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public String getLastPath() {
		return lastPath;
	}
}
