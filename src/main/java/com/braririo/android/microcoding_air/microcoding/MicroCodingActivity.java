/*
 * Hosts the micro-coding screens in the single content_frame container and links them to the
 * robot. Each start method creates its fragment, puts it in the frame and attaches a presenter;
 * most presenters are kept in fields and reused on later calls. Robot commands (START, QUIT,
 * DISABLE_QUIT and a foreground-app query) go out over the first Wi-Fi connection, or the first
 * Internet one if there is no Wi-Fi. EventBus events store robot details in settings and show or
 * hide the quit dialog. Activity results cover QR connect, Google sign-in and the new-program
 * screen, and a local broadcast reports lost connections.
 */
package com.braririo.android.microcoding_air.microcoding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.blockly.android.ui.dialogfragment.CommonUtils;
import com.google.blockly.android.ui.dialogfragment.Contact;
import com.google.gson.Gson;
import com.braririo.android.microcoding_air.AppConstants;
import com.braririo.android.microcoding_air.ActivityStarter;
import com.braririo.android.microcoding_air.BaseActivity;
import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.data.database.RxDataStore;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.data.model.Robot;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.event.ActivityEvent;
import com.braririo.android.microcoding_air.event.PresenterEvent;
import com.braririo.android.microcoding_air.event.RequestWrapper;
import com.braririo.android.microcoding_air.microcoding.connectiondialog.ConnectionDialogFragment;
import com.braririo.android.microcoding_air.microcoding.connectiondialog.DisconnectDialogFragment;
import com.braririo.android.microcoding_air.microcoding.connectiondialog.MicroCodingNoConnectionActivity;
import com.braririo.android.microcoding_air.microcoding.editprogram.MicroCodingEditProgramFragment;
import com.braririo.android.microcoding_air.microcoding.editprogram.MicroCodingEditProgramPresenter;
import com.braririo.android.microcoding_air.microcoding.home.MicroCodingHomeFragment;
import com.braririo.android.microcoding_air.microcoding.home.MicroCodingHomePresenter;
import com.braririo.android.microcoding_air.microcoding.level.MicroCodingLevelFragment;
import com.braririo.android.microcoding_air.microcoding.level.MicroCodingLevelPresenter;
import com.braririo.android.microcoding_air.microcoding.loggin.LoginPresenter;
import com.braririo.android.microcoding_air.microcoding.loggin.LoginUiNavigator;
import com.braririo.android.microcoding_air.microcoding.loggin.MicroCodingLoginFragment;
import com.braririo.android.microcoding_air.microcoding.loggin.MicroCodingPreLoginFragment;
import com.braririo.android.microcoding_air.microcoding.loginGoogle.GoogleLoginPresenter;
import com.braririo.android.microcoding_air.microcoding.loginGoogle.LoginGoogleFragment;
import com.braririo.android.microcoding_air.microcoding.model.ModeInfo;
import com.braririo.android.microcoding_air.microcoding.newprogram.MicroCodingNewProgramActivity;
import com.braririo.android.microcoding_air.microcoding.newprogram.MicroCodingNewProgramChoiceFragment;
import com.braririo.android.microcoding_air.microcoding.newprogram.MicroCodingNewProgramFragment;
import com.braririo.android.microcoding_air.microcoding.newprogram.NewProgramPresenter;
import com.braririo.android.microcoding_air.microcoding.newprogram.RandomNewProgramPresenter;
import com.braririo.android.microcoding_air.microcoding.platform.MicroCodingPlatformHomeFragment;
import com.braririo.android.microcoding_air.microcoding.platform.MicroCodingPlatformUserFragment;
import com.braririo.android.microcoding_air.microcoding.platform.ProgramListPresenter;
import com.braririo.android.microcoding_air.microcoding.platform.UploadedProgramPresenter;
import com.braririo.android.microcoding_air.microcoding.programlist.ProgramListFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.selection.ProgramSelectionFragment;
import com.braririo.android.microcoding_air.microcoding.programlist.selection.ProgramSelectionPresenter;
import com.braririo.android.microcoding_air.microcoding.upload.MicroCodingUploadDetailFragment;
import com.braririo.android.microcoding_air.microcoding.upload.MicroCodingUploadPrivacyFragment;
import com.braririo.android.microcoding_air.microcoding.upload.UploadDetailPresenter;
import com.braririo.android.microcoding_air.microcoding.upload.UploadPrivacyPresenter;
import com.braririo.android.microcoding_air.microcoding.user.MicroCodingLoginUserFragment;
import com.braririo.android.microcoding_air.microcoding.user.MicroCodingUserFragment;
import com.braririo.android.microcoding_air.microcoding.user.UserLogoutPresenter;
import com.braririo.android.microcoding_air.microcoding.user.UserProfilePresenter;
import com.braririo.lib.api.Protocol;
import com.braririo.lib.microcodingserviceclient.MicroCodingService;
import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.ConnectionManager;
import com.braririo.lib.net.Connection;
import com.braririo.lib.net.Message2;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.nuwaoauthjavaclient.api.OAuthApi;
import com.braririo.lib.nuwaoauthjavaclient.api.OAuthServiceFactory;
import com.braririo.lib.util.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class MicroCodingActivity extends BaseOrientationActivity {
    /**
     * Opens the new-program activity with saving and linking turned on in the mode info. Request
     * code 16 is the value that onActivityResult checks to unwind the back stack to the program
     * list when that activity returns. The same number also goes into the "isedit" extra.
     */
    public static void startNewProgramActivity(ModeInfo modeInfo, BaseActivity activity) {
        ModeInfo info = modeInfo.setSaveShow(true).setLinkShow(true);
        ActivityStarter starter = activity.prepareActivity(MicroCodingNewProgramActivity.class);
        starter.putExtra("mc_mode_info", info);
        starter.setRequestCode(16);
        starter.putExtra("isedit", 16);
        starter.setAnimated(true)
                .start();
    }

    /**
     * Kinds of QR decoding failure. Each kind becomes the message of a QrDecodeException.
     */
    public enum QrErrorType {
        WRONG_MIBO_ID,
        WRONG_DATA_DEFAULT;
    }

    public static class QrDecodeException extends Exception {
        /**
         * Because the enum declares no toString, the message is the constant's name, for example
         * "WRONG_MIBO_ID".
         */
        public QrDecodeException(QrErrorType qrErrorType) {
            super(qrErrorType.toString());
        }
    }

    /**
     * Taken from the system DOWNLOAD_SERVICE in onCreate and handed to the two platform presenters
     * when they are first built.
     */
    private DownloadManager downloadManager;

    /**
     * Holds the connection dialog opened by showConnectionDialog, so a successful QR scan can
     * dismiss it. It may be null after the activity is recreated, so onActivityResult falls back
     * to a lookup by tag.
     */
    private ConnectionDialogFragment connectionDialog;
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so it only
     * hears broadcasts sent inside this process.
     */
    private ConnectionStateReceiver connectionStateReceiver;
    private IntentFilter receiverFilter;
    private ConnectionManager connectionClient;
    private RobotConnectionManager robotConnectionManager;
    private String unresolvedContacts;
    /**
     * HTTPS client for the micro-coding web service, built once in onCreate. It is shared by the
     * platform, user and upload presenters.
     */
    private MicroCodingService serviceClient;
    private RxDataStore dataStore;
    private Handler handler;
    private SettingsManager settingsStore;
    private MicrocodingContracts.OAuthView loginPresenter;
    private MicroCodingLoginFragment loginFragment;
    private MicrocodingContracts.GoogleSignInView googleLoginPresenter;
    private LoginGoogleFragment loginGoogleFragment;
    private MicrocodingContracts.ContactView userPresenter;
    private MicroCodingUserFragment userFragment;
    private MicrocodingContracts.ContactSelectionView loginUserPresenter;
    private MicroCodingLoginUserFragment loginUserFragment;
    private MicrocodingContracts.LoginView uploadPrivacyPresenter;
    private MicroCodingUploadPrivacyFragment uploadPrivacyFragment;
    private MicrocodingContracts.ProgramSettingsView uploadDetailPresenter;
    private MicroCodingUploadDetailFragment uploadDetailFragment;
    private MicrocodingContracts.LevelView levelPresenter;
    private MicroCodingLevelFragment levelFragment;
    private MicrocodingContracts.ProgramNameView newProgramChoicePresenter;
    private MicroCodingNewProgramChoiceFragment newProgramChoiceFragment;
    private MicrocodingContracts.ShareView2 newProgramPresenter;
    private MicroCodingNewProgramFragment newProgramFragment;
    private MicroCodingEditProgramPresenter editProgramPresenter;
    private MicroCodingEditProgramFragment editProgramFragment;
    private MicrocodingContracts.ProgramSyncView platformHomePresenter;
    private MicroCodingPlatformHomeFragment platformHomeFragment;
    private MicrocodingContracts.ProgramListView2 platformUserPresenter;
    private MicroCodingPlatformUserFragment platformUserFragment;
    private ProgramSelectionFragment programSelectionFragment;
    private ProgramListFragment programListFragment;
    private MicrocodingContracts.ProgramSelectionView programSelectionPresenter;
    /**
     * Obtained from ProgramListRepository.getInstance in onCreate and passed to every
     * ProgramSelectionPresenter that startProgramSelectionFragment creates.
     */
    private ProgramListRepository programListPresenter;
    private MicrocodingContracts.ProgramDownloadView preLoginPresenter;
    private MicroCodingPreLoginFragment preLoginFragment;
    /**
     * Presenter for the home screen. startHomeFragment replaces it on every call. onDestroy uses
     * the current one to send the quit command and detach.
     */
    private MicrocodingContracts.ContactPickerView mHomePresenter;
    private MicroCodingHomeFragment homeFragment;
    /**
     * Quit dialog, built the first time showQuitDialog needs it and then kept. Later calls dismiss
     * it and show it again instead of building a new one.
     */
    private AlertDialog restartDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1003 is the QR scanner's request code. Only RESULT_OK is handled, and the scanned text
        // comes from the "qrResult" extra.
        if (requestCode == 1003) { // QR Connect
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Connect by QR
                    String qrResult = data.getStringExtra("qrResult");
                    Logger.info("QR code result:" + qrResult);
                    parseRobotInfoFromQr(qrResult);
                    if (connectionDialog == null) {
                        // The tag is the one showConnectionDialog uses. The lookup finds the
                        // dialog again when the field was lost because the activity was recreated.
                        connectionDialog = (ConnectionDialogFragment) getSupportFragmentManager()
                                .findFragmentByTag("MC_ROBOT_CONNECTION_DIALOG");
                    }
                    if (connectionDialog != null) {
                        connectionDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        } else if (requestCode == 123) {
            // Request 123 carries the Google sign-in result. googleLoginPresenter must already
            // exist, which means startLoginGoogleFragment must have run before this result
            // arrives.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            googleLoginPresenter.handleSignInResult(task);
        } else if (requestCode == 16) {
            // Goes back one screen at a time until a ProgramListFragment sits in content_frame.
            // The bound is re-read on each pass, and each onBackPressed goes through this class's
            // override, so home, login and user screens are handled by their own rules there.
            for (int count = 0; count < getSupportFragmentManager().getFragments().size(); count++) {
                if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProgramListFragment) {
                    break;
                } else {
                    onBackPressed();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("xxx_MicroCodingActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_micro_coding);

        // Order matters. connectionClient, settingsStore and robotConnectionManager must all be
        // assigned before receiveIntent and startHomeFragment below, because those two calls
        // use them.
        connectionClient = ((KGApplication) getApplication()).getConnectionManager();

        // Fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Main-looper handler, kept in a field.
        handler = new Handler(Looper.getMainLooper());
        dataStore = ((KGApplication) getApplication()).getDataStore();
        // Fixed service endpoint with debug output enabled. Every presenter built later from
        // serviceClient uses these settings.
        serviceClient = new MicroCodingService.Factory()
                .setProtocol(Protocol.HTTPS)
                .setHost("api.service.example/v1")
                .setPort(-1)
                .setDebug(true)
                .build();
        settingsStore = ((KGApplication) getApplication()).getSettings();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        programListPresenter = ProgramListRepository.getInstance(this);
        robotConnectionManager = RobotConnectionManager.getInstance(getApplicationContext());
        // Connection state receiver, registered here once and unregistered in onDestroy
        connectionStateReceiver = new ConnectionStateReceiver();
        receiverFilter = new IntentFilter();
        // Only intents carrying this exact action reach ConnectionStateReceiver.
        receiverFilter.addAction("com.braririo.android.kiwigarden.microcoding.MicroCodingActivity");
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver, receiverFilter);

        receiveIntent(getIntent());

        startHomeFragment();

        // Runs on every onCreate, so a preload.json file left from an earlier run never outlives a
        // fresh start of this screen.
        deletePreloadFile();
    }

    @Override
    protected void onStart() {
        Log.d("xxx_MicroCodingActivity", "onStart mRestartMCDialog:" + restartDialog + " getResources().getConfiguration().orientation:" + getResources().getConfiguration().orientation);
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d("xxx_MicroCodingActivity", "onResume");
        super.onResume();
        // Each time the screen comes to the front, the robot is asked which app is in the
        // foreground. If no connection exists, the request is skipped.
        askForegroundApp();
    }

    @Override
    protected void onPause() {
        Log.d("xxx_MicroCodingActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d("xxx_MicroCodingActivity", "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("xxx_MicroCodingActivity", "onDestroy getResources().getConfiguration().orientation:" + getResources().getConfiguration().orientation);
        // Before the activity goes, the robot is told to quit and the home presenter drops its
        // view. After that, the receiver is removed and the rest of the app is told that this
        // child screen is finished.
        if (mHomePresenter != null) {
            mHomePresenter.sendQuitCommand();
            mHomePresenter.detachView();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
        // Sent on the local broadcast manager, so only receivers in this process get it.
        Intent intent = new Intent("com.braririo.android.kiwigarden.action.home_child_destroy");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        super.onDestroy();
    }

    public void startHomeFragment() {
        Log.d("xxx_MicroCodingActivity", "startHomeFragment");
        // The pop count is taken once, up front. popBackStack only queues each pop, so the pops run
        // after this method returns.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            getSupportFragmentManager().popBackStack();
        }
        // A new fragment and a new presenter are built each time. They are shown with replace
        // rather than add, so the home screen is the only entry left once the queued pops run.
        homeFragment = MicroCodingHomeFragment.newInstance();
        mHomePresenter = new MicroCodingHomePresenter(connectionClient, settingsStore);
        mHomePresenter.attachView(homeFragment);
        replaceFragment(R.id.content_frame, homeFragment);
    }

    public void startLevelFragment() {
        Log.d("xxx_MicroCodingActivity", "startLevelFragment");
        // The fragment is added before its presenter is attached, so the presenter gets the new
        // fragment whether it is new or reused.
        levelFragment = MicroCodingLevelFragment.newInstance();
        addFragment(R.id.content_frame, levelFragment);
        String levelAllJson = null;
        try {
            // The asset folder name comes from a string resource, so the level file can differ by
            // locale. On IOException the JSON stays null and the presenter is still built with
            // null.
            levelAllJson = CommonUtils.convertInputStreamToString(
                    getAssets().open(getResources().getString(R.string.micro_coding_level_all) + "/level_all.json"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        SharedPreferences settings =
                getSharedPreferences("microcoding", Context.MODE_PRIVATE);
        // The presenter is built only once. Later calls reuse the first JSON and preferences and
        // only attach the new fragment.
        if (levelPresenter == null) {
            levelPresenter = new MicroCodingLevelPresenter(settings, levelAllJson, connectionClient);
        }
        levelPresenter.attachView(levelFragment);
    }

    public void startNewProgramChoiceFragment() {
        Log.d("xxx_MicroCodingActivity", "startNewProgramFragment");
        newProgramChoiceFragment = MicroCodingNewProgramChoiceFragment.newInstance();
        addFragment(R.id.content_frame, newProgramChoiceFragment);
        // Unlike most screens, this one gets a new NewProgramPresenter on every call. No state
        // carries over from an earlier visit.
        newProgramChoicePresenter = new NewProgramPresenter(getApplicationContext(), dataStore, settingsStore);
        newProgramChoicePresenter.attachView(newProgramChoiceFragment);
    }

    public void startNewProgramFragment() {
        Log.d("xxx_MicroCodingActivity", "startNewProgramFragment");
        newProgramFragment = MicroCodingNewProgramFragment.newInstance(getApplicationContext());
        // Built once and reused. Here the presenter is attached before the fragment is added to
        // the frame.
        if (newProgramPresenter == null) {
            newProgramPresenter = new RandomNewProgramPresenter(getApplicationContext(), dataStore, settingsStore);
        }
        newProgramPresenter.attachView(newProgramFragment);
        addFragment(R.id.content_frame, newProgramFragment);
    }

    public void startEditProgramFragment(String name, int controlMode, MCProgram program) {
        Log.d("xxx_MicroCodingActivity", "startEditProgramFragment");
        editProgramFragment = MicroCodingEditProgramFragment.newInstance(name, controlMode);
        // On reuse, setProgram swaps in the program to edit. The name and control mode reach the
        // screen only through the new fragment's arguments.
        if (editProgramPresenter == null) {
            editProgramPresenter = new MicroCodingEditProgramPresenter(getApplicationContext(), program);
        } else {
            editProgramPresenter.setProgram(program);
        }
        editProgramPresenter.attachView(editProgramFragment);
        addFragment(R.id.content_frame, editProgramFragment);
    }

    public void startProgramListFragment() {
        Log.d("xxx_MicroCodingActivity", "MicroCodingProgramListFragment");
        // No presenter is attached here. The fragment is only created and added.
        programListFragment = ProgramListFragment.newInstance();
        addFragment(R.id.content_frame, programListFragment);
    }

    public void startPlatformHomeFragment() {
        Log.d("xxx_MicroCodingActivity", "startPlatformFragment");
        platformHomeFragment = MicroCodingPlatformHomeFragment.newInstance();
        addFragment(R.id.content_frame, platformHomeFragment);
        // Built once with the shared settings, service client, data store and download manager.
        // Later visits only attach the new fragment.
        if (platformHomePresenter == null) {
            platformHomePresenter = new ProgramListPresenter(settingsStore, serviceClient, getApplicationContext(), dataStore, downloadManager);
        }
        platformHomePresenter.attachView(platformHomeFragment);
    }

    public void startPlatformUserFragment() {
        Log.d("xxx_MicroCodingActivity", "startPlatformFragment");
        platformUserFragment = MicroCodingPlatformUserFragment.newInstance();
        addFragment(R.id.content_frame, platformUserFragment);
        // Built once, like the platform home presenter, but as an UploadedProgramPresenter with
        // the same dependencies.
        if (platformUserPresenter == null) {
            platformUserPresenter = new UploadedProgramPresenter(settingsStore, serviceClient, getApplicationContext(), dataStore, downloadManager);
        }
        platformUserPresenter.attachView(platformUserFragment);
    }

    public void startPreLoginFragment() {
        Log.d("xxx_MicroCodingActivity", "startPreLoginFragment");
        // preLoginPresenter is never null here, because the else branch sets it on the same call
        // that first sets preLoginFragment. The kept fragment is reused and swapped in with
        // replace, and the presenter is reattached only if it has lost its view.
        if (preLoginFragment != null) {
            if (preLoginPresenter.getView() == null) {
                preLoginPresenter.attachView(preLoginFragment);
            }
            replaceFragment(R.id.content_frame, preLoginFragment);
        } else {
            // On the first visit the fragment is added rather than replaced, so earlier screens
            // stay on the back stack.
            preLoginFragment = MicroCodingPreLoginFragment.newInstance();
            addFragment(R.id.content_frame, preLoginFragment);
            if (preLoginPresenter == null) {
                preLoginPresenter = new LoginUiNavigator();
            }
            preLoginPresenter.attachView(preLoginFragment);
        }
    }

    public void startLoginFragment() {
        Log.d("xxx_MicroCodingActivity", "startLoginFragment");
        loginFragment = MicroCodingLoginFragment.newInstance();
        addFragment(R.id.content_frame, loginFragment);
        // Create auth client
        OAuthApi authClient = OAuthServiceFactory.newBuilder(this, "https://api.service.example/v1/").build()
                .create(OAuthApi.class);
        if (loginPresenter == null) {
            loginPresenter = new LoginPresenter(settingsStore, authClient, (KGApplication) getApplication());
        }
        loginPresenter.attachView(loginFragment);
    }

    public void startLoginGoogleFragment() {
        Log.d("xxx_MicroCodingActivity", "startLoginGoogleFragment+");
        loginGoogleFragment = LoginGoogleFragment.newInstance();
        addFragment(R.id.content_frame, loginGoogleFragment);
        // Create auth client
        OAuthApi authClient = OAuthServiceFactory.newBuilder(this, "https://api.service.example/v1/").build()
                .create(OAuthApi.class);
        if (googleLoginPresenter == null) {
            googleLoginPresenter = new GoogleLoginPresenter(settingsStore, authClient, (KGApplication) getApplication());
        }
        googleLoginPresenter.attachView(loginGoogleFragment);
    }

    public void startLoginUserFragment() {
        Log.d("xxx_MicroCodingActivity", "startLoginUserFragment");
        loginUserFragment = MicroCodingLoginUserFragment.newInstance();
        addFragment(R.id.content_frame, loginUserFragment);
        // Built once with the settings store and service client, then reattached to each new
        // fragment.
        if (loginUserPresenter == null) {
            loginUserPresenter = new UserProfilePresenter(settingsStore, serviceClient);
        }
        loginUserPresenter.attachView(loginUserFragment);
    }

    public void startUserFragment() {
        Log.d("xxx_MicroCodingActivity", "startUserFragment");
        userFragment = MicroCodingUserFragment.newInstance();
        addFragment(R.id.content_frame, userFragment);
        // Built once with the settings store and service client, then reattached to each new
        // fragment.
        if (userPresenter == null) {
            userPresenter = new UserLogoutPresenter(settingsStore, serviceClient);
        }
        userPresenter.attachView(userFragment);
    }

    public void startUploadPrivacyFragment(String defaultName, String fileName) {
        Log.d("xxx_MicroCodingActivity", "startUploadPrivacyFragment: subjectId:" + defaultName + " itemName:" + fileName);
        uploadPrivacyFragment = MicroCodingUploadPrivacyFragment.newInstance();
        addFragment(R.id.content_frame, uploadPrivacyFragment);
        // On the first call both names go to the constructor. On reuse only the file name is
        // updated through setItemName, and the new defaultName is ignored.
        if (uploadPrivacyPresenter == null) {
            uploadPrivacyPresenter = new UploadPrivacyPresenter(settingsStore, fileName, defaultName);
        } else {
            uploadPrivacyPresenter.setItemName(fileName);
        }
        uploadPrivacyPresenter.attachView(uploadPrivacyFragment);
    }

    public void startUploadDetailFragment(String defaultName, String fileName) {
        Log.d("xxx_MicroCodingActivity", "startUploadDetailFragment: subjectId:" + defaultName + " itemName:" + fileName);
        uploadDetailFragment = MicroCodingUploadDetailFragment.newInstance();
        addFragment(R.id.content_frame, uploadDetailFragment);
        // On the first call both names go to the constructor. On reuse only the file name is
        // updated, as in startUploadPrivacyFragment.
        if (uploadDetailPresenter == null) {
            uploadDetailPresenter = new UploadDetailPresenter(this.dataStore,
                    settingsStore, serviceClient, fileName, defaultName, getApplicationContext());
        } else {
            uploadDetailPresenter.setItemName(fileName);
        }
        uploadDetailPresenter.attachView(uploadDetailFragment);
    }

    public void showConnectionDialog() {
        // A connected robot gets the disconnect dialog. Otherwise a new connection dialog is shown
        // and kept in the field that onActivityResult dismisses after a QR connect.
        if (isRobotConnected()) {
            DisconnectDialogFragment.newInstance().show(
                    getSupportFragmentManager(), "disconnect-dialog");
        } else {
            connectionDialog = new ConnectionDialogFragment();
            connectionDialog.show(getSupportFragmentManager(), "MC_ROBOT_CONNECTION_DIALOG");
        }
    }

    public boolean isRobotConnected() {
        // Uses the connection manager from getInstance with the activity as context, rather than
        // the robotConnectionManager field.
        return RobotConnectionManager.getInstance(this).isConnected();
    }

    public void startProgramSelectionFragment(MicrocodingContracts.ProgramSourceContracts.ProgramSource source, com.braririo.android.microcoding_air.microcoding.programlist.ProgramListRepository listCallback) {
        Log.d("xxx_MicroCodingActivity", "startSelectFragment");
        // The fragment and presenter are built new on every call. The presenter gets this
        // activity, the source, the shared repository and the caller's list callback.
        programSelectionFragment = ProgramSelectionFragment.newInstance(source);
        addFragment(R.id.content_frame, programSelectionFragment);
        programSelectionPresenter = new ProgramSelectionPresenter(this, source, programListPresenter, listCallback);
        programSelectionPresenter.attachView(programSelectionFragment);
    }

    /**
     * Takes the text after the first "RobotLocalLink?info{" up to the first ";" and parses it as
     * JSON. The marker is 20 characters long, so with the marker at index 5 the JSON starts at
     * index 25. If the marker is absent, or no ";" is present, or it comes before the start, an
     * error toast is shown and nothing is connected.
     */
    private void parseRobotInfoFromQr(String result) {
        Logger.debug("code: " + result);
        String code = null;

        String keyHead = "RobotLocalLink?info{";
        // indexOf finds the first marker, and the first ";" anywhere in the string. For example,
        // with the marker at 5 and ";" at 60, the substring runs from 25 to 59. A ";" placed
        // before the marker makes endIndex smaller than startIndex, and the toast is shown.
        int index = result.indexOf(keyHead);
        int startIndex = index + keyHead.length();
        int endIndex = result.indexOf(";");
        if (index < 0 || endIndex < startIndex) {
            showToast("mc_toast_qr_error");
            return;
        }
        code = result.substring(startIndex, endIndex);
        String id = null, name = null, model = null, type = null, address = null;
        NetworkType networkType = null;
        // A JSONException is only logged. The device is still built with the fields read before
        // the failure, and later fields stay null.
        try {
            JSONObject json = new JSONObject(code);
            id = json.getString("mId");
            name = json.getString("mName");
            model = json.getString("mDeviceModel");
            // The network type is always Wi-Fi for QR connections, whatever the payload holds.
            networkType = NetworkType.Wifi;
            address = json.getString("mAddress");
            type = json.getString("mDeviceType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ConnectableDevice device = new ConnectableDevice(id, name, model, networkType, address, type);
        // Uses the robotConnectionManager field set in onCreate.
        robotConnectionManager.connect(device);
    }

    public void showToast(String resId) {
        // Runs on the UI thread, so it can be called from any thread. A key that matches no case
        // shows nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (resId) {
                    case "mc_toast_qr_success":
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_robot_qr_success), Toast.LENGTH_SHORT).show();
                        break;
                    case "mc_toast_qr_fail":
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_robot_qr_fail), Toast.LENGTH_SHORT).show();
                        break;
                    case "mc_toast_qr_error":
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_robot_qr_error), Toast.LENGTH_SHORT).show();
                        break;
                    case "mc_toast_qr_robot_ok":
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_robot_qr_robot_ok), Toast.LENGTH_SHORT).show();
                        break;
                    case "mc_toast_qr_robot_fail":
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_robot_qr_robot_fail), Toast.LENGTH_SHORT).show();
                        break;
                    case "mc_toast_qr_find_robot":
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_robot_qr_find_robot), Toast.LENGTH_SHORT).show();
                        break;
                    case "mc_toast_google_internet_unconnected":
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.login_google_internet_unconnected), Toast.LENGTH_SHORT).show();
                        break;
                    case "mc_toast_google_login_failed":
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.login_google_failed), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    /**
     * Parse the FamilyRobot information from a message content.
     *
     * @param message a content map of robot family information in {@link Message2 }
     * @return A robot instance with basic information
     * @see Robot
     */
    private static Robot parseRobot(Message2 message) {
        String json = message.getContentString("robot");
        // Gson returns null for a null string, and the log line allows for that.
        Robot robot = new Gson().fromJson(json, Robot.class);
        Logger.verbose("Parse robot: " + ((robot != null) ? robot.toString() : null));
        return robot;
    }

    /**
     * Parse admin ID from a message content.
     *
     * @param message a content map of admin ID in {@link Message2 }
     * @return A string of admin ID
     * @see Robot
     */
    private static String parseAdmin(Message2 message) {
        String id = message.getContentString("admin");
        Logger.verbose("Parse admin: id=" + id);
        return id;
    }

    /**
     * Parse mibo id from a message content.
     *
     * @param message a content map of mibo ID in {@link Message2}
     * @return A string of mibo ID
     * @see Robot
     */
    private static String parseMiboId(Message2 message) {
        String miboId = message.getContentString("mibo_id");
        Logger.verbose("Parse mibo id: " + miboId);
        return miboId;
    }

    /**
     * greenrobot EventBus picks among the three onEvent methods by the class of the posted event.
     * This one and the ActivityEvent one both lead to handleRobotInfo.
     */
    @Subscribe
    public void onEvent(RequestWrapper requestWrapper) {
        Logger.debug("SearchPresenterEvent");
        Message2 request = requestWrapper.getRequest();
        handleRobotInfo(request);
    }

    @Subscribe
    public void onEvent(ActivityEvent requestWrapper) {
        Logger.debug("MicroCodingActivityEvent");
        Message2 request = requestWrapper.getRequest();
        handleRobotInfo(request);
    }

    private void handleRobotInfo(Message2 request) {
        Logger.verbose("Receive robot info: " + request.getContentJson());
        Log.d("xxx_MicroCodingActivity", "Receive robot info: " + request.getContentJson());

        String miboId = parseMiboId(request);
        // An empty or missing mibo id means nothing is stored at all. None of the robot, admin or
        // contact settings change.
        if (TextUtils.isEmpty(miboId)) {
            Logger.warn("Robot has to be initialized first");
        } else {
            settingsStore.set(SettingKeys.MIBO_ID, miboId);
            Robot robot = parseRobot(request);
            settingsStore.set(SettingKeys.ROBOT, robot);
            String newAdmin = parseAdmin(request);
            settingsStore.set(SettingKeys.ADMIN_ID, newAdmin);
            // The unresolved contacts string is kept in the field and goes nowhere else in this
            // class.
            unresolvedContacts = request.getContentString("unresolved_contacts");

            // Update admin flag in current user
            Contact user = settingsStore.get(SettingKeys.CONTACT);
            // The stored contact is only ever set to admin here, never cleared. For example, if
            // admin "42" matches the current user's id "42", the contact is saved again with the
            // admin flag on.
            if (user != null && newAdmin.equals(user.getId())) {
                user.setAdmin(true);
                settingsStore.set(SettingKeys.CONTACT, user);
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // loginFragment is never reset in this class. Once the login screen has been opened, that
        // fragment sees every key event first, and a true return stops the default handling.
        if (loginFragment != null) {
            handled = loginFragment.onBackKeyPressed(keyCode, event);
        }
        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPrepareExit() {
        Log.d("xxx_MicroCodingActivity", "startCodingPlayer");
        // Sends START to the micro-coding app on the robot. The result callback sets
        // AppConstants.legacyFlag to true on success and to false on failure. Without a connection
        // nothing is sent and the flag is left as it is.
        Connection connection = getAvailableConnection();
        if (connection != null) {
            Log.d("xxx_MicroCodingActivity", "startCodingPlayer connection");
            connectionClient.openChannel(connection).withTarget("com.braririo.app.microcoding")
                    .withParam("action", "START")
                    .send(new ConnectionManager.SendResultCallback() {
                        @Override
                        public void onSuccess() throws Exception {
                            Log.d("xxx_MicroCodingActivity", "startCodingPlayer:onComplete");
                            AppConstants.legacyFlag = true;
                        }

                        @Override
                        public void onProgress(double v) throws Exception {
                            Log.d("xxx_MicroCodingActivity", "startCodingPlayer[" + v + "]");
                        }

                        @Override
                        public void onFail(Throwable throwable) throws Exception {
                            Log.e("xxx_MicroCodingActivity", "startCodingPlayer:" + throwable.getMessage());
                            AppConstants.legacyFlag = false;
                        }
                    });
        }
    }

    @Override
    protected void onHomeKeyPressed() {
        Log.d("xxx_MicroCodingActivity", "sendQuitCommand");
        // Sends QUIT without a callback, so failures are not reported.
        Connection connection = getAvailableConnection();
        if (connection != null) {
            Log.d("xxx_MicroCodingActivity", "sendQuitCommand connection");
            connectionClient.openChannel(connection).withTarget("com.braririo.app.microcoding")
                    .withParam("action", "QUIT").send((ConnectionManager.SendResultCallback) null);
        }
    }

    private Connection getAvailableConnection() {
        Connection connection = null;
        // Wi-Fi is tried first, then Internet, and in each case the first connection in the list
        // is used. The result is null when both lists are empty, and every caller checks for that.
        List<Connection> connections = connectionClient.getConnectionsByType(NetworkType.Wifi);
        if (connections.isEmpty()) {
            Logger.warn("No available connection in wifi");
            connections = connectionClient.getConnectionsByType(NetworkType.Internet);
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

    @Subscribe
    public void onEvent(PresenterEvent presenterEvent) {
        Log.d("xxx_MicroCodingActivity", "MicroCodingNewProgramPresenterEvent");
        Message2 msg = presenterEvent.getRequest();
        handleMicroCodingMessage(msg);
    }

    private void handleMicroCodingMessage(Message2 msg) {
        Log.d("xxx_MicroCodingActivity", "ReceiveDataCallback msg:" + msg);
        String action = msg.getContentString("action");
        Log.d("xxx_MicroCodingActivity", "onReceiveMessage action:" + action);
        // A null action is mapped to "" because switching on a null String throws. Unknown actions
        // fall through with no effect. MC_QUIT and MC_START also set the legacy flag before
        // showing or hiding the quit dialog.
        switch (action == null ? "" : action) {
            case "MC_QUIT_PREPARE":
                sendDisableQuit();
                break;
            case "MC_QUIT":
                AppConstants.legacyFlag = false;
                showQuitDialog();
                break;
            case "MC_START":
                AppConstants.legacyFlag = true;
                hideQuitDialog();
                break;
        }

        // The rest only runs for messages that name a package.
        if (TextUtils.isEmpty(msg.getContentString("package"))) {
            return;
        }
        String packageName = msg.getContentString("package");
        String classname = msg.getContentString("class");
        Log.d("xxx_MicroCodingActivity", "onReceiveMessage packageName" + packageName);
        if (TextUtils.isEmpty(packageName))
            return;
        // Only the micro-coding package with its MicroActivity class counts as already in front,
        // and that hides the quit dialog. Any other class or package triggers onPrepareExit, which
        // sends START again.
        switch (packageName) {
            case "com.braririo.app.microcoding":
                AppConstants.legacyFlag = true;
                if ("com.braririo.app.microcoding.micro.MicroActivity".equals(classname)) {
                    hideQuitDialog();
                } else {
                    onPrepareExit();
                }
                break;
            default:
                onPrepareExit();
                break;
        }
    }

    private void sendDisableQuit() {
        Connection connection = getAvailableConnection();
        if (connection != null) {
            Log.d("xxx_MicroCodingActivity", "disable QUIT");
            // Asks the robot's micro-coding app to disable its quit, in reply to MC_QUIT_PREPARE.
            // No callback is given.
            connectionClient.openChannel(connection).withTarget("com.braririo.app.microcoding")
                    .withParam("action", "DISABLE_QUIT").send((ConnectionManager.SendResultCallback) null);
        }
    }

    private void showQuitDialog() {
        // Shown only while a robot is connected. The dialog is built and shown through the
        // main-thread scheduler, so the EventBus thread can call this.
        if (isRobotConnected()) {
            Log.d("xxx_MicroCodingActivity", "showMCQuitDialog");
            if (restartDialog == null) {
                Log.d("xxx_MicroCodingActivity", "mRestartMCDialog == null");
                final Activity activity = this;
                AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                    @Override
                    public void run() {
                        // Not cancelable, so only the two buttons close it. Yes runs
                        // onPrepareExit, which sends START to the robot, and No just dismisses.
                        restartDialog = new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.micro_coding_danny_quit_hint))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d("xxx_MicroCodingActivity", "yes onClick");
                                        onPrepareExit();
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
                                        Log.d("xxx_MicroCodingActivity", "onCancel");
                                        restartDialog.dismiss();
                                    }
                                })
                                .create();
                        // Dismissing first and then showing makes repeated MC_QUIT messages
                        // re-show one dialog instead of stacking.
                        restartDialog.dismiss();
                        restartDialog.show();
                    }
                });
            } else {
                Log.d("xxx_MicroCodingActivity", "mRestartMCDialog != null");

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

    private void hideQuitDialog() {
        Log.d("xxx_MicroCodingActivity", "hideMCQuitDialog: mRestartMCDialog:" + restartDialog);
        // The dialog is dismissed on the main thread but kept, so showQuitDialog can show it again
        // later.
        if (restartDialog != null) {
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override
                public void run() {
                    restartDialog.dismiss();
                }
            });
        }
    }

    public void askForegroundApp() {
        Log.d("xxx_MicroCodingActivity", "askForeGroundApp");
        Connection connection = getAvailableConnection();
        if (connection != null) {
            Log.d("xxx_MicroCodingActivity", "askForeGroundApp connection");
            // Sends the request to the robot's home service with a sender name attached. No
            // callback is given.
            connectionClient.openChannel(connection).withTarget("com.braririo.service.home.HomeService")
                    .withParam("task", "GET_FOREGROUND_APP_INFO")
                    .withParam("sender", "com.braririo.android.kiwigarden.microcoding.MicroCodingNewProgramPresenter")
                    .send((ConnectionManager.SendResultCallback) null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("xxx_MicroCodingActivity", "onRequestPermissionsResult requestCode:" + requestCode);
        switch (requestCode) {
            // 100 is the permission request code handled here. A grant does nothing. If a
            // rationale should be shown, the request is made again through a dialog. Otherwise the
            // user is sent to the app's settings page.
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_SECURE_SETTINGS)) {
                    String[] settingPermission = new String[]{android.Manifest.permission.WRITE_SECURE_SETTINGS};
                    String message = getString(R.string.ask_permission_storage);
                    showPermissionDialog(this, message, settingPermission, 100);
                } else {
                    String message = getString(R.string.setting_permission_storage);
                    showAppSettingsDialog(message);
                }
                break;
            }
            default:
                break;
        }
    }

    private void showPermissionDialog(final Activity activity, String msg, final String[] permission, final int requestCode) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Asks again with the same request code, so the answer comes back to
                // onRequestPermissionsResult and runs through the same rules.
                ActivityCompat.requestPermissions(activity, permission, requestCode);
            }
        }).show();
    }

    private void showAppSettingsDialog(String message) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // Opens the system details page for this package. FLAG_ACTIVITY_NEW_TASK starts it
                // in a task of its own.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("xxx_MicroCodingActivity", "onNewIntent" + intent);
        super.onNewIntent(intent);
        // Set the new intent as activity's intent
        setIntent(intent);
        receiveIntent(intent);
    }

    private void receiveIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.d("xxx_MicroCodingActivity", "receiveIntent : onReceive action=" + action);
                // Only the connect-robot action is handled, and only while no robot is connected.
                // A missing or empty RobotAddress means nothing happens. The name defaults to "",
                // and the device is handed with the fragment manager to
                // ConnectionDialogFragment.newInstance.
                if (action.compareTo("com.braririo.android.microcoding.ACTION_CONNECT_ROBOT") == 0) {
                    if (!robotConnectionManager.isConnected()) {
                        String address, id, miboId, name;
                        address = intent.getExtras().getString("RobotAddress", null);
                        id = intent.getExtras().getString("RobotId", null);
                        miboId = intent.getExtras().getString("RobotMiboId", null);
                        name = intent.getExtras().getString("RobotName", "");
                        if (!TextUtils.isEmpty(address)) {
                            ConnectableDevice device = new ConnectableDevice(name, "robot_air",
                                    NetworkType.Wifi, address);

                            ConnectionDialogFragment.newInstance(getSupportFragmentManager(), device);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The pre-login, user and login screens always return to home, and home clears the whole
        // back stack. The home screen finishes the activity before the default handling runs. Any
        // other screen uses the default back behaviour.
        if (f instanceof MicroCodingPreLoginFragment) {
            Log.d("xxx_MicroCodingActivity", "MicroCodingPreLoginFragment onBackPressed use startHomeFragment");
            startHomeFragment();
        } else if (f instanceof MicroCodingUserFragment) {
            Log.d("xxx_MicroCodingActivity", "MicroCodingUserFragment onBackPressed use startHomeFragment");
            startHomeFragment();
        } else if (f instanceof MicroCodingLoginFragment) {
            Log.d("xxx_MicroCodingActivity", "MicroCodingLoginFragment onBackPressed use startHomeFragment");
            startHomeFragment();
        } else {
            if (f instanceof MicroCodingHomeFragment) {
                finish();
            }
            super.onBackPressed();
        }
    }

    /**
     * Opens the no-connection screen when the robot connection is lost.
     */
    class ConnectionStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only CONNECTION_STATE_DISCONNECT is acted on. It opens the no-connection screen, and
            // other values are ignored.
            String cmd = intent.getStringExtra("CONNECTION_STATE_TAG");
            switch (cmd) {
                case "CONNECTION_STATE_DISCONNECT":
                    startActivity(MicroCodingNoConnectionActivity.class);
                    break;
            }
        }
    }

    /**
     * Deletes the preload.json file from the app's data directory.
     */
    private void deletePreloadFile() {
        // java.io.File collapses the doubled separator, so the path names preload.json inside the
        // app's data folder. The boolean result of delete is ignored.
        File file = new File("/data/data/" + getApplication().getPackageName()
                + "//preload.json");
        if (file.exists()) {
            file.delete();
        }
    }

}
