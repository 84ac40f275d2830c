/*
 * Toast-like dialog that shows one line of text and then closes itself. show passes the text in
 * the fragment arguments, and onCreateView puts it into the layout. onResume starts a 1000 ms
 * main-thread timer that dismisses the dialog; onPause cancels it, so each resume restarts the
 * full delay.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.blockly.android.R;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.util.concurrent.TimeUnit;

public class CompleteTaskToastDialog extends DialogFragment {

    private static final String TAG = CompleteTaskToastDialog.class.getSimpleName();
    private static final String KEY_TEXT = "text";
    private static final long TOAST_DISPLAY_MS = 1000; // 显示提示框的毫秒数
    private Disposable mTimerDisposable;

    /**
     * The text travels in the arguments bundle, so it is available again if the system recreates
     * the fragment.
     */
    public static CompleteTaskToastDialog show(String text, FragmentManager fragmentManager
                ) {
        CompleteTaskToastDialog dialog = new CompleteTaskToastDialog();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TEXT, text);
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置没有标题
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent); // 设置透明背景

        // Inflating with the container but with attachToRoot false keeps the layout parameters
        // without adding the view twice.
        View v = inflater.inflate(R.layout.dialog_fragment_complete_task_toast, container, false);
        TextView tvText = v.findViewById(R.id.text);
        tvText.setText(getArguments().getString(KEY_TEXT));
        // With cancelling disabled, only the timer or other code can close the dialog.
        setCancelable(false);// 设置点击返回键和边缘不能取消对话框
        return v;
    }

    /**
     * 使用Toast样式的窗口动画
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;// 设置Toast样式的窗口动画
        return dialog;
    }

    /**
     * 显示TOAST_DISPLAY_MS毫秒后，隐藏此对话框。
     */
    @SuppressLint("CheckResult")
    @Override
    public void onResume() {
        super.onResume();

        // 设置TOAST_DISPLAY_MS毫秒后隐藏此对话框。
        mTimerDisposable = Completable.timer(TOAST_DISPLAY_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(new Action() {
            @Override
            public void run() {
                // 对话框持续显示了TOAST_DISPLAY_MS毫秒，隐藏此对话框
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onPause() {
        // Disposing stops a pending dismissal, and clearing the field means a second pause does
        // nothing.
        if (mTimerDisposable != null) {
            mTimerDisposable.dispose();
            mTimerDisposable = null;
        }
        super.onPause();
    }
}
