/*
 * Checks connecting to a robot through a relay by scanning its QR code. A StandInRelay runs on a
 * free local port, the app's relay host names are mapped to it through
 * NetworkConfig.HOSTS_PROPERTY, and a StandInRobot has handlers to play programs. A scanned code
 * is handed to the connection dialog's QR row as the scanner's result, in either
 * MicroCodingConnectionActivity or the editor, and the robot must then see GET_ROBOT_INFO and
 * START. Bad codes, a relay with no robot for the code and a signed-out user are covered too.
 */
package com.braririo.android.microcoding_air.microcoding.connectiondialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.NetworkConfig;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.newprogram.MicroCodingNewProgramActivity;
import com.braririo.android.microcoding_air.microcoding.scanqr.ScanQRActivity;
import com.braririo.lib.net.NetworkType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.relay.QrCode;
import standin.relay.StandInRelay;
import standin.robot.PlayHandler;
import standin.robot.StandInRobot;

/** A robot's relay QR code, scanned into the connection activity or the editor, reaches the robot through the relay. */
@RunWith(RobolectricTestRunner.class)
public class RelayConnectTest {
    /**
     * The same values build the QR code and go into attachRobot, so the relay can match the code
     * to the robot.
     */
    private static final String MIBO = "ABCDEFGHIJK", USER = "a-b-42#x", PASSWORD = "pw";
    private final KGApplication app = (KGApplication) RuntimeEnvironment.getApplication();
    private final String code = QrCode.make(MIBO, "sec", USER, PASSWORD, "8charsec");
    private TestHost host;
    private StandInRelay relay;
    private StandInRobot robot;
    private ActivityController<MicroCodingActivity> home;
    private ActivityController<MicroCodingNewProgramActivity> editor;

    @Before
    public void setUp() throws Exception {
        TestHost.clearStatic(RobotConnectionManager.class, "sInstance");
        host = new TestHost().start();
        // Port 0 lets the relay take a free port.
        relay = new StandInRelay(0);
        relay.startAndWait();
        String url = "ws://127.0.0.1:" + relay.getPort();
        // Appends to the hosts the TestHost has already set, so both relay names lead to this
        // relay.
        System.setProperty(NetworkConfig.HOSTS_PROPERTY, System.getProperty(NetworkConfig.HOSTS_PROPERTY)
                + ",robot-relay.example=" + url + ",relay.example=" + url);
        robot = new StandInRobot("RelayRobot", Files.createTempDirectory("robot").toFile());
        PlayHandler.addPlayerHandlers(robot);
        host.bindService(app);
        // Signs in with a no-op OAuth callback, then waits until sign-in has stored a contact.
        TestHost.signIn(app).setOAuthCallback(() -> { });
        assertTrue(until(() -> app.getSettings().get(SettingKeys.CONTACT) != null));
    }

    @After
    public void tearDown() throws Exception {
        // Only some tests build the editor and home; they are closed in reverse order of creation.
        if (editor != null) editor.pause().stop().destroy();
        if (home != null) home.pause().stop().destroy();
        robot.stop();
        relay.stop(1000);
        host.stop();
    }

