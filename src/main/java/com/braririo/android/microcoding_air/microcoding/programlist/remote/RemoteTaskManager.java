/*
 * Serializes remote program operations through a single queue: listing, uploading, deleting,
 * downloading, and clearing cached Blockly code. The public methods build a task and append it.
 * runNextTask starts or re-runs the head task according to its status, and drops the head once it
 * has completed, failed, been cancelled or timed out. Every response from the program manager
 * arrives in onResponse2, which hands it to the head task and, unless the task claims it, runs the
 * queue again so the task can send its next request. Each request arms a timeout on a private
 * worker thread, and every task callback is posted to the main thread.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.remote;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.braririo.android.microcoding_air.FeatureConfig;
import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.database.RxDataStore;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.event.FileEvent;
import com.braririo.android.microcoding_air.utils.GzipUtils;
import com.braririo.lib.util.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteTaskManager implements RemoteProgramManager.ResponseListener {
    private static RemoteTaskManager instance;

    /**
     * Holds the pending and running tasks in arrival order, and only index 0 is ever started or
     * re-run. It is a synchronized list because it is touched from the caller's thread, from the
     * worker thread that fires timeouts, and from the main thread that re-requests downloads.
     */
    private final List<RemoteTask> taskQueue = Collections.synchronizedList(new ArrayList<RemoteTask>());

    private Handler workerHandler;
    /**
     * Runs only the tasks' timeout runnables, through workerHandler.
     */
    private HandlerThread workerThread = new HandlerThread("RemoteTaskManager");
    /**
     * Every TaskCallback method is posted through this handler, so callbacks always arrive on the
     * main thread.
     */
    private Handler mainHandler;
    private RxDataStore dataStore;
    private final RemoteProgramManager programManager;
    private Context context;

    /**
     * Registers itself as the program manager's response listener, so remote responses are routed
     * into onResponse2. workerThread must be started before getLooper is called, because its
     * looper exists only once the thread runs.
     */
    private RemoteTaskManager(Context context) {
        this.context = context;
        programManager = RemoteProgramManager.getInstance(context);
        programManager.setResponseListener(this);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        dataStore = ((KGApplication) context.getApplicationContext()).getDataStore();
    }

    /**
     * Lazily creates the one instance with double-checked locking. The context given on the first
     * call is the one kept, and later contexts are ignored.
     */
    public static RemoteTaskManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RemoteProgramManager.class) {
                if (instance == null) {
                    instance = new RemoteTaskManager(context);
                }
            }
        }
        return instance;
    }

    public boolean isReady() {
        return programManager.isConnected();
    }

    public void fetchPrograms(TaskCallback<List<MCProgram>> taskCallback) {
        ProgramListTask t = new ProgramListTask(taskCallback);
        enqueue(t);
    }

    /**
     * If the queue was empty, the new task becomes the head and starts at once. Otherwise
     * runNextTask only re-runs the current head, which sends nothing while its transaction is
     * waiting, and the new task waits its turn.
     */
    private void enqueue(RemoteTask task) {
        taskQueue.add(task);
        runNextTask();
    }

    /**
     * Called after nearly every state change and response, so re-running a waiting head has to be
     * harmless. The subclasses' run2 methods ensure this by sending a request only when the
     * transaction is idle.
     */
    void runNextTask() {
        if (!taskQueue.isEmpty()) {
            RemoteTask task = taskQueue.get(0);
            switch (task.getStatus()) {
                // A fresh task moves to STATUS_START, where subclasses reset their indexes, and
                // then run2 sends its first request.
                case RemoteTask.STATUS_NONE: {
                    task.start();
                    task.run2();
                }
                break;
                // A running task is re-run so it can send the request for its next item.
                // APPLY_UPDATE comes from requestUpdate or setResultFlags and re-runs the task
                // with the new flags.
                case RemoteTask.STATUS_RUN:
                case RemoteTask.STATUS_APPLY_UPDATE: {
                    task.run2();
                }
                break;
                // Finished tasks are dropped and the queue is checked again, so several finished
                // heads clear in one call. Example: with statuses COMPLETE, CANCEL and NONE, two
                // removals happen and the third task starts. STATUS_START and STATUS_BLOCK have no
                // case, so a blocked head stays in place and holds back every task behind it.
                case RemoteTask.STATUS_COMPLETE:
                case RemoteTask.STATUS_CANCEL:
                case RemoteTask.STATUS_ERROR:
                case RemoteTask.STATUS_TIMEOUT: {
                    taskQueue.remove(0);
                    runNextTask();
                }
                break;
            }
        }
    }

    public void uploadPrograms(List<MCProgram> programs, VoidTaskCallback taskCallback) {
        UploadTask t = new UploadTask(programs, taskCallback);
        enqueue(t);
    }

    /**
     * Queues a DownloadTask, which requests each program from the remote side and then imports it,
     * skips it or blocks on it.
     */
    public void clearBlocklyCache(List<MCProgram> programs, VoidTaskCallback taskCallback) {
        DownloadTask task = new DownloadTask(programs, taskCallback);
        enqueue(task);
    }

    public void deletePrograms(List<MCProgram> programs, VoidTaskCallback taskCallback) {
        DeleteTask task = new DeleteTask(programs, taskCallback);
        enqueue(task);
    }

    /**
     * Queues a ClearCacheTask, which calls DBUtil.delBlocklyCodeDB for each program's project id
     * and sends no request through the program manager.
     */
    public void downloadPrograms(List<MCProgram> programs, VoidTaskCallback taskCallback) {
        ClearCacheTask task = new ClearCacheTask(programs, taskCallback);
        enqueue(task);
    }

    @Override
    public void onResponse2(String action, JSONObject responseJson) {
        // pass to the head task: only it has sent a request, the queued ones have not started yet
        List<RemoteTask> taskList = new ArrayList<>(taskQueue);
        boolean handled = !taskList.isEmpty() && taskList.get(0).handleResponse(action, responseJson);
        // A false result means the head did not claim this response, so the queue runs again. A
        // head that has just finished is removed and the next one started, and a head whose
        // transaction went back to idle sends its next request.
        if (!handled) {
            runNextTask();
        }
    }

    /**
     * The methods are no-op defaults, so callers override only the events they need. RemoteTask
     * posts each call to the main thread and skips it when the callback is null.
     */
    public static class TaskCallback<T> {
        public void onProgress2(RemoteTask remoteTask) {
        }

        public void onComplete(RemoteTask remoteTask, T result) {
        }

        public void onBlocked(RemoteTask remoteTask) {
        }

        public void onTimeout(RemoteTask remoteTask) {
        }

        public void onError(RemoteTask remoteTask) {
        }
    }

    /**
     * Callback for tasks with no result: completion is forwarded to onDone, and the other events
     * are ignored unless a subclass overrides them.
     */
    public static class VoidTaskCallback extends TaskCallback<Void> {
        @Override
        public void onProgress2(RemoteTask remoteTask) {
        }

        @Override
        public void onComplete(RemoteTask remoteTask, Void result) {
            onDone(remoteTask);
        }

        @Override
        public void onBlocked(RemoteTask remoteTask) {
        }

        @Override
        public void onTimeout(RemoteTask remoteTask) {
        }

        @Override
        public void onError(RemoteTask remoteTask) {
        }

        protected void onDone(RemoteTask remoteTask) {
        }
    }

    /**
     * Inner rather than static, so each task reaches the manager's handlers, its program manager
     * and runNextTask. status tracks the task's life in the queue, while transactionStatus tells
     * whether a request is outstanding; the latter is what keeps repeated run2 calls from sending
     * duplicates.
     */
    public abstract class RemoteTask<T> {
        public static final int STATUS_NONE = 0;
        public static final int STATUS_START = 1;
        public static final int STATUS_RUN = 2;
        public static final int STATUS_TIMEOUT = 3;
        public static final int STATUS_BLOCK = 4;
        public static final int STATUS_COMPLETE = 5;
        public static final int STATUS_CANCEL = 6;
        public static final int STATUS_APPLY_UPDATE = 7;
        public static final int STATUS_ERROR = 8;
        /**
         * May be null; every notify method checks it before calling.
         */
        final TaskCallback<T> callback;
        int status = STATUS_NONE;
        /**
         * Delay between waitResponse and onTimeout when no response or receiveResponse comes
         * first; 10000 ms is ten seconds.
         */
        long timeoutMillis = 10000;

        public static final int TRANSACTION_IDLE = 1;
        public static final int TRANSACTION_WAIT_RESPONSE = 3;

        /**
         * Bit flags: OVERRIDE is 1 and SKIP is 2, so 3 sets both.
         */
        public static final int TASK_OVERRIDE = 1;
        public static final int TASK_SKIP = 2;
        /**
         * pendingFlags apply to the current item and are cleared once it uses them. resultFlags
         * are never cleared, so they keep applying to every later item of the task.
         */
        int pendingFlags = 0;
        int resultFlags = 0;
        int transactionStatus = TRANSACTION_IDLE;
        /**
         * One runnable per task, so cancelTimeout removes exactly the posts made by
         * scheduleTimeout.
         */
        Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        };

        public int getTransactionStatus() {
            return transactionStatus;
        }

        /**
         * Logs only real transitions, but always stores the value.
         */
        void setTransactionStatus(int s) {
            if (transactionStatus != s) {
                Logger.debug("TransactionStatus" + transactionName(s));
            }
            transactionStatus = s;
        }


        public RemoteTask(TaskCallback<T> taskCallback) {
            this.callback = taskCallback;
        }

        public int getStatus() {
            return status;
        }

        void setStatus(int s) {
            if (status != s) {
                Logger.debug("Status" + statusName(s));
            }
            status = s;
        }

        /**
         * Unknown codes fall to the default and are named STATUS_NONE.
         */
        public String statusName(int code) {
            String statusName;
            switch (code) {
                case STATUS_START:
                    statusName = "STATUS_START";
                    break;
                case STATUS_RUN:
                    statusName = "STATUS_RUN";
                    break;
                case STATUS_TIMEOUT:
                    statusName = "STATUS_TIMEOUT";
                    break;
                case STATUS_BLOCK:
                    statusName = "STATUS_BLOCK";
                    break;
                case STATUS_COMPLETE:
                    statusName = "STATUS_COMPLETE";
                    break;
                case STATUS_CANCEL:
                    statusName = "STATUS_CANCEL";
                    break;
                case STATUS_APPLY_UPDATE:
                    statusName = "STATUS_APPLY_UPDATE";
                    break;
                case STATUS_ERROR:
                    statusName = "STATUS_ERROR";
                    break;
                default:
                    statusName = "STATUS_NONE";
                    break;
            }
            return statusName;
        }

        public String transactionName(int code) {
            String name;
            switch (code) {
                case TRANSACTION_IDLE:
                    name = "TRANSACTION_IDLE";
                    break;
                case TRANSACTION_WAIT_RESPONSE:
                    name = "TRANSACTION_WAIT_RESPONSE";
                    break;
                default:
                    name = "TRANSACTION_IDLE";
                    break;
            }
            return name;
        }

        void start() {
            setStatus(STATUS_START);
        }

        /**
         * Arms the timeout before marking the transaction as waiting. A response or a
         * receiveResponse call must follow, or onTimeout ends the task after timeoutMillis.
         */
        void waitResponse() {
            scheduleTimeout();
            setTransactionStatus(TRANSACTION_WAIT_RESPONSE);
        }

        /**
         * Ends the current transaction: the timer is removed, and the next run2 may send a new
         * request.
         */
        void receiveResponse() {
            cancelTimeout();
            setTransactionStatus(TRANSACTION_IDLE);
        }

        /**
         * Subclasses call this first, so every run2 leaves the status at STATUS_RUN even when it
         * sends nothing.
         */
        void run2() {
            setStatus(STATUS_RUN);
        }

        public final void complete2() {
            completeWith(null);
        }

        /**
         * The queue advances before the callback is posted: runNextTask removes this task and
         * starts the next one, and only then does onComplete receive the result on the main
         * thread.
         */
        public final void completeWith(T result) {
            setStatus(STATUS_COMPLETE);
            runNextTask();
            notifyComplete(result);
        }

        /**
         * Marks the task failed and reports it, but does not run the queue itself. The task is
         * removed the next time runNextTask runs, for example after onResponse2 returns or when
         * another task is queued.
         */
        public final void fail() {
            setStatus(STATUS_ERROR);
            notifyError();
        }

        /**
         * Leaves the task at the head with STATUS_BLOCK, which runNextTask does not handle. The
         * queue therefore waits until requestUpdate or setResultFlags decides how to continue.
         */
        public final void block() {
            setStatus(STATUS_BLOCK);
            notifyBlocked();
        }

        /**
         * Cancelling posts no callback; the task is only removed from the queue.
         */
        public final void cancel() {
            setStatus(STATUS_CANCEL);
            runNextTask();
        }

        /**
         * Like the other notify methods, this only posts the call to the main thread, whatever
         * thread the task is running on.
         */
        void notifyError() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(RemoteTask.this);
                    }
                }
            });
        }

        void notifyComplete(final T argument) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onComplete(RemoteTask.this, argument);
                    }
                }
            });
        }

        void notifyBlocked() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onBlocked(RemoteTask.this);
                    }
                }
            });
        }

        void notifyTimeout() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onTimeout(RemoteTask.this);
                    }
                }
            });
        }

        void notifyProgress() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onProgress2(RemoteTask.this);
                    }
                }
            });
        }

        /**
         * Runs onTimeout on the worker thread after timeoutMillis. removeCallbacks in
         * cancelTimeout drops every pending post of this runnable.
         */
        void scheduleTimeout() {
            workerHandler.postDelayed(timeoutRunnable, timeoutMillis);
        }

        void cancelTimeout() {
            workerHandler.removeCallbacks(timeoutRunnable);
        }

        /**
         * Runs on the worker thread. The task is marked timed out and removed by runNextTask
         * before onTimeout reaches the callback.
         */
        void onTimeout() {
            setStatus(STATUS_TIMEOUT);
            runNextTask();
            notifyTimeout();
        }

        // true keeps the manager from running the queue again after this response
        boolean handleResponse(String action, JSONObject responseResult) {
            // Any response that reaches the head stops its timer, even one for an action the
            // subclass then ignores.
            cancelTimeout();
            return false;
        }

        /**
         * Sets flags for the current item and re-runs the head. Example: requestUpdate(TASK_SKIP)
         * on a blocked upload makes run2 ask for the same program again, and that answer then
         * advances past it.
         */
        public void requestUpdate(int flags) {
            pendingFlags = flags;
            setStatus(STATUS_APPLY_UPDATE);
            runNextTask();
        }

        /**
         * Works like requestUpdate, but these flags persist for all remaining items.
         */
        public void setResultFlags(int flags) {
            resultFlags = flags;
            setStatus(STATUS_APPLY_UPDATE);
            runNextTask();
        }

        /**
         * Checks both flag sets with a bitwise and. Example: resultFlags 0 and pendingFlags 2 give
         * true for TASK_SKIP and false for TASK_OVERRIDE.
         */
        boolean hasFlag(int flags) {
            return (resultFlags & flags) > 0 || (pendingFlags & flags) > 0;
        }

        void clearPendingFlags() {
            pendingFlags = 0;
        }

        /**
         * The base task reports no progress; the list-based subclasses return their current index,
         * their total count and a transfer fraction.
         */
        public int getProgress() {
            return 0;
        }

        public int getTotal() {
            return 0;
        }

        public float getPercent() {
            return 0;
        }
    }

    /**
     * Asks the remote side for its program list once and completes with the parsed programs.
     */
    public class ProgramListTask extends RemoteTask<List<MCProgram>> {

        public ProgramListTask(TaskCallback<List<MCProgram>> taskCallback) {
            super(taskCallback);
        }

        @Override
        void run2() {
            super.run2();
            // Only an idle transaction sends the request, so the re-runs runNextTask makes while
            // the list is pending send nothing.
            switch (getTransactionStatus()) {
                case TRANSACTION_IDLE:
                    programManager.requestProgramList();
                    waitResponse();
                    break;
                default: {
                    Logger.warn("run nothing in TransactionStatus=" + transactionName(getTransactionStatus()));
                }
                break;
            }
        }

        @Override
        boolean handleResponse(String action, JSONObject responseResult) {
            super.handleResponse(action, responseResult);
            if (TextUtils.equals(action, "GET_BLOCKLY_LIST_RESPONSE")) {
                receiveResponse();
                Logger.warn("GET_BLOCKLY_LIST_RESPONSE");
                try {
                    // The list arrives either as base64 gzip text under json_compressed or as
                    // plain text under json; a non-empty compressed field wins.
                    String jsonCompressed = responseResult.optString("json_compressed");
                    String json;
                    if (jsonCompressed != null && jsonCompressed.length() > 0) {
                        String b64decoded = GzipUtils.gunzipFromBase64(jsonCompressed);
                        json = b64decoded;
                    } else {
                        json = responseResult.optString("json");
                    }
                    // The decoded text must be a JSON array of program objects. A parse error
                    // fails the task rather than completing it with a partial list.
                    JSONArray jsonArray = new JSONArray(json);
                    List<MCProgram> programList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        MCProgram program = RemoteProgramManager.parseProgram(jsonArray.getJSONObject(i));
                        programList.add(program);
                    }
                    completeWith(programList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    fail();
                }
            }
            // Returning false lets onResponse2 run the queue again. After completeWith that
            // re-runs the next head, whose own guard stops a second request.
            return false;
        }
    }

    /**
     * Uploads programs one at a time, first asking whether each one exists remotely, then
     * uploading, overwriting, skipping or blocking. An item finishes only when both the transfer
     * callback and the remote save or update response have reported success, in either order.
     */
    public class UploadTask extends RemoteTask {
        final List<MCProgram> programs;
        int index = 0;
        int expectedIndex = 0;
        /**
         * Fraction reported by the current transfer, reset to 0 for each item.
         */
        private float progress = 0;
        public String title;
        /**
         * The response action this task expects next; responses with other actions fall through to
         * the unexpected branch.
         */
        String responseType = "";
        /**
         * The two halves of an item's completion: saved is set by the SAVE or UPDATE response, and
         * uploaded by the transfer's onSuccess. checkCompletion advances only when both are true.
         */
        private boolean saved = false;
        private boolean uploaded = false;
        private final BlocklyTransferCallback transferCallback = new BlocklyTransferCallback() {
            @Override
            public void onSuccess() {
                Logger.debug("Upload transfer: onSuccess");
                uploaded = true;
                receiveResponse();
                checkCompletion();
                // If the save response came first, its handler returned true and did not run the
                // queue, so the queue runs here to start the next item. Otherwise the task waits,
                // with a fresh timeout, for that response.
                if (UploadTask.this.saved) {
                    runNextTask();
                } else {
                    waitResponse();
                }
            }

            @Override
            public void onProgress(double v) {
                Logger.debug("Upload transfer: onProgress");
                // Each progress report stops the timer and idles the transaction, so a transfer
                // that keeps reporting is not ended by the ten-second timeout.
                receiveResponse();
                progress = (float) v;
                notifyProgress();
            }

            @Override
            public void onFail(Throwable throwable) {
                Logger.debug("Upload transfer: onFail");
                throwable.printStackTrace();
                // The failed task is removed at once only if the save response already came;
                // otherwise it waits for the next queue run.
                fail();
                if (UploadTask.this.saved) {
                    runNextTask();
                }
            }
        };

        UploadTask(List<MCProgram> programs, TaskCallback taskCallback) {
            super(taskCallback);
            this.programs = programs;
        }

        public MCProgram getProgram(int index) {
            return programs.get(index);
        }

        /**
         * Number of programs already finished, not the transfer fraction.
         */
        public int getProgress() {
            return index;
        }

        @Override
        public int getTotal() {
            return programs.size();
        }

        @Override
        public float getPercent() {
            return progress;
        }

        /**
         * Resets both counters so the task starts from its first program.
         */
        @Override
        void start() {
            super.start();
            index = 0;
            expectedIndex = 0;
        }

        @Override
        void run2() {
            super.run2();
            if (this.index < programs.size()) {
                MCProgram program = programs.get(index);
                switch (getTransactionStatus()) {
                    case TRANSACTION_IDLE:
                        // index and expectedIndex change only together, in start and advance, so
                        // this check passes for every request made here.
                        if (index == expectedIndex) {
                            saved = false;
                            uploaded = false;
                            // The last argument is false here, whereas DownloadTask passes its
                            // OVERRIDE flag.
                            programManager.requestProgramByUuid(program.getId(), program.getName(), false);
                            responseType = "GET_BLOCKLY_BY_TITLE_RESPONSE";
                            waitResponse();
                        } else {
                            Logger.debug("error");
                        }
                        break;
                    default: {
                        Logger.warn("run nothing in TransactionStatus=" + transactionName(getTransactionStatus()));
                    }
                    break;
                }
            } else {
                // An empty program list completes on the first run.
                complete2();
                Logger.debug("");
            }
        }

        /**
         * Moves to the next program without sending anything; the next request goes out when
         * onResponse2 or onSuccess runs the queue. After the last program the task completes.
         */
        void advance() {
            index += 1;
            expectedIndex += 1;
            progress = 0;
            notifyProgress();
            if (index >= programs.size()) {
                complete2();
            }
        }

        @Override
        boolean handleResponse(String action, JSONObject responseResult) {
            super.handleResponse(action, responseResult);
            try {
                // result is read before the action is checked, so a response of any action that
                // lacks it lands in the catch.
                boolean result = responseResult.getBoolean("result");
                if (TextUtils.equals(action, responseType) && TextUtils.equals(action, "GET_BLOCKLY_BY_TITLE_RESPONSE")) {
                    receiveResponse();
                    Logger.debug("unexpected action =" + responseType);

                    // The program already exists remotely: a SKIP flag moves on, an OVERRIDE flag
                    // overwrites it, and with neither flag the task blocks. SKIP is checked first,
                    // so flags 3 skip.
                    if (result) { // exist
                        if (hasFlag(TASK_SKIP)) {
                            clearPendingFlags();
                            advance();
                        } else if (hasFlag(TASK_OVERRIDE)) {
                            clearPendingFlags();
                            String contentString = responseResult.getString("content");
                            JSONObject content = new JSONObject(contentString);
                            responseType = "UPDATE_BLOCKLY_RESPONSE";
                            // The remote id of the existing program comes from _id, or from
                            // project_id when the robot reports the deploy_assets_zip feature.
                            String projectId = content.optString("_id");

                            FeatureConfig upgradeFeature = RobotConnectionManager.getInstance(context).getMcInfo();
                            if (upgradeFeature != null && upgradeFeature.hasFeature("deploy_assets_zip")) {
                                projectId = content.getString("project_id");
                            }

                            // Starts the transfer and waits for UPDATE_BLOCKLY_RESPONSE; the item
                            // ends once both that response and onSuccess have arrived.
                            programManager.updateProgram(programs.get(index), projectId, transferCallback);
                            waitResponse();
                        } else {
                            String contentString = responseResult.getString("content");
                            JSONObject content = new JSONObject(contentString);
                            // The existing program's title is kept in a public field for the
                            // onBlocked callback to read.
                            title = content.getString("title");
                            block();
                        }
                    } else {
                        // The program is not on the remote side yet, so it is uploaded as new and
                        // the task waits for SAVE_BLOCKLY_RESPONSE.
                        MCProgram program = programs.get(index);
                        responseType = "SAVE_BLOCKLY_RESPONSE";
                        programManager.uploadProgram(program, transferCallback);
                        waitResponse();
                    }
                } else if (TextUtils.equals(action, responseType) && TextUtils.equals(action, "SAVE_BLOCKLY_RESPONSE")) {
                    Logger.debug("SAVE_BLOCKLY_RESPONSE");
                    saved = true;
                    if (result) {
                        Logger.debug("save success");
                        // Returns true while the transfer is still running, so onResponse2 does
                        // not run the queue. Once both halves are done it advances and returns
                        // false, so the next item starts.
                        return checkCompletion();
                    } else {
                        Logger.debug("save fail");
                        fail();
                    }
                } else if (TextUtils.equals(action, responseType) && TextUtils.equals(action, "UPDATE_BLOCKLY_RESPONSE")) {
                    Logger.debug("UPDATE_BLOCKLY_RESPONSE");
                    saved = true;
                    if (result) {
                        Logger.debug("update success");
                        return checkCompletion();
                    } else {
                        Logger.debug("update fail");
                        fail();
                    }
                } else {
                    Logger.debug("unexpected response");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed answer to this task's request fails it, instead of asking again.
                if (TextUtils.equals(action, responseType)) {
                    fail();
                }
            }

            return false;
        }

        /**
         * Example: saved true and uploaded false returns true and nothing moves. After onSuccess
         * sets uploaded, the second call ends the transaction, advances and returns false.
         */
        private boolean checkCompletion() {
            boolean checkNext = true;
            Logger.debug("checkTask: " + saved + ", " + uploaded);
            if (this.saved && this.uploaded) {
                receiveResponse();
                checkNext = false;

                advance();
            }
            return checkNext;
        }
    }

    /**
     * Clears each given program's Blockly code through DBUtil by project id, all within one run2
     * call.
     */
    public class ClearCacheTask extends RemoteTask {
        final List<MCProgram> programs;
        int index = 0;

        public ClearCacheTask(List<MCProgram> programs, TaskCallback taskCallback) {
            super(taskCallback);
            this.programs = programs;
        }

        public int getProgress() {
            return index;
        }

        @Override
        public int getTotal() {
            return programs.size();
        }

        @Override
        void start() {
            super.start();
            index = 0;
        }

        @Override
        void run2() {
            super.run2();
            // Marks the transaction as waiting while the loop runs, then removes the timeout at
            // once, since no response is awaited.
            waitResponse();
            cancelTimeout();

            // The last advance calls complete2, which already runs the queue and starts the next
            // task.
            while (true) {
                if (index < programs.size()) {
                    MCProgram program = programs.get(index);
                    DBUtil.delBlocklyCodeDB(context, program.getProjectId());
                    advance();
                } else {
                    break;
                }
            }
            // An empty list has no last item whose advance completes the task.
            if (programs.isEmpty()) {
                complete2();
            }

            // Resets the transaction and runs the queue once more; the next head, already started
            // by complete2, sends nothing on this re-run while it waits.
            receiveResponse();
            runNextTask();
        }

        /**
         * Completes after the last program; earlier programs only report progress.
         */
        void advance() {
            index += 1;
            if (index >= programs.size()) {
                complete2();
            } else {
                notifyProgress();
            }
        }
    }

    /**
     * Requests programs from the remote side one at a time. Each response reports the start,
     * progress or end of a file; at the end the task imports the program, skips it, asks again
     * with override, or blocks on a local program with the same project id.
     */
    public class DownloadTask extends RemoteTask {
        final List<MCProgram> programs;
        int index = 0;
        int expectedIndex = 0;
        float progress;
        /**
         * Name of the local program that clashes with the incoming one, set before the task
         * blocks.
         */
        public String conflictingName;

        public DownloadTask(List<MCProgram> programs, TaskCallback taskCallback) {
            super(taskCallback);
            this.programs = programs;
        }

        @Override
        void start() {
            super.start();
            index = 0;
            expectedIndex = 0;
        }

        /**
         * Unlike the other tasks, this sends the next request directly by calling run2. When
         * handleResponse then returns false, the queue's re-run of run2 finds the transaction
         * waiting and sends nothing.
         */
        void advance() {
            Log.d("DownloadTask", "Download task next()");
            progress = 0;
            expectedIndex += 1;
            index += 1;
            notifyProgress();

            if (index >= programs.size()) {
                Log.d("DownloadTask", "Download task next() --> complete()");
                complete2();
            } else {
                Log.d("DownloadTask", "Download task next() --> run()");
                run2();
            }
        }

        @Override
        void run2() {
            super.run2();
            if (index < programs.size()) {
                MCProgram program = programs.get(index);
                switch (getTransactionStatus()) {
                    case TRANSACTION_IDLE:
                        if (index == expectedIndex) {
                            Log.d("DownloadTask", "Download Task run at TRANSACTION_IDLE");
                            Logger.debug("item start: " + index);
                            // Falls back to the project id when the program has no id.
                            final String id = TextUtils.isEmpty(program.getId()) ? program.getProjectId() : program.getId();
                            // The last argument carries the OVERRIDE flag, which is set on the
                            // second request for a program not stored locally.
                            programManager.requestProgramByUuid(id, program.getName(), hasFlag(TASK_OVERRIDE));
                            Log.d("DownloadTask", "Download Task run getProgramByUUID");
                            waitResponse();
                        } else {
                            Logger.debug("error");
                        }
                        break;
                    default: {
                        Log.d("DownloadTask", "run nothing in TransactionStatus=" + transactionName(getTransactionStatus()));
                        Logger.warn("run nothing in TransactionStatus=" + transactionName(getTransactionStatus()));
                    }
                    break;
                }
            } else {
                complete2();
                Logger.debug("");
            }
        }

        @Override
        boolean handleResponse(String action, JSONObject responseResult) {
            super.handleResponse(action, responseResult);

            if (TextUtils.equals(action, "GET_BLOCKLY_BY_TITLE_RESPONSE")) {
                // file_status is read as a FileEvent.Status object. When it is absent, opt returns
                // null and the response is treated as the end of the file.
                FileEvent.Status fileStatus = (FileEvent.Status) responseResult.opt("file_status");

                // Receiving has begun, so the timer is cancelled for the rest of this file while
                // the transaction stays waiting.
                if (fileStatus == FileEvent.Status.START) {
                    Log.d("DownloadTask", "Download Task onResponse() Start receiving file");
                    Logger.debug("Start receiving file");
                    cancelTimeout();
                    progress = 0;
                } else if (fileStatus == FileEvent.Status.PROGRESS) {
                    progress = (float) responseResult.optDouble("progress");
                    notifyProgress();
                    Log.d("DownloadTask", "Download Task onResponse() receiving file PROGRESS : " + progress);
                } else {
                    Log.d("DownloadTask", "Download Task onResponse()  endRequest()");
                    receiveResponse();
                    MCProgram program = programs.get(index);
                    // A local program with the same project id is a conflict unless a flag settles
                    // the case.
                    MCProgram conflictProgram = programManager.findProgramByProjectId(program.getProjectId());
                    try {
                        String content = responseResult.optString("content");
                        if (hasFlag(TASK_OVERRIDE)) {
                            clearPendingFlags();
                            MCProgram importedProgram = RemoteProgramManager.parseProgram(new JSONObject(content));
                            String filePath = responseResult.optString("file_path");
                            // The last argument tells the import whether no local program has this
                            // project id; a false return fails the task.
                            if (programManager.importProgram(importedProgram, filePath, conflictProgram == null)) {
                                Log.d("DownloadTask", "Download Task onResponse(), TASK_OVERRIDE ");
                                Log.d("DownloadTask", "Download Task onResponse() --> next()");
                                advance();
                            } else {
                                Log.d("DownloadTask", "Download Task onResponse() --> error()");
                                fail();
                            }
                        } else if (hasFlag(TASK_SKIP)) {
                            Log.d("DownloadTask", "Download Task onResponse(), TASK_SKIP");
                            Log.d("DownloadTask", "Download Task onResponse() --> next()");
                            clearPendingFlags();
                            advance();
                        } else if (conflictProgram == null) {
                            // not stored locally yet: request the same program again with override
                            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("DownloadTask", "Request again for download,  mIndex :" + index);
                                    // Runs on the main thread after handleResponse has returned
                                    // true. requestUpdate then re-runs the head, whose transaction
                                    // is idle, so run2 asks for the same program with override set
                                    // and the next end-of-file response imports it.
                                    if (index > 0) {
                                        setTransactionStatus(TRANSACTION_IDLE);
                                        requestUpdate(TASK_OVERRIDE);
                                    } else {
                                        requestUpdate(TASK_OVERRIDE);
                                    }
                                }
                            });
                            // handled: only that override request may run the task again
                            return true;
                        } else { // conflict
                            // The task blocks with conflictingName set and stays at the head until
                            // requestUpdate or setResultFlags is called.
                            Log.d("DownloadTask", "Download Task onResponse() conflict");
                            conflictingName = conflictProgram.getName();
                            block();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        fail();
                    }
                }
            }
            return false;
        }

        public int getProgress() {
            return index;
        }

        @Override
        public int getTotal() {
            return programs.size();
        }

        public MCProgram getProgram(int index) {
            return programs.get(index);
        }

        @Override
        public float getPercent() {
            return progress;
        }
    }

    /**
     * Deletes programs one at a time through the program manager. It advances on each successful
     * DELETE_BLOCKLY_RESPONSE and fails on the first unsuccessful one.
     */
    public class DeleteTask extends RemoteTask {
        final List<MCProgram> programs;
        int index = 0;
        int expectedIndex = 0;

        DeleteTask(List<MCProgram> programs, TaskCallback taskCallback) {
            super(taskCallback);
            this.programs = programs;
        }

        @Override
        public int getProgress() {
            return index;
        }

        @Override
        public int getTotal() {
            return programs.size();
        }

        @Override
        void start() {
            super.start();
            index = 0;
        }

        @Override
        void run2() {
            super.run2();
            if (this.index < programs.size()) {
                MCProgram program = programs.get(index);
                switch (getTransactionStatus()) {
                    case TRANSACTION_IDLE:
                        if (index == expectedIndex) {
                            // Sends one delete request and waits; a repeated run2 during the wait
                            // sends nothing.
                            programManager.deleteProgram(program);
                            waitResponse();
                        } else {
                            Logger.debug("error");
                        }
                        break;
                    default: {
                        Logger.warn("run nothing in TransactionStatus=" + transactionName(getTransactionStatus()));
                    }
                    break;
                }
            } else {
                complete2();
                Logger.debug("");
            }
        }

        /**
         * Counts the finished program; the next delete request is sent when onResponse2 runs the
         * queue after handleResponse returns false.
         */
        void advance() {
            index += 1;
            expectedIndex += 1;
            if (index >= programs.size()) {
                complete2();
            } else {
                notifyProgress();
            }
        }

        @Override
        boolean handleResponse(String action, JSONObject responseResult) {
            super.handleResponse(action, responseResult);
            try {
                // Only the delete response is handled. Any other action leaves the task waiting,
                // although the base handler has already cancelled its timer.
                if (TextUtils.equals(action, "DELETE_BLOCKLY_RESPONSE")) {
                    receiveResponse();
                    boolean result = responseResult.getBoolean("result");
                    if (result) {
                        advance();
                    } else {
                        fail();
                    }
                } else {
                    Logger.debug("unexpected response");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                fail();
            }
            return false;
        }

    }

}
