/*
 * Keeps one process-wide list of remote IConnectionManagerCallback objects and fans connection
 * events out to all of them. Callers register and unregister callbacks, then report events through
 * dispatch, which picks a notify method by numeric request code. Each notify method takes the lock
 * on the callback list, opens a broadcast, calls one callback method on every registered entry and
 * closes the broadcast. As a result, broadcasts from different threads run one after another.
 */
package com.braririo.lib.net;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

class ProxyNotifier {
  /**
   * Created at class load and returned by getInstance, so all users share one callback list.
   */
  private static final ProxyNotifier INSTANCE = new ProxyNotifier();
  /**
   * RemoteCallbackList drops callbacks whose remote process dies and allows only one open
   * broadcast at a time, which is why every broadcast here runs inside synchronized on this
   * object.
   */
  private final RemoteCallbackList<IConnectionManagerCallback> callbacks = new RemoteCallbackList();
  /**
   * True between beginBroadcast and finishBroadcast; left true only when a notify method exits
   * before reaching finishBroadcast.
   */
  private volatile boolean broadcasting = false;

  public static ProxyNotifier getInstance() {
    return INSTANCE;
  }

  public void register(IConnectionManagerCallback callback) {
    this.callbacks.register(callback);
  }

  public void unregister(IConnectionManagerCallback callback) {
    this.callbacks.unregister(callback);
  }

  /**
   * Codes map to callback methods as 1 onConnect, 2 onAccept, 3 onDisconnect, 4 onErrorCode, 32
   * onFileComplete, 33 onFileBegin, 34 onFileProgress, 35 onDataSent, 36 onTelemetry, 48 onMessage
   * and 49 onFileTransfer; any other code is ignored. The args must match the chosen code exactly:
   * dispatch(34, c, "k", "v", 0.5) needs two Strings then a Double. A missing arg or a wrong type
   * throws before any callback runs.
   */
  public void dispatch(int request, Connection connection, Object... args) throws RemoteException {
    switch (request) {
      case 1:
        notifyOnConnect(connection);
        return;
      case 2:
        notifyOnAccept(connection);
        return;
      case 3:
        notifyOnDisconnect(connection);
        return;
      case 4:
        notifyOnCode(connection, ((Integer) args[0]).intValue());
        return;
      case 32:
        notifyOnMessage(connection, (String) args[0]);
        return;
      case 33:
        notifyOnPair(connection, (String) args[0], (String) args[1]);
        return;
      case 34:
        notifyOnPairValue(connection, (String) args[0], (String) args[1], ((Double) args[2]).doubleValue());
        return;
      case 35:
        notifyOnError(connection, (String) args[0]);
        return;
      case 36:
        notifyOnValue(connection, (String) args[0], ((Double) args[1]).doubleValue());
        return;
      case 48:
        notifyOnStatus(connection, (String) args[0]);
        return;
      case 49:
        notifyOnStringInt(connection, (String) args[0], ((Integer) args[1]).intValue());
        return;
      default:
        return;
    }
  }

  // Closes a broadcast left open by an earlier failed notification before starting a new one.
  private int beginBroadcast() {
    if (this.broadcasting) {
      this.callbacks.finishBroadcast();
      Log.d("ProxyNotifier", "setupBroadcast: finishBroadcast");
    }
    this.broadcasting = true;
    Log.d("ProxyNotifier", "setupBroadcast: beginBroadcast");
    // Returns the number of registered callbacks, which bounds the getBroadcastItem loop in each
    // notify method.
    return this.callbacks.beginBroadcast();
  }

  /**
   * Must run once per beginBroadcast; clearing the flag tells the next beginBroadcast there is
   * nothing left to close.
   */
  private void finishBroadcast() {
    this.callbacks.finishBroadcast();
    this.broadcasting = false;
  }

  private void notifyOnConnect(Connection connection) throws RemoteException {
    Log.d("ProxyNotifier", "notifyOnConnect: " + connection);
    // The lock keeps another thread's notify call from starting a broadcast while this one is
    // open.
    synchronized (this.callbacks) {
      int i = beginBroadcast();
      // A RemoteException from one callback is logged and later callbacks are still notified. The
      // next beginBroadcast closes a broadcast left open by any other failure.
      for (int n = 0; n < i; n++) {
        try {
          this.callbacks.getBroadcastItem(n).onConnect(connection);
        } catch (RemoteException e) {
          Log.w("ProxyNotifier", "notifyOnConnect: callback failed", e);
        }
      }
      finishBroadcast();
    }
  }

  private void notifyOnAccept(Connection connection) throws RemoteException {
    Log.d("ProxyNotifier", "notifyOnAccept: " + connection);
    synchronized (this.callbacks) {
      int i = beginBroadcast();
      for (int n = 0; n < i; n++) {
        try {
          this.callbacks.getBroadcastItem(n).onAccept(connection);
        } catch (RemoteException e) {
          Log.w("ProxyNotifier", "notifyOnAccept: callback failed", e);
        }
      }
      finishBroadcast();
    }
  }

