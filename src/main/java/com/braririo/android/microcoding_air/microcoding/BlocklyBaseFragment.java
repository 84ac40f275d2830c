/*
 * An abstract presenter-fragment base for the Blockly screens. In onCreate it fetches a
 * ButtonActionTracker through getInstance, and it offers showToast, which maps a key to one of
 * three localized short toasts shown on the UI thread.
 */
package com.braririo.android.microcoding_air.microcoding;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.braririo.android.microcoding_air.BasePresenter;
import com.braririo.android.microcoding_air.PresenterFragment;
import com.braririo.android.microcoding_air.R;

public abstract class BlocklyBaseFragment<P extends BasePresenter> extends PresenterFragment<P> {
    /**
     * Null until onCreate has run.
     */
    public com.google.blockly.utils.ButtonActionTracker blocklyHelper;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        blocklyHelper = com.google.blockly.utils.ButtonActionTracker.getInstance(getContext());

    }

    /**
     * Needs an attached fragment, since getActivity is used. The application context is captured
     * so the toast does not hold the activity, and posting to the UI thread lets callers use this
     * from any thread. An unknown key shows nothing.
     */
    public void showToast (String keyString){
        final Context context = getActivity().getApplicationContext();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (keyString) {
                    case "mc_toast_success":
                        Toast.makeText(context,
                                context.getString(R.string.micro_coding_toast_success), Toast.LENGTH_SHORT).show();
                        break;
                    case "mc_toast_fail":
                        Toast.makeText(context,
                                context.getString(R.string.micro_coding_toast_fail), Toast.LENGTH_SHORT).show();
                        break;
                    case "mc_toast_lost":
                        Toast.makeText(context,
                                context.getString(R.string.micro_coding_toast_lost), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });

    }
}
