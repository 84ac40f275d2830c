/*
 * Shows a block's camera-video field and, when the block is editable and the view is tapped, opens
 * a RecordAudioView dialog set up for video. setField stores the field and puts one shared click
 * listener on this view and on the block's field labels. Each opening starts the selected video
 * and wires list selection, record, preview and update buttons to the field's prep methods,
 * flagging unsaved changes through the controller. The field sends recording, playing and transfer
 * progress back through the RecordStateListener callbacks, which post dialog updates to the UI
 * thread. Closing the dialog stops playback and transfer and unregisters the field's playing
 * listener.
 */
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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
import com.google.blockly.model.FieldMCCameraVideo;
import com.google.blockly.utils.ButtonActionTracker;

public class BasicFieldMCCameraVideoView extends RelativeLayout implements FieldView, RecordStateListener {
    private static final String TAG = BasicFieldMCCameraVideoView.class.getName();

    protected Context mContext;

    /**
     * Same object as mContext after the cast in initBlockView; it supplies the fragment manager,
     * runOnUiThread, permission checks and resources.
     */
    protected AppCompatActivity mActivity;

    /**
     * Null until setField; the dialog, dismiss handler and every callback dereference it, so a
     * field must be set first.
     */
    protected FieldMCCameraVideo mFieldMCCameraVideo = null;
    /**
     * A single adapter reused across openings; its listener, list, focus and drawables are reset
     * each time the dialog opens.
     */
    protected ListAdapter mListAdapter = new ListAdapter();

    /**
     * Created once with the view and shown again on every tap.
     */
    protected RecordAudioView mRecordAudioView;

    /**
     * Needed by the list and record handlers to mark the file as changed; null until
     * setBlocklyContoller is called.
     */
    private BlocklyController mBlocklyController;

    public BasicFieldMCCameraVideoView(Context context) {
        super(context);
        initBlockView(context);
    }

