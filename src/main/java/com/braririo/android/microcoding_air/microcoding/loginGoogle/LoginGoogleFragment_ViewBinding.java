/*
 * ButterKnife binding for LoginGoogleFragment. The constructor looks up the login_progressbar view
 * and assigns it to mLoginProgressBar, failing if that view is missing or is not a ProgressBar.
 * unbind clears both that field and the target, and a second unbind throws IllegalStateException.
 */
package com.braririo.android.microcoding_air.microcoding.loginGoogle;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class LoginGoogleFragment_ViewBinding<T extends LoginGoogleFragment>
  implements Unbinder
{
  protected T target;
  
  public LoginGoogleFragment_ViewBinding(T target, View source)
  {
    this.target = target;
    target.mLoginProgressBar = Utils.findRequiredViewAsType(source, R.id.login_progressbar, "field 'mLoginProgressBar'", ProgressBar.class);
  }
  
  @Override
  public void unbind()
  {
    T target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    target.mLoginProgressBar = null;
    this.target = null;
  }
}
