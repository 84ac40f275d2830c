/*
 * Connects the Blockly dance picker to the robot link by answering the DanceProvider calls through
 * request messages sent over a selected connection. Requests only start the exchange. The robot's
 * replies come back separately as EventBus events (a Message2 whose action is POST_DANCE_LIST, or
 * a finished FileEvent whose action is POST_DANCE_FILE). Background handlers then push the results
 * into LiveData held by this object. The constructor registers the instance with EventBus and
 * nothing here unregisters it, so it receives replies for as long as it lives. The pendingFileData
 * map is shared by getDanceFile and onDanceFileReceived and pairs each file reply with its caller.
 */
package com.braririo.android;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.google.blockly.DanceProvider;
import com.google.blockly.model.FieldMCDanceEditorProject;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.event.FileEvent;
import com.braririo.android.microcoding_air.utils.ConnectionSelector;
import com.braririo.lib.net.Connection;
import com.braririo.lib.net.ConnectionManager;
import com.braririo.lib.net.Message2;
import com.braririo.lib.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.schedulers.Schedulers;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DanceListProvider extends DanceProvider {
    private static final Uri CONTENT_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.braririo.app.motioncreator.provider.motion_content")
            .build();

    private final KGApplication application;

    /**
     * A null value means a list request has been sent and its reply has not yet arrived; observers
     * see the parsed list once onDanceListLoaded posts it.
     */
    private final MutableLiveData<List<FieldMCDanceEditorProject.DanceInfo>> danceListData = new MutableLiveData<>();
    // Pending dance file requests, keyed by dance id
    private final Map<String, MutableLiveData<File>> pendingFileData = Collections.synchronizedMap(new HashMap<>());

    /**
     * Registration must happen here, before any request is sent, or the reply events would have no
     * subscriber.
     */
    public DanceListProvider(KGApplication application) {
        this.application = application;
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean isConnected() {
        // Only the CONNECTED state counts; connecting or any other state reports false.
        return RobotConnectionManager.getInstance(application).getConnectionState().getValue() ==
                RobotConnectionManager.ConnectionState.CONNECTED;
    }

    @Override
    public void requestDanceList() {
        ConnectionManager connectionManager = application.getConnectionManager();
        // A null connection means no link is available; then nothing is sent and the current list
        // value is left as it is.
        Connection connection = ConnectionSelector.selectConnection(connectionManager);
        if (connection != null) {
            // setValue is the synchronous LiveData setter, so this method must be called on the
            // main thread; clearing the list first means observers never mistake the previous list
            // for the answer to this request.
            danceListData.setValue(null);
            // The request is fire-and-forget: the subscription has no handlers and runs on the io
            // scheduler, and the answer arrives later through onDanceListLoaded.
            connectionManager.openChannel(connection)
                    .withTarget("android://content-provider")
                    .withParam("content-uri", CONTENT_URI.toString())
                    .withParam("sender", "com.braririo.android.kiwigarden.microcoding.MicroCodingNewProgramPresenter")
                    .withParam("action", "GET_DANCE_LIST")
                    .asObservable()
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    @Override
    public LiveData<List<FieldMCDanceEditorProject.DanceInfo>> getDanceList() {
        return danceListData;
    }

    /**
     * BACKGROUND delivery runs the handler off the main thread, which is why the result is posted
     * with postValue rather than set; messages with any other action are ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDanceListLoaded(Message2 message) {
        if (TextUtils.equals("POST_DANCE_LIST",
                message.getContentString("action"))) {
            Logger.debug("onDanceListLoaded: " + message);
            // The TypeToken keeps the generic element type that erasure would otherwise lose, so
            // Gson builds DanceInfo objects instead of plain maps.
            List<FieldMCDanceEditorProject.DanceInfo> danceInfoList = new GsonBuilder().create().fromJson(
                    message.getContentString("dance_list"),
                    new TypeToken<ArrayList<FieldMCDanceEditorProject.DanceInfo>>() {
                    }.getType());
            Logger.debug("onDanceListLoaded: " + danceInfoList.size());
            danceListData.postValue(danceInfoList);
        }
    }
    
    @Override
    public String getRobotName() {
        return RobotConnectionManager.getInstance(application).getTargetDeviceName();
    }

    @Override
    public LiveData<File> getDanceFile(FieldMCDanceEditorProject.DanceInfo danceInfo) {
        MutableLiveData<File> fileData = null;
        ConnectionManager connectionManager = application.getConnectionManager();
        Connection connection = ConnectionSelector.selectConnection(connectionManager);
        if (connection != null) {
            // Repeated requests for the same id before a reply share one LiveData, while each call
            // still sends a new request; for example, asking twice for id "a" returns the same
            // object both times.
            fileData = pendingFileData.get(danceInfo.id);
            if (fileData == null) {
                fileData = new MutableLiveData<>();
                pendingFileData.put(danceInfo.id, fileData);
            }
            connectionManager.openChannel(connection)
                    .withTarget("android://content-provider")
                    .withParam("content-uri", CONTENT_URI.toString())
                    .withParam("sender", "com.braririo.android.kiwigarden.microcoding.MicroCodingNewProgramPresenter")
                    .withParam("action", "GET_DANCE_FILE")
                    .withParam("dance_id", danceInfo.id)
                    .withParam("file_type", "zip")
                    .asObservable()
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
        // Null when no connection was selected, since no request was sent.
        return fileData;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDanceFileReceived(FileEvent fileEvent) {
        // Only the finished transfer carries the file path; start and progress events are skipped.
        if (fileEvent.getStatus() == FileEvent.Status.DONE && TextUtils.equals("POST_DANCE_FILE",
                fileEvent.getMessage().getContentString("action"))) {
            String danceId = fileEvent.getMessage().getContentString("dance_id");
            // The entry is removed once its file is posted, so the next request for that id gets a
            // fresh LiveData; in the "a" example, the first DONE reply delivers the file and
            // removes the entry, and a second reply finds nothing and is logged as an error.
            MutableLiveData<File> fileData = pendingFileData.get(danceId);
            if (fileData == null) {
                Logger.error("Could not find LiveData for dance id: " + danceId);
            } else {
                fileData.postValue(new File(fileEvent.getFilePath()));
                pendingFileData.remove(danceId);
                Logger.debug("onDanceFileReceived: " + fileEvent.getMessage());
            }
        }
    }
}
