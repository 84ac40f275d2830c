/*
 * Binds to a connection-manager service in the given package, forwards scan, listen, connect, send
 * and disconnect requests to it, and relays the service's callbacks to one ConnectionListener.
 * While no service interface is held, each request is wrapped in a Runnable and queued. When the
 * binding completes, the proxy registers itself as the service's callback, reports a connected
 * status to the listener and replays the queue in order. Losing the binding sets the service
 * reference back to null, so later requests queue again until the next onServiceConnected. The
 * listener must be set before the service starts sending callbacks, because the callback methods
 * call it directly.
 */
package com.braririo.lib.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One object plays both roles: it wraps outgoing requests, and, because it extends the callback
 * Stub, it is the Binder object passed to registerCallback that receives the service's events.
 */
class ConnectionManagerProxy extends IConnectionManagerCallback.Stub {
    private static final String TAG = "ConnectionManagerProxy";

    /**
     * Status codes raised locally about the binding itself. They reach listener.onStatus through
     * the same method as the event codes the service sends through the callback.
     */
    private static final int EVT_BINDER_CONNECTED = 4097;
    private static final int EVT_BINDER_LOST      = 4096;

    /**
     * The application context is kept so that the binding and its ServiceConnection live with the
     * application rather than with the caller's component.
     */
    private final Context        appContext;

    /**
     * Read by the ServiceConnection, which checks it for null, and by every callback method below,
     * which does not.
     */
    private ConnectionListener   listener;

    // Requests made before the service is bound; replayed once it connects.
    private Queue<Runnable>      pendingTasks    = new ConcurrentLinkedQueue<Runnable>();
    private Intent               serviceIntent;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every request method
     * tests it to choose between calling the service now and queueing the call.
     */
    private ConnectionManagerService2 service;
    /**
     * False means the system refused the binding, in which case onServiceConnected does not run
     * and queued requests stay queued.
     */
    private boolean bound = false;

    interface ConnectionListener {
        void onStatus(int event);
        void onErrorCode(Connection connection, int errorCode);
        void onMessage(Connection connection, String message);
        void onDataSent(Connection connection, String message);
        void onFileTransfer(Connection connection, String fileName, int progress);
        void onFileBegin(Connection connection, String fileName, String localPath);
        void onFileProgress(Connection connection, String fileName, String localPath, double confidence);
        void onFileComplete(Connection connection, String fileName);
        void onTelemetry(Connection connection, String recordName, double frameId);
        void onConnect(Connection connection);
        void onAccept(Connection connection);
        void onDisconnect(Connection connection);
    }

    /**
     * Binding starts here but completes asynchronously, so requests issued right after
     * construction normally land in pendingTasks first.
     */
    ConnectionManagerProxy(Context context, String packageName) {
        appContext = context.getApplicationContext();
        bindRemoteService(appContext, packageName, "com.braririo.lib.net.ConnectionManagerService");
    }

