/*
 * Inflates its own layout and strips the window's title and background, so only the layout shows.
 * A tap on the root layout dismisses the dialog. onDismiss then passes the event to the listener
 * that the caller set, if there is one. show first removes any earlier copy of the dialog, and it
 * never throws.
 */
package com.braririo.android.microcoding_air.microcoding.level;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.braririo.android.microcoding_air.R;

/**
 * Full-screen level intro. Any tap on its root layout closes it.
 */
public class LevelWelcomeDialogFragment extends DialogFragment {

    /**
     * Used for this class's logging.
     */
    public static final String TAG = LevelWelcomeDialogFragment.class.getSimpleName();
    private View rootView;
    private RelativeLayout explainRootLayout;
    private ImageView explainImage;
    private Button explainTitle;

    /**
     * A plain field, so it is lost when the system recreates the dialog, and onDismiss then calls
     * nothing.
     */
    private DialogInterface.OnDismissListener dismissListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "LevelWelcomeDialogFragment onCreateView");

        // The window setup runs before the returned view becomes the dialog content, which is when
        // a title-feature request is still allowed.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a transparent window background, only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Centers the window in the screen.
        getDialog().getWindow().setGravity(Gravity.CENTER);

        // With a null parent, the root's layout params from the XML are not applied.
        rootView = inflater.inflate(R.layout.dialog_mc_level_welcom, null);

        explainRootLayout = (RelativeLayout) rootView.findViewById(R.id.layout_mc_level_explain_root);
        explainImage = (ImageView) rootView.findViewById(R.id.iv_mc_level_explain_image);
        explainTitle = (Button) rootView.findViewById(R.id.iv_mc_level_explain_title);

        // Must run after the findViewById calls, since it uses explainRootLayout.
        setupDismissClick();

        return rootView;
    }

    private void setupDismissClick() {
        explainRootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss leads to onDismiss, which calls the listener.
                LevelWelcomeDialogFragment.this.dismiss();
            }
        });
    }

    /**
     * onDismiss calls the listener when one is set; a dialog the system recreates has none.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "onDismiss");
        // The super call runs first, so the fragment's own dismissal is done before the listener
        // runs.
        super.onDismiss(dialog);

        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * Any exception while showing is printed and swallowed, so a failed show never reaches the
     * caller.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Drop any previous instance of this dialog before showing it again
            manager.beginTransaction().remove(this).commit();
            // The remove and the add are queued as two transactions, and they run in that order.
            super.show(manager, tag);
        } catch (Exception e) {
            // Catches, for example, the IllegalStateException that a commit raises after the
            // activity has saved its state.
            e.printStackTrace();
        }
    }
}
