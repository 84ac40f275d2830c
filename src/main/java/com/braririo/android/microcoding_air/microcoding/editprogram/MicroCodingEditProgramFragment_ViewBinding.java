/*
 * Binds the four controls of MicroCodingEditProgramFragment to views under its root and checks
 * each view's type: the name field, the rename icon, the icon list and the confirm button. unbind
 * nulls those fields and drops the fragment. A second call throws IllegalStateException because
 * target is already null.
 */
package com.braririo.android.microcoding_air.microcoding.editprogram;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingEditProgramFragment_ViewBinding<T extends MicroCodingEditProgramFragment> implements Unbinder {
  protected T target;

  public MicroCodingEditProgramFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup raises an error naming the field if its id is missing from the layout or belongs
    // to a different view type.
    target.mEtNewProgramName = Utils.findRequiredViewAsType(source, R.id.mc_new_program_name, "field 'mEtNewProgramName'", EditText.class);
    target.mIvNewProgramRename = Utils.findRequiredViewAsType(source, R.id.mc_new_program_rename, "field 'mIvNewProgramRename'", ImageView.class);
    target.mRvNewProgram = Utils.findRequiredViewAsType(source, R.id.rv_mc_new_program, "field 'mRvNewProgram'", RecyclerView.class);
    target.mBtnNewProgramNew = Utils.findRequiredViewAsType(source, R.id.mc_new_program_new, "field 'mBtnNewProgramNew'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mEtNewProgramName = null;
    target.mIvNewProgramRename = null;
    target.mRvNewProgram = null;
    target.mBtnNewProgramNew = null;

    this.target = null;
  }
}
