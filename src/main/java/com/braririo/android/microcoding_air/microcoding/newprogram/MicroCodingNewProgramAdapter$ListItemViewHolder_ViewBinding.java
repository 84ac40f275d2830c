/*
 * Binds the two views of one row onto a MicroCodingNewProgramAdapter.ListItemViewHolder and
 * releases them again. The constructor looks up each view by id in the row and stores it on the
 * holder. unbind clears those fields and the stored holder, so a second unbind throws
 * IllegalStateException.
 */
package com.braririo.android.microcoding_air.microcoding.newprogram;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingNewProgramAdapter$ListItemViewHolder_ViewBinding<T extends MicroCodingNewProgramAdapter.ListItemViewHolder> implements Unbinder {
  protected T target;

  public MicroCodingNewProgramAdapter$ListItemViewHolder_ViewBinding(T target, View source) {
    this.target = target;
    // Throws if the row layout lacks this id or holds a different view type there; the same holds
    // for the icon below.
    target.mItemLayout = Utils.findRequiredViewAsType(source, R.id.layout_mc_my_program_list, "field \'mItemLayout\'", RelativeLayout.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.iv_mc_my_program_list_icon, "field \'mImage\'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if(target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    } else {
      target.mItemLayout = null;
      target.mImage = null;
      this.target = null;
    }
  }
}
