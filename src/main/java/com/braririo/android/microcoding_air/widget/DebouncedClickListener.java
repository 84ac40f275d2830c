/*
 * Adapter for ButterKnife's debounced listener: it routes doClick to onSingleClick, so a subclass
 * supplies only onSingleClick.
 */
package com.braririo.android.microcoding_air.widget;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Click listener that drops the further taps of a burst: after one tap is handled, clicks are
 * ignored until the next frame.
 */
public abstract class DebouncedClickListener extends DebouncingOnClickListener {

    @Override
    public void doClick(View v) {
        onSingleClick(v);
    }

    protected abstract void onSingleClick(View v);
}
