/*
 * Dialog fragment that shows a body part, direction, degree and speed as text, a SeekCircle dial
 * and three speed buttons. Callers set values and listeners through the setters before the dialog
 * is shown, and the setters only store fields. onCreateView inflates the layout, looks up the
 * views and calls init, which copies the stored fields into the widgets. Afterwards,
 * updateAllTextView and updateSpeedInfoView can push changed text and speed selection again. Dial
 * settings, the hint image and button listeners are read only in init, so later changes to them
 * reach the screen only when the view is created again.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.blockly.android.R;
import com.google.blockly.android.ui.popupwindow.body.SeekCircle;

public class BodyView extends MCLayoutView {

    private static final String TAG = FunctionNameView.class.getName();

    /**
     * Progress bounds, current value, scale maximum and direction are held here until init hands
     * them to the SeekCircle; setSeekCircleContent fills all of these except the maximum.
     */
    private int mLimitMinProgress; //最小进度
    private int mLimitMaxProgress; //最大进度
    private int mProgress; //当前进度
    /**
     * 最大进度
     */
    private int mMaxProgress;
    private boolean mClockwise; //true为顺时针
    /**
     * Images and offset flags are passed to the SeekCircle unchanged; how they are drawn is
     * decided there.
     */
    private Bitmap mBackgroundBitmap;
    private Bitmap mBodyBitmap;
    private boolean mIsDrawBackgroundFirst;
    private boolean mIsOffsetLeft;
    private boolean mIsOffsetRight;
    private boolean mIsOffsetTop;
    private boolean mIsOffsetBottom;

    private String mBodyPart;//选择哪一个部位
    private String mBodyDirection;//方向
    private String mBodyDegree;//控制程度
    private String mBodySpeed;//速度
    private int mBodyHintResourceId; // 自定义身体素材的资源ID
    //用于设置速度
    private boolean mIsBtnSlowSelected; //速度档
    private boolean mIsBtnMediumSelected;
    private boolean mIsBtnFastSelected;

    /**
     * Listeners are attached only in init; a null one leaves the matching widget without a click
     * handler.
     */
    private SeekCircle.OnSeekCircleChangeListener mSeekCircleChangeListener;
    private View.OnClickListener mBtnSlowClickListener;
    private View.OnClickListener mBtnMediumClickListener;
    private View.OnClickListener mBtnFastClickListener;

    //================下面属性都是在onCreateView调用时所产生的实例
    protected View mBodyView;
    protected TextView mTvBodyPart;
    protected TextView mTvBodyDirection;
    protected TextView mTvBodyDegree;
    protected TextView mTvBodySpeed;
    protected SeekCircle mSeekCircle;
    protected ImageView mIvBodyHint;
    protected ImageButton mBtnSlow;
    protected ImageButton mBtnMedium;
    protected ImageButton mBtnFast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Window features must be requested before the dialog's content is set, so the title is
        // removed first; the transparent background replaces the default dialog frame so only the
        // inflated layout is drawn.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Inflated without a parent, so the root's layout parameters are dropped; the window size
        // is fixed in onResume instead.
        mBodyView = inflater.inflate(R.layout.dialog_fragment_body, null);

        // The first four fields belong to MCLayoutView. Every view must be looked up before init
        // runs, because init writes to them and would fail on a null view.
        mRootLayout = (RelativeLayout) mBodyView.findViewById(R.id.root_layout);
        mTopLayout = (RelativeLayout) mBodyView.findViewById(R.id.top_layout);
        mBottomLayout = (RelativeLayout) mBodyView.findViewById(R.id.seekCircle_layout);
        mBtnConfirm = (Button) mBodyView.findViewById(R.id.button);
        mTvBodyPart = (TextView) mBodyView.findViewById(R.id.body_part);
        mTvBodyDirection = (TextView) mBodyView.findViewById(R.id.body_direction);
        mTvBodyDegree = (TextView) mBodyView.findViewById(R.id.body_degree);
        mTvBodySpeed = (TextView) mBodyView.findViewById(R.id.body_speed);
        mSeekCircle = (SeekCircle) mBodyView.findViewById(R.id.seekCircle);
        mIvBodyHint = (ImageView) mBodyView.findViewById(R.id.body_hint);
        mBtnSlow = (ImageButton) mBodyView.findViewById(R.id.btn_slow);
        mBtnMedium = (ImageButton) mBodyView.findViewById(R.id.btn_medium);
        mBtnFast = (ImageButton) mBodyView.findViewById(R.id.btn_fast);

        init();

        return mBodyView;
    }

    /**
     * Each resume sets the window to a fixed pixel size from the dimension resources and centers
     * it, once the dialog window exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        //设置宽高
        int width = getResources().getDimensionPixelSize(R.dimen.fragment_layout_body_width);
        int height = getResources().getDimensionPixelSize(R.dimen.fragment_layout_body_height);
        Log.d(TAG, "width:" + width + " height:" + height);
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setLayout(width, height);
        dialogWindow.setGravity(Gravity.CENTER);
    }

    private void init() {
        Log.d(TAG, "init");
        // Text views and speed buttons are refreshed from the stored fields first; both methods
        // need the views looked up in onCreateView.
        initLayoutView(this);
        updateAllTextView();
        updateSpeedInfoView();

        // Every stored dial setting is copied in one chain; this is the only place the dial
        // receives them.
        mSeekCircle.setLimitMinProgress(mLimitMinProgress).setLimitMaxProgress(mLimitMaxProgress)
                .setProgress(mProgress).setClockwise(mClockwise)
                .setBackgroundBitmap(mBackgroundBitmap).setBodyBitmap(mBodyBitmap)
                .setMax(mMaxProgress).setIsOffsetBottom(mIsOffsetBottom).setIsOffsetLeft(mIsOffsetLeft)
                .setIsOffsetRight(mIsOffsetRight).setIsOffsetTop(mIsOffsetTop).setIsDrawBackgroundFirst(mIsDrawBackgroundFirst);
        mSeekCircle.setOnSeekCircleChangeListener(mSeekCircleChangeListener);

        // 0 is never a valid Android resource ID, so it means no hint; GONE also removes the
        // image's space from the layout.
        if (mBodyHintResourceId != 0) {
            mIvBodyHint.setVisibility(View.VISIBLE);
            mIvBodyHint.setImageResource(mBodyHintResourceId);
        } else {
            mIvBodyHint.setVisibility(View.GONE);
        }

        mBtnSlow.setOnClickListener(mBtnSlowClickListener);
        mBtnMedium.setOnClickListener(mBtnMediumClickListener);
        mBtnFast.setOnClickListener(mBtnFastClickListener);
    }

    /**
     * Copies the four strings into their text views, and a null string shows as empty text. Call
     * only after onCreateView, because the view fields are null before it.
     */
    public void updateAllTextView() {
        mTvBodyPart.setText(mBodyPart);
        mTvBodyDirection.setText(mBodyDirection);
        mTvBodyDegree.setText(mBodyDegree);
        mTvBodySpeed.setText(mBodySpeed);
    }

    public void setBodyPart(String bodyPart) {
        mBodyPart = bodyPart;
    }

    public void setBodyDirection(String bodyDirection) {
        mBodyDirection = bodyDirection;
    }

    public void setBodyDegree(String bodyDegree) {
        mBodyDegree = bodyDegree;
    }

    public void setBodySpeed(String bodySpeed) {
        mBodySpeed = bodySpeed;
    }

    /**
     * Sets six dial values in one call; the maximum and the offset flags still need their own
     * setters. It takes effect only if called before the view is created.
     */
    public void setSeekCircleContent(int limitMinProgress, int limitMaxProgress, int progress, boolean clockwise, Bitmap backgroundBitmap, Bitmap bodyBitmap) {
        mLimitMinProgress = limitMinProgress;
        mLimitMaxProgress = limitMaxProgress;
        mProgress = progress;
        mClockwise = clockwise;
        mBackgroundBitmap = backgroundBitmap;
        mBodyBitmap = bodyBitmap;
    }

    /**
     * Each chained setter stores one value and returns this, so a caller can configure the dialog
     * in one expression before showing it.
     */
    public BodyView setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        return this;
    }

    public BodyView setLimitMinProgress(int limitMinProgress) {
        mLimitMinProgress = limitMinProgress;
        return this;
    }

    public BodyView setLimitMaxProgress(int limitMaxProgress) {
        mLimitMaxProgress = limitMaxProgress;
        return this;
    }

    public BodyView setProgress(int progress) {
        mProgress = progress;
        return this;
    }

    public BodyView setClockwise(boolean clockwise) {
        mClockwise = clockwise;
        return this;
    }

    public BodyView setBackgroundBitmap(Bitmap backgroundBitmap) {
        mBackgroundBitmap = backgroundBitmap;
        return this;
    }

    public BodyView setBodyBitmap(Bitmap bodyBitmap) {
        mBodyBitmap = bodyBitmap;
        return this;
    }

    public BodyView setIsOffsetLeft(boolean isOffsetLeft) {
        mIsOffsetLeft = isOffsetLeft;
        return this;
    }

    public BodyView setIsOffsetRight(boolean isOffsetRight) {
        mIsOffsetRight = isOffsetRight;
        return this;
    }

    public BodyView setIsOffsetTop(boolean isOffsetTop) {
        mIsOffsetTop = isOffsetTop;
        return this;
    }

    public BodyView setIsOffsetBottom(boolean isOffsetBottom) {
        mIsOffsetBottom = isOffsetBottom;
        return this;
    }

    public BodyView setSeekCircleChangeListener(SeekCircle.OnSeekCircleChangeListener seekCircleChangeListener) {
        mSeekCircleChangeListener = seekCircleChangeListener;
        return this;
    }

    public BodyView setBodyHintResourceId(int bodyHintResourceId) {
        mBodyHintResourceId = bodyHintResourceId;
        return this;
    }

    public BodyView setIsDrawBackgroundFirst(boolean isDrawBackgroundFirst) {
        mIsDrawBackgroundFirst = isDrawBackgroundFirst;
        return this;
    }

    public BodyView setBtnSlowClickListener(View.OnClickListener btnSlowClickListener) {
        mBtnSlowClickListener = btnSlowClickListener;
        return this;
    }

    public BodyView setBtnMediumClickListener(View.OnClickListener btnMediumClickListener) {
        mBtnMediumClickListener = btnMediumClickListener;
        return this;
    }

    public BodyView setBtnFastClickListener(View.OnClickListener btnFastClickListener) {
        mBtnFastClickListener = btnFastClickListener;
        return this;
    }

    public BodyView setIsBtnSlowSelected(boolean isBtnSlowSelected) {
        mIsBtnSlowSelected = isBtnSlowSelected;
        return this;
    }

    public BodyView setIsBtnMediumSelected(boolean isBtnMediumSelected) {
        mIsBtnMediumSelected = isBtnMediumSelected;
        return this;
    }

    public BodyView setIsBtnFastSelected(boolean isBtnFastSelected) {
        mIsBtnFastSelected = isBtnFastSelected;
        return this;
    }

    /**
     * Refreshes the speed text and the three buttons' selected state from the fields, returning
     * this for chaining; like updateAllTextView, it needs the created views. Example: flags false,
     * true, false mark only the medium button as selected.
     */
    public BodyView updateSpeedInfoView() {
        mTvBodySpeed.setText(mBodySpeed);
        mBtnSlow.setSelected(mIsBtnSlowSelected);
        mBtnMedium.setSelected(mIsBtnMediumSelected);
        mBtnFast.setSelected(mIsBtnFastSelected);
        return this;
    }
}
