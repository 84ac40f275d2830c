/*
 * Shown instead of the import dialog while the robot is not connected. The connect button asks the
 * host AbstractBlocklyActivity to show its connection dialog and closes this one. Each time this
 * dialog resumes, it closes itself if a connection exists by then.
 */
package com.google.blockly.android.dance;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.R;
import com.google.blockly.android.ui.dialogfragment.MCLayoutView;

public class NoConnectionDialogFragment extends MCLayoutView {
    static final String TAG = NoConnectionDialogFragment.class.getName();

    public static NoConnectionDialogFragment getInstance() {
        return new NoConnectionDialogFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "RvListView onCreateView");
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = inflater.inflate(R.layout.dialog_fragment_dance_no_connection, container, false);
        setCancelable(false);
        ((TextView) view.findViewById(R.id.warning)).setMovementMethod(new ScrollingMovementMethod());
        initLayoutView(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;
        return dialog;
    }

    private void initLayoutView(View view) {
        view.findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectRobot();
            }
        });
        mTopLayout = view.findViewById(R.id.layout_top);
        mBottomLayout = view.findViewById(R.id.layout_bottom);
        mBtnConfirm = view.findViewById(R.id.confirm);
        // Runs the base-class setup once the top, bottom and confirm views have been assigned.
        initLayoutView(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning here after connecting elsewhere closes the dialog.
        checkConnection();
    }

    private void checkConnection() {
        if (com.google.blockly.DanceProvider.get().isConnected()) {
            dismiss();
        }
    }

    private void connectRobot() {
        FragmentActivity activity = getActivity();
        // Only an AbstractBlocklyActivity host can show the connection dialog. With any other
        // host, the button does nothing and the dialog stays open.
        if (activity instanceof AbstractBlocklyActivity) {
            ((AbstractBlocklyActivity) activity).showConnectionDialog(true);
            dismiss();
        }
    }
}
