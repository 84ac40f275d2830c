package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.blockly.android.R;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.dance.FieldSettingDialogFragment;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCDanceEditorProject;

/**
 * Field view for a dance editor project field. Tapping it opens a FieldSettingDialogFragment bound
 * to the field.
 */
public class BasicFieldMCDanceEditorProjectView extends RelativeLayout implements FieldView {
    public static final String TAG = BasicFieldMCDanceEditorProjectView.class.getSimpleName();

    protected FieldMCDanceEditorProject mProjectField;


    /**
     * Construct a new RelativeLayout for the dance editor project field.
     *
     * @param context The context of the view being constructed.
     */
    public BasicFieldMCDanceEditorProjectView(Context context) {
        super(context);
    }

    /**
     * Construct a new RelativeLayout for the dance editor project field.
     * @param context The context of the view being constructed.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public BasicFieldMCDanceEditorProjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Construct a new RelativeLayout for the dance editor project field.
     * @param context The context of the view being constructed.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view.
     */
    public BasicFieldMCDanceEditorProjectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }

    @Override
    public void setField(Field field) {
        mProjectField = (FieldMCDanceEditorProject) field;
        // The click listener is attached only while the held field belongs to an editable block.
        // Otherwise null is passed, which clears any earlier listener.
        OnClickListener clickListener  = (mProjectField != null && mProjectField.getBlock().isEditable()) ? mClickListener : null;
        setClickListener(clickListener);
    }

    @Override
    public Field getField() {
        return mProjectField;
    }

    @Override
    public void unlinkField() {
        setField(null);
    }

    /**
     * This view does not use the controller.
     */
    @Override
    public void setBlocklyContoller(BlocklyController BlocklyContoller) {

    }

    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Editability is read again at tap time.
            if(getField().getBlock().isEditable()) {
                showDialogFragment();
            }
        }
    };

    private void showDialogFragment() {
        Log.d(TAG, "showDialogFragment start");
        FieldSettingDialogFragment dialog = FieldSettingDialogFragment.getInstance();
        dialog.setField(mProjectField);
        dialog.setTopLayoutColor(mProjectField.getBlock().getColor());
        dialog.setBottomLayoutColor(getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_white));
        // The context must be an AppCompatActivity for this cast. The field and both colors are set on
        // the dialog before it is shown.
        dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), TAG);
    }
}
