/*
 * Connects the program-list screen's views to its fields and its create button to NewBtnDo. The
 * constructor finds the three field views and the button under source, and wraps the button's
 * click in a debouncing listener. unbind sets the fields to null, detaches that listener and drops
 * the target. It may run only once.
 */
package com.braririo.android.microcoding_air.microcoding.myprogram;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingMyProgramFragment_ViewBinding<T extends MicroCodingMyProgramFragment>
  implements Unbinder
{
  protected T target;
  private View newBtnView;


  public MicroCodingMyProgramFragment_ViewBinding(final T target, View source)
  {
    this.target = target;

    target.mMyProgramRecycle = Utils.findRequiredViewAsType(source, R.id.mc_my_program_recycle, "field 'mMyProgramRecycle'", RecyclerView.class);
    target.mMyProgramZero = Utils.findRequiredViewAsType(source, R.id.mc_my_program_zero, "field 'mMyProgramZero'", RelativeLayout.class);
    target.mMyProgramNewBtn = Utils.findRequiredViewAsType(source, R.id.mc_my_program_zero_new_btn, "field 'mMyProgramNewBtn'", Button.class);
    // The view is kept so unbind can detach the click listener, which holds the fragment through
    // target.
    newBtnView = Utils.findRequiredView(source, R.id.mc_my_program_new_btn, "method 'NewBtnDo'");
    this.newBtnView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.NewBtnDo();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if(target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    } else {
      target.mMyProgramRecycle = null;
      target.mMyProgramZero = null;
      target.mMyProgramNewBtn = null;
      this.newBtnView.setOnClickListener(null);
      this.newBtnView = null;
      this.target = null;
    }
  }
}
