/*
 * Butter Knife binding for ProgramListFragment: it finds the two device buttons and the pager in
 * the given root view, stores them in the fragment's fields, and routes the button clicks to
 * onClickDeviceLocal and onClickDeviceRobotics. unbind clears the fields and the listeners; it can
 * run only once.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class ProgramListFragment_ViewBinding<T extends ProgramListFragment> implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  protected T target;

  /**
   * Kept only so unbind can remove the click listener it attached.
   */
  private View deviceLocalView;

  private View deviceRoboticsView;

  public ProgramListFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing; the description string goes into that error
    // message.
    view = Utils.findRequiredView(source, R.id.my_mc_program_device_local, "field 'mDeviceLocal' and method 'onClickDeviceLocal'");
    // castView throws if the view found is not a Button.
    target.mDeviceLocal = Utils.castView(view, R.id.my_mc_program_device_local, "field 'mDeviceLocal'", Button.class);
    deviceLocalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDeviceLocal();
      }
    });
    view = Utils.findRequiredView(source, R.id.my_mc_program_device_robotics, "field 'mDeviceRobotics' and method 'onClickDeviceRobotics'");
    target.mDeviceRobotics = Utils.castView(view, R.id.my_mc_program_device_robotics, "field 'mDeviceRobotics'", Button.class);
    deviceRoboticsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickDeviceRobotics();
      }
    });
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails here instead of hitting nulls.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.mDeviceLocal = null;
    target.mDeviceRobotics = null;
    target.mViewPager = null;

    // Listeners are removed so the views no longer hold a reference to the fragment.
    deviceLocalView.setOnClickListener(null);
    deviceLocalView = null;
    deviceRoboticsView.setOnClickListener(null);
    deviceRoboticsView = null;

    this.target = null;
  }
}
