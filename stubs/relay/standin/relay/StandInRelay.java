// Stand-in for the Internet relay the app reaches a robot through when it connects by the robot's QR
// code. A WebSocket server on loopback: a client opens ws://host:port/?token=...
// (refused without a token), logs in with
// {"cmd":"login","data":{clientId, miboId, user, password}}, and is answered with the ids of the
// others logged in under the same miboId with the same user and password (a robot's id starts with
// "0"); get_contact_list gives the same list, update_contact_list follows every change of it,
// pass_message goes to the client named "to", binary frames go to the client's contacts, and logout
// is answered and ends the link. A stand-in robot attaches with StandInRobot.attachToRelay.
// Start: java standin.relay.StandInRelay [port|0] [miboId user password]  (the last three also start
// a stand-in robot logged in to it)
package standin.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.robot.ProgramStoreHandler;
import standin.robot.StandInRobot;

public class StandInRelay extends WebSocketServer {
    private final Map<WebSocket, Client> clients = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private static final class Client {
        final WebSocket conn;
        String id;
        String miboId;
        String user;
        String password;

        Client(WebSocket conn) {
            this.conn = conn;
        }
    }

    public StandInRelay(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    /** Starts on the loopback port given (0: any free one) and waits until it listens. */
    public void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("relay did not start");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String token = query(handshake.getResourceDescriptor(), "token");
        if (token == null || token.isEmpty() || "null".equals(token)) {
            conn.close(1008, "invalid token");
            return;
        }
        clients.put(conn, new Client(conn));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Client client = clients.get(conn);
        JsonObject o = parse(message);
        if (client == null || o == null || !o.has("cmd") || !o.has("data") || !o.get("data").isJsonObject()) return;
        JsonObject data = o.getAsJsonObject("data");
        switch (o.get("cmd").getAsString()) {
            case "login":
                Set<Client> before = contacts(client);
                client.id = str(data, "clientId");
                client.miboId = str(data, "miboId");
                client.user = str(data, "user");
                client.password = str(data, "password");
                conn.send(command("login", list(client)).toString());
                for (Client c : contacts(client)) before.add(c);
                notifyContacts(before);
                break;
            case "get_contact_list":
                conn.send(command("get_contact_list", list(client)).toString());
                break;
            case "pass_message": {
                String to = str(data, "to");
                for (Client c : contacts(client)) {
                    if (c.id.equals(to)) {
                        data.addProperty("from", client.id);
                        c.conn.send(command("pass_message", data).toString());
                    }
                }
                break;
            }
            case "logout":
                conn.send(command("logout", new JsonObject()).toString());
                conn.close();
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Client client = clients.get(conn);
        if (client == null) return;
        byte[] frame = new byte[message.remaining()];
        message.get(frame);
        for (Client c : contacts(client)) c.conn.send(frame);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Client client = clients.remove(conn);
        if (client != null && client.id != null) notifyContacts(contacts(client));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("[stand-in relay] " + ex);
    }

    /** The other logged-in clients in client's group: same miboId, user and password. */
    private Set<Client> contacts(Client client) {
        Set<Client> set = ConcurrentHashMap.newKeySet();
        if (client.id == null) return set;
        for (Client c : clients.values()) {
            if (c != client && c.id != null && eq(c.miboId, client.miboId) && eq(c.user, client.user) && eq(c.password, client.password)) {
                set.add(c);
            }
        }
        return set;
    }

    private JsonObject list(Client client) {
        JsonArray ids = new JsonArray();
        for (Client c : contacts(client)) ids.add(c.id);
        JsonObject data = new JsonObject();
        data.add("list", ids);
        return data;
    }

    private void notifyContacts(Set<Client> changed) {
        for (Client c : changed) {
            if (clients.containsKey(c.conn)) c.conn.send(command("update_contact_list", list(c)).toString());
        }
    }

    private static JsonObject command(String cmd, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("cmd", cmd);
        o.add("data", data);
        return o;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement e = new JsonParser().parse(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String query(String resource, String key) {
        int q = resource.indexOf('?');
        if (q < 0) return null;
        for (String pair : resource.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        StandInRelay relay = new StandInRelay(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        relay.startAndWait();
        String url = "ws://127.0.0.1:" + relay.getPort();
        System.out.println("stand-in relay on " + url);
        if (args.length >= 4) {
            StandInRobot robot = new StandInRobot("RelayRobot", Files.createTempDirectory("standin-robot").toFile());
            robot.addHandler(new ProgramStoreHandler());
            robot.attachToRelay(url, "robot-" + args[1], "0-" + args[1], args[1], args[2], args[3]);
            System.out.println("stand-in robot 0-" + args[1] + " logged in; files in " + robot.state().dir);
        }
    }
}
