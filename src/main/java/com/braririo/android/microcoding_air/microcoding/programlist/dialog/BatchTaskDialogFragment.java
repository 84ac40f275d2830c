/*
 * Keeps every display value in fields. Each setter stores its value and calls updateViews, which
 * does nothing until onCreateView has found the views. onCreateView then applies everything stored
 * so far, so setters work before and after showing. While the task runs, the running text, the bar
 * and a count show. After setFinished(true), the completion or failure text and the confirm button
 * show; the confirm button closes the dialog and then calls the complete listener.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braririo.android.microcoding_air.R;

/**
 * Progress of a batch task: the running text with a bar and a count while it runs, then the
 * complete text (or the failure text) with a confirm button that closes it. Setters may be called
 * before or after the dialog is shown.
 */
public class BatchTaskDialogFragment extends DialogFragment {

    public interface CompleteListener {
        void onComplete();
    }

    /**
     * Callers set this and completeTextRes before the views show; both start at 0.
     */
    private int runningTextRes;
    private int completeTextRes;
    private int confirmTextRes = R.string.program_list_ok;
    /**
     * Read only once finished is true, to pick the failure text over the completion text.
     */
    private boolean failed;
    private boolean finished;
    private int current;
    /**
     * Starts at 1, so the count reads "0/1" before the first setProgress.
     */
    private int max = 1;
    private float partialProgress;
    /**
     * A plain field, so it is lost if the dialog is recreated.
     */
    private CompleteListener completeListener;

    private TextView textView;
    private TextView countView;
    private ProgressBar progressBar;
    private Button confirmButton;

    public void setRunningTextRes(int res) {
        runningTextRes = res;
        updateViews();
    }

    public void setCompleteTextRes(int res) {
        completeTextRes = res;
        updateViews();
    }

    public void setConfirmTextRes(int res) {
        confirmTextRes = res;
        updateViews();
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
        updateViews();
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
        updateViews();
    }

    public void setProgress(int current, int max) {
        this.current = current;
        this.max = max;
        updateViews();
    }

    /** Progress of the current item, 0 to 100. */
    public void setPartialProgress(float partialProgress) {
        this.partialProgress = partialProgress;
        updateViews();
    }

    public void setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_batch_task, container, false);
        textView = (TextView) view.findViewById(R.id.batch_task_text);
        countView = (TextView) view.findViewById(R.id.batch_task_count);
        progressBar = (ProgressBar) view.findViewById(R.id.batch_task_progress);
        confirmButton = (Button) view.findViewById(R.id.batch_task_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already on its way out.
                dismiss();
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            }
        });
        updateViews();
        return view;
    }

    private void updateViews() {
        // Null before onCreateView; updates stored until then are applied when the views are
        // built.
        if (textView == null) {
            return;
        }
        if (finished) {
            // The failure text always comes from R.string.micro_coding_toast_fail; completeTextRes
            // cannot change it.
            textView.setText(failed ? R.string.micro_coding_toast_fail : completeTextRes);
        } else {
            textView.setText(runningTextRes);
        }
        countView.setText(current + "/" + max);
        // The bar counts in hundredths of an item, so the progress of the item in hand moves it
        // smoothly. For example, with current 2, max 5 and partial 40.5, the max is 500 and the
        // progress 200 + 40 = 240, which is 48 percent.
        progressBar.setMax(max * 100);
        // Capping partial at 100 keeps one item from pushing the bar into the next item's share;
        // the float is cut to an int.
        progressBar.setProgress(current * 100 + (int) Math.min(100, partialProgress));
        // Once finished, the bar hides and the confirm button shows, so only that button can close
        // the dialog.
        progressBar.setVisibility(finished ? View.GONE : View.VISIBLE);
        confirmButton.setText(confirmTextRes);
        confirmButton.setVisibility(finished ? View.VISIBLE : View.GONE);
    }
}
