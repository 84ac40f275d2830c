/*
 * Shows a condition field as a tappable view that, on an editable block, opens a two-layer
 * condition picker dialog and writes each pick back into the field. The major adapter chooses the
 * first-layer category, and the touch, watch and other adapters list the second-layer options for
 * their categories, while a text watcher takes free text for the listen category. Each pick
 * refreshes the dialog's texts through setText, and a change of value calls the controller's
 * save-file callback. setField must come before a click, and setBlocklyContoller before any pick,
 * because the dialog code reads both.
 */
package com.google.blockly.android.ui.fieldview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.R;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.dialogfragment.ConditionLayerOneAdapter;
import com.google.blockly.android.ui.dialogfragment.ConditionLayerTwoAdapter;
import com.google.blockly.android.ui.dialogfragment.ConditionView;
import com.google.blockly.android.ui.dialogfragment.OnItemClickListener;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldLabel;
import com.google.blockly.model.FieldMCCondition;

import java.util.List;

public class BasicFieldMCConditionView extends RelativeLayout implements FieldView {
    private static final String TAG = BasicFieldMCConditionView.class.getName();
    protected FieldMCCondition mMCConditionField = null;
    protected Context mContext;
    protected AppCompatActivity mActivity;
    /**
     * Created once per view and reused on every show, so showDialogFragment reattaches its
     * listeners, adapters and texts each time it opens.
     */
    protected ConditionView mConditionView;
    /**
     * The four adapters also live as long as the view; each show replaces their conditions, focus
     * and pick listeners rather than building new adapters.
     */
    private ConditionLayerOneAdapter mMajorAdapter = new ConditionLayerOneAdapter();
    private ConditionLayerTwoAdapter mTouchAdapter = new ConditionLayerTwoAdapter();
    private ConditionLayerTwoAdapter mWatchAdapter = new ConditionLayerTwoAdapter();
    private ConditionLayerTwoAdapter mOtherAdapter = new ConditionLayerTwoAdapter();
    private BlocklyController mblocklyContoller;

    public BasicFieldMCConditionView(Context context) {
        super(context);

        initBlockView(context);
    }

