/*
 * Drives MicroCodingActivity through Robolectric the way a user taps it: from the home screen to
 * new programs, samples, the phone and robot program lists, batch transfers and levels. setUp
 * clears the connection, remote-program, remote-task and list-repository singletons so they are
 * rebuilt for this test's host. It then swaps the host's robot for one that has a
 * ProgramStoreHandler before the service binds. Each test seeds programs with localProgram or
 * robotProgram, navigates with tap and await, and finds rows and dialogs by polling idleUntil.
 * Editor launches are read back as the ModeInfo carried by the started intent, and robot contents
 * are checked directly through host.robot.state().programs.
 */
package com.braririo.android.microcoding_air.microcoding;

import static com.braririo.android.microcoding_air.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.braririo.android.microcoding_air.BaseFragment;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.editprogram.MicroCodingEditProgramFragment;
import com.braririo.android.microcoding_air.microcoding.home.MicroCodingHomeFragment;
import com.braririo.android.microcoding_air.microcoding.level.MicroCodingLevelFragment;
import com.braririo.android.microcoding_air.microcoding.model.ModeInfo;
import com.braririo.android.microcoding_air.microcoding.newprogram.MicroCodingNewProgramActivity;
import com.braririo.android.microcoding_air.microcoding.newprogram.MicroCodingNewProgramChoiceFragment;
import com.braririo.android.microcoding_air.microcoding.newprogram.MicroCodingNewProgramFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.ProgramListFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteProgramManager;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager;
import com.braririo.android.microcoding_air.microcoding.programlist.selection.ProgramSelectionFragment;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.NetworkType;
import com.google.blockly.android.ui.dialogfragment.CommonUtils;
import com.google.blockly.model.LevelAll;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import standin.robot.Envelope;
import standin.robot.ProgramStoreHandler;
import standin.robot.StandInRobot;

