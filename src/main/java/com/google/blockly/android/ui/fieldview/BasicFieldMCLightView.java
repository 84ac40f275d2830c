/*
 * Lets the user pick a light color for a light field in a dialog opened by tapping this view or a
 * label on its block. setField stores the field and, for editable blocks, installs the shared
 * click listener. A tap shows the LightView dialog and fills its color, title and LightAdapter
 * list from the field, then attaches two listeners. A pick from the list and a change from the
 * dialog's color value control both write the color into the field and keep the other control in
 * step. Each reports a file data change when a controller is set and the color differs from the
 * block color captured at opening.
 */
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.blockly.android.R;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.dialogfragment.LightAdapter;
import com.google.blockly.android.ui.dialogfragment.LightView;
import com.google.blockly.android.ui.dialogfragment.OnColorValueChangeListener;
import com.google.blockly.android.ui.dialogfragment.OnLightItemClickListener;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.FieldMCLight;
import com.google.blockly.utils.ButtonActionTracker;

public class BasicFieldMCLightView extends RelativeLayout implements FieldView {

    private static final String TAG = "BasicFieldColorView";

    protected Context mContext;
    protected AppCompatActivity mActivity;
    protected LightView mLightView;
    protected LightAdapter mLightAdapter;
    private BlocklyController mBlocklyContoller;

    /**
     * The FieldMCLight for this view, or {@code null} if not yet linked to a FieldMCLight.
     */
    protected FieldMCLight mFieldMCLight = null;

    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getField().getBlock().isEditable())
                showDialogFragment();
        }
    };

    public BasicFieldMCLightView(Context context) {
        super(context);
        initPostConstructor(context);
        // The adapter, like the dialog, is made once per view and reused, so its listener and
        // focused item are replaced each time the dialog opens.
        mLightAdapter = new LightAdapter();
    }

    public BasicFieldMCLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPostConstructor(context);
        mLightAdapter = new LightAdapter();
    }

    public BasicFieldMCLightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPostConstructor(context);
        mLightAdapter = new LightAdapter();
    }


    private void initPostConstructor(final Context context) {
        mContext = context;
        mActivity = (AppCompatActivity) mContext;
        mLightView = new LightView();
    }

    private void setClickListener() {
        setOnClickListener(mClickListener);
        for (Field fieldLabel : getField().getBlock().getFieldLabels())
            ((FieldLabel) fieldLabel).setOnClickListener(mClickListener);
    }

    private void showDialogFragment() {
        Log.d(TAG, "showDialogFragment");

        // Captured when the dialog opens and never updated, so both listeners compare each new
        // color with the block color from that moment, not with the previous pick.
        final int currentColor = mFieldMCLight.getBlock().getColor();
        mLightView.show(mActivity.getSupportFragmentManager(), "mc_light_view");
        mLightView.setTopLayoutColor(currentColor);
        mLightView.setBottomLayoutColor(getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_white));
        setColor();

        // The adapter is loaded with the field's colors and focused item before it is handed to
        // the dialog at the end of this method.
        mLightAdapter.setLightColor(mFieldMCLight.getLightColor(mContext));
        mLightAdapter.setFocusedItem(mFieldMCLight.getSelectedIndex());
        mLightAdapter.setOnPickListener(new OnLightItemClickListener() {
            @Override
            public void onLightItemClick(final int color) {
                if (currentColor != color
                        && BasicFieldMCLightView.this.mBlocklyContoller != null) {
                    BasicFieldMCLightView.this.mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
                // After the pick is stored, the dialog's color and value displays are refreshed
                // from the field, so they show the color the field actually kept.
                mFieldMCLight.setColor(color);
                setColor();
                mLightView.updateColorValue();
                mLightView.updateColor();
                Log.d(TAG, "showDialogFragment playBtnColorSelected");
                ButtonActionTracker.getInstance(mContext).playBtnColorSelected();
            }
        });

        mLightView.setOnColorValueChange(new OnColorValueChangeListener() {
            @Override
            public void onColorValueChange(int newMovie) {
                if (currentColor != newMovie
                        && BasicFieldMCLightView.this.mBlocklyContoller != null) {
                    BasicFieldMCLightView.this.mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
                // A value from the dialog moves the list focus to the field's matching index and
                // redraws the list, the reverse of what the pick listener does.
                mFieldMCLight.setColor(newMovie);
                mLightAdapter.setFocusedItem(mFieldMCLight.getSelectedIndex());
                mLightAdapter.notifyDataSetChanged();
            }
        });

        mLightView.setTitle(mFieldMCLight.getTitle(mContext));
        mLightView.setLightAdapter(mLightAdapter);
    }

    private void setColor() {
        mLightView.setColor(mFieldMCLight.getColor());
    }

    @Override
    public void setField(Field field) {
        // Null is ignored, so unlinkField leaves the stored field and its listeners in place.
        if (field == null)
            return;
        mFieldMCLight = (FieldMCLight) field;
        if (field.getBlock().isEditable()) {
            setClickListener();
        }
    }

    @Override
    public Field getField() {
        return mFieldMCLight;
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
