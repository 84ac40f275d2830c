/*
 * Gives the fragment this repository's program cache and a loading flag, and turns task callbacks
 * into loading changes and fragment UI calls. The loading flag turns false whenever the cache
 * emits, and when a fetch completes, times out or fails; callers set it to true before starting
 * work. importPrograms holds the fragment only through a weak reference, and each callback checks
 * it before touching the UI, so a long transfer does not act on a fragment that is gone.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;

import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager;
import com.braririo.lib.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

public class RemoteProgramListViewModel extends AndroidViewModel {
    private final ProgramListRepository repository;
    private final MediatorLiveData<Boolean> loadingLiveData;

    public RemoteProgramListViewModel(Application application) {
        super(application);
        // Each view model creates its own repository, so the cache lives exactly as long as this
        // view model.
        repository = new ProgramListRepository(application);
        loadingLiveData = new MediatorLiveData<>();
        // Listen for list changes set loading to false.
        loadingLiveData.addSource(getProgramList(false), new Observer<List<MCProgram>>() {
            @Override
            public void onChanged(List<MCProgram> mcPrograms) {
                loadingLiveData.setValue(false);
            }
        });
        // Starts at false so the fragment can unbox getValue() without a null check.
        loadingLiveData.setValue(false);
    }

    LiveData<List<MCProgram>> getProgramList(boolean isRefresh) {
        return repository.getPrograms(null, isRefresh);
    }

    void startLoading() {
        // setValue must run on the main thread, so startLoading is meant for UI callers.
        loadingLiveData.setValue(true);
    }

    MutableLiveData<Boolean> getLoading() {
        return loadingLiveData;
    }

    /**
     * If the robot is disconnected, the repository returns without calling any of these methods,
     * and loading stays true until the cache emits again.
     */
    void fetchPrograms(MicrocodingContracts.ProgramCallback callback) {
        loadingLiveData.setValue(true);

        repository.getPrograms(new RemoteTaskManager.TaskCallback<List<MCProgram>>() {
            @Override
            public void onProgress2(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager getProgramList onUpdate");
            }

            @Override
            public void onBlocked(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager getProgramList onBlock");
            }

            @Override
            public void onComplete(RemoteTaskManager.RemoteTask task, List<MCProgram> data) {
                Logger.verbose("zzzz RemoteTaskManager getProgramList onComplete");
                loadingLiveData.setValue(false);
            }

            @Override
            public void onTimeout(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager getProgramList onTimeout");
                loadingLiveData.setValue(false);
                // Only a timeout reports back to the fragment, which offers a retry; an error just
                // clears the loading flag.
                callback.onCallback();
            }

            @Override
            public void onError(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager getProgramList onError");
                loadingLiveData.setValue(false);
            }
        }, true);
    }

    void importPrograms(List<MCProgram> programs, RemoteProgramListFragment fragment) {
        // Opens the progress dialog at 0 of 1 before the transfer starts.
        fragment.updateImportProgress(0, 0, 1);
        final WeakReference<RemoteProgramListFragment> fragmentRef = new WeakReference<>(fragment);
        // transferPrograms returns without calling back for an empty list or an offline robot; in
        // that case none of the methods below run.
        repository.transferPrograms(programs, new RemoteTaskManager.VoidTaskCallback() {
            @Override
            public void onProgress2(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager onUpdate");
                // Each callback resolves the fragment from the weak reference through liveFragment
                // and skips all UI work when it gets null.
                RemoteProgramListFragment target = LocalProgramListViewModel.liveFragment(fragmentRef);
                if (target != null) {
                    target.updateImportProgress(task.getProgress(), task.getPercent(), task.getTotal());
                }
            }

            @Override
            public void onDone(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager onComplete");
                RemoteProgramListFragment target = LocalProgramListViewModel.liveFragment(fragmentRef);
                if (target != null) {
                    target.hideProgressDialog();
                }
                // Asks the ProgramListRepository in the parent microcoding package, a different
                // class obtained through getInstance, for a refreshed list; this view model's own
                // repository is not refreshed here.
                com.braririo.android.microcoding_air.microcoding.ProgramListRepository.getInstance(getApplication()).getProgramList(true);
            }

            @Override
            public void onBlocked(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager onBlock");
                RemoteProgramListFragment target = LocalProgramListViewModel.liveFragment(fragmentRef);
                if (target != null) {
                    target.showFileConflictDialog(task);
                }
            }

            @Override
            public void onTimeout(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager onTimeout");
                RemoteProgramListFragment target = LocalProgramListViewModel.liveFragment(fragmentRef);
                if (target != null) {
                    // Timeout and error end the same way: the progress dialog is finished through
                    // finishProgress(true).
                    target.abortProgress();
                }
            }

            @Override
            public void onError(RemoteTaskManager.RemoteTask task) {
                Logger.verbose("zzzz RemoteTaskManager onError");
                RemoteProgramListFragment target = LocalProgramListViewModel.liveFragment(fragmentRef);
                if (target != null) {
                    target.abortProgress();
                }
            }
        });
    }

    /**
     * The fragment reaches the repository through this method and exposes it through its own
     * getRepository.
     */
    ProgramListRepository getRepository() {
        return repository;
    }
}
