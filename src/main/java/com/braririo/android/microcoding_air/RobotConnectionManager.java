/*
 * Keeps one app-wide robot connection: a Wi-Fi scan collects devices of type "robot" into a
 * name-sorted set published as LiveData, connect opens a link to one chosen device, and the robot
 * is then asked for its feature config before the state becomes CONNECTED. Connection callbacks
 * are matched against targetDevice and replayed on the main thread, where all state fields are
 * changed. One timer guards each phase: 90 s for connecting, then 10 s (cut to 3 s once the
 * request is sent) for the config reply, after which the robot counts as connected anyway.
 * EventBus messages deliver the config reply and update whether the coding app is present, and the
 * last chosen device can be saved to and restored from shared preferences as JSON.
 */
package com.braririo.android.microcoding_air;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.braririo.android.microcoding_air.utils.TransportTypeAdapter;
import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.Connection;
import com.braririo.lib.net.ConnectionManager;
import com.braririo.lib.net.Message2;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.ParcelableStringMap;
import com.braririo.lib.net.RequestBuilder;
import com.braririo.lib.util.Logger;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class encapsulates robot connection management.
 * It supplies an convenient API for client, so clients can
 * - scan for available robots,
 * - connect to a specific robot
 * - retrieve the state of robot's connection
 */
public final class RobotConnectionManager {
    /**
     * Taken from the application object in the constructor; scanning, connecting, disconnecting
     * and channel opening all go through it.
     */
    private final ConnectionManager connector;
    /**
     * Set on the main thread when the target's connection comes up and cleared by disconnect,
     * errors and resetConnection; while non-null, getSender opens real channels instead of
     * returning DummySender.
     */
    private Connection connectedRobot;

    public enum ConnectionState {NO_CONNECTION, CONNECTING, VERSION_CHECKING, CONNECTED}

    /**
     * Created lazily by getInstance.
     */
    private static RobotConnectionManager sInstance = null;

    private final Context appContext;
    /**
     * Ordered by case-insensitive name, and the TreeSet uses this comparator for contains and add,
     * so two devices whose names differ only in case count as one: after "Robot1" is found, a
     * later "robot1" is dropped.
     */
    private final Set<ConnectableDevice> scannedDevices = new TreeSet<>(new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((ConnectableDevice) o1, (ConnectableDevice) o2);
        }

