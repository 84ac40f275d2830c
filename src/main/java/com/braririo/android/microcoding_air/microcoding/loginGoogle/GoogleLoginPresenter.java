/*
 * Turns Google sign-in into an account login. showSignIn launches the Google sign-in activity, and
 * its result reaches handleSignInResult, which passes the account's ID token to exchangeToken.
 * That request trades the ID token for an access token and saves the refresh token and
 * authorization in settings. fetchUserProfile then reads the user id from the access token,
 * downloads the profile and saves it with a Contact, tells the view sign-in succeeded and opens
 * the login user fragment. Every failure along this chain ends in reportError, which makes the
 * view sign out with a message.
 */
package com.braririo.android.microcoding_air.microcoding.loginGoogle;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.blockly.android.ui.dialogfragment.Contact;
import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.NetworkConfig;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.utils.AuthorizeUtils;
import com.braririo.lib.auth.TokenClient;
import com.braririo.lib.auth.model.AccessTokenResponse;
import com.braririo.lib.auth.model.TokenExchangeRequest;
import com.braririo.lib.nuwaoauthjavaclient.api.OAuthServiceFactory;
import com.braririo.lib.nuwaoauthjavaclient.api.NuwaUserProfileApi;
import com.braririo.lib.nuwaoauthjavaclient.data.account.NuwaData;
import com.braririo.lib.nuwaoauthjavaclient.data.account.NuwaIdentify;
import com.braririo.lib.nuwaoauthjavaclient.data.account.NuwaUserProfile;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthAuthorize;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthHeader;
import com.braririo.lib.nuwaoauthjavaclient.jwtparser.JsonWebToken;
import com.braririo.lib.util.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/***
 *
 *   Google sign-in.
 *   exchangeToken() => exchanges the Google id token for an account access token
 *   fetchUserProfile() => fetches the user profile from the account API
 *
 */

public class GoogleLoginPresenter extends MicrocodingContracts.GoogleSignInView {

    private SettingsManager settings;
    private NuwaUserProfileApi oauthApi;
    private KGApplication application;
    private int attempts = 0;

    /**
     * A background looper thread, started in the constructor and stopped only in finalize, so it
     * lives as long as this presenter object.
     */
    private HandlerThread networkThread;
    private Handler networkHandler;

    public GoogleLoginPresenter(SettingsManager settingsManager, NuwaUserProfileApi oauthApiService, KGApplication app) {
        settings = settingsManager;
        oauthApi = oauthApiService;
        application = app;

        // The token and profile callbacks use these two values: the application's settings manager
        // and an API client built for the account API base URL.
        settings = application.getSettings();
        oauthApi = OAuthServiceFactory.newBuilder(app, "https://api.service.example/v1/")
                .build()
                .create(NuwaUserProfileApi.class);


        networkThread = new HandlerThread("network");
        networkThread.start();
        networkHandler = new Handler(networkThread.getLooper());
    }

    @Override
    protected void finalize() throws Throwable {
        // Quitting the looper ends the thread once the presenter is garbage-collected; any
        // messages still queued on networkHandler are dropped.
        networkThread.quit();
        networkThread = null;
        networkHandler = null;
        super.finalize();
    }


