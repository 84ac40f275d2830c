/*
 * Drives the Google sign-in flow end to end under Robolectric, against the cloud server that
 * `CloudScreens` runs. `setUp` opens the user page from home and taps the Google entry, so each
 * test begins with `LoginGoogleFragment` coming up and a sign-in request started.
 * `signInServiceAnswers` then plays the sign-in service by answering that request. The first test
 * checks that a good account ends on the logged-in user screen with an access token, a contact and
 * a profile for one user id. The second test checks that a cancel or an already expired account
 * token goes back to the pre-login screen with nothing stored.
 */
package com.braririo.android.microcoding_air.microcoding.loginGoogle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.microcoding.CloudScreens;
import com.braririo.android.microcoding_air.microcoding.home.MicroCodingHomeFragment;
import com.braririo.android.microcoding_air.microcoding.loggin.MicroCodingPreLoginFragment;
import com.braririo.android.microcoding_air.microcoding.user.MicroCodingLoginUserFragment;
import com.braririo.lib.nuwaoauthjavaclient.jwtparser.JsonWebToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginPresenterTest {
    private final CloudScreens screens = new CloudScreens();

    @Before
    public void setUp() throws Exception {
        // The order matters: the home fragment must be showing before its user icon can be
        // clicked, and the login entry only exists on the page that click opens.
        screens.start();
        screens.await(MicroCodingHomeFragment.class);
        screens.click(R.id.iv_mc_home_user);
        screens.click(R.id.layout_login_google);
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    /** The sign-in service's answer to the started sign-in intent (request 123). */
    private void signInServiceAnswers(Intent result) {
        // Takes the next activity started for a result from the shadow, so each call consumes one
        // started sign-in request; a test that starts none fails here.
        ShadowActivity.IntentForResult request = shadowOf(screens.activity).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(123, request.requestCode);
        // The result code is `RESULT_OK` even for the cancelled case; the outcome rides only in
        // the extras of `result`.
        shadowOf(screens.activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    private static Intent signedIn() throws Exception {
        // Builds a signed-in account whose `expirationTime` is the current time in seconds plus
        // 3600, so it is still valid for an hour when the app reads it.
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"tokenId\":\"google-kid\",\"expirationTime\":\""
                + (System.currentTimeMillis() / 1000 + 3600) + "\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"g1\"}"));
    }

    @Test
    public void googleAccountIsExchangedForAnAccountTokenAndTheProfileFollows() throws Exception {
        screens.await(LoginGoogleFragment.class);
        signInServiceAnswers(signedIn());
        screens.await(MicroCodingLoginUserFragment.class);
        String userId = screens.settings.get(SettingKeys.CONTACT).getId();
        // The access token is parsed as a JWT, and its subject must be the contact's id with an
        // "x|" prefix, tying the stored token to the stored contact.
        assertEquals("x|" + userId, new JsonWebToken(screens.settings.get(SettingKeys.AUTHORIZE).getAccessToken()).getSubject());
        assertEquals(userId, screens.settings.get(SettingKeys.USER_PROFILE).getData().getId());
    }

    @Test
    public void cancelledSignInOrAStaleAccountTokenReturnsToThePreLoginScreen() throws Exception {
        screens.await(LoginGoogleFragment.class);
        // Without a `googleSignInAccount` extra, the status `CANCELED` is the only thing the app
        // gets back.
        signInServiceAnswers(new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED)));
        screens.await(MicroCodingPreLoginFragment.class);
        assertNull(screens.settings.get(SettingKeys.AUTHORIZE));
        assertEquals(screens.activity.getString(R.string.login_google_failed), ShadowToast.getTextOfLatestToast());

        // A lifetime of -5 seconds makes every token issued from now on already expired; per the
        // server's rules, calls made with it fail with 401.
        screens.host.cloud.setTokenLifetime(-5);
        screens.click(R.id.layout_login_google);
        screens.await(LoginGoogleFragment.class);
        signInServiceAnswers(signedIn());
        // Even though the Google account itself is valid, the failing account token sends the app
        // back, and neither a contact nor a logged-in flag is kept.
        screens.await(MicroCodingPreLoginFragment.class);
        assertNull(screens.settings.get(SettingKeys.CONTACT));
        assertFalse(screens.settings.get(SettingKeys.LOGGED_IN));

        // Back leaves the sign-in screen, which keeps the system bars hidden: their next change reaches none of it
        screens.click(R.id.layout_login_google);
        screens.await(LoginGoogleFragment.class);
        screens.activity.onBackPressed();
        screens.await(MicroCodingPreLoginFragment.class);
        // The test has no assertion after this; it fails only if the dispatch to the gone sign-in
        // screen throws.
        screens.activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
    }
}
