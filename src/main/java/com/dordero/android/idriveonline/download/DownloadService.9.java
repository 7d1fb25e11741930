package com.dordero.android.idriveonline.download;

import android.app.IntentService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class DownloadService extends IntentService {

	private URL url;
    private SharedPreferences settings;
    private List<String> restoreList;
    private Context mContext;
    private Long contentLength;
    private String strRestoreStatus = "";
    private String strDeleteFile = "", strResult = "";
    /**
     * Set from outside the download loop and read between chunks, so it must be volatile. Every
     * return path resets it to false so the next download starts uncancelled.
     */
    private volatile boolean isCancelled = false;
    private String TEMP_FILENAME = "favtempfile.file";
    private String TAG = DownloadService.class.getName();

	private InputStream openHttpConnectionForFileDownload(String strServer, String username,
			String password, String path, String version, String fileName,
			Long offSet, String strSDSS, String dedup, String deviceId, String relativePath)
			throws IOException {
		InputStream in = null;
		try {

			StringBuilder postParms = new StringBuilder();
			postParms.append("uid=");
			postParms.append(URLEncoder.encode(username, "UTF-8"));
			postParms.append("&pwd=");
			postParms.append(URLEncoder.encode(password, "UTF-8"));
			postParms.append("&version=");
			postParms.append(URLEncoder.encode(version, "UTF-8"));

			if (dedup.equalsIgnoreCase("yes") && !relativePath.equals("1")) {
				postParms.append("&p=");
				postParms.append(URLEncoder
						.encode(Utility.getFilePathforDedupUsers(path), "UTF-8"));
				postParms.append("&device_id=");
				postParms.append(URLEncoder.encode(deviceId, "UTF-8"));
			} else {
				postParms.append("&p=");
				postParms.append(URLEncoder.encode(path, "UTF-8"));
			}

			if (!fileName.equals("")) {
				postParms.append("&pvtkey=");
				postParms.append(URLEncoder.encode(fileName, "UTF-8"));
			}

			// The URL is built only on the first call. Later calls reuse it whatever strServer
			// they pass.
			if (url == null) {
				url = new URL(strServer);
			}
			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			try {
				// The four certificate failures are turned into one IOException with a single
				// localized message, so callers handle only IOException.
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));

			} catch (CertificateException ce) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException nsae) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException kse) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException kme) {
				throw new IOException(mContext.getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// Asking for an uncompressed body keeps the received byte count equal to file bytes,
			// so Range offsets and the appended temp file stay aligned.
			conn.setRequestProperty("Accept-Encoding", "identity");
			// With an empty end value the range is open-ended. An offset of 1000 gives
			// "bytes=1000-", meaning byte 1000 to the end.
			conn.setRequestProperty("Range", "bytes=" + offSet + "-"
					+ strSDSS);

			conn.setRequestProperty("User-Agent",
					"IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");

			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// All request properties must be set before this point, because opening the output
			// stream connects.
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(postParms.toString());
			wr.flush();
			wr.close();

			in = conn.getInputStream();
			// The caller treats the body as an XML error when this header is "ERROR". Null becomes
			// "" so that equalsIgnoreCase never runs on null.
			strRestoreStatus = conn
					.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}
			// contentLength is the full file size. With offset 1000 and 4000 bytes returned it is
			// 5000. getContentLength gives -1 when the header is absent.
			if (offSet == 0) {
				contentLength = (long) conn.getContentLength();
			}else {
				contentLength = offSet + conn.getContentLength();
			}

		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg != null) {
				throw new IOException(msg);
			} else {
				throw new IOException(getResources().getString(
						R.string.server_error_connection_msg));
			}
		} catch (Exception ex) {
			AppLogger.log(mContext, TAG + "  Exception :: " + Utility.getStackTrace(ex));
		}

		return in;
	}

    /**
     * Downloads into a temp file in the local folder, resuming from its size, then renames it to
     * strFileName. Returns "SUCCESS", "ERROR" on cancel, or a message for display, and adds the
     * final path to restoreList on success.
     */
    private String getFileFromServerFromShare(String strFileName, String strUname, String filePath, String version, String strLocalPath, boolean isSharedByMe, String strSharedPath) {
        String strDownloadPath = strLocalPath;
        String strDedup = "no";
        File mFile;
        InputStream inputStream = null;
        FileOutputStream mFileOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        File mShareFolder;
        Environment.getExternalStorageDirectory();
        String userName = "";
        String password = "";
        Long localFileSize = 0l;
        if (settings == null) {
            settings = mContext.getSharedPreferences(
                    "IDrivePrefFile",
                    Context.MODE_PRIVATE);
        }
        strDedup = settings.getString("dedup", "no");
        // The trailing slash lets the shared-path removal below match "name/". For example,
        // "/a/Docs" with shared path "Docs" becomes "/a/Docs/" and then "/a/".
        if (!strLocalPath.endsWith("/")) {
            strDownloadPath = strLocalPath + "/";
        }
        if (!strSharedPath.isEmpty() && strDownloadPath.contains(strSharedPath)) {
            strDownloadPath = strDownloadPath.replace(strSharedPath + "/", "");
        }
        mShareFolder = new File(Utility.modifiedStringForLinuxSystem(strDownloadPath));

        if (!mShareFolder.exists()) {
            mShareFolder.mkdirs();
        }
        mFile = new File(mShareFolder + "/" + Utility.modifiedStringForLinuxSystem(strFileName));
        try {
            // Rejects a file name that resolves outside mShareFolder, such as one containing
            // "../". A canonicalization failure is treated the same way.
            if (!isInsideFolder(mShareFolder, mFile)) {
                strResult = getResources().getString(
                        R.string.ERROR_DOWNLOADING_FILE);
                return strResult;
            }
        } catch (IOException e) {
            strResult = getResources().getString(
                    R.string.ERROR_DOWNLOADING_FILE);
            return strResult;
        }
        // Any existing file with the target name is removed before downloading and is not brought
        // back if the download fails.
        if (mFile.exists() && mFile.canRead()) {
            mFile.delete();
        }

        try {

            // A partly downloaded temp file sets the offset to resume from
            File mTempFile = new File(
                    mShareFolder + File.separator + TEMP_FILENAME);
            // The temp file's size becomes the Range start and the starting progress value. A
            // non-numeric size makes parseLong throw, which ends up in the generic catch below.
            if (mTempFile.exists()) {
                String strSize = Utility.getFileSize(mShareFolder + "/"
                        + TEMP_FILENAME);
                localFileSize = Long.parseLong(strSize);
            }
            String strTempPath = filePath;

            if (isSharedByMe) {
                String idriveServer = settings.getString(
                        "servername",
                        "");
                String idriveSyncServer = settings.getString(
                        "idrive_sync_server_address",
                        "");
                String strShareServer = settings.getString(
                        "shareevsserver",
                        "");
                String strPvtKey = settings.getString("encpassword", "");
                // A share on the sync server uses the sync credentials and sends no shared path or
                // dedup flag. Otherwise the main account credentials are used.
                if (strShareServer.equalsIgnoreCase(idriveSyncServer)) {
                    userName = settings.getString(
                            "idrivesync_username",
                            "");
                    password = settings.getString(
                            "idrivesync_password",
                            "");
                    inputStream = openHttpConnectionForFileDownload_sharedByMe(
                            "https://" + idriveSyncServer
                                    + "/sc/evs/downloadFile",
                            userName, password, strTempPath, version,
                            localFileSize, "", strPvtKey, "",
                            "", "1");
                } else {
                    userName = settings.getString(
                            "username", "");
                    password = settings.getString(
                            "password", "");
                    inputStream = openHttpConnectionForFileDownload_sharedByMe(
                            "https://" + idriveServer
                                    + "/sc/evs/downloadFile",
                            userName, password,
                            strTempPath,
                            version, localFileSize, "",
                            strPvtKey, strSharedPath, strDedup, "0");
                }
            } else {

                String strShareEVS = settings.getString(
                        "shareevsserver", "");
                String strShareCookie = settings.getString(
                        "sharecookie", "");
                inputStream = openHttpConnectionForFileDownload_share(
                        "https://" + strShareEVS
                                + "/sc/evs/downloadFile",
                        strShareCookie, strTempPath, version,
                        localFileSize, "", strSharedPath, strDedup);
            }

            String mFileName = "";

            // An error body is read fully into memory and parsed as XML. The temp file is left
            // untouched.
            if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                byteArrayOutputStream = new ByteArrayOutputStream();
                try {

                    byte bt[] = new byte[8192];

                    int nRead = 0;
                    while ((nRead = inputStream.read(bt)) >= 0) {
                        byteArrayOutputStream.write(bt, 0, nRead);
                    }
                    byte[] resByteArray = byteArrayOutputStream
                            .toByteArray();
                    String strXML = new String(resByteArray, "UTF-8");
                    if (strXML.trim().equals("")) {
                        strResult = getResources().getString(
                                R.string.ERROR_NO_RESPONSE);
                    } else {
                        XMLParser parser = new XMLParser(
                                8, mContext);
                        parser.parseDocument(strXML);
                        strResult = parser.getErrorMessage();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    byteArrayOutputStream.close();
                }

            } else {
                try {
                    strDeleteFile = mShareFolder + "/" + TEMP_FILENAME;
                    // Append mode places resumed bytes after those already in the temp file.
                    mFileOutputStream = new FileOutputStream(
                            strDeleteFile, true);
                    mFileName = strFileName;

                } catch (Exception e) {
                    // The fallback writes a fresh file that keeps only the extension. "a.pdf"
                    // keeps "pdf". A name without a dot keeps the whole name, since lastIndexOf
                    // gives -1 and the substring starts at 0.
                    mFileName = "sdsdsdf."
                            + strFileName.substring(strFileName
                            .lastIndexOf(".") + 1);
                    strDeleteFile = mShareFolder + "/" + mFileName;
                    mFileOutputStream = new FileOutputStream(
                            strDeleteFile);
                }

                // Cancelling here or inside the loop keeps the partial temp file, so a later
                // attempt resumes from its size.
                if (isCancelled) {
                    inputStream.close();
                    mFileOutputStream.close();
                    isCancelled = false;
                    return "ERROR";
                }
                byte bt[] = new byte[8192];
                int nRead = 0;
                Long progress = localFileSize;
                while ((nRead = inputStream.read(bt)) >= 0) {
                    mFileOutputStream.write(bt, 0, nRead);
                    // Progress counts from the resume offset. Offset 1000 plus one full 8192-byte
                    // chunk reports 9192.
                    progress = progress + nRead;
                    publishProgress(progress);
                    if (isCancelled) {
                        inputStream.close();
                        mFileOutputStream.close();
                        isCancelled = false;
                        return "ERROR";
                    }
                }
                inputStream.close();
                mFileOutputStream.close();
                isCancelled = false;
                File mfile = new File(strDeleteFile);
                mFileName = mShareFolder + "/" + Utility.modifiedStringForLinuxSystem(mFileName);
                // After the rename the temp file no longer exists, so the next download of this
                // folder starts from offset 0.
                mfile.renameTo(new File(mFileName));// rename the file
                strResult = "SUCCESS";
                if (!isCancelled) {
                    restoreList.add(mFileName);
                }

            }
        } catch (MalformedURLException mle) {
            strResult = Utility.getNoInternetErrorMessage(mContext);

        } catch (ProtocolException pe) {
            strResult = Utility.getNoInternetErrorMessage(mContext);
        } catch (FileNotFoundException ex) {
            strResult = getResources().getString(
                    R.string.ERROR_DOWNLOADING_FILE);
        } catch (IOException e) {
            // A refused connection is reported as maintenance. Other I/O failures get the generic
            // server message.
            if (e.getMessage().contains("Connection refused")) {
                strResult = "ACCOUNT IS UNDER MAINTENANCE";
            } else {
                strResult = getResources().getString(
                        R.string.server_error_connection_msg);
            }

        } catch (Exception e) {
            strResult = Utility.getNoInternetErrorMessage(mContext);
        } finally {
            try {
                inputStream.close();
                mFileOutputStream.close();
            } catch (Exception e) {
            }

        }
        return strResult;
    }

    /**
     * The separator is appended so that a sibling such as "/a/bc/x" does not pass as inside
     * "/a/b".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Authenticates with the share cookie instead of uid and pwd. relativePath is sent as
     * device_id only when non-empty.
     */
    private InputStream openHttpConnectionForFileDownload_share(String strServer, String strCooky, String path, String version, Long length, String strSDSS, String relativePath, String dedup) throws IOException {
        InputStream in = null;
        try {
            StringBuilder postParms = new StringBuilder();
            postParms.append("p=");
            postParms.append(URLEncoder.encode(path, "UTF-8"));
            postParms.append("&version=");
            postParms.append(URLEncoder.encode(version, "UTF-8"));
            if (!relativePath.isEmpty()) {
                postParms.append("&device_id=");
                postParms.append(URLEncoder.encode(relativePath, "UTF-8"));
            }
            if (url == null) {
                url = new URL(strServer);
            }
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(mContext.getApplicationContext()));

            } catch (CertificateException ce) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException nsae) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException kse) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException kme) {
                throw new IOException(mContext.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Range", "bytes=" + length + "-" + strSDSS);
            conn.setRequestProperty("Cookie", strCooky);
            conn.setRequestProperty("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            conn.setUseCaches(false);

            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(postParms.toString());
            wr.flush();
            wr.close();
            in = conn.getInputStream();
            try {
                String setCookieText = conn.getHeaderField("Set-Cookie");
                if (setCookieText != null && !setCookieText.equalsIgnoreCase("")) {
                    // Throws, and skips saving, when the header has no ";" after the last "="
                    setCookieText.substring(setCookieText.lastIndexOf("=") + 1, setCookieText.lastIndexOf(";"));
                    // The whole Set-Cookie text is stored as the share cookie and sent on the next
                    // share download.
                    settings = getApplicationContext().getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor cookieEditor = settings.edit();
                    cookieEditor.putString("sharecookie", setCookieText);
                    cookieEditor.commit();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            strRestoreStatus = conn.getHeaderField("RESTORE_STATUS");
            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }
            // As in the other request, this stores the full size. For example, length 1000 plus
            // 4000 returned gives 5000.
            if (length == 0l) {
                contentLength = (long) conn.getContentLength();
            } else {
                contentLength = length + conn.getContentLength();
            }
        } catch (ClientProtocolException e) {
            throw new IOException(Utility.getNoInternetErrorMessage(mContext));
        } catch (IOException e) {
            String msg = e.getMessage();
            if (msg != null) {
                throw new IOException(msg);
            } else {
                throw new IOException(getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return in;
    }

}
