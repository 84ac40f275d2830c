/*
 * Adapts one RemoteTaskManager.VoidTaskCallback to another by passing each event to the wrapped
 * delegate. Every event keeps its name except onDone, which reaches the delegate as onComplete
 * with a null second argument.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.remote;

public class CallbackForwarder extends RemoteTaskManager.VoidTaskCallback{
    /**
     * Must be non-null, since every override calls it without a check.
     */
    private RemoteTaskManager.VoidTaskCallback delegate;

    public CallbackForwarder(RemoteTaskManager.VoidTaskCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onProgress2(RemoteTaskManager.RemoteTask remoteTask) {
        this.delegate.onProgress2(remoteTask);
    }

    @Override
    public void onBlocked(RemoteTaskManager.RemoteTask remoteTask) {
        this.delegate.onBlocked(remoteTask);
    }

    @Override
    public void onDone(RemoteTaskManager.RemoteTask remoteTask) {
        this.delegate.onComplete(remoteTask, null);
    }

    @Override
    public void onTimeout(RemoteTaskManager.RemoteTask remoteTask) {
        this.delegate.onTimeout(remoteTask);
    }

    @Override
    public void onError(RemoteTaskManager.RemoteTask remoteTask) {
        this.delegate.onError(remoteTask);
    }
}
