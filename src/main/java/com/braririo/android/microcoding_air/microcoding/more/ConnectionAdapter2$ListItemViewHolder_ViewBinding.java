/*
 * Connects the four view fields of ConnectionAdapter2.ListItemViewHolder, including the QR icon,
 * to the views of one inflated row, and clears them again. unbind() nulls every field and the
 * target, so a second call throws.
 */
package com.braririo.android.microcoding_air.microcoding.more;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class ConnectionAdapter2$ListItemViewHolder_ViewBinding<T extends ConnectionAdapter2.ListItemViewHolder> implements Unbinder {
    protected T target;

    public ConnectionAdapter2$ListItemViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.mItemLayout = Utils.findRequiredViewAsType(source, R.id.layout_mc_connection, "field 'mItemLayout'", RelativeLayout.class);
        target.mName = Utils.findRequiredViewAsType(source, R.id.tv_mc_connection, "field 'mName'", TextView.class);
        target.mImage = Utils.findRequiredViewAsType(source, R.id.iv_mc_connection, "field 'mImage'", ImageView.class);
        // The row layout must hold iv_mc_qr_connection as an ImageView, or construction throws.
        // ConnectionAdapter2 inflates item_mc_connection_2 for every row, header or device.
        target.mQrImage = Utils.findRequiredViewAsType(source, R.id.iv_mc_qr_connection, "field 'mQrImage'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mItemLayout = null;
        target.mName = null;
        target.mImage = null;
        target.mQrImage = null;

        this.target = null;
    }
}
