/*
 * Hosts the QR scanner: it creates the scanner fragment and a ScanQRResultPresenter, attaches the
 * presenter and places the fragment in content_frame, so that the presenter can end this activity
 * with the scanned result.
 */
package com.braririo.android.microcoding_air.microcoding.scanqr;

import android.content.Intent;
import android.os.Bundle;

import com.braririo.android.microcoding_air.BaseActivity;
import com.braririo.android.microcoding_air.R;

public class ScanQRActivity extends BaseActivity  {
    private ScanQRContract.ScanQRView fragment;
    private ScanQRContract.ScanQRPresenter presenter;

    @Override
    public void onBackPressed() {
        new Intent();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_micro_coding);

        fragment = ScanQRFragment.newInstance();
        presenter = new ScanQRResultPresenter();
        presenter.attachView(fragment);
        replaceFragment(R.id.content_frame, fragment);
    }
}
