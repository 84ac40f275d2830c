/*
 * Tests RobotConnectionManager end to end against a StandInRobot on loopback. setUp clears the
 * manager singleton, starts TestHost and binds the connection service before getInstance runs, so
 * each test gets a fresh manager wired to a live service. Tests then connect and disconnect and
 * watch two things: the manager's connection state and the local broadcasts sent on the
 * MicroCodingActivity action. The receiver collects those broadcasts into a list, so a test can
 * assert exactly which disconnect notices went out.
 */
package com.braririo.android.microcoding_air;

import static com.braririo.android.microcoding_air.RobotConnectionManager.ConnectionState.CONNECTING;
import static com.braririo.android.microcoding_air.RobotConnectionManager.ConnectionState.NO_CONNECTION;
import static com.braririo.android.microcoding_air.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.NetworkType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** RobotConnectionManager, as the app's screens drive it, against the stand-in robot. */
@RunWith(RobolectricTestRunner.class)
public class RobotConnectionManagerTest {
    private final TestHost host = new TestHost();
    private final KGApplication app = (KGApplication) RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so idleUntil conditions can read it while the receiver appends.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the CONNECTION_STATE_TAG extra is kept; a broadcast without it adds null, which
            // would still make the list non-empty.
            broadcasts.add(intent.getStringExtra("CONNECTION_STATE_TAG"));
        }
    };
    private RobotConnectionManager rcm;

    @Before
    public void setUp() throws Exception {
        // The singleton outlives earlier tests; clearing it first makes getInstance below build a
        // new manager bound to this test's service.
        TestHost.clearStatic(RobotConnectionManager.class, "sInstance");
        host.start();
        // The feature connectsAndReportsReadyWithTheRobotsFeatures later expects getMcInfo to
        // report.
        host.robot.state().features.add("deploy_assets_zip");
        host.bindService(app);
        rcm = RobotConnectionManager.getInstance(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.braririo.android.kiwigarden.microcoding.MicroCodingActivity"));
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.stop();
    }

    private void connect(int port) {
        // Device id "1", name "Robot1", on loopback, with the port passed as a string and an empty
        // extra map.
        rcm.connect(new ConnectableDevice("1", "Robot1", "m", NetworkType.Wifi, "127.0.0.1", "robot",
                String.valueOf(port), new HashMap<String, String>()));
    }

    private void connectToRobot() throws Exception {
        connect(host.robot.getWsPort());
        // Connecting finishes asynchronously; the main looper is pumped for up to 10 s until
        // isConnected holds.
        assertTrue(idleUntil(rcm::isConnected, 10000));
    }

    @Test
    public void connectsAndReportsReadyWithTheRobotsFeatures() throws Exception {
        connectToRobot();
        assertEquals("Robot1", rcm.getTargetDeviceName());
        assertTrue(rcm.getMcInfo().hasFeature("deploy_assets_zip"));
        assertFalse(rcm.getMcInfo().hasFeature("other"));
    }

    @Test
    public void robotGoingAwayOpensNoConnectionButDisconnectDoesNot() throws Exception {
        connectToRobot();
        rcm.disconnect();
        // Waits for the explicit disconnect to settle at NO_CONNECTION, so the second connect
        // starts from a known state.
        assertTrue(idleUntil(() -> rcm.getConnectionState().getValue() == NO_CONNECTION, 5000));
        connectToRobot();
        // Stopping the robot unasked must give exactly one CONNECTION_STATE_DISCONNECT broadcast.
        // The whole list is compared, so the earlier disconnect() must have broadcast nothing.
        host.robot.stop();
        assertTrue(idleUntil(() -> !broadcasts.isEmpty(), 10000));
        assertEquals(Collections.singletonList("CONNECTION_STATE_DISCONNECT"), broadcasts);
        assertFalse(rcm.isConnected());
    }

    @Test
    public void switchingRobotsShowsNoLostConnectionDuringTheNewAttempt() throws Exception {
        connectToRobot();
        List<RobotConnectionManager.ConnectionState> states = new CopyOnWriteArrayList<>();
        // Records every state the manager publishes from here on.
        rcm.getConnectionState().observeForever(states::add);
        rcm.disconnect(); // as the connection dialog does before connecting the chosen robot
        connect(host.robot.getWsPort());
        assertTrue(idleUntil(rcm::isConnected, 10000));
        // From the first CONNECTING onward, NO_CONNECTION must never appear. If CONNECTING was
        // never recorded, indexOf gives -1 and subList throws.
        assertFalse(states.subList(states.indexOf(CONNECTING), states.size()).contains(NO_CONNECTION));
    }

    @Test
    public void connectingWhereNoRobotListensEndsWithoutConnection() throws Exception {
        try (Socket reserved = new Socket()) { // bound, never listening: refused, and no other socket gets its port
            reserved.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            connect(reserved.getLocalPort());
            // The state is already CONNECTING when connect returns, before any socket work has
            // finished.
            assertEquals(CONNECTING, rcm.getConnectionState().getValue());
            assertTrue(idleUntil(() -> rcm.getConnectionState().getValue() == NO_CONNECTION, 10000));
        }
        // A failed attempt broadcasts nothing, unlike the lost connection in
        // robotGoingAwayOpensNoConnectionButDisconnectDoesNot.
        assertTrue(broadcasts.isEmpty());
    }
}
