/*
 * Shows a body-part field and, on tap of an editable block, opens a dialog with a circular seek
 * control for the angle and three speed buttons. showDialogFragment refreshes the field's derived
 * direction and speed, copies the field's state into the dialog, and installs listeners. The
 * listeners write changes back to the field and report them through the controller's save
 * callback. The seek control works in steps of the field's scale, which are converted to degrees
 * on each change. setSpeedViewInfo keeps exactly one speed button selected for a recognized speed
 * item, and it also writes that item into the field.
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
import com.google.blockly.android.ui.dialogfragment.BodyView;
import com.google.blockly.android.ui.popupwindow.body.SeekCircle;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.FieldMCBody;
import com.google.blockly.utils.ButtonActionTracker;

public class BasicFieldMCBodyView extends RelativeLayout implements FieldView{

    private static final String TAG = BasicFieldMCBodyView.class.getName();

    protected Context mContext;
    protected AppCompatActivity mActivity;
    protected BodyView mBodyView;

    protected FieldMCBody mMCBodyField;

    private BlocklyController mBlocklyContoller;

    public BasicFieldMCBodyView(Context context) {
        super(context);
        initBlockView(context);
    }

    public BasicFieldMCBodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBlockView(context);
    }

    public BasicFieldMCBodyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBlockView(context);
    }

    private void initBlockView(Context context) {
        this.mContext = context;
        // The context must be an AppCompatActivity, or this cast throws ClassCastException; it
        // supplies the support fragment manager for the dialog.
        this.mActivity = (AppCompatActivity) context;
        mBodyView = new BodyView();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Editability is checked again at tap time, because the listener stays attached after
            // setField.
            if(getField().getBlock().isEditable()) {
                showDialogFragment();
            }
        }
    };

    private void setClickListener() {
        setOnClickListener(mClickListener);

        // Every label on the block is cast to FieldLabel and shares this listener, so a tap on
        // label text opens the same dialog.
        for(Field field: getField().getBlock().getFieldLabels()){
            ((FieldLabel) field).setOnClickListener(mClickListener);
        }
    }

    private void showDialogFragment() {
        Log.d(TAG, "showDialogFragment");
        // Direction and speed results are recomputed from the field before any of them is copied
        // into the dialog.
        mMCBodyField.setDirectionResult();
        mMCBodyField.setSpeedResult();
        // Passing the field's own speed item through setSpeedViewInfo selects the matching button
        // and writes the same item back to the field.
        setSpeedViewInfo(mMCBodyField.getSpeedItem());

        mBodyView.show(mActivity.getSupportFragmentManager(), "mc_block_body_view");

        mBodyView.setTopLayoutColor(mMCBodyField.getBlock().getColor());
        mBodyView.setBottomLayoutColor(ContextCompat.getColor(getContext(),
                        R.color.mc_dialog_fragment_layout_bottom_body_color));
        mBodyView.setBodyPart(mMCBodyField.getPart());
        mBodyView.setBodyDirection(mMCBodyField.getDirectionResult());
        mBodyView.setBodyDegree(String.valueOf(mMCBodyField.getDegreeResultUnit()));
        mBodyView.setBodySpeed(mMCBodyField.getPresentSpeed());
        // Progress counts steps of the field's scale, with integer division. For example, scale 5
        // gives 72 steps; scale 7 gives 51 steps, which reach only 357 degrees. A scale of 0
        // throws ArithmeticException.
        mBodyView.setMaxProgress(360/mMCBodyField.getScale())
                .setLimitMinProgress(mMCBodyField.getMinProgress())
                .setLimitMaxProgress(mMCBodyField.getMaxProgress())
                .setProgress(mMCBodyField.getProgress())
                .setClockwise(mMCBodyField.isClockwise())
                .setBackgroundBitmap(mMCBodyField.getBackgroundBitmap(mContext))
                .setBodyBitmap(mMCBodyField.getBodyBitmap(mContext))
                .setIsOffsetTop(mMCBodyField.isOffsetTop())
                .setIsOffsetBottom(mMCBodyField.isOffsetBottom())
                .setIsOffsetRight(mMCBodyField.isOffsetRight())
                .setIsOffsetLeft(mMCBodyField.isOffsetLeft())
                .setBodyHintResourceId(mMCBodyField.getBodyHintResourceId())
                .setIsDrawBackgroundFirst(mMCBodyField.isDrawBackgroundFirst());

        mBodyView.setSeekCircleChangeListener(new SeekCircle.OnSeekCircleChangeListener() {
            @Override
            public void onProgressChanged(SeekCircle seekCircle, int progress, boolean formUser) {
                // Turns steps back into degrees; with scale 5, progress 18 stores 90.
                mMCBodyField.setViewDegree(mMCBodyField.getScale() * progress);

                // Part, direction and degree text are re-read because setting the degree can
                // change the derived values.
                mBodyView.setBodyPart(mMCBodyField.getPart());
                mBodyView.setBodyDirection(mMCBodyField.getDirectionResult());
                mBodyView.setBodyDegree(String.valueOf(mMCBodyField.getDegreeResultUnit()));
                mBodyView.updateAllTextView();

                Log.d(TAG, "onProgressChanged playBtnClockTick");

                // The tick sound and the save notification run on every progress callback, whether
                // or not the user caused it, because formUser is not checked.
                ButtonActionTracker.getInstance(mContext).playBtnClockTick();
                mBlocklyContoller.getSaveFileCallback().onFileDataChange();
            }

            @Override
            public void onStartTrackingTouch(SeekCircle seekCircle) {

            }

            @Override
            public void onStopTrackingTouch(SeekCircle seekCircle) {

            }
        });

        mBodyView.setBtnSlowClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A change is reported only when the speed type actually changes; tapping the
                // button that is already selected still replays the sound and refreshes the
                // buttons.
                if (FieldMCBody.BodySpeed.SlowSpeed
                        != FieldMCBody.BodySpeed.getSpeedType(
                        mMCBodyField.getSpeedItem())) {

                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();

                }

                mMCBodyField.setSpeedItem(FieldMCBody.BodySpeed.SlowSpeed.getItem());

                // setSpeedViewInfo returns the dialog, so the speed text can be refreshed in the
                // same chain.
                setSpeedViewInfo(FieldMCBody.BodySpeed.SlowSpeed.getItem())
                        .updateSpeedInfoView();

                Log.d(TAG, "setBtnSlowClickListener playBtnCircleTiny");

                ButtonActionTracker.getInstance(mContext).playBtnCircleTiny();


            }
        });

        mBodyView.setBtnMediumClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the slow button, for medium speed.
                if (FieldMCBody.BodySpeed.MediumSpeed
                        != FieldMCBody.BodySpeed.getSpeedType(
                        mMCBodyField.getSpeedItem())) {

                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();

                }

                mMCBodyField.setSpeedItem(FieldMCBody.BodySpeed.MediumSpeed.getItem());

                setSpeedViewInfo(FieldMCBody.BodySpeed.MediumSpeed.getItem())
                        .updateSpeedInfoView();

                Log.d(TAG, "setBtnMediumClickListener playBtnCircleTiny");

                ButtonActionTracker.getInstance(mContext).playBtnCircleTiny();


            }
        });

        mBodyView.setBtnFastClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the slow button, for fast speed.
                if (FieldMCBody.BodySpeed.FastSpeed
                        != FieldMCBody.BodySpeed.getSpeedType(
                        mMCBodyField.getSpeedItem())) {

                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();

                }

                mMCBodyField.setSpeedItem(FieldMCBody.BodySpeed.FastSpeed.getItem());

                setSpeedViewInfo(FieldMCBody.BodySpeed.FastSpeed.getItem())
                        .updateSpeedInfoView();

                Log.d(TAG, "setBtnFastClickListener playBtnCircleTiny");

                ButtonActionTracker.getInstance(mContext).playBtnCircleTiny();

            }
        });

        Log.d(TAG, "showDialogFragment end");
    }

    @Override
    public Field getField() {
        return mMCBodyField;
    }

    @Override
    public void setField(Field field) {
        // Null is accepted; any other type that is not FieldMCBody throws ClassCastException.
        mMCBodyField = (FieldMCBody) field;
        if (field != null && field.getBlock().isEditable()) {
            setClickListener();
        }
    }

    @Override
    public void unlinkField() {
        // Only the field reference is cleared; click listeners set earlier stay attached.
        setField(null);
    }

    @Override
    public void setBlocklyContoller(BlocklyController blocklyController) {
        mBlocklyContoller = blocklyController;
    }

    /**
     * getSpeedType maps the raw item to a speed type, which chooses the single selected button.
     * The item is then stored in the field, the field's speed result is recomputed, and the
     * resulting present speed is pushed to the dialog. The button flags are set on the dialog,
     * which is returned so callers can chain updateSpeedInfoView.
     */
    private BodyView setSpeedViewInfo(int getSpeedItem) {
        boolean isBtnSlowSelected = false;
        // Medium stays selected when the speed type is not recognized.
        boolean isBtnMediumSelected = true;
        boolean isBtnFastSelected = false;

        if (FieldMCBody.BodySpeed.SlowSpeed
                == FieldMCBody.BodySpeed.getSpeedType(getSpeedItem)) {
            isBtnSlowSelected = true;
            isBtnMediumSelected = false;
            isBtnFastSelected = false;
        } else if (FieldMCBody.BodySpeed.MediumSpeed
                == FieldMCBody.BodySpeed.getSpeedType(getSpeedItem)) {
            isBtnSlowSelected = false;
            isBtnMediumSelected = true;
            isBtnFastSelected = false;
        } else if (FieldMCBody.BodySpeed.FastSpeed
                == FieldMCBody.BodySpeed.getSpeedType(getSpeedItem)) {
            isBtnSlowSelected = false;
            isBtnMediumSelected = false;
            isBtnFastSelected = true;
        }

        // The field is written even when the item maps to no known type, in which case Medium
        // stays selected.
        mMCBodyField.setSpeedItem(getSpeedItem);
        mMCBodyField.setSpeedResult();

        mBodyView.setBodySpeed(mMCBodyField.getPresentSpeed());

        return mBodyView.setIsBtnSlowSelected(isBtnSlowSelected)
                .setIsBtnMediumSelected(isBtnMediumSelected)
                .setIsBtnFastSelected(isBtnFastSelected);
    }
}
