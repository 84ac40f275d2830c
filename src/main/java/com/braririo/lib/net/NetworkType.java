/*
 * Maps network kinds to and from their declaration index, so Wifi is 0 and fromIndex(1) gives
 * Bluetooth; reordering constants changes every index, and unknown indexes throw.
 */
package com.braririo.lib.net;

public enum NetworkType {
  Wifi, Bluetooth, Internet;

  public static int toIndex(NetworkType type) {
    return type.ordinal();
  }

  public static NetworkType fromIndex(int index) {
    for (NetworkType type : NetworkType.values()) {
      if (type.ordinal() == index) {
        return type;
      }
    }
    throw new IllegalArgumentException("The given index (" + index + ") is not available");
  }
}
