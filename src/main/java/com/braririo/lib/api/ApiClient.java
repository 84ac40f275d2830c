/*
 * Generic Retrofit client base. The constructor builds a Retrofit for the config's base URL and
 * creates the service for the API interface. A subclass builder collects the settings into an
 * ApiConfig and calls create to make the concrete client. newRetrofitBuilder is public so that
 * callers can build Retrofit the same way without a client.
 */
package com.braririo.lib.api;

import com.braririo.lib.util.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A REST client: {@link #service} is the Retrofit implementation of the API interface, with Gson
 * bodies and RxJava 2 results, sent to the base URL of its {@link ApiConfig}.
 */
public class ApiClient<T> {
    /**
     * Set once in the constructor. Subclasses forward their API methods to it.
     */
    protected T service;

    protected ApiClient(Class<T> api, ApiConfig config) {
        service = newRetrofitBuilder(config.getBaseUrl(), config.isDebug()).build().create(api);
    }

    /** A Retrofit builder for baseUrl (already resolved) with Gson, the RxJava 2 adapter and, when debug, a call log. */
    public static Retrofit.Builder newRetrofitBuilder(String baseUrl, boolean debug) {
        OkHttpClient.Builder http = new OkHttpClient.Builder();
        if (debug) {
            // In debug mode every call is logged with its method, URL and status code. The log
            // line is written after the response arrives, so a call that throws is not logged.
            http.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    Response response = chain.proceed(request);
                    Logger.debug(request.method() + " " + request.url() + " -> " + response.code());
                    return response;
                }
            });
        }
        // Retrofit needs a base URL that ends in "/". getBaseUrl always adds one.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(http.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());
    }

    /**
     * Collects the settings of an {@link ApiConfig}; {@link #build()} hands it to {@link #create},
     * which makes the concrete client.
     */
    public abstract static class Builder {
        private Protocol protocol = Protocol.HTTPS;
        private String host;
        /**
         * -1 leaves the port out of the URL, so the scheme's default port is used.
         */
        private int port = -1;
        private boolean debug;

        public Builder setProtocol(Protocol protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        @SuppressWarnings("unchecked")
        public <C> C build() {
            // The cast is unchecked. A caller that assigns the result to the wrong type gets a
            // ClassCastException at the assignment.
            return (C) create(new ApiConfig(protocol, host, port, debug));
        }

        protected abstract Object create(ApiConfig config);
    }
}
