/*
 * Collects the target activity, extras and launch options through chained setters, and start()
 * turns them into one Intent and launches it. start() reads every option at that moment, so all
 * setters must be called before it.
 */
package com.braririo.android.microcoding_air;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

public class ActivityStarter {

    private Activity activity;
    private Class<? extends Activity> targetClass;
    /**
     * Integer.MIN_VALUE marks "no request code"; any other value, for example 5, makes start() use
     * startActivityForResult(intent, 5).
     */
    private int requestCode = Integer.MIN_VALUE;
    private boolean noAnimation;
    private int flags;
    private Intent intent;
    private boolean clearTask;
    private boolean animated;
    private Bundle extras;
    private boolean finishAfter;

    public ActivityStarter(Activity activity, Class<? extends Activity> targetActivity) {
        this.activity = activity;
        this.targetClass = targetActivity;
        this.extras = new Bundle();
    }

    public ActivityStarter putExtra(String key, Serializable value) {
        extras.putSerializable(key, value);
        return this;
    }

    public ActivityStarter putExtra(String key, int value) {
        extras.putInt(key, value);
        return this;
    }

    public ActivityStarter putExtra(String key, boolean value) {
        extras.putBoolean(key, value);
        return this;
    }

    public ActivityStarter setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public ActivityStarter setNoAnimation(boolean noAnimation) {
        this.noAnimation = noAnimation;
        return this;
    }

    public ActivityStarter setAnimated(boolean animated) {
        this.animated = animated;
        return this;
    }

    public ActivityStarter setFinishAfter(boolean finishAfter) {
        this.finishAfter = finishAfter;
        return this;
    }

    public void start() {
        if(intent == null) {
            intent = new Intent(activity, targetClass);
        }

        if(flags > 0) {
            intent.setFlags(flags);
        }

        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // The animation extra goes into the extras bundle, so it must be added before extras are
        // copied into the intent further down.
        if (animated) {
            putExtra("animation_between_activity_key", animated);
        }

        if(clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        intent.putExtras(extras);

        // The default sentinel launches with plain startActivity, so no result comes back to the
        // caller.
        if(requestCode == Integer.MIN_VALUE) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }

        // Finishing after the launch lets the new activity open before the current one leaves.
        if(finishAfter) {
            activity.finish();
        }

        // Passing 0 and 0 removes the enter and exit animations of this switch; it is called after
        // startActivity and finish so that it applies to that transition.
        if (noAnimation) {
            activity.overridePendingTransition(0, 0);
        }
    }


}
