/*
 * Home screen of the micro-coding feature: it sets up the toolbar, then sends each button press to
 * a screen change on the hosting activity. Each of the three image buttons runs the same three
 * steps: it records a tracking event, plays a sound through blocklyHelper and asks the activity to
 * start another fragment. The share-platform and user icons are wired by the generated binding
 * class through the @OnClick methods. A user click goes to the presenter, which answers through
 * exactly one of loadEditor, onEditorClosed or onEditorContact. Every navigation call casts
 * getActivity() to MicroCodingActivity, so this fragment works only inside that activity.
 */
package com.braririo.android.microcoding_air.microcoding.home;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.blockly.android.ui.dialogfragment.Contact;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.tracking.Tracker;
import com.braririo.android.microcoding_air.widget.DebouncedClickListener;

public class MicroCodingHomeFragment extends MicrocodingContracts.ContactPickerPresenter {
    private static final String TAG = MicroCodingHomeFragment.class.getSimpleName();

    @BindView(R.id.mc_home_level)
    ImageButton mHomeLevel;
    @BindView(R.id.mc_home_new_program)
    ImageButton mNewProgram;
    @BindView(R.id.mc_home_my_program)
    ImageButton mMyProgram;

    public static MicroCodingHomeFragment newInstance() {
        Log.d(TAG, "newInstance");
        return new MicroCodingHomeFragment();
    }

    @Override
    protected int getLayoutId() {
        Log.d(TAG, "getLayoutResource");
        return R.layout.fragment_micro_coding;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateViewInit");
        // Binding has to come first: it fills the three button fields that setupClickListeners
        // uses and attaches the @OnClick handlers.
        ButterKnife.bind(this, view);
        setTitle(getString(R.string.micro_coding_actionbar_home_title));
        getInsideToolbar().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blockly_actionbar_bg));
        getBackButton().setBackgroundResource(R.drawable.btn_action_close);
        // The more button is made visible here, but its icon and its click handler are only set in
        // setupClickListeners.
        getMoreButton().setVisibility(View.VISIBLE);
        getBottomBar().setVisibility(View.GONE);
        setupClickListeners();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    private void setupClickListeners() {

        // In each handler the tracking event and the sound come before the navigation, so both are
        // recorded even though the screen changes right after.
        mHomeLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mHomeLevel");
                Tracker.track("mc_home_btn_level");
                Log.d(TAG, "onClick playBtnLevel");
                blocklyHelper.playBtnLevel();
                openLevelSelection();
            }
        });

        mNewProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mNewProgram");
                Tracker.track("mc_home_btn_new_program");
                Log.d(TAG, "onClick playBtnNewProgram");
                blocklyHelper.playBtnNewProgram();
                openNewProgram();
            }
        });

        mMyProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mMyProgram");
                Tracker.track("mc_home_btn_my_program");
                Log.d(TAG, "onClick playBtnMyProgram");
                blocklyHelper.playBtnMyProgram();
                openMyProgram();
            }
        });

        getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the home screen goes through the activity's own back handling, so the
                // activity decides what a back press leaves behind.
                getActivity().onBackPressed();
            }
        });
        getMoreButton().setBackgroundResource(R.drawable.btn_action_connect);
        // The connect button uses DebouncedClickListener, so the dialog is opened from
        // onSingleClick rather than from onClick.
        getMoreButton().setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSingleClick(View v) {
                ((MicroCodingActivity) getActivity()).showConnectionDialog();
            }
        });
    }

    private void openLevelSelection() {
        ((MicroCodingActivity) getActivity()).startLevelFragment();
    }

    private void openNewProgram() {
        ((MicroCodingActivity) getActivity()).startNewProgramFragment();
    }

    private void openMyProgram() {
        ((MicroCodingActivity) getActivity()).startProgramListFragment();
    }

    /**
     * Reached through the debouncing listener that the generated binding attaches to the
     * share-platform icon.
     */
    @OnClick(R.id.iv_mc_home_share_platform)
    void onClickSharePlatform() {
        ((MicroCodingActivity) getActivity()).startPlatformHomeFragment();
    }

    @OnClick(R.id.iv_mc_home_user)
    void clickUser() {
        // The presenter picks the next screen from the login flag and the device language, then
        // calls back one of the three methods below.
        presenter.handleUserClick();
    }

    /**
     * Called by the presenter when the user is not logged in and the language is neither "ja" nor
     * "ko".
     */
    @Override
    public void loadEditor() {
        ((MicroCodingActivity) getActivity()).startPreLoginFragment();
    }

    /**
     * Called by the presenter when the user is not logged in and the language is "ja" or "ko".
     */
    @Override
    public void onEditorClosed() {
        ((MicroCodingActivity) getActivity()).startLoginUserFragment();
    }

    /**
     * Called by the presenter when the user is logged in, with the contact read from the stored
     * settings.
     */
    @Override
    public void onEditorContact(Contact contact) {
        ((MicroCodingActivity) getActivity()).startUserFragment();
    }
}
