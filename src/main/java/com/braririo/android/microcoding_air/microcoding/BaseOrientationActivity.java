/*
 * An abstract activity base that, on API level 26 only, clears a fixed screen orientation when the
 * activity's theme is translucent or floating, and does this before the superclass onCreate runs.
 * It then registers a broadcast receiver that turns a home-key or recent-apps close of system
 * dialogs, and screen off, into the subclass's onHomeKeyPressed call. onDestroy unregisters that
 * receiver.
 */
package com.braririo.android.microcoding_air.microcoding;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.braririo.android.microcoding_air.BaseActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class BaseOrientationActivity extends BaseActivity {
    private static final String TAG = BaseOrientationActivity.class.getName();

    /**
     * Null until onCreate registers the receiver, so onDestroy only unregisters one that was
     * actually created.
     */
    private HomeKeyReceiver homeKeyReceiver = null;

    protected abstract void onPrepareExit();

    protected abstract void onHomeKeyPressed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android 8.0 rejects a fixed orientation on translucent or floating activities
        if (Build.VERSION.SDK_INT == 26) {
            // If the reflective check fails it returns false, and the declared orientation is left
            // as it is.
            if (isTranslucentOrFloating()) {
                boolean result = unlockOrientation();
                Log.i(TAG, "onCreate fixOrientation when Oreo, result = " + result);
            }
        }

        // The orientation must be cleared before this call, because on that release
        // Activity.onCreate is where a fixed orientation on a translucent or floating activity is
        // rejected.
        super.onCreate(savedInstanceState);
        registerHomeKeyReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != homeKeyReceiver) {
            try {
                // Unregistering can throw, for example IllegalArgumentException for a receiver
                // that is not registered; it is printed and ignored so destruction continues.
                unregisterReceiver(homeKeyReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void registerHomeKeyReceiver() {
        homeKeyReceiver = new HomeKeyReceiver();
        final IntentFilter homeFilter = new IntentFilter();
        homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(homeKeyReceiver, homeFilter);
    }

    public class HomeKeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "intentAction =" + action);

            // Only the "homekey" and "recentapps" reasons count; any other reason, or a missing
            // extra, is ignored.
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                Log.i(TAG, "reason =" + reason);
                if (TextUtils.equals("homekey", reason)
                        || TextUtils.equals("recentapps", reason)) {
                    onHomeKeyPressed();
                }
            } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                Log.i(TAG, "reason = ACTION_SCREEN_OFF");
                onHomeKeyPressed();
            }

        }
    }

    /**
     * Reads the internal Window styleable array by reflection, resolves it against this activity's
     * theme, and passes it to the hidden static ActivityInfo.isTranslucentOrFloating. Any failure
     * is printed and yields false.
     */
    private boolean isTranslucentOrFloating() {
        boolean isTranslucentOrFloating = false;
        try {
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable")
                    .getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating",
                    TypedArray.class);
            m.setAccessible(true);
            // The target method is static, so invoke takes null as its receiver.
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    /**
     * Sets screenOrientation on the activity's private mActivityInfo to unspecified. It returns
     * true only when every reflective step succeeded.
     */
    private boolean unlockOrientation() {
        boolean result = false;
        try {
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo) field.get(this);
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
