/*
 * Connects the program list screen to ProgramListRepository for loading and deleting programs, and
 * to RemoteTaskManager for uploads to the robot. Both are shared instances fetched with the
 * application context. An upload first shows the fragment's progress dialog. Each
 * RemoteTaskManager callback then looks up the fragment through a weak reference and calls its
 * progress, conflict or completion method, and skips the UI call when the fragment has been
 * collected or detached.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.support.v4.app.Fragment;

import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.ProgramListRepository;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager;
import com.braririo.lib.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

public class LocalProgramListViewModel extends AndroidViewModel {

    private final RemoteTaskManager remoteTaskManager;
    private final ProgramListRepository programRepository;

    public LocalProgramListViewModel(Application application) {
        super(application);
        remoteTaskManager = RemoteTaskManager.getInstance(application);
        programRepository = ProgramListRepository.getInstance(application);
    }

    /**
     * Passes isForce straight to the repository, which returns its LiveData of the program list.
     */
    LiveData<List<MCProgram>> loadPrograms(boolean isForce) {
        return programRepository.getProgramList(isForce);
    }

    void removeProgram(MCProgram program) {
        programRepository.deleteProgram(program);
    }

    void uploadPrograms(List<MCProgram> programList, final LocalProgramListFragment fragment) {
        // Shows the progress dialog before the task begins, with progress 0 of max 1, so the user
        // sees feedback at once.
        fragment.updateProgress(0, 0, 1);
        // A weak reference lets the callback, held by RemoteTaskManager, avoid keeping a destroyed
        // fragment in memory.
        final WeakReference<LocalProgramListFragment> fragmentRef = new WeakReference<>(fragment);
        remoteTaskManager.uploadPrograms(programList, new RemoteTaskManager.VoidTaskCallback() {
            @Override
            public void onProgress2(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager onUpdate");
                LocalProgramListFragment target = liveFragment(fragmentRef);
                if (target != null) {
                    target.updateProgress(task.getProgress(), task.getPercent(), task.getTotal());
                }
            }

            @Override
            public void onBlocked(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager onBlock");
                LocalProgramListFragment target = liveFragment(fragmentRef);
                if (target != null) {
                    target.showConflictDialog(task);
                }
            }

            @Override
            public void onDone(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager onComplete");
                LocalProgramListFragment target = liveFragment(fragmentRef);
                if (target != null) {
                    target.hideProgress();
                }
            }

            // Timeout and error both end in showProgress on the fragment.
            @Override
            public void onTimeout(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager onTimeout");
                LocalProgramListFragment target = liveFragment(fragmentRef);
                if (target != null) {
                    target.showProgress();
                }
            }

            @Override
            public void onError(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager onError");
                LocalProgramListFragment target = liveFragment(fragmentRef);
                if (target != null) {
                    target.showProgress();
                }
            }
        });
        Logger.verbose("zzzz mRemoteTaskManager upload");
    }

    /**
     * Returns null when the fragment has been garbage-collected or is not added to an activity.
     * Every upload callback uses that null to skip UI work.
     */
    static <F extends Fragment> F liveFragment(WeakReference<F> ref) {
        F fragment = ref.get();
        return fragment != null && fragment.isAdded() ? fragment : null;
    }
}
