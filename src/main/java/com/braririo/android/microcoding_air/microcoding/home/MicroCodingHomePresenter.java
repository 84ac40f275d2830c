/*
 * Presenter for the home screen, working from a ConnectionManager and a SettingsManager passed in
 * at construction. sendQuitCommand picks one connection, preferring Wifi to Internet, and sends a
 * QUIT action to a fixed target; when no connection exists it does nothing. handleUserClick reads
 * the login flag and the default locale, then calls back one of three methods on the inherited
 * view.
 */
package com.braririo.android.microcoding_air.microcoding.home;

import android.util.Log;

import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.lib.net.Connection;
import com.braririo.lib.net.ConnectionManager;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.util.Logger;

import java.util.List;
import java.util.Locale;

public class MicroCodingHomePresenter extends MicrocodingContracts.ContactPickerView  {
    private static final String TAG = MicroCodingHomePresenter.class.getSimpleName();
    private ConnectionManager connectionManager;
    private SettingsManager settings;

    public MicroCodingHomePresenter(ConnectionManager connectionManager, SettingsManager settingsManager) {
        Log.d(TAG, "MicroCodingHomePresenter connectionManager:" + connectionManager);
        this.connectionManager = connectionManager;
        this.settings = settingsManager;
    }

    @Override
    public void sendQuitCommand() {
        Log.d(TAG, "sendQuitCommand");
        // A null result means neither Wifi nor Internet had a connection, so nothing is sent.
        Connection connection = findWifiOrInternetConnection();
        if (connection != null) {
            Log.d(TAG, "sendQuitCommand connection");
            // A null callback is passed, so nothing here learns whether the send worked.
            connectionManager.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "QUIT")
                    .send((ConnectionManager.SendResultCallback) null);
        }
    }

    private Connection findWifiOrInternetConnection() {
        Connection connection = null;
        // Internet connections are looked up only when the Wifi list is empty, and the first entry
        // of a list is used. For example, two Wifi connections and one Internet connection give
        // the first Wifi one; two empty lists log two warnings and give null.
        List<Connection> wifiList = connectionManager.getConnectionsByType(NetworkType.Wifi); // Prefer Wifi
        if (wifiList.isEmpty()) {
            Logger.warn("No available connection in wifi");
            List<Connection> internetList = connectionManager.getConnectionsByType(NetworkType.Internet);
            if (internetList.isEmpty()) {
                Logger.warn("No available connection in Internet");
            } else {
                connection = internetList.get(0);
            }
        } else {
            connection = wifiList.get(0);
        }
        return connection;
    }

    @Override
    public void handleUserClick() {
        // Being logged in is checked before the locale, so a logged-in user always goes to
        // onEditorContact whatever the language.
        if (settings.get(SettingKeys.LOGGED_IN).booleanValue()) {
            view.onEditorContact(settings.get(SettingKeys.CONTACT));
        } else if (Locale.getDefault().getLanguage() != null && (Locale.getDefault().getLanguage().trim().equals("ja") || Locale.getDefault().getLanguage().trim().equals("ko"))) {
            view.onEditorClosed();
        } else {
            view.loadEditor();
        }
    }
}
