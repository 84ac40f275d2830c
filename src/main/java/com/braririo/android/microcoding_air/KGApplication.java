/*
 * The application object, which wires app-wide services. The static block sets the notification
 * provider before any instance exists. onCreate sets up Realm and registers a DanceListProvider.
 * The ConnectionManager is created lazily and shared. fileListener turns the library's receive
 * callbacks into FileEvent and Message2 events handed to EventDispatcher; these are the event
 * types DanceListProvider subscribes to. startConnection and closeConnection attach and detach
 * that listener for one connection.
 */
package com.braririo.android.microcoding_air;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.braririo.android.DanceListProvider;
import com.braririo.android.microcoding_air.notification.ServiceNotification;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.database.RealmDataMigrate;
import com.braririo.android.microcoding_air.data.database.RealmDataStore;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.data.settings.SettingsManagerImpl;
import com.braririo.android.microcoding_air.event.EventDispatcher;
import com.braririo.android.microcoding_air.event.FileEvent;
import com.braririo.lib.net.Connection;
import com.braririo.lib.net.ConnectionManager;
import com.braririo.lib.net.Message2;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.notification.NotificationHelper;

import io.realm.Realm;

public class KGApplication extends Application {
    private static final String TAG = "KGApplication";
    private SettingsManager settingsManager;
    static {
        NotificationHelper.setProvider(new ServiceNotification());
    }

    private ConnectionManager connectionManager;
    private RealmDataStore dataStore;
    @Override
    public void onCreate() {
        super.onCreate();
        // Realm must be ready before the dance provider or any data store is used, hence the order
        // here.
        initPlaceholder();
        initRealm();

        // The provider registers itself with EventBus in its constructor, so dance replies are
        // handled from application start.
        com.google.blockly.DanceProvider.register(new DanceListProvider(this));
    }

    private void initPlaceholder() {
    }
    public ConnectionManager getConnectionManager(){
        Log.d(TAG,"getConnectionManager: mConnectionManager:"+connectionManager);
        // Created on first use and reused after that, so every caller shares one manager.
        if(connectionManager == null)
        {
            connectionManager = ConnectionManager.ConnectionManagerFactory.create(getApplicationContext(), getPackageName());
            Log.d(TAG,"getConnectionManager: mConnectionManager:"+connectionManager);
        }
        return connectionManager;
    }
    /**
     * Both connect and disconnect post a refresh; errors are only logged.
     */
    ConnectionManager.ConnectCallback connectionListener = new ConnectionManager.ConnectCallback() {
        @Override
        public void onConnected(Connection connection) throws Exception {
            Log.d(TAG,"onConnected");
            EventDispatcher.getInstance().postRefresh();
        }

        @Override
        public void onDisconnected(Connection connection) throws Exception {
            Log.d(TAG,"onDisconnected");
            EventDispatcher.getInstance().postRefresh();
            // The disconnect is also sent as a local broadcast whose action and extra are fixed
            // strings, for receivers registered for that action.
            Intent intent = new Intent();
            intent.setAction("com.braririo.android.kiwigarden.microcoding.MicroCodingActivity");
            intent.putExtra("CONNECTION_STATE_TAG", "CONNECTION_STATE_DISCONNECT");
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }

        @Override
        public void onError(Connection connection, int i) throws Exception {
            Log.d(TAG,"onError");

        }
    };

    /**
     * Each callback wraps its data in a FileEvent (start, progress or done) or passes the message
     * through, and EventDispatcher delivers it; only done events carry the saved file path.
     */
    private ConnectionManager.ReceiveDataCallback fileListener = new ConnectionManager.ReceiveDataCallback() {
        @Override
        public void onReceiveFileStart(Connection connection, Message2 message2) {
            Log.v(TAG, "onFileStart: msg: " + message2);
            FileEvent fileEvent = FileEvent.start(message2);
            EventDispatcher.getInstance().dispatchFile(fileEvent);
        }

        @Override
        public void onReceiveFileProgressUpdated(Connection connection, Message2 message2, double v) {
            Log.v(TAG, "onFileProgress: msg: " + message2 +
                    "progress: " + v);
            FileEvent fileEvent = FileEvent.progress(message2, v);
            EventDispatcher.getInstance().dispatchFile(fileEvent);
        }

        @Override
        public void onReceiveFile(Connection connection, String s, Message2 message2) {
            Log.v(TAG, "onReceiveFile: " + s + "msg: " + message2);
            FileEvent fileEvent = FileEvent.done(message2, s);
            EventDispatcher.getInstance().dispatchFile(fileEvent);
        }

        @Override
        public void onReceiveMessage(Connection connection, Message2 message2) {
            Log.v(TAG, "onReceiveMessage:" + message2.getContentJson());
            EventDispatcher.getInstance().dispatch(message2);
        }
    };

    @Deprecated
    public void setConnection(Connection connection){
        Log.d(TAG,"setConnection");
        // Uses the field directly, so getConnectionManager must have created the manager before
        // this is called.
        connectionManager.addReceiveDataCallback(connection, fileListener);
    }
    void startConnection(Connection connection){
        Log.d(TAG,"setConnection");
        // Same precondition as setConnection: the manager must already exist, or this call fails.
        connectionManager.addReceiveDataCallback(connection, fileListener);
    }
    void closeConnection(Connection connection)
    {
        Log.d(TAG,"setConnection");
        // Removes the receive listener for this connection, after which no file or message events
        // arrive from it.
        connectionManager.removeReceiveDataCallback(connection);
    }
    public SettingsManager getSettings() {
        if (settingsManager == null) {
            settingsManager = new SettingsManagerImpl(this);
            // The listener watches only the NETWORK key and starts listening on Wifi with
            // connectionListener whenever that key changes.
            settingsManager.addListener(new SettingsManager.Listener() {
                @Override
                public SettingKeys[] getWatchedKeys() {
                    return new SettingKeys[]{SettingKeys.NETWORK};
                }

                @Override
                public void onSettingChanged(SettingKeys key) {
                    getConnectionManager().listen(NetworkType.Wifi, connectionListener);
                }
            });
        }
        return settingsManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
    void initRealm() {
        Realm.init(this);
        // Opening the instance once with the migration attached lets Realm apply any pending
        // migration before the data store is created; the instance is closed right after the
        // version is logged.
        Realm realm = Realm.getInstance(DBUtil.getInstance().getRealmConfigurationBuilder()
                .name("microcoding.realm")
                .migration(new RealmDataMigrate(getApplicationContext()))
                .build());
        Log.d(TAG, "realm schemaVersion : " + realm.getVersion());
        realm.close();
        dataStore = new RealmDataStore();
    }
    public RealmDataStore getDataStore() {
        return dataStore;
    }
}