    @Override
    public void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed, which routes control to the catch
            // block instead of the token exchange.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            exchangeToken(account.getIdToken());

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Logger.error("signInResult:failed code=" + e.getStatusCode());
            Logger.error("signInResult:failed code=" + e.getMessage());
            e.printStackTrace();
            reportError("google signIn fail");
        }
    }

    /**
     * Requesting an ID token makes the returned account carry the token that exchangeToken sends
     * to the account server.
     */
    @Override
    public void showSignIn() {
        // The result comes back to MicroCodingActivity.onActivityResult under request code 123.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_CLIENT_ID")
                .build();
        view.getActivity().startActivityForResult(GoogleSignIn.getClient(view.getActivity(), options).getSignInIntent(), 123);
    }

    private void exchangeToken(String idToken) {
        Logger.debug("exchangeToken");

        TokenClient client = (new TokenClient.Builder())
                .setProtocol(NetworkConfig.protocol)
                .setHost("api.service.example")
                .setSecure(true)
                .setPort(-1)
                .build();

        TokenExchangeRequest request = new TokenExchangeRequest();
        request.setClientId("YOUR_CLIENT_ID");
        request.setIdToken(idToken);
        request.setRequestType(0);
        request.setResponseType("token");
        request.setProvider("google");

        // The exchange runs on the io scheduler and both consumers run on the main thread. On
        // success the refresh token and authorization are stored before fetchUserProfile starts,
        // so they stay saved even if the profile request fails later; on error the view is signed
        // out.
        client.exchangeToken(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AccessTokenResponse>() {
                    @Override
                    public void accept(AccessTokenResponse token) throws Exception {
                        Logger.debug("success");
                        // The token response is converted into the same authorization type the web
                        // login stores under AUTHORIZE, so both login paths leave settings in one
                        // shape.
                        NuwaOAuthAuthorize authorize = AuthorizeUtils.authorizeFromRequest(token);
                        //saving token
                        settings.put(SettingKeys.REFRESH_TOKEN, token.getRefreshToken());
                        settings.put(SettingKeys.AUTHORIZE, authorize);
                        fetchUserProfile(authorize);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.debug("exchange token fail =" + throwable);
                        reportError("exchange token fail");
                    }
                });
    }


    private void fetchUserProfile(NuwaOAuthAuthorize authorize) {
        // The user id is parsed as in the web login: it is the part after the first '|', so
        // provider|42 gives 42. With fewer than two parts the view is signed out with an error and
        // no profile is requested.
        String raw = new JsonWebToken(authorize.getAccessToken()).getSubject();
        String[] userId = new String[0];
        if (raw != null) {
            userId = raw.split("\\|");
        }
        if (userId.length < 2) {
            reportError("user profile fail");
            return;
        }
        Logger.debug("user id:" + userId[1]);
        oauthApi.getUserProfile(NuwaOAuthHeader.fromToken(authorize.getAccessToken()), userId[1])
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NuwaUserProfile>() {
                    @Override
                    public void accept(NuwaUserProfile nuwaUserProfile) throws Exception {

                        Logger.error("nuwaUserProfileApi response=" + nuwaUserProfile.getData().getId());
                        settings.put(SettingKeys.USER_PROFILE, nuwaUserProfile);
                        Contact user = createContact(nuwaUserProfile);
                        settings.put(SettingKeys.CONTACT, user);

                        // Both UI steps are skipped when no view is attached by the time the
                        // response arrives; the cast requires the hosting activity to be a
                        // MicroCodingActivity.
                        if (view != null){
                            view.signIn();
                        }

                        if (view != null) {
                            ((MicroCodingActivity)view.getActivity()).startLoginUserFragment();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.error("nuwa user ProfileApi throwable=" + throwable.toString());

                        // The error is reported, so a failed profile fetch signs the user out even
                        // though the tokens were already saved.
                        reportError("user profile fail");
                    }
                });
    }

    /**
     * Builds a Contact that holds only the profile id.
     */
    private Contact createContact(NuwaUserProfile profile) {

        NuwaData data = profile.getData();

        Contact thisContact = new Contact();

        thisContact.setId(data.getId());

        NuwaIdentify identify = data.getIdentities().get(0);
        new ArrayList<>();

        Logger.debug("Check created contact: " + thisContact.toString());
        return thisContact;
    }


    /**
     * view is checked before posting and again inside the Runnable, because it can be cleared
     * between the post and the run on the UI thread.
     */
    void reportError(final String msg) {
        if (view != null) {
            view.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                       view.signOut(msg);
                    }
                }
            });
        }
    }

}
