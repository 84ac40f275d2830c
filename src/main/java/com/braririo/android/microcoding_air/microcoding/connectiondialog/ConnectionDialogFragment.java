/*
 * Shows the robot connection dialog. It scans for robots when first resumed, lists them in a
 * horizontal RecyclerView, and connects to one of three devices: the selected one, one passed in
 * as arguments, or one read from a QR scan result. Scanning runs through RobotConnectionManager
 * and stops on a 15-second Handler timeout, the close button, the confirm path or dismissal.
 * connectDevice follows the manager's connection-state LiveData. It shows a DelayedProgressDialog
 * while connecting, and once connected it either dismisses itself or finishes the host activity.
 * After connecting it also asks the robot's home service for its foreground app, and incoming
 * EventBus PresenterEvents then drive a quit prompt or a START command.
 */
package com.braririo.android.microcoding_air.microcoding.connectiondialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.braririo.android.microcoding_air.DeployAssetsHelper;
import com.braririo.android.microcoding_air.FeatureConfig;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.event.PresenterEvent;
import com.braririo.android.microcoding_air.microcoding.more.ConnectionAdapter2;
import com.braririo.android.microcoding_air.utils.DeviceUtils;
import com.braririo.android.microcoding_air.utils.NetworkUtils;
import com.braririo.android.microcoding_air.utils.TransportTypeAdapter;
import com.braririo.android.microcoding_air.widget.DebouncedClickListener;
import com.braririo.lib.net.ConnectableDevice;
import com.braririo.lib.net.Message2;
import com.braririo.lib.net.NetworkType;
import com.braririo.lib.util.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with EventBus from onCreate to onDestroy, so onEvent can only fire between those two
 * calls.
 */
