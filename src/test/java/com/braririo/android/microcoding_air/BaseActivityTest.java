/*
 * Checks that recreating the activity refreshes an access token close to expiry. The account is
 * signed up with a one-hour token lifetime, then the lifetime is raised and the activity
 * recreated. The test waits until both stored tokens have been replaced.
 */
package com.braririo.android.microcoding_air;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.microcoding.CloudScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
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
    public void activityStartRefreshesANearExpiryToken() throws Exception {
        // A one-hour lifetime makes the token issued at sign-up close to expiry.
        screens.host.cloud.setTokenLifetime(3600);
        screens.signUp("ann", "Ann");
        String token = screens.settings.get(SettingKeys.AUTHORIZE).getAccessToken();
        String refresh = screens.settings.get(SettingKeys.REFRESH_TOKEN);
        // Raised before recreate, so the refresh started by the activity receives a 24-hour token.
        screens.host.cloud.setTokenLifetime(24 * 3600);
        screens.controller.recreate();
        // Polls for up to 10 s until the stored access token differs from the one issued at
        // sign-up.
        assertTrue(TestHost.idleUntil(() -> !token.equals(screens.settings.get(SettingKeys.AUTHORIZE).getAccessToken()), 10000));
        // The refresh token must be replaced as well.
        assertNotEquals(refresh, screens.settings.get(SettingKeys.REFRESH_TOKEN));
    }
}
