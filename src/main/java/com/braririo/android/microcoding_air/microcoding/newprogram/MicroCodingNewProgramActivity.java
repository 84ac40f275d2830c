/*
 * Runs the block-programming screen. It loads a workspace and toolbox into the block editor, turns
 * generated code into play commands for a connected robot, and reacts to messages the robot sends
 * back. Most outgoing commands first pick a connection with findActiveConnection, which prefers
 * Wi-Fi over Internet, and then open a ConnectionManager channel to the coding player or the home
 * service. Incoming messages arrive as PresenterEvent posts on EventBus while the activity is
 * resumed, and handleRobotMessage dispatches them. They drive block highlighting, level results,
 * the quit and restart prompt, resource transfer, deployment progress and the contact-based face
 * list. ModeInfo from the launching intent chooses between level mode, whose progress is stored as
 * JSON in shared preferences, and free mode, where a project directory holds the script, the
 * metadata and the media files.
 */
package com.braririo.android.microcoding_air.microcoding.newprogram;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.archiver.zip.core.ZipUtils;
import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.ui.dialogfragment.CommonUtils;
import com.google.blockly.android.ui.dialogfragment.Contact;
import com.google.blockly.android.ui.dialogfragment.ContactsHelper;
import com.google.blockly.model.LevelAll;
import com.google.blockly.model.LevelMajor;
import com.google.blockly.model.LevelMinor;
import com.google.blockly.utils.BlockDefinitions;
import com.google.blockly.utils.BlockLoadingException;
import com.google.blockly.utils.MediaDirs;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.FeatureConfig;
import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.data.database.Condition;
import com.braririo.android.microcoding_air.data.database.RxDataStore;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.event.PresenterEvent;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.ProgramListRepository;
import com.braririo.android.microcoding_air.microcoding.connectiondialog.ConnectionDialogFragment;
import com.braririo.android.microcoding_air.microcoding.connectiondialog.DisconnectDialogFragment;
import com.braririo.android.microcoding_air.microcoding.dialog.CautionDialog;
import com.braririo.android.microcoding_air.microcoding.dialog.SaveDialog;
import com.braririo.android.microcoding_air.microcoding.model.ModeInfo;
import com.braririo.android.microcoding_air.microcoding.scanqr.ScanQRUtils;
import com.braririo.android.microcoding_air.utils.FileUtils;
import com.braririo.android.microcoding_air.utils.Md5Utils;
import com.braririo.android.microcoding_air.utils.ProgramSummary;
import com.braririo.android.microcoding_air.utils.ResourceArrayCache;
import com.braririo.lib.net.Connection;
import com.braririo.lib.net.ConnectionManager;
import com.braririo.lib.net.Message2;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.ParcelableStringMap;
import com.braririo.lib.dialog.ProgressDialogFragment;
import com.braririo.lib.util.AesCrypto;
import com.braririo.lib.util.Logger;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor state such as mIsSave, mBlockly, the level getters and setters, and setStopStatus comes
 * from AbstractBlocklyActivity. This subclass supplies the asset paths and the code callback, and
 * it carries all traffic to and from the robot.
 */
public class MicroCodingNewProgramActivity extends AbstractBlocklyActivity {
    private static final String TAG = "MicroCodingNewProgAct";

    /**
     * Generator script list that getGeneratorsJsPaths hands to the base class; it holds a single
     * asset script name.
     */
    private static final List<String> generatorsJsPaths = Arrays.asList("generators.js");
    /**
     * Receives code generation results from the base class. The one-argument form sends the code
     * as program JSON. The two-argument form wraps the per-block JSON into an action document and
     * sends it together with the code. Both forms then call highlightBlock with a fixed id, which
     * also adds that id to highlightedBlockIds.
     */
    private final CodeGenerationRequest.CodeGeneratorCallback codeCallback =
            new CodeGenerationRequest.CodeGeneratorCallback() {
                @Override
                public void onFinishCodeGeneration(final String generatedCode) {
                    sendProgramJson(generatedCode);
                    highlightBlock("3345678", true, true);
                }

                @Override
                public void onFinishCodeGeneration(String generatedCode, String generatedJson) {
                    // The document is built by string concatenation, so generatedJson must already
                    // be a comma-separated run of JSON values. For example "{..},{..}" becomes
                    // {"app":"microCoding","actions":[{..},{..}]}.
                    String action = "{ \"app\":\"microCoding\", \"actions\":[" + generatedJson + "]}";
                    Log.d(TAG, "actionJson:\n");
                    int strLength = action.length();
                    // Android log entries have a length limit, so the document is logged in pieces
                    // of 2000 characters. For a length of 4500 the loop runs i = 0, 1, 2 and
                    // prints [0,2000), [2000,4000) and [4000,4500). For a length of exactly 4000
                    // the third piece is an empty substring.
                    int segmentSize = 2000;//piece size
                    for (int i = 0; i <= strLength / segmentSize; i++) {
                        int start = i * segmentSize;
                        int end = (i + 1) * segmentSize;
                        end = end < strLength ? end : strLength;
                        Log.d(TAG, action.substring(start, end));
                    }
                    sendCodeAndJson(generatedCode, action);
                    highlightBlock("3345678", true, true);
                }


            };

    /**
     * Application-wide ConnectionManager taken from KGApplication. Sends open channels on it for
     * the connection returned by findActiveConnection, or for the freshly connected relay
     * connection in the QR flow.
     */
    private ConnectionManager robotClient;

    /**
     * Application settings store. It is read for FACE_LIST, CONTACT and AUTHORIZE, and it is
     * written with each rebuilt face list.
     */
    private SettingsManager settingsStore;
    /**
     * Launch parameters from the intent extra "mc_mode_info". They are set once in applyModeInfo
     * and read throughout for level mode, project id and title.
     */
    private ModeInfo modeInfo;
    /**
     * Connection dialog reused by linkbtndo and the QR flow. showConnectionRetryDialog replaces it
     * with a new instance, so the QR callbacks update whichever instance the field holds at that
     * moment.
     */
    private ConnectionDialogFragment connectionDialog;
    /**
     * Ids of the blocks highlighted through highlightBlock. highlightAllBlock walks only these
     * ids. The set is cleared after a stop, a quit prompt or a passed level.
     */
    private Set<String> highlightedBlockIds;
    /**
     * Handler created in onCreate. It debounces passedLevelTask and spaces out the chained file
     * transfers in transferAndUpdateSources.
     */
    private Handler uiHandler;
    /**
     * A separate handler for parseContactsTask, so removing its callbacks never cancels a pending
     * level result on uiHandler.
     */
    private Handler contactHandler;
    /**
     * Delay in milliseconds for both debounced tasks. A new message that arrives within 500 ms
     * replaces the pending run.
     */
    private long retryDelayMs = 500;
    /**
     * Face names handed to the editor. The same list object is cleared and refilled rather than
     * replaced, so callers that kept the reference from getFaceList see later updates.
     */
    private List<String> faceList = new ArrayList<>();
    /**
     * Names last stored under FACE_LIST. They are seeded from settings in onCreate and rebuilt by
     * updateFaceList.
     */
    private List<String> savedFaceNames = new ArrayList<>();
    /**
     * Listener set by reloadFaceList and told about each successful face list parse; null while
     * none is registered.
     */
    private DataListener dataListener;
    /**
     * Raw contact JSON array from the latest message that carried contact_list. parseContactsTask
     * parses it after the debounce delay.
     */
    private String contactsJson = "";
    /**
     * True when the intent extra "isedit" is non-zero. It selects the save-aware branch of
     * onBackPressed and goes with showing the link and save items.
     */
    private boolean editMode = false;
    /**
     * Holds deployTimeoutTask. It is created during construction and emptied completely by
     * dismissDeployDialog.
     */
    private final Handler timeoutHandler = new Handler();
    /**
     * Written as a side effect of findActiveConnection: true when the chosen connection came from
     * the Internet list rather than the Wi-Fi list.
     */
    private boolean usingQrConnection = false;
    /**
     * Restart prompt that showRestartQuitDialog builds on first use and reuses for later quit
     * messages.
     */
    private AlertDialog restartDialog;

    /**
     * Non-cancelable progress dialogs. Null means none is showing, and their show methods use that
     * to avoid opening a second instance.
     */
    private ProgressDialogFragment checkingDialog = null;
    private ProgressDialogFragment deployDialog = null;

