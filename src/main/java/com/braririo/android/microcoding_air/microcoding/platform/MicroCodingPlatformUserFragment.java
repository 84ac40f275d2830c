/*
 * A presenter-backed screen for the user's uploaded programs. setUpView builds a two-column grid,
 * the empty hint, the upload button and one reusable progress dialog. The presenter drives the
 * screen through the overridden callbacks: showPrograms fills the adapter, and onListRefreshed
 * shows the hint when the list is empty. onListScrolled opens the more dialog, while
 * onListItemClicked and onListItemLongClicked show and close the progress dialog. The presenter
 * must also implement UserMoreActionListener, because the adapter reports card taps to it.
 */
package com.braririo.android.microcoding_air.microcoding.platform;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.lib.microcodingserviceclient.model.ServiceTaskInfo;

import java.util.List;

/**
 * The signed-in user's uploads in a two-column grid. A tap on a card opens the more dialog, whose
 * delete removes that program; the toolbar button offers my programs for upload.
 */
public class MicroCodingPlatformUserFragment extends MicrocodingContracts.ProgramListFragmentPresenter2 {
    /**
     * Identifies this fragment to code outside it; it is not used within this class.
     */
    public static final String TAG = MicroCodingPlatformUserFragment.class.getSimpleName();

    private MicroCodingPlatformProgramAdapter programAdapter;
    private TextView emptyHint;
    private ProgressDialog progressDialog;

    public static MicroCodingPlatformUserFragment newInstance() {
        return new MicroCodingPlatformUserFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_micro_coding_platform_user;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        setTitle(getString(R.string.platform_user_title));
        // The base screen's bottom bar is not used here.
        getBottomBar().setVisibility(View.GONE);
        emptyHint = (TextView) view.findViewById(R.id.tv_mc_platform_user_empty);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_mc_platform_user_program);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        programAdapter = new MicroCodingPlatformProgramAdapter();
        // The presenter must implement UserMoreActionListener; if it does not, the cast fails
        // while the view is being set up.
        programAdapter.setListener((UserMoreActionListener) presenter);
        recyclerView.setAdapter(programAdapter);

        // The base screen's more button is reused as the upload button.
        getMoreButton().setText(R.string.platform_upload);
        getMoreButton().setVisibility(View.VISIBLE);
        getMoreButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseProgramToUpload();
            }
        });
        // One dialog per view setup, reused for every download and closed in
        // onListItemLongClicked.
        progressDialog = new ProgressDialog(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list is asked for again each time the screen returns.
        presenter.showProgramList();
        presenter.hideEmptyState();
    }

    /**
     * On top again, e.g. after an upload: the list is read again so the new program shows.
     */
    @Override
    public void onFragmentShown() {
        // While not resumed, the next onResume will make this call anyway.
        if (isResumed()) {
            presenter.hideEmptyState();
        }
    }

    private void chooseProgramToUpload() {
        // The local program list is read when the button is tapped, so programs saved since then
        // are offered.
        final List<MCProgram> programs = DBUtil.queryProgramList(getContext());
        // The names array matches the program list index by index, which lets the tapped index
        // pick the program. With no programs, the dialog has no items.
        String[] names = new String[programs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = programs.get(i).getName();
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.platform_upload_choose)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uploaded under no particular topic.
                        ((MicroCodingActivity) getActivity()).startUploadPrivacyFragment(null, programs.get(which).getName());
                    }
                })
                .show();
    }

    @Override
    public void showPrograms(List<ServiceTaskInfo> list, boolean placeholderMode) {
        // The programs are set before the mode, so the mode then applies to the rows bound for the
        // new list.
        programAdapter.setPrograms(list);
        programAdapter.setPlaceholderMode(placeholderMode);
    }

    @Override
    public void onListRefreshed() {
        // Decided from the adapter's count, so the hint matches what the grid holds after the
        // refresh.
        emptyHint.setVisibility(programAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A program was picked: its more dialog, whose delete button removes it.
     */
    @Override
    public void onListScrolled() {
        // A new dialog each time, so its click listener always closes over this dialog.
        final UserMoreDialogFragment dialog = new UserMoreDialogFragment();
        dialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the presenter to act first and closes the dialog afterwards.
                presenter.showEmptyState();
                dialog.dismiss();
            }
        });
        dialog.show(getFragmentManager(), UserMoreDialogFragment.LOG_TAG);
    }

    /**
     * A download started.
     */
    @Override
    public void onListItemClicked() {
        // Touches outside do not close it, though the back key still can, since the dialog stays
        // cancelable.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.platform_downloading));
        progressDialog.show();
    }

    /**
     * The download is in my programs.
     */
    @Override
    public void onListItemLongClicked() {
        // Closes the dialog opened in onListItemClicked.
        progressDialog.dismiss();
    }
}
