/*
 * A single shared holder set at startup: init stores the application, and setHttpClient stores the
 * client.
 */
package com.pingan.ai.network.manager;

import android.app.Application;

import com.pingan.ai.network.http.HttpClient;

/**
 * Holds the application and the HTTP client that the log collector sends with.
 */
public class NetworkManager {
    private static final NetworkManager INSTANCE = new NetworkManager();
    private Application application;
    /**
     * Null until setHttpClient is called; LogCollector sends nothing while it is null.
     */
    private HttpClient httpClient;

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }
}
