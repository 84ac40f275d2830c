/*
 * A device component for the Internet package whose initialize, attach, start and deinitialize
 * hooks all do nothing; it only registers with the base class under its own class name.
 */
package com.braririo.lib.net.internet;

import android.content.Context;

import com.braririo.lib.net.ParcelableStringMap;
import com.braririo.lib.net.connection.DeviceComponent;

public class IdleConnector extends DeviceComponent {


    public IdleConnector(Context context, DeviceListener listener) {
        super(context, IdleConnector.class.getName());
    }

    @Override
    public void onInitialize() {

    }

    @Override
    public void onAttach(ParcelableStringMap params) {

    }

    @Override
    public synchronized void onStart() {

    }

    @Override
    public void onDeinitialize() {

    }
}