/** The program screens, tapped through from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ProgramScreensTest {
    /**
     * Longest wait, in milliseconds, for any polled condition.
     */
    private static final long WAIT = 10000;
    private final Application app = RuntimeEnvironment.getApplication();
    private TestHost host;
    private ActivityController<MicroCodingActivity> controller;
    private MicroCodingActivity activity;

    @Before
    public void setUp() throws Exception {
        TestHost.clearStatic(RobotConnectionManager.class, "sInstance");
        TestHost.clearStatic(RemoteProgramManager.class, "instance");
        TestHost.clearStatic(RemoteTaskManager.class, "instance");
        TestHost.clearStatic(ProgramListRepository.class, "instance");
        host = new TestHost().start();
        // The host's first robot is stopped before the replacement takes its place in host.robot,
        // so only one robot runs.
        host.robot.stop();
        host.robot = new StandInRobot("Robot1", Files.createTempDirectory("robot").toFile());
        host.robot.addHandler(new ProgramStoreHandler());
        int port;
        // Port 0 lets the system pick a free loopback port; the socket closes when the block ends,
        // so the robot can bind that port.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort(); // outside the scanned range: no other app on this machine links to it
        }
        host.robot.start(port, 0);
        host.bindService(app);
        // Launched the way the launcher would launch it; setup brings the activity to resumed.
        controller = Robolectric.buildActivity(MicroCodingActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MicroCodingActivity.class.getName())).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        host.stop();
    }

    @Test
    public void newProgramRefusesAnEmptyNameThenOpensTheEditorOnAFreeRandomName() throws Exception {
        tap(R.id.mc_home_new_program);
        await(MicroCodingNewProgramFragment.class);
        ((EditText) view(R.id.mc_new_program_name)).setText("");
        tap(R.id.mc_new_program_new);
        assertEquals(activity.getString(R.string.micro_coding_toast_new_program_empty), ShadowToast.getTextOfLatestToast());
        // The empty name starts no editor.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(R.id.back_btn);
        assertTrue(idleUntil(() -> top() instanceof MicroCodingHomeFragment, WAIT));

        tap(R.id.mc_home_new_program);
        await(MicroCodingNewProgramFragment.class);
        String name = ((EditText) view(R.id.mc_new_program_name)).getText().toString();
        boolean fromArrays = false;
        // The suggested name must be one fruit joined to one animal from the two string arrays.
        for (String fruit : activity.getResources().getStringArray(R.array.mc_new_program_name_fruit)) {
            for (String animal : activity.getResources().getStringArray(R.array.mc_new_program_name_animal)) {
                fromArrays |= name.equals(fruit + animal);
            }
        }
        assertTrue(name, fromArrays);
        // Saving a program with that exact name makes the name taken, so the editor must get the
        // name with 1 appended; for a suggested name X the title is X1.
        localProgram("taken", name, 0);
        tap(R.id.mc_new_program_new);
        ModeInfo info = editorStarted();
        assertEquals(name + "1", info.getTitle());
        // A plain new program: neither level mode nor from a sample.
        assertFalse(info.isLevelMode() || info.isFromSample());
    }

    @Test
    public void eachScreenCoversHomeAndTakesTheTapsOnIt() throws Exception {
        // The home screen's level button position in the window, taken before the new screen
        // covers it.
        View levels = view(R.id.mc_home_level);
        int[] at = new int[2];
        levels.getLocationInWindow(at);
        tap(R.id.mc_home_new_program);
        await(MicroCodingNewProgramFragment.class);
        View screen = top().getView();
        // An alpha of 0xFF means the covering screen's background is fully opaque.
        assertEquals(0xFF, ((ColorDrawable) screen.getBackground()).getAlpha());
        long now = SystemClock.uptimeMillis();
        // The centre of the covered level button, in window coordinates.
        float x = at[0] + levels.getWidth() / 2f, y = at[1] + levels.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The condition is never true, so this idles the full 500 ms for any click the touch might
        // post.
        idleUntil(() -> false, 500);
        // Still on the new program screen, so the covering screen took the touch instead of the
        // level button.
        assertTrue(top() instanceof MicroCodingNewProgramFragment);
    }

    @Test
    public void phoneListKeepsItsNewestProgramOnTopWhenOlderOnesComeIn() throws Exception {
        MCProgram newest = localProgram("n", "Newest", 0);
        // A createDate of 2000 is above every older program's 1000 to 1009, so Newest sorts first.
        newest.setCreateDate(2000);
        DBUtil.saveProgramMetadata(app, newest);
        tap(R.id.mc_home_my_program);
        await(ProgramListFragment.class);
        RecyclerView list = (RecyclerView) view(R.id.mc_my_program_recycle);
        // Waits until the list shows Newest before the older programs arrive.
        row(list, "Newest");
        for (int i = 0; i < 10; i++) {
            MCProgram older = localProgram("o" + i, "Older" + i, 0);
            older.setCreateDate(1000 + i);
            DBUtil.saveProgramMetadata(app, older);
        }
        // One newest plus ten older programs.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 11, WAIT));
        // Gives any scroll caused by the inserts time to settle before the top row is checked.
        idleUntil(() -> false, 500);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void sampleTapOpensTheEditorOnTheSamplesCopy() throws Exception {
        tap(R.id.mc_home_my_program);
        await(ProgramListFragment.class);
        tap(R.id.mc_my_program_new_btn);
        await(MicroCodingNewProgramChoiceFragment.class);
        RecyclerView grid = (RecyclerView) view(R.id.rv_mc_my_program_choice);
        // Waits until position 2 is bound, so the first sample tiles are laid out.
        assertTrue(idleUntil(() -> grid.findViewHolderForAdapterPosition(2) != null, WAIT));
        // Position 1 is the Light show sample; its icon and copied workspace are checked below.
        click(grid.findViewHolderForAdapterPosition(1).itemView);
        ModeInfo info = editorStarted();
        assertTrue(info.isFromSample());
        assertEquals("Light show", info.getTitle());
        assertEquals(6, info.getIconResourceId());
        // The editor opens a copy in the sample directory, named in the ModeInfo; its content must
        // equal the asset.
        File copy = new File(com.google.blockly.utils.MediaDirs.getSampleDir(app), info.getInitWorkspaceFile());
        // Both sides are trimmed, so a trailing newline on either side does not matter.
        assertEquals(asset("levels/samples/light_show.xml").trim(), new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).trim());

        // Pausing and resuming the activity comes back from the editor, after which position 0
        // opens Hello robot.
        controller.pause().stop().start().resume(); // back from the editor: the next tap is taken
        assertTrue(idleUntil(() -> grid.findViewHolderForAdapterPosition(0) != null, WAIT));
        click(grid.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("Hello robot", editorStarted().getTitle());
    }

    @Test
    public void myProgramsOpenRenameWithConflictAndDelete() throws Exception {
        // Apple and Banana get icons 1 and 2, so choosing icon 3 later is a real change.
        localProgram("a", "Apple", 1);
        localProgram("b", "Banana", 2);
        tap(R.id.mc_home_my_program);
        await(ProgramListFragment.class);
        RecyclerView list = (RecyclerView) view(R.id.mc_my_program_recycle);
        click(row(list, "Apple").findViewById(R.id.mc_my_program_item_layout));
        // Tapping the row body opens the editor on that program's project id.
        assertEquals("a", editorStarted().getProjectId());

        click(row(list, "Apple").findViewById(R.id.mc_my_program_rename));
        await(MicroCodingEditProgramFragment.class);
        ((EditText) view(R.id.mc_new_program_name)).setText("Banana");
        tap(R.id.mc_new_program_new);
        DialogFragment conflict = dialog("FileConflictDialogFragment");
        assertEquals(activity.getString(R.string.edit_name_conflict, "Banana"),
                ((TextView) conflict.getView().findViewById(R.id.warn_file_conflict_info)).getText().toString());
        // Cancel keeps Apple unchanged, and Back returns to the list.
        click(conflict.getView().findViewById(R.id.btn_conflict_cancel));
        tap(R.id.back_btn);
        await(ProgramListFragment.class);

        click(row(list, "Apple").findViewById(R.id.mc_my_program_rename));
        await(MicroCodingEditProgramFragment.class);
        ((EditText) view(R.id.mc_new_program_name)).setText("Avocado");
        RecyclerView icons = (RecyclerView) view(R.id.rv_mc_new_program);
        // Waits for the fourth icon to be bound before choosing it.
        assertTrue(idleUntil(() -> icons.findViewHolderForAdapterPosition(3) != null, WAIT));
        click(icons.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.layout_mc_my_program_list));
        tap(R.id.mc_new_program_new);
        await(ProgramListFragment.class);
        row(list, "Avocado");
        // The rename saved both the new title and icon index 3 to program a.
        assertEquals(3, program("a").getIconIndex());

        View banana = row(list, "Banana");
        click(banana.findViewById(R.id.mc_my_program_delete));
        // Delete asks first; the yes button confirms it.
        click(banana.findViewById(R.id.mc_my_program_delete_yes));
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 1, WAIT));
        // Deleting removes the program's directory, not only its row.
        assertFalse(FileUtils.getProjectDir(app, "b").exists());
    }

    @Test
    public void robotPageAsksToConnectThenUploadsAndDownloadsOne() throws Exception {
        tap(R.id.mc_home_my_program);
        await(ProgramListFragment.class);
        tap(R.id.my_mc_program_device_robotics);
        // While not connected, the robot tab shows its empty view.
        assertEquals(View.VISIBLE, view(R.id.mc_my_remote_program_empty).getVisibility());
        tap(R.id.mc_my_remote_connect_btn);
        // The connect button only opens the connection dialog; it is dismissed, and the robot is
        // connected directly below.
        dialog("MC_ROBOT_CONNECTION_DIALOG").dismiss();

        // Seeded before connecting, so the robot list shows r1 once connected.
        robotProgram("r1", "Robot dance");
        localProgram("p1", "Apple", 0);
        connectRobot();
        RecyclerView robotList = (RecyclerView) view(R.id.mc_my_robotics_program_recycle);
        click(row(robotList, "Robot dance").findViewById(R.id.mc_my_program_download));
        // Downloading stores r1 in the phone database.
        assertTrue(idleUntil(() -> programOrNull("r1") != null, WAIT));
        closeProgressDialog();

        tap(R.id.my_mc_program_device_local);
        click(row((RecyclerView) view(R.id.mc_my_program_recycle), "Apple").findViewById(R.id.mc_my_program_upload));
        // Uploading stores p1 on the robot under its phone title.
        assertTrue(idleUntil(() -> robotTitle("p1") != null, WAIT));
        assertEquals("Apple", robotTitle("p1"));
        closeProgressDialog();

        // again: the robot has it now, and Back on the question cancels the upload
        click(row((RecyclerView) view(R.id.mc_my_program_recycle), "Apple").findViewById(R.id.mc_my_program_upload));
        // Back on the conflict dialog cancels the upload, so the progress dialog must go away
        // without a confirm.
        dialog("FileConflictDialogFragment").getDialog().onBackPressed();
        assertTrue(idleUntil(() -> find(activity.getSupportFragmentManager(), "progress-dialog") == null, WAIT));
    }

    @Test
    public void batchUploadOverridesAConflictThenDeletesOnThePhone() throws Exception {
        connectRobot();
        localProgram("pa", "Apple", 0);
        localProgram("pb", "Banana", 0);
        // On the robot, pa has a different title, so uploading pa conflicts while pb goes straight
        // through.
        robotProgram("pa", "Apple old");
        tap(R.id.mc_home_my_program);
        await(ProgramListFragment.class);
        tap(R.id.more_second_btn);
        await(ProgramSelectionFragment.class);
        RecyclerView list = (RecyclerView) view(R.id.mc_selection_program_recycle);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 2, WAIT));
        tap(R.id.mc_select_program_select_all_checkbox);
        tap(R.id.mc_select_program_upload);
        assertTrue(idleUntil(() -> dialog("FileConflictDialogFragment") != null, WAIT));
        // Override replaces the robot's copy, so its title becomes Apple.
        click(dialog("FileConflictDialogFragment").getView().findViewById(R.id.file_conflict_override));
        closeProgressDialog();
        assertEquals("Apple", robotTitle("pa"));
        assertEquals("Banana", robotTitle("pb"));

        // Clears select-all, so only Banana is picked next.
        tap(R.id.mc_select_program_select_all_checkbox);
        assertTrue(idleUntil(() -> !((CheckBox) row(list, "Banana").findViewById(R.id.mc_select_program_check)).isChecked(), WAIT)); // the list's diff runs off the main thread
        click(row(list, "Banana"));
        tap(R.id.mc_select_program_delete);
        closeProgressDialog();
        // Only pb is deleted from the phone; pa stays in the database.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 1, WAIT));
        assertFalse(FileUtils.getProjectDir(app, "pb").exists());
        assertNotNull(program("pa"));
    }

    @Test
    public void batchDownloadsSomeFromTheRobotThenDeletesThere() throws Exception {
        connectRobot();
        robotProgram("r1", "Older");
        robotProgram("r2", "Newer");
        tap(R.id.mc_home_my_program);
        await(ProgramListFragment.class);
        // On the robot tab, the selection screen's upload button downloads the picked programs to
        // the phone.
        tap(R.id.my_mc_program_device_robotics);
        tap(R.id.more_second_btn);
        await(ProgramSelectionFragment.class);
        RecyclerView list = (RecyclerView) view(R.id.mc_selection_program_recycle);
        click(row(list, "Newer"));
        tap(R.id.mc_select_program_upload);
        closeProgressDialog();
        assertEquals("Newer", program("r2").getName());
        // r1 was not picked, so it is not downloaded.
        assertNull(programOrNull("r1"));

        // Newer is still picked, so delete removes r2 from the robot and leaves r1.
        tap(R.id.mc_select_program_delete);
        assertTrue(idleUntil(() -> !host.robot.state().programs.containsKey("r2"), WAIT));
        closeProgressDialog();
        assertTrue(host.robot.state().programs.containsKey("r1"));
    }

    @Test
    public void levelsWelcomeThenLockedUntilPassedAndEntrySendsDescription() throws Exception {
        connectRobot();
        tap(R.id.mc_home_level);
        await(MicroCodingLevelFragment.class);
        // The first visit shows the welcome dialog and sends its description to the robot.
        assertNotNull(dialog("level_welcom_dialog"));
        // Compared as parsed JSON, so formatting differences do not matter.
        assertEquals(json(asset("levels/level_description/microcoding_Level_Welcome.json")), json(received("DESCRIPTION_LEVEL").getString("content")));
        // Before anything is passed, only level 1 is open.
        assertTrue(view(R.id.mc_level_1).isEnabled());
        assertFalse(view(R.id.mc_level_2).isEnabled());
        DialogFragment welcome = dialog("level_welcom_dialog");
        // Tapping the welcome dialog closes it.
        click(welcome.getView().findViewById(R.id.layout_mc_level_explain_root));
        assertTrue(idleUntil(() -> !welcome.isAdded(), WAIT));

        tap(R.id.mc_level_1);
        DialogFragment entry = dialog("level_entry_dialog");
        assertEquals("Level 1: Lights", ((TextView) entry.getView().findViewById(R.id.tv_mc_level_name)).getText().toString());
        assertEquals(json(asset("levels/level_description/level_1.json")), json(received("DESCRIPTION_LEVEL").getString("content")));
        assertTrue(idleUntil(() -> activity.getString(R.string.micro_coding_toast_success).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        click(entry.getView().findViewById(R.id.btn_mc_level_go));
        // Go first sends STOP to the robot, then starts the editor in level mode for major level
        // 1.
        assertNotNull(received("STOP"));
        ModeInfo info = editorStarted();
        assertTrue(info.isLevelMode());
        assertEquals(1, info.getLevelMajor().getLevelMajor());

        SharedPreferences prefs = app.getSharedPreferences("microcoding", 0); // level 1 passed, saved as the editor saves it
        LevelAll progress = new Gson().fromJson(prefs.getString("level_progress", null), LevelAll.class);
        // Index 0 holds level 1 and index 1 holds level 2, so this passes level 1 and opens level
        // 2.
        progress.getLevelMajors()[0].setPass(true);
        progress.getLevelMajors()[1].setAccessible(true);
        prefs.edit().putString("level_progress", new Gson().toJson(progress)).apply();
        // Pausing and resuming makes the screen reread the saved progress.
        controller.pause().resume();
        assertTrue(view(R.id.mc_level_2).isEnabled());
        assertFalse(view(R.id.mc_level_3).isEnabled());
    }

    private Fragment top() {
        // The screen in content_frame is the top one.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void await(Class<? extends Fragment> type) throws Exception {
        // Requires the screen to be resumed, not only added, so taps land on a screen that has
        // finished starting.
        assertTrue(type.getSimpleName(), idleUntil(() -> type.isInstance(top()) && top().isResumed(), WAIT));
    }

    private View view(int id) {
        BaseFragment screen = (BaseFragment) top();
        // back_btn and more_second_btn come from BaseFragment getters; every other id is looked up
        // in the screen's own view.
        return id == R.id.back_btn ? screen.getBackButton() : id == R.id.more_second_btn ? screen.getMoreSecondButton() : screen.getView().findViewById(id);
    }

    private void tap(int id) throws Exception {
        click(view(id));
    }

    /** A user's tap: the click, then the frame it ends (debounced listeners take one click a frame). */
    private static void click(View view) throws Exception {
        view.performClick();
        idleUntil(() -> true, 0);
    }

    /** The dialog shown under tag by the activity or any screen, once there. */
    private DialogFragment dialog(String tag) throws Exception {
        Fragment[] found = {null};
        // Polls until the tag is found or WAIT passes; if it is never found this returns null,
        // which the batch upload test's != null wait relies on.
        idleUntil(() -> (found[0] = find(activity.getSupportFragmentManager(), tag)) != null, WAIT);
        return (DialogFragment) found[0];
    }

    private static Fragment find(FragmentManager manager, String tag) {
        Fragment found = manager.findFragmentByTag(tag);
        // Searches every fragment's child manager depth first; once a match is found, the loop
        // keeps running but changes nothing.
        for (Fragment f : manager.getFragments()) if (found == null) found = find(f.getChildFragmentManager(), tag);
        return found;
    }

    /** The row of list that shows name, once bound. */
    private View row(RecyclerView list, String name) throws Exception {
        View[] found = {null};
        // Only rows currently bound as children are scanned, so the wanted row must be on screen.
        assertTrue(name, idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The selection list shows its title under a different id.
                TextView text = list.getChildAt(i).findViewById(list.getId() == R.id.mc_selection_program_recycle
                        ? R.id.mc_select_program_name : R.id.mc_my_program_name);
                // A later match overwrites an earlier one.
                if (name.equals(text.getText().toString())) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        }, WAIT));
        // In the selection list the clickable card is returned, not the row root.
        return list.getId() == R.id.mc_selection_program_recycle ? found[0].findViewById(R.id.mc_select_program_item_card) : found[0];
    }

    /** Waits for the batch progress dialog to finish and taps its confirm button. */
    private void closeProgressDialog() throws Exception {
        DialogFragment progress = dialog("progress-dialog");
        View confirm = progress.getView().findViewById(R.id.batch_task_confirm);
        // The confirm button appears only when the batch has finished, so this waits for the whole
        // transfer.
        assertTrue(idleUntil(() -> confirm.getVisibility() == View.VISIBLE, WAIT));
        click(confirm);
    }

    private ModeInfo editorStarted() throws Exception {
        // Peek waits without consuming the start; get then removes it, so the next call sees the
        // next start.
        assertTrue(idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, WAIT));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MicroCodingNewProgramActivity.class.getName(), started.getComponent().getClassName());
        return (ModeInfo) started.getSerializableExtra("mc_mode_info");
    }

    private void connectRobot() throws Exception {
        RobotConnectionManager robots = RobotConnectionManager.getInstance(app);
        // Connects over Wifi to loopback at the robot's ws port.
        robots.connect(new ConnectableDevice("1", "Robot1", "m", NetworkType.Wifi, "127.0.0.1", "robot",
                String.valueOf(host.robot.getWsPort()), new HashMap<String, String>()));
        assertTrue(idleUntil(robots::isConnected, WAIT));
        JsonObject start = new JsonObject();
        start.addProperty("action", "MC_START");
        // isMcPresent stays false until the robot reports MC_START from this activity name.
        host.robot.send("com.braririo.android.kiwigarden.microcoding.MicroCodingActivity", start);
        assertTrue(idleUntil(robots::isMcPresent, WAIT));
    }

    private Envelope received(String command) throws Exception {
        Envelope[] found = {null};
        // Polls the robot's received commands until one with this name arrives.
        assertTrue(command, idleUntil(() -> (found[0] = host.robot.state().awaitCommand(command, 1)) != null, WAIT));
        return found[0];
    }

    private MCProgram localProgram(String id, String title, int icon) {
        MCProgram program = new MCProgram(id, title, null, icon);
        program.setProjectId(id);
        program.setXmlRawData("<xml/>");
        DBUtil.saveProgramScript(app, program);
        // Script and metadata are both saved, so the program shows in lists and can be opened.
        DBUtil.saveProgramMetadata(app, program);
        return program;
    }

    private MCProgram programOrNull(String id) {
        // Reads the database fresh on every call, so polls see new downloads.
        for (MCProgram p : DBUtil.queryProgramList(app)) if (id.equals(p.getProjectId())) return p;
        return null;
    }

    private MCProgram program(String id) {
        MCProgram p = programOrNull(id);
        assertNotNull(id, p);
        return p;
    }

    private void robotProgram(String id, String title) {
        JsonObject program = new JsonObject();
        program.addProperty("_id", id);
        program.addProperty("project_id", id);
        program.addProperty("title", title);
        program.addProperty("xml", "<xml/>");
        // A fixed value for each id, sent as a string.
        program.addProperty("mdy_date", String.valueOf(id.hashCode()));
        host.robot.state().programs.put(id, program);
    }

    private String robotTitle(String projectId) {
        for (JsonObject p : host.robot.state().programs.values()) {
            // Matched on project_id, not on the map key.
            if (projectId.equals(p.get("project_id").getAsString())) return p.get("title").getAsString();
        }
        return null;
    }

    private String asset(String path) throws Exception {
        return CommonUtils.convertInputStreamToString(app.getAssets().open(path));
    }

    private static Object json(String text) {
        // Returns a parsed tree, so equals compares structure and not whitespace.
        return new JsonParser().parse(text);
    }
}
