/*
 * Lifecycle adapter for ProgressHelper that passes only ON_DESTROY on, calling onDestroyed.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class ProgressHelper_LifecycleAdapter implements GeneratedAdapter {
  final ProgressHelper helper;

  ProgressHelper_LifecycleAdapter(ProgressHelper helper) {
    this.helper = helper;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    // With a logger, approveCall prevents onDestroyed from running twice for one event dispatch.
    boolean hasLogger = logger != null;
    // ProgressHelper has no ON_ANY handlers, so the onAny pass does nothing.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      if (!hasLogger || logger.approveCall("onDestroyed", 1)) {
        helper.onDestroyed();
      }
    }
  }
}
