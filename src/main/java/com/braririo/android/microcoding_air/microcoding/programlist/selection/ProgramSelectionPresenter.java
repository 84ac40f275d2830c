/*
 * Keeps a live list of program rows, each flagged as selected or not, and runs batch operations on
 * the selected rows while reporting progress to the attached view. The rows come from one LiveData
 * source added in the constructor. That source is the local repository when programSource is LOCAL
 * and the remote repository otherwise. Selection lives in selectedIds, keyed by project id, and
 * every change sets a fresh list on the mediator. The four batch methods do nothing on an empty
 * selection, three of them first check the robot connection, and every view call in their task
 * callbacks is guarded by isViewAttached.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.selection;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.util.Log;

import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.ProgramListRepository;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts.ProgramSourceContracts.ProgramSource;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager;
import com.braririo.android.microcoding_air.microcoding.programlist.selection.ProgramSelectionAdapter.SelectableProgram;
import com.braririo.lib.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Presenter for selecting programs and running batch operations on the selected ones.
 */
public class ProgramSelectionPresenter extends MicrocodingContracts.ProgramSelectionView implements ProgramClickListener {
    private final static String TAG = ProgramSelectionPresenter.class.getSimpleName();
    /**
     * Project ids of the selected rows. This set, not the rows' own flags, is what
     * getSelectionCount and getSelectedPrograms read. Matching by id lets a selection carry over
     * when the source emits new MCProgram objects.
     */
    private final Set<String> selectedIds = new HashSet<>();
    private final Context context;
    private final ProgramSource programSource;
    private final ProgramListRepository localRepository;
    /**
     * A different repository type from localRepository. It is used for the send and transfer
     * operations, and for fetching when the source is not LOCAL.
     */
    private final com.braririo.android.microcoding_air.microcoding.programlist.ProgramListRepository remoteRepository;
    /**
     * Its isConnected and isMcPresent checks choose which of three paths the robot-bound batch
     * operations take.
     */
    private final RobotConnectionManager robotManager;
    /**
     * The one LiveData handed to the view; it is never replaced, only given new list values.
     */
    private final MediatorLiveData<List<SelectableProgram>> programs = new MediatorLiveData<>();

    public ProgramSelectionPresenter(Context context, ProgramSource programSource, ProgramListRepository localRepository, com.braririo.android.microcoding_air.microcoding.programlist.ProgramListRepository remoteRepository) {
        Log.d(TAG, "MicroCodingProgramListPresenter");
        this.context = context;
        this.programSource = programSource;
        this.localRepository = localRepository;
        this.remoteRepository = remoteRepository;
        this.robotManager = RobotConnectionManager.getInstance(context);
        // Seeded with an empty list so setSelectionMode, onProgramClick and getSelectedPrograms
        // can iterate getValue() before the source first emits; without it those loops would meet
        // a null list.
        programs.setValue(new ArrayList<SelectableProgram>());
        programs.addSource(fetchPrograms(false), new Observer<List<MCProgram>>() {
            @Override
            public void onChanged(List<MCProgram> mcPrograms) {
                updatePrograms(mcPrograms);
            }

            // Rebuilds the rows, marking one selected when its project id is in selectedIds, then
            // prunes selectedIds to the ids still present. Example: selectedIds {A, B} and a new
            // list [A, C] give A selected and C unselected, and B is removed, so the count drops
            // from 2 to 1. A null list yields no rows but leaves selectedIds untouched.
            public void updatePrograms(List<MCProgram> mcPrograms) {
                if (mcPrograms == null) {
                    programs.setValue(new ArrayList<SelectableProgram>());
                } else {
                    List<SelectableProgram> result = new ArrayList<>();
                    Set<String> ids = new HashSet<>();
                    for (MCProgram program : mcPrograms) {
                        ids.add(program.getProjectId());
                        result.add(new SelectableProgram(program, selectedIds.contains(program.getProjectId())));
                    }
                    // Drop selections whose programs are no longer in the list
                    for (String id : new HashSet<>(selectedIds)) {
                        if (!ids.contains(id)) {
                            selectedIds.remove(id);
                        }
                    }
                    programs.setValue(result);
                }
            }
        });
    }

    @Override
    public int getSelectionCount() {
        return selectedIds.size();
    }

    /**
     * With true, selects every current row; with false, clears the whole selection. selectedIds is
     * cleared first so no id of a row no longer shown remains. Every row is rebuilt, so the view
     * receives a new list.
     */
    @Override
    public void setSelectionMode(boolean selected) {
        selectedIds.clear();
        List<SelectableProgram> newList = new ArrayList<>();
        for (SelectableProgram program : programs.getValue()) {
            SelectableProgram result = new SelectableProgram(program.program, selected);
            if (selected) {
                selectedIds.add(result.program.getProjectId());
            }
            newList.add(result);
        }
        programs.setValue(newList);

    }

