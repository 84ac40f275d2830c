/*
 * Runs a continuous barcode scanner and forwards the first acceptable code to the presenter.
 * isScanHandled blocks further results once one is taken. An acceptable code goes to onCodeScanned
 * and leaves the flag set. An unacceptable one shows an error, and after 500 ms a background
 * thread posts message 101 so that the handler clears the text and the flag.
 */
package com.braririo.android.microcoding_air.microcoding.scanqr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.braririo.android.microcoding_air.R;

import java.util.List;

public class ScanQRFragment extends ScanQRContract.ScanQRView {
    @BindView(R.id.barcode_scanner)
    DecoratedBarcodeView mBarcodeScannerView;
    @BindView(R.id.btnStopScan)
    Button btnStopScan;

    Unbinder unbinder;
    private final String logTag = "ScanQRFragment";
    /**
     * Stays set after a valid code, so later frames are ignored; only the delayed message after an
     * invalid code clears it.
     */
    private boolean isScanHandled = false;
    /**
     * The no-argument Handler uses the looper of the thread that builds the fragment, and
     * newInstance is called from the activity's onCreate, so message 101 is handled on the main
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101: {
                    // The view may have been unbound while the delay ran.
                    if (mBarcodeScannerView != null) {
                        mBarcodeScannerView.setStatusText("");
                    }
                    isScanHandled = false;
                    break;
                }
            }
        }
    };

    public ScanQRFragment() {
    }

    public static ScanQRFragment newInstance() {
        return new ScanQRFragment();
    }

    @OnClick(R.id.btnStopScan)
    void OnClickStop() {
        // Finishes through the activity's back handling, without this fragment setting a result.
        getActivity().onBackPressed();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_scan_qr;
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected boolean hasBottomBar() {
        return false;
    }

    @Override
    protected void setUpView(View rootView, Bundle savedInstanceState) {
        // Binding must come first, because mBarcodeScannerView is null until ButterKnife fills it.
        unbinder = ButterKnife.bind(this, rootView);

        mBarcodeScannerView.setStatusText("");
        mBarcodeScannerView.decodeContinuous(barcodeCallback);

        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.CAMERA }, 100);
        }
    }


    @Override
    public void onResume() {
        mBarcodeScannerView.resume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mBarcodeScannerView.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls the bound views, which is why the handler checks mBarcodeScannerView
        // before use.
        unbinder.unbind();
    }

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Frames without text are ignored and do not set isScanHandled.
            if (result.getText() != null) {
                String code = result.getText();
                Log.d(logTag, "barcodeResult:" + result.getText());
                Log.d(logTag, "barcodeResult:" + result.getResult());
                Log.d(logTag, "barcodeResult:" + result.getBarcodeFormat());
                if (!isScanHandled) {
                    isScanHandled = true;

                    if (isValidQrCode(code)) {
                        mBarcodeScannerView.setStatusText("");
                        presenter.onCodeScanned(code);
                    } else {
                        mBarcodeScannerView.setStatusText(getString(R.string.connect_robot_scanqr_wrong_type));
                        // Clear the error text and allow scanning again after a short delay
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Message message = new Message();
                                message.what = 101;
                                handler.sendMessage(message);
                            }
                        }).start();
                    }
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    /**
     * Passes when "?data=" begins at index 6 or later. Example: "abcdef?data=1" passes with index
     * 6, while "abc?data=1" fails with 3, as does any code lacking it (index -1).
     */
    private boolean isValidQrCode(String code) {
        // Local-link codes are accepted too: the connection dialog that starts this scanner reads
        // the robot from "RobotLocalLink?info{<json>;".
        if (code.indexOf("?data=") > 5 || code.contains("RobotLocalLink?info{")) {
            return true;
        } else {
            return false;
        }
    }
}
