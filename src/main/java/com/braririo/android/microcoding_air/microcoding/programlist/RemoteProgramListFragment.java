/*
 * Displays the robot's program list and lets the user import a program from it. The fragment
 * observes the view model's program list, its loading flag and the robot connection state, and
 * every change ends in updateViewState, which shows one of five panels. When the connection
 * becomes CONNECTED, it fetches through the view model with this fragment as the callback, and
 * onCallback offers a retry dialog if that fetch times out. Imports run through
 * viewModel.importPrograms, which reports back to this fragment's public progress and dialog
 * methods.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.blockly.utils.ButtonActionTracker;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.microcoding.programlist.dialog.BatchTaskDialogFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.dialog.NoConnectionDialogFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.dialog.SingleFileConflictDialogFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager;
import com.braririo.lib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RemoteProgramListFragment extends Fragment implements MicrocodingContracts.ProgramCallback, ProgramListAdapter.OnItemClickListener2 {
    private static final String TAG = RemoteProgramListFragment.class.getSimpleName();

    @BindView(R.id.mc_my_robotics_program_recycle)
    RecyclerView mRecyclerView;
    @BindView(R.id.my_mc_program_device_robotics_hint)
    TextView mDownloadProgramHint;

    @BindView(R.id.mc_my_program_remote_layout)
    View mRemoteListLayout;
    @BindView(R.id.mc_my_program_loading_view)
    RelativeLayout mLoadingLayout;
    @BindView(R.id.mc_my_remote_program_empty)
    RelativeLayout mNoConnectionLayout;
    @BindView(R.id.mc_my_program_zero)
    View mNoProgramLayout;

    protected ButtonActionTracker blocklyHelper;

    /**
     * A single helper serves every import; updateImportProgress opens its dialog the first time it
     * is called.
     */
    private final ProgressHelper progressHelper = new ProgressHelper(this);
    private RemoteProgramListAdapter adapter;
    private RemoteProgramListViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        blocklyHelper = ButtonActionTracker.getInstance(getContext());
        // The view model is scoped to this fragment, so it and the repository cache it owns
        // outlive view recreation.
        viewModel = ViewModelProviders.of(this).get(RemoteProgramListViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_micro_coding_list_program_remote, container, false);
        ButterKnife.bind(this, view);

        initRecyclerView();

        // Loading is set before the fetch starts so the first redraw shows the loading panel
        // rather than the empty one. The view model clears the flag again when the cache emits.
        viewModel.startLoading();
        viewModel.getProgramList(true).observe(this, new Observer<List<MCProgram>>() {
            @Override
            public void onChanged(List<MCProgram> programs) {
                // The loading value is unboxed here; the view model sets it to false in its
                // constructor, so it is not null.
                updateViewState(programs, viewModel.getLoading().getValue());
            }
        });
        viewModel.getLoading().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                // getProgramList(false) only reads the cache and starts no fetch.
                updateViewState(viewModel.getProgramList(false).getValue(), loading);
            }
        });

        RobotConnectionManager.getInstance(inflater.getContext()).getConnectionState().observe(this, new Observer<RobotConnectionManager.ConnectionState>() {
            @Override
            public void onChanged(RobotConnectionManager.ConnectionState state) {
                // Any state other than CONNECTED just redraws, and updateViewState then shows the
                // no-connection panel because it checks isConnected first.
                if (state == RobotConnectionManager.ConnectionState.CONNECTED) {
                    viewModel.fetchPrograms(RemoteProgramListFragment.this);
                } else {
                    updateViewState(viewModel.getProgramList(false).getValue(), viewModel.getLoading().getValue());
                }
            }
        });
        return view;
    }

    /**
     * Starts a fetch without raising the loading flag, so the current panel stays until the new
     * list arrives.
     */
    public void refresh() {
        viewModel.getProgramList(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Redraws from the cached state first, then raises loading and starts a fetch, so
        // returning to the screen shows the spinner until fresh data arrives.
        updateViewState(viewModel.getProgramList(false).getValue(), viewModel.getLoading().getValue());
        viewModel.startLoading();
        viewModel.getProgramList(true);
    }

    private void initRecyclerView() {
        Log.d(TAG, "initRecyclerView");

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RemoteProgramListAdapter();
        adapter.setListener(this);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Hides all five panels, then shows exactly one, in this priority: no connection, then
     * loading, then no programs, then the list. For example, a connected robot with loading false
     * and a list of 0 items shows the "zero" panel.
     */
    private void updateViewState(List<MCProgram> programs, boolean isLoading) {
        mNoProgramLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mDownloadProgramHint.setVisibility(View.GONE);
        mRemoteListLayout.setVisibility(View.GONE);
        mNoConnectionLayout.setVisibility(View.GONE);

        if (!RobotConnectionManager.getInstance(getContext()).isConnected()) {
            mNoConnectionLayout.setVisibility(View.VISIBLE);
        } else if (isLoading) {
            mLoadingLayout.setVisibility(View.VISIBLE);
        } else if (programs == null || programs.isEmpty()) {
            mNoProgramLayout.setVisibility(View.VISIBLE);
        } else {
            mRemoteListLayout.setVisibility(View.VISIBLE);
            // The adapter receives the list only when the list panel is shown; in the other states
            // it keeps its last contents.
            adapter.submitList(programs);
            mDownloadProgramHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the progress dialog lazily on the first progress report; importPrograms calls this
     * with (0, 0, 1) so the dialog appears before the task reports anything.
     */
    public void updateImportProgress(int doneCount, float current, int total) {
        if (!progressHelper.isShowing()) {
            progressHelper.show(getFragmentManager(), R.string.import_wait, R.string.checking_import_project);
        }
        progressHelper.updateProgress(doneCount, current, total);
    }

    public void hideProgressDialog() {
        progressHelper.complete();
    }

    public void abortProgress() {
        progressHelper.finishProgress(true);
    }

    public void showFileConflictDialog(RemoteTaskManager.RemoteTask task) {
        // Only a DownloadTask gets a conflict dialog; for any other blocked task this method does
        // nothing.
        if (task instanceof RemoteTaskManager.DownloadTask) {
            RemoteTaskManager.DownloadTask downloadTask = (RemoteTaskManager.DownloadTask) task;
            String message = getResources().getString(R.string.caution_overlay_program_for_mobile, downloadTask.conflictingName);
            SingleFileConflictDialogFragment dialog = new SingleFileConflictDialogFragment();
            dialog.setMessage(message);
            dialog.setListener(new SingleFileConflictDialogFragment.SingleConflictListener() {
                @Override
                public void onOverride() {
                    // Override answers the blocked task with requestUpdate(1). Cancel first
                    // dismisses the progress dialog and then cancels the task.
                    task.requestUpdate(1);
                }

                @Override
                public void onCancel() {
                    progressHelper.dismissDialog();
                    task.cancel();
                }
            });
            dialog.show(getChildFragmentManager(), "FileConflictDialogFragment");
        }
    }

    /**
     * The host activity is cast to MicroCodingActivity, so this fragment must be hosted by that
     * activity, or the click throws ClassCastException.
     */
    @OnClick({R.id.mc_my_remote_connect_btn})
    void connectRobot() {
        ((MicroCodingActivity) getActivity()).showConnectionDialog();
    }

    public void showNoConnectionDialog() {
        final NoConnectionDialogFragment dialog = new NoConnectionDialogFragment();
        dialog.setListener(new NoConnectionDialogFragment.ConnectionListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConnect() {
                connectRobot();
                Logger.verbose("zzzz onClickConnect click");
            }
        });
        dialog.show(getChildFragmentManager(), "NoConnectionDialogFragment");
    }

    /**
     * The view model calls this when a fetch times out. It shows a finished, failed batch dialog
     * whose confirm button starts the fetch again with this fragment as the callback.
     */
    @Override
    public void onCallback() {
        BatchTaskDialogFragment dialog = new BatchTaskDialogFragment();
        dialog.setCompleteTextRes(R.string.micro_coding_toast_fail);
        dialog.setConfirmTextRes(R.string.retry);
        dialog.setFailed(true);
        dialog.setFinished(true);
        dialog.setCompleteListener(new BatchTaskDialogFragment.CompleteListener() {
            @Override
            public void onComplete() {
                viewModel.fetchPrograms(RemoteProgramListFragment.this);
            }
        });
        dialog.show(getChildFragmentManager(), "BatchTaskDialogFragment");
    }

    @Override
    public void onItemClick(String name, int position, int count, MCProgram program) {
        Log.d(TAG, "onItemClick type:" + position + " name:" + name);

        // Only the value 5 is acted on; every other value is ignored.
        switch (position) {
            case 5:
                if (!RobotConnectionManager.getInstance(getContext()).isConnected()) {
                    showNoConnectionDialog();
                } else {
                    // The one program is wrapped in a list because importPrograms and
                    // transferPrograms take a list.
                    List<MCProgram> list = new ArrayList<>();
                    list.add(program);
                    viewModel.importPrograms(list, this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Exposes the view model's own repository, which holds the cache this fragment displays.
     */
    public ProgramListRepository getRepository() {
        return viewModel.getRepository();
    }
}