  private void notifyOnDisconnect(Connection connection) throws RemoteException {
    synchronized (this.callbacks) {
      int i = beginBroadcast();
      for (int n = 0; n < i; n++) {
        try {
          this.callbacks.getBroadcastItem(n).onDisconnect(connection);
        } catch (RemoteException e) {
          Log.w("ProxyNotifier", "notifyOnDisconnect: callback failed", e);
        }
      }
      finishBroadcast();
    }
  }

  /**
   * Same broadcast pattern as notifyOnConnect, passing the int from dispatch code 4 to onErrorCode
   * on each callback.
   */
  private void notifyOnCode(Connection connection, int code) throws RemoteException {
    synchronized (this.callbacks) {
      int i = beginBroadcast();
      for (int n = 0; n < i; n++) {
        try {
          this.callbacks.getBroadcastItem(n)
              .onErrorCode(connection, code);
        } catch (RemoteException e) {
          Log.w("ProxyNotifier", "notifyOnCode: callback failed", e);
        }
      }
      finishBroadcast();
    }
  }

  /**
   * Delivers the string from dispatch code 32 through each callback's onFileComplete.
   */
  private void notifyOnMessage(Connection connection, String message) throws RemoteException {
    synchronized (this.callbacks) {
      int i = beginBroadcast();
      for (int n = 0; n < i; n++) {
        try {
          this.callbacks.getBroadcastItem(n)
              .onFileComplete(connection, message);
        } catch (RemoteException e) {
          Log.w("ProxyNotifier", "notifyOnMessage: callback failed", e);
        }
      }
      finishBroadcast();
    }
  }

  private void notifyOnPair(Connection connection, String key, String value) throws RemoteException {
    synchronized (this.callbacks) {
      int i = beginBroadcast();
      for (int n = 0; n < i; n++) {
        try {
          this.callbacks.getBroadcastItem(n)
              .onFileBegin(connection, key, value);
        } catch (RemoteException e) {
          Log.w("ProxyNotifier", "notifyOnPair: callback failed", e);
        }
      }
      finishBroadcast();
    }
  }

  private void notifyOnPairValue(Connection connection, String key, String value, double progress )
      throws RemoteException {
    synchronized (this.callbacks) {
      int i = beginBroadcast();
      for (int n = 0; n < i; n++) {
        try {
          this.callbacks.getBroadcastItem(n)
              .onFileProgress(connection, key, value, progress);
        } catch (RemoteException e) {
          Log.w("ProxyNotifier", "notifyOnPairValue: callback failed", e);
        }
      }
      finishBroadcast();
    }
  }

  /**
   * Delivers the string from dispatch code 35 through each callback's onDataSent.
   */
  private void notifyOnError(Connection connection, String errorText) throws RemoteException {
    synchronized (this.callbacks) {
      int i = beginBroadcast();
      for (int n = 0; n < i; n++) {
        try {
          this.callbacks.getBroadcastItem(n).onDataSent(connection, errorText);
        } catch (RemoteException e) {
          Log.w("ProxyNotifier", "notifyOnError: callback failed", e);
        }
      }
      finishBroadcast();
    }
  }

  /**
   * Forwards key and value from dispatch code 36 to onTelemetry.
   */
  private void notifyOnValue(Connection connection, String key, double value) throws RemoteException {
    synchronized (this.callbacks) {
      int i = beginBroadcast();
      for (int n = 0; n < i; n++) {
        try {
          this.callbacks.getBroadcastItem(n)
              .onTelemetry(connection, key, value);
        } catch (RemoteException e) {
          Log.w("ProxyNotifier", "notifyOnValue: callback failed", e);
        }
      }
      finishBroadcast();
    }
  }

  /**
   * Delivers the string from dispatch code 48 through each callback's onMessage.
   */
  private void notifyOnStatus(Connection connection, String remainingTime) throws RemoteException {
    synchronized (this.callbacks) {
      int i = beginBroadcast();
      for (int n = 0; n < i; n++) {
        try {
          this.callbacks.getBroadcastItem(n).onMessage(connection, remainingTime);
        } catch (RemoteException e) {
          Log.w("ProxyNotifier", "notifyOnStatus: callback failed", e);
        }
      }
      finishBroadcast();
    }
  }

  /**
   * Forwards the path and the int from dispatch code 49 to onFileTransfer in that argument order.
   */
  private void notifyOnStringInt(Connection connection, String filePath, int id)
      throws RemoteException {
    synchronized (this.callbacks) {
      int i = beginBroadcast();
      for (int n = 0; n < i; n++) {
        try {
          this.callbacks.getBroadcastItem(n)
              .onFileTransfer(connection, filePath, id);
        } catch (RemoteException e) {
          Log.w("ProxyNotifier", "notifyOnStringInt: callback failed", e);
        }
      }
      finishBroadcast();
    }
  }
}
