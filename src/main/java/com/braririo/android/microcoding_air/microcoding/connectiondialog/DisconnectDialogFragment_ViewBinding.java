/*
 * Binds the serial TextView into the fragment and routes debounced clicks on the confirm button to
 * confirm(). unbind() clears both the field and the click listener, and it may succeed only once.
 */
package com.braririo.android.microcoding_air.microcoding.connectiondialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class DisconnectDialogFragment_ViewBinding<T extends DisconnectDialogFragment> implements Unbinder {
    protected T target;

    private View confirmView;

    public DisconnectDialogFragment_ViewBinding(final T target, View source) {
        this.target = target;

        // Throws if the inflated layout has no textview_serial view, with the field name in the
        // message.
        target.serial = Utils.findRequiredViewAsType(source, R.id.textview_serial, "field 'serial'", TextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.btn_confirm, "method \'confirm\'");
        confirmView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.confirm();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind call fails here, because the first call set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");


        target.serial = null;

        confirmView.setOnClickListener(null);
        confirmView = null;
        this.target = null;
    }
}
