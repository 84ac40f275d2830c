/*
 * Describes a peer found by a scan: its identity, model, network type, address and optional
 * connection details, as handed to ConnectionManager scan callbacks. Each longer constructor
 * chains to the four-argument form for name, model, type and address, then overwrites id and
 * deviceType; the longest also replaces extras and sets connectorPort. Equality and hashing use a
 * fixed set of fields, so two devices built from the same probe compare equal.
 */
package com.braririo.lib.net;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ConnectableDevice {

    private String id;
    private String name;
    private String model;
    private NetworkType type;
    private String address;
    private String bssid;
    private String deviceType;
    private String connectorPort;
    /**
     * Starts as an empty map; only the eight-argument constructor replaces it, with whatever map
     * it is given, including null.
     */
    private Map<String, String> extras = new HashMap<>();

    public ConnectableDevice(String name, String model,
                             NetworkType type, String address) {
        this.name = name;
        this.model = model;
        this.type = type;
        this.address = address;
        // Defaults used when a caller gives only name, model, type and address: an empty id and
        // the "non-robot" device type, the same type the scan parser assumes when a probe omits
        // one.
        this.id = "";
        this.deviceType = "non-robot";
    }

    public ConnectableDevice(String id, String name, String model,
                             NetworkType type, String address, String deviceType) {
        this(name, model, type, address);
        this.id = id;
        this.deviceType = deviceType;
    }

    public ConnectableDevice(String id, String name, String model, NetworkType type, String address, String deviceType, String connectorPort, Map<String, String> extras) {
        this(name, model, type, address);
        this.id = id;
        this.deviceType = deviceType;
        this.extras = extras;
        this.connectorPort = connectorPort;
    }

    public String getName() {
        return this.name;
    }

    public NetworkType getType() {
        return this.type;
    }

    public String getAddress() {
        return this.address;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public String getConnectorPort() {
        return this.connectorPort;
    }

    public String getBssid() {
        return this.bssid;
    }

    /**
     * The only setter; since bssid takes part in equals and hashCode, changing it on a device
     * already used as a hash-set element or map key leaves it filed under its old hash.
     */
    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ConnectableDevice) {
            ConnectableDevice o = (ConnectableDevice) other;
            // Compares id, name, model, type, address, bssid and deviceType, treating two nulls as
            // equal; connectorPort and extras are not compared, so devices differing only there
            // are equal.
            return Objects.equals(this.id, o.id)
                    && Objects.equals(this.name, o.name)
                    && Objects.equals(this.model, o.model)
                    && this.type == o.type
                    && Objects.equals(this.address, o.address)
                    && Objects.equals(this.bssid, o.bssid)
                    && Objects.equals(this.deviceType, o.deviceType);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, in a different order, which keeps
        // equal devices at equal hashes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (model != null ? model.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
        result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ConnectableDevice{" +
                "mId='" + id + '\'' +
                ", mName='" + name + '\'' +
                ", mDeviceModel='" + model + '\'' +
                ", mType=" + type +
                ", mAddress='" + address + '\'' +
                ", mDeviceType='" + deviceType + '\'' +
                ", BSSID='" + bssid + '\'' +
                '}';
    }
}
