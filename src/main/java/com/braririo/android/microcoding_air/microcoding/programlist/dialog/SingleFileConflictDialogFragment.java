/*
 * Conflict prompt shown as a dialog fragment. The caller sets the message and the listener before
 * showing it. The message is copied into the view once, when the view is created. Each of the
 * three ways out reports to the listener only when one is set.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.braririo.android.microcoding_air.R;

/**
 * Asks whether one program that already exists at the destination is replaced. Either button
 * closes the dialog before the listener hears of it; Back or an outside tap counts as cancel.
 */
public class SingleFileConflictDialogFragment extends DialogFragment {

    public interface SingleConflictListener {
        void onCancel();

        void onOverride();
    }

    @BindView(R.id.warn_file_conflict_info)
    TextView mWarnFileConflictTextView;

    /**
     * Empty until setMessage is called. It is read only in onCreateView, so a later call does not
     * change the text already shown.
     */
    private String message = "";
    private SingleConflictListener listener;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(SingleConflictListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_program_conflict, container, false);
        // Binding has to come before the setText below, because the text view field stays null
        // until ButterKnife fills it from the inflated view.
        ButterKnife.bind(this, view);
        mWarnFileConflictTextView.setText(message);
        return view;
    }

    @OnClick(R.id.btn_conflict_cancel)
    void onClickCancel() {
        // The dialog is dismissed first, so a listener that opens another screen does not find
        // this dialog still showing.
        dismiss();
        if (listener != null) {
            listener.onCancel();
        }
    }

    @OnClick(R.id.btn_conflict_override)
    void onClickOverride() {
        dismiss();
        if (listener != null) {
            listener.onOverride();
        }
    }

    /**
     * Reached only when the dialog itself is cancelled. The buttons call dismiss, which does not
     * cancel it, so a button tap never reports onCancel twice.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }
}
