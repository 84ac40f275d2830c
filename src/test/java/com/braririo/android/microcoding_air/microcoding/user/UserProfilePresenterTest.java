/*
 * Tests the user profile flow through CloudScreens. A new account fills in nickname and gender and
 * ends up signed in. A signed-in user edits the nickname and logs out. An account with an existing
 * profile gets it prefilled and updated. In the ja locale, a profile is kept without an account.
 * Results are read from screens.settings, where LOGGED_IN, CONTACT and the token keys hold the
 * signed-in state.
 */
package com.braririo.android.microcoding_air.microcoding.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.microcoding.CloudScreens;
import com.braririo.android.microcoding_air.microcoding.home.MicroCodingHomeFragment;
import com.braririo.android.microcoding_air.microcoding.loggin.MicroCodingPreLoginFragment;
import com.braririo.android.microcoding_air.microcoding.platform.MicroCodingPlatformHomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UserProfilePresenterTest {
    private final CloudScreens screens = new CloudScreens();

    @Before
    public void setUp() throws Exception {
        screens.start();
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    /**
     * Reads the nickname from the stored CONTACT, and fails with a null pointer once logout has
     * cleared CONTACT.
     */
    private String nickname() {
        return screens.settings.get(SettingKeys.CONTACT).getNickName();
    }

    @Test
    public void newUserFillsInTheProfileAndIsSignedIn() throws Exception {
        // Signs in as ann with no profile yet; the form fields below must be on screen afterwards.
        screens.signInOnPage("ann");
        screens.<EditText>view(R.id.et_nickname).setText("Ann");
        // btn_girl is expected to store the gender as female.
        screens.click(R.id.btn_girl);
        screens.click(R.id.btn_build);
        screens.await(MicroCodingHomeFragment.class);
        assertTrue(screens.settings.get(SettingKeys.LOGGED_IN));
        assertEquals("Ann", nickname());
        assertEquals("female", screens.settings.get(SettingKeys.CONTACT).getGender());
        screens.click(R.id.iv_mc_home_user);
        screens.await(MicroCodingUserFragment.class);
    }

    @Test
    public void signedInUserEditsTheProfileAndLogsOut() throws Exception {
        screens.signUp("ann", "Ann");
        screens.click(R.id.iv_mc_home_user);
        screens.await(MicroCodingUserFragment.class);
        EditText name = screens.view(R.id.et_nickname);
        assertEquals("Ann", name.getText().toString());
        name.setText("Anna");
        // The done action saves the nickname, which reaches settings asynchronously, hence the
        // wait.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(TestHost.idleUntil(() -> "Anna".equals(nickname()), 5000));
        screens.click(R.id.btn_logout);
        screens.await(MicroCodingHomeFragment.class);
        assertFalse(screens.settings.get(SettingKeys.LOGGED_IN));
        // Logout clears the tokens and contact as well as the logged-in flag.
        assertNull(screens.settings.get(SettingKeys.AUTHORIZE));
        assertNull(screens.settings.get(SettingKeys.REFRESH_TOKEN));
        assertNull(screens.settings.get(SettingKeys.CONTACT));
        screens.click(R.id.iv_mc_home_user);
        screens.await(MicroCodingPreLoginFragment.class);
        screens.activity.onBackPressed();
        screens.click(R.id.iv_mc_home_share_platform);
        screens.await(MicroCodingPlatformHomeFragment.class);
        // Signed out, the platform hides more_btn.
        assertEquals(View.GONE, screens.view(R.id.more_btn).getVisibility());
    }

    @Test
    public void accountThatHasAProfileUpdatesItInsteadOfCreating() throws Exception {
        screens.signUp("ann", "Ann");
        screens.click(R.id.iv_mc_home_user);
        screens.click(R.id.btn_logout);
        // On signing in again after logout, the nickname field must fill with the existing Ann,
        // and btn_build then updates that profile.
        screens.signInOnPage("ann");
        EditText name = screens.view(R.id.et_nickname);
        assertTrue(TestHost.idleUntil(() -> "Ann".equals(name.getText().toString()), 5000));
        name.setText("Annie");
        screens.click(R.id.btn_build);
        screens.await(MicroCodingHomeFragment.class);
        assertEquals("Annie", nickname());
        assertTrue(screens.settings.get(SettingKeys.LOGGED_IN));
    }

    /**
     * The ja qualifier runs this test with a Japanese locale, where the user icon opens
     * MicroCodingLoginUserFragment with no sign-in step.
     */
    @Test
    @Config(qualifiers = "ja")
    public void japaneseProfileIsKeptOnThePhoneWithoutAnAccount() throws Exception {
        screens.await(MicroCodingHomeFragment.class);
        screens.click(R.id.iv_mc_home_user);
        screens.await(MicroCodingLoginUserFragment.class);
        screens.<EditText>view(R.id.et_nickname).setText("Aki");
        screens.click(R.id.btn_build);
        screens.await(MicroCodingHomeFragment.class);
        assertTrue(screens.settings.get(SettingKeys.LOGGED_IN));
        screens.click(R.id.iv_mc_home_user);
        screens.await(MicroCodingUserFragment.class);
        EditText name = screens.view(R.id.et_nickname);
        assertEquals("Aki", name.getText().toString());
        name.setText("Akiko");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Unlike the signed-in edit, there is no wait here: the nickname must be stored as soon as
        // the editor action returns.
        assertEquals("Akiko", nickname());
        screens.click(R.id.btn_logout);
        // Logout must clear LOGGED_IN in this mode too.
        assertFalse(screens.settings.get(SettingKeys.LOGGED_IN));
    }
}
