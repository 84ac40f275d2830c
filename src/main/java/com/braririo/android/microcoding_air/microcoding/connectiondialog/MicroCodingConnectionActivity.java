/*
 * Runs the QR-based robot connection flow and shows ConnectionDialogFragment as soon as the
 * activity is created. When a scan result for request 1003 returns, it decrypts the payload,
 * builds connection parameters and connects over the Internet through ConnectionManager. On
 * connect, the dialog goes into its connecting state and a GET_ROBOT_INFO request is sent. When
 * that request completes, the activity sends START to the microcoding target, starts a contact
 * query and finishes. Disconnect or error resets the dialog and shows a toast. The settings
 * repository supplies the access token and the contact whose id goes into the robot info request.
 */
package com.braririo.android.microcoding_air.microcoding.connectiondialog;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.blockly.android.ui.dialogfragment.Contact;
import com.braririo.android.microcoding_air.KGApplication;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.BaseOrientationActivity;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.scanqr.ScanQRUtils;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthAuthorize;
import com.braririo.lib.net.Connection;
import com.braririo.lib.net.ConnectionManager;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.net.ParcelableStringMap;
import com.braririo.lib.util.AesCrypto;
import com.braririo.lib.util.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MicroCodingConnectionActivity extends BaseOrientationActivity {
    /**
     * Shown in onCreate, then switched in and out of its connecting state from connection
     * callbacks through setQrConnecting.
     */
    ConnectionDialogFragment connectionDialog;

    private SettingsManager settingsRepository;
    /**
     * Used for every send, connect and lookup in this class; onCreate decides which manager
     * instance it holds.
     */
    private ConnectionManager connectionManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1003 with RESULT_OK is handled, and the scanned text comes from the
        // qrResult extra. Other codes, and a cancelled scan, are ignored.
        switch (requestCode) {
            case 1003: {        //QR
                switch (resultCode) {
                    case RESULT_OK:
                        String code = data.getStringExtra("qrResult");
                        Logger.info("QR code result received");
                        handleQrCode(code);
                        break;
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("123", "test:" + getPackageName());

        // The field has no initializer, so on a fresh instance a manager is built from the factory
        // for this package before super.onCreate. Later in this method the field is reassigned to
        // the application-wide manager.
        if (connectionManager == null) {
            connectionManager = ConnectionManager.ConnectionManagerFactory.create(getApplicationContext(),
                    getPackageName());
            Log.d("MicroCodConnActivity", "getConnectionManager: mConnectionManager:" + connectionManager);
        }

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        settingsRepository = ((KGApplication) getApplication()).getSettings();
        // From here on the application's shared manager is the one all sends, connects and lookups
        // go through.
        connectionManager = ((KGApplication) getApplication()).getConnectionManager();
        connectionDialog = new ConnectionDialogFragment();
        // A new dialog is created and shown each time onCreate runs.
        connectionDialog.show(getSupportFragmentManager(), "MicroCodingConnectionDialogFragment");
    }

    @Override
    protected void onPrepareExit() {
        Log.d("MicroCodConnActivity", "startCodingPlayer");
        Connection connection = getAvailableConnection();
        if (connection != null) {
            Log.d("MicroCodConnActivity", "startCodingPlayer connection");
            connectionManager.openChannel(connection).withTarget("com.braririo.app.microcoding")
                    .withParam("action", "START").send(new ConnectionManager.SendResultCallback() {
                @Override
                public void onSuccess() throws Exception {

                }

                @Override
                public void onProgress(double v) throws Exception {

                }

                @Override
                public void onFail(Throwable throwable) throws Exception {

                }
            });
        }
    }

    /**
     * Returns the first Wi-Fi connection if there is one, otherwise the first Internet connection,
     * otherwise null. Which entry counts as first follows the order ConnectionManager returns.
     */
    private Connection getAvailableConnection() {
        Connection connection;
        List<Connection> connectionList = connectionManager.getConnectionsByType(NetworkType.Wifi);
        if (connectionList.isEmpty()) {
            Logger.warn("No available connection in wifi");
            connectionList = connectionManager.getConnectionsByType(NetworkType.Internet);
            if (connectionList.isEmpty()) {
                connection = null;
                Logger.warn("No available connection in Internet");
            } else {
                connection = connectionList.get(0);
            }
        } else {
            connection = connectionList.get(0);
        }
        return connection;
    }

    @Override
    protected void onHomeKeyPressed() {
        Log.d("MicroCodConnActivity", "sendQuitCommand");
        Connection connection = getAvailableConnection();
        if (connection != null) {
            Log.d("MicroCodConnActivity", "sendQuitCommand connection");
            connectionManager.openChannel(connection).withTarget("com.braririo.app.microcoding")
                    .withParam("action", "QUIT").send((ConnectionManager.SendResultCallback) null);
        }
    }

    /**
     * Parses the decrypted query into parameters, then adds client identity and relay settings.
     * Throws QrDecodeException when miboId or security fails ScanQRUtils, or when user or
     * password is missing.
     */
    private ParcelableStringMap buildRequestParams(String qrData) throws MicroCodingActivity.QrDecodeException {
        // A missing authorization leaves accessToken null, and that null is still put into the map
        // below under access_token.
        NuwaOAuthAuthorize authorize = settingsRepository.get(SettingKeys.AUTHORIZE);
        String accessToken = authorize == null ? null : authorize.getAccessToken();

        // Segments are split on '?', not '&'. For example,
        // miboId=M?security_token=S?user=a-b-c1#x?password=P gives four key=value segments.
        String[] dataArray = qrData.split("\\?");

        String miboId = null;
        String security = null;
        String user = null;
        String password = null;

        ParcelableStringMap qrParm = new ParcelableStringMap();
        for (String data : dataArray) {
            // get key pair of data
            String[] keyPair = data.split("=");
            // Each pair is copied into the map, known key or not. A repeated key leaves the last
            // value in the local variables. A value that itself contains '=' keeps only the text
            // up to its next '='.
            qrParm.putValue(keyPair[0], keyPair[1]);
            switch (keyPair[0]) {
                case "miboId":
                    miboId = keyPair[1];
                    break;
                case "security_token":
                    security = keyPair[1];
                    break;
                case "user":
                    user = keyPair[1];
                    break;
                case "password":
                    password = keyPair[1];
                    break;
                default:
                    Log.d("MicroCodConnActivity", "can't find mapping data:" + keyPair[0] + "[" + keyPair[1] + "]");
            }
        }

        // check QR valid
        if (ScanQRUtils.isValidCode(miboId)
                && ScanQRUtils.isAllowed(security)
                && (user != null)
                && (password != null)) {
        } else {
            // Reached when ScanQRUtils rejects miboId or security, or when user or password never
            // appeared. The empty if-branch above simply lets a passing check go on.
            throw new MicroCodingActivity.QrDecodeException(MicroCodingActivity.QrErrorType.WRONG_DATA_DEFAULT);
        }
        // generate clientId
        String fullUserStamp = user.split("-")[2];
        // userStamp is the text before '#' in the third '-'-separated part of user. With user
        // a-b-c1#x, fullUserStamp is c1#x and userStamp is c1, so clientId becomes 2-M-c1-followed
        // by this device's serial.
        String userStamp = fullUserStamp.substring(0, fullUserStamp.indexOf("#"));
        // Build.SERIAL identifies this device twice: inside clientId and as the device parameter.
        String deviceId = Build.SERIAL;
        String clientId = String.format("2-%s-%s-%s", miboId, userStamp, deviceId);

        qrParm.putValue("access_token", accessToken);
        qrParm.putValue("clientId", clientId);
        qrParm.putValue("device", deviceId);
        qrParm.putValue("security_token", security);
        qrParm.putValue("user", user);
        qrParm.putValue("password", password);

        qrParm.putValue("scheme", "wss://");
        qrParm.putValue("port", Integer.toString(9900));
        return qrParm;
    }

    /**
     * The text after '?data=' is read as a secret of AesCrypto.getSecretLength() characters
     * followed by the ciphertext. A remainder shorter than 10 characters is logged and nothing
     * else happens.
     */
    private void handleQrCode(String code) {
        Logger.debug("code received");
        int index = code.indexOf("?data=");
        String cipherText = code.substring(index + "?data=".length(), code.length());

        if (cipherText.length() < 10) {
            Logger.warn("Cipher text length is too short");
        } else {
            // try to get aes secret and encrypted txt
            String secret = cipherText.substring(0, AesCrypto.getSecretLength());
            String encrypted = cipherText.substring(AesCrypto.getSecretLength());
            // decrypted data
            String decryptedData = AesCrypto.decrypt(encrypted, secret);
            // A failed decryption ends the flow without any toast or dialog change, and a parse
            // failure below is only logged.
            if (decryptedData == null) return;
            // Only the text after the first '?' of the decrypted string is parsed. With no '?',
            // indexOf gives -1 and substring(0) passes the whole string on.
            int idx = decryptedData.indexOf("?");
            String dataSource = decryptedData.substring(idx + 1);
            Log.d("MicroCodConnActivity", "dataSource received");

            ParcelableStringMap qrParm;
            try {
                qrParm = buildRequestParams(dataSource);
            } catch (MicroCodingActivity.QrDecodeException qrException) {
                Logger.error(qrException.toString());
                return;
            }

            // Dialog updates inside these callbacks are posted to the main thread, and toasts go
            // through runOnUiThread. Because of that, the callbacks need not run on the UI thread.
            connectionManager.connect(NetworkType.Internet, "robot-relay.example",
                    qrParm, new ConnectionManager.ConnectCallback() {
                        @Override
                        public void onConnected(Connection connection) throws Exception {
                            Log.d("MicroCodConnActivity", "onConnected<MCCActivity>:" + connection);
                            // The connection is stored on the application before robot info is
                            // requested. ignoreElements and onErrorComplete then drop progress
                            // values and swallow errors once doOnError in requestRobotInfo has
                            // handled them.
                            showToast("mc_toast_qr_find_robot");
                            ((KGApplication) getApplication()).setConnection(connection);
                            // show loading ui
                            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("MicroCodConnActivity", "mView.showLoading();");
                                    connectionDialog.setQrConnecting(true);
                                }
                            });
                            // get robot info
                            requestRobotInfo(connection)
                                    .ignoreElements().onErrorComplete().subscribe();
                        }

                        @Override
                        public void onDisconnected(Connection connection) throws Exception {
                            Log.d("MicroCodConnActivity", "onDisconnected<MCCActivity>:" + connection);
                            // Both disconnect and error return the dialog to its non-connecting
                            // state after showing their own toast.
                            showToast("mc_toast_qr_fail");

                            // show no result ui
                            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("MicroCodConnActivity", "mView.showNoSearchResultUi();");
                                    connectionDialog.setQrConnecting(false);
                                }
                            });
                        }

                        @Override
                        public void onError(Connection connection, int i) throws Exception {
                            // The integer error code is only logged; it does not change which
                            // toast or UI state follows.
                            Log.e("MicroCodConnActivity", "onError<MCCActivity>:" + i);
                            showToast("mc_toast_qr_error");

                            // show no result ui
                            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("MicroCodConnActivity", "mView.showNoSearchResultUi();");
                                    connectionDialog.setQrConnecting(false);
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Maps a fixed key to a string resource and shows it as a short toast on the UI thread, so
     * callers on any thread can use it. An unrecognised key shows nothing.
     */
    private void showToast(final String where) {
        Logger.verbose("showToast<MCCActivity>:" + where);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (where) {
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
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Builds, but does not start, a GET_ROBOT_INFO request to the home service. The caller's
     * subscribe starts it. A stored contact is needed, because its id is read while the request is
     * built. On completion it toasts, clears the connecting state, sends START through
     * onPrepareExit, starts the contact query and finishes the activity, in that order. On error
     * it only toasts and clears the connecting state.
     */
    private Observable<Double> requestRobotInfo(Connection connection) {
        Logger.verbose("Request robot info<MCCActivity>");
        final Contact owner = settingsRepository.get(SettingKeys.CONTACT);

        return connectionManager.openChannel(connection).withTarget("com.braririo.service.home.HomeService")
                .withParam("task", "GET_ROBOT_INFO")
                .withParam("sender", "com.braririo.android.kiwigarden.microcoding.MicroCodingActivity")
                .withParam("requestUser", owner.getId()).asObservable().doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        Logger.verbose("syncRobotInfo: Peer received request command");
                        showToast("mc_toast_qr_robot_ok");
                        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                            @Override
                            public void run() {
                                // show no result ui
                                connectionDialog.setQrConnecting(false);
                            }
                        });
                        onPrepareExit();
                        // load contents
                        loadFromRobot();
                        finish();
                    }
                }).doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable consumer) throws Exception {
                        handleError(consumer);
                    }

                    public void handleError(Throwable throwable) throws Exception {
                        Logger.error("syncRobotInfo: Failed to send sync robot info command");
                        showToast("mc_toast_qr_robot_fail");
                        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                            @Override
                            public void run() {
                                // show no result ui
                                connectionDialog.setQrConnecting(false);
                            }
                        });
                    }
                });
    }

    private void loadFromRobot() {
        Log.d("MicroCodConnActivity", "loadFromRobot: ");
        // Uses whichever connection getAvailableConnection picks. The QUERY_CONTACT request is
        // subscribed on the IO scheduler and observed on the main thread. Its progress, error and
        // completion handlers are all empty, so nothing in this class reacts to the result.
        Connection connection = getAvailableConnection();

        // Getting remote contents
        Observable<Double> progress =
                connectionManager.openChannel(connection).withTarget("com.braririo.service.home.HomeService")
                        .withParam("task", "QUERY_CONTACT")
                        .withParam("sender", "com.braririo.android.kiwigarden.microcoding.MicroCodingNewProgramPresenter")
                        .asObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .doFinally(new Action() {
                            @Override
                            public void run() throws Exception {
                            }
                        });

        // get progress with Consumer
        progress.subscribe(new Consumer<Double>() {
            @Override
            public void accept(Double consumer) throws Exception {
                handleProgress(consumer);
            }

            public void handleProgress(Double value) throws Exception {
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable consumer) throws Exception {
                handleError(consumer);
            }

            public void handleError(Throwable throwable) throws Exception {
            }
        }, new Action() {
            @Override
            public void run() throws Exception {
            }
        });
    }
}
