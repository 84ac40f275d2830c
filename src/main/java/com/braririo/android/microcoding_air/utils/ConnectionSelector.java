/*
 * Picks a network connection from a ConnectionManager, preferring the Wifi type and falling back
 * to the Internet type, or returns null when neither has one.
 */
package com.braririo.android.microcoding_air.utils;

import com.braririo.lib.net.Connection;
import com.braririo.lib.net.ConnectionManager;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.util.Logger;

import java.util.List;

public final class ConnectionSelector {

  public static Connection selectConnection(ConnectionManager cm) {
    List<Connection> connections = cm.getConnectionsByType(NetworkType.Wifi);
    if (connections.isEmpty()) {
      Logger.warn("No available connection in wifi");

      connections = cm.getConnectionsByType(NetworkType.Internet);
      if (connections.isEmpty()) {
        Logger.warn("No available connection in Internet");
        return null;
      }
    }

    // The first connection in the list wins, with no further ranking.
    return connections.get(0);
  }
}
