/*
 * Edits an audio field through a record-audio dialog. Clicking this view, or any label on its
 * block while the block is editable, first plays the field's selected sound and then opens
 * RecordAudioView. showDialogFragment registers this view as the field's RecordStateListener,
 * fills the dialog's list with the field's names, images and selected index, and wires the record,
 * play, back and list-item buttons to the field's prep and play methods. The state callbacks
 * (recording, playing, transferring and their opposites) move to the UI thread to set the field's
 * flags and the dialog's button states. Dismissing the dialog stops playback, recording and
 * transfer on the field. setBlocklyContoller must be called before the list or record button is
 * used.
 */
package com.google.blockly.android.ui.fieldview;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.R;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.dialogfragment.ListAdapter;
import com.google.blockly.android.ui.dialogfragment.OnItemClickListener;
import com.google.blockly.android.ui.dialogfragment.RecordAudioView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.FieldMCRecordAudio;
import com.google.blockly.utils.ButtonActionTracker;

public class BasicFieldMCRecordAudioView extends RelativeLayout implements FieldView, RecordStateListener {

    private static final String TAG = BasicFieldMCRecordAudioView.class.getName();

    protected RecordAudioView mRecordAudioView;
    protected AppCompatActivity mActivity;
    /**
     * A single adapter is kept per view. Its list, focus, images and item listener are replaced
     * each time the dialog opens.
     */
    protected ListAdapter mListAdapter;
    protected Context mContext;
    protected FieldMCRecordAudio mFieldMCRecordAudio = null;
    private BlocklyController mBlocklyController;

    public BasicFieldMCRecordAudioView(Context context) {
        super(context);
        mListAdapter = new ListAdapter();
        initBlockView(context);
    }

