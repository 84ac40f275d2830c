/*
 * Static network and device helpers: probing for free TCP or UDP ports in a range, turning the
 * Wi-Fi IP into text, finding a broadcast address, reading Bluetooth details, and reading the
 * device type from manifest meta-data. WifiScanner uses findFreeUdpPort, getBroadcastAddress and
 * getBluetoothName.
 */
package com.braririo.lib.net.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.braririo.android.microcoding_air.NetworkConfig;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

public final class NetUtils {
  private static String deviceType = "non-robot";

  public static int findFreePort(int portStart, int portEnd) {
    int p = portStart;
    // The end port is exclusive; for 7151..7200 the ports tried are 7151..7199. The probe socket
    // is closed again, so another process can take the port before the caller binds it.
    for(int port = portStart; port<portEnd; port++){
      try {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        server.close();
        p = port;
        break;
      } catch (IOException e) {
      }
    }
    return p;
  }

  /** As findFreePort, for a UDP port. */
  public static int findFreeUdpPort(int portStart, int portEnd) {
    for (int port = portStart; port < portEnd; port++) {
      try {
        new DatagramSocket(port).close();
        return port;
      } catch (IOException e) {
      }
    }
    // Falls back to portStart when every port is busy, so the caller's bind may then fail.
    return portStart;
  }

  public static String getIpAddress2(final Context context) {
    final WifiManager wifiManager = (WifiManager) context.getApplicationContext()
      .getSystemService(Context.WIFI_SERVICE);
    // WifiManager gives the address with its first octet in the lowest byte. Example: 0x0100A8C0
    // prints as 192.168.0.1.
    final int ip = wifiManager.getConnectionInfo().getIpAddress();
    return String.format(Locale.US, "%d.%d.%d.%d",
      (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
  }

  public static String getBroadcastAddress() throws SocketException {
    String broadAddress = "255.255.255.255";
    // The address setting, when it names the broadcast destination, replaces the interfaces' own.
    if (!NetworkConfig.resolve(broadAddress).equals(broadAddress)) return NetworkConfig.resolve(broadAddress);
    for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
         en.hasMoreElements(); ) {
      final NetworkInterface ni = en.nextElement();
      if (!ni.isLoopback()) {
        for (final InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
          final InetAddress broadcast = interfaceAddress.getBroadcast();
          if (broadcast != null) {
            broadAddress = broadcast.getHostAddress();
          }
        }
      }
    }
    return broadAddress;
  }

  public static InetAddress getBroadcastInetAddress() throws SocketException {
    for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
         en.hasMoreElements(); ) {
      final NetworkInterface ni = en.nextElement();
      if (!ni.isLoopback()) {
        for (final InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
          // Only the first non-loopback address decides the result: its broadcast address is
          // returned if it has one, otherwise its own address. The result therefore depends on the
          // order the interfaces list their addresses.
          InetAddress address = interfaceAddress.getBroadcast();
          if (address != null) {
            return address;
          }
          address = interfaceAddress.getAddress();
          if (!address.isLoopbackAddress()) {
            return address;
          }
        }
      }
    }
    return null;
  }

  public static String getBluetoothAddress() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null) {
      // Returns null when the device has no Bluetooth adapter.
      return adapter.getAddress();
    } else return null;
  }

  public static String getBluetoothName() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null) {
      return adapter.getName();
    } else return null;
  }

  public static boolean isSystemApp(ApplicationInfo app) {
    // Both factory system apps and updated system apps count.
    return ((app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0);
  }

  public static String getDeviceType(Context context) {
    // Any value other than "non-robot" is returned without reading the manifest.
    if (!deviceType.equals("non-robot")) return deviceType;
    String type;
    try {
      final String packageName = context.getApplicationContext().getPackageName();
      ApplicationInfo ai
        = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      // Falls back to "non-robot" when the application has no meta-data bundle, no "deviceType"
      // key, or cannot be found.
      type = ai.metaData != null ? ai.metaData.getString("deviceType", "non-robot") : "non-robot";
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      type = "non-robot";
    }

    return type;
  }
}
