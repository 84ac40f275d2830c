/*
 * A full-screen Google login screen with no toolbar or bottom bar. Every onResume calls
 * startLogin, which asks the presenter to show Google sign-in when the device is online and no
 * login is running. The presenter then reports back through signIn, which pops this fragment off
 * the back stack, or through signOut, which shows a failure toast and opens the pre-login screen.
 */
package com.braririo.android.microcoding_air.microcoding.loginGoogle;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.android.microcoding_air.utils.NetworkUtils;
import com.braririo.lib.util.Logger;

public class LoginGoogleFragment extends MicrocodingContracts.GoogleSignInPresenter {

    public static final String TAG = LoginGoogleFragment.class.getSimpleName();

    public static LoginGoogleFragment newInstance() {
        return new LoginGoogleFragment();
    }

    @BindView(R.id.login_progressbar)
    ProgressBar mLoginProgressBar;

    /**
     * Stays true after sign-in is launched, so the onResume that follows the sign-in activity's
     * return does not launch it again; only signOut resets it.
     */
    private boolean loginInProgress = false;




    @Override
    protected int getLayoutId() {
        return R.layout.fragment_micro_coding_login_google;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        // Binding fills mLoginProgressBar, which startLogin, signIn and signOut all use.
        ButterKnife.bind(LoginGoogleFragment.this, view);

    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected boolean hasBottomBar() {
        return false;
    }

    @Override
    protected boolean isImmersiveMode() {
        return true;
    }


    private void startLogin() {
        // When offline, sign-in is skipped entirely: a toast is shown and the pre-login screen
        // opens.
        if (hasNetwork()) {
            if (!loginInProgress) {
                loginInProgress = true;
                mLoginProgressBar.setVisibility(View.VISIBLE);
                presenter.showSignIn();
            } else {
                Logger.warn("Waiting login finish retry later");
            }
        } else {
            ((MicroCodingActivity)getActivity()).showToast("mc_toast_google_internet_unconnected");
            ((MicroCodingActivity)getActivity()).startPreLoginFragment();
        }
    }

    public boolean hasNetwork() {
        return NetworkUtils.isNetworkAvailable(getContext());
    }


    @Override
    public void signIn() {
        mLoginProgressBar.setVisibility(View.GONE);
        getFragmentManager().popBackStack();
    }

    @Override
    public void signOut(String message) {
        Log.e(TAG, "onLoginFail:" + message);

        loginInProgress = false;
        mLoginProgressBar.setVisibility(View.GONE);

        ((MicroCodingActivity)getActivity()).showToast("mc_toast_google_login_failed");
        ((MicroCodingActivity)getActivity()).startPreLoginFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        startLogin();
    }
}
