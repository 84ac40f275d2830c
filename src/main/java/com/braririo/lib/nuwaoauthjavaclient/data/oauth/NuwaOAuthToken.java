/*
 * Read-only after Gson parses the refresh answer; its keys match NuwaOAuthAuthorize's, so each
 * value maps onto the field of the same name there.
 */
package com.braririo.lib.nuwaoauthjavaclient.data.oauth;

import com.google.gson.annotations.SerializedName;

/**
 * The token endpoint's answer to a refresh.
 */
public class NuwaOAuthToken {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * Kept as text, so a JSON number such as 3600 reads as "3600", and the caller converts it when
     * needed.
     */
    @SerializedName("expires_in")
    private String expiresIn;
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

    public String getExpiresIn() {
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
