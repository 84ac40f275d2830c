/*
 * Connects a fragment's profile widgets to its fields and click handlers, and later undoes that
 * wiring. The constructor finds six views under the given root view and stores them in the
 * target's fields. It then attaches debounced click listeners to four of those views. unbind nulls
 * the fields, detaches the four listeners and drops the target, so it must follow construction and
 * may run only once.
 */
package com.braririo.android.microcoding_air.microcoding.user;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.braririo.android.microcoding_air.R;

public class MicroCodingUserFragment_ViewBinding<T extends MicroCodingUserFragment> implements Unbinder {
    protected T target;

    /**
     * These four fields are kept only so unbind can later remove each listener.
     */
    private View boyButtonView;
    private View girlButtonView;
    private View birthdayView;
    private View logoutButtonView;

    /**
     * The second parameter is the root for every lookup. A missing id makes the required-view
     * helpers throw, with the quoted field and method names in the message, so the layout must
     * contain all six ids.
     */
    public MicroCodingUserFragment_ViewBinding(final T target, View context) {
        this.target = target;
        target.mIvPicture = butterknife.internal.Utils.findRequiredViewAsType(context, R.id.iv_picture, "field 'mIvPicture'", ImageView.class);
        target.mEtNickname = butterknife.internal.Utils.findRequiredViewAsType(context, R.id.et_nickname, "field 'mEtNickname'", EditText.class);
        // Both gender buttons call the same handler and pass the clicked view, so the fragment
        // tells boy from girl by that view.
        View boyView =  butterknife.internal.Utils.findRequiredView(context, R.id.btn_boy, "field 'mBtnBoy' and method 'clickGenderButton'");
        target.mBtnBoy = butterknife.internal.Utils.castView(boyView, R.id.btn_boy, "field 'mBtnBoy'", Button.class);
        this.boyButtonView = boyView;
        // The debouncing listener ignores clicks that follow one another too quickly, so a fast
        // double tap reaches the handler once.
        boyView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View context) {
                target.clickGenderButton(context);
            }
        });

        View girlView = butterknife.internal.Utils.findRequiredView(context, R.id.btn_girl, "field 'mBtnGirl' and method 'clickGenderButton'");
        target.mBtnGirl = butterknife.internal.Utils.castView(girlView, R.id.btn_girl, "field 'mBtnGirl'", Button.class);
        this.girlButtonView = girlView;
        girlView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View context) {
                target.clickGenderButton(context);
            }
        });

        View birthdayTextView = butterknife.internal.Utils.findRequiredView(context, R.id.tv_birthday_date, "field 'mTvBirthday' and method 'clickBirthday'");
        target.mTvBirthday = butterknife.internal.Utils.castView(birthdayTextView, R.id.tv_birthday_date, "field 'mTvBirthday'", TextView.class);
        this.birthdayView = birthdayTextView;
        birthdayTextView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View context) {
                target.clickBirthday();
            }
        });
        // The logout button's click goes to clickBuildButton, which takes no view argument.
        View logoutView = butterknife.internal.Utils.findRequiredView(context, R.id.btn_logout, "field 'mBtnLogout' and method 'clickBuildButton'");
        target.mBtnLogout = butterknife.internal.Utils.castView(logoutView, R.id.btn_logout, "field 'mBtnLogout'", Button.class);
        this.logoutButtonView = logoutView;
        logoutView.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override
            public void doClick(View context) {
                target.clickBuildButton();
            }
        });
    }

    @Override
    public void unbind() {
        // Reading target once and checking it makes a second unbind throw IllegalStateException
        // instead of touching views that were already cleared.
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mIvPicture = null;
        target.mEtNickname = null;
        target.mBtnBoy = null;
        target.mBtnGirl = null;
        target.mTvBirthday = null;
        target.mBtnLogout = null;

        // Each listener is removed before its view reference is dropped, because afterwards the
        // binding could no longer reach the view to detach it.
        this.boyButtonView.setOnClickListener(null);
        this.boyButtonView = null;
        this.girlButtonView.setOnClickListener(null);
        this.girlButtonView = null;
        this.birthdayView.setOnClickListener(null);
        this.birthdayView = null;
        this.logoutButtonView.setOnClickListener(null);
        this.logoutButtonView = null;

        this.target = null;
    }
}
