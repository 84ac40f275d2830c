/*
 * Base class for the app's activities. It offers fragment helpers and launch shortcuts built on
 * ActivityStarter. On creation it reads the animation extra and asks TokenManager to check the
 * token. It is subscribed to EventBus only between onResume and onPause.
 */
package com.braririo.android.microcoding_air;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.braririo.android.microcoding_air.utils.TokenManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseActivity extends AppCompatActivity{
    private static final String LOG_TAG = BaseActivity.class.getSimpleName();

    protected void replaceFragment(int contentId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(contentId, fragment)
                .commit();
    }

    /**
     * The back-stack entry name is the fragment's simple class name, which BaseFragment's
     * back-stack listener compares with its own class name.
     */
    protected void addFragment(int contentId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(contentId, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    public ActivityStarter prepareActivity(Class<? extends Activity> activityToStart) {
        return new ActivityStarter(this, activityToStart);
    }

    /**
     * The animation flag travels as the extra that handleAnimationExtra reads in the started
     * activity.
     */
    public void startActivity(Class<? extends Activity> activityToStart) {
        prepareActivity(activityToStart)
                .setAnimated(true)
                .start();
    }

    /**
     * With noAnimation true, the intent carries FLAG_ACTIVITY_NO_ANIMATION, and ActivityStarter
     * also overrides the pending transition after finishing.
     */
    public void launchAndFinish(Class<? extends Activity> activityToStart, boolean noAnimation) {
        prepareActivity(activityToStart).setNoAnimation(noAnimation)
                .setFinishAfter(true)
                .start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleAnimationExtra();
        TokenManager.getInstance(this).checkAndRefreshToken();
    }

    protected void handleAnimationExtra() {
        if(getIntent() != null && getIntent().getExtras() != null) {
            boolean animatedBetweenActivities = getIntent().getExtras().getBoolean("animation_between_activity_key", false);
            if (animatedBetweenActivities) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps the pair balanced, so a
        // paused activity gets no events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The parameter type is Object, so this subscriber gets every event posted while the activity
     * is registered; it also gives the class a subscriber method, which EventBus needs from any
     * object it registers.
     */
    @Subscribe
    public void onEvent(Object o) {
        Log.d(LOG_TAG, "onEvent");
    }
}
