/*
 * Connects a ScanQRFragment to its views. The constructor finds the scanner view and stop button
 * in the root, stores them in the fragment and routes debounced clicks to OnClickStop. unbind
 * reverses this and can run once.
 */
package com.braririo.android.microcoding_air.microcoding.scanqr;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.braririo.android.microcoding_air.R;

public class ScanQRFragment_ViewBinding<T extends ScanQRFragment> implements Unbinder {
    protected T target;

    private View stopButtonView;

    public ScanQRFragment_ViewBinding(final T target, View source) {
        this.target = target;

        target.mBarcodeScannerView = Utils.findRequiredViewAsType(source, R.id.barcode_scanner, "field 'mBarcodeScannerView'", DecoratedBarcodeView.class);
        View stopButton = Utils.findRequiredView(source, R.id.btnStopScan, "field 'btnStopScan' and method 'OnClickStop'");
        target.btnStopScan = Utils.castView(stopButton, R.id.btnStopScan, "field 'btnStopScan'", Button.class);
        // Kept so unbind can remove the click listener after the fragment's field is cleared.
        this.stopButtonView = stopButton;
        stopButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.OnClickStop();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind finds target null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mBarcodeScannerView = null;
        target.btnStopScan = null;

        stopButtonView.setOnClickListener(null);
        stopButtonView = null;

        this.target = null;
    }
}
