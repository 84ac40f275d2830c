/*
 * Resolves the base URL through NetworkConfig.resolveUrl and hands the result to
 * ApiClient.newRetrofitBuilder.
 */
package com.braririo.lib.nuwaoauthjavaclient.api;

import android.content.Context;

import com.braririo.android.microcoding_air.NetworkConfig;
import com.braririo.lib.api.ApiClient;

import retrofit2.Retrofit;

/**
 * Makes the Retrofit builder of the account APIs for a base URL, the app's address setting applied.
 */
public final class OAuthServiceFactory {
    private OAuthServiceFactory() {
    }

    /**
     * Returns a builder rather than a Retrofit, so a caller can still change it before build().
     */
    public static Retrofit.Builder newBuilder(Context context, String baseUrl) {
        return ApiClient.newRetrofitBuilder(NetworkConfig.resolveUrl(baseUrl), false);
    }
}
