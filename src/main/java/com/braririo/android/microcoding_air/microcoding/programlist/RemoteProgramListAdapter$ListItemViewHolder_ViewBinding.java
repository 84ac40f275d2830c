/*
 * Butter Knife binding for a remote program row: it fills the view holder's nine fields from the
 * inflated row and clears them on unbind. No click listeners are attached here; the holder's bind
 * method sets them.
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

public class RemoteProgramListAdapter$ListItemViewHolder_ViewBinding<T extends RemoteProgramListAdapter.ListItemViewHolder> implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  protected T target;

  /**
   * Each lookup throws if its id is missing or the view has a different type, so the row layout
   * the adapter inflates must contain all nine ids with these view types.
   */
  public RemoteProgramListAdapter$ListItemViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.mItemLayout = Utils.findRequiredViewAsType(source, R.id.mc_my_program_item_layout, "field 'mItemLayout'", RelativeLayout.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.mc_my_program_image, "field 'mImage'", CircleImageView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.mc_my_program_name, "field 'mName'", TextView.class);
    target.mDownload = Utils.findRequiredViewAsType(source, R.id.mc_my_program_download, "field 'mDownload'", Button.class);
    target.mAuthorName = Utils.findRequiredViewAsType(source, R.id.mc_my_program_author_name, "field 'mAuthorName'", TextView.class);
    target.mCreateDate = Utils.findRequiredViewAsType(source, R.id.mc_my_program_author_date, "field 'mCreateDate'", TextView.class);
    target.mLayoutDelete = Utils.findRequiredViewAsType(source, R.id.layout_delete, "field 'mLayoutDelete'", RelativeLayout.class);
    target.mCiDeleteNo = Utils.findRequiredViewAsType(source, R.id.mc_my_program_delete_no, "field 'mCiDeleteNo'", Button.class);
    target.mCiDeleteYes = Utils.findRequiredViewAsType(source, R.id.mc_my_program_delete_yes, "field 'mCiDeleteYes'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails here rather than silently nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Only the holder's fields are cleared; the views and any listeners set on them are left as
    // they are.
    target.mItemLayout = null;
    target.mImage = null;
    target.mName = null;
    target.mDownload = null;
    target.mAuthorName = null;
    target.mCreateDate = null;
    target.mLayoutDelete = null;
    target.mCiDeleteNo = null;
    target.mCiDeleteYes = null;

    this.target = null;
  }
}
