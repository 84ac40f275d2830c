/*
 * Shows the platform home screen with a horizontal list of ServiceProgramInfo items and a
 * two-column grid of ServiceTaskInfo items. Both sit under a swipe-to-refresh layout and a toolbar
 * with back and user buttons. Resume and refresh call into presenter in a fixed order. The show
 * and onSync callbacks fill the adapters, stop the spinner, hide the user button, and show or
 * dismiss a progress dialog. setUpView must run before any of these, since it binds the views and
 * creates both adapters and the dialog.
 */
package com.braririo.android.microcoding_air.microcoding.platform;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.lib.microcodingserviceclient.model.ServiceTaskInfo;
import com.braririo.lib.microcodingserviceclient.model.ServiceProgramInfo;

import java.util.List;

public class MicroCodingPlatformHomeFragment extends MicrocodingContracts.ProgramSyncPresenter implements SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = MicroCodingPlatformHomeFragment.class.getSimpleName();

    /**
     * These three fields are filled by ButterKnife.bind in setUpView and are null before it and
     * after the binding is cleared.
     */
    @BindView(R.id.rv_mc_share_platform_topic)
    RecyclerView mRvTopic;
    @BindView(R.id.rv_mc_share_platform_program)
    RecyclerView mRvProgram;
    @BindView(R.id.srl_topic)
    SwipeRefreshLayout mSrlTopic;

    private MicroCodingPlatformTopicAdapter topicAdapter;
    private MicroCodingPlatformProgramAdapter programAdapter;
    /**
     * Created once in setUpView and reused for every onSyncRetry until onSyncClosed dismisses it.
     */
    private ProgressDialog progressDialog;

    public static MicroCodingPlatformHomeFragment newInstance() {
        Log.d(TAG, "newInstance: ");
        MicroCodingPlatformHomeFragment fragment = new MicroCodingPlatformHomeFragment();
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        Log.d(TAG, "getLayoutResource: ");
        return R.layout.fragment_micro_coding_share_platform;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateViewInit: ");

        // Binding comes first because initRefresh and initRecyclerViews use the bound views.
        ButterKnife.bind(this, view);

        setTitle(getString(R.string.platform_title));
        getInsideToolbar().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blockly_actionbar_bg));

        getBackButton().setBackgroundResource(R.drawable.btn_action_back);
        getMoreButton().setBackgroundResource(R.drawable.btn_action_user);
        getMoreButton().setText(R.string.platform_user_title);
        getMoreButton().setVisibility(View.VISIBLE);
        getBottomBar().setVisibility(View.GONE);

        initRefresh();

        initRecyclerViews();

        // Created last, so onSyncRetry and onSyncClosed depend on setUpView having run.
        progressDialog = new ProgressDialog(getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // These five calls are made in this order on every resume, including the first one after
        // setUpView.
        presenter.showSyncFailed();

        presenter.showSyncing();

        presenter.showSyncDone();

        presenter.hideSyncing();

        presenter.showSyncRetry();

    }

    @Override
    public void onRefresh() {
        // The spinner is shown at once; onSyncStarted is the callback that turns it off.
        mSrlTopic.setRefreshing(true);

        presenter.hideSyncing();

        presenter.showSyncRetry();
    }

    private void initRefresh() {
        mSrlTopic.setOnRefreshListener(this);
        mSrlTopic.setProgressBackgroundColorSchemeResource(R.color.colorMCPrimary);
        mSrlTopic.setColorSchemeResources(R.color.white);
    }

    private void initRecyclerViews() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        // The topic list scrolls sideways, while the programs below use a two-column grid.
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        topicAdapter = new MicroCodingPlatformTopicAdapter();
        mRvTopic.setLayoutManager(mLayoutManager);
        mRvTopic.setAdapter(topicAdapter);

        GridLayoutManager mProgramLayoutManager = new GridLayoutManager(getContext(), 2);

        programAdapter = new MicroCodingPlatformProgramAdapter();
        // presenter must also implement UserMoreActionListener, or this cast throws
        // ClassCastException.
        programAdapter.setListener((UserMoreActionListener) presenter);
        mRvProgram.setLayoutManager(mProgramLayoutManager);
        mRvProgram.setAdapter(programAdapter);

        getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // The user button opens the user screen through the host, which must be a
        // MicroCodingActivity for the cast to succeed.
        getMoreButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MicroCodingActivity) getActivity()).startPlatformUserFragment();
            }
        });
    }

    @Override
    public void showSyncedPrograms(List<ServiceProgramInfo> microCodings, boolean placeholderMode) {
        // The topic adapter gets the ServiceProgramInfo list first and the placeholder flag after
        // it.
        topicAdapter.setTopics(microCodings);
        topicAdapter.setPlaceholderMode(placeholderMode);
    }

    @Override
    public void showUnsyncedPrograms(List<ServiceTaskInfo> microCodings, boolean placeholderMode) {
        // setPrograms replaces the grid's old contents with this ServiceTaskInfo list before the
        // flag is applied.
        programAdapter.setPrograms(microCodings);
        programAdapter.setPlaceholderMode(placeholderMode);
    }

    @Override
    public void onSyncStarted() {
        // Ends the refresh spinner that onRefresh started.
        mSrlTopic.setRefreshing(false);
    }

    @Override
    public void onSyncStopped() {
        // Hides the user button made visible in setUpView; nothing in this class shows it again.
        getMoreButton().setVisibility(View.GONE);
    }

    @Override
    public void onSyncRetry() {
        // Touches outside do not dismiss the dialog; only onSyncClosed does.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.platform_downloading));
        progressDialog.show();
    }

    @Override
    public void onSyncClosed() {
        progressDialog.dismiss();
    }
}
