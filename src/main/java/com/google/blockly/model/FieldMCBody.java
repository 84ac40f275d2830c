/*
 * Holds a block field that sets one robot body part, either a head axis or an arm joint, to an
 * angle and a speed, and turns that setting into dialog text, bitmaps and a serialized string. The
 * field keeps a view degree taken from the dialog's control. getRobotDegree maps it to a robot
 * degree clamped to 0..mMax, and the progress getters divide it by mScale for a stepped control.
 * setFromString and getSerializedValue convert between that state and
 * "side,direction,degree,speed"; the head's degree is written relative to the direction boundary,
 * and sides 5 and 9 are written negated. The text methods read mResources, so setResources must be
 * called first, and setDirectionResult and setSpeedResult must run before their matching getters.
 */
package com.google.blockly.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.google.blockly.android.R;

import org.json.JSONObject;

/**
 * Body field in the blockly board.
 * <dt><b>fields:</b></dt> <dd>Tells which part does the body block control, whole body or a specific part.</dd>
 */
public class FieldMCBody extends Field {

    private static final String TAG = FieldMCBody.class.getName();
    /**
     * Part code: -1 is the head, with mDirection -1 or 2 choosing the axis; 3 to 6 are right-arm
     * joints and 7 to 10 the matching left-arm joints, as the bitmap methods read it. getPart also
     * names 0 to 2 as the head.
     */
    private int mSide;
    private int mDirection;
    private int mInitBodyPartDegree;
    /**
     * Offset between the view degree and the robot degree, added on one side and subtracted on the
     * other by getRobotDegree and updateField.
     */
    private int mStartScale;
    /**
     * For the head, the robot degree that reads as facing forward, and the value the head's
     * serialized degree is measured from.
     */
    private int mDirectionBoundary;
    private int mSpeed;
    /**
     * Position in the dialog's own coordinates; the robot degree is always derived from it through
     * getRobotDegree rather than stored.
     */
    private int mViewDegree;
    /**
     * Used only by getMinProgress; the clamp in getRobotDegree uses 0 and mMax instead.
     */
    private int mMin;
    private int mMax;
    private boolean mClockwise;
    /**
     * The constructor always replaces this with 15, or with 10 for the head with direction -1, so
     * the initializer value is never read.
     */
    private int mScale = 5;
    /**
     * Text filled in by setSpeedResult; null until that runs.
     */
    private String mPresentSpeed;
    /**
     * Filled in by setDirectionResult; holds a distance from the boundary for the head and the
     * plain robot degree for other sides.
     */
    private int mPresentDegree;
    private String mPresentDirection;
    /**
     * Set through setResources; every method that builds text reads it.
     */
    private Resources mResources;
    /**
     * The offset flags are derived from side and direction in the constructor only, and tell a
     * view how to place the part's bitmaps.
     */
    private boolean mIsOffsetLeft;
    private boolean mIsOffsetRight;
    private boolean mIsOffsetTop;
    private boolean mIsOffsetBottom;
    private boolean mIsDrawBackgroundFirst;

    /**
     * Speed choices stored as the plain int mSpeed; the ints 0, 1 and 2 map to slow, medium and
     * fast.
     */
    public enum BodySpeed{
        SlowSpeed(0),
        MediumSpeed(1),
        FastSpeed(2);
        int item = 0;
        BodySpeed(int i){
            item = i;
        }
        public int getItem() { return item; }
        /**
         * Linear scan over the three values; an int with no match, such as 3, gives null.
         */
        public static BodySpeed getSpeedType(int i){
            for(BodySpeed element : BodySpeed.values()){
                if(element.getItem()==i) return element;
            }
            return null;
        }
    }

