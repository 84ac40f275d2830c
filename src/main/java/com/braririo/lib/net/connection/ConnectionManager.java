/*
 * Lazily created singleton that maps each network type to its connection component: Wifi,
 * Bluetooth and Internet. It owns one HandlerThread, started in the private constructor.
 * initialize registers the components and then posts their initialization to that thread, so it
 * returns before they are ready. shutdown and getConnection work on the map from the calling
 * thread.
 */
package com.braririo.lib.net.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.util.ArrayMap;

import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.connection.bluetooth.BluetoothConnector;
import com.braririo.lib.net.discovery.WifiConnector;
import com.braririo.lib.net.internet.InternetConnector;

import java.util.Map;

public class ConnectionManager extends ManagerBase<ConnectionComponent> {

    private final Map<NetworkType, ConnectionComponent> connections = new ArrayMap<>();

    private static ConnectionManager instance;

    public static ConnectionManager getInstance(){
        if(instance == null){
            instance = new ConnectionManager();
        }
        return instance;
    }

    HandlerThread thread;
    Handler handler;

    /**
     * The thread is started here, so the handler exists before any initialize call posts to it.
     */
    private ConnectionManager(){

        thread = new HandlerThread("com.braririo.lib.net.core.ConnectorManager");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void initialize(android.content.Context context, ConnectionComponent.ConnectionListener listener){

        connections.put(NetworkType.Wifi, new WifiConnector(context, listener));

        connections.put(NetworkType.Bluetooth, new BluetoothConnector(context, listener));

        connections.put(NetworkType.Internet, new InternetConnector(context, listener));

        // Components are built on the calling thread but initialized on the manager thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(ConnectionComponent c : connections.values()){
                    c.initialize();
                }
            }
        });
    }

    /**
     * Deinitialization runs on the calling thread; lookups return null afterwards.
     */
    public void shutdown(){

        for(ConnectionComponent c : connections.values()){
            c.deinitialize();
        }
        connections.clear();
    }

    /**
     * The extra params are ignored; an unregistered type gives null.
     */
    public ConnectionComponent getConnection(NetworkType type, Object... params) {
        return connections.get(type);
    }
}
