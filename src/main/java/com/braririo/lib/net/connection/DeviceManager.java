/*
 * Lazily created singleton that maps each network type to its device component: a scanner for Wifi
 * and Bluetooth and an idle connector for Internet. Unlike ConnectionManager, initialize runs
 * every component's initialize at once on the calling thread, so all are ready when it returns.
 */
package com.braririo.lib.net.connection;

import android.support.v4.util.ArrayMap;

import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.connection.bluetooth.BluetoothScanner;
import com.braririo.lib.net.discovery.WifiScanner;
import com.braririo.lib.net.internet.IdleConnector;

import java.util.Map;

public class DeviceManager extends ManagerBase<DeviceComponent> {

    private final Map<NetworkType, DeviceComponent> components = new ArrayMap<>();

    private static DeviceManager instance;

    public static DeviceManager getInstance(){
        if(instance == null){
            instance = new DeviceManager();
        }
        return instance;
    }

    public void initialize(android.content.Context context, DeviceComponent.DeviceListener listener){

        components.put(NetworkType.Wifi, new WifiScanner(context, listener));

        components.put(NetworkType.Bluetooth, new BluetoothScanner(context, listener));

        components.put(NetworkType.Internet, new IdleConnector(context, listener));

        for(DeviceComponent c : components.values()) {
            c.initialize();
        }
    }

    /**
     * Each component's deinitialize runs before the map is cleared, so lookups then return null.
     */
    public void shutdown(){

        for(DeviceComponent c : components.values()) {
            c.deinitialize();
        }
        components.clear();
    }

    /**
     * The extra params are ignored; an unregistered type gives null.
     */
    public DeviceComponent getComponent(NetworkType type, Object... params) {
        return components.get(type);
    }
}