    /**
     * Constructor for a FieldMCBody.
     *
     * @param name          The name of the field.
     */
    public FieldMCBody(String name, int side, int direction, int initBodyPartDegree, int speedType, int startScale, int directionBoundary, int min, int max, boolean clockwise) {
        super(name, 13);

        Log.d(TAG, "FieldMCBody");

        mSide = side;
        mDirection = direction;
        mInitBodyPartDegree = initBodyPartDegree;
        mStartScale = startScale;
        mDirectionBoundary = directionBoundary;
        mMin = min;
        mMax = max;
        mClockwise = clockwise;
        mSpeed = speedType;

        // Degrees per progress step. With a scale of 15, a view degree of 95 gives progress 6.
        mScale = 15;
        mIsDrawBackgroundFirst = true;

        // Sides 4 and 8, and any code not listed, keep every offset flag false and the scale of
        // 15.
        switch(mSide){
            case -1:
                if(mDirection == -1){
                    mIsOffsetLeft = true;
                    mScale = 10;
                }
                else if(mDirection == 2){
                    mIsOffsetTop = true;
                }
                break;
            case 3:
                mIsOffsetTop = true;
                mIsOffsetRight = true;
                break;
            case 4:
                break;
            case 5:
                mIsOffsetTop = true;
                mIsOffsetRight = true;
                break;
            case 6:
                mIsOffsetTop = true;
                mIsOffsetLeft = true;
                break;
            case 7:
                mIsOffsetTop = true;
                mIsOffsetLeft = true;
                break;
            case 8:
                break;
            case 9:
                mIsOffsetTop = true;
                mIsOffsetLeft = true;
                break;
            case 10:
                mIsOffsetTop = true;
                mIsOffsetRight = true;
                break;
        }

        // The degree is set before the speed because setSpeedItem reads getRobotDegree. Both calls
        // fire a value-changed notification while the field is being built.
        setViewDegree(mInitBodyPartDegree);
        setSpeedItem(mSpeed);
    }

    public FieldMCBody(String name, int side, int direction, int initBodyPartDegree, int startScale, int directionBoundary, int min, int max, boolean clockwise) {
        this(name, side, direction, initBodyPartDegree, 1, startScale, directionBoundary, min, max, clockwise);
        //1：medium speed by default
    }

    /**
     * Constructor from a serialized JSON object
     * @param json
     * @return an instance of FieldMCBody generated from the serialized data.
     */
    public static FieldMCBody fromJson(JSONObject json) {
        // The name defaults to null when the key is missing; every other key falls back to the
        // default shown.
        String name = json.optString("name", null);
        int side = json.optInt("side", 0);
        int direction = json.optInt("direction", 0);
        int initDegree = json.optInt("initDegree", 0);
        int initSpeed = json.optInt("initSpeed", 1);
        //default: medium speed
        int startScale = json.optInt("startScale", 0);
        // The JSON key is "boundary", not the field's own name.
        int directionBoundary = json.optInt("boundary", 0);
        int min = json.optInt("min", 0);
        int max = json.optInt("max", 0);
        boolean clockwise = json.optBoolean("clockwise", true);

        return new FieldMCBody(name, side, direction, initDegree, initSpeed, startScale, directionBoundary, min, max, clockwise);
    }

    /**
     * Clones this field.
     */
    @Override
    public FieldMCBody clone() {
        // Builds a new field from the constructor arguments kept in this one. The copy's view
        // degree therefore comes from mInitBodyPartDegree, and its mResources stays unset until
        // setResources is called.
        return new FieldMCBody(
                this.getName(),
                this.mSide,
                this.mDirection,
                this.mInitBodyPartDegree,
                this.mSpeed,
                this.mStartScale,
                this.mDirectionBoundary,
                this.mMin,
                this.mMax,
                this.mClockwise
        );
    }

    /**
     * Clockwise parts count up from mStartScale; counterclockwise parts count down from mMax +
     * mStartScale. Both results are clamped to 0..mMax. Example: mMax 180, mStartScale 10, view
     * 100 gives 90 either way, while view 200 clockwise gives 190, clamped to 180.
     */
    public int getRobotDegree() {
        int result = 0;
        if(isClockwise()) {
            result = mViewDegree - mStartScale;
            if(result < 0){
                result = 0;
            }
            else if(result > mMax){
                result = mMax;
            }
        } else {
            // Mirror of the clockwise case. With mMax 180 and mStartScale 10, view 10 gives 180
            // and view 190 gives 0.
            result = mMax + mStartScale - mViewDegree;
            if(result < 0){
                result = 0;
            }
            else if(result > mMax){
                result = mMax;
            }
        }
        return result;
    }

    /**
     * The old speed item is read before mSpeed is overwritten, so the notification can carry the
     * previous value.
     */
    public void setSpeedItem(int speedItem){
        String from = String.valueOf(getSpeedItem());
        mSpeed = speedItem;
        String to = String.valueOf(getRobotDegree());
        fireValueChanged(from, to);
    }

    /**
     * The robot degree is read before and after the assignment, so the notification reports robot
     * values rather than view values.
     */
    public void setViewDegree(int viewDegree) {
        String from = String.valueOf(getRobotDegree());
        mViewDegree = viewDegree;
        String to = String.valueOf(getRobotDegree());
        fireValueChanged(from, to);
    }

