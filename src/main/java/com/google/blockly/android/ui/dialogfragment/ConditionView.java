/*
 * A dialog that offers conditions in up to four item lists plus a text field, styled with the
 * block's colors. Callers set titles, condition texts, the four adapters, visibilities, colors,
 * the text watcher and the initial text through setters before the dialog is shown. onCreateView
 * then inflates the layout, finds each view, including the root, top, bottom and confirm button
 * fields inherited from MCLayoutView, and calls init, which copies that setup into the views. The
 * top-layout color sets the major adapter's selected and unselected colors, the ring color of the
 * other three adapters and the text field's border.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.blockly.android.R;

import java.util.Locale;

public class ConditionView extends MCLayoutView {
    private final static String TAG = ConditionView.class.getName();

    private ConditionLayerOneAdapter mMajorAdapter;
    private ConditionLayerTwoAdapter mTouchAdapter;
    private ConditionLayerTwoAdapter mWatchAdapter;
    private ConditionLayerTwoAdapter mOtherAdapter;
    private TextWatcher mTextWatcher;

    /**
     * Root of the inflated dialog layout; every other view field is looked up inside it.
     */
    protected View mConditionView;

    protected TextView mTvBlockType1;
    protected TextView mTvBlockType2;
    protected TextView mTvConditionText1;
    protected TextView mTvConditionText2;
    protected TextView mTvJpSymbolText;
    protected RecyclerView mRvConditionMajor;
    protected RecyclerView mRvConditionTouch;
    protected RecyclerView mRvConditionWatch;
    protected TextView mTvConditionWatch;
    protected RecyclerView mRvConditionOther;
    protected EditText mEtConditionEditText;

    /**
     * These hold View visibility constants applied by updateDisplayView; left unset they are 0,
     * which is View.VISIBLE.
     */
    protected int mRvConditionTouchVisibility;
    protected int mRvConditionWatchVisibility;
    protected int mTvConditionWatchVisibility;
    protected int mRvConditionOtherVisibility;
    protected int mEtConditionEditTextVisibility;
    protected int mTvConditionOtherVisibility;
    private int mSpanCount = 5;

    private String mBlockType1;
    private String mBlockType2;
    private String mConditionText1;
    private String mConditionText2;
    private String mListenString;

    /**
     * Weight given to the background color when deriving the major adapter's unselected color; 0.5
     * averages the two colors channel by channel.
     */
    private float blendRatio = 0.5f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // requestWindowFeature has to run before the dialog's content is set, which is why it
        // comes first here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Inflated without a parent, so no container supplies layout params for the root element.
        mConditionView = inflater.inflate(R.layout.dialog_fragment_condition, null);

        mRootLayout = (RelativeLayout) mConditionView.findViewById(R.id.layout_root);
        mTopLayout = (RelativeLayout) mConditionView.findViewById(R.id.layout_top);
        mBottomLayout = (RelativeLayout) mConditionView.findViewById(R.id.layout_bottom);

        mBtnConfirm = (Button) mConditionView.findViewById(R.id.button);

        mTvBlockType1 = (TextView) mConditionView.findViewById(R.id.tv_condition_title_1);
        mTvBlockType2 = (TextView) mConditionView.findViewById(R.id.tv_condition_title_2);
        mTvConditionText1 = (TextView) mConditionView.findViewById(R.id.tv_condition_condition_1);
        mTvConditionText2 = (TextView) mConditionView.findViewById(R.id.tv_condition_condition_2);
        mTvJpSymbolText = (TextView) mConditionView.findViewById(R.id.tv_condition_symbol);


        mRvConditionMajor = (RecyclerView) mConditionView.findViewById(R.id.rv_condition_1);
        mRvConditionTouch = (RecyclerView) mConditionView.findViewById(R.id.rv_condition_touch);
        mRvConditionWatch = (RecyclerView) mConditionView.findViewById(R.id.rv_condition_watch);
        mTvConditionWatch = (TextView) mConditionView.findViewById(R.id.tv_condition_watch);

        mRvConditionOther = (RecyclerView) mConditionView.findViewById(R.id.rv_condition_other);

        mEtConditionEditText = (EditText) mConditionView.findViewById(R.id.et_condition_listen);

        // init writes into every view found above, so it must come after the lookups.
        init();

        return mConditionView;
    }

    /**
     * Needs the four adapters and the top layout color set beforehand; a missing adapter makes the
     * setter calls below throw NullPointerException.
     */
    private void init() {
        Log.d(TAG, "init");
        initLayoutView(this);

        //设置内容
        updateTextView();
        //设置显示
        updateDisplayView();

        mMajorAdapter.setSelectedColor(mTopLayoutColor);
        // Unselected major items use the top color blended halfway toward the blender background
        // color; with blendRatio 0.5 each ARGB channel becomes the mean, e.g. channel values 200
        // and 100 give 150.
        mMajorAdapter.setUnSelectedColor(android.support.v4.graphics.ColorUtils.blendARGB(mTopLayoutColor,
                android.support.v4.content.ContextCompat.getColor(getContext(), R.color.blockly_blender_bg),
                blendRatio));

        // All three second-layer adapters share the top color as their ring color, which they also
        // use as the circle fill when no drawables are given.
        mTouchAdapter.setRingColor(mTopLayoutColor);
        mWatchAdapter.setRingColor(mTopLayoutColor);
        mOtherAdapter.setRingColor(mTopLayoutColor);

        //show items
        setAdapterToRv(getActivity(), mRvConditionMajor, mSpanCount, mMajorAdapter);

        setAdapterToRv(getActivity(), mRvConditionTouch, mSpanCount, mTouchAdapter);
        setAdapterToRv(getActivity(), mRvConditionWatch, mSpanCount, mWatchAdapter);
        setAdapterToRv(getActivity(), mRvConditionOther, mSpanCount, mOtherAdapter);

        // The text field's layout background must be a GradientDrawable for this cast; its border
        // gets the same stroke width the adapters use, in the top color.
        GradientDrawable bgShape =
                (GradientDrawable) mEtConditionEditText.getBackground();
        int strokeWidth = getResources().getDimensionPixelOffset(
                R.dimen.fragment_condition_layer_one_stroke_width);
        bgShape.setStroke(strokeWidth, mTopLayoutColor);

        // The watcher is added before the initial text is set, so it is notified of mListenString
        // as well.
        mEtConditionEditText.addTextChangedListener(mTextWatcher);
        mEtConditionEditText.setText(mListenString);
    }

    /**
     * Attaches the adapter and a horizontal LinearLayoutManager, so each list lays its items out
     * in one scrolling row.
     */
    private void setAdapterToRv(Context context, RecyclerView recyclerView, int spanCount, RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        recyclerView.setLayoutManager(layoutManager);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    /**
     * Copies the stored titles and condition texts into the views; it needs onCreateView to have
     * run, since the views are null until then.
     */
    public void updateTextView() {
        mTvBlockType1.setText(mBlockType1);
        mTvBlockType2.setText(mBlockType2);
        mTvConditionText1.setText(mConditionText1);
        mTvConditionText2.setText(mConditionText2);
    }

    /**
     * Applies the stored visibilities to the three lists, the watch label and the text field.
     */
    public void updateDisplayView() {
        mRvConditionTouch.setVisibility(mRvConditionTouchVisibility);
        mRvConditionWatch.setVisibility(mRvConditionWatchVisibility);
        mTvConditionWatch.setVisibility(mTvConditionWatchVisibility);
        mRvConditionOther.setVisibility(mRvConditionOtherVisibility);
        mEtConditionEditText.setVisibility(mEtConditionEditTextVisibility);
        // Only under a Japanese default locale does mTvConditionOtherVisibility show or hide the
        // first condition text and the symbol text; in other languages both keep the visibility
        // from the layout.
        if (Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().trim().equals("ja")) {
            mTvConditionText1.setVisibility(mTvConditionOtherVisibility);
            mTvJpSymbolText.setVisibility(mTvConditionOtherVisibility);
        }
    }

    public void setBlockType1(String blockType1) {
        mBlockType1 = blockType1;
    }

    public void setBlockType2(String blockType2) {
        mBlockType2 = blockType2;
    }


    public void setConditionText1(String conditionText1) {
        mConditionText1 = conditionText1;
    }


    public void setConditionText2(String conditionText2) {
        mConditionText2 = conditionText2;
    }

    public void setMajorAdapter(ConditionLayerOneAdapter majorAdapter) {
        mMajorAdapter = majorAdapter;
    }

    public void setTouchAdapter(ConditionLayerTwoAdapter touchAdapter) {
        mTouchAdapter = touchAdapter;
    }

    public void setWatchAdapter(ConditionLayerTwoAdapter watchAdapter) {
        mWatchAdapter = watchAdapter;
    }

    public void setOtherAdapter(ConditionLayerTwoAdapter otherAdapter) {
        mOtherAdapter = otherAdapter;
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        mTextWatcher = textWatcher;
    }

    @Override
    public void setTopLayoutColor(int topLayoutColor) {
        // Only stored; it reaches the views when init runs, so it must be set before the dialog is
        // created.
        mTopLayoutColor = topLayoutColor;
    }

    @Override
    public void setBottomLayoutColor(int bottomLayoutColor) {
        mBottomLayoutColor = bottomLayoutColor;
    }

    public void setRvConditionTouchVisibility(int rvConditionTouchVisibility) {
        mRvConditionTouchVisibility = rvConditionTouchVisibility;
    }

    public void setRvConditionWatchVisibility(int rvConditionWatchVisibility) {
        mRvConditionWatchVisibility = rvConditionWatchVisibility;
    }

    public void setTvConditionWatchVisibility(int tvConditionWatchVisibility) {
        mTvConditionWatchVisibility = tvConditionWatchVisibility;
    }

    public void setRvConditionOtherVisibility(int rvConditionOtherVisibility) {
        mRvConditionOtherVisibility = rvConditionOtherVisibility;
    }

    public void setEtConditionEditTextVisibility(int etConditionEditTextVisibility) {
        mEtConditionEditTextVisibility = etConditionEditTextVisibility;
    }

    /**
     * Null until onCreateView has inflated the layout.
     */
    public EditText getEtConditionEditText() {
        return mEtConditionEditText;
    }

    public void setTvConditionOtherVisibility(int tvConditionOtherVisibility) {
        mTvConditionOtherVisibility = tvConditionOtherVisibility;
    }

    public void setListenString(String listenString) {
        // init puts this text into the field, so it must be set before the dialog is created.
        mListenString = listenString;
    }
}