    /**
     * Order matters here. super.onCreate must build the editor before applyModeInfo touches the
     * toolbox, the level views and the workspace. robotClient and settingsStore must be set before
     * loadContactsFromRobot runs. The intent must carry extras with a ModeInfo under
     * "mc_mode_info".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        applyTransitionAnimation();
        applyModeInfo((ModeInfo) getIntent().getExtras().getSerializable("mc_mode_info"));
        this.robotClient = ((KGApplication) getApplication()).getConnectionManager();
        this.highlightedBlockIds = new HashSet<>();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        uiHandler = new Handler();
        contactHandler = new Handler();
        connectionDialog = new ConnectionDialogFragment();
        settingsStore = ((KGApplication) getApplication()).getSettings();
        // Face names saved by an earlier updateFaceList seed faceList, so the editor has names
        // before new contacts arrive. If the stored value is null, faceList stays empty.
        savedFaceNames = settingsStore.get(SettingKeys.FACE_LIST);
        if (savedFaceNames != null) {
            faceList.addAll(savedFaceNames);
        }
        // First contact query. onResume issues another one each time the screen returns.
        loadContactsFromRobot();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart mRestartMCDialog:" + restartDialog + " getResources().getConfiguration().orientation:" + getResources().getConfiguration().orientation);
        super.onStart();
    }


    /**
     * Three result sources are handled independently. Request 1003 carries a scanned code string
     * in the "qrResult" extra. Requests 1 and 2 mark a new picture or a new video as ready for
     * upload. Other request codes, and any result other than RESULT_OK, change nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
        switch (requestCode) {
            case 1003: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        String qrcodeString = data.getStringExtra("qrResult");
                        Logger.info("QR code result:" + qrcodeString);
                        handleQrCode(qrcodeString);
                        // The connection dialog closes as soon as the decode has started.
                        // Connection progress is reported later through setQrConnecting in the
                        // connect callbacks. Allowing state loss avoids an exception when the
                        // activity's state has already been saved.
                        connectionDialog.dismissAllowingStateLoss();
                    }
                }
            }
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "onActivityResult REQUEST_IMAGE_CAPTURE");
            // The "picture" preferences mark the file as updatable and not yet transferred.
            // onPause resets both flags, so these marks last only while this activity stays in the
            // foreground.
            SharedPreferences picturePrefs = getSharedPreferences("picture", 0);
            picturePrefs.edit().putBoolean("mc_block_type_file_updatable", true)
                    .putBoolean("mc_block_type_file_transferred", false).apply();
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "onActivityResult REQUEST_VIDEO_CAPTURE");
            SharedPreferences videoPrefs = getSharedPreferences("video", 0);
            videoPrefs.edit().putBoolean("mc_block_type_file_updatable", true)
                    .putBoolean("mc_block_type_file_transferred", false).apply();
        }
    }

    /**
     * Registration is paired with the unregister in onPause. EventBus rejects registering the same
     * subscriber twice, so dropping either half breaks the next resume. Level mode also refreshes
     * its views here, and the robot is asked again for its foreground app and its contacts.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        EventBus.getDefault().register(this);

        if (modeInfo.isLevelMode()) {
            updateInfo();
        }

        requestForegroundApp();

        loadContactsFromRobot();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        EventBus.getDefault().unregister(this);

        //reset file updatable
        SharedPreferences picturePrefs = getSharedPreferences("picture", 0);
        // Both media preference files go back to not updatable and transferred, undoing the marks
        // that onActivityResult set.
        picturePrefs.edit().putBoolean("mc_block_type_file_updatable", false)
                .putBoolean("mc_block_type_file_transferred", true).apply();
        SharedPreferences videoPrefs = getSharedPreferences("video", 0);
        videoPrefs.edit().putBoolean("mc_block_type_file_updatable", false)
                .putBoolean("mc_block_type_file_transferred", true).apply();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Pending debounced tasks and the deploy timeout are removed, so none of them runs against a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (uiHandler != null) {
            uiHandler.removeCallbacks(passedLevelTask);
        }
        if (contactHandler != null) {
            contactHandler.removeCallbacks(parseContactsTask);
        }
        timeoutHandler.removeCallbacks(deployTimeoutTask);
        super.onDestroy();
    }

    /**
     * Decides whether back can leave directly. In edit mode with an unsaved program (mIsSave
     * false) the user is always asked, with a variant that also stops playback. Otherwise a
     * playing program triggers a caution dialog, using the level variant in level mode outside
     * edit mode. When nothing blocks, an open navigation menu or flyout consumes the press first;
     * only then is the code stopped and the activity finished.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed, " + editMode);
        if (editMode) {
            if (mIsSave) {
                if (GetIsPlaying()) {
                    ShowCheckPlayDialog();
                } else {
                    if (onBackToCloseNavMenu()) {
                        return;
                    }
                    if (mBlockly.onBackToCloseFlyouts()) {
                        return;
                    }
                    stopCode();
                    super.onBackPressed();
                }
            } else {
                if (GetIsPlaying()) {
                    ShowCheckPlayAndSaveDialog();
                } else {
                    ShowCheckSaveDialog();
                }

            }
        } else {
            if (GetIsPlaying()) {
                if (modeInfo.isLevelMode()) {
                    showCheckPlayLevelDialog();
                } else {
                    ShowCheckPlayDialog();
                }
            } else {
                if (onBackToCloseNavMenu()) {
                    return;
                }
                if (mBlockly.onBackToCloseFlyouts()) {
                    return;
                }
                stopCode();
                super.onBackPressed();
            }
        }
    }

    /**
     * Needs CONTACT to be stored, since its id is sent as requestUser. When the send
     * completes, the coding player is started.
     */
    private Observable<Double> requestRobotInfo(Connection connection) {
        Logger.verbose(connection.getPeerAddress());
        Logger.verbose(connection.getPeerName());
        Logger.verbose("Request robot info");
        Contact contact = settingsStore.get(SettingKeys.CONTACT);
        Logger.verbose(contact.getId());
        // Returns the channel's progress Observable with side effects attached. On completion it
        // starts the player and marks the dialog as connecting. On error it requests a toast key
        // and clears the connecting state. handleQrCode subscribes to it.
        return robotClient.openChannel(connection)
                .withTarget("com.braririo.service.home.HomeService")
                .withParam("task", "GET_ROBOT_INFO")
                .withParam("sender", "com.braririo.android.kiwigarden.microcoding.MicroCodingActivity")
                .withParam("requestUser", contact.getId())
                .asObservable()
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        Logger.verbose("syncRobotInfo: Peer received request command");
                        startCodingPlayer();
                        connectionDialog.setQrConnecting(true);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.error("syncRobotInfo: Failed to send sync robot info command");
                        showToastKey("mc_toast_qr_robot_fail");
                        connectionDialog.setQrConnecting(false);

                    }
                });
    }

    /**
     * Parses a decrypted payload of "?"-separated key=value pairs into connection parameters.
     * Every pair is copied into the map as it stands. miboId, user, security_token and password
     * are also kept for validation. The call fails with WRONG_DATA_DEFAULT unless ScanQRUtils
     * accepts both the id and the token and both user and password are present.
     */
    private ParcelableStringMap parseRobotInfoFromQr(String data) throws MicroCodingActivity.QrDecodeException {
        // The stored access token read here is later sent as access_token.
        String userId = settingsStore.get(SettingKeys.AUTHORIZE).getAccessToken();
        String[] userList = data.split("\\?");
        ParcelableStringMap params = new ParcelableStringMap();
        String miboId = null;
        String userName = null;
        String password = null;
        String securityToken = null;
        for (String d : userList) {
            String[] kv = d.split("=");
            params.putValue(kv[0], kv[1]);
            switch (kv[0]) {
                case "miboId":
                    miboId = kv[1];
                    break;
                case "user":
                    userName = kv[1];
                    break;
                case "security_token":
                    securityToken = kv[1];
                    break;
                case "password":
                    password = kv[1];
                    break;
                default:
                    Log.d(TAG, "can't find mapping data:" + kv[0] + "[" + kv[1] + "]");
                    break;
            }
        }

        if (!ScanQRUtils.isValidCode(miboId) || !ScanQRUtils.isAllowed(securityToken) || userName == null || password == null) {
            throw new MicroCodingActivity.QrDecodeException(MicroCodingActivity.QrErrorType.WRONG_DATA_DEFAULT);
        }

        // The client id uses the third "-" part of the user name, up to the first "#". For a user
        // "u-v-42#z" this gives "42", and clientId becomes "2-<miboId>-42-<serial>" with the
        // device's Build.SERIAL.
        String[] userNameArray = userName.split("-");
        String userid = userNameArray[2];
        int index = userid.indexOf("#");
        userid = userid.substring(0, index);
        String clientId = String.format("2-%s-%s-%s", miboId, userid, Build.SERIAL);
        String access_token = userId;

        // Derived values are put after the loop, so they overwrite payload pairs that have the
        // same key. user, password and security_token are written back unchanged.
        params.putValue("access_token", access_token);
        params.putValue("clientId", clientId);
        params.putValue("device", Build.SERIAL);

        params.putValue("security_token", securityToken);
        params.putValue("user", userName);
        params.putValue("password", password);

        params.putValue("scheme", "wss://");
        params.putValue("port", Integer.toString(9900));

        Log.d(TAG, "scheme:" + "wss://");
        Log.d(TAG, "port:" + Integer.toString(9900));

        Logger.debug("miboId = " + miboId + ", userName " + userName + ", clientid = " + clientId + ",Build.SERIAL = " + Build.SERIAL);

        return params;

    }

    /**
     * Turns a scanned code into a relay connection. The text after "?data=" must be at least 10
     * characters long. Its first AesCrypto.getSecretLength() characters are the key, and the rest
     * is the base64 cipher text. A null decryption or a parse failure ends the attempt with only a
     * log entry. Otherwise ConnectionManager.connect starts over the Internet network type with
     * the parsed parameters.
     */
    private void handleQrCode(String code) {
        final ParcelableStringMap stringsData;
        Logger.debug("code length: " + code.length());
        int posStart = code.indexOf("?data=");
        code = code.substring(posStart + "?data=".length());
        if (code.length() < 10) {
            Logger.warn("Cipher text length is too short");
            return;
        }

        String secret = code.substring(0, AesCrypto.getSecretLength());
        String b64Data = code.substring(AesCrypto.getSecretLength());
        String decrypted = AesCrypto.decrypt(b64Data, secret);
        if (decrypted == null) return;
        // Only the decrypted text after its first "?" is parsed, so any prefix before it is
        // dropped. With no "?", indexOf gives -1 and substring(0) keeps the whole text.
        int dataStart = decrypted.indexOf("?");
        String dataSource = decrypted.substring(dataStart + 1);
        Logger.debug("dataSource length: " + dataSource.length());

        try {
            stringsData = parseRobotInfoFromQr(dataSource);
        } catch (MicroCodingActivity.QrDecodeException e) {
            Logger.error("generateConnectParams error : " + e.toString());
            return;
        }

        // The callbacks only switch the dialog's connecting state, except onConnected. That one
        // stores the connection in the application and sends the robot-info request. Errors from
        // that request are swallowed by onErrorComplete after its own doOnError handling has run.
        robotClient.connect(NetworkType.Internet, "relay.example", stringsData, new ConnectionManager.ConnectCallback() {
            @Override
            public void onConnected(Connection connection) throws Exception {
                Logger.debug("onConnected " + connection);
                connectionDialog.setQrConnecting(true);
                ((KGApplication) getApplication()).setConnection(connection);
                requestRobotInfo(connection).ignoreElements().onErrorComplete().subscribe();
            }

            @Override
            public void onDisconnected(Connection connection) throws Exception {
                Logger.debug("onDisconnected" + connection);
                connectionDialog.setQrConnecting(false);
            }

            @Override
            public void onError(Connection connection, int errorCode) throws Exception {
                Logger.error("onError " + connection + " errorCode: " + errorCode);
                connectionDialog.setQrConnecting(false);
            }
        });
    }

    /**
     * Applies ModeInfo to the editor chrome and chooses the initial content. Level mode hides the
     * icon, loads the level major and picks the starting minor. Free mode shows the chosen icon,
     * hides the level progress view, and loads either the saved or sample workspace or the default
     * one.
     */
    private void applyModeInfo(ModeInfo modeInfo) {
        Log.d(TAG, "modeInfo:" + new Gson().toJson(modeInfo));

        this.modeInfo = modeInfo;
        setHintItemShow(this.modeInfo.isHintItemShow());

        // A missing "isedit" extra defaults to 0, which leaves edit mode off and the link and save
        // items untouched.
        int editTag = getIntent().getExtras().getInt("isedit", 0);
        if (editTag != 0) {
            setLinkShow(this.modeInfo.isShowLink());
            setSaveShow(this.modeInfo.isShowSave());
            editMode = true;
        }

        setActionBarTitle(this.modeInfo.getTitle());

        supportInvalidateOptionsMenu();

        if (this.modeInfo.isLevelMode()) {
            getIcon().setVisibility(View.GONE);
            setLevelMajor(this.modeInfo.getLevelMajor());
            // The starting minor is the last one in an unbroken run of accessible minors from the
            // start, but a passed final minor restarts at 0. For accessibility [true, true, false,
            // true] the loop stops at index 2 and picks 1. If the last minor is passed, 0 is used
            // instead.
            int latestLevelIdx = 0;
            for (int i = 0; i < this.modeInfo.getLevelMajor().getLevelMinors().length; i++) {
                if (this.modeInfo.getLevelMajor().getLevelMinors()[i].isAccessible()) {
                    latestLevelIdx = i;
                } else {
                    break;
                }
            }
            if (this.modeInfo.getLevelMajor().getLevelMinors()[this.modeInfo.getLevelMajor().getLevelMinors().length - 1].isPass()) {
                latestLevelIdx = 0;
            }
            Log.d(TAG, "minorNow:" + latestLevelIdx);
            setLevelMinorNow(latestLevelIdx);
            setLevelHintFile(this.modeInfo.getLevelMajor().getLevelMinors()[getLevelMinorNow()].getHint());
        } else {
            getIcon().setVisibility(View.VISIBLE);
            int resId = modeInfo.getIconResourceId();
            // getIconResourceId serves as an index into the img_mc_program_choice_new resource
            // array, and the array entry is the icon that is shown.
            setActionBarIcon(ResourceArrayCache.getResourceIntArray(getResources(), R.array.img_mc_program_choice_new)[resId]);
            mBlockly.getController().getLevelProgressFragment().getView().setVisibility(View.GONE);

        }

        setSaveFile(this.modeInfo.isSaveFile());

        // Init workspace, only exists for non-level mode.
        if (!this.modeInfo.isLevelMode()) {
            reloadToolbox();
            // Load the saved or sample workspace, if any
            if (this.modeInfo.getInitWorkspaceFile() != null) {
                String tempDir = FileUtils.getProjectDirPath(getApplicationContext(), this.modeInfo.getProjectId());
                // Sample programs load from the sample folder; others load from their own
                // project directory.
                onLoadWorkspace(this.modeInfo.isFromSample() ? MediaDirs.getSampleDir(this).getAbsolutePath() : tempDir, this.modeInfo.getInitWorkspaceFile());
            } else {
                onLoadInitialWorkspace();
            }
        }
    }

    /**
     * Reads an optional boolean extra. When it is true, the default transition is replaced with
     * the slide animations. A null intent or missing extras keep the default transition.
     */
    protected void applyTransitionAnimation() {
        // Optional transition animation when the activity is opened.
        if (getIntent() != null && getIntent().getExtras() != null) {
            boolean isAnimationEnabled = getIntent().getExtras().getBoolean(
                    "animation_between_activity_key",
                    false);
            if (isAnimationEnabled) {
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }
    }

    /**
     * Resets the workspace and loads the bundled initial workspace XML. A read or parse failure is
     * rethrown as IllegalStateException, so the failure propagates out of the calling lifecycle
     * method instead of leaving an empty editor.
     */
    @Override
    protected void onLoadInitialWorkspace() {
        try {
            Log.d(TAG, "onLoadInitialWorkspace");
            getController().resetWorkspace();
            getController().loadWorkspaceContents(getAssets().open("blockly/mock_block_initial_workspace.xml"));
        } catch (IOException | BlockLoadingException e) {
            Log.e(TAG, "Couldn't load initial workspace.", e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected List<String> getBlockDefinitionsJsonPaths() {
        return BlockDefinitions.getJsonPaths(getResources());
    }

    /**
     * Maps the locale-specific block_assets_path string to a toolbox asset. The prefix changes
     * from block- to blockly-, so "block-ja-rJP" gives "blockly-ja-rJP/toolbox.xml". "block" and
     * any unknown value fall back to "blockly/toolbox.xml".
     */
    @Override
    protected String getToolboxContentsXmlPath() {
        Log.d(TAG, "getToolboxContentsXmlPath getResources().getString(R.string.block_assets_path):" + getResources().getString(R.string.block_assets_path));
        String result;
        switch (getResources().getString(R.string.block_assets_path)) {
            case "block-zh-rCN":
                result = "blockly-zh-rCN/toolbox.xml";
                break;
            case "block-zh-rTW":
                result = "blockly-zh-rTW/toolbox.xml";
                break;
            case "block-en-rUS":
                result = "blockly-en-rUS/toolbox.xml";
                break;
            case "block-ja-rJP":
                result = "blockly-ja-rJP/toolbox.xml";
                break;
            case "block-ko-rKR":
                result = "blockly-ko-rKR/toolbox.xml";
                break;
            case "block":
            default:
                result = "blockly/toolbox.xml";
                break;
        }
        return result;
    }


    @Override
    protected List<String> getGeneratorsJsPaths() {
        return generatorsJsPaths;
    }

    @Override
    protected CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback() {
        return codeCallback;
    }

    /**
     * The link button toggles. A connected robot gets the disconnect dialog; otherwise the
     * connection dialog is shown, and it is recreated only when the field is null.
     */
    @Override
    protected void linkbtndo() {
        if (isConnectedToRobot()) {
            DisconnectDialogFragment.newInstance().show(getSupportFragmentManager(), "MC_ROBOT_DISCONNECT_FRAGMENT");
        } else {
            if (connectionDialog == null) {
                connectionDialog = new ConnectionDialogFragment();
            }
            connectionDialog.show(getSupportFragmentManager(), "MC_ROBOT_CONNECTION_DIALOG");
        }
        return;
    }

    /**
     * Connection state here comes from the RobotConnectionManager singleton, whereas checkConnect
     * looks at ConnectionManager's connection lists.
     */
    public boolean isConnectedToRobot() {
        RobotConnectionManager manager = RobotConnectionManager.getInstance(this);
        boolean isConnected = manager.isConnected();
        return isConnected;
    }

    /**
     * Marks the program as saved and shows the save dialog. It then writes the metadata summary
     * and the script into the project directory and asks ProgramListRepository for the program
     * list again. The mIsSave flag set here is what lets onBackPressed leave edit mode without a
     * prompt.
     */
    @Override
    protected void savebtndo() {
        mIsSave = true;
        (new SaveDialog()).show(this.getSupportFragmentManager(), "SAVE_DIALOG");
        // Although named like a file, this variable holds the project directory path, which serves
        // as the parent directory for both files.
        String fileName = FileUtils.getProjectDirPath(this, modeInfo.getProjectId());
        saveProgramRecord(fileName, AppConstants.metadataFileName, modeInfo);
        onSaveFile(fileName, AppConstants.scriptFileName);
        ProgramListRepository.getInstance(this).getProgramList(true);
    }

    /**
     * Leaving without saving deletes the program's database record when no script file exists for
     * it, so a new program that was never saved leaves no entry behind. Cancel only dismisses the
     * dialog.
     */
    @Override
    protected void ShowCheckSaveDialog() {
        final CautionDialog dialog = new CautionDialog();
        dialog.description = this.getResources().getString(R.string.caution_not_save);
        dialog.setListener(new CautionDialog.ButtonListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onExit() {
                if (!hasSavedFile()) {
                    deleteProgramRecord();
                }
                MicroCodingNewProgramActivity.this.finish();
            }
        });
        dialog.show(this.getSupportFragmentManager(), "MC_ROBOT_CHECK_SAVE");
    }

    /**
     * Same exit path as ShowCheckSaveDialog, but it also stops the running code before finishing.
     */
    @Override
    protected void ShowCheckPlayAndSaveDialog() {
        final CautionDialog dialog = new CautionDialog();
        dialog.description = this.getResources().getString(R.string.caution_is_playing_and_not_save);
        dialog.setListener(new CautionDialog.ButtonListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onExit() {
                if (!hasSavedFile()) {
                    deleteProgramRecord();
                }
                MicroCodingNewProgramActivity.this.stopCode();
                MicroCodingNewProgramActivity.this.finish();
            }
        });
        dialog.show(this.getSupportFragmentManager(), "MC_ROBOT_CHECK_SAVE");
    }

    /**
     * Exit stops the code, deletes the record only when no script file exists, and finishes. The
     * dialog tag is shared with the save variants.
     */
    @Override
    protected void ShowCheckPlayDialog() {
        final CautionDialog dialog = new CautionDialog();
        dialog.description = this.getResources().getString(R.string.caution_is_playing);
        dialog.setListener(new CautionDialog.ButtonListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onExit() {
                if (!hasSavedFile()) {
                    deleteProgramRecord();
                }
                MicroCodingNewProgramActivity.this.stopCode();
                MicroCodingNewProgramActivity.this.finish();
            }
        });
        dialog.show(this.getSupportFragmentManager(), "MC_ROBOT_CHECK_SAVE");
    }

    /**
     * Level variant. Exit stops the code and finishes without checking for a saved script or
     * deleting any program record.
     */
    protected void showCheckPlayLevelDialog() {
        final CautionDialog dialog = new CautionDialog();
        dialog.description = this.getResources().getString(R.string.caution_is_playing);
        dialog.setListener(new CautionDialog.ButtonListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onExit() {
                MicroCodingNewProgramActivity.this.stopCode();
                MicroCodingNewProgramActivity.this.finish();
            }
        });
        dialog.show(this.getSupportFragmentManager(), "MC_ROBOT_CHECK_LEVEL_PLAY");
    }

    /**
     * A script counts as saved if the script file exists either in the directory named by the
     * project id or in the one named by the title.
     */
    private boolean hasSavedFile() {
        File msgJsonFile = new File(FileUtils.getProjectDir(this, modeInfo.getProjectId()), AppConstants.scriptFileName);
        File tempMsgJsonFile = new File(FileUtils.getProjectDir(this, modeInfo.getTitle()), AppConstants.scriptFileName);
        if (msgJsonFile.exists() || tempMsgJsonFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Deletes the first MCProgram that matches the project id, or that matches the title when the
     * id is null. The query runs on the io scheduler and its results arrive on the main thread,
     * where they are only logged. Callers do not wait for it before finishing.
     */
    private void deleteProgramRecord() {
        RxDataStore store = ((KGApplication) this.getApplication()).getDataStore();
        Log.d(TAG, "[Robin]before deleteMCProgramDb: " + store.toString());
        store.where(MCProgram.class)
                .deleteFirst(new Condition.Builder() {
                    @Override
                    public Condition setup(Condition condition) {
                        Log.d(TAG, "[Robin] deleteMCProgramDb name: " + modeInfo.getTitle());
                        if (modeInfo.getProjectId() != null) {
                            return condition.equalTo("id", modeInfo.getProjectId());
                        } else {
                            return condition.equalTo("name", modeInfo.getTitle());
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isDone) {
                        Log.d(TAG, "[cccc]accept : " + isDone);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Logger.info("Failed to delete program", throwable);
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        Logger.verbose("Finished delete program");
                    }
                });
    }

    /**
     * Unhighlights all recorded blocks, forgets them and tells the player to stop. When called on
     * the UI thread, runOnUiThread runs the unhighlight loop at once, so the loop finishes before
     * clear() empties the set.
     */
    @Override
    protected void onStopCode() {
        Log.d(TAG, "onStopCode");
        highlightAllBlock(false);
        highlightedBlockIds.clear();
        sendStopCommand();
    }

    /**
     * Reports whether a chosen connection exists and is alive. As a side effect, a live connection
     * also receives a foreground-app request.
     */
    @Override
    public boolean checkConnect() {
        Boolean ret = Boolean.valueOf(false);
        if (findActiveConnection() != null && findActiveConnection().isAlive()) {
            requestForegroundApp();
            ret = Boolean.valueOf(true);
        }

        return ret.booleanValue();
    }

    /**
     * Does nothing while connected. Otherwise a play attempt shows a fresh connection dialog, and
     * other callers only trigger a local broadcast carrying CONNECTION_STATE_DISCONNECT for any
     * receiver of that action.
     */
    @Override
    public void showConnectionDialog(boolean fromPlay) {
        Intent intent = new Intent();
        intent.setAction("com.braririo.android.kiwigarden.microcoding.MicroCodingActivity");
        intent.putExtra("CONNECTION_STATE_TAG", "CONNECTION_STATE_DISCONNECT");
        if (!checkConnect()) {
            if (fromPlay) {
                ConnectionDialogFragment dialog = new ConnectionDialogFragment();
                dialog.show(this.getSupportFragmentManager(), "MC_ROBOT_CONNECTION_DIALOG");
            } else {
                LocalBroadcastManager.getInstance(this.getBaseContext()).sendBroadcast(intent);
            }
        } else {
            Log.d(TAG, "has connect: ");
        }

    }

    /**
     * Maps a key to a short toast on the UI thread, so send callbacks on any thread can call it.
     * Keys other than the three listed produce no toast.
     */
    private void showToastKey(final String stringKey) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (stringKey) {
                    case "mc_toast_success":
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.micro_coding_toast_success), Toast.LENGTH_SHORT).show();
                        break;
                    case "mc_toast_fail":
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.micro_coding_toast_fail), Toast.LENGTH_SHORT).show();
                        break;
                    case "mc_toast_lost":
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.micro_coding_toast_lost), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * With EventBus's default thread mode, this handler runs on the posting thread. That is why
     * the handlers below hop to the UI thread or post to a Handler before touching views.
     */
    @Subscribe
    public void onEvent(PresenterEvent event) {
        Log.d(TAG, "MicroCodingNewProgramPresenterEvent");
        Message2 message = event.getRequest();
        handleRobotMessage(message);
    }

    /**
     * Processes one robot message in three independent passes: the action switch, then the
     * optional package and class fields, then an optional contact_list. A single message can
     * trigger all three.
     */
    private void handleRobotMessage(Message2 message) {
        String action = message.getContentString("action");
        Log.d(TAG, "onReceiveMessage action:" + action);
        // A message without "action" is handled like an unknown action. Unknown actions fall
        // through, and the package and contact_list checks below still run.
        switch (action == null ? "" : action) {
            case "HIGHLIGHT_BLOCK":
                // HIGHLIGHT_BLOCK carries a block id and two flags. An empty id clears the
                // highlights instead.
                String blockId = message.getContentString("blockId");
                boolean isHighlight = message.getContentBoolean("isHighlight");
                boolean isAnswer = message.getContentBoolean("isAnswer");
                highlightBlockCommand(blockId, isHighlight, isAnswer);
                break;
            case "IS_PASSED":
                // The latest pass result is stored and acted on after a 500 ms debounce. Each
                // IS_PASSED message cancels the pending run, so only the last value within that
                // window is shown.
                levelPassed = message.getContentBoolean("isPassed");
                uiHandler.removeCallbacks(passedLevelTask);
                uiHandler.postDelayed(passedLevelTask, retryDelayMs);
                break;
            case "PREVIEW_PLAYING":
                setPreviewPlaying();
                break;
            case "PREVIEW_STOPPED":
                setPreviewStopped();
                break;
            // MC_QUIT_PREPARE is answered with DISABLE_QUIT. MC_QUIT marks the player inactive, so
            // sendCodeAndJson keeps the next code as pending. MC_START reverses this and resends
            // any pending code.
            case "MC_QUIT_PREPARE":
                sendDisableQuit();
                break;
            case "MC_QUIT":
                showRestartQuitDialog();
                active = false;
                break;
            case "MC_START":
                loadContactsFromRobot();
                hideRestartQuitDialog();
                active = true;
                flushPendingCode();
                break;

            case "REQUEST_RESOURCE":
                // srcList is a comma-separated file list; for example "a.png,b.wav" becomes
                // ["a.png", "b.wav"]. It is copied into an ArrayList because
                // transferAndUpdateSources removes entries as it goes, and a fixed-size
                // Arrays.asList list rejects removal.
                String files = message.getContentString("srcList");
                String[] info = files.split(",");
                List<String> fileList = new ArrayList<String>(Arrays.asList(info));
                FeatureConfig config = RobotConnectionManager.getInstance(this).getMcInfo();
                // When the robot's FeatureConfig reports deploy_assets_zip, it receives one zip
                // with all requested files; otherwise the files go one at a time.
                if (config != null && config.hasFeature("deploy_assets_zip")) {
                    transferDeployPack(fileList);
                } else {
                    transferAndUpdateSources(modeInfo.getProjectId(), fileList);
                }
                break;

            case "REQUEST_DEPLOY":
                // REQUEST_DEPLOY opens the blocking deploy dialog and DEPLOY_COMPLETED closes it.
                // The dialog's own 3-minute timeout covers a completion message that never
                // arrives.
                showDeployDialog();
                break;

            case "DEPLOY_COMPLETED":
                dismissDeployDialog();
                break;
            case "PROGRAM_STOP":
                // PROGRAM_STOP removes the block highlights and switches the editor to its stopped
                // state, but it keeps the recorded ids.
                highlightAllBlock(false);
                setStopStatus();
                break;
        }
        // A non-empty package field decides what happens to the player. Inside the coding player
        // package, any class other than the listed activity restarts the player, while that
        // activity only closes the restart prompt. The two other listed packages also start the
        // player. Any other package shows the restart prompt.
        String packageName = message.getContentString("package");
        if (packageName != null && !packageName.isEmpty()) {
            packageName = message.getContentString("package");
            String className = message.getContentString("class");
            Log.d(TAG, "onReceiveMessage packageName" + packageName);
            if (packageName != null && !packageName.isEmpty()) {

                // Update contacts
                loadContactsFromRobot();

                switch (packageName) {
                    case "com.braririo.app.microcoding":
                        if (!"com.braririo.app.microcoding.micro.MicroActivity".equals(className)) {
                            startCodingPlayer();
                        } else {
                            hideRestartQuitDialog();
                        }
                        break;

                    case "com.braririo.app.facepresenter":
                    case "com.braririo.app.home":
                        startCodingPlayer();
                        break;
                    default:
                        showRestartQuitDialog();
                        break;
                }
            }
        }
        // Contacts are parsed twice. Gson fills ContactsHelper right away, together with the
        // token. The debounced parseContactsTask later rebuilds the face list from the same JSON.
        // A Gson failure is only logged and does not stop the face list update.
        String contactString = message.getContentString("contact_list");
        if (contactString != null && !contactString.isEmpty()) {
            contactsJson = message.getContentString("contact_list");
            String mListStr2 = message.getContentString("token");
            ContactsHelper.getInstance().mToken = mListStr2;
            Log.d(TAG, "test4: " + mListStr2);
            Gson gson = new Gson();
            Contact[] contact = null;
            Log.d(TAG, "test2: " + contactsJson);
            try{
                contact = gson.fromJson(contactsJson, Contact[].class);
                ContactsHelper.getInstance().SetContact(contact);
                Log.d(TAG, "test3: " + ContactsHelper.getInstance().mContacts.length);
                for (Contact contacts : contact) {
                    Log.d(TAG,"people: "+contacts.getNickName()+"path:" + contacts.getAvatarPath() );
                }
            }catch (Exception e) {
                Log.d(TAG, "haserror: " + e);
            }
            Log.d(TAG, "ContactsHelper: " + ContactsHelper.getInstance().mContacts.length);
            Log.d(TAG, "test num2: " + contact);
            Log.d(TAG, "ReceiveDataCallback: mListStr4:" + contactsJson + "contacts:" + ContactsHelper.getInstance().mContacts.length);
            if (contactsJson != null && !contactsJson.isEmpty()) {
                // Restarting the 500 ms delay means that a burst of contact messages leads to a
                // single updateFaceList call with the latest JSON.
                contactHandler.removeCallbacks(parseContactsTask);
                contactHandler.postDelayed(parseContactsTask, retryDelayMs);
            }
        }
    }

    /**
     * Runs on contactHandler and reads the current contactsJson field when it runs, not the value
     * at the time it was posted.
     */
    private Runnable parseContactsTask = new Runnable() {
        @Override
        public void run() {
            updateFaceList(contactsJson);
        }
    };

    /**
     * Tracks whether the coding player on the robot is running; it is false between MC_QUIT and
     * MC_START.
     */
    boolean active = true;
    /**
     * Set while code generated during an inactive player waits in pendingXml and pendingJson to be
     * resent by flushPendingCode.
     */
    boolean hasPendingCode = false;
    private String pendingXml;
    private String pendingJson;

    /**
     * Resends the pending code. Because active is already true when MC_START calls this,
     * sendCodeAndJson clears hasPendingCode, so the code goes out once.
     */
    private void flushPendingCode() {
        if (hasPendingCode) {
            sendCodeAndJson(pendingXml, pendingJson);
        }
    }

    private int retryCount = 0;

    /**
     * Collects the requested project files into a fresh deploy_pack cache folder, zips that
     * folder's top-level entries into deploy.zip and sends it with type assets. Names that resolve
     * outside the project folder or the deploy folder are skipped, and so are files that fail to
     * copy. The folder and the zip are deleted after success or after a packing failure. After a
     * failed transfer they remain until the next call clears them.
     */
    private void transferDeployPack(final List<String> fileList) {
        final String TAG = "MicroCodingNewProgAct";
        Log.d(TAG, "transferDeployPack: " + fileList);
        final File deployDir = new File(getCacheDir(), "deploy_pack");
        // Clearing and recreating the folder first keeps files from an earlier request out of this
        // zip.
        FileUtils.deleteDirectory(deployDir);
        deployDir.mkdirs();
        File projectDir = new File(getProjectDir(modeInfo.getProjectId()));
        // This return comes after the folder reset, so it leaves an empty deploy_pack folder and
        // sends nothing.
        if (!projectDir.exists() || fileList == null || fileList.isEmpty()) {
            return;
        }
        for (String fileString : fileList) {
            File sourceFile = new File(projectDir, fileString);
            File targetFile = new File(deployDir, fileString);
            if (!isInsideDir(projectDir, sourceFile) || !isInsideDir(deployDir, targetFile)) {
                Log.e(TAG, "Skip file outside project folder: " + fileString);
                continue;
            }
            try {
                FileUtils.copyFile(sourceFile, targetFile);
            } catch (IOException e) {
                Log.e(TAG, "Could not copy file: " + fileString);
            }
        }
        // pack files
        final File deployZip = new File(getCacheDir(), "deploy.zip");
        FileUtils.deleteFile(deployZip);
        try {
            ZipUtils.zipFiles(Arrays.asList(deployDir.listFiles()), deployZip);
        } catch (Exception e) {
            Log.e(TAG, "Could pack deploy.zip: " + e);
            FileUtils.deleteDirectory(deployDir);
            FileUtils.deleteFile(deployZip);
            return;
        }
        transferFile(deployZip.getAbsolutePath(), deployZip.getName(), "assets", new TransferCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "transferDeployPack completed");
                FileUtils.deleteDirectory(deployDir);
                FileUtils.deleteFile(deployZip);
            }

            @Override
            public void onProgress(double percent) {
                Log.d(TAG, "transferDeployPack onProgress: " + Math.round(percent));
            }

            @Override
            public void onFail(Throwable throwable) {
                Log.e(TAG, "Could transfer deploy.zip: " + throwable);
            }
        });
    }

    /**
     * Sends the requested files one by one. It transfers the first name; on success it waits 150
     * ms, sends an UPDATE for that file, removes it from the list and recurses on the rest. A name
     * outside the project, a file missing on disk, or a transfer failure (which is only logged)
     * ends the whole chain.
     */
    @Deprecated
    private void transferAndUpdateSources(final String projectId, final List<String> fileNames) {
        String firstFileName = fileNames.get(0);
        final String TAG = "MicroCodingNewProgAct";
        Log.d(TAG, "transferAndUpdateSrc: " + firstFileName);
        File projectFolder = new File(getProjectDir(projectId));
        File fileFolder = new File(projectFolder, firstFileName);
        String SrcFilePath = "";
        String type = "";
        if (!isInsideDir(projectFolder, fileFolder)) {
            Log.e(TAG, "File outside project folder: " + firstFileName);
            return;
        }
        if (!fileFolder.exists()) {
            return;
        }
        // Media names get a temporary name built from the digit before the first dot, minus one.
        // For "picture3.jpg" the dot is at index 8, substring(7, 8) is "3", and the result is
        // temp_picture2.jpg with type picture. "record1.m4a" gives temp_audio0.m4a with type
        // audio. Any other name is sent as assets under its own name.
        if (firstFileName.contains("record") || firstFileName.contains("picture") || firstFileName.contains("video")) {
            int index = firstFileName.indexOf(".");
            // Without a dot, the last character of the name is read as the digit.
            if (index < 0) {
                index = firstFileName.length();
            }
            int mcode_img_list = Integer.valueOf(firstFileName.substring(index - 1, index)) - 1;
            if (firstFileName.contains("record")) {
                SrcFilePath = "temp_audio" + mcode_img_list + ".m4a";
                type = "audio";
            } else if (firstFileName.contains("picture")) {

                SrcFilePath = "temp_picture" + mcode_img_list + ".jpg";
                type = "picture";

            } else if (firstFileName.contains("video")) {
                SrcFilePath = "temp_video" + mcode_img_list;
                type = "video";

            }
        } else {
            type = "assets";
            SrcFilePath = firstFileName;
        }
        // The source file's modification time is taken before the transfer, and the UPDATE sends
        // it as srcTimeStamp.
        Date date = new Date(fileFolder.lastModified());
        Log.d(TAG, "SrcFilePath:" + SrcFilePath);
        Log.d(TAG, "type:" + type);
        Log.d(TAG, "recordFile.getAbsolutePath():" + fileFolder.getAbsolutePath());
        final String filePathStr = SrcFilePath;
        final String typeStr = type;
        final Date modified = date;
        transferFile(fileFolder.getAbsolutePath(), SrcFilePath, type, new TransferCallback() {
            @Override
            public void onSuccess() {
                // The delayed runnable runs through uiHandler, so removing the entry and starting
                // the next transfer happen there, one file at a time.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "transferFile " + fileNames.get(0) + " OK:" + modified.getTime());
                        sendUpdateFile("", filePathStr, fileNames.get(0), typeStr, modified.getTime());

                        // continue with the next file
                        fileNames.remove(0);
                        if (fileNames.size() > 0) {
                            transferAndUpdateSources(projectId, fileNames);
                        } else {
                            Log.d(TAG, "transfer File all complete!!");
                        }
                    }
                }, 150);

            }


            @Override
            public void onProgress(double percent) throws Exception {
                Log.d(TAG, "--transferAndUpdateSrc----onProgress:" + percent);
            }

            @Override
            public void onFail(Throwable throwable) throws Exception {
                Log.e(TAG, "--transferAndUpdateSrc----onFail:" + throwable.getMessage());
            }
        });
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The added
     * separator means that neither the directory itself nor a sibling with a longer name, such as
     * /p2 against /p, counts as inside. For dir /p, the name ../x resolves to /x and is rejected.
     * Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rebuilds the face list from a contacts JSON array, keeping the nickName of each contact that
     * has a positive faceId or has isRecognized set. A contact that meets both conditions is added
     * once. The result is stored under FACE_LIST, copied into faceList and passed to the listener.
     * On a JSON error savedFaceNames is already empty, but faceList and the stored setting keep
     * their previous contents.
     */
    private void updateFaceList(String contactsJson) {
        if (savedFaceNames == null) {
            savedFaceNames = new ArrayList<>();
        } else {
            savedFaceNames.clear();
        }
        try {
            JSONArray jArr = new JSONArray(contactsJson);
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject contact = jArr.optJSONObject(i);
                if (contact.optInt("faceId") > 0) {
                    savedFaceNames.add(contact.optString("nickName"));
                } else if (contact.optBoolean("isRecognized")) {
                    savedFaceNames.add(contact.optString("nickName"));
                }
            }
            settingsStore.put(SettingKeys.FACE_LIST, savedFaceNames);
            faceList.clear();
            faceList.addAll(savedFaceNames);
            if (dataListener != null) dataListener.onChange(faceList);
        } catch (JSONException e) {
            Logger.info("Failed to parse contacts", e);
            return;
        }
        Log.d(TAG, "ReceiveDataCallback: mFaceList:" + faceList);
    }

    /**
     * Returns the shared list immediately. When the list is empty, it also starts a contact query
     * whose result later fills the same list.
     */
    @Override
    public List<String> getFaceList() {
        Log.d(TAG, "getFaceList: mFaceList:" + faceList);
        if (faceList.isEmpty()) {
            loadContactsFromRobot();
        }
        return faceList;
    }

    /**
     * The listener is stored before the query, so the next face list update reaches it.
     */
    @Override
    public void reloadFaceList(DataListener l) {
        Log.d(TAG, "reload face list");
        this.dataListener = l;
        loadContactsFromRobot();
    }

    @Override
    public void removeDataListener() {
        if (dataListener != null) {
            dataListener = null;
        }
    }

    /**
     * Runs on uiHandler after the IS_PASSED debounce, using the last stored levelPassed value.
     */
    private Runnable passedLevelTask = new Runnable() {
        @Override
        public void run() {
            showPassedIfLevel(levelPassed);
        }
    };

    /**
     * Clears all highlights when the id is null or empty. Otherwise it highlights the block, and
     * when the message is not an answer mark it also sets the editor's stop status on the UI
     * thread.
     */
    private void highlightBlockCommand(final String blockId, final boolean isHighlight, final boolean isAnswer) {
        Log.d(TAG, "highlightBlockCmd blockId:" + blockId + " isHighlight:" + isHighlight + " isAnswer:" + isAnswer);

        if (blockId == null || blockId.isEmpty()) {
            highlightAllBlock(false);
            return;
        }

        highlightBlock(blockId, isHighlight, isAnswer);

        if (!isAnswer) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStopStatus();
                }
            });
        }
    }

    /**
     * Last isPassed value received from the robot; passedLevelTask reads it.
     */
    private boolean levelPassed;

    /**
     * Does nothing outside level mode or when the level was not passed. Otherwise it stops
     * playback, clears the highlights and shows the base class's passed dialog on the UI thread.
     */
    private void showPassedIfLevel(boolean passed) {
        Log.d(TAG, "passedLevel mModeInfo.isLevelMode():" + modeInfo.isLevelMode() + " isLevelPassed:" + passed);
        if (modeInfo.isLevelMode() && passed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setStopStatus();
                    highlightAllBlock(false);
                    highlightedBlockIds.clear();
                    showPassedDialog();

                }
            });
        }
    }

    /**
     * The preview state lives in a preferences file whose name matches its one key.
     */
    private void setPreviewPlaying() {
        getSharedPreferences("mc_block_preview_is_playing", 0).edit().putBoolean("mc_block_preview_is_playing", true).apply();
    }

    private void setPreviewStopped() {
        getSharedPreferences("mc_block_preview_is_playing", 0).edit().putBoolean("mc_block_preview_is_playing", false).apply();
    }

    /**
     * Records the current minor as passed and writes the whole LevelAll back to the microcoding
     * preferences as JSON. The next minor becomes accessible. The major counts as passed only when
     * all its minors are, and a passed major unlocks the next major. Example: with three minors
     * where only the first is passed, passing index 1 unlocks index 2; index 2 is not yet passed,
     * so the major stays unpassed.
     */
    @Override
    protected void updateLevelAll() {
        Type type = new TypeToken<LevelAll>() {
        }.getType();
        SharedPreferences sp = getApplicationContext().getSharedPreferences("microcoding", 0);
        LevelAll levelAll = (LevelAll) new Gson().fromJson(sp.getString("level_progress", null), type);
        int levelMinorNow = getLevelMinorNow();
        LevelMinor[] minors = getLevelMajor().getLevelMinors();
        minors[levelMinorNow].setPass(true);
        if (levelMinorNow < minors.length - 1) {
            minors[levelMinorNow + 1].setAccessible(true);
        }

        LevelMajor major = getLevelMajor();
        LevelMajor[] majors = levelAll.getLevelMajors();
        // Major numbers are 1-based, so major 1 sits at index 0 of the LevelMajor array.
        int majorNow = major.getLevelMajor() - 1;
        // The loop sets pass to true after each passed minor and to false at the first unpassed
        // one, so the final value is true exactly when every minor is passed. An empty array
        // leaves the flag unchanged.
        for (int i = 0; i < minors.length; i++) {
            if (!minors[i].isPass()) {
                major.setPass(false);
                break;
            }
            major.setPass(true);
        }

        // The edited major replaces the entry loaded from preferences, so the changes made through
        // getLevelMajor() are the ones that get saved.
        levelAll.getLevelMajors()[majorNow] = major;
        if (major.isPass() && majorNow < majors.length - 1) {
            majors[majorNow + 1].setAccessible(true);
        }
        Log.d(TAG, "new Gson().toJson(levelAll)):" + new Gson().toJson(levelAll));
        sp.edit().putString("level_progress", new Gson().toJson(levelAll)).apply();
        setStopStatus();
        getController().updateLevelDashedLine();
    }

    /**
     * Stops the running code, then moves to the next minor and refreshes the level views on the UI
     * thread. After the last minor it behaves like a back press.
     */
    @Override
    protected void gotoNextLevel() {
        int levelMinorNow = getLevelMinorNow();
        LevelMinor[] minors = getLevelMajor().getLevelMinors();
        onStopCode();
        if (levelMinorNow < minors.length - 1) {
            levelMinorNow = levelMinorNow + 1;
            setLevelMinorNow(levelMinorNow);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateInfo();
                }
            });
        } else {
            onBackPressed();
        }
    }

    /**
     * On the UI thread, records the id before looking up its view, so highlightAllBlock covers it
     * even when no view was found this time. The answer colour is set before the highlight flag,
     * and each step is skipped when the view is missing.
     */
    private void highlightBlock(final String blockId, final boolean isHighlight, final boolean isAnswer) {
        Log.d(TAG, "highlightBlock blockId:" + blockId + " isHighlight:" + isHighlight + " isAnswer:" + isAnswer);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                highlightedBlockIds.add(blockId);
                if (getController().getWorkspaceHelper().getView(blockId) != null)
                    getController().getWorkspaceHelper().getView(blockId).setBlockHighlightedGreen(isAnswer);
                if (getController().getWorkspaceHelper().getView(blockId) != null)
                    getController().getWorkspaceHelper().getView(blockId).setBlockHighlighted(isHighlight);
            }
        });

    }

    /**
     * Sets the highlight flag only on recorded ids that still have a view. It leaves the set and
     * any answer colouring as they are.
     */
    @Override
    protected void highlightAllBlock(final boolean highlight) {
        Log.d(TAG, "highlightAllBlock isHighlight:" + highlight);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (String blockId : highlightedBlockIds) {
                    Log.d(TAG, "highlightAllBlock blockId:" + blockId);
                    if (getController().getWorkspaceHelper().getView(blockId) != null) {
                        getController().getWorkspaceHelper().getView(blockId).setBlockHighlighted(highlight);
                    }
                }
            }
        });
    }

    /**
     * Picks the first Wi-Fi connection, or the first Internet connection when there is no Wi-Fi
     * one, and returns null when both lists are empty. It also updates usingQrConnection, which
     * transferFile reads, and sends call this method right before they use the connection.
     */
    private Connection findActiveConnection() {
        Connection result = null;
        List<Connection> wifiConnections = robotClient.getConnectionsByType(NetworkType.Wifi);
        if (wifiConnections.isEmpty()) {
            Logger.warn("No available connection in wifi");


            List<Connection> internetConnection = robotClient.getConnectionsByType(NetworkType.Internet);
            if (internetConnection.isEmpty()) {
                Logger.warn("No available connection in Internet");
            } else {
                usingQrConnection = true;
                result = internetConnection.get(0);
            }
        } else {
            usingQrConnection = false;
            result = wifiConnections.get(0);
        }
        return result;
    }

    /**
     * Sends START to the coding player and ignores the outcome. Nothing is sent when no connection
     * is found.
     */
    @Override
    protected void startCodingPlayer() {
        Log.d(TAG, "startCodingPlayer");

        final Connection connection = findActiveConnection();
        if (connection != null) {
            Log.d(TAG, "startCodingPlayer connection");
            robotClient.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "START")
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() throws Exception {
                        }

                        @Override
                        public void onProgress(double percent) throws Exception {

                        }

                        @Override
                        public void onFail(Throwable throwable) throws Exception {
                        }
                    });
        }
    }

    /**
     * Sends QUIT with no result callback.
     */
    @Override
    protected void sendQuitCommand() {
        Log.d(TAG, "sendQuitCommand");
        final Connection connection = findActiveConnection();
        if (connection != null) {
            robotClient.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "QUIT")
                    .send((ConnectionManager.SendResultCallback) null);
        }
    }

    /**
     * Used by the single-argument code callback. Level mode sends PLAY_LEVEL with the generated
     * JSON and the level's answer asset. Free mode first computes the project's file list off the
     * main thread behind the checking dialog, then sends PLAY with that list. Both use
     * project_format 1. A missing connection only shows the lost-connection toast.
     */
    @SuppressLint("CheckResult")
    private void sendProgramJson(final String jsonN) {

        Log.d(TAG, "sendActionJson");

        final Connection connection = findActiveConnection();
        if (connection != null) {
            Log.d(TAG, "sendActionJson connection");
            // The answer asset is micro_coding_level_all/<answer>.json for the current minor, and
            // outside level mode the name part is empty. A read failure is only printed, which
            // leaves json empty.
            String answer_path = getResources().getString(R.string.micro_coding_level_all) + "/" + (modeInfo.isLevelMode() ? modeInfo.getLevelMajor().getLevelMinors()[getLevelMinorNow()].getAnswer() : "");
            Log.d(TAG, "sendActionJson: answerName:" + answer_path);
            String json = "";
            try {
                json = CommonUtils.convertInputStreamToString(getAssets().open(answer_path + ".json"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "sendActionJson: robotAnswer:" + json);

            if (modeInfo.isLevelMode()) {
                robotClient.openChannel(connection)
                        .withTarget("com.braririo.app.microcoding")
                        .withParam("action", "PLAY_LEVEL")
                        .withParam("json", jsonN)
                        .withParam("answer", json)
                        .withParam("project_format", 1)
                        .withParam("projectName", modeInfo.getTitle())
                        .withParam("projectId", modeInfo.getProjectId())
                        .send(new ConnectionManager.SendResultCallback() {
                            @Override
                            public void onSuccess() throws Exception {
                                showToastKey("mc_toast_success");
                            }

                            @Override
                            public void onProgress(double percent) throws Exception {

                            }

                            @Override
                            public void onFail(Throwable throwable) throws Exception {
                                showToastKey("mc_toast_fail");
                            }
                        });
            } else {
                showCheckingDialog();
                // Without observeOn the consumer runs on the io scheduler, so the dialog helpers
                // switch back to the main thread themselves.
                prepareFileListAsync()
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String fileList) {
                                dismissCheckingDialog();
                                robotClient.openChannel(connection)
                                        .withTarget("com.braririo.app.microcoding")
                                        .withParam("action", "PLAY")
                                        .withParam("projectName", modeInfo.getTitle())
                                        .withParam("projectId", modeInfo.getProjectId())
                                        .withParam("json", jsonN)
                                        .withParam("project_format", 1)
                                        .withParam("srcFileInfoListJson", fileList)
                                        .send(new ConnectionManager.SendResultCallback() {
                                            @Override
                                            public void onSuccess() {
                                                dismissCheckingDialog();
                                                showToastKey("mc_toast_success");
                                            }

                                            @Override
                                            public void onProgress(double percent) {
                                            }

                                            @Override
                                            public void onFail(Throwable throwable) {
                                                dismissCheckingDialog();
                                                showToastKey("mc_toast_fail");
                                            }
                                        });
                            }
                        });
            }
        } else {
            showToastKey("mc_toast_lost");
        }

    }

    /**
     * One entry of srcFileInfoListJson: a file name from the project directory and its MD5,
     * serialized under the keys fileName and md5.
     */
    private static class FileEntry {
        @SerializedName("fileName")
        String fileName;
        @SerializedName("md5")
        String md5;
    }

    /**
     * Used by the two-argument code callback and by flushPendingCode. Whenever the player is
     * inactive it remembers the code, and it still attempts the send. Level mode sends PLAY_LEVEL
     * with xml, json, answerByUser and the answer asset under project_format 1. Free mode sends
     * PLAY with the file list under project_format 2.
     */
    @SuppressLint("CheckResult")
    private void sendCodeAndJson(final String genXML, final String jsonN) {
        Log.d(TAG, "sendActionJson");
        Log.d(TAG, "onFinishCodeGeneration: " + jsonN);

        // Remember the code so it can be sent again once the player restarts
        if (!active) {
            hasPendingCode = true;
            pendingXml = genXML;
            pendingJson = jsonN;
        } else {
            hasPendingCode = false;
        }

        final Connection connection = findActiveConnection();
        if (connection != null) {
            Log.d(TAG, "sendActionJson connection");
            String answer_path = getResources().getString(R.string.micro_coding_level_all) + "/" + (modeInfo.isLevelMode() ? modeInfo.getLevelMajor().getLevelMinors()[getLevelMinorNow()].getAnswer() : "");
            Log.d(TAG, "sendActionJson: answerName:" + answer_path);
            String json = "";
            try {
                json = CommonUtils.convertInputStreamToString(getAssets().open(answer_path + ".json"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "sendActionJson: robotAnswer:" + json);

            if (modeInfo.isLevelMode()) {
                robotClient.openChannel(connection)
                        .withTarget("com.braririo.app.microcoding")
                        .withParam("action", "PLAY_LEVEL")
                        .withParam("projectName", modeInfo.getTitle())
                        .withParam("projectId", modeInfo.getProjectId())
                        .withParam("json", jsonN)
                        .withParam("xml", genXML)
                        .withParam("project_format", 1)
                        .withParam("answerByUser", jsonN)
                        .withParam("answer", json)
                        .send(new ConnectionManager.SendResultCallback() {
                            @Override
                            public void onSuccess() throws Exception {
                                showToastKey("mc_toast_success");
                            }

                            @Override
                            public void onProgress(double percent) throws Exception {

                            }

                            @Override
                            public void onFail(Throwable throwable) throws Exception {
                                showToastKey("mc_toast_fail");
                            }
                        });
            } else {
                showCheckingDialog();
                prepareFileListAsync()
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String fileList) {
                                dismissCheckingDialog();
                                robotClient.openChannel(connection)
                                        .withTarget("com.braririo.app.microcoding")
                                        .withParam("action", "PLAY")
                                        .withParam("projectName", modeInfo.getTitle())
                                        .withParam("projectId", modeInfo.getProjectId())
                                        .withParam("srcFileInfoListJson", fileList)
                                        .withParam("json", jsonN)
                                        .withParam("xml", genXML)
                                        .withParam("project_format", 2)
                                        .send(new ConnectionManager.SendResultCallback() {
                                            @Override
                                            public void onSuccess() throws Exception {
                                                dismissCheckingDialog();
                                                showToastKey("mc_toast_success");
                                            }

                                            @Override
                                            public void onProgress(double percent) throws Exception {

                                            }

                                            @Override
                                            public void onFail(Throwable throwable) throws Exception {
                                                dismissCheckingDialog();
                                                showToastKey("mc_toast_fail");
                                            }
                                        });
                            }
                        });

            }
        } else {
            showToastKey("mc_toast_lost");
        }

    }

    /**
     * Runs when DEPLOY_COMPLETED has not arrived within 3 minutes of showDeployDialog. It closes
     * the dialog, stops the code and shows a long failure toast.
     */
    private Runnable deployTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Deployment is timeout.");
            dismissDeployDialog();
            stopCode();
            Toast.makeText(MicroCodingNewProgramActivity.this, getString(R.string.deployment_failed), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Shows at most one deploy dialog. Off the main thread it reposts itself there and returns. On
     * the main thread it shows a non-cancelable dialog and arms the timeout of 3 × 60 × 1000 =
     * 180000 ms.
     */
    private void showDeployDialog() {
        if (deployDialog == null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Completable.fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        showDeployDialog();
                    }
                }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
                return;
            }
            deployDialog = new ProgressDialogFragment
                    .Builder()
                    .setMessage(getString(R.string.deploying))
                    .build();
            deployDialog.setCancelable(false);
            deployDialog.show(getSupportFragmentManager(), "deploy");
            timeoutHandler.postDelayed(deployTimeoutTask, 3 * 60 * 1000);
        }
    }

    /**
     * Runs on the main thread only, like showDeployDialog. removeCallbacksAndMessages(null) clears
     * everything pending on timeoutHandler, which receives only deployTimeoutTask.
     */
    private void dismissDeployDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    dismissDeployDialog();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
            return;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        if (deployDialog != null) {
            deployDialog.dismiss();
            deployDialog = null;
        }
    }

    /**
     * Follows the same single-instance and main-thread rules as showDeployDialog, without a
     * timeout.
     */
    private void showCheckingDialog() {
        if (checkingDialog == null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                Completable.fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        showCheckingDialog();
                    }
                }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
                return;
            }
            checkingDialog = new ProgressDialogFragment
                    .Builder()
                    .setMessage("Checking")
                    .build();
            checkingDialog.setCancelable(false);
            checkingDialog.show(getSupportFragmentManager(), "check_file");
        }
    }

    /**
     * A second call finds the field null and does nothing. This matters because the PLAY path
     * dismisses the dialog both before sending and again in the send callbacks.
     */
    private void dismissCheckingDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    dismissCheckingDialog();
                }
            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
            return;
        }
        if (checkingDialog != null) {
            checkingDialog.dismiss();
            checkingDialog = null;
        }
    }

    /**
     * Wraps buildFileListJson in an Observable that computes the JSON on the io scheduler once it
     * is subscribed.
     */
    private Observable<String> prepareFileListAsync() {
        return Observable.fromCallable(new Callable() {
            @Override
            public Object call() throws Exception {
                return readFileList();
            }

            private String readFileList() {
                return buildFileListJson();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Lists each direct child of the project directory together with its MD5 and turns the list
     * into JSON through CommonUtils.
     */
    private String buildFileListJson() {
        List<FileEntry> fileList = new ArrayList<>();
        File mcFiles = new File(getProjectDir(modeInfo.getProjectId()));
        for (File file : mcFiles.listFiles()) {
            FileEntry entry = new FileEntry();
            entry.fileName = file.getName();
            entry.md5 = Md5Utils.md5OfFile(file.getAbsolutePath());
            fileList.add(entry);
        }
        return CommonUtils.listToJsonString(fileList);
    }

    /**
     * Sends STOP and reports the result as a toast. Without a connection the lost-connection toast
     * appears instead.
     */
    @Override
    protected void sendStopCommand() {
        Log.d(TAG, "sendStopCommand");
        final Connection connection = findActiveConnection();
        if (connection != null) {
            Log.d(TAG, "sendStopCommand connection");
            robotClient.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "STOP")
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() throws Exception {
                            showToastKey("mc_toast_success");
                        }

                        @Override
                        public void onProgress(double percent) throws Exception {

                        }

                        @Override
                        public void onFail(Throwable throwable) throws Exception {
                            showToastKey("mc_toast_fail");
                        }
                    });
        } else {
            showToastKey("mc_toast_lost");
        }


    }

    /**
     * Loads micro_coding_level_all/level_description/<levelName>.json from the assets and sends
     * its text as content with DESCRIPTION_LEVEL. An unreadable asset is only printed and then
     * sent empty.
     */
    @Override
    protected void sendDescriptionLevelCommand(String levelName) {
        Log.d(TAG, "sendDescriptionLevelCommand");
        final Connection connection = findActiveConnection();
        if (connection != null) {
            Log.d(TAG, "sendDescriptionLevelCommand connection");
            String description_path = getResources().getString(R.string.micro_coding_level_all) + "/level_description/" + levelName;
            Log.d(TAG, "sendDescriptionLevelCommand: descriptionName:" + description_path);
            String json = "";
            try {
                json = CommonUtils.convertInputStreamToString(getAssets().open(description_path + ".json"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "sendDescriptionLevelCommand: robotDescription:" + json);
            robotClient.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "DESCRIPTION_LEVEL")
                    .withParam("content", json)
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() throws Exception {
                            showToastKey("mc_toast_success");
                        }

                        @Override
                        public void onProgress(double percent) throws Exception {

                        }

                        @Override
                        public void onFail(Throwable throwable) throws Exception {
                            showToastKey("mc_toast_fail");
                        }
                    });
        } else {
            showToastKey("mc_toast_lost");
        }
    }

    /**
     * Sends a file attachment with a TRANSFER action carrying the project id, the target name and
     * the type. usingQrConnection picks the log line, and both branches send the same parameters.
     * Progress is reposted to the UI thread, where callback exceptions are printed. Success and
     * failure reach the callback on the thread that delivers them. With no connection the
     * connection dialog opens and the callback is never called.
     */
    @Override
    public void transferFile(String filePath, final String fileName, final String type, final TransferCallback callback) {
        Log.d(TAG, "transferFile filePath:" + filePath + " fileName:" + fileName + " type:" + type);

        final Connection connection = findActiveConnection();
        if (connection != null) {
            Logger.debug("transfer to connection " + connection.getPeerAddress() + " , " + connection.getPeerName());
            if (!usingQrConnection) {
                robotClient.openChannel(connection)
                        .withAppendFile(filePath)
                        .withTarget("com.braririo.app.microcoding")
                        .withParam("projectId", modeInfo.getProjectId())
                        .withParam("action", "TRANSFER")
                        .withParam("fileName", fileName)
                        .withParam("type", type)
                        .send(new ConnectionManager.SendResultCallback() {
                            @Override
                            public void onSuccess() throws Exception {
                                Log.d(TAG, "---------" + "onSuccess");
                                callback.onSuccess();
                            }

                            @Override
                            public void onProgress(final double percent) throws Exception {
                                Log.d(TAG, "---------" + percent);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            callback.onProgress(percent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFail(Throwable throwable) throws Exception {
                                Log.d(TAG, "---------" + "onFail");
                                callback.onFail(throwable);
                            }
                        });
            } else {
                Logger.debug("Trasnfer file with QR code Connection");
                robotClient.openChannel(connection)
                        .withAppendFile(filePath)
                        .withTarget("com.braririo.app.microcoding")
                        .withParam("action", "TRANSFER")
                        .withParam("projectId", modeInfo.getProjectId())
                        .withParam("fileName", fileName)
                        .withParam("type", type)
                        .send(new ConnectionManager.SendResultCallback() {
                            @Override
                            public void onSuccess() throws Exception {
                                Log.d(TAG, "---------" + "onSuccess");
                                callback.onSuccess();
                            }

                            @Override
                            public void onProgress(final double percent) throws Exception {
                                Log.d(TAG, "---------" + percent);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            callback.onProgress(percent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFail(Throwable throwable) throws Exception {
                                Log.d(TAG, "---------" + "onFail");
                                callback.onFail(throwable);
                            }
                        });
            }
        } else {
            showConnectionRetryDialog();
        }
    }

    /**
     * Creates a new connection dialog and stores it in connectionDialog, replacing any earlier
     * instance.
     */
    public void showConnectionRetryDialog() {
        connectionDialog = new ConnectionDialogFragment();
        connectionDialog.show(this.getSupportFragmentManager(), "MC_ROBOT_CONNECTION_DIALOG");
    }

    /**
     * Copies a media or dance file into the project directory under blockFileName and announces it
     * with UPDATE. The copy goes to the project-id directory, or to the title directory when there
     * is no id. The timestamp is the copy's modification time, -1 for an unknown type or -2 when
     * the copy fails, and it is sent in every case.
     */
    @Override
    public void updateFile(String eventFilePath, String srcFilePath, String blockFileName, String type) {
        File recordFile = resolveFileByType(type, srcFilePath);
        long timestamp;
        if (modeInfo.getProjectId() != null) {
            timestamp = copyAndGetTimestamp(recordFile, modeInfo.getProjectId(), blockFileName);
        } else {
            timestamp = copyAndGetTimestamp(recordFile, modeInfo.getTitle(), blockFileName);
        }
        sendUpdateFile(eventFilePath, srcFilePath, blockFileName, type, timestamp);
    }

    /**
     * Sends UPDATE with the temporary name, the original name and the source timestamp. Results
     * are only logged, and nothing is sent without a connection.
     */
    public void sendUpdateFile(String eventFilePath, String srcFilePath, String blockFileName, String type, long timestamp) {
        final Connection connection = findActiveConnection();
        if (connection != null) {
            Log.d(TAG, "updateFile connection");
            robotClient.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "UPDATE")
                    .withParam("projectName", modeInfo.getTitle())
                    .withParam("projectId", modeInfo.getProjectId())
                    .withParam("tempFileName", srcFilePath)
                    .withParam("originFileName", blockFileName)
                    .withParam("srcTimeStamp", timestamp)
                    .withParam("type", type)
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() throws Exception {
                            Log.d(TAG, "updateFile:onSuccess");
                        }

                        @Override
                        public void onProgress(double percent) throws Exception {
                            Log.d(TAG, "updateFile:onProgress" + percent);
                        }

                        @Override
                        public void onFail(Throwable throwable) throws Exception {
                            Log.d(TAG, "updateFile:onFail");

                        }
                    });
        }
    }

    /**
     * Sends STOP_PLAYING_AUDIO for the named file and type and ignores the outcome. eventFilePath
     * is not used.
     */
    @Override
    public void sendStopPlayingAudioCommand(String eventFilePath, String blockFileName, String type) {
        Log.d(TAG, "sendStopPlayingAudioCommand");
        final Connection connection = findActiveConnection();
        if (connection != null) {
            Log.d(TAG, "sendStopPlayingAudioCommand connection");
            robotClient.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "STOP_PLAYING_AUDIO")
                    .withParam("fileName", blockFileName)
                    .withParam("type", type)
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() throws Exception {
                        }

                        @Override
                        public void onProgress(double percent) throws Exception {

                        }

                        @Override
                        public void onFail(Throwable throwable) throws Exception {
                        }
                    });
        }
    }

    /**
     * Sends START_PLAYING_AUDIO with the project name and id, and passes the
     * isPlayingEditedAudioFile argument as mIsPlayingTempFile. Outcomes are only logged.
     */
    @Override
    public void sendStartPlayingAudioCommand(String eventFilePath, String blockFileName, String type, boolean isPlayingEditedAudioFile) {
        Log.d(TAG, "sendStartPlayingAudioCommand");
        final Connection connection = findActiveConnection();
        if (connection != null) {
            Log.d(TAG, "sendStartPlayingAudioCommand connection");
            robotClient.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "START_PLAYING_AUDIO")
                    .withParam("fileName", blockFileName)
                    .withParam("projectName", modeInfo.getTitle())
                    .withParam("projectId", modeInfo.getProjectId())
                    .withParam("type", type)
                    .withParam("mIsPlayingTempFile", isPlayingEditedAudioFile)
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() throws Exception {
                            Log.d(TAG, "sendStartPlayingAudioCommand:onSuccess");
                        }

                        @Override
                        public void onProgress(double percent) throws Exception {
                            Log.d(TAG, "sendStartPlayingAudioCommand:onProgress:" + percent);
                        }

                        @Override
                        public void onFail(Throwable throwable) throws Exception {
                            Log.d(TAG, "sendStartPlayingAudioCommand:onFail" + throwable.getMessage());
                        }
                    });
        }
    }

    /**
     * Handles denials for request 100 (RECORD_AUDIO) and request 101 (CAMERA); a grant needs
     * nothing here. When the system says a rationale should be shown, a dialog explains and then
     * asks again with the same code. Otherwise, which includes a permanent denial, a dialog leads
     * to this app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        requestPermissionWithRationale(this, getString(R.string.micro_coding_ask_permission_record), new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                    } else {
                        showPermissionSettingsDialog(getString(R.string.micro_coding_setting_permission_record));
                    }
                }
                break;
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        requestPermissionWithRationale(this, getString(R.string.micro_coding_ask_permission_camera), new String[]{Manifest.permission.CAMERA}, 101);
                    } else {
                        showPermissionSettingsDialog(getString(R.string.micro_coding_setting_permission_camera));
                    }
                }
                break;
        }
    }

    /**
     * The OK button requests the permissions again under the same code, so the answer comes back
     * to onRequestPermissionsResult.
     */
    private void requestPermissionWithRationale(final Activity context, String rationaleTitle, final String[] permissions, final int code) {
        new AlertDialog.Builder(this).setMessage(rationaleTitle).setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(context, permissions, code);
            }
        }).show();
    }

    /**
     * Opens the app details settings screen for this package in a new task.
     */
    private void showPermissionSettingsDialog(String rationaleTitle) {
        new AlertDialog.Builder(this).setMessage(rationaleTitle).setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }).show();
    }

    /**
     * Sends DISABLE_QUIT in answer to MC_QUIT_PREPARE, with no result callback.
     */
    private void sendDisableQuit() {
        final Connection connection = findActiveConnection();
        if (connection != null) {
            Log.d(TAG, "disable QUIT");
            robotClient.openChannel(connection)
                    .withTarget("com.braririo.app.microcoding")
                    .withParam("action", "DISABLE_QUIT")
                    .send((ConnectionManager.SendResultCallback) null);
        }
    }

    /**
     * Always resets the editor to stopped with no highlights, but shows the restart prompt only
     * while a robot is connected. The dialog is built once on the main thread and then reused;
     * each call dismisses it and shows it again. Yes starts the player again, and no dismisses the
     * prompt.
     */
    private void showRestartQuitDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStopStatus();
                highlightAllBlock(false);
                highlightedBlockIds.clear();
            }
        });
        if (isConnectedToRobot()) {
            if (restartDialog == null) {
                Log.d(TAG, "mRestartMCDialog == null");
                final MicroCodingNewProgramActivity activity = this;
                AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is not cancelable, so back presses and outside touches leave
                        // it open. The cancel listener runs only on an explicit cancel.
                        restartDialog = new AlertDialog.Builder((Activity) activity)
                                .setMessage(getString(R.string.micro_coding_danny_quit_hint))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d(TAG, "yes onClick");
                                        startCodingPlayer();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        restartDialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Log.d(TAG, "onCancel");
                                        restartDialog.dismiss();
                                    }
                                })
                                .create();
                        restartDialog.dismiss();
                        restartDialog.show();
                    }
                });
            } else {
                Log.d(TAG, "mRestartMCDialog != null");
                AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                    @Override
                    public void run() {
                        restartDialog.dismiss();
                        restartDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Dismisses the prompt on the main thread if it was ever built. The instance is kept for
     * reuse.
     */
    private void hideRestartQuitDialog() {
        Log.d(TAG, "hideMCQuitDialog: mRestartMCDialog:" + restartDialog);
        if (restartDialog != null) {
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    restartDialog.dismiss();
                }
            });
        }
    }

    /**
     * Asks the home service for foreground app information. Nothing is sent without a connection,
     * and no result callback is attached.
     */
    private void requestForegroundApp() {
        Log.d(TAG, "askForeGroundApp");
        final Connection connection = findActiveConnection();
        if (connection != null) {
            Log.d(TAG, "askForeGroundApp connection");
            robotClient.openChannel(connection)
                    .withTarget("com.braririo.service.home.HomeService")
                    .withParam("task", "GET_FOREGROUND_APP_INFO")
                    .withParam("sender", "com.braririo.android.kiwigarden.microcoding.MicroCodingNewProgramPresenter")
                    .send((ConnectionManager.SendResultCallback) null);
        }
    }

    /**
     * Sends QUERY_CONTACT to the home service and subscribes with empty handlers only to run the
     * send. Contacts are not read from this call; handleRobotMessage picks them up from any
     * message that carries contact_list.
     */
    private void loadContactsFromRobot() {
        Log.d(TAG, "loadFromRobot: ");
        final Connection connection = findActiveConnection();
        robotClient.openChannel(connection)
                .withTarget("com.braririo.service.home.HomeService")
                .withParam("task", "QUERY_CONTACT")
                .withParam("sender", "com.braririo.android.kiwigarden.microcoding.MicroCodingNewProgramPresenter")
                .asObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                    }
                })
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double progress) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                    }
                });
    }

    /**
     * Copies the file to <project dir>/fileName and returns the copy's lastModified time in
     * milliseconds. It returns -1 when there is no source file and -2 when the copy fails.
     * getProjectDir creates the directory first.
     */
    private long copyAndGetTimestamp(File recordFile, String dir, String fileName) {
        if (recordFile == null) {
            return -1;
        }
        File targetFile = new File(getProjectDir(dir) + File.separator + fileName);
        try {
            FileUtils.copyFile(recordFile, targetFile);
            Date date = new Date(targetFile.lastModified());
            return date.getTime();
        } catch (IOException e) {
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Maps a type to its MediaDirs directory: audio, picture, video or dance_editor. Any other
     * type yields null, which copyAndGetTimestamp turns into -1.
     */
    private File resolveFileByType(String type, String fileName) {
        File recordFile;
        switch (type) {
            case "audio":
                recordFile = new File(MediaDirs.getAudioDir(getApplicationContext()), fileName);
                break;
            case "picture":
                recordFile = new File(MediaDirs.getPictureDir(getApplicationContext()), fileName);
                break;
            case "video":
                recordFile = new File(MediaDirs.getVideoDir(getApplicationContext()), fileName);
                break;
            case "dance_editor":
                recordFile = new File(MediaDirs.getDanceDir(getApplicationContext()), fileName);
                break;
            default:
                recordFile = null;
                break;
        }
        return recordFile;
    }

    /**
     * Returns the project directory path, creating the directory when needed. A failed mkdirs is
     * only logged, and the path is still returned.
     */
    public String getProjectDir(String projectId) {
        File mcDir = FileUtils.getOrCreateProjectDir(getApplicationContext(), projectId);
        if (!mcDir.exists()) {
            if (!mcDir.mkdirs()) {
                Log.e(TAG, "Build folder failed:" + projectId);
            }
        }
        return mcDir.getPath();
    }

    /**
     * Resolves a name inside the current project's directory, creating that directory when needed.
     */
    @Override
    public File getResourceFile(String fileName) {
        return new File(getProjectDir(modeInfo.getProjectId()), fileName);
    }

    /**
     * Deletes the file when it exists; the result of delete is not checked.
     */
    @Override
    public void removeResourceFile(String fileName) {
        File assetFile = new File(getProjectDir(modeInfo.getProjectId()), fileName);
        if (assetFile.exists()) {
            assetFile.delete();
        }
    }

    /**
     * Writes a ProgramSummary of the program as JSON to fileName/jsonFileName, where fileName is
     * the parent directory. Both id and projectId take the value of getProjectId. Only the file is
     * written; the database is not touched.
     */
    public void saveProgramRecord(String fileName, String jsonFileName, ModeInfo modeInfo) {
        MCProgram mcProgram = new MCProgram();
        mcProgram.setId(modeInfo.getProjectId());
        mcProgram.setName(modeInfo.getTitle());
        mcProgram.setFilePath(modeInfo.getFilePath());
        mcProgram.setIconIndex(modeInfo.getIconResourceId());
        mcProgram.setCreateDate(modeInfo.getCreateDate());
        mcProgram.setAuthorName(modeInfo.getAuthor());
        mcProgram.setProjectId(modeInfo.getProjectId());
        mcProgram.setProjectType(modeInfo.getProjectType());
        ProgramSummary summary = new ProgramSummary(mcProgram);
        String jsonString = new Gson().toJson(summary);
        File programFile = new File(fileName, jsonFileName);
        FileUtils.writeTextFile(jsonString, programFile);
    }
}
