/*
 * Wires one program-list row's views into a ListItemViewHolder. The constructor looks up each id
 * under the row view and stores the view in the matching holder field. unbind later sets those
 * fields to null and drops the reference to the holder. unbind must follow the constructor and may
 * run only once.
 */
package com.braririo.android.microcoding_air.microcoding.myprogram;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class MicroCodingMyProgramAdapter$ListItemViewHolder_ViewBinding<T extends MicroCodingMyProgramAdapter.ListItemViewHolder>
  implements Unbinder
{
  protected T target;
  
  public MicroCodingMyProgramAdapter$ListItemViewHolder_ViewBinding(T target, View source)
  {
    this.target = target;
    // findRequiredViewAsType throws if source has no view with the id or the view has another
    // type, so a row layout missing any of these eight ids cannot be bound.
    target.mItemLayout = Utils.findRequiredViewAsType(source, R.id.mc_my_program_item_layout, "field 'mItemLayout'", RelativeLayout.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.mc_my_program_image, "field 'mImage'", CircleImageView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.mc_my_program_name, "field 'mName'", TextView.class);
    target.mRename = Utils.findRequiredViewAsType(source, R.id.mc_my_program_rename, "field 'mRename'", Button.class);
    target.mDelete = Utils.findRequiredViewAsType(source, R.id.mc_my_program_delete, "field 'mDelete'", Button.class);
    target.mLayoutDelete = Utils.findRequiredViewAsType(source, R.id.layout_delete, "field 'mLayoutDelete'", RelativeLayout.class);
    target.mCiDeleteNo = Utils.findRequiredViewAsType(source, R.id.mc_my_program_delete_no, "field 'mCiDeleteNo'", Button.class);
    target.mCiDeleteYes = Utils.findRequiredViewAsType(source, R.id.mc_my_program_delete_yes, "field 'mCiDeleteYes'", Button.class);
  }
  
  @Override
  public void unbind()
  {
    T t = target;
    // A second call finds target already null and throws, so each binding must be unbound exactly
    // once.
    if (t == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    t.mItemLayout = null;
    t.mImage = null;
    t.mName = null;
    t.mRename = null;
    t.mDelete = null;
    t.mLayoutDelete = null;
    t.mCiDeleteNo = null;
    t.mCiDeleteYes = null;
    target = null;
  }
}
