/*
 * Reads the optional hint argument when the view is built. The OK button only closes the dialog.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braririo.android.microcoding_air.R;

/**
 * Shows a hint about the robot link: the text given under the argument "string_hint", or by
 * default that the robot must be in its coding app.
 */
public class RobotConnectHintFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_robot_connect_hint, container, false);
        // With no arguments bundle, or with no "string_hint" in it, hint stays null.
        String hint = getArguments() == null ? null : getArguments().getString("string_hint");
        TextView hintView = (TextView) view.findViewById(R.id.robot_connect_hint_text);
        // Without a hint, the layout's own text stays as inflated.
        if (hint != null) {
            hintView.setText(hint);
        }
        view.findViewById(R.id.robot_connect_hint_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
