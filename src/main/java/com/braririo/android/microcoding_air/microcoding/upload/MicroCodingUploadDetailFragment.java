/*
 * Detail form for an upload, acting as the view for its presenter. Upload hands the title and
 * description to the presenter and asks it to send. The presenter reports back through three
 * callbacks: loadSettings when the request starts, onSettingsChanged when it fails and
 * onSettingsSaved when it succeeds. The fields are looked up in setUpView, so all three callbacks
 * need it to have run first.
 */
package com.braririo.android.microcoding_air.microcoding.upload;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;

/**
 * Upload step two: title and description of the program, then Upload. Once uploaded, both upload
 * steps close, back to the screen the upload started from.
 */
public class MicroCodingUploadDetailFragment extends MicrocodingContracts.ProgramSettingsPresenter {
    private EditText mEtTitle;
    private EditText mEtDescription;
    private Button mBtnUpload;
    private ProgressBar mProgressBar;

    public static MicroCodingUploadDetailFragment newInstance() {
        return new MicroCodingUploadDetailFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_micro_coding_upload_detail;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        setTitle(getString(R.string.upload_title));
        getBottomBar().setVisibility(View.GONE);
        mEtTitle = (EditText) view.findViewById(R.id.et_upload_title);
        mEtDescription = (EditText) view.findViewById(R.id.et_upload_desc);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pb_upload);
        mBtnUpload = (Button) view.findViewById(R.id.btn_upload_submit);
        mBtnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the title is trimmed. A title of blanks becomes empty, and the presenter
                // then uses the program's name in its place.
                presenter.setProgramName(mEtTitle.getText().toString().trim());
                presenter.setProgramDescription(mEtDescription.getText().toString());
                // The send goes through showShareDialog, which uploads and calls back into this
                // form.
                presenter.showShareDialog();
            }
        });
    }

    /**
     * The upload is on its way.
     */
    @Override
    public void loadSettings() {
        // Disabling the button stops a second tap from starting a second upload while this one is
        // still running.
        mBtnUpload.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The form holds no program of its own.
     */
    @Override
    public void saveSettings(MCProgram program) {
    }

    /**
     * The upload failed; the form stays for another try.
     */
    @Override
    public void onSettingsChanged() {
        // The button is enabled again and the progress bar hidden, so the user can edit and retry;
        // the typed text is left as it was.
        mBtnUpload.setEnabled(true);
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(getContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSettingsSaved() {
        Toast.makeText(getContext(), R.string.upload_done, Toast.LENGTH_SHORT).show();
        // Pops the back stack up to and including the entry named after the privacy step's simple
        // class name, so both steps go in one call. This needs that step to have been added under
        // that name.
        getFragmentManager().popBackStack(MicroCodingUploadPrivacyFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
