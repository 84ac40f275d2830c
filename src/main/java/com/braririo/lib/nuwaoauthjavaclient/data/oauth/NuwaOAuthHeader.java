/*
 * Same bearer form as the service client's AuthHelper; the token is used as given, so null becomes
 * "Bearer null".
 */
package com.braririo.lib.nuwaoauthjavaclient.data.oauth;

/**
 * The authorization header value of the account API's calls.
 */
public final class NuwaOAuthHeader {
    private NuwaOAuthHeader() {
    }

    public static String fromToken(String accessToken) {
        return "Bearer " + accessToken;
    }
}
