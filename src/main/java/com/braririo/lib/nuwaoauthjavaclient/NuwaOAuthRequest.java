/*
 * Builds and keeps the authorize URL: create() joins the host, the lower-cased API version and the
 * encoded parameters, then passes the whole through NetworkConfig.resolveUrl; getUrl() returns it
 * for the web view to load.
 */
package com.braririo.lib.nuwaoauthjavaclient;

import com.braririo.android.microcoding_air.NetworkConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An authorize request: the account host's authorize page with the client's parameters. The
 * account answers by redirecting to redirectUri with the authorize result.
 */
public class NuwaOAuthRequest {

    public enum ApiVersion {
        V1
    }

    /**
     * Fixed once built, so a request never changes.
     */
    private final String url;

    private NuwaOAuthRequest(String url) {
        this.url = url;
    }

    /**
     * apiVersion is lower-cased into the path, so ApiVersion.V1.name() gives
     * "/v1/oauth/authorize". Every parameter is required, since encode throws on null, and the
     * host is inserted as given, without encoding.
     */
    public static NuwaOAuthRequest create(String host, String apiVersion, String clientId, String state,
                                          String provider, String redirectUri, String responseType,
                                          String lang, String responseMode) {
        String url = "https://" + host + "/" + apiVersion.toLowerCase() + "/oauth/authorize"
                + "?client_id=" + encode(clientId)
                + "&state=" + encode(state)
                + "&provider=" + encode(provider)
                + "&redirect_uri=" + encode(redirectUri)
                + "&response_type=" + encode(responseType)
                + "&lang=" + encode(lang)
                + "&response_mode=" + encode(responseMode);
        return new NuwaOAuthRequest(NetworkConfig.resolveUrl(url));
    }

    /**
     * Form-encodes with URLEncoder, so a space becomes "+" and a "/" in redirectUri becomes "%2F".
     * Every Java platform supports UTF-8, so the exception is not expected and is rethrown
     * unchecked.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUrl() {
        return url;
    }
}
