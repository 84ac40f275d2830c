/*
 * Base for one network's device component. On construction it reads the "deviceType" value from
 * the application's manifest meta-data, so subclasses can read deviceType. Subclasses supply
 * onStart and onAttach, while onConnection does nothing unless overridden.
 */
package com.braririo.lib.net.connection;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.braririo.lib.net.ParcelableStringMap;

public abstract class DeviceComponent extends ServiceComponent {

    protected String deviceType;

    public DeviceComponent(android.content.Context context, String name){
        super(context, name);

        readDeviceType(context);
    }

    public abstract void onStart();

    public abstract void onAttach(ParcelableStringMap params);

    public void onConnection(ParcelableStringMap params){};

    public static interface DeviceListener {}

    private void readDeviceType(android.content.Context context) {
        try {
            String packageName = context.getApplicationContext().getPackageName();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Missing meta-data or a missing key both give "non-robot".
            deviceType = ai.metaData != null ? ai.metaData.getString("deviceType", "non-robot") : "non-robot";
            Log.d(getClass().getSimpleName(), "device type: " + deviceType);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
