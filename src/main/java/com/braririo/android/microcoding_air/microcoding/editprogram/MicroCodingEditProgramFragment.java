/*
 * Lets the user rename a program and pick a new icon for it. newInstance puts the current title in
 * the arguments, and onStart loads the icon choices into the adapter and fills the name field from
 * that title. The rename icon fills the field with a random name built from two string arrays. The
 * throttled confirm button hands the typed name to the presenter, which answers through startShare
 * when the name is blank or through setShareEnabled with a duplicate flag. An unused name is saved
 * through setShareTitle, and the presenter then calls onShareDone, which leaves the screen by
 * pressing back. The presenter field must be set before setUpView runs, since setupViews reads its
 * program.
 */
package com.braririo.android.microcoding_air.microcoding.editprogram;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.microcoding.myprogram.MyProgramActionListener;
import com.braririo.android.microcoding_air.microcoding.programlist.dialog.EditNameConflictDialogFragment;
import com.braririo.android.microcoding_air.tracking.Tracker;
import com.braririo.android.microcoding_air.utils.DeviceUtils;
import com.braririo.android.microcoding_air.utils.ResourceArrayCache;

import java.util.Calendar;

public class MicroCodingEditProgramFragment extends MicrocodingContracts.SharePresenter {
    static final String logTag = MicroCodingEditProgramFragment.class.getName();


    /**
     * Arguments are read back under the "programtitle" key in onStart and setShareEnabled, so
     * these key strings must match.
     */
    public static MicroCodingEditProgramFragment newInstance(String programTitle, int position){
        Log.d(logTag, "MicroCodingEditProgramFragment");
        MicroCodingEditProgramFragment micromCodingEditProgramFragment = new MicroCodingEditProgramFragment();

        Bundle bundle = new Bundle();
        bundle.putString("programtitle",programTitle);
        bundle.putInt("position",position);

        micromCodingEditProgramFragment.setArguments(bundle);

        return micromCodingEditProgramFragment;
    }

    /**
     * Whether the back button may close this screen.
     */
    boolean backEnabled              = true;
    @BindView(R.id.mc_new_program_name)
    EditText mEtNewProgramName;
    @BindView(R.id.mc_new_program_rename)
    ImageView mIvNewProgramRename;
    @BindView(R.id.rv_mc_new_program)
    RecyclerView mRvNewProgram;
    @BindView(R.id.mc_new_program_new)
    Button mBtnNewProgramNew;

    /**
     * Created in setupViews and given its icons in onStart, so initAdapter must not run before
     * setUpView.
     */
    private MicroCodingEditProgramAdapter adapter;


    @Override
    protected int getLayoutId() {
        Log.d(logTag, "getLayoutResource");
        return R.layout.fragment_micro_coding_edit_program;
    }