    @Override
    public void detachView() {
        super.detachView();
    }

    /**
     * Returns the same mediator on every call. The LiveData that fetchPrograms returns here is not
     * added as a source, so rows keep coming from the source added in the constructor.
     */
    @Override
    public LiveData<List<SelectableProgram>> getProgramSelectionList(boolean sync) {
        fetchPrograms(sync);
        return programs;
    }

    /**
     * LOCAL reads the local program list; any other value asks the remote repository, passing null
     * as the first argument.
     */
    private LiveData<List<MCProgram>> fetchPrograms(boolean sync) {
        if (programSource == ProgramSource.LOCAL) {
            return localRepository.getProgramList(sync);
        } else {
            return remoteRepository.getPrograms(null, sync);
        }
    }

    /**
     * Finds the row equal to the clicked one and replaces it with a copy whose flag is the inverse
     * of the clicked row's flag, adding or removing its project id to match. Other rows are reused
     * as they are. Example: clicking an unselected row A adds A, and that row comes back selected.
     */
    @Override
    public void onProgramClick(SelectableProgram mcProgramRow) {
        Logger.debug("onItemClicked: " + mcProgramRow.selected);
        List<SelectableProgram> newList = new ArrayList<>();
        for (SelectableProgram program : programs.getValue()) {
            if (program.equals(mcProgramRow)) {
                SelectableProgram newRow = new SelectableProgram(mcProgramRow.program, !mcProgramRow.selected);
                if (newRow.selected) {
                    selectedIds.add(newRow.program.getProjectId());
                } else {
                    selectedIds.remove(newRow.program.getProjectId());
                }
                newList.add(newRow);
            } else {
                newList.add(program);
            }
        }
        programs.setValue(newList);
    }

    /**
     * Sends the selected programs through the remote repository. If the robot is not connected,
     * the view is asked to load. If it is connected but isMcPresent is false, the view is told and
     * the foreground app is asked for again. Only when both checks pass does the send start, with
     * initial progress 0 of the selection size.
     */
    @Override
    public void showSelectionList() {
        if (selectedIds.isEmpty()) {
            return;
        }
        if (!robotManager.isConnected()) {
            if (isViewAttached())
                view.loadSelection();
        } else if (!robotManager.isMcPresent()) {
            // context must be a MicroCodingActivity for askForegroundApp here and in the timeout
            // callbacks; any other Context makes the cast throw ClassCastException.
            Log.d(TAG, "Need re-ask robot for being in microcoding activity");
            if (isViewAttached())
                view.onSelectionStart();
            ((MicroCodingActivity) context).askForegroundApp();
        } else {
            if (isViewAttached())
                view.onSelectionScrolled(0, 0, selectedIds.size());
            // Callbacks may arrive after the view detaches, hence the guards; a timeout still asks
            // for the foreground app whether or not a view is attached.
            remoteRepository.sendPrograms(getSelectedPrograms(), new RemoteTaskManager.VoidTaskCallback() {
                @Override
                public void onProgress2(RemoteTaskManager.RemoteTask task) {
                    if (isViewAttached())
                        view.onSelectionScrolled(task.getProgress(), 0, task.getTotal());
                }

                @Override
                public void onDone(RemoteTaskManager.RemoteTask task) {
                    if (isViewAttached()) {
                        view.onSelectionStop();
                    }
                }

                @Override
                public void onTimeout(RemoteTaskManager.RemoteTask task) {
                    if (isViewAttached()) {
                        view.onSelectionCancel();
                    }
                    ((MicroCodingActivity) context).askForegroundApp();
                }

                @Override
                public void onError(RemoteTaskManager.RemoteTask task) {
                    if (isViewAttached()) {
                        view.onSelectionCancel();
                    }
                }
            });
        }
    }

    /**
     * Uploads the selected programs through the local repository without any robot check. It ends
     * with onSelectionStop on success and onSelectionCancel on timeout or error.
     */
    @Override
    public void clearSelectionList() {
        if (selectedIds.isEmpty()) {
            return;
        }
        if (isViewAttached())
            view.onSelectionScrolled(0, 0, selectedIds.size());
        localRepository.uploadPrograms(getSelectedPrograms(), new RemoteTaskManager.VoidTaskCallback() {
            @Override
            public void onProgress2(RemoteTaskManager.RemoteTask task) {
                if (isViewAttached())
                    view.onSelectionScrolled(task.getProgress(), 0, task.getTotal());
            }

            @Override
            public void onDone(RemoteTaskManager.RemoteTask task) {
                if (isViewAttached()) {
                    view.onSelectionStop();
                }
            }

            @Override
            public void onTimeout(RemoteTaskManager.RemoteTask task) {
                if (isViewAttached()) {
                    view.onSelectionCancel();
                }
                ((MicroCodingActivity) context).askForegroundApp();
            }

            @Override
            public void onError(RemoteTaskManager.RemoteTask task) {
                if (isViewAttached()) {
                    view.onSelectionCancel();
                }
            }
        });
    }

