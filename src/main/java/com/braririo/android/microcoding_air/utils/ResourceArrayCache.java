/*
 * Memoizes arrays of resource ids read from typed-array resources, keyed by the array's resource
 * id, so each array is normally parsed once per process.
 */
package com.braririo.android.microcoding_air.utils;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ResourceArrayCache {

  private static final Map<Integer, int[]> cache =
      Collections.synchronizedMap(new HashMap<>());

  public static synchronized int[] getResourceIntArray(Resources res, int resId) {
    int[] result = cache.get(resId);
    if (result == null) {
      result = loadResourceIntArray(res, resId);
      cache.put(resId, result);
    }

    return result;
  }

  private static int[] loadResourceIntArray(Resources res, int resId) {
    // Id 0 yields null, which looks like a cache miss on the next lookup, so it is recomputed on
    // every call.
    if (resId == 0) {
      return null;
    }

    TypedArray typedArray = res.obtainTypedArray(resId);
    int[] intArray = new int[typedArray.length()];
    for (int i = 0; i < typedArray.length(); ++i) {
      // Entries that are not resource references read as 0.
      intArray[i] = typedArray.getResourceId(i, 0);
    }
    // Recycling comes after all reads because the TypedArray must not be used once released.
    typedArray.recycle();

    return intArray;
  }
}
