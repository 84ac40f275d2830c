/*
 * A contact record that can be passed between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor move the same ten fields in the same order, so the two must change
 * together. The modify and sync times, the bound flag, the last call record and the provider list
 * are not carried through a parcel. Instances come from the default, three-argument, full or copy
 * constructors, and ContactsHelper holds an array of them whose avatar paths are turned into image
 * URLs.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Contact implements Parcelable {
    private String id;
    private long faceId;
    private String name;
    private String nickName;
    private long modifyTime;
    private long syncTime;
    private String avatarPath;
    private String birthday;
    private boolean isAdmin;
    private boolean isRecognized;
    private String phoneWifiMac;
    private String gender;
    private boolean isBound;
    private LastRecord lastCallRecord;
    private List<ProviderInfo> providerInfos;

    /**
     * Reads fields in exactly the order writeToParcel writes them; each boolean travels as one
     * byte, nonzero meaning true.
     */
    protected Contact(Parcel in) {
        id = in.readString();
        faceId = in.readLong();
        name = in.readString();
        nickName = in.readString();
        avatarPath = in.readString();
        birthday = in.readString();
        isAdmin = in.readByte() != 0;
        isRecognized = in.readByte() != 0;
        phoneWifiMac = in.readString();
        gender = in.readString();
    }

    /**
     * Parcelable looks up this static CREATOR to rebuild a Contact, or an array of them, from a
     * parcel.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public Contact() {
        // Defaults to id "0" with empty name and avatar path.
        this("0", "", "");
    }

    public Contact(String id, String name, String avatarPath) {
        // The nickname starts equal to the name and the provider list starts empty; the other
        // strings are empty, faceId is 0 and the flags are false.
        this.id = id;
        this.faceId = 0;
        this.name = name;
        this.nickName = name;
        this.providerInfos = new ArrayList<ProviderInfo>();
        this.avatarPath = avatarPath;
        this.birthday = "";
        this.isAdmin = false;
        this.isRecognized = false;
        this.phoneWifiMac = "";
        this.gender = "";
    }

    public Contact(String id, long faceId, String name, String nickName, String avatarPath, String birthday, boolean isAdmin, boolean isRecognized, String phoneWifiMac, String gender) {
        // Unlike the three-argument form, this leaves providerInfos null, so toString prints it as
        // null.
        this.id = id;
        this.faceId = faceId;
        this.name = name;
        this.nickName = nickName;
        this.avatarPath = avatarPath;
        this.birthday = birthday;
        this.isAdmin = isAdmin;
        this.isRecognized = isRecognized;
        this.phoneWifiMac = phoneWifiMac;
        this.gender = gender;
    }

    public Contact(Contact contact) {
        // Copies the ten fields the full constructor takes; the times and the provider list are
        // not copied.
        this(contact.getId(), contact.getFaceId(), contact.getName(), contact.getNickName(), contact.getAvatarPath(), contact.getBirthday(), contact.isAdmin(), contact.isRecognized(), contact.getPhoneWifiMac(), contact.getGender());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getFaceId() {
        return faceId;
    }

    public void setFaceId(long faceId) {
        this.faceId = faceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBound() {
        // Derived from the id: true when its text starts with "17", e.g. "1702" gives true and
        // "2170" false. A null id becomes "null" through String.valueOf and gives false.
        return String.valueOf(getId()).startsWith("17");
    }

    public void setBound(boolean bound) {
        isBound = bound;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public boolean isRecognized() {
        return isRecognized;
    }

    public void setRecognized(boolean recognized) {
        isRecognized = recognized;
    }

    public String getPhoneWifiMac() {
        return phoneWifiMac;
    }

    public void setPhoneWifiMac(String phoneWifiMac) {
        this.phoneWifiMac = phoneWifiMac;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public class ProviderInfo {
        /**
         * Holds provider data with no accessors; as an inner class each instance is tied to an
         * enclosing Contact.
         */
        private String provider;
        private String providerId;

    }

    public class LastRecord {
        private int result;
        private long startTimestamp;
        private long endTimestamp;
    }

    @Override
    public String toString() {
        // Prints providerInfos through the list's own toString; modifyTime and syncTime are left
        // out.
        return "Contact{" +
                "id='" + id + '\'' +
                ", faceId=" + faceId +
                ", name='" + name + '\'' +
                ", nickName='" + nickName + '\'' +
                ", providerInfos=" + providerInfos +
                ", avatarPath='" + avatarPath + '\'' +
                ", birthday='" + birthday + '\'' +
                ", isAdmin=" + isAdmin +
                ", isRecognized=" + isRecognized +
                ", phoneWifiMac=" + phoneWifiMac +
                ", gender=" + gender +
                '}';
    }

    //用于手动化typedList为String
    public <T> String typedListToString(List<T> providerInfos) {
        // Concatenates each element's toString with no separator, e.g. elements "a" and "b" give
        // "ab"; a null list throws NullPointerException.
        StringBuilder stringBuilder = new StringBuilder();
        for (T providerInfo : providerInfos)
            stringBuilder.append(providerInfo.toString());
        return stringBuilder.toString();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order defines the parcel format and must match the Parcel constructor;
        // booleans are written as the bytes 1 and 0.
        dest.writeString(id);
        dest.writeLong(faceId);
        dest.writeString(name);
        dest.writeString(nickName);
        dest.writeString(avatarPath);
        dest.writeString(birthday);
        dest.writeByte((byte) (isAdmin ? 1 : 0));
        dest.writeByte((byte) (isRecognized ? 1 : 0));
        dest.writeString(phoneWifiMac);
        dest.writeString(gender);
    }
}
