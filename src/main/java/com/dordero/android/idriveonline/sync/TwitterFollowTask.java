/*
 * Fetches the user's referral link on a background thread and reports back to the activity.
 * doInBackground calls getReferalLink, which reuses a link cached in the "IDrivePrefFile"
 * preferences or, when none is cached, POSTs the user id over HTTPS, parses the "link" field and
 * caches it. The outcome is kept as a status string in result: "SUCCESS" or a localized error
 * message. onPostExecute then notifies the activity, which can read getResult and getLink.
 */
package com.dordero.android.idriveonline.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.idriveonline.R;
import com.dordero.android.idriveonline.ReferFriends;
import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFollowTask extends AsyncTask<String, Void, Void>
{

    /**
     * Status string from getReferalLink; it stays null until doInBackground has run.
     */
    String result;
    /**
     * Set from the cache or the server response; it stays null if the request or parsing fails.
     */
    String referalLink;
    ReferFriends activity;
    Context myCon;

    public TwitterFollowTask(Context con, ReferFriends activity)
    {
    	this.activity = activity;   
    	this.myCon = con;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

    }

    public String getResult()
    {

        return result;
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        // Runs on success and on failure alike, so the activity must check getResult before using
        // getLink.
        activity.onReferalLinkTaskCompleted();
    }
    
    public void setLink(String link)
    {
    	referalLink = link;
    }
    
    public String getLink () {
    	return referalLink;
    }

    @Override
    protected Void doInBackground(String... params)
    {
        // The String params are ignored; all inputs come from shared preferences.
        result = getReferalLink();
        return null;
    }


    private String getReferalLink()
    {
        // This default is also what gets returned when a cached link is found.
        String strResult = "SUCCESS";
        SharedPreferences settings = myCon.getSharedPreferences("IDrivePrefFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        String userid = settings.getString("username", "");
        String link = settings.getString("referrallink", "");
        // An empty stored value means nothing is cached, and only then is a request made.
        if(link.equals("")){            
            String url = "https://app.example/appjsp/ReferralLink.jsp";        
            InputStream is = null;
            ByteArrayOutputStream out = null;
            try
            {
                is = OpenHttpConnectionForReferalLink(url, userid);
                out = new ByteArrayOutputStream();
                byte[] byteChunk = new byte[8 * 1024];
                int n = -1;
                // read returns -1 at end of stream; each chunk of up to 8 KB is appended to the
                // buffer.
                while ( (n = is.read(byteChunk)) >= 0)
                {
                    out.write(byteChunk, 0, n);
                }
                byte[] buff = out.toByteArray();
                String response = new String(buff, "UTF-8");
                // A blank or whitespace-only body sets the no-response message and leaves the link
                // unset.
                if(response.trim().equals("")){
                    strResult = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);
                }else{

                JSONObject slobj = new JSONObject(response);
                // getString throws JSONException when "link" is absent, which skips the caching
                // below.
                slobj.getString("link");

                setLink(slobj.getString("link"));
                editor.putString("referrallink", slobj.getString("link"));
                // commit writes synchronously, which is acceptable here because this runs off the
                // UI thread.
                editor.commit();
                }
            }
            catch (ClientProtocolException e)
            {
                // ClientProtocolException is a subclass of IOException, so this handler must stay
                // ahead of the IOException one.
                strResult = myCon.getResources().getString(R.string.ERROR_CLIENTPROTOCOL);
            }
            catch (JSONException e)
            {
                strResult = myCon.getResources().getString(R.string.ERROR_NO_RESPONSE);

            }
            catch (IOException e)
            {
                // Also receives the IOException rethrown by OpenHttpConnectionForReferalLink.
                strResult = Utility.getNoInternetErrorMessage(myCon);
            }
            catch (Exception e)
            {
                strResult = myCon.getResources().getString(R.string.ERROR_EXCEPTION);
            }
            finally
            {
                // Errors while closing are swallowed so the status chosen above is what gets
                // returned.
                try
                {
                    if (is != null)
                        is.close();
                    if (out != null)
                        out.close();
                }
                catch (Exception e2)
                {
                }

            }
        }else{
            // A cached link is reused without any network request.
            setLink(link);
        }

        return strResult;
    }
    
    private InputStream OpenHttpConnectionForReferalLink(String strURL, String userid)throws IOException,ClientProtocolException
    {
        InputStream inputStream = null;
        try{
        // The only body field is the URL-encoded user id; for example, "a b" becomes "uid=a+b".
        String postParameters = "uid=" + URLEncoder.encode(userid, "UTF-8")
                               ;

        URL url = new URL(strURL);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        // Gzip is only requested; the stream is wrapped below only if the server replies with that
        // encoding.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        String strUserAgent = "IDriveOnline-Android(" + com.dordero.android.idriveonline.util.Utility.getVersionName(myCon) + ")";
        conn.setRequestProperty("User-Agent", strUserAgent);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        //Send request
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
        wr.writeBytes(postParameters);
        wr.flush();
        wr.close();

        // HttpURLConnection throws IOException here for error HTTP statuses, so those reach the
        // catch below.
        inputStream = conn.getInputStream();
        String contentEncoding = conn.getContentEncoding();
        if ((null != contentEncoding) && (contentEncoding.equalsIgnoreCase("gzip")))
        {
            inputStream = new GZIPInputStream(inputStream);
        }
        }catch (ClientProtocolException cpe)
        {
            throw new ClientProtocolException(cpe.getMessage());
        }
        catch (IOException e)
        {
            // The exception is rethrown with its message, or with a generic connection message
            // when the message is null.
            String err = e.getMessage();
            if (err != null)
                throw new IOException(err);
            else
                throw new IOException(myCon.getResources().getString(R.string.server_error_connection_msg));
        }

        // The caller owns this stream and closes it in its finally block.
        return inputStream;
   
    }

 

}