        public int compareNames(ConnectableDevice device1, ConnectableDevice device2) {
            return device1.getName().compareToIgnoreCase(device2.getName());
        }
    });
    /**
     * The same set instance is posted after each addition; startScan sets it to null so observers
     * see the old list cleared.
     */
    private final MutableLiveData<Set<ConnectableDevice>> scannedDevicesLiveData = new MutableLiveData<>();
    private final ConnectionManager.ScanCallback scanCallback = new ConnectionManager.ScanCallback() {
        @Override
        public void onDeviceFound(ConnectableDevice device) {
            Log.d("caltest", "onScanned: device:+ " + device);
            // Only robot-type devices not yet in the set are published, with postValue because the
            // callback may arrive off the main thread.
            if (TextUtils.equals("robot", device.getDeviceType()) && !scannedDevices.contains(device)) {
                Log.d("caltest", "onScanned: device:- " + device);
                Log.d("RobotConnectionManager", "onScanned: device: " + device);
                scannedDevices.add(device);
                scannedDevicesLiveData.postValue(scannedDevices);
                // When nothing observes the scan results any more, the scan is stopped from inside
                // the callback.
                if (!scannedDevicesLiveData.hasActiveObservers())
                    stopScan();
            }
        }
    };
    private final MutableLiveData<ConnectionState> connectionState = new MutableLiveData<>();
    /**
     * Cleared by every connection-state change through the source added in the constructor, and
     * set by EventBus messages about the coding app.
     */
    private final MediatorLiveData<Boolean> mcPresent = new MediatorLiveData<>();

    /**
     * Runs when a guard timer ends on the main thread. If a connection exists, only the config
     * reply is missing, so the state goes straight to CONNECTED with mcInfo left as it is;
     * otherwise the connect attempt itself ran out of time and everything is reset.
     */
    private class TimeoutAction implements Action {
        @Override
        public void run() {
            Log.d("RobotConnectionManager","[Timeout] connection timeout run");
            if (connectedRobot != null) {
                // Connected but no mc info arrived: treat the robot as connected
                Log.d("RobotConnectionManager","[Timeout] connection timeout when getting mc info");
                // The timer has already fired, so only the reference is dropped.
                timeoutDisposable = null;
                connectionState.setValue(ConnectionState.CONNECTED);
            } else {
                Log.d("RobotConnectionManager","[Timeout] connection timeout when connecting");
                resetConnection();
            }
        }
    }

    private final ConnectionManager.ConnectCallback connectionCallback = new ConnectionManager.ConnectCallback() {
        // The connection layer may report connections this class did not ask for; only one whose
        // peer address equals the target device's address is handled. Once resetConnection clears
        // targetDevice, every later callback is skipped.
        private boolean isTargetConnection(Connection connection) {
            if (targetDevice == null)
                return false;
            return TextUtils.equals(targetDevice.getAddress(), connection.getPeerAddress());
        }

        @Override
        public void onConnected(Connection connection) {
            if (!isTargetConnection(connection)) {
                Log.w("RobotConnectionManager", "onConnected: but skip: " + connection);
                // Connections to any other peer are closed at once so only the target stays open.
                connector.disconnect(connection);
            } else {
                // Moved to the main thread because the state fields and setValue are used only
                // there.
                AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("RobotConnectionManager", "onConnected: " + String.valueOf(connection));
                        connectedRobot = connection;
                        Log.d("RobotConnectionManager", "isServiceConnected: " + connector.isServiceAvailable());

                        ((KGApplication) appContext).startConnection(connection);

                        // Starts the second phase, which switches the state to VERSION_CHECKING.
                        requestMcInfo();
                    }
                });
            }
        }

        @Override
        public void onDisconnected(Connection connection) {
            if (!isTargetConnection(connection)) {
                Log.w("RobotConnectionManager", "onDisconnected: but skip: " + connection);
            } else {
                AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("RobotConnectionManager", "onDisconnected: " + String.valueOf(connectedRobot) + ", " + String.valueOf(connection));
                        // The field is cleared only if the dropped connection is the current one;
                        // resetConnection then returns to NO_CONNECTION either way.
                        if (connection == connectedRobot)
                            connectedRobot = null;
                        resetConnection();
                        ((KGApplication) appContext).closeConnection(connection);
                        // Errors from the application's listener are logged so they cannot escape
                        // the scheduled runnable.
                        try {
                            ((KGApplication) appContext).connectionListener.onDisconnected(connection);
                        } catch (Exception e) {
                            Log.e("RobotConnectionManager", "onDisconnected: " + e);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(Connection connection, int errorCode) {
            // Handled like a disconnect, except that the application's connection listener is not
            // told.
            if (!isTargetConnection(connection)) {
                Log.w("RobotConnectionManager", "onError: but skip: " + connection);
            } else {
                AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("RobotConnectionManager", "onError: " + String.valueOf(connection) + ", " + errorCode);
                        if (connection == connectedRobot)
                            connectedRobot = null;
                        resetConnection();
                        ((KGApplication) appContext).closeConnection(connection);
                    }
                });
            }
        }
    };


    private RobotConnectionManager(Context context) {
        // The application context is kept so the singleton holds no Activity.
        this.appContext = context.getApplicationContext();
        connector = ((KGApplication)this.appContext).getConnectionManager();

        connectionState.setValue(ConnectionState.NO_CONNECTION);

        // Because observeForever below makes the mediator active, this source delivers the current
        // NO_CONNECTION at once and mcPresent starts as false; after that every state change, even
        // to CONNECTED, clears it until a message sets it again.
        mcPresent.addSource(connectionState, new Observer<ConnectionState>() {
            @Override
            public void onChanged(ConnectionState state) {
                mcPresent.setValue(false);
            }
        });

        // A permanent observer keeps the mediator active, so its source keeps firing even when no
        // UI observes it.
        mcPresent.observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean present) {
                Logger.debug("mcPresent: " + present);
            }
        });

        // Subscribes onEvent, which receives Message2 events on the main thread.
        EventBus.getDefault().register(this);
    }

    /**
     * Creates the instance on the first call; later calls ignore the context argument.
     */
    public static RobotConnectionManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new RobotConnectionManager(context);
        return sInstance;
    }

    /**
     * Stops any running scan and clears earlier results before starting a new Wi-Fi scan; uses
     * setValue, so it must be called on the main thread.
     */
    public void startScan() {
        Log.d("RobotConnectionManager", "startScanRobot");
        stopScan();
        scannedDevices.clear();
        scannedDevicesLiveData.setValue((Set<ConnectableDevice>)null);

        connector.startScan(NetworkType.Wifi, scanCallback, null);
    }

    public void stopScan() {
        Log.d("caltest", "stopScanRobot");
        Log.d("RobotConnectionManager", "stopScanRobot");
        connector.stopScan(NetworkType.Wifi);
    }

    public LiveData<Set<ConnectableDevice>> getScannedDevices() {
        return scannedDevicesLiveData;
    }

    /**
     * False while VERSION_CHECKING, even though a connection already exists.
     */
    public boolean isConnected() {
        return connectionState.getValue() == ConnectionState.CONNECTED;
    }

    public boolean isMcPresent() {
        Boolean present = mcPresent.getValue();
        // A null value, before any state change, counts as absent.
        return present != null && present.booleanValue();
    }

    public LiveData<Boolean> getMcPresentLiveData() {
        return mcPresent;
    }

    public LiveData<ConnectionState> getConnectionState() {
        return connectionState;
    }

    public Connection getConnectedRobot() {
        return connectedRobot;
    }

    /**
     * Device passed to the latest connect; used to filter connection callbacks and cleared by
     * resetConnection and disconnect.
     */
    private ConnectableDevice targetDevice;

    /**
     * The name is given only in the CONNECTED state.
     */
    public String getTargetDeviceName() {
        return connectionState.getValue() == ConnectionState.CONNECTED && targetDevice != null
            ? targetDevice.getName()
            : null;
    }

    /**
     * Tracks the background connect call, so a new connect or a reset can cancel it.
     */
    private Disposable connectDisposable;
    /**
     * At most one guard timer is live; each phase disposes the old one before starting its own.
     */
    private Disposable timeoutDisposable;

    /**
     * Accepted in every state except CONNECTED, so a call made while CONNECTING or
     * VERSION_CHECKING retargets to the new device. Uses setValue, so it must run on the main
     * thread.
     */
    public void connect(ConnectableDevice device) {
        if (connectionState.getValue() == ConnectionState.CONNECTED)
            throw new IllegalStateException("MUST disconnect previous connection first");

        connectionState.setValue(ConnectionState.CONNECTING);

        Log.d("RobotConnectionManager", "connect: " + device);
        targetDevice = device;
        // Reset disposable
        if (connectDisposable != null) {
            connectDisposable.dispose();
            connectDisposable = null;
        }

        // The blocking connect call runs on an io thread. Its outcome arrives later through
        // connectionCallback; this Completable reports only an exception thrown by the call
        // itself.
        connectDisposable = Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                // A device with no connector port uses the plain connect; otherwise the port is
                // passed as a "port" parameter.
                if (TextUtils.isEmpty(device.getConnectorPort()))
                    connector.connect(device.getType(), device.getAddress(), connectionCallback);
                else {
                    ParcelableStringMap params = new ParcelableStringMap();
                    params.putValue("port", device.getConnectorPort());
                    connector.connect(device.getType(), device.getAddress(), params, connectionCallback);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe(
            new Action() {
                @Override
                public void run() {

                }
            },
            new Consumer<Throwable>() {
                @Override
                public void accept(Throwable err) {
                    // Runs on the io thread, so the state is posted rather than set.
                    Log.e("RobotConnectionManager", "Could not connect: " + err);
                    timeoutDisposable = null;
                    connectionState.postValue(ConnectionState.NO_CONNECTION);
                }
            });

        // time out
        if (timeoutDisposable != null) {
            timeoutDisposable.dispose();
            timeoutDisposable = null;
        }
        // 90 s guard for the connect phase; requestMcInfo replaces it with a shorter one once
        // onConnected fires.
        timeoutDisposable = Completable.timer(CONNECTION_TIMEOUT, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(new TimeoutAction());
    }

    /**
     * With no connection this only resets. Otherwise targetDevice is cleared first, so the
     * onDisconnected callback triggered by connector.disconnect fails the target check and is
     * skipped; the application is told to close the connection here instead.
     */
    public void disconnect() {
        Log.d("RobotConnectionManager", "disconnect");
        if (connectedRobot == null) {
            resetConnection();
        } else {
            targetDevice = null;
            Connection connection = connectedRobot;
            connector.disconnect(connection);
            resetConnection();
            ((KGApplication) appContext).closeConnection(connection);
        }
    }

    /**
     * Drops the target and connection, cancels the pending connect and timer, and returns to
     * NO_CONNECTION; off the main thread the state is posted, because setValue there would throw.
     */
    private void resetConnection() {
        targetDevice = null;
        connectedRobot = null;
        if (connectDisposable != null) {
            connectDisposable.dispose();
            connectDisposable = null;
        }
        if (timeoutDisposable != null) {
            timeoutDisposable.dispose();
            timeoutDisposable = null;
        }

        if (Looper.myLooper() == Looper.getMainLooper())
            connectionState.setValue(ConnectionState.NO_CONNECTION);
        else
            connectionState.postValue(ConnectionState.NO_CONNECTION);
    }

    /**
     * Returned when nothing is connected: builder calls are ignored and return the same object,
     * send reports failure through onFail, and asObservable errors once subscribed.
     */
    private static class DummySender implements RequestBuilder {
        @Override
        public RequestBuilder withAppendFile(String tmpFilePath) {
            return this;
        }
        @Override
        public RequestBuilder withTarget(String target) {
            return this;
        }
        @Override
        public RequestBuilder withParam(String key, String value) {
            return this;
        }
        @Override
        public RequestBuilder withParam(String key, boolean value) {
            return this;
        }
        @Override
        public RequestBuilder withParam(String key, int value) {
            return this;
        }
        @Override
        public RequestBuilder withParam(String key, long value) {
            return this;
        }
        @Override
        public void send(ConnectionManager.SendResultCallback callback) {
            try {
                // Exceptions thrown by the caller's callback are swallowed here.
                callback.onFail(new IllegalStateException("This is DummySendHandler."));
            } catch (Exception ex) {
                // ignore
            }
        }
        @Override
        public io.reactivex.Observable<Double> asObservable(){
            return io.reactivex.Observable.fromCallable(new Callable<Double>() {
                @Override
                public Double call() throws Exception {
                    throw new IllegalStateException("This is DummySendHandler.");
                }
            });
        }
    }

    /**
     * Each call opens a new channel on the current connection.
     */
    public RequestBuilder getSender() {
        if (connectedRobot == null) {
            Log.w("RobotConnectionManager", "sendOver: dummy");
            return new DummySender();
        } else {
            return connector.openChannel(connectedRobot);
        }
    }

    /**
     * Null unless CONNECTED; also null when the reply was empty, could not be parsed, or never
     * came before the timeout.
     */
    public FeatureConfig getMcInfo() {
        return connectionState.getValue() == ConnectionState.CONNECTED && connectedRobot != null
            ? mcInfo : null;
    }

    /**
     * Both timeouts are in seconds: connect phase and config-request phase.
     */
    private static final long CONNECTION_TIMEOUT = 90;
    private static final long VERSION_CHECK_TIMEOUT = 10;

    private FeatureConfig mcInfo;

    /**
     * Runs on the main thread. A message with no recognised action falls through and does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message2 message) {
        String msgAction = message.getContentString("action");
        switch (msgAction) {
            case "":
                String packageName = message.getContentString("package");
                message.getContentString("class");
                // A message without a package leaves mcPresent unchanged; any package other than
                // the coding app's clears it.
                if (!TextUtils.isEmpty(packageName)) {
                    switch (packageName) {
                        case "com.braririo.app.microcoding":
                            mcPresent.setValue(true);
                            break;
                        default:
                            mcPresent.setValue(false);
                            break;
                    }
                }
                break;
            case "MC_START":
                mcPresent.setValue(true);
                break;
            case "MC_QUIT":
                mcPresent.setValue(false);
                break;
            case "mc_info":
                // Stop timeout
                if (timeoutDisposable != null) {
                    timeoutDisposable.dispose();
                    timeoutDisposable = null;
                }
                if (connectionState.getValue() == ConnectionState.VERSION_CHECKING) {

                    Log.d("RobotConnectionManager", "onEvent: ACTION_MC_INFO");
                    String result = message.getContentString("mc_info");
                    // Cleared first so an empty or malformed reply leaves it null; in both cases
                    // the state still becomes CONNECTED.
                    mcInfo = null;
                    Log.d("RobotConnectionManager", "Robot mc info: " + result);
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            Gson gson = new Gson();
                            mcInfo = gson.fromJson(result, FeatureConfig.class);
                        } catch (JsonSyntaxException e) {
                            Log.d("RobotConnectionManager", "Parse mc info failed: " + e);
                        }
                    }
                    connectionState.postValue(ConnectionState.CONNECTED);
                }
                break;
            default:
                break;
        }
    }

    @SuppressLint("CheckResult")
    private void requestMcInfo() {
        Log.d("RobotConnectionManager", "Send get mc info command");
        connectionState.setValue(ConnectionState.VERSION_CHECKING);

        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("com.braririo.app.microcoding.config").build();

        // Asks the robot's content provider for its config; the reply comes back as an "mc_info"
        // event to onEvent, not through this callback.
        getSender()
            .withTarget("android://content-provider")
            .withParam("action", "get_mc_info")
            .withParam("sender", "com.braririo.android.kiwigarden.microcoding.MicroCodingNewProgramPresenter")
            .withParam("content-uri", uri.toString())
            .send(new ConnectionManager.SendResultCallback() {
                @Override
                public void onSuccess() {
                    // Because this runs as a later main-thread task, it replaces the 10 s timer
                    // set at the end of requestMcInfo: once the robot has accepted the request,
                    // only 3 s more are allowed for the reply.
                    AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                        @Override
                        public void run() {
                            if (connectionState.getValue() == ConnectionState.VERSION_CHECKING) {
                                Log.d("RobotConnectionManager", "Send get mc info command successfully");
                                // Reset timeout
                                if (timeoutDisposable != null) {
                                    timeoutDisposable.dispose();
                                    timeoutDisposable = null;
                                }
                                // time out
                                timeoutDisposable = Completable.timer(3L, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(new TimeoutAction());
                            }
                        }
                    });
                }

                @Override
                public void onProgress(double progress) {

                }

                @Override
                public void onFail(final Throwable error) {
                    AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                        @Override
                        public void run() {
                            // If the request cannot be sent, the robot is treated as connected
                            // without config, and the guard timer is cancelled so it does not fire
                            // later.
                            if (connectionState.getValue() == ConnectionState.VERSION_CHECKING) {
                                Log.e("RobotConnectionManager", "loadMCInfoFromRobot onFail: " + String.valueOf(error));
                                // Stop timeout
                                if (timeoutDisposable != null) {
                                    timeoutDisposable.dispose();
                                    timeoutDisposable = null;
                                }
                                connectionState.postValue(ConnectionState.CONNECTED);
                            }
                        }
                    });
                }
            });

        // Clean up
        if (timeoutDisposable != null) {
            timeoutDisposable.dispose();
            timeoutDisposable = null;
        }

        // time out
        timeoutDisposable = Completable.timer(VERSION_CHECK_TIMEOUT, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(new TimeoutAction());
    }

    /**
     * Preferences file and key holding the last device as JSON.
     */
    private static final String PREF_LAST_CONNECTION_INFO = "LAST_CONNECTION_INFO";
    private static final String KEY_JSON_OF_DEVICE = "JSON_DEVICE";

    /**
     * A null device removes the saved entry. NetworkType fields need TransportTypeAdapter, and
     * getLastDevice must use the same adapter to read the JSON back.
     */
    public void saveLastDevice(ConnectableDevice device) {
        SharedPreferences pref = appContext.getSharedPreferences(PREF_LAST_CONNECTION_INFO, Context.MODE_PRIVATE);

        if (device == null) {
            pref.edit().remove(KEY_JSON_OF_DEVICE).apply();
        } else {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(NetworkType.class, new TransportTypeAdapter());
            Gson gson = gsonBuilder.create();
            String json = gson.toJson(device);
            pref.edit().putString(KEY_JSON_OF_DEVICE, json).apply();
        }
    }

    /**
     * Returns null when nothing is saved; JSON that cannot be parsed is removed, so it is not read
     * again.
     */
    public ConnectableDevice getLastDevice() {
        SharedPreferences pref = appContext.getSharedPreferences(PREF_LAST_CONNECTION_INFO, Context.MODE_PRIVATE);
        String jsonOfDevice = pref.getString(KEY_JSON_OF_DEVICE, null);
        ConnectableDevice device = null;
        if (!TextUtils.isEmpty(jsonOfDevice)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(NetworkType.class, new TransportTypeAdapter());
            Gson gson = gsonBuilder.create();
            try {
                device = gson.fromJson(jsonOfDevice, ConnectableDevice.class);
            } catch (JsonSyntaxException err) {
                pref.edit().remove(KEY_JSON_OF_DEVICE).apply();
            }
        }
        return device;
    }
}
