/*
 * Carries the exchange body that Gson writes out: callers fill it through the setters, and the
 * annotations give the JSON keys; with Gson's default settings a field still null is left out of
 * the JSON.
 */
package com.braririo.lib.auth.model;

import com.google.gson.annotations.SerializedName;

/**
 * The body of a token exchange: a provider's id token for the account's access token.
 */
public class TokenExchangeRequest {
    @SerializedName("client_id")
    private String clientId;
    @SerializedName("id_token")
    private String idToken;
    @SerializedName("request_type")
    private int requestType;
    @SerializedName("response_type")
    private String responseType;
    @SerializedName("provider")
    private String provider;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
