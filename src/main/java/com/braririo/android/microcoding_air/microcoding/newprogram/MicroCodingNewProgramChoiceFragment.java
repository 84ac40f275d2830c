/*
 * Shows the new-program choice screen: a three-column grid of sample programs and a button for a
 * blank program, under a toolbar whose extra button opens the activity's connection dialog. Each
 * onStart rebuilds the grid from the presenter's getNameSuggestions titles and getNameLengths icon
 * ids and registers the presenter as the tap listener. Grid taps and the new-program button
 * therefore both end in the presenter's onItemAction. The fragment answers through its contract
 * methods. validateName opens the new-program fragment. saveName turns a chosen MCProgram into a
 * ModeInfo marked as from a sample and passes it to startNewProgramActivity.
 */
package com.braririo.android.microcoding_air.microcoding.newprogram;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.tracking.Tracker;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.microcoding.editprogram.DividerItemDecoration;
import com.braririo.android.microcoding_air.microcoding.model.ModeInfo;
import com.braririo.android.microcoding_air.microcoding.myprogram.MyProgramActionListener;
import com.braririo.android.microcoding_air.widget.DebouncedClickListener;

public class MicroCodingNewProgramChoiceFragment extends MicrocodingContracts.ProgramNamePresenter {
    private static final String TAG = MicroCodingNewProgramChoiceFragment.class.getSimpleName();

    /**
     * Bound in setUpView through ButterKnife and null until then.
     */
    @BindView(R.id.rv_mc_my_program_choice)
    RecyclerView mRvMyProgramChoice;
    private MicroCodingNewProgramChoiceAdapter adapter;

    /**
     * The fragment carries no arguments; all of its data comes from the presenter in onStart.
     */
    public static MicroCodingNewProgramChoiceFragment newInstance() {
        Log.d(TAG, "MicroCodingEditProgramFragment");
        return new MicroCodingNewProgramChoiceFragment();
    }

    @Override
    protected int getLayoutId() {
        Log.d(TAG, "getLayoutResource");
        return R.layout.fragment_micro_coding_new_program_choice;
    }

    @Override
    protected void setUpView(View rootView, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateViewInit");
        // Must run before setupViews, which uses mRvMyProgramChoice.
        ButterKnife.bind(this, rootView);
        setTitle(getString(R.string.micro_coding_actionbar_new_program_title));
        getInsideToolbar().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blockly_actionbar_bg));
        getBackButton().setBackgroundResource(R.drawable.btn_action_back);
        getMoreButton().setVisibility(View.VISIBLE);
        getMoreButton().setBackgroundResource(R.drawable.btn_action_connect);
        getMoreButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((MicroCodingActivity) getActivity()).showConnectionDialog();
            }
        });
        getBottomBar().setVisibility(View.GONE);
        TextView textview01 = (TextView) rootView.findViewById(R.id.textview01);
        textview01.setSelected(true);
        setupViews();

        // The smallest-width value is only logged; nothing below uses it.
        Configuration configuration = getResources().getConfiguration();
        int screenWidthDp = configuration.smallestScreenWidthDp;//當前屏幕可用的最小寬度的dp
        Log.d(TAG, "smallestScreenWidthDp: " + screenWidthDp);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the list on every start, so coming back to this screen shows the presenter's
        // current suggestions. It must run after setUpView has created the adapter.
        refreshAdapter();
        // A sample tap sets busy; taps are taken again once the screen is back.
        ((NewProgramPresenter) presenter).busy = false;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Sends this screen name to the tracker each time the fragment is destroyed.
        Tracker.trackScreen("mc_home_btn_new_program");
        super.onDestroy();
    }

    /**
     * Asks the presenter for the same action as a grid tap. Here the id is the new-program string
     * and the index is 0, while a grid tap sends the title and an offset index starting at 5.
     */
    @OnClick(R.id.new_program_newbtn)
    void newProgram() {
        ((MyProgramActionListener) presenter).onItemAction(getString(R.string.micro_coding_my_program_new), 0, 0, null);
    }

    private void setupViews() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // 0 selects horizontal orientation; this manager is replaced a few lines below.
        layoutManager.setOrientation(0);
        mRvMyProgramChoice.setLayoutManager(layoutManager);
        adapter = new MicroCodingNewProgramChoiceAdapter();
        mRvMyProgramChoice.setAdapter(adapter);
        // Replaces the linear manager, so the list is laid out as a vertical grid of three
        // columns.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        mRvMyProgramChoice.setLayoutManager(manager);
        mRvMyProgramChoice.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar back button goes through the activity's normal back handling.
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Opens the new-program fragment through the hosting activity. The host must be a
     * MicroCodingActivity or the cast fails.
     */
    @Override
    public void validateName() {
        ((MicroCodingActivity) getActivity()).startNewProgramFragment();
    }

    @Override
    public void saveName(String init, String path, Object data) {
        Tracker.track("mc_my_program_list_click");
        // data must be an MCProgram or the cast throws ClassCastException. path becomes the
        // workspace file the program opens with.
        MCProgram program = (MCProgram) data;
        ModeInfo info = new ModeInfo();
        // The icon resource id is taken from presenter.getNameMaxLength(). The modification date
        // and the creation date both take the program's create date.
        info.setTitle(program.getName())
                .setInitWorkspaceFile(path)
                .setFromSample(true)
                .setIconResourceId(presenter.getNameMaxLength())
                .setProjectId(program.getProjectId())
                .setAuthor(program.getAuthorName())
                .setBacklyType(program.getBacklyType())
                .setMdyDate(program.getCreateDate())
                .setCreateDate(program.getCreateDate())
                .setFilePath(program.getFilePath())
                .setProjectType(program.getProjectType())
                .setVersion(program.getVersion());
        MicroCodingActivity.startNewProgramActivity(info, getBaseActivity());
    }

    public void refreshAdapter() {
        Log.d(TAG, "add Adapter Item :");
        // Clears before adding so that repeated onStart calls do not append duplicates. setIconIds
        // comes after addItems, and the icons are read when rows bind on the next layout pass.
        adapter.clearItems();
        adapter.addItems(presenter.getNameSuggestions());
        adapter.setIconIds(presenter.getNameLengths());
        adapter.setListener((MyProgramActionListener) presenter);
    }
}
