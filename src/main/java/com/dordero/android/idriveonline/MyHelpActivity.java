/*
 * Shows a list of FAQ questions loaded over HTTPS from a language-specific JSON text file, and
 * tapping a question opens that row's second field in MyWebView. onCreate chooses the FAQ URL from
 * the app language, binds the list to an adapter over faqItems, then starts FaqLoadTask on
 * BackgroundTask.EXECUTOR. The task shows progress dialog 0 and fetches and parses on a worker
 * thread into its own list. onPostExecute then calls onHelpTaskCompleted, which either swaps that
 * list into faqItems and refreshes the adapter, or maps the status string to a message (some
 * branches call AppUtils.deleteAllData) and finishes. The back key cancels the task and detaches
 * it, so no result reaches the activity afterwards.
 */
package com.dordero.android.idriveonline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.HttpUtils;

public class MyHelpActivity extends BaseActivity {

    /**
     * Set only for the languages en, es, de and fr; any other language leaves it null.
     */
    private String faqUrl;
    /**
     * Each row is a two-element list with the question at index 0 and the answer at index 1; a
     * successful load replaces the whole list reference rather than appending to it.
     */
    private	ArrayList<ArrayList<Object>> faqItems = null;
    private FaqAdapter faqAdapter;
    /**
     * Kept so onHelpTaskCompleted can read the task's status and parsed rows, and so the back key
     * can cancel and detach it.
     */
    private FaqLoadTask faqLoadTask;

