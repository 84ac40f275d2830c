/*
 * Describes a robot by six strings (name, display name, id, Bluetooth MAC, Wi-Fi MAC and IP
 * address) and can be passed between Android components as a Parcelable. The full constructor
 * normalises the display name and id. The Parcel constructor, reached through CREATOR, reads the
 * fields back in the order writeToParcel writes them. equals and hashCode both cover all six
 * fields.
 */
package com.braririo.android.microcoding_air.data.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Objects;

public class Robot implements Parcelable{
    private String name;
    private String displayName;
    private String id;
    private String btMacAddress;
    private String wifiMacAddress;
    private String ipAddress;

    public Robot() {
    }

    public Robot(String name, String displayName, String id, String btMacAddress, String wifiMacAddress, String ipAddress) {
        this.name = name;
        // A null or empty display name falls back to name: ("R1", "", null, …) gives displayName
        // "R1".
        this.displayName = TextUtils.isEmpty(displayName) ? name : displayName;
        // A null id becomes "", but the no-argument constructor and setId can still leave it null.
        this.id = id == null ? "" : id;
        this.btMacAddress = btMacAddress;
        this.wifiMacAddress = wifiMacAddress;
        this.ipAddress = ipAddress;
    }

    /**
     * Skips the constructor's normalisation and must read in exactly the order writeToParcel
     * writes; reordering either side shifts values into the wrong fields. readString returns null
     * for a null that writeString wrote.
     */
    private Robot(Parcel parcel) {
        name = parcel.readString();
        displayName = parcel.readString();
        id = parcel.readString();
        btMacAddress = parcel.readString();
        wifiMacAddress = parcel.readString();
        ipAddress = parcel.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBtMacAddress() {
        return btMacAddress;
    }

    public void setBtMacAddress(String btMacAddress) {
        this.btMacAddress = btMacAddress;
    }

    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

    public void setWifiMacAddress(String wifiMacAddress) {
        this.wifiMacAddress = wifiMacAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(id);
        dest.writeString(btMacAddress);
        dest.writeString(wifiMacAddress);
        dest.writeString(ipAddress );
    }

    public static final Creator<Robot> CREATOR = new Creator<Robot>() {
        @Override
        public Robot createFromParcel(Parcel source) {
            return new Robot(source);
        }

        @Override
        public Robot[] newArray(int size) {
            return new Robot[size];
        }
    };

    @Override
    public boolean equals(Object other){
        if (other == null) return false;
        if (other == this) return true;
        if (getClass() != other.getClass()) return false;
        Robot otherRobot = (Robot)other;
        // TextUtils.equals is null-safe and counts two nulls as equal, but null and "" differ, so
        // a robot with a null id never equals one whose id was normalised to "".
        if (TextUtils.equals(otherRobot.name, name)
                && TextUtils.equals(otherRobot.displayName, displayName)
                && TextUtils.equals(otherRobot.id, id)
                && TextUtils.equals(otherRobot.btMacAddress, btMacAddress)
                && TextUtils.equals(otherRobot.wifiMacAddress, wifiMacAddress)
                && TextUtils.equals(otherRobot.ipAddress, ipAddress)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // java.util.Objects exists only from API 19, so older devices use a manual 17/37 scheme.
        // The two branches give different values: an all-null robot hashes to 887503681 on API 19+
        // and to 667675993 below it, so hashes are not comparable across API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.hash(name, displayName, id, btMacAddress, wifiMacAddress, ipAddress);
        } else {
            int result = 17;
            result = 37 * result + (name != null ? name.hashCode() : 0);
            result = 37 * result + (displayName != null ? displayName.hashCode() : 0);
            result = 37 * result + (id != null ? id.hashCode() : 0);
            result = 37 * result + (btMacAddress != null ? btMacAddress.hashCode() : 0);
            result = 37 * result + (wifiMacAddress != null ? wifiMacAddress.hashCode() : 0);
            result = 37 * result + (ipAddress != null ? ipAddress.hashCode() : 0);
            return result;
        }
    }

    @Override
    public String toString() {
        return "(" + name + ", " + displayName + ", " + id + ", " + btMacAddress + ", " + wifiMacAddress + ", " + ipAddress + ")";
    }
}
