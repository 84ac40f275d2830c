/*
 * Binds the layout, name text and icon views of one program-choice row onto its ListItemViewHolder
 * and clears them on unbind. Each lookup throws when the row layout lacks the id or holds a
 * different view type there. unbind nulls every field and the target, so calling it twice throws
 * IllegalStateException.
 */
package com.braririo.android.microcoding_air.microcoding.newprogram;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingNewProgramChoiceAdapter$ListItemViewHolder_ViewBinding<T extends MicroCodingNewProgramChoiceAdapter.ListItemViewHolder> implements Unbinder {
  protected T target;

  public MicroCodingNewProgramChoiceAdapter$ListItemViewHolder_ViewBinding(T target, View source) {
    this.target = target;
    target.mItemLayout = Utils.findRequiredViewAsType(source, R.id.layout_mc_my_program_list, "field \'mItemLayout\'", RelativeLayout.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.iv_mc_my_program_list_name, "field \'mName\'", TextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.iv_mc_my_program_list_icon, "field \'mImage\'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if(target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    } else {
      target.mItemLayout = null;
      target.mName = null;
      target.mImage = null;
      // Dropping the holder reference marks this binding as spent and lets the holder be
      // collected.
      this.target = null;
    }
  }
}
