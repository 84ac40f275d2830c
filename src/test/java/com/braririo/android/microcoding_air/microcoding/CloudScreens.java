package com.braririo.android.microcoding_air.microcoding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.microcoding.home.MicroCodingHomeFragment;
import com.braririo.android.microcoding_air.microcoding.loggin.MicroCodingLoginFragment;
import com.braririo.android.microcoding_air.microcoding.platform.MicroCodingPlatformHomeFragment;
import com.braririo.android.microcoding_air.microcoding.platform.MicroCodingPlatformUserFragment;
import com.braririo.android.microcoding_air.microcoding.upload.MicroCodingUploadDetailFragment;
import com.braririo.android.microcoding_air.microcoding.upload.MicroCodingUploadPrivacyFragment;
import com.braririo.android.microcoding_air.microcoding.user.MicroCodingLoginUserFragment;
import com.braririo.android.microcoding_air.utils.TokenManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/** The cloud screens' tests' host: stand-ins, the launched activity, and the user's taps through sign-in. */
public final class CloudScreens {
    public final TestHost host = new TestHost();
    public KGApplication app;
    public SettingsManager settings;
    public ActivityController<MicroCodingActivity> controller;
    public MicroCodingActivity activity;

    public CloudScreens start() throws Exception {
        TestHost.clearStatic(RobotConnectionManager.class, "sInstance");
        TestHost.clearStatic(TokenManager.class, "instance");
        TestHost.clearStatic(ProgramListRepository.class, "instance");
        host.start();
        app = (KGApplication) RuntimeEnvironment.getApplication();
        settings = app.getSettings();
        host.bindService(app);
        controller = Robolectric.buildActivity(MicroCodingActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MicroCodingActivity.class.getName())).setup();
        activity = controller.get();
        return this;
    }

    public void stop() throws Exception {
        controller.pause().stop().destroy();
        host.stop();
    }

    public Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until a screen of type is on top and returns it. */
    public <T> T await(Class<T> type) throws Exception {
        assertTrue(type.getSimpleName() + " not shown", TestHost.idleUntil(() -> type.isInstance(top()), 5000));
        return type.cast(top());
    }

    /** The view id of the screen on top. */
    public <T extends View> T view(int id) throws Exception {
        assertTrue(TestHost.idleUntil(() -> top() != null && top().getView() != null && top().getView().findViewById(id) != null, 5000));
        return top().getView().findViewById(id);
    }

    public void click(int id) throws Exception {
        view(id).performClick();
        TestHost.idleUntil(() -> true, 0);
    }

    /** Home's user button, the account page button, and the page's sign-in as login: its redirect handed to the web view's client. */
    public void signInOnPage(String login) throws Exception {
        openLoginPage();
        assertTrue(navigate(completion(login)));
        await(MicroCodingLoginUserFragment.class);
    }

    /** From home: the user button, then the account login, whose page the login screen loads. */
    public void openLoginPage() throws Exception {
        await(MicroCodingHomeFragment.class);
        click(R.id.iv_mc_home_user);
        click(R.id.layout_login_xiaomi);
        await(MicroCodingLoginFragment.class);
    }

    /** Where the account page shown redirects once login signs in on it. */
    public String completion(String login) throws Exception {
        WebView page = view(R.id.login_webview);
        HttpURLConnection browser = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&login=" + login).openConnection();
        browser.setInstanceFollowRedirects(false);
        return browser.getHeaderField("Location");
    }

    /** Hands the login page's web view client a navigation to url; returns whether the app took it. */
    public boolean navigate(String url) throws Exception {
        WebView page = view(R.id.login_webview);
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** Signs in as login and saves a profile with nickname: a signed-in user back home. */
    public void signUp(String login, String nickname) throws Exception {
        signInOnPage(login);
        this.<EditText>view(R.id.et_nickname).setText(nickname);
        click(R.id.btn_build);
        await(MicroCodingHomeFragment.class);
    }

    /** A program in my programs as the editor leaves it: its metadata and script. */
    public void addMyProgram(String name, String script) {
        MCProgram program = new MCProgram();
        program.setProjectId(UUID.randomUUID().toString());
        program.setName(name);
        program.setXmlRawData(script);
        DBUtil.saveProgramMetadata(app, program);
        DBUtil.saveProgramScript(app, program);
    }

    /** Home's platform button, then its my-uploads button. */
    public void openMyUploads() throws Exception {
        click(R.id.iv_mc_home_share_platform);
        await(MicroCodingPlatformHomeFragment.class);
        click(R.id.more_btn);
        await(MicroCodingPlatformUserFragment.class);
    }

    /** On my uploads: Upload, the program chosen from my programs, the notice agreed, title and description given, Upload. */
    public void upload(String name, String title, String description) throws Exception {
        click(R.id.more_btn);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = choose.getListView();
        for (int i = 0; i < names.getCount(); i++) {
            if (name.equals(names.getItemAtPosition(i))) names.performItemClick(null, i, i);
        }
        await(MicroCodingUploadPrivacyFragment.class);
        assertFalse(view(R.id.btn_upload_privacy_next).isEnabled());
        click(R.id.cb_upload_privacy_agree);
        click(R.id.btn_upload_privacy_next);
        await(MicroCodingUploadDetailFragment.class);
        this.<EditText>view(R.id.et_upload_title).setText(title);
        this.<EditText>view(R.id.et_upload_desc).setText(description);
        click(R.id.btn_upload_submit);
        await(MicroCodingPlatformUserFragment.class);
    }
}
