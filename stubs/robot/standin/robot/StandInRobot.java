// Stand-in for the robot, a device that can't be had here. It answers the
// app's UDP discovery probe with probe_ack (its name, type robot, its WebSocket port), accepts the
// app's WebSocket link, acks each "[msg]" with "[msg-ack]", receives files in state_data frames
// (acking each frame and keeping the file) and sends messages and files to the app. Every command is
// passed to the CommandHandlers registered on it; get_mc_info is answered by McInfoHandler. It can
// also be reached through the stand-in relay (attachToRelay). It listens on loopback only.
// Start: java standin.robot.StandInRobot [udpPort|0] [wsPort|0] [name]
package standin.robot;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public class StandInRobot {
    /** The ports the app's discovery probes go to. */
    public static final int PROBE_PORT_FIRST = 7151;
    public static final int PROBE_PORT_LAST = 7200;
    /** Largest chunk of a protocol 1 frame body. */
    private static final int CHUNK = 65535;

    private final RobotState state;
    private final List<CommandHandler> handlers = new CopyOnWriteArrayList<>();
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Gson gson = new Gson();
    private DatagramSocket udp;
    private Server server;
    private RelayClient relay;

    public StandInRobot(String name, File dir) {
        state = new RobotState(name, dir);
        dir.mkdirs();
        handlers.add(new McInfoHandler());
    }

    public RobotState state() {
        return state;
    }

    /** Adds a handler, asked after those added before it. */
    public void addHandler(CommandHandler handler) {
        handlers.add(handler);
    }

    /**
     * Starts answering probes on loopback udpPort (0: the first free port of 7151-7200, where the
     * app probes) and accepting links on loopback wsPort (0: any free port).
     */
    public void start(int udpPort, int wsPort) throws IOException, InterruptedException {
        udp = udpPort != 0 ? bindUdp(udpPort) : null;
        for (int p = PROBE_PORT_FIRST; udp == null && p <= PROBE_PORT_LAST; p++) {
            try {
                udp = bindUdp(p);
            } catch (SocketException ignored) {
            }
        }
        if (udp == null) throw new IOException("no free UDP port in " + PROBE_PORT_FIRST + "-" + PROBE_PORT_LAST);
        Thread t = new Thread(this::answerProbes, "robot-udp");
        t.setDaemon(true);
        t.start();
        server = new Server(wsPort);
        server.setReuseAddr(true);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) throw new IOException("WebSocket server did not start");
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    public int getWsPort() {
        return server.getPort();
    }

    public void stop() throws IOException, InterruptedException {
        if (udp != null) udp.close();
        if (server != null) server.stop(1000);
        if (relay != null) relay.close();
    }

    private static DatagramSocket bindUdp(int port) throws SocketException {
        return new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    private void answerProbes() {
        byte[] buf = new byte[2000];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                JsonObject probe = parseObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (probe == null || !"probe".equals(str(probe, "cmd"))) continue;
                JsonObject ack = new JsonObject();
                ack.addProperty("cmd", "probe_ack");
                ack.addProperty("peer_name", state.name);
                ack.addProperty("device_model", "stand-in robot");
                ack.addProperty("peer_port", udp.getLocalPort());
                ack.addProperty("peer_serial", "STANDIN-" + state.name);
                ack.addProperty("device_type", "robot");
                ack.addProperty("peer_connector_port", Integer.toString(getWsPort()));
                ack.add("peer_extra", new JsonObject());
                byte[] out = ack.toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, packet.getAddress(), packet.getPort()));
            } catch (IOException e) {
                if (!udp.isClosed()) log("udp: " + e);
            }
        }
    }

    /** Sends a message to the app on the newest link; returns its msg_id. */
    public int send(String target, JsonObject content) {
        return send(newestLink(), target, content);
    }

    /** How many links to apps are open. */
    public int linkCount() {
        return links.size();
    }

    private Link newestLink() {
        if (links.isEmpty()) throw new IllegalStateException("no app is linked");
        return links.get(links.size() - 1);
    }

    int send(Link link, String target, JsonObject content) {
        JsonObject env = envelope(target, content);
        link.sendText("[msg]" + env);
        return env.get("msg_id").getAsInt();
    }

    private JsonObject envelope(String target, JsonObject content) {
        JsonObject env = new JsonObject();
        env.addProperty("msg_id", ids.incrementAndGet());
        JsonArray targets = new JsonArray();
        targets.add(target);
        env.addProperty("targets", targets.toString());
        env.add("content", content);
        return env;
    }

    void sendFile(Link link, File file, String target, JsonObject content) throws IOException {
        Outgoing out = new Outgoing(file, envelope(target, content).toString());
        String sid = "sid_robot_" + ids.incrementAndGet();
        link.outgoing.put(sid, out);
        sendChunk(link, sid, out);
    }

    private void sendChunk(Link link, String sid, Outgoing out) throws IOException {
        byte[] body = new byte[(int) Math.min(CHUNK, out.size - out.sent)];
        int n = 0;
        while (n < body.length) {
            int r = out.in.read(body, n, body.length - n);
            if (r < 0) throw new IOException("file shrank: " + out.file);
            n += r;
        }
        JsonObject h = new JsonObject();
        h.addProperty("cmd", "state_data");
        h.addProperty("sid", sid);
        h.addProperty("from", state.name);
        h.addProperty("to", link.peer);
        if (out.sent == 0) {
            h.addProperty("desc", out.desc);
            h.addProperty("src", out.file.getAbsolutePath());
            h.addProperty("size", out.size);
        }
        out.sent += n;
        if (out.sent >= out.size) h.addProperty("last", 1);
        h.add("allow-protocols", gson.toJsonTree(new int[]{1, 2}));
        h.addProperty("protocol", 1);
        byte[] header = h.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(header.length >> 8);
        frame.write(header.length);
        frame.write(header);
        frame.write(n >> 8);
        frame.write(n);
        frame.write(body);
        link.sendBytes(frame.toByteArray());
    }

    /** A text frame from the app: a message, an ack of ours, or a file-frame ack. */
    void onText(Link link, String text) {
        if (text.startsWith("[msg-ack]")) return;
        if (text.startsWith("[msg]")) {
            String json = text.substring("[msg]".length());
            link.sendText("[msg-ack]" + json);
            Envelope msg = Envelope.parse(json, null);
            if (msg == null) log("not an envelope: " + json);
            else dispatch(link, msg);
            return;
        }
        JsonObject o = parseObject(text);
        if (o != null && "state_ack".equals(str(o, "cmd"))) {
            String sid = str(o, "sid");
            Outgoing out = link.outgoing.get(sid);
            if (out == null) return;
            try {
                if (out.sent >= out.size) {
                    link.outgoing.remove(sid);
                    out.in.close();
                } else {
                    sendChunk(link, sid, out);
                }
            } catch (IOException e) {
                log("send file: " + e);
            }
        }
    }

    /** A binary frame from the app: u16 header length, header JSON, then the body of its protocol. */
    void onBinary(Link link, byte[] data) {
        int headerLength = u16(data, 0);
        String headerText = new String(data, 2, headerLength, StandardCharsets.UTF_8);
        if (data.length <= headerLength + 2) {
            onText(link, headerText);
            return;
        }
        JsonObject h = parseObject(headerText);
        byte[] rest = Arrays.copyOfRange(data, 2 + headerLength, data.length);
        try {
            int protocol = h.has("protocol") ? h.get("protocol").getAsInt() : 1;
            byte[] body = protocol == 2
                    ? gunzip(Arrays.copyOf(rest, h.get("content-length").getAsInt()))
                    : Arrays.copyOfRange(rest, 2, 2 + u16(rest, 0));
            receiveChunk(link, h, body, protocol);
        } catch (IOException e) {
            log("receive file: " + e);
        }
    }

    private void receiveChunk(Link link, JsonObject h, byte[] body, int protocol) throws IOException {
        String sid = str(h, "sid");
        Incoming in = link.incoming.get(sid);
        if (in == null) {
            String src = str(h, "src");
            File file = new File(state.dir, new File(src == null ? sid : src).getName());
            in = new Incoming(file, h.has("size") ? h.get("size").getAsLong() : 0, str(h, "desc"));
            link.incoming.put(sid, in);
        }
        in.out.write(body);
        in.got += body.length;
        boolean whole = in.got >= in.size;
        if (whole) {
            in.out.close();
            link.incoming.remove(sid);
            state.files.put(in.file.getName(), in.file);
        }
        JsonObject ack = new JsonObject();
        ack.addProperty("cmd", "state_ack");
        ack.addProperty("sid", sid);
        ack.addProperty("from", str(h, "to"));
        ack.addProperty("to", str(h, "from"));
        ack.add("allow-protocols", gson.toJsonTree(new int[]{1, 2}));
        ack.addProperty("protocol", protocol);
        link.sendText(ack.toString());
        if (whole && in.desc != null) {
            Envelope msg = Envelope.parse(in.desc, in.file);
            if (msg != null) dispatch(link, msg);
        }
    }

    private void dispatch(Link link, Envelope msg) {
        state.received(msg);
        Reply reply = new Reply(this, link);
        for (CommandHandler handler : handlers) {
            try {
                if (handler.handle(msg, reply)) return;
            } catch (Exception e) {
                log(handler.getClass().getSimpleName() + " failed on " + msg + ": " + e);
                return;
            }
        }
        log("no handler for " + msg.command() + " to " + msg.target());
    }

    /**
     * Logs in to the stand-in relay at relayUrl (ws://host:port) as robotId (it must start with
     * "0" for apps to take it as a robot) in the group of miboId, with the credentials the robot's
     * QR code carries; messages passed to it are handled as on a Wi-Fi link. Waits for the login.
     */
    public void attachToRelay(String relayUrl, String token, String robotId, String miboId, String user, String password)
            throws IOException, InterruptedException {
        relay = new RelayClient(URI.create(relayUrl + "?token=" + token + "&tCode=" + robotId), robotId);
        JsonObject data = new JsonObject();
        data.addProperty("user", user);
        data.addProperty("password", sha256Hex(password));
        data.addProperty("miboId", miboId);
        data.addProperty("clientId", robotId);
        data.addProperty("clientName", state.name);
        data.addProperty("device", "STANDIN-" + state.name);
        relay.login = command("login", data);
        if (!relay.connectBlocking() || !relay.loggedIn.await(10, TimeUnit.SECONDS)) {
            throw new IOException("relay login failed: " + relayUrl);
        }
    }

    static JsonObject command(String cmd, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("cmd", cmd);
        o.add("data", data);
        return o;
    }

    static String sha256Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] gunzip(byte[] gz) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
    }

    static JsonObject parseObject(String text) {
        try {
            JsonElement e = new JsonParser().parse(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private void log(String text) {
        System.err.println("[stand-in robot " + state.name + "] " + text);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] b = new byte[buffer.remaining()];
        buffer.get(b);
        return b;
    }

    /** One way to an app: a WebSocket, or a peer behind the relay. */
    abstract static class Link {
        final String peer;
        final Map<String, Incoming> incoming = new ConcurrentHashMap<>();
        final Map<String, Outgoing> outgoing = new ConcurrentHashMap<>();

        Link(String peer) {
            this.peer = peer;
        }

        abstract void sendText(String text);

        abstract void sendBytes(byte[] data);
    }

    private static final class Incoming {
        final File file;
        final FileOutputStream out;
        final long size;
        final String desc;
        long got;

        Incoming(File file, long size, String desc) throws IOException {
            this.file = file;
            this.out = new FileOutputStream(file);
            this.size = size;
            this.desc = desc;
        }
    }

    private static final class Outgoing {
        final File file;
        final InputStream in;
        final long size;
        final String desc;
        long sent;

        Outgoing(File file, String desc) throws IOException {
            this.file = file;
            this.in = new FileInputStream(file);
            this.size = file.length();
            this.desc = desc;
        }
    }

    private final class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        private final Map<WebSocket, Link> byConn = new ConcurrentHashMap<>();

        /**
         * Java-WebSocket 1.3.9's selector can drop the write interest of a send made while it ends an
         * earlier write, leaving the bytes queued until the app sends again: ask again while output waits.
         */
        private final Thread flusher = new Thread(() -> {
            try {
                while (true) {
                    for (WebSocket c : byConn.keySet()) if (!((WebSocketImpl) c).outQueue.isEmpty()) onWriteDemand(c);
                    Thread.sleep(20);
                }
            } catch (InterruptedException ignored) {
            }
        }, "robot-flush");

        Server(int port) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        }

        @Override
        public void onStart() {
            flusher.setDaemon(true);
            flusher.start();
            started.countDown();
        }

        @Override
        public void stop(int timeout) throws InterruptedException {
            flusher.interrupt();
            super.stop(timeout);
        }

        @Override
        public void onOpen(final WebSocket conn, ClientHandshake handshake) {
            Link link = new Link(String.valueOf(conn.getRemoteSocketAddress())) {
                @Override
                void sendText(String text) {
                    conn.send(text);
                }

                @Override
                void sendBytes(byte[] data) {
                    conn.send(data);
                }
            };
            byConn.put(conn, link);
            links.add(link);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Link link = byConn.remove(conn);
            if (link != null) links.remove(link);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Link link = byConn.get(conn);
            if (link != null) onText(link, message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            Link link = byConn.get(conn);
            if (link != null) onBinary(link, bytes(message));
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            log("link: " + ex);
        }
    }

    /** The robot's login at the relay; each app behind it is a Link that passes text as pass_message. */
    private final class RelayClient extends WebSocketClient {
        final CountDownLatch loggedIn = new CountDownLatch(1);
        final String robotId;
        final Map<String, Link> peers = new ConcurrentHashMap<>();
        JsonObject login;
        volatile Link lastPeer;
        volatile String contacts;

        RelayClient(URI uri, String robotId) {
            super(uri);
            this.robotId = robotId;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            send(login.toString());
        }

        @Override
        public void onMessage(String message) {
            JsonObject o = parseObject(message);
            if (o == null) return;
            String cmd = str(o, "cmd");
            if ("login".equals(cmd) || "get_contact_list".equals(cmd) || "update_contact_list".equals(cmd)) {
                JsonArray list = o.getAsJsonObject("data").getAsJsonArray("list");
                contacts = list == null || list.size() == 0 ? null : list.get(0).getAsString();
                loggedIn.countDown();
            } else if ("pass_message".equals(cmd)) {
                JsonObject data = o.getAsJsonObject("data");
                lastPeer = peer(str(data, "from"));
                onText(lastPeer, str(data, "msg"));
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Frames come unaddressed: they are from the app that last wrote, else the first contact.
            Link from = lastPeer != null ? lastPeer : contacts != null ? peer(contacts) : null;
            if (from != null) onBinary(from, bytes(bytes));
        }

        private Link peer(final String id) {
            Link link = peers.get(id);
            if (link == null) {
                link = new Link(id) {
                    @Override
                    void sendText(String text) {
                        JsonObject data = new JsonObject();
                        data.addProperty("from", robotId);
                        data.addProperty("to", id);
                        data.addProperty("msg", text);
                        send(command("pass_message", data).toString());
                    }

                    @Override
                    void sendBytes(byte[] data) {
                        send(data);
                    }
                };
                peers.put(id, link);
                links.add(link);
            }
            return link;
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            links.removeAll(peers.values());
            peers.clear();
        }

        @Override
        public void onError(Exception ex) {
            log("relay: " + ex);
        }
    }

    public static void main(String[] args) throws Exception {
        int udpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        String name = args.length > 2 ? args[2] : "StandInRobot";
        StandInRobot robot = new StandInRobot(name, Files.createTempDirectory("standin-robot").toFile());
        robot.addHandler(new ProgramStoreHandler());
        PlayHandler.addPlayerHandlers(robot);
        robot.start(udpPort, wsPort);
        System.out.println("stand-in robot " + name + ": probes on udp 127.0.0.1:" + robot.getUdpPort()
                + ", links on ws://127.0.0.1:" + robot.getWsPort() + ", files in " + robot.state().dir);
    }
}
