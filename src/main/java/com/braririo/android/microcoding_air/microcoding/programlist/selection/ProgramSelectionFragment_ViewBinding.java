/*
 * Binds a ProgramSelectionFragment to its layout. Four views go into the fragment's fields. The
 * upload and delete buttons get debounced click listeners that call onClickProgramUpload and
 * onClickProgramDelete, and the select-all checkbox gets a checked-change listener that calls
 * onSelectAllChanged. unbind nulls those fields, detaches the three listeners and then the target,
 * after which a second unbind throws.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.selection;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.braririo.android.microcoding_air.R;

public class ProgramSelectionFragment_ViewBinding<T extends ProgramSelectionFragment>
    implements Unbinder {
  protected T target;

  private View uploadView;

  private View selectAllView;

  private View deleteView;

  public ProgramSelectionFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mProgramRecycle = Utils.findRequiredViewAsType(source, R.id.mc_selection_program_recycle,
        "field 'mProgramRecycle'", RecyclerView.class);
    target.mSelectedHintTextView = Utils.findRequiredViewAsType(source, R.id.mc_select_program_selected_hint,
        "field 'mSelectedHintTextView'", TextView.class);
    // The upload button is both the mUploadButton field and the click source; castView checks that
    // it is a Button and fails, naming the field, if it is not.
    view = Utils.findRequiredView(source, R.id.mc_select_program_upload, "field 'mUploadButton' and method 'onClickProgramUpload'");
    target.mUploadButton = Utils.castView(view, R.id.mc_select_program_upload,
        "field 'mUploadButton'", Button.class);
    uploadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickProgramUpload();
      }
    });
    view = Utils.findRequiredView(source, R.id.mc_select_program_select_all_checkbox, "field 'mCheckBox' and method 'onSelectAllChanged'");
    target.mCheckBox = Utils.castView(view, R.id.mc_select_program_select_all_checkbox,
        "field 'mCheckBox'", CheckBox.class);
    // The checkbox listener is not debounced and fires on every change of checked state, including
    // changes made in code such as the one in onClickProgramDelete.
    selectAllView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            target.onSelectAllChanged();
          }
        });
    // Delete is looked up only for its click handler; the fragment keeps no field for it.
    view = Utils.findRequiredView(source, R.id.mc_select_program_delete, "method 'onClickProgramDelete'");
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClickProgramDelete();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mProgramRecycle = null;
    target.mSelectedHintTextView = null;
    target.mUploadButton = null;
    target.mCheckBox = null;

    // Listeners are removed before the view references are dropped, so the views stop calling back
    // into a fragment whose fields are already null.
    uploadView.setOnClickListener(null);
    uploadView = null;
    ((CompoundButton) selectAllView).setOnCheckedChangeListener(null);
    selectAllView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;

    this.target = null;
  }
}
