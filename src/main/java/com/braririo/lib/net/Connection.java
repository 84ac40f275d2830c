/*
 * Carries a flat snapshot of one link between a local and a peer device, so it can cross process
 * boundaries as an Android Parcel and be handed to ConnectionManager callers. The constructor
 * copies names and addresses out of the two ConnectableDevice objects and stores the network type
 * by its enum name. writeToParcel and readFromParcel move the same seven fields in the same order.
 * Equality covers the identifying strings but not the alive flag, so a connection keeps its
 * identity and hash after close.
 */
package com.braririo.lib.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Closeable;
import java.io.IOException;

public class Connection implements Parcelable, Closeable {

    /**
     * Every field starts as an empty string rather than null, so a Connection built with the
     * no-argument constructor prints and compares without null checks.
     */
    protected String id = "";
    protected String typeName = "";
    protected String myName = "";
    protected String myAddress = "";
    protected String peerName = "";
    protected String peerAddress = "";
    protected boolean alive = false;

    public Connection() {
    }

    private Connection(Parcel in) {
        readFromParcel(in);
    }

    public Connection(String id, NetworkType type, ConnectableDevice myDevice, ConnectableDevice peerDevice) {
        this.id = id;
        // Kept as a name string because that is what gets parceled; a null type throws
        // NullPointerException here.
        this.typeName = type.name();
        // A null device leaves that side's name and address at their empty defaults.
        if (myDevice != null) {
            this.myName = myDevice.getName();
            this.myAddress = myDevice.getAddress();
        }
        if (peerDevice != null) {
            this.peerName = peerDevice.getName();
            this.peerAddress = peerDevice.getAddress();
        }
        this.alive = true;
    }

    public String getId() {
        return this.id;
    }

    public NetworkType getType() {
        // Rebuilds the enum from its stored name; Enum.valueOf throws IllegalArgumentException for
        // a name with no matching constant, which includes the empty default of a no-argument
        // Connection.
        return NetworkType.valueOf(this.typeName);
    }

    public String getName() {
        return this.myName;
    }

    public String getMyAddress() {
        return this.myAddress;
    }

    public String getPeerName() {
        return this.peerName;
    }

    public String getPeerAddress() {
        return this.peerAddress;
    }

    public boolean isAlive() {
        return this.alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    @Override
    public void close() throws IOException {
        // Only marks the connection dead; no stream or socket is touched here.
        this.alive = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof Connection) {
            Connection that = (Connection) o;
            // alive is not compared, so closing a connection does not change which map entry or
            // set element it matches.
            return (id != null ? id.equals(that.id) : that.id == null)
                    && (typeName != null ? typeName.equals(that.typeName) : that.typeName == null)
                    && (myName != null ? myName.equals(that.myName) : that.myName == null)
                    && (myAddress != null ? myAddress.equals(that.myAddress) : that.myAddress == null)
                    && (peerName != null ? peerName.equals(that.peerName) : that.peerName == null)
                    && (peerAddress != null ? peerAddress.equals(that.peerAddress) : that.peerAddress == null);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (typeName != null ? typeName.hashCode() : 0);
        result = 31 * result + (myName != null ? myName.hashCode() : 0);
        result = 31 * result + (myAddress != null ? myAddress.hashCode() : 0);
        result = 31 * result + (peerName != null ? peerName.hashCode() : 0);
        result = 31 * result + (peerAddress != null ? peerAddress.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel exactly, since a Parcel is read back by
        // position; a new field has to go in at the same place in both.
        dest.writeString(id);
        dest.writeString(typeName);
        dest.writeString(myName);
        dest.writeString(myAddress);
        dest.writeString(peerName);
        dest.writeString(peerAddress);
        // The flag travels as one byte, 1 for alive and 0 otherwise; readFromParcel treats any
        // value other than 1 as false.
        dest.writeByte((byte) (this.alive ? 1 : 0));
    }

    public void readFromParcel(Parcel in) {
        this.id = in.readString();
        this.typeName = in.readString();
        this.myName = in.readString();
        this.myAddress = in.readString();
        this.peerName = in.readString();
        this.peerAddress = in.readString();
        this.alive = in.readByte() == 1;
    }

    public static final Creator<Connection> CREATOR = new Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel in) {
            return new Connection(in);
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };

    @Override
    public String toString() {
        return "Connection{" +
                "mId='" + id + '\'' +
                ", mTypeName='" + typeName + '\'' +
                ", mMyName='" + myName + '\'' +
                ", mMyAddress='" + myAddress + '\'' +
                ", mPeerName='" + peerName + '\'' +
                ", mPeerAddress='" + peerAddress + '\'' +
                ", mAlive=" + alive +
                '}';
    }
}
