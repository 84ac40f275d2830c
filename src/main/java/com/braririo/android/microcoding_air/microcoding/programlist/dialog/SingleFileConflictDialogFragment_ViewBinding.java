/*
 * Connects a SingleFileConflictDialogFragment to its layout. The constructor stores the
 * conflict-warning TextView into the fragment and gives the cancel and override buttons debounced
 * click listeners, which call onClickCancel and onClickOverride. unbind undoes all of it.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class SingleFileConflictDialogFragment_ViewBinding<T extends SingleFileConflictDialogFragment>
    implements Unbinder {
  protected T target;

  private View cancelView;

  private View overrideView;

  /**
   * Lookups use the required variants, so a layout missing any of the three ids fails here with an
   * exception naming the field or method, rather than leaving a null behind.
   */
  public SingleFileConflictDialogFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mWarnFileConflictTextView = Utils.findRequiredViewAsType(source, R.id.warn_file_conflict_info,
        "field 'mWarnFileConflictTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_conflict_cancel, "method 'onClickCancel'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickCancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_conflict_override, "method 'onClickOverride'");
    overrideView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickOverride();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is set to null at the end, so a second call to unbind lands here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mWarnFileConflictTextView = null;

    cancelView.setOnClickListener(null);
    cancelView = null;
    overrideView.setOnClickListener(null);
    overrideView = null;

    this.target = null;
  }
}
