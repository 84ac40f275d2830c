/*
 * Binds the choice fragment's program list and wires the new-program button to newProgram, then
 * undoes both on unbind. The button gets ButterKnife's DebouncingOnClickListener. The button view
 * is kept so that unbind can detach the listener, which would otherwise hold the fragment through
 * the button. A second unbind throws because target is already null.
 */
package com.braririo.android.microcoding_air.microcoding.newprogram;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingNewProgramChoiceFragment_ViewBinding<T extends MicroCodingNewProgramChoiceFragment> implements Unbinder {
  protected T target;
  private View newProgramView;

  public MicroCodingNewProgramChoiceFragment_ViewBinding(final T target, View source) {
    this.target = target;
    target.mRvMyProgramChoice = Utils.findRequiredViewAsType(source, R.id.rv_mc_my_program_choice, "field \'mRvMyProgramChoice\'", RecyclerView.class);
    // Looked up by plain id because only its click is bound, not a field.
    View view = Utils.findRequiredView(source, R.id.new_program_newbtn, "method \'newProgram\'");
    this.newProgramView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.newProgram();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if(target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    } else {
      target.mRvMyProgramChoice = null;
      this.newProgramView.setOnClickListener(null);
      this.newProgramView = null;
      this.target = null;
    }
  }
}
