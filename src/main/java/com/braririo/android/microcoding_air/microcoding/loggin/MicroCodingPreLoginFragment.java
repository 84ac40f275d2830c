/*
 * Shows a screen for choosing how to sign in, and shrinks one label until it fits on a single
 * line. Each login button calls presenter.showDownloadProgress with its own code. The presenter
 * then calls back: startDownload opens the login fragment and onDownloadFailed opens the Google
 * login fragment. The ib_nothing button goes straight to the home fragment.
 */
package com.braririo.android.microcoding_air.microcoding.loggin;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;

public class MicroCodingPreLoginFragment extends MicrocodingContracts.ProgramDownloadPresenter {
    public static MicroCodingPreLoginFragment newInstance() {
        return new MicroCodingPreLoginFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_micro_coding_pre_login;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        getActionBar().hide();

        /*-- hide bottom and toolbar buttons --*/
        getInsideToolbar().setVisibility(View.GONE);
        getBottomBar().setVisibility(View.GONE);

        adjustTextSizeToFit(view, R.id.text_login_xiaomi);
    }

    // Shrinks the text one pixel per draw pass until it fits on a single line
    private void adjustTextSizeToFit(View view, int viewId) {
        // Returning false cancels each draw pass, so the text is measured again after every
        // shrink. For example, a 40 px label that wraps is tried at 39 px, then 38 px, and so on
        // until it fits on one line, and then the listener removes itself.
        final TextView textView = (TextView) view.findViewById(viewId);
        textView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {

                        if (textView.getLineCount() > 1) {
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() - 1);
                        } else {
                            textView.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        return false;
                    }
                });
    }

    /**
     * The annotation lists no ids. The binding class attaches this handler to layout_login_xiaomi
     * and layout_login_google, and any other id does nothing.
     */
    @OnClick
    void clickLoginButton(View v) {
        switch (v.getId()) {
            case R.id.layout_login_xiaomi:
                presenter.showDownloadProgress(17);
                break;
            case R.id.layout_login_google:
                presenter.showDownloadProgress(19);
                break;
        }
    }

    @OnClick
    void clickNothingButton() {
        ((MicroCodingActivity) getActivity()).startHomeFragment();
    }


    @Override
    public void startDownload() {
        ((MicroCodingActivity) getActivity()).startLoginFragment();
    }

    @Override
    public void onDownloadFinished() {

    }

    @Override
    public void onDownloadFailed() {
        ((MicroCodingActivity) getActivity()).startLoginGoogleFragment();
    }
}