    /**
     * Integer division truncates, so several view degrees share one progress step.
     */
    public int getProgress() {
        return mViewDegree/mScale;
    }

    /**
     * Returns an empty string for any side outside 0..10, including the head code -1. The words
     * are joined with single spaces, for example right, shoulder, flexion for side 4.
     */
    public String getPart() {
        String result = "";
        switch(mSide){
            case 0:
                result = mResources.getString(R.string.block_dialog_body_head);
                break;
            case 1:
                result = mResources.getString(R.string.block_dialog_body_head);
                break;
            case 2:
                result = mResources.getString(R.string.block_dialog_body_head);
                break;
            case 3:
                result = mResources.getString(R.string.block_dialog_body_right)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_shoulder)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_pronation);
                break;
            case 4:
                result = mResources.getString(R.string.block_dialog_body_right)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_shoulder)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_flexion);
                break;
            case 5:
                result = mResources.getString(R.string.block_dialog_body_right)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_shoulder)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_abduction);
                break;
            case 6:
                result = mResources.getString(R.string.block_dialog_body_right)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_elbow)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_flexion);
                break;
            case 7:
                result = mResources.getString(R.string.block_dialog_body_left)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_shoulder)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_pronation);
                break;
            case 8:
                result = mResources.getString(R.string.block_dialog_body_left)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_shoulder)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_flexion);
                break;
            case 9:
                result = mResources.getString(R.string.block_dialog_body_left)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_shoulder)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_abduction);
                break;
            case 10:
                result = mResources.getString(R.string.block_dialog_body_left)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_elbow)
                        + " "
                        + mResources.getString(R.string.block_dialog_body_flexion);
                break;
        }
        return result;
    }

    public int getSide() {
        return mSide;
    }

    public int getDirection() {
        return mDirection;
    }

    public int getSpeedItem() {
        return mSpeed;
    }

    /**
     * Example: mMin 0, mStartScale 30 and mScale 15 give a minimum progress of 2; mMax 180 then
     * gives a maximum of 14.
     */
    public int getMinProgress() {
        return (mMin + mStartScale)/mScale;
    }

    public int getMaxProgress() {
        return (mMax + mStartScale)/mScale;
    }

    public boolean isClockwise(){
        return mClockwise;
    }

    public int getScale(){
        return mScale;
    }

    public String getDirectionResult(){
        return mPresentDirection;
    }

    /**
     * Only the head (side -1) gets direction text. Every other side leaves mPresentDirection empty
     * and mPresentDegree equal to the robot degree.
     */
    public void setDirectionResult(){

        // mPresentDirection is reset here, so a stale direction from an earlier call never
        // survives.
        mPresentDegree = getRobotDegree();
        mPresentDirection = "";

        Log.d(TAG, "setDirectionResult mPresentDegree:"+mPresentDegree+" mPresentDirection:"+mPresentDirection);

        switch(mSide){
            case -1:
                if(mDirection == -1){
                    // The degree becomes a distance from the boundary. With boundary 90, robot
                    // degree 60 reads as up 30, 120 reads as down 30, and 90 reads as forward 0.
                    if(mPresentDegree == mDirectionBoundary){
                        mPresentDirection =  mResources.getString(R.string.block_dialog_body_head_look)
                                + mResources.getString(R.string.block_dialog_body_head_forward);
                        mPresentDegree = 0;
                    }
                    else if(mPresentDegree < mDirectionBoundary){
                        mPresentDirection =  mResources.getString(R.string.block_dialog_body_head_look)
                                + mResources.getString(R.string.block_dialog_body_head_up);
                        mPresentDegree = mDirectionBoundary - mPresentDegree;
                    }
                    else{
                        mPresentDirection =  mResources.getString(R.string.block_dialog_body_head_look)
                                + mResources.getString(R.string.block_dialog_body_head_down);
                        mPresentDegree = mPresentDegree - mDirectionBoundary;
                    }
                }
                else if(mDirection == 2){
                    // Same split for the turning axis: below the boundary is left, above it is
                    // right.
                    if(mPresentDegree == mDirectionBoundary){
                        mPresentDirection =  mResources.getString(R.string.block_dialog_body_head_look)
                                + mResources.getString(R.string.block_dialog_body_head_forward);
                        mPresentDegree = 0;
                    }
                    else if(mPresentDegree < mDirectionBoundary){
                        mPresentDirection =  mResources.getString(R.string.block_dialog_body_head_look)
                                + mResources.getString(R.string.block_dialog_body_head_left);
                        mPresentDegree = mDirectionBoundary - mPresentDegree;
                    }
                    else{
                        mPresentDirection =  mResources.getString(R.string.block_dialog_body_head_look)
                                + mResources.getString(R.string.block_dialog_body_head_right);
                        mPresentDegree = mPresentDegree - mDirectionBoundary;
                    }
                }
                break;
        }

        Log.d(TAG, "setDirectionResult mPresentDegree:"+mPresentDegree+" mPresentDirection:"+mPresentDirection);
    }

    public int getDegreeResult(){
        return mPresentDegree;
    }

    public String getDegreeResultUnit(){
        // Reads mPresentDegree, so setDirectionResult must run first for the text to match the
        // current degree.
        return mPresentDegree+mResources.getString(R.string.block_dialog_body_unit);
    }

    /**
     * Maps mSpeed 0, 1 or 2 to the low, middle or high text through BodySpeed.
     */
    public void setSpeedResult(){
        switch(BodySpeed.getSpeedType(getSpeedItem())){
            case SlowSpeed:
                mPresentSpeed =  mResources.getString(R.string.block_dialog_body_speed_low);
                break;
            case MediumSpeed:
                mPresentSpeed =  mResources.getString(R.string.block_dialog_body_speed_middle);
                break;
            case FastSpeed:
                mPresentSpeed =  mResources.getString(R.string.block_dialog_body_speed_high);
                break;
        }
    }

    public String getPresentSpeed(){
        return mPresentSpeed;
    }

    /**
     * Left and right parts share images: sides 3 and 7, 4 and 8, 5 and 9, and 6 and 10 each decode
     * the same drawable. The right-side copy is then mirrored.
     */
    public Bitmap getBackgroundBitmap(Context context){
        Bitmap bg = null;
        Matrix matrix = new Matrix();
        // A scale of -1 on x with 1 on y mirrors the image left to right without resizing it.
        matrix.preScale(-1.0f, 1.0f);
        switch(mSide){
            case -1:
                if(mDirection == -1){
                    bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.head_bg);
                }
                else if(mDirection == 2){
                    bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.head_turn_bg);
                }
                break;
            case 3:
            case 7:
                bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.armup_bg);
                break;
            case 4:
            case 8:
                bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.side_bg);
                break;
            case 5:
            case 9:
                bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.arm_bg);
                break;
            case 6:
            case 10:
                bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.elbow_bg);
                break;
        }
        // Sides 3 to 6 always decode a bitmap in the switch above, so the mirror step has an image
        // to copy.
        if(mSide == 3 || mSide == 4 || mSide == 5 || mSide == 6){
            Log.d(TAG, "getBackgroundBitmap horizontalReverse");
            bg = Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix, false);
        }
        return bg;
    }

    /**
     * Right-side parts (3 to 6) are flipped horizontally, like their backgrounds. Side -1 returns
     * null for a direction other than -1 or 2.
     */
    public Bitmap getBodyBitmap(Context context){
        // Uses the same side-to-drawable pairing as getBackgroundBitmap, with the foreground
        // images.
        Bitmap body = null;
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        switch(mSide){
            case -1:
                if(mDirection == -1){
                    body = BitmapFactory.decodeResource(context.getResources(), R.drawable.head);
                }
                else if(mDirection == 2){
                    body = BitmapFactory.decodeResource(context.getResources(), R.drawable.head_turn);
                }
                break;
            case 3:
            case 7:
                body = BitmapFactory.decodeResource(context.getResources(), R.drawable.armup_hand);
                break;
            case 4:
            case 8:
                body = BitmapFactory.decodeResource(context.getResources(), R.drawable.side_head);
                break;
            case 5:
            case 9:
                body = BitmapFactory.decodeResource(context.getResources(), R.drawable.arm_head);
                break;
            case 6:
            case 10:
                body = BitmapFactory.decodeResource(context.getResources(), R.drawable.elbow_head);
                break;
        }
        if(mSide == 3 || mSide == 4 || mSide == 5 || mSide == 6){
            Log.d(TAG, "getBodyBitmap horizontalReverse");
            body = Bitmap.createBitmap(body, 0, 0, body.getWidth(), body.getHeight(), matrix, false);
        }
        return body;
    }

    /**
     * Returns 0 when no hint exists; only the two head axes and sides 3 and 7 have one.
     */
    public int getBodyHintResourceId(){
        int resId = 0;
        switch(mSide){
            case -1:
                if(mDirection == -1){
                    resId = R.drawable.img_body_hint_head_sagital;
                }
                else if(mDirection == 2){
                    resId = R.drawable.img_body_hint_head_horizontal;
                }
                break;
            case 3:
            case 7:
                resId = R.drawable.img_body_hint_shoulder_horizontal;
                break;
        }

        return resId;
    }

    public boolean isOffsetLeft(){
        return mIsOffsetLeft;
    }

    public boolean isOffsetRight(){
        return mIsOffsetRight;
    }

    public boolean isOffsetTop(){
        return mIsOffsetTop;
    }

    public boolean isOffsetBottom(){
        return mIsOffsetBottom;
    }

    public boolean isDrawBackgroundFirst(){
        return mIsDrawBackgroundFirst;
    }

    /**
     * @param newValue The new value in the form "side,direction,degree[,speed]".
     */
    @Override
    public boolean setFromString(String newValue) {
        // NumberFormatException extends IllegalArgumentException, so a part that is not a number
        // ends up here, as does a value with fewer than three parts, and the method returns false.
        try {
            Log.d(TAG, "setFromString:"+newValue);
            updateField(newValue);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // Failed to parse, leave the field unchanged.
            return false;
        }
        return true;
    }

    /**
     * Parses "side,direction,degree[,speed]", with the speed defaulting to 1 when only three parts
     * are given. A value with fewer than three parts throws ArrayIndexOutOfBoundsException, which
     * setFromString catches.
     */
    private void updateField(String newValue){
        Log.d(TAG, "updateField");
        String[] values = newValue.split(",");
        String side = newValue.split(",")[0];
        String direction = newValue.split(",")[1];
        String robotDegree = newValue.split(",")[2];
        String speedType = "1";
        if(values.length > 3){
            speedType = newValue.split(",")[3];
        }
        // Every part is parsed before any is kept, so a bad part leaves the field unchanged.
        Integer.parseInt(direction);
        Integer.parseInt(robotDegree);
        Integer.parseInt(speedType);

        // Only the constructor derives the offset flags and mScale from side and direction; this
        // method leaves them as they were.
        mSide = Integer.parseInt(side);
        mDirection = Integer.parseInt(direction);
        int tmpDegree = Integer.parseInt(robotDegree);
        mSpeed = Integer.parseInt(speedType);

        Log.d(TAG, "getRobotDegree():"+getRobotDegree()+" realRobotDegree:"+tmpDegree);

        // Undoes the transform applied by getSerializedValue. Both boundary minus x and negation
        // are their own inverses, so the same step works in each direction.
        if((mSide == -1 && mDirection == -1)
                || (mSide == -1 && mDirection == 2)){
            tmpDegree = mDirectionBoundary - tmpDegree;
        }
        else if(mSide == 9
                || mSide == 5){
            tmpDegree = tmpDegree*(-1);
        }

        // Inverts getRobotDegree to find the view degree. Example: "-1,-1,20" with boundary 90,
        // start 0 and clockwise gives robot degree 70 and view degree 70, and serializing it again
        // gives 20. A robot degree outside 0..mMax still sets the view degree, but getRobotDegree
        // then clamps it.
        if(getRobotDegree() != tmpDegree){
            if(isClockwise()){
                setViewDegree(tmpDegree + mStartScale);
            } else {
                setViewDegree(mMax + mStartScale -tmpDegree);
            }
        }
        // Called even when the degree was unchanged, so a speed change still fires a notification.
        setSpeedItem(mSpeed);

        Log.d(TAG, "mSide:"+mSide+" mDirection:"+mDirection+" mViewDegree:"+mViewDegree);
    }

    @Override
    public String getSerializedValue() {
        // Example: side 5 with a robot degree of 45 is written as -45, and the head with boundary
        // 90 and a robot degree of 70 is written as 20.
        int tmpDegree = getRobotDegree();
        if((mSide == -1 && mDirection == -1)
                || (mSide == -1 && mDirection == 2)){
            tmpDegree = mDirectionBoundary - tmpDegree;
        }else if(mSide == 9
                || mSide == 5){
            tmpDegree = tmpDegree*(-1);
        }
        // The speed is always written as a fourth part, although updateField also accepts a value
        // with three.
        String str = mSide+","+mDirection+","+tmpDegree+","+getSpeedItem();
        Log.d(TAG, "getSerializedValue:"+str);
        return str;
    }

    /**
     * Must be called before getPart, setDirectionResult, getDegreeResultUnit or setSpeedResult,
     * since each of them reads mResources.
     */
    public void setResources(Resources res){
        mResources = res;
    }

}
