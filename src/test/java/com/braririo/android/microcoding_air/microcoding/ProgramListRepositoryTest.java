/*
 * Checks that programs saved on the phone come back from ProgramListRepository newest first, that
 * DBUtil picks free titles, and that unreadable metadata files are skipped. Each test saves
 * programs through DBUtil or writes metadata.json directly. The listed helper then forces a reload
 * of the repository's LiveData and waits for the expected titles. setUp must clear the repository
 * singleton before getInstance, so that each test gets a repository built on its own application.
 */
package com.braririo.android.microcoding_air.microcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.arch.lifecycle.LiveData;

import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Programs kept on the phone: saved through DBUtil, listed by the repository the list screen uses. */
@RunWith(RobolectricTestRunner.class)
public class ProgramListRepositoryTest {
    /**
     * One day in milliseconds, held as a long so that 30 * DAY (about 2.6 billion) does not
     * overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final TestHost host = new TestHost();
    private android.app.Application app;
    private ProgramListRepository repo;

    @Before
    public void setUp() throws Exception {
        TestHost.clearStatic(ProgramListRepository.class, "instance");
        app = RuntimeEnvironment.getApplication();
        host.bindService(app);
        repo = ProgramListRepository.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // Drops the trampoline io scheduler set by the metadata test, so it does not carry over
        // into later tests.
        RxJavaPlugins.reset();
        host.stopWhenStarted();
    }

    @Test
    public void savedProgramsListNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        // Thirty days older than "Now", so it must be listed after it.
        save("Month", now - 30 * DAY);
        save("Now", now);
        assertEquals(Arrays.asList("Now", "Month"), listed("Now", "Month"));
    }

    @Test
    public void takenTitleGivesANewOneButNotAgainstItself() throws Exception {
        MCProgram first = save("Robot", 1);
        // The program's own id is excluded from the check, so its own title does not count as
        // taken.
        assertFalse(DBUtil.isProgramTilteDuplicate(app, "Robot", first.getProjectId()));
        String second = DBUtil.createTitleNotDuplicate(app, "Robot");
        // The first free title appends 1; once Robot1 is saved, the next free one is Robot2.
        assertEquals("Robot1", second);
        save(second, 2);
        assertEquals("Robot2", DBUtil.createTitleNotDuplicate(app, "Robot"));
        // Robot1 has createDate 2 against Robot's 1, so it is listed first.
        assertEquals(Arrays.asList("Robot1", "Robot"), listed("Robot1", "Robot"));
    }

    @Test
    public void unreadableMetadataIsSkippedAndAFailedReloadDoesNotStopTheNext() throws Exception {
        // Runs the repository's io work synchronously on the calling thread, so the failing reload
        // finishes before the file is fixed.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        save("Good", 1);
        // One file is not JSON at all; the next is JSON whose icon_id is a string.
        write("junk", "not json");
        write("bad", "{\"title\":\"Bad\",\"icon_id\":\"x\",\"project_id\":\"bad\",\"mdy_date\":2}");
        // A reload that meets both bad files; the test checks that it does not stop a later
        // reload.
        repo.getProgramList(true);
        TestHost.idleUntil(() -> true, 0);
        // Now valid, so the next reload shows Bad, while junk stays unreadable and skipped; Bad's
        // mdy_date of 2 is newer than Good's 1.
        write("bad", "{\"title\":\"Bad\",\"icon_id\":3,\"project_id\":\"bad\",\"mdy_date\":2}");
        assertEquals(Arrays.asList("Bad", "Good"), listed("Bad", "Good"));
    }

    /**
     * Saves both the script and the metadata under a random project id, and returns the program so
     * callers can use that id.
     */
    private MCProgram save(String title, long createDate) {
        MCProgram p = new MCProgram();
        p.setProjectId(UUID.randomUUID().toString());
        p.setName(title);
        p.setCreateDate(createDate);
        p.setXmlRawData("<xml/>");
        DBUtil.saveProgramScript(app, p);
        DBUtil.saveProgramMetadata(app, p);
        return p;
    }

    /**
     * Overwrites metadata.json in the project's directory without going through DBUtil, creating
     * the directory if it is missing.
     */
    private void write(String projectId, String metadata) {
        FileUtils.writeTextFile(metadata, new File(FileUtils.getOrCreateProjectDir(app, projectId), "metadata.json"));
    }

    /**
     * Forces a reload and waits up to five seconds for exactly these titles in order, then returns
     * what is listed, so a failing assertEquals shows the real list.
     */
    private List<String> listed(String... expected) throws Exception {
        LiveData<List<MCProgram>> live = repo.getProgramList(true);
        TestHost.idleUntil(() -> Arrays.asList(expected).equals(titles(live.getValue())), 5000);
        return titles(live.getValue());
    }

    private static List<String> titles(List<MCProgram> programs) {
        List<String> titles = new ArrayList<>();
        // A LiveData with no value yet gives an empty list rather than a failure.
        if (programs != null) for (MCProgram p : programs) titles.add(p.getName());
        return titles;
    }
}
