/*
 * Binds the fragment's six view fields to views of the inflated layout by id and wires the connect
 * button to connectRobot. unbind reverses all of it.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class RemoteProgramListFragment_ViewBinding<T extends RemoteProgramListFragment> implements Unbinder {
  protected T target;

  private View connectRobotView;

  public RemoteProgramListFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout, and its error message names
    // the field or method given here.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.mc_my_robotics_program_recycle, "field 'mRecyclerView'", RecyclerView.class);
    target.mDownloadProgramHint = Utils.findRequiredViewAsType(source, R.id.my_mc_program_device_robotics_hint, "field 'mDownloadProgramHint'", TextView.class);
    target.mRemoteListLayout = Utils.findRequiredView(source, R.id.mc_my_program_remote_layout, "field 'mRemoteListLayout'");
    target.mLoadingLayout = Utils.findRequiredViewAsType(source, R.id.mc_my_program_loading_view, "field 'mLoadingLayout'", RelativeLayout.class);
    target.mNoConnectionLayout = Utils.findRequiredViewAsType(source, R.id.mc_my_remote_program_empty, "field 'mNoConnectionLayout'", RelativeLayout.class);
    target.mNoProgramLayout = Utils.findRequiredView(source, R.id.mc_my_program_zero, "field 'mNoProgramLayout'");
    view = Utils.findRequiredView(source, R.id.mc_my_remote_connect_btn, "method 'connectRobot'");
    connectRobotView = view;
    // DebouncingOnClickListener filters out rapid repeated taps, so a quick double tap opens the
    // connection dialog only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.connectRobot();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one sets target to null at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mRecyclerView = null;
    target.mDownloadProgramHint = null;
    target.mRemoteListLayout = null;
    target.mLoadingLayout = null;
    target.mNoConnectionLayout = null;
    target.mNoProgramLayout = null;

    // Detaching the listener stops the button from holding a reference to the fragment after
    // unbinding.
    connectRobotView.setOnClickListener(null);
    connectRobotView = null;

    this.target = null;
  }
}
