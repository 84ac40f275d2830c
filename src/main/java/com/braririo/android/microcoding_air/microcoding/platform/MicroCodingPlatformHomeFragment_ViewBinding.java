/*
 * Connects the fragment's three view fields to views found by id in its layout, and clears them
 * again on unbind.
 */
package com.braririo.android.microcoding_air.microcoding.platform;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingPlatformHomeFragment_ViewBinding<T extends MicroCodingPlatformHomeFragment> implements Unbinder
{
    protected T target;
    
    public MicroCodingPlatformHomeFragment_ViewBinding(final T target, final View source) {
        this.target = target;
        // Each lookup throws if the id is missing or the view has another type, naming the field
        // in the message.
        target.mSrlTopic = Utils.findRequiredViewAsType(source, R.id.srl_topic, "field 'mSrlTopic'", SwipeRefreshLayout.class);
        target.mRvTopic = Utils.findRequiredViewAsType(source, R.id.rv_mc_share_platform_topic, "field 'mRvTopic'", RecyclerView.class);
        target.mRvProgram = Utils.findRequiredViewAsType(source, R.id.rv_mc_share_platform_program, "field 'mRvProgram'", RecyclerView.class);
    }
    
    @Override
    public void unbind() {
        final T target = this.target;
        // unbind works only once: the first call sets target to null, so a second call throws
        // here.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mSrlTopic = null;
        target.mRvTopic = null;
        target.mRvProgram = null;
    }
}
