/*
 * Lets the user edit a drive-turn field's direction and angle in a dialog opened by tapping this
 * view or a label on its block. setField stores the field and, for editable blocks, installs the
 * shared click listener. A tap shows the DriveTurnView dialog, limits its seek circle to 0–36,
 * fills it from the field through setDirectionInfo and setDegreeInfo, and attaches listeners.
 * Those listeners update the field, refresh the dialog, play a sound and report a file data change
 * through the controller given to setBlocklyContoller.
 */
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.blockly.android.R;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.dialogfragment.DriveTurnView;
import com.google.blockly.android.ui.popupwindow.drive.SeekCircle;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.FieldMCDriveTurn;
import com.google.blockly.utils.ButtonActionTracker;

public class BasicFieldMCDriveTurnView extends RelativeLayout implements FieldView {
    private static final String TAG = BasicFieldMCDriveTurnView.class.getName();
    protected Context mContext;
    protected AppCompatActivity mActivity;

    protected DriveTurnView mDriveTurnView;
    protected FieldMCDriveTurn mMCDriveTurnField;
    private BlocklyController mBlocklyContoller;

    /**
     * This listener opens the dialog without checking editability again; the only gate is that
     * setField installs it just for editable blocks.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showDialogFragment();
        }
    };

    public BasicFieldMCDriveTurnView(Context context) {
        super(context);
        initBlockView(context);
    }

    public BasicFieldMCDriveTurnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBlockView(context);
    }

    public BasicFieldMCDriveTurnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBlockView(context);
    }

    private void initBlockView(final Context context) {
        mContext = context;
        // The context must be an AppCompatActivity, because the dialog is shown through its
        // support fragment manager; any other context fails this cast during construction.
        mActivity = (AppCompatActivity) mContext;
        mDriveTurnView = new DriveTurnView();
    }

    private void setClickListener() {
        setOnClickListener(mClickListener);
        for (Field fieldLabel : getField().getBlock().getFieldLabels())
            ((FieldLabel) fieldLabel).setOnClickListener(mClickListener);
    }

    private void showDialogFragment() {
        Log.d(TAG, "showDialogFragment");
        mDriveTurnView.show(mActivity.getSupportFragmentManager(), "mc_block_drive_turn_view");

        mDriveTurnView.setTopLayoutColor(mMCDriveTurnField.getBlock().getColor());
        mDriveTurnView.setBottomLayoutColor(ContextCompat.getColor(getContext(), R.color.mc_dialog_fragment_layout_bottom_body_color));

        // With progress from 0 to 36 and ten degrees per step, the circle covers 0 to 360 degrees;
        // for example, progress 9 becomes 90.
        mDriveTurnView.setMinProgress(0).setMaxProgress(36);

        setDirectionInfo(mMCDriveTurnField.getDirection());
        // The stored degree is passed directly, not converted from progress, because the field
        // already holds degrees.
        setDegreeInfo(mMCDriveTurnField.getDegree());

        mDriveTurnView.setBtnLeftClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Left applies only when the direction is 1, so tapping left while already left
                // changes nothing and reports no change; the right button does the same with 0.
                if (mMCDriveTurnField.getDirection() == 1) {
                    setDirectionInfo(0).updateDirectionInfoView();
                    Log.d(TAG, "setBtnLeftClickListener playBtnCircleSmall");
                    ButtonActionTracker.getInstance(mContext).playBtnCircleSmall();
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
            }
        });

        mDriveTurnView.setBtnRightClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMCDriveTurnField.getDirection() == 0) {
                    setDirectionInfo(1).updateDirectionInfoView();
                    Log.d(TAG, "setBtnRightClickListener playBtnCircleSmall");
                    ButtonActionTracker.getInstance(mContext).playBtnCircleSmall();
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
            }
        });

        mDriveTurnView.setSeekCircleChangeListener(new SeekCircle.OnSeekCircleChangeListener() {
            @Override
            public void onProgressChanged(SeekCircle seekCircle, int progress, boolean fromUser) {
                // Each progress step is 10 degrees.
                setDegreeInfo(progress * 10).updateDegreeInfoView();

                Log.d(TAG, "onProgressChanged playBtnClockTick");
                ButtonActionTracker.getInstance(mContext).playBtnClockTick();
                // A change is reported on every progress event, including ones where fromUser is
                // false.
                mBlocklyContoller.getSaveFileCallback().onFileDataChange();
            }

            @Override
            public void onStartTrackingTouch(SeekCircle seekCircle) {

            }

            @Override
            public void onStopTrackingTouch(SeekCircle seekCircle) {

            }
        });
    }

    // Direction 0 turns left, any other value turns right.
    private DriveTurnView setDirectionInfo(int direction) {
        // Right starts selected, so any direction other than 0 shows the right button. Besides the
        // buttons, the dialog gets the field's degree text, direction text, degree and clockwise
        // flag, all read back from the field after setDirection.
        boolean btnLeftSelected = false, btnRightSelected = true;
        mMCDriveTurnField.setDirection(direction);
        if (mMCDriveTurnField.getDirection() == 0) {
            btnLeftSelected = true;
            btnRightSelected = false;
        } else if (mMCDriveTurnField.getDirection() == 1) {
        }

        return mDriveTurnView.setDegreePresent(mMCDriveTurnField.getDegreePresenterUnit())
                .setDirectionPresent(mMCDriveTurnField.getDirectionPresent())
                .setIsBtnLeftSelected(btnLeftSelected)
                .setIsBtnRightSelected(btnRightSelected)
                .setDegree(mMCDriveTurnField.getDegree())
                .setIsClockwise(mMCDriveTurnField.isClockwise());
    }

    private DriveTurnView setDegreeInfo(int degree) {
        // Only the degree text is refreshed here; the dialog's degree and clockwise flag are set
        // by setDirectionInfo.
        mMCDriveTurnField.setDegree(degree);
        return mDriveTurnView.setDegreePresent(mMCDriveTurnField.getDegreePresenterUnit());
    }

    @Override
    public Field getField() {
        return mMCDriveTurnField;
    }

    @Override
    public void setField(Field field) {
        // Null is ignored, so unlinkField keeps the current field and its listeners.
        if (field == null)
            return;
        mMCDriveTurnField = (FieldMCDriveTurn) field;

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
