/*
 * Dialog that lets the user remove or replace one option, showing the option's displayName as the
 * title. setOption must be called before the dialog view is created, because initLayoutView reads
 * option right away. Remove deletes the option through OptionManager, dismisses the dialog and
 * shows a completion toast. Replace opens ImportDanceDialogFragment for the same key, or
 * NoConnectionDialogFragment when DanceProvider reports no connection, passes on this dialog's top
 * and bottom colors, and then dismisses.
 */
package com.google.blockly.android.dance;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.blockly.android.AbstractBlocklyActivity;
import com.google.blockly.android.R;
import com.google.blockly.android.ui.dialogfragment.CompleteTaskToastDialog;
import com.google.blockly.android.ui.dialogfragment.MCLayoutView;
import com.google.blockly.model.FieldMCDanceEditorProject;
import com.google.blockly.utils.ButtonActionTracker;

public class EditOptionDialogFragment extends MCLayoutView {

    static final String TAG = ImportDanceDialogFragment.class.getName();

    /**
     * Set by setOption; if it is null when the view is built, reading displayName throws.
     */
    private FieldMCDanceEditorProject.Option option;

    public static EditOptionDialogFragment getInstance() {
        return new EditOptionDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without the title bar and with a transparent window background, the inflated layout sets
        // the whole look.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View rootView = inflater.inflate(R.layout.dialog_fragment_dance_edit_option, container, false);
        // Back presses and outside touches don't close the dialog, so it is left through its own
        // controls.
        setCancelable(false);
        initLayoutView(rootView);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the toast animation for the dialog window.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;
        return dialog;
    }

    private void initLayoutView(View view) {
        // These fields are inherited from MCLayoutView and are set here before
        // initLayoutView(this) runs below.
        mTopLayout = view.findViewById(R.id.layout_top);
        mBottomLayout = view.findViewById(R.id.layout_bottom);
        mBtnConfirm = (Button) view.findViewById(R.id.back);

        TextView titleTv = (TextView) view.findViewById(R.id.title);
        titleTv.setText(option.displayName);

        view.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonActionTracker.getInstance(getContext()).playBtnConfirm();
                // The host activity must be an AbstractBlocklyActivity, or this cast throws.
                OptionManager.removeOption((AbstractBlocklyActivity) getActivity(), option.key);
                EditOptionDialogFragment.this.dismiss();
                CompleteTaskToastDialog.show(getString(R.string.danceeditor_remove_project_sucess), getFragmentManager());
            }
        });

        view.findViewById(R.id.replace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonActionTracker.getInstance(getContext()).playBtnConfirm();
                // The next dialog is shown before this one dismisses, through the same fragment
                // manager.
                showImportDialog(option.key);
                EditOptionDialogFragment.this.dismiss();
            }
        });
        // Called last so the MCLayoutView overload sees the layout fields set above.
        initLayoutView(this);
    }

    private void showImportDialog(String optionKey) {
        // The connection state decides which dialog the user sees, so the import dialog only opens
        // while connected.
        if (!com.google.blockly.DanceProvider.get().isConnected()) {
            NoConnectionDialogFragment dialogFragment = NoConnectionDialogFragment.getInstance();
            dialogFragment.setTopLayoutColor(mTopLayoutColor);
            dialogFragment.setBottomLayoutColor(mBottomLayoutColor);

            dialogFragment.show(getFragmentManager(), NoConnectionDialogFragment.TAG);
        } else {
            ImportDanceDialogFragment dialogFragment = ImportDanceDialogFragment.getInstance();
            // The import dialog gets the key of the option being replaced.
            dialogFragment.setOptionKey(optionKey);
            dialogFragment.setTopLayoutColor(mTopLayoutColor);
            dialogFragment.setBottomLayoutColor(mBottomLayoutColor);
            dialogFragment.show(getFragmentManager(), ImportDanceDialogFragment.TAG);
        }
    }

    public void setOption(FieldMCDanceEditorProject.Option option) {
        this.option = option;
    }
}
