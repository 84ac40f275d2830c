/*
 * Pairs the scanner fragment with a presenter whose one duty is to receive a scanned code.
 */
package com.braririo.android.microcoding_air.microcoding.scanqr;

import com.braririo.android.microcoding_air.BasePresenter;
import com.braririo.android.microcoding_air.PresenterFragment;

public interface ScanQRContract {
    abstract class ScanQRPresenter extends BasePresenter<ScanQRView> {
        public abstract void onCodeScanned(String code);

    }

    abstract class ScanQRView extends PresenterFragment<ScanQRPresenter> {
    }
}
