/*
 * Robolectric test of sign-in on the account page, driven through CloudScreens, which clears app
 * singletons and starts the robot, cloud and activity before each test and stops them after. The
 * test checks that only a sign-in finished on the page now shown is stored, and that its token
 * identifies the stored user.
 */
package com.braririo.android.microcoding_air.microcoding.loggin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.microcoding.CloudScreens;
import com.braririo.lib.nuwaoauthjavaclient.jwtparser.JsonWebToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicroCodingLoginFragmentTest {
    private final CloudScreens screens = new CloudScreens();

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    @Test
    public void accountPageSignInStoresTheLoginForTheProfileForm() throws Exception {
        // a sign-in on the page as it was opened before is not taken
        screens.openLoginPage();
        String earlier = screens.completion("bob");
        screens.activity.onBackPressed();
        screens.openLoginPage();
        // The web view client still takes the stale redirect, returning true, but stores no
        // authorization.
        assertTrue(screens.navigate(earlier));
        assertNull(screens.settings.get(SettingKeys.AUTHORIZE));
        screens.activity.onBackPressed();

        screens.signInOnPage("ann");
        String token = screens.settings.get(SettingKeys.AUTHORIZE).getAccessToken();
        // The subject's second bar-separated part is the user id: a subject "x|42" gives "42",
        // which must match the stored contact and profile ids.
        String userId = new JsonWebToken(token).getSubject().split("\\|")[1];
        assertNotNull(screens.settings.get(SettingKeys.REFRESH_TOKEN));
        assertEquals(userId, screens.settings.get(SettingKeys.CONTACT).getId());
        assertEquals(userId, screens.settings.get(SettingKeys.USER_PROFILE).getData().getId());
    }
}
