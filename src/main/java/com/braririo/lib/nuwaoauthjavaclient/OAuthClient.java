package com.braririo.lib.nuwaoauthjavaclient;

import android.webkit.WebViewClient;

/**
 * The web view client of the authorize page; the login screen extends it to catch the redirect
 * that carries the authorize result.
 */
public class OAuthClient extends WebViewClient {
}
