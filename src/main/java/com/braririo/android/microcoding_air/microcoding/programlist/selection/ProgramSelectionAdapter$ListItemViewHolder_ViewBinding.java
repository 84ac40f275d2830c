/*
 * Fills a ListItemViewHolder's six view fields (checkbox, round image, name, author, date and
 * card) from its row view, and clears them again on unbind. It attaches no listeners, since the
 * holder sets those itself in bind.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.selection;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProgramSelectionAdapter$ListItemViewHolder_ViewBinding<T extends ProgramSelectionAdapter.ListItemViewHolder>
    implements Unbinder {
  protected T target;

  /**
   * Each lookup is required and typed, so a row layout that lacks an id, or holds a view of
   * another class under it, throws here instead of leaving a null field.
   */
  public ProgramSelectionAdapter$ListItemViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.mSelectCheckBox = Utils.findRequiredViewAsType(source, R.id.mc_select_program_check,
        "field 'mSelectCheckBox'", CheckBox.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.mc_select_program_image, "field 'mImage'", CircleImageView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.mc_select_program_name, "field 'mName'", TextView.class);
    target.mAuthorName = Utils.findRequiredViewAsType(source, R.id.mc_select_program_author_name, "field 'mAuthorName'", TextView.class);
    target.mCreateDate = Utils.findRequiredViewAsType(source, R.id.mc_select_program_author_date, "field 'mCreateDate'", TextView.class);
    target.mCardView = Utils.findRequiredViewAsType(source, R.id.mc_select_program_item_card, "field 'mCardView'", CardView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Calling unbind twice throws, because the last step below sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSelectCheckBox = null;
    target.mImage = null;
    target.mName = null;
    target.mAuthorName = null;
    target.mCreateDate = null;
    target.mCardView = null;

    this.target = null;
  }
}
