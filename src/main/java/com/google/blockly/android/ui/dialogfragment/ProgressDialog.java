/*
 * Wraps the library's ProgressDialogFragment in a static show method that builds the dialog, sets
 * its message and shows it in one call.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.support.v4.app.FragmentManager;

import com.braririo.lib.dialog.ProgressDialogFragment;

/**
 * Progress spinner with a message, shown until dismiss() is called.
 */
public class ProgressDialog extends ProgressDialogFragment {

    private static final String TAG = ProgressDialog.class.getSimpleName();

    /**
     * Returns the dialog so the caller can dismiss it later. Every instance uses the same tag.
     */
    public static ProgressDialog show(String message, FragmentManager fragmentManager) {
        ProgressDialog dialog = new ProgressDialog();
        dialog.setMessage(message);
        dialog.show(fragmentManager, TAG);
        return dialog;
    }
}
