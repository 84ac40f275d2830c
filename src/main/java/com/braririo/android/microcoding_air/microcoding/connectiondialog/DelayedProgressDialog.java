/*
 * Shows a progress dialog that, once it has been on screen for 3 seconds, adds a
 * CancelDialogFragment as a child so the user can abort. The timer starts in the dialog's show
 * listener, on the main thread. It is disposed on dismissal and on destruction, so a closed dialog
 * does not open the cancel prompt.
 */
package com.braririo.android.microcoding_air.microcoding.connectiondialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.braririo.lib.dialog.ProgressDialogFragment;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.util.concurrent.TimeUnit;

public class DelayedProgressDialog extends ProgressDialogFragment {

    private Disposable timeoutDisposable;
    private CancelDialogFragment.CancelListener listener;

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                // Offer a cancel dialog once the progress has been shown for 3 seconds
                timeoutDisposable = Completable.timer(3000, TimeUnit.MILLISECONDS, AndroidSchedulers
                        .mainThread())
                        .subscribe(new Action() {
                            @Override public void run() {
                                showCancelDialog();
                            }
                        });
            }
        });
        return dialog;
    }

    /**
     * Skipped when the fragment is detached. An IllegalStateException from show, such as after
     * state has been saved, is logged instead of thrown.
     */
    private void showCancelDialog() {
        if (isDetached()) {
            Log.e("PDCD", "onShow but detached");
        } else {
            CancelDialogFragment cancelDialog = new CancelDialogFragment();
            cancelDialog.setCancelable(false);
            cancelDialog.setListener(listener);
            try {
                cancelDialog.show(getChildFragmentManager(), "cancel");
            } catch (IllegalStateException ise) {
                Log.e("PDCD", "onShow but exception: " + ise);
            }
        }
    }

    /**
     * The listener is read when the cancel dialog is built, so it must be set within 3 seconds of
     * the dialog showing.
     */
    public void setListener(CancelDialogFragment.CancelListener listener) {
        this.listener = listener;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Disposing stops a pending timer from opening the cancel prompt after the progress dialog
        // has closed.
        if (timeoutDisposable != null) {
            timeoutDisposable.dispose();
            timeoutDisposable = null;
        }
    }

    @Override public void onDestroy() {
        // Also disposed here, which covers destruction that happens without a dismissal.
        if (timeoutDisposable != null) {
            timeoutDisposable.dispose();
            timeoutDisposable = null;
        }
        super.onDestroy();
    }
}
