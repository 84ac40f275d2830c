/*
 * Defines how the connection-manager service reports events back to a client over binder, in the
 * usual AIDL stub-and-proxy shape. Stub is the receiving side: it checks the interface token,
 * unpacks each transaction's arguments and calls the matching abstract method. Proxy is the
 * sending side: it writes the token and arguments into a Parcel and sends a one-way transaction.
 * asInterface chooses between the local object and a Proxy. Both sides must use the same
 * transaction codes and the same argument order for each method.
 */
package com.braririo.lib.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConnectionManagerCallback extends IInterface {

    /**
     * Subclasses supply the event methods, and the Binder machinery delivers incoming transactions
     * to onTransact, which decodes them into those calls.
     */
    abstract class Stub extends Binder implements IConnectionManagerCallback {

        public Stub() {
            // Registers this object under DESCRIPTOR, so that queryLocalInterface on it within the
            // same process returns the object itself.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * For a binder in the same process, the local implementation is returned and calls are
         * plain Java calls with no parceling. For a remote binder, a Proxy wraps it. A null binder
         * gives null.
         */
        public static IConnectionManagerCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && (iInterface instanceof IConnectionManagerCallback)) {
                return (IConnectionManagerCallback) iInterface;
            }
            return new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * No case writes to reply, since every Proxy method sends one-way. Each case returns true
         * to mark the transaction as handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's descriptor query, letting a holder of this binder
                    // check which interface it implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACT_onStatus:
                    // enforceInterface reads the token the Proxy wrote first and throws
                    // SecurityException if it doesn't match DESCRIPTOR, so it must come before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    int e = data.readInt();
                    onStatus(e);
                    return true;
                case TRANSACT_onErrorCode:
                    data.enforceInterface(DESCRIPTOR);
                    Connection connection1 = null;
                    // A Connection is encoded as a flag int: 0 means null, and nonzero means the
                    // Connection's fields follow and CREATOR rebuilds it. Proxy writes 1 or 0 to
                    // match.
                    if (data.readInt() != 0) {
                        connection1 = Connection.CREATOR.createFromParcel(data);
                    }
                    // Values are read in exactly the order Proxy.onErrorCode writes them; reading
                    // them out of order would misread the bytes of the next field.
                    int errorCode = data.readInt();
                    onErrorCode(connection1, errorCode);
                    return true;
                case TRANSACT_onConnect:
                    data.enforceInterface(DESCRIPTOR);
                    Connection connection2 = null;
                    if (data.readInt() != 0) {
                        connection2 = Connection.CREATOR.createFromParcel(data);
                    }
                    onConnect(connection2);
                    return true;
                case TRANSACT_onAccept:
                    data.enforceInterface(DESCRIPTOR);
                    Connection connection3 = null;
                    if (data.readInt() != 0) {
                        connection3 = Connection.CREATOR.createFromParcel(data);
                    }
                    onAccept(connection3);
                    return true;
                case TRANSACT_onDisconnect:
                    data.enforceInterface(DESCRIPTOR);
                    Connection connection4 = null;
                    if (data.readInt() != 0) {
                        connection4 = Connection.CREATOR.createFromParcel(data);
                    }
                    onDisconnect(connection4);
                    return true;
                case TRANSACT_onMessage:
                    data.enforceInterface(DESCRIPTOR);
                    Connection connection5 = null;
                    if (data.readInt() != 0) {
                        connection5 = Connection.CREATOR.createFromParcel(data);
                    }
                    // A string written as null by the sender reads back as null here.
                    String message = data.readString();
                    onMessage(connection5, message);
                    return true;
                case TRANSACT_onFileTransfer:
                    data.enforceInterface(DESCRIPTOR);
                    Connection connection6 = null;
                    if (data.readInt() != 0) {
                        connection6 = Connection.CREATOR.createFromParcel(data);
                    }
                    String fileName = data.readString();
                    int progress = data.readInt();
                    onFileTransfer(connection6, fileName, progress);
                    return true;
                case TRANSACT_onFileComplete:
                    data.enforceInterface(DESCRIPTOR);
                    Connection connection7 = null;
                    if (data.readInt() != 0) {
                        connection7 = Connection.CREATOR.createFromParcel(data);
                    }
                    // This string is the localPath argument written by Proxy.onFileComplete, and
                    // it is passed on unchanged.
                    String fileName2 = data.readString();
                    onFileComplete(connection7, fileName2);
                    return true;
                case TRANSACT_onFileBegin:
                    data.enforceInterface(DESCRIPTOR);
                    Connection connection8 = null;
                    if (data.readInt() != 0) {
                        connection8 = Connection.CREATOR.createFromParcel(data);
                    }
                    String fileName3 = data.readString();
                    // The second string is the one Proxy.onFileBegin writes from its localPath
                    // argument; it becomes the third parameter of onFileBegin.
                    String remoteDirPath = data.readString();
                    onFileBegin(connection8, fileName3, remoteDirPath);
                    return true;
                case TRANSACT_onFileProgress:
                    data.enforceInterface(DESCRIPTOR);
                    Connection connection9 = null;
                    if (data.readInt() != 0) {
                        connection9 = Connection.CREATOR.createFromParcel(data);
                    }
                    String fileName4 = data.readString();
                    String localPath4 = data.readString();
                    // The layout is a flag and connection, two strings, then one double, matching
                    // the writes in Proxy.onFileProgress.
                    double confidence = data.readDouble();
                    onFileProgress(connection9, fileName4, localPath4, confidence);
                    return true;
                case TRANSACT_onDataSent:
                    data.enforceInterface(DESCRIPTOR);
                    Connection connection10 = null;
                    if (data.readInt() != 0) {
                        connection10 = Connection.CREATOR.createFromParcel(data);
                    }
                    String msg = data.readString();
                    onDataSent(connection10, msg);
                    return true;
                case TRANSACT_onTelemetry:
                    data.enforceInterface(DESCRIPTOR);
                    Connection connection11 = null;
                    if (data.readInt() != 0) {
                        connection11 = Connection.CREATOR.createFromParcel(data);
                    }
                    String recordName = data.readString();
                    // readDouble pairs with writeDouble in Proxy.onTelemetry; the value sent as
                    // recordValue arrives here as the third argument.
                    double frameId = data.readDouble();
                    onTelemetry(connection11, recordName, frameId);
                    return true;
                default:
                    // Other codes go to Binder.onTransact, which handles framework transactions
                    // and returns false for codes it doesn't recognise.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The sending side, used when the callback object lives in another process; each method
         * builds a Parcel in the layout its Stub case reads.
         */
        private static class Proxy implements IConnectionManagerCallback {
            /**
             * The target binder, also returned by asBinder so that the framework can identify the
             * remote object.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onStatus(int event) throws RemoteException {
                // Parcels come from a shared pool; the finally block returns this one even when
                // transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(event);
                    // With FLAG_ONEWAY and a null reply, transact returns without waiting for the
                    // receiver, so exceptions thrown in the receiving code never come back to this
                    // caller.
                    remote.transact(TRANSACT_onStatus, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onErrorCode(Connection connection, int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes flag 1 followed by the Connection's fields, or flag 0 alone, which is
                    // the encoding that Stub.onTransact decodes.
                    if (connection != null) {
                        data.writeInt(1);
                        connection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The error code follows the connection, the same order in which the Stub
                    // reads it.
                    data.writeInt(errorCode);
                    remote.transact(TRANSACT_onErrorCode, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onConnect(Connection connection) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (connection != null) {
                        data.writeInt(1);
                        connection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACT_onConnect, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onAccept(Connection connection) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (connection != null) {
                        data.writeInt(1);
                        connection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACT_onAccept, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onDisconnect(Connection connection) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (connection != null) {
                        data.writeInt(1);
                        connection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACT_onDisconnect, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onMessage(Connection connection, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (connection != null) {
                        data.writeInt(1);
                        connection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(message);
                    remote.transact(TRANSACT_onMessage, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            /**
             * For onFileTransfer(c, "a.txt", 40) the parcel holds the token, int 1, c's fields,
             * "a.txt" and int 40, and the receiver's onFileTransfer gets an equal Connection,
             * "a.txt" and 40.
             */
            public void onFileTransfer(Connection connection, String fileName, int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (connection != null) {
                        data.writeInt(1);
                        connection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(fileName);
                    data.writeInt(progress);
                    remote.transact(TRANSACT_onFileTransfer, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onFileComplete(Connection connection, String localPath) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (connection != null) {
                        data.writeInt(1);
                        connection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(localPath);
                    remote.transact(TRANSACT_onFileComplete, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onFileBegin(Connection connection, String fileName, String localPath) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (connection != null) {
                        data.writeInt(1);
                        connection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(fileName);
                    // localPath is written second, so the receiving side's onFileBegin gets it as
                    // its third parameter.
                    data.writeString(localPath);
                    remote.transact(TRANSACT_onFileBegin, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onFileProgress(Connection connection, String fileName, String localPath, double confidence) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (connection != null) {
                        data.writeInt(1);
                        connection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(fileName);
                    data.writeString(localPath);
                    // confidence is written after both strings, matching the Stub's read order.
                    data.writeDouble(confidence);
                    remote.transact(TRANSACT_onFileProgress, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onDataSent(Connection connection, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (connection != null) {
                        data.writeInt(1);
                        connection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(msg);
                    remote.transact(TRANSACT_onDataSent, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            public void onTelemetry(Connection connection, String recordName, double recordValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (connection != null) {
                        data.writeInt(1);
                        connection.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(recordName);
                    data.writeDouble(recordValue);
                    // Like every Proxy method, this returns once the transaction is queued; it
                    // doesn't report whether the receiver handled it.
                    remote.transact(TRANSACT_onTelemetry, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

    }

    /**
     * Each method below corresponds to one TRANSACT code. In another process it is reached through
     * Proxy and Stub.onTransact; in the same process asInterface returns the implementation and it
     * is called directly.
     */
    void onStatus(int event) throws RemoteException;

    void onErrorCode(Connection connection, int errorCode) throws RemoteException;

    void onConnect(Connection connection) throws RemoteException;

    void onAccept(Connection connection) throws RemoteException;

    void onDisconnect(Connection connection) throws RemoteException;

    void onMessage(Connection connection, String message) throws RemoteException;

    void onFileTransfer(Connection connection, String fileName, int progress) throws RemoteException;

    void onFileComplete(Connection connection, String localPath) throws RemoteException;

    /**
     * The third parameter receives the second string of the transaction, which Proxy writes from
     * its localPath argument.
     */
    void onFileBegin(Connection connection, String fileName, String remoteDirPath) throws RemoteException;

    /**
     * The two strings arrive in the order sent; the fourth parameter is the double written last.
     */
    void onFileProgress(Connection connection, String fileName, String fileName2, double confidence) throws RemoteException;

    void onDataSent(Connection connection, String msg) throws RemoteException;

    void onTelemetry(Connection connection, String recordName, double recordValue) throws RemoteException;

    /**
     * Written at the start of every Proxy transaction and checked by enforceInterface in the Stub,
     * so both sides must use the same string.
     */
    public static final String DESCRIPTOR = "com.braririo.lib.net.IConnectionManagerCallback";

    /**
     * FIRST_CALL_TRANSACTION is 1, so onStatus is code 1, onConnect 2, and so on up to onTelemetry
     * at 12. The sending and receiving processes must be built with the same values, or a call is
     * decoded as a different method or falls through to Binder.onTransact.
     */
    static final int TRANSACT_onStatus      = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACT_onConnect     = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACT_onAccept      = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACT_onDisconnect  = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACT_onErrorCode   = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACT_onMessage     = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACT_onFileTransfer= IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACT_onFileComplete= IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACT_onFileBegin   = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACT_onFileProgress= IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACT_onDataSent    = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACT_onTelemetry   = IBinder.FIRST_CALL_TRANSACTION + 11;
}