    /**
     * Syncs the selected programs through the local repository behind the same checks as
     * showSelectionList. Progress also carries the task's percent, and a blocked task is handed to
     * the view whole. It ends with onSelectionDone on success and onSelectionRefresh on timeout or
     * error.
     */
    @Override
    public void showSelectionEmpty() {
        if (selectedIds.isEmpty()) {
            return;
        }
        if (!robotManager.isConnected()) {
            if (isViewAttached())
                view.loadSelection();
        } else if (!robotManager.isMcPresent()) {
            Log.d(TAG, "Need re-ask robot for being in microcoding activity");
            if (isViewAttached())
                view.onSelectionStart();
            ((MicroCodingActivity) context).askForegroundApp();
        } else {
            if (isViewAttached())
                view.onSelectionPageChanged(0, 0, selectedIds.size());
            localRepository.syncPrograms(getSelectedPrograms(), new RemoteTaskManager.VoidTaskCallback() {

                @Override
                public void onProgress2(RemoteTaskManager.RemoteTask task) {
                    Log.d(TAG, "onUpdate");
                    if (isViewAttached())
                        view.onSelectionPageChanged(task.getProgress(), task.getPercent(), task.getTotal());
                }

                @Override
                public void onBlocked(RemoteTaskManager.RemoteTask task) {
                    Log.d(TAG, "onBlock");
                    if (isViewAttached())
                        view.onSelectionResult(task);
                }

                @Override
                public void onDone(RemoteTaskManager.RemoteTask task) {
                    Log.d(TAG, "onComplete");
                    if (isViewAttached()) {
                        view.onSelectionDone();
                    }
                }

                @Override
                public void onTimeout(RemoteTaskManager.RemoteTask task) {
                    Log.d(TAG, "onTimeout");
                    if (isViewAttached()) {
                        view.onSelectionRefresh();
                    }
                    ((MicroCodingActivity) context).askForegroundApp();
                }

                @Override
                public void onError(RemoteTaskManager.RemoteTask task) {
                    Log.d(TAG, "onTimeout");
                    if (isViewAttached()) {
                        view.onSelectionRefresh();
                    }
                }
            });
        }
    }

    /**
     * Transfers the selected programs through the remote repository behind the same checks.
     * Progress goes to onSelectionItemMoved with count, percent and total. It ends with
     * onSelectionClear on success and onSelectionEnd on timeout or error.
     */
    @Override
    public void hideSelectionEmpty() {
        if (selectedIds.isEmpty()) {
            return;
        }
        if (!robotManager.isConnected()) {
            if (isViewAttached())
                view.loadSelection();
        } else if (!robotManager.isMcPresent()) {
            if (isViewAttached())
                view.onSelectionStart();
            ((MicroCodingActivity) context).askForegroundApp();
        } else {
            if (isViewAttached())
                view.onSelectionItemMoved(0, 0, selectedIds.size());

            remoteRepository.transferPrograms(getSelectedPrograms(), new RemoteTaskManager.VoidTaskCallback() {

                @Override
                public void onProgress2(RemoteTaskManager.RemoteTask task) {
                    Log.d(TAG, "onUpdate");
                    if (isViewAttached())
                        view.onSelectionItemMoved(task.getProgress(), task.getPercent(), task.getTotal());
                }

                @Override
                public void onBlocked(RemoteTaskManager.RemoteTask task) {
                    Log.d(TAG, "onBlock");
                    if (isViewAttached())
                        view.onSelectionResult(task);
                }

                @Override
                public void onDone(RemoteTaskManager.RemoteTask task) {
                    Log.d(TAG, "onComplete");
                    if (isViewAttached())
                        view.onSelectionClear();
                }

                @Override
                public void onTimeout(RemoteTaskManager.RemoteTask task) {
                    Log.d(TAG, "onTimeout");
                    if (isViewAttached())
                        view.onSelectionEnd();
                    ((MicroCodingActivity) context).askForegroundApp();
                }

                @Override
                public void onError(RemoteTaskManager.RemoteTask task) {
                    Log.d(TAG, "onError");
                    if (isViewAttached())
                        view.onSelectionEnd();
                }
            });
        }
    }

    /**
     * Collects the programs of selected rows in list order, not selection order, and skips ids
     * with no matching row. Example: rows [A, B, C] with selectedIds {C, A} give [A, C].
     */
    private List<MCProgram> getSelectedPrograms() {
        List<MCProgram> result = new ArrayList<>();
        for (SelectableProgram row : programs.getValue()) {
            if (selectedIds.contains(row.program.getProjectId())) {
                result.add(row.program);
            }
        }
        return result;
    }
}
