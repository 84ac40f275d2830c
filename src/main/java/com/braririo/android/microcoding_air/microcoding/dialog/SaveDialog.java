/*
 * Shows an untitled dialog from dialog_fragment_save that the user cannot cancel, and that closes
 * itself 1.5 seconds after its view is created. The pending close is removed in onDestroyView, so
 * a view torn down earlier leaves no delayed dismiss behind.
 */
package com.braririo.android.microcoding_air.microcoding.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.braririo.android.microcoding_air.R;

public class SaveDialog extends DialogFragment {
    private static final String TAG = SaveDialog.class.getName();

    /**
     * Created with the current thread's looper, so the delayed dismiss runs on the thread that
     * built the fragment.
     */
    private final Handler handler = new Handler();

    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            // The delayed task may run after the fragment state is saved, so the dismissal
            // allows state loss. Any IllegalStateException is only logged.
            try {
                SaveDialog.this.dismissAllowingStateLoss();
            } catch (IllegalStateException ise) {
                Log.d(TAG, ise.toString());
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        // With both flags off, neither the back key nor a tap outside closes the dialog; the timer
        // does.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.dialog_fragment_save, container);
        // Posted each time the view is created, with a 1500 ms delay, and removed again in
        // onDestroyView.
        handler.postDelayed(dismissTask,1500);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(dismissTask);
        super.onDestroyView();
    }
}
