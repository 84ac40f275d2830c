/*
 * Base class for presenters that are paired with a PresenterFragment. attachView links both ways
 * and subscribes the presenter to EventBus. detachView, which PresenterFragment calls from
 * onDestroy, unsubscribes it and drops the view.
 */
package com.braririo.android.microcoding_air;

import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class BasePresenter<V extends PresenterFragment> {
    protected V view;

    public void attachView(V view) {
        this.view = view;
        this.view.setPresenter(this);

        // The check makes repeated attachView calls safe, since EventBus rejects registering the
        // same object twice.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void detachView() {
        EventBus.getDefault().unregister(this);
        this.view = null;
    }

    /**
     * Because the parameter type is Object, this method receives every posted event; it also gives
     * subclasses at least one subscriber method, which register needs.
     */
    @Subscribe
    public void onEvent(Object o) {
        Log.d("BasePresenter", "onEvent:" + o);
    }

    public boolean isViewAttached() {
        return view != null;
    }

    public V getView() {
        return view;
    }
}
