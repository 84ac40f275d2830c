/*
 * ButterKnife binding that fills the eleven view fields of a program-list row holder from the
 * row's inflated layout. The constructor looks up each view by id and casts it. unbind nulls all
 * eleven fields and the target, and fails if it is called twice.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProgramListAdapter$ListItemViewHolder_ViewBinding<T extends ProgramListAdapter.ListItemViewHolder> implements Unbinder {
  protected T target;

  /**
   * Each findRequiredViewAsType call throws if the id is missing from the layout or the view is
   * not of the stated class. The quoted string names the field in that error message.
   */
  public ProgramListAdapter$ListItemViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.mItemLayout = Utils.findRequiredViewAsType(source, R.id.mc_my_program_item_layout, "field 'mItemLayout'", RelativeLayout.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.mc_my_program_image, "field 'mImage'", CircleImageView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.mc_my_program_name, "field 'mName'", TextView.class);
    target.mUpload = Utils.findRequiredViewAsType(source, R.id.mc_my_program_upload, "field 'mUpload'", Button.class);
    target.mDelete = Utils.findRequiredViewAsType(source, R.id.mc_my_program_delete, "field 'mDelete'", Button.class);
    target.mRename = Utils.findRequiredViewAsType(source, R.id.mc_my_program_rename, "field 'mRename'", Button.class);
    target.mAuthorName = Utils.findRequiredViewAsType(source, R.id.mc_my_program_author_name, "field 'mAuthorName'", TextView.class);
    // The view with id mc_my_program_author_date is bound to mCreateDate; bind() writes the
    // formatted creation date into it.
    target.mCreateDate = Utils.findRequiredViewAsType(source, R.id.mc_my_program_author_date, "field 'mCreateDate'", TextView.class);
    target.mLayoutDelete = Utils.findRequiredViewAsType(source, R.id.layout_delete, "field 'mLayoutDelete'", RelativeLayout.class);
    target.mCiDeleteNo = Utils.findRequiredViewAsType(source, R.id.mc_my_program_delete_no, "field 'mCiDeleteNo'", Button.class);
    target.mCiDeleteYes = Utils.findRequiredViewAsType(source, R.id.mc_my_program_delete_yes, "field 'mCiDeleteYes'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is cleared at the end, so a repeated unbind throws IllegalStateException instead of
    // nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Dropping the view references lets the holder be used without keeping the old row views
    // reachable.
    target.mItemLayout = null;
    target.mImage = null;
    target.mName = null;
    target.mUpload = null;
    target.mDelete = null;
    target.mRename = null;
    target.mAuthorName = null;
    target.mCreateDate = null;
    target.mLayoutDelete = null;
    target.mCiDeleteNo = null;
    target.mCiDeleteYes = null;

    this.target = null;
  }
}
