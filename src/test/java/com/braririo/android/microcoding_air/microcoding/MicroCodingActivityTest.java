/*
 * Robolectric tests drive MicroCodingActivity's robot connection screens against a StandInRobot on
 * loopback. setUp starts TestHost's robot and cloud and swaps that robot for one named NAME.
 * launch then binds the connection service, grants permissions and starts the activity from a
 * launcher intent. Helpers tap through the connection dialog, whose list row 0 opens the QR
 * scanner and row 1 holds the robot to connect or reconnect. They also feed a decoded code
 * straight into the scanner's result handler, report Wi-Fi as connected and poll the robot's
 * recorded messages, each wait running the main looper through TestHost.idleUntil for up to WAIT.
 */
package com.braririo.android.microcoding_air.microcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.TestHost;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.microcoding.connectiondialog.MicroCodingNoConnectionActivity;
import com.braririo.android.microcoding_air.microcoding.scanqr.ScanQRActivity;
import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.NetworkType;
import com.google.blockly.android.ui.dialogfragment.Contact;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import standin.robot.StandInRobot;

@RunWith(RobolectricTestRunner.class)
public class MicroCodingActivityTest {
    /**
     * Target names for host.robot.send: the MC_ session actions go to PRESENTER and robot_info
     * goes to ACTIVITY.
     */
    private static final String PRESENTER = "com.braririo.android.kiwigarden.microcoding.MicroCodingNewProgramPresenter";
    private static final String ACTIVITY = "com.braririo.android.kiwigarden.microcoding.MicroCodingActivity";
    /**
     * Milliseconds for every idleUntil poll here, 10 seconds; the port wait uses three times it,
     * 30 seconds.
     */
    private static final long WAIT = 10000;
    /** Robots of other runs on this machine answer the same scan: this run's robot has its own name, listed first. */
    private static final String NAME = "0Robot" + Long.toHexString(System.nanoTime());
    private TestHost host;
    private Application app;
    private ActivityController<MicroCodingActivity> controller;
    private MicroCodingActivity activity;
    private RobotConnectionManager robots;

    @Before
    public void setUp() throws Exception {
        // Drops the manager singleton, and its EventBus registration, that the reused class loader
        // keeps from an earlier test, so launch's getInstance builds a new one.
        TestHost.clearStatic(RobotConnectionManager.class, "sInstance");
        host = new TestHost().start();
        // The robot TestHost started is stopped and replaced by one named NAME, with 0 for both
        // ports so free ones are taken. The replacement gets neither the program-store handler nor
        // the play handlers that TestHost.start adds.
        host.robot.stop();
        host.robot = new StandInRobot(NAME, Files.createTempDirectory("robot").toFile());
        host.robot.start(0, 0);
        app = RuntimeEnvironment.getApplication();
    }

    /** Binds the connection service and starts the launcher activity as a tap on its icon does. */
    private void launch() {
        // Bound before the activity is set up: bindService waits for the connectors and lets the
        // app's client bind first.
        host.bindService(app);
        // Granted up front so checks for location and camera access pass without a request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MicroCodingActivity.class.getName());
        controller = Robolectric.buildActivity(MicroCodingActivity.class, launch).setup();
        activity = controller.get();
        robots = RobotConnectionManager.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        // controller is still null when a test fails before launch, as the port wait in
        // scannedLocalLinkCodeConnectsToTheRobotItNames can.
        if (controller != null) controller.pause().stop().destroy();
        host.stop();
    }

    @Test
    public void connectsThroughTheDialogToTheScannedRobotAndRemembersIt() throws Exception {
        launch();
        connectThroughDialog();
        // After connecting, the dialog is gone, the device is remembered by its name and the app
        // has asked the robot for its foreground app.
        assertNull(dialog("MC_ROBOT_CONNECTION_DIALOG"));
        assertTrue(activity.isRobotConnected());
        assertEquals(NAME, robots.getLastDevice().getName());
        assertTrue(received(host.robot, "GET_FOREGROUND_APP_INFO"));
    }

