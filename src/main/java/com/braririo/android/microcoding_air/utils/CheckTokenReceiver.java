/*
 * Broadcast receiver that logs each broadcast it gets and asks the context's TokenManager instance
 * to check and refresh the token.
 */
package com.braririo.android.microcoding_air.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CheckTokenReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("AlarmReceiver", "receive check token");
    TokenManager.getInstance(context).checkAndRefreshToken();
  }
}
