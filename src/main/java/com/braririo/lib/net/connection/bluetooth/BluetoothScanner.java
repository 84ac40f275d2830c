/*
 * Scanner component whose lifecycle callbacks are all empty, so attaching or starting it finds no
 * devices.
 */
package com.braririo.lib.net.connection.bluetooth;

import android.content.Context;

import com.braririo.lib.net.ParcelableStringMap;
import com.braririo.lib.net.connection.DeviceComponent;

/**
 * Bluetooth scanning is not provided: every request is ignored, as IdleConnector does.
 */
public class BluetoothScanner extends DeviceComponent {

    public BluetoothScanner(Context context, DeviceListener listener) {
        // Only the context and the class name reach DeviceComponent.
        super(context, BluetoothScanner.class.getName());
    }

    @Override
    public void onInitialize() {

    }

    @Override
    public void onAttach(ParcelableStringMap params) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onDeinitialize() {

    }
}