    private void bindRemoteService(Context context, String packageName, String clazz) {
        serviceIntent = new Intent().setClassName(packageName, clazz);
        // The service is started before binding so that it runs as a started service as well as a
        // bound one; ContextCompat uses startForegroundService on API 26 and later and
        // startService below that.
        ContextCompat.startForegroundService(context, serviceIntent);
        // BIND_AUTO_CREATE creates the service if it isn't running; the return value only says
        // whether the bind was accepted, and the interface itself arrives later in
        // onServiceConnected.
        bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "mIsBound=" + bound + ", " + packageName + "/" + clazz);
    }

    @Override
    public boolean isBinderAlive() {
        return super.isBinderAlive();
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Each request method follows this pattern: with no service, it queues a Runnable that
     * captures the arguments and later re-enters the same method, which then finds service set and
     * makes the call. NetworkType crosses the binder as the integer from NetworkType.toIndex.
     */
    public void startScan(final NetworkType type, final ParcelableStringMap options) {
        if (service == null) {
            Log.v(TAG, "startScan: binder not ready, pending this request");
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    startScan(type, options);
                }
            });
        } else {
            try {
                service.startScan(NetworkType.toIndex(type), options);
            } catch (RemoteException e) {
                Log.e(TAG, "startScan: failed to start scanning: " + type.name(), e);
            }
        }
    }

    public void stopScan(final NetworkType type) {
        if (service == null) {
            Log.v(TAG, "stopScan: binder not ready, pending this request");
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    stopScan(type);
                }
            });
        } else {
            try {
                service.stopScan(NetworkType.toIndex(type));
            } catch (RemoteException e) {
                Log.e(TAG, "stopScan: failed to stop scanning: " + type.name(), e);
            }
        }
    }

    public void connect(final NetworkType type, final String address, final ParcelableStringMap options) {
        if (service == null) {
            Log.v(TAG, "connect: binder not ready, pending this request");
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    connect(type, address, options);
                }
            });
        } else {
            try {
                service.connect(NetworkType.toIndex(type), address, options);
            } catch (RemoteException e) {
                Log.e(TAG, "connect: failed to connect to " + address + " via " + type.name(), e);
            }
        }
    }

    public void disconnect(final Connection connection) {
        if (service == null) {
            Log.v(TAG, "disconnect: binder not ready, pending this request");
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    disconnect(connection);
                }
            });
        } else {
            try {
                // disconnect sends both the type index and the connection id, whereas sendMessage
                // and sendFile send only the id.
                service.disconnect(NetworkType.toIndex(connection.getType()), connection.getId());
            } catch (RemoteException e) {
                Log.e(TAG, "disconnect: failed to disconnect the connection: [" + connection.getType() + "]" + connection.getId(), e);
            }
        }
    }

    public void startListen(final NetworkType type) {
        if (service == null) {
            Log.v(TAG, "startListen: binder not ready, pending this request");
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    startListen(type);
                }
            });
        } else {
            try {
                service.startListen(NetworkType.toIndex(type));
            } catch (RemoteException e) {
                Log.e(TAG, "startListen: failed to start listening " + type.name(), e);
            }
        }
    }

    public void sendMessage(final Connection connection, final String message) {
        if (service == null) {
            Log.v(TAG, "sendMessage: binder not ready, pending this request");
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    sendMessage(connection, message);
                }
            });
        } else {
            try {
                service.sendMessage(connection.getId(), message);
            } catch (RemoteException e) {
                Log.e(TAG, "sendMessage: failed to start " + message, e);
            }
        }
    }

    public void sendFile(final Connection connection, final String remotePath, final String localPath, final String remoteDirPath) {
        if (service == null) {
            Log.v(TAG, "sendFile: binder not ready, pending this request");
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    sendFile(connection, remotePath, localPath, remoteDirPath);
                }
            });
        } else {
            try {
                service.sendFile(connection.getId(), remotePath, localPath, remoteDirPath);
            } catch (RemoteException e) {
                Log.e(TAG, "sendFile: failed to start file: " + localPath, e);
            }
        }
    }

    /**
     * Receives the binding's lifecycle from the system. Each connect sets service, and each
     * disconnect clears it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "onServiceConnected: " + className.toString());
            service = ConnectionManagerService2.Stub.asInterface(binder);
            try {
                if (service != null) {
                    // The callback is registered before the connected status is reported and
                    // before the replay, so events caused by the replayed requests already have a
                    // receiver.
                    service.registerCallback(ConnectionManagerProxy.this);
                    if (listener != null) {
                        listener.onStatus(EVT_BINDER_CONNECTED);
                    }
                    // Because service is now non-null, each task calls the service directly
                    // instead of queueing itself again; the queue is emptied only after every task
                    // has run.
                    if (!pendingTasks.isEmpty()) {
                        for (Runnable task : pendingTasks) {
                            task.run();
                        }
                        pendingTasks.clear();
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG, "registerCallback", e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (listener != null) {
                listener.onStatus(EVT_BINDER_LOST);
            }
            service = null;
        }
    };

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        try {
            return super.onTransact(code, data, reply, flags);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected remote exception", e);
            throw e;
        }
    }

    @Override
    public void onStatus(int event) throws RemoteException {
        // Receives the service's own status events and passes them to the same listener method
        // that gets EVT_BINDER_CONNECTED and EVT_BINDER_LOST.
        listener.onStatus(event);
    }

    @Override
    public void onConnect(Connection connection) throws RemoteException {
        Log.d(TAG, "onConnect: " + connection);
        listener.onConnect(connection);
    }

    @Override
    public void onAccept(Connection connection) throws RemoteException {
        Log.d(TAG, "onAccept: " + connection);
        listener.onAccept(connection);
    }

    @Override
    public void onDisconnect(Connection connection) throws RemoteException {
        listener.onDisconnect(connection);
    }

    @Override
    public void onErrorCode(Connection connection, int code) throws RemoteException {
        listener.onErrorCode(connection, code);
    }

    @Override
    public void onMessage(Connection connection, String message) throws RemoteException {
        listener.onMessage(connection, message);
    }

    @Override
    public void onFileTransfer(Connection connection, String fileName, int progress) throws RemoteException {
        listener.onFileTransfer(connection, fileName, progress);
    }

    @Override
    public void onFileComplete(Connection connection, String localPath) throws RemoteException {
        listener.onFileComplete(connection, localPath);
    }

    @Override
    public void onFileBegin(Connection connection, String fileName, String localPath) throws RemoteException {
        listener.onFileBegin(connection, fileName, localPath);
    }

    @Override
    public void onFileProgress(Connection connection, String fileName, String localPath, double confidence) throws RemoteException {
        listener.onFileProgress(connection, fileName, localPath, confidence);
    }

    @Override
    public void onDataSent(Connection connection, String message) throws RemoteException {
        listener.onDataSent(connection, message);
    }

    @Override
    public void onTelemetry(Connection connection, String recordName, double frameId) throws RemoteException {
        listener.onTelemetry(connection, recordName, frameId);
    }
}
