/*
 * Keeps the message in a field so it can be set at any time: before the dialog exists it waits for
 * onCreateDialog, and afterwards setMessage also pushes it to the live dialog. The Builder only
 * creates the fragment and stores its message.
 */
package com.braririo.lib.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog fragment showing an indeterminate progress spinner with a message. The message may be
 * changed while the dialog is showing.
 */
public class ProgressDialogFragment extends DialogFragment {

    private String message;

    public static class Builder {
        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogFragment build() {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            fragment.setMessage(message);
            return fragment;
        }
    }

    public void setMessage(String message) {
        this.message = message;
        // getDialog() is null until onCreateDialog has run, so this check also covers a fragment
        // not yet shown; the field set above is what the new dialog will read.
        if (getDialog() instanceof ProgressDialog) {
            ((ProgressDialog) getDialog()).setMessage(message);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate means no progress value is shown, only the spinner.
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }
}
