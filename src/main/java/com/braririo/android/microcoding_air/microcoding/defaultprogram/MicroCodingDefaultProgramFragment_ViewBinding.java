/*
 * Binds the eight buttons of MicroCodingDefaultProgramFragment to views in its layout and clears
 * them again. The constructor looks up each id under source, checks that the view is an
 * ImageButton and stores it in the fragment's package-visible field. unbind nulls those fields and
 * drops the fragment, so a binding can be undone only once.
 */
package com.braririo.android.microcoding_air.microcoding.defaultprogram;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class MicroCodingDefaultProgramFragment_ViewBinding<T extends MicroCodingDefaultProgramFragment> implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; null here marks the binding as already cleared.
   */
  protected T target;

  public MicroCodingDefaultProgramFragment_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted field name goes into the error raised when the id is missing or the view has
    // another type.
    target.mDefault1 = Utils.findRequiredViewAsType(source, R.id.mc_default_1, "field 'mDefault1'", ImageButton.class);
    target.mDefault2 = Utils.findRequiredViewAsType(source, R.id.mc_default_2, "field 'mDefault2'", ImageButton.class);
    target.mDefault3 = Utils.findRequiredViewAsType(source, R.id.mc_default_3, "field 'mDefault3'", ImageButton.class);
    target.mDefault4 = Utils.findRequiredViewAsType(source, R.id.mc_default_4, "field 'mDefault4'", ImageButton.class);
    target.mDefault5 = Utils.findRequiredViewAsType(source, R.id.mc_default_5, "field 'mDefault5'", ImageButton.class);
    target.mDefault6 = Utils.findRequiredViewAsType(source, R.id.mc_default_6, "field 'mDefault6'", ImageButton.class);
    target.mDefault7 = Utils.findRequiredViewAsType(source, R.id.mc_default_7, "field 'mDefault7'", ImageButton.class);
    target.mDefault8 = Utils.findRequiredViewAsType(source, R.id.mc_default_8, "field 'mDefault8'", ImageButton.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mDefault1 = null;
    target.mDefault2 = null;
    target.mDefault3 = null;
    target.mDefault4 = null;
    target.mDefault5 = null;
    target.mDefault6 = null;
    target.mDefault7 = null;
    target.mDefault8 = null;

    this.target = null;
  }
}
