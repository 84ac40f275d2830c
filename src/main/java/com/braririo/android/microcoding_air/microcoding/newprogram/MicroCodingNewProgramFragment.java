/*
 * Lets the user name and create a new program. It fills the name field with a random name built
 * from fruit and animal word lists and shows a row of program icons. When the create button is
 * tapped, it hands the name to the presenter through setShareUrl. The fragment answers through its
 * contract methods. loadShareData shows the empty-name toast. showShareProgram starts the
 * new-program activity for the returned program. Between the tap and either answer, a progress
 * dialog is shown and canNavigateBack blocks the toolbar back button.
 */
package com.braririo.android.microcoding_air.microcoding.newprogram;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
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
import com.braririo.android.microcoding_air.tracking.Tracker;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.microcoding.model.ModeInfo;
import com.braririo.android.microcoding_air.microcoding.myprogram.MyProgramActionListener;
import com.braririo.android.microcoding_air.widget.DebouncedClickListener;

import java.util.Calendar;

public class MicroCodingNewProgramFragment extends MicrocodingContracts.SharePresenterBase {
    static final String TAG = MicroCodingNewProgramFragment.class.getName();
    private static Context context;

    @BindView(R.id.mc_new_program_name)
    EditText mEtNewProgramName;

    @BindView(R.id.mc_new_program_rename)
    ImageView mIvNewProgramRename;

    @BindView(R.id.rv_mc_new_program)
    RecyclerView mRvNewProgram;

    @BindView(R.id.mc_new_program_new)
    Button mBtnNewProgramNew;

    private MicroCodingNewProgramAdapter adapter;
    private ProgressDialog loadingIndicator;
    /**
     * Cleared by the create button and set again in loadShareData or showShareProgram. It gates
     * only the toolbar back button.
     */
    boolean canNavigateBack = true;

    /**
     * Stores the given Context in a static field shared by every instance, so the latest call
     * wins.
     */
    public static MicroCodingNewProgramFragment newInstance(Context c) {
        Log.d(TAG, "MicroCodingEditProgramFragment");
        MicroCodingNewProgramFragment fragment = new MicroCodingNewProgramFragment();
        context = c;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        Log.d(TAG, "getLayoutResource");
        return R.layout.fragment_micro_coding_new_program;
    }

    @Override
    protected void setUpView(View rootView, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateViewInit");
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
        setupViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshAdapter();
        // Runs on every start, so a name the user typed is replaced with a fresh random one when
        // the fragment comes back.
        fillRandomName();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        Tracker.trackScreen("mc_home_btn_new_program");
        super.onDestroy();
    }

    private void setupViews() {
        mIvNewProgramRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fillRandomName();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // 0 selects horizontal orientation, so the icons scroll sideways in one row.
        layoutManager.setOrientation(0);
        mRvNewProgram.setLayoutManager(layoutManager);
        adapter = new MicroCodingNewProgramAdapter();
        mRvNewProgram.setAdapter(adapter);
        // Created once here and reused for every create tap; it is dismissed in loadShareData and
        // showShareProgram.
        loadingIndicator = new ProgressDialog(getContext());
        // Share type 0 is read back in showShareProgram as the ModeInfo icon resource id.
        presenter.setShareType(0);
        mBtnNewProgramNew.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Shows the indicator and blocks back navigation until showShareProgram or the
                // empty-name refusal resets canNavigateBack. A click within 3 s of the last
                // accepted one is dropped.
                loadingIndicator.show();
                canNavigateBack = false;
                // Sends the field text exactly as it is, empty or not.
                presenter.setShareUrl(String.valueOf(mEtNewProgramName.getText()));
                Tracker.track("mc_edit_program_confrim_btn");
                Log.d(TAG, "onClick playBtnStartNewProgram");
            }
        });
        getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a create request is pending, this tap does nothing.
                if(canNavigateBack) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    private void fillRandomName() {
        // Passes both full word arrays to presenter.buildShareText, and its result replaces the
        // field text.
        mEtNewProgramName.setText(presenter.buildShareText(loadStringArray(R.array.mc_new_program_name_fruit), loadStringArray(R.array.mc_new_program_name_animal)));
    }

    private String[] loadStringArray(int id) {
        return getResources().getStringArray(id);
    }

    public void refreshAdapter() {
        Log.d(TAG, "add Adapter Item :");
        // The icons come from a typed-array resource. setIconIds notifies the adapter, so the row
        // redraws with them.
        adapter.setIconIds(loadIconIds(R.array.img_mc_program_choice_new));
        adapter.setListener((MyProgramActionListener) presenter);
    }

    /** Ignores clicks that follow the last accepted one within three seconds. */
    public abstract class ThrottledClickListener implements View.OnClickListener {

        /**
         * Starting at 0 means the first click always passes, since the clock is far past 3000 ms.
         */
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long now = Calendar.getInstance().getTimeInMillis();
            // The test is strictly greater. With a click accepted at 10000 ms, one at 13000 is
            // dropped and one at 13001 is accepted. Dropped clicks do not move lastClickTime.
            if (now - lastClickTime > 3000) {
                lastClickTime = now;
                onDebouncedClick(v);
            }
        }

        public abstract void onDebouncedClick(View v);
    }

    public int[] loadIconIds(int id) {
        return loadTypedIcons(id);
    }

    private int[] loadTypedIcons(int id) {
        int[] icons = null;
        // An id of 0 yields null instead of an array.
        if (id != 0) {
            TypedArray nameTa = getResources().obtainTypedArray(id);
            icons = new int[nameTa.length()];
            for (int i = 0; i < nameTa.length(); i++) {
                // Entries that are not resource references come out as 0.
                icons[i] = nameTa.getResourceId(i, 0);
            }
            // Returns the TypedArray to the resource system; it must not be read after this.
            nameTa.recycle();
        }
        return icons;
    }

    @Override
    public void loadShareData() {
        // Ends the pending request: hides the dialog, re-enables back and shows the empty-name
        // toast.
        loadingIndicator.dismiss();
        canNavigateBack = true;
        Toast.makeText(getActivity(), getString(R.string.micro_coding_toast_new_program_empty), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showShareProgram(MCProgram program) {
        ModeInfo info = new ModeInfo();
        // The icon id comes from getShareType, which setupViews set to 0. Both dates take the
        // program's create date.
        info.setTitle(program.getName())
                .setIconResourceId(presenter.getShareType())
                .setProjectId(program.getProjectId())
                .setAuthor(program.getAuthorName())
                .setBacklyType(program.getBacklyType())
                .setMdyDate(program.getCreateDate())
                .setCreateDate(program.getCreateDate())
                .setFilePath(program.getFilePath())
                .setProjectType(program.getProjectType())
                .setVersion(program.getVersion());
        MicroCodingActivity.startNewProgramActivity(info, getBaseActivity());
        // The dialog is dismissed and back re-enabled only after the activity start call returns.
        loadingIndicator.dismiss();
        canNavigateBack = true;
    }
}
