/*
 * Lets the user pick a dance from the robot's list in DanceProvider, download its file and bind it
 * to optionKey through OptionManager. On every resume the list is requested again and a progress
 * dialog is shown. A 5 second timer shows a toast and closes everything if no non-null list
 * arrives in time. Each list update switches between the list and the no-dance hint, and selects
 * the first item if nothing matches. Confirming observes the file LiveData. When a file arrives,
 * setOption runs on an io thread, then the dialog closes, and a success dialog is shown if an
 * existing binding was replaced. setOptionKey must be called before the view is created, because
 * initLayoutView already uses optionKey.
 */
package com.google.blockly.android.dance;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.R;
import com.google.blockly.android.ui.dialogfragment.CompleteTaskToastDialog;
import com.google.blockly.android.ui.dialogfragment.MCLayoutView;
import com.google.blockly.android.ui.dialogfragment.ProgressDialog;
import com.google.blockly.model.FieldMCDanceEditorProject;
import com.google.blockly.DanceProvider;
import com.google.blockly.utils.ButtonActionTracker;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ImportDanceDialogFragment extends MCLayoutView {

    static final String TAG = ImportDanceDialogFragment.class.getName();

    /**
     * 5000 ms = 5 s allowed for the robot's dance list to arrive.
     */
    private static final long LOADING_TIMEOUT_MS = 5000;

    private View contentContainer;
    private TextView tipText;
    private View noDanceHint;
    private Button back;
    private Button ok;
    private DanceInfoAdapter adapter;
    /**
     * Chosen dance. When it matches no item in a new list, updateListItem resets it to the first
     * item.
     */
    private FieldMCDanceEditorProject.DanceInfo selectedDanceInfo;
    private String optionKey;

    /**
     * Shared by the list loading and the import. Whichever step ends first dismisses it and sets
     * it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Disposed when a non-null list arrives, and also before a new timer starts.
     */
    private Disposable timeoutTimer;

    private final DanceInfoAdapter.SelectionListener selectionListener =
            new DanceInfoAdapter.SelectionListener() {
                @Override
                public void onSelected(DanceInfoAdapter.ListItem item) {
                    selectedDanceInfo = item.danceInfo;
                    // Rebuilds the items from the LiveData's current value so the selected flag
                    // follows the tap. The list is passed as a raw List.
                    updateListItem((List) DanceProvider.get().getDanceList().getValue());
                }
            };

    public static ImportDanceDialogFragment getInstance() {
        return new ImportDanceDialogFragment();
    }

    public void setOptionKey(String optionKey) {
        this.optionKey = optionKey;
    }

    @Override
    protected void onConfirm() {
        super.onConfirm();

        // The progress dialog stays up until the file's LiveData yields a file and setOption
        // finishes, or until getDanceFile returns null.
        progressDialog = ProgressDialog.show(getString(
                R.string.danceeditor_add_project_to_local), getFragmentManager());
        // importFileFromRobot is run on the main thread because LiveData.observe has to be called
        // from the main thread.
        Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                importFileFromRobot();
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private void importFileFromRobot() {
        LiveData<File> liveData = DanceProvider.get().getDanceFile(selectedDanceInfo);
        // With no LiveData, only the progress dialog is closed. This dialog stays open so the user
        // can try again or go back.
        if (liveData == null) {
            Log.e(TAG, "importFileFromRobot failed");
            progressDialog.dismiss();
        } else {
            // Read before setOption runs, so it tells whether the option already had a dance,
            // which makes this a switch rather than a first import.
            boolean isSwitchProject = OptionManager.getDanceInfo(
                    (AbstractBlocklyActivity) getActivity(), optionKey) != null;
            liveData.observe(ImportDanceDialogFragment.this,
                    new Observer<File>() {
                        @SuppressLint("CheckResult")
                        @Override
                        public void onChanged(@Nullable final File zipFile) {
                            // Null emissions are ignored, and the progress dialog stays open until
                            // a file arrives.
                            if (zipFile != null) {
                                Completable.fromRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The binding is done on an io thread, and the completion
                                        // action below is moved back to the main thread.
                                        OptionManager.setOption(
                                                (AbstractBlocklyActivity) getActivity(),
                                                optionKey, zipFile, selectedDanceInfo);
                                    }
                                })
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action() {
                                            @Override
                                            public void run() {
                                                // A null check is needed because the progress dialog
                                                // may already have been dismissed and cleared
                                                // elsewhere.
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                    progressDialog = null;
                                                }
                                                dismiss();
                                                // The success dialog is shown only for a switch, not
                                                // when an unbound option gets its first dance.
                                                if (isSwitchProject) {
                                                    CompleteTaskToastDialog.show(
                                                            getString(R.string.danceeditor_switch_sucess),
                                                            getFragmentManager());
                                                }
                                            }
                                        });
                            }
                        }
                    });
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "RvListView onCreateView");
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = inflater.inflate(R.layout.dialog_fragment_dance_import, container, false);
        setCancelable(false);
        initLayoutView(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;
        return dialog;
    }

    private void initLayoutView(View view) {
        contentContainer = view.findViewById(R.id.content_container);
        noDanceHint = view.findViewById(R.id.no_dance_hint);
        ((TextView) noDanceHint.findViewById(R.id.text)).setMovementMethod(new ScrollingMovementMethod());
        back = view.findViewById(R.id.back);
        // Back and ok both just close the dialog. updateListItem shows one or the other depending
        // on whether any dances exist.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        ok = view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        tipText = contentContainer.findViewById(R.id.tip_text);
        RecyclerView recyclerView = contentContainer.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // choose Vertical Layout Manager to display list
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL,
                false));
        // binds Adapter to RecyclerView
        adapter = new DanceInfoAdapter(selectionListener);
        recyclerView.addItemDecoration(new FieldSettingDialogFragment.ItemDecoration(view.getResources()));
        recyclerView.setAdapter(adapter);

        mTopLayout = view.findViewById(R.id.layout_top);
        mBottomLayout = view.findViewById(R.id.layout_bottom);
        mBtnConfirm = view.findViewById(R.id.add);

        // When the option already has a dance, the confirm button is labelled as a switch.
        if (OptionManager.getDanceInfo(
                (AbstractBlocklyActivity) getActivity(), optionKey) != null) {
            mBtnConfirm.setText(R.string.danceeditor_selected_switch);
        }

        initLayoutView(this);

        // Set after the base setup, so this listener replaces any earlier one on the button. It
        // plays the confirm sound and then starts the import.
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ButtonActionTracker.getInstance(getContext()).playBtnConfirm();
                onConfirm();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is reloaded on every resume, not only on the first show.
        loadDanceList();
    }

    private void loadDanceList() {
        if (getActivity() instanceof AbstractBlocklyActivity) {
            tipText.setText(getString(R.string.danceeditor_connect_robot_and_select_project,
                    DanceProvider.get().getRobotName()));
            progressDialog = ProgressDialog.show(getString(R.string.danceeditor_loading), getFragmentManager());
            // Only one timeout is kept pending, even after repeated resumes.
            if (timeoutTimer != null) {
                timeoutTimer.dispose();
            }
            // If it expires, a toast is shown and both the progress dialog and this dialog are
            // closed.
            timeoutTimer = Completable.timer(LOADING_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            Toast.makeText(getContext(),
                                    R.string.danceeditor_loading_timeout,
                                    Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                            dismiss();
                        }
                    });
            // LiveData gives an active observer the value it already holds. A list held from an
            // earlier request can therefore appear before the new one.
            DanceProvider.get().requestDanceList();
            DanceProvider.get().getDanceList().observe(ImportDanceDialogFragment.this, new Observer<List<FieldMCDanceEditorProject.DanceInfo>>() {
                @Override
                public void onChanged(@Nullable List<FieldMCDanceEditorProject.DanceInfo> danceInfoList) {
                    if (danceInfoList != null) {
                        // A null emission leaves the timer running, so it still counts as "not
                        // loaded".
                        timeoutTimer.dispose();
                    }
                    updateListItem(danceInfoList);
                }
            });
        }
    }

    private void updateListItem(List<FieldMCDanceEditorProject.DanceInfo> danceInfoList) {
        // Null and empty both hide the list. For null, the second block is skipped and the
        // progress dialog stays up. For an empty list, the progress dialog is closed and the
        // method returns with only the hint and ok visible.
        if (danceInfoList == null || danceInfoList.isEmpty()) {
            adapter.submitList(null);
            // If there is no project, show the hint
            contentContainer.setVisibility(View.GONE);
            back.setVisibility(View.GONE);
            mBtnConfirm.setVisibility(View.GONE);
            noDanceHint.setVisibility(View.VISIBLE);
            ok.setVisibility(View.VISIBLE);
        }
        if (danceInfoList != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (danceInfoList.isEmpty()) {
                return;
            }
            // Projects found, show the list
            contentContainer.setVisibility(View.VISIBLE);
            back.setVisibility(View.VISIBLE);
            mBtnConfirm.setVisibility(View.VISIBLE);
            noDanceHint.setVisibility(View.GONE);
            ok.setVisibility(View.GONE);

            List<DanceInfoAdapter.ListItem> danceInfoItemList = new ArrayList<DanceInfoAdapter.ListItem>();
            boolean hasSelected = false;
            for (FieldMCDanceEditorProject.DanceInfo danceInfo : danceInfoList) {
                DanceInfoAdapter.ListItem listItem = new DanceInfoAdapter.ListItem();
                listItem.danceInfo = danceInfo;
                // Matching by id keeps the selection when a refreshed list holds new DanceInfo
                // objects for the same dances.
                listItem.selected = selectedDanceInfo != null &&
                        TextUtils.equals(danceInfo.id, selectedDanceInfo.id);
                hasSelected |= listItem.selected;
                danceInfoItemList.add(listItem);
            }
            // If nothing matched, the first dance is chosen, so confirm always has a
            // selectedDanceInfo once a non-empty list has been shown.
            if (!danceInfoItemList.isEmpty() && !hasSelected) {
                // If not selected, default to first
                danceInfoItemList.get(0).selected = true;
                selectedDanceInfo = danceInfoItemList.get(0).danceInfo;
            }
            adapter.submitList(danceInfoItemList);
        }
    }
}
