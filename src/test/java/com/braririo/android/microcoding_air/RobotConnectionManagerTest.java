package com.braririo.android.microcoding_air;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** RobotConnectionManager, as the app's screens drive it, against the stand-in robot. */
@RunWith(RobolectricTestRunner.class)
public class RobotConnectionManagerTest {
    private final TestHost host = new TestHost();
    private final KGApplication app = (KGApplication) RuntimeEnvironment.getApplication();
    private RobotConnectionManager rcm;

    @Before
    public void setUp() throws Exception {
        TestHost.clearStatic(RobotConnectionManager.class, "sInstance");
        host.start();
        host.robot.state().features.add("deploy_assets_zip");
        host.bindService(app);
        rcm = RobotConnectionManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private ConnectableDevice scan() throws Exception {
        rcm.startScan();
        assertTrue(idleUntil(() -> rcm.getScannedDevices().getValue() != null, 10000));
        return rcm.getScannedDevices().getValue().iterator().next();
    }

    private void connect(ConnectableDevice robot) throws Exception {
        rcm.connect(robot);
        assertTrue(idleUntil(rcm::isConnected, 10000));
    }

    @Test
    public void connectsAndReportsReadyWithTheRobotsFeatures() throws Exception {
        connect(scan());
        assertEquals("Robot1", rcm.getTargetDeviceName());
        assertTrue(rcm.getMcInfo().hasFeature("deploy_assets_zip"));
        assertFalse(rcm.getMcInfo().hasFeature("other"));
    }

    @Test
    public void robotGoingAwayOpensNoConnectionButDisconnectDoesNot() throws Exception {
        List<String> states = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("CONNECTION_STATE_TAG"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.braririo.android.kiwigarden.microcoding.MicroCodingActivity"));
        try {
            ConnectableDevice robot = scan();
            connect(robot);
            rcm.disconnect();
            assertTrue(idleUntil(() -> rcm.getConnectionState().getValue() == RobotConnectionManager.ConnectionState.NO_CONNECTION, 5000));
            connect(robot);
            host.robot.stop();
            assertTrue(idleUntil(() -> !states.isEmpty(), 10000));
            assertEquals(Collections.singletonList("CONNECTION_STATE_DISCONNECT"), states);
            assertFalse(rcm.isConnected());
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }
}
