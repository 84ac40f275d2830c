/*
 * Prefixes the token with "Bearer "; the token is used as given, so null gives "Bearer null".
 */
package com.braririo.lib.microcodingserviceclient.util;

/**
 * Builds the authorization header value of the service's calls.
 */
public final class AuthHelper {
    private AuthHelper() {
    }

    public static String toAuthorization(String token) {
        return "Bearer " + token;
    }
}
