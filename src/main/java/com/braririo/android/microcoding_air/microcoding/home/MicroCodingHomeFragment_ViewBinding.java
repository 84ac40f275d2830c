/*
 * ButterKnife binding for the home fragment. The constructor looks up the three image buttons by
 * id and stores them in the fragment's fields. It also attaches debouncing click listeners to the
 * share-platform and user views, which forward to onClickSharePlatform and clickUser. It keeps
 * those two views so that unbind can detach the listeners later, and unbind may run only once.
 */
package com.braririo.android.microcoding_air.microcoding.home;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingHomeFragment_ViewBinding<T extends MicroCodingHomeFragment> implements Unbinder {
  protected T target;

  private View sharePlatformView;

  private View userView;

  public MicroCodingHomeFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // If the id is missing from the inflated layout, the lookup fails, and the quoted description
    // names the field or method in the error.
    target.mHomeLevel = Utils.findRequiredViewAsType(source, R.id.mc_home_level, "field 'mHomeLevel'", ImageButton.class);
    target.mNewProgram = Utils.findRequiredViewAsType(source, R.id.mc_home_new_program, "field 'mNewProgram'", ImageButton.class);
    target.mMyProgram = Utils.findRequiredViewAsType(source, R.id.mc_home_my_program, "field 'mMyProgram'", ImageButton.class);
    view = Utils.findRequiredView(source, R.id.iv_mc_home_share_platform, "method 'onClickSharePlatform'");
    sharePlatformView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickSharePlatform();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_mc_home_user, "method 'clickUser'");
    userView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.clickUser();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is set to null at the end of unbind, so a second call reaches this check and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mHomeLevel = null;
    target.mNewProgram = null;
    target.mMyProgram = null;

    // The listeners are removed before the references are dropped, so the views can no longer call
    // back into a fragment whose view is gone.
    sharePlatformView.setOnClickListener(null);
    sharePlatformView = null;
    userView.setOnClickListener(null);
    userView = null;

    this.target = null;
  }
}
