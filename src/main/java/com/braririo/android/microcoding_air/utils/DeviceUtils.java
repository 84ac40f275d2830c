package com.braririo.android.microcoding_air.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.braririo.android.microcoding_air.microcoding.programlist.dialog.RobotConnectHintFragment;
import com.braririo.android.microcoding_air.microcoding.scanqr.ScanQRActivity;

public final class DeviceUtils {

  public static boolean enabled = false;

  private DeviceUtils() {

    //hide constructor
  }

  /**
   * Hide soft keyboard
   */
  public static void hideKeyboard(Activity activity) {
    if (activity != null) {
      InputMethodManager inputManager = (InputMethodManager) activity
          .getSystemService(Context.INPUT_METHOD_SERVICE);
      // No focused view means no window token to hide from, so the keyboard is left as it is.
      View view = activity.getCurrentFocus();

      if (view != null) {
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  // returns the BSSID of the current wifi connection, or an empty string if there is none
  public static String getWifiBssid(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    assert wifiManager != null;
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if (wifiInfo != null) {
      // Below API 19 the BSSID is returned as is and may be null; from 19 on, null becomes "" and
      // double quotes are stripped.
      if (Build.VERSION.SDK_INT < 19) {
        return wifiInfo.getBSSID();
      } else {
        return wifiInfo.getBSSID() == null ? "" : wifiInfo.getBSSID().replace("\"", "");
      }
    } else {
      return "";
    }
  }

  /**
   * Starts an intent to scan a QR code
   */
  public static void startScanQr(Fragment fragment) {
    Intent intent = new Intent();
    intent.setClass(fragment.getContext(), ScanQRActivity.class);

    // Request code 1003 must match the check in the fragment's onActivityResult.
    fragment.startActivityForResult(intent, 1003);
  }

  public static void showHintDialog(Fragment fragment, String hint) {
    RobotConnectHintFragment dialog = new RobotConnectHintFragment();
    // With a null fragment the dialog is built but never shown.
    if (fragment != null) {
      Bundle bundle = new Bundle();
      // The hint reaches the dialog through its arguments under the key "string_hint".
      bundle.putString("string_hint", hint);
      dialog.setArguments(bundle);
      dialog.show(fragment.getFragmentManager(), "HintDialogFragment");
    }
  }

  /**
   * Checks if wifi is connected
   *
   * @param context Application context
   * @return true if wifi is connected, false otherwise
   */
  public static boolean isWifiConnected(Context context) {
    if (context == null) {
      return false;
    }

    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Null when the device reports no Wi-Fi network type, which counts as not connected.
    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    if (wifiInfo != null) {
      return wifiInfo.isConnected();
    }

    return false;
  }

  /**
   * Judging whether all sections of the Mac addresses except the last one are the same, if it is the same, it will be treated as the same device
   *
   * @param mac Mac address
   * @param macSame Mac address
   * @return true if all sections but the last are the same, false otherwise
   */
  public static boolean isSameMacPrefix(String mac, String macSame) {
    if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(macSame)) {
      return false;
    }

    boolean isSame = false;

    String[] macSegments = mac.split(":");
    String[] macSameSegments = macSame.split(":");

    String macFront = "";
    String macSameFront = "";

    // Segments are joined without separators: "aa:bb:cc:dd:ee:01" and "aa:bb:cc:dd:ee:02" both
    // give "aabbccddee", so the result is true. Two non-empty strings without any colon both give
    // "" and also compare equal.
    for (int i = 0; i < macSegments.length - 1; i++) {
      macFront += macSegments[i];
    }

    for (int i = 0; i < macSameSegments.length - 1; i++) {
      macSameFront += macSameSegments[i];
    }

    if (TextUtils.equals(macFront, macSameFront)) {
      isSame = true;
    }

    return isSame;
  }
}
