/*
 * Shows eight image buttons on a default-program screen. getLayoutId names the layout to inflate,
 * and setUpView then binds the buttons, sets the action-bar title, hides the second more button
 * and attaches click handlers. The first button only writes a debug log line. The other seven each
 * log their own name and show a short "in progress" toast. Binding has to come before the
 * listeners are attached, since the button fields stay null until ButterKnife fills them.
 */
package com.braririo.android.microcoding_air.microcoding.defaultprogram;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;

public class MicroCodingDefaultProgramFragment extends MicrocodingContracts.SimpleFragment {
    /**
     * Simple class name, used as the tag for every debug log line in this class.
     */
    private static final String logTag = MicroCodingDefaultProgramFragment.class.getSimpleName();

    /**
     * Filled by the generated binding from the layout; null before setUpView binds the view and
     * again after unbinding.
     */
    @BindView(R.id.mc_default_1)
    ImageButton mDefault1;
    @BindView(R.id.mc_default_2)
    ImageButton mDefault2;
    @BindView(R.id.mc_default_3)
    ImageButton mDefault3;
    @BindView(R.id.mc_default_4)
    ImageButton mDefault4;
    @BindView(R.id.mc_default_5)
    ImageButton mDefault5;
    @BindView(R.id.mc_default_6)
    ImageButton mDefault6;
    @BindView(R.id.mc_default_7)
    ImageButton mDefault7;
    @BindView(R.id.mc_default_8)
    ImageButton mDefault8;

    @Override
    protected int getLayoutId() {
        Log.d(logTag, "getLayoutResource");

        return R.layout.fragment_micro_coding_default_program;
    }

    @Override
    protected void setUpView(View v, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateViewInit");

        // Fills the eight @BindView fields from v; every button call below relies on this having
        // run first.
        ButterKnife.bind(this, v);
        setTitle(getString(R.string.micro_coding_actionbar_default_program_title));
        // GONE rather than INVISIBLE, so the hidden second more button takes no space in the
        // toolbar.
        getMoreSecondButton().setVisibility(View.GONE);

        setClickListeners();
    }

    private void setClickListeners() {
        // Each listener is an anonymous inner class and so keeps a reference to this fragment.
        mDefault1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This handler logs and does nothing else, unlike the other seven.
                Log.d(logTag, "mDefault1");
            }
        });
        mDefault2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "mDefault2");
                // getActivity() supplies the toast's context and is read when the click happens,
                // not when the listener is made.
                Toast.makeText(getActivity(), "in progress", Toast.LENGTH_SHORT).show();
            }
        });
        mDefault3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "mDefault3");
                Toast.makeText(getActivity(), "in progress", Toast.LENGTH_SHORT).show();
            }
        });
        mDefault4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "mDefault4");
                Toast.makeText(getActivity(), "in progress", Toast.LENGTH_SHORT).show();
            }
        });
        mDefault5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "mDefault5");
                Toast.makeText(getActivity(), "in progress", Toast.LENGTH_SHORT).show();
            }
        });
        mDefault6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "mDefault6");
                Toast.makeText(getActivity(), "in progress", Toast.LENGTH_SHORT).show();
            }
        });
        mDefault7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "mDefault7");
                Toast.makeText(getActivity(), "in progress", Toast.LENGTH_SHORT).show();
            }
        });
        mDefault8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "mDefault8");
                Toast.makeText(getActivity(), "in progress", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
