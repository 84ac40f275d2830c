/*
 * Defines a Binder interface for a connection service, with Stub as the service side and Proxy as
 * the client side. A client gets an instance from Stub.asInterface. Each Proxy method writes the
 * interface token and its arguments into a Parcel and sends it under a fixed transaction code.
 * Stub.onTransact checks the token, reads the same fields in the same order and calls the matching
 * abstract method on the implementing subclass. Every Proxy call is sent one-way with no reply
 * Parcel, so the caller does not wait for the service and gets no return value or remote exception
 * back.
 */
package com.braririo.lib.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ConnectionManagerService2 extends IInterface {

  /**
   * Subclasses implement the interface methods; a Stub instance is both the local service object
   * and the Binder that receives transactions from other processes.
   */
  public static abstract class Stub extends Binder implements ConnectionManagerService2 {
    /**
     * Written as the first field of every request and checked on receipt, and also returned for
     * the descriptor query in onTransact. Both ends must use the identical string, and
     * attachInterface and queryLocalInterface key the local lookup on it.
     */
    private static final String DESCRIPTOR = "com.braririo.lib.net.IConnectionManagerService";
    /**
     * Transaction codes 1 to 13, one per method. Proxy passes the same numbers as literals, so
     * changing a constant here without changing the matching transact call breaks the pairing.
     */
    static final int TRANSACTION_stopScan = 5;
    static final int TRANSACTION_bind = 10;
    static final int TRANSACTION_unbind = 11;
    static final int TRANSACTION_startListen = 8;
    static final int TRANSACTION_registerCallback = 1;
    static final int TRANSACTION_disconnect = 7;
    static final int TRANSACTION_stopListen = 9;
    static final int TRANSACTION_sendMessage = 12;
    static final int TRANSACTION_sendFile = 13;
    static final int TRANSACTION_startRequest = 3;
    static final int TRANSACTION_connect = 6;
    static final int TRANSACTION_startScan = 4;
    static final int TRANSACTION_unregisterCallback = 2;

    private static class Proxy implements ConnectionManagerService2 {
      private IBinder mRemote;

      Proxy(IBinder iBinder) {
        this.mRemote = iBinder;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      public void registerCallback(IConnectionManagerCallback iConnectionManagerCallback)
          throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          // A null callback is sent as a null Binder instead of failing here.
          obtain.writeStrongBinder(
              iConnectionManagerCallback != null ? iConnectionManagerCallback.asBinder() : null);
          // Flag 1 is IBinder.FLAG_ONEWAY, which is why the reply Parcel can be null: transact
          // returns without waiting for the service to run registerCallback.
          this.mRemote.transact(1, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      public void unregisterCallback(IConnectionManagerCallback iConnectionManagerCallback)
          throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeStrongBinder(
              iConnectionManagerCallback != null ? iConnectionManagerCallback.asBinder() : null);
          this.mRemote.transact(2, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      public void startRequest(int i, ParcelableStringMap parcelableStringMap)
          throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeInt(i);
          // A nullable map is encoded as a presence int followed by the map's own fields: 1 then
          // the payload, or just 0. onTransact reads the int first and only builds a map when it
          // is nonzero, so startRequest(2, null) sends token, 2, 0.
          if (parcelableStringMap != null) {
            obtain.writeInt(1);
            parcelableStringMap.writeToParcel(obtain, 0);
          } else {
            obtain.writeInt(0);
          }
          this.mRemote.transact(3, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      public void startScan(int i, ParcelableStringMap parcelableStringMap)
          throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeInt(i);
          if (parcelableStringMap != null) {
            obtain.writeInt(1);
            parcelableStringMap.writeToParcel(obtain, 0);
          } else {
            obtain.writeInt(0);
          }
          this.mRemote.transact(4, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      public void stopScan(int i) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeInt(i);
          this.mRemote.transact(5, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      public void connect(int i, String str, ParcelableStringMap parcelableStringMap)
          throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeInt(i);
          // connect is the only call mixing all three field kinds; onTransact reads int, string
          // and map flag in this same order.
          obtain.writeString(str);
          if (parcelableStringMap != null) {
            obtain.writeInt(1);
            parcelableStringMap.writeToParcel(obtain, 0);
          } else {
            obtain.writeInt(0);
          }
          this.mRemote.transact(6, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      public void disconnect(int i, String str) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeInt(i);
          obtain.writeString(str);
          this.mRemote.transact(7, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      public void startListen(int i) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeInt(i);
          this.mRemote.transact(8, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      public void stopListen(int i) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeInt(i);
          this.mRemote.transact(9, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      public void bind(String str) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeString(str);
          this.mRemote.transact(10, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      public void unbind(String str) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeString(str);
          this.mRemote.transact(11, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      public void sendMessage(String str, String str2) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeString(str);
          obtain.writeString(str2);
          this.mRemote.transact(12, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }

      /**
       * The four strings are positional with no names on the wire, so swapping two arguments is
       * not detected by the receiver.
       */
      public void sendFile(String str, String str2, String str3, String str4)
          throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
          obtain.writeInterfaceToken(Stub.DESCRIPTOR);
          obtain.writeString(str);
          obtain.writeString(str2);
          obtain.writeString(str3);
          obtain.writeString(str4);
          this.mRemote.transact(13, obtain, null, 1);
        } finally {
          obtain.recycle();
        }
      }
    }

    /**
     * Registers this object under DESCRIPTOR so queryLocalInterface on it returns this, which lets
     * asInterface skip the Proxy in the same process.
     */
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null Binder. When the Binder lives in this process and implements this
     * interface it returns the local object; otherwise it returns a new Proxy that marshals calls
     * across the Binder.
     */
    public static ConnectionManagerService2 asInterface(IBinder iBinder) {
      if (iBinder == null) {
        return null;
      }
      IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
      return (queryLocalInterface == null
              || !(queryLocalInterface instanceof ConnectionManagerService2))
          ? new Proxy(iBinder)
          : (ConnectionManagerService2) queryLocalInterface;
    }

    public IBinder asBinder() {
      return this;
    }

    /**
     * Dispatches incoming transactions by code. Each known case checks the token, unpacks
     * arguments in the order the Proxy wrote them, calls the implementation and returns true,
     * while unknown codes go to Binder.onTransact.
     */
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2)
        throws RemoteException {
      // Shared by the three cases that carry a map; it stays null when the sender wrote a 0
      // presence flag.
      ParcelableStringMap parcelableStringMap = null;
      switch (i) {
        case TRANSACTION_registerCallback /*1*/:
          // enforceInterface rejects a Parcel whose token is not DESCRIPTOR before any argument is
          // read.
          parcel.enforceInterface(DESCRIPTOR);
          registerCallback(
              com.braririo.lib.net.IConnectionManagerCallback.Stub.asInterface(
                  parcel.readStrongBinder()));
          return true;
        case TRANSACTION_unregisterCallback /*2*/:
          parcel.enforceInterface(DESCRIPTOR);
          unregisterCallback(
              com.braririo.lib.net.IConnectionManagerCallback.Stub.asInterface(
                  parcel.readStrongBinder()));
          return true;
        case TRANSACTION_startRequest /*3*/:
          parcel.enforceInterface(DESCRIPTOR);
          int readInt = parcel.readInt();
          if (parcel.readInt() != 0) {
            parcelableStringMap =
                ParcelableStringMap.CREATOR.createFromParcel(parcel);
          }
          startRequest(readInt, parcelableStringMap);
          return true;
        case TRANSACTION_startScan /*4*/:
          parcel.enforceInterface(DESCRIPTOR);
          int readInt2 = parcel.readInt();
          if (parcel.readInt() != 0) {
            parcelableStringMap =
                ParcelableStringMap.CREATOR.createFromParcel(parcel);
          }
          startScan(readInt2, parcelableStringMap);
          return true;
        case TRANSACTION_stopScan /*5*/:
          parcel.enforceInterface(DESCRIPTOR);
          stopScan(parcel.readInt());
          return true;
        case TRANSACTION_connect /*6*/:
          parcel.enforceInterface(DESCRIPTOR);
          int readInt3 = parcel.readInt();
          String readString = parcel.readString();
          if (parcel.readInt() != 0) {
            parcelableStringMap =
                ParcelableStringMap.CREATOR.createFromParcel(parcel);
          }
          connect(readInt3, readString, parcelableStringMap);
          return true;
        case TRANSACTION_disconnect /*7*/:
          parcel.enforceInterface(DESCRIPTOR);
          // Java evaluates arguments left to right, so readInt runs before readString, matching
          // the Proxy's write order; the same holds for the multi-string calls below.
          disconnect(parcel.readInt(), parcel.readString());
          return true;
        case TRANSACTION_startListen /*8*/:
          parcel.enforceInterface(DESCRIPTOR);
          startListen(parcel.readInt());
          return true;
        case TRANSACTION_stopListen /*9*/:
          parcel.enforceInterface(DESCRIPTOR);
          stopListen(parcel.readInt());
          return true;
        case TRANSACTION_bind /*10*/:
          parcel.enforceInterface(DESCRIPTOR);
          bind(parcel.readString());
          return true;
        case TRANSACTION_unbind /*11*/:
          parcel.enforceInterface(DESCRIPTOR);
          unbind(parcel.readString());
          return true;
        case TRANSACTION_sendMessage /*12*/:
          parcel.enforceInterface(DESCRIPTOR);
          sendMessage(parcel.readString(), parcel.readString());
          return true;
        case TRANSACTION_sendFile /*13*/:
          parcel.enforceInterface(DESCRIPTOR);
          sendFile(
              parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
          return true;
        // This code carries no arguments; the service answers it by writing DESCRIPTOR into the
        // reply Parcel.
        case 1598968902:
          parcel2.writeString(DESCRIPTOR);
          return true;
        default:
          return super.onTransact(i, parcel, parcel2, i2);
      }
    }
  }

  /**
   * Implemented by Stub subclasses. When called through Proxy, these return as soon as the one-way
   * transaction is handed to Binder, before the service has acted.
   */
  void stopScan(int i) throws RemoteException;

  void bind(String str) throws RemoteException;

  void unbind(String str) throws RemoteException;

  void startListen(int i) throws RemoteException;

  void registerCallback(IConnectionManagerCallback iConnectionManagerCallback)
      throws RemoteException;

  void disconnect(int i, String str) throws RemoteException;

  void stopListen(int i) throws RemoteException;

  void sendMessage(String str, String str2) throws RemoteException;

  void sendFile(String str, String str2, String str3, String str4)
      throws RemoteException;

  void startRequest(int i, ParcelableStringMap parcelableStringMap) throws RemoteException;

  void connect(int i, String str, ParcelableStringMap parcelableStringMap)
      throws RemoteException;

  void startScan(int i, ParcelableStringMap parcelableStringMap) throws RemoteException;

  void unregisterCallback(IConnectionManagerCallback iConnectionManagerCallback)
      throws RemoteException;
}
