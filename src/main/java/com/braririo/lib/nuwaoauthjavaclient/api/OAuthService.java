/*
 * Declares the refresh call: Retrofit posts the four fields as a URL-encoded form and parses the
 * answer into a NuwaOAuthToken.
 */
package com.braririo.lib.nuwaoauthjavaclient.api;

import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthToken;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The OAuth token endpoint, relative to the token host's base URL.
 */
public interface OAuthService {

    /**
     * Retrofit leaves a field out of the form when its argument is null.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Observable<NuwaOAuthToken> refreshToken(@Field("client_id") String clientId, @Field("client_secret") String clientSecret,
                                            @Field("grant_type") String grantType, @Field("refresh_token") String refreshToken);
}
