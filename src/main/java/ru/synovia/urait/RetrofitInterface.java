/*
 * Streamed GET requests for `epub`, relative to DownloadService's per-content base URL; the second
 * one adds an Authorization header, and both send `device_id` as a query parameter.
 */
package ru.synovia.urait;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface RetrofitInterface {

    @GET("epub")
    @Streaming
    Call<ResponseBody> downloadFile(@Query("device_id") String device_id);

    @GET("epub")
    @Streaming
    Call<ResponseBody> downloadFileAuth(@Header("Authorization") String access_token, @Query("device_id") String device_id);


}