    /**
     * Reads the saved username and password (empty string when absent) and calls HttpUtils.login
     * on a new plain thread, keeping network work off the UI thread; nothing here waits for or
     * reports the outcome.
     */
    private void reloginWithStoredCredentials() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPrefs = AppPrefs.getPreferences();
                String username = sharedPrefs.getString("username", "");
                String password = sharedPrefs.getString("password", "");
                HttpUtils.login(username, password, getApplicationContext(), false);
            }
        };
        Thread thr = new Thread(run);
        thr.start();

    }

    /**
     * The URL string travels to MyWebView under the extra key "link".
     */
    private void openLinkInWebView(String urlstr)
    {
        Intent intent = new Intent(this, MyWebView.class);
        intent.putExtra("link",urlstr);
        startActivity(intent);
    }

    /**
     * Connects over HTTPS with the socket factory from AppUtils.getSSLSocketFactory and returns
     * the response stream, which the caller must close; a non-HTTPS URL fails the cast with a
     * ClassCastException, which is not an IOException.
     */
    private InputStream openHttpConnection(String urlstring) throws IOException {
        InputStream in = null;
        try{
            URL url = new URL(urlstring);
            URLConnection urlConnection = null;
            urlConnection = (HttpsURLConnection)url.openConnection();

            // All four factory-building exceptions collapse into one IOException carrying the
            // client certificate message, which the IOException handler below then logs and
            // rethrows.
            try {
                ((HttpsURLConnection)urlConnection).setSSLSocketFactory(AppUtils.getSSLSocketFactory(getApplicationContext()));  //if cert validation success
            } catch (CertificateException e) {
                Resources resources= getApplicationContext().getResources();
                throw new IOException(resources.getString(R.string.client_certificate_exception));              //cert validation failure.
            } catch (NoSuchAlgorithmException e) {
                Resources resources= getApplicationContext().getResources();
                throw new IOException(resources.getString(R.string.client_certificate_exception));              //cert validation failure.
            } catch (KeyStoreException e) {
                Resources resources= getApplicationContext().getResources();
                throw new IOException(resources.getString(R.string.client_certificate_exception));              //cert validation failure.
            } catch (KeyManagementException e) {
                Resources resources= getApplicationContext().getResources();
                throw new IOException(resources.getString(R.string.client_certificate_exception));              //cert validation failure.
            }
            // The connection must be made before the response stream can be read.
            urlConnection.connect();
            in = urlConnection.getInputStream();
        } catch (ClientProtocolException cpe) {
            // ClientProtocolException extends IOException, so this catch must stay ahead of the
            // IOException one, or that one would swallow it.
            AppLogger.appendLog(getApplicationContext() , "ClientProtocolException in MyHelpActivity -> OpenHttpConnectionForFaq()");
            throw new ClientProtocolException(cpe.getMessage());
        }catch (IOException e) {
            AppLogger.appendLog( getApplicationContext() , "IOException in MyHelpActivity -> OpenHttpConnectionForFaq() :: "+AppUtils.getStackTraceString(e));
            // A null message is replaced with the server connection message, so fetchFaqList
            // always receives a non-null text to test for "Connection refused".
            String emsg=e.getMessage();
            if(emsg !=null) {
                throw new IOException(e.getMessage());
            } else {
                throw new IOException(this.getResources().getString(R.string.server_error_connection_msg));
            }
        }
        return in;
    }

    /**
     * Returns a status string and fills items as a side effect. A blank body gives
     * ERROR_NO_RESPONSE; otherwise the body is parsed as
     * {"tree":{"item":[{"_question":..,"_answer":..}]}}. For example, two entries in "item" yield
     * two rows in items, in array order.
     */
    private String fetchFaqList(ArrayList<ArrayList<Object>> items){
        String result  = "";
        InputStream in = null;
        try{
            in = openHttpConnection(faqUrl);
            BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line = null;
            String respMsg;
            // readLine strips line breaks, so the lines are joined without separators, which is
            // harmless for JSON.
            while ((line = bReader.readLine()) != null) {
                sb.append(line);
            }
            respMsg  = sb.toString();
            // A body of only whitespace counts as no response.
            if(respMsg.trim().equals("")){
                result = this.getResources().getString(R.string.ERROR_NO_RESPONSE);
            } else {
                try {
                    JSONObject respXML =  new JSONObject(respMsg);
                    JSONObject faqResp = respXML.getJSONObject("tree");
                    JSONArray respArray = faqResp.getJSONArray("item");
                    for(int i=0; i< respArray.length() ; i++) {
                        JSONObject getResp = respArray.getJSONObject(i);
                        String quesVal =getResp.getString("_question").toString();
                        String ansVal =getResp.getString("_answer").toString();
                        ArrayList<Object> faqList = new ArrayList<Object>();
                        faqList.add(0, quesVal);
                        faqList.add(1, ansVal);
                        // The task's list starts empty, so index i always equals the current size
                        // and this appends.
                        items.add(i,faqList);
                    }
                } catch (JSONException e) {
                    result =  this.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
                }
                result = "SUCCESS";
            }
        }catch (ClientProtocolException cpe) {
            // Listed before the IOException catch because it is a subclass of IOException.
            result =  this.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
        }catch (IOException e) {
            String msg = e.getMessage();
            // String.valueOf turns a null message into "null", so there is no
            // NullPointerException. A refused connection becomes the maintenance status, which
            // onHelpTaskCompleted matches by equalsIgnoreCase.
            if(String.valueOf(msg).contains("Connection refused")){
                result = "ACCOUNT IS UNDER MAINTENANCE";
            }else {
                // Built from the same resource that onHelpTaskCompleted compares against, so this
                // status reaches showServerErrorMessage.
                result = getResources().getString(R.string.server_error_connection_msg);
            }
        }catch(Exception e){
            // Catches remaining failures, such as runtime exceptions from the cast in
            // openHttpConnection.
            result =  this.getResources().getString(R.string.ERROR_EXCEPTION);
        }finally{
            // The stream is closed on every path, and close failures are ignored so they cannot
            // replace the status.
            try{
                if(in != null) in.close();
            }catch(Exception ex){
                // ignore close failures
            }
        }
        return result;
    }



    @Override
    public void onCreate(Bundle icicle) {
        System.gc();
        super.onCreate(icicle,this.getClass().getName());
        setContentView(R.layout.help);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.help);
        mToolbar.setPadding(0,0, 0, 0);
        mToolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        AppUtils.setStatusBarColor(getWindow(), ContextCompat.getColor(MyHelpActivity.this, R.color.statusbar_color));

        // All four branches share the same base URL and differ only in the FAQ file name.
        String lang =  AppUtils.getLanguage(getApplicationContext());
        String helpUrl = "";
        if(lang.equalsIgnoreCase("en")) {
            helpUrl = "https://app.service.example/android-help-wifi/";
            faqUrl = helpUrl + "android-faq-list.txt";
        }else if(lang.equalsIgnoreCase("es")) {
            helpUrl = "https://app.service.example/android-help-wifi/";
            faqUrl = helpUrl + "es-android-faq-list.txt";
        }else if(lang.equalsIgnoreCase("de")) {
            helpUrl = "https://app.service.example/android-help-wifi/";
            faqUrl = helpUrl + "de-android-faq-list.txt";
        }else if(lang.equalsIgnoreCase("fr")) {
            helpUrl = "https://app.service.example/android-help-wifi/";
            faqUrl = helpUrl + "fr-android-faq-list.txt";
        }
        ListView faqList=(ListView)findViewById(R.id.listView);
        // The list starts empty, so the adapter shows no rows until the task hands over its
        // results.
        faqItems = new ArrayList<ArrayList<Object>>();
        faqAdapter = new FaqAdapter();
        faqList.setItemsCanFocus(false);
        faqList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        faqList.setAdapter(faqAdapter);

        faqList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes faqItems directly, matching how the adapter builds its
                // rows; the row's answer field is passed on as the link.
                ArrayList<Object> item = faqItems.get(position);
                openLinkInWebView(item.get(1).toString());
            }

        });

        // The task holds this activity so deliverResult can call back. No arguments are passed
        // because doInBackground ignores them.
        faqLoadTask = new FaqLoadTask(this);
        faqLoadTask.executeOnExecutor(BackgroundTask.EXECUTOR, new String[0]);
    }

    /**
     * Parses into its own list instead of faqItems, so the adapter never sees a partly filled
     * list; the rows are handed over only on the UI thread, in onHelpTaskCompleted.
     */
    private class FaqLoadTask extends BackgroundTask<String, Void, Void> {
        ArrayList<ArrayList<Object>> items = new ArrayList<ArrayList<Object>>();
        private String result = "";

        private MyHelpActivity activity;
        /**
         * Set in onPostExecute, so attachActivity can replay the result to an activity attached
         * after loading ended.
         */
        private boolean loaded;

        private FaqLoadTask(MyHelpActivity act) {
            activity = act;
        }

        /**
         * A null activity means the task was detached by the back key, and the result is dropped.
         */
        private void deliverResult() {
            if (activity != null) {
                activity.onHelpTaskCompleted();
            }
        }

        private void attachActivity(MyHelpActivity act) {
            activity = act;
            if (loaded) {
                deliverResult();
            }
        }

        @Override
        protected void onPreExecute() {
            // Dialog 0 is built by onCreateDialog and removed with removeDialog(0) in
            // onHelpTaskCompleted.
            activity.showDialog(0);
        }

        @Override
        protected Void doInBackground(String... arg0) {
            // When there is no network, the status becomes the NO_INTERNET_CONNECTION text, which
            // onHelpTaskCompleted treats as a failure.
            if(AppUtils.isNetworkAvailable(MyHelpActivity.this)){
                result = fetchFaqList(items);
            }else{
                result = getResources().getString(R.string.NO_INTERNET_CONNECTION);;
            }
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void result) {
            loaded = true;
            deliverResult();
        }
    }

    /**
     * Only the exact status "SUCCESS", compared ignoring case, keeps the screen open. Every other
     * status removes the dialog, runs the first matching branch and then finishes the activity.
     * The "invalid username or password" check lowercases first, so any casing matches, while the
     * contains checks below are case-sensitive. For example, a refused connection arrives here as
     * "ACCOUNT IS UNDER MAINTENANCE" and shows the maintenance message.
     */
    public void onHelpTaskCompleted() {
        String status = faqLoadTask.getResult();
        if(status.equalsIgnoreCase("SUCCESS")) {
            faqItems = faqLoadTask.items;
            removeDialog(0);
            // The adapter reads faqItems at call time, so it sees the new reference once notified.
            faqAdapter.notifyDataSetChanged();
        } else {
            removeDialog(0);

            if( status.toLowerCase().contains("invalid username or password") || status.equalsIgnoreCase("INVALID PASSWORD") ) {
                AppLogger.appendLog( getApplicationContext(),"Utility.deleteAlldata() called from MyHelpActivity - > onHelpTaskCompleted() :: "+ status);
                AppUtils.deleteAllData( getApplicationContext() );
                Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
            }else if(status.equalsIgnoreCase("you are trying to access a canceled account.")){
                AppLogger.appendLog( getApplicationContext(),"Utility.deleteAlldata() called from MyHelpActivity - > onHelpTaskCompleted() 1: "+ status);
                AppUtils.deleteAllData( getApplicationContext() );
                Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
            }else if(status.contains("ACCOUNT IS BLOCKED")){
                AppLogger.appendLog( getApplicationContext(),"Utility.deleteAlldata() called from MyHelpActivity - > onHelpTaskCompleted() 2:: "+ status);
                AppUtils.deleteAllData( getApplicationContext() );
                Toast.makeText(getApplicationContext(), R.string.account_blocked, Toast.LENGTH_SHORT).show();
            }else if (status.contains("INVALID SERVER ADDRESS")) {
                // The relogin runs on its own thread, and the activity still finishes below
                // without waiting for it.
                reloginWithStoredCredentials();
            }else if (status.contains("ACCOUNT NOT YET CONFIGURED")){
                AppLogger.appendLog( getApplicationContext(),"Utility.deleteAlldata() called from MyHelpActivity - > onHelpTaskCompleted() 3:: "+ status);
                AppUtils.deleteAllData( getApplicationContext() );
                Toast.makeText(getApplicationContext(), R.string.accountnotyetconfigured, Toast.LENGTH_SHORT).show();
            }else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")){
                AppLogger.appendLog( getApplicationContext(),"Utility.deleteAlldata() called from MyHelpActivity - > onHelpTaskCompleted() 4:: "+ status);
                AppUtils.deleteAllData( getApplicationContext() );
                AppUtils.showAuthenticationFailedMessage( getApplicationContext(), getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED) );
            } else if (status.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")){
                AppUtils.showMaintenanceMessage(this, getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

            } else if(status.equalsIgnoreCase(this.getResources().getString(R.string.server_error_connection_msg))){
                AppUtils.showServerErrorMessage(this, getApplicationContext(), getResources().getString(R.string.server_error_connection_msg));

            }else {
                // Any unmatched status, including raw exception messages and the no-internet text,
                // is shown as a toast.
                Toast.makeText(getApplicationContext(), status, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    /**
     * getItem returns null and getItemId returns 0, so the click listener reads faqItems directly
     * instead of going through the adapter.
     */
    private class FaqAdapter extends BaseAdapter{
        LayoutInflater inflater;
        @Override
        public int getCount() {
            return faqItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the inflater is fetched once, on the first row that has to
            // be inflated.
            if (convertView == null) {
                if (inflater==null)
                {
                    inflater= (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                convertView = inflater.inflate(R.layout.helpdata, null);
            }
            ArrayList<Object> item = faqItems.get(position);
            // Only the question (index 0) is displayed; the answer is used only when the row is
            // tapped.
            if(faqItems !=null && faqItems.size() > 0){
                ((TextView) convertView.findViewById(R.id.faqname)).setText(item.get(0).toString());
            }
            return convertView;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage(this.getResources().getString(R.string.MESG_LOADING));
                return dialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cancels the load and detaches it from this activity so a late delivery calls nothing
        // here; the base class then handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BaseActivity.isBackPressed=true;
            if (faqLoadTask != null) {
                faqLoadTask.cancel(true);
                faqLoadTask.attachActivity(null);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The toolbar's up arrow closes the screen.
        if(menuItemId == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
