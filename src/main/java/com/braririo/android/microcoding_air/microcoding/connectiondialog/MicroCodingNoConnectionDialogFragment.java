/*
 * A message dialog with an OK button. However it is closed, onDismiss finishes the activity that
 * hosts it.
 */
package com.braririo.android.microcoding_air.microcoding.connectiondialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.braririo.android.microcoding_air.R;

/**
 * Tells the user that the robot connection was lost. Closing it closes the hosting screen.
 */
public class MicroCodingNoConnectionDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener; the alert dismisses itself, and onDismiss does the rest.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.micro_coding_no_connection)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Null once the fragment is detached, so a dismissal during teardown finishes nothing.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
