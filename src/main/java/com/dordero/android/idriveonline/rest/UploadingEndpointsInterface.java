/*
 * A Retrofit interface with a single call that POSTs a request body with caller-supplied headers
 * to the relative path evs/postFile and returns an UploadResponse.
 */
package com.dordero.android.idriveonline.rest;

import com.dordero.android.idriveonline.model.UploadResponse;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface UploadingEndpointsInterface {


    @POST("evs/postFile")
    Call<UploadResponse> uploadWithPostRequest(
            @HeaderMap Map<String, String> headers,
            @Body RequestBody body);
}
