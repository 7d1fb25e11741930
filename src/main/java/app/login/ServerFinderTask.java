/*
 * Finds nearby relay servers in the background and stores the choice as the "nearbyServers" string
 * in a dedicated preferences file. doInBackground first checks connectivity. It then either takes
 * the EVS servers from ServerListFormatter or downloads the full server list as JSON, adds the
 * saved current server and lets ServerListFormatter select from it. Failures are only logged and
 * leave the stored value unchanged; the task returns no result.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.dordero.android.idriveonline.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.model.ServerEntry;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;

public class ServerFinderTask extends BackgroundTask<Void, Void, Void>
{
    private final Context context;
    private final boolean evsFirst;

    /**
     * This preferences file is separate from the account settings in AppPrefs.getPrefs(); mode 0
     * is MODE_PRIVATE.
     */
    private final SharedPreferences prefs;

    public ServerFinderTask(Context context, boolean evsFirst)
    {
        this.context = context;
        this.evsFirst = evsFirst;
        prefs = context.getSharedPreferences("IDrivePrefFileRelayServers", 0);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (AppUtils.isNetworkConnected(context)) {
            // The EVS path needs both evsFirst and a non-empty nearby list. evsFirst with an empty
            // list downloads the server list instead.
            if (evsFirst && !AppUtils.getNearbyServers(context).isEmpty()) {
                try {
                    fetchEvsServers();
                } catch (IOException e) {
                    AppLogger.appendLog(context, "ServerFinderTask -> fetchEvsServers() -> IOException is :: -_-> " + AppUtils.stackTraceToString(e));
                }
            } else {
                fetchServerList();
            }
        } else {
            AppLogger.appendLog(context, "ServerFinderTask -> doInBackground() :: NO INTERNET CONNECTION");
        }
        return null;
    }

    /**
     * Returns the selected servers string, or null on a non-200 response or any logged failure;
     * doInBackground ignores the return value.
     */
    private String fetchServerList()
    {
        String nearbyServers = null;

        String serverListUrl = "https://app.backup.example/appjsp/UploadServers.jsp";

        InputStream inputStream = null;
        ByteArrayOutputStream bis = null;
        HttpsURLConnection conn = null;
        try {
            URL myURL = new URL(serverListUrl);
            conn = (HttpsURLConnection) myURL.openConnection();
            try {
				conn.setSSLSocketFactory(AppUtils.getSslSocketFactory(context.getApplicationContext()));
			} catch(CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				throw new IOException(context.getResources().getString(R.string.client_certificate_exception));
			}	
            
            conn.setRequestMethod("GET");
            
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            
            conn.setRequestProperty("User-Agent","CloudBackupApp-Android(" + AppUtils.getVersionName(context) + ")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // No body is written; the output stream is opened and closed empty.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.flush();
            wr.close();

            // An error status throws IOException here, so the 200 check below only filters out
            // other non-error codes.
            inputStream = conn.getInputStream();

            String contentEncoding = conn.getContentEncoding();
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                int status;
                byte[] buffer = new byte[8192];
                bis = new java.io.ByteArrayOutputStream();
                while ((status = inputStream.read(buffer)) >= 0 ) {
                    bis.write(buffer, 0, status);
                }

                byte[] chunk = bis.toByteArray();
                String serversData = new String(chunk, "UTF-8");
                // Gson yields null for empty input, which is turned into a JsonParseException so
                // it is logged like malformed JSON.
                ServerEntry[] allServers = new GsonBuilder().create().fromJson(serversData, ServerEntry[].class);
                if (allServers == null) {
                    throw new JsonParseException("Empty server list");
                }

                // Add the current server to the list
                List<ServerEntry> tempList = new ArrayList<>(Arrays.asList(allServers));
                // This local prefs shadows the field and reads the account settings; the write
                // below uses this.prefs to reach the relay-server file.
                SharedPreferences prefs = AppPrefs.getPrefs();
                if(prefs.getString("servername", "")!=null||!prefs.getString("servername", "").equals(""))
                {
                    String currentServer = prefs.getString("servername", "");
                    // Only a non-empty saved server name is added, as an entry with just its name
                    // set, after all downloaded entries.
                    if (!currentServer.equals("")) {
                        ServerEntry curSrv = new ServerEntry();
                        curSrv.setServerName(currentServer);
                        tempList.add(curSrv);
                    }
                }
                nearbyServers = new ServerListFormatter().selectNearbyServers(tempList);

                SharedPreferences.Editor edit = this.prefs.edit();
                edit.putString("nearbyServers", nearbyServers);
                edit.apply();

                AppLogger.appendLog(context, "Top three servers are :: -_-> " + nearbyServers);
            }
        } catch (IOException e) {
            AppLogger.appendLog(context, "ServerFinderTask -> getServerList() -> IOException is :: -_-> " + AppUtils.stackTraceToString(e));
            e.printStackTrace();
        } catch (JsonParseException e) {
            AppLogger.appendLog(context, "ServerFinderTask -> getServerList() -> JsonParseException is :: -_-> " + AppUtils.stackTraceToString(e));
        } finally {
            // The connection is disconnected in finally on both the success and failure paths.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return nearbyServers;
    }

    /**
     * The nearby-servers string comes from ServerListFormatter and is stored together with the
     * IDrivePrefFileEVSServerAdded flag. If the formatter throws IOException, it propagates to
     * doInBackground, which logs it, and nothing is stored.
     */
    private String fetchEvsServers() throws IOException
    {
        String nearbyServers = new ServerListFormatter().selectEvsServers(context);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("nearbyServers", nearbyServers);
        edit.putBoolean("IDrivePrefFileEVSServerAdded", true);
        edit.apply();

        AppLogger.appendLog(context, "Top three servers are :: -_-> " + nearbyServers);
        return nearbyServers;
    }
}
