/*
 * Binds the login web view, progress bar and retry layout into the fragment's fields by id, and
 * sets them back to null on unbind. The fragment keeps this Unbinder from ButterKnife.bind and
 * calls it in onDestroyView, after destroying the web view.
 */
package com.braririo.android.microcoding_air.microcoding.loggin;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;
import com.braririo.lib.nuwaoauthjavaclient.view.NuwaOAuthWebView;

public class MicroCodingLoginFragment_ViewBinding<T extends MicroCodingLoginFragment> implements Unbinder {
    protected T target;

    public MicroCodingLoginFragment_ViewBinding(T target, View source) {
        this.target = target;

        // Throws if an id is missing or has the wrong type. The quoted field name is used in that
        // error.
        target.mWebView = Utils.findRequiredViewAsType(source, R.id.login_webview, "field 'mWebView'", NuwaOAuthWebView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.login_progressbar, "field 'mProgressBar'", ProgressBar.class);
        target.mRetryLayout = Utils.findRequiredViewAsType(source, R.id.retry_layout, "field 'mRetryLayout'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // The first call clears target, so a repeated unbind throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mWebView = null;
        target.mProgressBar = null;
        target.mRetryLayout = null;

        this.target = null;
    }
}