    @Test
    public void scannedCodeInTheConnectionActivityReachesTheRobotAndAProgramPlays() throws Exception {
        // The robot must be on the relay before the scan, or the relay has no robot for the code.
        attachRobot();
        MicroCodingConnectionActivity activity = connectionActivity();
        scan(activity, code);
        received("GET_ROBOT_INFO");
        received("START");
        // The activity finishes once connected, after showing both toasts.
        assertTrue(until(activity::isFinishing));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.connect_robot_qr_find_robot)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.connect_robot_qr_robot_ok)));
        // The editor then uses that connection to play.
        openEditor();
        play();
    }

    @Test
    public void scannedCodeInTheEditorReachesTheRobotAndItsProgramPlays() throws Exception {
        attachRobot();
        openEditor();
        // blockly_link opens the editor's connection dialog.
        editor.get().findViewById(R.id.blockly_link).performClick();
        idle();
        scan(editor.get(), code);
        received("GET_ROBOT_INFO");
        received("START");
        play();
    }

    @Test
    public void codesTooShortOrNotDecryptableAreRefused() throws Exception {
        MicroCodingConnectionActivity activity = connectionActivity();
        openEditor();
        // One URL whose data value is too short, and one real code cut short by six characters.
        for (String bad : new String[]{"https://robot-relay.example/connect?data=12345678", code.substring(0, code.length() - 6)}) {
            scan(activity, bad);
            editor.get().findViewById(R.id.blockly_link).performClick();
            idle();
            scan(editor.get(), bad);
        }
        idle();
        // Neither code may connect: no finish, no dialog left in the editor, no toast and no
        // Internet connection.
        assertFalse(activity.isFinishing());
        assertNull(editor.get().getSupportFragmentManager().findFragmentByTag("MC_ROBOT_CONNECTION_DIALOG"));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(app.getConnectionManager().getConnectionsByType(NetworkType.Internet).isEmpty());
    }

    @Test
    public void aRelayWithNoRobotForTheCodeIsReportedAsTheConnectorsError() throws Exception {
        // No robot is attached, so the relay has none for this code.
        MicroCodingConnectionActivity activity = connectionActivity();
        scan(activity, code);
        assertTrue(until(() -> app.getString(R.string.connect_robot_qr_error).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signedOutTheQrRowAsksToLogInFirst() throws Exception {
        // Clearing AUTHORIZE signs the user out.
        app.getSettings().set(SettingKeys.AUTHORIZE, null);
        MicroCodingConnectionActivity activity = connectionActivity();
        tapQrRow(activity);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.connect_robot_please_login),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // No scanner is started while signed out.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Taps the connection dialog's QR row; the scanner it starts gives qr back as its result. */
    private static void scan(FragmentActivity activity, String qr) throws Exception {
        tapQrRow(activity);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanQRActivity.class.getName(), request.getComponent().getClassName());
        // Returns the code under qrResult as a successful scan.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("qrResult", qr));
    }

    private static void tapQrRow(FragmentActivity activity) throws Exception {
        RecyclerView[] list = {null};
        assertTrue(until(() -> {
            // The dialog tag depends on which activity shows the dialog.
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(activity instanceof MicroCodingConnectionActivity
                    ? "MicroCodingConnectionDialogFragment" : "MC_ROBOT_CONNECTION_DIALOG");
            list[0] = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.rv_mc_more_connection);
            // Waits until the first row, the QR row, is bound.
            return list[0] != null && list[0].findViewHolderForAdapterPosition(0) != null;
        }));
        list[0].findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    private void attachRobot() throws Exception {
        // Puts the robot on the relay with the values the QR code carries.
        robot.attachToRelay("ws://127.0.0.1:" + relay.getPort(), "robot-token", "0-" + MIBO, MIBO, USER, PASSWORD);
    }

    /** Started as another app starts it: by its name. */
    private MicroCodingConnectionActivity connectionActivity() {
        return Robolectric.buildActivity(MicroCodingConnectionActivity.class,
                new Intent().setClassName(app, MicroCodingConnectionActivity.class.getName())).setup().get();
    }

    /** A new program from the home screen: the editor the home screen starts, built as Android would. */
    private void openEditor() throws Exception {
        home = Robolectric.buildActivity(MicroCodingActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClassName(app, MicroCodingActivity.class.getName())).setup();
        tap(R.id.mc_home_new_program);
        tap(R.id.mc_new_program_new);
        assertTrue(until(() -> shadowOf(home.get()).peekNextStartedActivity() != null));
        // Paused the way Android pauses the launching activity before the editor starts.
        home.pause();
        // Built from the intent that home started, so the editor gets its ModeInfo.
        editor = Robolectric.buildActivity(MicroCodingNewProgramActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        idle();
    }

    private void tap(int id) throws Exception {
        // Waits for a resumed top screen that contains the id.
        assertTrue(until(() -> top() != null && top().isResumed() && top().getView().findViewById(id) != null));
        top().getView().findViewById(id).performClick();
        idle();
    }

    private Fragment top() {
        return home.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void play() throws Exception {
        editor.get().findViewById(R.id.blockly_play).performClick();
        // Play must reach the robot as a PLAY command.
        received("PLAY");
    }

    private void received(String command) throws Exception {
        assertTrue(command, until(() -> robot.state().awaitCommand(command, 1) != null));
    }

    private static boolean until(Callable<Boolean> condition) throws Exception {
        // Idles 50 ms before each check, so delayed main-thread work moves on while polling for up
        // to ten seconds.
        return TestHost.idleUntil(() -> {
            idle();
            return condition.call();
        }, 10000);
    }

    private static void idle() {
        // Moves the main looper's clock forward 50 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
