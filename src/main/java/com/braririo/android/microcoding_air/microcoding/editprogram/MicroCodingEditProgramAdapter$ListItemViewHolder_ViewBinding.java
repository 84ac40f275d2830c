/*
 * Binds a ListItemViewHolder's row layout and icon to views found under its item view. unbind
 * nulls both fields and the holder reference, after which a second unbind throws
 * IllegalStateException.
 */
package com.braririo.android.microcoding_air.microcoding.editprogram;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingEditProgramAdapter$ListItemViewHolder_ViewBinding<T extends MicroCodingEditProgramAdapter.ListItemViewHolder> implements Unbinder {
  protected T target;

  public MicroCodingEditProgramAdapter$ListItemViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // The lookup fails with an error naming the field if the id is absent or the view is not a
    // RelativeLayout.
    target.mItemLayout = Utils.findRequiredViewAsType(source, R.id.layout_mc_my_program_list, "field 'mItemLayout'", RelativeLayout.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.iv_mc_my_program_list_icon, "field 'mImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mItemLayout = null;
    target.mImage = null;

    this.target = null;
  }
}
