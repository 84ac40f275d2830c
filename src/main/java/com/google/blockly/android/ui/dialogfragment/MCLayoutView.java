/*
 * Base dialog fragment for these panels: it sizes and centers the window from dimension resources
 * and paints the header and footer backgrounds with colors stored by the setters. It also wires a
 * confirm button that tells ButtonActionTracker, dismisses the dialog and calls the onConfirm
 * hook. Subclasses must assign mTopLayout, mBottomLayout and mBtnConfirm before calling
 * initLayoutView. Its dialog hides the soft keyboard when a press lands outside the focused
 * EditText, and dismissal is forwarded to an optional listener.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.blockly.android.R;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.utils.ButtonActionTracker;

public class MCLayoutView extends DialogFragment {
    private static final String TAG = MCLayoutView.class.getName();

    protected Button mBtnConfirm;

    protected View mRootLayout;
    protected View mTopLayout;
    protected View mBottomLayout;

    protected int mTopLayoutColor;
    protected int mBottomLayoutColor;

    private DialogInterface.OnDismissListener mOnDismissListener;

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the fixed size is reapplied once the dialog window exists.
        int width = getResources().getDimensionPixelSize(R.dimen.fragment_layout_width);
        int height = getResources().getDimensionPixelSize(R.dimen.fragment_layout_height);
        Log.d(TAG, "width:" + width + " height:" + height);

        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    protected void initLayoutView(final DialogFragment dialogFragment) {
        Log.d(TAG, "initLayoutView");

        LayerDrawable layerDrawable;
        GradientDrawable gradientDrawable;

        // Both backgrounds must be LayerDrawables with a GradientDrawable layer whose id is
        // background; unset colors stay 0, fully transparent.
        layerDrawable = (LayerDrawable) mTopLayout.getBackground();
        gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background);
        gradientDrawable.setColor(mTopLayoutColor);

        layerDrawable = (LayerDrawable) mBottomLayout.getBackground();
        gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background);
        gradientDrawable.setColor(mBottomLayoutColor);

        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "initLayoutView playBtnConfirm");
                ButtonActionTracker.getInstance(getContext()).playBtnConfirm();
                dialogFragment.dismiss();
                onConfirm();
            }
        });
    }

    /**
     * Hook run after each confirm tap; empty here.
     */
    protected void onConfirm() {

    }

    public void setTopLayoutColor(int topLayoutColor) {
        Log.d(TAG, "setTopLayoutColor topLayoutColor:" + topLayoutColor);
        mTopLayoutColor = topLayoutColor;
    }

    public void setBottomLayoutColor(int bottomLayoutColor) {
        Log.d(TAG, "setBottomLayoutColor bottomLayoutColor:" + bottomLayoutColor);
        mBottomLayoutColor = bottomLayoutColor;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public void setBlocklyContoller(BlocklyController controller) { }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            // Any pending instance of this fragment is removed first. An exception from either
            // step is printed and swallowed, so the caller sees no error.
            ft.remove(this).commit();
            super.show(manager, tag);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "onDismiss");

        // The optional listener runs before the base dismissal handling.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Only presses are checked, so a drag that starts inside the field keeps the
                // keyboard.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    View view = getCurrentFocus();
                    if (isShouldHideInput(view, ev)) {
                        hideSoftInput(view.getWindowToken());
                    }
                }
                return super.dispatchTouchEvent(ev);
            }
        };
    }

    private boolean isShouldHideInput(View view, MotionEvent motionEvent) {
        // True only for a focused EditText with the touch outside its window bounds, where edges
        // count as outside. An EditText at (100, 200) sized 80 by 40 keeps the keyboard only for
        // 100 < x < 180 and 200 < y < 240.
        if (view != null && (view instanceof EditText)) {
            int[] loc = {0, 0};
            view.getLocationInWindow(loc);
            int left = loc[0];
            int top = loc[1];
            int bottom = top + view.getHeight();
            int right = left + view.getWidth();
            if (motionEvent.getX() > left && motionEvent.getX() < right
                    && motionEvent.getY() > top && motionEvent.getY() < bottom) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    private void hideSoftInput(IBinder token) {
        // A null token means the view is not attached to a window, so nothing is hidden.
        if (token != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