    public BasicFieldMCRecordAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mListAdapter = new ListAdapter();
        initBlockView(context);
    }

    public BasicFieldMCRecordAudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mListAdapter = new ListAdapter();
        initBlockView(context);
    }

    private void initBlockView(Context context) {
        Log.d(TAG, "initBlockView");
        mContext = context;
        // The context must be an AppCompatActivity, otherwise the cast throws. The activity
        // supplies the fragment manager, the permission checks and the UI thread for the
        // callbacks.
        mActivity =(AppCompatActivity) context;
        mRecordAudioView = new RecordAudioView();
    }

    private void setClickListener() {
        setOnClickListener(mClickListener);
        // Every entry from getFieldLabels is cast to FieldLabel, so clicking any label opens this
        // dialog.
        for (Field field : getField().getBlock().getFieldLabels()) {
            ((FieldLabel)field).setOnClickListener(mClickListener);
        }
    }

    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if(getField().getBlock().isEditable()) {
                showDialogFragment();
            }
        }
    };

    private void showDialogFragment() {
        Log.d(TAG, "showDialogFragment start");
        // Before the dialog is shown, showFirstClick sets the field's context, starts playing the
        // selected sound and refreshes the dialog's buttons through notTransferring.
        showFirstClick();
        // Registering this view lets the record, play and transfer state changes arrive at the
        // listener methods below while the dialog is open.
        mFieldMCRecordAudio.setRecordStateListener(BasicFieldMCRecordAudioView.this);
        mFieldMCRecordAudio.setContext(mContext);

        mRecordAudioView.show(mActivity.getSupportFragmentManager(), "mc_record_audio_view");
        mRecordAudioView.setTopLayoutColor(mFieldMCRecordAudio.getBlock().getColor());
        mRecordAudioView.setBottomLayoutColor(getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_white));

        // Every dismissal runs this, including the one in the missing-permission path below. It
        // unregisters the field's playing-state preference listener and stops playback, recording
        // and transfer.
        mRecordAudioView.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.d(TAG, "onDismiss");
                mFieldMCRecordAudio.unregisterOnSharedPreferenceChangeListenerIsPlaying();
                mFieldMCRecordAudio.stopPlayingAudio();
                mFieldMCRecordAudio.stopRecordingAudio();
                mFieldMCRecordAudio.stopTransferring();
            }
        });

        // The play button starts selected only when a temp recording exists, and the update button
        // only when the field reports it is updatable.
        mRecordAudioView.setBtnPlaySelected(mFieldMCRecordAudio.isTempRecordedAudioExist());
        mRecordAudioView.setBtnUpdateSelected(mFieldMCRecordAudio.isUpdatable());
        mRecordAudioView.setName(mFieldMCRecordAudio.getSelectedDisplayName());

        mListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(String name) {
                Log.d(TAG, "onItemClick:"+name);
                // Only a different name counts as a change for the save callback. Choosing the
                // current name again replays its sound but is not reported.
                if(!name.equals(mFieldMCRecordAudio.getSelectedDisplayName())) {
                    mBlocklyController.getSaveFileCallback().onFileDataChange();
                }
                mFieldMCRecordAudio.setSelectedDisplayName(name);
                // The sound for the new selection plays at once. notTransferring then re-evaluates
                // the button states and returns the dialog to its normal look.
                mFieldMCRecordAudio.startPlayingAudio(mFieldMCRecordAudio.getSelectedValue(), false);
                mRecordAudioView.setName(name);
                mRecordAudioView.updateTextView();
                notTransferring();
            }
        });
        mListAdapter.setList(mFieldMCRecordAudio.getDisplayNames());
        mListAdapter.setFocusedItem(mFieldMCRecordAudio.getSelectedIndex());
        // A resource id of 0 means there is no image array, so the adapter receives null.
        mListAdapter.setDrawableId(loadDesImgArrayFromResource(mFieldMCRecordAudio.getDrawableIdArray()));
        mRecordAudioView.setListAdapter(mListAdapter);

        mRecordAudioView.setBtnBackClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button starts the field's update path through prepUpdateAudio, and the
                // tap is passed to the tracker.
                mFieldMCRecordAudio.prepUpdateAudio();
                Log.d(TAG, "setBtnBackClickListener playBtnUpdateFile");
                ButtonActionTracker.getInstance(getContext()).playBtnUpdateFile();
            }
        });

        mRecordAudioView.setCpbOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "record onClick");
                // checkSelfPermission returns PackageManager.PERMISSION_GRANTED (0) when access is
                // granted, so any other value means recording is not yet allowed.
                int permissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO);
                if(permissionCheck != 0) {
                    // Without the permission, ask for it and close the dialog.
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                    mRecordAudioView.dismiss();
                } else {
                    // Recording starts only when the permission is already held. Otherwise the
                    // permission is requested and the dialog closes.
                    mFieldMCRecordAudio.prepRecordAudio();
                }
                // The save callback fires on every record click, including the path where the
                // permission is missing and nothing is recorded.
                mBlocklyController.getSaveFileCallback().onFileDataChange();
            }
        });


        mRecordAudioView.setBtnPlayClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "play onClick");
                mFieldMCRecordAudio.prepPreviewAudio();
            }
        });
        // Connection status is set only when the hosting activity is an AbstractBlocklyActivity.
        // Otherwise the dialog keeps whatever state it already had.
        if (mActivity instanceof AbstractBlocklyActivity) {
            mRecordAudioView.setConnected(((AbstractBlocklyActivity) mActivity).checkConnect());
        }
        Log.d(TAG, "showDialogFragment end");
    }

    /**
     * Turns a typed-array resource into an int array of resource ids, one per entry, with 0 for
     * entries that are not resource references. For example, an array of three drawables yields
     * three ids. A resId of 0 returns null. The TypedArray is recycled before returning.
     */
    private int[] loadDesImgArrayFromResource(int resId) {
        if(resId == 0) {
            return null;
        }
        TypedArray ar = mActivity.getResources().obtainTypedArray(resId);
        final int len = ar.length();
        int[] intArr = new int[len];
        for(int i = 0; i < ar.length(); i++) {
            intArr[i] = ar.getResourceId(i, 0);
        }
        ar.recycle();
        return intArr;
    }

    @Override
    public void notRecording() {
        // Each state callback posts its work with runOnUiThread, so the dialog and the field's
        // flags are updated on the UI thread whatever thread the call comes from.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "notRecording");
                // The recording flag is cleared first, so the play and update buttons are
                // re-evaluated against the field's new state, which may now include a temp
                // recording.
                mFieldMCRecordAudio.setRecording(false);
                mRecordAudioView.setBtnPlaySelected(mFieldMCRecordAudio.isTempRecordedAudioExist());
                mRecordAudioView.setBtnUpdateSelected(mFieldMCRecordAudio.isUpdatable());
                mRecordAudioView.OnNormal();
            }
        });

    }

    @Override
    public void recording() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "recording");
                mFieldMCRecordAudio.setRecording(true);
                mRecordAudioView.OnRecording();
            }
        });
    }

    @Override
    public void notPlaying() {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "notPlaying");
                // When playback ends, the playing flag is cleared and the button states are
                // rebuilt, as in notRecording.
                mFieldMCRecordAudio.setPlaying(false);
                mRecordAudioView.setBtnPlaySelected(mFieldMCRecordAudio.isTempRecordedAudioExist());
                mRecordAudioView.setBtnUpdateSelected(mFieldMCRecordAudio.isUpdatable());
                mRecordAudioView.OnNormal();
            }
        });

    }

    @Override
    public void playing() {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "playing");
                mFieldMCRecordAudio.setPlaying(true);
                mRecordAudioView.OnPlaying();
            }
        });
    }

    @Override
    public void notTransferring() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "notTransferring");
                mRecordAudioView.setBtnPlaySelected(mFieldMCRecordAudio.isTempRecordedAudioExist());
                mRecordAudioView.setBtnUpdateSelected(mFieldMCRecordAudio.isUpdatable());
                mRecordAudioView.OnNormal();
            }
        });
    }

    @Override
    public void transferring(final float progressPercent) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "transferring");
                // isTempAction chooses which progress ring moves. The play ring moves for a temp
                // action and the update ring otherwise. For example, 0.5 fills the chosen ring to
                // the half mark.
                if(mFieldMCRecordAudio.isTempAction()) {
                    mRecordAudioView.setCpbPlay(progressPercent);
                } else {
                    mRecordAudioView.setCpbUpdate(progressPercent);
                }
                mRecordAudioView.OnTransferring(mFieldMCRecordAudio.isTempAction());
            }
        });
    }

    @Override
    public Field getField() {
        return mFieldMCRecordAudio;
    }

    @Override
    public void setField(Field field) {
        // The cast accepts null for unlinkField. A non-null field must be a FieldMCRecordAudio.
        mFieldMCRecordAudio = (FieldMCRecordAudio) field;
        if(field != null) {
            if (field.getBlock().isEditable()) {
                setClickListener();
            }
        }
    }

    private void showFirstClick() {
        mFieldMCRecordAudio.setContext(mContext);
        mFieldMCRecordAudio.startPlayingAudio(mFieldMCRecordAudio.getSelectedValue(), false);
        notTransferring();
    }

    @Override
    public void unlinkField() {
        // This clears the stored field. Listeners attached earlier are not removed.
        setField(null);
    }

    @Override
    public void setBlocklyContoller(BlocklyController blocklyController) {
        this.mBlocklyController = blocklyController;
    }
}
