/*
 * ButterKnife binding for LocalProgramListFragment that fills its three view fields from the
 * inflated layout. It also attaches a debounced click listener that calls newProgramDo on the
 * mc_my_program_new_btn view. unbind clears those fields, removes the listener and drops the
 * target, and can run only once.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class LocalProgramListFragment_ViewBinding<T extends LocalProgramListFragment> implements Unbinder {
  protected T target;

  private View newProgramButton;

  public LocalProgramListFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.mMyProgramRecycle = Utils.findRequiredViewAsType(source, R.id.mc_my_program_recycle, "field 'mMyProgramRecycle'", RecyclerView.class);
    target.mMyProgramZero = Utils.findRequiredViewAsType(source, R.id.mc_my_program_zero, "field 'mMyProgramZero'", RelativeLayout.class);
    target.mMyProgramNewBtn = Utils.findRequiredViewAsType(source, R.id.mc_my_program_zero_new_btn, "field 'mMyProgramNewBtn'", Button.class);
    View view;
    // Binds a different id from mMyProgramNewBtn. The placeholder button is wired separately in
    // showPrograms.
    view = Utils.findRequiredView(source, R.id.mc_my_program_new_btn, "method 'newProgramDo'");
    // Stored so unbind can remove the listener later.
    newProgramButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.newProgramDo();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind call fails here because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mMyProgramRecycle = null;
    target.mMyProgramZero = null;
    target.mMyProgramNewBtn = null;

    newProgramButton.setOnClickListener(null);
    newProgramButton = null;

    this.target = null;
  }
}
