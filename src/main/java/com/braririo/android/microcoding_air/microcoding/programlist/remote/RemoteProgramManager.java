/*
 * Sends Blockly program commands (list, fetch, save, update, delete) to a remote microcoding app
 * over the first Wi-Fi connection, or else the first Internet connection. Saving and updating run
 * in two steps. First the script file is sent as XML text. Only after that send succeeds is the
 * program's folder zipped on an RxJava io thread and sent as a resource archive, with progress and
 * results going to BlocklyTransferCallback. A single instance, built on the first getInstance
 * call, registers with EventBus, reads each RemoteProgramEvent's action and content, and passes
 * them to the ResponseListener. Import unpacks a received archive and writes the script and
 * metadata into the local project folder and database.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.remote;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.event.PresenterEvent;
import com.braririo.android.microcoding_air.event.RemoteProgramEvent;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.database.RxDataStore;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.braririo.lib.net.Connection;
import com.braririo.lib.net.ConnectionManager;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.util.Logger;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteProgramManager {
    /**
     * Set once by getInstance and never reset in this class, so one instance and its EventBus
     * registration last for the whole process.
     */
    private static RemoteProgramManager instance = null;
    private HandlerThread handlerThread = new HandlerThread("RemoteProgramManager");
    private Handler workerHandler;
    private Handler mainHandler;
    private Context context;
    ConnectionManager netClient;
    private RxDataStore dataStore;
    /**
     * Set by setResponseListener. A later call replaces the earlier listener, and null stops
     * onEvent from forwarding responses.
     */
    private ResponseListener responseListener;
    private final String resultKey = "result";
    private final String sameProgramKey = "sameProgram";
    private final String trueValue = "true";

    private RemoteProgramManager(Context context) {
        Logger.debug("init");
        this.context = context;
        // Both casts require the application's Application class to be KGApplication; any other
        // class throws ClassCastException here.
        netClient = ((KGApplication) context.getApplicationContext()).getConnectionManager();
        dataStore = ((KGApplication) context.getApplicationContext()).getDataStore();
        // The thread has to be started before getLooper is called on the next line, because
        // HandlerThread.getLooper returns null for a thread that is not alive.
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        // This registration makes the @Subscribe onEvent methods receive events. No thread mode is
        // given, so EventBus calls them on the thread that posted the event.
        EventBus.getDefault().register(this);
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument. The null check is repeated inside the lock so that two threads that both
     * pass the outer check still create a single instance.
     */
    public static RemoteProgramManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RemoteProgramManager.class) {
                if (instance == null) {
                    instance = new RemoteProgramManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sends GET_BLOCKLY_LIST with cmd_version 2. When neither a Wi-Fi nor an Internet connection
     * exists, nothing is sent and only the warnings from findAvailableConnection are logged.
     */
    public void requestProgramList() {
        Connection connection = findAvailableConnection();

        if (connection != null) {
            Log.d("RemoteProgarmManager", "requestRoboticsProgramList");
            // The send callbacks ignore success, progress and failure, so this method gives the
            // caller no outcome.
            netClient.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "GET_BLOCKLY_LIST")
                    .withParam("cmd_version", 2)
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() throws Exception {
                        }

                        @Override
                        public void onProgress(double percentage) throws Exception {
                        }

                        @Override
                        public void onFail(Throwable e) throws Exception {
                        }
                    });

        }
    }

    /**
     * True exactly when findAvailableConnection returns a connection, using the same
     * Wi-Fi-then-Internet lookup that every send here uses.
     */
    public boolean isConnected() {
        boolean isConnected = false;
        Connection connection = findAvailableConnection();
        if (connection != null) isConnected = true;

        return isConnected;
    }

    /**
     * Prefers Wi-Fi: the Internet list is queried only when the Wi-Fi list is empty, and only the
     * first connection of a list is used. Returns null, after one warning per empty list, when
     * both lists are empty. getConnectionsByType must return a list and not null, because isEmpty
     * is called on it without a check.
     */
    private Connection findAvailableConnection() {
        Connection connection = null;
        List<Connection> connections = netClient.getConnectionsByType(NetworkType.Wifi);

        if (connections.isEmpty()) {
            Logger.warn("No available connection in wifi");
            connections = netClient.getConnectionsByType(NetworkType.Internet);
            if (connections.isEmpty()) {
                Logger.warn("No available connection in Internet");
            } else {
                connection = connections.get(0);
            }
        } else {
            connection = connections.get(0);
        }
        return connection;
    }

    /**
     * Identifies the program to the remote side by both its _id and its project_id. With no
     * connection it only logs a warning, and the send outcome is only logged, never reported to
     * the caller.
     */
    public void deleteProgram(MCProgram program) {
        Connection connection = findAvailableConnection();
        if (connection == null) {
            Log.w("RemoteProgarmManager", "no connection is available");
        } else {
            netClient.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "DELETE_BLOCKLY")
                    .withParam("_id", program.getId())
                    .withParam("project_id", program.getProjectId())
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() throws Exception {
                            Log.d("RemoteProgarmManager", "onComplete");
                        }

                        @Override
                        public void onProgress(double percentage) throws Exception {
                            Log.d("RemoteProgarmManager", "percentage=" + percentage);
                        }

                        @Override
                        public void onFail(Throwable e) throws Exception {
                            Log.d("RemoteProgarmManager", "onFail");
                        }
                    });
        }
    }

    /**
     * The uuid is sent under the parameter name title and async under support_total_zip, along
     * with cmd_version 2. With no connection available, nothing is sent.
     */
    public void requestProgramByUuid(String projectId, String uuid, boolean async) {
        Connection connection = findAvailableConnection();
        if (connection != null) {
            netClient.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "GET_BLOCKLY_BY_UUID")
                    .withParam("cmd_version", 2)
                    .withParam("project_id", projectId)
                    .withParam("title", uuid)
                    .withParam("support_total_zip", async)
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d("RemoteProgarmManager", "onComplete");
                        }

                        @Override
                        public void onProgress(double percentage) {
                            Log.d("RemoteProgarmManager", "percentage=" + percentage);
                        }

                        @Override
                        public void onFail(Throwable e) {
                            Log.d("RemoteProgarmManager", "onFail");
                        }
                    });
        }
    }

    /**
     * The remote record is addressed by the uuid argument, sent as _id, not by program.getId().
     * The callback is used only after the UPDATE_BLOCKLY send succeeds; with no connection, a
     * missing script file or a failed send, it is never called.
     */
    public void updateProgram(final MCProgram program, final String uuid, final BlocklyTransferCallback callback) {
        Connection connection = findAvailableConnection();

        if (connection != null) {
            Log.d("RemoteProgarmManager", "updateProgram: " + program);
            // An empty path is replaced by the path of the project's script file, and the program
            // object keeps that new path after this call returns.
            if (TextUtils.isEmpty(program.getFilePath())) {
                File projectDir = FileUtils.getProjectDir(context, program.getProjectId());
                File proFile = new File(projectDir, AppConstants.scriptFileName);
                program.setFilePath(proFile.getAbsolutePath());
            }

            File proFile = new File(program.getFilePath());
            if (!proFile.exists()) {
                Log.e("RemoteProgarmManager", "updateProgram fail file not exist");
            } else {
                // The whole script goes out as a single xml string, with fixed version and
                // blockly_type values and an empty json. mdy_date is filled from getCreateDate,
                // the same field that parseProgram fills from mdy_date.
                String content = readFileToString(program.getFilePath());
                netClient.openChannel(connection)
                        .withTarget("com.braririo.app.microcoding")
                        .withParam("action", "UPDATE_BLOCKLY")
                        .withParam("_id", uuid)
                        .withParam("author", program.getAuthorName())
                        .withParam("title", program.getName())
                        .withParam("version", "1")
                        .withParam("mdy_date", Long.toString(program.getCreateDate()))
                        .withParam("icon_id", Integer.toString(program.getIconIndex()))
                        .withParam("xml", content)
                        .withParam("json", "")
                        .withParam("blockly_type", "1")
                        .send(new ConnectionManager.SendResultCallback() {
                            @Override
                            public void onSuccess() throws Exception {
                                Log.d("RemoteProgarmManager", "onComplete");
                                // Zipping and transfer run on an io thread, off the send
                                // callback's thread. A RuntimeException from zipFiles ends the
                                // Completable with an error, which reaches callback.onFail on the
                                // main thread. Later callback calls come from transferFile's own
                                // result callbacks.
                                Completable.fromRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        RemoteProgramManager.this.transferResourceZip(program, callback);
                                    }
                                })
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action() {
                                            @Override
                                            public void run() throws Exception {
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable error) throws Exception {
                                                this.handleError(error);
                                            }

                                            public void handleError(Throwable error) throws Exception {
                                                if (callback != null) {
                                                    callback.onFail(error);
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void onProgress(double percentage) throws Exception {
                                Log.d("RemoteProgarmManager", "percentage=" + percentage);
                            }

                            @Override
                            public void onFail(Throwable e) throws Exception {
                                Log.d("RemoteProgarmManager", "onFail");
                            }
                        });
            }
        }
    }

    /**
     * Writes a flat archive: each entry is named after the part of its path after the last "/".
     * Two files with the same name therefore get the same entry name. Any exception is printed
     * and rethrown unchecked, so the caller does not use an incomplete archive.
     */
    private void zipFiles(final String[] _files, final String zipFileName) {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            // Each file is copied through this 2048-byte buffer, so memory use does not grow with
            // file size.
            byte data[] = new byte[2048];

            for (int i = 0; i < _files.length; i++) {
                Log.v("Compress", "Adding: " + _files[i]);
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, 2048);

                // For "/p/a.png", lastIndexOf gives 2 and the +1 makes 3, so the entry name is
                // "a.png". With no "/" at all, -1 plus 1 is 0 and the whole string is used.
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i]
                        .lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing the ZipOutputStream writes the archive's central directory and closes the
            // wrapped file stream. The archive is complete only after this.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Zips the entries directly inside rootFolder into rootFolder/fileName and returns that file,
     * or returns null when there is nothing to zip. Only the top-level listing is read; the
     * contents of nested folders are not walked.
     */
    private File zipFolder(String rootFolder, String fileName) {
        File result = null;
        File totalZip = new File(rootFolder, fileName);
        File folder = new File(rootFolder);
        String zipFilePath = totalZip.getPath();
        final List<String> imageFiles = new ArrayList<>();
        for (File file : folder.listFiles()) {
            // Skips an archive of this name left in the folder by an earlier run, so a new archive
            // never contains an old one. The literal name matches only because the caller in this
            // class passes that same name as fileName.
            if (!file.getName().equals("totalZip.zip")) {
                imageFiles.add(file.getAbsolutePath());
            }
        }

        if (imageFiles.isEmpty()) {
            Logger.warn("Could not zip an empty folder:" + rootFolder);
        } else {
            zipFiles(imageFiles.toArray(new String[imageFiles.size()]), zipFilePath);
            result = totalZip;
        }
        return result;
    }

    /**
     * @param type 檔案型態，例如 "resource_zip"
     */
    private void transferFile(String projectId, String filePath, String fileName, String type, final AbstractBlocklyActivity.TransferCallback callback) {
        // The callback is called from each send result without a null check, so it must be
        // non-null. With no connection nothing is sent and the callback is never called.
        Log.d("RemoteProgarmManager", "transferFile filePath:" + filePath + " fileName:" + fileName + " type:" + type);
        Connection connection = findAvailableConnection();
        if (connection != null) {
            Log.d("RemoteProgarmManager", "transferFile connection");
            // Attaches the file at filePath to the message and sends fileName and type as separate
            // parameters with it.
            netClient.openChannel(connection)
                    .withAppendFile(filePath)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "TRANSFER")
                    .withParam("projectId", projectId)
                    .withParam("fileName", fileName)
                    .withParam("type", type)
                    .send(new ConnectionManager.SendResultCallback() {
                            @Override
                            public void onSuccess() throws Exception {
                                Log.d("RemoteProgarmManager", "---------onSuccess");
                                callback.onSuccess();
                            }

                            @Override
                            public void onProgress(double percentage) throws Exception {
                                Log.d("RemoteProgarmManager", "---------" + percentage);
                                callback.onProgress(percentage);
                            }

                            @Override
                            public void onFail(Throwable e) throws Exception {
                                Log.d("RemoteProgarmManager", "---------onFail");
                                callback.onFail(e);
                            }
                    });
        }
    }

    /**
     * Goes through getOrCreateProjectDir, so merely building this path can create the project
     * folder.
     */
    private String getProgramFolderPath(String uuid) {
        File f = FileUtils.getOrCreateProjectDir(context, uuid);
        String path = f.getPath();
        return path;
    }

    /**
     * The folder is looked up by project id. A missing or empty folder still counts as success.
     */
    private void transferResourceZip(final MCProgram program, final BlocklyTransferCallback callback) {
        // Zipping runs on the calling thread, which is the io thread when this is reached from
        // updateProgram or uploadProgram.
        final File zipFile = zipFolder(getProgramFolderPath(program.getProjectId()), "totalZip.zip");

        if (zipFile == null) {
            if (callback != null) {
                // An exception thrown by callback.onSuccess is printed and not rethrown. It
                // therefore never reaches the Completable's error handler, which would call
                // onFail.
                try {
                    callback.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        Log.d("RemoteProgarmManager", "transferFile filePath:" + zipFile.getPath() + " fileName:totalZip.zip");

        // program.getId() is sent both as the projectId parameter and as the file name, while the
        // zipped folder was found by program.getProjectId(). The two can differ, because
        // parseProgram copies _id into the project id only when project_id is absent.
        transferFile(program.getId(), zipFile.getPath(), program.getId(), "resource_zip", new AbstractBlocklyActivity.TransferCallback() {
                @Override
                public void onSuccess() throws Exception {
                    Log.d("RemoteProgarmManager", "transferResourceZip onComplete");
                    // The archive is deleted only after a successful transfer. After a failure it
                    // stays in the folder, and the next zipFolder call skips it by name.
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }

                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onProgress(double percentage) throws Exception {
                    Log.d("RemoteProgarmManager", "transferResourceZip percentage=" + percentage);
                    if (callback != null) {
                        callback.onProgress(percentage);
                    }
                }

                @Override
                public void onFail(Throwable e) throws Exception {
                    Log.e("RemoteProgarmManager", "transferResourceZip onFail");
                    if (callback != null) {
                        callback.onFail(e);
                    }
                }
            });
    }

    /**
     * As in updateProgram, a missing path defaults to the project's script file. No _id is sent,
     * and the program id goes under "projectId".
     */
    public void uploadProgram(final MCProgram program, final BlocklyTransferCallback callback) {
        // As in updateProgram, the callback is used only after the SAVE_BLOCKLY send succeeds. The
        // resource zip then goes through transferResourceZip on an io thread, and its errors reach
        // callback.onFail on the main thread.
        Connection connection = findAvailableConnection();
        if (connection != null) {
            Log.d("RemoteProgarmManager", "upload");
            if (TextUtils.isEmpty(program.getFilePath())) {
                program.setFilePath(new File(FileUtils.getProjectDir(context, program.getProjectId()), AppConstants.scriptFileName).getAbsolutePath());
            }
            File proFile = new File(program.getFilePath());
            if (!proFile.exists()) {
                Log.e("RemoteProgarmManager", "upload fail file not exist");
            } else {
                String content = readFileToString(program.getFilePath());
                netClient
                        .openChannel(connection)
                        .withTarget("com.braririo.app.microcoding")
                        .withParam("action", "SAVE_BLOCKLY")
                        .withParam("author", program.getAuthorName())
                        .withParam("title", program.getName())
                        .withParam("version", "1")
                        .withParam("mdy_date", Long.toString(program.getCreateDate()))
                        .withParam("icon_id", Integer.toString(program.getIconIndex()))
                        .withParam("xml", content)
                        .withParam("json", "")
                        .withParam("blockly_type", "1")
                        .withParam("projectId", program.getId())
                        .send(new ConnectionManager.SendResultCallback() {
                            @Override
                            public void onSuccess() throws Exception {
                                Log.d("RemoteProgarmManager", "onComplete");
                                Completable.fromRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        RemoteProgramManager.this.transferResourceZip(program, callback);
                                    }
                                })
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action() {
                                            @Override
                                            public void run() throws Exception {
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable error) throws Exception {
                                                this.handleError(error);
                                            }

                                            public void handleError(Throwable error) throws Exception {
                                                if (callback != null) {
                                                    callback.onFail(error);
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void onProgress(double percentage) throws Exception {
                                Log.d("RemoteProgarmManager", "percentage=" + percentage);
                            }

                            @Override
                            public void onFail(Throwable e) throws Exception {
                                Log.d("RemoteProgarmManager", "onFail");
                            }
                        });
            }
        }
    }

    /**
     * Reads the file line by line and ends every line, the last one included, with "\n". A "\r\n"
     * ending comes back as "\n", and an empty file gives an empty string. On IOException,
     * including a missing file, the stack trace is printed and whatever was read so far is
     * returned.
     */
    private String readFileToString(String filePath) {
        StringBuilder fileData = new StringBuilder();

        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));
            // Holds the first failure so that a later failure in close is attached to it as
            // suppressed instead of replacing it, as try-with-resources does.
            Throwable e = null;
            try {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    fileData.append(line).append("\n");
                }
            } catch (Throwable t) {
                e = t;
                throw t;
            } finally {
                if (bufferedReader != null) {
                    if (e != null) {
                        try {
                            bufferedReader.close();
                        } catch (Throwable t2) {
                            e.addSuppressed(t2);
                        }
                    } else {
                        bufferedReader.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileData.toString();
    }

    @Subscribe
    public void onEvent(PresenterEvent event) {
    }

    /**
     * Reads the action from the message's content object and handles the known actions. It then
     * passes that same object, with any fields added below, to the ResponseListener for every
     * action, known or not. Missing content or action throws JSONException, which is printed, and
     * the listener is then not called.
     */
    @Subscribe
    public void onEvent(RemoteProgramEvent event) {
        Logger.warn("RemoteProgramEvent");
        String msg = event.getMessage().getRawJson();
        try {
            JSONObject object = new JSONObject(msg).getJSONObject("content");
            String action = object.getString("action");

            switch(action) {
                case "SAVE_BLOCKLY_RESPONSE":
                    Logger.warn("SAVE_BLOCKLY_RESPONSE");
                    break;
                case "DELETE_BLOCKLY_RESPONSE":
                    Logger.warn("DELETE_BLOCKLY_RESPONSE");
                    break;
                case "UPDATE_BLOCKLY_RESPONSE":
                    Logger.warn("UPDATE_BLOCKLY_RESPONSE");
                    break;
                case "GET_BLOCKLY_BY_TITLE_RESPONSE":
                    // Only the title response carries file transfer state. The event's status,
                    // progress and file path are added before control falls into the id case, so
                    // the listener sees them.
                    object.put("file_status", event.getStatus());
                    object.put("progress", event.getProgress());
                    object.put("file_path", event.getFilePath());
                    // falls through to parse the program content

                case "GET_BLOCKLY_BY_ID_RESPONSE":
                    // The inner content is itself a JSON string and is parsed a second time.
                    // optString gives "" when the key is missing, so an absent program is skipped.
                    // The parsed program is not kept here; the listener reads the raw object.
                    String projectData = object.optString("content");
                    if (projectData != null && !projectData.isEmpty()) {
                        parseProgram(new JSONObject(projectData));
                    }
                    break;
            }

            if (responseListener != null) {
                responseListener.onResponse2(action, object);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析程式
     */
    public static MCProgram parseProgram(JSONObject json) {
        // Missing keys read as "" through optString, so each field below has a fallback instead of
        // throwing. For {"_id":"a1","icon_id":"x"}, the result has icon 0, project id "a1" and
        // project type "-1", and no create date is set.
        String programID      = json.optString("_id");
        String author         = json.optString("author");
        String name           = json.optString("title");
        String modifyDate     = json.optString("mdy_date");
        String stringIconId    = json.optString("icon_id");
        String xmlContent     = json.optString("xml");
        String projectId      = json.optString("project_id");
        String projectType    = json.optString("project_type");

        // Stays 0 when icon_id is absent or not an integer, because parseInt also throws on "".
        int iconId = 0;
        try {
            iconId = Integer.parseInt(stringIconId);
        } catch (NumberFormatException e) {
            Logger.warn("iconId invalid parseInt" + stringIconId);
        }

        MCProgram program = new MCProgram(programID, name, null, iconId);
        program.setXmlRawData(xmlContent);
        program.setAuthorName(author);

        try {
            program.setCreateDate(Long.parseLong(modifyDate));
        } catch (NumberFormatException e) {
            Logger.warn("date invalid parseLong" + modifyDate);
        }

        // A record without project_id uses its _id as its project id. findProgramByProjectId and
        // the project folder lookups then match on that value.
        if (!TextUtils.isEmpty(projectId)) {
            program.setProjectId(projectId);
        } else {
            program.setProjectId(programID);
        }

        if (!TextUtils.isEmpty(projectType)) {
            program.setProjectType(projectType);
        } else {
            program.setProjectType("-1");
        }

        return program;
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * Receives the action name and content object of each RemoteProgramEvent that parsed. It is
     * called on the thread that posted the event.
     */
    public interface ResponseListener {
        void onResponse2(String action, JSONObject json);
    }

    /**
     * Reads the whole local program list from the database on each call and returns the first
     * program whose project id matches, or null. TextUtils.equals treats two nulls as equal, so a
     * null projectId matches a program whose project id is also null.
     */
    public MCProgram findProgramByProjectId(String projectId) {
        MCProgram found = null;
        List<MCProgram> localPrograms = DBUtil.queryProgramList(context);
        for (MCProgram p :localPrograms) {
            if (TextUtils.equals(p.getProjectId(), projectId)) {
                found = p;
                break;
            }
        }
        return found;
    }

    /**
     * With a non-empty zipFilePath, patch false clears the whole project folder and then extracts,
     * so the archive replaces the folder, while patch true extracts over the existing files. The
     * folder is cleared before extraction is tried, so a failed extraction returns false after the
     * old files are removed and without saving metadata.
     */
    public boolean importProgram(MCProgram updateProgram, String zipFilePath, boolean patch) {
        File projectDir = FileUtils.getOrCreateProjectDir(context, updateProgram.getProjectId());
        Logger.error("zipFilePath: " + zipFilePath);
        if (!TextUtils.isEmpty(zipFilePath)) {
            if (!patch) {
                FileUtils.deleteDirectory(projectDir);
            }
            if (extractTotalZip(zipFilePath, updateProgram.getProjectId())) {
                // extract total zip success
            } else {
                Logger.error("extract program fail");
                return false;
            }
        }
        // The script file is written only when the program carries XML. Its path is set on the
        // program before the metadata is saved, so the saved record points at the new file.
        // Metadata is saved whether or not a zip was given.
        if (!TextUtils.isEmpty(updateProgram.getXmlRawData())){
            File saveFile = DBUtil.saveProgramScript(context, updateProgram);
            updateProgram.setFilePath(saveFile.getAbsolutePath());
        }
        DBUtil.saveProgramMetadata(context, updateProgram);

        return true;
    }

    /**
     * An empty path does nothing and reports success. After a successful unzip the archive is
     * deleted; if unzip throws, the archive is kept and false is returned.
     */
    private boolean extractTotalZip(String zipFilePath, String projectId) {
        if (!TextUtils.isEmpty(zipFilePath)) {
            Logger.debug("GET_BLOCKLY_BY_TITLE_RESPONSE with file");
            try {
                // Extracts into the folder path for projectId. The delete below runs only when
                // this call returns without throwing.
                com.archiver.zip.core.ZipUtils.unzip(zipFilePath, FileUtils.getProjectDirPath(context, projectId));
            } catch (Exception e) {
                Logger.error("Could not extract total zip", e);
                return false;
            }

            // delete zip file
            File updateZipFile = new File(zipFilePath);
            updateZipFile.delete();
        }
        return true;
    }
}
