/*
 * Each of its two buttons closes the dialog and then calls the matching listener method. With no
 * listener, or when the dialog is closed by back or by an outside touch, nothing is called.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braririo.android.microcoding_air.R;

/**
 * Tells the user that no robot is connected and offers to connect one. Either button closes the
 * dialog before the listener hears of it.
 */
public class NoConnectionDialogFragment extends DialogFragment {

    public interface ConnectionListener {
        void onCancel();

        void onConnect();
    }

    /**
     * A plain field, so it is lost when the dialog is recreated.
     */
    private ConnectionListener listener;

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_program_no_connection, container, false);
        view.findViewById(R.id.no_connection_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        view.findViewById(R.id.no_connection_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onConnect();
                }
            }
        });
        return view;
    }
}
