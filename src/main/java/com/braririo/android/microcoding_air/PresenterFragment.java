/*
 * Fragment that holds its presenter; on destruction it detaches the presenter before the base
 * class removes its back-stack listener.
 */
package com.braririo.android.microcoding_air;

public abstract class PresenterFragment<P extends BasePresenter> extends BaseFragment {
    public P presenter;

    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onDestroy() {
        // Detaching here unsubscribes the presenter from EventBus and clears its view, so events
        // stop reaching a destroyed fragment.
        if(presenter != null) {
            presenter.detachView();
            this.presenter = null;
        }

        super.onDestroy();
    }
}
