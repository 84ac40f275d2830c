/*
 * Binds the fl_no_connection frame into the activity and sends debounced taps on it to
 * performClick. unbind() clears the field and the listener, and it may run only once.
 */
package com.braririo.android.microcoding_air.microcoding.connectiondialog;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingNoConnectionActivity_ViewBinding<T extends MicroCodingNoConnectionActivity> implements Unbinder {
    protected T target;

    private View noConnectionView;

    public MicroCodingNoConnectionActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // A single lookup serves both the field and the click method. castView then checks that
        // the view is a FrameLayout and fails with the field name if it is not.
        view = Utils.findRequiredView(source, R.id.fl_no_connection, "field 'flNoConnection' and method 'performClick'");
        target.flNoConnection = Utils.castView(view, R.id.fl_no_connection, "field 'flNoConnection'", FrameLayout.class);
        noConnectionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.performClick();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Unbinding twice throws here, because the first call set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");


        target.flNoConnection = null;

        noConnectionView.setOnClickListener(null);
        noConnectionView = null;
        this.target = null;
    }
}