    public BasicFieldMCCameraVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBlockView(context);
    }

    public BasicFieldMCCameraVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBlockView(context);
    }

    /**
     * Every constructor routes here; the cast throws ClassCastException if the context is not an
     * AppCompatActivity.
     */
    private void initBlockView(Context context) {
        Log.d(TAG, "initBlockView");
        mContext = context;
        mActivity = (AppCompatActivity) context;
        mRecordAudioView = new RecordAudioView();
    }

    /**
     * Shared by the view and its labels; editability is checked again at tap time, so a block that
     * is not editable at that moment opens nothing.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getField().getBlock().isEditable()) showDialogFragment();
        }
    };

    private void setClickListener() {
        setOnClickListener(mClickListener);
        // Every field label of the block is cast to FieldLabel, so the block must expose only
        // FieldLabel instances here.
        for (Field f : getField().getBlock().getFieldLabels()) {
            ((FieldLabel) f).setOnClickListener(mClickListener);
        }
    }

    private void showDialogFragment() {
        Log.d(TAG, "showDialogFragment start");

        // Starts the selected video and refreshes the buttons before the dialog is shown.
        showFirstClick();

        // Registers this view so the field's state changes reach the callbacks below.
        mFieldMCCameraVideo.setRecordStateListener(this);
        mFieldMCCameraVideo.setContext(mContext);

        mRecordAudioView.show(mActivity.getSupportFragmentManager(), "mc_record_audio_view");
        mRecordAudioView.setRecordStateListener(this);

        mRecordAudioView.setTopLayoutColor(mFieldMCCameraVideo.getBlock().getColor());
        mRecordAudioView.setBottomLayoutColor(getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_white));

        // Dismissing the dialog cleans up in order: it stops watching the field's playing
        // preference, stops playback, then stops any transfer, so nothing keeps running after the
        // dialog closes.
        mRecordAudioView.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.d(TAG, "onDismiss");
                mFieldMCCameraVideo.unregisterOnSharedPreferenceChangeListenerIsPlaying();
                mFieldMCCameraVideo.stopPlayingVideo();
                mFieldMCCameraVideo.stopTransferring();
            }
        });
        /**
         * Recover earlier state
         */
        mRecordAudioView.setBtnPlaySelected(mFieldMCCameraVideo.isTempRecordedVideoExist());
        // Together with the play-button line above and the name line below, restores the dialog
        // from the field: temporary video present, updatable state and current selection.
        mRecordAudioView.setBtnUpdateSelected(mFieldMCCameraVideo.isUpdatable());
        mRecordAudioView.setName(mFieldMCCameraVideo.getSelectedDisplayName());

        /**
         * listener when select item in dialogfragment
         */
        mListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(String displayName) {
                // The old selection is compared before it is replaced; picking the name already
                // selected skips the change flag but still replays the video and refreshes the
                // buttons.
                Log.d(TAG, "onItemClick:" + displayName);

                // trigger changed flag
                if (!displayName.equals(mFieldMCCameraVideo.getSelectedDisplayName())) {
                    mBlocklyController.getSaveFileCallback().onFileDataChange();
                }

                mFieldMCCameraVideo.setSelectedDisplayName(displayName);
                // Must follow setSelectedDisplayName, because getSelectedValue reads the name just
                // stored.
                mFieldMCCameraVideo.startPlayingVideo(mFieldMCCameraVideo.getSelectedValue(), false);

                mRecordAudioView.setName(displayName);
                mRecordAudioView.updateTextView();

                notTransferring();
            }
        });

        mListAdapter.setList(mFieldMCCameraVideo.getDisplayNames());
        mListAdapter.setFocusedItem(mFieldMCCameraVideo.getSelectedIndex());
        // A drawable-array id of 0 yields a null array for the adapter.
        mListAdapter.setDrawableId(loadDesImgArrayFromResource(mFieldMCCameraVideo.getDrawableIdArray()));
        mRecordAudioView.setListAdapter(mListAdapter);

        /**
         * goto updatefile
         */
        mRecordAudioView.setBtnBackClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the field to prepare updating the selected video and records the tap with
                // the tracker.
                mFieldMCCameraVideo.prepUpdateVideo();
                Log.d(TAG, "setBtnBackClickListener playBtnUpdateFile");
                ButtonActionTracker.getInstance(getContext()).playBtnUpdateFile();
            }
        });

        /**
         * record listener
         */
        mRecordAudioView.setCpbOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "record onClick");
                // Without camera permission only the request is made, with request code 101, and
                // no recording starts on this tap.
                if (ContextCompat.checkSelfPermission(mActivity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    // the camera permission is needed before a video can be recorded
                    ActivityCompat.requestPermissions(mActivity, new String[]{"android.permission.CAMERA"}, 101);
                } else {
                    /**
                     * Record
                     */
                    mFieldMCCameraVideo.prepRecordVideo();

                    Log.d(TAG, "setCpbOnClickListener playBtnRecordVideo");
                    ButtonActionTracker.getInstance(getContext()).playBtnRecordVideo();
                }

                // Runs after either branch, so every tap of the record button flags the file as
                // changed.
                mBlocklyController.getSaveFileCallback().onFileDataChange();
            }
        });

        /**
         * preview listener
         */
        mRecordAudioView.setBtnPlayClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "play onClick");
                // Only prepares the preview; the dialog changes look when the field calls playing
                // or notPlaying.
                mFieldMCCameraVideo.prepPreviewVideo();
            }
        });

        // Connection state is set only when the host is an AbstractBlocklyActivity.
        if (mActivity instanceof AbstractBlocklyActivity) {
            mRecordAudioView.setConnected(((AbstractBlocklyActivity) mActivity).checkConnect());
        }

        mRecordAudioView.setType("video");
        Log.d(TAG, "showDialogFragment end");
    }

    /**
     * Loads the file referenced by the resource and returns the array of object IDs as ints.
     */
    private int[] loadDesImgArrayFromResource(int resourceId) {
        // Resource id 0 gives null; otherwise each entry's resource id is copied in order, with 0
        // for an entry that is not a resource.
        int[] drawableIds;

        if (resourceId == 0) {
            drawableIds = null;
        } else {
            TypedArray typedArray = mActivity.getResources().obtainTypedArray(resourceId);
            drawableIds = new int[typedArray.length()];
            for (int i = 0; i < typedArray.length(); i++) {
                drawableIds[i] = typedArray.getResourceId(i, 0);
            }
            // The TypedArray is recycled after copying and must not be used afterwards.
            typedArray.recycle();
        }
        return drawableIds;
    }

    // RecordStateListener ------------------
    @Override
    public void notRecording() {
        // Posted to the UI thread because the field may report state from a worker thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "notRecording");
                mRecordAudioView.setBtnPlaySelected(mFieldMCCameraVideo.isTempRecordedVideoExist());
                mRecordAudioView.setBtnUpdateSelected(mFieldMCCameraVideo.isUpdatable());
                mRecordAudioView.OnNormal();
            }
        });
    }

    /**
     * Sets the context before startPlayingVideo needs it, then refreshes the dialog buttons.
     */
    private void showFirstClick() {
        /**
         * When the dialog is opened,
         * the selected video is played
         */
        mFieldMCCameraVideo.setContext(mContext);
        mFieldMCCameraVideo.startPlayingVideo(mFieldMCCameraVideo.getSelectedValue(), false);

        notTransferring();
    }

    @Override
    public void recording() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "recording");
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
                // Clears the playing flag before the buttons are refreshed.
                mFieldMCCameraVideo.setPlaying(false);
                mRecordAudioView.setBtnPlaySelected(mFieldMCCameraVideo.isTempRecordedVideoExist());
                mRecordAudioView.setBtnUpdateSelected(mFieldMCCameraVideo.isUpdatable());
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
                // Marks the field as playing before switching the dialog to its playing look.
                mFieldMCCameraVideo.setPlaying(true);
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
                mRecordAudioView.setBtnPlaySelected(mFieldMCCameraVideo.isTempRecordedVideoExist());
                mRecordAudioView.setBtnUpdateSelected(mFieldMCCameraVideo.isUpdatable());
                mRecordAudioView.OnNormal();
            }
        });
    }

    @Override
    public void transferring(final float percentage) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "transferring");
                if (mFieldMCCameraVideo.isTempAction()) {
                    mRecordAudioView.setCpbPlay(percentage);
                } else {
                    mRecordAudioView.setCpbUpdate(percentage);
                }
                mRecordAudioView.OnTransferring(mFieldMCCameraVideo.isTempAction());
            }
        });
    }

    // FieldView ------------------

    @Override
    public Field getField() {
        return mFieldMCCameraVideo;
    }

    @Override
    public void setField(Field field) {
        // Null is accepted; any other field type throws on the cast, and listeners are added only
        // if the block is editable when the field is set.
        mFieldMCCameraVideo = (FieldMCCameraVideo) field;
        if (field != null) {
            if (field.getBlock().isEditable())
                setClickListener();
        }
    }

    @Override
    public void unlinkField() {
        // Drops the field reference only; listeners already installed are left in place.
        setField(null);
    }

    @Override
    public void setBlocklyContoller(BlocklyController controller) {
        mBlocklyController = controller;
    }
}
