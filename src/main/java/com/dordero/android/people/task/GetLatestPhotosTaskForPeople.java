/*
 * Fetches the latest face photo paths from the stored face server on a background thread and hands
 * them to the context that started the task. The constructor requires that context to implement
 * the nested callback interface. getLatestPhotosFromServer posts the stored credentials, reads the
 * whole reply into memory and parses it into list_filePaths, and onPostExecute passes that list on
 * only when the returned status is SUCCESS.
 */
package com.dordero.android.people.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordero.android.idriveonline.util.AsyncTask;
import com.dordero.android.idriveonline.util.Utility;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class GetLatestPhotosTaskForPeople extends AsyncTask<Void,String,String> {

    private GetLatestPhotosTaskForPeopleInterface getLatestPhotosTaskForPeopleInterface = null;
    private Context context = null;
    private SharedPreferences settings = null;
    /**
     * Filled by parseJSONResponse on the background thread and read in onPostExecute after that
     * thread finishes.
     */
    private ArrayList<String> list_filePaths;

    private String isDedup = "no";

    public GetLatestPhotosTaskForPeople(Context context){
        this.context = context;
        // The context must implement GetLatestPhotosTaskForPeopleInterface; any other context
        // makes this cast throw ClassCastException.
        this.getLatestPhotosTaskForPeopleInterface = (GetLatestPhotosTaskForPeopleInterface) context;
        settings = context.getSharedPreferences("IDrivePrefFile", Context.MODE_PRIVATE);
        list_filePaths = new ArrayList<>();
    }

    @Override
    protected String doInBackground(Void... params) {

        return getLatestPhotosFromServer();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Any other status, including "" after a failure, ends silently with no callback.
        if(result != null && result.equalsIgnoreCase("SUCCESS")){
            getLatestPhotosTaskForPeopleInterface.onGetLatestPhotosTaskCompletedForPeople(list_filePaths);
        }
    }

    /**
     * Fetches the latest face photos from the face server
     */

    public String getLatestPhotosFromServer(){

        // Any exception, including a failed connection, is printed and leaves response as "", so
        // no callback follows.
        InputStream inputStream_faceinfo = null;
        String response = "";
        try{
            String servername = settings.getString("username","");
            String password = settings.getString("password","");
            String facename = settings.getString("faceservername","");
            settings.getString("dedup", "no");
            String encpassword = settings.getString("encpassword", "");

            // Only a non-empty key is decrypted.
            if(encpassword!=null && !encpassword.equalsIgnoreCase("")){
                encpassword = Utility.getDecryptedPvtKey(context,encpassword);
            }
            String faceinfo = "https://" + facename + "/idrive/face/v1/latest_four_thumbnail_api";
            inputStream_faceinfo = openHttpConnectionForFacePhotos(faceinfo,servername,password,encpassword);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[8192];
            // Copies the body in 8 KB chunks until read returns -1, then decodes it as UTF-8.
            while ((nRead = inputStream_faceinfo.read(data, 0, data.length)) >= 0) {
                buffer.write(data, 0, nRead);
            }

            data = buffer.toByteArray();
            String JSON_response = new String(data, "UTF-8");
            response = parseJSONResponse(JSON_response);
        }catch (Exception exception){
            exception.printStackTrace();
        }finally {
            if (inputStream_faceinfo != null) {
                try {
                    inputStream_faceinfo.close();
                }catch (IOException exception){
                    exception.printStackTrace();
                }
            }
        }
        return response;
    }

    /**
     * Open http connection to get the face photos
     * @param urlStr
     * @param username
     * @param password
     * @param encpassword
     * @return
     * @throws IOException
     */

    private InputStream openHttpConnectionForFacePhotos(String urlStr, String username,String password,String encpassword) throws IOException {

        // Posts the credentials as a UTF-8 JSON body with two-minute timeouts and returns the raw
        // response stream; any IO failure is rethrown with the no-internet message.
        JSONObject jsonparam = null;
        try{
            jsonparam = new JSONObject();
            jsonparam.put("username", username);
            jsonparam.put("pwd", password);
        }catch (JSONException jsonException){
            Log.e("json error",jsonException.getLocalizedMessage());
        }

        InputStream in = null;
        try {
            String str = jsonparam.toString(); // Posting the query parameter
            URL url = new URL(urlStr);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(120000);
            conn.setConnectTimeout(120000);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setRequestProperty("User-Agent","IDriveOnline-Android("+ Utility.getVersionName(context)+")");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            final OutputStream outputStream = conn.getOutputStream();
            final Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(str);
            writer.flush();
            writer.close();
            // Sends the request before the body is read; an error status makes getInputStream
            // throw, and that is reported as no internet.
            conn.getResponseCode();
            in = conn.getInputStream();
        }catch (final IOException e1) {
            throw new IOException(Utility.getNoInternetErrorMessage(context));
        }
        return in;
    }

    /**
     * Parse json for four photos
     * @param response
     */

    private String parseJSONResponse(String response){

        // Returns the server's own status when it is not SUCCESS, and "" when the reply is not
        // JSON or lacks a status. Otherwise it returns SUCCESS, even if the result array is
        // missing or an entry lacks path; any entries read before a bad one stay in
        // list_filePaths.
        String status = "SUCCESS";
        JSONObject jsonRootObject = null;
        JSONArray jsonArray;
        try{
            jsonRootObject = new JSONObject(response);
            String serverStatus = jsonRootObject.getString("status");
            if(!serverStatus.equalsIgnoreCase("SUCCESS")){
                return serverStatus;
            }
        }catch (JSONException jsonException){
            jsonException.printStackTrace();
            return "";
        }
        try{
            jsonArray = jsonRootObject.getJSONArray("result");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String filepath = jsonObject.getString("path");
                list_filePaths.add(filepath);
            }
        }catch (JSONException jsonException){
            jsonException.printStackTrace();
        }
        return status;
    }

    /**
     * Implemented by the context passed to the constructor; it receives the collected paths on the
     * UI thread.
     */
    public interface GetLatestPhotosTaskForPeopleInterface{

        void onGetLatestPhotosTaskCompletedForPeople(ArrayList<String> filepaths);

    }
}
