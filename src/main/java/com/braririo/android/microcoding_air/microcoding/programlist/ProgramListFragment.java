/*
 * Shows the user's programs in a two-page ViewPager, with local programs on page 0 and robotics
 * programs on page 1, and sets up the toolbar buttons around it. The selected source lives in
 * ProgramListViewModel's mode LiveData, which both the two device buttons and pager swipes write
 * to. One observer of that mode turns it into UI: it marks which button is selected and moves the
 * pager. When a swipe settles, the listener writes the mode and reloads the page now shown. The
 * view model must exist and the views must be bound before the listeners and the observer are
 * attached.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.braririo.android.microcoding_air.BaseFragment;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.tracking.Tracker;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts.ProgramSourceContracts;
import com.braririo.android.microcoding_air.widget.DebouncedClickListener;

public class ProgramListFragment extends BaseFragment {
    private static final String TAG = ProgramListFragment.class.getSimpleName();

    @BindView(R.id.my_mc_program_device_local)
    Button mDeviceLocal;
    @BindView(R.id.my_mc_program_device_robotics)
    Button mDeviceRobotics;
    @BindView(R.id.view_pager)
    ViewPager mViewPager;

    /**
     * The pager adapter keeps these pointing at the pages it shows, restored pages included, so
     * the direct reloadPrograms and refresh calls below reach the pages being shown.
     */
    private LocalProgramListFragment localFragment = new LocalProgramListFragment();
    private RemoteProgramListFragment remoteFragment = new RemoteProgramListFragment();

    /**
     * Created in setUpView and scoped to this fragment, so it is null before setUpView runs.
     */
    private ProgramListViewModel viewModel;

    public static ProgramListFragment newInstance() {
        Log.d(TAG, "newInstance");
        return new ProgramListFragment();
    }

    @Override
    protected int getLayoutId() {
        Log.d(TAG, "getLayoutResource");
        return R.layout.fragment_micro_coding_list_program;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateViewInit");

        // ViewModelProviders.of(this) ties the model to this fragment, so the selected mode
        // survives a configuration change.
        viewModel = ViewModelProviders.of(this).get(ProgramListViewModel.class);

        // Must run before the pager setup and the mode observer, because both use the bound views.
        ButterKnife.bind(this, view);

        setTitle(getString(R.string.micro_coding_actionbar_my_program_title));
        getInsideToolbar().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blockly_actionbar_bg));

        getBackButton().setBackgroundResource(R.drawable.btn_action_back);

        getMoreButton().setVisibility(View.VISIBLE);
        getMoreButton().setBackgroundResource(R.drawable.btn_action_connect);
        // The cast assumes the host activity is MicroCodingActivity; any other host throws
        // ClassCastException on click.
        getMoreButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((MicroCodingActivity) getActivity()).showConnectionDialog();
            }
        });

        getBottomBar().setVisibility(View.GONE);

        getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().onBackPressed();
            }
        });

        getMoreSecondButton().setVisibility(View.VISIBLE);
        getMoreSecondButton().setBackground(null);
        getMoreSecondButton().setText(R.string.micro_coding_my_program_action_select);
        getMoreSecondButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The current mode is read at click time, but the remote page's repository is
                // passed whichever page is shown.
                final ProgramSourceContracts.ProgramSource source = viewModel.getMode().getValue();
                ((MicroCodingActivity) getActivity()).startProgramSelectionFragment(source, remoteFragment.getRepository());
            }
        });

        // There are only two pages, so a limit of 2 keeps both fragments alive and neither is torn
        // down when switching.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new ProgramPagerAdapter(getChildFragmentManager()));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager.SCROLL_STATE_IDLE, so the mode sync and reload run once
                // after the pager settles rather than on every scroll frame. The setMode here
                // fires the observer again, whose setCurrentItem targets the page already shown.
                if (state == 0) {
                    if (mViewPager.getCurrentItem() == 0) {
                        viewModel.setMode(ProgramSourceContracts.ProgramSource.LOCAL);
                        localFragment.reloadPrograms();
                    } else if (mViewPager.getCurrentItem() == 1) {
                        viewModel.setMode(ProgramSourceContracts.ProgramSource.ROBOTICS);
                        remoteFragment.refresh();
                    }
                }
            }
        });

        // The view model starts at LOCAL, so the first dispatch selects the local button and page
        // 0. Null modes are ignored.
        viewModel.getMode().observe(this, new Observer<ProgramSourceContracts.ProgramSource>() {
            @Override
            public void onChanged(ProgramSourceContracts.ProgramSource type) {
                if (type != null) {
                    switch (type) {
                        case LOCAL:
                            mDeviceLocal.setSelected(true);
                            mDeviceRobotics.setSelected(false);
                            mViewPager.setCurrentItem(0, true);
                            break;
                        case ROBOTICS:
                            mDeviceLocal.setSelected(false);
                            mDeviceRobotics.setSelected(true);
                            mViewPager.setCurrentItem(1, true);
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Reports the screen name to Tracker before the superclass teardown.
        Tracker.trackScreen("mc_home_btn_my_program");
        super.onDestroy();
    }

    /**
     * Only changes the mode; the mode observer updates the buttons and scrolls the pager.
     */
    @OnClick(R.id.my_mc_program_device_robotics)
    public void onClickDeviceRobotics() {
        viewModel.setMode(ProgramSourceContracts.ProgramSource.ROBOTICS);
    }

    /**
     * Package-private so the generated binding class in this package can call it.
     */
    @OnClick(R.id.my_mc_program_device_local)
    void onClickDeviceLocal() {
        viewModel.setMode(ProgramSourceContracts.ProgramSource.LOCAL);
    }

    /**
     * Fixed two-page adapter; getItem is only consulted when the FragmentManager holds no fragment
     * for a position.
     */
    private class ProgramPagerAdapter extends FragmentPagerAdapter {

        private ProgramPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Positions other than 0 and 1 throw IllegalStateException; keep this in step with getCount(),
         * which reports 2 pages.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return localFragment;
                case 1:
                    return remoteFragment;
                default:
                    throw new IllegalStateException();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter looks up an existing fragment by its tag first, so after a
            // restore this is the restored instance, not the one getItem would hand out.
            // Reassigning the fields here keeps the direct reload and refresh calls reaching the
            // shown pages.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                localFragment = (LocalProgramListFragment) fragment;
            } else if (position == 1) {
                remoteFragment = (RemoteProgramListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the positions getItem handles.
            return 2;
        }
    }


}
