/*
 * Profile form after sign-in, acting as the view for a contact presenter. setUpView wires the
 * gender buttons, the birthday picker and Done. It fills the form from the presenter's selected
 * contact, then asks the presenter to clear its selection. Done builds a contact from the form and
 * passes it to showContactList; onContactListChanged then opens home. The two static helpers are
 * shared with the profile screen.
 */
package com.braririo.android.microcoding_air.microcoding.user;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.google.blockly.android.ui.dialogfragment.Contact;
import com.braririo.android.microcoding_air.R;
import com.braririo.android.microcoding_air.microcoding.MicroCodingActivity;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;

import java.util.Calendar;
import java.util.Locale;

/**
 * Profile form of a user who has just signed in: nickname, gender and birthday. Done saves the
 * profile (created, or updated when the account already has one) and returns home signed in.
 */
public class MicroCodingLoginUserFragment extends MicrocodingContracts.ContactSelectionPresenter {
    /**
     * These two strings are the only gender values the form sets. The profile screen uses the same
     * two.
     */
    static final String GENDER_BOY = "male";
    static final String GENDER_GIRL = "female";

    private EditText mEtNickname;
    private Button mBtnBoy;
    private Button mBtnGirl;
    private TextView mTvBirthday;
    /**
     * Null until a gender button is tapped or a loaded contact supplies one. A null gender selects
     * neither button.
     */
    private String gender;

    public static MicroCodingLoginUserFragment newInstance() {
        return new MicroCodingLoginUserFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_micro_coding_login_user;
    }

    @Override
    protected void setUpView(View view, Bundle savedInstanceState) {
        setTitle(getString(R.string.user_profile_title));
        getBottomBar().setVisibility(View.GONE);
        mEtNickname = (EditText) view.findViewById(R.id.et_nickname);
        mBtnBoy = (Button) view.findViewById(R.id.btn_boy);
        mBtnGirl = (Button) view.findViewById(R.id.btn_girl);
        mTvBirthday = (TextView) view.findViewById(R.id.tv_birthday_date);
        View.OnClickListener genderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view that is not the boy button counts as the girl button. Only these two
                // buttons use this listener.
                gender = v == mBtnBoy ? GENDER_BOY : GENDER_GIRL;
                showGender(mBtnBoy, mBtnGirl, gender);
            }
        };
        mBtnBoy.setOnClickListener(genderListener);
        mBtnGirl.setOnClickListener(genderListener);
        mTvBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No callback: on this form the date is only shown, and it is saved when Done is
                // tapped.
                pickBirthday(getContext(), mTvBirthday, null);
            }
        });
        view.findViewById(R.id.btn_build).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from the selected contact, so fields that are not on this form come from
                // it. Only nickname, gender and birthday are overwritten.
                Contact contact = new Contact(presenter.getSelectedContact());
                contact.setNickName(mEtNickname.getText().toString());
                contact.setGender(gender);
                // The birthday is whatever text the view shows, which is the loaded value or a
                // picked date in yyyy-MM-dd form.
                contact.setBirthday(mTvBirthday.getText().toString());
                presenter.showContactList(contact);
            }
        });
        // The form is filled from the current selection before clearSelection. loadContactList is
        // also the method called when the selection is loaded again.
        loadContactList();
        // An account that already has a profile fills the form from the service.
        presenter.clearSelection();
    }

    @Override
    public void loadContactList() {
        // The selected contact must not be null here, since its fields are read with no check.
        Contact contact = presenter.getSelectedContact();
        mEtNickname.setText(contact.getNickName());
        gender = contact.getGender();
        showGender(mBtnBoy, mBtnGirl, gender);
        mTvBirthday.setText(contact.getBirthday());
    }

    /**
     * The profile is saved and the user signed in.
     */
    @Override
    public void onContactListChanged() {
        ((MicroCodingActivity) getActivity()).startHomeFragment();
    }

    static void showGender(Button boy, Button girl, String gender) {
        // Each button is selected only on an exact, case-sensitive match. For example, a null
        // gender or "Male" leaves both unselected.
        boy.setSelected(GENDER_BOY.equals(gender));
        girl.setSelected(GENDER_GIRL.equals(gender));
    }

    /**
     * Date dialog for the birthday; the picked date goes into the text view as yyyy-MM-dd and then
     * onPicked runs, when given.
     */
    static void pickBirthday(Context context, final TextView birthday, final Runnable onPicked) {
        // The picker opens at today's date, not at the birthday already shown.
        Calendar now = Calendar.getInstance();
        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                // DatePicker gives a month from 0, so 1 is added: month 0 becomes "01". Locale.US
                // keeps the digits ASCII in every device locale, and the padding keeps each field
                // at a fixed width.
                birthday.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
                if (onPicked != null) {
                    onPicked.run();
                }
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }
}
