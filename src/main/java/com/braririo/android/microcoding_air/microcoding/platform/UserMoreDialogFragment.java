/*
 * Small untitled dialog with delete, edit and close buttons, centred on a transparent window
 * background. A caller stores a click listener with setClickListener, and onCreateView later
 * attaches it to the delete button. The close button dismisses the dialog itself. onResume fixes
 * the window to a size taken from dimension resources. show first removes this fragment from the
 * manager and then shows it again, logging and swallowing any exception.
 */
package com.braririo.android.microcoding_air.microcoding.platform;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.braririo.android.microcoding_air.R;

public class UserMoreDialogFragment extends DialogFragment {

    private View rootView;
    public static final String LOG_TAG = UserMoreDialogFragment.class.getSimpleName();
    private ImageButton mIbDelete, mIbEdit;
    private Button mBtnClose;
    private View.OnClickListener mOnClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d( LOG_TAG, "onCreateView" );
        // Removing the title bar has to happen here, before the view is returned and the dialog
        // content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().getWindow().setGravity( Gravity.CENTER);
        // With a null parent, the root's layout parameters from XML are not applied, so the window
        // size set in onResume decides the dialog's size.
        rootView = inflater.inflate(R.layout.dialog_fragment_micro_coding_platform_user_more, null);
        mIbDelete = (ImageButton) rootView.findViewById(R.id.ib_delete);
        mIbEdit = (ImageButton)rootView.findViewById(R.id.ib_edit);
        mBtnClose = (Button) rootView.findViewById(R.id.btn_close);
        Log.d(LOG_TAG, "onCreateView: mIbDelete:" + mIbDelete);
        setupListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The size is applied on every resume, after the dialog window exists, rather than once in
        // onCreateView.
        int width = getResources().getDimensionPixelSize(R.dimen.mc_menu_outer_width);
        int height = getResources().getDimensionPixelSize(R.dimen.mc_menu_outer_height);
        Log.d(LOG_TAG, "width:" + width + " height:"+ height);
        getDialog().getWindow().setLayout(width, height);
        getDialog().getWindow().setGravity( Gravity.CENTER);
    }

    private void setupListeners() {
        Log.d(LOG_TAG, "init: mIbDelete:" + mIbDelete);
        // Reads mOnClickListener at view creation, so setClickListener must be called before the
        // dialog is shown. A later call does not reach the delete button, and a null listener
        // leaves the button without a handler.
        mIbDelete.setOnClickListener(mOnClickListener );
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    public void setClickListener( View.OnClickListener clickListener ) {
        mOnClickListener = clickListener;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        try
        {
            // Removes any earlier add of this same instance before show adds it again. Any
            // exception, such as one thrown after state is saved, is only printed, so the dialog
            // may silently not appear.
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(LOG_TAG, "onDismiss");
        super.onDismiss(dialog);
    }
}
