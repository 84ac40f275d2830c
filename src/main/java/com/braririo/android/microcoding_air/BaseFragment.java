/*
 * Builds a shared screen frame for fragments. onCreateView inflates fragment_base and binds its
 * toolbar and bottom bar. It then inflates the subclass layout from getLayoutId and places it
 * between those bars, and finally hands it to setUpView. Overridable hooks decide whether the
 * toolbar, back button, bottom bar, immersive mode and a centred action view are used. A private
 * back-stack listener, made in onCreate and removed in onDestroy, calls onFragmentShown or
 * onFragmentHidden by comparing the top back-stack entry name with the fragment's class name.
 * Subclasses only supply the layout id and setUpView and override the hooks they need.
 */
package com.braririo.android.microcoding_air;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.braririo.lib.util.Logger;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment{
    protected RelativeLayout rootLayout;
    protected Toolbar toolbar;
    protected RelativeLayout insideToolbar;
    protected TextView titleView;
    protected RelativeLayout backLayout;
    protected Button backButton;
    protected Button moreButton;
    protected Button moreSecondButton;
    protected RelativeLayout actionLayout;

    protected BottomNavigationView bottomBar;
    protected LinearLayout robotTab;
    protected LinearLayout magicStoneTab;
    protected LinearLayout settingsTab;
    protected ImageView robotTabImage;
    protected ImageView magicStoneTabImage;
    protected ImageView settingsTabImage;
    protected TextView robotTabText;
    protected TextView magicStoneTabText;
    protected TextView settingsTabText;
    protected RelativeLayout bottomBarRoot;
    protected View bottomBarDivider;
    private BackStackListener backStackHelper;

    /**
     * The layout inflated here fills the area between the toolbar and the bottom bar.
     */
    protected abstract int getLayoutId();

    protected boolean hasToolbar(){
        return true;
    };

    protected boolean hasBackButton(){
        return true;
    };

    protected boolean hasBottomBar(){
        return true;
    };

    /**
     * When true, immersive mode is applied when the view is created and again on every system UI
     * visibility change.
     */
    protected boolean isImmersiveMode() { return false;};

    /**
     * A non-null view is added at the centre of the toolbar's action layout.
     */
    protected View getActionView() {return null;};

    protected void applyImmersiveMode() {
        // Hides the navigation bar; the sticky flag lets a swipe show it only briefly, and the
        // layout flags keep the content laid out as if the bar were hidden, so it does not jump.
        getActivity().getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Showing the bars again (for example after a swipe) fires this listener, which re-applies
        // the flags; onDestroy clears the listener.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (isImmersiveMode()) {
                    applyImmersiveMode();
                }
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (isImmersiveMode()) {
            applyImmersiveMode();
        }

        // Both layouts are inflated without being attached; the child is attached further down
        // with params that place it between the bars.
        View view = inflater.inflate(R.layout.fragment_base, container, false);
        View childView = inflater.inflate(getLayoutId(), container, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bindViews(view);

        // With a toolbar, the host must be a BaseActivity, since getBaseActivity returns null for
        // any other host.
        if(hasToolbar()){
            getBaseActivity().setSupportActionBar(toolbar);
            ActionBar actionBar = getBaseActivity().getSupportActionBar();
            if(actionBar != null){
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                ActionBar.LayoutParams customActionBarViewLayoutParams =
                        new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                // This first custom view is replaced at the end of this block by the separately
                // inflated toolbar, and the fields below are bound to that second instance.
                actionBar.setCustomView(R.layout.layout_toolbar);
                // This local variable hides the toolbar field, so the findViewById calls below
                // search the inflated layout_toolbar, not the frame's Toolbar.
                RelativeLayout toolbar = (RelativeLayout) LayoutInflater.from(getBaseActivity()).inflate(R.layout.layout_toolbar, null);
                insideToolbar = (RelativeLayout)toolbar.findViewById(R.id.inside_toolbar);
                titleView = (TextView) toolbar.findViewById(R.id.title);
                backLayout = (RelativeLayout) toolbar.findViewById(R.id.back_layout);
                backButton = (Button) toolbar.findViewById(R.id.back_btn);
                moreButton = (Button) toolbar.findViewById(R.id.more_btn);
                actionLayout = (RelativeLayout) toolbar.findViewById(R.id.actionLayout);
                moreSecondButton = (Button) toolbar.findViewById(R.id.more_second_btn);

                // The view added is the one returned by the second call below.
                if (getActionView() != null) {
                    RelativeLayout.LayoutParams actionLayoutParams =
                            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // -1 is RelativeLayout.TRUE, so the action view is centred in the action
                    // layout.
                    actionLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                    actionLayout.addView(getActionView(), actionLayoutParams);
                }

                // Without a back button the whole back area is removed from layout, not just made
                // invisible.
                if(hasBackButton()){
                    backLayout.setOnClickListener(backClickListener);
                }else{
                    backLayout.setVisibility(View.GONE);
                }
                getBaseActivity().getSupportActionBar().setCustomView(toolbar, customActionBarViewLayoutParams);
            }
        }else{
            toolbar.setVisibility(View.GONE);
        }
        // This rule is added whether or not the toolbar is shown.
        params.addRule(RelativeLayout.BELOW, R.id.toolbar);


        if(hasBottomBar()){
            bottomBar.setVisibility(View.VISIBLE);
            robotTab.setOnClickListener(robotTabClickListener);
            magicStoneTab.setOnClickListener(magicStoneTabClickListener);
            settingsTab.setOnClickListener(settingsTabClickListener);
            // Without the bottom bar, no ABOVE rule is added, so the child extends to the bottom
            // of the root layout.
            params.addRule(RelativeLayout.ABOVE, R.id.bottombar);
        }else{
            bottomBar.setVisibility(View.GONE);
        }

        rootLayout.addView(childView, params);
        // setUpView runs only after the child is attached and the toolbar fields are bound, so
        // subclasses can use getBackButton, setTitle and the bars there.
        setUpView(childView, savedInstanceState);
        return view;
    }

    /**
     * Looks up the frame's views by id; tab views are searched inside the bottom bar.
     */
    private void bindViews(View view){
        rootLayout = (RelativeLayout) ButterKnife.findById(view, R.id.root_layout);
        toolbar = (Toolbar) ButterKnife.findById(view, R.id.toolbar);
        bottomBar = (BottomNavigationView) ButterKnife.findById(view, R.id.bottombar);
        robotTab = (LinearLayout) ButterKnife.findById(bottomBar, R.id.tab_robot);
        magicStoneTab = (LinearLayout) ButterKnife.findById(bottomBar, R.id.tab_magicStone);
        settingsTab = (LinearLayout) ButterKnife.findById(bottomBar, R.id.tab_settings);
        bottomBarRoot = (RelativeLayout) ButterKnife.findById(bottomBar, R.id.bottombar_rootLayout);
        bottomBarDivider = ButterKnife.findById(bottomBar, R.id.bottombar_divider);
        robotTabImage = (ImageView) ButterKnife.findById(bottomBar, R.id.tab_robot_image);
        magicStoneTabImage = (ImageView) ButterKnife.findById(bottomBar, R.id.tab_magicStone_image);
        settingsTabImage = (ImageView) ButterKnife.findById(bottomBar, R.id.tab_settings_image);
        robotTabText = (TextView) ButterKnife.findById(bottomBar, R.id.tab_robot_text);
        magicStoneTabText = (TextView) ButterKnife.findById(bottomBar, R.id.tab_magicStone_text);
        settingsTabText = (TextView) ButterKnife.findById(bottomBar, R.id.tab_settings_text);
        robotTab = (LinearLayout) ButterKnife.findById(bottomBar, R.id.tab_robot);
        magicStoneTab = (LinearLayout) ButterKnife.findById(bottomBar, R.id.tab_magicStone);
        settingsTab = (LinearLayout) ButterKnife.findById(bottomBar, R.id.tab_settings);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Uses the manager that holds this fragment, so back-stack changes made through
        // BaseActivity.addFragment reach the listener.
        backStackHelper = new BackStackListener(getFragmentManager(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs overridePendingTransition(0, 0) on the host as this fragment pauses, so that a
        // pending activity transition has no animation.
        getBaseActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the back-stack listener so the manager stops calling this fragment after it is
        // destroyed.
        backStackHelper.unregister();
        // The decor view's listener must not keep calling this fragment once it is gone.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * Called by the back-stack listener when this fragment's class name is on top, or when the
     * back stack is empty; empty by default.
     */
    public void onFragmentShown() {

    }

    /**
     * Called when another entry name is on top of the back stack; empty by default.
     */
    public void onFragmentHidden() {

    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Handled by the host activity's back handling, which pops entries added with
            // addFragment before leaving the activity.
            getBaseActivity().onBackPressed();
        }
    };

    private View.OnClickListener robotTabClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {

        }
    };
    private View.OnClickListener magicStoneTabClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {

        }
    };
    private View.OnClickListener settingsTabClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {

        }
    };

    protected ActionBar getActionBar() {
        return getBaseActivity().getSupportActionBar();
    }

    /**
     * Does nothing on screens without a toolbar, because titleView is bound only in the toolbar
     * branch of onCreateView.
     */
    protected void setTitle(String title) {
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    protected RelativeLayout getInsideToolbar() { return insideToolbar; }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public Button getBackButton() {
        return backButton;
    }

    public Button getMoreButton() {
        return moreButton;
    }

    public Button getMoreSecondButton() {
        return moreSecondButton;
    }

    protected BottomNavigationView getBottomBar() {
        return bottomBar;
    }

    protected abstract void setUpView(View root, Bundle savedInstanceState);

    protected BaseActivity getBaseActivity() {
        // Returns null when the host is not a BaseActivity.
        return getActivity() instanceof BaseActivity ? (BaseActivity) getActivity() : null;
    }

    // Notifies the fragment whether it is on top of the back stack after each back stack change.
    private static class BackStackListener {
        /**
         * The fragment manager is held weakly; once it has been collected, change events and
         * unregister do nothing.
         */
        WeakReference<FragmentManager>  activityRef;
        FragmentManager.OnBackStackChangedListener listener;

        BackStackListener(final FragmentManager fragmentManager, final BaseFragment fragment) {
            activityRef = new WeakReference<>(fragmentManager);
            final String fragmentName = fragment.getClass().getSimpleName();
            // Used only to prefix the verbose log lines, for example
            // "HomeFragment$BackStackListener".
            final String tag = fragmentName + "$" + BackStackListener.class.getSimpleName();
            listener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    FragmentManager activity = activityRef.get();
                    if (activity != null) {
                        String topFragmentName = getTopFragmentName(activity);
                        if (topFragmentName != null) {
                            Logger.verbose(tag + ": Top fragment is " + topFragmentName + ", and I am " + fragment.getClass().getSimpleName());
                            // A match is by simple class name, so two fragments of the same class
                            // both count as on top; for example, with "SettingsFragment" on top
                            // only SettingsFragment instances get onFragmentShown and all others
                            // get onFragmentHidden.
                            if (topFragmentName.equals(fragmentName)) {
                                fragment.onFragmentShown();
                            } else {
                                fragment.onFragmentHidden();
                            }
                        } else {
                            Logger.verbose(tag + ": Top fragment is null");
                            // An empty back stack means the base screen is showing, so every
                            // listening fragment is told it is shown.
                            fragment.onFragmentShown();
                        }
                    }
                }
            };
            fragmentManager.addOnBackStackChangedListener(listener);
        }

        private String getTopFragmentName(@NonNull FragmentManager fragmentManager) {
            String topFragmentName = null;
            int count = fragmentManager.getBackStackEntryCount();
            // Returns null when the back stack has no entries; the caller then takes the
            // empty-stack branch.
            if (count > 0) {
                topFragmentName = fragmentManager.getBackStackEntryAt(count-1).getName();
            }
            return topFragmentName;
        }

        private void unregister() {
            FragmentManager activity = activityRef.get();
            if (activity != null) {
                activity.removeOnBackStackChangedListener(listener);
                // The listener is cleared only when the manager could still be reached.
                listener = null;
            }
        }
    }

}