    @Override
    protected void setUpView(View v, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateViewInit");

        ButterKnife.bind(this, v);
        setTitle(getString(R.string.edit_project_name));

        getInsideToolbar().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.editc_olor ));
        getToolbar().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.editc_olor ));
        getBackButton().setBackgroundResource(R.drawable.btn_yellow_back_normal);
        // INVISIBLE keeps the more button's space in the toolbar, while GONE removes the second
        // one entirely.
        getMoreButton().setVisibility(View.INVISIBLE);
        getMoreSecondButton().setVisibility(View.GONE);

        setupViews();

    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the fragment becomes visible again, so the icon list is reloaded
        // and the name field is reset to the argument title, replacing any text typed before.
        initAdapter();
        mEtNewProgramName.setText(getArguments().getString("programtitle"));
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        // Screen tracking fires when the fragment is destroyed, before the base class tears down.
        Tracker.trackScreen("mc_home_btn_new_program");
        super.onDestroy();
    }

    private void setupViews() {
        mIvNewProgramRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                randomizeName();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRvNewProgram.setLayoutManager(layoutManager);

        adapter = new MicroCodingEditProgramAdapter();
        // The list opens with the program's stored icon highlighted, and setShareType gives the
        // presenter that same index, so confirming without tapping an icon keeps the current one.
        adapter.setSelectedPosition(presenter.getShareProgram().getIconIndex());

        mRvNewProgram.setAdapter(adapter);

        presenter.setShareType(presenter.getShareProgram().getIconIndex());

        // Uses ThrottledClickListener, so a second tap within a second of the last handled one
        // does not send the name again.
        mBtnNewProgramNew.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // The keyboard is hidden before validation, so it is already gone when a toast or
                // the conflict dialog appears.
                DeviceUtils.hideKeyboard(getActivity());
                // String.valueOf turns the Editable into plain text; the presenter trims it to
                // decide whether the name is empty.
                presenter.setShareUrl(String.valueOf(mEtNewProgramName.getText()));
                Tracker.track("mc_edit_program_confrim_btn");
                Log.d(logTag, "onClick playBtnStartNewProgram");
            }
        });

        getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap reaches the activity's back handling only while backEnabled is true;
                // otherwise it is ignored.
                if (backEnabled) {
                    getActivity().onBackPressed();
                }
            }
        });

    }

    private void randomizeName()
    {
        // Picks one random entry from each array, fruit first and animal second, and joins them
        // with nothing between; an empty array makes the presenter's Random.nextInt throw.
        mEtNewProgramName.setText(presenter.buildShareText(getStringArray2(R.array.mc_new_program_name_fruit), getStringArray2(R.array.mc_new_program_name_animal)));
    }

    private String[] getStringArray2(int i) {

        return getResources().getStringArray(i);
    }

    public void initAdapter() {
            Log.d(logTag, "add Adapter Item :");
            adapter.setIconIds(ResourceArrayCache.getResourceIntArray(getResources(), R.array.img_mc_program_choice_new));

            // The presenter must implement MyProgramActionListener, or this cast throws
            // ClassCastException; icon taps then update the presenter's icon index.
            adapter.setItemClickListener((MyProgramActionListener) presenter);
    }

    @Override
    public void startShare() {
        // Called by the presenter when the trimmed name is empty; shows a toast and stays on the
        // screen.
        Toast.makeText(getActivity(), getString(R.string.micro_coding_toast_new_program_empty), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onShareDone() {
        // Called after the metadata file is written; leaves the screen the same way the back
        // button does.
        getActivity().onBackPressed();
    }

    @Override
    public void setShareEnabled(boolean conflict) {
        // conflict is the presenter's duplicate-title result for the typed name.
        if (conflict) {
            // The typed name is the format argument of the conflict message string.
            String message = getResources().getString(R.string.edit_name_conflict, String.valueOf(mEtNewProgramName.getText()));
            EditNameConflictDialogFragment conflictDialogFragment = new EditNameConflictDialogFragment();
            conflictDialogFragment.setMessage(message);
            conflictDialogFragment.setListener(new EditNameConflictDialogFragment.ConflictListener() {
                @Override
                public void onOverride() {
                }
                @Override
                public void onCancel() {
                }
            });
            conflictDialogFragment.show(getFragmentManager(), "FileConflictDialogFragment");
        } else {
            // The name is free, so the presenter writes the new title and icon index into the
            // project's metadata file.
            presenter.setShareTitle(getArguments().getString("programtitle"), String.valueOf(mEtNewProgramName.getText()));
        }
    }

    /**
     * Ignores clicks that come within a second of the last handled one.
     */
    public abstract class ThrottledClickListener implements View.OnClickListener{
        /**
         * Starts at 0, so the first click always passes.
         */
        private long lastClickTime = 0;
        public abstract void onThrottledClick(View view);
        @Override
        public void onClick(View view) {
            // With the last handled click at 5000 ms, a tap at 5800 is dropped because 800 is not
            // over 1000, and it does not move the timer. A tap at 6100 passes (1100) and becomes
            // the new lastClickTime. A gap of exactly 1000 ms is also dropped.
            Calendar calendar = Calendar.getInstance();
            long currTime = calendar.getTimeInMillis();
            if(currTime-lastClickTime>1000){
                lastClickTime = currTime;
                onThrottledClick(view);
            }
        }
    }
}
