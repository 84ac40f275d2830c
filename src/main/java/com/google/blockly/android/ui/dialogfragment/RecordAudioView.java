/*
 * Drives a title-less dialog for capturing audio, photos or video, built around three circular
 * buttons (update, record and play) and a grid fed by a caller-supplied adapter. Callers configure
 * it through the setters before the fragment starts, because onStart runs init, which reads those
 * values and attaches the click listeners. As capture proceeds, callers move the view between
 * states by calling OnNormal, OnRecording, OnPlaying and OnTransferring. Each of these sets the
 * visibility of every progress bar, icon and label, then sets the buttons' enabled and selected
 * flags through setState. Each does nothing while no dialog exists. Transfer progress arrives
 * through setCpbPlay or setCpbUpdate and is shown on the next OnTransferring call.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.fieldview.RecordStateListener;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCCameraPicture;

public class RecordAudioView extends MCLayoutView {

    private static final String TAG = RecordAudioView.class.getName();

    /**
     * Root view inflated from dialog_fragment_record and returned from onCreateView.
     */
    protected View mRvListView;

    protected RecyclerView mRvList;

    protected TextView mTvListTitle;

    protected TextView mTvListContent;

    protected EditText mEtListTime;

    /**
     * Label beside the seconds editor. updateTextView hides it for audio and video; in picture
     * mode it follows the title's visibility through setTextViewState.
     */
    protected TextView mTv_list_labal1;

    protected TextView mTv_list_labal2;

    /**
     * Status line, filled with the playing, recording or transferring text. It is shown in every
     * state except normal.
     */
    protected TextView mTvStatusContent;

    /**
     * Click listener for the record circle, supplied by setCpbOnClickListener. init attaches it,
     * so it must be set before onStart.
     */
    private View.OnClickListener mOnCircularSeekBarChangeListener;

    /**
     * Each circle is a RelativeLayout holding a ProgressBar, an ImageView and a TextView. The
     * state methods choose which of those children is visible.
     */
    protected RelativeLayout mCpbRecord;

    protected RelativeLayout mCpbPlay;

    protected RelativeLayout mCpbUpdate;

    protected ProgressBar mPbUpdate;

    protected ProgressBar mPbRecord;

    protected ProgressBar mPbPlay;

    protected ImageView mIvUpdate;

    protected ImageView mIvRecord;

    protected ImageView mIvPlay;

    protected TextView mTvUpdate;

    protected TextView mTvRecord;

    protected TextView mTvPlay;

    /**
     * Remembered enablement of the update and play circles, applied only by OnNormal. In the
     * normal state the record circle is always enabled.
     */
    private boolean btnUpdateSelected;
    private boolean btnPlaySelected;
    /**
     * Only logged by setState; no branch reads it.
     */
    private boolean isConnected;

    private ListAdapter mListAdapter;

    private String mName;
    /**
     * Seconds shown in the editor. It is set by setPlaySec or, in picture mode, by valid typed
     * input.
     */
    private int mPlaySec;

    /**
     * Chooses the title and icons. "audio", "picture" and "video" are handled, and any other value
     * leaves them untouched. It must not be null, since it is switched on and has equals called on
     * it.
     */
    private String type = "audio";

    private RecordStateListener recordStateListener;

    /**
     * Shared by setCpbPlay and setCpbUpdate, so the last call wins whichever circle OnTransferring
     * then fills.
     */
    private int mProgress;

    private View.OnClickListener mBtnBackClickListener;
    private View.OnClickListener mBtnPlayClickListener;
    /**
     * Fills the record progress bar over 5000 ms, ticking every 10 ms.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(5000, 10) {
        @Override
        public void onTick(long l) {
            // l is the milliseconds remaining, and l/50 maps 5000 ms onto 100 steps. For example,
            // 5000 gives 0, 2500 gives 50, and 40 gives 100 because 40/50 is 0 in long division.
            mPbRecord.setProgress((int) (100 - l / 50));
        }

        @Override
        public void onFinish() {
            // OnNormal and OnPlaying also call this directly to show a full record bar.
            mPbRecord.setProgress(100);
        }
    };

    /**
     * Cast from setField. Only the picture-mode text watcher writes to it.
     */
    FieldMCCameraPicture mField;

    /**
     * Binds every child view but fills none of them; init in onStart does that. The window is made
     * title-less with a transparent background, and the layout is inflated without a parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "RvListView onCreateView");
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mRvListView = inflater.inflate(R.layout.dialog_fragment_record, null);
        mRootLayout = (RelativeLayout) mRvListView.findViewById(R.id.layout_root);
        mTopLayout = (RelativeLayout) mRvListView.findViewById(R.id.layout_top);
        mBottomLayout = (RelativeLayout) mRvListView.findViewById(R.id.layout_bottom);
        mBtnConfirm = (Button) mRvListView.findViewById(R.id.button);
        mTvStatusContent = (TextView) mRvListView.findViewById(R.id.tv_record_status);
        mTvListTitle = (TextView) mRvListView.findViewById(R.id.tv_list_title);
        mTvListContent = (TextView) mRvListView.findViewById(R.id.tv_list_content);
        mEtListTime = (EditText) mRvListView.findViewById(R.id.et_list_time);
        mTv_list_labal1 = (TextView) mRvListView.findViewById(R.id.tv_list_labal1);
        mTv_list_labal2 = (TextView) mRvListView.findViewById(R.id.tv_list_labal2);
        mRvList = (RecyclerView) mRvListView.findViewById(R.id.rv_list);

        mCpbUpdate = (RelativeLayout) mRvListView.findViewById(R.id.cpb_update);
        mCpbRecord = (RelativeLayout) mRvListView.findViewById(R.id.cpb_record);
        mCpbPlay = (RelativeLayout) mRvListView.findViewById(R.id.cpb_play);

        mPbUpdate = (ProgressBar) mRvListView.findViewById(R.id.cpb_pb_update);
        mPbRecord = (ProgressBar) mRvListView.findViewById(R.id.cpb_pb_record);
        mPbPlay = (ProgressBar) mRvListView.findViewById(R.id.cpb_pb_play);

        mIvUpdate = (ImageView) mRvListView.findViewById(R.id.cpb_iv_update);
        mIvRecord = (ImageView) mRvListView.findViewById(R.id.cpb_iv_record);
        mIvPlay = (ImageView) mRvListView.findViewById(R.id.cpb_iv_play);

        mTvUpdate = (TextView) mRvListView.findViewById(R.id.cpb_tv_update);
        mTvRecord = (TextView) mRvListView.findViewById(R.id.cpb_tv_record);
        mTvPlay = (TextView) mRvListView.findViewById(R.id.cpb_tv_play);
        return mRvListView;
    }

    /**
     * init runs on every start. The listener, if set, is then told that nothing is playing.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        init();
        if (recordStateListener != null) {
            recordStateListener.notPlaying();
        }
    }

    /**
     * initLayoutView runs first, and mTopLayoutColor is read after it. mListAdapter must already
     * be set, or the setRingColor call fails with a NullPointerException. Listeners are read from
     * their fields at this moment, so later setter calls do not reattach them.
     */
    private void init() {
        Log.d(TAG, "RvListView init");
        initLayoutView(this);
        updateTextView();
        mListAdapter.setRingColor(mTopLayoutColor);
        // The circle colour is the midpoint of the top colour and the background colour, taken
        // channel by channel. For example, channels of 0 and 255 give about 128.
        mListAdapter.setCircleColor(ColorUtils
                .blendARGB(mTopLayoutColor, getActivity().getResources().getColor(R.color.blockly_blender_bg),
                        0.5f));
        // Lays the adapter's items out five per row.
        addRecyclerView(getActivity(), mRvList, 5);
        // OnNormal needs the views bound and the type known, both of which hold by this point.
        OnNormal();
        mCpbUpdate.setOnClickListener(mBtnBackClickListener);
        mCpbRecord.setOnClickListener(mOnCircularSeekBarChangeListener);
        mCpbPlay.setOnClickListener(mBtnPlayClickListener);
        // Only picture mode edits seconds, so only it installs the watcher.
        if(type.equals("picture")){
            setTextWatcher();
        }
    }

    // Normalizes the entered seconds and stores non-zero values in the field.
    private void setTextWatcher() {
        mEtListTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Empty input is ignored, which keeps the last stored seconds.
                if (!TextUtils.isEmpty(charSequence)) {
                    int value;
                    try {
                        // Non-digit input such as "12a", or a number beyond the int range such as
                        // "3000000000", throws here and restores the previous seconds.
                        value = Integer.valueOf(charSequence.toString());
                    } catch (NumberFormatException e) {
                        mEtListTime.setText(String.valueOf(mPlaySec));
                        return;
                    }
                    // Round-trip check: "007" parses to 7, whose text "7" differs, so the field is
                    // rewritten to "7". That setText re-enters this listener, which then stores 7.
                    if (!String.valueOf(value).equals(charSequence.toString())) {
                        mEtListTime.setText(String.valueOf(value));
                    } else {
                        if (value == 0) {
                            // Zero becomes "1", which re-enters the listener and stores 1. This
                            // path therefore never stores 0.
                            mEtListTime.setText("1");
                        } else {
                            mPlaySec = value;
                            mField.setPlaySec(mPlaySec);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the cursor at the end after every change, including the rewrites made in
                // onTextChanged.
                Selection.setSelection(editable, editable.length());
            }
        });
    }

    /**
     * Attaches the shared adapter to a grid with spanCount columns.
     */
    private void addRecyclerView(Context context, RecyclerView view, int spanCount) {
        view.setAdapter(mListAdapter);
        view.setLayoutManager(new GridLayoutManager(context, spanCount));
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    /**
     * Shown in the content text at the next updateTextView.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Required before onStart, because init colours this adapter.
     */
    public void setListAdapter(ListAdapter listAdapter) {
        mListAdapter = listAdapter;
    }

    /**
     * Sets the title from type. Audio and video also hide the seconds editor and its labels, while
     * picture leaves them as the layout defines. The content text is set to mName, and then the
     * seconds are written. init calls this before it attaches the watcher, so that first write
     * does not reach the field.
     */
    public void updateTextView() {
        switch (type) {
            case "audio":
                mTvListTitle.setText(R.string.block_dialog_record_record);
                mEtListTime.setVisibility(View.GONE);
                mTv_list_labal1.setVisibility(View.GONE);
                mTv_list_labal2.setVisibility(View.GONE);
                break;
            case "picture":
                mTvListTitle.setText(R.string.block_dialog_camera_photo);
                break;
            case "video":
                mTvListTitle.setText(R.string.block_dialog_camera_video);
                mEtListTime.setVisibility(View.GONE);
                mTv_list_labal1.setVisibility(View.GONE);
                mTv_list_labal2.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        if (mTvListContent != null) {
            mTvListContent.setText(mName);
        }
        UpdateEditView();
    }

    /**
     * Once the picture watcher is attached, this setText passes through it. A non-zero mPlaySec is
     * then also stored in the field, and 0 is turned into 1.
     */
    public void UpdateEditView() {
        if (mEtListTime != null) {
            mEtListTime.setText(String.valueOf(mPlaySec));
        }
    }

    /**
     * Stored only; init attaches it.
     */
    public void setCpbOnClickListener(View.OnClickListener listener) {
        mOnCircularSeekBarChangeListener = listener;
    }

    public void setBtnBackClickListener(View.OnClickListener listener) {
        mBtnBackClickListener = listener;
    }

    public void setBtnPlayClickListener(View.OnClickListener listener) {
        mBtnPlayClickListener = listener;
    }

    /**
     * The editor and labels are touched only for picture, because audio and video keep them
     * hidden. The labels follow titleVisiblity and the editor follows contentVisiblity.
     */
    private void setTextViewState(int statusVisiblity, int titleVisiblity, int contentVisiblity){
        mTvStatusContent.setVisibility(statusVisiblity);
        if("picture".equals(type)){
            mEtListTime.setVisibility(contentVisiblity);
            mTv_list_labal1.setVisibility(titleVisiblity);
            mTv_list_labal2.setVisibility(titleVisiblity);
        }
        mTvListTitle.setVisibility(titleVisiblity);
        mTvListContent.setVisibility(contentVisiblity);
    }

    /**
     * Selection and enablement are set together, so a circle is clickable exactly when it is drawn
     * selected.
     */
    private void setState(boolean updateState, boolean recordState, boolean playState) {
        Log.d(TAG, "setCpbState isConnected:" + isConnected);
        Log.d(TAG, "setCpbState updateSelected:" + updateState + " recordSelected:" + recordState + " playSelected:" + playState);
        mCpbUpdate.setSelected(updateState);
        mCpbRecord.setSelected(recordState);
        mCpbPlay.setSelected(playState);
        mCpbUpdate.setEnabled(updateState);
        mCpbRecord.setEnabled(recordState);
        mCpbPlay.setEnabled(playState);
    }

    /**
     * Shows all three icons and hides the bars and percentage texts. The title and content are
     * shown and the status line is hidden. Icons come from the type.
     */
    public void OnNormal() {
        Log.d(TAG, "OnNormal");
        if (getDialog() != null) {
            setTextViewState(View.GONE, View.VISIBLE, View.VISIBLE);
            mPbUpdate.setVisibility(View.GONE);
            mPbRecord.setVisibility(View.GONE);
            mPbPlay.setVisibility(View.GONE);
            mIvUpdate.setVisibility(View.VISIBLE);
            mIvRecord.setVisibility(View.VISIBLE);
            mIvPlay.setVisibility(View.VISIBLE);
            mTvUpdate.setVisibility(View.GONE);
            mTvRecord.setVisibility(View.GONE);
            mTvPlay.setVisibility(View.GONE);
            mCountDownTimer.onFinish();
            switch (type) {
                case "audio":
                    mIvUpdate.setImageResource(R.drawable.selector_cpb_update);
                    mIvRecord.setImageResource(R.drawable.selector_cpb_record);
                    mIvPlay.setImageResource(R.drawable.selector_cpb_play);
                    break;
                case "picture":
                    mIvUpdate.setImageResource(R.drawable.selector_cpb_update_camera);
                    mIvRecord.setImageResource(R.drawable.selector_cpb_record_camera);
                    mIvPlay.setImageResource(R.drawable.selector_cpb_play_camera);
                    break;
                case "video":
                    mIvUpdate.setImageResource(R.drawable.selector_cpb_update_camera);
                    mIvRecord.setImageResource(R.drawable.selector_cpb_record_video);
                    mIvPlay.setImageResource(R.drawable.selector_cpb_play_camera);
                    break;
                default:
                    break;
            }
            // Record is always enabled here; update and play use the flags from their setters.
            setState(btnUpdateSelected, true, btnPlaySelected);
        }
    }

    /**
     * The play circle shows a stop icon and is the only circle left enabled.
     */
    public void OnPlaying() {
        Log.d(TAG, "OnPlaying");
        if (getDialog() != null) {
            mTvStatusContent.setText(getString(R.string.block_dialog_record_playing));
            setTextViewState(View.VISIBLE, View.GONE, View.GONE);
            mPbUpdate.setVisibility(View.GONE);
            mPbRecord.setVisibility(View.GONE);
            mPbPlay.setVisibility(View.GONE);
            mIvUpdate.setVisibility(View.VISIBLE);
            mIvRecord.setVisibility(View.VISIBLE);
            mIvPlay.setVisibility(View.VISIBLE);
            mTvUpdate.setVisibility(View.GONE);
            mTvRecord.setVisibility(View.GONE);
            mTvPlay.setVisibility(View.GONE);
            mCountDownTimer.onFinish();
            switch (type) {
                case "audio":
                    mIvPlay.setImageResource(R.drawable.ic_stop_recorded);
                    break;
                case "picture":
                case "video":
                    mIvPlay.setImageResource(R.drawable.ic_stop_camera);
                    break;
                default:
                    break;
            }
            setState(false, false, true);
        }
    }

    /**
     * Shows the record bar, restarts its 5-second fill from 0, and enables only the record circle.
     */
    public void OnRecording() {
        Log.d(TAG, "OnRecording");
        if (getDialog() != null) {
            mTvStatusContent.setText(getString(R.string.block_dialog_record_recording));
            setTextViewState(View.VISIBLE, View.GONE, View.GONE);
            mPbUpdate.setVisibility(View.GONE);
            mPbRecord.setVisibility(View.VISIBLE);
            mPbPlay.setVisibility(View.GONE);
            mIvUpdate.setVisibility(View.VISIBLE);
            mIvRecord.setVisibility(View.VISIBLE);
            mIvPlay.setVisibility(View.VISIBLE);
            mTvUpdate.setVisibility(View.GONE);
            mTvRecord.setVisibility(View.GONE);
            mTvPlay.setVisibility(View.GONE);
            mCountDownTimer.start();
            switch (type) {
                case "audio":
                    mIvRecord.setImageResource(R.drawable.ic_recording);
                    break;
                case "picture":
                case "video":
                    mIvRecord.setImageResource(R.drawable.ic_recording_camera);
                    break;
                default:
                    break;
            }
            setState(false, true, false);
        }
    }

    /**
     * When isPlayTransfer is true, the play circle swaps its icon for a progress bar and
     * percentage text while the update circle keeps its icon. When it is false, the roles are
     * reversed. The record icon stays visible throughout.
     */
    public void OnTransferring(boolean isPlayTransfer) {
        Log.d(TAG, "OnTransferring");
        if (getDialog() != null) {
            mTvStatusContent.setText(getString(R.string.block_dialog_record_transferring));
            setTextViewState(View.VISIBLE, View.GONE, View.GONE);
            mPbUpdate.setVisibility(isPlayTransfer ? View.GONE : View.VISIBLE);
            mPbRecord.setVisibility(View.GONE);
            mPbPlay.setVisibility(isPlayTransfer ? View.VISIBLE : View.GONE);
            mIvUpdate.setVisibility(isPlayTransfer ? View.VISIBLE : View.GONE);
            mIvRecord.setVisibility(View.VISIBLE);
            mIvPlay.setVisibility(isPlayTransfer ? View.GONE : View.VISIBLE);
            mTvUpdate.setVisibility(isPlayTransfer ? View.GONE : View.VISIBLE);
            mTvRecord.setVisibility(View.GONE);
            mTvPlay.setVisibility(isPlayTransfer ? View.VISIBLE : View.GONE);
            switch (type) {
                case "audio":
                    mPbUpdate.setProgressDrawable(
                            ContextCompat.getDrawable(getContext(), R.drawable.record_progress_bar));
                    mPbPlay.setProgressDrawable(
                            ContextCompat.getDrawable(getContext(), R.drawable.record_progress_bar));
                    mTvUpdate.setTextColor(ContextCompat
                            .getColor(getContext(), R.color.mc_dialog_fragment_record_color));
                    mTvPlay.setTextColor(ContextCompat
                            .getColor(getContext(), R.color.mc_dialog_fragment_record_color));
                    break;
                case "picture":
                case "video":
                    mPbUpdate.setProgressDrawable(ContextCompat.getDrawable(getContext(),
                            R.drawable.record_camera_progress_bar));
                    mPbPlay.setProgressDrawable(ContextCompat.getDrawable(getContext(),
                            R.drawable.record_camera_progress_bar));
                    mTvUpdate.setTextColor(ContextCompat
                            .getColor(getContext(), R.color.mc_dialog_fragment_camera_color));
                    mTvPlay.setTextColor(ContextCompat
                            .getColor(getContext(), R.color.mc_dialog_fragment_camera_color));
                    break;
                default:
                    break;
            }
            // Shows the percentage last set by setCpbPlay or setCpbUpdate on the circle that is
            // transferring.
            if (isPlayTransfer) {
                mPbPlay.setProgress(mProgress);
            } else {
                mPbUpdate.setProgress(mProgress);
            }
            // All circles are disabled while a transfer runs.
            setState(false, false, false);
        }
    }

    /**
     * Takes effect at the next OnNormal.
     */
    public void setBtnUpdateSelected(boolean btnUpdateSelected) {
        this.btnUpdateSelected = btnUpdateSelected;
    }

    public void setBtnPlaySelected(boolean btnPlaySelected) {
        this.btnPlaySelected = btnPlaySelected;
    }

    /**
     * The cast truncates toward zero, so 42.9 becomes 42. It writes the same field as
     * setCpbUpdate.
     */
    public void setCpbPlay(float percent) {
        this.mProgress = (int)percent;
    }

    public void setCpbUpdate(float percent) {
        this.mProgress = (int)percent;
    }

    public void setConnected(boolean state) {
        isConnected = state;
    }

    /**
     * Must be set before onStart and must not be null.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Notified with notPlaying on each onStart.
     */
    public void setRecordStateListener(RecordStateListener listener) {
        recordStateListener = listener;
    }

    /**
     * Shown in the editor at the next updateTextView or UpdateEditView.
     */
    public void setPlaySec(int playSec) {
       this.mPlaySec = playSec;
   }

    /**
     * The field must be a FieldMCCameraPicture, or the cast throws ClassCastException. Only
     * picture mode writes to it.
     */
    public void setField(Field field) {
        this.mField = (FieldMCCameraPicture)field;
    }
}