    @Test
    public void scannedLocalLinkCodeConnectsToTheRobotItNames() throws Exception {
        // A local link names no port: it is dialled on 9999, where an app's own server (of another run) may be listening.
        assertTrue(TestHost.idleUntil(() -> {
            // Binding a socket on the port and closing it at once shows whether the port is free.
            // A failed bind returns false, and idleUntil polls again for up to 30 seconds.
            try (ServerSocket free = new ServerSocket(9999, 1, InetAddress.getLoopbackAddress())) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 3 * WAIT));
        StandInRobot named = new StandInRobot("QrRobot", Files.createTempDirectory("qr").toFile());
        // The second port, 9999, is where the local link is dialled; the first, 0, takes a free
        // port.
        named.start(0, 9999);
        try {
            launch();
            wifiConnected();
            // The code is accepted: the scanner finishes and its result goes back to the activity,
            // which connects to the robot the JSON names.
            scan(openConnectionDialog(), "RobotLocalLink?info{{\"mId\":\"q1\",\"mName\":\"QrRobot\","
                    + "\"mDeviceModel\":\"m\",\"mAddress\":\"127.0.0.1\",\"mDeviceType\":\"robot\",\"BSSID\":\"\"};", true, false);
            assertTrue(TestHost.idleUntil(robots::isConnected, WAIT));
            assertEquals("QrRobot", robots.getTargetDeviceName());
            // Exactly one link reached this robot, so the scanned code led to a single connection.
            assertEquals(1, named.linkCount());
        } finally {
            // Stopped even on failure, so port 9999 is free for the next run's wait.
            named.stop();
        }
    }

    @Test
    public void codesOfTheWrongFormatAreRefusedWithTheirMessage() throws Exception {
        launch();
        Fragment connection = openConnectionDialog();
        // Plain text leaves the scanner open, and the status text it returns is the wrong-type
        // message.
        assertEquals(activity.getString(R.string.connect_robot_scanqr_wrong_type), scan(connection, "hello", false, false));
        // Stop pressed while that message shows: its clearing comes after the scanner has gone.
        scan(connection, "hello", false, true);

        // This code is taken and the scanner finishes. The activity still answers with the
        // robot-version hint, closes the connection dialog and stays unconnected.
        scan(connection, "https://relay.example/link?data=12345678abc", true, false);
        Fragment hint = dialog("HintDialogFragment");
        assertEquals(activity.getString(R.string.connect_robot_qr_robot_version_error), hint.getArguments().getString("string_hint"));
        assertNull(dialog("MC_ROBOT_CONNECTION_DIALOG"));
        assertEquals(RobotConnectionManager.ConnectionState.NO_CONNECTION, robots.getConnectionState().getValue());
    }

    @Test
    public void disconnectDialogSendsQuitAndTheLastRobotReconnects() throws Exception {
        launch();
        connectThroughDialog();
        // With a robot connected, the same button opens the disconnect dialog instead of the
        // connection dialog.
        activity.findViewById(R.id.more_btn).performClick();
        assertTrue(TestHost.idleUntil(() -> dialog("disconnect-dialog") != null, WAIT));
        Fragment disconnect = dialog("disconnect-dialog");
        assertEquals(NAME, ((TextView) disconnect.getView().findViewById(R.id.textview_serial)).getText().toString());
        disconnect.getView().findViewById(R.id.btn_confirm).performClick();
        // Confirming sends QUIT; the wait below also needs the robot to report no open link.
        assertTrue(received(host.robot, "QUIT"));
        assertTrue(TestHost.idleUntil(() -> !robots.isConnected() && host.robot.linkCount() == 0, WAIT));

        // Row 1 now offers to reconnect to the remembered robot, and one tap connects, with no
        // confirm press as in connectThroughDialog.
        wifiConnected();
        RecyclerView list = openConnectionDialog().getView().findViewById(R.id.rv_mc_more_connection);
        assertTrue(TestHost.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null, WAIT));
        assertEquals(activity.getString(R.string.connect_robot_reconnect),
                ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_mc_connection)).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(TestHost.idleUntil(robots::isConnected, WAIT));
    }

    @Test
    public void reconnectOnAnotherWifiIsRefusedAndForgetsTheRobot() throws Exception {
        launch();
        // A remembered robot tied to one BSSID, while the shadowed Wi-Fi info below reports a
        // different one.
        ConnectableDevice last = new ConnectableDevice("Robot1", "robot", NetworkType.Wifi, "127.0.0.1");
        last.setBssid("11:22:33:44:55:01");
        robots.saveLastDevice(last);
        wifiConnected();
        WifiManager wifi = (WifiManager) app.getSystemService(Activity.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
        shadowOf(wifi).setConnectionInfo(info);
        RecyclerView list = openConnectionDialog().getView().findViewById(R.id.rv_mc_more_connection);
        assertTrue(TestHost.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null, WAIT));
        // Tapping reconnect on the other network shows the different-WLAN hint, forgets the saved
        // device and leaves the state at NO_CONNECTION.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(TestHost.idleUntil(() -> dialog("HintDialogFragment") != null, WAIT));
        assertEquals(activity.getString(R.string.connect_robot_qr_diffrent_wlan1), dialog("HintDialogFragment").getArguments().getString("string_hint"));
        assertNull(robots.getLastDevice());
        assertEquals(RobotConnectionManager.ConnectionState.NO_CONNECTION, robots.getConnectionState().getValue());
    }

    @Test
    public void lostRobotOpensTheNoConnectionScreenOnce() throws Exception {
        launch();
        // A full stop and restart before connecting runs the activity's lifecycle callbacks a
        // second time. The assertNull below checks that a lost robot still starts the
        // no-connection screen only once.
        controller.pause().stop().restart().resume();
        connectThroughDialog();
        host.robot.stop();
        // peek waits without consuming; the two getNextStartedActivity calls then take the one
        // start and find no second.
        assertTrue(TestHost.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, WAIT));
        assertEquals(MicroCodingNoConnectionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(robots.isConnected());
    }

    @Test
    public void robotSessionMessagesUpdateTheActivity() throws Exception {
        launch();
        connectThroughDialog();
        SettingsManager settings = ((KGApplication) app).getSettings();
        assertNull(settings.get(SettingKeys.CONTACT));
        // Nobody signed in: the robot's info is kept and there is no admin flag to update.
        host.robot.send(ACTIVITY, json("{\"action\":\"robot_info\",\"mibo_id\":\"m0\",\"admin\":\"u1\",\"robot\":\"{}\"}"));

        // MC_QUIT opens an alert dialog, which MC_START later dismisses while setting
        // AppConstants.legacyFlag.
        host.robot.send(PRESENTER, json("{\"action\":\"MC_QUIT\"}"));
        assertTrue(TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), WAIT));
        assertEquals("m0", settings.get(SettingKeys.MIBO_ID)); // the robot's messages are handled in order
        assertFalse(AppConstants.legacyFlag);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        host.robot.send(PRESENTER, json("{\"action\":\"MC_START\"}"));
        assertTrue(TestHost.idleUntil(() -> !restart.isShowing() && AppConstants.legacyFlag, WAIT));
        // MC_QUIT_PREPARE is answered with DISABLE_QUIT, and an empty action naming a package and
        // class is answered with START.
        host.robot.send(PRESENTER, json("{\"action\":\"MC_QUIT_PREPARE\"}"));
        assertTrue(received(host.robot, "DISABLE_QUIT"));
        host.robot.send(PRESENTER, json("{\"action\":\"\",\"package\":\"com.braririo.app.home\",\"class\":\"x\"}"));
        assertTrue(received(host.robot, "START"));

        // A signed-in contact whose id matches the robot's admin field. robot_info now marks that
        // contact as admin, stores both ids and parses the robot field, itself a JSON string, into
        // the stored robot.
        settings.set(SettingKeys.CONTACT, new Contact("u1", "Ann", null));
        host.robot.send(ACTIVITY, json("{\"action\":\"robot_info\",\"mibo_id\":\"m1\",\"admin\":\"u1\",\"robot\":\"{\\\"name\\\":\\\"Robo\\\"}\"}"));
        assertTrue(TestHost.idleUntil(() -> settings.get(SettingKeys.CONTACT).isAdmin(), WAIT));
        assertEquals("m1", settings.get(SettingKeys.MIBO_ID));
        assertEquals("u1", settings.get(SettingKeys.ADMIN_ID));
        assertEquals("Robo", settings.get(SettingKeys.ROBOT).getName());
        // EventBus logs an error when a subscriber throws, and none may appear for these messages.
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(log -> log.type == Log.ERROR));
    }

    /**
     * Null when no fragment carries the tag, which is how the waits tell that a dialog has closed.
     */
    private Fragment dialog(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The same button opens this dialog only while no robot is connected, as
     * disconnectDialogSendsQuitAndTheLastRobotReconnects shows.
     */
    private Fragment openConnectionDialog() throws Exception {
        activity.findViewById(R.id.more_btn).performClick();
        assertTrue(TestHost.idleUntil(() -> dialog("MC_ROBOT_CONNECTION_DIALOG") != null, WAIT));
        return dialog("MC_ROBOT_CONNECTION_DIALOG");
    }

    private void connectThroughDialog() throws Exception {
        Fragment connection = openConnectionDialog();
        RecyclerView list = connection.getView().findViewById(R.id.rv_mc_more_connection);
        // Waits until row 1 carries NAME; row 0 is the QR entry.
        assertTrue(TestHost.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null && NAME.equals(
                ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_mc_connection)).getText().toString()), WAIT));
        // The tap selects the robot, and the confirm text then connects; the wait holds until the
        // dialog has also closed.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        connection.getView().findViewById(R.id.tv_mc_more_connection_confirm).performClick();
        assertTrue(TestHost.idleUntil(() -> robots.isConnected() && dialog("MC_ROBOT_CONNECTION_DIALOG") == null, WAIT));
    }

    /** Taps the dialog's QR row, runs the scanner it starts on code, hands its result back if it finishes, else stops it at once if told; returns its status text. */
    private String scan(Fragment connection, String code, boolean finishes, boolean stops) throws Exception {
        RecyclerView list = connection.getView().findViewById(R.id.rv_mc_more_connection);
        assertTrue(TestHost.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null, WAIT));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric only records the started scanner intent: this call consumes it, and the
        // scanner activity is built by hand from it.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanQRActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<ScanQRActivity> scanQr = Robolectric.buildActivity(ScanQRActivity.class, request).setup();
        DecoratedBarcodeView scanner = scanQr.get().findViewById(R.id.barcode_scanner);
        // The private resultHandler gets a decode-succeeded message carrying the code as a QR
        // result, the message a camera decode would send, so no camera is needed.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        Message.obtain((Handler) handler.get(scanner.getBarcodeView()), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        // Read right after the decode, before any clearing of the status.
        String status = scanner.getStatusView().getText().toString();
        assertEquals(finishes, scanQr.get().isFinishing());
        if (finishes) {
            // Delivers the scanner's result code and intent to the activity as its activity
            // result.
            shadowOf(activity).receiveResult(request, shadowOf(scanQr.get()).getResultCode(), shadowOf(scanQr.get()).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        } else if (stops) {
            scanQr.get().findViewById(R.id.btnStopScan).performClick();
        } else {
            // Neither finished nor stopped: waits until the status message clears itself.
            assertTrue(TestHost.idleUntil(() -> scanner.getStatusView().getText().length() == 0, WAIT));
        }
        scanQr.pause().stop().destroy();
        if (stops) {
            // The real-time sleep lets the delayed clearing come due, so idle() runs it after the
            // scanner is destroyed.
            Thread.sleep(700);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return status;
    }

    private void wifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // Only the network info is set; a BSSID comes from WifiManager's connection info, which a
        // test sets separately where it needs one.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static boolean received(StandInRobot robot, String command) throws Exception {
        // Matches any message recorded in the robot's session so far, so a command sent before the
        // step under test also counts.
        return TestHost.idleUntil(() -> robot.state().messages().stream().anyMatch(m -> command.equals(m.command())), WAIT);
    }

    private static JsonObject json(String text) {
        // getAsJsonObject throws IllegalStateException when the text is valid JSON but not an
        // object.
        return new JsonParser().parse(text).getAsJsonObject();
    }
}
