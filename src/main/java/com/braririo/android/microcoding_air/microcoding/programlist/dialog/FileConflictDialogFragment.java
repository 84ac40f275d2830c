/*
 * The message and the listener must be set before the view is created, since onCreateView reads
 * them once. All three buttons share one click listener. It closes the dialog first and then picks
 * the callback by the id of the clicked view. The "apply to all" box is read at the moment of the
 * click.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.braririo.android.microcoding_air.R;

/**
 * Asks how a batch task treats a program that already exists at the destination: replace it,
 * skip it, or cancel the task. The "apply to all" box passes the choice on for every later item.
 */
public class FileConflictDialogFragment extends DialogFragment {

    public interface FileConflictListener {
        void onOverride(boolean all);

        void onSkip(boolean all);

        void onCancel();
    }

    /**
     * Set after the view exists, a new message is not shown.
     */
    private String message = "";
    /**
     * Null means the buttons only close the dialog; a plain field, lost on recreation.
     */
    private FileConflictListener listener;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(FileConflictListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_program_conflict_batch, container, false);
        ((TextView) view.findViewById(R.id.file_conflict_message)).setText(message);
        // Final so that the click listener below can read the box's state when the click comes.
        final CheckBox all = (CheckBox) view.findViewById(R.id.file_conflict_all);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Closing by back or by an outside touch never gets here, so the listener is not
                // told.
                if (listener == null) {
                    return;
                }
                if (v.getId() == R.id.file_conflict_override) {
                    listener.onOverride(all.isChecked());
                } else if (v.getId() == R.id.file_conflict_skip) {
                    listener.onSkip(all.isChecked());
                } else {
                    listener.onCancel();
                }
            }
        };
        view.findViewById(R.id.file_conflict_override).setOnClickListener(clickListener);
        view.findViewById(R.id.file_conflict_skip).setOnClickListener(clickListener);
        view.findViewById(R.id.file_conflict_cancel).setOnClickListener(clickListener);
        return view;
    }
}