    public BasicFieldMCConditionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initBlockView(context);
    }

    public BasicFieldMCConditionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initBlockView(context);
    }

    private void initBlockView(Context context) {
        mContext = context;
        // The context must be an AppCompatActivity, or this cast throws ClassCastException during
        // construction. Later casts of mActivity to AbstractBlocklyActivity likewise require that
        // type.
        mActivity = (AppCompatActivity) context;
        mConditionView = new ConditionView();
    }

    /**
     * Shared by this view and by every label on the block. Editability is checked again at click
     * time, because setField only checked it when the listener was attached.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(getField().getBlock().isEditable()) {
                showDialogFragment();
            }
        }
    };

    private void setClickListener() {
        setOnClickListener(mClickListener);

        // Every entry returned by getFieldLabels is cast to FieldLabel, so any other Field type
        // there throws ClassCastException.
        List<Field> labels = getField().getBlock().getFieldLabels();
        for (Field field : labels) {
            ((FieldLabel) field).setOnClickListener(mClickListener);
        }
    }

    /**
     * Steps run in this order: dismiss listener, show, colors, face-list refresh, texts and
     * visibility, the four adapters, the text watcher, and finally the stored listen string.
     */
    private void showDialogFragment() {
        Log.d(TAG, "showDialogFragment");

        // Removes the activity's data listener on dismiss, so face-list reloads started by a
        // face-recognition pick stop updating this dialog after it closes.
        mConditionView.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface d) {
                ((AbstractBlocklyActivity) mActivity).removeDataListener();
            }
        });
        mConditionView.show(mActivity.getSupportFragmentManager(), "mc_block_condition");
        mConditionView.setTopLayoutColor(mMCConditionField.getBlock().getColor());
        mConditionView.setBottomLayoutColor(ContextCompat.getColor(mContext, R.color.white));

        // Loads the activity's current face list into the face-recognition options before the
        // texts and the watch list are built, so both show the latest faces.
        mMCConditionField.setSelectedLayer2ValueByKey("MCFaceRecognitionAction", ((AbstractBlocklyActivity) mActivity).getFaceList());

        setText();
        setDisplayView();

        mMajorAdapter.setConditions(mMCConditionField.getLayer1DisplayList());
        mMajorAdapter.setFocusedItem(mMCConditionField.getSelectedLayer1KeyToInt());
        mMajorAdapter.setOnPickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(String condition) {
                Log.d(TAG, "mMajorAdapter onItemClick condition:" + condition);
                // Continues when the picked category differs from the current title, or when the
                // current key is face recognition. So picking face recognition again still reloads
                // faces, while picking any other current category changes nothing.
                if(!(mMCConditionField.getLayer1DisplayTitle().equals(condition)) ||
                        mMCConditionField.getSelectedLayer1Key().equals("MCFaceRecognitionAction")) {
                    mMCConditionField.setSelectedLayer1KeyByValue(condition);
                    if (mMCConditionField.getSelectedLayer1Key().equals("MCFaceRecognitionAction")) {
                        // Reload the face list and refresh the watch list once it changes
                        ((AbstractBlocklyActivity) mActivity).reloadFaceList(new AbstractBlocklyActivity.DataListener() {
                            @Override
                            public void onChange(List<String> faceImageList) {
                                mMCConditionField.setSelectedLayer2ValueByKey("MCFaceRecognitionAction", ((AbstractBlocklyActivity) mActivity).getFaceList());
                                mWatchAdapter.setConditions(mMCConditionField.getLayer2DisplayList("MCFaceRecognitionAction"));
                            }
                        });
                    }
                    // After the category changes, the new layer-2 key is parsed as an integer
                    // index and given as focus to all three option lists. A key that is not
                    // numeric throws NumberFormatException here.
                    mTouchAdapter.setFocusedItem(Integer.parseInt(mMCConditionField.getSelectedLayer2Key()));
                    mTouchAdapter.notifyDataSetChanged();

                    mWatchAdapter.setFocusedItem(Integer.parseInt(mMCConditionField.getSelectedLayer2Key()));
                    mWatchAdapter.notifyDataSetChanged();

                    mOtherAdapter.setFocusedItem(Integer.parseInt(mMCConditionField.getSelectedLayer2Key()));
                    mOtherAdapter.notifyDataSetChanged();
                    // Texts and visibility are pushed again and the dialog is told to redraw them,
                    // because it is already showing.
                    setText();
                    mConditionView.updateTextView();
                    setDisplayView();
                    mConditionView.updateDisplayView();
                    // Reached only when the category branch above ran, so the save callback fires
                    // once per real category change.
                    mblocklyContoller.getSaveFileCallback().onFileDataChange();
                }
            }
        });

        mTouchAdapter.setConditions(mMCConditionField.getLayer2DisplayList("TouchAction"));
        mTouchAdapter.setDrawable(loadDesImgArrayFromResource(R.array.icon_condition_touch));
        // Touch uses condition type 0, watch type 1 and other type 3, each with its own option
        // list, focus and icon set.
        mTouchAdapter.setConditionType(0);
        mTouchAdapter.setFocusedItem(mMCConditionField.getSelectedLayer2KeyToInt());
        mTouchAdapter.setOnPickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(String condition) {
                Log.d(TAG, "mTouchAdapter onItemClick condition:" + condition);
                // The save callback fires only when the picked label differs from the current
                // layer-2 title, but the selection and texts are updated either way.
                if(!(condition.equals(mMCConditionField.getLayer2DisplayTitle()))) {
                    mblocklyContoller.getSaveFileCallback().onFileDataChange();
                }
                mMCConditionField.setSelectedLayer2KeyByValue(condition);
                setText();
                mConditionView.updateTextView();
            }
        });

        mWatchAdapter.setConditions(mMCConditionField.getLayer2DisplayList("MCFaceRecognitionAction"));
        // The watch list gets no icon array, unlike the touch and other lists, which load theirs
        // from resources.
        mWatchAdapter.setDrawable(null);
        mWatchAdapter.setConditionType(1);
        mWatchAdapter.setFocusedItem(mMCConditionField.getSelectedLayer2KeyToInt());
        mWatchAdapter.setOnPickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(String condition) {
                Log.d(TAG, "mWatchAdapter onItemClick condition:" + condition);
                if(!condition.equals(mMCConditionField.getLayer2DisplayTitle())) {
                    mblocklyContoller.getSaveFileCallback().onFileDataChange();
                }
                mMCConditionField.setSelectedLayer2KeyByValue(condition);

                setText();
                mConditionView.updateTextView();
            }
        });

        mOtherAdapter.setConditions(mMCConditionField.getLayer2DisplayList("OtherAction"));
        mOtherAdapter.setDrawable(loadDesImgArrayFromResource(R.array.icon_condition_other));
        mOtherAdapter.setConditionType(3);
        mOtherAdapter.setFocusedItem(mMCConditionField.getSelectedLayer2KeyToInt());
        mOtherAdapter.setOnPickListener(new OnItemClickListener(){
            @Override
            public void onItemClick(String condition) {
                Log.d(TAG, "mOtherAdapter onItemClick condition:" + condition);
                if(!condition.equals(mMCConditionField.getLayer2DisplayTitle())) {
                    mblocklyContoller.getSaveFileCallback().onFileDataChange();
                }
                mMCConditionField.setSelectedLayer2KeyByValue(condition);

                setText();
                mConditionView.updateTextView();
            }
        });

        mConditionView.setTextWatcher(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "mConditionView onTextChanged :" + mConditionView.getEtConditionEditText().getText());
                // Compares the stored listen value with the edit text. When they are equal nothing
                // is written and no save callback fires, so text that matches the stored value
                // does not mark the file as changed.
                if(!mMCConditionField.getSelectedLayer2ValueByKey("ListenAction").equals(mConditionView.getEtConditionEditText().getText().toString())) {
                    // Stores through setSelectedLayer2Value rather than by key, so the value goes
                    // to whatever layer-2 selection the field treats as current.
                    mMCConditionField.setSelectedLayer2Value(s.toString());

                    setText();
                    mConditionView.updateTextView();
                    mblocklyContoller.getSaveFileCallback().onFileDataChange();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                Log.d(TAG, "mConditionView beforeTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "mConditionView afterTextChanged");
            }
        });
        mConditionView.setMajorAdapter(mMajorAdapter);
        mConditionView.setTouchAdapter(mTouchAdapter);
        mConditionView.setWatchAdapter(mWatchAdapter);
        mConditionView.setOtherAdapter(mOtherAdapter);

        // Called after the watcher is attached; the equality check above keeps this initial text
        // from being saved as a change if it reaches the watcher.
        mConditionView.setListenString(mMCConditionField.getSelectedLayer2ValueByKey("ListenAction"));
        Log.d(TAG, "showDialogFragment end");
    }

    /**
     * Copies both block types and both layer titles into the dialog. When the dialog is already
     * open, callers follow it with updateTextView so the new text is shown.
     */
    private void setText() {
        Log.d(TAG, "setText 1:" + mMCConditionField.getBlockType1() + " 2:" + mMCConditionField.getLayer1DisplayTitle() + " 3:" + mMCConditionField.getLayer2DisplayTitle() + " 4:" +  mMCConditionField.getBlockType2());
        mConditionView.setBlockType1(mMCConditionField.getBlockType1());
        mConditionView.setBlockType2(mMCConditionField.getBlockType2());
        mConditionView.setConditionText1(mMCConditionField.getLayer1DisplayTitle());
        mConditionView.setConditionText2(mMCConditionField.getLayer2DisplayTitle());
    }

    private void setDisplayView() {
        Log.d(TAG, "setDisplayView mMCConditionField.getSelectedLayer1Key():" + mMCConditionField.getSelectedLayer1Key());
        // The empty-watch hint is hidden first and shown again only for face recognition with no
        // faces. For example, an empty face list gives a display list of size 0, so the hint
        // appears.
        mConditionView.setTvConditionWatchVisibility(View.GONE);
        // A null key throws NullPointerException in this String switch, and an unknown key leaves
        // every visibility except the watch hint as it was.
        switch (mMCConditionField.getSelectedLayer1Key()) {
            case "TouchAction":
                mConditionView.setRvConditionTouchVisibility(View.VISIBLE);
                mConditionView.setRvConditionWatchVisibility(View.GONE);
                mConditionView.setRvConditionOtherVisibility(View.GONE);
                mConditionView.setEtConditionEditTextVisibility(View.GONE);
                // Touch, face recognition and listen show this text view, while the other category
                // hides it.
                mConditionView.setTvConditionOtherVisibility(View.VISIBLE);
                break;
            case "MCFaceRecognitionAction":
                mConditionView.setRvConditionTouchVisibility(View.GONE);
                mConditionView.setRvConditionWatchVisibility(View.VISIBLE);
                mConditionView.setRvConditionOtherVisibility(View.GONE);
                mConditionView.setEtConditionEditTextVisibility(View.GONE);
                if (mMCConditionField.getLayer2DisplayList("MCFaceRecognitionAction").size() == 0) {
                    mConditionView.setTvConditionWatchVisibility(View.VISIBLE);
                }
                mConditionView.setTvConditionOtherVisibility(View.VISIBLE);
                break;
            case "OtherAction":
                mConditionView.setRvConditionTouchVisibility(View.GONE);
                mConditionView.setRvConditionWatchVisibility(View.GONE);
                mConditionView.setRvConditionOtherVisibility(View.VISIBLE);
                mConditionView.setEtConditionEditTextVisibility(View.GONE);
                mConditionView.setTvConditionOtherVisibility(View.GONE);
                break;
            case "ListenAction":
                mConditionView.setRvConditionTouchVisibility(View.GONE);
                mConditionView.setRvConditionWatchVisibility(View.GONE);
                mConditionView.setRvConditionOtherVisibility(View.GONE);
                mConditionView.setEtConditionEditTextVisibility(View.VISIBLE);
                mConditionView.setTvConditionOtherVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Turns a typed-array resource of drawable IDs into Drawables in the same order. An array of
     * length 3, for example, yields three drawables at indexes 0 to 2.
     */
    private Drawable[] loadDesImgArrayFromResource(int id){
        int[] icon;
        Drawable[] imags;
        TypedArray typedArray = mActivity.getResources().obtainTypedArray(id);
        icon = new int[typedArray.length()];
        imags = new Drawable[typedArray.length()];
        for(int i=0;i<typedArray.length();i++){
            // Entries that are not resource references give 0 as their ID here.
            icon[i] = typedArray.getResourceId(i, 0);
            imags[i] = ContextCompat.getDrawable(mContext, icon[i]);
        }
        // Recycling returns the TypedArray to the resources pool; the drawables already obtained
        // stay valid.
        typedArray.recycle();
        return imags;
    }

    @Override
    public Field getField() {
        return mMCConditionField;
    }
    @Override
    public void setField(Field field) {
        // A null field is accepted, and the click listener is attached only for a non-null field
        // on an editable block. A non-null field that is not a FieldMCCondition throws
        // ClassCastException.
        mMCConditionField = (FieldMCCondition) field;
        if (field != null && field.getBlock().isEditable()) {
            setClickListener();
        }
    }
    @Override
    public void unlinkField() {
        // Clears the field by passing null through setField; listeners attached earlier are not
        // removed.
        setField(null);
    }
    @Override
    public void setBlocklyContoller(BlocklyController BlocklyContoller) {
        // Holds the controller whose save-file callback every pick listener and the text watcher
        // call.
        mblocklyContoller = BlocklyContoller;
    }
}
