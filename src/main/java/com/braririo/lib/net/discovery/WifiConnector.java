/*
 * Provides peer connections over plain WebSockets in two roles at once: a server listening on a
 * free port in a fixed range, and at most one outgoing client. onInitialize must run first,
 * because getConnection, stopConnect and onDeinitialize all use the server it creates.
 * getConnection publishes the chosen port, which a peer can pass back as the "port" parameter of
 * startConnect. Each side wraps an opened socket in a WifiConnection, reports it through the
 * shared ConnectionListener, routes incoming messages to it and reports closes by connection id.
 * The closing flags keep closes that this side started from reaching the listener's onClose.
 */
package com.braririo.lib.net.discovery;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.ParcelableStringMap;
import com.braririo.lib.net.connection.Connection;
import com.braririo.lib.net.connection.ConnectionComponent;
import com.braririo.lib.net.util.NetUtils;
import com.braririo.lib.net.util.SystemPropertyReader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Provide Wifi connections over WebSocket
 *
 */
public class WifiConnector extends ConnectionComponent {
    /**
     * Bounds passed to NetUtils.findFreePort; they are public and mutable, and a change only takes
     * effect at the next onInitialize.
     */
    public static int portStart = 9999;
    public static int portEnd = 10099;

    /**
     * Accepts inbound peers and tracks their WifiConnections; it lives from onInitialize until
     * onDeinitialize.
     */
    private WifiServer server;
    /**
     * The single outgoing client; startConnect replaces it, and ClientSocket clears it on close or
     * in stopClient so that a later startConnect builds a fresh one.
     */
    private ClientSocket client;

    public WifiConnector(Context context, ConnectionListener callback) {
        super(context, NetworkType.Wifi, WifiConnector.class.getName(), callback);
    }

    @Override
    public void onInitialize() {
        // The port is chosen before the server binds, so this is the value getConnection reports
        // later.
        final int port = NetUtils.findFreePort(portStart, portEnd);

        server = new WifiServer(port, this.getContext(), this.listener);
        Log.d(WifiConnector.class.getSimpleName(), "Server port =" + port);

        // start runs the server on its own thread; from then on, connection events arrive through
        // the WifiServer callbacks.
        server.start();
    }

    @Override
    public void onDeinitialize() {
        // Stopping the server sets its closing flag first, so sockets closed by the shutdown fire
        // no listener onClose.
        server.stop();
        server = null;
        if (client != null) {
            // This is a plain close, unlike stopConnect, so the client's onClose still reports the
            // connection if one was open.
            client.close();
            client = null;
        }
    }

    @Override
    public ParcelableStringMap getConnection() {
        ParcelableStringMap send = new ParcelableStringMap();
        // Only the port is published; startConnect on the other side takes the address separately
        // and reads this value from its "port" entry.
        send.putValue("port", Integer.toString(server.getPort()));
        return send;
    }

    @Override
    public void stopConnect() {
        Log.i(WifiConnector.class.getSimpleName(), "stopConnect");
        // This sets the server's closing flag, so these closes reach no listener onClose; the flag
        // stays set until the next inbound onOpen.
        this.server.closeConnections();
        if (client != null) {
            // stopClient marks the client as closing, so its onClose does not report this close a
            // second time.
            client.stopClient();
            client = null;
        }
    }

    @Override
    public void disconnect() {

    }

    @Override
    public void release() {

    }

