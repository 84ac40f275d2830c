/*
 * Tests moving programs between the app and a local robot under Robolectric: listing them,
 * downloading them into local projects, deleting them, uploading with conflicts, and timing out.
 * `setUp` clears the static instances of four singletons, starts a `TestHost`, binds its service
 * and puts in a robot that stores programs. `connect` links `RobotConnectionManager` to the
 * robot's WebSocket port, sends MC_START as the robot's microcoding screen, waits for it to be
 * seen, and only then builds `listModel`. Programs are placed on the robot by writing its state
 * directly, or saved locally with `localProgram`. `Answers` replies to each conflict in turn, and
 * `tasksDone` reads the task queue.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import static com.braririo.android.microcoding_air.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.os.Looper;

import com.archiver.zip.core.ZipUtils;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts.ProgramSourceContracts.ProgramSource;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteProgramManager;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager.RemoteTask;
import com.braririo.android.microcoding_air.microcoding.programlist.selection.ProgramSelectionAdapter.SelectableProgram;
import com.braririo.android.microcoding_air.microcoding.programlist.selection.ProgramSelectionPresenter;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.NetworkType;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import standin.robot.ProgramStoreHandler;
import standin.robot.StandInRobot;

/** Programs on the robot: list, upload, download, delete, conflicts and timeouts, against the stand-in robot. */
@RunWith(RobolectricTestRunner.class)
public class RobotProgramsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestHost host;
    private RemoteProgramListViewModel listModel;

    @Before
    public void setUp() throws Exception {
        // Each of these singletons keeps its instance in a static field across tests; clearing
        // them gives this test fresh connection, task and repository state.
        TestHost.clearStatic(RobotConnectionManager.class, "sInstance");
        TestHost.clearStatic(RemoteProgramManager.class, "instance");
        TestHost.clearStatic(RemoteTaskManager.class, "instance");
        TestHost.clearStatic(com.braririo.android.microcoding_air.microcoding.ProgramListRepository.class, "instance");
        host = new TestHost().start();
        host.bindService(app);
        // The default robot is replaced by one named "Robot1" that runs a program store.
        startRobot("Robot1", true);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void downloadedProgramBecomesLocalProject() throws Exception {
        // Robot program r1 has a script, and its package zip holds one resource file; the test
        // expects both the script and the resource in the local project after download.
        robotProgram("r1", "Robot dance", "<xml>robot</xml>", 1000);
        File picture = new File(Files.createTempDirectory("res").toFile(), "pic.txt");
        Files.write(picture.toPath(), "img".getBytes(StandardCharsets.UTF_8));
        File zip = new File(host.robot.state().dir, "programs/r1.zip");
        zip.getParentFile().mkdirs();
        ZipUtils.zipFiles(Collections.singletonList(picture), zip);
        connect();
        // Waits until the selection list shows the robot's one program, before the selection calls
        // that follow.
        ProgramSelectionPresenter selection = selection(ProgramSource.ROBOTICS, 1);
        selection.setSelectionMode(true);
        selection.hideSelectionEmpty();
        File dir = FileUtils.getProjectDir(app, "r1");
        // Success needs both conditions: the task queue has drained and the resource file was
        // unpacked into project dir "r1".
        assertTrue(idleUntil(() -> tasksDone() && new File(dir, "pic.txt").exists(), 10000));
        assertEquals("<xml>robot</xml>", text(new File(dir, "script.xml")));
        assertEquals("Robot dance", DBUtil.queryProgramList(app).get(0).getName());
        // a second download finds the local copy and waits for the conflict answer before replacing it
        host.robot.state().programs.get("r1").addProperty("xml", "<xml>robot 2</xml>");
        // One `TASK_OVERRIDE` answer: exactly one conflict is expected, and the assertion on
        // `blocked` confirms it.
        Answers answers = new Answers(RemoteTask.TASK_OVERRIDE);
        listModel.getRepository().transferPrograms(listModel.getProgramList(false).getValue(), answers);
        assertTrue(idleUntil(() -> answers.done, 10000));
        assertEquals(1, answers.blocked);
        assertEquals("<xml>robot 2</xml>", text(new File(dir, "script.xml")));
        // Replacing the script keeps the resource file that the earlier download unpacked.
        assertTrue(new File(dir, "pic.txt").exists());
    }

    @Test
    public void deletedRobotProgramLeavesList() throws Exception {
        robotProgram("r1", "Older", "<xml/>", 1000);
        // 3000000000 is larger than the int maximum of 2147483647.
        robotProgram("r2", "Newer", "<xml/>", 3000000000L); // 35 days on: newest first needs a long compare
        connect();
        // Row 0 is "Newer" (r2), since its date sorts first. The test expects clicking it and then
        // `showSelectionList` to delete r2 from the robot and leave "Older" listed.
        ProgramSelectionPresenter selection = selection(ProgramSource.ROBOTICS, 2);
        selection.onProgramClick(selection.getProgramSelectionList(false).getValue().get(0));
        selection.showSelectionList();
        assertTrue(idleUntil(() -> titles().equals(Collections.singletonList("Older")), 10000));
        assertFalse(host.robot.state().programs.containsKey("r2"));
        // a second delete asked while the first runs waits for its own answers
        robotProgram("r3", "Third", "<xml/>", 1000);
        robotProgram("r4", "Fourth", "<xml/>", 1000);
        robotProgram("r5", "Fifth", "<xml/>", 1000);
        // Neither `Answers` object has any replies, so a conflict would index past its empty array
        // and throw; none is expected here.
        Answers first = new Answers();
        Answers second = new Answers();
        listModel.getRepository().sendPrograms(Arrays.asList(new MCProgram("r3", "Third", null, 1), new MCProgram("r4", "Fourth", null, 1)), first);
        // The second call is made before the first batch finishes, so both batches are queued
        // together; each callback must still get its own `done`.
        listModel.getRepository().sendPrograms(Collections.singletonList(new MCProgram("r5", "Fifth", null, 1)), second);
        assertTrue(idleUntil(() -> first.done && second.done && tasksDone(), 10000));
        // r3, r4 and r5 are all gone from the robot; only r1 is left.
        assertEquals(Collections.singleton("r1"), host.robot.state().programs.keySet());
    }

    @Test
    public void uploadConflictOverridesOrSkips() throws Exception {
        connect();
        MCProgram a = localProgram("pa", "A new", "<xml>a2</xml>");
        MCProgram b = localProgram("pb", "B new", "<xml>b2</xml>");
        robotProgram("pa", "A old", "<xml>a1</xml>", 1000);
        robotProgram("pb", "B old", "<xml>b1</xml>", 1000);
        // The replies are used in the order of the conflicts: override for the first blocked task,
        // skip for the second. The test expects "pa" to block before "pb".
        Answers answers = new Answers(RemoteTask.TASK_OVERRIDE, RemoteTask.TASK_SKIP);
        com.braririo.android.microcoding_air.microcoding.ProgramListRepository.getInstance(app).syncPrograms(Arrays.asList(a, b), answers);
        assertTrue(idleUntil(() -> answers.done, 10000));
        // Both uploads hit an existing robot program, so two conflicts were asked.
        assertEquals(2, answers.blocked);
        assertEquals("A new", host.robot.state().programs.get("pa").get("title").getAsString());
        assertEquals("B old", host.robot.state().programs.get("pb").get("title").getAsString());
    }

    @Test
    public void taskAgainstSilentRobotTimesOut() throws Exception {
        // Without a program store the robot never answers the list request.
        startRobot("Silent", false);
        connect();
        boolean[] timedOut = {false};
        listModel.fetchPrograms(() -> timedOut[0] = true);
        // Advances the main looper's clock by 10 seconds so the request's timeout fires without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(idleUntil(() -> timedOut[0], 5000));
        // After the timeout, the loading flag is cleared as well.
        assertFalse(listModel.getLoading().getValue());
    }

    /** Replaces the host's robot by one whose probe port is outside the scanned range, so no other app on this machine links to it. */
    private void startRobot(String name, boolean store) throws Exception {
        // Stops the robot that is running before replacing it; `host.robot` is reassigned, so
        // `tearDown` stops the new one.
        host.robot.stop();
        host.robot = new StandInRobot(name, Files.createTempDirectory("robot").toFile());
        if (store) host.robot.addHandler(new ProgramStoreHandler());
        int port;
        // Binds port 0 to get a free UDP port from the system, then closes the socket so the robot
        // can bind that port itself.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        host.robot.start(port, 0);
    }

    private void connect() throws Exception {
        StandInRobot robot = host.robot;
        RobotConnectionManager manager = RobotConnectionManager.getInstance(app);
        // Points the connection at loopback and the robot's WebSocket port, passed as a string.
        manager.connect(new ConnectableDevice("1", "Robot1", "m", NetworkType.Wifi, "127.0.0.1", "robot",
                String.valueOf(robot.getWsPort()), new HashMap<String, String>()));
        // Connecting may take up to 20 seconds before the test gives up.
        assertTrue(idleUntil(manager::isConnected, 20000));
        JsonObject start = new JsonObject();
        start.addProperty("action", "MC_START");
        robot.send("com.braririo.android.kiwigarden.microcoding.MicroCodingActivity", start);
        // Program calls need the robot to report its microcoding screen, so the test waits for
        // that too.
        assertTrue(idleUntil(manager::isMcPresent, 5000));
        // A new view model is built on every `connect`; `listModel` is null until the first
        // connect.
        listModel = new RemoteProgramListViewModel(app);
    }

    /** The selection screen's presenter, observed as its fragment does, once it lists count programs. */
    private ProgramSelectionPresenter selection(ProgramSource source, int count) throws Exception {
        ProgramSelectionPresenter presenter = new ProgramSelectionPresenter(app, source,
                com.braririo.android.microcoding_air.microcoding.ProgramListRepository.getInstance(app), listModel.getRepository());
        LiveData<List<SelectableProgram>> rows = presenter.getProgramSelectionList(true);
        // The empty observer keeps the LiveData active, as the fragment's observer would, so its
        // value is computed and updated.
        rows.observeForever(list -> { });
        assertTrue(idleUntil(() -> rows.getValue().size() == count, 10000));
        return presenter;
    }

    private MCProgram localProgram(String projectId, String title, String xml) {
        // The id is given both to the constructor and to `setProjectId`; the script is saved
        // before the metadata.
        MCProgram program = new MCProgram(projectId, title, null, 1);
        program.setProjectId(projectId);
        program.setXmlRawData(xml);
        DBUtil.saveProgramScript(app, program);
        DBUtil.saveProgramMetadata(app, program);
        return program;
    }

    private void robotProgram(String id, String title, String xml, long date) {
        JsonObject program = new JsonObject();
        program.addProperty("_id", id);
        // `_id` and `project_id` carry the same id, and `mdy_date` is stored as a decimal string
        // of `date`.
        program.addProperty("project_id", id);
        program.addProperty("title", title);
        program.addProperty("xml", xml);
        program.addProperty("mdy_date", String.valueOf(date));
        host.robot.state().programs.put(id, program);
    }

    private static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Answers each conflict as the conflict dialog does, with the next of its answers, and notes the end. */
    private static class Answers extends RemoteTaskManager.VoidTaskCallback {
        final int[] answers;
        int blocked;
        boolean done;

        Answers(int... answers) {
            this.answers = answers;
        }

        @Override
        public void onBlocked(RemoteTask task) {
            // Each conflict takes the next answer and counts one more in `blocked`; more conflicts
            // than answers throws `ArrayIndexOutOfBoundsException`.
            task.requestUpdate(answers[blocked++]);
        }

        @Override
        protected void onDone(RemoteTask task) {
            // Only `done` is recorded; the test's waits poll it.
            done = true;
        }
    }

    /** The robot task queue has run dry, as the batch dialog's end shows a user. */
    private boolean tasksDone() throws Exception {
        // `taskQueue` is private, so it is read by reflection from the `RemoteTaskManager`
        // singleton; an empty list means no task is left.
        Field queue = RemoteTaskManager.class.getDeclaredField("taskQueue");
        queue.setAccessible(true);
        return ((List<?>) queue.get(RemoteTaskManager.getInstance(app))).isEmpty();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        List<MCProgram> programs = listModel.getProgramList(false).getValue();
        // Gives an empty list while the view model has no program list yet.
        if (programs != null) for (MCProgram p : programs) titles.add(p.getName());
        return titles;
    }
}
