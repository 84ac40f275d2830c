/*
 * Declares the client-side API for finding, connecting to and exchanging data with peers over
 * several network types, with results delivered through callback interfaces instead of return
 * values. A caller scans with a ScanCallback, connects to an address reported by a found device,
 * attaches a ReceiveDataCallback to the resulting Connection and sends through it.
 * ConnectionManagerFactory builds the implementation.
 */
package com.braririo.lib.net;

import android.content.Context;

import java.util.List;

public interface ConnectionManager {
    void startScan(NetworkType type, ScanCallback callback, ParcelableStringMap parcelableStringMap);

    void stopScan(NetworkType type);

    void connect(NetworkType type, String clientId, ConnectCallback callback);

    void connect(NetworkType type, String clientId, ParcelableStringMap parcelableStringMap, ConnectCallback callback);

    void addReceiveDataCallback(Connection connection, ReceiveDataCallback callback);

    void removeReceiveDataCallback(Connection connection);

    void listen(NetworkType type, ConnectCallback callback);

    RequestBuilder openChannel(Connection connection);

    void sendMessage(Connection connection, String msg, SendResultCallback callback);

    void sendFile(Connection connection, String filePath, String guid, SendResultCallback callback);

    void disconnect(Connection connection);

    List<Connection> getConnectionsByType(NetworkType type);

    boolean isServiceAvailable();

    /**
     * Callback methods declare throws Exception; the implementation catches and logs whatever they
     * throw, so an exception from a listener stops at that one call.
     */
    interface ScanCallback {
        void onDeviceFound(ConnectableDevice device) throws Exception;
    }

    interface ConnectCallback {
        void onConnected(Connection conn) throws Exception;

        void onError(Connection conn, int errorCode) throws Exception;

        void onDisconnected(Connection conn) throws Exception;
    }

    interface ReceiveDataCallback {
        void onReceiveMessage(Connection conn, Message2 msg) throws Exception;

        void onReceiveFileStart(Connection conn, Message2 msg) throws Exception;

        void onReceiveFile(Connection conn, String filePath, Message2 msg) throws Exception;

        void onReceiveFileProgressUpdated(Connection conn, Message2 msg, double progress) throws Exception;
    }

    interface SendResultCallback {
        void onSuccess() throws Exception;

        void onProgress(double progress) throws Exception;

        void onFail(Throwable error) throws Exception;
    }

    final class ConnectionManagerFactory {
        /**
         * Each call builds a new ConnectionManagerImpl with its own proxy and its own callback
         * tables.
         */
        public static ConnectionManager create(Context context, String key) {
            return new ConnectionManagerImpl(context, key);
        }
    }
}
