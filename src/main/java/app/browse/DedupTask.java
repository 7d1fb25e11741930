/*
 * Runs ServerClient.fetchPrivateXml on a background thread with the credentials, server name and
 * secure flag given to the constructor. The returned string is stored in result and passed to the
 * listener's onDedupResult once the task finishes. Only onDedupResult is called from here.
 */
package app.browse;

import android.content.Context;

import app.login.ServerClient;
import app.util.BackgroundTask;

public class DedupTask extends BackgroundTask<String, Void, Void> {
    private Context context;
    /**
     * Stays "" until doInBackground assigns the fetch result.
     */
    private String result = "";
    private String userName;
    private String password;
    private String serverName;
    private boolean secure;
    private boolean cancelled = false;
    private DedupListener listener;

    public DedupTask(Context context, DedupListener listener, String userName, String password, String serverName, boolean secure) {
        this.context = context;
        this.listener = listener;
        this.userName = userName;
        this.password = password;
        this.serverName = serverName;
        this.secure = secure;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... params) {
        ServerClient client = new ServerClient(context.getApplicationContext());
        result = client.fetchPrivateXml(context.getApplicationContext(), userName, password, serverName, secure);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The listener is null-checked before use, so a task built without one completes silently.
        DedupListener listener = this.listener;
        if(null != listener) {
            listener.onDedupResult(result);
        }
    }
}
