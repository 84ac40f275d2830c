/*
 * Lets the user edit a drive-move field's direction, distance and speed in a dialog opened by
 * tapping this view or any label on its block. setField stores the field and, for editable blocks,
 * installs one shared click listener on this view and on each of the block's label fields. A tap
 * calls showDialogFragment, which shows the DriveMoveView dialog, fills it from the field through
 * setDirectionInfo, setDistanceInfo and setSpeedInfo, and attaches listeners. Each listener writes
 * the user's choice into the field, refreshes the dialog, plays a sound and reports a file data
 * change through the controller given to setBlocklyContoller, so that controller is set before the
 * dialog is used.
 */
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.blockly.android.R;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.dialogfragment.DriveMoveView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.FieldMCDriveMove;
import com.google.blockly.utils.ButtonActionTracker;

public class BasicFieldMCDriveMoveView extends RelativeLayout implements FieldView {
    private static final String TAG = BasicFieldMCDriveMoveView.class.getName();
    protected Context mContext;
    protected AppCompatActivity mActivity;
    /**
     * Created once per view in initBlockView and shown again on every tap, so its listeners and
     * values are applied again each time it opens.
     */
    protected DriveMoveView mDriveMoveView;

    /**
     * Set only by setField, which is also the only place the click listener gets installed, so no
     * dialog can open before a field is linked.
     */
    protected FieldMCDriveMove mMCDriveMoveField;
    private BlocklyController mBlocklyContoller;

