/*
 * Declares three Retrofit upload calls that each return the response as a String and send the
 * header "Connection:close". One call sends a multipart form; the other two send a single raw body
 * by POST or PUT. Each call also takes a map of extra headers for that request.
 */
package com.dordero.android.retrofit;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public interface RetrofitAPIInterface {

    /**
     * The file goes as one part, and each map entry becomes another part named by its key.
     */
    @Multipart
    @POST("uploadFile")
    @Headers("Connection:close")
    Call<String> fileUploadURLParamsMultipartRequest(@Part MultipartBody.Part file,
            @HeaderMap Map<String, String> headers,
            @PartMap Map<String, RequestBody> params);

    /**
     * The given RequestBody is sent as the whole request body, with no multipart wrapping.
     */
    @POST("postFile")
    @Headers("Connection:close")
    Call<String> fileUploadURLParamsPostRequest(@HeaderMap Map<String, String> headers,
            @Body RequestBody body);

    /**
     * The body is sent the same way as in the POST call, but with the PUT method.
     */
    @PUT("put")
    @Headers("Connection:close")
    Call<String> fileUploadURLParamsPutRequest(@HeaderMap Map<String, String> headers,
            @Body RequestBody body);
}
