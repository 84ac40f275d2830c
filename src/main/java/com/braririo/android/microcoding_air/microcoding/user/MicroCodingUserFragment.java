/*
 * Profile screen of the signed-in user, acting as the view for a contact presenter. setUpView
 * binds the views and fills them from the presenter's stored contact. Every edit path ends in
 * saveProfile: Done on the nickname, a gender tap or a picked birthday. saveProfile copies the
 * whole form into a contact and hands it to showContact, and onContactChanged then shows a toast.
 * The logout method clears the stored contact and shows home.
 */
package com.braririo.android.microcoding_air.microcoding.user;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.blockly.android.ui.dialogfragment.Contact;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;

/**
 * The signed-in user's profile. Each change (nickname on Done, gender, birthday) is saved at once;
 * the logout button clears the stored login and returns home.
 */
public class MicroCodingUserFragment extends MicrocodingContracts.ContactPresenter {
    ImageView mIvPicture;
    EditText mEtNickname;
    Button mBtnBoy;
    Button mBtnGirl;
    TextView mTvBirthday;
    Button mBtnLogout;

    /**
     * Kept so that onDestroyView can release the views bound in setUpView.
     */
    private Unbinder unbinder;
    /**
     * Null until loaded from the contact or set by a gender tap. It is saved as it is, so a
     * profile saved before either happens saves a null gender.
     */
    private String gender;

    public static MicroCodingUserFragment newInstance() {
        return new MicroCodingUserFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_micro_coding_user;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        unbinder = ButterKnife.bind(this, view);
        setTitle(getString(R.string.user_profile_title));
        getBottomBar().setVisibility(View.GONE);
        mEtNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveProfile();
                }
                // Returning false leaves the action unconsumed, so the editor still gets its
                // default handling after the save.
                return false;
            }
        });
        loadContact();
    }

    @Override
    public void onDestroyView() {
        // The views are released before the superclass tears the view down.
        unbinder.unbind();
        super.onDestroyView();
    }

    void clickGenderButton(View v) {
        gender = v == mBtnBoy ? MicroCodingLoginUserFragment.GENDER_BOY : MicroCodingLoginUserFragment.GENDER_GIRL;
        MicroCodingLoginUserFragment.showGender(mBtnBoy, mBtnGirl, gender);
        // A gender change is saved at once, along with the current nickname and birthday.
        saveProfile();
    }

    void clickBirthday() {
        // The save runs only after a date is set. Cancelling the picker saves nothing.
        MicroCodingLoginUserFragment.pickBirthday(getContext(), mTvBirthday, new Runnable() {
            @Override
            public void run() {
                saveProfile();
            }
        });
    }

    /**
     * Logout.
     */
    void clickBuildButton() {
        // The stored contact is cleared before home is shown.
        presenter.clearContact();
        ((MicroCodingActivity) getActivity()).startHomeFragment();
    }

    private void saveProfile() {
        Contact stored = presenter.getContact();
        // With no stored contact a new one is started. Otherwise the stored one is the base, so
        // fields that are not on this screen come from it.
        Contact contact = stored == null ? new Contact() : new Contact(stored);
        contact.setNickName(mEtNickname.getText().toString());
        contact.setGender(gender);
        contact.setBirthday(mTvBirthday.getText().toString());
        presenter.showContact(contact);
    }

    @Override
    public void loadContact() {
        Contact contact = presenter.getContact();
        // With no stored contact the form stays empty and gender stays null.
        if (contact != null) {
            mEtNickname.setText(contact.getNickName());
            gender = contact.getGender();
            MicroCodingLoginUserFragment.showGender(mBtnBoy, mBtnGirl, gender);
            mTvBirthday.setText(contact.getBirthday());
        }
    }

    @Override
    public void onContactChanged() {
        Toast.makeText(getContext(), R.string.user_profile_saved, Toast.LENGTH_SHORT).show();
    }
}
