/*
 * Connects to a relay server over a WebSocket, logs in, and offers the link to the connection
 * framework as one InternetConnection. startConnect builds the URL with its tokens. It then either
 * reuses a client already bound to the same host or replaces the old client. The inner client
 * creates the connection on open, sends login, and turns server commands (login, pass_message,
 * contact list updates, logout) into peer set changes and listener callbacks. After a login reply,
 * a handler heartbeat asks for the contact list every ten seconds until the socket closes. The
 * client and its connection share one contact set object.
 */
package com.braririo.lib.net.internet;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;
import android.util.Log;

import com.braririo.android.microcoding_air.NetworkConfig;
import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.ParcelableStringMap;
import com.braririo.lib.net.connection.Connection;
import com.braririo.lib.net.connection.ConnectionComponent;
import com.braririo.lib.net.util.NetUtils;
import com.braririo.lib.net.util.SystemPropertyReader;
import com.braririo.lib.util.Sha256;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetConnector extends ConnectionComponent {

    private InternetClient client;
    /**
     * Sent as the client type; only the value "robot" changes how server replies are handled. The
     * constructor overwrites this default.
     */
    private String deviceId = "non-robot";
    /**
     * Created on the thread that builds the connector, so that thread needs a Looper; heartbeat
     * runs are posted to it.
     */
    private Handler handler = new Handler();

    /**
     * Holds all per-link state; startConnect makes a new instance for each new link and drops the
     * old one.
     */
    private class InternetClient extends WebSocketClient {
        /**
         * Heartbeat period: 10 * 1000 ms, so one contact list request every 10 s.
         */
        private final long timeoutMs = 10 * 1000;
        private WeakReference<Context> contextRef;
        private ParcelableStringMap config;
        private String clientId;
        private String clientType;
        private ConnectionListener callback;
        private InternetConnection connection;
        /**
         * Set by closeConnection so that the onClose following a local close skips the close
         * callback; reset in onOpen.
         */
        private boolean closing = false;
        /**
         * Handed by reference to the InternetConnection, so pruning it in onMessage changes the
         * connection's recipients without a setPeers call.
         */
        private Set<String> contacts = new ArraySet<>();
        private boolean connecting = false;
        private boolean connected = false;
        private boolean loggedIn = false;
        // The address asked for; the link itself goes where the address setting points it.
        private final URI requestUri;

        /**
         * Reschedules itself only while the socket is open, so a closed link ends the cycle even
         * if cancelHeartbeat is never reached.
         */
        Runnable heartbeatTask = new Runnable() {
            @Override
            public void run() {
                if (isOpen()) {
                    requestContactList();
                    scheduleHeartbeat();
                }
            }
        };

        InternetClient(Context context,
                       URI serverUri,
                       ParcelableStringMap config,
                       String clientType,
                       ConnectionListener callback) {
            // The base class connects to the resolved address while requestUri keeps the one
            // passed in; getURI() therefore returns the resolved one, and that is what initSsl
            // checks for wss.
            super(URI.create(NetworkConfig.resolveUrl(serverUri.toString())));

            this.requestUri = serverUri;

            this.contextRef = new WeakReference<>(context);
            this.config = config;
            this.clientType = clientType;
            this.callback = callback;
            // clientId also becomes the from field of every outgoing pass_message, through
            // createConnection.
            this.clientId = config.getValue("clientId");

            Log.v(InternetConnector.class.getSimpleName(), "login with client id: " + clientId);

            initSsl(getURI());
        }

        @Override
        public void connect() {
            // Tracked here because isConnecting reports this flag until onOpen, onClose or onError
            // clears it.
            connecting = true;
            super.connect();
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        public boolean isLoggedIn() {
            return loggedIn;
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            // The peer name is the host as requested, not the resolved one.
            String peerName = requestUri.getHost();
            SystemPropertyReader properties = new SystemPropertyReader();
            String peerBrand = properties.getSystemProperty("ro.nuwa.product.name", "error");
            String peerIP = getRemoteSocketAddress().getAddress().getHostAddress();
            String peerId = getLocalSocketAddress().toString() + getRemoteSocketAddress().toString();

            Log.d(InternetConnector.class.getSimpleName(),
                    "onOpen: peer ip=" + peerIP + ", connection id=" + peerId);

            ConnectableDevice peerDevice = new ConnectableDevice(peerName, peerBrand,
                    NetworkType.Internet, peerIP);
            closing = false;
            connecting = false;
            connected = true;

            // The connection exists before login, but listeners hear of it only through the onOpen
            // callbacks fired when the login reply arrives.
            connection = createConnection(peerId, peerDevice, this, 0);

            sendLogin();
        }

        private void sendLogin() {
            Log.d(InternetConnector.class.getSimpleName(), "Login to nuwa server");

            String user = config.getValue("user");
            String password = config.getValue("password");
            String miboId = config.getValue("miboId");
            String device = config.getValue("device");
            String clientName = config.getValue("clientName");

            JSONObject command = new JSONObject();
            //{ "cmd": "login", "data": { "user": "admin", "password": "admin", "miboId": "ABCDEFG" } }
            try {
                command.put("cmd", "login");
                JSONObject data = new JSONObject();
                data.put("user", user);
                // The password is sent only as a SHA-256 hex digest, and only on API 19 or later;
                // below that the login carries no password field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String pwdSha256 = Sha256.sha256Hex(password);
                    data.put("password", pwdSha256);
                }
                data.put("miboId", miboId);
                data.put("clientId", clientId);
                data.put("clientName", clientName);
                data.put("device", device);

                command.put("data", data);

                // Reached from onOpen, or from startConnect when an open link is not yet logged
                // in.
                send(command.toString());
            } catch (JSONException e) {
                Log.e(InternetConnector.class.getSimpleName(), "Failed to create login command", e);
            }
        }

        private void sendLogout() {
            Log.v(InternetConnector.class.getSimpleName(), "Logout from nuwa server");

            JSONObject command = new JSONObject();
            //{ "cmd": "logout" }
            try {
                command.put("cmd", "logout");
                command.put("data", new JSONObject());

                send(command.toString());
            } catch (JSONException e) {
                Log.e(InternetConnector.class.getSimpleName(), "Failed to create logout command", e);
            }
        }

        /**
         * The reply comes back as a get_contact_list command and is handled in onMessage.
         */
        private void requestContactList() {
            JSONObject command = new JSONObject();
            //{ "cmd": "get_contact_list" }
            try {
                command.put("cmd", "get_contact_list");
                command.put("data", new JSONObject());

                Log.d(InternetConnector.class.getSimpleName(),
                        "send command=" + command.toString());
                send(command.toString());
            } catch (JSONException e) {
                Log.e(InternetConnector.class.getSimpleName(), "Failed to create login command", e);
            }
        }

        @Override
        public void onMessage(final String message) {
            Log.d(InternetConnector.class.getSimpleName(), "onMessage: " + message);
            try {
                // Every message must be a JSON object with a string cmd and an object data; if
                // either is missing, a JSONException drops the message. Unknown commands fall
                // through the switch.
                final JSONObject data = new JSONObject(message);
                String command = data.getString("cmd");
                final JSONObject dataObj = data.getJSONObject("data");
                switch (command) {
                    case "pass_message": {
                        if (dataObj != null) {
                            // Robot clients learn their peers from incoming messages: each new
                            // sender joins the shared contact set, so replies reach it.
                            if ("robot".equals(clientType)) {
                                String from = dataObj.getString("from");

                                if (!contacts.contains(from)) {
                                    Log.d(InternetConnector.class.getSimpleName(),
                                            "Add " + from + " into set");

                                    contacts.add(from);
                                    connection.setPeers(contacts);
                                }
                            }
                            String msgIn = dataObj.getString("msg");
                            // Only the msg field reaches the connection; from and to are stripped.
                            connection.receiveText(msgIn);
                        }
                        break;
                    }

                    case "get_contact_list":
                    case "update_contact_list": {

                        JSONArray jsonArr = dataObj.getJSONArray("list");

                        // For robots the server list decides: any local contact not in it is
                        // removed through the iterator, so contacts {a, b} with list [b, c] leave
                        // {b}. New ids in the list are not added.
                        if ("robot".equals(clientType)) {
                            for (Iterator<String> iter = contacts.iterator(); iter.hasNext(); ) {
                                String localMemberId = iter.next();
                                boolean found = false;

                                for (int i = 0; i < jsonArr.length(); i++) {
                                    String serverMemberId = jsonArr.getString(i);
                                    if (TextUtils.equals(serverMemberId, localMemberId)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    iter.remove();
                                }
                            }

                            break;
                        }

                        // Other clients need at least one listed id starting with "0"; if none is
                        // listed, the contact set is emptied and the listener gets error 12289 on
                        // this connection.
                        boolean foundPair = false;
                        String pairMember = "0";
                        for (int i = 0; i < jsonArr.length(); i++) {
                            String serverMemberId = jsonArr.getString(i);
                            if (serverMemberId.startsWith(pairMember)) {
                                foundPair = true;
                                break;
                            }
                        }
                        if (!foundPair) {
                            contacts.clear();
                            connection.setPeers(contacts);

                            callback.onError(connection, 12289);
                        }
                        break;
                    }

                    // A server-side logout empties the peers and reports the close, while the
                    // socket itself is left open.
                    case "logout": {
                        contacts.clear();
                        connection.setPeers(contacts);

                        callback.onClose(connection.getId(), NetworkType.Internet);

                        break;
                    }

                    case "login": {

                        // The heartbeat starts only once the server accepts the login, and
                        // loggedIn lets startConnect skip a second login.
                        scheduleHeartbeat();
                        loggedIn = true;

                        // Robots report open at once with no peers and wait for senders to appear
                        // in pass_message.
                        if ("robot".equals(clientType)) {

                            Log.d(InternetConnector.class.getSimpleName(),
                                    "No need to further process the login response");
                            callback.onOpen(connection, 0);
                            break;
                        }

                        String pairMember = null;
                        JSONArray jsonArr = dataObj.getJSONArray("list");

                        // The first listed id starting with "0" becomes the only added peer; for
                        // example, list ["1x", "0ab", "0cd"] adds "0ab".
                        for (int i = 0; i < jsonArr.length(); i++) {
                            String member = jsonArr.optString(i);
                            if (member.startsWith("0")) {
                                pairMember = member;
                                break;
                            }
                        }

                        if (pairMember != null) {
                            contacts.add(pairMember);
                            connection.setPeers(contacts);

                            callback.onOpen(connection, 0);
                        } else {
                            callback.onError(connection, 12289);
                        }
                        break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            Log.d(InternetConnector.class.getSimpleName(),
                    "(Client) onMessage: data size=" + bytes.array().length);
            // Passes on the buffer's whole backing array, ignoring its position and limit.
            connection.receive(bytes.array());
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d(InternetConnector.class.getSimpleName(),
                    "(Client) onClose: " + (remote ? "remote" : "local")
                            + " code=" + code + " reason=" + reason);

            // After a local closeConnection, closing is set and connection is already null, so the
            // listener hears only of closes not asked for here. close2 gets 1 for a remote close
            // and 0 for a local one.
            if (!closing && connection != null) {
                connection.close2(remote ? 1 : 0);

                try {
                    callback.onClose(connection.getId(), NetworkType.Internet);
                } catch (Exception e) {
                    Log.e(InternetConnector.class.getSimpleName(),
                            "(Client) onClose: error occurred during invoking callback", e);
                }
            }

            // State is reset in every case, so a later startConnect sees this client as neither
            // logged in nor connected.
            cancelHeartbeat();

            loggedIn = false;
            connected = false;
            connecting = false;
            connection = null;
        }

        @Override
        public void onError(Exception ex) {
            Log.e(InternetConnector.class.getSimpleName(),
                    "(Client) onError: exception occurred", ex);
            String errorStr = requestUri.toString();
            String[] ip = errorStr.split(":");
            String peerIP = ip[1].substring(2, ip[1].length());
            SystemPropertyReader properties = new SystemPropertyReader();
            final String peerBrand = properties.getSystemProperty("ro.nuwa.product.name", "error");
            ConnectableDevice peerDevice = new ConnectableDevice("empty", peerBrand, NetworkType.Internet, peerIP);
            // An inert connection, never available and ignoring writes, lets the listener receive
            // the error even when no real connection was made.
            Connection connect = new EmptyConnection(
                    NetworkType.Internet, contextRef.get(), "empty", null, peerDevice, null);
            try {
                // 12289 is the same code onMessage reports when no paired contact is listed.
                callback.onError(connect, 12289);
            } catch (Exception e) {
                // failures of the listener are ignored here
            }
            connected = false;
            connecting = false;
        }

        public void closeConnection() {
            // Marks the close as local first, so the onClose that may follow skips the listener.
            closing = true;
            if (connection != null) {
                // Logout is sent while the socket is still open; the connection then closes, and
                // it holds this client as its WebSocket.
                sendLogout();

                connection.close2(0);
                connection = null;
            }
        }

        private InternetConnection createConnection(
                String id, ConnectableDevice peerDevice, WebSocket socket, int flags) {
            // If the broadcast address cannot be read, hostIp stays null and the local device gets
            // no address.
            String hostIp = null;
            try {
                hostIp = NetUtils.getBroadcastInetAddress().getHostAddress();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            Log.d(InternetConnector.class.getSimpleName(), "Host IP:" + hostIp);

            SystemPropertyReader properties = new SystemPropertyReader();
            String brand = properties.getSystemProperty("ro.nuwa.product.name", "error");
            ConnectableDevice myDevice = new ConnectableDevice(NetUtils.getBluetoothName(), brand,
                    NetworkType.Internet, hostIp);
            InternetConnection connection = new InternetConnection(
                    contextRef.get(),
                    id,
                    myDevice,
                    peerDevice,
                    socket,
                    clientId,
                    contacts,
                    callback);

            Log.d(InternetConnector.class.getSimpleName(), "createConnection: name="
                    + peerDevice.getName() + ", addr=" + peerDevice.getAddress());

            return connection;
        }

        private void initSsl(URI serverUri) {

            String scheme = serverUri.getScheme();
            // Plain ws URLs keep the default socket; only the wss scheme gets a TLS socket.
            if (scheme == null || !scheme.equals("wss")) return;

            try {
                Log.d(InternetConnector.class.getSimpleName(), "initSsl");
                SSLContext context = SSLContext.getInstance("TLS");
                // default trust managers verify the server certificate
                context.init(null, null, new SecureRandom());
                Socket socket = context.getSocketFactory().createSocket();
                setSocket(socket);
            } catch (Exception e) {
                // On failure the client goes on with its default socket.
                Log.e(InternetConnector.class.getSimpleName(),
                        "(Client) initSsl: failed to create SSL socket", e);
            }
        }

        /**
         * Given to the listener in onError; writes are ignored and isAvailable is always false.
         */
        private class EmptyConnection extends Connection {

            protected EmptyConnection(NetworkType networkType,
                                      Context context, String id,
                                      ConnectableDevice myDevice,
                                      ConnectableDevice peerDevice,
                                      ConnectionListener callback) {
                super(networkType, context, id, myDevice, peerDevice, callback);
            }

            @Override
            protected void doClose(int timeout) {

            }

            @Override
            protected boolean isAvailable() {
                return false;
            }

            @Override
            protected void writeText(String text) throws Exception {

            }

            @Override
            protected void writeBytes(byte[] bytes) throws Exception {

            }
        }

        private void scheduleHeartbeat() {
            // Removing first keeps at most one heartbeat pending, however many login replies
            // arrive.
            handler.removeCallbacks(heartbeatTask);
            handler.postDelayed(heartbeatTask, timeoutMs);
        }

        private void cancelHeartbeat() {
            handler.removeCallbacks(heartbeatTask);
        }
    }

    public InternetConnector(Context context, ConnectionListener callback) {
        super(context, NetworkType.Internet,
                InternetConnector.class.getName(), callback);

        // Decides the client type for every client this connector creates.
        this.deviceId = NetUtils.getDeviceType(context);
    }

    @Override
    public void onInitialize() {

    }

    @Override
    public void onDeinitialize() {
        if (this.client != null) {
            // Closes the socket without the logout that closeConnection sends.
            this.client.close();
            this.client = null;
        }
    }

    private String createUniqueCode() {
        // For example, serial "ABC", hash 12345 and time 5000 give "ABC-12345-5000"; the time part
        // makes each connect attempt differ.
        return Build.SERIAL + "-" + this.hashCode() + "-" + System.currentTimeMillis();
    }

    @Override
    public ParcelableStringMap getConnection() {
        return null;
    }

    @Override
    public void startConnect(String peerName, ParcelableStringMap config) {
        // Both arguments are required; a bad call throws instead of reporting through the
        // listener.
        if (TextUtils.isEmpty(peerName)) {
            throw new IllegalArgumentException("Invalid peer address: " + peerName);
        }
        if (config == null) {
            throw new IllegalArgumentException("Invalid connection parameters. ");
        }

        // The scheme must include its "://" separator, because the host is appended to it
        // directly.
        String schema = config.getValueOrDefault("scheme", "ws://");
        String accessToken = config.getValue("access_token");
        String token = config.getValue("security_token");
        String port = config.getValue("port");
        // A client already connecting or open to the same host name is reused instead of
        // reconnected. If it is logged in, onOpen fires again with the connection marked alive;
        // otherwise login is sent again.
        if (client != null) {
            WebSocket webSocket = client.getConnection();
            if (webSocket != null && webSocket.getRemoteSocketAddress() != null && peerName.equals(webSocket.getRemoteSocketAddress().getHostName())
                    && (webSocket.isConnecting() || webSocket.isOpen())) {
                Log.i(InternetConnector.class.getSimpleName(),
                        "Same server (" + peerName + ") has been already connected");

                if (client.isLoggedIn()) {
                    if (client.callback != null) {
                        try {
                            client.connection.setAlive(true);
                            client.callback.onOpen(client.connection, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    client.sendLogin();
                }
                return;
            }
        }

        //ws://127.0.0.1:3000?token=<access_token>&tCode=<unique_code>
        String urlStr = schema + peerName;

        if (port != null) {
            urlStr += ":" + port;
        }

        // the tokens are kept out of the logs
        String logUrl = urlStr;

        // securityToken is added only when security_token is in the config.
        if (token == null) {
            urlStr += "?token=" + accessToken + "&tCode=" + createUniqueCode();
        } else {
            urlStr += "?token=" + accessToken + "&securityToken=" + token + "&tCode=" + createUniqueCode();
        }

        Log.d(InternetConnector.class.getSimpleName(), "url = " + logUrl);

        URI uri;
        try {
            uri = new URI(urlStr);
        } catch (URISyntaxException ex) {
            Log.e(InternetConnector.class.getSimpleName(),
                    "startConnect: unknown uri syntax: " + logUrl, ex);
            return;
        }

        // The old client is logged out before it is closed, so its later onClose finds closing set
        // and skips the listener.
        if (client != null) {
            Log.w(InternetConnector.class.getSimpleName(), "close: old client");
            client.closeConnection();
            client.close();
            client = null;
        }

        // The base class listener becomes the client's callback, and deviceId becomes its client
        // type.
        client = new InternetClient(
                getContext(),
                uri,
                config,
                deviceId,
                listener);
        // Returns before the link is open; results arrive through the listener.
        client.connect();
    }

    @Override
    public void stopConnect() {
        if (client != null) {
            // Unlike onDeinitialize, this sends logout first; it closes the connection but does
            // not call client.close() directly.
            client.closeConnection();
            client = null;
        }
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void release() {

    }
}
