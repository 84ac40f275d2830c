/*
 * Edits the spoken text of a speak block through a dialog. Once a controller and an editable field
 * are set, a click on this view or on any label of the block opens a SpeakView dialog tinted with
 * the block colour. A text watcher keeps the hint, the field's stored content and the dialog's
 * text view in step. It also notifies the controller's save callback when the text differs from
 * what the field holds. setBlocklyContoller and setField must both run before the first click.
 */
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.blockly.android.R;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.dialogfragment.SpeakView;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.FieldMCSpeak;

public class BasicFieldMCSpeakView extends RelativeLayout implements FieldView {

    private static final String TAG = BasicFieldMCSpeakView.class.getName();
    /**
     * Supplies the save callback that the text watcher notifies, so it must be set before any text
     * changes.
     */
    private BlocklyController mBlocklyContoller;

    protected FieldMCSpeak mFieldMCSpeak = null;
    /**
     * Created once per view and reused every time the dialog opens.
     */
    protected SpeakView mSpeakView;
    protected AppCompatActivity mActivity;

    public BasicFieldMCSpeakView(Context context) {
        super(context);
        initBlockView(context);
    }

    public BasicFieldMCSpeakView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBlockView(context);
    }

    public BasicFieldMCSpeakView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBlockView(context);
    }

    private void initBlockView(Context context){
        // The context must be an AppCompatActivity because its support fragment manager hosts the
        // dialog; any other context makes this cast throw ClassCastException.
        mActivity = (AppCompatActivity) context;
        mSpeakView = new SpeakView();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Editability is checked again at click time, so a block that stopped being editable
            // after the listener was attached does not open the dialog.
            if (getField().getBlock().isEditable()) {
                Log.d("123", "open: ");
                showDialogFragment();
            }
        }
    };

    private void setClickListener() {
        // Have clicks on the whole block open the dialog.
        setOnClickListener(mClickListener);
        // Each label of the same block gets this listener too, so tapping its text also opens the
        // dialog; every entry must be a FieldLabel for the cast to succeed.
        for (Field f : getField().getBlock().getFieldLabels()) {
            ((FieldLabel)f).setOnClickListener(mClickListener);
        }
    }

    private void showDialogFragment() {
        Log.d("123", "showDialogFragment start");
        // The dialog is shown first and then given its colours, watcher and content.
        mSpeakView.show(mActivity.getSupportFragmentManager(), "mc_block_speak_view");
        mSpeakView.setTopLayoutColor(mFieldMCSpeak.getBlock().getColor());
        mSpeakView.setBottomLayoutColor(getResources().getColor(R.color.mc_dialog_fragment_layout_bottom_white));
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "beforeTextChanged:" + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "onTextChanged:" + s);
                // The hint shows only while the text is empty.
                if (!TextUtils.isEmpty(s.toString())) {
                    mSpeakView.getTvSpeakContent().setHint("");
                } else {
                    mSpeakView.getTvSpeakContent().setHint(R.string.block_dialog_speak_content);
                }
                // This runs before afterTextChanged stores the new text, so it compares against
                // the old value: stored "hi" and new "hit" triggers the callback, while identical
                // text does not.
                if (!mFieldMCSpeak.getSpeakContent().equals(s.toString())) {
                    mBlocklyContoller.getSaveFileCallback().onFileDataChange();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged:" + s);
                // Stores the final text in the field, then echoes it back into the dialog so both
                // hold the same string.
                mFieldMCSpeak.setSpeakContent(String.valueOf(s));
                mSpeakView.setSpeakContent(mFieldMCSpeak.getSpeakContent());
                mSpeakView.updateTextView();
            }
        };
        mSpeakView.setTextWatcher(textWatcher);
        mSpeakView.setSpeakContent(mFieldMCSpeak.getSpeakContent());
        Log.d(TAG, "showDialogFragment end");
    }

    @Override
    public Field getField() {
        return mFieldMCSpeak;
    }

    @Override
    public void setField(Field field) {
        // Listeners are attached only for a non-null, editable field. A null field clears the
        // link, but unlinkField leaves attached listeners in place.
        mFieldMCSpeak = (FieldMCSpeak) field;
        if (field != null && field.getBlock().isEditable()) {
            setClickListener();
        }
    }

    @Override
    public void unlinkField() {
        setField(null);
    }

    @Override
    public void setBlocklyContoller(BlocklyController mBlocklyContoller) {
        this.mBlocklyContoller = mBlocklyContoller;
    }
}
