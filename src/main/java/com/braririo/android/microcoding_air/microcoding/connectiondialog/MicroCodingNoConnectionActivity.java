/*
 * Shows the no-connection layout with MicroCodingNoConnectionDialogFragment on top, and closes the
 * activity when the fl_no_connection frame is tapped.
 */
package com.braririo.android.microcoding_air.microcoding.connectiondialog;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.BaseOrientationActivity;

public class MicroCodingNoConnectionActivity extends BaseOrientationActivity {

    @BindView(R.id.fl_no_connection)
    FrameLayout flNoConnection;

    MicroCodingNoConnectionDialogFragment dialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_micro_coding_no_connection);
        // Binding must come after setContentView, because the bound views are looked up in the
        // inflated layout.
        ButterKnife.bind(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialogFragment = new MicroCodingNoConnectionDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), "NoConnectionDialog");
    }

    @OnClick(R.id.fl_no_connection)
    void performClick() {
        finish();
    }

    /**
     * The home-key and exit hooks are both empty, so this screen never sends anything to a robot.
     */
    @Override
    protected void onHomeKeyPressed() {

    }

    @Override
    protected void onPrepareExit() {

    }
}
