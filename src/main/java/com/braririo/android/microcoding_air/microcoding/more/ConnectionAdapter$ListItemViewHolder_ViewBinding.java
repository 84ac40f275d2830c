/*
 * Connects the three view fields of ConnectionAdapter.ListItemViewHolder to the views of one
 * inflated row, and clears them again. The constructor looks each field up by id. unbind() nulls
 * the fields and the stored target, so it may run only once.
 */
package com.braririo.android.microcoding_air.microcoding.more;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class ConnectionAdapter$ListItemViewHolder_ViewBinding<T extends ConnectionAdapter.ListItemViewHolder> implements Unbinder {
    protected T target;

    public ConnectionAdapter$ListItemViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        // Each lookup throws if source lacks the id or the view has another type, and the message
        // names the field.
        target.mItemLayout = Utils.findRequiredViewAsType(source, R.id.layout_mc_connection, "field 'mItemLayout'", RelativeLayout.class);
        target.mName = Utils.findRequiredViewAsType(source, R.id.tv_mc_connection, "field 'mName'", TextView.class);
        target.mImage = Utils.findRequiredViewAsType(source, R.id.iv_mc_connection, "field 'mImage'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mItemLayout = null;
        target.mName = null;
        target.mImage = null;

        this.target = null;
    }
}
