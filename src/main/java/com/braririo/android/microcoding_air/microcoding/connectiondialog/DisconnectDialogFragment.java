/*
 * Shows a full-screen dialog with the name of the connected robot. On confirm, it tells the
 * robot's microcoding target to quit and drops the link through the shared RobotConnectionManager.
 * Network monitoring starts when the view is created and stops when the view is destroyed. The
 * network listener is added in onResume and removed in onDestroyView, or as soon as connectivity
 * is lost. Losing the network while the dialog is up shows a hint and closes the dialog.
 */
package com.braririo.android.microcoding_air.microcoding.connectiondialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.RobotConnectionManager;
import com.braririo.android.microcoding_air.tracking.Tracker;
import com.braririo.android.microcoding_air.utils.DeviceUtils;
import com.braririo.android.microcoding_air.utils.NetworkUtils;
import com.braririo.lib.net.ConnectionManager;

public class DisconnectDialogFragment extends DialogFragment {
    private static final String TAG = DisconnectDialogFragment.class.getName();

    @BindView(R.id.textview_serial)
    TextView serial;
    Activity activity;

    /**
     * Set in onCreateView, and confirm() reads it, so the view must exist before the confirm
     * button can act.
     */
    private RobotConnectionManager robotManager;
    /**
     * Runs on every connectivity change but acts only when the network is gone. It unregisters
     * itself before it shows the hint. It then dismisses with state loss allowed, because the
     * change can arrive after the host activity has saved its state.
     */
    private NetworkUtils.NetworkListener networkListener = new NetworkUtils.NetworkListener() {
        @Override
        public void onNetworkChanged() {
            if (!NetworkUtils.isNetworkConnected(getContext())) {
                // fail
                NetworkUtils.getInstance().removeListener(networkListener);
                DeviceUtils.showHintDialog(DisconnectDialogFragment.this, getString(R.string.connect_robot_qr_diffrent_wlan1));
                dismissAllowingStateLoss();
            }
        }
    };


    @OnClick(R.id.btn_confirm)
    void confirm() {
        Log.d(TAG, "sendQuitCommand connection");
        // QUIT is sent with a null callback, so its outcome is never observed, and disconnect() is
        // called straight after the send call returns.
        robotManager.getSender().withTarget("com.braririo.app.microcoding")
                .withParam("action", "QUIT").send((ConnectionManager.SendResultCallback) null);
        robotManager.disconnect();

        Tracker.trackScreen("mc_disconnect");
        dismiss();
    }

    /**
     * The arguments bundle stays empty and nothing reads it back.
     */
    public static DisconnectDialogFragment newInstance() {
        Log.d(TAG, "MicroCodingEditProgramFragment");
        DisconnectDialogFragment dialogFragment = new DisconnectDialogFragment();
        Bundle args = new Bundle();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Paired with stopMonitoring in onDestroyView, so monitoring lasts exactly as long as the
        // dialog's view.
        NetworkUtils.getInstance().startMonitoring(getContext());

        activity = getActivity();

        // Window styling happens here because requestWindowFeature only takes effect before the
        // dialog's content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().setCanceledOnTouchOutside(false);

        robotManager = RobotConnectionManager.getInstance(inflater.getContext());

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_micro_coding_disconnect_dialog, container, false);
        // After binding, the serial field shows the name RobotConnectionManager gives for the
        // target device. The back button below only dismisses, without sending anything to the
        // robot.
        ButterKnife.bind(this, rootView);

        // show selected serial
        serial.setText(robotManager.getTargetDeviceName());

        // cancel
        rootView.findViewById(R.id.btn_disconnect_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // full screen
        DisplayMetrics metrics = new DisplayMetrics();
        // Sizes the window to the display's full pixel width and height, so the dialog covers the
        // whole screen rather than the layout's own size.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Log.d(TAG, "zzzz width:" + width + " height:" + height);
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        // Added again on every resume; it is removed in onDestroyView or by the listener itself
        // when the network drops.
        NetworkUtils.getInstance().addListener(networkListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NetworkUtils.getInstance().stopMonitoring(getContext());
        NetworkUtils.getInstance().removeListener(networkListener);
    }
}
