/*
 * Binds the four views of the new-program screen onto the fragment: the name field, the rename
 * icon, the icon list and the create button. Each is looked up by id and must exist with the
 * declared type, or the constructor throws. The fragment attaches its own listeners, so unbind
 * only nulls the four fields and the target. A second unbind throws IllegalStateException.
 */
package com.braririo.android.microcoding_air.microcoding.newprogram;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingNewProgramFragment_ViewBinding<T extends MicroCodingNewProgramFragment> implements Unbinder {
  protected T target;

  public MicroCodingNewProgramFragment_ViewBinding(T target, View source) {
    this.target = target;
    target.mEtNewProgramName = Utils.findRequiredViewAsType(source, R.id.mc_new_program_name, "field \'mEtNewProgramName\'", EditText.class);
    target.mIvNewProgramRename = Utils.findRequiredViewAsType(source, R.id.mc_new_program_rename, "field \'mIvNewProgramRename\'", ImageView.class);
    target.mRvNewProgram = Utils.findRequiredViewAsType(source, R.id.rv_mc_new_program, "field \'mRvNewProgram\'", RecyclerView.class);
    target.mBtnNewProgramNew = Utils.findRequiredViewAsType(source, R.id.mc_new_program_new, "field \'mBtnNewProgramNew\'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if(target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    } else {
      target.mEtNewProgramName = null;
      target.mIvNewProgramRename = null;
      target.mRvNewProgram = null;
      target.mBtnNewProgramNew = null;
      // A null target is what makes any later unbind call fail.
      this.target = null;
    }
  }
}
