/*
 * Static network checks, plus a single shared monitor. startMonitoring registers one connectivity
 * broadcast receiver on the application context. Each broadcast calls every listener added through
 * addListener. stopMonitoring unregisters the receiver. Listeners stay in the list across stop and
 * start until removeListener removes them.
 */
package com.braririo.android.microcoding_air.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Network state checks, and a monitor that tells its listeners about every connectivity change
 * while it runs.
 */
public class NetworkUtils {

    public interface NetworkListener {
        void onNetworkChanged();
    }

    /**
     * Created on first use in getInstance. That method is synchronized, so two threads cannot
     * create two monitors.
     */
    private static NetworkUtils instance;

    /**
     * A copy-on-write list lets a listener add or remove listeners while being notified; the
     * dispatch loop goes through a snapshot.
     */
    private final CopyOnWriteArrayList<NetworkListener> listeners = new CopyOnWriteArrayList<>();
    private Context monitoredContext;

    /**
     * The intent is not read. Listeners are told only that something changed and must query the
     * state themselves, for example with isNetworkConnected.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (NetworkListener listener : listeners) {
                listener.onNetworkChanged();
            }
        }
    };

    public static synchronized NetworkUtils getInstance() {
        if (instance == null) {
            instance = new NetworkUtils();
        }
        return instance;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        return DeviceUtils.isWifiConnected(context);
    }

    /**
     * The device language as a language tag, for example "en-US".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // The country is joined with a hyphen. For example, language en with country US gives
        // "en-US", and en with no country gives "en".
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
    }

    public synchronized void startMonitoring(Context context) {
        // Only the first start registers. Repeated starts are ignored, so one stop undoes any
        // number of starts.
        if (monitoredContext == null) {
            // The application context is kept, not the caller's, so the registration does not hold
            // on to an activity.
            monitoredContext = context.getApplicationContext();
            monitoredContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public synchronized void stopMonitoring(Context context) {
        // The context argument is not used. The receiver is unregistered from the context it was
        // registered on. Stopping when not started does nothing.
        if (monitoredContext != null) {
            monitoredContext.unregisterReceiver(receiver);
            monitoredContext = null;
        }
    }

    public void addListener(NetworkListener listener) {
        // Adding the same listener twice keeps a single entry, so it is called once per broadcast.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }
}
