/*
 * Wraps an OkHttpClient that only its Builder can create. Each Builder setter passes its timeout
 * to an OkHttp builder and returns itself for chaining, and build turns that into one client.
 * newCall hands a request straight to that client.
 */
package com.pingan.ai.network.http;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The HTTP client the log collector sends with, on OkHttp.
 */
public class HttpClient {
    private final OkHttpClient okHttpClient;

    private HttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    public Call newCall(Request request) {
        return okHttpClient.newCall(request);
    }

    public static class Builder {
        /**
         * Any timeout that is not set keeps OkHttp's default.
         */
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        /**
         * Each build call makes a new OkHttpClient from the builder's current settings.
         */
        public HttpClient build() {
            return new HttpClient(builder.build());
        }
    }
}
