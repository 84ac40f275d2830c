/*
 * Keeps client-side bookkeeping for a connection service reached through ConnectionManagerProxy:
 * it forwards scan, connect, listen, send and disconnect requests to the proxy and receives the
 * proxy's events through the ConnectionListener methods it implements. Callbacks are filed in maps
 * keyed by network type, peer address or name, Connection, or a message id, and each event method
 * looks up the matching entry, invokes it and logs any exception. Scan results arrive separately
 * as app-local broadcasts, caught by a receiver registered while at least one scan callback
 * exists. The latest connect call's type, address and config are kept for automatic retries.
 */
package com.braririo.lib.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class ConnectionManagerImpl implements ConnectionManager, ConnectionManagerProxy.ConnectionListener {

    private final String TAG = "ConnectionManagerImpl";
    private final Context context;
    private final String serviceKey;
    private final ConnectionManagerProxy serviceClient;
    /**
     * One scan callback per network type; a second startScan for the same type replaces the first.
     */
    private final Map<NetworkType, ScanCallback> scanCallbacks = new android.support.v4.util.ArrayMap<>();
    /**
     * Keyed by the address string given to connect; event methods look up by the connection's peer
     * address and then its peer name, so either form works as the key.
     */
    private final Map<String, ConnectCallback> connectCallbacks = new android.support.v4.util.ArrayMap<>();
    private final Map<NetworkType, ConnectCallback> listenCallbacks = new android.support.v4.util.ArrayMap<>();
    /**
     * Keyed by Connection, whose equals and hashCode use its id, type and endpoint strings, so a
     * separately built Connection with the same fields finds the same entry.
     */
    private final Map<Connection, ReceiveDataCallback> receiveCallbacks = new android.support.v4.util.ArrayMap<>();
    /**
     * Keyed by the id Message2 derives from a message or guid; sendMessage, sendFile and onMessage
     * change it under the class-wide lock, since ArrayMap is not thread-safe.
     */
    private final Map<Integer, SendResultCallback> sendCallbacks = new android.support.v4.util.ArrayMap<>();
    private final Set<Connection> connections = new HashSet<>();
    private final Set<String> peerAddresses = new HashSet<>();
    private boolean receiverRegistered;

    private boolean started = false;
    /**
     * Parameters of the latest connect call, reused by onErrorCode to retry; type stays null until
     * connect is first called, and while it is null no retry happens.
     */
    ParcelableStringMap listenerConfig;
    String address;
    NetworkType type;

    /**
     * Retries made since the latest connect; reset to zero there and capped at ten in onErrorCode.
     */
    private int retryCount = 0;

    ConnectionManagerImpl(Context context, String key) {
        this.context = context;
        this.serviceKey = key;
        this.serviceClient = new ConnectionManagerProxy(context, key);
        this.serviceClient.setListener(this);
    }

    @Override
    public void startScan(NetworkType type, ScanCallback callback, ParcelableStringMap bundle) {
        Log.v(TAG, "startScan: type=" + type + ", callback=" + callback);

        // Stored before the scan starts, because handleScanProbe discards any probe whose type has
        // no callback.
        scanCallbacks.put(type, callback);
        registerScanReceiver();
        serviceClient.startScan(type, bundle);
    }

    @Override
    public void stopScan(NetworkType type) {
        Log.v(TAG, "stopScan: type=" + type);
        scanCallbacks.remove(type);
        // The shared receiver stays registered while any other type is still scanning.
        if (scanCallbacks.isEmpty()) {
            unregisterScanReceiver();
        }
        serviceClient.stopScan(type);
    }

    @Override
    public void connect(NetworkType type, String address, ConnectCallback callback) {
        connect(type, address, null, callback);
    }

    @Override
    public void connect(NetworkType type, String address, ParcelableStringMap bundle, ConnectCallback callback) {
        Log.v(TAG, "connect: type=" + type.name() + ", address=" + address + ", callback=" + callback);

        connectCallbacks.put(address, callback);

        serviceClient.stopScan(type);
        this.type = type;
        this.address = address;
        this.listenerConfig = bundle;
        // Each new connect call gets a fresh allowance of ten retries.
        retryCount = 0;
        this.serviceClient.connect(type, address, bundle);

    }

    @Override
    public void disconnect(Connection conn) {
        if (conn == null) {
            Log.d(TAG, "disconnect: conn is null");
            return;
        }
        Log.d(TAG, "disconnect: id=" + conn.getId());
        // Only the proxy is asked here; the connection leaves connections and its callback fires
        // only in onDisconnect.
        this.serviceClient.disconnect(conn);
    }

    @Override
    public void listen(NetworkType type, ConnectCallback callback) {
        // One listen callback per type; it serves accepted connections in onAccept and disconnects
        // of connections that have no connect callback.
        listenCallbacks.put(type, callback);
        serviceClient.startListen(type);
    }

    @Override
    public RequestBuilder openChannel(Connection conn) {
        return new SendHandler(this, conn);
    }

    @Override
    public void sendMessage(Connection conn, String message, SendResultCallback callback) {
        // A dead connection is ignored without calling the callback, so the caller gets neither
        // onSuccess nor onFail.
        if (!conn.isAlive()) {
            Log.w(TAG, "sendMessage: connection is not available");
            return;
        }

        synchronized (ConnectionManagerImpl.class) {
            // The callback is keyed by the id derived from the message text, and onMessage finds
            // it only when the guid the service reports yields that same id.
            Message2 msg = new Message2(message);
            int msgId = msg.getMsgId();
            sendCallbacks.put(msgId, callback);
            serviceClient.sendMessage(conn, message);
        }
    }

    @Override
    public void sendFile(Connection conn, String filePath, String guid, SendResultCallback callback) {
        if (!conn.isAlive()) {
            Log.w(TAG, "sendFile: connection is not available");
            return;
        }
        synchronized (ConnectionManagerImpl.class) {
            // Keyed by the guid's id, later matched by onMessage, onFileTransfer and
            // onFileProgress through the guid the service reports.
            Message2 msg = new Message2(guid);
            int id = msg.getMsgId();
            sendCallbacks.put(id, callback);
        }
        // Sent outside the lock: the service reports progress at once, under its notifier's lock,
        // which a message arriving on the link holds while it waits for this lock in onMessage.
        String sessionId = "sid" + "_" + conn.getId() + "_" + System.currentTimeMillis();
        serviceClient.sendFile(conn, sessionId, filePath, guid);
    }

    private void registerScanReceiver() {
        // Guarded by the flag so that repeated startScan calls register the receiver only once.
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter("com.braririo.lib.net.scan.action.ACTION_FOUND");
        // From Android 13 a receiver must say whether other apps may reach it; the service's scan
        // results come from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(scanReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(scanReceiver, filter);
        }
    }

    private void unregisterScanReceiver() {
        try {
                // The flag is cleared before unregistering, so even when Android rejects the call
                // with IllegalArgumentException because the receiver was not registered, the next
                // startScan registers it again.
                receiverRegistered = false;
                context.unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unregisterScanReceiver: " + e.getMessage());
        }
    }

    /**
     * Copies only the string-valued members of a JSON object; numbers, booleans, arrays and nested
     * objects are dropped, so {"a":"x","b":1} yields {a=x} and an empty object yields an empty
     * map.
     */
    public static Map<String, String> parseExtras(JSONObject json) throws JSONException {
        Map<String, String> extra = new HashMap<>();
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = json.get(key);
            if (value instanceof String) {
                extra.put(key, (String) value);
            }
        }

        return extra;
    }

    private void handleScanProbe(NetworkType type, JSONObject peerInfo) {
        String peerSerial = null;
        String peerName = null;
        String deviceModel = null;
        String peerAddress = null;
        String deviceType = null;
        String connectorPort = null;
        Map<String, String> extras = null;

        if (peerInfo != null) {
            // optString with a null fallback leaves a field null when its key is missing;
            // deviceType instead falls back to "non-robot", like the short ConnectableDevice
            // constructor.
            peerSerial = peerInfo.optString("peer_serial", null);
            peerName = peerInfo.optString("peer_name", null);
            deviceModel = peerInfo.optString("device_model", null);
            peerAddress = peerInfo.optString("peer_address", null);
            deviceType = peerInfo.optString("device_type", "non-robot");
            connectorPort = peerInfo.optString("peer_connector_port", null);
            // A probe without a "peer_extra" object makes getJSONObject throw; the exception is
            // printed and extras stays null, which the device then carries instead of an empty
            // map.
            try {
                extras = parseExtras(peerInfo.getJSONObject("peer_extra"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A probe with no peer_address is dropped without a log line.
        if (peerAddress != null) {
            ScanCallback scanCallback = scanCallbacks.get(type);
            if (scanCallback != null) {
                Log.d(TAG, "receiveScanProbe: call back probe (address=" + peerAddress + ", name=" + peerName + ")");
                try {
                    scanCallback.onDeviceFound(new ConnectableDevice(peerSerial, peerName, deviceModel, type, peerAddress, deviceType, connectorPort, extras));
                } catch (Exception e) {
                    Log.e(TAG, "receiveScanProbe", e);
                }
            } else {
                Log.e(TAG, "receiveScanProbe: no callback found, discard probe (address=" + peerAddress + ", name=" + peerName + ")");
            }
        }
    }

    @Override
    public void addReceiveDataCallback(Connection conn, ReceiveDataCallback callback) {
        if (!conn.isAlive()) {
            Log.w(TAG, "addReceiveDataCallback: connection is not available");
            return;
        }
        Log.v(TAG, "addReceiveDataCallback: add callback " + callback.toString() + " for connection " + conn.toString());
        receiveCallbacks.put(conn, callback);
    }

    @Override
    public void removeReceiveDataCallback(Connection conn) {
        // Removal is refused while the connection is alive; onDisconnect closes it first, so this
        // succeeds once a disconnect has been handled.
        if (conn.isAlive()) {
            Log.w(TAG, "removeReceiveDataCallback: connection is still available, don't remove");
            return;
        }
        ReceiveDataCallback callback = receiveCallbacks.remove(conn);
        if (callback != null && conn != null) {
            Log.v(TAG, "removeReceiveDataCallback: removed callback " + callback.toString() + " for connection " + conn.toString());
        }
    }

    @Override
    public List<Connection> getConnectionsByType(NetworkType type) {
        List<Connection> connections1 = new ArrayList<>();
        for (Connection connection : connections) {
            // Matches by enum identity on the type parsed from each connection's stored name; the
            // result is a fresh list, so the caller may change it without touching the tracked
            // set.
            if (type == connection.getType()) {
                connections1.add(connection);
            }
        }
        return connections1;
    }

    @Override
    public boolean isServiceAvailable() {
        return serviceClient.isBinderAlive();
    }

    @Override
    public void onStatus(int state){
        Log.d(TAG, "onServiceStateChanged: state=" + state);
        switch (state) {
            // Only state 4096 is acted on; every other value is logged and ignored.
            case 4096:
                // report every tracked connection as disconnected
                Set<Connection> connsSet = new HashSet<>(connections);
                // Iterating a copy is required because onDisconnect removes each connection from
                // connections, and removing from that set while iterating it would throw
                // ConcurrentModificationException.
                Iterator<Connection> it = connsSet.iterator();
                while (it.hasNext()) {
                    onDisconnect(it.next());
                }
                connections.clear();
                break;
            default:

        }
    }



    @Override
    public void onConnect(Connection conn){
        Log.d(TAG, "onConnect: " + conn);

        // Tracked before the callback runs, so getConnectionsByType already lists it inside
        // onConnected.
        connections.add(conn);

        // Tries the peer address first, then the peer name, because connect filed the callback
        // under whichever string the caller passed; the entry is kept, so the same callback also
        // gets this connection's onDisconnected.
        ConnectCallback callback = connectCallbacks.get(conn.getPeerAddress());
        if (callback == null) {
            callback = connectCallbacks.get(conn.getPeerName());
        }
        if (callback != null) {
            try {
                callback.onConnected(conn);
            } catch (Exception e) {
                Log.e(TAG, "onConnect: failed to invoke ConnectCallback#onConnected()", e);
            }
        }
    }

    @Override
    public void onAccept(Connection conn) {

        connections.add(conn);

        // Incoming connections have no connect callback, so the listen callback for the
        // connection's type is used; without one the connection is still tracked.
        ConnectCallback callback = listenCallbacks.get(conn.getType());
        if (callback != null) {
            try {
                callback.onConnected(conn);
            } catch (Exception e) {
                Log.e(TAG, "onAccept: failed to invoke ConnectCallback#onConnected()", e);
            }
        }
    }

    @Override
    public void onDisconnect(Connection conn) {

        ConnectCallback callback = null;

        // Picks one callback in this order: connect callback by peer address, then by peer name,
        // then the listen callback for the type; e.g. a connection accepted through listen with no
        // matching connect entry reaches its listen callback.
        String peerAddress = conn.getPeerAddress();
        if (connectCallbacks.containsKey(peerAddress)) {
            Log.v(TAG, "onDisconnect: notify callback associated with peerAddress=" + peerAddress);
            callback =  connectCallbacks.get(peerAddress);
        } else if (connectCallbacks.containsKey(conn.getPeerName())) {
            Log.v(TAG, "onDisconnect: notify callback associated with peerName=" + conn.getPeerName());
            callback = connectCallbacks.get(conn.getPeerName());
        } else {
            Log.v(TAG, "onDisconnect: notify callback associated with type=" + conn.getType());
            callback = listenCallbacks.get(conn.getType());
        }

        try {
            // Closing first marks the connection dead before the callback sees it, which also lets
            // removeReceiveDataCallback accept it; if close throws IOException, the callback is
            // skipped.
            conn.close();
            if (callback != null) {
                callback.onDisconnected(conn);
            }
        } catch (IOException ex) {
            Log.e(TAG, "onDisconnect: failed to close connection", ex);
        } catch (Exception ex) {
            Log.e(TAG, "onDisconnect: failed to invoke ConnectCallback#onDisconnected() for " + callback, ex);
        }

        // Runs even when close or the callback throws, since both catches fall through to here.
        connections.remove(conn);
    }

    @Override
    public void onErrorCode(Connection conn, int errorCode) {
        // Each error resends a connect for the type, address and config of the latest connect
        // call; with retryCount at 0 through 9 the request is resent and the count rises, so the
        // eleventh error in a row is the first one reported to the callback.
        if (type != null && retryCount < 10) {
            this.serviceClient.connect(type, address, listenerConfig);
            retryCount++;
            Log.w(TAG, "onConnectFail: retry:" + retryCount);
        } else {
            Log.w(TAG, "onConnectFail: " + errorCode);

            ConnectCallback callback = connectCallbacks.get(conn.getPeerAddress());
            if (callback == null) {
                callback = connectCallbacks.get(conn.getPeerName());
            }
            if (callback != null) {
                try {
                    callback.onError(conn, errorCode);
                } catch (Exception e) {
                    Log.e(TAG, "onConnectFail: failed to invoke ConnectCallback#onError()", e);
                }
            }
            // Only the peer-address entry is removed; retryCount is not reset, so later errors
            // skip retrying until connect is called again.
            connectCallbacks.remove(conn.getPeerAddress());
        }
    }

    @Override
    public void onFileComplete(Connection conn, String filePath) {
        Log.v(TAG, "onMessage: " + filePath);

        // Delivers the file path, wrapped in a Message2, through onReceiveMessage.
        ReceiveDataCallback callback = receiveCallbacks.get(conn);
        if (callback != null) {
            try {
                callback.onReceiveMessage(conn, new Message2(filePath));
            } catch (Exception e) {
                Log.e(TAG, "onMessage: failed to invoke ReceiveDataCallback#onReceiveMessage()", e);
            }
        }
    }

    @Override
    public void onFileBegin(Connection conn, String filePath, String guid) {
        Log.v(TAG, "onFile: " + filePath);

        ReceiveDataCallback callback = receiveCallbacks.get(conn);
        if (callback != null) {
            try {
                // The guid, not the path, becomes the Message2 here, while the path is passed
                // alongside it.
                callback.onReceiveFile(conn, filePath, new Message2(guid));
            } catch (Exception e) {
                Log.e(TAG, "onFile: failed to invoke ReceiveDataCallback#onReceiveFile()", e);
            }
        }
    }

    @Override
    public void onMessage(Connection conn, String guid) {
        Log.v(TAG, "onSendSuccess: sent successful over " + conn.getId());

        Message2 msg = new Message2(guid);
        int id = msg.getMsgId();
        // Resolves the send callback by the id Message2 derives from the reported guid; the entry
        // is removed after onSuccess, under the same lock sendMessage and sendFile use to add
        // entries.
        SendResultCallback callback = sendCallbacks.get(id);
        if (callback != null) {
            Log.d(TAG, "onSendSuccess: invoke SendResultCallback#onSuccess()");
            try {
                callback.onSuccess();
            } catch (Exception e) {
                Log.e(TAG, "onSendSuccess: failed to invoke SendResultCallback#onSuccess()", e);
            }
            synchronized (ConnectionManagerImpl.class) {
                sendCallbacks.remove(id);
            }
        }
    }

    @Override
    public void onFileTransfer(Connection conn, String guid, int statusCode) {
        Log.w(TAG, "onSendFail: sent failed over " + conn.getId());

        Message2 msg = new Message2(guid);
        int id = msg.getMsgId();
        // On failure the callback gets a Throwable naming the peer and the status code; its entry
        // stays in sendCallbacks.
        SendResultCallback callback = sendCallbacks.get(id);
        if (callback != null) {
            Log.v(TAG, "onSendFail: invoke SendResultCallback#onFail()");
            try {
                callback.onFail(new Throwable("Failed to start to " + conn.getPeerName() + ": reason=" + statusCode));
            } catch (Exception e) {
                Log.e(TAG, "onSendFail: failed to invoke SendResultCallback#onFail()", e);
            }
        }
    }

    @Override
    public void onFileProgress(Connection conn, String filePath, String guid, double progress) {

        Message2 msg = new Message2(guid);
        int id = msg.getMsgId();
        SendResultCallback callback = sendCallbacks.get(id);
        if (callback != null) {
            try {
                callback.onProgress(progress);
            } catch (Exception e) {
                Log.e(TAG, "onFileProgressUpdated: failed to invoke SendResultCallback#onProgress()", e);
            }
        }
    }

    @Override
    public void onDataSent(Connection connection, String msg) {
        Log.v(TAG, "onReceiveFileStart: " + msg);

        ReceiveDataCallback callback = receiveCallbacks.get(connection);
        if (callback != null) {
            try {
                callback.onReceiveFileStart(connection, new Message2(msg));
            } catch (Exception e) {
                Log.e(TAG, "onReceiveFileStart: failed to invoke ReceiveDataCallback#onReceiveFileStart()", e);
            }
        }
    }

    @Override
    public void onTelemetry(Connection conn, String guid, double progress) {
        ReceiveDataCallback callback = receiveCallbacks.get(conn);
        if (callback != null) {
            try {
                callback.onReceiveFileProgressUpdated(conn, new Message2(guid), progress);
            } catch (Exception e) {
                Log.e(TAG, "onReceiveFileProgressUpdated: failed to invoke ReceiveDataCallback#onReceiveFileProgressUpdated()", e);
            }
        }
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.braririo.lib.net.scan.action.ACTION_FOUND")) {
                JSONObject peerInfo = null;
                NetworkType type = null;
                try {
                    // The network type comes from the "type" extra, index 0 when absent, and the
                    // peer details from a JSON string in "peer_info"; a string that fails to parse
                    // is logged and the probe dropped.
                    type = NetworkType.fromIndex(intent.getIntExtra("type", 0));
                    peerInfo = new JSONObject(intent.getStringExtra("peer_info"));
                    Log.v(TAG, "mScanEventReceiver: found a " + type.name() + " device (" + peerInfo.toString() + ")");
                    handleScanProbe(type, peerInfo);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to resolve the peer info", e);
                }
            }
        }
    };
}
