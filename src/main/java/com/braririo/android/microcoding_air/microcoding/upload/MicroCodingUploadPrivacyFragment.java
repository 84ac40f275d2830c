/*
 * First upload form, acting as the view for its presenter. Every change of the agreement box goes
 * to the presenter. Next asks the presenter to check it, and the presenter answers through login,
 * which opens the detail step.
 */
package com.braririo.android.microcoding_air.microcoding.upload;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;

/**
 * Upload step one: the publishing notice with its agreement box; Next is enabled once agreed.
 */
public class MicroCodingUploadPrivacyFragment extends MicrocodingContracts.LoginPresenter {

    public static MicroCodingUploadPrivacyFragment newInstance() {
        return new MicroCodingUploadPrivacyFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_micro_coding_upload_privacy;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        setTitle(getString(R.string.upload_title));
        getBottomBar().setVisibility(View.GONE);
        final Button next = (Button) view.findViewById(R.id.btn_upload_privacy_next);
        CheckBox agree = (CheckBox) view.findViewById(R.id.cb_upload_privacy_agree);
        agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking is passed on as well, so an agreement that is taken back is also
                // withdrawn in the presenter.
                presenter.setLoginProgress(isChecked);
                next.setEnabled(isChecked);
            }
        });
        // Next starts disabled. Only a check change in the listener above turns it on.
        next.setEnabled(false);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter checks the agreement and the sign-in again. It calls login back
                // only when both hold; otherwise it only logs.
                presenter.showLoginForm();
            }
        });
    }

    /**
     * Agreed: the detail step for the same program.
     */
    @Override
    public void login(String subjectId, String itemName) {
        ((MicroCodingActivity) getActivity()).startUploadDetailFragment(subjectId, itemName);
    }
}
