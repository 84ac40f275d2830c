/*
 * Wires up the sign-in: the Builder collects the request, web view client and web view, and
 * build() applies them to the view and starts loading the authorize page. The returned object
 * holds no state; the result reaches the app only through the client's callbacks.
 */
package com.braririo.lib.nuwaoauthjavaclient;

import android.webkit.WebSettings;

import com.braririo.lib.nuwaoauthjavaclient.view.NuwaOAuthWebView;

/**
 * The OAuth sign-in in a web view: {@link Builder#build()} opens the request's authorize page in the
 * web view, whose client sees the redirect that ends it.
 */
public class NuwaOAuth {

    private NuwaOAuth() {
    }

    public static class Builder {
        private NuwaOAuthRequest request;
        private OAuthClient webViewClient;
        private NuwaOAuthWebView webView;

        public Builder setRequest(NuwaOAuthRequest request) {
            this.request = request;
            return this;
        }

        public Builder setWebViewClient(OAuthClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public Builder setWebView(NuwaOAuthWebView webView) {
            this.webView = webView;
            return this;
        }

        /**
         * All three setters must have been called first; a missing one throws a
         * NullPointerException here.
         */
        public NuwaOAuth build() {
            // Set before loadUrl, so the client already sees the first page load and every
            // redirect after it.
            webView.setWebViewClient(webViewClient);
            // No cache, so the authorize page is fetched afresh each time and a stale copy is
            // never shown.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadUrl(request.getUrl());
            return new NuwaOAuth();
        }
    }
}
