/*
 * Sets the hosting activity's result and finishes it: a non-null code gives RESULT_OK with the
 * text under "qrResult", while null gives RESULT_CANCELED with an empty intent.
 */
package com.braririo.android.microcoding_air.microcoding.scanqr;

import android.app.Activity;
import android.content.Intent;

public class ScanQRResultPresenter extends ScanQRContract.ScanQRPresenter {
    @Override
    public void onCodeScanned(String code) {
        Intent intent = new Intent();
        if (code != null) {
            intent.putExtra("qrResult",  code);
            view.getActivity().setResult(Activity.RESULT_OK, intent);
        } else {
            view.getActivity().setResult(Activity.RESULT_CANCELED, intent);
        }
        view.getActivity().finish();
    }
}
