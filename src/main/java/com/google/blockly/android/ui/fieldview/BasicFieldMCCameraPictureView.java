/*
 * Shows a block's camera-picture field and, when the block is editable and the view is tapped,
 * opens a RecordAudioView dialog set up for pictures. setField stores the field and installs one
 * shared click listener on this view and on the block's field labels. Opening the dialog starts
 * playing the selected picture and restores the button states. It then wires list selection,
 * take-picture, preview and update buttons to the field's prep methods, and flags unsaved changes
 * through the controller. The field reports progress back through the RecordStateListener
 * callbacks, and each callback posts a UI update to the activity thread. The context must be an
 * AppCompatActivity, and setBlocklyContoller must be called before any list pick or capture click.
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
import com.google.blockly.model.FieldInput;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.FieldMCCameraPicture;
import com.google.blockly.utils.ButtonActionTracker;

public class BasicFieldMCCameraPictureView extends RelativeLayout implements FieldView, RecordStateListener {
    private static final String TAG = BasicFieldMCCameraPictureView.class.getName();

    protected Context mContext;

    /**
     * Same object as mContext, cast once in initBlockView; it supplies the fragment manager,
     * runOnUiThread, permission checks and resources.
     */
    protected AppCompatActivity mActivity;

    /**
     * Null until setField runs; every dialog and callback path dereferences it, so a field must be
     * set before the view is tapped or a callback arrives.
     */
    protected FieldMCCameraPicture mFieldMCCameraPicture = null;
    /**
     * One adapter per view, reused each time the dialog opens; its item listener, list, focus and
     * drawables are replaced on every opening.
     */
    protected ListAdapter mListAdapter = new ListAdapter();

    /**
     * A single dialog instance is created with the view and shown again on each tap, so state set
     * on it carries over between openings.
     */
    protected RecordAudioView mRecordAudioView;

    /**
     * Used only through getSaveFileCallback to mark the file as changed; it stays null until
     * setBlocklyContoller is called.
     */
    private BlocklyController mBlocklyContoller;

    public BasicFieldMCCameraPictureView(Context context) {
        super(context);
        initBlockView(context);
    }

    public BasicFieldMCCameraPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBlockView(context);
    }

    public BasicFieldMCCameraPictureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBlockView(context);
    }

    /**
     * Every constructor routes here; the cast throws ClassCastException when the view is inflated
     * with a context that is not an AppCompatActivity.
     */
    private void initBlockView(Context context) {
        Log.d(TAG, "initBlockView");
        mContext = context;
        mActivity = (AppCompatActivity) context;
        mRecordAudioView = new RecordAudioView();
    }

    /**
     * Shared by the view and all field labels, so tapping any of them opens the same dialog;
     * editability is checked again at tap time, so a block that is not editable at that moment
     * opens nothing.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getField().getBlock().isEditable()) showDialogFragment();
        }
    };

    private void setClickListener() {
        setOnClickListener(mClickListener);
        // A label that is not a FieldInput is cast to FieldLabel, so every field label of the
        // block must be one of these two types.
        for (Field f : getField().getBlock().getFieldLabels()) {
            if (f instanceof FieldInput) {
                ((FieldInput) f).setOnClickListener(mClickListener);
            } else {
                ((FieldLabel) f).setOnClickListener(mClickListener);
            }
        }
    }

    private void showDialogFragment() {
        Log.d(TAG, "showDialogFragment start");
        Log.d(TAG, "select index:" + mFieldMCCameraPicture.getSelectedIndex());

        // Runs before the dialog is shown, so the selected picture starts playing and the buttons
        // are refreshed as the dialog opens.
        showFirstClick();

        // Registering this view lets the field drive the dialog through the recording, playing and
        // transferring callbacks below.
        mFieldMCCameraPicture.setRecordStateListener(this);
        mFieldMCCameraPicture.setContext(mContext);
        mRecordAudioView.setField(getField());
        mRecordAudioView.setPlaySec(mFieldMCCameraPicture.getPlaySec());
        // The play length and field are passed before show, and the listeners and colours are set
        // afterwards on the same fragment instance.
        mRecordAudioView.show(mActivity.getSupportFragmentManager(), "mc_record_audio_view");
        mRecordAudioView.setRecordStateListener(this);

        mRecordAudioView.setTopLayoutColor(mFieldMCCameraPicture.getBlock().getColor());
        mRecordAudioView.setBottomLayoutColor(getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_white));

        mRecordAudioView.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.d(TAG, "onDismiss");
            }
        });

        /**
         * Recover earlier state
         */
        mRecordAudioView.setBtnPlaySelected(mFieldMCCameraPicture.isTempRecordedPictureExist());
        // Together with the play-button line above and the name line below, restores the dialog
        // from field state: play reflects whether a temporary picture exists, update reflects
        // isUpdatable, and the name shows the current selection.
        mRecordAudioView.setBtnUpdateSelected(mFieldMCCameraPicture.isUpdatable());
        mRecordAudioView.setName(mFieldMCCameraPicture.getSelectedDisplayName());

        /**
         * listener when select item in dialogfragment
         */
        mListAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(String displayName) {
                // The old selection is compared before setSelectedDisplayName overwrites it;
                // picking the name that is already selected skips the change flag but still
                // replays the picture and refreshes the dialog.
                Log.d(TAG, "onItemClick:" + displayName);

                // trigger changed flag
                if (!displayName.equals(mFieldMCCameraPicture.getSelectedDisplayName())) {
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }

                mFieldMCCameraPicture.setSelectedDisplayName(displayName);

                // Plays the value that belongs to the name just stored, so this must come after
                // setSelectedDisplayName.
                mFieldMCCameraPicture.startPlayingPicture(mFieldMCCameraPicture.getSelectedValue(), false);

                mRecordAudioView.setName(displayName);
                mRecordAudioView.updateTextView();

                notTransferring();
            }
        });

        mListAdapter.setList(mFieldMCCameraPicture.getDisplayNames());
        mListAdapter.setFocusedItem(mFieldMCCameraPicture.getSelectedIndex());
        // A drawable-array resource id of 0 yields null, which is passed on to the adapter
        // unchanged.
        mListAdapter.setDrawableId(loadDesImgArrayFromResource(mFieldMCCameraPicture.getDrawableIdArray()));
        mRecordAudioView.setListAdapter(mListAdapter);

        /**
         * goto updatefile
         */
        mRecordAudioView.setBtnBackClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button prepares an update of the selected picture on the field and
                // records the tap with the tracker.
                mFieldMCCameraPicture.prepUpdatePicture();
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
                // Without camera permission the request dialog is raised with request code 101 and
                // no picture is taken on this tap.
                if (ContextCompat.checkSelfPermission(mActivity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    // the camera permission is needed before a picture can be taken
                    ActivityCompat.requestPermissions(mActivity, new String[]{"android.permission.CAMERA"}, 101);
                } else {
                    /**
                     * Record
                     */
                    mFieldMCCameraPicture.prepTakePicture();

                    Log.d(TAG, "setCpbOnClickListener playBtnRecordVideo");
                    ButtonActionTracker.getInstance(getContext()).playBtnTakePicture();
                }

                // Sits outside the if/else, so the file is flagged as changed on every tap of this
                // button, whether or not permission was granted.
                mBlocklyContoller.getSaveFileCallback().onFileDataChange();
            }
        });

        /**
         * preview listener
         */
        mRecordAudioView.setBtnPlayClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "play onClick");
                // Preview only asks the field to prepare; the visible state changes when the field
                // calls playing or notPlaying.
                mFieldMCCameraPicture.prepPreviewPicture();
            }
        });

        // Connection state is pushed to the dialog only when the host is an
        // AbstractBlocklyActivity; other hosts leave it at whatever the dialog already holds.
        if (mActivity instanceof AbstractBlocklyActivity) {
            mRecordAudioView.setConnected(((AbstractBlocklyActivity) mActivity).checkConnect());
        }

        mRecordAudioView.setType("picture");
        Log.d(TAG, "showDialogFragment end");
    }

    /**
     * Gives the field its context before playback, because startPlayingPicture is called right
     * after, then refreshes the buttons.
     */
    private void showFirstClick() {
        /**
         * When the dialog is opened,
         * the selected picture is played
         */
        mFieldMCCameraPicture.setContext(mContext);
        mFieldMCCameraPicture.startPlayingPicture(mFieldMCCameraPicture.getSelectedValue(), false);

        notTransferring();
    }

    /**
     * Loads the file referenced by the resource and returns the array of object IDs as ints.
     */
    private int[] loadDesImgArrayFromResource(int resourceId) {
        // Resource id 0 means no array and gives null; otherwise each entry's resource id is
        // copied, with 0 for an entry that is not a resource, so a three-item array gives three
        // ints.
        int[] drawableIds;

        if (resourceId == 0) {
            drawableIds = null;
        } else {
            TypedArray typedArray = mActivity.getResources().obtainTypedArray(resourceId);
            drawableIds = new int[typedArray.length()];
            for (int i = 0; i < typedArray.length(); i++) {
                drawableIds[i] = typedArray.getResourceId(i, 0);
            }
            // The TypedArray is returned to the system after copying and must not be read
            // afterwards.
            typedArray.recycle();
        }
        return drawableIds;
    }

    // RecordStateListener ------------------
    @Override
    public void notRecording() {
        // Callbacks may come from a non-UI thread, so every state change is posted with
        // runOnUiThread before it touches the dialog.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "notRecording");
                mRecordAudioView.setBtnPlaySelected(mFieldMCCameraPicture.isTempRecordedPictureExist());
                mRecordAudioView.setBtnUpdateSelected(mFieldMCCameraPicture.isUpdatable());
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
                // The playing flag is cleared before the buttons are refreshed.
                mFieldMCCameraPicture.setPlaying(false);
                mRecordAudioView.setBtnPlaySelected(mFieldMCCameraPicture.isTempRecordedPictureExist());
                mRecordAudioView.setBtnUpdateSelected(mFieldMCCameraPicture.isUpdatable());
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
                mFieldMCCameraPicture.setPlaying(true);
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
                mRecordAudioView.setBtnPlaySelected(mFieldMCCameraPicture.isTempRecordedPictureExist());
                mRecordAudioView.setBtnUpdateSelected(mFieldMCCameraPicture.isUpdatable());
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
                if (mFieldMCCameraPicture.isTempAction()) {
                    mRecordAudioView.setCpbPlay(percentage);
                } else {
                    mRecordAudioView.setCpbUpdate(percentage);
                }
                mRecordAudioView.OnTransferring(mFieldMCCameraPicture.isTempAction());
            }
        });
    }

    // FieldView ------------------

    @Override
    public Field getField() {
        return mFieldMCCameraPicture;
    }

    @Override
    public void setField(Field field) {
        // The cast accepts null but throws for any other field type; listeners are installed only
        // when the block is editable at the moment the field is set.
        mFieldMCCameraPicture = (FieldMCCameraPicture) field;
        if (field != null) {
            if (field.getBlock().isEditable())
                setClickListener();
        }
    }

    @Override
    public void unlinkField() {
        // Clears the field reference only; listeners already installed stay on the view and
        // labels.
        setField(null);
    }

    @Override
    public void setBlocklyContoller(BlocklyController controller) {
        mBlocklyContoller = controller;
    }
}
