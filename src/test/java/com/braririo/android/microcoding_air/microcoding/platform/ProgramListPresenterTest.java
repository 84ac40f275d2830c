/*
 * Exercises the sharing platform under Robolectric against the cloud server of `CloudScreens`:
 * topic and program lists, downloads into my programs, failed requests, and deleting one's own
 * upload. `setUp` signs up "ann", saves a local "Dance" program, opens my uploads and uploads it
 * as "Party". Each test therefore starts on the uploads screen with one program on the platform.
 * The download manager is driven by hand: `completeDownload` finds a request, fetches its URL into
 * its destination on success, sets its status and broadcasts the completion, as the system would.
 * `row` and `text` read laid-out list rows once the adapter reaches the expected count.
 */
package com.braririo.android.microcoding_air.microcoding.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.CloudScreens;
import com.braririo.android.microcoding_air.microcoding.home.MicroCodingHomeFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.ProgramListFragment;
import com.braririo.android.microcoding_air.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class ProgramListPresenterTest {
    private final CloudScreens screens = new CloudScreens();

    @Before
    public void setUp() throws Exception {
        screens.start();
        screens.signUp("ann", "Ann");
        screens.addMyProgram("Dance", "<xml>dance</xml>");
        screens.openMyUploads();
        screens.upload("Dance", "Party", "Moves to music");
    }

    @After
    public void tearDown() throws Exception {
        screens.stop();
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int count) throws Exception {
        // Waits up to 5000 ms for the adapter to report exactly `count` items and, when there are
        // any, for row 0 to be bound; it returns row 0, which is null when `count` is 0.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getItemCount() == count
                && (count == 0 || list.findViewHolderForAdapterPosition(0) != null), 5000));
        return list.findViewHolderForAdapterPosition(0);
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /** The download manager's part in the count-th request: fetches its address into its destination unless it fails, and announces the completion. */
    private void completeDownload(int count, int status) throws Exception {
        DownloadManager manager = (DownloadManager) screens.app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        // Waits until the shadow has recorded `count` requests, so the app's enqueue has happened
        // before the request is looked up.
        assertTrue(TestHost.idleUntil(() -> shadow.getRequestCount() == count, 5000));
        Cursor all = manager.query(new DownloadManager.Query());
        while (all.getPosition() < count - 1) all.moveToNext();
        long id = all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadow.getRequest(id);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // Only a successful download writes the file: the request's URL, a platform file
            // address, is read and copied over its destination, replacing any file already there.
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The status is set before the broadcast so that the app, when it queries the finished
        // request, sees the success or failure.
        shadowOf(request).setStatus(status);
        screens.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void signedOutTopicsAndProgramsAreListedAndADownloadLandsInMyPrograms() throws Exception {
        // A second upload, "Walk" as "Stroll", and two topics. Two back presses return to home,
        // and logging out there makes the platform lists load signed out, as public reads.
        screens.addMyProgram("Walk", "<xml>walk</xml>");
        screens.upload("Walk", "Stroll", "Walks around");
        screens.host.cloud.addTopic("Music");
        screens.host.cloud.addTopic("Sports");
        screens.activity.onBackPressed();
        screens.activity.onBackPressed();
        screens.click(R.id.iv_mc_home_user);
        screens.click(R.id.btn_logout);
        screens.click(R.id.iv_mc_home_share_platform);
        screens.await(MicroCodingPlatformHomeFragment.class);
        RecyclerView topics = screens.view(R.id.rv_mc_share_platform_topic);
        // Topics come back in the order they were added: "Music" before "Sports".
        assertEquals("Music", text(row(topics, 2), R.id.tv_topic_name));
        assertEquals("Sports", text(topics.findViewHolderForAdapterPosition(1), R.id.tv_topic_name));
        RecyclerView programs = screens.view(R.id.rv_mc_share_platform_program);
        // Programs are listed newest first, so "Stroll", uploaded after "Party", is row 0.
        RecyclerView.ViewHolder card = row(programs, 2);
        assertEquals("Stroll", text(card, R.id.tv_program_info_1_title));
        assertEquals("Party", text(programs.findViewHolderForAdapterPosition(1), R.id.tv_program_info_1_title));

        // With no storage permissions granted, the first tap only asks for both of them; the test
        // then grants them and taps again.
        card.itemView.findViewById(R.id.iv_program_info_2_download).performClick();
        assertTrue(TestHost.idleUntil(() -> shadowOf(screens.activity).getLastRequestedPermission() != null, 5000));
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(screens.activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(screens.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a failed download closes its progress and stops listening
        card.itemView.findViewById(R.id.iv_program_info_2_download).performClick();
        // Request 1 fails, and no file is written for it.
        completeDownload(1, DownloadManager.STATUS_FAILED);
        assertTrue(TestHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        // After the failure, no receiver is left registered for the download-complete broadcast.
        assertTrue(shadowOf(screens.app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
        card.itemView.findViewById(R.id.iv_program_info_2_download).performClick();
        // Request 2 succeeds; the local list grows from 2 programs ("Dance", "Walk") to 3.
        completeDownload(2, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(TestHost.idleUntil(() -> DBUtil.queryProgramList(screens.app).size() == 3, 5000));
        // without the platform, the failed detail request closes the progress too, as a failed refresh does its spinner
        screens.host.cloud.stop();
        card.itemView.findViewById(R.id.iv_program_info_2_download).performClick();
        assertTrue(TestHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        SwipeRefreshLayout refresh = screens.view(R.id.srl_topic);
        ((MicroCodingPlatformHomeFragment) screens.top()).onRefresh();
        assertTrue(TestHost.idleUntil(() -> !refresh.isRefreshing(), 5000));

        screens.activity.onBackPressed();
        screens.await(MicroCodingHomeFragment.class);
        screens.click(R.id.mc_home_my_program);
        screens.await(ProgramListFragment.class);
        RecyclerView mine = screens.activity.findViewById(R.id.mc_my_program_recycle);
        // My programs must list all three local programs, the downloaded one included.
        assertTrue(TestHost.idleUntil(() -> mine.getAdapter() != null && mine.getAdapter().getItemCount() == 3, 5000));
        MCProgram stroll = DBUtil.queryProgramList(screens.app).stream().filter(p -> p.getName().equals("Stroll")).findFirst().get();
        File script = new File(FileUtils.getProjectDir(screens.app, stroll.getProjectId()), AppConstants.scriptFileName);
        // The downloaded "Stroll" holds Walk's script, because its package came from uploading
        // "Walk"; the test waits up to 5000 ms for the file and its content.
        assertTrue(TestHost.idleUntil(() -> script.exists() && "<xml>walk</xml>".equals(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8)), 5000));
    }

    @Test
    public void myUploadIsDeletedFromItsMoreDialog() throws Exception {
        RecyclerView list = screens.view(R.id.rv_mc_platform_user_program);
        // a failed download of my upload closes its progress and stops listening
        shadowOf(screens.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(list, 1).itemView.findViewById(R.id.iv_program_info_2_download).performClick();
        // This is the first download request in this test, so its number is 1.
        completeDownload(1, DownloadManager.STATUS_FAILED);
        assertTrue(TestHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertTrue(shadowOf(screens.app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
        row(list, 1).itemView.performClick();
        // Tapping the upload's row opens its more dialog, which is found by its fragment tag.
        assertTrue(TestHost.idleUntil(() -> screens.activity.getSupportFragmentManager().findFragmentByTag("UserMoreDialogFragment") != null, 5000));
        ((UserMoreDialogFragment) screens.activity.getSupportFragmentManager().findFragmentByTag("UserMoreDialogFragment"))
                .getView().findViewById(R.id.ib_delete).performClick();
        // Waits until the list is empty after the delete, and the empty-state text then shows.
        row(list, 0);
        assertEquals(android.view.View.VISIBLE, screens.view(R.id.tv_mc_platform_user_empty).getVisibility());
    }
}
