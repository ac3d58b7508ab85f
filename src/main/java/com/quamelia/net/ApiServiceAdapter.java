/*
 * Builds Retrofit ApiService clients against three endpoints: the base URL under
 * clients/exampleclient, the bare base URL, and an endpoint the caller passes. The first two are
 * created on first request, kept in static fields and returned on every later call; the generic
 * one is built anew each time. Each private constructor fills only the one RestAdapter field that
 * its matching factory then reads.
 */
package com.quamelia.net;

import java.io.File;

import retrofit.RestAdapter;

public class ApiServiceAdapter {

    private RestAdapter adapter;
    private RestAdapter adapterWithoutClient;
    private RestAdapter adapterGeneric;

    private static ApiService apiService;
    private static ApiService apiServiceWithoutClient;
    private static ApiService apiGenericService;

    /**
     * The second parameter only selects this overload; its value is never read.
     */
    private ApiServiceAdapter(String endPoint, String whatever) {
        adapterGeneric = new RestAdapter.Builder().setEndpoint(endPoint)
                .setLogLevel(RestAdapter.LogLevel.BASIC).build();
    }

    private ApiServiceAdapter() {
        adapterWithoutClient = new RestAdapter.Builder().setEndpoint(new NetUtils().getBaseURL())
                .setLogLevel(RestAdapter.LogLevel.BASIC).build();
    }

    /**
     * The endpoint is the base URL followed by "clients" and the client id, joined with the file
     * separator.
     */
    private ApiServiceAdapter(String clientId) {
        adapter = new RestAdapter.Builder()
                .setEndpoint(new NetUtils().getBaseURL() + "clients" + File.separator + clientId)
                .setLogLevel(RestAdapter.LogLevel.BASIC).build();
    }

    public static ApiService getInstance() {
        // Built on the first call, then that same instance is returned.
        if (apiService == null) {
            ApiServiceAdapter adapter = new ApiServiceAdapter("exampleclient");
            apiService = adapter.adapter.create(ApiService.class);
        }

        return apiService;
    }

    public static ApiService getInstanceWithoutClient() {
        if (apiServiceWithoutClient == null) {
            ApiServiceAdapter adapter = new ApiServiceAdapter();
            apiServiceWithoutClient = adapter.adapterWithoutClient.create(ApiService.class);
        }
        return apiServiceWithoutClient;
    }

    public static ApiService getInstanceGeneric(String endPoint) {
        // A new RestAdapter and service are built on every call, even for the same endpoint.
        ApiServiceAdapter adapter = new ApiServiceAdapter(endPoint, null);
        return adapter.adapterGeneric.create(ApiService.class);
    }


}
