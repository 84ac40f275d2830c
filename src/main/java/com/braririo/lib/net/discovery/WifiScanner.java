/*
 * Runs Wi-Fi peer discovery over UDP broadcast: a SocketHolder thread binds a socket on a port in
 * 7151..7199 and hands each received datagram to socketListener, which answers "probe" packets
 * with a "probe_ack" and turns "probe_ack" packets into an ACTION_FOUND broadcast intent while
 * scanning. onAttach turns scanning on and starts the holder, and the BroadcastThread starts once
 * the socket exists, either from onSocketOpened or from onAttach itself; BroadcastThread then
 * repeatedly sends "probe" packets through packetSender. Both threads are shared through
 * mSocketHolderThread and mBroadcastThread, and the code treats a null field as "not running".
 * Robot devices keep the socket open from onInitialize onwards so they can answer probes even when
 * not scanning.
 */
package com.braririo.lib.net.discovery;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.ParcelableStringMap;
import com.braririo.lib.net.connection.DeviceComponent;
import com.braririo.lib.net.util.NetUtils;
import com.braririo.lib.net.util.SystemPropertyReader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiScanner extends DeviceComponent {
  private static final String TAG = WifiScanner.class.getSimpleName();

  private BroadcastThread mBroadcastThread;
  private SocketHolder mSocketHolderThread;
  private final DeviceListener listener;
  /**
   * True between onAttach and the next onStart or socket close; probe_ack packets raise an intent
   * only while this is set.
   */
  private boolean scanning = false;
  /**
   * Sent to peers as peer_connector_port in every probe_ack; onConnection overrides it and falls
   * back to "9999" when the extras carry no port.
   */
  private String connectorPort = Integer.toString(9999);
  /**
   * The extras last given to onConnection; every entry is copied into the peer_extra object of
   * each probe_ack.
   */
  private ParcelableStringMap config = null;


  /**
   * Receives the SocketHolder callbacks, which run on the holder thread and not on the thread that
   * called onAttach.
   */
  private final SocketListener socketListener = new SocketListener() {

    @Override
    public void onSocketOpened(DatagramSocket socket) {
      // The broadcaster needs an open socket, so when onAttach started a new holder, scanning only
      // begins here once the bind has finished.
      if (scanning && mBroadcastThread == null) {
        mBroadcastThread = new BroadcastThread();
        mBroadcastThread.setSender(packetSender);
        mBroadcastThread.start();
      }
    }

    @Override
    public void onSocketClosed() {
      // Runs from closeSocket whenever the holder's socket closes, including through cancel(), so
      // closing the socket always stops the scan and drops both threads; the nested cancel finds
      // the socket already null and returns.
      scanning = false;
      if (mBroadcastThread != null) {
        mBroadcastThread.cancel();
        mBroadcastThread = null;
      }
      if (mSocketHolderThread != null) {
        mSocketHolderThread.cancel();
        mSocketHolderThread = null;
      }
    }

    @Override
    public void onPacket(DatagramPacket packet) {
      final String peerAddress = packet.getAddress().getHostAddress();
      final int peerPort = packet.getPort();
      try {
        // Only getLength() bytes are decoded, because the 2000-byte receive buffer is otherwise
        // stale.
        final String data = new String(packet.getData(), 0, packet.getLength());
        Log.v(TAG, "handlePacket: data=" + data);
        final JSONObject jsonObject = new JSONObject(data);
        jsonObject.put("peer_address", peerAddress);
        jsonObject.put("peer_port", peerPort);
        final String cmd = jsonObject.optString("cmd", null);
        if (cmd == null) {
          Log.w(TAG, "handlePacket: cmd is null");
        } else if ("probe".equals(cmd)) {
          final String peerName = jsonObject.optString("peer_name", "");
          if (TextUtils.equals(peerName, getDeviceName())) {
            // Just ignore the scan packet sent by self
            Log.d(TAG, "replyProbe: ignore the scan packet sent by self");
            return;
          }
          replyProbe(peerAddress, peerPort);
        } else if ("probe_ack".equals(cmd)) {
          // getString throws JSONException when peer_name is absent, so such a probe_ack is logged
          // as an error and never raised as an intent.
          Log.v(TAG, "handlePacket: start broadcast: address=" + peerAddress
                  + ", port=" + peerPort
                  + ", peer_name=" + jsonObject.getString("peer_name")
                  + ", device_model=" + (jsonObject.has("device_model") ? jsonObject.getString("device_model") : ""));
          if (scanning) {
            Intent intent = new Intent();
            intent.setAction("com.braririo.lib.net.scan.action.ACTION_FOUND");
            intent.putExtra("type", NetworkType.toIndex(NetworkType.Wifi));
            intent.putExtra("peer_info", jsonObject.toString());
            contextRef.get().sendBroadcast(intent);
          }
        }
      } catch (JSONException e) {
        Log.e(TAG, "handlePacket: failed to process payload parameters", e);
      }
    }
  };

  private PacketSender packetSender = new PacketSender() {

    // Sends to ports 7151 and 7152 repeatedly for several rounds, then once to each of 7153..7200
    @Override
    public void send(String host, byte[] data) {
      // Trace: 7151 gets 10 sends and 7152 gets 2. Reaching 7153 decrements rounds and jumps back,
      // nine times. On the tenth arrival rounds hits 0, and 7153..7200 get one send each. That is
      // 10×12 + 48 = 168 sends, about 10 s at 60 ms each, and the loop ends early once
      // mBroadcastThread is set to null.
      int rounds = 10;
      for (int port = 7151; port <= 7200 && mBroadcastThread != null; port++) {
        if (port < 7153) {
          int repeats = port > 7151 ? 2 : 10;
          for (int n = 0; n < repeats && sendTo(data, host, port); n++) {}
        } else if (--rounds > 0) {
          // The loop's port++ follows at once, so the next pass starts again at 7151.
          port = 7150;
        } else {
          sendTo(data, host, port);
        }
      }
    }

    private boolean sendTo(byte[] data, String host, int port) {
      boolean sent;
      // The field can be set to null by another thread at any moment, so one read is held in a
      // local variable for the null check and the send.
      final SocketHolder holder = mSocketHolderThread;
      if (holder == null) {
        sent = false;
      } else {
        holder.sendUdp(data, host, port);
        try {
          // Spaces sends 60 ms apart. cancel() interrupts the broadcast thread, and the interrupt
          // is swallowed here, so stopping relies on the mBroadcastThread check in send().
          Thread.sleep(60L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        sent = true;
      }
      return sent;
    }
  };

  public WifiScanner(Context context, DeviceListener listener) {
    super(context, WifiScanner.class.getName());
    this.listener = listener;
  }

  @Override
  public void onInitialize() {
    // Robots bind the socket at start-up so they can answer probes without ever scanning; for
    // other device types the socket opens only in onAttach.
    if ("robot".equals(deviceType)) {
      mSocketHolderThread = new SocketHolder();
      mSocketHolderThread.setListener(socketListener);
      mSocketHolderThread.start();
    }
  }

  @Override
  public void onDeinitialize() {
    // onStart stops an active scan; the socket holder is then cancelled for every device type,
    // including robots.
    onStart();
    if (mSocketHolderThread != null) {
      mSocketHolderThread.cancel();
      mSocketHolderThread = null;
    }
  }

  @Override
  public void onConnection(ParcelableStringMap extras) {
    if (extras != null) {
      // A missing or empty "port" falls back to "9999", and the key is removed so an empty value
      // is not sent on in peer_extra.
      connectorPort = extras.getValue("port");
      if (TextUtils.isEmpty(connectorPort)) {
        connectorPort = Integer.toString(9999);
        extras.removeValue("port");
      }
      // The same map object is kept, so later changes to it by the caller appear in later
      // probe_ack replies.
      config = extras;
    }
  }

  @Override
  public void onAttach(ParcelableStringMap extras) {
    // A second onAttach while scanning first stops the running scan, then takes the new extras.
    if (scanning) onStart(); // Reset the state

    onConnection(extras);
    scanning = true;
    if (mSocketHolderThread == null) {
      mSocketHolderThread = new SocketHolder();
      mSocketHolderThread.setListener(socketListener);
      mSocketHolderThread.start();
    } else if (mBroadcastThread == null && mSocketHolderThread.socket != null) {
      mBroadcastThread = new BroadcastThread();
      mBroadcastThread.setSender(packetSender);
      mBroadcastThread.start();
    }
  }

  @Override
  public void onStart() {
    if (scanning) {
      scanning = false;
      if (mBroadcastThread != null) {
        mBroadcastThread.cancel();
        mBroadcastThread = null;
      }
      // Robots keep their socket after a scan ends so they go on answering probes; other devices
      // release it.
      if (!"robot".equals(deviceType) && mSocketHolderThread != null) {
        Log.v(TAG, "Releasing mSocketHolderThread");
        mSocketHolderThread.cancel();
        mSocketHolderThread = null;
      }
    }
  }

  /**
   * Synchronized so that replies to probes arriving close together are built and sent one at a
   * time.
   */
  private synchronized void replyProbe(String peerAddress, int peerPort) {
    JSONObject jsonRequest = new JSONObject();
    try {
      jsonRequest.put("cmd", "probe_ack");
      jsonRequest.put("peer_name", getDeviceName());
      jsonRequest.put("device_model", getDeviceModel());
      // A fixed placeholder; the receiving side overwrites peer_address with the datagram's real
      // source address.
      jsonRequest.put("peer_address", "0.0.0.0");
      if (mSocketHolderThread == null || mSocketHolderThread.socket == null) {
        Log.e(TAG, "replyProbe: failed due to socket was null, socket might disconnected, ignore this replyProbe (" + peerAddress + ":" + peerPort + ")");
      } else {
        // Tells the prober which local port to use for later contact with this device.
        jsonRequest.put("peer_port", mSocketHolderThread.socket.getLocalPort());
        jsonRequest.put("peer_serial", Build.SERIAL);
        jsonRequest.put("device_type", deviceType);
        jsonRequest.put("peer_connector_port", connectorPort);
        if (config != null) {
          JSONObject extraObject = new JSONObject();
          for (Map.Entry<String, String> entry : config.getEntries().entrySet()) {
            extraObject.put(entry.getKey(), entry.getValue());
          }
          jsonRequest.put("peer_extra", extraObject);
        }

        Log.v(TAG, "replyProbe: response=" + jsonRequest.toString());
        if (mSocketHolderThread != null) {
          final byte[] block = jsonRequest.toString().getBytes();
          mSocketHolderThread.sendUdp(block, peerAddress, peerPort);
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, "replyProbe: failed to wrap the response parameters", e);
    }
  }

  private static String getDeviceName() {
    return NetUtils.getBluetoothName();
  }

  private static String getDeviceModel() {
    return new SystemPropertyReader().getSystemProperty("ro.nuwa.product.name", "error");
  }

  public static interface SocketListener {
    void onSocketClosed();
    void onPacket(DatagramPacket packet);
    void onSocketOpened(DatagramSocket socket);
  }

  public static interface PacketSender {
    void send(String host, byte[] data);
  }

  /**
   * Periodically broadcasts probe requests.
   */
  private class BroadcastThread extends Thread {
    /**
     * Cleared by cancel(), after which broadcastProbe sends nothing.
     */
    PacketSender sender;
    volatile boolean stopped = false;

    void cancel() {
      stopped = true;
      sender = null;
      this.interrupt();
    }

    @Override
    public void run() {
      Log.d(TAG, "Broadcast thread starts...");
      try {
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("cmd", "probe");
        jsonRequest.put("peer_name", getDeviceName());
        jsonRequest.put("device_model", getDeviceModel());
        // Reads the holder's socket, so the thread must only be started after the socket has been
        // bound.
        jsonRequest.put("peer_port", mSocketHolderThread.socket.getLocalPort());

        while (true) {
          Log.v(TAG, "BroadcastThread: time=" + System.currentTimeMillis());
          if (stopped) break;
          broadcastProbe(jsonRequest);
          // Waits between 0 and 50 ms after each full sweep of about 10 s done by packetSender.
          Thread.sleep(randomDelay());
        }
      } catch (JSONException | InterruptedException e) {
        e.printStackTrace();
      } finally {
        Log.d(TAG, "Broadcast thread exits...");
      }
    }

    void setSender(PacketSender sender) {
      this.sender = sender;
    }

    /**
     * Send a message with broadcast IPv4 address
     *
     * @param jsonRequest request
     */
    private void broadcastProbe(final JSONObject jsonRequest) {
      try {
        final String destAddress = NetUtils.getBroadcastAddress();
        final byte[] block = jsonRequest.toString().getBytes();
        if (sender != null) sender.send(destAddress, block);
      } catch (SocketException e) {
        e.printStackTrace();
      }
    }

    private final int MAX_DELAY = 50;
    private int randomDelay() {
      // Example: Math.random() = 0.1 gives 30 ms, while 0.5 gives 150, which is capped to 50. Any
      // value at or above 1/6 gives the cap, so about five sweeps in six wait 50 ms.
      int delay = (int)(Math.random() * 300);
      return delay < MAX_DELAY ? delay : MAX_DELAY;
    }
  }

  /**
   * Helper thread that holds the UDP socket and receives packets
   */
  public static class SocketHolder extends Thread {
    public static int portStart = 7151;
    public static int portEnd = 7200;

    volatile DatagramSocket socket; // for multi-thread accessing
    volatile boolean stopped = false;
    volatile boolean closed = false;

    SocketListener listener;

    void cancel() {
      stopped = true;
      closeSocket();
      listener = null;
      this.interrupt();
    }

    @Override
    public void run() {
      Log.d(TAG, "Socket holder thread starts...");
      try {
        // The end bound is exclusive, so the bound port lies in 7151..7199, and portStart is used
        // when none is free.
        int port = NetUtils.findFreeUdpPort(portStart, portEnd);

        try {
          // Created unbound so SO_REUSEADDR and broadcast are set before bind, which lets the port
          // be rebound while an old socket lingers.
          socket = new DatagramSocket(null);
          socket.setReuseAddress(true);
          socket.setBroadcast(true);
          socket.bind(new InetSocketAddress(port));

          Log.d(TAG, "search udp "+"LocalAddress getAddress="+socket.getLocalAddress().getAddress()+":"+port);

        } catch (SocketException e) {
          Log.d(TAG, e.getMessage());
        }

        socket.setReuseAddress(true);
        socket.setBroadcast(true);

        // WifiScanner starts its broadcaster from this callback, so it must come after the bind.
        if (listener != null) listener.onSocketOpened(socket);

        // blocking recvfrom
        while (socket != null && !socket.isClosed() && !stopped) {
          DatagramPacket packet = receivePacket(socket);
          if (packet == null) break;

          if (listener != null) listener.onPacket(packet);
        }
      } catch (IOException e) {
        Log.e(TAG, "Error occurred during receiving probes", e);
        closeSocket();
        if (listener != null) listener.onSocketClosed();
      }
      Log.d(TAG, "Socket holder thread exits...");
    }

    /**
     * Synchronized, and guarded by closed, so the socket is closed and onSocketClosed is fired at
     * most once even when cancel and the receive loop race.
     */
    private synchronized void closeSocket() {
      if (socket == null) return;
      Log.d(TAG, "closeSocket: close socket");
      if (!closed) {
        closed = true;
        socket.close();
        socket = null;
        if (listener != null) listener.onSocketClosed();

      }
    }

    /**
     * Send a message to the destination
     *
     * @param block data to send
     * @param address destination host
     * @param port destination port
     */
    void sendUdp(final byte[] block, String address, int port) {
      try {
        final InetAddress destAddress = InetAddress.getByName(address);
        Log.d(TAG, "udpSend(" + address + ":" + port + ")[" + block.length + "]"
                + new String(block, 0, block.length));
        DatagramPacket outPacket = new DatagramPacket(block, block.length, destAddress, port);
        // Once the socket has closed, sends are silently dropped.
        if (socket != null) socket.send(outPacket);
      } catch (IOException e) {
        Log.e(TAG, "Failed to send data via UDP", e);
      }
    }
    
    private DatagramPacket receivePacket(final DatagramSocket sock) throws IOException {
      // A datagram longer than 2000 bytes is cut to 2000, and the rest is discarded by the socket.
      final byte[] block = new byte[2000];
      final DatagramPacket packet = new DatagramPacket(block, block.length);

      sock.receive(packet);
      dumpPacket(packet);
      return packet;
    }

    private void dumpPacket(final DatagramPacket packet) {
      final String peerAddress = packet.getAddress().getHostAddress();
      final int peerPort = packet.getPort();
      final byte[] block = packet.getData();
      final int length = packet.getLength();
      Log.v(TAG, "dumpPacketContent: (" + peerAddress + ":" + peerPort + ")[" + length + "]"
              + new String(block, 0, length));
    }

    private void setListener(SocketListener listener) {
      this.listener = listener;
    }
  }
}