    /**
     * One listener instance is shared by this view and the block's labels. Editability is checked
     * again at click time, so a block that became read-only after setField does not open the
     * dialog.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getField().getBlock().isEditable())
                showDialogFragment();
        }
    };

    public BasicFieldMCDriveMoveView(Context context) {
        super(context);
        initBlockView(context);
    }

    public BasicFieldMCDriveMoveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBlockView(context);
    }

    public BasicFieldMCDriveMoveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBlockView(context);
    }

    private void initBlockView(final Context context) {
        mContext = context;
        // The context must be an AppCompatActivity, whose support fragment manager shows the
        // dialog; any other context fails this cast during construction.
        mActivity = (AppCompatActivity) mContext;
        mDriveMoveView = new DriveMoveView();
    }

    private void setClickListener() {
        setOnClickListener(mClickListener);
        for (Field fieldLabel : getField().getBlock().getFieldLabels())
            ((FieldLabel) fieldLabel).setOnClickListener(mClickListener);
    }

    private void showDialogFragment() {
        Log.d(TAG, "showDialogFragment");
        mDriveMoveView.show(mActivity.getSupportFragmentManager(), "mc_block_drive_move_view");

        mDriveMoveView.setTopLayoutColor(mMCDriveMoveField.getBlock().getColor());
        mDriveMoveView.setBottomLayoutColor(getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_move_color));

        // The stored direction, progress and speed go through the same helpers the listeners use,
        // so the dialog opens showing the field's current state.
        setDirectionInfo(mMCDriveMoveField.getDirection());
        setDistanceInfo(mMCDriveMoveField.getProgress());
        setSpeedInfo(mMCDriveMoveField.getSpeed());

        mDriveMoveView.setBtnBackwardClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the seek bar layout has scale X of 1, which is the scale
                // setDirectionInfo passes for any direction but 3. Pressing backward in any other
                // state does nothing and reports no change.
                if (mDriveMoveView.getSeekBarLayout().getScaleX() == 1.0f) {
                    setDirectionInfo(3).updateDirectionInfoView();
                    Log.d(TAG, "setBtnBackwardClickListener playBtnCircleSmall");
                    ButtonActionTracker.getInstance(mContext).playBtnCircleSmall();
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
            }
        });

        mDriveMoveView.setBtnForwardClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the backward check: forward applies only when the layout has scale X
                // of -1, which setDirectionInfo passes for direction 3.
                if (mDriveMoveView.getSeekBarLayout().getScaleX() == -1.0f) {
                    setDirectionInfo(2).updateDirectionInfoView();
                    Log.d(TAG, "setBtnForwardClickListener playBtnCircleSmall");
                    ButtonActionTracker.getInstance(mContext).playBtnCircleSmall();
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
            }
        });

        mDriveMoveView.setSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The raw bar position goes to setDistanceInfo, which stores five times it as the
                // distance. A change is reported on every progress event, whatever the fromUser
                // flag says.
                setDistanceInfo(progress).updateDistanceInfoView();

                Log.d(TAG, "onProgressChanged playBtnClockTick");
                ButtonActionTracker.getInstance(mContext).playBtnClockTick();
                mBlocklyContoller.getSaveFileCallback().onFileDataChange();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        mDriveMoveView.setBtnSlowClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A file change is reported only if the speed differs, but the selection refresh
                // and the sound always happen. For example, tapping slow when the speed is already
                // 5 skips the save callback.
                if (5 != mMCDriveMoveField.getSpeed()) {
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }

                setSpeedInfo(5).updateSpeedInfoView();
                Log.d(TAG, "setBtnSlowClickListener playBtnCircleTiny");
                ButtonActionTracker.getInstance(mContext).playBtnCircleTiny();
            }
        });

        mDriveMoveView.setBtnMediumClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (10 != mMCDriveMoveField.getSpeed()) {
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }

                setSpeedInfo(10).updateSpeedInfoView();
                Log.d(TAG, "setBtnMediumClickListener playBtnCircleTiny");
                ButtonActionTracker.getInstance(mContext).playBtnCircleTiny();
            }
        });

        mDriveMoveView.setBtnFastClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (20 != mMCDriveMoveField.getSpeed()) {
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }

                setSpeedInfo(20).updateSpeedInfoView();
                Log.d(TAG, "setBtnFastClickListener playBtnCircleTiny");
                ButtonActionTracker.getInstance(mContext).playBtnCircleTiny();
            }
        });
        Log.d(TAG, "showDialogFragment end");
    }

    // Direction 3 moves backward, 2 moves forward.
    private DriveMoveView setDirectionInfo(int direction) {
        // The defaults describe forward. Only a stored direction of 3 switches to scale X -1, the
        // backward drawable and the backward button, so any other value, not just 2, is shown as
        // forward. The direction is read back from the field after setDirection, and the seek bar
        // is set again from the field's progress.
        boolean btnBackwardSelected = false;
        boolean btnForwardSelected = true;
        int moveScaleX = 1;
        mMCDriveMoveField.setDirection(direction);
        Drawable drawable = getResources().getDrawable(R.drawable.move_robot_forward);
        if (mMCDriveMoveField.getDirection() == 3) {
            moveScaleX = -1;
            drawable = getResources().getDrawable(R.drawable.move_robot_backward);
            btnBackwardSelected = true;
            btnForwardSelected = false;
        } else if (mMCDriveMoveField.getDirection() == 2) {
            drawable = getResources().getDrawable(R.drawable.move_robot_forward);
        }

        return mDriveMoveView.setDirectionPresent(mMCDriveMoveField.getDirectionPresent())
                .setIsBtnBackwardSelected(btnBackwardSelected).setIsBtnForwardSelected(btnForwardSelected)
                .setScaleX(moveScaleX).setSeekBarProgress(mMCDriveMoveField.getProgress())
                .setResource(drawable);
    }

    private DriveMoveView setDistanceInfo(int progress) {
        // Distance is five times the bar position, so progress 4 stores distance 20. The bar is
        // then set from the field's getProgress rather than from the argument, so the field's own
        // mapping decides where the thumb lands.
        mMCDriveMoveField.setDistance(progress * 5);
        return mDriveMoveView.setDistancePresent(mMCDriveMoveField.getDistancePresent()).setSeekBarProgress(mMCDriveMoveField.getProgress());
    }

    // Speed 5 is slow, 10 medium, 20 fast.
    private DriveMoveView setSpeedInfo(int speed) {
        // Medium starts selected, so a speed other than 5, 10 or 20, such as 7, still shows the
        // medium button as chosen.
        boolean btnSlowSelected = false, btnMediumSelected = true, btnFastSelected = false;
        mMCDriveMoveField.setSpeed(speed);
        if (mMCDriveMoveField.getSpeed() == 5) {
            btnSlowSelected = true;
            btnMediumSelected = false;
        } else if (mMCDriveMoveField.getSpeed() == 10) {
        } else if (mMCDriveMoveField.getSpeed() == 20) {
            btnFastSelected = true;
            btnMediumSelected = false;
        }

        return mDriveMoveView.setSpeedPresent(mMCDriveMoveField.getSpeedPresent())
                .setIsBtnSlowSelected(btnSlowSelected)
                .setIsBtnMediumSelected(btnMediumSelected)
                .setIsBtnFastSelected(btnFastSelected);
    }

    @Override
    public Field getField() {
        return mMCDriveMoveField;
    }

    @Override
    public void setField(Field field) {
        // A null field is ignored, so unlinkField leaves the stored field and any installed click
        // listeners in place.
        if (field == null)
            return;

        mMCDriveMoveField = (FieldMCDriveMove) field;

        if (field.getBlock().isEditable()) {
            setClickListener();
        }
    }

    @Override
    public void unlinkField() {
        setField(null);
    }

    @Override
    public void setBlocklyContoller(BlocklyController controller) {
        mBlocklyContoller = controller;
    }
}
