/*
 * Calls MicroCodingService the way the app's screens do, against TestHost's cloud, and reads each
 * result with RxJava's blocking operators. Every test first signs in through TestHost and waits
 * until the account contact is stored, because uploads and user lists need its id. The helpers
 * write and upload small packages, list the user's uploads, and turn a failed call into the error
 * code that HttpErrorUtils parses from it. The tests cover the profile, topics, programs,
 * downloads, deleting an upload and token errors.
 */
package com.braririo.lib.microcodingserviceclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.lib.api.Protocol;
import com.braririo.lib.microcodingserviceclient.model.ItemQuery;
import com.braririo.lib.microcodingserviceclient.model.ItemUpload;
import com.braririo.lib.microcodingserviceclient.model.ServiceTaskInfo;
import com.braririo.lib.microcodingserviceclient.model.SubjectQuery;
import com.braririo.lib.microcodingserviceclient.model.User;
import com.braririo.lib.microcodingserviceclient.model.UserRequest;
import com.braririo.lib.microcodingserviceclient.util.HttpErrorUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The cloud platform calls as the presenters make them, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class MicroCodingServiceTest {
    private TestHost host;
    private KGApplication app;
    private MicroCodingService service;

    @Before
    public void setUp() throws Exception {
        host = new TestHost().start();
        app = (KGApplication) RuntimeEnvironment.getApplication();
        // A single service is built once per test through the Factory and shared by every helper
        // below.
        service = new MicroCodingService.Factory().setProtocol(Protocol.HTTPS).setHost("api.service.example/v1")
                .setPort(-1).setDebug(true).build();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** Signs in and fetches the account profile as the login screen does; returns the token. */
    private String signIn() throws Exception {
        // The sign-in callback is set to do nothing. CONTACT is filled in asynchronously, so the
        // helper polls for up to five seconds before reading the access token.
        TestHost.signIn(app).setOAuthCallback(() -> { });
        assertTrue(TestHost.idleUntil(() -> app.getSettings().get(SettingKeys.CONTACT) != null, 5000));
        return app.getSettings().get(SettingKeys.AUTHORIZE).getAccessToken();
    }

    private static String errorCode(Observable<?> call) {
        // Subscribes with a TestObserver, waits up to five seconds and takes the first error. A
        // call that succeeds leaves the error list empty, so get(0) throws and the test fails.
        return HttpErrorUtils.parse(call.test().awaitDone(5, TimeUnit.SECONDS).errors().get(0)).getError().getCode();
    }

    /**
     * Builds the body for both create and update; only the nickname and gender differ between
     * calls.
     */
    private static UserRequest profile(String nickName, String gender) {
        UserRequest request = new UserRequest();
        request.setNickName(nickName);
        request.setGender(gender);
        request.setBirthday("2012-05-01");
        return request;
    }

    /** Uploads a package as the upload screen does; returns its bytes. */
    private byte[] upload(String token, String title) throws IOException {
        File pack = new File(app.getCacheDir(), title);
        // The content embeds the title, so every package has different bytes and a download can be
        // matched to its own upload.
        Files.write(pack.toPath(), ("<xml>" + title + "</xml>").getBytes(StandardCharsets.UTF_8));
        String userId = app.getSettings().get(SettingKeys.CONTACT).getId();
        ItemUpload item = new ItemUpload();
        item.setUserId(userId);
        item.setTitle(title);
        // blockingFirst waits for the upload to emit before the file is read back and returned.
        service.createItem(token, userId, item, false, pack).blockingFirst();
        return Files.readAllBytes(pack.toPath());
    }

    private List<ServiceTaskInfo> myUploads(String token) {
        ItemQuery query = new ItemQuery();
        // Offset and limit are strings. With limit "0" the tests still get every upload back, so
        // it does not yield an empty page.
        query.setType("uploaded");
        query.setOffset("0");
        query.setLimit("0");
        return service.getUserItems(token, query, app.getSettings().get(SettingKeys.CONTACT).getId()).blockingFirst().getItems();
    }

    @Test
    public void profileCreatedIsReadBackAndUpdated() throws Exception {
        String token = signIn();
        // The profile is created and read back; its id must equal the stored contact id, which
        // ties it to the signed-in account.
        service.createUser(token, profile("Kim", "F")).blockingFirst();
        User user = service.getUser(token, new UserRequest()).blockingFirst().getUser();
        assertEquals("Kim", user.getNickName());
        assertEquals(app.getSettings().get(SettingKeys.CONTACT).getId(), user.getId());
        // A second create is the code on which the profile screen updates instead.
        assertEquals("50304", errorCode(service.createUser(token, profile("Lee", "M"))));
        // The update carries the same values as the refused create, so the read-back shows that
        // the update changed them.
        service.updateUser(token, profile("Lee", "M")).blockingFirst();
        user = service.getUser(token, new UserRequest()).blockingFirst().getUser();
        assertEquals("Lee", user.getNickName());
        assertEquals("M", user.getGender());
    }

    @Test
    public void topicsAndProgramsList() throws Exception {
        host.cloud.addTopic("Animals");
        String token = signIn();
        upload(token, "first");
        upload(token, "second");
        // The topic is added before sign-in, and an empty SubjectQuery returns it first.
        assertEquals("Animals", service.getSubjects(token, new SubjectQuery()).blockingFirst().getSubjects().get(0).getName());
        List<ServiceTaskInfo> items = service.getItems(token, new ItemQuery()).blockingFirst().getItems();
        assertEquals(2, items.size());
        // "second" was uploaded last and comes back at index 0, so the list is newest first.
        assertEquals("second", items.get(0).getTitle());
    }

    @Test
    public void programDetailUrlDownloadsTheUploadedPackage() throws Exception {
        String token = signIn();
        byte[] pack = upload(token, "dance");
        ServiceTaskInfo program = service.getItems(token, new ItemQuery()).blockingFirst().getItems().get(0);
        // The item's URL is fetched by a plain OkHttpClient with no token header and must return
        // exactly the uploaded bytes.
        String url = service.getItem(token, "", program.getId()).blockingFirst().getData().getUrl();
        assertArrayEquals(pack, new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes());
    }

    @Test
    public void myUploadsListAndDeleteRemovesOne() throws Exception {
        String token = signIn();
        upload(token, "one");
        upload(token, "two");
        List<ServiceTaskInfo> mine = myUploads(token);
        assertEquals(2, mine.size());
        // Deletes the first entry, which is the newer "two", so only "one" remains.
        assertTrue(service.deleteItem(token, mine.get(0).getId()).blockingFirst().getResult());
        mine = myUploads(token);
        assertEquals(1, mine.size());
        assertEquals("one", mine.get(0).getTitle());
    }

    @Test
    public void wrongOrExpiredTokenFailsWithTheCodeThePresentersRead() throws Exception {
        String token = signIn();
        // Appending one character breaks the token, and the test expects a different code from the
        // expired case below.
        assertEquals("40100", errorCode(service.getUser(token + "x", new UserRequest())));
        // With a lifetime of -5 seconds the next sign-in issues a token that is already expired,
        // so the test needs no waiting.
        host.cloud.setTokenLifetime(-5);
        TestHost.signIn(app);
        String expired = app.getSettings().get(SettingKeys.AUTHORIZE).getAccessToken();
        assertEquals("40101", errorCode(service.getUser(expired, new UserRequest())));
    }
}
