/*
 * Runs a web OAuth login and then loads the signed-in user's profile. loadOAuthPage clears WebView
 * cookies, makes a new random state and builds the login request on the given web view and client.
 * onOAuthCode reads the JSON result from the callback URL. It keeps the result only if it carries
 * that same state, and then stores it and its refresh token in settings. setOAuthCallback takes
 * the user id from the access token's subject and fetches the profile off the main thread. It
 * stores the profile and a contact made from it, then signals the callback. The calls must come in
 * that order: loadOAuthPage, then onOAuthCode, then setOAuthCallback.
 */
package com.braririo.android.microcoding_air.microcoding.loggin;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.blockly.android.ui.dialogfragment.CommonUtils;
import com.google.blockly.android.ui.dialogfragment.Contact;
import com.google.gson.Gson;
import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.utils.NetworkUtils;
import com.braririo.lib.nuwaoauthjavaclient.NuwaOAuth;
import com.braririo.lib.nuwaoauthjavaclient.NuwaOAuthRequest;
import com.braririo.lib.nuwaoauthjavaclient.OAuthClient;
import com.braririo.lib.nuwaoauthjavaclient.api.NuwaUserProfileApi;
import com.braririo.lib.nuwaoauthjavaclient.data.account.NuwaData;
import com.braririo.lib.nuwaoauthjavaclient.data.account.NuwaIdentify;
import com.braririo.lib.nuwaoauthjavaclient.data.account.NuwaUserProfile;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthAuthorize;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthHeader;
import com.braririo.lib.nuwaoauthjavaclient.jwtparser.JsonWebToken;
import com.braririo.lib.nuwaoauthjavaclient.view.NuwaOAuthWebView;
import com.braririo.lib.util.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.security.SecureRandom;
import java.util.ArrayList;

/***
 *
 *   OAuth web login.
 *   onOAuthCode() => reads the login result from the callback URL, if it answers this page's state
 *   setOAuthCallback() => fetches the user profile from the account API
 *
 */

public class LoginPresenter extends MicrocodingContracts.OAuthView {

    private static final String TAG = "LoginPresenter";

    /**
     * The alphabet holds 62 symbols, and each state character is drawn from it with nextInt(62).
     */
    private static final String STATE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * Set only when a callback's state matches the current state, and cleared on a mismatch;
     * setOAuthCallback does nothing while it is null.
     */
    private NuwaOAuthAuthorize authorize;
    /**
     * Null until the first loadOAuthPage, so onOAuthCode rejects any result that arrives before a
     * page was loaded.
     */
    private String state;

    private SettingsManager settings;
    private NuwaUserProfileApi oauthApi;
    private KGApplication application;


    public LoginPresenter(SettingsManager settingsManager, NuwaUserProfileApi oauthApiService, KGApplication app) {
        settings = settingsManager;
        oauthApi = oauthApiService;
        application = app;
    }



    @Override
    public void loadOAuthPage(OAuthClient nuwaOAuthWebViewClient, NuwaOAuthWebView nuwaOAuthWebView) {
        // Removes every WebView cookie, so the login page opens with no stored session.
        clearCookies(application);

        Log.d(TAG,"zzzz WebSettings.LOAD_NO_CACHE");
        // Each load replaces the state, so a result from an earlier page no longer matches and is
        // rejected.
        state = randomState(20);
        new NuwaOAuth.Builder()
                .setRequest(NuwaOAuthRequest.create(
                        "api.service.example",
                        NuwaOAuthRequest.ApiVersion.V1.toString(),
                        "YOUR_CLIENT_ID",
                        state, // random OAuth state, which the login result must carry back
                        "xiaomi",
                        "myapp://app.example/login_completed",
                        "token",
                        NetworkUtils.getLanguage(),
                        "json_query"))
                .setWebViewClient(nuwaOAuthWebViewClient)
                .setWebView(nuwaOAuthWebView)
                .build();
    }

    /**
     * Builds a string of exactly length characters, each drawn on its own from STATE_CHARS. A
     * length of 0 gives an empty string.
     */
    private static String randomState(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(STATE_CHARS.charAt(STATE_RANDOM.nextInt(STATE_CHARS.length())));
        }
        return sb.toString();
    }

    public static void clearCookies(Context context){
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public boolean isOAuthLoaded() {
        // Reports the page as loaded whenever a network is available; it does not look at the web
        // view at all.
        return NetworkUtils.isNetworkAvailable(application);
    }

    @Override
    public void onOAuthCode(String callbackUrl) {
        Log.d(TAG,"url received");
        // The JSON is taken from the text after the first '=' and before any later '='. For
        // example, "…?result={…}" gives "{…}".
        String[] segments = callbackUrl.split("=");

        authorize = (new Gson()).fromJson(segments[1], NuwaOAuthAuthorize.class);
        // On a rejected result, authorize is cleared so that setOAuthCallback makes no request.
        if (state == null || !state.equals(authorize.getState())) {
            Log.e(TAG, "login result of another request");
            authorize = null;
            return;
        }

        Log.d(TAG, "access token received");
        settings.put(SettingKeys.AUTHORIZE, authorize);

        settings.put(SettingKeys.REFRESH_TOKEN, authorize.getRefreshToken());

    }


    @Override
    public void setOAuthCallback(final MicrocodingContracts.OAuthView.OAuthCallback callback) {
        if (authorize == null) {
            return;
        }
        // The subject is split on '|', and its second part is the user id. For example,
        // "provider|12345" gives "12345". A null subject leaves an empty array, which fails the
        // length check below.
        String raw = new JsonWebToken(authorize.getAccessToken()).getSubject();
        String[] userId = new String[0];
        if (raw != null) {
            userId = raw.split("\\|");
        }
        // A subject with fewer than two parts stops here, and the callback is never called.
        if (userId.length < 2) {
            Log.e(TAG, "access token subject has no user id");
            return;
        }

        Log.d(TAG, "user id:" + userId[1]);
        // The request uses a header built from the access token. It runs on an IO thread, and both
        // outcomes are handled on the main thread.
        oauthApi.getUserProfile(NuwaOAuthHeader.fromToken(authorize.getAccessToken()), userId[1])
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NuwaUserProfile>() {
                    @Override
                    public void accept(NuwaUserProfile nuwaUserProfile) throws Exception {
                        Log.d(TAG, "nuwaUserProfileApi response=" + nuwaUserProfile.getData().getId());
                        settings.put(SettingKeys.USER_PROFILE, nuwaUserProfile);
                        Contact user = createContact(nuwaUserProfile);
                        settings.put(SettingKeys.CONTACT,user);
                        // Called only after the profile and contact are saved. On an error, the
                        // handler below only logs, so onOAuthDone is not called.
                        callback.onOAuthDone();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e(TAG, "nuwaUserProfileApi throwable=" + throwable.toString());
                    }
                });
    }


    /**
     * Makes a new Contact whose id is copied from the profile data.
     */
    public Contact createContact(NuwaUserProfile profile) {
        NuwaData data = profile.getData();

        Contact thisContact = new Contact();

        thisContact.setId(data.getId());

        NuwaIdentify identify = data.getIdentities().get(0);
        new ArrayList<>();

        Logger.debug("Check created contact: " + thisContact.toString());
        return thisContact;
    }
}
