/*
 * Fills a program list view with subjects and items fetched from the MicroCoding service, and
 * turns a chosen item into a new local project. showSyncing and showSyncDone push lists of
 * default-constructed entries flagged true. hideSyncing loads subjects and showSyncRetry loads
 * keyword-filtered items, both on an IO thread with results delivered on the main thread. A
 * download runs onTaskResult, then downloadProgramApi, which fetches the item URL and enqueues it
 * with DownloadManager into public Downloads. A one-shot receiver then waits for completion, saves
 * a fresh program record and copies the file into that record's project directory.
 * view.onSyncRetry opens a download and view.onSyncClosed ends it.
 */
package com.braririo.android.microcoding_air.microcoding.platform;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.blockly.android.ui.dialogfragment.Contact;
import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.data.database.DBUtil;
import com.braririo.android.microcoding_air.data.database.RxDataStore;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.braririo.lib.microcodingserviceclient.MicroCodingService;
import com.braririo.lib.microcodingserviceclient.model.ItemDetail;
import com.braririo.lib.microcodingserviceclient.model.ItemList;
import com.braririo.lib.microcodingserviceclient.model.ItemQuery;
import com.braririo.lib.microcodingserviceclient.model.ServiceProgramInfo;
import com.braririo.lib.microcodingserviceclient.model.ServiceTaskInfo;
import com.braririo.lib.microcodingserviceclient.model.SubjectList;
import com.braririo.lib.microcodingserviceclient.model.SubjectQuery;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class ProgramListPresenter extends MicrocodingContracts.ProgramSyncView implements UserMoreActionListener {

    public static final String TAG = ProgramListPresenter.class.getSimpleName();
    private SettingsManager settings;
    private MicroCodingService apiClient;
    private DownloadManager downloadManager;
    private RxDataStore dataStore;
    private Context context;

    /**
     * Sent as the keyword of every item query built in showSyncRetry; it starts empty and this
     * class never reassigns it.
     */
    private String keyword = "";

    /**
     * The same context is used for permission checks, project directories and both registering and
     * unregistering each download receiver.
     */
    public ProgramListPresenter(SettingsManager settings, MicroCodingService apiClient, Context context, RxDataStore dataStore,
                                DownloadManager downloadManager) {
        this.settings = settings;
        this.apiClient = apiClient;
        this.context = context;
        this.dataStore = dataStore;
        this.downloadManager = downloadManager;
    }

    @Override
    public void showSyncing() {
        // The loop runs once, so the view gets a single default-constructed subject with the flag
        // true, where hideSyncing later passes false.
        List<ServiceProgramInfo> list = new ArrayList<>();

        for (int i = 0; i < 1; i++) {
            list.add(new ServiceProgramInfo());
        }
        view.showSyncedPrograms(list, true);
    }

    @Override
    public void showSyncDone() {
        List<ServiceTaskInfo> list = new ArrayList<>();
        // Five default-constructed items are sent with the flag true, where showSyncRetry passes
        // false with real items.
        for (int i = 0; i < 5; i++) {
            list.add(new ServiceTaskInfo());
        }
        view.showUnsyncedPrograms(list, true);
    }

    @Override
    public void showSyncFailed() {
        // Acts only when no authorization is stored; with an authorization this method does
        // nothing.
        if (settings.get(SettingKeys.AUTHORIZE) == null)
            view.onSyncStopped();

    }

    @Override
    public void hideSyncing() {
        Log.d(TAG, "requestTopicApi: ");
        // With no stored authorization the fixed string "empty" is sent as the token; otherwise
        // the stored access token is read, calling settings.get twice.
        String token = (settings.get(SettingKeys.AUTHORIZE) == null) ? "empty" : settings.get(SettingKeys.AUTHORIZE).getAccessToken();
        SubjectQuery query2 = new SubjectQuery();
        // The request runs on an IO thread and results come back on the main thread, so the view
        // is only touched on the UI thread; a failure is only logged and the view gets no call.
        apiClient.getSubjects(token, query2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SubjectList>() {
                    @Override
                    public void accept(SubjectList response) throws Exception {
                        Log.d(TAG, "accept: response:" + response);
                        List<ServiceProgramInfo> list = response.getSubjects();
                        view.showSyncedPrograms(list, false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TAG, "accept: throwable:" + throwable);
                    }
                });
    }

    @Override
    public void showSyncRetry() {
        Log.d(TAG, "requestProgramApi: ");
        // Same token rule as hideSyncing: a fixed string when no authorization is stored.
        String token = (settings.get(SettingKeys.AUTHORIZE) == null) ? "empty" : settings.get(SettingKeys.AUTHORIZE).getAccessToken();

        ItemQuery query = new ItemQuery();
        query.setKeyword(keyword);
        apiClient.getItems(token, query)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ItemList>() {
                    @Override
                    public void accept(ItemList microCodingResponse) throws Exception {
                        Log.d(TAG, "accept: microCodingResponse:" + microCodingResponse);
                        List<ServiceTaskInfo> list = microCodingResponse.getItems();
                        view.showUnsyncedPrograms(list, false);
                        // onSyncStarted is called after the item list is shown and also in the
                        // error handler, so the view gets it whether or not the request succeeds.
                        view.onSyncStarted();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TAG, "accept: throwable:" + throwable);
                        view.onSyncStarted();
                    }
                });
    }

    @Override
    public void onTaskResult(ServiceTaskInfo program, int actionId) {
        // Only action id 1 starts a download; any other id is ignored.
        switch (actionId) {
            // download
            case 1:
                downloadProgramApi(program);
                break;
            default:
                break;
        }
    }

    public void downloadProgramApi(ServiceTaskInfo program) {
        Log.d(TAG, "downloadProgramApi: ");
        // Each exit of the download flow should be paired with onSyncClosed. An invalid name, a
        // missing permission, a request error and a successful or failed download all close it. A
        // cursor with no row or any other download status leaves it open.
        view.onSyncRetry();
        // With no stored authorization a fixed string is sent as the token instead of an access
        // token.
        String token = (settings.get(SettingKeys.AUTHORIZE) == null) ? "YOUR_ACCESS_TOKEN" : settings.get(SettingKeys.AUTHORIZE).getAccessToken();
        String uuid = program.getId();
        final String fileName = program.getName();


        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String src = "file://" + downloadDir + "/";
        CharSequence charSequence = "";
        String to = src + fileName;
        final Uri toUri = Uri.parse(to);
        // Rejects names that resolve outside Downloads, such as "../x", and a URI with no path,
        // before any network request is made.
        if (!isInsideDirectory(downloadDir, toUri.getPath())) {
            Log.d(TAG, "downloadProgramApi: invalid file name");
            view.onSyncClosed();
            return;
        }

        apiClient.getItem(token, charSequence.toString(), uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ItemDetail>() {
                    @Override
                    public void accept(final ItemDetail itemDetail) throws Exception {

                        // Only the URL comes from the item detail; the saved file and program name
                        // come from the list entry passed in.
                        final String url = itemDetail.getData().getUrl();
                        Log.d(TAG, "accept: url:" + url);

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setDestinationUri(toUri);


                        // Permissions are checked only after the item request has succeeded. If
                        // either is missing, both are requested with code 100 and this call ends
                        // without enqueueing. The cast requires the view's activity to be a
                        // MicroCodingActivity.
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            android.support.v4.app.ActivityCompat.requestPermissions(((MicroCodingActivity) view.getActivity()), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                            view.onSyncClosed();
                            return;
                        }

                        // The id is captured by the receiver below, because
                        // ACTION_DOWNLOAD_COMPLETE is broadcast for every download and the query
                        // must select only this one.
                        final long downloadId = downloadManager.enqueue(request);

                        // Each download registers its own receiver, so several downloads in flight
                        // each have one listening.
                        BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                String action = intent.getAction();
                                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                                    DownloadManager.Query query = new DownloadManager.Query();
                                    //设置查询参数
                                    query.setFilterById(downloadId);
                                    Cursor c = downloadManager.query(query);
                                    // If the query returns no row, or the status is neither
                                    // successful nor failed, the receiver stays registered and
                                    // keeps handling later broadcasts.
                                    if (c.moveToFirst()) {
                                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                        switch (status) {
                                            case DownloadManager.STATUS_SUCCESSFUL:
                                                //下载完毕
                                                Log.d(TAG, "onReceive: STATUS_SUCCESSFUL");
                                                // The record is saved first so the copy can use its
                                                // new project id; the copy then runs on a background
                                                // thread, so onSyncClosed fires before the copy
                                                // finishes.
                                                MCProgram program = constructEmptyProgramInDb(fileName);
                                                String srcPath = getDownloadPath(downloadId);
                                                copyFile(srcPath, program);
                                                view.onSyncClosed();
                                                // Unregistering on a terminal status stops this
                                                // receiver from reacting to later downloads.
                                                ProgramListPresenter.this.context.unregisterReceiver(this);
                                                break;
                                            case DownloadManager.STATUS_FAILED:
                                                //下载失败
                                                Log.d(TAG, "onReceive: STATUS_FAILED");
                                                view.onSyncClosed();
                                                ProgramListPresenter.this.context.unregisterReceiver(this);
                                                break;
                                        }

                                    }
                                    // The cursor is closed after every matching broadcast, whether
                                    // or not a row was found.
                                    c.close();
                                }
                            }
                        };
                        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.d(TAG, "accept: throwable:" + throwable);
                        view.onSyncClosed();
                    }
                });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
     * stops a sibling such as Download2/x from matching Download. The directory itself also fails
     * the check. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, String path) {
        if (path == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads COLUMN_LOCAL_URI for the given id and turns that file URI into an absolute path;
     * returns null when no row matches or the column is null.
     */
    private String getDownloadPath(long downloadId) {
        String filename = null;
        //通过downLoadId查询下载的文件
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(query);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            String fn = cursor.getString(columnIndex);
            if (fn != null) {
                filename = new File(Uri.parse(fn).getPath()).getAbsolutePath();
            }

            Log.v(TAG, "fileName=" + filename);
        }
        cursor.close();
        return filename;
    }


    /**
     * Copies the downloaded file into the project's script file on a new plain thread, keeping
     * file IO off the main thread. A copy failure is only printed, and the source is deleted after
     * the attempt whatever its outcome.
     */
    private void copyFile(final String sourcePath, final MCProgram constructEmptyProgramInDb) {
        new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "run: copy file start");
                File srcFile = new File(sourcePath);
                File prjDir = FileUtils.getOrCreateProjectDir(context, constructEmptyProgramInDb.getProjectId());
                File dstFile = new File(prjDir, AppConstants.scriptFileName);
                try {
                    FileUtils.copyFile(srcFile, dstFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "run: srcFile.delete():" + srcFile.delete());
                Log.d(TAG, "run: copy file end");
            }
        }.start();

    }

    /**
     * One random UUID serves as both id and project id, so the stored filePath points at the same
     * script file that copyFile writes later. The record is saved before that file has content.
     */
    private MCProgram constructEmptyProgramInDb(String programName) {
        MCProgram program = new MCProgram();
        String uuid = UUID.randomUUID().toString();
        program.setId(uuid);
        program.setProjectId(uuid);
        program.setName(programName);
        File prjDir = FileUtils.getOrCreateProjectDir(context, uuid);
        File scriptFile = new File(prjDir, AppConstants.scriptFileName);
        program.setFilePath(scriptFile.getAbsolutePath());
        program.setCreateDate(System.currentTimeMillis());


        boolean syncAccount = settings.get(SettingKeys.LOGGED_IN);
        // The author name is set only when the LOGGED_IN setting is true and a contact is stored;
        // otherwise it is left unset.
        if (syncAccount) {
            Contact c = settings.get(SettingKeys.CONTACT);
            if (c != null) {
                String author = c.getNickName();
                program.setAuthorName(author);
            }
        }

        DBUtil.saveProgramMetadata(context, program);
        return program;
    }
}
