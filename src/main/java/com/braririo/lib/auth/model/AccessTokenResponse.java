/*
 * Holds the token exchange's JSON answer as Gson fills it by reflection: each @SerializedName maps
 * a snake_case key onto a field, and the getters only read back what was parsed.
 */
package com.braririo.lib.auth.model;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a token exchange.
 */
public class AccessTokenResponse {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private int expiresIn;
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("provider_access_token")
    private String providerAccessToken;
    @SerializedName("provider_refresh_token")
    private String providerRefreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getProviderAccessToken() {
        return providerAccessToken;
    }

    public String getProviderRefreshToken() {
        return providerRefreshToken;
    }
}
