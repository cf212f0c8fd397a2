/*
 * Declares the Retrofit endpoints used by the cloud catalog code. They cover fetching the catalog,
 * with or without a cached version, looking up or downloading thumbnails, and downloading files.
 * Each is sent as a form-encoded POST relative to the client's base URL.
 */
package com.zenvozo.cm_cloud;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface API {

    @FormUrlEncoded
    @POST("GetCatalog")
    Call<Catalog> getCatalog(@Field("folder") String folder, @Field("clientInfo") ClientInfo clientInfo);

    @FormUrlEncoded
    @POST("GetCatalog")
    Call<Catalog> getVersionCatalog(@Field("folder") String folder, @Field("version") String version,  @Field("clientInfo") ClientInfo clientInfo);

    @FormUrlEncoded
    @POST("GetThumbnail")
    Call<ThumbnailsResponse> getThumbnail(@Field("ids") String ids, @Field("clientInfo") ClientInfo clientInfo);

    @FormUrlEncoded
    @POST("GetThumbnail")
    Call<ResponseBody> downloadThumbnail(@Field("id") String id);

    /**
     * Streaming makes Retrofit hand back the body as it arrives from the network instead of
     * reading it fully into memory first.
     */
    @Streaming
    @FormUrlEncoded
    @POST("GetFile")
    Call<ResponseBody> getFile(@Field("id") String id, @Field("version") String version);

}
