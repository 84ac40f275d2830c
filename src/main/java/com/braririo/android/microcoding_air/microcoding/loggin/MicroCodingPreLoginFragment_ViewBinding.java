/*
 * Attaches click listeners to three views of the sign-in screen, which call the fragment's
 * clickLoginButton or clickNothingButton, and removes them again on unbind. Each view is kept in a
 * field so that unbind can clear its listener without looking it up again.
 */
package com.braririo.android.microcoding_air.microcoding.loggin;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingPreLoginFragment_ViewBinding<T extends MicroCodingPreLoginFragment> implements Unbinder {
    protected T target;

    private View loginXiaomiView;
    private View nothingView;
    private View loginGoogleView;

    public MicroCodingPreLoginFragment_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is missing. The quoted method name appears in that
        // error.
        view = Utils.findRequiredView(source, R.id.layout_login_xiaomi, "method 'clickLoginButton'");
        loginXiaomiView = view;
        // A DebouncingOnClickListener ignores clicks that follow another debounced click until the
        // next frame, so a double tap fires the handler only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // The clicked view is passed on so that clickLoginButton can choose its branch by
                // the view's id.
                target.clickLoginButton(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.ib_nothing, "method 'clickNothingButton'");
        nothingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickNothingButton();
            }
        });
        // The Google layout shares the same handler as the Xiaomi layout.
        view = Utils.findRequiredView(source, R.id.layout_login_google, "method 'clickLoginButton'");
        loginGoogleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickLoginButton(p0);
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // After the first unbind, target is null, so calling unbind again throws here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        loginXiaomiView.setOnClickListener(null);
        loginXiaomiView = null;
        nothingView.setOnClickListener(null);
        nothingView = null;
        loginGoogleView.setOnClickListener(null);
        loginGoogleView = null;

        this.target = null;
    }
}
