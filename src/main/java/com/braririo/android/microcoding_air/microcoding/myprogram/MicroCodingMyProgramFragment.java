/*
 * Screen that lists the user's programs, or shows an empty placeholder with a create button when
 * there are none. setUpView binds the views, styles the toolbar and creates the adapter. onStart
 * picks the list or empty state, refills the adapter from presenter.getProgramCollection() and
 * attaches the presenter as the row-action listener; onResume refills the adapter again. The
 * presenter must implement MyProgramActionListener, or the cast in loadAdapterItems throws. Both
 * create buttons lead to createNewProgram, which tracks the tap, plays a sound and asks
 * MicroCodingActivity to show the new-program choice screen.
 */
package com.braririo.android.microcoding_air.microcoding.myprogram;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.tracking.Tracker;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.widget.DebouncedClickListener;

public class MicroCodingMyProgramFragment extends MicrocodingContracts.ProgramListFragmentPresenter {
    private static final String TAG = MicroCodingMyProgramFragment.class.getSimpleName();

    @BindView(R.id.mc_my_program_recycle)
    RecyclerView mMyProgramRecycle;
    @BindView(R.id.mc_my_program_zero)
    RelativeLayout mMyProgramZero;
    @BindView(R.id.mc_my_program_zero_new_btn)
    Button mMyProgramNewBtn;

    private MicroCodingMyProgramAdapter adapter;

    /**
     * Bound to mc_my_program_new_btn, a different view from mMyProgramNewBtn, through a debouncing
     * listener that drops rapid repeat taps.
     */
    @OnClick(R.id.mc_my_program_new_btn)
    void NewBtnDo() {
        createNewProgram();
    }

    @Override
    protected int getLayoutId() {
        Log.d(TAG, "getLayoutResource");
        return R.layout.fragment_micro_coding_my_program;
    }

    @Override
    protected void setUpView(View rootView, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateViewInit");

        // Must run before initRecyclerView or any use of the annotated fields, which stay null
        // until then.
        ButterKnife.bind(this, rootView);
        setTitle(getString(R.string.micro_coding_actionbar_my_program_title));
        getInsideToolbar().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blockly_actionbar_bg));
        getBackButton().setBackgroundResource(R.drawable.btn_action_back);
        getMoreButton().setVisibility(View.VISIBLE);
        getMoreButton().setBackgroundResource(R.drawable.btn_action_connect);
        // Assumes the host activity is a MicroCodingActivity; any other host makes this cast throw
        // ClassCastException.
        getMoreButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((MicroCodingActivity) getActivity()).showConnectionDialog();
            }
        });
        getBottomBar().setVisibility(View.GONE);
        initRecyclerView();
        getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before loadAdapterItems, so the list or placeholder matches the current program
        // count before any rows are bound.
        updateEmptyState();
        //update Adapter State
        loadAdapterItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Android calls onStart and then onResume, so a fresh start clears and refills the adapter
        // twice. Coming back to an already started screen reruns only this refresh and its
        // empty-state check.
        updateAdapterItems();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    private void updateEmptyState() {
        // The presenter is a ProgramListView.
        if (presenter.getProgramCollection().size() != 0) {
            mMyProgramRecycle.setVisibility(View.VISIBLE);
            mMyProgramZero.setVisibility(View.INVISIBLE);
            // The placeholder's listener is removed while the placeholder is hidden and set again
            // only in the empty case.
            mMyProgramNewBtn.setOnClickListener(null);
        } else {
            mMyProgramRecycle.setVisibility(View.INVISIBLE);
            mMyProgramZero.setVisibility(View.VISIBLE);
            mMyProgramNewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createNewProgram();
                }
            });
        }
    }


    private void createNewProgram() {
        Log.d(TAG, "mNewProgram");
        Tracker.track("mc_home_btn_new_program");
        Log.d(TAG, "onClick playBtnNewProgram");
        // The new-program sound plays before the editor is opened.
        blocklyHelper.playBtnNewProgram();
        openMainPage();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        Tracker.trackScreen("mc_home_btn_my_program");
        super.onDestroy();
    }


    private void initRecyclerView() {
        Log.d(TAG, "initRecyclerView");
        mMyProgramRecycle.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts empty; rows appear only after loadAdapterItems or updateAdapterItems fill it.
        adapter = new MicroCodingMyProgramAdapter();
        mMyProgramRecycle.setAdapter(adapter);
    }

    public void loadAdapterItems() {
        Log.d(TAG, "add Adapter Item :");
        // Clearing before addAll replaces the contents instead of appending, so repeated calls
        // never duplicate rows.
        adapter.clear();
        adapter.addAll(presenter.getProgramCollection());
        // Only this method sets the listener, so row taps stay ignored until onStart has run at
        // least once.
        adapter.setListener((MyProgramActionListener) presenter);
    }

    public void updateAdapterItems() {
        Log.d(TAG, "update Adapter Item :");
        updateEmptyState();
        adapter.clear();
        adapter.addAll(presenter.getProgramCollection());
    }

    private void openMainPage() {
        ((MicroCodingActivity) getActivity()).startNewProgramChoiceFragment();
    }
}
