package com.braririo.lib.nuwaoauthjavaclient.api;

/**
 * The account API as the app builds it for the login screens.
 */
public interface OAuthApi extends NuwaUserProfileApi {
}
