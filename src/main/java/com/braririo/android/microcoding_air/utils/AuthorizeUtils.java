/*
 * Converts either an AccessTokenResponse or a NuwaOAuthToken into a new NuwaOAuthAuthorize. It
 * does this by copying the access token, expiry, provider access and refresh tokens, and token
 * type one field at a time.
 */
package com.braririo.android.microcoding_air.utils;

import com.braririo.lib.auth.model.AccessTokenResponse;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthAuthorize;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthToken;

public class AuthorizeUtils {

  public static NuwaOAuthAuthorize authorizeFromRequest(AccessTokenResponse response) {
    NuwaOAuthAuthorize auth = new NuwaOAuthAuthorize();

    auth.setAccessToken(response.getAccessToken());
    // The response holds expiry as an int, so it is stored as its decimal text, for example 3600
    // becomes "3600"; the token path passes its expiry through as is.
    auth.setExpiresIn(Integer.toString(response.getExpiresIn()));
    auth.setProviderAccessToken(response.getProviderAccessToken());
    auth.setProviderRefreshToken(response.getProviderRefreshToken());
    auth.setTokenType(response.getTokenType());

    return auth;
  }

  public static NuwaOAuthAuthorize authorizeFromToken(NuwaOAuthToken token) {
    NuwaOAuthAuthorize auth = new NuwaOAuthAuthorize();

    auth.setAccessToken(token.getAccessToken());
    auth.setExpiresIn(token.getExpiresIn());
    auth.setProviderAccessToken(token.getProviderAccessToken());
    auth.setProviderRefreshToken(token.getProviderRefreshToken());
    auth.setTokenType(token.getTokenType());

    return auth;
  }
}
