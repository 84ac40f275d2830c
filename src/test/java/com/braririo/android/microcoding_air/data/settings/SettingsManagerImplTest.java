/*
 * Checks SettingsManagerImpl against the app's settings store. Values written through one manager
 * are read back by a new one, and clearing with null falls back to the default. Listeners are
 * called only for keys they list in getWatchedKeys.
 */
package com.braririo.android.microcoding_air.data.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthAuthorize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerImplTest {
    private final KGApplication app = (KGApplication) RuntimeEnvironment.getApplication();

    @Test
    public void settingWrittenIsReadBackByANewManager() {
        NuwaOAuthAuthorize token = new NuwaOAuthAuthorize();
        token.setAccessToken("t-1");
        // Written through the application's manager and read by a newly built one, so the value
        // comes from storage, not from one instance's memory.
        app.getSettings().set(SettingKeys.AUTHORIZE, token);
        assertEquals("t-1", new SettingsManagerImpl(app).get(SettingKeys.AUTHORIZE).getAccessToken());
    }

    @Test
    public void unsetAndClearedValuesGiveTheDefaultAndListenersHearOnlyWatchedKeys() {
        SettingsManager settings = new SettingsManagerImpl(app);
        // An unset LOGGED_IN reads as false.
        assertFalse(settings.get(SettingKeys.LOGGED_IN));
        settings.set(SettingKeys.LOGGED_IN, true);
        // Setting null clears the value; a fresh manager then reads the default false again.
        settings.set(SettingKeys.LOGGED_IN, null);
        assertFalse(new SettingsManagerImpl(app).get(SettingKeys.LOGGED_IN));
        final List<SettingKeys> heard = new ArrayList<>();
        settings.addListener(new SettingsManager.Listener() {
            @Override
            public SettingKeys[] getWatchedKeys() {
                return new SettingKeys[]{SettingKeys.USER_ID};
            }

            @Override
            public void onSettingChanged(SettingKeys key) {
                heard.add(key);
            }
        });
        // MIBO_ID is not watched, so heard stays empty; only the USER_ID put adds an entry, which
        // gives size 1.
        settings.put(SettingKeys.MIBO_ID, "m");
        settings.put(SettingKeys.USER_ID, "u");
        assertEquals(1, heard.size());
        assertEquals(SettingKeys.USER_ID, heard.get(0));
    }
}
