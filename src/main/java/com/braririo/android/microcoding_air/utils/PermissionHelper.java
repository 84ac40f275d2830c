/*
 * Holds two checked exception types for permission handling: one for a context that is no longer
 * available and one for a denied permission.
 */
package com.braririo.android.microcoding_air.utils;

public class PermissionHelper {

  public static class ContextNotAvailableException extends Exception {

    public ContextNotAvailableException() {
      super("Context is not available, maybe it has been destroyed.");
    }
  }

  public static class PermissionDeniedException extends Exception {

  }
}
