/*
 * Uploads a local file or zip to a server with Retrofit over OkHttp and turns the reply into a
 * short result string. There are three request shapes: a multipart POST whose metadata travels as
 * form fields, a POST whose metadata travels in headers with the raw file as the body, and a PUT
 * that sends the file against an upload id and can resume from an offset. Each builds its own
 * client with two-minute timeouts and runs the call synchronously. On a non-2xx reply it may retry
 * once through a cloned call, then reduces the body with parseJSONResponse or parseXMLResponse.
 * The fields retryCount, strServerResponse and the two stored calls are shared between these
 * methods and the progress callbacks that can cancel an upload.
 */
package com.dordero.android.retrofit;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.Address;
import android.location.Geocoder;

import com.dordero.android.idriveonline.database.MyIDriveOnlineProvider;
import com.dordero.android.idriveonline.util.AppLogger;
import com.dordero.android.idriveonline.util.Utility;
import com.dordero.android.idriveonline.util.XMLParser;
import com.dordero.android.workmanager.UtilityWorkManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitUtility {
	 
    /**
     * Counts non-2xx replies over the whole life of the instance. It is only ever incremented in
     * this class, so the retry budget is shared by every upload made through the same object.
     */
    private int retryCount = 0;
    /**
     * Used as ++retryCount <= 2: the first and second failing replies get one cloned retry each,
     * and from the third on the method returns "FAIL" without retrying.
     */
    private static final int TOTAL_RETRY_REQUEST = 2;
    /**
     * Holds the application context rather than the caller's context, so a long upload does not
     * keep an Activity alive.
     */
    private Context mContext;

    /**
     * Each upload method sets this to its own callback argument.
     */
    FileUploadCallBackInterface fileUploadCallBackInterface;

    /**
     * Result slot shared by the POST and PUT methods, retryUploadAgainOnFailureCase and the cancel
     * callbacks. It can hold a raw body, a parsed message, "FAIL", "uploading cancelled" or "".
     */
    private String strServerResponse = "";

    /**
     * Stored before execute() so the progress callback, which fires while the body is being
     * written, can cancel the call that is in flight.
     */
    private Call<String> callUploadFileAPI_postRequest;
    private Call<String> callUploadFileAPI_putRequest;

    public RetrofitUtility(Context context)
    {
        mContext = context.getApplicationContext();
    }

    /**
     * Sends the zip at strURI as a multipart POST and returns the parsed server message, a "desc"
     * text when the message is ERROR or FAIL, "FAIL" after exhausted retries, or "" when the body
     * is null or an exception is thrown. Unlike the header-based methods, it keeps its result in a
     * local variable and reads strServerResponse only after a retry.
     */
    public String constructRequestBodyForFileUploadMultiPartRequest(String strBaseURL, String strP, String fileName,
                                                                    String strUserDataEncodedUserName, String strUserDataEncodedPassword, String strPrivateKeyEncoded,
                                                                    String strDataMD5Sum, String strURI, String strORedirect, String strDeviceID,
                                                                    String fileType, FileUploadCallBackInterface fUCBI)
    {
        String strResponseEntity = "";
        try
        {
            fileUploadCallBackInterface = fUCBI;
            // A name such as "data.zip" becomes "/data.zip". That value is both the part's
            // filename and the "definition" field.
            String targetFileName = "/" + fileName;
            strBaseURL = strBaseURL.substring(0, strBaseURL.lastIndexOf("/") + 1);
            // strURI is treated as a plain file path here, not parsed as a URI.
            File sourceFile = new File(strURI);
            // adding request body data
            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", targetFileName,
                    new ProgressRequestBodyFileUpload(mContext, sourceFile, "application/zip", new ProgressRequestBodyFileUpload.UploadFileProgressCallbacks() {
                        // Passes each byte-progress report from the request body straight to the
                        // caller's callback.
                        @Override
                        public void onProgressUpdate(long currentCount, long totalCount)
                        {
                            fUCBI.fileUploadProgressUpdateCallBackMethod(currentCount, totalCount);
                        }
                    }));

            Map<String, String> headers = new HashMap<String, String>();
            // Every request identifies itself with the app version name in the User-Agent header.
            headers.put("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");

            RequestBody uid2Data = RequestBody.create(MultipartBody.FORM, strUserDataEncodedUserName);
            RequestBody pwdData = RequestBody.create(MultipartBody.FORM, strUserDataEncodedPassword);
            RequestBody pvtkeyData;

            // pvtkeyData is built either way, but it is added to params only under the same
            // non-empty test further down. An empty or null key therefore sends no pvtkey field.
            if(strPrivateKeyEncoded == null || strPrivateKeyEncoded.equalsIgnoreCase(""))
            {
                pvtkeyData = RequestBody.create(MultipartBody.FORM, "");
            }
            else
            {
                pvtkeyData = RequestBody.create(MultipartBody.FORM, strPrivateKeyEncoded);
            }

            RequestBody pData = RequestBody.create(MultipartBody.FORM, strP);
            RequestBody isContactData = RequestBody.create(MultipartBody.FORM, "yes");
            RequestBody cameraUploadData = RequestBody.create(MultipartBody.FORM, "yes");
            // Plain concatenation with no separator: strP "abc" and fileType "xyz" give "abcxyz".
            RequestBody fileNameData = RequestBody.create(MultipartBody.FORM, strP+fileType);
            RequestBody photoMD5Data = RequestBody.create(MultipartBody.FORM, strDataMD5Sum);
            RequestBody userData = RequestBody.create(MultipartBody.FORM, strUserDataEncodedUserName);
            RequestBody target_data = RequestBody.create(MultipartBody.FORM, targetFileName);
            RequestBody deviceIDData = RequestBody.create(MultipartBody.FORM, strDeviceID);
            RequestBody jsonData = RequestBody.create(MultipartBody.FORM, "yes");

            Map<String, RequestBody> params = new HashMap<String, RequestBody>();
            params.put("uid", uid2Data);
            params.put("pwd", pwdData);
            params.put("p", pData);
            params.put("iscontacts", isContactData);
            params.put("Camera_upload", cameraUploadData);
            params.put("File_path", fileNameData);
            params.put("Photo_MD5", photoMD5Data);
            // The same checksum body is sent under both Photo_MD5 and chk.
            params.put("chk", photoMD5Data);
            params.put("User", userData);
            params.put("definition", target_data);
            params.put("json", jsonData);

            if(strPrivateKeyEncoded != null && !strPrivateKeyEncoded.equalsIgnoreCase(""))
            {
                params.put("pvtkey", pvtkeyData);
            }
            // device_id is sent only when strORedirect is "yes" in any case. A null strORedirect
            // throws here, and the method returns "".
            if(strORedirect.equalsIgnoreCase("yes"))
            {
                params.put("device_id", deviceIDData);
            }

            // retryOnConnectionFailure lets OkHttp silently retry connection-level failures. Those
            // retries are separate from retryCount, which counts only HTTP error replies.
            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(2, TimeUnit.MINUTES)
                    .readTimeout(2, TimeUnit.MINUTES)
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .build();

            // ScalarsConverterFactory delivers the reply body as raw text for Call<String>.
            Retrofit retrofit = new Retrofit.Builder().addConverterFactory(ScalarsConverterFactory.create()).baseUrl(strBaseURL).client(client).build();
            RetrofitAPIInterface api = retrofit.create(RetrofitAPIInterface.class);

            Call<String> call = api.fileUploadURLParamsMultipartRequest(fileToUpload, headers, params);
            AppLogger.log(mContext, "Starting Upload for file type :: " + fileType + " :: from RetrofitUtility -> constructRequestBodyForFileUploadMultiPartRequest()");
            // execute() blocks until the reply arrives. Android throws
            // NetworkOnMainThreadException if this runs on the main thread, so callers must use a
            // worker thread.
            Response<String> response = call.execute();

            // A 2xx reply with a null body leaves the result as "".
            if (response.isSuccessful())
            {
                if(response.body() != null)
                {
                    strResponseEntity = response.body();
                    AppLogger.log(mContext, "Response body from server for file type :: " + fileType + " :: Server Response --> "+ strResponseEntity);
                    try
                    {
                        strResponseEntity = parseJSONResponse(strResponseEntity);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                AppLogger.log(mContext, "Upload failed for file type :: " + fileType + " :: Reason for failure --> " + response.errorBody());
                // On the first failure retryCount goes from 0 to 1 and a retry runs. Once three
                // failures have been seen on this instance, 3 > 2 and the result is "FAIL" at
                // once.
                if (++retryCount <= TOTAL_RETRY_REQUEST)
                {
                    retryUploadAgainOnFailureCase(call);
                    // A failed retry passes "FAIL" through unchanged. A successful retry body is
                    // parsed exactly like a first-try success.
                    strResponseEntity = strServerResponse.equals("FAIL") ? "FAIL" : parseJSONResponse(strServerResponse);
                }
                else
                {
                    strResponseEntity = "FAIL";
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including a bad base URL, a null argument or an I/O error, is logged.
            // The method then returns whatever strResponseEntity held, usually "".
            AppLogger.log(mContext, "Exception while uploading " + fileType + " in RetrofitUtility -> constructRequestBodyForFileUploadMultiPartRequest(). Exception is ---> " + Utility.getStackTrace(e));
        }
        return strResponseEntity;
    }

    /**
     * Uploads f as the raw request body, with all metadata in headers. On success, a root upload
     * marks the selective-upload row as sent and returns the raw body. A sync-pair upload updates
     * the sync table and returns the raw body. Any other upload returns the parsed JSON message.
     */
    public String constructHeadersForFileUploadPostRequest(String strBaseURL, final File f, String fileName, String strFileLength, String strDataMD5Sum,
                                                           String strTimeStamp, String strOrientation, String strP, String strUserDataEncodedUserName,
                                                           String strUserDataEncodedPassword, String strPrivateKeyEncoded, String strLastModified, String strLColumn, String strLocation,
                                                           boolean bPhotoSharing, String strORedirect, String strDeviceID,
                                                           final String strTargetFileName, final String strFTPPathInfo, final boolean bRootUpload,
                                                           final boolean bSyncPair, FileUploadCallBackInterface fUCBI, String mimeType)
    {
        try
        {
            fileUploadCallBackInterface = fUCBI;
            strServerResponse = "";
            strBaseURL = strBaseURL.substring(0, strBaseURL.lastIndexOf("/") + 1);

            Map<String, String> headers = new HashMap<String, String>();
            // identity stops the server from compressing the reply, and close drops the connection
            // after this one request.
            headers.put("Accept-Encoding", "identity");
            headers.put("Connection", "close");
            headers.put("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");

            // OkHttp rejects header values that contain non-ASCII characters. For that reason pwd,
            // pvtkey, device_id, p, file_name and location go through encodeString, while uid,
            // file_size, ornt and the checksum are sent as given.
            headers.put("uid", strUserDataEncodedUserName);
            headers.put("pwd", encodeString(strUserDataEncodedPassword));
            if(strPrivateKeyEncoded != null && !strPrivateKeyEncoded.equals(""))
            {
                headers.put("pvtkey", encodeString(strPrivateKeyEncoded));
            }
            // device_id is sent only when strORedirect is "yes" and this is not a sync pair
            // upload. A null strORedirect throws and the method returns "".
            if(strORedirect.equalsIgnoreCase("yes") && !bSyncPair)
            {
                headers.put("device_id", encodeString(strDeviceID));
            }
            headers.put("p", encodeString(strP));
            headers.put("file_name", encodeString(fileName));
            headers.put("file_size", strFileLength);
            headers.put("ornt", strOrientation);
            headers.put("async", "yes");

            // Sync-pair uploads carry neither isRootUpload nor isPeopleEnabled.
            if(!bSyncPair)
            {
                headers.put("isRootUpload", String.valueOf(bRootUpload));

                if(bPhotoSharing)
                {
                    headers.put("isPeopleEnabled", "1");
                }
                else
                {
                    headers.put("isPeopleEnabled", "0");
                }
            }

            // json=yes is requested only for ordinary uploads, which are the ones whose reply goes
            // through parseJSONResponse.
            if(!bRootUpload && !bSyncPair)
            {
                headers.put("json", "yes");
            }
            // Photo_MD5 and Camera_upload are added only when Utility.isAccountCreatedNewely
            // returns false.
            if(!Utility.isAccountCreatedNewely(mContext))
            {
                headers.put("Photo_MD5", strDataMD5Sum);
                headers.put("Camera_upload", "Yes");
            }
            // For example, ct "1500" and lc "12.97x77.59" produce
            // {"ct":"1500","lc":"12.97x77.59"}. This header is sent as JSON text without
            // percent-encoding.
            JSONObject capture_timeJSONObject = new JSONObject();
            try
            {
                capture_timeJSONObject.put("ct", strTimeStamp).put("lc", strLocation);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            headers.put("capture_time", capture_timeJSONObject.toString());

            if(!bRootUpload && !bSyncPair)
            {
                JSONObject locationParams = new JSONObject();
                try
                {
                    // Only an strLColumn of "1" or "2" triggers reverse geocoding. A null
                    // strLColumn, or a non-numeric coordinate inside getAddressLine, throws into
                    // the catch below. That leaves locationParams as {}, which encodes to
                    // "%7B%7D".
                    if (strLColumn.equals(String.valueOf(1)) || strLColumn.equals(String.valueOf(2)))
                    {
                        locationParams.put("loc", getAddressLine(strLocation))
                                .put("time", "")
                                .put("desc", "");
                    }
                    else
                    {
                        locationParams.put("loc", "")
                                .put("time", "")
                                .put("desc", "");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // The JSON is form-encoded, so {"loc":"" ...} is sent as %7B%22loc%22%3A%22%22...
                // and spaces become "+".
                headers.put("location", encodeString(locationParams.toString()));
            }
            headers.put("file_lmd", strLastModified);
            headers.put("chk", strDataMD5Sum);

            // create RequestBody instance from file
            ProgressRequestBodyFileUpload fileToUpload = new ProgressRequestBodyFileUpload(mContext, f, mimeType, new ProgressRequestBodyFileUpload.UploadFileProgressCallbacks() {
                // Runs on every progress report. For ordinary uploads it asks UtilityWorkManager
                // whether the work for strTargetFileName was cancelled, and forwards the byte
                // counts in every case.
                @Override
                public void onProgressUpdate(long currentCount, long totalCount)
                {
                    if(!bRootUpload && !bSyncPair)
                    {
                        boolean isBackupCancelled = UtilityWorkManager.isWorkCancelled(mContext, strTargetFileName);

                        if(callUploadFileAPI_postRequest != null && isBackupCancelled)
                        {
                            // Cancelling makes the blocked execute() throw an IOException. The
                            // outer catch logs it, and the method returns the "uploading
                            // cancelled" set on the next line.
                            callUploadFileAPI_postRequest.cancel();
                            strServerResponse = "uploading cancelled";
                            AppLogger.log(mContext, "Upload cancelled for file ::" + strTargetFileName + " :: from RetrofitUtility -> constructHeadersForFileUploadPostRequest()");
                        }
                    }
                    fUCBI.fileUploadProgressUpdateCallBackMethod(currentCount, totalCount);

                }
            });

            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(2, TimeUnit.MINUTES)
                    .readTimeout(2, TimeUnit.MINUTES)
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .build();

            Retrofit retrofit = new Retrofit.Builder().addConverterFactory(ScalarsConverterFactory.create()).baseUrl(strBaseURL).client(client).build();
            RetrofitAPIInterface api = retrofit.create(RetrofitAPIInterface.class);

            // finally, execute the request
            callUploadFileAPI_postRequest = api.fileUploadURLParamsPostRequest(headers, fileToUpload);
            AppLogger.log(mContext, "Starting Upload for file :: " + strTargetFileName + " :: from RetrofitUtility -> constructHeadersForFileUploadPostRequest()");
            // Blocking call. The body, and with it the progress callback, is written during this
            // call.
            Response<String> response = callUploadFileAPI_postRequest.execute();

            if (response.isSuccessful())
            {
                if(response.body() != null)
                {
                    strServerResponse = response.body();
                    AppLogger.log(mContext, "Response body from server for file :: " + strTargetFileName + " :: Server Response --> "+ strServerResponse);
                    try {
                        // Root uploads set uploadstatus to "1" for the row matching
                        // strTargetFileName and strFTPPathInfo. Sync pairs update the sync table
                        // with the current time. In both cases the raw body is returned unparsed.
                        if(bRootUpload)
                            updateFileDetailsInUploadTableForRootUpload(mContext, strTargetFileName, strFTPPathInfo, "1");
                        else if(bSyncPair)
                        {
                            Utility.UpdateFileDetailsInSyncUploadTable(mContext, strTargetFileName, "1",Utility.getCurrentTimeinlong().toString(),strFTPPathInfo);
                        }
                        else
                            strServerResponse = parseJSONResponse(strServerResponse);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                AppLogger.log(mContext, "Upload failed for file :: " + strTargetFileName + " :: Reason for failure --> " + response.errorBody());
                // Same retry budget as the multipart method. After a successful clone, the table
                // updates or JSON parse repeat exactly as on a first-try success.
                if (++retryCount <= TOTAL_RETRY_REQUEST)
                {
                    retryUploadAgainOnFailureCase(callUploadFileAPI_postRequest);
                    // strServerResponse now holds the retry's body or "FAIL", as set by
                    // retryUploadAgainOnFailureCase.
                    if (!strServerResponse.equals("FAIL"))
                    {
                        if(bRootUpload)
                            updateFileDetailsInUploadTableForRootUpload(mContext, strTargetFileName, strFTPPathInfo, "1");
                        else if(bSyncPair)
                            Utility.UpdateFileDetailsInSyncUploadTable(mContext, strTargetFileName, "1",Utility.getCurrentTimeinlong().toString(),strFTPPathInfo);
                        else
                            strServerResponse = parseJSONResponse(strServerResponse);
                    }
                    AppLogger.log(mContext, "Retrying to upload again for file :: " + strTargetFileName + " :: Retry count --> " + retryCount );
                }
                else
                {
                    // Once the retry budget is spent, no table is updated and "FAIL" is returned.
                    strServerResponse = "FAIL";
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.log(mContext, "Exception while uploading " + strTargetFileName + " in RetrofitUtility -> constructHeadersForFileUploadPostRequest(). Exception is ---> " + Utility.getStackTrace(e));
        }
        // strServerResponse is cleared at the start, so a call that throws before a response
        // arrives returns "" unless it was cancelled.
        return strServerResponse;
    }

    /**
     * Sends f as a PUT against an existing upload_id with its auth token, and returns the message
     * parsed from an XML reply. A sync-pair upload sends only User-Agent, Connection, upload_id
     * and auth, updates the sync table on success, and returns the raw body.
     */
    public String constructHeadersForFileUploadPutRequest(String strBaseURL, String strUploadID, String strAuth, Long strUploadOffset, final  File f, String strFileName,
                                                          String strLColumn, String strLocation, String strORedirect, String strDeviceID,
                                                          String strP, String strFileLength, String strOrientation, String strDataMD5Sum, boolean bPhotoSharing,
                                                          final String strTargetFileName, final String strFTPPathInfo,
                                                          final boolean bSyncPair, FileUploadCallBackInterface fUCBI, String mimeType, String strTimeStamp)
    {
        try
        {
            fileUploadCallBackInterface = fUCBI;
            strServerResponse = "";

            strBaseURL = strBaseURL.substring(0, strBaseURL.lastIndexOf("/") + 1);

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", "IDriveOnline-Android(" + Utility.getVersionName(mContext) + ")");
            // Keeps the connection open, unlike the POST method, which closes it after one
            // request.
            headers.put("Connection", "Keep-Alive");
            headers.put("upload_id", strUploadID);
            headers.put("auth", strAuth);

            if(!bSyncPair)
            {
                if(strORedirect.equalsIgnoreCase("yes"))
                {
                    // Unlike the POST method, device_id is sent here without encodeString.
                    headers.put("device_id", strDeviceID);
                }

                // The Range header is sent only when resuming, for example an offset of 1048576
                // gives "bytes=1048576-". A null offset throws here and the method returns "".
                if (!strUploadOffset.equals(0L))
                {
                    headers.put("Range","bytes=" + strUploadOffset + "-");
                }
                headers.put("p", encodeString(strP));
                headers.put("file_name", encodeString(strFileName));
                headers.put("file_size", strFileLength);
                headers.put("ornt", strOrientation);
                headers.put("async", "yes");
                // This method always reports a non-root upload.
                headers.put("isRootUpload", "false");

                if(bPhotoSharing)
                {
                    headers.put("isPeopleEnabled", "1");
                }
                else
                {
                    headers.put("isPeopleEnabled", "0");
                }

                if(!Utility.isAccountCreatedNewely(mContext))
                {
                    headers.put("Photo_MD5", strDataMD5Sum);
                    headers.put("Camera_upload", "Yes");
                }
                JSONObject capture_timeJSONObject = new JSONObject();
                try
                {
                    capture_timeJSONObject.put("ct", strTimeStamp).put("lc", strLocation);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                headers.put("capture_time", capture_timeJSONObject.toString());

                JSONObject locationParams = new JSONObject();
                try
                {
                    if (strLColumn.equals(String.valueOf(1)) || strLColumn.equals(String.valueOf(2)))
                    {
                        locationParams.put("loc", getAddressLine(strLocation))
                                .put("time", "")
                                .put("desc", "");
                    }
                    else
                    {
                        locationParams.put("loc", "")
                                .put("time", "")
                                .put("desc", "");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Built the same way as in the POST method. Any exception there leaves {} as the
                // value.
                headers.put("location", encodeString(locationParams.toString()));
            }

            // create RequestBody instance from file
            ProgressRequestBodyFileUpload fileToUpload = new ProgressRequestBodyFileUpload(mContext, f, mimeType, new ProgressRequestBodyFileUpload.UploadFileProgressCallbacks() {
                @Override
                public void onProgressUpdate(long currentCount, long totalCount)
                {
                    // Cancel check as in the POST method, but here it is skipped only for sync
                    // pairs, since this method has no root-upload case.
                    if(!bSyncPair)
                    {
                        boolean isBackupCancelled = UtilityWorkManager.isWorkCancelled(mContext, strTargetFileName);

                        if(callUploadFileAPI_putRequest != null && isBackupCancelled)
                        {
                            callUploadFileAPI_putRequest.cancel();
                            strServerResponse = "uploading cancelled";
                            AppLogger.log(mContext, "Upload cancelled for file ::" + strTargetFileName + " :: from RetrofitUtility -> constructHeadersForFileUploadPutRequest()");
                        }
                    }
                    fUCBI.fileUploadProgressUpdateCallBackMethod(currentCount, totalCount);
                }
            });

            OkHttpClient client = new OkHttpClient.Builder()
                    .retryOnConnectionFailure(true)
                    .connectTimeout(2, TimeUnit.MINUTES)
                    .readTimeout(2, TimeUnit.MINUTES)
                    .writeTimeout(2, TimeUnit.MINUTES)
                    .build();

            Retrofit retrofit = new Retrofit.Builder().addConverterFactory(ScalarsConverterFactory.create()).baseUrl(strBaseURL).client(client).build();
            RetrofitAPIInterface api =  retrofit.create(RetrofitAPIInterface.class);

            // finally, execute the request
            callUploadFileAPI_putRequest = api.fileUploadURLParamsPutRequest(headers, fileToUpload);
            AppLogger.log(mContext, "Starting Upload for file:: " + strTargetFileName + " :: from RetrofitUtility -> constructHeadersForFileUploadPutRequest()");
            Response<String> response = callUploadFileAPI_putRequest.execute();

            if (response.isSuccessful())
            {
                if(response.body() != null)
                {
                    strServerResponse = response.body();
                    AppLogger.log(mContext, "Response body from server for file:: " + strTargetFileName + " :: Server Response --> "+ strServerResponse);
                    try {
                        // Success with a sync pair updates the sync table. Any other upload turns
                        // the XML reply into a message through parseXMLResponse.
                        if(bSyncPair)
                        {
                            Utility.UpdateFileDetailsInSyncUploadTable(mContext, strTargetFileName, "1", Utility.getCurrentTimeinlong().toString(),
                                    strFTPPathInfo);
                        }
                        else
                            strServerResponse = parseXMLResponse(strServerResponse);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                AppLogger.log(mContext, "Upload failed for file:: " + strTargetFileName + " :: Reason for failure --> " + response.errorBody());
                if (++retryCount <= TOTAL_RETRY_REQUEST)
                {
                    retryUploadAgainOnFailureCase(callUploadFileAPI_putRequest);
                    // The retry result is handled like a first-try success unless it is "FAIL".
                    if (!strServerResponse.equals("FAIL"))
                    {
                        if(bSyncPair)
                            Utility.UpdateFileDetailsInSyncUploadTable(mContext, strTargetFileName, "1", Utility.getCurrentTimeinlong().toString(),
                                    strFTPPathInfo);
                        else
                            strServerResponse = parseXMLResponse(strServerResponse);
                    }
                    AppLogger.log(mContext, "Retrying to upload again for file:: " + strTargetFileName + " :: Retry count --> " + retryCount );
                }
                else
                {
                    strServerResponse = "FAIL";
                }
            }
        }
        catch (Exception e)
        {
            AppLogger.log(mContext, "Exception while uploading " + strTargetFileName + " in RetrofitUtility -> constructHeadersForFileUploadPutRequest(). Exception is ---> " + Utility.getStackTrace(e));
        }
        return strServerResponse;
    }

    /**
     * Re-runs the request once. Exceptions other than IOException are not caught here and reach
     * the calling method's outer catch.
     */
    private void retryUploadAgainOnFailureCase(Call<String> call)
    {
        try
        {
            // A Retrofit Call can be executed only once, so the retry runs a clone. A successful
            // body is left in strServerResponse; otherwise it is set to "FAIL".
            Response<String> response = call.clone().execute();
            strServerResponse = (response.isSuccessful() && response.body() != null) ? response.body() : "FAIL";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            strServerResponse = "FAIL";
        }
    }

    /**
     * Reads the reply with XMLParser and takes its response and error message. An empty response
     * becomes "FAIL", and an ERROR or FAIL response (any case) becomes the parser's error message;
     * anything else is returned as is. The parameter shadows the field of the same name.
     */
    private String parseXMLResponse(String strServerResponse)
    {
        String strResponseEntity = "";
        try
        {
            XMLParser oXMLParser = new XMLParser(16, mContext);
            oXMLParser.parseDocument(strServerResponse);
            strResponseEntity = oXMLParser.getResponse();
            String retMsg = oXMLParser.getErrorMessage();

            if(strResponseEntity.trim().equals(""))
            {
                strResponseEntity = "FAIL";
            }
            else if(strResponseEntity.trim().equalsIgnoreCase("ERROR") || strResponseEntity.trim().equalsIgnoreCase("FAIL"))
            {
                strResponseEntity = retMsg;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return strResponseEntity;
    }

    /**
     * Reduces a JSON reply to its "message" value. For example, {"message":"SUCCESS"} gives
     * "SUCCESS", and {"message":"ERROR","desc":"Quota exceeded"} gives "Quota exceeded".
     * {"message":"FAIL"} with no desc gives "", and {"message":""} gives "FAIL". Invalid JSON or a
     * missing "message" returns "".
     */
    private String parseJSONResponse(String strServerResponse)
    {
        String strResponseEntity = "", strDesc = "";

        try
        {
            JSONObject jsonRootObject = new JSONObject(strServerResponse);
            strResponseEntity = jsonRootObject.getString("message");

            if(jsonRootObject.has("desc"))
            {
                strDesc = jsonRootObject.getString("desc");
            }

            // An empty "contents" array or a missing field throws before the mapping below. The
            // raw message is then returned unmapped, so "ERROR" would stay "ERROR".
            if(jsonRootObject.has("contents"))
            {
                JSONArray jsonArray = jsonRootObject.getJSONArray("contents");
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                // only checks that the expected fields are present; a missing one throws
                jsonObject.getString("filename");
                jsonObject.getString("filesize");
                jsonObject.getString("lmd");
                jsonObject.getString("p");
                jsonObject.getString("message");
            }


            // The empty/ERROR/FAIL mapping runs only when parsing and validation both succeed.
            if(strResponseEntity.trim().equals(""))
            {
                strResponseEntity = "FAIL";
            }
            else if(strResponseEntity.trim().equalsIgnoreCase("ERROR") || strResponseEntity.trim().equalsIgnoreCase("FAIL"))
            {
                strResponseEntity = strDesc;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return strResponseEntity;
    }

    /**
     * Form-encodes value as UTF-8: "my file/a.jpg" becomes "my+file%2Fa.jpg". UTF-8 is always
     * supported, so the fallback that returns the input is not reached in practice. A null value
     * makes URLEncoder throw, and the calling upload method's outer catch handles it.
     */
    private String encodeString(String value)
    {
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reverse-geocodes a location string of the form "<lat>x<lng>", for example "12.97x77.59",
     * into a JSON object. The object always has the eight keys nm, adm, sadm, loc, sloc, tf, stf
     * and cn, with "" for anything unknown.
     */
    private JSONObject getAddressLine(String strLocation)
    {
        // Negative values split cleanly: "-33.86x151.2" gives ["-33.86","151.2"]. A string with no
        // "x" yields one element and skips geocoding.
        String strLatLng[] = strLocation.split("x");
        String strFName = "", strAdminArea = "", strSubAdminArea = "", strLoc = "", strSubLoc = "", strThRoughFare = "", strSubThrFare = "", strCountryName = "";

        if(strLatLng.length > 1)
        {
            String strLatitude = strLatLng[0];
            String strLongitude = strLatLng[1];

            if (!strLatitude.equals("") && !strLongitude.equals(""))
            {
                // A non-numeric part throws NumberFormatException out of this method, and the
                // caller's catch then leaves the location empty.
                double iLatitude = Double.parseDouble(strLatitude);
                double iLongitude = Double.parseDouble(strLongitude);

                // A coordinate of exactly 0 on either axis is skipped, as is anything outside ±90
                // latitude or ±180 longitude. All of these yield the all-empty object.
                if (iLatitude != 0 && iLongitude != 0
                        && iLatitude >= -90 && iLatitude <= 90
                        && iLongitude >= -180 && iLongitude <= 180)
                {
                    Geocoder addresses = new Geocoder(mContext, Locale.getDefault());
                    List<Address> address;
                    Address address1 = null;
                    try {
                        // Asks for at most one result. This is a blocking lookup that may need the
                        // network. An IOException leaves address1 null and all fields empty.
                        address = addresses.getFromLocation(iLatitude, iLongitude, 1);
                        if (address != null && address.size() > 0 && address.get(0) != null) {
                            address1 = address.get(0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (address1 != null) {
                        // Each null Address field is replaced with "" so that every key is present
                        // in the JSON.
                        strFName = address1.getFeatureName() != null ? address1.getFeatureName() : "";
                        strAdminArea = address1.getAdminArea() != null ? address1.getAdminArea() : "";
                        strSubAdminArea = address1.getSubAdminArea() != null ? address1.getSubAdminArea() : "";
                        strLoc = address1.getLocality() != null ? address1.getLocality() : "";
                        strSubLoc = address1.getSubLocality() != null ? address1.getSubLocality() : "";
                        strThRoughFare = address1.getThoroughfare() != null ? address1.getThoroughfare() : "";
                        strSubThrFare = address1.getSubThoroughfare() != null ? address1.getSubThoroughfare() : "";
                        strCountryName = address1.getCountryName() != null ? address1.getCountryName() : "";
                    }
                }
            }
        }
        JSONObject location = new JSONObject();
        try {
            location.put("nm", strFName).put("adm", strAdminArea).put("sadm", strSubAdminArea)
                    .put("loc", strLoc).put("sloc", strSubLoc).put("tf", strThRoughFare)
                    .put("stf", strSubThrFare).put("cn", strCountryName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return location;
    }

    /**
     * Receives byte progress from the three upload methods as bytes written so far and the total.
     */
    public interface FileUploadCallBackInterface
    {
        public void fileUploadProgressUpdateCallBackMethod(long currentCount, long totalCount);
    }

    /**
     * Byte progress of an upload, as the uploaders of contacts, calendar, SMS, call logs and files
     * receive it.
     */
    public interface ProgressListener
    {
        public void onProgress(long uploadedBytes, long totalBytes);
    }

    /**
     * The zip upload of contacts, calendar, SMS and call logs: the multipart request above, with
     * its progress passed on to listener.
     */
    public String uploadMultiPartFile(String strBaseURL, String strP, String fileName,
                                      String strUserDataEncodedUserName, String strUserDataEncodedPassword, String strPrivateKeyEncoded,
                                      String strDataMD5Sum, String strURI, String strORedirect, String strDeviceID,
                                      String fileType, final ProgressListener listener)
    {
        // Adapts ProgressListener to the callback interface. A null listener simply drops the
        // progress reports.
        return constructRequestBodyForFileUploadMultiPartRequest(strBaseURL, strP, fileName, strUserDataEncodedUserName,
                strUserDataEncodedPassword, strPrivateKeyEncoded, strDataMD5Sum, strURI, strORedirect, strDeviceID, fileType,
                new FileUploadCallBackInterface() {
                    @Override
                    public void fileUploadProgressUpdateCallBackMethod(long currentCount, long totalCount)
                    {
                        if (listener != null)
                        {
                            listener.onProgress(currentCount, totalCount);
                        }
                    }
                });
    }

    /**
     * The file upload (evs/postFile) of the upload engines: the POST request above, with its
     * progress passed on to listener.
     */
    public String uploadFile(String strBaseURL, final File f, String fileName, String strFileLength, String strDataMD5Sum,
                             String strTimeStamp, String strOrientation, String strP, String strUserDataEncodedUserName,
                             String strUserDataEncodedPassword, String strPrivateKeyEncoded, String strLastModified, String strLColumn, String strLocation,
                             boolean bPhotoSharing, String strORedirect, String strDeviceID,
                             final String strTargetFileName, final String strFTPPathInfo, final boolean bRootUpload,
                             final boolean bSyncPair, final ProgressListener listener, String mimeType)
    {
        // Same adaptation for the header-based POST upload.
        return constructHeadersForFileUploadPostRequest(strBaseURL, f, fileName, strFileLength, strDataMD5Sum, strTimeStamp,
                strOrientation, strP, strUserDataEncodedUserName, strUserDataEncodedPassword, strPrivateKeyEncoded,
                strLastModified, strLColumn, strLocation, bPhotoSharing, strORedirect, strDeviceID, strTargetFileName,
                strFTPPathInfo, bRootUpload, bSyncPair,
                new FileUploadCallBackInterface() {
                    @Override
                    public void fileUploadProgressUpdateCallBackMethod(long currentCount, long totalCount)
                    {
                        if (listener != null)
                        {
                            listener.onProgress(currentCount, totalCount);
                        }
                    }
                }, mimeType);
    }

    /**
     * Sets uploadstatus to strFlag_Sent on the selective-upload rows whose uploadfilepath and
     * uploaddestpath both match. Failures are printed and ignored. The Context parameter shadows
     * the field.
     */
    private void updateFileDetailsInUploadTableForRootUpload(Context mContext, String strFileName, String strT_Path, String strFlag_Sent)
    {
        // sqlEscapeString wraps each value in quotes and doubles inner quotes, so O'Brien.jpg
        // becomes 'O''Brien.jpg'.
        String strWhereCondition = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(strFileName) +
                " AND uploaddestpath = " + DatabaseUtils.sqlEscapeString(strT_Path);

        try
        {
            ContentValues values = new ContentValues();
            values.put("uploadstatus", strFlag_Sent);
            mContext.getContentResolver().update(MyIDriveOnlineProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, values, strWhereCondition, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns a builder, not a built client, set up with the same connection retry and two-minute
     * timeouts used by the upload methods, so callers can add to it before build(). Any exception
     * is rethrown unchecked.
     */
    public static OkHttpClient.Builder getUnsafeOkHttpClient()
    {
        try
        {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.retryOnConnectionFailure(true).connectTimeout(2, TimeUnit.MINUTES)
                    .readTimeout(2, TimeUnit.MINUTES)
                    .writeTimeout(2, TimeUnit.MINUTES);
            return builder;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
