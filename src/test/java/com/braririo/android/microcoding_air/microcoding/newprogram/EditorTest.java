/*
 * Exercises the program editor end to end under Robolectric. setUp clears the
 * RobotConnectionManager and ProgramListRepository singletons, starts a TestHost bound to the app
 * and launches MicroCodingActivity as the home screen. Tests move through the home screen with
 * tap, view and row. open then builds the MicroCodingNewProgramActivity that home started, and
 * back finishes it and hands its result to home, doing the activity handoff by hand. host.robot
 * answers commands, and received, description and count read the messages it has logged. Every
 * wait goes through until, which advances the main looper's clock in 50 ms steps, so delayed posts
 * and timeouts really fire.
 */
package com.braririo.android.microcoding_air.microcoding.newprogram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.ProgramListRepository;
import com.braririo.android.microcoding_air.microcoding.level.LevelWelcomeDialogFragment;
import com.braririo.android.microcoding_air.microcoding.level.MicroCodingLevelFragment;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.NetworkType;
import com.google.blockly.android.dance.EditOptionDialogFragment;
import com.google.blockly.android.dance.FieldSettingDialogFragment;
import com.google.blockly.android.dance.ImportDanceDialogFragment;
import com.google.blockly.android.ui.dialogfragment.CommonUtils;
import com.google.blockly.android.ui.fieldview.FieldView;
import com.google.blockly.model.Block;
import com.google.blockly.model.LevelAll;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.robot.Envelope;
import standin.robot.PlayHandler;
import standin.robot.StandInRobot;