public class ConnectionDialogFragment extends DialogFragment {
    public static final String TAG = ConnectionDialogFragment.class.getSimpleName();
    private Button closeButton;
    private RobotConnectionManager robotManager;
    private OnFinishListener dismissListener;
    private RecyclerView connectionList;
    private ConnectionAdapter2 adapter;
    private ProgressBar progressBar;
    private TextView refreshButton;
    private TextView confirmButton;
    private AlertDialog restartDialog;
    /**
     * Timeout posted by scheduleScanStop. It is kept in a field so the close button and
     * connectSelectedDevice can remove it before it fires.
     */
    private Runnable scanTimeoutRunnable;
    /**
     * Lets onResume scan only once per instance. Later resumes are ignored unless the refresh
     * button forces a scan.
     */
    private boolean firstScan = true;
    /**
     * Bound to the looper of the thread that constructs the fragment, so the scan timeout runs on
     * that thread.
     */
    private final Handler handler = new Handler();
    private View rootView;
    private TextView connectHint;
    /**
     * Non-null only during a connection attempt. It is created on the first CONNECTING state and
     * cleared by dismissConnectingDialog.
     */
    private DelayedProgressDialog progressDialog;
    private View.OnClickListener confirmClickListener = new DebouncedClickListener() {
        @Override public void onSingleClick(View v) {
            // Detaching the listener while handling a click blocks re-entrant clicks. It is
            // reattached at the end even when a permission request is still pending.
            confirmButton.setOnClickListener(null);
            // From Android O on, coarse location must be granted before connecting. The request
            // uses code 1002, whose answer arrives in onRequestPermissionsResult.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                            1002);
                } else {
                    connectSelectedDevice();
                }
            } else {
                connectSelectedDevice();
            }
            confirmButton.setOnClickListener(this);
        }
    };
    /**
     * Cleared when the user cancels a connection attempt, so the NO_CONNECTION that follows shows
     * no failure hint. Each connectDevice call sets it back to true.
     */
    private boolean toastEnabled = true;

    /**
     * Handles two request codes: on grant, 1001 starts the QR scanner and 1002 connects the
     * selected device. On a denial with no rationale to show, the first such denial only sets
     * DeviceUtils.enabled. Every later one offers a dialog that opens this app's system settings
     * page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers no results and is neither granted nor denied.
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == 1001) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DeviceUtils.startScanQr(this);
            } else {
                // shouldShowRequestPermissionRationale returns false after a permanent denial, so
                // only then is the settings route considered.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final String packageName = getActivity().getPackageName();
                    // The flag is static and shared by the 1001 and 1002 branches. After it is
                    // first set, either branch shows the settings dialog.
                    if (!DeviceUtils.enabled) {
                        DeviceUtils.enabled = true;
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(this.getResources().getString(R.string.connect_robot_qr_permission_request))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The package URI targets this app's own details page, and
                                        // NEW_TASK starts it as a separate task.
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ConnectionDialogFragment.this.startActivity(intent);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                }
            }
        } else if (requestCode == 1002) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connectSelectedDevice();
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    final String packageName = getActivity().getPackageName();
                    if (!DeviceUtils.enabled) {
                        DeviceUtils.enabled = true;
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(this.getResources().getString(R.string.connect_robot_qr_permission_request))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ConnectionDialogFragment.this.startActivity(intent);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                }
            }
        }
    }

    /**
     * Handles the QR scanner result (request code 1003). It cuts the device JSON out of the text
     * and builds a Wi-Fi ConnectableDevice from it. It connects directly when Wi-Fi is connected
     * and goes through the BSSID check otherwise. Any failure to cut out or parse the JSON shows
     * the version-error hint and closes the dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1003) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    String result = data.getStringExtra("qrResult");
                    Logger.info("QR code result:" + result);
                    String deviceResult = "";
                    try {
                        // The device JSON sits between the link prefix and the first ';'
                        String deviceToken = "RobotLocalLink?info{";
                        // The token is 20 characters long, so a token at index 0 gives start 20.
                        // If the token is absent, indexOf returns -1 and start becomes 19.
                        int start = result.indexOf(deviceToken) + deviceToken.length();
                        // With no ';' end is -1, and substring throws; it also throws when the
                        // first ';' lies before start. The catch turns either case into the error
                        // hint.
                        int end = result.indexOf(";");
                        deviceResult = result.substring(start, end);
                    } catch (StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        DeviceUtils.showHintDialog(this, getContext().getResources().getString(R.string.connect_robot_qr_robot_version_error));
                        dismiss();
                        // break leaves the switch so no connection is attempted after the dialog
                        // is dismissed.
                        break;
                    }
                    String mId = "";
                    String mName = "";
                    String mDeviceModel = "";
                    // The QR payload carries no transport field, so a device built from it is
                    // always Wi-Fi.
                    NetworkType mType = NetworkType.Wifi;
                    String mAddress = "";
                    String mDeviceType = "";
                    String mBssid = "";
                    try {
                        // getString throws JSONException for any missing key, so all six keys,
                        // BSSID included, must be present.
                        JSONObject json = new JSONObject(deviceResult);
                        mId = json.getString("mId");
                        mName = json.getString("mName");
                        mDeviceModel = json.getString("mDeviceModel");
                        mAddress = json.getString("mAddress");
                        mDeviceType = json.getString("mDeviceType");
                        mBssid = json.getString("BSSID");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        DeviceUtils.showHintDialog(this, getContext().getResources().getString(R.string.connect_robot_qr_robot_version_error));
                        dismiss();
                        break;
                    }
                    ConnectableDevice device = new ConnectableDevice(mId, mName, mDeviceModel, mType, mAddress, mDeviceType);
                    // The BSSID is stored so connectIfWifiMatches can compare its MAC prefix with
                    // the phone's current access point.
                    device.setBssid(mBssid);
                    if (NetworkUtils.isWifiConnected(getContext())) {
                        connectDevice(device);
                    } else {
                        connectIfWifiMatches(device, getResources().getString(R.string.connect_robot_qr_diffrent_wlan));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // The manager is fetched here because onCreateView's setup and restoreDeviceFromArgs both
        // need it.
        robotManager = RobotConnectionManager.getInstance(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Window features must be requested before the dialog's content is set, so this comes
        // first in onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().setCanceledOnTouchOutside(false);
        // Inflated without a parent. The dialog's size is applied later in onResume through
        // setLayout.
        rootView = inflater.inflate(R.layout.dialog_fragment_micro_coding_connection2, null);

        closeButton = rootView.findViewById(R.id.btn_close);
        connectionList = rootView.findViewById(R.id.rv_mc_more_connection);
        progressBar = rootView.findViewById(R.id.pb_mc_more_connection);
        refreshButton = rootView.findViewById(R.id.tv_mc_more_connection_refresh);
        confirmButton = rootView.findViewById(R.id.tv_mc_more_connection_confirm);
        connectHint = rootView.findViewById(R.id.tv_mc_more_connect_hint);

        // Confirm stays disabled until a scan delivers at least one device.
        confirmButton.setEnabled(false);
        confirmButton.setBackgroundResource(R.drawable.btn_mc_connect_confirm_disable);

        progressBar.setIndeterminate(true);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        setupListeners();
        // Runs after setupListeners so the adapter exists when a direct connection's NO_CONNECTION
        // branch calls notifyDataSetChanged.
        restoreDeviceFromArgs();

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The window size comes from dimension resources and is reapplied on every resume.
        int width = getResources().getDimensionPixelSize(R.dimen.connectionDialogFragment_width);
        int height = getResources().getDimensionPixelSize(R.dimen.connectionDialogFragment_heigt);
        Log.d(TAG, "width:" + width + " height:" + height);
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);

        // Non-forced, so resuming the fragment again does not restart scanning after the first
        // time.
        startScan(false);
    }

    /**
     * Creates the adapter and wires the close, refresh and confirm buttons. It must run after
     * onCreateView has found the views.
     */
    private void setupListeners() {
        Log.d(TAG, "init: ");

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the timeout first keeps it from calling stopScan again after the dialog
                // has gone.
                handler.removeCallbacks(scanTimeoutRunnable);
                scanTimeoutRunnable = null;
                stopScan();

                // The host's local class name decides the outcome. For an exact match on
                // microcoding.MicroCodingActivity, or a name containing
                // MicroCodingNewProgramActivity, only this dialog closes. Any other host activity
                // is finished.
                if (getActivity().getLocalClassName().compareTo("microcoding.MicroCodingActivity") == 0) {
                    dismiss();
                } else if (getActivity().getLocalClassName().contains("MicroCodingNewProgramActivity")) {
                    dismiss();
                } else {
                    getActivity().finish();
                }
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(RecyclerView.HORIZONTAL);
        connectionList.setLayoutManager(llm);
        // The adapter receives this fragment as well as the context.
        adapter = new ConnectionAdapter2(getContext(), this);
        connectionList.setAdapter(adapter);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan(true);
            }
        });

        confirmButton.setOnClickListener(confirmClickListener);
    }

    /**
     * Stops a pending scan, then connects to the adapter's selected device. If the manager is
     * already connected, it first sends the microcoding app a QUIT action and disconnects. Before
     * connecting, the device's BSSID is overwritten with the phone's current Wi-Fi BSSID.
     */
    private void connectSelectedDevice() {
        // Posted Runnables carry message code 0, so this is true only while the scan timeout from
        // scheduleScanStop is still pending.
        if (handler.hasMessages(0)) {
            handler.removeCallbacks(scanTimeoutRunnable);
            stopScan();
        }
        ConnectableDevice mc = adapter.getSelectedItem();
        Log.d(TAG, "onClick: device" + mc);
        // With nothing selected the click does nothing except restore the listener.
        if (mc == null) {
            confirmButton.setOnClickListener(confirmClickListener);
        } else {
            RobotConnectionManager.ConnectionState state = robotManager.getConnectionState().getValue();
            if (state == RobotConnectionManager.ConnectionState.CONNECTED) {
                Log.d(TAG, "sendQuitCommand connection");
                robotManager.getSender().withTarget("com.braririo.app.microcoding")
                        .withParam("action", "QUIT")
                        .send(null);
                robotManager.disconnect();
            }
            String wifiBssid = DeviceUtils.getWifiBssid(getActivity());
            mc.setBssid(wifiBssid);
            connectDevice(mc);
        }
    }

    /**
     * true shows the progress bar and disables both buttons; false hides the bar and enables them.
     * The work is posted to the main thread, so it can be called from other threads.
     */
    public void setQrConnecting(boolean isConnecting) {
        Logger.verbose("setQrConnecting:" + isConnecting);
        if (isConnecting) {
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override public void run() {
                    Log.d(TAG, "mView.showLoading();");
                    progressBar.setVisibility(View.VISIBLE);
                    confirmButton.setEnabled(false);
                    confirmButton.setBackgroundResource(R.drawable.btn_mc_connect_confirm_disable);
                    refreshButton.setEnabled(false);
                    refreshButton.setBackgroundResource(R.drawable.btn_mc_connect_refresh_disable);
                }
            });
         } else {
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override public void run() {
                    progressBar.setVisibility(View.GONE);
                    confirmButton.setEnabled(true);
                    confirmButton.setBackgroundResource(R.drawable.btn_mc_connect_confirm);
                    refreshButton.setEnabled(true);
                    refreshButton.setBackgroundResource(R.drawable.btn_mc_connect_refresh);
                }
            });
        }
    }

    /**
     * Runs only on the first call or when forced. It disables the buttons on the main thread and
     * observes the scanned-devices LiveData with this fragment as lifecycle owner. It then starts
     * the manager's scan and schedules a stop 15 seconds later.
     */
    public void startScan(boolean isForce) {
        if (firstScan || isForce) {
            firstScan = false;

            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override public void run() {
                    confirmButton.setEnabled(false);
                    confirmButton.setBackgroundResource(R.drawable.btn_mc_connect_confirm_disable);
                    refreshButton.setEnabled(false);
                    refreshButton.setBackgroundResource(R.drawable.btn_mc_connect_refresh_disable);
                }
            });

            robotManager.getScannedDevices().observe(this, new Observer<Set<ConnectableDevice>>() {
                @Override public void onChanged(@Nullable Set<ConnectableDevice> devices) {
                    updateDevices(devices);
                }

                // A null or empty set clears the list and disables confirm. Otherwise the set is
                // copied into a list in its iteration order. The progress bar is shown on every
                // update and hidden only by stopScan.
                public void updateDevices(Set<ConnectableDevice> devices) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.bringToFront();
                    if (devices == null || devices.isEmpty()) {
                        confirmButton.setEnabled(false);
                        confirmButton.setBackgroundResource(R.drawable.btn_mc_connect_confirm_disable);
                        adapter.setItems(new ArrayList<>());
                    } else {
                        confirmButton.setEnabled(true);
                        confirmButton.setBackgroundResource(R.drawable.btn_mc_connect_confirm);
                        List<ConnectableDevice> temp = new ArrayList<>(devices);
                        adapter.setItems(temp);
                    }
                }
            });

            robotManager.startScan();
            scheduleScanStop();
        } else {
            Logger.warn("Not first or force scan");
        }
    }

    // Stops scanning after 15 seconds
    private void scheduleScanStop() {
        // Kept in a field because removeCallbacks matches the Runnable by identity.
        scanTimeoutRunnable = new Runnable() {
            @Override public void run() {
                Logger.warn("checkFoundRobotsDelayed to stopscan");
                stopScan();
            }
        };
        // 15000 ms, that is 15 seconds after the scan starts.
        handler.postDelayed(scanTimeoutRunnable, 15000);
    }

    /**
     * Stops the manager's scan and restores the controls. Refresh is always re-enabled, while
     * confirm is enabled only if the list holds more than header rows.
     */
    private void stopScan() {
        robotManager.stopScan();
        progressBar.setVisibility(View.INVISIBLE);
        connectHint.setVisibility(View.VISIBLE);

        // The item count includes header rows, so equality with the header count means no device
        // was found. For example, one header and no devices gives 1 == 0 + 1, and confirm is
        // disabled.
        if (adapter.getItemCount() == 0 + adapter.getHeaderCount()) {
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundResource(R.drawable.btn_mc_connect_confirm_disable);
        } else {
            confirmButton.setEnabled(true);
            confirmButton.setBackgroundResource(R.drawable.btn_mc_connect_confirm);
        }
        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.btn_mc_connect_refresh);
    }

    /**
     * Starts the connection and follows it through the manager's connection-state LiveData. When a
     * state other than CONNECTING or VERSION_CHECKING arrives, the observer removes itself.
     */
    private void connectDevice(final ConnectableDevice mc) {
        toastEnabled = true;
        robotManager.connect(mc);
        // Bound to this fragment's lifecycle, so updates stop if the fragment is destroyed first.
        robotManager.getConnectionState().observe(this, new Observer<RobotConnectionManager.ConnectionState>() {
            @Override public void onChanged(@Nullable RobotConnectionManager.ConnectionState state) {
                onStateChanged(state);
            }

            public void onStateChanged(RobotConnectionManager.ConnectionState state) {
                Log.d(TAG, "connectDevice: " + state);
                if (state == RobotConnectionManager.ConnectionState.CONNECTING) {
                    // The null check keeps repeated CONNECTING updates from stacking several
                    // progress dialogs.
                    if (progressDialog == null) {
                        progressDialog = new DelayedProgressDialog();
                        progressDialog.setMessage(getString(R.string.connect_robot_title));
                        progressDialog.setCancelable(false);
                        progressDialog.setListener(new CancelDialogFragment.CancelListener() {
                            @Override public void onCancel() {
                                // Marks the failure as user-initiated before disconnecting, which
                                // suppresses the failure hint.
                                toastEnabled = false;
                                RobotConnectionManager.getInstance(getContext()).disconnect();
                            }
                        });
                        progressDialog.show(getFragmentManager(), "progress");
                    }
                } else if (state == RobotConnectionManager.ConnectionState.VERSION_CHECKING) {
                    progressDialog.setMessage(getString(R.string.robot_version_checking));
                } else {
                    // Any other state ends the observation and closes the progress dialog before
                    // the outcome is handled.
                    robotManager.getConnectionState().removeObserver(this);
                    dismissConnectingDialog();
                    if (state == RobotConnectionManager.ConnectionState.CONNECTED) {
                        // Order on success: query the foreground app, deploy assets if needed,
                        // remember the device, then close.
                        askForegroundApp();
                        checkDeployAssets();
                        robotManager.saveLastDevice(mc);
                        finishConnection();
                    } else if (state == RobotConnectionManager.ConnectionState.NO_CONNECTION) {
                        // The view may have been hidden by restoreDeviceFromArgs for a direct
                        // connection, so a failure shows it again with the device list.
                        if (rootView.getVisibility() != View.VISIBLE) {
                            rootView.setVisibility(View.VISIBLE);
                        }
                        if (toastEnabled) {
                            DeviceUtils.showHintDialog(ConnectionDialogFragment.this,
                                    getString(R.string.micro_coding_toast_connect_fail, mc.getName()));
                        }
                        ConnectableDevice lastDevice = robotManager.getLastDevice();
                        // A remembered device that has just failed is forgotten, and the list is
                        // redrawn.
                        if (mc.equals(lastDevice)) {
                            robotManager.saveLastDevice(null);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * Deploys assets when the robot reports no feature info at all, or info without the
     * deploy_assets_zip feature.
     */
    private void checkDeployAssets() {
        FeatureConfig mcInfo = robotManager.getMcInfo();
        if (mcInfo == null || !mcInfo.hasFeature("deploy_assets_zip")) {
            DeployAssetsHelper.deployAssets(getActivity().getSupportFragmentManager());
        }
    }

    private void dismissConnectingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * Same host check as the close button, but using contains for both names. The listener is
     * notified only in the two dismiss branches, and only if it has been set.
     */
    private void finishConnection() {
        if (getActivity().getLocalClassName().contains("microcoding.MicroCodingActivity")) {
            dismiss();
            if (dismissListener != null)
                dismissListener.onFinish();
        } else if (getActivity().getLocalClassName().contains("MicroCodingNewProgramActivity")) {
            dismiss();
            if (dismissListener != null)
                dismissListener.onFinish();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Removes this fragment from the manager before showing it again under the given tag. Any
     * exception is printed rather than thrown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "onDismiss");
        // Scanning stops on every dismissal, whatever closed the dialog.
        robotManager.stopScan();
        super.onDismiss(dialog);
    }

    private void askForegroundApp() {
        Log.d(TAG, "askForeGroundApp");
        // Sends the robot's home service a GET_FOREGROUND_APP_INFO task. onReceiveMessage acts on
        // the package and class fields of incoming PresenterEvent requests.
        robotManager.getSender().withTarget("com.braririo.service.home.HomeService")
                .withParam("task", "GET_FOREGROUND_APP_INFO")
                .withParam("sender", "com.braririo.android.kiwigarden.microcoding.MicroCodingNewProgramPresenter")
                .send(null);
    }

    /**
     * The subscriber uses EventBus's default thread mode, so it runs on the posting thread. This
     * is why the dialog helpers post their work to the main thread.
     */
    @org.greenrobot.eventbus.Subscribe public void onEvent(PresenterEvent event) {
        Log.d(TAG, "MicroCodingNewProgramPresenterEvent");
        onReceiveMessage(event.getRequest());
    }

    /**
     * Ignores messages with no package. It then routes on package and class, either starting the
     * coding player or showing or hiding the quit prompt.
     */
    private void onReceiveMessage(Message2 json) {
        if (json.getContentString("package") == null || json.getContentString("package").isEmpty())
            return;

        String packageName = json.getContentString("package");
        String className = json.getContentString("class");
        Log.d(TAG, "onReceiveMessage packageName" + packageName);
        if (packageName == null || packageName.isEmpty()) {
            return;
        }
        // The MicroActivity class hides the quit prompt. Any other microcoding class, and the home
        // and facepresenter packages, get a START command. Any other package shows the quit
        // prompt.
        switch (packageName) {
            case "com.braririo.app.microcoding":
                if ("com.braririo.app.microcoding.micro.MicroActivity".equals(className)) {
                    hideQuitDialog();
                } else {
                    startCodingPlayer();
                }
                break;

            case "com.braririo.app.home":
            case "com.braririo.app.facepresenter":
                startCodingPlayer();
                break;
            default:
                showQuitDialog();
                break;
        }
    }

    private void hideQuitDialog() {
        Log.d(TAG, "hideMCQuitDialog: mRestartMCDialog:" + restartDialog);
        if (restartDialog != null) {
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override public void run() {
                    restartDialog.dismiss();
                }
            });
        }
    }

    protected void startCodingPlayer() {
        Log.d(TAG, "startCodingPlayer");
        robotManager.getSender().withTarget("com.braririo.app.microcoding")
                .withParam("action", "START")
                .send(null);
    }

    /**
     * Skipped when no robot is connected. The dialog is built once and reused, and dismissing
     * before each show keeps a single instance on screen. Yes sends START; No and cancel only
     * dismiss it.
     */
    private void showQuitDialog() {
        if (robotManager.getConnectedRobot() == null) {
            return;
        }
        Log.d(TAG, "showMCQuitDialog");
        final Activity activity = getActivity();
        if (restartDialog == null) {
            Log.d(TAG, "mRestartMCDialog == null");
            AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                @Override public void run() {
                    restartDialog = new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.micro_coding_danny_quit_hint))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.d(TAG, "yes onClick");
                                    startCodingPlayer();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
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
                @Override public void run() {
                    restartDialog.dismiss();
                    restartDialog.show();
                }
            });
        }
    }

    /**
     * Connects only if Wi-Fi is connected and the phone's BSSID either cannot be checked or shares
     * a MAC prefix with the device's BSSID. Cannot be checked means empty, or 02:00:00:00:00:00,
     * which the log marks as uncheckable. Otherwise it forgets the last device, shows errorReason
     * and closes the dialog.
     */
    public void connectIfWifiMatches(ConnectableDevice device, String errorReason) {
        String wifi_bssid = DeviceUtils.getWifiBssid(getActivity());
        String target_bssid = device.getBssid();
        if (TextUtils.isEmpty(wifi_bssid) || wifi_bssid.equals("02:00:00:00:00:00") ||
                DeviceUtils.isSameMacPrefix(wifi_bssid, target_bssid)) {
            if (DeviceUtils.isWifiConnected(getContext())) {
                if (wifi_bssid.equals("02:00:00:00:00:00")) {
                    Log.d(TAG, "can't check wifi ap bssid mobile link");
                }
                connectDevice(device);
            } else {
                robotManager.saveLastDevice(null);
                DeviceUtils.showHintDialog(this, errorReason);
                dismiss();
            }
        } else {
            robotManager.saveLastDevice(null);
            DeviceUtils.showHintDialog(this, errorReason);
            dismiss();
        }
    }

    /**
     * Creates the dialog and shows it at once. A non-null device is serialised to JSON by Gson,
     * with TransportTypeAdapter handling NetworkType, and stored under json_device.
     * restoreDeviceFromArgs reads it back with the same adapter, so the two must stay in step.
     */
    public static ConnectionDialogFragment newInstance(FragmentManager manager, ConnectableDevice device) {

        ConnectionDialogFragment fragment = new ConnectionDialogFragment();
        if (device != null) {
            GsonBuilder gson = new GsonBuilder();
            gson.registerTypeAdapter(NetworkType.class, new TransportTypeAdapter());
            String deviceJsonStr = gson.create().toJson(device);

            Bundle bundle = new Bundle();
            bundle.putString("json_device", deviceJsonStr);
            fragment.setArguments(bundle);
        }

        fragment.show(manager, "MC_ROBOT_CONNECTION_DIALOG");
        return fragment;
    }

    /**
     * Arguments with no current connection hide the dialog body and connect straight to the passed
     * device. Arguments while already connected leave the view as it is. No arguments make the
     * list view visible.
     */
    private void restoreDeviceFromArgs() {
        if (getArguments() != null) {
            boolean isConnected = robotManager.isConnected();
            if (!isConnected) {
                rootView.setVisibility(View.GONE);
                String deviceJson = getArguments().getString("json_device");
                GsonBuilder gson = new GsonBuilder();
                gson.registerTypeAdapter(NetworkType.class, new TransportTypeAdapter());
                ConnectableDevice device = gson.create().fromJson(deviceJson, ConnectableDevice.class);
                connectDevice(device);
            }
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

}
