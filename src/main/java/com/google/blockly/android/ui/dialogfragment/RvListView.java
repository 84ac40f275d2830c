/*
 * Shows a title-less dialog with a title, a name and a five-column grid fed by a caller-supplied
 * adapter. For image motion blocks it also shows a seconds editor, and valid input in that editor
 * is written to the list field. Callers must call setField, setListAdapter and the text setters
 * before the view is created. onCreateView runs init immediately, and init reads the field's block
 * type and colours the adapter.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldMCRvList;

public class RvListView extends MCLayoutView {

    private static final String TAG = RvListView.class.getName();

    protected View mRvListView;

    protected RecyclerView mRvList;

    protected TextView mTvListTitle;

    protected TextView mTvListContent;

    protected TextView tv_list_labal1;

    protected TextView tv_list_labal2;

    protected EditText et_list_time;

    private ListAdapter mListAdapter;

    private String mListTitle;

    private String mName;
    /**
     * Its block type decides whether the seconds editor is shown, and it receives the entered
     * seconds.
     */
    FieldMCRvList mFieldMCRvList;
    private int mPlaySec;

    /**
     * Binds the views and runs init at once, so all setters must already have been called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mRvListView = inflater.inflate(R.layout.dialog_fragment_list, null);
        mRootLayout = (RelativeLayout) mRvListView.findViewById(R.id.layout_root);
        mTopLayout = (RelativeLayout) mRvListView.findViewById(R.id.layout_top);
        mBottomLayout = (RelativeLayout) mRvListView.findViewById(R.id.layout_bottom);
        mBtnConfirm = (Button) mRvListView.findViewById(R.id.button);
        mTvListTitle = (TextView) mRvListView.findViewById(R.id.tv_list_title);
        mTvListContent = (TextView) mRvListView.findViewById(R.id.tv_list_content);
        mRvList = (RecyclerView) mRvListView.findViewById(R.id.rv_list);
        tv_list_labal1 =  (TextView)mRvListView.findViewById(R.id.tv_list_labal1);
        et_list_time = (EditText)mRvListView.findViewById(R.id.et_list_time);
        tv_list_labal2 = (TextView)mRvListView.findViewById(R.id.tv_list_labal2);
        init();
        return mRvListView;
    }

    /**
     * updateTextView runs before setTextWatcher, so the initial seconds text is not written back
     * to the field.
     */
    private void init() {
        initLayoutView(this);
        updateTextView();
        mListAdapter.setRingColor(mTopLayoutColor);
        mListAdapter.setCircleColor(ColorUtils
                .blendARGB(mTopLayoutColor, getActivity().getResources().getColor(R.color.blockly_blender_bg),
                        0.5f));
        addRecyclerView(getActivity(), mRvList, 5);
        setTextWatcher();
    }

    private void addRecyclerView(Context context, RecyclerView view, int spanCount) {
        view.setAdapter(mListAdapter);
        view.setLayoutManager(new GridLayoutManager(context, spanCount));
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    public void setListTitle(String name) {
        mListTitle = name;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setListAdapter(ListAdapter listAdapter) {
        mListAdapter = listAdapter;
    }

    public void updateTextView() {
        // Requires a non-null field, so setField must come first.
        switch (mFieldMCRvList.getBlock().getType()) {
            case "motion_special_image":
            case "motion_item_image":
                // Only these two block types reveal the seconds editor and its labels. Other types
                // leave them as the layout sets them.
                tv_list_labal1.setVisibility(View.VISIBLE);
                et_list_time.setVisibility(View.VISIBLE);
                tv_list_labal2.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        mTvListTitle.setText(mListTitle);
        mTvListContent.setText(mName);
        UpdateEditView();
    }

    /**
     * A null argument is ignored and the previous field is kept. A non-null argument must be a
     * FieldMCRvList.
     */
    public void setField(Field field) {
        if(field != null){
            mFieldMCRvList = (FieldMCRvList) field;
        }
    }

    // Normalizes the entered seconds and stores non-zero values in the field.
    private void setTextWatcher() {
        // Attached for every block type, even when the editor is hidden.
        et_list_time.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // "05" is rewritten to "5" and then 5 is stored. "0" becomes "1", and unparsable
                // or out-of-range text restores mPlaySec. Empty text is ignored.
                if (!TextUtils.isEmpty(charSequence)) {
                    int value;
                    try {
                        value = Integer.valueOf(charSequence.toString());
                    } catch (NumberFormatException e) {
                        et_list_time.setText(String.valueOf(mPlaySec));
                        return;
                    }
                    if (!String.valueOf(value).equals(charSequence.toString())) {
                        et_list_time.setText(String.valueOf(value));
                    } else {
                        if (value == 0) {
                            et_list_time.setText("1");
                        } else {
                            mPlaySec = value;
                            mFieldMCRvList.setPlaySec(mPlaySec);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Selection.setSelection(editable, editable.length());
            }
        });
    }

    /**
     * After init, this setText passes through the watcher, so a non-zero value is also stored in
     * the field.
     */
    public void UpdateEditView() {
        if (et_list_time != null) {
            et_list_time.setText(String.valueOf(mPlaySec));
        }
    }

    /**
     * Shown at the next updateTextView or UpdateEditView.
     */
    public void setPlaySec(int mPlaySec) {
        this.mPlaySec = mPlaySec;
    }
}