/** The editor's jobs, reached from the home screen with the stand-in robot. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Limit passed to TestHost.idleUntil for every until.
     */
    private static final long WAIT = 10000;
    private final Application app = RuntimeEnvironment.getApplication();
    private TestHost host;
    /**
     * The home screen's controller lives for the whole test and is torn down after the editor.
     */
    private ActivityController<MicroCodingActivity> home;
    /**
     * editorController and editor are set only by open and stay null in tests that never open the
     * editor, which tearDown checks for.
     */
    private ActivityController<MicroCodingNewProgramActivity> editorController;
    private MicroCodingNewProgramActivity editor;
    /**
     * The intent home sent to start the editor. back replies against it, and modeInfo reads the
     * project id and title from its extras.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        // Clearing the singletons keeps a connection or program list from an earlier test out of
        // this one. This has to happen before the home screen is built.
        TestHost.clearStatic(RobotConnectionManager.class, "sInstance");
        TestHost.clearStatic(ProgramListRepository.class, "instance");
        host = new TestHost().start();
        host.bindService(app);
        home = Robolectric.buildActivity(MicroCodingActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MicroCodingActivity.class.getName())).setup();
    }

    @After
    public void tearDown() throws Exception {
        // back may already have destroyed the editor, so only an editor that is still alive goes
        // through pause, stop and destroy here.
        if (editorController != null && !editor.isDestroyed()) editorController.pause().stop().destroy();
        home.pause().stop().destroy();
        host.stop();
    }

    @Test
    public void opensSavedSampleAndNewPrograms() throws Exception {
        // Every program XML here roots its chain at the start block with id 3345678, which
        // lastBlock and the block lookups depend on.
        String saved = "<xml><block type=\"start_start\" id=\"3345678\"><next><block type=\"light_all\" id=\"b1\">"
                + "<field name=\"input1\">#00ff00</field></block></next></block></xml>";
        localProgram("p1", "Apple", saved);
        tap(R.id.mc_home_my_program);
        row("Apple").performClick();
        open();
        assertEquals(saved, xml());
        back();

        tap(R.id.mc_my_program_new_btn);
        RecyclerView samples = (RecyclerView) view(R.id.rv_mc_my_program_choice);
        // The sample list fills asynchronously, so the test waits for the holder at position 1
        // before clicking it. The asset compared below pins which sample that is.
        assertTrue(until(() -> samples.findViewHolderForAdapterPosition(1) != null));
        samples.findViewHolderForAdapterPosition(1).itemView.performClick();
        open();
        // The asset is trimmed of surrounding whitespace, and the workspace XML must then match it
        // character for character.
        assertEquals(asset("levels/samples/light_show.xml").trim(), xml());
        back();

        tap(R.id.mc_my_program_new_btn);
        tap(R.id.new_program_newbtn);
        tap(R.id.mc_new_program_new);
        open();
        // A new program holds only the start block.
        assertEquals("<xml><block type=\"start_start\" id=\"3345678\"></block></xml>", xml());
        ViewGroup toolbox = editor.findViewById(R.id.blockly_toolbox);
        // There is one toolbox button per type attribute in blockly/toolbox.xml, in the same
        // order. That order is what lets add find a button by toolbox().indexOf.
        assertEquals(toolbox().size(), toolbox.getChildCount());
        assertEquals("Wait for", ((TextView) toolbox.getChildAt(toolbox().indexOf("control_wait_for"))).getText().toString());
    }

    @Test
    public void toolboxBlocksJoinAndTheConditionListsTheRobotsFacesAndAChangeAsksBeforeLeaving() throws Exception {
        connectRobot();
        // The robot's contact list is written before the editor opens. Ann has faceId 3, Bob has
        // faceId 0, and Cy has no faceId but is marked recognized.
        Files.write(new File(host.robot.state().dir, "contacts.json").toPath(), ("[{\"id\":\"1\",\"nickName\":\"Ann\",\"faceId\":3},"
                + "{\"id\":\"2\",\"nickName\":\"Bob\",\"faceId\":0},{\"id\":\"3\",\"nickName\":\"Cy\",\"isRecognized\":true}]").getBytes());
        openNew();
        // Each add extends the chain: repeat follows the start block, speak lands in repeat's
        // input2, and wait-for follows speak, as the asserts below trace.
        add("control_repeat_times");
        add("sound_speak");
        add("control_wait_for");
        Block repeat = editor.getController().getWorkspace().getBlockById("3345678").getNextBlock();
        assertEquals("control_repeat_times", repeat.getType());
        Block speak = repeat.getInputByName("input2").getConnection().getTargetBlock();
        assertEquals("sound_speak", speak.getType());
        Block waitFor = speak.getNextBlock();
        assertEquals("control_wait_for", waitFor.getType());
        editor.findViewById(R.id.blockly_save).performClick();
        // Saving writes the script into the project directory named by the id in the started
        // intent.
        assertTrue(new File(FileUtils.getProjectDir(app, modeInfo().getProjectId()), AppConstants.scriptFileName).exists());

        fieldView(waitFor).performClick();
        View condition = dialog().getView();
        // Picking row 1 of the first condition list makes rv_condition_watch fill with the robot's
        // faces.
        item(condition, R.id.rv_condition_1, 1);
        RecyclerView faces = condition.findViewById(R.id.rv_condition_watch);
        // Two faces are expected, with Ann first, and the row at position 1 is taken as Cy, which
        // the serialized value below confirms.
        assertTrue(until(() -> faces.getChildCount() == 2));
        assertEquals("Ann", ((TextView) faces.getChildAt(0).findViewById(R.id.iv_list_name)).getText().toString());
        item(condition, R.id.rv_condition_watch, 1);
        // The field stores the action name and the chosen nickname, joined by a comma.
        assertEquals("MCFaceRecognitionAction,Cy", waitFor.getFieldByName("input1").getSerializedValue());
        condition.findViewById(R.id.button).performClick();
        idle();

        // The condition was changed after the save, so back must show the not-saved caution and
        // leave the editor open.
        editor.onBackPressed();
        idle();
        assertEquals(editor.getString(R.string.caution_not_save), ((TextView) dialog().getView()
                .findViewById(R.id.tv_mc_more_save_description)).getText().toString());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void saveNoticeClosesAlsoWhenTheEditorWentToTheBackgroundMeanwhile() throws Exception {
        openNew();
        editor.findViewById(R.id.blockly_save).performClick();
        idle();
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("SAVE_DIALOG"));
        // The editor goes to the background while the save notice is up, and two seconds of looper
        // time pass. After restart the notice must be gone, so its dismissal was not lost while
        // the editor was stopped.
        editorController.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        editorController.restart().resume();
        idle();
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("SAVE_DIALOG"));
    }

    @Test
    public void playWithoutARobotAsksToConnect() throws Exception {
        openNew();
        add("light_all");
        editor.findViewById(R.id.blockly_play).performClick();
        idle();
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("MC_ROBOT_CONNECTION_DIALOG"));
        // No robot is connected in this test, so play opens the connection dialog and playing
        // never starts.
        assertFalse(editor.GetIsPlaying());
    }

    @Test
    public void playSendsTheProgramTheRobotHighlightsWhatRunsAndStopEndsIt() throws Exception {
        connectRobot();
        openNew();
        add("light_all");
        add("control_wait_seconds");
        Block light = editor.getController().getWorkspace().getBlockById("3345678").getNextBlock();
        Block wait = light.getNextBlock();
        // A 10 second wait keeps the program running long enough to watch the highlight move and
        // to stop it by hand.
        wait.getFieldByName("input1").setFromString("10");
        editor.findViewById(R.id.blockly_play).performClick();
        Envelope play = received("PLAY");
        assertEquals(xml(), play.getString("xml"));
        // One PLAY message carries the XML, project_format 2 and an actions list. Each action
        // holds a block's id, type and fields, and light_all carries its default colour #ff0000.
        assertEquals("2", play.getString("project_format"));
        assertEquals(json("[{\"id\":\"" + light.getId() + "\",\"type\":\"light_all\",\"fields\":{\"input1\":\"#ff0000\"}},"
                + "{\"id\":\"" + wait.getId() + "\",\"type\":\"control_wait_seconds\",\"fields\":{\"input1\":\"10\"}}]"),
                new JsonParser().parse(play.getString("json")).getAsJsonObject().get("actions"));
        // Highlighting follows execution: once the light has run, only the wait block is lit.
        assertTrue(until(() -> highlighted(wait.getId()) && !highlighted(light.getId())));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.blockly_stop).getVisibility());
        editor.findViewById(R.id.blockly_stop).performClick();
        assertNotNull(received("STOP"));
        assertTrue(until(() -> !highlighted(wait.getId())));

        // With a 1 second wait the program ends by itself, and both the highlight and the playing
        // flag clear without a STOP.
        wait.getFieldByName("input1").setFromString("1");
        editor.findViewById(R.id.blockly_play).performClick();
        assertTrue(until(() -> highlighted(wait.getId())));
        assertTrue(until(() -> !highlighted(wait.getId()) && !editor.GetIsPlaying()));
    }

    @Test
    public void leavingTheAppQuitsTheRobotsPlayerButClosingTheEditorDoesNot() throws Exception {
        connectRobot();
        openNew();
        // The homekey reason makes the broadcast look like a press of Home, which leaves the app.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(until(() -> count("QUIT") == 2)); // the home screen's and the editor's
        // The count is taken before back, so only queries sent after the editor closes can raise
        // it.
        int asked = count("GET_FOREGROUND_APP_INFO");
        back();
        assertTrue(until(() -> count("GET_FOREGROUND_APP_INFO") > asked)); // the home screen's, after the editor closed
        // QUIT stays at two: closing the editor returns to the home screen, which queries the
        // foreground app instead of quitting the player.
        assertEquals(2, count("QUIT"));
    }

    @Test
    public void savedProgramShowsInMyProgramsAndPlaysAgainWithTheSameActions() throws Exception {
        connectRobot();
        tap(R.id.mc_home_my_program);
        tap(R.id.mc_my_program_new_btn);
        tap(R.id.new_program_newbtn);
        tap(R.id.mc_new_program_new);
        open();
        // The title is read while the editor is open, so the row in My Programs can be found by it
        // afterwards.
        String title = modeInfo().getTitle();
        add("light_all");
        add("sound_speak");
        editor.findViewById(R.id.blockly_play).performClick();
        // The first run's actions JSON is kept to compare with the run of the reopened program.
        String actions = received("PLAY").getString("json");
        assertTrue(until(() -> !editor.GetIsPlaying()));
        editor.findViewById(R.id.blockly_save).performClick();
        back();

        File dir = FileUtils.getProjectDir(app, modeInfo().getProjectId());
        // The metadata file in the project directory shows the save reached disk, not only the
        // list.
        assertTrue(new File(dir, AppConstants.metadataFileName).exists());
        row(title).performClick();
        open();
        editor.findViewById(R.id.blockly_play).performClick();
        // The actions are compared as parsed JSON, so key order and whitespace do not matter.
        assertEquals(json(actions), json(received("PLAY").getString("json")));
    }

    @Test
    public void levelSolvedMovesOnAndSavesProgressButAWrongAnswerDoesNot() throws Exception {
        connectRobot();
        tap(R.id.mc_home_level);
        assertTrue(until(() -> top() instanceof MicroCodingLevelFragment));
        // The welcome dialog shows on entering the levels, and tapping its root view dismisses it.
        DialogFragment welcome = dialog(LevelWelcomeDialogFragment.class);
        welcome.getView().findViewById(R.id.layout_mc_level_explain_root).performClick();
        assertTrue(until(() -> !welcome.isAdded()));
        tap(R.id.mc_level_1);
        dialog().getView().findViewById(R.id.btn_mc_level_go).performClick();
        open();
        // Opening a level sends the robot its description, and that message's content must equal
        // the level_1_1 asset as JSON.
        assertEquals(json(asset("levels/level_description/level_1_1.json")), json(description("level_1_1")));

        add("light_all");
        editor.findViewById(R.id.blockly_play).performClick();
        Envelope play = received("PLAY_LEVEL");
        // The answer is sent as plain text, so it is compared with the asset text without parsing.
        assertEquals(asset("levels/answer/level_1_1.json"), play.getString("answer"));
        // The passed dialog is an AlertDialog, and confirming it moves on to level 1_2 and stores
        // progress under level_progress in the microcoding preferences.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(json(asset("levels/level_description/level_1_2.json")), json(description("level_1_2")));
        assertTrue(progress().getLevelMajors()[0].getLevelMinors()[0].isPass());
        assertTrue(progress().getLevelMajors()[0].getLevelMinors()[1].isAccessible());

        // Kept so the check below can show that the wrong answer opens no new dialog.
        Dialog passed = ShadowDialog.getLatestDialog();
        // A second light_all is a wrong answer for level 1_2. The run is followed until its
        // highlight has come and gone, and one more second lets any late dialog appear.
        add("light_all");
        editor.findViewById(R.id.blockly_play).performClick();
        assertNotNull(received("PLAY_LEVEL"));
        assertTrue(until(() -> highlighted(lastBlock().getId())));
        assertTrue(until(() -> !highlighted(lastBlock().getId())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(passed, ShadowDialog.getLatestDialog());
        assertFalse(progress().getLevelMajors()[0].getLevelMinors()[1].isPass());
    }

    @Test
    public void photoTheRobotLacksIsDeployedWhenAskedAndAPreviewShowsANewOneOnTheRobot() throws Exception {
        connectRobot();
        localProgram("p1", "Photos", "<xml><block type=\"start_start\" id=\"3345678\"><next>"
                + "<block type=\"camera_picture\" id=\"b1\"></block></next></block></xml>");
        // picture1.jpg exists only in the app's project directory, so the robot lacks it and play
        // must deploy it first.
        File photo = new File(FileUtils.getProjectDir(app, "p1"), "picture1.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        tap(R.id.mc_home_my_program);
        row("Photos").performClick();
        open();
        editor.findViewById(R.id.blockly_play).performClick();
        // The deploy fragment must appear and then vanish, which marks the upload as done, before
        // the bytes on the robot are checked.
        assertTrue(until(() -> editor.getSupportFragmentManager().findFragmentByTag("deploy") != null));
        assertTrue(until(() -> editor.getSupportFragmentManager().findFragmentByTag("deploy") == null));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(host.robot.state().dir, "projects/p1/picture1.jpg").toPath()));
        assertTrue(until(() -> highlighted("b1")));

        // The camera permission is granted before the media dialog opens, so the record button can
        // start the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        fieldView(lastBlock()).performClick();
        View media = dialog().getView();
        assertTrue(until(this::previewing)); // the robot shows the block's photo
        assertTrue(until(() -> !previewing()));
        media.findViewById(R.id.cpb_record).performClick();
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app's part is played by writing bytes to the EXTRA_OUTPUT file that the
        // capture intent names.
        Files.write(new File(((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[]{4, 5});
        // The editor is stopped and restarted around the result, as happens when the camera
        // activity covers it.
        editorController.pause().stop().restart();
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, null);
        editorController.resume();
        idle();
        media.findViewById(R.id.cpb_play).performClick();
        assertTrue(until(this::previewing));
        assertTrue(until(() -> !previewing()));
        // The new photo is previewed as a temp file, and the message's fileName locates that copy
        // in the robot's temp folder.
        Envelope preview = host.robot.state().awaitMessage(m -> "true".equals(m.getString("mIsPlayingTempFile")), 0);
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(host.robot.state().dir, "temp/" + preview.getString("fileName")).toPath()));
    }

    @Test
    public void danceFromTheRobotIsImportedIntoTheBlockThenRemoved() throws Exception {
        connectRobot();
        File dance = new File(host.robot.state().dir, "dances/d7");
        dance.mkdirs();
        // A dance d7 named Twist, with its json, fst and xml files, is placed in the robot's
        // dances folder before the editor opens.
        Files.write(new File(dance, "motion.json").toPath(), "{\"id\":\"d7\",\"name\":\"Twist\",\"cellCount\":4,\"time\":1500000000000}".getBytes());
        Files.write(new File(dance, "motion.fst").toPath(), new byte[]{9, 8, 7});
        Files.write(new File(dance, "motion.xml").toPath(), "<motion/>".getBytes());
        openNew();
        add("dance_project");
        Block block = lastBlock();
        fieldView(block).performClick();
        View setting = dialog(FieldSettingDialogFragment.class).getView();
        RecyclerView options = setting.findViewById(R.id.recycler_view);
        assertTrue(until(() -> options.getChildCount() > 1));
        // The option at position 1 opens the import dialog listing the robot's dances.
        options.getChildAt(1).performClick();
        RecyclerView dances = dialog(ImportDanceDialogFragment.class).getView().findViewById(R.id.recycler_view);
        assertTrue(until(() -> dances.getChildCount() == 1));
        assertTrue(((TextView) dances.getChildAt(0).findViewById(R.id.title)).getText().toString().contains("Twist"));
        dialog(ImportDanceDialogFragment.class).getView().findViewById(R.id.add).performClick();
        // The imported dance lands in the project as dance_2.fst, and the field then serializes as
        // dance_2.
        File fst = new File(FileUtils.getProjectDir(app, modeInfo().getProjectId()), "dance_2.fst");
        assertTrue(until(() -> fst.exists() && editor.getSupportFragmentManager().findFragmentByTag(ImportDanceDialogFragment.class.getName()) == null));
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(fst.toPath()));
        setting.findViewById(R.id.button).performClick();
        assertEquals("dance_2", block.getFieldByName("input1").getSerializedValue());

        idle();
        fieldView(block).performClick();
        RecyclerView edited = dialog(FieldSettingDialogFragment.class).getView().findViewById(R.id.recycler_view);
        assertTrue(until(() -> edited.getChildCount() > 1 && edited.getChildAt(1).findViewById(R.id.edit) != null));
        // Position 1 now holds the imported entry with an edit button, and removing it there
        // deletes the fst from the project.
        edited.getChildAt(1).findViewById(R.id.edit).performClick();
        dialog(EditOptionDialogFragment.class).getView().findViewById(R.id.remove).performClick();
        assertFalse(fst.exists());
    }

    private Fragment top() {
        // The fragment currently in home's content frame, or null before one is added.
        return home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View view(int id) throws Exception {
        // Waits until the top fragment is resumed and holds the view, so a click never lands on a
        // fragment that is still being replaced. The assert fails once WAIT passes.
        assertTrue(until(() -> top() != null && top().isResumed() && top().getView().findViewById(id) != null));
        return top().getView().findViewById(id);
    }

    private void tap(int id) throws Exception {
        view(id).performClick();
        // One looper step after the click lets posted transactions and navigation run.
        idle();
    }

    private DialogFragment dialog() throws Exception {
        return dialog(DialogFragment.class);
    }

    /** The newest shown dialog fragment of this type (the editor's, else the home screen's). */
    private DialogFragment dialog(Class<? extends DialogFragment> type) throws Exception {
        // A one-element array lets the lambda hand back the match.
        DialogFragment[] top = {null};
        assertTrue(until(() -> {
            // While the editor is finishing, its fragments no longer count, so home's manager is
            // searched instead. A fragment matches only when its dialog exists and is showing and
            // its view exists, since callers look up views in it at once. The last match in
            // getFragments order wins.
            for (Fragment f : (editor != null && !editor.isFinishing() ? editor : home.get()).getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing() && f.getView() != null) top[0] = (DialogFragment) f;
            }
            return top[0] != null;
        }));
        return top[0];
    }

    private static void item(View dialog, int listId, int position) {
        // Positions count only the rows that are attached. If the row has no click listener of its
        // own, the click goes to its first child.
        View row = ((RecyclerView) dialog.findViewById(listId)).getChildAt(position);
        (row.hasOnClickListeners() ? row : ((ViewGroup) row).getChildAt(0)).performClick();
        idle();
    }

    /** Builds the editor the home screen started, as Android would, the home screen going to the background. */
    private void open() throws Exception {
        assertTrue(until(() -> shadowOf(home.get()).peekNextStartedActivity() != null));
        started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(MicroCodingNewProgramActivity.class.getName(), started.getComponent().getClassName());
        // home is paused before the editor is set up, matching the order Android uses when one
        // activity starts another.
        home.pause();
        // Robolectric only records the start, so the editor is built here from the very intent
        // home sent.
        editorController = Robolectric.buildActivity(MicroCodingNewProgramActivity.class, started).setup();
        editor = editorController.get();
        idle();
    }

    private void openNew() throws Exception {
        tap(R.id.mc_home_new_program);
        tap(R.id.mc_new_program_new);
        open();
    }

    /** Back in the editor; once it finishes the home screen gets its result and comes back. */
    private void back() throws Exception {
        editor.onBackPressed();
        idle();
        // If the back press showed a dialog instead of finishing, back fails here rather than
        // later.
        assertTrue(editor.isFinishing());
        editorController.pause().stop().destroy();
        // The editor's result code and intent are delivered to home against the started intent, as
        // its onActivityResult would get them.
        shadowOf(home.get()).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        home.resume();
        idle();
    }

    private com.braririo.android.microcoding_air.microcoding.model.ModeInfo modeInfo() {
        // Depends on open having set started; before that this throws NullPointerException.
        return (com.braririo.android.microcoding_air.microcoding.model.ModeInfo) started.getSerializableExtra("mc_mode_info");
    }

    /** The block types the toolbox asset lists. */
    private List<String> toolbox() throws Exception {
        List<String> types = new ArrayList<>();
        // Every type attribute counts, in document order; a type listed twice appears twice, and
        // indexOf takes the first.
        Matcher m = Pattern.compile("type=\"(\\w+)\"").matcher(asset("blockly/toolbox.xml"));
        while (m.find()) types.add(m.group(1));
        return types;
    }

    /** Taps the toolbox button of a block type. */
    private void add(String type) throws Exception {
        ((ViewGroup) editor.findViewById(R.id.blockly_toolbox)).getChildAt(toolbox().indexOf(type)).performClick();
        // The button index comes from toolbox(), so an unknown type gives -1, getChildAt returns
        // null, and the click throws NullPointerException. The looper step lets the new block
        // attach before the next lookup.
        idle();
    }

    private Block lastBlock() {
        // The end of the chain rooted at block 3345678, which the tests treat as the block added
        // last.
        return editor.getController().getWorkspace().getBlockById("3345678").getLastBlockInSequence();
    }

    private View fieldView(Block block) {
        // Only the input1 field is ever searched for; a block without one fails the assert below.
        View found = find(editor.getController().getWorkspaceHelper().getView(block.getId()), block);
        assertNotNull(found);
        return found;
    }

    private static View find(View view, Block block) {
        // Depth-first: the view itself is checked first, then each child in order, and the first
        // match returns. The == test demands the block's very Field object.
        if (view instanceof FieldView && ((FieldView) view).getField() == block.getFieldByName("input1")) return view;
        // The instanceof check in the condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), block);
            if (found != null) return found;
        }
        return null;
    }

    private boolean highlighted(String blockId) {
        return editor.getController().getWorkspaceHelper().getView(blockId).isBlockHighlighted();
    }

    private String xml() {
        return editor.getController().getWorkspace().toXml();
    }

    private View row(String name) throws Exception {
        RecyclerView list = (RecyclerView) view(R.id.mc_my_program_recycle);
        View[] found = {null};
        // The name doubles as the assert message, so a missing program is named in the failure. If
        // several rows match, the last one wins, and its clickable item layout is returned.
        assertTrue(name, until(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(R.id.mc_my_program_name)).getText().toString())) found[0] = row;
            }
            return found[0] != null;
        }));
        return found[0].findViewById(R.id.mc_my_program_item_layout);
    }

    private void localProgram(String id, String title, String xml) {
        // Script and metadata are saved directly through DBUtil, with the project id equal to the
        // id, so the program is on disk before the home screen lists it.
        MCProgram program = new MCProgram(id, title, null, 0);
        program.setProjectId(id);
        program.setXmlRawData(xml);
        DBUtil.saveProgramScript(app, program);
        DBUtil.saveProgramMetadata(app, program);
    }

    /** A robot on a UDP port outside the scanned range (no other app on this machine links to it), connected. */
    private void connectRobot() throws Exception {
        // The running robot is replaced by a fresh one with its own temp directory and player
        // handlers.
        host.robot.stop();
        host.robot = new StandInRobot("Robot1", Files.createTempDirectory("robot").toFile());
        PlayHandler.addPlayerHandlers(host.robot);
        int port;
        // Binding port 0 on loopback lets the system pick a free port. It is released when the try
        // block closes and then handed to the robot.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        host.robot.start(port, 0);
        RobotConnectionManager robots = RobotConnectionManager.getInstance(app);
        robots.connect(new ConnectableDevice("1", "Robot1", "m", NetworkType.Wifi, "127.0.0.1", "robot",
                String.valueOf(host.robot.getWsPort()), new HashMap<String, String>()));
        assertTrue(until(robots::isConnected));
    }

    private Envelope received(String command) throws Exception {
        Envelope[] found = {null};
        // Each looper step makes one awaitCommand call, and the first hit is kept; the command
        // name is the assert message.
        assertTrue(command, until(() -> (found[0] = host.robot.state().awaitCommand(command, 1)) != null));
        return found[0];
    }

    private String description(String level) throws Exception {
        Envelope[] found = {null};
        // Matches on the level name inside the content, so the level_1_1 and level_1_2
        // descriptions are told apart.
        assertTrue(level, until(() -> (found[0] = host.robot.state().awaitMessage(m -> "DESCRIPTION_LEVEL".equals(m.command())
                && m.getString("content").contains(level), 1)) != null));
        return found[0].getString("content");
    }

    private boolean previewing() {
        // Reads the flag from the preferences file of the same name and is false while unset.
        return app.getSharedPreferences("mc_block_preview_is_playing", 0).getBoolean("mc_block_preview_is_playing", false);
    }

    private int count(String command) {
        // Counts every logged message with that command since the robot started, not only new
        // ones, so callers compare against an earlier count.
        return (int) host.robot.state().messages().stream().filter(m -> command.equals(m.command())).count();
    }

    private LevelAll progress() {
        // With no stored progress the string is null, Gson returns null, and callers would then
        // throw NullPointerException.
        return new Gson().fromJson(app.getSharedPreferences("microcoding", 0).getString("level_progress", null), LevelAll.class);
    }

    private String asset(String path) throws Exception {
        return CommonUtils.convertInputStreamToString(app.getAssets().open(path));
    }

    private static Object json(String text) {
        return new JsonParser().parse(text);
    }

    /** Runs the main looper, its clock going on, until condition holds. */
    private static boolean until(Callable<Boolean> condition) throws Exception {
        // Each poll advances the looper 50 ms before checking, so the condition sees work posted
        // up to that time. The result is false once WAIT passes, and callers assert it.
        return TestHost.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        }, WAIT);
    }

    private static void idle() {
        // A single 50 ms step, used after clicks so posted work runs without waiting on any
        // condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
