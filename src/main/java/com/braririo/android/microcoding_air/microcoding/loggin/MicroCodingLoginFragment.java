/*
 * Shows an OAuth login page in a web view, switching between a progress bar, the page and a retry
 * layout as loading goes on. setUpView binds the views and hides the surrounding bars, and onStart
 * asks the presenter to load the page once. webViewCallback reacts to page events. When the
 * completion URL arrives, it passes that URL to presenter.onOAuthCode and registers
 * profileListener, whose onOAuthDone tells the activity to open the user fragment. onDestroyView
 * destroys the web view before the binding clears the fields.
 */
package com.braririo.android.microcoding_air.microcoding.loggin;

import android.arch.lifecycle.Lifecycle;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.lib.nuwaoauthjavaclient.OAuthClient;
import com.braririo.lib.nuwaoauthjavaclient.view.NuwaOAuthWebView;

public class MicroCodingLoginFragment extends MicrocodingContracts.OAuthPresenter {
    public static final String TAG = MicroCodingLoginFragment.class.getSimpleName();
    @BindView(R.id.login_webview)
    NuwaOAuthWebView mWebView;
    @BindView(R.id.login_progressbar)
    ProgressBar mProgressBar;
    @BindView(R.id.retry_layout)
    LinearLayout mRetryLayout;


    /**
     * Keeps the page from loading again when the fragment is started again later, for example
     * after coming back from the background.
     */
    private boolean pageLoaded;
    private Unbinder unbinder;
    private boolean switchingAccount;


    public static MicroCodingLoginFragment newInstance() {
        return new MicroCodingLoginFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_micro_coding_login;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        unbinder = ButterKnife.bind(this, view);
        // Hides the action bar, the inner toolbar and the bottom bar so that the login page is
        // shown without them.
        getActionBar().hide();

        /*-- hide bottom and toolbar buttons --*/
        getInsideToolbar().setVisibility(View.GONE);
        getBottomBar().setVisibility(View.GONE);


        mWebView.setBackgroundColor(0x00000000);

        mWebView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.loginPageStatusBarBackground));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!pageLoaded) {
            // The flag is set before the load call, so a later onStart doesn't load the page
            // again.
            pageLoaded = true;
            presenter.loadOAuthPage(webViewCallback, mWebView);
        }
    }

    /**
     * Returns true only when the web view had history and stepped back. Otherwise the caller
     * should handle the back key itself.
     */
    public boolean onBackKeyPressed(int keyCode, KeyEvent event) {
        boolean isConsumed = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (mWebView != null) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    isConsumed = true;
                }
            }
        }
        return isConsumed;
    }

    @Override
    public void onDestroyView() {
        // The web view has to be destroyed before unbind, because unbind sets mWebView to null.
        mWebView.destroy();
        unbinder.unbind();
        super.onDestroyView();
    }

    private OAuthClient webViewCallback = new OAuthClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(TAG, "onPageStarted");
            // Page callbacks can arrive after the fragment is destroyed. isAtLeast(CREATED) is
            // false only in the DESTROYED state, and then the views are left alone.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                Log.d(TAG, "onPageFinished but destory");
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
            }


        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "onPageFinished");

            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                Log.d(TAG, "onPageFinished but destory");
            } else {
                // The page becomes visible, and the retry layout hidden, only when the presenter
                // reports that OAuth has loaded. Otherwise the page stays hidden and the retry
                // layout keeps whatever state it had.
                if (presenter != null && presenter.isOAuthLoaded()) {
                    mWebView.setVisibility(View.VISIBLE);
                    mRetryLayout.setVisibility(View.INVISIBLE);
                } else {
                    mWebView.setVisibility(View.INVISIBLE);
                }
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d(TAG, "onReceivedError:" + error);
            // Any reported resource error hides the page and shows the retry layout.
            mWebView.setVisibility(View.INVISIBLE);
            mRetryLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "redirect url:" + url);
            boolean consumed = false;
            // The completion redirect is consumed, so the web view never tries to load that
            // custom-scheme URL. It only hands the URL to the presenter.
            if (url.startsWith("myapp://app.example/login_completed")) {
                Log.d(TAG, "Save OAuth info+");
                presenter.onOAuthCode(url);
                Log.d(TAG, "Load user profile");
                presenter.setOAuthCallback(profileListener);
                consumed = true;
            } else if (url.contains("https://account.xiaomi.com/oauth2/switch-account")) {
                Log.d(TAG, "Switch account");
                switchingAccount = true;
                consumed = super.shouldOverrideUrlLoading(view, url);
            } else {
                consumed = super.shouldOverrideUrlLoading(view, url);
            }
            return consumed;
        }
    };

    private MicrocodingContracts.OAuthView.OAuthCallback profileListener = new MicrocodingContracts.OAuthView.OAuthCallback() {
        @Override
        public void onOAuthDone() {
            MicroCodingActivity activity = (MicroCodingActivity) getActivity();
            // The profile result can come back after the fragment has been detached, and then
            // there is no activity to navigate.
            if (activity == null) {
                Log.d(TAG, "onOAuthDone but detached");
                return;
            }
            Log.v(TAG, "Forward to ConnectActivity");
            activity.startLoginUserFragment();
        }
    };


}
