/*
 * Plain WebView subclass with only the XML-inflation constructor, so it is placed through a
 * layout; NuwaOAuth.Builder gives it its client and cache setting.
 */
package com.braririo.lib.nuwaoauthjavaclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that shows the account's authorize page.
 */
public class NuwaOAuthWebView extends WebView {

    public NuwaOAuthWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
