/*
 * Tests ConnectionManager as the application provides it, after TestHost has started its robot and
 * bound the service. The callbacks append short strings to a thread-safe event list and keep the
 * connected Connection. The tests poll with TestHost.idleUntil for an entry and then check what
 * arrived and in what order. A connection uses the loopback host and a port passed in a
 * ParcelableStringMap. Once connected, the tests send a command, send a file with progress, or
 * disconnect, and then check what the robot recorded.
 */
package com.braririo.lib.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The connection library's client, as KGApplication makes it, against the stand-in robot. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    private final TestHost host = new TestHost();
    /**
     * A CopyOnWriteArrayList, so callbacks can add from other threads while the test thread reads
     * with contains and indexOf.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set only by onConnected, so it stays null unless a connection succeeds.
     */
    private final AtomicReference<Connection> connected = new AtomicReference<>();
    private ConnectionManager cm;

    private final ConnectionManager.ConnectCallback connectCallback = new ConnectionManager.ConnectCallback() {
        public void onConnected(Connection conn) { connected.set(conn); events.add("connected"); }
        // The code is part of the event string, so a test can wait for one particular error.
        public void onError(Connection conn, int errorCode) { events.add("error " + errorCode); }
        public void onDisconnected(Connection conn) { events.add("disconnected"); }
    };

    private final ConnectionManager.SendResultCallback sendCallback = new ConnectionManager.SendResultCallback() {
        public void onSuccess() { events.add("sent"); }
        public void onProgress(double progress) { events.add("progress"); }
        public void onFail(Throwable error) { events.add("fail"); }
    };

    @Before
    public void setUp() throws Exception {
        host.start();
        KGApplication app = (KGApplication) RuntimeEnvironment.getApplication();
        host.bindService(app);
        cm = app.getConnectionManager();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private void dial(int port) {
        ParcelableStringMap params = new ParcelableStringMap();
        // The port travels as a decimal string under the "port" key.
        params.putValue("port", Integer.toString(port));
        cm.connect(NetworkType.Wifi, "127.0.0.1", params, connectCallback);
    }

    private Connection connect(int port) throws Exception {
        dial(port);
        // Waits up to ten seconds. A failed connect leaves the reference null, and the test fails
        // here.
        assertTrue(TestHost.idleUntil(() -> connected.get() != null, 10000));
        return connected.get();
    }

    @Test
    public void scanFindsTheStandInRobot() throws Exception {
        String port = Integer.toString(host.robot.getWsPort());
        AtomicReference<ConnectableDevice> found = new AtomicReference<>();
        // Only the device whose connector port matches getWsPort is kept, so any other device the
        // scan reports is ignored.
        cm.startScan(NetworkType.Wifi, d -> { if (port.equals(d.getConnectorPort())) found.set(d); }, null);
        assertTrue(TestHost.idleUntil(() -> found.get() != null, 15000));
        // The scan is stopped once a match is found, before its name, type and address are
        // checked.
        cm.stopScan(NetworkType.Wifi);
        assertEquals("Robot1", found.get().getName());
        assertEquals("robot", found.get().getDeviceType());
        assertEquals("127.0.0.1", found.get().getAddress());
    }

    @Test
    public void messageIsAcknowledgedThroughSuccess() throws Exception {
        Connection conn = connect(host.robot.getWsPort());
        cm.openChannel(conn).withTarget("com.braririo.app.microcoding").withParam("action", "START").send(sendCallback);
        assertTrue(TestHost.idleUntil(() -> events.contains("sent"), 10000));
        // Success is reported to the sender first. The robot's record of the START command is then
        // awaited for up to two seconds.
        assertNotNull(host.robot.state().awaitCommand("START", 2000));
    }

    @Test
    public void fileArrivesWholeWithProgress() throws Exception {
        Connection conn = connect(host.robot.getWsPort());
        // 300,000 bytes from a Random seeded with 7, so the content is the same on every run.
        byte[] data = new byte[300000];
        new Random(7).nextBytes(data);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blob.bin");
        Files.write(file.toPath(), data);
        cm.openChannel(conn).withTarget("com.braririo.app.microcoding").withParam("action", "TRANSFER")
                .withAppendFile(file.getAbsolutePath()).send(sendCallback);
        assertTrue(TestHost.idleUntil(() -> events.contains("sent"), 15000));
        // indexOf returns -1 when an event is absent, so the first clause demands at least one
        // progress event and the second puts it before success.
        assertTrue(events.indexOf("progress") >= 0 && events.indexOf("progress") < events.indexOf("sent"));
        // The robot stores the file under its base name, and its bytes must match exactly.
        assertArrayEquals(data, Files.readAllBytes(host.robot.state().files.get("blob.bin").toPath()));
    }

    @Test
    public void disconnectIsReported() throws Exception {
        cm.disconnect(connect(host.robot.getWsPort()));
        assertTrue(TestHost.idleUntil(() -> events.contains("disconnected"), 10000));
    }

    @Test
    public void connectingWhereNoRobotListensReportsError() throws Exception {
        try (Socket reserved = new Socket()) { // bound, never listening: refused, and no other socket gets its port
            reserved.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            dial(reserved.getLocalPort());
            // Waits up to fifteen seconds for this particular error code while the socket still
            // holds the port.
            assertTrue(TestHost.idleUntil(() -> events.contains("error 12289"), 15000));
        }
        // Checked after the socket is released: even though an error was reported, no connection
        // may ever have been recorded.
        assertFalse(events.contains("connected"));
    }
}
