/*
 * Screen for picking several programs and acting on them as a batch. The source mode, LOCAL or
 * ROBOTICS, travels in the arguments from newInstance to onCreate. It then decides the upload
 * button's label and which presenter method the upload and delete buttons call. Rows come from
 * presenter.getProgramSelectionList, are observed and pushed to ProgramSelectionAdapter, and their
 * clicks go straight to the presenter. After each list update or select-all change, the
 * selected-count hint and the upload button's enabled state are refreshed. The presenter reports
 * batch progress through the onSelection callbacks, which drive one shared ProgressHelper dialog,
 * and raises file conflicts through onSelectionResult.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.selection;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.tracking.Tracker;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts.ProgramSelectionPresenter;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts.ProgramSourceContracts;
import com.braririo.android.microcoding_air.microcoding.programlist.ProgressHelper;
import com.braririo.android.microcoding_air.microcoding.programlist.dialog.FileConflictDialogFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.dialog.NoConnectionDialogFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.dialog.RobotConnectHintFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager.DownloadTask;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager.RemoteTask;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager.UploadTask;

import java.util.List;

public class ProgramSelectionFragment extends ProgramSelectionPresenter {
  private static final String TAG = ProgramSelectionFragment.class.getSimpleName();
  @BindView(R.id.mc_select_program_select_all_checkbox)
  CheckBox mCheckBox;
  @BindView(R.id.mc_selection_program_recycle)
  RecyclerView mProgramRecycle;
  @BindView(R.id.mc_select_program_upload)
  Button mUploadButton;
  @BindView(R.id.mc_select_program_selected_hint)
  TextView mSelectedHintTextView;

  Handler uiHandler;

  // for dialog
  private final ProgressHelper progressHelper = new ProgressHelper(this);
  /**
   * Set once in onCreate from the arguments, then read by initRecyclerView and by both
   * batch-button handlers.
   */
  private ProgramSourceContracts.ProgramSource mode;

  /**
   * One adapter per fragment instance; initRecyclerView attaches it and updateItems feeds it.
   */
  private final ProgramSelectionAdapter adapter = new ProgramSelectionAdapter();

  /**
   * The mode is stored as a Serializable under the key "mode", the same key onCreate reads back;
   * keeping it in the arguments lets it survive the system recreating the fragment.
   */
  public static ProgramSelectionFragment newInstance(ProgramSourceContracts.ProgramSource selectionMode) {
    Log.d(TAG, "newInstance");
    ProgramSelectionFragment fragment = new ProgramSelectionFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("mode", selectionMode);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  protected int getLayoutId() {
    Log.d(TAG, "getLayoutResource");
    return R.layout.fragment_micro_coding_selection_program;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // get mode
    Bundle bundle = this.getArguments();
    if (bundle != null) {
      mode = (ProgramSourceContracts.ProgramSource) bundle.getSerializable("mode");
    }
    Log.d(TAG, "Mode=" + mode);
    uiHandler = new Handler(Looper.getMainLooper());
  }

  @Override
  protected void setUpView(View view, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateViewInit");
    // Binding must come first, because every field and button used below is set by it.
    ButterKnife.bind(this, view);

    setTitle(getString(R.string.edit_project_list));
    getToolbar().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blockly_actionbar_bg));
    getMoreButton().setVisibility(View.GONE);
    getMoreSecondButton().setVisibility(View.GONE);

    initRecyclerView();

    getBackButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().onBackPressed();
      }
    });
    // Shows the initial count before the first list arrives.
    updateSelectedHint();

    shrinkTextToFit(view, R.id.mc_select_program_upload);
    shrinkTextToFit(view, R.id.mc_select_program_delete);

    // With the fragment as lifecycle owner, lists are delivered only while it is at least started,
    // and each one goes through updateItems.
    presenter.getProgramSelectionList(false).observe(this,
        new Observer<List<ProgramSelectionAdapter.SelectableProgram>>() {
          @Override
          public void onChanged(List<ProgramSelectionAdapter.SelectableProgram> private_list) {
            updateItems(private_list);
          }
        });
  }

  /**
   * Shrinks the button's label one pixel per attempted frame until it fits on one line.
   */
  private void shrinkTextToFit(View view, int btnId) {
    // listener to trigger font auto resize
    final Button button = (Button) view.findViewById(btnId);
    button.getViewTreeObserver().addOnPreDrawListener(
        new ViewTreeObserver.OnPreDrawListener() {

          @Override
          public boolean onPreDraw() {
            // While the label wraps, the size drops by 1 px and this draw is cancelled so layout
            // runs again. For example, a 40 px label that wraps at 40 and 39 but not at 38 is
            // tested three times and ends at 38 px.
            if (button.getLineCount() > 1) {
              button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                  button.getTextSize() - 1);
              return false;
            }
            // Once the label fits, the listener removes itself so later draws are unaffected; this
            // last frame is still skipped by returning false.
            button.getViewTreeObserver().removeOnPreDrawListener(this);
            return false;
          }
        }
    );
  }

  @Override
  public void onResume() {
    super.onResume();

    // Called again on every resume with true; its return value is not observed here.
    presenter.getProgramSelectionList(true);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
    // The screen name is reported when the fragment is destroyed, not when it is shown.
    Tracker.trackScreen("mc_home_btn_my_program");
    super.onDestroy();
  }

  private void initRecyclerView() {
    Log.d(TAG, "initRecyclerView");
    mProgramRecycle.setLayoutManager(new LinearLayoutManager(this.getContext(),
        LinearLayoutManager.VERTICAL,
        false));
    // The presenter must implement ProgramClickListener or this cast throws ClassCastException;
    // row clicks then go straight to the presenter.
    adapter.setListener((ProgramClickListener) presenter);
    mProgramRecycle.setAdapter(adapter);
    // LOCAL labels the button as batch export and ROBOTICS as batch import; any other mode keeps
    // the label from the layout.
    switch (mode) {
      case LOCAL:
        mUploadButton.setText(R.string.confirm_batch_export);
        break;
      case ROBOTICS:
        mUploadButton.setText(R.string.confirm_batch_import);
        break;
    }
  }

  public void updateItems(List<ProgramSelectionAdapter.SelectableProgram> list) {
    Log.d(TAG, "update Adapter Item :");
    // submitList diffs in the background, so the adapter may not show the new rows yet when the
    // hint is refreshed; the hint reads its count from the presenter, not from the adapter.
    adapter.submitList(list);
    updateSelectedHint();
  }

  public void updateSelectedHint() {
    mSelectedHintTextView
        .setText(getResources().getString(R.string.selected_project_number,
            presenter.getSelectionCount()));
    // The batch button is usable only while at least one program is selected; with a count of 0 it
    // is disabled.
    mUploadButton.setEnabled(presenter.getSelectionCount() > 0);
  }

  @OnCheckedChanged(R.id.mc_select_program_select_all_checkbox)
  void onSelectAllChanged() {
    // Also reached when onClickProgramDelete unchecks the box in code, because the checked-change
    // listener fires for any actual change of state; the presenter's selection mode is then reset
    // to false as well.
    presenter.setSelectionMode(mCheckBox.isChecked());
    updateSelectedHint();
  }

  @OnClick(R.id.mc_select_program_upload)
  void onClickProgramUpload() {
    // updateSelectedHint disables this button when nothing is selected, so a click arrives only
    // with a non-empty selection.
    switch (mode) {
      case LOCAL:
        presenter.showSelectionEmpty();
        break;
      case ROBOTICS:
        presenter.hideSelectionEmpty();
        break;
    }
  }

  @Override
  public void onSelectionPageChanged(int position, float progress,
                                     int maxValue) {
    // The progress dialog is shown on the first update with an export title and reused for later
    // updates. The import and delete update callbacks below follow the same pattern with their own
    // titles.
    if (!progressHelper.isShowing()) {
      progressHelper.show(getFragmentManager(), R.string.export_wait,
          R.string.checking_export_project);
    }
    progressHelper.updateProgress(position, progress, maxValue);
  }

  @Override
  public void onSelectionDone() {
    progressHelper.complete();
  }

  @Override
  public void onSelectionRefresh() {
    progressHelper.finishProgress(true);
  }

  @Override
  public void onSelectionItemMoved(int position, float progress,
                                   int maxValue) {
    if (!progressHelper.isShowing()) {
      progressHelper.show(getFragmentManager(), R.string.import_wait,
          R.string.checking_import_project);
    }
    progressHelper.updateProgress(position, progress, maxValue);
  }

  @Override
  public void onSelectionClear() {
    progressHelper.complete();
  }

  @Override
  public void onSelectionEnd() {
    progressHelper.finishProgress(true);
  }


  @OnClick(R.id.mc_select_program_delete)
  void onClickProgramDelete() {
    switch (mode) {
      case LOCAL:
        presenter.clearSelectionList();
        break;
      case ROBOTICS:
        presenter.showSelectionList();
        break;
    }
    // Unchecking select-all here fires onSelectAllChanged, which turns the presenter's selection
    // mode off and refreshes the hint, but only if the box was checked.
    mCheckBox.setChecked(false);
  }

  @Override
  public void onSelectionScrolled(int position, float progress,
                                  int maxValue) {
    if (!progressHelper.isShowing()) {
      progressHelper.show(getFragmentManager(), R.string.mc_select_program_delete_running,
          R.string.mc_select_program_delete_complete);
    }
    progressHelper.updateProgress(position, progress, maxValue);
  }

  @Override
  public void onSelectionStop() {
    progressHelper.complete();
  }

  @Override
  public void onSelectionCancel() {
    progressHelper.finishProgress(true);
  }

  @Override
  public void loadSelection() {
    // onConnect asks the host activity to open its connection dialog, and the host must be a
    // MicroCodingActivity for that cast to succeed; onCancel does nothing.
    NoConnectionDialogFragment noConnectionFragment = new NoConnectionDialogFragment();
    noConnectionFragment
        .setListener(new NoConnectionDialogFragment.ConnectionListener() {
          @Override
          public void onConnect() {
            ((MicroCodingActivity) getActivity()).showConnectionDialog();
          }

          @Override
          public void onCancel() {

          }
        });
    noConnectionFragment.show(getFragmentManager(), "NoConnectionDialogFragment");
  }

  @Override
  public void onSelectionStart() {
    RobotConnectHintFragment noConnectionFragment = new RobotConnectHintFragment();
    // Uses the same fragment tag as the no-connection dialog in loadSelection.
    noConnectionFragment.show(getFragmentManager(), "NoConnectionDialogFragment");
  }

  @Override
  public void onSelectionResult(final RemoteTask task) {
    // Stays empty if the task is neither an UploadTask nor a DownloadTask.
    String message = "";

    if (task instanceof UploadTask) {
      UploadTask uploadTask = (UploadTask) task;
      // Names the program at the task's getProgress() index, with a robot-side warning for uploads
      // and a mobile-side one for downloads.
      message = getResources().getString(R.string.caution_overlay_project_for_robot,
          uploadTask.getProgram(uploadTask.getProgress()).getName());
    } else if (task instanceof DownloadTask) {
      DownloadTask downloadTask = (DownloadTask) task;
      message = getResources().getString(R.string.caution_overlay_program_for_mobile,
          downloadTask.getProgram(downloadTask.getProgress()).getName());
    }

    FileConflictDialogFragment conflictDialogFragment = new FileConflictDialogFragment();
    // Not cancelable, so the back key or an outside tap cannot close it; the user must choose
    // override, skip or cancel.
    conflictDialogFragment.setCancelable(false);
    conflictDialogFragment.setMessage(message);
    conflictDialogFragment.setListener(new FileConflictDialogFragment.FileConflictListener() {
      @Override
      public void onOverride(boolean isAll) {
        // With isAll the choice goes to setResultFlags, otherwise to requestUpdate. Override
        // passes 1, and onSkip below passes 2 in the same two ways.
        if (isAll) {
          task.setResultFlags(1);
        } else {
          task.requestUpdate(1);
        }
      }

      @Override
      public void onSkip(boolean isAll) {
        if (isAll) {
          task.setResultFlags(2);
        } else {
          task.requestUpdate(2);
        }
      }

      @Override
      public void onCancel() {
        // Only cancel dismisses the progress dialog; override and skip leave it open.
        progressHelper.dismissDialog();
        task.cancel();
      }
    });

    conflictDialogFragment.show(getFragmentManager(), "FileConflictDialogFragment");
  }
}
