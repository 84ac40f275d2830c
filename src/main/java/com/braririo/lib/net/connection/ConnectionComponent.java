/*
 * Abstract base for one network's connection component. It keeps the context, network type and
 * listener for subclasses, and passes the context and name to ServiceComponent for the thread
 * lifecycle. Subclasses supply connecting, disconnecting, releasing and reporting the current
 * connection. ConnectionListener carries the events that Connection raises.
 */
package com.braririo.lib.net.connection;

import com.braririo.lib.net.ParcelableStringMap;
import com.braririo.lib.net.NetworkType;

public abstract class ConnectionComponent extends ServiceComponent {

    protected ConnectionListener listener;
    protected android.content.Context context;

    private NetworkType networkType = null;

    protected ConnectionComponent(android.content.Context context, NetworkType type, String name, ConnectionListener listener){
        super(context, name);
        this.context = context;
        this.listener = listener;
        this.networkType = type;
    }

    public abstract void stopConnect();

    public abstract void startConnect(String address, ParcelableStringMap params);

    public abstract void disconnect();

    public abstract void release();

    public abstract ParcelableStringMap getConnection();


    /**
     * Callbacks for transfer progress and connection state. Callers of the methods that declare
     * exceptions must catch them, as Connection does for onMessage and onClose.
     */
    public static interface ConnectionListener {

        /**
         * Connection passes current divided by total, a value from 0 to 1, while a send runs, but
         * 100 once the send stream is removed.
         */
        void onSendProgress(Connection conn, String filename, String tag, double percentage);

        /**
         * Connection passes the stream's desc here, not a file path.
         */
        void onReceiveStart(Connection conn, String filename);

        void onReceiveProgress(Connection conn, String filename, double percentage);

        void onReceiveFinish(Connection conn, String filename, String tag);

        void onMessage(Connection conn, String message) throws Exception;

        void onOpen(Connection conn, int reason) throws Exception;

        void onClose(String id, NetworkType type) throws Exception;

        void onError(Connection conn, int reason) throws Exception;
    }
}
