/*
 * Checks that TokenManager's token check refreshes or keeps the stored token and always schedules
 * the next check. Each test signs in with a chosen token lifetime, runs checkAndRefreshToken,
 * waits for the next alarm on Robolectric's AlarmManager shadow, and compares both the stored
 * token and the alarm time with the expected outcome. The alarm time ties the cases together:
 * eight hours before the token's expiry after a kept or refreshed token, and eight hours from now
 * after a failed refresh.
 */
package com.braririo.android.microcoding_air.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.lib.nuwaoauthjavaclient.jwtparser.JsonWebToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The token check every activity start runs, against the stand-in cloud's sign-in and refresh. */
@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {
    /**
     * Eight hours in milliseconds: 8 × 3600 = 28,800 as an int, then × 1000L gives 28,800,000 as a
     * long.
     */
    private static final long EIGHT_HOURS = 8 * 3600 * 1000L;
    private TestHost host;
    private SettingsManager settings;
    private ShadowAlarmManager alarms;
    private KGApplication app;

    @Before
    public void setUp() throws Exception {
        host = new TestHost().start();
        app = (KGApplication) RuntimeEnvironment.getApplication();
        settings = app.getSettings();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The singleton outlives the application of an earlier test; one process has one.
        TestHost.clearStatic(TokenManager.class, "instance");
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * The token's expiry in epoch milliseconds, the same unit as an alarm's triggerAtTime, so the
     * two compare directly.
     */
    private static long expiry(String token) {
        return new JsonWebToken(token).getExpiresAt().getTime();
    }

    /** Runs the check as BaseActivity's start does and waits for the next alarm; returns its time. */
    private long checkAndWaitForAlarm() throws Exception {
        TokenManager.getInstance(app).checkAndRefreshToken();
        // Polls for up to 10,000 ms because the check schedules its alarm asynchronously; if no
        // alarm appears, the test fails here instead of hanging.
        assertTrue(TestHost.idleUntil(() -> alarms.peekNextScheduledAlarm() != null, 10000));
        // The alarm must fire CheckTokenReceiver, so an unrelated alarm cannot pass for the
        // check's own.
        assertEquals(CheckTokenReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        return alarms.peekNextScheduledAlarm().triggerAtTime;
    }

    @Test
    public void refreshesATokenWithFewerThanEightHoursLeft() throws Exception {
        // A one-hour token is inside the eight-hour window, so a refresh is due. Raising the
        // lifetime to 24 hours before the check makes the refreshed token outlive the old one.
        host.cloud.setTokenLifetime(3600);
        TestHost.signIn(app);
        String old = settings.get(SettingKeys.AUTHORIZE).getAccessToken();
        String oldRefresh = settings.get(SettingKeys.REFRESH_TOKEN);
        host.cloud.setTokenLifetime(24 * 3600);
        long alarm = checkAndWaitForAlarm();
        String fresh = settings.get(SettingKeys.AUTHORIZE).getAccessToken();
        assertTrue(expiry(fresh) > expiry(old));
        assertNotEquals(oldRefresh, settings.get(SettingKeys.REFRESH_TOKEN));
        // The alarm follows the new token: a 24-hour token gets its next check 16 hours after
        // issue.
        assertEquals(expiry(fresh) - EIGHT_HOURS, alarm);
    }

    @Test
    public void leavesAFreshTokenAlone() throws Exception {
        // The default lifetime must leave more than eight hours, because the test expects the
        // token to be kept and only the alarm to be set.
        TestHost.signIn(app);
        String token = settings.get(SettingKeys.AUTHORIZE).getAccessToken();
        assertEquals(expiry(token) - EIGHT_HOURS, checkAndWaitForAlarm());
        assertEquals(token, settings.get(SettingKeys.AUTHORIZE).getAccessToken());
    }

    @Test
    public void aFailedRefreshKeepsTheTokenAndRetriesInEightHours() throws Exception {
        host.cloud.setTokenLifetime(3600);
        TestHost.signIn(app);
        String token = settings.get(SettingKeys.AUTHORIZE).getAccessToken();
        // A refresh token the cloud will not accept makes the refresh fail while the one-hour
        // token still needs one.
        settings.set(SettingKeys.REFRESH_TOKEN, "spent");
        long before = System.currentTimeMillis();
        long alarm = checkAndWaitForAlarm();
        // The current time moves during the check, so the alarm is bracketed by eight hours after
        // the times taken before and after it.
        assertTrue(alarm >= before + EIGHT_HOURS && alarm <= System.currentTimeMillis() + EIGHT_HOURS);
        assertEquals(token, settings.get(SettingKeys.AUTHORIZE).getAccessToken());
    }
}
