/*
 * Manages one progress dialog for a lifecycle owner, which registers itself as an observer of that
 * owner. The expected order is show, then any number of updateProgress calls, then complete,
 * finishProgress or dismissDialog. Each public call is ignored once the owner is destroyed. On
 * ON_DESTROY it throws if it still holds a dialog.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.v4.app.FragmentManager;

import com.braririo.android.microcoding_air.microcoding.programlist.dialog.BatchTaskDialogFragment;
import com.braririo.lib.util.Logger;

public class ProgressHelper implements LifecycleObserver {

    private final LifecycleOwner lifecycleOwner;
    /**
     * Non-null only between show and finishProgress or dismissDialog; isShowing reports exactly
     * this.
     */
    private BatchTaskDialogFragment dialogFragment;

    public ProgressHelper(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    public boolean isShowing() {
        return this.dialogFragment != null;
    }

    public void show(FragmentManager fragmentManager, int runningTextRes, int completeTextRes) {
        // INITIALIZED ranks above only DESTROYED, so this check passes in every state except after
        // destruction.
        if (!isLifecycleReady()) return;
        // A dialog still held is dismissed first, so at most one is tracked.
        if (dialogFragment != null) {
            Logger.warn("Start progress but have a progress dialog");
            dismissDialog();
        }

        dialogFragment = new BatchTaskDialogFragment();
        // Not cancelable, so only these methods, not the user, end the dialog.
        dialogFragment.setCancelable(false);
        dialogFragment.setRunningTextRes(runningTextRes);
        dialogFragment.setCompleteTextRes(completeTextRes);
        dialogFragment.show(fragmentManager, "progress-dialog");
    }

    public void updateProgress(int current, float partialProgress, int max) {
        if (!isLifecycleReady()) return;
        if (dialogFragment == null) {
            Logger.warn("Update progress but no progress dialog");
        } else {
            // The finished flag is cleared on each update, so an update arriving after a
            // finish-like state shows progress again.
            dialogFragment.setFinished(false);
            dialogFragment.setProgress(current, max);
            dialogFragment.setPartialProgress(partialProgress);
        }
    }

    public void complete() {
        if (!isLifecycleReady()) return;
        finishProgress(false);
    }

    /**
     * Pass true to show the dialog in its failed state.
     */
    public void finishProgress(boolean failed) {
        if (!isLifecycleReady()) return;
        if (dialogFragment == null) {
            Logger.warn("Completet progress but no progress dialog");
        } else {
            dialogFragment.setFailed(failed);
            dialogFragment.setFinished(true);
            // The reference is dropped without dismissing, so dismissDialog can no longer reach
            // this dialog, and onDestroyed will not throw for it.
            dialogFragment = null;
        }
    }

    public void dismissDialog() {
        if (!isLifecycleReady()) return;
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroyed() {
        if (dialogFragment != null) {
            throw new IllegalStateException("MUST call dismiss before the lifecycle owner destroys.");
        }
    }

    private boolean isLifecycleReady() {
        return lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED);
    }
}
