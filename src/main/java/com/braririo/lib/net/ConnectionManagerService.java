/*
 * Runs as a foreground Android service that owns the device and connection managers and exposes
 * them to clients through an AIDL binder. Binder calls name a network type by index, which is
 * mapped to a NetworkType and routed to the matching DeviceComponent from DeviceManager or
 * ConnectionComponent from ConnectionManager. Connection events return through connectorListener,
 * which keeps open links in a map keyed by id and forwards events as numeric codes to callbacks
 * held by ProxyNotifier. Text messages travel with a "[msg]" header, and the receiver answers with
 * the same body under "[msg-ack]". onCreate assigns the managers and proxy, so it must run before
 * any binder or listener call.
 */
package com.braririo.lib.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.braririo.lib.net.connection.Connection;
import com.braririo.lib.net.connection.ConnectionComponent;
import com.braririo.lib.net.connection.ConnectionManager;
import com.braririo.lib.net.connection.DeviceComponent;
import com.braririo.lib.net.connection.DeviceManager;
import com.braririo.lib.net.notification.NotificationHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class ConnectionManagerService extends Service {
    private static final String TAG = ConnectionManagerService.class.getSimpleName();
    /**
     * Both manager fields are singletons assigned in onCreate and shut down in onDestroy; they are
     * null until onCreate runs.
     */
    private DeviceManager dispatcher;
    private ConnectionManager connectorRegistry;


    /**
     * Holds the registered client callbacks; every event this service sends to clients goes
     * through its dispatch.
     */
    private ProxyNotifier proxy;

    /**
     * Keyed by Connection.getId(). Entries are added by the listener's onOpen and removed by its
     * onClose, on the links' threads, and cleared by onDestroy on the main thread: synchronized.
     */
    private Map<String, Connection> connections = Collections.synchronizedMap(new ArrayMap<String, Connection>());
    /**
     * Ids added by bind and removed by unbind; a duplicate id keeps a single entry, and removing
     * an absent id does nothing.
     */
    private Set<String> bindIds = new HashSet<>();


    /**
     * onBind returns this one stub for every bind request, so all clients share it and the state
     * behind it.
     */
    private final ConnectionManagerService2.Stub binder = new ConnectionManagerService2.Stub() {

        @Override
        public void registerCallback(IConnectionManagerCallback cb) throws RemoteException {
            // Null callbacks are ignored rather than passed to the proxy.
            if (cb != null) {
                Log.d(TAG, "registerCallback: " + cb);
                proxy.register(cb);
            }
        }

        @Override
        public void unregisterCallback(IConnectionManagerCallback cb) throws RemoteException {
            if (cb != null) {
                Log.d(TAG, "unregisterCallback: " + cb);
                proxy.unregister(cb);
            }
        }

        // fillResponse runs before the handler null check. A missing or uninitialized connector
        // for this network therefore raises RemoteException even when a device handler exists;
        // otherwise the merged map goes to onConnection.
        @Override
        public void startRequest(int networkType, ParcelableStringMap response) throws RemoteException {
            NetworkType network = NetworkType.fromIndex(networkType);
            DeviceComponent handler = dispatcher.getComponent(network);
            response = fillResponse(network, response);
            if (handler != null) {
                handler.onConnection(response);
            }
        }

        // Same merge and failure rule as startRequest, with the merged map ending in onAttach.
        @Override
        public void startScan(int networkType, ParcelableStringMap response) throws RemoteException {
            NetworkType network = NetworkType.fromIndex(networkType);
            DeviceComponent handler = dispatcher.getComponent(network);
            response = fillResponse(network, response);
            if (handler != null) {
                handler.onAttach(response);
            }
        }

        @Override
        public void stopScan(int networkType) throws RemoteException {
            NetworkType network = NetworkType.fromIndex(networkType);
            DeviceComponent handler = dispatcher.getComponent(network);
            if (handler != null) {
                handler.onStart();
            }
        }

        // connect and disconnect act on the ConnectionComponent for the network and do nothing if
        // none is registered; disconnect uses id only for logging, since stopConnect takes no id.
        @Override
        public void connect(int networkType, String id, ParcelableStringMap extras) throws RemoteException {
            NetworkType network = NetworkType.fromIndex(networkType);
            Log.d(TAG, "connect: [" + network.name() + "] " + id);
            ConnectionComponent connector = connectorRegistry.getConnection(network);
            if (connector != null) {
                connector.startConnect(id, extras);
            }
        }

        @Override
        public void disconnect(int networkType, String id) throws RemoteException {
            NetworkType network = NetworkType.fromIndex(networkType);
            Log.d(TAG, "disconnect: [" + network.name() + "] " + id);
            ConnectionComponent connector = connectorRegistry.getConnection(network);
            if (connector != null) {
                connector.stopConnect();
            }
        }

        @Override
        public void startListen(int networkType) throws RemoteException {
            NetworkType network = NetworkType.fromIndex(networkType);
            Log.v(TAG, "startListen " + network.name());
            ConnectionComponent connector = connectorRegistry.getConnection(network);
            if (connector != null) {
                connector.disconnect();
            }
        }

        @Override
        public void stopListen(int networkType) throws RemoteException {
            NetworkType network = NetworkType.fromIndex(networkType);
            Log.v(TAG, "stopListen " + network.name());
            ConnectionComponent connector = connectorRegistry.getConnection(network);
            if (connector != null) {
                connector.release();
            }
        }

        @Override
        public void bind(String id) throws RemoteException {
            bindIds.add(id);
            Log.d(TAG, "bind " + id);
        }

        @Override
        public void unbind(String connId) throws RemoteException {
            bindIds.remove(connId);
            Log.d(TAG, "unbind " + connId);
        }

        // Only links currently in connections can be used: an unknown id is logged and dropped
        // without telling the caller. The body gets the "[msg]" header so the peer's parseHeader
        // accepts it. Send failures are caught and logged, so the caller only learns of delivery
        // from the dispatch that follows the peer's "[msg-ack]".
        @Override
        public void sendMessage(String connId, String msg) throws RemoteException {
            Connection connection = connections.get(connId);
            if (connection == null) {
                Log.e(TAG, "sendMessage: connection id not found: " + connId);
            } else {
                try {
                    msg = prefixHeader("[msg]", msg);
                    Log.v(TAG, ">>> Send to " + connection.getPeerName() + ": " + msg);
                    connection.sendMessage(msg);
                } catch (Exception e) {
                    Log.e(TAG, "Failed sending to " + connection.getPeerName() + ": " + msg, e);
                }
            }
        }

        // Unlike sendMessage, no header is added: path, metadata and targets go straight to
        // Connection.sendFile, and failures are caught and logged.
        @Override
        public void sendFile(String connId, String path, String metadata, String targets) throws RemoteException {
            Connection connection = connections.get(connId);
            if (connection == null) {
                Log.e(TAG, "sendFile: connection id not found: " + connId);
            } else {
                try {
                    Log.v(TAG, ">>> Send to " + connection.getPeerName() + ": " + targets);
                    connection.sendFile(path, metadata, targets);
                } catch (Exception e) {
                    Log.e(TAG, "Failed sending to " + connection.getPeerName() + ": " + targets, e);
                }
            }
        }
    };

    // Handler
    private DeviceComponent.DeviceListener handlerListener = new DeviceComponent.DeviceListener() {

    };

    // Connector
    private ConnectionComponent.ConnectionListener connectorListener = new ConnectionComponent.ConnectionListener() {
        // The connection is stored before dispatch, so a callback that sends right away finds its
        // id. Reason 0 dispatches code 1 and reason 1 dispatches code 2; any other reason stores
        // the connection without notifying clients.
        @Override
        public void onOpen(Connection connection, int reason) throws Exception {
            Log.d(TAG, "onOpen: add connection with id=" + connection.getId());
            connections.put(connection.getId(), connection);
            switch (reason) {
                case 0:
                    proxy.dispatch(1, connection);
                    break;
                case 1:
                    proxy.dispatch(2, connection);
                    break;
            }
        }

        // The close event carries only the id, so the stored Connection is looked up and
        // dispatched with code 3 before it is removed. An unknown id, for example after onDestroy
        // cleared the map, only logs a warning.
        @Override
        public void onClose(String connId, NetworkType type) throws Exception {
            Log.v(TAG, "onClose: connId=" + connId);
            Connection connection = connections.get(connId);
            if (connection != null) {
                proxy.dispatch(3, connection);
                connections.remove(connId);
            } else {
                Log.w(TAG, "onClose: connId not found");
            }
        }

        // A JSONException is caught and logged here, so it does not propagate back to the
        // connection component.
        @Override
        public void onMessage(Connection connection, String msg) throws Exception {
            Log.v(TAG, "onMessage: " + msg);
            try {
                receiveMessage(connection, msg);
            } catch (JSONException e) {
                Log.e(TAG, "onMessage", e);
            }
        }

        // The receive start, progress and finish callbacks each catch a RemoteException from the
        // proxy and log it, so it does not reach the connection component; onOpen, onClose and
        // onError let such failures propagate.
        @Override
        public void onReceiveStart(Connection connection, String metadata) {
            Log.v(TAG, "onReceiveFileStart: metadata=" + metadata);
            try {
                proxy.dispatch(35, connection, metadata);
            } catch (RemoteException e) {
                Log.e(TAG, "onReceiveFileStart: failed to notify proxy file receiving start: ", e);
            }
        }

        @Override
        public void onReceiveProgress(Connection connection, String metadata, double perc) {
            Log.v(TAG, "onReceiveFileProgress: metadata=" + metadata + ", %=" + perc);
            try {
                proxy.dispatch(36, connection, metadata, perc);
            } catch (RemoteException e) {
                Log.e(TAG, "onFile: failed to notify proxy file receiving progress: ", e);
            }
        }

        @Override
        public void onReceiveFinish(Connection connection, String path, String metadata) {
            Log.v(TAG, "onFile: path=" + path + ", metadata=" + metadata);
            try {
                proxy.dispatch(33, connection, path, metadata);
            } catch (RemoteException e) {
                Log.e(TAG, "onFile: failed to notify proxy file received: " + path, e);
            }
        }

        // perc is compared with exactly 100. A value of 99.9 dispatches code 34 with path,
        // metadata and percentage, while 100.0 dispatches code 48 with only the metadata, the same
        // code receiveMessage uses for an incoming "[msg-ack]".
        @Override
        public void onSendProgress(Connection connection, String path, String metadata, double perc) {
            Log.v(TAG, "onFileProgress: path=" + path + ", metadata=" + metadata + ", %=" + perc);
            try {
                if (perc == 100) {
                    proxy.dispatch(48, connection, metadata);
                } else {
                    proxy.dispatch(34, connection, path, metadata, perc);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "onFileProgress: failed to notify proxy sending progress: " + path, e);
            }
        }

        // Unlike the file callbacks, a failure from dispatch is not caught here and propagates to
        // the caller.
        @Override
        public void onError(Connection connection, int msg) throws Exception {
            Log.e(TAG, "onError: msg=" + msg);
            proxy.dispatch(4, connection, msg);
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: pid=" + android.os.Process.myPid());
        // Entering the foreground here covers a service that is only bound, for which
        // onStartCommand never runs.
        startForeground(NotificationHelper.getNotificationId(),
                NotificationHelper.buildNotification(this));
        // Both managers are initialized with this service's listeners before any binder call can
        // arrive, since onBind follows onCreate.
        dispatcher = DeviceManager.getInstance();
        dispatcher.initialize(getApplicationContext(), handlerListener);
        connectorRegistry = ConnectionManager.getInstance();
        connectorRegistry.initialize(this, connectorListener);
        proxy = ProxyNotifier.getInstance();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The map is cleared before the managers shut down, so any onClose arriving during
        // shutdown finds no entry, dispatches nothing and only logs a warning.
        connections.clear();
        dispatcher.shutdown();
        connectorRegistry.shutdown();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");
        startForeground(NotificationHelper.getNotificationId(),
                NotificationHelper.buildNotification(this));
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, with a null intent when no start is pending.
        return START_STICKY;
    }

    /**
     * Merges the connector's current entries into the caller's map. With a caller map {a=1} and
     * connector entries {a=2, b=3} the result is {a=2, b=3}, because putAll lets the connector win
     * on shared keys. A null response becomes a new empty map, and a non-null one is modified in
     * place and returned. A missing or uninitialized connector throws RemoteException.
     */
    private ParcelableStringMap fillResponse(NetworkType networkType, ParcelableStringMap response) throws RemoteException {
        if (response == null) {
            response = new ParcelableStringMap();
        }

        ConnectionComponent connector = connectorRegistry.getConnection(networkType);
        if (connector != null && connector.isInitialized()) {
            ParcelableStringMap extra = connector.getConnection();
            if (extra != null)
                response.getEntries().putAll(extra.getEntries());
        } else {
            throw new RemoteException("Connector doesn't initialize!");
        }
        return response;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * parseHeader yields null for empty or unrecognized text, so such messages are logged and
     * dropped. For "[msg]hi" the body "hi" is dispatched with code 32, and "[msg-ack]hi" is sent
     * back over the same connection. When that reply reaches the original sender, its stripped
     * body "hi" is dispatched with code 48. Dispatch failures are logged separately from other
     * failures such as the reply send.
     */
    private void receiveMessage(Connection connection, String msg) throws JSONException {
        String header = parseHeader(msg);
        if (TextUtils.isEmpty(header)) {
            Log.w(TAG, "receiveMessage: no header");
        } else {
            msg = stripHeader(header, msg);
            Log.v(TAG, "receiveMessage: header=" + header + ", msg=" + msg);

            try {
                if (header.equals("[msg]")) {
                    Log.v(TAG, "receiveMessage: notify proxy a message arrived");
                    proxy.dispatch(32, connection, msg);
                    msg = prefixHeader("[msg-ack]", msg);
                    Log.v(TAG, ">>> Send to " + connection.getPeerName() + ": " + msg);
                    connection.sendMessage(msg);
                } else if (header.equals("[msg-ack]")) {
                    Log.v(TAG, "receiveMessage: notify proxy the sending was successfully");
                    proxy.dispatch(48, connection, msg);
                } else {
                    Log.w(TAG, "receiveMessage: receive " + msg);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "receiveMessage: failed to notify proxy", e);
            } catch (Exception e) {
                Log.e(TAG, "receiveMessage: failed to start message: " + msg, e);
            }
        }
    }

    /**
     * Plain concatenation with no separator; the receiver splits the header off again by its
     * prefix match in parseHeader.
     */
    private String prefixHeader(String header, String msg) {
        return header + msg;
    }

    /**
     * Assumes msg starts with header, which receiveMessage ensures by taking the header from
     * parseHeader. Only the first header is removed, so a body that itself begins with "[msg]"
     * keeps it.
     */
    private String stripHeader(String header, String msg) {
        return msg.substring(header.length());
    }


    /**
     * "[msg]" can be tested first without catching "[msg-ack]" because their fifth characters
     * differ, ']' versus '-', so each header matches only its own prefix.
     */
    private String parseHeader(String msg) {
        String header = null;
        if (TextUtils.isEmpty(msg)) {
            Log.w(TAG, "checkHeader: unrecognized message: " + msg);
        } else if (msg.startsWith("[msg]")) {
            header = "[msg]";
        } else if (msg.startsWith("[msg-ack]")) {
            header = "[msg-ack]";
        } else {
            Log.w(TAG, "checkHeader: unrecognized message: " + msg);
        }
        return header;
    }

}
