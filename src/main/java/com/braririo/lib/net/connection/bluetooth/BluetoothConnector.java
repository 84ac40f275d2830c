/*
 * Registers itself as the Bluetooth connection component, but every override returns at once, so a
 * connect, stop or disconnect request through it has no effect.
 */
package com.braririo.lib.net.connection.bluetooth;

import android.content.Context;

import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.ParcelableStringMap;
import com.braririo.lib.net.connection.ConnectionComponent;

/**
 * Bluetooth links are not provided: every request is ignored, as IdleConnector does for scanning.
 */
public class BluetoothConnector extends ConnectionComponent {

    public BluetoothConnector(Context context, ConnectionListener listener) {
        // Passes the class name as the component's name and hands the listener to
        // ConnectionComponent.
        super(context, NetworkType.Bluetooth, BluetoothConnector.class.getName(), listener);
    }

    @Override
    public void onInitialize() {

    }

    @Override
    public void onDeinitialize() {

    }

    @Override
    public void startConnect(String address, ParcelableStringMap params) {

    }

    @Override
    public void stopConnect() {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public void release() {

    }

    /**
     * Null stands for no current connection, the only answer this connector gives.
     */
    @Override
    public ParcelableStringMap getConnection() {
        return null;
    }
}
