/*
 * Shows the programs stored on the connected robot through one shared LiveData cache, and runs
 * remote tasks that fetch, delete or clear programs. getPrograms always returns the same cache.
 * When the robot is connected and refresh is true, it starts a fetch through the shared
 * RemoteTaskManager, sorts the result newest first, posts it to the cache and forwards each task
 * event to an optional callback. If the robot is connected but the MC-present flag is still false,
 * it waits on that flag and fetches once it turns true. sendPrograms and transferPrograms do
 * nothing for a null or empty list or when there is no connection.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;

import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.CallbackForwarder;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager;
import com.braririo.lib.util.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ProgramListRepository {
    private final Application application;
    private final RemoteTaskManager taskManager;
    /**
     * The cache starts with no value and is written only in the fetch's onComplete, so observers
     * see null until the first successful fetch.
     */
    private final MutableLiveData<List<MCProgram>> cachedPrograms;

    ProgramListRepository(Application application) {
        this.cachedPrograms = new MutableLiveData<>();
        this.application = application;
        taskManager = RemoteTaskManager.getInstance(application);
    }

    public LiveData<List<MCProgram>> getPrograms(final RemoteTaskManager.TaskCallback<List<MCProgram>> callback, boolean refresh) {
        final RobotConnectionManager manager = RobotConnectionManager.getInstance(application);
        // When disconnected, no task starts and the callback is never invoked, so callers that
        // wait on it must also watch the cache or the connection state.
        if (!manager.isConnected()) {
            return cachedPrograms;
        }

        if (refresh) {
            if (manager.isMcPresent()) {
                // Connected, start refresh process
                taskManager.fetchPrograms(new RemoteTaskManager.TaskCallback<List<MCProgram>>() {
                    @Override
                    public void onProgress2(RemoteTaskManager.RemoteTask task) {
                        Logger.verbose("zzzz RemoteTaskManager getProgramList onUpdate");
                        if (callback != null) {
                            callback.onProgress2(task);
                        }
                    }

                    @Override
                    public void onBlocked(RemoteTaskManager.RemoteTask task) {
                        Logger.verbose("zzzz RemoteTaskManager getProgramList onBlock");
                        if (callback != null) {
                            callback.onBlocked(task);
                        }
                    }

                    @Override
                    public void onComplete(RemoteTaskManager.RemoteTask task, List<MCProgram> data) {
                        Logger.verbose("zzzz RemoteTaskManager getProgramList onComplete");
                        // Sorts the task's list in place, newest first, because the arguments to
                        // Long.compare are swapped: create dates 100 and 200 end up ordered 200,
                        // 100. The same list object is then posted and passed to the callback.
                        Collections.sort(data, new Comparator<MCProgram>() {
                            @Override
                            public int compare(MCProgram file, MCProgram file1) {
                                return compareByCreateDate(file, file1);
                            }

                            private int compareByCreateDate(MCProgram file, MCProgram file1) {
                                return Long.compare(file1.getCreateDate(), file.getCreateDate());
                            }
                        });
                        // postValue hands the update to the main thread, so LiveData observers may
                        // see the new list after callback.onComplete below has already run.
                        cachedPrograms.postValue(data);
                        if (callback != null) {
                            callback.onComplete(task, data);
                        }
                    }

                    @Override
                    public void onTimeout(RemoteTaskManager.RemoteTask task) {
                        Logger.verbose("zzzz RemoteTaskManager getProgramList onTimeout");
                        if (callback != null) {
                            callback.onTimeout(task);
                        }
                    }

                    @Override
                    public void onError(RemoteTaskManager.RemoteTask task) {
                        Logger.verbose("zzzz RemoteTaskManager getProgramList onError");
                        if (callback != null) {
                            callback.onError(task);
                        }
                    }
                });
            } else {
                // Connected but not ready yet; fetch again once the flag turns true.
                manager.getMcPresentLiveData().observeForever(new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean value) {
                        // The observer removes itself on the first true value, so later flips of
                        // the flag do not trigger more fetches.
                        if (value != null && value) {
                            manager.getMcPresentLiveData().removeObserver(this);
                            // The retry passes a null callback, so the caller's original callback
                            // hears nothing about this second fetch. It also re-checks the
                            // connection before fetching.
                            getPrograms(null, refresh);
                        }
                    }
                });
            }
        }

        return cachedPrograms;
    }

    public void sendPrograms(List<MCProgram> src, RemoteTaskManager.VoidTaskCallback callback) {
        // Returns without calling the callback, so the caller receives no completion event for an
        // empty list or an offline robot.
        if (src == null || src.isEmpty()) {
            return;
        }
        if (!RobotConnectionManager.getInstance(application).isConnected()) {
            return;
        }

        // Deletes the given programs on the robot. After the caller's callback has been forwarded
        // through super.onDone, a refresh re-reads the list so the cache reflects the deletion.
        taskManager.deletePrograms(src, new CallbackForwarder(callback) {
            @Override
            public void onDone(RemoteTaskManager.RemoteTask task) {
                super.onDone(task);
                getPrograms(null, true);
            }
        });
    }

    public void transferPrograms(List<MCProgram> src, RemoteTaskManager.VoidTaskCallback callback) {
        if (src == null || src.isEmpty()) {
            return;
        }
        if (!RobotConnectionManager.getInstance(application).isConnected()) {
            return;
        }

        // Sends the list to clearBlocklyCache. Every task event goes straight to the caller
        // through CallbackForwarder, and no refresh follows.
        taskManager.clearBlocklyCache(src, new CallbackForwarder(callback));
    }
}
