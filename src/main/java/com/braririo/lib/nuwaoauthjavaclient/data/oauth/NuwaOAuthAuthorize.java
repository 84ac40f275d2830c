/*
 * Gson fills each field from the JSON key in its @SerializedName, so the Java names can change but
 * the keys must match the redirect's JSON. Only state and the access and refresh tokens can be
 * read back; expiry, token type and the provider tokens have setters but no getters.
 */
package com.braririo.lib.nuwaoauthjavaclient.data.oauth;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in account's authorization, as the authorize redirect carries it (JSON) and the app
 * stores it.
 */
public class NuwaOAuthAuthorize {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * Kept as text, so Gson reads a numeric expires_in as its digits instead of rejecting it.
     */
    @SerializedName("expires_in")
    private String expiresIn;
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("provider_access_token")
    private String providerAccessToken;
    @SerializedName("provider_refresh_token")
    private String providerRefreshToken;
    /** The state of the authorize request that this result answers. */
    @SerializedName("state")
    private String state;

    /**
     * With no setter, state is only set by Gson's reflective field writes, otherwise it stays
     * null.
     */
    public String getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setProviderAccessToken(String providerAccessToken) {
        this.providerAccessToken = providerAccessToken;
    }

    public void setProviderRefreshToken(String providerRefreshToken) {
        this.providerRefreshToken = providerRefreshToken;
    }
}