    @Override
    public void startConnect(String peerAddress, ParcelableStringMap parameters) {
        Log.i(WifiConnector.class.getSimpleName(), "startConnect peerAddress=" + peerAddress);
       
        // A null or empty address fails with an unchecked exception instead of a listener
        // callback.
        if (TextUtils.isEmpty(peerAddress)) {
            throw new RuntimeException("Invalid peer address: " + peerAddress);
        }

        // The port stays 9999 when parameters are null, the entry is empty or it fails to parse;
        // for example {"port": "10003"} gives 10003, while {"port": "abc"} logs the stack trace
        // and keeps 9999.
        int port = 9999;
        if (parameters != null) {
            try {
                String digits = parameters.getValueOrDefault("port", Integer.toString(9999));
                if (!TextUtils.isEmpty(digits)) {
                    port = Integer.parseInt(digits);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // If the client Connection has been already established, then let our caller know

        if (client != null) {
            // The existing client counts as the same target only when both its remote host string
            // and its port equal the requested ones.
            WebSocket socket = client.getConnection();
            if (socket != null && socket.getRemoteSocketAddress() != null) {
                String sockAddress = socket.getRemoteSocketAddress().getAddress().getHostAddress();
                if (peerAddress.equals(sockAddress) && port == socket.getRemoteSocketAddress().getPort()) {
                    // A socket that is still connecting also counts, so a repeated call during the
                    // handshake does not start a second client.
                    if (socket.isConnecting() || socket.isOpen()) {
                        Log.i(WifiConnector.class.getSimpleName(), "Same server (" + peerAddress + ":" + port + ") has been already connected");
                        if (client.callback != null && client.connection != null) {
                            try {
                                // The existing connection is reported again with reason 0, as in
                                // the client's onOpen; while the socket is still connecting,
                                // client.connection is null, so nothing is sent here and the real
                                // onOpen reports later.
                                client.callback.onOpen(client.connection, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }
                }
            }
        }

        // Reached when there is no client, when it targets another host or port, or when its
        // socket is neither connecting nor open.
        String urlLink = "ws://" + peerAddress + ":" + port;
        URI url;
        try {
            url = new URI(urlLink);
        } catch (URISyntaxException e) {
            Log.e(WifiConnector.class.getSimpleName(), "startConnect: unknown uri syntax: " + urlLink, e);
            // A malformed address ends the attempt with only a log entry; the listener hears
            // nothing.
            return;
        }

        client = new ClientSocket(getContext(), url, listener);
        // connect returns at once; the outcome arrives later through onOpen or onError on the
        // client's own thread.
        client.connect();
    }


    /**
     * Outgoing WebSocket client for one peer URI; it builds its WifiConnection only once the
     * handshake completes and clears the outer client field when it closes.
     */
    private class ClientSocket extends WebSocketClient {
        private WifiConnection connection;

        private ConnectionListener callback;

        /**
         * Set by stopClient so that a close started on this side does not reach the listener;
         * reset when a connection opens.
         */
        private boolean closing = false;

        /**
         * Weak, so the client does not keep the Context alive; get() may later return null, and
         * that null is passed on to the connections built here.
         */
        private WeakReference<Context> contextRef;

        public ClientSocket(Context context, URI url, ConnectionListener callback) {
            // 3000 is the connect timeout in milliseconds, and null means no extra handshake
            // headers.
            super(url, new Draft_6455(), null, 3000);
            this.contextRef = new WeakReference<>(context);
            this.callback = callback;

            // Only a "wss" scheme installs a TLS socket; any other scheme keeps the library's
            // default socket.
            initSsl(url);
        }

        @Override
        public void onOpen(ServerHandshake shakeData) {
            String sockName = this.getRemoteSocketAddress().getHostName();
            String sockAddress = this.getRemoteSocketAddress().getAddress().getHostAddress();
            // The id joins the local and remote socket address strings, so connections with
            // different endpoint pairs get different ids.
            String sockId = this.getLocalSocketAddress().toString() + this.getRemoteSocketAddress().toString();

            Log.d(WifiConnector.class.getSimpleName(), "(Client) onOpen: peer ip=" + sockAddress + ", connection id=" + sockId);
            String sProductName = new SystemPropertyReader().getSystemProperty("ro.nuwa.product.name", "error");
            final ConnectableDevice peer = new ConnectableDevice(sockName, sProductName, NetworkType.Wifi, sockAddress);
            // Clearing the flag lets the close of this new connection be reported even if an
            // earlier stopClient had set it.
            this.closing = false;

            // The client itself is the WebSocket that the new WifiConnection writes to.
            this.connection = createConnection(sockId, peer, this, 0);

            try {
                // Listener exceptions are logged and swallowed so they do not propagate into the
                // socket thread.
                this.callback.onOpen(this.connection, 0);
            } catch (Exception e) {
                Log.e(WifiConnector.class.getSimpleName(), "(Client) onOpen: error occurred during invoking callback", e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean initByRemote) {
            Log.d(WifiConnector.class.getSimpleName(), "(Client) onClose: " + ((initByRemote) ? "remote" : "local") + " code=" + code + " reason=" + reason);

            // Skipped after stopClient, which has already closed the connection, and when no
            // connection was ever opened, as when the handshake fails.
            if (!this.closing && this.connection != null) {
                // close2 gets 1 for a close started by the remote side and 0 for a local one.
                this.connection.close2(initByRemote ? 1 : 0);

                try {
                    this.callback.onClose(this.connection.getId(), NetworkType.Wifi);
                } catch (Exception e) {
                    Log.e(WifiConnector.class.getSimpleName(), "(Client) onClose: error occurred during invoking callback", e);
                }
            }
            this.connection = null;
            // Runs even when the callback was skipped, so startConnect can always create a new
            // client afterwards.
            client = null;
        }


        @Override
        public void onMessage(String message) {
            Log.d(WifiConnector.class.getSimpleName(), "(Client) onMessage: " + message);
            this.connection.receiveText(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            Log.d(WifiConnector.class.getSimpleName(), "(Client) onMessage: data size=" + bytes.array().length);
            this.connection.receive(bytes.array());
        }

        @Override
        public void onError(Exception e) {
            Log.e(WifiConnector.class.getSimpleName(), "(Client) onError: exception occurred", e);

            String localAddress = getURI().toString().split(":")[1];
            localAddress = localAddress.substring(2, localAddress.length());
            NoopConnection tmpConn;

            // Report the error through a placeholder connection to the peer address
            String sProductName = new SystemPropertyReader().getSystemProperty("ro.nuwa.product.name", "error");
            // The listener's onError takes a Connection even when none was opened, so a
            // NoopConnection is built with id "empty", a null callback and a peer that holds the
            // target host.
            tmpConn = new NoopConnection(NetworkType.Wifi, contextRef.get(), "empty",
                    null, new ConnectableDevice("empty", sProductName, NetworkType.Wifi, localAddress), null);
            try {
                // The error code is passed as given; any exception from the listener is dropped.
                this.callback.onError(tmpConn, 12289);
            } catch (Exception ignored) {
                // Ignore exception from our caller...
            }
        }

        /**
         * Ends the client from this side without a listener onClose: an open connection is closed
         * through close2(0) and the outer field is cleared at once; before any open, the socket
         * itself is closed instead.
         */
        public void stopClient() {
            this.closing = true;
            if (this.connection != null) {
                this.connection.close2(0);
                this.connection = null;
                client = null;
            } else {
                close();
            }
        }

        /**
         * A Connection that is never available and ignores writes and close; onError uses it to
         * carry the peer address.
         */
        private class NoopConnection extends Connection {

            protected NoopConnection(NetworkType networkType, Context context, String connectionId, ConnectableDevice local, ConnectableDevice peer, ConnectionComponent.ConnectionListener callback) {
                super(networkType, context, connectionId, local, peer, callback);
            }

            @Override
            protected boolean isAvailable() {
                return false;
            }

            @Override
            protected void doClose(int reason) {
            }

            @Override
            protected void writeText(String message) throws Exception {

            }

            @Override
            protected void writeBytes(byte[] data) throws Exception {

            }
        }

        private WifiConnection createConnection(String id, ConnectableDevice peer, WebSocket socket, int reason) {
            String sProductName = new SystemPropertyReader().getSystemProperty("ro.nuwa.product.name", "error");
            // The local device is rebuilt for each connection from the NetUtils lookups, so it
            // holds the name and address current when the connection opens.
            ConnectableDevice local = new ConnectableDevice(NetUtils.getBluetoothName(), sProductName, NetworkType.Wifi, NetUtils.getIpAddress2(contextRef.get()));

            WifiConnection connection = new WifiConnection(contextRef.get(), id, local, peer, socket, callback);
            Log.d(WifiConnector.class.getSimpleName(), "(Client) createConnection: name=" + peer.getName() + ", addr=" + peer.getAddress());
            return connection;
        }

        /**
         * Hands the library a socket from a TLS factory before connect, so the connection runs
         * over it; on failure the error is logged and the default socket stays.
         */
        private void initSsl(URI url) {
            String scheme = url.getScheme();

            if (scheme != null && scheme.equals("wss")) {
                try {
                    SSLContext sslCtx = SSLContext.getInstance("TLS");
                    // Default trust managers verify the server certificate
                    sslCtx.init(null, null, new SecureRandom());

                    SSLSocketFactory factory = sslCtx.getSocketFactory();

                    Socket socket = factory.createSocket();
                    setSocket(socket);
                } catch (Exception e) {
                    Log.e(WifiConnector.class.getSimpleName(), "(Client) initSsl: failed to create SSL socket", e);
                }
            }
        }
    }

    /**
     * The inbound side: accepts peers on the chosen port and keeps one WifiConnection per open
     * socket, which onClose and onMessage find by socket identity.
     */
    private static class WifiServer extends WebSocketServer {
        private List<WifiConnection> connections = new ArrayList<>();
        /**
         * While set, onClose ignores closes; closeConnections and stop set it, and the next onOpen
         * clears it.
         */
        private boolean closing = false;
        private WeakReference<Context> contextRef;
        private ConnectionComponent.ConnectionListener callback;

        public WifiServer(int port, Context context, ConnectionComponent.ConnectionListener callback) {
            super(new InetSocketAddress(port));
            this.contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        public void closeConnections() {
            this.closing = true;

            for (WebSocket socket : getConnections()) {
                Log.d(WifiConnector.class.getSimpleName(), "(Server) Close socket " + socket.getRemoteSocketAddress().getHostName());
                socket.close();
            }
            // The list is cleared right after the closes are requested; with closing set, later
            // onClose events find nothing to report.
            this.connections.clear();
        }

        @Override
        public void stop() {
            this.closing = true;

            try {
                // super.stop waits for the server thread and can throw; the finally block clears
                // the list either way.
                super.stop();
            } catch (IOException | InterruptedException e) {
                Log.e(WifiConnector.class.getSimpleName(), "(Server) Error occurred during closing socket", e);
            } finally {
                this.connections.clear();
            }
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake shakeData) {
            String sockName = socket.getRemoteSocketAddress().getHostName();
            String sockAddress = socket.getRemoteSocketAddress().getAddress().getHostAddress();
            // Same id scheme as the client: the local address string followed by the remote one.
            String sockId = this.getLocalSocketAddress(socket) + this.getRemoteSocketAddress(socket).toString();

            Log.d(WifiConnector.class.getSimpleName(), "(Server) onOpen: peer ip=" + sockAddress + ", connection id=" + sockId);

            String sProductName = new SystemPropertyReader().getSystemProperty("ro.nuwa.product.name", "error");
            final ConnectableDevice peer = new ConnectableDevice(sockName, sProductName, NetworkType.Wifi, sockAddress);

            this.closing = false;
            // The server passes reason 1 here and to onOpen, where the client passes 0.
            WifiConnection connection = this.createConnection(sockId, peer, socket, 1);
            this.connections.add(connection);

            try {
                this.callback.onOpen(connection, 1);
            } catch (Exception e) {
                Log.e(WifiConnector.class.getSimpleName(), "(Server) onOpen: error occurred during invoking callback", e);
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean initByRemote) {
            Log.d(WifiConnector.class.getSimpleName(), new StringBuilder().append("(Server) onClose: ").append(initByRemote ? "remote" : "local").append(", code=").append(code).append(", reason=").append(reason).toString());

            // An empty list or a set closing flag means this side has already dropped its
            // connections, so nothing is reported.
            if (!closing && !connections.isEmpty()) {
                // index follows the loop position so the match can be removed by position after
                // the callback.
                int index = 0;
                WifiConnection connection = null;
                for (WifiConnection s : this.connections) {
                    if (this.isSameSocket(s.getSocket(), socket)) {
                        connection = s;
                        break;
                    }
                    index++;
                }

                if (connection == null) {
                    Log.w(WifiConnector.class.getSimpleName(), "(Server) onClose: cannot find the connection to be closed");
                } else {
                    connection.close2(initByRemote ? 1 : 0);
                    Log.v(WifiConnector.class.getSimpleName(), "(Server) onClose: " + connection.toString());

                    try {
                        this.callback.onClose(connection.getId(), NetworkType.Wifi);
                    } catch (Exception e) {
                        Log.e(WifiConnector.class.getSimpleName(), "(Server) onClose: error occurred during invoking callback", e);
                    }

                    // Removal comes after the callback, so the connection is still listed while
                    // the listener handles its close.
                    this.connections.remove(index);
                }
            }
        }

        @Override
        public void onMessage(WebSocket socket, String message) {
            // The message goes to each entry whose socket is the same object; messages from
            // unknown sockets are dropped.
            for (WifiConnection s : this.connections) {
                if (this.isSameSocket(s.getSocket(), socket)) {
                    s.receiveText(message);
                }
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteBuffer bytes) {
            for (WifiConnection s : this.connections) {
                if (this.isSameSocket(s.getSocket(), socket)) {
                    s.receive(bytes.array());
                }
            }
        }

        @Override
        public void onError(WebSocket socket, Exception ex) {
            Log.e(WifiConnector.class.getSimpleName(), "(Server) onError: exception occurred on socket", ex);
        }

        @Override
        public void onStart() {
            Log.i(WifiConnector.class.getSimpleName(), "(Server) onStart: WebSocket server started");
        }

        private WifiConnection createConnection(String id, ConnectableDevice peer, WebSocket socket, int reason) {
            String sProductName = new SystemPropertyReader().getSystemProperty("ro.nuwa.product.name", "error");
            ConnectableDevice local = new ConnectableDevice(NetUtils.getBluetoothName(), sProductName, NetworkType.Wifi, NetUtils.getIpAddress2(contextRef.get()));
            WifiConnection connection = new WifiConnection(contextRef.get(), id, local, peer, socket, this.callback);

            Log.d(WifiConnector.class.getSimpleName(), "(Server) createConnection: name=" + peer.getName() + ", addr=" + peer.getAddress());

            return connection;
        }

        private boolean isSameSocket(WebSocket l, WebSocket r) {
            // Matches by reference only; a null on either side never matches.
            return (l == null || r == null) ? false : (l == r) ? true : false;
        }
    }

}
