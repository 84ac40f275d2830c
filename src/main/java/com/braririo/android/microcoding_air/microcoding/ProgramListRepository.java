/*
 * A process-wide singleton that loads saved programs from the database on an IO thread, sorts them
 * newest first and publishes the list through a LiveData on the main thread. A FileObserver on the
 * projects directory asks for a reload on each event. A request that arrives while a query is
 * running only sets a flag, and the finished query then starts one more. Deleting a program
 * reloads at once. Remote transfers go through RemoteTaskManager, and the transfer started by
 * uploadPrograms triggers a reload when it reports done.
 */
package com.braririo.android.microcoding_air.microcoding;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.os.FileObserver;

import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.CallbackForwarder;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.braririo.lib.util.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

public class ProgramListRepository {
    /**
     * Null until the first query completes, because the constructor starts no query.
     */
    private final MutableLiveData<List<MCProgram>> programList = new MutableLiveData<>();
    private final RemoteTaskManager programManager;
    private final Context appContext;
    /**
     * Holds at most the running query. A size above zero is what marks a query as in flight.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final ProgramDirectoryObserver directoryObserver;
    private static ProgramListRepository instance;

    /**
     * Set when a reload is asked for while a query runs. The query's result handler reads it to
     * start one more.
     */
    private boolean needsReload = false;

    private ProgramListRepository(Context context) {
        // The application context keeps the singleton from holding an activity.
        appContext = context.getApplicationContext();
        programManager = RemoteTaskManager.getInstance(appContext);
        // Created before the observer so the watched path exists when watching starts.
        FileUtils.getProjectsDir(appContext).mkdirs();
        directoryObserver = new ProgramDirectoryObserver(appContext);
        directoryObserver.startWatching();
    }

    /**
     * Only the first caller's context is used; later arguments are ignored.
     */
    public synchronized static ProgramListRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ProgramListRepository(context);
        }

        return instance;
    }

    public boolean isManagerReady() {
        return programManager.isReady();
    }

    public LiveData<List<MCProgram>> getProgramList(boolean reload) {
        // With reload false, the current LiveData is returned and nothing is queried.
        if (!reload) {
            return programList;
        }

        // a query is still running: remember to reload once it finishes
        if (disposables.size() > 0) {
            Logger.debug("getLocalProgramList: skip");
            // Requests coalesce: three file events during one query set the flag three times but
            // cause a single follow-up reload.
            needsReload = true;
            return programList;
        }

        reloadPrograms();
        return programList;
    }

    private void reloadPrograms() {
        // Cleared first so that requests arriving during this new query can set it again.
        needsReload = false;
        // clear disposes any query still running, so a reload from deleteProgram replaces one that
        // is in flight.
        disposables.clear();

        disposables.add(Observable.fromCallable(new Callable<List<MCProgram>>() {

            @Override
            public List<MCProgram> call() throws Exception {
                return queryPrograms();
            }

            public List<MCProgram> queryPrograms() {
                List<MCProgram> list = DBUtil.queryProgramList(appContext);

                Collections.sort(list, new Comparator<MCProgram>() {
                    @Override
                    public int compare(MCProgram o1, MCProgram o2) {
                        // The arguments are swapped to put the newest first. For dates 200 and 100
                        // this computes compare(100, 200), which is negative, so 200 sorts ahead.
                        return Long.compare(o2.getCreateDate(), o1.getCreateDate());
                    }
                });

                return list;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MCProgram>>() {
                    @Override
                    public void accept(List<MCProgram> mcPrograms) throws Exception {
                        handleResult(mcPrograms);
                    }

                    public void handleResult(List<MCProgram> list) {
                        // observeOn above puts this on the main thread, which LiveData.setValue
                        // requires.
                        programList.setValue(list);
                        // Emptying the set ends the in-flight state, so the next reload request
                        // starts a new query.
                        disposables.clear();

                        if (needsReload) {
                            reloadPrograms();
                        }
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Logger.error("reloadPrograms: failed", throwable);
                        // Clears so that later requests can start a query; the failed query
                        // publishes nothing.
                        disposables.clear();
                    }
                })
        );
    }

    public void deleteProgram(MCProgram program) {
        // The program is deleted from the database first, so the reload no longer sees it.
        DBUtil.delBlocklyCodeDB(appContext, program.getProjectId());
        reloadPrograms();
    }

    public void uploadPrograms(List<MCProgram> programs, RemoteTaskManager.VoidTaskCallback callback) {
        // Null or empty input returns without touching the callback.
        if (programs == null || programs.isEmpty()) {
            return;
        }
        // The programs go to programManager.downloadPrograms. The override runs the forwarder's
        // own onDone before reloading.
        programManager.downloadPrograms(programs, new CallbackForwarder(callback) {
            @Override
            public void onDone(RemoteTaskManager.RemoteTask task) {
                super.onDone(task);
                reloadPrograms();
            }
        });
    }

    public void syncPrograms(List<MCProgram> programs, RemoteTaskManager.VoidTaskCallback callback) {
        if (programs == null || programs.isEmpty()) {
            return;
        }

        // When the manager is not ready, the call returns without invoking the callback.
        if (!isManagerReady()) {
            return;
        }

        programManager.uploadPrograms(programs, new CallbackForwarder(callback));
    }

    /**
     * Watches only the projects directory itself, so changes inside its subdirectories are not
     * reported. Events arrive on the FileObserver's own thread; the reload is asked on the main
     * thread, where the query's result is handled.
     */
    private class ProgramDirectoryObserver extends FileObserver {

        public ProgramDirectoryObserver(Context context) {
            // The events covered are modify, close-write, moved-to, create, delete and delete-self
            // on the watched directory.
            super(FileUtils.getProjectsDir(context).getAbsolutePath(),
                    FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO
                            | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF);
        }

        @Override
        public void onEvent(int event, String path) {
            Logger.debug("onEvent: " + event + ", " + path);

            // Each event posts one request to the main thread, and the flag in getProgramList
            // merges bursts of them.
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    getProgramList(true);
                }
            });
        }
    }
}
