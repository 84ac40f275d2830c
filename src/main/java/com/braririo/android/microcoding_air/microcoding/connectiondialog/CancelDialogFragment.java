/*
 * Alert dialog with a single cancel button. A tap calls the listener, and the alert then closes
 * itself. The listener is a plain field and is not restored if the system recreates the dialog.
 */
package com.braririo.android.microcoding_air.microcoding.connectiondialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.braririo.android.microcoding_air.R;

/**
 * Offers to cancel a connection attempt that is taking long. The listener hears the tap.
 */
public class CancelDialogFragment extends DialogFragment {

    public interface CancelListener {
        void onCancel();
    }

    /**
     * Null after recreation, or if no listener was set; the tap then only closes the dialog.
     */
    private CancelListener listener;

    public void setListener(CancelListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.connect_robot_cancel_hint)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing by back or by an outside touch does not come here, so the
                        // listener is not told.
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .create();
    }
}
