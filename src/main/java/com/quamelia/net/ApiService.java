/*
 * Retrofit interface that fetches one named file relative to the adapter's endpoint and returns
 * the raw response.
 */
package com.quamelia.net;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

public interface ApiService {

    @GET("/{fileName}")
    Response getFile(@Path("fileName") String fileName);
}
