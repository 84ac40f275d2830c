/*
 * Shows a fixed-size dialog without a title, holding a description text, an exit button and a
 * cancel button. Each button press is passed on to a ButtonListener set by the caller. Neither
 * button dismisses the dialog itself, so the listener decides what happens next.
 */
package com.braririo.android.microcoding_air.microcoding.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.braririo.android.microcoding_air.R;

public class CautionDialog extends DialogFragment {
    /**
     * Callbacks for the two buttons; a press does nothing while no listener is set.
     */
    public interface ButtonListener {
        void onExit();

        void onCancel();
    }

    private ButtonListener listener;

    private TextView descriptionView;

    private Handler handler = new Handler();


    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            CautionDialog.this.dismiss();
        }
    };

    /**
     * Read once in onCreateView, so it must be assigned before the view is created; later changes
     * do not reach the shown text.
     */
    public String description = "";

    public void setListener(ButtonListener listener) { this.listener = listener; }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().setCanceledOnTouchOutside(false);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.dialog_fragment_micro_coding_check_save, container);

        descriptionView = (TextView) rootView.findViewById(R.id.tv_mc_more_save_description);
        descriptionView.setText(description);

        rootView.findViewById(R.id.tv_mc_more_save_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onExit();
            }
        });
        rootView.findViewById(R.id.tv_mc_more_save_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancel();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Width and height come from dimension resources, so the window size follows whatever
        // resource qualifiers apply.
        int width = getResources().getDimensionPixelSize(R.dimen.fragment_check_save_width);
        int height = getResources().getDimensionPixelSize(R.dimen.fragment_check_save_height);
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onDestroy() {
        // Dropping the listener here means the destroyed dialog no longer holds a reference to the
        // caller.
        listener = null;
        super.onDestroy();
    }
}
