/*
 * Screen that lists locally stored programs and lets the user open, delete, upload or rename each
 * one. The list comes from LocalProgramListViewModel as LiveData and goes into ProgramListAdapter.
 * An empty placeholder takes the list's place when there are no programs. Row actions return
 * through onItemClick as numeric codes. Uploads go through the view model, which calls back into
 * updateProgress, showConflictDialog, hideProgress and showProgress to drive a shared
 * ProgressHelper dialog. Opening, creating and renaming programs are handed to the host activity,
 * which must be a MicroCodingActivity.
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
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.blockly.utils.ButtonActionTracker;
import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.BaseActivity;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.tracking.Tracker;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.model.ModeInfo;
import com.braririo.android.microcoding_air.microcoding.programlist.dialog.NoConnectionDialogFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.dialog.SingleFileConflictDialogFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager;
import com.braririo.lib.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class LocalProgramListFragment extends Fragment implements ProgramListAdapter.OnItemClickListener2 {

    private static final String logTag = LocalProgramListFragment.class.getSimpleName();

    private LocalProgramListViewModel viewModel;

    // UI Widgets.
    private ProgramListAdapter adapter;
    /**
     * Shared instance from ButtonActionTracker.getInstance, used here only to play the new-program
     * button action.
     */
    protected ButtonActionTracker blocklyHelper;

    @BindView(R.id.mc_my_program_recycle) RecyclerView mMyProgramRecycle;
    @BindView(R.id.mc_my_program_zero) RelativeLayout mMyProgramZero;
    @BindView(R.id.mc_my_program_zero_new_btn) Button mMyProgramNewBtn;

    /**
     * One progress helper for the fragment's lifetime, so each upload callback updates the same
     * dialog.
     */
    private final ProgressHelper progressHelper = new ProgressHelper(this);

    public LocalProgramListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        blocklyHelper = ButtonActionTracker.getInstance(getContext());
        // Scoped to this fragment, so the same view model, and its repository handle, survives
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(LocalProgramListViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_micro_coding_list_program_local, container, false);
        ButterKnife.bind(this, view);
        initRecyclerView();
        // The observer is registered with the fragment as lifecycle owner, so list updates reach
        // showPrograms only while the fragment is started.
        viewModel.loadPrograms(true).observe(this, new Observer<List<MCProgram>>() {
            @Override
            public void onChanged(List<MCProgram> projectList) {
                Logger.debug("getData#onChanged");
                showPrograms(projectList);
            }
        });
        return view;
    }

    /**
     * Requests a forced reload and ignores the returned LiveData, so any new list shows only
     * through an observer already attached.
     */
    public void reloadPrograms() {
        viewModel.loadPrograms(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows whatever list is cached at once without forcing a load, then forces a refresh. A
        // null cached value goes to showPrograms, which shows the list view for null.
        showPrograms(viewModel.loadPrograms(false).getValue());
        viewModel.loadPrograms(true);
    }

    /**
     * Bound by ButterKnife to mc_my_program_new_btn, and also called by the empty-state button
     * that showPrograms wires up.
     */
    @OnClick(R.id.mc_my_program_new_btn)
    /*package*/void newProgramDo() {
        Log.d( logTag, "mNewProgram");
        Tracker.track("mc_home_btn_new_program");
        Log.d(logTag, "onClick playBtnNewProgram");
        blocklyHelper.playBtnNewProgram();
        openNewProgramEditor();
    }

    private void initRecyclerView() {
        Log.d( logTag, "initRecyclerView");
        // set up the RecyclerView
        RecyclerView recyclerView = mMyProgramRecycle;
        recyclerView.setLayoutManager( new LinearLayoutManager(getContext() ));
        adapter = new ProgramListAdapter();
        adapter.setItemClickListener( this );
        recyclerView.setAdapter(adapter);
    }

    /**
     * Three cases: an empty list shows the placeholder and wires its button; a null or non-empty
     * list shows the RecyclerView and removes the placeholder button's listener. Example: a list
     * of size 0 leaves the recycler INVISIBLE and the placeholder VISIBLE.
     */
    private void showPrograms(List<MCProgram> projectList) {
        adapter.submitList(projectList);
        if (projectList != null && projectList.size() <= 0) {
            mMyProgramRecycle.setVisibility(View.INVISIBLE);
            mMyProgramZero.setVisibility(View.VISIBLE);
            mMyProgramNewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newProgramDo();
                }
            });
        } else {
            mMyProgramRecycle.setVisibility(View.VISIBLE);
            mMyProgramZero.setVisibility(View.INVISIBLE);
            mMyProgramNewBtn.setOnClickListener(null);
        }
    }

    /**
     * Opens the progress dialog lazily on the first update, for example the (0, 0, 1) call made
     * when an upload starts, and only refreshes its values on later calls.
     */
    public void updateProgress(int progress, float total, int max) {
        if (!progressHelper.isShowing()) {
            progressHelper.show(
                    getFragmentManager(),
                    R.string.export_wait,
                    R.string.checking_export_project);
        }
        progressHelper.updateProgress(progress, total, max);
    }

    /**
     * Called by the view model when the upload task reports done.
     */
    public void hideProgress() {
        progressHelper.complete();
    }

    /**
     * Called by the view model on both timeout and error, with finishProgress(true).
     */
    public void showProgress() {
        progressHelper.finishProgress(true);
    }

    /**
     * Handles only UploadTask, and ignores other task types. Cancel closes the progress dialog and
     * cancels the task. Overwrite calls requestUpdate(1) on the blocked task and leaves the
     * progress dialog open.
     */
    public void showConflictDialog(final RemoteTaskManager.RemoteTask task) {
        if (task instanceof RemoteTaskManager.UploadTask) {
            RemoteTaskManager.UploadTask uploadTask = (RemoteTaskManager.UploadTask) task;
            String text = getResources().getString(R.string.caution_overlay_project_for_robot, uploadTask.title);

            SingleFileConflictDialogFragment conflictDialog = new SingleFileConflictDialogFragment();
            conflictDialog.setMessage(text);
            conflictDialog.setListener(new SingleFileConflictDialogFragment.SingleConflictListener() {
                @Override
                public void onCancel() {
                    progressHelper.dismissDialog();
                    task.cancel();
                }

                @Override
                public void onOverride() {
                    task.requestUpdate(1);
                }
            });
            conflictDialog.show(getChildFragmentManager(), "FileConflictDialogFragment");
        }
    }


    /**
     * pos is an action code from ProgramListAdapter, not a list position: 0 opens, 1 deletes, 2
     * uploads and 3 renames. iconId is only meaningful for code 0; the other codes pass -1.
     */
    @Override
    public void onItemClick(String projectName, int pos, int iconId, MCProgram program) {
        Log.d(logTag, "onItemClick type:" + pos + " name:" +  projectName );
        switch (pos ) {
            case 0:
                openProgram( projectName, iconId, program );
                break;
            case 1:
                viewModel.removeProgram(program);
                break;
            case 2:
                // Uploading needs a connected robot; otherwise the user is offered a connection
                // dialog and nothing is uploaded.
                if (!RobotConnectionManager.getInstance(getContext()).isConnected()) {
                    showNoConnectionDialog();
                } else {
                    // uploadPrograms takes a list, so the single program is wrapped in one.
                    List<MCProgram> programList = new ArrayList<>();
                    programList.add(program);
                    viewModel.uploadPrograms(programList, this);
                }
                break;
            case 3:
                renameProgram( projectName, iconId, program );
            default:
                break;
        }
    }

    /**
     * Copies the program's metadata into a ModeInfo and starts the editor activity. The host
     * activity must be a BaseActivity or the cast throws.
     */
    private void openProgram( String projectName, int iconId, MCProgram program ) {
        Tracker.track("mc_my_program_list_click");
        ModeInfo info = new ModeInfo();
        info.setTitle(projectName)
                .setInitWorkspaceFile(AppConstants.scriptFileName)
                .setIconResourceId(iconId)
                .setProjectId(program.getId())
                .setAuthor(program.getAuthorName())
                .setBacklyType(program.getBacklyType())
                .setMdyDate(program.getCreateDate())
                .setCreateDate(program.getCreateDate())
                .setFilePath(program.getFilePath())
                .setProjectType(program.getProjectType())
                .setVersion(program.getVersion());
        MicroCodingActivity.startNewProgramActivity(info, (BaseActivity) getActivity());
    }

    /**
     * The host must be a MicroCodingActivity; any other host makes this cast throw
     * ClassCastException.
     */
    private void openNewProgramEditor() {
        ((MicroCodingActivity)getActivity()).startNewProgramChoiceFragment();
    }

    private void renameProgram(String projectName, int iconId, MCProgram program) {
        MicroCodingActivity activity = (MicroCodingActivity) getActivity();
        activity.startEditProgramFragment(projectName, iconId, program);
    }

    /**
     * The cancel action does nothing. The connect action opens the activity's connection dialog
     * and does not retry the upload.
     */
    private void showNoConnectionDialog() {
        NoConnectionDialogFragment barrierDialog = new NoConnectionDialogFragment();
        barrierDialog.setListener(new NoConnectionDialogFragment.ConnectionListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConnect() {
                connectRobot();
                Logger.verbose("zzzz onClickConnect click");
            }
        });
        barrierDialog.show(getChildFragmentManager(), "NoConnectionDialogFragment");
    }

    /**
     * open ConnectionDialog to connect Robot
     */
    private void connectRobot() {
        MicroCodingActivity activity = (MicroCodingActivity) getActivity();
        activity.showConnectionDialog();
    }
}
